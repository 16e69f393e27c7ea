package com.ellefen.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Query command line: a FLWOR over an XML file, its plan, and the product licence check. */
public class QueryTest {

  static final String FLWOR = "{for $b in /books/book where $b/price > 20 return <t y=\"{$b/@year}\">{$b/title/text()}</t>}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int query(String... args) {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return query.doQuery(args);
  }

  private String books() throws Exception {
    File xml = tmp.newFile("books.xml");
    Files.write(xml.toPath(), ("<books><book year='2001'><title>A</title><price>10</price></book>"
        + "<book year='1999'><title>B</title><price>30</price></book>"
        + "<book year='2005'><title>C</title><price>25</price></book></books>").getBytes(StandardCharsets.UTF_8));
    return xml.getPath();
  }

  @Test
  public void flworOverXmlFile() throws Exception {
    String xml = books();
    assertEquals(Integer.valueOf(0), Licensed.run(() -> query("-s", xml, FLWOR)));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><t y=\"1999\">B</t><t y=\"2005\">C</t>", out.toString("UTF-8"));
  }

  @Test
  public void explainPlan() throws Exception {
    assertEquals(Integer.valueOf(0), Licensed.run(() -> query("-e", "xml", FLWOR)));
    String plan = out.toString("UTF-8");
    assertTrue(plan, plan.contains("<plan>") && plan.contains("<executionPlan") && plan.contains("JoinLetTagPhysOpImpl"));
    out.reset();
    assertEquals(Integer.valueOf(0), Licensed.run(() -> query("-e", "xhtml", FLWOR)));
    assertTrue(out.toString("UTF-8").contains("<html xmlns=\"http://www.w3.org/1999/xhtml\">"));
  }

  /** Both plan formats show the query's own text: path steps, where condition, doc() URI. */
  @Test
  public void explainPlanShowsTheQueryText() throws Exception {
    String xml = books();
    File flwor = tmp.newFile("q1.xq");
    File recursive = tmp.newFile("q2.xq");
    Files.write(flwor.toPath(), "for $b in /books/book where $b/price < 100 order by $b/title return $b/title".getBytes(StandardCharsets.UTF_8));
    Files.write(recursive.toPath(), ("declare variable $max external; declare function local:f($n) { if ($n le 0) then () else ($n, local:f($n - 1)) };"
        + " for $b in doc('books.xml')/books/book where $b/price < $max return <r>{$b/title, local:f(2)}</r>").getBytes(StandardCharsets.UTF_8));
    for (String format : new String[] { "xml", "xhtml" }) {
      out.reset();
      assertEquals(Integer.valueOf(0), Licensed.run(() -> query("-s", xml, "-e", format, flwor.getPath())));
      String plan = out.toString("UTF-8").replace("&lt;", "<");
      assertTrue(plan, plan.contains("$ellefen-context-item/books/book") && plan.contains("/price < 100"));
      out.reset();
      assertEquals(Integer.valueOf(0), Licensed.run(() -> query("-e", format, recursive.getPath())));
      plan = out.toString("UTF-8").replace("&lt;", "<");
      assertTrue(plan, plan.contains("doc(\"books.xml\")/books/book") && plan.contains("/price < $"));
    }
  }

  /** A typed let over a path from several items: one price in all satisfies "+", though the last book has none. */
  @Test
  public void typedPathOverSeveralItems() throws Exception {
    File xml = tmp.newFile("shelf.xml");
    Files.write(xml.toPath(), "<books><book><price>10</price></book><book/></books>".getBytes(StandardCharsets.UTF_8));
    String q = "{let $b := doc('" + xml.toURI() + "')/books/book let $p as element(price)+ := $b/price return count($p)}";
    int rc = Licensed.run(() -> query(q));
    assertEquals(err.toString("UTF-8"), 0, rc);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>1", out.toString("UTF-8"));
  }

  /** The product's own check runs and refuses: the query ends with EX0072. */
  @Test
  public void withoutLicence() throws Exception {
    String xml = books();
    assertNotEquals(Integer.valueOf(0), Licensed.schemaAwareOnly(() -> query("-s", xml, FLWOR)));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("EX0072"));
    assertEquals("", out.toString("UTF-8"));
  }

  @Test
  public void parametersAndSerialization() throws Exception {
    String query = "{declare variable $s external; declare variable $n external; <r n='{$n + 1}'>{$s}</r>}";
    assertEquals(Integer.valueOf(0), Licensed.run(() -> query(query, "s=x", "#n=41", "!omit-xml-declaration=yes")));
    assertEquals("<r n=\"42\">x</r>", out.toString("UTF-8"));
  }

  /** XML names are case-sensitive: an attribute named XMLNS declares no namespace. */
  @Test
  public void upperCaseXmlnsIsAnAttribute() throws Exception {
    assertEquals(Integer.valueOf(0), Licensed.run(() -> query("{count(<a XMLNS='urn:x'><b/></a>/b)}", "!omit-xml-declaration=yes")));
    assertEquals("1", out.toString("UTF-8"));
  }

  @Test
  public void badOptionsPrintUsage() throws Exception {
    assertEquals(2, query("-zz", "q.xq"));
    assertTrue(err.toString("UTF-8").contains("Usage:"));
    err.reset();
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{1}", "=5")));
    assertTrue(err.toString("UTF-8").contains("Bad param=value pair"));
  }

  @Test
  public void queryErrorsPrintTheirMessage() throws Exception {
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{for $x in (1,2) retrun $x}")));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[err:XPST0003][line 1, column 17]Unexpected token \"retrun\""));
    err.reset();
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{'a' + 1}")));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[err:XPTY0004]Arithmetic operator is not defined"));
    err.reset();
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{(# ellefen:foo #) {1}}")));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[line 1, column 4]Unsupported pragma name foo."));
    err.reset();
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{element {\"1a\"} {}}")));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[err:XQDY0074][line 1, column 10]Invalid local name 1a."));
    err.reset();
    assertEquals(Integer.valueOf(2), Licensed.run(() -> query("{declare default collation \"http://foo/bar\"; 1}")));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[err:XQST0038][line 1, column 27]Unknown collation http://foo/bar."));
  }

  /** Element content, which has no quote, is written escaped also with assertions enabled. */
  @Test
  public void elementContentSerializedWithAssertions() throws Exception {
    List<URL> urls = new ArrayList<>();
    for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
      urls.add(new File(path).toURI().toURL());
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    loader.setDefaultAssertionStatus(true);
    Class<?> buffer = loader.loadClass("com.ellefen.xquery.util.FastStringBuffer");
    Object b = buffer.getConstructor(int.class).newInstance(16);
    loader.loadClass("com.ellefen.xquery.expr.SerializeExpressionVisitor").getMethod("appendCharacterContent", buffer, String.class, char.class)
        .invoke(null, b, "a<b\"{", (char) 0xffff);
    assertEquals("a&lt;b\"{{", b.toString());
  }

  /** A namespace visitor made without an analyzer reports a prefix declared twice in the prolog as the static error. */
  @Test
  public void prologPrefixDeclaredTwiceWithoutAnalyzer() throws Exception {
    String message = Licensed.run(() -> {
      try {
        new NamespaceScopeVisitor().scopeNamespaces(new NamespaceContextImpl(),
            new Parser().parse("declare namespace p = 'a'; declare namespace p = 'b'; 1"));
        return null;
      } catch (XQueryException e) {
        return e.getMessage();
      }
    });
    assertTrue(message, message.contains("[err:XQST0033]The namespace prefix p is declared more than once."));
  }
}
