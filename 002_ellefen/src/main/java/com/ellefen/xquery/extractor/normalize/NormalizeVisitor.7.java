package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.util.XQueryException;
import java.util.LinkedList;
import java.util.ListIterator;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
	/**
	 * Compare NodeId Expressions
	 */
	private Expression compareNodeIds(ExprId nodeId1, int op, ExprId nodeId2) throws XQueryException
	{
		Expression result = null;
		
		int		treeId1 		= nodeId1.getTreeId();
		int 	treeId2 		= nodeId2.getTreeId();
		
		int		fixedId1 		= nodeId1.getFixedId();
		int 	fixedId2 		= nodeId2.getFixedId();
		
		boolean	isXmlQueryId1	= nodeId1.isXMLQueryId();
		boolean isXmlQueryId2 	= nodeId2.isXMLQueryId();

		// If trees are not equal, we can evaluate the operation between trees
		if (treeId1 != treeId2) {

			switch (op)
			{
			
				case 400:
					result = tom_make_FnFalse();
					break;
				
				case 500:
					if (treeId1 < treeId2)
						result = tom_make_FnTrue();
					else
						result = tom_make_FnFalse();
					break;
					
				case 501:
					if (treeId1 > treeId2)
						result = tom_make_FnTrue();
					else
						result = tom_make_FnFalse();
					break;
					
				default:
					assert(false);
					break;
			}
			
			return result;
		}
		
		// The trees are equal, if fixedids are different then nodeids are not <is>
		if (fixedId1 != fixedId2 && op == 400) {
			result = tom_make_FnFalse();
			return result;
		}

		// Trees are equal; if we know the expressions in the original queries that reference the two nodeids
		// we can try to marry the keys from the original node definitions and remaining keys

		// Clone the keysList from the prolog Id
		LinkedList	defProlog1Keys	= (LinkedList) 		((ExprId)nodeId1.getExpression().getNormalizationContext()).getKeys().clone();
		ListIterator idLetIter1    	= ((LinkedList) defProlog1Keys).listIterator();
		
		LinkedList	defProlog2Keys	= (LinkedList) 		((ExprId)nodeId2.getExpression().getNormalizationContext()).getKeys().clone();
		ListIterator idLetIter2    	= ((LinkedList) defProlog2Keys).listIterator();
	
		// Clone the Keys list from the NodeId
		LinkedList	defLet1Keys	= (LinkedList) 		((ExprId)nodeId1).getKeys().clone();
		ListIterator keysIter1	= ((LinkedList) defLet1Keys).listIterator();	

		LinkedList	defLet2Keys	= (LinkedList) 		((ExprId)nodeId2).getKeys().clone();
		ListIterator keysIter2	= ((LinkedList) defLet2Keys).listIterator();	

		// Remove the topmost pairs of defLet1Keys and defLet2Keys that are the same
		while (keysIter1.hasNext() && keysIter2.hasNext()) {
			Expression keydefLetKeyExpr1 	= (Expression)keysIter1.next();
			Expression keydefPrologKeyExpr1	= (Expression)idLetIter1.next();
			Expression keydefLetKeyExpr2 	= (Expression)keysIter2.next();
			Expression keydefPrologKeyExpr2 = (Expression)idLetIter2.next();

            if (!(keydefPrologKeyExpr1.equalsExpression(keydefPrologKeyExpr2) && keydefLetKeyExpr1.equalsExpression(keydefLetKeyExpr2)))
				break;

			// Remove pairs of keys that are equal
			keysIter1.remove();
			idLetIter1.remove();
			keysIter2.remove();
			idLetIter2.remove();
		}

		// Both nodes still have keys after the common ones were stripped, so the answer depends on
		// runtime key values.
		if (defLet1Keys.size() > 0 && defLet2Keys.size() > 0) {
			if (isXmlQueryId1 &&
				isXmlQueryId2 &&
				fixedId1 == fixedId2) {
				return null;
			}
			else {
				Expression result2 = null;
				Expression rslt;

				// The relational operator between key fields depends on the operator
				// obtained from compareNodeIds
				int comparisonOp = -1;
				// Any op other than these leaves comparisonOp at -1, which reaches the assert in
				// the switch below.
				switch (op) 
				{
				case 400:
					comparisonOp = 200;
					break;
				
				case 500:
					comparisonOp = 202;
					break;
	
				case 501:
					comparisonOp = 204;
					break;
	
				default:
					break;
				}
				
				// We know the Key Expressions on the nodes are different
				// Compare the Keys considering how this node id came
				// from Order By Expressions  or DotOrder Expressions
				
				// Make a comparison between nodeIds comparing key expressions
				// Iterate from topmost

				
				// Iterate again over the remaining keys
				Expression prefix	= null;
				Expression instantOfExpr1 = null;
				Expression instantOfExpr2 = null;
				int	keyOp = 200;
				// Joint process for Processing both list		
				keysIter1	= ((LinkedList) defLet1Keys).listIterator();
				idLetIter1  = ((LinkedList) defProlog1Keys).listIterator();
				keysIter2	= ((LinkedList) defLet2Keys).listIterator();
				idLetIter2  = ((LinkedList) defProlog2Keys).listIterator();
				
				while (keysIter1.hasNext() && keysIter2.hasNext()) {

					Expression origExpr1 = 	(Expression)idLetIter1.next();
					Expression origExpr2 = 	(Expression)idLetIter2.next();
		            // Stop at the first pair whose original expressions are neither equal nor in
		            // the same named sort group; keys after it add no terms.
		            if (!origExpr1.equalsExpression(origExpr2) && !comparableSortGroups(origExpr1, origExpr2)) {
						break;

		            }
					
					// Iterator for <defLetKeys> list coming from keysIter1 and keysIter2
					Expression keyCompareExpr1 = (Expression)keysIter1.next();
					Expression keyCompareExpr2 = (Expression)keysIter2.next();
	
					// Build Comparison Between Keys
					Expression keyRest = buildExprIdComparison(keyCompareExpr1, op, keyCompareExpr2);
					if (prefix != null)
						keyRest = tom_make_AndExpr(cloneAndMakeUnique(prefix), keyRest);

					if (result2 != null)
						result2 = tom_make_OrExpr(result2, keyRest);
					else
						result2 = keyRest;

					// Get comparison of the instantiating expressions of this key
					// An instantiating expression can be an orderSpec expression or a var
					instantOfExpr1 = extractKeyExpr(keyCompareExpr1);
					instantOfExpr2 = extractKeyExpr(keyCompareExpr2);

					// Build a primary condition for this key comparison, a key comparison is a prefix
					// of the comparison of the n + 1 key
					if (prefix == null) {
						// Prefix comparisons always use operator 200. With two keys, result2 = C1
						// or (P1 and C2) and prefix = P1 and P2, where Ci compares key i with the
						// operator for op and Pi compares it with 200.
						prefix = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
					}
					else {
						prefix = tom_make_AndExpr(prefix, tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2)));
					}
				}

				boolean boolOp = false;
				switch (comparisonOp) 
				{

				case 200:
					if (!(fixedId1 == fixedId2)) {
						// should not arrive here
						assert(false);
					}
					else 						
						boolOp = true;

					break;
					
				case 202:
					boolOp = (fixedId1 < fixedId2);
					break;

				case 204:
					boolOp = (fixedId1 > fixedId2);
					break;

				default:
					assert(false);
					break;
				}
				
				// We assumed that prefix is not null and it contains the relation between the original key expressions
				
				if (comparisonOp == 200) {
					result2 = cloneAndMakeUnique(prefix);
				}
				else {
					// When the fixed ids order the nodes in the requested direction, ties on all
					// keys also satisfy it: C1 or (P1 and C2) or (P1 and P2). Otherwise result2
					// stays as built.
					if ((result2 != null) && (boolOp == true) && (prefix != null))
						result2 = tom_make_OrExpr(result2, cloneAndMakeUnique(prefix));
					else {
						assert (result2 != null);
					}
				}
				rslt = result2;
				return rslt;	
			}
		}
		
		// Arrive here if defLet1Keys or defLet2Keys have size = 0
 		if (fixedId1 == fixedId2) {
			if (isXmlQueryId1 && !isXmlQueryId2)
				return ((op == 500) ? tom_make_FnTrue() : tom_make_FnFalse());
			if (!isXmlQueryId1 && isXmlQueryId2)
				return ((op == 501) ? tom_make_FnTrue() : tom_make_FnFalse());
			if (isXmlQueryId1 && isXmlQueryId2) 
				return null;		
		}
		
		// Otherwise decide the comparison from the fixed ids
		switch (op) 
		{
		case 400:
			result = (fixedId1 == fixedId2) ? tom_make_FnTrue() : tom_make_FnFalse();
			break;
		
		case 500:
			result =  (fixedId1 < fixedId2) ? tom_make_FnTrue() : tom_make_FnFalse();
			break;

		case 501:
			result =  (fixedId1 > fixedId2) ? tom_make_FnTrue() : tom_make_FnFalse();
			break;

		default:
			assert(false);
			break;
		}
		
		return result;
	}

	/*
	 * Normalize a key expression to the expression that instantiates it:
	 * a SaKeyVal whose variable is bound to a distinct-values invocation becomes that variable,
	 * an OrderSpec becomes its key expression (the key of its SaSortGroup annotation if it has one),
	 * and a VarName is kept as is.
	 */
	private Expression extractKeyExpr(Expression e) throws XQueryException {
		Expression rslt = null;
		if (e != null) {
			// 1. Is this a SaKeyVal for a VarName instantiated with a distinct-values invocation?
			if (tom_is_fun_sym_SaKeyVal(e)) {
				Expression v = tom_get_slot_SaKeyVal_arg1(e);
				// Throws ClassCastException if the SaKeyVal argument is not a VarName.
				Expression varDefExpr = ((VarName) v).getVariableDeclaration().getExpression();
				if (varDefExpr != null) {
					if (tom_is_fun_sym_FnDistinctValues(varDefExpr)) {
						rslt = v;
						return rslt;
					}
					// A SaKeyVal whose variable has some other defining expression is kept whole.
					// A null definition falls through to the later checks.
					return e;
				}
			}
			
			// 2. Is this the OrderSpec Expression of a key for a SortGroup annotation?
			if (tom_is_fun_sym_OrderSpec(e)) {
				Expression expr = tom_get_slot_OrderSpec_expression(e);
				if (tom_is_fun_sym_SaSortGroup(expr)) {
					rslt = tom_get_slot_SaSortGroup_arg2(expr);
					return rslt;
				}
			}
			
			// 3. Is this an OrderSpec Expression without Sort Group Annotations
			if (tom_is_fun_sym_OrderSpec(e)) {
				rslt = tom_get_slot_OrderSpec_expression(e);
				return rslt;
			}
			
			// If the key is a variable, return as is
			if (tom_is_fun_sym_VarName(e)) {
				rslt = e;
				return rslt;
			}
			
			// With assertions disabled the key is returned unchanged.
			assert (false) : "Should not arrive here";	
		}
		
		return e;
	}

 	private Expression buildExprIdComparison(Expression keyCompareExpr1, int op, Expression keyCompareExpr2) throws XQueryException {
		Expression result = null;
		int uOp = 0;
		int lOp = 0;

		// An op outside these three leaves both operators at 0.
		switch (op) 
		{
		case 400:
			uOp = 200;
			lOp = 200;
			break;
		
		case 500:
			uOp = 202;
			lOp = 204;
			break;

		case 501:
			uOp = 204;
			lOp = 202;
			break;

		default:
			break;
		}

		// The relational operator between key fields depends on the operator obtained from compareNodeIds
		int keyOp = uOp;
		
		// Get comparison of the instantiating expressions of this key
		Expression instantOfExpr1 = keyCompareExpr1;
		Expression instantOfExpr2 = keyCompareExpr2;

		if (keyCompareExpr1 != null) {
			if (tom_is_fun_sym_SaKeyVal(keyCompareExpr1)) {
				Expression v1 = tom_get_slot_SaKeyVal_arg1(keyCompareExpr1);
				Expression v1DefExpr = ((VarName) v1).getVariableDeclaration().getExpression();
				if (v1DefExpr != null && tom_is_fun_sym_FnDistinctValues(v1DefExpr)) {
					instantOfExpr1 = v1;
					if (instantOfExpr2 != null) {
						if (tom_is_fun_sym_SaKeyVal(instantOfExpr2)) {
							Expression v2 = tom_get_slot_SaKeyVal_arg1(instantOfExpr2);
							Expression v2DefExpr = ((VarName) v2).getVariableDeclaration().getExpression();
							if (v2DefExpr != null) {
								if (tom_is_fun_sym_FnDistinctValues(v2DefExpr)) {
									instantOfExpr2 = v2;
									result = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
									return result;
								}
								assert(false);
							}
						}
						assert(false);
					}
				}
				result = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
				return result;
			}

			if (tom_is_fun_sym_OrderSpec(keyCompareExpr1)) {
				instantOfExpr1 = tom_get_slot_OrderSpec_expression(keyCompareExpr1);
				int order1 = tom_get_slot_OrderSpec_order(keyCompareExpr1);
				// Order 1401 swaps the operator to lOp; for op 400 both operators are 200, so the
				// order makes no difference.
				keyOp = (order1 == 1401) ? lOp : uOp;
				if (instantOfExpr2 != null) {
					if (tom_is_fun_sym_OrderSpec(instantOfExpr2)) {
						int order2 = tom_get_slot_OrderSpec_order(instantOfExpr2);
						// both keys are expected to have the same order
						assert (order1 == order2);
						instantOfExpr2 = tom_get_slot_OrderSpec_expression(instantOfExpr2);

						// SaSortGroup wrappers are removed only when both keys have one, so that
						// like is compared with like.
						if (instantOfExpr1 != null && instantOfExpr2 != null
								&& tom_is_fun_sym_SaSortGroup(instantOfExpr1) && tom_is_fun_sym_SaSortGroup(instantOfExpr2)) {
							instantOfExpr1 = tom_get_slot_SaSortGroup_arg2(instantOfExpr1);
							instantOfExpr2 = tom_get_slot_SaSortGroup_arg2(instantOfExpr2);
						}
						result = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
						return result;
					}
					assert(false);
				}
			}

			if (tom_is_fun_sym_VarName(keyCompareExpr1) && instantOfExpr2 != null) {
				if (tom_is_fun_sym_VarName(instantOfExpr2)) {
					result = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
					return result;
				}
				assert(false);
			}

			assert(false);
		}

		result = tom_make_ComparisonExpr(cloneAndMakeUnique(instantOfExpr1), keyOp, cloneAndMakeUnique(instantOfExpr2));
		return result;
	}
	
	private boolean comparableSortGroups(Expression keyCompareExpr1, Expression keyCompareExpr2) {
		// Both keys must be OrderSpec(SaSortGroup(LiteralString(name), key), ...) with the same sort group name
		if (keyCompareExpr1 != null && keyCompareExpr2 != null && tom_is_fun_sym_OrderSpec(keyCompareExpr1)) {
			Expression sortGroup1 = tom_get_slot_OrderSpec_expression(keyCompareExpr1);
			if (tom_is_fun_sym_SaSortGroup(sortGroup1)) {
				Expression sortGroupNameExpr1 = tom_get_slot_SaSortGroup_arg1(sortGroup1);
				if (tom_is_fun_sym_LiteralString(sortGroupNameExpr1)) {
					String sortGroupName1 = tom_get_slot_LiteralString_value(sortGroupNameExpr1);
					if (tom_is_fun_sym_OrderSpec(keyCompareExpr2)) {
						Expression sortGroup2 = tom_get_slot_OrderSpec_expression(keyCompareExpr2);
						if (tom_is_fun_sym_SaSortGroup(sortGroup2)) {
							Expression sortGroupNameExpr2 = tom_get_slot_SaSortGroup_arg1(sortGroup2);
							if (tom_is_fun_sym_LiteralString(sortGroupNameExpr2)) {
								String sortGroupName2 = tom_get_slot_LiteralString_value(sortGroupNameExpr2);
								if (sortGroupName1.equals(sortGroupName2)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

}
