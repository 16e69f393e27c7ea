/*
 * Handles an xs:complexContent element by applying its mixed attribute to the enclosing complex
 * type and checking its children against a three-state table.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

/**
 * Handler for xs:complexContent elements in a schema document
 */

public class XSDComplexContent extends SchemaElement {

    private UserComplexType complexType = null;

    public XSDComplexContent() {
    }

    /**
     * prepare Attributes for use <br>
     * <complexContent id = ID mixed = true | false > <br>
     *
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     *
     */

    public void prepareAttributes() throws SchemaException {
        try {
            // If there is no containing complex type, the error is reported with this element as
            // locator and processing stops, so id and mixed are never read.
            complexType = getContainingComplexType();
        } catch (SchemaException err) {
            err.setLocator(this);
            error(err);
            return;
        }

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "mixed"});
        processId();

        String mixed = atts.getValue("", "mixed");
        // Only the exact strings true and false are accepted; any other value is reported and
        // leaves the type's mixed setting unchanged.
        if (mixed != null) {
            if (mixed.equals("true")) {
                complexType.setMixed(true);
            } else if (mixed.equals("false")) {
                complexType.setMixed(false);
            } else {
                invalidAttributeValue("mixed", mixed, "Must be true or false");
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    /**
     * From state 0, 619 or 597 leads to state 1 and 583 leads to state 2; state 2 then accepts
     * only 619 or 597, and state 1 accepts nothing further.
     */
    private static final int[] state0terms = new int[]{619,
                                                       597,
                                                       583};
    private static final int[] state0targets = new int[]{1,
                                                         1,
                                                         2};

    private static final int[] state1terms = new int[]{};
    private static final int[] state1targets = new int[]{};

    private static final int[] state2terms = new int[]{619,
                                                       597};
    private static final int[] state2targets = new int[]{1,
                                                         1};
    private static final int[][] stateTerms = new int[][]{state0terms,
                                                          state1terms,
                                                          state2terms};
    private static final int[][] stateTargets = new int[][]{state0targets,
                                                            state1targets,
                                                            state2targets};

    /**
     * Only state 1 is a final state
     */

    protected boolean isFinalState(int state) {
        // Exactly one 619 or 597 child is required, optionally preceded by one 583: [583, 597]
        // runs 0→2→1 and is accepted, while [583] stops in state 2 and no children at all stops in
        // state 0.
        return (state == 1);
    }

}
