package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;

/*****************************************************************************************************************************
 This class translates a DOM node into a Saxon item, by traversing the DOM tree and outputting events
 to an ObjectModelFactory.
 ******************************************************************************************************************************/

public class DOMNodeToSaxon {
    
    private ObjectModelFactory omFactory = null;


	/**
	 * Creates a converter that outputs its events to the given object model factory.
	 * 
	 * @param omfactory Required. The factory that builds the Saxon tree.
	 */
	public DOMNodeToSaxon(ObjectModelFactory omfactory){
        
        assert omfactory != null;
        omFactory = omfactory;
	}

	/**
	 * Create an XML fragment (an Element if the node is an Element, and a Document otherwise) 
	 * from a DOM node and return the root built by the object model factory.
	 * 
	 * @param node Required. The input DOM node
	 * 
	 * @throws XQueryException if a problem occurs.
	 */
	public Item process(Node node) throws XQueryException {
        // The namespace state lives in fields, so it is reset on each call. One instance cannot
        // convert two nodes at the same time.
        _nsSupport.reset();
        
        assert node != null;
        if (node instanceof Element) {
			processElement((Element) node);
        } else {
            omFactory.startDocument(null);
            processNode(node);
            omFactory.endDocument();
        }
        return omFactory.getCurrentRoot();
	}

	/**
	 * The first gatherNamespaces opens a context holding the element's own declarations. The loop
	 * then adds bindings inherited from ancestors, so the root element carries every namespace in
	 * scope. A prefix already gathered is skipped, so the nearest declaration wins.
	 */
	private void processElement(Element el) throws XQueryException {
		NamedNodeMap attributes = gatherNamespaces(el, false);

       // walk up through the element and its ancestors and declare all their namespaces
			Element e = el;
			do {
				gatherNamespaces(e, true);
				Node parent = e.getParentNode();
				if (parent instanceof Element)
					e = (Element) parent;
				else
					break;
			} while (true);
		
        outputElement(el, attributes);
    }
    
