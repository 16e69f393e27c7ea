package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
  * Common superclass for user-defined simple and complex type definitions in a schema.
  * @see UserSimpleType
  * @see UserComplexType
*/

public abstract class UserDefinedType extends SchemaStructure implements Serializable, SchemaType {

    // The following flag bits indicate which of the derivation methods are excluded by
    // the "final" property.

    protected int finalProhibitions = 0;

    // TypeReference: a type reference fixed up to the type that this type is derived from

    private TypeReference baseTypeReference;

    // Name, if known, of the containing declaration (element or attribute)

    private int containingDeclarationName = -1;
    private boolean containingDeclarationIsElement = true;

    // The derivation method: 1 = restriction, 2 = extension, 4 = union, 8 = list

    private int derivation = 1;

    /**
     * -1 means the type has no name.
     */
    private int nameCode = -1;

    /** Get the simple name of the type */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the fingerprint of this type, or -1 if it has no name.
     */
    public int getFingerprint() {
        // Needed because -1 & 0xfffff would give 0xfffff rather than -1 for an unnamed type.
        if (nameCode == -1) {
            return -1;
        }
        // Keeps only the bits below bit 20, e.g. name code 0x300005 gives fingerprint 0x5.
        return nameCode & 0xfffff;
    }

    /**
     * Get the name code of this type.
     */
    public int getNameCode() {
        return nameCode;
    }

    /**
     * Determine whether this type is an anonymous type
     */

    public boolean isAnonymousType() {
        // Covers both unnamed types and names in the reserved anonymous-type namespace. Testing -1
        // first means getURI is never called with -1.
        return nameCode == -1 || (getNamePool().getURI(getFingerprint()).equals("http://ns.saxonica.com/anonymous-type"));
    }

