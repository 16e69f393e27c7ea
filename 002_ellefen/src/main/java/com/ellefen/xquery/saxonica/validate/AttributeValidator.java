package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.AttributeGroupDecl;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.UserAtomicType;
import com.ellefen.xquery.saxonica.schema.Wildcard;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
* This class represents a component in a schema-validating filter chain responsible for validating
* the attributes of an element. It checks each attribute that is present against its declaration
* or against the attribute wildcard, reports required attributes that are missing, and adds
* attributes that have a fixed or default value.
*/


public abstract class AttributeValidator extends ContentValidator {

    /**
     * Keyed by fingerprint only, so the prefix never affects lookup. Prohibited uses are stored
     * here too; attribute() treats them the same as undeclared names.
     */
    private IntHashMap declaredAttributes;  // map from attribute name fingerprint to AttributeUse
    /**
     * Gives each declared attribute a slot in found. A fingerprint not in the map yields the map's
     * default value, which attribute() checks before indexing.
     */
    private IntToIntMap counterMap;            // map from attribute name fingerprint to int (values 0, 1, 2...n-1)
    /**
     * Allocated in setAttributeGroup with one flag per counter slot. It stays null when no group
     * was given, and declaredAttributes is then null as well.
     */
    private boolean[] found;                        // indicates an attribute has been found; set dynamically
    private AttributeWildcard wildcard = null;      // representing an xs:anyAttribute declaration
    /**
     * Reset to zero in startElement. The error fires when the count reaches 2, so a third ID
     * attribute does not report again.
     */
    private int idAttributes = 0;                   // number of ID attributes found on current element
    /**
     * Replaced for each child element by processWildcardTerm or by subclasses.
     */
    ContentValidator childValidator;                // ContentValidator used for validating the children of this element


    /**
     * Specify the attribute declarations for this element
     * @param attList The attribute group holding the attribute declarations and the attribute
     * wildcard of the type; may be null.
     */


    public void setAttributeGroup (AttributeGroupDecl attList) throws ValidationException {
        // Unresolved references in the group are rethrown as ValidationException, so callers
        // handle a single exception type.
        try {
            if (attList!=null) {
                wildcard = attList.getAttributeWildcard(null);
                declaredAttributes = attList.getDeclaredAttributes();
                                              // map from fingerprint to AttributeUse

                counterMap = attList.getCounterMap();
                // A fresh array for each group, so every flag starts false.
                found = new boolean[counterMap.size()];
            }
        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }
    }

