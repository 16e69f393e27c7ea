package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Follows the substitution protocol of TomBaseSubstitutionVisitor as used throughout this class: a
 * visit either registers a substitute, which the caller writes back and clears with
 * resetSubstitution, or leaves the node untouched; most overrides here end by registering a
 * reference to a let variable.
 */
public class CanonizeVisitor extends TomBaseSubstitutionVisitor
{
    /**
     * Set from the main module in visit(MainModule); when true, if-expressions are never bound to
     * lets, where-only FLWORs are not turned into if-expressions, and the single-row let rewrites
     * in visit(FLWORExpr) are skipped.
     */
    private boolean isUpdatingQuery;

    /**
     * intern returns the canonical instance, so these constants are the same objects as any other
     * interned "E" or "L" string.
     */
    static
    {
        TOM_EXPRESSION = new String("E").intern();
        TOM_EXPRESSION_LIST = new String("L").intern();
    }

    /**
     * Null-safe equality: two nulls are equal, exactly one null is unequal, otherwise
     * Object.equals decides; for example (null, "x") gives false and ("x", "x") gives true.
     */
    private static boolean cmpFunSym(Object g1, Object g2)
    {
        if(g1 == null && g2 == null)
        {
            return true;
        } else
        {
            if(g1 == null || g2 == null)
            {
                return false;
            } else
            {
                return g1.equals(g2);
            }
        }
    }

    /**
     * Inserts arg at the front of argl in place and returns that same list, so the caller's
     * original reference sees the insertion too.
     */
    private static ExpressionList addList(ExpressionList argl, Expression arg)
    {
        argl.add(0, arg);
        return argl;
    }

    /**
     * Prefix written onto the names of calls built by tomCreateBuiltInFunctionCall; while null the
     * name keeps whatever prefix StaticContext gave it.
     */
    private String tomBuiltInFunctionCallNamePrefix;

    protected void setBuiltInFunctionCallNamePrefix(String prefix)
    {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }

    /**
     * Builds the call through StaticContext and, when a prefix was set with
     * setBuiltInFunctionCallNamePrefix, overwrites the prefix of its name; visit(IfExpr) uses it
     * to wrap the condition for the else branch.
     */
    protected FunctionCall tomCreateBuiltInFunctionCall(int builtInFunction, ExpressionList arguments)
    {
        FunctionCall functionCall;
        functionCall = StaticContext.createBuiltInFunctionCall(builtInFunction, arguments);
        if(tomBuiltInFunctionCallNamePrefix != null)
        {
            functionCall.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        }
        return functionCall;
    }

