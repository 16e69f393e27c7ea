/*
 * Holds one process-wide debug flag, read once from the logging.properties resource beside
 * XQueryDriver and returned by getDebug.
 */
package com.ellefen.xquery.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XQueryMetaData {

	private static boolean _debug = false;

	static Class cachedXQueryDriverClass;

	static {
		Properties props = new Properties();
		Class c = cachedXQueryDriverClass;
		if (c == null) {
			cachedXQueryDriverClass = c = loadClass("com.ellefen.xquery.jdbc.XQueryDriver");
		}

		InputStream is = c.getResourceAsStream("logging.properties");
		try {
			props.load(is);
			// The flag is off only when the key default is exactly false. A missing resource or a
			// missing key throws inside the try, so either one turns debugging on.
			_debug = (props.get("default").equals("false")) ? false : true;
		} catch (Exception e) {
			// logging.properties missing or unreadable, so set logging to true
			_debug = true;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean getDebug() {
		return _debug;
	}

	static Class loadClass(String className) {
		Class c;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
		return c;
	}

}
