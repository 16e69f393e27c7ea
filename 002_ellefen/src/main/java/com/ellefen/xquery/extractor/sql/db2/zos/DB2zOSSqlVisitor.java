/*
 * Generates DB2 for z/OS SQL from algebra expressions by overriding parts of the DB2 visitor:
 * arithmetic operand casts, DECIMAL rounding, BIGINT bind markers, and casts to boolean, number
 * and binary. It also handles string length tests, LOCATE and ends-with. When a string function's
 * operand is a merge, projection or aggregate subselect, the function can be pushed into each
 * select item of that subselect. To do that, tryToInline calls setUpInlining first, which records
 * a prefix and suffix per RenameItem in _functionInlining. The RenameItem visit then reads that
 * map while the subselect is rendered. The map is emptied after each createSql call.
 */
package com.ellefen.xquery.extractor.sql.db2.zos;

import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.db2.DB2SqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;

public class DB2zOSSqlVisitor extends DB2SqlVisitor {
	
	/**
	 * Maps each RenameItem node to the FunctionInlining wrapper its select item must be emitted
	 * with; filled by setUpInlining and read by visit(RenameItem).
	 */
	private HashMap _functionInlining;

	public DB2zOSSqlVisitor(ExtractorSession session) throws XQueryException {
		super(session);
		_functionInlining = new HashMap();		
	}

	public SqlFragment createSql(SqlGlobalCollection globalTables, Expression e, ExtractorPragma pragmas) throws XQueryException {
		SqlFragment sql = super.createSql(globalTables, e, pragmas);
		// Cleared only after the base generation has finished, so wrappers registered for one
		// statement are not applied to the next.
		_functionInlining.clear();		
		return sql;
	}

	public void visit(SqlFragment sql, BinOpArithmetic parent) throws XQueryException {
		Expression l = parent.getLeftOperand();
		Expression r = parent.getRightOperand();
		SqlFragment lsql = newSqlContainArithmetic(l);
		SqlFragment rsql = newSqlContainArithmetic(r);
		JdbcType ltype = l.getJdbcType();
		JdbcType rtype = r.getJdbcType();
		
		// Stays true only when the left precision came from a literal; when false the right
		// operand is left uncast.
		boolean bcast = true;
		
		// operator 3 with an integer left operand and a decimal, numeric or integer right operand: cast to DECIMAL
		if(parent.getOperator() == 3
				&& ltype.isInteger()
				&& (rtype.getCode() == Types.DECIMAL || rtype.getCode() == Types.NUMERIC || rtype.isInteger())) {
				
			SqlFragment newlsql = newSql();
			newlsql.append("CAST(");
			newlsql.append(lsql);
			newlsql.append(" AS DECIMAL(");
			// Precision is the literal's text length with scale 0, e.g. literal 12345 gives
			// DECIMAL(5,0).
			if(l.getExpressionKind() == Expression.LIT_GENERIC) {
				newlsql.append(((LitGeneric)l).getValue().length());
				newlsql.append(",0))");
			}
			else if(l.getExpressionKind() == Expression.UN_OP_MINUS
					&& ((UnOpMinus)l).getOperand().getExpressionKind() == Expression.LIT_GENERIC) {
				// For a negated literal the minus sign is outside the literal, so -42 uses the
				// length of 42 and gives DECIMAL(2,0).
				newlsql.append(((LitGeneric) ((UnOpMinus)l).getOperand()).getValue().length());
				newlsql.append(",0))");
			}
			else {
				// A non-literal left operand gets a fixed DECIMAL(10,0).
				bcast = false;
				newlsql.append("10,0))");
			}
			lsql = newlsql;
			
			if(bcast) {
				SqlFragment newrsql = newSql();
				newrsql.append("CAST(");
				newrsql.append(rsql);
				newrsql.append(" AS DECIMAL(25,");
				int scale = rtype.getScale();
				// A negative scale falls back to 15, so a right operand of scale 2 becomes
				// DECIMAL(25,2), and one with scale -1 becomes DECIMAL(25,15).
				newrsql.append(scale < 0 ? 15 : scale);
				newrsql.append("))");
				rsql = newrsql;
			}
		}
		
		constructArithmetic(sql, parent.getOperator(), lsql, l, rsql, r);
	}
	
