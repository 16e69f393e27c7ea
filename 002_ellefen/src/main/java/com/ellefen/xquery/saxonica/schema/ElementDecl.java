/*
 * Models one schema element declaration as the schema compiler builds and checks it. Setters fill
 * in its settings, and setNameCode also puts the declaration into its own substitution-group
 * member set. fixup resolves the head and type references. fixupSubstitutionGroup adds this
 * declaration to the member set of every head above it, and each addition makes the complex types
 * registered through registerComplexTypeUsingThisElement recompile. validate then checks the type,
 * the fixed and default values, derivation from the head, and the type alternatives.
 * makeSchemaNodeTest and serialize read the resulting member set and settings.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pattern.NameTest;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.pattern.SubstitutionGroupTest;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaDeclaration;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import com.ellefen.xquery.saxon.om.StandardNames;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * This class represents a schema element declaration (xs:element)
 */

public class ElementDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent,
		SchemaDeclaration, Term {
	/**
	 * Bit set of blocked derivation methods. serialize reads bit 2 as extension, bit 1 as
	 * restriction and bit 0x10 as substitution, and isValidlySubstitutable refuses any
	 * substitution when 0x10 is set.
	 */
	private int block = 0;
	private UserComplexType containingComplexType = null;
	private List constraints = null;
	private String defaultValue = null;
	/**
	 * Same bit layout as block for extension (2) and restriction (1). It is tested by
	 * allowsDerivation and passed as the forbidden-methods set to checkTypeDerivationIsOK.
	 */
	private int finalProhibitions = 0;
	/**
	 * Holds the value whose string form validateSimpleValue reads; makeFixedValueTyped then
	 * replaces it with the typed value built from that string.
	 */
	private Value fixed = null;
	private boolean global;
	private boolean isAbstract = false;
	/**
	 * -1 means no name has been set, and getName then returns null.
	 */
	private int nameCode = -1;
	private NamespaceResolver namespaceResolver;
	private boolean nillable = false;
	private SimpleComponentReference substitutionGroupOwner = null;
	/**
	 * Once setNameCode has run, holds this declaration plus every declaration that names it as a
	 * direct or indirect head.
	 */
	private Set substitutionGroupMembers;
	private String targetNamespace;
	/**
	 * Null means the declaration's type is xs:anyType, as getType shows; validate may fill it in
	 * from the head's type.
	 */
	private TypeReference typeReference = null;
	/**
	 * Complex types whose compiled content depends on this element's member set; each is
	 * recompiled when a new member is added.
	 */
	private HashSet complexTypesUsingThisElement;
	/**
	 * Created on the first addTypeAlternative, so null means the declaration has no alternatives.
	 */
	private List typeAlternatives = null;

	public ElementDecl(SchemaAwareConfiguration config, boolean global,
			SourceLocator locator) {
		// The member set starts empty; this declaration joins it only when setNameCode is called.
		substitutionGroupMembers = new HashSet(10);
		complexTypesUsingThisElement = new HashSet(20);
		setLocator(locator);
		this.global = global;
		setConfiguration(config);
		constraints = new ArrayList(3);
	}

	public void setNamespaceResolver(NamespaceResolver r) {
		namespaceResolver = r;
	}

	public void addIdentityConstraint(IdentityConstraint ic) {
		// A null constraint is dropped without error.
		if (ic == null)
			return;
		constraints.add(ic);
	}

	public void setContainingComplexType(UserComplexType type) {
		containingComplexType = type;
	}

	public int getBlock() {
		return block;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getSubstitutionGroupExclusions() {
		return finalProhibitions;
	}

	public boolean allowsDerivation(int derivation) {
		// True only when none of the requested method bits are prohibited. For example, with
		// finalProhibitions 2, derivation 2 gives 2 & 2 = 2 and so false, while derivation 1 gives
		// 0 and so true.
		return ((finalProhibitions & derivation) == 0);
	}

	public UserComplexType getContainingComplexType() {
		return containingComplexType;
	}

	public Value getFixedValue() {
		return fixed;
	}

	public Iterator getIdentityConstraints() {
		return constraints.iterator();
	}

	public String getDisplayName() {
		// Passes nameCode straight to the name pool, so it should be called only after
		// setNameCode.
		return getConfiguration().getNamePool().getDisplayName(nameCode);
	}

	public String getName() {
		if (nameCode == -1)
			return null;
		return getConfiguration().getNamePool().getLocalName(nameCode);
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public String getNamespaceURI() {
		return targetNamespace;
	}

	/**
	 * Returns -1 when no type reference exists, even though getType then reports xs:anyType.
	 */
	public int getTypeFingerprint() {
		if (typeReference != null) {
			return typeReference.getFingerprint();
		}
		return -1;
	}

	public SchemaType getType() throws UnresolvedReferenceException {
		if (typeReference == null) {
			return AnyType.getInstance();
		}

		// May throw UnresolvedReferenceException when the reference has no target yet.
		SchemaType type = (SchemaType) typeReference.getTarget();

		// The target may still be a SimpleTypeDefinition; replace it by the simple type it defines.
		if (type instanceof SimpleTypeDefinition) {
			type = ((SimpleTypeDefinition) type).getSimpleType();
			// Stores the unwrapped type back in the reference, so later calls skip the conversion.
			typeReference.setTarget(type);
		}

		return type;
	}

	public int getSubstitutionGroupHead() {
		// -1 signals that the element is not in any substitution group.
		if (substitutionGroupOwner == null) {
			return -1;
		}
		return substitutionGroupOwner.getFingerprint();
	}

	public ComponentReference getSubstitutionGroupOwnerReference() {
		return substitutionGroupOwner;
	}

	public ElementDecl getSubstitutionGroupOwner()
			throws UnresolvedReferenceException {
		if (substitutionGroupOwner != null)
			return (ElementDecl) substitutionGroupOwner.getTarget();
		return null;
	}

	public Set getSubstitutionGroupMembers() {
		return substitutionGroupMembers;
	}

	/**
	 * Synchronized, with registerComplexTypeUsingThisElement, so that adding members and
	 * recompiling dependent types do not interleave. An element that is already a member returns
	 * at once, so repeated calls are harmless.
	 */
	public synchronized void addSubstitutionGroupMember(ElementDecl element,
			SchemaCompiler compiler) throws SchemaException,
			ValidationException {
		if (substitutionGroupMembers.contains(element)) {
			return;
		}

		SchemaAwareConfiguration config = getConfiguration();

		// check that the element can participate in the substitution group
		if (element != this) {
			// The check uses this head's own block setting. A refused member is reported as a
			// warning rather than an error, and it is not added.
			String reason = element.isValidlySubstitutable(this, getBlock());
			if (reason != null) {
				String displayName = compiler.getNamePool().getDisplayName(
						element.getNameCode());
				String errorMessage = new StringBuffer().append("Element ")
						.append(Err.wrap(displayName, 1)).append(
								" cannot participate in substitution group of element ")
						.append(Err.wrap(getName(), 1)).append(": ").append(
								reason).toString();
				try {
					// If the element could instead substitute for this head's own head, that hint
					// is appended to the message. An unresolved head only drops the hint.
					ElementDecl group = getSubstitutionGroupOwner();
					if (group != null) {
						if (element
								.isValidlySubstitutable(group,
										group.getBlock()) == null) {
							errorMessage = new StringBuffer().append(
									errorMessage).append(
									". However, element ").append(
									Err.wrap(displayName, 1)).append(
									" can substitute for element ").append(
									Err.wrap(compiler.getNamePool()
											.getDisplayName(
													group.getNameCode()), 1))
									.toString();
						}
					}
				} catch (UnresolvedReferenceException err) {
				}
				compiler.warning(errorMessage, this);
				return;
			}
		}

		// Adding the declaration to itself skips the sealed-namespace check.
		if (element != this) {

			// Once a namespace is sealed, new members would change the behaviour of code already
			// compiled against it, so adding one throws instead.
			if (config.isSealedNamespace(getTargetNamespace())) {
				String message = new StringBuffer().append(
						"It is not possible to add to the substitution group of element ")
						.append(getName()).append(" in namespace '").append(
								getTargetNamespace()).append("', ").append(
								"because the schema for that namespace has already ").append(
								"been used for validating instance documents, ").append(
								"or for compiling queries or stylesheets")
						.toString();

				SchemaException se = new SchemaException(message);
				// The exception points at the new member's location rather than at the head's.
				se.setLocator(element);

				throw se;
			}
		}
		substitutionGroupMembers.add(element);

		// Complex types using this element are recompiled because their content models must now
		// accept the new member.
		if (element != this) {
			Iterator i = complexTypesUsingThisElement.iterator();
			while (i.hasNext()) {
				UserComplexType type = (UserComplexType) i.next();
				type.recompile(compiler);
			}
		}
	}

	public synchronized void registerComplexTypeUsingThisElement(
			UserComplexType uct) {
		complexTypesUsingThisElement.add(uct);
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public boolean isNillable() {
		return nillable;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setAbstract(boolean is) {
		isAbstract = is;
	}

	public void setBlock(int b) {
		block = b;
	}

	public void setDefaultValue(String def) {
		defaultValue = def;
	}

	public void setFinalProhibitions(int f) {
		finalProhibitions = f;
	}

	public void setFixedValue(Value value) {
		fixed = value;
	}

	public void setNillable(boolean is) {
		nillable = is;
	}

	public void setNameCode(int code) {
		nameCode = code;
		// The target namespace is derived from the name pool, so it changes whenever the name code
		// changes.
		targetNamespace = getConfiguration().getNamePool().getURI(code);
		// Putting the declaration into its own member set is what lets makeSchemaNodeTest treat a
		// member set of size one as "no substitutes".
		substitutionGroupMembers.add(this);
	}

	public int getFingerprint() {
		// Keeps the low 20 bits of the name code. For example, 0x00300007 gives 0x00007, so two
		// name codes that differ only above those bits share a fingerprint.
		return nameCode & 0xFFFFF;
	}

	public int getNameCode() {
		return nameCode;
	}

	public void setSubstitutionGroupHead(int head) {
		substitutionGroupOwner = new SimpleComponentReference(
				801, head,
				getConfiguration());
		// The reference uses this declaration as its locator, so resolution errors point at this
		// element.
		substitutionGroupOwner.setLocator(this);
	}

	public Iterator iterateSubstitutionGroup() {
		return substitutionGroupMembers.iterator();
	}

	public void setTypeReference(TypeReference ref) {
		this.typeReference = ref;
	}

	public void addTypeAlternative(TypeAlternative alt) {
		if (typeAlternatives == null)
			typeAlternatives = new ArrayList(5);
		typeAlternatives.add(alt);
	}

	public boolean hasTypeAlternatives() {
		return (typeAlternatives != null);
	}

	public Iterator iterateTypeAlternatives() {
		// Callers must check hasTypeAlternatives first, because the list is null until an
		// alternative is added.
		return typeAlternatives.iterator();
	}

	public boolean fixup(SchemaCompiler compiler) throws SchemaException,
			UnresolvedReferenceException {
		// Any status other than 0 means this declaration was already entered, including a fixup
		// still in progress further up the stack; returning here is what stops recursion
		// through cyclic head or type references. An earlier failed fixup still reports failure.
		if (getFixupStatus() != 0) {
			if (getFixupStatus() == 4) {
				return false;
			}
			setFixupStatus(3);
			return true;
		}

		// The declaration is marked as in progress before any recursion, so a cycle back to it
		// stops at the status check above.
		setFixupStatus(2);

		boolean ok = true;

		if (substitutionGroupOwner != null) {
			// An unresolvable head marks the declaration as failed at once and skips the type and
			// alternative checks.
			ElementDecl head = (ElementDecl) PreparedSchema.validateReference(
					substitutionGroupOwner, compiler);
			if (head == null) {
				setFixupStatus(4);
				return false;
			}
			// The head's result seeds ok; later steps combine their results with it using &=.
			ok = head.fixup(compiler);
		}

		if (typeReference != null) {
			SchemaType c = (SchemaType) PreparedSchema.validateReference(
					typeReference, compiler);
			if (c == null) {
				setFixupStatus(4);
				return false;
			}
			// Only user-defined types need fixup; built-in types are complete already.
			if (c instanceof UserSchemaComponent) {
				ok &= ((UserSchemaComponent) c).fixup(compiler);
			}
		}

		if (hasTypeAlternatives()) {
			Iterator i = iterateTypeAlternatives();
			while (i.hasNext()) {
				ok &= ((TypeAlternative) i.next()).fixup(compiler);
			}
		}

		// Status 3 records success and status 4 records failure, matching the values tested on
		// re-entry.
		setFixupStatus(ok ? 3 : 4);
		return ok;
	}

	public NodeTest makeSchemaNodeTest() {
		Set memberSet = getSubstitutionGroupMembers();
		NodeTest content;
		int fp = getFingerprint();
		// A set of size one holds only this declaration, so a plain name test is enough.
		if (memberSet.size() == 1) {
			content = new NameTest(1, fp, getConfiguration()
					.getNamePool());
		} else {
			// Otherwise the test matches the fingerprint of every member, including this element's
			// own, so any substitute also satisfies the node test.
			IntHashSet subs = new IntHashSet(10);
			Iterator iter = memberSet.iterator();
			while (iter.hasNext()) {
				ElementDecl element = (ElementDecl) iter.next();
				subs.add(element.getFingerprint());
			}
			content = new SubstitutionGroupTest(fp, subs);
		}
		return content;
	}

	/**
	 * Perform a validation check on the element decl, while the schema is being
	 * built
	 */
	public boolean validate(SchemaCompiler compiler) throws SchemaException {
		// Re-entry while validation is in progress, or after it has succeeded, reports success
		// without repeating the work, so cyclic references cannot recurse forever; an earlier
		// failed validation reports failure.
		switch (getValidationStatus()) {
		case SchemaComponent.VALIDATING:
		case SchemaComponent.VALIDATED:
			return true;
		case SchemaComponent.INVALID:
			return false;
		}
		// Marking the declaration as VALIDATING before resolving references stops cycles through
		// the head or type.
		setValidationStatus(SchemaComponent.VALIDATING);
		boolean ok = true;
		boolean checkDerivation = true;

		if (typeReference != null) {
			// tryToResolve is called first so that a declared type wins over the fallback to the
			// head's type.
			typeReference.tryToResolve(compiler);
		} else if (substitutionGroupOwner != null) {

			// In the case of an element declaration that is a member of a
			// substitution group
			// and that has no type declared for it, we get to validate the
			// element before
			// validating the head of the substitution group. So we get the type
			// from the
			// head, and it hasn't been validated yet. We shouldn't perform the
			// derivation check
			// at this point, because the type derivation method rules will be
			// for the type
			// of the head, not the type of the member. In this situation, we
			// now fix the
			// element type to be the same as the type of the head of the
			// substitution group,
			// even though this was not explicitly declared in the schema.
			ElementDecl group = (ElementDecl) PreparedSchema
					.validateReference(substitutionGroupOwner, compiler);
			SchemaType substitutionType = group.getType();

			typeReference = new TypeReference(substitutionType.getFingerprint(),
					getConfiguration(), this);
			typeReference.setTarget(substitutionType);
			checkDerivation = false;
		}

		// After resolution, an unresolved type makes the declaration INVALID at once, and none of
		// the later checks run.
		if (typeReference != null) {
			PreparedSchema
					.validateReference(typeReference, compiler);
			if (!typeReference.isResolved()) {
				setValidationStatus(SchemaComponent.INVALID);
				return false;
			}

		}
		SchemaType type = getType();

		if (type != null) {
			if (type.isComplexType()) {
				if (type instanceof UserComplexType) {
					ok = ((UserComplexType) type).validate(compiler);
				}
			} else if (type.isSimpleType()) {
				SimpleType st = (SimpleType) type;
				if (st instanceof UserSimpleType) {
					ok = ((UserSimpleType) st).validate(compiler);
				}
				// An element whose simple type derives from xs:ID may have neither a fixed nor a
				// default value. This check runs only when the type itself validated.
				if (ok
						&& (getFixedValue() != null || getDefaultValue() != null)
						&& (st.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID)) {
					compiler
							.error(
									"An element of type xs:ID must have no fixed or default value",
									this);
					ok = false;
				}
			}
			// Checking the fixed value also turns it into a typed value, through
			// validateSimpleValue and makeFixedValueTyped.
			if (getFixedValue() != null) {
				try {
					ok &= validateSimpleValue(type, "fixed", compiler);
				} catch (ValidationException err) {
					// shouldn't happen
					throw new SchemaException(err);
				}
			}
			if (getDefaultValue() != null) {
				try {
					ok &= validateSimpleValue(type, "default", compiler);
				} catch (ValidationException err) {
					// shouldn't happen
					throw new SchemaException(err);
				}
			}

			// check that the current type is validly derived from the type of
			// its substitution group owner

			if (substitutionGroupOwner != null && checkDerivation) {
				ElementDecl owner = (ElementDecl) PreparedSchema
								.validateReference(substitutionGroupOwner,
										compiler);
				SchemaType ownerType = owner.getType();

				try {
					compiler.getConfiguration()
							.checkTypeDerivationIsOK(type, ownerType,
									owner.finalProhibitions);
				} catch (SchemaException ve) {
					compiler.error(new StringBuffer().append(
							"Invalid substitution group membership. ").append(
							ve.getMessage()).toString(), this);
					ok = false;
				}
			}

			// Identity constraints are handed to the compiler as pending checks against the
			// resolved type rather than checked here.
			for (int i = 0; i < constraints.size(); i++) {
				compiler.addPendingTypeCheck(
						(IdentityConstraint) constraints.get(i), type);
			}
		}

		// Each alternative type must derive from the declared type without using a method in this
		// element's own finalProhibitions.
		if (hasTypeAlternatives()) {
			Iterator i = iterateTypeAlternatives();
			while (i.hasNext()) {
				TypeAlternative alt = (TypeAlternative) i.next();
				SchemaType altType = alt.getSchemaType();
				try {
					compiler.getConfiguration().checkTypeDerivationIsOK(altType,
							type, finalProhibitions);
				} catch (SchemaException ve) {
					compiler.error(new StringBuffer().append(
							"Invalid alternative type. ").append(
							ve.getMessage()).toString(), this);
					ok = false;
				}

			}
		}

		// Status 3 marks success and status 4 marks failure.
		setValidationStatus(ok ? 3 : 4);
		return ok;
	}

	/**
	 * Determine whether this (member) element is validly substitutable for a
	 * given element by virtue of the substitution group. This concept comes
	 * from the schema spec (Schema Component Constraint: Substitution Group OK
	 * (Transative))
	 *
	 * @param schemaElement
	 *            - The context/most nested element
	 * @param blockSet
	 *            - A bit set representing the disallowed derivation methods
	 * @return String explanation of failure. If null, has been determined to be
	 *         valid.
	 */

	private String isValidlySubstitutable(ElementDecl schemaElement, int blockSet) {
		// An element can always substitute for itself, whatever the block set.
		if (this == schemaElement) {
			return null; // Same element
		}

		if ((blockSet & 0x10) != 0) {
			return "substitution has been blocked";
		}

		boolean elementIsDerivedFromSchemaElement = false;

		// Walks up the head chain from this element. The search succeeds only if schemaElement
		// appears as a direct or indirect head.
		ElementDecl el = this; // Scan the whole substitution group
		while (el != null) {
			if (el == schemaElement) {
				elementIsDerivedFromSchemaElement = true;
				break;
			}
			el = el.getSubstitutionGroupOwner();
		}
		if (!elementIsDerivedFromSchemaElement)
	            return "element declaration is not a member of the substitution group";

	        // check derivation method not blocked

	        int methodsUsed = 0;
	        int blocking = blockSet;
	        // Walks the type hierarchy from this element's type up to the head's type or
	        // xs:anyType. It collects each derivation method used and adds each base type's block
	        // bits to the blocked set.
	        SchemaType elType = getType();
	        SchemaType scType = schemaElement.getType();
	        while (elType != null && elType != AnyType.getInstance()) {
	            if (elType.isSameType(scType)) {
	                break;
	            }
	            methodsUsed |= elType.getDerivationMethod();
	            elType = elType.getBaseType();
	            blocking |= elType.getBlock();
	        }

	        // For example, with blockSet 2, a type chain that used the method with bit 2 is
	        // refused, while a chain using only bit 1 passes.
	        if ((methodsUsed & blocking) != 0) {
	            return "required type derivation method (extension or restriction) has been blocked";
	        }

	        return null;
	}

	/**
	 * Validate the fixed or default value of the element. In the case of a fixed
	 * value, this also has to modify the value by making it a typed value.
	 *
	 * @param type
	 *            the type of the element
	 * @param componentKind
	 *            - either "fixed" or "default"
	 */

	private boolean validateSimpleValue(SchemaType type, String componentKind,
			SchemaCompiler compiler) throws SchemaException,
			ValidationException {
		SimpleType valueType;
		// Picks the type the value must conform to: the simple type itself, a complex type's
		// simple content type, or xs:string for emptiable mixed content. Any other content is an
		// error.
		if (type.isSimpleType()) {
			valueType = (SimpleType) type;
		} else if (((ComplexType) type).isSimpleContent()) {
			valueType = ((ComplexType) type).getSimpleContentType();
		} else if (((ComplexType) type).isMixedContent()) {
			if (!((ComplexType) type).isEmptiable()) {
				compiler
						.error(
								new StringBuffer()
										.append(
												"An element with mixed content may have a ")
										.append(componentKind).append(
												" value only if its type is emptiable")
										.toString(), this);
				return false;

			}

			valueType = BuiltInAtomicType.STRING;
		} else {
			compiler.error(new StringBuffer().append("An element with a ")
					.append(componentKind).append(
							" value must have simple or mixed content")
					.toString(), this);
			return false;
		}

		String originalValue;
		// A fixed value is read back as a string so that it can be checked and retyped against the
		// chosen value type.
		if (componentKind.equals("fixed")) {
			try {
				originalValue = getFixedValue().getStringValue();
			} catch (XPathException err) {
				// no run-time errors can occur from converting an atomic value
				// to a string
				throw new IllegalStateException();
			}
		} else {
			originalValue = getDefaultValue();
		}

		try {
			// A type that is still a SimpleTypeDefinition is validated and unwrapped first. If
			// that validation fails, false is returned without a further message here.
			if (valueType instanceof SimpleTypeDefinition) {
				// Validate the definition of the value type
				if (!((SimpleTypeDefinition) valueType).validate(compiler))
					return false;
				valueType = ((SimpleTypeDefinition) valueType).getSimpleType();
			}

			if (componentKind.equals("fixed")) {

				if (!makeFixedValueTyped(originalValue, valueType, compiler)) {
					return false;
				}
			} else {
				// The default value is normalized using the type's whitespace action. For example,
				// under collapse, "  5  " becomes "5".
				String normalizedValue = Whitespace
						.applyWhitespaceNormalization(valueType
								.getWhitespaceAction(getConfiguration()
										.getTypeHierarchy()), originalValue)
						.toString();

				// Validation runs on the original string, but only the normalized string is stored
				// as the new default value.
				ValidationFailure err = valueType
						.validateContent(originalValue, namespaceResolver,
								compiler.getConfiguration().getNameChecker());

				if (err != null) {
					compiler
							.error(new StringBuffer()
									.append("The ")
									.append(Err.wrap(componentKind, 2))
									.append(" value ").append(
											Err.wrap(originalValue, 4)).append(
											" does not not conform to the element's content type: ")
									.append(err.getMessage()).toString(), this);
					return false;
				} else {
					setDefaultValue(normalizedValue);
				}

			}
		} catch (ValidationException err) {
			compiler.error(new StringBuffer().append("The ").append(
					Err.wrap(componentKind, 2)).append(" value ").append(
					Err.wrap(originalValue, 4)).append(
					" does not not conform to the element's content type")
					.toString(), this);
			return false;
		}
		return true;
	}

	private boolean makeFixedValueTyped(String fixedValue, SimpleType type,
			SchemaCompiler compiler) throws SchemaException,
			ValidationException {
		// The raw string is validated, but the typed value is built from the normalized string.
		// For example, under collapse, " 1  2 " is built as "1 2".
		String normalizedValue = Whitespace.applyWhitespaceNormalization(type
				.getWhitespaceAction(getConfiguration().getTypeHierarchy()),
				fixedValue).toString();

		// make a typed value by converting the "fixed" string to the
		// element type.

		// First, check that the string value is valid according to the content
		// type

		ValidationFailure err = type.validateContent(fixedValue, namespaceResolver,
				compiler.getConfiguration().getNameChecker());

		if (err != null) {
			compiler.error(new StringBuffer().append("The fixed value ")
					.append(Err.wrap(fixedValue, 4)).append(
							" does not not conform to the element's content type: ")
					.append(err.getMessage()).toString(), this);
			return false;
		}

		SequenceIterator iterator = type.getTypedValue(normalizedValue,
				namespaceResolver, compiler.getConfiguration()
						.getNameChecker());
		try {
			// An atomic type keeps only the first item of the iterator; other types keep the whole
			// sequence as one value.
			if (type.isAtomicType()) {
				setFixedValue((AtomicValue) iterator.next());
			} else {
				setFixedValue((Value) SequenceExtent.makeSequenceExtent(iterator));
			}

		} catch (XPathException err2) {
			// no run-time errors can occur from this lazy construction
			throw new IllegalStateException(
					"Internal error while evaluating fixed value");
		}
		return true;
	}

	/**
	 * Adds this declaration as a member of every head up its chain. For example, if C names B and
	 * B names A, C joins B's set and then A's. An undeclared head throws at once.
	 */
	protected void fixupSubstitutionGroup(SchemaCompiler compiler)
			throws SchemaException, ValidationException {
		if (substitutionGroupOwner != null) {
			ElementDecl owner = (ElementDecl) PreparedSchema.validateReference(
					substitutionGroupOwner, compiler);

			if (owner == null) {
				String message = new StringBuffer().append("Element ").append(
						Err.wrap(compiler.getNamePool().getDisplayName(
								substitutionGroupOwner.getFingerprint()), 1))
						.append(
								" is referenced as head of the substitution group for ")
						.append(Err.wrap(getDisplayName()))
						.append(", but is not declared in the schema")
						.toString();
				throw new SchemaException(message);
			}

			while (owner != null) {
				// Meeting a head with this element's own fingerprint means the chain loops back,
				// and that is reported as a circularity.
				if (owner.getFingerprint() == getFingerprint()) {
					throw new SchemaException(
							new StringBuffer()
									.append(
											"Circularity in substitution group involving element ")
									.append(Err.wrap(getDisplayName(), 1))
									.toString());
				}
				// The member is added before the walk moves on, so each head's dependent complex
				// types are recompiled in chain order.
				owner.addSubstitutionGroupMember(this, compiler);
				ComponentReference next = owner
						.getSubstitutionGroupOwnerReference();
				owner = (next == null) ? null
						: (ElementDecl) PreparedSchema.validateReference(next,
								compiler);
			}
		}
	}

	/*
	 * Determine whether this element declaration is the same as another. This
	 * method is used to prevent the same declaration (for example a local
	 * declaration with a ref attribute) being used more than once, which is not
	 * allowed for local declarations that are not at top level.
	 */

	public boolean isSameDeclaration(ElementDecl other) {
		// Apart from identity, two declarations count as the same when they share a fingerprint
		// and the same line, column and system ID.
		return (
				(this == other) ||
				(getFingerprint() == other.getFingerprint() && 
				getLineNumber() == other.getLineNumber() && 
				getColumnNumber() == other.getColumnNumber() && 
				getSystemId().equals(other.getSystemId()))
		);
	}

	public String toString() {
		return new StringBuffer().append("ElementDeclaration ").append(getName())
				.toString();
	}

	/**
	 * Writes an "element" entry with an ID from the serializer. It adds the name only when set,
	 * and the target namespace only when it is non-empty. Child content follows in order: the
	 * substitution-group link, the type alternatives, the identity constraints, and finally the
	 * typed fixed value.
	 */
	public void serialize(SchemaModelSerializer serializer)
			throws XPathException {
		String id = serializer.getId(this, true);
		serializer.startElement("element");
		serializer.emitAttribute("id", id);
		if (getName() != null) {
			serializer.emitAttribute("name", getName());
			if (getTargetNamespace() != null
					&& getTargetNamespace().length() > 0) {
				serializer.emitAttribute("targetNamespace",
						getTargetNamespace());
			}
		}
		serializer.emitAttribute("type", serializer.getTypeLink(getType()));
		serializer.emitAttribute("global", (isGlobal() ? "true" : "false"));
		if (!isGlobal() && getContainingComplexType() != null) {
			serializer.emitAttribute("containingComplexType", serializer.getId(
					getContainingComplexType(), false));
		}
		if (getDefaultValue() != null) {
			serializer.emitAttribute("default", getDefaultValue());
		}
		serializer.emitAttribute("nillable", (isNillable() ? "true" : "false"));

		// Flags are joined with single spaces. For example, finalProhibitions 3 gives "extension
		// restriction".
		if (finalProhibitions != 0) {
			String flags = "";
			if ((finalProhibitions & 2) != 0) {
				flags = "extension";
			}
			if ((finalProhibitions & 1) != 0) {
				flags = new StringBuffer().append(flags).append(
						(flags.length() == 0) ? "" : " ").append("restriction")
						.toString();
			}
			serializer.emitAttribute("final", flags);
		}
		// For example, block 0x13 gives "extension restriction substitution"; bits outside 1, 2
		// and 0x10 are not written.
		if (block != 0) {
			String flags = "";
			if ((block & 2) != 0) {
				flags = "extension";
			}
			if ((block & 1) != 0) {
				flags = new StringBuffer().append(flags).append(
						(flags.length() == 0) ? "" : " ").append("restriction")
						.toString();
			}
			if ((block & 0x10) != 0) {
				flags = new StringBuffer().append(flags).append(
						(flags.length() == 0) ? "" : " ").append(
						"substitution").toString();
			}
			serializer.emitAttribute("block", flags);
		}

		serializer.emitAttribute("abstract", (isAbstract ? "true" : "false"));
		if (substitutionGroupOwner != null) {
			serializer.startElement("substitutionGroupAffiliation");
			// Resolves the head through getSubstitutionGroupOwner, so an unresolved head surfaces
			// here as an exception.
			serializer.emitAttribute("ref", serializer.getId(
					getSubstitutionGroupOwner(), false));
			serializer.endElement();
		}
		if (hasTypeAlternatives()) {
			Iterator iter = iterateTypeAlternatives();
			while (iter.hasNext()) {
				TypeAlternative alt = (TypeAlternative) iter.next();
				alt.serialize(serializer);
			}
		}
		Iterator iter = getIdentityConstraints();
		while (iter.hasNext()) {
			IdentityConstraint constraint = (IdentityConstraint) iter.next();
			constraint.serialize(serializer);
		}
		if (getFixedValue() != null) {
			serializer.startElement("fixed");
			// The fixed value is written as a typed value, so its type as set by
			// makeFixedValueTyped carries through.
			serializer.emitTypedValue(getFixedValue());
			serializer.endElement();
		}
		serializer.endElement();
	}

}
