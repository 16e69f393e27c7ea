/*
 * Finds let operators that bind a predicate-like result over a variable used only once. An
 * evaluate of a path expression, or an ungroup, raises the isPredicate flag when its one input
 * variable is in the used-once set and was bound by the operator visited just before it. The flag
 * is then carried through the visits that follow: a return over a select with one declared
 * variable keeps it, a let without type declaration or copy whose child is a return is recorded
 * and clears it, and most other operator kinds clear it. The field previous always holds the last
 * operator visited, which the binding test reads.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Set;
import com.ellefen.xquery.expr.Expression;

/**
 * 
 *  Algebra get all predicates visitor
 * 
 */

public class AlgebraGetAllPredicates
{
  /**
   * Get the list of all predicates in the operator
   */
  public static ArrayList getAllPredicates(XOperator operator, Set allVariablesUsedOnce) throws XQueryException 
  {  
    // The caller must pass a non-empty set of once-used variables; the visitor tests candidate
    // variables against it.
    assert(operator!=null);
    assert(allVariablesUsedOnce!=null);
    assert(!allVariablesUsedOnce.isEmpty());
    
    AlgebraGetAllPredicatesVisitor v = new AlgebraGetAllPredicatesVisitor();
    
    return v.getAllPredicates(operator, allVariablesUsedOnce);
  }

  // ////////////////////////
  // / Inner class
  // ////////////////////////

