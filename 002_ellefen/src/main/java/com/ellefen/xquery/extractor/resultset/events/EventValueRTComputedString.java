/*
 * Computes a string at run time by concatenating the values of several expressions. The
 * constructor calls segmentify, which flattens the expression tree into a linked chain of
 * EventObject segments behind a dummy head and ends it with an event of type 0. An if-expression
 * becomes an IfDummyEventObject holding separate then and else chains, both of which link to one
 * EndIfDummyEventObject. doRuntimeStuff walks the chain with getNextSegment and appends each
 * non-null segment text. It inserts a space only between two segments that both use
 * CONCAT_MODE_SPACES and records the first active segment and the number of top-level values,
 * which EventValueQNameRT reads.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/** 
 * value variable that encapsulates the concatenation of different expressions into one string
 * computed at runtime <br />
 * RTComputedString = <em>Run Time Computed String</em>
 */
class EventValueRTComputedString implements EventValue 
{
	// Internal String-Value of variable
	private final EventObject _segments; 	// include all segments of the Computed String.
	private String _stringValue = null; 	// computed in doRuntimeStuff()
	private int _nrTopLevelValues = 0; 		// number of top-level values found by doRuntimeStuff()
	/**
	 * Set to the first segment with non-null text; EventValueQNameRT uses it to take over a QName
	 * value directly instead of reparsing the text.
	 */
	private EventObject _firstActiveEvent = null;
	/**
	 * Starts true and is cleared by segmentify on a variable, if-expression, unwrap call, fn:QName
	 * call or a QDB start event of type -3; while true, doRuntimeStuff returns at once and the
	 * string stays null.
	 */
	private boolean _computeStatically = true;
	public static final int CONCAT_MODE_NOSPACES = 0;
	public static final int CONCAT_MODE_SPACES = 1; 
	
// ------------------------------------------------------------------------------------------	
	
	EventValueRTComputedString(Expression expr, EventChain evc) throws XQueryException {
		_segments = new EventObject(EventObject.HEADER_DUMMY_EVENT);		// head of the segment chain, stores nothing
		EventObject tailSeg = segmentify(_segments, expr, evc, 0, CONCAT_MODE_NOSPACES, true);
		// The chain is expected to hold at least one segment that makes the string dynamic.
		assert _computeStatically == false;
		
		assert(_segments._next!=tailSeg || tailSeg.getEventType() == -8 || tailSeg.getEventType() == -10);  // handle empty sequences correctly
		// getNextSegment and setStringOnly stop at this type-0 terminator.
		tailSeg.setNext(new EventObject(0)); // terminates the chain
		setStringOnly(evc, _segments);
	}

// ------------------------------------------------------------------------------------------	
	/**
	 * Marks the variable segments of the chain, including those inside if branches,
	 * as being used only as strings.
	*/
	private void setStringOnly(EventChain evch, EventObject currSeg) {
		for( ;  currSeg != null; currSeg = currSeg._next) {
			// A type-0 event ends the walk, as do the type-0 dummies that head the then and else
			// chains during construction.
			if (currSeg.getEventType() == 0) {
				break;
			}
			
			switch (currSeg.getEventType()) {
				// Type -8 segments are cast to IfDummyEventObject and both branch chains are
				// walked recursively; type -6 segments are variable segments marked one at a time.
				case -8:
					setStringOnly(evch, ((IfDummyEventObject)currSeg).getThenChain());
					setStringOnly(evch, ((IfDummyEventObject)currSeg).getElseChain());
					break;
			    case -6: 
			    	((RTComputedStringVarnameSegment)currSeg).setStringOnly(evch);
			    	break;
			}
		}
	}

	public void setStringOnly(EventChain evch) {
		// method not needed for direct implementers of EventValue
	}

	public void setObjectUsed(EventChain evch) {
		// nothing to do
	}

// ------------------------------------------------------------------------------------------	
	
	public boolean isStaticallyCalculated() {
		return _computeStatically;
	}

    public int getTopLevelValues() {
    	return _nrTopLevelValues;
    }
    
    /**
     * First segment that delivered a non-null text in the last doRuntimeStuff().
     */
    protected EventObject getFirstActiveEvent() {
    	return _firstActiveEvent;
    }

    /**
     * Segments each list entry in order, passing the current tail along so each expression appends
     * after the previous one; returns the final tail, or the given chain for a null list.
     */
    private EventObject segmentify(EventObject chain, ExpressionList el, EventChain evch, int textlevel, int spaceSep, boolean atTopLevel) throws XQueryException {
    	if (el == null) {
    		return chain;
    	}
    	
		final ExpressionListIterator iterator = el.listIterator();
		while (iterator.hasNext()) {
			final Expression e = iterator.next();						
			chain = segmentify(chain, e, evch, textlevel, spaceSep, atTopLevel);
		}
		return chain;    	    	
    }
    
