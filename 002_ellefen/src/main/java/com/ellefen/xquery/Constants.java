package com.ellefen.xquery;

import com.ellefen.xquery.expr.QName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * The primary purpose of &lt;CODE&gt;Constants&lt;/CODE&gt; is
 * to contain constants (and static final fields) that may
 * be used in multiple places, but always with the same
 * value. Things like the XDT, XSI, XS, FN, and XMLNS URIs
 * and prefixes.
 *
 */
public class Constants {

  /*------------------------------------------------------------------------
   * W3C URIs and Prefixes
   *------------------------------------------------------------------------*/

  public static final String XML_URI = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
  public static final String XML_PREFIX = "xml"; //$NON-NLS-1$

  public static final String XMLNS_PREFIX = "xmlns"; //$NON-NLS-1$
  public static final String XMLNS_URI = "http://www.w3.org/TR/REC-xml-names"; //$NON-NLS-1$

  public static final String XS_URI = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$
  public static final String XS_PREFIX = "xs"; //$NON-NLS-1$

  public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
  public static final String XSI_PREFIX = "xsi"; //$NON-NLS-1$

  public static final String FN_URI = "http://www.w3.org/2005/xpath-functions"; //$NON-NLS-1$
  public static final String FN_PREFIX = "fn"; //$NON-NLS-1$

  /**
   * Package-private, unlike the other URI constants. The xdt binding is registered with the
   * DataDirect predefined namespaces, not the XQuery ones.
   */
  static final String XDT_URI = "http://www.w3.org/2005/xpath-datatypes"; //$NON-NLS-1$
  static final String XDT_PREFIX = "xdt"; //$NON-NLS-1$

  public static final String LOCAL_URI = "http://www.w3.org/2005/xquery-local-functions"; //$NON-NLS-1$
  public static final String LOCAL_PREFIX = "local"; //$NON-NLS-1$

  public static final String ERR_URI = "http://www.w3.org/2005/xqt-errors"; //$NON-NLS-1$
  public static final String ERR_PREFIX = "err"; //$NON-NLS-1$

  /*------------------------------------------------------------------------
   * Collation URI and Prefixes
   *------------------------------------------------------------------------*/

  public static final String UNICODE_CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint"; //$NON-NLS-1$
  /**
   * DefaultCollation appends its parameters to this prefix, giving the prefix followed by
   * "?;strength=tertiary".
   */
  public static final String ELLEFEN_COLLATION_URI_PREFIX = "http://www.datadirect.com/xquery/collation"; //$NON-NLS-1$


  /*------------------------------------------------------------------------
   * XHTML URIs and Prefixes
   *------------------------------------------------------------------------*/

  public static final String XHTML_URI = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

  /*------------------------------------------------------------------------
   * Reservered namespace and prefix definitions
   *------------------------------------------------------------------------*/

  public static final String ELLEFEN_PREFIX = "ellefen"; //$NON-NLS-1$
  public static final String ELLEFEN_URI = "http://www.datadirect.com/xquery"; //$NON-NLS-1$

  /**
   * Derived prefixes join the base with a hyphen, e.g. "ellefen" + "-xs" gives "ellefen-xs". Derived
   * URIs join with a slash, so ELLEFEN_SA_URI is ELLEFEN_URI followed by "/sql-adaptor".
   */
  public static final String ELLEFEN_XS_PREFIX = ELLEFEN_PREFIX + "-xs"; //$NON-NLS-1$

  public static final String ELLEFEN_FN_PREFIX = ELLEFEN_PREFIX + "-fn"; //$NON-NLS-1$

