package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.expr.MonoIterator;
import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.sort.IntRangeSet;
import com.ellefen.xquery.saxon.sort.IntSet;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.AllModelGroup;
import com.ellefen.xquery.saxonica.schema.ChoiceModelGroup;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ModelGroup;
import com.ellefen.xquery.saxonica.schema.ModelGroupDefinition;
import com.ellefen.xquery.saxonica.schema.Particle;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.schema.SequenceModelGroup;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.Wildcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * This class represents a finite state machine as a graph of State and
 * Edge objects
 */

public class FiniteStateMachine {

    /**
     * statesUsed is both the count of allocated states and the next state number to hand out;
     * states[0..statesUsed-1] are filled, and a state's number is its index here.
     */
    private int statesUsed = 0;
    private AutomatonState initialState;
    private AutomatonState[] states = new AutomatonState[20];

    /*@NotNull*/ private Set alphabet = new HashSet(20);
        // The alphabet is the set of terms labelling the transitions of the machine

    /**
    * The basic constructor simply constructs the control variables describing the
    * machine.
    * @param determinized set to true if this machine is determinized (in other words,
    * each state has a unique transition for any input)
    */

    public FiniteStateMachine(boolean determinized) {
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    /**
    * Allocate the next state number to a state
    * @param st the State for which a state number is required; the method
    * allocates the state number and sets the state number on the object. If
    * necessary it enlarges the size of the states array
    */

    public void allocateStateNumber(AutomatonState st) {
        // Grow only when the array is full, doubling it. For example, the 21st allocation finds
        // statesUsed = 20 = length, so the array grows to 40 and the first 20 entries are copied.
        if (statesUsed > states.length-1) {
            AutomatonState[] states1 = new AutomatonState[statesUsed*2];
            System.arraycopy(states, 0, states1, 0, statesUsed);
            states = states1;
        }
        states[statesUsed] = st;
        st.stateNumber = statesUsed++;
    }

    /**
    * Get the number of states that have been allocated
    * @return the number of States allocated
    */

    public int getNumberOfStates() {
        return statesUsed;
    }

    /**
    * Get the initial state
    */

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState initial) {
        initialState = initial;
    }

    /**
    * Get a state by number
    * @param stateno the state number (index within the states array)
    */

    public AutomatonState getState(int stateno) {
        return states[stateno];
    }

    /**
    * Process a particle within the regular expression
    * @param typecomp the SchemaCompiler, used to give warnings
    * @param part the particle (as a model group)
    * @param next the next state after this one
    * @param ct the complex type under construction
    * @param machine the finite state machine containing this state
    * @return the start state
    */

