package com.ellefen.xquery.mediator.normalize;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.Literal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The normal form the algebra reads: sources, calls and FLWORs bound by variables, run through the Query command line. */
public class NormalizeTest {

  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String write(String name, String content) throws Exception {
    File file = tmp.newFile(name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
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
    return out.toString("UTF-8");
  }

  /** A path rooted in doc() or collection() as function argument or for source is bound by a let. */
  @Test
  public void sourcePathAsOperand() throws Exception {
    String x = write("x.xml", "<a><b>1</b><b>2</b></a>");
    assertEquals(XML + "1,2", query("{string-join(doc('" + x + "')/a/b, ',')}"));
    String dir = "file://" + tmp.getRoot().getPath() + "/?select=x.xml";
    assertEquals(XML + "1 2", query("{for $i in collection('" + dir + "')/a/b return string($i)}"));
  }

  /** A path rooted in a call that is no source starts at a variable bound to the call. */
  @Test
  public void pathFromPlainCall() throws Exception {
    String x = write("x.xml", "<a/>");
    String out = query("{let $r := doc('" + x + "') return 1, ellefen:info()//java.version}");
    assertEquals(XML + "1<java.version>" + System.getProperty("java.version") + "</java.version>", out);
  }

  /** A pass-through function beside a document source is evaluated by a source of its own. */
  @Test
  public void passThroughFunctionBesideSource() throws Exception {
    String x = write("x.xml", "<a><b>1</b></a>");
    assertEquals(XML + "hi x<b>1</b>", query("{declare function local:hi($n as xs:string) as xs:string { concat('hi ', $n) };"
        + " (local:hi('x'), doc('" + x + "')//b)}"));
  }

  private String books() throws Exception {
    return write("books.xml", "<books><book year='2001'><title>A</title><price>10</price></book>"
        + "<book year='1999'><title>B</title><price>30</price></book></books>");
  }

  /** An absolute path in a predicate starts at the root of the context node. */
  @Test
  public void absolutePathInPredicate() throws Exception {
    String books = books();
    assertEquals(XML + "<title>A</title>", query("-s", books, "{/books/book[@year = /books/book[1]/@year]/title}"));
    assertEquals(XML + "1", query("-s", books, "{count(/books/book[price > 20])}"));
  }

  /** A quantified expression binds its condition to a variable, and is bound by a let as an operand or where clause. */
  @Test
  public void quantifiedExpression() throws Exception {
    String books = books();
    assertEquals(XML + "true", query("-s", books, "{some $b in /books/book satisfies $b/price > 25}"));
    assertEquals(XML + "<title>B</title>", query("-s", books,
        "{for $b in /books/book where $b/price > 5 and (some $t in $b/title satisfies $t = 'B') return $b/title}"));
  }

  private String docX() throws Exception {
    return write("x.xml", "<a><b>1</b><b>2</b><book><title>AB</title></book><book><title>C</title></book></a>");
  }

  /** A predicate calling a function over a document is a selection over the source: doc() stays the only call in it. */
  @Test
  public void functionCallInPredicateOverDocument() throws Exception {
    assertEquals(XML + "<book><title>AB</title></book>", query("{doc('" + docX() + "')//book[contains(title,'A')]}"));
  }

  /** last() over a document counts the step per context node, outside of the source. */
  @Test
  public void lastOverDocument() throws Exception {
    assertEquals(XML + "<b>2</b>", query("{doc('" + docX() + "')/a/b[last()]}"));
  }

  /** The count that last() reads in a predicate with an outside variable over a streamed source stays in its expression. */
  @Test
  public void lastWithOuterVariableOverStream() throws Exception {
    assertEquals(XML + "<title>A</title>", query("-s", books(), "{declare variable $n external; books/book[last() - $n]/title}", "#n=1"));
  }

  /** A path in a predicate that starts at a call reading the context item starts at that call on the predicate's variable. */
  @Test
  public void contextItemCallStartsPathInPredicate() throws Exception {
    assertEquals(XML + "<b>1</b><b>2</b>", query("{doc('" + docX() + "')/a/b[root()/a/book]}"));
  }

  /** A positional predicate after another on a reverse axis step counts in reverse axis order. */
  @Test
  public void laterPositionalPredicateOnReverseAxis() throws Exception {
    String x = write("r.xml", "<a><b>1</b><b>2</b><b>3</b><c/></a>");
    String step = "doc('" + x + "')/a/c/preceding-sibling::b";
    assertEquals(XML + "<b>1</b>", query("{" + step + "[. != '2'][last()]}"));
    assertEquals(XML + "<b>2</b>", query("{" + step + "[position() > 1][1]}"));
    assertEquals(XML + "<b>3</b>", query("{" + step + "[. != '2'][1]}"));
  }

  /** Putting an item before the tail of a list makes a new list and leaves the list the tail was taken from as it is. */
  @Test
  public void consOntoTailKeepsList() throws Exception {
    Licensed.run(() -> {
      TomBaseSubstitutionVisitor visitor = new TomBaseSubstitutionVisitor() { };
      Literal one = new Literal(Literal.INTEGER, "1"), two = new Literal(Literal.INTEGER, "2");
      ExpressionList list = DefaultExpressionList.create(one, two);
      ExpressionList consed = visitor.tom_cons_list_ExpressionList(new Literal(Literal.INTEGER, "3"), visitor.tom_get_tail_ExpressionList_jtExpressionList(list));
      assertEquals(DefaultExpressionList.create(one, two), list);
      assertEquals(2, consed.size());
      return null;
    });
  }
}
