package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.List;

public class GenerateAlgebraVisitor extends NotSupportedExpressions {

    private UnsynchronizedStack _returnStack = null;
    private FlworInfo _flworInfo = null;
    private VariableTable _variableTable = null;
    protected GenerationContext _generationContext = null;
    private ExtractorSession _session;

    /**
     * Compares two tuple expressions key by key and returns one predicate; the two key lists must
     * have the same length. Only operators 0, 1 and 4 are built; any other operator only trips the
     * assertion. Nullability is judged from the first tuple's fake-key flag and its keys alone.
     */
    public Expression createTupleComparison(TupleExpression qtuple1, TupleExpression qtuple2, int operator) throws XQueryException {
        Expression result = null;

        List keys1 = qtuple1.getKeyList();
        List keys2 = qtuple2.getKeyList();
        assert (keys1.size() == keys2.size());

        boolean fakeKeyTuple = qtuple1.isFakeKeyTuple();

        // Checked before the switch; with no keys the loops below would leave the result null.
        if (keys1.isEmpty())
            throw new XQueryException("EX0067", ExtractorMessage.Messages);

        switch (operator) {
        case 0:
            {
                int n = keys1.size();
                for (int i = 0; i < n; i++) {
                    Expression key1 = (Expression)keys1.get(i);
                    Expression key2 = (Expression)keys2.get(i);
                    boolean isNullable = false;
                    if (fakeKeyTuple)
                        isNullable = isNullableFakeKeyExpression(key1);

                    BinaryAtomicOp compareOp = null;
                    compareOp = new BinOpCompare(operator, key1, key2);

                    // nullable keys also match when both sides are null
                    if (isNullable) {
                        BinOpBoolean isNullOp = new BinOpBoolean(0,
                                                                 new UnOpIsNull(key1.cloneExpression()),
                                                                 new UnOpIsNull(key2.cloneExpression()));
                        compareOp = new BinOpBoolean(1, compareOp, isNullOp);
                    }

                    // The first key starts the chain and each later key is joined with kind 0,
                    // e.g. keys (a,b) against (c,d) give BinOpBoolean(0, cmp(a,c), cmp(b,d)).
                    if (i == 0)
                        result = compareOp;
                    else
                        result = new BinOpBoolean(0, result, compareOp);
                }
                // When the second tuple has a table instance, the key predicate is added to the
                // Join (kind 16) or UnOpRestrict (kind 37) under its projection. The result then
                // becomes an existence test over that projection. The operand must be an
                // UnOpProject or the cast fails.
                if (qtuple2.getTableInstance() != null) {
                    UnOpProject tableProject = (UnOpProject)qtuple2.getTableInstance().getOperand();
                    Expression in = tableProject.getOperand();
                    switch (in.getExpressionKind()) {
                    case 16:
                        ((Join)in).addPredicate(result);
                        break;
                    case 37:
                        ((UnOpRestrict)in).addPredicate(result);
                        break;
                    default:
                        break;
                    }
                    result = new UnOpExists(tableProject);
                }
            }
            break;

        case 1:
        case 4:
            {
                // Decides which side's null sorts first for nullable keys in the two branches
                // below.
                boolean emptyIsLeast = _session.metadata.emptyIsLeast();

                // lexicographic comparison: strict comparison on a key with all preceding keys equal,
                // built from the last key backwards
                int n = keys1.size();

                // Built from the last key back to the first. For keys (a,b,c) the result is 1(cmp
                // a, 0(eq a, 1(cmp b, 0(eq b, cmp c)))), where cmp uses the given operator and eq
                // uses operator 0.
                for (int i = n - 1; i >= 0; i--) {
                    Expression key1 = (Expression)keys1.get(i);
                    Expression key2 = (Expression)keys2.get(i);

                    boolean isNullable = false;
                    if (fakeKeyTuple)
                        isNullable = isNullableFakeKeyExpression(key1);

                    BinaryAtomicOp compareOp = new BinOpCompare(operator, key1, key2);

                    if (isNullable) {
                        BinOpBoolean isNullOp = null;

                        // The two conditions cover every combination of operator 1 or 4 with
                        // emptyIsLeast. They only choose which key's null test gets the extra true
                        // flag.
                        if ((operator == 4 && emptyIsLeast) ||
                            (operator == 1 && !emptyIsLeast)) {
                            isNullOp = new BinOpBoolean(0,
                                                        new UnOpIsNull(key1.cloneExpression()),
                                                        new UnOpIsNull(key2.cloneExpression(), true));
                        } else {
                            assert((operator == 4 && !emptyIsLeast) ||
                                   (operator == 1 && emptyIsLeast));
                            isNullOp = new BinOpBoolean(0,
                                                        new UnOpIsNull(key1.cloneExpression(), true),
                                                        new UnOpIsNull(key2.cloneExpression()));
                        }
                        compareOp = new BinOpBoolean(1, compareOp, isNullOp);
                    }

                    // The last key has no following keys to fall back on, so its strict comparison
                    // stands alone.
                    if (i == n - 1) {
                        result = compareOp;
                    } else {
                        // Operator 0 is the code the first case uses, so earlier keys get the same
                        // per-key test, here as the tie condition.
                        int nextOperator = 0;
                        BinaryAtomicOp equalOp = new BinOpCompare(nextOperator, key1.cloneExpression(),
                                                                  key2.cloneExpression());

                        // As in the first case, two nulls on an earlier nullable key count as a
                        // tie, so the comparison moves on to later keys.
                        if (isNullable) {
                            BinOpBoolean isNullNullOp = new BinOpBoolean(0,
                                                                         new UnOpIsNull(key1.cloneExpression()),
                                                                         new UnOpIsNull(key2.cloneExpression()));
                            equalOp = new BinOpBoolean(1, equalOp, isNullNullOp);
                        }

                        BinOpBoolean innerResult = new BinOpBoolean(0, equalOp, result);
                        result = new BinOpBoolean(1, compareOp, innerResult);
                    }
                }
            }
            break;

        default:
            assert(false) : "Unsupported operator comparison of keyVal";
            break;
        }

        return result;
    }

