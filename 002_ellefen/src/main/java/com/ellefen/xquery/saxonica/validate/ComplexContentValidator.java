package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.fsa.Edge;
import com.ellefen.xquery.saxonica.fsa.State;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.Wildcard;

/**
* A ContentValidator to validate elements and other content against a given content model,
* where that model is a complexType
*/


public class ComplexContentValidator extends AttributeValidator {

    UserComplexType type;
    boolean mixed;
    String fixedValue = null;   // non-null if the element declaration has
                                        // a fixed value. Element content is
                                        // not allowed in this case.

    String defaultValue = null;         // non-null if the element declaration has
                                        // a default value. It is used when the
                                        // element has no content.

    State state;
    /**
     * When true, whitespace-only text in element-only content is dropped rather than forwarded.
     */
    boolean ignoreIgnorable;
    FastStringBuffer buffer;
    /**
     * Set by the first child start tag. It prevents the default value from being inserted at
     * endElement.
     */
    boolean foundChildren = false;

    public ComplexContentValidator(ElementDecl enclosing, UserComplexType type) throws ValidationException {
        setSchemaType(type);
        if (enclosing !=null) {
            defaultValue = enclosing.getDefaultValue();
            try {
                // If reading the fixed value throws, fixedValue stays null and the element is
                // validated as if it had none.
                Value fix = enclosing.getFixedValue();
                if (fix!=null) {
                    fixedValue = fix.getStringValue();
                }
            } catch (XPathException err) {
                // ignore exception
            }
        }
    }

