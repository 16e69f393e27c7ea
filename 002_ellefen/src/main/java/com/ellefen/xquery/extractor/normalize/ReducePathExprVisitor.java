/*
 * Reduces path expressions whose head builds nodes by evaluating each step against that head at
 * compile time. The head may be a computed constructor, a FLWOR, a sequence, an i2n call, an XML
 * value, an xmlquery call or a variable bound to one. visit(PathExpr) stores the steps and visits
 * the head. The head's visit method calls evalPathExpr, which calls reduceSteps, and reduceSteps
 * runs each step over the current result set (currPathExprResults) into currStepResults, then
 * promotes those results for the next step. XML values and xmlquery calls cannot be walked, so a
 * step applied to them is appended to a generated or cloned xmlquery call, tracked per original in
 * the mapper maps. ConstructResult builds the replacement from highestVisited and the final
 * results. If any item cannot be evaluated, resultUnknown is set and the path is left as it was.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * A visit method that replaces the visited node registers the new node with
 * setSubstituteExpression. The caller reads it back with getSubstituteExpression and then calls
 * resetSubstitution, as visit(FLWORExpr) and visit(IfExpr) do for their children.
 */
public class ReducePathExprVisitor extends SubstituteVisitor {

    private Expression currHead = null;
    /**
     * Set when an item or node test cannot be decided statically. It is cleared only at the start
     * of visit(PathExpr), and once set it stops the path from being replaced.
     */
    private boolean resultUnknown;

    // Results from evaluation of a path expression, or part of a path expression.
    // Potentially, there is more than one result.  Not all possible results
    // are included in the tree:  only results that are descendants of the highest
    // visited node (the node that the original steps were processed against), or
    // unknown (indicated by the resultUnknown flag).
    //
    private TreeSet currPathExprResults;

    // Results from evaluation of a partial step through all the nodes in
    // currPathExprResults.  This set of results may not be complete
    // depending on the results from evaluation of the step through the nodes.
    // It will be copied into currPathExprResults for the next step.
    private TreeSet currStepResults;

    /**
     * Orders both result sets. Items the comparator treats as equal are stored once per set, so an
     * item reached twice in one step is kept once.
     */
    private ExpressionComparator expressionComparator;

    /**
     * The owning normalizer. It supplies the static context, the nvu type and kind helpers, the
     * vng variable-name generator and the try-normalization visitors used below.
     */
    private NormalizeVisitor normalizeVisitor;

    /**
     * The ddo() declarations, looked up once. visit(PathExpr) wraps a FLWOR or sequence head's
     * result in a call to them.
     */
    private FunctionDecl[] ddoDecl;

    /**
     * Builds the final replacement from highestVisited and the last result set. reset() recreates
     * it so no state carries over between uses.
     */
    private ConstructResult constructResult;

    /**
     * The steps after the head of the path being reduced. It is non-null only during
     * visit(PathExpr), which asserts it is null on entry and sets it back to null on every exit
     * after the assignment.
     */
    private ExpressionList steps;

    /**
     * The node the results are built under. It starts at the head expression, or at the expression
     * recorded in its normalization context. getParentNode moves it up when a parent step climbs
     * above it, and it moves to an XML value's parent when that value is turned into an xmlquery.
     */
    private Expression highestVisited;

    /**
     * True when a step uses a reverse axis, or is any function call while fn:root support is on.
     * It is recomputed for each path in visit(PathExpr).
     */
    private boolean hasBackwardSteps;

    // Indicates that an item is inside a fn:i2n function.
    private boolean inI2n;
    // i2n calls that were kept because of a text() self step; an entry is removed
    // again when a parent step moves past the call.
    private Map textOnlyFromI2ns;

    // Map an original XML value or xmlquery call to the xmlquery calls generated from it.
    private Map originalXmlcolToGeneratedXmlQueryMapper;
    /**
     * Receives the original-to-generated entries for the step being evaluated. After each step,
     * reduceStep(Expression) moves its contents into originalXmlcolToGeneratedXmlQueryMapper and
     * clears it.
     */
    private Map currOriginalXmlcolToGeneratedXmlQueryMapper;

    /**
     * Set whenever a path is replaced. substitute() clears it, so getExprChanged reports only
     * changes made by the last substitute call.
     */
    private boolean exprChanged = false;

    /**
     * Level is the level of node in the tree
     */
    private int currentLevel = 0;

    /**
     * This is off here. When it is on, any function-call step counts as backward in
     * hasBackwardsSteps and is treated as fn:root in reduceStepOnElemOrDoc, as asserted there.
     */
    private boolean _supportFnRoot = false; // When set, fn:root() steps are reduced as well.

