/*
 * Turns an xs:simpleType element of a schema document into a SimpleTypeDefinition over three
 * phases. prepareAttributes checks the allowed attributes, creates and names the definition and
 * sets its final prohibitions. validate checks the child content against a small state table and
 * records a derivation method from the restriction, list or union child. postValidate either
 * rejects a type based on itself or, when the parent is an XSDRedefine, renames the original type
 * and adds both versions to the redefined schema. Parent restriction and union handlers read a
 * child's definition through getSimpleTypeDefinition from their own postValidate.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.TypeReference;
import com.ellefen.xquery.saxonica.schema.UserSimpleType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Handler for xs:simpleType elements in a schema document
 */

public class XSDSimpleType extends SchemaElement {

    /**
     * Set in prepareAttributes when the parent is an XSDRedefine; postValidate then takes the
     * redefinition path instead of the self-derivation check.
     */
    private boolean isRedefinition;
    /**
     * Created in prepareAttributes, so getSimpleTypeDefinition returns null until that phase has
     * run; child handlers later fill in its base, facets and members.
     */
    private SimpleTypeDefinition simpleTypeDef = null;
    /**
     * Set by validate when an xs:restriction child is seen; a redefinition without one is reported
     * as an error in postValidate.
     */
    boolean foundRestriction = false;

    public XSDSimpleType() {
    }

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        isRedefinition = (getParent() instanceof XSDRedefine);

        AttributeCollection atts = getAttributeList();

        // Only top-level types may carry name and final, and they must have a name; local types
        // accept just id.
        if (isTopLevel()) {
            allowAttributes(atts, new String[] { "final", "id", "name" });
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[] { "id" });
        }

        String name = atts.getValue("", "name");

        simpleTypeDef = new SimpleTypeDefinition((SchemaAwareConfiguration) getConfiguration());
        simpleTypeDef.setLocator(this);

        processId();

        if (name != null) {
            int nameCode = -1;
            try {
                nameCode = getNameCode(name, 1);
            } catch (SchemaException err) {
                // An unusable name is reported and replaced by a placeholder, so the definition
                // still gets a name code and later phases can run.
                error(err.getMessage());
                name = "saxon-error-simpleType-name";
                nameCode = getNameCode(name, 1);
            }
            simpleTypeDef.setNameCode(nameCode);
            // The fingerprint is the low 20 bits of the name code, e.g. name code 0x300412 gives
            // fingerprint 0x00412; it is the key for the schema's type lookup.
            int fingerprint = (nameCode & 0xfffff);
            // A clash is ignored inside xs:redefine, where replacing a type is the point, and
            // otherwise is reported only for fingerprints above 1023.
            if (!isRedefinition && schema.getSchemaType(fingerprint) != null) {
                if (fingerprint > 1023) {
                    duplicate("type", name);
                }
            }
        } else {
            // Anonymous types get a generated name code and, unlike named types, are registered
            // with the schema right here.
            int nameCode = allocateAnonymousTypeCode();
            simpleTypeDef.setNameCode(nameCode);
            schema.addSimpleType(simpleTypeDef);
        }

        // process the schemaAttributes

        String finalAtt = atts.getValue("", "final");
        // Without a final attribute the enclosing schema document's finalDefault applies.
        if (finalAtt == null) {
            int fd = getXSDSchema().getFinalDefault();
            simpleTypeDef.setFinalProhibitions(fd);
        } else {
            int properties = parseFinalOrBlock("final", finalAtt, 13);
            simpleTypeDef.setFinalProhibitions(properties);
        }
    }

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    /**
     * Only structure is checked here; if several derivation children occurred, the last one seen
     * would set the method, though the state table allows just one.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
        // iterate over the child elements
        AxisIterator children = iterateAxis((byte) 3);
        for (;;) {
            NodeInfo child = (NodeInfo) children.next();
            if (child == null) {
                return;
            }
            switch (child.getFingerprint()) {
            case StandardNames.XS_RESTRICTION: // restriction
                foundRestriction = true;
                simpleTypeDef.setDerivationMethod(1);
                break;
            case StandardNames.XS_LIST: // list
                simpleTypeDef.setDerivationMethod(8);
                break;
            case StandardNames.XS_UNION: // union
                simpleTypeDef.setDerivationMethod(4);
                break;
            default:
                break;
            }
        }
    }

    /**
     * From state 0 three terms lead to the accepting state 1 and a fourth leads to state 2, from
     * which the same three reach state 1; state 1 has no exits, so at most one optional leading
     * child is followed by exactly one of the three.
     */
    private static final int[] state0terms = { 607, 627, 619, 583 };
    private static final int[] state0targets = { 1, 1, 1, 2 };
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};
    private static final int[] state2terms = { 607, 627, 619 };
    private static final int[] state2targets = { 1, 1, 1 };

    private static final int[][] stateTerms = { state0terms, state1terms, state2terms };
    private static final int[][] stateTargets = { state0targets, state1targets, state2targets };

    /**
     * State 1 is the only accepting state, so an empty element or one holding only the optional
     * leading child fails the content check.
     */
    protected boolean isFinalState(int state) {
        return state == 1;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (isRedefinition) {
            PreparedSchema external = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema base = ((XSDRedefine) getParent()).getRedefinedSchema();
            // If either schema of the enclosing redefine is missing, the redefinition is silently
            // skipped.
            if (external == null || base == null) {
                return;
            }
            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }
            // The restriction's base must be the type being redefined, so base fingerprint and own
            // fingerprint have to match.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }
            SimpleType st = external.getSimpleType(simpleTypeDef.getFingerprint());
            if (st == null) {
                error("Cannot redefine the simple type " + simpleTypeDef.getDescription() + " because it is not present in the redefined schema");
                return;
            }
            if (!(st instanceof UserSimpleType)) {
                error("Cannot redefine a built-in simple type " + "(" + simpleTypeDef.getDescription() + ')');
                return;
            }
            UserSimpleType ust = (UserSimpleType) st;

            String uri = getXSDSchema().getTargetNamespace();

            NamePool pool = getNamePool();
            String localName = pool.getLocalName(simpleTypeDef.getFingerprint());

            // give the original definition a unique name
            int obNameCode = pool.allocate(pool.getPrefix(simpleTypeDef.getNameCode()), uri, localName + '_' + simpleTypeDef.hashCode());

            // The original now goes by localName_hashCode in the target namespace, e.g. size
            // becomes size_12345 when the new definition's hashCode is 12345, and the new
            // definition's base points at that renamed original.
            ust.setNameCode(obNameCode);
            TypeReference baseRef = new TypeReference(obNameCode & 0xfffff, simpleTypeDef.getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(baseRef);
            // Both go into the redefined base schema: the renamed original first, then the
            // replacement under the original name.
            base.addType(ust); // add the renamed original type
            base.addType(simpleTypeDef); // add the new one

        } else {
            // check that the type is not derived from itself
            int fp = simpleTypeDef.getFingerprint();
            // A fingerprint of -1 skips the check; otherwise a base fingerprint equal to the
            // type's own is reported.
            if (fp != -1) {
                if (fp == simpleTypeDef.getBaseTypeFingerprint()) {
                    error("A simple type must not be based on itself");
                }
            }
        }
    }
}
