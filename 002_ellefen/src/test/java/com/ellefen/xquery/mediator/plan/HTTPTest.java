/*
 * Runs the ellefen HTTP and SOAP extension functions from XQuery, through Query.doQuery, against a
 * JDK HttpServer on the loopback interface. Before each test, start registers fixed handlers and
 * starts the server on a free port. Each handler records its request in requests and answers with
 * a body computed from the request text. Every query writes into the shared out and err buffers,
 * so a test that runs two queries compares their outputs concatenated, with err as the assertion
 * message.
 */
package com.ellefen.xquery.mediator.plan;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ellefen:http-get / http-post (HTTPClient) and ellefen:wscall (Axis) against a loopback server of the test. */
public class HTTPTest {

  /**
   * The text declares ISO-8859-1 and holds a non-ASCII character, so the bytes sent by /latin
   * decode to the same text only when the declared encoding is honoured; bodyKinds also
   * base64-encodes these same bytes for its expected value.
   */
  static final String LATIN = "<?xml version='1.0' encoding='ISO-8859-1'?><t>caf\u00e9</t>";

  private HttpServer server;
  private String base;
  /**
   * The handlers fill this list in arrival order; soapCall reads entry 0, so it relies on its
   * query making a single request.
   */
  private final List<String> requests = new ArrayList<>();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back into base after start; backlog 0
    // leaves the queue length to the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>";
    serve("/books", 200, "text/xml; charset=UTF-8", UTF_8, b -> "<books><book id='1'>XQuery</book></books>");
    // /echo answers with the length of the posted text, which lets getAndPost check exactly what
    // the client sent.
    serve("/echo", 201, "text/plain", UTF_8, b -> "got " + b.length());
    // /soap answers price 3 only when the request body holds an element whose whole text is pen,
    // and 0 otherwise, so a wrong payload shows up in the result.
    serve("/soap", 200, "text/xml; charset=utf-8", UTF_8, b -> envelope + "<m:priceResponse xmlns:m='urn:shop'><m:price>"
        + (b.contains(">pen<") ? "3" : "0") + "</m:price></m:priceResponse></soapenv:Body></soapenv:Envelope>");
    serve("/latin", 200, "application/octet-stream", ISO_8859_1, b -> LATIN);
    serve("/fault", 500, "text/xml; charset=utf-8", UTF_8, b -> envelope
        + "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>no such item</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    // A delay of 0 stops the server at once and frees its port, so the next test binds a fresh
    // server.
    server.stop(0);
  }

