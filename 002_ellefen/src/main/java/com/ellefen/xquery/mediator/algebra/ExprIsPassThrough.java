/*
 * Decides whether a user-defined function can be treated as pass-through, and records the outcome
 * in a map shared across calls and keyed by FunctionDecl. The static isPassThrough first requires
 * the body type to be atomic with quantifier '?' or '1'. It then runs a fresh private visitor over
 * the body; the visitor throws AbortException on the first disallowed construct, and on success it
 * puts a PassThroughInfo for the function into the map. If that info is marked as an SQL adaptor
 * extension, the body must also be supported by the single configured SQL adaptor, or the map
 * entry is removed again. The small static helpers pick between "atomic with quantifier at most
 * one" and "atomic with any quantifier" for the visitor's checks.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Check if an expression is a pass-through expr.
 * A pass-through expr has only atomic type params as input and a result that contains only atomic type values.
 */
public class ExprIsPassThrough
{
  /**
   * Check that a function is a pass-through function.
   * The function must be a user defined function that is not a SQL adaptor extension.
   * @param f The function to test.
   * @param allPassThroughFunctionDecl All functions that are already known to be a pass-through functions. 
   * @param algebraPrepContext
   * @return TRUE if the function is a passthrough function, false otherwise.
   */
  public static boolean isPassThrough(FunctionDecl f, java.util.Map allPassThroughFunctionDecl, AlgebraPrepareContext algebraPrepContext) throws XQueryException
  {
    // The function must not already be in the map, because the visitor puts it there and asserts
    // that no earlier entry was replaced.
    assert f != null;
    assert f.isUserDefined();
    assert !f.isSQLAdaptorExtension();
    assert !f.isExternal();
    assert !f.isUpdating();
    assert f.getBody() != null;
    assert allPassThroughFunctionDecl != null;
    assert !allPassThroughFunctionDecl.containsKey(f);
    assert algebraPrepContext != null;
    assert algebraPrepContext.getTypeVisitor() != null;
    
    // Starts false so that a return type failing the quantifier check returns false without
    // walking the body or touching the map.
    boolean isPassThrough = false;
    
    Expression functionBody = f.getBody();
    // The return type of pass-through function is restricted to types that have a quantifier '?' or '1'.
    if (ExprUtil.isAtomicQuantifierMaxOne(functionBody.getXQType()))
    {
      // A new visitor is made for each function because it keeps per-function state; when this
      // returns true the visitor has already stored the PassThroughInfo for f in the map.
      isPassThrough = (new ExprIsPassThroughVisitor()).isPassThrough(f,allPassThroughFunctionDecl);
      
      if (isPassThrough)
      {
        // This is the entry the visitor just stored, so it cannot be null here.
        PassThroughInfo ptInfo = (PassThroughInfo) allPassThroughFunctionDecl.get(f);
        assert ptInfo != null;
        
        if (ptInfo.isSqlAdapterExtension())
        {
          // Check if the function is supported by the SQL adaptor
          assert AlgebraUtil.isOneSqlAdapterConfig(algebraPrepContext);
          // The SourceId is built from the name of the one SQL adaptor configuration that the
          // assert above requires.
          SourceId sourceId = new SourceId(AlgebraUtil.getSqlAdapterConfig(algebraPrepContext).getName(), 1);

          // The function calls SQL adaptor extensions, so its whole body must be evaluable by that
          // adaptor to stay pass-through.
          if (!ExprIsSupportedBySource.isSupportedBySource(functionBody,sourceId, algebraPrepContext))
          {
            // Rejection also removes the map entry, so later callers looking up f in the map do
            // not find it; the assert checks that the removed value is the one the visitor stored.
            isPassThrough = false;
            Object removed = allPassThroughFunctionDecl.remove(f);
            assert removed == ptInfo;
          }
        }
        else
          assert ExprIsSupportedBySource.isSupportedBySource(functionBody, SourceId.SOURCEID_BUILTIN_XQUERY, algebraPrepContext);
        
        // The XQTypes of all the param should be OK (atomic quantifier '?' or '1') to use it as a pass-through function.
        if (isPassThrough && f.hasParameters())
        {
          // Impact all param
          ExprUtil.setAllParamPassThroughFunctionDecl(f, ptInfo, algebraPrepContext.getTypeVisitor());
        }
      }
    }
    
    // True only if the return type, the body walk, every-parameter-used check and, for SQL adaptor
    // extensions, the source support check all succeeded.
    return isPassThrough;
  }
  