	private EventObject segmentify(EventObject chain, Expression inputExpr, EventChain evch, int textlevel, int spaceSep, boolean atTopLevel) throws XQueryException {
		if (inputExpr == null) {		
			return chain;
		}
		EventObject newEvent = null;
		Expression expr;
		// QDB start dummies may be appended before the expression; if the returned tail has type
		// -3, the string becomes dynamic.
		chain = evch.addQdbStartDummyEventObjectsToComputedString(inputExpr, chain);
		if (chain.getEventType() == -3) {
			_computeStatically = false;
		}

		switch (inputExpr.getExpressionKind()) {

		case Expression.COMP_TEXT_CONSTRUCTOR:
			// A text constructor raises the text-node level by one and resets concatenation to no
			// spaces for its content.
			chain = segmentify(chain, ((CompTextConstructor) inputExpr).getExpression(), evch, textlevel+1, CONCAT_MODE_NOSPACES, atTopLevel);
			break;	
			
		case Expression.EXPR:
			chain = segmentify(chain, ((Expr) inputExpr).getSequence(), evch, textlevel, spaceSep, atTopLevel);
			break;
			
		case Expression.FUNCTION_CALL:				
            final FunctionCall content = (FunctionCall) inputExpr;
            if(NormalizeVisitorUtil.isXMLUnwrapData(inputExpr)){
            	_computeStatically = false;
                // The first argument names the unwrapped variable and the third is a literal
                // integer handed to the unwrap text event.
                VarName 	vn = (VarName) content.getArguments().get(0);
                final int i     = Integer.valueOf(((Literal)content.getArguments().get(2)).getCharacters());                                
                newEvent 		= XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventText(evch, vn.getName().getLocalPart(), true, i);
                chain = chain.setNext(newEvent);
                chain.setTextNodeLevel(textlevel);
                chain.setconcatMode(spaceSep, atTopLevel);
            } else if (content.getBuiltInFunction() == BuiltInFunctions.FN_QNAME || NormalizeVisitorUtil.isXMLUnwrapQNames(inputExpr)) {
				_computeStatically = false;
				// fn:QName and unwrap-QName calls become one segment around the value from
				// newEventValue, so a QName value can later be found as the first active event.
				newEvent = new RTComputedStringVarnameSegment(EventValueImpl.newEventValue(evch, inputExpr, null), false);
				newEvent.setconcatMode(spaceSep, atTopLevel);
				chain = chain.setNext(newEvent);
            } else {
        		// Any other call must be the function named by SqlConstants.QN_I2AV; its arguments
        		// are segmented in space mode and not at top level, so their texts join with
        		// single spaces and do not count as top-level values.
        		assert (content.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV)) : content;	            		
        		chain = segmentify(chain, content.getArguments(), evch, textlevel, CONCAT_MODE_SPACES, false);
            }
            break;
            
		case Expression.VAR_NAME:
			// Falls through: a variable becomes a value segment like names and literals but also
			// makes the string dynamic.
			_computeStatically = false;
		case Expression.COMP_NCNAME:
		case Expression.LITERAL:
			newEvent = new RTComputedStringVarnameSegment(EventValueImpl.newEventValue(evch, inputExpr, null), false);

			chain = chain.setNext(newEvent);
			newEvent.setTextNodeLevel(textlevel);
			newEvent.setconcatMode(spaceSep, atTopLevel);
			break;
			
		case Expression.IF_EXPR:			
			IfExpr iexpr = (IfExpr) inputExpr;
			_computeStatically = false;
			
			Expression conditionExpr = iexpr.getIfExpression();			
			IfDummyEventObject ifSeg = new IfDummyEventObject(evch, conditionExpr);
			EndIfDummyEventObject endSeg = new EndIfDummyEventObject(ifSeg);
			// The then and else chains are built on throwaway type-0 heads that getNext() skips,
			// and each tail is linked to the shared EndIf segment. The if segment becomes the
			// tail, so the next expression attaches after it.
			chain.setNext(ifSeg);
			
			EventObject thenChain = new EventObject(0);
			expr = iexpr.getThenExpression();
			segmentify(thenChain, expr, evch, textlevel, spaceSep, atTopLevel).setNext(endSeg);
			ifSeg.setThenChain(thenChain.getNext());

			EventObject elseChain = new EventObject(0);
			expr = iexpr.getElseExpression();
			segmentify(elseChain, expr, evch, textlevel, spaceSep, atTopLevel).setNext(endSeg);
			ifSeg.setElseChain(elseChain.getNext());			
			chain = ifSeg;
			break;
			
		default:
			throw new RuntimeException("RTComputedString.Segmentify: unexpected expression type" + inputExpr);
		}
		
