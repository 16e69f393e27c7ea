package com.ellefen.xquery.mediator.algebra;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Predicates and filters in the normal form the algebra generator reads, run through the Query command line. */
public class NormalFormTest {

  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String books() throws Exception {
    File xml = tmp.newFile("books.xml");
    Files.write(xml.toPath(), ("<books><book year='2001'><title>A</title><price>10</price></book>"
        + "<book year='1999'><title>B</title><price>30</price></book>"
        + "<book year='2005'><title>C</title><price>25</price></book></books>").getBytes(StandardCharsets.UTF_8));
    return xml.getPath();
  }

  private String query(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Integer rc = Licensed.run(() -> {
      Query query = new Query();
      query.setOut(new PrintStream(out, true));
      query.setErr(new PrintStream(err, true));
      return query.doQuery(args);
    });
    assertEquals(err.toString("UTF-8"), Integer.valueOf(0), rc);
    return out.toString("UTF-8").replace(XML, "");
  }

  /** A predicate reading an outer variable is a selection over the source, not part of its path. */
  @Test
  public void predicateWithVariable() throws Exception {
    String books = books();
    String expected = "<title>A</title><title>C</title>";
    assertEquals(expected, query("-s", books, "{declare variable $n external; books/book[@year > $n]/title}", "#n=2000"));
    assertEquals(expected, query("{let $n := 2000 return doc('" + books + "')/books/book[@year > $n]/title}"));
    assertEquals("<title>C</title>", query("-s", books, "{for $n in 2 return books/book[$n + 1]/title}"));
  }

  /** A filter in a where clause or order spec is bound by a let of the FLWOR. */
  @Test
  public void filterInWhereAndOrderBy() throws Exception {
    String books = books();
    assertEquals("2001", query("-s", books, "{for $b in books/book let $s := $b/* where $s[1] = 'A' return $b/@year/string()}"));
    assertEquals("A C B", query("-s", books, "{for $b in books/book let $s := $b/* order by $s[2] return $b/title/string()}"));
  }

  /** A path starting at a filtered expression starts at a variable bound to it. */
  @Test
  public void pathOverFilter() throws Exception {
    assertEquals("B", query("{(doc('" + books() + "')/books/book/title)[2]/text()}"));
  }

  /** A FLWOR reading a source inside a sequence that is a call argument is bound by a let around the call. */
  @Test
  public void flworInSequence() throws Exception {
    String books = books();
    assertEquals("4", query("{count(('a', for $r in doc('" + books + "')/books/book return 'x'))}"));
    assertEquals("3", query("{let $s := doc('" + books + "')//book return count(('a', for $r in $s[price>20] return 'x'))}"));
  }

  /** A positional predicate over a table is evaluated after the rows are read, not sent to the database. */
  @Test
  public void positionalPredicateOverTable() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/xqtest", "xq", "xq");
         Statement s = c.createStatement()) {
      s.executeUpdate("DROP TABLE IF EXISTS xq_nf_rows");
      s.executeUpdate("CREATE TABLE xq_nf_rows (id INT PRIMARY KEY, name VARCHAR(10))");
      s.executeUpdate("INSERT INTO xq_nf_rows VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    }
    assertEquals("b", query("-jdbc", "jdbc:mysql://127.0.0.1:3306/xqtest", "-prop", "user=xq", "-prop", "password=xq",
        "{collection('xq_nf_rows')/xq_nf_rows[2]/name/string()}"));
  }
}
