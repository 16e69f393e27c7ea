/*
 * Checks that an element whose type has an empty content model gets no child elements and, unless
 * the type is mixed, no character data, reporting each breach through reportValidationError before
 * forwarding the event. Attribute checking comes from AttributeValidator, using the combined
 * attribute group set in the constructor. In mixed content, text is buffered only when the
 * declaration carries a fixed or default value, and endElement either fills in the missing value
 * or compares the buffer with the fixed value before handing over to the superclass.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

/**
  * This is a filter on the event stream that checks that the element content is empty
  */

public class EmptyContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    /**
     * True when the complex type is mixed; it decides whether character data is an error or may be
     * collected.
     */
    private boolean allowTextNodes;
    /**
     * Stays null until text needs collecting, and is reset to null at each child start, so text
     * seen before a child element is discarded.
     */
    private FastStringBuffer buffer;

    /**
     * The annotation is set to this type's fingerprint, replacing the default held by
     * ContentValidator.
     */
    public EmptyContentValidator(UserComplexType complexType) throws ValidationException {
        schemaType = complexType;
        setAttributeGroup(complexType.getCombinedAttributeGroup());
        allowTextNodes = complexType.isMixedContent();
        setAnnotation(complexType.getFingerprint());
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Child elements are always invalid here, so their own content is passed to an
     * AnyTypeValidator.
     */
    public ContentValidator getChildValidator() {
        return new AnyTypeValidator();
    }

    /**
    * Start of element event. This is called for each child element.
    */

    public void startElement(int nameCode, int baseType, int locationId, int properties)
                        throws XPathException {
        // Any child element is an error, whatever its name.
        String message = "Invalid child element " +
                    Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                    ", " + getContainingElementName() + " has an empty content model";
        ValidationException err = new ValidationException(message);
        err.setConstraintReference(1, "cvc-complex-type", "2.1");
        reportValidationError(err, true, locationId);
        buffer = null;
        // The incoming type code is replaced by the fixed code 572 before the child is forwarded.
        super.startElement(nameCode, 572, locationId, properties);
    }

    /**
    * Character data event
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // In mixed content, text is only collected for checking against a default or fixed value
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            // Without a fixed or default value there is nothing to compare or substitute, so mixed
            // text passes unchecked.
            if (decl != null && (decl.getFixedValue() != null || decl.getDefaultValue() != null)) {
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }

        } else {
            String message = "Character data is not allowed: " + getContainingElementName() +
                    " has an empty content model";
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(err, true, locationId);
        }
        // This check is separate from the mixed-content test, so text in a nilled element is
        // reported even when the type is mixed.
        if (isNil()) {
            ValidationException err = new ValidationException("Character data is not allowed when xsi:nil='true'");
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }

        // Character data is forwarded whether or not it was reported.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * End of element event.
     */

    public void endElement() throws XPathException {
        // Reported at the element's own start location, since the end tag has no location of its
        // own.
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationException err = new ValidationException(message);
                err.setConstraintReference(1, "cvc-elt", "3.2.2");
                reportValidationError(err, true, getContainingElementLocationId());
            }
        }
        if (allowTextNodes && !isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValue();
                // The fixed value is taken in its canonical lexical form, both for substitution
                // and for comparison.
                CharSequence fixedValue = (decl.getFixedValue() == null ? null : decl.getFixedValue().getCanonicalLexicalRepresentation());
                // Missing or empty text is replaced by the default value (or, below, the fixed
                // value) by calling characters, so the value is forwarded downstream; a nilled
                // element gets none. For example, with mixed content, a default of
                // "5" and no text, "5" is emitted before the end tag.
                if (defaultValue != null && (buffer == null || buffer.length()==0)) {
                    // When a default applies, the fixed value is not consulted. The recursive call
                    // also appends the text to the buffer.
                    characters(defaultValue, 0, 0);
                } else if (fixedValue != null) {
                    if (buffer == null || buffer.length()==0) {
                        characters(fixedValue, 0, 0);
                    } else if (!buffer.toString().equals(fixedValue)) {
                        // Non-empty text that differs from the fixed value is reported against the
                        // element.
                        String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                                getContainingElementName() + " does not match the fixed value " +
                                Err.wrap(fixedValue, Err.VALUE);
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(err, true, getContainingElementLocationId());
                    }
                }
            }
        }
        // Called last, so any substituted text is emitted before the end tag.
        super.endElement();
    }

}
