/*
 * Finds the XQuery type of the value an algebra operator tree produces. The static getXQType
 * builds a private visitor and has the operator accept it; the first visit override that assigns
 * the single field xqtype supplies the result. Most overrides read the operator's target-variable
 * type and stop there without calling super.visit. Select and sort instead hand the operator back
 * to the base visitor, so the type comes from whatever that visitor visits next.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraGetXQType
{
    private AlgebraGetXQType()
    {
        super();
    }
    
    public static XQType getXQType(XOperator operator)
        throws XQueryException
    {
        // A new visitor per call keeps xqtype from carrying over between calls.
        return new AlgebraGetXQTypeVisitor().getXQType(operator);
    }

    /**
     * The xqtype == null assertions require that no earlier visit in this walk has set the type,
     * so a second assignment fails when assertions are enabled; the project visit has no such
     * check.
     */
    private static class AlgebraGetXQTypeVisitor extends AlgebraPreOrderVisitor
    {
        private XQType xqtype;

        private XQType getXQType(XOperator operator)
            throws XQueryException
        {
            operator.accept(this);
            // Returns null if no override assigned a type, for instance when the first operator
            // visited is one handled by assert(false) and assertions are disabled.
            return xqtype;
        }
    
        public void visit(XDeclare declare)
            throws XQueryException
        {
            // Declare and the join operators are not expected here; with assertions disabled this
            // method does nothing and the type stays null.
            assert(false);
        }

        public void visit(XDJoin join)
            throws XQueryException
        {
            assert(false);
        }

        public void visit(XEvaluate evaluate)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = evaluate.getXQTypeTargetVariable();
        }

        public void visit(XEvery every)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = every.getXQTypeTargetVariable();
        }

        public void visit(XFunction function)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = function.getXQTypeTargetVariable();
        }

        public void visit(XIf xif)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = xif.getXQTypeTargetVariable();
        }

        public void visit(XJoin join)
            throws XQueryException
        {
            assert(false);
        }

        public void visit(XLet let)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = let.getXQTypeTargetVariable();
        }

        public void visit(XOuterJoin outerJoin)
            throws XQueryException
        {
            assert(false);
        }

        public void visit(XProject project)
            throws XQueryException
        {
            // A project must declare exactly one variable, and its type is looked up by the name
            // taken as the first element of the declared-variable collection.
            assert(project.getAllDeclaredVariables().size() == 1);
            xqtype = project.getXQTypeVariable(
                (String) project.getAllDeclaredVariables().iterator().next());
        }

        public void visit(XRename rename)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = rename.getXQTypeTargetVariable();
        }

        public void visit(XReturn xreturn)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = xreturn.getXQTypeTargetVariable();
        }

        public void visit(XSequence sequence)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = sequence.getXQTypeTargetVariable();
        }

        public void visit(XSelect select)
            throws XQueryException
        {
            assert(xqtype == null);
            // Select adds no type itself; delegating to super.visit lets the base visitor continue
            // the walk, so a later override sets xqtype.
            super.visit(select);
        }

        public void visit(XSome some)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = some.getXQTypeTargetVariable();
        }

        public void visit(XSource source)
            throws XQueryException
        {
            assert(xqtype == null);
            // Without a target variable the source must declare exactly one variable, and the
            // iterator assertions check for one element and no second before that variable's type
            // is used; with a target variable, its type is used directly.
            if (!source.hasTargetVariable())
            {
                assert(source.getAllDeclaredVariables().size() == 1);
                Iterator iterator = source.getAllDeclaredVariables().iterator();
                assert(iterator.hasNext());
                String variable = (String) iterator.next();
                assert(!iterator.hasNext());
                xqtype = source.getXQTypeVariable(variable);
            }
            else
            {
                xqtype = source.getXQTypeTargetVariable();
            }
        }

        public void visit(XSort sort)
            throws XQueryException
        {
            assert(xqtype == null);
            // Like select, sort contributes no type and defers to the base visitor.
            super.visit(sort);
        }

        public void visit(XTag tag)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = tag.getXQTypeTargetVariable();
        }

        public void visit(XTransform transform)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = transform.getXQTypeTargetVariable();
        }

        public void visit(XUngroup ungroup)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = ungroup.getXQTypeTargetVariable();
        }

        public void visit(XUpdate update)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = update.getXQTypeTargetVariable();
        }

        public void visit(XWindow window)
            throws XQueryException
        {
            assert(xqtype == null);
            xqtype = window.getXQTypeTargetVariable();
        }
    }
}
