package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

/**
 * Abstract superclass for all elements of the schema tree structure,
 * encapsulating methods for validation and fixup common to all schema components
 */

public abstract class SchemaStructure implements Serializable, SourceLocator {

    /**
     * Location is set by setLocator or the setters below; no column is recorded.
     */
    private String systemId;
    private int lineNumber;
    /**
     * Zero means fixup has not been done yet; other values are set through setFixupStatus.
     */
    private int fixupStatus = 0;
    /**
     * Zero means the component has not been validated yet; other values are set through
     * setValidationStatus.
     */
    private int validationStatus = 0;
    /**
     * Set through setConfiguration; null until then.
     */
    private SchemaAwareConfiguration config;

    /**
     * Get the system ID of the document containing this schema component
     * @return the systemId of the document containing the source of this declaration
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Return the public identifier for the current document event.
     * @return null, because it is not used
     */

    public String getPublicId() {
        // No public identifier is recorded, so this is always null.
        return null;    // not used
    }

    /**
     * Get the line number of this component within the source schema document.
     * @return the line number
     */

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Return the column number.
     * @return always -1, meaning not known
     */

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Set the location information for this schema component. If the locator is null,
     * the location information is left unchanged.
     * @param locator the supplied location object
     */

    public void setLocator(SourceLocator locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Get the validation status of the schema component
     * @return the validation status; zero means not yet validated
     */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Set the validation status of the schema component
     * @param status the status to be set.
     */

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Get the fixup status, which records whether references to other schema components
     * have been resolved
     * @return the fixup status; zero means not yet fixed up
     */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the fixup status
     * @param status the new value of the status
     */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * Set the Configuration to which this schema component belongs.
     * @param config the configuration to which this schema component belongs.
     */

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Return the Configuration to which this schema component belongs
     * @return the configuration to which this schema component belongs
     */

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Go through the schema tree checking for cycles.
     *
     * @param top the stack of objects currently being checked
     * @param compiler the object responsible for compiling the schema
     * @throws SchemaException if a cycle is found
     * @throws UnresolvedReferenceException if an unresolved reference is encountered
     */


    public void lookForCycles(Stack top, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // default implementation: do nothing.
    }

    /**
     * Fixup (that is, resolve forwards references in) a schema object.
     *
     * @param compiler the schema compiler
     * @return true if the component was fixed up, false if not
     * @throws SchemaException if fixup fails
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Default implementation: do nothing (and report success)
        return true;
    }

    /**
     * Elaborate (that is, expand references to other components in) a schema component.
     * The default implementation does nothing.
     * @param compiler the schema compiler
     * @throws SchemaException if validation failures are encountered
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }
}
