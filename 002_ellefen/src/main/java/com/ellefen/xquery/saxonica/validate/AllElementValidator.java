/*
 * Validates the children of an element whose complex type uses an xs:all compositor, one streamed
 * event at a time. The constructor sizes one counter per declared element of the group and one per
 * element wildcard. For each child, startElement finds its counter through the group's counter
 * map, or else through the first matching wildcard, then counts the child, reports any maxOccurs
 * excess and picks a child validator whose annotation goes down the pipeline. characters enforces
 * mixed or element-only content. endElement then checks every counter against its minOccurs before
 * forwarding the end event, so the counters and the empty flag carry state from one event to the
 * next.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.AllModelGroup;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ElementWildcard;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

/**
* This class validates an element whose content is defined as xs:all
* This is a streaming class.
 */

public class AllElementValidator extends AttributeValidator {

    private ComplexType type;
    private AllModelGroup allGroup;
    boolean mixed;

    /**
     * Cleared by the first child element, and in mixed content by any text; endElement reads it to
     * decide whether the minOccurs checks run.
     */
    boolean empty = true;
    boolean emptiable;          // true if the content model allows no elements
    /**
     * Declared elements occupy the first getMinima().length slots, at the indexes given by the
     * counter map. Wildcards follow in list order, so wildcard k lives at getMinima().length + k.
     */
    int[] counters;             // counts occurrences of each element
    boolean ignoreIgnorable;

    /**
     * An UnresolvedReferenceException while reading the type is rethrown wrapped in a
     * ValidationException. A type with no xs:all compositor fails at once with
     * IllegalStateException.
     */
    protected AllElementValidator(UserComplexType type) throws ValidationException {
        try {
            this.type = type;
            mixed = type.isMixedContent();

            setAnnotation(type.getFingerprint());

            setAttributeGroup(type.getCombinedAttributeGroup());
            ModelGroupParticle p = type.getAllCompositor();
            if (p == null) {
                throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
            }
            allGroup = (AllModelGroup)p.getGroup();
            emptiable = p.isEmptiable();
            counters = new int[allGroup.getMinima().length + allGroup.getWildcards().size()];
        } catch (UnresolvedReferenceException e) {
            throw new ValidationException(e);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any nonzero whitespace-stripping setting makes characters drop whitespace-only text in
        // element-only content instead of forwarding it.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != 0);
    }

    /**
    * Get the schema type of the element being validated
    */

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Process a startElement event
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        final short UNMATCHED = -1;
        int annotation = UNMATCHED;
        // Masking gives the fingerprint, which is the key used by both the counter map and the
        // declaration map.
        int fp = nameCode & NamePool.FP_MASK;
        NamePool pool = getConfiguration().getNamePool();
        empty = false;

        IntToIntMap declMap = allGroup.getCounterMap();
        int index = declMap.get(fp);
        // The map returns its default value for names it does not hold, which marks an element not
        // declared in the group.
        if (index == declMap.getDefaultValue()) {

            // it is not a declared element: see whether it matches a wildcard

            List wildcards = allGroup.getWildcards();
            String uri = null;
            int k = 0;
            for (Iterator iter = wildcards.iterator(); iter.hasNext(); ) {
                // The namespace URI is fetched only once, and only if at least one wildcard has to
                // be tested.
                if (uri == null) {
                    uri = pool.getURI(nameCode);
                }
                ElementWildcard wc = (ElementWildcard)iter.next();
                // The first wildcard whose namespace test matches takes the element, and the break
                // stops the search there. Later wildcards are neither tested nor counted.
                if (wc.getWildcard().matches(uri)) {
                    int count = ++counters[allGroup.getMinima().length + k];
                    int max = wc.getMaxOccurs();
                    if (max != -1 && count > max) {
                        reportExcess(pool, nameCode, locationId, max);
                        // Setting the counter to Integer.MIN_VALUE reports the excess only once.
                        // With maxOccurs 1, the second match gives count 2, which is reported. A
                        // third match gives MIN_VALUE + 1, which stays far below max. A negative
                        // count also makes endElement skip the minOccurs check for this slot.
                        counters[allGroup.getMinima().length + k] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wc.getWildcard(), nameCode, locationId);
                    break;
                } else {
                    k++;
                }
            }

            // If no wildcard matched, the annotation is still -1, so the element is reported as
            // not allowed and its content is handled by a lax any-type validator.
            if (annotation==UNMATCHED) {
                reportNotAllowed(pool, nameCode, locationId, properties, "");
                childValidator = new AnyTypeValidator();
                annotation = 572;   // xs:anyType
            }
        } else {
            // the element appears in an xs:all group

            int count = ++counters[index];
            int max = allGroup.getMaxima()[index];
            if (max != -1 && count > max) {
                reportExcess(pool, nameCode, locationId, max);
                counters[index] = Integer.MIN_VALUE;
            }

            // The child's own validator is built from its declaration, using the buffered start
            // tag and any xsi:type. It is told which element contains it so that its messages and
            // locations refer to this child.
            ElementDecl decl = (ElementDecl)allGroup.getDeclarationMap().get(fp);
            try {
                childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType, 0,
                    getPipelineConfiguration(), getUnderlyingReceiver());
                childValidator.setContainingElement(nameCode&NamePool.FP_MASK, locationId);
            } catch (ValidationException e) {
                reportValidationError(e, true, locationId);
            }
            // The annotation passed on with the start event comes from whichever child validator
            // is current.
            annotation = childValidator.getAnnotation();
        }