    /**
     * Only kind 10 is rewritten, into IfThenElse(expr, true, false), which carries over the
     * original's qdb info. Every other kind is returned as the same object.
     */
    public static Expression ApplyFnBooleanIfBinOpBoolean(Expression expression) throws XQueryException {

        assert (expression != null);

        Expression result = expression;

        switch (expression.getExpressionKind()) {
        case 10:
            {
                result = new IfThenElse(expression, new LitBoolean(true), new LitBoolean(false));
                result.copyQdbInfo(expression);
                break;
            }
        default:
            break;
        }

        return result;
    }

    /**
     * Precondition: the argument is a boolean expression. Kind 10 goes through IfThenElse; every
     * other kind is cast.
     */
    public static Expression CreateBooleanValue(Expression expression) throws XQueryException {
        assert (Expression.IsBooleanExpression(expression));

        Expression result = null;

        switch (expression.getExpressionKind()) {
        case 10:
            result = ApplyFnBooleanIfBinOpBoolean(expression);
            break;
        default:
            result = castBooleanExprToBooleanVal(expression);
            break;
        }
        return result;
    }

    public void visit(ComparisonExpr xExpression) throws XQueryException {
        // General comparisons should have been normalized out
        assert (!xExpression.isGeneralComparison()) : "General Comparison should get normalized out" + xExpression;
        assert (!xExpression.isNodeComparison()) : "Node Comparisons are not supported" + xExpression;

        // Get sub-expressions from comparison-expression
        com.ellefen.xquery.expr.Expression lhs = xExpression.getLeftHandSide();
        com.ellefen.xquery.expr.Expression rhs = xExpression.getRightHandSide();

        Expression opLHS = translate(lhs);
        Expression opRHS = translate(rhs);

        int operator = HelperConstants.TranslateComparisonOperator(xExpression.getOperator());
        Expression bbop = null;

        // Only the left side is checked at run time; the assertion requires the right side to be a
        // tuple as well.
        if (opLHS.getExpressionKind() == 30) {
            assert (opRHS.getExpressionKind() == 30);
            bbop = createTupleComparison((TupleExpression)opLHS, (TupleExpression)opRHS, operator);
        } else {
            // Boolean-expression operands are cast to JdbcType 16 before they are compared; tuple
            // operands skip this.
            if (Expression.IsBooleanExpression(opLHS))
                opLHS = new XfCast(opLHS, new JdbcType(16));

            if (Expression.IsBooleanExpression(opRHS))
                opRHS = new XfCast(opRHS, new JdbcType(16));

            bbop = new BinOpCompare(operator, opLHS, opRHS);
        }

        // Push new relational expression on stack
        _returnStack.push(bbop);
    }

