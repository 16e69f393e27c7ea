package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xml.schema.Declaration;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * This visitor "normalizes" the query graph, among others by inlining
 * global variables.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
    /**
     * Static context used to resolve function declarations.
     */
    StaticContext staticContext = null;

    private AssignExprId assignExprId = null;

    /**
     * Helpers for typing and bulk transformations of the query graph.
     */
    protected NormalizeVisitorUtil nvu;

    private ExpressionList _mainModuleDeclarations = null;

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
            if (exp.getExpressionKind() != 70) {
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
                      assert vd.getExpressionKind() == 70;
                      VarDecl loopVar = (VarDecl)vd;
                      nvu.clearXQType(loopVar);

                      // Any order by clause of the cloned query is dropped. Only its loop
                      // variable, the new where clause and its return expression are kept.
                      flower.setOrderByClause(null);

                      Expression ret = flower.getReturnExpression();
                      // The return expression is cast to CompElemConstructor next, and its
                      // normalization context supplies the ids encoded below. Any other kind of
                      // return would fail that cast.
                      assert ret.getExpressionKind() == 15;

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
                Expression tmpExpr = (Expression) n;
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
                                        ExpressionList tmpList = (ExpressionList) tmp;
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
                            Expression returnExpr = (Expression)tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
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
                Expression tmpExpr = (Expression) n;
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
                            Expression callee = (Expression)tom_get_slot_SaXmlQuery_arg1(tmpExpr);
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
                                            if (et == null || et.getExpressionKind() == 3) {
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
                                            if (call.getBuiltInFunction() == 50092) {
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
                            Expression returnExpr = (Expression)tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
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
                                        ExpressionList tmpList = (ExpressionList) tmp;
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
                            Expression thenExpr = (Expression)tom_get_slot_IfExpr_thenExpression(tmpExpr);
                            Expression elseExpr = (Expression)tom_get_slot_IfExpr_elseExpression(tmpExpr);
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
                Expression tmpExpr = (Expression) n;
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
                            Expression callee = (Expression)tom_get_slot_SaXmlQuery_arg1(tmpExpr);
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
                            Expression returnExpr = (Expression)tom_get_slot_FLWORExpr_returnExpr(tmpExpr);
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
                                        ExpressionList tmpList = (ExpressionList) tmp;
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
}
