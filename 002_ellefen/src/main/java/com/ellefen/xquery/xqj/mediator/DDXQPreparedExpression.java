package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQPreparedExpression;
import com.ellefen.xquery.XQResultSequence;
import com.ellefen.xquery.XQSequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.plan.PlanIterator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * This class prepares and executes XQuery expressions.
 */
public class DDXQPreparedExpression extends DDXQAbstractExpression implements
		XQPreparedExpression {

	/**
	 * Creates a prepared expression and sets up the execution context for the
	 * given query.
	 * 
	 * @throws XQueryException
	 */
	DDXQPreparedExpression(DDXQConnection con, String query, Object redefinitionLock)
			throws XQueryException {
		// The query is compiled once here. Every executeQuery call reuses this execution context.
		super(con, redefinitionLock);
		createOrGetExecutionContext(query);
	}

	/**
	 * Error identifier this prepared expression uses when it is accessed after being closed.
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0006";
	}

	/*
	 * Evaluates the query represented by this expression, using the current
	 * bindings of its external variables. Calling executeQuery() more than
	 * once closes the previous result sequence.
	 * 
	 * @return XQResultSequence The result of the evaluation
	 * @throws XQException
	 */
	public XQResultSequence executeQuery() throws XQException {
		synchronized (this.mutex) {
			try {
				checkClosed();
				// Only one result sequence stays open per prepared expression. The previous one is
				// closed before rerunning.
				if (this.currentResultSequence != null) {
					// we are reusing this expression instance: close the
					// previous result sequence and reset currentResultSequence
					this.currentResultSequence.close();
					this.currentResultSequence = null;
				}
				// Current bindings are applied before every run, so variables rebound between
				// executions take effect.
				if (bindings != null) {
					bindings.bindToExecutionContext(executionContext);
				}
				PlanIterator result = executionContext.executeQuery();
				this.currentResultSequence = new DDXQResultSequence(mutex,
						this, result);
				return this.currentResultSequence;
			} catch (XQueryException e) {
				throw LegacyUtil.XQException(e);
			}
		}
	}

	/*
	 * Returns the variables declared in the compiled query. If there are no
	 * such variables, an empty array is returned.
	 * 
	 * @return QName The whole names for all declared variables
	 */
	public QName[] getAllExternalVariables() throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			Map varDecls = executionContext.getVariableDeclarations();
			Iterator varDeclIt = varDecls.values().iterator();
			// The array is sized from the map and filled in the map's iteration order. No
			// declarations gives an empty array.
			QName[] variables = new QName[varDecls.size()];
			for (int i = 0; varDeclIt.hasNext(); i++) {
				VarDecl v = (VarDecl) varDeclIt.next();
				// Names are built from the variables' original names as declared in the query.
				variables[i] = Util.createQName(v.getOriginalName());
			}
			return variables;
		}
	}

	/**
	 * Returns the declared variables of this expression that are not currently
	 * bound. If all variables are bound, this method returns an array of
	 * size 0.
	 * 
	 * @return QName The whole names for all declared variables that aren't
	 *         bound yet
	 */
	public QName[] getAllUnboundExternalVariables() throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			// Creating empty bindings here means that, with no prior binding, every declared
			// variable is reported as unbound. Afterwards bindings is no longer null.
			if (bindings == null) {
				bindings = new DDXQBindings();
			}
			// get all variables of this query
			Iterator it = executionContext.getVariableDeclarations()
					.values().iterator();
			ArrayList list = new ArrayList();
			while (it.hasNext()) {
				VarDecl decl = (VarDecl) it.next();
				if (bindings.isBound(decl.getOriginalName()) == false) {
					list.add(Util.createQName(decl.getOriginalName()));
				}
			}
			// An empty result means every declared variable is bound.
			QName[] unboundVariables = (QName[]) list
					.toArray(new QName[] {});
			return unboundVariables;
		}
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQPreparedExpression#getStaticResultType()
	 */
	public XQSequenceType getStaticResultType() throws XQException {
		synchronized (this.mutex) {
			checkClosed();
			throw LegacyUtil.unsupportedOperation();
		}
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @see XQPreparedExpression#getStaticVariableType(QName)
	 */
	public XQSequenceType getStaticVariableType(QName varName)
			throws XQException {
		synchronized (this.mutex) {
			// The checks run in this order: closed, then null parameter, then unsupported
			// operation.
			checkClosed();
			LegacyUtil.checkNullParam(varName);
			throw LegacyUtil.unsupportedOperation();
		}
	}

}