    /**
     * hasBackwardSteps starts true, but visit(PathExpr) recomputes it before any reduction reads
     * it.
     */
    public ReducePathExprVisitor(NormalizeVisitor normalizeVisitor)
    {
        expressionComparator = new ExpressionComparator();
        this.normalizeVisitor = normalizeVisitor;
        ddoDecl = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_DDO);
        constructResult = new ConstructResult(this.normalizeVisitor);
        hasBackwardSteps = true;
    }

    /**
     * Drops the per-query state so the visitor can be reused. resultUnknown, inI2n,
     * hasBackwardSteps and exprChanged are not touched here because their own entry points reset
     * them.
     */
    public void reset()
    {
        textOnlyFromI2ns = null;

        currHead = null;
        highestVisited = null;
        steps = null;
        constructResult = new ConstructResult(this.normalizeVisitor);
        currPathExprResults = null;
        currStepResults = null;
        originalXmlcolToGeneratedXmlQueryMapper = null;
        currOriginalXmlcolToGeneratedXmlQueryMapper = null;
    }

    /**
     * Clears exprChanged before the walk. The asserts check that parent links are consistent
     * before and after the substitution.
     */
    public Expression substitute(Expression e) throws XQueryException
    {
        assert CheckParentsVisitor.checkExpression(e);
        exprChanged = false;
        Expression e1 = super.substitute(e);
        assert CheckParentsVisitor.checkExpression(e1);
        return e1;
    }

    public boolean getExprChanged() throws XQueryException
    {
        return exprChanged;
    }

    /**
     * Only a path with a head and at least one step is reduced. The head's visit method registers
     * the replacement, and this method then decides whether it replaces the whole path.
     */
    public void visit(PathExpr e) throws XQueryException
    {
        resultUnknown = false;

        // With zero or one step there is no step to apply to the head, so the path is left alone.
        if ((e.getSteps() == null) || (e.getSteps().size() <= 1))
        {
            originalXmlcolToGeneratedXmlQueryMapper = null;
            return;
        }

        // The first step is the head, and the rest are the steps evaluated against it. For
        // example, for elem/child::a/self::b the head is the constructor and steps holds child::a
        // and self::b.
        Expression head = e.getSteps().get(0);
        ExpressionList steps = e.getSteps().subList(1,e.getSteps().size());

        // An atomic head is allowed only when its static type is the empty sequence.
        assert !normalizeVisitor.nvu.isAtomic(head) || ((head.getXQType() != null) && head.getXQType().isEmpty());

        // A FLWOR or sequence head gets its result wrapped in a ddo() call.
        boolean wrapInDdo = (head.getExpressionKind() == Expression.FLWOR_EXPR) || (head.getExpressionKind() == Expression.EXPR);

        // A path nested inside the head would trip this assert, because steps stays set until this
        // path is finished.
        assert this.steps == null;
        this.steps = steps;

        // Whether the path has backward steps decides, in reduceSteps, where the evaluation starts
        // and whether a rename context is built.
        hasBackwardSteps = hasBackwardsSteps(steps);

        inI2n = false;
        // Fresh maps for each path, so generated xmlquery calls and text-only i2n entries from an
        // earlier path do not leak into this one.
        this.textOnlyFromI2ns = new HashMap();
        this.originalXmlcolToGeneratedXmlQueryMapper = new HashMap();

        this.currOriginalXmlcolToGeneratedXmlQueryMapper = new HashMap();

        // While currHead is set, evalPathExpr can tell whether the matched expression is the head
        // itself or lies inside it.
        currHead = head;

        // Visiting the head dispatches to the visit methods below, which call evalPathExpr and may
        // register a substitute or rewrite part of the head in place.
        head.accept(this);

        currHead = null;

        // Some item could not be evaluated, so no replacement is installed. steps is still cleared
        // so the next path passes the assert at entry.
        if (resultUnknown)
        {
            this.steps = null;
            return;
        }

        exprChanged = true;

        // No substitute was registered, for example because a FLWOR head had its return expression
        // replaced in place. The head alone then replaces the path, since the steps have already
        // been folded into it.
        if(!isSubstitutionRegistered())
        {
            if (wrapInDdo)
                setSubstituteExpression(FunctionDecl.createFunctionCall(this.ddoDecl, DefaultExpressionList.create(head)));
            else
                setSubstituteExpression(head);
        }
        else
        {
            // A substitute for the head was registered. The registration is reset before the
            // ddo-wrapped call is registered in its place.
            if (wrapInDdo)
            {
                FunctionCall call = FunctionDecl.createFunctionCall(this.ddoDecl, DefaultExpressionList.create(getSubstituteExpression()));
                resetSubstitution();
                setSubstituteExpression(call);
            }
        }
        // Clearing both fields ends the per-path state, so the assert at entry holds for the next
        // path.
        this.steps = null;
        originalXmlcolToGeneratedXmlQueryMapper = null;
    }

    /**
     * Returns true at the first axis step with a reverse axis. When fn:root support is on, it also
     * returns true at the first function-call step. Other step kinds are ignored.
     */
    private boolean hasBackwardsSteps(ExpressionList steps)
    {
        for(int i = 0;i < steps.size();i++)
        {
            Expression e = steps.get(i);
            switch(e.getExpressionKind())
            {
                case Expression.AXIS_STEP:
                {
                    AxisStep step = (AxisStep)e;
                    if (step.hasReverseAxis())
                    {
                        return true;
                    }
                    break;
                }
                case Expression.FUNCTION_CALL:
                {
                    if (_supportFnRoot)
                    {
                        FunctionCall call = (FunctionCall)e;
                        assert call.getBuiltInFunction() == BuiltInFunctions.FN_ROOT;
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Gives a generated expression a clone of the original's ExprId, which is marked as an
     * xmlquery id when the generated expression is an xmlquery call. It records the pair in the
     * current step's map, creating the list on first use, and turns off tryNormalization on the
     * original.
     */
    private void cloneNormalizationContext(Expression orig, Expression generated) throws XQueryException
    {
        ExprId id = (ExprId)orig.getNormalizationContext().clone(new Expression.CloneContext());
        // Generated xmlquery calls get an xmlquery id.
        if (normalizeVisitor.nvu.isXMLQuery(generated))
                id.setIsXmlqueryExprid();
        generated.setNormalizationContext(id);
        // An original can produce several generated calls, so each key maps to a list.
        ArrayList l = (ArrayList)currOriginalXmlcolToGeneratedXmlQueryMapper.get(orig);
        if (l == null)
        {
            l = new ArrayList();
            currOriginalXmlcolToGeneratedXmlQueryMapper.put(orig, l);
        }
        l.add(generated);

        orig.setTryNormalization(false);
    }

    /**
     * Only a variable whose declared expression is an xmlquery call goes through step evaluation.
     * Its normalization context must already be set.
     */
    public void visit(VarName e) throws XQueryException
    {
        VarDecl vd = e.getVariableDeclaration();
        Expression ve = vd.getExpression();

        if (normalizeVisitor.nvu.isXMLQuery(ve))
        {
            assert e.getNormalizationContext() != null;
            evalPathExpr(e);
        }
    }

    /**
     * Only the return expression contributes to the path's result, so only it is visited. Its
     * replacement is put into the FLWOR in place, and no registration is left for visit(PathExpr)
     * to use.
     */
    public void visit(FLWORExpr e) throws XQueryException
    {
        Expression ret = e.getReturnExpression();
        ret.accept(this);
        if (isSubstitutionRegistered())
        {
            e.setReturnExpression(getSubstituteExpression());
            resetSubstitution();
        }
    }

    /**
     * Each branch is visited on its own. currentLevel is restored after each one, so a parent step
     * taken in the then branch does not shift the else branch.
     */
    public void visit(IfExpr e) throws XQueryException
    {
        Expression thenExpr = e.getThenExpression();
        int level = currentLevel;
        thenExpr.accept(this);
        if (isSubstitutionRegistered())
        {
            e.setThenExpression(getSubstituteExpression());
            resetSubstitution();
        }
        currentLevel = level;

        Expression elseExpr = e.getElseExpression();
        elseExpr.accept(this);
        if (isSubstitutionRegistered())
        {
            e.setElseExpression(getSubstituteExpression());
            resetSubstitution();
        }
        currentLevel = level;
    }

    public void visit(CompAttrConstructor e) throws XQueryException
	{
        // An attribute named in the adaptor namespace checked here is skipped, so nothing is
        // registered for it.
        if ((e.getName().getExpressionKind() == Expression.QNAME) && (((QName)e.getName()).getNamespaceURI() != null) &&
             ((QName)e.getName()).getNamespaceURI().equals("http://www.sql-vendor.example/xquery/sql-adaptor"))
        	return;

        evalPathExpr(e);
	}

    /**
     * Function calls, like the constructors below, all go to evalPathExpr. reduceStep then decides
     * by kind whether the call can be evaluated or the result is unknown.
     */
    public void visit(FunctionCall e) throws XQueryException
    {
        evalPathExpr(e);
    }

    public void visit (CompDocConstructor e) throws XQueryException
    {
        evalPathExpr(e);
    }

    public void visit (CompElemConstructor e) throws XQueryException
    {
        evalPathExpr(e);
    }

    public void visit (CompTextConstructor e) throws XQueryException
    {
        evalPathExpr(e);
    }

    public void visit (CompCommentConstructor e) throws XQueryException
    {
        evalPathExpr(e);
    }

    public void visit (CompPIConstructor e) throws XQueryException
    {
        evalPathExpr(e);
    }

    private void evalPathExpr(Expression e) throws XQueryException
    {
        // Stays null when the head itself is being reduced, because there are then no expressions
        // between it and currHead to mark.
        Expression xmlexprHighestValue = (e == currHead) ? null : e;

        Expression newResult = reduceSteps(e, steps);

        if (!resultUnknown)
        {
            // When ConstructResult returns null, a new Expr with no sequence items given here is
            // registered in its place.
            setSubstituteExpression((newResult != null) ? newResult : new Expr());

            // Starting at e, each node up to currHead is marked for renormalization and has its
            // type cleared, and then currHead is marked too. This requires e to lie under currHead
            // in the tree.
            if (xmlexprHighestValue != null)
            {
                // Mark every expression up to and including the path head for renormalization.
                do
                {
                    xmlexprHighestValue.setTryNormalization(true);
                    xmlexprHighestValue.setXQType(null);
                    xmlexprHighestValue = xmlexprHighestValue.getParent();
                }
                while (xmlexprHighestValue != currHead);
                xmlexprHighestValue.setTryNormalization(true);
                xmlexprHighestValue.setXQType(null);
            }
        }
    }

    private Expression reduceSteps(Expression e, ExpressionList steps) throws XQueryException
    {
        // The evaluation starts from a single-element set holding the starting node.
        currPathExprResults = new TreeSet(expressionComparator);

        // With backward steps, the evaluation starts from the expression recorded in e's
        // normalization context, so parent steps can climb into that tree. This is skipped when
        // the recorded id is an xmlquery id, and then e itself is the start.
        if (hasBackwardSteps && (e.getNormalizationContext() != null) && !((ExprId)e.getNormalizationContext()).isXMLQueryId())
        {
            this.highestVisited = ((ExprId)e.getNormalizationContext()).getExpression();
        }
        else
        {
            this.highestVisited = e;
        }
        currPathExprResults.add(this.highestVisited);

        // The rename context is built only when backward steps may move the result above e.
        VariableContext renameVarContext = null;
        if (hasBackwardSteps)
        {
            renameVarContext = NormalizeVisitorUtil.buildRenameVarContext(e, this.highestVisited);
        }

        // This set is filled by each step and emptied again in reduceStep(Expression).
        currStepResults = new TreeSet(expressionComparator);

        // The steps are applied strictly in order. Each step's results are the input of the next
        // step, and an empty set stays empty through the remaining steps.
        ExpressionIterator stepItr = steps.iterator();
        while(stepItr.hasNext())
        {
            Expression step = stepItr.next();
            reduceStep(step);
        }

        // The final result set, the text-only i2n entries and the original-to-generated map all
        // feed the construction of the replacement.
        Expression newResult = constructResult.constructResult(renameVarContext,
                                this.highestVisited,
                                currPathExprResults,
                                this.textOnlyFromI2ns,
                                this.originalXmlcolToGeneratedXmlQueryMapper);

        // When the result is an xmlquery call and e's grandparent is a variable declaration, the
        // set-try-normalization visitor runs from that declaration's parent.
        if(normalizeVisitor.nvu.isXMLQuery(newResult))
        {
        	Expression parent = e.getParent();
        	if((parent != null)  &&  (parent.getParent() != null)  &&  (parent.getParent().getExpressionKind() == Expression.VAR_DECL))
        	{
        		parent.getParent().getParent().accept(normalizeVisitor.setTryNormalizationVisitor);
        	}
        }

        return newResult;
    }

    private void reduceStep(Expression step) throws XQueryException
    {
        // Applies one step to every current item. Each match is added to currStepResults.
        Iterator items = currPathExprResults.iterator();
        while(items.hasNext())
        {
            Expression item = (Expression)items.next();
            reduceStep(item, step);
        }

        // The set is cloned because currStepResults is cleared and refilled by the next step. For
        // example, from {elem a} the step child::b leaves the matching b constructors in
        // currPathExprResults.
        currPathExprResults = (TreeSet)currStepResults.clone();
        currStepResults.clear();

        // The mapper is promoted the same way, so after each step it holds only the generated
        // calls made by that step.
        this.originalXmlcolToGeneratedXmlQueryMapper.clear();
        this.originalXmlcolToGeneratedXmlQueryMapper.putAll(this.currOriginalXmlcolToGeneratedXmlQueryMapper);
        this.currOriginalXmlcolToGeneratedXmlQueryMapper.clear();
    }

    private void reduceStep(Expression item, Expression step) throws XQueryException
    {
        // Dispatches on the kind of the current item. Kinds with no case here set resultUnknown
        // unless the evaluation is inside an i2n argument.
        switch(item.getExpressionKind())
        {
            // Nodes without children: only self, descendant-or-self and parent steps can match.
            case Expression.COMP_ATTR_CONSTRUCTOR:
            // Name tests are excluded on self and descendant-or-self here, so for example
            // self::foo gives no result on an attribute, text, comment or PI constructor.
            case Expression.COMP_COMMENT_CONSTRUCTOR:
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.COMP_PI_CONSTRUCTOR:
            {
                switch (step.getExpressionKind())
                {
                    case Expression.AXIS_STEP:
                    {
                        switch (((AxisStep)step).getAxis())
                        {
                            case AxisStep.SELF:
                            case AxisStep.DESCENDANT_OR_SELF:
                                if ((((AxisStep)step).getNodeTest().getExpressionKind() != Expression.NAME_TEST) &&
                                        evalNodeTest(item, ((AxisStep)step).getNodeTest()))
                                    currStepResults.add(item);
                                break;
                            // getParentNode skips non-node wrappers and may move highestVisited
                            // up.
                            case AxisStep.PARENT:
                            {
                                Expression parent = getParentNode(item);
                                if (evalNodeTest(parent, ((AxisStep)step).getNodeTest()))
                                    currStepResults.add(parent);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // A context-item step keeps the item unchanged.
                    case Expression.CONTEXT_ITEM_EXPR:
                    {
                        currStepResults.add(item);
                        break;
                    }
                    // No other step kind is expected on these leaf nodes.
                    default:
                        assert false;
                        break;
                }
                break;
            }

            // Document and element constructors are handled together, with their content
            // expression as the children.
            case Expression.COMP_DOC_CONSTRUCTOR:
            {
                reduceStepOnElemOrDoc(item, ((CompDocConstructor)item).getExpression(), step);
                break;
            }

            case Expression.COMP_ELEM_CONSTRUCTOR:
            {
                reduceStepOnElemOrDoc(item, ((CompElemConstructor)item).getExpression(), step);
                break;
            }

            // An empty sequence will find that expression list of length zero.
            case Expression.EXPR:
            {
                Expr e = (Expr)item;
                // Each member of the sequence is reduced separately, with currentLevel restored
                // for each one. An empty sequence adds nothing.
                for (int i=0;i<e.getSequence().size();i++)
                {
                    int level = currentLevel;
                    reduceStep(e.getSequence().get(i),step);
                    currentLevel = level;
                }
                break;
            }

            // Only the return expression of a FLWOR yields nodes, so the step is applied to it.
            case Expression.FLWOR_EXPR:
                reduceStep(((FLWORExpr)item).getReturnExpression(), step);
                break;

            case Expression.FUNCTION_CALL:
                {
                FunctionCall fncall = (FunctionCall)item;
                // The steps cannot walk an XML value, so a step into its content becomes a
                // generated xmlquery call built by addXMLQuery.
                if (normalizeVisitor.nvu.isXMLValue(fncall))
                {
                    // A step that can select nothing from XML, as decided by xmlStepEmpty, adds no
                    // result.
                    if (xmlStepEmpty(step))
                        return;
                    fncall.copyLineColumnNumbering(step);
                    switch (step.getExpressionKind())
                    {
                        case Expression.AXIS_STEP:
                        {
                            int stepAxis = ((AxisStep)step).getAxis();
                            switch(stepAxis)
                            {
                                // This branch lowers currentLevel and keeps the enclosing node
                                // from getParentNode if that node passes the node test.
                                case 1200:
                                {
                                    currentLevel--;
                                    Expression parent = getParentNode(fncall);
                                    if (evalNodeTest(parent, ((AxisStep)step).getNodeTest()))
                                        currStepResults.add(parent);
                                    break;
                                }
                                // This branch keeps the value itself when the node test matches
                                // it. Otherwise it generates an xmlquery applying the step, and
                                // moves highestVisited to the value's parent if the value was the
                                // starting node.
                                case 1103:
                                {
                                    if (evalNodeTest(fncall,((AxisStep)step).getNodeTest()))
                                    {
                                        currStepResults.add(fncall);
                                    }
                                    else
                                    {
                                        addXMLQuery(fncall, step);
                                        if (highestVisited == fncall)
                                            highestVisited = highestVisited.getParent();
                                    }
                                    break;
                                }
                                // Every other axis on an XML value is evaluated inside a generated
                                // xmlquery call.
                                default:
                                {
                                    addXMLQuery(fncall, step);
                                    if (highestVisited == fncall)
                                        highestVisited = highestVisited.getParent();
                                    break;
                                }
                            }
                            break;
                        }
                        case Expression.CONTEXT_ITEM_EXPR:
                        {
                            currStepResults.add(fncall);
                            break;
                        }
                        // Any other kind of step on an XML value makes the result unknown.
                        default:
                            resultUnknown = true;
                            return;
                    }
                }
                else if (fncall.getName().equalsIgnorePrefix(SqlConstants.QN_I2N))
                {
                    // Step evaluation on i2n calls is handled by reduceStepOnI2n.
                    reduceStepOnI2n(fncall, step);
                }
                else if (fncall.getName().getNamespaceURI().equals("http://www.sql-vendor.example/xquery/sql-function") && normalizeVisitor.nvu.isNode(fncall))
                {
                    // For node-producing functions in the sql-function namespace, only a
                    // context-item step can be resolved.
                    switch (step.getExpressionKind())
                    {
                        case Expression.CONTEXT_ITEM_EXPR:
                        {
                            currStepResults.add(fncall);
                            break;
                        }
                        default:
                            resultUnknown = true;
                            return;
                    }
                }
                else if (fncall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
                {
                    // A step on an xmlquery call is appended to a clone of that call.
                    reduceStepOnXMLQuery(fncall, step);
                }
                else
                {
                    // Any other function call cannot be evaluated statically.
                    resultUnknown = true;
                    return;
                }
                break;
            }

            case Expression.VAR_NAME:
            {
                // A variable bound to an xmlquery call is kept for a context-item step. Any other
                // step is wrapped in a new xmlquery over the variable.
                if (normalizeVisitor.nvu.isVarBoundToXMLQuery(item))
                {
                    if (xmlStepEmpty(step))
                        return;
                    if (step.getExpressionKind() == Expression.CONTEXT_ITEM_EXPR)
                    {
                        currStepResults.add(item);
                    }
                    else
                    {
                        addXMLQuery(item, step);
                    }
                }
                else if (!inI2n)
                    resultUnknown = true;

                // Variables not bound to an xmlquery make the result unknown, unless they are
                // inside an i2n argument, where unresolved items are simply dropped.
                return;
            }

            default:
            {
                // Inside an i2n argument, items of unknown kind are dropped instead of setting
                // resultUnknown.
                if (!inI2n)
                    resultUnknown = true;
                break;
            }
        }
    }

    /**
     * Returns true when an axis step cannot select anything from XML. That is the attribute axis
     * with a test other than node(), attribute() or a name test, or any other axis with an
     * attribute() test. Every step that is not an axis step returns false. For example,
     * child::attribute() and attribute::text() are empty, and attribute::foo is not.
     */
    private boolean xmlStepEmpty(Expression step) throws XQueryException
    {
        switch (step.getExpressionKind())
        {
            case Expression.AXIS_STEP:
            {
                Expression nodeTest = ((AxisStep)step).getNodeTest();
                switch (((AxisStep)step).getAxis())
                {
                    case AxisStep.ATTRIBUTE:
                    {
                        switch (nodeTest.getExpressionKind())
                        {
                            case Expression.ANY_KIND_TEST:
                            case Expression.ATTRIBUTE_TEST:
                            case Expression.NAME_TEST:
                                return false;
                            default:
                                return true;
                        }
                    }
                    default:
                    {
                        switch (nodeTest.getExpressionKind())
                        {
                            case Expression.ATTRIBUTE_TEST:
                                return true;
                            default:
                                return false;
                        }
                    }
                }
            }
            default:
                break;
        }
        return false;
    }

    private void reduceStepOnXMLQuery(
                        FunctionCall xmlquery,
                        Expression step) throws XQueryException
    {
        if (xmlStepEmpty(step))
            return;
        // The original call is left untouched. The clone carries the new step and is marked with
        // an xmlquery id.
        FunctionCall rewrittenXmlQueryCall = (FunctionCall)xmlquery.cloneExpression();
        ((ExprId)rewrittenXmlQueryCall.getNormalizationContext()).setIsXmlqueryExprid();
        // A context-item step leaves the clone unchanged. A function-call step is asserted not to
        // reach here.
        switch (step.getExpressionKind())
        {
            case Expression.CONTEXT_ITEM_EXPR:
                break;
            case Expression.FUNCTION_CALL:
            {
                assert false;
                break;
            }
            default:
            {
                // The first argument of an xmlquery call is expected to be a FLWOR expression, and
                // the step is appended to its return path.
                FLWORExpr flwor = (FLWORExpr)rewrittenXmlQueryCall.getArguments().get(0);
                assert (flwor.getExpressionKind() == Expression.FLWOR_EXPR);

                Expression returnExpr = flwor.getReturnExpression();

                // Wrap a non-path return expression so the step can be appended to it.
                if (returnExpr.getExpressionKind() != Expression.PATH_EXPR)
                {
                    // For example, a return of $v becomes a one-step path $v, and appending
                    // child::a gives $v/child::a.
                    returnExpr = new PathExpr(DefaultExpressionList.create(returnExpr));
                    flwor.setReturnExpression(returnExpr);
                }

                PathExpr returnP = (PathExpr)returnExpr;
                ExpressionList returnPSteps = returnP.getSteps();
                Expression cloneAxisStep = step.cloneExpression();
                // Types are cleared along the rewritten call so getExprType below recomputes them
                // with the new step.
                returnP.setXQType(null);
                flwor.setXQType(null);
                normalizeVisitor.nvu.clearXQType(rewrittenXmlQueryCall);
                normalizeVisitor.nvu.clearXQType(cloneAxisStep);
                returnPSteps.add(cloneAxisStep);
                break;
            }
        }
        // A clone whose recomputed type is the empty sequence can select nothing, so it is dropped
        // without being recorded.
        XQType xqtype = normalizeVisitor.nvu.getExprType(rewrittenXmlQueryCall);
        if ((xqtype != null) && xqtype.isEmpty())
            return;
        currStepResults.add(rewrittenXmlQueryCall);
        // A call nested directly in another xmlquery call or XML value is recorded under that
        // parent, and otherwise under the call itself. The clone's parent is set to that key.
        Expression xmlexpr = xmlquery.getParent();
        Expression generator = (normalizeVisitor.nvu.isXMLQuery(xmlexpr) || normalizeVisitor.nvu.isXMLValue(xmlexpr))
                                        ? xmlexpr : xmlquery;
        List l = (List)currOriginalXmlcolToGeneratedXmlQueryMapper.get(generator);
        if (l == null)
            {
            l = new ArrayList();
            currOriginalXmlcolToGeneratedXmlQueryMapper.put(generator, l);
            }
        rewrittenXmlQueryCall.setParent(generator);
        l.add(rewrittenXmlQueryCall);

        // After each addition, the key's list is checked for a call that another call can cover.
        checkXMLQueryList(l);
    }

    /**
     * Wraps an XML value and one step into a new call of the form xmlquery(let $n :=
     * clone-of-value return $n/step), using a fresh variable name from vng. The value itself is
     * not modified.
     */
    private void addXMLQuery(Expression xmlvalue, Expression step) throws XQueryException
    {
        assert normalizeVisitor.nvu.isXMLValue(xmlvalue);

        VarDecl vd = new VarDecl(VarDecl.LET,
                                 new QName(normalizeVisitor.vng.newVarName()),
                                 xmlvalue.cloneExpression());

        // The clones have their types cleared so the new call's type is computed from scratch.
        ExpressionList steps = DefaultExpressionList.create(vd.createVarName(),step.cloneExpression());
        normalizeVisitor.nvu.clearXQType(steps.get(0));
        normalizeVisitor.nvu.clearXQType(steps.get(1));
        ExpressionList args = DefaultExpressionList.create(new FLWORExpr(
                                                     DefaultExpressionList.create(vd),
                                                     null,
                                                     null,
                                                     new PathExpr(steps)));

        FunctionDecl xmlquery = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_XMLQUERY)[0];
        Expression fncall = xmlquery.createFunctionCall(args, normalizeVisitor.staticContext);

        // If the new call's type is the empty sequence, the step selects nothing and the value
        // contributes no result.
        XQType xqtype = normalizeVisitor.nvu.getExprType(fncall);
        if ((xqtype != null) && xqtype.isEmpty())
            return;
        // The generated call hangs under the value. cloneNormalizationContext records it in the
        // current map and turns off tryNormalization on the value.
        fncall.setParent(xmlvalue);
        cloneNormalizationContext(xmlvalue, fncall);
        // Normalization is not retried inside the generated call.
        fncall.accept(normalizeVisitor.clearTryNormalizationVisitor);
        currStepResults.add(fncall);
        // The list is non-null here because cloneNormalizationContext created it on first use.
        checkXMLQueryList((List)currOriginalXmlcolToGeneratedXmlQueryMapper.get(xmlvalue));
    }

    /* Looks for an xmlquery whose path ends in a self:: step with the given node test
       and widens that step to descendant-or-self::. Returns true if one was changed. */
    private boolean getXMLQueryPathSelfXX(Expression nodeTest, List originalXmlQueryList) throws XQueryException
    {
        // The list is scanned in order, and only the first matching call is widened. Paths with
        // fewer than two steps and non-path returns are skipped.
        int index = originalXmlQueryList.size();

        for(int i=0;i<index; i++)
        {
            Expression orig = (Expression)originalXmlQueryList.get(i);
            if(normalizeVisitor.nvu.isXMLQuery(orig))
            {
                FunctionCall xmlqueryCall = (FunctionCall)orig;
                FLWORExpr flwor = (FLWORExpr)xmlqueryCall.getArguments().get(0);
                assert (flwor.getExpressionKind() == Expression.FLWOR_EXPR);
                Expression returnExpr = flwor.getReturnExpression();
                if (returnExpr.getExpressionKind() != Expression.PATH_EXPR)
                {
                    continue;
                }
                PathExpr pe = (PathExpr)returnExpr;
                ExpressionList pes = pe.getSteps();

                int n = pes.size();
                if(n < 2)
                    continue;
                Expression last = pes.get(n - 1);
                if ((last.getExpressionKind() == Expression.AXIS_STEP) && (((AxisStep)last).getAxis() == AxisStep.SELF) &&
                        ((AxisStep)last).getNodeTest().equalsExpression(nodeTest))
                {
                    ((AxisStep)last).setAxis(AxisStep.DESCENDANT_OR_SELF);
                    // Types are cleared from the widened step up through its ancestors, stopping
                    // before the xmlquery call itself.
                    Expression e = last;
                    while((e != null) &&  (e != orig))
                    {
                        e.setXQType(null);
                        e = e.getParent();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /* Removes an xmlquery whose path ends in descendant-or-self::node()/child::X
       when another xmlquery in the list ending in self::X can be widened to cover it. */
    private void checkXMLQueryList(List originalXmlQueryList) throws XQueryException
    {
        // The list is walked from the end, so removing entry i does not shift the entries not yet
        // visited.
        for(int i=originalXmlQueryList.size() - 1; i>=0; --i)
        {
            Expression orig = (Expression)originalXmlQueryList.get(i);
            if(normalizeVisitor.nvu.isXMLQuery(orig))
            {
                FunctionCall xmlqueryCall = (FunctionCall)orig;
                FLWORExpr flwor = (FLWORExpr)xmlqueryCall.getArguments().get(0);
                assert (flwor.getExpressionKind() == Expression.FLWOR_EXPR);
                Expression returnExpr = flwor.getReturnExpression();
                if (returnExpr.getExpressionKind() != Expression.PATH_EXPR)
                {
                    continue;
                }
                PathExpr pe = (PathExpr)returnExpr;
                ExpressionList pes = pe.getSteps();
                if (pes.size() < 2)
                    continue;
                Expression last = pes.get(pes.size() - 1);
                Expression previous = pes.get(pes.size() - 2);
                // For example, with q1 ending in self::a and q2 ending in
                // descendant-or-self::node()/child::a, q1's last step becomes
                // descendant-or-self::a and q2 is removed.
                if ((last.getExpressionKind() == Expression.AXIS_STEP) && (previous.getExpressionKind() == Expression.AXIS_STEP) &&
                        (((AxisStep)last).getAxis() == AxisStep.CHILD) &&
                        (((AxisStep)previous).getAxis() == AxisStep.DESCENDANT_OR_SELF) &&
                        (((AxisStep)previous).getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST) &&
                        getXMLQueryPathSelfXX(((AxisStep)last).getNodeTest(), originalXmlQueryList))
                {
                    // The same call is also taken out of the current step's results, so the list
                    // and the result set agree.
                    originalXmlQueryList.remove(i); // remove the xmlquery
                    currStepResults.remove(orig); // keep it consistent
                }
            }
        }
    }

    /**
     * Evaluates one step on an element or document constructor, using its content expression as
     * the children. Child, descendant and attribute steps are delegated to the content items, with
     * the shared step object temporarily relabelled.
     */
    private void reduceStepOnElemOrDoc(
            Expression item,
            Expression elemOrDocExpr,
            Expression step) throws XQueryException
    {
        if (item == null)
            return;
        AxisStep axisStep;
        int axis;
        Expression nodeTest;

        switch(step.getExpressionKind())
        {
            // A context-item step keeps the constructor itself.
            case Expression.CONTEXT_ITEM_EXPR:
            {
                currStepResults.add(item);
                return;
            }

            case Expression.FUNCTION_CALL:
                if (_supportFnRoot == true)
                {
                    FunctionCall call = (FunctionCall)step;
                    assert call.getBuiltInFunction() == BuiltInFunctions.FN_ROOT;

                    // With fn:root support on, the step climbs through getParentNode until there
                    // is no enclosing node. That climb can also move highestVisited up.
                    Expression docOrElem = item;
                    Expression parent = getParentNode(item);
                    while(parent != null)
                    {
                      docOrElem = parent;
                      parent = getParentNode(parent);
                    }
                    currStepResults.add(docOrElem);
                    return;
                }
                // Without fn:root support, a function-call step falls through to the assert below.
                break;
        }

        // The only steps left to evaluate are axis steps.

        assert step.getExpressionKind() == Expression.AXIS_STEP;

        axisStep = (AxisStep)step;
        axis = axisStep.getAxis();
        nodeTest = axisStep.getNodeTest();

        // Steps here are expected to carry no predicates.
        assert axisStep.hasPredicates() == false;

        // A constructor with no content has nothing on the child, attribute or descendant axes,
        // which are labelled on their cases below.
        if ((elemOrDocExpr == null) && ((axis == 1102) || (axis == 1100) || (axis == 1101)))
            return;

        switch(axis)
        {
            // child: apply a self step to each non-attribute content item
            case 1100:
            {
                // Each non-attribute content item is tested with the same step object set to self
                // and then set back to child. For example, elem a {elem b {}, text {}} with
                // child::b matches only b, since name tests never match a text constructor.
                if (elemOrDocExpr.getExpressionKind() == Expression.EXPR)
                {
                    Expr e = (Expr)elemOrDocExpr;
                    for (int i = 0; i < e.getSequence().size(); i++)
                    {
                        Expression nextExpr = e.getSequence().get(i);
                        if (nextExpr.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
                        {
                            // The restore must follow each call, because later items and other
                            // current results reuse this step object.
                            axisStep.setAxis(AxisStep.SELF);
                            reduceStep(nextExpr,axisStep);
                            axisStep.setAxis(AxisStep.CHILD);
                        }
                    }
                }
                else if (elemOrDocExpr.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
                {
                    axisStep.setAxis(AxisStep.SELF);
                    reduceStep(elemOrDocExpr,axisStep);
                    axisStep.setAxis(AxisStep.CHILD);
                }
                break;
            }
            // descendant: apply a descendant-or-self step to each non-attribute content item
            case 1101:
            {
                // Each non-attribute content item is evaluated as descendant-or-self, so element
                // items recurse further through that case.
                if (elemOrDocExpr.getExpressionKind() == Expression.EXPR)
                {
                    Expr e = (Expr)elemOrDocExpr;
                    for (int i = 0; i < e.getSequence().size(); i++)
                    {
                        Expression nextExpr = e.getSequence().get(i);
                        if (nextExpr.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
                        {
                            axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);
                            reduceStep(nextExpr,axisStep);
                            axisStep.setAxis(AxisStep.DESCENDANT);
                        }
                    }
                }
                else if (elemOrDocExpr.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
                {
                    axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);
                    reduceStep(elemOrDocExpr,axisStep);
                    axisStep.setAxis(AxisStep.DESCENDANT);
                }
                break;
            }
            // attribute
            case 1102:
            {
                // Attributes sit among the content items, so each item is checked by
                // reduceAttributeAxisStep.
                if (elemOrDocExpr.getExpressionKind() == Expression.EXPR)
                {
                    Expr e = (Expr)elemOrDocExpr;
                    for (int i = 0; i < e.getSequence().size(); i++)
                    {
                        reduceAttributeAxisStep(e.getSequence().get(i),nodeTest);
                    }
                }
                else
                    reduceAttributeAxisStep(elemOrDocExpr,nodeTest);
                break;
            }
            // self
            case 1103:
            {
                if (evalNodeTest(item, nodeTest))
                    currStepResults.add(item);
                break;
            }

            // descendant-or-self
            case 1104:
            {
                // The constructor is tested itself, and then the same step, relabelled as
                // descendant, walks its content. The axis is restored afterwards.
                if (evalNodeTest(item, nodeTest))
                    currStepResults.add(item);

                axisStep.setAxis(AxisStep.DESCENDANT);
                reduceStep(item,axisStep);
                axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);

                break;
            }

            // parent
            case 1200:
            {
                // getParentNode skips wrappers such as sequences and FLWORs, and may move
                // highestVisited up.
                Expression parent = getParentNode(item);
                if (evalNodeTest(parent, nodeTest))
                    currStepResults.add(parent);
                break;
            }

            // Every axis not handled above is asserted not to reach here.
            default:
                assert false;
        }
    }


    /**
     * Applies an attribute step to one content item. Attribute constructors are tested directly. A
     * FLWOR has its return checked with an equivalent self step on an attribute test. An xmlquery
     * call gets that self step appended. XML columns and other kinds add nothing.
     */
    private void reduceAttributeAxisStep(Expression elemOrDocExpr, Expression nodeTest) throws XQueryException
    {
        AxisStep axisStep;
        FLWORExpr flwor;
        Expression returnExpr;
        switch (elemOrDocExpr.getExpressionKind())
        {
            case Expression.COMP_ATTR_CONSTRUCTOR:
            {
                if (evalNodeTest(elemOrDocExpr,nodeTest))
                    currStepResults.add(elemOrDocExpr);
                break;
            }
            case Expression.FLWOR_EXPR:
            {
                flwor = (FLWORExpr)elemOrDocExpr;
                returnExpr = flwor.getReturnExpression();
                // Only name tests and attribute() tests are handled. Other node tests give no
                // results from a FLWOR item.
                switch (nodeTest.getExpressionKind())
                {
                    case Expression.NAME_TEST:
                    {
                        // A name test such as @foo becomes self::attribute(foo), so it can match
                        // attribute constructors in the return expression.
                        axisStep = new AxisStep(AxisStep.SELF,
                          new AttributeTest((((NameTest)nodeTest.cloneExpression()).getName()),
                          null));
                        reduceStep(returnExpr, axisStep);
                        break;
                    }
                    case Expression.ATTRIBUTE_TEST:
                    {
                        // The axis step that holds the test is saved before the clone is made.
                        // Once the reduction returns, the original test is set back on that step.
                        AxisStep parent = (AxisStep)nodeTest.getParent();
                        axisStep = new AxisStep(AxisStep.SELF, nodeTest.cloneExpression());
                        reduceStep(returnExpr, axisStep);
                        parent.setNodeTest(nodeTest);
                        break;
                    }
                }
            }
            break;
            case Expression.FUNCTION_CALL:
                if(normalizeVisitor.nvu.isXMLQuery(elemOrDocExpr))
                {
                    // Each node test is mapped to an attribute test. node() and * become
                    // attribute(), and a plain QName becomes attribute(QName). Prefix or
                    // local-part wildcards are asserted not to occur, and then no step is added.
                    Expression nt = null;
                    switch (nodeTest.getExpressionKind())
                    {
                        case Expression.ANY_KIND_TEST:
                            nt = new AttributeTest(null,null);
                            break;
                        case Expression.ATTRIBUTE_TEST:
                            nt = nodeTest.cloneExpression();
                            break;
                        case Expression.NAME_TEST:
                            if (((NameTest)nodeTest).isAnyQName())
                                nt = new AttributeTest(null, null); // @*
                            else if (((NameTest)nodeTest).isAnyLocalPart())
                                assert false;
                            else if (((NameTest)nodeTest).isAnyPrefix())
                                assert false;
                            else
                                nt = new AttributeTest(((NameTest)nodeTest).getName().cloneQName(), null);
                            break;
                        default:
                            break;
                    }
                    if (nt != null)
                    {
                        axisStep = new AxisStep(AxisStep.SELF, nt);
                        reduceStepOnXMLQuery((FunctionCall)elemOrDocExpr, axisStep);
                    }
                }
                else if(NormalizeVisitorUtil.isXMLCol(elemOrDocExpr))
                {
                    // An XML column item contributes no attribute results here.
                    return;
                }
        }
    }

    /**
     * Evaluates a step on an i2n call. Steps into content are applied to the call's first argument
     * with inI2n set, so unresolved items there are dropped instead of making the whole result
     * unknown.
     */
    private void reduceStepOnI2n(FunctionCall i2nCall, Expression step) throws XQueryException
    {
        Expression e;

        assert(normalizeVisitor.nvu.isNormalized(i2nCall, true));

        switch(step.getExpressionKind())
        {
            case Expression.AXIS_STEP:
            {
                switch (((AxisStep)step).getAxis())
                {
                    case AxisStep.CHILD:
                    case AxisStep.DESCENDANT:
                    case AxisStep.ATTRIBUTE:
                        // inI2n is set only for the duration of the nested reduction.
                        inI2n = true;
                        reduceStep(i2nCall.getArguments().get(0),step);
                        inI2n = false;
                        break;

                    case AxisStep.SELF:
                    {
                        e = ((AxisStep)step).getNodeTest();
                        // A node() self step keeps the call. A text() self step keeps it and
                        // records it in textOnlyFromI2ns. Any other test is evaluated on the
                        // argument.
                        if (e.getExpressionKind() == Expression.ANY_KIND_TEST)
                        {
                            currStepResults.add(i2nCall);
                        }
                        else if (e.getExpressionKind() == Expression.TEXT_TEST)
                        {
                            currStepResults.add(i2nCall);
                            textOnlyFromI2ns.put(i2nCall, i2nCall);
                        }
                        else
                        {
                            inI2n = true;
                            reduceStep(i2nCall.getArguments().get(0),step);
                            inI2n = false;
                        }
                        break;
                    }

                    // descendant-or-self is split into a self pass and a descendant pass on the
                    // same step object, which is then restored.
                    case AxisStep.DESCENDANT_OR_SELF:
                        ((AxisStep)step).setAxis(AxisStep.SELF);
                        reduceStepOnI2n(i2nCall, step);
                        ((AxisStep)step).setAxis(AxisStep.DESCENDANT);
                        reduceStepOnI2n(i2nCall, step);
                        ((AxisStep)step).setAxis(AxisStep.DESCENDANT_OR_SELF);
                        break;

                    case AxisStep.PARENT:
                    {
                        // When the parent matches, the call is removed from textOnlyFromI2ns,
                        // since the path has moved past it.
                        e = getParentNode(i2nCall);
                        if (evalNodeTest(e, ((AxisStep)step).getNodeTest()))
                        {
                            if (textOnlyFromI2ns.containsKey(i2nCall))
                                textOnlyFromI2ns.remove(i2nCall);
                            currStepResults.add(e);
                        }
                        break;
                    }

                    default:
                        assert false;
                }
                break;
            }
            case Expression.CONTEXT_ITEM_EXPR:
            {
                currStepResults.add(i2nCall);
                break;
            }
            // Every other step kind is asserted not to reach here.
            default:
                assert false;
        }
    }

    /**
     * Decides whether one node expression passes a node test. A null node never matches. XML
     * columns match only node() and the * name test. Constructors with computed names set
     * resultUnknown when a specific name must be compared.
     */
    private boolean evalNodeTest(Expression expr, Expression test) throws XQueryException
    {
        Expression e;
        String piTarget;

        if (expr == null)
            return false;

        if (NormalizeVisitorUtil.isXMLCol(expr))
            {
            switch(test.getExpressionKind())
                {
                case Expression.ANY_KIND_TEST:
                    return true;
                case Expression.NAME_TEST:
                    if (((NameTest)test).isAnyQName())
                        return true;
                    else
                        return false;
                default:
                    return false;
                }
            }

        switch(test.getExpressionKind())
        {
            case Expression.ATTRIBUTE_TEST:
            {
                AttributeTest attributeTest = (AttributeTest)test;
                if (expr.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR)
                {
                    boolean same_name = false ;
                    if (((CompAttrConstructor)expr).getName().getExpressionKind() == Expression.QNAME)
                    {
                    	// A wildcard attribute test becomes the QName "*", so evalNameTest's
                    	// wildcard rules apply.
                    	QName tempQName= attributeTest.isAttributeNameWildcard() ? new QName("*"): attributeTest.getAttributeName();
                        same_name = evalNameTest((QName)((CompAttrConstructor)expr).getName(),  tempQName);
                    }
                    else
                    {
                        // A computed attribute name can be matched only by a wildcard test. Any
                        // specific name is undecidable, so resultUnknown is set.
                        if (attributeTest.isAttributeNameWildcard())
                            same_name = true;
                        else
                        {
                            resultUnknown = true;
                            return false;
                        }
                    }

                    if (!same_name)
                        return false;
                    return evalTypeTest(expr,attributeTest);
                }
                else
                    return false;
            }
            case Expression.ELEMENT_TEST:
            {
                ElementTest elementTest = (ElementTest)test;
                // A wildcard element test checks only the type. A QName-named constructor also
                // compares names. A computed name cannot be decided against a specific name.
                if (elementTest.isElementNameWildcard() && (expr.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR))
                {
                  return evalTypeTest(expr,elementTest);
                }
                else if ((expr.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) &&
                        (((CompElemConstructor)expr).getName().getExpressionKind() == Expression.QNAME))
                    return (evalNameTest((QName)((CompElemConstructor)expr).getName(), elementTest.getElementName()) &&
                            evalTypeTest(expr,elementTest));
                else if (expr.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR)
                {
                    resultUnknown = true;
                    return false;
                }
                else
                    return false;
            }
            case Expression.NAME_TEST:
            {
                switch (expr.getExpressionKind())
                {
                    case Expression.COMP_ELEM_CONSTRUCTOR:
                    {
                        if (((CompElemConstructor)expr).getName().getExpressionKind() == Expression.QNAME)
                        {
                            return evalNameTest((QName)((CompElemConstructor)expr).getName(),
                                ((NameTest)test).getName());
                        }
                        else
                        {
                            // A computed element name matches only the * name test.
                            if (((NameTest)test).isAnyQName())
                                return true;
                            else
                            {
                                resultUnknown = true;
                                return false;
                            }
                        }
                    }
                    case Expression.COMP_ATTR_CONSTRUCTOR:
                    {
                        if (((CompAttrConstructor)expr).getName().getExpressionKind() == Expression.QNAME)
                        {
                            return evalNameTest((QName)((CompAttrConstructor)expr).getName(),
                                ((NameTest)test).getName());
                        }
                        else
                        {
                            if (((NameTest)test).isAnyQName())
                                return true;
                            else
                            {
                                resultUnknown = true;
                                return false;
                            }
                        }
                    }
                    default:
                            return false;
                }
            }
            // node() matches every computed constructor kind listed and no other expression kind.
            case Expression.ANY_KIND_TEST:
            {
                switch (expr.getExpressionKind())
                {
                    case Expression.COMP_ATTR_CONSTRUCTOR:
                    case Expression.COMP_COMMENT_CONSTRUCTOR:
                    case Expression.COMP_DOC_CONSTRUCTOR:
                    case Expression.COMP_ELEM_CONSTRUCTOR:
                    case Expression.COMP_TEXT_CONSTRUCTOR:
                    case Expression.COMP_PI_CONSTRUCTOR:
                        return true;
                    default:
                        return false;
                }
            }
            case Expression.PI_TEST:
            {
                if (expr.getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR)
                {
                    e = ((CompPIConstructor)expr).getPITarget();
                    piTarget = ((PITest)test).getPITarget();
                    // A test with no target matches any PI. Otherwise the target, given as a
                    // literal or a computed NCName, is compared, and any other target kind does
                    // not match.
                    if (piTarget != null)
                    {
                        if (e.getExpressionKind() == Expression.LITERAL)
                            return piTarget.equals(((Literal)e).getCharacters());
                        else if (e.getExpressionKind() == Expression.COMP_NCNAME)
                            return piTarget.equals(((CompNCName)e).getName());
                        else
                            return false;
                    }
                    return true;
                }
                else
                    return false;
            }
            case Expression.DOCUMENT_TEST:
            {
                if (expr.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR)
                {
                    // A document-node test with an element test applies that test to the
                    // document's content expression.
                    if (((DocumentTest)test).hasElementTest())
                    {
                        return evalNodeTest(((CompDocConstructor)expr).getExpression(),
                            ((DocumentTest)test).getElementTest());
                    }
                    else
                        return true;
                }
                else
                    return false;
            }
            case Expression.TEXT_TEST:
            {
                if(expr.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR)
                    return true;
                else
                    return false;
            }
            case Expression.COMMENT_TEST:
            {
                if (expr.getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR)
                    return true;
                return false;
            }
            // Every other test kind is asserted not to reach here.
            default:
            {
                assert false;
                return false;
            }
        }
    }

    /**
     * Compares a node name with a test name. Empty namespace URIs count as no namespace, and "*"
     * as a URI or local part is a wildcard. For example, a no-namespace a matches the tests a and
     * *, and {u}a matches {*}a and {u}*.
     */
    private boolean evalNameTest(QName qname, QName test)
    {
        String q_uri = qname.getNamespaceURI();
        String q_ln = qname.getLocalPart();
        String n_uri = test.getNamespaceURI();
        String n_ln = test.getLocalPart();

        if ((q_uri != null) && (q_uri.length() == 0))
            q_uri = null;
        if ((n_uri != null) && (n_uri.length() == 0))
            n_uri = null;

        if (q_uri == null)
        {
            if (n_uri == null)
            {
                return q_ln.equals(n_ln) || n_ln.equals("*");
            }
            else
            {
                // A no-namespace name matches a namespaced test only through a URI wildcard with
                // the same local part.
                return n_uri.equals("*") && q_ln.equals(n_ln);
            }
        }
        else
        {
            if (n_uri == null)
            {
                // A namespaced name is matched by a no-namespace test only when that test is *,
                // and names in the adaptor namespace are excluded even then.
                if (q_uri.equals("http://www.sql-vendor.example/xquery/sql-adaptor"))
                    return false;
                else
                    return n_ln.equals("*");
            }
            else
            {
                return (q_uri.equals(n_uri) && q_ln.equals(n_ln)) ||
                        (q_uri.equals(n_uri) && n_ln.equals("*")) ||
                        (n_uri.equals("*") && q_ln.equals(n_ln));
            }
        }

    }

    /**
     * No test means a match. Otherwise both static types must be known and match under
     * XQType.typeMatch, and a missing type counts as no match.
     */
    private boolean evalTypeTest(Expression expr, ElementTest typeTest) throws XQueryException
    {
        if (typeTest == null)
            return true;
        XQType exprType = normalizeVisitor.nvu.getExprType(expr);
        XQType testType = normalizeVisitor.nvu.getExprType(typeTest);
        if ((exprType != null) && (testType != null))
            return XQType.typeMatch(exprType,testType);
        else
            return false;
    }

    /**
     * This is the same rule as the element overload, applied to attribute tests.
     */
    private boolean evalTypeTest(Expression expr, AttributeTest typeTest) throws XQueryException
    {
        if (typeTest == null)
            return true;
        XQType exprType = normalizeVisitor.nvu.getExprType(expr);
        XQType testType = normalizeVisitor.nvu.getExprType(typeTest);
        if ((exprType != null) && (testType != null))
            return XQType.typeMatch(exprType,testType);
        else
            return false;
    }

    /**
     * Climbs through getParent until it reaches a path expression, an element or document
     * constructor, or null. Any node in between, such as a sequence or FLWOR, is skipped.
     */
    private Expression getParentNode(Expression node)
    {
        Expression parent;

        do
        {
            parent = node.getParent();
            // If highestVisited is climbed past, it moves up to its parent, so the result is built
            // above every node a parent step has reached.
            if ((highestVisited== node) && (parent != null))
                highestVisited = parent;
            node = parent;
        }
        while( (node != null) &&
               (node.getExpressionKind() != Expression.PATH_EXPR) &&
               (node.getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR) &&
               (node.getExpressionKind() != Expression.COMP_DOC_CONSTRUCTOR));

        return node;
    }

}
