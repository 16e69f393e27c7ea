package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.extractor.normalize.TomBaseSubstitutionVisitor;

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
        s.executeUpdate("DROP TABLE IF EXISTS xq_shape_ts");
        s.executeUpdate("CREATE TABLE xq_shape_ts (id INT PRIMARY KEY, ts " + (MYSQL.equals(url) ? "DATETIME(3)" : "TIMESTAMP(3)") + ", t TIME(3), s VARCHAR(30))");
        s.executeUpdate("INSERT INTO xq_shape_ts VALUES (1, '2024-05-06 07:08:09.120', '10:11:12.5', '2024-05-06T07:08:09.12'), "
            + "(2, '2024-05-06 07:08:10', '10:11:12', '2024-05-06T07:08:09')");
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

  /** A xs:double made a string in SQL: MariaDB's x * 1.0 is a DECIMAL, PostgreSQL's literal 1.5e0 a NUMERIC. */
  @Test
  public void doubleToString() throws Exception {
    String xquery = "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 1 return concat(xs:double($e/bonus), '|', $e/bonus * 1.5e0)";
    assertEquals("100|150", query(MYSQL, xquery));
    assertEquals("100|150", query(POSTGRESQL, xquery));
  }

  /** A double literal makes decimal * 0.1e0 a double on PostgreSQL too, where the literal alone is a NUMERIC. */
  @Test
  public void doubleLiteralInArithmetic() throws Exception {
    assertEquals("500 300.05 250.07500000000002", query(POSTGRESQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return $e/salary * 0.1e0"));
  }

  /** The difference of two dates is a xs:dayTimeDuration, not the number SQL gives for date - date. */
  @Test
  public void dateDifference() throws Exception {
    assertEquals("P31D 31", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 2 "
        + "return (xs:date('2023-01-01') - $e/hired, days-from-duration(xs:date('2023-01-01') - $e/hired))"));
  }

  /** A xs:dateTime literal keeps its fraction on MariaDB, where Connector/J cuts it from a {ts} escape. */
  @Test
  public void dateTimeLiteralWithFraction() throws Exception {
    assertEquals("1", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp "
        + "where xs:dateTime($e/hired) < xs:dateTime('2019-03-15T00:00:00.5') return data($e/id)"));
  }

  /** A dateTime or time column made a string in SQL keeps its fraction of seconds, without trailing zeros. */
  @Test
  public void dateTimeToStringWithFraction() throws Exception {
    String xquery = "for $r in collection('xq_shape_ts')/xq_shape_ts order by $r/id return concat($r/ts, '|', $r/t)";
    assertEquals("2024-05-06T07:08:09.12|10:11:12.5 2024-05-06T07:08:10|10:11:12", query(MYSQL, xquery));
    assertEquals("2024-05-06T07:08:09.12|10:11:12.5 2024-05-06T07:08:10|10:11:12", query(POSTGRESQL, xquery));
  }

  /** xs:dateTime() of a string column keeps its fraction of seconds on MariaDB (STR_TO_DATE needs %f for it). */
  @Test
  public void stringToDateTimeWithFraction() throws Exception {
    assertEquals("1", query(MYSQL, "for $r in collection('xq_shape_ts')/xq_shape_ts "
        + "where xs:dateTime($r/s) > xs:dateTime('2024-05-06T07:08:09.1') return data($r/id)"));
  }

  /** seconds-from-time() keeps the fraction on MariaDB, whose SECOND() drops it. */
  @Test
  public void secondsWithFraction() throws Exception {
    assertEquals("0.25", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 1 "
        + "return seconds-from-time(xs:time('10:00:00.25'))"));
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

  /** The effective boolean value of a column value: sa:col is typed from its type argument. */
  @Test
  public void effectiveBooleanOfColumnValue() throws Exception {
    assertEquals("1 3", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp where data($e/bonus) order by $e/id return data($e/id)"));
  }

  /** sum() of REAL (xs:float) or BIGINT values: IFNULL(SUM(..), 0) keeps that type, not INTEGER. */
  @Test
  public void sumOfFloatAndLong() throws Exception {
    String xquery = "sum(for $e in collection('xq_shape_emp')/xq_shape_emp return xs:float($e/salary)), "
        + "sum(for $e in collection('xq_shape_emp')/xq_shape_emp return xs:long($e/bonus) * 100000000)";
    assertEquals("10501.25 15000000000", query(MYSQL, xquery));
    assertEquals("10501.25 15000000000", query(POSTGRESQL, xquery));
  }

  /** An order by over a union of columns: its sa:sortGroup key has the type of the column. */
  @Test
  public void orderByOverUnion() throws Exception {
    assertEquals("1 2 3 50 100", query(MYSQL, "for $x in (collection('xq_shape_emp')/xq_shape_emp/bonus, "
        + "collection('xq_shape_emp')/xq_shape_emp/id) order by $x return data($x)"));
  }

  /** A computed element name whose QName() has a prefix in one row only: the other rows get no prefix. */
  @Test
  public void computedNamePrefixPerRow() throws Exception {
    assertEquals("<p:a xmlns:p=\"urn:x\"/><b xmlns=\"urn:x\"/><b xmlns=\"urn:x\"/>", query(MYSQL, "for $e in collection('xq_shape_emp')/xq_shape_emp "
        + "order by $e/id return element {QName('urn:x', if ($e/id = 1) then 'p:a' else 'b')} {}"));
  }

  /** substring() on MariaDB with a computed start: the length clip is LENGTH(s) - (id - 2) + 1. */
  @Test
  public void substringWithComputedStart() throws Exception {
    assertEquals("3000", query(MYSQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 2 return substring(string($e/salary), $e/id - 2, 5)"));
  }

  /** A double start of substring() is rounded as fn:round: 0.5 gives 1 (ROUND gave 0 on MariaDB, no ROUND(double, 0) on PostgreSQL). */
  @Test
  public void substringWithDoubleStart() throws Exception {
    String xquery = "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return substring(string($e/salary), xs:double($e/id) div 2, 2)";
    assertEquals("50 30 50", query(MYSQL, xquery));
    assertEquals("50 30 50", query(POSTGRESQL, xquery));
  }

  /** A negative length of substring() gives "" on PostgreSQL too, where SUBSTRING refuses it. */
  @Test
  public void substringWithNegativeLength() throws Exception {
    assertEquals("[]", query(POSTGRESQL, "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 1 "
        + "return concat('[', substring(string($e/salary), 2, $e/id - 3), ']')"));
  }

  /** abs() of a decimal is typed by its xs:decimal declaration, not the first (xs:integer) one. */
  @Test
  public void absOfDecimal() throws Exception {
    assertEquals("2000 0.5 499.25", query(MYSQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return abs($e/salary - 3000)"));
  }

  /** A pattern with a brace quantifier is a regular expression, not a literal for SQL REPLACE: '0{2}' matches "00". */
  @Test
  public void replaceWithBraceQuantifier() throws Exception {
    assertEquals("5X0 3X0.5 25X.75", query(MYSQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp order by $e/id return replace(string($e/salary), '0{2}', 'X')"));
  }

  /** A timestamp made a string on PostgreSQL gets its 'T' after the cast (REPLACE takes no timestamp). */
  @Test
  public void timestampInConstructorContent() throws Exception {
    assertEquals("<r>1:2019-03-15T00:00:00</r>", query(POSTGRESQL,
        "for $e in collection('xq_shape_emp')/xq_shape_emp where $e/id = 1 return <r>{data($e/id)}:{xs:dateTime($e/hired)}</r>"));
  }

  /** Putting an item before the tail of a list in a rewrite leaves the list the tail was taken from as it is. */
  @Test
  public void consOntoTailKeepsList() throws Exception {
    Licensed.run(() -> {
      Literal one = new Literal(Literal.INTEGER, "1"), two = new Literal(Literal.INTEGER, "2");
      ExpressionList list = DefaultExpressionList.create(one, two);
      new TomBaseSubstitutionVisitor() { {
        assertEquals(2, tom_cons_list_ExpressionList(new Literal(Literal.INTEGER, "3"), tom_get_tail_ExpressionList_jtExpressionList(list)).size());
      } };
      assertEquals(DefaultExpressionList.create(one, two), list);
      return null;
    });
  }
}
