package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.event.LocationProvider;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.om.AttributeCollectionImpl;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.tree.ElementImpl;
import com.ellefen.xquery.saxon.tree.NodeFactory;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.HashMap;

/**
* SchemaNodeFactory is responsible for creating the representation of a Schema document as a tree of elements.
* The elements are specialised according to the kind of schema component they represent.
*/

public class SchemaNodeFactory implements NodeFactory {

	/**
	 * Kept after construction and handed back to parser call-backs through
	 * getPipelineConfiguration.
	 */
	private PipelineConfiguration pipe;
	private SchemaCompiler compiler;
	private SchemaAwareConfiguration config;
	/**
	 * One factory is built per parsed document, so id values need only be unique within a single
	 * schema document.
	 */
	private HashMap idTable = new HashMap(32);		// used to verify id attributes have unique values
	/**
	 * Passed to every xs:schema element this factory creates, so its errors can name the document
	 * that referenced this one.
	 */
	private SchemaElement referrer;

/**
* Initialise the NodeFactory process
* @param compiler the SchemaCompiler. The SchemaCompiler and pipeline configuration are set before parsing the schema document.
* @param pipe The PipelineConfiguration, used to give access to the XML reader or parser that invokes this
* NodeFactory as a call-back
* @param referrer The document (e.g. another schema document) that directly references this one. Used to
* generate useful error messages.
*/

public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
	this.compiler = compiler;
	this.pipe = pipe;
	// The pipeline's configuration must be a SchemaAwareConfiguration; any other kind fails here
	// with a ClassCastException.
	config = (SchemaAwareConfiguration)pipe.getConfiguration();
	this.referrer = referrer;
}

/**
* Get the pipeline configuration supplied when this factory was created.
*/

public PipelineConfiguration getPipelineConfiguration() {
	return pipe;
}

/**
* Get the compiler
* @return the SchemaCompiler that started the parsing job
*/

public SchemaCompiler getSchemaCompiler() {
	return compiler;
}

/**
* Add a node to the tree representation of the document under construction.
* <p>This method is defined in the NodeFactory interface.</p>
*/

public ElementImpl makeElementNode(NodeInfo parent,
									int nameCode,
									int typeCode,
									AttributeCollectionImpl attlist,
									int[] namespaces,
									int nscount,
									LocationProvider locationProvider,
									int locationId,
									int sequenceNumber) {
	String baseURI = null;
	// Line and column stay at -1 when no LocationProvider is supplied.
	int line = -1;
	int column = -1;
	if (locationProvider != null) {
		baseURI = locationProvider.getSystemId(locationId);
		line = locationProvider.getLineNumber(locationId);
		column = locationProvider.getColumnNumber(locationId);
	}
    // Keeps only the low 20 bits (mask 0xfffff) before choosing the element class. For example,
    // 0x300253 & 0xfffff = 0x00253.
    int localnamecode = nameCode & 0xfffff;
    // The parent's fingerprint is passed so that one element name can map to different classes
    // depending on where it appears.
    SchemaElement e = makeXSDElement(localnamecode, parent.getFingerprint());
    // The factory and namespace declarations are attached before initialise is called, and the
    // location is set last.
    e.setSchemaNodeFactory(this);
    e.setNamespaceDeclarations(namespaces, nscount);
	e.initialise(nameCode, typeCode, attlist, parent, sequenceNumber);
    e.setLocation(baseURI, line, column);
	return e;
}

/**
 * Maps a masked name code to the SchemaElement subclass that represents it. Codes not listed here
 * produce an UnknownElement rather than an error.
 */
private SchemaElement makeXSDElement(int nameCode, int parentcode) {
	int fp = nameCode;
	switch (fp) {
		case 582:
			return new XSDCompositor();
		case 592:
			return new XSDComplexContent();
		case 593:
			return new XSDComplexType();
		case 594: case 586:
			return new XSDDocumentation();			// these have identical structure
		case 587:
			return new XSDAttribute();
		case 585:
			return new XSDAnyAttribute();
		case 583:
			return new XSDAnnotation();
		case 636:
		    return new XSDAssert();
		case 589:
			return new XSDCompositor();
		case 623:
			return new XSDCompositor();
		case 597:
			return new XSDExtension();
		case 595:
			return new XSDElement();
		case 596:
		case 606:
		case 612: case 615:
		case 608: case 609:
		case 613: case 614:
		case 599: case 626:
		case 629: case 617:
		case 531:
			return new XSDFacet();					// shares structure of various facet elements
		case 598: case 622:
			return new XSDFieldOrSelector();
		case 600:
			return new XSDGroup();
		case 588:
			return new XSDAttributeGroup();
		case 602:
			return new XSDImport();
		case 603:
			return new XSDInclude();
		case 604:
			return new XSDIdentityConstraint();
		case 605:
			return new XSDIdentityConstraint();
		case 607:
			return new XSDList();
		case 616:
			return new XSDNotation();
		case 584:
			return new XSDAny();
		case 618:
			return new XSDRedefine();
		// Parent code 625 is the one that produces XSDSimpleType below, and 624 the one that
		// produces XSDSimpleContent. Any other parent gives the complex-content form.
		case 619:
			// the kind of restriction depends on the parent element
			if (parentcode==625) {
				return new XSDSimpleTypeRestriction();
			} else if (parentcode==624) {
				return new XSDSimpleContentRestriction();
			} else {
				return new XSDComplexContentRestriction();
			}
		case 624:
			return new XSDSimpleContent();
		case 625:
			return new XSDSimpleType();
		case 627:
			return new XSDUnion();
		case 628:
			return new XSDIdentityConstraint();
		case 637:
			return new XSDAlternative();
		case 620:
			// Each schema element gets its own SingleNamespaceSchema, created with an empty
			// namespace string. It also gets the compiler and the referrer, which are used in
			// error messages.
			XSDSchema xsdsch = new XSDSchema();
			xsdsch.setSchema(new SingleNamespaceSchema(config, ""));
			xsdsch.setSchemaCompiler(compiler);
			xsdsch.setReferrer(referrer);
			return xsdsch;
		default:
			return new UnknownElement();
	}
}


/**
* Register an ID attribute. The id value must be a valid NCName and must not have been registered before.
* @param id the id value
* @param node the schema document element whose id value is being registered
* @return null if the id is valid and has not previously been registered; otherwise a SchemaException describing the problem
*/
public SchemaException registerId(String id, SchemaElement node) {
	// The NCName check comes first, so an invalid id is never entered in the table.
	if (! node.getConfiguration().getNameChecker().isValidNCName(id)) {
		return new SchemaException("Invalid id value "+Err.wrap(id));
	}
	// Problems are returned, not thrown, so the caller decides how to report them.
	SchemaElement existing = (SchemaElement)idTable.get(id);
	if (existing != null) {
		// When an id is duplicated, the node registered first stays in the table.
		return new SchemaException("Non-unique id value "+Err.wrap(id));
	} else {
		idTable.put(id, node);
		return null;
	}
}

} // end of SchemaNodeFactory
