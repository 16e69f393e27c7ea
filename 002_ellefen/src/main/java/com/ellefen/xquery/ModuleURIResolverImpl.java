/*
 * Turns module location hints into StreamSources, one per hint, in hint order. The instance
 * resolve requires at least one hint and calls the static resolve(uri, base) for each one, closing
 * the sources already opened if a later hint fails. The static resolve builds a URL through
 * URIResolverImpl.toURL. A file URL is opened as a plain byte stream; any other URL is connected,
 * and a charset from its content type, if present, wraps the stream in a reader.
 */
package com.ellefen.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

public class ModuleURIResolverImpl implements ModuleURIResolver {

  /* <<<< Singleton Factory >>>> */

  public static final ModuleURIResolverImpl Singleton = new ModuleURIResolverImpl();

  /**
   * Being private, the constructor leaves Singleton as the only instance.
   */
  private ModuleURIResolverImpl() {
  }


  /* <<<< resolve() >>>> */

  public StreamSource[] resolve( String targetNamespace, String baseURI, String[] hints)
    throws TransformerException
  {
    /* At least one location hint is required. */
    if (hints.length == 0) {
      // The target namespace is used only to fill the error message for an empty hint array.
      String[] args = new String[] { targetNamespace };
      throw new TransformerException( XQXMLMessage.Messages.getMessageWithoutPrefix( "U0001", args)); }

    StreamSource[] srcs = new StreamSource[hints.length];

    for (int i = 0; i < hints.length; ++i) {
      try {
        srcs[i] = resolve( hints[i], baseURI);
      }
      catch (TransformerException e) {
        // Sources 0 to i-1 already hold open streams, so they are closed before the exception is
        // rethrown and no partial array escapes.
        for (int j = 0; j < i; ++j) {
          close( srcs[j]); }
        throw e; }
      assert srcs[i] != null; }

    return srcs;
  }

  private static void close( StreamSource src) {
    try {
      // Only one of the two is set, and the reader wraps the stream, so closing the reader also
      // closes the stream.
      if (src.getReader() != null) {
        src.getReader().close(); }
      else if (src.getInputStream() != null) {
        src.getInputStream().close(); }
    }
    catch (IOException ignored) {
    }
  }


  /* <<<< resolve( uri, base) >>>> */

  public static StreamSource resolve( String uri, String base)
    throws TransformerException
  {
    try {
      URL url = URIResolverImpl.toURL( uri, base);
      String systemId = url.toString();
      InputStream inputStream = null;
      // no connection is needed for a file url
      if( "file".equals(url.getProtocol())) {
        inputStream = url.openStream();
        return new StreamSource( inputStream, systemId);
      }
      else {
        String encoding = null;
        URLConnection connection = url.openConnection();
        connection.connect();
        inputStream = connection.getInputStream();
        String mimeType = connection.getContentType();

        // take the encoding from the charset parameter of the content type
        if (mimeType != null) {
          // Example: "text/xml; charset=\"UTF-8\"" is cut after '=' to "\"UTF-8\"", has no ';' or
          // '(', and the quoted part yields "UTF-8".
          int charsetIndex = mimeType.indexOf( "charset"); //$NON-NLS-1$
          if (charsetIndex != -1) {
            int equalsIndex = mimeType.indexOf( '=', charsetIndex + "charset".length());   //$NON-NLS-1$
            if (equalsIndex != -1) {
              mimeType = mimeType.substring( equalsIndex + 1);
            }
            int semi = mimeType.indexOf( ';');
            if (semi != -1) {
              mimeType = mimeType.substring( 0, semi);
            }
            int paren = mimeType.indexOf( '(');
            if (paren != -1) {
              mimeType = mimeType.substring( 0, paren);
            }
            int qa = mimeType.indexOf( '"');
            if (qa != -1) {
              mimeType = mimeType.substring( qa + 1, mimeType.indexOf( '"', qa + 2));
            }
            encoding = mimeType.trim();
          }
        }
        // Without a charset the raw bytes are returned, so the consumer decodes them itself.
        if( null == encoding) {
          return new StreamSource( inputStream, systemId); }
        else {
          try {
            return new StreamSource( new InputStreamReader( inputStream, encoding), systemId); }
          catch (UnsupportedEncodingException uee) {
            // The stream is closed before rethrowing, and the outer catch then wraps the
            // exception.
            inputStream.close();
            throw uee; }
        }
      }
    }
    catch (Exception e) {
      throw new TransformerException( e); }
  }
}
