package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.functions.DeepEqual;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.CodepointCollator;
import com.ellefen.xquery.saxon.sort.GenericAtomicComparer;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * An attribute use: a reference to an attribute declaration, plus a use flag and optional local
 * default or fixed value that take precedence over those on the declaration.
 */
public final class AttributeUse extends SimpleComponentReference
        implements UserSchemaComponent {

    /**
     * Defaults to OPTIONAL, so a use never given a flag reads as optional.
     */
    private short useFlag = OPTIONAL;
    private Value fixedValue = null;
    private String defaultValue = null;
    private NamespaceResolver namespaceResolver;

    public static final short OPTIONAL = 3;
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    /**
     * Constructor
     */

    public AttributeUse (SchemaAwareConfiguration config) {
        setConfiguration(config);
        symbolSpace = 802;
    }

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
        return (AttributeDecl)getTarget();
    }

    /**
     * Get the display name - for diagnostics
     *
     */

    public String getDisplayName() {
        // Diagnostic name built from this reference's fingerprint.
        return getConfiguration().getNamePool().getDisplayName(getFingerprint());
    }

    public String getUse() {
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            case OPTIONAL:
                return "optional";
            // Any flag value other than the three constants reads as "optional" here, although
            // isOptional is true only for OPTIONAL itself.
            default:
                return "optional";
        }
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the default value locally defined for this attribute use, or failing that, for the corresponding attribute declaration
     */

    public String getUnderlyingDefaultValue() {
        // A local default wins; otherwise fall back to the declaration's, or null when there is no
        // target.
        if (defaultValue == null) {
            AttributeDecl a = (AttributeDecl)getTarget();
            if (a != null) {
                return a.getDefaultValue();
            } else {
                return null;
            }
        } else {
            return defaultValue;
        }
    }

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the fixed value locally defined for this attribute use, or failing that, for the corresponding attribute declaration
     */

    public Value getUnderlyingFixedValue() {
        // A local fixed value wins; otherwise fall back to the declaration's, or null when there
        // is no target.
        if (fixedValue == null) {
            AttributeDecl a = (AttributeDecl)getTarget();
            if (a  != null) {
                return a.getFixedValue();
            } else {
                return null;
            }
        } else {
            return fixedValue;
        }
    }

    /**
     * Used when validating the default and fixed values, so QName-valued constraints resolve
     * against this resolver.
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Test whether a (string) value conforms to the fixed value constraint
     * @param lexicalValue The attribute value to be tested, in string form
     * @param resolver A namespace resolver for resolving QNames in the value
     * @return true if the value is equal to the fixed value. If no fixed value has been specified
     * in this attribute use, test whether the attribute declaration has a fixed value and if so,
     * test the supplied value against that.
     */

    public boolean testFixedValue(CharSequence lexicalValue, NamespaceResolver resolver)
        throws ValidationException {
        // The target is needed even when a local fixed value exists, because the lexical value is
        // typed using the declaration's simple type.
        AttributeDecl a = (AttributeDecl)getTarget();
        Value underlyingFixed = fixedValue;
        if (fixedValue == null) {
            underlyingFixed = a.getFixedValue();
            // With no fixed value locally or on the declaration, any value conforms.
            if (underlyingFixed == null) {
                return true;
            }
        }

        Configuration config = getConfiguration();

        // There is a fixed value the lexical value must be equal to it

        SequenceIterator actualValue = a.getSimpleType().getTypedValue(lexicalValue, resolver, config.getNameChecker());
        // Values are compared as typed values using codepoint collation, not as strings. A
        // comparison error surfaces as an AssertionError rather than as a ValidationException.
        try {
            return DeepEqual.deepEquals(underlyingFixed.iterate(), actualValue,
                    new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()),
                    config, 0);
        } catch (XPathException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Test whether the attribute is optional
     */
    public boolean isOptional() {
        return useFlag == OPTIONAL;
    }

    /**
     * Test whether the attribute is prohibited
     */
    public boolean isProhibited() {
        return useFlag == PROHIBITED;
    }

    /**
     * Test whether the attribute is required
     */
    public boolean isRequired() {
        return useFlag == REQUIRED;
    }

    public void setUse(short val) {
        useFlag = val;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        PreparedSchema.validateReference(this, compiler);
        setValidationStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Validate the attribute use
     * @param compiler
     */

    public boolean validate(SchemaCompiler compiler)
            throws SchemaException {

        // Returns false without reporting anything when the reference cannot yet be resolved, so
        // the caller can retry later.
        tryToResolve(compiler);
		if (!isResolved()) {
			return false;
		}

        AttributeDecl target = (AttributeDecl)getTarget();
        boolean valid = target.validate(compiler);
        if (!valid) {
            return false;
        }
        SimpleType type = (SimpleType)target.getType();
        SchemaAwareConfiguration config = compiler.getConfiguration();

        // The fixed value is converted to the declared type first; the default is still checked
        // even if this fails, so both errors get reported.
        if (getFixedValue() != null) {
            valid = makeFixedValueTyped(compiler, type);
        }

        // The stored default is replaced by its whitespace-normalized form before it is validated,
        // so getDefaultValue afterwards returns the normalized string.
        if (getDefaultValue() != null) {
            // check that the default value can be converted to the correct type
            setDefaultValue(
                    Whitespace.applyWhitespaceNormalization(
                            type.getWhitespaceAction(config.getTypeHierarchy()),
                            getDefaultValue())
                            .toString());
            ValidationFailure err = type.validateContent(getDefaultValue(),
                    namespaceResolver, config.getNameChecker());
            if (err != null) {
                compiler.error(
                        "Default value " + Err.wrap(getDefaultValue(), 4) +
                        " does not not conform to the attribute's type: " +
                        err.getMessage(),
                        this);
                valid = false;
            }
        }

        // The consistency checks run only when both values were valid, since they compare typed
        // fixed values.
        if (valid) {
            // check consistency of default/fixed defined on the declaration and the use
            Value declaredFixed = target.getFixedValue();
            if (declaredFixed != null) {
                if (getDefaultValue() != null) {
                    compiler.error("An attribute reference " + Err.wrap(getDisplayName(), 2) +
                            " cannot have a default value if the attribute declaration has a fixed value",
                            this);
                    return false;
                }
                Value localFixed = getFixedValue();
                if (localFixed != null) {
                    // Fixed values are compared by their schema-comparable forms, so different
                    // lexical forms of the same value are equal.
                    if (!localFixed.getSchemaComparable().equals(declaredFixed.getSchemaComparable())) {
                          compiler.error("The attribute reference " + Err.wrap(getDisplayName(), 2) +
                          " and the corresponding declaration have different fixed values",
                          this);
                        return false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Convert the fixed value to a representation that is textually and structurally equivalent to the schema type
     * @param compiler
     * @param type
     * @return true if the fixed value is valid, false if it is invalid
     * @throws SchemaException
     */

    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType type) throws SchemaException {

        boolean valid = true;
        SchemaAwareConfiguration config = getConfiguration();

        // (1) check that the fixed value can be converted to the correct type
        ValidationFailure err = type.validateContent(getFixedValue().getCanonicalLexicalRepresentation(),
                namespaceResolver, config.getNameChecker());
        // The check works on the canonical lexical form of the fixed value as currently held.
        if (err != null) {
            String display = Err.wrap(getFixedValue().getCanonicalLexicalRepresentation(), 4);

            compiler.error("Fixed value " + display + " does not not conform to the attribute's type: " +
                    err.getMessage(), this);
            valid = false;
        }

        // (2) check that the fixed value is typed correctly

        if (valid) {
            try {
                // For an atomic type the held fixed value must already be atomic; it is cast to
                // that type. For anySimpleType it becomes untyped atomic. For list or union types,
                // an atomic value is re-parsed from its string into a typed sequence, without a
                // namespace resolver.
                if (type.isAtomicType()) {
                    setFixedValue((AtomicValue)((AtomicValue)getFixedValue()).convert(
                            (AtomicType)type, false, config.getConversionContext()));
                } else if (type instanceof AnySimpleType) {
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else {
                    if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue((Value)
                                SequenceExtent.makeSequenceExtent(
                                        type.getTypedValue(getFixedValue().getStringValue(), null, config.getNameChecker())));
                    }
                }
            } catch (XPathException e) {
                // A conversion failure is reported as a schema error, and the fixed value keeps
                // its previous form.
                compiler.error(e.getMessage(), this);
                return false;
            }
        }
        return valid;
    }

    /**
     * Serialize the attribute use
     * @param serializer SchemaModelSerializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // A prohibited use is not written at all.
        if (!isProhibited()) {
            String startTag = "attributeUse";
            serializer.startElement(startTag);
            serializer.emitAttribute("required", isRequired() ? "true" : "false");
            String id = serializer.getId(getAttributeDeclaration(), false);
            serializer.emitAttribute("ref", id);
            if (getDefaultValue() != null) {
                serializer.emitAttribute("default", getDefaultValue());
            }
            // The fixed value is written as a typed child element, so its type survives; the
            // default is written as a plain string attribute.
            if (getFixedValue() != null) {
                serializer.startElement("fixed");
                serializer.emitTypedValue(getFixedValue());
                serializer.endElement();
            }
            serializer.endElement();
        }
    }

}
