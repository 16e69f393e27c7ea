package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * XTuple: An array-based list of Sequences
 */

public class XTuple {

  // Empty template array used to convert lists to arrays.
  private static Sequence[] template = new Sequence[0];

  // Tuple is a simple java array of Sequence objects
  private Sequence[] variables;

  // Some XTuples belong to an Operator, having a schema
  private PhysicalOperator operator;
  
  /**
   * The operator must describe exactly one variable, the one held in slot 0.
   */
  public XTuple(Sequence sequence, PhysicalOperator operator) {
	  assert operator != null;
      assert operator.getVariablesSize() == 1;
	  this.operator = operator;
	  this.variables = new Sequence[1];
	  this.variables[0] = sequence;
  }
  
  /**
   * The caller's array is used as is, not copied, so later writes to it show up in this tuple.
   */
  public XTuple(Sequence[] sequences, PhysicalOperator operator) {
	assert operator != null;
    assert sequences.length == operator.getVariablesSize();
	this.operator = operator;
	this.variables = sequences;
  }
  
  public XTuple(List list, PhysicalOperator operator) {
	assert operator != null;
    assert list.size() == operator.getVariablesSize();
	this.operator = operator;
    // The zero-length template makes toArray return a new Sequence[] of the list's size. An
    // element that is not a Sequence raises ArrayStoreException.
    this.variables = (Sequence[])list.toArray(template);
  }
  
  /**
   * Copies the array but not the Sequence objects. Replacing a slot in the copy leaves the
   * original untouched, but both share the same sequences.
   */
  public XTuple(XTuple tuple) throws XQueryException {
    this.operator = tuple.getOperator();
    this.variables = new Sequence[tuple.variables.length];
    System.arraycopy(tuple.variables, 0, this.variables, 0, tuple.variables.length);
  }

  public void setOperator(PhysicalOperator operator) {
    assert operator != null;
    assert variables.length == operator.getVariablesSize();
    this.operator = operator;    
  }
  
  public PhysicalOperator getOperator() {
    return operator;
  }
  
  /**
   * Combines two XTuples into a single one
   */
  public void append(XTuple tuple, PhysicalOperator operator) throws XQueryException {
	assert operator != null;

    if (tuple == null) {
      // A null tuple means padding. For example, 2 variables and an operator of size 4 give two
      // trailing empty sequences.
      assert this.getSize() < operator.getVariablesSize();
      this.operator = operator;

      // The missing variables are added as empty sequences
      Sequence[] newVariables = new Sequence[operator.getVariablesSize()];
      System.arraycopy(variables, 0, newVariables, 0, variables.length);
      for (int i = variables.length; i < newVariables.length; i++) {
	    newVariables[i] = Sequence.getEmptySequence();
	  }
      this.variables = newVariables;
    }
    else {
      // Concatenation in order: this [a, b] plus [c] gives [a, b, c], and the sizes must add up to
      // the new operator's size.
      assert this.getSize() + tuple.getSize() == operator.getVariablesSize();

      // The variables of the given XTuple follow our own
      Sequence[] newVariables = new Sequence[operator.getVariablesSize()];
      System.arraycopy(variables, 0, newVariables, 0, variables.length);
      System.arraycopy(tuple.variables, 0,
		       newVariables, variables.length, tuple.variables.length);
      this.variables = newVariables;
      this.operator = operator;
    }
  }
  
  /**
   * Projects out a number of variables
   */
  public void projectVariables(int[] indexes, PhysicalOperator operator) {
	assert indexes != null;
    assert operator != null;
    assert operator.getVariablesSize() >= 1;
    assert indexes.length == operator.getVariablesSize();
    
    // Indexes may reorder, drop or repeat slots. For example, {2, 0} on [a, b, c] gives [c, a]. An
    // index out of range throws ArrayIndexOutOfBoundsException.
    Sequence[] newVariables = new Sequence[indexes.length];    
    for (int i = 0; i < indexes.length; i++) {
      newVariables[i] = variables[indexes[i]];
    }
    variables = newVariables;
    this.operator = operator;
  }

