/*
 * Renames variables as the base visitor does, and also walks the key expressions of the ExprId
 * stored as normalization context on function calls, variable references and computed node
 * constructors, so variables used inside those keys are renamed consistently. Keys are walked
 * after the node's own visit, and each ExprId's keys at most once per visitor instance.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class redefines the base implementation to also traverse
 * the expressions that need to be renormalized.
 *
 */
public class UniqueVariableNameVisitor extends com.ellefen.xquery.UniqueVariableNameVisitor {

  	/**
  	 * Used as a set of ExprIds whose keys were already walked; it is never cleared, so a reused
  	 * instance skips the keys of any ExprId seen earlier.
  	 */
  	private HashMap exprIdsVisited;

	public UniqueVariableNameVisitor() {
		// A key out of the scope of its (renamed) declaration, e.g. a row key naming the variable
		// of a nested FLWOR, takes the declaration's new name.
		super(varName -> varName.setVariableDeclaration(varName.getVariableDeclaration()), null);
		exprIdsVisited = new HashMap();
	}

    public void visit(FunctionCall d_anode)
        throws com.ellefen.xquery.util.XQueryException {

		super.visit(d_anode);
		
		if (d_anode.getNormalizationContext() != null) {
			ExprId id = (ExprId)(d_anode.getNormalizationContext());
			visitExprId(id);
		}
		
	}

    public void visit(VarName d_anode)
        throws com.ellefen.xquery.util.XQueryException {

		super.visit(d_anode);

		if (d_anode.getNormalizationContext() != null) {
			ExprId id = (ExprId)(d_anode.getNormalizationContext());
			visitExprId(id);
		}
	}

	public void visit(CompAttrConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		// The context is cast without a null check here; a missing context gives null, which
		// visitExprId ignores.
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	public void visit(CompDocConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	public void visit(CompElemConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	public void visit(CompTextConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	public void visit(CompCommentConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	public void visit(CompPIConstructor d_anode)
		throws com.ellefen.xquery.util.XQueryException {
		super.visit(d_anode);
		ExprId id = (ExprId)(d_anode.getNormalizationContext());
		visitExprId(id);
	}

	private void visitExprId(ExprId d_id)
        throws com.ellefen.xquery.util.XQueryException {
		
		if (d_id == null) return;
		
		// Leaving before the map is updated means an ExprId reached while no variables are in
		// scope can still have its keys walked on a later visit.
		if (!getVariableContext().hasInScopeVariables()) {
			return;
		}

		// Visit the keys of each ExprId only once
		if (exprIdsVisited.containsKey(d_id)) {
			return;
		}
		else {
			exprIdsVisited.put(d_id,d_id);
		}

		LinkedList keys = d_id.getKeys();
		Iterator it = keys.iterator();
		// Keys are walked with this same visitor, so a key containing nodes with their own ExprIds
		// recurses into them; null keys are skipped.
		while (it.hasNext()) {
             Expression expr = (Expression)it.next();

			 if (expr != null) {
				 expr.accept(this);
			 }
		}
	}
}
