package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Replaces an fn:doc call with a string literal argument by a computed
 * document constructor built from parsing the referenced document.
 */
class FnDoc extends SubstituteVisitor implements ContentHandler {
  private CompDocConstructor compDoc;
  private com.ellefen.xquery.expr.Expression currNode;
  private com.ellefen.xquery.expr.Expr currExpr;
  private StaticContext staticContext;
  private Map nsMappings;  /* key: prefix, value = namespace declaration */
  private Map shadowedMappings;  /* key: prefix, value = list of outer declarations, innermost first */

  /**
   * Parse state lives in fields, so one instance handles one parse at a time.
   */
  public FnDoc(StaticContext staticCxt) {
    staticContext = staticCxt;
  }

  /**
   * returns the inlined document for fn:doc with a string literal argument,
   * null otherwise.
   */
  public Expression normalizeFnDoc(FunctionCall node) throws XQueryException {
    ExpressionList args = node.getArguments();
    // only handle single param
    assert (args.size() == 1);
    Expression stringExpr = args.get(0);    // parameter 0 is the filename

    // 79: literal expression, 1703: string literal
    if (stringExpr.getExpressionKind() == Expression.LITERAL
        && ((Literal) stringExpr).getType() == Literal.STRING) {
      // Any failure in URI resolution, parser setup or parsing becomes EX0082 carrying the URI
      // string; the original exception is not attached.
      try {
        return inLineFnDoc(((Literal) stringExpr).getCharacters());
      }
      catch (Exception exc) {
        throw new XQueryException("EX0082", ExtractorMessage.Messages, ((Literal) stringExpr).getCharacters());
      }
    }
    else {
      // The argument is not a string literal, so nothing is inlined.
      return null;
    }
  }


  /**
   * Parses the document into a tree of computed constructors.
   * @param uri the document URI, resolved against the main module's base URI if there is one
   */
  Expression inLineFnDoc(String uri) throws ParserConfigurationException, SAXException, FactoryConfigurationError,
      IOException, URISyntaxException {
    InputSource inputSource = null;
    javax.xml.parsers.SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
    XMLReader tr = saxParser.getXMLReader();
    // Namespace processing fills namespaceURI and startPrefixMapping; with namespace-prefixes off,
    // xmlns declarations stay out of atts and never become attribute constructors.
    tr.setFeature("http://xml.org/sax/features/namespaces", true);
    tr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    // External entities are not fetched while building the tree.
    tr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    tr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    tr.setContentHandler(this);
    // Reset so a reused instance never returns or extends the previous document's tree or
    // prefixes.
    compDoc = null;
    nsMappings = new HashMap();
    shadowedMappings = new HashMap();
    URI fqURI = null;
    // A relative uri resolves against the base URI: base "file:/q/main.xq" with "data.xml" gives
    // "file:/q/data.xml".
    if (staticContext.getMainModule() != null
        && staticContext.getMainModule().getBaseURI() != null) {
      fqURI = new URI(staticContext.getMainModule().getBaseURI()).resolve(uri);
    }
    else {
      fqURI = new URI(uri);
    }
    tr.parse(fqURI.toString());

    return compDoc;
  }

  /**
   * Creates the document constructor that receives the parsed content
   */
  public void startDocument() throws SAXException {
    currExpr = new Expr(new DefaultExpressionList());
    compDoc = new CompDocConstructor(currExpr);
    currNode = compDoc;
  }

  public void endDocument() throws SAXException {
    // make comp doc constr expr = comp elem constr node, effectively eliminating the doc constr
    //  while preserving doc nature
    if (((Expr) compDoc.getExpression()).getSequence().size() == 1) {
      compDoc.setExpression(((Expr) compDoc.getExpression()).getSequence().get(0));
    }
  }

