/*
 * Renders a DOM subtree as indented text, one line for each document, element, attribute, text,
 * processing instruction or comment node, for the logger's logDOM output. toString starts a
 * recursive serialize at depth 0. Each element's attributes and children are printed one level
 * deeper, at two spaces per level. A document holding <a x="1">hi</a> gives the line DOCUMENT,
 * then "  ELEMENT a", then "    x = "1"" and "    CHARACTERS = "hi"".
 */
package com.ellefen.xquery.spy.ddxq2;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class SpyNode {
    public static String toString(Node node) {
        StringBuffer buffer = new StringBuffer();
        serialize(buffer, 0, node);
        return buffer.toString();
    }

    private static void serialize(StringBuffer buffer, int ident, Node node) {
        NamedNodeMap namedNodeMap;
        NodeList children;
        Element element;
        String prefix, uri;

        // Display the node
        if (node instanceof Document) {
            ident(buffer, ident);
            buffer.append("DOCUMENT\n");
        }
        else if (node instanceof Element) {
            element = (Element) node;
            ident(buffer, ident);
            buffer.append("ELEMENT ");
            // The name is shown as prefix:{namespaceURI}localName with empty parts left out. It
            // falls back to getNodeName when getLocalName is null, as it is for nodes created
            // without namespace support.
            prefix = element.getPrefix();
            if (prefix != null && prefix.length() > 0)
                buffer.append(prefix + ":");
            uri = element.getNamespaceURI();
            if (uri != null && uri.length() > 0)
                buffer.append("{" + element.getNamespaceURI() + "}");
            uri = element.getLocalName();
            if (uri == null)
                uri = element.getNodeName();
            buffer.append(uri + "\n");
            ident++;

            // Print attributes
            namedNodeMap = element.getAttributes();
            for (int i=0; i<namedNodeMap.getLength(); i++) {
                Node attr = namedNodeMap.item(i);
                serialize(buffer, ident, attr);
            }
            ident--;
        }
        else if (node instanceof Attr) {
            ident(buffer, ident);
            prefix = node.getPrefix();
            if (prefix != null && prefix.length() > 0)
                buffer.append(prefix + ":");
            uri = node.getNamespaceURI();
            if (uri != null && uri.length() > 0)
                buffer.append("{" + node.getNamespaceURI() + "}");
            uri = node.getLocalName();
            if (uri == null)
                uri = node.getNodeName();
            buffer.append(uri + " = \"" + node.getNodeValue() + "\"\n");
        }
        else if (node instanceof Text) {
            // CDATASection extends Text in DOM, so CDATA content is also printed as CHARACTERS.
            ident(buffer, ident);
            buffer.append("CHARACTERS = \"" + node.getNodeValue() + "\"\n");
        }
        else if (node instanceof ProcessingInstruction) {
            ident(buffer, ident);
            buffer.append("PROCESSING_INSTRUCTION " + node.getNodeName() + " = \"" + node.getNodeValue() + "\"\n");
        }
        else if (node instanceof Comment) {
            ident(buffer, ident);
            buffer.append("COMMENT = \"" + node.getNodeValue() + "\"\n");
        }
        // Node kinds not handled above, such as a document type, print no line, but their children
        // are still visited one level deeper.
        ident++;

        // Children
        if (!(node instanceof Attr)) {
            children = node.getChildNodes();
            for (int i=0; i<children.getLength(); i++) {
                Node child = children.item(i);
                serialize(buffer, ident, child);
            }
        }
        ident--;
    }

    // Print two spaces per indentation level
    private static void ident(StringBuffer buffer, int num) {
        // Depth 3 writes six spaces.
        for (int i=0; i<num*2; i++)
            buffer.append(' ');
    }
}
