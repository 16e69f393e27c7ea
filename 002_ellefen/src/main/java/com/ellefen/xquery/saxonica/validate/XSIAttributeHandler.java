/*
 * Validates the schema-related xsi attributes found in each buffered start tag, then forwards the
 * element to the next receiver. Schema-location values load schemas through the
 * SchemaAwareConfiguration. The last resolved location is kept per namespace, so a repeated
 * location is not loaded twice. The xsi:type and xsi:nil results, and any errors they raise, are
 * computed first and then handed to the next receiver before its startElement, when that receiver
 * is a ValidationStack. The namespaces of elements and attributes are recorded as they pass, so
 * that a schema location arriving after its namespace has been used is reported.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.StartTagBuffer;
import com.ellefen.xquery.saxon.om.Name10Checker;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.Whitespace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

/**
 * Handles the standard schema-related attributes xsi:schemaLocation,
 * xsi:noNamespaceSchemaLocation, xsi:nil, and xsi:type before passing the
 * events on to the validation stack.
 */

public class XSIAttributeHandler extends ValidatingFilter {

    /**
     * Supplies the current start tag's attribute values. It also serves as the namespace context
     * for resolving the xsi:type prefix, and is handed on to the ValidationStack.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * URIs of the element and attribute names seen so far, with the empty string standing for no
     * namespace; a schema location whose namespace is already here is reported as an error.
     */
    private HashSet namespacesEncountered;
    /**
     * Maps a namespace (empty string for none) to the absolute location last resolved for it; a
     * later location resolving to an equal URI for the same namespace skips both the error check
     * and the load.
     */
    private HashMap schemaDocumentsRead;
    /**
     * When false, schema-location attributes are ignored, but xsi:type and xsi:nil are still
     * processed.
     */
    private boolean useXsiSchemaLocation = true;

    /**
     * Cleared at the start of each startElement, so this list holds only the current element's
     * errors.
     */
    private List xsiValidationErrors = new ArrayList(4);
    // errors found while processing the xsi:type and xsi:nil attributes; they are
    // handed on to the ValidationStack in startElement()


    public XSIAttributeHandler(StartTagBuffer buffer, ValidationStack vstack) {
        startTagBuffer = buffer;
        namespacesEncountered = new HashSet(10);
        schemaDocumentsRead = new HashMap(10);
        // The ValidationStack becomes the next receiver, which lets the instanceof checks in
        // startElement and processXsiType succeed.
        setUnderlyingReceiver(vstack);
    }

