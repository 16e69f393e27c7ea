/*
 * Builds XQJ data sources from an in-memory XML configuration naming two JDBC connections, one to
 * MariaDB and one to PostgreSQL, and checks that a query joining a table from each gives the
 * expected rows. createTables runs once before the tests and fills a same-named table in both
 * databases through create. The join tests then read those tables through query or a direct
 * explain call. Every engine call runs inside Licensed.run. The JNDI test sends the configuration
 * through getReference and back through the factory, and the last test checks that a
 * schema-invalid configuration and a duplicate connection name are refused.
 */
package com.ellefen.xquery.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.DDXQDataSource;
import com.ellefen.xquery.xqj.DDXQDataSourceFactory;
import com.ellefen.xquery.xqj.ExtPlanExplain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.naming.Reference;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;

import org.junit.BeforeClass;
import org.junit.Test;

/** A data source from a configuration file with a MariaDB and a PostgreSQL connection, and from a JNDI reference. */
public class ConfigTest {

  /**
   * The connection names maria and pg are exactly what invalidConfigurationRefused edits with
   * String.replace, so changing either name or its quoting breaks that test.
   */
  static final String CONFIG = "<XQJConnection xmlns=\"http://www.datadirect.com/xquery\">"
      + "<maxPooledQueries>5</maxPooledQueries>"
      + "<JDBCConnection name=\"maria\"><url>jdbc:mysql://127.0.0.1:3306/xqtest</url><user>xq</user><password>xq</password></JDBCConnection>"
      + "<JDBCConnection name=\"pg\"><url>jdbc:postgresql://127.0.0.1:5432/xqtest</url><user>xq</user><password>xq</password></JDBCConnection>"
      + "</XQJConnection>";

  /** Joins the MariaDB table with the PostgreSQL one: ids match, salaries come from PostgreSQL. */
  static final String JOIN = "for $m in collection('xqtest.xq_cfg_emp')/xq_cfg_emp, $p in collection('public.xq_cfg_emp')/xq_cfg_emp "
      + "where $m/id = $p/id and $p/salary > 3500 order by $m/id return concat($m/name, '=', $p/salary)";

