package com.ellefen.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
}
