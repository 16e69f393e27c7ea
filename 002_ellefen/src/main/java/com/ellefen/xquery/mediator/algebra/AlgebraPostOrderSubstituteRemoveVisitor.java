package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * This is the base class for visitors that do a post order traversal
 * perform substitutions and rewrite trees in the process.
 * <p>
 * The declared and external variables of each subtree 
 * need to be recalculated after a substitution or rewrite. To make this
 * process more efficient the visitXXXX methods use a temporary 
 * {@link RecalculateVariablesFlags RecalculateVariablesFlags} object for every subtree. 
 * This gives a slight memory management overhead but avoids having 
 * to calculate the external/ declared variables for every modifier in the
 * tree unnecessary. 
 */
public abstract class AlgebraPostOrderSubstituteRemoveVisitor implements AlgebraVisitor
{
    // True if the current operator has to be removed. The operator
    // itself is never removed, only the parent operator knows how.
    protected boolean remove = false;

    // Set when the operator is replaced by another operator. 
    protected XOperator substitute = null;

    // Flags that indicate whether we have to recalculate the variables
    // after a substitution is performed. 
    protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();

    // Generator for new variable names.
    protected VarNameGenerator varNameGenerator = null;
    
    // The algebra we are working on.
    protected Algebra algebra = null;

    // Indicates whether quantifiers must be calculated for newly created operators.
    protected boolean calculateQuantifiers = false;

