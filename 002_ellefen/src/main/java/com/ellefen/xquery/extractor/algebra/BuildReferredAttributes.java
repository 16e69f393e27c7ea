/*
 * Computes, for nodes of an algebra expression tree, the set of AttributeExpression nodes they
 * refer to, storing it on each node with setReferredAttributes. buildReferredAttributes starts a
 * recursive descent: each visit method makes its children accept this visitor, then reads their
 * sets back with getReferredAttributes. Binary relational nodes and the parameters of unary ones
 * drop attributes whose table instance is visible inside the node, keeping only references to
 * outside tables; scalar operators keep every attribute. Scalar nodes with nothing to report store
 * null rather than an empty set.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.Literal;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * BuildReferredAttributes visits an Expression,
 * and collects the referred attributes for each Expression that has been visited.
 */
public final class BuildReferredAttributes extends DefaultCompleteVisitor {

  /**
   * Nothing is returned; the referred sets of the root and of the nodes it reaches are filled in
   * place.
   */
  public void buildReferredAttributes(Expression expression) throws XQueryException {
    expression.accept(this);
  }

  /**
   * Catches node types without a more specific visit method here; with assertions enabled it fails
   * at once, and without them the node is left untouched.
   */
  public void visit(Expression t) throws XQueryException {
    assert false : "BuildReferredAttributes not implemented for expression " + t;
  }

