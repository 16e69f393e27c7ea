/*
 * Rebinds each variable reference in an expression tree whose name matches a given name to a new
 * declaration: substituteVarName stores the name and declaration, then walks the tree, and each
 * VarName visit compares keys and rebinds on a match.
 */
package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

class SubstituteVarNameVisitor extends AllExpressionVisitor
{
	private QName oldVarName_;
	private VarDecl newVarDecl_;
	
	public SubstituteVarNameVisitor()
	{
		super();
	}
	
	public void substituteVarName(Expression expr, QName oldVarName, VarDecl newVarDecl) 
	throws XQueryException	
	{
		assert expr != null;
		assert oldVarName != null;
		assert newVarDecl != null;
		
		// These fields must be set before the walk, because visit reads them; a later call
		// replaces them.
		oldVarName_ = oldVarName;
		newVarDecl_ = newVarDecl;
	
		expr.accept(this);
	}

	public void visit(VarName varNameExpr)
	throws XQueryException
	{
       	super.visit(varNameExpr);
       	// Names are matched by value key, not by object identity.
       	if (varNameExpr.getName().getValueKey().equals(oldVarName_.getValueKey())) varNameExpr.setVariableDeclaration(newVarDecl_);
	}
}
