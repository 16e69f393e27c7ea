package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.AugmentedSource;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.CommentStripper;
import com.ellefen.xquery.saxon.event.LocationCopier;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.event.Stripper;
import com.ellefen.xquery.saxon.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.om.AllElementStripper;
import com.ellefen.xquery.saxon.om.Axis;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.DocumentImpl;
import com.ellefen.xquery.saxon.tree.TreeBuilder;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
* SchemaReader reads a Schema document and creates a SchemaDocument structure.
*/

public abstract class SchemaReader {

	/**
	* Private constructor
	*/

	private SchemaReader() {}

	/**
	* Get the source of a schema document
	* @param base The system ID of the referencing document, used as the base for expanding relative URIs
	* @param schemaId The URI of the schema document to be loaded.
	* @param pipe The pipeline configuration
	* @param targetNamespace the target namespace of the schema document
	* @return a Source containing the entire document. Returns null if the resolver returns no source.
	* @throws SchemaException if a failure occurs reading the schema resource
	*/

	public static Source getSource(String base,
								 String schemaId,
								 PipelineConfiguration pipe,
								 String targetNamespace) throws SchemaException {
		try {
			// The resolver takes an array, so the single location is wrapped in an array of length
			// 1.
			String[] s = new String[1];
			s[0] = schemaId;
			Source[] sources = pipe.getSchemaURIResolver().resolve(targetNamespace, base, s);
			// No source from the resolver means null is returned, not an exception.
			if (sources.length == 0) {
				return null;
			}
			// More than one source is rejected with an unchecked exception, not a SchemaException.
			if (sources.length != 1) {
				throw new UnsupportedOperationException(
						"SchemaURIResolver is currently restricted to return one source for each schemaLocation");
			}
			return sources[0];
		} catch (XPathException err) {
			throw new SchemaException(err);
		}
	}

	/**
	* Get the source of an array of schema documents
	* @param base The system ID of the referencing document, used as the base for expanding relative URIs
	* @param schemaIds The URIs of the schema documents to be loaded.
	* @param pipe The pipeline configuration
	* @param targetNamespace the target namespace of the schema document
	* @return the array of Source objects returned by the schema URI resolver
	* @throws SchemaException if a failure occurs reading the schema resource
	*/

	public static Source[] getSources(String base,
								 String[] schemaIds,
								 PipelineConfiguration pipe,
								 String targetNamespace) throws SchemaException {
		try {
			// The resolver's array is returned as is. It may be of a different length than
			// schemaIds.
			return pipe.getSchemaURIResolver().resolve(targetNamespace, base, schemaIds);
		} catch (XPathException err) {
			throw new SchemaException(err);
		}
	}

    /**
     * Read a schema document from a specified Source.
    * @param source contains the complete document
    * @param compiler The compilation environment for the schema
    * @param pipe the PipelineConfiguration
    * @param includedBy The element that directly included or imported the document containing this URI
    * (null for the toplevel)
    * @return the SchemaDocument built from this source
     * @throws SchemaException if a failure occurs reading or parsing the schema resource, or if errors
     * were found while processing the schema
    */

	public static SchemaDocument read(Source source,
								 SchemaCompiler compiler,
								 PipelineConfiguration pipe,
								 SchemaElement includedBy) throws SchemaException {

		// When timing is on, the start and finish of each load are written to System.err.
		boolean timing = pipe.getConfiguration().isTiming();
		if (timing) {
			System.err.println("Loading schema document " + source.getSystemId());
		}

		// processModule throws if the document has no element. This makes the first element child
		// below non-null.
		SchemaDocument sdoc = processModule(source, compiler, pipe, includedBy);
		// first element child of the document node
		NodeInfo rootElement = (NodeInfo)
		    sdoc.getDocument().iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(1)).next();

		// The root element's class is decided by SchemaNodeFactory from its name, so this test
		// checks the element name.
		if (! (rootElement instanceof XSDSchema)) {
			SchemaException err = new SchemaException("Outermost element of schema document must be xs:schema");
			ExpressionLocation loc = new ExpressionLocation();
			loc.setSystemId(source.getSystemId());
			loc.setLineNumber(rootElement.getLineNumber());
			err.setLocator(loc);
			// report the error to the error listener before throwing it
			try {
				// Any exception from the error listener is ignored, so the SchemaException below
				// is always the one thrown.
				pipe.getErrorListener().fatalError(err);
			} catch (TransformerException e) {
				// no action
			}
			throw err;
		}

		// The compiler is given the pipeline and the document's system id before attribute
		// processing and subtree validation run.
		compiler.setPipelineConfiguration(pipe);
		compiler.setBeingRead(source.getSystemId());

		((XSDSchema)rootElement).processAllAttributes();

		((XSDSchema)rootElement).validateSubtree(compiler);

