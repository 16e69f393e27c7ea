/*
 * Wraps one schema type held in type_ and answers type questions about it for the query typing
 * code: names, primitive and built-in ancestry, derivation and subtype tests, and conversion to a
 * SequenceType. Most answers come from walking the getBaseType chain of the wrapped type and
 * comparing fingerprints, or namespaces looked up in the default NamePool. Equality and the
 * derivation checks compare the wrapped types, while tree-node and root state come from
 * XQSingleType. Many isXs* tests build a fresh built-in type with a create method and pass it to
 * isSubType, which only follows restriction steps.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xml.schema.PrimitiveType;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Implements Cloneable so getSchemaType can hand out copies made by clone.
 */
public class XQSchemaType extends XQSingleType implements Cloneable
{
    /**
     * Equal only when the other object has exactly this runtime class, the XQSingleType checks
     * pass, and both wrap equal schema types; the class test comes first so the cast below cannot
     * fail.
     */
    public boolean equalsIgnoreOccurrence(XQType otherType, boolean ignoreRowType)
    {
        if (!otherType.getClass().equals(getClass()))
            return false;
        if (!super.equalsIgnoreOccurrence(otherType, ignoreRowType))
            return false;
        XQSchemaType schemaType = (XQSchemaType)otherType;
        return schemaType.type_.equals(type_);
    }

    public String getName()
    {
        return getType().getDisplayName();
    }

    /**
     * Resolves the wrapped type's fingerprint in the default NamePool into URI, prefix and local
     * name, and passes prefix and URI through SchemaManager.saxon2ddtekNamespace before building
     * the QName.
     */
    public QName getQName()
    {
        int pool_id = getType().getFingerprint();

        NamePool name_pool          = NamePool.getDefaultNamePool();
        String   namespace_uri      = name_pool.getURI(pool_id);
        String   namespace_prefix   = name_pool.getPrefix(pool_id);
        String   local_part_name    = name_pool.getLocalName(pool_id);

        namespace_prefix = SchemaManager.saxon2ddtekNamespace(namespace_prefix);
        namespace_uri    = SchemaManager.saxon2ddtekNamespace(namespace_uri);

        return new QName(namespace_prefix, local_part_name, namespace_uri);
    }

    /**
     * Climbs the base-type chain until it meets one of the listed primitive fingerprints; for
     * xs:int the walk goes int, long, integer, decimal and returns decimal, because integer is not
     * in the list. Untyped atomic values answer untypedAtomicType, non-atomic simple types give
     * anySimpleTypeType, and everything else gives anyTypeType.
     */
    public SchemaType getPrimitiveType()
    {
        if (isAtomicType()) {
            if (isUntyped())
                return SchemaManager.untypedAtomicType;

            SchemaType t = (AtomicType)getType();
            // The loop ends either by returning from the switch or by reaching a base that is not
            // an AtomicType, a null base included, in which case anyAtomicTypeType is returned.
            while (t instanceof AtomicType) {
                // fingerprints of the primitive atomic types
                switch (t.getFingerprint()) {
                case StandardNames.XS_STRING:
                case StandardNames.XS_BOOLEAN:
                case StandardNames.XS_DECIMAL:
                case StandardNames.XS_FLOAT:
                case StandardNames.XS_DOUBLE:
                case StandardNames.XS_DURATION:
                case StandardNames.XS_DATE_TIME:
                case StandardNames.XS_TIME:
                case StandardNames.XS_DATE:
                case StandardNames.XS_G_YEAR_MONTH:
                case StandardNames.XS_G_YEAR:
                case StandardNames.XS_G_MONTH_DAY:
                case StandardNames.XS_G_DAY:
                case StandardNames.XS_G_MONTH:
                case StandardNames.XS_HEX_BINARY:
                case StandardNames.XS_BASE64_BINARY:
                case StandardNames.XS_ANY_URI:
                case StandardNames.XS_QNAME:
                case StandardNames.XS_NOTATION:
                case StandardNames.XS_ANY_ATOMIC_TYPE:
                    return t;
                default:
                    t = t.getBaseType();
                }
            }
            return SchemaManager.anyAtomicTypeType;
        } else if (isSimpleType()) {
            return SchemaManager.anySimpleTypeType;
        }
        return SchemaManager.anyTypeType;
    }

