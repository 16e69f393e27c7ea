/*
 * Builds the schema object for one xs:attributeGroup element: a top-level element becomes an
 * AttributeGroupDecl named by its name attribute, and any other element becomes an
 * AttributeGroupReference to the group named by its ref. validate allows only an annotation child
 * under a reference and checks a declaration's children against a small state table. postValidate
 * fills the declaration from the objects its child handlers built. When the parent is an
 * XSDRedefine, postValidate also adds the group to the redefined schema, first using
 * patchUpSelfReferences to rename the external group a self-reference points to and redirect that
 * reference to the new name.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.AttributeGroupDecl;
import com.ellefen.xquery.saxonica.schema.AttributeGroupReference;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.AttributeWildcard;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;

/**
 * Represents an xs:attributeGroup element in the schema document
 */

public class XSDAttributeGroup extends SchemaElement {

    /**
     * Set in prepareAttributes from the parent's type; postValidate reads it to decide whether
     * redefinition handling runs.
     */
    private boolean isRedefinition;
    
    /**
     * Set by postValidate only when the redefinition holds no self-reference and the external
     * schema defines the group.
     */
    AttributeGroupDecl redefinedAttributeGroup = null;
    private AttributeGroupDecl attributeGroupDecl = null;
    private AttributeGroupReference attributeGroupReference = null;
    /**
     * Becomes true only after the ref resolves; a missing or unresolvable ref leaves it false, so
     * validate then uses the state-table check.
     */
    private boolean isRef = false;


    public XSDAttributeGroup() {
    }

    /**
     * Process the attributes of this element
     *
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     *
     */

