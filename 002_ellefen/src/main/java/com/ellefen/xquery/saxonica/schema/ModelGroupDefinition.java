package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;
import com.ellefen.xquery.saxon.type.SchemaComponent;

/**
 * Class to represent a named model group - this is a top-level model group element, that is,
 * a model group element that is a child of the xs:schema element
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    /**
     * This is the full name code; getFingerprint keeps only its low 20 bits.
     */
    private int nameCode;       // the name of the group
    private ModelGroupDefinition redefinedModelGroupDefinition;

    public ModelGroupDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition def) {
        redefinedModelGroupDefinition = def;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getFingerprint() {
        // Masks to the low 20 bits; for example, a name code of 0x00300005 gives fingerprint 5.
        return nameCode & 0xfffff;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Test whether the group is pointless
     *
     * @param parent not used
     * @return true if the content model is empty or contains a single particle
     */

    public boolean isPointless(Particle parent) {
        // A group with no particles or one particle counts as pointless. Because the parameter is
        // a Particle, calls made with a ModelGroup argument reach the inherited version instead.
        return (contentModel.isEmpty() || contentModel.size() == 1);
    }

    /**
     * Determine whether the group is empty - that is, whether it admits the empty sequence
     *
     * @return true if every particle in the group is emptiable
     * @throws UnresolvedReferenceException for an unresolved schema component reference
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // An empty group is emptiable, because the loop finds no required particle.
        for (Iterator iter = iterateParticles(); iter.hasNext();) {
            Particle p = (Particle)iter.next();
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    public void lookForCycles(Stack stack, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Finding this definition already on the stack means it reaches itself through its own
        // particles. The content model is emptied before throwing, so later walks over this group
        // no longer follow the circular reference.
        if (stack.contains(this)) {
            String qname = getConfiguration().getNamePool().getDisplayName(getFingerprint());
            String message = "The definition of group " + Err.wrap(qname) + " is circular";
            contentModel = new ArrayList(20);
            throw new SchemaException(message, this);
        }
        super.lookForCycles(stack, compiler);
    }

    /**
     * Check constraints.
     *
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler)
            throws SchemaException {
        boolean ok = true;
        // Status 2 is set on entry, so a recursive call that meets this definition again returns
        // true at once instead of looping. Finished definitions return their earlier outcome
        // without being checked again.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
            default:
                setValidationStatus(SchemaComponent.VALIDATING);
        }

        // The group must have some content
        if (contentModel == null || contentModel.isEmpty()) {
            compiler.error("The group should contain 'all' or 'sequence' or 'choice'", this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // For a redefinition, the new and the old group are each wrapped in a temporary complex
        // type with the same base, and the new one must be subsumed by the old. whyNot holds the
        // reason when it is not.
        if (redefinedModelGroupDefinition != null) {
            TypeReference dummy = new TypeReference(572, getConfiguration(), this);
            dummy.setTarget(AnyType.getInstance());
            UserComplexType t1 = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle p1 = new ModelGroupParticle(compiler.getConfiguration(), null);
            p1.setTarget(this);
            t1.setParticle(p1);
            t1.setBaseTypeReference(dummy);
            t1.validate(compiler);
            UserComplexType t2 = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle p2 = new ModelGroupParticle(compiler.getConfiguration(), null);
            p2.setTarget(redefinedModelGroupDefinition);
            t2.setParticle(p2);
            t2.setBaseTypeReference(dummy);
            t2.validate(compiler);

            String whyNot = t1.isSubsumedBy(t2, compiler);
            if (whyNot!=null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " + whyNot, this);
                ok = false;
            }
        }

        // The particle checks still run after a failed restriction check, so both kinds of error
        // are reported.
        ok &= super.validate(compiler);

        setValidationStatus(ok ? 3 : 4);
        return ok;
    }



    /**
     * Check whether this model group definition is the same component as another one:
     * either the same object, or one with the same name and location.
     */

    public boolean isSameGroup(ModelGroupDefinition other) {
        if (this == other) return true;
        // Apart from identity, two objects count as the same group only when fingerprint, line,
        // column and system ID all match. This object's system ID must not be null.
        return this.getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId());
    }

    /**
     * Serialize this model group definition
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        String id = out.getId(this, true);
        out.startElement("modelGroupDefinition");
        out.emitAttribute("id", id);
        out.emitAttribute("name", getName());
        // The namespace attribute is omitted when null or empty.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            out.emitAttribute("targetNamespace", getTargetNamespace());
        }
        Iterator iterator = iterateParticles();
        while (iterator.hasNext()) {
            Particle p = (Particle)iterator.next();
            p.serializeParticle(out);
        }
        out.endElement();
    }



    /**
     * Return the name to be used to represent the compositor.
     *
     * @return "modelGroupDefinition"
     */

    public String getCompositorName() {
        return "modelGroupDefinition";
    }
}
