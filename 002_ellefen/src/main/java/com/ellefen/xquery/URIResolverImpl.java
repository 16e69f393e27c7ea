/*
 * Converts href and base strings into URIs and URLs and opens them for reading or writing. toURI
 * escapes spaces and resolves relative hrefs; toURL maps zip: onto jar: and falls back to a file
 * path, and resolve chains both to build a StreamSource. getOutputStream writes to a file, to one
 * entry of a zip archive tuned by query options, or to a URLConnection. One stateless shared
 * instance serves as the URIResolver.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.util.ZipFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.StringTokenizer;
import java.util.zip.Deflater;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class URIResolverImpl implements URIResolver {

  /**
   * Holds the only instance; the private constructor prevents others.
   */
  private static final URIResolverImpl THE_INSTANCE = new URIResolverImpl();

  static URIResolverImpl getInstance() {
    return THE_INSTANCE;
  }

  private URIResolverImpl() {
  }

  /**
   * The system id on the StreamSource is the resolved URL, and every URL, URI or I/O failure is
   * rethrown as TransformerException.
   */
  public Source resolve(String href, String base) throws TransformerException {
    try {
      URL url = toURL(href, base);
      assert url != null;
      URLConnection con = url.openConnection();
      if (con instanceof JarURLConnection) {
        // Disable caching 
        ((JarURLConnection)con).setUseCaches(false);
      }
      InputStream is = con.getInputStream();
      return new StreamSource(is, url.toString());
    } catch (MalformedURLException e) {
      throw new TransformerException(e);
    } catch (URISyntaxException e) {
      throw new TransformerException(e);
    } catch (IOException e) {
      throw new TransformerException(e);
    }
  }

  /**
   * Spaces are escaped because java.net.URI rejects them; a null base leaves a relative href
   * relative. Example: "b c.xml" against "file:/d/a.xml" gives file:/d/b%20c.xml.
   */
  public static URI toURI(String href, String base) throws URISyntaxException {
    URI result;
    href = escapeSpaces(href);
    result = new URI(href);
    if (!result.isAbsolute() && base != null) {
      base = escapeSpaces(base);
      URI baseUri = new URI(base);
      result = baseUri.resolve(result);
    }
    return result;
  }

  public static URL toURL(String href, String base) throws URISyntaxException, MalformedURLException {
    return toURL(toURI(href, base));
  }

  public static URL toURL(URI uri) throws URISyntaxException, MalformedURLException {
    assert uri != null;
    URL result;
    String urlPath = uri.toString();
    // java.net.URL knows jar but not zip, so zip:file:/x.zip!/e becomes jar:file:/x.zip!/e.
    if (uri.getScheme() != null && uri.getScheme().equals("zip")) {
      urlPath = "jar"+uri.toString().substring("zip".length());
    }
    try {
      result = new URL(urlPath);
    }
    catch (MalformedURLException e) {
      // Text that URL rejects, such as a path with no scheme, is taken as a local file path.
      result = new File(urlPath).toURL();
    }
    assert result != null;
    return result;
  }

  public static boolean isZipURI(String href) {
    return href.startsWith("zip:") || href.startsWith("jar:");
  }
  
  /**
   * Both prefixes are four characters, so zip:file:/x.zip!/e gives file:/x.zip here and /e from
   * getZipEntry.
   */
  public static String getZipPath(String href) {
    assert isZipURI(href);
    int index = href.indexOf('!');
    assert index != -1;
    return href.substring("zip:".length(), index);
  }
  
  public static String getZipEntry(String href) {
    assert isZipURI(href);
    int index = href.indexOf('!');
    assert index != -1;
    return href.substring(index+1);
  }

  /**
   * Plain file URLs are opened with truncation; protocols other than file, zip and jar use the
   * URLConnection's output stream.
   */
  public static OutputStream getOutputStream(URL url) throws XQueryException {
    try {
      String protocol = url.getProtocol();
      if (protocol.equals("file")) {
        // '+' is pre-encoded as %2B so URLDecoder keeps it as a literal plus instead of turning it
        // into a space.
        return new FileOutputStream(java.net.URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"), false);
      } else if (protocol.equals("zip") || protocol.equals("jar")) {
        boolean createFile = true;
        int compressionLevel = Deflater.DEFAULT_COMPRESSION;
        String query = url.getQuery();
        // Options are ';'-separated key=value pairs; tokens lacking '=', a key or a value are
        // skipped, as are unknown keys. Example: auto-create=no;compression-level=best-speed turns
        // creation off and selects BEST_SPEED.
        if (query != null) {
          StringTokenizer st = new StringTokenizer(query, ";");
          while (st.hasMoreTokens()) {
            String current = st.nextToken();
            int index = current.indexOf('=');
            if (index > 0 && index < current.length()-1) {
              String key = current.substring(0, index);
              String value = current.substring(index+1);
              if (key.equals("auto-create")) {
                createFile = "yes".equals(value);
              } else if (key.equals("compression-level")) {
                if ("default-compression".equals(value)) {
                  compressionLevel = Deflater.DEFAULT_COMPRESSION;
                } else if ("no-compression".equals(value)) {
                  compressionLevel = Deflater.NO_COMPRESSION;
                } else if ("best-speed".equals(value)) {
                  compressionLevel = Deflater.BEST_SPEED;
                } else if ("best-compression".equals(value)) {
                  compressionLevel = Deflater.BEST_COMPRESSION;
                } else {
                  try {
                    // Other values must parse as an integer level, else XQueryException.
                    compressionLevel = Integer.valueOf(value);
                  } catch (NumberFormatException e) {
                    throw new XQueryException(e);
                  }
                }
              }
            }
          }
        }
        String path = url.getPath();
        // Find the exclamation mark separating the archive and the entry.
        int position = path.indexOf('!');
        if (position == -1) {
          throw new XQueryException("URI0001", XQXMLMessage.Messages, url.toString());
        }
        // The post-increment puts position past the '!', so neither half includes it; both are
        // percent-decoded like file paths.
        String archive = java.net.URLDecoder.decode(path.substring(0, position++).replace("+", "%2B"), "UTF-8");
        String entry = java.net.URLDecoder.decode(path.substring(position).replace("+", "%2B"), "UTF-8");
        // Open the archive
        ZipFileWriter zfc = new ZipFileWriter(archive, createFile);
        zfc.setCompressionLevel(compressionLevel);
        return zfc.writeNextEntry(entry, true);
      } else {
        return url.openConnection().getOutputStream();
      }
    } catch (FileNotFoundException e) {
      throw new XQueryException(e);
    } catch (UnsupportedEncodingException e) {
      throw new XQueryException(e);
    } catch (IOException e) {
      throw new XQueryException(e);
    }
  }

  /**
   * Recurses on the text after each space, e.g. "a b c" gives "a%20b%20c"; null or space-free text
   * is returned unchanged.
   */
  private static String escapeSpaces(String text) {
    if (text == null) {
      return text;
    }
    int spaceIndex = text.indexOf(' ');
    if (spaceIndex == -1) {
      return text;
    }
    return (spaceIndex == 0? "" : text.substring(0, spaceIndex)) + "%20" + (spaceIndex == text.length() - 1? "" : escapeSpaces(text.substring(spaceIndex + 1)));
  }

    /**
     * Copies runs of accepted chars and UTF-8 percent-encodes each other char, e.g. "a b" gives
     * "a%20b"; if nothing was encoded builtPath stays empty and the input is returned.
     */
    public static String urlPathEncode(String uriPath) {
        if (uriPath == null) {
            return uriPath;
        }
        
        String builtPath = "";
        int endIdx = 0;
        
        for (int idx=0; idx<uriPath.length(); idx++) {
            char currChar = uriPath.charAt(idx);
            
            if (!isValidUrlPathChar(currChar)) {                    
                // A surrogate pair is encoded as one code point, and idx then jumps so the loop
                // resumes after it.
                int charLen = Character.isHighSurrogate(currChar) && idx + 1 < uriPath.length()
                        && Character.isLowSurrogate(uriPath.charAt(idx + 1)) ? 2 : 1;
                String encodedChar = percentEncodeUtf8(uriPath.substring(idx, idx + charLen));
    
                builtPath +=  uriPath.substring(endIdx, idx) + encodedChar;
                endIdx = idx + charLen;
                idx = endIdx - 1;
            }
        }
        
        if (endIdx > 0) {
            builtPath += uriPath.substring(endIdx, uriPath.length());
        }
        
        return builtPath.equals("")? uriPath: builtPath;
    }  
    
    private static String percentEncodeUtf8(String chars) {
        StringBuilder sb = new StringBuilder();
        for (byte b : chars.getBytes(Charset.forName("UTF-8"))) {
            // Adding 256 yields three hex digits, so dropping the first leaves two zero-padded
            // ones: byte 0x0A gives 266, "10a", "0A".
            sb.append('%').append(Integer.toString((b & 0xff) + 256, 16).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Accepts ASCII letters, digits and the listed punctuation; anything else, including space,
     * '%', '?' and non-ASCII, is encoded.
     */
    private static boolean isValidUrlPathChar(char c) {
        return ((c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') ||
                c == '$' ||
                c == '-' ||
                c == '_' ||
                c == '@' ||
                c == '.' ||
                c == '&' ||
                c == '+' ||
                c == '-' ||
                c == '!' ||
                c == '*' ||
                c == '"' ||
                c == '\'' ||
                c == '(' || 
                c == ')' ||
                c == '/');
    }
}