  public static final String ELLEFEN_SA_PREFIX = ELLEFEN_PREFIX + "-sa"; //$NON-NLS-1$
  public static final String ELLEFEN_SA_URI = ELLEFEN_URI + "/" + "sql-adaptor"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String ELLEFEN_ME_PREFIX = ELLEFEN_PREFIX + "-me"; //$NON-NLS-1$
  public static final String ELLEFEN_ME_URI = ELLEFEN_URI + "/" + "mediator"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Yields "ellefen-me-sx". It has no URI and is added only to ReservedNamespacePrefixes.
   */
  public static final String ELLEFEN_ME_SX_PREFIX = ELLEFEN_ME_PREFIX + "-" + "sx"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String ELLEFEN_SQL_FUNCTIONS_URI = ELLEFEN_URI + "/" + "sql-function"; //$NON-NLS-1$ //$NON-NLS-2$
  public static final String ELLEFEN_SQL_FUNCTIONS_PREFIX = ELLEFEN_PREFIX + "-sql"; //$NON-NLS-1$

  public static final String ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI = ELLEFEN_URI + "/" + "sql-jdbc-escape-function"; //$NON-NLS-1$ //$NON-NLS-2$
  public static final String ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_PREFIX = ELLEFEN_PREFIX + "-sql-jdbc"; //$NON-NLS-1$


  /**
   * Gives "ellefen-context-item". The QName below is built once, at class initialization, from this
   * string.
   */
  public static final String CONTEXT_ITEM = ELLEFEN_PREFIX + "-context-item";//$NON-NLS-1$
  public static final QName CONTEXT_ITEM_QNAME = new QName( CONTEXT_ITEM);

  /*------------------------------------------------------------------------
   * XQuery Predefined Namespace constants
   *------------------------------------------------------------------------*/

  public static final class PredefinedNamespace {
    /**
     * Immutable prefix/URI pair. isXQuery is true for the bindings in XQueryPredefinedNamespaces
     * and false for those in DataDirectPredefinedNamespaces.
     */
    public final String prefix;
    public final String uri;
    public final boolean isXQuery;
    
    public PredefinedNamespace( String prefix, String uri, boolean isXQuery) {
      this.prefix = prefix;
      this.uri = uri;
      this.isXQuery = isXQuery;
    }
  }
  
  /**
   * Prefix to PredefinedNamespace. The static blocks of this class run in textual order. This map
   * and DataDirectPredefinedNamespaces must therefore be filled before PredefinedNamespaces and
   * AllUris, which copy from them.
   */
  final static Map XQueryPredefinedNamespaces = new HashMap();
  static {
    PredefinedNamespace pn;
    pn = null;
    pn = new PredefinedNamespace( XML_PREFIX, XML_URI, true);
    XQueryPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( XS_PREFIX, XS_URI, true);
    XQueryPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( XSI_PREFIX, XSI_URI, true);
    XQueryPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( FN_PREFIX, FN_URI, true);
    XQueryPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( LOCAL_PREFIX, LOCAL_URI, true);
    XQueryPredefinedNamespaces.put( pn.prefix, pn);
  }

  /*------------------------------------------------------------------------
   * Reservered namespace and prefix definitions
   *------------------------------------------------------------------------*/