  /** Answers path with the text made from the request body; every request is noted as "METHOD uri SOAPAction body". */
  private void serve(String path, int status, String type, Charset charset, UnaryOperator<String> answer) {
    server.createContext(path, x -> {
      // The whole body is read before any answer and always decoded as UTF-8, so the recorded
      // string and answer.apply see the same text.
      String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
      // A missing SOAPAction header is recorded as the text null, which is what the http-post
      // expectation in getAndPost matches.
      requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("SOAPAction") + " " + body);
      // The answer is encoded with the handler's own charset, which can differ from the one named
      // in type, as it does for /latin.
      byte[] bytes = answer.apply(body).getBytes(charset);
      x.getResponseHeaders().set("Content-Type", type);
      // The exact byte length goes out as the Content-Length before the body; closing the stream
      // in the try ends the exchange.
      x.sendResponseHeaders(status, bytes.length);
      try (OutputStream os = x.getResponseBody()) {
        os.write(bytes);
      }
    });
  }

  private int query(String q) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return Licensed.run(() -> query.doQuery(new String[] { q }));
  }

  @Test
  public void getAndPost() throws Exception {
    assertEquals(0, query("{let $g := ellefen:http-get('" + base + "/books', <request response-data-type='xml'/>)"
        + " let $p := ellefen:http-post('" + base + "/echo', <order>pen</order>)"
        + " return (string($g/response/@status-code), $g/response/response-body/books/book, string($p/response/@status-code), string($p/response/response-body))}"));
    // The posted body is the XML declaration (38 characters) plus <order>pen</order> (18
    // characters), so /echo answers got 56. The atomic values are separated by single spaces,
    // while the book element sits directly against its neighbours.
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>200<book id=\"1\">XQuery</book>201 got 56",
        out.toString("UTF-8"));
    assertTrue(requests.toString(), requests.contains("POST /echo null <?xml version=\"1.0\" encoding=\"UTF-8\"?><order>pen</order>"));
  }

  @Test
  public void soapCall() throws Exception {
    assertEquals(0, query("{ellefen:wscall(<ellefen:location address='" + base + "/soap' soapaction='urn:shop#price'/>,"
        + " <m:price xmlns:m='urn:shop'><m:item>pen</m:item></m:price>)//*:price/text()}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>3", out.toString("UTF-8"));
    // The SOAPAction header arrives wrapped in double quotes around the soapaction attribute
    // value.
    assertTrue(requests.toString(), requests.get(0).startsWith("POST /soap \"urn:shop#price\""));
  }

  /** The result is the payload of the Body, also when the response has a SOAP Header before it. */
  @Test
  public void soapResponseWithHeader() throws Exception {
    serve("/soaph", 200, "text/xml; charset=utf-8", UTF_8, b -> "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'>"
        + "<soapenv:Header><h:session xmlns:h='urn:h'>s1</h:session></soapenv:Header><soapenv:Body><m:price xmlns:m='urn:shop'>3</m:price></soapenv:Body></soapenv:Envelope>");
    // local-name() of the single payload element shows that the Header was skipped: the result is
    // price, not session.
    assertEquals(0, query("{ellefen:wscall(<ellefen:location address='" + base + "/soaph'/>, <m:price xmlns:m='urn:shop'/>)/*/local-name()}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>price", out.toString("UTF-8"));
  }

  /** The body read as the request asks: XML in the encoding its declaration names, or base64 of the bytes. */
  @Test
  public void bodyKinds() throws Exception {
    assertEquals(0, query("{(ellefen:http-get('" + base + "/latin', <request response-data-type='xml'/>)/response/response-body/t/text(),"
        + " ellefen:http-get('" + base + "/latin', <request response-data-type='base64'/>)/response/response-body/text())}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>caf\u00e9" + Base64.getEncoder().encodeToString(LATIN.getBytes(ISO_8859_1)), out.toString("UTF-8"));
  }

  /** Without response-data-type the body kind comes from the Content-Type header, whose name the server sends as "Content-type". */
  @Test
  public void bodyKindFromContentType() throws Exception {
    assertEquals(0, query("{ellefen:http-get('" + base + "/books')/response/response-body/books/book}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><book id=\"1\">XQuery</book>", out.toString("UTF-8"));
  }

  /** A charset value followed by a space and more parameters is read whole. */
  @Test
  public void charsetBeforeMoreParameters() throws Exception {
    serve("/spaced", 200, "text/xml; charset=UTF-8 ; version=1", UTF_8, b -> "<t>caf\u00e9</t>");
    assertEquals(err.toString("UTF-8"), 0, query("{ellefen:http-get('" + base + "/spaced')/response/response-body/t/text()}"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>caf\u00e9", out.toString("UTF-8"));
  }

  /** A refused connection with wrap-exception, and a SOAP fault from the server, come back as documents. */
  @Test
  public void failuresAsDocuments() throws Exception {
    int closed;
    // The socket binds a free loopback port and is closed straight away, so the query connects to
    // a port with no listener.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = socket.getLocalPort();
    }
    assertEquals(0, query("{let $r := ellefen:http-get('http://127.0.0.1:" + closed + "/books', <request wrap-exception='yes'/>)/response"
        + " return concat($r/@status-code, ' ', $r/@reason-phrase, ' ', contains($r/response-body, 'Connect'))}"));
    assertEquals(0, query("{ellefen:wscall(<ellefen:location address='" + base + "/fault'/>, <m:price xmlns:m='urn:shop'/>)//faultstring/text()}"));
    // Both queries wrote into out, so their two documents appear back to back. With
    // wrap-exception, the failed get comes back as status 416, reason IOException and a body that
    // mentions Connect.
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>416 IOException true<?xml version=\"1.0\" encoding=\"UTF-8\"?>no such item",
        out.toString("UTF-8"));
  }
}
