/*
 * Performs map-driven substitution during a visitor walk: each replacement is spliced into the
 * father node, and for attribute references the underlying expression is looked up as well.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

/**
 * Replaces each visited expression that is a key of the replace map
 * with the mapped expression.
 */
public class TopDownReplacer extends DefaultCompleteVisitor {

	Map _replaceMap = null;

	public TopDownReplacer(Map replaceMap) {
		_replaceMap = replaceMap;
	}
	
	public void setReplaceMap(Map replaceMap){
		_replaceMap = replaceMap;
	}
	
	public Map getReplaceMap() {
		return _replaceMap;
	}

	/**
	 * Returns true only when the map held a replacement and the father accepted it; with remap the
	 * mapped value is cloned first, so each place it is spliced into gets its own clone.
	 */
	private boolean replaceExpr(Expression replacee, Expression father, boolean remap) throws XQueryException {
		boolean retval = false;
		if (replacee == null)
			return retval;

		Expression replacor = (Expression)_replaceMap.get (replacee);
		if (null != replacor) {
			if (remap)
				replacor =replacor.cloneExpression();
			boolean replaced = father.replaceChild (replacee, replacor);
			assert (replaced);
			retval = true;
		}
		return retval ;
	}
	
	public void visit (Expression node) 
		throws XQueryException  {
		
		Expression father = node.getFather();
		replaceExpr (node, father, true);
	}
	
	/**
	 * The attribute itself is replaced by a clone, while its underlying expression is replaced
	 * under the attribute by the mapped value itself, not a clone.
	 */
	public void visit (AttributeExpression node) 
		throws XQueryException  {
		Expression father = node.getFather();
		replaceExpr (node, father, true);
		Expression ue = node.getUnderlyingExpr();
		if (ue != null) {
			replaceExpr (ue, node, false);
		}
	}
}
