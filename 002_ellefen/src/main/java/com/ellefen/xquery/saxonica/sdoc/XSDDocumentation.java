/*
 * Checks the attributes of an xs:documentation node in a schema being compiled: allowAttributes is
 * given only source, a source value must be a valid anyURI and an xml:lang value a valid language
 * code, and the later validation phases do nothing.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

/**
  * An xs:documentation element in the schema tree
  */

public class XSDDocumentation extends SchemaElement {

    /**
     * Runs the same checks as prepareAttributes, so either entry point reports the same errors.
     */
    public void processAllAttributes() throws SchemaException {
        prepareAttributes();
    }

    /**
     * Handle attributes of this element node during the prepareAttributes phase
     */

    public void prepareAttributes() throws SchemaException {

    	final AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"source"});
        String str = atts.getValue("", "source");
        // An absent source is accepted; only a present value that fails the anyURI check is
        // reported.
        if (str!=null && !AnyURIValue.isValidURI(str)) {
            error("Value of source attribute must be a valid anyURI value");
        }
        // check the value is a valid xml:lang
        str = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (str != null) {
            // The value is converted to the built-in language type using the configuration's name
            // checker, and a ValidationFailure result, not an exception, marks it invalid.
            if (StringValue.convertStringToBuiltInType(str, BuiltInAtomicType.LANGUAGE, getConfiguration().getNameChecker()) instanceof ValidationFailure) {
                error("Value of xml:lang attribute is not a valid language code");
            }
        }


    }

    public void validate(SchemaCompiler compiler) {
        // no action
    }

    public void validateSubtree(SchemaCompiler compiler) {
        // no action
    }

}
