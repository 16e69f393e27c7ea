package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import java.util.HashMap;
import java.util.Map;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.CheckSupportedAfterNormalization;
import com.ellefen.xquery.extractor.CheckSupportedBeforeNormalization;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import java.util.Iterator;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xml.schema.BuiltInType;
import java.util.LinkedList;
import java.util.ListIterator;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.ExpressionClonable;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.extractor.metadata.Attribute;
import com.ellefen.xquery.extractor.metadata.FunctionMetaData;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.Quantifier;
import java.util.Collection;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xml.schema.Schema;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xml.schema.Declaration;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.expr.OrderingModeDecl;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    /**
     * intern() hands back the pooled "E" instance, so this marker is the same object as any "E"
     * literal; the new String itself is not kept.
     */
    private static final Object TOM_EXPRESSION = new String("E")
            .intern();

    /**
     * Same as above for "L": the marker is the pooled instance, identical to an "L" literal.
     */
    private static final Object TOM_EXPRESSION_LIST = new String("L")
            .intern();

    /**
     * Null-safe symbol match: two nulls count as equal, a single null never matches, and otherwise
     * equals() decides.
     */
    private static boolean cmpFunSym(Object sym1, Object sym2) {
        if (sym1 == null && sym2 == null)
            return true;
        if (sym1 == null || sym2 == null)
            return false;
        return sym1.equals(sym2);
    }

    /**
     * Inserts el at the front of the given list and returns that same list object, so the caller's
     * list changes too; no copy is made.
     */
    private static ExpressionList addList(ExpressionList list, Expression el) {
        list.add(0, el);
        return list;
    }

    private String tomBuiltInFunctionCallNamePrefix = null;

    /**
     * Passing null turns the prefix replacement off again.
     */
    protected void setBuiltInFunctionCallNamePrefix(String prefix) {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }

    protected FunctionCall tomCreateBuiltInFunctionCall(int id,
            ExpressionList list) {
        FunctionCall funCall = StaticContext.createBuiltInFunctionCall(id,
                list);
        // With no prefix set, the name keeps the prefix createBuiltInFunctionCall gave it; a set
        // prefix replaces it on every call.
        if (tomBuiltInFunctionCallNamePrefix != null) {
            funCall.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        }
        return funCall;
    }

    protected final Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;

    protected final Logger extractorlogger = LogManager.getInstance().comEllefenXqueryExtractor;


    private PreNormalizeVisitor _preNormalizeVisitor = null;

    protected ExtractorConnection _extractorConnection = null;

    protected ExtractorMetaData extractorMetaData = null;

    private int fixedId;





    boolean generateNodeIds;

    protected AllExpressionVisitor resetXQTypeVisitor = null;

    protected AllExpressionVisitor setTryNormalizationVisitor = null;

    protected AllExpressionVisitor clearTryNormalizationVisitor = null;

    private NormalizeFlworExpr normalizeFlwor = null;

    private ReducePathExprVisitor reducePathExpr = null;

    private AssignExprId assignExprId = null;


    private boolean retryNormalized;


    boolean buildExistsTopPredicate;


    boolean doPrenormalizationStuff = true;

    private Expression.CloneContext cloneContext;



    /**
     * @xquerycj.doc Indentation level
     * 
     */
    private int neIndent = -1;

    /**
     * @xquerycj.doc counter - used to keep track of exprNormalized
     *               method invocations
     * 
     */
    private int neCnt = 0;

    /**
     * @xquerycj.doc counter - used to keep track of whether an
     *               expression gets changed in an invocation of exprNormalized
     * 
     */
    private int exprChangedCnt = 0;

    /**
     * @xquerycj.doc field to cache main module's user declarations
     */
    private ExpressionList _mainModuleDeclarations = null;


    /**
     * Refers once to each tom_is_fun_sym_, tom_get_slot_, tom_terms_equal_ and tom_make_ operation
     * it names. Whether anything past the first statement runs depends on the JVM's assertion
     * setting.
     */
    private final void dummyTomMakeFunctionLoader(){

        // This throws AssertionError only when assertions are enabled, for example with -ea. With
        // them disabled the statement is skipped and execution falls through to the rest of the
        // method.
        assert(false);

        // The subject is always null, so the match blocks below never run;
        // only the tom_make_* calls at the end are executed.
        Object subject = null;
        // A null reference fails every instanceof test. This check is also what keeps the cast on
        // the next line from throwing ClassCastException if subject held some other kind of
        // object.
        if(subject instanceof Expression) {

            Expression term = (Expression)subject;

            // Every block below has the same shape. It tests the constructor symbol, reads the
            // slots, then compares any constant slots in nested ifs, so an inner test is reached
            // only when every outer one held.
            if(tom_is_fun_sym_LiteralString(term)){
                if(tom_terms_equal_String("",tom_get_slot_LiteralString_value(term))){
                    // The condition is the constant true, so this empty body would be reached
                    // whenever the enclosing tests pass. The same holds for every (1==1) test
                    // below.
                    if((1==1)){
                    }
                }
            }

            if(tom_is_fun_sym_EmptyExpr(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_FnFalse(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_FnTrue(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_LetVar(term)){
                // The getter results are discarded; only the calls themselves are made.
                tom_get_slot_LetVar_name(term);
                tom_get_slot_LetVar_expr(term);
            }

            if(tom_is_fun_sym_VarName(term)){
                tom_get_slot_VarName_name(term);
            }

            if(tom_is_fun_sym_DeclVarName(term)){
                tom_get_slot_DeclVarName_decl(term);
            }

            if(tom_is_fun_sym_Literal(term)){
                // Both slots are read before either comparison. Both getters therefore run even
                // when the type test on the next line fails.
                int t = tom_get_slot_Literal_type(term);
                String value = tom_get_slot_Literal_characters(term);
                if(tom_terms_equal_int(0,t)){
                    if(tom_terms_equal_String("",value)){
                        if((1==1)){
                        }
                    }
                }
            }

            if(tom_is_fun_sym_FnDistinctValues(term)){
                tom_get_slot_FnDistinctValues_arg(term);
            }

            if(tom_is_fun_sym_OrderSpec(term)){
                Expression expr = tom_get_slot_OrderSpec_expression(term);
                int order = tom_get_slot_OrderSpec_order(term);
                int emptyOrder = tom_get_slot_OrderSpec_emptyOrder(term);
                Expression collation = tom_get_slot_OrderSpec_collation(term);
                Expression tmp126 = expr;
                if(tom_terms_equal_int(0,order)){
                    if(tom_terms_equal_int(0,emptyOrder)){
                        Expression tmp127 = collation;
                    }
                }
            }

            if(tom_is_fun_sym_PathExpr(term)){
                tom_get_slot_PathExpr_steps(term);
            }

            if(tom_is_fun_sym_PathExpr(term)){
                tom_get_slot_PathExpr_steps(term);
            }

            if(tom_is_fun_sym_QuantifiedExpr(term)){
                int type = tom_get_slot_QuantifiedExpr_type(term);
                ExpressionList list = tom_get_slot_QuantifiedExpr_variables(term);
                Expression expr = tom_get_slot_QuantifiedExpr_satisfiesExpression(term);
                if(tom_terms_equal_int(0,type)){
                    ExpressionList tmp144 = list;
                    Expression tmp145 = expr;
                }
            }

            if(tom_is_fun_sym_FilterExpr(term)){
                Expression expr = tom_get_slot_FilterExpr_expression(term);
                ExpressionList preds = tom_get_slot_FilterExpr_predicates(term);
                Expression tmp152 = expr;
                ExpressionList tmp153 = preds;
            }

            if(tom_is_fun_sym_ComparisonExpr(term)){
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(term);
                int op = tom_get_slot_ComparisonExpr_operator(term);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(term);
                Expression tmp160 = lhs;
                if(tom_terms_equal_int(0,op)){
                    Expression tmp161 = rhs;
                }
            }

            if(tom_is_fun_sym_FnStringLength(term)){
                tom_get_slot_FnStringLength_arg1(term);
            }

            if(tom_is_fun_sym_AxisStep(term)){
                int axis = tom_get_slot_AxisStep_axis(term);
                Expression nodeTest = tom_get_slot_AxisStep_nodeTest(term);
                ExpressionList predicates = tom_get_slot_AxisStep_predicates(term);
                if(tom_terms_equal_int(0,axis)){
                    Expression tmp172 = nodeTest;
                    ExpressionList tmp173 = predicates;
                }
            }

            if(tom_is_fun_sym_IfExpr(term)){
                Expression cond = tom_get_slot_IfExpr_ifExpression(term);
                Expression lhs = tom_get_slot_IfExpr_thenExpression(term);
                tom_get_slot_IfExpr_elseExpression(term);
                Expression tmp178 = cond;
                Expression tmp179 = lhs;
            }

            if(tom_is_fun_sym_AndExpr(term)){
                Expression lhs = tom_get_slot_AndExpr_lhs(term);
                Expression rhs = tom_get_slot_AndExpr_rhs(term);
                Expression tmp185 = lhs;
                Expression tmp186 = rhs;
            }

            if(tom_is_fun_sym_OrExpr(term)){
                Expression lhs = tom_get_slot_OrExpr_leftHandSide(term);
                Expression rhs = tom_get_slot_OrExpr_rightHandSide(term);
                Expression tmp191 = lhs;
                Expression tmp192 = rhs;
            }

            if(tom_is_fun_sym_CompCommentConstructor(term)){
                tom_get_slot_CompCommentConstructor_expression(term);
            }

            if(tom_is_fun_sym_ContextItemExpr(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_XsQName(term)){
                tom_get_slot_XsQName_arg(term);
            }

            if(tom_is_fun_sym_FnQName(term)){
                Expression namespaceURI = tom_get_slot_FnQName_arg1(term);
                Expression qName = tom_get_slot_FnQName_arg2(term);
                Expression tmp230 = namespaceURI;
                Expression tmp231 = qName;
            }

            if(tom_is_fun_sym_FnBoolean(term)){
                tom_get_slot_FnBoolean_arg(term);
            }

            if(tom_is_fun_sym_CompDocConstructor(term)){
                tom_get_slot_CompDocConstructor_expression(term);
            }

            if(tom_is_fun_sym_CompPIConstructor(term)){
                Expression target = tom_get_slot_CompPIConstructor_target(term);
                Expression value = tom_get_slot_CompPIConstructor_characters(term);
                Expression tmp248 = target;
                Expression tmp249 = value;
            }

            if(tom_is_fun_sym_FnNot(term)){
                tom_get_slot_FnNot_arg(term);
            }

            if(tom_is_fun_sym_DirElemConstructor2(term)){
                Expression name = tom_get_slot_DirElemConstructor2_name(term);
                ExpressionList attrs = tom_get_slot_DirElemConstructor2_attributes(term);
                ExpressionList content = tom_get_slot_DirElemConstructor2_content(term);
                tom_get_slot_DirElemConstructor2_nscontext(term);
                Expression tmp268 = name;
                if(tom_terms_equal_jtExpressionList(attrs,content)){
                    if((1==1)){
                    }
                }
            }

            if(tom_is_fun_sym_Attribute(term)){
                Expression name = tom_get_slot_Attribute_name(term);
                Expression value = tom_get_slot_Attribute_value(term);
                Expression tmp292 = name;
                Expression tmp293 = value;
            }

            if(tom_is_fun_sym_AdditiveExpr(term)){
                Expression lhs = tom_get_slot_AdditiveExpr_leftHandSide(term);
                int op = tom_get_slot_AdditiveExpr_operator(term);
                Expression rhs = tom_get_slot_AdditiveExpr_rightHandSide(term);
                Expression tmp298 = lhs;
                if(tom_terms_equal_int(0,op)){
                    Expression tmp299 = rhs;
                }
            }

            if(tom_is_fun_sym_AttributeValue(term)){
                int quote = tom_get_slot_AttributeValue_type(term);
                ExpressionList attrCharacters = tom_get_slot_AttributeValue_content(term);
                if(tom_terms_equal_int(0,quote)){
                    ExpressionList tmp302 = attrCharacters;
                }
            }

            if(tom_is_fun_sym_AttrCharContent(term)){
                int type = tom_get_slot_AttrCharContent_type(term);
                String characters = tom_get_slot_AttrCharContent_characters(term);
                if(tom_terms_equal_int(0,type)){
                    String tmp304 = characters;
                }
            }

            if(tom_is_fun_sym_ElementCharContent(term)){
                if(tom_terms_equal_String("",tom_get_slot_ElementCharContent_characters(term))){
                    if((1==1)){
                    }
                }
            }

            if(tom_is_fun_sym_MultiplicativeExpr(term)){
                Expression lhs = tom_get_slot_MultiplicativeExpr_leftHandSide(term);
                int op = tom_get_slot_MultiplicativeExpr_operator(term);
                Expression rhs = tom_get_slot_MultiplicativeExpr_rightHandSide(term);
                Expression tmp316 = lhs;
                if(tom_terms_equal_int(0,op)){
                    Expression tmp317 = rhs;
                }
            }

            if(tom_is_fun_sym_FnNodeName(term)){
                tom_get_slot_FnNodeName_arg(term);
            }

            if(tom_is_fun_sym_XsString(term)){
                tom_get_slot_XsString_arg(term);
            }

            if(tom_is_fun_sym_FnData(term)){
                tom_get_slot_FnData_arg(term);
            }

            if(tom_is_fun_sym_UnaryExpr(term)){
                int op = tom_get_slot_UnaryExpr_operator(term);
                Expression rhs = tom_get_slot_UnaryExpr_expression(term);
                if(tom_terms_equal_int(0,op)){
                    Expression tmp336 = rhs;
                }
            }

            if(tom_is_fun_sym_CastExpr(term)){
                Expression expr = tom_get_slot_CastExpr_expression(term);
                Expression type = tom_get_slot_CastExpr_singleType(term);
                Expression tmp342 = expr;
                Expression tmp343 = type;
            }

            if(tom_is_fun_sym_RangeExpr(term)){
                Expression from = tom_get_slot_RangeExpr_leftHandSide(term);
                Expression to = tom_get_slot_RangeExpr_rightHandSide(term);
                Expression tmp348 = from;
                Expression tmp349 = to;
            }

            if(tom_is_fun_sym_CastableExpr(term)){
                Expression expr = tom_get_slot_CastableExpr_expression(term);
                Expression type = tom_get_slot_CastableExpr_singleType(term);
                Expression tmp356 = expr;
                Expression tmp357 = type;
            }

            if(tom_is_fun_sym_UnionExpr(term)){
                Expression lhs = tom_get_slot_UnionExpr_leftHandSide(term);
                Expression rhs = tom_get_slot_UnionExpr_rightHandSide(term);
                Expression tmp362 = lhs;
                Expression tmp363 = rhs;
            }

            if(tom_is_fun_sym_FnMax(term)){
                tom_get_slot_FnMax_arg(term);
            }

            if(tom_is_fun_sym_InstanceofExpr(term)){
                Expression expr = tom_get_slot_InstanceofExpr_expression(term);
                Expression type = tom_get_slot_InstanceofExpr_sequenceType(term);
                Expression tmp374 = expr;
                Expression tmp375 = type;
            }

            if(tom_is_fun_sym_FnAvg(term)){
                tom_get_slot_FnAvg_arg(term);
            }

            if(tom_is_fun_sym_FnMin(term)){
                tom_get_slot_FnMin_arg(term);
            }

            if(tom_is_fun_sym_FLWORExpr(term)){
                ExpressionList vars = tom_get_slot_FLWORExpr_vars(term);
                Expression where = tom_get_slot_FLWORExpr_whereExpr(term);
                Expression sort = tom_get_slot_FLWORExpr_orderby(term);
                Expression rhs = tom_get_slot_FLWORExpr_returnExpr(term);
                ExpressionList tmp392 = vars;
                Expression tmp393 = where;
                Expression tmp394 = sort;
                Expression tmp395 = rhs;
            }

            if(tom_is_fun_sym_NullExpr(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_VarDecl(term)){
                int decl = tom_get_slot_VarDecl_type(term);
                Expression name = tom_get_slot_VarDecl_name(term);
                Expression type = tom_get_slot_VarDecl_typeDeclaration(term);
                Expression expr = tom_get_slot_VarDecl_expression(term);
                if(tom_terms_equal_int(0,decl)){
                    Expression tmp406 = name;
                    Expression tmp407 = type;
                    Expression tmp408 = expr;
                }
            }

            if(tom_is_fun_sym_ForVar(term)){
                Expression name = tom_get_slot_ForVar_name(term);
                Expression expr = tom_get_slot_ForVar_expr(term);
                Expression tmp412 = name;
                Expression tmp413 = expr;
            }

            if(tom_is_fun_sym_ForVarUntyped(term)){
                Expression name = tom_get_slot_ForVarUntyped_name(term);
                Expression expr = tom_get_slot_ForVarUntyped_expr(term);
                Expression tmp418 = name;
                Expression tmp419 = expr;
            }

            if(tom_is_fun_sym_LetVarUntyped(term)){
                Expression name = tom_get_slot_LetVarUntyped_name(term);
                Expression expr = tom_get_slot_LetVarUntyped_expr(term);
                Expression tmp424 = name;
                Expression tmp425 = expr;
            }

            if(tom_is_fun_sym_FnCount(term)){
                tom_get_slot_FnCount_arg(term);
            }

            if(tom_is_fun_sym_SequenceType(term)){
                int occurrence = tom_get_slot_SequenceType_occurrenceIndicator(term);
                Expression item = tom_get_slot_SequenceType_itemType(term);
                if(tom_terms_equal_int(0,occurrence)){
                    Expression tmp438 = item;
                }
            }

            if(tom_is_fun_sym_AtomicType(term)){
                String prefix = tom_get_slot_AtomicType_prefix(term);
                String local = tom_get_slot_AtomicType_localPart(term);
                String uri = tom_get_slot_AtomicType_uri(term);
                if(tom_terms_equal_String("",prefix)){
                    if(tom_terms_equal_String("",local)){
                        if(tom_terms_equal_String("",uri)){
                            if((1==1)){
                            }
                        }
                    }
                }
            }

            if(tom_is_fun_sym_FunctionCall(term)){
                Expression name = tom_get_slot_FunctionCall_name(term);
                ExpressionList args = tom_get_slot_FunctionCall_args(term);
                Expression tmp476 = name;
                ExpressionList tmp477 = args;
            }

            if(tom_is_fun_sym_FnPosition(term)){
                if((1==1)){
                }
            }

            if(tom_is_fun_sym_IntersectExceptExpr(term)){
                Expression lhs = tom_get_slot_IntersectExceptExpr_leftHandSide(term);
                int op = tom_get_slot_IntersectExceptExpr_operator(term);
                Expression rhs = tom_get_slot_IntersectExceptExpr_rightHandSide(term);
                Expression tmp486 = lhs;
                if(tom_terms_equal_int(0,op)){
                    Expression tmp487 = rhs;
                }
            }

            if(tom_is_fun_sym_TreatExpr(term)){
                Expression expr = tom_get_slot_TreatExpr_expression(term);
                Expression type = tom_get_slot_TreatExpr_sequenceType(term);
                Expression tmp494 = expr;
                Expression tmp495 = type;
            }

            if(tom_is_fun_sym_TypeswitchExpr(term)){
                Expression expr = tom_get_slot_TypeswitchExpr_typeswitchExpression(term);
                ExpressionList caseClauses = tom_get_slot_TypeswitchExpr_caseClauses(term);
                Expression var = tom_get_slot_TypeswitchExpr_defaultVarName(term);
                Expression rhs = tom_get_slot_TypeswitchExpr_defaultReturnExpression(term);
                Expression tmp500 = expr;
                ExpressionList tmp501 = caseClauses;
                Expression tmp502 = var;
                Expression tmp503 = rhs;
            }

            if(tom_is_fun_sym_ContextItemFunctionCall(term)){
                tom_get_slot_ContextItemFunctionCall_args(term);
            }

            if(tom_is_fun_sym_CaseClause(term)){
                Expression var = tom_get_slot_CaseClause_varName(term);
                Expression type = tom_get_slot_CaseClause_sequenceType(term);
                Expression rhs = tom_get_slot_CaseClause_returnExpression(term);
                Expression tmp512 = var;
                Expression tmp513 = type;
                Expression tmp514 = rhs;
            }
        }
        // This is the same null guard as the Expression check above. A null subject fails
        // instanceof, so the ExpressionList cast inside is never applied to it.
        if(subject instanceof ExpressionList) {
            if(tom_is_fun_sym_NullExpressionList((ExpressionList)subject)){
                if((1==1)){
                }
            }
        }
        // These calls run in sequence with no surrounding catch. If any factory throws on a null
        // or 0 argument, the exception leaves the method and the later calls are skipped. Every
        // return value is discarded.
        tom_make_QName(null,null,null);
        tom_make_AnyItemType();
        tom_make_Attribute(null,null);
        tom_make_CaseClause(null,null,null);
        tom_make_CastableExpr(null,null);
        tom_make_CastExpr(null,null);
        tom_make_CompAttrConstructor(null,null);
        tom_make_CompAttrConstructor2(null,null,null);
        tom_make_CompCommentConstructor(null);
        tom_make_CompDocConstructor(null);
        tom_make_CompElemConstructor(null,null);
        tom_make_CompElemConstructor2(null,null,null);
        tom_make_CompNCName(null);
        tom_make_CompPIConstructor(null,null);
        tom_make_CompTextConstructor(null);
        tom_make_ContextItemExpr();
        tom_make_DirCommentConstructor(null);
        tom_make_DirElemConstructor(null,null,null);
        tom_make_DirElemConstructor2(null,null,null,null);
        tom_make_DirPIConstructor(null,null);
        tom_make_IfExpr(null,null,null);
        tom_make_InstanceofExpr(null,null);
        tom_make_AnyKindTest();
        tom_make_AttributeTest(null,null);
        tom_make_CommentTest();
        tom_make_DocumentTest(null);
        // Every int parameter in these factory calls receives 0 and every object parameter
        // receives null, here and in the calls that follow.
        tom_make_ElementTest(null,null,0);
        tom_make_PITest(null);
        tom_make_TextTest();
        tom_make_AdditiveExpr(null,0,null);
        tom_make_ComparisonExpr(null,0,null);
        tom_make_IntersectExceptExpr(null,0,null);
        tom_make_MultiplicativeExpr(null,0,null);
        tom_make_OrExpr(null,null);
        tom_make_RangeExpr(null,null);
        tom_make_UnionExpr(null,null);
        tom_make_MainModule(null,null,null);
        tom_make_NameTest(null);
        tom_make_AttributeValue(0,null);
        tom_make_FunctionDecl(null,null,null,null);
        tom_make_FilterExpr(null,null);
        tom_make_OrderSpec(null,0,0,null);
        tom_make_Param(null,null);
        tom_make_AttrCharContent(0,null);
        tom_make_ElementCharContent(null);
        tom_make_Expr(null);
        tom_make_EmptyExpr();
        tom_make_OrderByClause(0,null);
        tom_make_QuantifiedExpr(0,null,null);
        tom_make_TypeswitchExpr(null,null,null,null);
        tom_make_SequenceType(0,null);
        tom_make_SingleType(null,0);
        tom_make_TreatExpr(null,null);
        tom_make_UnaryExpr(0,null);
        tom_make_VarDecl(0,null,null,null);
        tom_make_AxisStep(0,null,null);
        tom_make_PathExpr(null);
        tom_make_FLWORExpr(null,null,null,null);
        tom_make_VarName(null);
        tom_make_DeclVarName(null);
        tom_make_ForVar(null,null);
        tom_make_ForVarUntyped(null,null);
        tom_make_LetVar(null,null);
        tom_make_LetVarUntyped(null,null);
        tom_make_AndExpr(null,null);
        tom_make_Literal(0,null);
        tom_make_LiteralInteger(null);
        tom_make_LiteralString(null);
        tom_make_FunctionCall(null,null);
        tom_make_FnAvg(null);
        tom_make_FnMin(null);
        tom_make_FnMax(null);
        tom_make_FnTrue();
        tom_make_FnFalse();
        tom_make_FnNot(null);
        tom_make_FnBoolean(null);
        tom_make_FnCount(null);
        tom_make_FnConcat(null,null);
        tom_make_FnContains(null,null);
        tom_make_FnDistinctValues(null);
        tom_make_FnData(null);
        tom_make_FnEmpty(null);
        tom_make_FnExists(null);
        tom_make_FnLast();
        tom_make_XsString(null);
        tom_make_XsDouble(null);
        tom_make_PathExpr(null);
        tom_make_FnSubStringAfter(null,null);
        tom_make_FnSubStringBefore(null,null);
        tom_make_FnStringLength(null);
        tom_make_FnNamespaceURI(null);
        tom_make_FnName(null);
        tom_make_FnNodeName(null);
        tom_make_FnQName(null,null);
        tom_make_FnLocalName(null);
        tom_make_FnRoot(null);
        tom_make_XsUntypedAtomic(null);
        tom_make_FnStringJoin(null,null);
        tom_make_FnPosition();
        tom_make_AtomicType(null,null,null);
    }





    HashMap treeExpressions; // expression trees keyed by an Integer index



    // Xquery options
    private boolean retypeNormalized;
    protected boolean isUpdatingQuery; // Indicates whether we're processing an updating XQuery




    // Never meant to run: only references the generated Tom accessors and constructors.
    private final void dummyTomMakeFunctionLoader2() {
        if (!$assertionsOff) {
            throw new AssertionError();
        }
        if (null instanceof Expression) {
            Expression expression = (Expression) null;
            if (tom_is_fun_sym_SaCol(expression)) {
                tom_get_slot_SaCol_arg1(expression);
                tom_get_slot_SaCol_arg2(expression);
                tom_get_slot_SaCol_arg3(expression);
                tom_get_slot_SaCol_arg4(expression);
            }
            if (tom_is_fun_sym_SaXmlCol(expression)) {
                Expression arg1 = tom_get_slot_SaXmlCol_arg1(expression);
                Expression arg2 = tom_get_slot_SaXmlCol_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaTable(expression)) {
                Expression arg1 = tom_get_slot_SaTable_arg1(expression);
                Expression arg2 = tom_get_slot_SaTable_arg2(expression);
                Expression arg3 = tom_get_slot_SaTable_arg3(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
                Expression copy3 = arg3;
            }
            if (tom_is_fun_sym_SaI2n(expression)) {
                tom_get_slot_SaI2n_arg(expression);
            }
            if (tom_is_fun_sym_SaI2av(expression)) {
                tom_get_slot_SaI2av_arg(expression);
            }
            if (tom_is_fun_sym_SaKeyVal(expression)) {
                tom_get_slot_SaKeyVal_arg1(expression);
            }
            if (tom_is_fun_sym_SaSortGroup(expression)) {
                Expression arg1 = tom_get_slot_SaSortGroup_arg1(expression);
                Expression arg2 = tom_get_slot_SaSortGroup_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaExtVar(expression)) {
                Expression arg1 = tom_get_slot_SaExtVar_arg1(expression);
                Expression arg2 = tom_get_slot_SaExtVar_arg2(expression);
                Expression arg3 = tom_get_slot_SaExtVar_arg3(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
                Expression copy3 = arg3;
            }
            if (!tom_is_fun_sym_SaExtVarInstances(expression) || 1 == 1) {}
            if (tom_is_fun_sym_SaExtVarInstance(expression)) {
                Expression arg1 = tom_get_slot_SaExtVarInstance_arg1(expression);
                Expression arg2 = tom_get_slot_SaExtVarInstance_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaIfNull(expression)) {
                Expression arg1 = tom_get_slot_SaIfNull_arg1(expression);
                Expression arg2 = tom_get_slot_SaIfNull_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaXmlQuery(expression)) {
                tom_get_slot_SaXmlQuery_arg1(expression);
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
     * Constructor for the NormalizeVisitor object
     * 
     * @param sc
     *            the static context associated with the calling context
     */
    public NormalizeVisitor(StaticContext sc, ExtractorConnection conn, NormalizeVisitorUtil nvu)
            throws XQueryException {
        super(sc);
        // sc and conn must be non-null. conn must return ExtractorMetaData from getXQueryMetaData,
        // or the cast below throws.
        if (!$assertionsOff && (sc == null || conn == null)) {
            throw new AssertionError();
        }
        vng = new VarNameGenerator("nrm");
        // The clone context shares the "nrm" generator, so variables made while cloning and those
        // made by rules come from one name sequence.
        cloneContext = new Expression.CloneContext(true, new VariableContext(), vng);
        staticContext = sc;
        _extractorConnection = conn;
        extractorMetaData = (ExtractorMetaData) conn.getXQueryMetaData();

        resetXQTypeVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            // Types are cleared bottom-up on the whole subtree so they can be computed again.
            public void fPost(Expression expr) {
                expr.setXQType(null);
            }
        });

        setTryNormalizationVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            public void fPost(Expression expr) {
                // Every node in the subtree is marked to try normalization except kind 79.
                if (expr.getExpressionKind() == Expression.LITERAL) {
                    // expressions of kind 79 are always kept out of normalization
                    expr.setTryNormalization(false);
                } else {
                    expr.setTryNormalization(true);
                }
            }
        });

        clearTryNormalizationVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            // Clears the flag on every node in the subtree.
            public void fPost(Expression expr) {
                expr.setTryNormalization(false);
            }
        });

        assignExprId = new AssignExprId(this);

        fixedId = 0;
        treeExpressions = new HashMap();
        inlinedCollectionMap = new HashMap();
        inlinedCollectionMapBySchemaType = new HashMap();
        _preNormalizeVisitor = new PreNormalizeVisitor(this);

        this.nvu = nvu;
        // nvu gets a back-reference to this visitor, so it must be non-null. It belongs to one
        // visitor at a time.
        nvu.setNormalizeVisitor(this);
    }

    /**
     * With keepMaps false, the collection maps and treeExpressions become null. The helper
     * visitors are reset either way.
     */
    public void reset(boolean keepMaps) {
        if (!keepMaps) {
            inlinedCollectionMap = null;
            inlinedCollectionMapBySchemaType = null;
            treeExpressions = null;
        }
        if (_preNormalizeVisitor != null) {
            _preNormalizeVisitor.reset();
        }
        if (normalizeFlwor != null) {
            normalizeFlwor.reset();
        }
        if (reducePathExpr != null) {
            reducePathExpr.reset();
        }
    }

    /**
     * Normalize the given XQuery Expression.
     * 
     * @param query
     *            the XQuery Expression to be normalized
     * @param extractorPragma
     *            the extractor options to apply
     * @exception XQueryException
     *                a problem occurred
     */
    public Expression substituteAll(Expression query, ExtractorPragma extractorPragma) throws XQueryException {
        return substituteAll(new Expression[] { query }, extractorPragma);
    }

    /**
     * Every element must be a Module, and an empty array fails at query[0]. Only the first module
     * is normalized. The other modules contribute only their kind 70 declarations, which are
     * appended to the first module's prolog.
     */
    public Expression substituteAll(Expression[] query, ExtractorPragma extractorPragma) throws XQueryException {

        if (!$assertionsOff && !(query[0] instanceof Module)) {
            throw new AssertionError();
        }
        Module module = (Module) query[0];
        // in the case of multiple modules, copy the declarations of kind 70 into the main module prolog
        for (int i = 1; i < query.length; ++i) {
            if (!$assertionsOff && !(query[i] instanceof Module)) {
                throw new AssertionError();
            }
            ExpressionList declarations = ((Module) query[i]).getProlog().getDeclarations();
            for (int j = 0; j < declarations.size(); ++j) {
                Expression declaration = declarations.get(j);
                if (declaration.getExpressionKind() == Expression.VAR_DECL) {
                    module.getProlog().getDeclarations().add(declaration);
                }
            }
        }
        Expression rc = substituteAll(query[0], extractorPragma, false);
        // Normalization must leave isUpdatingQuery equal to the static context's updating flag.
        // initOptions starts it at false.
        if (!$assertionsOff && staticContext.isUpdating() != isUpdatingQuery) {
            throw new AssertionError();
        }
        if (isUpdatingQuery) {
            module.setUpdating(true);
        }
        // The maps are kept so the negative keys in treeExpressions stay available. The helper
        // visitors are still reset.
        reset(true);
        return rc;
    }

    /**
     * Only keys of zero or more are dropped before each run, so negative keys survive between
     * runs. For example, keys {-1, 0, 3} become {-1}. After reset(false) the map is null and this
     * step is skipped.
     */
    private Expression substituteAll(Expression query, ExtractorPragma extractorPragma, boolean preNormalizeOnly)
            throws XQueryException {
        // Remove the Expressions with non-negative keys from the treeExpressions map
        if (treeExpressions != null) {
            for (Iterator itr = treeExpressions.keySet().iterator(); itr.hasNext();) {
                int key = ((Integer) itr.next()).intValue();
                if (key >= 0) {
                    itr.remove();
                }
            }
        }
        // initOptions reads this field, so it must be assigned first. initOptions also sets
        // isUpdatingQuery back to false at the start of every run.
        this.extractorPragma = extractorPragma;
        initOptions();

        generateNodeIds = false;
        // If option 13 is absent, node ids are not generated.
        if (staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED) != null) {
            generateNodeIds = staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED).getTypedValueAsBoolean();
        } else {
            generateNodeIds = false;
        }

        // Make sure that Expressions are correctly typed
        nvu.doInitialTyping(query);

        class CSBNF implements StaticContext.VisitFunctor {
            CheckSupportedBeforeNormalization csbn = null;

            public CSBNF(CheckSupportedBeforeNormalization csbn) {
                this.csbn = csbn;
            }

            public void visit(Expression e) throws XQueryException {
                e.accept(csbn);
            }
        }
        // This check runs before any rewriting, so it sees the query as typed but not yet
        // normalized.
        staticContext.visit(new CSBNF(new CheckSupportedBeforeNormalization(this._extractorConnection)), query);

        // eat the mediator's dummy outermost FLWOR expression
        eatDummyMediatorFlwor(query);

        if (doPrenormalizationStuff) {
            // run the PreNormalizeVisitor on all user-defined functions
            for (Iterator it = staticContext.getUserDefinedFunctions(); it.hasNext();) {
                _preNormalizeVisitor.preNormalize((Expression) it.next());
            }

            if (logger.isLoggable()) {
                logger.log(">P:" + query);
            }
            // run the PreNormalizeVisitor on the query
            _preNormalizeVisitor.preNormalize(query);

            if (logger.isLoggable()) {
                logger.log("<P:" + query);
            }
            // Pre-normalization must leave parent links consistent with the tree.
            if (!$assertionsOff && !CheckParentsVisitor.checkExpression(query)) {
                throw new AssertionError();
            }

            // When doPrenormalizationStuff is off, preNormalizeOnly has no effect and the full
            // normalization below still runs.
            if (preNormalizeOnly) {
                return query;
            }
        }

        // Cleared at the start of every run.
        GCtoVCOccurred = false;

        // The inherited substitution sets the 'changed' flag tested below.
        Expression normalizedQuery = super.substituteAll(query);

        // If we needed to modify the query, do the following steps.
        if (changed) {
            // Kind 70 declarations are removed from the main module's declaration list only when
            // some rule changed the query.
            if (_mainModuleDeclarations != null) {
                ExpressionListIterator iterator = _mainModuleDeclarations.listIterator();
                while ((iterator != null) && iterator.hasNext()) {
                    Expression decl = iterator.next();
                    if (decl.getExpressionKind() == Expression.VAR_DECL) {
                        iterator.remove();
                    }
                }
            }

            // Rules must leave every variable name unique. Retyping runs only after a change,
            // because an unchanged query keeps its initial types.
            if (!$assertionsOff && !NormalizeVisitorUtil.varNamesAreUnique(normalizedQuery)) {
                throw new AssertionError();
            }
            // Retype the normalized query
            nvu.finalRetype(normalizedQuery);
        }
        // Check supported features after all rule applications
        new CheckSupportedAfterNormalization(staticContext).check(normalizedQuery);

        // Numbering starts at 1, and the assertion expects the call to return 1.
        if (generateNodeIds) {
            int rc = assignExprId(normalizedQuery, 1);
            if (!$assertionsOff && rc != 1) {
                throw new AssertionError();
            }
        }

        if (extractorlogger.isLoggable()) {
            // The counters add up over every run of this visitor, because nothing shown resets
            // them.
            extractorlogger.log("extractor normalization: rules invoked=" + neCnt + "; " + "normalized=" + exprChangedCnt);
            assignExprId.logCounters(fixedId);
            nvu.logCounters();

        }

        return normalizedQuery;
    }

    protected Expression prenormalizeOnly(Expression query, ExtractorPragma extractorPragma) throws XQueryException {
        return substituteAll(query, extractorPragma, true);
    }

    /**
     * initOptions -- Initialize for all Extractor Options used by Normalize
     */
    private void initOptions() {
        retypeNormalized = extractorPragma.retypeNormalized();
        retryNormalized = extractorPragma.retryNormalized();
        localNormalizeOptimization = extractorPragma.localNormalizeOptimization();
        buildExistsTopPredicate = extractorPragma.buildExistsTopPredicate();
        keepIfExpr = extractorPragma.keepIfExpr();
        doPrenormalizationStuff = extractorPragma.doPrenormalizationStuff();

        isUpdatingQuery = false;
    }

    /**
     * The body is replaced only when all of these hold: the module is a MainModule whose body is a
     * FLWOR, there is no order by or where clause, there is exactly one binding, the return is
     * just that variable, and the bound expression is not built-in function 50105. For example, a
     * body "for $v in E return $v" becomes E. Anything else is left untouched.
     */
    private void eatDummyMediatorFlwor(Expression e) throws XQueryException {
        if (e.getExpressionKind() == Expression.MAIN_MODULE) {
            Expression queryBody = ((MainModule) e).getQueryBody();
            if (queryBody.getExpressionKind() == Expression.FLWOR_EXPR) {
                FLWORExpr query = (FLWORExpr) queryBody;
                Expression highestReturn = query.getReturnExpression();
                if (highestReturn.getExpressionKind() == Expression.EXPR) {
                    // A one-item sequence is unwrapped, so "return ($v)" matches the same way as
                    // "return $v".
                    if (((Expr) highestReturn).getSequence().size() == 1) {
                        highestReturn = ((Expr) highestReturn).getSequence().get(0);
                    }
                }
                // if the outermost FLWOR comes from a dummy mediator, just eat it.
                if (!(query.hasOrderByClause()) && !(query.hasWhereClause()) && query.getVariables().size() == 1
                        && highestReturn.getExpressionKind() == Expression.VAR_NAME) {
                    VarDecl decl = (VarDecl) query.getVariables().get(0);
                    Expression dynamicExpr = decl.getExpression();
                    nvu.exprQuantifier(decl.getExpression());
                    if (decl.getName().equalsExpression(((VarName) highestReturn).getName())
                            && !(dynamicExpr.getExpressionKind() == Expression.FUNCTION_CALL && (((FunctionCall) dynamicExpr)
                                    .getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES))) {
                        ((MainModule) e).setQueryBody(decl.getExpression());
                    }
                }
            }
        }
    }

    /**
     * Visit FilterExpr
     * 
     * @param e
     *            The filter expr
     */
    public void visit(FilterExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit FLWORExpr.
     * 
     * @param e
     *            The flwor expr
     * 
     */
    public void visit(FLWORExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit QuantifiedExpr
     * 
     * @param e
     *            The quantified expr
     */
    public void visit(QuantifiedExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit ComparisonExpr
     * 
     * @param e
     *            The comparision expr
     */
    public void visit(ComparisonExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirElemConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirCommentConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirPIConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompElemConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompAttrConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompTextConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompPIConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompCommentConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompDocConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(Expr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit AdditiveExpr
     * 
     * @param e
     *            The additive expression
     */
    public void visit(AdditiveExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit UnaryExpr
     * 
     * @param e
     *            The Unary expression
     */
    public void visit(UnaryExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(MultiplicativeExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(FunctionCall e) throws XQueryException {
        // For xmlquery, only the expressions bound in the passing clause are normalized. The call
        // itself and its whole return expression are marked not to try normalization, so later
        // passes leave them in place.
        if (!nvu.isXMLQuery(e)) {
            normalizeExpression(e);
        } else {
            // manually traverse the passing clause of xmlquery,
            // and do nothing to the xmlquery itself.

            FLWORExpr xmlqueryArg = nvu.getXMLQueryArg(e); // a FLWORExpr
            ExpressionList vds = xmlqueryArg.getVariables();
            int size = vds.size();
            for (int i = 0; i < size; i++) {
                VarDecl vd = (VarDecl) vds.get(i);
                Expression expr = vd.getExpression();
                expr.accept(this);
            }

            // signal that the XQUERY Function call is still in place
            e.setTryNormalization(false);
            // clear tryNormalization flag down the returnexpr
            xmlqueryArg.getReturnExpression().accept(clearTryNormalizationVisitor);
        }
    }

    public void visit(TreatExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit IfExpr
     * 
     * @param e
     *            The IfExpr expression
     */
    public void visit(IfExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit AndExpr
     * 
     * @param e
     *            The AndExpr expression
     */
    public void visit(AndExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit OrExpr
     * 
     * @param e
     *            The OrExpr expression
     */
    public void visit(OrExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit Query
     * 
     * @param query
     *            The query
     * 
     */
    public void visit(MainModule query) throws XQueryException {
        normalizeExpression(query);
    }

    /**
     * Process the CastExpr expression
     * 
     * @param e
     *            The cast expr
     */
    public void visit(CastExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Process the (Node) UnionExpr expression
     * 
     * @param e
     *            The union expr
     */
    public void visit(UnionExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Process the (Node) Intersect/Except Expr expression
     */
    public void visit(IntersectExceptExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(PathExpr e) throws XQueryException {
        normalizeExpression(e);
    }




    /** A possible switch to enable normalization on sub expressions of an expression that was normalized */
    private boolean localNormalizeOptimization;



    /**
     * The main normalization function for normalization of an Expression.
     * The sub expressions are visited before the expression itself is normalized.
     * @param expr The expression to normalize
     *
     * @exception XQueryException if an error occurs
     */
    public void normalizeExpression (Expression expr) throws XQueryException {
        assert (NormalizeVisitorUtil.isExprWithNormRules(expr));
        if (expr.isUpdating()) {
            isUpdatingQuery =true;
        }

        // An expression whose flag was cleared earlier is skipped entirely. Its sub expressions
        // are not visited either.
        if (!expr.getTryNormalization()) return;
        assert CheckParentsVisitor.checkExpression(expr);

        long start =0, now, threshold;
        // journalSize records the change count on entry. Comparing it at the end tells whether any
        // nested normalization changed something, even when this expression itself was left alone.
        int myId =neCnt++, journalSize =exprChangedCnt;
        neIndent++;
        log(neIndent *2,">" +myId +":",expr);

        // The flag is cleared before the sub expressions are visited, so nothing reached during
        // this visit normalizes this expression again. Rewrite rules set it back to true to ask
        // for another pass over the result.
        expr.setTryNormalization(false);
        // The old expression, its parent and its type are taken before any rewrite, because
        // exprWasNormalized needs the state from before the replacement.
        Expression exprOld =expr,
            parentExpr =expr.getParent();
        XQType exprType =nvu.getExprType(exprOld);
        Expression exprRefNew =null;

        switch (expr.getExpressionKind()) {
        case Expression.ADDITIVE_EXPR : {  // additive expression
            AdditiveExpr exprTemp =(AdditiveExpr) expr;
            super.visit(exprTemp);
            // Left/right normalization runs first, and the additive rules then work on its result
            // when there is one. If the additive rules return null, the left/right result stands,
            // and that can also be null.
            Expression lr =normalizeLRExpr(exprTemp, false);
            Expression n =lr ==null ?normalizeAdditiveExpr(exprTemp)
                :normalizeAdditiveExpr((AdditiveExpr) lr);
            exprRefNew =n !=null ?n :lr;
            break;
        } case Expression.AND_EXPR : {  // and expression
            AndExpr exprTemp =(AndExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeAndExpr(exprTemp);
            break;
        } case Expression.CAST_EXPR : {  // cast expression
            CastExpr exprTemp =(CastExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCastExpr(exprTemp);
            break;
        } case Expression.COMP_ATTR_CONSTRUCTOR : {  // computed attribute constructor
            CompAttrConstructor exprTemp =(CompAttrConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompAttrConstructor(exprTemp);
            break;
        } case Expression.COMP_COMMENT_CONSTRUCTOR : {  // computed comment constructor
            CompCommentConstructor exprTemp =(CompCommentConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompXmlComment(exprTemp);
            break;
        } case Expression.COMP_DOC_CONSTRUCTOR : {  // computed document constructor
            CompDocConstructor exprTemp =(CompDocConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompDocConstructor(exprTemp);
            break;
        } case Expression.COMP_ELEM_CONSTRUCTOR : {  // computed element constructor
            CompElemConstructor exprTemp =(CompElemConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompElemConstructor(exprTemp);
            break;
        } case Expression.COMP_TEXT_CONSTRUCTOR : {  // computed text constructor
            CompTextConstructor exprTemp =(CompTextConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompTextConstructor(exprTemp);
            break;
        } case Expression.COMP_PI_CONSTRUCTOR : {  // computed processing instruction constructor
            CompPIConstructor exprTemp =(CompPIConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeCompXmlPI(exprTemp);
            break;
        } case Expression.COMPARISON_EXPR : {  // comparison expression
            ComparisonExpr exprTemp =(ComparisonExpr) expr;
            super.visit(exprTemp);
            Expression n;
            // Node comparisons skip left/right normalization. General comparisons pass true to it,
            // value comparisons pass false.
            exprRefNew =exprTemp.isNodeComparison() ? null
                                                    : normalizeLRExpr(exprTemp, exprTemp.isGeneralComparison());
            n =exprRefNew ==null
                ?normalizeComparisonExpr(exprTemp)
                :normalizeComparisonExpr((ComparisonExpr) exprRefNew);
            exprRefNew =n !=null ?n :exprRefNew;
            break;
        } case Expression.DIR_COMMENT_CONSTRUCTOR : {  // direct comment constructor
            DirCommentConstructor exprTemp =(DirCommentConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeXmlComment(exprTemp);
            break;
        } case Expression.DIR_ELEM_CONSTRUCTOR : {  // direct element constructor
            DirElemConstructor exprTemp =(DirElemConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeDirElemConstructor(exprTemp);
            break;
        } case Expression.DIR_PI_CONSTRUCTOR : {  // direct processing instruction constructor
            DirPIConstructor exprTemp =(DirPIConstructor) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeXmlPI(exprTemp);
            break;
        } case Expression.EXPR : {  // expression sequence
            Expr exprTemp =(Expr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeExpr(exprTemp);
            break;
        } case Expression.FLWOR_EXPR : {  // FLWOR expression
            FLWORExpr exprTemp =(FLWORExpr) expr;
            // Unlike the other kinds, the sub expressions of a FLWOR are not visited here before
            // it is normalized.
            exprRefNew =normalizeFLWORExpression(exprTemp);
            break;
        } case Expression.FILTER_EXPR : {  // filter expression
            FilterExpr exprTemp =(FilterExpr) expr;
            super.visit(exprTemp);
            //a filter expression inside a path expression is left to the path expression
            if (exprTemp.getParent() !=null
                    && exprTemp.getParent().getExpressionKind() ==Expression.PATH_EXPR) {
                // This is left to the enclosing path expression, whose predicate normalization
                // handles the filter. The return skips the logging and bookkeeping below.
                return;
            }
            // The filter is wrapped in a one-step path expression so that the path predicate rules
            // apply to it. That rewrite is expected always to produce a result.
            exprRefNew =normalizePathExprPreds((PathExpr) tom_make_PathExpr(tom_cons_list_ExpressionList(exprTemp,
                    tom_empty_list_ExpressionList())));
            assert exprRefNew !=null;
            break;
        } case Expression.FUNCTION_CALL : {  // function call
            FunctionCall exprTemp =(FunctionCall) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeFunctionCall(exprTemp);
            break;
        } case Expression.IF_EXPR : {  // if expression
            IfExpr exprTemp =(IfExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeIfExpr(exprTemp);
            break;
        } case Expression.INTERSECT_EXCEPT_EXPR : {  // intersect/except expression
            IntersectExceptExpr exprTemp =(IntersectExceptExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeIntersectExceptExpr(exprTemp);
            break;
        } case Expression.MAIN_MODULE : {  // main module
            MainModule exprTemp =(MainModule) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeMainModule(exprTemp);
            break;
        } case Expression.MULTIPLICATIVE_EXPR : {  // multiplicative expression
            MultiplicativeExpr exprTemp =(MultiplicativeExpr) expr;
            super.visit(exprTemp);
            Expression lr =normalizeLRExpr(exprTemp, false);
            Expression n =lr ==null ?normalizeMultiplicativeExpr(exprTemp)
                :normalizeMultiplicativeExpr((MultiplicativeExpr) lr);
            exprRefNew =n !=null ?n :lr;
            break;
        } case Expression.OR_EXPR : {  // or expression
            OrExpr exprTemp =(OrExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeOrExpr(exprTemp);
            break;
        } case Expression.PATH_EXPR : {  // path expression
            PathExpr exprTemp =(PathExpr) expr;
            super.visit(exprTemp);

            Expression pathPred =normalizePathExprPreds(exprTemp);
            // Step normalization runs only when predicate normalization returned nothing, so at
            // most one of the two applies in a visit.
            exprRefNew =pathPred !=null ?pathPred :normalizePathExprSteps(exprTemp);
            break;
        } case Expression.QUANTIFIED_EXPR : {  // quantified expression
            QuantifiedExpr exprTemp =(QuantifiedExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeQuantifiedExpression(exprTemp);
            break;
        } case Expression.TREAT_EXPR : {  // treat expression
            TreatExpr exprTemp =(TreatExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeTreatExpr(exprTemp);
            break;
        } case Expression.UNARY_EXPR : {  // unary expression
            UnaryExpr exprTemp =(UnaryExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeUnaryExpr(exprTemp);
            break;
        } case Expression.UNION_EXPR : {  // union expression
            UnionExpr exprTemp =(UnionExpr) expr;
            super.visit(exprTemp);
            exprRefNew =normalizeUnionExpr(exprTemp);
            break;
        } default:
            assert (false);
        }

        // With start, now and threshold all 0, the elapsed time test is 0 > 0, so the timing
        // suffix never appears in the log lines.
        now =0; threshold =0;
        if (exprRefNew !=null) {
            assert CheckParentsVisitor.checkExpression(exprRefNew);

            exprChangedCnt++;
            log(neIndent *2,
                "<"+myId +
                ((now -start >threshold) 
                        ? "("+new Long(now -start).toString() + "ms)" : "")+":",
                exprRefNew);
            neIndent--;
            exprWasNormalized(parentExpr,exprOld,exprType,exprRefNew );
            exprChanged =true;

            // When enabled, the replacement is visited again at once, instead of waiting for a
            // later pass.
            if (localNormalizeOptimization) {
                exprRefNew.accept(this);
            }
            return;
        } else {
            // An unchanged updating expression marks its parent as updating. A replaced one is
            // left to exprWasNormalized.
            if (parentExpr !=null && expr.isUpdating()) {
                parentExpr.setUpdating(true);
                isUpdatingQuery =true;
            }
            if (journalSize <exprChangedCnt) {
                log(neIndent *2,
                    "<"+myId +
                    ((now -start >threshold) 
                            ? "("+new Long(now -start).toString() + "ms)" : "")+
                    "=" +
                    expr);
                neIndent--;
            } else {
                // After nested changes the flag keeps whatever the rewrites below set. Only a
                // fully unchanged subtree is marked not to be tried again.
                expr.setTryNormalization(false);
                log(neIndent *2,
                    "<"+myId +
                    ((now -start >threshold) 
                            ? "("+new Long(now -start).toString() + "ms)" : "")+
                    "=not changed");
                neIndent--;
            }
        }
        assert (neIndent >=-1);
    }

    /**
     * Normalizes a quantified expression.
     *   every: rewritten into not(some ... satisfies not(...))
     *   some ... satisfies false() returns false()
     *   the satisfies clause is replaced by its effective boolean value
     *   nested some expressions in the satisfies clause are flattened
     *   a FLWOR in-expression without let clauses: its for variables are moved into the
     *   quantified expression and its where clause is and-ed to the satisfies clause
     *   a sequence in-expression is expanded into an or of quantified expressions, an empty one returns false()
     *   a single valued in-expression is substituted into the satisfies clause
     */
    private Expression normalizeQuantifiedExpression(QuantifiedExpr exprTemp) throws XQueryException {
        int qt =exprTemp.getType();
        ExpressionList al =exprTemp.getVariables();
        Expression e =exprTemp.getSatisfiesExpression(),
        exprNew =null;

        //every: not(some ... satisfies not(...))
        if (qt ==1601) {
            // every $x in E satisfies P becomes not(some $x in E satisfies not(P)). The inner some
            // is flagged so the some rules run on it next.
            exprTemp.setType(1600);
            exprTemp.setSatisfiesExpression(tom_make_FnNot(e));
            exprTemp.setTryNormalization(true);
            exprNew =tom_make_FnNot(exprTemp);
            assert (CheckParentsVisitor.checkExpression(exprNew));
            return exprNew;
        } 
        assert (qt ==1600);

        //rewrite xmlquery nested in some-expression into FLWOR-exists() expressions
        exprNew =nvu.rewriteSomeXmlqueryIntoExistsFLWOR(exprTemp);
        if (exprNew !=null) return exprNew;

        //some constant false returns constant false
        if (e !=null && tom_is_fun_sym_FnFalse(e)) {
            return e;
        }

        // A satisfies clause that changes under effective boolean value is replaced, and this
        // expression is returned for another pass before the other rules are tried.
        exprNew =effectiveBoolean(e,false,false);
        if (exprNew !=null) {
            exprTemp.setSatisfiesExpression(exprNew);
            exprTemp.setTryNormalization(true);
            return exprTemp;
        } 

        //some flatten QuantifiedExpr(SOME, vars1, QuantifiedExpr(SOME,vars2, B)) -> QuantifiedExpr(SOME, vars1+vars2,B)
        if (e !=null && tom_is_fun_sym_QuantifiedExpr(e)) {
            int innerType =tom_get_slot_QuantifiedExpr_type(e);
            ExpressionList innerVars =tom_get_slot_QuantifiedExpr_variables(e);
            Expression innerSatisfies =tom_get_slot_QuantifiedExpr_satisfiesExpression(e);
            // Only a nested some is merged. The outer variables come first in the list, so inner
            // bindings can still refer to them.
            if (innerType ==1600) {
                al.addAll(innerVars);
                exprTemp.setSatisfiesExpression(innerSatisfies);
                exprTemp.setTryNormalization(true);
                return exprTemp;
            }
        }

        //rl collects the variables of the rewritten expression once a variable was rewritten,
        //al2 the variables seen before that
        ExpressionList rl =null, al2 =new DefaultExpressionList();

        ExpressionListIterator vi =al.listIterator();
        while (vi.hasNext()) {
            boolean isFlwor =false;
            VarDecl vd =(VarDecl) vi.next();
            Expression expr2 =vd.getExpression();

            esac: {
                if (expr2 !=null) {
                    if (tom_is_fun_sym_FLWORExpr(expr2)) {
                        ExpressionList flworVars =tom_get_slot_FLWORExpr_vars(expr2);
                        Expression whereExpr =tom_get_slot_FLWORExpr_whereExpr(expr2);
                        Expression returnExpr =tom_get_slot_FLWORExpr_returnExpr(expr2);
                        if (tom_is_fun_sym_ExpressionList(flworVars)) {
                            isFlwor =true;
                            boolean hasLetVar =false;
                            if (flworVars !=null) {
                                for (ExpressionList li =flworVars; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                    if (tom_is_fun_sym_LetVar(tom_get_head_ExpressionList_jtExpressionList(li))) {
                                        hasLetVar =true;
                                        break;
                                    }
                                }
                            }
                            // A FLWOR with any let clause is not merged. Its declaration is kept
                            // as it is.
                            if (!hasLetVar) {
                                if (rl ==null) {
                                    rl =new DefaultExpressionList();

                                    if (al2.size() !=0) rl =al2;
                                }
                                //set vars to for variables
                                if (flworVars !=null) {
                                    // The FLWOR's for variables go into rl ahead of vd, so vd's
                                    // new expression, the former return clause, can still refer to
                                    // them.
                                    for (ExpressionList li =flworVars; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                        Expression e1 =tom_get_head_ExpressionList_jtExpressionList(li);
                                        if (tom_is_fun_sym_ForVar(e1)) {
                                            ((VarDecl) e1).setType(2303);
                                            rl.add(e1);
                                        }
                                    }
                                }
                                vd.setExpression(returnExpr);
                                // The type is cleared because the bound expression changed.
                                vd.setXQType(null);
                                rl.add(vd);

                                //where clause becomes an and expression in the satisfies clause
                                if (whereExpr !=null) {
                                    // The where clause must hold for the same bindings, so it is
                                    // and-ed with the satisfies clause.
                                    e =tom_make_AndExpr(e, whereExpr);
                                    exprTemp.setSatisfiesExpression(e);
                                    exprTemp.setTryNormalization(true);
                                }
                            } else if (rl !=null) {
                                rl.add(vd);    //save this variable since possible dependencies may exist
                            }
                        }
                    }
                    if (tom_is_fun_sym_Expr(expr2)) {
                        ExpressionList seq =tom_get_slot_Expr_sequence(expr2);
                        if (seq.size() ==0) {
                            // A some expression over an empty sequence is always false.
                            return tom_make_FnFalse();
                        }
                        //one quantified expression per sequence item, combined with or
                        Expression orExpr =null;
                        // newVars lists the declarations before vd, then vd, then the ones after
                        // it. varIndex is vd's position in that list. For example, $a, $b in (1,
                        // 2), $c gives varIndex 1. That becomes some $a, $b in 1, $c satisfies P
                        // or some $a, $b in 2, $c satisfies P.
                        ExpressionList newVars =new DefaultExpressionList();
                        if (rl !=null) {
                            newVars.addAll(rl);
                        } else if (al2.size() >0) {
                            newVars.addAll(al2);
                        }
                        newVars.add(vd);
                        int varIndex =newVars.size() -1;
                        if (vi.nextIndex() < al.size()) {
                            ExpressionListIterator li =al.listIterator(vi.nextIndex());
                            while (li.hasNext()) {
                                newVars.add((VarDecl) li.next());
                            }
                        }
                        if (seq !=null) {
                            for (ExpressionList li =seq; !tom_is_empty_ExpressionList_jtExpressionList(li); li =tom_get_tail_ExpressionList_jtExpressionList(li)) {
                                Expression item =tom_get_head_ExpressionList_jtExpressionList(li);
                                if (orExpr ==null) {
                                    // The first item reuses vd, newVars and e as they are. Every
                                    // later item works on clones, with the declaration at varIndex
                                    // rebound, so no node is shared between branches.
                                    vd.setExpression(item);
                                    orExpr =tom_make_QuantifiedExpr(1600, newVars, e);
                                    nvu.clearXQType(vd);
                                    e.setTryNormalization(true);
                                } else {
                                    QuantifiedExpr quantCopy =(QuantifiedExpr) tom_make_QuantifiedExpr(1600,
                                            cloneExpressionList(newVars),
                                            cloneExpression(e));
                                    ((VarDecl) quantCopy.getVariables().get(varIndex)).setExpression(item);
                                    nvu.clearXQType((VarDecl) quantCopy.getVariables().get(varIndex));
                                    quantCopy.getSatisfiesExpression().setTryNormalization(true);
                                    orExpr =tom_make_OrExpr(orExpr, quantCopy);
                                }
                            }
                        }
                        VariableContext context =new VariableContext();
                        context.restoreDefaults();
                        // The cloned branches declare the same variable names, so all variables
                        // are renamed to be unique before the or expression is returned.
                        new UniqueVariableNameVisitor().makeUniqueVariables(orExpr, context, vng);
                        return orExpr;
                    }
                    if (!isFlwor) {
                        int qc =nvu.exprQuantifier(expr2);
                        //variable in expression has to be atomic constant, a variable reference or a singleton sequence
                        if ((qc ==0 || qc ==1) &&
                                (nvu.isAtomic(expr2) || assignExprId(expr2,1) ==1)) {
                            // Table expressions and xmlquery expressions are never substituted.
                            // Their declaration is kept.
                            if (!NormalizeVisitorUtil.isSaTable(expr2) && !nvu.isXMLQuery(expr2)) {
                                SubstituteVarNameVisitor aSubst =new SubstituteVarNameVisitor(vd.createVarName(),
                                        expr2, this);
                                e =aSubst.substitute(e);
                                if (aSubst.getSubstCounter() !=0) exprTemp.setTryNormalization(true);

                                // If the whole satisfies clause became expr2 itself, it is cloned
                                // so that one node does not sit under two parents.
                                if (e ==expr2)
                                    e =cloneAndMakeUnique(e);

                                // For quantifier result 1, fn:exists over the bound expression is
                                // and-ed to the condition, unless the predicate already contains
                                // such a call.
                                if (qc ==1) {
                                    //insert fn:exists(var)
                                    Expression parent =expr2.getParent();
                                    FunctionCall andFnExists =(FunctionCall) tom_make_FnExists(expr2);
                                    if (!predIncludesFnExistsOnCol(e,andFnExists)) {
                                        e =tom_make_AndExpr(e, cloneAndMakeUnique(andFnExists));
                                    }
                                    // expr2's parent is put back to what it was before the
                                    // fn:exists node was built around it.
                                    expr2.setParent(parent);
                                }

                                //after pushing the expression we substitute it in all other variable declarations
                                if (vi.nextIndex() < al.size()) {
                                    ExpressionListIterator li =al.listIterator(vi.nextIndex());
                                    while (li.hasNext()) {
                                        VarDecl vd2 =(VarDecl) li.next();
                                        int vsc =aSubst.getSubstCounter();
                                        aSubst.substitute(vd2);
                                        if (aSubst.getSubstCounter() !=vsc) exprTemp.setTryNormalization(true);
                                    }
                                }
                                if (rl ==null) {
                                    rl =new DefaultExpressionList();

                                    // vd is not added to rl, which drops the substituted variable.
                                    // Creating rl here makes the remaining declarations be
                                    // collected in it.
                                    if (al2.size() !=0) rl =al2;
                                }
                                break esac;
                            }
                        }
                        // A declaration that was not substituted is kept once rewriting has begun.
                        if (rl !=null) rl.add(vd);    //save this variable
                    }
                }
            }
            if (rl ==null) {
                al2.add(vd);
            }
        }

        if (rl !=null) {
            // Every variable was substituted away, so only the condition is left. Its effective
            // boolean value is returned, or the condition itself when that gives nothing new.
            if (rl.size() ==0) {
                assert (CheckParentsVisitor.checkExpression(e));
                exprNew =effectiveBoolean(e,false,isNullSensitiveFnBoolean(exprTemp));
                return exprNew !=null ?exprNew :e;
            }
            exprTemp.setVariables(rl);
            exprTemp.setSatisfiesExpression(e);
            exprTemp.setTryNormalization(true);
            assert (CheckParentsVisitor.checkExpression(exprTemp));

            // The xmlquery rewrite is tried again, because the variables and condition now have a
            // new shape.
            exprNew =nvu.rewriteSomeXmlqueryIntoExistsFLWOR(exprTemp);
            if (exprNew !=null) return exprNew;

            return exprTemp;
        }

        // null means the expression was not changed.
        return null;
    }


  private boolean GCtoVCOccurred = false;

  /**
   * Returns false when the expression is used in a boolean context of its
   * parent (predicate, where clause, if condition, satisfies clause), where
   * an empty result behaves like false.
   */
  private boolean isNullSensitiveFnBoolean(Expression expression) throws XQueryException {
    Expression parent = expression.getParent();
    if (parent == null) {
      return true;
    }
    // The kind numbers here are matched as they stand. For kinds 1 and 45 the expression is never
    // null sensitive, and for kind 29 it takes the answer of its parent.
    switch (expression.getParent().getExpressionKind()) {
      case Expression.AND_EXPR:
      case Expression.OR_EXPR:
        return false;
      case Expression.AXIS_STEP: // axis step
        // Only a predicate of the step is a boolean context. Any other child of the step, such as
        // the node test, stays null sensitive.
        return !((AxisStep) expression.getParent()).getPredicates().contains(expression);
      case Expression.EXPR:
        return isNullSensitiveFnBoolean(parent);
      case Expression.FLWOR_EXPR: // FLWOR
        // A where clause is a boolean context. The return expression inherits the parent's
        // context, and any other FLWOR part falls through to true.
        if (expression == ((FLWORExpr) parent).getWhereClause()) {
          return false;
        }
        if (expression == ((FLWORExpr) parent).getReturnExpression()) {
          return isNullSensitiveFnBoolean(parent);
        }
        break;
      case Expression.IF_EXPR: // if
        // The if condition is a boolean context. The then and else branches inherit whatever
        // context the if itself is in.
        if (expression == ((IfExpr) parent).getIfExpression()) {
          return false;
        }
        return isNullSensitiveFnBoolean(parent);
      case Expression.QUANTIFIED_EXPR: // quantified
        // Only the satisfies clause is a boolean context. The binding expressions fall through to
        // true.
        if (expression == ((QuantifiedExpr) parent).getSatisfiesExpression()) {
          return false;
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Rewrites a path expression whose steps carry predicates into nested
   * FLWOR expressions, one per step that needs its own variable.
   */
  private Expression normalizePathExprPreds(PathExpr expr)
      throws XQueryException {
    // steps collected since the last FLWOR was built
    ExpressionList steps = tom_empty_list_ExpressionList();

    //save the first flwor.
    FLWORExpr headFLWOR = null;

    // the innermost flwor built so far
    FLWORExpr curFLWOR = null;

    Expression lastReturnExpr = null;

     // saves the predicates in the current step.
    ExpressionList predicates = null;

    // true when the current step is an axis step or the context item
    boolean isPathStep = false;

    boolean needDDO = false;

    nvu.isNode(expr);

    if (expr != null && tom_is_fun_sym_PathExpr(expr)) {
      ExpressionList pathSteps = tom_get_slot_PathExpr_steps(expr);
      int si = 0;
      if (pathSteps != null && tom_is_fun_sym_ExpressionList(pathSteps)) {
        for (ExpressionList rest = pathSteps; !tom_is_empty_ExpressionList_jtExpressionList(rest);
             rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
          Expression e = tom_get_head_ExpressionList_jtExpressionList(rest);
          si++;
          boolean isStepNode = nvu.isNode(e);

          if (e != null) {
            if (tom_is_fun_sym_AxisStep(e)) {
              int axis = tom_get_slot_AxisStep_axis(e);
              Expression nodeTest = tom_get_slot_AxisStep_nodeTest(e);
              ExpressionList predList = tom_get_slot_AxisStep_predicates(e);

              if (predList != null) {
                predicates = predList;
                // The step is rebuilt without its predicates, because they move into the where
                // clause of a new FLWOR. Line and column are kept for error reporting.
                lastReturnExpr = tom_make_AxisStep(axis, nodeTest, null);
                lastReturnExpr.copyLineColumnNumbering(e);
              } else {
                predicates = null;
              }
              isPathStep = true;
            } else if (tom_is_fun_sym_ContextItemExpr(e)) {
              predicates = null;
              isPathStep = true;
            } else if (tom_is_fun_sym_FilterExpr(e)) {
              Expression base = tom_get_slot_FilterExpr_expression(e);
              ExpressionList predList = tom_get_slot_FilterExpr_predicates(e);

              //if this step is node, and it is not the first step, and this filter depends on context
              //then ddo is needed.
              if (needDDO == false && (si <= 1 || !isStepNode
                                    || !this.nvu.dependsOnContext(e, true))) {
                needDDO = false;
              } else {
                needDDO = true;
              }
              predicates = predList;
              lastReturnExpr = base;
              isPathStep = false;
            } else {
              if (needDDO == false && (si <= 1 || !isStepNode))
                needDDO = false;
              else
                needDDO = true;
              predicates = null;
              lastReturnExpr = e;
              isPathStep = false;
            }
          }

          // A step without predicates stays in the path, unless it is neither an
          // axis step nor the context item and is not the first step.
          if (predicates == null && (isPathStep || si <= 1)) {
            steps.add(e);
          } else {
            String name = vng.newVarName();
            if (isPathStep) {
              if (curFLWOR != null) {
                //add the previous return expression
                //to the expressions
                steps.add(0, curFLWOR.getReturnExpression());
              }
              //add the current expression to the
              //expressions
              steps.add(lastReturnExpr);
              // A single step is bound directly rather than wrapped in a one-step path.
              Expression pathExpr = (steps.size() > 1 ? tom_make_PathExpr(steps) : steps.get(0));
              VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(
                  null, name, null), pathExpr);
              // All predicates of the step become one where clause, with the context item replaced
              // by the new for variable.
              Expression where = new SubstituteContextItemVisitor(var, this).substitute(MergePredicates(predicates));
              VarName curName = var.createVarName();
              //create the new flwor
              FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(var,
                  tom_empty_list_ExpressionList()), where, null, curName);
              if (curFLWOR == null) {
                curFLWOR = flwor;
                headFLWOR = curFLWOR;
              } else {
                //connect the last return with the new flwor.
                curFLWOR.setReturnExpression(flwor);
                curFLWOR = flwor;
              }
            } else {
              // Pending plain steps get their own FLWOR first, so the filter base can refer to its
              // variable.
              if (steps.size() != 0) {
                if (curFLWOR != null) {
                  // add the previous return expression
                  // to the expressions
                  steps.add(0, curFLWOR.getReturnExpression());
                }
                Expression pathExpr = (steps.size() > 1 ? tom_make_PathExpr(steps) : steps.get(0));
                VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(null, name, null), pathExpr);
                VarName curName = var.createVarName();
                FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(var,
                    tom_empty_list_ExpressionList()), null, null, curName);
                if (curFLWOR == null) {
                  curFLWOR = flwor;
                  headFLWOR = curFLWOR;
                } else {
                  //connect the last return with the new flwor.
                  curFLWOR.setReturnExpression(flwor);
                  curFLWOR = flwor;
                }
                // The name was used by the FLWOR just built, so the filter variable needs a fresh
                // one.
                name = vng.newVarName();
              }
              //add dist-doc-order
              if (needDDO && this.nvu.isAtomic(lastReturnExpr)) {
                if (!$assertionsOff && headFLWOR == null) throw new AssertionError();
                //wrap what was built so far in a for over dist-doc-order
                FunctionCall afc = FunctionDecl.createFunctionCall(
                    staticContext.getFunction(SqlConstants.QN_DDO),
                    tom_cons_list_ExpressionList(headFLWOR, tom_empty_list_ExpressionList()));
                VarDecl ddoVar = (VarDecl) tom_make_ForVar(tom_make_QName(null,
                    vng.newVarName(), null), afc);
                headFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(ddoVar,
                    tom_empty_list_ExpressionList()), null, null, ddoVar.createVarName());
                curFLWOR = headFLWOR;
                needDDO = false;
              }
              if (curFLWOR != null) {
                // references to the context item now point at the variable
                // returned by the previous flwor
                lastReturnExpr = new SubstituteContextItemVisitor(((VarName) curFLWOR.getReturnExpression())
                    .getVariableDeclaration(), this).substitute(lastReturnExpr);
              }
              VarDecl var = (VarDecl) tom_make_ForVar(tom_make_QName(
                  null, name, null), lastReturnExpr);
              Expression where;
              if (predicates != null)
                where = new SubstituteContextItemVisitor(var, this).substitute(MergePredicates(predicates));
              else
                where = null;
              VarName curName = var.createVarName();
              FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(
                  tom_cons_list_ExpressionList(var, tom_empty_list_ExpressionList()), where, null, curName);
              if (curFLWOR == null) {
                curFLWOR = flwor;
                headFLWOR = curFLWOR;
              } else {
                curFLWOR.setReturnExpression(flwor);
                curFLWOR = flwor;
              }
            }
            //reset steps
            steps = tom_empty_list_ExpressionList();
          }
        }
      }

      // Trailing steps without predicates become a path from the innermost variable in the last
      // return.
      if (headFLWOR != null && steps.size() > 0) {
        steps.add(0, curFLWOR.getReturnExpression());
        curFLWOR.setReturnExpression(tom_make_PathExpr(steps));
      }

      // The rewrite must leave every parent link consistent.
      if (!$assertionsOff && headFLWOR != null && !CheckParentsVisitor.checkExpression(headFLWOR)) throw new AssertionError();
      if (!$assertionsOff && headFLWOR == null && !CheckParentsVisitor.checkExpression(expr)) throw new AssertionError();

      if (needDDO && headFLWOR != null) {
        return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_DDO),
            tom_cons_list_ExpressionList(headFLWOR, tom_empty_list_ExpressionList()));
      }

      // Null when no step needed a FLWOR, meaning the path is left as it is. Null is also returned
      // for input that is not a path expression.
      return headFLWOR;
    }
    return null;
  }

  private Expression normalizePathExprSteps(PathExpr expr) throws XQueryException {
    if(reducePathExpr == null)
      reducePathExpr = new ReducePathExprVisitor(this);

    // A result of -1 means the path is not reduced, so nothing changes.
    int ret = assignExprId(expr.getSteps().get(0), 1);
    if (ret == -1) {
      return null;
    }

    Expression reducedExpr = reducePathExpr.substitute(expr);
    if (reducePathExpr.getExprChanged() == true) {
      if (!$assertionsOff && reducedExpr == null) throw new AssertionError();
      Expression reducedExpr2 = null;
      // 32: function call
      if (reducedExpr.getExpressionKind() == Expression.FUNCTION_CALL) {
        QName funcCallName = ((FunctionCall)reducedExpr).getName();
        if (funcCallName != null) {
          if (funcCallName.equalsIgnorePrefix(SqlConstants.QN_DDO)) {
            log(neIndent * 2, "+ddo:", reducedExpr);
            reducedExpr2 = evalDistinctDocOrder((FunctionCall)reducedExpr);
          }
        }
      }
      if (reducedExpr2 != null) {
        reducedExpr = reducedExpr2;
      }
      // Node information from the original path carries over to its replacement.
      nvu.copyNodes(expr, reducedExpr);
      return reducedExpr;
    }
    return null;
  }

  /**
   * Normalizes the FLWOR expression, then its where, order by and return
   * clauses. Returns the replacing expression, or null when nothing changed.
   */
  public Expression normalizeFLWORExpression(FLWORExpr expr) throws XQueryException {
    if(normalizeFlwor == null)
      normalizeFlwor = new NormalizeFlworExpr(this);

    // Variable bindings are normalized before the FLWOR itself, so its rewrite sees normalized
    // bindings.
    super.visit(expr.getVariables());

    Expression ret = normalizeFlwor.normalize(expr);

    // 30: FLWOR
    if (ret != null && ret.getExpressionKind() != Expression.FLWOR_EXPR) {
      if (this.nvu.isXMLQuery(ret) && expr.getParent().getExpressionKind() == Expression.VAR_DECL) {
        expr.getParent().getParent().accept(setTryNormalizationVisitor);
      }
      return ret;
    }

    if (ret != null) {
      if (ret != expr) {
        // The new FLWOR is linked into the parent before its clauses are visited, so substitutions
        // made below attach to the tree in use.
        NormalizeVisitorUtil.hookUpInParent(expr.getParent(), expr, ret);
      }
      expr = (FLWORExpr) ret;
    }

    Expression whereClause = expr.getWhereClause();
    if (whereClause != null) {
      // The flag is saved and restored so a where clause reports only its own conversion, not an
      // outer one. If a conversion occurred, the FLWOR counts as changed even when normalize
      // returned null.
      boolean saveGCtoVCOccurredFlag = this.GCtoVCOccurred;
      this.GCtoVCOccurred = false;
      whereClause.accept(this);
      if (this.GCtoVCOccurred == true && ret == null) {
        ret = expr;
      }
      this.GCtoVCOccurred = saveGCtoVCOccurredFlag;

      // A registered substitution replaces the clause just visited. It is reset so that it does
      // not apply to the next clause.
      if(isSubstitutionRegistered() == true) {
        expr.setWhereClause(getSubstituteExpression());
        resetSubstitution();
      }
    }

    OrderByClause orderByClause = expr.getOrderByClause();
    if (orderByClause != null) {
      orderByClause.accept(this);
      if(isSubstitutionRegistered() == true) {
        expr.setOrderByClause((OrderByClause) getSubstituteExpression());
        resetSubstitution();
      }
    }

    expr.getReturnExpression().accept(this);
    if(isSubstitutionRegistered() == true) {
      expr.setReturnExpression(getSubstituteExpression());
      resetSubstitution();
    }

    // The FLWOR is updating exactly when its return expression is.
    expr.setUpdating(expr.getReturnExpression().isUpdating());
    return ret;
  }

  private Expression normalizeComparisonExpr(ComparisonExpr expr) throws XQueryException {
    Expression result = null;

    // Order matters here. Pushing into an XML query is tried first, then into if branches for
    // general and node comparisons only, and then kind-specific normalization.
    result = nvu.pushComparisonInXmlquery(expr);
    if (result != null) {
      return result;
    }

    if (expr.isGeneralComparison() || expr.isNodeComparison()) {
      result = pushComparisonInIf(expr);
      if (result != null) {
        return result;
      }
    }

    if (expr.isGeneralComparison() || expr.isValueComparison()) {
      return normalizeGeneralOrValueComparisonExpr(expr);
    }

    if (expr.isNodeComparison()) {
      return normalizeNodeComparisonExpr(expr);
    }

    // Every comparison is general, value or node, so this point is never reached.
    if (!$assertionsOff) throw new AssertionError();
    return null;
  }


  /**
   * Pushes a comparison into the branches of an if expression operand:
   * (if (C) then T else E) Op R -> if (C) then T Op R else E Op R,
   * and likewise for an if expression on the right hand side or on both sides.
   */
  private Expression pushComparisonInIf(ComparisonExpr expr) throws XQueryException {
    if (expr != null) {
      ComparisonExpr match = expr;
      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression ifexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);

          if(tom_is_fun_sym_IfExpr(rhs)) {
            Expression if2 = tom_get_slot_IfExpr_ifExpression(rhs);
            Expression then2 = tom_get_slot_IfExpr_thenExpression(rhs);
            Expression else2 = tom_get_slot_IfExpr_elseExpression(rhs);

            // With ifs on both sides, the result has all four branch pairings. Each original
            // subtree is used once and every further use is a unique clone, so that no node gets
            // two parents.
            return tom_make_IfExpr(if1,
                tom_make_IfExpr(if2,
                    //then
                    tom_make_ComparisonExpr(then1, op, then2),
                    //else
                    tom_make_ComparisonExpr(cloneAndMakeUnique(then1), op, else2)),
                    //else
                    tom_make_IfExpr(cloneAndMakeUnique(if2),
                        tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(then2)),
                        tom_make_ComparisonExpr(cloneAndMakeUnique(else1), op,
                            cloneAndMakeUnique(else2))
                    ));
          }
        }
      }

      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression ifexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);
          // 34: if
          if (ifexpr.getExpressionKind() == Expression.IF_EXPR) {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(then1, op, rhs),
                //else
                tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(rhs)));
          }
          else {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(ifexpr, op, then1),
                //else
                tom_make_ComparisonExpr(cloneAndMakeUnique(ifexpr), op,
                    else1));
          }
        }
      }

      // This point is reached only when the left side is not an if, because that case has already
      // returned.
      if(tom_is_fun_sym_ComparisonExpr(match)) {
        Expression leftexpr = tom_get_slot_ComparisonExpr_leftHandSide(match);
        int op = tom_get_slot_ComparisonExpr_operator(match);
        Expression ifexpr = tom_get_slot_ComparisonExpr_rightHandSide(match);
        if(tom_is_fun_sym_IfExpr(ifexpr)) {
          Expression if1 = tom_get_slot_IfExpr_ifExpression(ifexpr);
          Expression then1 = tom_get_slot_IfExpr_thenExpression(ifexpr);
          Expression else1 = tom_get_slot_IfExpr_elseExpression(ifexpr);
          // 34: if
          if (leftexpr.getExpressionKind() == Expression.IF_EXPR) {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(then1, op, ifexpr),
                //else
                tom_make_ComparisonExpr(else1, op, cloneAndMakeUnique(ifexpr)));
          }
          else {
            return tom_make_IfExpr(if1,
                //then
                tom_make_ComparisonExpr(leftexpr, op, then1),
                //else
                tom_make_ComparisonExpr(cloneAndMakeUnique(leftexpr), op,
                    else1));
          }
        }
      }
      // Null means no operand is an if, so the comparison is left unchanged.
      return null;
    }

    return null;
  }



    /**
     * Reports whether the parent only needs the effective boolean value of node. The parent is
     * read without a null check, so node must have a parent.
     */
    private boolean onlyEffectiveBooleanNeeded(Expression node)
    {
        Expression parent = node.getParent();
        switch(parent.getExpressionKind())
        {
            case Expression.AND_EXPR:
                return true;
            case Expression.AXIS_STEP:
                {
                    // AxisStep: only when node is a predicate
                    AxisStep axisParent = (AxisStep)parent;
                    // Only a predicate of the step qualifies. Anything else under an AxisStep
                    // needs the actual value.
                    return axisParent.getPredicates().contains(node);
                }
            case Expression.EXPR:
                // This kind passes the question on upward, so the answer depends on where the
                // parent itself sits.
                return onlyEffectiveBooleanNeeded(parent);

            case Expression.FLWOR_EXPR:
                FLWORExpr flworParent = (FLWORExpr)parent;
                // Only the where clause qualifies. The return clause and the other clauses need
                // the full value.
                return flworParent.getWhereClause() == node;
            case Expression.OR_EXPR:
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
		ListIterator idLetIter1    	= defProlog1Keys.listIterator();
		
		LinkedList	defProlog2Keys	= (LinkedList) 		((ExprId)nodeId2.getExpression().getNormalizationContext()).getKeys().clone();
		ListIterator idLetIter2    	= defProlog2Keys.listIterator();
	
		// Clone the Keys list from the NodeId
		LinkedList	defLet1Keys	= (LinkedList) 		nodeId1.getKeys().clone();
		ListIterator keysIter1	= defLet1Keys.listIterator();	

		LinkedList	defLet2Keys	= (LinkedList) 		nodeId2.getKeys().clone();
		ListIterator keysIter2	= defLet2Keys.listIterator();	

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
				keysIter1	= defLet1Keys.listIterator();
				idLetIter1  = defProlog1Keys.listIterator();
				keysIter2	= defLet2Keys.listIterator();
				idLetIter2  = defProlog2Keys.listIterator();
				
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



	

	
	/**
	 * Returns the call wrapping expr, or null when expr needs no i2av, including when it already
	 * is an i2av call.
	 */
	private Expression addI2av(Expression expr) throws XQueryException {
		if (expr == null)
			return null;
		if (expr.getExpressionKind() == Expression.FUNCTION_CALL // function call
				&& ((FunctionCall) expr).getName().equalsIgnorePrefix(
						SqlConstants.QN_I2AV)) {
			return null;
		}
		int quantifier = nvu.exprQuantifier(expr);
		boolean isAtomic = nvu.isAtomic(expr);
		// An atomic with at most one item needs no wrapping, except an xs:QName, which is cast to
		// xs:string.
		if (isAtomic && (quantifier == 0 || quantifier == 1)) {
			if (nvu.isQName(expr)) {// xs:QName
				return tom_make_XsString(expr);
			}
			return null;
		}
		FunctionDecl[] fi2av = staticContext
				.getFunction(SqlConstants.QN_I2AV);

		if (isAtomic) {
			// A sequence expression is passed as the argument itself rather than nested in another
			// sequence.
			if (expr.getExpressionKind() == Expression.EXPR) {// already a sequence expression
				return FunctionDecl.createFunctionCall(
						fi2av,
								tom_cons_list_ExpressionList(
										expr, 
										tom_empty_list_ExpressionList()));
			}
			ExpressionList el = new DefaultExpressionList();
			el.add(expr);
			return FunctionDecl.createFunctionCall(
					fi2av,
					tom_cons_list_ExpressionList(
							tom_make_Expr(el),
									tom_empty_list_ExpressionList()));
		}
		
		// not atomic, atomize it.
		ExpressionList el = new DefaultExpressionList();
		el.add(tom_make_FnData(expr));
		// retv function call
		return FunctionDecl.createFunctionCall(fi2av,
				tom_cons_list_ExpressionList(tom_make_Expr(el),
						tom_empty_list_ExpressionList()));		
	}

	/**
	 * Returns the expression to replace expr, or null to keep it: for null input, an empty
	 * sequence, an existing i2n call, a node, or when evaluation gives expr back.
	 */
	private Expression addI2n(Expression expr) throws XQueryException {
		if (expr == null) 
			return null;
		if (expr.getExpressionKind() == Expression.EXPR && ((Expr)expr).getSequence().size() == 0) // empty sequence
			return null;
		if (expr.getExpressionKind() == Expression.FUNCTION_CALL
				&& ((FunctionCall) expr).getName().equalsIgnorePrefix(
					SqlConstants.QN_I2N)) {	// do not double add a addI2n.
			return null;
		}
		if (canContainTextSequence(expr) ) {
			// Creating the call makes expr its argument and changes its parent, so the old parent
			// is saved and restored if the call is dropped.
			Expression pExpr = expr.getParent(); // in case expr is moved to functioncall, its parent changed.
			FunctionCall fc = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							tom_cons_list_ExpressionList(
									expr, 
									tom_empty_list_ExpressionList()));	
			Expression e = nvu.evali2n(fc, false);
			if (e == null) { // evaluation fails, call i2n
				fc.setTryNormalization(expr.getTryNormalization());
				return fc;
			} else {// succeed in evaluating.
				// An unchanged result means no i2n is needed, so expr goes back under its original
				// parent.
				if (e == expr) {	// nothing wrong, return null.
					expr.setParent(pExpr);
					return null;
				} else {	// return a Expresion to replace 'expr'
					return e;
				}
			}			
		} else if (nvu.isNode(expr)) {
			return null;
		} else {
			if (tom_is_fun_sym_Expr(expr)) {
				ExpressionList arglist = tom_get_slot_Expr_sequence(expr);
				// since there may be attributes in the sequence.
				ExpressionList attrs = new DefaultExpressionList();
				ExpressionList vals = new DefaultExpressionList();
				ExpressionIterator it = arglist.iterator();
				while (it.hasNext()) {
					Expression e = it.next();
					if (nvu.isAttribute(e)) {
						attrs.add(e);
					} else {
						vals.add(e);
					}
				}
				assert(vals.size() != 0);
				if (vals.size() == 1) {
					attrs.add(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							vals));
				} else if (vals.size() > 1){
					attrs.add(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),
							tom_cons_list_ExpressionList(
									tom_make_Expr(vals), 
									tom_empty_list_ExpressionList())));
				}
				if (attrs.size() == 1) {
					return attrs.get(0);
				} else if (attrs.size() > 1) {
					return tom_make_Expr(attrs);
				} else {
					assert(false);
					return null;
				}
			}
			return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2N),// for all other cases.
					tom_cons_list_ExpressionList(
							expr, 
							tom_empty_list_ExpressionList()));
		}
	}

	private boolean canContainTextSequence(Expression expr)
			throws XQueryException {
		// retv false or true, according to whether there are multiple text nodes
		// following each other.
		boolean[] result = new boolean[1];
		result[0] = false;
		XQType[] previous = new XQType[1];
		previous[0] = null;
		F1 checker = new F1(previous, result);
		// Any XQueryException from the walk is swallowed here, so the result reflects only the
		// items checked before it was thrown; a null type gives false.
		try {
			if (expr.getXQType() != null)
				expr.getXQType().forEachInSequence(checker);
		} catch (XQueryException e) {
			// the checker aborts the walk by throwing; the result is already set.
		}

		return result[0];
	}

	private ExpressionList mergeAdjTextNodes(ExpressionList origList) throws XQueryException {
		if (origList == null || origList.size() == 0)
			return null;
		// Once any node changes, every pending run is rebuilt from previous, not reused from
		// previous0.
		boolean changeds = false;

		ExpressionList newList = new DefaultExpressionList();
		// previous holds the merged content of the current run of text constructors; previous0 is
		// the run's first constructor, kept in case nothing changes.
		Expression previous = null, previous0 = null;	// previous0 is used for comptextnode.
		ExpressionClonable pParent = null;
		ExpressionIterator it = origList.iterator();
		// The do-while calls next() before hasNext(), so the list must not be empty; the guard
		// above returns null for that.
		do {
			// for each node in list 
			Expression currentExpr = it.next();
			if (currentExpr.getExpressionKind() != Expression.COMP_TEXT_CONSTRUCTOR) { // not a text constructor
				if (previous != null) {
					if (changeds) {
						Expression tmp = tom_make_CompTextConstructor(previous);
						tmp.setNormalizationContext(pParent);
						newList.add(tmp);
					} else {
						newList.add(previous0);
					}
				}
				pParent = null;
				previous = null;	// flush previous
				newList.add(currentExpr);
			} else {// text node.
				Expression text = ((CompTextConstructor)currentExpr).getExpression();
				// A text constructor of an empty literal adds nothing and is dropped.
				if (text.getExpressionKind() == Expression.LITERAL && ((Literal)text).getCharacters().length() == 0) {// remove this node.
					changeds = true;
					continue;
				}
				if (previous == null) {
					previous = text;
					previous0 = currentExpr;
					assert(pParent == null);
					pParent = currentExpr.getNormalizationContext();					
					continue;
				}
				// Two i2av contents merge into one argument list, split by an empty text
				// constructor so the values keep their own text nodes.
				if (tom_is_fun_sym_SaI2av(previous) && tom_is_fun_sym_SaI2av(text)) {
					changeds = true;
					ExpressionList prenode = getI2avArgList(previous);
					prenode.add(
							tom_make_CompTextConstructor(tom_make_LiteralString("")));
					prenode.addAll(getI2avArgList(text));
					continue;
				}
				if (tom_is_fun_sym_SaI2av(previous)) {
					changeds = true;
					ExpressionList prenode = getI2avArgList(previous);
					prenode.add(
							tom_make_CompTextConstructor(tom_make_LiteralString(""))); // add text node
					prenode.add(text);// and add new text node.
					continue;
				}
				if (tom_is_fun_sym_SaI2av(text)) {
					changeds = true;
					ExpressionList textnode = getI2avArgList(text);
					// The pending content goes in front of text's arguments, and text's call
					// becomes the pending content.
					textnode.add(0, previous);
					textnode.add(1, tom_make_CompTextConstructor(tom_make_LiteralString("")));
					previous = text;
					continue;
				}
				// Two literals join directly, e.g. "ab" and "cd" become "abcd".
				if (tom_is_fun_sym_Literal(previous) && tom_is_fun_sym_Literal(text)) {
					String tomMatch3_5str = tom_get_slot_Literal_characters(previous); 
					String tomMatch3_6str = tom_get_slot_Literal_characters(text); 
					changeds = true;
					previous = tom_make_LiteralString(tomMatch3_5str + tomMatch3_6str);
	            	continue;
				}
				// Any other pair is joined with fn:concat over both cast to xs:string.
				changeds = true;
				previous = FunctionDecl.createFunctionCall(staticContext.getFunction(	// <fn:concat>
						new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), 2),
						tom_cons_list_ExpressionList(
								tom_make_XsString(previous),
								tom_cons_list_ExpressionList(
										tom_make_XsString(text),
										tom_empty_list_ExpressionList())
										));
			}
		} while (it.hasNext());
		{
			if (previous != null) {
				if (changeds) {
					Expression tmp = tom_make_CompTextConstructor(previous);
					tmp.setNormalizationContext(pParent);
					newList.add(tmp);
					previous = null;
				} else {
					newList.add(previous0);
				}
			}			
		}		
		// null tells the caller the list is unchanged.
		return changeds ? newList : null;
	}
	/**
	 * Returns the live argument list, so callers extend the call in place; a single non-sequence
	 * argument is first wrapped in a one-item sequence so there is a list to extend.
	 */
	private ExpressionList getI2avArgList(Expression e) {
		FunctionCall arg = (FunctionCall)e;
		Expression subarg = arg.getArguments().get(0);
			if (subarg.getExpressionKind() == Expression.EXPR ) {				
				return ((Expr)subarg).getSequence();
			} else {
				ExpressionList el = new DefaultExpressionList();
				el.add(subarg);
				Expr n = new Expr(el);
				arg.getArguments().set(0, n);				
				return el;		
			}
	}
	private Expression normalizeExpr(Expr n)	throws XQueryException {
		ExpressionList seq = n.getSequence();
		ExpressionList seqNormalized = new DefaultExpressionList();
		boolean changed = false;
		if (tom_is_fun_sym_ExpressionList(seq)) {
			// a sequence of a single item is replaced by that item
			if (!tom_is_empty_ExpressionList_jtExpressionList(seq)) {
				Expression head = tom_get_head_ExpressionList_jtExpressionList(seq);
				if (tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(seq))) {
					// This check runs before flattening, so a single nested sequence is returned
					// whole, not flattened.
					return head;
				}
			}
			// nested sequences are flattened
			for (ExpressionList rest = seq; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
				Expression head = tom_get_head_ExpressionList_jtExpressionList(rest);
				if (tom_is_fun_sym_Expr(head)) {
					ExpressionList  expressionList = tom_get_slot_Expr_sequence(head);
					seqNormalized.addAll(expressionList);
					changed = true;
					continue;
				}
				seqNormalized.add(head);
			}
		}
		
		// No nested sequence was found, so n is left as is and null signals no change.
		if (!changed) {
			assert(CheckParentsVisitor.checkExpression(n));
			return null;
		}
		if (seqNormalized.size() > 1) {
			n.setSequence(seqNormalized);
			assert(CheckParentsVisitor.checkExpression(n));
			return n;
		} else if (seqNormalized.size() == 1) {

			return seqNormalized.get(0);
		}
		// Flattening gave no items, e.g. ((), ()), so the result is the empty expression.
		return tom_make_EmptyExpr();
	}
	private Expression normalizeLRExpr(LeftRightHandSideExpression tLRExpr, boolean isComparison) throws XQueryException {
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		Expression retv = null;
		LeftRightHandSideExpression lrExpr = null;
		Expression left = tLRExpr.getLeftHandSide();
		Expression right = tLRExpr.getRightHandSide();

		Expression newLeft  = atomizeExpression(left, isComparison);
		// Nodes that atomizeExpression leaves alone are still atomized with fn:data, so both sides
		// of the operator get atomic values.
		if (newLeft == null && nvu.isNode(left)) {
			newLeft = tom_make_FnData(left);
		}
		Expression newRight = atomizeExpression(right, isComparison);
		if (newRight == null && nvu.isNode(right)) {
			newRight = tom_make_FnData(right);
		}
		// The operator is updated in place; null means neither side changed.
		if (newLeft != null || newRight != null) {// newLeft or newRight != null.
			lrExpr = tLRExpr;			
			lrExpr.setLeftHandSide(newLeft == null ? tLRExpr.getLeftHandSide() : newLeft);
			lrExpr.setRightHandSide(newRight == null ? tLRExpr.getRightHandSide() : newRight);
			retv = lrExpr;
		}
		return retv;
	}

	
	private Expression normalizeAdditiveExpr(AdditiveExpr tExpr) throws XQueryException {
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		Expression retv = null;

		Expression e1 = tExpr.getLeftHandSide();
		Expression e2 = tExpr.getRightHandSide();

		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		if (tom_is_fun_sym_EmptyExpr(e2)) {
			return tom_make_EmptyExpr();
		}
				
		// Untyped atomic operands are cast to xs:double before the arithmetic.
		e1 = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		e2 = nvu.atomizeAllAndCastUntypedAtomic(e2, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		if (e1 != null) {
			tExpr.setLeftHandSide(e1);
		}
		if (e2 != null) {
			tExpr.setRightHandSide(e2);
		}
		if (e1 != null || e2 != null) {// e1 or e2 != null.
			retv = tExpr;
		}
		return retv;
	}
	
	private Expression normalizeMultiplicativeExpr(	MultiplicativeExpr tExpr) throws XQueryException 	{
		// returns 'null' if either left or right hand side cannot be further
		// normalized
		boolean newExprGenerated = false;
		Expression retv = null;
		Expression e1 = tExpr.getLeftHandSide();
		Expression e2 = tExpr.getRightHandSide();
		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		if (tom_is_fun_sym_EmptyExpr(e2)) {
			return tom_make_EmptyExpr();
		}
		{
			e1 = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName(
					"xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
			if (e1 != null) {
				newExprGenerated = true;
				tExpr.setLeftHandSide(e1);
			}
			e2 = nvu.atomizeAllAndCastUntypedAtomic(e2, new AtomicType(new QName(
					"xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
			if (e2 != null) {
				newExprGenerated = true;
				tExpr.setRightHandSide(e2);
			}
			if (newExprGenerated)
				retv = tExpr;
		}
		return retv;
	}

	private Expression normalizeUnaryExpr(UnaryExpr tExpr) throws XQueryException {
		Expression retv = null;

		Expression e1 = tExpr.getExpression();
		if (tom_is_fun_sym_EmptyExpr(e1)) {
			// an empty operand yields the empty sequence
			return tom_make_EmptyExpr();
		}
		// Atomizing comes first so the xs:double cast is applied to the atomized operand.
		Expression atomized = atomizeExpression(e1, false);
		if (atomized != null) {
			e1 = atomized;
		}
		Expression e = nvu.atomizeAllAndCastUntypedAtomic(e1, new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false, false);
		if (e != null) {
			e1 = e;
		}
		// The operand is replaced only if either step produced a new expression; otherwise null
		// signals no change.
		if (atomized != null || e != null) {
			tExpr.setExpression(e1);
			retv = tExpr;
		}
		return retv;
	}

	private Expression normalizeFunctionCall(FunctionCall fc) throws XQueryException {
		// Built-in functions are checked before any namespace test.
		if (fc.getBuiltInFunction() != -1) { // -1 marks a function that is not built in
			return normalizeBuiltInFunctionCall(fc);
		}
		QName qn = fc.getName();
		if (qn.getNamespaceURI().equals(sa_uri)) {
			return normalizeSaFunctionCall(fc);
		} else if (qn.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") || qn.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")) {
			return normalizeSqlFunctionCall(fc);
		} else {
			return normalizeUserDefFunctionCall(fc);
		}
	}


	/**
	 * Rewrites a built-in function call by its built-in id. Returns the replacement expression, or
	 * null when the call stays as it is. The empty-argument rewrite runs first, so a call whose
	 * argument is typed empty is replaced before any per-function evaluation.
	 */
	private Expression normalizeBuiltInFunctionCall(FunctionCall fc)
			throws XQueryException {

		// Check if the function call contains any NULL parameters
		Expression result = normalizeNullParameteredFunctionCalls(fc);
		if (result != null) {
			return result;
		}

		switch (fc.getBuiltInFunction()) {
		case BuiltInFunctions.ELLEFEN_DECIMAL:
		case BuiltInFunctions.XS_DECIMAL:
			return evalConstructorCall(fc, BuiltInType.XS_DECIMAL);

		case BuiltInFunctions.ELLEFEN_LTRIM:
		case BuiltInFunctions.ELLEFEN_RTRIM:
		case BuiltInFunctions.XS_ENTITY:
		case BuiltInFunctions.XS_ID:
		case BuiltInFunctions.XS_IDREF:
		case BuiltInFunctions.XS_NCNAME:
		case BuiltInFunctions.XS_NMTOKEN:
		case BuiltInFunctions.XS_NAME:
		case BuiltInFunctions.XS_QNAME:
		case BuiltInFunctions.XS_ANYURI:
		case BuiltInFunctions.XS_BASE64BINARY:
		case BuiltInFunctions.XS_DAYTIMEDURATION:
		case BuiltInFunctions.XS_DURATION:
		case BuiltInFunctions.XS_GDAY:
		case BuiltInFunctions.XS_GMONTH:
		case BuiltInFunctions.XS_GMONTHDAY:
		case BuiltInFunctions.XS_GYEAR:
		case BuiltInFunctions.XS_GYEARMONTH:
		case BuiltInFunctions.XS_LANGUAGE:
		case BuiltInFunctions.XS_NORMALIZEDSTRING:
		case BuiltInFunctions.XS_TOKEN:
		case BuiltInFunctions.XS_YEARMONTHDURATION:
		case BuiltInFunctions.FN_ABS:
		case BuiltInFunctions.FN_ADJUST_DATE_TO_TIMEZONE:
		case BuiltInFunctions.FN_ADJUST_DATETIME_TO_TIMEZONE:
		case BuiltInFunctions.FN_ADJUST_TIME_TO_TIMEZONE:
		case BuiltInFunctions.FN_BASE_URI:
		case BuiltInFunctions.FN_CEILING:
		case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
		case BuiltInFunctions.FN_CONCAT:
		case BuiltInFunctions.FN_CONTAINS:
		case BuiltInFunctions.FN_CURRENT_DATE:
		case BuiltInFunctions.FN_CURRENT_DATETIME:
		case BuiltInFunctions.FN_CURRENT_TIME:
		case BuiltInFunctions.FN_DATETIME:
		case BuiltInFunctions.FN_DAY_FROM_DATE:
		case BuiltInFunctions.FN_DAY_FROM_DATETIME:
		case BuiltInFunctions.FN_DAYS_FROM_DURATION:
		case BuiltInFunctions.FN_DEEP_EQUAL:
		case BuiltInFunctions.FN_DEFAULT_COLLATION:
		case BuiltInFunctions.FN_DOCUMENT_URI:
		case BuiltInFunctions.FN_ENCODE_FOR_URI:
		case BuiltInFunctions.FN_ENDS_WITH:
		case BuiltInFunctions.FN_ERROR:
		case BuiltInFunctions.FN_ESCAPE_HTML_URI:
		case BuiltInFunctions.FN_EXACTLY_ONE:
		case BuiltInFunctions.FN_FALSE:
		case BuiltInFunctions.FN_FLOOR:
		case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
		case BuiltInFunctions.FN_HOURS_FROM_DURATION:
		case BuiltInFunctions.FN_HOURS_FROM_TIME:
		case BuiltInFunctions.FN_ID:
		case BuiltInFunctions.FN_IDREF:
		case BuiltInFunctions.FN_IMPLICIT_TIMEZONE:
		case BuiltInFunctions.FN_IN_SCOPE_PREFIXES:
		case BuiltInFunctions.FN_INDEX_OF:
		case BuiltInFunctions.FN_INSERT_BEFORE:
		case BuiltInFunctions.FN_IRI_TO_URI:
		case BuiltInFunctions.FN_LANG:
		case BuiltInFunctions.FN_LAST:
		case BuiltInFunctions.FN_LOWER_CASE:
		case BuiltInFunctions.FN_MATCHES:
		case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
		case BuiltInFunctions.FN_MINUTES_FROM_DURATION:
		case BuiltInFunctions.FN_MINUTES_FROM_TIME:
		case BuiltInFunctions.FN_MONTH_FROM_DATE:
		case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
		case BuiltInFunctions.FN_MONTHS_FROM_DURATION:
		case BuiltInFunctions.FN_NAMESPACE_URI_FOR_PREFIX:
		case BuiltInFunctions.FN_NILLED:
		case BuiltInFunctions.FN_NORMALIZE_SPACE:
		case BuiltInFunctions.FN_NORMALIZE_UNICODE:
		case BuiltInFunctions.FN_ONE_OR_MORE:
		case BuiltInFunctions.FN_POSITION:
		case BuiltInFunctions.FN_REMOVE:
		case BuiltInFunctions.FN_REPLACE:
		case BuiltInFunctions.FN_RESOLVE_QNAME:
		case BuiltInFunctions.FN_RESOLVE_URI:
		case BuiltInFunctions.FN_REVERSE:
		case BuiltInFunctions.FN_ROUND:
		case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
		case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
		case BuiltInFunctions.FN_SECONDS_FROM_DURATION:
		case BuiltInFunctions.FN_SECONDS_FROM_TIME:
		case BuiltInFunctions.FN_STARTS_WITH:
		case BuiltInFunctions.FN_STRING_LENGTH:
		case BuiltInFunctions.FN_STRING_TO_CODEPOINTS:
		case BuiltInFunctions.FN_SUBSEQUENCE:
		case BuiltInFunctions.FN_SUBSTRING:
		case BuiltInFunctions.FN_SUBSTRING_AFTER:
		case BuiltInFunctions.FN_SUBSTRING_BEFORE:
		case BuiltInFunctions.FN_TIMEZONE_FROM_DATE:
		case BuiltInFunctions.FN_TIMEZONE_FROM_DATETIME:
		case BuiltInFunctions.FN_TIMEZONE_FROM_TIME:
		case BuiltInFunctions.FN_TOKENIZE:
		case BuiltInFunctions.FN_TRACE:
		case BuiltInFunctions.FN_TRANSLATE:
		case BuiltInFunctions.FN_TRUE:
		case BuiltInFunctions.FN_UNORDERED:
		case BuiltInFunctions.FN_UPPER_CASE:
		case BuiltInFunctions.FN_YEAR_FROM_DATE:
		case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
		case BuiltInFunctions.FN_YEARS_FROM_DURATION:
		case BuiltInFunctions.FN_ZERO_OR_ONE:
			return evalFunctionCall(fc);

		case BuiltInFunctions.ELLEFEN_SQL_DELETE:
		case BuiltInFunctions.ELLEFEN_SQL_INSERT:
		case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
			return normalizeSqlFunctionCall(fc);

		case BuiltInFunctions.ELLEFEN_TRIM:
			return evalTrim(fc);

		case BuiltInFunctions.XS_BOOLEAN:
			return evalConstructorCall(fc, BuiltInType.XS_BOOLEAN);

		case BuiltInFunctions.XS_BYTE:
			return evalConstructorCall(fc, BuiltInType.XS_BYTE);

		case BuiltInFunctions.XS_DATE:
			return evalConstructorCall(fc, BuiltInType.XS_DATE);

		case BuiltInFunctions.XS_DATETIME:
			return evalConstructorCall(fc, BuiltInType.XS_DATETIME);

		case BuiltInFunctions.XS_DOUBLE:
			return evalConstructorCall(fc, BuiltInType.XS_DOUBLE);

		case BuiltInFunctions.XS_FLOAT:
			return evalConstructorCall(fc, BuiltInType.XS_FLOAT);

		case BuiltInFunctions.XS_HEXBINARY:
			return evalConstructorCall(fc, BuiltInType.XS_HEXBINARY);

		case BuiltInFunctions.XS_INT:
			return evalConstructorCall(fc, BuiltInType.XS_INT);

		case BuiltInFunctions.XS_INTEGER:
			return evalConstructorCall(fc, BuiltInType.XS_INTEGER);

		case BuiltInFunctions.XS_LONG:
			return evalConstructorCall(fc, BuiltInType.XS_LONG);

		case BuiltInFunctions.XS_NEGATIVEINTEGER:
			return evalConstructorCall(fc, BuiltInType.XS_NEGATIVEINTEGER);

		case BuiltInFunctions.XS_NONNEGATIVEINTEGER:
			return evalConstructorCall(fc, BuiltInType.XS_NONNEGATIVEINTEGER);

		case BuiltInFunctions.XS_NONPOSITIVEINTEGER:
			return evalConstructorCall(fc, BuiltInType.XS_NONPOSITIVEINTEGER);

		case BuiltInFunctions.XS_POSITIVEINTEGER:
			return evalConstructorCall(fc, BuiltInType.XS_POSITIVEINTEGER);

		case BuiltInFunctions.XS_SHORT:
			return evalConstructorCall(fc, BuiltInType.XS_SHORT);

		case BuiltInFunctions.XS_STRING:
			return evalConstructorCall(fc, BuiltInType.XS_STRING);

		case BuiltInFunctions.XS_TIME:
			return evalConstructorCall(fc, BuiltInType.XS_TIME);

		case BuiltInFunctions.XS_UNSIGNEDBYTE:
			return evalConstructorCall(fc, BuiltInType.XS_UNSIGNEDBYTE);

		case BuiltInFunctions.XS_UNSIGNEDINT:
			return evalConstructorCall(fc, BuiltInType.XS_UNSIGNEDINT);

		case BuiltInFunctions.XS_UNSIGNEDLONG:
			return evalConstructorCall(fc, BuiltInType.XS_UNSIGNEDLONG);

		case BuiltInFunctions.XS_UNSIGNEDSHORT:
			return evalConstructorCall(fc, BuiltInType.XS_UNSIGNEDSHORT);

		case BuiltInFunctions.XS_UNTYPEDATOMIC:
			return evalConstructorCall(fc, BuiltInType.XDT_UNTYPEDATOMIC);

		case BuiltInFunctions.FN_QNAME:
			return evalQName(fc);

		case BuiltInFunctions.FN_AVG:
			return evalAvg(fc);

		case BuiltInFunctions.FN_BOOLEAN:
			return evalBoolean(fc);

		case BuiltInFunctions.FN_COLLECTION:
			return evalCollection(fc);

		case BuiltInFunctions.FN_COMPARE:
			return evalCompare(fc);

		case BuiltInFunctions.FN_COUNT:
			return evalCount(fc);

		case BuiltInFunctions.FN_DATA:
			return evalData(fc, true);

		case BuiltInFunctions.FN_DISTINCT_VALUES: {
			Expression distinct = evalDistinctValues(fc);
			// When distinct-values cannot be rewritten and sits under a kind-70 parent whose own
			// parent is kind 30, that grandparent is marked for try/catch normalization. Each
			// getParent() is null-checked before it is dereferenced.
			if (distinct == null && fc.getTryNormalization()
					&& fc.getParent() != null
					&& fc.getParent().getExpressionKind() == Expression.VAR_DECL
					&& fc.getParent().getParent() != null
					&& fc.getParent().getParent().getExpressionKind() == Expression.FLWOR_EXPR) {
				// mark the enclosing FLWOR expression for try/catch
				// normalization
				fc.getParent().getParent().accept(setTryNormalizationVisitor);
			}
			return distinct;
		}

		case BuiltInFunctions.FN_DOC:
			return evalDoc(fc);

		case BuiltInFunctions.FN_EMPTY:
			return evalEmpty(fc);

		case BuiltInFunctions.FN_EXISTS:
			return evalExists(fc);

		case BuiltInFunctions.FN_LOCAL_NAME:
			return evalLocalName(fc);

		case BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME:
			return evalLocalNameFromQName(fc);

		case BuiltInFunctions.FN_MAX:
			return evalMax(fc);

		case BuiltInFunctions.FN_MIN:
			return evalMin(fc);

		case BuiltInFunctions.FN_NAME:
			return evalName(fc);

		case BuiltInFunctions.FN_NAMESPACE_URI:
			return evalNamespaceURI(fc);

		case BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME:
			return evalNamespaceURIFromQName(fc);

		case BuiltInFunctions.FN_NODE_NAME:
			return evalNodeName(fc);

		case BuiltInFunctions.FN_NOT:
			return evalNot(fc);

		case BuiltInFunctions.FN_NUMBER:
			return evalNumber(fc);

		case BuiltInFunctions.FN_PREFIX_FROM_QNAME:
			return evalPrefixFromQName(fc);

		case BuiltInFunctions.FN_ROOT:
			return evalRoot(fc);

		case BuiltInFunctions.FN_STRING:
			return evalString(fc);

		case BuiltInFunctions.FN_STRING_JOIN:
			return evalStringJoin(fc);

		case BuiltInFunctions.FN_SUM:
			return evalSum(fc);

		default:
			// An id with no case here fails the assertion, but with assertions off the call is
			// simply left unchanged (null).
			assert false;
			return null;
		}
	}

	/**
	 * Tries to normalize a SA-function call
	 */
	private Expression normalizeSaFunctionCall(FunctionCall fc)
			throws XQueryException {
		QName fName = fc.getName();

		// These three calls are never rewritten here.
		if (fName.getLocalPart().equals("col")
				|| fName.getLocalPart().equals("table")
				|| fName.getLocalPart().equals("xmlcol")) {
			return null;
		}

		if (fName.getLocalPart().equals("i2n")) {
			return nvu.evali2n(fc, false);
		}

		if (fName.getLocalPart().equals("i2av")) {
			return nvu.evali2av(fc, false);
		}

		if (fName.getLocalPart().equals("sortGroup")) {
			return evalFunctionCall(fc);
		}

		if (fName.getLocalPart().equals("extVarInstance")
				|| fName.getLocalPart().equals("extVarInstances")) {
			return evalExtVarInstance(fc);
		}

		if (fName.getLocalPart().equals("ddo")) {
			return evalDistinctDocOrder(fc);
		}

		if (fName.getLocalPart().equals("pknode")) {
			return evalPknode(fc);
		}

		// If the call has an SQL row type, remove order-by clauses from its
		// arguments.
		XQType type = nvu.getExprType(fc);
		// Argument expressions are changed in place through the iterator, so fc itself is returned
		// when at least one order-by was removed. Otherwise the result is null.
		if (type != null && fc.hasArguments()
				&& XQType.createSQlRowType().equalsIgnoreOccurrence(type)) {
			// type is a rowtype
			ExpressionListIterator it = fc.getArguments().listIterator();
			boolean changed = false;

			while (it.hasNext()) {
				Expression arg = it.next();

				Expression newArg = nvu.removeOrderBy(arg);

				if (newArg != null) {
					it.set(newArg);
					changed = true;
				}
			}

			if (changed) {
				return fc;
			}
		}

		return null;
	}

	/**
	 * Normalizes a SQL INSERT function call. The function sets the necessary
	 * flags.
	 */
	private Expression normalizeSqlInsertFunctionCall(FunctionCall fc)
			throws XQueryException {
		// Only sets the updating flags and always returns null, so the caller always goes on to
		// the next SQL rewrite for this id.
		if (fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_INSERT) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		return null;
	}

	/**
	 * Normalizes a SQL UPDATE function call.
	 * <OL>
	 * <LI>The function sets the necessary flags and checks for validity of the
	 * call.
	 * <LI>Creates a new parametered function for each of the sequence items
	 * variable that is going to be updated.
	 * </OL>
	 */
	private Expression normalizeSqlUpdateFunctionCall(FunctionCall fc)
			throws XQueryException {
		Expression result = null;
		if (fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_UPDATE) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		ExpressionList params = fc.getArguments();

		// Argument 0 is the target. Arguments 1..n are the values that get copied into every
		// pushed-down call.
		assert params.size() >= 3;

		Expression col = params.get(0);
		ExpressionList colVals = params.subList(1, params.size());

		switch (col.getExpressionKind()) {
		case Expression.COMP_ELEM_CONSTRUCTOR: {
			// Clear the content of the constructor for this normalization
			// context
			CompElemConstructor elemConstructor = (CompElemConstructor) col;
			ExprId exprId = (ExprId) elemConstructor.getNormalizationContext();
			// The constructor's content is cleared only for a normalization context with a
			// negative tree id and fixed id 1.
			if (exprId != null && exprId.getTreeId() < 0
					&& exprId.getFixedId() == 1) {
				elemConstructor.setExpression(null);
			}

			break;
		}

		// The call is pushed into the FLWOR return clause. Only one new call is built, so colVals
		// is attached without cloning.
		case Expression.FLWOR_EXPR: {
			FLWORExpr flwor = (FLWORExpr) col;

			ExpressionList args = new DefaultExpressionList();

			args.add(flwor.getReturnExpression());
			args.addAll(colVals);

			Expression newFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), args);
			newFc.copyLineColumnNumbering(fc);
			flwor.setReturnExpression(newFc);

			result = flwor;
			result.setUpdating(true);
			// The return clause changed shape, so any cached type on the FLWOR is dropped.
			nvu.clearXQType(result);

			break;
		}

		// One call is built per sequence item. colVals is cloned for each copy so that no
		// expression node ends up shared between calls. Example: target (a, b) with values v gives
		// (f(a, v'), f(b, v'')).
		case Expression.EXPR: {
			Expr seqExpr = (Expr) col;

			ExpressionList seqArgList = seqExpr.getSequence();
			ExpressionList newSeqArgList = new DefaultExpressionList();

			ExpressionIterator it = seqArgList.iterator();

			while (it.hasNext()) {
				Expression arg = it.next();

				ExpressionList args = new DefaultExpressionList();

				args.add(arg);
				// Clone argument list for new, simplified, function call
				args.addAll(colVals.cloneExpressionList(this.cloneContext));

				Expression newFc = FunctionDecl.createFunctionCall(
						fc.getFunctionDeclarations(), args);
				newFc.copyLineColumnNumbering(fc);
				newSeqArgList.add(newFc);
			}

			Expr newSeqExpr = new Expr(newSeqArgList);

			result = newSeqExpr;
			result.setUpdating(true);

			break;
		}

		// Both branches get their own call with separately cloned values, for the same sharing
		// reason.
		case Expression.IF_EXPR: {
			IfExpr condExpr = (IfExpr) col;

			ExpressionList thenArgList = new DefaultExpressionList();

			thenArgList.add(condExpr.getThenExpression());
			thenArgList
					.addAll(colVals.cloneExpressionList(this.cloneContext));

			Expression newThenFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), thenArgList);
			newThenFc.copyLineColumnNumbering(fc);
			condExpr.setThenExpression(newThenFc);

			ExpressionList elseArgList = new DefaultExpressionList();

			elseArgList.add(condExpr.getElseExpression());
			elseArgList
					.addAll(colVals.cloneExpressionList(this.cloneContext));

			Expression newElseFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), elseArgList);
			newElseFc.copyLineColumnNumbering(fc);
			condExpr.setElseExpression(newElseFc);

			result = condExpr;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}
		}

		return result;
	}

	/**
	 * Normalizes a SQL DELETE function call.
	 * <OL>
	 * <LI>The function sets the necessary flags and checks for validity of the
	 * call.
	 * <LI>Creates a new parametered function for each of the sequence items
	 * variable that is going to be updated.
	 * </OL>
	 */
	private Expression normalizeSqlDeleteFunctionCall(FunctionCall fc)
			throws XQueryException {
		Expression result = null;
		if (fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_DELETE) {
			return null;
		}

		fc.setUpdating(true);
		isUpdatingQuery = true;

		ExpressionList params = fc.getArguments();

		// Same push-down as the update rewrite, but the target is the only argument, so nothing
		// has to be cloned.
		assert params.size() == 1; // col is the only argument to the SQL DELETE
									// function

		Expression col = params.get(0);

		switch (col.getExpressionKind()) {
		case Expression.COMP_ELEM_CONSTRUCTOR: {
			// Clear the content of the constructor for this normalization
			// context
			CompElemConstructor elemConstructor = (CompElemConstructor) col;
			ExprId exprId = (ExprId) elemConstructor.getNormalizationContext();
			if (exprId != null && exprId.getTreeId() < 0
					&& exprId.getFixedId() == 1) {
				elemConstructor.setExpression(null);
			}

			break;
		}

		case Expression.FLWOR_EXPR: {
			FLWORExpr flwor = (FLWORExpr) col;

			ExpressionList args = new DefaultExpressionList();

			args.add(flwor.getReturnExpression());

			Expression newFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), args);
			newFc.copyLineColumnNumbering(fc);
			flwor.setReturnExpression(newFc);

			result = flwor;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}

		case Expression.EXPR: {
			Expr seqExpr = (Expr) col;

			ExpressionList seqArgList = seqExpr.getSequence();
			ExpressionList newSeqArgList = new DefaultExpressionList();

			ExpressionIterator it = seqArgList.iterator();

			while (it.hasNext()) {
				Expression arg = it.next();

				ExpressionList args = new DefaultExpressionList();

				args.add(arg);

				Expression newFc = FunctionDecl.createFunctionCall(
						fc.getFunctionDeclarations(), args);
				newFc.copyLineColumnNumbering(fc);
				newSeqArgList.add(newFc);
			}

			Expr newSeqExpr = new Expr(newSeqArgList);

			result = newSeqExpr;
			result.setUpdating(true);

			break;
		}

		case Expression.IF_EXPR: {
			IfExpr condExpr = (IfExpr) col;

			ExpressionList thenArgList = new DefaultExpressionList();

			thenArgList.add(condExpr.getThenExpression());

			Expression newThenFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), thenArgList);
			newThenFc.copyLineColumnNumbering(fc);
			condExpr.setThenExpression(newThenFc);

			ExpressionList elseArgList = new DefaultExpressionList();

			elseArgList.add(condExpr.getElseExpression());

			Expression newElseFc = FunctionDecl.createFunctionCall(
					fc.getFunctionDeclarations(), elseArgList);
			newElseFc.copyLineColumnNumbering(fc);
			condExpr.setElseExpression(newElseFc);

			result = condExpr;
			result.setUpdating(true);
			nvu.clearXQType(result);

			break;
		}
		}

		return result;
	}

	/**
	 * Normalizes the SQL UPDATE function calls.
	 */
	private Expression normalizeSqlUpdateFunctionCalls(FunctionCall fc)
			throws XQueryException {
		// Insert, update and delete are tried in this order. The first non-null result wins.
		Expression result;

		result = normalizeSqlInsertFunctionCall(fc);

		if (result != null) {
			return result;
		}

		result = normalizeSqlUpdateFunctionCall(fc);

		if (result != null) {
			return result;
		}

		result = normalizeSqlDeleteFunctionCall(fc);

		return result;
	}

	/**
	 * Rewrites calls whose argument is statically typed empty. Returns null when there are no
	 * arguments or nothing applies.
	 */
	private Expression normalizeNullParameteredFunctionCalls(FunctionCall fc)
			throws XQueryException {

		ExpressionList args = fc.getArguments();
		if (args == null || args.size() < 1) {
			return null;
		}
		Expression result = null;

		switch (fc.getBuiltInFunction()) {
		case BuiltInFunctions.ELLEFEN_LTRIM:
		case BuiltInFunctions.ELLEFEN_RTRIM:
		case BuiltInFunctions.FN_ABS:
		case BuiltInFunctions.FN_CEILING:
		case BuiltInFunctions.FN_FLOOR:
		case BuiltInFunctions.FN_ROUND:
		case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// An empty first argument makes the whole call an empty expression.
				result = tom_make_EmptyExpr();
			}
			break;

		case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
		case BuiltInFunctions.FN_LOWER_CASE:
		case BuiltInFunctions.FN_NORMALIZE_SPACE:
		case BuiltInFunctions.FN_NORMALIZE_UNICODE:
		case BuiltInFunctions.FN_REPLACE:
		case BuiltInFunctions.FN_STRING_JOIN:
		case BuiltInFunctions.FN_SUBSTRING:
		case BuiltInFunctions.FN_SUBSTRING_AFTER:
		case BuiltInFunctions.FN_SUBSTRING_BEFORE:
		case BuiltInFunctions.FN_TOKENIZE:
		case BuiltInFunctions.FN_TRANSLATE:
		case BuiltInFunctions.FN_UPPER_CASE:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// For this group, an empty first argument yields the empty string.
				result = tom_make_LiteralString("");
			}

			break;

		case BuiltInFunctions.FN_CONCAT: {
			// Remove all empty parameters from the parameter list.
			int i = 0;
			// Every argument typed empty is removed. The index advances only when nothing was
			// removed, because remove shifts the next argument into slot i.
			while (i < args.size()) {
				if (args.get(i) != null && args.get(i).getXQType() != null
						&& args.get(i).getXQType().isEmpty()) {
					args.remove(i);
					result = fc;
				} else {
					i++;
				}
			}

			// If the parameter list now only contains one (non-empty)
			// parameter, then we will add the cast back in. However if all
			// parameters are empty, then we return a literal empty string
			// instead.
			if (args.size() == 0) {
				result = tom_make_LiteralString("");
			} else if (args.size() == 1) {
				Expression arg = args.get(0);
				int quantifier = nvu.exprQuantifier(arg);

				result = nvu.atomizeAllAndCastUntypedAtomic(args.get(0),
						new AtomicType(new QName("xs", "string",
								"http://www.w3.org/2001/XMLSchema")), false,
						true);

				if (result == null) {
					result = args.get(0);
				}

				// Adjust result if quantifier on original expression dictates
				// it
				if (quantifier == 1 || quantifier == 3) {
					result = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(result)),
							tom_make_LiteralString(""), result);
				}
			} else {
				// refresh the declaration to match the reduced argument count
				if (result != null) {
					// The declaration is looked up again only if arguments were actually removed,
					// so that it matches the new arity.
					fc.setFunctionDeclarations(this.staticContext.getFunction(fc.getName(), args.size()));
				}
			}

			break;
		}

		case BuiltInFunctions.FN_STRING_LENGTH:
			if (args.get(0).getXQType() != null
					&& args.get(0).getXQType().isEmpty()) {
				// An empty first argument yields the integer literal 0.
				result = tom_make_LiteralInteger("0");
			}
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Normalizes a SQL function call whose single declaration describes every parameter. Returns a
	 * new call when any argument changed, an inlined form when inlineSqlTableFc yields one, and
	 * otherwise null.
	 */
	private Expression normalizeSqlFunctionCall(FunctionCall fc)
			throws XQueryException {
		FunctionDecl[] fcDecls = fc.getFunctionDeclarations();
		assert (fcDecls.length == 1);

		boolean changed = false;

		Expression result = normalizeSqlUpdateFunctionCalls(fc);

		if (result != null) {
			return result;
		}

		result = normalizeNullParameteredFunctionCalls(fc);

		if (result != null) {
			return result;
		}

		// check for parameters that need to be typed, and which need to be
		// repeating.
		LinkedList args = new LinkedList();

		if (fcDecls[0].hasParameters()) {
			ExpressionList params = fcDecls[0].getParameters();
			ExpressionList fcArgs = fc.getArguments();
			assert (params.size() == fcArgs.size());
			for (int j = 0; j < params.size(); j++) {
				Expression fcArg = fcArgs.get(j);
				Expression tmp = null;
				Param p = (Param) params.get(j);
				// Order-by is removed first, and the conversion is then applied to the unordered
				// form. That is why a converted result is preferred over the merely unordered one.
				Expression unordered = nvu.removeOrderBy(fcArg);
				SequenceType paramType = p.getTypeDeclaration();
				// Occurrence indicators 101 and 102 mark a parameter as repeating. This controls
				// both the conversion and the FLWOR expansion below.
				boolean repeating = paramType.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE
						|| paramType.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE;

				Expression converted = convertFunctionCallExpr(
						(unordered == null) ? fcArg : unordered,
						paramType.getItemType(), repeating);
				if (unordered != null || converted != null) {
					changed = true;

					tmp = (converted != null) ? converted : unordered;
				}

				if (paramType.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE
						|| paramType.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE) {
					// expand param to a list of exprs, if FLWOR
					DefaultExpressionList list = new DefaultExpressionList();
					// For a repeating parameter, a FLWOR argument is expanded into a list of
					// expressions wrapped in a sequence Expr.
					boolean changedFlwor = expandFLWORExpr((tmp == null) ? fcArg
							: tmp, list, false);
					if (changedFlwor) {
						changed = true;
						tmp = new Expr(list);
					}
				}

				args.add((tmp == null) ? fcArg : tmp);
			}
		}

		// Inlining is tried with the rebuilt argument list even when no argument changed.
		result = inlineSqlTableFc(fc, args);
		if (result != null) {
			return result;
		}

		if (changed) {
			// A fresh call is built rather than mutating fc. Every attribute of the original is
			// copied so that typing and context stay the same.
			FunctionCall fcRet = new FunctionCall(fc.getName());
			fcRet.copyLineColumnNumbering(fc);
			fcRet.setFunctionDeclarations(fc.getFunctionDeclarations());
			fcRet.setDependantOnInitialContext(fc.isDependantOnInitialContext());
			fcRet.setNormalizationContext(fc.getNormalizationContext());
			fcRet.setNsContext(fc.getNsContext());
			fcRet.setXQType(fc.getXQType());
			fcRet.setPragmas(fc.getPragmas());

			fcRet.setArguments(new DefaultExpressionList());
			fcRet.getArguments().addAll(args);

			assert (CheckParentsVisitor.checkExpression(fcRet));

			return fcRet;
		}

		assert (CheckParentsVisitor.checkExpression(fc));

		return null;
	}



	/* MAP string (collection name) => InlinedCollection */
	private Map inlinedCollectionMap;



	private Expression inlineSqlTableFc(FunctionCall fc, LinkedList argument) throws XQueryException {
	    // Only calls whose type is a document are inlined as SQL tables. Any other call returns
	    // null and stays as it is.
	    if ((nvu.getExprType(fc) != null) && (nvu.getExprType(fc).isDocument())) {
	      // Metadata is looked up by the local name alone, so the call's namespace plays no part
	      // in the match.
	      Collection metaFuns = extractorMetaData.getFunctionMetaData(fc.getName().getLocalPart()); 
	      if ((metaFuns == null) || (metaFuns.size() == 0)) {
	        return null;
	      }
	      assert (metaFuns.size() == 1); // no overloads
	      FunctionMetaData meta = (FunctionMetaData) metaFuns.iterator().next();

	      String forVarName = vng.newVarName();
	      String tns = meta.getTargetNamespace();
	      // A missing target namespace becomes the empty namespace. Rows and columns both use this
	      // namespace.
	      if (tns == null) {
	        tns = "";
	      }
	      String nsRow = tns;
	      String nsColumn = tns;

	      boolean forest = extractorMetaData.getOptionMapSQL2Forest();

	      // body: copy the body from the externals (except item type)
	      FunctionDecl fd = (FunctionDecl) cloneExpression(fc.getFunctionDeclarations()[0]);
	      fd.setResultType(new SequenceType(SequenceType.ZERO_OR_MORE, new AtomicType(new QName("ellefen", "sqlrow", "http://www.datadirect.com/xquery"))));

	      // replace function name
	      QName qname = fc.getName();
	      qname.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
	      qname.setPrefix("ellefen-sa");
	      fd.setName(qname);

	      fd.setXQType(XQType.createSQlRowType().setOccurrence(Quantifier.ZERO_OR_MORE));

	      // register function
	      assert (staticContext.getMainModule() != null);
	      // A separate clone is registered with the main module, so the module's declaration and
	      // the call's declaration never share nodes.
	      staticContext.getMainModule().addFunction( (FunctionDecl)cloneExpression(fd));

	      // replace function declaration
	      fc.setFunctionDeclarations(new FunctionDecl[] { fd });
	      fc.setXQType(XQType.createSQlRowType().setOccurrence(Quantifier.ZERO_OR_MORE));
	      // and function name
	      QName fnn =  fc.getName();
	      fnn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
	      fnn.setPrefix("ellefen-sa");
	      fc.setName(fnn);

	      // argument
	      if (argument != null) {
	        // Without new arguments, the call keeps the arguments it already has.
	        fc.setArguments2(new DefaultExpressionList(argument));
	      }
	      
	      // <row>
	      Expression rowExpr;
	      CompElemConstructor tmp;

	      //for all columns
	      VarDecl forVar = (VarDecl) tom_make_ForVar(tom_make_QName(null,forVarName,null),fc);

	      DefaultExpressionList list = new DefaultExpressionList();
	      {
		 for (int i = 0; i < meta.getAttributeCount(); i++) {
		  Attribute attr = meta.getAttribute(i); 

		  int nillable = (attr.getType().getNullable() ? 1 : 0); 

		  Expression atomicTypeExpr = null; 
		  Expression columnExpr = null; 

		  // Columns with type code 4000 go through the XML column function as they are. They get
		  // no text constructor, nillable flag or atomic type argument.
		  if (attr.getType().getCode() == JdbcType.XML) {
		    columnExpr = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLCOL),  tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(attr.getName()), tom_empty_list_ExpressionList()) )  );
		  } else {
		    // Other columns pass the nillable flag (1 or 0) and the mapped atomic type code as
		    // integer literals, and are wrapped in a text node.
		    String atomicTypeName = Integer.toString(SqlUtil.MapJDBC2AtomicType(attr.getType().getCode()));
		    atomicTypeExpr = tom_make_LiteralInteger(atomicTypeName); 
		    columnExpr = tom_make_CompTextConstructor(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_COL),  tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(attr.getName()), tom_cons_list_ExpressionList(tom_make_LiteralInteger(Integer.toString(nillable)), tom_cons_list_ExpressionList(atomicTypeExpr, tom_empty_list_ExpressionList()))))  ));
		 }
		  
		  // The schemaType value is "namespace,typeName". For example, namespace "urn:x" and type
		  // "T" give "urn:x,T", and an empty namespace gives ",T".
		  StringBuffer otname = new StringBuffer();
		  otname.append(nsColumn).append(",").append(attr.getXmlTypeName());
		  Expression attrs_schemaType = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(otname.toString())); 

		  tmp = (CompElemConstructor) tom_make_CompElemConstructor(tom_make_QName(null,attr.getXmlName(),nsColumn),tom_make_Expr(tom_cons_list_ExpressionList(attrs_schemaType,tom_cons_list_ExpressionList(columnExpr,tom_empty_list_ExpressionList()))));
		  // Each constructed element gets its own empty namespace context.
		  tmp.setNsContext(new HashMap<>());
		  Expression resExpr = tmp;
		  list.add(resExpr);
		
		}
	      }
	      // add @schemaType to row
	      StringBuffer otname = new StringBuffer();
	      otname.append(nsRow).append(",").append(meta.getXMLRowTypeName());
	      // Inserted at index 0 so the attribute comes before every column element. In an element
	      // constructor, attributes may not follow child content.
	      list.add(0, tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(otname.toString()))); 
	      // In forest mode each row is named after the table and is returned without a wrapper.
	      // Otherwise rows are named "row" and placed inside one table element with its own
	      // schemaType.
	      if (forest) {
	        rowExpr = tom_make_CompElemConstructor(tom_make_QName(null,meta.getXMLName(),tns),tom_make_Expr(list));
	      } else {
	        rowExpr = tom_make_CompElemConstructor(tom_make_QName(null,"row",tns),tom_make_Expr(list));
	      }
		  ((CompElemConstructor) rowExpr).setNsContext(new HashMap<>());

	      // flwor
	      Expression flwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVar,tom_empty_list_ExpressionList()),null,null,rowExpr);
	      //order by the row key when the main module is ordered
	      if ((staticContext.getMainModule() != null) && (staticContext.getMainModule().getOrderingMode() == OrderingModeDecl.ORDERED)) {
	        ((FLWORExpr) flwor).setOrderByClause((OrderByClause) tom_make_OrderByClause(0,tom_cons_list_ExpressionList(tom_make_OrderSpec(tom_make_SaKeyVal(forVar.createVarName()),1400,-1,null),tom_empty_list_ExpressionList())));
	      }

	      Expression doc = null; 
	      if (forest) {
	        doc = flwor;
	      } else {
	        StringBuffer tname = new StringBuffer();
	        tname.append(nsRow).append(",").append(meta.getXMLTypeName());
	        Expression  attr_schemaType  = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(tname.toString())); 
	        tmp =   (CompElemConstructor) tom_make_CompElemConstructor(tom_make_QName(null,meta.getXMLName(),tns),tom_make_Expr(tom_cons_list_ExpressionList(attr_schemaType,tom_cons_list_ExpressionList(flwor,tom_empty_list_ExpressionList()))));
	        tmp.setNsContext(new HashMap<>());
	        doc = tmp;
	      }
	      // Both shapes are always wrapped in a document constructor, matching the document type
	      // checked above.
	      return tom_make_CompDocConstructor(doc);
	    }
	    return null;
	  }

	/**
	 * Normalizes a call of a user-defined function like any other function call.
	 * 
	 * @param fc The function call
	 * @return The "equivalent" expression, or null if nothing changed.
	 */
	private Expression normalizeUserDefFunctionCall(FunctionCall fc) throws XQueryException {									
	    return evalFunctionCall(fc);
	    
	}

	private Expression evalFunctionCall(FunctionCall fc) throws XQueryException {
		Expression result = null;
		ExpressionList args = fc.getArguments();
		boolean isBuiltin = (fc.getBuiltInFunction() != -1);

		FunctionDecl[] fdecls = fc.getFunctionDeclarations();
		assert (fdecls != null) && (fdecls.length > 0);

		Expression fbody = null;
		ExpressionList fparams = null;
		Expression resultItemType = null;
		boolean isList = false;

		// Overloads are picked by argument count, and the first declaration with a matching count
		// is used.
		if (fdecls.length != 1) {
			for (int i = 0; i < fdecls.length; i++) {
				if (fdecls[i].getParameters().size() == args.size()) {
					fparams = fdecls[i].getParameters();
					if (fdecls[i].getResultType() != null) {
						resultItemType = fdecls[i].getResultType().getItemType();
						isList = (fdecls[i].getResultType().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE
								|| fdecls[i].getResultType().getOccurrenceIndicator() == SequenceType.ONE_OR_MORE);
					}
					fbody = fdecls[i].getBody();
					break;
				} else {
					if (fparams == null) {
						return null; // we cant get the parameters
					}
				}
			}
		} else {
			fparams = fdecls[0].getParameters();
			if (fdecls[0].getResultType() != null) {
				resultItemType = fdecls[0].getResultType().getItemType();
				isList = (fdecls[0].getResultType().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE
						|| fdecls[0].getResultType().getOccurrenceIndicator() == SequenceType.ONE_OR_MORE);
			}
			fbody = fdecls[0].getBody();
		}

		//try to atomize and cast the args to the parameter types
		if (args != null) {
			// Arguments and parameters are walked in parallel by position.
			assert args.size() == fparams.size();
			int counter = 0;
			for (ExpressionIterator it = fparams.listIterator(); it.hasNext(); counter++) {
				Param p = (Param) it.next();

				boolean sequenceType = (p.getTypeDeclaration().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE
						|| p.getTypeDeclaration().getOccurrenceIndicator() == SequenceType.ONE_OR_MORE);

				Expression paramItemType = p.getTypeDeclaration().getItemType();
				// For these built-in codes the first parameter is always treated as xs:double,
				// whatever type is declared.
				switch (fc.getBuiltInFunction()) {
				case BuiltInFunctions.FN_ABS:
				case BuiltInFunctions.FN_CEILING:
				case BuiltInFunctions.FN_FLOOR:
				case BuiltInFunctions.FN_ROUND:
				case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
					if (counter == 0) {
						paramItemType = new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema"));
					}
					break;
				}

				Expression arg = args.get(counter);
				// Ordering is stripped from arguments of built-in functions only. Arguments of
				// user functions keep their order by.
				Expression orderByRemovedExpr = (isBuiltin ? nvu.removeOrderBy(arg) : null);
				arg = (orderByRemovedExpr != null ? orderByRemovedExpr : arg);

				//cast untyped values to the parameter type
				Expression conv = convertFunctionCallExpr(arg, paramItemType, sequenceType);
				// Returning fc marks the call as changed even when the body is not inlined.
				if ((orderByRemovedExpr != null) || (conv != null)) {
					args.set(counter, (conv == null ? orderByRemovedExpr : conv));
					result = fc; // if one atomization succeeds result != null
				}
			}
		}
		if (fbody != null) {
			Expression inlineFnResult = inlineFunctionCall(fc);
			if (inlineFnResult != null) {
				Expression convertedResult = convertFunctionCallExpr(inlineFnResult, resultItemType, isList);
				result = (convertedResult != null ? convertedResult : inlineFnResult);
				// A single-item result is bound to a typed let variable, so the declared result
				// type is still checked after inlining.
				if (!isList) {
					VarDecl vd = (VarDecl) tom_make_LetVar(tom_make_QName(null,vng.newVarName(),null),result);
					vd.setTypeDeclaration((SequenceType) fdecls[0].getResultType().cloneExpression());
					result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd,tom_empty_list_ExpressionList()),null,null,vd.createVarName());
				}
			}
		}
		return result;

	}

	//checks wether expr is atomic and if it should be cast
	private Expression convertFunctionCallExpr(Expression expr, Expression type, boolean isSequence) throws XQueryException {
		//type can be null
		Expression result = null;
		// Only atomic types (kind 3) lead to a cast. A null type, xs:untypedAtomic and
		// ellefen:sqlrow all return null.
		if (type != null && type.getExpressionKind() == Expression.ATOMIC_TYPE) {
			AtomicType atomicType = (AtomicType) type;
			if ((atomicType.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && atomicType.getName().getLocalPart().equals("untypedAtomic")) ||
			    (atomicType.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery") && atomicType.getName().getLocalPart().equals("sqlrow"))	
			   ) {
				//do nothing
			} else {
				result = nvu.atomizeAllAndCastUntypedAtomic(expr, (AtomicType) type, isSequence,true);
			}
		}
		return result;
	}

	private Expression evalAgg(FunctionCall fc, AtomicType castToType, boolean notnull) throws XQueryException {
		ExpressionList args = fc.getArguments();
		Expression arg0 = args.get(0);

		// If atomization fails, the raw argument is cast. If it succeeds, the atomized form is
		// cast, and the atomized form is kept when the cast returns null.
		Expression atomizedarg0 = atomizeExpression(arg0, true);
		if (castToType != null) {
			if (atomizedarg0 == null) { 
				atomizedarg0 = nvu.atomizeAllAndCastUntypedAtomic(arg0,castToType,true,false);
			} else {
				Expression cast = nvu.atomizeAllAndCastUntypedAtomic(atomizedarg0,castToType,true,false);
				if (cast != null)
					atomizedarg0 = cast;
			}
		}

		DefaultExpressionList listOfAdds = new DefaultExpressionList();
		boolean isAtomicOrListOfValues = false;

		// When the argument was atomized it counts as atomic values, whatever the expansion
		// reports.
		if (atomizedarg0 == null) {
			isAtomicOrListOfValues = expandFLWORExpr(arg0, listOfAdds, notnull);
		} else {
			isAtomicOrListOfValues = true;
			expandFLWORExpr(atomizedarg0, listOfAdds, notnull);
		}

		if (isAtomicOrListOfValues) {
			// With no expanded entries, arg0 stays unchanged.
			if (listOfAdds.size() > 1) {
				arg0 = tom_make_Expr(listOfAdds);
			} else {
				if (listOfAdds.size() == 1) {
					arg0 = listOfAdds.get(0);
				}
			}

		}

		// When the argument is not unbounded and is atomic or empty, the argument itself replaces
		// the aggregate call.
		if (!Quantifier.unbounded(nvu.exprQuantifier(arg0)) && ( nvu.isAtomic(arg0) || isEmpty(arg0) )) {
			return arg0;
		}

		if (isAtomicOrListOfValues) {
			args.set(0, arg0);
			assert CheckParentsVisitor.checkExpression(fc);
			return fc;
		} else {
			return null;
		}
	}

	private Expression evalAvg(FunctionCall fc) throws XQueryException {
		// Average casts untyped values to xs:double and does not require non-null values.
		return evalAgg(fc, new AtomicType(new QName("xs","double","http://www.w3.org/2001/XMLSchema")), false);
	}

	//fn. Boolean
	private Expression evalBoolean(FunctionCall fc) throws XQueryException {
		ExpressionList args = fc.getArguments();
		Expression ebv = effectiveBoolean(args.get(0), true, isNullSensitiveFnBoolean(fc));
		return ebv;
	}

	private Expression evalCompare(FunctionCall fc) throws XQueryException {
		assert(fc.getArguments().size()==2);
		Expression arg0 = fc.getArguments().get(0);
		Expression arg1 = fc.getArguments().get(1);

		if (arg0 instanceof Expression) {
			Expression left = arg0;

			if (arg1 instanceof Expression) {
				Expression right = arg1;

				// An empty operand makes the result empty, so the other operand is not looked at.
				if (tom_is_fun_sym_EmptyExpr(left) &&  1==1 ) {
					return tom_make_EmptyExpr();
				}
				
				if (tom_is_fun_sym_EmptyExpr(right) &&  1==1 ) {
					return tom_make_EmptyExpr();
				}
			}

		} 

		return evalFunctionCall(fc);

	}

	// fn:Collection
	private Expression evalCollection(FunctionCall fc) throws XQueryException {
		InlinedCollection inlColl = null;

		// Only a single-argument call with a string literal (kind 79) can be inlined. Anything
		// else returns null and leaves the call in place.
		if (fc.getArguments().size() != 1) {
			assert (false);
			return null;
		}

		Expression uriExpr = fc.getArguments().get(0);

		//only a string literal can be inlined
		if (uriExpr.getExpressionKind() == Expression.LITERAL) {
			if (!((Literal) uriExpr).isString()) {
				assert (false);
				return null;
			}
		} else {
			assert (false);
			return null;
		}

		// The URI is the map key exactly as written, so differently spelled URIs get separate
		// entries.
		String uri = ((Literal) uriExpr).getCharacters();
		String collectionName = uri;
		inlColl = (InlinedCollection) inlinedCollectionMap.get(collectionName);
		if (inlColl != null) {
			// The stored tree is handed out once as it is. Every later use gets a clone with
			// unique variables, so no two uses share variable declarations.
			if (!inlColl.isMainFLWVarCloneNecessary()) {
				inlColl.setMainFLWORVarCloneNecessary(true);
				return inlColl.getInlinedCollection();
			} else {
				return cloneAndMakeUnique(inlColl.getInlinedCollection());
			}
		} else {
			inlColl = new InlinedCollection(fc, this);

			inlinedCollectionMap.put(collectionName, inlColl);
			// The same object is stored under both keys, so the clone flag is shared between them.
			inlinedCollectionMapBySchemaType.put(inlColl.getMetadataTypeName(), inlColl);

			// The first use returns a clone, which keeps the stored tree unattached.
			return inlColl.getInlinedCollection().cloneExpression();
		}
	}

	//fn:count
	private Expression evalCount(FunctionCall fc) throws XQueryException {
		boolean fcChanged = false;
		DefaultExpressionList listOfCounts = new DefaultExpressionList();

		// fcChanged decides between returning fc and returning null when nothing else is
		// rewritten.
		if (expandFLWORExpr(fc.getArguments().get(0), listOfCounts, false)) {
			fcChanged = true;
			if (listOfCounts.size() == 1) {
				fc.getArguments().set(0, listOfCounts.get(0));
			} else {
				fc.getArguments().set(0, tom_make_Expr(listOfCounts));
			}
		}
		ExpressionList args = fc.getArguments();
		assert (args.size() == 1);
		Expression forExpr = args.get(0);

		// quantifier 0: exactly one item, quantifier 1: at most one item
		if (forExpr instanceof Expression) {

			if (tom_is_fun_sym_FLWORExpr(forExpr)) {
				ExpressionList vars = tom_get_slot_FLWORExpr_vars(forExpr);
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(forExpr);

				if (tom_is_fun_sym_ExpressionList(vars)) {
					FLWORExpr flwor = (FLWORExpr) forExpr;

					if (nvu.exprQuantifier(forExpr) == 1) {
						// At most one item means the count is either 1 or 0.
						return tom_make_IfExpr(tom_make_FnExists(forExpr),tom_make_LiteralInteger("1"),tom_make_LiteralInteger("0"));
					}

					if (nvu.exprQuantifier(returnExpr) == 0) {
						// A return that is already a literal (kind 79) needs no rewrite.
						if (returnExpr.getExpressionKind() == Expression.LITERAL) {
							if (fcChanged) {
								return fc;
							} else {
								return null;
							}
						}

						// Each iteration yields exactly one item, so returning 1 gives the same
						// count. Ordering cannot change a count, so it is dropped.
						flwor.setReturnExpression(tom_make_LiteralInteger("1"));
						flwor.setOrderByClause(null);
						// Clearing the type forces it to be recomputed, and the flag lets the
						// rewritten FLWOR be normalized again.
						flwor.setXQType(null);
						flwor.setTryNormalization(true);
						return fc;
					}

					// Each item of the return expression is counted through an extra for clause.
					// For example, "for $x in E return F" becomes "for $x in E, $v in F return 1".
					if ((returnExpr.getExpressionKind() != Expression.EXPR) && (returnExpr.getExpressionKind() != Expression.FLWOR_EXPR)) {
						String newVarName = vng.newVarName();
						flwor.setOrderByClause(null);
						vars.add(tom_make_ForVar(tom_make_QName(null,newVarName,null),returnExpr));
						flwor.setReturnExpression(tom_make_LiteralInteger("1"));
						flwor.setXQType(null);
						flwor.setTryNormalization(true);
						return fc;
					}

					if (fcChanged) {
						return fc;
					} else {
						return null;
					}
				}
			}

			if (tom_is_fun_sym_Expr(forExpr)) {
				//count((expr1,expr2,expr3,...)) -> count(expr1)+count(expr2) + ...
				ExpressionList exprList = tom_get_slot_Expr_sequence(forExpr);
				// The empty sequence has a count of 0.
				if (exprList == null || exprList.size() == 0) {
					return tom_make_LiteralInteger("0");
				}
				if (exprList.size() == 1) {
					fc.setArguments(tom_cons_list_ExpressionList(exprList.get(0),tom_empty_list_ExpressionList()));
					return fc;
				}
				//create count(e1) + count(e2)...
				Expression listOfCountsMember = null;
				if (tom_is_fun_sym_ExpressionList(exprList)) {
					for (ExpressionList rest = exprList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
						Expression e = tom_get_head_ExpressionList_jtExpressionList(rest);
						if (listOfCountsMember == null) {
							listOfCountsMember = tom_make_FnCount(e);
						} else {
							// count((a,b,c)) becomes count(a) + count(b) + count(c).
							listOfCountsMember = tom_make_AdditiveExpr(listOfCountsMember,600,tom_make_FnCount(e));
						}
					}
				}
				return listOfCountsMember;
			}

			// Exactly one item always counts as 1.
			if (nvu.exprQuantifier(forExpr) == 0) {
				return tom_make_LiteralInteger("1");
			}
			if (nvu.exprQuantifier(forExpr) == 1) {
				return tom_make_IfExpr(tom_make_FnExists(forExpr),tom_make_LiteralInteger("1"),tom_make_LiteralInteger("0"));
			}
			//count(E) -> count(for $v in E return 1)
			String newVarName = vng.newVarName();
			// The general case counts the iterations of a FLWOR that returns 1 per item.
			fc.getArguments().set(0, tom_make_FLWORExpr(tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null,newVarName,null),forExpr),tom_empty_list_ExpressionList()),null,null,tom_make_LiteralInteger("1")));
			return fc;
		}

		assert (false);
		return null;
	}

	private Expression evalData(FunctionCall fc, boolean notnull) throws XQueryException {
		Expression arg0 = fc.getArguments().get(0);

		//atomic or empty arguments need no fn:data
		if ((( nvu.isAtomic(arg0) || isEmpty(arg0) ))) {
			return arg0;
		} else {
			Expression atomized = atomizeExpression(arg0,notnull);
			if (atomized != null) {
				return atomized;
			} else {
				return null;
			}
		}
	}

	private Expression evalDoc(FunctionCall fc) throws XQueryException { 	                                    		    		    		 
		if (!extractorPragma.enableFnDoc()) {
			return null;
		}

		return nvu.fnDoc(staticContext, fc);
	}


	// Splits a mixed sequence into one distinct-values call per group of
	// numeric values and per base built-in type of the other values.
	private Expression evalDistinctValues( FunctionCall f)
		throws XQueryException
	{
		ExpressionList args = f.getArguments();
		assert (args.size () == 1);

		// distinct-values(()) -> ()
		if (isEmpty (args.get (0))) {
			return tom_make_EmptyExpr ();
		}

		// if in the result of agg(f) we find a `distinct-values`,
		// recurse on that.
		AtomicType defaultResultType = null;
		// When the call may yield untyped atomic values, evalAgg gets xs:string as its default
		// result type.
		if( nvu.canBeXdtUntypedAtomic(f)) {
			defaultResultType =
				new AtomicType( new QName( "xs", "string",
							  "http://www.w3.org/2001/XMLSchema"));
		}
		boolean wrapped = false;
		boolean ignoreXdtUntypedAtomic = true;
		Expression fn = evalAgg (f, defaultResultType, ignoreXdtUntypedAtomic);
		if (fn != null) {
			if (NormalizeVisitorUtil.isBuiltinFunctionCall (fn, BuiltInFunctions.FN_DISTINCT_VALUES)) {
				wrapped = true;
				// From here on the call evalAgg returned is the one processed. It is flagged with
				// setTryNormalization.
				f = (FunctionCall) fn;
				f.setTryNormalization(true);
			}
			else
				return fn;
		}

		// Re-read the arguments because f may have just been replaced.
		args = f.getArguments (); assert (args.size () == 1);
		Expression e = args.get (0);

		int z = nvu.exprQuantifier (e);
		boolean isAtomic = nvu.isAtomic (e);

		// distinct-values(E) -> E
		//    ok if E is atomic and its quantifier is 0 or 1
		if (z == 0 || z == 1) {
			if (isAtomic) {
				return e;
			}

			// A non-atomic argument with quantifier 0 or 1 gets no rewrite here and no FLWOR
			// wrapping.
			return null;
		}

		// eliminate duplicates in subsets of numeric, string, etc values
		boolean typesKnown = true;
		ExpressionList numerics = new DefaultExpressionList();
		HashMap nonNumerics = new HashMap();

		if (tom_is_fun_sym_Expr (e)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence (e);
			if (sequence != null && tom_is_fun_sym_ExpressionList (sequence)) {
				for (ExpressionList rest = sequence;
				     !tom_is_empty_ExpressionList_jtExpressionList (rest);
				     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
					Expression arg = tom_get_head_ExpressionList_jtExpressionList (rest);
					if (nvu.isNumeric (arg)) {
						numerics.add (arg);
					} else {
						XQType t = nvu.getExprType (arg);
						int baseType = nvu.getBaseBuiltInTypeId (t);
						// One non-numeric item with an unknown, non-atomic, sequence or union type
						// cancels the whole split. Groups already built are discarded.
						if (t == null || !t.isAtomic () || t.isSequence () || t.isUnion ()) {
							typesKnown = false;
							break;
						}
						assert (nvu.isSimpleAtomic (baseType));
						// Base type 1 is folded into 2, so values of both share one
						// distinct-values group.
						if (baseType == 1) {
							baseType = 2;
						}
						Integer key = new Integer (baseType);
						ExpressionList instances = (ExpressionList) nonNumerics.get (key);
						if (instances == null) {
							instances = new DefaultExpressionList ();
							nonNumerics.put (key, instances);
						}
						instances.add (arg);
					}
				}
			}

			// Split only when there are at least two groups. For example, (1, 2.0, "a", "b")
			// becomes (distinct-values((1, 2.0)), distinct-values(("a", "b"))). The order of the
			// non-numeric groups follows HashMap iteration, which is unspecified.
			if (typesKnown && (numerics.size () > 0 && nonNumerics.size () > 0 || nonNumerics.size () > 1)) {
				ExpressionList parts = new DefaultExpressionList ();
				Expr result = (Expr) tom_make_Expr (parts);
				if (numerics.size () == 1) {
					parts.add (tom_make_FnDistinctValues (numerics.get (0)));
				} else if (numerics.size () > 1) {
					parts.add (tom_make_FnDistinctValues (tom_make_Expr (numerics)));
				}
				for (ExpressionList instances : (Collection<ExpressionList>) nonNumerics.values ()) {
					if (instances.size () == 1) {
						parts.add (tom_make_FnDistinctValues (instances.get (0)));
						continue;
					}
					if (instances.size () > 1) {
						parts.add (tom_make_FnDistinctValues (tom_make_Expr (instances)));
					}
				}
				return result;
			}
		}

		Expression p = f.getParent();
		Expression pp = p != null ? p.getParent() : null;

		// If the parent and grandparent already have these kinds, the call is not wrapped again.
		// It returns f only when evalAgg replaced it, otherwise null.
		if (p != null && pp != null &&
		    p.getExpressionKind() == Expression.VAR_DECL &&
		    (pp.getExpressionKind() == Expression.FLWOR_EXPR && ((VarDecl) p).isFor() ||
		     pp.getExpressionKind() == Expression.QUANTIFIED_EXPR)) {
			return wrapped ? f : null;
		}

		// wrap the call into a for clause of a new FLWOR expression
		VarDecl v = (VarDecl) tom_make_VarDecl (2301,
							tom_make_QName (null, vng.newVarName (), null),
							null, f);

		// The reference is linked to its declaration. Returning it yields the bound sequence
		// unchanged.
		VarName varname = v.createVarName ();
		varname.setVariableDeclaration (v);

		return tom_make_FLWORExpr (tom_cons_list_ExpressionList (v,
								tom_empty_list_ExpressionList ()),
					   null, null, varname);
	}

	private Expression evalEmpty( FunctionCall f)
		throws XQueryException
	{

		// fn:empty(e) --> fn:not(fn:exists(e))
		assert (f.hasArguments () && f.getArguments ().size () == 1);
		return tom_make_FnNot (tom_make_FnExists (f.getArguments ().get (0)));
	}

	private Expression evalExists( FunctionCall f)
		throws XQueryException
	{
		Expression e = f.getArguments().get(0);

		assert (f.hasArguments() && f.getArguments().size() == 1);
		int ee = nvu.exprQuantifier(e);

		// Quantifier 0 or 2 makes exists true without inspecting the argument any further.
		if (ee == 0 || ee == 2) {
			return tom_make_FnTrue();
		}

		if (e.getExpressionKind() == Expression.FLWOR_EXPR) {
			FLWORExpr forLetWhere = (FLWORExpr) e;

			// When unnesting succeeds, the same call object is returned.
			if (nvu.unnestExistCalls(forLetWhere, forLetWhere.getWhereClause()))
			{
				return f;
			}
		}

		// exists((a, b, ...)) -> exists(a) or exists(b) or ...
		if (tom_is_fun_sym_Expr (e)) {
			ExpressionList sequence = tom_get_slot_Expr_sequence (e);
			// An empty sequence yields false. Any item with quantifier 0 or 2 short-circuits the
			// whole disjunction to true.
			if (sequence != null && sequence.size () != 0) {
				Expression disjunction = null;
				if (tom_is_fun_sym_ExpressionList (sequence)) {
					for (ExpressionList rest = sequence;
					     !tom_is_empty_ExpressionList_jtExpressionList (rest);
					     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
						Expression item = tom_get_head_ExpressionList_jtExpressionList (rest);
						int itemQuantifier = nvu.exprQuantifier (item);
						if (itemQuantifier == 0 || itemQuantifier == 2) {
							return tom_make_FnTrue ();
						}
						Expression itemExists = tom_make_FnExists (item);
						if (disjunction == null) {
							disjunction = itemExists;
						} else {
							disjunction = tom_make_OrExpr (disjunction, itemExists);
						}
					}
				}
				return disjunction;
			}
			return tom_make_FnFalse ();
		}

		// drop empty text constructors from the argument
		if (tom_is_fun_sym_SaI2av (e)) {
			Expression arg = tom_get_slot_SaI2av_arg (e);
			// Skipped when the argument already carries the tryNormalization flag.
			if (!e.getTryNormalization ()) {
				if (arg != null && tom_is_fun_sym_Expr (arg)) {
					ExpressionList sequence = tom_get_slot_Expr_sequence (arg);
					// Empty-string text constructors are removed in place, so the argument's own
					// sequence is changed.
					ExpressionListIterator i = sequence.listIterator ();
					while (i.hasNext ()) {
						Expression item = i.next ();
						if (item != null && tom_is_fun_sym_CompTextConstructor (item)) {
							Expression text = tom_get_slot_CompTextConstructor_expression (item);
							if (tom_is_fun_sym_LiteralString (text)
							    && tom_terms_equal_String ("", tom_get_slot_LiteralString_value (text))) {
								i.remove ();
							}
						}
					}
				}
				// After the removal, quantifier 0 or 2 gives the constant comparison below instead
				// of exists.
				int argQuantifier = nvu.exprQuantifier (arg);
				if (argQuantifier != 0 && argQuantifier != 2) {
					return tom_make_FnExists (arg);
				}
				return tom_make_ComparisonExpr (tom_make_LiteralInteger ("1"), 300, tom_make_LiteralInteger ("1"));
			}
		}

		// exists(g(args)) -> exists(args) for these built-in functions
		if (tom_is_fun_sym_FunctionCall (e)) {
			ExpressionList fnArgs = tom_get_slot_FunctionCall_args (e);
			switch (((FunctionCall) e).getBuiltInFunction ()) {
			case BuiltInFunctions.XS_BASE64BINARY:
			case BuiltInFunctions.XS_BOOLEAN:
			case BuiltInFunctions.XS_BYTE:
			case BuiltInFunctions.XS_DATE:
			case BuiltInFunctions.XS_DATETIME:
			case BuiltInFunctions.XS_DECIMAL:
			case BuiltInFunctions.XS_DOUBLE:
			case BuiltInFunctions.XS_FLOAT:
			case BuiltInFunctions.XS_HEXBINARY:
			case BuiltInFunctions.XS_INT:
			case BuiltInFunctions.XS_INTEGER:
			case BuiltInFunctions.XS_LONG:
			case BuiltInFunctions.XS_SHORT:
			case BuiltInFunctions.XS_STRING:
			case BuiltInFunctions.XS_TIME:
			case BuiltInFunctions.XS_UNTYPEDATOMIC:
			case BuiltInFunctions.FN_AVG:
			case BuiltInFunctions.FN_MAX:
			case BuiltInFunctions.FN_MIN:
				// f is reused with g's whole argument list as its arguments.
				f.setArguments (fnArgs);
				return f;
			default:
				// Other functions are left alone unless the argument is an XML query call.
				if (nvu.isXMLQuery (e)) {
					return nvu.pushInSaXmlQuery (f, true);
				}
				return null;
			}
		}

		// exists(a op b) -> exists(a) and exists(b)
		if (tom_is_fun_sym_AdditiveExpr (e)) {
			Expression lhs = tom_get_slot_AdditiveExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_AdditiveExpr_rightHandSide (e);
			if (e.getExpressionKind () != Expression.COMPARISON_EXPR || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_AndExpr (e)) {
			Expression lhs = tom_get_slot_AndExpr_lhs (e);
			Expression rhs = tom_get_slot_AndExpr_rhs (e);
			if (e.getExpressionKind () != Expression.COMPARISON_EXPR || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_ComparisonExpr (e)) {
			Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide (e);
			if (e.getExpressionKind () != Expression.COMPARISON_EXPR || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_MultiplicativeExpr (e)) {
			Expression lhs = tom_get_slot_MultiplicativeExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_MultiplicativeExpr_rightHandSide (e);
			if (e.getExpressionKind () != Expression.COMPARISON_EXPR || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_OrExpr (e)) {
			Expression lhs = tom_get_slot_OrExpr_leftHandSide (e);
			Expression rhs = tom_get_slot_OrExpr_rightHandSide (e);
			if (e.getExpressionKind () != Expression.COMPARISON_EXPR || ((ComparisonExpr) e).isValueComparison ()) {
				return tom_make_AndExpr (tom_make_FnExists (lhs), tom_make_FnExists (rhs));
			}
		}

		if (tom_is_fun_sym_FLWORExpr (e)) {
			ExpressionList vars = tom_get_slot_FLWORExpr_vars (e);
			Expression where = tom_get_slot_FLWORExpr_whereExpr (e);
			Expression orderBy = tom_get_slot_FLWORExpr_orderby (e);
			Expression ret = tom_get_slot_FLWORExpr_returnExpr (e);
			if (tom_is_fun_sym_ExpressionList (vars)) {
				// exists(for $v in 0 where W return R)
				if (!tom_is_empty_ExpressionList_jtExpressionList (vars)) {
					Expression first = tom_get_head_ExpressionList_jtExpressionList (vars);
					ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList (vars);
					if (tom_is_fun_sym_ForVar (first)) {
						Expression in = tom_get_slot_ForVar_expr (first);
						// This applies only to a single for variable bound to the literal 0. If
						// the return quantifier is neither 1 nor 3, only the where clause decides.
						if (tom_is_fun_sym_LiteralInteger (in)
						    && tom_terms_equal_String ("0", tom_get_slot_LiteralInteger_value (in))
						    && tom_is_empty_ExpressionList_jtExpressionList (rest)) {
							int retQuantifier = nvu.exprQuantifier (ret);
							if (retQuantifier != 1 && retQuantifier != 3) {
								return tom_make_FnBoolean (where);
							}
							return tom_make_AndExpr (where, tom_make_FnExists (ret));
						}
					}
				}

				// move the return expression into the where clause
				if (ret.getExpressionKind () != Expression.LITERAL) {
					Expression retExists = tom_make_FnExists (ret);
					Expression newWhere;
					if (where != null) {
						newWhere = tom_make_AndExpr (where, retExists);
					} else {
						newWhere = retExists;
					}
					((FLWORExpr) e).setOrderByClause (null);
					((FLWORExpr) e).setWhereClause (newWhere);
					((FLWORExpr) e).setReturnExpression (tom_make_LiteralInteger ("0"));
					// The cached type no longer matches the new return expression, so it is
					// cleared.
					e.setXQType (null);
					// The flag marks the rewritten FLWOR. The call is then returned for another
					// pass.
					e.setTryNormalization (true);
					f.getArguments ().set (0, e);
					return f;
				}
				// ordering does not change existence
				if (orderBy != null) {
					((FLWORExpr) e).setOrderByClause (null);
					f.getArguments ().set (0, e);
					return f;
				}
				Expression rewritten = nvu.evalExistsOnXmlqueryFlwor (f);
				if (rewritten != null) {
					return rewritten;
				}
			}
		}

		if (tom_is_fun_sym_CompTextConstructor (e)) {
			Expression content = tom_get_slot_CompTextConstructor_expression (e);
			if (content == null) {
				return tom_make_FnFalse ();
			}
			int contentQuantifier = nvu.exprQuantifier (content);
			// true if the content may produce an empty string
			boolean needsLengthCheck = false;
			if (nvu.isString (content)) {
				needsLengthCheck = true;
				// A non-empty literal can never produce "", so no length check is needed.
				if (content.getExpressionKind () == Expression.LITERAL
				    && ((Literal) content).getCharacters ().length () != 0) {
					needsLengthCheck = false;
				}
			}
			// Quantifier 0 or 2 without a length check makes the result true, as the final return
			// shows.
			if (contentQuantifier != 0 && contentQuantifier != 2 || needsLengthCheck) {
				untypedCheck:
				{
					if (!needsLengthCheck && nvu.isXdtUntypedAtomic (content)) {
						if (tom_is_fun_sym_SaI2av (content)) {
							Expression arg = tom_get_slot_SaI2av_arg (content);
							if (arg != null) {
								if (tom_is_fun_sym_Expr (arg)) {
									ExpressionList sequence = tom_get_slot_Expr_sequence (arg);
									if (sequence != null && tom_is_fun_sym_ExpressionList (sequence)) {
										for (ExpressionList rest = sequence;
										     !tom_is_empty_ExpressionList_jtExpressionList (rest);
										     rest = tom_get_tail_ExpressionList_jtExpressionList (rest)) {
											Expression item = tom_get_head_ExpressionList_jtExpressionList (rest);
											if (item != null) {
												if (tom_is_fun_sym_CompTextConstructor (item)) {
													Expression text = tom_get_slot_CompTextConstructor_expression (item);
													if (tom_is_fun_sym_LiteralString (text)
													    && tom_terms_equal_String ("", tom_get_slot_LiteralString_value (text))) {
														continue;
													}
												}
												if (!nvu.isString (item)) {
													break untypedCheck;
												}
											}
										}
									}
									needsLengthCheck = true;
								}
								needsLengthCheck = nvu.isString (arg);
							}
						}
						needsLengthCheck = true;
					}
				}
				if (!needsLengthCheck) {
					return tom_make_FnExists (content);
				}
				// A top-level text constructor needs only exists, without the length test.
				if (isTopLevelText ((CompTextConstructor) e)) {
					return tom_make_FnExists (content);
				}
				// The content appears twice here, so the length test works on a clone.
				return tom_make_AndExpr (tom_make_FnExists (content),
							 tom_make_ComparisonExpr (tom_make_FnStringLength (cloneAndMakeUnique (content)),
										  301, tom_make_LiteralInteger ("0")));
			}
			return tom_make_FnTrue ();
		}

		// exists(if (C) then T else E) -> (C and exists(T)) or (not(C) and exists(E))
		if (tom_is_fun_sym_IfExpr (e)) {
			Expression condition = tom_get_slot_IfExpr_ifExpression (e);
			Expression thenExpr = tom_get_slot_IfExpr_thenExpression (e);
			Expression elseExpr = tom_get_slot_IfExpr_elseExpression (e);
			// The condition appears in both branches, so the negated copy is a clone.
			return tom_make_OrExpr (tom_make_AndExpr (condition, tom_make_FnExists (thenExpr)),
						tom_make_AndExpr (tom_make_FnNot (cloneAndMakeUnique (condition)),
								  tom_make_FnExists (elseExpr)));
		}

		return null;
	}




	// walks up the ancestors until an element/document constructor (not top level)
	// or an I2av/I2n call (top level) is found
	private boolean isTopLevelText(CompTextConstructor expression) {
		Expression parent = expression;

		// When a normalization context is set, the walk starts from the expression that context
		// refers to instead of the text constructor itself.
		if (expression.getNormalizationContext() != null)
			parent = ((ExprId) expression.getNormalizationContext()).getExpression();

		while (parent != null) {
			Expression tmp = parent;

			if (tom_is_fun_sym_CompElemConstructor(tmp)) { tom_get_slot_CompElemConstructor_name(tmp); tom_get_slot_CompElemConstructor_expression(tmp); if (1 == 1) {
				return false;
			}}
			if (tom_is_fun_sym_CompDocConstructor(tmp)) { tom_get_slot_CompDocConstructor_expression(tmp); if (1 == 1) {
				return false;
			}}
			if (tom_is_fun_sym_SaI2av(tmp)) { tom_get_slot_SaI2av_arg(tmp); if (1 == 1) {
				return true;
			}}
			if (tom_is_fun_sym_SaI2n(tmp)) { tom_get_slot_SaI2n_arg(tmp); if (1 == 1) {
				return true;
			}}

			parent = parent.getParent();
		}
		// Reaching the root without meeting any of these constructors or calls counts as top
		// level.
		return true;
	}

	private Expression evalMax(FunctionCall e) throws XQueryException {
		// the arguments are aggregated as xs:double
		return evalAgg(e, new AtomicType( new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), true);
	}

	private Expression evalMin(FunctionCall e) throws XQueryException {
		// the arguments are aggregated as xs:double
		return evalAgg(e, new AtomicType( new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), true);
	}

	// fn:namespace-uri($x)
	// If $x is an element node or an attribute node, then
	// fn:namespace-uri($x) is equivalent to
	// let $name := fn:node-name($x) return
	// if (empty($name)) then xs:anyURI("") else fn:namespace-uri-from-QName($name)
	private Expression evalNamespaceURI(FunctionCall fc) throws XQueryException
	{
		ExpressionList arguments = fc.getArguments();
		if ( arguments == null || arguments.size() == 0 ) return null;

		// A successful push into the SaXmlQuery wins over every rewrite below, and its result is
		// typed as xs:string.
		Expression httpEnvVar = this.nvu.pushInSaXmlQuery(fc, false);
		if (httpEnvVar != null)
			return tom_make_XsString(httpEnvVar);

		Expression expr = arguments.get(0);
		// Keep the argument's current parent. It is put back at the end when no rewrite applies,
		// so an unchanged call leaves its argument attached as before.
		Expression args = expr.getParent();
		FunctionCall newFc = (FunctionCall) tom_make_FnNodeName(expr);
		Expression newExpr = evalNodeName(newFc);
		if ( newExpr != null ) {
			Expression e = newExpr;

			// a literal or empty node name gives an empty text node
			if ( tom_is_fun_sym_Literal(e) || tom_is_fun_sym_EmptyExpr(e) ) {
				return tom_make_CompTextConstructor(tom_make_EmptyExpr());
			}

			// fn:QName($uri, $name) gives $uri
			if ( tom_is_fun_sym_FnQName(e) ) {

				// An empty URI argument becomes the empty string literal.
				if ( tom_is_fun_sym_EmptyExpr(tom_get_slot_FnQName_arg1(e)) && (1 == 1) ) {
					return tom_make_LiteralString("");
				}

				if ( !tom_is_fun_sym_EmptyExpr(tom_get_slot_FnQName_arg1(e)) && (1 == 1) ) {
					Expression arg1 = tom_get_slot_FnQName_arg1(e);
					return arg1;
				}
			}

			// push the namespace URI into the return expression of a FLWOR expr
			if ( tom_is_fun_sym_FLWORExpr(e) ) {
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(e);

				if ( // the return expression is fn:QName($uri, $name): return $uri instead
						tom_is_fun_sym_FnQName(returnExpr) && (1 == 1) ) {
					FLWORExpr root = ((FLWORExpr)e);
					root.setReturnExpression( tom_get_slot_FnQName_arg1(returnExpr) );
					return root;
				}

				if ( 1 == 1 ) {
					// An empty return expression replaces the whole FLWOR, so the result is that
					// empty expression and not the FLWOR.
					if ( isEmpty( returnExpr ) )
						return returnExpr;

					// change return expression to fn:namespace-uri(element {return} {}) and wrap the FLWOR in I2AV
					FLWORExpr root = ((FLWORExpr)e);
					root.setReturnExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor(returnExpr,
									tom_make_EmptyExpr())));
					// The I2AV function is looked up in the static context, so staticContext must
					// be set before this path runs.
					return FunctionDecl.createFunctionCall( staticContext.getFunction( SqlConstants.QN_I2AV ), tom_cons_list_ExpressionList(root, tom_empty_list_ExpressionList()) );
				}
			}

			// if (A) then fn:QName($u1, $n1) else fn:QName($u2, $n2) -> if (A) then $u1 else $u2
			if ( tom_is_fun_sym_IfExpr(e) ) {
				Expression thenExpression = tom_get_slot_IfExpr_thenExpression(e);
				Expression elseExpression = tom_get_slot_IfExpr_elseExpression(e);

				if ( tom_is_fun_sym_FnQName(thenExpression)
					&& tom_is_fun_sym_FnQName(elseExpression)
					&& (1 == 1) ) {
					Expression thenArg = tom_get_slot_FnQName_arg1(thenExpression);
					Expression elseArg = tom_get_slot_FnQName_arg1(elseExpression);
					IfExpr root = ((IfExpr)e);
					root.setThenExpression( thenArg );
					root.setElseExpression( elseArg );
					return root;
				}
			}

			// This general IfExpr case matches any conditional. It must stay after the case where
			// both branches are fn:QName, or that shortcut would never be reached.
			if ( tom_is_fun_sym_IfExpr(e) ) {
				tom_get_slot_IfExpr_ifExpression(e);
				Expression thenExpression = tom_get_slot_IfExpr_thenExpression(e);
				Expression elseExpression = tom_get_slot_IfExpr_elseExpression(e);
				if ( 1 == 1 ) {
					IfExpr root = ((IfExpr)e);

					// if (A) then x else y -> if (A) then fn:namespace-uri(element {x} {}) else fn:namespace-uri(element {y} {})
					Expression thenPlainExpr = thenExpression;
					Expression elsePlainExpr = elseExpression;
					root.setThenExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor( thenPlainExpr, tom_make_EmptyExpr())));
					root.setElseExpression(tom_make_FnNamespaceURI(tom_make_CompElemConstructor( elsePlainExpr, tom_make_EmptyExpr())));
					return root;
				}
			}

			// apply the same rewriting to each item of a sequence
			if ( tom_is_fun_sym_Expr(e) ) {
				ExpressionList sequence = tom_get_slot_Expr_sequence(e);
				if ( 1 == 1 ) {

					DefaultExpressionList l = new DefaultExpressionList();
					if ( sequence != null && tom_is_fun_sym_ExpressionList(sequence) ) {
						for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
							Expression x = tom_get_head_ExpressionList_jtExpressionList(rest);
							// Null items are dropped from the rebuilt sequence.
							if ( x == null )
								continue;

							if ( tom_is_fun_sym_FnQName(x) ) {
								l.add( tom_get_slot_FnQName_arg1(x) );
								continue;
							}

							// Items that are not fn:QName get the general form
							// fn:namespace-uri(element {x} {}).
							l.add( tom_make_FnNamespaceURI( tom_make_CompElemConstructor( x, tom_make_EmptyExpr())));
						}
					}
					return tom_make_Expr(l);
				}
			}

			// push the node name call into the SaXmlQuery
			if ( tom_is_fun_sym_SaXmlQuery(e) ) {
				if ( 1 == 1 ) {

					FunctionCall fc2 = NormalizeVisitorUtil.newFc(50145, e);
					Expression httpEnvVar2 = this.nvu.pushInSaXmlQuery(fc2, false);
					if (httpEnvVar2 != null)
						return tom_make_XsString(httpEnvVar2);

					if ( !$assertionsOff ) // pushInSaXmlQuery is expected to succeed here
						throw new AssertionError("should be pushed??");

					return fc2;
				}
			}
		}

		// Reached only when no rewrite applied. This undoes any reparenting done while building
		// the fn:node-name call.
		expr.setParent( args );
		return null;
	}

	// fn:namespace-uri-from-QName($P)
	private Expression evalNamespaceURIFromQName(FunctionCall fc) throws XQueryException
	{
		// Only the first argument is read. Its parent is saved here and put back if the delegated
		// rewrite gives nothing.
		Expression args = fc.getArguments().get(0).getParent();

		// evaluate fn:namespace-uri(element {$P} {})
		FunctionCall newFc = (FunctionCall) tom_make_FnNamespaceURI( tom_make_CompElemConstructor( fc.getArguments().get(0), tom_make_EmptyExpr() ));
		// The QName becomes the name of an empty element, so the fn:namespace-uri rules decide the
		// result.
		Expression newExpr = evalNamespaceURI( newFc );
		if ( newExpr == null ) {
			fc.getArguments().get(0).setParent( args );
		}
		return newExpr;
	}

	private Expression evalName(FunctionCall e) throws XQueryException
	{
		ExpressionList arguments = e.getArguments();
		if ( arguments == null || arguments.size() == 0 ) return null;

		Expression expr = arguments.get(0);
		Expression httpEnvVar = nvu.pushInSaXmlQuery(e, false);
		if (httpEnvVar != null)
			return tom_make_XsString(httpEnvVar);

		if ( expr != null ) {
			Expression tmp = expr;

			// expression kind 55 is a QName, 77 a computed NCName
			if ( tom_is_fun_sym_CompElemConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompElemConstructor_name(tmp);
				tom_get_slot_CompElemConstructor_expression(tmp);
				if ( 1 == 1 ) {
					// The lexical name is built from the QName parts. For example, prefix "x" and
					// local part "a" give "x:a", while a null or empty prefix gives just "a".
					if ( tmp2.getExpressionKind() == Expression.QNAME ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == Expression.COMP_NCNAME )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					// A name that is neither a QName nor a computed NCName is only known at run
					// time, so it is cast to xs:string.
					return tom_make_XsString( tmp2 );
				}
			}

			if ( tom_is_fun_sym_CompAttrConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompAttrConstructor_name(tmp);
				tom_get_slot_CompAttrConstructor_expression(tmp);
				if ( 1 == 1 ) {
					if ( tmp2.getExpressionKind() == Expression.QNAME ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == Expression.COMP_NCNAME )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					return tom_make_XsString( tmp2 );
				}
			}

			if ( tom_is_fun_sym_CompPIConstructor(tmp) ) {
				Expression tmp2 = tom_get_slot_CompPIConstructor_target(tmp);
				tom_get_slot_CompPIConstructor_characters(tmp);
				if ( 1 == 1 ) {
					if ( tmp2.getExpressionKind() == Expression.QNAME ) {
						QName name = (QName) tmp2;
						String localPart = name.getLocalPart();
						String prefix = name.getPrefix();
						if ( prefix != null && prefix.length() > 0 )
							return tom_make_LiteralString( prefix + ":" + localPart );
						return tom_make_LiteralString( localPart );
					}
					if ( tmp2.getExpressionKind() == Expression.COMP_NCNAME )
						return tom_make_LiteralString(((CompNCName)tmp2).getName() );
					return tom_make_XsString( tmp2 );
				}
			}

			// Document, text and comment constructors and the empty expression have no name, so
			// fn:name gives "".
			if ( tom_is_fun_sym_CompDocConstructor(tmp) ) {
				tom_get_slot_CompDocConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if ( tom_is_fun_sym_CompTextConstructor(tmp) ) {
				tom_get_slot_CompTextConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if ( tom_is_fun_sym_CompCommentConstructor(tmp) ) {
				tom_get_slot_CompCommentConstructor_expression(tmp);
				if ( 1 == 1 ) {
					return tom_make_LiteralString("");
				}
			}

			if (tom_is_fun_sym_EmptyExpr(tmp) && (1 == 1)) {
				return tom_make_LiteralString("");
			}

			if ( tom_is_fun_sym_FLWORExpr(tmp) ) {
				tom_get_slot_FLWORExpr_vars(tmp);
				tom_get_slot_FLWORExpr_whereExpr(tmp);
				tom_get_slot_FLWORExpr_orderby(tmp);
				Expression d = tom_get_slot_FLWORExpr_returnExpr(tmp);
				if (1 == 1) {
					// apply fn:name to the return expression
					FLWORExpr root = ((FLWORExpr)expr);
					// The result type is cleared because the return expression now yields a name
					// string instead of the original items.
					root.setReturnExpression( tom_make_FnName(d) );
					root.setXQType( null );
					return root;
				}
			}

			if ( tom_is_fun_sym_IfExpr(tmp) ) {
				tom_get_slot_IfExpr_ifExpression(tmp);
				Expression g = tom_get_slot_IfExpr_thenExpression(tmp);
				Expression h = tom_get_slot_IfExpr_elseExpression(tmp);
				if (1 == 1) {
					// apply fn:name to both branches
					IfExpr root = ((IfExpr)expr);
					root.setThenExpression( tom_make_FnName(g) );
					root.setElseExpression( tom_make_FnName(h) );
					return root;
				}
			}

			// fn:name is applied to every item. Unlike the namespace-uri rewrite, null items are
			// not skipped here.
			if ( tom_is_fun_sym_Expr(tmp) ) {
				ExpressionList sequence = tom_get_slot_Expr_sequence(tmp);
				if ( 1 == 1 ) {

					DefaultExpressionList l = new DefaultExpressionList();
					if ( sequence != null && tom_is_fun_sym_ExpressionList(sequence) ) {
						for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
							l.add( tom_make_FnName( tom_get_head_ExpressionList_jtExpressionList(rest) ));
						}
					}
					return tom_make_Expr(l);
				}
			}
		}
		// Any other argument kind has no rewrite, and null tells the caller to keep the call
		// unchanged.
		return null;
	}



  /**
   * Normalizes a call of fn:node-name on a computed constructor, FLWOR,
   * if or sequence expression.
   *
   * @param fc    the fn:node-name call
   * @return      the normalized expression, or null if it cannot be normalized
   * @exception XQueryException  if normalization fails
   */
  private Expression evalNodeName(FunctionCall fc) throws XQueryException {
    ExpressionList args = fc.getArguments();
    // fn:node-name takes exactly one argument.
    if (!$assertionsOff && args.size() != 1) {
      throw new AssertionError();
    }
    Expression arg = args.get(0);
    // A rewrite from pushInSaXmlQuery takes precedence over every constructor-specific case below.
    Expression pinsq = nvu.pushInSaXmlQuery(fc, false);
    if (pinsq != null) {
      return pinsq;
    }
    if (arg instanceof Expression) {
      Expression term = arg;
      if (tom_is_fun_sym_CompElemConstructor(term)) {
        Expression name = tom_get_slot_CompElemConstructor_name(term);
        tom_get_slot_CompElemConstructor_expression(term);
        // QName
        if (name.getExpressionKind() == Expression.QNAME) {
          QName qn = (QName) name;
          String nuri = qn.getNamespaceURI();
          String url;
          if (nuri == null) {
            url = "";
          } else {
            url = nuri;
          }
          Expression pref = tom_make_LiteralString(url);
          String lname = qn.getLocalPart();
          String lname2;
          if (lname == null) {
            lname2 = "";
          } else {
            lname2 = lname;
          }
          String pname = qn.getPrefix();
          String pname2;
          if (pname == null) {
            pname2 = "";
          } else {
            pname2 = pname;
          }
          Expression namee = null;
          if (pname2 != null && pname2.length() > 0) {
            namee = tom_make_LiteralString(pname2 + ":" + lname2);
          } else {
            namee = tom_make_LiteralString(lname2);
          }
          return tom_make_FnQName(pref, namee);
        }
        // function call
        if (name.getExpressionKind() == Expression.FUNCTION_CALL && name instanceof Expression) {
          Expression term0 = name;
          if (tom_is_fun_sym_FnQName(term0)) {
            // A name already built by FnQName is returned unchanged.
            tom_get_slot_FnQName_arg1(term0);
            tom_get_slot_FnQName_arg2(term0);
            return name;
          }
          if (tom_is_fun_sym_XsQName(term0)) {
            Expression qnameArg = tom_get_slot_XsQName_arg(term0);
            if (tom_is_fun_sym_LiteralString(qnameArg)) {
              String arg0 = tom_get_slot_LiteralString_value(qnameArg);
              Expression arg0_2 = qnameArg;
              // Only a colon after at least one character counts as a prefix. "x:y" gives mid 1
              // and prefix "x", while ":y" or "y" resolve against the default namespace. The whole
              // literal, e.g. "x:y", stays as the second argument.
              int mid = arg0.indexOf(':');
              if (mid > 0) {
                String pln = arg0.substring(0, mid);
                String uri = resolvePrefix(
                    ((FunctionCall) name).getNsContext(),
                    pln
                    );
                // The prefix must resolve to a URI; this is checked only when assertions are
                // enabled.
                if (!$assertionsOff && uri == null) {
                  throw new AssertionError();
                }
                return tom_make_FnQName(
                    tom_make_LiteralString(uri),
                    arg0_2);
              }
              String uri2 = resolvePrefix(((FunctionCall) name).getNsContext(), null);
              if (!$assertionsOff && uri2 == null) {
                throw new AssertionError();
              }
              return tom_make_FnQName(tom_make_LiteralString(uri2), arg0_2);
            }
          }
          // A name computed by a FLWOR is handled by moving fn:node-name inside that FLWOR. The
          // constructor's name becomes the old return expression and its content is dropped. The
          // call becomes the new return, and the FLWOR goes back in as the first argument of the
          // name expression, which is then the result.
          if (tom_is_fun_sym_SaXmlQuery(term0)) {
            Expression flwork = tom_get_slot_SaXmlQuery_arg1(term0);
            FLWORExpr flwor = (FLWORExpr) flwork;
            // Only attribute (12) and element (15) constructors can be rewritten here. Any other
            // kind fails the assertion, or is left unchanged when assertions are off.
            switch (arg.getExpressionKind()) {
              case Expression.COMP_ATTR_CONSTRUCTOR:
                ((CompAttrConstructor) arg).setExpression(null);
                ((CompAttrConstructor) arg).setName(flwor.getReturnExpression());
                break;
              case Expression.COMP_ELEM_CONSTRUCTOR:
                ((CompElemConstructor) arg).setExpression(null);
                ((CompElemConstructor) arg).setName(flwor.getReturnExpression());
                break;
              default:
                if (!$assertionsOff) {
                  throw new AssertionError();
                }
                break;
            }
            args.set(0, arg);
            // This must follow setName, which reads the FLWOR's old return expression; reversing
            // the two lines would make the constructor's name the call itself.
            flwor.setReturnExpression(fc);
            ((FunctionCall) name).getArguments().set(0, flwor);
            return name;
          }
        }
        // These name kinds, and an empty kind-29 sequence, are returned as the result unchanged;
        // any other name leaves the call unnormalized.
        if (name.getExpressionKind() == Expression.IF_EXPR) {
          return name;
        }
        if (name.getExpressionKind() == Expression.FLWOR_EXPR) {
          return name;
        }
        if (name.getExpressionKind() == Expression.EXPR && ((Expr) name).isEmpty()) {
          return name;
        }
        return null;
      }
      if (tom_is_fun_sym_CompAttrConstructor(term)) {
        Expression name = tom_get_slot_CompAttrConstructor_name(term);
        tom_get_slot_CompAttrConstructor_expression(term);
        // QName
        if (name.getExpressionKind() == Expression.QNAME) {
          QName qn = (QName) name;
          String nuri = qn.getNamespaceURI();
          String url;
          if (nuri == null) {
            url = "";
          } else {
            url = nuri;
          }
          Expression pref = tom_make_LiteralString(url);
          String lname = qn.getLocalPart();
          String lname2;
          if (lname == null) {
            lname2 = "";
          } else {
            lname2 = lname;
          }
          String pname = qn.getPrefix();
          String pname2;
          if (pname == null) {
            pname2 = "";
          } else {
            pname2 = pname;
          }
          Expression namee = null;
          if (pname2 != null && pname2.length() > 0) {
            namee = tom_make_LiteralString(pname2 + ":" + lname2);
          } else {
            namee = tom_make_LiteralString(lname2);
          }
          return tom_make_FnQName(pref, namee);
        }
        // function call
        if (name.getExpressionKind() == Expression.FUNCTION_CALL && name instanceof Expression) {
          Expression term0 = name;
          if (tom_is_fun_sym_FnQName(term0)) {
            tom_get_slot_FnQName_arg1(term0);
            tom_get_slot_FnQName_arg2(term0);
            return name;
          }
          if (tom_is_fun_sym_XsQName(term0)) {
            Expression qnameArg = tom_get_slot_XsQName_arg(term0);
            if (tom_is_fun_sym_LiteralString(qnameArg)) {
              String arg0 = tom_get_slot_LiteralString_value(qnameArg);
              Expression arg0_2 = qnameArg;
              int mid = arg0.indexOf(':');
              if (mid > 0) {
                String pln = arg0.substring(0, mid);
                String uri = resolvePrefix(
                    ((FunctionCall) name).getNsContext(),
                    pln
                    );
                if (!$assertionsOff && uri == null) {
                  throw new AssertionError();
                }
                return tom_make_FnQName(
                    tom_make_LiteralString(uri),
                    arg0_2
                    );
              }
              String uri2 = resolvePrefix(
                  ((FunctionCall) name).getNsContext(),
                  null
                  );
              if (!$assertionsOff && uri2 == null) {
                throw new AssertionError();
              }
              return tom_make_FnQName(
                  tom_make_LiteralString(uri2),
                  arg0_2
                  );
            }
          }
          // Same rewrite as the element case: read the old FLWOR return before replacing it with
          // the call.
          if (tom_is_fun_sym_SaXmlQuery(term0)) {
            Expression flwork = tom_get_slot_SaXmlQuery_arg1(term0);
            FLWORExpr flwor = (FLWORExpr) flwork;
            switch (arg.getExpressionKind()) {
              case Expression.COMP_ATTR_CONSTRUCTOR:
                ((CompAttrConstructor) arg).setExpression(null);
                ((CompAttrConstructor) arg).setName(flwor.getReturnExpression());
                break;
              case Expression.COMP_ELEM_CONSTRUCTOR:
                ((CompElemConstructor) arg).setExpression(null);
                ((CompElemConstructor) arg).setName(flwor.getReturnExpression());
                break;
              default:
                if (!$assertionsOff) {
                  throw new AssertionError();
                }
                break;
            }
            args.set(0, arg);
            flwor.setReturnExpression(fc);
            ((FunctionCall) name).getArguments().set(0, flwor);
            return name;
          }
        }
        if (name.getExpressionKind() == Expression.IF_EXPR) {
          return name;
        }
        if (name.getExpressionKind() == Expression.FLWOR_EXPR) {
          return name;
        }
        if (name.getExpressionKind() == Expression.EXPR && ((Expr) name).isEmpty()) {
          return name;
        }
        return null;
      }
      // Processing-instruction names are always in no namespace, hence the empty URI. An NCName
      // target becomes a string literal; any other target expression is used directly as the local
      // part.
      if (tom_is_fun_sym_CompPIConstructor(term)) {
        Expression target = tom_get_slot_CompPIConstructor_target(term);
        tom_get_slot_CompPIConstructor_characters(term);
        if (target.getExpressionKind() == Expression.COMP_NCNAME) {
          CompNCName name = (CompNCName) target;
          return tom_make_FnQName(
              tom_make_LiteralString(""), /* default URI */
              tom_make_LiteralString(name.getName())
              );
        }
        return tom_make_FnQName(tom_make_LiteralString(""), /* default URI */
            target);
      }
      // Document, text and comment nodes have no name, so the result is the empty sequence.
      if (tom_is_fun_sym_CompDocConstructor(term)) {
        tom_get_slot_CompDocConstructor_expression(term);
        return tom_make_EmptyExpr();
      }
      if (tom_is_fun_sym_CompTextConstructor(term)) {
        tom_get_slot_CompTextConstructor_expression(term);
        return tom_make_EmptyExpr();
      }
      if (tom_is_fun_sym_CompCommentConstructor(term)) {
        tom_get_slot_CompCommentConstructor_expression(term);
        return tom_make_EmptyExpr();
      }
      if (tom_is_fun_sym_EmptyExpr(term)) {
        return tom_make_EmptyExpr();
      }
      // Pushes fn:node-name into the return clause. The stored type described the old return, so
      // it is cleared and the FLWOR is marked for another normalization pass.
      if (tom_is_fun_sym_FLWORExpr(term)) {
        tom_get_slot_FLWORExpr_vars(term);
        tom_get_slot_FLWORExpr_whereExpr(term);
        tom_get_slot_FLWORExpr_orderby(term);
        Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(term);
        FLWORExpr flwor = (FLWORExpr) arg;
        flwor.setReturnExpression(
            tom_make_FnNodeName(returnExpr));
        flwor.setXQType(null);
        flwor.setTryNormalization(true);
        return flwor;
      }
      // Both branches get fn:node-name; the condition is left as it is.
      if (tom_is_fun_sym_IfExpr(term)) {
        tom_get_slot_IfExpr_ifExpression(term);
        Expression thenExpression = tom_get_slot_IfExpr_thenExpression(term);
        Expression elseExpression = tom_get_slot_IfExpr_elseExpression(term);
        IfExpr ifExpr = (IfExpr) arg;
        ifExpr.setThenExpression(
            tom_make_FnNodeName(thenExpression));
        ifExpr.setElseExpression(
            tom_make_FnNodeName(elseExpression));
        ifExpr.setXQType(null);
        ifExpr.setTryNormalization(true);
        return ifExpr;
      }
      // Distributes fn:node-name over each item of the sequence into a new list, so an empty
      // sequence yields an empty result.
      if (tom_is_fun_sym_Expr(term)) {
        ExpressionList sequence = tom_get_slot_Expr_sequence(term);
        DefaultExpressionList list = new DefaultExpressionList();
        if (sequence instanceof ExpressionList && tom_is_fun_sym_ExpressionList(sequence)) {
          // apply fn:node-name to every item of the sequence
          for (ExpressionList rest = sequence;
               !tom_is_empty_ExpressionList_jtExpressionList(rest);
               rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
            list.add(
                tom_make_FnNodeName(tom_get_head_ExpressionList_jtExpressionList(rest)));
          }
        }
        return tom_make_Expr(list);
      }
    }

    // Any other argument is left for other rules by reporting no normalization.
    return null;
  }

  /**
   * Computes the local name of the QName given as the call's argument.
   *
   * @param fc     the function call
   * @return       the normalized expression, or null if it cannot be normalized
   * @exception    XQueryException  if normalization fails
   */
  private Expression evalLocalNameFromQName(FunctionCall fc) throws XQueryException {

    // An empty argument yields the empty sequence.
    if (isEmpty(fc.getArguments().get(0))) {
      Expr res = new Expr();
      return  res;
    }
    // Saved because wrapping the argument in a constructor changes its parent.
    Expression parent = fc.getArguments().get(0).getParent();
    // Wraps the QName as the name of an empty element constructor so the constructor handling in
    // evalLocalName computes the local name. On success the wrapper stays the argument's parent.
    FunctionCall f1 =
              (FunctionCall)
tom_make_FnLocalName(
              tom_make_CompElemConstructor(fc.getArguments().get(0),
                      tom_make_EmptyExpr()
                      )
              );

    Expression l = evalLocalName(f1);
    if (l == null) {
      // restore the parent changed by wrapping the argument
      fc.getArguments().get(0).setParent(parent);
    }
    return l;
  }



	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalLocalName(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (args == null || args.size() == 0) return null;
		Expression e;
		// The XMLQUERY push-in is tried before the single-argument assertion; its result is
		// wrapped in xs:string.
		e = nvu.pushInSaXmlQuery(expr, false);
		if (e != null) return tom_make_XsString(e);
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		boolean matched;
		if (arg1 instanceof Expression && tom_is_fun_sym_CompElemConstructor(arg1)) {
			Expression arg1Name = tom_get_slot_CompElemConstructor_name(arg1);
			tom_get_slot_CompElemConstructor_expression(arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg1Name.getExpressionKind() == Expression.QNAME) {
					String localName = ((QName) arg1Name).getLocalPart();
					// A null local part becomes the empty string, never a null literal.
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg1Name.getExpressionKind() == Expression.COMP_NCNAME) {
					String tn = ((CompNCName) arg1Name).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg1Name.getExpressionKind() == Expression.FUNCTION_CALL && arg1Name instanceof Expression) {
					Expression arg1NameExpr = arg1Name;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								// A literal "p:item" becomes "item". A colon at position 0, or no
								// colon, keeps the original literal node unchanged.
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						// Names from fn:node-name or a variable are left unrewritten (null).
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							// The lexical name from fn:QName's second argument appears three
							// times. The condition and then-branch get clones and the else-branch
							// keeps the original, so no node is shared. At run time "p:x" gives
							// "x" and "x" stays "x".
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1Name), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1Name), tom_make_LiteralString(":")), arg1Name);
					}
				}
				// Constructor names of any other expression kind are not rewritten.
				return null;
			}
		}
		Expression arg2;
		if (arg1 instanceof Expression && tom_is_fun_sym_CompAttrConstructor(arg1)) {
			arg2 = tom_get_slot_CompAttrConstructor_name(arg1);
			tom_get_slot_CompAttrConstructor_expression(arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg2.getExpressionKind() == Expression.QNAME) {
					String localName = ((QName) arg2).getLocalPart();
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg2.getExpressionKind() == Expression.COMP_NCNAME) {
					String tn = ((CompNCName) arg2).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg2.getExpressionKind() == Expression.FUNCTION_CALL && arg2 instanceof Expression) {
					Expression arg1NameExpr = arg2;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), arg2);
					}
				}
				return null;
			}
		}
		// Processing-instruction targets follow the same rules as element and attribute names.
		if (arg1 instanceof Expression && tom_is_fun_sym_CompPIConstructor(arg1)) {
			arg2 = tom_get_slot_CompPIConstructor_target(arg1);
			tom_get_slot_CompPIConstructor_characters(arg1);
			matched = true;
			if (matched) {
				// expression kind 55: QName
				if (arg2.getExpressionKind() == Expression.QNAME) {
					String localName = ((QName) arg2).getLocalPart();
					if (localName == null) localName = "";
					return tom_make_LiteralString(localName);
				}
				// expression kind 77: CompNCName
				if (arg2.getExpressionKind() == Expression.COMP_NCNAME) {
					String tn = ((CompNCName) arg2).getName();
					return tom_make_LiteralString(tn);
				}
				// computed name; we are looking at the constructor name, not at fn:local-name()
				if (arg2.getExpressionKind() == Expression.FUNCTION_CALL && arg2 instanceof Expression) {
					Expression arg1NameExpr = arg2;
					if (tom_is_fun_sym_XsQName(arg1NameExpr)) {
						Expression arg1Expression2 = tom_get_slot_XsQName_arg(arg1NameExpr);
						if (tom_is_fun_sym_LiteralString(arg1Expression2)) {
							String tstr = tom_get_slot_LiteralString_value(arg1Expression2);
							matched = true;
							if (matched) {
								int i = tstr.indexOf(':');
								if (i > 0) { return tom_make_LiteralString(tstr.substring(i + 1)); }
								return arg1Expression2;
							}
						}
					}
					if (tom_is_fun_sym_FnNodeName(arg1NameExpr)) {
						tom_get_slot_FnNodeName_arg(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_VarName(arg1NameExpr)) {
						tom_get_slot_VarName_name(arg1NameExpr);
						matched = true;
						if (matched) return null;
					}
					if (tom_is_fun_sym_FunctionCall(arg1NameExpr)) {
						tom_get_slot_FunctionCall_name(arg1NameExpr);
						tom_get_slot_FunctionCall_args(arg1NameExpr);
						matched = true;
						// user-defined function outside the sa namespace
						if (matched && ((FunctionCall) arg1NameExpr).getBuiltInFunction() == -1
								&& !((FunctionCall) arg1NameExpr).getName().getNamespaceURI().equals(sa_uri)) {
							return null;
						}
					}
					if (tom_is_fun_sym_FnQName(arg1NameExpr)) {
						tom_get_slot_FnQName_arg1(arg1NameExpr);
						Expression arg1NameExpr2Arg2 = tom_get_slot_FnQName_arg2(arg1NameExpr);
						matched = true;
						if (matched) {
							return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg1NameExpr2Arg2), tom_make_LiteralString(":")), arg1NameExpr2Arg2);
						}
					}
					// any other name expression: strip a prefix at run time
					if (matched) {
						return tom_make_IfExpr(tom_make_FnContains(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), tom_make_FnSubStringAfter(cloneAndMakeUnique(arg2), tom_make_LiteralString(":")), arg2);
					}
				}
				return null;
			}
		}
		// nodes without a name and the empty sequence give the empty string
		if (arg1 instanceof Expression && tom_is_fun_sym_CompDocConstructor(arg1)) {
			tom_get_slot_CompDocConstructor_expression(arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_CompTextConstructor(arg1)) {
			tom_get_slot_CompTextConstructor_expression(arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_CompCommentConstructor(arg1)) {
			tom_get_slot_CompCommentConstructor_expression(arg1);
			return tom_make_LiteralString("");
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_EmptyExpr(arg1)) {
			return tom_make_LiteralString("");
		}
		// handle FLWORExpr, where arg1 is FLWORExpr, wrap fn:local-name around the return expression
		if (arg1 instanceof Expression && tom_is_fun_sym_FLWORExpr(arg1)) {
			tom_get_slot_FLWORExpr_vars(arg1);
			tom_get_slot_FLWORExpr_whereExpr(arg1);
			tom_get_slot_FLWORExpr_orderby(arg1);
			Expression arg1ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(arg1);
			// The FLWOR is changed in place and returned, not copied. Its cached type must be
			// cleared because the return type changes.
			FLWORExpr f = (FLWORExpr)arg1;
			f.setReturnExpression(tom_make_FnLocalName(arg1ReturnExpr));

			// when changing an expression make sure to clear the
			// saved type
			f.setXQType(null);
			f.setTryNormalization(true);
			return f;
		}

		// handle IfExpr, where arg1 is conditional, wrap fn:local-name around both branches
		if (arg1 instanceof Expression && tom_is_fun_sym_IfExpr(arg1)) {
			tom_get_slot_IfExpr_ifExpression(arg1);
			Expression arg1ThenExpr = tom_get_slot_IfExpr_thenExpression(arg1);
			Expression arg1ElseExpr = tom_get_slot_IfExpr_elseExpression(arg1);
			((IfExpr)arg1).setThenExpression(tom_make_FnLocalName(arg1ThenExpr));
			((IfExpr)arg1).setElseExpression(tom_make_FnLocalName(arg1ElseExpr));
			// Only the branches are wrapped; the condition is kept as is, and the node is mutated
			// in place.
			arg1.setXQType(null);
			arg1.setTryNormalization(true);
			return arg1;
		}

		// within a sequence build fn:local-name expressions around each element
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr(arg1)) {
			ExpressionList arg1Seq = tom_get_slot_Expr_sequence(arg1);
			// copy exp sequence
			DefaultExpressionList expList = new DefaultExpressionList();
			if (arg1Seq instanceof ExpressionList && tom_is_fun_sym_ExpressionList(arg1Seq)) {
				ExpressionList arg1SeqTmp = arg1Seq;
				while (!tom_is_empty_ExpressionList_jtExpressionList(arg1SeqTmp)) {
					ExpressionList arg1SeqExpressionList = arg1SeqTmp;
					Expression arg1SeqExpr = tom_get_head_ExpressionList_jtExpressionList(arg1SeqExpressionList);
					arg1SeqTmp = tom_get_tail_ExpressionList_jtExpressionList(arg1SeqExpressionList);
					// call fn:local-name on each expression
					expList.add(tom_make_FnLocalName(arg1SeqExpr));
				}
			}

			//return the new expression
			return tom_make_Expr(expList);
		}
		return null;
	}

	/**
	 * normalize fn:not(fn:false) -> fn:true
	 * normalize fn:not(fn:true) -> fn:false
	 * normalize fn:not(()) -> fn:true
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalNot(FunctionCall expr) throws XQueryException {
		// fn:not() always has exactly one argument
		assert expr.hasArguments() && expr.getArguments().size() == 1;
		Expression param = expr.getArguments().get(0);
		// An XMLQUERY argument first tries to absorb the whole fn:not call; only if that fails are
		// the rules below applied.
		if (nvu.isXMLQuery(param)) {
			Expression rewrittenExpr = nvu.pushInSaXmlQuery(expr, true);
			if (rewrittenExpr != null) return rewrittenExpr;
		}
		if (param instanceof Expression) {
			Expression paramExpr = param;
			// fn:not(fn:false)
			if (tom_is_fun_sym_FnFalse(paramExpr)) {
				return tom_make_FnTrue();
			}
			// fn:not(fn:true)
			if (tom_is_fun_sym_FnTrue(paramExpr)) {
				return tom_make_FnFalse();
			}
			// fn:not(())
			if (tom_is_fun_sym_EmptyExpr(paramExpr)) {
				return tom_make_FnTrue();
			}
			// single-argument call of built-in function 50150
			if (tom_is_fun_sym_FunctionCall(paramExpr)) {
				tom_get_slot_FunctionCall_name(paramExpr);
				ExpressionList paramArgs = tom_get_slot_FunctionCall_args(paramExpr);
				if (tom_is_fun_sym_ExpressionList(paramArgs)) {
					ExpressionList paramExpressionList = paramArgs;
					// Exactly one argument: the list is non-empty and its tail is empty.
					if (!tom_is_empty_ExpressionList_jtExpressionList(paramExpressionList)
							&& tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(paramExpressionList))) {
						ExpressionList paramArgs1 = paramExpressionList;
						if (((FunctionCall) paramExpr).getBuiltInFunction() == BuiltInFunctions.FN_NOT) {
							Expression innerExpr;
							// we should only have one argument
							assert paramArgs1 != null && paramArgs1.size() == 1;
							innerExpr = paramArgs1.get(0);

							// For built-in 50150 the whole fn:not call is replaced, either by the
							// effective-boolean form of the inner argument or by that argument
							// itself.
							Expression xquery = effectiveBoolean(innerExpr, false, true);
							if (xquery != null) return xquery;
							return innerExpr;
						}
					}
				}
			}
			// fn:not(exp)
			Expression xquery = effectiveBoolean(param, false, false);
			if (xquery != null) {
				expr.getArguments().set(0, xquery);
				return expr;
			}

			return null;
		}
		// Reached only when the argument is null, since a non-null param is always an Expression.
		assert false;
		return null;
	}

	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalNumber(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (args == null || args.size() == 0) return null;
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		Expression returnExpr;
		if (arg1 instanceof Expression && tom_is_fun_sym_FLWORExpr(arg1)) {
			tom_get_slot_FLWORExpr_vars(arg1);
			tom_get_slot_FLWORExpr_whereExpr(arg1);
			tom_get_slot_FLWORExpr_orderby(arg1);
			returnExpr = tom_get_slot_FLWORExpr_returnExpr(arg1);
			// The FLWOR is returned as is when its return type is already xs:double; otherwise its
			// return expression is wrapped in place. The result is never an fn:number call.
			XQType pt = nvu.getExprType(returnExpr);
			if (pt != null && pt.isXsDouble()) {
				return arg1;
			}
			// wrap the return expression in xs:double
			((FLWORExpr) arg1).setReturnExpression(tom_make_XsDouble(returnExpr));
			return arg1;
		}
		boolean changed;
		ExpressionList arg2;
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr(arg1)) {
			arg2 = tom_get_slot_Expr_sequence(arg1);
			// changed records whether any element was wrapped. If none was, the original
			// expression is returned and expList is dropped.
			changed = false;
			DefaultExpressionList expList = new DefaultExpressionList();
			if (arg2 instanceof ExpressionList && tom_is_fun_sym_ExpressionList(arg2)) {
				ExpressionList arg2Tmp = arg2;
				while (!tom_is_empty_ExpressionList_jtExpressionList(arg2Tmp)) {
					ExpressionList arg2ExpressionList = arg2Tmp;
					Expression argSeqExpr = tom_get_head_ExpressionList_jtExpressionList(arg2ExpressionList);
					arg2Tmp = tom_get_tail_ExpressionList_jtExpressionList(arg2ExpressionList);
					// if it is already xs:double it is added unchanged
					XQType pt = nvu.getExprType(argSeqExpr);
					if (pt != null && pt.isXsDouble()) {
						expList.add(argSeqExpr);
					} else {
						// wrap xs:double around the expression
						expList.add(tom_make_XsDouble(argSeqExpr));
						changed = true;
					}
				}
			}
			// check if we changed it
			if (!changed) {
				return arg1;
			}

			//return the new expression
			return tom_make_Expr(expList);
		}
		// any other argument: cast to xs:double unless it already is one
		XQType pt1;
		if (arg1 instanceof Expression) {
			pt1 = nvu.getExprType(arg1);
			if (pt1 != null && pt1.isXsDouble()) {
				return arg1;
			}
			// Numeric and string values are cast directly. Any other type, including an unknown
			// (null) type, goes through xs:string first; a node n becomes xs:double(xs:string(n)).
			if (pt1 != null && (pt1.isNumeric() || pt1.isXsString())) {
				return tom_make_XsDouble(args.get(0));
			}
			return tom_make_XsDouble(tom_make_XsString(args.get(0)));
		}
		assert false;
		return null;
	}

	/**
	 * Returns true if no xmlquery call is found in the given expression.
	 * 
	 * @throws XQueryException
	 */
	private boolean doesNotContainXmlQuery(Expression e) throws XQueryException {
		// The flag is set for any call whose name matches QN_XMLQUERY ignoring the prefix, and it
		// is never reset once set.
		class FindXmlQueryVisitor extends AllExpressionVisitor {
			public boolean xmlqueryfound = false;

			public void visit(FunctionCall expr) throws XQueryException {
				if (expr.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) xmlqueryfound = true;
			}
		}
		FindXmlQueryVisitor visitor = new FindXmlQueryVisitor();
		e.accept(visitor);
		return !visitor.xmlqueryfound;
	}

	/**
	 * Rewrite and return NEW expression or null
	 * 
	 * @throws XQueryException
	 */
	private Expression evalRoot(FunctionCall expr) throws XQueryException {
		ExpressionList args = expr.getArguments();
		if (expr.getArguments() == null || expr.getArguments().size() == 0) return null;
		Expression curArg;
		Expression arg1 = args.get(0);
		ExpressionList arg2;
		// fn:root(()) is the empty sequence itself.
		if (arg1 instanceof Expression && tom_is_fun_sym_EmptyExpr(arg1)) {
			return arg1;
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_IfExpr(arg1)) {
			tom_get_slot_IfExpr_ifExpression(arg1);
			tom_get_slot_IfExpr_thenExpression(arg1);
			tom_get_slot_IfExpr_elseExpression(arg1);
			//wrap the then and else expressions
			((IfExpr)arg1).setThenExpression(tom_make_FnRoot(((IfExpr) arg1).getThenExpression()));
			((IfExpr)arg1).setElseExpression(tom_make_FnRoot(((IfExpr) arg1).getElseExpression()));
			return arg1;
		}
		if (arg1 instanceof Expression && tom_is_fun_sym_Expr(arg1)) {
			arg2 = tom_get_slot_Expr_sequence(arg1);
			//wrap all expressions that are part of the expression sequence
			nvu.typeVisitor.typeExpression(expr);
			for(ExpressionListIterator iter = arg2.listIterator(); iter.hasNext();) {
				// wrap fn:root to each expression
				iter.set(tom_make_FnRoot(iter.next()));
			}
			return arg1;
		}

		// Walk up one step at a time: append an axis-1200 any-kind step to the current expression
		// and normalize the path, until it normalizes to an empty result. The last non-empty
		// expression is returned. lastArg starts as arg1, so if the first step is already empty,
		// arg1 itself is returned.
		curArg = arg1;
		Expression lastArg = curArg;

		while (true) {
			// This is checked on every iteration, so an XMLQUERY-derived node raises EX0101
			// whether it is the argument or one of the steps found while walking up.
			if (returnsDbXMLTypeNode(curArg))
				throw new XQueryException("EX0101", ExtractorMessage.Messages);
			PathExpr returnExpr = new PathExpr();
			// step 1: current expression as preceding step
			returnExpr.getSteps().add(cloneExpression(curArg));
			// step 2: axis step 1200 with an any-kind test
			returnExpr.getSteps().add(new AxisStep(AxisStep.PARENT, new AnyKindTest()));
			// normalize pathexpr steps
			Expression pathExpr = normalizePathExprSteps(returnExpr);
			curArg = pathExpr;
			// If normalizePathExprSteps gives null, the whole fn:root rewrite is abandoned, even
			// after earlier steps succeeded.
			if (curArg == null) { return null; }
			// check for terminating conditions: return the last non-empty expression
			if (curArg instanceof Expression && tom_is_fun_sym_EmptyExpr(curArg)) {
				curArg = lastArg;
				break;
			}

			if (isEmptyFromExpr(curArg)) {
				curArg = lastArg;
				break;
			}

			lastArg = curArg;
		}
		return curArg;
	}

	/**
	 * Returns true if the given expression is an XMLQUERY, a variable reference whose binding is an XMLQUERY,
	 * or a FLWOR expression whose return expression is one of these.
	 *
	 * @throws XQueryException
	 */
	private boolean returnsDbXMLTypeNode(Expression expr) throws XQueryException {
		if (nvu.isXMLQuery(expr) || nvu.isVarBoundToXMLQuery(expr)) return true;
		// expression kind 30: FLWORExpr
		if (expr.getExpressionKind() == Expression.FLWOR_EXPR) return returnsDbXMLTypeNode(((FLWORExpr) expr).getReturnExpression());
		return false;
	}



  private Expression evalPrefixFromQName(FunctionCall fc) throws XQueryException {
    Expression argt = fc.getArguments().get(0);
    Expression argtu;
    Expression exp;
        argtu = (tom_make_FnSubStringBefore(tom_make_XsString(argt),tom_make_LiteralString(":")));
        // For quantifier 1 or 3 the result is guarded so that an empty argument gives the empty
        // expression.
        int quantifier = nvu.exprQuantifier(argt);
        if (quantifier == 1 || quantifier == 3) {
          // argt already sits inside argtu, so the empty test gets its own unique copy rather than
          // sharing the node.
          exp = (tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(argt)),(tom_make_EmptyExpr()),argtu));
        } else {
          exp = argtu;
        }
    return exp;
  }

  private Expression evalQName(FunctionCall fc) throws XQueryException {
    ExpressionList args = fc.getArguments();
    Expression argt = fc.getArguments().get(1);
    // The quantifier is computed only for its effect on argt; the result is not used.
    nvu.exprQuantifier(argt);
    if (isEmpty(argt)) {
      // an empty second argument is replaced by a call on it with ""
      args.set(1, tomCreateBuiltInFunctionCall(50092,
          DefaultExpressionList.create(argt, tom_make_LiteralString(""))));
      return fc;
    }
    return evalFunctionCall(fc);
  }

  private Expression evalString(FunctionCall fc) throws XQueryException {
    ExpressionList args = fc.getArguments();
    if (args != null && args.size() != 0) {
      if (!$assertionsOff && args.size() != 1) {
        throw new AssertionError();
      }
      Expression argt = args.get(0);
      // an empty sequence gives the empty string
      if (argt.getExpressionKind() == Expression.EXPR && ((Expr) argt).getSequence().size() == 0) {
        return tom_make_LiteralString("");
      }
      boolean atomic = nvu.isAtomic(argt);
      boolean node = nvu.isNode(argt);
      boolean string = nvu.isString(argt);
      int quantifier = nvu.exprQuantifier(argt);
      if (atomic) {
        if (quantifier == 0) {
          if (string) {
            return argt;
          }
          return tom_make_XsString(argt);
        }
        if (quantifier == 2) {
          return tom_make_XsString(argt);
        }
        // For other quantifiers the result is guarded with fn:exists, so an empty argument gives
        // "", not an empty sequence.
        if (string) {
          return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(argt)), argt,
              tom_make_LiteralString(""));
        }
        return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(argt)), tom_make_XsString(argt),
            tom_make_LiteralString(""));
      }
      if (node) {
        Expression value = nodeStringValue(argt);
        if (value != null) {
          if (nvu.isString(value)) {
            return value;
          }
          return tom_make_XsString(value);
        }
        return null;
      }
      return null;
    }
    // A null return means the call is left unchanged.
    return null;
  }

  private Expression evalStringJoin(FunctionCall fc) throws XQueryException {
    Expression argt = fc.getArguments().get(0);
    int quantifier = nvu.exprQuantifier(argt);
    Expression atomized = atomizeExpression(argt, true);
    Expression arg = atomized == null ? argt : atomized;
    boolean atomic = nvu.isAtomic(arg);
    boolean string = nvu.isString(arg);
    if (!atomic) {
      return null;
    }
    // Only for quantifier 0 or 1 is the whole call replaced by its argument as a string; otherwise
    // only the atomized argument is put into the call.
    if (quantifier != 0 && quantifier != 1) {
      if (atomized != null) {
        fc.getArguments().set(0, atomized);
        return fc;
      }
      return null;
    }
    if (string) {
      return arg;
    }
    return tom_make_XsString(arg);
  }

  private Expression evalSum(FunctionCall fc) throws XQueryException {
    boolean changed = false;
    ExpressionList args = fc.getArguments();
    if (!$assertionsOff && (!fc.hasArguments() || args.size() != 1 && args.size() != 2)) {
      throw new AssertionError();
    }
    if (args.size() == 2) {
      // the zero value is atomized and, if string or untyped, cast to xs:double
      Expression zero = args.get(1);
      Expression atomized = atomizeExpression(zero, true);
      if (atomized != null) {
        args.set(1, atomized);
        zero = atomized;
        changed = true;
      }
      if (this.nvu.isStringOrUntypedAtomic(zero)) {
        args.set(1, tom_make_XsDouble(zero));
        changed = true;
      }
    }
    Expression expression = evalAgg(fc,
        new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")), false);
    if (expression != null) {
      // Any result other than a built-in call with id 50177 is guarded with fn:exists, so an empty
      // result yields the zero value; the then branch gets a copy because the result is used
      // twice.
      if (!NormalizeVisitorUtil.isBuiltinFunctionCall(expression, BuiltInFunctions.FN_SUM)) {
        // With a single argument, the zero value is a literal "0".
        Expression zero = args.size() == 2 ? args.get(1) : tom_make_Literal(1702, "0");
        return tom_make_IfExpr(tom_make_FnExists(expression), cloneAndMakeUnique(expression), zero);
      }
      changed = true;
      fc = (FunctionCall) expression;
    }
    // A null return means nothing was rewritten.
    return changed ? fc : null;
  }

  private Expression evalTrim(FunctionCall fc) throws XQueryException {
    ExpressionList args = fc.getArguments();
    if (!$assertionsOff && (!fc.hasArguments() || args.size() != 1)) {
      throw new AssertionError();
    }
    return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.ELLEFEN_RTRIM,
        DefaultExpressionList.create(StaticContext.createBuiltInFunctionCall(BuiltInFunctions.ELLEFEN_LTRIM, args)));
  }

  private Expression evalConstructorCall(FunctionCall fc, int typeId) throws XQueryException {
    if (!$assertionsOff
        && (!fc.hasArguments() || fc.getArguments().size() != 1 && fc.getArguments().size() != 3)) {
      throw new AssertionError();
    }
    Expression argt = fc.getArguments().get(0);
    // An empty argument is returned as the result, with no constructor.
    if (argt instanceof Expression && tom_is_fun_sym_EmptyExpr(argt)) {
      return argt;
    }
    boolean changed = false;
    Expression arg = atomizeExpression(argt, false);
    if (arg != null) {
      changed = true;
      fc.getArguments().set(0, arg);
    } else if (!this.nvu.isAtomic(argt) && !isEmpty(argt)) {
      if (!NormalizeVisitorUtil.isBuiltinFunctionCall(argt, BuiltInFunctions.FN_DATA)) {
        changed = true;
        arg = tom_make_FnData(argt);
        fc.getArguments().set(0, arg);
      } else {
        arg = argt;
      }
    } else {
      arg = argt;
    }
    if (arg instanceof Expression && tom_is_fun_sym_EmptyExpr(arg)) {
      // An argument that atomizes to empty also yields the original argument.
      return argt;
    }
    // push the constructor into the return clause of a FLWOR expression
    if (arg.getExpressionKind() == Expression.FLWOR_EXPR) {
      FLWORExpr flwor = (FLWORExpr) arg;
      int quantifier = this.nvu.exprQuantifier(arg);
      if (quantifier == 0 || quantifier == 1) {
        // The argument's return expression becomes the constructor's argument, so the type is
        // cleared and the call is marked for another normalization pass.
        fc.getArguments().set(0, flwor.getReturnExpression());
        flwor.setReturnExpression(fc);
        flwor.setXQType(null);
        fc.setTryNormalization(true);
        if (!$assertionsOff && !CheckParentsVisitor.checkExpression(flwor)) {
          throw new AssertionError();
        }
        return flwor;
      }
    }
    // push the constructor into both branches of an if expression
    if (arg.getExpressionKind() == Expression.IF_EXPR) {
      IfExpr ifExpr = (IfExpr) arg;
      // Each branch gets its own cloned argument list, so any extra arguments are kept in both
      // calls.
      ExpressionList thenArgs = fc.getArguments().cloneExpressionList();
      thenArgs.set(0, ifExpr.getThenExpression());
      FunctionCall thenCall = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), thenArgs);
      ExpressionList elseArgs = fc.getArguments().cloneExpressionList();
      elseArgs.set(0, ifExpr.getElseExpression());
      FunctionCall elseCall = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), elseArgs);
      ifExpr.setThenExpression(thenCall);
      ifExpr.setElseExpression(elseCall);
      ifExpr.setXQType(null);
      return ifExpr;
    }
    XQType xqt = this.nvu.getExprType(arg);
    if (!$assertionsOff && xqt != null && !xqt.isAtomicType() && !xqt.isEmpty()) {
      throw new AssertionError();
    }
    int quantifier = this.nvu.exprQuantifier(arg);
    // When the argument's base type already equals typeId, the constructor is dropped, except for
    // atomic type 15, function 50004 or an XML query.
    if (xqt != null && this.nvu.getBaseBuiltInTypeId(xqt) == typeId
        && (quantifier == 0 || quantifier == 1)) {
      if (xqt.getBuiltInAtomicTypeId() != BuiltInType.XS_INTEGER && fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_DECIMAL
          && !this.nvu.isXMLQuery(arg)) {
        return arg;
      }
      if (changed) {
        return fc;
      }
      return null;
    }
    // These checks collapse a string or untypedAtomic cast around another cast, a QName or a node
    // name.
    if (tom_is_fun_sym_XsString(fc)) {
      Expression inner = tom_get_slot_XsString_arg(fc);
      if (tom_is_fun_sym_XsUntypedAtomic(inner)) {
        fc.getArguments().set(0, tom_get_slot_XsUntypedAtomic_arg(inner));
        return fc;
      }
    }
    if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
      Expression inner = tom_get_slot_XsUntypedAtomic_arg(fc);
      if (tom_is_fun_sym_XsString(inner)) {
        fc.getArguments().set(0, tom_get_slot_XsString_arg(inner));
        return fc;
      }
    }
    if (tom_is_fun_sym_XsString(fc)) {
      Expression inner = tom_get_slot_XsString_arg(fc);
      if (tom_is_fun_sym_XsQName(inner)) {
        return tom_get_slot_XsQName_arg(inner);
      }
    }
    if (tom_is_fun_sym_XsString(fc)) {
      Expression inner = tom_get_slot_XsString_arg(fc);
      if (tom_is_fun_sym_FnQName(inner)) {
        return tom_get_slot_FnQName_arg2(inner);
      }
    }
    if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
      Expression inner = tom_get_slot_XsUntypedAtomic_arg(fc);
      if (tom_is_fun_sym_XsQName(inner)) {
        return tom_get_slot_XsQName_arg(inner);
      }
    }
    if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
      Expression inner = tom_get_slot_XsUntypedAtomic_arg(fc);
      if (tom_is_fun_sym_FnQName(inner)) {
        return tom_get_slot_FnQName_arg2(inner);
      }
    }
    if (tom_is_fun_sym_XsString(fc)) {
      Expression inner = tom_get_slot_XsString_arg(fc);
      if (tom_is_fun_sym_FnNodeName(inner)) {
        return tom_make_FnName(tom_get_slot_FnNodeName_arg(inner));
      }
    }
    if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
      Expression inner = tom_get_slot_XsUntypedAtomic_arg(fc);
      if (tom_is_fun_sym_FnNodeName(inner)) {
        return tom_make_FnName(tom_get_slot_FnNodeName_arg(inner));
      }
    }
    if (tom_is_fun_sym_XsString(fc)) {
      Expression inner = tom_get_slot_XsString_arg(fc);
      if (tom_is_fun_sym_SaI2av(inner) && this.nvu.isNormalized(inner, true)) {
        Expression replaced = this.nvu.evali2av((FunctionCall) inner, true);
        if (replaced != null) {
          fc.getArguments().set(0, replaced);
          changed = true;
        }
      }
    }
    if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
      Expression inner = tom_get_slot_XsUntypedAtomic_arg(fc);
      if (tom_is_fun_sym_SaI2av(inner) && this.nvu.isNormalized(inner, true)) {
        Expression replaced = this.nvu.evali2av((FunctionCall) inner, true);
        if (replaced != null) {
          fc.getArguments().set(0, replaced);
          changed = true;
        }
      }
    }
    // move the constructor inside a sort group
    if (argt instanceof Expression && tom_is_fun_sym_SaSortGroup(argt)) {
      // The constructor takes the group's second argument and then takes its place, so the group's
      // type is cleared.
      fc.getArguments().set(0, tom_get_slot_SaSortGroup_arg2(argt));
      ((FunctionCall) argt).getArguments().set(1, fc);
      argt.setXQType(null);
      return argt;
    }
    // A null return means the call stays as it is.
    if (changed) {
      return fc;
    }
    return null;
  }


  private boolean expandFLWORExpr(Expression expr, ExpressionList expList, boolean mergeWhereClause) throws XQueryException {
    boolean expansionHappened = false;

    if (expr instanceof Expression) {
      if (tom_is_fun_sym_FLWORExpr(expr)) {
        Expression orderby = tom_get_slot_FLWORExpr_orderby(expr);
        FLWORExpr query = (FLWORExpr) expr;
        if (mergeWhereClause) {
          // This assignment comes before the order-by check, so that check can only turn the flag
          // on, never back off.
          expansionHappened = nvu.unnestExistCalls(query, query.getWhereClause());
        }
        // An order-by clause is always removed, and removing it counts as an expansion.
        if (orderby != null) {
          query.setOrderByClause(null);
          expansionHappened = true;
        }
      }
      // merge a FLWOR expression nested directly in the return clause
      if (tom_is_fun_sym_FLWORExpr(expr)) {
        ExpressionList vars = tom_get_slot_FLWORExpr_vars(expr);
        Expression where = tom_get_slot_FLWORExpr_whereExpr(expr);
        Expression inner = tom_get_slot_FLWORExpr_returnExpr(expr);
        if (tom_is_fun_sym_FLWORExpr(inner)) {
          ExpressionList innerVars = tom_get_slot_FLWORExpr_vars(inner);
          Expression innerWhere = tom_get_slot_FLWORExpr_whereExpr(inner);
          Expression innerReturn = tom_get_slot_FLWORExpr_returnExpr(inner);

          Expression whereStmt = null;
          if (where != null && innerWhere != null) {
            whereStmt = tom_make_AndExpr(where, innerWhere);
          } else if (where != null) {
            whereStmt = where;
          } else if (innerWhere != null) {
            whereStmt = innerWhere;
          }

          ((FLWORExpr) expr).setVariables(MergeExpressionLists(vars, innerVars));
          ((FLWORExpr) expr).setWhereClause(whereStmt);
          ((FLWORExpr) expr).setOrderByClause(null);
          ((FLWORExpr) expr).setReturnExpression(innerReturn);
          expr.setXQType(null);
          expr.setTryNormalization(true);
          expansionHappened = true;
        }
      }
      // one FLWOR expression per item of a sequence in the return clause
      if (tom_is_fun_sym_FLWORExpr(expr)) {
        Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(expr);
        if (tom_is_fun_sym_Expr(returnExpr)) {
          ExpressionList sequence = tom_get_slot_Expr_sequence(returnExpr);
          // The original FLWOR keeps the first item as its return expression, and each later item
          // gets its own copy, so expList follows the order of the sequence.
          FLWORExpr curFLWOR = (FLWORExpr) expr;
          boolean firstTime = true;
          if (sequence instanceof ExpressionList) {
            if (!tom_is_fun_sym_ExpressionList(sequence)) {
              // A sequence that is not a cons list is left alone, and nothing is added to expList.
              return expansionHappened;
            }
            for (ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
              Expression curreturn = tom_get_head_ExpressionList_jtExpressionList(rest);
              if (!firstTime) {
                // The return expression is swapped in only to make the copy and is put back
                // afterwards, so the original still ends with the first item.
                Expression save_return = curFLWOR.getReturnExpression();
                curFLWOR.setReturnExpression(curreturn);
                FLWORExpr copy = (FLWORExpr) cloneAndMakeUnique(curFLWOR);
                copy.setXQType(null);
                copy.setTryNormalization(true);
                expList.add(copy);
                expansionHappened = true;
                curFLWOR.setReturnExpression(save_return);
              } else {
                curFLWOR.setReturnExpression(curreturn);
                curFLWOR.setXQType(null);
                curFLWOR.setTryNormalization(true);
                expList.add(curFLWOR);
                firstTime = false;
              }
            }
          }
          return expansionHappened;
        }
      }
      // expand each item of a sequence
      if (tom_is_fun_sym_Expr(expr)) {
        ExpressionList theList = tom_get_slot_Expr_sequence(expr);
        if (theList instanceof ExpressionList) {
          if (!tom_is_fun_sym_ExpressionList(theList)) {
            return expansionHappened;
          }
          for (ExpressionList rest = theList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
            Expression expr1 = tom_get_head_ExpressionList_jtExpressionList(rest);
            boolean expanded = expandFLWORExpr(expr1, expList, mergeWhereClause);
            expansionHappened = expansionHappened || expanded;
          }
        }
        return expansionHappened;
      }
      // Anything that is not a sequence, including a FLWOR whose return is not a sequence, is
      // added unchanged.
      expList.add(expr);
    }
    return expansionHappened;
  }


	/** If true, if expressions may be kept instead of being rewritten into FLWOR expressions */
	boolean keepIfExpr;


    /**
     * Normalize If Expression
     * <ol>
     * <li>If the condition is true/false, inline the then/else expression</li>
     * <li>If both then and else are empty, return an empty expression</li>
     * <li>If the else is empty, create a FLWORExpr where cond return exprThen</li>
     * <li>If the then is empty, create a FLWORExpr where not(cond) return exprElse</li>
	 * <li>If the if expression is kept, normalize its condition to an effective boolean value</li>
	 * <li>Otherwise rewrite it into a sequence of two FLWOR expressions</li>
	 * </ol>
	 */
	private Expression normalizeIfExpr(IfExpr e) throws XQueryException {
        boolean modified = false;
        Expression ifExpr=e.getIfExpression();
        {
            if((ifExpr instanceof Expression)) {
              Expression tmpExpr = ifExpr;
              // A literal true or false condition selects its branch directly. The other branch is
              // discarded unevaluated.
              if(tom_is_fun_sym_FnTrue(tmpExpr)) { return e.getThenExpression(); }
              if(tom_is_fun_sym_FnFalse(tmpExpr)) { return e.getElseExpression(); }
            }
          }
        {
            Expression thenExpr=e.getThenExpression();
            Expression elseExpr=e.getElseExpression();
            if((thenExpr instanceof Expression)) {
              if((elseExpr instanceof Expression)) {
                Expression etThen = thenExpr;
                Expression etElse = elseExpr;
                if((tom_is_fun_sym_EmptyExpr(etThen) && tom_is_fun_sym_EmptyExpr(etElse))) { return tom_make_EmptyExpr(); }
                if(tom_is_fun_sym_EmptyExpr(etElse)) {
                  // The single-item loop over 0 binds a fresh variable that is never read. The
                  // where clause then yields the then branch or the empty sequence, which matches
                  // the empty else.
                  return tom_make_FLWORExpr(tom_cons_list_ExpressionList((VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),ifExpr,null,e.getThenExpression());
                }
                if(tom_is_fun_sym_EmptyExpr(etThen)) {
                  // Same loop with the negated condition, because only the else branch can produce
                  // items.
                  return tom_make_FLWORExpr(tom_cons_list_ExpressionList((VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),tom_make_FnNot(ifExpr),null,e.getElseExpression());
                }
              }
            }
          }
        // Checks if the IfExpression should be kept or not
        if(keepIfExpr(e)) {
            // Normalizes the test expression
        	Expression newCondition = effectiveBoolean(ifExpr, false, false);
            // if a non null expression is returned, the condition was normalized
            if (newCondition != null) {
                modified = true;
                ifExpr = newCondition;
                e.setIfExpression(newCondition);
                // Set XQType to NULL so it forces new computing of XQType
                e.getIfExpression().setXQType(null);
                e.getIfExpression().setTryNormalization(true);
            }
            // Removes useless order by
            Expression toUnordered = nvu.removeOrderBy(ifExpr);
            if(toUnordered != null) {
                modified = true;
                Expression ifExpr1 = toUnordered;
            }

            int exprQuantifier = nvu.exprQuantifier(e);
            if(exprQuantifier==0 || exprQuantifier==1) {
                XQType type = nvu.getExprType(e);
                // A kept if expression whose result is at most one item, and whose type is unknown
                // or non-empty, stays an if. Null tells the caller that nothing changed.
                if(type==null || !type.isEmpty()) { return modified ? e : null; }
            }
        }
        // The rewriting rule is:
        // if(cond) then Ex1 else Ex2 => (for $v1 in 0 where cond return Ex1, for $v2 in 0 where not(cond) return Ex2)
        VarDecl vdThen = (VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0"));
        // Each branch gets its own fresh variable name.
        VarDecl vdElse = (VarDecl) tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0"));
        Expression flworThen = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vdThen,tom_empty_list_ExpressionList()),e.getIfExpression(),null,e.getThenExpression());
        flworThen.setUpdating(e.getThenExpression().isUpdating());
        // The then branch takes the original condition node and the else branch takes a clone, so
        // no node gets two parents. The parent check below relies on each node having exactly one
        // parent.
        Expression flworElse = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vdElse,tom_empty_list_ExpressionList()),tom_make_FnNot(cloneAndMakeUnique(e.getIfExpression())),null,e.getElseExpression());
        flworElse.setUpdating(e.getElseExpression().isUpdating());
        Expression res=tom_make_Expr(tom_cons_list_ExpressionList(flworThen,tom_cons_list_ExpressionList(flworElse,tom_empty_list_ExpressionList())));
        // The sequence counts as updating if either branch is updating.
        res.setUpdating(flworThen.isUpdating() || flworElse.isUpdating());
        if (!$assertionsOff && !CheckParentsVisitor.checkExpression(res)) {
            throw new AssertionError();
        }
        return res;
    }

    /**
     * Whether the given if expression may be kept.
     */
    private boolean keepIfExpr(IfExpr e) {
      return keepIfExpr;
    }

	/**
	 * If the FLWOR iterates over an XML query and returns an XML query over its variable,
	 * moves the iteration into the returned XML query.
	 * @param e the original FLWOR expression
	 * @param pushConstructors whether the constructor functions around the returned XML query are pushed into it
	 * @return the return expression of the rewritten FLWOR, or null if it was not rewritten
	 */
	public Expression moveSequenceIntoXMLQuery(Expression e, boolean pushConstructors) throws XQueryException {
        if((e instanceof Expression)) {
          if(tom_is_fun_sym_FLWORExpr(e)) {
            ExpressionList variable = tom_get_slot_FLWORExpr_vars(e);
            Expression whereClause = tom_get_slot_FLWORExpr_whereExpr(e);
            tom_get_slot_FLWORExpr_orderby(e);
            Expression returnClause = tom_get_slot_FLWORExpr_returnExpr(e);
            if(tom_is_fun_sym_ExpressionList(variable)) {
              if(!tom_is_empty_ExpressionList_jtExpressionList(variable)) {
                Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(variable);
                ExpressionList otherVars = tom_get_tail_ExpressionList_jtExpressionList(variable);
                if(tom_is_fun_sym_ForVar(firstVar)) {
                  tom_get_slot_ForVar_name(firstVar);
                  Expression expr = tom_get_slot_ForVar_expr(firstVar);
                  if(tom_is_fun_sym_SaXmlQuery(expr)) {
                    Expression subExpression = tom_get_slot_SaXmlQuery_arg1(expr);
                    // Only a FLWOR with exactly one for variable and no where clause is rewritten.
                    if(tom_is_empty_ExpressionList_jtExpressionList(otherVars) && tom_is_fun_sym_NullExpr(whereClause)) {
                      Expression cur=returnClause;
                      // Constructor function wrappers around the return clause are skipped to
                      // reach the XML query.
                      while(NormalizeVisitorUtil.isConstructorFunction(cur)){
                        cur = ((FunctionCall)cur).getArguments().get(0);
                      }
                      if(nvu.isXMLQuery(cur)) {
                        // This cast requires the SaXmlQuery argument to be a FLWOR expression.
                        FLWORExpr innerFlworArg = (FLWORExpr)subExpression;
                        FLWORExpr queryArg = nvu.getXMLQueryArg(cur);

                        // queryArg must declare exactly one variable, so that index 0 below is its
                        // only loop.
                        if(queryArg.getVariables().size()==1){
                          Expression nestedExpr = ((VarDecl)queryArg.getVariables().get(0)).getExpression();
                          // The rewriting is only applicable when the queryArg consists of one for loop on a variable declared in the enclosing query's
                          // for loop (71 is the variable reference kind)
                          if(nestedExpr.getExpressionKind()==Expression.VAR_NAME
                                  && ((VarName)nestedExpr).getVariableDeclaration().getParent()==e){
                            if (pushConstructors) {
                              // Each constructor function from cur upward is pushed into the
                              // SaXmlQuery. When the next ancestor is also a constructor function,
                              // its first argument is replaced by the pushed result.
                              Expression parent = cur.getParent();
                              while(parent!=null && NormalizeVisitorUtil.isConstructorFunction(parent)) {
                                Expression pt2 = parent.getParent();
                                Expression pushed=nvu.pushInSaXmlQuery((FunctionCall)parent, false);
                                if (!$assertionsOff && pushed == null) {
                                  throw new AssertionError();
                                }
                                // 32 is the function call kind
                                if(pt2.getExpressionKind()==Expression.FUNCTION_CALL) {
                                  if (!$assertionsOff && !((FunctionCall)pt2).isConstructorFunction()) {
                                    throw new AssertionError();
                                  }
                                  ((FunctionCall)pt2).getArguments().set(0, pushed);
                                }
                                parent = pt2;
                              }
                              ((FLWORExpr)e).setReturnExpression(cur);
                            }
                            // The new loop iterates over the inner FLWOR's return expression.
                            VarDecl newFor = nvu.newForVar(innerFlworArg.getReturnExpression());

                            // The substitution visitor has to be built here because it reads the
                            // for variable that queryArg declares now. The next step replaces that
                            // variable list.
                            SubstituteVarNameVisitor sv = new SubstituteVarNameVisitor(((VarDecl)queryArg.getVariables().get(0)).createVarName(), newFor.createVarName(), this);

                            queryArg.setVariables(innerFlworArg.getVariables());
                            // Worked example: for $x in SaXmlQuery(for $a in A return R) return
                            // SaXmlQuery(for $y in $x return B) becomes SaXmlQuery(for $a in A
                            // return for $n in R return B), with $y replaced by the fresh $n in B.
                            Expression newExpr = new FLWORExpr(DefaultExpressionList.create(newFor), null, null, sv.substitute(queryArg.getReturnExpression()));
                            queryArg.setReturnExpression(newExpr);

                            queryArg.setXQType(null);
                            // Clear the types so they get recomputed
                            Expression ret = ((FLWORExpr)e).getReturnExpression();
                            while(NormalizeVisitorUtil.isConstructorFunction(ret)){
                              ret.setXQType(null);
                              ret = ((FunctionCall)ret).getArguments().get(0);
                            }
                            ret.setXQType(null);
                            return ((FLWORExpr)e).getReturnExpression();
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
        // Null means the expression was left unchanged.
        return null;
    }


    /**
     * Used by every rule for type and shape tests without a null check, so it must be set before
     * atomizeExpression runs.
     */
    protected NormalizeVisitorUtil nvu;

    /**
     * Atomizes the given expression.
     *
     * @return the atomized expression, or null when the expression is left as it is
     */
    Expression atomizeExpression(Expression expression, boolean inXmlQuery) throws XQueryException {

        // A null result means "leave the expression unchanged". A non-null result is either a new
        // expression or, for FLWOR and if, the same node changed in place. Rules are tried in
        // order and the first one that matches decides, even when it returns null.
        if (expression == null) { return null; }

        DefaultExpressionList fnData = null;
        Expression fs = null;

        // Kind 53 is never atomized here.
        if (expression.getExpressionKind()==Expression.PATH_EXPR) { return null; }

        //---------- (atomize-atom)
        if (nvu.getExprType(expression)!=null && nvu.isAtomic(expression)) {
            // An atomic value is already atomized. Outside an XML query it may still have to be
            // moved into one. If that yields nothing, the expression stays as it is.
            if (!inXmlQuery) {
                fs = moveSequenceIntoXMLQuery(expression,inXmlQuery);
                if (fs != null) { return fs; }
            }
            return null;
        }

        //---------- (atomize-empty)
        if (isEmpty(expression)) {
            // An empty expression atomizes to itself.
            return null;
        }

        {{
            // Term pattern: Expr(<ExpressionList>)
            if (expression instanceof Expression) {
                Expression tom_match1_1 = expression;
                if(tom_is_fun_sym_Expr(tom_match1_1)) {
                    ExpressionList tom_match1_1_2_2 = tom_get_slot_Expr_sequence(tom_match1_1);
                    if(true) {
                        if (tom_match1_1_2_2 instanceof ExpressionList) {
                            ExpressionList tom_match1_1_2_2_3 = tom_match1_1_2_2;
                            if(tom_is_fun_sym_ExpressionList(tom_match1_1_2_2_3)) {
                                // wrap every non-atomic, non-empty item in fn:data
                                for (ExpressionList tom_current_seq_2_1_1_1_1 = tom_match1_1_2_2_3; !tom_is_empty_ExpressionList_jtExpressionList(tom_current_seq_2_1_1_1_1); tom_current_seq_2_1_1_1_1 = tom_get_tail_ExpressionList_jtExpressionList(tom_current_seq_2_1_1_1_1)) {
                                    ExpressionList tom_match1_1_2_2_3_2 = tom_get_slice_ExpressionList(tom_match1_1_2_2_3,tom_current_seq_2_1_1_1_1);
                                    Expression tom_match1_1_2_2_3_3 = tom_get_head_ExpressionList_jtExpressionList(tom_current_seq_2_1_1_1_1);
                                    // Only items that are neither atomic nor empty get wrapped in
                                    // fn:data. Atomic and empty items are kept as they are.
                                    if ((!nvu.isAtomic(tom_match1_1_2_2_3_3) && !isEmpty(tom_match1_1_2_2_3_3))==true)  {
                                        // The new list is created at the first item that needs
                                        // wrapping and is seeded with the items before it.
                                        // Example: (1, $e, 2) starts as (1), then gains data($e)
                                        // and 2, giving (1, data($e), 2).
                                        if (fnData == null) {
                                            fnData = new DefaultExpressionList();
                                            fnData.addAll(tom_match1_1_2_2_3_2);
                                        }
                                        fnData.add(tom_make_FnData(tom_match1_1_2_2_3_3));
                                    } else if (fnData != null) {
                                        // Once the list exists, later unchanged items are copied
                                        // in so the order stays the same.
                                        fnData.add(tom_match1_1_2_2_3_3);
                                    }
                                }
                            }
                        }
                        if (fnData != null) {
                            fs = tom_make_Expr(fnData);
                            return fs;
                        }
                        // Every sequence expression ends here. When no item needed wrapping the
                        // list is still null, and the sequence is left unchanged.
                        return null;
                    }
                }
            }
        }}


        //---------- (atomize-flwor)
        { {
            // Term pattern: FLWORExpr(<VarList>,<Expression>,<OrderBySpecList>,<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match1_2 = expression;
                if(tom_is_fun_sym_FLWORExpr(tom_match1_2)) {
                    tom_get_slot_FLWORExpr_vars(tom_match1_2);
                    tom_get_slot_FLWORExpr_whereExpr(tom_match1_2);
                    tom_get_slot_FLWORExpr_orderby(tom_match1_2);
                    Expression tom_match1_2_4 = tom_get_slot_FLWORExpr_returnExpr(tom_match1_2);
                    if(true) {
                        // Only the return clause is atomized. The bindings, where and order by are
                        // left untouched. An atomic return means nothing changes.
                        if ((!nvu.isAtomic(tom_match1_2_4))==true)  {
                            Expression r = tom_match1_2_4;
                            ((FLWORExpr)expression).setReturnExpression(tom_make_FnData(r));
                            // The node is changed in place, so its static type is cleared and the
                            // try-normalization flag is set on it.
                            expression.setXQType(null);
                            expression.setTryNormalization(true);
                            return expression;
                        }
                        return null;
                    }
                }
            }
        }}


        //  ---------- (<xml> element constructors)
        { {
            // Term pattern: CompElemConstructor(<Expression>,<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match1_3 = expression;
                if(tom_is_fun_sym_CompElemConstructor(tom_match1_3)) {
                    tom_get_slot_CompElemConstructor_name(tom_match1_3);
                    Expression tom_match1_3_2 = tom_get_slot_CompElemConstructor_expression(tom_match1_3);
                    if(true) {
                        Expression c = tom_match1_3_2;
                        // A constructor without content atomizes to an empty untyped atomic value.
                        if (c!=null)  {

                            //(in-xml-no)
                            if (c instanceof Expression) {
                                Expression tom_match1_4 = c;
                                if(tom_is_fun_sym_SaI2n(tom_match1_4)) {
                                    tom_get_slot_SaI2n_arg(tom_match1_4);
                                    // Content that is an SaI2n node with the try-normalization
                                    // flag set leaves the element unchanged.
                                    if (tom_match1_4.getTryNormalization()==true)  {
                                        return null;
                                    }
                                }

                                // Term pattern: Expr(SaI2n(_))
                                if(tom_is_fun_sym_Expr(tom_match1_4)) {
                                    ExpressionList tom_match1_5_seq = tom_get_slot_Expr_sequence(tom_match1_4);
                                    if (tom_is_fun_sym_ExpressionList(tom_match1_5_seq)) {
                                        ExpressionList tom_match1_5_e = tom_match1_5_seq;
                                        if (!tom_is_empty_ExpressionList_jtExpressionList(tom_match1_5_e)) {
                                            Expression tom_match1_5_head = tom_get_head_ExpressionList_jtExpressionList(tom_match1_5_e);
                                            ExpressionList tom_match1_5_tail = tom_get_tail_ExpressionList_jtExpressionList(tom_match1_5_e);
                                            if(tom_is_fun_sym_SaI2n(tom_match1_5_head)) {
                                                tom_get_slot_SaI2n_arg(tom_match1_5_head);
                                                // The same holds for a sequence whose only item is
                                                // such an SaI2n node. A longer sequence goes on to
                                                // the type rules.
                                                if (tom_is_empty_ExpressionList_jtExpressionList(tom_match1_5_tail)
                                                        && tom_match1_5_head.getTryNormalization())  {
                                                    return null;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //(in-xml-yes-else)
                            XQType ietype = nvu.getExprType(expression); // static type of the element
                            // Without a static type no type rule applies, and the element falls
                            // through to its string value below.
                            if (ietype != null) {
                                //(atomize-elem-simprestype-and-simple-content)
                                boolean ccondSimpleContentElem = ietype.isElement() && !ietype.isSequence() && ietype.isSimple();
                                // A single element of simple type atomizes to its typed value. If
                                // none is produced, the later rules are tried.
                                if(ccondSimpleContentElem) {
                                    fs = nodeTypedValue(expression);
                                    if (fs!=null)  {
                                        return fs;
                                    }
                                }

                                //(xmlcol typed-elem)
                                fs = nvu.fndataOfXmlcolElem(expression);
                                if (fs!=null)  {
                                    return fs;
                                }

                                //(atomize-elem-anytype-and-simple-content)
                                XQType.BooleanFunction untypedF = new XQType.BooleanFunction() {
                                    public boolean f(XQType t) {
                                        XQType t1 = t.getSchemaType();
                                        if (t1 != null) { return t1.isXdtUntyped(); }
                                        return false;
                                    }
                                };

                                // Untyped elements use their string value as untyped atomic. A
                                // type whose schema type is null fails this test.
                                boolean ccondUntypedElem = ietype.isElement() && !ietype.isSequence() && ietype.forEach2(untypedF);
                                if(ccondUntypedElem) {
                                    fs= nodeStringValue(expression);
                                    if (fs != null) {
                                        // When an element rule matches but gives no string value,
                                        // the method returns null. It does not fall through to the
                                        // next rule.
                                        return tom_make_XsUntypedAtomic(fs);
                                    }
                                    return null;
                                }

                                //(atomize-elem-mixed-content-repl)
                                boolean ccondMixedContentElem = ietype.isElement() && !ietype.isSequence() && ietype.isComplexOfMixedContent();

                                if(ccondMixedContentElem) {
                                    fs= nodeStringValue(expression);
                                    if (fs != null) {
                                        return tom_make_XsUntypedAtomic(fs);
                                    }
                                    return null;
                                }

                                //(atomize-elem-simple-content)
                                ccondMixedContentElem = ietype.isElement() && !ietype.isSequence() && ietype.isComplexOfSimpleContent();

                                if(ccondMixedContentElem) {
                                    // For complex type with simple content the string value is
                                    // returned without an untyped-atomic wrapper and may be null.
                                    return nodeStringValue(expression);
                                }

                                //(atomize-elem-complex-content)
                                boolean ccondUnionContentElem = ietype.isElement() && !ietype.isSequence() && ietype.isComplexOfComplexContent();
                                if(ccondUnionContentElem) {
                                    fs= nodeStringValue(expression);
                                    if (fs != null) {
                                        return tom_make_XsUntypedAtomic(fs);
                                    }
                                    return null;
                                }
                            }

                            //(atomize-otherwise-str-discard-elem)
                            fs = nodeStringValue(expression);
                            if (fs != null) {
                                return tom_make_XsUntypedAtomic(fs);
                            }
                            return null;

                        } else {
                            // an element without content atomizes to an empty untyped value
                            fs = tom_make_XsUntypedAtomic(tom_make_Literal(1703, ""));
                        }
                        return fs;
                    }
                }
            }
        } }

        //(document-nodes)
        { {
            // Term pattern: CompDocConstructor(<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match3_1 = expression;
                if(tom_is_fun_sym_CompDocConstructor(tom_match3_1)) {
                    Expression tom_match3_1_1 = tom_get_slot_CompDocConstructor_expression(tom_match3_1);
                    if(true) {
                        Expression c = tom_match3_1_1;
                        // Same steps as the text-node rule below. The string value of the content
                        // is used, or the content itself when that is null.
                        Expression s = nodeStringValue(c);
                        if ((s!=null)==false)  {
                            s = c;
                        }
                        Expression fs1 = null;
                        if (nvu.isString(s) )
                            fs1 = tom_make_XsUntypedAtomic(s);
                        else
                            fs1 = tom_make_XsUntypedAtomic(tom_make_XsString(s));

                        if (expression.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
                            if (!isTopLevelText((CompTextConstructor)expression)) {
                                boolean ok = nvu.isString(c);
                                if (c instanceof Expression) {
                                    Expression tom_match3_2_2 = c;
                                    if(tom_is_fun_sym_SaI2av(tom_match3_2_2)) {
                                        Expression tom_match3_2_2_1 = tom_get_slot_SaI2av_arg(tom_match3_2_2);
                                        if(true) {
                                            ok = nvu.isString(tom_match3_2_2_1);
                                        }
                                    }
                                }
                                if (ok) {
                                    // walk up through FLWOR returns, single-item sequences and pass-through calls;
                                    // stop at an ancestor that consumes the string value
                                    boolean consumed = false;
                                    boolean rep = true;
                                    Expression cd = c.getParent();
                                    Expression anc = c.getParent().getParent();
                                    while (rep && anc != null) {
                                        rep = false;
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_4_10 = anc;
                                            if(tom_is_fun_sym_FLWORExpr(tom_match3_2_4_10)) {
                                                tom_get_slot_FLWORExpr_vars(tom_match3_2_4_10);
                                                tom_get_slot_FLWORExpr_whereExpr(tom_match3_2_4_10);
                                                tom_get_slot_FLWORExpr_orderby(tom_match3_2_4_10);
                                                Expression tom_match3_2_4_10_4 = tom_get_slot_FLWORExpr_returnExpr(tom_match3_2_4_10);
                                                if(true) {
                                                    if (tom_match3_2_4_10_4==cd)  {
                                                        rep = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_5_6 = anc;
                                            if(tom_is_fun_sym_Expr(tom_match3_2_5_6)) {
                                                ExpressionList tom_match3_2_5_exprl = tom_get_slot_Expr_sequence(tom_match3_2_5_6);
                                                if(true) {
                                                    rep = tom_match3_2_5_exprl.size() == 1 && tom_match3_2_5_exprl.get(0) == cd;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_6_10 = anc;
                                            if(tom_is_fun_sym_CompAttrConstructor(tom_match3_2_6_10)) {
                                                tom_get_slot_CompAttrConstructor_name(tom_match3_2_6_10);
                                                tom_get_slot_CompAttrConstructor_expression(tom_match3_2_6_10);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_6_13 = anc;
                                            if(tom_is_fun_sym_CompPIConstructor(tom_match3_2_6_13)) {
                                                tom_get_slot_CompPIConstructor_target(tom_match3_2_6_13);
                                                tom_get_slot_CompPIConstructor_characters(tom_match3_2_6_13);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_6_16 = anc;
                                            if(tom_is_fun_sym_CompCommentConstructor(tom_match3_2_6_16)) {
                                                tom_get_slot_CompCommentConstructor_expression(tom_match3_2_6_16);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match3_2_6_19 = anc;
                                            if(tom_is_fun_sym_FunctionCall(tom_match3_2_6_19)) {
                                                tom_get_slot_FunctionCall_name(tom_match3_2_6_19);
                                                tom_get_slot_FunctionCall_args(tom_match3_2_6_19);
                                                if(true) {
                                                    FunctionCall call = (FunctionCall)anc;
                                                    switch (call.getBuiltInFunction()) {
                                                        case BuiltInFunctions.FN_CONCAT:
                                                        case BuiltInFunctions.FN_LOWER_CASE:
                                                        case BuiltInFunctions.FN_UPPER_CASE:
                                                            consumed = true; rep = false;
                                                            break;
                                                        case BuiltInFunctions.FN_DATA:
                                                            rep = true;
                                                            break;
                                                        default:
                                                            if (call.isConstructorFunction())  {
                                                                rep = true;
                                                            } else
                                                            if (NormalizeVisitorUtil.isFunctionCall(call,SqlConstants.QN_I2AV))  {
                                                                rep = true;
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        if (rep) {
                                            cd = anc;
                                            anc = anc.getParent();
                                        }
                                    }
                                    if (!consumed) {
                                        // guard the value with a string-length comparison
                                        fs1 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),tom_make_ComparisonExpr(tom_make_FnStringLength(fs1),201,tom_make_LiteralInteger("0")),null,cloneAndMakeUnique(fs1));
                                    }
                                }
                            }
                        }

                        // fs1 is set on every path, so this rule never returns null.
                        return fs1;
                    }
                }
            }
        } }


        // (text-nodes)
        { {
            // Term pattern: CompTextConstructor(<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match4_1 = expression;
                if(tom_is_fun_sym_CompTextConstructor(tom_match4_1)) {
                    Expression tom_match4_1_1 = tom_get_slot_CompTextConstructor_expression(tom_match4_1);
                    if(true) {
                        Expression c = tom_match4_1_1;
                        // A null string value means the content is used as it is. It is cast with
                        // xs:string unless it is already a string, then wrapped as untyped atomic.
                        Expression s = nodeStringValue(c);
                        if ((s!=null)==false)  {
                            s = c;
                        }
                        Expression fs1 = null;
                        if (nvu.isString(s) )
                            fs1 = tom_make_XsUntypedAtomic(s);
                        else
                            fs1 = tom_make_XsUntypedAtomic(tom_make_XsString(s));

                        // Only a kind-16 constructor that is not top-level text can get the
                        // string-length guard. Otherwise the untyped atomic value is returned as
                        // it is.
                        if (expression.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
                            if (!isTopLevelText((CompTextConstructor)expression)) {
                                // The guard is considered only when the content is a string, or an
                                // SaI2av call whose argument is a string.
                                boolean ok = nvu.isString(c);
                                if (c instanceof Expression) {
                                    Expression tom_match4_2_2 = c;
                                    if(tom_is_fun_sym_SaI2av(tom_match4_2_2)) {
                                        Expression tom_match4_2_2_1 = tom_get_slot_SaI2av_arg(tom_match4_2_2);
                                        if(true) {
                                            ok = nvu.isString(tom_match4_2_2_1);
                                        }
                                    }
                                }
                                if (ok) {
                                    // walk up through FLWOR returns, single-item sequences and pass-through calls;
                                    // stop at an ancestor that consumes the string value
                                    boolean consumed = false;
                                    boolean rep = true;
                                    // The walk assumes the content has a parent and starts one
                                    // level higher, at the grandparent. A missing parent throws
                                    // here.
                                    Expression cd = c.getParent();
                                    Expression anc = c.getParent().getParent();
                                    // Walks upward while the ancestor only passes the value
                                    // through. That is a FLWOR whose return is the child we came
                                    // from, a sequence whose single item is that child, built-in
                                    // 50098, a constructor function, or an I2AV call. cd always
                                    // holds the child on the path just below anc.
                                    while (rep && anc != null) {
                                        rep = false;
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_4_10 = anc;
                                            if(tom_is_fun_sym_FLWORExpr(tom_match4_2_4_10)) {
                                                tom_get_slot_FLWORExpr_vars(tom_match4_2_4_10);
                                                tom_get_slot_FLWORExpr_whereExpr(tom_match4_2_4_10);
                                                tom_get_slot_FLWORExpr_orderby(tom_match4_2_4_10);
                                                Expression tom_match4_2_4_10_4 = tom_get_slot_FLWORExpr_returnExpr(tom_match4_2_4_10);
                                                if(true) {
                                                    if (tom_match4_2_4_10_4==cd)  {
                                                        rep = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_5_6 = anc;
                                            if(tom_is_fun_sym_Expr(tom_match4_2_5_6)) {
                                                ExpressionList tom_match4_2_5_exprl = tom_get_slot_Expr_sequence(tom_match4_2_5_6);
                                                if(true) {
                                                    // Only an exact one-item sequence holding cd passes
                                                    // through. A sequence of two items, or one holding
                                                    // another node, stops the walk without a guard being
                                                    // skipped.
                                                    rep = tom_match4_2_5_exprl.size() == 1 && tom_match4_2_5_exprl.get(0) == cd;
                                                }
                                            }
                                        }
                                        // Attribute, processing-instruction and comment
                                        // constructors, plus built-ins 50092, 50132 and 50186,
                                        // consume the value. Reaching one stops the walk and skips
                                        // the guard.
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_6_10 = anc;
                                            if(tom_is_fun_sym_CompAttrConstructor(tom_match4_2_6_10)) {
                                                tom_get_slot_CompAttrConstructor_name(tom_match4_2_6_10);
                                                tom_get_slot_CompAttrConstructor_expression(tom_match4_2_6_10);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_6_13 = anc;
                                            if(tom_is_fun_sym_CompPIConstructor(tom_match4_2_6_13)) {
                                                tom_get_slot_CompPIConstructor_target(tom_match4_2_6_13);
                                                tom_get_slot_CompPIConstructor_characters(tom_match4_2_6_13);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_6_16 = anc;
                                            if(tom_is_fun_sym_CompCommentConstructor(tom_match4_2_6_16)) {
                                                tom_get_slot_CompCommentConstructor_expression(tom_match4_2_6_16);
                                                if(true) {
                                                    consumed = true; rep = false;
                                                }
                                            }
                                        }
                                        if (anc instanceof Expression) {
                                            Expression tom_match4_2_6_19 = anc;
                                            if(tom_is_fun_sym_FunctionCall(tom_match4_2_6_19)) {
                                                tom_get_slot_FunctionCall_name(tom_match4_2_6_19);
                                                tom_get_slot_FunctionCall_args(tom_match4_2_6_19);
                                                if(true) {
                                                    FunctionCall call = (FunctionCall)anc;
                                                    switch (call.getBuiltInFunction()) {
                                                        case BuiltInFunctions.FN_CONCAT:
                                                        case BuiltInFunctions.FN_LOWER_CASE:
                                                        case BuiltInFunctions.FN_UPPER_CASE:
                                                            consumed = true; rep = false;
                                                            break;
                                                        case BuiltInFunctions.FN_DATA:
                                                            rep = true;
                                                            break;
                                                        default:
                                                            if (call.isConstructorFunction())  {
                                                                rep = true;
                                                            } else
                                                            if (NormalizeVisitorUtil.isFunctionCall(call,SqlConstants.QN_I2AV))  {
                                                                rep = true;
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        if (rep) {
                                            cd = anc;
                                            anc = anc.getParent();
                                        }
                                    }
                                    // Reached only when no ancestor consumes the value. The value
                                    // is rebuilt as a FLWOR: one for-binding of a fresh variable
                                    // to 0, a where-clause comparing string-length of the value
                                    // with 0, and a return of a copy of the value. The fresh name
                                    // from vng cannot clash with user variables. The value appears
                                    // in both the where and the return clause, so the return gets
                                    // a clone and no node has two parents.
                                    if (!consumed) {
                                        // guard the value with a string-length comparison
                                        fs1 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null,vng.newVarName(),null),tom_make_LiteralInteger("0")),tom_empty_list_ExpressionList()),tom_make_ComparisonExpr(tom_make_FnStringLength(fs1),201,tom_make_LiteralInteger("0")),null,cloneAndMakeUnique(fs1));
                                    }
                                }
                            }
                        }
                        // fs1 is set on every path, so this rule never returns null.
                        return fs1;
                    }
                }
            }
        }}

        //(attr-nodes)
        { {
            // Term pattern: CompAttrConstructor(<Expression>,<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match5_1 = expression;
                if(tom_is_fun_sym_CompAttrConstructor(tom_match5_1)) {
                    tom_get_slot_CompAttrConstructor_name(tom_match5_1);
                    Expression tom_match5_1_2 = tom_get_slot_CompAttrConstructor_expression(tom_match5_1);
                    if(true) {
                        Expression c = tom_match5_1_2;
                        XQType.BooleanFunction alreadyUntyped = new XQType.BooleanFunction() {
                            public boolean f(XQType t) {
                                XQType t1 = t.getSchemaType();
                                if (t1 != null) { return t1.isXdtUntypedAtomic(); }
                                return false;
                            }
                        };
                        XQType type1 = nvu.getExprType(expression); // static type of the attribute
                        // A null type counts as already untyped atomic. Any other type passes only
                        // as a single attribute whose schema type is untyped atomic.
                        boolean ccondAlreadyUntypedAtomic = type1 == null || (type1.isAttribute() && !type1.isSequence() && type1.forEach2(alreadyUntyped));

                        // Otherwise the attribute constructor is replaced by its content
                        // expression, which is not atomized.
                        if (!ccondAlreadyUntypedAtomic) {
                            return c;
                        }

                        //(atomize-attr)
                        Expression r = atomizeExpression(c,false);
                        // The result is wrapped as untyped atomic. An unchanged content is wrapped
                        // as it is, and a missing content becomes an empty string.
                        if (r != null)  {
                            fs = tom_make_XsUntypedAtomic(r);
                        } else if (c != null) {
                            fs = tom_make_XsUntypedAtomic(c);
                        } else {
                            fs = tom_make_XsUntypedAtomic(tom_make_LiteralString(""));
                        }
                        return fs;
                    }
                }
            }
        }}


        //(comment-nodes)
        { {
            // Term pattern: CompCommentConstructor(<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match6_1 = expression;
                if(tom_is_fun_sym_CompCommentConstructor(tom_match6_1)) {
                    Expression tom_match6_1_1 = tom_get_slot_CompCommentConstructor_expression(tom_match6_1);
                    if(true) {
                        Expression c = tom_match6_1_1;
                        //(atomize-comment)
                        fs = atomizeExpression(c,false);
                        if (fs != null)  {
                            return tom_make_XsString(fs);
                        }
                        //(atomize-comment-opt)
                        return tom_make_XsString(c);
                    }
                }
            }
        }}


        //(pi-nodes)
        { {
            // Term pattern: CompPIConstructor(<Expression>,<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match7_7 = expression;
                if(tom_is_fun_sym_CompPIConstructor(tom_match7_7)) {
                    tom_get_slot_CompPIConstructor_target(tom_match7_7);
                    Expression tom_match7_7_2 = tom_get_slot_CompPIConstructor_characters(tom_match7_7);
                    if(true) {
                        Expression c = tom_match7_7_2;
                        //(atomize-pi)
                        fs = atomizeExpression(c,false);
                        if (fs != null)  {
                            return tom_make_XsString(fs);
                        }
                        //(atomize-pi-opt)
                        return tom_make_XsString(c);
                    }
                }
            }
        }}


        //(atomize-ifThenElse)
        { {
            // Term pattern: IfExpr(<Expression>,<Expression>,<Expression>)
            if (expression instanceof Expression) {
                Expression tom_match8_1 = expression;
                if(tom_is_fun_sym_IfExpr(tom_match8_1)) {
                    tom_get_slot_IfExpr_ifExpression(tom_match8_1);
                    Expression tom_match8_1_2 = tom_get_slot_IfExpr_thenExpression(tom_match8_1);
                    Expression tom_match8_1_3 = tom_get_slot_IfExpr_elseExpression(tom_match8_1);
                    if(true) {
                        Expression then = tom_match8_1_2;
                        Expression _else = tom_match8_1_3;
                        // Each branch is atomized on its own with the caller's inXmlQuery. The
                        // condition is not touched.
                        Expression at1 = atomizeExpression(then, inXmlQuery);
                        Expression at2 = atomizeExpression(_else, inXmlQuery);

                        // If at least one branch changed, a branch that did not change is kept. If
                        // neither changed, the if is left as it is.
                        if (at1!=null || at2!=null) {
                            ((IfExpr)expression).setThenExpression((at1!=null) ? at1:then);
                            ((IfExpr)expression).setElseExpression((at2!=null) ? at2:_else);
                            // The node is changed in place, so it is flagged for normalization and
                            // its cached type is cleared.
                            expression.setTryNormalization(true);
                            expression.setXQType(null);
                            return expression;
                        }
                        return null;
                    }
                }
            }
        }}


        //(atomize-sequence)
        if (nvu.isXMLValue(expression)||nvu.isXMLQuery(expression) ) {
            // Fallback for XML values and XML queries: the expression is wrapped in built-in 50098
            // and pushed into the SQL/XML query.
            fs =nvu.pushInSaXmlQuery(NormalizeVisitorUtil.newFc(50098,expression),inXmlQuery);
            if (fs != null) { return fs; }
        }

        // No rule applied, so the expression stays unchanged.
        return null;
    }

    /**
     * Adds an xs:string cast only when the expression is not already a string. A string expression
     * is returned as it is.
     */
    private Expression castToString(Expression expression) throws XQueryException {
        if (!nvu.isString(expression) ) { expression = tom_make_XsString(expression); }
        return expression;
    }



    /**
     * Keyed by each collection's metadata type name, but also searched by plain name in
     * inLineCollections.
     */
    private Map                 inlinedCollectionMapBySchemaType;


    /*
     * Computes the string value of a node expression.
     * 
     * Attribute, comment and processing-instruction constructors are reduced directly to their content cast to
     * string; any other node is handled by a NodeStringValueVisitor. Returns null if the string value cannot be
     * computed.
     */
    private Expression nodeStringValue( Expression originalExpression ) throws XQueryException 
    {
        // A null input fails this test and reaches the assert at the end.
        if (originalExpression instanceof Expression)
        {
            Expression attribute = originalExpression;
            Expression content;
            if (tom_is_fun_sym_CompAttrConstructor(attribute)) {
                tom_get_slot_CompAttrConstructor_name(attribute);
                content = tom_get_slot_CompAttrConstructor_expression(attribute);
                if (1 == 1 && content instanceof Expression) {
                    Expression e = content;

                    if (tom_is_fun_sym_Expr(e)) {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) 
                        {
                            // With several content items, each is cast to string and they are
                            // joined by fn:concat. The concat declaration is looked up by the item
                            // count, so three items use the 3-argument fn:concat.
                            if (list.size() > 1) 
                            {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) 
                                {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) 
                                {
                                    newStrExpr = newSequence.get(0);
                                }
                                else 
                                {
                                    QName fnConcat = new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions");
                                    FunctionDecl[] concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    newStrExpr = FunctionDecl.createFunctionCall(concat, newSequence);
                                }

                                return newStrExpr;
                            }
                            else 
                            {
                                // A single content item is cast directly, without fn:concat.
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) 
                    {
                        // Content that is not an Expr sequence is cast to string as a whole.
                        return castToString(content);
                    }
                }
            }

            if (tom_is_fun_sym_CompCommentConstructor(attribute)) 
            {
                content = tom_get_slot_CompCommentConstructor_expression(attribute);
                
                if (1 == 1 && content instanceof Expression) 
                { 
                    Expression e = content;
                    if (tom_is_fun_sym_Expr(e)) 
                    {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) 
                        {
                            if (list.size() > 1) 
                            {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) 
                                {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) 
                                {
                                    return newSequence.get(0);
                                }
                                else 
                                {
                                    QName fnConcat = new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions");
                                    FunctionDecl[] concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    return FunctionDecl.createFunctionCall(concat, newSequence);
                                }
                            }
                            else 
                            {
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) 
                    {
                        return castToString(content);
                    }
                }
            }

            // A processing instruction's string value is built from its characters only; the
            // target does not take part.
            if (tom_is_fun_sym_CompPIConstructor(attribute)) 
            {
                tom_get_slot_CompPIConstructor_target(attribute);
                content = tom_get_slot_CompPIConstructor_characters(attribute);

                if (1 == 1 && content instanceof Expression) 
                { 
                    Expression e = content;
                    if (tom_is_fun_sym_Expr(e)) {
                        ExpressionList list = tom_get_slot_Expr_sequence(e);

                        if (1 == 1) {
                            if (list.size() > 1) {
                                ExpressionList newSequence = new DefaultExpressionList();
                                Expression newStrExpr;
                                ExpressionIterator iterator = list.iterator();

                                while ( iterator.hasNext() ) {
                                    Expression expression = iterator.next();
                                    newStrExpr = castToString(expression);
                                    newSequence.add(newStrExpr);
                                }

                                if (newSequence.size() == 1) {
                                    return newSequence.get(0);
                                }
                                else {
                                    QName fnConcat = new QName( "fn", "concat", "http://www.w3.org/2005/xpath-functions" );
                                    FunctionDecl[] concat = staticContext.getFunction(fnConcat, newSequence.size());
                                    return FunctionDecl.createFunctionCall(concat, newSequence);
                                }
                            }
                            else {
                                return castToString(list.get(0));
                            }
                        }
                    }

                    if (1 == 1) {
                        return castToString(content);
                    }
                }
            }

            if (1 == 1) 
            {

                NodeStringValueVisitor visitor = new NodeStringValueVisitor( this );

                try {
                    // The visitor runs on the result of cloneAndMakeUnique rather than on
                    // originalExpression. An AbortException from it means no string value can be
                    // built, which is reported as null.
                    cloneAndMakeUnique(originalExpression).accept(visitor);
                }
                catch ( AbortException ex ) 
                {
                    return null;
                }

                Expression stringValue = visitor.getStringValue();
                int quantifier = nvu.exprQuantifier(stringValue);

                // An unbounded result is joined with an empty separator so that it yields a single
                // string. For example, the values "a" and "b" become "ab". A bounded result that
                // is not already a string is wrapped in xs:string.
                if (Quantifier.unbounded(quantifier)) 
                {
                    stringValue = tom_make_FnStringJoin( stringValue, tom_make_LiteralString( "" ) ); // no separator
                }
                else if (!nvu.isString(stringValue)) 
                {
                    stringValue = tom_make_XsString(stringValue);
                }
                return stringValue;
            }
        }

        assert false;
        return null;
    }

    /*
     * Simple extraction for node typed values. I.e., a node having a single text value can be reduced to that text
     * value.
     */
    private Expression nodeTypedValue( Expression originalExpression ) throws XQueryException {

        /*
         * Handle an element constructor whose content is an attribute constructor followed by a single text
         * constructor over a SaCol expression.
         */
        if (originalExpression instanceof Expression) {
            Expression elementWithAttributeAndTextChild = originalExpression;
            Expression theExpression;

            // The match requires exactly two children in the element constructor: an attribute
            // constructor first, then a text constructor over SaCol. Any other shape returns null.
            if (tom_is_fun_sym_CompElemConstructor(elementWithAttributeAndTextChild)) {
                tom_get_slot_CompElemConstructor_name(elementWithAttributeAndTextChild);
                Expression varname = tom_get_slot_CompElemConstructor_expression(elementWithAttributeAndTextChild);
                Expression attrAndTextChild;

                theExpression = varname;

                if (tom_is_fun_sym_Expr(theExpression)) {
                    ExpressionList list = tom_get_slot_Expr_sequence(theExpression);

                    if (tom_is_fun_sym_ExpressionList(list)) {

                        if (!tom_is_empty_ExpressionList_jtExpressionList(list))
                        {
                            Expression attrChild = tom_get_head_ExpressionList_jtExpressionList(list);
                            ExpressionList textChild = tom_get_tail_ExpressionList_jtExpressionList(list);

                            if (tom_is_fun_sym_CompAttrConstructor(attrChild)) {
                                tom_get_slot_CompAttrConstructor_name(attrChild);
                                tom_get_slot_CompAttrConstructor_expression(attrChild);

                                if (!tom_is_empty_ExpressionList_jtExpressionList(textChild)) {
                                    Expression nextchild = tom_get_head_ExpressionList_jtExpressionList(textChild);
                                    ExpressionList nullchild = tom_get_tail_ExpressionList_jtExpressionList(textChild);

                                    if (tom_is_fun_sym_CompTextConstructor(nextchild)) {
                                        theExpression = tom_get_slot_CompTextConstructor_expression(nextchild);

                                        if (tom_is_fun_sym_SaCol(theExpression)) {
                                            tom_get_slot_SaCol_arg1(theExpression);
                                            tom_get_slot_SaCol_arg2(theExpression);
                                            tom_get_slot_SaCol_arg3(theExpression);
                                            tom_get_slot_SaCol_arg4(theExpression);

                                            attrAndTextChild = theExpression;

                                            // A third child would make nullchild non-empty, and
                                            // the match would fail.
                                            if (tom_is_empty_ExpressionList_jtExpressionList(nullchild)) {
                                                if (1 == 1) {
                                                    // Only the SaCol expression is returned; the
                                                    // attribute child does not take part in the result.
                                                    return attrAndTextChild;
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

        return null;
    }


    /*
     * Reduce an expression to its effective boolean value. Returns null if the input is already a boolean that can
     * be used as it is, or if includeFnBoolean is set and the input would only be wrapped in fn:boolean.
     */
    Expression effectiveBoolean( Expression input, boolean includeFnBoolean, boolean forceActualBoolean) throws XQueryException 
    {
        final int     CMP_TRUE            = 200;
        final int     CMP_NUMERIC         = 201;

        final int     CMP_GENERAL_NODE    = 204;

        final int     CMP_GENERAL_STRING  = 2303;

        final int     LITERAL_AS_CHARARRAY_INT = 1600;

        final int     LITERAL_AS_CHARARRAY = 1703;

        boolean isBoolean = nvu.isBoolean( input );
        int quantifier = nvu.exprQuantifier( input );

        // A boolean input needs no rewrite when its quantifier is 0, or when it is 1 and
        // forceActualBoolean is not set. Null tells the caller to keep the input as it is.
        if (!includeFnBoolean && isBoolean) 
        {
            if (quantifier == 0 || (!forceActualBoolean && quantifier == 1)) 
            {
                return null;
            }
        }

        XQType inputType = nvu.getExprType( input );
        // Any occurrence of xdt:anyAtomicType gives no static category to test, so the input is
        // left to fn:boolean. When includeFnBoolean is set, the result is null.
        if (inputType != null && XQType.createXdtAnyAtomicType().equalsIgnoreOccurrence( inputType )) 
        {
            return includeFnBoolean ? null : tom_make_FnBoolean(input);
        }

        boolean isAtomicType, isNodeType, isNumeric, isStringOrUntypedAtomic;

        isAtomicType = (inputType != null) ? nvu.isAtomic( input ) : false;

        isNodeType = nvu.isNode(input);
        isNumeric = nvu.isNumeric(input);
        isStringOrUntypedAtomic = nvu.isStringOrUntypedAtomic(input);
        // This test runs after the anyAtomicType check, so an empty input of that type still takes
        // the fn:boolean path above.
        if (isEmpty(input)) 
        {
            return tom_make_FnFalse();
        }

        // This is true only when the type is a sequence or union and the flags are either all
        // unset or at least two of boolean, numeric and string are set. A node type alone, or a
        // node mixed with just one other category, fails it and is handled by the later branches.
        boolean controlFlow = inputType != null  && (inputType.isSequence() || inputType.isUnion()) &&
            (!isBoolean || isNumeric || isStringOrUntypedAtomic ) &&
            (!isNumeric || isBoolean || isStringOrUntypedAtomic) &&
            (!isStringOrUntypedAtomic || isBoolean || isNumeric ) &&
            (!isNodeType || isBoolean || isNumeric || isStringOrUntypedAtomic );

        if (controlFlow) 
        {
            // handle the case of control flow operators.
            if (input.getExpressionKind() == Expression.EXPR) // sequence
            {
                ExpressionList exprList = ( ( Expr ) input ).getSequence();
                Expression expr = null;

                for ( int i = 0; i < exprList.size(); ++i ) 
                {
                    Expression elem = tom_make_FnBoolean(exprList.get(i));

                    if (expr == null) 
                    {
                        expr = elem;
                    }
                    else 
                    {
                        expr = tom_make_OrExpr( expr, elem );
                    }
                }
                return expr;
            }
            else if (input.getExpressionKind() == Expression.IF_EXPR) // if expression
            {
                IfExpr e = ( IfExpr ) input;
                // The then branch is always reduced with includeFnBoolean false, while the else
                // branch inherits the caller's flag. A null result from either branch means that
                // branch is wrapped in fn:boolean instead.
                Expression expr = effectiveBoolean( e.getThenExpression(), false, forceActualBoolean );
                if (expr != null) 
                {
                    // The rewritten branch has its cached type cleared and is marked with
                    // setTryNormalization(true), because its result type has changed.
                    expr.setXQType( null );
                    expr.setTryNormalization( true );
                    e.setThenExpression( expr );
                }
                else 
                    e.setThenExpression( tom_make_FnBoolean( e.getThenExpression() ) );

                expr = effectiveBoolean( e.getElseExpression(), includeFnBoolean, forceActualBoolean );
                if (expr != null) 
                {
                    expr.setXQType( null );
                    expr.setTryNormalization( true );
                    e.setElseExpression( expr );
                }
                else 
                    e.setElseExpression( tom_make_FnBoolean( e.getElseExpression() ) );
                // The if expression is changed in place and returned, so the caller's tree now
                // holds the rewritten branches.
                e.setXQType( null );
                e.setTryNormalization( true );
                return e;
            }
            else if (input.getExpressionKind() == Expression.FLWOR_EXPR) // FLWOR expression
            {
                FLWORExpr e = ( FLWORExpr ) input;
                // The FLWOR is modified in place: only its return expression is wrapped in
                // fn:boolean.
                e.setReturnExpression(tom_make_FnBoolean(e.getReturnExpression()));
                e.setXQType(null);
                e.setTryNormalization(true);
                return e;
            }
            else 
            {
                return includeFnBoolean ? null : tom_make_FnBoolean(input);
            }
        }
        else if (isNodeType) 
        {
            // A node that may be absent tests true only if it exists. Otherwise the node is
            // present and the result is the constant fn:true.
            if (Quantifier.nillable( quantifier )) 
            {
                return tom_make_FnExists(input);
            }
            else 
            {
                assert quantifier == 2 || quantifier == 0;
                return tom_make_FnTrue();
            }
        }
        else 
        {
            Expression expr = null;
            // Boolean, numeric and string tests are tried in that order, and only the first that
            // applies builds expr. An unbounded boolean is compared against fn:true instead of
            // being used directly.
            if (isBoolean) 
            {
                if (!Quantifier.unbounded( quantifier )) 
                {
                    expr = input;
                }
                else 
                {
                    expr = tom_make_ComparisonExpr(input,CMP_TRUE,tom_make_FnTrue());
                }
            }
            if (expr == null && isNumeric) 
            {
                expr = tom_make_ComparisonExpr(input,CMP_NUMERIC,tom_make_LiteralInteger("0"));
            }
            if (expr == null && isStringOrUntypedAtomic) 
            {
                // The value is cast to xs:string before it is compared with the empty string
                // literal, unless it is already a string.
                if(!nvu.isString( input )) 
                {
                    input = tom_make_XsString(input);
                }
                // compare against the empty string
                expr = tom_make_ComparisonExpr(input,CMP_NUMERIC,tom_make_Literal(LITERAL_AS_CHARARRAY,""));
            }
            if (expr != null) 
            {
                // When forceActualBoolean is set and the input may be absent, the test is guarded
                // by fn:exists. The guard gets a clone because input already sits inside expr, and
                // one node cannot be a child of both.
                if (forceActualBoolean && Quantifier.nillable( quantifier )) 
                {
                    return tom_make_AndExpr(tom_make_FnExists(cloneAndMakeUnique(input)),expr);
                }
                return expr;
            }
            else 
            {
                // This is reached only when none of the category flags are set. The input is then
                // left to fn:boolean, or null is returned when includeFnBoolean is set.
                assert inputType == null || (inputType != null && inputType.isEmpty());
                return includeFnBoolean ? null : tom_make_FnBoolean(input);
            }
        }
    }
    /*
     * get the quantifier representing the cardinality of the result of an expression.
     * 
     * @param expr the expression for which the quantifier is returned.
     * 
     * @return the quantifier as an integer.
     */
    int exprQuantifierFromExpr( Expression expr ) throws XQueryException {

        Expression subject;

        if (expr instanceof Expression) {
            Expression condition;
            Expression retexpr;
            subject = expr;

            // Literals, and/or expressions, quantified expressions and the node constructors below
            // all give 0.
            if (tom_is_fun_sym_Literal(subject)) { // LITERAL
                tom_get_slot_Literal_type(subject);
                tom_get_slot_Literal_characters(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            if (tom_is_fun_sym_OrExpr(subject)) {
                tom_get_slot_OrExpr_leftHandSide(subject);
                tom_get_slot_OrExpr_rightHandSide(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            if (tom_is_fun_sym_AndExpr(subject)) {
                tom_get_slot_AndExpr_lhs(subject);
                tom_get_slot_AndExpr_rhs(subject);

                if (1 == 1) {
                    return 0;
                }
            }

            // Arithmetic and comparison results are 0 only when both operands are 0; otherwise
            // they are 1.
            if (tom_is_fun_sym_AdditiveExpr(subject)) { // ARITHMETIC
                Expression e1 = tom_get_slot_AdditiveExpr_leftHandSide(subject);
                tom_get_slot_AdditiveExpr_operator(subject);
                Expression e2 = tom_get_slot_AdditiveExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            if (tom_is_fun_sym_MultiplicativeExpr(subject)) { // ARITHMETIC
                Expression e1 = tom_get_slot_MultiplicativeExpr_leftHandSide(subject);
                tom_get_slot_MultiplicativeExpr_operator(subject);
                Expression e2 = tom_get_slot_MultiplicativeExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression e1 = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                tom_get_slot_ComparisonExpr_operator(subject);
                Expression e2 = tom_get_slot_ComparisonExpr_rightHandSide(subject);

                Expression whatever1 = e1;
                Expression whatever2 = e2;

                if (1 == 1) {
                    if (nvu.exprQuantifier(whatever1) == 0 && nvu.exprQuantifier(whatever2) == 0) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            // Unary minus, fn:data and text constructors take their operand's quantifier
            // unchanged.
            if (tom_is_fun_sym_UnaryExpr(subject)) { // UNARY MINUS
                tom_get_slot_UnaryExpr_operator(subject);
                Expression e1 = tom_get_slot_UnaryExpr_expression(subject);

                if (1 == 1) {
                    return nvu.exprQuantifier(e1);
                }
            }

            if (tom_is_fun_sym_QuantifiedExpr(subject)) { // QUANTIFIEDS
                tom_get_slot_QuantifiedExpr_type(subject);
                tom_get_slot_QuantifiedExpr_variables(subject);
                tom_get_slot_QuantifiedExpr_satisfiesExpression(subject);

                if (1 == 1) {
                    // type is boolean
                    return 0;
                }
            }

            if (tom_is_fun_sym_FnData(subject)) {
                Expression arg = tom_get_slot_FnData_arg(subject);

                if (1 == 1) {
                    return nvu.exprQuantifier(arg);
                }
            }

            // Only the first declaration's result type is used. With no declared result type, the
            // quantifier is 3.
            if (tom_is_fun_sym_FunctionCall(subject)) {
                tom_get_slot_FunctionCall_name(subject);
                tom_get_slot_FunctionCall_args(subject);

                if (1 == 1) {

                    FunctionCall tmp = (FunctionCall) expr;
                    FunctionDecl[] decls = tmp.getFunctionDeclarations();

                    assert (decls != null && decls.length > 0);
                    FunctionDecl fd = decls[0];
                    assert fd != null;
                    SequenceType rt = fd.getResultType();
                    if (rt != null) {
                        return occurenceToQuantifier( rt.getOccurrenceIndicator() );
                    }
                    else {
                        return 3;
                    }

                }
            }

            /*
             * a FLWOR with a single for clause over the literal 0:
             * for $v in 0 where ... return ...
             */
            if (tom_is_fun_sym_FLWORExpr(subject)) { // FLWOR
                {
                    ExpressionList vars1 = tom_get_slot_FLWORExpr_vars(subject);
                    Expression whe1 = tom_get_slot_FLWORExpr_whereExpr(subject);
                    tom_get_slot_FLWORExpr_orderby(subject);
                    Expression ret1 = tom_get_slot_FLWORExpr_returnExpr(subject);

                    if (tom_is_fun_sym_ExpressionList(vars1)) {
                        if (!tom_is_empty_ExpressionList_jtExpressionList(vars1)) {
                            Expression var1 = tom_get_head_ExpressionList_jtExpressionList(vars1);
                            ExpressionList leastvars = tom_get_tail_ExpressionList_jtExpressionList(vars1);

                            // This rule fires only for exactly one clause, a for over a literal
                            // integer whose text is "0". Other forms fall through to the default
                            // of 3.
                            if (tom_is_fun_sym_ForVar(var1)) { // only valid under for
                                tom_get_slot_ForVar_name(var1);
                                Expression zero = tom_get_slot_ForVar_expr(var1);

                                if (tom_is_fun_sym_LiteralInteger(zero)) {

                                    // This compares the literal's text rather than its numeric
                                    // value.
                                    if (tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(zero))) {

                                        if (tom_is_empty_ExpressionList_jtExpressionList(leastvars)) {
                                            condition = whe1;
                                            retexpr = ret1;

                                            if (1 == 1) {

                                                int quant_retexpr = exprQuantifierFromExpr(retexpr);

                                                if (condition == null) {
                                                    return quant_retexpr;
                                                }
                                                else {
                                                    // the where clause may filter out the returned items
                                                    if (quant_retexpr == 0) {
                                                        return 1;
                                                    }
                                                    else if (quant_retexpr == 2) {
                                                        return 3;
                                                    }
                                                    else {
                                                        return quant_retexpr;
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

            // An external variable takes its quantifier from its declared occurrence. A
            // declaration of type 2301 gives 0. Any other declaration gives its bound expression's
            // quantifier, or 3 when the declaration has no bound expression.
            if (tom_is_fun_sym_VarName(subject)) { // VARIABLE NAME
                tom_get_slot_VarName_name(subject);

                if (1 == 1) {
                    VarDecl decl = ((VarName) expr).getVariableDeclaration();

                    if (decl != null && decl.isExternal()) {
                        return occurenceToQuantifier( decl.getTypeDeclaration().getOccurrenceIndicator() );
                    }

                    int declType = decl.getType();
                    if (declType == 2301) {
                        return 0;
                    }
                    else {
                        Expression vexpr = decl.getExpression();

                        if (vexpr != null) {
                            return nvu.exprQuantifier(vexpr);
                        }

                        return 3;
                    }
                }
            }

            /*
             * node constructors yield a single node
             */
            if (tom_is_fun_sym_CompElemConstructor(subject)) {
                tom_get_slot_CompElemConstructor_name(subject);
                tom_get_slot_CompElemConstructor_expression(subject);

                if (1 == 1) {
                    return 0;
                }
            }
            if (tom_is_fun_sym_CompTextConstructor(subject)) {
                {
                    Expression expression = tom_get_slot_CompTextConstructor_expression(subject);

                    if (1 == 1) {
                        return nvu.exprQuantifier(expression);
                    }
                }
            }
            if (tom_is_fun_sym_CompDocConstructor(subject)) {
                {
                    tom_get_slot_CompDocConstructor_expression(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }
            if (tom_is_fun_sym_CompAttrConstructor(subject)) {
                tom_get_slot_CompAttrConstructor_name(subject);
                tom_get_slot_CompAttrConstructor_expression(subject);

                if (1 == 1) {
                    return 0;
                }
            }
            if (tom_is_fun_sym_CompCommentConstructor(subject)) {
                {

                    tom_get_slot_CompCommentConstructor_expression(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }
            if (tom_is_fun_sym_CompPIConstructor(subject)) {
                {

                    tom_get_slot_CompPIConstructor_target(subject);
                    tom_get_slot_CompPIConstructor_characters(subject);

                    if (1 == 1) {
                        return 0;
                    }
                }
            }

            // Any expression kind not matched above gives 3.
            if (1 == 1) {
                return 3;
            }
        }

        assert false;
        return 3;
    }


    /**
     * Maps an occurrence code to a quantifier: 100 gives 1, 101 gives 3, 102 gives 2 and 103 gives
     * 0. Any other code falls back to 3.
     */
    private int occurenceToQuantifier( int occurence ) throws XQueryException {

        int quantifier = 3;

        switch ( occurence ) {
        case 100:
            quantifier = 1;
            break;
        case 101:
            quantifier = 3;
            break;
        case 102:
            quantifier = 2;
            break;
        case 103:
            quantifier = 0;
            break;
        default:
            quantifier = 3;
        }

        return quantifier;
    }

    /**
     * Joins predicates with AndExpr from the left, so [p1, p2, p3] becomes and(and(p1, p2), p3).
     * An empty list returns null. The predicates themselves become children of the new AndExpr
     * nodes.
     */
    private Expression MergePredicates( ExpressionList predicateList ) throws XQueryException {

        Expression result = null;

        if (predicateList instanceof ExpressionList) {
            if (tom_is_fun_sym_ExpressionList(predicateList)) {
                for ( ExpressionList l = predicateList; !tom_is_empty_ExpressionList_jtExpressionList(l); l = tom_get_tail_ExpressionList_jtExpressionList(l)) {
                    Expression predex = tom_get_head_ExpressionList_jtExpressionList(l);
                    tom_get_tail_ExpressionList_jtExpressionList(l);

                    if (1 == 1) {
                        if (result == null) {
                            result = predex; // no clone;
                        }
                        else {
                            result = tom_make_AndExpr( result, predex );
                        }
                    }
                }
            }
        }

        assert CheckParentsVisitor.checkExpression(result);
        return result;
    }

    /*
     * merges two ExpressionLists returning a new ExpressionList consisting of the members of both ExpressionLists.
     * 
     * @param l1 ExpressionList to precede l2
     * 
     * @param l2 ExpressionList to succeed l1
     * 
     * @return new ExpressionList consisting of the members of both ExpressionLists. Note: a null argument is
     * skipped; if both are null, null is returned.
     */
    ExpressionList MergeExpressionLists( ExpressionList l1, ExpressionList l2 ) {

        // Order is kept: l1's members come first, then l2's. A new list is built even when only
        // one argument is non-null.
        if (l1 == null && l2 == null) {
            return null;
        }

        DefaultExpressionList mergedExpressionList = new DefaultExpressionList();

        if (l1 != null) {
            mergedExpressionList.addAll(l1);
        }

        if (l2 != null) {
            mergedExpressionList.addAll(l2);
        }

        return mergedExpressionList;
    }

    /*
     * Returns true if the given QName is for a namespace declaration.
     */
    private boolean isNamespaceNode( QName qname )
    {
        // XML names are case-sensitive. "xmlns:a" and "xmlns" match, but "XMLNS" and "a:xmlns" do
        // not.
        if ((qname.getPrefix() != null && qname.getPrefix().equals( "xmlns" )) ||
                (qname.getPrefix() == null && qname.getLocalPart().equals( "xmlns" )) ) 
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached collection for name, looking first by name and then in the map keyed by
     * schema type name. Repeated calls with the same name return the same instance.
     */
    private InlinedCollection inLineCollections( String name ) throws XQueryException 
    {

        InlinedCollection col = ( InlinedCollection ) inlinedCollectionMap.get( name );

        if (col == null) 
        {
            col = ( InlinedCollection ) inlinedCollectionMapBySchemaType.get( name );

            if (col == null) 
            {

                col = new InlinedCollection( name, this );

                // A new collection is registered under both its name and its metadata type name. A
                // later lookup by either key will then find it.
                inlinedCollectionMap.put( name, col );
                inlinedCollectionMapBySchemaType.put( col.getMetadataTypeName(), col );

                // Only newly created collections get this flag set to false; cached ones keep
                // whatever flag they already have.
                col.setMainFLWORVarCloneNecessary( false );
            }
        }

        return col;
    }


	/**
	 * Inlines a collection call whose single argument is a string literal.
	 */
	protected InlinedCollection inLineCollections(FunctionCall fcall) throws XQueryException {

		// Any call without exactly one argument is left alone; null means no inlining took place.
		if (fcall.getArguments().size() != 1) return null;
		
		Expression p1 = fcall.getArguments().get(0);
		
		// The kind check comes before the cast to Literal. Only string literals are inlined.
		if ((p1.getExpressionKind() == Expression.LITERAL) && (((Literal)p1).isString())) {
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





    /**
     * Helper function that "inlines" all global variable usage in
     * the query tree. For example
     *
     * declare variable $x := 1;
     * return $x + 2
     *
     * will result in
     *
     * return 1 + 2
     *
     * External variables are replaced by calls that fetch their values.
     */
    private boolean inlineGlobalVars(Expression e) throws XQueryException
    {
        boolean rewrote = false;

        // Returns true only when at least one reference was replaced. With no prolog declarations
        // recorded there is nothing to inline, so the method reports no rewrite.
        ExpressionListIterator i = null;
        if (_mainModuleDeclarations == null) {
            return rewrote;
        }
        for (i = _mainModuleDeclarations.listIterator();
             i != null && i.hasNext();) {
            Expression exp = i.next();
            // Only variable declarations are handled
            if (exp.getExpressionKind() != Expression.VAR_DECL) {
                continue;
            }

            VarDecl varDecl = (VarDecl)exp;
            assert varDecl.isProlog();

            if (varDecl.isExternal()) {
                // Convert to extern function call
                if (varDecl.hasTypeDeclaration() == false) {
                    // An external variable must carry a declared type, because the type is encoded
                    // into the replacement call. With assertions disabled, processing stops here
                    // and false is returned, even if earlier declarations were already
                    // substituted.
                    assert false;

                    return false;
                }

                int stringLiteralType = 1703;
                int integerLiteralType = 1702;
                Expression nameLiteral = tom_make_Literal(stringLiteralType,
                    varDecl.getOriginalName().toString());

                // Encoding type information
                { varDecl.setXQType(null);
                  // The cached type was cleared on the line above, so this call recomputes it from
                  // the declaration rather than reusing a stale value.
                  XQType type = nvu.getExprType(varDecl);
                  Expression typeLiteral = null;
                  if (type.isElement()) {
                      XQElemuteType elem = (XQElemuteType)type;
                      Declaration decl = elem.getDeclaration();

                      String name = decl.getSchemaType().getDisplayName();

                      // The collection must have been referenced earlier
                      InlinedCollection ic = inLineCollections(name);
                      assert ic != null : "extvar was typed as " +
                          "element(*, " + name + "), but found no earlier " +
                          "reference to collection(" + "\"" +
                          decl.getQName().getLocalPart() + "\")" +
                          " in this connection.";

                      // Clone the collection's FLWOR expression and
                      // restrict it by key
                      FLWORExpr flower = (FLWORExpr)cloneAndMakeUnique(ic.getFlowerExpression());
                      // Cached types on the clone describe the unrestricted collection query. They
                      // are cleared here so the retyping after the where clause is added starts
                      // fresh.
                      nvu.clearXQType(flower);

                      ExpressionList decls = flower.getVariables();
                      // The rewrite relies on exactly one loop variable. That variable is the one
                      // passed to both key functions below.
                      assert decls.size() == 1;
                      Expression vd = decls.get(0);
                      assert vd.getExpressionKind() == Expression.VAR_DECL;
                      VarDecl loopVar = (VarDecl)vd;
                      nvu.clearXQType(loopVar);

                      // Any order by clause of the cloned query is dropped. Only its loop
                      // variable, the new where clause and its return expression are kept.
                      flower.setOrderByClause(null);

                      Expression ret = flower.getReturnExpression();
                      // The return expression is cast to CompElemConstructor next, and its
                      // normalization context supplies the ids encoded below. Any other kind of
                      // return would fail that cast.
                      assert ret.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;

                      CompElemConstructor cec = (CompElemConstructor)ret;
                      Expression substIt;

                      substIt = FunctionDecl.createFunctionCall(
                          staticContext.getFunction(SqlConstants.QN_KEYVAL),
                          DefaultExpressionList.create(loopVar.createVarName()));

                      // The tree id and fixed id come from the element constructor's normalization
                      // context. They tie the external value back to that constructor and are
                      // passed as integer literals.
                      ExprId eid = (ExprId)cec.getNormalizationContext();
                      typeLiteral = tom_make_Literal(integerLiteralType,
                          Integer.toString(eid.getTreeId()));
                      Expression fixedId = tom_make_Literal(integerLiteralType,
                          Integer.toString(eid.getFixedId()));
                      Expression occurrence = tom_make_Literal(integerLiteralType,
                          Integer.toString(type.getOccurrence()));

                      ExpressionList preds;
                      // The arguments to the QN_EXTKEYVAL call are positional: loop variable,
                      // variable name, tree id, fixed id, then occurrence. Occurrence is appended
                      // on the next line, so it must stay last.
                      preds = DefaultExpressionList.create(loopVar.createVarName(),
                          nameLiteral, typeLiteral, fixedId);

                      preds.add(occurrence);
                      Expression pred = FunctionDecl.createFunctionCall(
                          staticContext.getFunction(SqlConstants.QN_EXTKEYVAL), preds);

                      // The where clause replaces any existing one. It compares the key of each
                      // loop item (QN_KEYVAL) with the key derived from the external value
                      // (QN_EXTKEYVAL).
                      flower.setWhereClause(new ComparisonExpr(substIt,
                          200, pred));

                      // The restricted FLWOR is retyped after its where clause changes, before it
                      // becomes the substitute for every reference to the variable.
                      nvu.getExprType(flower, true);
                      substIt = flower;

                      // Replace all references to the external variable
                      SubstituteVarNameVisitor subst =
                          new SubstituteVarNameVisitor(varDecl.createVarName(),
                          substIt, this);
                      // The counter starts at 1, so a value above 1 afterwards means at least one
                      // reference to the external variable was replaced. Unused declarations
                      // therefore do not count as a rewrite.
                      subst.setSubstCounter(1);
                      e = subst.substitute(e);

                      if (subst.getSubstCounter() > 1) {
                          rewrote = true;
                      }
                  } else {
                      // Not an element: some sort of atomic type,
                      // such as float or integer

                      typeLiteral = tom_make_Literal(integerLiteralType,
                          Integer.toString(type.getBaseBuiltInTypeId()));
                      int occ = type.getOccurrence();
                      Expression occurrence = tom_make_Literal(integerLiteralType,
                          Integer.toString(occ));
                      Expression substIt = FunctionDecl.createFunctionCall(
                          staticContext.getFunction(SqlConstants.QN_EXTVAR),
                          DefaultExpressionList.create(nameLiteral, typeLiteral, occurrence));

                      // Occurrence values 0 and 1 are treated as singletons and substituted
                      // directly. Any other occurrence value takes the wrapping branch below.
                      boolean singleton = (occ == 0 || occ == 1);
                      if (!singleton) {
                          // Wrap non-singleton values in an implicit for loop
                          VarDecl subVar = (VarDecl)tom_make_ForVar(
                              tom_make_QName(null, vng.newVarName(), null), substIt);
                          ExpressionList vars = tom_cons_list_ExpressionList(subVar,
                              tom_empty_list_ExpressionList());
                          substIt = tom_make_FLWORExpr(vars, null, null,
                              subVar.createVarName());
                      }

                      // Replace all references to the external variable
                      SubstituteVarNameVisitor subst =
                          new SubstituteVarNameVisitor(varDecl.createVarName(),
                          substIt, this);
                      // The counter starts at 1; only a count above 1 after substitution marks the
                      // query as rewritten.
                      subst.setSubstCounter(1);
                      e = subst.substitute(e);
                      if (subst.getSubstCounter() > 1) {
                          rewrote = true;
                      }
                  }
                }

            } else {
                // Inline atomic initializers, others only when
                // assignExprId returns 1 for them
                Expression initializer = varDecl.getExpression();
                // Atomic initializers are always inlined. Other initializers are inlined only when
                // assignExprId(initializer, 1) yields 1; otherwise the declaration and its
                // references are left untouched.
                boolean shouldInlineIt = nvu.isAtomic(initializer);
                if (!shouldInlineIt) {
                    shouldInlineIt = assignExprId(initializer, 1) == 1;
                }

                if (shouldInlineIt) {
                    SubstituteVarNameVisitor subst =
                        new SubstituteVarNameVisitor(varDecl.createVarName(),
                        initializer, this);
                    // The counter starts at 1, so only an actual replacement of a reference makes
                    // the count exceed 1 and sets rewrote.
                    subst.setSubstCounter(1);
                    e = subst.substitute(e);

                    if (subst.getSubstCounter() > 1) {
                        rewrote = true;
                    }
                }
            }
        }

        return rewrote;
    }

    private Expression normalizeMainModule(MainModule mainModule)
        throws XQueryException
    {
        // A static context is needed to resolve the key and external-value functions while
        // inlining. Without it, the method returns null, which callers read as no change.
        if (staticContext == null) {
            assert false;
            return null;
        }

        int counter = 0;

        if ((mainModule.getProlog() == null) ||
            (mainModule.getProlog().getDeclarations() == null)) {
            // No declarations, so nothing will be inlined
        } else {
            // The declarations are kept in a field because inlineGlobalVars reads them from there
            // rather than from the module. When the prolog has none, the field keeps its previous
            // value, which is null for a fresh visitor.
            _mainModuleDeclarations = mainModule.getProlog().getDeclarations();
        }

        // Inline global variables
        if (inlineGlobalVars(mainModule)) {
            return mainModule;
        }

        // No changes made
        return null;
    }

    /**
     * Tells whether the expression always yields the empty sequence.
     */
    public boolean isEmpty(Expression n)
    {
        return isEmptyFromExpr(n);
    }

    /**
     * Conservative check: true only for EmptyExpr, sequences whose items are all empty, FLWORs
     * with an empty return, and variables whose initializer is empty. Anything not recognized
     * yields false.
     */
    public boolean isEmptyFromExpr(Expression n)
    {
        {
            if (n instanceof Expression) {
                Expression tmpExpr = n;
                {
                    if (tom_is_fun_sym_EmptyExpr(tmpExpr)) {

                        if (1 == 1) {
                            return true;
                        }
                    }
                    if (tom_is_fun_sym_Expr(tmpExpr)) {

                        if (1 == 1) {
                            {
                                ExpressionList tmp = tom_get_slot_Expr_sequence(tmpExpr);
                                if (1 == 1) {
                                    if (tmp instanceof ExpressionList) {
                                        ExpressionList tmpList = tmp;
                                        if (tom_is_fun_sym_ExpressionList(tmpList)) {
                                            // A sequence is empty only if every item is empty. A
                                            // sequence with no items is therefore reported as
                                            // empty.
                                            for (ExpressionList rest = tmpList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                                Expression tmpExpr2 = tom_get_head_ExpressionList_jtExpressionList(rest);
                                                tom_get_tail_ExpressionList_jtExpressionList(rest);
                                                if (1 == 1) {
                                                    if (!isEmptyFromExpr(tmpExpr2)) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    }
                    if (tom_is_fun_sym_FLWORExpr(tmpExpr)) {
                        {
                            tom_get_slot_FLWORExpr_vars(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_whereExpr(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_orderby(tmpExpr);
                        }
                        {
                            // Only the return expression decides. The bindings and where clause
                            // are not examined, so a FLWOR whose where clause filters out every
                            // tuple is still reported as non-empty.
                            Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
                            if (1 == 1) {
                                return isEmptyFromExpr(returnExpr);
                            }
                        }
                    }
                    if (tom_is_fun_sym_VarName(tmpExpr)) {
                        {
                            tom_get_slot_VarName_name(tmpExpr);
                            if (1 == 1) {
                                VarDecl decl = ((VarName) n).getVariableDeclaration();
                                // An external variable's value is unknown at this point, so it is
                                // never assumed empty. A local or prolog variable is judged by its
                                // initializer; without an initializer the check falls through to
                                // false.
                                if (decl != null && decl.isExternal()) {
                                    return false;

                                } else {
                                    if (decl.getExpression() != null) {
                                        return isEmptyFromExpr(decl.getExpression());
                                    }
                                }
                            }
                        }
                    }
                    if (1 == 1) {
                        return false;
                    }
                }
            }
        }

        // Reached only when n is null, since every non-null Expression returns inside the block
        // above.
        assert false;
        return false;
    }

    /**
     * Tells whether the expression yields atomic values.
     */
    protected boolean isAtomicFromExpr(Expression n)
    {
        {
            if (n instanceof Expression) {
                Expression tmpExpr = n;
                {
                    if (tom_is_fun_sym_CastableExpr(tmpExpr)) {
                        {
                            tom_get_slot_CastableExpr_expression(tmpExpr);
                        }
                        {
                            tom_get_slot_CastableExpr_singleType(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CastExpr(tmpExpr)) {
                        {
                            tom_get_slot_CastExpr_expression(tmpExpr);
                        }
                        {
                            tom_get_slot_CastExpr_singleType(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_InstanceofExpr(tmpExpr)) {
                        {
                            tom_get_slot_InstanceofExpr_expression(tmpExpr);
                        }
                        {
                            tom_get_slot_InstanceofExpr_sequenceType(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_AdditiveExpr(tmpExpr)) {
                        {
                            tom_get_slot_AdditiveExpr_leftHandSide(tmpExpr);
                        }
                        {
                            tom_get_slot_AdditiveExpr_operator(tmpExpr);
                        }
                        {
                            tom_get_slot_AdditiveExpr_rightHandSide(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_ComparisonExpr(tmpExpr)) {
                        {
                            tom_get_slot_ComparisonExpr_leftHandSide(tmpExpr);
                        }
                        {
                            tom_get_slot_ComparisonExpr_operator(tmpExpr);
                        }
                        {
                            tom_get_slot_ComparisonExpr_rightHandSide(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_MultiplicativeExpr(tmpExpr)) {
                        {
                            tom_get_slot_MultiplicativeExpr_leftHandSide(tmpExpr);
                        }
                        {
                            tom_get_slot_MultiplicativeExpr_operator(tmpExpr);
                        }
                        {
                            tom_get_slot_MultiplicativeExpr_rightHandSide(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_OrExpr(tmpExpr)) {
                        {
                            tom_get_slot_OrExpr_leftHandSide(tmpExpr);
                        }
                        {
                            tom_get_slot_OrExpr_rightHandSide(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_RangeExpr(tmpExpr)) {
                        {
                            tom_get_slot_RangeExpr_leftHandSide(tmpExpr);
                        }
                        {
                            tom_get_slot_RangeExpr_rightHandSide(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_Literal(tmpExpr)) {
                        {
                            tom_get_slot_Literal_type(tmpExpr);
                        }
                        {
                            tom_get_slot_Literal_characters(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_QuantifiedExpr(tmpExpr)) {
                        {
                            tom_get_slot_QuantifiedExpr_type(tmpExpr);
                        }
                        {
                            tom_get_slot_QuantifiedExpr_variables(tmpExpr);
                        }
                        {
                            tom_get_slot_QuantifiedExpr_satisfiesExpression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_UnaryExpr(tmpExpr)) {
                        {
                            tom_get_slot_UnaryExpr_operator(tmpExpr);
                        }
                        {
                            tom_get_slot_UnaryExpr_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_AndExpr(tmpExpr)) {
                        {
                            tom_get_slot_AndExpr_lhs(tmpExpr);
                        }
                        {
                            tom_get_slot_AndExpr_rhs(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_SaXmlQuery(tmpExpr)) {
                        {
                            Expression callee = tom_get_slot_SaXmlQuery_arg1(tmpExpr);
                            if (1 == 1) {
                                // An SaXmlQuery is judged by its first argument.
                                return isAtomicFromExpr(callee);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FunctionCall(tmpExpr)) {
                        {
                            tom_get_slot_FunctionCall_name(tmpExpr);
                        }
                        {
                            tom_get_slot_FunctionCall_args(tmpExpr);
                            if (1 == 1) {
                                {
                                    FunctionCall call = (FunctionCall)n;
                                    {
                                        // SQL update calls count as atomic before any declaration
                                        // lookup.
                                        if (call.isSQLUpdate()) {
                                            return true;
                                        }
                                        // Declared functions are atomic when their result
                                        // item type is missing or of kind 3

                                        FunctionDecl[] functions = staticContext.getFunction(call.getName());
                                        if (functions != null) {
                                            // Only the first declaration found under the call's
                                            // name is checked. A missing result type, or a missing
                                            // item type, is treated as atomic.
                                            FunctionDecl decl = functions[0];
                                            assert decl != null;
                                            SequenceType type = decl.getResultType();
                                            Expression et = (type == null ? null : (type.getItemType()));
                                            if (et == null || et.getExpressionKind() == Expression.ATOMIC_TYPE) {
                                                return true;
                                            }
                                        } else {
                                            // For calls without a declaration, only a QN_COL call
                                            // (prefix ignored) and built-in function 50092 count
                                            // as atomic. Every other built-in is reported as
                                            // non-atomic.
                                            if (call.getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
                                                return true;
                                            }
                                            if (call.getBuiltInFunction() == BuiltInFunctions.FN_CONCAT) {
                                                return true;
                                            }
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    if (tom_is_fun_sym_FLWORExpr(tmpExpr)) {
                        {
                            tom_get_slot_FLWORExpr_vars(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_whereExpr(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_orderby(tmpExpr);
                        }
                        {
                            Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
                            if (1 == 1) {
                                // Only the return expression decides whether a FLWOR is atomic.
                                // Its bindings and where clause are ignored.
                                return isAtomicFromExpr(returnExpr);
                            }
                        }
                    }
                    if (tom_is_fun_sym_EmptyExpr(tmpExpr)) {

                        if (1 == 1) {
                            // EmptyExpr counts as non-atomic. A sequence with no items, handled
                            // next, counts as atomic because no item fails the check.
                            return false;
                        }
                    }
                    if (tom_is_fun_sym_Expr(tmpExpr)) {

                        if (1 == 1) {
                            {
                                ExpressionList tmp = tom_get_slot_Expr_sequence(tmpExpr);
                                if (1 == 1) {
                                    if (tmp instanceof ExpressionList) {
                                        ExpressionList tmpList = tmp;
                                        if (tom_is_fun_sym_ExpressionList(tmpList)) {
                                            // A sequence is atomic only if every item is atomic.
                                            for (ExpressionList rest = tmpList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                                Expression tmpExpr2 = tom_get_head_ExpressionList_jtExpressionList(rest);
                                                tom_get_tail_ExpressionList_jtExpressionList(rest);
                                                if (1 == 1) {
                                                    if (!isAtomicFromExpr(tmpExpr2)) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    }
                    if (tom_is_fun_sym_IfExpr(tmpExpr)) {
                        {
                            tom_get_slot_IfExpr_ifExpression(tmpExpr);
                        }
                        {
                            Expression thenExpr = tom_get_slot_IfExpr_thenExpression(tmpExpr);
                            Expression elseExpr = tom_get_slot_IfExpr_elseExpression(tmpExpr);
                            if (1 == 1) {
                                // Both branches must be atomic; the condition is not examined.
                                return isAtomicFromExpr(thenExpr) && isAtomicFromExpr(elseExpr);
                            }
                        }
                    }
                    if (tom_is_fun_sym_VarName(tmpExpr)) {
                        {
                            tom_get_slot_VarName_name(tmpExpr);
                            if (1 == 1) {
                                VarDecl decl = ((VarName) n).getVariableDeclaration();
                                // External variables are assumed atomic here. Other variables
                                // follow their initializer, and a variable without one falls
                                // through to false.
                                if (decl != null && decl.isExternal()) {
                                    return true;
                                } else {
                                    if (decl.getExpression() != null) {
                                        return isAtomicFromExpr(decl.getExpression());
                                    }
                                }
                            }
                        }
                    }
                    if (1 == 1) {
                        return false;
                    }
                }
            }
        }

        // Reached only when n is null, since every non-null Expression returns inside the block
        // above.
        assert false;
        return false;
    }

    /**
     * Tells whether the expression yields nodes.
     */
    protected boolean isNodeFromExpr(Expression n)
    {
        // A null expression yields false here without reaching the assertion at the end of the
        // method.
        if (n == null) {
            return false;
        }

        {
            if (n instanceof Expression) {
                Expression tmpExpr = n;
                {
                    // All computed node constructors and path expressions count as nodes; their
                    // contents are not examined.
                    if (tom_is_fun_sym_CompElemConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompElemConstructor_name(tmpExpr);
                        }
                        {
                            tom_get_slot_CompElemConstructor_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CompDocConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompDocConstructor_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CompAttrConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompAttrConstructor_name(tmpExpr);
                        }
                        {
                            tom_get_slot_CompAttrConstructor_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CompTextConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompTextConstructor_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CompCommentConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompCommentConstructor_expression(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_CompPIConstructor(tmpExpr)) {
                        {
                            tom_get_slot_CompPIConstructor_target(tmpExpr);
                        }
                        {
                            tom_get_slot_CompPIConstructor_characters(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_PathExpr(tmpExpr)) {
                        {
                            tom_get_slot_PathExpr_steps(tmpExpr);
                            if (1 == 1) {
                                return true;
                            }
                        }
                    }
                    if (tom_is_fun_sym_SaXmlQuery(tmpExpr)) {
                        {
                            Expression callee = tom_get_slot_SaXmlQuery_arg1(tmpExpr);
                            if (1 == 1) {
                                return isNodeFromExpr(callee);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FLWORExpr(tmpExpr)) {
                        {
                            tom_get_slot_FLWORExpr_vars(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_whereExpr(tmpExpr);
                        }
                        {
                            tom_get_slot_FLWORExpr_orderby(tmpExpr);
                        }
                        {
                            Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
                            if (1 == 1) {
                                // Only the return expression decides whether a FLWOR yields nodes.
                                return isNodeFromExpr(returnExpr);
                            }
                        }
                    }
                    if (tom_is_fun_sym_EmptyExpr(tmpExpr)) {

                        if (1 == 1) {
                            return false;
                        }
                    }
                    if (tom_is_fun_sym_Expr(tmpExpr)) {

                        if (1 == 1) {
                            {
                                ExpressionList tmp = tom_get_slot_Expr_sequence(tmpExpr);
                                if (1 == 1) {
                                    if (tmp instanceof ExpressionList) {
                                        ExpressionList tmpList = tmp;
                                        if (tom_is_fun_sym_ExpressionList(tmpList)) {
                                            // A sequence yields nodes only if every item does. A
                                            // sequence with no items is reported as yielding
                                            // nodes, while EmptyExpr above is not.
                                            for (ExpressionList rest = tmpList; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                                Expression tmpExpr2 = tom_get_head_ExpressionList_jtExpressionList(rest);
                                                tom_get_tail_ExpressionList_jtExpressionList(rest);
                                                if (1 == 1) {
                                                    if (!isNodeFromExpr(tmpExpr2)) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    }

                    if (tom_is_fun_sym_VarName(tmpExpr)) {
                        {
                            tom_get_slot_VarName_name(tmpExpr);
                            if (1 == 1) {
                                VarDecl decl = ((VarName) n).getVariableDeclaration();
                                // External variables are never assumed to yield nodes. Other
                                // variables follow their initializer, and a variable without one
                                // falls through to false.
                                if (decl != null && decl.isExternal()) {
                                    return false;

                                } else {
                                    if (decl.getExpression() != null) {

                                        return isNodeFromExpr(decl.getExpression());
                                    }
                                }
                            }
                        }
                    }
                    if (1 == 1) {
                        return false;
                    }
                }
            }
        }

        // Reached only when n is non-null but not an Expression, which the declared parameter type
        // rules out.
        assert false;
        return false;
    }

	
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
				if(e.getExpressionKind() == Expression.ATOMIC_TYPE && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && ((AtomicType)e).getName().getLocalPart().equals("boolean"))) 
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

				if(e.getExpressionKind() == Expression.ATOMIC_TYPE && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && ((AtomicType)e).getName().getLocalPart().equals("boolean"))) 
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
				if(e.getExpressionKind() == Expression.ATOMIC_TYPE && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))) {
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
				if(e.getExpressionKind() == Expression.ATOMIC_TYPE && (((AtomicType)e).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))) {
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
                    if (itemType.getExpressionKind() == Expression.ATOMIC_TYPE &&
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
                    if (typeDecl.getExpressionKind() == Expression.ATOMIC_TYPE &&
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
                        if (itemType != null && itemType.getExpressionKind() == Expression.ATOMIC_TYPE &&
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
                    if (typeDecl.getExpressionKind() == Expression.ATOMIC_TYPE &&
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
        if(fun_sym.getArguments() != null && fun_sym.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR) {
              
            FLWORExpr flworExpr = (FLWORExpr)fun_sym.getArguments().get(0);
            Expression rightExpr =  fun_sym.getArguments().get(1);
            Expression whereClause = flworExpr.getWhereClause();
            if(whereClause != null && whereClause.getExpressionKind() == Expression.COMPARISON_EXPR) { 
                ComparisonExpr compExpr = (ComparisonExpr) whereClause;
                if(compExpr.getOperator() == ComparisonExpr.EQ) {                        
                   // Only the left side is rewritten when both sides qualify. The extKeyVal name
                   // is matched by local part only. The FLWOR is changed in place and returned.
                   if(compExpr.getLeftHandSide().getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)(compExpr.getLeftHandSide())).getName().getLocalPart().equals("extKeyVal")) {
                        ExpressionList exprList = DefaultExpressionList.create(compExpr.getLeftHandSide(), rightExpr);
                        compExpr.setLeftHandSide(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), exprList));
                        newExpr = flworExpr;
                    }
                    else if(compExpr.getRightHandSide().getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)(compExpr.getRightHandSide())).getName().getLocalPart().equals("extKeyVal")) {                            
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
                        !(parent.getExpressionKind() == Expression.VAR_DECL &&
                            ((grandParent.getExpressionKind() == Expression.FLWOR_EXPR && ((VarDecl) parent).isFor()) || grandParent.getExpressionKind() == Expression.QUANTIFIED_EXPR))) {
                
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
            case Expression.COMP_ELEM_CONSTRUCTOR:{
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
            case Expression.EXPR:{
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
        
            case Expression.FLWOR_EXPR: {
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
            case Expression.IF_EXPR: {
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



	// -----------------
	// NV predicates
	// -----------------
	boolean predIncludesFnExistsOnCol(Expression pred, FunctionCall fe) throws XQueryException {
		if (pred == null) return false;
		if (fe != null) {
			if (tom_is_fun_sym_AndExpr(pred)) {
				Expression lhs = tom_get_slot_AndExpr_lhs(pred);
				Expression rhs = tom_get_slot_AndExpr_rhs(pred);
				// For an and, the check passes if either side includes the fn:exists.
				return (predIncludesFnExistsOnCol(lhs,fe) || predIncludesFnExistsOnCol(rhs,fe));
			}
			if (tom_is_fun_sym_OrExpr(pred)) {
				Expression lhs = tom_get_slot_OrExpr_leftHandSide(pred);
				Expression rhs = tom_get_slot_OrExpr_rightHandSide(pred);
				// For an or, every branch must include it, so both sides are required.
				return (predIncludesFnExistsOnCol(lhs,fe) && predIncludesFnExistsOnCol(rhs,fe));
			}
			if (tom_is_fun_sym_FnExists(pred)) {
				Expression col = tom_get_slot_FnExists_arg(pred);
				if (tom_is_fun_sym_SaCol(col)) {
					Expression g1 = tom_get_slot_SaCol_arg1(col);
					Expression g2 = tom_get_slot_SaCol_arg2(col);
					Expression g4 = tom_get_slot_SaCol_arg4(col);
					if (tom_is_fun_sym_FnExists(fe)) {
						Expression feCol = tom_get_slot_FnExists_arg(fe);
						if (tom_is_fun_sym_SaCol(feCol)) {
							Expression _g1 = tom_get_slot_SaCol_arg1(feCol);
							Expression _g2 = tom_get_slot_SaCol_arg2(feCol);
							Expression _g4 = tom_get_slot_SaCol_arg4(feCol);
							// Columns match on arg1, arg2 and arg4 by their string forms. arg3 is
							// ignored.
							if (g1.toString().equals(_g1.toString())
									&& g2.toString().equals(_g2.toString())
									&& g4.toString().equals(_g4.toString())) return true;
							return false;
						}
					}
				}
			}
			// Reached when the SaCol shape above did not apply. The fn:exists arguments are then
			// compared structurally.
			if (tom_is_fun_sym_FnExists(pred) && tom_is_fun_sym_FnExists(fe)) {
				Expression g1 = tom_get_slot_FnExists_arg(pred);
				Expression g2 = tom_get_slot_FnExists_arg(fe);
				if (g1.equalsExpression(g2, true)) return true;
				return false;
			}
			if (tom_is_fun_sym_ComparisonExpr(pred) && tom_is_fun_sym_FnExists(fe)) {
				Expression g1 = tom_get_slot_ComparisonExpr_leftHandSide(pred);
				Expression g2 = tom_get_slot_ComparisonExpr_rightHandSide(pred);
				Expression g3 = tom_get_slot_FnExists_arg(fe);

				// walk up through and/or/not until the comparison is found in a condition slot
				boolean found = false;
				Expression n = pred;
				Expression p = pred.getParent();
				// Parents are matched by identity. The comparison counts only if a chain of and,
				// or and not nodes leads into a where, if or satisfies slot.
				while (p != null && !found) {
					if (tom_is_fun_sym_FLWORExpr(p) && tom_get_slot_FLWORExpr_whereExpr(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_IfExpr(p) && tom_get_slot_IfExpr_ifExpression(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_QuantifiedExpr(p) && tom_get_slot_QuantifiedExpr_satisfiesExpression(p) == n) {
						found = true;
						break;
					}
					if (tom_is_fun_sym_OrExpr(p) || tom_is_fun_sym_AndExpr(p) || tom_is_fun_sym_FnNot(p)) {
						n = p;
						p = n.getParent();
						continue;
					}
					break;
				}
				if (!found) return false;

				if (g1.equalsExpression(g3, true) || g2.equalsExpression(g3, true)) return true;

				// look through aggregates and xs: constructor functions on either side
				Expression left = g1;
				if (tom_is_fun_sym_FnMin(g1)) {
					left = tom_get_slot_FnMin_arg(g1);
				} else if (tom_is_fun_sym_FnMax(g1)) {
					left = tom_get_slot_FnMax_arg(g1);
				} else if (tom_is_fun_sym_FnAvg(g1)) {
					left = tom_get_slot_FnAvg_arg(g1);
				} else if (tom_is_fun_sym_FunctionCall(g1)
						&& ((QName) tom_get_slot_FunctionCall_name(g1)).getNamespaceURI()
								.equals("http://www.w3.org/2001/XMLSchema")) {
					// Only the first argument of an xs: constructor is examined. An
					// xs:untypedAtomic wrapper around it is also stripped.
					Expression castArg = ((FunctionCall) g1).getArguments().get(0);
					if (castArg != null) {
						if (tom_is_fun_sym_XsUntypedAtomic(castArg)) {
							left = tom_get_slot_XsUntypedAtomic_arg(castArg);
						} else {
							left = castArg;
						}
					}
				}
				Expression right = g2;
				if (tom_is_fun_sym_FnMin(g2)) {
					right = tom_get_slot_FnMin_arg(g2);
				} else if (tom_is_fun_sym_FnMax(g2)) {
					right = tom_get_slot_FnMax_arg(g2);
				} else if (tom_is_fun_sym_FnAvg(g2)) {
					right = tom_get_slot_FnAvg_arg(g2);
				} else if (tom_is_fun_sym_FunctionCall(g2)
						&& ((QName) tom_get_slot_FunctionCall_name(g2)).getNamespaceURI()
								.equals("http://www.w3.org/2001/XMLSchema")) {
					Expression castArg = ((FunctionCall) g2).getArguments().get(0);
					if (castArg != null) {
						if (tom_is_fun_sym_XsUntypedAtomic(castArg)) {
							right = tom_get_slot_XsUntypedAtomic_arg(castArg);
						} else {
							right = castArg;
						}
					}
				}

				if (left.equalsExpression(g3, true) || right.equalsExpression(g3, true)) return true;

				// compare FLWORs ignoring the return clause when the argument of fn:exists returns 0
				if (g3 != null && tom_is_fun_sym_FLWORExpr(left)) {
					Expression re = tom_get_slot_FLWORExpr_returnExpr(left);
					if (tom_is_fun_sym_FLWORExpr(g3)) {
						Expression feRe = tom_get_slot_FLWORExpr_returnExpr(g3);
						// Applies only when the fn:exists FLWOR returns the literal 0 and nvu
						// reports quantifier 0 for this return. The return is then swapped for 0
						// so the clauses can be compared, and the original is put back before the
						// result is returned.
						if (tom_is_fun_sym_LiteralInteger(feRe)
								&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(feRe))
								&& nvu.exprQuantifier(re) == 0) {
							((FLWORExpr) left).setReturnExpression(tom_make_LiteralInteger("0"));
							boolean v = left.equalsExpression(g3, true);
							((FLWORExpr) left).setReturnExpression(re);
							return v;
						}
					}
				}
				if (g3 != null && tom_is_fun_sym_FLWORExpr(right)) {
					Expression re = tom_get_slot_FLWORExpr_returnExpr(right);
					if (tom_is_fun_sym_FLWORExpr(g3)) {
						Expression feRe = tom_get_slot_FLWORExpr_returnExpr(g3);
						if (tom_is_fun_sym_LiteralInteger(feRe)
								&& tom_terms_equal_String("0", tom_get_slot_LiteralInteger_value(feRe))
								&& nvu.exprQuantifier(re) == 0) {
							((FLWORExpr) right).setReturnExpression(tom_make_LiteralInteger("0"));
							boolean v = right.equalsExpression(g3, true);
							((FLWORExpr) right).setReturnExpression(re);
							return v;
						}
					}
				}
				return false;
			}
			return false;
		}
		// A null fe is not expected here. With assertions disabled the method answers false.
		assert false;
		return false;
	}

	///////////////////////
	//GENERAL  FUNCTIONS
	///////////////////////

	//assigns node and sub-node numbers to the prog
	int assignExprId(Expression prog, int currentID) throws XQueryException {
		// Atomic expressions receive no ids, and currentID is returned unchanged.
		if (nvu.isAtomic(prog)) return currentID;

		int t1 = assignExprId.assignExprIds(prog, fixedId, currentID);
		// -1 reports that ids could not be assigned, and fixedId is left unchanged.
		if (t1 == -1) {
			assert assignExprId.getAssignedMode() == -1;
			return -1;
		}

		// fixedId advances by the count just used, so the next call continues the numbering.
		fixedId = fixedId + t1;

		assert !nvu.dependsOnContext(prog, true);

		return assignExprId.getAssignedMode();
	}

	//returns counterpart
	Expression cloneExpression(Expression prog) throws XQueryException {
		if (prog==null) return null;
		return prog.cloneExpression(true);
	}

	ExpressionList cloneExpressionList(ExpressionList list) throws XQueryException {
		if (list==null) return null;

		ExpressionList copy = new DefaultExpressionList(list.size());
		for (int i=0; i<list.size(); i++) {
			copy.add(cloneExpression(list.get(i)));
		}
		return copy;
	}

	//make unique
	Expression cloneAndMakeUnique(Expression prog) throws XQueryException {
		if (prog==null) return null;

		// The shared cloneContext is used, unlike cloneExpression, which calls
		// cloneExpression(true).
		return prog.cloneExpression(cloneContext);
	}

	/**
	 * A general comparison of two single atomic operands becomes the value comparison of its
	 * operator, untyped operands cast as createValueCompFromGeneralComp does. An operand that may be
	 * empty is allowed only where the effective boolean value is all that is needed, since there the
	 * empty result of the value comparison and the false of the general one agree. Value
	 * comparisons are left as they are.
	 */
	private Expression normalizeGeneralOrValueComparisonExpr(ComparisonExpr expr) throws XQueryException {
		if (!expr.isGeneralComparison())
			return null;
		Expression lhs = expr.getLeftHandSide();
		Expression rhs = expr.getRightHandSide();
		XQType lhsType = nvu.getExprType(lhs);
		XQType rhsType = nvu.getExprType(rhs);
		if (lhsType == null || rhsType == null)
			return null;
		if ((!isAtMostOneAtomic(lhsType) || !isAtMostOneAtomic(rhsType)) && nvu.isAtomic(lhs) && nvu.isAtomic(rhs))
			return quantifyGeneralComparison(expr, lhs, isAtMostOneAtomic(lhsType), rhs, isAtMostOneAtomic(rhsType));
		if (!isAtMostOneAtomic(lhsType) || !isAtMostOneAtomic(rhsType))
			return null;
		if ((lhsType.isNillable() || rhsType.isNillable())
				&& (expr.getParent() == null || !onlyEffectiveBooleanNeeded(expr)))
			return null;
		return createValueCompFromGeneralComp(expr, lhs, nvu.isXdtUntypedAtomic(lhs),
				generalToValueCompOp(expr.getOperator()), rhs, nvu.isXdtUntypedAtomic(rhs));
	}

	/** A op B over atomic sequences becomes some $a in A, $b in B satisfies $a op $b (a single side stays as it is). */
	private Expression quantifyGeneralComparison(ComparisonExpr expr, Expression lhs, boolean lhsSingle, Expression rhs,
			boolean rhsSingle) throws XQueryException {
		ExpressionList vars = tom_empty_list_ExpressionList();
		if (!lhsSingle) {
			VarDecl vd = (VarDecl) tom_make_VarDecl(2303, tom_make_QName(null, vng.newVarName(), null), null, lhs);
			vars.add(vd);
			lhs = vd.createVarName();
		}
		if (!rhsSingle) {
			VarDecl vd = (VarDecl) tom_make_VarDecl(2303, tom_make_QName(null, vng.newVarName(), null), null, rhs);
			vars.add(vd);
			rhs = vd.createVarName();
		}
		Expression comparison = tom_make_ComparisonExpr(lhs, expr.getOperator(), rhs);
		comparison.copyLineColumnNumbering(expr);
		comparison.setTryNormalization(true);
		return tom_make_QuantifiedExpr(1600, vars, comparison);
	}

	private static boolean isAtMostOneAtomic(XQType type) {
		int occurrence = type.getOccurrence();
		return type.isSingleAtomic() && (occurrence == 0 || occurrence == 1);
	}

	/**
	 * The namespace URI of prefix in a constructor's namespace context (prefix -> declaration, the
	 * default element namespace under null), else in the prolog of the main module; without a
	 * default element namespace a null prefix gives "".
	 */
	private String resolvePrefix(Map nsContext, String prefix) {
		NamespaceContext.NamespaceDeclaration declaration = nsContext == null ? null
				: (NamespaceContext.NamespaceDeclaration) nsContext.get(prefix);
		if (declaration != null && declaration.uri != null)
			return declaration.uri;
		if (prefix != null)
			return staticContext.getNamespaceURI(prefix);
		String uri = staticContext.getMainModule().getDefaultElementTypeNamespace();
		return uri != null ? uri : "";
	}

	/**
	 * <!--c--> becomes comment {"c"}.
	 */
	private Expression normalizeXmlComment(DirCommentConstructor expr) throws XQueryException {
		return tom_make_CompCommentConstructor(tom_make_LiteralString(expr.getCharacters()));
	}

	/**
	 * <?t c?> becomes processing-instruction t {"c"}.
	 */
	private Expression normalizeXmlPI(DirPIConstructor expr) throws XQueryException {
		return new CompPIConstructor(tom_make_CompNCName(expr.getTarget()), tom_make_LiteralString(expr.getCharacters()));
	}

	/**
	 * A direct element constructor becomes the computed one with the same name and namespace
	 * context. Its attributes (but the namespace declarations, kept in that context) become
	 * computed attributes whose content lists the literal parts
	 * and enclosed expressions of the value in order; its character content becomes text
	 * constructors. Nested constructors were normalized before, when the content was visited.
	 */
	private Expression normalizeDirElemConstructor(DirElemConstructor expr) throws XQueryException {
		Map nsContext = expr.getNsContext();
		ExpressionList items = tom_empty_list_ExpressionList();
		if (expr.hasAttributes()) {
			for (ExpressionIterator it = expr.getAttributes().iterator(); it.hasNext();) {
				Expression attribute = it.next();
				Expression name = tom_get_slot_Attribute_name(attribute);
				Expression value = tom_get_slot_Attribute_value(attribute);
				// namespace declarations stay in the namespace context, they make no attribute
				if (com.ellefen.xquery.NamespaceScopeVisitor.getDeclaredNamespacePrefix((QName) name) != null)
					continue;
				ExpressionList parts = tom_empty_list_ExpressionList();
				if (value != null && ((com.ellefen.xquery.expr.AttributeValue) value).hasContent()) {
					for (ExpressionIterator pi = tom_get_slot_AttributeValue_content(value).iterator(); pi.hasNext();) {
						Expression part = pi.next(), i2av = tom_is_fun_sym_AttrCharContent(part) ? null : addI2av(part);
						// an empty text node keeps i2av from joining the parts with a space
						if (!parts.isEmpty())
							parts.add(tom_make_CompTextConstructor(tom_make_LiteralString("")));
						parts.add(tom_is_fun_sym_AttrCharContent(part)
								? tom_make_LiteralString(tom_get_slot_AttrCharContent_characters(part))
								: i2av != null ? i2av : part);
					}
				}
				items.add(tom_make_CompAttrConstructor2(name, parts.size() < 2 ? tom_make_Expr(parts)
						: FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_I2AV),
								tom_cons_list_ExpressionList(tom_make_Expr(parts), tom_empty_list_ExpressionList())), nsContext));
			}
		}
		if (expr.hasContent()) {
			Expression previous = null;
			for (ExpressionIterator it = expr.getContent().iterator(); it.hasNext();) {
				Expression item = it.next();
				// adjacent enclosed expressions make separate text nodes: an empty one between them
				if (previous != null && isEnclosedExpr(previous) && isEnclosedExpr(item))
					items.add(tom_make_CompTextConstructor(tom_make_LiteralString("")));
				previous = item;
				items.add(tom_is_fun_sym_ElementCharContent(item)
						? tom_make_CompTextConstructor(tom_make_LiteralString(tom_get_slot_ElementCharContent_characters(item)))
						: item);
			}
		}
		return tom_make_CompElemConstructor2(expr.getName(), tom_make_Expr(items), nsContext);
	}

	/** Neither character content nor a constructor (those make no atomic values). */
	private static boolean isEnclosedExpr(Expression e) {
		int kind = e.getExpressionKind();
		return kind != 78 && (kind < 12 || kind > 17) && (kind < 24 || kind > 26);
	}

	/*
	 * Computed constructors are the normal form of constructors. The value of an attribute, comment,
	 * processing instruction or text node is its content atomized and joined with spaces (i2av);
	 * in element and document content atomic values become text nodes (i2n).
	 */
	private Expression normalizeCompAttrConstructor(CompAttrConstructor expr) throws XQueryException {
		Expression content = addI2av(expr.getExpression());
		if (content == null)
			return null;
		expr.setExpression(content);
		return expr;
	}

	private Expression normalizeCompXmlComment(CompCommentConstructor expr) throws XQueryException {
		Expression content = addI2av(expr.getExpression());
		if (content == null)
			return null;
		expr.setExpression(content);
		return expr;
	}

	private Expression normalizeCompDocConstructor(CompDocConstructor expr) throws XQueryException {
		Expression content = nodeContent(expr.getExpression());
		if (content == null)
			return null;
		expr.setExpression(content);
		return expr;
	}

	private Expression normalizeCompElemConstructor(CompElemConstructor expr) throws XQueryException {
		Expression content = nodeContent(expr.getExpression());
		if (content == null)
			return null;
		expr.setExpression(content);
		return expr;
	}

	/**
	 * Content with atomic values gets them made text nodes (i2n); node content gets its adjacent
	 * text nodes merged into one. Null if the content stays.
	 */
	private Expression nodeContent(Expression content) throws XQueryException {
		if (content == null || !nvu.isNode(content))
			return addI2n(content);
		ExpressionList merged = tom_is_fun_sym_Expr(content) ? mergeAdjTextNodes(tom_get_slot_Expr_sequence(content)) : null;
		return merged != null ? tom_make_Expr(merged) : null;
	}

	private Expression normalizeCompTextConstructor(CompTextConstructor expr) throws XQueryException {
		Expression content = addI2av(expr.getExpression());
		if (content == null)
			return null;
		expr.setExpression(content);
		return expr;
	}

	private Expression normalizeCompXmlPI(CompPIConstructor expr) throws XQueryException {
		Expression content = addI2av(expr.getCharacters());
		if (content == null)
			return null;
		expr.setCharacters(content);
		return expr;
	}

	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The lookup failure is rethrown as NoClassDefFoundError, with the original exception
			// kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	//****************************************************
	class F2 extends XQType.UnaryFunctor {
		private XQType[] previous;
		private boolean[] result;
		public F2(XQType[] p, boolean[] r) {
			previous = p;
			result = r;
		}

		public XQType f(XQType xt) throws XQueryException {

			//xt is currently processed
			if (xt.isSequence())
				return xt.forEachInSequence(new F1(previous, result));
			assert !xt.isUnion();
			assert !xt.isSequence();
			if (xt.isText()) {
				return xt.forEachInSequence(new F1(previous, result));
			}
			return null;
		}
	}
	/**
	 * previous and result are one-element arrays shared with F2, so state carries across nested
	 * union and sequence walks.
	 */
	class F1 extends XQType.UnaryFunctor {
		private XQType[] previous;
		private boolean[] result;
		public F1(XQType[] p, boolean[] r) {
			previous = p;
			result = r;
		}

		public XQType f(XQType xt) throws XQueryException {

			//xt is currently processed
			//stops the traversal once a repeated or adjacent text node is found
			if (xt.isUnion())
				return xt.forEachInUnion(new F2(previous, result));
			assert !xt.isUnion();
			assert !xt.isSequence();
			if (xt.isText()) {
				// Occurrences 2 or 3, or a text node right after another text node, set result[0].
				// The "break" exception then aborts the traversal, so callers must catch it.
				if (xt.getOccurrence() == Quantifier.ZERO_OR_MORE ||
						xt.getOccurrence() == Quantifier.ONE_OR_MORE ||
						(previous[0] != null && previous[0].isText())) {
					result[0] = true;
					throw new XQueryException("break");
				}
				previous[0] = xt;
				previous[0] = xt;
			}
			// Any non-nillable type becomes the new previous, so only text nodes that directly
			// follow one another are caught.
			if (!xt.isNillable())
				previous[0] = xt;
			return null;
		}
	}
}
