/*
 * Walks a normalized expression tree and checks, only through Java assert statements, that it has
 * the shapes later stages accept; with assertions disabled the walk still runs but checks nothing.
 * The constructor installs a functor that asserts that a node with normalization rules no longer
 * asks to be normalized. The overridden visit methods add shape checks for and/or operands, FLWOR
 * bindings, quantifiers, xmlquery calls, comparisons and nested Expr nodes, then hand off to the
 * base visitor to continue the walk. check starts the walk, and a broken rule surfaces as an
 * AssertionError.
 */
package com.ellefen.xquery.extractor;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

class CheckSupportedAfterNormalizationAsserts extends AllExpressionVisitor {
	
	/**
	 * The assertion holds when the node has no normalization rules or its try-normalization flag
	 * is off; the message appends the whole query through getLogString.
	 */
	private class CheckTyped extends DefaultFunctor {
	    public void fPre(Expression expr) throws XQueryException {
	        
	    	assert !NormalizeVisitorUtil.isExprWithNormRules(expr) || 
	    	       !expr.getTryNormalization() : "expression that needs normalization " 
	    	                                     + expr.getExpressionName() 
	    	                                     + " " 
	    	                                     + expr
	    	                                     + ""
	    	                                     + getLogString(expr);
	        
	    }
	}
	
	public CheckSupportedAfterNormalizationAsserts() {
	    
	    setPrePostFunction(new CheckTyped());
	    
	}
	

    public boolean check(Expression expr) throws XQueryException {
		// Returns true whenever it returns at all, since failures are thrown rather than reported
		// through the result.
		expr.accept(this);		
	    return true;
  	}

    /**
     * Climbs parent links up to the root and renders that, so an assertion message shows the full
     * query and not just the failing node.
     */
    String getLogString(Expression expr) throws XQueryException {
        Expression relExpr = expr;

        while (relExpr.getParent() != null) {
            relExpr = relExpr.getParent();
        }
        
        return relExpr.toString(false, true);
    }

	
    
    // VALUE EXPRESSIONS
    public void visit(AndExpr expr) throws XQueryException {
	    // Both operands of and/or must pass validAndOperand: no bare Expr node and no fn:true or
	    // fn:false call.
	    assert validAndOperand(expr.getLeftHandSide());
	    assert validAndOperand(expr.getRightHandSide());
		super.visit(expr);
	}
	public void visit(OrExpr expr) throws XQueryException {
	    assert validAndOperand(expr.getLeftHandSide());
	    assert validAndOperand(expr.getRightHandSide());
		super.visit(expr);
	}
	/**
	 * Returns false only for an EXPR node or a call to the built-in FN_FALSE or FN_TRUE; any other
	 * function call and any other kind returns true.
	 */
	private boolean validAndOperand(Expression expr) throws XQueryException  {
	    switch (expr.getExpressionKind()) {
	    case Expression.EXPR:
	        return false;
	    case Expression.FUNCTION_CALL:
	        FunctionCall funcCall = (FunctionCall)expr;
    	    switch (funcCall.getBuiltInFunction()) {
    	    case BuiltInFunctions.FN_FALSE:
    	    case BuiltInFunctions.FN_TRUE:
    	    	return false;
    	    default:
    	        return true;         
    	    }
	    default:
	        return true;         	        
	    }
	}
	
	// FLWOR	
	public void visit(FLWORExpr expr) throws XQueryException {
	   Expression whereClause = expr.getWhereClause();
	   assert (whereClause == null || validAndOperand(whereClause)) : "invalid where-clause " + expr;

	   ExpressionList varDecls = expr.getVariables();
	   assert  varDecls != null && varDecls.size() > 0;
	   
	   int firstXmlqueryIndex = -1;
	   int firstSaTableIndex = -1;
	   int firstOtherIndex = -1;
	   
	   int nr_vars = varDecls.size();
	   for (int i = 0; i < nr_vars; i++) {
	      VarDecl varDecl = (VarDecl)varDecls.get(i);
	      // Every binding must be a for clause.
	      assert varDecl.getType() == VarDecl.FOR;
	      if (NormalizeVisitorUtil.isFunctionCall(varDecl.getExpression(), 
	                                              SqlConstants.QN_XMLQUERY)) {
	          if (firstXmlqueryIndex == -1) {
	              firstXmlqueryIndex = i;
	          }
	      } else if (NormalizeVisitorUtil.isSaTable(varDecl.getExpression())) {
	          // This index is overwritten on each match, so it ends as the last sa-table binding,
	          // not the first.
	          firstSaTableIndex = i;
	      } else {
	          if (firstOtherIndex == -1) {
	              firstOtherIndex = i;
	          }
	      }
	   }
	   // Passes if some other kind of binding exists, or no xmlquery binding exists, or the last
	   // sa-table comes before the first xmlquery. Example: bindings [saTable, xmlquery] give 0 <
	   // 1 and pass; [xmlquery, saTable] give 1 < 0 and fail; with no sa-table, -1 is below any
	   // xmlquery index and passes.
	   assert (firstOtherIndex != -1 || 
	           firstXmlqueryIndex == -1 || 
	           (firstSaTableIndex < firstXmlqueryIndex) ) : "Flwor not reordered: " + expr;
	   super.visit(expr);
	}
	
	// Quantifiers	
	public void visit(QuantifiedExpr expr) throws XQueryException {
	   // Only the some quantifier may remain after normalization.
	   assert expr.getType() == QuantifiedExpr.SOME;
	   super.visit(expr);
	}
	
	public void visit(FunctionCall predCall) throws XQueryException {
	    if (NormalizeVisitorUtil.isFunctionCall(predCall, 
	                                            SqlConstants.QN_XMLQUERY)) {
	        // An xmlquery call must take a single FLWOR with no where or order by; a return that
	        // is just a variable is allowed only when the call is itself the expression of a for
	        // binding.
	        assert predCall.getArguments().size() == 1;
	        assert predCall.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR : 
	               "ellefen-sa:xmlquery argument needs to be a flwor " + predCall; 
	        FLWORExpr flworExpr = (FLWORExpr)predCall.getArguments().get(0);  
	        assert flworExpr.getWhereClause() == null;
	        assert flworExpr.getOrderByClause() == null;
	        assert flworExpr.getReturnExpression().getExpressionKind() != Expression.VAR_NAME
	                || (predCall.getParent().getExpressionKind() == Expression.VAR_DECL &&
	                    ((VarDecl)predCall.getParent()).getType() == VarDecl.FOR): "ellefen-sa:xmlquery just returning input variable?";
	        // The functor runs on the call itself, but super.visit is not called, so this visitor
	        // does not descend into the FLWOR argument.
	        prePostFunction.fPre(predCall);
	        prePostFunction.fPost(predCall);
	    } else {
	        super.visit(predCall);
	    }
	}	
	                      
	public void visit(ComparisonExpr ce) throws XQueryException {
	    // Only value comparisons may remain; general and node comparisons fail.
	    assert !ce.isGeneralComparison() : "Unsupported general comparison";
	    assert !ce.isNodeComparison() : "Unsupported node-comparison";
	    super.visit(ce);
	}

	public void visit(Expr o) throws XQueryException {
	    // An Expr node must not sit directly inside another Expr node.
	    assert ( o.getParent() == null || 
                 o.getParent().getExpressionKind() != Expression.EXPR
               );
	    super.visit(o);
    }
	
}
