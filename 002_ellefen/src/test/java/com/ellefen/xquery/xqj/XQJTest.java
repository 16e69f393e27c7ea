package com.ellefen.xquery.xqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMResult;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** The XQJ API (javax.xml.xquery) through DDXQDataSource. */
public class XQJTest {

  static final String BOOKS = "<books><book year='2001'><title>A</title></book><book year='1999'><title>B</title></book>"
      + "<book year='2005'><title>C</title></book></books>";

  interface Job<T> { T run(XQConnection connection) throws Exception; }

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

  static String noDecl(String xml) {
    return xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
  }

  @Test
  public void xqjApi() throws Exception {
    withConnection(connection -> {
      XQMetaData meta = connection.getMetaData();
      assertEquals(1, meta.getXQJMajorVersion());

      XQStaticContext context = connection.getStaticContext();
      context.declareNamespace("p", "urn:p");
      connection.setStaticContext(context);
      assertEquals("urn:p", connection.getStaticContext().getNamespaceURI("p"));
      XQExpression expression = connection.createExpression();
      assertEquals("<p:a xmlns:p=\"urn:p\">1</p:a>", noDecl(expression.executeQuery("<p:a>{1}</p:a>").getSequenceAsString(null)));

      // external variables and the context item, bound with data factory items and sequences
      XQPreparedExpression prepared = connection.prepareExpression("declare variable $n as xs:integer external;"
          + " declare variable $s external; for $b in books/book where $b/@year > $n return concat($b/title, $s[2])");
      assertEquals(new HashSet<>(Arrays.asList(new QName("n"), new QName("s"), XQConstants.CONTEXT_ITEM)),
          new HashSet<>(Arrays.asList(prepared.getAllExternalVariables())));
      prepared.bindInt(new QName("n"), 2000, connection.createAtomicType(XQItemType.XQBASETYPE_INTEGER));
      prepared.bindSequence(new QName("s"), connection.createSequence(Arrays.asList(
          connection.createItemFromString("?", null), connection.createItemFromInt(7, null)).iterator()));
      prepared.bindDocument(XQConstants.CONTEXT_ITEM, BOOKS, null, null);
      XQResultSequence result = prepared.executeQuery();
      List<String> values = new ArrayList<>();
      while (result.next()) {
        assertEquals(XQItemType.XQBASETYPE_STRING, result.getItemType().getBaseType());
        values.add(result.getAtomicValue());
      }
      assertEquals(Arrays.asList("A7", "C7"), values);

      // result items written as XML, SAX, StAX and DOM
      XQSequence nodes = connection.createExpression().executeQuery("<r><e a='1'>x</e><e a='2'>y</e></r>/e");
      nodes.next();
      StringWriter xml = new StringWriter();
      nodes.writeItem(xml, null);
      assertEquals("<e a=\"1\">x</e>", noDecl(xml.toString()));
      List<String> sax = new ArrayList<>();
      nodes.writeItemToSAX(new DefaultHandler() {
        @Override public void startElement(String uri, String local, String qName, Attributes atts) {
          sax.add(local + "@" + atts.getValue("a"));
        }
      });
      assertEquals(Arrays.asList("e@1"), sax);
      nodes.next();
      XMLStreamReader stax = nodes.getItemAsStream();
      while (stax.next() != XMLStreamConstants.START_ELEMENT) { }
      assertEquals("2", stax.getAttributeValue(null, "a"));
      assertEquals("y", stax.getElementText());
      DOMResult dom = new DOMResult();
      XQSequence copy = connection.createSequence(connection.createExpression().executeQuery("<r><e>y</e></r>"));
      copy.next();
      copy.writeItemToResult(dom);
      Node root = dom.getNode();
      Document document = root instanceof Document ? (Document) root : root.getOwnerDocument();
      assertEquals("y", document.getElementsByTagName("e").item(0).getTextContent());

      // closing the connection closes everything made from it
      connection.close();
      assertTrue(connection.isClosed() && expression.isClosed() && prepared.isClosed() && result.isClosed() && nodes.isClosed());
      return null;
    });
  }
}
