/*
 * Specializes the source-reference stream operator so that a source object arriving as an
 * SXTupleSequence is bound through its streaming value. Construction is passed unchanged to
 * SourceRefSPhysOpImpl; only the conversion step and the operator name differ.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.mediator.algebra.StreamInfo;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.util.XQueryException;

class IntermediateRefSPhysOpImpl extends SourceRefSPhysOpImpl {
	
	
	/* ------------------------------------------------------------
	 * Constructors
	 * ------------------------------------------------------------
	 */
	
	
	public IntermediateRefSPhysOpImpl(int opId,
			String labelPhys,
			String description,
			int refValueIndex,
			Expression refExpr,
			
			ExecutionPlanImpl plan,
			ModuleStaticContext moduleStaticContext,
			PlanPrepareContext planPrepareContext,
			
			StreamInfo streamInfo,
			String preProdRefStr,
			boolean sourceIsPhysical,
			SourceExecutor sourceExecutor) throws XQueryException
	{
		super (opId, labelPhys, description, refValueIndex, refExpr, plan,
				moduleStaticContext, planPrepareContext, streamInfo, preProdRefStr,
				sourceIsPhysical, sourceExecutor);
	}
	
	/* ------------------------------------------------------------
	 * Methods overriding SourceRefSPhysOpImpl
	 * ------------------------------------------------------------
	 */
	
	/*
	 * Returns false if o is a ValueRepresentation.
	 * For a SXTupleSequence, it sets up context[refValueIx] as a Streaming ValueRepresentation.
	 */

	protected boolean convertSourceObject (SExecutionContext context, Context locContext,
			Object o) throws XQueryException
	{
		assert o != null;
		// The location provider is asserted as a precondition even though this override does not
		// read it.
		assert context.shared.locationProvider != null;
		
		// A tuple sequence is not materialized here: its streaming value is stored in the context
		// slot at refValueIndex, and true reports that the object was converted.
		if (o instanceof SXTupleSequence) {
			SXTupleSequence sourceSequence = (SXTupleSequence) o;
			context.currentValue[this.refValueIndex] = 
				sourceSequence.getStreamingValue();
			
			return true;
		} else if (o instanceof ValueRepresentation) {
			// A plain ValueRepresentation leaves the context slot untouched and reports false.
			return false;
			
		} else {
			// Any other object type is rejected with a message-less XQueryException.
			throw new XQueryException();
		}
	}


	public String getOperatorName() {
		return "IntermediateRefSPhysOpImpl";
	}
	
	
	
}
