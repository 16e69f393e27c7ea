package com.ellefen.xquery.mediator.algebra;

/**
 * -- SUPPORT CLASS FOR QUERY MEDIATOR --
 * 
 * Visitor functionality to walk through an algebra graph in pre-order fashion and potentially
 * substitute one of the visited nodes with another expression. Any substitute is always a result
 * from one of the visited nodes.
 * 
 * Note: stopAtLabeledSubtree should be set to false for all Pre-order visitors, but very few pre-order 
 *       visitors will not need the option to stop at tagged or projected subtrees. So it is defined here
 *       so every subclass can use it.
 */

public abstract class AlgebraPreOrderSubstituteVisitor implements AlgebraVisitor
{
  //
  // Instance fields
  //
  
  protected XOperator substitute = null;
  /**
   * Recalculation requests bubbled up from the subtree just visited. Every visit asserts this is
   * empty on entry and leaves it filled for its parent to act on and merge.
   */
  protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();
  
  /**
   * When true, a labeled XProject is not descended into. Every other operator asserts it has no
   * source info, so a labeled node reached any other way fails the assertions.
   */
  protected boolean stopAtLabeledSubtree = false; 


  //
  // Pre-order methods: declarations
  //
  
  public void visit(XDeclare operator) throws com.ellefen.xquery.util.XQueryException
  {    
    // Entry contract shared by every visit: the caller must have installed and nulled any previous
    // substitute and cleared the flags before visiting this node.
    assert (substitute == null);    
    assert (recalculateVariablesFlags.isEmpty());

    // Nothing visited... nothing to substitute..    
  }


  //
  // Pre-order methods: operators
  //
  
  public void visit(XDJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXBinaryOperator(operator);    
  }    
  
  public void visit(XEvaluate operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    // In stop mode a labeled node must never be reached here. Only XProject returns early on one.
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Expressions from algebra use no variables. So no need to check child(ren)    
  }

  public void visit(XEvery operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXMultiAryOperator(operator);
  }
  
  public void visit(XFunction operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Expressions from algebra use no variables. So no need to check child(ren)    
  }
  
