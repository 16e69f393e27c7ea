package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQConstants;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQPreparedExpression;
import com.ellefen.xquery3.XQResultSequence;
import com.ellefen.xquery3.XQSequenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implements the {@link com.ellefen.xquery3.XQPreparedExpression} interface.
 */

class DDXQPreparedExpression extends DDXQAbstractExpression implements XQPreparedExpression {

	/**
	 * The execution context is prepared here, so compile errors surface from the constructor as
	 * XQueryException.
	 */
	DDXQPreparedExpression(DDXQConnection parentConnection, String expression, DDXQStaticContext staticContext, Object queryStream) throws XQueryException, XQException {
		super(parentConnection, staticContext, queryStream);
		createOrGetExecutionContext(expression);
	}

	protected void createBindings() {
		_bindings = new DDXQBindings(_staticContext, _parentConnection, _executionContext);
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0006";
	}

	/**
	 * Executes the query represented by this XQPreparedExpression object and returns the query results as an XQResultSequence.
	 * 
	 * @return Returns an XQResultSequence for the result of executing the expression.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs while invoking this method.
	 */
	public XQResultSequence executeQuery() throws XQException {
		synchronized (_mutex) {
			try {
				checkClosed();
				// Any earlier result sequence is closed before a new execution starts.
				closeResultSequence();
				// Bindings are pushed on every run because sequenceAtEnd clears the external
				// bindings after each result is consumed.
				if (_bindings != null)
					_bindings.bindToExecutionContext(_executionContext);
				_currentResultSequence = startExecution();
				return _currentResultSequence;
			} catch (XQueryException ex) {
				throw Util.createXQException(ex, getExecutionContext());
			}
		}
	}

	/**
	 * Returns a QName array representing the names of the variables defined in the static context of this expression.
	 * 
	 * @return Returns a QName array representing the names of the variables defined in the static context of this expression.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs while invoking this method.
	 */
	public QName[] getAllExternalVariables() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			Map varDeclMap = _executionContext.getVariableDeclarations();
			Iterator itr = varDeclMap.values().iterator();
			// The array is sized from the map, and the order of names follows the map's value
			// iteration.
			QName[] names = new QName[varDeclMap.size()];
			for (int i = 0; i < names.length; i++) {
				VarDecl vd = (VarDecl) itr.next();
				names[i] = Util.createQName(vd.getOriginalName());
			}
			return names;
		}
	}

	/**
	 * This method returns an array of the declared variables which are not globally bound.
	 * 
	 * @return Returns a QName array to represent the names of each the unbound variables.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs while invoking this method.
	 */
	public QName[] getAllUnboundExternalVariables() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// Bindings are created on demand so isBound can be asked before any value was bound.
			// With none bound, every variable is returned.
			if (_bindings == null)
				createBindings();
			Map varDeclMap = _executionContext.getVariableDeclarations();
			Iterator itr = varDeclMap.values().iterator();
			ArrayList nameList = new ArrayList();
			while (itr.hasNext()) {
				VarDecl vd = (VarDecl) itr.next();
				if (_bindings.isBound(vd.getOriginalName()) == false)
					nameList.add(Util.createQName(vd.getOriginalName()));
			}
			return (QName[]) nameList.toArray(new QName[0]);
		}
	}

	/**
	 * Returns this XQuery expression's static result type.
	 * 
	 * @return Returns an XQSequenceType specifying the static result type of this XQuery expression.
	 * @exception com.ellefen.xquery3.XQException Thrown if an error occurs while invoking this method.
	 */
	public XQSequenceType getStaticResultType() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			XQType tp = _executionContext.getStaticType();
			// The common base type is preferred when one exists. Otherwise the raw static type is
			// wrapped.
			XQType baseTp = XQType.getCommonBaseType(tp);
			if (baseTp != null)
				return new DDXQSequenceType(baseTp);
			return new DDXQSequenceType(tp);
		}
	}

	/**
	 * Returns the static type of the specified global variable
	 * 
	 * @param qname This required argument is a qname specifying the variable.
	 * @return Returns an XQSequenceType specifying the static result type of this XQuery expression.
	 * @exception com.ellefen.xquery3.XQException Thrown if the static type specified by qname is not valid for this expression.
	 */
	public XQSequenceType getStaticVariableType(QName qname) throws XQException {
		synchronized (_mutex) {
			checkClosed();
			Util.checkNullParam(qname);
			Map varDeclMap = _executionContext.getVariableDeclarations();
			// The lookup uses the value key of the converted QName. If no match is found, the
			// context item fails with XQJ0038 and any other name with XQJ0026.
			VarDecl vd = (VarDecl) varDeclMap.get(Util.createQName(qname).getValueKey());
			if (vd == null) {
				if (qname.equals(XQConstants.CONTEXT_ITEM))
					throw Util.createXQException("XQJ0038");
				else
					throw Util.createXQException("XQJ0026", new Object[] { qname });
			}
			XQType tp = vd.getXQType();
			return new DDXQSequenceType(tp);
		}
	}

	void sequenceAtEnd() {
		// After this runs, the next executeQuery must rebind from _bindings.
		_executionContext.clearExternalVariableBindings();
	}
}
