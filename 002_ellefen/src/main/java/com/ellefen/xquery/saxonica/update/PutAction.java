package com.ellefen.xquery.saxonica.update;

import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.query.QueryResult;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

/**
 * Serializes a node to a URI. It runs in phase 6, so the output reflects every other update in the
 * list.
 */
public class PutAction implements PendingUpdateAction {

	private NodeInfo node;
	private String outputUri;
	
	public PutAction(NodeInfo node, String outputUri) {
		this.node = node;
		this.outputUri = outputUri;
	}

	/**
	 * Apply the requested action: serialize the node to the output URI
	 *
	 * @param context     the evaluation context
	 * @param affectedSet the set of nodes whose trees have been affected by updates
	 * @throws com.ellefen.xquery.saxon.trans.XPathException
	 *          if an error occurs during the operation
	 */

	public void apply(XPathContext context, Set affectedSet) throws XPathException {
		// Output is always XML with indentation; no other serialization options are taken.
		StreamResult sr = new StreamResult(outputUri);
		Properties props = new Properties();
		props.setProperty("method", "xml");
		props.setProperty("indent", "yes");
		QueryResult.serialize(node, sr, props);
	}

	/**
	 * Get the target node indicated by this update action
	 *
	 * @return the target node
	 */

	public NodeInfo getTargetNode() {
		return node;
	}

	/**
	 * Get the application phase. Returns an int in the range 1-6.
	 * put actions come last, to ensure that the output document reflects all updates.
	 *
	 * @return the application phase
	 */

	public int getApplyPhase() {
		return 6;
	}
}