    /**
     * Maps the schema type chosen by getPrimitiveType into the PrimitiveType numbering.
     */
    public int getPrimitiveTypeId()
    {
        return PrimitiveType.type2ddtek(getPrimitiveType());
    }

    /**
     * Finds the nearest built-in ancestor by climbing base types until the current type's
     * namespace is XML Schema or the XPath datatypes namespace, so a user type restricting xs:int
     * stops at xs:int. If a step on the way is not a restriction the answer is anyAtomicType
     * instead, and non-atomic types map to fixed built-in types.
     */
    public XQSchemaType getBaseBuiltInType()
    {
        SchemaType result = null;

        if (isAtomicType()) {
            if (!isXdtUntypedAtomic()) {
                SchemaType current_type = getType();
                SchemaType base_type    = current_type.getBaseType();

                // If the chain runs out before a built-in namespace is found, the result is the
                // last type reached, the one whose base is null.
                while (base_type != null) {
                    // The derivation method is tested before the namespace, so a step that is not
                    // a restriction ends the walk with anyAtomicType even when the current type is
                    // already built-in.
                    if (current_type.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        return create(SchemaManager.anyAtomicTypeType);
                    }

                    NamePool name_pool     = NamePool.getDefaultNamePool();
                    int      pool_id       = current_type.getFingerprint();
                    String   namespace_uri = name_pool.getURI(pool_id);

                    if ("http://www.w3.org/2001/XMLSchema".equals(namespace_uri)
                        || "http://www.w3.org/2005/xpath-datatypes".equals(namespace_uri)) {
                        break;
                    }

                    current_type = base_type;
                    base_type = current_type.getBaseType();
                }
                result = current_type;
            } else {
                result = SchemaManager.untypedAtomicType;
            }
        } else if (isSimpleType()) {
            result = SchemaManager.anySimpleTypeType;
        } else if (isUntyped()) {
            result = SchemaManager.untypedType;
        } else {
            result = SchemaManager.anyTypeType;
        }

        return create(result);
    }

    /**
     * Numeric form of getBaseBuiltInType using the same climb, but it returns
     * BuiltInType.XS_ANYTYPE on a step that is not a restriction, -3 for non-atomic simple types,
     * -2 for untyped and -1 for anything else. Untyped atomic values go through the atomic branch
     * here rather than getting a fixed answer.
     */
    public int getBaseBuiltInTypeId()
    {
        int result = -1;

        if (isAtomicType()) {
            SchemaType current_type = getType();
            SchemaType base_type    = current_type.getBaseType();

            while (base_type != null) {
                if (current_type.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                    return BuiltInType.XS_ANYTYPE;
                }

                NamePool name_pool     = NamePool.getDefaultNamePool();
                int      pool_id       = current_type.getFingerprint();
                String   namespace_uri = name_pool.getURI(pool_id);

                if ("http://www.w3.org/2001/XMLSchema".equals(namespace_uri)
                    || "http://www.w3.org/2005/xpath-datatypes".equals(namespace_uri)) {
                    break;
                }

                current_type = base_type;
                base_type = current_type.getBaseType();
            }
            // Converts the fingerprint of the type where the walk stopped into the BuiltInType
            // numbering.
            result = BuiltInType.saxon2ddtek(current_type.getFingerprint());
        } else if (isSimpleType()) {
            result = -3;
        } else if (isUntyped()) {
            result = -2;
        }

        return result;
    }

    /**
     * Unlike getBaseBuiltInTypeId, this maps the wrapped type's own fingerprint without walking
     * base types, and gives -1 for non-atomic types.
     */
    public int getBuiltInAtomicTypeId()
    {
        int result = -1;

        if (isAtomicType()) {
            result = BuiltInType.saxon2ddtek(getType().getFingerprint());
        }

        return result;
    }

    /**
     * Joins the display name with the text Quantifier.toString gives for the occurrence;
     * XQSingleType.toString returns this string.
     */
    public String getSequenceType()
    {
        StringBuffer sequence_type = new StringBuffer();
        sequence_type.append(getType().getDisplayName());
        sequence_type.append(Quantifier.toString(getOccurrence()));
        return sequence_type.toString();
    }

    public SchemaType getType() { return type_; }

    /**
     * Returns a clone rather than this, so callers get a separate instance.
     */
    public XQSchemaType getSchemaType() { return (XQSchemaType)clone(); }

