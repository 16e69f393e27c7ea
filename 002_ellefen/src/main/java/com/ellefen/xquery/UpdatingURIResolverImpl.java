/*
 * Resolves write targets by reusing URIResolverImpl: the href becomes a URL, and that URL's opened
 * output stream is wrapped in a StreamResult.
 */
package com.ellefen.xquery;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class UpdatingURIResolverImpl implements UpdatingURIResolver {

  public static final UpdatingURIResolverImpl Singleton = new UpdatingURIResolverImpl();
  
  public Result resolve(String href, String base) throws TransformerException {
    try {
      URL url = URIResolverImpl.toURL(href, base);
      OutputStream os = URIResolverImpl.getOutputStream(url);
      StreamResult result = new StreamResult();
      result.setSystemId(url.toExternalForm());
      // The stream is opened before returning and nothing here closes it, so whoever writes the
      // Result owns it.
      result.setOutputStream(os);
      return result;
    } catch (MalformedURLException e) {
      throw new TransformerException(e);
    } catch (URISyntaxException e) {
      throw new TransformerException(e);
    }
  }
}
