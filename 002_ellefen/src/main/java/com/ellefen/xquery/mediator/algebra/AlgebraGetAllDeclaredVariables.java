/*
 * Collects every variable declared in the operator tree rooted at a given operator into one set.
 * The static entry point builds a fresh pre-order visitor for each call; the visitor resets its
 * set, hands itself to the operator, and each of its visit overrides first runs the inherited
 * visit and then adds what that operator kind declares. Most kinds add their single target
 * variable; a rename also adds its positional variable when it has one, and source and window
 * operators add their whole declared-variable sets. Because the result is a HashSet, a name
 * declared more than once appears once.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Algebra get all declared variables visitors
 * 
 */
public class AlgebraGetAllDeclaredVariables
{
  /**
   * Private, so the class is used only through its static method.
   */
  private AlgebraGetAllDeclaredVariables()
  {
  }
  
  /**
   * Get the list of all declared variables in the operator
   */
  public static Set getAllDeclaredVariables(XOperator operator) throws XQueryException 
  {  
    assert(operator!=null);
    
    // A new visitor per call keeps the collected set from being shared between calls.
    AlgebraGetAllDeclaredVariablesVisitor v = new AlgebraGetAllDeclaredVariablesVisitor();
    
    return v.getAllDeclaredVariables(operator);
  }

  // ////////////////////////
  // / Inner class
  // ////////////////////////

  /**
   * Algebra visitor to get all declared variables operators
   */
  private static class AlgebraGetAllDeclaredVariablesVisitor extends
      AlgebraPreOrderVisitor
  {
    /**
     * The resulting list of declared variables
     */
    private Set allDeclaredVariables;

    /**
     * Get the list of all declared variables in the operator
     */
    private Set getAllDeclaredVariables(XOperator operator)
        throws XQueryException
    {
      assert (operator != null);

      // The set is replaced before traversal, so a set returned by an earlier call is never
      // changed by a later one.
      allDeclaredVariables = new HashSet();

      // accept dispatches to the visit overload for the operator's kind; kinds with no override
      // here add nothing of their own.
      operator.accept(this);

      // every operator declares at least one variable
      assert (!allDeclaredVariables.isEmpty());

      return allDeclaredVariables;
    }

    public void visit(XEvaluate opEvaluate) throws XQueryException
    {
      super.visit(opEvaluate);
      
      allDeclaredVariables.add(opEvaluate.getTargetVariable());
    }

    public void visit(XEvery opEvery) throws XQueryException
    {
      super.visit(opEvery);
      
      allDeclaredVariables.add(opEvery.getTargetVariable());
    }

    public void visit(XFunction opFunction) throws XQueryException
    {
      super.visit(opFunction);
      
      allDeclaredVariables.add(opFunction.getTargetVariable());
    }

    public void visit(XIf opIf) throws XQueryException
    {
      super.visit(opIf);
      
      allDeclaredVariables.add(opIf.getTargetVariable());
    }

    public void visit(XLet opLet) throws XQueryException
    {
      super.visit(opLet);
      
      allDeclaredVariables.add(opLet.getTargetVariable());
    }

    public void visit(XRename opRename) throws XQueryException
    {
      super.visit(opRename);
      
      allDeclaredVariables.add(opRename.getTargetVariable());
      
      // The positional variable is added only when the rename reports one.
      if (opRename.hasPositionalVariable())
      {
        allDeclaredVariables.add(opRename.getPositionalVariable());
      }
    }

    public void visit(XSequence opSequence) throws XQueryException
    {
      super.visit(opSequence);
      
      allDeclaredVariables.add(opSequence.getTargetVariable());
    }

    public void visit(XSome opSome) throws XQueryException
    {
      super.visit(opSome);
      
      allDeclaredVariables.add(opSome.getTargetVariable());
    }

    public void visit(XSource opSource) throws XQueryException
    {
      super.visit(opSource);
      
      // A source can declare several variables, so its whole set is merged rather than one target
      // variable.
      allDeclaredVariables.addAll(opSource.getAllDeclaredVariables());
    }

    public void visit(XTag opTag) throws XQueryException
    {
      super.visit(opTag);
      
      allDeclaredVariables.add(opTag.getTargetVariable());
    }

    public void visit(XTransform opTransform) throws XQueryException
    {
      super.visit(opTransform);
      
      allDeclaredVariables.add(opTransform.getTargetVariable());
    }

    public void visit(XUngroup opUngroup) throws XQueryException
    {
      super.visit(opUngroup);
      
      allDeclaredVariables.add(opUngroup.getTargetVariable());
    }

    public void visit(XUpdate opUpdate) throws XQueryException
    {
      super.visit(opUpdate);
      
      allDeclaredVariables.add(opUpdate.getTargetVariable());
    }

    public void visit(XWindow opWindow) throws XQueryException
    {
      super.visit(opWindow);
      
      // As with a source, a window contributes all of its declared variables at once.
      allDeclaredVariables.addAll(opWindow.getAllDeclaredVariables());
    }

  }
}
