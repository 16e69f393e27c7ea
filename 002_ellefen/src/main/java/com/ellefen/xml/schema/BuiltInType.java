/*
 * Sorts built-in type names into small integer codes, turns those codes back into prefixed names,
 * parses lexical text into Java objects by code, and translates codes to and from Saxon's type
 * numbers and BuiltInAtomicType constants. fromString and asString go between a local name with
 * its namespace and a code. ObjectFromString picks a Java parser from the code. saxon2ddtek and
 * ellefen2saxon are paired switches that must stay in step for a round trip to return the starting
 * code. Every member is static and nothing is mutable, so calls may come in any order, but
 * changing a constant's value changes the result of every switch that names it.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.saxon.type.BuiltInAtomicType;

import java.math.BigDecimal;

/**
 * Integer codes for the built-in schema types, with conversions to names, Java values and Saxon
 * fingerprints. Negative codes are the non-atomic types, 0 is anyAtomicType, and atomic types
 * follow up to 44, then ELLEFEN_JAVAOBJECT and NUMERIC.
 */
public final class BuiltInType {

	/**
	 * The constructor throws even when reached by reflection, so the class is only ever used
	 * through its static members.
	 */
	private BuiltInType() {
		throw new RuntimeException("Intstantiation not allowed.");
	}

	/**
	 * The three non-atomic codes are negative, below the atomic range that starts at 0. -1 is also
	 * what fromString and saxon2ddtek return when nothing matches, so the code alone cannot tell
	 * anyType apart from an unknown name.
	 */
	public static final int XS_ANYTYPE = -1;

	public static final int XDT_UNTYPED = -2;

	public static final int XS_ANYSIMPLETYPE = -3;

	public static final int XDT_ANYATOMICTYPE = 0;

	public static final int XDT_UNTYPEDATOMIC = 1;

	public static final int XS_STRING = 2;

	public static final int XS_NORMALIZEDSTRING = 3;

	public static final int XS_TOKEN = 4;

	public static final int XS_LANGUAGE = 5;

	public static final int XS_NMTOKEN = 6;

	public static final int XS_NAME = 7;

	public static final int XS_NCNAME = 8;

	public static final int XS_ID = 9;

	public static final int XS_IDREF = 10;

	public static final int XS_ENTITY = 11;

	public static final int XS_FLOAT = 12;

	public static final int XS_DOUBLE = 13;

	public static final int XS_DECIMAL = 14;

	public static final int XS_INTEGER = 15;

	public static final int XS_NONPOSITIVEINTEGER = 16;

	public static final int XS_NEGATIVEINTEGER = 17;

	public static final int XS_LONG = 18;

	public static final int XS_INT = 19;

	public static final int XS_SHORT = 20;

	public static final int XS_BYTE = 21;

	public static final int XS_NONNEGATIVEINTEGER = 22;

	public static final int XS_UNSIGNEDLONG = 23;

	public static final int XS_UNSIGNEDINT = 24;

	public static final int XS_UNSIGNEDSHORT = 25;

	public static final int XS_UNSIGNEDBYTE = 26;

	public static final int XS_POSITIVEINTEGER = 27;

	public static final int XS_DURATION = 28;

	public static final int XDT_YEARMONTHDURATION = 29;

	public static final int XDT_DAYTIMEDURATION = 30;

	public static final int XS_DATETIME = 31;

	public static final int XS_DATE = 32;

	public static final int XS_TIME = 33;

	public static final int XS_GYEARMONTH = 34;

	public static final int XS_GYEAR = 35;

	public static final int XS_GMONTHDAY = 36;

	public static final int XS_GDAY = 37;

	public static final int XS_GMONTH = 38;

	public static final int XS_BOOLEAN = 39;

	public static final int XS_BASE64BINARY = 40;

	public static final int XS_HEXBINARY = 41;

	public static final int XS_ANYURI = 42;

	public static final int XS_QNAME = 43;

	public static final int XS_NOTATION = 44;

	/**
	 * ELLEFEN_JAVAOBJECT has no name in asString and no atomic type in ellefen2saxonatomictype.
	 * ellefen2saxon sends it to 632, and ObjectFromString leaves its text as a String.
	 */
	public static final int ELLEFEN_JAVAOBJECT = 45;
	
