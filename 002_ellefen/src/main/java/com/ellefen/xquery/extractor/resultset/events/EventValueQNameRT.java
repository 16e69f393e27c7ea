package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

class EventValueQNameRT extends EventValueQName {
	private final EventValue _rtc_qnam; 	// used to compute the String-value of the qname
	private String[] _ExtractQnameFromStringretval;
	
	private static final int PREFIX=0, LOCAL_NAME=1, URI=2;
		
	public EventValueQNameRT(EventValue rt, Map nsContext) throws XQueryException {
		_nsContext = nsContext; 
		_rtc_qnam = rt;
	}
	
// ------------------------------------------------------------------------------	

	public boolean isStaticallyCalculated() {
		return false;
	}
	
// ------------------------------------------------------------------------------	
	
	public EventObject doRuntimeStuff(EventGenerator rs) throws XQueryException {
		// The wrapped value must be evaluated before its top-level count and text are read.
		_rtc_qnam.doRuntimeStuff(rs);
		
		if (_rtc_qnam.getTopLevelValues() > 1) {
			// A computed QName may come from at most one top-level value; more than one raises
			// XPTY000419.
			throw new XQueryException("XPTY000419", XQXMLMessage.Messages, new Object[] {null,null,null,null,null, ""});
		}
		
		// if the first active segment holds a QName value, its parts are taken over directly
		if (_rtc_qnam instanceof EventValueRTComputedString) {
			EventObject fae = ((EventValueRTComputedString) _rtc_qnam).getFirstActiveEvent();
            if (fae != null && fae instanceof RTComputedStringVarnameSegment) {
               	EventValue ev = ((RTComputedStringVarnameSegment)fae).getEventValue(); // the real event of the EventObject   
            	if (ev instanceof EventValueQName) { 
            		EventValueQName qnameValue = (EventValueQName)ev;
            		_pref = qnameValue.getPrefix();
            		_uri  = qnameValue.getNamespaceURI();
            		_localname = qnameValue.getLocalName();
            		return null;
            	}
            }
		} 
		
		// The result array is reused across calls. Its entries are copied into the fields right
		// away, before the next call overwrites them.
		if (_ExtractQnameFromStringretval == null) {
			_ExtractQnameFromStringretval = new String[3]; 
		}
		ExtractQnameFromString(_rtc_qnam.getText(), _nsContext, _ExtractQnameFromStringretval);
		_pref 		= _ExtractQnameFromStringretval[PREFIX];
		_localname 	= _ExtractQnameFromStringretval[LOCAL_NAME];
		_uri      	= _ExtractQnameFromStringretval[URI];
		return null;
	}

// ------------------------------------------------------------------------------	

	/**
	 * Extracts the prefix, the namespace and the local name from a Qname-String.<br>
	 * The namespace uri is looked up via the prefix, or via the null key if there is no prefix;
	 * if none is found it is "".<br>
	 * 
	 * @param string
	 *           variable to create QName of - A String
	 * @param namespaceContext
	 *           Variable containing the namespace context for the Qname - A Map
	 * @param res
	 *           array receiving the result
	 * @return Returns the QName as string[0] prefix, [1] localname, [2] namespaceuri
	 */
	private static String[] ExtractQnameFromString(String string, Map namespaceContext, String[] res) {
		// A null string is handled as the empty string.
		if (string == null) string = "";
		
		// If the map has an entry for "x", then "x:item" gives prefix "x", local name "item" and
		// that entry's uri. "item" uses the entry under the null key. A leading colon is no
		// separator, so ":item" stays the local name.
		int pos = string.indexOf(':');
		if (pos > 0) {
			res[PREFIX] = string.substring(0,pos);
			res[LOCAL_NAME] = string.substring(pos+1);
			NamespaceContext.NamespaceDeclaration nd =(NamespaceContext.NamespaceDeclaration) namespaceContext.get(res[PREFIX]);			
			res[URI]    = nd==null ? "" : nd.uri;			
		} else {
			res[LOCAL_NAME] = string;
			res[PREFIX] = "";
			NamespaceContext.NamespaceDeclaration nd =(NamespaceContext.NamespaceDeclaration) namespaceContext.get(null);
			res[URI] = nd==null ? "" : nd.uri;
		}
		// An entry whose uri is null also yields "".
		res[URI] = res[URI] == null ?  "" : res[URI];
		return res;
	}
	
// ------------------------------------------------------------------------------	
	
	public String toString() {
		return ("xs:QName(" + _rtc_qnam + ")");
	}
}
