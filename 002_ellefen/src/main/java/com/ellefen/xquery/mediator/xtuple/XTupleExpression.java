/*
 * Pulls its results from a physical operator: each call to iterate builds a new
 * XTupleSequenceIterator over the same operator and hands it the sort key positions, global flags,
 * materialize flag and the two contexts. The plan and operator contexts are not constructor
 * arguments and must be set through their setters before iterate runs, because the iterator
 * asserts a non-null operator context. iterate is the only evaluation method that yields items
 * here.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;

import java.io.PrintStream;

/*
 * Expression wrapper around a physical operator. This is used
 * in the XTuple implementation of "order by" to get at a sortable input.
 */
class XTupleExpression extends Expression {
		/**
		 * positionToSortKeys[x] is the variable index of sort key x; sortKeyIsGlobal[x] tells
		 * whether that index is looked up in the plan context or in the tuple.
		 */
		int[]              positionToSortKeys;
		boolean[]          sortKeyIsGlobal;
		PhysicalOperator   physOp;
		boolean            doMaterialize;
		ExecutionPlanContext  planContext;
		PhysicalOperatorContext operatorContext;
		
		public XTupleExpression(boolean[]        sortKeyIsGlobal,
										int[]            positionToSortKeys,
										PhysicalOperator physOp,
										boolean          doMaterialize) 
		{
			this.sortKeyIsGlobal     = sortKeyIsGlobal;
			this.positionToSortKeys  = positionToSortKeys;
			this.physOp              = physOp;
			this.doMaterialize       = doMaterialize;
		}
		/**
		 * The context is captured when iterate creates an iterator, so later calls do not affect
		 * iterators already created.
		 */
		public void setPlanContext(ExecutionPlanContext executionPlanContext)
		{
			this.planContext = executionPlanContext;
		}
        public void setPhysOpContext(PhysicalOperatorContext physOpContext)
        {
            this.operatorContext = physOpContext;
        }
		/**
		 * The copy gets no plan or operator context; both setters must be called on it again
		 * before iterating.
		 */
		public Expression copy() 
		{
			return new XTupleExpression(sortKeyIsGlobal,
										positionToSortKeys,
										physOp,
										doMaterialize);
		}
		public void explain(ExpressionPresenter out) 
		{
			out.startElement("XTupleExpression");
			out.endElement();
		}
		/**
		 * Tells callers to evaluate through iterate rather than evaluateItem.
		 */
		public int getImplementationMethod() 
		{
			return Expression.ITERATE_METHOD;
		}
		public int computeCardinality()
		{
			assert(false);
			return 0;
		}
		public void display(int level,PrintStream out,Configuration config) 
		{
			assert(false);
		}
		public Item evaluateItem(XPathContext context) throws XPathException 
		{
			assert(false);
			return null;
		}
		/**
		 * Items are ObjectValue wrappers around tuple and key arrays, so no more specific type is
		 * reported.
		 */
		public ItemType getItemType(TypeHierarchy th)
		{
			return Type.ITEM_TYPE;
		}
		/**
		 * Each new iterator continues from the operator's current state; it does not restart the
		 * operator.
		 */
		public SequenceIterator iterate(XPathContext context) throws XPathException 
		{
			return new XTupleSequenceIterator(sortKeyIsGlobal,
											  positionToSortKeys,
											  physOp,
											  planContext,
                                              operatorContext,
											  doMaterialize);
		}
	}
