/*
 * Represents a construction declaration whose mode is one of two int codes, PRESERVE or STRIP. A
 * static helper turns a code into its keyword, and setMode asserts a validity test.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class ConstructionDecl extends Expression {
    
    public static final int PRESERVE = 2000;
    public static final int STRIP = 2001;
    
    private int mode;
    
    public ConstructionDecl(int mode) {
        setMode(mode);
    }
    
    public int getMode() {
        return mode;
    }
    
    public String getModeAsString() {
        return getModeAsString(getMode());
    }
    
    /**
     * This method is static so a mode can be rendered without an instance. For example, 2001 gives
     * "strip", and any code other than 2000 or 2001 fails the assert or, with assertions off,
     * yields "UnknownMode".
     */
    public static String getModeAsString(int mode) {
        switch (mode) {
        case PRESERVE:
            return "preserve";
        case STRIP:
            return "strip";
        default:
            assert(false);
            return "UnknownMode";
        }
    }

    public static boolean isValidMode(int mode) {
        return mode == PRESERVE || mode == STRIP;
    }

    public void setMode(int mode) {
        assert(isValidMode(mode));
        this.mode = mode;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.CONSTRUCTION_DECL;
    }

    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        ConstructionDecl n = new ConstructionDecl( mode );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
