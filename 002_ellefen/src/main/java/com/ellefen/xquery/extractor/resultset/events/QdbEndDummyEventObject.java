package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * End marker of a qdb block. Processing always jumps back to the matching start (or its sort group
 * start), never to the next event.
 */
public class QdbEndDummyEventObject extends EventObject {
	
	private QdbStartDummyEventObject _correspondingSEO = null; //set in final phase when this object is found at runtime.
					// set that both objects can do runtime stuff
	
	private final int _qdbindex;
	
	public QdbEndDummyEventObject(int qdbindex) {
		// -4 is the end marker's event type; starts use -3, which is what QdbStartDummyEventObject
		// searches for.
		super(EventObject.QDBEND_DUMMY_EVENT);

		_qdbindex = qdbindex;
	}
	
	public void SetCorrespondingQdbStartEventObject(QdbStartDummyEventObject start) {
		_correspondingSEO = start;
	}
	/**
	 * QdbEndDummyEventObject, the next is through succesfull or failure the start object, so running through all is overkill.
	 * @see com.ellefen.xquery.extractor.resultset.events.EventObject#getNext()
	 */
	public EventObject getNext() throws XQueryException {
		assert false;
		return null;
	}

	public int getQdbNr() {		
		return _qdbindex;
	}
	
	/**
	 * _correspondingSEO must be set before runtime; a group start takes precedence over this
	 * block's own start.
	 */
	public EventObject doRuntimeStuff(EventGenerator ev) throws XQueryException {

		//check if same group has started, if so jump over these elements.
		QdbStartDummyEventObject sortGroupStart = _correspondingSEO.getSortGroupStart(ev);
		if (sortGroupStart != null)
			return sortGroupStart;
		
		return _correspondingSEO;
	}
	
	public String toStringShort() {
		return "QdbEnd for Qdb[" + _qdbindex +"]";
	}
	
}
