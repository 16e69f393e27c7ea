package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.sort.IntSet;
import com.ellefen.xquery.saxonica.schema.Term;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A DeterminizedState is a single state in a determinized finite state automaton,
 * that is, an automaton which contains no non-deterministic transitions. A DeterminizedState
 * corresponds to a set of NonDeterminizedState objects in the original nondeterministic
 * finite state machine. The set of Edges leaving a DeterminizedState can be derived by
 * taking the union of the Edges leaving each of the NonDeterminizedState nodes in the set,
 * and the target state of each such edge is the DeterminizedState which corresponds to the
 * set of NonDeterminizedState nodes reachable from the original edge target.
 *
 * @see com.ellefen.xquery.saxonica.fsa.FiniteStateMachine
 */

public class DeterminizedState extends AutomatonState
{
    /**
     * Numbers of the states in the nondeterministic machine that this state stands for. It stays
     * null until setProvenance is called, and both methods below iterate it. Being transient, it
     * is not kept if the object is serialized.
     */
    private transient IntSet provenance = null;

    public DeterminizedState(FiniteStateMachine machine)
    {
        super(machine);
    }

    public void setProvenance(IntSet provenance)
    {
        this.provenance = provenance;
    }

    public IntSet getProvenance()
    {
        return provenance;
    }

    /**
     * Return the set of terms from the original (non-determinized) FSA
     * that could take you out of this state. This includes terms that
     * return you to the current state. Used by the DFA construction algorithm
     */

    Set originalTerms(FiniteStateMachine machine)
    {
        // A HashSet keeps each term once even when several of the original states have an edge for
        // it.
        Set terms = new HashSet(10);
        for (IntIterator iter = provenance.iterator(); iter.hasNext(); ) {
            int stateNr = iter.next();
            // Assumes every number in the provenance names a NonDeterminizedState of the machine
            // passed in.
            NonDeterminizedState state = (NonDeterminizedState)machine.getState(stateNr);
            for (Iterator edges = state.getEdges(); edges.hasNext(); ) {
                Edge e = (Edge)edges.next();
                terms.add(e.getTerm());
            }
        }
        return terms;
    }


    /**
     * Return the set of states reachable from this DeterminizedState by
     * an edge that crosses a given term. Used by the DFA construction algorithm.
     * Special treatement for MaxOccursTerm.
     */

    Set reachableStates(Term term, FiniteStateMachine machine)
    {

        // Holds each distinct target once; it is empty when no original state has an edge for the
        // term.
        Set targets = new HashSet(5);
        for (IntIterator iter = provenance.iterator(); iter.hasNext(); ) {
            int stateNr = iter.next();
            NonDeterminizedState state = (NonDeterminizedState)machine.getState(stateNr);
            // MaxOccursTerm is a marker and not a term on a real edge, so each state's max
            // transition is used in place of an edge lookup.
            if (term instanceof Edge.MaxOccursTerm) {
                Edge t = state.getMaxTransition();
                if (t != null) targets.add(t.getTargetState());
            } else {
                Edge t = state.getEdge(term);
                if (t != null) targets.add(t.getTargetState());
            }

        }
        return targets;
    }


}