  /**
   * Nothing is stored, so the node keeps whatever referred set it held before; addAttributesExpr
   * ignores it when that is null.
   */
  public void visit(Table t) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(TempTable t) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(UTempTableRef t) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(DummyTable t) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(BindMarker bindMarker) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(Literal literal) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }

  public void visit(XfRowNum t) throws XQueryException {
    // No referred attributes, maybe we should set a non-null set?
  }
  
  /**
   * Merges both operands' sets, dropping attributes whose table instance is visible inside t, so
   * the stored set may be empty but is never null.
   */
  public void visit(BinaryAlgebra t) throws XQueryException {
    
    HashSet referredAttributes = new HashSet();
    
    Set visibleTables = t.visibleTableInstances();
        
    addAttributesExpr(t.getLeftOperand(), referredAttributes, visibleTables);
    addAttributesExpr(t.getRightOperand(), referredAttributes, visibleTables);
      
    t.setReferredAttributes(referredAttributes);
  }

  /**
   * Same filtering as for BinaryAlgebra, over all operands and the predicates: for a predicate A.x
   * = C.y where A's instance is visible in the join and C's is not, only C.y is kept.
   */
  public void visit(Join t) throws XQueryException {

    HashSet referredAttributes = new HashSet();

    Set visibleTables = t.visibleTableInstances();

    addAttributesExprList(t.getOperandList(), referredAttributes, visibleTables);
    addAttributesExprList(t.getPredicateList(), referredAttributes, visibleTables);
    t.setReferredAttributes(referredAttributes);
  }
  
  /**
   * Unlike the plain BinaryAlgebra case, the outer-join predicates are scanned as well as both
   * operands.
   */
  public void visit(BinOpOuterJoin t) throws XQueryException {

	HashSet referredAttributes = new HashSet();

	Set visibleTables = t.visibleTableInstances();

	addAttributesExpr(t.getLeftOperand(), referredAttributes, visibleTables);
	addAttributesExpr(t.getRightOperand(), referredAttributes, visibleTables);
	addAttributesExprList(t.getPredicateList(), referredAttributes, visibleTables);
	t.setReferredAttributes(referredAttributes);
  }

  public void visit(UnaryAlgebra t) throws XQueryException {
    // The operand is visited first so its set is ready to read on the next line.
    t.getOperand().accept(this);
    Set propagatedReferredAttributes = t.getOperand().getReferredAttributes(); 
        
    Set visibleTables = t.visibleTableInstances();
        
    // The operand's attributes are copied in without the visible-table filter; only the parameter
    // expressions pass through it. A null operand set starts from an empty one.
    HashSet referredAttributes = ((null == propagatedReferredAttributes) ? new HashSet() :
                                new HashSet(propagatedReferredAttributes));
    addAttributesExprList(t.getParameterList(), 
                          referredAttributes, visibleTables);
    t.setReferredAttributes(referredAttributes);
  }

  public void visit(AttributeExpression t) throws XQueryException {
      	
    // An attribute with no table instance gets no set stored.
    if (t.getTableInstance() != null) {
  	// Columns 4 and 5 of a temp table attribute (expression kind 32) are not recorded
  	if (t.getUnderlyingExpr().getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
  	  switch (((TempTableAttribute)t.getUnderlyingExpr()).getColumn()) {
  	  case 4: 	
  	  case 5: 	 
  	    return;
  	  default:
  	    break;
  	  }
  	}

          // The attribute refers to itself, giving a one-element set that parents merge; the
          // filter in addAttributesExpr relies on these sets holding only AttributeExpression
          // objects.
          HashSet referredAttributes = new HashSet();	
          referredAttributes.add(t);
          t.setReferredAttributes(referredAttributes);
    }
  }

  public void visit(BinaryAtomicOp op) throws XQueryException {

    HashSet referredAttributes = new HashSet();
    // A null filter keeps every attribute of both operands; visibility is checked only at
    // relational nodes.
    addAttributesExpr(op.getLeftOperand(), referredAttributes, null);
    addAttributesExpr(op.getRightOperand(), referredAttributes, null);
    // An empty result is stored as null, which addAttributesExpr treats as contributing nothing.
    if (referredAttributes.isEmpty()) {
        referredAttributes = null;
    }
    op.setReferredAttributes(referredAttributes);
  }
  
  public void visit(IfThenElse t) throws XQueryException {

      HashSet referredAttributes = new HashSet();
      addAttributesExpr(t.getIf(), referredAttributes, null);
      addAttributesExpr(t.getThen(), referredAttributes, null);
      addAttributesExpr(t.getElse(), referredAttributes, null);
      if (referredAttributes.isEmpty()) {
          referredAttributes = null;
      }
      t.setReferredAttributes(referredAttributes);
    }


  public void visit(UnaryAtomicOp op) throws XQueryException {
    op.getOperand().accept(this);
    // The operand's result, null included, is stored on op as it is.
    op.setReferredAttributes(op.getOperand().getReferredAttributes());
  }
  
  public void visit(TableFunction table) throws XQueryException {

    // Stays null when there is no argument list, and becomes null again when no argument refers to
    // an attribute.
    HashSet referredAttributes = null; 
    List arguments = table.getArguments();
    if (null != arguments) {
      referredAttributes = new HashSet();
      int size = arguments.size();
      for (int i = 0; i < size; i++) {
        Object arg = arguments.get(i);
        // Arguments that are not Expression objects are skipped.
        if (arg instanceof Expression) {
          addAttributesExpr((Expression) arg, referredAttributes, null);
          }
        }
      if (referredAttributes.isEmpty()) {
        referredAttributes = null;
      }
    }
    table.setReferredAttributes(referredAttributes);
  }
  
  public void visit(XMLQueryTable table) throws XQueryException {

      HashSet referredAttributes = null; 
      // Attributes come from the arguments of the wrapped query, not from the table node itself.
      List arguments = table.getQuery().getArguments();
      if (null != arguments) {
        referredAttributes = new HashSet();
        int size = arguments.size();
        for (int i = 0; i < size; i++) {
          Object arg = arguments.get(i);
          if (arg instanceof Expression) {
            addAttributesExpr((Expression) arg, referredAttributes, null);
            }
          }
        if (referredAttributes.isEmpty()) {
          referredAttributes = null;
        }
      }
      table.setReferredAttributes(referredAttributes);
    }
  
  /**
   * Covers function nodes without a more specific method, using the same argument scan as
   * TableFunction.
   */
  public void visit(XFunction t) throws XQueryException {

      HashSet referredAttributes = null; 
      List arguments = t.getArguments();
      if (null != arguments) {
        referredAttributes = new HashSet();
        int size = arguments.size();
        for (int i = 0; i < size; i++) {
          Object arg = arguments.get(i);
          if (arg instanceof Expression) {
            addAttributesExpr((Expression) arg, referredAttributes, null);
            }
          }
        if (referredAttributes.isEmpty()) {
          referredAttributes = null;
        }
      }
      t.setReferredAttributes(referredAttributes);
    }

  public void visit(XfCast xfCast) throws XQueryException {
    // Only the single cast operand is visited, and its set, null included, becomes the cast's set.
    Expression nestedExpr = xfCast.getExpression();
    nestedExpr.accept(this);
    xfCast.setReferredAttributes(nestedExpr.getReferredAttributes());
  }
  
  /**
   * Visits expression, then merges its set into referredAttributes; when visibleTables is given,
   * each element is cast to AttributeExpression and kept only if its table instance is not in
   * visibleTables. A null nested set adds nothing.
   */
  private void addAttributesExpr(Expression expression, Set referredAttributes, Set visibleTables) throws XQueryException {
          expression.accept(this);
          Set nestedReferredAttributes = expression.getReferredAttributes();
          if (null != nestedReferredAttributes) {
        	if (visibleTables != null) {
        	  Iterator iter = nestedReferredAttributes.iterator();
        	  while (iter.hasNext()) {
        		AttributeExpression a = ((AttributeExpression) iter.next());
        		if (!visibleTables.contains(a.getTableInstance()))
        			referredAttributes.add(a);
        	  }
        	}
        	else
        		referredAttributes.addAll(nestedReferredAttributes);
          }
  }

  private void addAttributesExprList(List expressionList, Set referredAttributes, Set visibleTables) throws XQueryException {
    // The target set must be non-null; a null expressionList adds nothing, and each element must
    // be an Expression or the cast fails.
    assert(null != referredAttributes);
    if (null != expressionList) {
      int size = expressionList.size();
      for (int i = 0; i < size; i++) {
        addAttributesExpr((Expression) expressionList.get(i), referredAttributes, visibleTables);
      }
    }
  }
}
