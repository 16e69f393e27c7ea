package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

/**
	Class representing an xs:import definition (within a schema)
*/

public class XSDImport extends AnnotationParent {

	private PreparedSchema importedSchema;

    public XSDImport() {
    }


	/**
	 * Resolves the schema location, rejects importing the importing schema's own namespace, skips
	 * imports that are already being read, then reads and registers the imported schema.
	 */
	public void prepareAttributes() throws SchemaException {
		AttributeCollection atts = getAttributeList();
		allowAttributes(atts, new String[] {"id", "namespace", "schemaLocation"});
		// processId runs before any early return, so the id is always processed.
		processId();

        String location = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");
        if (location==null && namespace==null) {
			// "It is not an error for both of these attributes to be absent.
			// It allows schema-aware processors to do nothing more than note the
			// availability of a namespace for use in QNames without provoking an error."
			return;
        }

		XSDSchema importingSchema = getXSDSchema();
		SchemaAwareConfiguration config = (SchemaAwareConfiguration)(getConfiguration());
		SchemaCompiler sc = importingSchema.getSchemaCompiler();

		// An absent namespace means no namespace, and the empty string is used from here on.
		if (namespace == null) {
			namespace = "";
		}

		Source source = null;
		String base = getBaseURI();
		if (location != null) {
    		source = SchemaReader.getSource(base, location, sc.getPipelineConfiguration(), namespace);
		}

		// handle invalid imports

		if (namespace.equals(importingSchema.getTargetNamespace())) {
			error("The 'namespace' attribute in the 'import' element cannot be the same as the 'targetNamespace' of the containing schema");
			return;
		}

		// Check to see if this namespace already exists

		if (source == null) {
			// import this namespace
		} else if (sc.isBeingRead(source.getSystemId())) {
		    // a recursive import; don't do it again
			return;
		} else {
			XSDSchema impSchema = sc.getExistingSchemaDocument(source.getSystemId(), namespace);
			if (impSchema != null) {
				importedSchema = impSchema.getSchema();
			}
		}

		// Only status 1 continues. Every other status returns with importedSchema as found so far.
		int status = config.getNamespaceStatus(namespace);
		if (status == 2) {
			// ignore this instruction to import the schema
			return;
		} else if (status != 1) {
			return;
		}

		// handle automatic imports of predefined namespaces

		if (location == null) {
			// The XML namespace schema is built in and needs no location. Any other namespace
			// without a location gets a warning and an empty single-namespace schema.
			if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
				importedSchema = XMLNamespaceSchema.buildSchema(config);
				config.addSchema(importedSchema);
			} else {
				warning("Cannot locate a schema for namespace " + namespace);
				importedSchema = new SingleNamespaceSchema((SchemaAwareConfiguration)getConfiguration(), namespace);
			}
			return;
		}

		// OK, now we try and read the schema. If this fails with an I/O error, we can proceed
		// but with warnings; otherwise we produce errors and the imported schema will not
		// be used in validating the importing schema.

		boolean valid = false;
		SchemaDocument schemaDoc;
		try {
			PipelineConfiguration psInfo = getSchemaNodeFactory().getPipelineConfiguration();
			schemaDoc = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), psInfo, null);

			XSDSchema newSchema = schemaDoc.getXSDSchema();
			int nerrs = schemaDoc.getXSDSchema().getErrorCount();
			importedSchema = newSchema.getSchema();
			valid = (nerrs==0);

		} catch (SchemaException err) {
			// An I/O failure is only a warning, while other failures are errors. In both cases an
			// empty SingleNamespaceSchema is used, so importedSchema is not null.
			Throwable e = err.getException();
			if (e instanceof IOException) {
				warning("Imported schema document " + location + " cannot be located: " +
					e.getClass().getName() + " (" + e.getMessage() + ")");
			} else {
				error("Failed to process imported schema document: " +
					err.getMessage());
			}
			importedSchema = new SingleNamespaceSchema((SchemaAwareConfiguration)getConfiguration(), namespace);
			return;
		}

        // Any schema already registered for this namespace is removed before the validity check.
        config.removeSchema(namespace);

		if (!valid) {
			// An imported document with errors aborts with an exception rather than a reported
			// error.
			throw new SchemaException("Imported schema is invalid");
		}

		String actualNamespace = schemaDoc.getTargetNamespace();
		if (importingSchema.getTargetNamespace().equals(actualNamespace)) {
			error("The targetNamespace of the imported schema must not be the same as the targetNamespace of the importing schema");
		}
		if (!namespace.equals(actualNamespace)) {
			error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
		}

        try {
        	config.addSchema(importedSchema);
        } catch (TransformerConfigurationException ce) {
        	// A configuration failure here is rethrown unchecked as an AssertionError.
        	throw new AssertionError(ce);
       	}
	}

	public PreparedSchema getImportedSchema() {
		return importedSchema;
	}

	/**
	 * Returns the namespace attribute text, or the empty string when it is absent, whatever the
	 * imported schema declares.
	 */
	public String getTargetNamespace() {
		String namespace = getAttributeList().getValue("", "namespace");
		return (namespace==null ? "" : namespace);
	}
}
