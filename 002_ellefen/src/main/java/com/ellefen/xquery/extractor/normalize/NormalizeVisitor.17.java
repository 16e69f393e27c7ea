package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * cleanup an XQuery expression before the rewriting engine kicks in
 *
 * Input:  entire XQuery expression
 *
 * Output: cleaned up expression
 *
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor  {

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
        if (expression.getExpressionKind()==53) { return null; }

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

                        if (expression.getExpressionKind() == 16) {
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
                                                        case 50092:
                                                        case 50132:
                                                        case 50186:
                                                            consumed = true; rep = false;
                                                            break;
                                                        case 50098:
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
                        if (expression.getExpressionKind() == 16) {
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
                                                        case 50092:
                                                        case 50132:
                                                        case 50186:
                                                            consumed = true; rep = false;
                                                            break;
                                                        case 50098:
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
}
