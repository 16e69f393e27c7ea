package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;
import java.util.Iterator;
import java.util.List;

public class GenerateAlgebraVisitor extends NotSupportedExpressions {

    /*
     * Context of generation
     */
    protected GenerationContext _generationContext = null;

    /**
     * Renames the item at the given index. The expression is expected to be an UnOpProject or a BinOpMerge; for a merge every
     * project of the merge is renamed.
     * 
     * @param expression
     * @throws XQueryException
     * 
     * @return null
     */
    private static Expression RenameItem(Expression expression, int itemIndex, String newName) throws XQueryException {
        assert (expression != null);
        assert (newName != null);
        Expression parent = null;

        switch (expression.getExpressionKind()) {
        case 7: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                UnOpProject currentOp = (UnOpProject) ops.get(i);
                // itemIndex must exist in every project of the merge. An existing RenameItem is
                // renamed in place rather than being wrapped a second time.
                Expression oldItem = (Expression) currentOp.getParameterList().get(itemIndex);
                Expression newItem;
                if (oldItem instanceof RenameItem) {
                    ((RenameItem) oldItem).setName(newName);
                } else {
                    newItem = new RenameItem(oldItem, newName);
                    currentOp.setItemWithoutRename(itemIndex, newItem);
                }
            }
            break;
        case 35: // project
            Expression oldItem = (Expression) ((UnOpProject) expression).getParameterList().get(itemIndex);
            Expression newItem;
            if (oldItem instanceof RenameItem) {
                ((RenameItem) oldItem).setName(newName);
            } else {
                newItem = new RenameItem(oldItem, newName);
                ((UnOpProject) expression).setItemWithoutRename(itemIndex, newItem);
            }
            break;
        default:
            assert (false); // Operation not supported
        }

