/*
 * Runs collection() queries against PostgreSQL, where table names carry the public schema, through
 * the Query command line and through XQJ data sources. createTable reuses
 * MySQLTest.createEmployees for the employee table and adds a two-row NUMERIC payments table. The
 * query helper writes to the out and err buffers the tests read, so a test running two commands
 * must reset out between them.
 */
package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import com.ellefen.xquery.xqj.DDXQDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.xml.xquery.XQConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** collection() over a PostgreSQL table, through the generic adapter and the postgresql.xml profile. */
public class PostgreSQLTest {

  static final String URL = "jdbc:postgresql://127.0.0.1:5432/xqtest";
  /**
   * $min is external: the result run binds it with #min=, while the explain run binds nothing and
   * its plan shows the comparison as a ? parameter.
   */
  static final String FLWOR = "declare variable $min as xs:integer external; "
      + "for $e in collection('public.xq_rel_emp')/xq_rel_emp where $e/salary > $min order by $e/name descending "
      + "return <emp id=\"{$e/id}\" dept=\"{$e/dept}\">{$e/name/text()}</emp>";

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @BeforeClass
  public static void createTable() throws Exception {
    // createEmployees closes the connection it is given, so a second connection is opened for the
    // payments table.
    MySQLTest.createEmployees(DriverManager.getConnection(URL, "xq", "xq"));
    try (Connection connection = DriverManager.getConnection(URL, "xq", "xq"); Statement s = connection.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_rel_pay");
      s.executeUpdate("CREATE TABLE xq_rel_pay (id INT PRIMARY KEY, amount NUMERIC(8,2))");
      try (PreparedStatement insert = connection.prepareStatement("INSERT INTO xq_rel_pay VALUES (?, ?)")) {
        // BigDecimal keeps the exact scale; 12.50 + 7.25 = 19.75, the sum numericColumn expects.
        for (Object[] row : new Object[][] { { 1, new BigDecimal("12.50") }, { 2, new BigDecimal("7.25") } }) {
          insert.setObject(1, row[0]);
          insert.setObject(2, row[1]);
          insert.executeUpdate();
        }
      }
    }
  }

  private int query(String... args) throws Exception {
    return Licensed.run(() -> {
      Query query = new Query();
      query.setOut(new PrintStream(out, true));
      query.setErr(new PrintStream(err, true));
      return query.doQuery(args);
    });
  }

  /** The external variable is passed to the SQL as a parameter. */
  @Test
  public void flworWithParameter() throws Exception {
    assertEquals(err.toString(), 0, query("-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{" + FLWOR + "}", "#min=3500"));
    // Descending by name puts Cid before Ann, and the & of R&D is escaped in the attribute.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><emp id=\"3\" dept=\"R&amp;D\">Cid</emp><emp id=\"1\" dept=\"R&amp;D\">Ann</emp>",
        out.toString("UTF-8"));
    // Both runs write to the same buffer, so it is emptied before the explain.
    out.reset();
    // -e xml prints the plan instead of the result, which is why no #min value is passed.
    assertEquals(err.toString(), 0, query("-e", "xml", "-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{" + FLWOR + "}"));
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("FROM \"public\".\"xq_rel_emp\" nrm15\nWHERE nrm15.\"salary\" &gt; ?"));
  }

  /** A table name without schema is looked up in the schema named like the user, unless sql-default-schema says otherwise. */
  @Test
  public void defaultSchema() throws Exception {
    DDXQDataSource dataSource = new DDXQDataSource();
    dataSource.setJdbcUrl(URL);
    dataSource.setUser("xq");
    dataSource.setPassword("xq");
    // Unlike the other queries here, the collection name has no schema prefix.
    String query = "count(collection('xq_rel_emp')/xq_rel_emp)";
    String message = Licensed.run(() -> {
      XQConnection connection = dataSource.getConnection();
      try {
        // Only prepared, not executed: the lookup failure is expected at preparation.
        connection.prepareExpression(query);
        return null;
      } catch (javax.xml.xquery.XQException e) {
        // The message is returned rather than rethrown so the assertion below can inspect it.
        return e.getMessage();
      } finally {
        connection.close();
      }
    });
    assertTrue(message, message != null && message.contains("The collection xq_rel_emp is not found"));
    // Set on the same data source, so the next connection uses it; the table then resolves in
    // public and the count is 3.
    dataSource.setJdbcOptions("sql-default-schema=public");
    String count = Licensed.run(() -> {
      XQConnection connection = dataSource.getConnection();
      try {
        return connection.prepareExpression(query).executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    assertEquals("3", count.replaceFirst("^<\\?xml[^>]*\\?>", ""));
  }

  /**
   * A NUMERIC column: its SQL sum (IFNULL(SUM(..), 0)) keeps the fraction, and in a quantified
   * expression it is compared as a number (the column element is typed from its sa:schemaType).
   */
  @Test
  public void numericColumn() throws Exception {
    assertEquals(err.toString(), 0, query("-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq",
        "{sum(collection('public.xq_rel_pay')/xq_rel_pay/amount), for $e in collection('public.xq_rel_emp')/xq_rel_emp "
        + "where some $p in collection('public.xq_rel_pay')/xq_rel_pay satisfies ($p/id = $e/id and $p/amount > 10) return data($e/name)}"));
    // 19.75 keeps its fraction; only Ann's payment of 12.50 is above 10, since Bob's is 7.25 and
    // Cid has none, so one name follows.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>19.75 Ann", out.toString("UTF-8"));
  }
}
