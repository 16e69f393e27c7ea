/*
 * Walks an operator tree, descending from each operator into its children, and lets each visit
 * report back through shared fields: a replacement operator in substitute, a removal request in
 * remove, and which variable information went stale in recalculateVariablesFlags. After each child
 * visit the parent consumes these fields: it installs the substitute, then deletes or replaces a
 * removed child or passes the removal upward, and it folds the child's flags into a union that is
 * cleared before the next child. Every visit therefore starts with empty state, as the entry
 * assertions require, and the parent calls calculateVariables once with the merged flags after all
 * its children. The caller must set algebra and varNameGenerator before visiting, and must itself
 * consume whatever the root visit leaves in substitute or remove.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

/**
 * An implementation of AlgebraVisitor that visits an algebra tree in pre-order with ability to remove and
 * substitute operators anywhere in the algebra tree. Substituted and removed operators will be removed by
 * consumer.
 * 
 * Subclasses update fields: substitute, remove and recalculateVariablesFlags.
 * 
 * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor
 */
public abstract class AlgebraPreOrderSubstituteRemoveVisitor implements AlgebraVisitor
{

    /**
     * If remove flag is true than operator being visited will be removed by consumer after visit is
     * finished.
     */
    protected boolean remove;

    /**
     * If non-null then operator being visited will be substituted by this operator. If substitute operator is
     * non-null then remove flag must be false.
     */
    protected XOperator substitute;

    /**
     * Updated flags if consumer recalculating variables is required.
     */
    protected RecalculateVariablesFlags recalculateVariablesFlags;

    /**
     * Ensures unique variable name.
     */
    protected VarNameGenerator varNameGenerator;

    /**
     * Algebra being optimized.
     */
    protected Algebra algebra;

    /**
     * Used when creating new operator subtrees to select the variants that also calculate quantifiers.
     */
    protected boolean calculateQuantifiers;

    /**
     * Used to visit only subtree of an algebra tree and is a hint for consumer to stop at a labeled algebra
     * subtree.
     */
    protected boolean stopAtLabeledSubtree;

    /**
     * Constructs AlgebraPreOrderSubstituteRemoveVisitor.
     */
    public AlgebraPreOrderSubstituteRemoveVisitor()
    {
        // This cleared state satisfies the entry assertions of the first visit; algebra and
        // varNameGenerator stay null and must be assigned before traversal, since nearly every
        // visit asserts they are non-null.
        remove = false;
        substitute = null;
        recalculateVariablesFlags = new RecalculateVariablesFlags();
        algebra = null;
        varNameGenerator = null;
        calculateQuantifiers = false;
        stopAtLabeledSubtree = false;
    }