  /**
   * Algebra visitor to get all predicates operators
   */
  private static class AlgebraGetAllPredicatesVisitor extends
      AlgebraPreOrderVisitor
  {
    /**
     * The resulting list of predicates to remove
     */
    private ArrayList allPredicates;

    /**
     * true if we are currently possibly in a predicate false otherwise
     */
    private boolean isPredicate;

    /**
     * The previous XOperator
     */
    private XOperator previous;

    /**
     * The list of variables used once
     */
    private Set allVariablesUsedOnce;

    /**
     * Get the list of all predicates in the operator
     */
    private ArrayList getAllPredicates(XOperator operator,
                                       Set allVariablesUsedOnce)
        throws XQueryException
    {
      assert (operator != null);
      assert (allVariablesUsedOnce != null);
      assert (!allVariablesUsedOnce.isEmpty());

      // All state is reset at the start, so the flag and previous never carry over from another
      // walk.
      isPredicate = false;
      allPredicates = new ArrayList();
      previous = null;
      this.allVariablesUsedOnce = allVariablesUsedOnce;

      operator.accept(this);

      return allPredicates;
    }

    public void visit(XDeclare opDeclare) throws XQueryException
    {
      super.visit(opDeclare);
      // A declare changes only previous and leaves any pending candidate in place.
      previous = opDeclare;
    }

    public void visit(XDJoin opDJoin) throws XQueryException
    {
      // Joins here are expected to carry no expression; visiting one ends any candidate.
      assert (opDJoin.getExpression() == null);
      super.visit(opDJoin);
      isPredicate = false;
    }

    public void visit(XEvaluate opEvaluate) throws XQueryException
    {
      // For example, with external variables {x}, x in the used-once set and previous an untyped
      // XLet whose target is x, the flag is set; with two external variables nothing changes.
      if (opEvaluate.getExpression().getExpressionKind() == Expression.PATH_EXPR)
      {
        Set externalVariables = opEvaluate.getAllExternalVariables();
        if (externalVariables.size() == 1)
        {
          Set expressionVariables = opEvaluate.getExpressionVariables();
          String externalVar = (String) externalVariables.iterator().next();

          if (allVariablesUsedOnce.contains(externalVar))
          {
            if (isTargetPrevious(externalVar))
            {
              isPredicate = true;
            }
          }
        }
      }

      // previous is updated whether or not a candidate was found.
      previous = opEvaluate;
    }

    public void visit(XEvery opEvery) throws XQueryException
    {
      super.visit(opEvery);

      isPredicate = false;
      previous = opEvery;
    }

    public void visit(XFunction opFunction) throws XQueryException
    {
      isPredicate = false;
      previous = opFunction;
    }

    public void visit(XIf opIf) throws XQueryException
    {
      // previous is reset to the if before each branch, so a test in the else branch compares
      // against the if rather than the last operator of the then branch, and an if never passes
      // the binding test.
      previous = opIf;
      XOperator child = opIf.getThenChild();
      child.accept(this);
  
      previous = opIf;
      XOperator elseChild = opIf.getElseChild();
      elseChild.accept(this);
  
      isPredicate = false;
    }

    public void visit(XJoin opJoin) throws XQueryException
    {
      assert (opJoin.getExpression() == null);
      super.visit(opJoin);

      isPredicate = false;
    }

    public void visit(XLet opLet) throws XQueryException
    {
      super.visit(opLet);

      // If the flag is set but the child is not a return, the flag stays set; it is cleared only
      // after a match or when the let is typed, a copy, or the flag was already off.
      if (isPredicate && !opLet.hasTypeDeclaration() && !opLet.isCopy())
      {
        XOperator child = opLet.getChild();
        if (child.getOperatorKind() == XOperator.XRETURN)
        {
          allPredicates.add(opLet);
          isPredicate = false;
        }
      }
      else
      {
        isPredicate = false;
      }

      previous = opLet;
    }

    public void visit(XProject opProject) throws XQueryException
    {
      // XProject is not expected here
      assert (false);
    }

    public void visit(XRename opRename) throws XQueryException
    {
      super.visit(opRename);

      // An untyped rename lets a candidate continue; a typed one ends it.
      if (opRename.hasTypeDeclaration())
      {
        isPredicate = false;
      }

      previous = opRename;
    }

    public void visit(XReturn opReturn) throws XQueryException
    {
      super.visit(opReturn);
      // A pending candidate survives a return only when its child is a select that declares
      // exactly one variable and the return's target is not among the return's external variables.
      if (isPredicate)
      {
        XOperator child = opReturn.getChild();
        if (child.getOperatorKind() == XOperator.XSELECT)
        {
          if (isNoProjectionNoExtVar(opReturn))
          {
            // The assertion then expects that single declared variable to be the return's target.
            assert (opReturn.getChild().getAllDeclaredVariables().contains(
                opReturn.getTargetVariable()));
          }
          else
          {
            isPredicate = false;
          }
        }
        else
        {
          isPredicate = false;
        }
      }

      previous = opReturn;
    }

    public void visit(XSelect opSelect) throws XQueryException
    {
      super.visit(opSelect);
      previous = opSelect;
    }

    public void visit(XSequence opSequence) throws XQueryException
    {
      super.visit(opSequence);

      isPredicate = false;
      previous = opSequence;

    }

    public void visit(XSome opSome) throws XQueryException
    {
      super.visit(opSome);

      isPredicate = false;
      previous = opSome;
    }

    public void visit(XSort opSort) throws XQueryException
    {
      super.visit(opSort);

      isPredicate = false;
      previous = opSort;
    }

    public void visit(XSource opSource) throws XQueryException
    {
      isPredicate = false;
      previous = opSource;
    }

    public void visit(XTag opTag) throws XQueryException
    {
      isPredicate = false;
      previous = opTag;
    }

    public void visit(XTransform opTransform) throws XQueryException
    {
      super.visit(opTransform);

      isPredicate = false;
      previous = opTransform;
    }

    public void visit(XUngroup opUngroup) throws XQueryException
    {
      // An ungroup starts a candidate by the same test as an evaluate, using its source variable.
      String childVariable = opUngroup.getSourceVariable();
      if (allVariablesUsedOnce.contains(childVariable))
      {
        if (isTargetPrevious(childVariable))
        {
          isPredicate = true;
        }
      }
      previous = opUngroup;
    }

    public void visit(XUpdate opUpdate) throws XQueryException
    {
      isPredicate = false;
      previous = opUpdate;
    }

    // lets test if last let binding is same as our variable
    private boolean isTargetPrevious(String var)
    {
      assert (var != null);
      assert (previous != null);

      // Only an XLet without type declaration, or an XRename with neither type declaration nor
      // positional variable, can match; compareTo equal to zero means the names are identical.
      if (AlgebraUtil.isXLetWithoutTypeDecl(previous))
      {
        if (((XLet) previous).getTargetVariable().compareTo(var) == 0)
          return true;
      }
      else
      {
        if (AlgebraUtil.isXRenameNoTypeDeclNoPosVar(previous))
        {
          if (((XRename) previous).getTargetVariable().compareTo(var) == 0)
            return true;
        }
      }
      return false;
    }

    private boolean isNoProjectionNoExtVar(XReturn opReturn)
    {
      assert (opReturn != null);

      String retVar = opReturn.getTargetVariable();

      // Anything other than exactly one declared variable in the child counts as a projection and
      // fails.
      if (opReturn.getChild().getAllDeclaredVariables().size() != 1)
      {
        return false;
      }

      Set allExternalVariables = opReturn.getAllExternalVariables();

      // If the return's own target is also used externally, the candidate fails.
      if (allExternalVariables.contains(retVar))
      {
        return false;
      }

      return true;
    }

  }
}
