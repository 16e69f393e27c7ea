package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.functions.DeepEqual;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.sort.CodepointCollator;
import com.ellefen.xquery.saxon.sort.GenericAtomicComparer;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

/**
 * ContentValidator used to check the contents of an element with a simple
 * type: this has no child elements, can contain a default or fixed value,
 * can be set to nil, and can have attributes.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;  // schema type of the content allowed
    private SimpleType simpleType;
    private Value fixedValue = null;   // the fixed value of the element, if any
    private String defaultValue = null; // the default value of the element, if any
    private boolean needToValidateConstraint = false; // true if default or fixed values must be validated against the type

    /**
     * Create a ContentValidator suitable to define the content of an element
     * with a user-defined simple type
     *
     * @param elementDeclaration the Element Declaration, to supply fixed or default values
     * @param schemaType         the type of the content of an element with this model group
     * @throws ValidationException if the schema type cannot be set
     */

    public SimpleContentValidator(ElementDecl elementDeclaration, SchemaType schemaType)
            throws ValidationException {
        super();
        // setSchemaType sets needToValidateConstraint to true, so the assignment below has to come
        // after this call to take effect.
        setSchemaType(schemaType);
        if (elementDeclaration != null) {
            defaultValue = elementDeclaration.getDefaultValue();
            fixedValue = elementDeclaration.getFixedValue();
            // 1 = nillable, 2 = not nillable
            setNillability(elementDeclaration.isNillable() ? 1 : 2);
            // Default and fixed values are rechecked only when the content type differs from the
            // declared type.
            needToValidateConstraint = (schemaType != elementDeclaration.getType());
        } else {
            // no element declaration: no default or fixed value, and no nillability
            needToValidateConstraint = false;
        }
    }

    /**
     * Get the schema type against which the content is validated.
     */

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Set the schema type to be used for validating the content
     *
     * @param schemaType the schema type against which the content will be validated
     * @throws com.ellefen.xquery.saxon.type.ValidationException
     *          if the schema type cannot be set
     */

    public void setSchemaType(SchemaType schemaType) throws ValidationException {
        this.schemaType = schemaType;
        if (schemaType.isSimpleType()) {
            simpleType = (SimpleType) schemaType;
        } else {
            // Any type that is not simple is cast to UserComplexType. Its simple content type
            // checks the text, and its combined attribute group checks the attributes.
            UserComplexType ct = (UserComplexType) schemaType;
            simpleType = ct.getSimpleContentType();
            setAttributeGroup(ct.getCombinedAttributeGroup());
        }
        // The element is annotated with the simple content type, not with the complex type.
        setAnnotation(simpleType.getFingerprint());
        // Any later type change forces default and fixed values to be revalidated.
        needToValidateConstraint = true;
    }

    /**
     * Collects all character data of the element, which may arrive in several chunks, so
     * endElement sees the whole content.
     */
    private FastStringBuffer buffer = new FastStringBuffer(50);

    /**
     * Start of an element.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        // a simple-typed element must not have child elements
        String msg = "Invalid child element " +
                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() +
                " must have simple content";
        ValidationException err = new ValidationException(msg);
        err.setConstraintReference(1, "cvc-type", "3.1.2");
        // Unless the listener throws, the event is still passed on, with type code 572, so start
        // and end events stay paired downstream.
        reportValidationError(err, true, locationId);

        // report the startElement event anyway
        super.startElement(nameCode, 572, locationId, properties);
    }

    /**
     * Get a ContentValidator for validation of the children of this element.
     * Note: only called if the element is not nilled
     */

    protected ContentValidator getChildValidator() {
        // Child elements are reported as errors in startElement; their own content goes to an
        // AnyTypeValidator.
        return new AnyTypeValidator();
    }

    /**
     * Character data.
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Buffered before passing on, so the default and fixed checks in endElement see the
        // complete content.
        buffer.append(chars);
        if (getNillability() == ContentValidator.NIL_ALLOWED) {
            properties |= 0x200;
        }
        super.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {

        // treat nilled elements as having empty content
        if (isNil()) {
            // A nilled element skips every content check unless it also has a fixed value.
            if (fixedValue != null) {
                // can't be nilled and fixed
                String msg = "Element " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationException err = new ValidationException(msg);
                err.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(err, true, getContainingElementLocationId());
                // Every early return still calls super.endElement, so the end event is passed on
                // exactly once.
                super.endElement();
                return;
            }

        } else if (defaultValue != null && buffer.length() == 0) {
            // Act as if the specified default value had appeared as the content of the element
            ValidationFailure err = null;
            // The default applies only when there is no character data at all; whitespace alone
            // counts as content.
            if (needToValidateConstraint) {
                err = simpleType.validateContent(defaultValue,
                        getNamespaceResolver(),
                        getConfiguration().getNameChecker());
            }
            if (err != null) {
                String msg = "The default value " + Err.wrap(defaultValue, Err.VALUE) +
                        " for " + getContainingElementName() +
                        " does not match the type " + simpleType.getDescription() + ": " + err.getMessage();
                ValidationException verr = new ValidationException(msg);
                verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(verr, true, getContainingElementLocationId());
                super.endElement();
                return;
            } else {
                // Going through characters also appends the default to the buffer and passes it
                // downstream as the element's content.
                characters(defaultValue, 0, 0);
            }

        } else if (fixedValue != null) {
            // test if there is no content: treat as if the supplied content was the fixed value
            if (buffer.length() == 0) {
                ValidationFailure err = null;
                if (needToValidateConstraint) {
                    err = simpleType.validateContent(fixedValue.getCanonicalLexicalRepresentation(),
                            getNamespaceResolver(),
                            getConfiguration().getNameChecker());
                }
                if (err != null) {
                    String msg = "The fixed value " + Err.wrap(fixedValue.getStringValueCS(), Err.VALUE) +
                            " for " + getContainingElementName() +
                            " does not match the type " + simpleType.getDescription() + ": " + err.getMessage();
                    ValidationException verr = new ValidationException(msg);
                    verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(verr, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                } else {
                    // The canonical lexical form of the fixed value is supplied as the content.
                    characters(fixedValue.getCanonicalLexicalRepresentation(), 0, 0);
                }
            } else {
                // Non-empty content is compared with the fixed value as a typed value, not as a
                // string. For xs:decimal, content "01.50" matches a fixed value of 1.5.
                if (simpleType.isAtomicType()) {
                    AtomicValue actual;
                    if (simpleType.isNamespaceSensitive()) {
                        // namespace-sensitive content needs the namespace resolver
                        actual = (AtomicValue) simpleType.getTypedValue(buffer, getNamespaceResolver(),
                                getConfiguration().getNameChecker()).next();
                    } else {
                        ConversionResult result = StringValue.convertStringToAtomicType(
                                buffer, (AtomicType) simpleType, null);
                        // A conversion failure is reported as a datatype error, and the
                        // fixed-value comparison is skipped.
                        if (result instanceof ValidationFailure) {
                            ValidationException verr = ((ValidationFailure) result).makeException();
                            verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                            reportValidationError(verr, true, getContainingElementLocationId());
                            super.endElement();
                            return;
                        }
                        actual = (AtomicValue) result;
                    }

                    if (!actual.getSchemaComparable().equals(fixedValue.getSchemaComparable())) {
                        String msg = "The content " + Err.wrap(buffer, Err.VALUE) +
                                " of " + getContainingElementName() +
                                " does not match the fixed value " +
                                Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                        ValidationException verr = new ValidationException(msg);
                        verr.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(verr, true, getContainingElementLocationId());
                    }
                } else {
                    Configuration config = getConfiguration();
                    NamespaceResolver resolver = null;
                    if (simpleType.isNamespaceSensitive()) {
                        resolver = getNamespaceResolver();
                    }
                    SequenceIterator actual =
                            simpleType.getTypedValue(buffer, resolver, config.getNameChecker());
                    // List and union types yield a sequence, compared item by item with deep-equal
                    // under the codepoint collation.
                    if (!DeepEqual.deepEquals(
                            fixedValue.iterate(), actual,
                            new GenericAtomicComparer(
                                    CodepointCollator.getInstance(), config.getConversionContext()),
                            config, 0)) {
                        String msg = "The content " + Err.wrap(buffer, Err.VALUE) +
                                " of " + getContainingElementName() +
                                " does not match the fixed value " +
                                Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                        ValidationException err = new ValidationException(msg);
                        err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(err, true, getContainingElementLocationId());
                    }
                }
            }

        } else {

            // Reached with no fixed value and either no default or non-empty content. The buffered
            // content is validated against the simple type.
            ValidationFailure err = simpleType.validateContent(buffer, getNamespaceResolver(),
                    getConfiguration().getNameChecker());
            if (err != null) {
                String msg = "The content " + Err.wrap(buffer, Err.VALUE) +
                        " of " + getContainingElementName() +
                        " does not match the required simple type. " +
                        err.getMessage();
                ValidationException verr = new ValidationException(msg);
                verr.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(verr, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        }
        super.endElement();
    }
}
