/*
 * Wraps an XQJ XQDataFactory so that each factory call can be recorded. When the inherited Logger
 * reports isLoggable(), a create method formats its arguments, writes an enter record, delegates
 * to spyObj, wraps any non-null result in the matching Spy wrapper with this factory as parent
 * Logger, and writes an exit record holding either the result text or the thrown exception. When
 * logging is off, each create method delegates directly and returns the driver's own object,
 * unwrapped. Every record is tagged with a per-instance numbered logId, which toString() also
 * returns.
 */
package com.ellefen.xquery.spy.xqj;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQDataFactory;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Package-private, so only code in this package can build one. It is both a Logger, through the
 * parent handed to the constructor, and an XQDataFactory that callers can hold where they would
 * otherwise hold the driver's factory.
 */
class SpyXQDataFactory
    extends Logger
    implements XQDataFactory
{
    /**
     * Counter shared by every instance. It is read and incremented only inside
     * nextInstanceNumber(), so its value is the number of factories numbered so far in this class
     * loader.
     */
    private static int instanceCount = 0;
    /**
     * Set once per instance during field initialization, which runs after the Logger constructor
     * and before spyObj is assigned. Starting from a fresh class, the first factory gets
     * "XQDataFactory(0)" and the second "XQDataFactory(1)". Every enter and exit record below
     * passes it as the first argument.
     */
    private final String logId = "XQDataFactory(" + nextInstanceNumber() + ")";

    /**
     * Static and synchronized, so it locks the class object, and two threads building factories at
     * once still get distinct numbers. The post-increment returns the old value, which is why
     * numbering starts at 0. Once the count passes Integer.MAX_VALUE, the int wraps around to
     * negative numbers.
     */
    private static synchronized int nextInstanceNumber()
    {
        return instanceCount++;
    }

    /**
     * The driver factory that does the real work; every create method delegates to it. It is
     * assigned only in the constructor and never replaced, though it is not declared final. A null
     * here is not rejected; it shows up as a NullPointerException on the first delegated call,
     * which the logging path reports through exitMethodCall before rethrowing.
     */
    private XQDataFactory	spyObj;

    /**
     * parent is handed to the Logger superclass and obj becomes the delegate. Neither is checked
     * here, and no driver call is made until a create method runs.
     */
    SpyXQDataFactory(Logger parent, XQDataFactory obj)
    {
        super(parent);
        spyObj = obj;
    }

    /**
     * Full form of the pattern the other create methods repeat. The spy result starts as null and
     * stays null when the driver returns null, so the caller sees null in both modes; only the
     * exit text changes to "null".
     */
    public XQItemType createAtomicType(int basetype)
        throws XQException
    {
        // Checked once per call, and it decides what the caller receives. A type obtained while
        // this returns false is the driver's own XQItemType, not a SpyXQItemType, and it stays
        // that way.
        if(isLoggable())
        {
            String  valueAsString;
            try
            {
            // Formatting sits inside the try, so a RuntimeException thrown by baseTypeAsString
            // still reaches exitMethodCall, even though no enter record was written for this call.
            valueAsString = baseTypeAsString(basetype);
            SpyXQItemType	spyXQItemType = null;
            enterMethodCall(logId, "createAtomicType(int basetype)", "basetype : "+valueAsString);
            // The driver receives the original int code; only the log text uses the formatted
            // form, so formatting cannot change which type is built.
            XQItemType XQItemType = spyObj.createAtomicType(basetype);
            // On a null result no wrapper is made: the method returns null and logs the literal
            // text "null" as the result.
            if(XQItemType == null)
                valueAsString = "null";
            else
            {
                // The wrapper takes this factory as its parent Logger. The text logged as the
                // result comes from the wrapper, not from the driver's object.
                spyXQItemType = new SpyXQItemType(this, XQItemType);
                valueAsString = toString(spyXQItemType);
            }
            // Written only after the wrapper exists and has been formatted, so a RuntimeException
            // from either step lands in the catch blocks and yields an exception exit record
            // instead.
            exitMethodCall(logId, "createAtomicType(int basetype)", valueAsString);
            return spyXQItemType;
            }
            catch(XQException exception)
            {
	        // Uses the same method label as the enter record, so the entry and the failure carry
	        // identical text next to logId.
	        exitMethodCall(logId, "createAtomicType(int basetype)", exception);
	        // Rethrown unchanged: logging neither swallows nor converts the driver's exception. An
	        // Error matches neither catch clause and passes through with no exit record.
	        throw exception;
            }
            catch (RuntimeException exception)
            {
	        exitMethodCall(logId, "createAtomicType(int basetype)", exception);
	        throw exception;
            }
        }
        // Non-logging path: no formatting, no enter or exit record, and the driver's object is
        // returned as is.
        return spyObj.createAtomicType(basetype);
    }

    public XQItemType createAtomicType(int basetype, QName typename, URI schemaURI)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Here basetype is formatted with the generic toString overload, whereas createAtomicType(int)
	// uses baseTypeAsString.
	String baseTypeAsString = toString(basetype);
	String typeNameAsString = toString(typename);
	String schemaURIAsString = toString(schemaURI);
	SpyXQItemType	spyXQItemType = null;
            enterMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", 
            	new String[]{"basetype : "+baseTypeAsString, "typename : "+typeNameAsString, "schemaURI : "+schemaURIAsString});
	    XQItemType XQItemType = spyObj.createAtomicType(basetype, typename, schemaURI);
	    // baseTypeAsString now holds the result text. Once the enter record is written, the
	    // argument text is no longer needed, so the variable is reused for the exit record.
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", exception);
	    throw exception;
	}
    }
    // Without logging, the QName and URI reach the driver exactly as the caller passed them.
    return spyObj.createAtomicType(basetype, typename, schemaURI);
    }

    public XQItemType createAttributeType(QName nodename, int basetype)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String nodeNameAsString = toString(nodename);
	// The attribute variant formats basetype with baseTypeAsString, as createAtomicType(int) does,
	// rather than with the toString overload used by the three-argument atomic variant.
	String baseTypeAsString = baseTypeAsString(basetype);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createAttributeType(QName nodename, int basetype)", 
		new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString});
	    // nodename and basetype are forwarded unchanged; the formatted strings serve only the
	    // enter record.
	    XQItemType XQItemType = spyObj.createAttributeType(nodename, basetype);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", exception);
	    throw exception;
	}
    }
    return spyObj.createAttributeType(nodename, basetype);
    }

    public XQItemType createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// All four arguments are formatted before entry, so the record lists them in parameter order,
	// each prefixed with its parameter name and " : ".
	String nodeNameAsString = toString(nodename);
	String baseTypeAsString = baseTypeAsString(basetype);
	String typeNameAsString = toString(typename);
	String schemaURIAsString = toString(schemaURI);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
		new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString, "typename : "+typeNameAsString, "schemaURI : "+schemaURIAsString});
	    // The driver sees the raw QName, int, QName and URI; a null typename or schemaURI is
	    // passed through without any check here.
	    XQItemType XQItemType = spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", exception);
	    throw exception;
	}
    }
    return spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
    }

    public XQItemType createCommentType()
        throws XQException
    {
        if(isLoggable())
        {
        String  valueAsString;
        try
        {
        SpyXQItemType	spyXQItemType = null;
        // There are no arguments, so the label-only enterMethodCall overload is used, and
        // valueAsString is first assigned after the driver call.
        enterMethodCall(logId, "createCommentType()");
        XQItemType XQItemType = spyObj.createCommentType();
        if(XQItemType == null)
            valueAsString = "null";
        else
        {
            spyXQItemType = new SpyXQItemType(this, XQItemType);
            valueAsString = toString(spyXQItemType);
        }
        exitMethodCall(logId, "createCommentType()", valueAsString);
        return spyXQItemType;
        }
        catch(XQException exception)
        {
	    exitMethodCall(logId, "createCommentType()", exception);
	    throw exception;
        }
        catch (RuntimeException exception)
        {
	    exitMethodCall(logId, "createCommentType()", exception);
	    throw exception;
        }
        }
        // Returns the driver's own comment type when logging is off.
        return spyObj.createCommentType();
    }

    public XQItemType createDocumentElementType(XQItemType elementType)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String valueAsString = toString(elementType);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createDocumentElementType(XQItemType elementType)", "elementType : "+valueAsString);
	    // elementType is forwarded as received. If it is a SpyXQItemType produced by this factory,
	    // the driver gets that wrapper, since nothing here unwraps it.
	    XQItemType XQItemType = spyObj.createDocumentElementType(elementType);
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
		valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", exception);
	    throw exception;
	}
    }
    // Same forwarding without logging: whatever object the caller passed goes to the driver.
    return spyObj.createDocumentElementType(elementType);
    }

    public XQItemType createDocumentSchemaElementType(XQItemType elementType)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String valueAsString = toString(elementType);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", "elementType : "+valueAsString);
	    // As in createDocumentElementType, the argument reaches the driver as the caller passed
	    // it, wrapper or not; only the result is wrapped.
	    XQItemType XQItemType = spyObj.createDocumentSchemaElementType(elementType);
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
		valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", exception);
	    throw exception;
	}
    }
    return spyObj.createDocumentSchemaElementType(elementType);
    }

    public XQItemType createDocumentType()
        throws XQException
    {
        if(isLoggable())
        {
        String valueAsString;
        try
        {
        SpyXQItemType	spyXQItemType = null;
        enterMethodCall(logId, "createDocumentType()");
        // Same shape as createCommentType: no argument text, and the result is wrapped only when
        // it is non-null.
        XQItemType XQItemType = spyObj.createDocumentType();
        if(XQItemType == null)
            valueAsString = "null";
        else
        {
            spyXQItemType = new SpyXQItemType(this,XQItemType);
	    valueAsString = toString(spyXQItemType);
        }
        exitMethodCall(logId, "createDocumentType()", valueAsString);
        return spyXQItemType;
        }
        catch(XQException exception)
        {
	    exitMethodCall(logId, "createDocumentType()", exception);
	    throw exception;
        }
        catch (RuntimeException exception)
        {
	    exitMethodCall(logId, "createDocumentType()", exception);
	    throw exception;
        }
        }
        // Driver's own document type when logging is off.
        return spyObj.createDocumentType();
    }

    public XQItemType createElementType(QName nodename, int basetype)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String nodeNameAsString = toString(nodename);
	String baseTypeAsString = baseTypeAsString(basetype);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createElementType(QName nodename, int basetype)", 
		new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString});
	    XQItemType XQItemType = spyObj.createElementType(nodename, basetype);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype)", exception);
	    throw exception;
	}
    }
    return spyObj.createElementType(nodename, basetype);
    }

    public XQItemType createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Five arguments are formatted before entry, in parameter order, so that the enter record can
	// name each one.
	String nodeNameAsString = toString(nodename);
	String baseTypeAsString = baseTypeAsString(basetype);
	String typeNameAsString = toString(typename);
	String schemaURIAsString = toString(schemaURI);
	// allowNill goes through the boolean toString overload and is appended as the fifth entry of
	// the argument list.
	String allowNillAsString = toString(allowNill);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)",
	     new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString, "typename : "+typeNameAsString, "schemaURI : "+schemaURIAsString, "allowNill : "+allowNillAsString});
	    // All five values, including the primitive flag, reach the driver unchanged.
	    XQItemType XQItemType = spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", exception);
	    throw exception;
	}
    }
    return spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
    }

    public XQItem createItem(XQItem item)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String valueAsString = toString(item);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItem(XQItem item)", "item : "+valueAsString);
	    // The source item is passed as given. The result is wrapped in a new SpyXQItem, even when
	    // the argument was itself a SpyXQItem.
	    XQItem XQItem = spyObj.createItem(item);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
		valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItem(XQItem item)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItem(XQItem item)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItem(XQItem item)", exception);
	    throw exception;
	}
    }
    return spyObj.createItem(item);
    }

    public XQItem createItemFromAtomicValue(String value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// value is the lexical form. It is logged through the String overload and handed to the driver
	// unchanged together with type, which may be a wrapper from this factory.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromAtomicValue(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromAtomicValue(value, type);
    }

    public XQItem createItemFromBoolean(boolean value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The boolean primitive is formatted by its own overload, and the driver still receives the
	// original primitive.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)",
             new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromBoolean(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromBoolean(value, type);
    }

    public XQItem createItemFromByte(byte value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The byte is formatted for the log only; the driver call below takes the original byte, so
	// what the log prints has no effect on the item built.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromByte(byte value, XQItemType type)",
             new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromByte(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromByte(value, type);
    }

    public XQItem createItemFromDocument(InputStream value, String baseURI, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The stream is formatted for the log but not wrapped, unlike the Reader overload, which
	// substitutes a SpyReader. Reads the driver makes from it go straight to the caller's stream.
	String valueAsString = toString(value);
	String baseURIAsString = toString(baseURI);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)",
             new String[]{"value : "+valueAsString, "baseURI : "+baseURIAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDocument(value, baseURI, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
 	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
   }
   return spyObj.createItemFromDocument(value, baseURI, type);
   }

    public XQItem createItemFromDocument(Reader value, String baseURI, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// value is formatted before the SpyReader is built, so the enter record shows the caller's
	// reader, not the wrapper.
	String valueAsString = toString(value);
	String baseURIAsString = toString(baseURI);
	String typeAsString = toString(type);
	SpyXQItem spyXQItem = null;
	// the driver reads through a logging wrapper of the caller's reader
	SpyReader spyReader = new SpyReader(this, value);
	    enterMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", new String[]{"value : "+valueAsString, "baseURI : "+baseURIAsString, "type : "+typeAsString});
	    // The driver gets spyReader in place of value; null results and exceptions are handled as
	    // in the other overloads.
	    XQItem XQItem = spyObj.createItemFromDocument(spyReader, baseURI, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
   }
   // Without logging, no SpyReader is created, and the caller's reader is passed directly.
   return spyObj.createItemFromDocument(value, baseURI, type);
   }

    public XQItem createItemFromDocument(Source value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The Source is forwarded unwrapped; only its formatted text appears in the enter record.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)",
             new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDocument(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromDocument(value, type);
    }

    public XQItem createItemFromDocument(String value, String baseURI, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Here value is the document text itself, so the whole string passes through toString to form
	// the enter record.
	String valueAsString = toString(value);
	String baseURIAsString = toString(baseURI);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)",
             new String[]{"value : "+valueAsString, "baseURI : "+baseURIAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDocument(value, baseURI, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromDocument(value, baseURI, type);
    }

    public XQItem createItemFromDocument(XMLStreamReader value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The StAX reader is forwarded unwrapped; the driver pulls events from the caller's reader
	// directly.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDocument(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromDocument(value, type);
    }

    public XQItem createItemFromDocument(XMLReader value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The SAX XMLReader is likewise forwarded as given, with only its text logged.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDocument(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDocument(XMLReader value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromDocument(value, type);
    }

    public XQItem createItemFromDouble(double value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The double is formatted by its own overload. Passing the original value keeps the driver's
	// input independent of how the log prints it.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromDouble(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromDouble(value, type);
    }

    public XQItem createItemFromFloat(float value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Same for float: the log text and the value the driver receives are separate.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromFloat(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromFloat(value, type);
    }

    public XQItem createItemFromInt(int value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Int overload; the value and type go to the driver unchanged.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromInt(int value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromInt(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromInt(value, type);
    }

    public XQItem createItemFromLong(long value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Long overload; the value reaches the driver without any narrowing.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromLong(long value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromLong(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromLong(value, type);
    }

    public XQItem createItemFromNode(Node value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The DOM Node is formatted for the log and then passed unchanged to the driver.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromNode(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromNode(value, type);
    }

    public XQItem createItemFromObject(Object value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// value has static type Object, so overload resolution picks the toString variant that takes
	// Object. The driver receives the object itself.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromObject(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromObject(value, type);
    }

    public XQItem createItemFromShort(short value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// Short overload; it follows the same formatting and forwarding as the other primitive
	// overloads.
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromShort(short value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    XQItem XQItem = spyObj.createItemFromShort(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromShort(value, type);
    }

    public XQItem createItemFromString(String value, XQItemType type)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String valueAsString = toString(value);
	String typeAsString = toString(type);
	SpyXQItem	spyXQItem = null;
	    enterMethodCall(logId, "createItemFromString(String value, XQItemType type)", 
		new String[]{"value : "+valueAsString, "type : "+typeAsString});
	    // value is the string content of the item; it is formatted and forwarded unchanged.
	    XQItem XQItem = spyObj.createItemFromString(value, type);
	    if(XQItem == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItem = new SpyXQItem(this,XQItem);
	        valueAsString = toString(spyXQItem);
	    }
	    exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", valueAsString);
	    return spyXQItem;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", exception);
	    throw exception;
	}
    }
    return spyObj.createItemFromString(value, type);
    }

    public XQItemType createItemType()
        throws XQException
    {
    if(isLoggable())
    {
	String valueAsString;
	try
	{
	    SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createItemType()");
	    // No arguments, so the label-only enter overload is used; the result is wrapped when it is
	    // non-null.
	    XQItemType XQItemType = spyObj.createItemType();
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createItemType()", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createItemType()", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createItemType()", exception);
	    throw exception;
	}
    }
    return spyObj.createItemType();
    }

    public XQItemType createNodeType()
        throws XQException
    {
    if(isLoggable())
    {
	String valueAsString;
	try
	{
	    SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createNodeType()");
	    // Same no-argument pattern, applied to the driver's node type.
	    XQItemType XQItemType = spyObj.createNodeType();
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createNodeType()", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createNodeType()", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createNodeType()", exception);
	    throw exception;
	}
    }
    return spyObj.createNodeType();
    }

    public XQItemType createProcessingInstructionType(String pITarget)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The log label and its argument prefix spell the name piTarget, while the Java parameter is
	// pITarget; the driver receives pITarget unchanged.
	String valueAsString = toString(pITarget);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createProcessingInstructionType(String piTarget)", "piTarget : "+valueAsString);
	    XQItemType XQItemType = spyObj.createProcessingInstructionType(pITarget);
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", exception);
	    throw exception;
	}
    }
    return spyObj.createProcessingInstructionType(pITarget);
    }

    public XQItemType createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String nodeNameAsString = toString(nodename);
	// As in the three-argument atomic variant, basetype is formatted with toString rather than
	// baseTypeAsString.
	String baseTypeAsString = toString(basetype);
	String schemaURIAsString = toString(schemaURI);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", 
		new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString, "schemaURI : "+schemaURIAsString});
	    XQItemType XQItemType = spyObj.createSchemaAttributeType(nodename,basetype,schemaURI);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", exception);
	    throw exception;
	}
    }
    return spyObj.createSchemaAttributeType(nodename,basetype,schemaURI);
    }

    public XQItemType createSchemaElementType(QName nodename, int basetype, URI schemaURI)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String nodeNameAsString = toString(nodename);
	// The element counterpart formats basetype the same way as createSchemaAttributeType.
	String baseTypeAsString = toString(basetype);
	String schemaURIAsString = toString(schemaURI);
	SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", 
		new String[]{"nodename : "+nodeNameAsString, "basetype : "+baseTypeAsString, "schemaURI : "+schemaURIAsString});
	    XQItemType XQItemType = spyObj.createSchemaElementType(nodename,basetype,schemaURI);
	    if(XQItemType == null)
		baseTypeAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        baseTypeAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", baseTypeAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", exception);
	    throw exception;
	}
    }
    return spyObj.createSchemaElementType(nodename,basetype,schemaURI);
    }

    public XQSequence createSequence(Iterator i)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	// The iterator object itself goes to the driver; only its formatted text is logged.
	String iteratorAsString = toString(i);
	SpyXQSequence spyXQSequence = null;
	    enterMethodCall(logId, "createSequence(Iterator i)", "i : "+iteratorAsString);
	    XQSequence XQSequence = spyObj.createSequence(i);
	    if(XQSequence == null)
		iteratorAsString = "null";
	    else
	    {
	        // Sequence results are wrapped in SpyXQSequence, not SpyXQItemType, again with this
	        // factory as parent Logger.
	        spyXQSequence = new SpyXQSequence(this,XQSequence);
	        iteratorAsString = toString(spyXQSequence);
	    }
	    exitMethodCall(logId, "createSequence(Iterator i)", iteratorAsString);
	    return spyXQSequence;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createSequence(Iterator i)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createSequence(Iterator i)", exception);
	    throw exception;
	}
    }
    return spyObj.createSequence(i);
    }

    public XQSequence createSequence(XQSequence s)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String sequenceAsString = toString(s);
	SpyXQSequence spyXQSequence = null;
	    enterMethodCall(logId, "createSequence(XQSequence s)", "s : "+sequenceAsString);
	    // s is forwarded as received, so a SpyXQSequence from this factory reaches the driver as
	    // that wrapper.
	    XQSequence XQSequence = spyObj.createSequence(s);
	    if(XQSequence == null)
		sequenceAsString = "null";
	    else
	    {
	        spyXQSequence = new SpyXQSequence(this,XQSequence);
	        sequenceAsString = toString(spyXQSequence);
	    }
	    exitMethodCall(logId, "createSequence(XQSequence s)", sequenceAsString);
	    return spyXQSequence;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createSequence(XQSequence s)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createSequence(XQSequence s)", exception);
	    throw exception;
	}
    }
    return spyObj.createSequence(s);
    }

    public XQSequenceType createSequenceType(XQItemType item, int occurence)
        throws XQException
    {
    if(isLoggable())
    {
	try
	{
	String itemAsString = toString(item);
	// occurence is formatted with occurrenceAsString, the only use of that helper in this class,
	// while item goes through the generic toString.
	String occurrenceAsString = occurrenceAsString(occurence);
	SpyXQSequenceType spyXQSequenceType = null;
	    enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", new String[]{"item : "+itemAsString, "occurence : "+occurrenceAsString});
	    XQSequenceType XQSequenceType = spyObj.createSequenceType(item, occurence);
	    if(XQSequenceType == null)
		itemAsString = "null";
	    else
	    {
	        // The XQSequenceType result is wrapped in SpyXQSequenceType; a null result is returned
	        // as null.
	        spyXQSequenceType = new SpyXQSequenceType(this,XQSequenceType);
	        itemAsString = toString(spyXQSequenceType);
	    }
	    exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", itemAsString);
	    return spyXQSequenceType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", exception);
	    throw exception;
	}
    }
    return spyObj.createSequenceType(item, occurence);
    }

    public XQItemType createTextType()
        throws XQException
    {
    if(isLoggable())
    {
	String valueAsString;
	try
	{
	    SpyXQItemType	spyXQItemType = null;
	    enterMethodCall(logId, "createTextType()");
	    // Text type, built through the same no-argument pattern as createCommentType.
	    XQItemType XQItemType = spyObj.createTextType();
	    if(XQItemType == null)
		valueAsString = "null";
	    else
	    {
	        spyXQItemType = new SpyXQItemType(this,XQItemType);
	        valueAsString = toString(spyXQItemType);
	    }
	    exitMethodCall(logId, "createTextType()", valueAsString);
	    return spyXQItemType;
	}
	catch(XQException exception)
	{
	    exitMethodCall(logId, "createTextType()", exception);
	    throw exception;
	}
	catch (RuntimeException exception)
	{
	    exitMethodCall(logId, "createTextType()", exception);
	    throw exception;
	}
    }
    return spyObj.createTextType();
    }

   /**
    * Final, so no subclass can change it. It returns only logId, for example "XQDataFactory(0)",
    * and includes nothing from spyObj.
    */
   public final String toString()
  {
        return logId;
  }
}
