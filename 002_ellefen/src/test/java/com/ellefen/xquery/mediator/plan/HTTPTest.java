package com.ellefen.xquery.mediator.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ellefen:http-get / http-post (HTTPClient) and ellefen:wscall (Axis) against a loopback server of the test. */
public class HTTPTest {

  private HttpServer server;
  private String base;
  private final List<String> requests = new ArrayList<>();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/books", x -> reply(x, 200, "text/xml; charset=UTF-8", "<books><book id='1'>XQuery</book></books>"));
    server.createContext("/echo", x -> reply(x, 201, "text/plain", "got " + body(x)));
    server.createContext("/soap", x -> reply(x, 200, "text/xml; charset=utf-8",
        "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
        + "<m:priceResponse xmlns:m='urn:shop'><m:price>" + (body(x).contains(">pen<") ? "3" : "0")
        + "</m:price></m:priceResponse></soapenv:Body></soapenv:Envelope>"));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String body(HttpExchange x) throws java.io.IOException {
    String b = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("SOAPAction") + " " + b);
    return b;
  }

  private void reply(HttpExchange x, int status, String type, String text) throws java.io.IOException {
    if (!"/echo".equals(x.getRequestURI().getPath()) && !"/soap".equals(x.getRequestURI().getPath()))
      body(x);
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = x.getResponseBody()) {
      os.write(bytes);
    }
  }

  private int query(String q) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return Licensed.run(() -> query.doQuery(new String[] { q }));
  }

  @Test
  public void getAndPost() throws Exception {
    assertEquals(0, query("{let $g := ellefen:http-get('" + base + "/books')"
        + " let $p := ellefen:http-post('" + base + "/echo', <order>pen</order>)"
        + " return (string($g/@status-code), $g/response-body/books/book, string($p/@status-code), string($p/response-body))}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>200<book id=\"1\">XQuery</book> 201 got <order>pen</order>",
        out.toString("UTF-8"));
  }

  @Test
  public void soapCall() throws Exception {
    assertEquals(0, query("{ellefen:wscall(<ellefen:location address='" + base + "/soap' soapaction='urn:shop#price'/>,"
        + " <m:price xmlns:m='urn:shop'><m:item>pen</m:item></m:price>)//*:price/text()}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>3", out.toString("UTF-8"));
    assertTrue(requests.toString(), requests.get(0).startsWith("POST /soap \"urn:shop#price\""));
  }
}