    /**
     * Handle an attribute event. First check that this element is defined in the schema to have
     * this attribute. Then check that the attribute is permitted to occur. Then check that the
     * value of the attribute conforms to the rules for the type of the attribute; this check
     * may cover not only the lexical representation, but also aspects such as minimum value and
     * maximum length.
     *
    * @param nameCode The name of the attribute
    * @param typeCode The type annotation of the attribute; passed on unchanged unless the
    *    attribute is successfully validated against a declaration
    * @param value The attribute value
    * @param locationId Identifier for retrieving location information
    * @param properties Properties of the attribute, passed on unchanged
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        // Only the fingerprint is used for lookups, so the same name with a different prefix finds
        // the same declaration.
        int fingerprint = nameCode & NamePool.FP_MASK;
        // The incoming annotation is passed on unless a declaration below validates the value
        // successfully.
        int annotation = typeCode;

        // find the declaration of the attribute type

        AttributeUse sdec = null;
        if (declaredAttributes!=null) {
                    sdec = (AttributeUse)declaredAttributes.get(fingerprint);
        }

        // If there is no declaration in the schema for this element, see if
        // there is a wildcard declaration.

        AttributeDecl decl = null;

        // A prohibited use goes down the same path as an absent declaration: the xsi check first,
        // then the wildcard.
        if (sdec==null || sdec.isProhibited()) {

// attributes in the xsi namespace are handled here, before any wildcard is consulted

            String uri = getNamePool().getURI(nameCode);
            // xsi attributes are decided here and never reach the wildcard, so an anyAttribute
            // cannot admit or reject them.
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                switch (fingerprint) {
                    case 641:            // xsi:type, xsi:schemaLocation, xsi:noNamespaceSchemaLocation:
                    case 643:            // all these are expected, just ignore them
                    case 644:
                        break;
                    case 642:             // xsi:nil: check whether it is allowed and record its value
                        if (getNillability() == ContentValidator.NIL_DISALLOWED) {
                            ValidationException err = new ValidationException(
                                "The element is not nillable, so xsi:nil must not be present");
                            err.setConstraintReference(1, "cvc-elt", "3.1");
                            reportValidationError(err, true, locationId);
                        }
                        // Trimmed first, so " true " also sets nil.
                        String sval = Whitespace.trim(value.toString());
                        // note, "1" is accepted as well as "true"
                        if (getNillability() != ContentValidator.NIL_IGNORED &&
                                (sval.equals("true") || sval.equals("1"))) {
                            // Only set when the nillability is nonzero. startElement and
                            // characters read this flag to reject content.
                            nil = true;
                        }
                        break;
                    // Any other xsi attribute is rejected, even when a wildcard would accept that
                    // namespace.
                    default:
                        String thisElement = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                                          " is not allowed on " + getContainingElementName();
                        ValidationException err = new ValidationException(thisElement);
                        err.setConstraintReference(1, "cvc-complex-type", "3");
                        reportValidationError(err, true, locationId);
                }
            } else if (wildcard == null) {
                    String thisElement = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                                      " is not allowed on " + getContainingElementName();
                    ValidationException err = new ValidationException(thisElement);
                    err.setConstraintReference(1, "cvc-complex-type", "3");
                    reportValidationError(err, true, locationId);
            } else {
                // there was no attribute declaration, so validation depends on the processContents of the wildcard

                if (!wildcard.getWildcard().matches(uri)) {
                    String thisElement = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                                      " is not allowed on " + getContainingElementName();
                    ValidationException err = new ValidationException(thisElement);
                    err.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                    reportValidationError(err, false, locationId);
                }
                String processContents = wildcard.getWildcard().getProcessContents();

                if (processContents.equals("skip")) {
                    // no further checks needed
                } else {
                    // Looks up a global attribute declaration. Under lax, a missing declaration
                    // just means the value goes unchecked.
                    decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(nameCode & NamePool.FP_MASK);
                    if (decl==null) {
                        if (processContents.equals("strict")) {
                            String err = "The <xs:anyAttribute> that matches attribute " +
                                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                    " requires strict validation, but no attribute declaration is available";
                            ValidationException ve = new ValidationException(err);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            reportValidationError(ve, false, locationId);
                        }
                        // no further checks needed
                    }
                }
            }
        } else {
                // A declaration in the type always takes precedence over the wildcard.
                decl = (AttributeDecl)sdec.getTarget();
                    // Guards against names absent from counterMap, whose lookup returns the
                    // default value and must not be used as an index.
                    int k = counterMap.get(fingerprint);
                    if (k!=counterMap.getDefaultValue()) {
                        found[k] = true;
                    }
        }

        // decl is null for skip, for lax with no global declaration, and for rejected names. The
        // value is then forwarded with its original annotation.
        if (decl!=null) {
            // declaration found; validate the attribute here, unless it's skipped
            SimpleType stype = decl.getSimpleType();

            // check that there is only one ID present

            if (stype.getBuiltInBaseType().getFingerprint() ==
                    StandardNames.XS_ID) {
                // Counts attributes whose built-in base type has fingerprint 560. Comparing with
                // == 2 reports exactly once per element.
                idAttributes++;
                if (idAttributes == 2) {
                    ValidationException err =
                            new ValidationException("Element has more than one ID attribute");
                    err.setConstraintReference(1, "cvc-complex-type", "5");
                    reportValidationError(err, false, locationId);
                }
            }

            // validate the attribute value

            ValidationFailure err =
                stype.validateContent(value, getNamespaceResolver(), getConfiguration().getNameChecker());
            // On failure the annotation keeps the incoming typeCode.
            if (err!=null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(), false, locationId);
            } else {
                if (stype instanceof UserAtomicType) {
                    // The shared instance replaces value both for the fixed-value test and for the
                    // forwarded event.
                    value = ((UserAtomicType)stype).getSharedInstance(value.toString());
                }
                annotation = stype.getFingerprint();
                boolean bfixed;
                // A locally declared attribute is tested against its use; a wildcard-matched one
                // only has the global declaration.
                if (sdec!=null) {
                    bfixed = sdec.testFixedValue(value, getNamespaceResolver());
                } else {
                    bfixed = decl.testFixedValue(value, getNamespaceResolver());
                }
                // test the value against the fixed value as required
                if (!bfixed) {
                    Value rfixed;
                    if (sdec!=null) {
                        rfixed = sdec.getUnderlyingFixedValue();
                    } else {
                        rfixed = decl.getFixedValue();
                    }
                    String msg = "The actual value " + Err.wrap(value, Err.VALUE) +
                        " of attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                        " does not match the required fixed value " +
                        (rfixed instanceof AtomicValue ?
                                (Err.wrap(rfixed.getStringValue(), Err.VALUE)) : "");
                    ValidationException ve = new ValidationException(msg);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId);
                }
            }
        }
        // Always forwarded, valid or not, so downstream sees every attribute of the start tag.
        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // The ID count is per element, so it restarts at each start tag.
        idAttributes = 0;
        // A child start tag while nil is set means the nil element has element content.
        if (nil) {
            ValidationException err = new ValidationException("No child elements are allowed when xsi:nil is true");
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Handle the start of the content. This code checks that all the required attributes are present, and
     * inserts fixed and default attributes where appropriate.
     */

