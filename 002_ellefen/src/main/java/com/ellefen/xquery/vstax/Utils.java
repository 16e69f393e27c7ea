/*
 * Static helpers that open a string given as either a URL or a file path, and that build a URI
 * with spaces escaped, resolved against a base when relative.
 */
package com.ellefen.xquery.vstax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class Utils	{

	public static InputStream openURL(String uri) throws IOException	{
		URL url = null;
		try
		{
			url = new URL(uri);
		}
		catch (MalformedURLException ex)
		{
			// A string that is not a valid URL, such as a bare path, is opened as a local file.
			File file = new File(uri);
			url = file.toURL();
		}
		return url.openStream();
	}

	public static URI toURI(String uri, String baseUri) throws URISyntaxException	{
		URI value = null;
		uri = escapeSpaces(uri);
		value = new URI(uri);
		// Resolve the uri against the base uri if necessary
		if (!value.isAbsolute() && baseUri != null)
		{
			baseUri = escapeSpaces(baseUri);
			value = new URI(baseUri).resolve(value);
		}
		return value;
	}

	private static String escapeSpaces(String uri)	{
		if (uri == null)
			return uri;
		// Escape every space character as %20
		int ix = uri.indexOf(' ');
		// Recurses on the text after each space, so "a b c" becomes "a%20b%20c".
		return ix == -1 ? uri : new StringBuffer()
			.append(ix == 0 ? "" : uri.substring(0, ix))
			.append("%20")
			.append(ix == uri.length() - 1 ? "" : escapeSpaces(uri.substring(ix + 1)))
			.toString();
	}
	
        private Utils() {}
}
