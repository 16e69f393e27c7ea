package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;

import java.util.LinkedList;
import java.util.ListIterator;

public class RebuildFromQDB {

	static public Expression rebuild(LinkedList list) throws XQueryException {
		ListIterator iter = list.listIterator(0);
		DefaultExpressionList result = new DefaultExpressionList();
		while (iter.hasNext()) {
			Qdb qdb = (Qdb) iter.next();

			result.add(rebuild(qdb));

		}
		// A single tree is returned unwrapped; several trees become one sequence.
		if (result.size() == 1) {
			return result.get(0);
		} else {
			return new Expr(result);
		}
	}

	static private FLWORExpr rebuild(Qdb qdb) throws XQueryException {

		/*
		 * we are asuming the QMEM now contains the resulting XQuery, regardless
		 * all algorithms we select.
		 * if we do it this way we can automatically combine the result of
		 * the different algorithms
		 * - algorithm1 is the query with nested to_sql functions
		 * - algorithm1 is the same query but now with a left outer join or outer
		 * union.
		 */

		// preparation, recursevily execute rebuild
		// and substitute the resulting __expressions where needed
		// get the QMEM for our parent, try to find our self in our parent tree
		// get the resulting FLOWOR (where) for us self
			
		FLWORExpr result = null;
		Expression qmem = qdb.getQmem();

		ListIterator iterator = qdb.getChildren().listIterator();

		while (iterator.hasNext()) {
			Qdb childQdb = (Qdb) iterator.next();
			FLWORExpr childRebuild = rebuild(childQdb);
			Expression childQmem = childQdb.getQmem();

			// Children are rebuilt first, so each child's qmem already holds its own children's
			// FLWORs. The clone leaves the child's rebuilt FLWOR untouched and returns a copy of
			// that qmem. Every child must have a qmem.
			FLWORExpr clone = (FLWORExpr) childRebuild.cloneExpression();
			clone.setReturnExpression(childQmem.cloneExpression());

			SubstExprVisitor substVisitor = new SubstExprVisitor(childQmem,
					clone);

			substVisitor.substitute(qmem);
		}

		// create the result flowor from this qdb node which combines the
		// resulting
		// flowor for our children
		// then the children's substituted qmem
		if (qdb.getFlwor() == null) {
			// we want a empty flwor expression
			VarDecl dummyForDecl = new VarDecl(VarDecl.FOR, new QName("reb"),
					new Literal(Literal.INTEGER, "0"));

			// Without a flwor, a single for clause over one literal still forms a FLWOR whose
			// return runs once.
			DefaultExpressionList fl = new DefaultExpressionList();
			fl.add(dummyForDecl);
			result = new FLWORExpr(fl, qmem);
		} else {
			// The stored flwor is cloned, but qmem itself becomes the return expression, not a
			// copy.
			result = (FLWORExpr) qdb.getFlwor().cloneExpression();
			result.setReturnExpression(qmem);
		}

		return result;
	}

}
