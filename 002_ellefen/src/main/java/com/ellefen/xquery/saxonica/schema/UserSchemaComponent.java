package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

import java.util.Stack;

/**
 * This represents a user-defined component in the schema tree.
 */


public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Fixup all references to schema components
     * @return true if there were forward references that have not been resolved
     */

    public boolean fixup(SchemaCompiler schemaSource) throws SchemaException;

    public void lookForCycles(Stack trail, SchemaCompiler schemaSource) throws SchemaException, UnresolvedReferenceException;

    public boolean validate(SchemaCompiler schemaSource) throws SchemaException;

    /**
     * The list type implementation elaborates its item type first, so one call can elaborate
     * further components.
     */
    public void elaborate(SchemaCompiler schemaSource) throws SchemaException;

}
