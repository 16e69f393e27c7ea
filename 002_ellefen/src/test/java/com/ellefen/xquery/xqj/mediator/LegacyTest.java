/*
 * Tests drive the legacy com.ellefen.xquery API through DDXQDataSource. Each test passes a lambda
 * to withConnection, which opens a connection inside Licensed.run and closes it in a finally
 * block, so whatever the lambda returns comes back through both. The tests check query results,
 * binding of external variables, DOM and SAX output, conversion through a handler, and refusals
 * matched by their message text. They also check that closing a connection closes the expressions
 * and result sequences made from it.
 */
package com.ellefen.xquery.xqj.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.XQConnection;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQExpression;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQPreparedExpression;
import com.ellefen.xquery.XQResultSequence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** The legacy API com.ellefen.xquery through the mediator DDXQDataSource. */
public class LegacyTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the books.xml written here
   * never outlives the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Lets a test body throw checked exceptions and return a value, which withConnection hands back.
   */
  interface Job<T> { T run(XQConnection connection) throws Exception; }

  /**
   * Runs the job under Licensed.run with a new connection, closing it even when the job throws;
   * tests that close the connection themselves get a second close here.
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

  @Test
  public void legacyApi() throws Exception {
    File xml = tmp.newFile("books.xml");
    // Three books, years 2001, 1999 and 2005, with titles A, B and C; the query reads the document
    // through its file URI.
    Files.write(xml.toPath(), ("<books><book year='2001'><title>A</title></book><book year='1999'><title>B</title></book>"
        + "<book year='2005'><title>C</title></book></books>").getBytes(StandardCharsets.UTF_8));
    withConnection(connection -> {
      XQExpression expression = connection.createExpression();
      // Ordering the year attributes gives 1999, 2001, 2005, so the first item is the integer
      // 1999.
      XQResultSequence years = expression.executeQuery("for $y in doc('" + xml.toURI() + "')//@year order by $y return xs:integer($y)");
      assertTrue(years.next());
      XQItem first = years.getItem();
      assertEquals(1999, first.getInt());

      // $n is compared with each book's year and $s is appended to each title, so both must be
      // bound before execution.
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n external; declare variable $s external;"
          + " for $b in doc('" + xml.toURI() + "')/books/book where $b/@year > $n return <t>{concat($b/title, $s)}</t>");
      assertEquals(2, prepared.getAllUnboundExternalVariables().length);
      // Binding the item read above makes $n 1999, so only A (2001) and C (2005) pass, each
      // followed by "!".
      prepared.bindItem(new QName("n"), first);
      prepared.bindString(new QName("s"), "!");
      XQResultSequence result = prepared.executeQuery();
      assertTrue(result.next());
      // The first result is the constructed element <t>A!</t>, read as a DOM node.
      org.w3c.dom.Node node = result.getNode();
      assertEquals("t", node.getNodeName());
      assertEquals("A!", node.getTextContent());
      assertTrue(result.next());
      List<String> sax = new ArrayList<>();
      // Writes the current, second item as SAX events; the handler records element local names and
      // text chunks, so C's item gives t then C!.
      result.writeSAX(new DefaultHandler() {
        @Override public void startElement(String uri, String local, String qName, Attributes atts) {
          sax.add(local);
        }
        @Override public void characters(char[] ch, int start, int length) {
          sax.add(new String(ch, start, length));
        }
      });
      assertEquals(Arrays.asList("t", "C!"), sax);
      assertFalse(result.next());

      // Rebinding the same prepared expression: with $n 2002 only C (2005) passes, now followed by
      // "?".
      prepared.bindInt(new QName("n"), 2002);
      prepared.bindString(new QName("s"), "?");
      // The serialised sequence may begin with an XML declaration, which the regex strips before
      // comparing.
      assertEquals("<t>C?</t>", prepared.executeQuery().getSequenceAsString().replaceFirst("^<\\?xml[^>]*\\?>", ""));

      // The connection is closed inside the job, and every object made from it must then report
      // closed.
      connection.close();
      assertTrue(expression.isClosed() && prepared.isClosed() && years.isClosed());
      return null;
    });
  }

  /** getObject with a handler returns the object the handler makes of the current item. */
  @Test
  public void objectThroughHandler() throws Exception {
    withConnection(connection -> {
      // A single xs:date item, whose lexical form is 2020-01-02.
      XQResultSequence result = connection.createExpression().executeQuery("xs:date('2020-01-02')");
      assertTrue(result.next());
      // getObject hands the current item to toObject, which returns its lexical value plus "!";
      // fromObject plays no part here.
      assertEquals("2020-01-02!", result.getObject(new com.ellefen.xquery.XQCommonHandler() {
        @Override public XQItem fromObject(Object value) { return null; }
        @Override public Object toObject(com.ellefen.xquery.XQItemAccessor item) throws XQException { return item.getLexicalValue() + "!"; }
      }));
      return null;
    });
  }

  interface Call { void run() throws Exception; }

  /** Legacy exceptions carry no vendor code: the message of the rule's message ID tells which rule refused. */
  static void assertRefused(String messageId, Call call) throws Exception {
    // Builds the expected text from the rule's message in Util's message.properties, with "n" and
    // "" as arguments; the check only needs the real message to contain it.
    String expected = new com.ellefen.xquery.util.Message(com.ellefen.xquery.xqj.Util.class, "message.properties")
        .getMessage(messageId, new Object[] {"n", ""});
    try {
      call.run();
      // fail throws an AssertionError rather than an XQException, so a call that succeeds is not
      // swallowed by the catch.
      fail("expected " + messageId);
    } catch (XQException e) {
      assertTrue(e.getMessage() + " / " + expected, e.getMessage().contains(expected));
    }
  }

  /** Unbound and null bindings, reading off the current item, and use after close. */
  @Test
  public void rules() throws Exception {
    withConnection(connection -> {
      // Two external variables, of which only $m is bound at first.
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n external; declare variable $m external; ($n, $m)");
      prepared.bindInt(new QName("m"), 1);
      // Executing while $n is still unbound is refused.
      assertRefused("XQJ0091", () -> prepared.executeQuery());
      // Binding a null item is refused, and $n stays unbound until the bindLong below.
      assertRefused("XQJ0011", () -> prepared.bindItem(new QName("n"), null));
      prepared.bindLong(new QName("n"), 2);
      XQResultSequence result = prepared.executeQuery();
      // Before next() there is no current item to read.
      assertRefused("XQJ0009", () -> result.getItem());
      assertTrue(result.next());
      XQItem item = result.getItem();
      assertEquals(2L, item.getLong());

      // Executing again closes the earlier result sequence and the item taken from it, so both are
      // refused afterwards.
      XQResultSequence again = prepared.executeQuery();
      assertTrue(result.isClosed() && item.isClosed());
      assertRefused("XQJ0007", () -> result.next());
      assertRefused("XQJ0010", () -> item.getLong());
      // Closing the prepared expression also closes the result it still has open.
      prepared.close();
      assertTrue(again.isClosed());
      assertRefused("XQJ0006", () -> prepared.executeQuery());
      XQExpression expression = connection.createExpression();
      expression.close();
      assertRefused("XQJ0012", () -> expression.executeQuery("1"));
      connection.close();
      // Once the connection is closed, nothing more can be created from it.
      assertRefused("XQJ0001", () -> connection.createExpression());
      return null;
    });
  }

  /**
   * Connections are set by index; filling indexes 0 and 1 yields an array of two.
   */
  @Test
  public void connectionsByIndex() {
    DDXQDataSource source = new DDXQDataSource();
    source.setDdxqJdbcConnection(0, new DDXQJDBCConnection());
    source.setDdxqJdbcConnection(1, new DDXQJDBCConnection());
    assertEquals(2, source.getDdxqJdbcConnection().length);
  }
}
