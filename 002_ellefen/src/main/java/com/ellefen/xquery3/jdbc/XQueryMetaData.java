/*
 * Reads a debug on/off switch once, during class initialization, from a logging.properties
 * resource beside XQueryDriver, and exposes it through getDebug. Every instance returns the same
 * static value.
 */
package com.ellefen.xquery3.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XQueryMetaData
{

    static Class xqueryDriverClass = null;
    private static boolean _debug = false;


    // Debug output is on unless logging.properties sets "default" to "false"
    static
    {
        Properties props = new Properties();
		// Class.forName initializes XQueryDriver, which runs its registration block. The relative
		// resource name is resolved inside the com/ellefen/xquery3/jdbc package.
		InputStream is = (xqueryDriverClass == null ? (xqueryDriverClass = loadClass("com.ellefen.xquery3.jdbc.XQueryDriver")) : xqueryDriverClass).getResourceAsStream("logging.properties");
        try
        {
            props.load(is);
            if(props.get("default").equals("false"))
                _debug = false;
            else
                _debug = true;
        }
        catch(Exception ex)
        {
            // Reached when the resource is missing (Properties.load throws NullPointerException on
            // a null stream), when it cannot be read, or when it has no "default" key, so debug
            // output is on in each of these cases.
            _debug = true;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }

    public boolean getDebug()
    {
        return _debug;
    }

	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
		}
	}

}
