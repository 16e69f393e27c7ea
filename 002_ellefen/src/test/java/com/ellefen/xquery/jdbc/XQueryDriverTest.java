/*
 * Checks a JDBC driver that wraps an XQuery connection. java.sql connections are obtained from
 * DriverManager with its URL scheme, and XQueryConnection.getXQConnection gives back the
 * XQConnection inside them. Closing the JDBC connection also closes that XQConnection. The pooled
 * data source hands out logical connections: closing one fires a connectionClosed event but keeps
 * the physical XQConnection open until the PooledConnection itself is closed. Error cases are
 * asserted through SQLState 08S01 or XQJ vendor codes. The debug test switches a private static
 * flag by reflection and captures System.out. Every call to the driver runs inside Licensed.run.
 */
package com.ellefen.xquery.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import org.junit.Test;

/** The JDBC wrapper driver: an XQConnection handed out through java.sql connections and pooled data sources. */
public class XQueryDriverTest {

  /**
   * Properties follow the "//" separated by semicolons; the collation given here is read back from
   * the static context in driverAndPool.
   */
  static final String URL = "jdbc:datadirect:xquery://maxPooledQueries=5;collation=http://www.w3.org/2005/xpath-functions/collation/codepoint";

  static String query(XQConnection xq, String query) throws Exception {
    // The serialized sequence may begin with an XML declaration; the regex removes only a leading
    // one, so assertions compare just the content.
    return xq.createExpression().executeQuery(query).getSequenceAsString(null).replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void driverAndPool() throws Exception {
    Licensed.run(() -> {
      // Initializes the driver class before DriverManager is asked for a connection to its URL.
      Class.forName(XQueryDriver.class.getName());
      assertFalse("driver debug output is off by default", XQueryDriver.debug.getDebug());
      Connection connection = DriverManager.getConnection(URL);
      assertTrue(connection instanceof XQueryConnection);
      XQConnection xq = XQueryConnection.getXQConnection(connection);
      assertEquals("<a>3</a>", query(xq, "<a>{1 + 2}</a>"));
      assertEquals("http://www.w3.org/2005/xpath-functions/collation/codepoint", xq.getStaticContext().getDefaultCollation());
      // the validation query of a pool: the statement runs and gives an empty result
      assertFalse(connection.prepareStatement("select 1").executeQuery().next());
      DatabaseMetaData meta = connection.getMetaData();
      assertEquals(URL, meta.getURL());
      assertTrue(meta.getDriverName(), meta.getDriverName().endsWith(" JDBC Driver"));
      connection.close();
      // Both must be closed: closing the JDBC wrapper also closes the XQConnection it handed out.
      assertTrue(connection.isClosed() && xq.isClosed());
      // the credentials of the connect properties reach the database, whatever the case of their names
      java.util.Properties credentials = new java.util.Properties();
      // USER and Password are in mixed case on purpose; the connect and close below succeed only
      // if both are recognised whatever their case.
      credentials.setProperty("USER", "xq");
      credentials.setProperty("Password", "xq");
      DriverManager.getConnection("jdbc:datadirect:xquery://jdbcUrl=jdbc:mysql://127.0.0.1:3306/xqtest", credentials).close();

      XQueryConnectionPoolDataSource pool = new XQueryConnectionPoolDataSource();
      pool.setConnectionUrl(URL);
      PooledConnection pooled = pool.getPooledConnection();
      List<ConnectionEvent> closed = new ArrayList<>();
      // Only close events are recorded; error events are ignored in this test.
      pooled.addConnectionEventListener(new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent event) { closed.add(event); }
        public void connectionErrorOccurred(ConnectionEvent event) { }
      });
      Connection logical = pooled.getConnection();
      XQConnection physical = XQueryConnection.getXQConnection(logical);
      assertEquals("x", query(physical, "'x'"));
      logical.close();
      assertTrue("a closed logical connection is closed, its physical one is not", logical.isClosed() && !physical.isClosed());
      // Exactly one event is expected for one close, and its source must be the PooledConnection
      // itself, compared by identity.
      assertEquals(1, closed.size());
      assertTrue(closed.get(0).getSource() == pooled);
      // the physical connection outlives its logical connections and is handed out again
      assertEquals("y", query(XQueryConnection.getXQConnection(pooled.getConnection()), "'y'"));
      // Closing the PooledConnection is what finally closes the physical XQConnection.
      pooled.close();
      assertTrue(physical.isClosed());
      return null;
    });
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so the lambdas below can call JDBC
   * methods directly.
   */
  interface Call { void run() throws Exception; }

