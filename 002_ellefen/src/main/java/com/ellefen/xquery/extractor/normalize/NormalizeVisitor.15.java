package com.ellefen.xquery.extractor.normalize;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
  protected NormalizeVisitorUtil nvu;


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
      if (argt.getExpressionKind() == 29 && ((Expr) argt).getSequence().size() == 0) {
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
      if (!NormalizeVisitorUtil.isBuiltinFunctionCall(expression, 50177)) {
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
    return StaticContext.createBuiltInFunctionCall(50024,
        DefaultExpressionList.create(StaticContext.createBuiltInFunctionCall(50021, args)));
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
      if (!NormalizeVisitorUtil.isBuiltinFunctionCall(argt, 50098)) {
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
    if (arg.getExpressionKind() == 30) {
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
    if (arg.getExpressionKind() == 34) {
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
      if (xqt.getBuiltInAtomicTypeId() != 15 && fc.getBuiltInFunction() != 50004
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


}
