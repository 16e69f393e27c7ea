package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.List;

public class GenerateAlgebraVisitor extends NotSupportedExpressions {

    private UnsynchronizedStack _returnStack = null;
    private boolean _bLeafOrNestedLoopChild = false;
    private boolean _bQDBFlwor = false;
    private FlworInfo _flworInfo = null;
    private VariableTable _variableTable = null;
    private AddKeysVisitor _akv = null;
    protected GenerationContext _generationContext = null;
    private boolean _updateQuery = false;
    private ExtractorPragma _pragmas = null;

    private List addKeysToLeafQdb(List relationList, UnOpProject projectXE) throws XQueryException {

        // -----------------------------------------------------
        // Add keys to UnOpProject for leaf QDB tree
        // -----------------------------------------------------
        List keyList = AlgebraTools.CreateList();
        Mapper mapper = projectXE.getMapper();
        assert mapper != null : "Cannot add keys to UnOpProject without a Mapper";
        boolean bRenameFound = false;

        // Walks the relations from last to first and inserts each key group at index 0, so the
        // final key list follows relation order. Entries of kind 14 never contribute keys.
        for (int i = relationList.size() - 1; i >= 0; i--) {
            Expression re = (Expression) relationList.get(i);
            RenameRelation rr;

            switch (re.getExpressionKind()) {
                case 14:
                    break;
                default:
                    rr = (RenameRelation) re;
                    Expression expr = rr.getOperand();

                    switch (expr.getExpressionKind()) {
                        // A temp-table operand needs keys only when its variable's quantifier is
                        // unbounded or its variable type is 5.
                        case 29:
                            bRenameFound = Quantifier.unbounded(((TempTable) expr).getExternalVariable().getXQuantifier())
                                    || ((TempTable) expr).getExternalVariable().getVarType() == 5;
                            break;
                        // Matches a project over a restrict over a rename over a temp table (kinds
                        // 35, 37, 33, 29). Such a chain always needs keys.
                        case 35:
                            expr = ((UnaryAlgebra) expr).getOperand();
                            if (expr.getExpressionKind() == 37) {
                                expr = ((UnaryAlgebra) expr).getOperand();
                                if (expr.getExpressionKind() == 33
                                        && ((UnaryAlgebra) expr).getOperand().getExpressionKind() == 29) {
                                    bRenameFound = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (bRenameFound) {
                        keyList.addAll(0, addKeyToUnOpProject(re, projectXE, mapper));
                    }
                    break;
            }
        }
        return keyList;
    }

    private List addKeyToUnOpProject(Expression re, UnOpProject projectXE, Mapper mapper) throws XQueryException {
        List keyList = AlgebraTools.CreateList(_akv.getKeys((RenameRelation) re));
        
        int nKeys = keyList.size();
        for (int i = 0; i < nKeys; i++) {
            Expression k = (Expression) keyList.get(i);
            Expression ri = null;
            
            // An attribute key already projected is reused. If that item came from sort or group
            // generation, it is not reused, and a fresh renamed item is added instead.
            if (k.getExpressionKind() == 3) {
                ri = UnOpProject.IdenticalExpr(projectXE.getItemList(), k);
                //if key exists in the projectXE element list but is sort group generated 
                if (ri != null && ri.getOriginalSortGroup() != null)
                    ri = null; 
            }
            
            if (ri == null)
                ri = projectXE.addItemForceRename(k);
         
            // The list now holds the projected items rather than the source keys. Each one is
            // tagged with the relation's QName and its position, so the Mapper can find it. The
            // cast below requires every such item to be a RenameItem.
            keyList.set(i, ri);
            ri.setOriginalIdQName(re.getOriginalQName(), i);
            ((RenameItem) ri).getOperand().setOriginalIdQName(re.getOriginalQName(), i);
        }

        // --------------------------------------------------
        // Throw error if we did not find a key for this table
        // --------------------------------------------------
        if (keyList.isEmpty() && _flworInfo.getRewrite() != 3) {
            int lineNo = re.getXExpression() == null ? -1 : re.getXExpression().getLineNumber();
            int columnNo = re.getXExpression() == null ? -1 : re.getXExpression().getColumnNumber();
            String tableName = (re.getExpressionKind() == 28)
                    ? ((Table) ((RenameRelation) re).getOperand()).getTableNameErrorLogging() : "";
            throw new XQueryException("EX0066", ExtractorMessage.Messages, new Object[] {
                    new Integer(lineNo), new Integer(columnNo), tableName });
        }

        mapper.addIdentifier(re.getOriginalQName(), keyList, _akv.addedFakeKey());
        return keyList;
    }

    private void checkRestrictList(List predicateList) throws XQueryException {
        Expression expression = null;
        // Walks backwards so that removing entry i leaves the unvisited entries in place. One
        // literal false replaces the whole list with that single predicate. Literal true entries
        // are dropped, so a list of only true ones ends up empty.
        for (int i = predicateList.size() - 1; i >= 0; i--) {
            expression = (Expression) predicateList.get(i);
            switch (expression.getExpressionKind()) {
                case 17:
                    boolean value = ((LitBoolean) expression).getValue();
                    if (!value) {
                        predicateList.clear();
                        predicateList.add(checkBooleanExpression(expression));
                        return;
                    }
                    predicateList.remove(i);
                    break;
                default:
                    Expression newExpression = checkBooleanExpression(expression);
                    if (newExpression != expression) {
                        predicateList.set(i, newExpression);
                    }
                    break;
            }
        }
    }

    // ----------------------------------------------------------------------
    // Visitor methods
    // ----------------------------------------------------------------------

    public void visit(FLWORExpr xExpr) throws XQueryException {
        _logger.log("GenerateAlgebraVisitor", "visit(FLWORExpr xExpr)", "Translating nested-flwor ... ");

        VariableTable savedVariableTable = _variableTable;
        _variableTable = new VariableTable(savedVariableTable, _flworInfo);

        // A nested FLWOR is translated outside QDB mode and gets its own variable table chained to
        // the outer one. Both are switched back once it is pushed.
        boolean qdbFlworSave = _bQDBFlwor;
        _bQDBFlwor = false;

        visitFLWORExpr(xExpr, -1);

        Expression pTop = getAlgebraTree();
        // Collapses a one-item project over a rename when the item is an attribute of that same
        // rename and the renamed operand is a distinct project. The outer project adds nothing, so
        // the inner distinct project is returned instead.
        if (pTop.getExpressionKind() == 35 && ((UnOpProject) pTop).getItemList().size() == 1
                && ((UnOpProject) pTop).getOperand().getExpressionKind() == 33) {
            Expression pExpr = ((UnOpProject) pTop).getItem(0).getOperand();
            Expression pChild = ((RenameRelation) ((UnOpProject) pTop).getOperand()).getOperand();
            if (pExpr.getExpressionKind() == 3
                    && ((AttributeExpression) pExpr).getTableInstance() == ((UnOpProject) pTop).getOperand()
                    && pChild.getExpressionKind() == 35 && ((UnOpProject) pChild).getDistinct()) {
                pTop = pChild;
            }
        }
        _returnStack.push(pTop);
        _bQDBFlwor = qdbFlworSave;
        _variableTable = _variableTable.getDefaultVariableTable();
        _logger.log("GenerateAlgebraVisitor", "visit(FLWORExpr xExpr)", "Translating nested-flwor ended.");
    }

    private void visitFLWORExpr(FLWORExpr xEFlwor, int nodeid) throws XQueryException {
        // Outside QDB mode, rewrite and parentRewrite are treated as 0 and the FlworInfo is not
        // consulted.
        int rewrite = _bQDBFlwor ? _flworInfo.getRewrite() : 0;
        int parentRewrite = _bQDBFlwor ? _flworInfo.getParent().getRewrite() : 0;
        boolean leafOrNestedLoopChild = _bQDBFlwor ? (_flworInfo.isNestedLoop() || (rewrite == 3)) : false;
        UnaryAlgebra current = null;

        // tabList: operand list of tables, paramList: predicate list
        List tabList = AlgebraTools.CreateList();
        List paramList = AlgebraTools.CreateList();

        // translate the VarDeclBinding clauses
        translateVariableBindings(xEFlwor.getVariables(), tabList, paramList);

        // translate the predicate in the where clause
        if (xEFlwor.hasWhereClause()) {
            List l = AlgebraTools.CreateList();
            DecomposePredicate(xEFlwor.getWhereClause(), l);
            paramList.addAll(translate(l));
            checkRestrictList(paramList);
        }

        List operandList = null;
        List paramListForNestedFlwor = null;
        if (_bQDBFlwor) {
            _flworInfo.setOperandList(tabList);

            // In this branch the join is built from the lists FlworInfo hands back after
            // registering this clause's tables and predicates, not from the local lists.
            if (rewrite != 2 && !leafOrNestedLoopChild) {
                operandList = _flworInfo.getOperandList();
                _flworInfo.setPredicateList(paramList);
                paramListForNestedFlwor = _flworInfo.getPredicateList();
            } else {
                _flworInfo.setOperandList(tabList);
                operandList = tabList;
                paramListForNestedFlwor = paramList;
            }
        } else {
            operandList = tabList;
            paramListForNestedFlwor = paramList;
        }
        Expression join = createJoin(operandList, paramListForNestedFlwor);
        UnaryAlgebra pTop = new UnOpProject(join, _generationContext);

        // Items collected from child FLWORs go in without renaming, before the return item. This
        // lets the duplicate checks below find them.
        if (_bQDBFlwor && rewrite != 2 && !leafOrNestedLoopChild) {
            // ------------------------------------------------------------
            // Must add all items of project list from all child FLWORs!
            // ------------------------------------------------------------
            List l = AlgebraTools.CreateList();
            _flworInfo.addProjectItemList(l);
            l.addAll(_flworInfo.getProjectItemList());
            ((UnOpProject) pTop).addItemListWithoutRename(l);
        }

        // translate the return clause
        com.ellefen.xquery.expr.Expression pReturnExpr = xEFlwor.getReturnExpression();

        // add item corresponding to the Return expression.
        Expression pNewItem = null;
        List l = ((UnOpProject) pTop).getItemList();
        // A sequence return in QDB mode projects each member, skipping members the list already
        // holds. Removal runs backwards so the indices stay valid.
        if (_bQDBFlwor && pReturnExpr.getExpressionKind() == 29) {
            List returnItemList = translate(((Expr) pReturnExpr).getSequence());
            for (int i = returnItemList.size() - 1; i >= 0; i--) {
                Expression itemExpr = (Expression) returnItemList.get(i);
                if (findInItemList(l, itemExpr) != null) {
                    returnItemList.remove(i);
                }
            }
            ((UnOpProject) pTop).addItemListForceRename(returnItemList);
        } else {
            pNewItem = translate(pReturnExpr);
            if (_bQDBFlwor) {
                Expression item = findInItemList(l, pNewItem);
                if (item == null) {
                    ((UnOpProject) pTop).addItemForceRename(pNewItem);
                }
            } else {
                ((UnOpProject) pTop).addItemForceRename(pNewItem);
            }

            // An unknown or nillable return type gets a NOT NULL restriction on the returned item.
            if (pReturnExpr.getXQType() == null || pReturnExpr.getXQType().isNillable()) {
                // Add a NOT NULL predicate for the property
                addNotNullPredicate((UnOpProject) pTop);
            }
        }

        // ------------------------------
        // translate the Orderby clause
        // ------------------------------
        List orderByClause = AlgebraTools.CreateList();
        List outerOrderByEntries = AlgebraTools.CreateList();
        // The order-by list is shared through FlworInfo only for a QDB FLWOR whose parent rewrite
        // is 0. Rewrite 1 adds source-key entries to outerOrderByEntries.
        if (_bQDBFlwor && parentRewrite == 0 && !leafOrNestedLoopChild
                && rewrite != 2) {
            // outerOrderByEntries is used to record additional source table
            // keys orderby entries
            _flworInfo.setOrderByList(orderByClause);
            orderByClause = _flworInfo.getOrderByList();
            if (rewrite == 1) {
                updateOrderByClause(orderByClause, (UnOpProject) pTop, outerOrderByEntries);
            }
        }
        if (xEFlwor.hasOrderByClause()) {
            assert _bQDBFlwor;
            OrderByClause xEOrderBy = xEFlwor.getOrderByClause();
            // Stable ordering is rejected.
            if (xEOrderBy.isStable()) {
                notSupported(xEOrderBy);
            }
            
            // note sortList can be null
            List sortList = translateOrderByClause(xEOrderBy, (UnOpProject) pTop, outerOrderByEntries, rewrite);
            if (sortList != null)
                orderByClause.addAll(sortList);
        }

        // The Mapper is built from the items present at this point. Items added later, like the
        // dummy item below, must be mapped explicitly.
        if (_bQDBFlwor) {
            Mapper mapper = new Mapper(nodeid);
            mapper.createMap(((UnOpProject) pTop).getItemList());
            ((UnOpProject) pTop).setMapper(mapper);
            mapper.setGenerationContext(_generationContext);
        }

        // ----------------------------------------------------
        // Adding keys and orderby entries, when required
        // ----------------------------------------------------
        List keyList = null;
        // Update queries never get keys.
        if (_bQDBFlwor && !_updateQuery) {
            // don't add keys to update query trees
            if (!_bLeafOrNestedLoopChild) {
                keyList = addKeysToUnOpProject(tabList, (UnOpProject) pTop);
            } else {
                keyList = addKeysToLeafQdb(tabList, (UnOpProject) pTop);
            }
        }

        if (_bQDBFlwor && rewrite != 2 && !leafOrNestedLoopChild) {
            // Keys already ordered by the outer entries are left out, so the parent does not
            // receive them twice.
            if (outerOrderByEntries != null && keyList != null) {
                keyList.removeAll(outerOrderByEntries);
            }
            _flworInfo.addProjectItemList(outerOrderByEntries);
            _flworInfo.addProjectItemList(keyList);
        }

        // ------------------------------
        // If necessary add extra item
        // ------------------------------
        l = ((UnOpProject) pTop).getItemList();
        // An empty project gets the constant item 1 named "dummy", so at least one item is
        // selected.
        if ((!_bQDBFlwor || (rewrite == 0 || leafOrNestedLoopChild) && !_flworInfo.getFoundSortGroupParents())
                && (l == null || l.isEmpty())) {
            // create ITEM 1 so that the project is not empty
            pNewItem = new LitGeneric(1);
            pNewItem.setOriginalQName(new QName("dummy"));
            Expression r = ((UnOpProject) pTop).addItem(pNewItem);
            ((UnOpProject) pTop).getMapper().createMapItem(r);
        }

        // Keys are appended after the explicit order-by entries, so they only break ties.
        // Duplicates are removed once the sort exists.
        if (_bQDBFlwor && !leafOrNestedLoopChild && keyList != null) {
            orderByClause.addAll(createOrderByItemsForKeys(keyList, rewrite));
        }

        // ------------------------------
        // add orderby tree
        // ------------------------------
        if (orderByClause != null && !orderByClause.isEmpty()) {
            current = new UnOpSort(pTop, orderByClause);
            // Remove duplicates from Sort operator
            ((UnOpSort) current).removeDuplicateSortExpr();
        } else {
            current = pTop;
        }

        unnestTempTableSubqueries(current);

        _returnStack.push(current);
    }

    // creates ascending sort specifications for the given key items
    private List createOrderByItemsForKeys(List keyList, int rewrite) throws XQueryException {
        List outList = AlgebraTools.CreateList(keyList.size());

        int nOrderByItems = keyList.size();
        for (int j = 0; j < nOrderByItems; j++) {
            Expression orderByItm = (Expression) keyList.get(j);
            Expression cp = null;

            // When the key must be in the select list, the sort refers to the projected item.
            // Otherwise it sorts on a copy of the underlying expression, unwrapped from its
            // RenameItem.
            if (orderByNeedsToBeInSelectList(rewrite, orderByItm)) {
                cp = new AttributeExpression(null, orderByItm);
            } else {
                if (orderByItm.getExpressionKind() == 40) {
                    orderByItm = (((RenameItem) orderByItm).getOperand());
                }
                cp = orderByItm.cloneExpression();
            }
            SortSpecification sortByItem = new SortSpecification(cp, 0);
            sortByItem.copyQdbInfo((Expression) keyList.get(j));
            outList.add(sortByItem);
        }
        return outList;
    }

    private boolean orderByNeedsToBeInSelectList(int rewrite, Expression orderByItm) throws XQueryException {
        if (rewrite == 0 || rewrite == 4
                || rewrite == 3) {
            if (_pragmas.orderByOnValues() == 2) {
                return true;
            } else if (_pragmas.orderByOnValues() == 3
                    && Expression.ContainsSubQry(orderByItm)) {
                // If order by item has subquery, we have to add the item to
                // the select list.
                return true;
            }
            return false;
        }
        return true;
    }

    // -----------------------------------------------------
    // translate the VarDeclBinding(ForLetBinding) clauses
    // -----------------------------------------------------
    private void visitVariableBinding(VarDecl bdg, List relationList, List predList) throws XQueryException {
        assert relationList != null;
        assert predList != null;

        Expression expr = translate(bdg.getExpression());
        int iType = bdg.getType();
        // Only binding types 2301 and 2303 are turned into relations. Any other binding is
        // registered as translated.
        if ((iType == 2301) || (iType == 2303)) {
            if (expr.getExpressionKind() == 140) {
                expr = new XMLQueryTable((DfXMLQuery) expr);
            }
            if (Expression.IsRelation(expr)) {
                // expr is already a REL
                RenameRelation rr = null;
                switch (expr.getExpressionKind()) {
                    case 33:
                        rr = (RenameRelation) expr;
                        // relation with var name
                        rr.setName(bdg.getName().getLocalPart());
                        break;
                    default:
                        // A non-distinct project is expected to sit directly over a restrict over
                        // a rename. Its predicates move into predList and the inner rename is
                        // reused, so the project is dropped.
                        if (expr.getExpressionKind() != 35 || ((UnOpProject) expr).getDistinct()) {
                            rr = new RenameRelation(expr, bdg.getName().getLocalPart());
                        } else {
                            // check for non-distinct project and then a
                            // rename.
                            UnOpRestrict r = (UnOpRestrict) ((UnOpProject) expr).getOperand();
                            predList.addAll(r.getParameterList());
                            rr = (RenameRelation) r.getOperand();
                            rr.setName(bdg.getName().getLocalPart());
                        }
                }
                relationList.add(rr);
                rr.setOriginalQName(bdg.getName());
                // expression representing the alias.
                expr = createForBinding(bdg, rr);
            } else if (bdg.getExpression().getXQType().isNillable()) {
                // add is not null for the variable.
                predList.add(new UnOpIsNull(expr.cloneExpression(), true));
            }
        }
        // For relation bindings, the variable table holds the alias expression from
        // createForBinding, not the relation.
        expr.setOriginalQName(bdg.getName());
        expr.setXExpression(bdg);
        _variableTable.put(bdg.getName(), expr);
    }

    private Expression createForBinding(VarDecl bdg, RenameRelation rr) throws XQueryException {
        Expression expr = null;
        Expression rel = rr.getOperand();

        switch (rel.getExpressionKind()) {
            case 29:
                // Project and merge bindings refer to their first attribute, and table kinds 28
                // and 48 to the whole tuple.
                expr = createTempTableAttr(rr, ((TempTable) rel).getExternalVariable().getVarType() == 5 ? 2
                        : 1);
                break;
            case 7:
                expr = new AttributeExpression(rr, ((BinOpMerge) rel).getFirstUnOpProject().getFirstAttribute());
                break;
            case 35:
            case 36:
                expr = new AttributeExpression(rr, ((UnOpProject) rel).getFirstAttribute());
                break;
            case 28:
            case 48:
                expr = new TupleExpression(rr);
                break;
            case 141:
                // Each call adds a new COLUMN_VALUE attribute, width 4000 and path ".", to the XML
                // query table.
                XMLQueryTable QueryTable = (XMLQueryTable) rel;
                XMLQueryTableAttribute attr = new XMLQueryTableAttribute("COLUMN_VALUE", 4000, ".");
                QueryTable.addAttribute(attr);
                expr = new AttributeExpression(rr, attr);
                break;
            default:
                notSupported(bdg);
                break;
        }
        return expr;
    }

    private static void DecomposePredicate(com.ellefen.xquery.expr.Expression expr, List exprList) {
        assert expr != null;
        assert exprList != null;

        // Flattens nested ANDs into conjuncts, left to right. For example, (a and b) and c gives
        // [a, b, c].
        if (expr.getExpressionKind() == 1) {
            AndExpr binAnd = (AndExpr) expr;
            DecomposePredicate(binAnd.getLeftHandSide(), exprList);
            DecomposePredicate(binAnd.getRightHandSide(), exprList);
        } else {
            exprList.add(expr);
        }
    }

    /**
     * Adds a NOT NULL predicate for the single item of the project.
     */
    private static void addNotNullPredicate(UnOpProject pTop) throws XQueryException {
        assert pTop.getItemList().size() == 1 : "Project with more then 1 item cannot be used here";
        // An aggregate project with operator 1 needs no predicate. Any other aggregate project is
        // wrapped in a new project over a dummy table, which takes its place under the same
        // parent. So the project must have a father.
        if (pTop.getExpressionKind() == 36) {
            Expression aggExpr = ((RenameItem) pTop.getItemList().get(0)).getOperand();
            if (((FunAggregate) aggExpr).getOperator() == 1) {
                // no need to add the predicate
                return;
            }
            Expression parent = pTop.getFather();
            UnOpProject newPTop = new UnOpProject(new DummyTable(), pTop.cloneExpression(), pTop
                    .getGenerationContext());
            parent.replaceChild(pTop, newPTop);
            pTop = newPTop;
        }
        Expression item = pTop.getItem(0);
        Expression pred = getNotNullPred(item, true, true);
        Expression relOp = pTop.getOperand();
        // A constant false predicate becomes a comparison of the literals 1 and 2, and existing
        // join or restrict predicates are cleared. A constant true predicate adds nothing.
        if (pred.getExpressionKind() == 17) {
            boolean value = ((LitBoolean) pred).getValue();
            if (!value) {
                pred = new BinOpCompare(0, new LitGeneric(1), new LitGeneric(2));
                switch (relOp.getExpressionKind()) {
                    case 16:
                        Join join = (Join) relOp;
                        join.getPredicateList().clear();
                        break;
                    case 37:
                        UnOpRestrict r = (UnOpRestrict) relOp;
                        r.getPredicateList().clear();
                        break;
                    default:
                        break;
                }
            } else {
                pred = null;
            }
        }
        if (pred != null) {
            switch (relOp.getExpressionKind()) {
                case 16:
                    Join join = (Join) relOp;
                    join.addPredicate(pred);
                    break;
                case 37:
                    UnOpRestrict r = (UnOpRestrict) relOp;
                    r.addPredicate(pred);
                    break;
                default:
                    // Neither a join nor a restrict, so a new restrict is inserted between the
                    // project and its operand.
                    pTop.setOperand(new UnOpRestrict(relOp, pred));
                    break;
            }
        }
    }

}
