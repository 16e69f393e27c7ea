/*
 * Represents a processing-instruction event that holds a target value and a data value and turns
 * them into strings. When both values are statically calculated, the strings are computed and
 * validated once in the constructor, with a null generator; otherwise that work runs again on
 * every runtime pass.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

public class PIEventObject extends EventObject {
	private final EventValue _PIData;
	private final EventValue _PITarget;
	private String _PITargetString = null;
	private String _PIDataString = null;
	
	public PIEventObject(EventValue target, EventValue data) throws XQueryException {
		super(3);
		assert target != null;
		assert data != null;

		_PITarget = target;
		_PIData = data;

		//Set static values and validate if it's all static.
		if (_PITarget.isStaticallyCalculated() && _PIData.isStaticallyCalculated())
			computeAndValidate(null);
	}

    public EventObject doRuntimeStuff(EventGenerator ev) throws XQueryException {
        super.doRuntimeStuff(ev);

        //Check if some values need to be caluculated/validated at runtime.
        if (!_PITarget.isStaticallyCalculated() || !_PIData.isStaticallyCalculated()){
            // Runs on every pass, overwriting the cached strings with this execution's values, so
            // the getters reflect only the latest run.
            computeAndValidate(ev);        
        }
        return null;
    }

    private void computeAndValidate(EventGenerator ev) throws XQueryException {
    	_PITargetString = _PITarget.computeString(ev);
    	_PIDataString = checkNotNullString(_PIData.computeString(ev));
    	
    	// Validation sees the data string as computed; only afterwards is leading whitespace
    	// stripped, so the getters return the trimmed data.
    	Validator.validateProcessingInstruction(this);
    	_PIDataString = Whitespace.removeLeadingWhitespace(_PIDataString).toString();
    }
    
	public String getPITarget() {
    	return _PITargetString;
	}

	public String getPIData() {
    	return _PIDataString;
	}

	public String toStringShort() {
        StringBuffer navs = new StringBuffer();
        navs.append("PI_EVENT=");
        navs.append("target=");
        navs.append(_PITarget.toString().replaceAll("\n","\n       "));
        navs.append("\n  data=");
        navs.append(_PIData.toString().replaceAll("\n","\n       "));
        return navs.toString();
	}
	
}
