/*
 * Creates a three-row employee table on MariaDB and queries it through collection(), checking
 * results, the SQL in an explain plan and external variables. The command-line tests use query,
 * which runs Query.doQuery under Licensed.run and writes to the out and err buffers each test
 * reads. The last test builds an XQJ data source in code instead. createEmployees is
 * package-visible so PostgreSQLTest builds the same table over its own connection.
 */
package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import com.ellefen.xquery.xqj.DDXQDataSource;
import com.ellefen.xquery.xqj.DDXQJDBCConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQPreparedExpression;

import org.junit.BeforeClass;
import org.junit.Test;

/** collection() over a MariaDB table, translated to SQL by the MySQL adapter. */
public class MySQLTest {

  static final String URL = "jdbc:mysql://127.0.0.1:3306/xqtest";
  /**
   * With salaries 5000, 3000 and 4000, salary > 3500 keeps ids 1 and 3.
   */
  static final String FLWOR = "for $e in collection('xq_rel_emp')/xq_rel_emp where $e/salary > 3500 "
      + "return <emp id=\"{$e/id}\">{$e/name/text()}</emp>";

  /**
   * JUnit makes a new instance for each test method, so these buffers start empty in every test.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @BeforeClass
  public static void createTable() throws Exception {
    createEmployees(DriverManager.getConnection(URL, "xq", "xq"));
  }

  /** Creates xq_rel_emp with three rows; shared with PostgreSQLTest. */
  static void createEmployees(Connection c) throws Exception {
    // Closes the connection it is given; the same statements run on MariaDB and PostgreSQL, so
    // they must be valid on both.
    try (Connection connection = c; Statement s = connection.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_rel_emp");
      s.executeUpdate("CREATE TABLE xq_rel_emp (id INT PRIMARY KEY, name VARCHAR(40), dept VARCHAR(20), salary INT)");
      try (PreparedStatement insert = connection.prepareStatement("INSERT INTO xq_rel_emp VALUES (?, ?, ?, ?)")) {
        // R&D contains an ampersand, which serialised results must escape as &amp; in attribute
        // text.
        Object[][] rows = { { 1, "Ann", "R&D", 5000 }, { 2, "Bob", "Sales", 3000 }, { 3, "Cid", "R&D", 4000 } };
        for (Object[] row : rows) {
          for (int i = 0; i < row.length; i++)
            insert.setObject(i + 1, row[i]);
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

  @Test
  public void flworOverTable() throws Exception {
    assertEquals(err.toString(), 0, query("-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{" + FLWOR + "}"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><emp id=\"1\">Ann</emp><emp id=\"3\">Cid</emp>", out.toString("UTF-8"));
  }

  @Test
  public void explainShowsSql() throws Exception {
    // -e xhtml prints the plan instead of the result, so out holds XHTML where the > of the WHERE
    // clause appears as &gt;.
    assertEquals(err.toString(), 0, query("-e", "xhtml", "-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{" + FLWOR + "}"));
    String plan = out.toString("UTF-8");
    assertTrue(plan, plan.contains("SourcePhysOpImpl") && plan.contains("FROM `xqtest`.`xq_rel_emp`")
        && plan.contains("WHERE nrm15.`salary` &gt; 3500"));
  }

  /** A typed external variable (sa:extvar) is atomic, so it can be an operand of arithmetic. */
  @Test
  public void typedExternalVariableInArithmetic() throws Exception {
    // #min=3000 binds the external variable; 3000 + 500 gives 3500, so salaries 5000 and 4000 pass
    // and Bob's 3000 does not.
    assertEquals(err.toString(), 0, query("-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{declare variable $min as xs:integer external; "
        + "for $e in collection('xq_rel_emp')/xq_rel_emp where $e/salary > $min + 500 return data($e/name)}", "#min=3000"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>Ann Cid", out.toString("UTF-8"));
  }

  /** The XQJ data source with a DDXQJDBCConnection; an external variable becomes an SQL parameter. */
  @Test
  public void xqjDataSource() throws Exception {
    // Configured in code rather than from a configuration file; the data source below gets an
    // array of just this one connection.
    DDXQJDBCConnection jdbc = new DDXQJDBCConnection("mysql");
    jdbc.setUrl(URL);
    jdbc.setUser("xq");
    jdbc.setPassword("xq");
    DDXQDataSource dataSource = new DDXQDataSource();
    dataSource.setDdxqJdbcConnection(new DDXQJDBCConnection[] { jdbc });
    String result = Licensed.run(() -> {
      XQConnection connection = dataSource.getConnection();
      try {
        XQPreparedExpression expression = connection.prepareExpression("declare variable $dept as xs:string external; "
            + "for $e in collection('xq_rel_emp')/xq_rel_emp where $e/dept = $dept order by $e/salary return string($e/name)");
        // R&D matches Ann and Cid; ordering by salary puts Cid (4000) before Ann (5000).
        expression.bindString(new javax.xml.namespace.QName("dept"), "R&D", null);
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    // getSequenceAsString can start with an XML declaration, which the regex removes before
    // comparing.
    assertEquals("Cid Ann", result.replaceFirst("^<\\?xml[^>]*\\?>", ""));
  }
}
