package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

public class ChoiceModelGroup extends ModelGroup {

    /**
     * True if any branch can match nothing. An empty choice has no branches, so it is not
     * emptiable.
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        for (int i=0; i<contentModel.size(); i++) {
            if (((Particle)contentModel.get(i)).isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A choice adds no structure when it has exactly one branch, or when its parent is also a
     * choice whose branches it could join. An empty choice matches nothing, so it is kept.
     */
    public boolean isPointless(ModelGroup parent) {
        return (contentModel.size()==1
                || parent instanceof ChoiceModelGroup);
    }

    public void markVulnerableSubParticles(boolean disqualified) {
        // When disqualified, every direct child is marked. Nested groups are visited whether or
        // not this group is disqualified.
        if (disqualified) {
            for (int i=0; i<contentModel.size(); i++) {
                ((Particle)contentModel.get(i)).setVulnerable(true);
            }
        }
        for (int i=0; i<contentModel.size(); i++) {
            Particle p = (Particle)contentModel.get(i);
            if (p instanceof ModelGroupParticle) {
                // group within group
                p.markVulnerableSubParticles();
            } // else it is a particle within a group - nothing to do
        }
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (containsAll(false)) {
            compiler.error("A choice compositor must not contain an <xs:all> compositor", this);
            return false;
        } else {
            return super.validate(compiler);
        }
    }

    public String getCompositorName() {
        return "choice";
    }

}