    public void prepareAttributes() throws SchemaException {

        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"id", "name"});
            requireAttribute(atts, "name");
            String name = atts.getValue("", "name");
            // requireAttribute has already reported a missing name; returning leaves the
            // declaration null, which every later use null-checks.
            if (name == null) {
                return;
            }
            int nameCode;
            try {
                // An unresolvable name is reported and no declaration is built; as with a missing
                // name, processId is then skipped.
                nameCode = getNameCode(name, 1);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            attributeGroupDecl = new AttributeGroupDecl(
                (SchemaAwareConfiguration) getConfiguration());
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setNameCode(nameCode);
        } else {
            allowAttributes(atts, new String[]{"id", "ref"});
            requireAttribute(atts, "ref");
            String ref = atts.getValue("", "ref");
            int refFingerprint;
            if (ref == null) {
                return;
            }
            try {
                refFingerprint = getFingerprint(ref, 0);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            isRef = true;
            attributeGroupReference = new AttributeGroupReference(
                (SchemaAwareConfiguration) getConfiguration(),
                refFingerprint);
            attributeGroupReference.setLocator(this);
        }
        processId();
    }

    public boolean isReference() {
        return isRef;
    }

    public AttributeGroupDecl getAttributeGroupDecl() throws SchemaException {
        return attributeGroupDecl;
    }

    public AttributeGroupReference getAttributeGroupReference() throws
        SchemaException {
        return attributeGroupReference;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Declarations from a failed name are also checked with the state table.
        if (isRef) {
            checkOnlyChildIsAnnotation();
        } else {
            checkContentModel(stateTerms, stateTargets);
        }
    }

    /**
     * Row i lists the child codes accepted in state i, and the same index in the targets row gives
     * the next state. From state 0, 585 goes to 1, 587 and 588 go to 2, and 583 goes to 3. State 1
     * lists nothing, so no child may follow a 585. States 2 and 3 repeat 587 and 588 and end with
     * 585. For example, 583, 587, 588, 585 runs 0→3→2→2→1.
     */
    private static final int[] state0terms = new int[]{585,
                                                       587,
                                                       588,
                                                       583};
    private static final int[] state0targets = new int[]{1,
                                                         2,
                                                         2,
                                                         3};

    private static final int[] state1terms = new int[]{};
    private static final int[] state1targets = new int[]{};

    private static final int[] state2terms = new int[]{585,
                                                       587,
                                                       588};
    private static final int[] state2targets = new int[]{1,
                                                         2,
                                                         2};

    private static final int[] state3terms = new int[]{585,
                                                       587,
                                                       588};
    private static final int[] state3targets = new int[]{1,
                                                         2,
                                                         2};
    private static final int[][] stateTerms = new int[][]{state0terms,
                                                          state1terms,
                                                          state2terms,
                                                          state3terms};
    private static final int[][] stateTargets = new int[][]{state0targets,
                                                            state1targets,
                                                            state2targets,
                                                            state3targets};

    /**
     * All states are final states
     */

    protected boolean isFinalState(int state) {
        // Every state is final, so the child sequence may stop at any point, including with no
        // children at all.
        return true;
    }


    /**
     * Perform second-level validation
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Dispatches on each child's local name and casts it to the matching handler class to
        // collect the object that handler built. The annotation branch adds nothing.
        AxisIterator children = iterateAxis((byte) 3);
        while (true) {

            NodeInfo child = (NodeInfo)children.next();

            if (child == null) {
                break;
            }

            String localName = child.getLocalPart();
            if ("anyAttribute".equals(localName)) {

                AttributeWildcard wildcard = ((XSDAnyAttribute)child).
                    getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(localName)) {

                AttributeUse attributeUse = ((XSDAttribute)child).
                    getAttributeUse();
                if (attributeGroupDecl != null && attributeUse != null) {
                    // Prohibited uses are only warned about and never added. Children that yield
                    // no use, such as global declarations, are skipped by the null check.
                    if (attributeUse.isProhibited()) {
                        compiler.warning(
                            "Specifying use='prohibited' within an attribute group has no effect",
                            this);
                    } else {
                        attributeGroupDecl.addAttributeUse(attributeUse);
                    }
                }
            } else if ("attributeGroup".equals(localName)) {

                AttributeGroupReference attributeGroupRef =
                    ((XSDAttributeGroup)child).
                    getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(
                        attributeGroupRef);
                }
            } else if ("annotation".equals(localName)) {

            }
        }

        // Runs after all children are collected, so the declaration stored in the core schema
        // already holds its full contents.
        if (isRedefinition) {

            SingleNamespaceSchema external;
            external = ((XSDRedefine)getParent()).getExternalSchema();
            SingleNamespaceSchema core;
            core = ((XSDRedefine)getParent()).getRedefinedSchema();
            // Returns silently when either schema from the XSDRedefine is null.
            if (external == null || core == null) {
                return;
            }

            if (getSchema().getConfiguration().isSealedNamespace(core.
                getTargetNamespace())) {
                error(
                    "It is not possible to redefine schema components in namespace " +
                    core.
                    getTargetNamespace() +
                    " because components in this namespace " +
                    "have already been used " +
                    " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }

            // Thrown rather than reported, which ends postValidate at once.
            if (isRef) {
                throw new SchemaException(
                    "An attribute group redefinition must not be a reference");
            }

            // The missing name has already been reported by prepareAttributes.
            if (attributeGroupDecl == null) {
                return;
            }

            // Passing null as the starting group means the first matching self-reference is
            // accepted and any further one throws.
            AttributeGroupDecl oldGroup =
                patchUpSelfReferences(attributeGroupDecl.
                getLocalAttributeGroupReferences(),
                attributeGroupDecl.getFingerprint(), null);

            // With no self-reference, the group of the same fingerprint is fetched from the
            // external schema and linked as the one being redefined; if it is missing, the error
            // is reported and the declaration is not added.
            if (oldGroup == null) {
                // copy up the attribute group being redefined.
                AttributeGroupDecl attributeGroupUnderRedefine = external.
                    getAttributeGroup(attributeGroupDecl.getFingerprint());
                if (attributeGroupUnderRedefine == null) {
                    error("Attribute group " +
                        Err.wrap(attributeGroupDecl.getDisplayName()) +
                        " is not defined in the schema being redefined");
                    return;
                } else {
                    redefinedAttributeGroup = attributeGroupUnderRedefine;
                    attributeGroupDecl.setRedefinedAttributeGroupDecl(
                        attributeGroupUnderRedefine);
                }
            }
            // Reached both when a self-reference was renamed and when the group was linked, so the
            // new declaration always takes over the original fingerprint in the core schema.
            core.addAttributeGroup(attributeGroupDecl);
        }

    }

    public AttributeGroupDecl getRedefinedAttributeGroup() {
        return redefinedAttributeGroup;
    }

    /**
     * if no self reference then null will be returned
     *
     * <p>if more than one self reference a SchemaException is raised</p>
     *
     */
    private AttributeGroupDecl patchUpSelfReferences(
        Iterator attributeGroupIt,
        int attCode,
        AttributeGroupDecl oldGroup) throws SchemaException {
        // coreSchema is used only for display names in errors; redefinedSchema receives the
        // renamed group, and external supplies it.
        final PreparedSchema coreSchema = getSchema();
        final PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        final PreparedSchema external = ((XSDRedefine)getParent()).getExternalSchema();

        while (attributeGroupIt.hasNext()) {
            AttributeGroupReference attributeGroupRef = (AttributeGroupReference)
                attributeGroupIt.
                next();
            // Only references whose fingerprint equals attCode count as self-references; all
            // others are left unchanged.
            if (attributeGroupRef.getFingerprint() != attCode) {
                continue;
            }
            // A second match, whether in the redefinition's own list or inside the renamed group
            // during the recursive call, throws.
            if (oldGroup != null) {
                throw new SchemaException(
                    "Redefined attribute group " +
                    Err.wrap(redefinedSchema.getNamePool().getDisplayName(
                    attCode)) +
                    " contains more than one reference to itself");
            }
            String targetNamespace = getXSDSchema().getTargetNamespace();
            NamePool namePool = getNamePool();
            String localName =
                namePool.
                getLocalName(attributeGroupRef.getFingerprint());
            // The new name is the referenced local name plus an underscore and the reference's
            // hash code, in this schema's target namespace; for example, a group g becomes g_
            // followed by that number.
            int newAttributeGroupNameCode =
                namePool.allocate("", targetNamespace,
                localName + '_' + attributeGroupRef.hashCode());
            oldGroup =
                external.
                getAttributeGroup(attCode);
            if (oldGroup == null) {
                throw new SchemaException(
                    "Attribute group " +
                    Err.wrap(coreSchema.getNamePool().getDisplayName(
                    attCode)) +
                    " is not defined in the schema being redefined");
            }
            // Masking the name code with 0xfffff keeps its low 20 bits as the fingerprint, so the
            // reference and the renamed group point at the same new name.
            attributeGroupRef.setFingerprint(
                newAttributeGroupNameCode & 0xfffff);
            oldGroup.setNameCode(newAttributeGroupNameCode);
            // The renamed external group is stored under its new name, then scanned by the
            // recursive call with itself as oldGroup, so any reference to attCode inside it
            // throws.
            redefinedSchema.addAttributeGroup(oldGroup);
            // recursive call on the renamed group's own references
            oldGroup =
                patchUpSelfReferences(oldGroup.getLocalAttributeGroupReferences(),
                                      attCode,
                                      oldGroup);
        }
        // Returns null when no reference matched; otherwise returns the renamed group, which tells
        // postValidate to skip the copy-up branch.
        return oldGroup;
    }
}