    /**
    * Set the pipeline configuration, and note whether ignorable whitespace is to be stripped
    */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any nonzero strip setting counts as stripping.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != 0);
    }

    public void setSchemaType(UserComplexType type) throws ValidationException {
        this.type = type;
        mixed = type.isMixedContent();
        // Setting a type restarts the content-model automaton at its initial state.
        state = type.getInitialState();
        setAnnotation(type.getFingerprint());
        // The combined group drives the attribute checks and reallocates the found flags.
        setAttributeGroup(type.getCombinedAttributeGroup());
    }


    /**
    * Get the type that this content validator validates
    */

    public SchemaType getSchemaType() {
        return type;
    }


    /**
    * Handle an element contained directly within the output element
    * @param nameCode The element name code: a code held in the NamePool, which defines
    * the namespace prefix, the namespace URI, and the local name.
    * @param typeCode An integer code identifying the element's type annotation
    * @param locationId Identifier for retrieving location information
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        if (isInvalid()) {
            // if this element is invalid, its children are passed on untyped and are not validated
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        PipelineConfiguration pipe = getPipelineConfiguration();
        NamePool nPool = getNamePool();

        // Reported, but processing continues, and the child still goes through the content model.
        if (fixedValue!=null) {
            String msg = "Element " + Err.wrap(nPool.getDisplayName(nameCode), Err.ELEMENT) +
                                     " cannot appear here, because the containing " +
                                     getContainingElementName() +
                                     " element has fixed content";
            ValidationException err = new ValidationException(msg);
            err.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(err, true, locationId);
        }

        // Set even when the element is rejected below, so no default is inserted for this element.
        foundChildren = true;

        // find the relevant child validator. In many cases where some content is invalid,
        // we need to continue validating, so we select the childValidator depending on the
        // result of the finite state machine.

        Edge trans = state.getTransition(nameCode & NamePool.FP_MASK, nPool);

        // With no edge, the child is forwarded with annotation 572 and the state is left
        // unchanged. Later siblings are then checked from the same point.
        if (trans==null) {
            CharSequence expected = state.listAllowedElements();
            String msg = "The content model does not allow element " +
                                     Err.wrap(nPool.getDisplayName(nameCode), Err.ELEMENT) +
                                     " to appear here. " + expected.toString();
            if (getContainingElement() != -1) {
                msg = "In content of " + getContainingElementName() + ": " + msg;
            }
            ValidationException err = new ValidationException(msg);
            err.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(err, true, locationId);
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        } else {
            try {
                // A transition that throws leaves state where it was.
                state = trans.makeTransition(state);
            } catch (ValidationException err) {
                String msg = err.getMessage();
                if (getContainingElement() != -1) {
                    msg = "In content of " + getContainingElementName() + ": " + msg;
                }
                ValidationException ve = new ValidationException(msg);
                ve.setSourceLocator(err.getLocator());
                ve.setConstraintReference(err.getConstraintSchemaPart(),
                           err.getConstraintName(),
                           err.getConstraintClauseNumber());
                reportValidationError(ve, true, locationId);
                childValidator = new SkipValidator();
            }
        }

        int annotation;
        Term term = trans.getTerm();

        // An ElementDecl term is an exact name match; any other term is handled as a Wildcard.
        if (term instanceof ElementDecl) {
            // we have an exact match for the element name
            ElementDecl decl = (ElementDecl)term;

            try {
                childValidator = makeValidator(decl, nameCode, locationId,
                            startTagBuffer, xsiType, 0, pipe, getUnderlyingReceiver());
            } catch (ValidationException err) {
                // report the error and continue
                String msg = err.getMessage();
                if (getContainingElement() != -1) {
                    msg = "In content of " + getContainingElementName() + ": " + msg;
                }
                ValidationException ve = new ValidationException(msg);
                ve.setSourceLocator(err.getLocator());
                ve.setConstraintReference(err.getConstraintSchemaPart(),
                           err.getConstraintName(),
                           err.getConstraintClauseNumber());
                reportValidationError(ve, true, locationId);
                childValidator = new SkipValidator();
            }
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();

        } else {
            annotation = processWildcardTerm((Wildcard)term, nameCode, locationId);
        }

        // AttributeValidator.startElement resets the ID count and checks nil before the event is
        // forwarded with the chosen annotation.
        super.startElement(nameCode, annotation, locationId, properties);
    }


    protected ContentValidator getChildValidator() {
        if (isInvalid()) {
            // Once this element is invalid, its children get a fresh AnyTypeValidator instead of
            // the stored one.
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
     * Character data
     */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {

        if (mixed) {
            if (buffer==null) {
                // The first chunk's length is the initial capacity. All chunks are collected for
                // the fixed-value comparison.
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
            // Mixed text is forwarded immediately as well as buffered.
            nextReceiver.characters(chars, locationId, properties);
        } else {
            // only whitespace is allowed
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                String msg = "The content model for " + getContainingElementName() + " does not allow character content";
                ValidationException err = new ValidationException(msg);
                // Non-whitespace text is reported and not forwarded.
                err.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(err, true, locationId);
                // keep going
            }
        }
    }

    public void endElement() throws XPathException {
        if (fixedValue!=null) {
            // Returns early, which skips the default and the incomplete-content checks.
            if (isNil()) {
                String msg = "Element " + getContainingElementName() + " has a fixed value so it must not be nil";
                reportValidationError(new ValidationException(msg), true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            if (buffer==null || buffer.length()==0) {
                // Empty content receives the fixed value as text. It is routed through characters,
                // so the same mixed or element-only rules apply to it.
                characters(fixedValue, 0, 0);
            } else if (!buffer.toString().equals(fixedValue)) {
                String msg = "The content of " + getContainingElementName() + " differs from the fixed value defined in the schema. " +
                        "Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                        ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationException err = new ValidationException(msg);
                err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(err, true, getContainingElementLocationId());
            }
        }
        // The default is used only when there were no child elements and no buffered text.
        if (defaultValue!=null && !foundChildren && (buffer==null || buffer.length()==0)) {
            characters(defaultValue, 0, 0);
        }
        // Incomplete content is not reported for nil or already-invalid elements.
        if (!state.isFinalState() && !isNil() && !isInvalid()) {
            String msg = "The content of " + getContainingElementName() + " is incomplete. " + state.listAllowedElements();
            ValidationException err = new ValidationException(msg);
            err.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(err, true, getContainingElementLocationId());
        }
        nextReceiver.endElement();
    }

}
