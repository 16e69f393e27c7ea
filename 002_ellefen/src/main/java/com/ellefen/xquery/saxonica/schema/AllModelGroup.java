package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.MultiIterator;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntToIntArrayMap;
import com.ellefen.xquery.saxon.sort.IntToIntHashMap;
import com.ellefen.xquery.saxon.sort.IntToIntMap;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* A model group whose compositor is "all"
* 
*/

public class AllModelGroup extends ModelGroup {

    /**
     * The minOccurs values of the particles in the compositor.
     * This array is sized to include wildcard particles, so its length
     * may be greater than the length of the contentModel array.
     */

    private int[] minima;

    /**
    * The maxOccurs values of the particles in the compositor.
    * This array is sized to include wildcard particles, so its length
    * may be greater than the length of the contentModel array.
    */

    private int[] maxima;

    /**
     * The name codes of the element particles, in the same order as the
     * minima and maxima arrays.
     */

    private int[] nameCode;

    /**
     * A mapping from the fingerprints of the elements allowed in the "all"
     * model group (including substitution group members) to particle array subscripts.
     */

    private IntToIntMap counterMap;

    /**
     * A mapping from the fingerprints of the elements allowed in the "all"
     * model group (including substitution group members) to their ElementDecl objects.
     */

    private IntHashMap declarationMap;

    /**
     * A list of the wildcards appearing within the compositor. Wildcards are held
     * here rather than in the content model itself.
     */

    private List wildcards;

    public AllModelGroup() {
    }

    public void addParticle(Particle p) {
        // Particles with minOccurs and maxOccurs both 0 can never occur, so they are dropped, and
        // null is ignored. Wildcards go to a separate list so that contentModel holds only element
        // particles, which checkElements and elaborate cast to ElementParticle.
        if (p != null && !(p.getMinOccurs()==0 && p.getMaxOccurs()==0)) {
            if (p instanceof ElementWildcard) {
                if (wildcards==null) {
                    wildcards = new ArrayList(4);
                }
                wildcards.add(p);
            } else {
                contentModel.add(p);
            }
        }
    }

    public Iterator iterateParticles() {
        if (wildcards==null) {
            return contentModel.iterator();
        } else {
            // Element particles are returned before wildcards.
            Iterator[] allIterators = {contentModel.iterator(), wildcards.iterator()};
            return new MultiIterator(allIterators);
        }
    }

    public boolean containsAll(boolean resolve) {
        return true;
    }

    public boolean isEmpty() {
        // wildcards is created only when the first wildcard is added, so null means there are
        // none.
        return super.isEmpty() && wildcards==null;
    }


