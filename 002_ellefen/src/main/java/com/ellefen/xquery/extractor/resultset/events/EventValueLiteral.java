/*
 * Holds event values fixed at compile time: a typed literal, a computed NCName or the empty
 * sequence. Each constructor sets string form, type id and object once, doRuntimeStuff does
 * nothing and isStaticallyCalculated is true, so getText and getObject can be read with no runtime
 * step.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.extractor.resultset.EventChainUtil;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

class EventValueLiteral extends EventValueImpl 
{

// --------------------------------------------------------------------------------------------

	EventValueLiteral(Literal dag) throws XQueryException {	
		assert(dag != null);
		assert(dag.getXQType() != null);

		// The text is formatted by the base built-in type of the static type, while _xDatatype
		// comes from calculateDatatype, whose id can differ from it.
		_stringval = EventChainUtil.FormatString(dag.getCharacters(), dag.getXQType().getBaseBuiltInTypeId());
		_xDatatype = calculateDatatype(dag);

		// A string that cannot be parsed as a number of that type is kept as the object itself.
		try {
			_value = BuiltInType.ObjectFromString(_stringval, _xDatatype);
		} catch (NumberFormatException nfe) {
			_value = _stringval;
		}		
		_value = _value == null && _stringval != null ? "" : _value; // no null value for a non-null string
	}

// --------------------------------------------------------------------------------------------

    EventValueLiteral(CompNCName dag) throws XQueryException {
            assert(dag != null);
            
            _stringval = dag.getName();
            // A computed NCName keeps its name as both string and object, under type id 8.
            _xDatatype = 8;
            _value = _stringval;
    }

//	 --------------------------------------------------------------------------------------------

   EventValueLiteral(Expr dag) throws XQueryException {
           // Accepts null or an empty sequence; string and object are null with type id 2, so the
           // inherited getTopLevelValues returns 0.
           assert(dag == null || dag.getSequence().isEmpty());
           
           _stringval = null;
           _xDatatype = 2;
           _value = _stringval;
   }

// --------------------------------------------------------------------------------------------

	public EventObject doRuntimeStuff(EventGenerator er) throws XQueryException {
		return null;
	}

    public boolean isStaticallyCalculated() {
        return true;
    }			

// --------------------------------------------------------------------------------------------

	public String toString() {
		String ret = "LITERAL";
		ret += "("+BuiltInType.asString(_xDatatype, "xs", "xs")+")";
		return ret += "="+getText();
	}
}
