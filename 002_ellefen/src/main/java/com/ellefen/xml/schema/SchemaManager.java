/*
 * Keeps compiled schemas in a map keyed by target namespace and answers element and type lookups
 * by turning a namespace and local name into a fingerprint in the default name pool. A static
 * predefined manager is filled once at class load from three bundled schema resources, and
 * newInstance seeds each new manager with those entries, sharing the same schema objects. Schemas
 * enter the map through loadSchema, which overwrites, or putSchema, which refuses duplicates. The
 * derived type constants at the end read from predefined, so the static block must stay above
 * them.
 */
package com.ellefen.xml.schema;

import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.Untyped;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.util.SaxonConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Compiles XML schemas and keeps them by target namespace. The predefined
 * manager holds the built-in XML Schema, XPath datatypes and DataDirect
 * schemas; new managers start with those.
 */
public class SchemaManager {

    /**
     * Maps each target namespace URI to the PreparedSchema registered for it.
     */
    private HashMap          schemas_ = new HashMap();
    public static SchemaManager predefined;
    static{
        // Static initializers run in textual order, so this block finishes before the derived type
        // fields further down call predefined.getType.
        predefined = new SchemaManager();
        String[][] preloadSchemas = new String[][]{
            {SchemaConstants.XMLSCHEMA_URI, "resources/simpleDatatypes.xsd"},
            {SchemaConstants.XDT_URI, "resources/xpath-datatypes.xsd"},
            {SchemaConstants.ELLEFEN_XQUERY, "resources/ellefenTypes.xsd"}
        };
        try {
            for (int i = 0; i < preloadSchemas.length; i++) {
                // loadSchema already stores the schema under this namespace, so the following
                // putSchema finds the key present, returns false and leaves the map unchanged.
                PreparedSchema schema = predefined.loadSchemaFromResource(SchemaManager.class, preloadSchemas[i][0], preloadSchemas[i][1]);
                predefined.putSchema(preloadSchemas[i][0], schema);
            }
        } catch(Exception e) {
            // Any load failure clears predefined and rethrows unchecked, so initialization of
            // SchemaManager as a whole fails.
            predefined = null;
            throw new RuntimeException(e);
        }
    }

    public static SchemaManager newInstance() {
        SchemaManager instance = new SchemaManager();
        // The new manager receives the same schema objects, not recompiled ones, so every manager
        // made here shares the predefined schemas.
        for (Iterator iter = predefined.getNamespaces().iterator(); iter.hasNext();) {
            String ns = (String)iter.next();
            instance.putSchema(ns, predefined.getSchema(ns));
        }
        return instance;
    }

    /**
     * Converts this package's no-namespace value, null, to the empty string used on the Saxon
     * side; for example ELLEFEN_TYPES_URI maps to "", while any non-null URI passes through
     * unchanged.
     */
    public static String ellefen2saxonNamespace(String ns) {
        return ns == null ? "" : ns;        
    }
    
    /**
     * Inverse of ellefen2saxonNamespace: "" becomes null and every other value, including null, is
     * returned as is.
     */
    public static String saxon2ddtekNamespace(String ns) {
        return "".equals(ns) ? null : ns;
    }