    /**
    * Determine whether this particle can match the empty sequence
    */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        for (int i=0; i<contentModel.size(); i++) {
            if (!((Particle)contentModel.get(i)).isEmptiable()) {
                return false;
            }
        }
        if (wildcards!=null) {
            for (int i=0; i<wildcards.size(); i++) {
                if (!((Particle)wildcards.get(i)).isEmptiable()) {
                    return false;
                }
            }
        }
        return true;   // no non-emptiable particles found
    }

    /**
     * Determine whether this "all" group has fewer than two element particles and no wildcards.
     */

    public boolean isPointless(ModelGroup parent) {
        // The parent is not consulted.
        return contentModel.size() < 2 && wildcards==null;
    }

    /**
     * Check for constraint violations such as elements with the same name in the model group,
     * or elements that would do so via substitution groups. An "all" group must not appear
     * within another compositor, which the caller signals by passing a non-empty map.
     */

    protected boolean checkElements(IntHashMap elementNames, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // A non-empty map means names were already collected from an enclosing compositor.
        if (elementNames.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        for (Iterator kids = contentModel.iterator(); kids.hasNext();) {
            ElementParticle p = (ElementParticle)kids.next();
            // A null entry means an error was detected and reported earlier.
            if (p == null) {
                return false;   // signifies an error detected and reported already
            }
            final int fingerprint = p.getFingerprint();
            ElementDecl previous = (ElementDecl)elementNames.get(fingerprint);
            if (previous == null) {
                elementNames.put(fingerprint, p.getDeclaration());
            } else {
                compiler.error(
                                "Two elements with the same name " + Err.wrap(p.getName(), Err.ELEMENT) + " appear in the content model of <xs:all>", this);
                return false;
            }
        }

        // Having collected all the element particles in the model group,
        // check that none of them is in the substitution group of the nearest
        // ancestor head that is also in the group.

        elementsLoop:
        for (Iterator iter = elementNames.valueIterator(); iter.hasNext();) {
            ElementDecl e = (ElementDecl)iter.next();
            ElementDecl search = e;
            while (true) {
                search = search.getSubstitutionGroupOwner();
                if (search == null) {
                    break;
                }
                final int fingerprint = search.getFingerprint();
                // An owner fingerprint of -1 ends the search for this element without reporting an
                // error.
                if (fingerprint == -1) {
                    continue elementsLoop;
                }
                ElementDecl head = (ElementDecl)elementNames.get(fingerprint);
                // Only the nearest owner that is also in this group is checked. The search for
                // this element ends there whether or not the element is among its members.
                if (head != null) {
                    Set members = head.getSubstitutionGroupMembers();
                    if (members.contains(e)) {
                        compiler.error("An element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                       " in the content model of <xs:all> is in the substitution group of another element " +
                                       Err.wrap(head.getDisplayName(), Err.ELEMENT) + " that is also in the content model", this);
                        return false;
                    }
                    break;
                }
            }
        }
        return true;
    }

    public String getCompositorName() {
        return "all";
    }

    /**
    * Validate the model group, then set up the tables used for validating instances
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The tables are built only when the inherited validation succeeds.
        if (!super.validate(compiler)) {
            return false;
        }
        elaborate(compiler);
        return true;
    }

    /**
     * Set up the name codes, minima, and maxima tables, to be used for validation.
     * There is a fixed mapping from element name to subscript into the arrays.
     * The arrays are sized including wildcard particles, whereas the content model
     * includes only element particles.
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException { 
        // Subscripts follow the order of this list, so minima, maxima and nameCode stay aligned
        // with each other.
        List all = getListOfParticles(true);
        int numParticles = all.size();
        // The arrays get one slot per wildcard after the element slots. Those trailing slots are
        // never filled and stay 0. For example, 3 element particles and 1 wildcard give arrays of
        // length 4: elements at 0..2, with slot 3 left at 0.
        if (wildcards != null) {
            numParticles += wildcards.size();
        }

        // initialise the tables of constraints, to be used
        // for validating element counts

        minima = new int[numParticles];
        maxima = new int[numParticles];
        nameCode = new int[numParticles];
        if (all.size() < 8) {
            counterMap = new IntToIntArrayMap(all.size() + 2);
        } else {
            counterMap = new IntToIntHashMap(all.size() + 2);
        }
        declarationMap = new IntHashMap(all.size() + 2);
        int t = 0;
        for (Iterator iter = all.iterator(); iter.hasNext();) {
            ElementParticle p = (ElementParticle)iter.next();
            final int fingerprint = p.getFingerprint();
            minima[t] = p.getMinOccurs();
            maxima[t] = p.getMaxOccurs();
            nameCode[t] = p.getNameCode();
            // Substitution group members are mapped to the head's subscript, so their occurrences
            // count against the head particle. If a fingerprint is put twice, the later put wins.
            counterMap.put(fingerprint, t);
            ElementDecl e = p.getDeclaration();
            declarationMap.put(fingerprint, e);
            for (Iterator j = e.getSubstitutionGroupMembers().iterator(); j.hasNext();) {
                ElementDecl sub = (ElementDecl)j.next();
                final int subFingerprint = sub.getFingerprint();
                counterMap.put(subFingerprint, t);
                declarationMap.put(subFingerprint, sub);
            }
            t++;
        }
    }

    /**
     * These return the internal arrays themselves. They are null until elaborate has run.
     */
    public int[] getMaxima() {
        return maxima;
    }

    public int[] getMinima() {
        return minima;
    }
    public int[] getNameCodes() {
        return nameCode;
    }

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    public List getWildcards() {
        // This never returns null: with no wildcards it returns the empty list.
        return wildcards==null ? Collections.EMPTY_LIST : wildcards;
    }

    /**
     * Static method allSubsumes(): test whether the content model of a derived complex type
     * ("derivedCT") is a valid restriction of a base complex type ("baseCT") whose content
     * model uses an "all" compositor.
     * @return null if the derived type is a valid restriction; otherwise the message that
     * should be output to the error listener.
     */

    protected static String allSubsumes(UserComplexType baseCT, ComplexType derivedCT, SchemaCompiler compiler)
            throws SchemaException {
        ModelGroupParticle baseParticle = baseCT.getAllCompositor();

        // Get the content model of the derived type as an "extended particle"

        Particle derivedParticle;
        // Only a UserComplexType can be expanded to an extended particle. Any other derived type
        // fails.
        if (derivedCT instanceof UserComplexType) {
            derivedParticle = ((UserComplexType)derivedCT).makeExtendedParticle(compiler);
        } else {
            return "Type " + derivedCT.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
        return subsumesParticle(baseParticle, derivedParticle, compiler);

    }

    private static String subsumesParticle(ModelGroupParticle baseParticle, Particle derivedParticle, SchemaCompiler compiler) {

        // ignore outer nesting of level-1 model groups
        while (derivedParticle instanceof ModelGroupParticle &&
                derivedParticle.getMinOccurs()==1 &&
                derivedParticle.getMaxOccurs()==1) {
            // Unwrap groups with minOccurs=maxOccurs=1 that hold exactly one particle. The loop
            // stops at the first group with other occurrence bounds or more than one particle.
            ModelGroup mg = ((ModelGroupParticle)derivedParticle).getGroup();
            if (mg.getSimplifiedContentModel().size() == 1) {
                derivedParticle = (Particle)((ModelGroupParticle)derivedParticle).getGroup().getListOfParticles(true).get(0);
            } else {
                break;
            }
        }

        if (derivedParticle instanceof ElementParticle) {
            // treat a single element particle as a sequence of one
            SequenceModelGroup sequence = new SequenceModelGroup();
            // Wrap the single element particle in a sequence of one so that subsumesAllOrSequence
            // handles it like any other group.
            sequence.addParticle(derivedParticle);
            return ((AllModelGroup)baseParticle.getGroup()).subsumesAllOrSequence(sequence, compiler);
        } else if (derivedParticle instanceof ModelGroupParticle) {
            ModelGroup derivedGroup = ((ModelGroupParticle)derivedParticle).getGroup();

            // compare the number of occurrences allowed by the derived particle against the that allowed
            // by the particle in the base type corresponding to this particle

            if (baseParticle.getMinOccurs() > derivedParticle.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + derivedParticle.getMinOccurs()
                + ") than the base type (" + baseParticle.getMinOccurs() + ")";
            }

            // A base maxOccurs of -1 (unbounded) or 0 skips the upper-bound check.
            if (baseParticle.getMaxOccurs() > 0 ) {
                if (derivedParticle.getMaxOccurs() == -1 || baseParticle.getMaxOccurs() < derivedParticle.getMaxOccurs()) {
                    return "The derived type has a greater maxOccurs (" + derivedParticle.getMaxOccurs()
                    + ") than the base type (" + baseParticle.getMaxOccurs() + ")";
                }
            }

            // group minOccurs and maxOccurs are OK - now check the contents of the group

            if (derivedGroup instanceof AllModelGroup || derivedGroup instanceof SequenceModelGroup) {

                // This cast assumes the base particle's group is an AllModelGroup.
                return ((AllModelGroup)baseParticle.getGroup()).subsumesAllOrSequence(derivedGroup, compiler);

                // check each branch of the choice in turn
            } else if (derivedGroup instanceof ChoiceModelGroup) {
                // Every branch of the choice must on its own restrict the whole base particle. The
                // first failing branch is reported, with branches counted from 1.
                int branchNo = 0;
                ChoiceModelGroup choiceGroup = (ChoiceModelGroup)derivedGroup;
                for (Iterator iter = choiceGroup.iterateParticles(); iter.hasNext();) {
                    Particle branch = (Particle)iter.next();
                    branchNo++;
                    String mismatch = subsumesParticle(baseParticle, branch, compiler);

                    // first branch that fails causes the whole type to be invalid

                    if (mismatch != null) {
                        return (branchNo==1 ? "The first branch" : "Branch " + branchNo)
                        + " of the choice is not a valid restriction of the content model of the base type. "
                                + mismatch;
                    }
                }
                return null;

            } else {
                throw new AssertionError("Unknown class of ModelGroup " + derivedGroup.getClass().getName());
            }

        } else if (derivedParticle instanceof ElementWildcard) {
            return "A complex type defined using 'any' cannot be validly derived from one using 'all'";
        } else {
            throw new AssertionError("Unknown class of particle " + derivedParticle.getClass().getName());
        }
    }

    /**
     * Here this is the base group. It requires elaborate() to have run, because the arrays are
     * sized from getMinima() and counterMap is consulted. It returns null when the derived group
     * is a valid restriction, otherwise an error message.
     */
    private String subsumesAllOrSequence(ModelGroup derivedAll, SchemaCompiler compiler) {

        List baseAll = this.getListOfParticles(true);
        IntHashMap baseElementMap = new IntHashMap(baseAll.size());
        int[] baseMinOccurs = new int[this.getMinima().length];
        int[] baseMaxOccurs = new int[this.getMinima().length];
        ElementParticle[] baseParticles = new ElementParticle[this.getMinima().length];
        for (int a=0; a<baseAll.size(); a++) {
            ElementParticle e = (ElementParticle)baseAll.get(a);
            baseElementMap.put(e.getFingerprint(), e);
            baseParticles[a] = e;
        }

        // tally the occurrences of each particle in the derived "list"

        List derivedCM = derivedAll.getListOfParticles(true);
        for (int i=0; i<derivedCM.size(); i++) {

            if (!(derivedCM.get(i) instanceof ElementParticle)) {
                return "?Where the base type uses xs:all, the derived type must be a sequence of element particles";
            }

            ElementParticle p = (ElementParticle)derivedCM.get(i);

            final int fingerprint = p.getFingerprint();
            int slot = counterMap.get(fingerprint);
            // The map's default value means the fingerprint is neither a base element nor a member
            // of one of its substitution groups.
            if (slot == counterMap.getDefaultValue()) {
                String elName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                return "The derived type allows element " + Err.wrap(elName, Err.ELEMENT) +
                        " but the base type does not";
            }

            // The element must be of the same name, or a global element
            // in the substitution group of the required element.
            
            if (fingerprint != baseParticles[slot].getFingerprint()) {
                // A different fingerprint means p matched through a substitution group, and only a
                // global declaration may substitute.
                if (!p.getDeclaration().isGlobal()) {
                    String displayedName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                    String requiredName = compiler.getNamePool().getDisplayName(baseParticles[slot].getFingerprint());
                    return "The derived type allows element " + Err.wrap(displayedName, Err.ELEMENT)
                                + " but this cannot substitute for element " + Err.wrap(requiredName, Err.ELEMENT)
                                + " because it is a local element declaration";
                }
            }

            // Occurrences are summed over every derived particle that maps to the same base slot.
            // For example, two derived particles with maxOccurs 2 against a base maxOccurs of 3
            // give a tally of 4, which is rejected.
            baseMinOccurs[slot] += p.getMinOccurs();

            // a maxOccurs of -1 means unbounded
            if (p.getMaxOccurs() == -1) {
                if (baseParticles[slot].getMaxOccurs() != -1) {
                    String displayedName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                    return  "The derived type unlimited occurrences of element " + Err.wrap(displayedName, Err.ELEMENT)
                                    + " but the base type does not";
                }
            } else {
                baseMaxOccurs[slot] += p.getMaxOccurs();

                // unless the base is unbounded, total occurrences must not exceed that allowed originally
                final int maxo = baseParticles[slot].getMaxOccurs();
                if (maxo != -1) {
                    if (baseMaxOccurs[slot] > maxo) {
                        String displayedName = compiler.getNamePool().getDisplayName(baseParticles[slot].getFingerprint());
                        return "The derived type allows more occurrences (" + baseMaxOccurs[slot] + ") of element "
                                + Err.wrap(displayedName, Err.ELEMENT) + " than the base type allows (" + maxo + ")";
                    }
                }
            }

            ElementDecl element = baseParticles[slot].getDeclaration();
            String mismatch = UserComplexType.elementParticleMatches(element, p.getDeclaration(), compiler);
            if (mismatch != null) {
                return mismatch;
            }

            // check that the type of the element in the derived type is validly derived from the type in the basetype.
            try {
                // The derivation is checked against the base element type's block setting. A
                // failure is turned into a message instead of being thrown.
                p.getDeclaration().getType().checkTypeDerivationIsOK(
                        element.getType(), element.getType().getBlock());
            } catch (SchemaException err) {
                String displayedName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                return "The type of element " + Err.wrap(displayedName, Err.ELEMENT)
                        + " in the derived type is not validly derived from the type of the corresponding element in the base type";

            }

        } // end of loop through derived "all"


        // now ensure that the totals allowed by the derived particle are at least the totals required
        // by the base particle for each element

        for (int k=0; k<baseAll.size(); k++) {
            // The minimum check runs only after all derived particles are tallied. For example,
            // base minOccurs 2 is met by two derived particles with minOccurs 1 each.
            if (baseMinOccurs[k] < baseParticles[k].getMinOccurs()) {
                String displayedName = compiler.getNamePool().getDisplayName(baseParticles[k].getFingerprint());
                if (baseMinOccurs[k] == 0) {
                    return "Element " + Err.wrap(displayedName, Err.ELEMENT)
                            + " is mandatory in the base type, but is not permitted in the derived type";
                } else {
                    return "Element " + Err.wrap(displayedName, Err.ELEMENT)
                            + " allows a smaller number of occurrences ("
                            + baseMinOccurs[k]
                            + ") in the derived type than the minimum required by the base type ("
                            + baseParticles[k].getMinOccurs() + ")";
                }
            }
        }

        return null;

    }

}
