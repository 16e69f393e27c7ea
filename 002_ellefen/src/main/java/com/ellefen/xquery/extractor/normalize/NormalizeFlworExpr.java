/*
 * Rewrites one FLWOR expression into a simpler normalized form and returns the replacement
 * expression, or null when nothing changed. normalize copies the four clauses into fields and
 * tries whole-expression shortcuts. It then loops: variables are inlined, table bindings moved to
 * the front and order-by keys cleaned up, and at most one for variable per pass is rewritten
 * (nested FLWOR, sequence, fn:data and xmlquery combinations, where conjuncts pushed into an
 * xmlquery). A pass that changes the variable list asks for another, which first writes the fields
 * back with checkValidFLWOR and rebuilds the use counts and quantifiers in fviSet with
 * initVarInfo. Rewrites that split the FLWOR into copies store their result in normalizedFLWOR,
 * which ends the loop, and reset clears the clause fields before every return so the instance can
 * serve the next call.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.algebra.XMLQuery;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

public class NormalizeFlworExpr extends SubstituteVisitor
{

  /**
   * Takes the static context from the owning visitor; it is used to look up the xmlquery and
   * sort-group function declarations when new calls are built.
   */
  NormalizeFlworExpr(NormalizeVisitor normalizeVisitor)
  {
    this.staticContext = normalizeVisitor.staticContext;
    reset();
    this.normalizeVisitor = normalizeVisitor;
  }

  /**
   * Clears only the clause and result fields, not the boolean flags.
   */
  public void reset()
  {
    variables = null;
    predicate = null;
    orderBy = null;
    retClause = null;
    fviSet = null;
    normalizedFLWOR = null;
  }

  /**
   * Returns what should replace flwor: an empty sequence or a bound expression from
   * simpleNormRules, the return clause alone, flwor itself after in-place changes, a new sequence
   * or FLWOR built from copies, or null when no rule applied. The given flwor is changed in place
   * along the way.
   */
  Expression normalize(FLWORExpr flwor)
    throws XQueryException
  {
    reset();
    inlined = false;
    normalized = false;
    tryNormalizationForVars = false;
    currFlwor = flwor;
    variables = flwor.getVariables();
    predicate = flwor.getWhereClause();
    orderBy = flwor.getOrderByClause();
    retClause = flwor.getReturnExpression();
    // A shortcut replaces the whole FLWOR at once, so nothing else is tried and the fields are
    // cleared before returning.
    Expression substitute = simpleNormRules();
    if(substitute != null)
    {
      reset();
      return substitute;
    }
    // The return-clause FLWOR is merged and an xmlquery return is turned into a for variable
    // before initVarInfo, so the variable information is built over the final variable list.
    pullUpFlworInReturn();
    moveXMLQueryReturnToFor();
    initVarInfo();
    normalizePredicate();
    // A FLWOR whose only variable is an unused for over a literal only carries a where or order
    // by; just those two clauses are normalized and written back, and the variable rewrites below
    // are skipped.
    if(isDummyFlwor())
    {
      // b remembers whether the predicate changed, because normalized is then reset to tell
      // whether normalizeOrderBy changed anything; null is returned only when neither did.
      boolean b = normalized;
      if(normalized)
        flwor.setWhereClause(predicate);
      normalized = false;
      normalizeOrderBy();
      if(normalized)
        flwor.setOrderByClause(orderBy);
      reset();
      if(b || normalized)
        return flwor;
      else
        return null;
    }
    retryVarNormalization = false;
    // repeat until no rewrite asks for another pass over the variables
    do
    {
      // On the first pass the variable information built above is current; later passes write the
      // fields back and rebuild it because the previous pass changed the variables.
      if(retryVarNormalization)
      {
        checkValidFLWOR();
        initVarInfo();
      }
      inlined = false;
      retryVarNormalization = false;
      tryNormalizationForVars = false;
      inlineVariables();
      moveSaTableToFirstFors();
      obHasSortGroup = false;
      normalizeOrderBy();
      // An order by whose specs were all removed is dropped.
      if(normalized && orderBy != null && orderBy.getOrderSpecList().size() == 0)
        orderBy = null;
      if(tryNormalizationForVars)
      {
        // Inlining changed the clauses, so use counts and quantifiers are rebuilt before the
        // rewrites below read them.
        if(inlined)
          initVarInfo();
        // The scan ends with a break once a rewrite has run, since every rewrite changes the
        // variable list that fviSet was built for.
        for(int k = 0; k < variables.size(); k++)
        {
          VarDecl vardecl = (VarDecl)variables.get(k);
          if(vardecl.getType() == VarDecl.FOR)
          {
            if(vardecl.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
            {
              varBoundToFlwor(k);
              break;
            }
            if(vardecl.getExpression().getExpressionKind() == Expression.EXPR)
            {
              varBoundToExpr(k);
              break;
            }
            // When applied, this split inserts a new variable at position k, so the scan stops and
            // another pass follows.
            if(handleVarBoundToFndataXqueryCombo(k))
            {
              retryVarNormalization = true;
              break;
            }
            if(normalizeVisitor.nvu.isXMLQuery(vardecl.getExpression()))
            {
              if(moveWherePredicateToXmlquery(k))
              {
                retryVarNormalization = true;
                break;
              }
              if(moveForXMLQueryToNextForLoop(k))
              {
                retryVarNormalization = true;
                break;
              }
            }
          }
        }

      }
    } while(retryVarNormalization && normalizedFLWOR == null);
    // The FLWOR was changed in place and no rewrite built a replacement, so the fields are written
    // back and currFlwor becomes the result.
    if(normalized && normalizedFLWOR == null)
    {
      // With no variables left and neither a where clause nor a sort-group key, the return clause
      // is returned on its own; otherwise a for over the literal 0 is added so the where and order
      // by still have a variable.
      if(variables.size() == 0)
        if(!obHasSortGroup && predicate == null)
        {
          normalizeVisitor.nvu.setTryNormUnIdentNodes(retClause);
          Expression expression1 = retClause;
          reset();
          return expression1;
        } else
        {
          variables.add(newForVar(newLiteralInteger("0")));
        }
      checkValidFLWOR();
      normalizedFLWOR = currFlwor;
    }
    if(normalizedFLWOR != null)
    {
      assert CheckParentsVisitor.checkExpression(normalizedFLWOR);
      normalizeVisitor.nvu.setTryNormUnIdentNodes(normalizedFLWOR);
    }
    // The result is copied to a local because reset clears normalizedFLWOR.
    Expression expression = normalizedFLWOR;
    reset();
    return expression;
  }

  private Expression extractxmlqueryOnNullableXmlcol(ExpressionList exprlist, Expression expression, Expression expression1)
    throws XQueryException
  {
    return null;
  }

  /**
   * Applies whole-FLWOR shortcuts and returns the replacement, or null when none fits. An empty
   * return clause, a for over an empty sequence, and an empty or fn:false() where clause all yield
   * the empty sequence. A FLWOR returning its single variable, or a let followed by a for over
   * that let, yields the bound expression. A single integer-literal for with a function-call
   * return may be replaced by an extracted nullable-column expression.
   */
  private Expression simpleNormRules()
    throws XQueryException
  {
    if(isEmptySequence(retClause))
      return new Expr();
    int i = variables.size();
    for(int j = 0; j < i; j++)
    {
      VarDecl vardecl = (VarDecl)variables.get(j);
      if(vardecl.getType() == VarDecl.FOR && isEmptySequence(vardecl.getExpression()))
        return new Expr();
    }

    // Example: for $x in E return $x becomes E when E is an xmlquery or XML value, when $x is a
    // let without a declared type, or when exprQuantifier(E) is 0 or 1.
    if(orderBy == null && predicate == null && variables.size() == 1 && retClause.getExpressionKind() == Expression.VAR_NAME)
    {
      VarDecl vardecl1 = (VarDecl)variables.get(0);
      if(((VarName)retClause).getVariableDeclaration() == vardecl1)
      {
        Expression expression = vardecl1.getExpression();
        if(normalizeVisitor.nvu.isXMLQuery(expression) || normalizeVisitor.nvu.isXMLValue(expression))
          return vardecl1.getExpression();
        int l = normalizeVisitor.nvu.exprQuantifier(vardecl1.getExpression());
        if(vardecl1.getType() == VarDecl.LET && vardecl1.getTypeDeclaration() == null || l == 0 || l == 1)
          return vardecl1.getExpression();
      }
    }
    if(orderBy == null && retClause.getExpressionKind() == Expression.FUNCTION_CALL && variables.size() == 1 && ((VarDecl)variables.get(0)).getExpression().getExpressionKind() == Expression.LITERAL && ((Literal)((VarDecl)variables.get(0)).getExpression()).getType() == Literal.INTEGER)
    {
      // The two nullable-column extractions are tried in order, and the first non-null result
      // wins.
      Expression expression1 = normalizeVisitor.extractNullableColFromData(variables, predicate, retClause);
      if(expression1 != null)
      {
        normalizeVisitor.nvu.clearXQType(expression1);
        return expression1;
      }
      expression1 = normalizeVisitor.extractNullableColCastFromData(variables, predicate, retClause);
      if(expression1 != null)
      {
        normalizeVisitor.nvu.clearXQType(expression1);
        return expression1;
      }
      expression1 = extractxmlqueryOnNullableXmlcol(variables, predicate, retClause);
      if(expression1 != null)
        return expression1;
    }
    if(predicate != null && (isEmptySequence(predicate) || NormalizeVisitorUtil.isBuiltinFunctionCall(predicate, BuiltInFunctions.FN_FALSE)))
      return new Expr();
    // Example: let $a := E for $b in $a return $b becomes E; the let must come first and $b's
    // binding must refer to exactly that let.
    if(predicate == null && orderBy == null && retClause.getExpressionKind() == Expression.VAR_NAME && variables.size() == 2)
    {
      VarName varname = (VarName)retClause;
      VarDecl vardecl2 = (VarDecl)variables.get(0);
      VarDecl vardecl3 = (VarDecl)variables.get(1);
      if(vardecl3.getType() == VarDecl.FOR && vardecl3 == varname.getVariableDeclaration() && vardecl3.getExpression().getExpressionKind() == Expression.VAR_NAME && vardecl2.getType() == VarDecl.LET && ((VarName)vardecl3.getExpression()).getVariableDeclaration() == vardecl2)
        return vardecl2.getExpression();
    }
    return null;
  }

  /**
   * Example: for $d in 0 where P return R, with $d unused and quantifier 0, counts as dummy. A
   * let, a used variable, a binding that is not a literal, or a FLWOR without where and order by
   * does not.
   */
  private boolean isDummyFlwor()
    throws XQueryException
  {
    if(variables.size() == 1)
    {
      // With one variable fviSet holds one entry, so the first value is that variable's
      // information.
      FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.values().toArray()[0];
      if(flworvarinfo.varDecl.getType() == VarDecl.FOR && flworvarinfo.getQuantifier() == 0 && flworvarinfo.varDecl.getExpression().getExpressionKind() == Expression.LITERAL && (predicate != null || orderBy != null) && flworvarinfo.getTotalUseCount() == 0)
      {
        normalizeVisitor.nvu.getExprType(flworvarinfo.varDecl);
        return true;
      }
    }
    return false;
  }

  /**
   * Rewrites the where clause to its effective boolean value and then applies removeOrderBy; each
   * successful rewrite replaces predicate, clears its type and flags it for further normalization.
   * A predicate that ends as fn:true() is dropped.
   */
  private void normalizePredicate()
    throws XQueryException
  {
    if(predicate == null)
      return;
    Expression expression = normalizeVisitor.effectiveBoolean(predicate, false, false);
    if(expression != null)
    {
      predicate = expression;
      normalized = true;
      predicate.setXQType(null);
      predicate.setTryNormalization(true);
    }
    expression = normalizeVisitor.nvu.removeOrderBy(predicate);
    if(expression != null)
    {
      predicate = expression;
      normalized = true;
      predicate.setXQType(null);
      predicate.setTryNormalization(true);
    }
    if(NormalizeVisitorUtil.isBuiltinFunctionCall(predicate, BuiltInFunctions.FN_TRUE))
    {
      predicate = null;
      normalized = true;
    }
  }

  /**
   * Peels nested constructor-function calls down to their first argument:
   * xs:string(xs:integer($x)) gives $x, and any other expression is returned unchanged.
   */
  private Expression removeCasts(Expression expression)
    throws XQueryException
  {
    if(expression.getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)expression).isConstructorFunction())
      return removeCasts(((FunctionCall)expression).getArguments().get(0));
    else
      return expression;
  }

  /**
   * Cleans each order spec in place through the list iterator, so removed specs vanish from
   * orderBy itself, and normalized records any change. Remaining keys go through removeOrderBy,
   * atomizeExpression and atomizeAllAndCastUntypedAtomic to xs:string in that order, each working
   * on the previous result.
   */
  private void normalizeOrderBy()
    throws XQueryException
  {
    if(orderBy == null)
      return;
    for(ExpressionListIterator iterator = orderBy.getOrderSpecList().listIterator(); iterator.hasNext();)
    {
      OrderSpec orderspec = (OrderSpec)iterator.next();
      Expression expression = orderspec.getExpression();
      boolean rewritten = false;
      XQType xqtype = normalizeVisitor.nvu.getExprType(expression);
      // A key is removed outright when it is empty, a literal, statically typed empty, or an
      // extvar call under any constructor casts.
      if(isEmptySequence(expression) || expression.getExpressionKind() == Expression.LITERAL || xqtype != null && xqtype.isEmpty() || NormalizeVisitorUtil.isFunctionCall(removeCasts(expression), SqlConstants.QN_EXTVAR))
      {
        iterator.remove();
        normalized = true;
        continue;
      }
      // A sort-group key is kept and noted in obHasSortGroup, which normalize reads before
      // replacing a variable-free FLWOR by its return clause.
      if(NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_SORTGROUP))
      {
        obHasSortGroup = true;
      } else
      if(NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_KEYVAL))
      {
        // the key value is redundant when every variable yields at most one row
        Object varInfos[] = fviSet.values().toArray();
        int i = 1;
        for(int j = 0; j < varInfos.length; j++)
        {
          FLWORVarInfo flworvarinfo = (FLWORVarInfo)varInfos[j];
          // Example: two variables with quantifierFromDBMSMetadata 1 and 1 leave i at 1 and the
          // key is removed; if either is 3, or 0 for a variable not bound to a table, i becomes 0
          // and the key is kept.
          i = i != 0 && flworvarinfo.quantifierFromDBMSMetadata == 1 ? 1 : 0;
        }

        if(i != 0)
        {
          iterator.remove();
          normalized = true;
          continue;
        }
      }
      Expression expression1 = normalizeVisitor.nvu.removeOrderBy(expression);
      if(expression1 != null)
      {
        expression1.setXQType(null);
        expression1.setTryNormalization(true);
        orderspec.setExpression(expression1);
        orderspec.setXQType(null);
        orderspec.setTryNormalization(true);
        normalized = true;
        expression = expression1;
        rewritten = true;
      }
      expression1 = normalizeVisitor.atomizeExpression(expression, false);
      if(expression1 != null)
      {
        expression1.setXQType(null);
        expression1.setTryNormalization(true);
        orderspec.setExpression(expression1);
        orderspec.setXQType(null);
        orderspec.setTryNormalization(true);
        normalized = true;
        expression = expression1;
        rewritten = true;
      }
      expression1 = normalizeVisitor.nvu.atomizeAllAndCastUntypedAtomic(expression, new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, false);
      if(expression1 != null)
      {
        expression1.setXQType(null);
        expression1.setTryNormalization(true);
        orderspec.setExpression(expression1);
        orderspec.setXQType(null);
        orderspec.setTryNormalization(true);
        normalized = true;
        expression = expression1;
        rewritten = true;
      }
      // When exprQuantifier reports 0 for the final key, the empty-order setting is cleared to -1
      // and counted as a change.
      if(orderspec.getEmptyOrder() != -1)
      {
        int k = normalizeVisitor.nvu.exprQuantifier(expression);
        if(k == 0)
        {
          orderspec.setEmptyOrder(-1);
          normalized = true;
        }
      }
      if(rewritten)
        orderspec.setExpression(expression);
    }

  }

  /**
   * Walks the variables with a list iterator so inlined ones can be removed in place. A for
   * variable that is kept may be wrapped in an xmlquery call. Any for bound to a FLWOR, a
   * sequence, an xmlquery or fn:data sets tryNormalizationForVars so normalize tries its rewrites.
   */
  private void inlineVariables()
    throws XQueryException
  {
    for(ExpressionListIterator explistiter = variables.listIterator(); explistiter.hasNext();)
    {
      VarDecl vardecl = (VarDecl)explistiter.next();
      // Variable information is keyed by local name, the same key initVarInfo used.
      FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
      assert flworvarinfo != null;
      if(inlineVariable(explistiter, flworvarinfo))
      {
        inlined = true;
        normalized = true;
        explistiter.remove();
      } else
      {
        if(vardecl.getType() == VarDecl.FOR)
        {
          // When the session supports XMLQuery, an XML column or ellefen SQL xmlquery bound to a
          // type 2301 variable is wrapped in an xmlquery call over a dummy let. Because the
          // binding changes, another pass is requested.
          if(XMLQuery.supportsXMLQuery(normalizeVisitor._extractorConnection.getSession()) && (NormalizeVisitorUtil.isXMLCol(vardecl.getExpression()) || normalizeVisitor.nvu.isEllefenSqlXMLQuery(vardecl.getExpression())))
          {
            FunctionCall functioncall = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLQUERY), DefaultExpressionList.create(normalizeVisitor.nvu.CreateDummyLet(vardecl.getExpression())));
            assert !NormalizeVisitorUtil.isXMLCol(vardecl.getExpression()) || vardecl.getExpression().getNormalizationContext() != null;
            if(vardecl.getExpression().getNormalizationContext() != null)
            {
              ExprId exprid = (ExprId)vardecl.getExpression().getNormalizationContext().clone(new com.ellefen.xquery.expr.Expression.CloneContext());
              exprid.setIsXmlqueryExprid();
              functioncall.setNormalizationContext(exprid);
            }
            vardecl.setExpression(functioncall);
            retryVarNormalization = true;
            normalized = true;
            checkValidFLWOR();
            normalizeVisitor.nvu.clearVarReferences(vardecl, false, true);
          }
          // This test sees the expression after any xmlquery wrapping above, so a wrapped column
          // also qualifies.
          if(vardecl.getExpression().getExpressionKind() == Expression.FLWOR_EXPR || vardecl.getExpression().getExpressionKind() == Expression.EXPR || normalizeVisitor.nvu.isXMLQuery(vardecl.getExpression()) || NormalizeVisitorUtil.isBuiltinFunctionCall(vardecl.getExpression(), BuiltInFunctions.FN_DATA))
            tryNormalizationForVars = true;
        }
      }
    }

  }

  /**
   * Returns true when the variable can be dropped. Either it is unused (a let, or a for with
   * quantifier 0), or every reference in later variables, the where clause, the order by and the
   * return clause has been replaced by the bound expression. Use counts decide which clauses are
   * visited, so they must be current.
   */
  private boolean inlineVariable(ExpressionListIterator explistiter, FLWORVarInfo flworvarinfo)
    throws XQueryException
  {
    boolean canInline = inlineable(flworvarinfo);
    if(!canInline)
      return false;
    if(flworvarinfo.getTotalUseCount() == 0 && (flworvarinfo.varDecl.getType() == VarDecl.FOR && flworvarinfo.getQuantifier() == 0 || flworvarinfo.varDecl.getType() == VarDecl.LET))
      return true;
    // One substitution visitor replaces the variable name with the bound expression in every
    // clause.
    SubstituteVarNameVisitor substitutevarnamevisitor = new SubstituteVarNameVisitor(flworvarinfo.varDecl.createVarName(), flworvarinfo.varDecl.getExpression(), normalizeVisitor);
    if(flworvarinfo.getNxtVarUseCount() != 0)
    {
      // nextIndex is the position right after the current variable, so only later declarations are
      // rewritten; earlier ones are outside the variable's scope.
      for(ExpressionListIterator explistiter1 = variables.listIterator(explistiter.nextIndex()); explistiter1.hasNext();)
      {
        VarDecl vardecl = (VarDecl)explistiter1.next();
        vardecl.setExpression(substitutevarnamevisitor.substitute(vardecl.getExpression(), true));
      }

      inlined = true;
    }
    if(predicate != null && flworvarinfo.getPredicateUseCount() != 0)
    {
      predicate = substitutevarnamevisitor.substitute(predicate, true);
      inlined = true;
    }
    if(orderBy != null && flworvarinfo.getOrderByUseCount() != 0)
      if(canInline)
      {
        orderBy = (OrderByClause)substitutevarnamevisitor.substitute(orderBy, true);
        inlined = true;
      } else
      {
        assert false;
        if(normalizeVisitor.nvu.isNormalized(flworvarinfo.varDecl.getExpression(), true))
        {
          Expression expression = normalizeVisitor.cloneExpression(flworvarinfo.varDecl.getExpression());
          expression.setParent(null);
          int i = normalizeVisitor.assignExprId(expression, 0);
          assert i != -1;
          orderBy = (OrderByClause)new SubstituteVarNameVisitor(flworvarinfo.varDecl.createVarName(), expression, normalizeVisitor).substitute(orderBy, true);
          normalized = true;
        }
      }
    if(retClause != null && flworvarinfo.getRetClauseUseCount() != 0)
    {
      retClause = substitutevarnamevisitor.substitute(retClause, true);
      inlined = true;
    }
    if(flworvarinfo.varDecl.getType() == VarDecl.FOR && flworvarinfo.getQuantifier() == 1)
    {
      // an inlined optional for variable must still filter out the empty case
      Expression expression1 = flworvarinfo.varDecl.getExpression().getParent();
      FunctionCall functioncall = newFnExists(flworvarinfo.varDecl.getExpression());
      boolean addExistsFilter = true;
      // No exists filter is added when the return clause is the bound expression itself, or when
      // predIncludesFnExistsOnCol finds an equivalent check already in the where clause.
      if(retClause != null && flworvarinfo.varDecl.getExpression().equalsExpression(retClause))
        addExistsFilter = false;
      if(addExistsFilter && !normalizeVisitor.predIncludesFnExistsOnCol(predicate, functioncall))
      {
        // A unique clone of the exists call is the one placed in the predicate.
        Expression expression2 = normalizeVisitor.cloneAndMakeUnique(functioncall);
        if(predicate == null)
          predicate = expression2;
        else
          predicate = new AndExpr(predicate, expression2);
      }
      // The parent recorded before the exists call was built is set on the bound expression again.
      flworvarinfo.varDecl.getExpression().setParent(expression1);
      inlined = true;
    }
    return true;
  }

  /**
   * Decides whether a variable may be replaced by its expression. It never may for an xmlquery for
   * variable that is itself the return clause, a for over a nested FLWOR, or a for over a table
   * call. Otherwise a bounded for or any let qualifies when its expression is atomic or has an
   * ExprId, and a for bound to an SQL update call also qualifies.
   */
  private boolean inlineable(FLWORVarInfo flworvarinfo)
    throws XQueryException
  {
    VarDecl vardecl = flworvarinfo.varDecl;
    if(flworvarinfo.varDecl.getType() == VarDecl.FOR && normalizeVisitor.nvu.isXMLQuery(flworvarinfo.varDecl.getExpression()) && retClause.getExpressionKind() == Expression.VAR_NAME && ((VarName)retClause).getVariableDeclaration() == vardecl)
      return false;
    if(vardecl.getType() == VarDecl.FOR && vardecl.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
      return false;
    if(vardecl.getType() == VarDecl.FOR && isSaTable(vardecl.getExpression()))
      return false;
    if(vardecl.getType() == VarDecl.FOR && !Quantifier.unbounded(flworvarinfo.getQuantifier()) || vardecl.getType() == VarDecl.LET)
    {
      if(normalizeVisitor.nvu.isAtomic(vardecl.getExpression()))
        return true;
      if(flworvarinfo.hasExprId())
        return true;
    }
    return vardecl.isFor() && vardecl.getExpression().getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)vardecl.getExpression()).isSQLUpdate();
  }

  /**
   * Merges a FLWOR found directly in the return clause into this one. Inner variables are
   * appended, where clauses are joined with and (unless equal), inner order specs follow the outer
   * ones, and the inner return becomes the return. Example: for $a in T where P return (for $b in
   * $a/x return R) becomes for $a in T, $b in $a/x where P return R.
   */
  private void pullUpFlworInReturn()
    throws XQueryException
  {
    if(retClause.getExpressionKind() == Expression.FLWOR_EXPR)
    {
      ExpressionList explist = ((FLWORExpr)retClause).getVariables();
      Expression expression = ((FLWORExpr)retClause).getWhereClause();
      OrderByClause orderbyclause = ((FLWORExpr)retClause).getOrderByClause();
      Expression expression1 = ((FLWORExpr)retClause).getReturnExpression();
      boolean canMerge = true;
      // Without an outer order by, merging is refused when an outer for that may yield several
      // rows meets an inner order by. It is also refused when such a variable is bound to anything
      // but a table, extvar, extvar-instances, extvar-instance, fn:distinct-values or xmlquery
      // call. With an outer order by no check is made.
      if(orderBy == null)
      {
        int i = variables.size();
        for(int j = 0; j < i && canMerge; j++)
        {
          VarDecl vardecl = (VarDecl)variables.get(j);
          Expression expression2 = vardecl.getExpression();
          if(vardecl.getType() != VarDecl.FOR)
            continue;
          int k = normalizeVisitor.nvu.exprQuantifier(expression2);
          if(k == 0 || k == 1)
            continue;
          if(orderbyclause != null)
          {
            canMerge = false;
            continue;
          }
          if(!NormalizeVisitorUtil.isFunctionCall(expression2, SqlConstants.QN_TABLE) && !NormalizeVisitorUtil.isFunctionCall(expression2, SqlConstants.QN_EXTVAR) && !NormalizeVisitorUtil.isFunctionCall(expression2, SqlConstants.QN_EXTVARINSTANCES) && !NormalizeVisitorUtil.isFunctionCall(expression2, SqlConstants.QN_EXTVARINSTANCE) && !NormalizeVisitorUtil.isBuiltinFunctionCall(expression2, BuiltInFunctions.FN_DISTINCT_VALUES) && !normalizeVisitor.nvu.isXMLQuery(expression2))
            canMerge = false;
        }

      }
      if(canMerge)
      {
        normalized = true;
        // Inner table bindings lose their ZERO_OR_ONE type before they join the outer variable
        // list.
        clearUniqueId(explist);
        variables = normalizeVisitor.MergeExpressionLists(variables, explist);
        if(predicate != null && expression != null)
        {
          if(!predicate.equalsExpression(expression, true))
            predicate = new AndExpr(predicate, expression);
        } else
        if(expression != null)
          predicate = expression;
        if(orderBy != null && orderbyclause != null)
        {
          orderBy.setOrderSpecList(normalizeVisitor.MergeExpressionLists(orderBy.getOrderSpecList(), orderbyclause.getOrderSpecList()));
        } else
        if(orderbyclause != null)
          orderBy = orderbyclause;
        retClause = expression1;
      }
    }
  }

  /**
   * Unnests the FLWOR bound to for variable i: its variables are placed before variable i, which
   * is rebound to the inner return expression, its where is joined to the outer one and its order
   * by merged. When only the inner FLWOR is ordered, and not by sort-group keys, and i > 0,
   * variables from i on move into a nested FLWOR in the return clause that carries that order by,
   * so the ordering applies within each outer tuple.
   */
  private void varBoundToFlwor(int i)
    throws XQueryException
  {
    normalized = true;
    boolean hasSortGroup = false;
    FLWORExpr flworexpr = (FLWORExpr)((VarDecl)variables.get(i)).getExpression();
    OrderByClause orderbyclause = flworexpr.getOrderByClause();
    if(orderbyclause != null)
    {
      ExpressionList explist = orderbyclause.getOrderSpecList();
      for(int k = 0; k < explist.size() && !hasSortGroup; k++)
      {
        OrderSpec orderspec = (OrderSpec)explist.get(k);
        Expression expression = orderspec.getExpression();
        if(NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_SORTGROUP))
          hasSortGroup = true;
      }

    }
    // Example with i = 1: for $a in T1, $b in (for $c in T2 order by K return E) return R becomes
    // for $a in T1 return (for $c in T2, $b in E order by K return R).
    if(orderBy == null && orderbyclause != null && !hasSortGroup)
    {
      boolean usedInPredicate = false;
      // usedInPredicate tells whether any variable from i on appears in the where clause. If none
      // does and i > 0, the outer where stays outside and only the inner where goes into the
      // nested FLWOR.
      for(int l = i; l < variables.size() && !usedInPredicate; l++)
      {
        VarDecl vardecl1 = (VarDecl)variables.get(l);
        FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl1.getName().getLocalPart());
        assert flworvarinfo != null;
        if(flworvarinfo.getPredicateUseCount() != 0)
          usedInPredicate = true;
      }

      ExpressionList explist1 = flworexpr.getVariables();
      clearUniqueId(explist1);
      VarDecl vardecl = (VarDecl)variables.get(i);
      vardecl.setExpression(flworexpr.getReturnExpression());
      explist1.add(vardecl);
      for(int i1 = i + 1; i1 < variables.size(); i1++)
        explist1.add(variables.get(i1));

      Expression expression1 = flworexpr.getWhereClause();
      Expression outerPredicate = null;
      Expression innerPredicate;
      if(predicate != null && !usedInPredicate && i > 0)
      {
        outerPredicate = predicate;
        innerPredicate = expression1;
      } else
      if(predicate != null && expression1 != null)
        innerPredicate = new AndExpr(predicate, expression1);
      else
        innerPredicate = predicate != null ? predicate : expression1;
      clearUniqueId(explist1);
      if(i > 0)
      {
        // the leading variables stay outside, the rest moves into a nested FLWOR in the return clause
        ExpressionList outerVariables = new DefaultExpressionList();
        outerVariables.addAll(variables.subList(0, i));
        clearUniqueId(outerVariables);
        variables = outerVariables;
        predicate = outerPredicate;
        assert orderBy == null;
        retClause = new FLWORExpr(explist1, innerPredicate, flworexpr.getOrderByClause(), retClause);
      } else
      {
        // With i = 0 there are no outer variables, so the inner variables, where and order by
        // become this FLWOR's own, and another pass is requested.
        variables = explist1;
        predicate = innerPredicate;
        assert orderBy == null;
        orderBy = orderbyclause;
        retryVarNormalization = true;
      }
      checkValidFLWOR();
      normalizeVisitor.nvu.clearVarReferences(vardecl, false, true);
    } else
    {
      // No order by has to stay nested, so the FLWOR is flattened: for $a in T1, $b in (for $c in
      // T2 where W return E) where P return R becomes for $a in T1, $c in T2, $b in E where P and
      // W return R.
      ExpressionList explist2 = new DefaultExpressionList();
      for(int i2 = 0; i2 < i; i2++)
        explist2.add(variables.get(i2));

      explist2.addAll(flworexpr.getVariables());
      VarDecl vardecl2 = (VarDecl)variables.get(i);
      vardecl2.setExpression(flworexpr.getReturnExpression());
      explist2.add(vardecl2);
      for(int j1 = i + 1; j1 < variables.size(); j1++)
        explist2.add(variables.get(j1));

      clearUniqueId(explist2);
      variables = explist2;
      Expression expression2 = flworexpr.getWhereClause();
      if(predicate != null && expression2 != null)
        predicate = new AndExpr(predicate, expression2);
      else
      if(expression2 != null)
        predicate = expression2;
      if(orderBy != null && orderbyclause != null)
      {
        orderBy.setOrderSpecList(normalizeVisitor.MergeExpressionLists(orderBy.getOrderSpecList(), orderbyclause.getOrderSpecList()));
      } else
      if(orderbyclause != null)
        orderBy = orderbyclause;
      retryVarNormalization = true;
      checkValidFLWOR();
      normalizeVisitor.nvu.clearVarReferences(vardecl2, false, true);
    }
  }

  /**
   * Resets table bindings typed ZERO_OR_ONE to zero-or-more elements. quantifyFromMetadata derives
   * that type from the equality filters of the FLWOR the variable sits in, and the callers move
   * these variables into another FLWOR.
   */
  private void clearUniqueId(ExpressionList explist)
  {
    for(int i = 0; i < explist.size(); i++)
    {
      VarDecl vardecl = (VarDecl)explist.get(i);
      if(NormalizeVisitorUtil.isFunctionCall(vardecl.getExpression(), SqlConstants.QN_TABLE) && vardecl.getExpression().getXQType() != null && vardecl.getExpression().getXQType().getOccurrence() == Quantifier.ZERO_OR_ONE)
      {
        normalizeVisitor.logger.log("NormalizeFlwor", "quantifyFromMetadata", (new StringBuffer()).append("removing unique-index-optimization ").append(vardecl.getName()).toString());
        vardecl.getExpression().setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_MORE));
      }
    }

  }

  /**
   * Splits for variable i bound to a sequence expression. If any variable from i on appears in the
   * order by, the whole FLWOR is copied per item and ordered through sort groups (case 1);
   * otherwise the split starts at variable i (case 2).
   */
  private void varBoundToExpr(int i)
    throws XQueryException
  {
    boolean usedInOrderBy = false;
    if(orderBy != null)
    {
      int j = i;
      for(int k = variables.size(); j < k && !usedInOrderBy; j++)
      {
        VarDecl vardecl = (VarDecl)variables.get(j);
        FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
        assert flworvarinfo != null;
        if(flworvarinfo.getOrderByUseCount() > 0)
          usedInOrderBy = true;
      }

    }
    if(usedInOrderBy)
      varBoundToExprCase1(i);
    else
      varBoundToExprCase2(i);
  }

  /**
   * Example: for $x in (A, B) order by $x/k return R becomes a sequence of two FLWORs, one binding
   * a new variable to A and one to B. Each copy has all other variables, the where and the return,
   * with its order keys wrapped as sort-group(g, key) under one shared name g. makeUniqueVariables
   * then renames the copied variables so the copies do not share names.
   */
  private void varBoundToExprCase1(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
    assert flworvarinfo != null;
    ExpressionList explist = ((Expr)flworvarinfo.varDecl.getExpression()).getSequence();
    String sortGroupName = normalizeVisitor.vng.newVarName();
    ExpressionList explist1 = new DefaultExpressionList();
    boolean anyUpdating = false;
    for(int k = 0; k < explist.size(); k++)
    {
      ExpressionList explist2 = new DefaultExpressionList();
      VarDecl vardecl1 = newForVar(explist.get(k));
      SubstituteVarNameVisitor substitutevarnamevisitor = new SubstituteVarNameVisitor(flworvarinfo.varDecl.createVarName(), vardecl1.createVarName(), normalizeVisitor);
      // Earlier variables are only cloned, variable i becomes the new for, and later variables are
      // cloned and then have the reference substituted.
      // One clone context per copy, so that row keys (ExprId keys) in the clauses refer to the
      // copied declarations, not the originals.
      Expression.CloneContext clonecontext = new Expression.CloneContext(true);
      for(int i1 = 0; i1 < variables.size(); i1++)
        if(i1 < i)
          explist2.add(variables.get(i1)._cloneExpression(clonecontext));
        else
        if(i1 == i)
          explist2.add(vardecl1);
        else
          explist2.add(substitutevarnamevisitor.substitute(variables.get(i1)._cloneExpression(clonecontext)));

      Expression expression = null;
      if(predicate != null)
      {
        expression = substitutevarnamevisitor.substitute(predicate._cloneExpression(clonecontext));
        expression.setXQType(null);
        expression.setTryNormalization(true);
      }
      ExpressionList explist3 = orderBy.getOrderSpecList();
      OrderByClause orderbyclause = new OrderByClause(orderBy.isStable());
      ExpressionList explist4 = orderbyclause.getOrderSpecList();
      for(int j1 = 0; j1 < explist3.size(); j1++)
      {
        OrderSpec orderspec1 = (OrderSpec)explist3.get(j1);
        OrderSpec orderspec = null;
        Expression expression1 = substitutevarnamevisitor.substitute(orderspec1.getExpression()._cloneExpression(clonecontext));
        if(NormalizeVisitorUtil.isFunctionCall(expression1, SqlConstants.QN_SORTGROUP))
          orderspec = new OrderSpec(expression1);
        else
        {
          // Every copy wraps its keys in sort-group calls that share one new name sortGroupName, so the order
          // spans all copies; keys that already are sort-group calls are kept as they are.
          orderspec = new OrderSpec(FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_SORTGROUP), DefaultExpressionList.create(newLiteralString(sortGroupName), expression1)));
        }
        if(orderspec1.hasCollation())
          orderspec.setCollation(orderspec1.getCollation());
        orderspec.setOrder(orderspec1.getOrder());
        orderspec.setEmptyOrder(orderspec1.getEmptyOrder());
        explist4.add(orderspec);
      }

      Expression expression2 = substitutevarnamevisitor.substitute(retClause._cloneExpression(clonecontext));
      expression2.setXQType(null);
      expression2.setTryNormalization(true);
      FLWORExpr flworexpr = new FLWORExpr(explist2, expression, orderbyclause, expression2);
      explist1.add(flworexpr);
      // A copy whose return updates is marked updating, and the outer sequence is updating when
      // any copy is.
      if(expression2.isUpdating())
      {
        flworexpr.setUpdating(true);
        anyUpdating = true;
      }
    }

    normalizedFLWOR = new Expr(explist1);
    normalizedFLWOR.setUpdating(anyUpdating);
    VariableContext variablecontext = new VariableContext();
    (new UniqueVariableNameVisitor()).makeUniqueVariables(normalizedFLWOR, variablecontext, normalizeVisitor.vng);
  }

  /**
   * Picks a case-2 variant. Variable i is removed by case 21 or case 22 when it is last, unused in
   * the where clause, every item has exprQuantifier 0 or 1, and each FLWOR item yields a nullable
   * column from extractNullableCol. Case 21 applies when the return is the variable itself, and
   * case 22 when it has an ExprId or the return uses it once. When the first conditions fail, the
   * general split is used.
   */
  private void varBoundToExprCase2(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
    assert flworvarinfo != null;
    ExpressionList explist = ((Expr)flworvarinfo.varDecl.getExpression()).getSequence();
    if(i + 1 == variables.size() && flworvarinfo.getPredicateUseCount() == 0)
    {
      boolean allAtMostOne = true;
      boolean lacksNullableCol = false;
      for(int j = 0; j < explist.size() && allAtMostOne && !lacksNullableCol; j++)
      {
        int quantifier = normalizeVisitor.nvu.exprQuantifier(explist.get(j));
        if(quantifier != 0 && quantifier != 1)
        {
          allAtMostOne = false;
        } else
        {
          Expression expression = explist.get(j);
          if(expression.getExpressionKind() == Expression.FLWOR_EXPR)
            lacksNullableCol = normalizeVisitor.extractNullableCol(expression) == null;
        }
      }

      if(allAtMostOne && !lacksNullableCol)
      {
        if(retClause.getExpressionKind() == Expression.VAR_NAME && ((VarName)retClause).getName().equalsExpression(flworvarinfo.varDecl.getName()))
          varBoundToExprCase21(i);
        else
        if(flworvarinfo.hasExprId() || flworvarinfo.getRetClauseUseCount() == 1)
          varBoundToExprCase22(i);
      } else
        varBoundToExprCase2g(i);
    } else
    {
      varBoundToExprCase2g(i);
    }
  }

  /**
   * Splits the FLWOR at variable i. For each item a FLWOR is built with a new variable bound to
   * that item, the later variables cloned, and the where and return cloned with the reference
   * substituted; the copies form a sequence. Variables before i and the order by stay in an outer
   * FLWOR around it. Example: for $a in T, $x in (A, B) return R becomes for $a in T return (for
   * $x1 in A return R1, for $x2 in B return R2).
   */
  private void varBoundToExprCase2g(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
    assert flworvarinfo != null;
    ExpressionList explist = ((Expr)flworvarinfo.varDecl.getExpression()).getSequence();
    boolean predicateStaysOutside = true;
    boolean buildExistsPredicate = false;
    Expression expression = null;
    Expression expression1 = null;
    // predicateStaysOutside means the whole where clause stays outside. That requires i > 0, a where clause, and no
    // variable from index i on being used in it.
    if(i == 0 || predicate == null)
      predicateStaysOutside = false;
    for(int j = i; j < variables.size() && predicateStaysOutside; j++)
    {
      FLWORVarInfo flworvarinfo1 = (FLWORVarInfo)fviSet.get(((VarDecl)variables.get(j)).getName().getLocalPart());
      assert flworvarinfo1 != null;
      if(flworvarinfo1.getPredicateUseCount() > 0)
      {
        predicateStaysOutside = false;
        // The outer FLWOR then keeps only the and-operands of the where clause that use none of
        // the moved variables, while each copy still gets the full where clause.
        expression = getAndPredPartDependingOnVD1(i);
        buildExistsPredicate = normalizeVisitor.buildExistsTopPredicate;
      }
    }

    ExpressionList explist1 = new DefaultExpressionList(explist.size());
    for(int k = 0; k < explist.size(); k++)
    {
      ExpressionList explist2 = new DefaultExpressionList();
      VarDecl vardecl1 = newForVar(explist.get(k));
      explist2.add(vardecl1);
      SubstituteVarNameVisitor substitutevarnamevisitor = new SubstituteVarNameVisitor(flworvarinfo.varDecl.createVarName(), vardecl1.createVarName(), normalizeVisitor);
      // One clone context per copy, so that row keys (ExprId keys) in the where and return
      // clauses refer to the copied declarations of the later variables, not the originals.
      Expression.CloneContext clonecontext = new Expression.CloneContext(true);
      for(int l = i + 1; l < variables.size(); l++)
      {
        Expression expression2 = variables.get(l)._cloneExpression(clonecontext);
        if(flworvarinfo.getNxtVarUseCount() > 0)
          expression2 = substitutevarnamevisitor.substitute(expression2);
        explist2.add(expression2);
      }

      Expression expression3 = null;
      if(predicate != null && !predicateStaysOutside)
        expression3 = substitutevarnamevisitor.substitute(predicate._cloneExpression(clonecontext));
      FLWORExpr flworexpr = new FLWORExpr(explist2, expression3, null, substitutevarnamevisitor.substitute(retClause._cloneExpression(clonecontext)));
      explist1.add(flworexpr);
      // With buildExistsTopPredicate set, the outer where also gets an or of exists(for ... where
      // ... return 1) over the copies, so an outer tuple survives only when at least one copy has
      // a row.
      if(buildExistsPredicate)
      {
        FunctionCall functioncall = newFnExists(new FLWORExpr(normalizeVisitor.cloneExpressionList(flworexpr.getVariables()), normalizeVisitor.cloneExpression(flworexpr.getWhereClause()), null, newLiteralInteger("1")));
        if(expression1 == null)
          expression1 = functioncall;
        else
          expression1 = new OrExpr(functioncall, expression1);
      }
    }

    if(i > 0)
    {
      ExpressionList explist3 = new DefaultExpressionList();
      explist3.addAll(variables.subList(0, i));
      Expression expression5 = null;
      if(predicateStaysOutside)
        expression5 = predicate;
      else
      if(expression != null && expression1 != null)
        expression5 = new AndExpr(expression, expression1);
      else
      if(expression != null)
        expression5 = expression;
      else
      if(expression1 != null)
        expression5 = expression1;
      normalizedFLWOR = new FLWORExpr(explist3, expression5, orderBy, new Expr(explist1));
      normalizeVisitor.nvu.renameSortGroups(normalizedFLWOR);
    } else
    if(orderBy != null)
      normalizedFLWOR = new FLWORExpr(DefaultExpressionList.create(newForVar(newLiteralInteger("0"))), null, orderBy, new Expr(explist1));
    else
    {
      normalizedFLWOR = new Expr(explist1);
      normalizeVisitor.nvu.renameSortGroups(normalizedFLWOR);
    }
    assert normalizedFLWOR != null;
    VariableContext variablecontext = new VariableContext();
    (new UniqueVariableNameVisitor()).makeUniqueVariables(normalizedFLWOR, variablecontext, normalizeVisitor.vng);
  }

  /**
   * Returns the and-operands of the where clause that use none of the variables from index i on,
   * joined with and, or null when there are none. Example: for A and (B and C) with only C using
   * such a variable, the inner and records B and aborts, the outer and then adds A, giving B and
   * A. Every operand after the first is cloned.
   */
  private Expression getAndPredPartDependingOnVD1(int i)
    throws XQueryException
  {
    // Keys are the local names of the moved variables, which CheckVarUseVisitor matches against
    // each variable reference.
    HashMap hashmap = new HashMap();
    for(int j = i; j < variables.size(); j++)
    {
      VarDecl vardecl = (VarDecl)variables.get(j);
      hashmap.put(vardecl.getName().getLocalPart(), variables.get(j));
    }

    // collects the and-operands that do not use any of the variables from index i on
    class CheckVarUseInAndExprArgsVisitor extends AllExpressionVisitor
      implements AllExpressionVisitor.Functor
    {

      public Expression getResPred()
      {
        return lastUseable;
      }

      /**
       * Every node that is not an and is checked as a whole; a reference to a listed variable
       * throws AbortException, which marks the enclosing operand as not free.
       */
      public void fPre(Expression expression)
        throws XQueryException
      {
        if(expression.getExpressionKind() != Expression.AND_EXPR)
          expression.accept(cvuv);
      }

      public void fPost(Expression expression)
        throws XQueryException
      {
      }

      /**
       * An and whose two operands are both free returns normally, so its own parent sees it as
       * free. Otherwise the free operand, if any, is added to lastUseable and the abort is thrown
       * upward, so no enclosing and treats this one as free.
       */
      public void visit(AndExpr andexpr)
        throws XQueryException
      {
        boolean leftIsFree = false;
        boolean rightIsFree = false;
        Expression expression = andexpr.getLeftHandSide();
        try
        {
          expression.accept(this);
          leftIsFree = true;
        }
        catch(AbortException abortexception) { }
        Expression expression1 = andexpr.getRightHandSide();
        try
        {
          expression1.accept(this);
          rightIsFree = true;
        }
        catch(AbortException abortexception1) { }
        if(leftIsFree && rightIsFree)
          return;
        if(leftIsFree)
        {
          if(lastUseable == null)
            lastUseable = expression;
          else
            lastUseable = new AndExpr(lastUseable, normalizeVisitor.cloneExpression(expression));
          throw AbortException.Singleton;
        }
        if(rightIsFree)
        {
          if(lastUseable == null)
            lastUseable = expression1;
          else
            lastUseable = new AndExpr(lastUseable, normalizeVisitor.cloneExpression(expression1));
          throw AbortException.Singleton;
        } else
        {
          throw AbortException.Singleton;
        }
      }

      private CheckVarUseVisitor cvuv;
      private Expression lastUseable;
      private HashMap varsToCheckFor;
      private NormalizeVisitor normalizeVisitor;

      public CheckVarUseInAndExprArgsVisitor(HashMap vars, NormalizeVisitor normalizevisitor)
      {
        varsToCheckFor = null;
        varsToCheckFor = vars;
        normalizeVisitor = normalizevisitor;
        setPrePostFunction(this);
        cvuv = new CheckVarUseVisitor(NormalizeFlworExpr.this, varsToCheckFor);
      }
    }

    CheckVarUseInAndExprArgsVisitor checkvaruseinandexprargsvisitor = new CheckVarUseInAndExprArgsVisitor(hashmap, normalizeVisitor);
    try
    {
      predicate.accept(checkvaruseinandexprargsvisitor);
      // This is called only when a moved variable occurs in the where clause, so the visit is
      // expected to end in an abort.
      assert false;
    }
    catch(AbortException abortexception)
    {
      return checkvaruseinandexprargsvisitor.getResPred();
    }
    return null;
  }

  /**
   * Handles for ... $x in (E1, ..., En) return $x with $x last: the sequence becomes the return
   * clause and $x is removed. If no variable remains, a for over the literal 0 is added.
   */
  private void varBoundToExprCase21(int i)
    throws XQueryException
  {
    retClause = (Expr)((VarDecl)variables.get(i)).getExpression();
    retClause.setXQType(null);
    retClause.setTryNormalization(true);
    variables.remove(i);
    if(variables.size() == 0)
    {
      VarDecl vardecl = newForVar(newLiteralInteger("0"));
      variables.add(vardecl);
    }
    normalizeVisitor.nvu.renameSortGroups(retClause);
    normalized = true;
  }

  /**
   * Removes the last variable $x bound to (E1, ..., En) by substituting each item into a copy of
   * the return clause. Example: for $x in (A, B) return f($x) becomes return (f(A), f(B)) when
   * both items have quantifier 0. An item with quantifier 1 gives for $v in 0 where exists(Ek)
   * return f(Ek) instead, so an empty item adds nothing.
   */
  private void varBoundToExprCase22(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
    assert flworvarinfo != null;
    ExpressionList explist = ((Expr)flworvarinfo.varDecl.getExpression()).getSequence();
    ExpressionList explist1 = new DefaultExpressionList();
    for(int j = 0; j < explist.size(); j++)
    {
      Expression expression = explist.get(j);
      SubstituteVarNameVisitor substitutevarnamevisitor = new SubstituteVarNameVisitor(flworvarinfo.varDecl.createVarName(), expression, normalizeVisitor);
      Expression expression1 = null;
      // The last item reuses the original return clause, and earlier items get unique clones of
      // it.
      if(j + 1 == explist.size())
        expression1 = substitutevarnamevisitor.substitute(retClause);
      else
        expression1 = substitutevarnamevisitor.substitute(normalizeVisitor.cloneAndMakeUnique(retClause));
      int k = normalizeVisitor.nvu.exprQuantifier(expression);
      if(k == 0)
        explist1.add(expression1);
      else
      if(k == 1)
      {
        FLWORExpr flworexpr = new FLWORExpr(DefaultExpressionList.create(newForVar(newLiteralInteger("0"))), newFnExists(normalizeVisitor.cloneAndMakeUnique(expression)), null, expression1);
        explist1.add(flworexpr);
      } else
      {
        assert false;
      }
    }

    retClause = new Expr(explist1);
    normalizeVisitor.nvu.renameSortGroups(retClause);
    retClause.setXQType(null);
    retClause.setTryNormalization(true);
    variables.remove(i);
    if(variables.size() == 0)
    {
      VarDecl vardecl1 = newForVar(newLiteralInteger("0"));
      variables.add(vardecl1);
    }
    normalized = true;
  }

  /**
   * Moves table and extvar bindings to the front, keeping their order, past any xmlquery bindings.
   * The scan stops at the first let or other binding, leaving earlier moves in place. Example:
   * (xmlquery A, table B, table C) becomes (B, A, C) and then (B, C, A).
   */
  private void moveSaTableToFirstFors()
    throws XQueryException
  {
    if(variables.size() == 1)
      return;
    int i = -1;
    for(int j = 0; j < variables.size(); j++)
    {
      VarDecl vardecl = (VarDecl)variables.get(j);
      if(vardecl.getType() == VarDecl.LET)
        return;
      if(!NormalizeVisitorUtil.isFunctionCall(vardecl.getExpression(), SqlConstants.QN_TABLE) && !NormalizeVisitorUtil.isFunctionCall(vardecl.getExpression(), SqlConstants.QN_EXTVAR))
      {
        // xmlquery variables are skipped, anything else stops the reordering
        if(!NormalizeVisitorUtil.isFunctionCall(vardecl.getExpression(), SqlConstants.QN_XMLQUERY))
          return;
      } else
      if(i != j - 1)
      {
        variables.remove(j);
        variables.add(i + 1, vardecl);
        i++;
      } else
      {
        i = j;
      }
    }

  }

  /**
   * Splits a for variable that combines fn:data and xmlquery. A new for variable is inserted at
   * position i, and the original, now at i + 1, gets a new declaration type and is rebound to
   * fn:data over the new variable. Returns false when the expression is neither an xmlquery nor
   * fn:data with one argument, or the nesting does not match.
   */
  private boolean handleVarBoundToFndataXqueryCombo(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    Expression expression = vardecl.getExpression();
    if(!normalizeVisitor.nvu.isXMLQuery(expression) && !NormalizeVisitorUtil.isBuiltinFunctionCall(expression, BuiltInFunctions.FN_DATA))
      return false;
    FunctionCall functioncall = (FunctionCall)expression;
    if(functioncall.getArguments() == null || functioncall.getArguments().size() != 1)
      return false;
    FunctionCall functioncall1 = null;
    if(functioncall.getArguments().get(0).getExpressionKind() == Expression.FUNCTION_CALL)
    {
      functioncall1 = (FunctionCall)functioncall.getArguments().get(0);
    } else
    if(functioncall.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR)
    {
      FLWORExpr flworexpr = (FLWORExpr)functioncall.getArguments().get(0);
      Expression expression1 = flworexpr.getReturnExpression();
      if(expression1.getExpressionKind() != Expression.FUNCTION_CALL)
        return false;
      functioncall1 = (FunctionCall)expression1;
    }
    // For xmlquery(for ... return fn:data(Y)), the inner return becomes Y. The new variable binds
    // Y's bound expression when Y is a variable name, and otherwise the xmlquery over the changed
    // FLWOR.
    if(normalizeVisitor.nvu.isXMLQuery(functioncall) && NormalizeVisitorUtil.isBuiltinFunctionCall(functioncall1, BuiltInFunctions.FN_DATA))
    {
      FLWORExpr flworexpr1 = (FLWORExpr)functioncall1.getParent();
      flworexpr1.setReturnExpression(functioncall1.getArguments().get(0));
      Object boundExpression;
      if(flworexpr1.getReturnExpression().getExpressionKind() == Expression.VAR_NAME)
        boundExpression = ((VarName)flworexpr1.getReturnExpression()).getVariableDeclaration().getExpression();
      else
      {
        boundExpression = functioncall.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(flworexpr1), staticContext);
        flworexpr1.setXQType(null);
      }
      VarDecl vardecl1 = newForVar(((Expression) (boundExpression)));
      variables.add(i, vardecl1);
      FunctionCall functioncall2 = functioncall1.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(vardecl1.createVarName()), staticContext);
      vardecl.setType(2302);
      vardecl.setExpression(functioncall2);
      normalized = true;
      retryVarNormalization = true;
      return true;
    }
    // For fn:data(xmlquery(args)), the new variable binds a fresh xmlquery call over the same
    // arguments.
    if(normalizeVisitor.nvu.isXMLQuery(functioncall1) && NormalizeVisitorUtil.isBuiltinFunctionCall(functioncall, BuiltInFunctions.FN_DATA))
    {
      VarDecl vardecl2 = newForVar(functioncall1.getFunctionDeclarations()[0].createFunctionCall(functioncall1.getArguments(), staticContext));
      variables.add(i, vardecl2);
      FunctionCall functioncall3 = functioncall.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(vardecl2.createVarName()), staticContext);
      vardecl.setType(2302);
      vardecl.setExpression(functioncall3);
      normalized = true;
      retryVarNormalization = true;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Moves the xmlquery conjunct functioncall from the where clause into the xmlquery bound to
   * variable i. That query's return is first shaped as for $r in R return $r, and its external
   * variables are merged with the conjunct's. The conjunct is then removed from the where, and its
   * query's return becomes a where of that inner for. Returns false when mergeXmlqueryExternalVars
   * gives null.
   */
  private boolean moveWherePredicateToXmlquery2(int i, FunctionCall functioncall)
    throws XQueryException
  {
    FLWORExpr flworexpr = getXMLQueryArg(functioncall);
    VarDecl vardecl = (VarDecl)variables.get(i);
    FLWORExpr flworexpr1 = getXMLQueryArg(vardecl.getExpression());
    if(flworexpr1.getReturnExpression().getExpressionKind() != Expression.FLWOR_EXPR || ((FLWORExpr)flworexpr1.getReturnExpression()).getReturnExpression().getExpressionKind() != Expression.VAR_NAME)
    {
      VarDecl vardecl1 = newForVar(flworexpr1.getReturnExpression());
      flworexpr1.setReturnExpression(new FLWORExpr(DefaultExpressionList.create(vardecl1), null, vardecl1.createVarName()));
    }
    FLWORExpr flworexpr2 = (FLWORExpr)flworexpr1.getReturnExpression();
    VarDecl vardecl2 = ((VarName)flworexpr2.getReturnExpression()).getVariableDeclaration();
    ExpressionList explist1 = normalizeVisitor.nvu.mergeXmlqueryExternalVars(flworexpr1, flworexpr, vardecl, vardecl2, null);
    if(explist1 == null)
      return false;
    replacePredicateWithTrue(functioncall);
    Expression expression = flworexpr.getReturnExpression();
    if(flworexpr2.getWhereClause() == null)
    {
      flworexpr2.setWhereClause(expression);
    } else
    {
      flworexpr2.setWhereClause(new AndExpr(flworexpr2.getWhereClause(), expression));
    }
    flworexpr1.setVariables(explist1);
    return true;
  }

  /**
   * Drops an fn:exists(col) conjunct when col is an XML column that equals, by equalsExpression,
   * the expression of one of the leading let bindings in variable i's xmlquery argument; the scan
   * stops at the first binding that is not a let.
   */
  private boolean handleExistsOfXmlcol(FunctionCall functioncall, int i)
    throws XQueryException
  {
    assert isVariableXMLQuery(i);
    if(functioncall.getBuiltInFunction() != BuiltInFunctions.FN_EXISTS)
      return false;
    assert functioncall.getArguments().size() == 1;
    Expression expression = functioncall.getArguments().get(0);
    if(!NormalizeVisitorUtil.isXMLCol(expression))
      return false;
    VarDecl vardecl = (VarDecl)variables.get(i);
    assert vardecl.getType() == VarDecl.FOR;
    ExpressionList explist = getXMLQueryArg(vardecl.getExpression()).getVariables();
    boolean foundInLet = false;
    int j = 0;
    for(int k = explist.size(); j < k && !foundInLet && ((VarDecl)explist.get(j)).isLet(); j++)
      foundInLet = ((VarDecl)explist.get(j)).getExpression().equalsExpression(expression);

    if(!foundInLet)
    {
      return false;
    } else
    {
      replacePredicateWithTrue(functioncall);
      normalized = true;
      return true;
    }
  }

  /**
   * Removes functioncall from the where clause. When it is the whole predicate, the predicate
   * becomes null; when it is an and operand, the and is replaced by its other operand; anywhere
   * else it is replaced by fn:true().
   */
  private void replacePredicateWithTrue(FunctionCall functioncall)
    throws XQueryException
  {
    if(predicate == functioncall)
    {
      predicate = null;
    } else
    {
      if(functioncall.getParent() != null && functioncall.getParent().getExpressionKind() == Expression.AND_EXPR)
      {
        AndExpr andexpr = (AndExpr)functioncall.getParent();
        Object otherOperand;
        if(andexpr.getLeftHandSide() == functioncall)
        {
          otherOperand = andexpr.getRightHandSide();
        } else
        {
          assert andexpr.getRightHandSide() == functioncall;
          otherOperand = andexpr.getLeftHandSide();
        }
        if(andexpr == predicate)
          predicate = ((Expression) (otherOperand));
        else
          NormalizeVisitorUtil.hookUpInParent(andexpr.getParent(), andexpr, ((Expression) (otherOperand)));
      } else
      {
        FunctionCall functioncall1 = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_TRUE, new DefaultExpressionList());
        NormalizeVisitorUtil.hookUpInParent(functioncall.getParent(), functioncall, functioncall1);
      }
    }
  }

  /**
   * Walks the and tree of the where clause and tries every conjunct; both sides are always tried,
   * so a move on the left does not stop one on the right. An xmlquery conjunct must reference
   * variable i and no later variable. A constructor cast over an xmlquery is first rewritten by
   * pushInSaXmlQuery, and any other function call goes to handleExistsOfXmlcol.
   */
  private boolean moveWherePredicateToXmlquery(int i, Expression expression)
    throws XQueryException
  {
    assert isVariableXMLQuery(i);
    if(expression == null)
      return false;
    switch(expression.getExpressionKind())
    {
    default:
      break;
    case Expression.AND_EXPR:
      AndExpr andexpr = (AndExpr)expression;
      boolean movedLeft = moveWherePredicateToXmlquery(i, andexpr.getLeftHandSide());
      boolean movedRight = moveWherePredicateToXmlquery(i, andexpr.getRightHandSide());
      return movedLeft || movedRight;
    case Expression.FUNCTION_CALL:
      if(normalizeVisitor.nvu.isXMLQuery(expression))
      {
        // Later variables are bound per tuple of variable i, so a conjunct that uses them cannot
        // move into variable i's query.
        if(!NormalizeVisitorUtil.exprContainsVarname(expression, (VarDecl)variables.get(i)))
          return false;
        for(int j = i + 1; j < variables.size(); j++)
          if(NormalizeVisitorUtil.exprContainsVarname(expression, (VarDecl)variables.get(j)))
            return false;

        return moveWherePredicateToXmlquery2(i, (FunctionCall)expression);
      }
      if(((FunctionCall)expression).isConstructorFunction())
      {
        Expression expression1 = ((FunctionCall)expression).getArguments().get(0);
        if(normalizeVisitor.nvu.isXMLQuery(expression1))
        {
          for(int k = i + 1; k < variables.size(); k++)
            if(NormalizeVisitorUtil.exprContainsVarname(expression, (VarDecl)variables.get(k)))
              return false;

          Expression expression2 = normalizeVisitor.nvu.pushInSaXmlQuery((FunctionCall)expression, false);
          assert expression2 != null;
          return moveWherePredicateToXmlquery2(i, (FunctionCall)expression2);
        } else
        {
          return false;
        }
      } else
      {
        return handleExistsOfXmlcol((FunctionCall)expression, i);
      }
    }
    return false;
  }

  /**
   * Pushes where conjuncts into the xmlquery bound to variable i; on success the types of the
   * argument, the binding and the declaration are cleared and the fields are written back.
   */
  private boolean moveWherePredicateToXmlquery(int i)
    throws XQueryException
  {
    VarDecl vardecl = (VarDecl)variables.get(i);
    Expression expression = vardecl.getExpression();
    if(!normalizeVisitor.nvu.isXMLQuery(expression))
      return false;
    FLWORExpr flworexpr = getXMLQueryArg(expression);
    if(!moveWherePredicateToXmlquery(i, predicate))
      return false;
    flworexpr.setXQType(null);
    vardecl.getExpression().setXQType(null);
    checkValidFLWOR();
    normalizeVisitor.nvu.clearXQType(vardecl);
    normalized = true;
    return true;
  }

  /**
   * Writes the working fields back into currFlwor. The rewrites call it before clearVarReferences,
   * and initVarInfo calls it first.
   */
  private void checkValidFLWOR()
    throws XQueryException
  {
    currFlwor.setVariables2(variables);
    currFlwor.setWhereClause(predicate);
    currFlwor.setOrderByClause(orderBy);
    currFlwor.setReturnExpression(retClause);
  }

  /**
   * Turns a non-atomic xmlquery return clause R into a new for variable bound to R and returns
   * that variable; the declaration takes R's former parent.
   */
  private boolean moveXMLQueryReturnToFor()
    throws XQueryException
  {
    if(!normalizeVisitor.nvu.isXMLQuery(retClause))
      return false;
    if(normalizeVisitor.nvu.isAtomic(retClause))
      return false;
    Expression expression = retClause.getParent();
    VarDecl vardecl = newForVar(retClause);
    retClause = vardecl.createVarName();
    variables.add(vardecl);
    vardecl.setParent(expression);
    normalized = true;
    return true;
  }

  /**
   * Moves the xmlquery bound to variable i into the xmlquery of the first later variable j that
   * uses it, then removes variable i. Every use of i must lie in j, and each must be a binding
   * whose expression is exactly i's name inside j's query argument. External variables are merged
   * with a new for variable over the string literal "0", and j's argument becomes the merged
   * variables returning a for over that variable which returns the old return.
   */
  private boolean moveForXMLQueryToNextForLoop(int i)
    throws XQueryException
  {
    if(i + 1 == variables.size())
      return false;
    VarDecl vardecl = (VarDecl)variables.get(i);
    Expression expression = vardecl.getExpression();
    if(!normalizeVisitor.nvu.isXMLQuery(expression))
      return false;
    FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
    // Example: total use count 2 with both uses in later declarations passes; total 3 with 2 in
    // later declarations fails, as the third is in the where, order by or return.
    if(flworvarinfo.getNxtVarUseCount() == 0 || flworvarinfo.getTotalUseCount() > flworvarinfo.getNxtVarUseCount())
      return false;
    int j = -1;
    for(int k = i + 1; k < variables.size() && j == -1; k++)
      if(flworvarinfo.getNxtVarUseCountPerVar(k) > 0)
        j = k;

    assert j != 0;
    if(flworvarinfo.getTotalUseCount() > flworvarinfo.getNxtVarUseCountPerVar(j))
      return false;
    VarDecl vardecl1 = (VarDecl)variables.get(j);
    Expression expression1 = vardecl1.getExpression();
    if(!normalizeVisitor.nvu.isXMLQuery(expression1))
      return false;
    if(normalizeVisitor.nvu.isAtomic(expression1))
      return false;
    FLWORExpr flworexpr = getXMLQueryArg(expression1);
    ExpressionList explist = flworexpr.getVariables();
    int l = 0;
    for(int i1 = 0; i1 < explist.size(); i1++)
    {
      VarDecl vardecl2 = (VarDecl)explist.get(i1);
      if(vardecl2.getExpression().getExpressionKind() == Expression.VAR_NAME && ((VarName)vardecl2.getExpression()).getVariableDeclaration() == vardecl)
        l++;
    }

    if(flworvarinfo.getTotalUseCount() != l)
      return false;
    FLWORExpr flworexpr1 = getXMLQueryArg(expression);
    VarDecl vardecl3 = newForVar(newLiteralString("0"));
    explist = normalizeVisitor.nvu.mergeXmlqueryExternalVars(flworexpr1, flworexpr, vardecl, vardecl3, flworexpr1.getReturnExpression());
    if(explist == null)
    {
      return false;
    } else
    {
      assert vardecl3.getReferenceCount() > 0;
      FLWORExpr flworexpr3 = new FLWORExpr(explist, null, new FLWORExpr(DefaultExpressionList.create(vardecl3), null, flworexpr.getReturnExpression()));
      ((FunctionCall)expression1).getArguments().set(0, flworexpr3);
      XQType xqtype = normalizeVisitor.nvu.getExprType(flworexpr3);
      // If the new argument is statically typed empty, variable j is rebound to the empty
      // sequence.
      if(xqtype != null && xqtype.isEmpty())
        vardecl1.setExpression(new Expr());
      normalizeVisitor.nvu.clearXQType(expression1);
      normalizeVisitor.nvu.clearVarReferences(vardecl1, true, true);
      variables.remove(i);
      normalized = true;
      return true;
    }
  }

  private FLWORExpr getXMLQueryArg(Expression expression)
    throws XQueryException
  {
    return normalizeVisitor.nvu.getXMLQueryArg(expression);
  }

  private boolean isVariableXMLQuery(int i)
    throws XQueryException
  {
    return normalizeVisitor.nvu.isXMLQuery(((VarDecl)variables.get(i)).getExpression());
  }

  private boolean isSaTable(Expression expression)
  {
    return NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_TABLE);
  }

  private boolean isSaCol(Expression expression)
  {
    return NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_COL);
  }

  /**
   * Only a sequence expression with no items counts; null and every other kind are not empty.
   */
  private boolean isEmptySequence(Expression expression)
    throws XQueryException
  {
    return expression != null && expression.getExpressionKind() == Expression.EXPR && ((Expr)expression).isEmpty();
  }

  private FunctionCall newFnExists(Expression expression)
    throws XQueryException
  {
    return NormalizeVisitorUtil.newFc(50115, expression);
  }

  private Literal newLiteralInteger(String s)
    throws XQueryException
  {
    return new Literal(Literal.INTEGER, s);
  }

  private Literal newLiteralString(String s)
    throws XQueryException
  {
    return new Literal(Literal.STRING, s);
  }

  private VarDecl newForVar(Expression expression)
    throws XQueryException
  {
    return normalizeVisitor.nvu.newForVar(expression);
  }

  /**
   * Adds to set the column names the where clause pins for vardecl. Each eq comparison in the and
   * tree whose one side is a col call over vardecl and whose other side is loop-invariant adds
   * that call's column name; other operators and kinds are ignored. Example: col($t, "ID") eq $p
   * and col($t, "X") lt 5 gives {ID}.
   */
  private void extractUniqueFiltersFromWhereClause(VarDecl vardecl, Expression expression, Set set)
    throws XQueryException
  {
    if(expression == null)
      return;
    switch(expression.getExpressionKind())
    {
    default:
      break;
    case Expression.AND_EXPR:
      AndExpr andexpr = (AndExpr)expression;
      extractUniqueFiltersFromWhereClause(vardecl, andexpr.getLeftHandSide(), set);
      extractUniqueFiltersFromWhereClause(vardecl, andexpr.getRightHandSide(), set);
      break;
    case Expression.COMPARISON_EXPR:
      ComparisonExpr comparisonexpr = (ComparisonExpr)expression;
      if(comparisonexpr.getOperator() != ComparisonExpr.EQ)
        break;
      String columnName = checkColumnEqLoopInvariant(vardecl, comparisonexpr.getLeftHandSide(), comparisonexpr.getRightHandSide());
      if(columnName == null)
        columnName = checkColumnEqLoopInvariant(vardecl, comparisonexpr.getRightHandSide(), comparisonexpr.getLeftHandSide());
      if(columnName != null)
        set.add(columnName);
      break;
    }
  }

  /**
   * Returns the column name when expression1 is a col call whose first argument refers to the
   * declaration expression, compared by identity, and expression2 is loop-invariant; otherwise
   * null. The second argument of the col call must be a literal.
   */
  private String checkColumnEqLoopInvariant(Expression expression, Expression expression1, Expression expression2)
    throws XQueryException
  {
    if(isSaCol(expression1))
    {
      FunctionCall functioncall = (FunctionCall)expression1;
      Expression expression3 = functioncall.getArguments().get(0);
      assert expression3.getExpressionKind() == Expression.VAR_NAME;
      if(((VarName)expression3).getVariableDeclaration() == expression && isLoopInvariant(expression2))
      {
        Expression expression4 = functioncall.getArguments().get(1);
        assert expression4.getExpressionKind() == Expression.LITERAL;
        return ((Literal)expression4).getCharacters();
      }
    }
    return null;
  }

  /**
   * An expression is loop-invariant here unless it references a variable declared directly in
   * currFlwor whose bound expression's type has an occurrence other than ZERO_OR_ONE; variables
   * from enclosing expressions never make it variant.
   */
  private boolean isLoopInvariant(Expression expression)
    throws XQueryException
  {
    class CheckLoopInvariant extends AllExpressionVisitor
    {

      public boolean isLoopInvariant(Expression expression)
        throws XQueryException
      {
        check = true;
        expression.accept(this);
        return check;
      }

      public void visit(VarName varname)
        throws XQueryException
      {
        VarDecl vardecl = varname.getVariableDeclaration();
        if(vardecl.getParent() == currFlwor && normalizeVisitor.nvu.getExprType(vardecl.getExpression()).getOccurrence() != Quantifier.ZERO_OR_ONE)
          check = false;
      }

      boolean check;

      CheckLoopInvariant()
      {
        check = true;
      }
    }

    return new CheckLoopInvariant().isLoopInvariant(expression);
  }

  private int quantifyFromMetadata(VarDecl vardecl, Expression expression)
    throws XQueryException
  {
    byte quantifier = 3;
    Expression expression1 = vardecl.getExpression();
    if(expression1.getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall)expression1).getName().equalsIgnorePrefix(SqlConstants.QN_TABLE))
    {
      FunctionCall functioncall = (FunctionCall)expression1;
      if(functioncall.getXQType() != null && functioncall.getXQType().getOccurrence() == Quantifier.ZERO_OR_ONE)
      {
        normalizeVisitor.logger.log("NormalizeFlwor", "quantifyFromMetadata", (new StringBuffer()).append("vd ").append(vardecl.getName()).append(" already quantifier ZERO_OR_ONE").toString());
        quantifier = 1;
      } else
      if(!normalizeVisitor.extractorPragma.enableUniqueIndexOptimization())
      {
        if(normalizeVisitor.logger.isLoggable())
          normalizeVisitor.logger.log("NormalizeFlwor", "quantifyFromMetadata", "enable-unique-index-optimization=no; skipping unique index optimization.");
      } else
      {
        Set set = new HashSet();
        extractUniqueFiltersFromWhereClause(vardecl, expression, set);
        if(set.size() == 0)
          quantifier = 3;
        else
        {
          ExpressionList explist = functioncall.getArguments();
          assert explist.size() == 3;
          Literal literal = (Literal)explist.get(0);
          Literal literal1 = (Literal)explist.get(1);
          Literal literal2 = (Literal)explist.get(2);
          ExtractorMetaData extractormetadata = normalizeVisitor.extractorMetaData;
          // The three literal arguments of the table call are passed to getDatabaseTable, with a
          // null literal passed as null.
          TableCollectionMetaData tablecollectionmetadata = extractormetadata.getDatabaseTable(literal == null ? null : literal.getCharacters(), literal1 == null ? null : literal1.getCharacters(), literal2 == null ? null : literal2.getCharacters());
          assert tablecollectionmetadata != null : "we should find the metadata of the table";
          if(extractormetadata.IsUniqueRowIdentifier(tablecollectionmetadata, set))
          {
            quantifier = 1;
            if(functioncall.getXQType() == null || functioncall.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE)
            {
              functioncall.setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_ONE));
              normalized = true;
              normalizeVisitor.nvu.clearXQType(vardecl);
              normalizeVisitor.nvu.clearXQType(vardecl.getParent());
              if(normalizeVisitor.logger.isLoggable())
                normalizeVisitor.logger.log("NormalizeFlwor", "quantifyFromMetadata", (new StringBuffer()).append(vardecl.getName()).append(": ").append(set).append(" is unique index for table '").append(tablecollectionmetadata.getName()).append("'.").toString());
            }
          } else
          {
            quantifier = 3;
          }
        }
      }
    } else
    {
      quantifier = 0;
    }
    return quantifier;
  }

  /**
   * Returns 1 for a let with a declared occurrence of one or zero-or-one that is bound to a FLWOR
   * whose variables are all for bindings over table calls, after typing each of those table calls
   * ZERO_OR_ONE; any other declaration gives 3. Example: let $r as element()? := for $t in
   * table(...) return $t yields 1.
   */
  private int quantifyFromTypeDeclaration(VarDecl vardecl)
    throws XQueryException
  {
    byte quantifier = 3;
    if(vardecl.getType() != VarDecl.LET)
      return quantifier;
    if(vardecl.getTypeDeclaration() == null)
      return quantifier;
    SequenceType sequencetype = vardecl.getTypeDeclaration();
    if(sequencetype.getOccurrenceIndicator() != SequenceType.ONE && sequencetype.getOccurrenceIndicator() != SequenceType.ZERO_OR_ONE)
      return quantifier;
    if(vardecl.getExpression().getExpressionKind() != Expression.FLWOR_EXPR)
      return quantifier;
    FLWORExpr flworexpr = (FLWORExpr)vardecl.getExpression();
    ExpressionList explist = flworexpr.getVariables();
    int i = explist.size();
    for(int j = 0; j < i; j++)
    {
      VarDecl vardecl1 = (VarDecl)explist.get(j);
      if(vardecl1.getType() != VarDecl.FOR)
        return quantifier;
      if(!NormalizeVisitorUtil.isFunctionCall(vardecl1.getExpression(), SqlConstants.QN_TABLE))
        return quantifier;
    }

    int k = explist.size();
    for(int l = 0; l < k; l++)
    {
      VarDecl vardecl2 = (VarDecl)explist.get(l);
      Expression expression = vardecl2.getExpression();
      if(expression.getXQType() == null || expression.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE)
      {
        expression.setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_ONE));
        normalized = true;
        normalizeVisitor.nvu.clearXQType(vardecl2);
      }
    }

    normalizeVisitor.nvu.clearXQType(flworexpr);
    normalizeVisitor.nvu.clearXQType(vardecl);
    normalizeVisitor.nvu.clearXQType(vardecl.getParent());
    return 1;
  }

  /**
   * Rebuilds fviSet after writing the fields back, with one FLWORVarInfo per variable that holds
   * its quantifiers from the type declaration, the table metadata and exprQuantifier. It must run
   * again whenever the variables or clauses change, since the rewrites read counts and positions
   * from it.
   */
  void initVarInfo()
    throws XQueryException
  {
    checkValidFLWOR();
    fviSet = new HashMap();
    for(int i = 0; i < variables.size(); i++)
    {
      VarDecl vardecl = (VarDecl)variables.get(i);
      FLWORVarInfo flworvarinfo = new FLWORVarInfo(this, variables.size(), vardecl);
      flworvarinfo.quantifierFromTypeDeclaration = quantifyFromTypeDeclaration(vardecl);
      flworvarinfo.quantifierFromDBMSMetadata = quantifyFromMetadata(vardecl, predicate);
      normalizeVisitor.nvu.getExprType(vardecl);
      flworvarinfo.setQuantifier(normalizeVisitor.nvu.exprQuantifier(vardecl.getExpression()));
      flworvarinfo.removeVarUseCounts();
      // A later variable with the same local name replaces the earlier entry.
      fviSet.put(vardecl.getName().getLocalPart(), flworvarinfo);
    }

  }

  /**
   * Resets the counts of every variable, then recounts references in the declarations, where
   * clause, order by and return clause.
   */
  void getUseCounts()
    throws XQueryException
  {
    for(int i = 0; i < variables.size(); i++)
    {
      VarDecl vardecl = (VarDecl)variables.get(i);
      FLWORVarInfo flworvarinfo = (FLWORVarInfo)fviSet.get(vardecl.getName().getLocalPart());
      flworvarinfo.initVarUseCounts();
    }

    getVariablesUseCount();
    getPredicateUseCount();
    getOrderByUseCount();
    getRetClauseUseCount();
  }

  void getVariablesUseCount()
    throws XQueryException
  {
    for(int i = 0; i < variables.size(); i++)
      getUseCount(1, i, ((VarDecl)variables.get(i)).getExpression());

  }

  void getPredicateUseCount()
    throws XQueryException
  {
    if(predicate != null)
      getUseCount(2, -1, predicate);
  }

  void getOrderByUseCount()
    throws XQueryException
  {
    if(orderBy != null)
      getUseCount(3, -1, orderBy);
  }

  void getRetClauseUseCount()
    throws XQueryException
  {
    getUseCount(4, -1, retClause);
  }

  /**
   * Counts references to this FLWOR's variables in expression; countType selects the counter, and
   * varNo gives the declaration being scanned when countType is 1.
   */
  void getUseCount(int countType, int varNo, Expression expression)
    throws XQueryException
  {
    // counts variable references per part of the FLWOR: 1 variables, 2 where, 3 order by, 4 return
    class UseCountVisitor extends AllExpressionVisitor
    {

      public void visit(VarName varname)
        throws XQueryException
      {
        FLWORVarInfo flworvarinfo = (FLWORVarInfo)_fviSet.get(varname.getName().getLocalPart());
        // Names not in fviSet belong to variables outside this FLWOR and are not counted.
        if(flworvarinfo != null)
          switch(useCountType)
          {
          case 1:
            assert _vdvisited >= 0;
            flworvarinfo.setNxtVarUseCount(flworvarinfo.getNxtVarUseCount() + 1);
            // Uses in declarations are counted in total and per declaration index, so
            // moveForXMLQueryToNextForLoop can find the first later variable that uses this one.
            flworvarinfo.setNxtVarUseCountPerVarno(_vdvisited, flworvarinfo.getNxtVarUseCountPerVar(_vdvisited) + 1);
            break;

          case 2:
            assert _vdvisited == -1;
            flworvarinfo.setPredicateUseCount(flworvarinfo.getPredicateUseCount() + 1);
            break;

          case 3:
            assert _vdvisited == -1;
            flworvarinfo.setOrderByUseCount(flworvarinfo.getOrderByUseCount() + 1);
            break;

          case 4:
            assert _vdvisited == -1;
            flworvarinfo.setRetClauseUseCount(flworvarinfo.getRetClauseUseCount() + 1);
            break;

          default:
            assert false;
            break;
          }
      }

      private final HashMap _fviSet;
      private final int useCountType;
      private final int _vdvisited;

      public UseCountVisitor(HashMap varInfoSet, int countType, int varNo)
      {
        _fviSet = varInfoSet;
        useCountType = countType;
        _vdvisited = varNo;
      }
    }

    expression.accept(new UseCountVisitor(fviSet, countType, varNo));
  }

  boolean hasExprId(Expression expression)
    throws XQueryException
  {
    int i = normalizeVisitor.assignExprId(expression, 1);
    return i == 1;
  }

  private NormalizeVisitor normalizeVisitor;
  private FLWORExpr currFlwor;
  /**
   * Working copies of currFlwor's clauses; rewrites change these, and checkValidFLWOR writes them
   * back.
   */
  private ExpressionList variables;
  private Expression predicate;
  private OrderByClause orderBy;
  private Expression retClause;
  /**
   * Maps each variable's local name to its FLWORVarInfo, rebuilt by initVarInfo.
   */
  private HashMap fviSet;
  private boolean tryNormalizationForVars;
  /**
   * Set by a rewrite that changed the variables, so normalize runs another pass.
   */
  private boolean retryVarNormalization;
  private boolean inlined;
  /**
   * True once any rewrite changed the FLWOR; normalize returns null while it stays false.
   */
  private boolean normalized;
  private boolean obHasSortGroup;
  /**
   * Replacement built from copies, or currFlwor at the end; a non-null value stops the pass loop.
   */
  private Expression normalizedFLWOR;
  private StaticContext staticContext;

}