	// rounds the value before casting it to the requested DECIMAL precision and scale
	public void visit(SqlFragment sql, DfDecimal parent) throws XQueryException {
		if (checkFunctionOverridden(sql, parent, parent.getXQueryFunctionId()))
			return;
		
		// if simpleSQL only
		if (_pragmas.simpleSqlConvertFunctions()) {
			super.visit(sql, parent);
			return;
		}
		
		// grab the precision and make sure it is not 0
		SqlFragment precision = newSql(parent.getArgument(1));
		// The precision argument is rendered to SQL text and parsed, so it must render as a plain
		// integer or parseInt throws NumberFormatException.
		int p = Integer.parseInt(precision.getSqlStmt().toString());
		if (p == 0)
			p = 31;
		
		// grab the scale; a scale of 0 stays 0
		SqlFragment scale = newSql(parent.getArgument(2));
		int s = Integer.parseInt(scale.getSqlStmt().toString());
		
		// cast to the given precision and scale (plus 1) as the first portion of the round function
		sql.append("CAST ( {fn ROUND( CAST (");
		appendSql(sql, parent.getArgument(0));
		sql.append(" AS DECIMAL( ");
		sql.append(p + 1);
		sql.append(", ");
		sql.append(s + 1);
		sql.append(")), ");
		
		// append the scale as an argument to the round function
		sql.append(scale);
		
		// cast to the given precision and scale
		sql.append(")} AS DECIMAL( ");
		sql.append(precision);
		sql.append(", ");
		sql.append(scale);
		sql.append("))");
	}
	
	// BIGINT parameters are cast to INTEGER unless they are already cast to their own type
	public void visit(SqlFragment sql, BindMarker var) throws XQueryException {
		Expression parent = var.getFather();	
		// The BIGINT rewrite is skipped only when the marker is directly inside an XfCast whose
		// target type code equals the marker's own type code.
		if (parent == null || parent.getExpressionKind() != Expression.XF_CAST
		|| ((XfCast) parent).getTargetType().getCode() != var.getJdbcTypeCode())			
			if (var.getJdbcType().getCode() == java.sql.Types.BIGINT ) {
				sql.append("CAST(");
				sql.append(var, false);
				sql.append(" AS INTEGER)");
				return;
			}
			// Reached for every marker not rewritten above, including a BIGINT marker under a
			// same-type cast.
			super.visit(sql, var); 
	}
	
	protected void convertToBoolean(SqlFragment sql, JdbcType sourceType, JdbcType targetType, boolean nakedCase, Expression sourceExpr) throws XQueryException {
		
		// The source is rendered once and the fragment is reused, so it can appear twice in the
		// output.
		SqlFragment source = newSql(sourceExpr);
		SqlFragment cond = newSql();
		
		// Numbers are true when nonzero, strings only when equal to 'true' or '1'; any other
		// source type throws.
		if (sourceType.isNumeric()) {
			cond.append("(");
			cond.append(source);
			cond.append(" <> 0)");
		} else if (sourceType.isString()) {
			cond.append("(");
			cond.append(source);
			cond.append(" = 'true') or (");
			cond.append(source);
			cond.append(" = '1')");
		} else throwExceptionUnsupportedCast(sourceType, targetType);
		
		if (nakedCase) {
			sql.append(cond);
		} else {
			// wrap the condition in a CASE yielding 1 or 0
			sql.append("(CASE WHEN ( ");
			sql.append(cond);
			sql.append(" ) THEN 1");
			// For a nullable source, a NULL input fails both WHEN tests and yields NULL instead of
			// 0.
			if (isNullableExpr(sourceExpr)) {
				sql.append(" WHEN NOT(");
				sql.append(cond);
				sql.append(") THEN 0 ELSE NULL");
			} else {
				sql.append(" ELSE 0");
			}
			sql.append(" END)");
		}
	}
	