    /**
    * Set the pipeline configuration
    */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Read only here, so the flag must be set on the pipeline before it is given to this
        // filter.
        useXsiSchemaLocation = pipe.isUseXsiSchemaLocation();
    }


    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Stays false when the tag has no attributes or no xsi:nil.
        boolean nilled = false;
        xsiValidationErrors.clear();

        if (startTagBuffer.hasAttributes()) {

            // Process the xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes

            if (useXsiSchemaLocation) {
                // Both location attributes are handled before this element's own namespace is
                // recorded near the end of the method, so a location for the element's own
                // namespace is not reported as late.
                String noNSsl = startTagBuffer.getAttribute(644);
                if (noNSsl != null) {
                    processXsiNoNamespaceSchemaLocation(locationId, noNSsl);
                }
                String sl = startTagBuffer.getAttribute(643);
                if (sl != null) {
                    processXsiSchemaLocation(sl, locationId);
                }
            }

            // Process the xsi:type attribute.

            String xsiType = startTagBuffer.getAttribute(641);
            // xsi:type is resolved before xsi:nil, and both only queue errors in
            // xsiValidationErrors rather than reporting them.
            if (xsiType != null) {
                processXsiType(xsiType);
            }

            String xsiNil = startTagBuffer.getAttribute(642);
            if (xsiNil != null) {
                nilled = processXsiNil(xsiNil);
            }
        }

        // The buffer, the nil flag and the error list must be set before the startElement call
        // below, which is where the stack uses them.
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack)nextReceiver).setStartTagBuffer(startTagBuffer);
            ((ValidationStack)nextReceiver).setIsNilled(nilled);
            ((ValidationStack)nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // Together with attribute(), this marks which namespaces may no longer receive a schema
        // location without an error.
        namespacesEncountered.add(getNamePool().getURI(nameCode));

        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }


    /**
     * Deal with a schema location supplied in an xsi:schemaLocation attribute
     * @param locationList the value of the schemaLocation attribute
     * @param locationId the location identifier of the element in which the xsi:schemaLocation attribute appears
     */

    private void processXsiSchemaLocation(String locationList, int locationId) throws XPathException {
        // Tokens alternate namespace then location; for "ns1 a.xsd ns2 b.xsd" the pairs are (ns1,
        // a.xsd) and (ns2, b.xsd).
        StringTokenizer st = new StringTokenizer(locationList, " \t\n\r", false);
        String uri = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (uri == null) {
                uri = token;
            } else {
                // we've got the URI and the Location

                // check for duplicates

                boolean duplicate = false;

                URI locationURI;
                try {
                    // Relative locations are resolved against this document's system id.
                    locationURI = Configuration.getPlatform().makeAbsolute(token, getSystemId());
                    // The first time a namespace is seen, get returns null and equals gives false;
                    // only a second location resolving to the same URI counts as a duplicate.
                    duplicate = locationURI.equals(schemaDocumentsRead.get(uri));
                    // Overwrites the entry, so only the most recent location per namespace is
                    // compared.
                    schemaDocumentsRead.put(uri, locationURI);
                } catch (URISyntaxException err) {
                    // an unresolvable location is never treated as a duplicate
                }

                if (!duplicate)  {
                    // The late-namespace error is reported, but the schema is still loaded.
                    if (namespacesEncountered.contains(uri)) {
                        String message = "xsi:schemaLocation namespace " +
                                Err.wrap(uri) +
                                " has already appeared earlier in the instance document";
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(err, false, locationId);
                    }
                    loadSchema(token, uri);
                }
                uri = null;
            }
        }
        // With an odd count, such as "ns1 a.xsd ns2", ns2 is left over; it is reported and is
        // never loaded or sealed.
        if (uri != null) {
            reportValidationError(new ValidationException(
                    "xsi:schemaLocation must contain an even number of URIs"),
                    false, locationId);
        }

        // Seal the namespaces named in this schemaLocation attribute
        st = new StringTokenizer(locationList, " \t\n\r", false);
        // A second pass seals the namespaces only after every pair has been loaded; duplicate
        // pairs are sealed too.
        uri = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (uri == null) {
                uri = token;
            } else {
                // we've got the URI and the Location
                getConfiguration().sealNamespace(uri);
                uri = null;
            }
        }
    }

    /**
    * Deal with a schema location supplied in an xsi:noNamespaceSchemaLocation attribute
    * @param locationId the location identifier of the element in which the xsi:noNamespaceSchemaLocation attribute appears
    */

    private void processXsiNoNamespaceSchemaLocation(int locationId, String uri) throws XPathException {
        // check for duplicates

        boolean duplicate = false;

        URI locationURI;
        try {
            // Same duplicate logic as for namespaced locations, keyed by the empty string.
            locationURI = Configuration.getPlatform().makeAbsolute(uri, getSystemId());
            duplicate = locationURI.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", locationURI);
        } catch (URISyntaxException err) {
            // an unresolvable location is never treated as a duplicate
        }

        if (!duplicate)  {
            // Any earlier element or attribute without a namespace makes this location late; the
            // schema is loaded anyway.
            if (namespacesEncountered.contains("")) {
                    ValidationException err = new ValidationException("xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute");
                    err.setConstraintReference(1, "schema-loc", "4");
                    reportValidationError(err, false, locationId);
            }
            loadSchema(uri, "");
        }
    }

    /**
    * Deal with an xsi:nil attribute.
     * @param nilled the value of the xsi:nil attribute
     * @return true if nilled='1' or 'true'
     */

    private boolean processXsiNil(String nilled) throws XPathException {
        // Converts the value with the rules of the built-in boolean type; a failure yields a
        // ValidationFailure instead of throwing.
        ConversionResult result = StringValue.convertStringToBuiltInType(nilled, BuiltInAtomicType.BOOLEAN,
                Name10Checker.getInstance());
        if (result instanceof ValidationFailure) {
            ValidationException err = new ValidationException("The value of xsi:nil must be a boolean");
            xsiValidationErrors.add(err);
        }
        // Compared by reference with BooleanValue.TRUE, so an invalid or false value leaves the
        // element not nilled.
        return (result == BooleanValue.TRUE);
    }


    /**
     * Process an xsi:type attribute.
     * @param xsiType The value of the xsi:type attribute
     */

    private void processXsiType(String xsiType) throws XPathException {
        Configuration config = getConfiguration();

        try {
            // Resolves the prefix through the start tag's namespaces; an unparsable QName or
            // unbound prefix throws an XPathException, caught below as error 4.1.
            int typeFingerprint = config.getNamePool().allocateLexicalQName(
                    xsiType, true, startTagBuffer, config.getNameChecker());
            // Keeps only the low 20 bits of the name code, which is the key passed to
            // getSchemaType.
            typeFingerprint &= 0xfffff;

            SchemaType stype = config.getSchemaType(typeFingerprint);
            if (stype == null) {
                String message = "Unknown type " + Err.wrap(xsiType) +
                    " specified in xsi:type attribute";
                ValidationException err = new ValidationException(message);
                err.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(err);
            } else {

                // Only complex types are checked for being abstract; a type is passed to the
                // ValidationStack only when it raised no error.
                if (stype instanceof ComplexType && ((ComplexType)stype).isAbstract()) {
                    String message = "Type " + Err.wrap(xsiType) + " specified in xsi:type attribute is abstract";
                    ValidationException err = new ValidationException(message);
                    err.setConstraintReference(1, "cvc-type", "2");
                    xsiValidationErrors.add(err);
                } else if (getUnderlyingReceiver() instanceof ValidationStack) {
                    ((ValidationStack)getUnderlyingReceiver()).setXSIType(stype);
                }
            }

        } catch (XPathException err) {
            // The parser's own message is appended to help locate the bad QName.
            String message = "Invalid QName " + Err.wrap(xsiType) +
                    " specified in xsi:type attribute: " + err.getMessage();
            ValidationException err2 = new ValidationException(message);
            err2.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(err2);
        }

    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        // xsi attributes get a fixed type annotation
        int nc = nameCode & 0xfffff;
        int annotation = typeCode;

        // Only the four fingerprints read in startElement get a fixed annotation in place of
        // typeCode; every other attribute keeps its incoming typeCode.
        if (nc == 644) {
            annotation = 529;
        } else if (nc == 643) {
            annotation = 645;
        } else if (nc == 641) {
            annotation = 530;
        } else if (nc == 642) {
            annotation = 514;
        }

        // When any bits above the low 20 are set, the URI is looked up in the name pool; otherwise
        // the attribute counts as no-namespace, blocking a later noNamespaceSchemaLocation.
        if (nameCode >> 20 != 0) {
            namespacesEncountered.add(getNamePool().getURI(nameCode));
        } else {
            namespacesEncountered.add("");
        }

        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);
    }


    public void endDocument() throws XPathException {
        // Downstream end-of-document handling runs before any accumulated invalidity is reported.
        super.endDocument();
        reportIfInvalid();
    }

    /**
     * Read Schema information from a given location.
     * @param schemaLocation The relative or absolute location of the Schema document
     * @param namespaceUri The namespace for the Schema
     */

    private void loadSchema(String schemaLocation, String namespaceUri)
    throws XPathException {
        // Only namespaces in status 1 or 2 get a schema loaded
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // Namespaces whose status is neither 1 nor 2 are skipped silently, with no load and no
        // warning.
        int status = config.getNamespaceStatus(namespaceUri);
        if (status != 1 &&
            status != 2) {
            return;
        }
        // Only leading and trailing whitespace is trimmed; the untrimmed value still appears in
        // the warning text.
        String location = Whitespace.trim(schemaLocation);
        String baseURI = getSystemId();
        PipelineConfiguration pipe = null;
        try {
            pipe = getPipelineConfiguration();
            ((SchemaAwareConfiguration)pipe.getConfiguration())
                    .readSchema(pipe,
                    baseURI,
                    location,
                    namespaceUri);
        } catch (SchemaException descend) {
            // A schema that fails to load becomes two warnings, and validation goes on without it;
            // only a failure of the error listener itself propagates.
            try {
                pipe.getErrorListener().warning(descend);
                pipe.getErrorListener().warning(new
                        SchemaException("Validation will continue without the schema at " + schemaLocation));
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
        }
    }


}