    /*
     * @see
     * com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XDeclare)
     */
    public void visit(XDeclare operator) throws XQueryException
    {
        // XDeclare has no children to descend into, so the base visit only checks that the
        // previous consumer left substitute, remove and the flags cleared.
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XDJoin)
     */
    public void visit(XDJoin operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        // Both join kinds go through visitXJoinOperator, which can leave a join of the other kind
        // in substitute for the parent to install in place of this one.
        visitXJoinOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XEvaluate)
     */
    public void visit(XEvaluate operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        // With stopAtLabeledSubtree set, no operator carrying source info may be reached;
        // visit(XProject) is the only method here that stops at such an operator, returning before
        // its subtree is visited.
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XEvery)
     */
    public void visit(XEvery operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        // XEvery shares the multi-ary path, so any of its children that reports removal is deleted
        // outright from the list.
        visitXMultiAryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XFunction)
     */
    public void visit(XFunction operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XIf)
     */
    public void visit(XIf operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // The then and else children are asserted never to report removal; only a substitute from
        // them is installed.
        operator.getThenChild().accept(this);
        assert !remove;
        if (substitute != null) {
            operator.setThenChild(substitute);
            substitute = null;
        }
        // use union operator of recalculate variable flags to correctly update dependency between then and
        // else child
        // operands
        RecalculateVariablesFlags thenChildStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        // The then child's flags are saved before clearing so the else visit starts empty; if the
        // then child set recalculate-all and the else child set nothing, the OR below still yields
        // recalculate-all and the if is recalculated.
        recalculateVariablesFlags.clear();
        operator.getElseChild().accept(this);
        assert !remove;
        if (substitute != null) {
            operator.setElseChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.or(thenChildStaleVariablesFlags);
        // Recalculation runs only when some flag is set, so an if whose branches were left
        // unchanged is not recalculated.
        if (recalculateVariablesFlags.isSet())
            operator.calculateVariables(recalculateVariablesFlags);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XJoin)
     */
    public void visit(XJoin operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXJoinOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XLet)
     */
    public void visit(XLet operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXUnaryOperator(operator);
        // Runs after the child has been handled and this let recalculated, so the flags returned
        // to the parent no longer carry the recalculate-all-declared-variables request;
        // visit(XRename) does the same.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XOuterJoin)
     */
    public void visit(XOuterJoin operator) throws XQueryException
    {
        // outer joins are not rewritten
        assert false;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XProject)
     */
    public void visit(XProject operator) throws XQueryException
    {
        // XProject skips the entry assertions and, when stopAtLabeledSubtree is on, returns at a
        // labeled projection, so neither it nor its subtree is touched and nothing is reported to
        // the parent.
        if (stopAtLabeledSubtree && operator.getSourceInfo() != null)
            return;
        visitXUnaryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XRename)
     */
    public void visit(XRename operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXUnaryOperator(operator);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XReturn)
     */
    public void visit(XReturn operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXUnaryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XSelect)
     */
    public void visit(XSelect operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXUnaryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XSort)
     */
    public void visit(XSort operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXUnaryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XSequence)
     */
    public void visit(XSequence operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXMultiAryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XSome)
     */
    public void visit(XSome operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        visitXMultiAryOperator(operator);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XSource)
     */
    public void visit(XSource operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XTag)
     */
    public void visit(XTag operator) throws XQueryException
    {
        // No child of XTag is visited here; the base visit only checks the entry state.
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XTransform)
     */
    public void visit(XTransform operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // The three children are visited in turn, and the live flags are cleared between them so
        // every child visit starts with empty flags.
        operator.getVariablesChild().accept(this);
        assert !remove;
        // The clone is taken right after the visit, so it holds exactly the variables child's
        // flags; the variables and modify children are asserted never to report removal.
        RecalculateVariablesFlags variablesChildStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        if (substitute != null) {
            operator.setVariablesChild(substitute);
            substitute = null;
        }
        // Cleared so the modify child starts empty; its own flags are cloned in the same way
        // before the return child runs.
        recalculateVariablesFlags.clear();
        operator.getModifyChild().accept(this);
        assert !remove;
        RecalculateVariablesFlags modifyChildStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        if (substitute != null) {
            operator.setModifyChild(substitute);
            substitute = null;
        }
        recalculateVariablesFlags.clear();
        operator.getReturnChild().accept(this);
        if (substitute != null) {
            assert !remove;
            operator.setReturnChild(substitute);
            substitute = null;
        } else if (remove) {
            // A removed return child installs a fresh sequence variable as the return child;
            // remove is then cleared, so the transform itself is never reported as removed to its
            // parent.
            operator.setReturnChild(calculateQuantifiers ? AlgebraUtil.createXSequenceVarQfyCal(
                    varNameGenerator.newVarName(), algebra) : AlgebraUtil.createXSequenceVarCal(varNameGenerator
                    .newVarName()));
            remove = false;
            // The placeholder changes the variables the transform sees, so full recalculation is
            // requested for it.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        // The saved flags of the first two children are merged with the return child's live flags,
        // giving one union for a single recalculation.
        recalculateVariablesFlags.or(variablesChildStaleVariablesFlags);
        recalculateVariablesFlags.or(modifyChildStaleVariablesFlags);
        if (recalculateVariablesFlags.isSet())
            operator.calculateVariables(recalculateVariablesFlags);
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XUngroup)
     */
    public void visit(XUngroup operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XUpdate)
     */
    public void visit(XUpdate operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    }

    /*
     * @see com.ellefen.xquery.mediator.algebra.AlgebraVisitor#visit(com.ellefen.xquery.mediator.algebra.XWindow)
     */
    public void visit(XWindow operator) throws XQueryException
    {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // The input child is visited first; its flags are saved in a clone because the live flags
        // are cleared before each condition child.
        operator.getChild().accept(this);
        RecalculateVariablesFlags childStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        if (substitute != null) {
            assert !remove;
            operator.setChild(substitute);
            substitute = null;
        } else if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            operator.setChild(calculateQuantifiers ? AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator,
                    algebra) : AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator));
            remove = false;
            // Recalculate-all is set on the saved copy rather than on the live flags, because the
            // live flags are cleared on the next line and the copy is what gets merged at the end.
            childStaleVariablesFlags.setRecalculateAllVariables();
        }
        recalculateVariablesFlags.clear();
        operator.getStartConditionChild().accept(this);
        assert !remove;
        RecalculateVariablesFlags startConditionChildStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        if (substitute != null) {
            operator.setStartConditionChild(substitute);
            substitute = null;
        }
        // The end condition is optional: when it reports removal it is dropped by setting it to
        // null, leaving a window with only a start condition.
        if (operator.hasEndConditionChild()) {
            recalculateVariablesFlags.clear();
            operator.getEndConditionChild().accept(this);
            if (substitute != null) {
                assert !remove;
                operator.setEndConditionChild(substitute);
                substitute = null;
            } else if (remove) {
                operator.setEndConditionChild(null);
                remove = false;
            }
            recalculateVariablesFlags.or(childStaleVariablesFlags);
            recalculateVariablesFlags.or(startConditionChildStaleVariablesFlags);
        } else
            recalculateVariablesFlags.or(childStaleVariablesFlags);
        if (recalculateVariablesFlags.isSet())
            operator.calculateVariables(recalculateVariablesFlags);
    }

