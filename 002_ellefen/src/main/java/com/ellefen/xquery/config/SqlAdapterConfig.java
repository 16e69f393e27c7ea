/*
 * Holds the settings of one JDBC connection adapter and writes them back out as a JDBCConnection
 * XML element. Those settings are the URL, credentials, SQL/XML mapping choices, isolation level,
 * temp-table column types, free-form options and an optional SQL profile. Package-private setters
 * fill the object while it is built. validate then checks the alias, turns the option strings into
 * option declarations and sets locked, after which every setter fails its assertion when
 * assertions are enabled. getOption looks in this adapter's declarations first and falls back to
 * the mediator config that holds it, and clone gives the copy its own property sets.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XMLWriter;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class SqlAdapterConfig extends ConfigFilter implements Cloneable
{   
    /**
     * Set only by validate; each setter asserts it is still false, so the object is read-only
     * afterwards, though only when run with assertions on. Being transient, it is not kept by Java
     * serialization.
     */
    private transient boolean           locked             = false;
    /**
     * Guards processOptions so it runs once per instance; checkConfigValid reads it to decide
     * whether validation is still due.
     */
    private transient boolean           areOptionsProcessed= false;

    private String                   description;
    private String                   url;
    private String                   user;
    private String                   password;
    private boolean                  sqlxmlForrestMap         = defaultSqlxmlForrestMap(); 
    private String                   sqlxmlIdentifierMap      = defaultSqlxmlIdentifierMap(); 
    /**
     * -1 means no level is configured, and serialize then omits the transactionIsolationLevel
     * element.
     */
    private int                      transactionIsolationLevel= defaultTransactionIsolationLevel();
    /**
     * Raw option strings keyed by option name. It starts empty, so processOptions builds an empty
     * declaration set unless clearOptions has set it to null, which means no options at all.
     */
    private Properties               optionProperties   = new Properties();
    /**
     * Built from optionProperties by processOptions; null before that or when there are no
     * options, in which case getOption relies on the mediator.
     */
    private OptionDecls              optionDecls        = null;
    /**
     * Maps an XQuery type name to a SQL type name, as serialize writes them; null means no
     * tempTable element.
     */
    private Properties               tempTable          = null;
    private String                   tempTableCreateSuffix = null;
    private String                   sqlProfileUri         = null;
    /**
     * Cleared whenever the profile URI changes, and setSqlProfileConfig asserts it is null, so at
     * most one profile is attached per URI.
     */
    private SqlProfileConfig         sqlProfileConfig      = null;

    // The config which holds this instance
    private MediatorConfig mediatorConfig      = null;

    public static final boolean defaultSqlxmlForrestMap()
    {
        return true;
    }
    
    public static final String defaultSqlxmlIdentifierMap()
    {
        return "none";
    }
    
    public static final int defaultTransactionIsolationLevel()
    {
        // -1 means no specific isolation level is configured
        return -1;
    }
    /**
     * The alias is passed as both superclass arguments; getAlias later returns it from _name.
     */
    public SqlAdapterConfig(String alias, String namespace)
    {
        super(alias, alias);
        this.setTargetNamespace(namespace);
    }

    /**
     * Fields other than the two property sets are shared with the clone, including optionDecls,
     * mediatorConfig and sqlProfileConfig. locked is copied unchanged, so a clone of a validated
     * config still rejects setter calls.
     */
    public Object clone() throws CloneNotSupportedException
    {
        /*
         * The option and temp table properties are copied so the clone does not
         * share them with this instance.
         */
        SqlAdapterConfig clone = (SqlAdapterConfig)super.clone();
        if (this.optionProperties != null)
        {
            clone.optionProperties = (Properties)this.optionProperties.clone();
        }
        if (this.tempTable != null)
        {
            clone.tempTable = (Properties)this.tempTable.clone();
        }

        // Resetting the flag lets checkConfigValid on the clone run validate again and rebuild its
        // declarations from its own copied options.
        clone.areOptionsProcessed = false;

        return (clone);
    }

    
    /**
     * Because validate marks options processed, this path validates at most once; calling validate
     * directly a second time would trip the assertion in processOptions.
     */
    public void checkConfigValid() throws XQueryException
    {
        // Validate now if the options have not been processed yet
        if (!this.areOptionsProcessed)
        {
            validate();
        }
    }
    void setMediatorConfig(MediatorConfig mediator)
    {
        assert !locked;
        mediatorConfig = mediator;
    }
    public MediatorConfig getMediatorConfig()
    {
        return (mediatorConfig);
    }
    void setDescription(String value)
    {
        assert !locked;
        description = value;
    }
    
    void setUrl(String value)
    {
        assert !locked;
        url = value;
    }
    
    void setUser(String value)
    {
        assert !locked;
        user = value;
    }

    void setPassword(String value)
    {
        assert !locked;
        password = value;
    }

    void setSQLXMLForrestMap(boolean value)
    {
        assert !locked;
        sqlxmlForrestMap = value;
    }

    void setSQLXMLIdentifierMap(String value)
    {
        assert !locked;
        sqlxmlIdentifierMap = value;
    }

    void setTransactionIsolationLevel(int value)
    {
        assert !locked;
        transactionIsolationLevel = value;
    }

    /**
     * The attached profile belongs to the old URI, so it is dropped and the builder can attach the
     * one loaded for the new URI.
     */
    void setSQLProfileUri(String value)
    {
        assert !locked;
        sqlProfileUri = value;
        sqlProfileConfig = null;
    }

    /**
     * Sets null rather than emptying, so a later addOption starts a fresh set and processOptions
     * sees no options at all.
     */
    void clearOptions()
    {
        assert !locked;
        optionProperties = null;
    }

    /**
     * Adding a key a second time replaces its earlier value.
     */
    void addOption(String key, String value)
    {
        assert !locked;
        assert key != null;
        assert value != null;
        if (optionProperties == null)
        {
            optionProperties = new Properties();
        }
        optionProperties.put(key, value);
    }

    public Properties getOptions()
    {
        return (optionProperties);
    }

    /**
     * Must come before setTempTableColumn, which asserts the table exists; calling it again
     * discards any columns already added.
     */
    void setTempTable()
    {
        assert !locked;
        tempTable = new Properties();
    }

    public Properties getTempTable()
    {
        return (tempTable);
    }

    void setTempTableColumn(String key, String value)
    {
        assert !locked;
        assert tempTable != null;
        assert key != null;
        assert value != null;
        tempTable.put(key, value);
    }

    void setTempTableCreateSuffix(String value)
    {
        assert !locked;
        tempTableCreateSuffix = value;
    }
    
    void setSqlProfileConfig(SqlProfileConfig value)
    {
        assert !locked;
        assert value != null;
        assert sqlProfileConfig == null;
        sqlProfileConfig = value;
    }
    
    public String getDescription()
    {
        return (description);
    }
    
    public String getUrl()
    {
        return (url);
    }
    
    public String getUser()
    {
        return (user);
    }

    public String getPassword()
    {
        return (password);
    }

    public boolean getSQLXMLForrestMap()
    {
        return (sqlxmlForrestMap);
    }

    public String getSQLXMLIdentifierMap()
    {
        return (sqlxmlIdentifierMap);
    }

    public int getTransactionIsolationLevel()
    {
        return (transactionIsolationLevel);
    }

    /**
     * Returns null both when no temp table is configured and when the key has no column.
     */
    public String getTempTableColumn(String key)
    {
        assert key != null;
        if (tempTable == null)
        {
            return (null);
        }
        return (tempTable.getProperty(key));
    }

    public String getTempTableCreateSuffix()
    {
        return (tempTableCreateSuffix);
    }

    /**
     * Adapter-level declarations win over the mediator's. For example, if this adapter declares
     * nothing for a key, the mediator's declaration is returned, and if neither has one the result
     * is null.
     */
    public OptionDecl getOption(int key) 
    {
        OptionDecl option = null;
        if (optionDecls != null)
        {
            option = optionDecls.getOptionDecl(key);
        }
        if (option == null && mediatorConfig != null)
        {
            option = mediatorConfig.getOption(key);
        }
        return (option);
    }

    public String getAlias()
    {
        return (_name);
    }


    public String getSQLProfileUri()
    {
        return (sqlProfileUri);
    }

    public SqlProfileConfig getSqlProfileConfig()
    {
        return (sqlProfileConfig);
    }
    /**
     * Each stored key/value pair becomes one OptionDecl added to a fresh OptionDecls built on
     * StaticContext.optionDefs. The flag is set before any work, so the method cannot run twice
     * even if it fails partway.
     */
    private void processOptions() throws XQueryException
    {
        assert !areOptionsProcessed;
        areOptionsProcessed = true;
        // A clone keeps the copied declarations until it is validated, then they are rebuilt here.
        optionDecls = null;
        if (optionProperties == null)
        {
            // There were no configured options
            return;
        }

        optionDecls = new OptionDecls(StaticContext.optionDefs);
        
        for (Iterator iter = optionProperties.keySet().iterator(); iter.hasNext(); )
        {
            String          key = (String)iter.next();
            OptionDecl      optionDecl;
            optionDecl = createOptionDecl(key, optionProperties.getProperty(key));
            optionDecls.set(optionDecl, false);
        }
    }

    private OptionDecl createOptionDecl(String key, String value) throws XQueryException
    {
        assert key != null;
        assert value != null;
        // The option key becomes the local name of a QName with the fixed prefix "ellefen" and a
        // fixed namespace, so every configured option lands in the same namespace.
        QName name = new QName("ellefen", key, "http://www.datadirect.com/xquery");
        OptionDecl optionDecl = new OptionDecl(OptionDecl.SQL_ADAPTOR, name, value, null);

        return (optionDecl);

    }

    /**
     * A catalog excluded at this level excludes all its tables. Otherwise the child CatalogConfig
     * of that name decides for the schema and table, and a catalog with no child config counts as
     * not excluded.
     */
    public boolean isExluded(String catalog, String schema, String table)
    {
        if (!isExluded(catalog))
        {
            CatalogConfig cc = (CatalogConfig)_childrenByName.get(catalog);
            if (cc != null)
            {
                return (cc.isExluded(schema, table));
            }
            return (false);
        }
        return (true);
    }

    /**
     * Writes the name and any targetNamespace as attributes, then the description. Everything else
     * is nested under the url check: with no url it throws CFG0006 after the start tag and
     * description are already written.
     */
    public void serialize(XMLWriter out) throws IOException
    {
        Properties properties = new Properties();
        properties.put("name", _name);
        if (_targetNamespace != null)
        {
            properties.put("targetNamespace", _targetNamespace);
        }
        out.writeElementStart("JDBCConnection", properties);
            // <description>
            if (description != null)
            {
                out.writeElementStart("description");
                out.write(description);
                out.writeElementEnd();
            }
        
            // <url>
            if (url != null)
            {
                out.writeElementStart("url");
                out.write(url);
                out.writeElementEnd();
    
                // <user>
                if (user != null)
                {
                    out.writeElementStart("user");
                    out.write(user);
                    out.writeElementEnd();
                }
    
                // <password>
                if (password != null)
                {
                    out.writeElementStart("password");
                    out.write(password);
                    out.writeElementEnd();
                }

                // <sqlProfile>
                if (sqlProfileUri != null)
                {
                    out.writeElementStart("sqlProfile");
                    out.write(sqlProfileUri);
                    out.writeElementEnd();
                }
                
                // Maps the JDBC Connection constants to names, for example
                // TRANSACTION_READ_COMMITTED (2) is written as readCommitted; any other value
                // throws CFG0005 with the element left open.
                if (transactionIsolationLevel != -1)
                {
                    out.writeElementStart("transactionIsolationLevel");
                    switch (transactionIsolationLevel)
                    {
                        case Connection.TRANSACTION_NONE:
                        {
                            out.write("none");
                            break;
                        }                            
                        case Connection.TRANSACTION_READ_UNCOMMITTED:
                        {
                            out.write("readUncommitted");
                            break;
                        }
                        case Connection.TRANSACTION_READ_COMMITTED:
                        {
                            out.write("readCommitted");
                            break;
                        }
                        case Connection.TRANSACTION_REPEATABLE_READ:
                        {
                            out.write("repeatableRead");
                            break;
                        }
                        case Connection.TRANSACTION_SERIALIZABLE:
                        {
                            out.write("serializable");
                            break;
                        }
                        default:
                        {
                            throw new IOException(SqlAdaptersConfigHandler.Messages.getMessage("CFG0005"));
                        }
                    }
                    out.writeElementEnd();
                }
                // <sqlxmlMapping>
                out.writeElementStart("sqlxmlMapping");
                // <forest>
                boolean forrestMap = getSQLXMLForrestMap();
                // The forest flag is always written, since a boolean has no unset state.
                out.writeElementStart("forest");
                out.write(Boolean.toString(forrestMap));
                out.writeElementEnd();
                // <identifierEscaping>
                String idMapping = getSQLXMLIdentifierMap();
                if (idMapping != null)
                {
                    out.writeElementStart("identifierEscaping");
                    out.write(idMapping);
                    out.writeElementEnd();
                }
                out.writeElementEnd();
    
                // <tempTable>
                if (tempTable != null)
                {
                    out.writeElementStart("tempTable");
                    for (Iterator colIter = tempTable.keySet().iterator(); colIter.hasNext(); )
                    {
                        String key = (String)colIter.next();
                        Properties columnAttrs = new Properties();
                        columnAttrs.put("xqueryType", key);
                        // Key and value appear as the xqueryType and sqlType attributes of one
                        // column element each.
                        columnAttrs.put("sqlType", tempTable.get(key));
                        out.writeEmptyElement("column", columnAttrs);
                    }
                    if (tempTableCreateSuffix != null)
                    {
                        out.writeElementStart("createStmtSuffix");
                        out.write(tempTableCreateSuffix);
                        out.writeElementEnd();
                    }
                    out.writeElementEnd();
                }
                
                // <options>
                if (optionProperties != null)
                {
                    for (Iterator iter = optionProperties.keySet().iterator(); iter.hasNext(); )
                    {
                        String key = (String)iter.next();
                        String value = (String)optionProperties.get(key);
                        // The root attribute set is reused, so it is cleared to keep name and
                        // targetNamespace from leaking onto each option element.
                        properties.clear();;
                        properties.put("name", key);
                        out.writeElementStart("option", properties);
                        out.write(value);
                        out.writeElementEnd();
                    }
                }
    
                // <include> For each catalog<name>
                serializeIncludes(out, "catalog");

                // Catalog children are written after the include list, each producing its own
                // element.
                for (CatalogConfig cc : (Collection<CatalogConfig>)_childrenByName.values())
                {
                    cc.serialize(out);
                }
            }
            else
            {
                throw new IOException(SqlAdaptersConfigHandler.Messages.getMessage("CFG0006"));
            }    
            out.writeElementEnd();    
        // Flushed so the complete element reaches the underlying output before returning.
        out.flush();
    }
    
    /**
     * A null or empty alias is rejected with CFG0002 before anything changes. locked is set only
     * after processOptions returns normally.
     */
    public void validate() throws XQueryException
    {
        // alias name must be specified
        if ((_name == null) || (_name.equalsIgnoreCase("")))
        {
            throw new XQueryException("CFG0002",
                    SqlAdaptersConfigHandler.Messages);
        }

        processOptions();
        
        locked = true;
    }

}
