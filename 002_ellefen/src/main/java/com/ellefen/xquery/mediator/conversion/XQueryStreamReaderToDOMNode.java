/*
 * Builds one DOM node from the event stream of an XQueryStreamReader and returns as soon as the
 * first complete top-level result is read. parse resets the per-call state, then pulls events
 * while tracking the node being filled, its parent and the nesting depth. End-element events walk
 * back up through getParentNode. Once a document start has been seen, a second top-level element
 * or top-level text moves the Document's children into a DocumentFragment, because a Document
 * cannot hold them. The DocumentBuilderFactory is static and shared by all instances.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XQueryStreamReader to org.w3c.dom.Node converter
 */
public class XQueryStreamReaderToDOMNode {
  /**
   * Element nesting depth; 0 means the next start element is top level.
   */
  private int level;
  /**
   * Counts elements started at depth 0; reaching 2 triggers the switch to a fragment.
   */
  private int toplevelElementsNode;
  private Node currentNode;
  private Node parentNode;
  private Node resultNode;
  private Document doc;
  /**
   * True once the Document has been replaced by a DocumentFragment; it is set false again on each
   * document start.
   */
  private boolean fragment;

  /**
   * DOM requires this namespace for xmlns and xmlns:prefix attributes set through setAttributeNS.
   */
  private static final String XMLNSURI = "http://www.w3.org/2000/xmlns/";

  public XQueryStreamReaderToDOMNode() {
    builderFactory.setValidating(false);
    builderFactory.setNamespaceAware(true);

    level = 0;
    toplevelElementsNode = 0;
    currentNode = null;
    parentNode = null;
    resultNode = null;
    doc = null;
    fragment = false;
  }

  public Node parse( XQueryStreamReader resultSource ) throws XQueryException {
    try {
      int eventType;
      Element elementNode;

      // Per-call state is reset here; fragment is set false only when a document-start event
      // arrives.
      level = 0;
      toplevelElementsNode = 0;
      currentNode = null;
      parentNode = null;
      resultNode = null;

      DocumentBuilder db = builderFactory.newDocumentBuilder();
      doc = db.newDocument();

      // Event 0 ends the stream; reaching it without a finished node falls through to the
      // assertion after the loop.
      while (( eventType = resultSource.next()) != 0 ) {
        switch (eventType) {
          case 1:
            // Start element
            if (level == 0)
              toplevelElementsNode++;

            // The node being filled becomes the parent of the new element; it is null for a
            // top-level element with no document start.
            parentNode = currentNode;

            String prefix = resultSource.getPrefix();
            String URI = resultSource.getNamespaceURI();
            String localName = resultSource.getLocalName();

            // Builds the qualified name, e.g. prefix p and local name a give p:a, while no prefix
            // leaves just the local name.
            if (prefix == null)
              prefix = localName;
            else
              prefix = prefix + ":" + localName;

            elementNode = doc.createElementNS(URI, prefix );
            currentNode = elementNode;

            int count = resultSource.getNamespaceCount();
            for (int i = 0; i < count; i++) {
              prefix = resultSource.getNamespacePrefix(i);
              URI = resultSource.getNamespaceURI(i);
              // A null prefix declares the default namespace as a plain xmlns attribute.
              elementNode.setAttributeNS(XMLNSURI, prefix == null ? "xmlns" : ("xmlns:" + prefix), URI);
            }

            count = resultSource.getAttributeCount();
            for (int i = 0; i < count; i++) {
              prefix = resultSource.getAttributePrefix(i);
              URI = resultSource.getAttributeNamespace(i);
              localName = resultSource.getAttributeLocalName(i);
              String attributeValue = resultSource.getAttributeValue(i);

              if (prefix == null)
                prefix = localName;
              else
                prefix = prefix + ":" + localName;

              elementNode.setAttributeNS( URI, prefix, attributeValue );
            }
            // Appended to the parent before the depth rises; with no parent, the element stays
            // detached until its end event returns it.
            appendChildToParent(elementNode);
            level++;

            assert level > 0;
            break;

          case 2:
            assert currentNode instanceof Element;
            // get parent node

            level--;

            // Moves up one level; a null parent means the closed element was top level and is the
            // result.
            if (parentNode != null) {
              currentNode = parentNode;
              parentNode = parentNode.getParentNode();
            }
            else {
              resultNode = currentNode;
              return resultNode;
            }
            break;

          case 4:
          case 12:
            // Text inside a tree is appended, which may first turn a top-level Document into a
            // fragment; text with no open node is returned alone.
            if (currentNode != null)
              appendChildToCurrent(doc.createTextNode(resultSource.getText()));
            else
              return doc.createTextNode(resultSource.getText());
            break;

          case 3:
            // PIs and comments go straight onto the current node, since a Document may hold them
            // directly.
            if (currentNode != null)
              currentNode.appendChild(doc.createProcessingInstruction(resultSource.getPITarget(), resultSource.getPIData()));
            else
              return doc.createProcessingInstruction(resultSource.getPITarget(), resultSource.getPIData());
            break;

          case 5:
            if (currentNode != null)
              currentNode.appendChild(doc.createComment(resultSource.getText()));
            else
              return doc.createComment(resultSource.getText());
            break;

          case 7:
            assert currentNode == null;
            assert parentNode == null;

            // A document start makes the new Document the container for top-level nodes.
            currentNode = doc;
            fragment = false;
            break;

          case 8:
            assert level == 0;

            // Returns the Document, or the DocumentFragment if several top-level items forced the
            // switch.
            resultNode = currentNode;
            currentNode = null;
            return resultNode;

          case 10:
            assert parentNode == null;
            assert currentNode == null;
            Attr attributeNode;
            // A standalone attribute event reads its only attribute at index 0 and returns it as
            // an unattached Attr.
            prefix = resultSource.getAttributePrefix(0);
            URI = resultSource.getAttributeNamespace(0);
            localName = resultSource.getAttributeLocalName(0);
            String nodeValue = resultSource.getAttributeValue(0);

            if (prefix != null)
              localName = prefix + ":" + localName;

            attributeNode = doc.createAttributeNS(URI, localName);
            attributeNode.setValue(nodeValue);
            return attributeNode;

          case 11:
            // Unlike events 4 and 12, event 11 with no open node cannot become a DOM node and
            // raises ME1012.
            if (currentNode != null)
              appendChildToCurrent(doc.createTextNode(resultSource.getText()));
            else
              throw MediatorMessage.createException("ME1012", new Object[]{Utils.getTypeAsString(resultSource), "org.w3c.dom.Node"});
            break;

          case 13:
            // Switches to the nested reader, so later events come from it rather than from the
            // outer stream.
            resultSource = resultSource.getStream();
            break;

          default:
            assert false;
        }
      }
    }
    catch (ParserConfigurationException pce) {
      throw MediatorMessage.createException("ME1011", pce);
    }
    catch (XQueryException xqe) {
      // Rethrown as it is, so the generic catch below does not rewrap it as ME1011.
      throw xqe;
    }
    catch (Exception e) {
      throw MediatorMessage.createException("ME1011", e);
    }
    assert false;
    // Null is returned only when assertions are disabled.
    return null;
  }

