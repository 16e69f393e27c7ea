package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.om.FastStringBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a state within a non-determinized finite state machine
 */

public class NonDeterminizedState extends AutomatonState {

    /**
     * This list stays null until the first lambda transition is added, and callers must check for
     * null.
     */
    private transient List lambdaTransitions = null;
        // List of States representing the lambda-transitions out of this State

    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
    * Add a lambda-transition to a specified terminating state
    * @param state the terminating state for the lambda transition
    */

    public void addLambdaTransition(AutomatonState state) {
        // Finality is copied at the moment of adding, because this state can reach the end without
        // input. A target that becomes final later does not update this state.
        if (state.isFinalState()) {
            setFinalState(true);
        }
        if (lambdaTransitions==null) {
            lambdaTransitions = new ArrayList(3);
        }
        // Adding the same target twice has no effect.
        if (!lambdaTransitions.contains(state)) {
            lambdaTransitions.add(state);
        }
    }

    /**
    * Get a list of states representing lambda-transitions out of this state
    */

    public List getLambdaTransitions() {
        return lambdaTransitions;
    }

    /**
    * For internal diagnostic use only
    */

    public void displayLambdaTransitions() {
        if (lambdaTransitions!=null) {
            FastStringBuffer buff = new FastStringBuffer(80);
            buff.append("   lambda transitions -> ");
            for (int x=0; x<lambdaTransitions.size(); x++) {
                buff.append(((AutomatonState)lambdaTransitions.get(x)).stateNumber +
                            (x<lambdaTransitions.size()-1?", ":""));
            }
            System.err.println(buff);
        }
    }
}

// end of class NonDeterminizedState