    public static NonDeterminizedState compileParticle(SchemaCompiler typecomp,
                                    Particle part,
                                    NonDeterminizedState next,
                                    UserComplexType ct,
                                    FiniteStateMachine machine)
                                throws SchemaException, UnresolvedReferenceException {

        // The machine is built from the end backwards. next is the state reached after this
        // particle has matched, and the value returned is the state from which the particle
        // starts.
        NonDeterminizedState p = next;

        // Optimize the case where the same element or wildcard is used to match several
        // times in a sequence. We fold this into a single state that repeats several
        // times. A vulnerable particle is one that may match other elements in the
        // regular expression, so we can't optimize this case.

        int max = part.getMaxOccurs();
        int min = part.getMinOccurs();

        // The counting form applies only to a single element or wildcard repeated more than once.
        // A vulnerable particle is allowed only when min == max.
        if ((part.getTerm() instanceof ElementDecl || part.getTerm() instanceof Wildcard) &&
                (min > 1 || max > 1) &&
                (min == max || !part.isVulnerable() )) {

            NonDeterminizedState here = new NonDeterminizedState(machine);
            // The counting state loops on itself and keeps min/max as limits rather than being
            // expanded into one state per occurrence.
            compileCountingTerm(part.getTerm(), here, min, max, ct, machine);
            // With a fixed count, the counting state can be left only by the max-occurs
            // transition. It is final only if the state it leads to is final.
            if (min == max) {
                Edge ed = new Edge();
                ed.setTerm(Edge.MaxOccursTerm.getInstance());
                ed.setTargetState(p);
                here.setMaxTransition(ed);
                here.setFinalState(p.isFinalState());
                machine.alphabet.add(Edge.MaxOccursTerm.getInstance());
            } else {
                // With a range of counts, the counting state may fall through to the following
                // state without input.
                here.addLambdaTransition(p);
            }
            // One copy of the term is compiled in front of the counting state, so the first
            // occurrence leads into it.
            NonDeterminizedState after = compileTerm(typecomp, part.getTerm(), here, ct, machine);
            // attach a lambda transition representing the fact the minimum is zero
            if (min == 0) {
                after.addLambdaTransition(p);
            }
            return after;

        } else {

            // limits[0] caps minOccurs and limits[1] caps maxOccurs. Larger values are warned
            // about and replaced, so the expansions below stay bounded.
            int[] limits = typecomp.getOccurrenceLimits();

            if (max > limits[1]) {
                typecomp.warning("maxOccurs value of " + max + " treated as unbounded", ct);
                max = Particle.UNBOUNDED;
            }

            if (min > limits[0]) {
                typecomp.warning("minOccurs value of " + min + " treated as " + limits[0], ct);
                min = limits[0];
            }

            // ordinary case

            // Code to handle the maximum occurrences
            if (max == Particle.UNBOUNDED) {
                // Unbounded loop: after matches one occurrence and leads to here. here returns to
                // after by a lambda, and after can leave to p by a lambda.
                NonDeterminizedState here = new NonDeterminizedState(machine);
                NonDeterminizedState after = compileTerm(typecomp, part.getTerm(), here, ct, machine);
                // attach a lambda transition representing the fact we can also have zero occurrences
                after.addLambdaTransition(p);
                // attach a lambda transition representing the ability to repeat multiple occurrences
                here.addLambdaTransition(after);
                // Copies for minOccurs are prepended in front of the loop. For example, min 2 with
                // max unbounded gives two mandatory copies followed by the loop.
                p = after;

            } else if (part.getTerm() instanceof AllModelGroup) {
                // AllModelGroups are not expanded to any greater number of occurrences

            } else {
                // code to handle the excess of maxOccurs over minOccurs
                int x = max - min;
                // Build the optional copies. For example, min 1 with max 3 gives x = 2 chained
                // optional copies, then one mandatory copy in front of them below.
                for (int i=0; i<x; i++) {
                    NonDeterminizedState here = compileTerm(typecomp, part.getTerm(), p, ct, machine);
                    // The lambda goes to next, not to p, so after any optional copy all the
                    // remaining ones can be skipped at once.
                    here.addLambdaTransition(next);
                    p = here;
                }
            }

            // code to handle minOccurs
            for (int i=0; i<min; i++) {
                // Each mandatory copy becomes the new start, with the previous start as its
                // successor.
                p = compileTerm(typecomp, part.getTerm(), p, ct, machine);
            }
            return p;
        }
    }

    /**
    * Process a term within the regular expression
    * @param typecomp the SchemaCompiler, used to give warnings
    * @param term the term (as a model group)
    * @param next the next state after this one
    * @param ct the complex type under construction
    * @param machine the finite state machine containing this state
    * @return the start state
    */

