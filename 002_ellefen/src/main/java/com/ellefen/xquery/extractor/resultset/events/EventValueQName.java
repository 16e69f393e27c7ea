package com.ellefen.xquery.extractor.resultset.events;

import java.util.Map;

import javax.xml.namespace.QName;

/** <p>
 * An <em>EventValueQName</em> is the used internal representation of a qualified name.<br>
 * Constructors:<br>
 * fn:QName()<br>
 * xs:QName()<br>
 * or via computation via element-name/attribute-name
 * </p>
 *
 */	
abstract class EventValueQName extends EventValueImpl {
	protected String _pref;
	protected String _localname;
	protected String _uri;
	protected Map _nsContext;
	
	public EventValueQName() {
		// Every QName subclass reports this datatype id.
		_xDatatype = 43;
	}
	
	public final String getPrefix() {
		return _pref;
	}
	
	public final String getLocalName() {
		return _localname;
	}
	
	public final String getNamespaceURI() {
		return _uri;
	}
	
	/**
	 * This essentially forces a new prefix onto the QName.
	 */
	public final void forceRenamedPrefix(String newPref) {
		 _pref = newPref;
	}
	
	/**
	 * A new QName is built from the current parts on each call, so a prefix forced later shows up
	 * in it.
	 */
	public final Object getObject() {
		return getQName();
	}
	
	public final QName getQName() {
		return new QName(
				EventObject.checkNotNullString(getNamespaceURI()),
				EventObject.checkNotNullString(getLocalName()),
				EventObject.checkNotNullString(getPrefix()));
	}
	
	public final String getText() {
		return textOfQName(getPrefix(), EventObject.checkNotNullString(getLocalName()));
	}
	
	/**
	 * A null or empty prefix gives the bare local name: ("p", "item") gives "p:item", and ("",
	 * "item") gives "item".
	 */
	public static String textOfQName(String prefix, String localname) {
		return (prefix!= null && prefix.length()>0 ? (prefix+":"+localname): localname);
	}
	
	// be careful: might return null
	public Map getNsContext() {
		return _nsContext;
	}
}
