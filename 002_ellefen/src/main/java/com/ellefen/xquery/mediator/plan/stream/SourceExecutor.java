package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * Produces the values of one source for a streaming plan. getQuantifier must describe what execute
 * returns.
 */
abstract class SourceExecutor {
	
	final int currentValueIx;

	
	/**
	 * Constructor, which only fills the currentValueIx field.
	 * 
	 * @param _currentValueIx Index of the current value; must not be negative.
	 */
	public SourceExecutor(int _currentValueIx) {
		// The index is fixed for the executor's lifetime and may not be negative.
		assert _currentValueIx >= 0;
		this.currentValueIx = _currentValueIx;
	}
	
	
	/**
	 * Returns the cardinality of the type returned by {@link #execute(SExecutionContext)}.
	 * @return The cardinality of the type returned by {@link #execute(SExecutionContext)}.
	 */
	public abstract int getQuantifier();
	
	
	/**
	 * Executes the source.
	 * 
	 * @param scontext	The streaming execution context.
	 * @return 		An iterator over the results.
	 * @throws XQueryException
	 */
	public abstract Iterator execute(SExecutionContext scontext) throws XQueryException;
	
	
	/**
	 * Log details about this source executor like its contents to the logging context.
	 * @param context The logging context.
	 */
	public abstract void log(SPhysicalOperator.LoggerContext context);
}