  private void appendChildToParent(Node child) {
    // if parent == null - it is first Element and sibling is not needed
    if (parentNode != null) {
      // A Document may have only one element child, so when the second top-level element arrives,
      // the earlier children move to a DocumentFragment that becomes the parent.
      if (toplevelElementsNode == 2 && level == 0 && !fragment) {
        assert parentNode instanceof Document;
        // copy children to DocumentFragment if fragment is expected
        Document d = (Document)parentNode;
        parentNode = doc.createDocumentFragment();
        copyChilderen(d, parentNode);
        fragment = true;
      }
      parentNode.appendChild(child);
    }
  }

  private void appendChildToCurrent(Node child) {
    // Text cannot be a child of a Document, so top-level text after a document start first moves
    // the Document's children into a fragment.
    if (level == 0 && !fragment) {
      assert currentNode instanceof Document;
      // copy children to DocumentFragment if fragment is expected
      Document d = (Document)currentNode;
      currentNode = doc.createDocumentFragment();
      copyChilderen(d, currentNode);
      fragment = true;
    }
    currentNode.appendChild(child);
  }

  private void copyChilderen(Node source, Node target) {
    Node node = source.getFirstChild();
    while (node != null) {
      // The next sibling is read before appendChild, which removes the node from source and would
      // otherwise end the walk after one node.
      Node next = node;
      node = node.getNextSibling();
      target.appendChild(next);
    }
  }

  static Class classForName(String x0)
  {
    try {
      return Class.forName(x0);
    } catch (ClassNotFoundException x1) {
      // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
      // it as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
    }
  }

  /**
   * Shared by every instance; each constructor call sets it to non-validating and namespace-aware.
   */
  static DocumentBuilderFactory builderFactory =
          DocumentBuilderFactory.newInstance();

  static Class xQueryStreamReaderToDOMNodeClass;
}
