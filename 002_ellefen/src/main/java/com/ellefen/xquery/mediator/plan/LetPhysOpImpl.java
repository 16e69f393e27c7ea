/*
 * Gathers the output of a child with one variable into a single sequence and binds it as one
 * variable. execute runs the child and wraps the child's context in a LetSequence. When isCopy is
 * set, the first item the sequence's ungrouper yields is read through its stream reader into a
 * linked tree, which replaces the sequence. After the occurrence check, the result is stored as
 * one tuple; next returns it once and then null.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.xtuple.LetSequence;
import com.ellefen.xquery.mediator.xtuple.LinkedTreeModelFactory;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.SequenceUngrouper;
import com.ellefen.xquery.mediator.xtuple.Utils;
import com.ellefen.xquery.mediator.xtuple.XQueryStreamReaderToLinkedTree;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public class LetPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
	private PhysicalOperator child;
	private String name;
	private boolean isCopy; /* copy the Sequence child outputs */
	private boolean isReferencedOnce;
	private final int occurrence;
	private final String typeName;
	private final MappedExpressionLocation loc;

	LetPhysOpImpl(String name, boolean isCopy, int quantifier,
			PhysicalOperator child, boolean isReferencedOnce, int occurrence,
			String typeName, MappedExpressionLocation loc) {
		super(quantifier, 1);
		// The child must produce exactly one variable, and its values make up the sequence.
		assert (child.getVariablesSize() == 1);
		this.name = name;
		this.isCopy = isCopy;
		this.child = child;
		this.isReferencedOnce = isReferencedOnce;
		this.occurrence = occurrence;
		this.typeName = typeName;
		this.loc = loc;
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext c,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (c != null);

		LetContext letCtx = (LetContext) ctx;

		if (letCtx == null) {
			letCtx = new LetContext();
		}

		letCtx.child = child.execute(c, letCtx.child);

		// Built over the child's context, not over tuples pulled here.
		Sequence seq = new LetSequence(this, c, letCtx.child, isReferencedOnce);
		if (isCopy) {
			SequenceUngrouper su = seq.getSequenceUngrouper();
			// Only the first item is copied; an empty ungrouper gives the empty sequence instead.
			if (su.hasNext()) {
				XQueryStreamReader streamReader = su.next().getStreamReader();

				Value value = new XQueryStreamReaderToLinkedTree(
						new LinkedTreeModelFactory(c.getExecutionContext()
								.getExpressionEvaluator().getController()))
						.process(streamReader);
				seq = new Sequence(value, false);
				// The copied tree is registered with the execution context as well as wrapped in
				// the new Sequence.
				c.getExecutionContext().addCopyValue(value);
			} else {
				seq = Sequence.getEmptySequence();
			}
		}
		Utils.checkOccurrence(occurrence, seq, typeName, loc);
		letCtx.xtuple = new XTuple(seq, this);
		return letCtx;
	}

	public XTuple next(ExecutionPlanContext context,
			PhysicalOperatorContext ctx) throws XQueryException {
		assert (context != null);
		assert (ctx != null);

		LetContext c = (LetContext) ctx;
		XTuple rv = c.xtuple;
		// Cleared so that the next call returns null, giving one tuple per execute.
		c.xtuple = null;
		return rv;
	}

	public void accept(ExecutionPlanVisitor v) throws XQueryException {
		v.visit(this);
	}

	public PhysicalOperator getChild() {
		return child;
	}

	public String getName() {
		return name;
	}

	public boolean isCopy() {
		return isCopy;
	}

	class LetContext implements PhysicalOperatorContext {
		private XTuple xtuple;
		PhysicalOperatorContext child;
	}
}
