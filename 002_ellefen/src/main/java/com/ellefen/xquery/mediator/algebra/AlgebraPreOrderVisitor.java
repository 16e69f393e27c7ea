/*
 * Walks an algebra operator graph depth-first. Each composite operator hands the visitor to its
 * children through accept(this) in a fixed order: left before right, then before else, variables,
 * modify and return, and for a window the input, start condition and optional end condition. A
 * subclass gets pre-order behaviour by doing its own work in an overridden visit and then calling
 * the superclass method to descend. The single field stopAtLabeledSubtree is the only shared
 * state. It lets a subclass prune the walk at projections that carry source info.
 */
package com.ellefen.xquery.mediator.algebra;

/**
 * SUPPORT CLASS FOR QUERY MEDIATOR
 * 
 * Visitor functionality to walk through an algebra graph in pre-order fashion... 
 * Just implement the necessary callbacks 'visit()'.
 * 
 * Note: stopAtLabeledSubtree should be set to false for all Pre-order visitors, but very few pre-order 
 *       visitors will not need the option to stop at tagged or projected subtrees. So it is defined here
 *       so every subclass can use it.
 */

public abstract class AlgebraPreOrderVisitor extends AlgebraDefaultVisitor
{
  /**
   * When true, traversal stops at any XProject whose source info is non-null. With the flag on,
   * the asserts in the other methods require that no other operator reached on the walk carries
   * source info.
   */
  protected boolean stopAtLabeledSubtree = false;         

  //
  // Pre-order methods: operators
  //

  public void visit(XDJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    // Checked only when assertions are enabled. It reads as "flag off, or this operator has no
    // source info", so with the flag on a labeled join is a broken invariant rather than a
    // stopping point.
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);    
  }    
  
  public void visit(XEvery operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    //
    // For every Child of this operator, ask to use visitor.
    //
    
    int nrChildren = operator.size();
    
    // The child count is read once before the loop, and children are visited in index order 0 to
    // size-1. An operator with zero children visits nothing.
    for (int i = 0; i < nrChildren; ++i)
    {
      operator.getChild(i).accept(this);
    }   
  }
  
  public void visit(XIf operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    operator.getThenChild().accept(this);
    operator.getElseChild().accept(this);
  }  
  
  public void visit(XJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);
  }
  
  public void visit(XLet operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this);
  } 
  
  public void visit(XOuterJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);
  }
  
  public void visit(XProject operator) throws com.ellefen.xquery.util.XQueryException
  {
    // This is the only method without the assert and the only place the walk can be cut. With the
    // flag on and source info present, the child is skipped, so nothing beneath this projection is
    // visited.
    if (stopAtLabeledSubtree && operator.getSourceInfo() != null)
    {
      return;
    }
    
    operator.getChild().accept(this);    
  }  
  
  public void visit(XRename operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this);    
  }  
  
  public void visit(XReturn operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this);    
  }  
  
  public void visit(XSequence operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    //
    // For every Child of this operator, ask to use visitor.
    //
    
    int nrChildren = operator.size();
    
    for (int i = 0; i < nrChildren; ++i)
    {
      operator.getChild(i).accept(this);
    }   
  }  
  
  public void visit(XSelect operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this); 
  }

  public void visit(XSome operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    //
    // For every Child of this operator, ask to use visitor.
    //
    
    int nrChildren = operator.size();
    
    for (int i = 0; i < nrChildren; ++i)
    {
      operator.getChild(i).accept(this);
    }   
  }
  
  public void visit(XSort operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this);
  }  
  
  public void visit(XTransform operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Subtrees are visited strictly in this order, so a subclass that collects state sees
    // variables before modify, and modify before return.
    operator.getVariablesChild().accept(this);
    operator.getModifyChild().accept(this);
    operator.getReturnChild().accept(this);
  }
  
  public void visit(XWindow operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    operator.getChild().accept(this);
    operator.getStartConditionChild().accept(this);
    
    // The end condition is optional, so a window visits either two subtrees or three. Calling
    // getEndConditionChild without this check would descend into an absent child.
    if (operator.hasEndConditionChild())
    {
      operator.getEndConditionChild().accept(this);      
    }            
  }
}