  /**
   * Materialize all variables. This call materializes the sequences
   * held as XTuple variables.
   */
  public void materialize() throws XQueryException {
    for (int i = 0; i < variables.length; ++i) {
      // Every slot must be non-null here; no empty-sequence substitution is made.
      variables[i].materialize();
    }
  }

  /**
   * Release all resources. This call drops the references to the
   * variables and the operator.
   */
  public void release() throws XQueryException {
    // After release, any method that touches the variables throws NullPointerException.
    variables = null;
    operator = null;
  }

  /* 
   * This adds one sequence to the XTuple and reassigns a new operator
   * to this XTuple.
   */
  public void addSequence(Sequence sequence, PhysicalOperator operator) {
    assert operator.getVariablesSize() == variables.length + 1;
    Sequence[] newVariables = new Sequence[variables.length + 1];
    System.arraycopy(variables, 0, newVariables, 0, variables.length);
    newVariables[variables.length] = sequence;
    variables = newVariables;
    this.operator = operator;
  }
  
  /* 
   * This adds an array of sequences to the XTuple and reassigns a new operator
   * to this XTuple.
   */
  public void addAllSequence(Sequence[] sequences, PhysicalOperator operator) {
    int count = sequences.length;
    assert operator.getVariablesSize() == variables.length + count;
    Sequence[] newVariables = new Sequence[variables.length + count];
    System.arraycopy(variables, 0, newVariables, 0, variables.length);
    System.arraycopy(sequences, 0,
		     newVariables, variables.length, count);
    variables = newVariables;
    this.operator = operator;
  }

  public XQueryStreamReader getStreamReaderAtIndex(int i)
    throws XQueryException 
  {
      Sequence sequence = variables[i];
      // A null slot reads as the empty sequence.
      if (sequence == null) {
	  sequence = Sequence.getEmptySequence();
      }
      return sequence.getStreamReader();
  }

  public SequenceIterator getSequenceIteratorAtIndex(int i)
    throws XQueryException 
  {
    Sequence sequence = variables[i];
    if (sequence == null) {
	  sequence = Sequence.getEmptySequence();
      }
    return sequence.getValue().iterate();
  }

  public void atomizeAtIndex(int i,int operation,XPathContext context) {
    // Replaces the slot with a wrapper around its current sequence, so repeated calls stack
    // wrappers.
    setSequenceAtIndex(
      i, new AtomizingSequence(getSequenceAtIndex(i), operation, context));
  }

  public void numericPromoteAtIndex(int i,int targetType) {
    setSequenceAtIndex(
      i, new NumericPromoterSequence(getSequenceAtIndex(i), targetType));
  }

  public Sequence getSequenceAtIndex(int i) {
    return variables[i];
  }

  /**
   * Returns the effective boolean value of a given item in this tuple.
   */
  public boolean getEffectiveBooleanValueAtIndex(int i)
    throws XQueryException
  {
    // The slot must be non-null here.
    Sequence sequence = variables[i];
    return sequence.getValue().effectiveBooleanValue();
  }

  /**
   * Replaces a singleton sequence at the given index in this tuple by a
   * sequence over its only item. This method returns true if the sequence
   * is empty or a singleton, and false otherwise.
   */
  public boolean stripSequenceAtIndex(int i)
    throws XQueryException
  {
    Sequence sequence = getSequenceAtIndex(i);
    Value    value = sequence.getValue();
    if (value == EmptySequence.getInstance()) {
      return true;
    }
    else {
      // The empty case returned above, so a null second item means exactly one item. For example,
      // (x) is replaced and gives true, while (x, y) is left unchanged and gives false.
      Item item = value.itemAt(1);
      if (item == null) {
        Value root = (Value)value.itemAt(0);
        setSequenceAtIndex(i, new Sequence(root, false));
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Package-private; used by the size assertions in append.
   */
  int getSize() {
    return variables.length;
  }

  protected void setSequenceAtIndex(int i, Sequence sequence) {
    variables[i] = sequence;
  }

}
