package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.projection.StepListener;
import com.ellefen.xquery.util.XQueryException;

/**
 * Base for streaming operators. opId packs two 16-bit ids: the plan id in the high half and the
 * operator id in the low half.
 */
abstract class SPhysicalOperatorImpl implements SPhysicalOperator {

	/* The following fields are set up in the constructor */
	/** Operator Id */
	protected final int opId;
	/** Current context index */
	protected int contextIndex = -1;
	/** target variable **/
	protected final String targetVariable;
	/** Query text used for logging. */
	protected final String queryForLogging;
	

	protected SPhysicalOperatorImpl(int _opId, String _targetVariable, String _queryForLogging) {
		opId = _opId;
		assert _targetVariable != null;
		targetVariable = _targetVariable;
		queryForLogging = _queryForLogging ;
	}

	
	
	/**
	 * {@inheritDoc}
	 */
	public final void setContextIndex(final int ix) {
		// contextIndex stays -1 until this is called, and only non-negative indexes may be set.
		assert ix >= 0;
		contextIndex = ix;
	}
	
	public int getContextIndex() {
		return contextIndex;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public final String getTargetVariable() {
		return targetVariable;
	}

	
	/**
	 * Method to add common logging attributes to the XML element
	 * @param context The logging context.
	 */
	protected void addCommonLoggingAttributes(LoggerContext context) {
		assert context != null;
		// Only the operator half of opId is logged here. The plan id is not.
		context.attributes.put("opId", Short.toString(getOperatorId()));
		if (queryForLogging != null) {
			context.attributes.put("expression", queryForLogging);
		}
		if (targetVariable != null) {
			context.attributes.put("targetVariable", targetVariable);
		}
	}

	
	
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(getOperatorName());
		sb.append("[");
		sb.append("opId=").append(getOperatorId());
		sb.append(",");
		// For example, operator 5 of plan 3 prints as "Name[opId=5,pId=3]".
		sb.append("pId=").append(getPlanId());
		sb.append("]");
		return sb.toString();
	}

	

	/**
	 * {@inheritDoc}
	 */
	public short getOperatorId() {
		return getOperatorId(opId);
	}

	/**
	 * {@inheritDoc}
	 */
	public short getPlanId() {
		return getPlanId(opId);
	}

	
	protected interface SStepListener extends StepListener {
		short getPlanId();
		short getOperatorId();
		SForeignStepListener asForeignStepListener();
	}
	
	protected interface SForeignStepListener extends SStepListener {
		void nextForeignResult(SExecutionContext scontext) throws XQueryException;
	}

	
	
	
	/**
	 * Get the id of the operator.
	 * @param id Encoded id of the operator.
	 * @return The id of the operator.
	 */
	protected static short getOperatorId(int id) {
		// The low 16 bits hold the operator id, so 0x00030005 gives 5. Values above 0x7FFF come
		// back negative after the cast.
		return (short) (id & 0x0000FFFF);
	}
	
	/**
	 * Get the id of the plan for the operator. 
	 * @param id Encoded id of the operator.
	 * @return The id of the plan.  
	 */
	protected static short getPlanId(int id) {
		// The high 16 bits hold the plan id, so 0x00030005 gives 3. The shift sign-extends, but
		// the cast keeps only those 16 bits.
		return (short) (id >> 16);
	}

}
