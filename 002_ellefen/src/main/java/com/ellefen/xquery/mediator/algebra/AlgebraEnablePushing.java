/*
 * Sets the push-allowed flag on selected XLet and XSelect operators, choosing the case by an int
 * selector. The public enable method maps the selector to one of three booleans and runs a private
 * visitor from the algebra root. The visitor resets its result, walks the tree and returns whether
 * any flag went from false to true. Each visit lets the inherited traversal run first, then tests
 * the current node.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public class AlgebraEnablePushing
{
  // *****************************************************************************
  // * Public Interface
  // *****************************************************************************
  private AlgebraEnablePushing()
  {
  }

  // Enables the push-attribute in the algebra, depending on _pushing:
  // ENABLE_SCOPESENSITIVE: on scope sensitive XLet operators
  // ENABLE_SELECT: on XSelect operators
  // ENABLE_UDF: on XLet operators whose child is an XFunction with a user-defined
  // function and which are neither loop invariant nor scope sensitive
  //
  // Returns true if at least one push-attribute was enabled.
  public static boolean enable(Algebra _algebra, int _pushing) throws XQueryException
  {
    assert _algebra != null;
    assert _algebra.getRoot() != null;
    assert _pushing == ENABLE_SCOPESENSITIVE || _pushing == ENABLE_SELECT ||
           _pushing == ENABLE_UDF;

    XOperator top = _algebra.getRoot();

    boolean enableScopeSensitive = false;
    boolean enableSelect = false;
    boolean enableUDF = false;

    switch (_pushing)
    {
      case ENABLE_SCOPESENSITIVE:
        enableScopeSensitive = true;
        break;

      case ENABLE_SELECT:
        enableSelect = true;
        break;

      case ENABLE_UDF:
        enableUDF = true;
        break;

      default:
        // With assertions off, an unknown selector such as 4 leaves all three flags false, so
        // nothing is enabled and false is returned.
        assert false;

    }

    AlgebraEnablePushingVisitor visitor = new AlgebraEnablePushingVisitor();
    return visitor.enablePushing(top, enableScopeSensitive, enableSelect, enableUDF);
  }


  // *****************************************************************************
  // * Constants
  // *****************************************************************************
  public static final int ENABLE_SCOPESENSITIVE = 1;
  /**
   * ENABLE_SELECT is 2 while DISABLE_SELECT is 1, so selector values cannot be passed from one
   * class to the other.
   */
  public static final int ENABLE_SELECT = 2;
  public static final int ENABLE_UDF = 3;



  // *****************************************************************************
  // * Implementation
  // *****************************************************************************
  private static class AlgebraEnablePushingVisitor extends AlgebraPreOrderVisitor
  {
    private boolean enablePushing(XOperator _top,
                                  boolean _enableScopeSensitive,
                                  boolean _enableSelect,
                                  boolean _enableUDF) throws XQueryException
    {
      assert _top != null;
      assert _enableScopeSensitive || _enableSelect || _enableUDF;

      // Visit children and enable the push-attribute
      stopAtLabeledSubtree = true;
      enablePushingScopeSensitive = _enableScopeSensitive;
      enablePushingSelect = _enableSelect;
      enablePushingUdf = _enableUDF;
      // isEnabled is reset before accept so the result reflects only this walk.
      isEnabled = false;

      _top.accept(this);
      return isEnabled;
    }


    @Override
    public void visit(XLet _let) throws XQueryException
    {
      // visit the children to work top-down
      super.visit(_let);

      // Only operators whose flag is currently false are changed, so isEnabled reports real
      // changes; calling enable twice with the same selector on an unchanged tree returns false
      // the second time.
      if (enablePushingScopeSensitive == true && // NOPMD
          _let.isScopeSensitive() == true && // NOPMD
          !_let.isPushAllowed())
      {
        _let.setPushAllowed(true);
        isEnabled = true;
      }
      else if (enablePushingUdf == true &&  // NOPMD
               _let.isLoopInvariant() == false &&
               _let.isScopeSensitive() == false &&
               _let.isPushAllowed() == false &&
               AlgebraUtil.isXFunctionWithUserDefinedFunction(_let.getChild()))
      {
        // Reached under ENABLE_UDF only when the XLet is neither loop invariant nor scope
        // sensitive; for example, a loop-invariant XLet over a user-defined function keeps its
        // flag false.
        _let.setPushAllowed(true);
        isEnabled = true;
      }
    }


    @Override
    public void visit(XSelect _xselect) throws XQueryException
    {
      super.visit(_xselect);

      // Every XSelect whose flag is false is switched on; no further condition on the operator is
      // checked.
      if (enablePushingSelect == true &&
          _xselect.isPushAllowed() == false)
      {
        _xselect.setPushAllowed(true);
        isEnabled = true;
      }
    }


    // MEMBERS
    private boolean enablePushingScopeSensitive;
    private boolean enablePushingSelect;
    private boolean enablePushingUdf;
    private boolean isEnabled;
  }
}
