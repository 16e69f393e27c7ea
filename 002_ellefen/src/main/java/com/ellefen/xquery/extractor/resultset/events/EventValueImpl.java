/*
 * Holds the shared state of an event value (type id, Java object, string form) and the factory
 * newEventValue, which picks the concrete EventValue class for an expression. The factory
 * dispatches on the expression kind: literals, empty sequences and computed NCNames become
 * EventValueLiteral, QName expressions EventValueQNameLiteral, variable references
 * EventValueVarName and fn:QName calls EventValueFNQName. Expressions the chain gives a QDB
 * number, and cases that yield no value, fall back to EventValueRTComputedString. With a namespace
 * context, a result that is not a QName value is wrapped in EventValueQNameRT, which parses its
 * text into a QName at run time.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xml.schema.BuiltInType;

/** 
 * Base class for event values holding a datatype, a Java object and its string form.
 */
public abstract class EventValueImpl implements EventValue {
    protected int 						_xDatatype; // atomic type id
	protected Object 					_value; 		// value as a Java object
	protected String 					_stringval; 	// string representation


// ---------------------------------------------------------------------------------------------------------


	protected static int calculateDatatype(Expression begin) throws XQueryException {
		// Starts from the base built-in type id of the static type; only expression kind 71 folds
		// -3, -1 and 0 into -1, so an id of 0 becomes -1 there while other ids and other kinds
		// pass through unchanged.
		int dt = getBaseBuiltinType(begin.getXQType());
		int aktExpressionKind = begin.getExpressionKind();
		
		if (aktExpressionKind == 71) {
			// for variable references the type ids -3, -1 and 0 are all mapped to -1
			switch (dt) {
				case -3:
				case -1:
				case 0:
						dt = -1;
						break;
			}
		}
		return dt;
	}


    public static int getBaseBuiltinType(XQType xqtype) {
      int i = xqtype.getBuiltInAtomicTypeId();

      // Only for ids 0, -1 and -3 is the common base type consulted, and the id is replaced only
      // when that base is xs:string; otherwise those ids are returned as they stand.
      if (i == 0 || i == -1 || i == -3) {
        XQType xq = XQType.getCommonBaseType(xqtype);
        if (xq.getBaseBuiltInTypeId() == BuiltInType.XS_STRING) {
          i = xq.getBaseBuiltInTypeId();
        }
      }
      return i;
    }
    	   

	public static EventValue newEventValue(EventChain evch, Expression b, Map nsContext) throws XQueryException {
		// A missing expression yields an empty-sequence literal whose string and object are null.
		if (b == null) {
			return new EventValueLiteral((Expr)null);
		}
		
		EventValue ev = null;
		// expressions with a QDB entry are never examined here
		if (evch.getQdbNr(b) == -1) {
			switch (b.getExpressionKind()) {
				case Expression.FUNCTION_CALL:
				    switch (((FunctionCall)b).getBuiltInFunction()) {
				        case BuiltInFunctions.XS_QNAME:
							// xs:QName(arg) is reduced to its first argument; the recursion gets a
							// null context, but the context check below can still wrap the result.
							ev = EventValueImpl.newEventValue(evch, ((FunctionCall)b).getArguments().get(0), null);
							break;

				        case BuiltInFunctions.FN_QNAME:
				        	ev = new EventValueFNQName(evch, b, ((FunctionCall)b).getNsContext());
							break;

				        default:
				        	// Other calls produce a value only when they are XML unwrap-QName
				        	// calls; their first argument must be a variable reference, whose
				        	// local name selects the unwrap event. Any other call leaves ev null
				        	// and takes the fallback below.
				        	if (NormalizeVisitorUtil.isXMLUnwrapQNames(b)) {
				        		ev = XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventQName(evch, 
				        					((VarName)((FunctionCall)b).getArguments().get(0)).getName().getLocalPart());
				        	}
				    }
					break;
					
		        case Expression.QNAME:
					ev = new EventValueQNameLiteral(evch, b, nsContext);
					break;
					
				case Expression.VAR_NAME:
					ev = new EventValueVarName(evch, (VarName) b);
					break;
		        
				case Expression.LITERAL:
					ev = new EventValueLiteral((Literal) b);
					break;
					
				case Expression.COMP_NCNAME:
					ev = new EventValueLiteral((CompNCName) b);
					break;
					
				case Expression.EXPR:
					Expr be = (Expr) b;					
        			// Only the empty sequence becomes a literal; a non-empty sequence leaves ev
        			// null and becomes a runtime computed string.
        			if (be.getSequence().isEmpty()) { // () literal					
        				ev = new EventValueLiteral((Expr) b);
        			}
					break;					
			}						
		}

		// with a namespace context, values that are not QNames yet get a QName wrapper
		if (nsContext!= null && !(ev instanceof EventValueQName)){
			EventValue qv = (ev == null ? new EventValueRTComputedString(b, evch) : ev);
			return new EventValueQNameRT(qv, nsContext);
		}

		return ev != null ? ev : new EventValueRTComputedString(b, evch);
	}

// ---------------------------------------------------------------------------------------------------------

    public void setStringOnly(EventChain evch) {					
	}
    
    public void setObjectUsed(EventChain evch) {
    	// default implementation: nothing to do
	}
    
    public String computeString(EventGenerator er) throws XQueryException {
		// getText is only current after doRuntimeStuff has run, so the two calls keep this order.
		this.doRuntimeStuff(er);
		return(getText());
	}

	public Object getObject() {
		return _value;
    }

// ---------------------------------------------------------------------------------------------------------

	public int getObjectAtomicType() {
    	return _xDatatype;
    }

	public String getText() {
		return  _stringval;
	}

    public boolean isStaticallyCalculated() {
		return false;
    }

    public int getTopLevelValues() {
    	return getObject() != null ? 1 : 0;
    }
}
