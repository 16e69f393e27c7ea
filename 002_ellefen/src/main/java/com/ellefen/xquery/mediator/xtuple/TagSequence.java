package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.TagPhysOp;
import com.ellefen.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

public class TagSequence  extends Sequence
{
	private TagPhysOp operator;
	private ExecutionPlanContext planContext;
		
	public TagSequence(TagPhysOp operator, ExecutionPlanContext planContext, boolean isReferencedOnce)
	{		
		super(null, isReferencedOnce);
		this.operator = operator;
		this.planContext = planContext;
	}
	
	/**
	 * Get a SequenceUngrouper to iterate over the data items
	 * in the Sequence.
	 *
	 * @return sequence ungrouper
	 * @throws XQueryException
	 */
	public SequenceUngrouper getSequenceUngrouper() throws XQueryException
	{
		// A sequence referenced only once is handed out whole as a single item; otherwise the
		// general ungrouper is used.
		if (isReferencedOnce)
			return new TagSequenceUngrouperImpl(this);
		else 
			return new SequenceUngrouperImpl(this);
	}
	
	/**
	 * Populates the <code>value</code> field
	 * @throws XQueryException
	 */
	protected void _materialize() throws XQueryException
	{
		
		// Evaluates the operator's expression, selected by its index, against the current plan
		// context.
		value = planContext.getExecutionContext().getExpressionEvaluator().evaluateExpressionToValue(operator.getExpressionIndex(), planContext);
	}

	/**
	 * Method that returns an XQueryStreamReader to read the values
	 * in this Sequence.
	 * 
	 * @return a stream reader
	 */
	public XQueryStreamReader getStreamReader() throws XQueryException 
	{
		checkReleased();
		// a sequence referenced once and not yet materialized is streamed directly
		if (isReferencedOnce && value == null)
		{
			isReleased = true;
			
			Sequence[] sequences = 
				new Sequence[operator.getIndices().length];
			// Copies the current variables named by the operator's indices into the array the
			// reader is initialized with.
			planContext.copyCurrentVariables(
					sequences, operator.getIndices());
			
			ExpressionToXQueryStreamReader xqReader = operator.getXQueryStreamReader();
			xqReader.initialize(sequences);
			return xqReader;
		}
		
		return super.getStreamReader();
					
	}	
}