    public PreparedSchema loadSchemaFromResource(Class cls, String namespace, String path) throws SchemaException {
        // Class.getResourceAsStream resolves the path relative to the package of cls unless it
        // starts with a slash, and returns null when no resource is found; a null stream is still
        // handed on to loadSchema.
        java.io.InputStream in = cls.getResourceAsStream(path);
        InputSource inputSource = new InputSource(in);
        try {
            return loadSchema(namespace, inputSource);
        } finally {
            // The stream is closed whether compilation succeeds or throws; a failure to close only
            // trips the assertion when assertions are enabled and is otherwise ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch(Exception e) {
                assert(false);
            }
        }
    }

    public PreparedSchema loadSchemaFromFile(String namespace, java.io.File file) throws java.io.FileNotFoundException, SchemaException {
        // A missing file throws FileNotFoundException here, before anything is compiled or
        // registered.
        java.io.FileInputStream fis = new java.io.FileInputStream(file);
        InputSource is = new InputSource(fis);
        try {
            return loadSchema(namespace, is);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch(Exception e) {
                assert(false);
            }
        }
    }
    
    /**
     * Compiles the schema read from the input source and registers it
     * under the provided namespace.
     * @param namespace URI of the required namespace
     * @param inputSource source of the schema to be compiled
     */
    public PreparedSchema loadSchema(String namespace, InputSource inputSource) throws SchemaException {     
        // Wrapping the InputSource in a SAXSource lets both overloads share the compile path
        // below.
        return loadSchema(namespace, new SAXSource(inputSource));
    }

    /**
     * Compiles the schema read from the source and registers it
     * under the provided namespace.
     * 
     * @param namespace URI of the required namespace
     * @param source source of the schema to be compiled
     */
    public PreparedSchema loadSchema(String namespace, Source source) throws SchemaException {
        // Each call builds its own configuration; nothing from earlier loads is added to it here.
        SchemaAwareConfiguration config = SaxonConfiguration.createSaxonConfiguration();
        config.addSchemaSource(source);
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, namespace);
        // Fills the new SingleNamespaceSchema from the configuration's super schema, using a new
        // compiler from that same configuration.
        config.getSuperSchema().copyTo(schema, config.newSchemaCompiler());
        // HashMap.put replaces any schema already under this namespace, unlike putSchema, which
        // refuses duplicates.
        schemas_.put(namespace, schema);
        return schema;
    }
    
    /**
     * Returns the map's live key set, so removing a namespace through it also removes that schema
     * from the manager.
     */
    public Collection getNamespaces() {
        return schemas_.keySet();
    }

    public Collection getSchemas() {
        return schemas_.values();
    }

    /**
     * Returns the schema associated with the target namespace URI.
     *
     * @param name target namespace URI
     * @return instance of schema or null
     */
    public PreparedSchema getSchema(String name) {
        return (PreparedSchema)schemas_.get(name);
    }

    /**
     * Returns false and changes nothing when the name is already registered; otherwise stores the
     * schema and sets its target namespace to the name, which Schema.getType and
     * Schema.getElementDecl later use to build fingerprints.
     */
    public boolean putSchema(String name, PreparedSchema schema) {
        assert(schema != null);
        assert(schema instanceof SingleNamespaceSchema);
        if (schemas_.containsKey(name)) { //cannot override.
            return false;
        }
        // The null-name check sits after the duplicate test, so a null name that is already a key
        // returns false without reaching it.
        assert(name != null);
        schemas_.put(name, schema);
        ((SingleNamespaceSchema)schema).setTargetNamespace(name);
        return true;
    }

    public void removeSchema(String name) {
        schemas_.remove(name);
    }

    /**
     * Returns the ElementDecl specifying the specified element, or
     * <code>null</code> if such declaration does not exist.
     *
     * @param namespaceURI namespace URI for the element
     * @param localName local name in the specified namespace
     * @return ElementDecl or <code>null</code>
     */
    public ElementDecl getElementDecl(String namespaceURI, String localName) {
        // A namespace with no registered schema yields null without touching the name pool.
        PreparedSchema schema = (PreparedSchema)schemas_.get(namespaceURI);
        if (schema != null) {
            int fp = NamePool.getDefaultNamePool().getFingerprint(namespaceURI, localName);
            return schema.getElementDecl(fp);
        }
        return null;
    }

    /**
     * Returns the SchemaType with the specified name in the specified namespace, or
     * <code>null</code> if such declaration does not exist.
     *
     * @param namespaceURI namespace URI for the element
     * @param localName local name in the specified namespace
     */
    public SchemaType getType(String namespaceURI, String localName) {
        // The pool lookup comes first; -1 means the pair is unknown to the pool, and null is
        // returned without consulting the map. For example getType(ELLEFEN_XQUERY, "javaObject")
        // fingerprints that pair and asks the schema loaded from ellefenTypes.xsd for it.
        int fp = NamePool.getDefaultNamePool().getFingerprint(namespaceURI, localName);
        if (fp != -1) {
            PreparedSchema schema = (PreparedSchema)schemas_.get(namespaceURI);
            if (schema != null) {
                return schema.getType(fp);
            }
        }
        return null;
    }
    
    public SchemaType getType(int fp) {
        assert(fp != -1);
        // The namespace is recovered from the fingerprint itself, so for a StandardNames.XS_*
        // fingerprint the lookup goes to the schema registered under the XML Schema namespace.
        String namespaceURI = NamePool.getDefaultNamePool().getURI(fp);
        PreparedSchema schema = (PreparedSchema)schemas_.get(namespaceURI);
        if (schema != null) {
            return schema.getType(fp);
        }
        return null;
    }

    /**
     * Private, so managers are only made by the static initializer and newInstance.
     */
    private SchemaManager() {
    }

    /**
     * These constants come straight from the built-in type classes and do not depend on any loaded
     * schema.
     */
    public final static BuiltInAtomicType anyAtomicTypeType = BuiltInAtomicType.ANY_ATOMIC;
    public final static SchemaType anySimpleTypeType = AnySimpleType.getInstance();
    public final static SchemaType anyTypeType = AnyType.getInstance();
    public final static SchemaType untypedType = Untyped.getInstance();
    public final static AtomicType untypedAtomicType = BuiltInAtomicType.UNTYPED_ATOMIC;
    public final static BuiltInAtomicType anyURIType = BuiltInAtomicType.ANY_URI;
  
    public final static BuiltInAtomicType base64BinaryType = BuiltInAtomicType.BASE64_BINARY;
    public final static BuiltInAtomicType booleanType = BuiltInAtomicType.BOOLEAN;
    public final static BuiltInAtomicType dateType = BuiltInAtomicType.DATE;
    public final static BuiltInAtomicType dateTimeType = BuiltInAtomicType.DATE_TIME;
    public final static BuiltInAtomicType decimalType = BuiltInAtomicType.DECIMAL;
    public final static BuiltInAtomicType doubleType = BuiltInAtomicType.DOUBLE;
    public final static BuiltInAtomicType durationType = BuiltInAtomicType.DURATION;
    public final static BuiltInAtomicType floatType = BuiltInAtomicType.FLOAT;
    public final static BuiltInAtomicType gDayType = BuiltInAtomicType.G_DAY;
    public final static BuiltInAtomicType gMonthType = BuiltInAtomicType.G_MONTH;
    public final static BuiltInAtomicType gMonthDayType = BuiltInAtomicType.G_MONTH_DAY;
    public final static BuiltInAtomicType gYearType = BuiltInAtomicType.G_YEAR;
    public final static BuiltInAtomicType gYearMonthType = BuiltInAtomicType.G_YEAR_MONTH;
    public final static BuiltInAtomicType hexBinaryType = BuiltInAtomicType.HEX_BINARY;
    public final static BuiltInAtomicType idType = BuiltInAtomicType.ID;
    public final static BuiltInAtomicType idrefType = BuiltInAtomicType.IDREF;
    public final static BuiltInAtomicType integerType = BuiltInAtomicType.INTEGER;
    public final static BuiltInAtomicType notationType = BuiltInAtomicType.NOTATION;
    public final static BuiltInAtomicType qNameType = BuiltInAtomicType.QNAME;
    public final static BuiltInAtomicType stringType = BuiltInAtomicType.STRING;
    public final static BuiltInAtomicType timeType = BuiltInAtomicType.TIME;
    public final static BuiltInAtomicType yearMonthDurationType = BuiltInAtomicType.YEAR_MONTH_DURATION;
    public final static BuiltInAtomicType dayTimeDurationType = BuiltInAtomicType.DAY_TIME_DURATION;
    public static final BuiltInAtomicType numericType = BuiltInAtomicType.NUMERIC;
    public static final BuiltInAtomicType ncNameType = BuiltInAtomicType.NCNAME;
    // Built-in derived types, looked up by their name pool fingerprints
    public static final SchemaType entityType = predefined.getType(StandardNames.XS_ENTITY);
    /**
     * These go through getType(int) and are only as complete as the schema loaded from
     * simpleDatatypes.xsd under the XML Schema namespace.
     */
    public static final SchemaType intType = predefined.getType(StandardNames.XS_INT);
    public static final SchemaType languageType = predefined.getType(StandardNames.XS_LANGUAGE);
    public static final SchemaType longType = predefined.getType(StandardNames.XS_LONG);
    public static final SchemaType negativeIntegerType = predefined.getType(StandardNames.XS_NEGATIVE_INTEGER);
    public static final SchemaType nonNegativeIntegerType = predefined.getType(StandardNames.XS_NON_NEGATIVE_INTEGER);
    public static final SchemaType nonPositiveIntegerType = predefined.getType(StandardNames.XS_NON_POSITIVE_INTEGER);
    public static final SchemaType nameType = predefined.getType(StandardNames.XS_NAME);
    public static final SchemaType nmtokenType = predefined.getType(StandardNames.XS_NMTOKEN);
    public static final SchemaType normalizedStringType = predefined.getType(StandardNames.XS_NORMALIZED_STRING);
    public static final SchemaType positiveIntegerType = predefined.getType(StandardNames.XS_POSITIVE_INTEGER);
    public static final SchemaType byteType = predefined.getType(StandardNames.XS_BYTE);
    public static final SchemaType shortType = predefined.getType(StandardNames.XS_SHORT);
    public static final SchemaType tokenType = predefined.getType(StandardNames.XS_TOKEN);
    public static final SchemaType unsignedByteType = predefined.getType(StandardNames.XS_UNSIGNED_BYTE);
    public static final SchemaType unsignedIntType = predefined.getType(StandardNames.XS_UNSIGNED_INT);
    public static final SchemaType unsignedLongType = predefined.getType(StandardNames.XS_UNSIGNED_LONG);
    public static final SchemaType unsignedShortType = predefined.getType(StandardNames.XS_UNSIGNED_SHORT);
    /**
     * Uses the name-based lookup, so it is null when "javaObject" is not in the name pool or no
     * schema is registered under ELLEFEN_XQUERY.
     */
    public static final SchemaType javaObjectType = predefined.getType(SchemaConstants.ELLEFEN_XQUERY, "javaObject");

}