  final static Map DataDirectPredefinedNamespaces = new HashMap();
  static {
    PredefinedNamespace pn;
    pn = null;
    pn = new PredefinedNamespace( ELLEFEN_PREFIX, ELLEFEN_URI, false);
    DataDirectPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( ELLEFEN_SQL_FUNCTIONS_PREFIX, ELLEFEN_SQL_FUNCTIONS_URI, false);
    DataDirectPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_PREFIX, ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI, false);
    DataDirectPredefinedNamespaces.put( pn.prefix, pn);
    pn = null;
    pn = new PredefinedNamespace( XDT_PREFIX, XDT_URI, false);
    DataDirectPredefinedNamespaces.put( pn.prefix, pn);
  }

  /**
   * Sized for both maps and filled XQuery first, so on a shared prefix the DataDirect binding
   * would win. The two key sets are currently disjoint.
   */
  final static Map PredefinedNamespaces   = new HashMap( XQueryPredefinedNamespaces.size() +
                                                         DataDirectPredefinedNamespaces.size());
  static {
    PredefinedNamespaces.putAll( XQueryPredefinedNamespaces);
    PredefinedNamespaces.putAll( DataDirectPredefinedNamespaces);
  }

  /**
   * Prefix to URI string, not to PredefinedNamespace. These prefixes alias other URIs, e.g.
   * ellefen-xs binds the same URI as xs.
   */
  final static Map ReservedNamespaces   = new HashMap();
  static {
    ReservedNamespaces.put( Constants.ELLEFEN_XS_PREFIX, XS_URI);
    ReservedNamespaces.put( Constants.ELLEFEN_FN_PREFIX, FN_URI);
    ReservedNamespaces.put( Constants.ELLEFEN_ME_PREFIX, ELLEFEN_ME_URI);
    ReservedNamespaces.put( Constants.ELLEFEN_SA_PREFIX, ELLEFEN_SA_URI);
  }

  /**
   * Maps each known URI to itself, so a lookup returns the one shared String instance; see
   * internNamespaceUri. It is filled from both PredefinedNamespaces and ReservedNamespaces, so it
   * must follow them.
   */
  final static Map AllUris   = new HashMap();
  static {
    String uri;
    uri = null;
    for (Iterator puris = PredefinedNamespaces.values().iterator(); puris.hasNext();) {
      uri = ((Constants.PredefinedNamespace) puris.next()).uri;
      AllUris.put( uri, uri);
    }
    uri = null;
    for (Iterator ruris = ReservedNamespaces.values().iterator(); ruris.hasNext();) {
      uri = (String) ruris.next();;
      AllUris.put( uri, uri);
    }
  }

  /**
   * A snapshot of the keys taken at class initialization; later changes to ReservedNamespaces do
   * not reach it.
   */
  final static Set ReservedNamespacePrefixes = new HashSet( ReservedNamespaces.keySet());


  static {
    /* ellefen-me-sx is reserved as well, but it is neither in
     * PredefinedNamespaces nor in ReservedNamespaces.
     */
    ReservedNamespacePrefixes.add( ELLEFEN_ME_SX_PREFIX);
  };

  /**
   * Copies the values, then drops the predefined ones, leaving ELLEFEN_ME_URI and ELLEFEN_SA_URI.
   */
  final static Set ReservedNamespaceURIs = new HashSet( ReservedNamespaces.values());

  static {
    /* these URIs are reserved, but are still predefined, which means that they
     * do not _have to be_ associated with at least one prefix.
     */
    ReservedNamespaceURIs.remove( XS_URI);
    ReservedNamespaceURIs.remove( XDT_URI);
    ReservedNamespaceURIs.remove( FN_URI);
  }

  /**
   * Holds the xml and xmlns prefixes, whereas UnredeclarableURIs holds only the xml URI.
   */
  final static Set UnredeclarablePrefixes = new HashSet();
  static {
    UnredeclarablePrefixes.add( XML_PREFIX);
    UnredeclarablePrefixes.add( XMLNS_PREFIX);
  }

  final static Set UnredeclarableURIs = new HashSet();
  static {
    UnredeclarableURIs.add( XML_URI);
  }

  /**
   * Returns true if the string is a predefined namespace prefix.
   * @param str the prefix to test
   * @return true if test is a predefined namespace prefix
   */
  public final static boolean isXQueryPredefinedPrefix( String str) {
    // A null prefix gives false, as HashMap lookups accept a null key.
    return XQueryPredefinedNamespaces.containsKey( str);
  }

  /**
   * Returns true if the string is a predefined namespace prefix.
   * @param str the prefix to test
   * @return true if test is a predefined namespace prefix
   */
  public final static boolean isDataDirectPredefinedPrefix( String str) {
    return DataDirectPredefinedNamespaces.containsKey( str);
  }

  /**
   * Returns true if the string is a predefined namespace prefix.
   * @param str the prefix to test
   * @return true if test is a predefined namespace prefix
   */
  public final static boolean isPredefinedPrefix( String str) {
    return PredefinedNamespaces.containsKey( str);
  }

  /**
   * Returns true if the string is a reserved namespace prefix.
   * @param str the prefix to test
   * @return true if test is a reserved namespace prefix
   */
  public final static boolean isReservedPrefix( String str) {
    return ReservedNamespacePrefixes.contains( str);
  }

  /**
   * Returns true if the string is a reserved namespace URI.
   * @param str the URI to test
   * @return true if test is a reserved namespace URI
   */
  public final static boolean isReservedUri( String str) {
    return ReservedNamespaceURIs.contains( str);
  }

  /**
   * Returns true if the string is a system-reserved namespace prefix that cannot be
   * redeclared.
   * @param str the prefix to test
   * @return true if test is a system-reserved namespace prefix
   */
  public final static boolean isUnredeclarablePrefix( String str) {
    // The assertion is checked only when assertions are enabled; otherwise null falls through and
    // yields false.
    assert str != null;
    return UnredeclarablePrefixes.contains( str);
  }

  /**
   * Returns true if the string is a system-reserved namespace URI that cannot be
   * redeclared.
   * @param str the URI to test
   * @return true if test is a system-reserved namespace URI
   */
  public final static boolean isUnredeclarableURI( String str) {
    assert str != null;
    return UnredeclarableURIs.contains( str);
  }

  /**
   * Returns true if the string is a URI that we reserve for SQL Adaptor external functions. This includes
   * the ellefen-sql and ellefen-sql-jdbc function namespaces.
   * @param str the URI to test
   * @return true if test is a SQL Adaptor external function URI.
   */
  public final static boolean isSQLAdaptorExternalFunctionUri( String str) {
    // Case-insensitive, so a URI differing only in letter case still matches. A null argument
    // gives false.
    return ELLEFEN_SQL_FUNCTIONS_URI.equalsIgnoreCase( str) ||
           ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI.equalsIgnoreCase( str);
  }

  /**
   * Returns a new Map, filled with the default prefix/uri pairs.
   * The map will include both the predefined and reserved namespaces.
   * @return a Map w/the default namespace bindings.
   */
  public final static Map createDefaultNamespacesMap()
  {
    // Builds a fresh map on each call, so callers may modify it. ReservedNamespaces is added last
    // and would override a predefined prefix of the same name. Values are URI strings, e.g.
    // "ellefen-xs" maps to XS_URI.
    Map rval = new HashMap( PredefinedNamespaces.size() + ReservedNamespaces.size());

    for ( Iterator puris = PredefinedNamespaces.values().iterator(); puris.hasNext();) {
      final PredefinedNamespace pn = (PredefinedNamespace) puris.next();
      rval.put( pn.prefix, pn.uri);
    }
    rval.putAll( ReservedNamespaces);
    return rval;
  }

  /**
   * Returns the shared constant for a known URI, so equal known URIs become the same instance. An
   * unknown URI is returned unchanged.
   */
  public final static String internNamespaceUri( String uri) {
    assert uri != null;
    final Object translation = AllUris.get( uri);
    if (translation != null)
      uri = (String) translation;
    return uri;
  }

  /*------------------------------------------------------------------------
   * Types of language
   *------------------------------------------------------------------------*/

  /** By default, we process queries in the context of XQuery. */
  public static final int LANGUAGE_XQUERY = 2220;

  /** The other version is to process queries in XQueryX. */
  public static final int LANGUAGE_XQUERYX = 2221;

  /**
   * An unknown code fails the assertion when assertions are enabled; otherwise it yields
   * "UnknownLanguageType".
   */
  public static String getLanguageTypeAsString( int languageType){
    switch (languageType) {
      case LANGUAGE_XQUERY:
        return "XQuery";  //$NON-NLS-1$
      case LANGUAGE_XQUERYX:
        return "XQueryX"; //$NON-NLS-1$
    }
    assert false;
    return "UnknownLanguageType"; //$NON-NLS-1$
  }

  /**
   * Each option family uses its own block of codes (2000s, 2200s, 2210s, 2220s), so values from
   * different families never collide.
   */
  public static final int PRESERVE = 2000;
  public static final int STRIP = 2001;

  public static final int LAX = 2200;
  public static final int STRICT = 2201;
  public static final int SKIP = 2202;

  public static final int ORDERED = 2210;
  public static final int UNORDERED = 2211;

  /*------------------------------------------------------------------------
   * XDM types as int constants
   *------------------------------------------------------------------------*/

  /** Generic item node constant. */
  public static final int ITEMKIND_NODE = 0;
  /** Document Node item constant. */
  public static final int ITEMKIND_DOCUMENT = 1;
  /** Comment Node constant. */
  public static final int ITEMKIND_COMMENT = 2;
  /** Text Node constant. */
  public static final int ITEMKIND_TEXT = 3;
  /** Processing Instructions Node constant. */
  public static final int ITEMKIND_PI = 4;
  /** Attribute Node constant. */
  public static final int ITEMKIND_ATTRIBUTE = 5;
  /** Element Node constant. */
  public static final int ITEMKIND_ELEMENT = 6;
  /** Atomic type, or unspecified atomic node constant.*/
  public static final int ITEMKIND_ATOMIC = 7;
  /** Generic item constant. */
  public static final int ITEMKIND_ITEM = 8;

  /*------------------------------------------------------------------------
   * Static context defaults
   *------------------------------------------------------------------------*/

  /** The default base URI. */
  public static final String DefaultBaseURI = null;
  /** The default language type. */
  public static final int DefaultLanguageType = LANGUAGE_XQUERY;
  public static final String DefaultLanguageVersion = "1.1"; //$NON-NLS-1$

  /** The default boundary-space mode. */
  public static final int DefaultBoundarySpacePolicy = STRIP;
  /** The default collation. */
  public static final String DefaultCollation = ELLEFEN_COLLATION_URI_PREFIX + "?;strength=tertiary"; //$NON-NLS-1$
  /** The default element/type URI. */
  public static final String DefaultElementTypeNamespace = null;
  /** The default function namespace. */
  public static final String DefaultFunctionNamespace = FN_URI;
  /** The default 'empty' ordering. */
  public static final int DefaultEmptyOrder = -1;
  /** The default construction mode. */
  public static final int DefaultConstructionMode = Constants.PRESERVE;
  /** The default copy-namespaces preserve flag. */
  public static final boolean DefaultCopyNamespacesPreserveMode = true;
  /** The default copy-namespaces inherit flag. */
  public static final boolean DefaultCopyNamespacesInheritMode = true;
  /** The default validation mode. */
  public static final int DefaultRevalidationMode = Constants.SKIP;
  /** The default ordering mode. */
  public static final int DefaultOrderingMode = Constants.ORDERED;

  /** May be provided via a platform-specific factory. */
  public static PlatformFactory PlatformFactory = JavaPlatform.Factory;


  /**
   * Change in element depth for each StAX event type, indexed by the event
   * type constant: +1 for START_ELEMENT and START_DOCUMENT, -1 for
   * END_ELEMENT and END_DOCUMENT, 0 for every other event.
   *
   * Starting at a level of 1 on a START_ELEMENT and adding the modifier of
   * each following event, the level reaches zero on the matching END_ELEMENT.
   */
  public static final int[] XMLStreamReaderLevelModifier = {
      0, // -- UNUSED --
      1,
      -1,
      0,
      0,
      0,
      0,
      1,
      -1,
      0,
      0,
      0,
      0,
      0,
      0,
      0};

  /**
   * No instances; everything is static. The assertion fires only if the constructor is reached,
   * e.g. through reflection, with assertions enabled.
   */
  private Constants() {
    assert false;
  }

}
