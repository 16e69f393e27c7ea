/*
 * Handles a restriction element inside complex content by writing its results into the enclosing
 * complex type rather than building a type of its own. prepareAttributes finds that enclosing
 * type, marks it as derived by restriction and records a reference to the type named in base.
 * validate checks the child sequence against the state tables below. postValidate then copies each
 * child's particle, attribute use, attribute group reference, wildcard or assertion into the same
 * type. The complexType field, set only in prepareAttributes, is the state the three steps share,
 * and postValidate does nothing when it was left null.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.Assertion;
import com.ellefen.xquery.saxonica.schema.AttributeGroupReference;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

public class XSDComplexContentRestriction extends SchemaElement {

	private UserComplexType complexType = null;

	/**
	 * Method prepareAttributes
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void prepareAttributes() throws SchemaException {
		try {
			// If no enclosing complex type is found, the error is reported with this element as
			// its location and the method returns with complexType still null, which is what makes
			// postValidate skip its work.
			complexType = getContainingComplexType();
		} catch (SchemaException err) {
			err.setLocator(this);
			error(err);
			return;
		}
		complexType.setDerivationMethodName("restriction");
		complexType.setRestriction(true);

		AttributeCollection atts = getAttributeList();
		allowAttributes(atts, new String[]{
			"base", "id", 
		});

		processId();

		String baseAtt = atts.getValue("", "base");
	

		if (baseAtt != null) {
			int typeCode;
			try {
				// The QName in base is resolved to a fingerprint; an unresolvable name reports its
				// message and leaves the base type unset.
				typeCode = getFingerprint(baseAtt, 0);
			} catch (SchemaException err) {
				error(err.getMessage());
				return;
			}
			
			// The listed codes only add a warning or an error, and processing continues either
			// way, so the base type reference below is still recorded with the same code.
			switch(typeCode)
			{
				// built-in types that are accepted but not interoperable
				case 634:
	        case 633:
					warning("Type " + baseAtt + " is recognized by Saxon but is not interoperable");
					break;	       
				// built-in types that may not be used as a base
				case 632:
	        case 630:
					error("Type " + baseAtt + " cannot be used as a base type");
					break;			
			}
			
			TypeReference baseTypeRef = new TypeReference(typeCode, (SchemaAwareConfiguration)getConfiguration(), this);
			complexType.setBaseTypeReference(baseTypeRef);
		}

	}

	/**
	 * Method validate
	 * 
	 * @param sc
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void validate(SchemaCompiler sc) throws SchemaException {
		checkContentModel(stateTerms, stateTargets);

	}

	// Content model state machine; terms are element fingerprints
	private static final int[] state0terms = { 589, 623, 636, 583, 588, 585, 582, 587, 600, };
	private static final int[] state0targets = { 1, 1, 2, 5, 4, 3, 1, 4, 1, };
	private static final int[] state1terms = { 636, 585, 587, 588, };
	private static final int[] state1targets = { 2, 3, 4, 4, };
	private static final int[] state2terms = { 636, };
	private static final int[] state2targets = { 2, };
	private static final int[] state3terms = { 636, };
	private static final int[] state3targets = { 2, };
	private static final int[] state4terms = { 636, 585, 587, 588, };
	private static final int[] state4targets = { 2, 3, 4, 4, };
	private static final int[] state5terms = { 589, 623, 636, 588, 585, 582, 587, 600, };
	private static final int[] state5targets = { 1, 1, 2, 4, 3, 1, 4, 1, };
	/**
	 * Row N of stateTerms is state N and pairs index by index with row N of stateTargets; for
	 * example, from state 0 term 636 leads to state 2, and state 2 accepts only 636 again, looping
	 * on itself.
	 */
	private static final int[][] stateTerms = { state0terms, state1terms,
			state2terms, state3terms, state4terms, state5terms, };
	private static final int[][] stateTargets = { state0targets, state1targets,
			state2targets, state3targets, state4targets, state5targets, };

	/**
	 * Method isFinalState
	 * 
	 * @param state
	 * 
	 * @return boolean
	 */
	protected boolean isFinalState(int state) {
		// Returns true for every state, including state 0 before any child has been read.
		return true;
	}

	/**
	 * Method postValidate
	 * 
	 * @param sc
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void postValidate(SchemaCompiler sc) throws SchemaException {
		// In the case of a restriction, the content model is assembled here at the level of
		// xsd:restriction.

		if (complexType == null) {
			return;
		}

		// child axis
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
			// Children are visited in document order; each recognized kind is handed to the
			// enclosing complex type, while any child without a case, such as an annotation or an
			// xs:element, falls through the switch unchanged.
			NodeInfo particle = (NodeInfo) iter.next();
			if (particle == null) {
				break;
			} else
				switch (particle.getFingerprint()) {
				case StandardNames.XS_ALL: // xs:all
				case StandardNames.XS_CHOICE: // xs:choice
				case StandardNames.XS_SEQUENCE: // xs:sequence
					complexType.setParticle(((XSDCompositor) particle).getModelGroupParticle());
					break;

				case StandardNames.XS_ATTRIBUTE: // xs:attribute
					AttributeUse au = ((XSDAttribute) particle).getAttributeUse();
					complexType.addAttributeUse(au);
					break;

				case StandardNames.XS_ATTRIBUTE_GROUP: // xs:attributeGroup
					AttributeGroupReference ag = ((XSDAttributeGroup) particle).getAttributeGroupReference();
					complexType.addAttributeGroupReference(ag);
					break;

				case StandardNames.XS_ANY_ATTRIBUTE: // xs:anyAttribute
					AttributeWildcard aw = ((XSDAnyAttribute) particle).getWildcard();
					complexType.setAnyAttribute(aw);
					break;

				case StandardNames.XS_GROUP: // xs:group
					ModelGroupParticle mp = ((XSDGroup) particle).getGroupReference();
					complexType.setParticle(mp);
					break;

				case StandardNames.XS_ASSERT: // xs:assert

					Assertion assertion = ((XSDAssert) particle).getAssertion();

					complexType.addAssertion(assertion);

					break;

				}
		}
	}

}
