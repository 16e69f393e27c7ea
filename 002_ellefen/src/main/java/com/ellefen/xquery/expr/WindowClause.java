/*
 * Models a windowing variable binding: a VarDecl of the WINDOW kind that adds a window type plus
 * optional start and end variables and their conditions. Each setter checks the kind of its
 * argument with an assert, then reports the old and new child through expressionPropertyChanged
 * before storing it. The start condition is required; the end condition and all the start and end
 * variables may be absent, which the has... methods detect by a null test. Cloning rebuilds the
 * clause through the constructor and setters, so the copy goes through the same checks and
 * notifications as the original.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Represents a window clause in a for expression.
 *
 */
public class WindowClause extends VarDecl
{
    /**
     * These are the only values setWindowType accepts when assertions are on; an instance whose
     * type was never set reads 0, which is TUMBLING.
     */
    public static final int TUMBLING = 0;
    public static final int SLIDING = 1;

    private int windowType;

    /**
     * A null start or end variable means that variable is not bound, and the matching has...
     * method returns false.
     */
    private VarDecl startItem;
    private VarDecl startItemPosition;
    private VarDecl startPreviousItem;
    private VarDecl startNextItem;
    /**
     * Must be set before the clause is cloned, because _cloneExpression copies it without a null
     * check.
     */
    private Expression startCondition;
    /**
     * A plain flag rather than a child expression, so its setter sends no property-change
     * notification.
     */
    private boolean onlyEnd;

    private VarDecl endItem;
    private VarDecl endItemPosition;
    private VarDecl endPreviousItem;
    private VarDecl endNextItem;
    /**
     * May stay null, meaning no end condition was given; hasEndCondition and the clone both test
     * for that.
     */
    private Expression endCondition;

    public WindowClause(QName name, SequenceType typeDecl, Expression expression)
    {
        // The WINDOW kind passed here is what tells the VarDecl base class that this declaration
        // is a window binding.
        super(VarDecl.WINDOW, name, typeDecl, expression);
    }

    public int getWindowType()
    {
        return windowType;
    }

    public void setWindowType(int windowType)
    {
        // Checked only when assertions are enabled; otherwise any int is stored.
        assert windowType == TUMBLING || windowType == SLIDING;
        this.windowType = windowType;
    }

    public boolean hasStartItem()
    {
        return startItem != null;
    }

    public VarDecl getStartItem()
    {
        return startItem;
    }

    public void setStartItem(VarDecl startItem)
    {
        assert startItem == null || startItem.isWindowCondition();
        // The notification receives the child being replaced and its replacement, so it must run
        // before the field is overwritten, or the old child would be lost.
        expressionPropertyChanged(this.startItem, startItem);
        this.startItem = startItem;
    }

    public boolean hasStartItemPosition()
    {
        return startItemPosition != null;
    }

    public VarDecl getStartItemPosition()
    {
        return startItemPosition;
    }

    public void setStartItemPosition(VarDecl startItemPosition)
    {
        // Position variables must be positional declarations, unlike the item, previous and next
        // variables, which must be window-condition declarations.
        assert startItemPosition == null || startItemPosition.isPositional();
        expressionPropertyChanged(this.startItemPosition, startItemPosition);
        this.startItemPosition = startItemPosition;
    }

    public boolean hasStartPreviousItem()
    {
        return startPreviousItem != null;
    }

    public VarDecl getStartPreviousItem()
    {
        return startPreviousItem;
    }

    public void setStartPreviousItem(VarDecl startPreviousItem)
    {
        assert startPreviousItem == null || startPreviousItem.isWindowCondition();
        expressionPropertyChanged(this.startPreviousItem, startPreviousItem);
        this.startPreviousItem = startPreviousItem;
    }

    public boolean hasStartNextItem()
    {
        return startNextItem != null;
    }

    public VarDecl getStartNextItem()
    {
        return startNextItem;
    }

    public void setStartNextItem(VarDecl startNextItem)
    {
        assert startNextItem == null || startNextItem.isWindowCondition();
        expressionPropertyChanged(this.startNextItem, startNextItem);
        this.startNextItem = startNextItem;
    }

    public Expression getStartCondition()
    {
        return startCondition;
    }

    public void setStartCondition(Expression startCondition)
    {
        // Null is refused here, unlike setEndCondition, because the start condition is mandatory.
        assert startCondition != null;
        expressionPropertyChanged(this.startCondition, startCondition);
        this.startCondition = startCondition;
    }

    public boolean isOnlyEnd()
    {
        return onlyEnd;
    }

    public void setOnlyEnd(boolean onlyEnd)
    {
        this.onlyEnd = onlyEnd;
    }

