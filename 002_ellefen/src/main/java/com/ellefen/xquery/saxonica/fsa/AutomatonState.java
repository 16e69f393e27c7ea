package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.expr.MonoIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
* This class represents a state in the Finite State Automaton used to do schema validation
* or type-matching of element nodes and the following sequence of sibling elements. This class
* deals only with a single state within a state transition diagram; the more sophisticated
* functions are carried out by subclasses.
*/

public abstract class AutomatonState implements State {

    int stateNumber;

    /**
     * Edges for specific element names: an ordinary Edge object for a single edge;
     * a List for a few edges; an IntHashMap for a lot; or absent if no specific element names.
     */
    private Object specificTransitions = null;

    /**
    * A list of edges that match a wildcard namespace
    */

    protected Edge[] wildcardEdges;

    /**
    * A transition that is traversed when this node is passed successfully for the maximum number of
    * times (that is, after max repetitions of it). Defaults to null, indicating that the DFA cannot
    * transition after this state when the maximum number of repetitions have been matched. (i.e.
    * it will fail if the same element follows again).
    */

    private Edge maxTransition;

    /**
    * Flag to indicate whether this is a final state
    */

    private boolean isFinalState = false;

    /**
     * Numbers used to specify repeat counts
    */

    private int min = -1;
    /**
     * A min of -1 means the state has no counter, as requiresCounter tests. A max of -1 is written
     * as "unbounded" by serialize.
     */
    private int max = -1;

