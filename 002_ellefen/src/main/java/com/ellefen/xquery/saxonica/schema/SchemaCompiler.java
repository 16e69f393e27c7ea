package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.StandardErrorListener;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.ISchemaCompiler;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SchemaURIResolver;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.sdoc.SchemaDocument;
import com.ellefen.xquery.saxonica.sdoc.SchemaReader;
import com.ellefen.xquery.saxonica.sdoc.XSDSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * This class compiles schema documents.
 * <p>Schema documents are read, and then <code>compile()</code> is called to validate the
 * schema components that have been collected.</p>
 * <p>If no error listener is registered, a default error listener is created on demand.</p>
 */
public class SchemaCompiler implements ISchemaCompiler {

    /**
     * Components created by this compiler get this configuration; the listener, URI resolver and
     * occurrence limits below are read from it once, at construction.
     */
    private SchemaAwareConfiguration config;
    // the PreparedSchema node is used to retain the current validated schema for as long as it is being compiled
    private PreparedSchema preparedSchema;
    /**
     * Starts as the array the configuration returned at construction; setOccurrenceLimits replaces
     * this compiler's reference with a new array and does not write back to the configuration.
     */
    private int[] occurrenceLimits;
    private SchemaURIResolver schemaURIResolver;
    private ErrorListener listener;
    /**
     * Created lazily by addPendingTypeCheck and set back to null by typeCheckIdentityConstraints.
     * Keyed by constraint, so registering the same constraint twice keeps only the later key type.
     */
    private HashMap identityConstraintsAwaitingTypeChecking = null;
    /**
     * Incremented by every call to error() and never reset, so it counts across all documents
     * handled by this compiler.
     */
    private int errorCount = 0;
    private int xsdlVersion = Configuration.XSD10;
    private boolean deferValidation;

    /**
     * Keys are location + "##" + target namespace, so one location read under two namespaces gives
     * two entries, e.g. "a.xsd##urn:x" and "a.xsd##urn:y".
     */
    private HashMap documentsAlreadyRead = new HashMap(10);     // top level documents already loaded
    /**
     * Holds bare locations with no namespace suffix; an entry lasts from setBeingRead until
     * markAsRead.
     */
    private HashSet documentsBeingRead = new HashSet(10);       // locations of documents currently being read

    private PipelineConfiguration pipelineConfiguration;

    /**
     * Create a SchemaCompiler
     */

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
        // The listener and resolver are captured here; later changes to the configuration's
        // listener or resolver are not seen by this compiler.
        listener = config.getErrorListener();
        schemaURIResolver = config.getSchemaURIResolver();
        this.occurrenceLimits = config.getOccurrenceLimits();
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the language version to be used. By default, XML Schema 1.0 is used.
     * @param version the XML Schema language version
     */

    public void setLanguageVersion(int version) {
        this.xsdlVersion = version;
    }

    /**
     * Ask what version of the XML Schema language is being used.
     * @return the version of the XML Schema language: by default {@link Configuration#XSD10}
     */

    public int getLanguageVersion() {
        return this.xsdlVersion;
    }

    /**
     * Enter a mode in which schema documents that are read are not validated immediately,
     * but their components are retained to be validated later
     * @param defer true if validation is deferred, false if it is immediate
     */

    public void setDeferredValidationMode(boolean defer) {
        deferValidation = defer;
    }

    /**
     * Ask whether validation of schema documents that are read is being deferred, as opposed to immediate
     */

    public boolean isDeferredValidationMode() {
        return deferValidation;
    }

    /**
     * Set the prepared schema being compiled
     * @param ps the prepared schema
     */

    public void setPreparedSchema(PreparedSchema ps) {
        preparedSchema = ps;
    }

    /**
     * Return the prepared Schema being compiled
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the ErrorListener for reporting schema compile-time errors
     */

    public ErrorListener getErrorListener() {
        // The default listener is created once and reused; setErrorListener(null) makes the next
        // call create a fresh one.
        if (listener == null) {
            listener = new StandardErrorListener();
        }
        return listener;
    }

    /**
     * Set the ErrorListener to be informed of schema compile-time errors
     */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Ask how many errors have been reported during this schema compilation
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Specify the lower/upper bounds of occurrence counts
     * @param lower the lower limit, which must be at least 1
     * @param upper the upper limit, which must be greater than the lower limit
     */

