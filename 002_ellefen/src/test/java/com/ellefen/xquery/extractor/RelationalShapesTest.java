package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Query shapes over tables whose SQL translation gave other results than XQuery prescribes. */
public class RelationalShapesTest {

  static final String MYSQL = MySQLTest.URL, POSTGRESQL = PostgreSQLTest.URL;

  @BeforeClass
  public static void createTables() throws Exception {
    for (String url : new String[] { MYSQL, POSTGRESQL }) {
      try (Connection c = DriverManager.getConnection(url, "xq", "xq"); Statement s = c.createStatement()) {
        s.executeUpdate("DROP TABLE IF EXISTS xq_shape_emp");
        s.executeUpdate("CREATE TABLE xq_shape_emp (id INT PRIMARY KEY, dept INT, salary DECIMAL(8,2), hired DATE, bonus INT)");
        try (PreparedStatement insert = c.prepareStatement("INSERT INTO xq_shape_emp VALUES (?, ?, ?, ?, ?)")) {
          Object[][] rows = { { 1, 1, new BigDecimal("5000.00"), java.sql.Date.valueOf("2019-03-15"), 100 },
              { 2, 2, new BigDecimal("3000.50"), java.sql.Date.valueOf("2022-12-01"), null },
              { 3, null, new BigDecimal("2500.75"), java.sql.Date.valueOf("2022-12-30"), 50 } };
          for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++)
              insert.setObject(i + 1, row[i]);
            insert.executeUpdate();
          }
        }
        s.executeUpdate("DROP TABLE IF EXISTS xq_avg_emp");
        s.executeUpdate("CREATE TABLE xq_avg_emp (id INT PRIMARY KEY, dept INT, salary DECIMAL(8,2), bonus INT)");
        s.executeUpdate("INSERT INTO xq_avg_emp VALUES (1, 1, 5000.00, 100), (2, 1, 2000.50, 51), (3, 2, 3000.25, 7)");
      }
    }
  }

  private static String query(String url, String xquery) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    int rc = Licensed.run(() -> {
      Query query = new Query();
      query.setOut(new PrintStream(out, true));
      query.setErr(new PrintStream(err, true));
      return query.doQuery(new String[] { "-jdbc", url, "-prop", "user=xq", "-prop", "password=xq", "-option",
          POSTGRESQL.equals(url) ? "sql-default-schema=public" : "sql-default-schema=xqtest", "{" + xquery + "}" });
    });
    assertEquals(err.toString(), 0, rc);
    return out.toString("UTF-8").replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  /** not() over a comparison with a NULL column is true, not the unknown of SQL NOT. */
  @Test
  public void notOverNullableColumn() throws Exception {
    assertEquals("2 3", query(MYSQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp where not($e/dept = 1) order by $e/id return data($e/id)"));
  }

  /** A general comparison with a sequence is true when any item matches (no scalar subquery). */
  @Test
  public void generalComparisonWithSequence() throws Exception {
    assertEquals("1 3", query(MYSQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/bonus = (50, 100) order by $e/id return data($e/id)"));
  }

  /** xs:integer() of a decimal truncates on PostgreSQL too, whose CAST rounds. */
  @Test
  public void integerCastTruncates() throws Exception {
    assertEquals("5000 3000 2500", query(POSTGRESQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return xs:integer($e/salary)"));
  }

  /** A decimal made a string in SQL gets the xs:decimal form, without trailing zeros. */
  @Test
  public void decimalToString() throws Exception {
    String xquery = "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return <r>{data($e/id)}:{$e/salary * 2}</r>";
    String expected = "<r>1:10000</r><r>2:6001</r><r>3:5001.5</r>";
    assertEquals(expected, query(MYSQL, xquery));
    assertEquals(expected, query(POSTGRESQL, xquery));
  }

  /** The difference of two dates is a xs:dayTimeDuration, not the number SQL gives for date - date. */
  @Test
  public void dateDifference() throws Exception {
    assertEquals("P31D 31", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 2 "
        + "return (xs:date('2023-01-01') - $e/hired, days-from-duration(xs:date('2023-01-01') - $e/hired))"));
  }

  /** avg() of decimals or integers is a xs:decimal, also when SQL makes it a string in constructor content. */
  @Test
  public void avgInConstructorContent() throws Exception {
    String xquery = "for $d in collection('xq_avg_emp')/xq_avg_emp let $g := collection('xq_avg_emp')/xq_avg_emp[dept = $d/dept] "
        + "order by $d/id return <r>{avg($g/salary)}|{avg($g/bonus)}</r>";
    String expected = "<r>3500.25|75.5</r><r>3500.25|75.5</r><r>3000.25|7</r>";
    assertEquals(expected, query(MYSQL, xquery));
    assertEquals(expected, query(POSTGRESQL, xquery));
  }
}