  /**
   * Collects the Param objects whose declared type is not atomic, in declaration order; returns an
   * empty list when every parameter is atomic. The function must have parameters.
   */
  public static List getAllNonAtomicParam(FunctionDecl fDecl)
  {
    assert fDecl != null;
    assert fDecl.hasParameters();
    
    List nonAtomicParamList = new ArrayList();
    for(ExpressionIterator i = fDecl.getParameters().iterator(); i.hasNext(); )
    {
      Param param = (Param)i.next();
      if (!param.getXQType().isAtomicType())
        nonAtomicParamList.add(param);
    }
    
    return nonAtomicParamList;
  }
  
  /**
   * With allowMaxQuantifierOnly true the type must be atomic with quantifier '?' or '1'; with
   * false any atomic type passes, so xs:integer* passes only in the second mode. The none type is
   * accepted in both modes.
   */
  private static boolean isAtomic(XQType xqType, boolean allowMaxQuantifierOnly)
  {
    assert xqType != null;
    
    boolean r;
    if (allowMaxQuantifierOnly)
      r = (ExprUtil.isAtomicQuantifierMaxOne(xqType) || xqType.isNone());
    else
      r = (xqType.isAtomicType() || xqType.isNone());
    
    return r;
  }

  /**
   * Argument and parameter counts must match; the work is delegated to ExprUtil in the strict or
   * loose mode chosen by the flag.
   */
  private static boolean isAllAtomicParam(FunctionCall fc, FunctionDecl fDecl, boolean allowMaxQuantifierOnly)
  {
    assert fc != null;
    assert fDecl != null;
    assert ExprUtil.getFunctionDecl(fc) == fDecl;
    assert fc.hasArguments();
    assert fDecl.hasParameters();
    assert fc.nrOfArguments() == fDecl.nrOfParameters();
    
    boolean r;
    if (allowMaxQuantifierOnly)
      r = ExprUtil.isAllAtomicParamMaxOne(fc,fDecl);     // All parameters should be atomic type with quantifier '?' or '1'
    else
      r = ExprUtil.isAllAtomicParam(fc,fDecl);           // All parameter should be atomic type (with any quantifiers)

      return r;
  }

  /**
   * Both operands are tested with the same mode, and both must pass; a single non-atomic side
   * rejects the expression.
   */
  private static boolean isAllAtomic(LeftRightHandSideExpression expr, boolean allowMaxQuantifierOnly)
  {
    assert expr != null;
    assert expr.getLeftHandSide().getXQType() != null;
    assert expr.getRightHandSide().getXQType() != null;
    
    XQType leftHandXQType = expr.getLeftHandSide().getXQType();
    XQType rightHandXQType = expr.getRightHandSide().getXQType();
    
    return isAtomic(leftHandXQType,allowMaxQuantifierOnly) && isAtomic(rightHandXQType,allowMaxQuantifierOnly);
  }

