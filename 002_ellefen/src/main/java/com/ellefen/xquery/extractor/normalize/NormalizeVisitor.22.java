package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    StaticContext staticContext = null;

    protected AllExpressionVisitor resetXQTypeVisitor = null;

    protected AllExpressionVisitor setTryNormalizationVisitor = null;

    private AssignExprId assignExprId = null;

    private boolean retypeNormalized;

    private boolean retryNormalized;

    // when false, a normalized expression is also set as the substitute expression
    private boolean localNormalizeOptimization;

    protected boolean isUpdatingQuery;

    protected NormalizeVisitorUtil nvu;

    /**
     * Reports whether etf is statically known to yield xs:string. Anything not matched below
     * yields false. A null etf skips every test and reaches the assert, and returns false when
     * assertions are off.
     */
    boolean isStringFromExpr(Expression etf) {
        if (etf instanceof Expression) {
            if (tom_is_fun_sym_Literal(etf)) {
                if (tom_get_slot_Literal_type(etf) == 1703) {
                    return true;
                }
                return false;
            }
            // An SaXmlQuery is judged by its first argument only.
            if (tom_is_fun_sym_SaXmlQuery(etf)) {
                Expression q_value_expr = tom_get_slot_SaXmlQuery_arg1(etf);
                return isStringFromExpr(q_value_expr);
            }
            if (tom_is_fun_sym_CastExpr(etf)) {
                Expression single_type = tom_get_slot_CastExpr_singleType(etf);
                QName qName = ((SingleType) single_type).getAtomicType().getName();
                if (qName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && qName.getLocalPart().equals("string")) {
                    return true;
                }
                else {
                    return false;
                }
            }
            if (tom_is_fun_sym_FunctionCall(etf)) {
                // Only the first declaration returned for the name is consulted, whatever the
                // call's arity.
                FunctionDecl[] decls = staticContext.getFunction(((FunctionCall) etf).getName());
                if (decls != null) {
                    FunctionDecl decl = decls[0];
                    assert decl != null;
                    SequenceType st = decl.getResultType();
                    // A declared function with no result type returns false here, before the
                    // QN_COL test below is reached.
                    if (st == null) return false;
                    Expression itemType = st.getItemType();
                    if (itemType.getExpressionKind() == 3 &&
                        ((AtomicType) itemType).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                        ((AtomicType) itemType).getName().getLocalPart().equals("string")) {
                        return true;
                    }
                }
                // For QN_COL the fourth argument must be a Literal holding an integer. A missing
                // argument, a non-Literal or non-numeric text throws instead of returning false.
                if (((FunctionCall) etf).getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
                    if (Integer.parseInt(((Literal) (((FunctionCall) etf).getArguments().get(3))).getCharacters()) == 2) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            if (tom_is_fun_sym_FLWORExpr(etf)) {
                Expression r_ret = tom_get_slot_FLWORExpr_returnExpr(etf);
                return isStringFromExpr(r_ret);
            }
            if (tom_is_fun_sym_EmptyExpr(etf)) {
                return false;
            }
            // Every member of the sequence must be a string. An empty sequence passes, so ()
            // counts as a string here.
            if (tom_is_fun_sym_Expr(etf)) {
                ExpressionList result_exprs = tom_get_slot_Expr_sequence(etf);
                if (result_exprs instanceof ExpressionList && tom_is_fun_sym_ExpressionList(result_exprs)) {
                    for (ExpressionList rest = result_exprs; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                        Expression result_expr = tom_get_head_ExpressionList_jtExpressionList(rest);
                        if (!isStringFromExpr(result_expr)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            if (tom_is_fun_sym_VarName(etf)) {
                VarDecl vd = ((VarName) etf).getVariableDeclaration();
                // An external variable is judged by its declared item type. A bound variable is
                // judged by following its initializing expression.
                if (vd != null && vd.isExternal()) {
                    Expression typeDecl = vd.getTypeDeclaration().getItemType();
                    if (typeDecl.getExpressionKind() == 3 &&
                        ((AtomicType) typeDecl).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                        ((AtomicType) typeDecl).getName().getLocalPart().equals("string")) {
                        return true;
                    }
                }
                else if (vd != null && vd.getExpression() != null) {
                    return isStringFromExpr(vd.getExpression());
                }
            }
            return false;
        }
        assert false; // Should have matched above
        return false;
    }

    /**
     * Reports whether etf is statically known to yield xs:untypedAtomic. Like isStringFromExpr,
     * unmatched shapes yield false.
     */
    boolean isXdtUntypedAtomicFromExpr(Expression etf) {
        if (etf instanceof Expression) {
            if (tom_is_fun_sym_SaXmlQuery(etf)) {
                Expression q_value_expr = tom_get_slot_SaXmlQuery_arg1(etf);
                return isXdtUntypedAtomicFromExpr(q_value_expr);
            }
            if (tom_is_fun_sym_FunctionCall(etf)) {
                FunctionDecl[] decls = staticContext.getFunction(((FunctionCall) etf).getName());
                if (decls != null) {
                    FunctionDecl decl = decls[0];
                    assert decl != null;
                    // QN_I2AV counts as untypedAtomic regardless of its declared result type.
                    if (decl.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV)) {
                        return true;
                    }
                    // Other functions in the sa_uri namespace never count through their declared
                    // type.
                    if (!decl.getName().getNamespaceURI().equals(sa_uri)) {
                        SequenceType st = decl.getResultType();
                        if (st == null) return false;
                        Expression itemType = st.getItemType();
                        if (itemType != null && itemType.getExpressionKind() == 3 &&
                            ((AtomicType) itemType).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                            ((AtomicType) itemType).getName().getLocalPart().equals("untypedAtomic")) {
                            return true;
                        }
                    }
                }
            }
            if (tom_is_fun_sym_FLWORExpr(etf)) {
                Expression r_ret = tom_get_slot_FLWORExpr_returnExpr(etf);
                return isXdtUntypedAtomicFromExpr(r_ret);
            }
            if (tom_is_fun_sym_VarName(etf)) {
                VarDecl vd = ((VarName) etf).getVariableDeclaration();
                if (vd != null && vd.isExternal()) {
                    Expression typeDecl = vd.getTypeDeclaration().getItemType();
                    if (typeDecl.getExpressionKind() == 3 &&
                        ((AtomicType) typeDecl).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                        ((AtomicType) typeDecl).getName().getLocalPart().equals("untypedAtomic")) {
                        return true;
                    }
                }
                else if (vd != null && vd.getExpression() != null) {
                    return isXdtUntypedAtomicFromExpr(vd.getExpression());
                }
            }
            return false;
        }
        assert false; // Should have matched above
        return false;
    }

    /**
     * Accepts mixed sequences: ("a", an untypedAtomic value) passes here, though isStringFromExpr
     * would reject it. An empty sequence passes.
     */
    boolean isStringOrUntypedFromExpr(Expression etf) {
        if (etf instanceof Expression) {
            if (tom_is_fun_sym_FLWORExpr(etf)) {
                Expression q_return = tom_get_slot_FLWORExpr_returnExpr(etf);
                return isStringOrUntypedFromExpr(q_return);
            }
            if (tom_is_fun_sym_Expr(etf)) {
                ExpressionList result_exprs = tom_get_slot_Expr_sequence(etf);
                if (result_exprs instanceof ExpressionList && tom_is_fun_sym_ExpressionList(result_exprs)) {
                    for (ExpressionList rest = result_exprs; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                        Expression result_expr = tom_get_head_ExpressionList_jtExpressionList(rest);
                        if (!isStringOrUntypedFromExpr(result_expr)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return isStringFromExpr(etf) || isXdtUntypedAtomicFromExpr(etf);
        }
        assert false; // Should have matched above
        return false;
    }

    /**
     * Returns the rewritten expression, or null when neither rewrite applies.
     */
    private Expression evalExtVarInstance (FunctionCall fun_sym) throws XQueryException {
        Expression newExpr = null;
        // Kind 30 is cast to FLWORExpr below, and a second argument is then read without a size
        // check.
        if(fun_sym.getArguments() != null && fun_sym.getArguments().get(0).getExpressionKind() == 30) {
              
            FLWORExpr flworExpr = (FLWORExpr)fun_sym.getArguments().get(0);
            Expression rightExpr =  fun_sym.getArguments().get(1);
            Expression whereClause = flworExpr.getWhereClause();
            if(whereClause != null && whereClause.getExpressionKind() == 18) { 
                ComparisonExpr compExpr = (ComparisonExpr) whereClause;
                if(compExpr.getOperator() == 200) {                        
                   // Only the left side is rewritten when both sides qualify. The extKeyVal name
                   // is matched by local part only. The FLWOR is changed in place and returned.
                   if(compExpr.getLeftHandSide().getExpressionKind() == 32 && ((FunctionCall)(compExpr.getLeftHandSide())).getName().getLocalPart().equals("extKeyVal")) {
                        ExpressionList exprList = DefaultExpressionList.create(compExpr.getLeftHandSide(), rightExpr);
                        compExpr.setLeftHandSide(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), exprList));
                        newExpr = flworExpr;
                    }
                    else if(compExpr.getRightHandSide().getExpressionKind() == 32 && ((FunctionCall)(compExpr.getRightHandSide())).getName().getLocalPart().equals("extKeyVal")) {                            
                        ExpressionList exprList = DefaultExpressionList.create(compExpr.getRightHandSide(), rightExpr);
                        compExpr.setRightHandSide(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), exprList));
                        newExpr = flworExpr;
                    }
                }
            }
        }
        // otherwise enclose this call in a new FLWORExpr
        if(newExpr == null) {
            // Only quantifier results 2 and 3 get wrapped. Any other result leaves newExpr null.
            int typeRes = nvu.exprQuantifier(fun_sym);
            if (typeRes == 3 || typeRes == 2) {
                Expression parent = fun_sym.getParent();
                Expression grandParent = parent != null ? parent.getParent() : null;
                // No wrapper is added when the call is already the bound expression of a for
                // variable in a FLWOR, or of a VarDecl whose grandparent has kind 56.
                if(parent == null || grandParent == null ||
                        !(parent.getExpressionKind() == 70 &&
                            ((grandParent.getExpressionKind() == 30 && ((VarDecl) parent).isFor()) || grandParent.getExpressionKind() == 56))) {
                
                      // A fresh name from vng keeps the new variable from capturing or shadowing a
                      // user variable.
                      VarDecl varDecl0 = (VarDecl) tom_make_VarDecl(2301, tom_make_QName(null, vng.newVarName(), null), null, fun_sym);
                      VarName varName = varDecl0.createVarName();
                      newExpr = tom_make_FLWORExpr(tom_cons_list_ExpressionList(varDecl0, tom_empty_list_ExpressionList()), null, null, varName);
                }
            }  
        }
        return newExpr;
    }


    /**
     * Returns null unless fun_sym is a QN_PKNODE call with an argument of kind 15, 29, 30 or 34.
     * Kinds 29, 30 and 34 push the call inward, and the argument is changed in place.
     */
    private Expression evalPknode (FunctionCall fun_sym) throws XQueryException {
        Expression newExpr = null;
        if(!fun_sym.getName().equalsIgnorePrefix(SqlConstants.QN_PKNODE)) {
            return newExpr;
        }
        ExpressionList exprList = fun_sym.getArguments();
        // Exactly one argument is expected. Only get(0) is read.
        assert exprList.size() == 1;
        switch (exprList.get(0).getExpressionKind()) {
                //a row node element constructor is kept, only its content is dropped
            case 15:{
                CompElemConstructor elemConstructor = (CompElemConstructor)exprList.get(0);
                ExprId exprId = (ExprId)elemConstructor.getNormalizationContext();
                assert exprId != null && exprId.isCollectionRowNodeId(): "argument of ellefen-sql:pknode() must be row node element with nodeid";
                // The constructor keeps its row node id but loses its content, so it reduces to
                // identity.
                elemConstructor.setExpression(null); // delete content after row node id
                newExpr = elemConstructor;
                break;
            }
            //push the ellefen-sql:pknode() function call to the branches of the statement
            case 29:{
                // pknode((a, b)) becomes (pknode(a), pknode(b)), one call per member, in the
                // original order.
                ExpressionList sList = ((Expr)exprList.get(0)).getSequence();
                ExpressionList exprList2 = new DefaultExpressionList();
                ExpressionIterator it = sList.iterator();
                while(it.hasNext()) {
                    Expression expr = it.next();
                    ExpressionList exprList3 = new DefaultExpressionList();
                    FunctionCall resultFCall = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_PKNODE), exprList3);
                    exprList3.add(expr);
                    exprList2.add(resultFCall);
                }
                newExpr = new Expr(exprList2);
                    
                break;
            }
        
            case 30: {
                FLWORExpr flworExpr = (FLWORExpr)exprList.get(0);
                ExpressionList exprList3 = new DefaultExpressionList();
                FunctionCall resultFCall = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_PKNODE), exprList3);
                // The call moves into the return clause. The for, let and where clauses are left
                // untouched.
                exprList3.add(flworExpr.getReturnExpression());
                flworExpr.setReturnExpression(resultFCall);
                newExpr = flworExpr;
                break;
            }
            case 34: {
                IfExpr ifExpr = (IfExpr)exprList.get(0);
                //deal with branches
                ExpressionList exprList3 = new DefaultExpressionList();
                FunctionCall resultFCall = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_PKNODE), exprList3);
                // Both branches get their own call, so the condition itself is never wrapped.
                exprList3.add(ifExpr.getThenExpression());
                ifExpr.setThenExpression(resultFCall);
                     
                ExpressionList exprList4 = new DefaultExpressionList();
                FunctionCall resultFCall2 = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_PKNODE), exprList4);
                exprList4.add(ifExpr.getElseExpression());
                ifExpr.setElseExpression(resultFCall2);
                    
                newExpr = ifExpr;
                break;
            }
        }
        return newExpr;
    }

    /**
     * Only the first argument is examined.
     */
    private Expression evalDistinctDocOrder (FunctionCall fun_sym) throws XQueryException {
        Expression newExpr = fun_sym.getArguments().get(0);
        // An atomic or empty argument is returned as-is, with no ddo call around it.
        if (nvu.isAtomic(newExpr) || isEmpty(newExpr)) {
            return(newExpr);
        }
        else {
            // An id result of -1 makes the whole rewrite give up, which is signalled by returning
            // null.
            if (assignExprId(newExpr, 1) == -1) return (null);

            return new NormalizeDistinctDocOrder(this).normalizeDdo(fun_sym);
        }
    }

    /**
     * cast X as T becomes a call of the one-argument function named by T's type name, with X as
     * its argument.
     */
    private Expression normalizeCastExpr (CastExpr cExpr) {
        return FunctionDecl.createFunctionCall(staticContext.getFunction(cExpr.getSingleType().getAtomicType().getName(), 1),
                DefaultExpressionList.create(cExpr.getExpression()));
    }

    /**
     * Results: both operands empty gives (). One empty operand gives ddo of the other. Otherwise
     * both operands must get id 1 from assignExprId, or null is returned and no rewrite happens.
     */
    private Expression normalizeUnionExpr(UnionExpr fun_sym) throws XQueryException {
        FunctionDecl[] decls = staticContext.getFunction(SqlConstants.QN_DDO);
        assert decls != null;
        if (fun_sym != null && tom_is_fun_sym_UnionExpr(fun_sym)) {
            Expression left_arg = tom_get_slot_UnionExpr_leftHandSide(fun_sym);
            Expression right_arg = tom_get_slot_UnionExpr_rightHandSide(fun_sym);
            if (tom_is_fun_sym_EmptyExpr(left_arg) &&     
                tom_is_fun_sym_EmptyExpr(right_arg)) 
                   return tom_make_EmptyExpr();
               else if (tom_is_fun_sym_EmptyExpr(right_arg)) 
                   // return (DDO (expr))
                return FunctionDecl.createFunctionCall(decls, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(left_arg,
                        tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
               else if (tom_is_fun_sym_EmptyExpr(left_arg))
                   //return (DDO (expr))
                return FunctionDecl.createFunctionCall(decls, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(right_arg,
                        tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
               else {
                  // Both operands are assigned ids before the result is tested, so neither call is
                  // skipped.
                  int en_l = assignExprId(left_arg, 1);
                  boolean b_l = (en_l == 1);
                  boolean b_r = (assignExprId(right_arg, 1) == 1);
                  if (b_l && b_r) {
                        //return (DDO (expr))
                      return evalDistinctDocOrder
                          (FunctionDecl.createFunctionCall(decls, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(left_arg,
                                  tom_cons_list_ExpressionList(right_arg, tom_empty_list_ExpressionList()))), tom_empty_list_ExpressionList())));
                  }
                  else return null;
              }
        }
        assert false; // Should have matched above
        return null;
    }
    
       /**
        * Rewrites L op R as ddo(for $l in L where F return $l). F is exists(for $r in R where $l
        * cmp $r return $r) for operator 900, and not(exists(...)) otherwise. The comparison uses
        * operator 400.
        */
       private Expression normalizeIntersectExceptExpr(IntersectExceptExpr ie_ex_expr) throws XQueryException {
        // strategy : returns distinct doc order
           
        // declare variable for $l,$r
        String var1Name = vng.newVarName();
        // Both names come from vng, so neither can clash with names in the operands.
        String var2Name = vng.newVarName();
        VarDecl varDecl1 = (VarDecl) tom_make_VarDecl(2301, tom_make_QName(null, var1Name, null), null, ie_ex_expr.getLeftHandSide());
        VarDecl varDecl2 = (VarDecl) tom_make_VarDecl(2301, tom_make_QName(null, var2Name, null), null, ie_ex_expr.getRightHandSide());
        
        Expression ne_is = tom_make_ComparisonExpr(varDecl1.createVarName(), 400, varDecl2.createVarName());
        // The new comparison takes the original line and column, so errors raised from it point at
        // the source expression.
        ne_is.copyLineColumnNumbering(ie_ex_expr);
        
        // R is placed inside the outer loop, so it is evaluated once per left item.
        FLWORExpr flworInner = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(varDecl2, tom_empty_list_ExpressionList()), ne_is, null, varDecl2.createVarName());
        Expression exFlworInner= null;
           if (ie_ex_expr.getOperator() == 900) 
               exFlworInner = tom_make_FnExists(flworInner);
           else
               exFlworInner = tom_make_FnNot(tom_make_FnExists(flworInner));
        FLWORExpr flworOut = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(varDecl1, tom_empty_list_ExpressionList()), exFlworInner, null, varDecl1.createVarName());

        return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_DDO), tom_cons_list_ExpressionList(flworOut, tom_empty_list_ExpressionList()));
       
       }

       /**
        * Associate with the NormalizeVisitorUtil the newExpr and oldExpr.
        * newExpr is the result of normalizing oldExpr.
        */
       void exprWasNormalized(Expression oldExpr, Expression parentExpr, XQType expType, Expression newExpr) throws XQueryException {
           
           // With a null oldExpr no parent is updated. newExpr must never be null.
           if (oldExpr != null) {
               nvu.hookUpInParent(oldExpr, parentExpr, newExpr);
               // An updating result marks both the replaced node and the whole query as updating.
               // isUpdatingQuery is never cleared here.
               if (newExpr.isUpdating()) {
                   oldExpr.setUpdating(true);
                   isUpdatingQuery = true;
               }
           }
           
           if (localNormalizeOptimization == false) {
               setSubstituteExpression(newExpr);
           }
           
           // Types and retry flags are reset before the visitors below run, so the visitors see
           // the reset state.
           nvu.resetTryNormAndXQType(null, oldExpr, parentExpr, expType, newExpr);

           // Both visitors walk the whole new subtree, not just its root.
           if (retryNormalized == true) {
               newExpr.accept(setTryNormalizationVisitor);
           }
           if (retypeNormalized == true) {
               newExpr.accept(resetXQTypeVisitor);
           }
       }

}