    // Never executed; only references the generated Tom helpers.
    private final void dummyTomMakeFunctionLoader()
    {
        if(!$assertionsOff)
        {
            throw new AssertionError();
        }
        // null instanceof T is false for every type T, so none of the statements inside this block
        // run.
        if(null instanceof Expression)
        {

            Expression t = (Expression)null;
            if(!tom_is_fun_sym_LiteralString(t) || !tom_terms_equal_String("", tom_get_slot_LiteralString_value(t)) || 1 == 1)
            {
            }
            if(!tom_is_fun_sym_EmptyExpr(t) || 1 == 1)
            {
            }
            if(!tom_is_fun_sym_FnFalse(t) || 1 == 1)
            {
            }
            if(!tom_is_fun_sym_FnTrue(t) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_LetVar(t))
            {
                tom_get_slot_LetVar_name(t);
                tom_get_slot_LetVar_expr(t);
            }
            if(tom_is_fun_sym_VarName(t))
            {
                tom_get_slot_VarName_name(t);
            }
            if(tom_is_fun_sym_DeclVarName(t))
            {
                tom_get_slot_DeclVarName_decl(t);
            }
            if(tom_is_fun_sym_Literal(t))
            {
                int type = tom_get_slot_Literal_type(t);
                String characters = tom_get_slot_Literal_characters(t);
                if(!tom_terms_equal_int(0, type) || !tom_terms_equal_String("", characters) || 1 == 1)
                {
                }
            }
            if(tom_is_fun_sym_FnDistinctValues(t))
            {
                tom_get_slot_FnDistinctValues_arg(t);
            }
            if(tom_is_fun_sym_OrderSpec(t))
            {
                Expression t0 = tom_get_slot_OrderSpec_expression(t);
                int type0 = tom_get_slot_OrderSpec_order(t);
                int type1 = tom_get_slot_OrderSpec_emptyOrder(t);
                Expression t1 = tom_get_slot_OrderSpec_collation(t);
                if(tom_terms_equal_int(0, type0) && tom_terms_equal_int(0, type1))
                {
                    t1 = t1;
                }
            }
            if(tom_is_fun_sym_PathExpr(t))
            {
                tom_get_slot_PathExpr_steps(t);
            }
            if(tom_is_fun_sym_PathExpr(t))
            {
                tom_get_slot_PathExpr_steps(t);
            }
            if(tom_is_fun_sym_QuantifiedExpr(t))
            {
                int type = tom_get_slot_QuantifiedExpr_type(t);
                ExpressionList expressionList = tom_get_slot_QuantifiedExpr_variables(t);
                Expression t0 = tom_get_slot_QuantifiedExpr_satisfiesExpression(t);
                if(tom_terms_equal_int(0, type))
                {
                    expressionList = expressionList;
                    t0 = t0;
                }
            }
            if(tom_is_fun_sym_FilterExpr(t))
            {
                Expression t0 = tom_get_slot_FilterExpr_expression(t);
                ExpressionList expressionList = tom_get_slot_FilterExpr_predicates(t);
                t0 = t0;
                expressionList = expressionList;
            }
            if(tom_is_fun_sym_ComparisonExpr(t))
            {
                Expression t0 = tom_get_slot_ComparisonExpr_leftHandSide(t);
                int type = tom_get_slot_ComparisonExpr_operator(t);
                Expression t1 = tom_get_slot_ComparisonExpr_rightHandSide(t);
                t0 = t0;
                if(tom_terms_equal_int(0, type))
                {
                    t1 = t1;
                }
            }
            if(tom_is_fun_sym_FnStringLength(t))
            {
                tom_get_slot_FnStringLength_arg1(t);
            }
            if(tom_is_fun_sym_AxisStep(t))
            {
                int type = tom_get_slot_AxisStep_axis(t);
                Expression t0 = tom_get_slot_AxisStep_nodeTest(t);
                ExpressionList expressionList = tom_get_slot_AxisStep_predicates(t);
                if(tom_terms_equal_int(0, type))
                {
                    t0 = t0;
                    expressionList = expressionList;
                }
            }
            if(tom_is_fun_sym_IfExpr(t))
            {
                Expression t0 = tom_get_slot_IfExpr_ifExpression(t);
                Expression t1 = tom_get_slot_IfExpr_thenExpression(t);
                tom_get_slot_IfExpr_elseExpression(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_AndExpr(t))
            {
                Expression t0 = tom_get_slot_AndExpr_lhs(t);
                Expression t1 = tom_get_slot_AndExpr_rhs(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_OrExpr(t))
            {
                Expression t0 = tom_get_slot_OrExpr_leftHandSide(t);
                Expression t1 = tom_get_slot_OrExpr_rightHandSide(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_CompCommentConstructor(t))
            {
                tom_get_slot_CompCommentConstructor_expression(t);
            }
            if(!tom_is_fun_sym_ContextItemExpr(t) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_XsQName(t))
            {
                tom_get_slot_XsQName_arg(t);
            }
            if(tom_is_fun_sym_FnQName(t))
            {
                Expression t0 = tom_get_slot_FnQName_arg1(t);
                Expression t1 = tom_get_slot_FnQName_arg2(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_FnBoolean(t))
            {
                tom_get_slot_FnBoolean_arg(t);
            }
            if(tom_is_fun_sym_CompDocConstructor(t))
            {
                tom_get_slot_CompDocConstructor_expression(t);
            }
            if(tom_is_fun_sym_CompPIConstructor(t))
            {
                Expression t0 = tom_get_slot_CompPIConstructor_target(t);
                Expression t1 = tom_get_slot_CompPIConstructor_characters(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_FnNot(t))
            {
                tom_get_slot_FnNot_arg(t);
            }
            if(tom_is_fun_sym_DirElemConstructor2(t))
            {
                Expression t0 = tom_get_slot_DirElemConstructor2_name(t);
                ExpressionList expressionList0 = tom_get_slot_DirElemConstructor2_attributes(t);
                ExpressionList expressionList1 = tom_get_slot_DirElemConstructor2_content(t);
                tom_get_slot_DirElemConstructor2_nscontext(t);
                t0 = t0;
                if(tom_terms_equal_jtExpressionList(expressionList0, expressionList1) && 1 == 1)
                {
                }
            }
            if(tom_is_fun_sym_Attribute(t))
            {
                Expression t0 = tom_get_slot_Attribute_name(t);
                Expression t1 = tom_get_slot_Attribute_value(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_AdditiveExpr(t))
            {
                Expression t0 = tom_get_slot_AdditiveExpr_leftHandSide(t);
                int type = tom_get_slot_AdditiveExpr_operator(t);
                Expression t1 = tom_get_slot_AdditiveExpr_rightHandSide(t);
                t0 = t0;
                if(tom_terms_equal_int(0, type))
                {
                    t1 = t1;
                }
            }
            if(tom_is_fun_sym_AttributeValue(t))
            {
                int type = tom_get_slot_AttributeValue_type(t);
                ExpressionList expressionList = tom_get_slot_AttributeValue_content(t);
                if(tom_terms_equal_int(0, type))
                {
                    expressionList = expressionList;
                }
            }
            if(tom_is_fun_sym_AttrCharContent(t))
            {
                int type = tom_get_slot_AttrCharContent_type(t);
                String s1 = tom_get_slot_AttrCharContent_characters(t);
                if(tom_terms_equal_int(0, type))
                {
                    s1 = s1;
                }
            }
            if(!tom_is_fun_sym_ElementCharContent(t) || !tom_terms_equal_String("", tom_get_slot_ElementCharContent_characters(t)) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_MultiplicativeExpr(t))
            {
                Expression t0 = tom_get_slot_MultiplicativeExpr_leftHandSide(t);
                int type = tom_get_slot_MultiplicativeExpr_operator(t);
                Expression t1 = tom_get_slot_MultiplicativeExpr_rightHandSide(t);
                t0 = t0;
                if(tom_terms_equal_int(0, type))
                {
                    t1 = t1;
                }
            }
            if(tom_is_fun_sym_FnNodeName(t))
            {
                tom_get_slot_FnNodeName_arg(t);
            }
            if(tom_is_fun_sym_XsString(t))
            {
                tom_get_slot_XsString_arg(t);
            }
            if(tom_is_fun_sym_FnData(t))
            {
                tom_get_slot_FnData_arg(t);
            }
            if(tom_is_fun_sym_UnaryExpr(t))
            {
                int type = tom_get_slot_UnaryExpr_operator(t);
                Expression t0 = tom_get_slot_UnaryExpr_expression(t);
                if(tom_terms_equal_int(0, type))
                {
                    t0 = t0;
                }
            }
            if(tom_is_fun_sym_CastExpr(t))
            {
                Expression t0 = tom_get_slot_CastExpr_expression(t);
                Expression t1 = tom_get_slot_CastExpr_singleType(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_RangeExpr(t))
            {
                Expression t0 = tom_get_slot_RangeExpr_leftHandSide(t);
                Expression t1 = tom_get_slot_RangeExpr_rightHandSide(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_CastableExpr(t))
            {
                Expression t0 = tom_get_slot_CastableExpr_expression(t);
                Expression t1 = tom_get_slot_CastableExpr_singleType(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_UnionExpr(t))
            {
                Expression t0 = tom_get_slot_UnionExpr_leftHandSide(t);
                Expression t1 = tom_get_slot_UnionExpr_rightHandSide(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_FnMax(t))
            {
                tom_get_slot_FnMax_arg(t);
            }
            if(tom_is_fun_sym_InstanceofExpr(t))
            {
                Expression t0 = tom_get_slot_InstanceofExpr_expression(t);
                Expression t1 = tom_get_slot_InstanceofExpr_sequenceType(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_FnAvg(t))
            {
                tom_get_slot_FnAvg_arg(t);
            }
            if(tom_is_fun_sym_FnMin(t))
            {
                tom_get_slot_FnMin_arg(t);
            }
            if(tom_is_fun_sym_FLWORExpr(t))
            {
                ExpressionList expressionList0 = tom_get_slot_FLWORExpr_vars(t);
                Expression t0 = tom_get_slot_FLWORExpr_whereExpr(t);
                Expression t1 = tom_get_slot_FLWORExpr_orderby(t);
                Expression t2 = tom_get_slot_FLWORExpr_returnExpr(t);
                expressionList0 = expressionList0;
                t0 = t0;
                t1 = t1;
                t2 = t2;
            }
            if(!tom_is_fun_sym_NullExpr(t) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_VarDecl(t))
            {
                int type = tom_get_slot_VarDecl_type(t);
                Expression t0 = tom_get_slot_VarDecl_name(t);
                Expression t1 = tom_get_slot_VarDecl_typeDeclaration(t);
                Expression t2 = tom_get_slot_VarDecl_expression(t);
                if(tom_terms_equal_int(0, type))
                {
                    t0 = t0;
                    t1 = t1;
                    t2 = t2;
                }
            }
            if(tom_is_fun_sym_ForVar(t))
            {
                Expression t0 = tom_get_slot_ForVar_name(t);
                Expression t1 = tom_get_slot_ForVar_expr(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_ForVarUntyped(t))
            {
                Expression t0 = tom_get_slot_ForVarUntyped_name(t);
                Expression t1 = tom_get_slot_ForVarUntyped_expr(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_LetVarUntyped(t))
            {
                Expression t0 = tom_get_slot_LetVarUntyped_name(t);
                Expression t1 = tom_get_slot_LetVarUntyped_expr(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_FnCount(t))
            {
                tom_get_slot_FnCount_arg(t);
            }
            if(tom_is_fun_sym_SequenceType(t))
            {
                int type = tom_get_slot_SequenceType_occurrenceIndicator(t);
                Expression t0 = tom_get_slot_SequenceType_itemType(t);
                if(tom_terms_equal_int(0, type))
                {
                    t0 = t0;
                }
            }
            if(tom_is_fun_sym_AtomicType(t))
            {
                String prefix0 = tom_get_slot_AtomicType_prefix(t);
                String localPart0 = tom_get_slot_AtomicType_localPart(t);
                String uri0 = tom_get_slot_AtomicType_uri(t);
                if(!tom_terms_equal_String("", prefix0) || !tom_terms_equal_String("", localPart0) || !tom_terms_equal_String("", uri0) || 1 == 1)
                {
                }
            }
            if(tom_is_fun_sym_FunctionCall(t))
            {
                Expression t0 = tom_get_slot_FunctionCall_name(t);
                ExpressionList params = tom_get_slot_FunctionCall_args(t);
                t0 = t0;
                params = params;
            }
            if(!tom_is_fun_sym_FnPosition(t) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_IntersectExceptExpr(t))
            {
                Expression t0 = tom_get_slot_IntersectExceptExpr_leftHandSide(t);
                int type = tom_get_slot_IntersectExceptExpr_operator(t);
                Expression t1 = tom_get_slot_IntersectExceptExpr_rightHandSide(t);
                t0 = t0;
                if(tom_terms_equal_int(0, type))
                {
                    t1 = t1;
                }
            }
            if(tom_is_fun_sym_TreatExpr(t))
            {
                Expression t0 = tom_get_slot_TreatExpr_expression(t);
                Expression t1 = tom_get_slot_TreatExpr_sequenceType(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_TypeswitchExpr(t))
            {
                Expression t0 = tom_get_slot_TypeswitchExpr_typeswitchExpression(t);
                ExpressionList expressionList = tom_get_slot_TypeswitchExpr_caseClauses(t);
                Expression t1 = tom_get_slot_TypeswitchExpr_defaultVarName(t);
                Expression t2 = tom_get_slot_TypeswitchExpr_defaultReturnExpression(t);
                t0 = t0;
                expressionList = expressionList;
                t1 = t1;
                t2 = t2;
            }
            if(tom_is_fun_sym_ContextItemFunctionCall(t))
            {
                tom_get_slot_ContextItemFunctionCall_args(t);
            }
            if(tom_is_fun_sym_CaseClause(t))
            {
                Expression t0 = tom_get_slot_CaseClause_varName(t);
                Expression t1 = tom_get_slot_CaseClause_sequenceType(t);
                Expression t2 = tom_get_slot_CaseClause_returnExpression(t);
                t0 = t0;
                t1 = t1;
                t2 = t2;
            }
        }
        if(null instanceof ExpressionList && tom_is_fun_sym_NullExpressionList((ExpressionList)null) && 1 == 1)
        {
        }
        tom_make_QName(null, null, null);
        tom_make_AnyItemType();
        tom_make_Attribute(null, null);
        tom_make_CaseClause(null, null, null);
        tom_make_CastableExpr(null, null);
        tom_make_CastExpr(null, null);
        tom_make_CompAttrConstructor(null, null);
        tom_make_CompAttrConstructor2(null, null, null);
        tom_make_CompCommentConstructor(null);
        tom_make_CompDocConstructor(null);
        tom_make_CompElemConstructor(null, null);
        tom_make_CompElemConstructor2(null, null, null);
        tom_make_CompNCName(null);
        tom_make_CompPIConstructor(null, null);
        tom_make_CompTextConstructor(null);
        tom_make_ContextItemExpr();
        tom_make_DirCommentConstructor(null);
        tom_make_DirElemConstructor(null, null, null);
        tom_make_DirElemConstructor2(null, null, null, null);
        tom_make_DirPIConstructor(null, null);
        tom_make_IfExpr(null, null, null);
        tom_make_InstanceofExpr(null, null);
        tom_make_AnyKindTest();
        tom_make_AttributeTest(null, null);
        tom_make_CommentTest();
        tom_make_DocumentTest(null);
        tom_make_ElementTest(null, null, 0);
        tom_make_PITest(null);
        tom_make_TextTest();
        tom_make_AdditiveExpr(null, 0, null);
        tom_make_ComparisonExpr(null, 0, null);
        tom_make_IntersectExceptExpr(null, 0, null);
        tom_make_MultiplicativeExpr(null, 0, null);
        tom_make_OrExpr(null, null);
        tom_make_RangeExpr(null, null);
        tom_make_UnionExpr(null, null);
        tom_make_MainModule(null, null, null);
        tom_make_NameTest(null);
        tom_make_AttributeValue(0, null);
        tom_make_FunctionDecl(null, null, null, null);
        tom_make_FilterExpr(null, null);
        tom_make_OrderSpec(null, 0, 0, null);
        tom_make_Param(null, null);
        tom_make_AttrCharContent(0, null);
        tom_make_ElementCharContent(null);
        tom_make_Expr(null);
        tom_make_EmptyExpr();
        tom_make_OrderByClause(0, null);
        tom_make_QuantifiedExpr(0, null, null);
        tom_make_TypeswitchExpr(null, null, null, null);
        tom_make_SequenceType(0, null);
        tom_make_SingleType(null, 0);
        tom_make_TreatExpr(null, null);
        tom_make_UnaryExpr(0, null);
        tom_make_VarDecl(0, null, null, null);
        tom_make_AxisStep(0, null, null);
        tom_make_PathExpr(null);
        tom_make_FLWORExpr(null, null, null, null);
        tom_make_VarName(null);
        tom_make_DeclVarName(null);
        tom_make_ForVar(null, null);
        tom_make_ForVarUntyped(null, null);
        tom_make_LetVar(null, null);
        tom_make_LetVarUntyped(null, null);
        tom_make_AndExpr(null, null);
        tom_make_Literal(0, null);
        tom_make_LiteralInteger(null);
        tom_make_LiteralString(null);
        tom_make_FunctionCall(null, null);
        tom_make_FnAvg(null);
        tom_make_FnMin(null);
        tom_make_FnMax(null);
        tom_make_FnTrue();
        tom_make_FnFalse();
        tom_make_FnNot(null);
        tom_make_FnBoolean(null);
        tom_make_FnCount(null);
        tom_make_FnConcat(null, null);
        tom_make_FnContains(null, null);
        tom_make_FnDistinctValues(null);
        tom_make_FnData(null);
        tom_make_FnEmpty(null);
        tom_make_FnExists(null);
        tom_make_FnLast();
        tom_make_XsString(null);
        tom_make_XsDouble(null);
        tom_make_PathExpr(null);
        tom_make_FnSubStringAfter(null, null);
        tom_make_FnSubStringBefore(null, null);
        tom_make_FnStringLength(null);
        tom_make_FnNamespaceURI(null);
        tom_make_FnName(null);
        tom_make_FnNodeName(null);
        tom_make_FnQName(null, null);
        tom_make_FnLocalName(null);
        tom_make_FnRoot(null);
        tom_make_XsUntypedAtomic(null);
        tom_make_FnStringJoin(null, null);
        tom_make_FnPosition();
        tom_make_AtomicType(null, null, null);
    }

    // Never executed; only references the generated Tom helpers for the SQL adaptor functions.
    private final void dummyTomMakeFunctionLoader2()
    {
        if(!$assertionsOff)
        {
            throw new AssertionError();
        }
        if(null instanceof Expression)
        {
            Expression t = (Expression)null;
            if(tom_is_fun_sym_SaCol(t))
            {
                tom_get_slot_SaCol_arg1(t);
                tom_get_slot_SaCol_arg2(t);
                tom_get_slot_SaCol_arg3(t);
                tom_get_slot_SaCol_arg4(t);
            }
            if(tom_is_fun_sym_SaXmlCol(t))
            {
                Expression t0 = tom_get_slot_SaXmlCol_arg1(t);
                Expression t1 = tom_get_slot_SaXmlCol_arg2(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_SaTable(t))
            {
                Expression t0 = tom_get_slot_SaTable_arg1(t);
                Expression t1 = tom_get_slot_SaTable_arg2(t);
                Expression t2 = tom_get_slot_SaTable_arg3(t);
                t0 = t0;
                t1 = t1;
                t2 = t2;
            }
            if(tom_is_fun_sym_SaI2n(t))
            {
                tom_get_slot_SaI2n_arg(t);
            }
            if(tom_is_fun_sym_SaI2av(t))
            {
                tom_get_slot_SaI2av_arg(t);
            }
            if(tom_is_fun_sym_SaKeyVal(t))
            {
                tom_get_slot_SaKeyVal_arg1(t);
            }
            if(tom_is_fun_sym_SaSortGroup(t))
            {
                Expression t0 = tom_get_slot_SaSortGroup_arg1(t);
                Expression t1 = tom_get_slot_SaSortGroup_arg2(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_SaExtVar(t))
            {
                Expression t0 = tom_get_slot_SaExtVar_arg1(t);
                Expression t1 = tom_get_slot_SaExtVar_arg2(t);
                Expression t2 = tom_get_slot_SaExtVar_arg3(t);
                t0 = t0;
                t1 = t1;
                t2 = t2;
            }
            if(!tom_is_fun_sym_SaExtVarInstances(t) || 1 == 1)
            {
            }
            if(tom_is_fun_sym_SaExtVarInstance(t))
            {
                Expression t0 = tom_get_slot_SaExtVarInstance_arg1(t);
                Expression t1 = tom_get_slot_SaExtVarInstance_arg2(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_SaIfNull(t))
            {
                Expression t0 = tom_get_slot_SaIfNull_arg1(t);
                Expression t1 = tom_get_slot_SaIfNull_arg2(t);
                t0 = t0;
                t1 = t1;
            }
            if(tom_is_fun_sym_SaXmlQuery(t))
            {
                tom_get_slot_SaXmlQuery_arg1(t);
            }
        }
        tom_make_SaSortGroup(null, null);
        tom_make_SaIfNull(null, null);
        tom_make_SaI2n(null);
        tom_make_SaI2av(null);
        tom_make_SaKeyVal(null);
        tom_make_SaXmlQuery(null);
    }

    /**
     * The session supplies database type, major version and optimization counters, and nvu the
     * typing and XMLQuery helpers; let names come from a VarNameGenerator created with "can".
     * Per-run state such as rootQdb and the condition stack is created later by substituteAll.
     */
    public CanonizeVisitor(StaticContext context, ExtractorSession session, NormalizeVisitorUtil nvu)
    {
        super(context);
        _nvu = nvu;
        staticContext = context;
        vng = new VarNameGenerator("can");
        _session = session;
    }

    /**
     * Order matters: the options, condition stack and map must exist before the walk, and
     * removeLeftOvers must run after it because it needs the finished Qdb tree. rootQdb and the
     * map stay set afterwards so getQdbList and getQmemToQdbMap can read them, while currQdb and
     * the stack are dropped.
     */
    public Expression substituteAll(Expression expression, ExtractorPragma pragma) throws XQueryException
    {
        extractorPragma = pragma;
        initOptions();

        ifExprConditionStack = new Stack();
        qdbForTopflworMap = new HashMap();

        generateNodeIds = false;
        // A missing option leaves generateNodeIds false; fixUpNodeId then clears normalization
        // contexts instead of rewriting their keys.
        if(staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED) != null)
        {
            generateNodeIds = staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED).getTypedValueAsBoolean();
        }

        rootQdb = new Qdb();

        // The base class drives the walk; visit(MainModule) fills rootQdb with one child per
        // top-level item or one for the whole body.
        Expression result = super.substituteAll(expression);
        // Post-pass over the FLWOR of every Qdb in the tree; see the RemoveLeftOvers visitor
        // below.
        removeLeftOvers(rootQdb);
        currQdb = null;
        ifExprConditionStack = null;
        return result;
    }

    private void initOptions()
    {
        keepIfExpr = extractorPragma.keepIfExpr();
        splitTopLevelExpr = extractorPragma.splitTopLevelExpr();
        simpleFlworToLet = extractorPragma.simpleFlworToLet();
    }

    /**
     * Top-level Qdbs of the last run; throws while rootQdb is null, as after reset(boolean).
     */
    public LinkedList getQdbList()
    {
        return rootQdb.getChildren();
    }

    /**
     * Maps each qmem registered during the walk, that is each substituted top-level body and each
     * canonized FLWOR return expression, to the Qdb that produces it; null after reset(boolean)
     * until the next substituteAll.
     */
    public HashMap getQmemToQdbMap()
    {
        return qdbForTopflworMap;
    }

    /**
     * Drops all per-run state; getQdbList and toString need a new substituteAll or a call to
     * reset() afterwards, since rootQdb is null.
     */
    public void reset(boolean keepDuringConnection)
    {
        rootQdb = null;
        currQdb = null;
        ifExprConditionStack = null;
        qdbForTopflworMap = null;
    }

    /**
     * Starts a new name generator and an empty root, so let names can repeat those of an earlier
     * run; the condition stack and map are left for substituteAll to recreate.
     */
    public void reset()
    {
        vng = new VarNameGenerator("can");
        rootQdb = new Qdb();
    }

    /**
     * Only double and decimal literals are bound to lets; integer and string literals stay inline
     * and register no substitute.
     */
    public void visit(Literal expr) throws XQueryException
    {
        if(expr.isDouble() || expr.isDecimal())
        {
            moveToLet(expr, null);
        }
    }

    /**
     * The whole expression goes into a single let, so its operands are not visited separately; the
     * comparison, unary, multiplicative, and, or and quantified visits in this class do the same.
     */
    public void visit(AdditiveExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    public void visit(ComparisonExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    /**
     * Dispatch by callee: i2av, i2n and the QName constructors stay in place with only their
     * arguments canonized; string-join canonizes just its first argument; the untypedAtomic
     * conversion is replaced by its argument; SQL delete, insert and update calls become update
     * branches; XMLQuery calls may become unwrap calls; any other call is bound to a let.
     */
    public void visit(FunctionCall expr) throws XQueryException
    {
        if(!expr.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) && !expr.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) && expr.getBuiltInFunction() != BuiltInFunctions.FN_QNAME && expr.getBuiltInFunction() != BuiltInFunctions.XS_QNAME)
        {
            // Only the first argument is visited; RemoveLeftOvers later rewrites this call into
            // SaIfNull over its two arguments.
            if(expr.getBuiltInFunction() == BuiltInFunctions.FN_STRING_JOIN) // sa_if_null
            {
                expr.getArguments().get(0).accept(this);
            } else
            {
                // The conversion itself leaves the tree here: its substitute is the argument, or
                // the argument's own substitute, typed with the conversion's type; RemoveLeftOvers
                // wraps remaining conversions in xs:string later.
                if(expr.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC)  // xs:string
                {
                    // XMLQuery and xs:dateTime arguments keep an explicit xs:string wrapper
                    Expression inner = expr.getArguments().get(0);
                    if(_nvu.isXMLQuery(inner))
                    {
                        inner = tom_make_XsString(inner);
                        inner.setXQType(expr.getXQType());
                    } else if(inner.getXQType().isXsDateTime())
                    {
                        inner = tom_make_XsString(inner);
                        inner.setXQType(expr.getXQType());
                    }
                    inner.accept(this);
                    // If visiting inner registered nothing, inner itself becomes the substitute,
                    // so in both cases the conversion call is replaced and the type the caller
                    // sees is unchanged.
                    if(isSubstitutionRegistered())
                    {
                        getSubstituteExpression().setXQType(expr.getXQType());
                    } else
                    {
                        inner.setXQType(expr.getXQType());
                        setSubstituteExpression(inner);
                    }
                } else
                {
                    // updating functions
                    if(expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE
                            || expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT
                            || expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE
                            )
                    {
                        // Argument layout relied on below: index 0 must carry a collection-row
                        // node id for update and delete, and from index 2 on every second argument
                        // is a value that gets its own let.
                        ExpressionList args = expr.getArguments();

                        if(expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE
                                || expr.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE)
                        {
                            // For update and delete the first argument's normalization context
                            // must be an ExprId flagged as a collection-row node id with exactly
                            // one key, which is passed to hookUpInParent with the call and the
                            // original argument. The checks run only with assertions enabled;
                            // without them a null context fails at getKeys.
                            Expression arg0_collection = args.get(0);
                            ExprId arg0_normContext = (ExprId) arg0_collection.getNormalizationContext();
                            if($assertionsOff || arg0_normContext != null)
                            {
                            } else
                            {
                                throw new AssertionError((new StringBuffer()).append("Wrong arg0 for updating function: ").append(expr.toString()).toString());
                            }
                            if($assertionsOff || arg0_normContext.isCollectionRowNodeId())
                            {
                            } else
                            {
                                throw new AssertionError((new StringBuffer()).append("Not updating collection-nodes: ").append(arg0_normContext.toString()).toString());
                            }
                            LinkedList arg0_normContext_keys = arg0_normContext.getKeys();
                            if($assertionsOff || arg0_normContext_keys.size() == 1)
                            {
                            } else
                            {
                                throw new AssertionError();
                            }
                            NormalizeVisitorUtil.hookUpInParent(expr, arg0_collection, (Expression)arg0_normContext_keys.get(0));
                        }

                        Expression updateRoot;
                        // With more than one argument the call becomes the return of a new FLWOR.
                        // Example: with five arguments the loop binds indexes 2 and 4 to fresh
                        // lets while indexes 0, 1 and 3 stay in the call; with exactly two
                        // arguments the loop body never runs and the FLWOR has no variables.
                        if(args.size() > 1)
                        {
                            // every second argument from index 2 on becomes a let variable
                            // of a FLWOR whose return expression is the call itself
                            FLWORExpr upLet = (FLWORExpr) tom_make_FLWORExpr(new DefaultExpressionList(), null, null, expr);
                            for(int i = 2; i < args.size(); i += 2)
                            {
                                String letName = vng.newVarName();
                                Expression letVal = args.get(i);
                                // A str2XmlCol call is not bound itself; its first argument is
                                // bound in its place.
                                if(letVal.getExpressionKind() == Expression.FUNCTION_CALL)
                                {
                                    FunctionCall letVal_fc = (FunctionCall) letVal;
                                    if(letVal_fc.getName().equalsIgnorePrefix(SqlConstants.QN_STR2XMLCOL))
                                    {
                                        // bind the argument of str2XmlCol directly
                                        letVal = letVal_fc.getArguments().get(0);
                                    }
                                }
                                // The reference is typed from the bound value, and hookUpInParent
                                // receives the call, the original argument and that reference, so
                                // the call can use the let variable where the argument was.
                                VarDecl vd = (VarDecl) tom_make_LetVar(tom_make_QName(null, letName, null), letVal);
                                VarName vn = vd.createVarName();
                                vn.setXQType(letVal.getXQType());
                                upLet.getVariables().add(vd);
                                NormalizeVisitorUtil.hookUpInParent(expr, args.get(i), vn);
                            }
                            updateRoot = upLet;
                        } else
                        {
                            // With at most one argument the call itself is the branch root;
                            // assertions check that it is not a str2XmlCol call.
                            if($assertionsOff || !expr.getName().equalsIgnorePrefix(SqlConstants.QN_STR2XMLCOL))
                            {
                            } else
                            {
                                throw new AssertionError();
                            }
                            updateRoot = expr;
                        }

                        // The update becomes its own Qdb attached to the current one with
                        // addUpdate, and the call is replaced by an empty sequence so it
                        // contributes no value to the query.
                        Qdb newBranch = new Qdb();
                        newBranch.setFlwor(updateRoot);
                        currQdb.addUpdate(newBranch);
                        setSubstituteExpression(new Expr());
                    } else
                    {
                        // Node-id keys of the XMLQuery call are fixed first, which may add lets
                        // and return entries to the current Qdb; when no unwrap rewrite applies
                        // the call is bound to a let.
                        if(_nvu.isXMLQuery(expr))
                        {
                            fixUpNodeId(expr);
                            if(!handleTopLevelXMLQuery(expr))
                            {
                                moveToLet(expr, null);
                            }
                        } else
                        {
                            moveToLet(expr, null);
                        }
                    }
                }
            }
        } else
        {
            // keep the call itself and substitute only inside its arguments
            ExpressionList elist = expr.getArguments();
            // The iterator's set writes each substitute back in place and resetSubstitution clears
            // it before the next argument, so a substitute never carries over to a later argument.
            ExpressionListIterator it = elist.listIterator();
            while(it.hasNext())
            {
                it.next().accept(this);
                if(isSubstitutionRegistered())
                {
                    it.set(getSubstituteExpression());
                    resetSubstitution();
                }
            }

            fixUpNodeId(expr);
            // The call itself is registered as the substitute, so the caller writes back the same
            // node rather than binding it to a let here.
            setSubstituteExpression(expr);
        }
    }

    /**
     * Strips an XMLQuery call down to its query argument, then tries three rewrites in a fixed
     * order, attribute, QName, then text or atomic; the first that applies registers an unwrap
     * call as substitute and returns true. False means nothing was rewritten, and callers then
     * bind the expression to a let.
     */
    private boolean handleTopLevelXMLQuery(Expression topLevelExpr) throws XQueryException
    {
        Expression inner = topLevelExpr;
        FunctionCall xmlqueryCall = null;
        if(_nvu.isXMLQuery(inner))
        {
            xmlqueryCall = (FunctionCall)inner;
            inner = xmlqueryCall.getArguments().get(0);
        }

        // Is top-level XMLQuery expression expected to produce an attribute node?
        // If yes, then produce it wrapped inside an unwrap element
        if(checkTopLevelXMLQueryAttribute(xmlqueryCall, inner))
        {
            // no normalize let-variable!
            return true;
        }

        // Does it have QName expressions we need to take care of?
        if(checkTopLevelXMLQueryQName(xmlqueryCall, inner))
        {
            // no normalize let-variable!
            return true;
        }

        // Are the output expressions text() or atomic?
        if(checkTopLevelXMLQueryTextOrAtomic(xmlqueryCall, inner))
        {
            // no normalize let-variable!
            return true;
        }
        return false;
    }

    /**
     * Puts qmem into an XMLQuery call, reusing the given call with its type cleared or building a
     * one-argument call from the static context, retypes it, binds it to a let of the current Qdb
     * or reuses an equal one, and registers xmlunwrap(variable, content, atomicTypeId) as
     * substitute. Example: a text result gives xmlunwrap($v, 2, -1), both numbers passed as
     * integer literals.
     */
    private void createUnWrapQMem(FunctionCall xmlqueryCall, Expression qmem, int content, int atomicTypeId) throws XQueryException
    {

        if(xmlqueryCall == null)
        {
            xmlqueryCall = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLQUERY, 1), DefaultExpressionList.create(qmem));
        } else
        {
            xmlqueryCall.getArguments().set(0, qmem);
            xmlqueryCall.setXQType(null);
        }
        _nvu.getExprType(xmlqueryCall); // trigger type-check

        // moveToLetIfNeeded also puts the variable into the Qdb's return list; a new reference is
        // made so the substitute is a different node from that list entry.
        VarName newUw = moveToLetIfNeeded(xmlqueryCall, null).getVariableDeclaration().createVarName();
        newUw.setXQType((XQType)xmlqueryCall.getXQType().clone());
        ExpressionList args = DefaultExpressionList.create(newUw, new Literal(Literal.INTEGER, String.valueOf(content)), new Literal(Literal.INTEGER, String.valueOf(atomicTypeId)));
        setSubstituteExpression(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLUNWRAP), args));
    }

    /**
     * For a query that isAttribute accepts, reshapes it so the innermost return builds an element
     * named unwrap around the value and registers an unwrap call with content 1. Example: a plain
     * query q becomes a FLWOR binding a fresh variable (declaration kind 2302) to q, returning a
     * FLWOR that binds uw (kind 2301) to that variable and returns unwrap{$uw}.
     */
    private boolean checkTopLevelXMLQueryAttribute(FunctionCall xmlqueryCall, Expression inner) throws XQueryException
    {
        if(_nvu.isAttribute(inner))
        {
            // The reshaping below needs a FLWOR, so any other query is wrapped in one that binds
            // it to a fresh variable and returns that variable.
            if(inner.getExpressionKind() != Expression.FLWOR_EXPR)
            {
                VarDecl vd = new VarDecl((short)2302, new QName((String)null, vng.newVarName(), null), inner);
                FLWORExpr newFLWOR = new FLWORExpr(DefaultExpressionList.create(vd), null, null, vd.createVarName());
                inner = newFLWOR;
            }
            FLWORExpr flwor = (FLWORExpr)inner;
            Expression retExpr = flwor.getReturnExpression();

            // A return that is already a FLWOR whose own return has quantifier 0 according to
            // exprQuantifier is kept; any other return is bound to uw in a new inner FLWOR, so the
            // unwrap element is built around that inner return.
            if(retExpr.getExpressionKind() == Expression.FLWOR_EXPR && _nvu.exprQuantifier(((FLWORExpr)retExpr).getReturnExpression()) == 0)
            {
                // already okay.
            } else
            {
                VarDecl vd2 = new VarDecl((short)2301, new QName("uw"), retExpr);
                FLWORExpr inFlwr = new FLWORExpr(DefaultExpressionList.create(vd2), vd2.createVarName());
                flwor.setReturnExpression(inFlwr);
                retExpr = inFlwr;
            }

            Expression finalExpr = ((FLWORExpr)retExpr).getReturnExpression();
            ((FLWORExpr)retExpr).setReturnExpression(new CompElemConstructor(new QName("unwrap"), finalExpr));
            // Types are cleared so the type check in createUnWrapQMem works on the reshaped tree
            // instead of the type of the original query.
            inner.setXQType(null);
            createUnWrapQMem(xmlqueryCall, inner, (short)1, -1);
            return true;
        }
        return false;
    }

    /**
     * Handles results made of text nodes or atomic values: each item, atomics first turned into
     * text, is followed by an empty sep element, and the unwrap call gets content 2 for text or 3
     * for atomic together with the built-in atomic type id, -1 for text.
     */
    private boolean checkTopLevelXMLQueryTextOrAtomic(FunctionCall xmlqueryCall, Expression inner) throws XQueryException
    {
        XQType type = _nvu.getExprType(inner);
        boolean isText = type.isText();
        // treatMaxOneOccurs is true for an unbounded quantifier. The check below proceeds only for
        // text or atomic results that either have an unbounded quantifier or are text on the
        // session's database type with major version 10. Example: a single xs:integer with
        // quantifier one returns false and is left for a let; an unbounded sequence of xs:integer
        // proceeds with content 3.
        boolean treatMaxOneOccurs = Quantifier.unbounded(type.quantifier());
        // Text always qualifies for database type 2, major version 10
        if((_session.databaseType != ExtractorSession.ORACLE || _session.databaseMajor != 10 || !isText) && !treatMaxOneOccurs || !isText && !type.isAtomic())
        {
            return false;
        }

        // -1 stands for text; for atomics getBuiltInAtomicTypeId supplies the id passed on to
        // xmlunwrap.
        int atomicTypeId = -1;
        if(!isText)
        {
            atomicTypeId = type.getBuiltInAtomicTypeId();
        }

        if(inner.getExpressionKind() != Expression.FLWOR_EXPR)
        {
            VarDecl vd = new VarDecl((short)2302, new QName((String)null, vng.newVarName(), null), inner);
            FLWORExpr newFLWOR = new FLWORExpr(DefaultExpressionList.create(vd), null, null, vd.createVarName());
            inner = newFLWOR;
        }
        FLWORExpr flwor = (FLWORExpr)inner;
        Expression retExpr = flwor.getReturnExpression();

        if(retExpr.getExpressionKind() == Expression.FLWOR_EXPR && _nvu.exprQuantifier(((FLWORExpr)retExpr).getReturnExpression()) == 0)
        {
            // already okay.
        } else
        {
            VarDecl vd2 = new VarDecl((short)2301, new QName("uw"), retExpr);
            FLWORExpr inFlwr = new FLWORExpr(DefaultExpressionList.create(vd2), vd2.createVarName());
            flwor.setReturnExpression(inFlwr);
            retExpr = inFlwr;
        }

        Expression finalExpr = ((FLWORExpr)retExpr).getReturnExpression();
        // Atomic items are wrapped in a text constructor so both kinds reach the output as text
        // nodes, each followed by its sep element.
        if(!isText)
        {
            finalExpr = new CompTextConstructor(finalExpr);
        }
        // each item is followed by a separator element
        finalExpr = new Expr(DefaultExpressionList.create(finalExpr, new DirElemConstructor(new QName("sep"))));
        ((FLWORExpr)retExpr).setReturnExpression(finalExpr);
        // Both FLWOR levels lose their types so the type check in createUnWrapQMem sees the new
        // shape.
        retExpr.setXQType(null);
        inner.setXQType(null);
        createUnWrapQMem(xmlqueryCall, inner, isText ? 2 : 3, atomicTypeId);
        return true;
    }

    /**
     * For results whose type passes forEach2 with IsQName, returns an element named unwrap whose
     * attributes ns and name carry the namespace URI and local name, and registers an unwrap call
     * with content 4.
     */
    private boolean checkTopLevelXMLQueryQName(FunctionCall xmlqueryCall, Expression inner) throws XQueryException
    {

        // Predicate handed to XQType.forEach2; true for xs:QName types.
        class IsQName
            implements XQType.BooleanFunction
        {
            public boolean f(XQType type)
            {
                return type.isXsQName();
            }

            public IsQName()
            {
            }
        }
        // Does the type allow for xs:QName values?
        if(_nvu.getExprType(inner).forEach2(new IsQName()))
        {
            // First make sure inner is definitely a FLWORExpr
            if(inner.getExpressionKind() != Expression.FLWOR_EXPR)
            {
                VarDecl vd = new VarDecl((short)2302, new QName((String)null, vng.newVarName(), null), inner);
                FLWORExpr newFLWOR = new FLWORExpr(DefaultExpressionList.create(vd), null, null, vd.createVarName());
                inner = newFLWOR;
            }

            FLWORExpr flwor = (FLWORExpr)inner;
            Expression retExpr = flwor.getReturnExpression();

            // fn:node-name(x) is rewritten to take the parts from x directly with namespace-uri
            // and local-name; any other return is bound to uw and split with
            // namespace-uri-from-QName and local-name-from-QName. Example: return node-name($e)
            // becomes a FLWOR binding uw to $e and returning unwrap with ns from
            // namespace-uri($uw) and name from local-name($uw).
            if(retExpr.getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)retExpr).getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME)
            {
                VarDecl vd2 = new VarDecl((short)2301, new QName("uw"), ((FunctionCall)retExpr).getArguments().get(0));
                FunctionCall nsExpr = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(vd2.createVarName()));
                FunctionCall nameExpr = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(vd2.createVarName()));
                CompElemConstructor newReturn = new CompElemConstructor(new QName("unwrap"), new Expr(DefaultExpressionList.create(new CompAttrConstructor(new QName("ns"), nsExpr), new CompAttrConstructor(new QName("name"), nameExpr))));
                flwor.setReturnExpression(new FLWORExpr(DefaultExpressionList.create(vd2), newReturn));
            } else
            {
                VarDecl vd2 = new VarDecl((short)2301, new QName("uw"), retExpr);

                FunctionCall nsExpr = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME, DefaultExpressionList.create(vd2.createVarName()));
                FunctionCall nameExpr = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME, DefaultExpressionList.create(vd2.createVarName()));

                CompElemConstructor newReturn = new CompElemConstructor(new QName("unwrap"), new Expr(DefaultExpressionList.create(new CompAttrConstructor(new QName("ns"), nsExpr), new CompAttrConstructor(new QName("name"), nameExpr))));
                flwor.setReturnExpression(new FLWORExpr(DefaultExpressionList.create(vd2), newReturn));
                inner.setXQType(null);
            }
            inner.setXQType(null);
            createUnWrapQMem(xmlqueryCall, inner, (short)4, -1);
            return true;
        }
        return false;
    }

    public void visit(UnaryExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    public void visit(MultiplicativeExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    public void visit(AndExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    public void visit(OrExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    // Inside a return expression, adds the variable to the current Qdb's
    // return list unless some enclosing Qdb already returns it.
    public void visit(VarName expr) throws XQueryException
    {

        // Keys of the reference's node-id context are fixed first; without node ids its
        // normalization context is just cleared.
        fixUpNodeId(expr);
        if(inReturnExpression)
        {

            // Climbs from the current Qdb through its parents while each has a FLWOR, comparing
            // name value keys; every return entry is cast to VarName, so return lists may hold
            // only variable references. Example: a variable already returned by the parent Qdb is
            // not added again to the child's list.
            Qdb ctx = currQdb;
            while(ctx != null && ctx.getFlwor() != null)
            {
                ExpressionList retlist = ((Expr)((FLWORExpr)ctx.getFlwor()).getReturnExpression()).getSequence();
                for(int i = 0; i < retlist.size(); i++)
                {
                    if(((VarName)retlist.get(i)).getName().getValueKey().equals(expr.getName().getValueKey()))
                    {
                        return;
                    }
                }
                ctx = ctx.getParent();
            }
            // A variable bound to an XMLQuery call may instead become an unwrap call over the
            // reference, registered as substitute by handleTopLevelXMLQuery.
            if(_nvu.isXMLQuery(expr.getVariableDeclaration().getExpression()) && handleTopLevelXMLQuery(expr))
            {
                return;
            }
            // add to return
            VarName vn = expr.getVariableDeclaration().createVarName();
            // A new reference is appended, so the return list does not share the node that stays
            // in the expression tree.
            vn.setXQType(expr.getXQType());
            ((Expr) ((FLWORExpr)currQdb.getFlwor()).getReturnExpression()).getSequence().add(vn);
        }
    }

    public void visit(QuantifiedExpr expr) throws XQueryException
    {
        moveToLet(expr, null);
    }

    /**
     * ANDs the stacked conditions from index firstConditionInStackToBeAddedToQdb upward into the
     * FLWOR's where clause; an existing where clause becomes the left operand and lends its type
     * to the new AndExpr. With no such conditions the FLWOR is unchanged. currQdb must be set.
     */
    private void addConditionsToQdb(FLWORExpr flwor, Stack ifExprConditionStack, int firstConditionInStackToBeAddedToQdb) throws XQueryException
    {
        if(!$assertionsOff && currQdb == null)
        {
            throw new AssertionError();
        }

        if(ifExprConditionStack.size() <= firstConditionInStackToBeAddedToQdb)
        {
            return;
        }
        Expression where_clause = flwor.getWhereClause();
        Expression conditions = andConditionsOnStack(ifExprConditionStack, firstConditionInStackToBeAddedToQdb);
        if(where_clause == null)
        {
            flwor.setWhereClause(conditions);
        } else
        {
            AndExpr andExpr = new AndExpr(where_clause, conditions);
            andExpr.setXQType(where_clause.getXQType());
            flwor.setWhereClause(andExpr);
        }
    }

    /**
     * Decides whether a conditional can be bound to a let: never in updating queries or for
     * non-atomic types; yes when its type, narrowed to a non-abstract common base type if there is
     * one, is numeric or is not a union, sequence or xs:QName. Otherwise the branch types, each
     * narrowed when a base type exists, must pair xs:untypedAtomic with xs:string; at that step
     * then xs:string with else xs:untypedAtomic gives true, while then xs:string with else
     * xs:integer gives false.
     */
    private boolean ifExprCanBeMovedToLet(IfExpr ifExpr)
    {
        if(isUpdatingQuery)
        {
            // Do not do this for updating queries.
            return false;
        }

        if(!ifExpr.getXQType().isAtomicType())
        {
            // Only ifs of atomic type can be moved to a let.
            return false;
        }

        XQType iFExprXQType = ifExpr.getXQType();
        XQType common = XQType.getCommonBaseType(iFExprXQType);
        if(common != null && !common.isAbstract())
        {
            iFExprXQType = common;
        }

        if(iFExprXQType.isNumeric())
        {
            return true;
        }

        if(!iFExprXQType.isUnion() && !iFExprXQType.isSequence() && !iFExprXQType.isXsQName())
        {
            return true;
        }

        XQType thenType = XQType.getCommonBaseType(ifExpr.getThenExpression().getXQType());
        if(thenType == null)
        {
            thenType = ifExpr.getThenExpression().getXQType();
        }
        XQType elseType = XQType.getCommonBaseType(ifExpr.getElseExpression().getXQType());
        if(elseType == null)
        {
            elseType = ifExpr.getElseExpression().getXQType();
        }
        if((thenType.isXdtUntypedAtomic() || elseType.isXdtUntypedAtomic()) && (thenType.isXsString() || elseType.isXsString()))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A kept conditional stays in the tree: its condition is canonized and pushed while the then
     * branch is visited, so lets created there are wrapped in an if by makeConditionalifneeded,
     * and the else branch is visited under a built-in call wrapping a clone of that condition. A
     * movable conditional, or any conditional with keepIfExpr off, is bound to a let whole.
     */
    public void visit(IfExpr expr) throws XQueryException
    {
        if(keepIfExpr && !ifExprCanBeMovedToLet(expr))
        {
            // The if-expression is kept; its condition is pushed on the condition
            // stack while the branches are visited.
            Expression ifNode = expr.getIfExpression();
            prePostFunction.fPre(expr);
            boolean not_to_check_side = false;
            if(ifNode.getExpressionKind() == Expression.FUNCTION_CALL)
            {
                FunctionCall cond = (FunctionCall)ifNode;
                // An exists condition without a nested FLWOR has only its argument canonized; the
                // stacked copy is cloned before the argument's substitute is written back, so it
                // holds the argument as it was.
                if(cond.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS && !containsSubqueries(cond)) // exists
                {
                    if(isSubstitutionRegistered())
                    {
                        return;
                    }
                    ExpressionList elist = cond.getArguments();
                    if($assertionsOff || elist.size() == 1)
                    {
                    } else
                    {
                        throw new AssertionError();
                    }
                    elist.get(0).accept(this);
                    ifExprConditionStack.push(ifNode.cloneExpression());
                    if(isSubstitutionRegistered())
                    {
                        elist.set(0, getSubstituteExpression());
                        resetSubstitution();
                    }
                    not_to_check_side = true;
                }
            }

            if(!not_to_check_side)
            {
                if(isSubstitutionRegistered())
                {
                    return;
                }
                expr.getIfExpression().accept(this);
                // Here the condition node itself, not a clone, is pushed, and it is pushed before
                // its substitute replaces it in the if-expression.
                ifExprConditionStack.push(ifNode);
                if(isSubstitutionRegistered())
                {
                    expr.setIfExpression(getSubstituteExpression());
                    resetSubstitution();
                }
            }
            expr.getThenExpression().accept(this);
            if(isSubstitutionRegistered())
            {
                expr.setThenExpression(getSubstituteExpression());
                resetSubstitution();
            }

            // the else branch is visited under the negated condition
            Expression cond2 = (Expression)ifExprConditionStack.pop();
            // For the else branch the stacked condition is swapped for a clone wrapped in the
            // built-in call with id 50150, carrying the condition's type.
            Expression not_cond2 = tomCreateBuiltInFunctionCall(50150, DefaultExpressionList.create(cond2.cloneExpression()));
            not_cond2.setXQType(cond2.getXQType());
            ifExprConditionStack.push(not_cond2);
            expr.getElseExpression().accept(this);
            if(isSubstitutionRegistered())
            {
                expr.setElseExpression(getSubstituteExpression());
                resetSubstitution();
            }
            prePostFunction.fPost(expr);
            // This pop balances the push for the else branch, so the stack depth after the visit
            // equals the depth before it.
            ifExprConditionStack.pop();
            if(isSubstitutionRegistered())
            {
                expr.setIfExpression(getSubstituteExpression());
                resetSubstitution();
            }
        } else
        {
            moveToLet(expr, null);
        }
    }

    /**
     * Inside an order by clause the whole sequence is bound to one let after its members are
     * canonized.
     */
    public void visit(Expr expr) throws XQueryException
    {
        super.visit(expr);
        if(inOrderByExpression)
        {
            moveToLet(expr, null);
        }
    }

    /**
     * Builds a right-nested AND of clones of the entries from start up to the top, each newer
     * condition as the left operand; null when no entry lies at or above start. Example: stack [a,
     * b, c] with start 0 gives And(c, And(b, a)); with start 2 it gives a clone of c alone. The
     * AndExpr nodes are left untyped.
     */
    private Expression andConditionsOnStack(Stack stack, int start) throws XQueryException
    {
        if(stack.size() <= start)
        {
            return null;
        }
        Expression lastConditionOnStack = ((Expression)stack.get(start)).cloneExpression();
        for(int i = start + 1; i < stack.size(); i++)
        {
            Expression andExpr = new AndExpr(((Expression)stack.get(i)).cloneExpression(), lastConditionOnStack);
            lastConditionOnStack = andExpr;
        }
        return lastConditionOnStack;
    }

    /**
     * Wraps an expression about to become a let in if (conditions) then expression else () when
     * conditions pushed within the current Qdb are on the stack. Entries below
     * firstConditionInStackToBeAddedToQdb are skipped because addConditionsToQdb already put them
     * into the where clause of this or an enclosing Qdb; with none left the expression is returned
     * unchanged.
     */
    private Expression makeConditionalifneeded(Expression toBeConditional) throws XQueryException
    {
        Expression result = toBeConditional;
        if(ifExprConditionStack.size() == 0)
        {
            return result;
        }

        // Column, key and SQL update calls are never made conditional.
        if(toBeConditional.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            // Only the local name is compared, so a call named col, xmlcol or keyVal in any
            // namespace stays unconditional, as do SQL update calls.
            FunctionCall fc = (FunctionCall)toBeConditional;
            if(fc.getName().getLocalPart().equals("col") || fc.getName().getLocalPart().equals("xmlcol") || fc.getName().getLocalPart().equals("keyVal") || fc.isSQLUpdate())
            {
                return result;
            }
        }

        Expression cond = andConditionsOnStack(ifExprConditionStack, firstConditionInStackToBeAddedToQdb);

        if(cond != null)
        {
            IfExpr ifExpr = new IfExpr(cond, toBeConditional, new Expr(new DefaultExpressionList()));
            ifExpr.setXQType(toBeConditional.getXQType());
            result = ifExpr;
        }
        return result;
    }

    // Binds the expression (without order by clauses, guarded by the pending
    // conditions) to a new let variable of the current Qdb, returns it from
    // the Qdb unless inside an order by, and substitutes a reference to it.
    void alwaysMoveToLet(Expression expr, XQType t) throws XQueryException
    {
        expr = removeOrderBy(expr);

        String tmpName = vng.newVarName();  // let name

        // The guard is added after order by removal, so the let binds the guarded form, whose type
        // is taken from the wrapped expression unless t is given.
        expr = makeConditionalifneeded(expr);

        VarDecl letVarDecl = (VarDecl) tom_make_LetVar(tom_make_QName(null, tmpName, null),expr);
        if(t == null)
        {
            t = expr.getXQType();
        }
        letVarDecl.setXQType(t);
        // Two references are made: vne goes into the return list, unless inside an order by clause
        // where the let is bound but not returned, and vnr becomes the substitute, so the list
        // entry and the tree node differ.
        VarName vne = letVarDecl.createVarName();
        vne.setXQType(t);
        VarName vnr = letVarDecl.createVarName();
        vnr.setXQType(t);
        // add to variables
        getCurrQdbFlwor().getVariables().add(letVarDecl);
        // add to return
        if(!inOrderByExpression)
        {
            ((Expr) ((FLWORExpr)currQdb.getFlwor()).getReturnExpression()).getSequence().add(vne);
        }
        setSubstituteExpression(vnr);
    }

    /**
     * Binds expr to a let of the current Qdb, reusing an equal one, and registers a fresh
     * reference as substitute; a VarName without type is typed through getExprType first so the
     * reference can copy it.
     */
    void moveToLet(Expression expr, XQType t) throws XQueryException
    {
        VarName tmpName = moveToLetIfNeeded(expr, t);
        VarDecl decl = tmpName.getVariableDeclaration();
        VarName ref = decl.createVarName();
        if(tmpName.getXQType() == null)
        {
            // make sure the variable gets a type
            _nvu.getExprType(tmpName);
        }
        ref.setXQType(tmpName.getXQType());
        setSubstituteExpression(ref);
    }

    // Returns the variable of an existing let declaration of the current Qdb
    // bound to an equal expression, otherwise binds the expression to a new one.
    VarName moveToLetIfNeeded(Expression expr, XQType t) throws XQueryException
    {
        // removeOrderBy works in place, so expr loses its nested order by clauses even when an
        // existing let is reused; equality uses equalsExpression with its flag set to true.
        Expression expr2 = removeOrderBy(expr);
        ExpressionList lets = getCurrQdbFlwor().getVariables();
        for(int i = 0; i < lets.size(); i++)
        {
            VarDecl l = (VarDecl)lets.get(i);
            if(l.getType() == VarDecl.LET && l.getExpression().equalsExpression(expr2, true))
            {
                // The matching variable is looked up by name in the return list; a found entry is
                // returned as it is, otherwise a new typed reference is appended and returned.
                ExpressionList rexprs = ((Expr) ((FLWORExpr)currQdb.getFlwor()).getReturnExpression()).getSequence();
                for(int k = 0; k < rexprs.size(); k++)
                {
                    VarName vn = (VarName)rexprs.get(k);
                    if(vn.getName().equalsExpression(l.getName()))
                    {
                        return vn;
                    }
                }
                // not returned yet: add it to the return list
                VarName newVN = l.createVarName();
                newVN.setXQType(l.getXQType());
                rexprs.add(newVN);
                return newVN;
            }
        }
        // alwaysMoveToLet leaves a VarName registered as substitute; it is taken and cleared here
        // so the caller decides what to register.
        alwaysMoveToLet(expr, t);
        if($assertionsOff || isSubstitutionRegistered())
        {
        } else
        {
            throw new AssertionError();
        }
        if($assertionsOff || getSubstituteExpression().getExpressionKind() == Expression.VAR_NAME)
        {
        } else
        {
            throw new AssertionError();
        }
        VarName substName = (VarName)getSubstituteExpression();
        resetSubstitution();
        return substName;
    }

    // Makes sure a let var is returned from current qdb
    void addVarNameToReturnIfNeeded(VarName vn) throws XQueryException
    {
        // Names are compared with equalsExpression; the given node itself, not a copy, is appended
        // when absent, and the current Qdb gets a FLWOR first if it has none.
        ExpressionList rexprs = ((Expr)getCurrQdbFlwor().getReturnExpression()).getSequence();
        for(int k = 0; k < rexprs.size(); k++)
        {
            VarName candidate = (VarName)rexprs.get(k);
            if(candidate.getName().equalsExpression(vn.getName()))
            {
                return;
            }
        }
        rexprs.add(vn);
        return;
    }

    /**
     * Returns the FLWOR that collects the current Qdb's lets; a Qdb without one gets a FLWOR with
     * no variables, no clauses and an empty return sequence, so callers can add to both lists
     * without checks.
     */
    private FLWORExpr getCurrQdbFlwor()
    {
        if(currQdb.getFlwor() == null)
        {
            // create an empty flwor for the current Qdb on demand
            DefaultExpressionList varlst = new DefaultExpressionList();
            currQdb.setFlwor((FLWORExpr)tom_make_FLWORExpr(varlst, null, null, tom_make_Expr(tom_empty_list_ExpressionList())));
        }
        return (FLWORExpr)currQdb.getFlwor();
    }

    /**
     * Conditions of enclosing kept if-expressions and where-only FLWORs, innermost on top; each
     * visit pops what it pushes.
     */
    Stack ifExprConditionStack = null;
    /**
     * Index of the first stack entry that belongs to the current Qdb; entries below it are already
     * in the where clause of this or an enclosing Qdb. visit(FLWORExpr) raises it to the stack
     * size for a child Qdb and restores it afterwards.
     */
    private int firstConditionInStackToBeAddedToQdb = 0;
    boolean keepIfExpr;
    private boolean splitTopLevelExpr;
    private boolean simpleFlworToLet;
    /**
     * Root of the Qdb tree; its children are the top-level Qdbs.
     */
    private Qdb rootQdb;
    /**
     * Qdb that receives new lets and return entries; null outside the walk of a main module.
     */
    private Qdb currQdb;
    /**
     * True while visiting a return expression, where visit(VarName) adds the variables it meets to
     * the return list.
     */
    private boolean inReturnExpression = false;
    /**
     * True while visiting an order by clause; lets made there are not returned, and sequences and
     * FLWORs there are bound to lets whole.
     */
    private boolean inOrderByExpression = false;
    /**
     * Taken from the static context's node-id option in substituteAll; steers fixUpNodeId and
     * turns off two return-clause hoistings in visit(FLWORExpr).
     */
    boolean generateNodeIds;
    private StaticContext staticContext;
    /**
     * Qmem-to-Qdb map filled during the walk; keys are the substituted bodies and the canonized
     * FLWOR return expressions.
     */
    private HashMap qdbForTopflworMap = null;
    private ExtractorSession _session = null;

    /**
     * When true, RemoveLeftOvers calls denormalizeXMLQueryArg on every XMLQuery call it meets;
     * subclasses can turn this off.
     */
    protected boolean denormalizeXMLQueryCall = true;

    /**
     * Reports whether e or anything below it is a FLWOR; the local visitor's FLWOR visit only sets
     * the flag and does not call the base visit.
     */
    boolean containsSubqueries(Expression e) throws XQueryException
    {
        class containsSubqueriesVisitor extends AllExpressionVisitor
        {

            private boolean FLWORFound = false;
            private Expression startAt;

            public void visit(FLWORExpr expr) throws XQueryException
            {
                FLWORFound = true;
            }

            public boolean getFLWORFound()
            {
                return FLWORFound;
            }

            containsSubqueriesVisitor(Expression expr)
            {
                startAt = expr;
            }
        }

        // any nested FLWOR counts as a subquery
        containsSubqueriesVisitor sv = new containsSubqueriesVisitor(e);
        e.accept(sv);
        return sv.getFLWORFound();
    }

    /**
     * Changes the tree in place and returns the same node, so both the caller's result and the
     * original tree lose the clauses; fPre acts before a node's children are visited.
     */
    private Expression removeOrderBy(Expression expr) throws XQueryException
    {
        // drop the order by clause of every nested FLWOR
        AllExpressionVisitor.Functor removeOrderBy = new AllExpressionVisitor.Functor() {

            public void fPre(Expression e)
            {
                if(e.getExpressionKind() == Expression.FLWOR_EXPR)
                {
                    ((FLWORExpr)e).setOrderByClause(null);
                }
            }

            public void fPost(Expression expression)
            {
            }
        };
        AllExpressionVisitor ev = new AllExpressionVisitor(removeOrderBy);
        expr.accept(ev);
        return expr;
    }

    /**
     * Each Qdb made here starts as currQdb, gets the substituted expression as qmem, is registered
     * in the map, may be collapsed into its single child, and is then added under rootQdb; currQdb
     * is null again afterwards.
     */
    public void visit(MainModule mm) throws XQueryException
    {
        isUpdatingQuery = mm.isUpdating();
        // The module's updating flag must match the static context's; checked only with assertions
        // enabled.
        if($assertionsOff || isUpdatingQuery == staticContext.isUpdating())
        {
        } else
        {
            throw new AssertionError();
        }
        Expression bodyExpr = mm.getQueryBody();

        if(bodyExpr.getExpressionKind() == Expression.EXPR)
        {
            ExpressionList sequence = ((Expr)bodyExpr).getSequence();
            // A top-level sequence gets one Qdb per item when splitTopLevelExpr allows it;
            // otherwise the whole body gets a single Qdb below.
            if(splitTopLevelExpr(sequence))
            {
                for(int i = 0, len = sequence.size(); i < len; i++)
                {
                    Expression tle = sequence.get(i);
                    currQdb = new Qdb();
                    // Each item is canonized under its own current Qdb, and its substitute
                    // replaces it in the sequence.
                    Expression substExpr = substitute(tle);
                    currQdb.setQmem(substExpr);
                    qdbForTopflworMap.put(substExpr, currQdb);
                    ((Expr)bodyExpr).getSequence().set(i, substExpr);
                    eleminateExtraneousQdb();
                    rootQdb.addChild(currQdb);
                }
                currQdb = null;
                return;
            }
        }

        currQdb = new Qdb();
        // With assertions enabled the body's parent links are checked before it is canonized.
        if(!$assertionsOff && !CheckParentsVisitor.checkExpression(bodyExpr))
        {
            throw new AssertionError();
        }
        // The substituted body replaces the query body, then its Qdb is collapsed if possible and
        // added under rootQdb as for split items.
        Expression substExpr = substitute(bodyExpr);
        currQdb.setQmem(substExpr);
        qdbForTopflworMap.put(substExpr, currQdb);
        mm.setQueryBody(substExpr);
        eleminateExtraneousQdb();
        rootQdb.addChild(currQdb);
        currQdb = null;
    }

    private boolean splitTopLevelExpr(ExpressionList sequence)
    {
        int count = 0;
        if(splitTopLevelExpr)
        {
            return true;
        }
        for(int i = 0, len = sequence.size(); i < len; i++)
        {
            XQType topLevelExprType = sequence.get(i).getXQType();
            if(topLevelExprType != null)
            {
                int q = topLevelExprType.quantifier();
                if(q == Quantifier.ONE || q == Quantifier.ZERO_OR_ONE)
                {
                    count++;
                }
                if(count == 2)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only for a non-built-in call (id -1) in the namespace tested below whose local name is
     * col or xmlcol.
     */
    private boolean isFn_SA_COL(Expression expr)
    {
        if(expr.getExpressionKind() != Expression.FUNCTION_CALL)
        {
            return false;
        }
        FunctionCall xcall = (FunctionCall)expr;
        if(xcall.getBuiltInFunction() != -1)
        {
            return false;
        }
        QName call = xcall.getName();
        if(!call.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
        {
            return false;
        }
        return call.getLocalPart().equals("col") || call.getLocalPart().equals("xmlcol");
    }

    /**
     * Tries in order: the forms with one literal variable and a where clause, single-row lets,
     * single assignment for atomic results, binding inside an order by, collecting the loop into
     * an XMLQuery, and last a child Qdb that owns the loop. Most paths register a substitute for
     * the FLWOR; in the child-Qdb path the substitute is the canonized return expression, which
     * also becomes the child's qmem.
     */
    public void visit(FLWORExpr expr) throws XQueryException
    {
        // Is this a special flwor expression?
        if(!expr.hasOrderByClause() && expr.getVariables().size() == 1 && ((VarDecl)expr.getVariables().get(0)).getExpression().getExpressionKind() == Expression.LITERAL)
        {
            // A FLWOR of this form must have a where clause; assertions check it. The first three
            // matches below replace the whole FLWOR, where clause and literal variable included,
            // by its rewritten return expression.
            if($assertionsOff || expr.getWhereClause() != null)
            {
            } else
            {
                throw new AssertionError();
            }
            FLWORExpr flwor = expr;
            if(flwor instanceof Expression)
            {
                FLWORExpr t = flwor;
                if(tom_is_fun_sym_FLWORExpr(t))
                {
                    tom_get_slot_FLWORExpr_vars(t);
                    Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(t);
                    tom_get_slot_FLWORExpr_orderby(t);
                    Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(t);
                    // First match: where exists(SaCol(...)) and a return element whose content is
                    // exactly an attribute constructor with a QName name in the namespace tested
                    // below followed by a text constructor over SaCol. When both SaCol calls are
                    // equal, the column is bound to a let, the text constructor reads the
                    // variable, and the element replaces the FLWOR.
                    if(tom_is_fun_sym_FnExists(whereExpr))
                    {
                        Expression t0 = tom_get_slot_FnExists_arg(whereExpr);
                        if(tom_is_fun_sym_SaCol(t0))
                        {
                            tom_get_slot_SaCol_arg1(t0);
                            tom_get_slot_SaCol_arg2(t0);
                            tom_get_slot_SaCol_arg3(t0);
                            tom_get_slot_SaCol_arg4(t0);
                            Expression v1exists = t0;
                            if(tom_is_fun_sym_CompElemConstructor(returnExpr))
                            {
                                tom_get_slot_CompElemConstructor_name(returnExpr);
                                Expression t1 = tom_get_slot_CompElemConstructor_expression(returnExpr);
                                if(tom_is_fun_sym_Expr(t1))
                                {
                                    ExpressionList l = tom_get_slot_Expr_sequence(t1);
                                    if(tom_is_fun_sym_ExpressionList(l))
                                    {
                                        ExpressionList t2 = l;
                                        if(!tom_is_empty_ExpressionList_jtExpressionList(t2))
                                        {
                                            Expression t4 = tom_get_head_ExpressionList_jtExpressionList(t2);
                                            ExpressionList t5 = tom_get_tail_ExpressionList_jtExpressionList(t2);
                                            if(tom_is_fun_sym_CompAttrConstructor(t4))
                                            {
                                                Expression t6 = tom_get_slot_CompAttrConstructor_name(t4);
                                                tom_get_slot_CompAttrConstructor_expression(t4);
                                                if(tom_is_fun_sym_QName(t6))
                                                {
                                                    tom_get_slot_QName_prefix(t6);
                                                    tom_get_slot_QName_localPart(t6);
                                                    String uri = tom_get_slot_QName_uri(t6);
                                                    if(!tom_is_empty_ExpressionList_jtExpressionList(t5))
                                                    {
                                                        Expression t8 = tom_get_head_ExpressionList_jtExpressionList(t5);
                                                        ExpressionList t9 = tom_get_tail_ExpressionList_jtExpressionList(t5);
                                                        if(tom_is_fun_sym_CompTextConstructor(t8))
                                                        {
                                                            Expression v2r = tom_get_slot_CompTextConstructor_expression(t8);
                                                            if(tom_is_fun_sym_SaCol(v2r))
                                                            {
                                                                tom_get_slot_SaCol_arg1(v2r);
                                                                tom_get_slot_SaCol_arg2(v2r);
                                                                tom_get_slot_SaCol_arg3(v2r);
                                                                tom_get_slot_SaCol_arg4(v2r);
                                                                Expression v2root = t8;
                                                                if(tom_is_empty_ExpressionList_jtExpressionList(t9))
                                                                {
                                                                    Expression v1root = returnExpr;
                                                                    if(1 == 1 && uri != null && uri.equals("http://www.datadirect.com/xquery/sql-adaptor"))
                                                                    {
                                                                        fixUpNodeId(v1root);
                                                                        fixUpNodeId(v2root);
                                                                        if(v1exists.equalsExpression(v2r))
                                                                        {
                                                                            // now substitute in currQdb
                                                                            moveToLet(v2r, null);
                                                                            Expression substVarRef = getSubstituteExpression();
                                                                            if($assertionsOff || substVarRef != null)
                                                                            {
                                                                            } else
                                                                            {
                                                                                throw new AssertionError();
                                                                            }
                                                                            ((CompTextConstructor)v2root).setExpression(substVarRef);
                                                                            resetSubstitution();
                                                                            setSubstituteExpression(v1root);
                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Second match: the same shape with SaXmlCol placed directly as the second content
                // item, which is replaced at index 1 by the variable reference.
                if(tom_is_fun_sym_FLWORExpr(t))
                {
                    tom_get_slot_FLWORExpr_vars(t);
                    Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(t);
                    tom_get_slot_FLWORExpr_orderby(t);
                    Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(t);
                    if(tom_is_fun_sym_FnExists(whereExpr))
                    {
                        Expression t0 = tom_get_slot_FnExists_arg(whereExpr);
                        if(tom_is_fun_sym_SaXmlCol(t0))
                        {
                            tom_get_slot_SaXmlCol_arg1(t0);
                            tom_get_slot_SaXmlCol_arg2(t0);
                            Expression v1exists = t0;
                            if(tom_is_fun_sym_CompElemConstructor(returnExpr))
                            {
                                tom_get_slot_CompElemConstructor_name(returnExpr);
                                Expression t1 = tom_get_slot_CompElemConstructor_expression(returnExpr);
                                if(tom_is_fun_sym_Expr(t1))
                                {
                                    ExpressionList l = tom_get_slot_Expr_sequence(t1);
                                    if(tom_is_fun_sym_ExpressionList(l))
                                    {
                                        ExpressionList t2 = l;
                                        if(!tom_is_empty_ExpressionList_jtExpressionList(t2))
                                        {
                                            Expression t4 = tom_get_head_ExpressionList_jtExpressionList(t2);
                                            ExpressionList t5 = tom_get_tail_ExpressionList_jtExpressionList(t2);
                                            if(tom_is_fun_sym_CompAttrConstructor(t4))
                                            {
                                                Expression t6 = tom_get_slot_CompAttrConstructor_name(t4);
                                                tom_get_slot_CompAttrConstructor_expression(t4);
                                                if(tom_is_fun_sym_QName(t6))
                                                {
                                                    tom_get_slot_QName_prefix(t6);
                                                    tom_get_slot_QName_localPart(t6);
                                                    String uri = tom_get_slot_QName_uri(t6);
                                                    if(!tom_is_empty_ExpressionList_jtExpressionList(t5))
                                                    {
                                                        Expression t8 = tom_get_head_ExpressionList_jtExpressionList(t5);
                                                        ExpressionList t9 = tom_get_tail_ExpressionList_jtExpressionList(t5);
                                                        if(tom_is_fun_sym_SaXmlCol(t8))
                                                        {
                                                            tom_get_slot_SaXmlCol_arg1(t8);
                                                            tom_get_slot_SaXmlCol_arg2(t8);
                                                            Expression v2r = t8;
                                                            if(tom_is_empty_ExpressionList_jtExpressionList(t9))
                                                            {
                                                                Expression v1root = returnExpr;
                                                                if(1 == 1 && uri != null && uri.equals("http://www.datadirect.com/xquery/sql-adaptor"))
                                                                {
                                                                    fixUpNodeId(v1root);
                                                                    if(v1exists.equalsExpression(v2r))
                                                                    {
                                                                        // now substitute in currQdb
                                                                        moveToLet(v2r, null);
                                                                        Expression substVarRef = getSubstituteExpression();
                                                                        if($assertionsOff || substVarRef != null)
                                                                        {
                                                                        } else
                                                                        {
                                                                            throw new AssertionError();
                                                                        }
                                                                        ((Expr)((CompElemConstructor)v1root).getExpression()).getSequence().set(1, substVarRef);
                                                                        resetSubstitution();
                                                                        setSubstituteExpression(v1root);
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Third match: where exists(SaCol(...)) and return text{SaCol(...)} with equal
                // calls; the text constructor, now reading the let variable, replaces the FLWOR,
                // with no namespace test.
                if(tom_is_fun_sym_FLWORExpr(t))
                {
                    tom_get_slot_FLWORExpr_vars(t);
                    Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(t);
                    tom_get_slot_FLWORExpr_orderby(t);
                    Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(t);
                    if(tom_is_fun_sym_FnExists(whereExpr))
                    {
                        Expression t0 = tom_get_slot_FnExists_arg(whereExpr);
                        if(tom_is_fun_sym_SaCol(t0))
                        {
                            tom_get_slot_SaCol_arg1(t0);
                            tom_get_slot_SaCol_arg2(t0);
                            tom_get_slot_SaCol_arg3(t0);
                            tom_get_slot_SaCol_arg4(t0);
                            Expression v1exists = t0;
                            if(tom_is_fun_sym_CompTextConstructor(returnExpr))
                            {
                                Expression v2r = tom_get_slot_CompTextConstructor_expression(returnExpr);
                                if(tom_is_fun_sym_SaCol(v2r))
                                {
                                    tom_get_slot_SaCol_arg1(v2r);
                                    tom_get_slot_SaCol_arg2(v2r);
                                    tom_get_slot_SaCol_arg3(v2r);
                                    tom_get_slot_SaCol_arg4(v2r);
                                    Expression v2root = returnExpr;
                                    if(1 == 1)
                                    {
                                        fixUpNodeId(v2root);
                                        if(v1exists.equalsExpression(v2r))
                                        {
                                            // now substitute in currQdb
                                            moveToLet(v2r, null);
                                            Expression substVarRef = getSubstituteExpression();
                                            if($assertionsOff || substVarRef != null)
                                            {
                                            } else
                                            {
                                                throw new AssertionError();
                                            }
                                            ((CompTextConstructor)v2root).setExpression(substVarRef);
                                            resetSubstitution();
                                            setSubstituteExpression(v2root);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // any other condition: turn the flwor into an if-expression
                if(tom_is_fun_sym_FLWORExpr(t))
                {
                    tom_get_slot_FLWORExpr_vars(t);
                    Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(t);
                    tom_get_slot_FLWORExpr_orderby(t);
                    tom_get_slot_FLWORExpr_returnExpr(t);
                    // Only with keepIfExpr and outside updating queries; otherwise control falls
                    // through to the general handling below. Single assignment and order by
                    // binding are tried first because they bind the whole FLWOR instead.
                    if(1 == 1 && keepIfExpr && !isUpdatingQuery)
                    {
                        if(simpleFlworToLet && !expr.hasOrderByClause())
                        {
                            // Do single assignment
                            XQType T4type = expr.getXQType();
                            if(T4type != null && T4type.isAtomicType())
                            {
                                int q = T4type.quantifier();
                                if(q == 0 || q == 1)
                                {
                                    moveToLet(expr, null);
                                    return;
                                }
                            }
                        }

                        if(inOrderByExpression)
                        {
                            moveToLet(expr, null);
                            return;
                        }

                        // The where clause guards lets made while visiting the return expression
                        // and is popped right after that visit.
                        ifExprConditionStack.push(whereExpr);
                        Expression finalCondition = null;
                        if(whereExpr.getExpressionKind() == Expression.FUNCTION_CALL)
                        {
                            FunctionCall flrFn = (FunctionCall)whereExpr;
                            if(flrFn.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS) // exists
                            {
                                ExpressionList elist = flrFn.getArguments();
                                if($assertionsOff || elist.size() == 1)
                                {
                                } else
                                {
                                    throw new AssertionError();
                                }
                                Expression child1 = elist.get(0);
                                // An exists over a col or xmlcol call stays the condition with
                                // only the column call canonized; any other where clause is bound
                                // to a let after the return is visited, and its variable becomes
                                // the condition.
                                if(isFn_SA_COL(child1))
                                {
                                    child1.accept(this);
                                    finalCondition = whereExpr;
                                    if(isSubstitutionRegistered())
                                    {
                                        elist.set(0, getSubstituteExpression());
                                        resetSubstitution();
                                    }
                                }
                            }
                        }
                        // The flag makes variables referenced in the return go into the return
                        // list; it is restored to its earlier value afterwards.
                        boolean temp_in_RetExpr = inReturnExpression;
                        inReturnExpression = true;
                        expr.getReturnExpression().accept(this);
                        ifExprConditionStack.pop();
                        if(isSubstitutionRegistered())
                        {
                            expr.setReturnExpression(getSubstituteExpression());
                            resetSubstitution();
                        }
                        inReturnExpression = temp_in_RetExpr;

                        if(finalCondition == null)
                        {
                            moveToLet(whereExpr, null);
                            finalCondition = getSubstituteExpression();
                        }
                        // The result is if (condition) then return else (), typed from the return
                        // expression.
                        IfExpr newIfExpr = new IfExpr(finalCondition, expr.getReturnExpression(), new Expr());
                        newIfExpr.setXQType(expr.getReturnExpression().getXQType());
                        resetSubstitution();
                        setSubstituteExpression(newIfExpr);
                        return;
                    }
                }
            }
        }
        ExpressionList varlist = expr.getVariables();

        // Single-row rewrites, skipped for updating queries: they apply when every variable is a
        // for bound to a table call or an XMLQuery whose type has occurrence zero-or-one, which a
        // FLWOR without variables also passes. Example: a single for over a table call typed
        // zero-or-one passes, while any let variable stops the check.
        if(!isUpdatingQuery)
        {
            boolean canBeMovedToLet = true;
            int varListSize = varlist.size();
            for(int i = 0; i < varListSize && canBeMovedToLet; i++)
            {
                VarDecl vd = (VarDecl)varlist.get(i);
                Expression varDeclExpr = vd.getExpression();
                if(vd.getType() != VarDecl.FOR || !NormalizeVisitorUtil.isFunctionCall(varDeclExpr, SqlConstants.QN_TABLE) && !_nvu.isXMLQuery(varDeclExpr) || varDeclExpr.getXQType() == null || varDeclExpr.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE)
                {
                    canBeMovedToLet = false;
                }
            }
            if(canBeMovedToLet)
            {
                Expression retExpr = expr.getReturnExpression();
                // A return made of arithmetic, comparison, logic, a literal or an allowed call is
                // bound to a let whole; the assertion requires a bounded quantifier, and each such
                // rewrite is counted with addUniqueIndexOptimization.
                if(isAllowedRetClauseSubquery(expr.getReturnExpression()))
                {
                    if($assertionsOff || !Quantifier.unbounded(expr.getXQType().quantifier()))
                    {
                    } else
                    {
                        throw new AssertionError();
                    }
                    _session.counters.addUniqueIndexOptimization();
                    moveToLet(expr, null);
                    Expression substExpr = getSubstituteExpression();
                    resetSubstitution();
                    setSubstituteExpression(substExpr);
                    return;
                }

                if(!generateNodeIds)
                {
                    if(retExpr.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) // CompTextConstructor
                    {
                        // The two hoistings below move a constructor out of the FLWOR and run only
                        // without node ids; the text constructor's normalization context is
                        // cleared even when its content does not qualify.
                        retExpr.setNormalizationContext(null);
                        Expression innerExpr = ((CompTextConstructor)retExpr).getExpression();
                        if(isAllowedRetClauseSubquery(innerExpr))
                        {
                            if($assertionsOff || !Quantifier.unbounded(expr.getXQType().quantifier()))
                            {
                            } else
                            {
                                throw new AssertionError();
                            }
                            _session.counters.addUniqueIndexOptimization();
                            // Example: a FLWOR returning text{E}, with E allowed, becomes
                            // text{$v}, where $v is a let bound to the same FLWOR now returning E;
                            // its type is cleared and recomputed because the return changed.
                            expr.setReturnExpression(innerExpr);
                            expr.setXQType(null); // retract type
                            _nvu.getExprType(expr); // re-type
                            moveToLet(expr, null);
                            Expression substExpr = getSubstituteExpression();
                            if($assertionsOff || substExpr != null)
                            {
                            } else
                            {
                                throw new AssertionError();
                            }
                            ((CompTextConstructor)retExpr).setExpression(substExpr);
                            resetSubstitution();
                            setSubstituteExpression(retExpr);
                            return;
                        }
                    }

                    // Third hoisting: a return element holding exactly a schema-type attribute
                    // constructor followed by text{SaCol(...)}; the FLWOR, now returning the SaCol
                    // call, is bound to a let, the text constructor reads that variable, and the
                    // element replaces the FLWOR. The contexts of the text constructor and the
                    // element are cleared first.
                    if(retExpr instanceof Expression)
                    {
                        Expression t = retExpr;
                        if(tom_is_fun_sym_CompElemConstructor(t))
                        {
                            tom_get_slot_CompElemConstructor_name(t);
                            Expression t1 = tom_get_slot_CompElemConstructor_expression(t);
                            if(tom_is_fun_sym_Expr(t1))
                            {
                                ExpressionList l = tom_get_slot_Expr_sequence(t1);
                                if(tom_is_fun_sym_ExpressionList(l))
                                {
                                    ExpressionList t2 = l;
                                    if(!tom_is_empty_ExpressionList_jtExpressionList(t2))
                                    {
                                        Expression t3 = tom_get_head_ExpressionList_jtExpressionList(t2);
                                        ExpressionList t4 = tom_get_tail_ExpressionList_jtExpressionList(t2);
                                        if(tom_is_fun_sym_CompAttrConstructor(t3))
                                        {
                                            Expression t5 = tom_get_slot_CompAttrConstructor_name(t3);
                                            tom_get_slot_CompAttrConstructor_expression(t3);
                                            if(tom_is_fun_sym_QName(t5))
                                            {
                                                tom_get_slot_QName_prefix(t5);
                                                tom_get_slot_QName_localPart(t5);
                                                tom_get_slot_QName_uri(t5);
                                                Expression v2root = t3;
                                                if(!tom_is_empty_ExpressionList_jtExpressionList(t4))
                                                {
                                                    Expression t6 = tom_get_head_ExpressionList_jtExpressionList(t4);
                                                    ExpressionList t7 = tom_get_tail_ExpressionList_jtExpressionList(t4);
                                                    if(tom_is_fun_sym_CompTextConstructor(t6))
                                                    {
                                                        Expression v2r = tom_get_slot_CompTextConstructor_expression(t6);
                                                        if(tom_is_fun_sym_SaCol(v2r))
                                                        {
                                                            tom_get_slot_SaCol_arg1(v2r);
                                                            tom_get_slot_SaCol_arg2(v2r);
                                                            tom_get_slot_SaCol_arg3(v2r);
                                                            tom_get_slot_SaCol_arg4(v2r);
                                                            Expression expression13 = v2r;
                                                            Expression expression14 = t6;
                                                            if(tom_is_empty_ExpressionList_jtExpressionList(t7))
                                                            {
                                                                boolean canBeMovedToLet2 = true;
                                                                Expression v1root = retExpr;
                                                                if(canBeMovedToLet2 && IsSaSchemaTypeAttribute((CompAttrConstructor)v2root))
                                                                {
                                                                    expression14.setNormalizationContext(null);
                                                                    v1root.setNormalizationContext(null);

                                                                    if($assertionsOff || !Quantifier.unbounded(expr.getXQType().quantifier()))
                                                                    {
                                                                    } else
                                                                    {
                                                                        throw new AssertionError();
                                                                    }
                                                                    _session.counters.addUniqueIndexOptimization();
                                                                    expr.setReturnExpression(expression13);
                                                                    expr.setXQType(null); // retract type
                                                                    _nvu.getExprType(expr); // re-type
                                                                    moveToLet(expr, null);
                                                                    Expression substExpr = getSubstituteExpression();
                                                                    if($assertionsOff || substExpr != null)
                                                                    {
                                                                    } else
                                                                    {
                                                                        throw new AssertionError();
                                                                    }
                                                                    ((CompTextConstructor)expression14).setExpression(substExpr);
                                                                    resetSubstitution();
                                                                    setSubstituteExpression(v1root);
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Single assignment: without order by, a FLWOR of atomic type with quantifier 0 or 1 is
        // bound to one let and counted as an optimization.
        if(simpleFlworToLet && !expr.hasOrderByClause())
        {
            // Do single assignment
            XQType T4type = expr.getXQType();
            if(T4type != null && T4type.isAtomicType())
            {
                int q = T4type.quantifier();
                if(q == 0 || q == 1)
                {
                    _session.counters.addUniqueIndexOptimization();
                    moveToLet(expr, null);
                    return;
                }
            }
        }

        // Inside an order by clause a FLWOR never gets its own Qdb; it is bound to a let of the
        // current one.
        if(inOrderByExpression)
        {
            moveToLet(expr, null);
            return;
        }

        // When moveSequenceIntoXMLQuery returns an expression, handleTopLevelXMLQuery must accept
        // it and registers the unwrap call, so the FLWOR gets no child Qdb.
        if(noChildQdbLoopXMLQueryAtomic)
        {
            Expression collected = _nvu._nv.moveSequenceIntoXMLQuery(expr, true);
            if(collected != null)
            {
                boolean result = handleTopLevelXMLQuery(collected);
                if(!$assertionsOff && !result)
                {
                    throw new AssertionError();
                }
                return;
            }
        }

        // create a new child Qdb for this flwor
        Qdb nextQdb = new Qdb();
        currQdb.addChild(nextQdb);
        currQdb = nextQdb;
        DefaultExpressionList return_list = new DefaultExpressionList();
        // The child's FLWOR reuses the variables, where and order by clause, and starts with an
        // empty return sequence that collects the variables the return expression needs; both
        // types are copied from the original.
        Expression new_expr = tom_make_FLWORExpr(expr.getVariables(), expr.getWhereClause(), expr.getOrderByClause(), tom_make_Expr(return_list));
        ((FLWORExpr)new_expr).getReturnExpression().setXQType(expr.getReturnExpression().getXQType());
        ((FLWORExpr)new_expr).setXQType(expr.getXQType());
        currQdb.setFlwor((FLWORExpr)new_expr);

        // Conditions pushed within the parent's scope go into the child's where clause, so they
        // are not repeated as if-wrappers on the child's lets.
        addConditionsToQdb((FLWORExpr)new_expr, ifExprConditionStack, firstConditionInStackToBeAddedToQdb);

        // conditions already on the stack belong to this Qdb only
        int oldFirstConditionInStackToBeAdded = firstConditionInStackToBeAddedToQdb;
        firstConditionInStackToBeAddedToQdb = ifExprConditionStack.size();

        // The order by clause is visited first with inOrderByExpression set, so its expressions
        // become lets that are not returned; then the return expression is visited with
        // inReturnExpression set. inOrderByExpression must be false on entry here, since the order
        // by case returned above, so setting it to false afterwards restores it.
        boolean oldInReturnExpression = inReturnExpression;
        inReturnExpression = false;
        inOrderByExpression = true;
        OrderByClause orderby = expr.getOrderByClause();
        if(orderby != null)
        {
            orderby.accept(this);
            if(isSubstitutionRegistered())
            {
                expr.setOrderByClause((OrderByClause)getSubstituteExpression());
                resetSubstitution();
            }
        }
        inOrderByExpression = false;
        inReturnExpression = true;
        expr.getReturnExpression().accept(this);

        if(isSubstitutionRegistered())
        {
            expr.setReturnExpression(getSubstituteExpression());
            resetSubstitution();
        }
        // The canonized return expression is both the child's qmem and the FLWOR's substitute, so
        // the FLWOR is replaced in the tree by its return while the loop lives in the child;
        // eleminateExtraneousQdb relies on this shared node.
        currQdb.setQmem(expr.getReturnExpression());
        qdbForTopflworMap.put(expr.getReturnExpression(), currQdb);
        if(!$assertionsOff && currQdb.getFlwor() != null && !CheckParentsVisitor.checkExpression(currQdb.getFlwor()))
        {
            throw new AssertionError();
        }
        // currQdb moves back to the parent before the substitute is registered, so later lets land
        // in the parent.
        currQdb = currQdb.getParent();
        setSubstituteExpression(expr.getReturnExpression());

        // restore for the enclosing flwor scope
        firstConditionInStackToBeAddedToQdb = oldFirstConditionInStackToBeAdded;
        inReturnExpression = oldInReturnExpression;

    }

    /**
     * Accepts returns that can be bound to a let whole: arithmetic, comparison, logical, unary and
     * literal expressions, function calls other than i2av, i2n, the QName constructors and
     * string-join, and if-expressions accepted by ifExprCanBeMovedToLet with keepIfExpr on.
     * Anything else, such as a FLWOR or a constructor, gives false. Example: a non-built-in call
     * named col gives true, one named i2n false.
     */
    private boolean isAllowedRetClauseSubquery(Expression e) throws XQueryException
    {
        switch(e.getExpressionKind())
        {
            case Expression.ADDITIVE_EXPR:
            case Expression.AND_EXPR:
            case Expression.COMPARISON_EXPR:
            case Expression.MULTIPLICATIVE_EXPR:
            case Expression.OR_EXPR:
            case Expression.UNARY_EXPR:
            case Expression.LITERAL:
                return true;

            case Expression.FUNCTION_CALL: // FunctionCall
                FunctionCall fc = (FunctionCall)e;
                switch(fc.getBuiltInFunction())
                {
                    case -1:
                        if(fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) || fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N))
                        {
                            return false;
                        } else
                        {
                            return true;
                        }
                    case BuiltInFunctions.XS_QNAME:
                    case BuiltInFunctions.FN_QNAME:
                    case BuiltInFunctions.FN_STRING_JOIN:
                        return false;
                    default:
                        return true;
                }

            case Expression.IF_EXPR: // IfExpr
                if(keepIfExpr && ifExprCanBeMovedToLet((IfExpr)e))
                {
                    return true;
                } else
                {
                    return false;
                }
        }

        return false;

    }

    /**
     * True when the attribute's name is a QName equal to QN_SCHEMATYPE ignoring prefix; a computed
     * name expression gives false.
     */
    private boolean IsSaSchemaTypeAttribute(CompAttrConstructor e)
    {
        boolean rc = false;
        Expression nameExpr = e.getName();

        if(nameExpr != null && nameExpr.getExpressionKind() == Expression.QNAME) // QName
        {
            QName qn = (QName)nameExpr;
            if(SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix(qn))
            {
                return true;
            }
        }
        return rc;
    }

    /**
     * Each computed constructor has its node-id keys fixed before its children are canonized; a
     * schema-type attribute constructor is left out of fixUpNodeId.
     */
    public void visit(CompElemConstructor expr) throws XQueryException
    {
        fixUpNodeId(expr);
        super.visit(expr);
    }

    public void visit(CompAttrConstructor expr) throws XQueryException
    {
        if(!IsSaSchemaTypeAttribute(expr))
        {
            fixUpNodeId(expr);
        }
        super.visit(expr);
    }

    public void visit(CompTextConstructor expr) throws XQueryException
    {
        fixUpNodeId(expr);
        super.visit(expr);
    }

    public void visit(CompCommentConstructor expr) throws XQueryException
    {
        fixUpNodeId(expr);
        super.visit(expr);
    }

    public void visit(CompPIConstructor expr) throws XQueryException
    {
        fixUpNodeId(expr);
        super.visit(expr);
    }

    public void visit(CompDocConstructor expr) throws XQueryException
    {
        fixUpNodeId(expr);
        super.visit(expr);
    }

    // change node ids to reflect moveToLet changes for XMLQueries and
    // constructors
    private void fixUpNodeId(Expression releventNode) throws XQueryException
    {
        // Without node ids the context is cleared and nothing else changes.
        if(!generateNodeIds)
        {
            releventNode.setNormalizationContext(null);
            return;
        }

        // With node ids the context must be an ExprId, and a missing one is accepted only on
        // variable references and function calls. Each key is rebuilt so it refers to a variable
        // the current Qdb returns, and the matches below are tried in order.
        ExprId eid_releventNode = (ExprId)releventNode.getNormalizationContext();
        if(eid_releventNode == null)
        {
            if(!$assertionsOff && releventNode.getExpressionKind() != Expression.VAR_NAME && releventNode.getExpressionKind() != Expression.FUNCTION_CALL)
            {
                throw new AssertionError();
            }
            return;
        }

        LinkedList eid_flist_new = new LinkedList();
        LinkedList eid_flist_list = eid_releventNode.getKeys();
        for(int i = 0; i < eid_flist_list.size(); i++)
        {
            Expression eid_f = (Expression)eid_flist_list.get(i);
            if(eid_f instanceof Expression)
            {
                Expression eid_f2 = eid_f;
                // A variable key, or an OrderSpec over a variable, is kept as it is, and its
                // variable is added to the return list if absent.
                if(tom_is_fun_sym_VarName(eid_f2))
                {
                    tom_get_slot_VarName_name(eid_f2);
                    if(1 == 1)
                    {
                        addVarNameToReturnIfNeeded((VarName)eid_f);
                        eid_flist_new.add(eid_f);
                        continue;
                    }
                }
                if(tom_is_fun_sym_OrderSpec(eid_f2))
                {
                    Expression sl_expr = tom_get_slot_OrderSpec_expression(eid_f2);
                    tom_get_slot_OrderSpec_order(eid_f2);
                    tom_get_slot_OrderSpec_emptyOrder(eid_f2);
                    tom_get_slot_OrderSpec_collation(eid_f2);
                    if(tom_is_fun_sym_VarName(sl_expr))
                    {
                        tom_get_slot_VarName_name(sl_expr);
                        Expression v1 = sl_expr;
                        if(1 == 1)
                        {
                            addVarNameToReturnIfNeeded((VarName)v1);
                            eid_flist_new.add(eid_f);
                            continue;
                        }
                    }
                }
                // A keyVal key is replaced by a let variable bound to it, which moveToLetIfNeeded
                // also returns from the Qdb.
                if(tom_is_fun_sym_SaKeyVal(eid_f2))
                {
                    tom_get_slot_SaKeyVal_arg1(eid_f2);
                    if(1 == 1)
                    {
                        VarName newName = moveToLetIfNeeded(eid_f, eid_f.getXQType());
                        eid_flist_new.add(newName);
                        continue;
                    }
                }
                // An OrderSpec over keyVal, over SaSortGroup by its second argument, or over any
                // other expression keeps its OrderSpec but gets as expression a clone of a let
                // variable bound to that value. Example: an order spec over SaSortGroup(g, e) ends
                // with expression $v, where $v is bound to e.
                if(tom_is_fun_sym_OrderSpec(eid_f2))
                {
                    Expression sl_order = tom_get_slot_OrderSpec_expression(eid_f2);
                    tom_get_slot_OrderSpec_order(eid_f2);
                    tom_get_slot_OrderSpec_emptyOrder(eid_f2);
                    tom_get_slot_OrderSpec_collation(eid_f2);
                    if(tom_is_fun_sym_SaKeyVal(sl_order))
                    {
                        tom_get_slot_SaKeyVal_arg1(sl_order);
                        Expression sl = sl_order;
                        if(1 == 1)
                        {
                            VarName newLet = moveToLetIfNeeded(sl, sl.getXQType());
                            ((OrderSpec)eid_f).setExpression(newLet.cloneExpression());
                            eid_flist_new.add(eid_f);
                            continue;
                        }
                    }
                }
                if(tom_is_fun_sym_OrderSpec(eid_f2))
                {
                    Expression sl_order = tom_get_slot_OrderSpec_expression(eid_f2);
                    tom_get_slot_OrderSpec_order(eid_f2);
                    tom_get_slot_OrderSpec_emptyOrder(eid_f2);
                    tom_get_slot_OrderSpec_collation(eid_f2);
                    if(tom_is_fun_sym_SaSortGroup(sl_order))
                    {
                        tom_get_slot_SaSortGroup_arg1(sl_order);
                        Expression sg_expr1 = tom_get_slot_SaSortGroup_arg2(sl_order);
                        if(1 == 1)
                        {
                            VarName newLet = moveToLetIfNeeded(sg_expr1, sg_expr1.getXQType());
                            ((OrderSpec)eid_f).setExpression(newLet.cloneExpression());
                            eid_flist_new.add(eid_f);
                            continue;
                        }
                    }
                }
                if(tom_is_fun_sym_OrderSpec(eid_f2))
                {
                    Expression sl_order = tom_get_slot_OrderSpec_expression(eid_f2);
                    tom_get_slot_OrderSpec_order(eid_f2);
                    tom_get_slot_OrderSpec_emptyOrder(eid_f2);
                    tom_get_slot_OrderSpec_collation(eid_f2);
                    Expression sl_order2 = sl_order;
                    if(1 == 1)
                    {
                        VarName newLet = moveToLetIfNeeded(sl_order2, sl_order2.getXQType());
                        ((OrderSpec)eid_f).setExpression(newLet.cloneExpression());
                        eid_flist_new.add(eid_f);
                        continue;
                    }
                }
                // Any other key fails only with assertions enabled; without them it is left out of
                // the new list.
                if(1 == 1 && !$assertionsOff)
                {
                    throw new AssertionError();
                }
            }
        }
        // The rebuilt list replaces the keys of the same ExprId.
        eid_releventNode.setKeys(eid_flist_new);
    }

    /**
     * Collapses a top-level Qdb that only forwards its single child: with no FLWOR of its own and
     * the same qmem node as that child, the child becomes currQdb and the map entry for that qmem
     * points to it. Example: a body that is one FLWOR gives a top Qdb whose qmem is the FLWOR's
     * canonized return, the child's qmem too, so the child is what gets added under rootQdb.
     */
    private void eleminateExtraneousQdb()
    {
        if(currQdb.getChildren().size() == 1 && currQdb.getFlwor() == null && currQdb.getQmem() == ((Qdb)currQdb.getChildren().getFirst()).getQmem())
        {
            currQdb = (Qdb)currQdb.getChildren().getFirst();
            if(currQdb != null && currQdb.getQmem() != null && qdbForTopflworMap != null)
            {
                qdbForTopflworMap.put(currQdb.getQmem(), currQdb);
            }
        }
    }

    /**
     * Walks the Qdb tree depth first, parent before children, applying the FLWOR pass to each Qdb
     * whose stored expression is a FLWOR; any other stored expression is skipped.
     */
    private void removeLeftOvers(Qdb qdb) throws XQueryException
    {
        if(qdb == null)
        {
            return;
        }
        Expression qdbflw = qdb.getFlwor();
        if(qdbflw != null && qdbflw.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            removeLeftOvers((FLWORExpr)qdbflw);
        }
        LinkedList lli = qdb.getChildren();
        if(lli != null)
        {
            for(Iterator iter = lli.iterator(); iter.hasNext(); removeLeftOvers((Qdb)iter.next()));
            return;
        } else
        {
            return;
        }
    }


    /**
     * Runs a substituting pass over one Qdb FLWOR: XMLQuery arguments may be denormalized and
     * QName results wrapped in xs:string, string-join becomes SaIfNull, conversions and i2n or
     * i2av calls become xs:string or their argument, the QName constructors are replaced by one
     * argument, and the listed constructor calls lose the order by of a FLWOR argument.
     */
    private void removeLeftOvers(FLWORExpr subflrexpr) throws XQueryException
    {
        if(subflrexpr != null)
        {
            class RemoveLeftOvers extends SubstituteVisitor
            {

                public void visit(FunctionCall expr) throws XQueryException
                {
                    // XMLQuery calls are not descended into; only the call itself is handled.
                    if(expr.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
                    {
                        if (CanonizeVisitor.this.denormalizeXMLQueryCall)
                            {
                                CanonizeVisitor.this._nvu.denormalizeXMLQueryArg(CanonizeVisitor.this._session, expr);
                            }
                        // QName results are converted to strings
                        XQType xmlQueryType = CanonizeVisitor.this._nvu.getExprType(expr);
                        if(xmlQueryType != null && xmlQueryType.isXsQName())
                        {
                            setSubstituteExpression(CanonizeVisitor.this.tom_make_XsString(expr));
                        }
                        return;
                    }
                    // Arguments are processed first, so the checks below see rewritten children.
                    super.visit(expr);
                    if(expr.getBuiltInFunction() == BuiltInFunctions.FN_STRING_JOIN)  // sa_if_null
                    {
                        Expression procVal = removeOrderByFromArg(expr.getArguments().get(0));
                        Expression s = CanonizeVisitor.this.tom_make_SaIfNull(procVal, expr.getArguments().get(1));
                        s.setXQType(XQType.createXsString());
                        setSubstituteExpression(s);
                    } else
                    {
                        // Inside an XML Schema namespace call, the argument is used directly when
                        // it is typed xs:string or the outer call is named string, and
                        // xs:string(xs:string(x)) collapses to x; otherwise it is wrapped in
                        // xs:string. Example: xs:string(xs:untypedAtomic(xs:string($x))) becomes
                        // xs:string($x).
                        if(expr.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC || expr.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) || expr.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV))
                        {
                            // avoid nested conversions inside XML Schema functions
                            Expression parent = expr.getParent();
                            if(parent.getExpressionKind() == Expression.FUNCTION_CALL && (((FunctionCall)parent).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") || ((FunctionCall)parent).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")))
                            {
                                Expression e = expr.getArguments().get(0);
                                if(e.getXQType() != null && e.getXQType().isXsString() || ((FunctionCall)parent).getName().getLocalPart().equals("string"))
                                {
                                    if(e.getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && ((FunctionCall)e).getName().getLocalPart().equals("string") && ((FunctionCall)parent).getName().getLocalPart().equals("string"))
                                    {
                                        setSubstituteExpression(((FunctionCall)e).getArguments().get(0));
                                    } else
                                    {
                                        setSubstituteExpression(removeOrderByFromArg(e));
                                    }
                                } else
                                {
                                    Expression xsString = CanonizeVisitor.this.tom_make_XsString(removeOrderByFromArg(e));
                                    xsString.setXQType(XQType.createXsString());
                                    setSubstituteExpression(xsString);
                                }
                            } else
                            {
                                Expression xsString = CanonizeVisitor.this.tom_make_XsString(removeOrderByFromArg(expr.getArguments().get(0)));
                                xsString.setXQType(XQType.createXsString());
                                setSubstituteExpression(xsString);
                            }
                        } else
                        {
                            // fn:QName is replaced by its second argument and xs:QName by its
                            // first.
                            if(expr.getBuiltInFunction() == BuiltInFunctions.FN_QNAME)
                            {
                                setSubstituteExpression(expr.getArguments().get(1));
                            } else
                            {
                                if(expr.getBuiltInFunction() == BuiltInFunctions.XS_QNAME)
                                {
                                    Expression s = expr.getArguments().get(0);
                                    setSubstituteExpression(s);
                                } else
                                {
                                    // These calls stay as they are; only a FLWOR placed directly
                                    // as their first argument is changed.
                                    if(expr.getBuiltInFunction() == BuiltInFunctions.XS_STRING || expr.getBuiltInFunction() == BuiltInFunctions.XS_DATE || expr.getBuiltInFunction() == BuiltInFunctions.XS_TIME || expr.getBuiltInFunction() == BuiltInFunctions.XS_INT || expr.getBuiltInFunction() == BuiltInFunctions.XS_DATETIME || expr.getBuiltInFunction() == BuiltInFunctions.XS_DECIMAL || expr.getBuiltInFunction() == BuiltInFunctions.XS_FLOAT || expr.getBuiltInFunction() == BuiltInFunctions.XS_DOUBLE || expr.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC || expr.getBuiltInFunction() == BuiltInFunctions.XS_INTEGER || expr.getBuiltInFunction() == BuiltInFunctions.XS_SHORT || expr.getBuiltInFunction() == BuiltInFunctions.XS_LONG)
                                    {
                                        // drop the order by clause of a FLWOR argument
                                        Expression aggrExpr = expr.getArguments().get(0);
                                        if(aggrExpr.getExpressionKind() == Expression.FLWOR_EXPR)
                                        {
                                            ((FLWORExpr)aggrExpr).setOrderByClause(null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                /**
                 * Clears the order by clause of a FLWOR in place and returns the same node; any
                 * other expression passes through.
                 */
                private Expression removeOrderByFromArg(Expression expr)
                {
                    if(expr.getExpressionKind() == Expression.FLWOR_EXPR && ((FLWORExpr)expr).getOrderByClause() != null)
                    {
                        ((FLWORExpr)expr).setOrderByClause(null);
                    }
                    return expr;
                }
            }
            RemoveLeftOvers mainV = new RemoveLeftOvers();
            subflrexpr.accept(mainV);
        }
    }

    /**
     * Prints the Qdb tree; rootQdb must be set.
     */
    public String toString()
    {
        return rootQdb.toString();
    }

    /**
     * Typing and XMLQuery helpers; moveSequenceIntoXMLQuery is reached through its _nv member.
     */
    private final NormalizeVisitorUtil _nvu;

    private static final Object TOM_EXPRESSION;
    private static final Object TOM_EXPRESSION_LIST;
    /**
     * When true, visit(FLWORExpr) tries to collect a loop into an XMLQuery before making a child
     * Qdb; subclasses can change it.
     */
    protected boolean noChildQdbLoopXMLQueryAtomic = true;

    /**
     * True when assertions are disabled for this class; the if ($assertionsOff || condition)
     * blocks throw AssertionError only when it is false and the condition fails.
     */
    private static final boolean $assertionsOff = !CanonizeVisitor.class.desiredAssertionStatus();

}
