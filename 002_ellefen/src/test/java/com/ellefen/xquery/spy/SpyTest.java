/*
 * Checks that spy attributes on each of three data source kinds make getConnection return a
 * logging wrapper, that calls through that wrapper still return the engine's normal results, and
 * that call names, bound values, results and exceptions all reach the log. Most tests build a data
 * source inside Licensed.run, point the log at a TemporaryFolder file and run a small query or a
 * failing call. They then read the file back and search it with assertLogged. Bad attributes are
 * checked by the vendor code getConnection throws. The jsr047 helper captures java.util.logging
 * records in memory instead, with its handler attached only while one body runs.
 */
package com.ellefen.xquery.spy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The spy wrappers: switched on by the data source's spyAttributes, they log each call and pass it on. */
public class SpyTest {

  /**
   * Gives each test a fresh directory for its log file, which JUnit deletes after the test, so
   * logs from different tests never mix.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * With $n bound to 1 the where clause keeps 2 and 3, so the query returns 20 30; every spy test
   * binds 1 and looks for that text in both the result and the log.
   */
  static final String QUERY = "declare variable $n external; for $i in (1, 2, 3) where $i > $n return $i * 10";

  /**
   * Reads the whole log as UTF-8 text; it is called only after Licensed.run has returned and the
   * connection is closed.
   */
  private String log(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Checks each fragment by plain substring search, so order and surrounding format don't matter;
   * the failure message carries the whole log, showing what was written instead.
   */
  private static void assertLogged(String log, String... calls) {
    for (String call : calls)
      assertTrue(call + " not in\n" + log, log.contains(call));
  }

  @Test
  public void xqjSpy() throws Exception {
    File file = tmp.newFile("xqj.log");
    // The lambda's return value comes back out of Licensed.run, so the result is asserted after
    // the body has finished.
    String result = Licensed.run(() -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      // This data source takes the spy settings through setProperty by name, while the other two
      // use a setter; log=(file) followed by a path names the log file read back below.
      source.setProperty("spyAttributes", "log=(file)" + file.getPath());
      javax.xml.xquery.XQConnection connection = source.getConnection();
      // The class name is the failure message, so a wrong wrapper type is reported by name.
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.xqj.SpyXQConnection);
      try {
        javax.xml.xquery.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        expression.bindInt(new QName("n"), 1, null);
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    // endsWith rather than equals tolerates anything serialized before the items.
    assertTrue(result, result.endsWith("20 30"));
    // The log must hold the result text 20 30 as well as the method names, and close, which the
    // finally step ensures.
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  @Test
  public void ddxq3Spy() throws Exception {
    File file = tmp.newFile("ddxq3.log");
    String result = Licensed.run(() -> {
      com.ellefen.xquery3.xqj.DDXQDataSource source = new com.ellefen.xquery3.xqj.DDXQDataSource();
      // Same flow against the xquery3 API; its connection must be that API's own SpyXQConnection.
      source.setSpyAttributes("log=(file)" + file.getPath());
      com.ellefen.xquery3.XQConnection connection = source.getConnection();
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.ddxq3.SpyXQConnection);
      try {
        com.ellefen.xquery3.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        expression.bindInt(new QName("n"), 1, null);
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    assertTrue(result, result.endsWith("20 30"));
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  @Test
  public void ddxq2Spy() throws Exception {
    File file = tmp.newFile("ddxq2.log");
    String result = Licensed.run(() -> {
      com.ellefen.xquery.xqj.mediator.DDXQDataSource source = new com.ellefen.xquery.xqj.mediator.DDXQDataSource();
      source.setSpyAttributes("log=(file)" + file.getPath());
      com.ellefen.xquery.XQConnection connection = source.getConnection();
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.ddxq2.SpyXQConnection);
      try {
        com.ellefen.xquery.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        // The mediator API's bindInt takes no item type and its getSequenceAsString no properties,
        // yet the log must show the same call names.
        expression.bindInt(new QName("n"), 1);
        return expression.executeQuery().getSequenceAsString();
      } finally {
        connection.close();
      }
    });
    assertTrue(result, result.endsWith("20 30"));
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  /** With a line limit, a byte array that fits within it is logged whole. */
  @Test
  public void lineLimitBytes() throws Exception {
    File file = tmp.newFile("bytes.log");
    Licensed.run(() -> {
      com.ellefen.xquery.xqj.mediator.DDXQDataSource source = new com.ellefen.xquery.xqj.mediator.DDXQDataSource();
      // Attributes are separated by a semicolon; lineLimit=80 caps a log line.
      source.setSpyAttributes("log=(file)" + file.getPath() + ";lineLimit=80");
      com.ellefen.xquery.XQConnection connection = source.getConnection();
      try {
        // Only the bind is needed: the byte array is logged as an argument of bindHexBinary, and
        // no query is executed.
        connection.prepareExpression(QUERY).bindHexBinary(new QName("b"), new byte[] {1, 2, 3, 4});
      } finally {
        connection.close();
      }
      return null;
    });
    // Bytes 1, 2, 3 and 4 each become two hex digits, and the eight characters appear whole
    // because they fit within 80.
    assertLogged(log(file), "value : 01020304");
  }

  /** An unknown spy attribute refuses the connection; a failing call is logged and its exception passed on unchanged. */
  @Test
  public void spyRules() throws Exception {
    File file = tmp.newFile("rules.log");
    Licensed.run(() -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      // The unknown name makes the whole attribute string invalid, although the log target is
      // valid.
      source.setSpyAttributes("log=(file)" + file.getPath() + ";noSuchAttribute=yes");
      try {
        source.getConnection();
        fail("unknown spy attribute");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0020", e.getVendorCode());
      }
      // The same source accepts a corrected string afterwards, so a refused connection doesn't
      // block the next one.
      source.setSpyAttributes("log=(file)" + file.getPath());
      javax.xml.xquery.XQConnection connection = source.getConnection();
      javax.xml.xquery.XQExpression expression = connection.createExpression();
      // Closing first makes the following executeQuery fail inside the real expression, which
      // drives the spy's error path.
      expression.close();
      try {
        expression.executeQuery("1");
        fail("closed expression");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0012", e.getVendorCode());
        // The log contains the caught exception's own message, and the vendor code is still
        // XQJ0012, so the spy records the failure and passes it on.
        assertLogged(log(file), "executeQuery", e.getMessage());
      }
      connection.close();
      return null;
    });
  }

  /** A lineLimit that is not a number refuses the connection with an XQException. */
  @Test
  public void lineLimitNotNumeric() throws Exception {
    Licensed.run(() -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      // log=System.out needs no file; only the non-numeric lineLimit is at fault, and it is
      // rejected at getConnection with XQJ0092.
      source.setSpyAttributes("log=System.out;lineLimit=eighty");
      try {
        source.getConnection();
        fail("lineLimit=eighty");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0092", e.getVendorCode());
      }
      return null;
    });
  }

  /** The spy's java.util.logging records (jsr047=yes) while the body runs, as the given SpyFormatter formats them. */
  private static String jsr047(java.util.logging.Formatter formatter, Licensed.Body<?> body) throws Exception {
    // Both spy variants in the jsr047 test are captured from this one logger name; the local keeps
    // the logger strongly reachable, so the level set below holds while the body runs.
    java.util.logging.Logger jul = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
    StringBuilder text = new StringBuilder();
    // Each record is formatted at once with the given SpyFormatter and appended, so the returned
    // text is what that formatter writes.
    java.util.logging.Handler handler = new java.util.logging.Handler() {
      public void publish(java.util.logging.LogRecord r) { text.append(formatter.format(r)); }
      public void flush() { }
      public void close() { }
    };
    // The old level is saved so that the finally block can put it back; a null level, meaning
    // inherited from the parent, is restored as null.
    java.util.logging.Level level = jul.getLevel();
    // Opens the logger down to FINER for this body only.
    jul.setLevel(java.util.logging.Level.FINER);
    jul.addHandler(handler);
    try {
      Licensed.run(body);
    } finally {
      // Removing the handler and restoring the level in finally means a failing body doesn't leave
      // the logger changed for later tests.
      jul.removeHandler(handler);
      jul.setLevel(level);
    }
    return text.toString();
  }

  /** With jsr047=yes every call, its result and its exception go to java.util.logging, where SpyFormatter writes them. */
  @Test
  public void jsr047() throws Exception {
    String xqj = jsr047(new com.ellefen.xquery.spy.xqj.SpyFormatter(), () -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      // jsr047=yes sends the spy's records to java.util.logging, where the helper's handler
      // collects them.
      source.setSpyAttributes("log=System.out;jsr047=yes");
      javax.xml.xquery.XQConnection connection = source.getConnection();
      javax.xml.xquery.XQExpression expression = connection.createExpression();
      expression.close();
      try {
        expression.executeQuery("1");
        fail("closed expression");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0012", e.getVendorCode());
      }
      connection.close();
      return null;
    });
    // A successful call appears as its signature followed by OK and the returned object; a failing
    // one appears as its signature, throwing, and the exception text, here the closed-expression
    // message.
    assertLogged(xqj, ".createExpression()", "OK (XQExpression(", ".close()", ".executeQuery(String query) throwing", "is closed");
    // The xquery3 spy is captured by the same helper and logger name, formatted with its own
    // SpyFormatter.
    String ddxq3 = jsr047(new com.ellefen.xquery.spy.ddxq3.SpyFormatter(), () -> {
      com.ellefen.xquery3.xqj.DDXQDataSource source = new com.ellefen.xquery3.xqj.DDXQDataSource();
      source.setSpyAttributes("log=System.out;jsr047=yes");
      com.ellefen.xquery3.XQConnection connection = source.getConnection();
      connection.createExpression().close();
      connection.close();
      return null;
    });
    assertLogged(ddxq3, ".createExpression()", "OK (XQExpression(", ".close()");
  }
}
