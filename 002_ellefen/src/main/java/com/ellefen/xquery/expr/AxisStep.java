/*
 * One path step that applies a node test along an axis, with optional predicates kept as the
 * StepExpr expression list. Axis codes 1100 to 1106 are the forward axes and 1200 to 1204 the
 * rest, and helper methods classify the axis and turn it into a name. All four constructors funnel
 * into the one taking the axis, the test, the predicates and the abbreviation flag; the shorter
 * ones pass null predicates and a false flag. Cloning deep-clones the node test and any
 * predicates.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

public class AxisStep extends StepExpr {

    /**
     * The hundreds digit separates the groups: hasForwardAxis lists exactly the 11xx codes, and
     * hasReverseAxis negates it, so every 12xx code counts as reverse.
     */
    public final static int CHILD = 1100;
    public final static int DESCENDANT = 1101;
    public final static int ATTRIBUTE = 1102;
    public final static int SELF = 1103;
    public final static int DESCENDANT_OR_SELF = 1104;
    public final static int FOLLOWING_SIBLING = 1105;
    public final static int FOLLOWING = 1106;
    public final static int PARENT = 1200;
    public final static int ANCESTOR = 1201;
    public final static int PRECEDING_SIBLING = 1202;
    public final static int PRECEDING = 1203;
    public final static int ANCESTOR_OR_SELF = 1204;

    /**
     * Only nodeTest is reported through expressionPropertyChanged when set; axis and abbrev are
     * stored directly.
     */
    private int axis;
    private boolean abbrev;
    private Expression nodeTest;

    public AxisStep(int axis_, Expression nodeTest_) {
        this(axis_, nodeTest_, null);
    }

    public AxisStep(int axis_, Expression nodeTest_, ExpressionList predicateList_) {
        this(axis_, nodeTest_, predicateList_, false);
    }

    public AxisStep(int axis_, Expression nodeTest_, boolean abbrev_) {
        this(axis_, nodeTest_, null, abbrev_);
    }

    public AxisStep(int axis_, Expression nodeTest_, ExpressionList predicateList_, boolean abbrev_) {
        super(predicateList_);
        setAxis(axis_);
        setNodeTest(nodeTest_);
        setAbbrev(abbrev_);
    }

    public int getAxis() {
        return axis;
    }

    public boolean hasForwardAxis() {
        switch(getAxis()) {
            case CHILD:
            case DESCENDANT:
            case ATTRIBUTE:
            case SELF:
            case DESCENDANT_OR_SELF:
            case FOLLOWING_SIBLING:
            case FOLLOWING:
                return true;
            default:
                return false;
        }
    }

    public boolean hasReverseAxis() {
        // Example: PARENT (1200) is not among the forward cases, so this returns true.
        return !hasForwardAxis();
    }

    /**
     * Returns true if this is following-sibling, following, ancestor, preceding-sibling, preceding, or ancestor-or-self axises
     */
    public boolean hasFullAxis() {
        // Example: ANCESTOR (1201) and FOLLOWING (1106) return true, while PARENT (1200) and CHILD
        // (1100) return false.
        switch(getAxis()) {
            case FOLLOWING_SIBLING:
            case FOLLOWING:
            case ANCESTOR:
            case PRECEDING_SIBLING:
            case PRECEDING:
            case ANCESTOR_OR_SELF:
                return true;
            default:
                return false;
        }
    }

    public String getAxisAsString() {
        switch(getAxis()) {
            case AxisStep.CHILD:
                return "child";
            case AxisStep.DESCENDANT:
                return "descendant";
            case AxisStep.ATTRIBUTE:
                return "attribute";
            case AxisStep.SELF:
                return "self";
            case AxisStep.DESCENDANT_OR_SELF:
                return "descendant-or-self";
            case AxisStep.FOLLOWING_SIBLING:
                return "following-sibling";
            case AxisStep.FOLLOWING:
                return "following";
            case AxisStep.PARENT:
                return "parent";
            case AxisStep.ANCESTOR:
                return "ancestor";
            case AxisStep.PRECEDING_SIBLING:
                return "preceding-sibling";
            case AxisStep.PRECEDING:
                return "preceding";
            case AxisStep.ANCESTOR_OR_SELF:
                return "ancestor-or-self";
            // Reached only with assertions disabled and an unknown code stored by setAxis; the
            // placeholder text is returned instead.
            default:
                assert(false);
                return "UnknownAxis";
        }
    }

    public void setAxis(int value_) {
        assert(value_ == CHILD || value_ == DESCENDANT || value_ == ATTRIBUTE || value_ == SELF || value_ == DESCENDANT_OR_SELF || value_ == FOLLOWING_SIBLING || value_ == FOLLOWING || value_ == PARENT || value_ == ANCESTOR || value_ == PRECEDING || value_ == PRECEDING_SIBLING || value_ == ANCESTOR_OR_SELF);

        axis = value_;
    }

    public Expression getNodeTest() {
        return nodeTest;
    }

    public void setNodeTest(Expression value_) {
        assert(value_ != null);
        // A node test must be a KindTest, such as AttributeTest or AnyKindTest, or a NameTest.
        assert(value_ instanceof KindTest || value_ instanceof NameTest);

        expressionPropertyChanged(nodeTest, value_);

        nodeTest = value_;
    }

    public boolean isAbbrev() {
        return abbrev;
    }

    public void setAbbrev(boolean value_) {
        abbrev = value_;
    }

    public void accept(ExpressionVisitor expressionVisitor) throws XQueryException {
        expressionVisitor.visit(this);
    }

    public int getExpressionKind() {
        return Expression.AXIS_STEP;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // Predicates are cloned only when present; otherwise null goes to the constructor, as the
        // shorter constructors pass.
        Expression cloneNodeTest = nodeTest._cloneExpression(cloneContext);
        ExpressionList clonePredicates = hasExpressions() ? getExpressionList().cloneExpressionList(cloneContext) : null;
        AxisStep retValue = new AxisStep(axis, cloneNodeTest, clonePredicates, abbrev);
        cloneCommonExpressionProperties(cloneContext, this, retValue);
        return retValue;
    }

}
