/*
 * Serves as the pre-visit hook of a CheckContextItem visitor, comparing each pre-visited
 * expression with that visitor's target and recording on it whether the target was found.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

/**
 * Marks in the owning visitor where the context item is found.
 */
class CheckObject extends AllExpressionVisitor.DefaultFunctor {
    private final CheckContextItem checkContextItem;

    CheckObject(CheckContextItem cv) {
        checkContextItem = cv;
    }

    public void fPre(Expression contextItem) throws XQueryException { 
        if (contextItem.equalsExpression(checkContextItem.toBeContextualized)) {
            checkContextItem.found = true;

            // A match inside a predicate or a later path step, where notAllowed is set, also
            // blocks the substitution.
            if(checkContextItem.notAllowed) {
                checkContextItem.foundNotAllowed = true;
            }
        }
    }
} // end CheckObject class
