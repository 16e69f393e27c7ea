/*
 * Tests drive the com.ellefen.xquery3 API through its DDXQDataSource, each test body running on a
 * connection that withConnection opens under Licensed.run and closes in a finally block. The tests
 * cover namespaces and scrollability set through the static context, scrolling and serialising
 * results, binding an integer and a context document, static-base-uri(), a StAX-bound document,
 * and the vendor codes for refused operations.
 */
package com.ellefen.xquery3.xqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQConstants;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQPreparedExpression;
import com.ellefen.xquery3.XQResultSequence;
import com.ellefen.xquery3.XQSequence;
import com.ellefen.xquery3.XQSequenceType;
import com.ellefen.xquery3.XQStaticContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/** The older API com.ellefen.xquery3 through its DDXQDataSource. */
public class XQuery3Test {

  interface Job<T> { T run(XQConnection connection) throws Exception; }

  /**
   * Runs the job under Licensed.run with a new connection, closing it even when the job throws.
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
   * Strips a leading XML declaration if there is one; any other string comes back unchanged.
   */
  static String noDecl(String xml) {
    return xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void xquery3Api() throws Exception {
    withConnection(connection -> {
      assertTrue(connection.getMetaData().getProductName().length() > 0);
      // The context is changed and then set back on the connection, so expressions created
      // afterwards see prefix p and scrollable results.
      XQStaticContext context = connection.getStaticContext();
      context.declareNamespace("p", "urn:p");
      context.setScrollability(XQConstants.SCROLLTYPE_SCROLLABLE);
      connection.setStaticContext(context);

      XQExpression expression = connection.createExpression();
      // Three items: the element, the integer 2 and the string x.
      XQResultSequence result = expression.executeQuery("(<p:a>{1}</p:a>, 2, 'x')");
      assertTrue(result.isScrollable());
      // A scrollable result can jump to the last item and back to the first.
      assertTrue(result.last());
      assertEquals("x", result.getAtomicValue());
      assertTrue(result.first());
      StringWriter xml = new StringWriter();
      // Serialising the element item carries its namespace declaration along, as the expected
      // string shows.
      result.writeItem(xml, null);
      assertEquals("<p:a xmlns:p=\"urn:p\">1</p:a>", noDecl(xml.toString()));
      // From the first item, next() reaches the integer 2.
      assertTrue(result.next());
      assertEquals(2, result.getInt());
      assertEquals(3, result.count());

      // "books/book" is a relative path, so it is evaluated against the context item bound below.
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n as xs:integer external;"
          + " for $b in books/book where $b/@year > $n return string($b/title)");
      prepared.bindInt(new QName("n"), 2000, null);
      // With $n 2000 and this document as context item, A (2001) and C (2005) pass and B (1999)
      // does not.
      prepared.bindDocument(XQConstants.CONTEXT_ITEM, "<books><book year='2001'><title>A</title></book>"
          + "<book year='1999'><title>B</title></book><book year='2005'><title>C</title></book></books>");
      // The results are copied into an XQSequence, which is read item by item with next().
      XQSequence titles = connection.createSequence(prepared.executeQuery());
      List<String> values = new ArrayList<>();
      while (titles.next()) {
        values.add(titles.getItem().getAtomicValue());
      }
      assertEquals(Arrays.asList("A", "C"), values);

      connection.close();
      // Closing the connection closes the expression, the prepared expression and the result taken
      // from it.
      assertTrue(expression.isClosed() && prepared.isClosed() && result.isClosed());
      return null;
    });
  }

  /** static-base-uri() in a query is the base URI the static context reports, the working directory when unset. */
  @Test
  public void staticBaseUri() throws Exception {
    withConnection(connection -> {
      // The query's static-base-uri() must equal the base URI that the connection's static context
      // reports.
      assertEquals(connection.getStaticContext().getBaseURI(), noDecl(connection.createExpression().executeQuery("static-base-uri()").getSequenceAsString(null)));
      return null;
    });
  }

  /** A document bound from a JDK StAXSource. */
  @Test
  public void staxSourceDocumentVariable() throws Exception {
    withConnection(connection -> {
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $d external; $d//@a/string()");
      // A JDK StAX reader over the string is bound as document $d; its @a values are 1 and 2 in
      // document order.
      prepared.bindDocument(new QName("d"), new javax.xml.transform.stax.StAXSource(
          javax.xml.stream.XMLInputFactory.newInstance().createXMLStreamReader(new java.io.StringReader("<r a='1'><s a='2'/></r>"))));
      assertEquals("1 2", noDecl(prepared.executeQuery().getSequenceAsString(null)));
      return null;
    });
  }

  interface Call { void run() throws Exception; }

  /**
   * Checks the vendor code and uses the message as the assertion text; fail's AssertionError is
   * not caught here.
   */
  static void assertCode(String code, Call call) throws Exception {
    try {
      call.run();
      fail("expected " + code);
    } catch (XQException e) {
      assertEquals(e.getMessage(), code, e.getVendorCode());
    }
  }

  /** Forward-only reading, binding to undeclared or ill-typed variables, and use after close. */
  @Test
  public void rules() throws Exception {
    withConnection(connection -> {
      XQExpression expression = connection.createExpression();
      XQResultSequence result = expression.executeQuery("(1, 2)");
      // Before next() there is no current item.
      assertCode("XQJ0009", () -> result.getInt());
      assertTrue(result.next());
      assertEquals(1, result.getInt());
      // On a forward-only result an item can be read once; reading it again is refused.
      assertCode("XQJ0008", () -> result.getInt());
      // A forward-only result cannot jump back to the first item.
      assertCode("XQJ0022", () -> result.first());

      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n as xs:integer external; $n");
      // k is not declared in the query.
      assertCode("XQJ0036", () -> prepared.bindInt(new QName("k"), 1, null));
      // A string does not fit the declared xs:integer.
      assertCode("XQJ0089", () -> prepared.bindString(new QName("n"), "x", null));
      // A null item type is refused.
      assertCode("XQJ0069", () -> connection.createSequenceType(null, XQSequenceType.OCC_EXACTLY_ONE));

      expression.close();
      // Closing the expression also closes its open result.
      assertTrue(result.isClosed());
      assertCode("XQJ0007", () -> result.next());
      assertCode("XQJ0012", () -> expression.executeQuery("1"));
      prepared.close();
      assertCode("XQJ0006", () -> prepared.executeQuery());
      connection.close();
      assertCode("XQJ0001", () -> connection.prepareExpression("1"));
      assertTrue(connection.isClosed());
      return null;
    });
  }
}
