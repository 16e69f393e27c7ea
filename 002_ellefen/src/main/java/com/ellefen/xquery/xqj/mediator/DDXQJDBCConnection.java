package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.config.SqlAdapterConfigBuilder;
import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

/*
 * All fields of this class are transient. The connection properties are
 * held in the sqlAdapterCfg object.
 */
public class DDXQJDBCConnection implements Serializable {

	/**
	 * Both instance fields are transient and not restored on deserialization. The first accessor
	 * call then creates a new configuration with a generated name.
	 */
	private static final long serialVersionUID = 7158068324563793012L;
	/**
	 * One seeded generator shared by all instances, used only for generated configuration names.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String PRAGMAS = "pragmas";
	
	private transient SqlAdapterConfig sqlAdapterCfg;
    private transient SqlAdapterConfigBuilder sqlAdapterCfgBuilder;

    /**
	 * Creates an XQJ dataSource wrapper for a JDBC connection.
	 * 
	 * @param connectionName The name of the JDBC data source
	 */
	public DDXQJDBCConnection(String connectionName) {
        this.sqlAdapterCfg = new SqlAdapterConfig(connectionName, null);
        this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }

	/**
	 * Creates an XQJ dataSource wrapper for a JDBC connection.
	 * The underlying SQL adapter configuration is created on first use
	 * with a generated name; it can be renamed with {@link #setName(String)}.
	 */
	public DDXQJDBCConnection() {
	}

	/**
	 * Wraps an existing configuration, so setters on this object act on cfg itself.
	 */
	DDXQJDBCConnection(SqlAdapterConfig cfg) {
	    this.sqlAdapterCfg = cfg;
	    this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(this.sqlAdapterCfg);
	}
	
	public String getName() {
	    ensureSqlAdapterConfiguration();
	    return sqlAdapterCfg.getName();
	}
	
	public void setName(String value) {
	    ensureSqlAdapterConfiguration();
	    // The name is set on the configuration directly. User, password and URL are set through
	    // the builder.
	    sqlAdapterCfg.setName(value);
	}

	/**
	 * Gets the user name part of the credentials with which a
	 * connection is established to this JDBC data source
	 */
	public String getUser() {
        // Every accessor calls ensureSqlAdapterConfiguration first, so sqlAdapterCfg and the
        // builder are non-null when used.
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUser();
	}

	public void setUser(String value) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUser(value);
	}

	/**
	 * Gets the password part of the credentials with which a
	 * connection is established to this JDBC data source
	 */
	public String getPassword() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getPassword();
	}

    public void setPassword(String value) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setPassword(value);
    }

	/**
	 * Gets the URL part used to establish a connection to this JDBC data source
	 */
	public String getUrl() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUrl();
	}

	public void setUrl(String value) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUrl(value);
	}

	/**
	 * Gets the pragma string for this configuration.
	 */
	public String getPragmas() {
        ensureSqlAdapterConfiguration();
	    return DDXQDataSource.PragmasToString(sqlAdapterCfg.getOptions());
	}

	public void setPragmas(String value) throws XQException{
        ensureSqlAdapterConfiguration();
	    // Parsing happens before options are cleared. If parsing throws, the existing options stay
	    // in place.
	    Properties props = DDXQDataSource.ParsePragma(value);
	    sqlAdapterCfgBuilder.clearOptions();
	    // A null value still goes to ParsePragma first. It then leaves the option list empty.
	    if (value == null) {
	        return;
	    }
	    
	    // Each parsed key/value pair becomes one option. The order follows the Properties key set,
	    // not the input string.
	    for(Iterator iter = props.keySet().iterator(); iter.hasNext();) {
	        String n = (String)iter.next();
	        sqlAdapterCfgBuilder.addOption(n, props.getProperty(n));
	    }
	}

	void writeAsXML(XMLWriter writer) throws IOException {
        ensureSqlAdapterConfiguration();
	    sqlAdapterCfg.serialize(writer);
	    // Flushing ensures the serialized configuration has reached the writer's target before
	    // this method returns.
	    writer.flush();
	}

    SqlAdapterConfig getSqlAdapterConfig() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg;
    }

    /**
     * Lazily creates the configuration and its builder together. After this call neither field is
     * null.
     */
    private void ensureSqlAdapterConfiguration() {
        if (this.sqlAdapterCfg == null) {
            // The generated name is "jdbc" followed by a random int, e.g. "jdbc-1234", because
            // nextInt may be negative.
            this.sqlAdapterCfg = new SqlAdapterConfig("jdbc".concat(Integer.toString(random.nextInt())), null);
            this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
        }
    }

}
