package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

  /**
   * The Normalize Visitor Utility
   */
  protected NormalizeVisitorUtil nvu;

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
        if (name.getExpressionKind() == 55) {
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
        if (name.getExpressionKind() == 32 && name instanceof Expression) {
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
              case 12:
                ((CompAttrConstructor) arg).setExpression(null);
                ((CompAttrConstructor) arg).setName(flwor.getReturnExpression());
                break;
              case 15:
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
        if (name.getExpressionKind() == 34) {
          return name;
        }
        if (name.getExpressionKind() == 30) {
          return name;
        }
        if (name.getExpressionKind() == 29 && ((Expr) name).isEmpty()) {
          return name;
        }
        return null;
      }
      if (tom_is_fun_sym_CompAttrConstructor(term)) {
        Expression name = tom_get_slot_CompAttrConstructor_name(term);
        tom_get_slot_CompAttrConstructor_expression(term);
        // QName
        if (name.getExpressionKind() == 55) {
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
        if (name.getExpressionKind() == 32 && name instanceof Expression) {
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
              case 12:
                ((CompAttrConstructor) arg).setExpression(null);
                ((CompAttrConstructor) arg).setName(flwor.getReturnExpression());
                break;
              case 15:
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
        if (name.getExpressionKind() == 34) {
          return name;
        }
        if (name.getExpressionKind() == 30) {
          return name;
        }
        if (name.getExpressionKind() == 29 && ((Expr) name).isEmpty()) {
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
        if (target.getExpressionKind() == 77) {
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
}
