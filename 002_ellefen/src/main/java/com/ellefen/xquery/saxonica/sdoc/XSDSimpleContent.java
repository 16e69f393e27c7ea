package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

/**
* xsd:simpleContent element
*/

public class XSDSimpleContent extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        allowAttributes(getAttributeList(),
            new String[]{"id"}
        );
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A simpleContent with no child, or with only an annotation, ends in a non-final state.
        checkContentModel(stateTerms, stateTargets);
    }

    /**
    * Final states: only state 1 is final.
    */

    protected boolean isFinalState(int state) {
        return state==1;
    }

    /*=========================
      annotation?,
      (xsd:restriction | xsd:extension)
    =========================*/

    private static final int[] state0terms
            = {597, 619, 583};
    /**
     * Parallel to state0terms: the annotation (583) leads to state 2, and either of the other two
     * terms leads to state 1.
     */
    private static final int[] state0targets
            = {1, 1, 2};

    /**
     * State 1 accepts no further child, so at most one restriction or extension may appear.
     */
    private static final int[] state1terms = new int[]{};
    private static final int[] state1targets = new int[]{};

    private static final int[] state2terms
            = {597, 619};
    private static final int[] state2targets
            = {1, 1};

    /**
     * Transition table: the child element fingerprints accepted in each state
     */

    private static final int[][]
        stateTerms = {state0terms, state1terms, state2terms};

    /**
     * Transition table: the target state for each accepted child element
     */

    private static final int[][]
        stateTargets = {state0targets, state1targets, state2targets};

}
