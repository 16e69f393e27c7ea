/*
 * Drives the schema-aware command-line entry points and the underlying validation, query and
 * projection API against resource files under /saxonica and small inline schemas. Each test body
 * goes through run, which points System.out and System.err at the out and err buffers, calls the
 * body through Licensed.run, and restores the streams even when the body throws. Results are
 * checked in three ways: from the captured text, from a System.exit status turned into an
 * exception, or from values the query API returns.
 */
package com.ellefen.xquery.saxonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.saxon.AugmentedSource;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.MutableNodeInfo;
import com.ellefen.xquery.saxon.om.Validation;
import com.ellefen.xquery.saxon.query.DynamicQueryContext;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.query.StaticQueryContext;
import com.ellefen.xquery.saxon.query.XQueryExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.extra.Projector;
import com.ellefen.xquery.saxonica.schema.SchemaModelLoader;
import com.ellefen.xquery.saxonica.validate.InSituValidator;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The schema-aware command-line tools, run behind the Saxon-SA licence check on small files. */
public class SchemaAwareToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * Turns a classpath resource into a file path for the command lines. File(URI) accepts only a
   * file: URI, so the resources must sit in a directory, not inside a jar.
   */
  private static String file(String name) throws Exception {
    return new File(SchemaAwareToolsTest.class.getResource("/saxonica/" + name).toURI()).getPath();
  }

  /** Runs the body licensed, with System.out and System.err captured. */
  private void run(Licensed.Body<Object> body) throws Exception {
    // The tools' main methods print to the System streams rather than to an injected stream, so
    // the global streams are swapped for the duration of the body.
    PrintStream oldOut = System.out, oldErr = System.err;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      Licensed.run(body);
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
  }

  /** Builds xml, validated strictly against a schema made of the given top-level components. */
  private static DocumentInfo validated(String components, String xml) throws Exception {
    // The given components are wrapped in one xs:schema element with no target namespace, so the
    // root element of xml must be in no namespace.
    SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    config.addSchemaSource(new StreamSource(new StringReader(
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + components + "</xs:schema>")), null);
    AugmentedSource source = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(xml)));
    // Under STRICT validation, buildDocument throws ValidationException for an invalid instance;
    // emptyChoiceAllowsNothing relies on that.
    source.setSchemaValidationMode(Validation.STRICT);
    return config.buildDocument(source);
  }

  @Test
  public void validateReportsInvalidDocument() throws Exception {
    // Validate ends with exit code 2 when a document is invalid; the exit is caught here
    SecurityManager old = System.getSecurityManager();
    // This manager allows every permission but turns System.exit into a SecurityException that
    // carries the status, so the test survives the exit and can read its code; the old manager is
    // restored in finally.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(java.security.Permission perm) { }
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      // good.xml comes before bad.xml. The log checks below show that Validate goes on after
      // bad.xml fails and counts both documents before it exits with status 2.
      run(() -> { Validate.main(new String[] {"-xsd:" + file("order.xsd"), "-t", file("good.xml"), file("bad.xml")}); return null; });
      fail("no exit");
    } catch (SecurityException e) {
      assertEquals("exit 2", e.getMessage());
    } finally {
      System.setSecurityManager(old);
    }
    String log = err.toString("UTF-8");
    assertTrue(log, log.contains("Validation error on line 1 column 36 of bad.xml"));
    assertTrue(log, log.contains("Value \"500\" contravenes the maxInclusive facet \"99\" of the type of attribute qty"));
    assertTrue(log, log.contains("Validation successful"));
    assertTrue(log, log.contains("1 valid document; 1 invalid document"));
  }

  @Test
  public void transformRunsSchemaAwareStylesheet() throws Exception {
    // the template matches only a document validated against order.xsd
    run(() -> { Transform.main(new String[] {"-val:strict", "-s:" + file("good.xml"), "-xsl:" + file("order.xsl")}); return null; });
    // trim drops the line end or indentation around the value, so only the text produced by the
    // stylesheet is compared.
    assertEquals("12", out.toString("UTF-8").trim());
  }

  @Test
  public void queryImportsSchemaAndValidates() throws Exception {
    run(() -> { Query.main(new String[] {"-q:" + file("order.xq")}); return null; });
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("<total typed=\"true\">12</total>"));
  }

  @Test
  public void schemaModelWrittenAndLoaded() throws Exception {
    File scm = tmp.newFile("order.scm");
    run(() -> {
      // -scmout writes the compiled schema model to scm. SchemaModelLoader then loads that file
      // and validates a document by URI: it returns normally for good.xml and throws
      // ValidationException for bad.xml instead of exiting.
      Validate.main(new String[] {"-xsd:" + file("order.xsd"), "-scmout:" + scm});
      SchemaModelLoader.main(new String[] {scm.getPath(), new File(file("good.xml")).toURI().toString()});
      try {
        SchemaModelLoader.main(new String[] {scm.getPath(), new File(file("bad.xml")).toURI().toString()});
        fail("bad.xml validated");
      } catch (ValidationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive facet \"99\""));
      }
      return null;
    });
    // This check confirms that the facet which rejected bad.xml was written into the model file
    // itself.
    assertTrue(new String(Files.readAllBytes(scm.toPath()), "UTF-8").contains("<scm:maxInclusive value=\"99\"/>"));
  }

  @Test
  public void modelParticleWithoutMaxOccursAllowsOne() throws Exception {
    // a particle of the schema model that states minOccurs only occurs at most once
    File xsd = tmp.newFile("r.xsd"), scm = tmp.newFile("r.scm"), xml = tmp.newFile("r.xml");
    Files.write(xsd.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>"
        + "<xs:all><xs:element name='a'/><xs:element name='b' minOccurs='0'/></xs:all></xs:complexType></xs:element></xs:schema>").getBytes("UTF-8"));
    Files.write(xml.toPath(), "<r><a/><a/></r>".getBytes("UTF-8"));
    run(() -> {
      Validate.main(new String[] {"-xsd:" + xsd, "-scmout:" + scm});
      String model = new String(Files.readAllBytes(scm.toPath()), "UTF-8");
      // Removing every maxOccurs="1" leaves those particles with minOccurs only. The loader must
      // then supply an upper bound of one, so the two a elements in r.xml must fail.
      Files.write(scm.toPath(), model.replace(" maxOccurs=\"1\"", "").getBytes("UTF-8"));
      try {
        SchemaModelLoader.main(new String[] {scm.getPath(), xml.toURI().toString()});
        fail("two a elements validated");
      } catch (ValidationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Element <a> exceeds limits defined in xs:all group"));
      }
      return null;
    });
  }

  /**
   * The test passes when addSchemaSource returns without an exception; no output is checked.
   */
  @Test
  public void redefinedGroupRefersToAnotherGroup() throws Exception {
    // the redefined group g refers to itself and to the group h of the redefined schema
    run(() -> { new SchemaAwareConfiguration().addSchemaSource(new StreamSource(new File(file("redefine.xsd")))); return null; });
  }

  @Test
  public void inSituValidatorAnnotatesTree() throws Exception {
    // as InSituValidator.main does, on books.xml (which names order.xsd by xsi:noNamespaceSchemaLocation)
    run(() -> {
      Configuration config = new SchemaAwareConfiguration();
      // The cast to MutableNodeInfo below requires the tree built under this model to be mutable,
      // because InSituValidator annotates the existing nodes in place.
      config.setTreeModel(0);
      DocumentInfo doc = config.buildDocument(new StreamSource(new File(file("books.xml"))));
      XQueryExpression typed = new StaticQueryContext(config).compileQuery("data(//item[2]/@qty) instance of xs:integer");
      DynamicQueryContext context = new DynamicQueryContext(config);
      context.setContextItem(doc);
      // Before validation, the attribute is untyped and the test is false. The same compiled
      // expression and context are evaluated again after validate, so the only change is the type
      // annotations added to the tree.
      assertEquals(Boolean.FALSE, typed.evaluateSingle(context));
      new InSituValidator((MutableNodeInfo) doc, 1).validate();
      assertEquals(Boolean.TRUE, typed.evaluateSingle(context));
      // The attribute value is unchanged by the annotation: validation adds types, not new
      // content.
      assertTrue(QueryResult.serialize(doc).contains("<item qty=\"7\"/>"));
      return null;
    });
  }

  @Test
  public void copyModifyOfOriginalChangesNothing() throws Exception {
    // the modify clause deletes a node of the context document, not of the copy
    run(() -> {
      Configuration config = new SchemaAwareConfiguration();
      config.setTreeModel(0);
      DocumentInfo doc = config.buildDocument(new StreamSource(new File(file("books.xml"))));
      StaticQueryContext env = new StaticQueryContext(config);
      env.setUpdatingEnabled(true);
      DynamicQueryContext context = new DynamicQueryContext(config);
      context.setContextItem(doc);
      try {
        // Only the copy $c may be modified, so deleting a node reachable from the context item
        // must fail with XUDY0014 instead of changing the document.
        env.compileQuery("copy $c := <x/> modify delete node //item[1] return $c").evaluateSingle(context);
        fail("no XUDY0014");
      } catch (XPathException e) {
        assertEquals("XUDY0014", e.getErrorCodeLocalPart());
      }
      // A count of 2 items confirms that the rejected update left the original tree untouched.
      assertEquals(2, ((Number) env.compileQuery("count(//item)").evaluateSingle(context)).intValue());
      return null;
    });
  }

  @Test
  public void nilledElementGetsNoDefault() throws Exception {
    // mixed content with no children and a default value: a nilled element stays empty and valid
    run(() -> {
      Configuration config = new SchemaAwareConfiguration();
      config.addSchemaSource(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
          + "<xs:element name='e' nillable='true' default='x'><xs:complexType mixed='true'/></xs:element></xs:schema>")));
      AugmentedSource source = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(
          "<e xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:nil='true'/>")));
      source.setSchemaValidationMode(1);
      // An empty string value shows that the default x was not supplied to the nilled element.
      assertEquals("", config.buildDocument(source).getStringValue());
      return null;
    });
  }

  @Test
  public void projectorKeepsOnlyQueriedNodes() throws Exception {
    // as Projector.main does, on courses.xml
    String uri = new File(file("courses.xml")).toURI().toString();
    run(() -> {
      Configuration config = new SchemaAwareConfiguration();
      StaticQueryContext context = new StaticQueryContext(config);
      context.setBaseURI(uri);
      XQueryExpression xp = context.compileQuery("doc('" + uri + "')//course");
      // The path map of the compiled query gives the nodes that doc(uri)//course needs, and the
      // configuration turns them into a filter that must be a Projector.
      ProxyReceiver filter = config.makeDocumentProjector(xp.getPathMap().getRootForDocument(uri));
      assertTrue(filter instanceof Projector);
      AugmentedSource source = AugmentedSource.makeAugmentedSource(new StreamSource(uri));
      // With the filter on the source, buildDocument keeps only the nodes on the query's paths.
      // Because whole course elements are returned, their id attributes and title children
      // survive.
      source.addFilter(filter);
      DocumentInfo doc = config.buildDocument(source);
      // Whitespace before each tag is removed so that indentation in the source file does not
      // affect the comparison.
      String xml = QueryResult.serialize(doc).replaceAll("\\s+<", "<");
      assertEquals("<course id=\"c1\"><title>Math</title></course><course id=\"c2\"><title>Art</title></course>", xml);
      // main0: source file, "xpath", expression
      Projector.main0(new String[] {file("courses.xml"), "xpath", "//course/title"});
      return null;
    });
    // main0 for //course/title keeps each course only as the ancestor of title, without its id
    // attribute. endsWith skips the XML declaration and anything printed before it.
    String projected = out.toString("UTF-8").replaceAll("\\s+<", "<");
    assertTrue(projected, projected.endsWith("?><course><title>Math</title></course><course><title>Art</title></course>"));
  }

  @Test
  public void emptyChoiceAllowsNothing() throws Exception {
    run(() -> {
      try {
        // A choice with no particles cannot be satisfied, so the sequence stays incomplete even
        // though a is present.
        validated("<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='a'/><xs:choice/></xs:sequence>"
            + "</xs:complexType></xs:element>", "<r><a/></r>");
        fail("an empty choice was satisfied");
      } catch (ValidationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("The content of element <r> is incomplete"));
      }
      return null;
    });
  }

  @Test
  public void qnameContentWithSpacesHasTypedValue() throws Exception {
    run(() -> {
      // Validation collapses the spaces around p:x and resolves the prefix through the in-scope
      // namespace p, so the typed value's namespace URI is urn:p.
      DocumentInfo doc = validated("<xs:simpleType name='q'><xs:restriction base='xs:QName'/></xs:simpleType>"
          + "<xs:element name='r' type='q'/>", "<r xmlns:p='urn:p'> p:x </r>");
      DynamicQueryContext context = new DynamicQueryContext(doc.getConfiguration());
      context.setContextItem(doc);
      assertEquals("urn:p", new StaticQueryContext(doc.getConfiguration())
          .compileQuery("namespace-uri-from-QName(data(/r))").evaluateSingle(context).toString());
      return null;
    });
  }
}