    public boolean hasEndItem()
    {
        return endItem != null;
    }

    public VarDecl getEndItem()
    {
        return endItem;
    }

    public void setEndItem(VarDecl endItem)
    {
        assert endItem == null || endItem.isWindowCondition();
        expressionPropertyChanged(this.endItem, endItem);
        this.endItem = endItem;
    }

    public boolean hasEndItemPosition()
    {
        return endItemPosition != null;
    }

    public VarDecl getEndItemPosition()
    {
        return endItemPosition;
    }

    public void setEndItemPosition(VarDecl endItemPosition)
    {
        assert endItemPosition == null || endItemPosition.isPositional();
        expressionPropertyChanged(this.endItemPosition, endItemPosition);
        this.endItemPosition = endItemPosition;
    }

    public boolean hasEndPreviousItem()
    {
        return endPreviousItem != null;
    }

    public VarDecl getEndPreviousItem()
    {
        return endPreviousItem;
    }

    public void setEndPreviousItem(VarDecl endPreviousItem)
    {
        assert endPreviousItem == null || endPreviousItem.isWindowCondition();
        expressionPropertyChanged(this.endPreviousItem, endPreviousItem);
        this.endPreviousItem = endPreviousItem;
    }

    public boolean hasEndNextItem()
    {
        return endNextItem != null;
    }

    public VarDecl getEndNextItem()
    {
        return endNextItem;
    }

    public void setEndNextItem(VarDecl endNextItem)
    {
        assert endNextItem == null || endNextItem.isWindowCondition();
        expressionPropertyChanged(this.endNextItem, endNextItem);
        this.endNextItem = endNextItem;
    }

    public boolean hasEndCondition()
    {
        return endCondition != null;
    }

    public Expression getEndCondition()
    {
        return endCondition;
    }

    public void setEndCondition(Expression endCondition)
    {
        // endCondition can be null
        expressionPropertyChanged(this.endCondition, endCondition);
        this.endCondition = endCondition;
    }

    /*
     * @see com.ellefen.xquery.expr.Expression#_cloneExpression(com.ellefen.xquery.expr.Expression.CloneContext)
     */
    public Expression _cloneExpression(Expression.CloneContext context) throws XQueryException
    {
        // Rebuilds the base declaration from cloned parts; the type declaration is cloned only
        // when present and otherwise passed as null.
        WindowClause c = new WindowClause(getName().cloneQName(context),
                                          hasTypeDeclaration() ? (SequenceType)getTypeDeclaration()._cloneExpression(context) : null,
                                          getExpression()._cloneExpression(context));
        c.setWindowType(windowType);
        // Optional variables are cloned only when set, so absent ones stay null in the copy and
        // the has... tests give the same answers.
        if (startItem != null)
            c.setStartItem((VarDecl) startItem._cloneExpression(context));
        if (startItemPosition != null)
            c.setStartItemPosition((VarDecl) startItemPosition._cloneExpression(context));
        if (startNextItem != null)
            c.setStartNextItem((VarDecl) startNextItem._cloneExpression(context));
        if (startPreviousItem != null)
            c.setStartPreviousItem((VarDecl) startPreviousItem._cloneExpression(context));
        // Cloned without a null check; a clause whose start condition was never set would throw a
        // NullPointerException here.
        c.setStartCondition(startCondition._cloneExpression(context));
        c.setOnlyEnd(onlyEnd);
        if (endItem != null)
            c.setEndItem((VarDecl) endItem._cloneExpression(context));
        if (endItemPosition != null)
            c.setEndItemPosition((VarDecl) endItemPosition._cloneExpression(context));
        if (endNextItem != null)
            c.setEndNextItem((VarDecl) endNextItem._cloneExpression(context));
        if (endPreviousItem != null)
            c.setEndPreviousItem((VarDecl) endPreviousItem._cloneExpression(context));
        if (endCondition != null)
            c.setEndCondition(endCondition._cloneExpression(context));
        // Runs after every child has been set, so the shared properties are copied onto a fully
        // built clause.
        cloneCommonExpressionProperties(context, this, c);
        return c;
    }

    /*
     * @see com.ellefen.xquery.expr.Expression#getExpressionKind()
     */
    public int getExpressionKind()
    {
        return Expression.WINDOW_CLAUSE;
    }

    /*
     * @see com.ellefen.xquery.expr.Expression#accept(com.ellefen.xquery.expr.ExpressionVisitor)
     */
    public void accept(ExpressionVisitor visitor) throws XQueryException
    {
        // Java selects the visit overload from the static type WindowClause, so a visitor can give
        // window clauses their own handling apart from other VarDecls.
        visitor.visit(this);
    }

}
