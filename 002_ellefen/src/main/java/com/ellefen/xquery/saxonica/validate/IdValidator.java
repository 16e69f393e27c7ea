/*
 * Passes every event on unchanged while collecting ID and IDREF values from the type annotations
 * of attributes and of simple element content. startElement decides whether an element's text must
 * be gathered, characters fills the buffer, and endElement checks the gathered text; attributes
 * are checked at once. A repeated ID is reported and thrown straight away, while IDREFs not yet
 * matched wait in a set until close, because an ID may appear after a reference to it.
 * setConstraintChecker must be called before any error can be reported.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.number.AbstractNumberer;
import com.ellefen.xquery.saxon.number.Numberer_en;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.sort.IntToIntHashMap;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Whitespace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
* A Receiver that validates ID and IDREF values: each ID must be unique, and each IDREF
* must match some ID in the document.
*/

public class IdValidator extends ProxyReceiver {

    /**
     * IDs seen so far, after whitespace trimming; a second occurrence of any of them is an error.
     */
    private HashSet idValues = new HashSet(100);
    /**
     * References with no matching ID yet; an entry is removed when a later ID matches it, and
     * whatever is left at close is an error.
     */
    private HashSet unresolvedRefs = new HashSet(100);
    /**
     * Classified type (560, 561 or 562) of the element whose text is being gathered, or -1 when no
     * gathering is needed.
     */
    private int currentElementType = -1;
    private FastStringBuffer buffer = new FastStringBuffer(100);
    /**
     * Maps a user-defined type code to its classification, so each base-type chain is walked only
     * once.
     */
    private IntToIntMap typeCache = new IntToIntHashMap(20);
    /**
     * Location of the last text chunk, used for errors raised later at endElement.
     */
    private long textLocationId = 0;

    private ConstraintChecker constraintChecker;

    /**
     * Constructor
     */

