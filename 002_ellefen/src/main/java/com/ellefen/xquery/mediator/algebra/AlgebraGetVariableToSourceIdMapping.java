/*
 * Maps every variable declared in an operator tree to the SourceId its value comes from. A
 * pre-order visitor fills one HashMap. Most visit methods first call super.visit and then record
 * the operator's target variable in one of three ways: copy one source variable's entry, use the
 * fixed builtin source, or combine several variables' entries through SourceId.getCommonSourceId.
 * Entries written earlier in the walk must already be present when later operators read them.
 * XWindow drives its own children in a set order, and the public entry point asserts that the
 * finished map is non-empty.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraGetVariableToSourceIdMapping
{

    /**
     * The context is needed to resolve prolog variables and function sources to the algebras built
     * for them.
     */
    public static Map getVariableToSourceIdMapping (XOperator xOperator, AlgebraPrepareContext algebraPrepareContext) throws XQueryException
    {
        assert xOperator != null;
        assert algebraPrepareContext != null;
        
        Map map = null;

        map = new VariableToSourceIdMappingVisitor ().getVariableToSourceIdMapping (xOperator, algebraPrepareContext);
        
        assert map != null;
        assert map.isEmpty () == false;
        
        return map;
    }

    private static class VariableToSourceIdMappingVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Keys are variable names and values are SourceId objects. Copying the entry of a variable
         * that is not yet mapped stores null.
         */
        private Map s2dm;
        private AlgebraPrepareContext algebraPrepareContext;

        public VariableToSourceIdMappingVisitor ()
        {
            super ();
        }

        public Map getVariableToSourceIdMapping (XOperator xOperator, AlgebraPrepareContext algebraPrepareContext) throws XQueryException
        {
            assert xOperator != null;
            assert algebraPrepareContext != null;
            
            // A fresh map on each call lets one visitor instance be reused.
            this.s2dm = new HashMap ();
            this.algebraPrepareContext = algebraPrepareContext;
            
            xOperator.accept (this);
            
            return this.s2dm;
        }
        
        public void visit (XDeclare xDeclare) throws XQueryException
        {
            super.visit(xDeclare);
            
            for (Iterator i = xDeclare.getVariables().values().iterator (); i.hasNext (); )
            {
                XDeclare.Var    var = (XDeclare.Var)i.next ();
                SourceId        sourceId = null;

                // A non-external prolog variable takes the source id of the algebra built for it.
                // Every other declared variable gets the builtin source.
                if (var.isProlog () && !var.isExternal ())
                {
                    Algebra algebra = algebraPrepareContext.getAlgebra(var.getTargetVariable());

                    assert algebra != null;
                    assert algebra.getSourceId() != null;
                    sourceId = algebra.getSourceId();
                }
                else
                {
                    sourceId = SourceId.SOURCEID_BUILTIN_XQUERY;
                }

                s2dm.put (var.getTargetVariable(), sourceId);
            }
        }

        public void visit (XEvaluate xEvaluate) throws XQueryException
        {
            super.visit(xEvaluate);
            
            Expression expression = xEvaluate.getExpression ();
            
            // An expression that uses no variables depends on no source, so it is given the
            // builtin source.
            if (xEvaluate.getExpressionVariables().isEmpty ())  
            {
                s2dm.put (xEvaluate.getTargetVariable (), SourceId.SOURCEID_BUILTIN_XQUERY);
            }
            else
            {
                // Expression kind 34 is an if expression.
                if (expression.getExpressionKind () != Expression.IF_EXPR)
                {
                    s2dm.put (xEvaluate.getTargetVariable (), SourceId.getCommonSourceId (s2dm, xEvaluate.getExpressionVariables ()));
                }
                else
                {
                    // For if expressions, the common source is computed over the set from
                    // ExprUtil.getAllVariablesThenElseChildren instead of getExpressionVariables.
                    Set variables = ExprUtil.getAllVariablesThenElseChildren ((IfExpr)expression);
                    
                    s2dm.put (xEvaluate.getTargetVariable (), SourceId.getCommonSourceId (s2dm, variables));
                }
            }
        }
        
        public void visit (XEvery xEvery) throws XQueryException
        {
             super.visit(xEvery);
             visitXQuantify(xEvery);
        }

        public void visit (XFunction xFunction) throws XQueryException
        {
            super.visit(xFunction);
            
            // AlgebraUtil works out the function's source from the operator and the context.
            SourceId sourceId = AlgebraUtil.getSourceId(xFunction, algebraPrepareContext);
            s2dm.put (xFunction.getTargetVariable (), sourceId);
        }

        public void visit (XIf xIf) throws XQueryException
        {
            super.visit(xIf);

            Set variables = new HashSet ();
            
            // The result can come from either branch, so the variables declared in both are
            // combined.
            variables.addAll (xIf.getThenChild ().getAllDeclaredVariables ());
            variables.addAll (xIf.getElseChild ().getAllDeclaredVariables ());
            
            s2dm.put (xIf.getTargetVariable (), SourceId.getCommonSourceId (s2dm, variables));
        }
        public void visit (XLet xLet) throws XQueryException
        {
            super.visit(xLet);
            
            // A let inherits its source variable's entry unchanged.
            s2dm.put (xLet.getTargetVariable(), s2dm.get(xLet.getSourceVariable ()));
        }

        public void visit (XRename xRename) throws XQueryException
        {
            super.visit(xRename);

            Object  value = s2dm.get (xRename.getSourceVariable ());

            s2dm.put (xRename.getTargetVariable (), value);
            // The positional variable shares the source of the renamed variable.
            if (xRename.hasPositionalVariable())
            {
                s2dm.put (xRename.getPositionalVariable(), value);
            }
        }

        public void visit (XSequence xSequence) throws XQueryException
        {
            super.visit(xSequence);
            
            Set     variables = new HashSet ();
            int     size = xSequence.size();
            
            for (int i = 0 ; i < size ; i++)
            {
                variables.addAll (xSequence.getChild(i).getAllDeclaredVariables ());
            }

            s2dm.put (xSequence.getTargetVariable (), SourceId.getCommonSourceId (s2dm, variables));
        }

        public void visit (XSome xSome) throws XQueryException
        {
            super.visit(xSome);
            visitXQuantify(xSome);
        }
        
        public void visit (XSource xSource) throws XQueryException
        {
            super.visit(xSource);
            
            for (Iterator i = xSource.getAllDeclaredVariables().iterator (); i.hasNext (); )
            {
                // Every variable the source declares is bound to that source's own id.
                s2dm.put (i.next (), xSource.getSourceId ());
            }            
        }
                
        public void visit (XTag xTag) throws XQueryException
        {
            super.visit(xTag);

            s2dm.put (xTag.getTargetVariable (), SourceId.getCommonSourceId (s2dm, xTag.getExpressionVariables ()));
        }

        public void visit (XTransform xTransform) throws XQueryException
        {
            super.visit(xTransform);

            Set     variables = new HashSet ();

            variables.addAll (xTransform.getVariablesChild().getAllDeclaredVariables ());
            variables.addAll (xTransform.getModifyChild().getAllDeclaredVariables ());
            variables.addAll (xTransform.getReturnChild().getAllDeclaredVariables ());

            s2dm.put (xTransform.getTargetVariable(), SourceId.getCommonSourceId (s2dm, variables));
        }

        public void visit (XUngroup xUngroup) throws XQueryException
        {
            super.visit(xUngroup);

            s2dm.put (xUngroup.getTargetVariable(), s2dm.get(xUngroup.getSourceVariable ()));
        }

        public void visit (XUpdate xUpdate) throws XQueryException
        {
            super.visit (xUpdate);

            s2dm.put (xUpdate.getTargetVariable(), SourceId.getCommonSourceId (s2dm, xUpdate.getExpressionVariables ()));
        }

        
        /*
         * All variables declared by the window get the source id of the
         * window's source variable; the child is visited first, the
         * start and end conditions afterwards.
         */
        public void visit (XWindow xWindow) throws XQueryException
        {
            // The child is visited first so the window's source variable is mapped before its
            // entry is copied.
            xWindow.getChild ().accept (this);
            
            Object v = s2dm.get (xWindow.getSourceVariable ());
            
            for (Iterator it = xWindow.getAllDeclaredVariables ().iterator (); it.hasNext (); )
            {
                s2dm.put (it.next (), v);
            }
            
            // The conditions are visited only after the window's variables are mapped, so
            // variables they reference already have entries.
            xWindow.getStartConditionChild ().accept (this);
            
            if (xWindow.hasEndConditionChild ())
            {
                xWindow.getEndConditionChild ().accept (this);
            }
        }
        
        /**
         * Shared by XEvery and XSome: the quantifier's result depends on all its children, so the
         * declared variables of every child are combined.
         */
        private void visitXQuantify (XQuantify xQuantify)
        {
            Set     variables = new HashSet ();
            int     size = xQuantify.size ();

            for (int i = 0 ; i < size ; i++)
            {
                variables.addAll (xQuantify.getChild (i).getAllDeclaredVariables ());
            }

            s2dm.put (xQuantify.getTargetVariable (), SourceId.getCommonSourceId (this.s2dm, variables));
        }
    }
}
