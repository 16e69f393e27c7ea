/*
 * Represents one transition of a content-model automaton: a term saying what is matched (an
 * element declaration, a wildcard, or the shared MaxOccursTerm) and the state reached. During
 * validation, makeTransition moves from the current State to the next one, handing repeats of a
 * counted term to CountingState so its minOccurs and maxOccurs rules apply. During schema
 * compilation, matches compares an edge of a base content model with an edge of a restricted one,
 * returning a message or null and sometimes only warning through the compiler. The term and target
 * must both be set before makeTransition, matches or serialize read them.
 */
package com.ellefen.xquery.saxonica.fsa;

import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;
import com.ellefen.xquery.saxonica.schema.Key;
import com.ellefen.xquery.saxonica.schema.KeyRef;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.Unique;
import com.ellefen.xquery.saxonica.schema.UserSimpleType;
import com.ellefen.xquery.saxonica.schema.Wildcard;

import java.util.Iterator;

/**
 * An Edge represents a possible transition that can be made from
 * one state to another in the matching process
 * @see AutomatonState
*/

public class Edge {

    /**
     * This class is used to represent a virtual edge that
     * corresponds to a transition to a new state when maxOccurs
     * is exceeded.
     */

    public static class MaxOccursTerm implements Term {
        /**
         * The private constructor and the static instance make every MaxOccursTerm the same
         * object, so identity comparison treats all virtual maxOccurs edges as one term, and
         * DeterminizedState can spot them with instanceof.
         */
        private MaxOccursTerm() {}
        private static MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();
        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }
    };

    /**
     * The term represents the part of the content model that defines
     * the name and type of this edge. It can be an element declaration,
     * an element wildcard, or a MaxOccursTerm
     */

    private Term term;

    /**
     * The automatonState is the next state, that is, the AutomatonState that is reached when
     * this Edge is traversed to match the next child element
     */

    private AutomatonState targetState;

    /**
     * makeTransition calls requiresCounter on this state and serialize reads its state number, so
     * it has to be set before either is used.
     */
    public void setTargetState(AutomatonState state)
    {
        this.targetState = state;
    }

    public AutomatonState getTargetState()
    {
        return targetState;
    }

    /**
     * Make the transition along this edge from a given State. If the State
     * follows the same Edge some number of times, we have a CountingState, and
     * we need to apply the additional counting rules that
     * CountingState imposes.
     * @param state the State from which one wishes to make this
     * transition.
     */

    public State makeTransition(State state) throws ValidationException
    {
        // A CountingState whose underlying state is this edge's target is taking the repeating
        // edge. For example, a counter of 2 becomes 3, or leaves through the max transition once
        // maxOccurs is reached. Leaving for a different state first requires minOccurs to be met,
        // and testMinimumReached throws a ValidationException if it is not.
        if (state instanceof CountingState) {
            if (((CountingState) state).getUnderlyingState() == targetState) {
                return ((CountingState) state).incrementCounter();
            } else {
                ((CountingState) state).testMinimumReached();
                // then pass through to default construction
            }
        }
        // DeterminizedState or non-matching CountingState -> default
        if (targetState.requiresCounter()) return new CountingState(targetState, 1);
        // A counted target starts at 1 because arriving there consumes its first occurrence. Any
        // other target is itself the next state.
        return targetState;
    }

    /**
     * Set the term
     */

    public void setTerm(Term term)
    {
        this.term = term;
    }

    public Term getTerm()
    {
        return term;
    }

    /**
     * Check that an edge in a derived type matches this edge in a base type.
     * @param derivedEdge the edge in the derived type
     * @return null if the edges match, otherwise a message describing the mismatch
     */

    public String matches(Edge derivedEdge, SchemaCompiler compiler)
    {
        // The same term object on both edges, including the shared MaxOccursTerm, matches with no
        // further checks.
        if (term == derivedEdge.term) {
            return null;
        } else if (term instanceof ElementDecl &&
                derivedEdge.term instanceof ElementDecl &&
            ((ElementDecl)term).getFingerprint() ==
                ((ElementDecl)derivedEdge.term).getFingerprint()) {

            // Both edges name the same element, so the derived declaration must be a valid
            // restriction of the base one. Nillability, fixed value, type derivation, identity
            // constraints, finality of the target and block are checked in that order, and the
            // first failure's message is returned.
            ElementDecl derivedElement = (ElementDecl)derivedEdge.term;
            ElementDecl baseElement = (ElementDecl)term;

            SchemaType derivedElementType = derivedElement.getType();
            SchemaType baseElementType = baseElement.getType();

            // A derived element may drop nillability but must not add it.
            if (derivedElement.isNillable() && !baseElement.isNillable()) {
                return "Element in derived type is nillable but element in base type is not";
            }

            if (baseElement.getFixedValue() != null) {
                if (derivedElement.getFixedValue() == null) {
                    return "Element in base type has a fixed value, but element in derived type does not";
                }
                // Fixed values are compared by their schema-comparable values, not as raw strings.
                if (!(derivedElement.getFixedValue().getSchemaComparable().equals(baseElement.getFixedValue().getSchemaComparable()))) {
                    return "Element in derived type has a different fixed value from element in base type";
                }
            }

            boolean ok = true;

            // For a complex type, walk the derived type's base-type chain until a type the same as
            // the base element's type is found. Every step must be a restriction. For example, D
            // restricts C, which restricts B: the walk goes D, C, B and matches at B. Reaching an
            // extension step, or running out of base types (null), means no match.
            if (!derivedElementType.isSimpleType()) {
                while (true) {
                    if (baseElementType.isSameType(derivedElementType)) {
                        break;
                    }
                    // 1 = derivation by restriction
                    if (derivedElementType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        ok = false;
                        break;
                    } else {
                        derivedElementType = derivedElementType.getBaseType();
                        if (derivedElementType == null) {
                            ok = false;
                            break;
                        }
                    }
                }
            } else {
                // Simple types use the shared derivation check, where a null result means the
                // derivation is allowed.
                ok = (UserSimpleType.isTypeDerivationOK((SimpleType)derivedElementType, baseElementType, 0) == null);
            }
            if (!ok) {
                return "Type of element in restricted content model is not derived by restriction from " +
                        "the type of the corresponding element in base content model";
            }

            if (baseElement.getFixedValue() != null &&
                    !(baseElement.getFixedValue().getSchemaComparable().equals(derivedElement.getFixedValue().getSchemaComparable()))) {
                return "Fixed value of element in base content model is not reflected in the corresponding element of the restricted content model";
            }
            
            // Check any constraints

            int baseUnique = 0;
            // Each kind of identity constraint is counted on both elements. The derived element
            // needs at least as many of each kind. For example, one key in the base and none in
            // the derived gives the key message. Only counts are compared, not the constraints
            // themselves.
            int baseKey = 0;
            int baseKeyRef = 0;
            int derivedUnique = 0;
            int derivedKey = 0;
            int derivedKeyRef = 0;
            for (Iterator i = baseElement.getIdentityConstraints(); i.hasNext(); ) {
                IdentityConstraint ic = (IdentityConstraint)i.next();
                if (ic instanceof Unique) {
                    baseUnique++;
                } else if (ic instanceof Key) {
                    baseKey++;
                } else if (ic instanceof KeyRef) {
                    baseKeyRef++;
                }
            }
            for (Iterator i = derivedElement.getIdentityConstraints(); i.hasNext(); ) {
                IdentityConstraint ic = (IdentityConstraint)i.next();
                if (ic instanceof Unique) {
                    derivedUnique++;
                } else if (ic instanceof Key) {
                    derivedKey++;
                } else if (ic instanceof KeyRef) {
                    derivedKeyRef++;
                }
            }
            if (baseUnique > derivedUnique) {
                return "Element in base content model has a uniqueness constraint that is not present " +
                        "in the corresponding element of the restricted content model";
            }
            if (baseKey > derivedKey) {
                return "Element in base content model has a key constraint that is not present " +
                        "in the corresponding element of the restricted content model";
            }
            if (baseKeyRef > derivedKeyRef) {
                return "Element in base content model has a keyref constraint that is not present " +
                        "in the corresponding element of the restricted content model";
            }

            // Because only the counts were compared, any base constraint produces a warning that
            // compatibility was not verified, while the edges still match.
            if (baseUnique > 0 || baseKey > 0 || baseKeyRef > 0) {
                compiler.warning("Saxon is not able to verify that the identity constraints defined on element " +
                        baseElement.getDisplayName() + " are compatible between the base type and the derived type",
                        derivedElement);
            }

            // If the derived content can end after this edge, the base content must also be able
            // to end there, either unconditionally or conditionally.
            if (derivedEdge.getTargetState().isFinalState() &&
                    !this.getTargetState().isFinalState() &&
                    !this.getTargetState().isConditionallyFinalState()) {
                return "Not final";
            }

            // Block is a bit mask, and every bit set on the base element must also be set on the
            // derived one. For example, base 011 with derived 001 gives 011 & ~001 = 010, which is
            // non-zero, so the check fails.
            int baseBlock = baseElement.getBlock();
            int derivedBlock = derivedElement.getBlock();
            if ((baseBlock & ~derivedBlock) != 0) {
                return "Disallowed substitutions of element in restricted content model (@block) " +
                        "must be a superset of those in the base content model";
            }

            return null;

        } else if (term instanceof Wildcard &&
                derivedEdge.term instanceof ElementDecl &&
                ((Wildcard)term).matches(((ElementDecl)derivedEdge.term).getTargetNamespace()))  {

            // The base wildcard admits the derived element's namespace. What else must hold
            // depends on the wildcard's processContents. None of these branches returns a message,
            // so problems here are at most warnings.
            String baseProcessContents = ((Wildcard)term).getProcessContents();
            PreparedSchema schema = compiler.getPreparedSchema();
            // skip puts no constraint on the element that replaces the wildcard.
            if (baseProcessContents.equals("skip")) {
                return null;
            } if (baseProcessContents.equals("strict")) {
                // strict looks up the global declaration with the same fingerprint. If none
                // exists, or the local type does not reach the global type through restriction
                // steps (compared by identity), a warning is issued and the edges are still
                // accepted.
                ElementDecl eldec = schema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                if (eldec == null) {
                    compiler.warning("There is no global element declaration named " +
                            Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            ", so the strict wildcard in the base type can never be satisfied", ((ElementDecl)derivedEdge.term));
                    return null;
                } else {
                    SchemaType baseType = eldec.getType();
                    SchemaType derivedType = ((ElementDecl)derivedEdge.term).getType();
                    for (SchemaType type = derivedType; type != null; type = type.getBaseType()) {
                        if (type == baseType) {
                            return null;    // OK
                        }
                        // 1 = derivation by restriction
                        if (type.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                            break;
                        }
                    }
                    compiler.warning("The type of the local element declaration named " +
                            Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element" +
                            " with the same name, so the strict wildcard in the base type can never be satisfied", (ElementDecl)derivedEdge.term);
                    return null;
                }
            } else if (baseProcessContents.equals("lax")) {
                // lax accepts silently when no global declaration exists. It warns only when one
                // exists and the local type is not restricted from it.
                ElementDecl eldec = schema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                if (eldec == null) {
                    return null;
                } else {
                    SchemaType baseType = eldec.getType();
                    SchemaType derivedType = ((ElementDecl)derivedEdge.term).getType();
                    for (SchemaType type = derivedType; type != null; type = type.getBaseType()) {
                        if (type == baseType) {
                            return null;    // OK
                        }
                        // 1 = derivation by restriction
                        if (type.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                            break;
                        }
                    }
                    compiler.warning("The type of the local element declaration named " +
                            Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element" +
                            " with the same name, so the lax wildcard in the base type can never be satisfied", (ElementDecl)derivedEdge.term);
                    return null;
                }
            } return null;
        } else if (term instanceof Wildcard &&
                derivedEdge.term instanceof Wildcard)  {

            // A derived wildcard must admit no namespace outside the base wildcard, and its
            // processContents must not be weaker than the base's.
            Wildcard derivedWildcard = (Wildcard)derivedEdge.term;
            Wildcard baseWildcard = (Wildcard)term;
            if (!derivedWildcard.isIntensionalSubset(baseWildcard)) {
                return "The xs:any wildcard in the restricted type allows namespaces that are " +
                        "not permitted by the wildcard in the base type";
            } if (!Wildcard.isNotStronger(baseWildcard.getProcessContents(), 
                        derivedWildcard.getProcessContents())) {
                return  "The xs:any wildcard in the restricted type has a processContents " +
                        "that is less strict than the processContents in the base type";
            } else {
                return null;
            }
        } else {
            // Reached for any other pairing, such as an element in the base against a wildcard in
            // the derived type, or two elements with different names.
            return "No match";
        }
    }

    /**
     * Writes an empty edge element whose term attribute holds the serializer's id for the term and
     * whose to attribute holds the target's state number, so states must already be numbered.
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("edge");
        out.emitAttribute("term", out.getId((SchemaComponent)term, false));
        out.emitAttribute("to", targetState.getStateNumber() + "");
        out.endElement();

    }
}
