/*
 * Declaration that carries a single policy code, PRESERVE or STRIP, which getPolicyAsString maps
 * to "preserve" and "strip". The int is asserted when set, is not reported through
 * expressionPropertyChanged, and is copied directly when cloning.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class BoundarySpaceDecl extends Expression{

    public final static int PRESERVE = 2000;
    public final static int STRIP = 2001;

    private int policy;

    public BoundarySpaceDecl(int value_) {
        super();
        setPolicy(value_);
    }

    public int getPolicy() {
        return policy;
    }

    public String getPolicyAsString() {
        switch(getPolicy()) {
            case BoundarySpaceDecl.PRESERVE:
                return "preserve";
            case BoundarySpaceDecl.STRIP:
                return "strip";
            // Reached only when assertions are disabled and setPolicy stored some other value; the
            // placeholder text is returned then.
            default:
                assert(false);
                return "UnknownPolicy";
        }
    }

    public void setPolicy(int value_) {
        assert(value_ == PRESERVE || value_ == STRIP);

        policy = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.BOUNDARY_SPACE_DECL;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        BoundarySpaceDecl retValue = new BoundarySpaceDecl(policy);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
