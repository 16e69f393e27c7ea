package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;

/**
 * Visitor over Expression terms. Its one member here is private, takes no arguments and returns
 * nothing, so calling it can only raise an assertion error or trigger whatever the tom_make_ calls
 * at its end do.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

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
}
