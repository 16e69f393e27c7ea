/*
 * Renders a DOM node and its subtree as text, one line per node, through depth-first recursion in
 * serialize that passes the nesting depth down and indents each line by two spaces per level.
 * Documents, elements, attributes, text, processing instructions and comments each get a labelled
 * line, and an element's attributes are listed before its children at the same depth.
 */
package com.ellefen.xquery.spy.xqj;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/*
 * 
 * SpyNode
 * Converts a DOM node into a string. 
 * Output: one node per line, indentation according to document model hierarchy.
 * 
 */
public class SpyNode { 

  /*
   * Converts a DOM node into a string.
   */
  public static String toString(Node node) {
    StringBuffer sb = new StringBuffer();
    int ident = 0;
    serialize(sb, ident, node);
    return sb.toString();
  }

  private static void serialize(StringBuffer sb, int ident, Node node) {

    // Other node types print no line of their own, yet their children are still visited one level
    // deeper; a CDATA section is a Text, so it is printed as CHARACTERS.
    if (node instanceof Document) {
      ident(sb, ident);
      sb.append("DOCUMENT\n");
    } else if (node instanceof Element) { 
      Element element = (Element) node;
      ident(sb, ident);
      sb.append("ELEMENT ");
      String prefix = element.getPrefix();
      if (prefix != null && prefix.length() > 0)
        sb.append(prefix + ":");
      String nsUri = element.getNamespaceURI();
      if (nsUri != null && nsUri.length() > 0)
        sb.append("{"+element.getNamespaceURI()+"}");
      // getLocalName is null for nodes created with namespace-unaware DOM calls, so the node name
      // is used instead.
      String name = element.getLocalName();
      if (name == null)
        name = element.getNodeName();
      sb.append(name + "\n");
      // Attributes sit one level below the element: for <a x="1"> at depth 1 the lines are "
      // ELEMENT a" then "    x = "1""; the decrement afterwards restores the depth before children
      // are handled.
      ident++;
      NamedNodeMap attributes = element.getAttributes();
      for (int i=0; i < attributes.getLength(); i++) {
        serialize(sb, ident, attributes.item(i));
      }
      ident--;
    } else if (node instanceof Attr) {
      ident(sb, ident);
      String prefix = node.getPrefix();
      if (prefix != null && prefix.length() > 0)
        sb.append(prefix + ":") ;
      String nsUri = node.getNamespaceURI();
      if (nsUri != null && nsUri.length() > 0)
        sb.append("{"+node.getNamespaceURI()+"}");
      String name = node.getLocalName();
      if (name == null)
        name = node.getNodeName();
      sb.append(name + " = \"" + 
        node.getNodeValue() +   "\"\n");
    } else if (node instanceof Text) {
      ident(sb, ident);
      sb.append("CHARACTERS = \"" + 
        node.getNodeValue()   +   "\"\n");
    } else if (node instanceof ProcessingInstruction) {
      ident(sb, ident);
      sb.append("PROCESSING_INSTRUCTION " + node.getNodeName() + " = \"" + 
        node.getNodeValue()   +   "\"\n");
    } else if (node instanceof Comment) {
      ident(sb, ident);
      sb.append("COMMENT = \"" + node.getNodeValue() +   "\"\n");
    }

    ident++;

    // Attributes are treated as leaves, since their child text nodes would repeat the value
    // already printed.
    if (!(node instanceof Attr)) {
      NodeList nodes = node.getChildNodes();
      for (int i=0; i<nodes.getLength(); i++) {
        Node item = nodes.item(i);
        serialize(sb, ident, item);
      }
    }
    ident--;
  }

  private static void ident(StringBuffer sb, int ident) { 
    for (int i=0; i<ident*2; i++)
      sb.append(' ');
  }
}