  public void visit(XIf operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    // Check then-subtree
    
    operator.getThenChild().accept(this);

    // The flags are cloned before being cleared so the then-branch requests survive the else
    // visit. Clearing first is needed because the else visit asserts empty flags on entry.
    RecalculateVariablesFlags thenRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    
    // A non-null substitute replaces the child just visited. It must be nulled before the next
    // child is visited, or that visit's assertion fails.
    if (substitute != null)
    {
      operator.setThenChild(substitute);
      substitute = null;
    }
    
    recalculateVariablesFlags.clear();
          
    // Check else-subtree
    
    operator.getElseChild().accept(this);

    if (substitute != null)
    {
      operator.setElseChild(substitute);
      substitute = null;
    }
    
    // This parent recalculates on the union of both branches' requests, and the union stays in the
    // field for this node's own parent.
    recalculateVariablesFlags.or(thenRecalculateVariablesFlags);
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }    
  }  
  
  public void visit(XJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXBinaryOperator(operator);
  }
  
  public void visit(XLet operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    // The child's flags pass straight through: this node recalculates with them and leaves them
    // for its parent.
    visitXUnaryOperator(operator);
    
    // Introduction of new variable. So no need to check parent(s) of this node
    // for introduction of this variable (there is none): reset flag.
        
    recalculateVariablesFlags.resetRecalculateAllDeclaredVariables(); 
  } 
  
  public void visit(XOuterJoin operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXBinaryOperator(operator);
  }
  
  public void visit(XProject operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    if (stopAtLabeledSubtree && operator.getSourceInfo() != null)
    {
      // This returns before visiting the child, so the flags stay empty and no substitute is
      // produced for this subtree.
      return;
    }
    
    visitXUnaryOperator(operator);
  }  
  
  public void visit(XRename operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXUnaryOperator(operator);
    
    // Introduction of new variable. So no need to check parent(s) of this node
    // for introduction of this variable (there is none): reset flag.
        
    recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();    
  }  
  
  public void visit(XReturn operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXUnaryOperator(operator);
  }  
  
  public void visit(XSequence operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXMultiAryOperator(operator);
  }  
  
  public void visit(XSelect operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXUnaryOperator(operator);
  }

  public void visit(XSome operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXMultiAryOperator(operator);
  }
  
  public void visit(XSort operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    visitXUnaryOperator(operator);
  }  

  public void visit(XSource operator) throws com.ellefen.xquery.util.XQueryException 
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    // Data Source. So no need to check parent(s) of this node        
    // (there is none)   
  }

  public void visit(XTag operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Expressions from algebra use no variables. So no need to check child(ren)    
  }
  
  public void visit(XTransform operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    // Check variables-subtree
    
    operator.getVariablesChild().accept(this);

    // Each of the three children is visited with cleared flags. Their requests are saved
    // separately and merged only after all three are done.
    RecalculateVariablesFlags variablesRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    
    if (substitute != null)
    {
      operator.setVariablesChild(substitute);
      substitute = null;
    }
    
    recalculateVariablesFlags.clear();

    // Check modify-subtree
    
    operator.getModifyChild().accept(this);
    
    RecalculateVariablesFlags modifyRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    
    if (substitute != null)
    {
      operator.setModifyChild(substitute);
      substitute = null;
    }
    
    recalculateVariablesFlags.clear();
    
    // Check return-subtree
    
    operator.getReturnChild().accept(this);

    if (substitute != null)
    {
      operator.setReturnChild(substitute);
      substitute = null;
    }
    
    // The return-subtree flags are already in the field, so only the two saved sets are added.
    recalculateVariablesFlags.or(variablesRecalculateVariablesFlags);
    recalculateVariablesFlags.or(modifyRecalculateVariablesFlags);
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }
  
  public void visit(XUngroup operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Expressions from algebra use no variables. So no need to check child(ren)    
  }

  public void visit(XUpdate operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Expressions from algebra use no variables. So no need to check child(ren)
  }

  public void visit(XWindow operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert (substitute == null);
    assert (recalculateVariablesFlags.isEmpty());

    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    // Check child-subtree
    
    operator.getChild().accept(this);

    // The child and start-condition flags are saved separately because the end condition is
    // optional.
    RecalculateVariablesFlags childrecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    
    if (substitute != null)
    {
      operator.setChild(substitute);
      substitute = null;
    }
    
    recalculateVariablesFlags.clear();

    // Check startCondition-subtree
    
    operator.getStartConditionChild().accept(this);
    
    RecalculateVariablesFlags startConditionRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    
    if (substitute != null)
    {
      operator.setStartConditionChild(substitute);
      substitute = null;
    }
    
    if (operator.hasEndConditionChild())
    {
      recalculateVariablesFlags.clear();
    
      // Check endCondition-subtree
    
      operator.getEndConditionChild().accept(this);

      if (substitute != null)
      {
        operator.setEndConditionChild(substitute);
        substitute = null;
      }
      
      // Here the field holds the end-condition flags, so both saved sets are merged in.
      recalculateVariablesFlags.or(childrecalculateVariablesFlags);
      recalculateVariablesFlags.or(startConditionRecalculateVariablesFlags);
    }            
    else
    {
      // Flags of the startCondition-subtree are still held in recalculateVariablesFlags
    
      recalculateVariablesFlags.or(childrecalculateVariablesFlags);
    }
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }    
  }

  //
  // Helper methods
  //
    
  private void visitXBinaryOperator(XBinaryOperator operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));

    // Check left-subtree
    
    operator.getLeftChild().accept(this);

    RecalculateVariablesFlags leftRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();
    // The clear may come before the substitute check, because installing a substitute does not
    // touch the flags.
    recalculateVariablesFlags.clear();

    if (substitute != null)
    {
      operator.setLeftChild(substitute);
      substitute = null;
    }

    // Check right-subtree
    
    operator.getRightChild().accept(this);

    if (substitute != null)
    {
      operator.setRightChild(substitute);
      substitute = null;
    }
    
    recalculateVariablesFlags.or(leftRecalculateVariablesFlags);
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }    
  }
  
  private void visitXUnaryOperator(XUnaryOperator operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    // Check child-subtree
    
    operator.getChild().accept(this);

    if (substitute != null)
    {
      operator.setChild(substitute);
      substitute = null;
    }
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }    
  }  
  
  private void visitXMultiAryOperator(XMultiAryOperator operator) throws com.ellefen.xquery.util.XQueryException
  {
    assert ((stopAtLabeledSubtree && operator.getSourceInfo() == null) || (stopAtLabeledSubtree == false));
    
    //
    // For every Child of this operator, ask to use visitor.
    //
    
    RecalculateVariablesFlags valueRecalculateVariablesFlags = new RecalculateVariablesFlags();
    
    // The size is read once, so children added during the loop are not visited.
    int nrChildren = operator.size();
    
    for (int i = 0; i < nrChildren; ++i)
    {
      // Check child-subtree
    
      operator.getChild(i).accept(this);

      if (substitute != null)
      {
        operator.setChild(i, substitute);
        substitute = null;
      }

      // Each child's flags go into the accumulator, then the field is cleared so the next child
      // starts empty, as its visit asserts.
      valueRecalculateVariablesFlags.or(recalculateVariablesFlags);
      recalculateVariablesFlags.clear();
    }
    
    // The field now refers to the accumulator itself, not a copy, so the parent receives the union
    // of all children.
    recalculateVariablesFlags = valueRecalculateVariablesFlags;
    
    if (recalculateVariablesFlags.isSet())
    {
      operator.calculateVariables(recalculateVariablesFlags);
    }    
  }  
  
}