    public final void startContent() throws XPathException {
        // Runs after all attribute events, so found reflects every attribute on the start tag.
        if (declaredAttributes!=null) {
            IntIterator iter = declaredAttributes.keyIterator();
            while (iter.hasNext()) {
                int fp = iter.next();
                int i = counterMap.get(fp);
                // Only attributes that did not appear get the required check or a default.
                if (!found[i]) {
                    AttributeUse sdec = (AttributeUse)declaredAttributes.get(fp);
                    if (sdec.isRequired()) {
                        String name = getNamePool().getDisplayName(fp);
                        String msg = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing";
                        ValidationException err = new ValidationException(msg);
                        err.setConstraintReference(1, "cvc-complex-type", "4");
                        reportValidationError(err, true, getContainingElementLocationId());
                    } else {
                        // substitute any fixed or default value defined for the attribute, but only
                        // if expand-attribute-defaults is set.
                        if (getPipelineConfiguration().isExpandAttributeDefaults()) {
                            // A default takes precedence over a fixed value. If neither exists,
                            // val stays null and nothing is added.
                            String val = sdec.getUnderlyingDefaultValue();
                            if (val == null) {
                                Value fixed = sdec.getUnderlyingFixedValue();
                                val = (fixed==null ? null : fixed.getStringValue());
                            }
                            // check namespace-sensitive content
                            if (val != null) {
                                // A namespace-sensitive default depends on the namespaces in scope
                                // on this element, so it is validated again here.
                                if (sdec.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                    ValidationFailure err =
                                            sdec.getAttributeDeclaration().getSimpleType().validateContent(
                                                    val, getNamespaceResolver(), getConfiguration().getNameChecker());
                                    if (err != null) {
                                        reportValidationError(new ValidationException(
                                                "The namespace-sensitive default value is invalid in the namespace context where it is being used"),
                                                            true, getContainingElementLocationId());
                                    }
                                }
                                // The added attribute uses the fingerprint as its name code, the
                                // type fingerprint as its annotation, location 0 and properties 8.
                                nextReceiver.attribute(
                                    fp,
                                    sdec.getAttributeDeclaration().getSimpleType().getFingerprint(),
                                    val, 0, 8);
                            }
                        }
                    }
                }
            }
        }
        // Pending messages are emitted after startContent, so they appear as comment children of
        // the element.
        nextReceiver.startContent();
        if (isInvalid() && pendingMessages!=null) {
            for (int i=0; i<pendingMessages.size(); i++) {
                nextReceiver.comment((String)pendingMessages.get(i), 0, 0);
            }
        }
    }