    private static NonDeterminizedState compileTerm(SchemaCompiler typecomp,
                                    Term term,
                                    NonDeterminizedState next,
                                    UserComplexType ct,
                                    FiniteStateMachine machine)
                                throws SchemaException, UnresolvedReferenceException {

        if (term instanceof Wildcard) {
            machine.alphabet.add(term);
            NonDeterminizedState here = new NonDeterminizedState(machine);
            Edge ed = new Edge();
            ed.setTerm(term);
            ed.setTargetState(next);
            here.addWildcardTransition(ed);
            return here;

        } else if (term instanceof ElementDecl) {
            machine.alphabet.add(term);
            NonDeterminizedState here = new NonDeterminizedState(machine);
            Edge e = new Edge();
            e.setTerm(term);
            e.setTargetState(next);
            here.addSpecificTransition(e);
            // The head is already covered by the edge above, so it is skipped while iterating the
            // substitution group to avoid a duplicate edge.
            int head = ((ElementDecl)term).getFingerprint();
            // add transitions for all members of the substitution group
    		for (Iterator sub = ((ElementDecl)term).iterateSubstitutionGroup(); sub.hasNext();) {
                ElementDecl subst = (ElementDecl)sub.next();
                if (subst.getFingerprint() != head) {
                    machine.alphabet.add(subst);
                    e = new Edge();
                    e.setTerm(subst);
                    e.setTargetState(next);
                    here.addSpecificTransition(e);
                }

                // record that this complex type uses this element
                subst.registerComplexTypeUsingThisElement(ct);
            }
            return here;

        // choice and all compositors are both treated as a choice here,
        // by exploding the choice into multiple transitions
        } else if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {
            NonDeterminizedState here = new NonDeterminizedState(machine);
            Iterator iter = ((ModelGroup)term).iterateParticles();
            while (iter.hasNext()) {
                NonDeterminizedState p = compileParticle(typecomp, (Particle)iter.next(), next, ct, machine);
                // Each branch is compiled against the same next state and is reached from here by
                // a lambda transition.
                here.addLambdaTransition(p);
            }
            return here;

        } else if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {
            NonDeterminizedState p = next;
            Iterator iter = ((ModelGroup)term).iterateParticles();
            List plist = new ArrayList(10);
            while (iter.hasNext()) {
                // Particles are stored in reverse because the machine is built back to front. For
                // (a,b,c), c is compiled against next first, then b against c's start, then a.
                plist.add(0, iter.next());
            }
            for (Iterator iterator = plist.iterator(); iterator.hasNext();) {
                Particle prt = (Particle)iterator.next();
                p = compileParticle(typecomp, prt, p, ct, machine);
            }
            return p;
        }

        // Only wildcards, element declarations and the four model-group kinds are handled.
        throw new IllegalStateException("Unknown type of term " + term.getClass());

    }

    /**
    * Process a repeating term within the regular expression. This is a "simplified" term, simply an
    * element or wildcard particle occurring more than once
    * @param term the term (as a model group)
    * @param here the current state
    * @param min the minimum number of occurrences
    * @param max the maximum number of occurrences (or UNBOUNDED)
    * @param ct the complex type under construction
    * @param machine the finite state machine containing this state
    */

    private static void compileCountingTerm(  Term term,
                                            NonDeterminizedState here,
                                            int min, int max,
                                            UserComplexType ct,
                                            FiniteStateMachine machine)
                                throws SchemaException, UnresolvedReferenceException {

        machine.alphabet.add(term);

        Edge e = new Edge();
        e.setTerm(term);
        // The edge targets here itself, which makes it a self-loop. The count of repetitions is
        // governed by the limits set on the state.
        e.setTargetState(here);

        here.setLimits(min, max);

        if (term instanceof ElementDecl) {
            here.addSpecificTransition(e);
            int head = ((ElementDecl)term).getFingerprint();
            // add transitions for all members of the substitution group
    		for (Iterator sub = ((ElementDecl)term).iterateSubstitutionGroup(); sub.hasNext();) {
                ElementDecl subst = (ElementDecl)sub.next();
                if (subst.getFingerprint() != head) {
                    machine.alphabet.add(subst);
                    e = new Edge();
                    e.setTerm(subst);
                    e.setTargetState(here);
                    here.addSpecificTransition(e);
                }
                subst.registerComplexTypeUsingThisElement(ct);
            }

        } else {    // term is a wildcard
            here.addWildcardTransition(e);
        }
    }

    /**
    * Display the content of this state machine
    */

    public void display() {
        // States are listed from the highest number down to 0.
        System.err.println("Initial state: " + initialState.stateNumber);
        for (int i=statesUsed-1; i>=0; i--) {
            states[i].displayState();
        }
    }