    /**
     * The condition passes through checkBooleanExpression, while boolean-expression branches are
     * turned into values, so both branches of the IfThenElse carry values.
     */
    public void visit(IfExpr xExpression) throws XQueryException {
        Expression condition = null;

        // IF
        condition = translate(xExpression.getIfExpression());
        condition = checkBooleanExpression(condition);
        // THEN
        Expression thenExpression = translate(xExpression.getThenExpression());
        if (Expression.IsBooleanExpression(thenExpression)) {
            thenExpression = castBooleanExprToBooleanVal(thenExpression);
        }

        // ELSE
        Expression elseExpression = translate(xExpression.getElseExpression());
        if (Expression.IsBooleanExpression(elseExpression)) {
            elseExpression = castBooleanExprToBooleanVal(elseExpression);
        }

        // Create new if-then-else expression
        _returnStack.push(new IfThenElse(condition, thenExpression, elseExpression));
    }

    /**
     * Keys count as nullable by default. A key is non-nullable only when it is an
     * AttributeExpression (kind 3) over an Attribute whose metadata type is not nullable, or over
     * a TempTableAttribute in a column other than 1. Column 1 also counts when the external
     * variable's quantifier is 0 or 2. A null underlying expression keeps the key nullable.
     */
    private boolean isNullableFakeKeyExpression(Expression key) throws XQueryException {
        boolean result = true;

        if (result) {
            if (key.getExpressionKind() == 3) {
                Expression expr = ((AttributeExpression)key).getUnderlyingExpr();

                if (expr != null) {
                    switch (expr.getExpressionKind()) {
                    case 1:
                        {
                            if (!((Attribute)expr).getAttributeMetaData().getType().getNullable()) {
                                result = false;
                            }
                        }
                        break;
                    case 32:
                        {
                            // For column 1 the answer depends on the quantifier of the temp
                            // table's external variable.
                            if (((TempTableAttribute)expr).getColumn() == 1) {
                                int qtype =
                                    ((TempTableAttribute)expr).getTempTable().getExternalVariable().getXQuantifier();
                                switch (qtype) {
                                case 0:
                                case 2:
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Translates a sequence into a union of single-column relations pushed on the stack. An empty
     * sequence becomes LitNull; items that are not relations are first projected over a DummyTable
     * with a not-null predicate.
     */
    public void visit(Expr xExpression) throws XQueryException {
        List relationExpressionList2 = translate(xExpression.getSequence());

        Expression result = null;

        assert !xExpression.isSingleton() : "Singleton Sequence";

        if (xExpression.isEmpty()) {
            result = new LitNull();
        } else {
            int size2 = relationExpressionList2.size();

            for (int index = 0; index < size2; index++) {
                Expression relationExpressions = (Expression)relationExpressionList2.get(index);

                // If the operand is not a relation, then
                // construct a relation from it
                if (!Expression.IsRelation(relationExpressions)) {
                    relationExpressions =
                            new UnOpProject(new DummyTable(), relationExpressions, _generationContext);

                    addNotNullPredicate((UnOpProject)relationExpressions);
                }

                // we expect only one column per sequence item
                assert (((UnOpProject)relationExpressions).getItemList().size() == 1) : "Cannot union sequence items with more then one column";

                if (result != null)
                    result = new BinOpMerge(result, relationExpressions);
                else
                    result = relationExpressions;
            }

            checkNamesUnion((BinOpMerge)result);

            if (!_session.sqlProfile.getBoolean(1013)) {
                // wrap the union in a renamed relation and project its first item
                Expression attr = (Expression)((UnOpProject)((BinOpMerge)result).getAllUnOpProjects().get(0))
                                  .getItemList().get(0);
                RenameRelation bis = new RenameRelation(result, _generationContext.getRelationName());
                result = new UnOpProject(bis, new AttributeExpression(bis, attr), _generationContext);
            }
        }

        _returnStack.push(result);
    }

    /**
     * Pushes a List rather than an Expression, keeping the operands' order.
     */
    public void visit(ExpressionList xExpression) throws XQueryException {
        List list = AlgebraTools.CreateList(xExpression.size());
        int size = xExpression.size();

        // translate each operand and store their translation in a list
        for (int index = 0; index < size; index++) {
            com.ellefen.xquery.expr.Expression operand = xExpression.get(index);
            Expression translatedOperand = translate(operand);
            list.add(translatedOperand);
        }

        // Push Expression onto stack
        _returnStack.push(list);
    }

    /**
     * Sort specs whose expression is anything other than an attribute reference with no table
     * instance are pointed at a select-list item. A matching item is reused; otherwise the
     * expression is added with a forced rename and also appended to list. The sort specs are
     * changed in place.
     */
    private void updateOrderByClause(List expressionList, UnOpProject unOpProject, List list) throws XQueryException {
        int size = expressionList.size();
        for (int index = 0; index < size; index++) {
            SortSpecification sortSpec = (SortSpecification)expressionList.get(index);
            Expression expr = sortSpec.getSortExpression();
            if (expr.getExpressionKind() != 3 ||
                ((AttributeExpression)expr).getTableInstance() != null) {
                Expression returnAttr = findInItemList(unOpProject.getItemList(), expr);

                // add the sort expression to the select list if it is not there yet
                if (returnAttr == null) {
                    returnAttr = unOpProject.addItemForceRename(expr);
                    returnAttr.copyQdbInfo(sortSpec);

                    list.add(returnAttr);
                }

                // let the sort specification refer to the select list item
                Expression sortExpr = new AttributeExpression(null, returnAttr);
                sortExpr.copyQdbInfo(returnAttr);
                sortSpec.setSortExpression(sortExpr);
            }
        }
    }

    /**
     * @param expressionList,
     * @param expression,
     * @return the matching item of the list, or null
     */
    private Expression findInItemList(List expressionList, Expression expression) throws XQueryException {
        // A null list yields null. For each item, the id name and id part are tried first, then
        // the original name and its part; both names must be non-null on both sides to match.
        if (expressionList != null) {
            int size = expressionList.size();
            for (int index = 0; index < size; index++) {
                Expression itemExpression = (Expression)expressionList.get(index);
                if (expression.getOriginalIdQName() != null && itemExpression.getOriginalIdQName() != null) {
                    if (expression.getOriginalIdQName().getValueKey()
                        .equals(itemExpression.getOriginalIdQName().getValueKey()) &&
                        itemExpression.getIdPart() == expression.getIdPart())
                        return itemExpression;
                }
                if (expression.getOriginalQName() != null && itemExpression.getOriginalQName() != null) {
                    if (expression.getOriginalQName().getValueKey()
                        .equals(itemExpression.getOriginalQName().getValueKey()) &&
                        itemExpression.getOriginalQNamePart() == expression.getOriginalQNamePart())
                        return itemExpression;
                }
            }
        }

        return null;
    }


    /**
     * Returns null instead of an empty list when no sort spec results. A tuple sort expression
     * expands to one spec per key, all sharing the spec's order and empty position.
     */
    private List translateOrderByClause(OrderByClause xOrderby, UnOpProject unOpProject, List list, int pos) throws
        XQueryException {
        List sortSpecList = AlgebraTools.CreateList();
        int j = 0;

        ExpressionList xOrderSpecList = xOrderby.getOrderSpecList();

        int size2 = xOrderSpecList.size();
        for (int index2 = 0; index2 < size2; index2++) {
            OrderSpec xOrderspec = (OrderSpec)xOrderSpecList.get(index2);

            // sanity check - otherwise algebra will fail
            assert (xOrderspec.getExpression().getExpressionKind() == 71) :
                "illegalExpression(xOrderSpec)";

            Expression sortExpr = translate(xOrderspec.getExpression());
            int iOrder = HelperConstants.TranslateOrderByOrder(xOrderspec.getOrder());
            int emptyIsLeast = HelperConstants.TranslateOrderByEmptyPos(xOrderspec.getEmptyOrder());

            // j only advances for expressions that have a sort group. Group "g" on two such specs
            // yields names g_0 and g_1.
            if (sortExpr.getOriginalSortGroup() != null)
                // make the name unique within the sort group
                sortExpr.setOriginalQName(new QName(sortExpr.getOriginalSortGroup() + "_" + j++));

            if (sortExpr.getExpressionKind() == 30) {
                // add a sort specification for each key of the tuple
                List keyList = ((TupleExpression)sortExpr).getKeyList();
                int size = keyList.size();
                for (int i2 = 0; i2 < size; i2++) {
                    Expression item = (Expression)keyList.get(i2);

                    // copy name and sort group from the parent tuple to the key parts
                    item.setOriginalQName(sortExpr.getOriginalQName(), i2);
                    item.setOriginalSortGroup(sortExpr.getOriginalSortGroup());

                    addSortSpec(sortSpecList, item, iOrder, emptyIsLeast, unOpProject, list, pos);
                }
            } else {
                addSortSpec(sortSpecList, sortExpr, iOrder, emptyIsLeast, unOpProject, list, pos);
            }
        }

        if (sortSpecList.isEmpty()) {
            sortSpecList = null;
        }

        return sortSpecList;
    }

    /**
     * When the expression must appear in the select list, an identical or name-matching parameter
     * is reused, but only for expressions without a sort group. Otherwise the expression is added
     * with a forced rename. The spec then refers to that item through an AttributeExpression.
     * Items with an id name are never appended to list.
     */
    private void addSortSpec(List sortSpecList, Expression sortExpression, int order, int emptyIsLeast,
                             UnOpProject unOpProject, List list, int pos) throws XQueryException {
        if (orderByNeedsToBeInSelectList(pos, sortExpression)) {
            // reuse a matching select list item, or add the expression to the select list
            Expression expression = null;
            if (sortExpression.getOriginalSortGroup() == null) {
                expression = UnOpProject.IdenticalExpr(unOpProject.getParameterList(), sortExpression);
                if (expression == null)
                    expression = findInItemList(unOpProject.getParameterList(), sortExpression);
            }
            if (expression == null) {
                // The name is rebuilt from its local part only, keeping the part index.
                if (sortExpression.getOriginalQName() != null)
                    sortExpression.setOriginalQName(new QName(sortExpression.getOriginalQName().getLocalPart()),
                                                    sortExpression.getOriginalQNamePart());
                expression = unOpProject.addItemForceRename(sortExpression);
            }
            if (!list.contains(expression) && expression.getOriginalIdQName() == null)
                list.add(expression);

            sortExpression = new AttributeExpression(null, expression);
            sortExpression.copyQdbInfo(expression);
        } else {
            // Boolean expressions left in place are turned into values before they become sort
            // keys.
            if (Expression.IsBooleanExpression(sortExpression))
                sortExpression = castBooleanExprToBooleanVal(sortExpression);
        }

        SortSpecification sortSpec = new SortSpecification(sortExpression, order,
                emptyIsLeast);
        sortSpec.copyQdbInfo(sortExpression);
        sortSpecList.add(sortSpec);
    }

    /**
     * Builds an existence test over the join of the bindings and the satisfies predicates,
     * projected to the constant 1. Only type 1600 is expected here. The bindings live in a nested
     * variable table, which is restored after the push.
     */
    public void visit(QuantifiedExpr xExpression) throws XQueryException {
        _logger.log("GenerateAlgebraVisitor", "visit(QuantifiedExpr xExpr)",
                    "Translating quantified-expr ... ");
        assert (xExpression.getType() == 1600) :
        "Every-binding (should get normalized out):" + xExpression;
        // create new variable table, assigning the old variable table as
        // parent to this new table
        _variableTable = new VariableTable(_variableTable, _flworInfo);
        List allExpressions = AlgebraTools.CreateList();
        List loopExpressionList = AlgebraTools.CreateList();
        // translate the variable bindings
        loopExpressionList = translateVariableBindings(xExpression.getVariables(), loopExpressionList, allExpressions);
        assert (loopExpressionList.size() != 0);
        assert (xExpression.getSatisfiesExpression() != null) : "Quantified expression without a satisfies-expression";

        {
            // split the satisfies expression into its predicates
            List xtemp = AlgebraTools.CreateList();
            DecomposePredicate(xExpression.getSatisfiesExpression(), xtemp);
            List xOperandList = xtemp;

            List relationList = translate(xOperandList);

            allExpressions.addAll(relationList);
        }

        checkRestrictList(allExpressions);

        Expression joinExpr = createJoin(loopExpressionList, allExpressions);

        // The projected constant only gives UnOpExists a single column to test.
        UnOpProject unOpProject = new UnOpProject(joinExpr, new LitGeneric(1), _generationContext);
        Expression unOpExists = new UnOpExists(unOpProject, false);

        _returnStack.push(unOpExists);

        // restore the previous variable table
        _variableTable = _variableTable.getDefaultVariableTable();
        _logger.log("GenerateAlgebraVisitor", "visit(QuantifiedExpr xExpr)",
                    "Translating quantified-expr ended.");
    }

    /**
     * Literal types 1700 to 1703 map to LitGeneric kinds 2, 3, 1 and 4; any other type raises
     * EX0006.
     */
    public void visit(Literal xExpression) throws XQueryException {
        Expression expression = null;
        switch (xExpression.getType()) {
        case 1700:
            expression = new LitGeneric(xExpression.getCharacters(), 2);
            break;
        case 1701:
            expression = new LitGeneric(xExpression.getCharacters(), 3);
            break;
        case 1702:
            expression = new LitGeneric(xExpression.getCharacters(), 1);
            break;
        case 1703:
            expression = new LitGeneric(xExpression.getCharacters(), 4);
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Unknown literal type " + xExpression);
        }
        _returnStack.push(expression);
    }

    public void visit(VarName xExpression) throws XQueryException {
        // look up the variable definition and push the result on the stack
        Expression subExpression = _variableTable.getClone(xExpression.getName());

        // Variable not found
        if (subExpression == null) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Variable " + xExpression + " is not defined.");
        }

        // Records on the object returned by getClone which VarName this use came from.
        subExpression.setXExpression(xExpression);

        _returnStack.push(subExpression);
    }

    /**
     * Fills both lists in place and returns the same loopExpressionList that was passed in. Each
     * binding must be a VarDecl.
     */
    private List translateVariableBindings(ExpressionList xVariables, List loopExpressionList, List allExpressions) throws
        XQueryException {
        assert (loopExpressionList != null);
        assert (allExpressions != null);
        ExpressionIterator it = xVariables.iterator();
        while (it.hasNext()) {
            VarDecl variableBinding = (VarDecl)it.next();
            visitVariableBinding(variableBinding, loopExpressionList, allExpressions);
        }
        return loopExpressionList;
    }

    /**
     * Collects the keys added to the projection for each relation, skipping kind 14. A Mapper is
     * required.
     */
    private List addKeysToUnOpProject(List relationList, UnOpProject unOpProject) throws
        XQueryException {
        List keyList = AlgebraTools.CreateList();
        Mapper mapper = unOpProject.getMapper();
        assert mapper != null : "Cannot add keys to UnOpProject without a Mapper";
        int size = relationList.size();

        for (int i = 0; i < size; i++) {
            Expression expr = (Expression)relationList.get(i);
            switch (expr.getExpressionKind()) {
            case 14:
                break;
            default:
                {
                    keyList.addAll(addKeyToUnOpProject(expr, unOpProject, mapper));
                }
                break;
            }
        }
        return keyList;
    }
}