		// QDB end dummies may be appended after the expression; the returned event is the new
		// tail.
		return evch.addQdbEndDummyEventObjectsToComputedString(inputExpr, chain, null);
	}	
	
// ------------------------------------------------------------------------------------------	
	
	// Runs the segments after seg until one returns no successor and returns that segment;
	// returns null when the end of the chain is reached.
	private EventObject getNextSegment(EventObject seg, EventGenerator eg) throws XQueryException {
		seg = seg.getNext();

		EventObject currProcSeg = null;
		
		// Each segment's doRuntimeStuff returns the next segment to run, for example an if segment
		// picking a branch; the segment that returns null is the one whose text the caller reads
		// next.
		while (seg != null) {
			if (seg.getEventType() == 0) {
				// end of the chain
				return null;
			}
			currProcSeg = seg;
			seg = seg.doRuntimeStuff(eg);
		}
		
		// The stopping segment must be a value or unwrap-text segment, never a dummy.
		assert(!currProcSeg.isDummyEvent());
		assert(currProcSeg instanceof RTComputedStringVarnameSegment || currProcSeg instanceof XMLTypeEventObjectUnWrap.XMLTypeEventObjectUnWrapText);
		return currProcSeg;		
	}
	
// ------------------------------------------------------------------------------------------	

	public String computeString(EventGenerator er) throws XQueryException {
		doRuntimeStuff(er);
		return(getText());
	}

	public EventObject doRuntimeStuff(EventGenerator er) throws XQueryException {
		if (_computeStatically) { // in case of statically extracting the string: nothing left to do here in this function
			return null;
		}

		boolean allValuesAreEmpty = true; 	// to handle: (text {()}, text {""}, text{()}, text{()}) correctly
		_stringValue = null; 				// for recalculation to avoid returning the old value of the data
		_firstActiveEvent = null;
		_nrTopLevelValues = 0;

		FastStringBuffer sb = new FastStringBuffer("");

		EventObject currEvent = getNextSegment(_segments, er);
		EventObject prevActiveEvent = null;		
		
		/*
		 * true if a space has to be put before the next active text
		 */
		boolean needSpaceForActive = false;
		
		while (currEvent != null) {
 			final String currEventData = currEvent.getText();
			if (currEventData != null) {
				if( _firstActiveEvent == null ) {
					_firstActiveEvent = currEvent;
				}
				// Only top-level segments at text level 0 count: two variables directly in the
				// sequence give 2, which lets EventValueQNameRT reject a name built from several
				// values.
				_nrTopLevelValues += currEvent.isTopLevelValue() && currEvent.getTextNodeLevel() == 0 ? 1 : 0;
				
				// An empty text counts as a value only at text level 0: text{""} alone leaves the
				// result null, while a top-level "" literal gives "".
				if( currEventData.length() > 0 || currEvent.getTextNodeLevel() == 0 ) {
					allValuesAreEmpty = false;
				}
				if (needSpaceForActive) {
					sb.append(' ');
				}
				prevActiveEvent = currEvent;
				sb.append(currEventData);
			}
			
			/* We need space if both current and preceding events are concatenated with " " */
			currEvent = getNextSegment(currEvent, er); 
			// The check uses the last segment that produced text, so spaced values "a", null, "b"
			// give "a b" with no doubled or missing space.
			needSpaceForActive = (prevActiveEvent != null && prevActiveEvent.getconcatMode()==CONCAT_MODE_SPACES &&
				 						currEvent!= null && currEvent.getconcatMode()==CONCAT_MODE_SPACES);
		}
		
		// With no contributing value the result is null rather than "", so an all-empty sequence
		// stays empty.
		_stringValue = allValuesAreEmpty ? null : sb.toString();

		return null;
	}

// ------------------------------------------------------------------------------------------

	public int getObjectAtomicType() {		// always a String
		// Type id 1 is reported regardless of content, even when getObject returns null.
		return 1;
	}	
	
	public Object getObject() {					// delivers always a String
		return _stringValue;
	}

	public String getText() {
		return _stringValue;
	}

	public String toString() {
		return _segments.toString();
	}
}
