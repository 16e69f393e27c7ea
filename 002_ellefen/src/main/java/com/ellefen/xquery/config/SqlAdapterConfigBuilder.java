/*
 * Loads exactly one adapter configuration from an XML document and fills in a SQL profile the
 * document leaves out. createSqlAdapterConfig parses the URI with a namespace-aware SAX reader
 * whose external entity resolution is turned off, and requires the handler to have collected
 * exactly one adapter. For Informix or PostgreSQL URLs with no profile, it picks a bundled one,
 * then loads, processes and attaches the profile. Instance methods forward to the wrapped config's
 * package-private setters.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public final class SqlAdapterConfigBuilder
{
    private SqlAdapterConfig config;
    public SqlAdapterConfigBuilder(SqlAdapterConfig sqlAdapterConfig)
    {
        config = sqlAdapterConfig;
    }
    
    public void setMediatorConfig(MediatorConfig mediator)
    {
        config.setMediatorConfig(mediator);
    }
    /**
     * Unlike the other setters, this acts on the config passed in, not the wrapped one.
     */
    public void setDescription(SqlAdapterConfig sqlAdapterConfig, String value)
    {
        sqlAdapterConfig.setDescription(value);
    }
    
    public void setUrl(String value)
    {
        config.setUrl(value);
    }
    
    public void setUser(String value)
    {
        config.setUser(value);
    }

    public void setPassword(String value)
    {
        config.setPassword(value);
    }

    public void setSQLXMLForrestMap(boolean value)
    {
        config.setSQLXMLForrestMap(value);
    }

    public void setSQLXMLIdentifierMap(String value)
    {
        config.setSQLXMLIdentifierMap(value);
    }

    public void setTransactionIsolationLevel(int value)
    {
        config.setTransactionIsolationLevel(value);
    }

    public void setSQLProfileUri(String value)
    {
        config.setSQLProfileUri(value);
    }
    
    public void clearOptions()
    {
        config.clearOptions();
    }
    
    public void addOption(String key, String value)
    {
        config.addOption(key, value);
    }

    public void setTempTable()
    {
        config.setTempTable();
    }
    
    public void setTempTableColumn(String key, String value)
    {
        config.setTempTableColumn(key, value);
    }

    public void setTempTableCreateSuffix(String value)
    {
        config.setTempTableCreateSuffix(value);
    }
    
    public void setSqlProfileConfig(SqlProfileConfig value)
    {
        config.setSqlProfileConfig(value);
    }
    
    public static SqlAdapterConfig createSqlAdapterConfig(String uri) throws XQueryException
    {
        assert uri != null;
        SqlAdaptersConfigHandler configHandler = new SqlAdaptersConfigHandler();
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            XMLReader xr = parser.getXMLReader();
            xr.setContentHandler(configHandler);
            xr.setErrorHandler(configHandler);
            xr.parse(uri);
        }
        catch (Exception e)
        {
            // Parser setup failures, I/O errors and errors raised by the handler all surface as
            // one XQueryException.
            throw new XQueryException(e);
        }
        // Now for sanity get the one SqlAdapterConfig from the SqlAdaptersConfigHandler
        Iterator<SqlAdapterConfig> iter = configHandler.iterate();
        SqlAdapterConfig config = null;
        int count = 0;
        while (iter.hasNext())
        {
            config = iter.next();
            count++;
        }
        if (count != 1)
        {
            throw new XQueryException("One one adapter is allowed in loading a SqlAdapterConfig");
        }
        
        // Add a default sqlprofile if it is not specified and is known using the url
        String sqlProfileUri = config.getSQLProfileUri();
        String url = config.getUrl();
        if (url != null && sqlProfileUri == null)
        {
            if (url.indexOf(":informix:") > -1)
            {
                sqlProfileUri = "com/ellefen/xquery/informix.xml";
                SqlAdapterConfigBuilder sqlAdapterConfigBuilder = new SqlAdapterConfigBuilder(config);
                sqlAdapterConfigBuilder.setSQLProfileUri(sqlProfileUri);
            }
            else if (url.indexOf(":postgresql:") > -1)
            {
                sqlProfileUri = "com/ellefen/xquery/postgresql.xml";
                SqlAdapterConfigBuilder sqlAdapterConfigBuilder = new SqlAdapterConfigBuilder(config);
                sqlAdapterConfigBuilder.setSQLProfileUri(sqlProfileUri);
            }
        }

        // Create and set the sqlProfile
        if (config.getSQLProfileUri() !=  null)
        {
            // The URI is read again so that either the configured or the default profile is
            // loaded.
            SqlProfileConfig sqlProfileConfig = SqlProfileConfig.createFromUri(config.getSQLProfileUri());
            sqlProfileConfig.processOptions();
            SqlAdapterConfigBuilder sqlAdapterConfigBuilder = new SqlAdapterConfigBuilder(config);
            sqlAdapterConfigBuilder.setSqlProfileConfig(sqlProfileConfig);
         }


        // The config is returned without validation, so its options remain unprocessed and its
        // setters stay open until checkConfigValid or validate runs.
        return (config);
    }
}
