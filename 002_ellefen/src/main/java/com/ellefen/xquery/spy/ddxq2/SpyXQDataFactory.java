/*
 * Wraps an XQDataFactory so that its calls can be traced. Each method checks isLoggable() on every
 * call. When it is false, the call goes straight to the wrapped factory and the raw result comes
 * back. When it is true, the method logs entry with its arguments as strings, wraps the factory's
 * result in the matching Spy type bound to this logger, logs exit with the result string, and
 * returns the wrapper. If the method throws, it logs the exception and rethrows it unchanged.
 * Every log line from one instance carries the same numbered id, which is drawn from a counter
 * shared by the whole class.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.XQCachedItem;
import com.ellefen.xquery.XQCachedSequence;
import com.ellefen.xquery.XQDataFactory;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQItem;
import com.ellefen.xquery.XQItemType;
import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.XQTypeException;

import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Hands the given logger to the Logger superclass. The inherited isLoggable, enterMethodCall,
 * exitMethodCall and toString overloads do all the recording; this class only decides what to pass
 * them.
 */
class SpyXQDataFactory extends Logger implements XQDataFactory {

    /**
     * Counts every instance built in this class loader and is never reset, so the first factory
     * gets number 0, the next 1, and so on.
     */
    private static int instanceCount = 0;

    /**
     * For example, "XQDataFactory(0)" for the first instance. It is the first argument of every
     * enter and exit call and the value of toString(), which lets log lines from different
     * factories be told apart.
     */
    private final String logId;
    /**
     * Every public method delegates to this object. It is assigned only in the constructor and
     * never checked for null; a null would surface as a NullPointerException on the first
     * forwarded call.
     */
    private XQDataFactory spyObj;

    SpyXQDataFactory(Logger logger, XQDataFactory spyObj) {
	super(logger);

	// Locks on the class because the counter is static and ++ is a read, add and write. Without
	// the lock, two threads constructing at once could read the same count and produce duplicate
	// ids.
	synchronized (SpyXQDataFactory.class)
	{
		this.logId = "XQDataFactory" + "(" + instanceCount++ + ")";
	}
	this.spyObj = spyObj;
    }

    public XQCachedSequence createCachedSequence() {

	// Logging is decided per call, so one factory can return wrapped results on some calls and raw
	// ones on others.
	if (isLoggable()) {
	    try {
		enterMethodCall(logId, "createCachedSequence()");

		// Wrapping with this as the logger means calls made later on the returned sequence are
		// logged too. The result is converted to a string only after wrapping, so the exit line
		// describes the wrapper.
		SpyXQCachedSequence result = new SpyXQCachedSequence(this,
			spyObj.createCachedSequence());

		String resultStr = toString(result);
		exitMethodCall(logId, "createCachedSequence()", resultStr);

		return result;
	    } catch (RuntimeException e) {
		exitMethodCall(logId, "createCachedSequence()", e);
		throw e;
	    }
	}

	// The unlogged path returns the delegate's object unwrapped, so calls on it stay unlogged even
	// if logging is switched on later.
	return spyObj.createCachedSequence();
    }

    public XQCachedSequence createCachedSequence(XQSequenceType seqtype) {

	if (isLoggable()) {
	    try {
		// Arguments are turned into strings before entry is logged. A single argument is passed as
		// one "name : value" string; methods with several pass a String[] with one entry each.
		String seqtypeStr = toString(seqtype);

		enterMethodCall(logId,
			"createCachedSequence(XQSequenceType seqtype)",
			"seqtype : " + seqtypeStr);

		SpyXQCachedSequence result = new SpyXQCachedSequence(this,
			spyObj.createCachedSequence(seqtype));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createCachedSequence(XQSequenceType seqtype)",
			resultStr);

		return result;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createCachedSequence(XQSequenceType seqtype)", e);
		throw e;
	    }
	}

