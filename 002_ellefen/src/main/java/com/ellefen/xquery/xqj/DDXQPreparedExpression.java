package com.ellefen.xquery.xqj;

import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequenceType;

/**
 * DDXQPreparedExpression implements the XQPreparedExpression interface.
 * 
 * @see javax.xml.xquery.XQPreparedExpression
 */
class DDXQPreparedExpression extends DDXQAbstractExpression implements
		XQPreparedExpression {

	/**
	 * Constructs a <code>DDXQPreparedExpression</code>.
	 * 
	 * @param parent
	 *            The parent <code>DDXQConnection</code>.
	 * @param query
	 *            The query string to prepare.
	 * @param context
	 *            The <code>DDXQStaticContext</code> to use for parsing the
	 *            query.
	 * @param source
	 *            The source of the query.
	 * @exception XQueryException
	 *                 If a query parsing error occurs.
	 * @exception XQException
	 *                 If the compiled Expression cannot be created.
	 */
	DDXQPreparedExpression(DDXQConnection parent, String query,
			DDXQStaticContext context, Object source) throws XQueryException,
			XQException {
		// The query is compiled during construction, so parse errors surface when the expression
		// is prepared, not when it is executed.
		super(parent, context, source);

		// Prepare the query.
		createOrGetExecutionContext(query);
	}

	/**
	 * Create query parameter bindings.
	 */
	protected void createBindings() {
		_bindings = new DDXQBindings(_staticContext, _parentConnection,
				_executionContext);
	}

	/**
	 * Get the identifier to use for the XQException when referencing a closed
	 * object.
	 * 
	 * @return The closed error identifier.
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0006"; // closed XQPreparedExpression
	}

	/**
	 * Executes the prepared expression with external bindings returning the
	 * result as an XQResultSequence.
	 * 
	 * @return The result sequence.
	 * @throws XQException
	 *             If an error occurs executing the specified expression.
	 * @see javax.xml.xquery.XQPreparedExpression#executeQuery()
	 */
	public XQResultSequence executeQuery() throws XQException {
		// Order matters: any open result is closed first, so only one result sequence is open per
		// expression. Bindings are applied before startExecution so the run sees the current
		// values.
		synchronized (_mutex) {
			try {
				checkClosed();
				// Close any currently open result.
				closeResultSequence();
				// Bind the external variables to the execution context.
				if (_bindings != null) {
					_bindings.bindToExecutionContext(_executionContext);
				}
				_currentResultSequence = startExecution();
				return _currentResultSequence;
			} catch (XQueryException ex) {
				throw Util.createXQException(ex, getExecutionContext());
			}
		}
	}

	/**
	 * Returns a list of all external variables in this query.
	 * 
	 * @return a list of <code>QName</code>s for external variables.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public QName[] getAllExternalVariables() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// The array is sized from the declaration map and filled in its iteration order. It
			// includes bound and unbound variables and is empty when the query declares none.
			Map varDeclMap = _executionContext.getVariableDeclarations();
			Iterator iter = varDeclMap.values().iterator();
			QName[] list = new QName[varDeclMap.size()];
			int n = 0;
			while (iter.hasNext()) {
				VarDecl decl = (VarDecl) iter.next();
				list[n++] = Util.createQName(decl.getOriginalName());
			}
			return list;
		}
	}

	/**
	 * Returns a list of all external variables in this query for which no value
	 * has been bound.
	 * 
	 * @return a list of <code>QName</code>s for external variables.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 */
	public QName[] getAllUnboundExternalVariables() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// Create the bindings if there are none yet.
			if (_bindings == null) {
				// Creating bindings lazily means that, before any value is bound, every declared
				// variable is reported as unbound.
				createBindings();
			}

			Iterator iter = _executionContext.getVariableDeclarations()
					.values().iterator();
			List list = new ArrayList();

			while (iter.hasNext()) {
				VarDecl decl = (VarDecl) iter.next();
				if (_bindings.isBound(decl.getOriginalName()) == false) {
					list.add(Util.createQName(decl.getOriginalName()));
				}
			}
			// Empty when every declared variable is bound.
			return (QName[]) list.toArray(new QName[0]);
		}
	}

	/**
	 * Returns the static type of the result sequence as an XQSequenceType.
	 * If the static type has a common base type, that type is returned.
	 * 
	 * @return The static type of the result sequence as an XQSequenceType.
	 * @throws XQException
	 *             If an error occurs retrieving the information.
	 * @see javax.xml.xquery.XQExpression#getStaticResultType()
	 */
	public XQSequenceType getStaticResultType() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			XQType xqtype = _executionContext.getStaticType();

			// Uses the common base type when one exists. Otherwise the full static type is
			// returned.
			XQType ctype = XQType.getCommonBaseType(xqtype);

			if (ctype != null) {
				return new DDXQSequenceType(ctype);
			}

			return new DDXQSequenceType(xqtype);
		}
	}

	/**
	 * @see javax.xml.xquery.XQExpression#getStaticVariableType(javax.xml.namespace.QName)
	 */
	public XQSequenceType getStaticVariableType(QName qname) throws XQException {
		synchronized (_mutex) {
			checkClosed();
			Util.checkNullParam(qname);
			VarDecl decl = (VarDecl) _executionContext
					.getVariableDeclarations().get(
							Util.createQName(qname).getValueKey());
			if (decl == null) {
				// The context item is not a declared variable, so it gets its own error, XQJ0038.
				// Any other unknown name gives XQJ0026.
				if (qname.equals(XQConstants.CONTEXT_ITEM)) {
					throw Util.createXQException("XQJ0038");
				}
				throw Util.createXQException("XQJ0026", new Object[] { qname });
			}
			XQType xqtype = decl.getXQType();
			return new DDXQSequenceType(xqtype);
		}
	}

	/**
	 * Called when an iteration over a sequence encounters the end.
	 * 
	 */
	void sequenceAtEnd() {
		// The query is done executing, so throw away all bindings
		_executionContext.clearExternalVariableBindings();
	}

}
