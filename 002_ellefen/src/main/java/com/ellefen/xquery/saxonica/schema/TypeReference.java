package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.BuiltInType;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;

/*
* An unresolved reference to a type
*/

public class TypeReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private SchemaType target;

    /**
     * Fingerprints below 1024 are resolved at once from the built-in type table, so such
     * references never need tryToResolve. The locator is set only when one is supplied.
     */
    public TypeReference(int fingerprint, SchemaAwareConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        if (locator != null) setLocator(locator);
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    /**
	 * Determine whether the target of the reference has been located
	 */

    public boolean isResolved() {
        return target != null;
	}

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * A type reference always lives in the type symbol space. UnresolvedReferenceExceptionImpl
     * uses this code to word its message.
     */
    public int getSymbolSpace() {
        return SymbolSpace.TYPE;
    }

    /**
     * Get the target of the reference, if it has already been resolved.
     * @throws UnresolvedReferenceException if the target is not currently available
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
    * Try to find the referenced target in the schema being compiled, then in the super schema
    */

    public void tryToResolve(SchemaCompiler compiler) {

        // The schema being compiled is searched first, then the super schema of this reference's
        // own configuration. A resolved reference is not looked up again.
        if (target == null) {
            target = compiler.getPreparedSchema().getType(getFingerprint());
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getType(getFingerprint());
        }

    }

    public void lookForCycles(PreparedSchema preparedSchema, Stack stack, ErrorListener listener) throws SchemaException {
        // no action
    }

}
