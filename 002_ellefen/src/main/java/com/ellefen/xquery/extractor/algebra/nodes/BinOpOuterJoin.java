package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BinOpOuterJoin represents the binary outer joins:
 * - LeftOuterJoin
 *
 */
public final
class BinOpOuterJoin extends BinaryOperator implements Relation
{
    /** Type of outer join */
    protected int _joinType;

    /**
     * Join predicates; may stay null until addPredicate or addPredicateList creates the list. Each
     * element is parented to this join.
     */
    protected List _predicateList;

    /**
     * Cache of the table instances visible through this join;
     * rebuilt on each call to visibleTableInstances.
     */
    protected Set _visibleTableInstance = null;

    /**
     * Creates a new BinOpOuterJoin expression with the specified parts
     * @param left          Left operand
     * @param right         Right operand
     * @param joinType      Type of outer join
     * @param predicateList Join predicates
     */

    public BinOpOuterJoin (Expression left, Expression right, int joinType, List predicateList)
    {
        // The operands are validated and parented by BinaryOperator before the join type and
        // predicates are set.
        super(left, right);
        setJoinType(joinType);
        setPredicateList(predicateList);
    }

    /**
     * Creates a new expression that is the deep clone of this expression
     * @return a deep clone of this expression
     */
    protected synchronized Object clone (Map map) throws CloneNotSupportedException {
        // Operands are deep-cloned there with the same map, so predicates that refer to them can
        // be remapped consistently.
        BinOpOuterJoin cln = (BinOpOuterJoin)super.clone(map);
        // Reset so the clone never reuses this join's cached set; it builds its own on the first
        // visibleTableInstances call.
        cln._visibleTableInstance = null;
        // The predicates are cloned with the shared map and reparented to the clone by
        // setPredicateList.
        cln.setPredicateList(cloneExprList(getPredicateList(), map));
        return cln;
    }

    //****            Property accessor methods ****************

    /**
     * @return a int value that specifies the join mechanism
     */
    public int getJoinType () {
        return _joinType;
    }

    /**
     * The setter corresponding to property joinType
     */
    public void setJoinType (int joinType)
    {
        _joinType = joinType;
    }

    /**
     * @return a list of join predicates
     */
    public List getPredicateList ()
    {
        return _predicateList;
    }

    /**
     * The setter corresponding to property predicate
     */
    public void setPredicateList (List predicateList)
    {
        _predicateList = predicateList;
        // Makes this join the father of every predicate in the list just stored.
        setThisAsFather(_predicateList);
    }

    /**
     * Adds the join predicate to the list of predicates
     */
    public void addPredicate (Expression join)
    {
        if (null == join)
            return ;
        // Creates the list lazily, so a join built with a null list can still take predicates.
        if (null == _predicateList)
            _predicateList = AlgebraTools.CreateList ();
        _predicateList.add(join);
        join.setFather(this);
    }

    /**
     * Adds the join predicate list to the list of predicates
     */
    public void addPredicateList (List joinList)
    {
        if (null == joinList)
            return ;
        if (null == _predicateList)
            _predicateList = AlgebraTools.CreateList ();
        // The elements are appended by reference and then parented to this join.
        _predicateList.addAll(joinList);
        setThisAsFather(joinList);
    }

    /**
     * Replaces the child oldChild in this expressions with
     * newChild. The method returns true if oldChild is replaced,
     * else returns false.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        // Predicates are searched before the operands; only the first identity match is replaced.
        boolean childReplaced = replaceChildInList(getPredicateList(), oldChild, newChild);
        if (!childReplaced)
            childReplaced = super.replaceChild(oldChild, newChild);

        return childReplaced;
    }

    // Relation methods.

    /**
     * {@inheritDoc}
     */
    public Set visibleTableInstances ()
    {
        if (null == _visibleTableInstance)
            _visibleTableInstance = new HashSet ();

        // The same set is reused on every call, so a set returned earlier changes when this method
        // runs again.
        _visibleTableInstance.clear ();

        Set leftInstances = ((Relation) getLeftOperand ()).visibleTableInstances();
        Set rightInstances = ((Relation) getRightOperand ()).visibleTableInstances();
        // Operands may report null, as BinaryAlgebra and DummyTable do; a null side adds nothing.
        if (null != leftInstances)
            _visibleTableInstance.addAll (leftInstances);
        if (null != rightInstances)
            _visibleTableInstance.addAll (rightInstances);

        return _visibleTableInstance;
    }

    /**
     * {@inheritDoc}
     */
    public Expression getFirstAttribute ()
    {
        // Always taken from the left operand, even when the left side has no attributes of its
        // own.
        return ((Relation) getLeftOperand()).getFirstAttribute();
    }

    /**
     * {@inheritDoc}
     */
    public List getAllAttributes ()
    {
        List leftAttr = ((Relation) getLeftOperand()).getAllAttributes();
        List rightAttr = ((Relation) getRightOperand()).getAllAttributes();
        // Left attributes come first, then right, and duplicates are kept. The result is a fresh
        // list, never null.
        List allAttr = AlgebraTools.CreateList ();
        if (null != leftAttr)
            allAttr.addAll(leftAttr);
        if (null != rightAttr)
            allAttr.addAll(rightAttr);

        return allAttr;
    }

    /**
     * {@inheritDoc}
     */
    public Expression getAttribute (String name)
    {
        Expression attr = ((Relation) getLeftOperand()).getAttribute(name);
        // On a name found in both operands, the left one wins.
        if (null == attr)
            attr = ((Relation) getRightOperand()).getAttribute(name);

        return attr;
    }

    //****              Implementation of Expression methods      *********

    /**
     * @return the expression kind for XQuery expression of type binary join.
     */
    public int getExpressionKind () {
        return Expression.BIN_OP_OUTERJOIN;
    }

    /**
     * The default visitor for an expression of type BinOpOuterJoin
     * through the generic visitor interface
     */
    public void accept (SqlFragment fragment, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(fragment, this);
    }

    /**
     * The default visitor for an expression of type BinOpOuterJoin
     * through the algebra visitor interface
     */
    public void accept (AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * Returns true if the expression kind is one accepted as a join operand
     */
    public boolean isValidOperand (Expression expr)
    {
        if (expr != null)
        {
            switch (expr.getExpressionKind())
            {
                // 13 is this class's own kind and 14 is DummyTable's, so outer joins can nest and
                // a dummy table can be an operand.
                case Expression.BIN_OP_OUTERJOIN:
                case Expression.DUMMY_TABLE:
                case Expression.JOIN:
                case Expression.TABLE:
                case Expression.RENAME_RELATION:
                case Expression.UN_OP_RESTRICT:
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the parameter is a boolean expression
     */
    public boolean isValidParameter (Expression param)
    {
        if (null != param && Expression.IsBooleanExpression (param))
            return true;
        return false;
    }

    /**
     * Returns true if the parameter expression list is a valid one for this class of Expression
     */
    public boolean isValidParameterList (List parameters)
    {
        // A join needs at least one predicate, so a null or empty list is rejected.
        if (null == parameters)
            return false;

        if (parameters.isEmpty ())
            return false;
        int size = parameters.size ();
        for (int i = 0; i < size; ++i)
        {
            // Every element must be a non-null boolean expression; one bad entry rejects the whole
            // list.
            if (!isValidParameter ((Expression) parameters.get(i)))
                return false;
        }
        return true;
    }

}
