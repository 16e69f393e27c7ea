package com.ellefen.xquery.xqj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

/**
 * Sequence over an already-built item list: always scrollable, with no parent, and it locks on
 * itself.
 */
class DDXQSequence extends DDXQAbstractSequence implements XQSequence {
	/**
	 * parent set to null.
	 */
	protected DDXQSequence(ArrayList cache) {
		super(null, null, true);
		assert cache != null;
		_sequenceCache = cache;	// all items are in the cache.
		_mutex = this;

		// cache is already loaded so:
		Iterator iter = _sequenceCache.iterator();
		while (iter.hasNext()) {
			// Each cached item is registered as a child of this sequence.
			addChild((DDXQItem)iter.next());
		}

		// Length and fetch position both equal the list size, so nothing is left to fetch; e.g. 3
		// items give 3 and 3.
		_length = cache.size();
		_positionFetch = _length;
	}

	/**
	 * There is no execution context, so this returns the given properties or the defaults.
	 */
	protected Properties getSerializationParameters(Properties prop) {
		return (prop != null ? prop : DEFAULT_PROPERTIES);
	}


	// all data is loaded already, so retrieving does nothing.


	/**
	 * {@inheritDoc}
	 */
	protected void _retrieve() throws XQException {
		// 'do nothing'
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _retrieve(int position) throws XQException {
		// 'do nothing'
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _position(int position) throws XQException {
		if (_length == 0) {
			_positionCursor = 0;  // keep it simple
		}
		else if (position < 0) {
			// negative position now meaningless so adjust pos:
			_positionCursor = 0;	// beforeFirst
		}
		else if (_length != -1 && position > _length) {
			// length is known and position exceeds it so: adjust pos
			_positionCursor = _length + 1;	// afterLast
		}
		else {
			_positionCursor = position;
		}

		_isRetrieved = false;
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0023";	//  Sequence is closed.
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws XQException {
		synchronized(_mutex) {
			if (isClosed()) {
				return;
			}
			// Unlike a result sequence, close keeps the item list.
			doClose();
		}
	}
}
