/*
 * Walks an expression tree and collects, in first-seen order, each variable reference whose local
 * name was neither declared earlier in the walk nor already collected. Names are compared by local
 * part only.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.ExpressionVisitable;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ExprMakeExternalVars extends AllExpressionVisitor {
	private List externalVars;
	private Set uniqueVars;

	/**
	 * Resets both collections on each call, so getExternalVars reflects only the last tree
	 * processed.
	 */
	void process(ExpressionVisitable def) throws XQueryException {
		assert def != null;
		externalVars = new ArrayList();
		uniqueVars = new HashSet();
		def.accept(this);
	}

	List getExternalVars() {
		return externalVars;
	}
	
	/**
	 * A declaration hides a name only from references visited after it.
	 */
	public void visit(VarDecl decl) throws XQueryException {
		uniqueVars.add(decl.getName().getLocalPart());
		super.visit(decl);
	}
	
	public void visit(VarName varName) throws XQueryException {
        String name = varName.getName().getLocalPart();
		// record each variable reference not declared or seen before as external
		if (!uniqueVars.contains(name)) {
			uniqueVars.add(name);
			externalVars.add(varName);
		}
	}

}
