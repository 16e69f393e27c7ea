package com.ellefen.xquery.saxonica;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.TransformerFactoryImpl;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.sdoc.SchemaDocument;
import com.ellefen.xquery.saxonica.sdoc.SchemaReader;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * This class is the schema-aware implementation of a TransformerFactory.
 */
public class SchemaAwareTransformerFactory extends TransformerFactoryImpl {

    /**
     * Constructor, creating and holding a SchemaAwareConfiguration object
     */
    public SchemaAwareTransformerFactory() {
        setConfiguration(new SchemaAwareConfiguration());
    }

    public SchemaAwareTransformerFactory(Configuration config) {
        // The supplied configuration must be a SchemaAwareConfiguration; any other Configuration
        // makes this cast throw ClassCastException.
        setConfiguration((SchemaAwareConfiguration)config);
    }

    /**
     * Supply an XSD document to be precompiled
     * @param xsd a Source pointing to a schema document in XSD format
     * @throws TransformerException if the supplied source cannot be parsed as a XSD schema
     */

    public void addSchema(Source xsd) throws TransformerException {
        // Same cast precondition as the constructor: this fails if the held configuration is not
        // schema-aware.
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // No XSD language version is set on this compiler, unlike the command-line validator,
        // which sets one per schema file.
        final SchemaCompiler compiler = config.newSchemaCompiler();
        SchemaDocument reader = SchemaReader.read(xsd, compiler, config.makePipelineConfiguration(), null);
        compiler.validate(reader);
    }

}
