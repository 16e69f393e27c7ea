/*
 * Walks an expression and, for each node expression it reaches (a constructor, or a function call
 * or variable reference that normalizeVisitor.nvu reports as a node), builds a FLWOR expression
 * that returns a copy of that node under the conditions in force along its path. It files these
 * FLWORs in a map of DdoTreeInfo ordered by tree id. The FLWOR, IfExpr, FunctionCall and VarName
 * visits keep two pieces of state as they descend: the for-variables in scope, and the conjunction
 * of where clauses and if conditions met so far. Each of these visits saves that state before
 * descending and restores it afterwards, so sibling branches never see each other's scope.
 * getArgInfo must be called first, because it resets that state and the output map.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import com.ellefen.xquery.BuiltInFunctions;

class DdoArgInfoHelper extends AllExpressionVisitor
{
    /**
     * Supplies the node tests, tree expressions, cloning, fresh variable names and the static
     * context used throughout.
     */
    final NormalizeVisitor normalizeVisitor;

    /**
     * Maps the local name of each in-scope for-variable to its VarDecl, in order from outer to
     * inner. An inner variable with the same local name overwrites the outer entry.
     */
    LinkedHashMap currBoundVars = null;
    /**
     * Conjunction of the where clauses, if conditions and negated if conditions on the current
     * path; null means no condition.
     */
    Expression currPredicate;

    // out
    SortedMap ddoArgInfo;       // key: treeId, value: DdoTreeInfo

    /**
     * Set when a key variable that is already bound is declared by an xmlquery call; getArgInfo
     * does not reset it.
     */
    boolean hasXMLTypeKey = false;

    /**
     * Declarations of the SqlConstants.QN_KEYVAL function, used to wrap both sides of the key
     * comparisons that visitNode builds.
     */
    private final FunctionDecl[] fdKeyVal;

    public DdoArgInfoHelper(NormalizeVisitor pNormalizeVisitor)
    {
        normalizeVisitor = pNormalizeVisitor;
        fdKeyVal = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_KEYVAL);
    }

    /**
     * Returns tree id mapped to DdoTreeInfo, in ascending tree id order; the map is replaced on
     * every call.
     */
    SortedMap getArgInfo(Expression expr) throws XQueryException
    {
        currBoundVars = new LinkedHashMap();
        currPredicate = null;

        ddoArgInfo = new TreeMap(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((Integer)o1).compareTo((Integer)o2);
            }
        });

        expr.accept(this);
        return ddoArgInfo;
    }

    /**
     * Only the return expression is visited, so node expressions inside the for or where clauses
     * are not collected here.
     */
    public void visit(FLWORExpr e) throws XQueryException
    {
        // save currBoundVars
        LinkedHashMap savedVars = currBoundVars;
        currBoundVars = new LinkedHashMap(currBoundVars);

        // add new bound variables
        for (ExpressionIterator i = e.getVariables().iterator(); i.hasNext();)
        {
            VarDecl vd = (VarDecl)i.next();
            // visitNode treats every bound variable as a for iteration variable, so let bindings
            // are not expected at this point.
            assert(vd.getType() == VarDecl.FOR) : "vd " + vd;
            currBoundVars.put(vd.getName().getLocalPart(), vd);
        }

        // add where clause to currPredicate
        Expression savedPredicate = currPredicate;
        Expression wc = e.getWhereClause();
        if (wc != null)
        {
            // Example: an outer where p and an inner where q give (p and q) while the return
            // expression is visited.
            if (currPredicate == null)
                currPredicate = wc;
            else
                currPredicate = new AndExpr(currPredicate, wc);
        }

        Expression ret = e.getReturnExpression();
        ret.accept(this);

        // restore
        currBoundVars = savedVars;
        // Re-attaches the where clause to this FLWOR after it was used as an operand of the
        // accumulated predicate.
        if (wc != null)
            wc.setParent(e);
        currPredicate = savedPredicate;
    }

    /**
     * The then branch is visited under (pred and cond) and the else branch under (pred and
     * not(cond)); the condition itself is not visited.
     */
    public void visit(IfExpr e) throws XQueryException
    {
        Expression savedPredicate = currPredicate;
        Expression ifExpr = e.getIfExpression();

        if (currPredicate == null)
            currPredicate = ifExpr;
        else
            currPredicate = new AndExpr(currPredicate, ifExpr);

        Expression thenExpr = e.getThenExpression();
        thenExpr.accept(this);

        currPredicate = savedPredicate;

        Expression fce = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_NOT,
                                                                 DefaultExpressionList.create(ifExpr));

        if (currPredicate == null)
            currPredicate = fce;
        else
            currPredicate = new AndExpr(currPredicate, fce);

        Expression elseExpr = e.getElseExpression();
        elseExpr.accept(this);

        // Re-attaches the condition to this IfExpr after it served as an operand of the temporary
        // predicates.
        ifExpr.setParent(e);
        currPredicate = savedPredicate;
    }

    public void visit(CompAttrConstructor e) throws XQueryException { visitNode(e); }
    public void visit(CompDocConstructor e) throws XQueryException { visitNode(e); }
    public void visit(CompElemConstructor e) throws XQueryException { visitNode(e); }
    public void visit(CompTextConstructor e) throws XQueryException { visitNode(e); }
    public void visit(CompCommentConstructor e) throws XQueryException { visitNode(e); }
    public void visit(CompPIConstructor e) throws XQueryException { visitNode(e); }

    /**
     * Node-valued calls are collected, xmlquery calls are skipped with their whole subtree, and
     * any other call is traversed normally.
     */
    public void visit(FunctionCall fce) throws XQueryException
    {
        if (normalizeVisitor.nvu.isNode(fce))
        {
            visitNode(fce);
        }
        else if (normalizeVisitor.nvu.isXMLQuery(fce))
        {
            // nothing inside an xmlquery is considered
        }
        else
            super.visit(fce);
    }

    // Variable references to nodes are handled like node expressions
    public void visit(VarName vn) throws XQueryException
    {
        if (normalizeVisitor.nvu.isNode(vn))
            visitNode(vn);
        else
            super.visit(vn);
    }

    // Add the value keys of all variable names used in an expression to usedVars
    private void collectUsedVars(Expression e, final Set usedVars) throws XQueryException
    {
        class exprV extends AllExpressionVisitor
        {
            public void visit(VarName e) throws XQueryException
            {
                usedVars.add(e.getName().getValueKey());
                super.visit(e);
            }
        }
        e.accept(new exprV());
    }

    // Generate and save out FLWORExpr for the node expression n
    void visitNode(Expression n) throws XQueryException
    {
        ExprId keys = (ExprId)n.getNormalizationContext();

        // get the expressions from the top of the tree
        ExprId rootKeys = (ExprId)keys.getExpression().getNormalizationContext();
        assert(rootKeys.getTreeId() == keys.getTreeId());
        Integer treeId = new Integer(rootKeys.getTreeId());

        // lookup info for this treeId, if not create
        DdoTreeInfo ddoTreeInfo = (DdoTreeInfo)ddoArgInfo.get(treeId);
        // A tree's entry is created lazily the first time one of its nodes is reached, using the
        // tree expression that normalizeVisitor stored for that id.
        if (ddoTreeInfo == null)
        {
            ddoTreeInfo = new DdoTreeInfo(treeId.intValue(),
                                          (Expression)normalizeVisitor.treeExpressions.get(treeId));
            ddoArgInfo.put(treeId, ddoTreeInfo);
        }

        LinkedList refKeys = keys.getKeys();    // exprs from the reference node
        LinkedList exprKeys = rootKeys.getKeys();    // exprs from the tree node

        assert(refKeys != null && exprKeys != null && refKeys.size() == exprKeys.size());

        // Maps each key variable name from this node's keys to the tree key's declaration;
        // UniqueVariableNameVisitor later uses it to rename the copies.
        VariableContext newVars = new VariableContext();
        newVars.beginVariableScope();

        // For-variables in scope that do not serve as keys; these end up iterated in an exists()
        // test or turned into lets.
        LinkedHashMap remainingVars = (LinkedHashMap)currBoundVars.clone();
        LinkedHashMap newExprs = new LinkedHashMap();

        Iterator i = exprKeys.iterator();
        for (Iterator j = refKeys.iterator(); j.hasNext(); )
        {
            Expression exprExpr = (Expression)j.next();
            Expression refExpr = (Expression)i.next();

            // exprVn comes from the node's keys and refVn from the tree's keys; entries that are
            // not keyval calls give null on both sides and are skipped.
            VarName exprVn = AssignExprId.extractKeyValVarName(exprExpr);
            VarName refVn = AssignExprId.extractKeyValVarName(refExpr);

            assert((exprVn == null && refVn == null) ||
                   ( exprVn != null && refVn != null));

            if (exprVn != null)
            {
                newVars.addVariable(exprVn.getName(),
                                    refVn.getVariableDeclaration());

                DdoVarInfo refVarInfo = (DdoVarInfo)ddoTreeInfo.varInfo.get(refVn.getName().getValueKey());
                if (refVarInfo == null)
                {
                    refVarInfo = new DdoVarInfo(refVn.getVariableDeclaration());
                    ddoTreeInfo.varInfo.put(refVn.getName().getValueKey(), refVarInfo);
                }

                // When the key variable is already bound, the binding itself joins the key and no
                // comparison is needed. Otherwise the pair is recorded in newExprs, and an
                // equality is added for it further down.
                if (currBoundVars.containsKey(exprVn.getName().getLocalPart()))
                {
                    // the variable is already bound in the current scope
                    if (normalizeVisitor.nvu.isXMLQuery(refVn.getVariableDeclaration().getExpression()))
                    {
                        hasXMLTypeKey = true;
                    }
                    remainingVars.remove(exprVn.getName().getLocalPart());
                    refVarInfo.references++;
                }
                else
                {
                    assert(exprVn.getVariableDeclaration() != null &&
                           refVn.getVariableDeclaration() != null);
                    newExprs.put(exprVn.getVariableDeclaration(),
                                 refVn.getVariableDeclaration());
 
                    refVarInfo.unboundInstances.put(exprVn.getName().getLocalPart(),
                                                    normalizeVisitor.cloneExpression(exprVn));

                }
            }
        }

        // Only xmlquery ids collect used variables; for other ids usedVars stays empty, so every
        // remaining variable goes into the exists() test.
        boolean isXmlquery = keys.isXMLQueryId();
        Set usedVars = new HashSet();
        if (isXmlquery)
        {
            // collect the variables used in the node expression
            collectUsedVars(n, usedVars);
        }

        // loop from end to start, adding each declaration at the front
        Expression treeExpr = null;
        ExpressionList orderBy = new DefaultExpressionList();
        ExpressionList letList = new DefaultExpressionList();
        List varList = new ArrayList(remainingVars.values());
        // Iterating from inner to outer lets an inner let mark the outer variables its expression
        // uses before those are examined. Example: with for $a, for $b in $a/x, a node using $b
        // makes $b a let, which marks $a, so $a becomes a let too.
        for (int k = varList.size() - 1; k >= 0; k--)
        {
            VarDecl vd = (VarDecl)varList.get(k);
            assert(vd.getType() == VarDecl.FOR);

            // declarations of expression kind 79 are skipped
            if (vd.getExpression().getExpressionKind() == Expression.LITERAL)
                continue;

            boolean use = usedVars.contains(vd.getName().getValueKey());
            if (use)
            {
                // variables used by the node expression become lets of the returned flwor
                letList.add( 0, normalizeVisitor.cloneExpression(vd) );
                // also collect the variables this declaration uses
                collectUsedVars(vd.getExpression(), usedVars);
            }
            else
            {
                orderBy.add(0, normalizeVisitor.cloneExpression(vd));
            }
        }
        // Gives exists(for remaining-vars where pred return 1), which is true when some binding of
        // the unkeyed variables satisfies the path predicate. With no such variables, the
        // predicate is cloned directly and may be null.
        if (orderBy.size() > 0)
        {
            Expression wc = new FLWORExpr(orderBy,
                                          normalizeVisitor.cloneExpression(currPredicate),
                                          new Literal(Literal.INTEGER, "1"));

            treeExpr = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS,
                                                               DefaultExpressionList.create(wc));
        }
        else
            treeExpr = normalizeVisitor.cloneExpression(currPredicate);

        // Renames the key variables consistently in the lets, the copied node and the guard; n is
        // cloned first so that the visited tree keeps its own names.
        if (newVars.hasInScopeVariables())
        {
            UniqueVariableNameVisitor uvnv = new UniqueVariableNameVisitor();

            if (!letList.isEmpty())
                uvnv.makeUniqueVariables(letList, newVars, normalizeVisitor.vng,
                                         false, false);

            if (n != null)
                {
                    // clone the node expression before renaming its variables
                    n = n.cloneExpression();
                    uvnv.makeUniqueVariables(n, newVars, normalizeVisitor.vng,
                                             false, false);
                }

            if (treeExpr != null)
                uvnv.makeUniqueVariables(treeExpr, newVars, normalizeVisitor.vng,
                                         false, false);
        }

        // For each key pair that is not bound in scope, the tree's variable is compared with the
        // node's variable and the comparison is ANDed onto the guard.
        Iterator iter = newExprs.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            VarDecl newVd = (VarDecl)entry.getValue();
            VarName newVn = newVd.createVarName();
            VarDecl oldVd = (VarDecl)entry.getKey();
            VarName oldVn = oldVd.createVarName();

            assert(newVn.getVariableDeclaration() != null &&
                   oldVn.getVariableDeclaration() != null);

            Expression e = null;
            // When both declarations are distinct-values calls, the variables are compared
            // directly; otherwise their keyval results are compared.
            boolean badExprs =
                NormalizeVisitorUtil.isBuiltinFunctionCall(newVn.getVariableDeclaration().getExpression(), BuiltInFunctions.FN_DISTINCT_VALUES) &&
                NormalizeVisitorUtil.isBuiltinFunctionCall(oldVn.getVariableDeclaration().getExpression(), BuiltInFunctions.FN_DISTINCT_VALUES);
            // compare the variables directly when both are built-in call 50105, otherwise their key values
            if (badExprs)
            {
                e = new ComparisonExpr(newVn, 200, oldVn);
            }
            else
            {
                Expression fceNewVn =
                    FunctionDecl.createFunctionCall(fdKeyVal, DefaultExpressionList.create(newVn));
                Expression fceOldVn =
                    FunctionDecl.createFunctionCall(fdKeyVal, DefaultExpressionList.create(oldVn));
                e = new ComparisonExpr(fceNewVn, 200, fceOldVn);
            }

            if (treeExpr == null)
                treeExpr = e;
            else
                treeExpr = new AndExpr(treeExpr, e);
        }

        // look up the expressions by fixed id, then by unique xmlquery id
        HashMap ddoExprs = (HashMap)ddoTreeInfo.ddoNodeExprs.get(new Integer(keys.getFixedId()));
        if (ddoExprs == null)
        {
            ddoExprs = new HashMap();
            ddoTreeInfo.ddoNodeExprs.put(new Integer(keys.getFixedId()), ddoExprs);
        }

        FLWORExpr flOld = null;
        if (!ddoExprs.isEmpty())
            flOld = (FLWORExpr)ddoExprs.get(new Integer(keys.getUniqueXmlqueryExprid()));
        // An xmlquery id always takes the else branch, so put replaces any entry stored under the
        // same key.
        if (flOld != null && !isXmlquery)
        {
            // if found, combine where predicate with an "or's"
            Expression wc = flOld.getWhereClause();
            // A null where clause means unconditional, and ORing anything with it stays
            // unconditional, so either side being null clears the where clause. When both are
            // null, nothing changes.
            if (wc != null && treeExpr != null)
                flOld.setWhereClause( new OrExpr(wc, treeExpr));
            else if (wc == null && treeExpr != null)
                flOld.setWhereClause(null);
            else if (wc != null && treeExpr == null)
                flOld.setWhereClause(null);
        }
        else
        {
            // if not found, create simplified flwor expr using this returnExpr
            Expression returnExpr = normalizeVisitor.cloneExpression(n);

            // Lets go inside the return, together with the guard as their where clause, so the
            // guard can see the let variables; the outer FLWOR is then left without a where
            // clause.
            if (!letList.isEmpty())
            {
                returnExpr = new FLWORExpr(letList, treeExpr, null, returnExpr);
                treeExpr = null;
            }

            // A for over the single literal 0 runs the return at most once, giving a FLWOR whose
            // where clause alone decides whether the node is produced.
            String tmpVarName = normalizeVisitor.vng.newVarName();
            VarDecl fakeVariableDecl = new VarDecl(VarDecl.FOR,
                                                   new QName(tmpVarName),
                                                   new Literal(Literal.INTEGER, "0"));
            Expression fl = new FLWORExpr(DefaultExpressionList.create(fakeVariableDecl),
                                          treeExpr, null, returnExpr);

            ddoExprs.put(new Integer(keys.getUniqueXmlqueryExprid()), fl);
        }
    }

}
