/*
 * Holds a QName written directly in the query: the constructor copies prefix, local part and
 * namespace URI from the expression and turns a null prefix or URI into "". The value is complete
 * before any runtime step, and doRuntimeStuff returns null without work.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

class EventValueQNameLiteral extends EventValueQName {
	
	public EventValueQNameLiteral(EventChain evch, Expression qname, Map nsContext) throws XQueryException {
		assert(qname.getExpressionKind() == Expression.QNAME);
		_nsContext = nsContext;
		
		QName qn = (QName) qname;
		_pref 		= qn.getPrefix() == null ? "" : qn.getPrefix();
		_localname 	= qn.getLocalPart(); 
		_uri 		= qn.getNamespaceURI() == null ? "" : qn.getNamespaceURI(); 		
	}

	public boolean isStaticallyCalculated() {
		return true;
	}
	
	public EventObject doRuntimeStuff(EventGenerator rs) throws XQueryException {
		return null;
	}

	public String toString() {
		return getLocalName();
	}
}
