package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQNodeType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQSingleType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Utility routines for implementing {@link NormalizeVisitor}.
 */
public class NormalizeVisitorUtil implements Denormalize {
  /**
   * The normalizer this helper serves; set by setNormalizeVisitor and read by nearly every
   * instance method for its static context, loggers, extractor metadata and variable name
   * generator.
   */
  protected NormalizeVisitor _nv;
  /**
   * Set in the constructor to false only for SQL Server sessions; when false,
   * mergeXmlqueryExternalVars refuses any merge that would add another xmlquery- or XML-valued
   * external variable.
   */
  protected boolean moreThanOneExternalVarInXmlQuery = true;
  // preserve last XQueryException thrown by this.typeVisitor:
  protected XQueryException lastTVException = null;
  /**
   * Types expressions on demand; built in the constructor with row types allowed, reconfigured by
   * doInitialTyping and finalRetype, and set to null by reset.
   */
  protected TypeVisitor typeVisitor = null;
  // set from the extractor pragma in doInitialTyping:
  private boolean retypeFromRoot;
  private int tvReTyping = 3;
  /**
   * Modes shared by tvReTyping and forceRetype; in resetTryNormAndXQType YES clears every type on
   * the changed path, NO only flags the path for renormalization, and CHANGED retypes upwards
   * while types keep changing.
   */
  private static final int FORCERETYPE_YES = 1;
  private static final int FORCERETYPE_NO = 2;
  private static final int FORCERETYPE_CHANGED = 3;
  private int forceRetype = FORCERETYPE_YES;  // taken from the extractor pragma

  /**
   * Created on first use by dependsOnContext and reused; its descend flag is overwritten on every
   * call.
   */
  private AllExpressionVisitor dependsOnContextItemVisitor = null;
  /**
   * Created on first use by setTryNormUnIdentNodes and reused by every later call.
   */
  private SetTryNormUnIdentNodes setTryNormUnIdentNode = null;
  private static final boolean bCatchTypeVisitorExceptions = true;
  SubstituteVisitor hookupVisitor = null;

  // typing statistics, see logCounters()
  private int calls = 0;
  /**
   * Counters updated only in getExprType: calls per lookup, attempts when typing was needed,
   * successes when a type resulted, and failures at root or expression level.
   */
  private int attempts = 0;
  private int rootFailed = 0;
  private int exprFailed = 0;
  private int successes = 0;

  /**
   * Created on first use by clearExprXQType and reused.
   */
  private SubstituteVisitor clearExprXQTypeVisitor = null;

  public NormalizeVisitorUtil(StaticContext staticContext, ExtractorConnection connection) throws XQueryException {
    typeVisitor = new TypeVisitor(connection.getSession().metadata, staticContext);
    typeVisitor.setAllowRowtypes(true);
    typeVisitor.setNoRetypeFlag(tvReTyping != FORCERETYPE_YES);
    typeVisitor.setStopIfTypedFlag(tvReTyping == FORCERETYPE_CHANGED);
    moreThanOneExternalVarInXmlQuery = connection.getSession().databaseType != ExtractorSession.SQLSERVER;
  }

  /**
   * Must be called before any instance method that reads _nv; nothing checks that it was.
   */
  public void setNormalizeVisitor(NormalizeVisitor nv) throws XQueryException {
    _nv = nv;
  }

  /**
   * Drops the TypeVisitor; every method that types through getExprType needs it, so call this only
   * after typing is finished.
   */
  public void reset() {
    typeVisitor = null;
  }