        // The parent class forwards the event with the chosen annotation, which can differ from
        // the incoming typeCode.
        super.startElement(nameCode, annotation, locationId, properties);
    }

    private void reportExcess(NamePool pool, int nameCode, int locationId, int max) throws XPathException {
        ValidationException e = new ValidationException(
                "Element " +
                Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " exceeds limits defined in xs:all group: maxOccurs() is " + max);
        e.setConstraintReference(1, "cvc-model-group", "3");
        reportValidationError(e, true, locationId);
    }

    private void reportNotAllowed(NamePool pool, int nameCode, int locationId, int properties, String extra) throws XPathException {
        ValidationException e = new ValidationException(
                "Element " +
                Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " is not allowed in the content of the xs:all group" +
                extra);
        e.setConstraintReference(1, "cvc-model-group", "3");
        reportValidationError(e, true, locationId);
        childValidator = new AnyTypeValidator();
    }

    /**
     * After any validation error on this element, the children are handed to a fresh lax any-type
     * validator instead of their declared validator.
     */
    protected ContentValidator getChildValidator() {
        if (isInvalid()) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
    * Handle a characters event. This is treated as an atomic event
    */
    
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Mixed content forwards all text unchanged. Text also counts as content here, so an
        // emptiable group still gets its minOccurs checks when only text is present.
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else {
            // In element-only content, whitespace is ignorable. Any other character triggers
            // cvc-complex-type 2.3.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationException e = new ValidationException(
                        "The content model for the type " + type.getDescription() +
                        " does not allow character content");
                e.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(e, true, locationId);
            }
        }
    }

    /**
     * Process an endElement event.
     */

    public void endElement() throws XPathException {
        // Don't check the counters if the container has no element children and the content model allows that
        if (!(empty && emptiable) && !isNil()) {
            // check all minOccurs values are satisfied

            int[] minima = allGroup.getMinima();
            for (int i = 0; i < minima.length; i++) {
                int count = counters[i];
                // The count >= 0 test skips slots already reported for excess. The message depends
                // on the count: 0 gives "is not present", while count 2 with minOccurs 3 gives
                // "has 2 occurrences but minOccurs is 3".
                if (count < minima[i] && count >= 0) {
                    String elName = getConfiguration().getNamePool().getDisplayName(allGroup.getNameCodes()[i]);
                    String message = "In content of " +
                            Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) +
                            ": element " +
                            Err.wrap(elName, Err.ELEMENT) +
                            (count==0 ? " is not present" :
                                " has " + count + " occurrence" + (count==1 ? "" : "s") +
                                " but minOccurs is " + allGroup.getMinima()[i]);
                    ValidationException e = new ValidationException(message);
                    e.setConstraintReference(1, "cvc-model-group", "3");
                    // Unmet minima are reported against the containing element's start location,
                    // because there is no child event to point at.
                    reportValidationError(e, true, getContainingElementLocationId());
                }
            }

            List wildcards = allGroup.getWildcards();
            int k = 0;
            for (Iterator iter = wildcards.iterator(); iter.hasNext(); ) {
                ElementWildcard wc = (ElementWildcard)iter.next();
                int count = counters[allGroup.getMinima().length + k];
                int min = wc.getMinOccurs();
                // Wildcard minima are checked the same way. With count 1 and minOccurs 2, the
                // message reads "Only 1 child element found to match element wildcard with
                // minOccurs=2".
                if (count < min && count >= 0) {
                    String message = "In content of " +
                            Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) +
                            ": " + (count==0 ? "No" : "Only " + count) +
                            " child element" + (count==1 ? "" : "s") +
                            " found to match element wildcard with minOccurs=" + min;
                    ValidationException e = new ValidationException(message);
                    e.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(e, true, getContainingElementLocationId());
                }
                k++;
            }
        }
        // The end event is forwarded even when errors were reported above, so the pipeline still
        // sees balanced events.
        nextReceiver.endElement();                       
    }

}
