package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQExpression;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.util.XQueryException;

import java.io.Reader;

/**
 * This class is an implementation of {@link XQExpression}
 */
public class DDXQExpression extends DDXQAbstractExpression implements
		XQExpression {

	/**
	 * Creates an expression belonging to the given connection.
	 */
	DDXQExpression(DDXQConnection connection, Object redefinitionLock) {
		super(connection, redefinitionLock);
	}

	/**
	 * Error identifier this expression uses when it is accessed after being closed.
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0012";
	}

	/**
	 * This method always throws XQException: unsupported operation.
	 * 
	 * @see XQExpression#executeCommand(java.io.Reader)
	 */
	public void executeCommand(Reader commandStream) throws XQException {
		// checkClosed runs first, so a closed expression reports its closed error, not the
		// unsupported-operation error.
		synchronized (this.mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();

		}
	}

	/**
	 * This method always throws XQException: unsupported operation.
	 * 
	 * @see XQExpression#executeCommand(String)
	 */
	public void executeCommand(String command) throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();

		}
	}

	/**
	 * Unlike {@link #executeQuery(String)}, this method assumes that the
	 * synchronization is done by the calling method.
	 * 
	 * @param query
	 *            The query to be executed
	 * @return result of the query
	 * @throws XQException
	 */
	private XQResultSequence _executeQuery(String query) throws XQException {
		// Both public callers reject null with checkNullParam before calling this method, so the
		// assert only documents that rule.
		assert query != null;
		// An expression keeps at most one open result sequence. Running a new query closes the
		// previous one.
		if (this.currentResultSequence != null) {
			// we are reusing this expression instance: close the previous
			// result sequence and reset currentResultSequence
			this.currentResultSequence.close();
			this.currentResultSequence = null;
		}

		try {
			// The previous query's execution context is released or cached before a context for
			// this query text is created or fetched.
			if (executionContext != null) {
				closeOrCacheExecutionContext();
			}
			createOrGetExecutionContext(query, true);
			// Bindings already set on this expression are applied to the new context, so they
			// carry over from one query to the next.
			if (bindings != null) {
				bindings.bindToExecutionContext(executionContext);
			}
			PlanIterator result = executionContext.executeQuery();
			// The result sequence shares this mutex, so its calls are serialized with the calls on
			// this expression.
			currentResultSequence = new DDXQResultSequence(mutex, this, result);
			return currentResultSequence;
		} catch (XQueryException e) {
			throw LegacyUtil.XQException(e);
		}
	}

	/**
	 * Evaluates an XQuery expression passed in as a string. Any currently open
	 * result sequence derived from this expression is closed first.
	 * 
	 * This implementation delegates to {@link #_executeQuery(String)}.
	 * 
	 * @see XQExpression#executeQuery(String)
	 * @param query
	 *            The Query string
	 * @return The result of the query
	 * @throws XQException
	 */
	public XQResultSequence executeQuery(String query) throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			LegacyUtil.checkNullParam(query);
			return _executeQuery(query);
		}
	}

	/**
	 * Evaluates an XQuery expression read from a Reader. Any currently open
	 * result sequence derived from this expression is closed first.
	 * 
	 * This implementation reads the query into a string and delegates to
	 * {@link #_executeQuery(String)}.
	 * 
	 * @see XQExpression#executeQuery(java.io.Reader)
	 * @param queryStream
	 *            The resource that contains the query to execute
	 * @return The result of the query
	 * @throws XQException
	 */
	public XQResultSequence executeQuery(Reader queryStream) throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			LegacyUtil.checkNullParam(queryStream);
			try {
				String query = Parser
						.readExpressionString(queryStream);
				return _executeQuery(query);
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	/**
	 * Returns the query language type and version of the parent connection.
	 * 
	 * @see XQExpression#getQueryLanguageTypeAndVersion()
	 * @return the int constant for the query language type.
	 * @throws XQException
	 */
	public int getQueryLanguageTypeAndVersion() throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			// The parent context is the owning connection. The language type and version come from
			// that connection.
			return ((DDXQConnection) getParentContext())
					.getQueryLanguageTypeAndVersion();
		}
	}

}
