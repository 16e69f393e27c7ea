package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Helper visitor class which constructs
 * the new query body.
 * The new query body consists of all
 * expressions above the DDO trees.
 */
class ResultConstructor extends AllExpressionVisitor {
	
	NormalizeVisitor normalizeVisitor;
	DdoTreeInfo currTreeInf;
	
	// The result of an FLWOR expression.
	// This element is a stack entry which
	// is pushed or popped on every FLWOR.	
	private Expr constructResult = null;
	
	
	private VariableContext removedVarContext;
	
	/**
	 * Constructor
	 * @param nv NormalizeVisitor
	 */
	public ResultConstructor( NormalizeVisitor nv ) {
		normalizeVisitor = nv;
	}
	
	
	/**
	 * Return the new query body.
	 * @param   trees   The DDO trees
	 * @return the new query body.
	 */
	public Expression getResult( SortedMap trees )
	    throws XQueryException {
	    	
		ExpressionList   list = new DefaultExpressionList();
		Iterator         it = trees.values().iterator();
		
		// Get the Query body (Constructor + RemainingQuery) for each DdoTreeInfo.
		while (it.hasNext()) {
		    currTreeInf = (DdoTreeInfo)it.next();
		    
		    // Each tree is visited on a clone, so the original treeExpr keeps its parent links;
		    // checkAccessedTreeExprs asserts this afterwards. The output list and the
		    // removed-variable scope restart for every tree.
		    Expression queryBody = normalizeVisitor.cloneExpression(currTreeInf.treeExpr);
		    constructResult = new Expr();
		 	removedVarContext = new VariableContext();
		    
		    queryBody.accept( this );
		    
		    list.addAll( constructResult.getSequence() );
		}
		    	    		
		// Build and return new expression
		
		Expression result; 
		if( list.size() == 1 ) {
			result = list.get(0);
		} else {
			result =  new Expr( list );
		}

		assert CheckParentsVisitor.checkExpression(result);
		assert checkAccessedTreeExprs(trees);
		return result;
	}
	
	public void visit( CompAttrConstructor compAttrConstructor ) throws XQueryException {
	    // Attribute, text, comment and PI constructors do not visit their children; document and
	    // element constructors do.
	    visitNode( compAttrConstructor );
	}

	public void visit( CompDocConstructor compDocConstructor ) throws XQueryException {
		visitNode( compDocConstructor );
		super.visit( compDocConstructor );
	}
	    
	public void visit( CompElemConstructor compElemConstructor ) throws XQueryException {

	    visitNode( compElemConstructor );
	    super.visit( compElemConstructor );
	}
	    
	public void visit( CompTextConstructor compTextConstructor ) throws XQueryException {
	    visitNode( compTextConstructor );
	}
	    
	public void visit( CompCommentConstructor compCommentConstructor ) throws XQueryException {
	    visitNode( compCommentConstructor );
	}
	    
	public void visit( CompPIConstructor compPIConstructor ) throws XQueryException {
	    visitNode( compPIConstructor );
	}
	    
   public void visit( FunctionCall functionCall ) throws XQueryException {
		// Check if this call creates a root-node/document
		// with unique node identity.
		// One example is the document function.
		if( normalizeVisitor.nvu.isNode(functionCall) ) {
			visitNode( functionCall );
		}
		super.visit( functionCall );
   }
    
	public void visit(VarName variable) throws XQueryException {
	    if( normalizeVisitor.nvu.isNode(variable) ) {
			visitNode( variable );
		}
		super.visit( variable );
	}
	    
