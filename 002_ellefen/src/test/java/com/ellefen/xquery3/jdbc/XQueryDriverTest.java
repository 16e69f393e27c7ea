/*
 * Tests the xquery3 JDBC wrapper: JDBC connections come from DriverManager, XQueryDriver.connect
 * or XQueryConnectionPoolDataSource, and XQueryConnection.getXQConnection returns the XQConnection
 * behind each one. The checks cover queries, closing passed on from the JDBC side, logical against
 * physical pooled connections and their close events, URL prefix and property handling, SQLState
 * 08S01 after close, and passwords left out of debug output.
 */
package com.ellefen.xquery3.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

/** The xquery3 JDBC wrapper driver: an xquery3 XQConnection through java.sql connections and pooled data sources. */
public class XQueryDriverTest {

  /**
   * After the "//" the URL carries properties; an unknown property name is refused, as rules()
   * shows.
   */
  static final String URL = "jdbc:datadirect:xquery3://maxPooledQueries=5";

  /**
   * Runs one query and returns its serialised result with any leading XML declaration removed.
   */
  static String query(XQConnection xq, String query) throws Exception {
    return xq.createExpression().executeQuery(query).getSequenceAsString(null).replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  /**
   * Returns the SQLException the call throws and fails when it throws none; any other exception
   * propagates.
   */
  static SQLException refused(XQueryDriverTest.Call call) throws Exception {
    try {
      call.run();
    } catch (SQLException e) {
      return e;
    }
    throw new AssertionError("no SQLException");
  }

  interface Call { void run() throws Exception; }

  @Test
  public void driverAndPool() throws Exception {
    Licensed.run(() -> {
      // Loading the class runs its static initialisation before DriverManager is asked for the
      // URL.
      Class.forName(XQueryDriver.class.getName());
      assertFalse("driver debug output is off by default", XQueryDriver.debug.getDebug());
      Connection connection = DriverManager.getConnection(URL);
      XQConnection xq = XQueryConnection.getXQConnection(connection);
      assertEquals("<a>3</a>", query(xq, "<a>{1 + 2}</a>"));
      // "select 1" through the wrapper's statement yields no rows.
      assertFalse(connection.prepareStatement("select 1").executeQuery().next());
      assertEquals(URL, connection.getMetaData().getURL());
      connection.close();
      assertTrue(connection.isClosed() && xq.isClosed());

      XQueryConnectionPoolDataSource pool = new XQueryConnectionPoolDataSource();
      pool.setConnectionUrl(URL);
      PooledConnection pooled = pool.getPooledConnection();
      List<ConnectionEvent> closed = new ArrayList<>();
      // Records close events and ignores error events.
      pooled.addConnectionEventListener(new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent event) { closed.add(event); }
        public void connectionErrorOccurred(ConnectionEvent event) { }
      });
      Connection logical = pooled.getConnection();
      XQConnection physical = XQueryConnection.getXQConnection(logical);
      assertEquals("x", query(physical, "'x'"));
      // Closing the logical connection must fire exactly one close event, with the pooled
      // connection as its source, and leave the physical XQConnection open.
      logical.close();
      assertTrue("a closed logical connection is closed, its physical one is not", logical.isClosed() && !physical.isClosed());
      assertTrue(closed.size() == 1 && closed.get(0).getSource() == pooled);
      // The same pooled connection hands out another working logical connection after the first
      // was closed.
      assertEquals("y", query(XQueryConnection.getXQConnection(pooled.getConnection()), "'y'"));
      pooled.close();
      assertTrue(physical.isClosed());
      return null;
    });
  }

  /** Bad URLs, the pooled XQConnection that only its wrapper closes, and dead connections. */
  @Test
  public void rules() throws Exception {
    Licensed.run(() -> {
      XQueryDriver driver = new XQueryDriver();
      // A driver returns null for a URL it does not accept; this prefix lacks the 3.
      assertEquals(null, driver.connect("jdbc:datadirect:xquery://maxPooledQueries=5", null));
      // acceptsURL ignores the case of the prefix, and so does reading the properties after it
      driver.connect(URL.replace("jdbc:datadirect:xquery3:", "JDBC:DataDirect:XQuery3:"), null).close();
      // An unknown property turns into an SQLException whose cause is an XQException with vendor
      // code XQJ0018.
      SQLException unknown = refused(() -> driver.connect("jdbc:datadirect:xquery3://noSuchProperty=1", null));
      assertEquals("XQJ0018", ((XQException) unknown.getCause()).getVendorCode());

      Connection connection = driver.connect(URL, null);
      XQConnection xq = XQueryConnection.getXQConnection(connection);
      // The XQConnection of a pooled JDBC connection refuses a direct close with XQJ0035; only
      // closing the JDBC connection closes it.
      try {
        xq.close();
        fail("a pooled XQConnection is closed by its JDBC connection only");
      } catch (XQException e) {
        assertEquals("XQJ0035", e.getVendorCode());
      }
      connection.close();
      // After close, using the connection fails with SQLState 08S01.
      assertEquals("08S01", refused(() -> connection.prepareStatement("select 1").executeQuery()).getSQLState());

      XQueryConnectionPoolDataSource pool = new XQueryConnectionPoolDataSource();
      pool.setConnectionUrl(URL);
      PooledConnection pooled = pool.getPooledConnection();
      pooled.close();
      assertEquals("08S01", refused(() -> pooled.getConnection()).getSQLState());
      return null;
    });
  }

  /** With debug output on, the connect URL and properties are printed without their passwords. */
  @Test
  public void debugOutputHidesPasswords() throws Exception {
    // The static _debug flag of XQueryMetaData is switched by reflection, with null as the target
    // because the field is static.
    java.lang.reflect.Field flag = XQueryMetaData.class.getDeclaredField("_debug");
    flag.setAccessible(true);
    java.io.PrintStream stdout = System.out;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    java.util.Properties credentials = new java.util.Properties();
    credentials.setProperty("user", "xq");
    credentials.setProperty("Password", "xq");
    Licensed.run(() -> {
      flag.set(null, true);
      // Standard output goes to a buffer while connecting; the finally block restores it and
      // clears the flag, even when connect fails.
      System.setOut(new java.io.PrintStream(printed, true));
      try {
        // The password appears both in the JDBC URL's query and as the property "Password",
        // capitalised, so both paths are exercised.
        new XQueryDriver().connect("jdbc:datadirect:xquery3://jdbcUrl=jdbc:mysql://127.0.0.1:3306/xqtest?password=xq", credentials).close();
      } finally {
        System.setOut(stdout);
        flag.set(null, false);
      }
      return null;
    });
    String out = printed.toString();
    // The URL must be printed up to "password=" with the value dropped, while the user property is
    // still shown.
    assertTrue(out, out.contains("DDXQ JDBC - jdbcUrl=jdbc:mysql://127.0.0.1:3306/xqtest?password=") && out.contains("user=xq"));
    // Lower-casing catches "Password=xq" as well as "password=xq".
    assertFalse(out, out.toLowerCase().contains("password=xq"));
  }
}
