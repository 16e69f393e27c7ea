/*
 * Evaluates a copy/modify/return transform through three child operators that share one
 * TransformContext. execute runs copy and then modify between startCopy and endCopy on the
 * execution context. The copied tuple's values are bound to the declared-variable indices before
 * modify runs, and modify is wrapped in an ApplyUpdatesPhysOpImpl that receives allowedVariables_.
 * Only after endCopy does execute start the return operator, and next pulls results from return
 * alone.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;

public class TransformPhysOpImpl extends PhysicalOperatorImpl {

	/**
	 * Holds each child's context so that a later execute with this context reuses them.
	 */
	static class TransformContext implements PhysicalOperatorContext
	{
		public PhysicalOperatorContext copyContext;
		public PhysicalOperatorContext modifyContext;
		public PhysicalOperatorContext returnContext;
	}

	private ExpressionLocation location_;

	private PhysicalOperator copy_;
	private PhysicalOperator modify_;
	private PhysicalOperator return_;

	private int[] copySourceIndices_;
	private int[] copyTargetIndices_;
    private int[] copyDeclVarIndices_; 
	/**
	 * Created empty and handed by reference to the ApplyUpdatesPhysOpImpl wrapper; this class
	 * never adds to it.
	 */
	private HashSet allowedVariables_ = new HashSet();
	private String definedVarName_;

	public TransformPhysOpImpl(int resultBindingIndex, ExpressionLocation loc, 
							   PhysicalOperator copy, PhysicalOperator modify, 
							   PhysicalOperator ret, 
							   int[] copySourceIndices, int[] copyTargetIndices, 
                               int [] copyDeclVarIndices,
							   String definedVarName)
	{
		super(resultBindingIndex, 1);
		assert loc != null;
		assert copy != null;
		assert modify != null;
		assert ret != null;
		assert copySourceIndices != null;
		assert copyTargetIndices != null;
        assert copyDeclVarIndices != null;

		location_ = loc;
		this.copy_ = copy;
		// The stored modify operator is the wrapper, so getModifyOperator returns it rather than
		// the operator passed in.
		this.modify_ = new ApplyUpdatesPhysOpImpl(modify, allowedVariables_);
		this.return_ = ret;
		this.copySourceIndices_ = copySourceIndices;
		this.copyTargetIndices_ = copyTargetIndices;
        this.copyDeclVarIndices_ = copyDeclVarIndices;
		this.definedVarName_ = definedVarName;
	}

	public PhysicalOperator getCopyOperator(){return copy_;}
	public PhysicalOperator getModifyOperator(){return modify_;}
	public PhysicalOperator getReturnOperator(){return return_;}
	/**
	 * Returns the target indices, not the source indices.
	 */
	public int[] getCopyIndices(){return copyTargetIndices_;}

	public String getTargetVarName(){return definedVarName_;}

	public void accept(com.ellefen.xquery.mediator.plan.ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext contextParam) throws XQueryException 
	{
		TransformContext transformContext = contextParam == null ? new TransformContext() : (TransformContext)contextParam;

		// startCopy runs before the try block and endCopy in its finally block, so endCopy still
		// runs if copy or modify throws, but not if startCopy itself throws.
		context.getExecutionContext().startCopy();
		try {

		// init copy operator

		transformContext.copyContext = copy_.execute(context, transformContext.copyContext);
		// Only the first tuple of the copy operator is taken.
		XTuple copyTuple = copy_.next(context, transformContext.copyContext); 

		// check copy arguments. copy must be SINGLETON (item)

		for (int i = 0; i < copySourceIndices_.length; i++) {
			// Each copy source variable must hold exactly one item; a length of 0 or 2 raises
			// XUTY0013 at the expression's line, column and URI. The check runs after copy has
			// executed.
			if (context.getCurrentVariable(copySourceIndices_[i]).getValue().getLength() != 1)
				throw MediatorMessage.createException("XUTY0013", location_.lineNumber, location_.columnNumber, location_.locationUri);
		}

        // stacking declared variables 
        if ( copyTuple != null)
            context.addXTupleBindings( copyTuple, copyDeclVarIndices_);

		// init modify operator

		transformContext.modifyContext = modify_.execute(context, transformContext.modifyContext);

		// Modify is pulled exactly once, and its tuple is expected to be null or to carry an empty
		// sequence at index 0.
		XTuple modifyTuple = modify_.next(context, transformContext.modifyContext); 
		assert modifyTuple == null || (modifyTuple.getSequenceAtIndex(0).getValue() instanceof EmptySequence);

		} finally {
			context.getExecutionContext().endCopy();
		}
		// init return operator - it shall be done *after* UF is applied

		transformContext.returnContext = return_.execute(context, transformContext.returnContext);
		
		return transformContext;
	}

	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext contextParam) throws XQueryException 
	{
		// contextParam must be the TransformContext that execute returned, since next reads its
		// return context.
		TransformContext transformContext =(TransformContext)contextParam;
		return return_.next(context, transformContext.returnContext);
	}
}