	private void processNode(Node node) throws XQueryException {
		if (node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
        
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);

				switch (child.getNodeType()) {
					case Node.ELEMENT_NODE:
					{
						Element el = (Element) child;
						NamedNodeMap attributes = gatherNamespaces(el, false);

						outputElement(el, attributes);
                        // Matches the pushContext done in gatherNamespaces(el, false). The root
                        // element is never popped; process resets the state instead.
                        _nsSupport.popContext();
					}
					break;
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					{
                        String data = ((CharacterData) child).getData();
                        
						if (data != null)
                            omFactory.characters(data, null);
					}
					break;
					// Entity references are expanded inline: their children are output as if they
					// were children of this node. Node types not listed in this switch are
					// dropped.
					case Node.ENTITY_REFERENCE_NODE:
					{
						processNode(child);
					}
					break;
					case Node.PROCESSING_INSTRUCTION_NODE:
					{
						omFactory.processingInstruction(((ProcessingInstruction) child).getTarget(), ((ProcessingInstruction) child).getData(), null);
					}
					break;
					case Node.COMMENT_NODE:
					{
                        String data = ((Comment) child).getData();
                        
						if (data != null)
                            omFactory.comment(data, null);
					}
					break;
				}
			}
		}
	}

	private void outputElement(Element el, NamedNodeMap attributes) throws XQueryException {
		// processName returns null when the prefix has no declared namespace, which is reported as
		// ME0509. The parts arrays are reused on every call.
		String[] names = _nsSupport.processName(el.getTagName(), _elparts, false);

		if (names == null) {
			throw MediatorMessage.createException("ME0509", el.getTagName());
		}

		String tagNamespace = names[0];
		String tagLocalName = names[1];
		String tagPrefix = getPrefix(names[2]);
        
		omFactory.startElement(tagPrefix, tagNamespace, tagLocalName, -1, null);

        // Output all namespace declarations gathered for this element
		{
			// Namespaces and attributes must be written before processNode. Child elements clear
			// _nsDeclarations when they gather their own.
			Set eD = _nsDeclarations.keySet();
			Iterator iterator = eD.iterator();
			while (iterator.hasNext()) {
				String Key = (String) iterator.next();
				String URI = (String) _nsDeclarations.get(Key);
				omFactory.namespace(Key, URI);
			}
		}

        // Output all attributes that are not namespace declarations
	    if (attributes != null){
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr att = (Attr) attributes.item(i);
                String aName = att.getName();
                if (aName.equals("xmlns") || aName.startsWith("xmlns:"))
                    continue;

                // With the attribute flag set, an unprefixed attribute gets no namespace, even
                // when a default namespace is declared.
                names = _nsSupport.processName(aName, _parts, true);
                if (names == null)
                    throw MediatorMessage.createException("ME0509", el.getTagName());

                String attNamespace = names[0];
                String attLocalName = names[1];
                String attPrefix = getPrefix(names[2]);

                omFactory.attribute(attPrefix, attNamespace, attLocalName, -1, att.getValue(), null);
            }
        }
        
        // Output all child nodes
		processNode(el);
        
        // Close the element
		omFactory.endElement();
        
	}

	/**
	 * With declareOnly false, opens a new namespace context and clears the per-element maps. With
	 * it true, only adds bindings for prefixes not yet gathered. The element's own prefix is
	 * declared from its DOM namespace, which covers trees built without xmlns attributes. Any
	 * failure while reading the prefix or URI is ignored.
	 */
	private NamedNodeMap gatherNamespaces(Element el, boolean declareOnly) {
		if (!declareOnly) { // start a new namespace context
			_nsSupport.pushContext();
			_attlist.clear();
			_nsDeclarations.clear();
		}

		try {
			String prefix = el.getPrefix();
			String uri = el.getNamespaceURI();

            if (prefix == null)
                prefix = "";
			if (uri == null)
				uri = "";

			if (!uri.equals("") && _nsDeclarations.get(prefix) == null)
				declareNamespace(prefix, uri);
		} catch (Throwable t) {
		}

		NamedNodeMap attributes = el.getAttributes();
		if (attributes == null)
			return null;

		for (int i = 0; i < attributes.getLength(); i++) {
			Attr att = (Attr) attributes.item(i);
			String aName = att.getName();
			if (aName.equals("xmlns")) {
				if (_nsDeclarations.get("") == null)
					declareNamespace("", att.getValue());
			} else if (aName.startsWith("xmlns:")) {
				// 6 is the length of "xmlns:", so "xmlns:a" gives "a".
				String prefix = aName.substring(6);
				if (_nsDeclarations.get(prefix) == null) {
					declareNamespace(prefix, att.getValue());
				}
			} else if (aName.indexOf(':') >= 0) { // has a prefix
				try {
					String prefix = att.getPrefix();
					String uri = att.getNamespaceURI();
					if (_nsDeclarations.get(prefix) == null)
						declareNamespace(prefix, uri);
				} catch (Throwable t) {
				}
			}
		}

		return attributes;
	}

	/**
	 * Skips a binding already in scope with the same URI, so inherited declarations are not
	 * repeated on the output element.
	 */
	private void declareNamespace(String px, String ns) {
		String uri = _nsSupport.getURI(px);
		if (uri != null && uri.equals(ns)) // already declared with a compatible
											// URI
			return;

		_nsSupport.declarePrefix(px, ns);
		_nsDeclarations.put(px, ns);
	}
    
	/**
	 * Extracts the prefix part of a QName. If no prefix part is present, this
	 * method returns the empty string, not null.
	 */
	public final static String getPrefix(String qName) {
		int offset = qName.indexOf(':');
		if (offset < 0)
			return "";
		else
			return qName.substring(0, offset);
	}
    
    private String[] _parts = new String[3];

	private String[] _elparts = new String[3];

	private NamespaceSupport _nsSupport = new NamespaceSupport();
    
	private AttributesImpl _attlist = new AttributesImpl();

	private HashMap /* prefix, URI */_nsDeclarations = new HashMap(10);
    
    static Class domNodeToSaxonClass;
    
    static Class classForName(String n) {
    	try {
    		return Class.forName(n);
    	} catch (ClassNotFoundException e) {
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    	}
    }

}