	protected void convertToNumber(SqlFragment sql, JdbcType sourceType,
			JdbcType targetType, Expression sourceExpr) throws XQueryException {
		SqlFragment tmp_sql = newSql(sourceExpr);

		switch (targetType.getCode()) {
		// A BIGINT target produces an INTEGER cast, matching the bind marker handling.
		case Types.BIGINT:
			sql.append("CAST(");
			sql.append(tmp_sql);
			sql.append(" AS INTEGER)");
			break;
		
		// For float, use the FLOAT DB2 function on strings
		case Types.FLOAT:
			// Strings are upper-cased and passed to FLOAT; non-string sources use the base
			// conversion.
			if (sourceType.isString()) {
				sql.append("FLOAT(UPPER(");
				sql.append(tmp_sql);
				sql.append("))");
				break;
			}
			super.convertToNumber(sql, sourceType, targetType, sourceExpr);
			break;
		
		// For real, use the DOUBLE and REAL DB2 functions on strings
		case Types.REAL:
			if (sourceType.isString()) {
				sql.append("REAL(DOUBLE(UPPER(");
				sql.append(tmp_sql);
				sql.append(")))");	
				break;
			}	
			super.convertToNumber(sql, sourceType, targetType, sourceExpr);
			break;
		
		// For double, use the DOUBLE DB2 function on strings
		case Types.DOUBLE:
			if (sourceType.isString()) {
				sql.append("DOUBLE(UPPER(");
				sql.append(tmp_sql);
				sql.append("))");	
				break;
			}
			super.convertToNumber(sql, sourceType, targetType, sourceExpr);				
			break;
		default:
			super.convertToNumber(sql, sourceType, targetType, sourceExpr);
			break;
		}
	}
	
	protected void convertToBinary(SqlFragment sql, JdbcType sourceType,
 JdbcType targetType, Expression sourceExpr) throws XQueryException {
		// A string literal is written as hex digits. Its length in bytes is half its character
		// count, with a minimum of 1. For example, 0A1B gives VARBINARY(2), and an empty literal
		// gives length 1.
		if(sourceExpr.getExpressionKind() == Expression.LIT_GENERIC) {
			LitGeneric lit = (LitGeneric) sourceExpr;
			assert lit.getLiteralType() == LitGeneric.STRING;
			if (targetType.getTypeName() != null
					&& targetType.getTypeName().indexOf("BINARY") >= 0) { // out sql_type is varbinary
				sql.append("CAST(X'");
				appendHexLiteral(sql, lit);								
				sql.append("' AS VARBINARY(");
				int size =  lit.getValue().length()/2;
				sql.append(size == 0 ? 1 : size);
				sql.append("))");							
			} else {	// assume character
				sql.append("CAST(X'");
				appendHexLiteral(sql, lit);								
				sql.append("' AS VARCHAR(");
				int size =  lit.getValue().length() / 2;
				sql.append(size == 0 ? 1 : size);
				sql.append(") FOR BIT DATA)");	
			}
		} else if (!sourceType.isString()){
			if (targetType.getTypeName() != null 
					&& targetType.getTypeName().indexOf("BINARY") >= 0) { // out sql_type is varbinary
				sql.append("CAST(");
				sql.append(sourceExpr);								
				sql.append(" AS VARBINARY(");
				sql.append(targetType.getPrecision());
				sql.append("))");									
			} else {	// assume character
				sql.append("CAST(");
				sql.append(sourceExpr);								
				sql.append(" AS VARCHAR(");
				sql.append(targetType.getPrecision());
				sql.append(") FOR BIT DATA)");									
			}						
		} else
			throwExceptionUnsupportedCast(sourceType, targetType);			
	}

	
	protected void strCmpAddLengthTest(SqlFragment sql, SqlFragment operand,	Expression exp) throws XQueryException {
		// LENGTH( ... ) is pushed into each select item when exp is a subselect.
		sql.append(tryToInline(removeUnwantedCasts(exp), newSql("LENGTH("), newSql(")")));	
	}
	