    public boolean isAbstract() { return isAbstractType(); };

    /**
     * True only when the wrapped object is identical to one of the three SchemaManager any-types;
     * object identity is compared, not equals.
     */
    public boolean isAbstractType()
    {
        SchemaType type = getType();

        if (type == SchemaManager.anySimpleTypeType || type == SchemaManager.anyTypeType
            || type == SchemaManager.anyAtomicTypeType)
            return true;
        else
            return false;
    }

    public boolean isAtomic() { return isAtomicType(); }

    public boolean isAtomicType() { return type_ instanceof AtomicType; }

    public boolean isComplex() { return isComplexType(); }

    /**
     * Any type that is not simple counts as complex, so this is the negation of isSimpleType.
     */
    public boolean isComplexType() { return !type_.isSimpleType(); }

    public boolean isComplexOfComplexContent()
    {
        // The ComplexType cast is guarded by this test, so simple types answer false instead of
        // throwing; the two methods below follow the same pattern.
        if (type_.isComplexType()) {
            return ((ComplexType)type_).isComplexContent();
        } else {
            return false;
        }
    }

    public boolean isComplexOfMixedContent()
    {
        if (type_.isComplexType()) {
            return ((ComplexType)type_).isMixedContent();
        } else {
            return false;
        }
    }

    public boolean isComplexOfSimpleContent()
    {
        if (type_.isComplexType()) {
            return ((ComplexType)type_).isSimpleContent();
        } else {
            return false;
        }
    }

    /**
     * Accepts restriction and extension steps alike on the way up, unlike isSubType.
     */
    public boolean isDerivedFrom(XQSchemaType otherType) { return isDerivedFrom(otherType, false); }

    public boolean isNumeric() { return isNumericType(); }

    /**
     * Takes the common atomic type of the simple type and checks its primitive type against
     * integer, decimal, float and double; types that are not simple are never numeric here.
     */
    public boolean isNumericType()
    {
        if (isSimpleType()) {
            AtomicType at =((SimpleType)getType()).getCommonAtomicType();
            switch (at.getPrimitiveType()) {
            case StandardNames.XS_INTEGER:
            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_FLOAT:
            case StandardNames.XS_DOUBLE:
                return true;
            }
        }
        return false;
    }

    /**
     * Decided by the display name's prefix alone, so any type whose display name starts with that
     * prefix counts as a row type.
     */
    public boolean isRowType() { return getName().startsWith("RowType."); }

    public boolean isSimple() { return isSimpleType(); }

    public boolean isSimpleType()
    {
        return type_.isSimpleType();
    }

    /**
     * Passes found.forSomeInUnion a predicate that tests this type against each type offered from
     * found. anyType accepts everything, anyAtomicType accepts this only if it is atomic, other
     * schema types require this to derive from them by any method, and non-schema types never
     * match.
     */
    public boolean typeMatch2(XQType found)
    {
        return found.forSomeInUnion
            (
             new XQType.BooleanFunction()
                 {
                     public boolean f( XQType otherType )
                     {
                         if ( otherType instanceof XQSchemaType )
                         {
                             if ( otherType instanceof XQXsAnyType ) { return true; }
                             else if ( otherType instanceof XQXdtAnyAtomicType )
                             {
                                 return isAtomicType();
                             }
                             else
                             {
                                 return isDerivedFrom( (XQSchemaType)otherType );
                             }
                         }
                         else { return false; }
                     }
                 }
             );
    }

    /**
     * Stricter than isDerivedFrom: every step crossed on the base chain must be a restriction, so
     * a type reached only through extension is not a subtype.
     */
    public boolean isSubType(XQSchemaType otherType)
    {
        return isDerivedFrom(otherType, true);
    }


    public boolean isXmlColumnType()
    {
        // Compares only the local part of the QName; the namespace plays no part.
        return "XMLTYPE".equals(getQName().getLocalPart());
    }

    public boolean isXdtAnyAtomicType() { return isSubType(createXdtAnyAtomicType()); }

    public boolean isXdtDayTimeDuration() { return isSubType(createXdtDayTimeDuration()); }

    public boolean isXdtYearMonthDuration() { return isSubType(createXdtYearMonthDuration()); }

    /**
     * Every schema type is an instance of xs:anyType, so this is unconditionally true.
     */
    public boolean isXsAnyType() { return true; }