    public IdValidator() {
        typeCache = new IntToIntHashMap(20);
        // -1 is the "not cached" marker that classifyType tests for, so a lookup of an unseen type
        // code returns it.
        typeCache.setDefaultValue(-1);
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Example: an element annotated with a user type derived from IDREF classifies as 561, so
        // its text will be gathered.
        int ttype = classifyType(typeCode);
        // 560, 561, 562: ID, IDREF, IDREFS
        if (ttype == 560 || ttype == 561 || ttype == 562) {
            currentElementType = ttype;
            // Cleared at each matching start so that text from an earlier element cannot leak into
            // this value.
            buffer.setLength(0);                // reusable buffer
        } else {
            // Any other element start, including a child element inside an ID element, switches
            // gathering off.
            currentElementType = -1;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Only text of an ID, IDREF or IDREFS element is kept; all text still goes downstream
        // unchanged.
        if (currentElementType > 0) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    public void endElement()
    throws XPathException {
        if (currentElementType > 0) {
            // currentElementType is already a classification, and classifying 560, 561 or 562
            // again returns it unchanged.
            checkValue(currentElementType, buffer, textLocationId);
        }
        // Reset so that text after this end tag is not gathered into the next value.
        currentElementType = -1;
        nextReceiver.endElement();
    }

    public void attribute(int nameCode, int typeCode, CharSequence value,
                          int locationId, int properties)
    throws XPathException {
        // Every attribute is passed in; checkValue ignores any whose type is not ID, IDREF or
        // IDREFS.
        checkValue(typeCode, value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }


    /**
     * Decide from the type annotation whether the content of the element or attribute needs to
     * be examined. Return the type of ID/IDREF/IDREFS if there is one, else 630. User-defined
     * types are resolved by following the base types back to a built-in type; the result is cached.
     */

    private int classifyType(int typeCode) {
        switch(typeCode) {
        case 560:
        case 561:
        case 562:
            return typeCode;
        default:
            if (typeCode < 1023) {
                // it's a built-in type other than the above
                return 630;
            } else {
                int bbtype = typeCache.get(typeCode);
                if (bbtype == -1) {
                    SchemaType type = getConfiguration().getSchemaType(typeCode);
                    if (type == null) {
                        // A code with no known schema type is treated as needing no check.
                        bbtype = 630;
                    } else {
                        // Recurses on the base type until a code below 1023 or one of 560 to 562
                        // is reached. Example: type 2000 with base 1500 whose base is 561;
                        // classifying 2000 misses the cache, recurses to 1500, then to 561, which
                        // returns 561, and 1500 and 2000 are then both cached as 561.
                        bbtype = classifyType(type.getBaseType().getFingerprint());
                    }
                    typeCache.put(typeCode, bbtype);
                }
                return bbtype;
            }
        }
    }

    /**
     * Check a value that is supposed to be an atomic value of a given type: either add it to the
     * set of ID values, or to the set of ID references
     * @param typeCode the type annotation of the value
     * @param value the value to be checked
    */

    private void checkValue(int typeCode, CharSequence value, long locationId)
    throws XPathException {
        // Only the low 20 bits are classified, so any bits set above them in an attribute's
        // typeCode do not change the result.
        int ttype = classifyType(typeCode & 0xfffff);
        if (ttype==560) {
            // Leading and trailing whitespace is removed, so " a1 " and "a1" count as the same ID.
            String s = Whitespace.trimWhitespace(value).toString();
            if (idValues.contains(s)) {
                ValidationException err = new ValidationException("ID value '" + s +
                        "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                // The error code depends on the host language; for values other than 50 and 51 no
                // code is set.
                if (hostLanguage == 50) {
                    err.setErrorCode("XTTE1555");
                } else if (hostLanguage == 51) {
                    err.setErrorCode("XQDY0027");
                }
                err.setConstraintReference(1, "cvc-id",
                                                  "2");
                // Reported to the listener first and then thrown, so the first duplicate ID stops
                // validation.
                reportValidationError(err, locationId);
                throw err;
            }
            idValues.add(s);
            // Resolves a forward reference: an IDREF to this value seen earlier is no longer
            // outstanding.
            unresolvedRefs.remove(s);
        } else if (ttype==561) {
            String s = Whitespace.trimWhitespace(value).toString();
            // An IDREF to an ID already seen needs no further tracking.
            if (!idValues.contains(s)) {
                unresolvedRefs.add(s);
            }
        } else if (ttype==562) {
            String s = value.toString();
            // Example: "a b\tc" yields the tokens a, b and c, each checked on its own; input with
            // no tokens adds nothing.
            StringTokenizer st = new StringTokenizer(s, " \t\n\r", false);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (!idValues.contains(token)) {
                    unresolvedRefs.add(token);
                }
            }
        }
    }

    /**
    * Check that the tree was valid, by checking that every IDREF points to something
     */

    public void close() throws XPathException {
        // The next receiver is closed only when no references remain unresolved.
        if (!unresolvedRefs.isEmpty()) {
            int len = unresolvedRefs.size();
            String s1, s2;
            // With one value the message reads "There is one IDREF value with no corresponding
            // ID:"; with more, the count is written out in words by the English numberer.
            if (len == 1) {
                s1 = " is one";
                s2 = "value";
            } else {
                AbstractNumberer n = new Numberer_en();
                s1 = " are " + n.toWords(len, 1);
                s2 = "values";
            }
            StringBuffer msg = new StringBuffer("There" + s1 +
                                    " IDREF " + s2 + " with no corresponding ID");
            // Avoid a huge error message
            if (len > 10) {
                msg.append(". First ten:");
            } else {
                msg.append(':');
            }
            int shown = 0;
            Iterator it = unresolvedRefs.iterator();
            while (it.hasNext()) {
                msg.append("\n    ");
                msg.append((String)it.next());
                shown++;
                // The loop stops after the tenth value, so at most ten are listed; which ten
                // depends on the HashSet's iteration order.
                if (shown > 9) {
                    break;
                }
            }
            ValidationException err = new ValidationException(msg.toString());
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == 50) {
                err.setErrorCode("XTTE1555");
            } else if (hostLanguage == 51) {
                err.setErrorCode("XQDY0027");
            }
            err.setConstraintReference(1, "cvc-id", "1");
            // No single location applies to the whole set, so 0 is passed as the location id.
            reportValidationError(err, 0L);
            throw err;
        }
        nextReceiver.close();
    }

    /**
    * Report a validation error
    */

    protected void reportValidationError(ValidationException error, long locationId)
    throws ValidationException {
        // Marks the overall validation as invalid; constraintChecker must already have been set or
        // this fails.
        constraintChecker.setInvalid(true);
        PipelineConfiguration pipe = getPipelineConfiguration();
        error.setSourceLocator(
            ExpressionLocation.getSourceLocator(
                locationId, pipe.getLocationProvider()));
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's error listener when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.fatalError(error);
            // Marked as reported so that code catching the thrown error need not report it again.
            error.setHasBeenReported();
        } catch (TransformerException err2) {
            // When the listener throws, its exception replaces the original: a
            // ValidationException, or one it wraps, is rethrown as it is, and anything else is
            // wrapped.
            error.setHasBeenReported();
            if (err2 instanceof ValidationException) {
                throw (ValidationException)err2;
            }
            if (err2.getException() instanceof ValidationException) {
                throw (ValidationException)err2.getException();
            }
            throw new ValidationException(err2);
        }
    }

}
