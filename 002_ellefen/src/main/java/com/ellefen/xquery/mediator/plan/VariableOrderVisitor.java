package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.AlgebraGetSourceVariables;
import com.ellefen.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.algebra.ExprAllVisitor;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XDeclare;
import com.ellefen.xquery.mediator.algebra.XEvaluate;
import com.ellefen.xquery.mediator.algebra.XEvery;
import com.ellefen.xquery.mediator.algebra.XFunction;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XJoin;
import com.ellefen.xquery.mediator.algebra.XLet;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.algebra.XRename;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AlgebraVisitor implementation that evaluates an algebra operator tree
 * and generates the correct order in which the variables must be evaluated
 * based on their dependencies.
 */
public class VariableOrderVisitor extends AlgebraPreOrderVisitor
{
    /**
     * Holds every declared variable, in declaration order.
     */
    private Set allVariables;
    /**
     * A set, so a variable used several times keeps the position of its first use.
     */
    private LinkedHashSet usedVariables;

    /**
     * Maps a dependent variable name to the list of variable names that must be evaluated before
     * it.
     */
    private Map dependMap;

    private ExprVariableOrderVisitor exprVisitor;

    private List variableOrder;

    /**
     * Every field is rebuilt by process, so one instance can be reused for several trees.
     */
    VariableOrderVisitor()
    {
    }

    /**
     * Returns a list of variables in the order in which they should be evaluated
     * based on their dependencies.
     */
    List process(XOperator xop) throws XQueryException
    {
        // Initialise the members
        this.allVariables = new LinkedHashSet(); // Needs to preserve variable order
        this.usedVariables = new LinkedHashSet(); // Records the order of uses
        this.dependMap = new HashMap();
        this.exprVisitor = new ExprVariableOrderVisitor();

        // Visit the nodes, populating allVariables, usedVariables and dependMap
        xop.accept(this);

        // Build the variable order: used variables first, then the remaining declared ones
        this.variableOrder = new LinkedList();
        // Used variables come first, in the order they were first recorded.
        this.variableOrder.addAll(this.usedVariables); // Sets the order
        // Declared variables that were never used are appended in declaration order, skipping
        // those already placed.
        for (Iterator iterator = this.allVariables.iterator(); iterator.hasNext(); )
        {
            String name = (String) iterator.next();
            if (!this.variableOrder.contains(name))
            {
                this.variableOrder.add(name); // Add the remaining Vars
            }
        }

        // Move each variable's sources ahead of it. Example: order [a, b, c] with a depending on
        // [c, b] gives [c, b, a]. c goes to 0 giving [c, a, b], then b goes to 1 giving [c, b, a],
        // and a re-check at index 0 finds nothing more to move.
        int index = 0;
        while (index < this.variableOrder.size())
        {
            boolean bChanged = false;
            Object varName = this.variableOrder.get(index);
            List sourceVars = (List) this.dependMap.get(varName);
            if (sourceVars != null)
            {
                // Moved sources are inserted one after another at the variable's old position, so
                // they keep the order of its dependency list and the variable itself ends up after
                // all of them.
                int insertIndex = index;
                for (Iterator iterSource = sourceVars.iterator(); iterSource.hasNext(); )
                {
                    Object sourceName = iterSource.next();
                    int sourceIndex = this.variableOrder.indexOf(sourceName);

                    // Every source must be either used or declared. With assertions off, a missing
                    // source gives -1 and is simply ignored.
                    assert sourceIndex >= 0;

                    // A source already at or before this position is left where it is, so an order
                    // that already satisfies the dependencies stays unchanged.
                    if (sourceIndex > index)
                    {
                        bChanged = true;
                        this.variableOrder.remove(sourceIndex);
                        this.variableOrder.add(insertIndex, sourceName);
                        insertIndex++;
                    }
                }
            }

            // The index only advances once nothing moved. A source just moved into this slot must
            // have its own dependencies checked first. The loop therefore ends only when the
            // dependencies contain no cycle.
            if (!bChanged)
            {
                index++;
            }
            // Otherwise do not increment the index as this needs re-checking against its dependencies
        }

        return this.variableOrder;
    }

