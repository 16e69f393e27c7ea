/*
 * Checks element content laxly. On each child start tag it looks up a global element declaration,
 * builds a validator for that child with makeValidator and passes the start tag on with that
 * validator's annotation. Attributes are checked here as well. An xsi:nil value of true or 1 sets
 * the shared nil flag, after which startElement reports any child element and characters reports
 * any non-white text. An attribute with a declaration is checked against its simple type and fixed
 * value, then passed on with a type code.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.UserAtomicType;

public class LaxValidator extends ContentValidator
{

    public LaxValidator () {}

    /**
     * Replaced on every startElement call, so getChildValidator returns the validator for the most
     * recently opened child only.
     */
    ContentValidator childValidator;

    public SchemaType getSchemaType() {
		return null;
	}
    
    public void startElement(int nameCode, int annotation, int locationId, int properties)
    throws XPathException {
        // Masking with 0xfffff keeps the low 20 bits of the name code, which serve as the
        // fingerprint for the declaration lookup.
        ElementDecl elementDecl = (ElementDecl) getConfiguration().getElementDeclaration(nameCode & 0xfffff);
        try {
            // startTagBuffer and xsiType are not declared in this class; they come from the
            // superclass chain and describe the pending start tag.
            childValidator = makeValidator(elementDecl, nameCode,
                           locationId, startTagBuffer, xsiType, 2, getPipelineConfiguration(),
                           getUnderlyingReceiver());
        } catch (ValidationException ve) {
            // If there is a containing element (getContainingElement() is not -1), the message
            // gets a prefix such as "In content of x: ". The original exception becomes the
            // constraint reference of the new one.
            String msg = ve.getMessage();
            if (getContainingElement() != -1) {
                msg = "In content of " + getContainingElementName() + ": " + msg;
            }
            ValidationException ve2 = new ValidationException(msg);
            ve2.setConstraintReference(ve);
            reportValidationError(ve2, true, locationId);
        }
        // nil is set by attribute() below, so once xsi:nil has been accepted, any child element is
        // reported.
        if (nil) {
            ValidationException ve = new ValidationException(
                    "No child elements are allowed when xsi:nil is true");
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        // The child validator's annotation replaces the annotation that arrived with the event.
        super.startElement(nameCode, childValidator.getAnnotation(), locationId, properties);
    }

    public ContentValidator getChildValidator()
    {
        return childValidator;
    }

    public void attribute(int nameCode, int annotation,
        CharSequence value, int locationId, int properties)
            throws XPathException
    {
      // Same low-20-bit fingerprint as in startElement; it is used both for the xsi:nil test and
      // for the attribute declaration lookup.
      int fingerprint = nameCode & 0xfffff;
      // 642 is the fingerprint of xsi:nil
      if (fingerprint == 642) {
          if (getNillability() == ContentValidator.NIL_DISALLOWED) {
              ValidationException ve = new ValidationException("The element is not nillable, so xsi:nil must not be present");
              ve.setConstraintReference(1, "cvc-elt", "3.1");
              reportValidationError(ve, true, locationId);
          }
          String s = Whitespace.trim(value);
          // The value is trimmed first, so " true " also counts. Because only NIL_IGNORED is
          // excluded, nil is still set after the NIL_DISALLOWED error has been reported.
          if (getNillability() != ContentValidator.NIL_IGNORED && (s.equals("true") || s.equals("1"))) {
              nil = true;
          }
      }
      // Stays the annotation when there is no declaration or the value fails its type check.
      int typeCode = 631;
      
      AttributeDecl decl = (AttributeDecl)
              getConfiguration().getAttributeDeclaration(fingerprint);
      if (decl != null) {
          SimpleType stype = decl.getSimpleType();
          // A failure comes back as a returned object rather than a thrown exception; null means
          // the value is valid.
          ValidationFailure err = stype.validateContent(value, getNamespaceResolver(),
                  getConfiguration().getNameChecker());
          if (err != null) {
              err.setConstraintReference(1, "cvc-complex-type", "3");
              reportValidationError(err.makeException(), false, locationId);
          } else {
              if (stype instanceof UserAtomicType) {
                  UserAtomicType uat = (UserAtomicType)stype;
                  // The shared instance replaces the value, and that value is then used by the
                  // fixed-value test and by the forwarded attribute.
                  value = uat.getSharedInstance(value.toString());
              }
              typeCode = stype.getFingerprint();
              if (!decl.testFixedValue(value, getNamespaceResolver())) {
                  Value fixedValue = decl.getFixedValue();
                  // When the fixed value is not an AtomicValue, the message ends right after
                  // "fixed value ".
                  String msg = "The actual value " + Err.wrap(value, 4)
                                  + " of attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), 2)
                                  + " does not match the required fixed value "
                                  + (fixedValue instanceof AtomicValue ?
                                              Err.wrap(fixedValue.getStringValue(), 4) : "");
                  ValidationException ve = new ValidationException(msg);
                  ve.setConstraintReference(1, "cvc-au", "0");
                  reportValidationError(ve, false, locationId);
              }
          }
      }
      super.attribute(nameCode, typeCode, value, locationId, properties);
  }
    
    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException
{
    // Whitespace-only text is allowed under xsi:nil; only other text is reported.
    if (nil) {
        if (!Whitespace.isWhite(chars))   {
            ValidationException ve = new ValidationException("No character content is allowed when xsi:nil is true");
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
    }
    super.characters(chars, locationId, properties);
}
}
