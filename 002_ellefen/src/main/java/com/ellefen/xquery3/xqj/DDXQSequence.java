package com.ellefen.xquery3.xqj;

import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQSequence;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Sequence built from an already materialised list. It is always scrollable and fully fetched at
 * construction, so the retrieve methods have nothing to do.
 */
class DDXQSequence extends DDXQAbstractSequence implements XQSequence
{
	protected DDXQSequence(ArrayList sequence)
	{
		super(null, null, true);
		assert(sequence != null);
		_sequenceCache = sequence;
		// No mutex is passed to the superclass, so the sequence locks on itself.
		_mutex = this;
		for (DDXQItem item : (ArrayList<DDXQItem>) _sequenceCache)
		{
			this.addChild(item);
		}
		_length = sequence.size();
		// Every item counts as fetched. Unlike a result sequence, _positionFetch equals the length
		// here, not length+1.
		_positionFetch = _length;
	}

    //
	// Abstract methods from DDXQAbstractSequence
	//

	protected Properties getSerializationParameters(Properties props)
	{
		return props == null ? DEFAULT_PROPERTIES : props;
	}

	protected void _retrieve() throws XQException
	{
		// data is already present in the sequence cache, so no need to do anything
	}

	protected void _retrieve(int positionWanted) throws XQException
	{
		// data is already present in the sequence cache, so no need to do anything
	}

	protected void _position(int positionWanted) throws XQException
	{
		// Same clamping as for result sequences. _length is never -1 here, and no fetch check is
		// needed.
		if (_length == 0)
			// EDGE CASE: 0 length result sequence
			_positionCursor = 0;
		else if (positionWanted < 0)
			// EDGE CASE: -INF position, to index 0
			_positionCursor = 0;
		else if (_length != -1 && (positionWanted > _length))
			// EDGE CASE: +INF position, to (index length+1)
			_positionCursor = _length + 1;
		else
			_positionCursor = positionWanted;

		// return _isRetrieved to no longer be valid
		_isRetrieved = false;
	}


	//
	// XQSequence methods
	//

	public void close() throws XQException
	{
		synchronized (_mutex)
		{
			// Optimize away repeat calls to close
			if (isClosed())
				return;

			// Finally, proceed to call the parent method
			doClose();
		}
	}

	protected String getClosedErrorIdentifier() { return "XQJ0023"; }


}