	   /**
	    * Visit a root-node/document, with unique NodeIdentity.
	    * @param  e   Any Expression
	    */
	   void visitNode( Expression e ) throws XQueryException {
			// Check if it is one of the expressions
		    // we created for all references to a
		    // certain CompElemConstructor.
			ExprId eid = (ExprId)e.getNormalizationContext();
			if( eid == null ) {
				return;
			}
			// Only references of the tree being built are copied. Orphans and other trees' nodes
			// add nothing.
			if( eid.getTreeId() != currTreeInf.treeId ) {
				// We are currently in the wrong tree,
				// so this is not a remaining query
				// part.
				// Note that we also stay in this
				// error trap if this is an orphan.
				return;
			}
			Integer fixedId = new Integer( eid.getFixedId() );
			HashMap refs = (HashMap)currTreeInf.ddoNodeExprs.get(fixedId);
			
			// It must have at least one reference to be in our tree,
			if( refs != null ) {

				Set set = refs.keySet();
				for (Iterator it = set.iterator(); it.hasNext(); ) {
				    // Iteration follows HashMap order, so the output order of several references
				    // is not fixed.
				    Expression ref = (Expression)refs.get(it.next());
				    {
						// References are renamed only when an enclosing FLWOR has removed
						// variables.
						if (removedVarContext.hasInScopeVariables()) {
							UniqueVariableNameVisitor uv = new UniqueVariableNameVisitor();
							uv.makeUniqueVariables(ref, removedVarContext, normalizeVisitor.vng,
									false, false);
							ref.setTryNormalization(true);
						}
				    
				    }
					constructResult.getSequence().add( ref );
				}
			}
	    }
	   
   
	public void visit(FLWORExpr flworExpr) throws XQueryException {
	  /* the basic idea:
   	   * reconstruct FLWOR 
       * - determine if there are any __expressions which only reference variables
       * - determine which __expressions reference such a variable
       * - those __expressions and the variables can be eliminated
	   * - any reference to those eliminated can be replaced by the definiton OR
       *   can NOT be eliminated.
       *   NOTE:
       *   if the reference is part of a where clause, the variable can be removed 
       *   by moving the where clause up
       * - when all variables are eliminated a dummy FLOWOR is needed
       */
		 
		// reset variable count
		int eliminatedVariables = 0;
			    		  
		// rename references to removed variables in the var expressions
		if (removedVarContext.hasInScopeVariables()) {
			// Binding expressions are renamed before this FLWOR's scope opens, because they can
			// see only variables removed by enclosing FLWORs.
			UniqueVariableNameVisitor uv = new UniqueVariableNameVisitor();
			// visit the var expressions
			ExpressionList vars = flworExpr.getVariables();		
			for (int i = 0; i < vars.size(); i ++) {
				VarDecl vdecl = (VarDecl) vars.get(i);	
				uv.makeUniqueVariables(vdecl.getExpression(), removedVarContext, normalizeVisitor.vng,
						false, false);
			}
		}

		removedVarContext.beginVariableScope();
 

		// create a list of for expressions which reference a qmem object only
		// those can be eliminated
		LinkedList uniqueVarExpr = new LinkedList();
		
		ExpressionIterator iter = flworExpr.getVariables().iterator();
		while (iter.hasNext()) {
		  VarDecl vd = (VarDecl) iter.next();
          	 
		  /*
		   * Case 1:
		    *  Vaiable can be removed IFF
		    * - no outer loop
		    * - only range is qmem access
		    *  ddoVar.references == 0 &&
		    *  ddoVar.unboundInstances.size() == 1 &&
		    * - all variables are only used in range expressions
		    * - all range expressions are qmem access
           */
		  		  
		  // only for variables are considered
		  if(vd.getType() != VarDecl.FOR) {
		    // let the other vars alone
            uniqueVarExpr.clear();
            // A single non-for clause cancels elimination for the whole FLWOR, including variables
            // already collected.
            break;
		  }  

		  {
// the only requirement is the variable can only be used in range expressions
// and we should not have duplicate range expressions
// and we find multiple occurences in the flwor return	
		    /* case 2:
		     * all range expressions are qmem association of type LINK
             * there is no outer or branching reference  
             * variable has exact one reference 
		     * - all variables are only used in range expressions
		     * - exact range expressions refernces a qmem object and it is a
             *   LINK object. Those are intermediates which can be eliminated
             *   if they are the only ones used for that range expression
             * - no outer or branching reference 
		     * The ddoVariable info has one or more referenes to the variable that appeared in the
		     * original(!) query and one new unbound expression 
		     */

		    DdoVarInfo ddoVar  =  (DdoVarInfo) 
		        currTreeInf.varInfo.get( vd.getName().getValueKey() );
		  
		    if (ddoVar != null) {
		      assert (ddoVar.references != 0 || ddoVar.unboundInstances.size() != 0);
		      
		      // A for variable qualifies only when it has no references and exactly one unbound
		      // instance.
		      if ((ddoVar.references == 0 && ddoVar.unboundInstances.size() == 1)) {
				  uniqueVarExpr.addLast(ddoVar);
		      }
		    }
		  }
		}
		   
        // register the eliminated variables in removedVarContext
        for (Iterator i = uniqueVarExpr.iterator(); i.hasNext(); ) {
        	DdoVarInfo varInfo = (DdoVarInfo) i.next();
        	
           	eliminatedVariables ++;
        		
            // get the unboundInstances
            VarName varName = (VarName) varInfo.unboundInstances.values().toArray()[0];

            // The removed name is mapped to the declaration of its one unbound instance.
            VarDecl varDecl = varInfo.varDecl;
            
            // map the removed variable to the declaration of its unbound instance
            removedVarContext.addVariable(varDecl.getName(), varName.getVariableDeclaration());
        }
        		
    // Only all-or-nothing elimination is handled. A partial result fails this assertion, and with
    // assertions off it is treated as if no variable were eliminated.
    if (eliminatedVariables == 0 || eliminatedVariables == flworExpr.getVariables().size()) {
      // all or no variables are eliminated 
    } else {
      // partially eliminated
      assert(false); // not yet supported
      removedVarContext.endVariableScope();
      removedVarContext.beginVariableScope();
      eliminatedVariables = 0;
    }  	
	          
    // process the return expr
    Expr saveConstructResult = constructResult ;
    // The return expression collects into its own list, and the outer list is restored below. An
    // empty result becomes an empty Expr, one item is used directly, and several become a
    // sequence.
    constructResult = new Expr();
    flworExpr.getReturnExpression().accept(this);
    ExpressionList list = constructResult.getSequence();
    if (list.size() == 1) {
    		flworExpr.setReturnExpression(list.get(0));
    } else if( list.size() != 0) {
        flworExpr.setReturnExpression(constructResult);  
    } else {
        flworExpr.setReturnExpression( new Expr());
    }        
    // The return expression was replaced, so the cached types are cleared and both expressions are
    // marked for normalization again.
    flworExpr.setTryNormalization(true);
    flworExpr.setXQType(null);
    flworExpr.getReturnExpression().setTryNormalization(true);
    flworExpr.getReturnExpression().setXQType(null);
  
    
    if (eliminatedVariables != 0) {
        // eliminate the vars from the flworExpr
        // replace them by a single dummy for variable
        String varName = normalizeVisitor.vng.newVarName();
        // When variables are eliminated, all clauses are replaced by one for clause with a fresh
        // name over a literal. The where and order by clauses are dropped along with them.
        VarDecl dummyForDecl = new VarDecl(VarDecl.FOR, new QName(varName),
               new Literal(Literal.INTEGER, "0"));
        flworExpr.setVariables(DefaultExpressionList.create(dummyForDecl));
        
        // remove the where and order by clause
        flworExpr.setWhereClause(null);
        flworExpr.setOrderByClause(null);
        
    } else   if (removedVarContext.hasInScopeVariables()) {
		// Nothing was eliminated here, so only variables removed by enclosing FLWORs need renaming
		// in the where and order by clauses.
		if (flworExpr.getWhereClause() != null) {
			UniqueVariableNameVisitor uv = new UniqueVariableNameVisitor();
			uv.makeUniqueVariables(flworExpr.getWhereClause(), removedVarContext, normalizeVisitor.vng,
					false, false);
			flworExpr.getWhereClause().setTryNormalization(true);
		}
	    if (flworExpr.getOrderByClause() != null) {
			UniqueVariableNameVisitor uv = new UniqueVariableNameVisitor();
			uv.makeUniqueVariables(flworExpr.getOrderByClause(), removedVarContext, normalizeVisitor.vng,
					false, false);
			flworExpr.getOrderByClause().setTryNormalization(true);
		}

    }
        // adding the flworExpr to the result
        constructResult = saveConstructResult;  
        constructResult.getSequence().add(flworExpr);

        // The scope closes after this FLWOR is added, so its removed variables are not seen by
        // later siblings.
        removedVarContext.endVariableScope();
    }
		
     
	/**
	 * This always returns true so it can sit inside an assert. The actual checks are the inner
	 * asserts.
	 */
	private boolean checkAccessedTreeExprs(SortedMap trees) throws XQueryException {
		
	    Iterator  it = trees.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry  entry = (Map.Entry)it.next();
	    	DdoTreeInfo treeInfo = (DdoTreeInfo)entry.getValue();
	    	Expression expr = treeInfo.treeExpr;
	    	assert CheckParentsVisitor.checkExpression(expr);
	    }
	    return true;    	
	}	
}