  /**
   * Walks a function body and rejects it by throwing AbortException.Singleton from the visit
   * method of any construct that is not allowed; isPassThrough catches it and turns it into false.
   * Constructs accepted here usually call super.visit so their children are checked too.
   */
  private static class ExprIsPassThroughVisitor extends AllExpressionVisitor
  {
    /**
     * The function being analysed; a call to it from inside its own body is accepted without the
     * pass-through check.
     */
    private FunctionDecl functionDecl;
    /**
     * Shared map from FunctionDecl to PassThroughInfo; it is read to classify callees and written
     * once on success.
     */
    private java.util.Map allPassThroughFunctionDecl;
    private boolean isPassThrough;
    /**
     * Becomes true once the body calls an SQL adaptor extension, or a user function whose stored
     * info is marked as one; nothing sets it back to false during a walk.
     */
    private boolean isSqlAdapterExtension;
    // Specifies if all parameters are atomic with a quantifier of '?' or '1'.
    private boolean isAllAtomicParamMaxOne;
    // Names of the params that are really used in the function body.
    private java.util.Set allUsedParameters;
    // All pass through function from the mediator that are called.
    private java.util.Set allPassThroughFunctionDeclCalled;
    // List of all VarDecl needed for the current context function declaration.
    private java.util.Set allPrologVarDecl;   
    /**
     * Kept so the walk starts at the body rather than at the declaration.
     */
    private Expression body;
    // TRUE when not all params are atomic with quantifier '?' or '1'; types are then restricted to quantifier '?' or '1'.
    private boolean isQuantifierMaxOne;
    
    /**
     * Resets all per-walk state, walks the body, then requires every declared parameter to be
     * referenced. For example, with parameters $a and $b and a body using only $a,
     * allUsedParameters has size 1 against 2 and the result is false.
     */
    private boolean isPassThrough(FunctionDecl f, java.util.Map allPassThroughFunctionDecl)  throws XQueryException 
    {
      assert f != null;
      assert f.isUserDefined();
      assert f.getBody() != null;
      assert f.isUserDefined() && !f.isSQLAdaptorExtension() && !f.isExternal();
      assert allPassThroughFunctionDecl != null;
      assert !allPassThroughFunctionDecl.containsKey(f);
      
      this.functionDecl = f;
      this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;
      
      this.isPassThrough = true;
      this.isSqlAdapterExtension = false;
      // A function without parameters counts as having only atomic max-one parameters.
      this.isAllAtomicParamMaxOne = !f.hasParameters() || ExprUtil.isAllAtomicParamMaxOne(f);
      this.allUsedParameters = new java.util.HashSet();
      this.setPrePostFunction(new HasMediatorEvaluateFunctor());
      this.allPassThroughFunctionDeclCalled = new java.util.HashSet();
      this.allPrologVarDecl = new java.util.HashSet();
      this.body = f.getBody();
      // When the parameters are not all atomic max-one, the checks inside the body are tightened
      // to quantifier '?' or '1'; otherwise any atomic quantifier is allowed.
      this.isQuantifierMaxOne = !this.isAllAtomicParamMaxOne;
      
      try
      {
        // The first AbortException stops the whole walk, so later nodes are not visited or
        // recorded.
        this.body.accept(this);
      }
      catch(AbortException e)
      {
        this.isPassThrough = false;
      }
      
      if (this.isPassThrough && this.functionDecl.hasParameters())
      {
        // Parameters are stored by local name, so several references to one parameter count once
        // and the size cannot exceed the parameter count.
        assert this.allUsedParameters.size() <= this.functionDecl.getParameters().size();
        if (this.allUsedParameters.size() != this.functionDecl.getParameters().size())
          this.isPassThrough = false;
      }
      
      if (this.isPassThrough)
      {
        // The stored info carries the extension flag, the pass-through functions called and the
        // external prolog variables used, for the later steps in the static isPassThrough.
        PassThroughInfo ptInfo = new PassThroughInfo(this.isSqlAdapterExtension, this.allPassThroughFunctionDeclCalled, this.allPrologVarDecl);
        Object removed = this.allPassThroughFunctionDecl.put(f,ptInfo);
        assert removed == null;
      }
      
      return this.isPassThrough;
    }
    
