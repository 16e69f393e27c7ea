/*
 * Checks whether an expression refers only to table instances in a given set, by walking it with
 * this visitor and clearing a flag when an attribute names an instance outside the set.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

final class FindTableInstances extends DefaultCompleteVisitor {
	private Set _allowedTableInstances;

	private boolean _referencesOnlyProvidedTables;

	public boolean exprReferencesOnlyTableInstances(Set allowedTableInstances,
			Expression expression) throws XQueryException {
		// Reset on every call so the visitor can be reused; an expression with no attributes
		// yields true.
		_referencesOnlyProvidedTables = true;
		_allowedTableInstances = allowedTableInstances;
		expression.accept(this);
		return _referencesOnlyProvidedTables;
	}

	@Override
	public void visit(AttributeExpression node) throws XQueryException {
		RenameRelation tableInstance = node.getTableInstance();
		// Attributes without a table instance never clear the flag.
		if (tableInstance != null) {
			if (!_allowedTableInstances.contains(tableInstance)) {
				_referencesOnlyProvidedTables = false;
			}
		}
	}
}
