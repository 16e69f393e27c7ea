/*
 * Runs XQuery node constructors over a three-row MariaDB table through the Query command line and
 * compares the serialised text. createTable fills the table once per class. query puts FOR and a
 * return clause inside braces, passes the URL and credentials as -jdbc and -prop arguments, fails
 * on a nonzero exit code and strips the XML declaration.
 */
package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Node constructors over rows of a MariaDB table, built from the SQL result by the extractor. */
public class ConstructorTest {

  static final String URL = "jdbc:mysql://127.0.0.1:3306/xqtest";
  /**
   * The salary filter keeps Ann (20) and Cid (30) and drops Bob (5), so every expected result
   * holds ids 1 and 3 only.
   */
  static final String FOR = "for $e in collection('xq_ctor_emp')/xq_ctor_emp where $e/salary > 10 return ";

  @BeforeClass
  public static void createTable() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "xq", "xq"); Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_ctor_emp");
      s.executeUpdate("CREATE TABLE xq_ctor_emp (id INT PRIMARY KEY, name VARCHAR(40), salary INT)");
      s.executeUpdate("INSERT INTO xq_ctor_emp VALUES (1, 'Ann', 20), (2, 'Bob', 5), (3, 'Cid', 30)");
    }
  }

  private static String query(String returnClause) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    int rc = Licensed.run(() -> {
      Query query = new Query();
      query.setOut(new PrintStream(out, true));
      query.setErr(new PrintStream(err, true));
      return query.doQuery(new String[] { "-jdbc", URL, "-prop", "user=xq", "-prop", "password=xq", "{" + FOR + returnClause + "}" });
    });
    // The error stream's text is the assertion message, so a failed query shows its cause.
    assertEquals(err.toString(), 0, rc);
    return out.toString("UTF-8").replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void computedConstructors() throws Exception {
    // Each row gives an element named e plus its id, with the text, comment and processing
    // instruction as children in constructor order.
    assertEquals("<e1 id=\"1\">Ann<!--c--><?p x?></e1><e3 id=\"3\">Cid<!--c--><?p x?></e3>",
        query("document { element {concat('e', $e/id)} { attribute id {$e/id}, text {$e/name}, comment {'c'}, "
            + "processing-instruction p {'x'} } }"));
  }

  /** The values of a computed attribute or comment, and atomic values in element content, are joined with spaces. */
  @Test
  public void sequenceContentJoinedWithSpaces() throws Exception {
    // The two values 1 and Ann become a="1 Ann", and the adjacent data() results in element
    // content are also joined with one space.
    assertEquals("<r a=\"1 Ann\"><!--1 Ann-->1 Ann</r><r a=\"3 Cid\"><!--3 Cid-->3 Cid</r>",
        query("element r { attribute a {$e/id, $e/name}, comment {$e/id, $e/name}, data($e/id), data($e/name) }"));
  }

  /** Adjacent enclosed expressions of a direct constructor are joined without a space. */
  @Test
  public void adjacentEnclosedExpressions() throws Exception {
    // Here each value is its own enclosed expression, so 1 and Ann become 1Ann, unlike the
    // previous test.
    assertEquals("<r a=\"1Ann\">1Ann</r><r a=\"3Cid\">3Cid</r>",
        query("<r a=\"{$e/id}{$e/name}\">{data($e/id)}{data($e/name)}</r>"));
  }
}
