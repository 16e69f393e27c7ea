/*
 * Renders a DOM node and its descendants as indented text, one line per node, for logging.
 * toString starts a depth-first walk in serialize at level 0, and ident indents each line by two
 * spaces per level. Attributes and child nodes are written one level deeper than their owner. Node
 * kinds with no matching branch write no line of their own, but their children are still visited
 * one level deeper.
 */
package com.ellefen.xquery.spy.ddxq3;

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
		StringBuffer buf = new StringBuffer();
		SpyNode.serialize(buf, 0, node);

		return buf.toString();
	}

	private static void serialize(StringBuffer buf, int level, Node node) {

		// CDATA sections are Text nodes, so they print as CHARACTERS.
		if (node instanceof Document) {
			ident(buf, level);
			buf.append("DOCUMENT\n");
		} else if (node instanceof Element) {

			Element elem = ((Element) node);

			ident(buf, level);

			buf.append("ELEMENT ");

			String prefix = elem.getPrefix();
			// An empty prefix or namespace counts as absent. Prefix x, namespace urn:a and local
			// name item give "ELEMENT x:{urn:a}item".
			if (prefix != null && prefix.length() > 0) {
				buf.append(prefix + ":");
			}

			String namespaceURI = elem.getNamespaceURI();
			if (namespaceURI != null && namespaceURI.length() > 0) {
				buf.append("{" + elem.getNamespaceURI() + "}");
			}

			String localName = elem.getLocalName();
			// Falls back to the node name when the DOM supplies no local name.
			if (localName == null) {
				localName = elem.getNodeName();
			}

			buf.append(localName + "\n");

			// Attributes print one level deeper than their element, the same depth as its
			// children.
			level++;
			// print attributes
			// If this can't return attributes something is wrong.
			NamedNodeMap attrs = elem.getAttributes();

			for (int index = 0; index < attrs.getLength(); index++) {
				SpyNode.serialize(buf, level, attrs.item(index));
			}
			level--;

		} else if (node instanceof Attr) {

			ident(buf, level);
			String prefix = node.getPrefix();
			if (prefix != null && prefix.length() > 0) {
				buf.append(prefix + ":");
			}

			String namespaceURI = node.getNamespaceURI();
			if (namespaceURI != null && namespaceURI.length() > 0) {
				buf.append("{" + node.getNamespaceURI() + "}");
			}

			String localName = node.getLocalName();
			if (localName == null) {
				localName = node.getNodeName();
			}

			buf.append(localName + " = \"" + node.getNodeValue() + "\"" + "\n");
		} else if (node instanceof Text) {

			ident(buf, level);
			buf.append("CHARACTERS = \"" + node.getNodeValue() + "\"" + "\n");
		} else if (node instanceof ProcessingInstruction) {

			ProcessingInstruction pi = (ProcessingInstruction) node;
			ident(buf, level);
			buf
					.append("PROCESSING_INSTRUCTION " + pi.getNodeName()
							+ " = \"" + pi.getNodeValue() + "\"" + "\n");
		} else if (node instanceof Comment) {
			Comment c = (Comment) node;
			ident(buf, level);
			buf.append("COMMENT = \"" + c.getNodeValue() + "\"" + "\n");
		}

		// Children go one level deeper. Attributes are skipped here because their value is already
		// printed on their own line.
		level++;

		// process children
		if (!(node instanceof Attr)) {
			NodeList children = node.getChildNodes();

			for (int index = 0; index < children.getLength(); index++) {
				SpyNode.serialize(buf, level, children.item(index));

			}
		}
		level--;
	}

	/**
	 * Two spaces per level, so level 3 gives six spaces.
	 */
	private static void ident(StringBuffer buf, int level) {
		for (int i = 0; i < level * 2; i++) {
			buf.append(' ');
		}
	}
}
