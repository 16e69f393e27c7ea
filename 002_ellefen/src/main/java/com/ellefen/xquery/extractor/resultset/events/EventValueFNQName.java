/*
 * Builds a QName value for an fn:QName call whose two arguments, a namespace URI and a lexical
 * name, each become their own event value through EventValueImpl.newEventValue and are resolved
 * only at run time. doRuntimeStuff must run before the inherited getters are read: it evaluates
 * both arguments, copies their text into the inherited _uri and _localname fields and splits off a
 * prefix.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * fn:QName() whose uri and local name are computed at runtime.
 */
class EventValueFNQName extends EventValueQName {
	private final EventValue _fnqname_uri;
	private final EventValue _fnqname_localname;
	
	public EventValueFNQName(EventChain evch, Expression e, Map nsContext) throws XQueryException {
		_nsContext = nsContext;
        assert( e.getExpressionKind() == Expression.FUNCTION_CALL &&
                ((FunctionCall)e).getBuiltInFunction() == BuiltInFunctions.FN_QNAME); 
        
        FunctionCall b = (FunctionCall)e;
        
        // Argument 0 gives the URI and argument 1 the lexical name; the null namespace context
        // keeps the factory from wrapping either in EventValueQNameRT.
        _fnqname_uri = 			EventValueImpl.newEventValue(evch, b.getArguments().get(0), null);
        _fnqname_localname = 	EventValueImpl.newEventValue(evch, b.getArguments().get(1), null);
        
        assert(_fnqname_uri != null);
        assert(_fnqname_localname != null);
        
	}
	
// ------------------------------------------------------------------------------	

	public boolean isStaticallyCalculated() {
		return false;
	}
	
// ------------------------------------------------------------------------------	

	public EventObject doRuntimeStuff(EventGenerator rs) throws XQueryException {
		// Both arguments are evaluated first because their getText results are only refreshed by
		// their own doRuntimeStuff.
		_fnqname_localname.doRuntimeStuff(rs);
		_fnqname_uri.doRuntimeStuff(rs);		
		_localname = _fnqname_localname.getText();
		_uri = _fnqname_uri.getText();
		// a prefixed name "pref:local" is split into prefix and local name
		int pos = _localname.indexOf(':');
		// pos > 0 needs a non-empty prefix: "p:loc" gives prefix "p" and local name "loc", while
		// "loc" or ":loc" keeps the whole text as local name with a null prefix.
		if (pos > 0) {
			_pref = _localname.substring(0,pos);
			_localname = _localname.substring(pos+1);
		} else {
			_pref = null;
		}
		return null;
	}
	
// ------------------------------------------------------------------------------	
	
	public String toString() {
		return "fn:QName(\n"+
			"  uri="+_fnqname_uri+"\n"+
			"  name="+_fnqname_localname+")";
	}
}
