package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;
import java.util.Set;

/**
 * Collects clones of the AttributeExpressions that belong to one of a set of tableInstances
 * as keys of the replace map.
 */

class FindAttributeExpressions extends DefaultCompleteVisitor {

    /**
     * The map is supplied by the caller and filled in place. Only its keys carry results, and
     * their values are set to null.
     */
    private Map _replaceMap = null;

    private Set /*<TableInstance>*/ _tableInstances = null;

    public FindAttributeExpressions(Set /*<TableInstance>*/ tableInstances, Map replaceMap) {
        _tableInstances = tableInstances;
        _replaceMap = replaceMap;
    }

    public void visit(AttributeExpression ae)
            throws XQueryException {

        // Expressions without a table instance are skipped. The containsKey check keeps a key from
        // being added more than once.
        if (ae.getTableInstance() != null && _tableInstances.contains(ae.getTableInstance())
                && !_replaceMap.containsKey(ae)) {
            _replaceMap.put(ae.cloneExpression(), null);
        }

    }

}
