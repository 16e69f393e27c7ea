/*
 * Holds an XQuery result as a Saxon Value, which subclasses may fill in lazily through
 * _materialize. A sequence marked as referenced once can be read through getValue only once: that
 * call flags it released, and any later checked read throws XQueryException.
 * getValueForOccurenceCheck reads without consuming, and toString serializes the value for
 * display.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class Sequence {
	protected boolean isReleased;
	protected Value value;
	protected boolean isReferencedOnce;
	
	public static Sequence getEmptySequence() {
		return new Sequence(EmptySequence.getInstance(), false);
	}
	
	public Sequence(Value value, boolean isReferencedOnce) {
		this.value = value;
		this.isReferencedOnce = isReferencedOnce;
	}
	
	/**
	 * isReferencedOnce stays false here and in the boolean constructor, so these values can be
	 * read repeatedly.
	 */
	public Sequence(long value) {
		this.value = new Int64Value(value);
	}
	
	public Sequence(boolean value) {
		this.value = value ? BooleanValue.TRUE : BooleanValue.FALSE;
	}

	/**
	 * Copies the given sequence after materializing it; the given sequence is not marked released.
	 */
	public Sequence(Sequence seq) throws XQueryException {
		seq.materialize();
		value = seq.value;
		isReferencedOnce = seq.isReferencedOnce;
	}

	/**
	 * Materializes the value of the sequence if it isn't materialized yet.
	 */
	public void materialize() throws XQueryException {
		if(value == null)
			_materialize();
	}

	/**
	 * Does nothing here, so a base sequence with a null value is still null after materialize.
	 */
	protected void _materialize() throws XQueryException {
	}
	
	public boolean isMaterialized() throws XQueryException {
		return value != null; 
	}

	public Value getValue() throws XQueryException {
		checkReleased();
		materialize();
		// For example, a sequence created with isReferencedOnce true returns its value once, and a
		// second getValue fails in checkReleased.
		isReleased = isReferencedOnce;
		return value;
	}

	public Value getValueForOccurenceCheck() throws XQueryException {
		checkReleased();
		materialize();
		return value;
	}
	
	public XQueryStreamReader getStreamReader() throws XQueryException {
		materialize();
		return new SaxonToXQueryStreamReader(value);
	}
	
	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
		return new SequenceUngrouperImpl(this);
	}

	protected void checkReleased() throws XQueryException {
		if(isReleased)
			throw new XQueryException();
	}

	public String toString() {
		StringWriter sw = new StringWriter();
		try {
			if(value == null)
				return "*!* NOT MATERIALIZED YET *!*";
			QueryResult.serialize(
					QueryResult.wrap(value.iterate(), new Configuration()),
					new StreamResult(sw), new Properties());
		} catch (TransformerException e) {
			sw.write(e.getMessage());
		}
		return sw.toString();
	}
}
