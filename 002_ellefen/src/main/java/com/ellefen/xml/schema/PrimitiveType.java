/*
 * Collapses Saxon type numbers into a smaller set of primitive codes, -1 to 20. type2ddtek reads a
 * SchemaType's fingerprint and lets only a fixed list through to saxon2ddtek, which does the
 * mapping. Anything else becomes ANYTYPE, and the constructor throws, so only the static members
 * are used.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.saxon.type.SchemaType;

public abstract class PrimitiveType {

	private PrimitiveType() {
		throw new RuntimeException("Not for instantiation.");
	}

    public static final int ANYTYPE             = -1;
    public static final int UNTYPEDATOMIC       = 0;
    public static final int STRING              = 1;
    public static final int BOOLEAN             = 2;
    public static final int DECIMAL             = 3;
    public static final int DOUBLE              = 4;
    public static final int FLOAT               = 5;
    public static final int DURATION            = 6;
    public static final int DATE_TIME           = 7;
    public static final int TIME                = 8;
    public static final int DATE                = 9;
    public static final int GYEAR_MONTH         = 10;
    public static final int GYEAR               = 11;
    public static final int GMONTH_DAY          = 12;
    public static final int GDAY                = 13;
    public static final int GMONTH              = 14;
    public static final int HEX_BINARY          = 15;
    public static final int BASE64_BINARY       = 16;
    public static final int ANY_URI             = 17;
    public static final int QNAME               = 18;
    public static final int NOTATION            = 19;
    public static final int ANYSIMPLETYPE       = 20;

    /**
     * type must not be null. A fingerprint outside the list returns -1 without reaching
     * saxon2ddtek's assertion: 536, which BuiltInType maps to XS_INT, gives -1 here.
     */
    public static int type2ddtek(SchemaType type) {

		int saxontype = type.getFingerprint();
		
        // only the Saxon fingerprints of primitive types are mapped, anything else gives ANYTYPE
        switch(saxontype) {
        case (513):
        case (514):
        case (515):
        case (516):
        case (517):
        case (518):
        case (519):
        case (520):
        case (521):
        case (522):
        case (523):
        case (524):
        case (525):
        case (526):
        case (527):
        case (528):
        case (529):
        case (530):
        case (531):
        case (631):
        case (632):
            return saxon2ddtek(saxontype);

        } 
        return -1;
    }

    /**
     * Called directly it also accepts 573, which type2ddtek does not pass on. Both 573 and 632
     * give ANYSIMPLETYPE, so through type2ddtek only 632 yields it and 573 yields -1.
     */
    public static int saxon2ddtek(int saxonType) {

		 switch( saxonType )
		 {
			case (513) : return STRING  ;
			case (514) : return BOOLEAN  ;
			case (515) : return DECIMAL  ;
			case (516) : return FLOAT  ;
			case (517) : return DOUBLE  ;
			case (518) : return DURATION  ;
			case (519) : return DATE_TIME  ;
			case (520) : return TIME  ;
			case (521) : return DATE  ;
			case (522) : return GYEAR_MONTH  ;
			case (523) : return GYEAR  ;
			case (524) : return GMONTH_DAY  ;
			case (525) : return GDAY  ;
			case (526) : return GMONTH  ;
			case (527) : return HEX_BINARY  ;
			case (528) : return BASE64_BINARY  ;
			case (529) : return ANY_URI  ;
			case (530) : return QNAME  ;
			case (531) : return NOTATION  ;
			case (573) : return ANYSIMPLETYPE  ;
			case (631) : return UNTYPEDATOMIC  ;
			case (632) : return ANYSIMPLETYPE  ;
         }

		 // Default - should not get here!!
		 assert (false);
		 // An unknown number trips the assertion when assertions are enabled; otherwise it is
		 // reported as UNTYPEDATOMIC, code 0, just like 631.
		 return UNTYPEDATOMIC; 
     }
}
