package com.ellefen.xml.schema;

/**
 * This class describes constants used by several classes 
 */
public class SchemaConstants {

    public static final String XMLSCHEMA_URI = "http://www.w3.org/2001/XMLSchema";
    public static final String XDT_URI       = "http://www.w3.org/2005/xpath-datatypes";
    /**
     * null means no namespace. ellefen2saxonNamespace maps it to "" for the Saxon side.
     */
    public static final String ELLEFEN_TYPES_URI = null;
    public static final String ELLEFEN_XQUERY   = "http://www.datadirect.com/xquery";

	public final static int REQUIRED   = 5;
	public final static int PROHIBITED = 4;
	public final static int RESTRICTION = 1;
}
