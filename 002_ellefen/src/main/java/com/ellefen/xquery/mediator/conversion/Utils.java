/*
 * Converts values and type codes between the XQuery stream reader, Saxon atomic values, integer
 * built-in type codes and the plain Java objects used by external Java methods and the XQJ side.
 * Stream reader events are named as strings, reader values are turned into XQJ objects or Saxon
 * values, and Saxon types or type annotations are mapped back to built-in codes. getJavaConverter
 * and checkAssignableExternalType pick a converter for an XQType and test whether a Java class
 * fits a sequence type. State shared across calls is the static type hierarchy th and a set of
 * Class fields filled lazily through loadClass the first time each is needed.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.DateValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.TimeValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQJavaObjectType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;
import com.ellefen.xquery.saxon.om.StandardNames;

public class Utils {

	/**
	 * Node kind names returned by getTypeAsString for the non-atomic event types.
	 */
	static String ELEMENT = "element"; //$NON-NLS-1$
	static String ATTRIBUTE = "attribute"; //$NON-NLS-1$
	static String DOCUMENT = "document"; //$NON-NLS-1$
	static String PROCESSING_INSTRUCTION = "processing-instruction"; //$NON-NLS-1$
	static String COMMENT = "comment"; //$NON-NLS-1$
	static String TEXT ="text"; //$NON-NLS-1$
	
	/**
	 * Built once when the class initializes and shared by every call to
	 * convertSaxonAtomicType2BuildInType, which needs it to read item types and compare them with
	 * derived built-in types.
	 */
	static TypeHierarchy th =  ObjectModelFactory.MakeConfiguration(false).getTypeHierarchy();
	
	/**
	 * Names the kind of the reader's current event: atomic events give the atomic type's name,
	 * node events give one of the kind constants above.
	 */
	public static String getTypeAsString (XQueryStreamReader reader) {
		if (reader.getEventType() == 11) {
			// Atomic type
			int atomicType = reader.getObjectAtomicType ();
			// Code 45 marks a wrapped Java object, so the type name comes from the runtime class
			// of reader.getObject() rather than from a built-in name.
			if (atomicType == 45)
				// Java object
				return XQType.createJavaObjectType(reader.getObject().getClass()).debugToString();
			// The two "xs" arguments give the prefix used for the type name, so xs:double rather
			// than a namespace URI appears in the result.
			return BuiltInType.asString (atomicType, "xs", "xs"); //$NON-NLS-2$ //$NON-NLS-1$
		}
		else
			switch (reader.getEventType()) {
			case 1 : return ELEMENT;
			case 10 : return ATTRIBUTE;
			case 7 : return DOCUMENT;
			case 3 : return PROCESSING_INSTRUCTION;
			case 5 : return COMMENT;
			// Both event codes 4 and 12 report as text, so callers cannot tell them apart from
			// this result.
			case 4 : // TEXT
			case 12 : // TEXT
				return TEXT;
			default :
				// With assertions disabled, an unexpected event type leaves the switch and the
				// method returns "unknown" below.
				assert (false);
			}
		// Only reached for event types the switch does not handle.
		return "unknown"; //$NON-NLS-1$
	}
	

	/**
	 * We get in the Java value associated with the atomic type and convert it to a Java
	 * value suitable for ExternalPrj prior handing it to the XQJ interface.
	 * In general, this value will be the same as the Java value returned by the XQj interface.
	 * @param o Java value returned by the XQueryStreamReader
	 * @param atomicType atomicType the returned value belongs to. We expect a numeric code as its argument.
	 * @return Java value suitable for the ExternalPrj interface.
	 * @throws XQueryException
	 */
	public static Object convertXQueryStreamReaderAtomicValueToXQJObject (Object o, int atomicType) throws XQueryException  {
		// Most cases only assert that the reader gave the expected Java type and pass the object
		// through unchanged. The assertions do not convert anything, so with assertions off a
		// mismatched object is returned as is.
		switch (atomicType) {
		case 1 : // xs:untypedAtomic
			assert (o instanceof String);
			return o;
		case 2 : // xs:string
			assert (o instanceof String);
			return o;
		case 12 : // xs:float
			assert (o instanceof Float);
			return o;
		case 13 : // xs:double
			assert (o instanceof Double);
			return o;
		case 14 : // xs:decimal
			assert (o instanceof BigDecimal);
			return o;
		case 15 : // xs:integer
			assert ( o instanceof Long);
			// The reader holds xs:integer as a Long, but the XQJ side receives a BigInteger; for
			// example Long 42 becomes BigInteger 42.
			return BigInteger.valueOf ((Long)o);
		case 18 : // xs:long
			assert ( o instanceof Long);
			return o;
		case 19 : // xs:int
			assert ( o instanceof Integer );
			return o;
		case 20 : // xs:short
			assert ( o instanceof Short);
			return o;
		case 21 : // xs:byte
			assert ( o instanceof Byte);
			return o;
		case 24 : // xs:unsignedInt
		case 25 : // xs:unsignedShort
		// Codes 24 and 25 fall through to this case, so every unsigned type here, like xs:anyURI
		// below, asserts and yields null when assertions are disabled.
		case 26 : assert (false); // xs:unsignedByte
			return null;
		case 42 : assert (false); // xs:anyURI
			return null;
		case 43 : // xs:QName
			assert ( o instanceof QName); 
			return o;
		case 31 :
			// Date and time values are refused with message ME1008 naming the type, instead of
			// being converted.
			throw MediatorMessage.createException("ME1008", "xs:dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
		case 32 :
			throw MediatorMessage.createException("ME1008", "xs:date"); //$NON-NLS-1$ //$NON-NLS-2$
		case 33 :
			throw MediatorMessage.createException("ME1008", "xs:time"); //$NON-NLS-1$ //$NON-NLS-2$
		case 39 : // xs:boolean
			assert ( o instanceof Boolean); 
			return o;
		case 40 : // xs:base64Binary
			assert ( o instanceof byte []); 
			return o;
		case 41 : // xs:hexBinary
			assert ( o instanceof byte []); 
			return o;
		}
		// Codes with no case, such as the derived string types, assert and then return null.
		assert (false);
		return null;
	}
	
	/**
	 * We get a Saxon AtomicValue and a return the associated BuiltInType code.
	 * @param item Saxon atomic value
	 * @return the BuiltInType code, or -1 if the type is unknown
	 */
	public static int convertSaxonAtomicType2BuildInType (AtomicValue item){
		// Only the primitive type picks the branch, and derived types are then told apart inside
		// the duration, string and integer branches.
		ItemType type = item.getItemType(th);
		switch (type.getPrimitiveType()) {
		case StandardNames.XS_ANY_URI :
			return 42; // xs:anyURI
		case StandardNames.XS_BASE64_BINARY :
			return 40; // xs:base64Binary
		case StandardNames.XS_BOOLEAN :
			return 39; // xs:boolean

		case StandardNames.XS_DATE_TIME :
			return 31; // xs:dateTime
		case StandardNames.XS_DATE :
			return 32; // xs:date
		case StandardNames.XS_DECIMAL :
			return 14; // xs:decimal
		case StandardNames.XS_DOUBLE :
			return 13; // xs:double
		case StandardNames.XS_DURATION :
			// Each test compares the item type with one built-in type and takes the first match;
			// if none matches, the break leads to the assertion and -1 at the end.
			if (th.relationship(type, BuiltInAtomicType.DURATION) == 0)
				return 28; 		
			else if (th.relationship(type, BuiltInAtomicType.DAY_TIME_DURATION) == 0)
				return 30; 
			else if (th.relationship(type, BuiltInAtomicType.YEAR_MONTH_DURATION) == 0)
				return 29;
			break;
		case StandardNames.XS_FLOAT :
			return 12; // xs:float
		case StandardNames.XS_HEX_BINARY :
			return 41; // xs:hexBinary
		case StandardNames.XS_G_YEAR_MONTH :
			return 34;
		case StandardNames.XS_G_YEAR :
			return 35;
		case StandardNames.XS_G_MONTH_DAY :
			return 36;
	
		case StandardNames.XS_G_DAY :
			return 37;
		case StandardNames.XS_G_MONTH :
			return 38;
		
		
		case StandardNames.XS_NOTATION :
			return 44;
		case StandardNames.XS_QNAME :
			return 43; // xs:QName
		case StandardNames.XS_STRING :
			if (th.relationship(type, BuiltInAtomicType.STRING) == 0)
				return 2;
			else if (th.relationship(type, BuiltInAtomicType.NORMALIZED_STRING) == 0) {
			    return 3;
			}
			else if (th.relationship(type, BuiltInAtomicType.TOKEN) == 0) {
				return 4;
			}
			else if (th.relationship(type, BuiltInAtomicType.LANGUAGE) == 0) {
			    return 5;
			}
			else if (th.relationship(type, BuiltInAtomicType.NMTOKEN) == 0) {
			    return 6;
			}
			else if (th.relationship(type, BuiltInAtomicType.NAME) == 0) {
			    return 7;
			}
			else if (th.relationship(type, BuiltInAtomicType.NCNAME) == 0) {
			    return 8;
			}
			else if (th.relationship(type, BuiltInAtomicType.ID) == 0) {
			    return 9;
			}
			else if (th.relationship(type, BuiltInAtomicType.IDREF) == 0) {
			    return 10;
			}
			else if (th.relationship(type, BuiltInAtomicType.ENTITY) == 0) {
			    return 11;
			}
			break;
		case StandardNames.XS_INTEGER : 
			// Integer subtypes are tried in a fixed order, so a type matching none of them, for
			// instance a user-defined restriction, falls out through the break to -1.
			if (th.relationship(type, BuiltInAtomicType.INTEGER) == 0)
				return 15;
			else if (th.relationship(type, BuiltInAtomicType.BYTE) == 0)
				return 21;
			else if (th.relationship(type, BuiltInAtomicType.SHORT) == 0)
				return 20;
			else if (th.relationship(type, BuiltInAtomicType.INT) == 0)
				return 19;
			// This if starts a second chain but continues the one above, because every branch
			// before it returns.
			if (th.relationship(type, BuiltInAtomicType.LONG) == 0)
				return 18;
			else if (th.relationship(type, BuiltInAtomicType.NON_POSITIVE_INTEGER) == 0)
				return 16;
			else if (th.relationship(type, BuiltInAtomicType.NEGATIVE_INTEGER) == 0)
				return 17;
			else if (th.relationship(type, BuiltInAtomicType.NON_NEGATIVE_INTEGER) == 0)
				return 22;
			else if (th.relationship(type, BuiltInAtomicType.POSITIVE_INTEGER) == 0)
				return 27;
			else if (th.relationship(type, BuiltInAtomicType.UNSIGNED_LONG) == 0)
				return 23;
			else if (th.relationship(type, BuiltInAtomicType.UNSIGNED_INT) == 0)
				return 24;
			else if (th.relationship(type, BuiltInAtomicType.UNSIGNED_SHORT) == 0)
				return 25;
			else if (th.relationship(type, BuiltInAtomicType.UNSIGNED_BYTE) == 0)
				return 26;  
			break;
		case StandardNames.XS_TIME : return 33; // xs:time
		case StandardNames.XS_UNTYPED_ATOMIC : 	return 1; // xs:untypedAtomic
		// Any atomic value that is an ObjectValue reports the Java object code 45; other values of
		// this type report 0.
		case StandardNames.XS_ANY_ATOMIC_TYPE : 
			if (item instanceof ObjectValue)
				return 45; // Java object
			return 0;
		case StandardNames.XS_YEAR_MONTH_DURATION : return 29;
		case StandardNames.XS_DAY_TIME_DURATION : return 30;
		}
		// Reached by the breaks above and by primitive types without a case; with assertions
		// disabled the caller gets -1.
		assert (false) : "Unknown Saxon type : " + type.getPrimitiveType(); //$NON-NLS-1$		
		return -1; 
	}
	
	/**
	 * Convert a Saxon type annotation to BuiltInType
	 * @param typeAnnotation Saxon type annotation code
	 * @return the BuiltInType code
	 */
	public static int convertSaxonTypeAnnotation2BuildInType (int typeAnnotation){
		// Maps each Saxon annotation number to a built-in code through a fixed table; a few
		// annotations map to negative codes, and any number not listed asserts and then returns
		// -1.
		switch (typeAnnotation) {
		case 529 :
			return 42;
		case 528 :
			return 40;
		case 514 :
			return 39;

		case 519 :
			return 31;
		case 521 :
			return 32;
		case 515 :
			return 14;
		case 517 :
			return 13; 
		case 518 :
			return 28; 		
		case 516 :
			return 12;
		case 527 :
			return 41; 
		case 522 :
			return 34;
		case 523 :
			return 35;
		case 524 :
			return 36;
	
		case 525 :
			return 37;
		case 526 :
			return 38;
		
		
		case 531 :
			return 44;
		case 530 :
			return 43;
		case 513 :
			return 2;
		case 553 :
		    return 3;
		case 554 :
		    return 4;
		case 555 :
		    return 5;
		case 556 :
		    return 6;
		case 558 :
		    return 7;
		case 559 :
		    return 8;
		case 560 :
		    return 9;
		case 561 :
		    return 10;
		case 563 :
		    return 11;
		case 532 : 
			return 15;
		case 538 :
			return 21;
		case 537 :
			return 20;
		case 536 :
			return 19;
		case 535 :
			return 18;
		case 533 :
			return 16;
		case 534 :
			return 17;
		case 540 :
			return 27;
		case 539 :
			return 22;
		case 541 :
			return 23;
		case 542 :
			return 24;
		case 543 :
			return 25;
		case 544 :
			return 26;  
		case 520 : 
			return 33;
		case 631 : 	return 1;
		case 632 : return 0;
		case 633 : return 29;
		case 634 : return 30;
		case 572 :
			return -1;
		case 573 :
			return -3;
		case 630 :
			return -2;
		}

		// With assertions disabled an unlisted annotation returns -1, the same value as annotation
		// 572, so a caller cannot tell the two apart.
		assert false : "Unknown Saxon type : ";		
		return -1; 
	}
	
	/**
	 * Return the Saxon value corresponding
	 * @param value
	 * @param builtInType
	 * @return
	 * @throws XQueryException
	 */
    public static AtomicValue convertXQueryStreamReaderToSaxonType (Object value, int builtInType) throws XQueryException {
        // The value is cast straight to the Java type the code expects, so a value of another
        // class fails with a ClassCastException rather than an XQueryException.
        switch (builtInType) {
        case 1: // xs:untypedAtomic
            // A null value gives an untypedAtomic built on null; any other object contributes its
            // toString() text.
            return new UntypedAtomicValue (value == null ? null : value.toString()); // We return the string representation.
        case 2 : return	new StringValue ((String) value);			
        // Restricted string types are all built through makeRestrictedString with the target
        // built-in type and a null third argument, then taken as an atomic value.
        case 3 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.NORMALIZED_STRING, null).asAtomic(); 
        case 4 :
            return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.TOKEN, null).asAtomic(); 
        case 5 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.LANGUAGE, null).asAtomic(); 
        case 6 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.NMTOKEN, null).asAtomic(); 
        case 7 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.NAME, null).asAtomic(); 
        case 8 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.NCNAME, null).asAtomic(); 
        case 9 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.ID, null).asAtomic(); 
        case 10 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.IDREF, null).asAtomic(); 
        case 11 : return StringValue.makeRestrictedString((String)value, BuiltInAtomicType.ENTITY, null).asAtomic(); 
        // The float and double cases unbox the wrapper and build a new Saxon value from the
        // primitive.
        case 12: return new FloatValue(((Float)value).floatValue());
            
        case 13 : return new DoubleValue(((Double)value).doubleValue());
            
            
        case 14 :
            return new DecimalValue ((BigDecimal) value);
        case 19 : 
            return new Int64Value(((Integer)value).longValue(), BuiltInAtomicType.INT, false);
        case 20 : return new Int64Value(((Short)value).longValue(), BuiltInAtomicType.SHORT, false);			
        case 21 : return new Int64Value(((Byte)value).longValue(), BuiltInAtomicType.BYTE, false);
        case 18 : return new Int64Value(((Long)value).longValue(), BuiltInAtomicType.LONG, false); 
        case 15 : 
            // Unlike the fixed-size integer types above, xs:integer is built from the Long with no
            // explicit type, and it also expects a Long rather than the BigInteger the XQJ
            // conversion produces.
            return new Int64Value(((Long)value).longValue());
        // Derived integer types go through makeDerived, which receives the Long and the target
        // type together.
        case 16 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.NON_POSITIVE_INTEGER);
            
        case 17 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.NEGATIVE_INTEGER);
            
        case 22 : 
            return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.NON_NEGATIVE_INTEGER);
            
        case 27 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.POSITIVE_INTEGER);
            
        case 23 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.UNSIGNED_LONG);
            
          case 24 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.UNSIGNED_INT);
            
        case 25: return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.UNSIGNED_SHORT);
            
        case 26 : return Int64Value.makeDerived(((Long)value),BuiltInAtomicType.UNSIGNED_BYTE);
            
        case 43 : 
            // The Java QName's prefix, namespace URI and local part are copied field by field into
            // a Saxon QNameValue typed as xs:QName.
            return new QNameValue(((QName)value).getPrefix (), ((QName)value).getNamespaceURI(), ((QName)value).getLocalPart(), BuiltInAtomicType.QNAME);					

        case 31 : { // xs:dateTime
            Timestamp ts = (Timestamp)value;
            // A new GregorianCalendar uses the JVM default time zone, so the fields read below are
            // the local wall-clock values for the timestamp.
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime (ts);
            int era = gc.get (Calendar.ERA);
            int year = gc.get(Calendar.YEAR);
            // Calendar years count upward in both eras, so BC years are turned into signed years:
            // 1 BC gives 0, 2 BC gives -1.
            if (era == GregorianCalendar.BC) 
                year = - year + 1;
            int month = gc.get (Calendar.MONTH);
            int day = gc.get(Calendar.DAY_OF_MONTH);
            int hrs = gc.get(Calendar.HOUR_OF_DAY);
            int min = gc.get(Calendar.MINUTE);
            int sec = gc.get(Calendar.SECOND);
            // Calendar months start at 0, hence month + 1; nanoseconds divided by 1000 give
            // microseconds, for example 123456789 ns becomes 123456.
            return new DateTimeValue (year,(byte)(month + 1),(byte)day, (byte)hrs, (byte)min, (byte)sec, ts.getNanos()/1000, Integer.MIN_VALUE);
        }

        case 32 : { // xs:date
            Date dt = (Date) value;
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime (dt);
            int era = gc.get (Calendar.ERA);
            int year = gc.get(Calendar.YEAR);
            if (era == GregorianCalendar.BC) 
                year = - year + 1;
            int month = gc.get (Calendar.MONTH);
            int day = gc.get(Calendar.DAY_OF_MONTH);
            // The same default-zone calendar and BC year shift as for xs:dateTime apply here, but
            // only year, month and day are kept.
            return new DateValue (year,(byte)(month + 1),(byte)day, Integer.MIN_VALUE);  // The timezone information is lost.
        }

        case 41 : return new HexBinaryValue ((byte[])value); 
        case 40 : 	return new Base64BinaryValue((byte[]) value);
        case 33 : { // xs:time
            Time time = (Time) value;
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime (time);
            int hrs = gc.get(Calendar.HOUR_OF_DAY);
            int min = gc.get(Calendar.MINUTE);
            int sec = gc.get(Calendar.SECOND);
            int mil = gc.get(Calendar.MILLISECOND);
            // Milliseconds times 1000 give microseconds: 250 ms becomes 250000.
            return new TimeValue((byte)hrs, (byte)min, (byte)sec, mil*1000, Integer.MIN_VALUE);  // We lost the timezone.
        }
        case 39 :
            // Booleans map to the two shared BooleanValue instances instead of new objects.
            return ((Boolean)value).booleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
        case 28 :
        case 29 :
        case 30 :
        case 34 :
        case 35 : 
        case 36 : 
        case 37 :
        case 38 :
        case 42 :
        case 44 :
            // Durations, the g* date parts, xs:anyURI and xs:NOTATION have a code but no
            // conversion; they assert and then throw an XQueryException with no message.
            assert (false) : "Unsupported BuiltInType type : " + builtInType; //$NON-NLS-1$
            throw new XQueryException();
        default :
            // If we reach there, it means that we have forgotten to port a type.
            assert (false) : "Unknown BuiltInType type : " + builtInType; //$NON-NLS-1$
            throw new XQueryException();
        } 
    }

	/**
	 * Class objects filled on first use by loadClass and reused afterwards; they are compared with
	 * == in getJavaConverter and checkAssignableExternalType.
	 */
	static Class utilsClass, byteArrayClass, stringClass, booleanClass, bigDecimalClass,
    floatClass,  doubleClass,  bigIntegerClass, longClass,  integerClass,  shortClass,  
    byteClass,   qNameClass,   uriClass, documentClass,  elementClass,  attrClass,  
    commentClass,   piClass,  textClass,   nodeClass;
	
	/**
	 * Return the <code>JavaConverter</code>that will convert a Java value to a <code>XQType</code>.
	 * @param xqtype the <code>XQType</code> of the target value.
	 * @param arrayOf true if we want the <code>JavaConverter</code> for an arry of <code>xqtype</code>.
	 * @return a <code>JavaConverter</code>.
	 */
	public static JavaConverter getJavaConverter(XQType xqtype, boolean arrayOf) {
	    // Stays null when nothing matches, for example an atomic type outside the switch with
	    // assertions disabled.
	    JavaConverter con = null;
	    if (arrayOf) {
	        if (xqtype.isJavaObject()) {
	            // A byte[] type that is asked for as an array gets the hex binary converter, so
	            // raw bytes are handled as one xs:hexBinary value and not as an array of items.
	            if (((XQJavaObjectType)xqtype).getJavaClass() == (byteArrayClass == null ?  byteArrayClass= loadClass("[B") : byteArrayClass))
	                con = JavaConverterFactory.getHexBinaryConverter(); // input xs:hexBinary Output byte []
	            else
	                con = JavaConverterFactory.getJavaObjectConverter();  // java Object
	        } else if (xqtype.isNode()) {
	            con = JavaConverterFactory.getNodeConverter();
	        } else
	            con = JavaConverterFactory.getArrayConverter(getJavaConverter(xqtype, false));
	    } else {
	        // The order matters: empty is checked first, then Java objects and nodes, then atomic
	        // types, and finally the generic item type.
	        if (xqtype.isEmpty())
	            con = JavaConverterFactory.getVoidConverter();
	        else if (xqtype.isJavaObject())
	            con = JavaConverterFactory.getJavaObjectConverter();  // java Object
	        else if (xqtype.isNode()) {
	            con = JavaConverterFactory.getNodeConverter();
	        } else if (xqtype.isAtomicType()) {
	            switch (xqtype.getBuiltInAtomicTypeId()){
	            case BuiltInType.XS_FLOAT : // xs:float
	                con = JavaConverterFactory.getFloatConverter();
	                break;
	            case BuiltInType.XS_DOUBLE : // xs:double
	                con = JavaConverterFactory.getDoubleConverter();
	                break;
	            case BuiltInType.XS_DECIMAL : // xs:decimal
	                con = JavaConverterFactory.getDecimalConverter();
	                break;
	            case BuiltInType.XS_INT : // xs:int
	                con = JavaConverterFactory.getIntConverter();
	                break;
	            case BuiltInType.XS_SHORT : // xs:short
	                con = JavaConverterFactory.getShortConverter();
	                break;
	            case BuiltInType.XS_BYTE : // xs:byte
	                con = JavaConverterFactory.getByteConverter();
	                break;
	            case BuiltInType.XS_LONG : // xs:long
	                con = JavaConverterFactory.getLongConverter();
	                break;
	            case BuiltInType.XS_INTEGER : // xs:integer
	                con = JavaConverterFactory.getIntegerConverter(); // BigInteger
	                break;
	            case BuiltInType.XS_STRING : // xs:string
	                con = JavaConverterFactory.getStringConverter(); // String
	                break;
	            case BuiltInType.XDT_ANYATOMICTYPE :
	            case BuiltInType.XDT_UNTYPEDATOMIC : // xs:untypedAtomic
	                con = JavaConverterFactory.getJavaObjectConverter();  // java Object
	                break;
	            case BuiltInType.XS_ANYURI : // xs:anyURI
	                con = JavaConverterFactory.getAnyURIConverter();
	                break;
	            case BuiltInType.XS_QNAME : // xs:QName
	                con = JavaConverterFactory.getQNameConverter(); 
	                break;
	            case BuiltInType.XS_BOOLEAN : // xs:boolean
	                con = JavaConverterFactory.getBooleanConverter();
	                break; 
	            case BuiltInType.XS_BASE64BINARY : // xs:base64Binary
	                con = JavaConverterFactory.getBase64BinaryConverter();
	                break; // array of bytes
	            case BuiltInType.XS_HEXBINARY : // xs:hexBinary
	                con = JavaConverterFactory.getHexBinaryConverter();
	                break; // array of bytes
	            // Atomic types without a case, such as the derived string and integer types, end
	            // with a null converter when assertions are off.
	            default :
	                // If we reach there, it means that we have forgotten to port a type.
	                assert (false);
	                con = null;
	            } 
	        } else if (xqtype.isItem()) {
	            con = JavaConverterFactory.getJavaObjectConverter();  // Java Object
	        } else 
	            assert (false);         
	        
	    }
	    return con;
	} 
	
	/**
	 * Check that xqType is assignale used Java class
	 * @param javaClass Java external cl;ass
	 * @param expectedType XQueryJ expected sequence type
	 * @param atomicOnly for external variable, we allow any java object to be used. In that
	 * case atomicOnly parameter will be set to <code>false</code>
	 * @return true if xqType can be used by the external method <code>method</code>
	 * @throws XQueryException
	 */

	public static boolean checkAssignableExternalType (Class javaClass, SequenceType expectedType, boolean atomicOnly) throws XQueryException {
	    // Arrays are checked by their component type, so a String[] passes for xs:string just as
	    // String does.
	    Class subClass = javaClass;
	    // Only non-array classes reach the occurrence checks below, so an array passes for any
	    // occurrence indicator.
	    if (subClass.isArray()) {
	        subClass = javaClass.getComponentType();
	    } else if (subClass.isPrimitive()){
	        // Check occurrence indicator compatibility
	        int cardinality = expectedType.getOccurrenceIndicator();
	        // A primitive class only fits occurrence indicator 103; any other indicator fails,
	        // except as handled just below.
	        if (cardinality != 103) {
	            // With atomicOnly true and indicator 104, the check passes only for void.class.
	            if (atomicOnly && cardinality == 104)
	                return subClass == void.class;
	            // Primitive types only handle a single value.
	            return false;
	        }
	    } else if (expectedType.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE || expectedType.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE)
	        // Java external methods can't deal with multiple values
	        return false;
	    // From here only the item type matters; the class checks below use ==, so a subclass or an
	    // implementing class does not match.
	    XQType xqType = expectedType.getXQType();
	    // Several cases fall through on purpose: a derived type is refused when atomicOnly is
	    // true, and otherwise checked against the Java class of its base type.
	    switch (xqType.getBuiltInAtomicTypeId()) {
	    case BuiltInType.XDT_UNTYPEDATOMIC :
	    case BuiltInType.XS_NORMALIZEDSTRING :
	    case BuiltInType.XS_TOKEN :
	    case BuiltInType.XS_LANGUAGE :
	    case BuiltInType.XS_NMTOKEN :
	    case BuiltInType.XS_NAME :
	    case BuiltInType.XS_NCNAME :
	    case BuiltInType.XS_ID :
	    case BuiltInType.XS_IDREF :
	    case BuiltInType.XS_ENTITY :
	        // When atomicOnly is false, the derived string types fall through to the xs:string
	        // case and accept only java.lang.String.
	        if (atomicOnly) 
	            return false; // We only want real atomic types to be passed as Java parameters.
	    case BuiltInType.XS_STRING : // xs:string
	        return (subClass == (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass));
	    case BuiltInType.XS_FLOAT:
	        return (subClass == float.class || subClass == (floatClass == null ? floatClass = loadClass("java.lang.Float"): floatClass));
	    case BuiltInType.XS_DOUBLE :
	        return (subClass == double.class || subClass == (doubleClass == null ? doubleClass = loadClass("java.lang.Double"): doubleClass));
	    case BuiltInType.XS_DECIMAL :
	        return (subClass == (bigDecimalClass == null ? bigDecimalClass= loadClass("java.math.BigDecimal"): bigDecimalClass));
	    case BuiltInType.XS_NEGATIVEINTEGER :
	    case BuiltInType.XS_NONPOSITIVEINTEGER :
	    case BuiltInType.XS_UNSIGNEDLONG :
	    case BuiltInType.XS_POSITIVEINTEGER :
	    case BuiltInType.XS_NONNEGATIVEINTEGER :
	        // Example: xs:positiveInteger with atomicOnly false falls through and accepts
	        // BigInteger only.
	        if (atomicOnly) return false; // We only want real atomic types to be passed as Java parameters.
	    // The xs:unsignedInt, xs:unsignedShort and xs:unsignedByte cases below follow the same
	    // pattern, accepting long/Long, int/Integer and short/Short when atomicOnly is false.
	    case BuiltInType.XS_INTEGER : // xs:integer
	        return (subClass == (bigIntegerClass == null ? bigIntegerClass= loadClass("java.math.BigInteger"): bigIntegerClass));
	    case BuiltInType.XS_UNSIGNEDINT :
	        if (atomicOnly) return false; // We only want real atomic types to be passed as Java parameters.
	    case BuiltInType.XS_LONG : // xs:long
	        return subClass == long.class || subClass == (longClass == null ? longClass= loadClass("java.lang.Long"): longClass);
	    case BuiltInType.XS_UNSIGNEDSHORT :
	        if (atomicOnly) return false; // We only want real atomic types to be passed as Java parameters.
	    case BuiltInType.XS_INT : // xs:int
	        return (subClass == int.class || subClass == (integerClass == null ? integerClass= loadClass("java.lang.Integer"): integerClass));
	    case BuiltInType.XS_UNSIGNEDBYTE :
	        if (atomicOnly) return false; // We only want real atomic types to be passed as Java parameters.
	    case BuiltInType.XS_SHORT : // xs:short
	        return (subClass == short.class) || (subClass == (shortClass == null ? shortClass= loadClass("java.lang.Short"): shortClass));
	    case BuiltInType.XS_BYTE :
	        return (subClass == byte.class || subClass == (byteClass == null ? byteClass= loadClass("java.lang.Byte"): byteClass));
	    case BuiltInType.XS_BOOLEAN :
	        return (subClass == boolean.class || subClass == (booleanClass == null ? booleanClass= loadClass("java.lang.Boolean"): booleanClass));
	    case BuiltInType.XS_ANYURI :
	        return (subClass == (uriClass == null ? uriClass = loadClass("java.net.URI"): uriClass));
	    case BuiltInType.XS_QNAME :
	        return (subClass == (qNameClass == null ? qNameClass = loadClass("javax.xml.namespace.QName"): qNameClass));
	    case BuiltInType.XS_BASE64BINARY :
	    case BuiltInType.XS_HEXBINARY :
	        // Both binary types accept byte[] itself, whose component type is byte, or an array
	        // whose component is byte[], such as byte[][].
	        return (javaClass == (byteArrayClass == null ? byteArrayClass= loadClass("[B"): byteArrayClass)) ||
	        (subClass == (byteArrayClass == null ? byteArrayClass= loadClass("[B"): byteArrayClass));
	        // array of bytes
	    default : 
	        // Node types
	        if (subClass == (documentClass == null ? documentClass = loadClass("org.w3c.dom.Document"): documentClass))
	            return expectedType.getItemType() instanceof DocumentTest;
	        else if (subClass == (elementClass == null ? elementClass = loadClass("org.w3c.dom.Element"): elementClass))
	            return expectedType.getItemType() instanceof ElementTest;
	        else if (subClass == (attrClass == null ? attrClass = loadClass("org.w3c.dom.Attr"): attrClass))
	            return expectedType.getItemType() instanceof AttributeTest;
	        else if (subClass == (commentClass == null ? commentClass = loadClass("org.w3c.dom.Comment"): commentClass))
	            return expectedType.getItemType() instanceof CommentTest;
	        else if (subClass == (piClass == null ? piClass = loadClass("org.w3c.dom.ProcessingInstruction"): piClass))
	            return expectedType.getItemType() instanceof PITest;
	        else if (subClass == (textClass == null ? textClass = loadClass("org.w3c.dom.Text"): textClass))
	            return expectedType.getItemType() instanceof TextTest;
	        else if (subClass == (nodeClass == null ? nodeClass = loadClass("org.w3c.dom.Node"): nodeClass))
	            return (!atomicOnly && expectedType.getItemType() instanceof KindTest); // Only when atomicOnly == false
	        else return false;
	    }
	}

	/**
	 * Check that BigDecimal bd is an integral value.
	 * @param bd value to be checked
	 * @return <code>true</code> if dc represents and integral value.
	 */
	static boolean isBigDecimalIntegral(BigDecimal bd) {
	    // A scale of 0 means no fraction digits, so the value is integral without further checks.
	    if (bd.scale() == 0)
	        // Obvious integral number
	        return true;
	    // Try to round to 0 and see
	    try {
	        // setScale with ROUND_UNNECESSARY throws ArithmeticException when digits would be
	        // lost: 5.00 becomes 5 and the method returns true, 5.10 throws and it returns false.
	        // A negative scale such as 1E+3 also converts, giving true.
	        bd.setScale(0, BigDecimal.ROUND_UNNECESSARY);
	    } catch (ArithmeticException ae) {
	        // Cannot round to an integral by excatly representable 0 scale.
	        return false;
	    }
	    return true;
	}

	/**
	 * Resolves a class by name through Class.forName; used to fill the lazily cached Class fields.
	 */
	static Class<?> loadClass(String className) {
	            try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// A missing class becomes an unchecked NoClassDefFoundError carrying the
				// ClassNotFoundException as its cause, so callers do not have to declare the
				// checked exception.
				NoClassDefFoundError ncdfe = new NoClassDefFoundError();
				ncdfe.initCause(e);
				throw ncdfe;
			}
			
	}


}
