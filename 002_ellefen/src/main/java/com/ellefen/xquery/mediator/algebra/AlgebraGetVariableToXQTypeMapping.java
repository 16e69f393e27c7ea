/*
 * Collects, for an algebra operator tree, a map from each variable the operators bind to the
 * XQuery type recorded for it. The static entry method creates a fresh private visitor, has the
 * tree accept it, and asserts that the result is non-empty. Each visit override first lets the
 * base visitor handle the operator and then stores that operator's own variables, so the map is
 * the only state shared across the walk. Most operators contribute one target variable, while
 * declare, rename, source and window can contribute several.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ellefen.xquery.expr.Expression;

public class AlgebraGetVariableToXQTypeMapping
{
    /**
     * Returns a raw Map whose keys are the variables returned by the operators' getters and whose
     * values are their types; operator and context must be non-null, which only the assertions
     * enforce.
     */
    public static Map getVariableToXQTypeMapping(XOperator operator, AlgebraPrepareContext prepareContext)
        throws XQueryException
    {
        assert(operator != null);
        assert(prepareContext != null);
        
        // A new visitor per call means no map is shared between successive or concurrent calls.
        Map variableToXQTypeTargetVariablesMap = new VariableToXQTypeMappingVisitor()
            .getVariableToXQTypeMapping(operator, prepareContext);

        assert(variableToXQTypeTargetVariablesMap != null);
        // The emptiness check runs only when Java assertions are enabled; without them an empty
        // map is returned as it is.
        assert(!variableToXQTypeTargetVariablesMap.isEmpty());
        return variableToXQTypeTargetVariablesMap;
    }

    /**
     * Every override calls super.visit before its own put, so if the base visitor's handling
     * reaches another operator that stores the same variable, the later put wins, because
     * HashMap.put replaces an existing value.
     */
    private static class VariableToXQTypeMappingVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Holds the result of the walk in progress; it is replaced at the start of each
         * getVariableToXQTypeMapping call.
         */
        private Map map;

        /**
         * The prepare context is only checked by assertion here and is not otherwise read.
         */
        private Map getVariableToXQTypeMapping(XOperator operator, AlgebraPrepareContext prepareContext)
            throws XQueryException
        {
            assert(operator != null);
            assert(prepareContext != null);
            
            map = new HashMap();
            // accept dispatches to the matching visit overload below, which fills map as a side
            // effect.
            operator.accept(this);
            return map;
        }
    
        public void visit(XDeclare declare)
            throws XQueryException
        {
            super.visit(declare);
            // A declare can bind several variables; each value of its variables map is cast to
            // XDeclare.Var, and each one gives a target variable and its type.
            for (Iterator iterator = declare.getVariables().values().iterator();
                iterator.hasNext(); )
            {
                XDeclare.Var var = (XDeclare.Var) iterator.next();
                map.put(
                    var.getTargetVariable(),
                    var.getXQTypeTargetVariable());
            }
        }

        public void visit(XEvaluate evaluate)
            throws XQueryException
        {
            super.visit(evaluate);
            map.put(
                evaluate.getTargetVariable(),
                evaluate.getXQTypeTargetVariable());
        }

        public void visit(XEvery every)
            throws XQueryException
        {
            super.visit(every);
            map.put(
                every.getTargetVariable(),
                every.getXQTypeTargetVariable());
        }

        public void visit(XFunction function)
            throws XQueryException
        {
            super.visit(function);
            map.put(
                function.getTargetVariable(),
                function.getXQTypeTargetVariable());
        }

        public void visit(XIf xif)
            throws XQueryException
        {
            super.visit(xif);
            map.put(
                xif.getTargetVariable(),
                xif.getXQTypeTargetVariable());
        }

        public void visit(XLet let)
            throws XQueryException
        {
            super.visit(let);
            map.put(
                let.getTargetVariable(),
                let.getXQTypeTargetVariable());
        }

        public void visit(XRename rename)
            throws XQueryException
        {
            super.visit(rename);
            map.put(
                rename.getTargetVariable(),
                rename.getXQTypeTargetVariable());
            // The positional variable is recorded only when the rename has one, so a rename
            // without it adds a single entry.
            if (rename.hasPositionalVariable())
            {
                map.put(
                    rename.getPositionalVariable(),
                    rename.getXQTypePositionalVariable());
            }
        }

        public void visit(XSequence sequence)
            throws XQueryException
        {
            super.visit(sequence);
            map.put(
                sequence.getTargetVariable(),
                sequence.getXQTypeTargetVariable());
        }

        public void visit(XSome some)
            throws XQueryException
        {
            super.visit(some);
            map.put(
                some.getTargetVariable(),
                some.getXQTypeTargetVariable());
        }

        public void visit(XSource source)
            throws XQueryException
        {
            super.visit(source);
            // for expression kind 30 every declared variable gets its own type
            if (source.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
            {
                // On this branch the keys are the declared variable names as Strings, each mapped
                // to the type the source reports for that name; the source's target variable is
                // not added here.
                for (Iterator iterator = source.getAllDeclaredVariables().iterator();
                    iterator.hasNext(); )
                {
                    String variable = (String) iterator.next();
                    map.put(
                        variable,
                        source.getXQTypeVariable(variable));
                }
            }
            else
            {
                // Any other expression kind contributes just the source's single target variable.
                map.put(
                    source.getTargetVariable(),
                    source.getXQTypeTargetVariable());
            }
        }

        public void visit(XTag tag)
            throws XQueryException
        {
            super.visit(tag);
            map.put(
                tag.getTargetVariable(),
                tag.getXQTypeTargetVariable());
        }

        public void visit(XTransform transform)
            throws XQueryException
        {
            super.visit(transform);
            map.put(
                transform.getTargetVariable(),
                transform.getXQTypeTargetVariable());
        }

        public void visit(XUngroup ungroup)
            throws XQueryException
        {
            super.visit(ungroup);
            map.put(
                ungroup.getTargetVariable(),
                ungroup.getXQTypeTargetVariable());
        }

        public void visit(XUpdate update)
            throws XQueryException
        {
            super.visit(update);
            map.put(
                update.getTargetVariable(),
                update.getXQTypeTargetVariable());
        }

        public void visit(XWindow window)
            throws XQueryException
        {
            super.visit(window);
            map.put(
                window.getTargetVariable(),
                window.getXQTypeTargetVariable());
            // Each of the eight optional window variables is guarded by its own has check, so a
            // window that has only a start item and an end item adds three entries: target, start
            // item and end item.
            if (window.hasStartItem())
            {
                map.put(
                    window.getStartItem(),
                    window.getXQTypeStartItem());
            }
            if (window.hasStartItemPosition())
            {
                map.put(
                    window.getStartItemPosition(),
                    window.getXQTypeStartItemPosition());
            }
            if (window.hasStartNextItem())
            {
                map.put(
                    window.getStartNextItem(),
                    window.getXQTypeStartNextItem());
            }
            if (window.hasStartPreviousItem())
            {
                map.put(
                    window.getStartPreviousItem(),
                    window.getXQTypeStartPreviousItem());
            }
            if (window.hasEndItem())
            {
                map.put(
                    window.getEndItem(),
                    window.getXQTypeEndItem());
            }
            if (window.hasEndItemPosition())
            {
                map.put(
                    window.getEndItemPosition(),
                    window.getXQTypeEndItemPosition());
            }
            if (window.hasEndNextItem())
            {
                map.put(
                    window.getEndNextItem(),
                    window.getXQTypeEndNextItem());
            }
            if (window.hasEndPreviousItem())
            {
                map.put(
                    window.getEndPreviousItem(),
                    window.getXQTypeEndPreviousItem());
            }
        }
    }
}
