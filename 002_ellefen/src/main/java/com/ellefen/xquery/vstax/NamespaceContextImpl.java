package com.ellefen.xquery.vstax;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Prefix-to-URI context backed by an insertion-ordered map. StartElement indexes namespaces in
 * that order.
 */
public class NamespaceContextImpl implements NamespaceContext	{

	/** 
	 * Returns a <tt>NamespaceContext</tt> containing (at most) a single 
	 * mapping based on the namespace in the given <tt>QName</tt>.
	 * @param name <tt>QName</tt> whose namespace to include in the 
	 *        returned namespace context
	 * @return newly created namespace context
	 */
	public static NamespaceContext createFromQName(QName name)	{
		String namespaceUri = name.getNamespaceURI();
		// A QName without a namespace gets the shared empty context. Otherwise the map holds one
		// entry, e.g. QName("urn:x", "a", "p") gives {"p" -> "urn:x"}.
		if (namespaceUri == null || namespaceUri.length() == 0)
			return EmptyNamespaceContext;
		LinkedHashMap map = new LinkedHashMap();
		map.put(name.getPrefix(), namespaceUri);
		return new NamespaceContextImpl(map);
	}

	/**
	 * Retrieve the <tt>NamespaceContext</tt> given as if it were a
	 * <tt>java.util.LinkedHashMap</tt>.
	 * Only <tt>NamespaceContextImpl</tt> instances (or <tt>null</tt>)
	 * are supported.
	 * @param namespaceContext namespace context from which to retrieve 
	 *        the underlying hashmap
	 * @return hashmap implementation of the given namespace context
	 */
	static LinkedHashMap asMap(NamespaceContext namespaceContext)	{
		// For null or the shared empty context, a fresh map is returned so the shared map is never
		// handed out. For other instances the map itself is returned, not a copy.
		if (namespaceContext == null || namespaceContext == EmptyNamespaceContext)
			return new LinkedHashMap();
		if (namespaceContext instanceof NamespaceContextImpl)
			return ((NamespaceContextImpl)namespaceContext).map;
		// Unfortunately, there is no generic way of returning
		// a collection of QNames (prefix,uri) for any given
		// NamespaceContext.
		throw new UnsupportedOperationException();
	}

	/**
	 * Shared instance, recognised by identity in asMap.
	 */
	public static final NamespaceContextImpl EmptyNamespaceContext = new NamespaceContextImpl(new LinkedHashMap());

	
	/** 
	 * Constructor
	 * @param map map of (prefix,uri) QName's
	 */
	public NamespaceContextImpl(LinkedHashMap map)	{
		// The map is held as given, not copied.
		this.map = map;
	}


	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix)	{
		if (prefix == null)
			throw new IllegalArgumentException("Prefix argument is null.");
		// An unbound prefix yields "" rather than null.
		return this.map.containsKey(prefix) ? (String)this.map.get(prefix) : "";
	}

	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
	 */
	public String getPrefix(String namespaceURI)	{
		if (namespaceURI == null)
			throw new IllegalArgumentException("Namespace URI argument is null.");
		// Lookup by URI is unsupported; a null argument still gets the IllegalArgumentException
		// first.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
	 */
	public Iterator getPrefixes(String namespaceURI)	{
		// Returns the same empty iterator for every namespaceURI.
		return EmptyIterator;
	}
	
	public int getNamespaceCount()	{
		return this.map.size();
	}
	
	private static final Iterator EmptyIterator = Collections.EMPTY_SET.iterator();
	private final LinkedHashMap map;
}
