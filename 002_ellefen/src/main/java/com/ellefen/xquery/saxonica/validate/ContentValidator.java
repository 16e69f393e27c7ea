package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.StartTagBuffer;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.sxpath.XPathDynamicContext;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.TypeAlternative;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

/**
  * This class represents a filter on the event stream that checks the sequence of events
  * representing element content against the rules for a particular content type (it
  * does not validate attributes)
  */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * nillability values
     */

    public static final int NIL_IGNORED = 0;    // no declaration exists
    public static final int NIL_ALLOWED = 1;    // declaration is nillable
    public static final int NIL_DISALLOWED = 2; // declaration is not nillable

    /**
    * identity of element whose content is being validated
    */

    private int containingElement = -1;

    /**
    * location id of element whose content is being validated
    */

    private int containingElementLocation;

    /**
     * schemaType as defined by an xsi:type attribute
     */

    protected SchemaType xsiType;

    /**
     * xsi:nil set
     */

    protected boolean nil = false;

    /**
     * nillability of the element declaration: one of NIL_IGNORED, NIL_ALLOWED, NIL_DISALLOWED
     */

    private int nillability = NIL_IGNORED;

    /**
     * The element whose validity is being validated
     */

    private ElementDecl elementDecl;

    /**
     * The contained StartTagBuffer, if there is one
     */

    protected StartTagBuffer startTagBuffer;

    /**
     * The annotation: identifies the type of element whose children are being validated
     */

    private int annotation = 630;

    /**
     * Warnings associated with this element (such as recoverable validation errors)
     */

    protected List pendingMessages;

    protected void setContainingElement(int instruction, int locationId) {
        containingElement = instruction;
        containingElementLocation = locationId;
    }

    protected void setElementDeclaration(ElementDecl elementDecl) {
        this.elementDecl = elementDecl;
    }

    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    public int getContainingElement() {
        return containingElement;
    }

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the name of the containing element in interface-friendly form
     */

    protected String getContainingElementName() {
        // -1 is the initial value, and also the one makeValidator stores when the name code is -1.
        int fp = getContainingElement();
        if (fp == -1) {
            return "this element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT);
        }
    }

    /**
     * Get the schemaType that applies to the element being validated
     * @return the SchemaType, or null if there is none
     */

    public abstract SchemaType getSchemaType();

    /**
     * Set the annotation
     * @param annotation the schemaType annotation, as a schemaType fingerprint
     */

    protected final void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the annotation
     * @return the annotation, as a schemaType fingerprint
     */

    protected final int getAnnotation() {
        return annotation;
    }

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    public void setStartTagBuffer(StartTagBuffer startTagBuffer) {
        this.startTagBuffer = startTagBuffer;
    }

    public NamespaceResolver getNamespaceResolver() {
        return startTagBuffer;
    }

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    /**
     * Get the nillability of the element and its schema declaration
     * @return NIL_IGNORED if no declaration is used to validate this element;
     * NIL_ALLOWED if the declaration is nillable;
     * NIL_DISALLOWED if the declaration is not nillable
     */

    public int getNillability() {
        return nillability;
    }

    /**
     * Determine if xsi:nil is explicitly present and set to true
     * @return true if xsi:nil is present and set to true. False if it is not present, or if it is present
     * and set to false
     */

    public boolean isNil() {
        return nil;
    }

    /**
    * Start of element event
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                    throws XPathException {
        // Cleared at each start tag so an xsi:type set for an earlier element is not carried over.
        xsiType = null;

        // let a following constraint checker register the identity constraints of the child's declaration
        if (nextReceiver instanceof ConstraintChecker) {
            // The child's declaration is registered before the start tag is forwarded. This way
            // the checker's watches for its identity constraints already exist when that start tag
            // reaches it.
            ElementDecl eDecl = getChildValidator().getElementDeclaration();
            if (eDecl != null) {
                ((ConstraintChecker)nextReceiver).setElementDeclaration(eDecl);
            }
        }
        // A validation failure raised downstream is routed through reportValidationError with this
        // start tag's location, rather than leaving this method as it was thrown.
        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException e) {
            reportValidationError(e, true, locationId);
        }
    }

    /**
    * Static factory method to create a Validator for an element
    * @param decl the element declaration against which the element is to be validated. For this
     * purpose any xsi:type attribute is ignored (it has already been dealt with).
    * @param nameCode the element name
    * @param locationId the locationId of the element in the source
     * @param buffer : a StartTagBuffer allowing access to the attributes; may be null
     * @param baseType the type named by an xsi:type attribute, or null if there is none
    * @param validation the validation mode (1=strict, 4=skip, 8=by type)
    * @param config the pipeline configuration: the Validator writes its output
    * to the next receiver in the pipeline
    * @param out the next receiver in the pipeline
    */

    public static ContentValidator makeValidator(ElementDecl decl, int nameCode, int locationId,
                                                 StartTagBuffer buffer, SchemaType baseType, int validation,
                                                 PipelineConfiguration config, Receiver out)
            throws XPathException {

        // Stays NIL_IGNORED on every path except the one that uses a non-abstract declaration.
        int nillability = NIL_IGNORED;
        ContentValidator validator;
        SchemaType schemaType;
        Configuration configuration = config.getConfiguration();

        // Skip mode gives a SkipValidator only when there is no xsi:type. Skip mode with an
        // xsi:type falls through to the branches below; with no declaration, for example, the
        // element is validated against that type.
        if (validation == 4 && baseType == null) {
            // skip validation and no type given
            validator = new SkipValidator();
            validator.setUnderlyingReceiver(out);
        } else if (validation == 8) {
            // validation by type: the declaration is ignored
            validator = makeValidatorForType(null, baseType, config, out);
        } else if (decl == null) {
            if (baseType != null) {
                // no declaration: validate against the given type
                validator = makeValidatorForType(null, baseType, config, out);
            } else if (validation == 1) {
                // strict validation requires a declaration
                String errorMessage = "Cannot validate " + Err.wrap(configuration.getNamePool().getDisplayName(nameCode),
                        Err.ELEMENT) + ": no element declaration available";
                ValidationException err = new ValidationException(errorMessage);
                err.setConstraintReference(1, "cvc-elt", "1");
                throw err;
            } else {
                // The element is validated laxly
                validator = new LaxValidator();
                // Validators built directly here, unlike those from makeValidatorForType, need
                // their receiver attached explicitly.
                validator.setUnderlyingReceiver(out);

            }

        } else if (decl.isAbstract()) {
            String errorMessage = "Invalid element " + Err.wrap(configuration.getNamePool().getDisplayName(nameCode),
                        Err.ELEMENT) +
                    ": the element is declared to be abstract";
            throw new ValidationException(errorMessage);
        } else {

            // Set the nillable indicator
            nillability = (decl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED);

            configuration.sealNamespace(decl.getTargetNamespace());

            schemaType = decl.getType();

            // Without a StartTagBuffer there is no element node to test conditions against, so the
            // declared type is used even when alternatives exist.
            if (buffer!=null && decl.hasTypeAlternatives()) {
                schemaType = getConditionalType(buffer, decl);
            }

            if (schemaType != null && baseType != null) {
                // Block flags from the declaration and from the declared type are combined, so a
                // derivation blocked by either one is rejected.
                int block = decl.getBlock() | schemaType.getBlock();
                try {
                    configuration.checkTypeDerivationIsOK(baseType, schemaType, block);
                    // On success the xsi:type replaces the declared type for the rest of this
                    // method. On failure no validator is built.
                    schemaType = baseType;
                } catch (SchemaException se) {
                    String message = "The xsi:type is not validly derived from the declared type. " +
                            se.getMessage();
                    ValidationException err = new ValidationException(message);
                    err.setConstraintReference(1, "cvc-elt", "4.3");
                    throw err;
                }
            }

            if (schemaType == null) {
                if (baseType == null) {
                    // no declared type, and no xsi:type: validate as xs:anyType
                    validator = new AnyTypeValidator();
                    validator.setUnderlyingReceiver(out);
                } else {
                    // Xsi:type present, corresponds with no declared type.
                    // This means we cannot check that the xsi:type is validly derived from the
                    // declared type, because the declared type doesn't exist.
                    validator = makeValidatorForType(decl, baseType, config, out);
                }
            } else {    // The element is declared to have a particular type.

                // When an xsi:type was given, schemaType equals baseType here because the xsi:type
                // replaced the declared type above. So the second branch is reached only when the
                // xsi:type itself is abstract. Without an xsi:type, an abstract declared type gets
                // an empty-content check.
                if (schemaType instanceof UserComplexType && ((ComplexType)schemaType).isAbstract()) {
                    if (baseType == null) {
                        baseType = schemaType;
                        validator = new EmptyContentValidator((UserComplexType)schemaType);
                        validator.setUnderlyingReceiver(out);
                    } else {
                        validator = makeValidatorForType(decl, baseType, config, out);
                    }
                } else {
                    // A non-abstract type
                    baseType = schemaType;
                    validator = makeValidatorForType(decl, schemaType, config, out);
                }
            }
        }
        validator.setPipelineConfiguration(config);
        // The name code is masked to its low 20 bits, so 0x300005 becomes 0x5. -1 is passed
        // through unchanged because masking it would give 0xfffff instead of the "no element"
        // marker.
        validator.setContainingElement((nameCode==-1 ? -1 : nameCode & 0xfffff), locationId);
        validator.setNillability(nillability);
        validator.setElementDeclaration(decl);
        // The annotation is overwritten for every validator built here, including any fingerprint
        // its constructor already set. 630 is used when no type applies.
        int annotation = (baseType == null ? 630 : baseType.getFingerprint());
        validator.setAnnotation(annotation);
        return validator;
    }


    /**
     * Returns the type of the first alternative whose condition is true. An alternative with no
     * condition matches unconditionally and ends the search. If none matches, the declared type is
     * returned. A condition that fails to evaluate is reported as a warning and counts as false;
     * only a failure of the error listener itself aborts.
     */
    private static SchemaType getConditionalType(StartTagBuffer buffer, ElementDecl decl) throws XPathException {
        SchemaType specificType = decl.getType();
        NodeInfo info = buffer.getElementNode();
        Iterator tas = decl.iterateTypeAlternatives();
        while (tas.hasNext()) {
            TypeAlternative ta = (TypeAlternative)tas.next();
            XPathExpression pred = ta.getCondition();
            if (pred==null) {
                specificType = ta.getSchemaType();
                break;
            }
            XPathDynamicContext context = pred.createDynamicContext(info);
            try {
                if (ExpressionTool.effectiveBooleanValue(pred.iterate(context))) {
                    specificType = ta.getSchemaType();
                    break;
                }
            } catch (XPathException err) {
                // report the failure as a warning and try the next alternative
                PipelineConfiguration pipe = buffer.getPipelineConfiguration();
                try {
                    pipe.getErrorListener().warning(err);
                } catch (TransformerException e) {
                    throw XPathException.makeXPathException(e);
                }

            }
        }
        return specificType;
    }

    protected abstract ContentValidator getChildValidator();

    /**
    * Static factory method to create a Validator for an element with a known type
    * @param decl the element declaration. Null indicates that it is known that the declaration
    * uses xsi:type.
    * @param schemaType the type against which the element is to be validated
    * @param config the pipeline configuration: the Validator writes its output
    * to the next receiver in the pipeline
    * @param out the next receiver in the pipeline
    */

    public static ContentValidator makeValidatorForType(ElementDecl decl, SchemaType schemaType,
                                          PipelineConfiguration config, Receiver out)
            throws ValidationException {
        ContentValidator validator;
        // Test order matters: a complex type with simple content gets a SimpleContentValidator
        // even when it is abstract. Every complex type reaching the last three branches must be a
        // UserComplexType, or the cast fails.
        if (schemaType instanceof SimpleType) {
            validator = new SimpleContentValidator(decl, schemaType);
        } else if (schemaType instanceof AnyType) {
            validator = new AnyTypeValidator(decl);
        } else {
            ComplexType complexType = (ComplexType)schemaType;
            if (complexType.isSimpleContent()) {
                validator = new SimpleContentValidator(decl, complexType);
            } else if (complexType.isAbstract()) {
                // an abstract complex type: the content is not checked
                validator = new AnyTypeValidator(decl);
            } else if (complexType.isEmptyContent()) {
                validator = new EmptyContentValidator((UserComplexType)complexType);
            } else if (complexType.isAllContent()) {
                validator = new AllElementValidator((UserComplexType)complexType);
            } else {
                validator = new ComplexContentValidator(decl, (UserComplexType)complexType);
            }
        }
        validator.setPipelineConfiguration(config);
        validator.setUnderlyingReceiver(out);
        return validator;
    }

    public void endDocument() throws XPathException {
        // Pending validity problems are reported before the end of the document is passed on.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

}
