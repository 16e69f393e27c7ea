/*
 * Exposes a Saxon item, value or iterator as an XQuery stream reader by setting the superclass's
 * iterator. It also reports the atomic type and the converted object of the current event.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xml.schema.BuiltInType;

public class SaxonToXQueryStreamReader extends com.ellefen.xquery.stream.SaxonToXQueryStreamReader {
	public SaxonToXQueryStreamReader(Item item) throws XQueryException {
		assert item != null;
		this.iterator = SingletonIterator.makeIterator(item);
	}

	public SaxonToXQueryStreamReader(Value value) throws XQueryException {
		assert value != null;
		this.iterator = value.iterate();
	}

	public SaxonToXQueryStreamReader(SequenceIterator iterator) throws XQueryException {
		assert iterator != null;
		this.iterator = iterator;
	}

	/**
	 * Event type 11 uses currentBuiltInAtomicType, deriving the type from the current atomic item
	 * when that field is -1; event type 1 always reports untyped.
	 */
	public int getObjectAtomicType() {
		assert eventType == 11 || eventType == 1;
		if(eventType == 11) {
			if(currentBuiltInAtomicType == -1)
				return com.ellefen.xquery.mediator.conversion.Utils.convertSaxonAtomicType2BuildInType((AtomicValue)currentItem);
			else
				return currentBuiltInAtomicType;
		} 
		else {
			assert eventType == 1;
			return BuiltInType.XDT_UNTYPED;
		}
	}
	
	public Object getObject() {
		try {
			assert eventType == 11;
			return StaticFromSaxon.convert2XQueryStreamReaderObject((Value)this.currentItem, this.getObjectAtomicType());
		} catch (XQueryException e) {
			// getObject declares no checked exceptions, so a conversion failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