    /**
     * A constant array to represent no edges
     */

    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];


    /**
     * Create a State object
     * @param fsa the Finite state machine within which this state resides
     */
    public AutomatonState(FiniteStateMachine fsa) {
        fsa.allocateStateNumber(this);

    }


    /**
    * Ask if this is a final state, taking the minimum repeat count into account
    */

    public boolean isFinalState() {
        // With a minimum of 1 or more the state is not final until the count is met. For example,
        // min=2 gives false here but true from isConditionallyFinalState; min of -1 or 0 leaves
        // the flag as set.
        return isFinalState && min < 1;
    }

    /**
    * Ask if this is a final state, ignoring the minimum repeat count
    */

    public boolean isConditionallyFinalState() {
        return isFinalState;
    }

    /**
    * Set this to be a final state
    */

    public void setFinalState(boolean B) {
        isFinalState = B;
    }

    /**
    * Get the state number
    */

    public int getStateNumber() {
    	return stateNumber;
    }


    /**
     * Add a specific transition edge to the state
     * @param edge the new transition edge
     * @throws SchemaException
     */
    public void addSpecificTransition(Edge edge) throws SchemaException {
        ElementDecl edgeTerm = (ElementDecl)edge.getTerm();
        int fp = edgeTerm.getFingerprint();
        Edge previous = getSpecificTransition(fp);
        // Only one edge per element name is kept in a state, which makes getTransition
        // deterministic.
        if (previous!=null) {
            if (previous.getTerm() == edgeTerm) {
                // same element declaration in different paths
                return;
            } else {
                // Two distinct declarations with the same name at the same point violate the XML
                // Schema unique particle attribution rule.
                throw new SchemaException(
                        "Ambiguous content model, element " +
                        Err.wrap(edgeTerm.getDisplayName(), 1) +
                        " appears more than once");
            }
        }

        // check against wildcard transitions
        if (wildcardEdges != null) {
            // This mirrors the check in addWildcardTransition, so the ambiguity is caught
            // whichever edge is added first.
            String ns = edgeTerm.getTargetNamespace();
            for (int i=0; i<wildcardEdges.length; i++) {
                Wildcard wildcard = (Wildcard)wildcardEdges[i].getTerm();
                if (wildcard.matches(ns)) {
                    throw new SchemaException(
                        "Ambiguous content model, element " +
                        Err.wrap(edgeTerm.getDisplayName(), 1) +
                        " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // add the new edge

        if (specificTransitions == null) {
            // The representation grows with the fan-out: a single Edge, then a List of up to 8
            // edges, then an IntHashMap keyed by fingerprint.
            specificTransitions = edge;
        } else if (specificTransitions instanceof Edge) {
            List list = new ArrayList(4);
            list.add(specificTransitions);
            list.add(edge);
            specificTransitions = list;
        } else if (specificTransitions instanceof List) {
            List list = (List)specificTransitions;
            // With 8 edges in the list, adding a ninth moves all 9 into a map, and the list is
            // dropped.
            if (list.size() < 8) {
                list.add(edge);
            } else {
                IntHashMap map = new IntHashMap(8);
                for (int i=0; i<list.size(); i++) {
                    Edge e = (Edge)list.get(i);
                    map.put(((ElementDecl)e.getTerm()).getFingerprint(), e);
                }
                map.put(fp, edge);
                specificTransitions = map;
            }
        } else {
            ((IntHashMap)specificTransitions).put(fp, edge);
        }

    }

    public void addWildcardTransition(Edge edge) throws SchemaException {

        // check for ambiguity
        if (wildcardEdges == null) {
            // wildcardEdges stays null until the first wildcard edge is added. That first edge has
            // nothing to overlap, so the empty array is simply extended below.
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard wc = (Wildcard)edge.getTerm();
            for (int i=0; i<wildcardEdges.length; i++) {
                Wildcard existing = (Wildcard)wildcardEdges[i].getTerm();
                // Overlapping wildcards would give some child element two possible transitions.
                if (wc.overlaps(existing)) {
                    throw new SchemaException("Ambiguous content model, there are two " +
                            "<xs:any> wildcards that match overlapping sets of namespaces");
                }
            }
        }

        
        //obtain the wildcard term of the new edge to be added
        Wildcard wc = (Wildcard)edge.getTerm();
        // check against previous specific transitions
        if (specificTransitions != null) {
            // This mirrors the wildcard check in addSpecificTransition.
            Iterator fanout = iterateSpecificTransitions();
            while (fanout.hasNext()) {
                Edge next = (Edge)fanout.next();
                //we check if the transition matches the wildcard
                if (wc.matches(((ElementDecl)next.getTerm()).getTargetNamespace())) {
                    throw new SchemaException(
                        "Ambiguous content model, element " +
                        Err.wrap(((ElementDecl)next.getTerm()).getDisplayName(), 1) +
                        " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // add the new edge

        Edge[] nodes2 = new Edge[wildcardEdges.length+1];
        // The array grows by exactly one and keeps insertion order, which is the order
        // getTransition tests wildcards in.
        System.arraycopy(wildcardEdges, 0, nodes2, 0, wildcardEdges.length);
        nodes2[nodes2.length-1] = edge;
        wildcardEdges = nodes2;
    }

    /**
     * Set minOccurs and maxOccurs
     * @param min minOccurs value
     * @param max maxOccurs value
     */

    public void setLimits(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Get minOccurs
     * @return the minimum number of repeats
     */

    int getMinOccurs() {
        return min;
    }

    /**
     * Get maxOccurs
     * @return the maximum number of repeats
     */

    int getMaxOccurs() {
        return max;
    }

    /**
     * Determine whether this state requires a counter (stored on the stack) when processing
     * a repeating group
     * @return true if a counter is needed
     */

    public boolean requiresCounter() {
        // Only states whose limits were set carry a counter; otherwise min stays -1.
        return min!=-1;
    }


    /**
     * Get the transition for a given element node
     * @param element the name of the child element
     * @param names the NamePool to be used
     * @return the corresponding Edge, or null if there is no transition for the child element
     */
    public Edge getTransition(int element, NamePool names) {
        // get a specific match
        Edge edge = getSpecificTransition(element);
        // Specific names are tried before wildcards. The ambiguity checks ensure no name matches
        // both and no two wildcards overlap, so at most one edge can apply.
        if (edge != null) {
            return edge;
        }

        // try the wildcards
        if (wildcardEdges != null) {
            String uri = names.getURI(element);
            for (int i=0; i<wildcardEdges.length; i++) {
                edge = wildcardEdges[i];
                Wildcard wildcard = (Wildcard)edge.getTerm();
                if (wildcard.matches(uri)) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
    * Get a specific transition
    * @param element the fingerprint of the element name
    * @return the edge corresponding to this element name, or null if none exists
    */

    private Edge getSpecificTransition(int element) {
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                if(((ElementDecl)((Edge)specificTransitions).getTerm()).getFingerprint() == element) {
                    return (Edge)specificTransitions;
                }
            } else if (specificTransitions instanceof List) {
                List list = (List)specificTransitions;
                for (int i=0; i<list.size(); i++) {
                    if (((ElementDecl)((Edge)list.get(i)).getTerm()).getFingerprint() == element) {
                        return (Edge)list.get(i);
                    }
                }
            } else {
                Edge result = (Edge)((IntHashMap)specificTransitions).get(element);
                if (result!=null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Find the outgoing edge associated with a particular schema component
     * @param term the particle (typically ElementDecl or Wildcard)
     * @return the Edge object corresponding to the outgoing edge labelled with the
     * given term; null if none found
     */

    Edge getEdge(Term term) {
        if (term instanceof ElementDecl) {
            if (specificTransitions != null) {
                Edge edge = getSpecificTransition(((ElementDecl)term).getFingerprint());
                // An edge with the same name but a different declaration object does not count as
                // a match.
                return (edge==null || edge.getTerm()!=term ? null : edge);
            }
        } else if (term instanceof Wildcard) {
            if (wildcardEdges != null) {
                for (int i=0; i<wildcardEdges.length; i++) {
                    if (wildcardEdges[i].getTerm() == term) {
                        return wildcardEdges[i];
                    }
                }
            }
        }
        return null;
    }

    /**
    * Add an edge from this state to another
    * @param term the particle that labels the transition
    * @param target the target state
    */

    void addEdge(Term term, AutomatonState target) throws SchemaException {
        Edge t = new Edge();
        t.setTerm(term);
        t.setTargetState(target);
        if (term instanceof ElementDecl) {
            addSpecificTransition(t);
        } else if (term instanceof Wildcard) {
            addWildcardTransition(t);
        } else if (term instanceof Edge.MaxOccursTerm) {
            // This replaces any earlier max transition and is not added as a matching edge.
            setMaxTransition(t);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }


    /**
    * List the elements that are permitted in this state. For use in diagnostics
    */

    public CharSequence listAllowedElements() {
        List elements = new ArrayList(10);
        getAllowedElements(elements);
        if (elements.isEmpty()) {
            return "No further elements are allowed at this position";
        }
        // The capacity allows about 30 characters per name. A result looks like "Expected one of:
        // {uri}a, {uri}b"; a single name omits " one of".
        StringBuffer sb = new StringBuffer(elements.size() * 30);
        sb.append("Expected");
        if (elements.size() > 1) {
            sb.append(" one of");
        }
        sb.append(": ");
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            String next = (String)iter.next();
            sb.append(next);
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb;
    }

    /**
    * Get the list of element names that can legitimately appear in this state.
     * @param allowed a list that will be extended with the Clark names
     * of all the elements that can appear at the current position.
     */

    private void getAllowedElements(List allowed) {
        if (specificTransitions != null) {
            Iterator fanout = iterateSpecificTransitions();
            while (fanout.hasNext()) {
                ElementDecl decl = (ElementDecl)((Edge)fanout.next()).getTerm();
                // Clark names are listed for specific edges, then each wildcard's toString.
                allowed.add(decl.getConfiguration().getNamePool().getClarkName(decl.getFingerprint()));
            }
        }
        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                Wildcard wildcard = (Wildcard)wildcardEdges[i].getTerm();
                allowed.add(wildcard.toString());
            }
        }
    }

    private Iterator iterateSpecificTransitions() {
        if (specificTransitions == null) {
            return Collections.EMPTY_LIST.iterator();
        } else if (specificTransitions instanceof Edge) {
            return new MonoIterator(specificTransitions);
        } else if (specificTransitions instanceof List) {
            return ((List)specificTransitions).iterator();
        } else {
            return ((IntHashMap)specificTransitions).valueIterator();
        }
    }

    /**
    * Get the wildcard edges
    * @return an array of wildcard edges
    */

    public Edge[] getWildcardEdges() {
        return (wildcardEdges==null ? EMPTY_EDGE_ARRAY : wildcardEdges);
    }

    /**
    * Get an iterator over edges: either non-wildcard edges or wildcard edges
    * @return an iterator over the Edges
    */

    public Iterator getEdges() {
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.EMPTY_LIST.iterator();
            } else {
                // Only specific and wildcard edges are returned here, never the max transition.
                return Arrays.asList(wildcardEdges).iterator();
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                return new EdgeIterator(iterateSpecificTransitions(),
                        Arrays.asList(wildcardEdges).iterator());
            }
        }
    }

    /**
     * Chains two iterators. hasNext is what moves on to the second once the first is exhausted, so
     * next relies on hasNext having been called.
     */
    private static class EdgeIterator implements Iterator {
        Iterator[] iter;
        int which;

        public EdgeIterator(Iterator a, Iterator b) {
            iter = new Iterator[] {a, b};
            which = 0;
        }

        public boolean hasNext() {
            while (true) {
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
                if (which < iter.length) {
                    continue;
                } else {
                    return false;
                }
            }
        }

        /**
         * Get next item
         */

        public Object next() {
            return iter[which].next();
        }

        /**
        * Remove current item (not supported)
        */

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }

    }

    /**
     * Diagnostic method to display the edges of this one state
     * @param hash map indicating which states have already been displayed
     */

    public void display(HashMap hash) {
        // The header is printed only for the first state displayed.
        if (hash.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        int from = hash.size();
        // States are numbered in visiting order before their edges are walked, so a loop back to a
        // visited state prints its number instead of recursing.
        hash.put(this, new Integer(from));
        Iterator edgeList = getEdges();
        while (edgeList.hasNext()) {
            Edge edge = (Edge)edgeList.next();
            String label;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                label = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                label = ((Wildcard)edge.getTerm()).toString();
            }
            AutomatonState targetState = edge.getTargetState();
            Integer to = (Integer)hash.get(targetState);
            if (to==null) {
                // This equals the number the target receives when its own display call adds it to
                // the map.
                Integer toInt = new Integer(hash.size());
                System.err.println(from + " " + label + " -> " + toInt + finalMarker(targetState));
                targetState.display(hash);
            } else {
                System.err.println(from + " " + label + " -> " + to + finalMarker(targetState));
            }
        }
    }

    private static String finalMarker(AutomatonState state) {
        String marker = "";
        if (state.isFinalState()) {
            marker = "(F)";
        } else
            if (state.isConditionallyFinalState()) {
                // The state is final only once its minimum repeat count has been reached.
                marker = "(F?)";
            }
        return marker;
    }

    /**
    * Display this state
    */

    public void displayState() {
        System.err.println("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
        Iterator edgeList = getEdges();
        while (edgeList.hasNext()) {
            Edge edge = (Edge)edgeList.next();
            String label;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                label = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                label = ((Wildcard)edge.getTerm()).toString();
            }
            AutomatonState targetState = edge.getTargetState();
            String counted = "";
            // Counts are shown only on the self-loop edges of a counted state.
            if (requiresCounter() && targetState==this) {
                counted = " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")";
            }
            System.err.println("    " + label + counted + " -> " + targetState.stateNumber + finalMarker(targetState));
        }

        if (maxTransition != null) {
            AutomatonState targetState = maxTransition.getTargetState();
            System.err.println("    onMax -> " + targetState.getStateNumber() + finalMarker(targetState));
        }
    }

    /**
    * Method for display by subclasses
    */

    public void displayLambdaTransitions() {
        // overridden in subclasses
    }

    /**
    * Set the max transition.
    * @param edge the edge to be traversed after maxOccurs passes of this edge
    */

    public void setMaxTransition(Edge edge) {
        maxTransition = edge;
    }

    /**
    * Get the max transition.
    * @return the edge to be traversed after maxOccurs passes of this edge, or null
    * if no more passes of the edge are permitted
    */

    public Edge getMaxTransition() {
        return maxTransition;
    }

    public void serialize(SchemaModelSerializer diag) throws XPathException {
        diag.startElement("state");
        diag.emitAttribute("nr", this.stateNumber + "");
        // Uses the raw flag, ignoring min; the counter limits are written alongside it.
        if (isFinalState) {
            diag.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            diag.emitAttribute("minOccurs", "" + getMinOccurs());
            diag.emitAttribute("maxOccurs", getMaxOccurs()==-1 ? "unbounded" : (""+getMaxOccurs()));
            if (maxTransition != null) {
                diag.emitAttribute("afterMax", "" + maxTransition.getTargetState().getStateNumber());
            }
        }
        Iterator iter = iterateSpecificTransitions();
        while (iter.hasNext()) {
            ((Edge)iter.next()).serialize(diag);
        }
        if (wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                wildcardEdges[i].serialize(diag);
            }
        }
        diag.endElement();
    }

}
