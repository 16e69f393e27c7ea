package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

/**
 * Currently we only support XQuery For-Let streams, i.e.,
 * the right subplan depends only on bindings of the left subplan, but not vice-versa. 
 * 
 *
 */
class JoinSPhysOpImpl extends SPhysicalOperatorImpl {
	protected final SPhysicalOperator leftChild;
	protected final SPhysicalOperator rightChild;
	protected final int leftValueIx;

	/**
	 * This is a state marker in operatorContext[contextIndex]. It is compared by identity, so its
	 * text has no meaning.
	 */
	protected final static Object FetchRightChild = "Fetch right child";

	/* ------------------------------------------------------------
	 * Constructor
	 * ------------------------------------------------------------
	 */

	public JoinSPhysOpImpl(int opId, String labelPhys, String description,
			SPhysicalOperator left, int leftValueIx,
			SPhysicalOperator right)
	{
		super(opId, labelPhys, description);
		assert left != null;
		assert leftValueIx != -1;
		assert right != null;

		this.leftChild = left;
		this.leftValueIx = leftValueIx;
		this.rightChild = right;
	}

	public SPhysicalOperator getLeftChild() {
		return leftChild;
	}
	public SPhysicalOperator getRightChild() {
		return rightChild;
	}

	/* ------------------------------------------------------------
	 * Methods overriding SPhysicalOperator
	 * ------------------------------------------------------------
	 */

	public void execute (SExecutionContext context) throws XQueryException {
		// Only the left child runs here. Null state makes the first next() fetch a left tuple, and
		// the right child runs only after a left tuple is bound.
		leftChild.execute(context);
		context.operatorContext[contextIndex] = null;
		context.currentValue[leftValueIx] = null;
	}
	
	
	public boolean applyXmlProjection() {
		return false;
	}

	public void streamableSourceChanged (SExecutionContext context)
	throws XQueryException {
		// Same reset as execute(), but the left child is not re-executed.
		context.operatorContext[contextIndex] = null;
		context.currentValue[leftValueIx] = null;
	}

	public SValueRepresentation next (SExecutionContext context) throws XQueryException {
		Object state = context.operatorContext[contextIndex];

		if (state == AtEnd) {
			return null;
		} else {

			/* 
			 * For each tuple of the left child, this op calls the right child.
			 * We cannot keep left tuples, only the current one.
			 */

			for ( ; state != AtEnd; ) {
				// The right child keeps producing results for the current left tuple. When it runs
				// dry, the binding is cleared and the loop falls through to the next left tuple.
				if (state == FetchRightChild) {
					SValueRepresentation rightValue = rightChild.next(context);
					if (rightValue != null) {
						return rightValue;
						// stay in FetchRightChild mode
					}
					/* else: rightValue end */
					context.currentValue[leftValueIx] = null;	
				}
				/* else fetch next left tuple */
				SValueRepresentation leftValue = leftChild.next(context);
				// Once the left side is exhausted, the state stays AtEnd. Later calls then return
				// null without touching either child.
				if (leftValue == null) {
					/* end */
					context.operatorContext[contextIndex] =
						state = AtEnd;
					return null;
				}

				// The left tuple must be bound before rightChild.execute(), because the right
				// subplan reads its bindings from currentValue[leftValueIx].
				context.currentValue[leftValueIx] = leftValue;
				context.operatorContext[contextIndex] =
					state = FetchRightChild;
				rightChild.execute(context);
			}
			// The loop is left only through its returns.
			return null;	/* actually unreached */
		}
	}

	public String getOperatorName() {
		return "JoinSPhysOpImpl";
	}

	public void log(LoggerContext lc) throws XQueryException {
		addCommonLoggingAttributes(lc);
		lc.attributes.put("leftValueIx", Integer.toString(leftValueIx));
		lc.beginOperator(getOperatorName());
		leftChild.log(lc);
		rightChild.log(lc);
		lc.endOperator();
	}
}