    /////////////////////
    // Begin AlgebraVisitor
    /////////////////////

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XDeclare also declares a variable
     */
    public void visit(XDeclare op) throws XQueryException
    {
        super.visit(op);
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are handled by the exprVisitor.
     */
	public void visit(XDJoin op) throws XQueryException
	{
        super.visit(op);

        // Process any standalone expressions
        Expression expr = op.getExpression();
        if (expr != null)
        {
            processUsedVariables(this.exprVisitor.processExpression(expr), null);
        }
    }

    public void visit(XEvaluate op) throws XQueryException
    {
        super.visit(op);

        // Process expression(s), depending on whether they use built-ins
        Expression serializeCall = null;
        // For these built-in calls, uses are written straight into usedVariables and no dependency
        // on the target variable is recorded.
        if ((serializeCall = AlgebraUtil.getEllefenSerializeFromXEvaluate(op)) != null) // EllefenSerialize
        {
            BuiltInFunctionPhysOpImpl.processUsedVariables((FunctionCall) serializeCall, this.usedVariables);
        }
        else if ((serializeCall = AlgebraUtil.getFnPutFromXEvaluate(op)) != null) // fn:put
        {
            BuiltInFunctionPhysOpImpl.processUsedVariables((FunctionCall) serializeCall, this.usedVariables);
        }
        else
        {
            // A normal XEvaluate, so process its expression for variables
            processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
        }

        // Process declared variables
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     */
    public void visit(XEvery op) throws XQueryException
	{
        super.visit(op);

        // Process the expression
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());

        // Process declared variables
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XFunction also declares a variable
     */
    public void visit(XFunction op) throws XQueryException
    {
        super.visit(op);

        // Process the expression
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());

        // Process declared variables
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    public void visit(XIf op) throws XQueryException
    {
        super.visit(op);

        // Process the XIf expression
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), null);

        // Process declared variables
        addDeclaredVariables(op.getAllDeclaredVariables());

        // The target variable depends on each source variable of the XIf
        String dependVar = op.getTargetVariable();
        // The expression's variables are only recorded as used. The ordering constraint comes from
        // the operator's source variables.
        ArrayList sourceVars = AlgebraGetSourceVariables.getSourceVariables(op);
        for (Iterator iterator = sourceVars.iterator(); iterator.hasNext(); )
        {
            addVariableDependency(dependVar, (String) iterator.next());
        }
    }

