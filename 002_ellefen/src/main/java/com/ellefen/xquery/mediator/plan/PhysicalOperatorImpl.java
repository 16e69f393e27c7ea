/*
 * Shared base for physical operators. It holds the quantifier, the variable count and the
 * index-to-name map used for debug column names. Its prepareForExecution does nothing, and
 * subclasses override it when they need setup.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

abstract class PhysicalOperatorImpl implements PhysicalOperator
{
    protected static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;

    /**
     * Default state: no variables and quantifier 3.
     */
    protected PhysicalOperatorImpl() {
        nrVariables = 0;
        quantifier = 3;
    }

    /**
     * Subclasses such as the let-return operator pass their own quantifier and the number of
     * variables each tuple exposes.
     */
    protected PhysicalOperatorImpl(int quantifier, int nrVariables) {
            this.quantifier = quantifier;
            this.nrVariables = nrVariables;
    }

    public void prepareForExecution(ExecutionContext executionContext) throws XQueryException {
        //Do nothing here. To be overwritten by subclass if needed.
    }

    public int getVariablesSize() {
        return nrVariables;
    }

	public int getQuantifier() {
		return quantifier;
	}

	public Map getIndexToVariableNames() {
		return indexToVariableNames;
	}

	public void setIndexToVariableNames(Map indexToVariableNames) {
		// The map is kept as given, and getIndexToVariableNames returns that same reference.
		this.indexToVariableNames = indexToVariableNames;
	}

	protected int nrVariables;
    protected int quantifier;
    protected Map indexToVariableNames;

}
