package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.om.NamePool;

import java.util.Iterator;

/**
 * This interface defines a State within a Finite State Machine
 */

public interface State {

    /**
    * Get the transition out of one state, given the input (fingerprint of an element name)
    * @param fp fingerprint of an element name to match against the transition table
    * @param n NamePool used by the underlying finite state machine
    * @return an Edge detailing the output path, or null if no matching output path
    * exists
    */

    /*@Nullable*/ public Edge getTransition(int fp, /*@NotNull*/ NamePool n);

    /**
    * Test if this state is a final state
    * @return true if this state is final (i.e. if the path can legitimately end
    * at this state)
    */

    public boolean isFinalState();

    /**
    * List the permitted elements in this state
    */

    public CharSequence listAllowedElements();

    /**
    * Get the set of wildcards available as transitions from this State
    */

    public Edge[] getWildcardEdges();

    /**
    * Get an iterator over the Edges leading out of this state
    */

    public Iterator getEdges();

}

// end of interface State
