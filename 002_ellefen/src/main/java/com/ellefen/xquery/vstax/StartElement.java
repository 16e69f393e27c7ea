package com.ellefen.xquery.vstax;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Implementation of <tt>START_ELEMENT</tt> event
 *  
 */
public class StartElement extends FixedEvent	{

	/**
	 * namespaceMap is derived once through asMap. namespaceContext must therefore be null, the
	 * shared empty context or a NamespaceContextImpl; any other type throws
	 * UnsupportedOperationException here.
	 */
	protected StartElement(final DocumentContext context, int eventType, QName qname, NamespaceContext namespaceContext, AttributeContextImpl attributeContext)	{
		super(context, eventType);
		this.qname = qname;
		this.namespaceContext = namespaceContext;
		this.namespaceMap = NamespaceContextImpl.asMap(namespaceContext);
		this.attributeContext = attributeContext;
	}

	/**
	 * Constructor
	 * @param startElement element whose context, name, namespaces and
	 *        attributes are copied
	 * @param eventType type (one of <tt>START_ELEMENT</tt> or
	 *        <tt>END_ELEMENT</tt>)
	 */
	protected StartElement(StartElement startElement, int eventType) {
		// Used by EndElement. The attribute context and namespace context are shared with the
		// source element, not copied.
		this(startElement.context, eventType, startElement.qname, startElement.namespaceContext, startElement.attributeContext);
	}

	/** 
	 * Represents a starting element with the given local name, 
	 * but without a namespace.
	 * @param context static context information 
	 * @param localName an <tt>XMLEvent</tt>'s local name
	 */
	public StartElement(final DocumentContext context, String localName) {
		// new QName(localName) has an empty namespace URI and prefix.
		this(context, START_ELEMENT, new QName(localName), NamespaceContextImpl.EmptyNamespaceContext, AttributeContextImpl.EmptyAttributeContext);
	}

	/** 
	 * Represents a starting element with the given local name and
	 * list of attributes, but without a namespace.
	 * @param context static context information 
	 * @param localName an <tt>XMLEvent</tt>'s local name
	 * @param attributeContext set of attributes
	 */
	public StartElement(final DocumentContext context, String localName, AttributeContextImpl attributeContext) {
		// attributeContext is passed through as given; a null here makes the attribute methods
		// fail.
		this(context, START_ELEMENT, new QName(localName), NamespaceContextImpl.EmptyNamespaceContext, attributeContext);
	}

	/** 
	 * Represents a starting element with the given local name,
	 * wrapped namespace context and list of attributes.
	 * @param context static context information 
	 * @param localName an <tt>XMLEvent</tt>'s local name
	 * @param namespaceContext wrapper class mapping prefix to URI
	 * @param attributeContext set of attributes
	 */
	public StartElement(final DocumentContext context, String localName, NamespaceContext namespaceContext, AttributeContextImpl attributeContext) {
		// Only this constructor swaps both null arguments for the shared empty contexts.
		this(context, START_ELEMENT, new QName(localName), namespaceContext != null ? namespaceContext : NamespaceContextImpl.EmptyNamespaceContext, attributeContext != null ? attributeContext : AttributeContextImpl.EmptyAttributeContext);
	}

	/** 
	 * Represents a starting element with the given qualified name
	 * but without a list of attributes or namespace context.
	 * @param context static context information 
	 * @param qname an <tt>XMLEvent</tt>'s qualified name
	 */
	public StartElement(final DocumentContext context, QName qname) {
		this(context, START_ELEMENT, qname, NamespaceContextImpl.EmptyNamespaceContext, AttributeContextImpl.EmptyAttributeContext);
	}

