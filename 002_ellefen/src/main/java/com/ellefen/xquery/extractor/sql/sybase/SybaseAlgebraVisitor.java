package com.ellefen.xquery.extractor.sql.sybase;

import java.sql.Types;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

/**
 * Sybase specific algebra visitor.
 * 
 */
public class SybaseAlgebraVisitor extends GenericAlgebraVisitor {

	public SybaseAlgebraVisitor(ExtractorSession session) {
		super(session);
	}

	/* ---------------------------------------------------------------------- */
	/*                               ALGEBRA NODES                            */
	/* ---------------------------------------------------------------------- */
	public void visit (IfThenElse ite) throws XQueryException {
		// The generic visit runs first, so the char-column casts are added to the node as the
		// generic pass left it.
		super.visit(ite);

		addCastsForCharColumns(ite);
	}


	public void visit (UnOpChange change) throws XQueryException {

		//   Modify UnOpChange nodes
		if (change.getType() == UnOpChange.INSERT) {
			// Only change type 1 is rewritten, and this happens before the generic visit so that
			// pass sees the rewritten values.
			upOpChangeNoSubselectInValues(change);
		}
		
		super.visit(change);
	}

	
	public void visit (BinOpMerge merge) throws XQueryException {
		super.visit(merge);

		addCastsForCharColumns(merge);
	}


	public void visit (UnOpSort sort) throws XQueryException {
		super.visit(sort);

		// Duplicate sort expressions are dropped before null sort columns are added, so the added
		// columns come only from the remaining expressions.
		sort.removeDuplicateSortExpr();

		addNullSortColumnsToUnOpSort(sort);
	}

	public void visit (XFunction function) throws XQueryException{
		//   These function kinds only support a limited set of arguments
		switch(function.getExpressionKind()){
		case Expression.XF_CONTAINS:
		case Expression.XF_ENDS_WITH:
		case Expression.XF_STARTS_WITH:
		case Expression.XF_CONCAT:
		case Expression.XF_LOWER_CASE:
		case Expression.XF_SUB_STRING:
		case Expression.XF_UPPER_CASE:
		case Expression.XF_SUBSTRING_BEFORE:
		case Expression.XF_SUBSTRING_AFTER:
			// The arguments are checked before the generic visit runs on the function.
			checkArgumentsSupported(function,3);
			break;
		}

		super.visit(function);
	}

	/* ---------------------------------------------------------------------- */
	/*                               EXPRESSION NODES                         */
	/* ---------------------------------------------------------------------- */

	public void visit (XfCast cast) throws XQueryException {
		super.visit(cast);

		Expression e = cast.getExpression();
		Expression f = cast.getFather();

		//   When casting to DATE or TIME, and if the expression
		//   inside the cast operator is a TIMESTAMP type, and its father is
		//   of expression kind 27, then remove the cast.
		if ((cast.getTargetType().getCode() == Types.DATE || cast.getTargetType().getCode() == Types.TIME) && e.getJdbcTypeCode() == Types.TIMESTAMP && f.getExpressionKind() == Expression.SORT_SPECIFICATION) {
			// The cast node is replaced in its father by its own TIMESTAMP operand, so no DATE or
			// TIME conversion is emitted here.
			cast.getFather().replaceChild(cast,e);
		}

	}


	/* ---------------------------------------------------------------------- */
	/*                              SPECIFIC METHODS                          */
	/* ---------------------------------------------------------------------- */

	protected boolean needCastToVarcharIfThenElse (Expression thenExpr, Expression elseExpr) throws XQueryException {

		JdbcType thenType = thenExpr.getJdbcType();
		JdbcType elseType = elseExpr.getJdbcType();

		//   If both types are FIXED length and the length is unknown or differs, cast to varchar
		if (thenType.isFixedCharacterLength() && elseType.isFixedCharacterLength() &&
				(thenType.getPrecision() <= 0 || thenType.getPrecision() != elseType.getPrecision())) {
			return true;
		}

		//   If the first type has code 3001 and the other is varchar
		if (thenType.getCode() == JdbcType.NCHAR && elseType.getCode() == Types.VARCHAR) {
			return true;
		}

		//   The other branch is an expression of kind 18 with a national character set
		if (elseType.isNCharacterSet() && elseExpr.getExpressionKind() == Expression.LIT_GENERIC) {
			return true;
		}

		return false;
	}


	protected boolean needCastForBinOpMergeItem (RenameItem item, int type) throws XQueryException {

		//  Only items without an original name, and only when bit 0x10 of the type is set
		if (item.getOriginalIdQName() == null && ((type & 1<<4) == 1<<4)) {

			if (item.getOperand().getJdbcType().isFixedCharacterLength()) {
				return true;
			}

			//   The operand is an expression of kind 18 with a national character set
			if (item.getOperand().getJdbcType().isNCharacterSet() && item.getOperand().getExpressionKind() == Expression.LIT_GENERIC) {
				return true;
			}
		}

		return false;
	}
}
