/*
 * Runs updating queries through the Query command line against a local MySQL-protocol database,
 * then reads the tables back over plain JDBC and compares the rows as text. Before each test, the
 * shared table xq_upd_items is dropped and recreated with the same three rows, so every test
 * starts from one known state. Tests that need further tables create them and drop them again
 * themselves. A non-zero exit code from Query means failure, and the captured error stream is used
 * as the assertion message, so a failed run shows its error text.
 */
package com.ellefen.xquery.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

/** Updating queries over a MariaDB table: ellefen:sql-insert, sql-update and sql-delete change its rows. */
public class RelationalUpdateTest {

  /**
   * Holds no credentials: query appends them as URL parameters, and the direct JDBC calls pass
   * them as separate arguments.
   */
  static final String URL = "jdbc:mysql://127.0.0.1:3306/xqtest";
  /**
   * The collection is named after the table, and the step with the table's name selects its row
   * elements, to which predicates and the update functions apply.
   */
  static final String ROWS = "collection('xq_upd_items')/xq_upd_items";

  /**
   * Each test gets a new instance, so these buffers hold only the output of that test's queries
   * unless they are reset.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @Before
  public void table() throws Exception {
    // Dropping and recreating the table, rather than deleting rows, also resets any column changes
    // an earlier run may have left.
    try (Connection c = DriverManager.getConnection(URL, "xq", "xq"); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS xq_upd_items");
      s.execute("CREATE TABLE xq_upd_items (id INT PRIMARY KEY, name VARCHAR(20), qty INT)");
      s.execute("INSERT INTO xq_upd_items VALUES (1, 'apple', 5), (2, 'pear', 7), (3, 'plum', 2)");
    }
  }

  private int query(String q) throws Exception {
    return query(URL, q);
  }

  private int query(String url, String q) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    // The query is wrapped in braces and passed as the last argument, after -jdbc and the URL with
    // its credentials; the exit code of doQuery is returned through Licensed.run.
    return Licensed.run(() -> query.doQuery(new String[] { "-jdbc", url + "?user=xq&password=xq", "{" + q + "}" }));
  }

  private static String rows() throws Exception {
    StringBuilder rows = new StringBuilder();
    try (Connection c = DriverManager.getConnection(URL, "xq", "xq");
         ResultSet r = c.createStatement().executeQuery("SELECT id, name, qty FROM xq_upd_items ORDER BY id")) {
      while (r.next())
        rows.append(r.getInt(1)).append(',').append(r.getString(2)).append(',').append(r.getObject(3)).append(';');
    }
    return rows.toString();
  }

  @Test
  public void insertUpdateDelete() throws Exception {
    // Trace: row 4 is inserted with a name holding an apostrophe, row 2 gets name nashi and qty
    // NULL from (), and qty < 3 matches only plum (qty 2). Row 2, with its null qty, is not
    // deleted.
    int rc = query("ellefen:sql-insert('xq_upd_items', 'id', 4, 'name', \"o'hara\", 'qty', 9), "
        + "ellefen:sql-update(" + ROWS + "[id = 2], 'name', 'nashi', 'qty', ()), "
        + "ellefen:sql-delete(" + ROWS + "[qty < 3])");
    assertEquals(err.toString("UTF-8"), 0, rc);
    assertEquals("1,apple,5;2,nashi,null;4,o'hara,9;", rows());
  }

  /** Each row of a FLWOR gets its own value. */
  @Test
  public void updatePerRow() throws Exception {
    // Only apple (5) and pear (7) pass qty > 4, so they become 50 and 70; plum keeps 2.
    int rc = query("for $r in " + ROWS + " where $r/qty > 4 return ellefen:sql-update($r, 'qty', $r/qty * 10)");
    assertEquals(err.toString("UTF-8"), 0, rc);
    assertEquals("1,apple,50;2,pear,70;3,plum,2;", rows());
  }

