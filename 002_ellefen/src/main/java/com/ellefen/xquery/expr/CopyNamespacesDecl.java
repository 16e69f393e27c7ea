/*
 * Holds the two independent flags of a copy-namespaces declaration, preserve and inherit, and
 * renders each one as a keyword. Cloning passes both booleans to a new instance.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class CopyNamespacesDecl extends Expression {
    
    private boolean preserveMode;
    private boolean inheritMode;
    
    public CopyNamespacesDecl(boolean preserveMode, boolean inheritMode) {
        setPreserveMode(preserveMode);
        setInheritMode(inheritMode);
    }
    
    public boolean isPreserveModeEnabled() {
        return preserveMode;
    }
    
    /**
     * Despite the "is" prefix, this returns text: true gives "preserve" and false gives
     * "no-preserve".
     */
    public String isPreserveModeEnabledAsString() {
        return isPreserveModeEnabled() ? "preserve" : "no-preserve";
    }

    /**
     * The flags are plain booleans, so the setters do no checks and send no change notice.
     */
    public void setPreserveMode(boolean preserve) {
        this.preserveMode = preserve;
    }

    public boolean isInheritModeEnabled() {
        return inheritMode;
    }
    
    /**
     * The same pattern applies to inherit: true gives "inherit" and false gives "no-inherit".
     */
    public String isInheritModeEnabledAsString() {
        return isInheritModeEnabled() ? "inherit" : "no-inherit";
    }

    public void setInheritMode(boolean inherit) {
        this.inheritMode = inherit;
    }
    
    public void accept(com.ellefen.xquery.expr.ExpressionVisitor v) throws com.ellefen.xquery.util.XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return Expression.COPY_NAMESPACES_DECL;
    }
    
    public Expression _cloneExpression( CloneContext ctx ) throws XQueryException {
        CopyNamespacesDecl n = new CopyNamespacesDecl( preserveMode, inheritMode );
        cloneCommonExpressionProperties( ctx, this, n);
        return n;
    }

}
