package com.ellefen.xquery.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Common query shapes over an XML file through the Query command line, each once broken in the normal form or plan. */
public class QueryShapesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String doc;
  private String file;

  @Before
  public void books() throws Exception {
    File xml = tmp.newFile("bib.xml");
    Files.write(xml.toPath(), ("<bib><book id='b1' year='1994'><title>T1</title><author>A</author><price>60</price></book>"
        + "<book id='b2' year='2000'><title>T2</title><author>B</author><author>C</author><price>40</price></book>"
        + "<book id='b3' year='1999'><title>T3</title><editor>E</editor><price>90</price></book></bib>").getBytes(StandardCharsets.UTF_8));
    file = xml.getPath();
    doc = "doc('" + file + "')";
  }

  private String query(String query, String... options) throws Exception {
    return query(0, query, options);
  }

  /** The output, or with an exit code other than 0 the error text. */
  private String query(int exit, String query, String... options) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    int rc = Licensed.run(() -> {
      Query q = new Query();
      q.setOut(new PrintStream(out, true));
      q.setErr(new PrintStream(err, true));
      String[] args = java.util.Arrays.copyOf(options, options.length + 2);
      args[options.length] = "{" + query.replace("DOC", doc) + "}";
      args[options.length + 1] = "!omit-xml-declaration=yes";
      return q.doQuery(args);
    });
    assertEquals(err.toString("UTF-8"), exit, rc);
    return (exit == 0 ? out : err).toString("UTF-8");
  }

  /** typeswitch becomes an if chain over a let-bound operand; case variables are bound to it. */
  @Test
  public void typeswitch() throws Exception {
    assertEquals("2 str title", query("for $x in (1, 'a', DOC//book[1]/title) return typeswitch ($x) "
        + "case $i as xs:integer return $i + 1 case xs:string return 'str' case $e as element() return name($e) default return 'other'"));
  }

  /** A path starting at "(E, F)", "E | F", "E except F" or an if starts at a let variable bound to it. */
  @Test
  public void pathFromEvaluatedExpression() throws Exception {
    assertEquals("b2 b2 b3 b3", query("let $a := DOC//book[author], $c := DOC//book[price > 50] return "
        + "(($a except $c)/@id/string(), ($a[2], $c[2])/@id/string(), (if ($a) then $c else $a)[2]/@id/string())"));
  }

  /** A function-call step over fn:doc() reads the steps before it bound to a let: the source path holds doc() alone. */
  @Test
  public void functionStepOverDoc() throws Exception {
    assertEquals("T2 title price", query("(DOC//book[2]/title/string(), DOC//book[1]/(title | price)/name())"));
  }

  /** A positional predicate after // over a streamed variable counts per parent (the step clone keeps it positional). */
  @Test
  public void positionalPredicateOverStreamedVariable() throws Exception {
    assertEquals("C2", query("for $d in DOC/bib return ($d//author[2]/text(), count($d//author[1]))"));
  }

  /** A where clause with a predicate over a streamed variable's path is not pushed into the stream, which cannot evaluate it. */
  @Test
  public void wherePredicateOverStreamedVariable() throws Exception {
    assertEquals("b2", query("for $b in DOC//book where $b/author[. = 'B'] return $b/@id/string()"));
    assertEquals("b2", query("for $b in DOC//book let $a := $b/author[2] where $a return $b/@id/string()"));
  }

  /** A variable from outside read twice in a streamed where clause is one parameter of its function. */
  @Test
  public void variableTwiceInStreamedWhere() throws Exception {
    assertEquals("b2", query("let $s := '2' for $b in DOC//book "
        + "where ends-with($b/title, $s) or starts-with($b/editor, upper-case($s)) return $b/@id/string()"));
  }

  /** "@*" and a further attribute path on one streamed node: the attributes taken from the other path's read are not matched again. */
  @Test
  public void attributePathsOverStreamedVariable() throws Exception {
    assertEquals("3 3 3", query("for $b in DOC//book return count(($b/@*, $b/@year))"));
  }

  /** The content of computed document, comment and PI constructors is bound to let variables, as other constructors'. */
  @Test
  public void computedConstructorsOverContextItem() throws Exception {
    assertEquals("T1<r><!--b2--><?p b3?></r>", query("document { //book[1]/title }/title/string(), "
        + "<r>{comment { string(//book[2]/@id) }}{processing-instruction p { string(//book[3]/@id) }}</r>", "-s", file));
  }

  /** An undeclared prefix is reported with the error code and the prefix that the analyzer passes. */
  @Test
  public void undeclaredPrefixMessage() throws Exception {
    String err = query(2, "declare option zz:o 'v'; 1");
    assertTrue(err, err.contains("[err:XPST0081][line 1, column 16]The namespace prefix zz is not declared."));
  }

  /** A one-step path that matches nothing is typed optional, not exactly one: its let and constructors stay. */
  @Test
  public void emptySingleStepPath() throws Exception {
    assertEquals("0<r/><r a=\"\"/>", query("let $v := /zz return count($v), <r>{zz}</r>, <r a=\"{id}\"/>", "-s", file));
  }

  /** A source file given to a query that does not use the context item is not bound to it. */
  @Test
  public void contextItemUnused() throws Exception {
    assertEquals("0", query("let $v := DOC/zz return count($v)", "-s", file));
  }

  /** A path starting at fn:root($v) starts at a let variable bound to the call, as at other calls. */
  @Test
  public void pathFromRootOfVariable() throws Exception {
    assertEquals("3 bib", query("for $b in DOC//book[1] return (count(root($b)//book), name(root($b)/*))"));
  }

  /** A function called from the query body with arguments of other types gets a variant per argument type. */
  @Test
  public void functionCalledWithArgumentsOfOtherTypes() throws Exception {
    assertEquals("<r>[1][x]</r>", query("declare function local:label($v) { concat('[', $v, ']') }; <r>{local:label(1)}{local:label('x')}</r>"));
  }

  /** ".." from an attribute or a text node is typed as an element, so steps after it are not statically empty. */
  @Test
  public void parentOfAttributeAndText() throws Exception {
    assertEquals("1994 b2", query("DOC//book[1]/@id/../@year/string(), DOC//title[. = 'T2']/text()/../../@id/string()"));
  }

  /** A path starting at a parenthesized path, "(P)/s", starts at a let variable bound to it. */
  @Test
  public void pathFromParenthesizedPath() throws Exception {
    assertEquals("3 T2", query("count((DOC/bib)/book), ((DOC//book)/title)[2]/string()"));
  }

  /** An order key over a single-valued prolog variable and the tuple's own value still orders the tuples. */
  @Test
  public void orderKeyWithSingleValuedVariable() throws Exception {
    assertEquals("T3 T1 T2", query("declare variable $k := count(DOC//book); "
        + "for $b in DOC//book order by $b/price * $k descending, $b/title return string($b/title)"));
  }

  /** Paths beside a call of a function with an atomic result type are still projected. */
  @Test
  public void pathBesideAtomicFunctionCall() throws Exception {
    assertEquals("b1 b3", query("declare function local:f($x) as xs:string { string($x) }; "
        + "DOC/bib/book[local:f(title) = 'T1' or price > 80]/@id/string()"));
  }

  /** An enclosed expression after one that starts with attributes keeps all its items. */
  @Test
  public void enclosedExpressionAfterAttributes() throws Exception {
    assertEquals("<e x=\"1\">60T1 1994</e>", query("for $b in DOC/bib/book where $b/@id = 'b1' "
        + "return <e>{attribute x {1}, data($b/price)}{data($b/title), data($b/@year)}</e>"));
  }

  /** A query body may start with a step named "xquery". */
  @Test
  public void queryStartingWithXqueryStep() throws Exception {
    assertEquals("3", query("xquery, count(//book)", "-s", file));
  }
}
