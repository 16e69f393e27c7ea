/*
 * Represents a binary comparison whose two operands come from LeftRightHandSideExpression and
 * whose kind is an int operator code. The codes fall into three groups: value (200-205), general
 * (300-305) and node (400, 500, 501). Each is...Comparison method places an operator in exactly
 * one group. getOperatorAsString maps each code to its XQuery spelling, and cloning deep-copies
 * both operands while keeping the operator code.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ComparisonExpr extends LeftRightHandSideExpression {
    
    /**
     * Value comparison codes print as keywords; for example, LT (202) prints as "lt".
     */
    public static final int EQ = 200;
    public static final int NE = 201;
    public static final int LT = 202;
    public static final int LE = 203;
    public static final int GT = 204;
    public static final int GE = 205;
    
    /**
     * General comparison codes print as symbols; for example, LESS_THAN_OR_EQUAL (303) prints as
     * "<=".
     */
    public static final int EQUAL = 300;
    public static final int NOT_EQUAL = 301;
    public static final int LESS_THAN = 302;
    public static final int LESS_THAN_OR_EQUAL = 303;
    public static final int GREATER_THAN = 304;
    public static final int GREATER_THAN_OR_EQUAL = 305;
    
    /**
     * Node comparison codes test identity and document order and print as "is", "<<" and ">>".
     */
    public static final int IS = 400;
    public static final int BEFORE = 500;
    public static final int AFTER = 501;
    
    private int operator;
    
    public ComparisonExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
        super(leftHandSide, rightHandSide);
        setOperator(operator);
    }
    
    public int getOperator() {
        return operator;
    }
    
    public String getOperatorAsString() {
        switch (getOperator()) {
        case EQ:
            return "eq";
        case NE:
            return "ne";
        case LT:
            return "lt";
        case LE:
            return "le";
        case GT:
            return "gt";
        case GE:
            return "ge";
            
        case EQUAL:
            return "=";
        case NOT_EQUAL:
            return "!=";
        case LESS_THAN:
            return "<";
        case LESS_THAN_OR_EQUAL:
            return "<=";
        case GREATER_THAN:
            return ">";
        case GREATER_THAN_OR_EQUAL:
            return ">=";
            
        case IS:
            return "is";
        case BEFORE:
            return "<<";
        case AFTER:
            return ">>";
            
        // An unknown code fails the assert when assertions are enabled; otherwise the placeholder
        // text is returned.
        default:
            assert(false);
            return "UnknownOperator";
        }
    }
    
    public void setOperator(int operator) {
        // Only the fifteen listed codes pass, and only while assertions are enabled; the
        // constructor runs this check too.
        assert(operator == EQ || operator == NE || operator == LT || operator == LE || operator == GT || operator == GE ||
                operator == EQUAL || operator == NOT_EQUAL || operator == LESS_THAN || operator == LESS_THAN_OR_EQUAL || 
                operator == GREATER_THAN || operator == GREATER_THAN_OR_EQUAL ||
                operator == IS || operator == BEFORE || operator == AFTER);
        this.operator = operator;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    /**
     * For LT (202) this returns true while the general and node tests return false, since each
     * code appears in only one of the three switches.
     */
    public boolean isValueComparison() {
        switch (operator) {
        case EQ: 
        case NE: 
        case LT: 
        case LE: 
        case GT: 
        case GE:
            return true;
        default:
            return false;
        }
    }

    public boolean isGeneralComparison() {
        switch (operator) { 
        case EQUAL: 
        case NOT_EQUAL: 
        case LESS_THAN: 
        case LESS_THAN_OR_EQUAL: 
        case GREATER_THAN: 
        case GREATER_THAN_OR_EQUAL: 
            return true;
        default:
            return false;
        }
    }

    public boolean isNodeComparison() {
        switch (operator) { 
        case IS: 
        case BEFORE: 
        case AFTER:
            return true;
        default:
            return false;
        }
    }

    public int getExpressionKind() {
        return Expression.COMPARISON_EXPR;
    }

    public Expression _cloneExpression(CloneContext ctx) throws XQueryException {
        // Only the operands are cloned; the operator is an int and is passed on as it is.
        ComparisonExpr n = new ComparisonExpr( getLeftHandSide()._cloneExpression(ctx), operator,  getRightHandSide()._cloneExpression(ctx));
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
