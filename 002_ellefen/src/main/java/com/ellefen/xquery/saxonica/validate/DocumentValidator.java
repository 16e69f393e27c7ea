/*
 * Passes every event on to the next receiver unchanged while checking that the document being
 * validated has exactly one top-level element and no non-empty top-level text. It tracks element
 * depth and a count of top-level elements between startDocument and endDocument, and stops the
 * pipeline with a ValidationException from fail at the first broken rule.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;

/**
* The head of a document validation pipeline. It checks that a document node being validated
* has exactly one element child and no text node children (comments and processing instructions
* are allowed), as required for validating a document node.
*/

public class DocumentValidator extends ProxyReceiver {

    private int level = 0;
    private int topLevelElements = 0;

    /**
     * Both counters are reset here, so one instance can validate a second document after the
     * first.
     */
    public void startDocument(int properties) throws XPathException {
        level = 0;
        topLevelElements = 0;
        nextReceiver.startDocument(properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // The post-increment tests the depth before entering, so only top-level starts are
        // counted: for two sibling roots the second start sees level 0 again, the count becomes 2
        // and validation fails.
        if (level++ == 0 && ++topLevelElements > 1) {
            fail("A document node being validated must have only one element child");
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        level--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Any non-empty text outside all elements fails, whitespace included; empty chunks pass.
        if (level == 0 && chars.length() > 0) {
            fail("A document node being validated must not have text node children");
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endDocument() throws XPathException {
        if (topLevelElements == 0) {
            fail("A document node being validated must have an element child");
        }
        nextReceiver.endDocument();
    }

    private void fail(String message) throws ValidationException {
        ValidationException err = new ValidationException(message);
        int hostLanguage = getPipelineConfiguration().getHostLanguage();
        // Host language codes 50 and 51 choose the error code; for any other value the exception
        // is thrown with no code set.
        if (hostLanguage == 50) {
            err.setErrorCode("XTTE1550");
        } else if (hostLanguage == 51) {
            err.setErrorCode("XQDY0061");
        }
        throw err;
    }
}
