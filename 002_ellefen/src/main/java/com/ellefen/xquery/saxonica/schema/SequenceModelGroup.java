package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

/**
* SequenceModelGroup represents an xs:sequence model group
*/

public class SequenceModelGroup extends ModelGroup {

    /**
     * Determine whether this model group is emptiable (can match an empty sequence)
     *
     * @return true if every particle of the content model is emptiable
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A sequence with no particles is emptiable, since the loop never runs.
        for (int i=0; i<contentModel.size(); i++) {
            Particle p = (Particle)contentModel.get(i);
            // One particle that cannot be empty is enough to make the whole sequence
            // non-emptiable.
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether this model group is pointless: that is, if it has no particles
     * or a single particle, or if its parent is also a sequence.
     * @param parent the parent model group
     * @return true if the model group is pointless
     */

    public boolean isPointless(ModelGroup parent) {
        // No particles or one particle counts as pointless whatever the parent is.
        if (contentModel.size()==0) {
            return true;
        }

        if (contentModel.size() == 1) {
            return true;
        }

        // With two or more particles, only a sequence parent makes this group pointless; a null
        // parent gives false.
        if (parent instanceof SequenceModelGroup) {
            return true;
        }

        return false;
    }


    /**
     * Perform validation of the content model, checking that it does not contain an xs:all compositor.
     * @param compiler the schema compiler
     * @return true if validation completed successfully, false if not
     * @throws SchemaException if a validation failure is encountered
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (containsAll(false)) {
            // The error is reported to the compiler first; the general model group checks in
            // super.validate are then skipped.
            compiler.error("A sequence compositor must not contain an <xs:all> compositor", this);
            return false;
        }
        return super.validate(compiler);
    }



    /**
     * Get the name of the model group compositor for use in diagnostics
     * @return "sequence"
     */

    public String getCompositorName() {
        return "sequence";
    }
}