  /**
   * Both databases get ids 1 to 3 so the join can match them; with the PostgreSQL salaries 5000,
   * 3000 and 4000 and the filter salary > 3500, ids 1 and 3 remain, giving "Ann=5000 Cid=4000".
   */
  @BeforeClass
  public static void createTables() throws Exception {
    create(DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/xqtest", "xq", "xq"), new Object[][] { { 1, "Ann", 100 }, { 2, "Bob", 200 }, { 3, "Cid", 300 } });
    // JOIN takes names from MariaDB and salaries from PostgreSQL, so the MariaDB salaries play no
    // part in its result.
    create(DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/xqtest", "xq", "xq"), new Object[][] { { 1, "A", 5000 }, { 2, "B", 3000 }, { 3, "C", 4000 } });
  }

  /**
   * Closes the connection it is given through try-with-resources, and drops the table first so
   * every run starts from the same rows; values bind by position, so each row must list id, name
   * and salary in that order.
   */
  private static void create(Connection c, Object[][] rows) throws Exception {
    try (Connection connection = c; Statement s = connection.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_cfg_emp");
      s.executeUpdate("CREATE TABLE xq_cfg_emp (id INT PRIMARY KEY, name VARCHAR(40), salary INT)");
      try (PreparedStatement insert = connection.prepareStatement("INSERT INTO xq_cfg_emp VALUES (?, ?, ?)")) {
        for (Object[] row : rows) {
          for (int i = 0; i < row.length; i++)
            insert.setObject(i + 1, row[i]);
          insert.executeUpdate();
        }
      }
    }
  }

  /**
   * Encodes as UTF-8, the encoding an XML parser assumes when, as in CONFIG, there is no XML
   * declaration.
   */
  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the query over the data source the body makes (behind the licence checks, which reading Config.xsd needs too). */
  private static String query(Licensed.Body<XQDataSource> dataSource, String query) throws Exception {
    // The data source is built inside the lambda, so parsing the configuration happens under the
    // same licence checks as the query.
    return Licensed.run(() -> {
      XQConnection connection = dataSource.call().getConnection();
      try {
        // Serialising with null properties can put an XML declaration first; the anchored regex
        // removes it so results compare as plain text.
        return connection.prepareExpression(query).executeQuery().getSequenceAsString(null).replaceFirst("^<\\?xml[^>]*\\?>", "");
      } finally {
        // Closed in finally so a failing prepare or execute does not leave the connection open.
        connection.close();
      }
    });
  }

  @Test
  public void configFileOverBothSources() throws Exception {
    // A fresh stream is made each time because a stream can be read only once.
    assertEquals("Ann=5000 Cid=4000", query(() -> new DDXQDataSource(stream(CONFIG)), JOIN));
  }

  /** More than 10 outer rows: the inner rows come from one batch query, which an explain always prepares. */
  @Test
  public void joinOfManyRowsAndItsPlan() throws Exception {
    // seq_1_to_12 fills the table with ids 1 to 12, more than the 10 outer rows the batch path
    // needs; only ids 1 to 3 also exist in the PostgreSQL table.
    try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/xqtest", "xq", "xq"); Statement s = connection.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_cfg_ids");
      s.executeUpdate("CREATE TABLE xq_cfg_ids (id INT PRIMARY KEY) SELECT seq AS id FROM seq_1_to_12");
    }
    String join = "for $m in collection('xqtest.xq_cfg_ids')/xq_cfg_ids, $p in collection('public.xq_cfg_emp')/xq_cfg_emp "
        + "where $m/id = $p/id return data($p/name)";
    // Twelve outer rows are probed but only three find a PostgreSQL row, and the assertion expects
    // their names in id order.
    assertEquals("A B C", query(() -> new DDXQDataSource(stream(CONFIG)), join));
    String plan = Licensed.run(() -> {
      XQConnection connection = new DDXQDataSource(stream(CONFIG)).getConnection();
      try {
        // The cast relies on the expression this connection creates also implementing
        // ExtPlanExplain.
        ExtPlanExplain explain = (ExtPlanExplain) connection.createExpression();
        // The xml format puts the generated SQL text into the plan, which the contains checks
        // below search.
        explain.setPlanFormat("xml");
        return explain.explain(join).getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    // Backticks mark the MariaDB table and double quotes the PostgreSQL one, so the two checks
    // show each side was sent as SQL to its own database.
    assertTrue(plan, plan.contains("FROM `xqtest`.`xq_cfg_ids`") && plan.contains("\"public\".\"xq_cfg_emp\""));
  }

  /** getReference writes the configuration; the factory reads it back through Config.xsd. */
  @Test
  public void jndiReference() throws Exception {
    // getReference also runs under Licensed.run.
    Reference reference = Licensed.run(() -> new DDXQDataSource(stream(CONFIG)).getReference());
    assertEquals(DDXQDataSourceFactory.class.getName(), reference.getFactoryClassName());
    // The factory gets only the Reference, with null name, context and environment, so the join
    // can succeed only if the configuration came through the round trip intact.
    assertEquals("Ann=5000 Cid=4000", query(() -> (XQDataSource) new DDXQDataSourceFactory().getObjectInstance(reference, null, null, null), JOIN));
  }

  @Test
  public void invalidConfigurationRefused() throws Exception {
    // not valid against Config.xsd: a JDBCConnection needs a name
    try {
      // MediatorConfigBuilder is called directly, so the XQueryException arrives unwrapped and its
      // message ID can be checked.
      Licensed.run(() -> MediatorConfigBuilder.createMediatorConfig(stream(CONFIG.replace(" name=\"pg\"", ""))));
      // Reached only when no exception was thrown.
      fail();
    } catch (XQueryException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Error parsing the configuration."));
      assertEquals("CFG0004", e.getMessageID());
    }
    // valid, but two connections of the same name
    try {
      // Renaming pg to maria passes schema validation, so the duplicate is caught later; through
      // DDXQDataSource it surfaces as an XQException with the message two causes down.
      Licensed.run(() -> new DDXQDataSource(stream(CONFIG.replace("\"pg\"", "\"maria\""))));
      fail();
    } catch (XQException e) {
      assertTrue(String.valueOf(e.getCause().getCause()), String.valueOf(e.getCause().getCause()).contains("The adapter name \"maria\" is not unique."));
    }
  }
}
