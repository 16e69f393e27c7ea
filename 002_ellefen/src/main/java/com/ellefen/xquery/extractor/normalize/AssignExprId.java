/*
 * Assigns normalization ids to the node-building expressions of an XQuery tree and records, for
 * each id, the key expressions that identify one result row. It also registers a standalone copy
 * of the walked tree with the normalize visitor. assignExprIds resets the walk state and runs this
 * visitor over the start expression. visitNode gives each new node an ExprId whose keys come from
 * two places: the FLWORs above the start expression (found by parentKeys) and the FLWORs entered
 * during the walk (the runningKey stack). Any expression kind or binding the code cannot key
 * throws AbortException, which fails the whole assignment. After a successful walk, the start
 * expression is cloned, wrapped again in its enclosing FLWOR clauses when those were collected,
 * and stored under the tree id.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import com.ellefen.xquery.BuiltInFunctions;

class AssignExprId extends AllExpressionVisitor
{
    /**
     * Declarations of the key-value function. buildFlworKeyList wraps each for variable in a call
     * to it to form that variable's key.
     */
    private FunctionDecl[] fdKeyVal;
    
    /**
     * Logs the success and failure counters accumulated across calls; the caller supplies the tree
     * count.
     */
    void logCounters(int i) {
    	normalizeVisitor.extractorlogger.log(
    			"extractor AssignExprId statistics: " +
    			"nrOfAssignedTreeIds: " + nrOfAssignedTreeIds + "; " +
    			"nrOfFailedAssigns: " + nrOfFailedAssigns + "; " +
    			"nrOfTrees: " + i);
    }

    AssignExprId(NormalizeVisitor normalizevisitor)
    {
        fdKeyVal = null;
        assignMode = GLOBAL;
        assignedMode = -1;
        nrOfAssignedTreeIds = 0L;
        nrOfFailedAssigns = 0L;
        normalizeVisitor = normalizevisitor;
        // The Functor below runs before each expression is visited. It throws on axis steps,
        // context items, direct element constructors, filter expressions and path expressions, so
        // any of these anywhere in the walked tree makes assignExprIds return -1.
        fdKeyVal = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_KEYVAL);
        // abort the assignment on expression kinds that cannot be handled
        setPrePostFunction(new Functor() 
                {
                    public void fPre(Expression expression)
                        throws XQueryException
                    {
                        switch(expression.getExpressionKind())
                        {
                        case Expression.AXIS_STEP:
                        case Expression.CONTEXT_ITEM_EXPR:
                        case Expression.DIR_ELEM_CONSTRUCTOR:
                        case Expression.FILTER_EXPR:
                        case Expression.PATH_EXPR:
                            throw AbortException.Singleton;

                        default:
                            break;
                        }
                    }

                    public void fPost(Expression expression)
                    {
                    }
                });
    }

    /**
     * Returns the number of ids issued in this run, or -1 when any visit aborted. For example,
     * with i = 10 and three new nodes, the ids are 11, 12 and 13, the tree id is 11, and 3 is
     * returned. The mode must be LOCAL, GLOBAL or GLOBAL_OR_LOCAL.
     */
    int assignExprIds(Expression expression, int i, int mode)
        throws  XQueryException
    {
    	if(mode != LOCAL && mode != GLOBAL && mode != GLOBAL_OR_LOCAL)
    		assert(false);
        assignMode = mode;
        assignedMode = -1;
        try
        {
            // All walk state is reset here, so a previous call, including an aborted one, leaves
            // nothing behind except the counters.
            startExpr = expression;
            startExprKeys = null;
            startExprParFLWOR = null;
            nextId = i;
            runningKey = new UnsynchronizedStack();
            exprIdList = new HashMap();
            runningLevel = 0;
            runningTreeId = -1;
            flworReturnLevel = 0;
            // On abort, the ExprIds built so far are never attached, because attaching happens
            // only in the loop after the walk.
            expression.accept(this);
            // Each FLWOR visit increments this counter around its clauses and decrements it again,
            // so it must be back at zero here.
            assert (flworReturnLevel == 0);
            if(exprIdList.size() != 0)
            {
                Iterator iterator = exprIdList.keySet().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    ExprId exprid = (ExprId) exprIdList.get(iterator.next());
                    // Key expressions still belong to FLWORs of the source tree, so each ExprId
                    // gets its own clones before it becomes the expression's normalization
                    // context.
                    exprid.setKeys(cloneKeyList(exprid.getKeys()));
                    exprid.getExpression().setNormalizationContext(exprid);
                } while(true);
                assert(runningTreeId != -1);
                Expression expr;
                // With no enclosing FLWOR info (LOCAL mode, or no FLWOR ancestor), the start
                // expression alone is cloned and its variables made unique.
                if(startExprParFLWOR == null)
                	expr = normalizeVisitor.cloneAndMakeUnique(startExpr);
                else {
	                expr = normalizeVisitor.cloneExpression(startExpr);
	                // startExprParFLWOR runs from outermost to innermost FLWOR, so the list is
	                // walked backwards. Each step wraps the current expression, which leaves the
	                // outermost FLWOR on the outside.
	                for(int j = startExprParFLWOR.size() - 1; j >=0; j--) {
                        FLWORInfo flworInfo = (FLWORInfo) startExprParFLWOR.get(j);
                        ExpressionList varList = new DefaultExpressionList();
                        for(Iterator iter = flworInfo.variables.iterator(); iter.hasNext(); )
                        	varList.add(normalizeVisitor.cloneExpression(
                        			(Expression) iter.next()));
                        FLWORExpr flworExpr = new FLWORExpr(varList, expr);
                        if(flworInfo.predicate != null)
                        	flworExpr.setWhereClause(
                        			normalizeVisitor.cloneExpression(flworInfo.predicate));
                        if(flworInfo.orderBy != null)
                        	flworExpr.setOrderByClause(
                        			(OrderByClause)normalizeVisitor.cloneExpression(
                        					flworInfo.orderBy));
                        expr = flworExpr;
	                }
                    assignedMode = GLOBAL;
                	assert assignMode != LOCAL;
                    VariableContext vc = new VariableContext();
                    vc.restoreDefaults();
                    // The variables of the rebuilt FLWORs are cloned from the source, so names are
                    // made unique against a fresh default context.
                    new UniqueVariableNameVisitor().makeUniqueVariables(expr, vc,
                        normalizeVisitor.vng);
                }
                // The standalone tree is keyed by the first id issued in this run.
                normalizeVisitor.treeExpressions.put(
                        new Integer(runningTreeId), expr);
            }
        }
        catch(AbortException _ex)
        {
            nrOfFailedAssigns = nrOfFailedAssigns + 1L;
            assignedMode = -1;
            return -1;
        }
        // Converts the last issued id into a count of ids issued since the start value i.
        i = nextId - i;
        if(i < 0)
        	;
        else if(assignMode == GLOBAL ||
        		assignMode == GLOBAL_OR_LOCAL)
        	assignedMode = GLOBAL;
        else assignedMode = LOCAL;
        return i;
    }
    
    public int getAssignedMode () { return assignedMode; }
    /**
     * FAILED matches both the -1 returned by assignExprIds on abort and the reset value of
     * assignedMode.
     */
    public static final int FAILED = -1;
    public static final int LOCAL = 0;
    public static final int GLOBAL = 1;
    public static final int GLOBAL_OR_LOCAL = 2;

    public void visit(CompAttrConstructor compattrconstructor)
        throws XQueryException
    {
        // Schema-type attributes are skipped together with their content, so they get no id.
        if(NormalizeVisitorUtil.IsSaSchemaTypeAttribute(compattrconstructor))
            return;
        // Unlike the element case, this check runs even inside FLWOR clauses.
        if(NormalizeVisitorUtil.isBuiltinFunctionCall(compattrconstructor, BuiltInFunctions.FN_QNAME) &&
           compattrconstructor.getTryNormalization())
            throw AbortException.Singleton;
        // Inside for/let/where/order by clauses no ids are given; children are only checked for
        // kinds that abort.
        if(flworReturnLevel != 0)
            super.visit(compattrconstructor);
        else
        if(visitNode(compattrconstructor))
        {
            // runningLevel counts how deeply id-carrying nodes are nested. It is stored in each
            // ExprId, and VarName uses it to choose between copying a context and issuing a new
            // id. A node that already had a context is not descended into.
            runningLevel++;
            super.visit(compattrconstructor);
            runningLevel--;
        }
    }

    public void visit(CompDocConstructor compdocconstructor)
        throws XQueryException
    {
        if(flworReturnLevel != 0)
            super.visit(compdocconstructor);
        else
        if(visitNode(compdocconstructor))
        {
            runningLevel++;
            super.visit(compdocconstructor);
            runningLevel--;
        }
    }

    public void visit(CompElemConstructor compelemconstructor)
        throws XQueryException
    {
        if(flworReturnLevel != 0)
            super.visit(compelemconstructor);
        else
        {
            // A constructor whose name is computed by a QName call and which is marked for trial
            // normalization cannot be keyed, so the whole assignment aborts.
            if(NormalizeVisitorUtil.isBuiltinFunctionCall(compelemconstructor, BuiltInFunctions.FN_QNAME) &&
               compelemconstructor.getTryNormalization())
                throw AbortException.Singleton;
            if(visitNode(compelemconstructor))
            {
                runningLevel++;
                super.visit(compelemconstructor);
                runningLevel--;
            }
        }
    }

    public void visit(CompTextConstructor comptextconstructor)
        throws XQueryException
    {
        if(flworReturnLevel != 0)
            super.visit(comptextconstructor);
        else
        if(visitNode(comptextconstructor))
        {
            runningLevel++;
            super.visit(comptextconstructor);
            runningLevel--;
        }
    }

    public void visit(CompCommentConstructor compcommentconstructor)
        throws XQueryException
    {
        if(flworReturnLevel != 0)
            super.visit(compcommentconstructor);
        else
        if(visitNode(compcommentconstructor))
        {
            runningLevel++;
            super.visit(compcommentconstructor);
            runningLevel--;
        }
    }

    public void visit(CompPIConstructor comppiconstructor)
        throws XQueryException
    {
        if(flworReturnLevel != 0)
            super.visit(comppiconstructor);
        else
        if(visitNode(comppiconstructor))
        {
            runningLevel++;
            super.visit(comppiconstructor);
            runningLevel--;
        }
    }

    /*
     * assigns a new id, with the collected distinct keys, to an expression
     * that has no normalization context yet
     */
    private boolean visitNode(Expression expression)
        throws  AbortException, XQueryException
    {
        // A node that already carries a normalization context keeps it and returns false. The
        // callers then skip its children.
        if(expression.getNormalizationContext() == null)
        {
            LinkedList keyList = new LinkedList();
            HashMap seenKeys = new HashMap();
            // The ancestor keys are computed lazily, on the first node that needs an id. In GLOBAL
            // mode a failure there propagates and aborts the run. In GLOBAL_OR_LOCAL mode it falls
            // back to LOCAL and drops any FLWOR info gathered partly, but startExprKeys stays
            // null, so later nodes try again.
            if(startExpr != null && startExprKeys == null) {
            	assert startExprParFLWOR == null;
            	if(assignMode == GLOBAL) {
                	startExprKeys = parentKeys(startExpr);
                	assignedMode = GLOBAL;
            	}
            	else if(assignMode == GLOBAL_OR_LOCAL) {
                	try {
                    	startExprKeys = parentKeys(startExpr);
                    	assignedMode = GLOBAL;
                	}
                	catch(AbortException ae) {
                		assignedMode = LOCAL;
                		startExprParFLWOR = null;
                	}
            	}
        	}
            if (startExprKeys != null && startExprKeys.size() > 0) {
                Expression keyExpression;
                for(Iterator iterator = startExprKeys.iterator(); iterator.hasNext(); )
                {
                    keyExpression = (Expression)iterator.next();
                    Object valueKey = keyExpression.getValueKey();
                    // An order spec with order -1 or ASCENDING is deduplicated by its inner
                    // expression, so "order by keyval($x)" and a bare keyval($x) count as one key.
                    // Other order specs are compared by their own value key.
                    if(keyExpression.getExpressionKind() == Expression.ORDER_SPEC)
                    {
                        OrderSpec orderspec = (OrderSpec)keyExpression;
                        if(orderspec.getOrder() == -1 || orderspec.getOrder() == OrderSpec.ASCENDING)
                            valueKey = orderspec.getExpression().getValueKey();
                    }
                    if(!seenKeys.containsKey(valueKey))
                    {
                        keyList.add(keyExpression);
                        seenKeys.put(valueKey, keyExpression);
                    }
                }
            }                

            // The keys of the FLWORs entered during the walk come after the ancestor keys, and
            // they are deduplicated against them.
            Iterator itKeyLists = runningKey.iterator();
            while(itKeyLists.hasNext())
            {
            	Iterator itOrigKeyList = ((LinkedList)itKeyLists.next()).iterator();
                while(itOrigKeyList.hasNext())
                {
                    Expression keyExpression = (Expression) itOrigKeyList.next();
                    Object valueKey = keyExpression.getValueKey();
                    if(keyExpression.getExpressionKind() == Expression.ORDER_SPEC)
                    {
                        OrderSpec orderspec = (OrderSpec)keyExpression;
                        if(orderspec.getOrder() == -1 || orderspec.getOrder() == OrderSpec.ASCENDING)
                            valueKey = orderspec.getExpression().getValueKey();
                    }
                    if(!seenKeys.containsKey(valueKey))
                    {
                        keyList.add(keyExpression);
                        seenKeys.put(valueKey, new Integer(0));
                    }
                }
            }
            // The id is incremented before use, and the first id issued in a run also becomes the
            // tree id.
            nextId++;
            runningTreeId = runningTreeId == -1 ? nextId : runningTreeId;
            nrOfAssignedTreeIds = nrOfAssignedTreeIds + 1L;
            ExprId exprId = 
                new ExprId(runningTreeId, nextId, runningLevel, expression, keyList, true);
            exprIdList.put(new Integer(nextId), exprId);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The FLWOR's keys stay on runningKey only while its return expression is visited, so only
     * nodes built by the return clause get them. createVarList is false here, so these FLWORs are
     * not wrapped around the stored tree.
     */
    public void visit(FLWORExpr flworexpr)
        throws  XQueryException
    {
        LinkedList keyList = buildFlworKeyList(flworexpr, null, false);
        runningKey.push(keyList);
        flworReturnLevel++;
        flworexpr.getVariables().accept(this);
        if(flworexpr.getWhereClause() != null)
            flworexpr.getWhereClause().accept(this);
        if(flworexpr.getOrderByClause() != null)
            flworexpr.getOrderByClause().accept(this);
        flworReturnLevel--;
        flworexpr.getReturnExpression().accept(this);
        runningKey.pop();
    }

    /**
     * Gives a variable reference the context of the expression its variable is bound to. An
     * existing context is cloned directly. Otherwise the ExprId still pending in this run for that
     * exact object is copied with level 0 and stored under the reference, so the loop in
     * assignExprIds attaches it later. If neither exists, the run aborts.
     */
    private void cloneNormalizationContext(Expression expression, Expression expression1) throws XQueryException
    {
        ExprId context = (ExprId)expression.getNormalizationContext();
        if(context == null)
        {
	        Iterator iterator = exprIdList.keySet().iterator();
	        ExprId candidate;
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            candidate = (ExprId)exprIdList.get(iterator.next());
	            if(expression == candidate.getExpression())
	            {
	                ExprId clonedId = 
	                    new ExprId(candidate.getTreeId(), candidate.getFixedId(), 0, expression1, candidate.getKeys());	   
	                exprIdList.put(expression1, clonedId);	    
	                return;
	            }
	        } while(true);
	        throw AbortException.Singleton;
        } else
        {
            ExprId clonedContext = (ExprId)context.clone(new Expression.CloneContext());
            expression1.setNormalizationContext(clonedContext);
        }
    }

    public void visit(VarName varname)
        throws XQueryException
    {
        VarDecl varDecl = varname.getVariableDeclaration();
        // An external variable of atomic type needs no id and is accepted as a leaf.
        if(varDecl != null && varDecl.isExternal() && varDecl.getXQType() != null && varDecl.getXQType().isAtomic())
            return;
        if(varDecl != null && !varDecl.isExternal())
        {
            Expression expr = varDecl.getExpression();
            if(normalizeVisitor.nvu.isXMLQuery(expr))
            {
                // At level 0 the reference is the result node itself, so it shares the bound
                // expression's id; nested inside an assigned constructor it gets its own id.
                if(varname.getNormalizationContext() == null) {
                	if(runningLevel == 0)
                		cloneNormalizationContext(expr, varname);
                	else	
                	    visitNode(varname);
                }
                return;
            }
        	// A for-bound base-collection variable is accepted without an id. Every other case,
        	// including a missing declaration, aborts.
        	if(varDecl.getType() != VarDecl.LET &&
   				normalizeVisitor.nvu.isBaseCollection(expr)) 
        		return;
        }
        throw AbortException.Singleton;
    }

    public void visit(FunctionCall functioncall)
        throws XQueryException
    {
        if(functioncall.getBuiltInFunction() == BuiltInFunctions.FN_ROOT)
            throw AbortException.Singleton;
       	// Only the first function declaration is tested. Calls to user-defined functions with
       	// bodies abort.
       	if(functioncall.getFunctionDeclarations()[0].isUserDefined() && 
           !functioncall.getFunctionDeclarations()[0].isExternal())
            throw AbortException.Singleton;
        else
        if(functioncall.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
        {
            // These adaptor calls return without visiting their arguments, so nothing under them
            // can get an id or cause an abort.
            String s = functioncall.getName().getLocalPart();
            if(s.equals("col") || s.equals("table") || s.equals("extvar") || s.equals("extVarInstance") ||
               s.equals("extVarInstances"))
                return;
            // An xmlquery call gets an id but its arguments are not visited.
            if(s.equals("xmlquery"))
            {
                visitNode(functioncall);
                return;
            }
            else
            if(s.equals("i2n"))
            {
                // Unlike xmlquery, i2n and xmlcol calls fall through so that their arguments are
                // also visited.
                if(functioncall.getTryNormalization())
                    throw AbortException.Singleton;
                visitNode(functioncall);
            } else
            if (functioncall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
            	visitNode(functioncall);
            }
            else
            if (functioncall.getName().equalsIgnorePrefix(SqlConstants.QN_DDO))
                throw AbortException.Singleton;
        } else
        if(normalizeVisitor.nvu.isNode(functioncall))
            visitNode(functioncall);
        // Other calls get an id only when the normalize utility reports that they produce nodes.
        super.visit(functioncall);
    }

    /**
     * A for clause over the integer literal 0 binds no real rows. Such a variable contributes no
     * key and is skipped entirely unless the FLWOR has an order by.
     */
    private static boolean isDummyForVar(Expression expression)
    {
        if(expression.getExpressionKind() == Expression.LITERAL)
        {
            Literal literal = (Literal)expression;
            if(literal.isInteger() && literal.getCharacters().equals("0"))
                return true;
        }
        return false;
    }

    /**
     * Returns the FLWOR's key list: the order specs first, if the order by is normalized, then one
     * key per real for variable. Allowed shapes are let clauses followed by for clauses, each
     * bound to a base collection. When varDeclStartExpr is given, only the variables before it
     * count, since the start expression lies inside that variable's binding. With createVarList,
     * it also records the variables and applicable clauses in startExprParFLWOR.
     */
    private LinkedList buildFlworKeyList(FLWORExpr flworexpr, VarDecl varDeclStartExpr, boolean createVarList)
        throws  AbortException, XQueryException
    {
        boolean hasForClause = false;
        boolean hasLetClause = false;
        boolean generateVarName = true;
        OrderByClause orderbyclause = flworexpr.getOrderByClause();
        LinkedList keyList = new LinkedList();
        FLWORInfo flworInfo = null;
        for(ExpressionIterator expressioniterator = flworexpr.getVariables().iterator(); 
            expressioniterator.hasNext();)
        {
            VarDecl vardecl = (VarDecl)expressioniterator.next();
            if(varDeclStartExpr != null && vardecl == varDeclStartExpr)
                break;
            // Once a for clause has been seen, any later non-for clause aborts.
            if(hasForClause && vardecl.getType() != VarDecl.FOR)
                throw AbortException.Singleton;
            if(vardecl.getType() == VarDecl.FOR)
            {
                if(hasLetClause)
                    throw AbortException.Singleton;
                hasForClause = true;
                if(isDummyForVar(vardecl.getExpression()))
                {
                    if(flworexpr.getOrderByClause() == null)
                        continue;
                } else
                if(!normalizeVisitor.nvu.isBaseCollection(vardecl.getExpression()))
                    throw AbortException.Singleton;
            }
            // The order specs are added once, on the first variable that is not skipped, so they
            // lead the key list.
            if(generateVarName)
            {
                generateVarName = false;
                if(orderbyclause != null && 
                        normalizeVisitor.nvu.isNormalized(orderbyclause, true))
                {
                    ExpressionIterator itOrderSpecs = orderbyclause.getOrderSpecList().iterator();
                    while(itOrderSpecs.hasNext())
                        keyList.add(itOrderSpecs.next());

                }
            }
            // A variable over distinct-values is already unique, so its name is the key; other for
            // variables are wrapped in the key-value call.
            if(vardecl.getType() == VarDecl.FOR && !isDummyForVar(vardecl.getExpression()))
                if(NormalizeVisitorUtil.isBuiltinFunctionCall(vardecl.getExpression(), BuiltInFunctions.FN_DISTINCT_VALUES))
                    keyList.add(vardecl.createVarName());
                else
                    keyList.add(FunctionDecl.createFunctionCall(fdKeyVal, 
                                                                    DefaultExpressionList.create(vardecl.createVarName())));
            if(createVarList) {
                if(flworInfo == null)
                    flworInfo = new FLWORInfo();
                flworInfo.variables.add(vardecl);
            }
        }

        if(flworInfo != null && flworInfo.variables.size() > 0) {
	        // When every variable is kept, the where and order by clauses can be reused unchanged.
	        // With only a prefix of variables, a clause is kept only if it references no other
	        // variables.
	        if(flworInfo.variables.size() == flworexpr.getVariables().size()) {
	        	// all variables are considered
            	if (flworexpr.hasWhereClause()) {
            		// we can use WhereClause as is
            		flworInfo.predicate = flworexpr.getWhereClause();
	        	}
	        	if (flworexpr.hasOrderByClause()) {
	        		// we can use OrderBy as is
	        		flworInfo.orderBy = flworexpr.getOrderByClause();
	        	}
	        }
	        else {
	        	// only subset of variables is considered
            	if (flworexpr.hasWhereClause()) {
	        		// where clause is applicable? 
	        		if (allVarDeclsAvailable(flworInfo.variables, 
	        				flworexpr.getWhereClause()))
	        			flworInfo.predicate = flworexpr.getWhereClause();
            	}
	        	if (flworexpr.hasOrderByClause()) {
	        		// orderby is applicable?
	        		if(allVarDeclsAvailable(flworInfo.variables, 
	        				flworexpr.getOrderByClause()))
	        			flworInfo.orderBy = flworexpr.getOrderByClause();
	   			else {
	   				// try to construct order by clause 
	   				OrderByClause obc =  new OrderByClause();
	   				ExpressionList el = new DefaultExpressionList();
	   				obc.setStable(flworexpr.getOrderByClause().isStable());
	   				for(int i=0;  i < keyList.size(); i++) {
	   					Expression e = (Expression) keyList.get(i);
	   					if (e.getExpressionKind() == Expression.ORDER_SPEC)
	   						el.add(
	   								normalizeVisitor.cloneExpression(e));
	   					else
	   						el.add(new OrderSpec(normalizeVisitor.cloneExpression(e)));
	   				}
			        obc.setOrderSpecList(el);
			        flworInfo.orderBy = obc;
	   			}
		        
	        	}
	        }
	        if(startExprParFLWOR == null)
	        	startExprParFLWOR = new LinkedList();
	        // parentKeys recurses to outer FLWORs before calling this method, so entries are
	        // appended from outermost to innermost.
	        startExprParFLWOR.add(flworInfo);
        }
        return keyList;
    }    
    
    /*
     * check if these are the only VarNames encountered
     */
    private boolean allVarDeclsAvailable (
    		final LinkedList varDecls, Expression expr) throws XQueryException {
    	// Throws at the first variable reference whose local name is not in varDecls. Only local
    	// names are compared, not namespaces.
    	class VarDeclsAvailable
        extends AllExpressionVisitor
        implements AllExpressionVisitor.Functor
    	{

    		public void fPost(Expression expr) throws XQueryException {
			}
			
			public void fPre(Expression expr) throws XQueryException {
	        	if(expr.getExpressionKind() == Expression.VAR_NAME) {	        		
	        		for (int i = 0; i < varDecls.size(); i++) {
	        			if (((VarDecl) varDecls.get(i)).getName().getLocalPart().equals(
	        					((VarName) expr).getName().getLocalPart()))
	        				return;
	        		}
	        		throw AbortException.Singleton;
	        	}
			}
			
			public  VarDeclsAvailable () {
				setPrePostFunction(this);
			}
    	
    	}
		try {
			expr.accept(new VarDeclsAvailable ());
		} catch (AbortException e) {
			return false;
		}
    	return true;
    }

        
    /**
     * Walks up from the expression to the nearest FLWOR ancestor, collects that FLWOR's outer keys
     * first by recursing, then appends its own. It returns an empty list when there is no FLWOR
     * ancestor.
     */
    private LinkedList parentKeys(Expression expression)
        throws  AbortException, XQueryException
    {
        try
        {
            LinkedList keys;
            Expression expr = expression;
            for(Expression parent = expression.getParent(); 
            parent != null; 
            parent = parent.getParent())
            {
                if(parent.getExpressionKind() == Expression.FLWOR_EXPR)
                {
                    keys = parentKeys(parent);
                    // expr is the child on the path from the start expression. If it is a variable
                    // declaration, the start lies inside that binding, so later variables are
                    // excluded.
                    VarDecl varDeclStart = expr.getExpressionKind() == Expression.VAR_DECL ? (VarDecl) expr : null; 
                    keys.addAll(buildFlworKeyList((FLWORExpr)parent, varDeclStart, true));
                    return keys;
                }
                expr = parent;
            }

        }
        catch(AbortException e)
        {
            throw e;
        }
        return new LinkedList();
    }

    private LinkedList cloneKeyList(LinkedList linkedlist)
        throws XQueryException
    {
        LinkedList clonedList = new LinkedList();
        Expression expression;
        for(Iterator iterator = linkedlist.iterator(); iterator.hasNext(); clonedList.add(normalizeVisitor.cloneExpression(expression)))
            expression = (Expression)iterator.next();

        return clonedList;
    }

    /**
     * Maps each issued id, or a variable reference for copied contexts, to its pending ExprId; it
     * is emptied at the start of each run.
     */
    private HashMap exprIdList;
    private Expression startExpr;
    private LinkedList startExprKeys;
    private NormalizeVisitor normalizeVisitor;
    private int nextId;
    /**
     * Stack of key lists, one per FLWOR whose return expression is currently being visited.
     */
    private UnsynchronizedStack runningKey;
    private int runningLevel;
    /**
     * First id issued in this run, or -1 until visitNode issues one.
     */
    private int runningTreeId;
    /**
     * Greater than zero while a FLWOR's variables, where or order by clause is being visited.
     */
    private int flworReturnLevel;
    private int assignMode;
    private int assignedMode;
    private long nrOfAssignedTreeIds;
    private long nrOfFailedAssigns;    
	/**
	 * FLWORInfo entries of the start expression's FLWOR ancestors, outermost first; null when none
	 * were collected.
	 */
	LinkedList startExprParFLWOR;
    
    /**
     * Returns the variable a key expression refers to: a bare variable, the argument of a
     * key-value call, or either of these inside an order spec whose order value is -1 or 1400.
     * Otherwise it returns null.
     */
    public static VarName extractKeyValVarName(Expression expr)
    {
        VarName varname = null;
        Expression keyExpr = expr;
	    if(expr.getExpressionKind() == Expression.ORDER_SPEC)
	    {
	        OrderSpec orderspec = (OrderSpec)expr;
	        int i = orderspec.getOrder();
	        if(i == -1 || i == 1400)
	        {
	            Expression orderedExpr = orderspec.getExpression();
	            if(orderedExpr.getExpressionKind() == Expression.FUNCTION_CALL)
	            {
	                if(((FunctionCall)orderedExpr).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
	                    keyExpr = orderedExpr;
	            } else
	            if(orderedExpr.getExpressionKind() == Expression.VAR_NAME)
	                varname = (VarName)orderedExpr;
	        }
	    }
        if(keyExpr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functioncall = (FunctionCall)keyExpr;
            if(functioncall.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
            {
                // Key-value calls built by buildFlworKeyList always take a variable reference as
                // their only argument.
                assert(functioncall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME);
                return (VarName)functioncall.getArguments().get(0);
            }
        }
        if(keyExpr.getExpressionKind() == Expression.VAR_NAME)
            return (VarName)keyExpr;
	    return varname;
    }

    /**
     * One enclosing FLWOR to be rebuilt around the stored tree: the variables kept, plus the where
     * and order by clauses that apply to them, either of which may be null.
     */
    class FLWORInfo {
	    LinkedList variables = new LinkedList();
	    Expression predicate;
	    Expression orderBy;    	
    }

}