    public boolean isXsAnyURI() { return isSubType(createXsAnyURI()); }

    /**
     * Same test as isSimpleType, read straight from the wrapped type.
     */
    public boolean isXsAnySimpleType() { return type_.isSimpleType(); }

    public boolean isXsBase64Binary() { return getPrimitiveTypeId() == BuiltInType.XS_NONPOSITIVEINTEGER
                                                && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsBoolean() { return getPrimitiveTypeId() == BuiltInType.XS_STRING
                                       && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsByte() { return isSubType(createXsByte()); }

    public boolean isXsDate() { return getPrimitiveTypeId() == BuiltInType.XS_ID
                                   && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsDateTime() { return getPrimitiveTypeId() == BuiltInType.XS_NAME
                                       && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsDecimal() { return getPrimitiveTypeId() == BuiltInType.XS_NORMALIZEDSTRING
                                       && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsDouble() { return getPrimitiveTypeId() == BuiltInType.XS_TOKEN
                                    && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsDuration() { return getPrimitiveTypeId() == BuiltInType.XS_NMTOKEN
                                       && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsENTITY() { return isSubType(createXsENTITY()); }

    public boolean isXsFloat() { return getPrimitiveTypeId() == BuiltInType.XS_LANGUAGE
                                    && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsGDay() { return getPrimitiveTypeId() == BuiltInType.XS_DOUBLE
                                   && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsGMonth() { return getPrimitiveTypeId() == BuiltInType.XS_DECIMAL
                                     && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsGMonthDay() { return getPrimitiveTypeId() == BuiltInType.XS_FLOAT
                                        && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsGYear() { return getPrimitiveTypeId() == BuiltInType.XS_ENTITY
                                    && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsGYearMonth() { return getPrimitiveTypeId() == BuiltInType.XS_IDREF
                                         && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsHexBinary() { return getPrimitiveTypeId() == BuiltInType.XS_INTEGER
                                        && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsID() { return isSubType(createXsID()); }

    public boolean isXsIDREF() { return isSubType(createXsIDREF()); }

    public boolean isXsInt() { return isSubType(createXsInt()); }

    public boolean isXsInteger() { return isSubType(createXsInteger()); }

    public boolean isXsLanguage() { return isSubType(createXsLanguage()); }

    public boolean isXsLong() { return isSubType(createXsLong()); }

    public boolean isXsName() { return isSubType(createXsName()); }

    public boolean isXsNCName() { return isSubType(createXsNCName()); }

    public boolean isXsNegativeInteger() { return isSubType(createXsNegativeInteger()); }

    public boolean isXsNMTOKEN() { return isSubType(createXsNMTOKEN()); }

    public boolean isXsNonNegativeInteger() { return isSubType(createXsNonNegativeInteger()); }

    public boolean isXsNonPositiveInteger() { return isSubType(createXsNonPositiveInteger()); }

    public boolean isXsNormalizedString() { return isSubType(createXsNormalizedString()); }

    public boolean isXsNOTATION() { return isSubType(createXsNOTATION()); }

    public boolean isXsPositiveInteger() { return isSubType(createXsPositiveInteger()); }

    public boolean isXsQName() { return getPrimitiveTypeId() == BuiltInType.XS_LONG
                                   && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsShort() { return isSubType(createXsShort()); }

    public boolean isXsString() { return getPrimitiveTypeId() == BuiltInType.XDT_UNTYPEDATOMIC
                                     && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsTime() { return getPrimitiveTypeId() == BuiltInType.XS_NCNAME
                                   && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION; }

    public boolean isXsToken() { return isSubType(createXsToken()); }

    public boolean isXsUnsignedByte() { return isSubType(createXsUnsignedByte()); }

    public boolean isXsUnsignedLong() { return isSubType(createXsUnsignedLong()); }

    public boolean isXsUnsignedInt() { return isSubType(createXsUnsignedInt()); }

    public boolean isXsUnsignedShort() { return isSubType(createXsUnsignedShort()); }

    /**
     * Builds an atomic SequenceType only for atomic types and returns null otherwise, or when the
     * name pool gives no local name. When getBaseBuiltInTypeId finds a built-in base, that base's
     * name is used, so a user type restricting xs:int is written as xs:int with this type's own
     * occurrence.
     */
    public SequenceType toSequenceType()
    {
        SequenceType result = null;

        if (isAtomicType()) {
            XQSchemaType base_atomic_type = this;

            int base_id = getBaseBuiltInTypeId();
            // An id of -1 keeps this type itself; any other id is replaced by the matching
            // built-in atomic type.
            if (base_id != -1) {
                base_atomic_type = XQType.createBuiltInAtomic(base_id);
            }

            int pool_id = base_atomic_type.getType().getFingerprint();

            String namespace_prefix = SchemaManager.saxon2ddtekNamespace(NamePool.getDefaultNamePool().getPrefix(pool_id));
            String local_part_name  = NamePool.getDefaultNamePool().getLocalName(pool_id);
            String namespace_uri    = SchemaManager.saxon2ddtekNamespace(NamePool.getDefaultNamePool().getURI(pool_id));

            if (local_part_name != null) {
                QName name      = new QName(namespace_prefix, local_part_name, namespace_uri);
                int occurrences = Quantifier.toSequenceTypeConstants(getOccurrence());

                // Fully qualified because the Saxon AtomicType imported above has the same simple
                // name.
                com.ellefen.xquery.expr.AtomicType atomicType = new com.ellefen.xquery.expr.AtomicType(name);
                result = new SequenceType(occurrences, atomicType);
            }
        }

        return result;
    }

    //
    // Implementation
    //

    protected XQSchemaType(SchemaType type)
    {
        // The asserts below tie each special SchemaManager type to its own subclass, so for
        // example anyTypeType may only be wrapped by XQXsAnyType; checks that use instanceof on
        // those subclasses depend on this.
        type_ = type;

        assert type_ != SchemaManager.anyAtomicTypeType || this instanceof XQXdtAnyAtomicType;
        assert type_ != SchemaManager.untypedAtomicType || this instanceof XQXdtUntypedAtomic;
        assert type_ != SchemaManager.anyTypeType || this instanceof XQXsAnyType;
        assert type_ != SchemaManager.untypedType || this instanceof XQXdtUntyped;
        assert type_ != SchemaManager.javaObjectType || this instanceof XQJavaObjectType;

        assert debugStateCheck(this);
    }

    /**
     * Adds to the parent check that a wrapped type is present and is not
     * SchemaManager.numericType.
     */
    protected static boolean debugStateCheck( XQSchemaType schemaType )
    {
        return XQSingleType.debugStateCheck( schemaType ) &&
            (schemaType.type_ != null) &&
            (schemaType.type_ != SchemaManager.numericType);
    }

    protected boolean debugStateCheck() { return super.debugStateCheck() && debugStateCheck( this ); }

    /**
     * With isByDerivation true the walk stops at the first step that is not a restriction.
     * Attribute and element types must first match by name; then identical types and the three
     * any-types are settled at once, otherwise base types are climbed looking for derivation's
     * type. Example: xs:byte restricts short and short restricts int, so isSubType on int finds it
     * on the second step.
     */
    private boolean isDerivedFrom(XQSchemaType derivation, boolean isByDerivation)
    {
        XQSchemaType instance = this;

        // Check the type names first.
        if ((instance.isAttribute() || instance.isElement()) &&
            !XTreeWalker.matchName(instance.getName(), derivation.getName(), false)) {
            return false;
        }

        SchemaType instance_type   = instance.getType();
        SchemaType derivation_type = derivation.getType();

        if (instance_type.equals(derivation_type)) {
            return true;
        } else if (derivation_type.equals(SchemaManager.anyTypeType)) {
            return true;
        } else if (derivation_type.equals(SchemaManager.anySimpleTypeType)) {
            return instance.isSimpleType();
        } else if (derivation_type.equals(SchemaManager.anyAtomicTypeType)) {
            return instance.isAtomicType();
        }

        SchemaType current_type = instance_type;
        SchemaType base_type    = current_type.getBaseType();

        // The derivation method of current_type describes the step from current_type up to
        // base_type, which is the step about to be crossed.
        while (base_type != null &&
               ((!isByDerivation) || (current_type.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION))) {
            if (derivation_type.equals(base_type)) {
                return true;
            }
            current_type = base_type;
            base_type = current_type.getBaseType();
        }

        return false;
    }

    /**
     * Never null once constructed, as the debug state check asserts.
     */
    private SchemaType type_;
}
