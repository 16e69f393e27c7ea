package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.ValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A CountingState represents a set of configurations of a finite state automaton
 * that have in common the same underlying AutomatonState, but differ in the number
 * of instances of the corresponding term that have already been matched. Note that
 * unlike a DeterminizedState, this isn't a set of full FSA states, it's just a count
 * of the number of occurrences of a single element declaration, etc.
 * @see com.ellefen.xquery.saxonica.fsa.State
 * @see com.ellefen.xquery.saxonica.fsa.DeterminizedState
 */

public class CountingState implements State
{

    /**
     * The state whose term is being repeated; the counts below are checked against its minOccurs
     * and maxOccurs.
     */
    private AutomatonState automatonState;
    /**
     * Number of occurrences already matched in this state. A CountingState is never changed after
     * construction; each match returns a new one.
     */
    private int counter;

    /**
     * Construct a CountingState, which is a state that exists accross a number
     * of iterations of testing for a single element occurrence (or other term).
     * @param state the State corresponding to this element etc
     * @param counter number of iterations so far
     */

    public CountingState(AutomatonState state, int counter)
    {
        this.automatonState = state;
        this.counter = counter;
    }


    /**
     * After matching somthing against this state, increment the corresponding
     * counter. If we've done this enough times, return the following state,
     * else return the new counting state corresponding to this AutomatonState.
     */
    public State incrementCounter() throws ValidationException
    {
        // A maxOccurs of -1 means unbounded, so neither branch applies and the count simply grows.
        // With maxOccurs 3 and counter 2, this match is the third, so the max transition is taken.
        int max = automatonState.getMaxOccurs();
        if (max != -1 && counter + 1 == max) {
            // we've matched enough of these elements
            Edge mt = automatonState.getMaxTransition();
            // With no max transition this falls through and returns a state whose counter equals
            // max, so the next increment throws.
            if (mt != null) {
                return mt.getTargetState();
            }
        } else if (max != -1 && counter == max) {
            // one occurrence more than maxOccurs allows is a validation error
            ValidationException v = new ValidationException(
                "Too many occurrences of repeating element: found " + (counter + 1) + " occurrences but maxOccurs is " + max);
            v.setConstraintReference(1, "cvc-particle", "2.2");
            throw v;

        } // none of the above, move to a new counting state.
        return new CountingState(automatonState, counter + 1);
    }

    /**
     * Called when an edge leaves this state. With minOccurs 2 and counter 1, leaving fails with
     * "found 1 occurrences".
     */
    public void testMinimumReached() throws ValidationException
    {
        int min = automatonState.getMinOccurs();
        if (counter < min) {
            // fewer occurrences than minOccurs requires is a validation error
            ValidationException v = new ValidationException(
                "Too few occurrences of repeating element: found " + counter + " occurrences but minOccurs is " + min);
            v.setConstraintReference(1, "cvc-particle", "2.1");
            throw v;
        }
    }

    public Edge getTransition(int nameCode, NamePool names)
    {
        return automatonState.getTransition(nameCode, names);
    }

    public boolean isFinalState()
    {
        // Reaching the underlying final state is not enough; minOccurs must also have been
        // matched.
        return automatonState.isConditionallyFinalState() &&
            (counter >= automatonState.getMinOccurs());
    }

    public AutomatonState getUnderlyingState()
    {
        return automatonState;
    }

    public CharSequence listAllowedElements()
    {
        return automatonState.listAllowedElements();
    }

    public Edge[] getWildcardEdges()
    {
        Edge[] wEdges = automatonState.getWildcardEdges();
        // The original array is returned when no edge is filtered out; otherwise a new, shorter
        // array is returned. With three edges, one of them looping back, only the loop is returned
        // while below minOccurs, and only the other two once maxOccurs is reached.
        if (counter < automatonState.getMinOccurs()) {
            // minOccurs not yet reached: only the edges returning to this state are allowed
            int count = 0;
            for (int j = 0; j < wEdges.length; j++) {
                if (wEdges[j].getTargetState() == automatonState)
                    count++;
            }
            if (count == wEdges.length) {
                return wEdges;
            } else {
                Edge[] altEdges = new Edge[count];
                count = 0;
                for (int j = 0; j < wEdges.length; j++) {
                    if (wEdges[j].getTargetState() == automatonState)
                        altEdges[count++] = wEdges[j];
                }
                return altEdges;
            }
        } else if (automatonState.getMaxOccurs() != -1 &&
            counter >= automatonState.getMaxOccurs()) {
            // maxOccurs reached: only the edges leaving this state are allowed
            int count = 0;
            for (int j = 0; j < wEdges.length; j++) {
                if (wEdges[j].getTargetState() != automatonState)
                    count++;
            }
            if (count == wEdges.length) {
                return wEdges;
            } else {
                Edge[] altEdges = new Edge[count];
                count = 0;
                for (int j = 0; j < wEdges.length; j++) {
                    if (wEdges[j].getTargetState() != automatonState)
                        altEdges[count++] = wEdges[j];
                }
                return altEdges;
            }
        } else {
            return wEdges;
        }
    }

    public Iterator getEdges()
    {
        // a repeating edge is permitted only if maxOccurs is bounded (below 1000) and not yet reached;
        // an edge leaving this state is permitted only if minOccurs has been reached.
        Iterator it1 = automatonState.getEdges();
        List list = new ArrayList();
        while (it1.hasNext()) {
            Edge e = (Edge) it1.next();
            // if this edge leaves the state, then only make it available if counter >= minOccurs.
            if (e.getTargetState() == automatonState) { // repeating edge
                if (automatonState.getMaxOccurs() != -1 && automatonState.getMaxOccurs() < 1000) {
                    // add this, only if we still have more to satisfy.
                    if (counter < automatonState.getMaxOccurs())
                        list.add(e);
                }
            } else if (counter >= automatonState.getMinOccurs()) { // exit conditions satisfied
                list.add(e);
            }
        }
        return list.iterator();
    }

    public boolean equals(Object other)
    {
        // Compares the wrapped state by identity, so two counters over equal but distinct
        // AutomatonState objects are not equal.
        return other instanceof CountingState &&
        ((CountingState)other).automatonState == this.automatonState &&
            ((CountingState)other).counter == this.counter;
    }
}
