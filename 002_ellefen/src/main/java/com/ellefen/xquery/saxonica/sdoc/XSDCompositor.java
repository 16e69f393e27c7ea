/*
 * Turns an all, choice or sequence element into a model group wrapped in a particle that carries
 * its occurrence bounds. prepareAttributes picks the group kind from the element's own name, reads
 * minOccurs and maxOccurs, and checks them against each other and against XML Schema 1.0 limits.
 * validate checks which children may appear and where an annotation may sit, and postValidate adds
 * each child's particle to the group in document order. Parents fetch the result through
 * getModelGroupParticle, so prepareAttributes must run before they read it.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.AllModelGroup;
import com.ellefen.xquery.saxonica.schema.ChoiceModelGroup;
import com.ellefen.xquery.saxonica.schema.ElementParticle;
import com.ellefen.xquery.saxonica.schema.ElementWildcard;
import com.ellefen.xquery.saxonica.schema.ModelGroup;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SequenceModelGroup;
import com.ellefen.xquery.saxon.om.StandardNames;

public class XSDCompositor extends SchemaElement {

	private ModelGroup modelGroup = null;
	private ModelGroupParticle particle = null;

	/**
	 * Method prepareAttributes
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void prepareAttributes() throws SchemaException {
		AttributeCollection atts = getAttributeList();
		allowAttributes(atts, new String[] { "id", "maxOccurs", "minOccurs", });

		// The group kind follows the element name; any other name reports an error and returns
		// with both fields still null.
		switch (getFingerprint()) {
		case StandardNames.XS_ALL: // xs:all
			modelGroup = new AllModelGroup();
			break;
		case StandardNames.XS_CHOICE: // xs:choice
			modelGroup = new ChoiceModelGroup();
			break;
		case StandardNames.XS_SEQUENCE: // xs:sequence
			modelGroup = new SequenceModelGroup();
			break;
		default:
			error("Invalid compositor element name: " + Err.wrap(getLocalPart(), 1));
			return;
		}
		modelGroup.setLocator(this);
		particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
		particle.setTarget(modelGroup);

		NodeInfo parent = getParent();

		String maxOccurs = atts.getValue("", "maxOccurs");
		if (maxOccurs != null) {
			// Inside a group definition, all and choice may not carry occurrence attributes, while
			// sequence is not checked here; the value is still parsed and stored after the error.
			if (parent.getFingerprint() == StandardNames.XS_GROUP) { // within xs:group
				if (modelGroup instanceof AllModelGroup) {
					error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
				}
				if (modelGroup instanceof ChoiceModelGroup) {
					error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
				}
			}
			int maxVal = processMaxOccurs(maxOccurs);
			particle.setMaxOccurs(maxVal);
		}
		String minOccurs = atts.getValue("", "minOccurs");
		if (minOccurs != null) {
			if (parent.getFingerprint() == StandardNames.XS_GROUP) { // within xs:group
				if (modelGroup instanceof AllModelGroup) {
					error("Cannot specify 'minOccurs' on an 'all' compositor within a group");
				}
				if (modelGroup instanceof ChoiceModelGroup) {
					error("Cannot specify 'minOccurs' on a 'choice' compositor within a group");
				}
			}
			int minVal = processMinOccurs(minOccurs);
			particle.setMinOccurs(minVal);
		}

		// check the values for consistency; -1 means unbounded
		int max = particle.getMaxOccurs();
		if (max != -1) {
			// For example, minOccurs 3 with maxOccurs 2 is rejected, while with maxOccurs
			// unbounded the comparison is skipped.
			if (particle.getMinOccurs() > max) {
				error("maxOccurs must not be less than minOccurs");
			}
		}

		// Under XML Schema 1.0 an all group must have maxOccurs exactly 1 and minOccurs 0 or 1; a
		// failure returns before processId, so the id attribute is not processed.
		if (modelGroup instanceof AllModelGroup && (getXSDSchema().getSchemaCompiler()).getLanguageVersion() == Configuration.XSD10) {
			int max2 = particle.getMaxOccurs();
			if (max2 != 1) {
				invalidAttributeValue("maxOccurs", max2 == -1 ? "unbounded" : max2 + "", "Must be 1");
				return;
			}
			if (particle.getMinOccurs() > 1) {
				invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be 0 or 1");
				return;
			}
		}

		processId();
	}

	/**
	 * Method getModelGroup
	 * 
	 * @return ModelGroup
	 */
	public ModelGroup getModelGroup() {
		return modelGroup;
	}

	/**
	 * Method getModelGroupParticle
	 * 
	 * @return ModelGroupParticle
	 */
	public ModelGroupParticle getModelGroupParticle() {
		return particle;
	}

	/**
	 * Method validate
	 * 
	 * @param sc
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void validate(SchemaCompiler sc) throws SchemaException {
		// foundElement and foundModelGroup record whether content has been seen, so a later
		// annotation is reported as out of place, while foundAnnotation catches a second
		// annotation.
		boolean foundElement = false;
		boolean foundModelGroup = false;
		boolean foundAnnotation = false;

		// child axis
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
			NodeInfo node = (NodeInfo) iter.next();
			if (node == null) {
				break;
			} else
				switch (node.getFingerprint()) {
				case StandardNames.XS_ANNOTATION: // xs:annotation

					if (foundElement || foundModelGroup) {
						mustBeFirstElement("annotation");
					}
					if (foundAnnotation) {
						duplicateElement("annotation");
					}
					foundAnnotation = true;
					break;

				case StandardNames.XS_ELEMENT: // xs:element
					foundElement = true;
					break;

				case StandardNames.XS_SEQUENCE: // xs:sequence
				case StandardNames.XS_CHOICE: // xs:choice
					if (modelGroup instanceof AllModelGroup) {
						illegalElement(node);
					}
					foundModelGroup = true;
					break;

				case StandardNames.XS_ANY: // xs:any
					// Wildcards are barred from an all group only under XML Schema 1.0.
					if (modelGroup instanceof AllModelGroup && sc.getLanguageVersion() == Configuration.XSD10) {
						illegalElement(node);
					}
					break;

				case StandardNames.XS_GROUP: // xs:group
					if (modelGroup instanceof AllModelGroup) {
						illegalElement(node);
					}
					foundModelGroup = true;
					break;

				default:
					// Any child without a case above, including a nested all or an attribute
					// declaration, is illegal in a compositor.
					illegalElement(node);
				}
		}
	}

	/**
	 * Method postValidate
	 * 
	 * @param sc
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void postValidate(SchemaCompiler sc) throws SchemaException {
		// child axis
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
			// Reads the particles built by each child's own processing, so those children must
			// already be prepared; annotations fall through without being added.
			NodeInfo particle = (NodeInfo) iter.next();
			if (particle == null) {
				break;
			} else
				switch (particle.getFingerprint()) {
				case StandardNames.XS_ALL: // xs:all
				case StandardNames.XS_CHOICE: // xs:choice
				case StandardNames.XS_SEQUENCE: // xs:sequence
					ModelGroupParticle mp = ((XSDCompositor) particle).getModelGroupParticle();
					modelGroup.addParticle(mp);
					break;

				case StandardNames.XS_ELEMENT: // xs:element
					ElementParticle ep = ((XSDElement) particle).getElementParticle();
					// Under XML Schema 1.0 each element in an all group may occur at most once; -1
					// for unbounded is tested separately because it would pass the greater-than-1
					// test.
					if (modelGroup instanceof AllModelGroup && sc.getLanguageVersion() == Configuration.XSD10) {
						if (ep.getMinOccurs() > 1) {
							error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
						}
						if (ep.getMaxOccurs() > 1 || ep.getMaxOccurs() == -1) {
							error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
						}
					}
					modelGroup.addParticle(ep);
					break;

				case StandardNames.XS_ANY: // xs:any
					ElementWildcard ew = ((XSDAny) particle).getWildcard();
					modelGroup.addParticle(ew);
					break;

				case StandardNames.XS_GROUP: // xs:group
					ModelGroupParticle mpr = ((XSDGroup) particle).getGroupReference();
					modelGroup.addParticle(mpr);
					break;

				}
		}
	}

}