  /**
   * Returns the SQLException the call throws; any other exception propagates, and a call that
   * throws nothing fails the test.
   */
  static SQLException refused(Call call) throws Exception {
    try {
      call.run();
    } catch (SQLException e) {
      return e;
    }
    throw new AssertionError("no SQLException");
  }

  /** Bad URLs, foreign connections, the pooled XQConnection that only its wrapper closes, and dead connections. */
  @Test
  public void rules() throws Exception {
    Licensed.run(() -> {
      XQueryDriver driver = new XQueryDriver();
      // A URL of another scheme is not accepted, and connect answers null instead of throwing.
      assertEquals(null, driver.connect("jdbc:mysql://127.0.0.1/xqtest", null));
      // acceptsURL ignores the case of the prefix, and so does reading the properties after it
      driver.connect(URL.replace("jdbc:datadirect:xquery:", "JDBC:DataDirect:XQuery:"), null).close();
      // An unknown property is refused with a SQLException whose cause is an XQException carrying
      // vendor code XQJ0018.
      SQLException unknown = refused(() -> driver.connect("jdbc:datadirect:xquery://noSuchProperty=1", null));
      assertEquals("XQJ0018", ((XQException) unknown.getCause()).getVendorCode());

      // The proxy answers toString with "foreign" and null for every other method; the refusal
      // message must include that toString.
      Connection foreign = (Connection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {Connection.class}, (proxy, method, args) -> method.getName().equals("toString") ? "foreign" : null);
      assertTrue(refused(() -> XQueryConnection.getXQConnection(foreign)).getMessage().contains("foreign"));

      Connection connection = driver.connect(URL, new java.util.Properties());
      XQConnection xq = XQueryConnection.getXQConnection(connection);
      // Closing the XQConnection directly throws XQJ0035 and leaves it usable, as the query after
      // the catch shows.
      try {
        xq.close();
        fail("a pooled XQConnection is closed by its JDBC connection only");
      } catch (XQException e) {
        assertEquals("XQJ0035", e.getVendorCode());
      }
      assertEquals("1", query(xq, "1"));
      connection.close();
      // After close, both statements and metadata are refused with SQLState 08S01.
      assertEquals("08S01", refused(() -> connection.prepareStatement("select 1").executeQuery()).getSQLState());
      assertEquals("08S01", refused(() -> connection.getMetaData()).getSQLState());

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
    // The field is static, so it is set with a null target; it is reset in the finally below so
    // later tests run without debug output.
    java.lang.reflect.Field flag = XQueryMetaData.class.getDeclaredField("_debug");
    flag.setAccessible(true);
    // The real stdout is kept so it can be restored in the finally, even if connect throws.
    java.io.PrintStream stdout = System.out;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    java.util.Properties credentials = new java.util.Properties();
    credentials.setProperty("user", "xq");
    credentials.setProperty("Password", "xq");
    Licensed.run(() -> {
      flag.set(null, true);
      System.setOut(new java.io.PrintStream(printed, true));
      try {
        // The password appears twice: in the inner jdbcUrl and in the connect properties.
        new XQueryDriver().connect("jdbc:datadirect:xquery://jdbcUrl=jdbc:mysql://127.0.0.1:3306/xqtest?password=xq", credentials).close();
      } finally {
        System.setOut(stdout);
        flag.set(null, false);
      }
      return null;
    });
    String out = printed.toString();
    assertTrue(out, out.contains("DDXQ JDBC - jdbcUrl=jdbc:mysql://127.0.0.1:3306/xqtest?password=") && out.contains("user=xq"));
    // The check is lowercased, so a password printed under any spelling of its key, such as
    // Password=xq from the properties, also fails the test.
    assertFalse(out, out.toLowerCase().contains("password=xq"));
  }
}