    /**
     * Given two finite state automata representing a base type and a derived type,
     * check whether the derived type is a valid restriction. The type is valid if
     * every content sequence accepted by the derived type machine is also accepted by
     * the base type machine. If the type of any element in the derived type is a restriction
     * of the corresponding element in the base type, then that counts as a pass.
     * <p>
     * This requires creating a product of the two automata, and checking &alpha; that
     * in the reachable state pairs, the use of a transition requires the base automaton
     * to take it too, and &beta; that whenever the derived automaton is in a final state,
     * the base automaton is also in a final state. Any failure is reported by returning
     * an error message.
     *
     * @param base The automaton for the base type
     * @param derived The automaton for the derived type
     * @param compiler used to supply the NamePool
     * @return an error message if the restriction is invalid; otherwise null.
     */

    /*@Nullable*/ public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine derived, SchemaCompiler compiler) {

        // Breadth-first walk over the product of the two machines. Each entry is a {baseState,
        // derivedState} pair.
        List pending = new ArrayList(30); // list of State[] pairs pending processing (pass 1)
        List tentativelyVisited = new ArrayList(30); // list of State[] pairs processed pending final validation (pass 2)
        Set finalDerivedStates = new HashSet(30);

        // If the derived state is initial and final, then the derived type permits empty content,
        // and so the base type must do so too

        if (derived.initialState.isFinalState() && derived.initialState.getMinOccurs()<=0) {
            // The derived initial state is recorded as final so that the pass at the end also
            // checks the base partner of every visited pair that holds it.
            finalDerivedStates.add(derived.initialState);
            if (!base.initialState.isFinalState() || derived.initialState.getMinOccurs()>0) {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        State[] initial = {base.getInitialState(), derived.getInitialState()};
        pending.add(initial);

        while (!pending.isEmpty()) {
            // Pairs are taken in FIFO order. The current pair stays at index 0 until all its edges
            // are processed, so a transition leading back to the same pair is found by the
            // duplicate scan.
            State[] pair = (State[])pending.get(0);
            State baseState = pair[0];
            State derivedState = pair[1];

            for (Iterator edges = derivedState.getEdges(); edges.hasNext();) {
                Edge derivedEdge = (Edge)edges.next();


                // Compute the next derived state using the transition
                State derivedNextState;
                try {
                    derivedNextState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException err) {
                    // A transition taken from the derived machine's own edges is treated as always
                    // legal here.
                    throw new AssertionError("Invalid derived transition");
                }

                // Record the state as a potential final state of the derived state machine
                if (derivedNextState.isFinalState()) {
                    finalDerivedStates.add(derivedNextState);
                }

                Edge baseEdge = null;
                if (derivedEdge.getTerm() instanceof ElementDecl) {
                    // The base state is looked up by the same element fingerprint. matches returns
                    // null when acceptable, otherwise "No match", "Not final" or a descriptive
                    // message.
                    baseEdge = baseState.getTransition(((ElementDecl)derivedEdge.getTerm()).getFingerprint(), compiler.getNamePool());
                    String what = "No match";
                    if (baseEdge!=null) {
                        what = baseEdge.matches(derivedEdge, compiler);
                    }
                    if (what != null) {
                        if (what.equals("No match")) {
                            return "Restricted type allows element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else if (what.equals("Not final")) {
                            return "Restricted type allows the content to finish after element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else {
                            return "Definition of element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " differs between the restricted type and the base type. " + what;
                        }
                    }
                } else {  // Derived transition uses a wildcard
                    // The first base wildcard edge that accepts the derived wildcard is used. If
                    // none accepts, what holds the message from the last one tried.
                    Edge[] wildcardEdges = baseState.getWildcardEdges();
                    boolean found = false;
                    String what = null;
                    for (int i = 0; i < wildcardEdges.length; i++) {
                        Edge baseEdge2 = wildcardEdges[i];
                        what = baseEdge2.matches(derivedEdge, compiler);
                        if (what==null) {
                            found = true;
                            baseEdge = baseEdge2;
                            break;
                        }
                    }
                    if (!found) {
                        return "Restricted type allows xs:any content that is not allowed by the base type. " + what;
                    }
                }


                State[] next;
                try {
                    // baseEdge is non-null at this point: either the element matched or a wildcard
                    // was found. Otherwise the method has already returned.
                    next = new State[] {baseEdge.makeTransition(baseState), derivedNextState};
                } catch (ValidationException err) {
                    // A failure of the base transition here is reported as the derived occurrence
                    // counts exceeding what the base allows.
                    return "Occurrence limits on restricted type exceed those on base type";
                }

                // If we already visited this pair of states, then there is no need to process it again

                boolean found = false;
                // Duplicate detection is a linear scan using equals on both states. The cost grows
                // with the square of the number of reachable pairs.
                for (int k=0; k<pending.size(); k++) {
                    State[] u = (State[])pending.get(k);
                    if (u[0].equals(next[0]) && u[1].equals(next[1])) {
                        found = true;
                        break;
                    }
                }

                for (int k=0; k<tentativelyVisited.size(); k++) {
                    State[] u = (State[])tentativelyVisited.get(k);
                    if (u[0].equals(next[0]) && u[1].equals(next[1])) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    pending.add(next);
                }
            }
            // The pair is only marked visited after all its edges have been checked.
            pending.remove(0);
            tentativelyVisited.add(pair);
        }

        // We can do the derived final states in any order, it makes no difference
        for (Iterator iter = finalDerivedStates.iterator(); iter.hasNext();) {
            State s = (State)iter.next();
            boolean allFinal = true;
            for (Iterator t = tentativelyVisited.iterator(); t.hasNext();) {
                State[] pair = (State[])t.next();
                // Each derived final state must be paired only with final base states in every
                // visited pair. One non-final partner fails the restriction.
                if (pair[1].equals(s) && !pair[0].isFinalState()) {
                    allFinal = false;
                    break;
                }
            }
            if (!allFinal) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }
        return null;
    }

    /**
     * Construct a Finite State Machine that is a deterministic version of an existing Finite State
     * Machine, by applying the subset construction.
     * @param nfa the Finite State Machine (which must already have its transition table constructed)
     * @return the resulting deterministic Finite State Machine
     */

    public static FiniteStateMachine determinize(FiniteStateMachine nfa)
    throws SchemaException {

        // Construct the result
        FiniteStateMachine result = new FiniteStateMachine(true);

        // Construct a list of states that are still to be processed
        Set pendingStates = new HashSet(20);

        // Construct a map to allow us to detect when we are constructing a duplicate of a state
        // that already exists
        // The key is the provenance IntSet, the Value is a DeterminizedState
        HashMap mapping = new HashMap(20);

        // Construct lamda-closure of initial state
        DeterminizedState initialState = (DeterminizedState)result.getInitialState();

        // The initial subset is the lambda-closure of the NFA initial state. It is final if any
        // member is conditionally final.
        IntSet closure1 = lambdaClosure(new MonoIterator(nfa.getInitialState()));
        initialState.setProvenance(closure1);
        initialState.setFinalState(containsFinalState(nfa, initialState.getProvenance()));
        // The initial limits are taken from the NFA initial state itself, not from its closure.
        initialState.setLimits(nfa.getInitialState().getMinOccurs(), nfa.getInitialState().getMaxOccurs());
        pendingStates.add(initialState);
        // The key is the set of NFA state numbers, so an equal subset reached later maps back to
        // this same state.
        mapping.put(initialState.getProvenance(), initialState);
        // Invariant: (a) all states are fully processed except those in pendingStates
        //       (b) in the mapping, the key is the subset that the state represents
        // Loop while there are still states to process
        while (!pendingStates.isEmpty()) {
            // Processing order is arbitrary. States are numbered in creation order regardless.
            DeterminizedState s = (DeterminizedState)pendingStates.iterator().next();
            pendingStates.remove(s);
            // Compute the set of transitions out of s
            Iterator alphabet = nfa.alphabet.iterator();
            while (alphabet.hasNext()) {
                Term input = (Term)alphabet.next();
                // Compute the set of states reachable using this transition
                Set s2 = s.reachableStates(input, nfa);
                // An input with no reachable states gets no edge, so that input is rejected from
                // s.
                if (!s2.isEmpty()) {
                    // Resolve lambda-transitions in s2
                    IntSet closure2 = lambdaClosure(s2.iterator());
                    // Search for an existing state with this provenance
                    DeterminizedState s3 = (DeterminizedState)mapping.get(closure2);
                    if (s3 == null) {
                        // Construct a new state with this set of provenances
                        s3 = new DeterminizedState(result);
                        s3.setProvenance(closure2);
                        s3.setFinalState(containsFinalState(nfa, closure2));
                        // The first member with explicit limits supplies them. If no member has
                        // explicit limits, both are -1.
                        int[] limits = getOccurrenceLimits(nfa, closure2);
                        s3.setLimits(limits[0], limits[1]);
                        pendingStates.add(s3);
                        mapping.put(closure2, s3);
                    }
                    // Each input term gets at most one edge from s, which keeps the result
                    // deterministic.
                    s.addEdge(input, s3);
                }
            }
        }

        // Clear the provenance information from the state objects
        for (int i=result.getNumberOfStates()-1; i>=0; i--) {
            ((DeterminizedState)result.getState(i)).setProvenance(null);
        }
        return result;
    }

    /**
     * Determine whether a Provenance set contains any state that is final in the original Finite State
     * Machine
     * @param nfa the original Finite State Machine
     * @param provenance the provenance set
     * @return true if the provenance set contains a final state
     */

    private static boolean containsFinalState(FiniteStateMachine nfa, IntSet provenance) {
        for (IntIterator iter = provenance.iterator(); iter.hasNext();) {
            int state = iter.next();
            // A subset counts as final if any member is conditionally final, not only strictly
            // final.
            if (nfa.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine the limits to repetition of a Provenance set
     * @param nfa the original Finite State Machine
     * @param provenance the provenance set
     * @return the limits for the first state in the provenance whose limits are explicitly defined,
     * if any. If no state has explicit limits, min and max will both be -1.
     */

    private static int[] getOccurrenceLimits(FiniteStateMachine nfa, IntSet provenance) {
        for (IntIterator iter = provenance.iterator(); iter.hasNext();) {
            int state = iter.next();
            AutomatonState aut = nfa.getState(state);
            // -1 for minOccurs marks a state without explicit occurrence limits.
            if (aut.getMinOccurs()!=-1) {
                return new int[] {aut.getMinOccurs(), aut.getMaxOccurs()};
            }
        }
        return new int[] {-1, -1};
    }

    /**
     * Determine the lambda-closure of a state or set of states, by recursively searching for
     * states reachable by chasing lambda-transitions
     * @param iterator an iterator over the set of states (or single state) in question
     * @return the lambda closure, which always includes the state or states given as argument
     */

    private static IntSet lambdaClosure(Iterator iterator) {
        Stack pending = new Stack();
        IntRangeSet closure = new IntRangeSet();
        while (iterator.hasNext()) {
            NonDeterminizedState s = (NonDeterminizedState)iterator.next();
            // The starting states are always part of their own closure.
            closure.add(s.stateNumber);
            pending.push(s);
        }
        while (!pending.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState)pending.pop();
            if (s.getLambdaTransitions() != null) {
                for (Iterator iter2 = s.getLambdaTransitions().iterator(); iter2.hasNext();) {
                    AutomatonState s2 = (AutomatonState)iter2.next();
                    // A state is pushed only when its number is newly added. This makes the search
                    // end on lambda cycles such as the unbounded-repeat loop.
                    if (closure.add(s2.stateNumber)) {
                        pending.push(s2);
                    }
                }
            }
        }
        return closure;
    }

    /**
    * Output a serialization of the state machine (this is included in the schema component model)
    * @param out the SchemaModelSerializer that assembles the output data
    * @throws XPathException if an error occurs writing the output
    */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("finiteStateMachine");
        out.emitAttribute("initialState", initialState.getStateNumber()+"");
        // States are written in ascending number, after the initialState attribute.
        for (int i=0; i<statesUsed; i++) {
            states[i].serialize(out);
        }
        out.endElement();
    }

}

// end of class FiniteStateMachine
