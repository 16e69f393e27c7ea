package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;

/**
 * Type predicates used during normalization. Each answers conservatively: any expression form not
 * matched yields false, so false means "not proven", not "proven otherwise".
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	
	// the staticContext of the query, used to look up function declarations in the prolog.
	StaticContext staticContext = null;
	
	/*
	 * check to see if an expression can be text.
	 * for example, computed text, and var names which are defined as computed text
	 */
	protected boolean canbeTextFromExpr(Expression expr) {
		
		if (expr == null) return false;
		
		if (tom_is_fun_sym_CompTextConstructor(expr)) {
			return true;
		}
		
		if (tom_is_fun_sym_SaXmlQuery(expr)) {
			return canbeTextFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
		}
		
		if (tom_is_fun_sym_FLWORExpr(expr)) {
			return canbeTextFromExpr(tom_get_slot_FLWORExpr_returnExpr(expr));
		}
		
		if (tom_is_fun_sym_EmptyExpr(expr)) {
			return false;
		}

		if (tom_is_fun_sym_Expr(expr)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence(expr);
			if (sequence != null && tom_is_fun_sym_ExpressionList(sequence)) {
				for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
					Expression subexpr = tom_get_head_ExpressionList_jtExpressionList(rest);
					if (canbeTextFromExpr(subexpr)) return true;
				}
			}
			return false;
		}

		if (tom_is_fun_sym_VarName(expr)) {
			VarDecl vd = ((VarName)expr).getVariableDeclaration();
			
			// external var is never treated as text
			if (vd != null && vd.isExternal()) {
				return false;
			}

			// declared var: check its expression
			if (vd != null && vd.getExpression() != null) {
				return canbeTextFromExpr(vd.getExpression());
			}
		}
		
		// unmatched expressions, return false
		return false;
	}
	
	/*
	 * check to see if an expression is definitely a text node
	 */
	protected boolean isTextFromExpr(Expression expr) {
		
		if (expr == null) return false;
		
		if (tom_is_fun_sym_CompTextConstructor(expr)) {
			return true;
		}
		
		if (tom_is_fun_sym_SaXmlQuery(expr)) {
			return isTextFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
		}
		
		if (tom_is_fun_sym_FLWORExpr(expr)) {
			return isTextFromExpr(tom_get_slot_FLWORExpr_returnExpr(expr));
		}
		
		if (tom_is_fun_sym_EmptyExpr(expr)) {
			return false;
		}

		if (tom_is_fun_sym_Expr(expr)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence(expr);
			if (sequence != null && tom_is_fun_sym_ExpressionList(sequence)) {
				for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
					Expression subexpr = tom_get_head_ExpressionList_jtExpressionList(rest);
					if (!isTextFromExpr(subexpr)) return false;
				}
			}
			return true;
		}

		if (tom_is_fun_sym_VarName(expr)) {
			VarDecl vd = ((VarName)expr).getVariableDeclaration();
			
			// external var is never treated as text
			if (vd != null && vd.isExternal()) {
				return false;
			}

			// declared var: check its expression
			if (vd != null && vd.getExpression() != null) {
				return isTextFromExpr(vd.getExpression());
			}
		}
		
		// unmatched expressions, return false
		return false;
	}
	
	/*
	 * check to see if an expression is definitely an attribute
	 */
	boolean isAttributeFromExpr(Expression expr) {
		
		if (expr == null) return false;
		
		if (tom_is_fun_sym_CompAttrConstructor(expr)) {
			return true;
		}

		if (tom_is_fun_sym_SaXmlQuery(expr)) {
			return isAttributeFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
		}

		if (tom_is_fun_sym_FLWORExpr(expr)) {
			return isAttributeFromExpr(tom_get_slot_FLWORExpr_returnExpr(expr));
		}

		if (tom_is_fun_sym_EmptyExpr(expr)) {
			return false;
		}

		if (tom_is_fun_sym_Expr(expr)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence(expr);
			if (sequence != null && tom_is_fun_sym_ExpressionList(sequence)) {
				for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
					Expression subexpr = tom_get_head_ExpressionList_jtExpressionList(rest);
					if (!isAttributeFromExpr(subexpr)) return false;
				}
			}
			return true;
		}

		if (tom_is_fun_sym_VarName(expr)) {
			VarDecl vd = ((VarName)expr).getVariableDeclaration();

			// external var is never treated as an attribute
			if (vd != null && vd.isExternal()) {
				return false;
			}

			// declared var: check its expression
			if (vd != null && vd.getExpression() != null) {
				return isAttributeFromExpr(vd.getExpression());
			}
		}

		// unmatched expressions, return false
		return false;
	}

	/*
	 * check to see if expression is definitely boolean
	 */
	boolean isBooleanFromExpr(Expression expr) {
		
		// A null input breaks the contract. With assertions enabled it throws; otherwise it is
		// reported as not boolean.
		if (expr == null) {
			if (!$assertionsOff) {
				throw new AssertionError();
			}
			return false;
		}
		
		if (tom_is_fun_sym_AndExpr(expr)) { return true; }
		if (tom_is_fun_sym_OrExpr(expr)) { return true; }
		if (tom_is_fun_sym_ComparisonExpr(expr)) { return true; }
		if (tom_is_fun_sym_QuantifiedExpr(expr)) { return true; }
		if (tom_is_fun_sym_CastableExpr(expr)) { return true; }
		if (tom_is_fun_sym_InstanceofExpr(expr)) { return true; }

		if (tom_is_fun_sym_SaXmlQuery(expr)) {
			return isBooleanFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
		}

		if (tom_is_fun_sym_CastExpr(expr)) {
			// Only a cast whose target is xs:boolean counts. The namespace check keeps a
			// same-named type from another namespace from matching.
			QName qname = ((SingleType)tom_get_slot_CastExpr_singleType(expr)).getAtomicType().getName();
			if (qname.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && qname.getLocalPart().equals("boolean")) return true;
			return false;
		}

		if (tom_is_fun_sym_FunctionCall(expr)) {
			FunctionDecl[] fd;

			//checking if the user-defined functions are stored in the StaticContext.
			fd = staticContext.getFunction(((FunctionCall)expr).getName());
			if(fd != null) {

				// only the first declaration is checked
				if (!$assertionsOff && fd[0] == null) {
					throw new AssertionError();
				}
				SequenceType st = fd[0].getResultType();
				if(st == null)
					return false;
				// The casts to AtomicType below rely on && evaluating the kind check first.
				Expression e = st.getItemType();
				// expression kind 3 is an atomic type
				if(e.getExpressionKind() == 3 && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && ((AtomicType)e).getName().getLocalPart().equals("boolean"))) 
					return true;

			}	

			//check if it's a function call to a column of an embedded query
			if(((FunctionCall)expr).getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
				// The fourth argument of a column call is a literal whose digits give the column's
				// type code. parseInt throws NumberFormatException if the text is not a plain
				// integer. Only code 39 counts as boolean.
				if(Integer.parseInt(((Literal)((FunctionCall)expr).getArguments().get(3)).getCharacters()) == 39) {
					return true; 
				}
			}
							
			return false;
		}

		// return true if sub-returnexpr is boolean
		if (tom_is_fun_sym_FLWORExpr(expr)) {
			return isBooleanFromExpr(tom_get_slot_FLWORExpr_returnExpr(expr));
		}

		if (tom_is_fun_sym_EmptyExpr(expr)) {
			return false;
		}

		// All members must be boolean, and an empty member list yields true.
		if (tom_is_fun_sym_Expr(expr)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence(expr);
			if (sequence != null && tom_is_fun_sym_ExpressionList(sequence)) {
				for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
					Expression subexpr = tom_get_head_ExpressionList_jtExpressionList(rest);
					if (!isBooleanFromExpr(subexpr)) return false;
				}
			}
			return true;
		}

		if (tom_is_fun_sym_VarName(expr)) {
			VarDecl vd = ((VarName)expr).getVariableDeclaration();

			// external var declared as boolean type
			if (vd != null && vd.isExternal()) {
				// An external variable is judged only by its declared item type, never by an
				// expression. A type other than xs:boolean falls through to false.
				Expression e = vd.getTypeDeclaration().getItemType();

				if(e.getExpressionKind() == 3 && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && ((AtomicType)e).getName().getLocalPart().equals("boolean"))) 
					return true;
			}
			
			//var declared with expressions
			else if (vd != null && vd.getExpression() != null) {
				return isBooleanFromExpr(vd.getExpression());
			}
		}
		
		//by default return false
		return false;
	}

	/*
	 * check to see if expression is definitely numeric
	 */
	boolean isNumericFromExpr(Expression expr) {
		
		if (expr == null) {
			if (!$assertionsOff) {
				throw new AssertionError();
			}
			return false;
		}
		
		if (tom_is_fun_sym_AdditiveExpr(expr)) { return true; }
		if (tom_is_fun_sym_MultiplicativeExpr(expr)) { return true; }
		if (tom_is_fun_sym_RangeExpr(expr)) { return true; }
		if (tom_is_fun_sym_UnaryExpr(expr)) { return true; }

		if (tom_is_fun_sym_SaXmlQuery(expr)) {
			return isNumericFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
		}

		// Every literal counts as numeric except those of type code 1703.
		if (tom_is_fun_sym_Literal(expr)) {
			int type = tom_get_slot_Literal_type(expr);
			if (type == 1703) return false;
			return true;
		}

		if (tom_is_fun_sym_CastExpr(expr)) {
			QName qname = ((SingleType)tom_get_slot_CastExpr_singleType(expr)).getAtomicType().getName();

			if (qname.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
				String localPart = qname.getLocalPart();
				if (localPart.equals("string") || localPart.equals("decimal") || localPart.equals("float") || 
						localPart.equals("double") || localPart.equals("integer") || localPart.equals("long") || 
						localPart.equals("int") || localPart.equals("short") || localPart.equals("byte")) {
					return true;
				}
			}
			return false;
		}

		if (tom_is_fun_sym_FunctionCall(expr)) {
			FunctionDecl[] fd;

			//checking if the user-defined functions are stored in the StaticContext.
			fd = staticContext.getFunction(((FunctionCall)expr).getName());
			// As in isBooleanFromExpr, only the first declaration's result type is consulted. A
			// non-numeric type falls through to the column test.
			if(fd != null) {
				// only the first declaration is checked
				if (!$assertionsOff && fd[0] == null) {
					throw new AssertionError();
				}

				//Those function calls which return numeric values return true
				SequenceType st = fd[0].getResultType();
				if(st == null)
					return false;
				Expression e = st.getItemType();
				// expression kind 3 is an atomic type
				if(e.getExpressionKind() == 3 && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))) {
					String localPart = ((AtomicType)e).getName().getLocalPart();
					if (localPart.equals("decimal") || localPart.equals("float") || localPart.equals("double")
							|| localPart.equals("integer") || localPart.equals("long") || localPart.equals("int") 
							|| localPart.equals("short") || localPart.equals("byte")) {
						return true;
					}
				}
			}	

			//check if it's a column of an embedded query
			if(((FunctionCall)expr).getName().equalsIgnorePrefix(SqlConstants.QN_COL)) { 

				int sqlType;
				// This is the same fourth-argument type code as in isBooleanFromExpr. Only the
				// codes listed next count as numeric, and any other code returns false without
				// reaching the checks below.
				sqlType = Integer.parseInt(((Literal)((FunctionCall)expr).getArguments().get(3)).getCharacters());	
				if(sqlType == 14 || sqlType == 12 || sqlType == 13 || sqlType == 15 || sqlType == 18 || sqlType == 19 || sqlType == 20 || sqlType == 21) 
					return true;
				else return false;
			}
		}

		if (tom_is_fun_sym_FLWORExpr(expr)) {
			//numeric if returnExpr is numeric
			return isNumericFromExpr(tom_get_slot_FLWORExpr_returnExpr(expr));
		}

		if (tom_is_fun_sym_EmptyExpr(expr)) {
			return false;
		}

		// All members must be numeric, and an empty member list yields true.
		if (tom_is_fun_sym_Expr(expr)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence(expr);
			if (sequence != null && tom_is_fun_sym_ExpressionList(sequence)) {
				for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
					Expression subexpr = tom_get_head_ExpressionList_jtExpressionList(rest);
					if (!isNumericFromExpr(subexpr)) return false;
				}
			}
			return true;
		}

		if (tom_is_fun_sym_VarName(expr)) {
			VarDecl vd = ((VarName)expr).getVariableDeclaration();
			// external var declared as numeric type
			if (vd != null && vd.isExternal()) {
				// An external variable is judged only by its declared item type. Any other type
				// ends at false without looking at an expression.
				Expression e = vd.getTypeDeclaration().getItemType();
				if(e.getExpressionKind() == 3 && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))) {
					String localPart = ((AtomicType)e).getName().getLocalPart();
					if (localPart.equals("decimal") || localPart.equals("float") || localPart.equals("double")
							|| localPart.equals("integer") || localPart.equals("long") || localPart.equals("int") 
							|| localPart.equals("short") || localPart.equals("byte")) {
						return true;
					}

				}
			}

			// declared var: check its expression
			else if (vd != null && vd.getExpression() != null) {
				return isNumericFromExpr(vd.getExpression());
			}
		}
		
		return false;
	}

}
