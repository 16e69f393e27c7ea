/*
 * Runs one HTTP request per call (DELETE, GET, HEAD, OPTIONS, POST, PUT or TRACE) and returns the
 * reply as an XQuery stream reader. Each request method removes an update prefix from the URI,
 * records whether it was there in isUrlUpdated, builds the method object, and reads headers and
 * settings from an optional request node through HTTPRequest before calling execute. execute picks
 * a connection manager, applies request headers and parameter headers (credentials, proxy, cookie
 * policy, HTTP version, timeouts, socket options, retries), runs the method, and builds an
 * HTTPResponse. The body is read as XML, text or bytes, chosen by the response-data-type parameter
 * or by the Content-Type mapped through the context's MIME table. isUrlUpdated and isStreaming are
 * per-instance state overwritten by later requests, so they only describe the latest one.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.axis.commons.httpclient.Credentials;
import com.ellefen.xquery.axis.commons.httpclient.DefaultHttpMethodRetryHandler;
import com.ellefen.xquery.axis.commons.httpclient.Header;
import com.ellefen.xquery.axis.commons.httpclient.HttpClient;
import com.ellefen.xquery.axis.commons.httpclient.HttpConnectionManager;
import com.ellefen.xquery.axis.commons.httpclient.HttpException;
import com.ellefen.xquery.axis.commons.httpclient.HttpMethod;
import com.ellefen.xquery.axis.commons.httpclient.HttpURL;
import com.ellefen.xquery.axis.commons.httpclient.HttpVersion;
import com.ellefen.xquery.axis.commons.httpclient.HttpsURL;
import com.ellefen.xquery.axis.commons.httpclient.NTCredentials;
import com.ellefen.xquery.axis.commons.httpclient.SimpleHttpConnectionManager;
import com.ellefen.xquery.axis.commons.httpclient.StatusLine;
import com.ellefen.xquery.axis.commons.httpclient.URI;
import com.ellefen.xquery.axis.commons.httpclient.URIException;
import com.ellefen.xquery.axis.commons.httpclient.UsernamePasswordCredentials;
import com.ellefen.xquery.axis.commons.httpclient.auth.AuthScheme;
import com.ellefen.xquery.axis.commons.httpclient.auth.CredentialsNotAvailableException;
import com.ellefen.xquery.axis.commons.httpclient.auth.CredentialsProvider;
import com.ellefen.xquery.axis.commons.httpclient.methods.ByteArrayRequestEntity;
import com.ellefen.xquery.axis.commons.httpclient.methods.DeleteMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.GetMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.HeadMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.OptionsMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.PostMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.PutMethod;
import com.ellefen.xquery.axis.commons.httpclient.methods.TraceMethod;
import com.ellefen.xquery.mediator.MediatorUtil;
import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.serialize.Serializer;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * execute HTTP method and return the response.
 * 
 */
//  - the assert message will be thrown if the program detects an undesired 
//    result, strange error, or a special case that should not have happened.
//  - all request methods accept null NodeInfo. 
public class HTTPClient 
{  
   //MIME types that HTTPClient supported
   private static final int UNKNOWN   = 0;
   /**
    * getMimeType maps the words xml, text and base64 to these codes; UNKNOWN tells the caller that
    * a word matched none of them, so the next source (Content-Type, then the plain-text default)
    * is tried.
    */
   private static final int XML       = 1;
   private static final int PLAINTEXT = 2;
   private static final int BASE64    = 3;
   
   //Non-null only when the constructor created a dedicated connection manager;
   //otherwise the HttpConnectionManager of the HTTP context is used every time
   //a method is executed.
   private HttpConnectionManager httpConnectionManager;
   
   /**
    * Starts false and is set from the streaming parameter only after a request has executed and
    * its response was built; when a wrapped IOException returns early it keeps the previous
    * request's value.
    */
   private boolean isStreaming;
   
   // Indicates whether the URL supplied for an operation has been updated via 
   // URI mapping.
   public boolean isUrlUpdated;
   
   /**
    * With useConnectionPool true, one manager is created here and shared by every request this
    * instance makes; with false, each request asks the HTTP context for its manager instead.
    */
   public HTTPClient(boolean useConnectionPool)
   {
   	  if (useConnectionPool) {
   	  	 httpConnectionManager = new SimpleHttpConnectionManager(false);
   	  	 // Stale checking is turned off on the shared manager's params, so a reused connection is
   	  	 // not probed before each request.
   	  	 httpConnectionManager.getParams().setStaleCheckingEnabled(false);
   	  } else {
   	  	 httpConnectionManager = null;
   	  }
   	  
   	  isStreaming = false;
   }
   
   /**
    * delete method
    */
   public XMLStreamReaderToXQueryStreamReader delete(String uri, NodeInfo node,
         ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;
      
      // When MediatorUtil reports an updated URI, the prefix is cut by its length without checking
      // the text, so the URI must then start with that prefix. Its 15 characters are dropped, e.g.
      // a 40-character URI becomes the 25-character URL behind it.
      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }
      
      // DELETE does not set redirect following, so it keeps the method's default, as do POST and
      // PUT.
      DeleteMethod delete = new DeleteMethod();
      // setUri parses the string into an HTTP or HTTPS URL here, so a malformed URI fails as an
      // XQueryException before any connection is made.
      HTTPClient.setUri(delete, uri);
      // A null node gives an HTTPRequest built with no arguments, which execute then reads for its
      // header maps.
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
            
