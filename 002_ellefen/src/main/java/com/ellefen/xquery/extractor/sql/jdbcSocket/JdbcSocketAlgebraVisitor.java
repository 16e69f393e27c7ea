/*
 * Adjusts the generic algebra visitor for the JDBC socket back end by running the base handling
 * for each node first and then applying back-end fixes. Union merges and if-then-else nodes get
 * casts on character columns when either of the two cast profile options is set. Renames get a
 * trailing-space check, and sorts get extra null-sort and string-length columns. Both cast
 * predicates share the recursive string-literal test.
 */
package com.ellefen.xquery.extractor.sql.jdbcSocket;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

///////////////////////////////////////////////////////////////////////
//Algebra visitor for the JDBC socket back end
//Profile flags: 1051 = cast CHAR columns, 1052 = cast string literals
public class JdbcSocketAlgebraVisitor extends GenericAlgebraVisitor
{
   public JdbcSocketAlgebraVisitor(ExtractorSession session)
   { super(session); }

   public void visit(BinOpMerge bimp) throws XQueryException
   {
	   // Casts are added only after the base visit, and only when at least one of the two cast
	   // options is set.
	   super.visit(bimp);
      if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION) || _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION))
			addCastsForCharColumns(bimp);
   }

	public void visit(RenameRelation rt) throws XQueryException
	{
		super.visit(rt);
		checkStringTrailingSpaces(rt);
	}

   public void visit(UnOpSort uosrt) throws XQueryException
   {
      super.visit(uosrt);
      // Null-sort columns are added before the string-length columns, so the sort gains its extra
      // columns in that order.
      addNullSortColumnsToUnOpSort(uosrt);
      addStringLengthVarCharColsToUnOpSort(uosrt);
   }

	protected boolean
	needCastForBinOpMergeItem(RenameItem item, int side) throws XQueryException
	{
		// A cast is considered only for items with no original id QName and with the 0x10 bit set
		// in side; for example 0x11 passes and 0x01 does not.
		if (item.getOriginalIdQName() == null && 
			 (side & 0x10) == 0x10)
		{
			Expression op = item.getOperand();
			// The string-literal test runs first, so a literal is cast under that option even when
			// the fixed-char option is off.
			if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION) &&
		       isLiteralStringOrSelectLiteral(op))
			    return true;

			if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION))
			{
				if (op.getJdbcType().isFixedCharacterLength())
					return true;
			}
		}

		return false;
	}

   public void visit(IfThenElse ifte) throws XQueryException
   {
		super.visit(ifte);
      if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION) || _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION))
			addCastsForCharColumns(ifte);
   }

	private boolean
	isLiteralStringOrSelectLiteral(Expression op)
	{
		// A project is judged only by the operand of its first item, recursively, so a project of
		// a project of a string literal yields true; any other kind yields false.
		switch (op.getExpressionKind())
		{
		case Expression.LIT_GENERIC:	//generic literal
			LitGeneric lgop = (LitGeneric) op;
			return (lgop.getLiteralType() == LitGeneric.STRING);
		case Expression.UN_OP_PROJECT:	//project
			UnOpProject upop = (UnOpProject) op;
			RenameItem ri = upop.getItem(0);
			Expression rexp = ri.getOperand();
			return isLiteralStringOrSelectLiteral(rexp);
		default:
			return false;
		}
	}

   protected boolean
	needCastToVarcharIfThenElse(Expression op0, Expression op1) throws XQueryException
	{
		// Only op0 is tested for being a literal; a literal in op1 alone does not trigger this
		// cast.
		if (_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION) && isLiteralStringOrSelectLiteral(op0))
			return true;

		JdbcType opjtyp0 = op0.getJdbcType();
		JdbcType opjtyp1 = op1.getJdbcType();
		boolean cast_char = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION);
		if (cast_char)
      {
			if (opjtyp0.isFixedCharacterLength() &&
				 opjtyp1.isFixedCharacterLength())
			{
			   // When both sides are fixed length, a cast is needed if the precision is unknown or
			   // non-positive, or if the two differ: CHAR(5) against CHAR(8) casts, CHAR(5)
			   // against CHAR(5) does not.
			   long plen = (long) opjtyp0.getPrecision();
			   if (plen <= 0 || plen != opjtyp1.getPrecision())
				    return true;
			}
			// The check is one-directional: fixed op0 with variable op1 casts, but variable op0
			// with fixed op1 falls through to false.
			if (opjtyp0.isFixedCharacterLength() &&
				 opjtyp1.isVariableCharacterLength())
					return true; }
		return false;
	}
}