	/**
	 * Recursively unwraps casts whose target type code equals their operand's type code. It
	 * returns the first node that is not such a cast, e.g. a same-type cast of a same-type cast of
	 * x returns x.
	 */
	private Expression removeUnwantedCasts(Expression e) {
		Expression out = e;

		switch (e.getExpressionKind()) {
		case Expression.XF_CAST:
			// remove unwanted casts (nested same type casts, e.g. xdt:untypedAtomic to xdt:untypedAtomic)
			if (((XfCast)e).getExpression().getJdbcType().getCode() == ((XfCast)e).getTargetType().getCode()) {
				out = removeUnwantedCasts(((XfCast)e).getExpression());
			}
			break;
		default:
			break;
		}
		return out;
	}
	
	protected void appendLocate(SqlFragment sql, SqlFragment search, SqlFragment str, Expression se, Expression ste) throws XQueryException {
		// remove unnecessary casts (e.g. xs:untypedAtomic to xs:untypedAtomic cast of stand alone node)
		se = removeUnwantedCasts(se);
		ste = removeUnwantedCasts(ste);
		
		boolean s = isSubselect(se);
		boolean h = isSubselect(ste);
		
		// Plain LOCATE is used when both or neither operand is a subselect. When exactly one is,
		// LOCATE is pushed into that subselect's items, with the other operand's SQL as fixed
		// text.
		if((s && h) || (!s && !h)) { // both or neither are subselects
			sql.append("{fn LOCATE(");
			sql.append(search);
			sql.append(",");
			sql.append(str);
			sql.append(")}");							
		} else { // only one is a subselect
			if (s) {
				SqlFragment param1 = newSql("{fn LOCATE(");
				SqlFragment param2 = newSql(",");
				param2.append(str);
				param2.append(")}");
				// If the search operand is the subselect, each of its items becomes {fn
				// LOCATE(item,str)}.
				sql.append(tryToInline(se, param1, param2));
			} else {
				SqlFragment param1 = newSql("{fn LOCATE(");
				param1.append(search);
				param1.append(",");
				SqlFragment param2 = newSql(")}");
				sql.append(tryToInline(ste, param1, param2));
			}
		}	
	}
	
	protected void appendJdbcEscape(SqlFragment sql, int code, List operandList) throws XQueryException {
		switch (code) {
		case 7: // LOCATE
			Expression search = (Expression) operandList.get(0);
			Expression str = (Expression) operandList.get(1);			
			// Routed through appendLocate so that subselect operands can be inlined; other escape
			// codes use the base handling.
			appendLocate(sql, 
					newSql(search), newSql(str), 
					search, str);
			break;
		default:
			super.appendJdbcEscape(sql, code, operandList);
		}
	}
	
	// merge (7) and project (35, 36) expressions
	protected boolean isSubselect(Expression e) {			
		// Aggregates count as subselects here too; this matches the node kinds tryToInline can
		// inline.
		switch (e.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
		case Expression.UN_OP_PROJECT:			
		case Expression.UN_OP_AGGREGATE:
			return true;
		default:
			return false;		
		}
	}	

	public void visit(SqlFragment sql, XfEndsWith parent) throws XQueryException {
		if (checkFunctionOverridden(sql, parent, parent.getXQueryFunctionId()))
			return;

		Expression str = parent.getArgument(0);
		Expression pat = parent.getArgument(1);			
		SqlFragment a = newSql(str);
		SqlFragment b = newSql(pat);

		// Builds LENGTH(pattern) <= LENGTH(string) AND RIGHT(string, LENGTH(pattern)) = pattern,
		// using appendStringLength for both lengths.
		SqlFragment cond = newSql();
		appendStringLength(cond, b);
		cond.append(" <= ");
		appendStringLength(cond, a);
		cond.append(" AND ");

		SqlFragment a1 = newSql(",");
		appendStringLength(a1, b);
		a1.append(")}");				
		// RIGHT is pushed into the items of the string operand when it is a subselect.
		cond.append(tryToInline(str, newSql("{fn RIGHT("), a1));
		cond.append(" = ");
		cond.append(b);
		
		// The finished condition is handed to appendEmptyTests together with both argument
		// expressions.
		appendEmptyTests(sql, cond, str, pat);
	}

