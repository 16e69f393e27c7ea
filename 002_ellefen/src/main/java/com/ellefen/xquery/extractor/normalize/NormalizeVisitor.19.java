package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xml.schema.Schema;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.util.XQueryException;

/**
 * Normalizes expression trees: inlines user functions and collections, drops treat checks and
 * simplifies and/or expressions.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	StaticContext staticContext = null;
	protected ExtractorMetaData extractorMetaData = null;
	protected AllExpressionVisitor resetXQTypeVisitor = null;
	private AssignExprId assignExprId = null;
	protected NormalizeVisitorUtil nvu;

	/**
	 * Inlines a collection call whose single argument is a string literal.
	 */
	protected InlinedCollection inLineCollections(FunctionCall fcall) throws XQueryException {

		// Any call without exactly one argument is left alone; null means no inlining took place.
		if (fcall.getArguments().size() != 1) return null;
		
		Expression p1 = fcall.getArguments().get(0);
		
		// The kind check comes before the cast to Literal. Only string literals are inlined.
		if ((p1.getExpressionKind() == 79) && (((Literal)p1).isString())) {
			return inLineCollections(((Literal)p1).getCharacters());
		}
		
		return null;
	}

	private SchemaType getSchemaType(String namespace, String typeName) throws XQueryException {
		assert extractorMetaData != null;
		// The namespace is converted to the form used for schema lookup. The asserts only run when
		// assertions are enabled.
		PreparedSchema schema = extractorMetaData.getSchema(SchemaManager.saxon2ddtekNamespace(namespace));
		assert schema != null;
		return Schema.getType(schema, typeName);
	}

	// Recomputes the types on a clone and checks that they agree with the current ones.
	private boolean checkInlinedCollectionTypes(Expression expr) throws XQueryException {
		// The types are recomputed on a clone so the original expression's types stay as they are
		// for the comparison.
		Expression typedClone = expr.cloneExpression();
		typedClone.accept(resetXQTypeVisitor);
		nvu.getExprType(typedClone);
		return expr.equalsExpression(typedClone, false, true);
	}

	private Expression inlineFunctionCall(FunctionCall fcall)
	throws XQueryException {
		
		// Built-in functions are never inlined.
		if (fcall.isBuiltInFunction()) return null;

		// If static context is not set then fail inlining.
		FunctionDecl xqfDecl = null;
		
		if (this.staticContext != null) {
			FunctionDecl[] xqfDecls = this.staticContext.getFunction(fcall.getName(), fcall.nrOfArguments());
			// Only the first declaration found for this name and arity is used.
			if (xqfDecls != null) xqfDecl = xqfDecls[0];
		}
		
		// External functions have no body to copy. Recursive ones are rejected so inlining cannot
		// repeat without end.
		if (xqfDecl == null || xqfDecl.isExternal() || xqfDecl.isRecursive()) return null;

		// Construct a clone of the function body
		//------------------------------------------------
		Expr xqfBody = new Expr(DefaultExpressionList.create(xqfDecl.getBody()));
		
		// Global variables are inlined into the body before it is cloned, so parameter
		// substitution works on the expanded form.
		changed = this.inlineGlobalVars(xqfBody); 		// inline global variables referred in the body

		// The first item of the body is cloned and given unique ids, so the declaration's own body
		// stays unchanged for other call sites.
		Expression expectedReturnExpr = cloneAndMakeUnique(xqfBody.getSequence().get(0));
		
		ExpressionList formalParameterExpr = xqfDecl.hasParameters() ? xqfDecl.getParameters() : null;
		ExpressionList fcallArgs = fcall.hasArguments() ? fcall.getArguments() : null;
		
		assert !(formalParameterExpr != null || fcallArgs != null) || formalParameterExpr.size() == fcallArgs.size();
		
		if (formalParameterExpr == null || (formalParameterExpr.size() == 0)) {
			// continue
		} else {
			for (int i = 0; i < formalParameterExpr.size(); i++) {
				// Every argument is checked before any substitution, so a rejected argument
				// returns null with no partly substituted body. An argument qualifies only if
				// assignExprId reports exactly one match and it does not depend on the context
				// item.
				int matchedVarRefCount = assignExprId(fcallArgs.get(i), 1);
				if ((matchedVarRefCount != 1) || nvu.dependsOnContext(fcallArgs.get(i), true)) {
					return null;
				}
			}

			// Iterate through the formal parameters and substitute the expression refered in each argument in for all instances of the variable in the function body.
			//
			for (int i = 0; i < formalParameterExpr.size(); i++) {
				Param param = (Param)formalParameterExpr.get(i);
				final VarName vn = param.getName();
				
				// Parameters are substituted one after another, each pass working on the result of
				// the previous one.
				expectedReturnExpr = new SubstituteVarNameVisitor(vn, fcallArgs.get(i), this).substitute(expectedReturnExpr);
			}						
		}

		// Types cached on the body before substitution may not hold for the arguments, so they are
		// cleared here.
		expectedReturnExpr.accept(this.resetXQTypeVisitor);
		
		// Node data from the call site is carried over to the expression that replaces it.
		this.nvu.copyNodes(fcall, expectedReturnExpr);
		
		return expectedReturnExpr;
	}		

	// treat as T: the operand takes over the type of the treat expression
	private Expression normalizeTreatExpr(TreatExpr expr) throws XQueryException {
		// The treat check itself is dropped, and the operand carries the declared type in its
		// place.
		expr.getExpression().setXQType(nvu.getExprType(expr));
		return expr.getExpression();
	}

	/**
	 * Rules are tried in the order written and the first match returns. If nothing matches, the
	 * result of mergeXmlQueries is returned.
	 */
	private Expression normalizeAndExpr(AndExpr expr) throws XQueryException {
		if (expr instanceof Expression) {
			AndExpr subject = expr;
			// fn:true() and B ==> B
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_FnTrue(lhs)) {
					if (1 == 1) {
						// effectiveBoolean returns null when it has no rewrite, and the bare
						// operand is kept instead.
						Expression ebv = effectiveBoolean(rhs, false, isNullSensitiveFnBoolean(expr));
						return ebv != null ? ebv : rhs;
					}
				}
			}
			// A and fn:true() ==> A
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_FnTrue(rhs) && 1 == 1) {
					Expression ebv = effectiveBoolean(lhs, false, isNullSensitiveFnBoolean(expr));
					return ebv != null ? ebv : lhs;
				}
			}
			// A and fn:false() ==> fn:false()
			if (tom_is_fun_sym_AndExpr(subject)) {
				// The return value is discarded; only the right operand is tested.
				tom_get_slot_AndExpr_lhs(subject);
				if (tom_is_fun_sym_FnFalse(tom_get_slot_AndExpr_rhs(subject)) && 1 == 1) {
					return tom_make_FnFalse();
				}
			}
			// fn:false() and B ==> fn:false()
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_FnFalse(lhs) && 1 == 1) {
					return tom_make_FnFalse();
				}
			}
			// fn:exists(C) and B ==> B when B (or the sibling in the enclosing and) already implies fn:exists(C)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_FnExists(lhs)) {
					tom_get_slot_FnExists_arg(lhs);
					Expression exists = lhs;
					Expression other = rhs;
					if (1 == 1) {
						// The operand's own predicate is tried first, then the sibling in the
						// enclosing and.
						if (predIncludesFnExistsOnCol(other, (FunctionCall) exists)) {
							return other;
						}
						Expression parent = expr.getParent();
						// Only the immediate parent is examined: the break below runs after the
						// first Expression ancestor, whether or not it is an and. The expr ==
						// tests are identity checks, so expr must be that parent's direct operand.
						while (parent != null) {
							if (parent instanceof Expression) {
								Expression ancestor = parent;
								if (tom_is_fun_sym_AndExpr(ancestor)) {
									Expression ancestorLhs = tom_get_slot_AndExpr_lhs(ancestor);
									Expression ancestorRhs = tom_get_slot_AndExpr_rhs(ancestor);
									if (1 == 1) {
										if (expr == ancestorLhs
												&& predIncludesFnExistsOnCol(ancestorRhs, (FunctionCall) exists)) {
											return other;
										}
										if (expr == ancestorRhs
												&& predIncludesFnExistsOnCol(ancestorLhs, (FunctionCall) exists)) {
											return other;
										}
										parent = parent.getParent();
									}
								}
								if (1 == 1) {
									break;
								}
							}
						}
					}
				}
			}
			// A and fn:exists(C) ==> A when A (or the sibling in the enclosing and) already implies fn:exists(C)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				Expression other = lhs;
				if (tom_is_fun_sym_FnExists(rhs)) {
					tom_get_slot_FnExists_arg(rhs);
					Expression exists = rhs;
					if (1 == 1) {
						if (predIncludesFnExistsOnCol(other, (FunctionCall) exists)) {
							return other;
						}
						Expression parent = expr.getParent();
						while (parent != null) {
							if (parent instanceof Expression) {
								Expression ancestor = parent;
								if (tom_is_fun_sym_AndExpr(ancestor)) {
									Expression ancestorLhs = tom_get_slot_AndExpr_lhs(ancestor);
									Expression ancestorRhs = tom_get_slot_AndExpr_rhs(ancestor);
									if (1 == 1) {
										if (expr == ancestorLhs
												&& predIncludesFnExistsOnCol(ancestorRhs, (FunctionCall) exists)) {
											return other;
										}
										if (expr == ancestorRhs
												&& predIncludesFnExistsOnCol(ancestorLhs, (FunctionCall) exists)) {
											return other;
										}
										parent = parent.getParent();
									}
								}
								if (1 == 1) {
									break;
								}
							}
						}
					}
				}
			}
			// A and (A and B) ==> (A and B)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_AndExpr(rhs)) {
					Expression innerLhs = tom_get_slot_AndExpr_lhs(rhs);
					Expression innerRhs = tom_get_slot_AndExpr_rhs(rhs);
					if (1 == 1
							&& (lhs.equalsExpression(innerLhs) || lhs.equalsExpression(innerRhs))) {
						return rhs;
					}
				}
			}
			// (A and B) and A ==> (A and B)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_AndExpr(lhs)) {
					Expression innerLhs = tom_get_slot_AndExpr_lhs(lhs);
					Expression innerRhs = tom_get_slot_AndExpr_rhs(lhs);
					if (1 == 1
							&& (rhs.equalsExpression(innerLhs) || rhs.equalsExpression(innerRhs))) {
						return lhs;
					}
				}
			}
			// A and (A or B) ==> A
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_OrExpr(rhs)) {
					Expression innerLhs = tom_get_slot_OrExpr_leftHandSide(rhs);
					Expression innerRhs = tom_get_slot_OrExpr_rightHandSide(rhs);
					if (1 == 1
							&& (lhs.equalsExpression(innerLhs) || lhs.equalsExpression(innerRhs))) {
						return lhs;
					}
				}
			}
			// (A or B) and A ==> A
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_OrExpr(lhs)) {
					Expression innerLhs = tom_get_slot_OrExpr_leftHandSide(lhs);
					Expression innerRhs = tom_get_slot_OrExpr_rightHandSide(lhs);
					if (1 == 1
							&& (rhs.equalsExpression(innerLhs) || rhs.equalsExpression(innerRhs))) {
						return rhs;
					}
				}
			}
			// Reduce both operands to their effective boolean value; A and A ==> A
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (1 == 1) {
					// Null-sensitivity is off here, unlike the single-operand rules. When either
					// side reduces, the node is changed in place and returned. A and A is only
					// tested when neither side reduces.
					Expression lhsEbv = effectiveBoolean(lhs, false, false);
					Expression rhsEbv = effectiveBoolean(rhs, false, false);
					if (lhsEbv != null || rhsEbv != null) {
						expr.setLeftHandSide(lhsEbv != null ? lhsEbv : lhs);
						expr.setRightHandSide(rhsEbv != null ? rhsEbv : rhs);
						return expr;
					}
					if (lhs.equalsExpression(rhs)) {
						Expression ebv = effectiveBoolean(lhs, false, isNullSensitiveFnBoolean(expr));
						return ebv != null ? ebv : lhs;
					}
				}
			}
			// (string-length(X) op1 0) and (X op2 "s") ==> X op2 "s" for a non-empty "s" (op1 = 201, op2 = 200)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_ComparisonExpr(lhs)) {
					Expression lengthExpr = tom_get_slot_ComparisonExpr_leftHandSide(lhs);
					int lengthOperator = tom_get_slot_ComparisonExpr_operator(lhs);
					Expression zero = tom_get_slot_ComparisonExpr_rightHandSide(lhs);
					if (tom_is_fun_sym_FnStringLength(lengthExpr)) {
						Expression lengthArg = tom_get_slot_FnStringLength_arg1(lengthExpr);
						if (tom_is_fun_sym_LiteralInteger(zero)
								&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(zero))
								&& tom_is_fun_sym_ComparisonExpr(rhs)) {
							Expression compared = tom_get_slot_ComparisonExpr_leftHandSide(rhs);
							int compareOperator = tom_get_slot_ComparisonExpr_operator(rhs);
							Expression literal = tom_get_slot_ComparisonExpr_rightHandSide(rhs);
							if (tom_is_fun_sym_LiteralString(literal)) {
								tom_get_slot_LiteralString_value(literal);
								// The operator codes must be exactly 201 on the length test and
								// 200 on the comparison. Only a non-empty literal qualifies; with
								// an empty one the length test is kept.
								if (1 == 1 && lengthOperator == 201 && compareOperator == 200
										&& ((Literal) literal).getCharacters().length() != 0
										&& lengthArg.equalsExpression(compared)) {
									// A new comparison is built from lengthArg. It stands in for
									// the compared operand, which equalsExpression has shown to be
									// equal.
									return tom_make_ComparisonExpr(lengthArg, compareOperator, literal);
								}
							}
						}
					}
				}
			}
			// (X op2 "s") and (string-length(X) op1 0) ==> X op2 "s" for a non-empty "s" (op1 = 201, op2 = 200)
			if (tom_is_fun_sym_AndExpr(subject)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(subject);
				Expression rhs = tom_get_slot_AndExpr_rhs(subject);
				if (tom_is_fun_sym_ComparisonExpr(lhs)) {
					Expression compared = tom_get_slot_ComparisonExpr_leftHandSide(lhs);
					int compareOperator = tom_get_slot_ComparisonExpr_operator(lhs);
					Expression literal = tom_get_slot_ComparisonExpr_rightHandSide(lhs);
					if (tom_is_fun_sym_LiteralString(literal)) {
						tom_get_slot_LiteralString_value(literal);
						if (tom_is_fun_sym_ComparisonExpr(rhs)) {
							Expression lengthExpr = tom_get_slot_ComparisonExpr_leftHandSide(rhs);
							int lengthOperator = tom_get_slot_ComparisonExpr_operator(rhs);
							Expression zero = tom_get_slot_ComparisonExpr_rightHandSide(rhs);
							if (tom_is_fun_sym_FnStringLength(lengthExpr)) {
								Expression lengthArg = tom_get_slot_FnStringLength_arg1(lengthExpr);
								if (tom_is_fun_sym_LiteralInteger(zero)
										&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(zero))
										&& 1 == 1 && lengthOperator == 201 && compareOperator == 200
										&& ((Literal) literal).getCharacters().length() != 0
										&& lengthArg.equalsExpression(compared)) {
									return tom_make_ComparisonExpr(lengthArg, compareOperator, literal);
								}
							}
						}
					}
				}
			}
		}
		// Reached only when no rewrite above applied.
		return nvu.mergeXmlQueries(expr);
	}

	private Expression normalizeOrExpr(OrExpr expr) throws XQueryException {
		if (expr instanceof Expression) {
			OrExpr subject = expr;
			// fn:true() or B ==> fn:true()
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_FnTrue(lhs) && 1 == 1) {
					return tom_make_FnTrue();
				}
			}
			// A or fn:true() ==> fn:true()
			if (tom_is_fun_sym_OrExpr(subject)) {
				tom_get_slot_OrExpr_leftHandSide(subject);
				if (tom_is_fun_sym_FnTrue(tom_get_slot_OrExpr_rightHandSide(subject)) && 1 == 1) {
					return tom_make_FnTrue();
				}
			}
			// A or fn:false() ==> A
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_FnFalse(rhs) && 1 == 1) {
					// An XML query operand is returned as is, without an effective-boolean
					// wrapper.
					if (nvu.isXMLQuery(lhs)) {
						return lhs;
					}
					Expression ebv = effectiveBoolean(lhs, false, isNullSensitiveFnBoolean(expr));
					return ebv != null ? ebv : lhs;
				}
			}
			// fn:false() or B ==> B
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_FnFalse(lhs)) {
					if (1 == 1) {
						if (nvu.isXMLQuery(rhs)) {
							return rhs;
						}
						Expression ebv = effectiveBoolean(rhs, false, isNullSensitiveFnBoolean(expr));
						return ebv != null ? ebv : rhs;
					}
				}
			}
			// A or (A and B) ==> A
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				// Absorption uses structural equality, so A must match an inner operand in full.
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_AndExpr(rhs)) {
					Expression innerLhs = tom_get_slot_AndExpr_lhs(rhs);
					Expression innerRhs = tom_get_slot_AndExpr_rhs(rhs);
					if (1 == 1
							&& (lhs.equalsExpression(innerLhs) || lhs.equalsExpression(innerRhs))) {
						return lhs;
					}
				}
			}
			// (A and B) or A ==> A
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_AndExpr(lhs)) {
					Expression innerLhs = tom_get_slot_AndExpr_lhs(lhs);
					Expression innerRhs = tom_get_slot_AndExpr_rhs(lhs);
					if (1 == 1
							&& (rhs.equalsExpression(innerLhs) || rhs.equalsExpression(innerRhs))) {
						return rhs;
					}
				}
			}
			// A or (A or B) ==> (A or B)
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_OrExpr(rhs)) {
					Expression innerLhs = tom_get_slot_OrExpr_leftHandSide(rhs);
					Expression innerRhs = tom_get_slot_OrExpr_rightHandSide(rhs);
					if (1 == 1
							&& (lhs.equalsExpression(innerLhs) || lhs.equalsExpression(innerRhs))) {
						return rhs;
					}
				}
			}
			// (A or B) or A ==> (A or B)
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (tom_is_fun_sym_OrExpr(lhs)) {
					Expression innerLhs = tom_get_slot_OrExpr_leftHandSide(lhs);
					Expression innerRhs = tom_get_slot_OrExpr_rightHandSide(lhs);
					if (1 == 1
							&& (rhs.equalsExpression(innerLhs) || rhs.equalsExpression(innerRhs))) {
						return lhs;
					}
				}
			}
			// Reduce both operands to their effective boolean value; A or A ==> A
			if (tom_is_fun_sym_OrExpr(subject)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(subject);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(subject);
				if (1 == 1) {
					Expression lhsEbv = effectiveBoolean(lhs, false, false);
					Expression rhsEbv = effectiveBoolean(rhs, false, false);
					if (lhsEbv != null || rhsEbv != null) {
						expr.setLeftHandSide(lhsEbv != null ? lhsEbv : lhs);
						expr.setRightHandSide(rhsEbv != null ? rhsEbv : rhs);
						return expr;
					}
					if (lhs.equalsExpression(rhs)) {
						Expression ebv = effectiveBoolean(lhs, false, isNullSensitiveFnBoolean(expr));
						return ebv != null ? ebv : lhs;
					}
				}
			}
		}
		return nvu.mergeXmlQueries(expr);
	}
}