  /**
   * Beginning Namespace Scope
   */
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    NamespaceContext.NamespaceDeclaration nd = new NamespaceContext.NamespaceDeclaration(1, prefix, uri);
    // A redeclared prefix replaces the earlier entry under the same key until its scope ends.
    LinkedList saved = (LinkedList) shadowedMappings.get(prefix);
    if (saved == null) {
      saved = new LinkedList();
      shadowedMappings.put(prefix, saved);
    }
    saved.addFirst(nsMappings.put(prefix, nd));
  }

  /**
   * Ending Namespace Scope
   */
  public void endPrefixMapping(String prefix)
      throws SAXException {
    LinkedList saved = (LinkedList) shadowedMappings.get(prefix);
    Object outer = (saved == null || saved.isEmpty()) ? null : saved.removeFirst();
    if (outer == null) {
      nsMappings.remove(prefix);
    }
    else {
      nsMappings.put(prefix, outer);
    }
  }

  public void startElement(String namespaceURI, String localName,
                           String qName, Attributes atts)
      throws SAXException {
    CompElemConstructor tmpNode;
    com.ellefen.xquery.expr.Expr domE = new com.ellefen.xquery.expr.Expr(new DefaultExpressionList());
    // The name splits at the first colon: "x:item" gives prefix "x" and local name "item"; no
    // colon gives a null prefix.
    if (qName.indexOf(':') == -1) {
      tmpNode = new CompElemConstructor(new QName(null, qName, namespaceURI), domE);
    }
    else {
      tmpNode = new CompElemConstructor(new QName(qName.substring(0, qName.indexOf(':')),
                                             qName.substring(qName.indexOf(':') + 1),
                                             namespaceURI), domE);
    }
    tmpNode.setNsContext(nsMappings);
    // The element joins the current content, then its own sequence becomes current, so its
    // attributes come first, followed by its child content.
    currExpr.getSequence().add(tmpNode);
    currNode = tmpNode;
    currExpr = domE;
    // now add any attributes of node
    CompAttrConstructor tmpAttrNode;
    // Attributes are appended to the element's own sequence, not the parent's.
    for (int i = 0; i < atts.getLength(); i++) {
      String attrName = atts.getQName(i);
      String attrNs = atts.getURI(i);
      if (attrName.indexOf(':') == -1) {
        tmpAttrNode = new CompAttrConstructor(new QName(null, attrName, attrNs), LiteralString(atts.getValue(i)));
      }
      else {
        tmpAttrNode = new CompAttrConstructor(new QName(attrName.substring(0, attrName.indexOf(':')),
                                                   attrName.substring(attrName.indexOf(':') + 1),
                                                   attrNs), LiteralString(atts.getValue(i)));
      }

      currExpr.getSequence().add(tmpAttrNode);
    }
  }   // startElement

  private Literal LiteralString(String s) {
    // 1703: string literal
    return new com.ellefen.xquery.expr.Literal(Literal.STRING, s);
  }

  /**
   * Closes the current element and moves back to the enclosing
   * element or document constructor.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // currNode is either the closing element or a text node directly inside it.
    CompElemConstructor tmpNode = null;
    //2 cases - text node or element
    //  can only go from text node to element
    //  or from element to element
    // 15: element constructor, 16: text constructor, 14: document constructor
    if (currNode.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
      //element
      tmpNode = (CompElemConstructor) currNode;
    }
    else if (currNode.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
      // A text node sits in its element's Expr, so the element is two parents up.
      tmpNode = (CompElemConstructor) currNode.getParent().getParent();
    }
    else {
      assert false;
    }
    // pop up to the parent of the element, which is an element or the document
    currNode = tmpNode.getParent().getParent();
    if (currNode.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
      currExpr = (com.ellefen.xquery.expr.Expr) ( ((CompElemConstructor) currNode).getExpression() );   // set new value of currExpr
    }
    else if (currNode.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR) {
      currExpr = (com.ellefen.xquery.expr.Expr) ( ((CompDocConstructor) currNode).getExpression() ); // set new value of currExpr
    }
    else {
      assert false; // sorry, not well-formed
    }
  }

  /**
   * Add text to this document.
   * If not already the case, a text node is created.
   * If there is already a text node, just add the text to it.
   */
  public void characters(char[] text, int start, int length)
      throws SAXException {
    // Empty chunks add no empty text node.
    if (length == 0) {
      return;
    }
    // 16: text constructor
    if (currNode.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
      CompTextConstructor tmpTextNode = (CompTextConstructor) currNode;
      ( (Literal) tmpTextNode.getExpression()).setCharacters(( (Literal) tmpTextNode.getExpression()).getCharacters()
          .concat(new String(text, start, length)));
    }
    else {
      String theString = new String(text, start, length);
      CompTextConstructor tmpNode = new CompTextConstructor(LiteralString(theString));
      currExpr.getSequence().add(tmpNode); // add to document
      currNode = tmpNode; // ptr to curr node
    }
    return;
  }

  /**
   * Ignorable whitespace is dropped from the tree.
   */
  public void ignorableWhitespace(char[] text, int start, int length)
      throws SAXException {}

  // processing instructions are discarded
  public void processingInstruction(String target, String data)
      throws SAXException {}

  public void setDocumentLocator(Locator locator) {}

  // skipped entities are ignored
  public void skippedEntity(String name)
      throws SAXException {}
}
