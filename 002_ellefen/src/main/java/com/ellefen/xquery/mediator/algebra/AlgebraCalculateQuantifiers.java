/*
 * Walks an algebra operator tree and has each operator compute its output quantifiers. When
 * requested, it also carries an XQType for each variable name through a shared map, so that
 * expressions and return nodes higher in the tree get the types of variables bound lower down. The
 * public static entry point builds a fresh visitor per call; that visitor holds the name-to-type
 * map and a set of variables bound by void nodes. Most visit overloads run the inherited visit
 * first, then type their expression, call calculateQuantifiers, and finally record their target
 * variable's type. Expressions are annotated by a second visitor that looks up each variable
 * reference by local name in the same map.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static entry logic and two private visitors; the private constructor below keeps it
 * from being instantiated.
 */
public class AlgebraCalculateQuantifiers
{
    private AlgebraCalculateQuantifiers()
    {
    }

    /**
     * @param algebra                      Algebra whose output quantifiers has to be calculated; can't be
     *                                     <code>null</code>.
     * @param stopAtLabeledSubtree         Should we stop at labeled subtree.
     */
    public static void calculateQuantifiers(Algebra algebra, boolean stopAtLabeledSubtree, boolean setXQTypeVarNames) throws XQueryException
    {
        assert algebra != null;

        // A new visitor per call means the type map and void set never carry over from one algebra
        // to the next. When setXQTypeVarNames is false, every node works from the algebra alone
        // and no expression is annotated.
        new AlgebraCalculateQuantifiersVisitor().calculateQuantifiers(algebra, stopAtLabeledSubtree, setXQTypeVarNames);
    }

    /**
     * Relies on the inherited traversal for most node types and adds per-node work after it.
     * XWindow drives its own traversal, and a labeled XProject can skip it.
     */
    private static class AlgebraCalculateQuantifiersVisitor extends AlgebraPreOrderVisitor
    {
        private Algebra algebra;
        /**
         * Keys are variable names (String), values are XQType. A later put for the same name
         * replaces the earlier type, so the most recently visited binder wins.
         */
        private Map     variableToXQTypeMapping;
        private boolean setXQTypeVarNames;
        /**
         * Names of variables bound by void let, rename or source nodes; read only by
         * visit(XUngroup).
         */
        private Set     allVariablesVoid;

        private void calculateQuantifiers(Algebra algebra, boolean stopAtLabeledSubtree, boolean setXQTypeVarNames) throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;

            this.algebra                = algebra;
            this.variableToXQTypeMapping = new HashMap();
            // This field is not declared in this class but inherited from the base visitor;
            // visit(XProject) reads it here.
            this.stopAtLabeledSubtree   = stopAtLabeledSubtree;
            this.setXQTypeVarNames      = setXQTypeVarNames;
            this.allVariablesVoid       = new HashSet();

            algebra.getRoot().accept(this);
        }

        public void visit(XDeclare declare) throws XQueryException
        {
            // A declare node is required to be non-void.
            assert ! declare.isVoid();

            super.visit(declare);

            // Quantifiers are computed after the inherited visit; then, in typed mode, every
            // variable the declare binds is recorded under its target name.
            declare.calculateQuantifiers(algebra);                    

            if(setXQTypeVarNames)
            {
                for(Iterator i = declare.getVariables().values().iterator(); i.hasNext();)
                {
                    XDeclare.Var v = (XDeclare.Var)i.next();
                    variableToXQTypeMapping.put(v.getTargetVariable(), v.getXQTypeTargetVariable());
                }
            }
        }

        public void visit(XDJoin djoin) throws XQueryException
        {
            super.visit(djoin);

            if(setXQTypeVarNames)
            {
                // A join's expression is optional. It is typed only when it references variables,
                // since the expression visitor asserts a non-empty map.
                if(djoin.getExpression() != null && !djoin.getExpressionVariables().isEmpty())
                {
                    setXQTypeVarName(djoin.getExpression());
                }
            }

            djoin.calculateQuantifiers(algebra);
        }

