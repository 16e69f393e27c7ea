package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 *
 * This class implements a DirPIConstructor Expression.
 */
public class DirPIConstructor extends RequiredCharacters {
  
  /**
   * Constructor for DirPIConstructor.
   */
   public DirPIConstructor(String target, String characters) {
    // The characters go to the superclass first. The target must be non-null, enforced by
    // assertion only.
    super(characters);
    setTarget(target);
  }
  
  /**
   * Returns the target of this DirPIConstructor object.
   * @return - The target of this DirPIConstructor object.
   */
  public String getTarget() {
    return target;
  }
  
  /**
   * Sets the target of this DirPIConstructor object to be equal to the passed in target string.
   * @param target - The new target.
   */
  public void setTarget(String target) {
    assert target != null;
    this.target = target;
  }
  
  public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
    expressionVisitor.visit(this);
  }
  
  public int getExpressionKind() {
    return Expression.DIR_PI_CONSTRUCTOR;
  }

  /**
   * Clones the expression.
   */
  public Expression _cloneExpression(CloneContext cloneCtx) throws XQueryException {
    // Both strings are reused as they are; there are no child expressions to clone.
    DirPIConstructor cloneDirPIConstructor = new DirPIConstructor(target, getCharacters());
    cloneCommonExpressionProperties(cloneCtx, this, cloneDirPIConstructor);
    return cloneDirPIConstructor;
  }
  
  private String target;
}
