/*
 * Builds a UserComplexType from a complexType element in three steps that must run in order.
 * prepareAttributes creates the type, names it or registers it as anonymous, and applies mixed,
 * abstract, block and final, taking the schema defaults for the last two. validate checks the
 * children against the state tables and decides between simple and complex content. postValidate
 * sets the base type and then, through assembleParticles, attaches each child's particle,
 * attributes, wildcard and assertions; when the parent is a redefine element, it first renames the
 * earlier definition of the same type and derives this one from it.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.AttributeGroupReference;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.ElementParticle;
import com.ellefen.xquery.saxonica.schema.ModelGroupParticle;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.UserDefinedType;
import com.ellefen.xquery.saxon.om.StandardNames;

public class XSDComplexType extends SchemaElement {

	private UserComplexType complexType = null;
	private boolean isRedefinition;

	/**
	 * Method prepareAttributes
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public void prepareAttributes() throws SchemaException {
		PreparedSchema schema = getSchema();

		complexType = new UserComplexType(schema.getConfiguration(), this);

		// Fixed here and read again by validate and postValidate, which apply different rules to
		// redefinitions.
		isRedefinition = getParent() instanceof XSDRedefine;

		AttributeCollection atts = getAttributeList();

		// Only a top-level type may carry abstract, block, final and name, and it must carry a
		// name; a local type may have only id and mixed.
		if (isTopLevel()) {

			allowAttributes(atts, new String[] { "abstract", "block", "final", "id", "mixed", "name", });
			requireAttribute(atts, "name");
		} else {

			allowAttributes(atts, new String[] { "id", "mixed", });
		}

		// Saxon debug attribute on the complex type
		String tHash = atts.getValue("http://saxon.sf.net/", "debug");
		// Accepts true or 1 after trimming; any other value is ignored and the flag keeps its
		// default.
		if (tHash != null) {
			tHash = Whitespace.trim(tHash);
			if ("true".equals(tHash) || "1".equals(tHash)) complexType.setSaxonDebug(true);
		}

		processId();

		String name = atts.getValue("", "name");
		name = Whitespace.trim(name);

		if (name != null) {
			int typeCode;
			try {
				typeCode = getNameCode(name, 1);
			} catch (SchemaException err) {
				// On a bad name the fallback code 574 and a generated name let processing go on;
				// since 574 masked is at most 1023, the duplicate test below never fires for it.
				typeCode = 574;
				name = "invalid-complex-type-definition-" + hashCode();
				error(err.getMessage());
			}
			complexType.setNameCode(typeCode);

			// fingerprint part of the name code
			typeCode = typeCode & 0xFFFFF;

			// A redefinition reuses the name of an existing type, so it is exempt; otherwise a
			// fingerprint already in the schema is reported as a duplicate, but only above 1023.
			if (!isRedefinition) {
				if (schema.getSchemaType(typeCode) != null && typeCode > 1023) {
					duplicate("type", name);
				}
			}

		} else {
			// An unnamed type gets a generated code and is registered in the schema's list of
			// anonymous types.
			int um = allocateAnonymousTypeCode();
			complexType.setNameCode(um);
			schema.addAnonymousType(complexType);
		}

		// Only true, 1, false or 0 are accepted after trimming. When the attribute is absent, the type
		// keeps its default.
		String mixed = atts.getValue("", "mixed");
		mixed = Whitespace.trim(mixed);
		if (mixed != null) {
			if (mixed.equals("true") || mixed.equals("1")) {
				complexType.setMixed(true);
			} else if (mixed.equals("false") || mixed.equals("0")) {
				complexType.setMixed(false);
			} else {
				invalidAttributeValue("mixed", mixed, "Must be true(1) or false(0)");
			}
		}

		String isAbstract = atts.getValue("", "abstract");
		isAbstract = Whitespace.trim(isAbstract);
		if (isAbstract != null) {
			if (isAbstract.equals("false") || isAbstract.equals("0")) {
				complexType.setAbstract(false);
			} else if (isAbstract.equals("true") || isAbstract.equals("1")) {
				complexType.setAbstract(true);
			} else {
				invalidAttributeValue("abstract", isAbstract, "Must be true(1) or false(0)");
			}
		}

		// Without block or final the values come from the enclosing schema's defaults; an explicit
		// attribute is parsed and replaces the default entirely.
		String block = atts.getValue("", "block");
		if (block == null) {
			complexType.setBlock(getXSDSchema().getBlockDefault());
		} else {
			int prohibitions = parseFinalOrBlock("block", block, 3);
			complexType.setBlock(prohibitions);
		}

		String fin = atts.getValue("", "final");
		if (fin == null) {

			complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
		} else {
			int prohibitions = parseFinalOrBlock("final", fin, 3);
			complexType.setFinalProhibitions(prohibitions);

		}
	}

	/**
	 * Method getComplexType
	 * 
	 * @return UserComplexType
	 * 
	 * @throws com.ellefen.xquery.saxon.type.SchemaException
	 */
	public UserComplexType getComplexType() throws SchemaException {
		return complexType;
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

		boolean foundSimpleContent = false;
		boolean foundComplexContent = false;
		// Complex content is the default; a simpleContent child flips both flags, and if several
		// content children appear, the last one in document order decides.
		complexType.setComplexContent(true);

		// child axis
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
			NodeInfo node = (NodeInfo) iter.next();
			if (node == null) {
				break;
			} else if (node.getFingerprint() == StandardNames.XS_SIMPLE_CONTENT) { // xs:simpleContent
				foundSimpleContent = true;
				complexType.setSimpleContent(true);
				complexType.setComplexContent(false);
			} else if (node.getFingerprint() == StandardNames.XS_COMPLEX_CONTENT) { // xs:complexContent
				foundComplexContent = true;
				complexType.setSimpleContent(false);
				complexType.setComplexContent(true);
			} else if (node.getFingerprint() == StandardNames.XS_ASSERT) { // xs:assert
				// Assert only allowed with 1.1 version
				if (sc.getLanguageVersion() == Configuration.XSD10) {
					error("Assertions require XML Schema 1.1 to be enabled");
				}
			}
		}
		// A redefinition must contain simpleContent or complexContent, since postValidate makes
		// the earlier definition the base of this one.
		if (isRedefinition && !foundSimpleContent && !foundComplexContent) {
			error("A redefined complex type must be derived by extension or restriction");
		}
	}

	// Content model state machine; terms are element fingerprints
	private static final int[] state0terms = { 589, 623, 636, 583, 588, 585, 624, 582, 587, 600, 592, };
	private static final int[] state0targets = { 2, 2, 3, 6, 5, 4, 1, 2, 5, 2, 1, };
	private static final int[] state1terms = {};
	private static final int[] state1targets = {};
	private static final int[] state2terms = { 636, 585, 587, 588, };
	private static final int[] state2targets = { 3, 4, 5, 5, };
	private static final int[] state3terms = { 636, };
	private static final int[] state3targets = { 3, };
	private static final int[] state4terms = { 636, };
	private static final int[] state4targets = { 3, };
	private static final int[] state5terms = { 636, 585, 587, 588, };
	private static final int[] state5targets = { 3, 4, 5, 5, };
	private static final int[] state6terms = { 589, 623, 636, 588, 585, 624, 582, 587, 600, 592, };
	private static final int[] state6targets = { 2, 2, 3, 5, 4, 1, 2, 5, 2, 1, };
	/**
	 * Row N of stateTerms is state N and pairs index by index with row N of stateTargets; for
	 * example, from state 0 term 624 or 592 leads to state 1, which has no outgoing terms.
	 */
	private static final int[][] stateTerms = { state0terms, state1terms, state2terms, state3terms, state4terms,
			state5terms, state6terms, };
	private static final int[][] stateTargets = { state0targets, state1targets, state2targets, state3targets,
			state4targets, state5targets, state6targets, };

	/**
	 * Method isFinalState
	 * 
	 * @param state
	 * 
	 * @return boolean
	 */
	protected boolean isFinalState(int state) {
		// Every state, including the initial state 0 and the term-less state 1, is reported as
		// final.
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
		// If this is a redefinition of a complex type, then set up the type to be derived from a copy
		// of its previous self.

		if (isRedefinition) {
			// The redefining schema supplies the earlier definition, and the redefined schema is
			// where both the renamed earlier type and this new one are registered.
			PreparedSchema redefiningSchema = ((XSDRedefine) getParent()).getExternalSchema();
			PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
			// In a redefinition the base must name the type itself, for example a type item
			// deriving from item.
			if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
				error("A redefined complex type must be based on the type with the same name");
			}

			UserDefinedType prevv = (UserDefinedType) redefiningSchema.getSchemaType(complexType.getFingerprint());

			if (prevv == null) {
				// we tried to redefine a type that isn't there....
				error("Cannot redefine complex type " + Err.wrap(complexType.getName()) + " because it is not present in the redefined schema");
				return;
			}

			if (prevv instanceof SimpleType) {
				error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
			}

			// Allocate a new name code for the "previous" type
			String uri = getXSDSchema().getTargetNamespace();
			NamePool str = getNamePool();
			String oldName = str.getLocalName(complexType.getFingerprint());
			// The earlier definition gets a fresh name made of its local name, an underscore and
			// this type's hashCode, in the target namespace with the same prefix; for item with
			// hashCode 42 this gives item_42.
			String localName = oldName + '_' + complexType.hashCode();

			int newNameCode = str.allocate(str.getPrefix(complexType.getNameCode()), uri, localName);
			newNameCode &= 0xFFFFF;
			prevv.setNameCode(newNameCode);

			TypeReference prevRef = new TypeReference(newNameCode, complexType.getConfiguration(), this);
			complexType.setBaseTypeReference(prevRef); // this is the equivalent of
			// setting the base type on the thing being derived

			redefinedSchema.addType(prevv);

			// This type keeps the original fingerprint, so lookups by the old name find the
			// redefinition, while the earlier type stays reachable under its generated name.
			redefinedSchema.addType(complexType);

			if (complexType.isSimpleContent()) {
				// A locally defined simple content type is also based on the previous type.

				SimpleType contentType = (SimpleType) complexType.getSimpleContentTypeReference().getTarget();
				// Only a content type that is a SimpleTypeDefinition is rebased onto the earlier
				// type and registered; a content type of any other class is left as it is.
				if (contentType instanceof SimpleTypeDefinition) {
					((SimpleTypeDefinition) contentType).setBaseTypeReference(prevRef);

					redefinedSchema.addType(contentType);
				}

			}

		} else {
			// default base type is xs:anyType
			if (complexType.getBaseTypeReference() == null) {
				// Used only when no child element has set a base reference; the target is attached
				// at once.
				TypeReference baseTypeRef = new TypeReference(572, complexType.getConfiguration(), this);
				baseTypeRef.setTarget(AnyType.getInstance());
				complexType.setBaseTypeReference(baseTypeRef);
			}

			// Self-derivation is an error except for the type whose fingerprint is XS_ANY_TYPE.
			if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() && complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
				error("A complex type must not be based on itself");
			}
		}

		assembleParticles();
	}

	/**
	 * Like the restriction element's postValidate, but it also accepts a direct xs:element child;
	 * children are taken in document order, and those without a case, such as annotation,
	 * simpleContent or complexContent, are skipped.
	 */
	private void assembleParticles() throws SchemaException {
		// child axis
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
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

				case StandardNames.XS_ELEMENT: // xs:element
					ElementParticle ep = ((XSDElement) particle).getElementParticle();
					complexType.setParticle(ep);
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

					complexType.addAssertion(((XSDAssert) particle).getAssertion());

					break;

				}
		}
	}
}