    public void setOccurrenceLimits(int lower, int upper) {
        // Example: (1, 100) is accepted; (0, 5) and (5, 5) are rejected, and the previous limits
        // stay in force.
        if (lower >= 1 && lower < upper) {
            this.occurrenceLimits = new int[]{lower, upper};
            return;
        }
        throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
    }

    /**
     * Get the lower/upper bounds for occurrence counts
     * @return an array of length 2, containing the lower and upper bounds
     */

    public int[] getOccurrenceLimits() {
        // Returns the internal array itself, so writing into it changes the limits this compiler
        // uses.
        return this.occurrenceLimits;
    }

    /**
     * Note that processing of a schema document is starting
     */

    public void setBeingRead(String url) {
        documentsBeingRead.add(url);
    }

    /**
     * Check whether processing of a given schema document is underway
     */

    public boolean isBeingRead(String url) {
        return documentsBeingRead.contains(url);
    }

    /**
     * Note that processing of a schema document has completed
     * @param url the location, rather than the name, of the document
     */

    public void markAsRead(String url, XSDSchema schema) {
        documentsBeingRead.remove(url);
        // The key format must match getExistingSchemaDocument. A null target namespace gives the
        // key "url##null", which is found only when expectedNamespace is also null.
        documentsAlreadyRead.put(url + "##" + schema.getTargetNamespace(), schema);
    }

    /**
     * Find an XSDSchema object that has already been compiled from the document at a particular location
     * @param location
     * @param expectedNamespace
     * @return the previously loaded (and correctly namespaced) schema if found, otherwise null
     */

    public XSDSchema getExistingSchemaDocument(String location, String expectedNamespace) {
        // Returns null when the location was never read, or was read with a different target
        // namespace.
        return (XSDSchema)documentsAlreadyRead.get(location + "##" + expectedNamespace);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Add a schema to this collection, reporting errors to the registered error listener.
     *
     * @param source the source of the schema document
     * @throws SchemaException if the schema is invalid, if the schema cannot be read,
     * or if an error occurs processing the schema.
     */

    public void addSchemaSource(Source source) throws SchemaException {
        addSchemaSource(source, getErrorListener());
    }

    /**
     * Add a schema to this collection.
     *
     * @param source the source of the schema document
     * @param listener an ErrorListener to which any errors are notified.
     * May be null, in which case the compiler's ErrorListener is used.
     * @throws SchemaException if the schema is invalid, if the schema cannot be read,
     * or if an error occurs processing the schema.
     */

    public void addSchemaSource(Source source, ErrorListener listener) throws SchemaException {

        // A fresh pipeline per call keeps a per-call listener from affecting other reads.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener((listener == null ? getErrorListener() : listener));

        // Just construct the Schema node Document Object

        SchemaDocument sdoc = SchemaReader.read(source, this, pipe, null);

        // Passing null for location and expected namespace means no namespace check is made.
        processSchemaDocument(sdoc, null, null);
    }

    /**
     * Read the schema document at a given location
     * @param pipelineConfiguration
     * @param sourceElement
     * @param locator the schema location being read
     * @param expectedNamespace the namespace the schema is expected to have
     * @return the target namespace of the schema
     */

    public String readSchema(PipelineConfiguration pipelineConfiguration, String sourceElement, String locator, String expectedNamespace) throws SchemaException {

        Source source = SchemaReader.getSource(sourceElement, locator, pipelineConfiguration, expectedNamespace);
        // The reader found nothing at the location; this is reported as an error rather than
        // skipped.
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + locator);
        }

