package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.functions.DeepEqual;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.sort.CodepointCollator;
import com.ellefen.xquery.saxon.sort.GenericAtomicComparer;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaDeclaration;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * An attribute declaration, either global or local to a complex type. Its type reference is
 * resolved in fixup(). validate() then checks the type and re-types the fixed value and normalizes
 * the default value in place.
 */
public final class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private boolean global;
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    /**
     * Kept as lexical text. validate() stores the whitespace-normalized form.
     */
    private String defaultValue = null;
    /**
     * Set from the schema, and replaced during validate() by a value typed according to the
     * attribute's simple type.
     */
    private Value fixedValue = null;
    private UserComplexType containingComplexType = null;
    private NamespaceResolver namespaceResolver;

    /**
     * Create an AttributeDecl
     *
     * @param config config The configuration. This determines which attribute
     *               namepool will be used, among other things.
     * @param global True if this is a global attribute, false if it is a local
     *               one (within a complex type definition).
     */

    public AttributeDecl(SchemaAwareConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Ask if the attribute is global or local
     *
     * @return true if it is a global attribute (which must be referenced from a complex
     *         type)
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the complex type that contains this locally-declared attribute
     *
     * @param containingComplexType the complex type definition
     */

    public void setContainingComplexType(UserComplexType containingComplexType) {
        this.containingComplexType = containingComplexType;
    }

    /**
     * Get the complex type (if any) that contains this locally declared attribute
     *
     * @return the complex type definition (or null, if the attribute is global)
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the local name of the attribute
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the attribute declaration
     * @return the namespace URI of the attribute name
     */

    public String getNamespace() {
        return getTargetNamespace();
    }

    /**
     * Get the namespace of the attribute
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the display name of the attribute (for use in diagnostics)
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name code of the attribute
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Set reference to the simple type definition for the attribute
     */

    public void setTypeReference(TypeReference ref) {
        simpleTypeRef = ref;
    }

    /**
     * Get the fingerprint of the attribute name
     */

    public int getFingerprint() {
        // The fingerprint is the low 20 bits of the name code. Any higher bits are dropped, so
        // name codes that differ only there give the same fingerprint.
        return nameCode & 0xfffff;
    }

    /**
     * Get the namecode of the attribute
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the simple type of the attribute.
     * @return the SimpleType, once available after fixup.
     * @throws UnresolvedReferenceException if the reference has not been fixed  up
     * @throws ClassCastException if the type is a complex type
     */

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        // The cast holds only after validate() has rejected complex types. Before fixup the
        // reference may still be unresolved.
        return (SimpleType)simpleTypeRef.getTarget();
    }

    /**
     * Get the simple type of the attribute
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Get the default value of the attribute
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get fixed value constraint (if any)
     * @return a typed value object: a StringValue, a sequence of atomic values, an
     *         atomic value, or an expression that evaluates to one of these
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Set the simple type of the attribute.
     */

    public void setSimpleType(SimpleType type) {
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(type);
        } else {
            // When no reference exists yet, one is created from the type's own fingerprint and
            // bound to the type at once.
            simpleTypeRef = new TypeReference(type.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(type);
        }
    }

    /**
     * Set the default value of the attribute
     */

    public void setDefaultValue(String defaultV) {
        defaultValue = defaultV;
    }

    /**
     * Set fixed value constraint (if any)
     */

    public void setFixedValue(Value fixedValue) {
        this.fixedValue = fixedValue;
    }

    /**
     * Set the namespace resolver used to interpret a QName default or fixed value
     *
     * @param namespaceResolver a NamespaceResolver used during validation when
     *         there is a need to resolve namespace prefixes in the default or fixed value
     */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    public NodeTest makeSchemaNodeTest() {
        throw new UnsupportedOperationException();
    }

    /**
     * Perform any remaining fixup before validation.
     * @return true if the reference was successfully fixed up, that is,
     * if the type being referred to was present
     * @throws SchemaException if any error is found during fixup
     */

    public boolean fixup(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Status 0 means fixup has not started. Status 2 is set before the referenced type is
        // fixed up, so a re-entrant call made during that step skips resolution and reports
        // success instead of recursing.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            SchemaType type = (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler);
            if (type instanceof UserSchemaComponent) {
                if (!((UserSchemaComponent) type).fixup(compiler)) {
                    type = null;
                }
            }
            if (type == null) {
                // Status 4 records the failure for validate(), which then stops without reporting
                // the error a second time.
                setFixupStatus(4);  // error logged already
                return false;
            }
        }
        if (getFixupStatus() == 4) {
            return false;
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this constraint
     *
     * @param compiler The compiler being notified of any errors found
     * @return true if the attribute validates successfully, false if not
     * @throws SchemaException if any error is found during schema analysis (including links
     *                         to other components that may be missing)
     */

    public boolean validate(SchemaCompiler compiler)
            throws SchemaException {
        // Fixup has already reported why the type could not be resolved, so only the validation
        // status is recorded here.
        if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        boolean ok = true;
        SchemaType type =
                (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler);
        if (type.isComplexType()) {
            compiler.error("The complex type " + type.getDescription() +
                    " cannot be used as the type of an attribute", this);
            return false;
        }
        SimpleType simpleType = (SimpleType) type;
        // The type is stored back into the reference, so getSimpleType() later returns the defined
        // type rather than its definition. A definition that defines no type yields null, which
        // the next check reports.
        if (simpleType instanceof SimpleTypeDefinition) {
            // replace the type definition by the simple type it defines
            simpleType = ((SimpleTypeDefinition) simpleType).getSimpleType();
            simpleTypeRef.setTarget(simpleType);
        }
        if (simpleType == null) {
            compiler.error("The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                    " has not been specified", this);
            return false;
        }
        if (simpleType instanceof UserSimpleType) {
            ok = ((UserSimpleType) simpleType).validate(compiler);
        }
        // 388 is the fingerprint of xml:id, 560 that of xs:ID
        if (getFingerprint() == 388) {
            // This compares the declared type itself, so even a type derived from xs:ID is
            // rejected for xml:id. The check below instead uses the built-in base type, so it
            // catches every type derived from xs:ID.
            if (simpleType.getFingerprint() != StandardNames.XS_ID) {
                compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
                return false;
            }
        }
        // Both this check and the fixed value typing run only if the user-defined type itself
        // validated. The default value check below runs regardless.
        if (ok && (getFixedValue() != null || getDefaultValue() != null)) {
            if (simpleType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                return false;
            }
        }
        if (ok && getFixedValue() != null) {
            ok = makeFixedValueTyped(compiler, simpleType);
        }
        if (getDefaultValue() != null) {
            // The default value is whitespace-normalized by the type's whitespace action before it
            // is checked, and it is stored in that form. For example, with collapse, "  a  b "
            // becomes "a b".
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    simpleType.getWhitespaceAction(compiler.getConfiguration().getTypeHierarchy()),
                    getDefaultValue()).toString());
            ValidationFailure iv =
                    simpleType.validateContent(getDefaultValue(), namespaceResolver,
                            compiler.getConfiguration().getNameChecker());
            if (iv != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                        " does not not conform to the attribute's type: " + iv.getMessage(), this);
                ok = false;
            }
        }
        return ok;
    }

    // make the fixed value into a well-typed value

    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType simpleType)
            throws SchemaException {

        boolean ok = true;
        // The check is made against the canonical lexical form of the fixed value as currently
        // held, not against its original text.
        CharSequence fixe = getFixedValue().getCanonicalLexicalRepresentation();

        ValidationFailure iv =
                simpleType.validateContent(fixe, namespaceResolver,
                        compiler.getConfiguration().getNameChecker());
        if (iv != null) {
            String fx = Err.wrap(fixe, Err.VALUE);
            compiler.error("Fixed value " + fx +
                    " does not not conform to the attribute's type: " + iv.getMessage(), this);
            ok = false;
        }
        if (ok) {
            try {
                // Namespace-sensitive values need the resolver captured from the declaration. The
                // fixed value becomes a sequence of typed items.
                if (simpleType.isNamespaceSensitive()) {
                    // prefixes in the value are resolved using the declaration's namespace resolver
                    SequenceIterator iter = simpleType.getTypedValue(getFixedValue().getStringValue(),
                            namespaceResolver, compiler.getConfiguration().getNameChecker());
                    setFixedValue((Value) SequenceExtent.makeSequenceExtent(iter));
                } else if (simpleType.isAtomicType()) {
                    // Here the fixed value must already be an AtomicValue. It is converted to the
                    // declared atomic type so that later comparisons are type-aware.
                    AtomicValue atomicValue = (AtomicValue) getFixedValue();
                    atomicValue = (AtomicValue) atomicValue.convert((AtomicType) simpleType,
                            false, compiler.getConfiguration().getConversionContext());
                    setFixedValue(atomicValue);
                } else if (simpleType instanceof AnySimpleType) {
                    // Under xs:anySimpleType the fixed value is compared as untyped atomic text.
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else {
                    // List and union types: only an atomic fixed value is re-typed. Any other
                    // value is left as it is. No resolver is passed because namespace-sensitive
                    // types were handled above.
                    if (getFixedValue() instanceof AtomicValue) {
                        SequenceIterator iter = simpleType.getTypedValue(getFixedValue().getStringValue(),
                                null, compiler.getConfiguration().getNameChecker());
                        setFixedValue((Value) SequenceExtent.makeSequenceExtent(iter));
                    }
                }
            } catch (XPathException foc) {
                // A conversion failure is reported as a schema error, and validation returns false
                // rather than throwing.
                compiler.error(foc.getMessage(), this);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Get nillable status. Always false for attributes
     */

    public boolean isNillable() {
        return false;
    }

    /**
     * Get abstract status. Always false, for compatibility with element declarations
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Check a textual value against this attribute's fixed value, if it has one
     *
     * @param content           the lexical form of the value
     * @param namespaceResolver providing the namespace bindings associated with the value
     * @return true if the value matches the fixed value
     */

    public boolean testFixedValue(CharSequence content, NamespaceResolver namespaceResolver)
            throws ValidationException {
        // Without a fixed value constraint, any content is accepted.
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        // Content that is not valid for the attribute's type escapes as ValidationException from
        // here rather than producing false.
        SequenceIterator thisFixed = getSimpleType().getTypedValue(content, namespaceResolver,
                config.getNameChecker());
        try {
            // Items are compared in order using codepoint collation, so for list types the order
            // of items matters as well as their values.
            return DeepEqual.deepEquals(
                    fixedValue.iterate(), thisFixed,
                    new GenericAtomicComparer(CodepointCollator.getInstance(),
                            config.getConversionContext()), config, 0);
        } catch (XPathException e) {
            // A failure during the comparison is treated as unreachable and is turned into an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Test whether this attribute declaration is the same as another attribute declaration.
     *
     * @param other the other attribute declaration
     * @return true if the two declarations are the same object, or have the same name
     *         and the same source location
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        if (this == other) {
            return true;
        }
        // Two distinct objects count as the same declaration only if name, line, column and system
        // ID all agree. getSystemId() must not be null on this object.
        return getFingerprint() == other.getFingerprint()
                && getLineNumber() == other.getLineNumber()
                && getColumnNumber() == other.getColumnNumber()
                && getSystemId().equals(other.getSystemId());
    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        String idref = out.getId(this, true);
        out.startElement("attribute");
        out.emitAttribute("id", idref);
        if (getName() != null) {
            out.emitAttribute("name", getName());
            // An empty namespace means no namespace, so the attribute is omitted rather than
            // written as an empty string.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                out.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        // This needs the type reference to be resolved. Serialization therefore belongs after
        // fixup.
        out.emitAttribute("type", out.getTypeLink((SimpleType) getType()));
        out.emitAttribute("global", (isGlobal() ? "true" : "false"));
        if (!isGlobal()) {
            if (getContainingComplexType() != null) {
                out.emitAttribute("containingComplexType", out.getId(getContainingComplexType(), false));
            }
        }
        if (getDefaultValue() != null) {
            out.emitAttribute("default", getDefaultValue());
        }
        if (getFixedValue() != null) {
            out.startElement("fixed");
            // The fixed value is written in typed form, which reflects any re-typing done by
            // validate().
            out.emitTypedValue(getFixedValue());
            out.endElement();
        }
        out.endElement();
    }


}
