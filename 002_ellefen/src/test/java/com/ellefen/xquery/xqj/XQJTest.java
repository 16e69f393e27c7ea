/*
 * Exercises the javax.xml.xquery API as DDXQDataSource implements it: static context, external
 * variable binding, item and sequence types, reading results as XML, SAX, StAX and DOM, and the
 * vendor codes for misuse and closed objects. Each test runs its body through withConnection,
 * which opens one connection inside Licensed.run and closes it afterwards, closing everything made
 * from it. Error cases go through assertCode, which needs the call to throw an XQException with
 * the given vendor code. Serialized results pass through noDecl, so a leading XML declaration
 * doesn't affect comparisons.
 */
package com.ellefen.xquery.xqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** The XQJ API (javax.xml.xquery) through DDXQDataSource. */
public class XQJTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Three books with years 2001, 1999 and 2005 and titles A, B and C; filtering on year > 2000
   * gives A and C.
   */
  static final String BOOKS = "<books><book year='2001'><title>A</title></book><book year='1999'><title>B</title></book>"
      + "<book year='2005'><title>C</title></book></books>";

  /**
   * The body a test runs with an open connection; its return value becomes withConnection's.
   */
  interface Job<T> { T run(XQConnection connection) throws Exception; }

  /**
   * Each call gets a new data source and connection, closed in finally even when the body fails; a
   * body that closed the connection itself relies on a second close being allowed.
   */
  static <T> T withConnection(Job<T> job) throws Exception {
    return Licensed.run(() -> {
      XQConnection connection = new DDXQDataSource().getConnection();
      try {
        return job.run(connection);
      } finally {
        connection.close();
      }
    });
  }

  /**
   * Removes an XML declaration only at the very start, e.g. <?xml version="1.0"?><a/> gives <a/>;
   * text without one comes back unchanged.
   */
  static String noDecl(String xml) {
    return xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void xqjApi() throws Exception {
    withConnection(connection -> {
      XQMetaData meta = connection.getMetaData();
      // The metadata must report XQJ major version 1.
      assertEquals(1, meta.getXQJMajorVersion());

      // The changed static context is set back on the connection, so later expressions see prefix
      // p without declaring it.
      XQStaticContext context = connection.getStaticContext();
      context.declareNamespace("p", "urn:p");
      connection.setStaticContext(context);
      assertEquals("urn:p", connection.getStaticContext().getNamespaceURI("p"));
      XQExpression expression = connection.createExpression();
      // The serializer adds the xmlns:p declaration the element needs.
      assertEquals("<p:a xmlns:p=\"urn:p\">1</p:a>", noDecl(expression.executeQuery("<p:a>{1}</p:a>").getSequenceAsString(null)));

      // external variables and the context item, bound with data factory items and sequences
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n as xs:integer external;"
          + " declare variable $s external; for $b in books/book where $b/@year > $n return concat($b/title, string-join($s, '-'))");
      // The path books/book starts at the context item, so the context item is external alongside
      // n and s; sets are compared because the order isn't fixed.
      assertEquals(new HashSet<>(Arrays.asList(new QName("n"), new QName("s"), XQConstants.CONTEXT_ITEM)),
          new HashSet<>(Arrays.asList(prepared.getAllExternalVariables())));
      prepared.bindInt(new QName("n"), 2000, connection.createAtomicType(XQItemType.XQBASETYPE_INTEGER));
      prepared.bindSequence(new QName("s"), connection.createSequence(Arrays.asList(
          connection.createItemFromString("?", null), connection.createItemFromAtomicValue("7", connection.createAtomicType(XQItemType.XQBASETYPE_STRING))).iterator()));
      prepared.bindDocument(XQConstants.CONTEXT_ITEM, BOOKS, null, null);
      // Years above 2000 give titles A and C, and string-join of ? and 7 with - is ?-7, so the
      // result is A?-7 then C?-7, each an xs:string.
      XQResultSequence result = prepared.executeQuery();
      List<String> values = new ArrayList<>();
      while (result.next()) {
        assertEquals(XQItemType.XQBASETYPE_STRING, result.getItemType().getBaseType());
        values.add(result.getAtomicValue());
      }
      assertEquals(Arrays.asList("A?-7", "C?-7"), values);

      // result items written as XML, SAX, StAX and DOM
      XQSequence nodes = connection.createExpression().executeQuery("<r><e a='1'>x</e><e a='2'>y</e><e a='3'>z</e></r>/e");
      // Each of the three e elements is read by a different method, with next moving to it first.
      nodes.next();
      StringWriter xml = new StringWriter();
      nodes.writeItem(xml, null);
      assertEquals("<e a=\"1\">x</e>", noDecl(xml.toString()));
      nodes.next();
      List<String> sax = new ArrayList<>();
      nodes.writeItemToSAX(new DefaultHandler() {
        @Override public void startElement(String uri, String local, String qName, Attributes atts) {
          sax.add(local + "@" + atts.getValue("a"));
        }
      });
      assertEquals(Arrays.asList("e@2"), sax);
      nodes.next();
      XMLStreamReader stax = nodes.getItemAsStream();
      // The stream starts before the element, so events are skipped up to START_ELEMENT before the
      // attribute is read.
      while (stax.next() != XMLStreamConstants.START_ELEMENT) { }
      assertEquals("3", stax.getAttributeValue(null, "a"));
      // getElementText returns the text content and leaves the reader on the element's end tag.
      assertEquals("z", stax.getElementText());
      DOMResult dom = new DOMResult();
      // createSequence copies the result into a sequence that beforeFirst can rewind, which a
      // forward-only result refuses with XQJ0022.
      XQSequence copy = connection.createSequence(connection.createExpression().executeQuery("<r><e>y</e></r>"));
      copy.next();
      copy.writeItemToResult(dom);
      assertEquals("y", ((Element) dom.getNode()).getElementsByTagName("e").item(0).getTextContent());
      // Rewinding and reading the first item again returns it as a DOM node, the r element.
      copy.beforeFirst();
      copy.next();
      assertEquals("r", copy.getNode().getNodeName());

      // closing the connection closes everything made from it
      connection.close();
      // One close of the connection must close the expression, the prepared expression and both
      // sequences; withConnection's later close then meets a closed connection.
      assertTrue(connection.isClosed() && expression.isClosed() && prepared.isClosed() && result.isClosed() && nodes.isClosed());
      return null;
    });
  }

  /** A comment read through getItemAsStream gives its text, as StAX allows on a COMMENT event. */
  @Test
  public void commentThroughStax() throws Exception {
    withConnection(connection -> {
      XQResultSequence result = connection.createExpression().executeQuery("<a><!--note-->t</a>");
      result.next();
      XMLStreamReader stax = result.getItemAsStream();
      // Skips events until the comment; getText then gives its content without the comment
      // delimiters.
      while (stax.next() != XMLStreamConstants.COMMENT) { }
      assertEquals("note", stax.getText());
      return null;
    });
  }

  /** An empty element read through getItemAsStream has the empty string as its element text. */
  @Test
  public void emptyElementTextThroughStax() throws Exception {
    withConnection(connection -> {
      XQResultSequence result = connection.createExpression().executeQuery("<a/>");
      result.next();
      XMLStreamReader stax = result.getItemAsStream();
      while (stax.next() != XMLStreamConstants.START_ELEMENT) { }
      // An element with no content gives the empty string, not null.
      assertEquals("", stax.getElementText());
      return null;
    });
  }

  /**
   * A call expected to throw; it declares Exception so lambdas can call checked methods.
   */
  interface Call { void run() throws Exception; }

  /**
   * fail throws AssertionError, not XQException, so a call that doesn't throw is reported instead
   * of caught; a wrong code shows the exception's message.
   */
  static void assertCode(String code, Call call) throws Exception {
    try {
      call.run();
      fail("expected " + code);
    } catch (XQException e) {
      assertEquals(e.getMessage(), code, e.getVendorCode());
    }
  }

  /** Forward-only result sequences: an item is read once, only in order, and only while positioned on it. */
  @Test
  public void forwardOnlyRules() throws Exception {
    withConnection(connection -> {
      XQResultSequence result = connection.createExpression().executeQuery("(1, 2)");
      // Before the first next the sequence has no current item: XQJ0009.
      assertCode("XQJ0009", () -> result.getInt());
      assertTrue(result.next());
      assertEquals(1, result.getInt());
      // A forward-only sequence can't give the same item twice: XQJ0008.
      assertCode("XQJ0008", () -> result.getInt());
      // Moving back, including absolute positioning, is refused on a forward-only sequence with
      // XQJ0022.
      assertCode("XQJ0022", () -> result.beforeFirst());
      assertCode("XQJ0022", () -> result.absolute(1));
      assertTrue(result.next());
      assertEquals("2", noDecl(result.getItemAsString(null)));
      assertFalse(result.next());
      // After next has returned false there is again no current item: XQJ0009.
      assertCode("XQJ0009", () -> result.getItem());
      return null;
    });
  }

  /** Binding: undeclared names, values that do not match the declared type, unbound variables. */
  @Test
  public void bindingRules() throws Exception {
    withConnection(connection -> {
      XQPreparedExpression prepared = connection.prepareExpression(
          "declare variable $n as xs:integer external; declare variable $m external; $n + $m");
      prepared.bindInt(new QName("m"), 1, null);
      // With only m bound, n is still unbound, so execution fails with XQJ0091.
      assertCode("XQJ0091", () -> prepared.executeQuery().next());
      // A name the query doesn't declare, and the context item it doesn't use, are both refused
      // with XQJ0036.
      assertCode("XQJ0036", () -> prepared.bindInt(new QName("k"), 1, null));
      assertCode("XQJ0036", () -> prepared.bindString(XQConstants.CONTEXT_ITEM, "x", null));
      // A string for the xs:integer variable is rejected at bind time with XQJ0089, and a null
      // item with XQJ0011.
      assertCode("XQJ0089", () -> prepared.bindString(new QName("n"), "x", null));
      assertCode("XQJ0011", () -> prepared.bindItem(new QName("n"), null));
      // The earlier binding of m survives the failed binds, and a long is accepted for xs:integer,
      // so 41 + 1 gives 42.
      prepared.bindLong(new QName("n"), 41, null);
      XQResultSequence result = prepared.executeQuery();
      assertTrue(result.next());
      assertEquals(42, result.getInt());
      return null;
    });
  }

  /** Item and sequence types from the data factory: only well-formed types are made. */
  @Test
  public void typeRules() throws Exception {
    withConnection(connection -> {
      // A null item type is allowed only with the empty occurrence; otherwise the code is XQJ0069.
      assertCode("XQJ0069", () -> connection.createSequenceType(null, XQSequenceType.OCC_EXACTLY_ONE));
      assertEquals(XQSequenceType.OCC_EMPTY, connection.createSequenceType(null, XQSequenceType.OCC_EMPTY).getItemOccurrence());
      // 99 is not an occurrence constant: XQJ0028.
      assertCode("XQJ0028", () -> connection.createSequenceType(connection.createItemType(), 99));
      // xs:anyType is not atomic, so no atomic type is made from it (XQJ0033), and an atomic type
      // can't be a document's element type (XQJ0037).
      assertCode("XQJ0033", () -> connection.createAtomicType(XQItemType.XQBASETYPE_ANYTYPE));
      assertCode("XQJ0037", () -> connection.createDocumentElementType(connection.createAtomicType(XQItemType.XQBASETYPE_INT)));
      // A plain node() type has no base type; asking for one gives XQJ0077.
      assertCode("XQJ0077", () -> connection.createNodeType().getBaseType());
      XQResultSequence result = connection.createExpression().executeQuery("(1, <a/>)");
      result.next();
      // 1 is an xs:integer; the element a is not, but it matches element(a, xs:anyType).
      assertTrue(result.instanceOf(connection.createAtomicType(XQItemType.XQBASETYPE_INTEGER)));
      result.next();
      assertFalse(result.instanceOf(connection.createAtomicType(XQItemType.XQBASETYPE_INTEGER)));
      assertTrue(result.instanceOf(connection.createElementType(new QName("a"), XQItemType.XQBASETYPE_ANYTYPE)));
      return null;
    });
  }

  /** Closing: each closed object refuses further use with its own error, and closing again is allowed. */
  @Test
  public void closingRules() throws Exception {
    withConnection(connection -> {
      XQExpression expression = connection.createExpression();
      XQResultSequence result = expression.executeQuery("(1, 2)");
      assertTrue(result.next());
      XQItem current = result.getItem();
      // Closing the expression also closes its result sequence and the item taken from it.
      expression.close();
      assertTrue(result.isClosed() && current.isClosed());
      // Each closed object reports its own code: sequence XQJ0007, item XQJ0010, expression
      // XQJ0012; closing the expression a second time throws nothing.
      assertCode("XQJ0007", () -> result.next());
      assertCode("XQJ0010", () -> current.getInt());
      assertCode("XQJ0012", () -> expression.executeQuery("1"));
      expression.close();

      XQPreparedExpression prepared = connection.prepareExpression("1");
      XQResultSequence first = prepared.executeQuery();
      // A second executeQuery closes the first result, while the new result stays readable.
      XQResultSequence second = prepared.executeQuery();
      assertTrue(first.isClosed() && second.next());
      prepared.close();
      // A closed prepared expression refuses both execution and listing its variables with
      // XQJ0006.
      assertCode("XQJ0006", () -> prepared.executeQuery());
      assertCode("XQJ0006", () -> prepared.getAllExternalVariables());

      XQItem item = connection.createItemFromInt(5, null);
      item.close();
      // An item made directly from the connection has its own close and its own code, XQJ0024.
      assertCode("XQJ0024", () -> item.getInt());
      connection.close();
      // A closed connection refuses even reading the static context with XQJ0001; the close after
      // it, and withConnection's, must both succeed.
      assertCode("XQJ0001", () -> connection.createExpression());
      assertCode("XQJ0001", () -> connection.getStaticContext());
      connection.close();
      return null;
    });
  }

  /** An external variable declared without type gets the whole bound document, not only the children of its root. */
  @Test
  public void untypedDocumentVariable() throws Exception {
    withConnection(connection -> {
      // The path begins at books, so it matches only if $d is the document node itself; year >
      // 2000 gives A and C.
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $d external; $d/books/book[@year > 2000]/title/string()");
      prepared.bindDocument(new QName("d"), BOOKS, null, null);
      assertEquals("A C", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  /** An external variable declared without type (item()*) takes a processing instruction. */
  @Test
  public void untypedProcessingInstructionVariable() throws Exception {
    withConnection(connection -> {
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $v external; name($v)");
      // The processing instruction comes from another query's result and is bound as an item;
      // name() of <?t d?> is t.
      XQResultSequence pi = connection.createExpression().executeQuery("<?t d?>");
      pi.next();
      prepared.bindItem(new QName("v"), pi.getItem());
      assertEquals("t", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  /** A document bound from a JDK StAXSource. */
  @Test
  public void staxSourceDocumentVariable() throws Exception {
    withConnection(connection -> {
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $d external; $d//@year/string()");
      // The StAXSource wraps a JDK StAX reader over BOOKS; all three years come back in document
      // order.
      prepared.bindDocument(new QName("d"), new javax.xml.transform.stax.StAXSource(
          javax.xml.stream.XMLInputFactory.newInstance().createXMLStreamReader(new java.io.StringReader(BOOKS))), null);
      assertEquals("2001 1999 2005", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  /** Dates, times and durations are returned by getObject as javax.xml.datatype values. */
  @Test
  public void calendarAndDurationObjects() throws Exception {
    withConnection(connection -> {
      XQResultSequence result = connection.createExpression().executeQuery("xs:date('2020-01-02'), xs:dayTimeDuration('PT5H')");
      result.next();
      // getObject gives an XMLGregorianCalendar for xs:date and a Duration for xs:dayTimeDuration,
      // so their fields can be read directly.
      assertEquals(2020, ((javax.xml.datatype.XMLGregorianCalendar) result.getObject()).getYear());
      result.next();
      assertEquals(5, ((javax.xml.datatype.Duration) result.getObject()).getHours());
      return null;
    });
  }

  /** Durations the JDK's DatatypeFactory makes (subclasses of its DurationImpl on Java 17) bind as the kind their fields give. */
  @Test
  public void factoryDurationSubclasses() throws Exception {
    withConnection(connection -> {
      javax.xml.datatype.DatatypeFactory factory = javax.xml.datatype.DatatypeFactory.newInstance();
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $d external; $d instance of xs:dayTimeDuration, string($d)");
      // The factory's day-time duration must bind as xs:dayTimeDuration and keep its lexical form
      // P1DT2H.
      prepared.bindObject(new QName("d"), factory.newDurationDayTime("P1DT2H"), null);
      assertEquals("true P1DT2H", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  /** The zero duration binds as xs:duration PT0S. */
  @Test
  public void zeroDuration() throws Exception {
    withConnection(connection -> {
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $d external; $d eq xs:duration('PT0S')");
      // A duration with every field zero must compare equal to PT0S with eq.
      prepared.bindObject(new QName("d"), javax.xml.datatype.DatatypeFactory.newInstance().newDuration("PT0S"), null);
      assertEquals("true", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  /** newDuration(millis) writes zero years and months (P0Y0M1DT...): it still becomes xs:dayTimeDuration P1D. */
  @Test
  public void durationWithZeroYearsAndMonths() throws Exception {
    withConnection(connection -> {
      // 86400000 ms is exactly one day, so the value is P1D and its type xs:dayTimeDuration
      // despite the zero year and month fields.
      XQItem item = connection.createItemFromObject(javax.xml.datatype.DatatypeFactory.newInstance().newDuration(86400000L), null);
      assertEquals(XQItemType.XQBASETYPE_DAYTIMEDURATION, item.getItemType().getBaseType());
      assertEquals("P1D", item.getAtomicValue());
      return null;
    });
  }

  /** static-base-uri() in a query is the base URI the static context reports, the working directory when unset. */
  @Test
  public void staticBaseUri() throws Exception {
    withConnection(connection -> {
      // Whatever base URI the static context reports, the query must see the same one.
      assertEquals(connection.getStaticContext().getBaseURI(), noDecl(connection.createExpression().executeQuery("static-base-uri()").getSequenceAsString(null)));
      return null;
    });
  }

  /** A year before 1 AD keeps its number: xs:date('-0044-03-15') is 44 BC, year -44 in XMLGregorianCalendar. */
  @Test
  public void calendarBeforeCommonEra() throws Exception {
    withConnection(connection -> {
      XQResultSequence result = connection.createExpression().executeQuery("xs:date('-0044-03-15')");
      result.next();
      // toXMLFormat must give back the same lexical form, so the year stays -44 rather than moving
      // to another numbering.
      assertEquals("-0044-03-15", ((javax.xml.datatype.XMLGregorianCalendar) result.getObject()).toXMLFormat());
      return null;
    });
  }

  @Test
  public void itemToFileNamedWithSpace() throws Exception {
    // The file doesn't exist yet, and the space in its name becomes %20 in the file URI.
    File file = new File(tmp.getRoot(), "a b.xml");
    withConnection(connection -> {
      // The StreamResult gets a URI string, so writing must decode %20 to reach the file a b.xml
      // that is read back.
      connection.createItemFromDocument("<a/>", null, null).writeItemToResult(new StreamResult(file.toURI().toString()));
      return null;
    });
    // The written file is read as UTF-8 and must hold only the a element after any XML
    // declaration.
    assertEquals("<a/>", noDecl(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
  }
}