    /**
     * Handle notification of a character data event
     */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        if (nil) {
            // Whitespace-only text is still allowed inside a nil element and is forwarded.
            if (!Whitespace.isWhite(chars)) {
                ValidationException err = new ValidationException("No character content is allowed when xsi:nil is true");
                err.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(err, true, locationId);
            }
        }
        nextReceiver.characters(chars, locationId, properties);
    }

// Process an element wildcard matched by this particular wildcard term

    protected int processWildcardTerm(Wildcard wcard, int nameCode, int locationId) throws XPathException {
        int fingerprint = nameCode & NamePool.FP_MASK;
        PipelineConfiguration pipe = getPipelineConfiguration();
        NamePool nPool = getNamePool();
        ElementDecl decl;
        int annotation;
        String wprocess = wcard.getProcessContents();
        if (wprocess.equals("strict")) {
            decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl==null) {
                // xsi:type can stand in for a missing element declaration under both strict and
                // lax.
                if (xsiType==null) {
                    String err = "No element declaration found for element " +
                        Err.wrap(nPool.getDisplayName(nameCode), Err.ELEMENT);
                    if (getContainingElement() != -1) {
                        err = "In content of " + getContainingElementName() + ": " + err;
                    }
                    ValidationException ve = new ValidationException(err);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    reportValidationError(ve, true, locationId);
                    return 572;
                } else {
                    childValidator = makeValidator(null, nameCode, locationId,
                            startTagBuffer, xsiType, 0, pipe, getUnderlyingReceiver());
                }
            } else {
                try {
                    childValidator = makeValidator(decl, nameCode, locationId,
                            startTagBuffer, xsiType, 0, pipe, getUnderlyingReceiver());
                } catch (ValidationException err) {
                    // A validator that fails to build is replaced by a SkipValidator, so the
                    // child's events still have a receiver.
                    reportValidationError(err, true, locationId);
                    childValidator = new SkipValidator();
                    childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                }
            }
            childValidator.setContainingElement(fingerprint, locationId);
            annotation = childValidator.getAnnotation();
        } else if (wprocess.equals("lax")) {
            decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl==null) {
                if (xsiType!=null) {
                    childValidator =
                        makeValidator(null, nameCode, locationId, startTagBuffer,
                                xsiType, 0, pipe, getUnderlyingReceiver());
                    annotation = childValidator.getAnnotation();
                } else {
                    // no declaration and no xsi:type, so the element is validated laxly
                    LaxValidator lax = new LaxValidator();
                    lax.setPipelineConfiguration(getPipelineConfiguration());
                    lax.setContainingElement(fingerprint, locationId);
                    lax.setUnderlyingReceiver(getUnderlyingReceiver());
                    childValidator = lax;
                    // Lax with nothing to validate against gives the same annotation as skip.
                    annotation = 572;
                }
            } else {
                try {
                    childValidator =
                        makeValidator(decl, nameCode, locationId, startTagBuffer,
                                xsiType, 0, pipe, getUnderlyingReceiver());
                } catch (ValidationException err) {
                    String msg = err.getMessage();
                    if (getContainingElement() != -1) {
                        msg = "In content of " + getContainingElementName() + ": " + msg;
                        ValidationException ve = new ValidationException(msg);
                        ve.setConstraintReference(err);
                        reportValidationError(ve, true, locationId);
                    } else {
                        reportValidationError(err, true, locationId);
                    }
                    childValidator = new SkipValidator();
                }
                childValidator.setContainingElement(fingerprint, locationId);
                annotation = childValidator.getAnnotation();
            }
        } else {    // wprocess = skip
            annotation = 572;
            childValidator = new SkipValidator();
        }
        return annotation;
    }

}
