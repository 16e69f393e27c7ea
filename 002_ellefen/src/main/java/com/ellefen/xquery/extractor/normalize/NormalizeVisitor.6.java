package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
    /**
     * Used to look up the xs constructor functions for casting untyped operands.
     */
    StaticContext staticContext = null;
    private AssignExprId assignExprId = null;

    /**
     * Supplies the type checks and the built-in type lookups used when casting comparison
     * operands.
     */
    protected NormalizeVisitorUtil nvu;

    /**
     * Reports whether the parent only needs the effective boolean value of node. The parent is
     * read without a null check, so node must have a parent.
     */
    private boolean onlyEffectiveBooleanNeeded(Expression node)
    {
        Expression parent = node.getParent();
        switch(parent.getExpressionKind())
        {
            case 1:
                return true;
            case 6:
                {
                    // AxisStep: only when node is a predicate
                    AxisStep axisParent = (AxisStep)parent;
                    // Only a predicate of the step qualifies. Anything else under an AxisStep
                    // needs the actual value.
                    return axisParent.getPredicates().contains(node);
                }
            case 29:
                // This kind passes the question on upward, so the answer depends on where the
                // parent itself sits.
                return onlyEffectiveBooleanNeeded(parent);

            case 30:
                FLWORExpr flworParent = (FLWORExpr)parent;
                // Only the where clause qualifies. The return clause and the other clauses need
                // the full value.
                return flworParent.getWhereClause() == node;
            case 45:
                return true;
        }
        return false;
    }
    
    /**
     * Builds a boolean test that both operand pairs match, joined by AND. In the first part, lhs
     * and rhs must compare equal, or both be empty, or one be empty while the other equals "". In
     * the second part, the lhs_ln and rhs_ln names must agree after dropping everything up to the
     * first ':' on whichever side has one. For example, "a:item" against "item" takes the only-lhs
     * branch, and substring-after("a:item", ":") gives "item", which matches. Every operand after
     * the first use is a fresh copy from cloneAndMakeUnique, because each subtree can appear only
     * once in the result.
     */
    private Expression genericQNameCompare(Expression lhs, Expression lhs_ln, Expression rhs, Expression rhs_ln)  throws XQueryException
    {
        int eqOp = 200;
        return
            tom_make_AndExpr(
                tom_make_OrExpr(
                    new ComparisonExpr(
                        lhs,
                        eqOp,
                        rhs),
                    // Both operands empty, or one empty and the other equal to "".
                    tom_make_OrExpr(
                        tom_make_AndExpr(
                            tom_make_FnEmpty(cloneAndMakeUnique(lhs)),
                            tom_make_FnEmpty(cloneAndMakeUnique(rhs))),
                        tom_make_OrExpr(
                            tom_make_AndExpr(
                                tom_make_FnEmpty(cloneAndMakeUnique(lhs)),
                                tom_make_ComparisonExpr(
                                    cloneAndMakeUnique(rhs),
                                    eqOp,
                                    tom_make_LiteralString(""))),
                            tom_make_AndExpr(
                                tom_make_FnEmpty(cloneAndMakeUnique(rhs)),
                                tom_make_ComparisonExpr(
                                    cloneAndMakeUnique(lhs),
                                    eqOp,
                                    tom_make_LiteralString("")))))),
                // Compare the names with any prefix removed.
                tom_make_OrExpr(
                    // Both operands have a prefix.
                    tom_make_AndExpr(
                        tom_make_AndExpr(
                            tom_make_FnContains(cloneAndMakeUnique(lhs_ln), tom_make_LiteralString(":")),
                            tom_make_FnContains(cloneAndMakeUnique(rhs_ln), tom_make_LiteralString(":"))),
                        tom_make_ComparisonExpr(
                            tom_make_FnSubStringAfter(
                                cloneAndMakeUnique(lhs_ln), 
                                tom_make_LiteralString(":")),
                            eqOp,
                            tom_make_FnSubStringAfter(
                                cloneAndMakeUnique(rhs_ln), 
                                tom_make_LiteralString(":")))),
                    tom_make_OrExpr(
                        // Only lhs has a prefix.
                        tom_make_AndExpr(
                            tom_make_AndExpr(
                                tom_make_FnContains(cloneAndMakeUnique(lhs_ln), tom_make_LiteralString(":")),
                                tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(rhs_ln), tom_make_LiteralString(":")))),
                            tom_make_ComparisonExpr(
                                tom_make_FnSubStringAfter(
                                    cloneAndMakeUnique(lhs_ln), 
                                    tom_make_LiteralString(":")),
                                eqOp,
                                cloneAndMakeUnique(rhs_ln))),
                        tom_make_OrExpr(
                            // Only rhs has a prefix.
                            tom_make_AndExpr(
                                tom_make_AndExpr(
                                    tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(lhs_ln), tom_make_LiteralString(":"))),
                                    tom_make_FnContains(cloneAndMakeUnique(rhs_ln), tom_make_LiteralString(":"))),
                                tom_make_ComparisonExpr(
                                    cloneAndMakeUnique(lhs_ln), 
                                    eqOp,
                                    tom_make_FnSubStringAfter(
                                        cloneAndMakeUnique(rhs_ln), 
                                        tom_make_LiteralString(":")))),
                            // Neither operand has a prefix.
                            tom_make_AndExpr(
                                tom_make_AndExpr(
                                    tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(lhs_ln), tom_make_LiteralString(":"))),
                                    tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(rhs_ln), tom_make_LiteralString(":")))),
                                tom_make_ComparisonExpr(
                                    cloneAndMakeUnique(lhs_ln),
                                    eqOp,
                                    cloneAndMakeUnique(rhs_ln)))))));
    }   
    
    /** 
     * Create appropriate XQuery value comparison expression (eq, ne, lt, gt...) or null
     */
    private Expression createValueCompFromGeneralComp(ComparisonExpr compExpr,
                                                      Expression              lhs,
                                                      boolean                 isLhsUntyped,
                                                      int                     valueCompOp,
                                                      Expression              rhs,
                                                      boolean                 isRhsUntyped)
        throws XQueryException
    {
        // The same node is rewritten in place and returned, so anyone already holding compExpr
        // sees the new operator and operands. The operands are set first, and the branches below
        // may then replace them with cast wrappers around the same lhs and rhs.
        compExpr.setTryNormalization( true );
        compExpr.setOperator( valueCompOp );
        compExpr.setLeftHandSide( lhs );
        compExpr.setRightHandSide( rhs );
    
        if( !isLhsUntyped && !isRhsUntyped )
            return compExpr;

        // When both sides are untyped, both are compared as strings.
        if( isLhsUntyped && isRhsUntyped )
        {
            compExpr.setLeftHandSide( tom_make_XsString( lhs ) );
            compExpr.setRightHandSide( tom_make_XsString( rhs ) );
            return compExpr;
        }// if( isLhsUntyped && isRhsUntyped )

        // When only one side is untyped, it is cast according to the other side's type. The typed
        // side is never wrapped.
        if( isLhsUntyped )
        {
            compExpr.setLeftHandSide( castUntypedGeneralComparisonArg( lhs, rhs ) );
            return compExpr;
        }// if( isLhsUntyped )

        if( isRhsUntyped )
        {
            compExpr.setRightHandSide( castUntypedGeneralComparisonArg( rhs, lhs ) );
            return compExpr;
        }// if( isRhsUntyped )

        if( !$assertionsOff )
            throw new AssertionError();
        return null;
    }


    /** 
     * Cast untyped argument in general comparison
     */
    private Expression castUntypedGeneralComparisonArg(Expression untypedExpr,
                                                       Expression otherExpr)
        throws XQueryException
    {
        Expression  castExpr;
        Expression resExpr;

        if( nvu.isStringOrUntypedAtomic(otherExpr) )
        {
            castExpr = tom_make_XsString( untypedExpr );
            resExpr = castExpr;
        }
        else if( nvu.isNumeric( otherExpr ) )
        {
            castExpr = tom_make_XsDouble( untypedExpr );
            resExpr = castExpr;
        }
        else
        {
            // get the type of other argument
            XQType otherXQType = nvu.getExprType(otherExpr);
            int builtInTypeId = nvu.getBaseBuiltInTypeId(otherXQType);
            if( !nvu.isSimpleAtomic( builtInTypeId ) ) {
                return untypedExpr;
            }
            // The local name comes from BuiltInType.asString and is combined with the XML Schema
            // namespace. The constructor function is then looked up in staticContext, so that
            // function must be declared there.
            String local = BuiltInType.asString( builtInTypeId, null, null );
            String ns = "http://www.w3.org/2001/XMLSchema";
            String prefix = "xs";

            QName funName = new QName(prefix, local, ns);
            castExpr = FunctionDecl.createFunctionCall(staticContext.getFunction(funName), DefaultExpressionList.create(untypedExpr));
            resExpr = castExpr;
        }

        return resExpr;
    }/* private Expression castUntypedGeneralComparisonArg(Expression untypedExpr,
                                                       Expression otherExpr) */


    /** 
     * map general comparison operation to value comparison operator 
     */
    protected int generalToValueCompOp(int opToChange) {
        switch(opToChange) {
            case 300 : opToChange = 200; break;
            case 301 : opToChange = 201; break;
            case 302 : opToChange = 202; break;
            case 303 : opToChange = 203; break;
            case 304 : opToChange = 204; break;
            case 305 : opToChange = 205; break;
            default : {
                if (!$assertionsOff)
                    throw new AssertionError();
                opToChange = -1;
            }
        }/*switch(opToChange)*/
        
        return opToChange;
    }/*protected int generalToValueCompOp(int opToChange)*/


    /**
     * Rewrites a node comparison so that each side can be handled on its own, or returns null when
     * no rewrite applies. The left side is examined first, and a FLWOR or sequence there returns
     * at once, so the right side is rewritten only when the left side is neither.
     */
    private Expression normalizeNodeComparisonExpr(ComparisonExpr comparisonExpr)  throws XQueryException {
        ExprId lhsId = null;
        ExprId rhsId = null;

        if(comparisonExpr instanceof Expression) {
            if(tom_is_fun_sym_ComparisonExpr(comparisonExpr)) {
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(comparisonExpr);
                int vop = tom_get_slot_ComparisonExpr_operator(comparisonExpr);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(comparisonExpr);
                if(1 == 1) {
                    if(lhs instanceof Expression) {
                        if(tom_is_fun_sym_FLWORExpr(lhs)) {
                            tom_get_slot_FLWORExpr_vars(lhs);
                            tom_get_slot_FLWORExpr_whereExpr(lhs);
                            tom_get_slot_FLWORExpr_orderby(lhs);
                            tom_get_slot_FLWORExpr_returnExpr(lhs);
                            Expression tom_flw = lhs;
                            if(1 == 1) {
                                // move the comparison into the return clause
                                comparisonExpr.setLeftHandSide(((FLWORExpr) tom_flw).getReturnExpression());
                                comparisonExpr.setTryNormalization(true);
                                comparisonExpr.setXQType(null);
                                ((FLWORExpr) tom_flw).setReturnExpression(comparisonExpr);
                                ((FLWORExpr) tom_flw).setTryNormalization(true);
                                ((FLWORExpr) tom_flw).setXQType(null);
                                return tom_flw;
                            }
                        }
                        if(tom_is_fun_sym_Expr(lhs)) {
                            ExpressionList tom_seq = tom_get_slot_Expr_sequence(lhs);
                            Expression tom_list = lhs;
                            if(1 == 1) {
                                // compare each item of the sequence
                                ExpressionListIterator itr = tom_seq.listIterator();
                                boolean firstExpr = true;
                                while (itr.hasNext()) {
                                    if (firstExpr) {
                                        // The first item takes the original right-hand side. Every
                                        // later item gets its own copy from cloneAndMakeUnique, so
                                        // no subtree is shared between the generated comparisons.
                                        itr.set(tom_make_ComparisonExpr(itr.next(), comparisonExpr.getOperator(), comparisonExpr.getRightHandSide()));
                                        firstExpr = false;
                                    }
                                    else {
                                        itr.set(tom_make_ComparisonExpr(itr.next(), comparisonExpr.getOperator(),
                                                cloneAndMakeUnique(comparisonExpr.getRightHandSide())));
                                    }
                                }
                                // An empty sequence becomes an empty expression instead of an
                                // empty list of comparisons.
                                return tom_seq.size() > 0 ? tom_list : tom_make_EmptyExpr();
                            }
                        }
                        if(tom_is_fun_sym_CompElemConstructor(lhs)) {
                            tom_get_slot_CompElemConstructor_name(lhs);
                            tom_get_slot_CompElemConstructor_expression(lhs);
                            if(1 == 1) {
                                // An id already stored in the normalization context is reused.
                                // Otherwise one is assigned, and any result from assignExprId
                                // other than 1 abandons the rewrite by returning null.
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompDocConstructor(lhs)) {
                            tom_get_slot_CompDocConstructor_expression(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompAttrConstructor(lhs)) {
                            tom_get_slot_CompAttrConstructor_name(lhs);
                            tom_get_slot_CompAttrConstructor_expression(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompTextConstructor(lhs)) {
                            tom_get_slot_CompTextConstructor_expression(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompCommentConstructor(lhs)) {
                            tom_get_slot_CompCommentConstructor_expression(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompPIConstructor(lhs)) {
                            tom_get_slot_CompPIConstructor_target(lhs);
                            tom_get_slot_CompPIConstructor_characters(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_SaXmlQuery(lhs)) {
                            tom_get_slot_SaXmlQuery_arg1(lhs);
                            if(1 == 1) {
                                lhsId = (ExprId)lhs.getNormalizationContext();
                                if(lhsId == null) {
                                    if(assignExprId(lhs, 1)!=1) return null;
                                    lhsId = (ExprId)lhs.getNormalizationContext();
                                    if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        // A variable counts only when its declaration is a for clause whose bound
                        // expression is itself an XML query. Other variables leave lhsId null, so
                        // no id comparison is produced.
                        if(tom_is_fun_sym_DeclVarName(lhs)) {
                            // variable bound by a for clause over an XML query
                            Expression tom_varDecl = tom_get_slot_DeclVarName_decl(lhs);
                            if(tom_is_fun_sym_ForVar(tom_varDecl)) {
                                tom_get_slot_ForVar_name(tom_varDecl);
                                Expression tom_forExpr = tom_get_slot_ForVar_expr(tom_varDecl);
                                if(tom_is_fun_sym_SaXmlQuery(tom_forExpr)) {
                                    tom_get_slot_SaXmlQuery_arg1(tom_forExpr);
                                    if(1 == 1) {
                                        lhsId = (ExprId)lhs.getNormalizationContext();
                                        if(lhsId == null) {
                                            if(assignExprId(lhs, 1)!=1) return null;
                                            lhsId = (ExprId)lhs.getNormalizationContext();
                                            if(!$assertionsOff && lhsId == null) throw new AssertionError();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if(rhs instanceof Expression) {
                        if(tom_is_fun_sym_FLWORExpr(rhs)) {
                            tom_get_slot_FLWORExpr_vars(rhs);
                            tom_get_slot_FLWORExpr_whereExpr(rhs);
                            tom_get_slot_FLWORExpr_orderby(rhs);
                            tom_get_slot_FLWORExpr_returnExpr(rhs);
                            Expression tom_flw = rhs;
                            if(1 == 1) {
                                // move the comparison into the return clause
                                comparisonExpr.setRightHandSide(((FLWORExpr) tom_flw).getReturnExpression());
                                comparisonExpr.setTryNormalization(true);
                                comparisonExpr.setXQType(null);
                                ((FLWORExpr) tom_flw).setReturnExpression(comparisonExpr);
                                ((FLWORExpr) tom_flw).setTryNormalization(true);
                                ((FLWORExpr) tom_flw).setXQType(null);
                                return tom_flw;
                            }
                        }
                        if(tom_is_fun_sym_Expr(rhs)) {
                            ExpressionList tom_seq = tom_get_slot_Expr_sequence(rhs);
                            Expression tom_list = rhs;
                            if(1 == 1) {
                                // compare each item of the sequence
                                ExpressionListIterator itr = tom_seq.listIterator();
                                boolean firstExpr = true;
                                while (itr.hasNext()) {
                                    if (firstExpr) {
                                        itr.set(tom_make_ComparisonExpr(comparisonExpr.getLeftHandSide(), comparisonExpr.getOperator(), itr.next()));
                                        firstExpr = false;
                                    }
                                    else {
                                        itr.set(tom_make_ComparisonExpr(cloneAndMakeUnique(comparisonExpr.getLeftHandSide()), comparisonExpr.getOperator(), itr.next()));
                                    }
                                }
                                // reset the list's type
                                tom_list.setXQType(null);
                                return tom_seq.size() > 0 ? tom_list : tom_make_EmptyExpr();
                            }
                        }
                        if(tom_is_fun_sym_CompElemConstructor(rhs)) {
                            tom_get_slot_CompElemConstructor_name(rhs);
                            tom_get_slot_CompElemConstructor_expression(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompDocConstructor(rhs)) {
                            tom_get_slot_CompDocConstructor_expression(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompAttrConstructor(rhs)) {
                            tom_get_slot_CompAttrConstructor_name(rhs);
                            tom_get_slot_CompAttrConstructor_expression(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompTextConstructor(rhs)) {
                            tom_get_slot_CompTextConstructor_expression(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompCommentConstructor(rhs)) {
                            tom_get_slot_CompCommentConstructor_expression(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_CompPIConstructor(rhs)) {
                            tom_get_slot_CompPIConstructor_target(rhs);
                            tom_get_slot_CompPIConstructor_characters(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_SaXmlQuery(rhs)) {
                            tom_get_slot_SaXmlQuery_arg1(rhs);
                            if(1 == 1) {
                                rhsId = (ExprId)rhs.getNormalizationContext();
                                if(rhsId == null) {
                                    if(assignExprId(rhs, 1)!=1) return null;
                                    rhsId = (ExprId)rhs.getNormalizationContext();
                                    if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                }
                            }
                        }
                        if(tom_is_fun_sym_DeclVarName(rhs)) {
                            // variable bound by a for clause over an XML query
                            Expression tom_varDecl = tom_get_slot_DeclVarName_decl(rhs);
                            if(tom_is_fun_sym_ForVar(tom_varDecl)) {
                                tom_get_slot_ForVar_name(tom_varDecl);
                                Expression tom_forExpr = tom_get_slot_ForVar_expr(tom_varDecl);
                                if(tom_is_fun_sym_SaXmlQuery(tom_forExpr)) {
                                    tom_get_slot_SaXmlQuery_arg1(tom_forExpr);
                                    if(1 == 1) {
                                        rhsId = (ExprId)rhs.getNormalizationContext();
                                        if(rhsId == null) {
                                            if(assignExprId(rhs, 1)!=1) return null;
                                            rhsId = (ExprId)rhs.getNormalizationContext();
                                            if(!$assertionsOff && rhsId == null) throw new AssertionError();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The comparison becomes an id comparison only when both sides received an id.
                    // If just one side did, null is returned and the comparison is left as it was.
                    if (lhsId!=null && rhsId!=null) {
                        // both lhs and rhs have expression ids
                        return compareNodeIds(lhsId,vop,rhsId);
                    }
                    return null;
                }
            }
            if(1 == 1 && !$assertionsOff) {
                throw new AssertionError();
            }
        }
        return null;
    }/*private Expression normalizeNodeComparisonExpr(ComparisonExpr comparisonExpr)*/

}
