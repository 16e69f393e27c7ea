/*
 * Walks an algebra operator tree as a visitor and gathers, into one shared set, every variable the
 * operators declare, reference in their expressions, bind (window variables) or read (source
 * externals, ungroup source). process clears the set, dispatches on the root operator, and each
 * visit method recurses into its children and adds its own variables; afterwards the set is turned
 * into a map giving each variable its own Integer index. The set is a field filled during the
 * walk, so the visit methods only work when reached through process.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.algebra.AlgebraVisitor;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XDeclare;
import com.ellefen.xquery.mediator.algebra.XEvaluate;
import com.ellefen.xquery.mediator.algebra.XEvery;
import com.ellefen.xquery.mediator.algebra.XFunction;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XJoin;
import com.ellefen.xquery.mediator.algebra.XLet;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.algebra.XOuterJoin;
import com.ellefen.xquery.mediator.algebra.XProject;
import com.ellefen.xquery.mediator.algebra.XRename;
import com.ellefen.xquery.mediator.algebra.XReturn;
import com.ellefen.xquery.mediator.algebra.XSelect;
import com.ellefen.xquery.mediator.algebra.XSequence;
import com.ellefen.xquery.mediator.algebra.XSome;
import com.ellefen.xquery.mediator.algebra.XSort;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.mediator.algebra.XTag;
import com.ellefen.xquery.mediator.algebra.XTransform;
import com.ellefen.xquery.mediator.algebra.XUngroup;
import com.ellefen.xquery.mediator.algebra.XUpdate;
import com.ellefen.xquery.mediator.algebra.XWindow;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collects the variables referenced in an operator tree
 */
class CurrentVariablesVisitor implements AlgebraVisitor {

	/**
	 * Accumulator shared by all visit methods; it is null until process first runs, so a visit
	 * called directly before that would fail on the first add. As a Set it keeps a variable met
	 * under several operators only once.
	 */
	Set currentVariables;

	/**
	 * Collects all current variables in <code>currentVariables</code> and returns
	 * a map from each variable to a distinct index.
	 */
    Map process(XOperator op) throws XQueryException {

        // A new set on each call lets one visitor instance be reused for another tree without
        // carrying over variables from the last one.
        currentVariables = new HashSet();

        op.accept(this);

        // The map is presized to the number of distinct variables, which is also the number of
        // indices handed out.
        Map variableIndices = new HashMap(currentVariables.size());

        // Indices follow the HashSet iteration order, not the tree order: three variables get 0, 1
        // and 2 in whatever order the set yields them, so indices are dense from 0 to size minus 1
        // but not stable across different trees.
        int ix = 0;
        for (Iterator it = currentVariables.iterator(); it.hasNext(); ) {
            variableIndices.put(it.next(), new Integer(ix++));
        }
        
        return variableIndices;
    }
         
    /**
     * A declaration contributes the variables it declares; no children are visited from here.
     */
    public void visit(XDeclare op) throws XQueryException {
        Set variables = op.getAllDeclaredVariables();
        if (variables != null)
            currentVariables.addAll(variables);
    }
    
    /**
     * Left child, then the join's own expression variables, then the right child; since results go
     * into a set the order does not change the outcome.
     */
    public void visit(XDJoin op) throws XQueryException {

        // Recurse
        op.getLeftChild().accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

        // Recurse
        op.getRightChild().accept(this);

    }
    
    /**
     * Besides recursing, a window binds its target variable and each optional start and end
     * variable that the operator reports as present.
     */
    public void visit(XWindow op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);

        // The target variable itself is a current variable 
        currentVariables.add(op.getTargetVariable());

        // The start/end item and position variables, where declared
        if (op.hasStartItem())
            currentVariables.add(op.getStartItem());
        if (op.hasStartItemPosition())
            currentVariables.add(op.getStartItemPosition());
        if (op.hasStartNextItem())
            currentVariables.add(op.getStartNextItem());
        if (op.hasStartPreviousItem())
            currentVariables.add(op.getStartPreviousItem());