        public void visit(XEvaluate evaluate) throws XQueryException
        {
            super.visit(evaluate);

            if(setXQTypeVarNames)
            {
                // The expression is annotated before calculateQuantifiers runs, and the target
                // type is read only afterwards, once the node has computed it.
                if(!evaluate.getExpressionVariables().isEmpty())
                {
                    setXQTypeVarName(evaluate.getExpression());
                }
            }

            evaluate.calculateQuantifiers(algebra);
            
            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(evaluate.getTargetVariable(), evaluate.getXQTypeTargetVariable());
            }
        }


		public void visit(XEvery every) throws XQueryException
		{
            super.visit(every);

            every.calculateQuantifiers(algebra);
			
            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(every.getTargetVariable(), every.getXQTypeTargetVariable());
            }
        }

		public void visit(XFunction function) throws XQueryException
        {
            super.visit(function);

            if(setXQTypeVarNames)
            {
                if(!function.getExpressionVariables().isEmpty())
                {
                    setXQTypeVarName(function.getExpression());
                }
            }

            function.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(function.getTargetVariable(), function.getXQTypeTargetVariable());
            }
        }

		public void visit(XIf xif) throws XQueryException
        {
            super.visit(xif);

            if(setXQTypeVarNames)
            {
                // Unlike the other nodes, XIf types its expression without first checking for
                // referenced variables.
                setXQTypeVarName(xif.getExpression());
            }

            xif.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(xif.getTargetVariable(), xif.getXQTypeTargetVariable());
            }
        }

        public void visit(XJoin join) throws XQueryException
        {
            super.visit(join);

            if(setXQTypeVarNames)
            {
                if(join.getExpression() != null && !join.getExpressionVariables().isEmpty())
                {
                    setXQTypeVarName(join.getExpression());
                }
            }

            join.calculateQuantifiers(algebra);
        }

        public void visit(XLet let) throws XQueryException
        {
            super.visit(let);

            let.calculateQuantifiers(algebra);
            
            if(setXQTypeVarNames)
            {
            	XQType xqTypeVariable;
            	// A void let maps its target to the empty type instead of its own computed type,
            	// and is also added to the void set for later ungroup nodes.
            	if(let.isVoid())
            		xqTypeVariable = XQType.createEmpty();
            	else
            		xqTypeVariable = let.getXQTypeTargetVariable();
            		
            	variableToXQTypeMapping.put(let.getTargetVariable(), xqTypeVariable);
            	
            	if(let.isVoid())
            	{
            		// keep track of the void variables
            		allVariablesVoid.add(let.getTargetVariable());
            	}
            }
        }

		public void visit(XOuterJoin join) throws XQueryException
        {
            // An outer join is not expected in this pass; with assertions disabled, the visit does
            // nothing, not even calculating quantifiers.
            assert false;
        }

		public void visit(XProject project) throws XQueryException
        {
            // The subtree is traversed unless stopAtLabeledSubtree is set and the project carries
            // source info. In that case nothing below is visited, so the project supplies the
            // types of all its declared variables itself, keeping them resolvable for nodes above.
            // calculateQuantifiers runs in both branches.
            if(project.getSourceInfo() == null || !stopAtLabeledSubtree)
            {
                super.visit(project);
            }
            else
            {
            	if(setXQTypeVarNames)
            	{
                    Set projectVariables = project.getAllDeclaredVariables();
            		
            		for(Iterator p = projectVariables.iterator(); p.hasNext(); )
            		{
        				String projVar = (String)p.next();
                		
                    	XQType xqTypeVariable = project.getXQTypeVariable(projVar);
                    	variableToXQTypeMapping.put(projVar, xqTypeVariable);
            		}
            	}
            }
            
            project.calculateQuantifiers(algebra);
        }

		public void visit(XRename rename) throws XQueryException
        {
            super.visit(rename);

            rename.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
            	XQType xqTypeVariable;
            	if(rename.isVoid())
            		xqTypeVariable = XQType.createEmpty();
        		else
        			xqTypeVariable = rename.getXQTypeTargetVariable();
        			
            	// As with let, a void rename records the empty type for its target.
            	variableToXQTypeMapping.put(rename.getTargetVariable(), xqTypeVariable);

                // The positional variable, when present, gets its own type entry so expressions
                // referencing it can be annotated.
                if(rename.hasPositionalVariable())
                {
                	variableToXQTypeMapping.put(rename.getPositionalVariable(), rename.getXQTypePositionalVariable());
                }

            	if(rename.isVoid())
            	{
            		// keep track of the void variables
            		allVariablesVoid.addAll(rename.getAllDeclaredVariables());
            	}
            }
        }

        public void visit(XReturn xreturn) throws XQueryException
        {
            super.visit(xreturn);

            if(setXQTypeVarNames)
            {
            	// In typed mode the return node is computed from the type recorded for its target
            	// variable, which a node visited earlier must already have put in the map.
            	// Otherwise it falls back to the algebra.
            	XQType xqSourceVariable = (XQType)variableToXQTypeMapping.get(xreturn.getTargetVariable());
            	
                assert xqSourceVariable != null;
                
                xreturn.calculateQuantifiers(xqSourceVariable);
            }
            else
            {
                xreturn.calculateQuantifiers(algebra);
            }
        }

		public void visit(XSequence sequence) throws XQueryException
        {
            super.visit(sequence);

            sequence.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(sequence.getTargetVariable(), sequence.getXQTypeTargetVariable());
            }
        }

		public void visit(XSelect select) throws XQueryException
        {
            super.visit(select);

            select.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
        		// Select annotates its expression after calculateQuantifiers, the reverse of the
        		// order used by join, evaluate and function.
        		if(!select.getExpressionVariables().isEmpty())
        		{
        			setXQTypeVarName(select.getExpression());
        		}
            }
        }

		public void visit(XSome some) throws XQueryException
        {
            super.visit(some);

            some.calculateQuantifiers(algebra);
            
            if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(some.getTargetVariable(), some.getXQTypeTargetVariable());
            }
        }

        public void visit(XSource source) throws XQueryException
        {
            super.visit(source);

            source.calculateQuantifiers(algebra);

            if(setXQTypeVarNames)
            {
            	// A source without a single target variable records each declared variable with
            	// its own type, and each must be non-null.
            	if(!source.hasTargetVariable())
            	{
	                for(Iterator i = source.allDeclaredVariables.iterator(); i.hasNext(); )
	                {
	                    String varName = (String)i.next();
	                    
	                    assert varName != null;
	                    
	                	XQType xqTypeVariable = source.getXQTypeVariable(varName);
	                	
	                	assert xqTypeVariable != null;

	                	variableToXQTypeMapping.put(varName, xqTypeVariable);
	                }
            	}
            	else
            	{
            		variableToXQTypeMapping.put(source.getTargetVariable(), source.getXQTypeTargetVariable());
            	}
            	
            	// A void source marks all its declared variables void, whichever branch above
            	// recorded their types.
            	if(source.isVoid())
            	{
            		// keep track of the void variables
            		allVariablesVoid.addAll(source.getAllDeclaredVariables());
            	}
            }
        }

        public void visit(XSort sort) throws XQueryException
        {
            super.visit(sort);

            sort.calculateQuantifiers(algebra);
            if(setXQTypeVarNames)
            {
        		// Same order as select: quantifiers first, then the sort expression is typed if it
        		// references variables.
        		if(!sort.getExpressionVariables().isEmpty())
        		{
        			setXQTypeVarName(sort.getExpression());
        		}
            }
        }

		public void visit(XTag tag) throws XQueryException
        {
            super.visit(tag);

    		if(setXQTypeVarNames)
    		{
    			if(!tag.getExpressionVariables().isEmpty())
    			{
    				setXQTypeVarName(tag.getExpression());
    			}
    		}

    		tag.calculateQuantifiers(algebra);

    		if(setXQTypeVarNames)
    		{
                variableToXQTypeMapping.put(tag.getTargetVariable(), tag.getXQTypeTargetVariable());
            }
        }

    	public void visit(XTransform transform) throws XQueryException
        {
            super.visit(transform);

            transform.calculateQuantifiers(algebra);

    		if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(transform.getTargetVariable(), transform.getXQTypeTargetVariable());
            }
        }

        public void visit(XUngroup ungroup) throws XQueryException
        {
            super.visit(ungroup);

    		if(setXQTypeVarNames)
    		{
    			// The variableToXQTypeMapping contains the accurate cardinality for the source variable
    			// and isVoid will be true in case the argument to the collection itself is a void variable.
    			ungroup.calculateQuantifiers((XQType)variableToXQTypeMapping.get(ungroup.getSourceVariable()), allVariablesVoid.contains(ungroup.getSourceVariable()));
    			// The ungroup's own target is recorded only in typed mode; the else branch adds no
    			// map entry.
    			variableToXQTypeMapping.put(ungroup.getTargetVariable(), ungroup.getXQTypeTargetVariable());
    		}
    		else
    		{
                ungroup.calculateQuantifiers(algebra);
    		}
        }

    	public void visit(XUpdate update) throws XQueryException
    	{
            super.visit(update);

    		update.calculateQuantifiers(algebra);
    		
    		if(setXQTypeVarNames)
            {
                variableToXQTypeMapping.put(update.getTargetVariable(), update.getXQTypeTargetVariable());
            }
    	}

		public void visit(XWindow window) throws XQueryException
		{
			// XWindow bypasses the inherited visit. The child is visited first, then the window
			// computes its quantifiers and records its target and any optional start/end item,
			// position, next and previous variables. Only after that are the start and optional
			// end condition subtrees visited, so those variables are already in the map when the
			// conditions' expressions are typed.
			window.getChild().accept(this);

			window.calculateQuantifiers(algebra);

			if(setXQTypeVarNames)
			{
				variableToXQTypeMapping.put(window.getTargetVariable(), window.getXQTypeTargetVariable());

				if(window.hasStartItem())
				{
					variableToXQTypeMapping.put(window.getStartItem(), window.getXQTypeStartItem());
				}

				if(window.hasStartItemPosition())
				{
					variableToXQTypeMapping.put(window.getStartItemPosition(), window.getXQTypeStartItemPosition());
				}

				if(window.hasStartNextItem())
				{
					variableToXQTypeMapping.put(window.getStartNextItem(), window.getXQTypeStartNextItem());
				}

				if(window.hasStartPreviousItem())
				{
					variableToXQTypeMapping.put(window.getStartPreviousItem(), window.getXQTypeStartPreviousItem());
				}

				if(window.hasEndItem())
				{
					variableToXQTypeMapping.put(window.getEndItem(), window.getXQTypeEndItem());
				}
				
				if(window.hasEndItemPosition())
				{
					variableToXQTypeMapping.put(window.getEndItemPosition(), window.getXQTypeEndItemPosition());
				}

				if(window.hasEndNextItem())
				{
					variableToXQTypeMapping.put(window.getEndNextItem(), window.getXQTypeEndNextItem());
				}

				if(window.hasEndPreviousItem())
				{
					variableToXQTypeMapping.put(window.getEndPreviousItem(), window.getXQTypeEndPreviousItem());
				}
			}

			window.getStartConditionChild().accept(this);

			if(window.hasEndConditionChild())
			{
				window.getEndConditionChild().accept(this);
			}
		}
		
        private void setXQTypeVarName(Expression expression) throws XQueryException
        {
        	assert expression != null;
        	// Only reachable in typed mode; every caller checks setXQTypeVarNames first.
        	assert setXQTypeVarNames;

        	new ExprSetXQTypeVarNameVisitor().setXQTypeVarName(expression, variableToXQTypeMapping);
        }
    }

    /**
     * Visits every node of one expression and sets a type on each variable reference found in the
     * shared map.
     */
    private static class ExprSetXQTypeVarNameVisitor extends ExprAllVisitor
    {
        private Map        variableToXQTypeMapping;
        private Expression expression;

        private void setXQTypeVarName(Expression expression, Map variableToXQTypeMapping) throws XQueryException
        {
        	assert expression != null;
        	assert variableToXQTypeMapping != null;
        	// The map must already hold at least one entry; most callers ensure the expression
        	// references variables before calling.
        	assert !variableToXQTypeMapping.isEmpty();

        	this.expression              = expression;
        	this.variableToXQTypeMapping = variableToXQTypeMapping;

        	expression.accept(this);
        }

        public void visit(VarName varName) throws XQueryException
        {
            // Only the local part of the name is used as the key, so references differing only in
            // namespace resolve to the same entry.
            String unboundVarName  = varName.getName().getLocalPart();
            XQType xqVarTypeSource = (XQType)variableToXQTypeMapping.get(unboundVarName);
            
            assert xqVarTypeSource != null || expression.hasMediatorEvaluatePragma();
            
            if(xqVarTypeSource != null)
            	varName.setXQType((XQType)xqVarTypeSource.clone());
        }
    }
}