        return parent;
    }

    /**
     * Inserts an item at the given index. The expression is expected to be an UnOpProject or a BinOpMerge; for a merge the item
     * inserted into the first project is copied into the others.
     * 
     * @param expression
     * @throws XQueryException
     * 
     * @return the item inserted into the (first) project
     */
    private static Expression InsertItem(Expression expression, int itemIndex, Expression newItem) throws XQueryException {
        assert (expression != null);
        assert (newItem != null);
        Expression parent = null;

        switch (expression.getExpressionKind()) {
        case 7: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            // For a merge the first project gets a clone of newItem through InsertItem, and the
            // other projects get clones of whatever was actually inserted there, without a further
            // rename. This keeps the item and its name identical at itemIndex in every branch, and
            // no two branches share one node.
            parent = InsertItem((Expression) ops.get(0), itemIndex, newItem.cloneExpression());
            int opsSize = ops.size();
            for (int i = 1; i < opsSize; i++) {
                InsertItemWithoutRename((Expression) ops.get(i), itemIndex, parent.cloneExpression());
            }
            break;
        case 35: // project
            parent = ((UnOpProject) expression).insertItem(itemIndex, newItem);
            break;
        default:
            assert (false); // Operation not supported
        }

        return parent;
    }

    /**
     * Inserts an item at the given index without renaming it. The expression is expected to be an UnOpProject or a BinOpMerge.
     * 
     * @param expression
     * @throws XQueryException
     */
    private static void InsertItemWithoutRename(Expression expression, int itemIndex, Expression newItem) throws XQueryException {
        assert (expression != null);
        assert (newItem != null);

        switch (expression.getExpressionKind()) {
        case 7: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                // The first branch takes newItem itself and the later ones take clones, so each
                // inserted node has exactly one father.
                InsertItemWithoutRename((Expression) ops.get(i), itemIndex, (i == 0) ? newItem : newItem.cloneExpression());
            }
            break;
        case 35: // project
            ((UnOpProject) expression).insertItemWithoutRename(itemIndex, newItem);
            break;
        default:
            assert (false); // Operation not supported
        }

    }

    /**
     * Replaces the item at the given index without renaming it. The expression is expected to be an UnOpProject or a BinOpMerge.
     * 
     * @param expression
     * @throws XQueryException
     * 
     * @return null
     */
    private static Expression SetItemWithoutRename(Expression expression, int itemIndex, Expression newItem) throws XQueryException {
        assert (expression != null);
        assert (newItem != null);

        switch (expression.getExpressionKind()) {
        case 7: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                // Every branch, including the first, gets a clone, so the caller's newItem is
                // never attached to the tree.
                SetItemWithoutRename((Expression) ops.get(i), itemIndex, newItem.cloneExpression());
            }
            break;
        case 35: // project
            ((UnOpProject) expression).setItemWithoutRename(itemIndex, newItem);
            break;
        default:
            assert (false); // Operation not supported
        }

        return null;
    }

    /**
     * Counts the QDB without a part of Sort/Groups. Does not return the SQLAlgebra of the NestedLoop QDB. Sets the SQLAlgebra to
     * null after adding it to the new list.
     * 
     * @param list
     * @param count
     * @param recurse
     * @param sqlList
     * @return
     */
    private int countQdbWithoutPartOfSortGroups(List list, int count, boolean recurse, List sqlList) {
        // A null or empty list returns count unchanged, which also ends the recursion at leaf
        // Qdbs.
        if (list == null || list.size() <= 0) {
            return count;
        } else {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Qdb currentQdb = (Qdb) iterator.next();
                // Nested-loop Qdbs are skipped together with their children. They are not counted
                // and their algebra is not collected.
                if (currentQdb.isNestedLoop()) {
                    continue;
                }
                switch (currentQdb.getRewriteAlgorithm()) {
                case 3:
                    continue;
                }
                // Value 1 counts and collects the Qdb but never descends into its children. Value
                // 2 skips it entirely. Any other value counts, collects, and, when recurse is set,
                // descends with recurse forced to true.
                switch (currentQdb.partOfSortGroup()) {
                case 1:
                    count++;
                    sqlList.add(currentQdb.getSQLAlgebra());
                    // The algebra now belongs to sqlList only. Running a second pass over the same
                    // Qdbs would add null entries.
                    currentQdb.setSQLAlgebra(null);
                    break;
                case 2:
                    break;
                default:
                    count++;
                    sqlList.add(currentQdb.getSQLAlgebra());
                    currentQdb.setSQLAlgebra(null);
                    if (recurse) {
                        count = countQdbWithoutPartOfSortGroups(currentQdb.getChildren(), count, true, sqlList);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Forces every branch of the union to use the item names of the first project, matched by
     * position. The item lists are modified in place.
     */
    public static void checkNamesUnion(BinOpMerge merge) {
        List projectList = merge.getAllUnOpProjects();
        List opList0 = ((UnOpProject) projectList.get(0)).getItemList();
        int size0 = opList0.size();
        int numberOfOps = projectList.size();
        for (int p = 1; p < numberOfOps; p++) {
            List opList_p = ((UnOpProject) projectList.get(p)).getItemList();
            // With assertions disabled, a shorter branch throws IndexOutOfBoundsException, and any
            // extra items in a longer branch keep their own names.
            assert (size0 == opList_p.size()) : "Invalid Union: " + merge + "\nUnOpProject " + p + " has wrong number of items "
                    + opList_p.size() + " instead of " + size0;
            for (int i = 0; i < size0; i++) {
                Expression itemP = (Expression) opList_p.get(i);
                Expression itemI = (Expression) opList0.get(i);
                if (!itemP.getName().equals(itemI.getName())) {
                    // An existing rename item is reused so that items are never wrapped twice.
                    if (itemP.getExpressionKind() == 40) { // rename item
                        ((RenameItem) itemP).setName(itemI.getName());
                    } else {
                        opList_p.set(i, new RenameItem(itemP, itemI.getName()));
                    }
                }
            }
        }
    }

    /**
     * Unnests the temp table subqueries of a project or of a sort over a project.
     * 
     * @param expression
     */
    private void unnestTempTableSubqueries(Expression expression) throws XQueryException {
        // Accepts either a project or a sort whose operand is a project. The sort's operand is
        // cast without a check.
        assert (expression != null && (expression.getExpressionKind() == 35 || expression.getExpressionKind() == 38));

        UnOpSort sort = null;
        UnOpProject project = null;

        switch (expression.getExpressionKind()) {
        case 38: // sort
            sort = (UnOpSort) expression;
            project = (UnOpProject) sort.getOperand();
            break;
        case 35: // project
            project = (UnOpProject) expression;
            break;
        default:
            assert (false);
        }

        // The project's input is flattened into operands and predicates. A join hands over its own
        // lists, which are mutated in place. A restrict hands over its own predicate list and a
        // new one-element operand list. Any other input becomes a single operand with no
        // predicates.
        List predicates;
        List operands;
        switch (project.getOperand().getExpressionKind()) {
        case 16: // join
            predicates = ((Join) project.getOperand()).getPredicateList();
            operands = ((Join) project.getOperand()).getOperandList();
            break;
        case 37: // restrict
            predicates = ((UnOpRestrict) project.getOperand()).getPredicateList();
            operands = AlgebraTools.CreateList();
            operands.add(((UnOpRestrict) project.getOperand()).getOperand());
            break;
        default:
            operands = AlgebraTools.CreateList();
            operands.add(project.getOperand());
            predicates = AlgebraTools.CreateList();
            break;
        }

        // Unnesting only ever prepends operands, so a size change means at least one subquery was
        // pulled up. Only in that case is the input rebuilt as a join.
        int oldSize = operands.size();
        // Predicates are visited first, then project items, then the operands themselves, and
        // finally the sort keys, all feeding the same two lists.
        unnestTempTableSubqueries(predicates, operands, predicates);
        unnestTempTableSubqueries(project.getParameterList(), operands, predicates);
        unnestTempTableSubqueries(operands, operands, predicates);
        if (sort != null) {
            unnestTempTableSubqueries(sort.getParameterList(), operands, predicates);
        }

        if (oldSize != operands.size()) {
            project.setOperand(createJoin(operands, predicates));
        }
    }

    /**
     * Unnests the subqueries over a bounded temp table found in the given expressions.
     * 
     * @param expressionList
     * @param operandList
     * @param predicates
     */
    private void unnestTempTableSubqueries(List expressionList, final List operandList, final List predicates) throws XQueryException {
        if (expressionList == null)
            return;

        // A project whose father is of kind 140 and whose operand is a restrict over a rename
        // relation over a temp table is unnested only when the external variable is bounded. Its
        // predicates move to the outer list, and the rename relation is prepended to the operands.
        class visitor extends DefaultCompleteVisitor {
            public void visit(UnOpProject expression) throws XQueryException {
                if (expression.getFather() != null && expression.getFather().getExpressionKind() == 140) {

                    boolean unesting = false;
                    Expression subquery = expression.getOperand();

                    switch (subquery.getExpressionKind()) {
                    case 37: // restrict
                        Expression op1 = ((UnOpRestrict) subquery).getOperand();
                        if (op1.getExpressionKind() == 33) { // rename relation
                            Expression op2 = ((RenameRelation) op1).getOperand();
                            if (op2.getExpressionKind() == 29) { // temp table
                                if (!Quantifier.unbounded(((TempTable) op2).getExternalVariable().getXQuantifier())) {
                                    unesting = true;
                                }
                                if (unesting) {
                                    ((TempTable) op2).getExternalVariable().setNullValueInserted(true);
                                    predicates.addAll(((UnOpRestrict) subquery).getPredicateList());
                                    operandList.add(0, ((UnOpRestrict) subquery).getOperand());
                                }
                            }
                        }
                        break;
                    }
                    if (unesting) {
                        // The project is replaced in its father by the operand of its first item,
                        // which must be a RenameItem. Any further items are dropped.
                        Expression expr = (Expression) ((RenameItem) expression.getParameterList().get(0)).getOperand();
                        expression.getFather().replaceChild(expression, expr);
                    }
                }
                // Descent continues even after replacement, so the children of the detached
                // project are still visited.
                super.visit(expression);
            }
        };

        visitor v = new visitor();
        int size = expressionList.size();
        for (int i = 0; i < size; i++) {
            Expression exp = (Expression) expressionList.get(i);
            exp.accept(v);
        }
    }

    /**
     * Replaces bind markers inside a batch expression with temp table attributes. The temp table
     * instances and restricts this requires are added to the operand of the nearest enclosing
     * project.
     */
    class ChangeBindMarkersIntoBatch extends DefaultCompleteVisitor {
        private List _extraOprndList, _extraRestrictList;
        private ExtVarInstance _extVarInstances;

        public void changeBindMarkers(ExtVarInstance extVarInstances, Expression batchExpr, List extraOprndList, List extraRestrictList) throws XQueryException {
            assert (extVarInstances != null);
            assert (batchExpr != null);
            assert (extraOprndList != null);
            assert (extraRestrictList != null);

            _extVarInstances = extVarInstances;
            _extraOprndList = extraOprndList;
            _extraRestrictList = extraRestrictList;

            batchExpr.accept(this);
        }

        public void visit(TempTable expr) throws XQueryException {
            // Every temp table found is pointed at the shared external definition itself, not at a
            // clone.
            expr.setTempTableInstancesRef(_extVarInstances._tempTableExt);
        }

        private void checkRestrictItems(Expression oprnd) {
            // With no extra restricts there is nothing to attach, even if extra operands were
            // collected.
            if (_extraRestrictList.isEmpty()) {
                return;
            }

            switch (oprnd.getExpressionKind()) {
            case 14:
                // An operand of kind 14 or a rename relation is only wrapped in a restrict, so any
                // extra operands would be lost. That is why the list must be empty here.
                assert (_extraOprndList.isEmpty());
                boolean found = oprnd.getFather().replaceChild(oprnd, new UnOpRestrict(oprnd, _extraRestrictList));
                assert (found);
                break;
            case 33: // rename relation
                assert (_extraOprndList.isEmpty());
                found = oprnd.getFather().replaceChild(oprnd, new UnOpRestrict(oprnd, _extraRestrictList));
                assert (found);
                break;
            case 16: // join: simply add to the join
                Join join = (Join) oprnd;
                join.addOperandList(_extraOprndList);
                join.addPredicateList(_extraRestrictList);
                break;
            case 37: // restrict
                UnOpRestrict restOp = (UnOpRestrict) oprnd;
                if (_extraOprndList.isEmpty()) {
                    restOp.addPredicateList(_extraRestrictList);
                } else {
                    /*
                     * replace the restrict by a join
                     */
                    _extraOprndList.add(restOp.getOperand());
                    restOp.addPredicateList(_extraRestrictList);
                    found = restOp.getFather().replaceChild(restOp, new Join(_extraOprndList, restOp.getParameterList()));
                    assert (found);
                }
                break;
            default:
                assert (false) : "oprnd " + oprnd;
            }
        }

        public void visit(UnOpProject expr) throws XQueryException {
            // Each project collects into fresh lists, and the enclosing lists are restored
            // afterwards, so extras never leak between nesting levels. Children are visited first
            // so that markers below this project are collected before attaching.
            List oldOprnds = _extraOprndList;
            List oldRestricts = _extraRestrictList;

            _extraOprndList = AlgebraTools.CreateList();
            _extraRestrictList = AlgebraTools.CreateList();

            super.visit(expr);

            checkRestrictItems(expr.getOperand());

            _extraOprndList = oldOprnds;
            _extraRestrictList = oldRestricts;
        }

        public void visit(BindMarker expr) throws XQueryException {
            // In sequence-only mode, markers of bounded variables are left as bind markers.
            if (_extVarInstances._onlySequences && !Quantifier.unbounded(expr.getExternalVariable().getXQuantifier())) {
                return;
            }
            RenameRelation renmRelOp = null;

            int size = _extraOprndList.size();
            // Within one project, a single temp table instance is created per variable name and
            // part, and later markers for the same pair reuse it.
            for (int i = 0; i < size && renmRelOp == null; i++) {
                RenameRelation currentRen = (RenameRelation) _extraOprndList.get(i);
                Expression operand = currentRen.getOperand();
                if (operand.getExpressionKind() == 29) { // temp table
                    TempTable currentTable = (TempTable) operand;
                    if (currentTable.getExternalVariable().getVarName() == expr.getExternalVariable().getVarName() && currentTable.getExternalVariable().getPart() == expr.getExternalVariable().getPart()) {
                        renmRelOp = currentRen;
                    }
                }
            }
            if (renmRelOp == null) { // we must add the temp table instance
                // and the corresponding restrict
                Expression cloneForExternal = _extVarInstances._tempTableExt.cloneExpression();
                TempTable tempTable = new TempTable(expr.getExternalVariable());
                tempTable.setTempTableInstancesRef(cloneForExternal);
                renmRelOp = new RenameRelation(tempTable, _generationContext.getRelationName());
                _extraOprndList.add(0, renmRelOp);

                BinOpCompare join = new BinOpCompare(0, createTempTableAttr(renmRelOp, 6),
                    createTempTableAttr(renmRelOp, 4));
                _extraRestrictList.add(join);
                join = new BinOpCompare(0, createTempTableAttr(renmRelOp, 2), cloneForExternal);
                _extraRestrictList.add(join);
            }
            // The marker itself always becomes column 1 of the matched or new instance.
            boolean found = expr.getFather().replaceChild(expr, createTempTableAttr(renmRelOp, 1));
            assert (found);
        }

        public void visit(AttributeExpression expr) throws XQueryException {
            Expression underExp = expr.getUnderlyingExpr();
            if (underExp != null) {
                if (underExp.getExpressionKind() == 32) { // temp table attribute
                    TempTableAttribute tempTableAttr = (TempTableAttribute) underExp;
                    // Only column 4 referenced from a father of kind 11 gets a restrict. It
                    // compares column 2 of the same instance with a fresh clone of the external
                    // definition, and both temp tables are pointed at that clone.
                    if (tempTableAttr.getColumn() == 4) {
                        if (expr.getFather().getExpressionKind() == 11) {
                            // on the internal table we must create a restrict
                            // comparing the column with the external value
                            Expression cloneForExternal = _extVarInstances._tempTableExt.cloneExpression();
                            AttributeExpression attr = new AttributeExpression(expr.getTableInstance(), new TempTableAttribute(tempTableAttr.getTempTable(), 2));
                            tempTableAttr.getTempTable().setTempTableInstancesRef(cloneForExternal);
                            ((TempTable) expr.getTableInstance().getOperand()).setTempTableInstancesRef(cloneForExternal);
                            _extraRestrictList.add(new BinOpCompare(0, attr, cloneForExternal));
                        }
                    }
                }
            }
        }
    }

    /**
     * _tempTableExt is shared by visit(TempTable), while new instances and restricts always use
     * clones of it.
     */
    static class ExtVarInstance {
        Expression _tempTableExt;// definition of the external variable
        boolean _onlySequences;
    }

    static class TempTableCol {
        public int xqtype;
        public List varList;
    }

}