	private SqlFragment tryToInline(Expression e, SqlFragment l, SqlFragment r) throws XQueryException {
		SqlFragment sql = newSql();
		switch (e.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
		case Expression.UN_OP_PROJECT:			
		case Expression.UN_OP_AGGREGATE:
			if (_pragmas.db2zosTryToInlineFunctionCalls()) {
				setUpInlining(e, l, r);				
				sql.append('(');
				e.accept(sql, this);
				sql.append(')');
				break;
			} 
		default:
			if (l != null) 
				sql.append(l);
			appendSql(sql, e);						
			if (r != null) 
				sql.append(r);
			break;
		}			
		return sql;
	}
	
	private void setUpInlining(Expression e, SqlFragment prefix, SqlFragment sufix) throws XQueryException {

		switch (e.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
			// A merge registers the same wrapper on the single item of each of its projection
			// branches.
			List itens = ((BinOpMerge) e).getAllUnOpProjects();
			for (int index = 0; index < itens.size(); index++) {
				UnOpProject a = (UnOpProject)itens.get(index);
				assert a.getParameterList().size() == 1;
				Expression item = (Expression) a.getParameterList().get(0);
				assert item.getExpressionKind() == Expression.RENAME_ITEM;
				setUpInlining(item, prefix, sufix);
			}
			break;
		case Expression.UN_OP_PROJECT:			
		case Expression.UN_OP_AGGREGATE:
			assert ((UnOpProject)e).getParameterList().size() == 1;
			Expression item = (Expression) ((UnOpProject)e).getParameterList().get(0);
			assert item.getExpressionKind() == Expression.RENAME_ITEM;
			setUpInlining(item, prefix, sufix);
			break;
		case Expression.RENAME_ITEM:
			// Only an item whose operand is not itself a subselect gets a wrapper; otherwise the
			// recursion descends into the nested subselect.
			if(!isSubselect(((RenameItem)e).getOperand())) {
				FunctionInlining a = (FunctionInlining) _functionInlining.get(e);
				if(a != null) {
					// A second wrapper goes inside the one already registered. With LENGTH( ... )
					// registered first and then {fn LOCATE( ... ,x)}, the item becomes LENGTH({fn
					// LOCATE(item,x)}).
					SqlFragment p = newSql();
					p.append(a._prefix);
					p.append(prefix);
					SqlFragment s = newSql();
					s.append(sufix);
					s.append(a._suffix);
					_functionInlining.put(e, new FunctionInlining(p, s));
				} else {
					// An item not yet in the map gets a new entry.
					_functionInlining.put(e,  new FunctionInlining(prefix, sufix));
				}
			} else {
				setUpInlining(((RenameItem)e).getOperand(), prefix, sufix);
			}
			break;
		default:
			break;
		}		
	}
	
    // ************************** for view and merge clause ************************************
	public void visit(SqlFragment sql, RenameItem parent) throws XQueryException {
		// Items with no registered wrapper are emitted as operand AS name; registered ones get
		// prefix and suffix around the operand, before the alias.
		FunctionInlining a = (FunctionInlining) _functionInlining.get(parent);
		if(a != null && a._prefix != null) {
			sql.append(a._prefix);
		}
		appendSql(sql, parent.getOperand());
		if(a != null  && a._suffix != null) {
			sql.append(a._suffix);
		}
		sql.append(" AS ");
		sql.append(parent.getName());
	}

	
	// clause at the end of a declare temporary table statement
	protected void appendSqlTempTableSuffix(SqlFragment s) {
		String suffix = _session.configFile.getTempTableCreateSuffix();
		// DEFINITION ONLY always comes first, followed by the configured suffix or, when none is
		// set, ON COMMIT PRESERVE ROWS.
		s.append("DEFINITION ONLY ");
		if(suffix == null)
			suffix = "ON COMMIT PRESERVE ROWS";
		s.append(suffix);
	}
	
	protected String getXMLFunctionPassingClause() throws XQueryException {
		// The same constant passing clause is returned for every XML function call.
		return "PASSING BY REF ";
	}
}