        if (op.hasEndItem())
            currentVariables.add(op.getEndItem());
        if (op.hasEndItemPosition())
            currentVariables.add(op.getEndItemPosition());
        if (op.hasEndNextItem())
            currentVariables.add(op.getEndNextItem());
        if (op.hasEndPreviousItem())
            currentVariables.add(op.getEndPreviousItem());

        // Recurse
        op.getStartConditionChild().accept(this);
        // The start condition child is always visited, the end condition child only when there is
        // one.
        if (op.hasEndConditionChild())
            op.getEndConditionChild().accept(this);

    }

    public void visit(XEvaluate op) throws XQueryException {

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    /**
     * Every child from 0 to size minus 1 is visited before the quantifier's own expression
     * variables are added; XSome below follows the same pattern.
     */
    public void visit(XEvery op) throws XQueryException {

        // Recurse
        int size = op.size();
        for (int i = 0; i < size; i++)
            op.getChild(i).accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    public void visit(XFunction op) throws XQueryException {

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    /**
     * Both branches are visited, then the variables referenced by the conditional's own
     * expressions.
     */
    public void visit(XIf op) throws XQueryException {

        // Recurse
        op.getThenChild().accept(this);
        op.getElseChild().accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    public void visit(XJoin op) throws XQueryException {

        // Recurse
        op.getLeftChild().accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

        // Recurse
        op.getRightChild().accept(this);

    }

    /**
     * Adds no variables of its own here; only those found under its child.
     */
    public void visit(XLet op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);
    }
    
    /**
     * Only the two children are walked; no expression variables of the outer join itself are
     * added.
     */
    public void visit(XOuterJoin op) throws XQueryException {

        // Recurse
        op.getLeftChild().accept(this);
        
        op.getRightChild().accept(this);
    }
    
    public void visit(XProject op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);
    }
    
    public void visit(XRename op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);
        
    }
    
    public void visit(XReturn op) throws XQueryException {
        // Recurse
        op.getChild().accept(this);
    }

    /**
     * Child first, then the variables used by the selection's expressions.
     */
    public void visit(XSelect op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    /**
     * A sequence has no expressions of its own; it only passes the walk to each child in turn.
     */
    public void visit(XSequence op) throws XQueryException {

        // Recurse
        int size = op.size();
        for (int i = 0; i < size; i++)
            op.getChild(i).accept(this);

    }
    
    public void visit(XSome op) throws XQueryException {

        // Recurse
        int size = op.size();
        for (int i = 0; i < size; i++)
            op.getChild(i).accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    public void visit(XSort op) throws XQueryException {

        // Recurse
        op.getChild().accept(this);

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    /**
     * A source contributes all of its external variables, the values bound from outside when its
     * query runs.
     */
    public void visit(XSource op) throws XQueryException {

        // Collect its external variables
        Set variables = op.getAllExternalVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

    public void visit(XTag op) throws XQueryException {

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);
    }

    /**
     * All three parts of the transform are walked: variables, modify and return children.
     */
    public void visit(XTransform op) throws XQueryException {

        // Recurse
        op.getVariablesChild().accept(this);
        op.getModifyChild().accept(this);
        op.getReturnChild().accept(this);

    }

    /**
     * The ungrouped variable is added directly and nothing below it is visited.
     */
    public void visit(XUngroup op) throws XQueryException {

        // Variable directly referenced
        currentVariables.add(op.getSourceVariable());

    }

    /**
     * An update contributes only the variables referenced by its expressions; like evaluate,
     * function and tag, it has no child visited here.
     */
    public void visit(XUpdate op) throws XQueryException {

        // Collect the variables referenced by its expressions
        Set variables = op.getExpressionVariables();
        if (variables != null)
            currentVariables.addAll(variables);

    }

}