	return spyObj.createCachedSequence(seqtype);
    }

    public XQCachedItem createItem(XQItem item) throws XQException {

	if (isLoggable()) {
	    try {
		String itemStr = toString(item);

		enterMethodCall(logId, "createItem(XQItem item)", "item : "
			+ itemStr);

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItem(item));

		String resultStr = toString(result);
		exitMethodCall(logId, "createItem(XQItem item)", resultStr);

		return result;
	    } catch (XQException e) {
		exitMethodCall(logId, "createItem(XQItem item)", e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId, "createItem(XQItem item)", e);
		throw e;
	    }
	}

	return spyObj.createItem(item);
    }

    public XQCachedItem createItemFromByte(byte[] bytes, XQItemType type)
	    throws XQTypeException {

	if (isLoggable()) {
	    try {
		// Java picks the toString overload from the argument's static type, so the byte array goes
		// to the byte[] version (or to Object, if that is all the inherited overloads offer).
		String bytesStr = toString(bytes);
		String typeStr = toString(type);

		enterMethodCall(logId,
			"createItemFromByte(byte[] bytes, XQItemType type)",
			new String[] { "bytes : " + bytesStr,
				"type : " + typeStr });

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItemFromByte(bytes, type));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createItemFromByte(byte[] bytes, XQItemType type)",
			resultStr);

		return result;
	    } catch (XQTypeException e) {
		exitMethodCall(logId,
			"createItemFromByte(byte[] bytes, XQItemType type)", e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createItemFromByte(byte[] bytes, XQItemType type)", e);
		throw e;
	    }
	}

	return spyObj.createItemFromByte(bytes, type);
    }

    public XQCachedItem createItemFromDate(Calendar date, XQItemType type)
	    throws XQTypeException {

	if (isLoggable()) {
	    try {
		String dateStr = toString(date);
		String typeStr = toString(type);

		enterMethodCall(logId,
			"createItemFromDate(Calendar date, XQItemType type)",
			new String[] { "date : " + dateStr,
				"type : " + typeStr });

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItemFromDate(date, type));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createItemFromDate(Calendar date, XQItemType type)",
			resultStr);

		return result;
	    } catch (XQTypeException e) {
		exitMethodCall(logId,
			"createItemFromDate(Calendar date, XQItemType type)", e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createItemFromDate(Calendar date, XQItemType type)", e);
		throw e;
	    }
	}

	return spyObj.createItemFromDate(date, type);
    }

    public XQCachedItem createItemFromInt(int intval, XQItemType type)
	    throws XQTypeException {

	if (isLoggable()) {
	    try {
		// The primitive int selects an int-typed overload if one exists. For an intval of 5, the
		// entry reads "intval : " followed by that overload's output.
		String intvalStr = toString(intval);
		String typeStr = toString(type);

		enterMethodCall(logId,
			"createItemFromInt(int intval, XQItemType type)",
			new String[] { "intval : " + intvalStr,
				"type : " + typeStr });

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItemFromInt(intval, type));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createItemFromInt(int intval, XQItemType type)",
			resultStr);

		return result;
	    } catch (XQTypeException e) {
		exitMethodCall(logId,
			"createItemFromInt(int intval, XQItemType type)", e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createItemFromInt(int intval, XQItemType type)", e);
		throw e;
	    }
	}

	return spyObj.createItemFromInt(intval, type);
    }

    public XQCachedItem createItemFromLong(long longval, XQItemType type)
	    throws XQTypeException {

	if (isLoggable()) {
	    try {
		String longvalStr = toString(longval);
		String typeStr = toString(type);

		enterMethodCall(logId,
			"createItemFromLong(long longval, XQItemType type)",
			new String[] { "longval : " + longvalStr,
				"type : " + typeStr });

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItemFromLong(longval, type));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createItemFromLong(long longval, XQItemType type)",
			resultStr);

		return result;
	    } catch (XQTypeException e) {
		exitMethodCall(logId,
			"createItemFromLong(long longval, XQItemType type)", e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createItemFromLong(long longval, XQItemType type)", e);
		throw e;
	    }
	}

	return spyObj.createItemFromLong(longval, type);
    }

    public XQCachedItem createItemFromString(String strval, XQItemType type)
	    throws XQTypeException {

	if (isLoggable()) {
	    try {
		String strvalStr = toString(strval);
		String typeStr = toString(type);

		enterMethodCall(logId,
			"createItemFromString(String strval, XQItemType type)",
			new String[] { "strval : " + strvalStr,
				"type : " + typeStr });

		SpyXQCachedItem result = new SpyXQCachedItem(this, spyObj
			.createItemFromString(strval, type));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createItemFromString(String strval, XQItemType type)",
			resultStr);

		return result;
	    } catch (XQTypeException e) {
		exitMethodCall(logId,
			"createItemFromString(String strval, XQItemType type)",
			e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createItemFromString(String strval, XQItemType type)",
			e);
		throw e;
	    }
	}

	return spyObj.createItemFromString(strval, type);
    }

    public XQItemType createItemType(int itemtype, QName nodename,
	    QName[] context_path, boolean firstQNameIsType, boolean nillable)
	    throws XQException {

	if (isLoggable()) {
	    try {
		String itemtypeStr = toString(itemtype);
		String nodenameStr = toString(nodename);
		// The QName[] context path is formatted by whichever overload matches its array type,
		// before the call goes to the delegate.
		String context_pathStr = toString(context_path);
		String firstQNameIsTypeStr = toString(firstQNameIsType);
		String nillableStr = toString(nillable);

		// The same long signature string appears in the entry call, the exit call and both
		// catches. Edit them together, or entry and exit lines for this method will no longer
		// match in the log.
		enterMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
			new String[] { "itemtype : " + itemtypeStr,
				"nodename : " + nodenameStr,
				"context_path : " + context_pathStr,
				"firstQNameIsType : " + firstQNameIsTypeStr,
				"nillable : " + nillableStr });

		// Item types are wrapped in SpyXQItemType, so methods called later on the returned type
		// are logged as well.
		SpyXQItemType result = new SpyXQItemType(this, spyObj
			.createItemType(itemtype, nodename, context_path,
				firstQNameIsType, nillable));

		String resultStr = toString(result);
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
			resultStr);

		return result;
	    } catch (XQException e) {
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
			e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
			e);
		throw e;
	    }
	}

	// The raw path passes the five arguments in the same order as the logged path, so both
	// branches produce the same delegate result.
	return spyObj.createItemType(itemtype, nodename, context_path,
		firstQNameIsType, nillable);
    }

    public XQItemType createItemType(int itemtype, QName nodename,
	    QName typename, boolean nillable) throws XQException {

	if (isLoggable()) {
	    try {
		String itemtypeStr = toString(itemtype);
		String nodenameStr = toString(nodename);
		String typenameStr = toString(typename);
		String nillableStr = toString(nillable);

		enterMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
			new String[] { "itemtype : " + itemtypeStr,
				"nodename : " + nodenameStr,
				"typename : " + typenameStr,
				"nillable : " + nillableStr });

		// This overload takes a single type name in place of a context path; otherwise it follows
		// the same log, wrap and rethrow steps.
		SpyXQItemType result = new SpyXQItemType(this, spyObj
			.createItemType(itemtype, nodename, typename, nillable));

		String resultStr = toString(result);
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
			resultStr);

		return result;
	    } catch (XQException e) {
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
			e);
		throw e;
	    } catch (RuntimeException e) {
		exitMethodCall(
			logId,
			"createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
			e);
		throw e;
	    }
	}

	return spyObj.createItemType(itemtype, nodename, typename,
		nillable);
    }

    public XQSequenceType createSequenceType(QName name, int occurence) {

	if (isLoggable()) {
	    try {
		String nameStr = toString(name);
		String occurenceStr = toString(occurence);

		enterMethodCall(logId,
			"createSequenceType(QName name, int occurence)",
			new String[] { "name : " + nameStr,
				"occurence : " + occurenceStr });

		// Sequence types are wrapped in SpyXQSequenceType and bound to this factory as their
		// logger.
		SpyXQSequenceType result = new SpyXQSequenceType(this, spyObj
			.createSequenceType(name, occurence));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createSequenceType(QName name, int occurence)",
			resultStr);

		return result;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createSequenceType(QName name, int occurence)", e);
		throw e;
	    }
	}

	return spyObj.createSequenceType(name, occurence);
    }

    /**
     * The parameter name occurence is also written inside the logged signature string, so that
     * string and the log output must stay in step with each other.
     */
    public XQSequenceType createSequenceType(XQItemType item, int occurence) {

	if (isLoggable()) {
	    try {
		String itemStr = toString(item);
		String occurenceStr = toString(occurence);

		enterMethodCall(logId,
			"createSequenceType(XQItemType item, int occurence)",
			new String[] { "item : " + itemStr,
				"occurence : " + occurenceStr });

		SpyXQSequenceType result = new SpyXQSequenceType(this, spyObj
			.createSequenceType(item, occurence));

		String resultStr = toString(result);
		exitMethodCall(logId,
			"createSequenceType(XQItemType item, int occurence)",
			resultStr);

		return result;
	    } catch (RuntimeException e) {
		exitMethodCall(logId,
			"createSequenceType(XQItemType item, int occurence)", e);
		throw e;
	    }
	}

	return spyObj.createSequenceType(item, occurence);
    }

    /**
     * Marked final so a subclass cannot change the id that this object shows when it is printed or
     * joined into a string, for example "XQDataFactory(2)".
     */
    public final String toString() {

	return logId;
    }

}