  void doInitialTyping(Expression topExpr) throws XQueryException {
    retypeFromRoot = _nv.extractorPragma.retypeFromRoot();
    tvReTyping = _nv.extractorPragma.tvRetyping();
    forceRetype = _nv.extractorPragma.forceRetypeValue();
    if (_nv.staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005) != null) {
      typeVisitor.setXP0005Flag(_nv.staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005).getTypedValueAsBoolean());
    }
    typeVisitor.setExtractorFlag(false);
    typeVisitor.setNoRetypeFlag(tvReTyping != FORCERETYPE_YES);
    typeVisitor.setStopIfTypedFlag(tvReTyping == FORCERETYPE_CHANGED);

    typeVisitor.typeStaticContext();
    getExprType(topExpr);
    typeVisitor.setXP0005Flag(false);
    if (lastTVException != null) {
      throw lastTVException;
    }
  }

  /**
   * Kinds not listed, such as literals, variable references and VarDecls, return false;
   * checkNormalizedFlag and isNormalized therefore ignore the tryNormalization flag of those
   * kinds.
   */
  public static boolean isExprWithNormRules(Expression expr) {
    // is expr of an expression kind, for which NormalizeVisitor defines normalization rules?
    switch (expr.getExpressionKind()) {
      case Expression.ADDITIVE_EXPR:
      case Expression.AND_EXPR:
      case Expression.CAST_EXPR:
      case Expression.COMP_ATTR_CONSTRUCTOR:
      case Expression.COMP_COMMENT_CONSTRUCTOR:
      case Expression.COMP_DOC_CONSTRUCTOR:
      case Expression.COMP_ELEM_CONSTRUCTOR:
      case Expression.COMP_TEXT_CONSTRUCTOR:
      case Expression.COMP_PI_CONSTRUCTOR:
      case Expression.COMPARISON_EXPR:
      case Expression.DIR_COMMENT_CONSTRUCTOR:
      case Expression.DIR_ELEM_CONSTRUCTOR:
      case Expression.DIR_PI_CONSTRUCTOR:
      case Expression.EXPR:
      case Expression.FLWOR_EXPR:
      case Expression.FILTER_EXPR:
      case Expression.FUNCTION_CALL:
      case Expression.IF_EXPR:
      case Expression.INTERSECT_EXCEPT_EXPR:
      case Expression.MAIN_MODULE:
      case Expression.MULTIPLICATIVE_EXPR:
      case Expression.OR_EXPR:
      case Expression.PATH_EXPR:
      case Expression.QUANTIFIED_EXPR:
      case Expression.TREAT_EXPR:
      case Expression.UNARY_EXPR:
      case Expression.UNION_EXPR:
        return true;
    }
    return false;
  }

  /**
   * Unlike getExprType, this logs a typing error and lets it propagate; stop-if-typed is switched
   * off here whatever tvReTyping says.
   */
  protected void finalRetype(Expression returnExpr) throws XQueryException {
    try {
      typeVisitor.setNoRetypeFlag(tvReTyping != FORCERETYPE_YES);
      typeVisitor.setStopIfTypedFlag(false);
      typeVisitor.setExtractorFlag(false);
      typeVisitor.typeExpression(returnExpr);
    }
    catch (XQueryException e) {
      _nv.logger.log("Typing of returnExpression failed:" + e.getMessage());
      throw e;
    }
  }

  /**
   * Asserts a non-null expression; for a root the null parent reaches isFunctionCall, which
   * returns false for null.
   */
  public boolean parentisXMLQuery(Expression expr) throws XQueryException {
    assert expr != null;
    Expression parent = expr.getParent();
    return (isXMLQuery(parent));
  }

  /**
   * True only for a reference to a for-variable whose binding is an xmlquery call; a let-bound
   * xmlquery gives false.
   */
  public boolean isVarBoundToXMLQuery(Expression expr) throws XQueryException {
    if (expr==null) return false;
    if (expr.getExpressionKind()!=Expression.VAR_NAME) return false;
    VarDecl vdecl = ((VarName) expr).getVariableDeclaration();
    return (
      (vdecl.getType()==VarDecl.FOR)
      &&
      isXMLQuery(vdecl.getExpression())
    );
  }

  /**
   * Matches a call whose first declaration lies in the SQL function namespace and returns a node
   * kind test, and only when the extractor metadata holds no function metadata under the call's
   * local name; a call with metadata gives false.
   */
  public boolean isEllefenSqlXMLQuery(Expression expr) {
    if (
      (expr!=null)
      &&
      (expr.getExpressionKind()==Expression.FUNCTION_CALL)
      &&
      "http://www.datadirect.com/xquery/sql-function".equals((((FunctionCall)expr).getFunctionDeclarations()[0].getName()).getNamespaceURI())
      &&
      (((FunctionCall)expr).getFunctionDeclarations()[0].getResultType().getItemType() instanceof KindTest)
    ) {

      Collection funcmeta = _nv.extractorMetaData.getFunctionMetaData(((FunctionCall)expr).getName().getLocalPart());
      if (funcmeta==null || funcmeta.isEmpty()){
        return true;
      }
    }
    return false;
  }

  /**
   * Declarations are compared by identity, so two variables with equal names but different
   * declarations do not match.
   */
  public static boolean isVarReference(Expression expr, VarDecl vardecl) {
    if (expr==null) return false;
    if (expr.getExpressionKind()!=Expression.VAR_NAME) return false;
    return ((VarName) expr).getVariableDeclaration() == vardecl;
  }

  /**
   * With assertions enabled, every xmlquery call seen here also has the shape of its argument
   * checked.
   */
  public boolean isXMLQuery(Expression expr) throws XQueryException {
    boolean xmlquery = NormalizeVisitorUtil.isFunctionCall(expr, SqlConstants.QN_XMLQUERY);
    assert !xmlquery || checkValidXMLQueryArg(expr): "invalid xmlquery-call "+expr;
    return xmlquery;
  }

  /**
   * The cast expects the first argument to be a FLWOR; each of its bindings must be a let whose
   * value checkValidXMLQueryExtValue accepts.
   */
  private boolean checkValidXMLQueryArg(Expression expr) throws XQueryException {
    FLWORExpr flwr = (FLWORExpr) ((FunctionCall)expr).getArguments().get(0);
    int l = flwr.getVariables().size();
    for (int i=0;i<l;i++) {
      VarDecl vardecl = (VarDecl) flwr.getVariables().get(i);
      if (vardecl.getType()!=VarDecl.LET) return false;
      if (!checkValidXMLQueryExtValue(vardecl.getExpression())) return false;
    }
    return true;
  }

  /**
   * Accepts col, xmlcol, xmlagg, extvar and extvarinstance calls and SQL XML query calls as they
   * are. It also accepts a variable bound to xmlquery, distinct-values, extvar or extvarinstance,
   * and it recurses through a constructor function's first argument; anything else is invalid.
   */
  private boolean checkValidXMLQueryExtValue(Expression expr) throws XQueryException {
    if (
        isFunctionCall(expr,SqlConstants.QN_COL)
      ||
        isFunctionCall(expr,SqlConstants.QN_XMLCOL)
      ||
        isFunctionCall(expr,SqlConstants.QN_XMLAGG) // for xmlagg after unnesting
      ||
        isFunctionCall(expr,SqlConstants.QN_EXTVAR)
      ||
        isFunctionCall(expr,SqlConstants.QN_EXTVARINSTANCE)
      ||
        isEllefenSqlXMLQuery(expr)
    )
      return true;
    if (expr.getExpressionKind() == Expression.VAR_NAME) {
      VarDecl vardecl = ((VarName) expr).getVariableDeclaration();
      if (isXMLQuery(vardecl.getExpression())) return true;
      if (isBuiltinFunctionCall(vardecl.getExpression(),BuiltInFunctions.FN_DISTINCT_VALUES)) return true;
      if (isFunctionCall(vardecl.getExpression(),SqlConstants.QN_EXTVARINSTANCE)) return true;
      if (isFunctionCall(vardecl.getExpression(),SqlConstants.QN_EXTVAR)) return true;
    }
    if (
      (expr.getExpressionKind()==Expression.FUNCTION_CALL)
      &&
      ((FunctionCall)expr).isConstructorFunction()
    ) return checkValidXMLQueryExtValue(((FunctionCall)expr).getArguments().get(0));
    return false;
  }


  /**
   * XML-valued means a for-variable over an xmlquery, an xmlcol call, or an SQL XML query call.
   */
  public boolean isXMLValue(Expression expr) throws XQueryException {
    return isVarBoundToXMLQuery(expr)
    ||
      isXMLCol(expr)
    ||
      isEllefenSqlXMLQuery(expr);
  }

  public static boolean isXMLCol(Expression expr) {
    return isFunctionCall(expr, SqlConstants.QN_XMLCOL);
  }

  public static boolean isSaTable(Expression expr) {
    return isFunctionCall(expr, SqlConstants.QN_TABLE);
  }

  /**
   * Null and non-call expressions give false, so callers may pass any child without checking it
   * first.
   */
  public static boolean isBuiltinFunctionCall(Expression expr, int builtInType) {
    if (expr == null || expr.getExpressionKind() != Expression.FUNCTION_CALL)
      return false;
    return ((FunctionCall)expr).getBuiltInFunction() == builtInType;
  }

  public static boolean isConstructorFunction(Expression expr) {
    if (expr==null) return false;
    if (expr.getExpressionKind()!=Expression.FUNCTION_CALL) return false;
    return ((FunctionCall)expr).isConstructorFunction();
  }

  /**
   * Preconditions checked only by assertions: an xmlquery call with exactly one argument, which
   * the cast expects to be a FLWOR.
   */
  public FLWORExpr getXMLQueryArg(Expression expr) throws XQueryException {
    assert isXMLQuery(expr);
    assert ((FunctionCall) expr).getArguments().size() == 1;

    return (FLWORExpr) ((FunctionCall) expr).getArguments().get(0);
  }

  public static boolean IsSaSchemaTypeAttribute(CompAttrConstructor expr) {
    // check whether expr is a comp-attr-constructor named sa-schemaType;
    // the prefix of the attribute name is ignored
    Expression elemname = expr.getName();
    return (
      (elemname!=null)
      &&
      (elemname.getExpressionKind()==Expression.QNAME)
      &&
      (SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix((QName)elemname))
    );
  }

  public static boolean isXMLUnwrapAttributes(Expression expr) {
    return isXMLUnwrap(expr, 1);
  }

  public static boolean isXMLUnwrapText(Expression expr) {
    return isXMLUnwrap(expr, 2);
  }

  public static boolean isXMLUnwrapData(Expression expr) {
    return isXMLUnwrap(expr, 3);
  }

  public static boolean isXMLUnwrapQNames(Expression expr) {
    return isXMLUnwrap(expr, 4);
  }

  /**
   * The second argument must be a Literal whose characters parse as an integer, otherwise
   * Integer.valueOf throws NumberFormatException; the four wrappers pass modes 1 to 4. For
   * example, a call with second argument "2" makes only isXMLUnwrapText true.
   */
  private static boolean isXMLUnwrap(Expression expr, int mode) {
    if (!isFunctionCall(expr, SqlConstants.QN_XMLUNWRAP)) {
      return false;
    }
    Literal sn = (Literal)((FunctionCall) expr).getArguments().get(1);
    return Integer.valueOf(sn.getCharacters()).intValue() == mode;
  }

  /**
   * Applies only when the satisfies clause or some binding is an xmlquery; otherwise it returns
   * null and leaves the quantifier untouched. The variable list is handed to the new FLWOR as it
   * is, not copied, and references to each xmlquery-bound variable are flagged for renormalization
   * while their types are kept.
   */
  Expression rewriteSomeXmlqueryIntoExistsFLWOR(QuantifiedExpr some) throws XQueryException {
    ExpressionList varlist = some.getVariables();

    boolean isXmlqueryFlwor = false;

    assert (some.getType()==QuantifiedExpr.SOME);
    isXmlqueryFlwor = isXMLQuery(some.getSatisfiesExpression());
    // The search stops at the first xmlquery binding found.
    for (int i=0;i<varlist.size() && !isXmlqueryFlwor;i++) {
      isXmlqueryFlwor = isXMLQuery(((VarDecl) varlist.get(i)).getExpression());
    }
    if (!isXmlqueryFlwor) return null;

    // the quantified variables become for-variables of a FLWOR
    // whose where clause is the satisfies expression:
    // some $a in seq satisfies cond  ->  exists(for $a in seq where cond return 1)
    for (int i=0;i<varlist.size();i++) {
      VarDecl vardecl = (VarDecl) varlist.get(i);
      // The same type value that newDummyFor passes for its binding.
      vardecl.setType(2301);
      if (isXMLQuery(vardecl.getExpression())) {
        clearVarReferences(vardecl, false, true);
      }
    }
    // The literal 1 only gives each row a value; exists() looks at nothing but non-emptiness.
    FLWORExpr flwr = new FLWORExpr(varlist,some.getSatisfiesExpression(),new Literal(Literal.INTEGER, "1"));
    return FnExists(flwr);
  }

  /**
   * Moves a one-argument built-in call into an xmlquery and returns null when the argument is
   * neither an xmlquery nor another XML value. For an xmlquery argument the call wraps the inner
   * FLWOR's return; for another XML value a new xmlquery binds a copy of it. With bAllowFor,
   * fn:data over an xmlquery with an unbounded quantifier first gets a new for-variable, so data
   * applies per item. The nested call passes false, so this happens at most one level deep.
   */
  Expression pushInSaXmlQuery (FunctionCall funcCall, boolean bAllowFor) throws XQueryException {
    Expression arg = funcCall.getArguments().get(0);
    if (arg==null) return null;
    if (isXMLQuery(arg)) {
      if (
        bAllowFor
        &&
        funcCall.getBuiltInFunction()==BuiltInFunctions.FN_DATA
        &&
        Quantifier.unbounded(exprQuantifier(arg))
      ) {
        assert !isXMLQuery(funcCall.getParent());
        VarDecl forVarDecl = newForVar(arg);
        forVarDecl.createVarName();
        FunctionCall funcCall2 = newFc(funcCall.getBuiltInFunction(), forVarDecl.createVarName());
        Expression newfunc = pushInSaXmlQuery(funcCall2,false);
        return new FLWORExpr(DefaultExpressionList.create(forVarDecl),null,(newfunc!=null) ? newfunc : funcCall2);
      }
      FunctionCall fcArg = (FunctionCall) arg;
      assert fcArg.getArguments().get(0).getExpressionKind()==Expression.FLWOR_EXPR;
      FLWORExpr flwr = (FLWORExpr) fcArg.getArguments().get(0);
      Expression bodyExpr = flwr.getReturnExpression();
      // If the return is already the same built-in (data or a constructor function), wrapping it
      // again would duplicate the call, so the xmlquery is returned unchanged.
      if(
        (
          funcCall.isConstructorFunction()
        ||
          funcCall.getBuiltInFunction()==BuiltInFunctions.FN_DATA
        )
        &&
        isBuiltinFunctionCall(bodyExpr,funcCall.getBuiltInFunction())
      ) {
        return fcArg;
      }

      flwr.setReturnExpression(newFc(funcCall.getBuiltInFunction(), bodyExpr));

      // Wrapping the return changed the result type, so the cached types of the FLWOR and the call
      // are cleared, and the call's tryNormalization flag is set to false.
      clearXQType(fcArg);
      clearXQType(flwr);
      fcArg.setTryNormalization(false);
      return fcArg;
    }
    if(isXMLValue(arg)){
      assert !isXMLQuery(funcCall.getParent());

      // newDummyFLWOR binds a clone of arg, so the original value stays where it was in the
      // caller's tree; the type value is the one CreateDummyLet passes.
      FLWORExpr flwr = newDummyFLWOR(arg,2302);
      flwr.setReturnExpression(newFc(funcCall.getBuiltInFunction(), flwr.getReturnExpression()));
      FunctionCall newfunccall = newFc(SqlConstants.QN_XMLQUERY,  flwr);
      // The new xmlquery call takes over the argument's normalization context.
      newfunccall.setNormalizationContext(arg.getNormalizationContext());
      return newfunccall;
    }
    return null;
  }

  /**
   * Walks the whole subtree with a local visitor and reports any reference whose declaration is
   * the given one, by identity; a null expression gives false.
   */
  public static boolean exprContainsVarname(Expression expr, final VarDecl vardecl) throws XQueryException {
    if (expr == null)
      return false;

    class CheckVarUseVisitor extends AllExpressionVisitor {
      public boolean result = false;
      public CheckVarUseVisitor() {
        super();
        result = false;
      }
      public void visit(VarName varname) throws XQueryException {
        if (varname.getVariableDeclaration()==vardecl) {
          result = true;
        }
      }
    }

    CheckVarUseVisitor checkVarUse = new CheckVarUseVisitor();
    expr.accept(checkVarUse);
    return checkVarUse.result;
  }

  /**
   * Matches an element constructor whose content is a two-item sequence: an attribute constructor
   * followed by an xmlcol or SQL XML query call. It returns a new xmlquery that binds a copy of
   * the second item in a let and applies the FnData built-in id to it; the element and its
   * attribute are not part of the result. Any other shape returns null.
   */
  Expression fndataOfXmlcolElem(Expression expr) throws XQueryException {
    if (expr.getExpressionKind()!=Expression.COMP_ELEM_CONSTRUCTOR) return null;
    CompElemConstructor compElem = (CompElemConstructor) expr;
    if (compElem.getExpression().getExpressionKind()!=Expression.EXPR) return null;
    ExpressionList exprList = ((Expr) compElem.getExpression()).getSequence();
    if (exprList.size()!=2) return null;
    if (exprList.get(0).getExpressionKind()!=Expression.COMP_ATTR_CONSTRUCTOR) return null;
    Expression xmlcolOrSaXmlQuery = exprList.get(1);
    if (
      !isXMLCol(xmlcolOrSaXmlQuery)
      &&
      !isEllefenSqlXMLQuery(xmlcolOrSaXmlQuery)
    ) return null;
    FLWORExpr flwr = CreateDummyLet(xmlcolOrSaXmlQuery);
    flwr.setReturnExpression(newFc(50098, flwr.getReturnExpression()));
    return FunctionDecl.createFunctionCall(
      _nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY),
      DefaultExpressionList.create(flwr)
    );
  }

  /**
   * For example, exists(for $a in A, $b in xmlquery(Q) where C return 1) becomes exists(for $a in
   * A where C and exists(xmlquery(Q)) return 1). Only literal returns qualify, and the last
   * binding must be an xmlquery not referenced in the where clause. Returns null when these do not
   * hold.
   */
  Expression evalExistsOnXmlqueryFlwor(FunctionCall funccall) throws XQueryException {
    // exists(FLWOR) whose last variable is bound to an xmlquery:
    // the exists() of that xmlquery is moved into the where clause
    assert funccall.getBuiltInFunction()==BuiltInFunctions.FN_EXISTS;
    assert (funccall.getArguments().size()==1);
    assert funccall.getArguments().get(0).getExpressionKind()==Expression.FLWOR_EXPR;
    FLWORExpr flwr = (FLWORExpr) funccall.getArguments().get(0);
    assert flwr.getOrderByClause() == null;
    if (flwr.getReturnExpression().getExpressionKind() != Expression.LITERAL) {
      return null;
    }
    ExpressionList varSeq = flwr.getVariables();
    int varCount = varSeq.size();
    assert varCount > 0;
    VarDecl lastVar = (VarDecl) varSeq.get(varCount-1);
    Expression lastExpr = lastVar.getExpression();
    if (!isXMLQuery(lastExpr)) {
      return null;
    }
    // Dropping the binding would leave a dangling reference in the where clause, so that case is
    // left alone.
    if (exprContainsVarname(flwr.getWhereClause(), lastVar)) {
      return null;
    }

    FunctionCall fnExists = FnExists(lastExpr);
    if (flwr.getWhereClause() == null) {
      flwr.setWhereClause(fnExists);
    } else {
      flwr.setWhereClause(new AndExpr(flwr.getWhereClause(), fnExists));
    }
    // When the xmlquery is the only binding it is kept but rebound to the literal 0, so the FLWOR
    // still declares a variable.
    if (varCount > 1) {
      varSeq.remove(varCount-1);
    } else {
      lastVar.setExpression(new Literal(Literal.INTEGER, "0"));  // the last xmlquery is not necessary except for exists()
    }
    // Both the FLWOR and the exists() call are flagged for another normalization pass.
    flwr.setTryNormalization(true);
    funccall.setTryNormalization(true);
    return funccall;
  }

  /**
   * Returns the first let-variable in varlist whose bound expression equals vardecl's under
   * equalsExpression with the flag true; the list order decides which duplicate wins, and null
   * means none matched.
   */
  protected static VarDecl findIdenticalExtvar(ExpressionList varlist, VarDecl vardecl) throws XQueryException {
    VarDecl oldvar = null;
    Expression compareExpr = vardecl.getExpression();
    for (int i=0;i<varlist.size();i++) {
      oldvar = (VarDecl) varlist.get(i);
      assert oldvar.isLet();
      if (oldvar.getExpression().equalsExpression(compareExpr,true)) {
        return oldvar;
      }
    };
    return null;
  }

  /**
   * Merge with no variable to substitute.
   */
  protected ExpressionList mergeXmlqueryExternalVars(FLWORExpr var1flwr, FLWORExpr var2flwr) throws XQueryException {
    return mergeXmlqueryExternalVars(var1flwr, var2flwr,null,null,null);
  }

  /**
   * Merges the let-bound external variables of var2flwr into a clone of var1flwr's list. A var2
   * variable whose value matches one in var1 is replaced by it, one bound to a reference of
   * compareVar is replaced by subVar, and any other is cloned and appended. The substitution map
   * then renames references in var2flwr's return expression. The method returns null before
   * renaming when only one external XML variable is allowed and a new xmlquery or XML value would
   * be added.
   */
  protected ExpressionList mergeXmlqueryExternalVars(FLWORExpr var1flwr, FLWORExpr var2flwr, VarDecl compareVar, VarDecl subVar, Expression newVarExpr) throws XQueryException {
    HashMap substitutionMap = new HashMap();
    ArrayList newExtvars = new ArrayList();
    VarName compareVarName = null;
    if (compareVar!=null) {
      compareVarName = compareVar.createVarName();
    };
    VarDecl oldVar;
    VarDecl replaceVar;

    ExpressionList var1varSeq = var1flwr.getVariables();
    ExpressionList var2varSeq = var2flwr.getVariables();

    for (int i=0;i<var2varSeq.size();i++) {
      oldVar = (VarDecl) var2varSeq.get(i);
      assert oldVar.isLet();
      if (
        (compareVar != null)
        &&
        (oldVar.getExpression().equalsExpression(compareVarName))
      ) {
        substitutionMap.put(oldVar,subVar);
      } else {
        replaceVar = findIdenticalExtvar(var1varSeq, oldVar);
        if (replaceVar!=null) {
          substitutionMap.put(oldVar,replaceVar);
        } else {
          // a new external variable; without support for more than one
          // external xml variable per xmlquery the merge is not possible
          if (!moreThanOneExternalVarInXmlQuery) {
            if (isXMLQuery(oldVar.getExpression())) return null;
            if (isXMLValue(oldVar.getExpression())) return null;
          }
          newExtvars.add(oldVar);
        }
      }
    }
    ExpressionList newVarSeq = var1varSeq.cloneExpressionList();
    // The merged list is attached to var2flwr as its owner.
    newVarSeq.setOwningExpression(var2flwr);

    for (int i=0;i<newExtvars.size();i++) {
      newVarSeq.add(((Expression)newExtvars.get(i)).cloneExpression());
    }
    // subVar receives a copy of newVarExpr; a non-null newVarExpr therefore needs a non-null
    // subVar.
    if (newVarExpr!=null)
      subVar.setExpression(newVarExpr.cloneExpression());

    // change referencing expressions
    renameVars(var2flwr.getReturnExpression(), substitutionMap);
    return newVarSeq;
  }

  /**
   * Walks an and-tree inside parentFLWR's where clause. Each exists() over a FLWOR that returns a
   * literal has its bindings appended to parentFLWR and is replaced by the inner where clause, or
   * by fn:true() when there is none. For example, where exists(for $x in X where C return 1) and D
   * turns into an extra binding $x in X with where C and D. Returns true when any call was
   * unnested.
   */
  boolean unnestExistCalls(FLWORExpr parentFLWR, Expression baseExpr) throws XQueryException {
    if (baseExpr==null) return false;
    switch (baseExpr.getExpressionKind()) {
      default:
        break;
      case Expression.AND_EXPR:
        {
          boolean success1 = unnestExistCalls(parentFLWR,((AndExpr) baseExpr).getLeftHandSide());
          boolean success2 = unnestExistCalls(parentFLWR,((AndExpr) baseExpr).getRightHandSide());
          // Both sides are always tried before the results are combined, so both exists() calls of
          // an and get unnested; the and node is flagged if either changed.
          boolean success = success1 || success2;
          if (success) baseExpr.setTryNormalization(true);
          return success;
        }
      case Expression.FUNCTION_CALL:
        if (isBuiltinFunctionCall(baseExpr,BuiltInFunctions.FN_EXISTS)) {
          FunctionCall funcCall = (FunctionCall) baseExpr;
          if (
            funcCall.getArguments().get(0).getExpressionKind()==Expression.FLWOR_EXPR
          ) {
            FLWORExpr flwr = (FLWORExpr) funcCall.getArguments().get(0);
            if (flwr.getReturnExpression().getExpressionKind()!=Expression.LITERAL) {
              break;
            }
            // The inner bindings are appended after parentFLWR's existing ones.
            parentFLWR.getVariables().addAll(flwr.getVariables());
            parentFLWR.setTryNormalization(true);
            // When the exists() call is the whole where clause, the inner where clause, even null,
            // becomes the new where clause directly.
            if (parentFLWR.getWhereClause()==baseExpr) {
              parentFLWR.setWhereClause(flwr.getWhereClause());
            } else {
              if (flwr.getWhereClause()!=null) {
                // set flwr.getWhereClause to funcCall.getParent
                hookUpInParent(funcCall.getParent(), funcCall, flwr.getWhereClause());
              } else {
                FunctionCall funcCall2 = StaticContext.createBuiltInFunctionCall(
                  BuiltInFunctions.FN_TRUE,
                  new DefaultExpressionList()
                );
                hookUpInParent(funcCall.getParent(), funcCall, funcCall2);
              }
            }
            return true;
          }
        }
        break;
    }
    return false;
  }

  /**
   * Turns a value comparison into one xmlquery whose FLWOR returns the comparison. Each side must
   * pass isValidXMLQueryCompare, and at least one must be an xmlquery or a for-variable over one.
   * An xmlquery side gives its FLWOR; a literal, true(), false() or QName() stays as it is; any
   * other side is wrapped in a let FLWOR over a clone. Bindings are merged, the operands become
   * the FLWOR return expressions, and the comparison becomes the new return. Node comparisons and
   * failed merges give null.
   */
  Expression pushComparisonInXmlquery(ComparisonExpr simpleComparison) throws XQueryException {
    if (simpleComparison.isNodeComparison()) return null;
    Expression lhsRoot = isValidXMLQueryCompare(simpleComparison.getLeftHandSide());
    if (lhsRoot == null) {
      return null;
    }
    // rhs can be an xmlquery or
    // an extvar/col/extvarinstance of type declared as node.
    Expression rhsRoot = isValidXMLQueryCompare(simpleComparison.getRightHandSide());

    if (rhsRoot == null) return null;

    if (!isXMLQuery(lhsRoot) && !isXMLQuery(rhsRoot)
        &&
        !isVarBoundToXMLQuery(lhsRoot) && !isVarBoundToXMLQuery(rhsRoot)
    ) return null;

    // Parents and roots are saved before the bases are built, because each root is replaced within
    // its own parent below.
    Expression lhsBase, rhsBase,
      lhsParent=lhsRoot.getParent(), oldlhsRoot=lhsRoot,
      rhsParent=rhsRoot.getParent(), oldrhsRoot=rhsRoot;
    if (isXMLQuery(lhsRoot)) {
      lhsBase = ((FunctionCall)lhsRoot).getArguments().get(0);
    } else if(
      (lhsRoot.getExpressionKind()==Expression.LITERAL)
      || isBuiltinFunctionCall(lhsRoot,BuiltInFunctions.FN_TRUE)
      || isBuiltinFunctionCall(lhsRoot,BuiltInFunctions.FN_FALSE)
      || isBuiltinFunctionCall(lhsRoot,BuiltInFunctions.FN_QNAME)
    ) {
      lhsBase = lhsRoot;
    } else {
      lhsBase = CreateDummyLet(lhsRoot.cloneExpression());
    }

    if (isXMLQuery(rhsRoot)) {
      rhsBase = ((FunctionCall)rhsRoot).getArguments().get(0);
    } else if(
      (rhsRoot.getExpressionKind()==Expression.LITERAL)
      || isBuiltinFunctionCall(rhsRoot,BuiltInFunctions.FN_TRUE)
      || isBuiltinFunctionCall(rhsRoot,BuiltInFunctions.FN_FALSE)
      || isBuiltinFunctionCall(rhsRoot,BuiltInFunctions.FN_QNAME)
    ) {
      rhsBase = rhsRoot;
    } else {
      rhsBase = CreateDummyLet(rhsRoot.cloneExpression());
    }

    FLWORExpr resultExpr = null;
    ExpressionList resultVarSeq = null;

    // With two FLWOR sides the bindings are merged; with one, that side's bindings are used as
    // they are.
    if (lhsBase.getExpressionKind() == Expression.FLWOR_EXPR) {
      if (rhsBase.getExpressionKind() == Expression.FLWOR_EXPR) {
        FLWORExpr rhsFlwor = (FLWORExpr) rhsBase;
        FLWORExpr lhsFlwor = (FLWORExpr) lhsBase;
        resultVarSeq = mergeXmlqueryExternalVars ( lhsFlwor, rhsFlwor );
        if (resultVarSeq == null) return null;

        lhsBase = lhsFlwor.getReturnExpression();
        rhsBase = rhsFlwor.getReturnExpression();
      }
      else {
        FLWORExpr lhsFlwor = (FLWORExpr) lhsBase;
        resultVarSeq = lhsFlwor.getVariables();
        lhsBase = lhsFlwor.getReturnExpression();
      }
    }
    else if (rhsBase.getExpressionKind() == Expression.FLWOR_EXPR) {
      FLWORExpr rhsFlwor = (FLWORExpr) rhsBase;
      resultVarSeq = rhsFlwor.getVariables();
      rhsBase = rhsFlwor.getReturnExpression();
    }
    // After hooking in, the comparison's operands are the former return expressions, so the
    // comparison itself can serve as the body of the result FLWOR.
    hookUpInParent(lhsParent, oldlhsRoot, lhsBase);
    hookUpInParent(rhsParent, oldrhsRoot, rhsBase);

    resultExpr = new FLWORExpr(resultVarSeq,null,null,simpleComparison);
    // The result FLWOR takes the comparison's type, since it returns exactly that comparison.
    resultExpr.setXQType(simpleComparison.getXQType());

    return FunctionDecl.createFunctionCall(
      _nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY),
      DefaultExpressionList.create(resultExpr)
    );
  }

  /**
   * For each map entry, references to the key variable are replaced by references to the value
   * variable, using one SubstituteVarNameVisitor pass per entry; a null expression is ignored.
   */
  protected void renameVars(Expression rhsBase, Map substitutionMap) throws XQueryException {
    if (rhsBase == null)
      return;
    Iterator it = substitutionMap.keySet().iterator();
    VarName vn1 = null;
    VarName vn2 = null;
    while (it.hasNext()) {
      VarDecl next = (VarDecl) it.next();
      vn1 = next.createVarName();
      vn2 = ((VarDecl) substitutionMap.get(next)).createVarName();
      rhsBase.accept(new SubstituteVarNameVisitor(vn1, vn2, _nv));
    }
  }

  /**
   * Only an or of two xmlquery calls is merged, into one xmlquery that returns the or of both
   * return expressions over the merged bindings. A failed merge or another or gives null, and the
   * default branch gives null for every other kind.
   */
  Expression mergeXmlQueries(Expression baseExpr) throws XQueryException {
    FunctionCall resultExpr = null;
    ExpressionList varlist;
    FLWORExpr resultFlwr;
    switch (baseExpr.getExpressionKind()) {
      case Expression.OR_EXPR:
        Expression lhsExpr = ((OrExpr) baseExpr).getLeftHandSide();
        Expression rhsExpr = ((OrExpr) baseExpr).getRightHandSide();
        if (isXMLQuery(lhsExpr) && isXMLQuery(rhsExpr)
        ) {
          FLWORExpr lhsFlwor = (FLWORExpr) ((FunctionCall)lhsExpr).getArguments().get(0);
          FLWORExpr rhsFlwor = (FLWORExpr) ((FunctionCall)rhsExpr).getArguments().get(0);
          varlist = mergeXmlqueryExternalVars ( lhsFlwor, rhsFlwor );
          if (varlist == null) return null;
          OrExpr newExpr = new OrExpr( lhsFlwor.getReturnExpression(), rhsFlwor.getReturnExpression() );
          resultFlwr = new FLWORExpr(varlist, null,newExpr);
          resultExpr = FunctionDecl.createFunctionCall(
            _nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY),
            DefaultExpressionList.create(resultFlwr)
          );
        } else {
          return null;
        }
        break;
      default:
        break;
    }
    return resultExpr;
  }

  /**
   * Returns the operand the comparison rewrite can move, else null. Accepted operands are an
   * xmlquery; a for-variable over a node-typed xmlquery; a variable bound to extvar,
   * extvarinstance or distinct-values; true(), false(), col, extvar or extvarinstance calls;
   * QName() with two literal arguments; and a literal. Constructor functions and unary expressions
   * are looked through and the inner operand is returned, so the wrapper stays in the comparison
   * and only that operand is replaced.
   */
  private Expression isValidXMLQueryCompare(Expression expr) throws XQueryException {
    // should only handle valid constructs below
    if (isXMLQuery(expr)) return expr;
    switch(expr.getExpressionKind()) {
      case Expression.VAR_NAME:
        Expression rootExpr = ((VarName)expr).getVariableDeclaration().getExpression();
        if (
          isXMLQuery(rootExpr)
          &&
          isNode(rootExpr)
          &&
          (((VarName)expr).getVariableDeclaration().getType()==VarDecl.FOR)
        ) return expr;
        if (
          isFunctionCall(rootExpr, SqlConstants.QN_EXTVAR)
          ||
          isFunctionCall(rootExpr, SqlConstants.QN_EXTVARINSTANCE)
          ||
          isBuiltinFunctionCall(rootExpr, BuiltInFunctions.FN_DISTINCT_VALUES)
        ) return expr; // although type/metadata-lookup for extvar/col could turn out negative
        break;
      case Expression.FUNCTION_CALL:
        FunctionCall funcall = (FunctionCall) expr;
        if (funcall.isConstructorFunction()) {
          return isValidXMLQueryCompare(funcall.getArguments().get(0));
        } else if (
          isBuiltinFunctionCall(funcall,BuiltInFunctions.FN_FALSE)
          ||
          isBuiltinFunctionCall(funcall,BuiltInFunctions.FN_TRUE)
          ||
          isFunctionCall(funcall,SqlConstants.QN_COL)
          ||
          isFunctionCall(funcall,SqlConstants.QN_EXTVAR)
          ||
          isFunctionCall(funcall,SqlConstants.QN_EXTVARINSTANCE)
        ) return expr;
        else if (
          (
            isBuiltinFunctionCall(funcall,BuiltInFunctions.FN_QNAME)
          )
          &&
          (funcall.getArguments().get(0).getExpressionKind()==Expression.LITERAL)
          &&
          (funcall.getArguments().get(1).getExpressionKind()==Expression.LITERAL)
        ) {
          return expr;
        }
        break;
      case Expression.LITERAL:
        return expr;
      case Expression.UNARY_EXPR:
        return isValidXMLQueryCompare(((UnaryExpr) expr).getExpression());
    }
    return null;
  }

  /**
   * WARNING: this method may mutate if- and sequence expressions inside <code>expr</code>.
   */
  Expression atomizeAllAndCastUntypedAtomic(Expression expr, AtomicType asType, boolean bIsForVar, boolean bForce) throws XQueryException {
    // Atomizes expr through the normalizer, or wraps it in the FnData built-in when it is neither
    // atomic nor data() already. Unless the target is xs:anyAtomicType, it then applies asType's
    // constructor when the result is untypedAtomic or bForce is set. For a for-variable with
    // quantifier 2 or 3 the cast runs per item through a new for FLWOR. Returns null when nothing
    // changed and also for an empty expression.
    Expression resExpr = expr;
    Expression newRhsExpr = null;
    boolean changed = false;

    if (_nv.isEmpty(expr)) {
      return null;
    }
    if ((newRhsExpr=_nv.atomizeExpression(expr, bIsForVar))!=null) {
      changed = true;
      resExpr = newRhsExpr;
    } else if (!isAtomic(expr) && !isBuiltinFunctionCall(expr, BuiltInFunctions.FN_DATA)) {
      changed = true;
      resExpr = newFc(50098, expr);
    }
    if (
      asType.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
      &&
      asType.getName().getLocalPart().equals("anyAtomicType")
    ) {
      return changed ? resExpr : null;
    }
    // When untypedAtomic cannot occur, the cast is skipped even under bForce.
    if (!canBeXdtUntypedAtomic(resExpr)) return changed ? resExpr : null;

    if (isXdtUntypedAtomic(resExpr) || bForce) {
      changed = true;
      int quantifier = exprQuantifier(resExpr);
      // a possibly longer sequence is cast item by item through a for variable
      if (bIsForVar && ((quantifier==3) || (quantifier==2))) {
        VarDecl forvardecl = new VarDecl(VarDecl.FOR,newQName(),resExpr);

        FunctionCall resultExpr = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(asType.getName()),
          DefaultExpressionList.create(forvardecl.createVarName())
        );
        resExpr = new FLWORExpr(DefaultExpressionList.create(forvardecl),null,null,resultExpr);
      } else {
        resExpr = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(asType.getName()),
          DefaultExpressionList.create(resExpr)
        );
      }
    }
    // The then and else branches are processed recursively with bForce false, and the if's cached
    // type is cleared when either changes.
    if (resExpr.getExpressionKind()==Expression.IF_EXPR) {
      IfExpr ifExpr = (IfExpr) resExpr;
      Expression newThenExpr = atomizeAllAndCastUntypedAtomic(ifExpr.getThenExpression(),asType,bIsForVar,false);
      if (newThenExpr != null) {
        ifExpr.setThenExpression(newThenExpr);
        ifExpr.setXQType(null);
        changed = true;
      }
      Expression newElseExpr = atomizeAllAndCastUntypedAtomic(ifExpr.getElseExpression(),asType,bIsForVar,false);
      if (newElseExpr != null) {
        ifExpr.setElseExpression(newElseExpr);
        ifExpr.setXQType(null);
        changed = true;
      }
    }
    // Sequence items are processed one by one only when the sequence as a whole was left
    // unchanged, so a sequence already wrapped is not handled twice.
    if (!changed && resExpr.getExpressionKind()==Expression.EXPR) {
      Expr fe = (Expr) resExpr;
      for (int i=0;i<fe.getSequence().size();i++) {
        newRhsExpr = atomizeAllAndCastUntypedAtomic(fe.getSequence().get(i),asType,bIsForVar,false);
        if (newRhsExpr != null) {
          fe.getSequence().set(i,newRhsExpr);
          changed=true;
        }
      }
    }
    return changed ? resExpr : null;
  }

  /**
   * Compute i2n(e): turn the items of e into nodes, wrapping atomic values into text nodes.
   * <p>
   * WARNING: this method may mutate the argument of <code>i2n</code>!!
   * </p>
   * @param i2n
   *    {@code i2n(e)}
   * @param strictMode
   *    Set to true to guard separators between atomic values by emptiness checks;
   *    otherwise such sequences are left unchanged.
   * @return
   *    A new {@link Expression} or <code>null</code>.
   */
  Expression evali2n(FunctionCall i2n, boolean strictMode) throws XQueryException {
    // The argument itself is returned when it is a node sequence that cannot contain text, or text
    // with quantifier 0 or 1. An empty sequence expression gives a new empty sequence, and atomic
    // or empty arguments give a text constructor over i2av. For other sequences, runs of atomic
    // values and text merge into single text constructors while other nodes keep their place. Null
    // means no rewrite: a FLWOR ordered by a sort group, or a run that cannot merge outside strict
    // mode.
    assert i2n.hasArguments() && i2n.getArguments().size() == 1;

    Expression i2nArg = i2n.getArguments().get(0);
    boolean bIsNodeSeq = isNode(i2nArg), bCanBeText = canbeText(i2nArg),
      bIsText = isText(i2nArg);

    if (bIsNodeSeq && !bCanBeText) {
      return i2nArg;
    }
    if (bIsText) {
      int quantifier = exprQuantifier(i2nArg);
      if ((quantifier == 1) || (quantifier == 0)) {
        return i2nArg;
      }
    }
    if (i2nArg.getExpressionKind()==Expression.EXPR) {
      Expr seqExpr = (Expr) i2nArg;
      if ((seqExpr.getSequence()==null) || (seqExpr.getSequence().size()==0)) {
        return new Expr();
      }
    }
    if (isAtomic(i2nArg) || _nv.isEmptyFromExpr(i2nArg)) {
      FunctionCall i2avCall = QnI2av(i2nArg);
      return new CompTextConstructor(i2avCall);
    }
    if (i2nArg.getExpressionKind()!=Expression.EXPR) {
      return null;
    }
    ExpressionList base_seq = ((Expr) i2nArg).getSequence();
    int seqLen=base_seq.size();
    // sequences ordered by a sort group are left alone
    for (int i=0;i<seqLen;i++) {
      Expression currExpr = base_seq.get(i);
      if (currExpr.getExpressionKind()==Expression.FLWOR_EXPR){
        OrderByClause ob = ((FLWORExpr)currExpr).getOrderByClause();
        if (ob !=null){
          ExpressionList sortSpecs = ob.getOrderSpecList();
          int specLen = sortSpecs.size();
          for (int j=0; j<specLen;j++){
            if (NormalizeVisitorUtil.isFunctionCall(
                 ((OrderSpec)sortSpecs.get(j)).getExpression(),
                 SqlConstants.QN_SORTGROUP)){
              return null;
            }
          }
        }
      }
    }

    ExpressionList newConcatArgSeq = new DefaultExpressionList(); // resulting node sequence
    ExpressionList activeAtomizedArgs = null; // pending atomic values
    ExpressionList concatArgs = null; // pending text content
    // bAtomicSeen marks an atomic value in the current run, bMaybeNonEmpty that the last item may
    // yield output, bTextSeen and bTextActive text in the current stretch, and cumulatedNidCheck
    // the strict-mode conjunction of exists() checks on earlier atomic values.
    boolean bAtomicSeen = false;
    Expression cumulatedNidCheck = null;
    boolean bMaybeNonEmpty = false;
    boolean bTextSeen = false;
    boolean bTextActive = false;

    // For example, for (text{"a"}, 1, <b/>) the text opens concatArgs as ["a"], the integer waits
    // in activeAtomizedArgs, and <b/> flushes both as text{i2av(("a", text{""}, 1))} before <b/>
    // itself is appended.
    for (int i=0;i<seqLen;i++) {
      Expression currExpr = base_seq.get(i);
      int quantifier = exprQuantifier(currExpr);
      boolean bCurrIsNode = isNode(currExpr);
      boolean bIsAtomic = isAtomic(currExpr)
        ||
        _nv.isEmptyFromExpr(currExpr);
      boolean bCurrCanBeText = canbeText(currExpr);

      // An empty literal text constructor is treated like a plain node, which ends the current
      // run.
      boolean bIsEmptyTextNode =
        (
          currExpr.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR
        )
        && (
          ((CompTextConstructor) currExpr).getExpression().getExpressionKind() == Expression.LITERAL
        )
        && (
          ((Literal) ((CompTextConstructor) currExpr).getExpression()).getCharacters().length()==0
        );
      if (!bIsEmptyTextNode && (!bCurrIsNode || bCurrCanBeText)) {
        if (bCurrCanBeText) {
          // Text that follows a non-text stretch whose output may be non-empty cannot be merged
          // safely outside strict mode, so null is returned.
          if (bTextSeen && bMaybeNonEmpty && !bTextActive && !strictMode) {
            assert CheckParentsVisitor.checkExpression(i2n);
            return null;
          }
          bTextSeen = true;
          bTextActive = true;
          // Pending atomic values join the text run, separated from earlier text by an empty text
          // constructor.
          concatArgs = addActiveAtomicArgs(activeAtomizedArgs, concatArgs);
          activeAtomizedArgs = null;
          if (concatArgs == null) {
            concatArgs = new DefaultExpressionList();
          } else {
            concatArgs.add(new CompTextConstructor(LiteralString("")));
          }
          Expression textExpr;
          if (currExpr.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
            textExpr = ((CompTextConstructor) currExpr).getExpression();
          } else if (isXMLQuery(currExpr)) {
            textExpr = currExpr;
          } else {
            textExpr = _nv.extractNullableColFromText(currExpr);
          }
          // When no text content can be extracted, only the leading attributes are pulled out
          // ahead of the i2n call.
          if (textExpr == null) {
            return pullOutLeadingAttributes(i2n);
          }
          if (textExpr.getExpressionKind() == Expression.EXPR) {
            concatArgs.addAll(((Expr) _nv.cloneAndMakeUnique(textExpr)).getSequence());
          } else {
            concatArgs.add(_nv.cloneAndMakeUnique(textExpr));
          }
          // Quantifier 0 or 2 resets the run state, so a following atomic value needs no separator
          // guard.
          int textQuantifier = exprQuantifier(textExpr);
          if (textQuantifier != 0 && textQuantifier != 2) {
            bMaybeNonEmpty = true;
          } else {
            bMaybeNonEmpty = false;
            bAtomicSeen = false;
            cumulatedNidCheck = null;
          }
        } else {
          if (!bIsAtomic) {
            assert CheckParentsVisitor.checkExpression(i2n);
            return pullOutLeadingAttributes(i2n);
          }
          if (activeAtomizedArgs == null) {
            activeAtomizedArgs = new DefaultExpressionList();
          }
          // Two atomic values that may both be non-empty need a separator, and outside strict mode
          // that ends the rewrite with null. In strict mode a guarded FLWOR yields "" only when
          // the last finished node is absent and the earlier atomic values exist.
          if (bMaybeNonEmpty && bAtomicSeen) {
            if (!strictMode) {
              assert CheckParentsVisitor.checkExpression(i2n);
              return null;
            }
            assert !newConcatArgSeq.isEmpty();
            // separator only if the preceding node is absent
            Expression filterIf = FnNot(FnExists(_nv.cloneAndMakeUnique(newConcatArgSeq.get(newConcatArgSeq.size()-1))));
            if (cumulatedNidCheck != null) {
              filterIf = new AndExpr(_nv.cloneAndMakeUnique(cumulatedNidCheck), filterIf);
            }
            activeAtomizedArgs.add(newDummyFlwor(filterIf, null, LiteralString("")));
          }
          activeAtomizedArgs.add(_nv.cloneAndMakeUnique(currExpr));
          if (quantifier == 0 || quantifier == 2) {
            bMaybeNonEmpty = false;
          }
          bAtomicSeen = true;
          // In strict mode each atomic value adds its exists() check to the guard used by later
          // separators.
          if (strictMode) {
            FunctionCall existsCall = FnExists(_nv.cloneAndMakeUnique(currExpr));
            if (cumulatedNidCheck != null) {
              cumulatedNidCheck = new AndExpr(cumulatedNidCheck, existsCall);
            } else {
              cumulatedNidCheck = existsCall;
            }
          }
        }
      } else {
        // A node that cannot be text flushes the pending atomic values and text as one text
        // constructor, then the node itself is appended.
        ExpressionList textArgs = addActiveAtomicArgs(activeAtomizedArgs, concatArgs);
        activeAtomizedArgs = null;
        addActiveTextNodes(textArgs, newConcatArgSeq);
        concatArgs = null;
        // A node that may be non-empty keeps the separator state; otherwise the run state is
        // reset.
        if (quantifier != 0 && quantifier != 2 && !bIsEmptyTextNode) {
          bMaybeNonEmpty = true;
        } else {
          bMaybeNonEmpty = false;
          bAtomicSeen = false;
          cumulatedNidCheck = null;
          bTextSeen = false;
        }
        if (bCurrIsNode && !bCurrCanBeText) {
          bTextActive = false;
        }
        newConcatArgSeq.add(currExpr);
      }
    }
    // Flushes whatever run is still pending after the last item.
    ExpressionList textArgs = addActiveAtomicArgs(activeAtomizedArgs, concatArgs);
    addActiveTextNodes(textArgs, newConcatArgSeq);
    assert(newConcatArgSeq.size()>0);
    Expression result;
    // A single item is returned without a sequence wrapper.
    if (newConcatArgSeq.size()>1)
      result = new Expr(newConcatArgSeq);
    else
      result = newConcatArgSeq.get(0);

    assert getExprType(result)==null || isNode(result);
    return result;
  }

  /**
   * Appends pending atomic values to the text list, with an empty text constructor between earlier
   * text and them. The list is created when needed, and it comes back unchanged when nothing is
   * pending.
   */
  private ExpressionList addActiveAtomicArgs(ExpressionList activeAtomizedArgs, ExpressionList newConcatArgSeq) throws XQueryException {
    if (activeAtomizedArgs != null) {
      if (newConcatArgSeq == null) newConcatArgSeq = new DefaultExpressionList();
      else newConcatArgSeq.add(new CompTextConstructor(LiteralString("")));
      newConcatArgSeq.addAll(activeAtomizedArgs);
    }
    return newConcatArgSeq;
  }

  /**
   * Turns the content list given first into one text constructor over i2av, wrapping several items
   * in a sequence, and appends it to the list given second; a null content list adds nothing.
   */
  private void addActiveTextNodes(ExpressionList newConcatArgSeq, ExpressionList concatArgs) throws XQueryException {
    if(newConcatArgSeq != null){
      if (newConcatArgSeq.size()>1) {
        FunctionCall funccall = QnI2av(new Expr(newConcatArgSeq));
        concatArgs.add(new CompTextConstructor(funccall));
      } else {
        FunctionCall funccall = QnI2av(newConcatArgSeq.get(0));
        concatArgs.add(new CompTextConstructor(funccall));
      }
    }
  }

  /**
   * Moves the leading attribute items out of i2n's sequence argument, in place, and returns
   * (attributes..., i2n) so they come before the remaining call. Returns null, leaving the
   * argument unchanged, when the first item is not an attribute.
   */
  private Expression pullOutLeadingAttributes(FunctionCall i2n) throws XQueryException {
    assert i2n.getArguments().get(0).getExpressionKind() == Expression.EXPR;
    Expr seq = (Expr) i2n.getArguments().get(0);
    ExpressionList newConcatArgSeq = new DefaultExpressionList();
    ExpressionListIterator it = seq.getSequence().listIterator();
    while (it.hasNext()) {
      Expression sequenceItem = it.next();
      if (!isAttribute(sequenceItem)) {
        break;
      }
      newConcatArgSeq.add(sequenceItem);
      it.remove();
    }
    if (newConcatArgSeq.size()!=0) {
      newConcatArgSeq.add(i2n);
      return new Expr(newConcatArgSeq);
    }
    return null;
  }

  /**
   * Flattens nested sequences and i2av calls into one item list. A single item is turned into a
   * string form or a simpler expression. Several items fold adjacent literals and single atomic
   * values into concat() calls with " " separators, and an empty text constructor marks where a
   * new run starts after finished items. When an item is not atomic, or nothing was combined, the
   * flattened arguments are put back into i2av and null is returned.
   */
  Expression evali2av(FunctionCall i2av, boolean bStrictMode) throws XQueryException {
    assert i2av.hasArguments() && i2av.getArguments().size() == 1;
    ExpressionList i2avArgs = i2av.getArguments();
    boolean i2avTryNormalization = i2av.getTryNormalization();
    ExpressionList i2avAtomicArgs = new DefaultExpressionList();
    expandI2avExps(i2avAtomicArgs,i2avArgs);

    int i2avLen  = i2avAtomicArgs.size();
    // i2av over no items is the empty string.
    if (i2avLen ==0) return LiteralString("");
    if (i2avLen ==1) {
      Expression rshSequenceExpr = i2avAtomicArgs.get(0);
      // For DB2 LUW sessions the normalizer may first move the item into an xmlquery.
      if (_nv._extractorConnection.getSession().databaseType==ExtractorSession.DB2_LUW){
        Expression newSequenceExpr = _nv.moveSequenceIntoXMLQuery(rshSequenceExpr, true);
        if (newSequenceExpr != null) rshSequenceExpr = newSequenceExpr;
      }
      if (isQName(rshSequenceExpr)) {
        return qnameToString(rshSequenceExpr);
      }
      if (isXMLQuery(rshSequenceExpr)) {
        // An unbounded xmlquery result is reduced to one value: outside SQL Server its return is
        // wrapped as FnData-id(text{...}), so the items join into one text node before the string
        // cast.
        if (Quantifier.unbounded(exprQuantifier(rshSequenceExpr))) {
          FunctionCall xmqryfc = (FunctionCall) rshSequenceExpr;
          FLWORExpr flwr = (FLWORExpr) xmqryfc.getArguments().get(0);
          if (_nv._extractorConnection.getSession().databaseType!=ExtractorSession.SQLSERVER) {
            flwr.setReturnExpression(newFc(50098, new CompTextConstructor(flwr.getReturnExpression())));
          }
          flwr.setXQType(null);
          rshSequenceExpr.setXQType(null);
        }
        return XsString(rshSequenceExpr);
      }
      // A FLWOR that returns a bounded xmlquery gets the string cast around that return, and i2av
      // itself is returned for another pass.
      if (
        (rshSequenceExpr.getExpressionKind() == Expression.FLWOR_EXPR)
        &&
        isXMLQuery(((FLWORExpr)rshSequenceExpr).getReturnExpression())
        &&
        (
          !Quantifier.unbounded(exprQuantifier(((FLWORExpr)rshSequenceExpr).getReturnExpression()))
        )
      ) {
        FLWORExpr flwr = (FLWORExpr) rshSequenceExpr;
        flwr.setReturnExpression(XsString(flwr.getReturnExpression()));
        rshSequenceExpr.setXQType(null);
        rshSequenceExpr.setTryNormalization(true);
        return i2av;
      }
      int quantifier = exprQuantifier(rshSequenceExpr);
      // Items with a quantifier other than 0 or 1 cannot be returned as they are; only an i2av
      // inside a FLWOR return is unwrapped, otherwise null.
      if (
        (quantifier!=0)
        &&
        (quantifier!=1)
      ) {
        if (NormalizeVisitorUtil.isFunctionCall(rshSequenceExpr,SqlConstants.QN_I2AV)) {
          assert false : "already done by expandI2avExps??";
          return ((FunctionCall) rshSequenceExpr).getArguments().get(0);
        }
        if (
          (rshSequenceExpr.getExpressionKind() == Expression.FLWOR_EXPR)
          &&
          (
            NormalizeVisitorUtil.isFunctionCall(
              ((FLWORExpr) rshSequenceExpr).getReturnExpression(),
              SqlConstants.QN_I2AV
            )
          )
        ) {
          ((FLWORExpr) rshSequenceExpr).setReturnExpression(
            ((FunctionCall)((FLWORExpr) rshSequenceExpr).getReturnExpression())
              .getArguments().get(0)
          );
          rshSequenceExpr.setTryNormalization(true);
          return i2av;
        }
        return null;
      }
      // An empty item gives the empty string; any other single item is returned itself.
      if (_nv.isEmpty(rshSequenceExpr)){
        return LiteralString("");
      }
      return rshSequenceExpr;
    }

    // concatStringBuf gathers adjacent literal text, concatArgs the pending concat() arguments,
    // and newConcatArgSeq the finished items; bConverted records a QName or xmlquery conversion,
    // and cumulatedExistsCheck is the strict-mode guard.
    StringBuffer concatStringBuf = null;
    List concatArgs = new ArrayList(); // arguments of the current concat() call
    ExpressionList newConcatArgSeq = new DefaultExpressionList(); // resulting atomic sequence
    boolean bAtomicSeen = false;
    boolean bConverted = false;
    Expression cumulatedExistsCheck = null;

    int argsLen = i2avAtomicArgs.size();
    // For example, i2av(("a", "b")) appends both literals to one buffer as "a b", flushes it as a
    // single literal, and because the result has one item, the literal "a b" is returned.
    for (int i=0;i<argsLen;i++){
      Expression currentExpr = i2avAtomicArgs.get(i);
      int quantifier = exprQuantifier(currentExpr);
      boolean bIsString = isString(currentExpr);

      if (_nv._extractorConnection.getSession().databaseType==ExtractorSession.DB2_LUW){
        Expression newSequenceExpr = _nv.moveSequenceIntoXMLQuery(currentExpr, true);
        if (newSequenceExpr != null) currentExpr = newSequenceExpr;
      }

      // QName and xmlquery items are turned into strings first, and bConverted forces a rewrite
      // even when the item count stays the same.
      if (isQName(currentExpr)){
        currentExpr = qnameToString(currentExpr);
        bIsString = true;
        bConverted = true;
      } else if (isXMLQuery(currentExpr)) {
        // Same reduction as the single-item case, but here the text wrapping is applied only for
        // DB2 LUW sessions; the item then counts as one string.
        if (Quantifier.unbounded(exprQuantifier(currentExpr))) {
          FunctionCall xmqryfc = (FunctionCall) currentExpr;
          FLWORExpr flwr = (FLWORExpr) xmqryfc.getArguments().get(0);
          if (_nv._extractorConnection.getSession().databaseType==ExtractorSession.DB2_LUW) {
            flwr.setReturnExpression(newFc(50098, new CompTextConstructor(flwr.getReturnExpression())));
          }
          flwr.setXQType(null);
          currentExpr.setXQType(null);
        }
        currentExpr = XsString(currentExpr);
        currentExpr.setParent(i2av);
        bIsString = true;
        quantifier = 1;
        bConverted = true;
      }
      boolean bIsLiteral = currentExpr.getExpressionKind()==Expression.LITERAL;
      boolean bIsAtomic = isAtomic(currentExpr) || _nv.isEmpty(currentExpr);
      // A FLWOR with an order by, or with quantifier 2 or 3, keeps its own result item instead of
      // joining a concat().
      boolean bNeedsOwnArg = currentExpr.getExpressionKind()==Expression.FLWOR_EXPR
        && (((FLWORExpr) currentExpr).hasOrderByClause() || quantifier==3 || quantifier==2);
      boolean bSingleValue = bIsAtomic && quantifier==1 && !bAtomicSeen
        && (i==argsLen-1 || isEmptyTextNode(i2avAtomicArgs.get(i+1)));

      // Literals are merged at compile time into the buffer with a " " separator; a literal that
      // starts a new run after finished items is preceded by an empty text constructor.
      if (bIsLiteral && cumulatedExistsCheck==null) {
        if (bAtomicSeen && (!concatArgs.isEmpty() || concatStringBuf!=null)) {
          concatStringBuf = addLiteralStringToStringBuffer(" ", concatStringBuf);
        } else if (!bAtomicSeen && newConcatArgSeq.size()>0) {
          concatStringBuf = addLiteralStringToConcatArgs(concatArgs, concatStringBuf);
          addConcatArgsToResult(newConcatArgSeq, concatArgs);
          newConcatArgSeq.add(new CompTextConstructor(LiteralString("")));
        }
        concatStringBuf = addLiteralStringToStringBuffer(((Literal)currentExpr).getCharacters(), concatStringBuf);
        bAtomicSeen = true;
      } else if (bStrictMode && bIsAtomic && (quantifier==0 || quantifier==1) && !bNeedsOwnArg && newConcatArgSeq.size()==0) {
        concatStringBuf = addLiteralStringToConcatArgs(concatArgs, concatStringBuf);
        // the separator is only emitted if a value was seen before
        Expression separatorCondition = null;
        if (quantifier==1) {
          FunctionCall existsCall = FnExists(_nv.cloneAndMakeUnique(currentExpr));
          if (cumulatedExistsCheck != null) {
            separatorCondition = new AndExpr(_nv.cloneExpression(cumulatedExistsCheck), existsCall);
            cumulatedExistsCheck = new OrExpr(_nv.cloneExpression(cumulatedExistsCheck), _nv.cloneAndMakeUnique(existsCall));
          } else {
            if (bAtomicSeen) {
              separatorCondition = existsCall;
            }
            cumulatedExistsCheck = _nv.cloneAndMakeUnique(existsCall);
          }
        } else if (cumulatedExistsCheck != null) {
          // After a quantifier-0 value, the separator is guarded by the accumulated check alone,
          // and the check is dropped.
          separatorCondition = _nv.cloneExpression(cumulatedExistsCheck);
          cumulatedExistsCheck = null;
        }
        if (separatorCondition != null) {
          concatArgs.add(newDummyFlwor(separatorCondition, null, LiteralString(" ")));
        } else if (bAtomicSeen) {
          concatArgs.add(LiteralString(" "));
        }
        concatArgs.add(currentExpr);
        bAtomicSeen = true;
      } else if (bIsAtomic && (quantifier==0 || bSingleValue) && !bNeedsOwnArg) {
        if (!bIsString) {
          currentExpr = XsString(currentExpr);
        }
        if (bAtomicSeen && (!concatArgs.isEmpty() || concatStringBuf!=null)) {
          concatStringBuf = addLiteralStringToStringBuffer(" ", concatStringBuf);
        }
        concatStringBuf = addLiteralStringToConcatArgs(concatArgs, concatStringBuf);
        if (!bAtomicSeen && newConcatArgSeq.size()>0) {
          addConcatArgsToResult(newConcatArgSeq, concatArgs);
          newConcatArgSeq.add(new CompTextConstructor(LiteralString("")));
        }
        concatArgs.add(currentExpr);
        bAtomicSeen = true;
        cumulatedExistsCheck = null;
      } else if (bIsAtomic) {
        concatStringBuf = addLiteralStringToConcatArgs(concatArgs, concatStringBuf);
        addConcatArgsToResult(newConcatArgSeq, concatArgs);
        if (!bAtomicSeen && newConcatArgSeq.size()>0) {
          newConcatArgSeq.add(new CompTextConstructor(LiteralString("")));
        }
        newConcatArgSeq.add(currentExpr);
        bAtomicSeen = true;
        cumulatedExistsCheck = null;
      } else {
        // An empty text constructor ends the run, so the next value gets no separator; any other
        // non-atomic item aborts the rewrite.
        if (!isEmptyTextNode(currentExpr)) {
          // not atomic: restore the flattened arguments and give up
          if (i2avAtomicArgs.size()>1) {
            Expression seqExpr = new Expr(i2avAtomicArgs);
            seqExpr.setTryNormalization(i2avTryNormalization);
            i2av.setArguments(DefaultExpressionList.create(seqExpr));
          } else {
            i2av.setArguments(i2avAtomicArgs);
            i2avAtomicArgs.setOwningExpression(i2av);
            i2avAtomicArgs.get(0).setTryNormalization(i2avTryNormalization);
          }
          assert CheckParentsVisitor.checkExpression(i2av);
          return null;
        }
        bAtomicSeen = false;
        cumulatedExistsCheck = null;
      }
    }
    StringBuffer restBuf = addLiteralStringToConcatArgs(concatArgs, concatStringBuf);
    addConcatArgsToResult(newConcatArgSeq, concatArgs);
    assert restBuf == null;
    assert concatArgs.isEmpty();
    assert newConcatArgSeq.size() > 0;
    // When no item was combined or converted, the flattened arguments are restored and null tells
    // the caller nothing changed.
    if (newConcatArgSeq.size()==i2avAtomicArgs.size() && !bConverted) {
      // nothing was combined
      if (i2avAtomicArgs.size()>1) {
        Expression seqExpr = new Expr(i2avAtomicArgs);
        seqExpr.setTryNormalization(i2avTryNormalization);
        i2av.setArguments(DefaultExpressionList.create(seqExpr));
      } else {
        i2av.setArguments(i2avAtomicArgs);
        i2avAtomicArgs.setOwningExpression(i2av);
        i2avAtomicArgs.get(0).setTryNormalization(i2avTryNormalization);
      }
      assert CheckParentsVisitor.checkExpression(i2av);
      return null;
    }
    // One item is returned directly; several stay inside i2av as one sequence argument.
    if (newConcatArgSeq.size()==1) {
      assert isAtomic(newConcatArgSeq.get(0));
      assert CheckParentsVisitor.checkExpression(newConcatArgSeq.get(0));
      return newConcatArgSeq.get(0);
    }
    i2av.setArguments(DefaultExpressionList.create(new Expr(newConcatArgSeq)));
    i2av.getArguments().setOwningExpression(i2av);
    assert isAtomic(i2av);
    assert CheckParentsVisitor.checkExpression(i2av);
    return i2av;
  }

  /**
   * For a FLWOR, walks down the nested return expressions, flags each FLWOR for renormalization
   * and clears its type, and puts the string cast only around the innermost return; the outer
   * FLWOR is returned. Any other expression is simply cast.
   */
  private Expression qnameToString(Expression expr) throws XQueryException {
    if (expr.getExpressionKind()==Expression.FLWOR_EXPR) {
      // convert the innermost return expression of nested FLWORs
      Expression result = expr;
      FLWORExpr flwr = (FLWORExpr) expr;
      while (expr.getExpressionKind()==Expression.FLWOR_EXPR){
        flwr = (FLWORExpr) expr;
        flwr.setXQType(null);
        flwr.setTryNormalization(true);
        expr = flwr.getReturnExpression();
      }
      flwr.setReturnExpression(XsString(expr));
      return result;
    }
    return XsString(expr);
  }

  /**
   * A text constructor with no content, or with an empty literal as content.
   */
  private boolean isEmptyTextNode(Expression expr) throws XQueryException {
    return expr.getExpressionKind()==Expression.COMP_TEXT_CONSTRUCTOR
      && (
        ((CompTextConstructor) expr).getExpression()==null
        ||
        ((CompTextConstructor) expr).getExpression().getExpressionKind()==Expression.LITERAL
        && ((Literal) ((CompTextConstructor) expr).getExpression()).getCharacters().length()==0
      );
  }

  /**
   * Flushes the pending arguments: one argument is added as itself, several become one fn:concat
   * call of that arity; the list is cleared for the next run.
   */
  private void addConcatArgsToResult(ExpressionList newConcatArgSeq, List concatArgs) throws XQueryException {
    if (concatArgs.isEmpty()) {
      return;
    }
    if (concatArgs.size()>1) {
      newConcatArgSeq.add(FunctionDecl.createFunctionCall(
        _nv.staticContext.getFunction(new QName("fn","concat","http://www.w3.org/2005/xpath-functions"), concatArgs.size()),
        new DefaultExpressionList(concatArgs)
      ));
    } else {
      newConcatArgSeq.add((Expression) concatArgs.get(0));
    }
    concatArgs.clear();
  }

  /**
   * Always returns null, so callers reset their buffer in the same assignment.
   */
  private StringBuffer addLiteralStringToConcatArgs(List concatArgs, StringBuffer concatStringBuf) throws XQueryException {
    if (concatStringBuf != null) {
      concatArgs.add(LiteralString(concatStringBuf.toString()));
    }
    return null;
  }

  /**
   * The buffer is created on first use.
   */
  private StringBuffer addLiteralStringToStringBuffer(String value, StringBuffer concatStringBuf) throws XQueryException {
    if (concatStringBuf == null) {
      concatStringBuf = new StringBuffer();
    }
    concatStringBuf.append(value);
    return concatStringBuf;
  }

  /**
   * Recursion flattens any depth of sequences inside i2av calls inside sequences, keeping the item
   * order.
   */
  private void expandI2avExps(ExpressionList i2avAtomicArgs, ExpressionList i2avArgs) {
    // flatten nested sequences and i2av calls
    ExpressionIterator it = i2avArgs.iterator();
    while (it.hasNext()) {
      Expression arg = it.next();
      if (arg.getExpressionKind()==Expression.EXPR) {
        expandI2avExps(i2avAtomicArgs, ((Expr) arg).getSequence());
        continue;
      }
      if (isFunctionCall(arg, SqlConstants.QN_I2AV)) {
        expandI2avExps(i2avAtomicArgs, ((FunctionCall) arg).getArguments());
        continue;
      }
      i2avAtomicArgs.add(arg);
    }
  }

  /**
   * FnData, FnExists, FnNot and XsString differ only in the built-in id they pass to newFc.
   */
  private FunctionCall FnData(Expression expr) throws XQueryException {

    return newFc(50098, expr);
  }

  private FunctionCall FnExists(Expression expr) throws XQueryException {

    return newFc(50115, expr);
  }

  private FunctionCall FnNot(Expression expr) throws XQueryException {

    return newFc(50150, expr);
  }

  private FunctionCall XsString(Expression expr) throws XQueryException {

    return newFc(50070, expr);
  }

  /**
   * i2av is resolved by name in the static context rather than through a built-in id.
   */
  private FunctionCall QnI2av(Expression expr) throws XQueryException {

    return FunctionDecl.createFunctionCall(
      _nv.staticContext.getFunction(SqlConstants.QN_I2AV),
      DefaultExpressionList.create(expr)
    );
  }

  private Literal LiteralInteger(String value) throws XQueryException {

    return new Literal(Literal.INTEGER, value);
  }

  private Literal LiteralString(String value) throws XQueryException {

    return new Literal(Literal.STRING, value);
  }

  /**
   * The variable gets a fresh name from the normalizer's name generator.
   */
  public VarDecl newForVar(Expression expr) throws XQueryException {
    assert expr != null;

    return new VarDecl(VarDecl.FOR, newQName(), expr);
  }

  /**
   * Static, so it works without _nv; assertions guard against a null argument.
   */
  public static FunctionCall newFc(int builtInType, Expression expr) throws XQueryException {

    assert expr != null;
    return StaticContext.createBuiltInFunctionCall(
      builtInType,
      DefaultExpressionList.create(expr)
    );
  }

  /**
   * Looks up the one-argument declaration by name and builds the call from the first match.
   */
  public FunctionCall newFc(QName fname, Expression expr) throws XQueryException {
    assert expr != null;
    assert fname != null;

    FunctionDecl[] decl = _nv.staticContext.getFunction(fname, 1);
    return decl[0].createFunctionCall(
      DefaultExpressionList.create(expr),
      _nv.staticContext
    );
  }

  public VarDecl newDummyForVar() throws XQueryException {

    return newForVar(LiteralInteger("0"));
  }

  /**
   * Builds a FLWOR with a fresh for-variable over 0, expr as its where clause and letval as its
   * return; for example, newDummyFlwor(cond, null, "") yields "" only when cond holds, the form
   * used for guarded separators.
   */
  public FLWORExpr newDummyFlwor(Expression expr, OrderByClause orderby, Expression letval) throws XQueryException {

    return new FLWORExpr(DefaultExpressionList.create(newDummyForVar()), expr, orderby, letval);
  }

  protected FLWORExpr CreateDummyLet(Expression expr) throws XQueryException {

    return newDummyFLWOR(expr, 2302);
  }

  protected FLWORExpr newDummyFor(Expression expr) throws XQueryException {

    return newDummyFLWOR(expr, 2301);
  }

  /**
   * Binds a clone of expr to a fresh variable of the given type and returns a reference to it, so
   * the result has expr's value while the original stays in its own tree.
   */
  protected FLWORExpr newDummyFLWOR(Expression expr, int type) throws XQueryException {

    VarDecl vardecl = new VarDecl(type, newQName(), expr.cloneExpression());
    return new FLWORExpr(DefaultExpressionList.create(vardecl), null, null, vardecl.createVarName());
  }

  protected QName newQName() throws XQueryException {

    return new QName(_nv.vng.newVarName());
  }

  /**
   * Replaces oldChild among parent's children, matched by identity. The pre-function skips the
   * start node, substitutes newChild for the match and keeps every other visited node as itself.
   * The assertion requires parent to remain the same object and newChild to end up with parent as
   * its parent.
   */
  static void hookUpInParent(Expression parent, Expression oldChild, Expression newChild) throws XQueryException {
    final class HookupVisitor extends SubstituteVisitor implements AllExpressionVisitor.Functor {
      private Expression startExpr = null;
      private Expression origExpr = null;
      private Expression newExpr = null;

      public HookupVisitor() {
        super();
        setPrePostFunction(this);
      }

      public Expression substitute(Expression expr) throws XQueryException {
        startExpr = expr;
        return super.substitute(expr);
      }

      public void reset() { startExpr = null; origExpr = null; newExpr = null; }

      public void setOrigExpr(Expression origExpr) { this.origExpr = origExpr; }
      public void setNewExpr(Expression newExpr) { this.newExpr = newExpr; }

      public void fPre(Expression expr) throws XQueryException {
        if (expr == startExpr) {
          return;
        }
        else if (expr == origExpr) {
          setSubstituteExpression(newExpr);
        }
        else {
          setSubstituteExpression(expr);
        }
      }

      public void fPost(Expression expr) throws XQueryException {}
    }

    HookupVisitor hookupVisitor = new HookupVisitor();

    hookupVisitor.setOrigExpr(oldChild);
    hookupVisitor.setNewExpr(newChild);

    Expression newParent = hookupVisitor.substitute(parent);
    assert newParent == parent && newChild.getParent() == parent;
  }

  /**
   * Marks the path from oldParent up to stopAtExpr for renormalization and clears types
   * according to forceRetype:
   * FORCERETYPE_YES clears the types of the whole path, FORCERETYPE_NO keeps them,
   * FORCERETYPE_CHANGED retypes upwards as long as the types keep changing.
   */
  void resetTryNormAndXQType(Expression stopAtExpr, Expression oldParent, Expression oldChild, XQType oldType, Expression newChild) throws XQueryException {
    // The replacement is hooked in here only when the caller has not already done so.
    if (newChild.getParent() != oldParent && oldParent != oldChild) {
       hookUpInParent(oldParent, oldChild, newChild);
    }
    // YES and NO flag newChild and every node from oldParent up to and including stopAtExpr; only
    // YES also clears their types. The assertion requires stopAtExpr to be an ancestor, or null
    // for the root.
    if (forceRetype == FORCERETYPE_NO || forceRetype == FORCERETYPE_YES) {
      newChild.setTryNormalization(true);
      if (forceRetype == FORCERETYPE_YES) clearXQType(newChild);
      Expression expr = oldParent;
      while (expr != stopAtExpr && expr != null) {
        expr.setTryNormalization(true);
        if (forceRetype == FORCERETYPE_YES) clearXQType(expr);
        expr = expr.getParent();
      }
      if (expr != null) {
        expr.setTryNormalization(true);
        if (forceRetype == FORCERETYPE_YES) clearXQType(expr);
      }
      assert expr == stopAtExpr;
      return;
    }
    assert forceRetype == FORCERETYPE_CHANGED;
    resetTryNormalization(newChild);
    // mustClearMode starts at 2, meaning retype while types change; 1 means clear along the
    // ancestor axis, and 0 means keep types.
    int mustClearMode = 2;
    XQType lastOldType = oldType, lastNewType=newChild.getXQType();
    boolean bOnVarRef = false;
    if (lastNewType==null && TypeVisitor.exprHasXQType(newChild.getExpressionKind())) {
      bOnVarRef = dependsOnContext(newChild, false);
      lastNewType = getExprType(newChild, bOnVarRef);
    }

    // mustClearMode: 0 = keep types, 1 = clear along ancestor axis, 2 = retype while types change
    if (bOnVarRef) {
      mustClearMode = 0;
    }
    else if(
      lastOldType == null && TypeVisitor.exprHasXQType(oldChild.getExpressionKind()) ||
      lastNewType == null && TypeVisitor.exprHasXQType(newChild.getExpressionKind())
    )
      mustClearMode = 1;
    else if(
      lastOldType != null && lastNewType != null && compareXQTypes(lastOldType, lastNewType)
    ) {
      mustClearMode = 0;
    }
    else {
      mustClearMode = 2;
      if (newChild.getExpressionKind()==Expression.VAR_DECL)
        clearVarReferences((VarDecl)newChild,true,false);
    }
    int iAfterParentCounter=0;
    Expression expr = oldParent;
    while (expr!=null && expr!=stopAtExpr) {
      resetTryNormalization(expr);
      // Clearing takes over when an ancestor has no type and cannot carry one, or after five
      // retyped levels, which caps the retyping work.
      if (mustClearMode == 2 && (expr.getXQType()==null && !TypeVisitor.exprHasXQType(expr.getExpressionKind()) || iAfterParentCounter >= 5))
        mustClearMode = 1;
      if (mustClearMode == 1) {
        clearXQType(expr);
      } else if (mustClearMode == 2) {
        iAfterParentCounter++;
        lastOldType = expr.getXQType();
        clearXQType(expr);
        // A context-dependent ancestor is retyped from the root, and the walk stops clearing above
        // it.
        if (dependsOnContext(expr, false)) {
          getExprType(expr,true);
          mustClearMode = 0;
        } else {
          lastNewType = getExprType(expr,false);
          // An unchanged type stops the clearing, and a missing type switches to plain clearing.
          if (lastOldType!=null && lastNewType!=null && compareXQTypes(lastOldType, lastNewType))
            mustClearMode = 0;
          else if (
            lastOldType == null && TypeVisitor.exprHasXQType(oldChild.getExpressionKind()) ||
            lastNewType == null && TypeVisitor.exprHasXQType(newChild.getExpressionKind())
          )
            mustClearMode = 1;
        }
      }
      expr = expr.getParent();
    }
    // stopAtExpr itself is always flagged, and its type is cleared unless the mode has reached 0.
    if (expr != null) {
      resetTryNormalization(expr);
      if (mustClearMode != 0) {
        clearXQType(expr);
      }
    }
    assert expr==stopAtExpr;
  }

  /**
   * Besides the flag, a for-variable over a base collection also makes setTryNormUnIdentNodes run
   * on its parent.
   */
  private void resetTryNormalization(Expression expr) throws XQueryException {

    expr.setTryNormalization(true);
    if (
      expr.getExpressionKind()==Expression.VAR_DECL
      &&
      expr.getParent()!=null
      &&
      ((VarDecl)expr).isFor()
      &&
      isBaseCollection(((VarDecl)expr).getExpression())
    ) {
      setTryNormUnIdentNodes(expr.getParent());
    }
  }

  /**
   * Types match when their string forms are equal, or when both are non-abstract atomic simple
   * types with the same base built-in type id and occurrence, for example two types derived from
   * one built-in type with equal occurrence.
   */
  private boolean compareXQTypes(XQType lastNewType, XQType lastOldType){
    if (lastNewType.toString().equals(lastOldType.toString())) return true;
    if (
      lastNewType.isAtomic()
      &&
      lastOldType.isAtomic()
      &&
      !lastNewType.isAbstract()
      &&
      !lastOldType.isAbstract()
      &&
      lastNewType.isSimpleType()
      &&
      lastOldType.isSimpleType()
      &&
      (lastNewType.getBaseBuiltInTypeId()==lastOldType.getBaseBuiltInTypeId())
      &&
      (lastNewType.getOccurrence()==lastOldType.getOccurrence())
    ) return true;
    return false;
  }

  /**
   * Also clears the FLWOR return expression, every path step after the first, and the references
   * to a VarDecl, since those types rest on the cleared node.
   */
  void clearXQType(Expression expr) throws XQueryException {
    expr.setXQType(null);
    switch(expr.getExpressionKind()) {
      case Expression.FLWOR_EXPR:
        clearXQType(((FLWORExpr)expr).getReturnExpression());
        break;
      case Expression.PATH_EXPR:
        {
          ExpressionList steps = ((PathExpr)expr).getSteps();
          for (int i=1;i<steps.size();i++) clearXQType(steps.get(i));
          break;
        }
      case Expression.VAR_DECL:
        clearVarReferences((VarDecl)expr, true, false);
        break;
     }
  }

  /**
   * Visits vardecl's scope, its parent or the prolog's parent. Each reference with the same name
   * (prefix ignored) gets the requested actions, and so does every ancestor up to the scope. A
   * VarDecl ancestor newly flagged has its own references processed in turn. Nested xmlquery calls
   * are not entered, and at least one action must be requested.
   */
  void clearVarReferences(final VarDecl vardecl, final boolean clearXQType, final boolean setTryNormalization) throws XQueryException {
    assert clearXQType || setTryNormalization;
    Expression body = vardecl.getParent();
    if (body!=null){
      if (body.getExpressionKind()==Expression.PROLOG)
        body=body.getParent();

      assert CheckParentsVisitor.checkExpression(body);

      class ClearVarReferenceTypesVisitor extends AllExpressionVisitor {
        private Expression _startAt;
        private QName      _varQName;

        ClearVarReferenceTypesVisitor(final Expression body, final VarDecl vardecl)
        {
          this._startAt = body;
          this._varQName = vardecl.getName();
        }

        public void visit(VarName expr) throws XQueryException {
          if (expr.getName().equalsIgnorePrefix(_varQName)) {
            clear(expr);
          }
        }

        public void visit(FunctionCall expr) throws XQueryException {
          if (NormalizeVisitorUtil.this.isXMLQuery(expr)) {
            // no nesting of xmlquery-flwors
            return;
          } else {
            super.visit(expr);
          }
        }

        private void clear(Expression expr) throws XQueryException {
          if (clearXQType) {
            expr.setXQType(null);
          }
          if (setTryNormalization) {
            expr.setTryNormalization(true);
          }
          for (Expression tmp=expr.getParent(); tmp!=null && tmp!=this._startAt; tmp=tmp.getParent()) {
            assert tmp != expr : "shouldn't be revisiting the original expression";
            if (clearXQType) {
              NormalizeVisitorUtil.this.clearXQType(tmp);
            }
            // Checking the flag before recursing means each enclosing VarDecl is expanded at most
            // once by this route.
            if (tmp.getExpressionKind() == Expression.VAR_DECL && setTryNormalization && !tmp.getTryNormalization()) {
              tmp.setTryNormalization(true);
              NormalizeVisitorUtil.this.clearVarReferences((VarDecl)tmp, clearXQType, setTryNormalization);
            }
            if (setTryNormalization) tmp.setTryNormalization(true);
          }
        }
      }
      ClearVarReferenceTypesVisitor clearVarReferenceTypes = new ClearVarReferenceTypesVisitor(body, vardecl);

      body.accept(clearVarReferenceTypes);
    }
  }

  /**
   * Removes and returns the first let-variable bound to an expression equal to the given
   * reference; null when none matches.
   */
  protected static VarDecl RemoveExtvar(ExpressionList extvarlist, VarName qname) throws XQueryException {
    for (int i=0;i<extvarlist.size();i++) {
      VarDecl curVar = (VarDecl)extvarlist.get(i);
      assert curVar.isLet();
      if (curVar.getExpression().equalsExpression(qname)) {
        extvarlist.remove(curVar);
        return curVar;
      }
    }
    return null;
  }

  void logCounters() {
    _nv.extractorlogger.log("extractor Typing statistics:\n"+
        "   Calls:"+calls+"\n"+
        "   Attempts:"+attempts+"\n"+
        "   Successes:"+successes+"\n"+
        "   rootFailed:"+rootFailed+"\n"+
        "   exprFailed:"+exprFailed
    );
  }

  /**
   * Types the expression only when no type is cached and its kind can carry one, working from the
   * root when it depends on the context item.
   */
  XQType getExprType(Expression expr) throws XQueryException {
    XQType currExprType = expr.getXQType();
    if (currExprType==null && TypeVisitor.exprHasXQType(expr.getExpressionKind()))
      return getExprType(expr, dependsOnContext(expr, false));
    return currExprType;
  }

  /**
   * With no usable type, the normalizer's syntactic quantifier is used instead.
   */
  protected int exprQuantifier(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("exprQuantifier-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.exprQuantifierFromExpr(expr);
    }
    return exprType.quantifier();
  }

  /**
   * The test is applied through forEach2, recursing into types that are neither single nor node
   * types; the fallback is the normalizer's syntactic check.
   */
  public boolean isAtomic(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isAtomic-typing from xqType ("+exprType+") not possible:expr:", expr);
      return _nv.isAtomicFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXsAnySimpleType()||type.isAtomicType();
        }
      }
    );
  }

  /**
   * A null type or a none type is unusable; expr is not consulted.
   */
  private boolean isInvalidType(XQType exprType, Expression expr) throws XQueryException {
    return  (exprType==null) ||
      (exprType.isNone());
  }

  /**
   * Text test through forEach2; the normalizer's syntactic check is the fallback.
   */
  public boolean isText(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isText-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isTextFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isText();
        }
      }
    );
  }

  /**
   * Unlike isText, this uses forSome, so a type with any text member counts.
   */
  public boolean canbeText(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isNode-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.canbeTextFromExpr(expr);
    }
    return exprType.forSome(
      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forSome(this);
          return type.isText();
        }
      }
    );
  }

  /**
   * Node test through forEach2, with the same fallback pattern.
   */
  public boolean isNode(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isNode-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isNodeFromExpr(expr);
    }
    return exprType.forEach2(
      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isNode();
        }
      }
    );
  }

  /**
   * Boolean test through forEach2; node types never match.
   */
  public boolean isBoolean(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isBoolean-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isBooleanFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXsBoolean();
        }
      }
    );
  }

  /**
   * Numeric test that also excludes node types.
   */
  public boolean isNumeric(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isNumeric-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isNumericFromExpr(expr);
    }
    return exprType.forEach2(


      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isNumeric() && !type.isNode();
        }
      }
    );
  }

  /**
   * String test that also excludes node types.
   */
  public boolean isString(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isString-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isStringFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXsString() && !type.isNode();
        }
      }
    );
  }

  /**
   * Accepts xs:string or untypedAtomic members, excluding node types.
   */
  public boolean isStringOrUntypedAtomic(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isString-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isStringOrUntypedFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return (type.isXsString()||type.isXdtUntypedAtomic()) && !type.isNode();
        }
      }
    );
  }

  /**
   * untypedAtomic test through forEach2.
   */
  public boolean isXdtUntypedAtomic(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isXdtUntypedAtomic-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isXdtUntypedAtomicFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXdtUntypedAtomic() && !type.isNode();
        }
      }
    );
  }

  /**
   * Attribute test through forEach2, with the normalizer's fallback.
   */
  public boolean isAttribute(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isAttribute-typing from xqType("+exprType+") not possible:expr:", expr);
      return _nv.isAttributeFromExpr(expr);
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isAttribute();
        }
      }
    );
  }

  /**
   * The fallback reuses the normalizer's untypedAtomic check and writes no log entry.
   */
  public boolean canBeXdtUntypedAtomic(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      return _nv.isXdtUntypedAtomicFromExpr(expr);
    }
    return exprType.forSome(
      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXdtUntypedAtomic() && !type.isNode();
        }
      }
    );
  }

  /**
   * With no usable type the answer is false; there is no syntactic fallback.
   */
  public boolean canBeDocumentNode(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isDocument-typing from xqType("+exprType+") not possible:expr:", expr);
      return false;
    }
    return exprType.forSome(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isDocument();
        }
      }
    );
  }

  /**
   * Also false without a usable type, with no fallback.
   */
  public boolean isQName(Expression expr) throws XQueryException {
    XQType exprType = getExprType(expr);
    if (isInvalidType(exprType, expr)) {
      _nv.log("isQName-typing from xqType("+exprType+") not possible:expr:", expr);
      return false;
    }
    return exprType.forEach2(

      new XQType.BooleanFunction() {
        public boolean f(XQType type) {
          if (!(type instanceof XQSingleType)&&!(type instanceof XQNodeType)) return type.forEach2(this);
          return type.isXsQName() && !type.isNode();
        }
      }
    );
  }

  /**
   * Returns a cached type unchanged. Otherwise it types from the root when retypeFromRoot is set
   * or the expression depends on context, first clearing types on the path from expr up to just
   * below the root; else it types expr alone and, on failure, clears that path and retries from
   * the root. Errors are kept in lastTVException or counted, never thrown, so the result may still
   * be null.
   */
  XQType getExprType(Expression expr, boolean dependOnContext) throws XQueryException {
    calls++;
    XQType globType = expr.getXQType();
    if (globType==null && TypeVisitor.exprHasXQType(expr.getExpressionKind())) {
      attempts++;
      if (retypeFromRoot || dependOnContext) {
        Expression root = expr;
        while (root.getParent()!=null) {
          root.setXQType(null);
          root=root.getParent();
        }
        try {
          typeVisitor.typeExpression(root);
          lastTVException = null;
        } catch (XQueryException e) {
          rootFailed++;
          lastTVException = e;
        }

      } else {
        try {
          typeVisitor.typeExpression(expr);
          lastTVException = null;
        } catch (XQueryException e) {
          lastTVException = e;
          exprFailed++;
          // retry from the root
          expr.setXQType(null);
          Expression root = expr;
          while (root.getParent()!=null) {
            root.setXQType(null);
            root=root.getParent();
          }
          try {
            typeVisitor.typeExpression(root);
          } catch (XQueryException e2) {
            rootFailed++;
          }
        }
      }
      if ((globType = expr.getXQType())!=null) successes++;
    }
    return globType;
  }

  /**
   * 0 for null; schema types give their base built-in id, other types their built-in atomic id.
   */
  int getBaseBuiltInTypeId(XQType exprType) {
    int retTypeId;
    if (exprType == null) retTypeId = 0;
    else if (exprType instanceof XQSchemaType)
      retTypeId = ((XQSchemaType)exprType).getBaseBuiltInTypeId();
    else
      retTypeId = exprType.getBuiltInAtomicTypeId();
    return retTypeId;
  }

  /**
   * Ids -3 through 0 are not simple atomic and 1 through 44 are; any other id trips the assertion
   * and gives false.
   */
  boolean isSimpleAtomic(int baseXsTypeId){
    switch(baseXsTypeId){
      case -3:
      case -2:
      case -1:
      case 0:
        return false;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
        return true;
      default:
        assert false;
        return false;
    }
  }

  /**
  * Checks whether expr is a call of the function named checkName, ignoring the prefix.
  */

  public static boolean isFunctionCall(Expression expr, QName checkName) {

    // The prefix is ignored, so only the namespace URI and local part must match; null and
    // non-call expressions give false.
    assert checkName != null;

    return (expr != null && expr.getExpressionKind() == Expression.FUNCTION_CALL) ? ((FunctionCall) expr).getName().equalsIgnorePrefix(checkName) : false;
  }

  /**
   * Removes every order by clause in the subtree, inner FLWORs first because super.visit runs
   * before the check. Returns rhsBase when anything was removed, else null; the upward loop only
   * feeds the assertion that startAt is an ancestor.
   */
  Expression removeOrderBy(Expression rhsBase) throws XQueryException {

    final class RemoveOrderByVisitor extends AllExpressionVisitor {
      private boolean removedOrderBy = false;
      private Expression startAt;

      RemoveOrderByVisitor(Expression startAt) {
        super();
        this.startAt = startAt;
      }

      public void visit(FLWORExpr expr) throws XQueryException {
        super.visit(expr);
        if (expr.getOrderByClause() != null) {
          expr.setOrderByClause(null);
          removedOrderBy = true;
          Expression tmp = expr;
          while (tmp!=null && tmp != startAt) {
            tmp = tmp.getParent();
          }
          assert tmp==startAt;
        }
      }

      public boolean getRemovedOrderBy() { return removedOrderBy; }
    }

    RemoveOrderByVisitor removeOrderByVisitor = new RemoveOrderByVisitor(rhsBase);
    rhsBase.accept(removeOrderByVisitor);

    return removeOrderByVisitor.getRemovedOrderBy() ? rhsBase : null;
  }

  /**
   * The visitor is first given its start expression, then walks it.
   */
  void setTryNormUnIdentNodes(Expression expr) throws XQueryException {
    if (setTryNormUnIdentNode == null) {
      setTryNormUnIdentNode = new SetTryNormUnIdentNodes();
    }
    setTryNormUnIdentNode.setTryNormUnIdentNodes(expr);
    expr.accept(setTryNormUnIdentNode);
  }

  /**
   * Gives each distinct sort-group name in the subtree one fresh name from the name generator; two
   * calls sortgroup("g") both get the same new name. The first argument must be a Literal and is
   * changed in place, and the arguments of a sort-group call are not visited further. Returns
   * whether any call was found.
   */
  boolean renameSortGroups(Expression expr) throws XQueryException {

    class RenameSortGroupVisitor extends AllExpressionVisitor {
      private boolean renamed = false;
      private VarNameGenerator vng = null;
      private HashMap newSortGroupNames = new HashMap();

      public RenameSortGroupVisitor(VarNameGenerator vng) {
        this.vng = vng;
      }

      public void visit(FunctionCall funccall) throws XQueryException {
        if (funccall.getName().equalsIgnorePrefix(SqlConstants.QN_SORTGROUP)) {
          renamed = true;
          String oldName = ((Literal) funccall.getArguments().get(0)).getCharacters();
          String newName = (String) newSortGroupNames.get(oldName);
          if (newName == null) {
            newName = vng.newVarName();
            newSortGroupNames.put(oldName, newName);
          }
          ((Literal) funccall.getArguments().get(0)).setCharacters(newName);
        } else {
          super.visit(funccall);
        }
      }

      public boolean getRenamed() { return renamed; }
    }

    RenameSortGroupVisitor renameSortGroupVisitor = new RenameSortGroupVisitor(_nv.vng);
    expr.accept(renameSortGroupVisitor);
    return renameSortGroupVisitor.getRenamed();
  }

  /**
   * Clears the type of expr and of its direct children; any other visited node is substituted by
   * itself.
   */
  public void clearExprXQType(Expression expr) throws XQueryException {
    if (clearExprXQTypeVisitor == null) {
      // clears the types of the direct children of the start expression
      class ClearExprXQTypeVisitor extends SubstituteVisitor implements AllExpressionVisitor.Functor {
        private Expression startExpr = null;

        public ClearExprXQTypeVisitor() {
          setPrePostFunction(this);
        }

        public Expression substitute(Expression startExpr) throws XQueryException {
          this.startExpr = startExpr;
          return super.substitute(startExpr);
        }

        public void fPre(Expression expr) throws XQueryException {
          if (expr == startExpr) {
            return;
          }
          if (expr.getParent() == startExpr) {
            expr.setXQType(null);
            return;
          }
          setSubstituteExpression(expr);
        }

        public void fPost(Expression expr) throws XQueryException {}
      }
      clearExprXQTypeVisitor = new ClearExprXQTypeVisitor();
    }
    expr.setXQType(null);
    clearExprXQTypeVisitor.substitute(expr);
  }

  /**
   * A distinct-values call counts when its argument passes isNormalized without the flag check,
   * unless its type is a non-numeric union with no common base. Adaptor-namespace calls named
   * table, extvar, extVarInstance, extVarInstances or xmlquery count, and so do adaptor calls
   * typed as a row type with zero-or-more occurrence.
   */
  boolean isBaseCollection(Expression expr) throws XQueryException {
    if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
      FunctionCall funccall = (FunctionCall) expr;
      if (funccall.getBuiltInFunction()==BuiltInFunctions.FN_DISTINCT_VALUES) {
        XQType exprType = getExprType(expr);
        if (
          exprType != null
          &&
          exprType.isUnion()
          &&
          !isNumeric(expr)
          &&
          (null == XQType.getCommonBaseType(exprType))
        ) {
          return false;
        }
        assert exprType != null;

        return isNormalized(funccall.getArguments().get(0), false);
      }
      else {
        if (funccall.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")) {
          if
            (
              funccall.getName().getLocalPart().equals("table")
              ||
              funccall.getName().getLocalPart().equals("extvar")
              ||
              funccall.getName().getLocalPart().equals("extVarInstance")
              ||
              funccall.getName().getLocalPart().equals("extVarInstances")
              ||
              funccall.getName().getLocalPart().equals("xmlquery")
            )
            return true;
          if (
            funccall.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")
            &&
            getExprType(funccall) != null
            &&
            getExprType(funccall).equals(XQType.createSQlRowType().setOccurrence(Quantifier.ZERO_OR_MORE))
          )
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether expr depends on the context item.
   * Typed subexpressions are skipped unless bDescendIntoTypedExprs is set.
   */
  boolean dependsOnContext(Expression expr, final boolean bDescendIntoTypedExprs) {

    // True when the subtree holds a context item, an axis step, a path whose first step does, a
    // filter whose base does, or a context-item function call. Typed nodes are skipped unless
    // bDescendIntoTypedExprs is set. The first hit ends the walk by throwing the abort singleton.
    final class DependsOnContextItemVisitor extends AllExpressionVisitor {
      public boolean thisDescendIntoTypedExprs = false;

      public void visit(ContextItemExpr expr) throws XQueryException {
        if (expr.getXQType()!=null && !thisDescendIntoTypedExprs) return;
        throw AbortException.Singleton;
      }

      public void visit(AxisStep expr) throws XQueryException {
        if (expr.getXQType()!=null && !thisDescendIntoTypedExprs) return;
        throw AbortException.Singleton;
      }

      public void visit(PathExpr expr) throws XQueryException {
        if (expr.getXQType()!=null && !thisDescendIntoTypedExprs) return;
        expr.getSteps().get(0).accept(this);
      }

      public void visit(FilterExpr expr) throws XQueryException {
        if (expr.getXQType()!=null && !thisDescendIntoTypedExprs) return;
        expr.getExpression().accept(this);
      }

      public void visit(FunctionCall funccall) throws XQueryException {
        if (funccall.getXQType()!=null && !thisDescendIntoTypedExprs) return;
        super.visit(funccall);
        if (funccall.isContextItemFunction())
          throw AbortException.Singleton;
      }

    };

    // The visitor is shared across calls, so its descend flag is set before every walk.
    if (dependsOnContextItemVisitor ==null) {
      dependsOnContextItemVisitor = new DependsOnContextItemVisitor();
    }
    // Reaching the catch means a hit, and true is returned.
    try {
      ((DependsOnContextItemVisitor)dependsOnContextItemVisitor).thisDescendIntoTypedExprs = bDescendIntoTypedExprs;
      expr.accept(dependsOnContextItemVisitor);
      return false;
    } catch (XQueryException e) {
      return true;
    }
  }

  /**
   * For a node-valued clone, copies the namespaces in scope at base's position into the clone's
   * element constructors and clears normalization contexts; returns whether that was done.
   */
  boolean copyNodes(Expression base, Expression clone) throws XQueryException {
    if(isAtomic(clone))
      return false;
    Map nsDecls = getInheritedNamespaces(base);
    if (nsDecls!=null){
      resetNodeIdAndCopyInheritedNs(clone,nsDecls);
      return true;
    }
    else
      return false;
  }

  /**
   * Climbs through FLWOR returns, sequences, document constructors and i2n calls to the nearest
   * enclosing element constructor and returns its namespace context. A FLWOR clause position, any
   * other parent kind, or the root gives null.
   */
  Map getInheritedNamespaces(Expression expr) throws XQueryException {
    if ((expr!=null) && (expr.getParent()!=null)) {
      Expression parent = expr.getParent();
        if (parent.getExpressionKind()==Expression.FLWOR_EXPR){
          if (((FLWORExpr)parent).getReturnExpression()==expr){
            return getInheritedNamespaces(parent);
          } else return null;
        } else if ((parent.getExpressionKind()==Expression.EXPR) ||
                (parent.getExpressionKind()==Expression.COMP_DOC_CONSTRUCTOR)) {
          return getInheritedNamespaces(parent);
        } else if (
          (parent.getExpressionKind()==Expression.FUNCTION_CALL)
          &&
          ((FunctionCall)parent).getName().equalsIgnorePrefix(SqlConstants.QN_I2N)
        ){
          return getInheritedNamespaces(parent);
        } else if (parent.getExpressionKind()==Expression.COMP_ELEM_CONSTRUCTOR) {
          return ((CompElemConstructor) parent).getNsContext();
        } else if (parent.getExpressionKind()==Expression.DIR_ELEM_CONSTRUCTOR) {
          return ((DirElemConstructor) parent).getNsContext();
        } else return null;
    }
    return null;
  }

  /**
   * For each element constructor reached through constructors, sequences, FLWOR returns and i2n
   * calls, builds a new namespace map. Inherited declarations come first, with local ones changed
   * to scope 1, and the element's own non-global declarations override them. Normalization
   * contexts of the constructors and i2n calls are cleared.
   */
  void resetNodeIdAndCopyInheritedNs(Expression expr, Map inheritedNs) throws XQueryException {

    class RniCins extends SubstituteVisitor implements AllExpressionVisitor.Functor{

      Map inheritedNs;

      public RniCins(Map inheritedNs){
        super();
        this.inheritedNs = inheritedNs;
        setPrePostFunction(this);
      }

      public void fPre(Expression expr) throws XQueryException {
        switch(expr.getExpressionKind()) {
          case Expression.COMP_ATTR_CONSTRUCTOR:
          case Expression.COMP_COMMENT_CONSTRUCTOR:
          case Expression.COMP_DOC_CONSTRUCTOR:
          case Expression.COMP_TEXT_CONSTRUCTOR:
          case Expression.COMP_PI_CONSTRUCTOR:
            expr.setNormalizationContext(null);
            break;
          case Expression.COMP_ELEM_CONSTRUCTOR:
          case Expression.DIR_ELEM_CONSTRUCTOR:
            {
              // inherited declarations first, the element's own declarations override them
              Map elemMap = new HashMap();
              for (Map.Entry inhNS : (Set<Map.Entry>) inheritedNs.entrySet()) {
                NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration) inhNS.getValue();
                int scope = nsDecl.scope == NamespaceContext.NamespaceDeclaration.LOCAL ? 1 : nsDecl.scope;
                elemMap.put(inhNS.getKey(), new NamespaceContext.NamespaceDeclaration(scope, nsDecl.prefix, nsDecl.uri));
              }
              Map nsContext;
              if (expr.getExpressionKind()==Expression.DIR_ELEM_CONSTRUCTOR) {
                nsContext = ((DirElemConstructor) expr).getNsContext();
              } else {
                nsContext = ((CompElemConstructor) expr).getNsContext();
              }
              for (Map.Entry ownNS : (Set<Map.Entry>) nsContext.entrySet()) {
                NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration) ownNS.getValue();
                if (nsDecl.scope != NamespaceContext.NamespaceDeclaration.GLOBAL) {
                  elemMap.put(ownNS.getKey(), nsDecl);
                }
              }
              if (expr.getExpressionKind()==Expression.DIR_ELEM_CONSTRUCTOR) {
                ((DirElemConstructor) expr).setNsContext(elemMap);
              } else {
                ((CompElemConstructor) expr).setNsContext(elemMap);
              }
              expr.setNormalizationContext(null);
              break;
            }
          case Expression.EXPR:
          case Expression.FLWOR_EXPR:
            break;
          case Expression.FUNCTION_CALL:
            if (((FunctionCall)expr).getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
              expr.setNormalizationContext(null);
            } else setSubstituteExpression(expr);
            break;
          default:
            setSubstituteExpression(expr);
            break;
        }
      }

      public void fPost(Expression expr) throws XQueryException {
      }

      /**
       * Only the FLWOR's return expression is walked; its clauses are left alone.
       */
      public void visit(FLWORExpr flwor) throws XQueryException {
        flwor.getReturnExpression().accept(this);
        resetSubstitution();
      }

    }

    RniCins rnicins = new RniCins(inheritedNs);
    expr.accept(rnicins);

  }

  /**
   * Checks that every node kind with normalization rules has tryNormalization equal to
   * bInNormalizedState. i2av and i2n calls are checked but not their arguments, and xmlquery calls
   * are not entered. With assertions enabled, a mismatch fails the assertion before false can be
   * returned.
   */
  boolean checkNormalizedFlag(Expression expr, final boolean bInNormalizedState) throws XQueryException {
    final class CheckIsNormalizedVisitor extends SubstituteVisitor implements AllExpressionVisitor.Functor {
      CheckIsNormalizedVisitor() { super(); setPrePostFunction(this);}
      public void visit(FunctionCall funccall) throws XQueryException {
        if(NormalizeVisitorUtil.this.isXMLQuery(funccall)) {
          // no nesting of xmlquery-flwors:
          return;
        } else if (
            isFunctionCall(funccall, SqlConstants.QN_I2AV)
            ||
            isFunctionCall(funccall, SqlConstants.QN_I2N)
          ) {
          // i2av/i2n calls are checked themselves, but not their arguments
          fPre(funccall);
          return;
        } else {
          super.visit(funccall);
        }
      }

      public void fPre(Expression expr) throws AbortException, XQueryException {
        if(isExprWithNormRules(expr)) {
          assert expr.getTryNormalization() == bInNormalizedState : "Incorrect tryNormalization flag "+expr;
          if (expr.getTryNormalization() != bInNormalizedState)
            throw AbortException.Singleton;
        }
      }

      public void fPost(Expression expr) throws AbortException, XQueryException {
      }


    }

    CheckIsNormalizedVisitor checkIsNormalized = new CheckIsNormalizedVisitor();
    try {
      expr.accept(checkIsNormalized);
    } catch (AbortException wrongTryNormFlag) {
      return false;
    }
    return true;
  }

  /**
   * Normalized here means: no variable other than for- or quantified variables over a base
   * collection, no function call except built-in or external ones, and no path or context item.
   * With checkNormalizedFlag, a call or top-level node still flagged for normalization also fails.
   * xmlquery calls are not entered.
   */
  boolean isNormalized(final Expression expr, final boolean checkNormalizedFlag) throws XQueryException {
    // quick check:
    if(
        checkNormalizedFlag
        &&
        isExprWithNormRules(expr)
        &&
        expr.getTryNormalization()
    ) return false;

    final class CheckIsNormalizedVisitor extends SubstituteVisitor implements AllExpressionVisitor.Functor {
      CheckIsNormalizedVisitor() { super(); setPrePostFunction(this);}

      public void visit(FunctionCall funccall) throws XQueryException {
        if(funccall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
          // no nesting of xmlquery:
          return;
        } else super.visit(funccall);
      }

      public void fPre(Expression expr) throws AbortException, XQueryException {
        if (expr.getExpressionKind()==Expression.VAR_NAME) {
          VarDecl vardecl = ((VarName)expr).getVariableDeclaration();
          assert vardecl!=null;
          if( (!(vardecl.isFor() || vardecl.isQuantified()) ||
              !isBaseCollection(vardecl.getExpression()))
             )
          throw AbortException.Singleton;
        }
        else if(expr.getExpressionKind()==Expression.FUNCTION_CALL) {
          if (checkNormalizedFlag) {
            if (expr.getTryNormalization()) throw AbortException.Singleton;
          }

          FunctionCall currFc = (FunctionCall) expr;
          if (currFc.isBuiltInFunction()) return;
          FunctionDecl[] fdecls = currFc.getFunctionDeclarations();
          assert(fdecls.length==1);
          if (!fdecls[0].isExternal()) throw AbortException.Singleton;
        }
        else if (expr.getExpressionKind()==Expression.PATH_EXPR)
          throw AbortException.Singleton;
        else if (expr.getExpressionKind()==Expression.CONTEXT_ITEM_EXPR)
          throw AbortException.Singleton;

      }

      public void fPost(Expression expr) {
      }


    }

    CheckIsNormalizedVisitor checkIsNormalized = new CheckIsNormalizedVisitor();
    try {
      expr.accept(checkIsNormalized);
    } catch (AbortException wrongTryNormFlag) {
      return false;
    }
    return true;
  }

  /**
   * Clears the normalization context of every constructor and function call in the subtree,
   * bottom-up in fPost.
   */
  static void clearNodeIds(Expression expr) throws XQueryException {

    expr.accept(new AllExpressionVisitor(new AllExpressionVisitor.Functor() {

      public void fPost(Expression expr) throws AbortException {
        switch(expr.getExpressionKind()){
          case Expression.COMP_ATTR_CONSTRUCTOR:
          case Expression.COMP_COMMENT_CONSTRUCTOR:
          case Expression.COMP_DOC_CONSTRUCTOR:
          case Expression.COMP_ELEM_CONSTRUCTOR:
          case Expression.COMP_TEXT_CONSTRUCTOR:
          case Expression.COMP_PI_CONSTRUCTOR:
          case Expression.DIR_ELEM_CONSTRUCTOR:
          case Expression.FUNCTION_CALL:
            expr.setNormalizationContext(null);
            break;
          default:
            break;
        }
      }

      public void fPre(Expression expr) {
      }

    }));
  }

  /**
   * Pairs the keys of the two expressions' ExprId contexts in order and maps each reset key
   * variable's name to the declaration of a differing key variable. Returns null when there is no
   * key context, and a context restored to defaults when no pair differs. Both key lists must be
   * equally long.
   */
  static VariableContext buildRenameVarContext(Expression keyVarExpr, Expression resetVarExpr) throws XQueryException {

    boolean didNotUseStructValKey=true;
    ExprId keyExprId = (ExprId)keyVarExpr.getNormalizationContext();
    ExprId resetExprId = (ExprId)resetVarExpr.getNormalizationContext();
    if (keyExprId==null) {
      assert resetExprId==null;
      return null;
    }
    VariableContext varContext = new VariableContext();
    varContext.beginVariableScope();
    LinkedList keyKeys = keyExprId.getKeys();
    LinkedList resetKeys = resetExprId.getKeys();
    assert keyKeys != null && resetKeys != null && keyKeys.size() == resetKeys.size();
    Iterator keyIter = keyKeys.iterator();
    Iterator resetIter = resetKeys.iterator();
    while (keyIter.hasNext()) {
      Expression keyKey = (Expression)keyIter.next();
      Expression resetKey = (Expression)resetIter.next();
      VarName keyVar = AssignExprId.extractKeyValVarName(keyKey);
      VarName resetVar = AssignExprId.extractKeyValVarName(resetKey);
      assert (keyVar==null && resetVar==null) || (keyVar!=null && resetVar!=null);
      if (keyVar!=null && !keyVar.equalsExpression(resetVar)){
        assert(resetVar.getVariableDeclaration()!=null);
        varContext.addVariable(resetVar.getName(), keyVar.getVariableDeclaration());
        didNotUseStructValKey = false;
      }
    }
    if (didNotUseStructValKey) {
      varContext.restoreDefaults();
    }
    return varContext;
  }

  /**
   * False at the first VarDecl whose name value key has already been seen anywhere in the tree,
   * scopes ignored.
   */
  static boolean varNamesAreUnique(Expression expr) throws XQueryException {

    final class VarNamesAreUniqueVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor {
      HashMap vars = new HashMap();

      public VarNamesAreUniqueVisitor(){
        super();
        setPrePostFunction(this);
      }

      public void fPre(Expression expr) throws XQueryException {
        if (expr.getExpressionKind()==Expression.VAR_DECL){
          if (
            vars.containsKey(((VarDecl)expr).getName().getValueKey())
          ) {
            throw AbortException.Singleton;
          }
          vars.put(((VarDecl)expr).getName().getValueKey(),null);
        }
      }

      public void fPost(Expression expr) throws XQueryException {
      }

    }

    VarNamesAreUniqueVisitor varNamesAreUniqueVisitor = new VarNamesAreUniqueVisitor();
    try {
      expr.accept(varNamesAreUniqueVisitor);
    } catch (AbortException duplicateVarName) {
      return false;
    }
    return true;
  }

  /**
   * Delegates to an FnDoc built on the given static context.
   */
  public Expression fnDoc(StaticContext np, FunctionCall funccall) throws XQueryException {
    FnDoc fnDocOps = new FnDoc(np);
    return fnDocOps.normalizeFnDoc(funccall);
  }

  /**
   * Replaces the xmlquery FLWOR's return expression with the DenormalizeVisitor's result for it.
   */
  public void denormalizeXMLQueryArg(ExtractorSession session, Expression expr) throws XQueryException {
    assert isFunctionCall(expr,SqlConstants.QN_XMLQUERY);

    Expression oldExpr = ((FLWORExpr) ((FunctionCall) expr).getArguments().get(0)).getReturnExpression();

    Expression newExpr = new DenormalizeVisitor(this, session).denormalize(oldExpr);

    ((FLWORExpr) ((FunctionCall) expr).getArguments().get(0)).setReturnExpression(newExpr);
  }

  /**
   * Decides from the parent whether expr's value gets atomized. Arithmetic, cast, order spec,
   * unary and non-element constructors always atomize; element constructors only their name;
   * comparisons unless node comparisons; data() always. Other calls atomize when the parameter's
   * declared item type is atomic. Sequences, FLWOR returns, xmlquery calls and if branches defer
   * to their own parent, and with bTypeCheck each such parent's type is cleared.
   */
  public static boolean willBeAtomized(Expression expr, boolean bTypeCheck) throws XQueryException {
    assert expr != null;
    Expression parent = expr.getParent();
    if(parent==null) return false;
    boolean r = false;
    switch(parent.getExpressionKind()){
      case Expression.ADDITIVE_EXPR:
      case Expression.CAST_EXPR:
      case Expression.MULTIPLICATIVE_EXPR:
      case Expression.ORDER_SPEC:
      case Expression.UNARY_EXPR:
        r = true;
        break;
      case Expression.ATTRIBUTE_VALUE:
      case Expression.COMP_ATTR_CONSTRUCTOR:
      case Expression.COMP_COMMENT_CONSTRUCTOR:
      case Expression.COMP_TEXT_CONSTRUCTOR:
      case Expression.COMP_PI_CONSTRUCTOR:
      case Expression.DIR_COMMENT_CONSTRUCTOR:
      case Expression.DIR_PI_CONSTRUCTOR:
        r = true;
        break;
      case Expression.COMP_ELEM_CONSTRUCTOR:
        r = ((CompElemConstructor)parent).getName()==expr;
        break;
      case Expression.COMPARISON_EXPR:
        r = !((ComparisonExpr)parent).isNodeComparison();
        break;
      case Expression.DIR_ELEM_CONSTRUCTOR:
        r = ((DirElemConstructor)parent).getName()==expr;
        ((DirElemConstructor)parent).getAttributes();
        break;
      case Expression.EXPR:
        r = willBeAtomized(parent, bTypeCheck);
        if (r && bTypeCheck) {
          parent.setXQType(null);
        }
        break;
      case Expression.FLWOR_EXPR:
        if (((FLWORExpr) parent).getReturnExpression()==expr) {
          r = willBeAtomized(parent, bTypeCheck);
          if (r && bTypeCheck) parent.setXQType(null);
        }
        break;
      case Expression.FUNCTION_CALL:
        if(isFunctionCall(parent, SqlConstants.QN_XMLQUERY)) {
          r = willBeAtomized(parent, bTypeCheck);
          if (r && bTypeCheck) parent.setXQType(null);
          break;
        }
        FunctionCall parentFuncCall = (FunctionCall)parent;
        if (parentFuncCall.getBuiltInFunction()==BuiltInFunctions.FN_DATA) {
          return true;
        }
        // The argument's position selects the parameter whose declared type decides; a call with
        // no declarations gives false.
        int argPos = parentFuncCall.getArguments().indexOf(expr);
        assert argPos!=-1;
        FunctionDecl[] fDecl = parentFuncCall.getFunctionDeclarations();
        if (fDecl==null) {
          r = false;
          break;
        }
        r = ((Param)fDecl[0].getParameters().get(argPos)).getTypeDeclaration().getItemType().getExpressionKind()==Expression.ATOMIC_TYPE;
        break;
      case Expression.IF_EXPR:
        if (((IfExpr) parent).getIfExpression()!=expr) {
          r = willBeAtomized(parent, bTypeCheck);
          if (r && bTypeCheck) parent.setXQType(null);
        }
        break;
      default:
        break;
    }
    return r;
  }

  /**
   * The context item check bound to this util as its parent normalizer.
   */
  class CheckContextItem extends com.ellefen.xquery.extractor.normalize.CheckContextItem {
    /**
     * Binds the shared context-item check to this helper as its normalizer.
     */
    CheckContextItem(Expression toBeContextualized, List blockingVarNames) {
      super(NormalizeVisitorUtil.this, toBeContextualized, blockingVarNames);
    }
  }

}
