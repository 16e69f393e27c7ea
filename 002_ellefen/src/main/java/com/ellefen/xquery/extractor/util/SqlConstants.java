/*
 * Collects shared constants for SQL extraction: the platform line separator, a NONE marker, and
 * names in one namespace. Each name is kept both as a plain local-name string and as a QName built
 * from SA_PREFIX, that name and SA_URI. The QNames are created once when the class loads, so every
 * user shares the same instances. A final group of int codes lists kinds of xmlunwrap content.
 */
package com.ellefen.xquery.extractor.util;

import com.ellefen.xquery.expr.QName;

public class SqlConstants
{
    /**
     * Read from the line.separator system property at class load, so the value follows the
     * platform the code runs on, for example "\n" on Unix-like systems and "\r\n" on Windows.
     */
    public static final String EOL = System.getProperty("line.separator");
    /**
     * -1 serves as a general no-value marker. It lies outside the positive range 1 to 4 used by
     * the XMLUNWRAP codes.
     */
    public static final int NONE = -1;

    /**
     * Every QN_ constant below is built from this URI and prefix, so changing either one changes
     * all of them together.
     */
    public static final String SA_URI = "http://www.datadirect.com/xquery/sql-adaptor";
    public static final String SA_PREFIX = "sa";

    // Namespace for well-known SQL functions
    public static final String EXT_SQL_FUNCTIONS_URI = "http://www.datadirect.com/xquery/sql-function";
    // Namespace for well-known JDBC Escape functions
    public static final String EXT_SQL_JDBC_ESCAPE_FUNCTIONS_URI = "http://www.datadirect.com/xquery/sql-jdbc-escape-function";

    public static final String ATTR_SCHEMATYPE = "schemaType";
    /**
     * The same pattern repeats for each name below: the string constant holds the local name
     * alone, and the QN_ constant pairs it with the prefix and URI, so both forms stay in step.
     */
    public static final QName QN_SCHEMATYPE = new QName(SA_PREFIX, ATTR_SCHEMATYPE, SA_URI);

    public static final String FC_EXTVAR = "extvar";
    public static final QName QN_EXTVAR = new QName(SA_PREFIX, FC_EXTVAR, SA_URI);

    public static final String FC_EXTVARINSTANCE = "extVarInstance";
    public static final QName QN_EXTVARINSTANCE = new QName(SA_PREFIX, FC_EXTVARINSTANCE, SA_URI);

    public static final String FC_EXTVARINSTANCES = "extVarInstances";
    public static final QName QN_EXTVARINSTANCES = new QName(SA_PREFIX, FC_EXTVARINSTANCES, SA_URI);

    public static final String FC_XMLCOL = "xmlcol";
    public static final QName QN_XMLCOL = new QName(SA_PREFIX, FC_XMLCOL, SA_URI);

    public static final String FC_KEYVAL = "keyVal";
    public static final QName QN_KEYVAL = new QName(SA_PREFIX, FC_KEYVAL, SA_URI);

    public static final String FC_EXTKEYVAL = "extKeyVal";
    public static final QName QN_EXTKEYVAL = new QName(SA_PREFIX, FC_EXTKEYVAL, SA_URI);

    public static final String FC_SORTGROUP = "sortGroup";
    public static final QName QN_SORTGROUP = new QName(SA_PREFIX, FC_SORTGROUP, SA_URI);

    public static final String FC_COL = "col";
    public static final QName QN_COL = new QName(SA_PREFIX, FC_COL, SA_URI);

    public static final String FC_TABLE = "table";
    public static final QName QN_TABLE = new QName(SA_PREFIX, FC_TABLE, SA_URI);

    public static final String FC_IFNULL = "ifNull";
    public static final QName QN_IFNULL = new QName(SA_PREFIX, FC_IFNULL, SA_URI);

    public static final String FC_I2N = "i2n";
    public static final QName QN_I2N = new QName(SA_PREFIX, FC_I2N, SA_URI);

    public static final String FC_I2AV = "i2av";
    public static final QName QN_I2AV = new QName(SA_PREFIX, FC_I2AV, SA_URI);

    public static final String FC_DDO = "ddo";
    public static final QName QN_DDO = new QName(SA_PREFIX, FC_DDO, SA_URI);

    public static final String FC_PKNODE = "pknode";
    public static final QName QN_PKNODE = new QName(SA_PREFIX, FC_PKNODE, SA_URI);

    /**
     * This is the only QName here without a separate string constant; its local name appears only
     * inside this call.
     */
    public static final QName QN_DUMMYXMLCOLELEMENT = new QName(SA_PREFIX, "dummyxmlcolelement", SA_URI);

    public static final String FC_STR2XMLCOL = "str2xmlcol";
    public static final QName QN_STR2XMLCOL = new QName(SA_PREFIX, FC_STR2XMLCOL, SA_URI);

    public static final String FC_XMLQUERY = "xmlquery";
    public static final QName QN_XMLQUERY = new QName(SA_PREFIX, FC_XMLQUERY, SA_URI);

    public static final String FC_XMLUNWRAP = "xmlunwrap";
    public static final QName QN_XMLUNWRAP = new QName(SA_PREFIX, FC_XMLUNWRAP, SA_URI);

    public static final String FC_XMLAGG = "xmlagg";
    public static final QName QN_XMLAGG = new QName(SA_PREFIX, FC_XMLAGG, SA_URI);

    //
    // enumerations
    //

    // xmlunwrap variables
    public static final int XMLUNWRAP_ATTRIBUTES    = 1;
    /**
     * The four codes are distinct, so a switch over them cannot confuse two kinds of content.
     */
    public static final int XMLUNWRAP_TEXT          = 2;
    public static final int XMLUNWRAP_DATA          = 3;
    public static final int XMLUNWRAP_QNAMES        = 4;

}