  /** A for over a sequence before the rows: the FLWOR is copied per item, each copy keeps the key of its own rows. */
  @Test
  public void updatePerItemOfSequence() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "xq", "xq"); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS relupd2_items");
      s.execute("CREATE TABLE relupd2_items (id INT PRIMARY KEY, name VARCHAR(20))");
      s.execute("INSERT INTO relupd2_items VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");
      // For items 1 and 3, only the rows with those ids match, so rows 1 and 3 get the name x.
      int rc = query("for $i in (1, 3), $r in collection('relupd2_items')/relupd2_items where $r/id = $i "
          + "return ellefen:sql-update($r, 'name', 'x')");
      assertEquals(err.toString("UTF-8"), 0, rc);
      // with an order by on the item the copies are sorted together (another copy)
      rc = query("for $i in (1, 2), $r in collection('relupd2_items')/relupd2_items where $r/id = $i order by $i "
          + "return ellefen:sql-update($r, 'name', 'y')");
      assertEquals(err.toString("UTF-8"), 0, rc);
      StringBuilder rows = new StringBuilder();
      try (ResultSet r = s.executeQuery("SELECT name FROM relupd2_items ORDER BY id")) {
        while (r.next()) rows.append(r.getString(1)).append(';');
      }
      assertEquals("y;y;x;", rows.toString());
    } finally {
      // Runs even after a failed assertion, so the extra table never outlives the test.
      try (Connection c = DriverManager.getConnection(URL, "xq", "xq"); Statement s = c.createStatement()) {
        s.execute("DROP TABLE IF EXISTS relupd2_items");
      }
    }
  }

  /** Rows chosen by a join with another table: MariaDB's DELETE names the alias of the table it deletes from. */
  @Test
  public void deleteJoined() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "xq", "xq"); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS xq_upd_notes");
      s.execute("CREATE TABLE xq_upd_notes (nid INT PRIMARY KEY, item INT, note VARCHAR(10))");
      s.execute("INSERT INTO xq_upd_notes VALUES (1, 2, 'gone'), (2, 3, 'keep')");
    }
    // Only the note 'gone' passes the filter, and it points at item 2, so only row 2 is deleted.
    int rc = query("for $r in " + ROWS + ", $n in collection('xq_upd_notes')/xq_upd_notes "
        + "where $r/id = $n/item and $n/note = 'gone' return ellefen:sql-delete($r)");
    assertEquals(err.toString("UTF-8"), 0, rc);
    assertEquals("1,apple,5;3,plum,2;", rows());
  }

  /** Rows joined with an XML document: the rows reach the update as row elements of the table's type. */
  @Test
  public void updateJoinedWithDocument() throws Exception {
    java.io.File xml = java.io.File.createTempFile("items", ".xml");
    xml.deleteOnExit();
    // Of the two item ids, only 3 has a row; 9 matches nothing and changes nothing.
    java.nio.file.Files.write(xml.toPath(), "<items><item id='3'/><item id='9'/></items>".getBytes("UTF-8"));
    int rc = query("for $i in doc('" + xml.toURI() + "')//item, $r in " + ROWS + " where $r/id = $i/@id "
        + "return ellefen:sql-update($r, 'name', 'seen')");
    assertEquals(err.toString("UTF-8"), 0, rc);
    assertEquals("1,apple,5;2,pear,7;3,seen,2;", rows());
  }

  /** XQuery Update expressions cannot target table rows (SA0083), on MariaDB and PostgreSQL; the rows stay. */
  @Test
  public void updateExpressionOnRowRefused() throws Exception {
    for (String url : new String[] { URL, PostgreSQLTest.URL }) {
      // The reference comparison works because the loop array holds the URL constant itself. The
      // PostgreSQL table is named with its public schema prefix.
      String rows = "collection('" + (url == URL ? "" : "public.") + "xq_upd_rows')/xq_upd_rows[id=1]";
      try (Connection c = DriverManager.getConnection(url, "xq", "xq"); Statement s = c.createStatement()) {
        s.execute("DROP TABLE IF EXISTS xq_upd_rows");
        s.execute("CREATE TABLE xq_upd_rows (id INT PRIMARY KEY, qty INT)");
        s.execute("INSERT INTO xq_upd_rows VALUES (1, 5)");
        for (String q : new String[] { "replace value of node " + rows + "/qty with 99", "delete node " + rows }) {
          // Cleared before each query, so the SA0083 check sees only that query's error text.
          err.reset();
          assertNotEquals(0, query(url, q));
          assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("SA0083"));
        }
        try (ResultSet r = s.executeQuery("SELECT id, qty FROM xq_upd_rows")) {
          assertTrue(r.next());
          assertEquals("1,5", r.getInt(1) + "," + r.getInt(2));
        }
        s.execute("DROP TABLE xq_upd_rows");
      }
    }
  }

  /** A failing statement cancels the whole batch: the delete before it is rolled back. */
  @Test
  public void failedBatchChangesNothing() throws Exception {
    // The delete of row 2 comes first, and the insert then fails on the existing key 1. Row 2
    // being still present proves the delete was undone.
    assertNotEquals(0, query("ellefen:sql-delete(" + ROWS + "[id = 2]), ellefen:sql-insert('xq_upd_items', 'id', 1)"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("Duplicate entry"));
    assertEquals("1,apple,5;2,pear,7;3,plum,2;", rows());
  }
}
