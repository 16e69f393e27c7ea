package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.ElementDecl;

/**
* This ElementValidator is used when the element is invalid or has no specific
* type information. If its fixedValue property
* is set, the content must match the fixed value; if its defaultValue
* property is set, then if there is no content this value will be substituted
*/

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;

    FastStringBuffer buffer;

    /**
    * Create an AnyTypeValidator for an undeclared element
    */

    public AnyTypeValidator() {
    }

    /**
    * Create an AnyTypeValidator to represent an element declaration, taking
    * its fixed and default values
    */

    public AnyTypeValidator(ElementDecl declaration) {
        if (declaration != null) {
            Value v = declaration.getFixedValue();
            if (v != null) {
                // The fixed value is kept in string form, because later checks compare it by
                // string.
                fixedValue = ((AtomicValue)v).getStringValue();
            }
            defaultValue = declaration.getDefaultValue();
        }
    }

    /**
     * Process a startElement event.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Once invalid, descendants are skipped and annotated as xs:anyType, bypassing the
        // superclass.
        if (isInvalid()) {
            childValidator = new SkipValidator();
            nextReceiver.startElement(nameCode, 572, locationId, properties);   // xs:anyType
        } else {

            NamePool pool = getConfiguration().getNamePool();

            // A fixed value forbids any child element.
            if (fixedValue != null) {
                String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " cannot appear here," +
                        " because the containing " + getContainingElementName() +
                        " element has fixed content";
                ValidationException err = new ValidationException(message);
                err.setConstraintReference(1, "cvc-elt", "5.2.2.1");
                reportValidationError(err, true, locationId);
            }
            // Any child element suppresses insertion of the default value.
            foundChildren = true;

            super.startElement(nameCode, typeCode, locationId, properties);
        }
    }

    /**
    * Handle a characters event. This is treated as an atomic event
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text is buffered only when a fixed or default value needs it. The buffer is created on
        // first use.
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Process an endElement event.
     */

    public void endElement() throws XPathException {
        if (fixedValue != null) {
            // When the content is empty, the fixed value is supplied as text. It goes through
            // characters, so it is also forwarded downstream.
            if (buffer == null || buffer.length()==0) {
                characters(fixedValue, 0, 0);
            } else {
                // The comparison is exact with no whitespace normalisation, so "5" and " 5 "
                // differ.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixedValue, Err.VALUE) + ", actual value is " +
                        Err.wrap(buffer, Err.VALUE);
                    ValidationException err = new ValidationException(message);
                    err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(err, true, getContainingElementLocationId());
                }
            }
        }
        // The default applies only with no child elements and no text. If a fixed value was
        // already inserted, the buffer is non-empty and the default is not added.
        if (defaultValue != null && !foundChildren && (buffer==null || buffer.length()==0)) {
            characters(defaultValue, 0, 0);
        }
        // Called last, so any inserted text precedes the end tag.
        super.endElement();
    }

}
