package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.Set;

/**
* An interface implemented by classes that take some action as part of the apply-updates operation.
*/

public interface PendingUpdateAction {

	/**
	 * Apply the requested action
	 * @param context the evaluation context
	 * @param affectedSet the set of nodes whose trees have been affected by updates (the root
	 * of the tree is added to this set).
	 * @throws XPathException if an error occurs during the operation
	 */

	public void apply(XPathContext context, Set affectedSet) throws XPathException;

	/**
	 * Get the target node indicated by this update action
	 * @return the target node
	 */

	public NodeInfo getTargetNode();

	/**
	 * Get the application phase. Returns an int in the range 1-6; actions are applied
	 * in ascending order of phase.
	 * @return the application phase
	 */

	public int getApplyPhase();
}
