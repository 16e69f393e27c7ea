/*
 * Controls whether the events of one qdb section are emitted, and returns the event to process
 * next: its own _next to enter the section, or the event after its paired end object to skip it. A
 * start in the main chain can have a duplicate start. The main start arms the duplicate through
 * setIsActive, and the duplicate consumes that flag on its next run.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

public class QdbStartDummyEventObject extends EventObject {
	
	private final int  _qdbindex; 
	private QdbEndDummyEventObject _correspondingEEO = null; //set in final phase when this object is found at runtime.
					// set that both objects can do runtime stuff
	private boolean _isActive = false; 
	private boolean _hasDuplicateQdbStart = false; // set in a mainChain.
	private boolean _isDuplicateQdbStart = false; // is a duplicate at runtime in the duplicate qdb.
	private boolean _duplicateStartCacheActive = false;
	private boolean _isInRuntimeComputedString = false;
	
	public QdbStartDummyEventObject(int qdbindex) {
		super(EventObject.QDBSTART_DUMMY_EVENT);

		_qdbindex = qdbindex;
	}
	
	public void setHasDuplicateQdbStart() {
		_hasDuplicateQdbStart = true;
	}

	public boolean hasDuplicateQdbStartInMainChain() {
		return _hasDuplicateQdbStart;
	}
	
	public void setDuplicateQdbStart() {
		_isDuplicateQdbStart = true;
	}

	/**
	 * Returns the index of the qdb this start object belongs to.
	 * @see com.ellefen.xquery.extractor.resultset.events.EventObject#getQdbNr()
	 */
	public int getQdbNr() {
		return _qdbindex;
	}

	public void setIsActive() throws XQueryException{
		assert _isDuplicateQdbStart;
		_duplicateStartCacheActive = true; //set active for the next event
	}
	
	public void setInRuntimeComputedString() {
		_isInRuntimeComputedString = true;
	}

	public boolean isInRuntimeComputedString() {
		return _isInRuntimeComputedString;
	}
	public void SetCorrespondingQdbEndEventObject(QdbEndDummyEventObject end) {
		_correspondingEEO = end;
	}
	
	public EventObject getNext() throws XQueryException {
		return _next;
	}
	
	public EventObject doRuntimeStuff(EventGenerator ev) throws XQueryException {
		// Duplicate start: on a re-run while still active, enter is asked again, and staying
		// active is an error. Otherwise it enters once per arming, else it skips past the end
		// object.
		if (_isDuplicateQdbStart) {
			if (_isActive) { // then send end of document within this loop
				_isActive = ev.getTreeResultSet().enter(_qdbindex, _isActive);
				if (_isActive)
					throw new XQueryException("STR0004", XQXMLMessage.Messages);
			}
			// The armed flag is one-shot, so a duplicate enters at most once per activation by the
			// main start.
			if (_duplicateStartCacheActive) {
				_isActive = true;
				_duplicateStartCacheActive = false;
				return _next;
			}
			return _correspondingEEO._next;
		}		
		else if (_isActive && _hasDuplicateQdbStart){
			// Walks backwards through _previous for an event of type -3. If none is found it
			// returns null; otherwise it skips the section. Either way this start is deactivated.
			EventObject prev = _previous;
			boolean SearchForPrev = true;
			while (prev!=null && SearchForPrev) {
				if(prev.getEventType() == -3) { // another qdb start
					SearchForPrev = false;
				}
				prev = prev._previous;
			}
			_isActive = false;
			
			return	(SearchForPrev)?null:_correspondingEEO._next;
		}
		else {

				
			// enter receives the previous active state and returns the new one, so _isActive
			// carries over between passes.
			_isActive = ev.getTreeResultSet().enter(_qdbindex, _isActive);

			if (_isActive) {
				ev._qdbValueArray = ev.getTreeResultSet().getValueArray();
				//set if active.
				if (_hasDuplicateQdbStart) {
					// The array entry at this qdb index must be the duplicate start, since
					// setIsActive asserts that flag.
					ev.eventChain.qdbStartEventObjects[_qdbindex].setIsActive();
				}

				QdbStartDummyEventObject sortGroupStart = getSortGroupStart(ev);
				if (sortGroupStart != null)
					sortGroupStart._isActive = true;
				
			}
				
			return (_isActive) ? _next : _correspondingEEO._next;
		}
	}
	
	/**
	 * For example, if sortGroupStart[2] is 0, index 2 returns start object 0 from the main array,
	 * or from the attribute-list array when that entry is null. It returns null for -1 or a
	 * self-reference.
	 */
	protected QdbStartDummyEventObject getSortGroupStart(EventGenerator ev) {
		if (ev.eventChain.sortGroupStart[_qdbindex] != -1)
		 {
			int groupstartId = ev.eventChain.sortGroupStart[_qdbindex]; 
			if (groupstartId != _qdbindex) 
			{
				QdbStartDummyEventObject sortGroupStart = ev.eventChain.qdbStartEventObjects[groupstartId];

				if (sortGroupStart == null) // toplevel groupby with one_to_many attributes active.
					sortGroupStart = ev.eventChain.qdbStartEventObjectsInAttrList[groupstartId];
				
				return sortGroupStart;
			}
		}
		return null;
	}

	public String toStringShort() {
		String result = "QdbStart for Qdb[" + _qdbindex +"]";
		if (_hasDuplicateQdbStart)
			result += " has duplicated qdbstart";
		if (_isDuplicateQdbStart)
			result += " is duplicated qdbstart";
		return result;
	}
	
}