    /**
     * Set the name of this type (always a user-defined type)
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the TypeReference object that identifies the type that this type is derived from
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type, or -1 if there is no base type reference.
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
    * Get the local name of this type
    */
    public String getLocalName() {
        return getName();
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
    * Ask whether this type is a complex type or a simple type. For a simple type, the method
    * returns false
    */

    public final boolean isComplexType() {
        // Every type is exactly one of simple or complex, so this is simply the negation.
        return !isSimpleType();
    }

    /**
    * Get the block property; always zero for this type
    */

    public int getBlock() {
        return 0;
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type.
     * If no base type reference has been set, this is xs:anySimpleType for a simple type
     * and xs:anyType for a complex type; otherwise it is the target of the base type reference.
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no reference set, the base defaults to the root of the simple or complex hierarchy.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        return (SchemaType)baseTypeReference.getTarget();
    }

    /**
    * Set the base type for this type
    */

    public void setBaseTypeReference(TypeReference reference) {
        baseTypeReference = reference;
    }

    /**
     * Get the method of deriving this type: extension, restriction, union or list.
     * The default value 1 corresponds to restriction.
     */

    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Ask whether this type allows a type to be derived from itself using a particular
     * kind of derivation
     * @param derivation the type of derivation required, as a flag bit
     */

    public boolean allowsDerivation(int derivation) {
        // Bit test against the final mask. With finalProhibitions 6 (extension and union),
        // derivation 2 gives 6 & 2 = 2, so false; derivation 1 gives 0, so true.
        return (finalProhibitions & derivation) == 0;
    }

    /**
    * Set the derivation method type of this type
    * @param dMethod one of "restriction", "union", "list" or "extension"
    */
    public void setDerivationMethodName(String dMethod) throws SchemaException {
        // The codes 1, 2, 4 and 8 are distinct bits so they can be tested against
        // finalProhibitions. Matching is case-sensitive, any other name throws, and a null name
        // throws NullPointerException.
        if (dMethod.equals("restriction")) {
            derivation = 1;
        } else if (dMethod.equals("union")) {
            derivation = 4;
        } else if (dMethod.equals("list")) {
            derivation = 8;
        } else if (dMethod.equals("extension")) {
            derivation = 2;
        } else {
            throw new SchemaException("Unknown derivation method: " + dMethod);
        }
    }

    /**
     * Unlike setDerivationMethodName, any int is stored here without checking.
     */
    public void setDerivationMethod(int method) {
        derivation = method;
    }

    /**
    * Set the final property code
    * @param finals a bit-significant integer, the bits represent the prohibited derivation methods
    */

    public void setFinalProhibitions(int finals) {
        finalProhibitions = finals;
    }

    /**
     * Check that this type validly derives from a given type.
     * @param baseType the base type; the algorithm tests whether derivation is allowed from this base type
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType baseType, int block) throws SchemaException {

        // The cast succeeds only for subclasses implementing ComplexType; any other type throws
        // ClassCastException.
        UserComplexType.checkTypeDerivation((ComplexType)this, baseType, block);

    }

    /*
    * Set the name of the containing declaration - an element or attribute whose type
    * annotation is this type definition. Used for diagnostics only.
    * @param declaration name code for containing declaration
    * @param isElement true if containing declaration is an element, false if it is an attribute
     */

    public void setContainingDeclaration(int declaration, boolean isElement) {
        // Used only to build error descriptions. -1 leaves the declaration unknown.
        containingDeclarationName = declaration;
        containingDeclarationIsElement = isElement;
    }


    /**
     * Get a description of this type for use in error messages.
     * @return the display name if the type has a name, otherwise a description of the
     * containing declaration or of the location of the type definition
     */

    public String getDescription() {
        int f = getFingerprint();
        NamePool pool = getNamePool();
        // Anonymous types have no useful name of their own, so the message names the containing
        // element or attribute if known, else the source location.
        if ((f == -1) || "http://ns.saxonica.com/anonymous-type".equals(pool.getURI(f))) {
            if (containingDeclarationName != -1) {
                return "of " +
                        (containingDeclarationIsElement ? "element " : "attribute ") +
                        pool.getDisplayName(containingDeclarationName);
            } else {
                return "defined at line " +
                            getLineNumber() + " of " + getSystemId();
            }
        } else {
            return pool.getDisplayName(f);
        }
    }

    /**
     * Get the name of the containing declaration (element or attribute) whose type annotation
     * references this type. This is used in diagnostics, and may be set to -1 if not known.
     */

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    /**
     * Test if the type declaration represents an element or an attribute
     * @return true for elements, false for attributes
     */

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Ask if two schema types are the same type
     * @param other the other type
     * @return true if the two types are the same
     */

    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        } else if (other instanceof UserDefinedType) {
            // Two user-defined types match only if name and source position (line, column, system
            // ID) all match. This separates distinct anonymous types that share fingerprint -1.
            return getFingerprint() == ((UserDefinedType)other).getFingerprint() &&
                    getLineNumber() == ((UserDefinedType)other).getLineNumber() &&
                    getColumnNumber() == ((UserDefinedType)other).getColumnNumber() &&
                    isSameURI(getSystemId(), ((UserDefinedType)other).getSystemId());
        } else {
            // For any other kind of type, equal fingerprints alone decide.
            return getFingerprint() == other.getFingerprint();
        }
    }

    private static boolean isSameURI(String systemId1, String systemId2) {
        // A null system ID never matches, even when both are null.
        if (systemId1==null || systemId2==null) {
            return false;
        }
        if (systemId1.equals(systemId2)) {
            return true;
        }

        if (systemId1.startsWith("file:///")) {
            systemId1 = "file:/"+systemId1.substring(8);
        }
        if (systemId2.startsWith("file:///")) {
            systemId2 = "file:/"+systemId2.substring(8);
        }
        if (systemId1.equals(systemId2)) {
            return true;
        }
        return false;
    }

    /**
     * Create the inverse link from a complex type to a type extending it
     */

    protected void registerExtensionType(UserComplexType extension) {
        if (extendedTypes == null) {
            // The set is created only on the first registration, so extendedTypes stays null until
            // then and readers must check for null. Registering the same type twice stores it
            // once.
            extendedTypes = new HashSet(5);
        }
        extendedTypes.add(extension);
    }

    /**
     * Iterate over the schema types representing the types that have been registered
     * as extending this one
     *
     * @return an Iterator; the items returned by the iterator are of type
     *         {@link com.ellefen.xquery.saxon.type.SchemaType}
     */

    public Iterator iterateExtensionTypes() {
        if (extendedTypes == null) {
            // Returns an empty iterator rather than null when nothing has been registered.
            return Collections.EMPTY_LIST.iterator();
        }
        return extendedTypes.iterator();
    }

    // The set of complex types that have been specifically defined to extend this type

    protected Set extendedTypes;

    /**
     * Test whether a given type has been defined to extend this type
     * @param ext a type that claims to extend this type
     * @return true if this is so, false if not
     */

    public boolean hasRegisteredExtension(UserComplexType ext) {
        return extendedTypes != null && extendedTypes.contains(ext);
    }

    /**
     * Replaces the whole set. Later registrations are added to the set passed in.
     */
    public void setExtendedTypes(Set extendedTypes) {
        this.extendedTypes = extendedTypes;
    }
}