    /**
     * Visits left and right children of a join operator.
     * 
     * @param operator
     *            to visit
     * 
     * @exception XQueryException
     *                if an error occurs
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // The left child's flags are cloned and cleared, and its remove result is saved and reset,
        // before the right child is visited, because that visit asserts it starts with empty
        // state.
        operator.getLeftChild().accept(this);
        RecalculateVariablesFlags leftChildStaleVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags
                .clone();
        recalculateVariablesFlags.clear();
        if (substitute != null) {
            assert !remove;
            operator.setLeftChild(substitute);
            substitute = null;
        }
        // The left child's substitute is installed before the right visit, so a surviving left
        // side handed upward below is the replaced operator.
        boolean leftChildRemove = remove;
        remove = false;
        operator.getRightChild().accept(this);
        if (substitute != null) {
            assert !remove;
            operator.setRightChild(substitute);
            substitute = null;
        }
        boolean rightChildRemove = remove;
        remove = false;
        // check if branch removal is allowed
        if (leftChildRemove && rightChildRemove)
            remove = true;
        else if (leftChildRemove) {
            substitute = operator.getRightChild();
            recalculateVariablesFlags.setRecalculateAllVariables();
        } else if (rightChildRemove) {
            substitute = operator.getLeftChild();
            recalculateVariablesFlags.setRecalculateAllVariables();
        } else {
            recalculateVariablesFlags.or(leftChildStaleVariablesFlags);
            if (recalculateVariablesFlags.isSet()) {
                // When variables changed, the join kind is rechecked. A dependent join whose
                // left-declared variables no longer meet the right's external variables becomes a
                // plain join. A plain join whose right side now uses a left-declared variable
                // becomes a dependent join. For example, if the left declares $a and the right
                // uses only $b, an XDJoin is replaced. A replacement goes to substitute; only an
                // unchanged kind is recalculated in place.
                if (operator.getOperatorKind() == XOperator.XDJOIN
                        && SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), operator
                                .getAllRightExternalVariables()))
                    substitute = (calculateQuantifiers ? createXJoinVarQfyCal((XDJoin) operator)
                            : createXJoinVarCal((XDJoin) operator));
                else if (operator.getOperatorKind() == XOperator.XJOIN
                        && !SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), operator
                                .getAllRightExternalVariables()))
                    substitute = (calculateQuantifiers ? createXDJoinVarQfyCal((XJoin) operator)
                            : createXDJoinVarCal((XJoin) operator));
                else
                    operator.calculateVariables(recalculateVariablesFlags);
            }
        }
    }

    /**
     * Visits the child of a unary operator.
     * 
     * @param operator
     *            to visit
     * 
     * @exception XQueryException
     *                if an error occurs
     */
    private void visitXUnaryOperator(XUnaryOperator operator) throws XQueryException
    {
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        assert algebra != null;
        assert algebra.getRoot() != null;
        // The child is visited, and its substitute is installed before removal is checked, so a
        // child that returned a substitute is not also replaced.
        operator.getChild().accept(this);
        if (substitute != null) {
            assert !remove;
            operator.setChild(substitute);
            substitute = null;
        }
        // If the child reported removal, a dummy let over an evaluate with a fresh variable takes
        // its place so the operator keeps a child, and recalculate-all is requested. A projection
        // is exempt: remove stays true and the removal passes on to the projection's parent.
        if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            operator.setChild(calculateQuantifiers ? AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator,
                    algebra) : AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator));
            remove = false;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        // The flags are left set after recalculation, so the parent can see what went stale below
        // it.
        if (recalculateVariablesFlags.isSet())
            operator.calculateVariables(recalculateVariablesFlags);
    }

    /**
     * Visits children of a multi-ary operator.
     * 
     * @param operator
     *            to visit
     * 
     * @exception XQueryException
     *                if an error occurs
     */
    private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
        // A separate accumulator is needed because the live flags are cleared after each child so
        // that the next child's visit starts empty.
        RecalculateVariablesFlags staleVariablesFlags = new RecalculateVariablesFlags();
        int size = operator.size();
        for (int i = 0; i < size; ++i) {
            operator.getChild(i).accept(this);
            if (substitute != null) {
                assert !remove;
                operator.setChild(i, substitute);
                substitute = null;
            }
            if (remove) {
                // Removing shifts later children one place left, so i and size are both
                // decremented and the same index is visited again. For children [A, B, C] with B
                // removed at index 1, the list becomes [A, C]; i returns to 1 after the increment,
                // and C is visited there with size 2.
                operator.removeChild(i);
                --i;
                --size;
                // Removal is consumed here, so a multi-ary operator never reports its own removal,
                // even when all of its children were removed.
                remove = false;
            }
            // use union operator of recalculate variable flags to correctly update dependency between children
            staleVariablesFlags.or(recalculateVariablesFlags);
            recalculateVariablesFlags.clear();
        }
        // The accumulator becomes the live flags object, so the merged result is what the parent
        // reads after this visit.
        recalculateVariablesFlags = staleVariablesFlags;
        if (recalculateVariablesFlags.isSet())
            operator.calculateVariables(recalculateVariablesFlags);
    }

    /**
     * Creates join operator from dependent join operator, also calculating quantifiers.
     * 
     * @param operator
     *            dependent join
     * @return join operator
     * @exception XQueryException
     *                if an error occurs
     */
    private XJoin createXJoinVarQfyCal(XDJoin operator) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        // The replacement plain join takes the same left and right children, plus the join
        // expression when one is set; passing algebra selects the variant that also calculates
        // quantifiers.
        XJoin operator2;
        if (operator.getExpression() != null)
            operator2 = AlgebraUtil.createXJoinVarQfyCal(operator.getExpression(), operator.getLeftChild(),
                    operator.getRightChild(), algebra);
        else
            operator2 = AlgebraUtil.createXJoinVarQfyCal(operator.getLeftChild(), operator.getRightChild(), algebra);
        // transfer source info
        SourceInfo sourceInfo = operator.getSourceInfo();
        // Copying the source info keeps the label on the replacement operator.
        if (sourceInfo != null) {
            // This holds because visitXJoinOperator already asserted that a labeled join is
            // reached only when stopAtLabeledSubtree is off.
            assert !stopAtLabeledSubtree;
            operator2.setSourceInfo(sourceInfo);
        }
        return operator2;
    }

    /**
     * Creates join operator from dependent join operator.
     * 
     * @param operator
     *            dependent join operator
     * @return join operator
     * @exception XQueryException
     *                if an error occurs
     */
    private XJoin createXJoinVarCal(XDJoin operator) throws XQueryException
    {
        // The same conversion without quantifier calculation, so no algebra is passed.
        XJoin operator2;
        if (operator.getExpression() != null)
            operator2 = AlgebraUtil.createXJoinVarCal(operator.getExpression(), operator.getLeftChild(), operator
                    .getRightChild());
        else
            operator2 = AlgebraUtil.createXJoinVarCal(operator.getLeftChild(), operator.getRightChild());
        // transfer source info
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;
            operator2.setSourceInfo(sourceInfo);
        }
        return operator2;
    }

    /**
     * Creates dependent join operator from join operator, also calculating quantifiers.
     * 
     * @param operator
     *            join operator
     * @return dependent join operator
     * @exception XQueryException
     *                if an error occurs
     */
    private XDJoin createXDJoinVarQfyCal(XJoin operator) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        // The reverse conversion to a dependent join, used when the right side has come to depend
        // on a left-declared variable; it keeps the same children and expression and also
        // calculates quantifiers.
        XDJoin operator2;
        if (operator.getExpression() != null)
            operator2 = AlgebraUtil.createXDJoinVarQfyCal(operator.getExpression(), operator.getLeftChild(),
                    operator.getRightChild(), algebra);
        else
            operator2 = AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(), operator.getRightChild(),
                    algebra);
        // transfer source info
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;
            operator2.setSourceInfo(sourceInfo);
        }
        return operator2;
    }

    /**
     * Creates dependent join operator from join operator.
     * 
     * @param operator0
     *            join operator
     * @return dependent join operator
     * @exception XQueryException
     *                if an error occurs
     */
    private XDJoin createXDJoinVarCal(XJoin operator0) throws XQueryException
    {
        // The variant without quantifier calculation; operator0 is the input plain join and
        // operator is the new dependent join.
        XDJoin operator;
        if (operator0.getExpression() != null)
            operator = AlgebraUtil.createXDJoinVarCal(operator0.getExpression(), operator0.getLeftChild(),
                    operator0.getRightChild());
        else
            operator = AlgebraUtil.createXDJoinVarCal(operator0.getLeftChild(), operator0.getRightChild());
        // transfer source info
        SourceInfo sourceInfo = operator0.getSourceInfo();
        // Source info is transferred as in the other conversions, under the same
        // stopAtLabeledSubtree assertion.
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;
            operator.setSourceInfo(sourceInfo);
        }
        return operator;
    }
}