      return execute(delete, httpRequest, context);
   }
   
   /**
    * get method
    */
   public XMLStreamReaderToXQueryStreamReader get(String uri, NodeInfo node,
         ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;
      
      // Same prefix rule as delete: a true answer from MediatorUtil drops the prefix's 15
      // characters from the front.
      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
                             uri.length());
      }
      
      GetMethod get = new GetMethod();
      HTTPClient.setUri(get, uri);
      // GET, HEAD, OPTIONS and TRACE follow redirects; the other request methods keep the method's
      // default.
      get.setFollowRedirects(true);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      return execute(get, httpRequest, context);
   }
   
   /**
    * head method
    */
   public XMLStreamReaderToXQueryStreamReader head(String uri, NodeInfo node,
         ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;
      
      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }
      
      HeadMethod head = new HeadMethod();
      HTTPClient.setUri(head, uri);
      // HEAD replies carry no body in the usual case; whether one is read depends on
      // Content-Length and the protocol-reject-head-body setting applied in setParamHeader.
      head.setFollowRedirects(true);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      return execute(head, httpRequest, context);
      
   }
   
   /**
    * options method
    */
   public XMLStreamReaderToXQueryStreamReader options(String uri, NodeInfo node,
         ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;
      
      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }
      
      OptionsMethod options = new OptionsMethod();
      HTTPClient.setUri(options, uri);
      options.setFollowRedirects(true);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      return execute(options, httpRequest, context);
   }
   
   /**
    * post method
    */
   public XMLStreamReaderToXQueryStreamReader post(String uri, Item item,
      NodeInfo node, ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;

      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }      

      PostMethod post = new PostMethod();
      HTTPClient.setUri(post, uri);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      // A null item sends the request with no request entity at all.
      if (item != null)
      {
         // The item is serialized to bytes before the entity is built; the serialize parameter of
         // the request, if present, controls the output.
         byte[] payload = getPayload(item, httpRequest, context);
         
         //Not quite sure what exceptions RequestEntity may throw.
         try {
            // The whole payload is buffered in memory as one byte array before sending.
            post.setRequestEntity(new ByteArrayRequestEntity(payload));
         } catch(Exception e) {
            throw new XQueryException(e);
         }
      }
      
      return execute(post, httpRequest, context);
   }
   
   /**
    * put method
    */
   public XMLStreamReaderToXQueryStreamReader put(String uri, Item item,
      NodeInfo node, ExecutionContext context) throws XQueryException
   {
      assert uri != null;
      assert context != null;

      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }

      PutMethod put = new PutMethod();
      HTTPClient.setUri(put, uri);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      // Same as post: with a null item the PUT goes out without a body, otherwise the serialized
      // bytes become the entity.
      if (item != null) 
      {
         byte[] payload = getPayload(item, httpRequest, context);
         
         //Not quite sure what exceptions RequestEntity may throw.
         try {
            put.setRequestEntity(new ByteArrayRequestEntity(payload));
         } catch(Exception e) {
            throw new XQueryException(e);
         }
      }
      
      return execute(put, httpRequest, context);
   }
   
   /**
    * trace method
    */
   public XMLStreamReaderToXQueryStreamReader trace(String uri, NodeInfo node,
         ExecutionContext context) throws XQueryException 
   {
      assert uri != null;
      assert context != null;
      
      isUrlUpdated = MediatorUtil.isUriUpdated(uri);
      if (isUrlUpdated) {
         uri = uri.substring("ellefen-update:".length(),
               uri.length());
      }
      
      // TRACE receives the URI string through its constructor instead of setUri, so it skips the
      // HttpURL/HttpsURL parsing that the other methods go through.
      TraceMethod trace = new TraceMethod(uri);
      trace.setFollowRedirects(true);
      HTTPRequest httpRequest = HTTPClient.getHTTPRequest(node);
      
      return execute(trace, httpRequest, context);
   }
   
   /**
    * Whether the last executed request asked for a streamed result.
    */
   public boolean isStreaming()
   {
      return isStreaming;
   }
    
   //-----------
   //METHODS FOR BASIC OPERATIONS
   //-----------
   
   //Set the URI
   private static void setUri(HttpMethod method, String uri)
      throws XQueryException
   {
      assert method != null;
      assert uri != null;
      
      boolean useHTTPS = uri.startsWith("https");
      
      try {
         method.setURI(useHTTPS ? (URI) new HttpsURL(uri) : (URI) new HttpURL(uri));
      } catch (Exception e) {
         // Parser errors are wrapped so callers only need to handle XQueryException.
         throw new XQueryException(e);
      }
   }
   
   //Build the request description from the given node, or an empty one
   private static HTTPRequest getHTTPRequest(NodeInfo node)
   {
      return node != null ? new HTTPRequest(node) : new HTTPRequest();
   }
   
   //Get the HttpConnectionManager object that is assigned to use
   private HttpConnectionManager getHttpConnectionManager(HTTPContext httpContext)
   {
      assert httpContext != null;
      
      // The dedicated manager is handed to the context on every request, not only the first, and
      // then used instead of the context's own manager.
      if (httpConnectionManager != null)
      {
         //Register this manager with the HTTP context
         httpContext.add(httpConnectionManager);
         return httpConnectionManager;
      }
      
      return httpContext.getHttpConnectionManager();
   }
   
   //Apply the request and parameter headers, then execute the method
   private XMLStreamReaderToXQueryStreamReader execute(
         HttpMethod method,
         HTTPRequest httpRequest,
         ExecutionContext context)
      throws XQueryException
   {
      assert method != null;
      assert httpRequest != null;
      // execute needs ExecutionContextImpl; another ExecutionContext implementation fails the cast
      // with a ClassCastException.
      assert httpRequest.getAllKeyValueParamHeader() != null;
      assert httpRequest.getAllKeyValueRequestHeader() != null;
      assert context != null;
      assert ((ExecutionContextImpl) context).getHTTPContext() != null;
      
      HttpConnectionManager connManager = getHttpConnectionManager(
            ((ExecutionContextImpl) context).getHTTPContext());
            
      // A fresh HttpClient wraps the chosen manager on each request, so client-level settings such
      // as the proxy host do not carry over to the next call.
      HttpClient client = new HttpClient(connManager);
      
      // Request headers go on first, then setParamHeader clears the client params and applies
      // credentials, proxy and protocol settings, and only then is authentication enabled.
      HTTPClient.setRequestHeader(httpRequest.getAllKeyValueRequestHeader(), method);
      HTTPClient.setParamHeader(httpRequest.getAllKeyValueParamHeader(), client, method); 
      // With authentication on, challenges are answered through the credentials provider that
      // setParamHeader stored on the method's params, if any.
      method.setDoAuthentication(true);
      
      //Execute this HTTP Method
      try {
         // Only IOException is caught; with wrap-exception set to yes it becomes a synthetic
         // response, otherwise an XQueryException. Other exceptions pass through unchanged.
         client.executeMethod(method);
      } catch (IOException e) {
         if (HTTPClient.isWrapException(httpRequest.getAllKeyValueParamHeader()))
         {
            // This early return skips the isStreaming update below.
            return HTTPClient.getResponse(method, e, context);    	
         } else {
    	    throw new XQueryException(e);
         }
      }
      
      XMLStreamReaderToXQueryStreamReader result
            = HTTPClient.getResponse(method, httpRequest, context);
      // isStreaming is updated only after getResponse succeeds, so a failure while reading the
      // body leaves the previous value.
      this.isStreaming = HTTPClient.isStreaming(httpRequest.getAllKeyValueParamHeader());
      return result;
   }
   
   //Return all kind of result include a body base on Content-Type
   private static XMLStreamReaderToXQueryStreamReader getResponse(
         HttpMethod method,
         HTTPRequest httpRequest,
         ExecutionContext context)
      throws XQueryException
   {
      assert method != null;
      assert httpRequest != null;
      assert context != null;
      assert ((ExecutionContextImpl) context).getHTTPContext() != null;
      
      HTTPResponse response;
      HTTPContext httpContext = ((ExecutionContextImpl) context).getHTTPContext();
      
      StatusLine statusLine = method.getStatusLine();
      // The headers are copied into a map that ignores key case, so the later lookups of
      // Content-Type and Content-Length match any spelling the server used.
      Map allKeyValueResponseHeader = HTTPClient.getAllKeyValueResponseHeader(method);
      String uri;
      try
      {
         // The URI recorded in the response is the one the method holds after execution, which
         // with redirects followed can differ from the one requested.
         uri = method.getURI().toString();
      } catch(URIException e) {
         throw new XQueryException(e);
      }
      response = new HTTPResponse(method.getName(),
                                  uri,
                                  statusLine, 
                                  allKeyValueResponseHeader,
                                  context); 
            
      //Read the body unless the response declares it empty
      if (HTTPClient.getContentLength(allKeyValueResponseHeader) != 0)
      {
         Properties allMimeTypes = httpContext.getAllMimeType();
         // The choice is one of XML, PLAINTEXT or BASE64; see getMimeType for the order of
         // sources.
         int mimeType = HTTPClient.getMimeType(allKeyValueResponseHeader,
               httpRequest.getAllKeyValueParamHeader(), allMimeTypes);
         
         //Copy the response body as xml, text or byte array
         try {
            InputStream stream;
            String string;
            byte[] bytes;
            
            switch(mimeType)
            {
               case HTTPClient.XML: 
               
                  // XML stays a stream rather than being read into memory here.
                  stream = method.getResponseBodyAsStream();
                  
               	  if (stream != null) {
                  	// With a charset in Content-Type the stream is wrapped in a reader using that
                  	// name; otherwise the raw byte stream is handed over without a charset.
                  	String tmp = HTTPClient.getCharset(allKeyValueResponseHeader);
                  	if (tmp == null) {
                  	    response.setResponseBodyAsStream(stream);
                  	} else {
               	    	// An unsupported charset name throws when the reader is built and is
               	    	// turned into an XQueryException by the catch below.
               	    	response.setResponseBodyAsReader(new InputStreamReader(stream, tmp));
                  	}
               	  }
                  break;
               
               case HTTPClient.PLAINTEXT:
               
                  // Text is read completely into one string.
                  string = method.getResponseBodyAsString();
               	  if (string != null) {
                      response.setResponseBodyAsString(string);
               	  }
                  break;
                  
               case HTTPClient.BASE64:
               
                  // The raw bytes are stored as they are; nothing is decoded or encoded here.
                  bytes = method.getResponseBody();
               	  if (bytes != null) {
                      response.setResponseBodyAsByteArray(bytes);
               	  }
                  break;
                  
               default:
                  // getMimeType never returns UNKNOWN, since its fallback is PLAINTEXT, so this
                  // branch is not reached.
                  assert(false);
                  break;
            }
         } catch(Exception e) {
            throw new XQueryException(e);
         }
      }
      
      // getReader is called even when no body was set, e.g. for Content-Length 0.
      return response.getReader();
   }
   
   //Build a response with status 416 whose body is the text of the exception
   private static XMLStreamReaderToXQueryStreamReader getResponse(
         HttpMethod method,
         IOException e,
         ExecutionContext context)
      throws XQueryException
   {
      assert method != null;
      assert e != null;
      assert context != null;
      
      HTTPResponse response;
      
      // The fixed status code and the reason text mark the response as a wrapped IOException
      // rather than a server reply.
      String statusCode = "416";
      String reasonPhrase = "IOException";
      HttpVersion httpVersion = method.getParams().getVersion();

      StatusLine statusLine;
      try {
         // The line is built as text and parsed back, e.g. "HTTP/1.1 416 IOException" when the
         // method's version prints as HTTP/1.1.
         statusLine = new StatusLine(httpVersion.toString() + " " + statusCode + " " + reasonPhrase);
      } catch (HttpException he) {
         throw new XQueryException(he);
      }
      // No reply exists, so the response gets an empty header map.
      Map allKeyValueResponseHeader = new HashMap();
      String uri;
      try
      {
         uri = method.getURI().toString();
      } catch(URIException urie) {
         throw new XQueryException(urie);
      }
      response = new HTTPResponse(method.getName(),
                                  uri, 
                                  statusLine,
                                  allKeyValueResponseHeader,
                                  context); 
                                  
      // The body is the exception's toString, i.e. its class name plus its message.
      response.setResponseBodyAsString(e.toString());
      return response.getReader();
         
   }
   
   //Put request header on this method
   private static void setRequestHeader(Map allKeyValueRequestHeader, HttpMethod method)
   {
      assert(allKeyValueRequestHeader != null);
      assert(method != null);
      
      // Each entry goes through setRequestHeader, which replaces any header of that name already
      // on the method; keys and values must be Strings or the casts fail.
      Set allKeyValueRequestHeaderEntrySet = allKeyValueRequestHeader.entrySet();
      Iterator allKeyValueRequestHeaderIter = allKeyValueRequestHeaderEntrySet.iterator();
      
      while (allKeyValueRequestHeaderIter.hasNext())
      {
         Map.Entry keyValue = (Map.Entry) allKeyValueRequestHeaderIter.next();
         method.setRequestHeader((String) keyValue.getKey(),
                                 (String) keyValue.getValue());
      }
   }
   
   //Apply the settings of the parameter header to the client and the method
   private static void setParamHeader(Map allKeyValueParamHeader,
                                      HttpClient client,
                                      HttpMethod method)
            throws XQueryException
   {        
      assert allKeyValueParamHeader != null;
      assert client != null;
      assert method != null;
      
      //Start from cleared client params
      client.getParams().clear();

      // Credentials are applied only when both keys exist; a username without a password is
      // ignored, and likewise for the proxy pair below.
      if (allKeyValueParamHeader.containsKey("username") &&
          allKeyValueParamHeader.containsKey("password"))
      {
         HTTPClient.setAuthentication(allKeyValueParamHeader, client, method);
      }

      // Origin and proxy credentials end up in the same provider object on the method params,
      // whichever is set first.
      if (allKeyValueParamHeader.containsKey("proxy-username") &&
          allKeyValueParamHeader.containsKey("proxy-password"))
      {
         HTTPClient.setAuthenticationProxy(allKeyValueParamHeader, client, method);
      }
      
      // proxy-port is optional and read inside; proxy-host alone uses port 80.
      if (allKeyValueParamHeader.containsKey("proxy-host"))
      {
         HTTPClient.setProxyHostConfiguration(allKeyValueParamHeader, client);
      }
      
      if (allKeyValueParamHeader.containsKey("cookie-policy"))
      {
         HTTPClient.setCookiePolicy(allKeyValueParamHeader, method);
      }
     
      if (allKeyValueParamHeader.containsKey("http-version"))
      {
         HTTPClient.setHttpVersion(allKeyValueParamHeader, method);
      }
      
      if (allKeyValueParamHeader.containsKey("connection-timeout"))
      {
         String connectionTimeout = (String)
            allKeyValueParamHeader.get("connection-timeout");
         // This and the following numeric settings are stored on the method's params under the
         // library's parameter names; each value must parse as an int or the request fails before
         // executing.
         method.getParams().setIntParameter(
               "http.connection.timeout",
               HTTPClient.parseInt(connectionTimeout));      
      }
      
      if (allKeyValueParamHeader.containsKey("socket-timeout"))
      {
         String socketTimeout = (String)
            allKeyValueParamHeader.get("socket-timeout");
         method.getParams().setIntParameter(
               "http.socket.timeout",
               HTTPClient.parseInt(socketTimeout));      
      }   
      
      if (allKeyValueParamHeader.containsKey("socket-linger"))
      {
         String socketLinger = (String)
            allKeyValueParamHeader.get("socket-linger");
         method.getParams().setIntParameter(
               "http.socket.linger", HTTPClient.parseInt(socketLinger));      
      }
      
      if (allKeyValueParamHeader.containsKey("socket-sendbuffer"))
      {
         String socketSendbuffer = (String)
            allKeyValueParamHeader.get("socket-sendbuffer");
         method.getParams().setIntParameter(
               "http.socket.sendbuffer", HTTPClient.parseInt(socketSendbuffer));      
      }
      
      if (allKeyValueParamHeader.containsKey("socket-receivebuffer"))
      {
         String socketReceivebuffer = (String)
            allKeyValueParamHeader.get("socket-receivebuffer");
         method.getParams().setIntParameter(
               "http.socket.receivebuffer",
               HTTPClient.parseInt(socketReceivebuffer));      
      }
      
      if (allKeyValueParamHeader.containsKey("tcp-nodelay"))
      {
         String tcpNodelay = (String) allKeyValueParamHeader.get("tcp-nodelay");
         // yes and no map to true and false; any other word gives true, and the value is stored as
         // a Boolean.
         method.getParams().setParameter("http.tcp.nodelay",
               HTTPClient.parseBoolean(tcpNodelay, true));
      }
      
      if (allKeyValueParamHeader.containsKey("retries"))
      {
         String retries = (String) allKeyValueParamHeader.get("retries");
         // The retry count comes from the retries parameter; the handler replaces the method's
         // default retry handler for this request only.
         DefaultHttpMethodRetryHandler retryHandler =
            new DefaultHttpMethodRetryHandler(
                  HTTPClient.parseInt(retries), false);
         method.getParams().setParameter("http.method.retry-handler",
               retryHandler);
      }

      if (allKeyValueParamHeader.containsKey("protocol-reject-head-body"))
      {
         String protocolRejectHeadBody =
            (String) allKeyValueParamHeader.get("protocol-reject-head-body");
         // As with tcp-nodelay, only the exact word no gives false.
         method.getParams().setParameter(
               "http.protocol.reject-head-body",
               HTTPClient.parseBoolean(protocolRejectHeadBody, true));      
      }
      
      if (allKeyValueParamHeader.containsKey("protocol-head-body-timeout"))
      {
         String protocolHeadBodyTimeout = (String)
            allKeyValueParamHeader.get("protocol-head-body-timeout");
         method.getParams().setIntParameter(
               "http.protocol.head-body-timeout",
               HTTPClient.parseInt(protocolHeadBodyTimeout));      
      }
   }
   
   //-----------
   //METHODS FOR HEAD RESPONSE
   //-----------
   
   //Get a copy of Response header
   private static Map getAllKeyValueResponseHeader(HttpMethod method)
   {
      assert method != null;
      
      // Header names are case-insensitive (RFC 2616), so "Content-type" is found as "Content-Type".
      Map allKeyValueResponseHeader = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER);
      
      // If a header name appears more than once, Map.put keeps only the last value, e.g. only the
      // second of two Set-Cookie headers.
      Header[] responseHeaders = method.getResponseHeaders();
      
      for (int count = 0; count < responseHeaders.length; count++)
      {
         Header responseHeader = responseHeaders[count];
         allKeyValueResponseHeader.put(responseHeader.getName(), responseHeader.getValue());
      }
      
      return allKeyValueResponseHeader;
   }
   
   //-----------
   //METHODS FOR PARAM HEADER
   //-----------
   private static void setAuthentication(Map allKeyValueParamHeader,
      HttpClient client, HttpMethod method) throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("username");
      assert allKeyValueParamHeader.containsKey("password");
      assert client != null;
      assert method != null;
       
      // Credentials are attached to the method's params through the map-based overload, which
      // pulls out the name and password.
      HTTPClient.setAuthentication(allKeyValueParamHeader, method);
   }

   private static void setAuthenticationProxy(Map allKeyValueParamHeader,
      HttpClient client, HttpMethod method) throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("proxy-username");
      assert allKeyValueParamHeader.containsKey("proxy-password");
      assert client != null;
      assert method != null;
       
      // Delegates to the map-based proxy overload, which pulls out the proxy name and password.
      HTTPClient.setAuthenticationProxy(allKeyValueParamHeader, method);
   }

   private static void setAuthentication(Map allKeyValueParamHeader,
                                         HttpMethod method)
      throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("username");
      assert allKeyValueParamHeader.containsKey("password");       
      assert method != null;

      setAuthentication((String) allKeyValueParamHeader.get("username"),
                        (String) allKeyValueParamHeader.get("password"),
                        method);
   }
   
   private static void setAuthentication(String username,
                                         String password,
                                         HttpMethod method)
      throws XQueryException
   {
      assert username != null;
      assert password != null;
      assert method != null;

      // An existing provider is reused so a proxy pair set earlier on this method is kept; any
      // object already stored under this key must be an AuthCredentialsProvider or the cast fails.
      HTTPClient.AuthCredentialsProvider credentialsProvider =
         (HTTPClient.AuthCredentialsProvider)
         method.getParams().getParameter(
               "http.authentication.credential-provider");
      if (credentialsProvider == null) {
         credentialsProvider = new HTTPClient.AuthCredentialsProvider();
      }
 
      // false stores the pair in the origin-server slot.
      credentialsProvider.set(username, password, false);
      method.getParams().setParameter(
            "http.authentication.credential-provider",
            credentialsProvider);
   }   

   private static void setAuthenticationProxy(Map allKeyValueParamHeader,
                                              HttpMethod method)
      throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("proxy-username");
      assert allKeyValueParamHeader.containsKey("proxy-password");       
      assert method != null;

      setAuthenticationProxy(
            (String) allKeyValueParamHeader.get("proxy-username"),
            (String) allKeyValueParamHeader.get("proxy-password"),
            method);
   }
   
   private static void setAuthenticationProxy(String username,
                                              String password,
                                              HttpMethod method)
      throws XQueryException
   {
      assert username != null;
      assert password != null;
      assert method != null;

      HTTPClient.AuthCredentialsProvider credentialsProvider =
         (HTTPClient.AuthCredentialsProvider)
         method.getParams().getParameter(
               "http.authentication.credential-provider");
      
      if (credentialsProvider == null) {
         credentialsProvider = new HTTPClient.AuthCredentialsProvider();
      }
 
      // true stores the pair in the proxy slot, next to any origin pair already in the provider.
      credentialsProvider.set(username, password, true);
      method.getParams().setParameter(
            "http.authentication.credential-provider",
            credentialsProvider);
   }
   
   private static void setProxyHostConfiguration(Map allKeyValueParamHeader,
                                                 HttpClient client)
      throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("proxy-host");
      assert client != null;       

      String proxyHost  = (String) allKeyValueParamHeader.get("proxy-host");
      String proxyPort = (String) allKeyValueParamHeader.get("proxy-port");
      // Example: proxy-host "gw" alone gives gw:80; with proxy-port "8080" it gives gw:8080; a
      // non-numeric port fails in parseInt.
      int proxyPortInt = 80; //Default
      if (proxyPort !=null)
      {
         proxyPortInt = HTTPClient.parseInt(proxyPort);
      }

      // The proxy is set on this request's fresh client, so it applies only to this call.
      client.getHostConfiguration().setProxy(proxyHost, proxyPortInt);
   }
   
   private static void setCookiePolicy(Map allKeyValueParamHeader,
                                       HttpMethod method)
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("cookie-policy");
      assert method != null;
       
      String cookiePolicyString = (String) allKeyValueParamHeader.get("cookie-policy");
      // Matching ignores case, so "Netscape" or "rfc_2109" both match; an unrecognized value
      // leaves the method's cookie policy as it was.
      if (cookiePolicyString.compareToIgnoreCase("ignore_cookies") == 0)
      {
         method.getParams().setParameter("http.protocol.cookie-policy",
                                         "ignoreCookies");        
      }
      else if (cookiePolicyString.compareToIgnoreCase("netscape") == 0)
      {
         method.getParams().setParameter("http.protocol.cookie-policy",
                                         "netscape");
      }
      else if (cookiePolicyString.compareToIgnoreCase("RFC_2109") == 0)
      {
         method.getParams().setParameter("http.protocol.cookie-policy",
                                         "rfc2109");  
      }
      else if (cookiePolicyString.compareToIgnoreCase("RFC_2965") == 0)
      {
         method.getParams().setParameter("http.protocol.cookie-policy",
                                         "rfc2965");                            
      }
   }
   
   private static void setHttpVersion(Map allKeyValueParamHeader, HttpMethod method)
   {
      assert allKeyValueParamHeader != null;
      assert allKeyValueParamHeader.containsKey("http-version");
      assert method != null;
         
      String httpVersion = (String) allKeyValueParamHeader.get("http-version");
      
      // Unlike cookie-policy, these comparisons are case-sensitive: "HTTP_1_0" matches nothing and
      // the method keeps its default version.
      if (httpVersion.compareTo("http_0_9") == 0)
      {
         method.getParams().setVersion(HttpVersion.HTTP_0_9);        
      }
      else if (httpVersion.compareTo("http_1_0") == 0)
      {
         method.getParams().setVersion(HttpVersion.HTTP_1_0);  
      }
      else if (httpVersion.compareTo("http_1_1") == 0)
      {
         method.getParams().setVersion(HttpVersion.HTTP_1_1);       
      }
   } 

   //-----------
   //METHODS FOR DATA AND/OR RESULT HEADER
   //-----------
   
   //Decide how to read the body: the response-data-type parameter first,
   //then the mapping of the Content-Type, else plain text
   private static int getMimeType(Map allKeyValueResponseHeader, Map allKeyValueParamHeader,
      Properties allMimeType)
   {
      assert allMimeType != null;
      assert allKeyValueResponseHeader != null;
      assert allKeyValueParamHeader != null;
      
      // An explicit response-data-type wins; an unknown word such as "json" yields UNKNOWN and
      // falls through to the Content-Type check.
      String mimeTypeString = (String) allKeyValueParamHeader.get("response-data-type");
      
      int mimeType;
      if (mimeTypeString != null) 
      {
         mimeType = HTTPClient.getMimeType(mimeTypeString);
         if (mimeType != HTTPClient.UNKNOWN) 
         {
            return mimeType;
         }
      }
      
      // The header name is matched in any case (getAllKeyValueResponseHeader keys ignore case).
      mimeTypeString = (String) allKeyValueResponseHeader.get("Content-Type");
      if (mimeTypeString != null)
      {
         // The media type before any ';' is the lookup key in the context's MIME table, whose
         // values must be xml, text or base64. Example: "text/xml; charset=UTF-8" looks up
         // "text/xml". The key is not trimmed, so "text/xml ;x" looks up "text/xml " with its
         // space.
         mimeTypeString = allMimeType.getProperty(HTTPClient.getMimeTypeFromContentType(mimeTypeString));
      
         if (mimeTypeString != null)
         { 
            mimeType = HTTPClient.getMimeType(mimeTypeString);
            if (mimeType != HTTPClient.UNKNOWN) 
            {
               return mimeType;
            }
         }
      }
      //Default
      return HTTPClient.PLAINTEXT;
   }
   
   //Strip the parameters such as ;charset from the Content-Type
   private static String getMimeTypeFromContentType(String contentType)
   {
      assert contentType != null;
      
      // Example: "application/xml;charset=UTF-8" returns "application/xml", and "text/plain" is
      // returned whole.
      int charsetIndex = contentType.indexOf(";");
      if (charsetIndex == -1)
      {
         return contentType;
      } 
      else 
      {
         return contentType.substring(0, charsetIndex);
      }
   }
   
   //Map xml, base64 and text to the MIME type constants
   private static int getMimeType(String mimeTypeString)
   {
      assert mimeTypeString != null;
      
      int mimeType;
      // Exact, case-sensitive words only: "XML" or "Text" give UNKNOWN.
      if (mimeTypeString.compareTo("xml") == 0)
      {
         mimeType = HTTPClient.XML;
      } 
      else 
      {
         if (mimeTypeString.compareTo("base64") == 0)
         {
            mimeType = HTTPClient.BASE64;
         } 
         else 
         {
            if (mimeTypeString.compareTo("text") == 0)
            {
               mimeType = HTTPClient.PLAINTEXT;
            } 
            else 
            {
               mimeType = HTTPClient.UNKNOWN;
            }
         }
      }
      
      return mimeType;
   }
   
   //Return the charset of the Content-Type, or null if there is none
   private static String getCharset(Map allKeyValueResponseHeader)
   {
      assert allKeyValueResponseHeader != null;
      
      // The key lookup ignores case because the response header map was built that way.
      String contentType = (String) allKeyValueResponseHeader.get("Content-Type");
      if (contentType != null) 
      {
         return HTTPClient.getCharsetFromContentType(contentType);
      }
      else
      {
         return null;
      } 
   }

   private static String getCharsetFromContentType(String contentType)
   {
      assert contentType != null;
      
      String charsetTag = "charset=";
      // The search is case-sensitive and takes the first "charset=" anywhere in the value, so
      // "Charset=UTF-8" yields null.
      int charsetIndex = contentType.indexOf(charsetTag);
      if (charsetIndex == -1) 
      {
         return null;
      }
      else
      {
         int charsetStart = charsetIndex + charsetTag.length();
         //A space or ';' ends the charset value
         int charsetEnd = contentType.indexOf(' ', charsetStart);
         int semicolonIndex = contentType.indexOf(';', charsetStart);
         // The earlier of a following space or ';' ends the value. Example: "text/xml;
         // charset=utf-8;q=1" starts the value at 18, finds no space, and ends at the ';' at 23,
         // giving "utf-8".
         if (charsetEnd == -1 || (semicolonIndex != -1 && semicolonIndex < charsetEnd)) { charsetEnd = semicolonIndex; }
         // When neither a space nor ';' follows the value, it runs to the end. Example:
         // "text/xml; charset=UTF-8" has the value start at 18, so the end becomes 23 and the
         // result is "UTF-8".
         if (charsetEnd == -1) { charsetEnd = contentType.length(); }
         return contentType.substring(charsetStart, charsetEnd);
      }
   }

   //-----------
   //METHODS FOR STREAMING AND BACK TO NON-STREAMING
   //-----------
   
   ///Return the length of response body
   //Return -1 if the header doesn't exist
   private static int getContentLength(Map allKeyValueResponseHeader)
      throws XQueryException
   {
      assert allKeyValueResponseHeader != null;
      
      String contentLength = (String) allKeyValueResponseHeader.get("Content-Length");
      if (contentLength != null) 
      {
         // Content-Length must parse as an int; otherwise an XQueryException aborts getResponse.
         return HTTPClient.parseInt(contentLength);
      }
      else
      {
         return -1;
      }
   }
   
   //Default is false
   private static boolean isWrapException(Map allKeyValueParamHeader)
      throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      
      String wrapException = (String) allKeyValueParamHeader.get("wrap-exception");
      if (wrapException != null) 
      {
         // Only the exact word yes turns wrapping on; no or any other word gives false.
         return HTTPClient.parseBoolean(wrapException, false);		   	
      } 
      else 
      {
         return false;
      }
   }
   
   //Default is true
   private static boolean isStreaming(Map allKeyValueParamHeader)
      throws XQueryException
   {
      assert allKeyValueParamHeader != null;
      
      String streaming = (String) allKeyValueParamHeader.get("streaming");
      if (streaming != null) 
      {
         // Only the exact word no turns streaming off; any other word keeps it true.
         return HTTPClient.parseBoolean(streaming, true);		   	
      } 
      else 
      {
         return true;
      }
   }
   
   //-----------
   //METHODS FOR CONVERTING DATA TYPES
   //-----------
   //Parse integer
   private static int parseInt(String integer)
      throws XQueryException
   {
      assert integer != null;
      int integerInt = 0;
      try 
      {
         // Integer.parseInt accepts no surrounding spaces, so " 30" fails, and its
         // NumberFormatException becomes an XQueryException.
         integerInt = Integer.parseInt(integer);
      } 
      catch(Exception e)
      {
         throw new XQueryException(e);
      }   
      return integerInt;
   }
   
   //Parse yes/no; anything else gives the default
   private static boolean parseBoolean(String boolean_, boolean default_)
      throws XQueryException
   {
      assert boolean_ != null;
      
      // Case-sensitive: "Yes" or "NO" fall through to the default.
      if (boolean_.compareTo("yes") == 0)
      {
         return true;         
      } 
      else 
      {
         if (boolean_.compareTo("no") == 0)
         {
            return false;
         } 
         else 
         {
            return default_;
         }
      }
   }

	/**
	 * Serializes a POST or PUT item into the request body bytes, reading it through a stream
	 * reader and writing into an in-memory buffer with output properties taken from the serialize
	 * parameter or from defaults.
	 */
	private static byte[] getPayload(
	      Item item,
	      HTTPRequest httpRequest,
	      ExecutionContext context)
		throws XQueryException
	{
        assert item != null;
        assert httpRequest != null;
        assert context != null;
      
		Properties outputProperties;
	    byte[] payload;

	    SaxonToXQueryStreamReader input =
	          new SaxonToXQueryStreamReader(item);
	    
        ByteArrayOutputStream contents = new ByteArrayOutputStream();

        //Use the serialize parameter if given; items that are not nodes
        //are serialized as text by default
        String serializeOptions = (String) httpRequest.getAllKeyValueParamHeader().get("serialize");
        if (serializeOptions != null) {
            // A serialize parameter string is parsed into output properties by the Serialize
            // built-in's parser, using the execution context.
            outputProperties = BuiltInFunctionPhysOpImpl.Serialize.optionsStringToProperties(context, serializeOptions);
        } else {
            if (!(item instanceof NodeInfo)) {
               outputProperties = new Properties();
               // setProperty returns the previous value; the assert checks that the new Properties
               // had no method set before.
               Object result = outputProperties.setProperty("method", "text");
               assert(result == null);
            } else {
               outputProperties = new Properties();
            }
        }
        // The whole serialized result is held in memory before it becomes the payload.
        Serializer.serialize(input, contents, outputProperties);
        payload = contents.toByteArray();
        
        return payload;
	}

   //Supplies the configured credentials, only once each for the origin
   //server and for the proxy
   public static class AuthCredentialsProvider implements CredentialsProvider
   {
      /**
       * Origin and proxy credentials are kept in separate slots so one provider serves both kinds
       * of challenge.
       */
      private String username;
      private String password;
      private String proxyusername;
      private String proxypassword;
      /**
       * Each flag turns true the first time credentials of that kind are handed out and is not
       * reset, so a second challenge of the same kind gets null.
       */
      private boolean isCalledForOriginServer = false;
      private boolean isCalledForProxyServer = false;

      public void set(String username, String password, boolean isProxy)
      {
         assert username != null;
         assert password != null;

         // isProxy picks the slot; setting one kind leaves the other untouched.
         if (!isProxy) {
            this.username = username;
            this.password = password;
         } else {
            proxyusername = username;
            proxypassword = password;
         }
      }

      public Credentials getCredentials(AuthScheme scheme, String host,
                                        int port, boolean proxy)
         throws CredentialsNotAvailableException
      {
         // Example: the first origin challenge returns the origin credentials and the second
         // returns null; proxy challenges are counted separately.
         if (!proxy)
         {
            if (!isCalledForOriginServer) {
               isCalledForOriginServer = true;
               return getCredentials(username, password, host, scheme);
            }
            return null;
         }

         if (!isCalledForProxyServer) {
            isCalledForProxyServer = true;
            return getCredentials(proxyusername, proxypassword, host, scheme);
         }
         return null;
      }

      //NTLM needs a user name of the form domain\\user
      private UsernamePasswordCredentials getCredentials(String user,
            String pass, String host, AuthScheme scheme)
      {
         assert user != null;
         assert pass != null;
         assert scheme != null;

         // The scheme name is compared exactly with "ntlm"; for NTLM a user name without a
         // backslash yields null credentials.
         if (scheme.getSchemeName().compareTo("ntlm") == 0)
         {
            String domain = getDomain(user);
            if (domain != null) {
               String ntUsername = getUsername(user);
               // A name such as DOMAIN\name (one backslash) becomes domain DOMAIN and user name,
               // and the challenge host is passed along.
               return new NTCredentials(ntUsername, pass, host, domain);
            }
            return null;
         }

         // Every scheme other than NTLM gets the name and password unchanged.
         return new UsernamePasswordCredentials(user, pass);
      }

      private String getDomain(String user)
      {
         assert user != null;

         // Splits at the first backslash only, so "A\B\C" gives domain "A".
         int separatorIndex = user.indexOf("\\");
         if (separatorIndex == -1) {
            return null;
         }
         return user.substring(0, separatorIndex);
      }

      private String getUsername(String user)
      {
         assert user != null;

         int separatorIndex = user.indexOf("\\");
         if (separatorIndex == -1) {
            return null;
         }
         // With the same split, "A\B\C" gives user "B\C", everything after the first backslash.
         return user.substring(separatorIndex + 1, user.length());
      }
   }
}