    /**
     * {@inheritDoc}
     */
    public void visit(XDeclare dcl) throws XQueryException
    {
        // Each visit starts from a clean state: whoever reads substitute, remove and the flags
        // must clear them, as the visits and helpers here do. This operator has no children
        // visited, so the parent sees neither substitute nor remove unless an override sets them.
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XDJoin join) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXJoinOperator(join);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XEvaluate eval) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XEvery every) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXMultiAryOperator(every);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XFunction funct) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * Rewrites the XIf operator: first the else subtree is rewritten. The 
     * new substitute, if any, is replaced in the XIf 
     * operator. Then the same is done for the then subtree. The obtained 
     * flags are combined and passed on to the XIf operator to ensure they
     * are recalculated correctly.
     * @param xi the XIf operator
     * @throws XQueryException when an error occurs in the algebra
     */
    public void visit(XIf xi) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        // First recalculate the tree below the else operator
        xi.getElseChild().accept(this);
        // Neither branch of an XIf may be removed; only a substitute is handled.
        assert (remove == false);

        // If a substitute is obtained, set it
        if (substitute != null) {
            xi.setElseChild(substitute);
            substitute = null;
        }

        // Save the flags of the else part and clear
        // recalculateVariablesFlags for use by the next
        // recalculation
        RecalculateVariablesFlags elseRecalculateVariablesFlags =
            (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        // The clone is needed because clear empties the shared object. Without it the else flags
        // would be lost before they are combined below.
        recalculateVariablesFlags.clear();

        // Do the same for the "then" part
        xi.getThenChild().accept(this);
        assert (remove == false);

        if (substitute != null) {
            xi.setThenChild(substitute);
            substitute = null;
        }

        // Add the new flags to the flags of the else
        // and recalculate the declared/external variables of the XIf.
        recalculateVariablesFlags.or(elseRecalculateVariablesFlags);
        // Recalculation only runs when at least one branch set a flag, so an unchanged XIf costs
        // nothing.
        if (recalculateVariablesFlags.isSet()) {
            xi.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XJoin join) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXJoinOperator(join);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XLet let) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        // The reset after this call only changes the flags seen by the parent. visitXUnaryOperator
        // has already recalculated this XLet with the full flags.
        visitXUnaryOperator(let);

        // Rewriting the target operators of an XLet operator does
        // not make the declared variables of the XLet operators 
        // invalid.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XOuterJoin join) throws XQueryException
    {
        // XOuterJoin operators are not expected in the algebra.
        assert (false);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XProject project) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXUnaryOperator(project);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XRename rename) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        // As for XLet, the reset below affects only the flags passed upward, not the recalculation
        // already done on this XRename.
        visitXUnaryOperator(rename);

        // Rewriting the target operators of an XRename operator does 
        // not make the declared variables of the XRename operators
        // invalid.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XReturn xr) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXUnaryOperator(xr);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSelect select) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXUnaryOperator(select);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSort sort) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXUnaryOperator(sort);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSequence sequence) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXMultiAryOperator(sequence);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSome some) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);

        visitXMultiAryOperator(some);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSource destination) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XTag tag) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XTransform transform) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (algebra != null);
        assert (algebra.getRoot() != null);

        // Recalculate the return part of the transform operator.
        transform.getReturnChild().accept(this);
        // The return child may only be substituted, never removed.
        assert (remove == false);
        
        // Save off the flags for later combination
        RecalculateVariablesFlags returnRecalculateVariablesFlags = 
            (RecalculateVariablesFlags)recalculateVariablesFlags.clone();

        // If a substitute is obtained, set it.
        if (substitute != null) {
            transform.setReturnChild(substitute);
            substitute = null;
        }

        // Make sure the flags are reset.
        recalculateVariablesFlags.clear();

        // Recalculate the modify part of the transform operator.
        transform.getModifyChild().accept(this);
        // The modify child may likewise only be substituted, never removed.
        assert (remove == false);
        
        // Save off the flags for later combination
        RecalculateVariablesFlags modifyRecalculateVariablesFlags = 
            (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        
        // If a substitute is obtained, set it.
        if (substitute != null) {
            transform.setModifyChild(substitute);
            substitute = null;
        }

        // Make sure the flags are reset one more time.
        recalculateVariablesFlags.clear();

        // Recalculate the variable assignment part of the transform
        // operator.
        transform.getVariablesChild().accept(this);

        // Update the XTransform tree. A substitute cannot also be removed.
        if (substitute != null) {
            // A child may not ask for both a substitute and a removal.
            assert (remove == false);
            transform.setVariablesChild(substitute);
            substitute = null;
        }
        else if (remove) {
            // Instead of removing the variables child, put in a
            // new XSequence with a sole new variable.
            transform.setVariablesChild(calculateQuantifiers ? 
                AlgebraUtil.createXSequenceVarQfyCal(varNameGenerator.newVarName(), algebra) :
                AlgebraUtil.createXSequenceVarCal(varNameGenerator.newVarName()));
            // The variables child is never left empty: a removed one becomes an XSequence holding
            // a single new variable. The builder that also computes quantifiers against algebra is
            // used when calculateQuantifiers is set.
            remove = false;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        // Collect the flags and maybe recalculate something
        recalculateVariablesFlags.or(returnRecalculateVariablesFlags);
        // The flags of the variables child are still in the field, so after these two calls the
        // flags of all three children are combined.
        recalculateVariablesFlags.or(modifyRecalculateVariablesFlags);
        if (recalculateVariablesFlags.isSet()) {
            transform.calculateVariables(recalculateVariablesFlags);
        }
        
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XUngroup ungroup) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XUpdate update) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());
        assert (remove == false);
        assert (varNameGenerator != null);
        assert (algebra != null);
    }

    /**
     * Visits an XWindow operator. This means: recalculate the subtrees.
     * If a substitute is obtained, set it. If the end condition is removed by the
     * rewrite, drop it; if the action child is removed, replace it with a dummy operator.
     * After visiting all  children, recalculate the declared/external 
     * variables, if necessary.
     * @param window the window operator
     * @throws XQueryException when an error occurs in the algebra
     */
    public void visit(XWindow window) throws XQueryException
    {
        assert (substitute == null);
        assert (recalculateVariablesFlags.isEmpty());

        // Do a "visit" on the end condition first followed by the 
        // start condition and then on the action.
        RecalculateVariablesFlags startRecalculateVariablesFlags = null;

        // Recalculate the end condition child and also save the
        // RecalculateVariableFlags for use later.
        RecalculateVariablesFlags endRecalculateVariablesFlags = null;
        // The end condition is optional. endRecalculateVariablesFlags stays null without it and is
        // skipped when the flags are combined.
        if (window.hasEndConditionChild()) {
            window.getEndConditionChild().accept(this);
            if (substitute != null) {
                assert (remove == false);
                window.setEndConditionChild(substitute);
                substitute = null;
            } else if (remove) {
                // A removed end condition leaves a window without an 
                // end condition.
                window.setEndConditionChild(null);
                // A removed end condition is dropped, leaving the window without one. The removal
                // does not pass up to the parent.
                remove = false;
            }

            // save the flags for later usage
            endRecalculateVariablesFlags = (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
            recalculateVariablesFlags.clear();
        }

        // Recalculate the start condition child.
        window.getStartConditionChild().accept(this);

        // The start condition is required and may not be removed.
        assert (remove == false);

        // save the flags for later usage
        startRecalculateVariablesFlags = (RecalculateVariablesFlags)recalculateVariablesFlags.clone();

        // If a substitute is obtained, set it.
        if (substitute != null) {
            window.setStartConditionChild(substitute);
            substitute = null;
        }

        // Reset the flags for the action child.
        recalculateVariablesFlags.clear();

        // Recalculate the action for this window.
        window.getChild().accept(this);

        if (substitute != null) {
            window.setChild(substitute);
            substitute = null;
        }
        else if (remove && window.getOperatorKind() != XOperator.XPROJECT) {
            // Replace the removed action with a dummy operator. 
            window.setChild(calculateQuantifiers ? 
                AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) :
                AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator));
            remove = false;
            // The dummy replaces the whole action subtree, so every variable set of the window is
            // rebuilt.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        // Recalculate if necessary
        recalculateVariablesFlags.or(startRecalculateVariablesFlags);
        // A null here means there was no end condition child to visit.
        if (endRecalculateVariablesFlags != null) {
            recalculateVariablesFlags.or(endRecalculateVariablesFlags);
        }
        if (recalculateVariablesFlags.isSet()) {
            // If needed, recalculate the XWindow operators external variables etc.
            window.calculateVariables(recalculateVariablesFlags);
        }

    }

    /**
     * Visits the subtrees of a join operator, then recalculates/rewrites, based on
     * the obtained substitute and remove flags, for the 
     * join operator itself. 
     * @param operator the join operator
     * @throws XQueryException when an error occurs in the algebra
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
        // Process right side first.

        // Recalculate right side
        operator.getRightChild().accept(this);

        // Save the recalculateVariablesFlags and clear
        // recalculateVariablesFlags for use by the next recalculation.
        RecalculateVariablesFlags rightRecalculateVariablesFlags =
            (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        recalculateVariablesFlags.clear();

        // If a substitute is obtained, set it.
        if (substitute != null) {
            // A child returns either a substitute or a remove request, never both.
            assert (remove == false);
            operator.setRightChild(substitute);
            substitute = null;
        }

        // Save the remove flag for later use.
        boolean rightRemove = remove;
        // The remove flag is shared, so the right result must be saved before the left visit
        // overwrites it.
        remove = false;

        // Recalculate the left side
        operator.getLeftChild().accept(this);

        // If a substitute is obtained, set it.
        if (substitute != null) {
            assert (remove == false);
            operator.setLeftChild(substitute);
            substitute = null;
        }

        // Save the remove flag for later use
        boolean leftRemove = remove;
        // Remove is cleared because this method decides below whether the join itself reports a
        // removal.
        remove = false;

        // The left side and/or the right side have been removed.
        // - If both sides have been removed, then the join operator
        //   is removed as well.
        // - If either side is removed, but not the other side, then
        //   the join operator is rewritten into the branch that is
        //   not removed.
        // - If neither side has been removed, then check for the
        //   possibility to turn an XDJoin into an XJoin or an XJoin
        //   into an XDJoin, and do that. If the criteria for these 
        //   rewrites are not met, let the operator recalculate its declared
        //   and external variables. 
        if (leftRemove && rightRemove) {
            // Both sides are removed, so the join operator
            // can be removed.
            remove = true;
        }
        else if (leftRemove) {
            // Only the left child is removed, so the join
            // is replaced by its right child.
            substitute = operator.getRightChild();
            // The parent puts the surviving child in place of the join, so all its variables must
            // be rebuilt. The left flags are not combined here because full recalculation covers
            // them.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        else if (rightRemove) {
            // Only the right child is removed, so the join
            // is replaced by its left child.
            substitute = operator.getLeftChild();
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        else {
            // Combine the flags of both sides.
            recalculateVariablesFlags.or(rightRecalculateVariablesFlags);
            
            // A join rewrite is only considered when a child changed its variables. If nothing
            // changed, the join is left as it is.
            if (recalculateVariablesFlags.isSet()) {
            // An XDJoin can be turned into an XJoin, if the
            // left part does not declare any variables that are being dependent-on by
            // the right part.
            if (operator.getOperatorKind() == XOperator.XDJOIN &&
                SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), 
                                            operator.getAllRightExternalVariables())) {

                    // The new join calculates its own variables, so operator.calculateVariables is
                    // skipped. The flags still pass to the parent, which recalculates with the new
                    // child in place.
                    substitute = calculateQuantifiers ? 
                               createXJoinVarQfyCal((XDJoin)operator) :
                               createXJoinVarCal((XDJoin)operator);
            }
            else if (operator.getOperatorKind() == XOperator.XJOIN &&
                    !SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), 
                                                operator.getAllRightExternalVariables())) {

                // An XJoin operator is turned into an XDJoin if the
                // right child depends on variables declared by the left child.

                substitute = calculateQuantifiers ? 
                           createXDJoinVarQfyCal((XJoin)operator) :
                           createXDJoinVarCal((XJoin)operator);
            }
            else {
                // Only when no rewrite applies does the join recalculate itself, with the left and
                // right flags combined.
                operator.calculateVariables(recalculateVariablesFlags);
            }
        }
    }
    }

    /**
     * Visits the subtree, then recalculates/rewrites, based on the
     * obtained substitute and remove flags, for  
     * operator itself. If the child is removed, then, unless the
     * operator is of kind 19, it is replaced with a dummy XLet
     * over a dummy XEvaluate operator. 
     * After visiting the child of the given unary operator
     * the declared variables of the unary operator are recalculated.
     * @param operator the unary algebra operator
     * @throws XQueryException when an error occurs in the algebra
     */
    private void visitXUnaryOperator(XUnaryOperator operator) throws XQueryException
    {
        assert (algebra != null);
        assert (algebra.getRoot() != null);

        // Recalculate the used subtree
        operator.getChild().accept(this);

        // If a substitute exists, set it.
        if (substitute != null) {
            // A substitute and a removal of the same child are mutually exclusive.
            assert (remove == false);
            operator.setChild(substitute);
            substitute = null;
        }

        // For an operator of kind 19 the remove flag stays set, so the removal passes up and the
        // parent deals with this operator instead of it getting a dummy child.
        if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            // The removed child cannot simply be dropped, because
            // we only have a reference to the subtree, not to
            // its parent.
            // So we put in an XLet with a dummy variable over a 
            // dummy XEvaluate operator.

            operator.setChild(calculateQuantifiers ? 
                AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) :
                AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator));
            remove = false;
            // The dummy XLet over XEvaluate changes what the child declares, so every variable set
            // of this operator is rebuilt.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        // Recalculate if necessary
        if (recalculateVariablesFlags.isSet()) {
            // The flags are left set for the parent, which recalculates in turn, carrying the
            // change up the tree.
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Visits all the subtrees of the multi-ary operator, then recalculates/rewrites, based on the
     * obtained substitute and remove flags.  
     * After visiting one of the subtrees, the declared variables
     * and/or the external variables of the multi-ary operator may have to be recalculated. 
     * The recalculateVariablesFlags are combined for all subtrees and
     * a recalculation of the declared/external variables of the multi-ary 
     * operator itself is triggered if this is necessary.
     * @param operator the multi-ary algebra operator
     * @throws XQueryException when an error occurs in the algebra
     */
    private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
        // Collects the flags of every child; at the end the field is replaced by this object
        // rather than copied into, so each child starts with an emptied field.
        RecalculateVariablesFlags previousRecalculateVariablesFlags = new RecalculateVariablesFlags();

        // Visit all subtrees, work right to left
        for (int i = operator.size() - 1; i >= 0; --i) {
            operator.getChild(i).accept(this);

            // If a substitute is obtained, set it.
            if (substitute != null) {
                // A child may not ask for both a substitute and a removal.
                assert (remove == false);
                operator.setChild(i, substitute);
                substitute = null;
            }

            if (remove) {
                // Children are visited right to left so that removeChild(i) shifts only children
                // already visited. With three children, removing index 2 leaves indices 1 and 0
                // still pointing at unvisited children.
                operator.removeChild(i);
                // Remove is consumed here, so a multi-ary operator never reports itself removed,
                // even when every child was removed.
                remove = false;
            }

            // Add the RecalculateVariablesFlags for this child and 
            // reset it
            previousRecalculateVariablesFlags.or(recalculateVariablesFlags);
            recalculateVariablesFlags.clear();
        }
        // restore the combined variable flags
        recalculateVariablesFlags = previousRecalculateVariablesFlags;

        // Recalculate if necessary
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Creates an XJoin operator with the properties of the given XDJoin operator,
     * calculating variables and quantifiers.
     * @param join the XDJoin operator
     * @throws XQueryException when an error occurs in the algebra
     * @return the XJoin operator
     */
    private XJoin createXJoinVarQfyCal(XDJoin join) throws XQueryException
    {
        // The quantifier variant needs an algebra with a root to compute quantifiers.
        assert (algebra != null);
        assert (algebra.getRoot() != null);

        XJoin varJoin;
        // Without an expression, the overload without one is used, so the new XJoin has no
        // expression either.
        if (join.getExpression() != null) {
            varJoin = AlgebraUtil.createXJoinVarQfyCal(join.getExpression(), join.getLeftChild(), join.getRightChild(), algebra);
        }
        else {
            varJoin = AlgebraUtil.createXJoinVarQfyCal(join.getLeftChild(), join.getRightChild(), algebra);
        }

        // Source info is copied only when present; otherwise the new join keeps whatever its
        // builder gave it.
        SourceInfo sourceInfo = join.getSourceInfo();
        if (sourceInfo != null) {
            varJoin.setSourceInfo(sourceInfo);
        }

        return varJoin;
    }

    /**
     * Creates an XJoin operator with the properties of the given XDJoin operator,
     * calculating variables.
     * @param join the XDJoin operator
     * @throws XQueryException when an error occurs in the algebra
     * @return the XJoin operator
     */
    private XJoin createXJoinVarCal(XDJoin join) throws XQueryException
    {
        XJoin varJoin;
        if (join.getExpression() != null) {
            // This variant calculates variables but no quantifiers, so it does not use algebra.
            varJoin = AlgebraUtil.createXJoinVarCal(join.getExpression(), join.getLeftChild(), join.getRightChild());
        }
        else {
            varJoin = AlgebraUtil.createXJoinVarCal(join.getLeftChild(), join.getRightChild());
        }

        SourceInfo sourceInfo = join.getSourceInfo();
        if (sourceInfo != null) {
            varJoin.setSourceInfo(sourceInfo);
        }

        return varJoin;
    }

    /**
     * Creates an XDJoin operator with the properties of the given XJoin operator,
     * calculating variables and quantifiers.
     * @param join the XJoin operator
     * @throws XQueryException when an error occurs in the algebra
     * @return the XDJoin operator
     */
    private XDJoin createXDJoinVarQfyCal(XJoin join) throws XQueryException
    {
        // The quantifier variant needs an algebra with a root to compute quantifiers.
        assert (algebra != null);
        assert (algebra.getRoot() != null);

        XDJoin varDependentJoin;
        if (join.getExpression() != null) {
            varDependentJoin = AlgebraUtil.createXDJoinVarQfyCal(join.getExpression(), join.getLeftChild(), join.getRightChild(), algebra);
        }
        else {
            varDependentJoin = AlgebraUtil.createXDJoinVarQfyCal(join.getLeftChild(), join.getRightChild(), algebra);
        }
        // Source info is copied only when present, as for the XJoin rewrite.
        SourceInfo sourceInfo = join.getSourceInfo();
        if (sourceInfo != null) {
            varDependentJoin.setSourceInfo(sourceInfo);
        }

        return varDependentJoin;
    }

    /**
     * Creates an XDJoin operator with the properties of the given XJoin operator,
     * calculating variables.
     * @param join the XJoin operator
     * @throws XQueryException when an error occurs in the algebra
     * @return the XDJoin operator
     */
    private XDJoin createXDJoinVarCal(XJoin join) throws XQueryException
    {
        XDJoin varDependentJoin;
        if (join.getExpression() != null) {
            // This variant calculates variables but no quantifiers, so it does not use algebra.
            varDependentJoin = AlgebraUtil.createXDJoinVarCal(join.getExpression(), join.getLeftChild(), join.getRightChild());
        }
        else {
            varDependentJoin = AlgebraUtil.createXDJoinVarCal(join.getLeftChild(), join.getRightChild());
        }
        SourceInfo sourceInfo = join.getSourceInfo();
        if (sourceInfo != null) {
            varDependentJoin.setSourceInfo(sourceInfo);
        }

        return varDependentJoin;
    }
}
