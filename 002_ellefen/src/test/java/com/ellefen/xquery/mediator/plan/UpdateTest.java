package com.ellefen.xquery.mediator.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;
import com.ellefen.xquery.UpdatingURIResolverImpl;
import com.ellefen.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XQuery Update over an XML file, written back to disk by Query -u. */
public class UpdateTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int query(String... args) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return Licensed.run(() -> query.doQuery(args));
  }

  private File books() throws Exception {
    File xml = tmp.newFile("books.xml");
    Files.write(xml.toPath(), ("<books><book year='2001'><title>A</title><price>10</price></book>"
        + "<book year='1999'><title>B</title><price>30</price></book></books>").getBytes(StandardCharsets.UTF_8));
    return xml;
  }

  @Test
  public void updateWrittenBack() throws Exception {
    File xml = books();
    String doc = "doc('" + xml.toURI() + "')";
    String q = "{let $d := " + doc + "/books return ("
        + "insert node <book year='2010'><title>C</title></book> as last into $d, "
        + "delete node $d/book[1], "
        + "replace value of node $d/book[2]/price with 35, "
        + "rename node $d/book[2]/@year as 'published')}";
    int rc = query("-u", q);
    assertEquals(err.toString("UTF-8"), 0, rc);
    String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.endsWith("<books><book published=\"1999\"><title>B</title><price>35</price></book>"
        + "<book year=\"2010\"><title>C</title></book></books>"));
  }

  /**
   * An attribute with a computed name in a namespace declared nowhere in the query brings its namespace binding;
   * a path over a constructed element gives the nodes to insert.
   */
  @Test
  public void computedAttributeNameAndConstructedSource() throws Exception {
    File xml = books();
    String doc = "doc('" + xml.toURI() + "')";
    assertEquals(err.toString("UTF-8"), 0, query("-u", "{insert node attribute {QName('urn:w', 'w:k')} {'v'} into " + doc
        + "/books/book[1], replace node " + doc + "/books/book[2]/@year with attribute {QName('urn:z', 'z:y')} {'1'}, "
        + "insert node <x><note/></x>/note into " + doc + "/books}"));
    String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.endsWith("<books><book xmlns:w=\"urn:w\" year=\"2001\" w:k=\"v\"><title>A</title><price>10</price></book>"
        + "<book xmlns:z=\"urn:z\" z:y=\"1\"><title>B</title><price>30</price></book><note/></books>"));
  }

  /** fn:put is an updating expression beside the others, and writes a constructed node. */
  @Test
  public void putBesideOtherUpdates() throws Exception {
    File xml = books();
    File out = new File(tmp.getRoot(), "out.xml");
    String doc = "doc('" + xml.toURI() + "')";
    assertEquals(err.toString("UTF-8"), 0, query("-u", "{put(<list/>, '" + out.toURI() + "'), delete node " + doc + "/books/book[1]}"));
    assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).endsWith("<list/>"));
    assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).endsWith("<books><book year=\"1999\"><title>B</title><price>30</price></book></books>"));
  }

  /** A plus sign in the target file name is kept, not read as a space. */
  @Test
  public void putToFileNameWithPlus() throws Exception {
    File out = new File(tmp.getRoot(), "a+b.xml");
    assertEquals(err.toString("UTF-8"), 0, query("-u", "{put(<list/>, '" + out.toURI() + "')}"));
    assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).endsWith("<list/>"));
  }

  /** A target URI that cannot be resolved, written without a query location, is the FOUP0002 error. */
  @Test
  public void putToInvalidUriWithoutLocation() throws Exception {
    ExecutionContext ec = mock(ExecutionContext.class);
    when(ec.getUpdatingURIResolver()).thenReturn(UpdatingURIResolverImpl.Singleton);
    try {
      Licensed.run(() -> { BuiltInFunctionPhysOpImpl.FnPut.putToUrl(ec, null, "a%zz.xml", new Properties()); return null; });
      fail();
    } catch (XQueryException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("FOUP0002"));
    }
  }

  /** Without -u the updates stay in memory: the file is left as it was. */
  @Test
  public void withoutAutomaticUpdate() throws Exception {
    File xml = books();
    byte[] before = Files.readAllBytes(xml.toPath());
    assertEquals(0, query("{delete node doc('" + xml.toURI() + "')/books/book[1]}"));
    assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
  }

  /** An updating expression as a function argument is a static error. */
  @Test
  public void updatingExpressionNotAllowed() throws Exception {
    File xml = books();
    assertNotEquals(0, query("-u", "{count(delete node doc('" + xml.toURI() + "')/books/book[1])}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("XUST0001"));
  }

  /** Updates side by side at the top of the query, and a recursive updating function whose argument is computed. */
  @Test
  public void updateSequenceAndRecursiveFunction() throws Exception {
    File xml = books();
    String doc = "doc('" + xml.toURI() + "')";
    assertEquals(err.toString("UTF-8"), 0, query("-u", "{declare updating function local:strip($p as element()*) { if (empty($p)) then () "
        + "else (delete node $p[1], local:strip(subsequence($p, 2))) }; local:strip(" + doc + "//price), rename node " + doc + "/books/book[1] as 'first'}"));
    String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.endsWith("<books><first year=\"2001\"><title>A</title></first><book year=\"1999\"><title>B</title></book></books>"));
  }
}