    public final void visit(AndExpr e) throws XQueryException 
    {
      // Rejects an and-expression unless its parent is an or or and expression or it is the test
      // clause of an if; both operands must also pass the atomic check.
      Expression parent = e.getParent();
      
      // Only allowed below specific parent kinds or as the test clause of an if expression.
       if (parent.getExpressionKind() != Expression.OR_EXPR &&
           parent.getExpressionKind() != Expression.AND_EXPR &&
           !ExprUtil.isTestClauseIfExpr(e))
         throw AbortException.Singleton;
      
      if (!ExprIsPassThrough.isAllAtomic(e,this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e);
    }
              
    public final void visit(AxisStep as) throws XQueryException 
    { 
       throw AbortException.Singleton;
    }
    
    public final void visit(CaseClause e) throws XQueryException 
    { 
      // The case return value and, if present, the case variable must both be atomic in the
      // current mode.
      if (!ExprIsPassThrough.isAtomic(e.getReturnExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      VarName varName = e.getVarName();
      if (varName != null)
      {
        if (!ExprIsPassThrough.isAtomic(varName.getXQType(),this.isQuantifierMaxOne))
          throw AbortException.Singleton;
      }
      
      super.visit(e);
    }
        
    public final void visit(CastExpr e) throws XQueryException 
    { 
      // Only the operand is checked here; the cast result is asserted atomic max-one.
      if (!ExprIsPassThrough.isAtomic(e.getExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
            
      assert ExprUtil.isAtomicQuantifierMaxOne(e.getXQType());
      
      super.visit(e);
    }
    
    public final void visit(CastableExpr e) throws XQueryException 
    { 
      if (!ExprIsPassThrough.isAtomic(e.getExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;

      assert ExprUtil.isAtomicQuantifierMaxOne(e.getXQType());
      
      super.visit(e);
    }
    
    public final void visit(CompAttrConstructor cac) throws XQueryException 
    { 
      throw AbortException.Singleton;
    }
    
    public final void visit(ComparisonExpr e) throws XQueryException 
    {
      // Node comparisons are rejected, general comparisons need atomic operands in the current
      // mode, and any other comparison goes straight to its children.
      if(e.isNodeComparison())
      {
        throw AbortException.Singleton;
      }
      else if(e.isGeneralComparison())
      {
        if (!ExprIsPassThrough.isAllAtomic(e,this.isQuantifierMaxOne))
          throw AbortException.Singleton;
      }
      
      super.visit(e);
    }
    
    public final void visit(CompCommentConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(CompDocConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(CompElemConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(CompNCName name) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(CompPIConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;      
    }
    
    public final void visit(CompTextConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(ConstructionDecl e) throws XQueryException 
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(ContextItemExpr cie) throws XQueryException 
    {
      // The context item cannot be used in a pass-through function.
      throw AbortException.Singleton;
    }
    
    public final void visit(DeleteExpr e) throws XQueryException 
    {
      assert false;
    }
    
    public final void visit(DirCommentConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(DirElemConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(DirPIConstructor constructor) throws XQueryException
    {
      throw AbortException.Singleton;
    }
    
    /**
     * An empty-typed expression is accepted without visiting its children. A non-empty one is
     * rejected in strict mode and otherwise accepted only if it is a sequence of literals; this
     * method does not call super.visit.
     */
    public final void visit(Expr e) throws XQueryException 
    { 
      if (e.getXQType().isEmpty())
        return;
      
      // A non-empty expression is only allowed as a sequence of literals when more than one item is allowed.
      if (this.isQuantifierMaxOne || !ExprUtil.isSequenceOfLiterals(e))
        throw AbortException.Singleton;
    }
    
    public final void visit(FilterExpr e) throws XQueryException 
    { 
      // The filtered expression must be atomic; the result is asserted atomic max-one after the
      // children have been visited.
      if (!ExprIsPassThrough.isAtomic(e.getExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e);
      
      assert ExprUtil.isAtomicQuantifierMaxOne(e.getXQType());
    }
    
    public final void visit(FLWORExpr e) throws XQueryException 
    { 
      assert this.isPassThrough;
      
      // Where and order by clauses are rejected outright, and the FLWOR result must be atomic in
      // the current mode.
      if (e.hasWhereClause())
        throw AbortException.Singleton;
      
      if (e.hasOrderByClause()) 
        throw AbortException.Singleton;
      
      if (!ExprIsPassThrough.isAtomic(e.getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(FunctionCall fc) throws XQueryException 
    {
      assert this.isPassThrough;
      
      // Calls are split in two: user functions that are not SQL adaptor extensions, and everything
      // else.
      FunctionDecl calledFunctionDecl = ExprUtil.getFunctionDecl(fc);
      
      if (calledFunctionDecl.isUserDefined() && !calledFunctionDecl.isSQLAdaptorExtension())
      {
        // A recursive call to the function under analysis is accepted; any other user function
        // must already be pass-through.
        if (calledFunctionDecl != this.functionDecl)
        {
          if (!calledFunctionDecl.isPassThrough())
            throw AbortException.Singleton;
        }
        
        // The extension flag spreads from callees: if g has stored info marked as an SQL adaptor
        // extension and this body calls g, this function is marked as one too.
        if (!this.isSqlAdapterExtension)
        {
          PassThroughInfo ptInfo = (PassThroughInfo) this.allPassThroughFunctionDecl.get(calledFunctionDecl);
          if (ptInfo != null && ptInfo.isSqlAdapterExtension())
            this.isSqlAdapterExtension = true;
        }
        
        if (calledFunctionDecl.isPassThrough())
          this.allPassThroughFunctionDeclCalled.add(calledFunctionDecl);
      }
      else
      {
        // Other callees must be built-in, SQL adaptor extension or constructor functions, with
        // result and, where needed, argument types that pass the atomic checks.
        if (!this.isAllowed(fc) || !this.isAllXQTypeAllowed(fc,calledFunctionDecl))
          throw AbortException.Singleton;
        
        if (!this.isSqlAdapterExtension && fc.isSQLAdaptorExtension())
          this.isSqlAdapterExtension = true;
      }

      super.visit(fc);
    }
    
    public final void visit(IfExpr e) throws XQueryException 
    {
      // Only a bare variable used as the condition is type-checked here; other conditions are
      // checked by their own visit methods, such as the one for and-expressions.
      Expression ifExpression = e.getIfExpression();
      if (ifExpression.getExpressionKind() == Expression.VAR_NAME)
        if (!ExprIsPassThrough.isAtomic(ifExpression.getXQType(), this.isQuantifierMaxOne))
          throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(InsertExpr e) throws XQueryException 
    {
      assert false;
    }
    
    public final void visit(InstanceofExpr e) throws XQueryException 
    {
      if (!ExprIsPassThrough.isAtomic(e.getExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(IntersectExceptExpr e) throws XQueryException 
    { 
       throw AbortException.Singleton;
    }
    
    public final void visit(OrExpr e) throws XQueryException 
    { 
      if (!ExprIsPassThrough.isAllAtomic(e,this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(PathExpr pe) throws XQueryException 
    { 
      throw AbortException.Singleton;
    }

    // Quantified expressions are not supported in pass-through functions.
    public final void visit(QuantifiedExpr e) throws XQueryException 
    { 
      throw AbortException.Singleton;
    }

    public final void visit(RangeExpr e) throws XQueryException 
    { 
      // Accepted only in the looser mode, where results of more than one item are allowed.
      if (this.isQuantifierMaxOne)
        // A range can return more than one item.
        throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(RenameExpr e) throws XQueryException 
    { 
      if (this.isQuantifierMaxOne)
        throw AbortException.Singleton;
      
      super.visit(e);
    }
    
    public final void visit(ReplaceExpr e) throws XQueryException 
    {
      assert false; // Replace is not allowed in pass-through functions.
    }
    
    public final void visit(TypeswitchExpr e) throws XQueryException 
    {
      // The operand, the default return value and the default variable, if there is one, must all
      // be atomic in the current mode.
      if (!ExprIsPassThrough.isAtomic(e.getTypeswitchExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      if (!ExprIsPassThrough.isAtomic(e.getDefaultReturnExpression().getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      VarName varName = e.getDefaultVarName();
      if (varName != null && !ExprIsPassThrough.isAtomic(varName.getXQType(),this.isQuantifierMaxOne))
        throw AbortException.Singleton;
      
      super.visit(e); 
    }

    public final void visit(TransformExpr e) throws XQueryException 
    { 
      throw AbortException.Singleton;
    }
    
    public final void visit(TreatExpr e) throws XQueryException 
    { 
      // Unlike most checks, a treat expression must be atomic max-one on both its operand and its
      // result, whatever the current mode.
      if (!ExprUtil.isAtomicQuantifierMaxOne(e.getExpression().getXQType()))
        throw AbortException.Singleton;
      
      if (!ExprUtil.isAtomicQuantifierMaxOne(e.getXQType()))
        throw AbortException.Singleton;

      super.visit(e); 
    }
        
    public final void visit(ValidateExpr e) throws XQueryException 
    { 
      throw AbortException.Singleton;
    }
    
    public final void visit(VarDecl varDecl) throws XQueryException 
    { 
      assert varDecl.getType() != VarDecl.TRANSFORM;
      
      // Positional variables are rejected, so a for clause with an "at" variable makes the
      // function non-pass-through.
      if (varDecl.getType() == VarDecl.POSITIONAL)
        throw AbortException.Singleton;
      
      super.visit(varDecl); 
    }

    public final void visit(VarName v) throws XQueryException 
    {
      // A variable whose direct parent is the function declaration itself is rejected.
      if (v.getParent() == this.functionDecl)
        // The function body may not be a variable reference directly.
        throw AbortException.Singleton;
      
      VarDecl varDecl = v.getVariableDeclaration();
      // Prolog variables must be external and atomic max-one; each accepted one is recorded for
      // the PassThroughInfo.
      if (varDecl.isProlog())
      {
        if (!varDecl.isExternal())
          throw AbortException.Singleton;
        
        // External prolog variables must be atomic with quantifier '?' or '1'.
        if (!ExprUtil.isAtomicQuantifierMaxOne(v.getXQType()))
          throw AbortException.Singleton;
        
        this.allPrologVarDecl.add(varDecl);
      }
      
      // Parameter uses are recorded by local name for the every-parameter-used check in
      // isPassThrough; this method does not call super.visit.
      if (varDecl.isParam())
        this.allUsedParameters.add(v.getName().getLocalPart());
    }
       
    // Union Expr is not allowed with function pass-through.
    public final void visit(UnionExpr ue) throws XQueryException 
    {
      throw AbortException.Singleton;
    }
    
    public final void visit(WindowClause e) throws XQueryException 
    { 
       throw AbortException.Singleton;
    }

    // Only built-in functions, SQL adaptor extensions and constructor functions are allowed.
    private boolean isAllowed(FunctionCall fc)
    {
      assert fc != null;
      
      // True for built-in, SQL adaptor extension or constructor function calls; false for any
      // other kind.
      boolean r = false;
      if (fc.isBuiltInFunction() || fc.isSQLAdaptorExtension() || fc.isConstructorFunction())
        r = true;
      
      return r;
    }

    /**
     * The call result must pass the atomic check in the current mode. When the analysed function's
     * parameters are not all atomic max-one, a callee with parameters must also have all its
     * arguments pass the matching atomic check.
     */
    private boolean isAllXQTypeAllowed(FunctionCall fc, FunctionDecl fcFunctionDecl)
    {
      assert fc != null;
      assert fc.getXQType() != null;
      assert fcFunctionDecl != null;
      assert ExprUtil.getFunctionDecl(fc) == fcFunctionDecl;
      assert !fcFunctionDecl.isUserDefined() || fcFunctionDecl.isSQLAdaptorExtension();
      
      boolean r = true;
      if (!ExprIsPassThrough.isAtomic(fc.getXQType(),this.isQuantifierMaxOne))
        r = false;
      
      else if (!this.isAllAtomicParamMaxOne && fcFunctionDecl.hasParameters() &&
          !ExprIsPassThrough.isAllAtomicParam(fc,fcFunctionDecl,this.isQuantifierMaxOne))
        r = false;

      return r;      
    }
    
    private class HasMediatorEvaluateFunctor extends DefaultFunctor
    {
      public void fPre(Expression expr)  throws XQueryException 
      {
        if (expr.hasMediatorEvaluatePragma())
          throw AbortException.Singleton;
      }
    }  
  }
}