    /**
     * Note: call(s) here are handled by the exprVisitor
     */
    public void visit(XJoin op) throws XQueryException
    {
        super.visit(op);

        Expression expr = op.getExpression();
        if (expr != null)
        {
            processUsedVariables(this.exprVisitor.processExpression(expr), null);
        }
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XLet also declares a variable
     */
    public void visit(XLet op) throws XQueryException
    {
        super.visit(op);
        // TargetVariable has a dependency with its SourceVariable
        addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XRename also declares a variable
     */
    public void visit(XRename op) throws XQueryException
    {
        super.visit(op);
        // TargetVariable has a dependency with its SourceVariable
        addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are handled by the exprVisitor
     */
    public void visit(XSelect op) throws XQueryException
    {
        super.visit(op);
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), null);
    }

    /**
     * Note: call(s) here are normally handled by the exprVisitor.
     * XSequence also declares a variable
     */
    public void visit(XSequence op) throws XQueryException
    {
        super.visit(op);

        String dependVar = op.getTargetVariable();
        ArrayList sourceVars = AlgebraGetSourceVariables.getSourceVariables(op);
        for (Iterator iterator = sourceVars.iterator(); iterator.hasNext(); )
        {
            addVariableDependency(dependVar, (String) iterator.next());
        }
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XSome also declares a variable
     */
    public void visit(XSome op) throws XQueryException
    {
        super.visit(op);
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are handled by the exprVisitor
     */
    public void visit(XSort op) throws XQueryException
    {
        super.visit(op);
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), null);
    }

    /**
     * Note: XSource declaration(s) are handled by this operation
     */
    public void visit(XSource op) throws XQueryException
    {
        super.visit(op);

        // Add the dependencies of each XSource to each declared variable in the current scope
        Set externalVars = op.getAllExternalVariables();
        Set declaredVars = op.getAllDeclaredVariables();

        // Every external variable is marked as used, and every declared variable depends on every
        // external one. Two external and three declared variables give six dependencies.
        for (Iterator iterator = externalVars.iterator(); iterator.hasNext(); )
        {
            String depVar = (String) iterator.next();
            this.usedVariables.add(depVar);
            for (Iterator declaredIterator = declaredVars.iterator(); declaredIterator.hasNext(); )
            {
                addVariableDependency((String) declaredIterator.next(), depVar);
            }
        }
        addDeclaredVariables(declaredVars);
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XTag also declares a variable
     */
    public void visit(XTag op) throws XQueryException
    {
        super.visit(op);
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Declares a variable
     */
    public void visit(XTransform op) throws XQueryException
    {
        super.visit(op);
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XUngroup also declares a variable
     */
    public void visit(XUngroup op) throws XQueryException
    {
        super.visit(op);
        // TargetVariable has a dependency with its SourceVariable
        addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    /**
     * Note: call(s) here are normally handled by algebra/Expr visitors.
     * XUpdate also declares a variable
     */
    public void visit(XUpdate op) throws XQueryException
    {
        super.visit(op);
        processUsedVariables(this.exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
        addDeclaredVariables(op.getAllDeclaredVariables());
    }

    public void visit(XWindow op) throws XQueryException
    {
        super.visit(op);

        addDeclaredVariables(op.getAllDeclaredVariables());

        Set externalVars = op.getAllExternalVariables();
        String dependVar = op.getTargetVariable();

        for (Iterator iterator = externalVars.iterator(); iterator.hasNext(); )
        {
            String depVar = (String)iterator.next();
            this.usedVariables.add(depVar);
            // The target variable depends on each external variable, so each external variable
            // is placed ahead of it.
            addVariableDependency(dependVar, depVar);
        }

        // Each window item or position variable that is present also depends on the target
        // variable.
        if (op.hasStartItem())
            addVariableDependency(op.getStartItem(), dependVar);
        if (op.hasStartItemPosition())
            addVariableDependency(op.getStartItemPosition(), dependVar);
        if (op.hasStartNextItem())
            addVariableDependency(op.getStartNextItem(), dependVar);
        if (op.hasStartPreviousItem())
            addVariableDependency(op.getStartPreviousItem(), dependVar);
        if (op.hasEndItem())
            addVariableDependency(op.getEndItem(), dependVar);
        if (op.hasEndItemPosition())
            addVariableDependency(op.getEndItemPosition(), dependVar);
        if (op.hasEndNextItem())
            addVariableDependency(op.getEndNextItem(), dependVar);
        if (op.hasEndPreviousItem())
            addVariableDependency(op.getEndPreviousItem(), dependVar);
    }

    /////////////////////
    // End AlgebraVisitor
    /////////////////////

    private void addVariableDependency(String depVar, String sourceVar)
    {
        // Sources are kept once each, in the order first added. This is what lets the reorder loop
        // move each source only once per pass.
        List sourceList = (List) this.dependMap.get(depVar);
        if (sourceList != null)
        {
            if (!sourceList.contains(sourceVar))
            {
                sourceList.add(sourceVar);
            }
        }
        else
        {
            sourceList = new ArrayList();
            sourceList.add(sourceVar);
            this.dependMap.put(depVar, sourceList);
        }
    }

    /**
     * Process the iterator of external variable names.
     */
    private void processUsedVariables(Iterator iterator, String dependVar)
    {
        // The iterator is drained completely here, before the shared set inside the expression
        // visitor is cleared by the next call. A null dependVar records uses without any
        // dependency.
        while (iterator.hasNext())
        {
            String name = (String) iterator.next();
            this.usedVariables.add(name);
            // Record the var dependencies
            if (dependVar != null)
            {
                addVariableDependency(dependVar, name);
            }
        }
    }

    private void addDeclaredVariables(Set declaredVariables)
    {
        this.allVariables.addAll(declaredVariables);
    }

/**
 * Expr visitor that collects the set of external variables used
 * by an expression.
 */
class ExprVariableOrderVisitor extends ExprAllVisitor
{
    private Set usedVariables;

    private ExprVariableOrderVisitor()
    {
        this.usedVariables = new LinkedHashSet();
    }

    /**
     * Each call clears and refills the same set, so the returned iterator must be consumed before
     * the next call.
     */
    private Iterator processExpression(Expression expr) throws XQueryException
    {
        this.usedVariables.clear();
        expr.accept(this);
        return this.usedVariables.iterator();
    }

    public void visit(VarName varName) throws XQueryException
    {
        // Only the local part of the name is kept, so two variables differing only in namespace
        // count as one.
        this.usedVariables.add(varName.getName().getLocalPart());
    }
}
}