	/** 
	 * Represents a starting element with the given qualified name
	 * and wrapped namespace context, but without a list of attributes.
	 * @param context static context information 
	 * @param qname an <tt>XMLEvent</tt>'s qualified name
	 * @param namespaceContext wrapper class mapping prefix to URI
	 */
	public StartElement(final DocumentContext context, QName qname, NamespaceContext namespaceContext) {
		// A null namespaceContext yields an empty namespaceMap, but getNamespaceContext then
		// returns null.
		this(context, START_ELEMENT, qname, namespaceContext, AttributeContextImpl.EmptyAttributeContext);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocalName()
	 */
	public String getLocalName()	{
		return this.qname.getLocalPart();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getName()
	 */
	public QName getName()	{
		return this.qname;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeCount()
	 */
	public int getAttributeCount()	{
		return this.attributeContext.getAttributeCount();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeLocalName(int)
	 */
	public String getAttributeLocalName(int index)	{
		return this.attributeContext.getAttributeLocalName(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeName(int)
	 */
	public QName getAttributeName(int index)	{
		return this.attributeContext.getAttributeName(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeNamespace(int)
	 */
	public String getAttributeNamespace(int index)	{
		return this.attributeContext.getAttributeNamespace(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributePrefix(int)
	 */
	public String getAttributePrefix(int index)	{
		return this.attributeContext.getAttributePrefix(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeType(int)
	 */
	public String getAttributeType(int index)	{
		return this.attributeContext.getAttributeType(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(int)
	 */
	public String getAttributeValue(int index)	{
		return this.attributeContext.getAttributeValue(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(java.lang.String, java.lang.String)
	 */
	public String getAttributeValue(String namespaceURI, String localName)	{
		return this.attributeContext.getAttributeValue(namespaceURI, localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceContext()
	 */
	public NamespaceContext getNamespaceContext()	{
		return this.namespaceContext;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceCount()
	 */
	public int getNamespaceCount()	{
		return this.namespaceMap.size();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespacePrefix(int)
	 */
	public String getNamespacePrefix(int index)	{
		// Walks the keys in insertion order, so cost grows with index. Index 2 skips two keys and
		// returns the third. An index outside 0 to count-1 throws NoSuchElementException.
		Iterator iterator = this.namespaceMap.keySet().iterator();
		while (index-- > 0)
			iterator.next();
		return (String)iterator.next();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI()
	 */
	public String getNamespaceURI()	{
		// Namespace of the element's own name, not of any declared mapping.
		return this.qname.getNamespaceURI();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(int)
	 */
	public String getNamespaceURI(int index)	{
		// Uses the same order as getNamespacePrefix, so the prefix and URI at one index form one
		// mapping.
		Iterator iterator = this.namespaceMap.values().iterator();
		while (index-- > 0)
			iterator.next();
		return (String)iterator.next();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix)	{
		// Defers to the context; for NamespaceContextImpl an unbound prefix yields "".
		return this.namespaceContext.getNamespaceURI(prefix);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPrefix()
	 */
	public String getPrefix()	{
		return this.qname.getPrefix();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isAttributeSpecified(int)
	 */
	public boolean isAttributeSpecified(int index)	{
		return this.attributeContext.isAttributeSpecified(index);
	}

	protected final QName qname;
	protected final NamespaceContext namespaceContext;
	protected final LinkedHashMap namespaceMap;
	protected final AttributeContextImpl attributeContext;

	/**
	 * Utility class providing access to a variable number of attributes.
	 *  
	 */
	public static class AttributeContextImpl	{
		
		public static AttributeContextImpl EmptyAttributeContext = new AttributeContextImpl(Collections.EMPTY_LIST);


		/**
		 * Constructor
		 * @param list list of attributes, four entries per attribute:
		 *        local name, prefix, namespace URI and value
		 */
		public AttributeContextImpl(List list)	{
			// Flat list with four slots per attribute. Attribute i occupies indices 4i to 4i+3
			// (local name, prefix, namespace URI, value), e.g. attribute 1 uses 4 to 7. A null
			// list becomes empty.
			this.attributes = list != null ? list : Collections.EMPTY_LIST;
		}
		
		public int getAttributeCount()	{
			// Integer division drops an incomplete trailing group, e.g. 9 entries count as 2
			// attributes.
			return this.attributes.size() / 4;
		}

		public String getAttributeLocalName(int index)	{
			return (String)this.attributes.get(index * 4);
		}

		public QName getAttributeName(int index)	{
			// QName takes namespace, local name and prefix in that order, unlike the list layout.
			return new QName(
				getAttributeNamespace(index), 
				getAttributeLocalName(index), 
				getAttributePrefix(index));
		}

		public String getAttributeNamespace(int index)	{
			return (String)this.attributes.get(index * 4 + 2);
		}

		public String getAttributePrefix(int index)	{
			return (String)this.attributes.get(index * 4 + 1);
		}

		public String getAttributeType(int index)	{
			// No type is stored, so this is always "".
			return "";
		}

		public String getAttributeValue(int index)	{
			return (String)this.attributes.get(index * 4 + 3);
		}

		public String getAttributeValue(String namespaceURI, String localName)	{
			// Name-based lookup is unsupported; use the index accessors.
			throw new UnsupportedOperationException();
		}

		public boolean isAttributeSpecified(int index)	{
			// Always false: no record is kept of whether an attribute was given explicitly.
			return false;
		}
		
		private final List attributes;
	}
	
}