		// The document is marked as read before its errors are counted. A document with errors is
		// still recorded against its system id.
		compiler.markAsRead(source.getSystemId(), (XSDSchema)rootElement);

		int errors = ((XSDSchema)rootElement).getErrorCount();
		if (errors > 0) {
		    // For example, 1 error gives "One error was found while processing the schema", and 3
		    // errors give "3 errors were found ...".
		    String msg = (errors==1 ? "One error was" : (errors + " errors were"));
		    throw new SchemaException(msg + " found while processing the schema");
		}

		if (timing) {
			System.err.println("Finished loading schema document " + source.getSystemId());
		}

		return sdoc;
	}


    /**
     * Parse a schema document into a tree of schema elements
    * @param source the schema document to be parsed
    * @param compiler The SchemaCompiler used to store the components to be read
    * @param pipe The pipeline configuration
    * @param includedBy the schema element (xs:include or xs:import) which is causing this
     * schema document to be loaded, or null if there is no including element
     * @throws SchemaException if a failure occurs reading or parsing the schema resource
    */

	private static SchemaDocument processModule(Source source,
											 SchemaCompiler compiler,
		  									 PipelineConfiguration pipe,
		  									 SchemaElement includedBy) throws SchemaException {

		// strip all whitespace-only text nodes

		Stripper stripper = new AllElementStripper();

		SchemaNodeFactory snf = new SchemaNodeFactory(compiler, pipe, includedBy);

		// Line numbering is on, so each element built through SchemaNodeFactory gets a real line
		// number for error messages.
		TreeBuilder builder = new TreeBuilder();
		builder.setPipelineConfiguration(pipe);
		builder.setSystemId(source.getSystemId());
		builder.setNodeFactory(snf);
		builder.setLineNumbering(true);
		stripper.setUnderlyingReceiver(builder);

		// a comment stripper which throws away any comment nodes

		CommentStripper commentStripper = new CommentStripper();
		// Events flow: source, then the optional LocationCopier, then CommentStripper, then
		// AllElementStripper, then TreeBuilder. Comments are removed before whitespace-only text
		// is stripped.
		commentStripper.setUnderlyingReceiver(stripper);

		ProxyReceiver r = commentStripper;

		if (source instanceof NodeInfo) {
			// If parsing a node already in a tree, allow line numbers to be copied across
			String baseURI = ((NodeInfo)source).getBaseURI();
			// A node already in a tree may have a base URI that differs from the Source's system
			// id. The base URI wins for the built document.
			if (!baseURI.equals(source.getSystemId())) {
				builder.setSystemId(baseURI);
			}
			LocationCopier copier = new LocationCopier(commentStripper);
			// This changes the shared PipelineConfiguration, so the builder is given the pipeline
			// again to pick up the copier as location provider.
			pipe.setLocationProvider(copier);
			builder.setPipelineConfiguration(pipe);
			r = copier;
		}

        Configuration config = pipe.getConfiguration();

		AugmentedSource aSource = AugmentedSource.makeAugmentedSource(source);
        DocumentImpl newdoc;
        try {
            Sender sender = new Sender(pipe);
		    aSource.setSchemaValidationMode(3);
	        // On the Java platform, when the Source carries no XMLReader, the configuration's
	        // style parser is borrowed for this parse and handed back after sending.
	        if (Configuration.getPlatform().isJava() && (aSource.getXMLReader()==null)) {
                XMLReader parser = config.getStyleParser();
			    aSource.setXMLReader(parser);
			    sender.send(aSource, r);
                config.reuseStyleParser(parser);
		    } else {
			    sender.send(aSource, r);
		    }
		    newdoc = (DocumentImpl)builder.getCurrentRoot();
		    // The root is captured before reset, so the builder's state is cleared without losing
		    // the new document.
		    builder.reset();
		} catch (XPathException err) {
            // Errors are unwrapped through XPathException, then SAXParseException, to the
            // innermost cause. A SchemaException raised during tree building is rethrown
            // unchanged. Other causes are wrapped.
            Throwable err2 = err.getException();
            if (err2 != null) {
                if (err2 instanceof SAXParseException) {
                    Throwable err3 = ((SAXParseException)err2).getException();
                    if (err3 != null) {
                        if (err3 instanceof SchemaException) {
                            throw (SchemaException)err3;
                        }
                        if (err3 instanceof RuntimeException) {
                            err3.printStackTrace();
                        }
                        throw new SchemaException(err3);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (err2 instanceof SchemaException) {
                    throw (SchemaException)err2;
                } else {
                    throw new SchemaException(err2);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // The source is closed on both success and failure, but only when it asks to be closed
            // after use.
            if (aSource.isPleaseCloseAfterUse()) {
                aSource.close();
            }
        }

        // Covers an input that parses but contains no element.
        if (newdoc.getDocumentElement() == null) {
			throw new SchemaException("Schema document is empty or absent");
		}

		return new SchemaDocument(newdoc);
	}

}