        SchemaDocument sdoc = SchemaReader.read(source, this, pipelineConfiguration, null);
        return processSchemaDocument(sdoc, locator, expectedNamespace);
    }

    private String processSchemaDocument(SchemaDocument sdoc, String location, String expectedNamespace) throws SchemaException {
        String namespace = sdoc.getTargetNamespace();
        // A null or empty expected namespace disables the check, so any target namespace is
        // accepted then.
        if (expectedNamespace != null && expectedNamespace.length() > 0 && !(expectedNamespace.equals(namespace))) {
            throw new SchemaException("Schema " + (location == null ? "" : "at location " + location + " ") +
                    "has target namespace \"" + namespace + "\" but requested namespace was \"" +
                    expectedNamespace + '\"');
        }
        XSDSchema xsdSchema = sdoc.getXSDSchema();
        SingleNamespaceSchema schema = xsdSchema.getSchema();
        // In deferred mode components accumulate in preparedSchema until compile() is called;
        // otherwise this document is validated on its own and preparedSchema is cleared
        // afterwards.
        if (deferValidation) {
            retainSchemaComponents(schema);
        } else {
            // immediate validation
            preparedSchema = schema;
            validate(sdoc);
            preparedSchema = null;
        }
        return namespace;
    }

    private void retainSchemaComponents(PreparedSchema psn) throws SchemaException {
        // The first retained schema is kept as is; each later one is merged into the accumulated
        // schema.
        if (preparedSchema == null) {
            preparedSchema = psn;
        } else {
            // merge the schema into the schema currently being accumulated
            preparedSchema = PreparedSchema.merge(preparedSchema, psn);
        }
    }

    /**
     * Read the schema documents at several locations as one schema.
     * Schemas that cannot be read because of an I/O failure are reported as warnings.
     * @param pipelineConfiguration
     * @param sourceElement
     * @param locators
     * @param expectedNamespace
     * @throws SchemaException if an error occurs in any of the schemas
     */

    public void readMultipleSchemas(PipelineConfiguration pipelineConfiguration, String sourceElement, Collection locators, String expectedNamespace) throws SchemaException {

        // Every element of locators must be a String, or the cast throws ClassCastException.
        String[] locs = new String[locators.size()];
        int j = 0;
        Iterator iter = locators.iterator();
        while (iter.hasNext()) {
            locs[j++] = (String)iter.next();
        }
        SchemaException firstError = null;
        PreparedSchema schemaNode = null;
        boolean atLeastOne = false;
        Source[] sources = SchemaReader.getSources(sourceElement, locs, pipelineConfiguration, expectedNamespace);
        for (int i = 0; i < sources.length; i++) {
            try {
                SchemaDocument sdoc = SchemaReader.read(sources[i], this, pipelineConfiguration, null);
                // Set as soon as a read succeeds, even if the namespace check below then fails.
                atLeastOne = true;
                XSDSchema xsdSchema = sdoc.getXSDSchema();
                PreparedSchema s2 = xsdSchema.getSchema();
                // Merging happens before the namespace check, so a document with the wrong
                // namespace is still part of schemaNode when the error is raised.
                schemaNode = (schemaNode == null ? s2 : PreparedSchema.merge(schemaNode, s2));
                String namespace = sdoc.getTargetNamespace();
                // Unlike processSchemaDocument, an empty expected namespace is compared as given
                // here, not treated as absent.
                if (expectedNamespace != null && !(expectedNamespace.equals(namespace))) {
                    throw new SchemaException("Schema at " + locs[i] +
                            " has target namespace \"" + namespace + "\" but requested namespace was \"" +
                            expectedNamespace + '\"');
                }
            } catch (SchemaException err) {
                // An I/O failure becomes a warning and the loop goes on; a listener that throws
                // from warning() ends the whole call, with any non-SchemaException wrapped.
                if (err.getException() instanceof IOException) {
                    // An I/O failure is reported as a warning, and processing carries on
                    try {
                        pipelineConfiguration.getErrorListener().warning(err);
                    } catch (SchemaException fatal) {
                        throw fatal;
                    } catch (TransformerException fatal) {
                        throw new SchemaException(fatal);
                    }
                } else {
                    // For any other error, save it and throw it at the end
                    if (firstError == null) {
                        firstError = err;
                    }
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        // Reached when every source failed with an I/O error, or when no sources were given.
        if (! atLeastOne) {
            throw new SchemaException("No valid schema was found");
        }
        if (deferValidation) {
            retainSchemaComponents(schemaNode);
        } else {
            // A ValidationException goes to error(), so if the listener does not throw, this
            // method returns normally.
            try {
                preparedSchema = schemaNode;
                schemaNode.validate(this);
                preparedSchema = null;
            } catch (ValidationException err) {
                error(err.getMessage(), err.getLocator());
            }
        }
    }

    public String readInlineSchema(NodeInfo schemaNode, String expectedNamespace, ErrorListener listener) throws SchemaException {
        // A null listener falls back to the compiler's own listener.
        ErrorListener eListener = (listener==null ? getErrorListener() : listener);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(eListener);
        SchemaDocument sdoc = SchemaReader.read(schemaNode, this, pipe, null);
        return processSchemaDocument(sdoc, null, expectedNamespace);
    }

    /**
     * Validate the prepared schema. Any compile-time errors are notified
     * to the registered error listener.
     *
     * @throws SchemaException if the schema is invalid
     */

    public void compile() throws SchemaException {

        boolean ok = true;
        try {
            // preparedSchema must already be set, either by retained documents in deferred mode or
            // by validate().
            ok = preparedSchema.validate(this);
        } catch (ValidationException err) {
            error(err.getMessage(), err.getLocator());
            ok = false;
        }

        // A false result and a ValidationException both end in the same exception; the details
        // have already gone to the error listener.
        if (!ok) {
            throw new SchemaException("The schema is invalid");
        }

    }

    /**
     * Validate the schema obtained from a given schema document, and then
     * return the validated schema.
     * @param sdoc the schema document to be validated
     * @throws SchemaException if errors were found while processing the schema document,
     * or if the schema is invalid
     */

    public PreparedSchema validate(SchemaDocument sdoc) throws SchemaException {

        XSDSchema xsdSchema = sdoc.getXSDSchema();
        // Replaces any schema already held in preparedSchema.
        preparedSchema = xsdSchema.getSchema();

        int errors = xsdSchema.getErrorCount();
        if (errors > 0) {
            // Example: 3 errors gives "3 errors were found while processing the schema".
            String err = (errors == 1 ? "One error was" : (errors + " errors were"));
            throw new SchemaException(err + " found while processing the schema");
        }

        // compile the schema
        compile();
        // The validated schema is handed back, and this compiler no longer holds it.
        PreparedSchema node = preparedSchema;
        preparedSchema = null;
        return node;
    }

    /**
     * Notify an error in the schema to the error listener as a fatal error
     * @param message information about the error
     * @param locator location of the error in the schema document tree
     * @throws SchemaException if the error listener throws an exception
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        ErrorListener listener = this.getErrorListener();
        TransformerException err = new SchemaException(message, locator);
        if (listener == null) {
            listener = config.getErrorListener();
        }
        // The count is raised before notifying, so it includes errors whose listener throws.
        errorCount++;
        try {
            listener.fatalError(err);
        } catch (TransformerException e2) {
            // A SchemaException from the listener propagates unchanged; any other
            // TransformerException is wrapped.
            if (e2 instanceof SchemaException) throw (SchemaException)e2;
            throw new SchemaException(e2);
        }
    }

    /**
     * Construct a warning message and notify the error handler
     * @param message information about the error
     * @param locator location of the error in the schema document tree
     */

    public void warning(String message, SourceLocator locator) {
        TransformerException err = new SchemaException(message, locator);
        try {
            // Warnings never propagate: an exception from the listener is swallowed.
            getErrorListener().warning(err);
        } catch (TransformerException err2) {
            // Ignore
            return;
        }
    }


    /**
     * Remember that an identity constraint needs type-checking later
     * @param icc the identity constraint that needs type-checking
     * @param keyType the type to check it against
     */

    public void addPendingTypeCheck(IdentityConstraint icc, SchemaType keyType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap(20);
        }
        // A constraint already present has its key type replaced.
        identityConstraintsAwaitingTypeChecking.put(icc, keyType);
    }

    /**
     * Type-check all identity constraints that were registered for type-checking,
     * then clear the list.
     */

    public void typeCheckIdentityConstraints() {
        if (identityConstraintsAwaitingTypeChecking != null) {
            // HashMap order is unspecified, so constraints are checked in no defined order.
            Iterator iter = identityConstraintsAwaitingTypeChecking.keySet().iterator();
            while (iter.hasNext()) {
                IdentityConstraint icc = (IdentityConstraint)iter.next();
                icc.typeCheck(this, (SchemaType)identityConstraintsAwaitingTypeChecking.get(icc));
            }
            // Cleared only after every constraint has been checked.
            identityConstraintsAwaitingTypeChecking = null;
        }
    }
}