	/**
	 * NUMERIC is what fromString gives for "numeric" outside both the XML Schema and the
	 * xpath-datatypes namespaces, and asString prints it with no prefix.
	 */
	public static final int NUMERIC = 46;

	/**
	 * Chooses a branch by namespace and then matches the local name exactly, case included. uri
	 * must not be null, and a null name throws NullPointerException in every branch, since each
	 * branch calls name.equals first. For example ("int", W3C_XML_SCHEMA_NS_URI) returns 19, while
	 * ("Int", same uri) returns -1.
	 */
	public static int fromString(String name, String uri) {

        // The XML Schema branch also knows the three XPath-datatype names and anySimpleType. It
        // has no case for anyType, untyped or anyAtomicType, so those names return -1.
        if(uri.equals(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
        	if(name.equals("string")) return XS_STRING;
        	if(name.equals("normalizedString")) return XS_NORMALIZEDSTRING;
        	if(name.equals("token")) return XS_TOKEN;
        	if(name.equals("language")) return XS_LANGUAGE;
        	if(name.equals("NMTOKEN")) return XS_NMTOKEN;
        	if(name.equals("Name")) return XS_NAME;
        	if(name.equals("NCName")) return XS_NCNAME;
        	if(name.equals("ID")) return XS_ID;
        	if(name.equals("IDREF")) return XS_IDREF;
        	if(name.equals("ENTITY")) return XS_ENTITY;
        	if(name.equals("float")) return XS_FLOAT;
        	if(name.equals("double")) return XS_DOUBLE;
        	if(name.equals("decimal")) return XS_DECIMAL;
        	if(name.equals("integer")) return XS_INTEGER;
        	if(name.equals("nonPositiveInteger")) return XS_NONPOSITIVEINTEGER;
        	if(name.equals("negativeInteger")) return XS_NEGATIVEINTEGER;
        	if(name.equals("nonNegativeInteger")) return XS_NONNEGATIVEINTEGER;
        	if(name.equals("unsignedLong")) return XS_UNSIGNEDLONG;
        	if(name.equals("unsignedInt")) return XS_UNSIGNEDINT;
        	if(name.equals("unsignedShort")) return XS_UNSIGNEDSHORT;
        	if(name.equals("unsignedByte")) return XS_UNSIGNEDBYTE;
        	if(name.equals("positiveInteger")) return XS_POSITIVEINTEGER;
        	if(name.equals("long")) return XS_LONG;
        	if(name.equals("int")) return XS_INT;
        	if(name.equals("short")) return XS_SHORT;
        	if(name.equals("byte")) return XS_BYTE;
        	if(name.equals("duration")) return XS_DURATION;
        	if(name.equals("boolean")) return XS_BOOLEAN;
        	if(name.equals("dateTime")) return XS_DATETIME;
        	if(name.equals("time")) return XS_TIME;
        	if(name.equals("date")) return XS_DATE;
        	if(name.equals("base64Binary")) return XS_BASE64BINARY;
        	if(name.equals("hexBinary")) return XS_HEXBINARY;
        	if(name.equals("gYearMonth")) return XS_GYEARMONTH;
        	if(name.equals("gYear")) return XS_GYEAR;
        	if(name.equals("gMonthDay")) return XS_GMONTHDAY;
        	if(name.equals("gDay")) return XS_GDAY;
        	if(name.equals("gMonth")) return XS_GMONTH;
        	if(name.equals("anyURI")) return XS_ANYURI;
        	if(name.equals("QName")) return XS_QNAME;
        	if(name.equals("NOTATION")) return XS_NOTATION;
        	// These three names give the same code here as under the xpath-datatypes namespace, so
        	// either namespace is accepted for them.
        	if(name.equals("untypedAtomic")) return XDT_UNTYPEDATOMIC;
        	if(name.equals("yearMonthDuration")) return XDT_YEARMONTHDURATION;
        	if(name.equals("dayTimeDuration")) return XDT_DAYTIMEDURATION;
        	if(name.equals("anySimpleType")) return XS_ANYSIMPLETYPE;
        } else if(uri.equals("http://www.w3.org/2005/xpath-datatypes")) {
        	if(name.equals("untypedAtomic")) return XDT_UNTYPEDATOMIC;
        	if(name.equals("yearMonthDuration")) return XDT_YEARMONTHDURATION;
        	if(name.equals("dayTimeDuration")) return XDT_DAYTIMEDURATION;           		
        } else {
        	// "numeric" is accepted in any other namespace
        	if(name.equals("numeric")) return NUMERIC;
        }
        
		// A name that only another branch knows also ends here: "string" under the xpath-datatypes
		// namespace gives -1.
		return -1;
		
	}
	
	/**
	 * prefix goes before the XML Schema names, and urlXQuery goes before untyped, anyAtomicType,
	 * untypedAtomic and the two duration subtypes. Each is followed by ':', and a null one leaves
	 * the name bare. For example asString(XS_INT, "xs", null) gives "xs:int", and
	 * asString(XDT_UNTYPED, "xs", null) gives "untyped".
	 */
	public static String asString(int ellefenType, String prefix, String urlXQuery) {

		String pre = prefix == null ? "" : prefix + ':';
		String preXQuery = urlXQuery == null ? "" : urlXQuery + ':';
		switch (ellefenType) {
			case (XS_ANYTYPE) :
				return pre + "anyType";
			case (XDT_UNTYPED) :
				return preXQuery + "untyped";
			case (XS_ANYSIMPLETYPE) :
				return pre + "anySimpleType";
			case (XDT_ANYATOMICTYPE) :
				return preXQuery + "anyAtomicType";
			case (XDT_UNTYPEDATOMIC) :
				return preXQuery + "untypedAtomic";
			case (XS_STRING) :
				return pre + "string";
			case (XS_NORMALIZEDSTRING) :
				return pre + "normalizedString";
			case (XS_TOKEN) :
				return pre + "token";
			case (XS_LANGUAGE) :
				return pre + "language";
			case (XS_NMTOKEN) :
				return pre + "NMTOKEN";
			case (XS_NAME) :
				return pre + "Name";
			case (XS_NCNAME) :
				return pre + "NCName";
			case (XS_ID) :
				return pre + "ID";
			case (XS_IDREF) :
				return pre + "IDREF";
			case (XS_ENTITY) :
				return pre + "ENTITY";
			case (XS_FLOAT) :
				return pre + "float";
			case (XS_DOUBLE) :
				return pre + "double";
			case (XS_DECIMAL) :
				return pre + "decimal";
			case (XS_INTEGER) :
				return pre + "integer";
			case (XS_NONPOSITIVEINTEGER) :
				return pre + "nonPositiveInteger";
			case (XS_NEGATIVEINTEGER) :
				return pre + "negativeInteger";
			case (XS_NONNEGATIVEINTEGER) :
				return pre + "nonNegativeInteger";
			case (XS_UNSIGNEDLONG) :
				return pre + "unsignedLong";
			case (XS_UNSIGNEDINT) :
				return pre + "unsignedInt";
			case (XS_UNSIGNEDSHORT) :
				return pre + "unsignedShort";
			case (XS_UNSIGNEDBYTE) :
				return pre + "unsignedByte";
			case (XS_POSITIVEINTEGER) :
				return pre + "positiveInteger";
			case (XS_LONG) :
				return pre + "long";
			case (XS_INT) :
				return pre + "int";
			case (XS_SHORT) :
				return pre + "short";
			case (XS_BYTE) :
				return pre + "byte";
			case (XS_DURATION) :
				return pre + "duration";
			case (XDT_YEARMONTHDURATION) :
				return preXQuery + "yearMonthDuration";
			case (XDT_DAYTIMEDURATION) :
				return preXQuery + "dayTimeDuration";
			case (XS_DATETIME) :
				return pre + "dateTime";
			case (XS_TIME) :
				return pre + "time";
			case (XS_DATE) :
				return pre + "date";
			case (XS_GYEARMONTH) :
				return pre + "gYearMonth";
			case (XS_GYEAR) :
				return pre + "gYear";
			case (XS_GMONTHDAY) :
				return pre + "gMonthDay";
			case (XS_GDAY) :
				return pre + "gDay";
			case (XS_GMONTH) :
				return pre + "gMonth";
			case (XS_BOOLEAN) :
				return pre + "boolean";
			case (XS_BASE64BINARY) :
				return pre + "base64Binary";
			case (XS_HEXBINARY) :
				return pre + "hexBinary";
			case (XS_ANYURI) :
				return pre + "anyURI";
			case (XS_QNAME) :
				return pre + "QName";
			case (XS_NOTATION) :
				return pre + "NOTATION";
			// NUMERIC ignores both prefixes.
			case (NUMERIC) :
				return "numeric";
		}

		// A code with no case, such as ELLEFEN_JAVAOBJECT, trips the assertion when assertions are
		// enabled and otherwise returns null, so callers must be ready for a null name.
		assert (false);
		return null;
	}

	/**
	 * Null or empty text returns null before the code is examined. Otherwise the result comes from
	 * the Java constructor or valueOf method chosen by the code. Text those reject throws
	 * NumberFormatException or IllegalArgumentException rather than giving null. The text is not
	 * trimmed, so " 5" for XS_INT throws.
	 */
	static public Object ObjectFromString(String string, int ellefenType) {

		Object obj = null;

		if (string == null || string.length() == 0) {
			return null;
		}

		switch (ellefenType) {
			// Integer, Long, Short and Byte enforce their own Java ranges, so "128" for XS_BYTE
			// throws NumberFormatException.
			case (XS_INT) :
				obj = new Integer(string);
				break;
			case (XS_LONG) :
				obj = new Long(string);
				break;
			case (XS_SHORT) :
				obj = new Short(string);
				break;
			case (XS_BYTE) :
				obj = new Byte(string);
				break;
			case (XS_FLOAT) :
				obj = new Float(string);
				break;
			case (XS_DOUBLE) :
				obj = new Double(string);
				break;
			case (XS_DECIMAL) :
				obj = new BigDecimal(string);
				break;
			// Gives true for "1" and for "true" in any letter case; every other text gives false.
			case (XS_BOOLEAN) :
				obj = new Boolean(string.equals("1") || Boolean.parseBoolean(string));
				break;
			case (XS_BASE64BINARY) :
				// binary values are not converted, the result stays null
				break;
			case (XS_HEXBINARY) :
				// binary values are not converted, the result stays null
				break;
			case (XS_STRING) :
				obj = string;
				break;
			case (XS_DATE) :
				// Date.valueOf and Time.valueOf read only plain yyyy-mm-dd and hh:mm:ss, so a time
				// zone suffix is rejected with an IllegalArgumentException.
				obj = java.sql.Date.valueOf(string);
				break;
			case (XS_TIME) :
				obj = java.sql.Time.valueOf(string);
				break;
			case (XS_DATETIME) :
				// java.sql.Timestamp requires format yyyy-mm-dd hh:mm:ss.ffffffffff
				char[] carray = string.toCharArray();
				// Index 10 is the character right after yyyy-mm-dd, where the XML form has 'T' and
				// Timestamp.valueOf wants a space. Text shorter than 11 characters throws
				// ArrayIndexOutOfBoundsException at this index.
				if (carray[10] == 'T') {
					carray[10] = ' ';
				}
				// A time zone suffix left on the text makes valueOf throw
				// IllegalArgumentException.
				obj = java.sql.Timestamp.valueOf(new String(carray));
				break;
			// XS_INTEGER is read into a Long, so a value beyond the long range throws
			// NumberFormatException instead of being kept as text.
			case (XS_INTEGER) :
				obj = new Long(string);
				break;
			// These codes, including the unsigned and sign-restricted integers, return the text
			// unchanged as a String. So does any code with no case, such as XS_DURATION,
			// XDT_UNTYPEDATOMIC, ELLEFEN_JAVAOBJECT or a negative code.
			case (XS_NCNAME) :
			case (XS_ENTITY) :
			case (XS_GDAY) :
			case (XS_GMONTH) :
			case (XS_GMONTHDAY) :
			case (XS_GYEAR) :
			case (XS_GYEARMONTH) :
			case (XS_ID) :
			case (XS_ANYURI) :
			case (XS_IDREF) :
			case (XS_LANGUAGE) :
			case (XS_NAME) :
			case (XS_NMTOKEN) :
			case (XS_NORMALIZEDSTRING) :
			case (XS_NEGATIVEINTEGER) :
			case (XS_NONNEGATIVEINTEGER) :
			case (XS_NONPOSITIVEINTEGER) :
			case (XS_POSITIVEINTEGER) :
			case (XS_QNAME) :
			case (XS_TOKEN) :
			case (XS_UNSIGNEDBYTE) :
			case (XS_UNSIGNEDINT) :
			case (XS_UNSIGNEDLONG) :
			case (XS_UNSIGNEDSHORT) :
			default :
				obj = string;
		}

		return obj;
	}

	/**
	 * Maps a Saxon type fingerprint to the matching constant of this class.
	 * 
	 * @param saxonType the Saxon type fingerprint
	 * 
	 * @return the constant of this class, or XS_ANYTYPE if there is none
	 */
	static public int saxon2ddtek(int saxonType) {

		// Each case must mirror one in ellefen2saxon so that a round trip returns the same code.
		switch (saxonType) {
			// For example ellefen2saxon(XS_INT) is 536, and 536 here gives back XS_INT, 19.
			case (632) :
				return XDT_ANYATOMICTYPE;
			case (634) :
				return XDT_DAYTIMEDURATION;
			case (631) :
				return XDT_UNTYPEDATOMIC;
			case (633) :
				return XDT_YEARMONTHDURATION;
			case (529) :
				return XS_ANYURI;
			case (528) :
				return XS_BASE64BINARY;
			case (514) :
				return XS_BOOLEAN;
			case (538) :
				return XS_BYTE;
			case (521) :
				return XS_DATE;
			case (519) :
				return XS_DATETIME;
			case (515) :
				return XS_DECIMAL;
			case (517) :
				return XS_DOUBLE;
			case (518) :
				return XS_DURATION;
			case (563) :
				return XS_ENTITY;
			case (516) :
				return XS_FLOAT;
			case (525) :
				return XS_GDAY;
			case (526) :
				return XS_GMONTH;
			case (524) :
				return XS_GMONTHDAY;
			case (523) :
				return XS_GYEAR;
			case (522) :
				return XS_GYEARMONTH;
			case (527) :
				return XS_HEXBINARY;
			case (560) :
				return XS_ID;
			case (561) :
				return XS_IDREF;
			case (536) :
				return XS_INT;
			case (532) :
				return XS_INTEGER;
			case (555) :
				return XS_LANGUAGE;
			case (535) :
				return XS_LONG;
			case (558) :
				return XS_NAME;
			case (559) :
				return XS_NCNAME;
			case (534) :
				return XS_NEGATIVEINTEGER;
			case (556) :
				return XS_NMTOKEN;
			case (539) :
				return XS_NONNEGATIVEINTEGER;
			case (533) :
				return XS_NONPOSITIVEINTEGER;
			case (553) :
				return XS_NORMALIZEDSTRING;
			case (540) :
				return XS_POSITIVEINTEGER;
			case (530) :
				return XS_QNAME;
			case (537) :
				return XS_SHORT;
			case (513) :
				return XS_STRING;
			case (520) :
				return XS_TIME;
			case (554) :
				return XS_TOKEN;
			case (544) :
				return XS_UNSIGNEDBYTE;
			case (542) :
				return XS_UNSIGNEDINT;
			case (541) :
				return XS_UNSIGNEDLONG;
			case (543) :
				return XS_UNSIGNEDSHORT;
			case (630) :
				return XDT_UNTYPED;
			case (573) :
				return XS_ANYSIMPLETYPE;
			case (531) :
				return XS_NOTATION;
			case (635) :
				return NUMERIC;
		}

		// 572, which ellefen2saxon gives for XS_ANYTYPE, has no case and ends up here, so that round
		// trip still yields XS_ANYTYPE.
		return -1;
	      
	}

	/**
	 * Maps a constant of this class to the matching Saxon type fingerprint.
	 * 
	 * @param ellefenType the constant of this class
	 * 
	 * @return the Saxon type fingerprint
	 */
	static public int ellefen2saxon(int ellefenType) {
		
	    // Every constant of this class, from -3 to 46, has a case. Only ELLEFEN_JAVAOBJECT and
	    // XDT_ANYATOMICTYPE share a result, 632.
	    switch (ellefenType) { 
            case (XDT_ANYATOMICTYPE) : 
                return 632; 
            case (XDT_DAYTIMEDURATION) :
                return 634; 
            case (XDT_UNTYPED) :
                return 630; 
            case (XDT_UNTYPEDATOMIC) :
                return 631; 
            case (XDT_YEARMONTHDURATION) :
                return 633; 
            // Shares 632 with XDT_ANYATOMICTYPE, so mapping it back through saxon2ddtek yields
            // XDT_ANYATOMICTYPE, not ELLEFEN_JAVAOBJECT.
            case (ELLEFEN_JAVAOBJECT) :
                return 632;
            case (XS_ANYURI) :
                return 529; 
            case (XS_ANYSIMPLETYPE) :
                return 573; 
            case (XS_ANYTYPE) :
                return 572; 
            case (XS_BASE64BINARY) :
                return 528; 
            case (XS_BOOLEAN) :
                return 514; 
            case (XS_BYTE) :
                return 538; 
            case (XS_DATE) :
                return 521; 
            case (XS_DATETIME) : 
                return 519; 
            case (XS_DECIMAL) : 
                return 515; 
            case (XS_DOUBLE) : 
                return 517; 
            case (XS_DURATION) : 
                return 518; 
            case (XS_ENTITY) : 
                return 563; 
            case (XS_FLOAT) : 
                return 516; 
            case (XS_GDAY) : 
                return 525; 
            case (XS_GMONTH) : 
                return 526; 
            case (XS_GMONTHDAY) : 
                return 524; 
            case (XS_GYEAR) : 
                return 523; 
            case (XS_GYEARMONTH) : 
                return 522; 
            case (XS_HEXBINARY) : 
                return 527; 
            case (XS_ID) : 
                return 560; 
            case (XS_IDREF) : 
                return 561; 
            case (XS_INT) : 
                return 536; 
            case (XS_INTEGER) : 
                return 532; 
            case (XS_LANGUAGE) : 
                return 555; 
            case (XS_LONG) : 
                return 535; 
            case (XS_NAME) : 
                return 558; 
            case (XS_NCNAME) : 
                return 559; 
            case (XS_NEGATIVEINTEGER) : 
                return 534; 
            case (XS_NMTOKEN) : 
                return 556; 
            case (XS_NONNEGATIVEINTEGER) : 
                return 539; 
            case (XS_NONPOSITIVEINTEGER) : 
                return 533; 
            case (XS_NORMALIZEDSTRING) : 
                return 553; 
            case (XS_POSITIVEINTEGER) : 
                return 540; 
            case (XS_QNAME) : 
                return 530; 
            case (XS_SHORT) : 
                return 537; 
            case (XS_STRING) : 
                return 513; 
            case (XS_TIME) : 
                return 520; 
            case (XS_TOKEN) : 
                return 554; 
            case (XS_UNSIGNEDBYTE) : 
                return 544; 
            case (XS_UNSIGNEDINT) : 
                return 542; 
            case (XS_UNSIGNEDLONG) : 
                return 541; 
            case (XS_UNSIGNEDSHORT) : 
                return 543; 
            case (XS_NOTATION) : 
                return 531; 
            case (NUMERIC) :
                return 635; 
        } 
        // Only a code outside -3 to 46 reaches this point. With assertions off it becomes 572, the
        // number XS_ANYTYPE maps to, so saxon2ddtek turns it into -1.
        assert (false);
        return 572; 
            
	}

	/**
	 * Converts the object type to SAXON's atomic type constant.
	 * 
	 * @param ellefen the object type
	 * 
	 * @return SAXON's atomic type constant
	 */
	public static BuiltInAtomicType ellefen2saxonatomictype(int ellefen) {

		// Callers must pass an atomic code. The negative codes and ELLEFEN_JAVAOBJECT have no case,
		// so they trip the assertion when enabled and otherwise return null.
		switch (ellefen) {
			case (XDT_ANYATOMICTYPE): return BuiltInAtomicType.ANY_ATOMIC;
			case (XDT_DAYTIMEDURATION): return BuiltInAtomicType.DAY_TIME_DURATION;
			case (XDT_UNTYPEDATOMIC): return BuiltInAtomicType.UNTYPED_ATOMIC;
			case (XDT_YEARMONTHDURATION): return BuiltInAtomicType.YEAR_MONTH_DURATION;
			case (XS_ANYURI): return BuiltInAtomicType.ANY_URI;
			case (XS_BASE64BINARY): return BuiltInAtomicType.BASE64_BINARY;
			case (XS_BOOLEAN): return BuiltInAtomicType.BOOLEAN;
			case (XS_BYTE): return BuiltInAtomicType.BYTE;
			case (XS_DATE): return BuiltInAtomicType.DATE;
			case (XS_DATETIME): return BuiltInAtomicType.DATE_TIME;
			case (XS_DECIMAL): return BuiltInAtomicType.DECIMAL;
			case (XS_DOUBLE): return BuiltInAtomicType.DOUBLE;
			case (XS_DURATION): return BuiltInAtomicType.DURATION;
			case (XS_ENTITY): return BuiltInAtomicType.ENTITY;
			case (XS_FLOAT): return BuiltInAtomicType.FLOAT;
			case (XS_GDAY): return BuiltInAtomicType.G_DAY;
			case (XS_GMONTH): return BuiltInAtomicType.G_MONTH;
			case (XS_GMONTHDAY): return BuiltInAtomicType.G_MONTH_DAY;
			case (XS_GYEAR): return BuiltInAtomicType.G_YEAR;
			case (XS_GYEARMONTH): return BuiltInAtomicType.G_YEAR_MONTH;
			case (XS_HEXBINARY): return BuiltInAtomicType.HEX_BINARY;
			case (XS_ID): return BuiltInAtomicType.ID;
			case (XS_IDREF): return BuiltInAtomicType.IDREF;
			case (XS_INT): return BuiltInAtomicType.INT;
			case (XS_INTEGER): return BuiltInAtomicType.INTEGER;
			case (XS_LANGUAGE): return BuiltInAtomicType.LANGUAGE;
			case (XS_LONG): return BuiltInAtomicType.LONG;
			case (XS_NAME): return BuiltInAtomicType.NAME;
			case (XS_NCNAME): return BuiltInAtomicType.NCNAME;
			case (XS_NEGATIVEINTEGER): return BuiltInAtomicType.NEGATIVE_INTEGER;
			case (XS_NMTOKEN): return BuiltInAtomicType.NMTOKEN;
			case (XS_NONNEGATIVEINTEGER): return BuiltInAtomicType.NON_NEGATIVE_INTEGER;
			case (XS_NONPOSITIVEINTEGER): return BuiltInAtomicType.NON_POSITIVE_INTEGER;
			case (XS_NORMALIZEDSTRING): return BuiltInAtomicType.NORMALIZED_STRING;
			case (XS_POSITIVEINTEGER): return BuiltInAtomicType.POSITIVE_INTEGER;
			case (XS_QNAME): return BuiltInAtomicType.QNAME;
			case (XS_SHORT): return BuiltInAtomicType.SHORT;
			case (XS_STRING): return BuiltInAtomicType.STRING;
			case (XS_TIME): return BuiltInAtomicType.TIME;
			case (XS_TOKEN): return BuiltInAtomicType.TOKEN;
			case (XS_UNSIGNEDBYTE): return BuiltInAtomicType.UNSIGNED_BYTE;
			case (XS_UNSIGNEDINT): return BuiltInAtomicType.UNSIGNED_INT;
			case (XS_UNSIGNEDLONG): return BuiltInAtomicType.UNSIGNED_LONG;
			case (XS_UNSIGNEDSHORT): return BuiltInAtomicType.UNSIGNED_SHORT;
			case (XS_NOTATION): return BuiltInAtomicType.NOTATION;
			// NUMERIC is the only code above 44 with a case here.
			case (NUMERIC): return BuiltInAtomicType.NUMERIC;
		}

		assert(false);
		return null;
	}

}
