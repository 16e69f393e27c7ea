/*
 * Models a function declaration in the expression tree: its name, an optional original name,
 * parameters kept in the inherited expression list, an optional result type, a body and several
 * flags. Constructors that take a body mark the declaration non-external, while the others leave
 * the default external flag set and no body. Setters for tree-owned properties report the old and
 * new value to expressionPropertyChanged before assigning. createFunctionCall looks up the
 * overloads for this name and argument count in the static context and binds them to a new
 * FunctionCall. Cloning copies each part through the clone context and brackets the work with the
 * unique-variable-name visitors when that context is present.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

public class FunctionDecl extends OptionalExpressionList
{
  /**
   * Loads a class by name; a ClassNotFoundException is rethrown as a NoClassDefFoundError that
   * keeps the original exception as its cause.
   */
  static Class class$ (String s) {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  /**
   * Type codes for the type field; setType asserts that only these two values are stored.
   */
  public static final int BUILT_IN                  = 0;
  public static final int USER_DEFINED              = 1;
  
  /**
   * Namespace URI prefix that isNative checks for on external user-defined functions.
   */
  public static final String NATIVE_URI_PREFIX      = "ddtekjava:";

  private int type;
  private QName name;                         // function name (incl prefix and uri)
  private QName originalName;
  private SequenceType resultType;            // result type (optional) 
  private Expression body;
  /**
   * Stays true for constructors without a body; only the constructors that take a body clear it.
   */
  private boolean external                  = true ;  // external (default is true)
  private boolean recursive                 = false;
  /**
   * Cache for isSQLAdaptorExtension: null means not yet computed; otherwise it holds Boolean.TRUE
   * or Boolean.FALSE.
   */
  private Boolean isSQLAdaptorExtension     = null;
  private boolean updatingFunction          = false;
  private boolean isPassThrough;
  private Set functionDependencies;
  
  /**
   * The array must be non-null and hold at least one element, because the call's name is a clone
   * of the first declaration's name. Every declaration is attached, so later stages can pick among
   * overloads of that name.
   */
  public static FunctionCall createFunctionCall(FunctionDecl[] functionDecls,
                                                ExpressionList actuals) {
    assert functionDecls != null;
    QName name = functionDecls[0].getName().cloneQName();
    FunctionCall result = new FunctionCall(name, actuals);
    result.setFunctionDeclarations(functionDecls);
    return result;
  }
  
  public FunctionDecl(QName name) {
    this(name, (SequenceType)null);
  }
  
  public FunctionDecl(QName name, SequenceType resultType) {
    this(name, (ExpressionList)null, resultType);
  }
  
  public FunctionDecl(QName name, ExpressionList formals) {
    this(name, formals, (SequenceType)null);
  }
  
  public FunctionDecl(QName name,
                      ExpressionList formals,
                      SequenceType resultType) {
    // No body is given here, so external keeps its default of true and setBody's assertion does
    // not apply.
    this.setType(FunctionDecl.USER_DEFINED);
    this.setName(name);
    this.setParameters(formals);
    this.setResultType(resultType);
  }
  
  public FunctionDecl(QName name, Expression functionBody) {
    this(name, (ExpressionList)null, functionBody);
  }
  
  public FunctionDecl(QName name, ExpressionList formals, Expression functionBody) {
    this(name, formals, (SequenceType)null, functionBody);
  }
  
  public FunctionDecl(QName name, SequenceType resultType, Expression functionBody) {
    this(name, (ExpressionList)null, resultType, functionBody);
  }
  
  public FunctionDecl(QName name, ExpressionList formals, SequenceType resultType, Expression functionBody) {
    this.setType(FunctionDecl.USER_DEFINED);
    // External must be cleared before setBody, whose assertion accepts a null body only while the
    // declaration is external.
    this.setExternal(false);
    
    this.setName(name);
    this.setParameters(formals);
    this.setResultType(resultType);
    this.setBody(functionBody);
  }
  
  public int getType() {
    return type;
  }
  
  public String getTypeAsString() {
    switch (this.getType()) {
    case BUILT_IN : return "built-in";
    case USER_DEFINED : return "user-defined";
    // Reached only if type bypassed setType's assertion; with assertions disabled this returns a
    // placeholder label.
    default : assert false; return "UnknownType";
    }
  }
  
  public void setType(int type) {
    assert (type == FunctionDecl.BUILT_IN || type == FunctionDecl.USER_DEFINED);
    this.type = type;
  }
  
  public boolean isBuiltIn() {
    return this.type == FunctionDecl.BUILT_IN;
  }
  
  public boolean isUserDefined() {
    return this.type == FunctionDecl.USER_DEFINED;
  }
  
  public QName getName() {
    return name;
  }
  
  public void setName(QName newName) {
    assert newName != null;
    // The property-change hook receives both the old and the new name, so it must run before the
    // field is overwritten.
    expressionPropertyChanged(name, newName);
    name = newName;
  }
  
  public QName getOriginalName() {
    // Falls back to the current name when no original name has been recorded.
    return (originalName == null) ?
      name :
      originalName;
  }
  
  public void setOriginalName(QName newOriginalName) {
    expressionPropertyChanged(originalName, newOriginalName);
    originalName = newOriginalName;
  }
  
  public SequenceType getResultType() {
    return resultType;
  }
  
  public boolean hasResultType() {
    return resultType != null;
  }
  
  public void setResultType(SequenceType resultType) {
    expressionPropertyChanged(this.resultType, resultType);
    this.resultType = resultType;
  }
  
  public Expression getBody() {
    return body;
  }
  
  public void setBody(Expression body) {
    assert body != null || this.isExternal();
    expressionPropertyChanged(this.body, body);
    this.body = body;
  }
  
  public boolean isExternal() {
    return external;
  }
  
  public void setExternal(boolean external) {
    this.external = external;
  }
  
  public boolean isRecursive() {
    return recursive;
  }
  
  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }
  
  public boolean isUpdatingFunction() {
    return updatingFunction;
  }
  
  public void setUpdatingFunction(boolean updatingFunction){
    this.updatingFunction = updatingFunction;
  }
  
  public boolean isPassThrough() {
    return isPassThrough;
  }
  
  public void setPassThrough(boolean isPassThrough) {
    this.isPassThrough = isPassThrough;
  }
  
  public boolean isSQLAdaptorExtension() {
    // Computed from the namespace URI on the first call and then cached, so a later setName does
    // not change the answer.
    if(isSQLAdaptorExtension == null) {
      isSQLAdaptorExtension = (Constants.isSQLAdaptorExternalFunctionUri(name.getNamespaceURI()) ? Boolean.TRUE : Boolean.FALSE);
    }
    // Identity comparison is enough because the field only ever holds the shared Boolean constants
    // or null.
    return isSQLAdaptorExtension == Boolean.TRUE;
  }
  
  public boolean isNative() {
    // True only for an external user-defined function whose namespace URI starts with the native
    // prefix, for example "ddtekjava:pkg.Cls"; a built-in or non-external declaration with such a
    // URI is not native.
    return this.type == USER_DEFINED &&
      this.external &&
      name.getNamespaceURI().startsWith(NATIVE_URI_PREFIX);
  }
  
  public boolean hasParameters() {
    return hasExpressions();
  }
  
  public ExpressionList getParameters() {
    return getExpressionList();
  }
  
  public int nrOfParameters(){
    ExpressionList params=getParameters();
    // A missing parameter list counts as zero parameters.
    return params==null?0:params.size();
  }
    
  public void setParameters(ExpressionList formals) {
    setExpressionList(formals);
  }
  
  //
  // Function Dependencies
  //
  
  public Set getFunctionDependencies() {
    return functionDependencies;
  }
  
  public void setFunctionDependencies(Set newFunctionDependencies) {
    functionDependencies = newFunctionDependencies;
  }
  
  //
  // FunctionCall creation
  //
  
  public FunctionCall createFunctionCall(ExpressionList actuals, StaticContext staticContext) {
    // The arity comes from the actuals, with null treated as zero arguments; the lookup uses this
    // declaration's name, so every overload of that name and arity is bound, not just this
    // declaration.
    FunctionDecl[] funDecls = staticContext.getFunction(name, actuals == null ? 0 : actuals.size());
    return createFunctionCall(funDecls, actuals);
  }
  
  public void accept(ExpressionVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }
  
  public int getExpressionKind() {
    return Expression.FUNCTION_DECL;
  }
  
  public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
    if (cloneContext.uniqueVariableNameContext != null) {
      // The pre-visitor is notified with null rather than this declaration before any part is
      // cloned.
      cloneContext.uniqueVariableNameContext.preVisitor.visit((FunctionDecl)null);
    }
    
    QName         name = this.name.cloneQName(cloneContext);
    QName         originalName = this.originalName == null ? null : this.originalName.cloneQName(cloneContext);
    ExpressionList params = hasExpressions() ? this.getExpressionList().cloneExpressionList(cloneContext) : null;
    SequenceType  type = resultType==null?null:(SequenceType) resultType._cloneExpression(cloneContext);
    Expression    expr = null;
    FunctionDecl  clonedExpr;
    
    // External declarations have no body, so the clone uses the bodiless constructor; otherwise
    // the body is cloned as well.
    if (external) {
      clonedExpr = new FunctionDecl(name, params, type);
    } else {
      expr = body._cloneExpression(cloneContext);
      clonedExpr = new FunctionDecl(name, params, type, expr);
    }
    // The type is assigned directly because both constructors force USER_DEFINED, which would be
    // wrong for a built-in; the cached adaptor flag is copied as is, including null.
    clonedExpr.type                 = this.type;
    clonedExpr.setOriginalName(originalName);
    clonedExpr.recursive            = recursive;
    clonedExpr.isSQLAdaptorExtension = isSQLAdaptorExtension;
    clonedExpr.updatingFunction     = updatingFunction;
    clonedExpr.isPassThrough      = isPassThrough;
    
    cloneCommonExpressionProperties(cloneContext, this, clonedExpr);
    
    // The post-visitor is notified only after the clone is fully built and its common properties
    // are copied.
    if (cloneContext.uniqueVariableNameContext != null) {
      cloneContext.uniqueVariableNameContext.postVisitor.visit(clonedExpr);
    }
    return clonedExpr;
    
  }
}
