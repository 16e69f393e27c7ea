package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class GenerateAlgebraVisitor extends NotSupportedExpressions
{
    /**
     * A stack use to store return values operands of the current expression
     */
    private UnsynchronizedStack _returnStack = null;
    private boolean _bLeafOrNestedLoopChild = false;
    private boolean _bQDBFlwor = false;
    private FlworInfo _flworInfo = null;
    private VariableTable _variableTable = null;
    private AddKeysVisitor _akv = null;
    protected GenerationContext _generationContext = null;
    private boolean _updateQuery = false;
    private ExtractorPragma _pragmas = null;
    private ExtVarInstance _currTempTableExpression = null;
    static class ExtVarInstance {
        Expression  _tempTableExt;
        boolean     _onlySequences;
    };
    
    private ExtractorSession _session;
    
    private static final String UNIQUE_VAR_NAME = "ra";
    static final QName UNIQUE_ID_NESTED_LOOP = new QName("nl");
    static final String UNIQUE_ID_JDBCBATCHPK = "pk";
    private static final String DUMMY = "dummy";
    private static final String ojPredicate = "ojPred";
    private static final String UTEMPTABLE = "RATEMPU";
    private static final String defer = "defer";
    private static XQType SQLROWTYPE = XQType.createSQlRowType();
    
    /**
     * These use possessive quantifiers, so matched digits are never given back. The year may have
     * four or more digits and an optional leading minus.
     */
    private static final Pattern DateFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}");
    private static final Pattern DateTimeFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}+T[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?");
    private static final Pattern TimeFormat = Pattern.compile("[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?");

    private XQType.BooleanFunction XQTypeIsXsString = new XQType.BooleanFunction()
    {
        public boolean f(XQType p) {return p.isXsString();}
    };    




    /**
     * Creates a new instance
     */
    public GenerateAlgebraVisitor(ExtractorSession session) {
    	// This holds only when assertions are enabled. Otherwise a null session is stored without
    	// a check.
    	assert session != null;
        _returnStack = new UnsynchronizedStack();
        _session = session;
        _akv = new AddKeysVisitor();
    }

    /**
     * start the metadata creation
     *
     * @param pragmas An ExtractorPragma object
     * @param qdbs The set of QDBs for the query
     * @param depth The default rewrite algorithm for the top level qdbs
     * @param updateQuery Is this an update query?
     */
    public void createAlgebra(ExtractorPragma pragmas, List qdbs, int depth, boolean updateQuery) throws XQueryException {
        // Clear the metadata
        _generationContext = new GenerationContext();
        // reinit sees the caller's depth before an update query resets it to 0, so the first flwor
        // entry keeps the original depth.
        reinit(depth);
        _pragmas = pragmas;
        _updateQuery = updateQuery;
        // Update statements start with rewrite algorithm 0
        if(updateQuery) {
            depth = 0;
        }
        createQuery(qdbs, false, depth);
        // The result is kept on each qdb through setSQLAlgebra. Anything still on the stack, such
        // as the algebra of update qdbs, is dropped here.
        _returnStack.clear();
}

    /**
     * Get the algebra from the return stack
     *
     * @return The algebra representation generated from the query
     */
    private Expression getAlgebraTree() {
        // This pops the top entry, so every push must be matched by exactly one pop.
        return (Expression) _returnStack.pop();
    }

    private List getAlgebraTrees(int num) {
        assert num > 0;
        assert _returnStack.size() >= num:"Requested:" + num + " but just " + _returnStack.size() + " on the stack";
        List rlist = AlgebraTools.CreateList(num);
        for (int i = 0; i < num; i++) {
            // Items are popped in reverse, and inserting at index 0 restores push order. If A, B,
            // C were pushed, the list is [A, B, C].
            rlist.add(0, _returnStack.pop());
        }
        return rlist;
    }

    /**
     * Resets all the metadata in the object to start creation of another algebra tree
     *
     * @param depth The default rewrite algorithm of the first flwor info
     */
    private void reinit(int depth) throws XQueryException
    {
        _returnStack.clear();
        _flworInfo = new FlworInfo(depth, false);
        _variableTable = null;
        _bLeafOrNestedLoopChild = false;
        _bQDBFlwor = false;
    }

    /**
    * Generate the algebra for the set of qdbs recieved
    *
    * @param qdbs List of qdbs that need to go under the parent
    * @param generateAlgebraForChildren Does the algebra for the children need to be generated aswell
    *
    */
    private void createQuery(List qdbs, boolean generateAlgebraForChildren, int default_rewriteAlgorithm) throws XQueryException
    {
        String previousSortGroup = null;
        int rewriteAlgorithm;
        Qdb qdb;
        int start_previousSortGroup = 0, i;
        int size = qdbs.size();
        
        //start the metadata creation
        for (int k = 0; k < size; k++) {
            qdb = (Qdb) qdbs.get(k);
            rewriteAlgorithm = default_rewriteAlgorithm;
            if (qdb.isUpdate()) {
                Expression algebra = createUpdate(qdb, qdb.getDepthFirstCount());
                qdb.setSQLAlgebra(algebra);
                _returnStack.push(algebra);
                continue;
            }
            // reset the rewrite algorithm for a top level leaf qdb
            if (!generateAlgebraForChildren && qdb.getNrOfDescendants() == 0 ) { 
                rewriteAlgorithm = 0;
            }
            if(rewriteAlgorithm == 3) {
                qdb.setNestedLoop(true);
            }            
            FLWORExpr flwor = (FLWORExpr)qdb.getFlwor();
            String currentSortGroup = (flwor == null || _updateQuery) ? null : getFirstSortGroup(flwor);
            // A qdb only opens a new sort group when the next sibling has the same first sort
            // group. The last qdb in the list never opens one. This guarantees every sort group
            // has at least two members, which the asserts below rely on.
            if (currentSortGroup != null && (previousSortGroup == null || !previousSortGroup.equals(currentSortGroup))) {
                if (k == size - 1) {
                    // last qdb, so no next, sorgroup remains not sortgrouped 
                    currentSortGroup = null; 
                } else {
                    // check the sort group of the next qdb at same level
                    // if it differs we won't add this qdb at all    
                    FLWORExpr nextFlwor = (FLWORExpr)((Qdb) qdbs.get(k + 1)).getFlwor();                    
                    String nextSortGroup = (nextFlwor == null) ? null : getFirstSortGroup(nextFlwor);                  
                    if (nextSortGroup == null || !nextSortGroup.equals(currentSortGroup)) {
                        currentSortGroup = null;                        
                    }                    
                }                  
            }   
            // prevoius qdbs belonged to same sort group and this one is a different or none
            if (previousSortGroup != null && (currentSortGroup == null || !previousSortGroup.equals(currentSortGroup))) {                
                assert k > start_previousSortGroup + 1 : "just 1 qdb processed in current sortgroup??";
                // put the generated alegbra for all qdbs from start_previousSortGroup untill 
                // previous one (incl.) in a list
                List algebraList = AlgebraTools.CreateList();
                for (i = start_previousSortGroup; i < k; i++) {
                    algebraList.add(((Qdb) qdbs.get(i)).getSQLAlgebra());
                }
                // create the sort group and stores it on the stack
                createSortGroup(qdb.getDepthFirstCount(), algebraList);
                // set the algebra of the top qdb in the group as the algebra of the complete sort group
                ((Qdb) qdbs.get(start_previousSortGroup)).setSQLAlgebra(getAlgebraTree());
                previousSortGroup = null;
                // Recalculate the rewrite algorithm for the current qdb
                rewriteAlgorithm = default_rewriteAlgorithm;
            }
           
           
            if (flwor != null) {
                _logger.log("GenerateAlgebraVisitor", "createMergeQuery","Translating QDB " + qdb.getDepthFirstCount());                
                int partOfSortGroup = 0;
                if(currentSortGroup != null) {
                    if (previousSortGroup == null) {                        
                        partOfSortGroup = 1; // this is the first qdb in the sort group
                        previousSortGroup = currentSortGroup;
                        start_previousSortGroup = k;
                        assert previousSortGroup != null;
                    } else {
                        partOfSortGroup = 2; // a next qdb in the sort group
                    }
                    // Every member of a sort group is forced to rewrite algorithm 1, whatever the
                    // parent asked for.
                    if(rewriteAlgorithm != 1) {
                        rewriteAlgorithm = 1;
                    }
                }
                boolean topQdbOfNestedLoop = false;
                // The parent's rewrite algorithm tells whether this qdb is the top of a nested loop
                if(default_rewriteAlgorithm == 3) { 
                    topQdbOfNestedLoop = true;
                }
                // Create a new entry in the flworInfo so information in child nodes does not
                // interfere with information in parent nodes
                _flworInfo = _flworInfo.newFlwor(rewriteAlgorithm, topQdbOfNestedLoop);
                //Create a new symbol table for the children of this node to
                //inherit from
                _variableTable = new VariableTable(_variableTable,
                         _flworInfo, ((HashMap) _flworInfo.getCloneMap()));
                // Leaf node or child of a nestedloop need separate treatment
                boolean bLeafOrNestedLoopChild = qdb.getNrOfDescendants() == 0;
                // An XMLForLoop makes the children use nested loop
                int childRewriteAlgorithm = rewriteAlgorithm;
                // Update queries never switch children to nested loop, even when an XMLQUERY
                // binding is present.
                if((_updateQuery == false)  && hasXMLForLoop(flwor)) {
                    childRewriteAlgorithm = 3;
                }
                // The field also treats children of a nested loop as leaves. The local flag still
                // depends only on descendants, so children are still recursed into with algorithm
                // 3.
                _bLeafOrNestedLoopChild = bLeafOrNestedLoopChild || (childRewriteAlgorithm == 3);
                _bQDBFlwor = true;
                // visit logical expression
                visitFLWORExpr(flwor, qdb.getDepthFirstCount()); 
                // visitFLWORExpr leaves exactly one tree on the return stack for this qdb. Popping
                // it here keeps the stack balanced for the siblings that follow.
                qdb.setSQLAlgebra(getAlgebraTree());
                // set the algebra on the _flworInfo so that any children of 
                // this flwor can be correctly attatched 
                _flworInfo.setExpression(qdb.getSQLAlgebra());
                qdb.setPartOfSortGroup(partOfSortGroup);
                // A rewrite algorithm of 4 that is already set on the qdb is kept as it is.
                if (qdb.getRewriteAlgorithm() != 4) {
                    qdb.setRewriteAlgorithm(rewriteAlgorithm);
                }
                // For a leaf qdb do not generate algebra for children.
                if (!bLeafOrNestedLoopChild) {
                    //
                    // Generate algebra for children
                    // Do this before remove the flwor entry. Because the symbol table
                    // of children wil get the size of the flwor before this one.
                    //
                    LinkedList qdbs2 = qdb.getChildren();
                    // Children are translated while this flwor's entry is still pushed, so their
                    // symbol tables are layered on top of this one.
                    createQuery(qdbs2, true, childRewriteAlgorithm);
                    if (rewriteAlgorithm == 2) {
                        // Create the nested structure for the left outer join
                        List algebraList = AlgebraTools.CreateList();
                        // Only children outside a sort group take part in the left outer join. If
                        // every child belongs to a sort group, the sorted outer union covers them,
                        // and this qdb falls back to algorithm 0.
                        countQdbWithoutPartOfSortGroups(qdbs2, 0, false, algebraList);
                        if(algebraList.size() > 0) {
                            createLOJ(qdb.getSQLAlgebra(), qdbs2, algebraList, qdb.getDepthFirstCount());
                            qdb.setSQLAlgebra(getAlgebraTree());
                        } else {
                            // child qdbs where all a part of their own sortgroup, so they will all use sorted outer union
                            // so no outerjoin needed at all
                            qdb.setRewriteAlgorithm(0);
                        }
                    }
                }

                _bLeafOrNestedLoopChild = false;
                // Reset symbol table to parent, bringing the calling context into scope again
                _variableTable = _variableTable.getDefaultVariableTable();
                // restore flworinfo from previous flwor
                _flworInfo = _flworInfo.popFlwor();
                // If no children are added besides this qdb's own algebra, no outer union is built
                // and the qdb falls back to algorithm 0.
                if((previousSortGroup != null || (rewriteAlgorithm == 1 && !generateAlgebraForChildren)) 
                    && !qdb.getChildren().isEmpty()) {
                    // current qdb is top of the sort group or a qdb where siblings
                    // should also wrapped in an ourter union
                    //
                    // put the algebra of the current qdb in a separate list
                    List algebraList = AlgebraTools.CreateList();
                    algebraList.add(qdb.getSQLAlgebra());
                    // Add all the child qdbs that are not part of any sortgroup
                    int count = countQdbWithoutPartOfSortGroups(qdb.getChildren(), 1, true, algebraList);
                    if(count > 1) {
                        createSortedOuterUnion(count, qdbs, k, qdb.getDepthFirstCount(), algebraList);
                        qdb.setSQLAlgebra(getAlgebraTree());
                    } else {
                        // all children were already a part of sort groups,
                        // so only use the rewritemethod for this qdb.
                        qdb.setRewriteAlgorithm(0);
                    }   
                }	                
                if(rewriteAlgorithm == 0) {                   
                    Expression expr = qdb.getSQLAlgebra(); 
                    UnOpProject project = null;
                    // split if the content is in a sort or not.
                    if(expr.getExpressionKind() == 38) { 
                        project = (UnOpProject)((UnOpSort)(expr)).getOperand();                            
                    } else {
                        project = (UnOpProject)expr;
                    }
                    if((project.getItemList() == null) || project.getItemList().isEmpty()) {
                        // the select list must not be empty, so we need a constant in it.
                        project.addItem(new LitGeneric(1));
                    }
                }
            } else {
                // A qdb without a flwor never belongs to a sort group. Its children are processed
                // at the same level with the same flags.
                assert previousSortGroup == null;
                createQuery(qdb.getChildren(), generateAlgebraForChildren, rewriteAlgorithm);
            }
        }
        // A sort group still open when the list ends is closed here, because the loop only closes
        // a group when it meets a qdb outside it.
        if (previousSortGroup != null) {                  
            assert qdbs.size() - start_previousSortGroup > 1 : "just 1 qdb processed in current sortgroup??";
            List algebraList = AlgebraTools.CreateList();
            Qdb topQdbOfGroup = (Qdb) qdbs.get(start_previousSortGroup);
            for (i = start_previousSortGroup; i < qdbs.size(); i++) {
                algebraList.add(((Qdb) qdbs.get(i)).getSQLAlgebra());
            }
            createSortGroup(topQdbOfGroup.getDepthFirstCount(), algebraList);                
            // set the algebra of the top qdb in the group as the algebra of the complete sort group
            ((Qdb) qdbs.get(start_previousSortGroup)).setSQLAlgebra(getAlgebraTree());
        }
    }

    private boolean hasXMLForLoop(FLWORExpr flwor) throws XQueryException {
        if (flwor == null) {
            return false;
        }
        
        ExpressionList vars = flwor.getVariables();
        if (vars != null) {
            int n = vars.size();
            for (int i = 0; i < n; i++) {
                VarDecl v = (VarDecl)vars.get(i);
                // This matches a variable of type 2301 whose binding is a call to
                // SqlConstants.QN_XMLQUERY.
                if (v.getType() == 2301 && NormalizeVisitorUtil.isFunctionCall(v.getExpression(), SqlConstants.QN_XMLQUERY)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    private Expression createUpdate(Qdb qdb, int default_rewriteAlgorithm) throws XQueryException {
        com.ellefen.xquery.expr.Expression flwor = qdb.getFlwor();
        int rewriteAlgorithm = qdb.getUpdateAlgorithm();
        FunctionCall functionCall = null;
        ExpressionList vars = null;
        // Kind 30 is a flwor without order by or where whose return is the call. Kind 32 is the
        // call itself.
        switch (flwor.getExpressionKind()) {
        case 30:
            vars = ((FLWORExpr)flwor).getVariables();
            assert ((FLWORExpr)flwor).getOrderByClause() == null;
            assert ((FLWORExpr)flwor).getWhereClause() == null;
            functionCall = (FunctionCall)((FLWORExpr)flwor).getReturnExpression();
            break;
        case 32:
            functionCall = (FunctionCall)flwor;
            break;
        default:
            assert false;
        }
        int op = functionCall.getBuiltInFunction();
        // This pushed entry is popped at the end of the method, after the update algebra has been
        // built.
        _flworInfo = _flworInfo.newFlwor(0, false);
        _variableTable = new VariableTable(_variableTable,
                _flworInfo, (HashMap) _flworInfo.getCloneMap());
        // during generating operands for child nodes as a binding expression
        // , care must be taken that the predicate list will be create and
        // assiged to the flworinfo node.
        _flworInfo.setPredicateList(null);
        List operands = _flworInfo.getOperandList();
        List predicates = _flworInfo.getPredicateList();
        if (qdb.getCacheExecutes() == 3) {
                Expression pred = null;
                Expression op1 = null;
                // visitFcExtVarInstances leaves one tree on the stack, which is popped next.
                visitFcExtVarInstances();
                // Add cache operand to the join structure
        		Expression orignalAlg = (Expression) _returnStack.pop();
        		RenameRelation cacheOp = null;
                // The root is expected to be a project over a restrict over a RenameRelation. The
                // restrict's predicates join the update's predicates, and the relation beneath is
                // reused under the name defer.
                if(orignalAlg.getExpressionKind() == 35 
            		&& !((UnOpProject)orignalAlg).getDistinct()) {
                    // root operator is not distinct:
                    // push the predicates of its restrict operand into the join structure
                    // and rename the relation under the restrict to defer
                    UnOpProject project = (UnOpProject)orignalAlg;
                    UnOpRestrict restrict = (UnOpRestrict)project.getOperand(); // predicate
                    predicates.addAll(restrict.getParameterList());                    
                    cacheOp = (RenameRelation)restrict.getOperand();                    
                    cacheOp.setName(defer);
                } else {
                    // root operator is distinct: wrap it in a relation named defer
                    cacheOp = new RenameRelation(orignalAlg, defer);
                }
                if (operands == null) {
                    operands = AlgebraTools.CreateList();
                }   
                // inserting cache op in the beginning of operand
                operands.add(0, cacheOp);
                
                _currTempTableExpression = new ExtVarInstance();
                _currTempTableExpression._tempTableExt = createTempTableAttr(cacheOp, 2);
        } 
        else if (qdb.getCacheExecutes() == 1)
        {
        		_currTempTableExpression = new ExtVarInstance();
        		_currTempTableExpression._tempTableExt =  BindMarker.CreateBindMarker(defer, 15,
        				0, 5);        		
        		_currTempTableExpression._onlySequences = true;
        }

        // The sizes are read before each loop, so anything changeBindMarkers appends to the lists
        // is not visited again. Predicates are rewritten before operands.
        if(_currTempTableExpression != null && predicates != null) {
            ChangeBindMarkersIntoBatch batchChange = new ChangeBindMarkersIntoBatch();            
            int size = predicates.size();
            for(int i = 0; i < size; i++) {
                batchChange.changeBindMarkers(_currTempTableExpression, (Expression)predicates.get(i), operands, predicates);
            }
            size = operands.size();
            for(int i = 0; i < size; i++) {
                batchChange.changeBindMarkers(_currTempTableExpression, (Expression)operands.get(i), operands, predicates);
            }
        }
        
        // The variable bindings must produce no operands and no conditions, as the asserts check.
        if(vars != null) {
            // binding expression are allowed here, although at the moment this is not used.            
            List operands2 = AlgebraTools.CreateList();
            List conditions2 = AlgebraTools.CreateList();            
            translateVariableBindings(vars, operands2, conditions2);
            assert operands2.isEmpty();
            assert conditions2.isEmpty();
        }
        Expression retVal = null; 
        // This is true only when there are neither operands nor predicates.
        boolean isExporParOperand = (operands == null || operands.isEmpty()) && (predicates == null || predicates.isEmpty());
        switch (rewriteAlgorithm) {
        case 3:
            retVal = createJdbcBatchUpdate(operands, predicates, isExporParOperand, functionCall, op);
            break;
        case 2:
            retVal = createTempTableUpdate(operands, predicates, isExporParOperand, functionCall, op);
            break;    
        case 1:
            retVal = createGTempTableUpdate(operands, predicates, isExporParOperand, functionCall, op, default_rewriteAlgorithm);
            break;
        case 4:            
            retVal = createDirectUpdate(operands, predicates, functionCall, op);
            break;
        default:
            retVal = null;
            assert false : "Unknown update algorithm";
        }
        _variableTable = _variableTable.getDefaultVariableTable();
        // restore flworinfo from previous flwor
        _flworInfo = _flworInfo.popFlwor();

        // This is cleared so that the next update does not reuse this qdb's temp table expression.
        _currTempTableExpression = null;
        return retVal;
    }
    
    private Expression createDirectUpdate(List operands,
            List predicates, FunctionCall functionCall, int op) throws XQueryException {
        Expression translatedQuery = null;     
        RenameRelation datasource = null;
        Expression opnowhere = null;
        if (op == 50030 || op == 50028) {
            int index = 0;             
            // The target relation name is the local part of the variable that is the first
            // argument of the call in the first argument. The first operand with that name is
            // taken.
            String name = ((VarName)((FunctionCall)functionCall.getArguments().get(0)).getArguments().get(0)).getName().getLocalPart();
            for(int i = 0, n = operands.size(); i < n && datasource == null; i++) {
                RenameRelation current = (RenameRelation)operands.get(i);
                if(current.getName().equals(name)) {
                    datasource = current;
                    index = i;
                }
            }            
            assert datasource != null;
            boolean bAllOperandsInOneUpdate = (op == 50028) ? 
            		                      dbSupportsMultipleOperandsDelete()
            		                      :	dbSupportsMultipleOperandsUpdate();
            if(bAllOperandsInOneUpdate) {
                // When the database accepts several operands in one statement, the target is moved
                // to the front of the join.
                if (index > 0) {
                    operands.remove(index);
                    operands.add(0, datasource);
                }                
                translatedQuery = createJoin(operands, predicates);
            } else if(operands.size() > 1) {
                operands.remove(index);
                Expression notwhereClause = createJoin(operands, predicates);
                if(op == 50030) {
                    // For 50030 the uncloned join is kept as opnowhere, and a clone is used under
                    // EXISTS so that the two trees share no nodes.
                    opnowhere = notwhereClause; // we need to re-use the pattern for the select
                    notwhereClause = notwhereClause.cloneExpression();
                } 
                LitGeneric one = new LitGeneric(1);
                UnOpProject project = new UnOpProject(notwhereClause, one, _generationContext);
                notwhereClause = new UnOpExists(project);
                translatedQuery = new UnOpRestrict(datasource, notwhereClause);
            } else {
                translatedQuery = createJoin(operands, predicates);
            }
        } else {
            assert op == 50029;
            // the target table is named by the first argument
            Table table = new Table((TableCollectionMetaData) _session.metadata.getCollectionMetaData(
                    getLiteralStrChars(functionCall.getArguments().get(0))).iterator().next());
            datasource = new RenameRelation(table, _generationContext.getRelationName());
            opnowhere = createJoin(operands, predicates);
        }        
        ExpressionList args = functionCall.getArguments();
		com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targets = null, values = null;
        // The arguments after the first are read as target/value pairs, so the count is expected
        // to be odd. With five arguments, (5 - 1) / 2 = 2 pairs are read from (1, 2) and (3, 4).
        if (op == 50029 || op == 50030) {             
        	targets = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size() - 1)/2);
        	values = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size() - 1)/2);
            for(int i = 1, n = args.size(); i < n; i += 2) {
            	AttributeExpression pstatement = getUpdateTarget(args.get(i), datasource);
            	Expression value = checkValueExpression(pstatement, translate(args.get(i + 1)));
            	targets.addExpression(pstatement);
            	values.addExpression(value);
            }        	        	
        }
        Expression retVal = createUpdateStmt(functionCall, translatedQuery, datasource, null, opnowhere, targets, values);
        return retVal;
    }

    private Expression checkValueExpression(AttributeExpression target, Expression source)
    throws XQueryException {
    	
    	// A boolean expression is turned into a value before it is assigned.
    	if(Expression.IsBooleanExpression(source)) {
    		source = CreateBooleanValue(source);
    	}
    	
    	// Mark a bind marker that is assigned to an XML column
		if(((Attribute)target.getUnderlyingExpr()).getAttributeMetaData().getType().getCode() 
				== 4000 &&
				source.getExpressionKind() ==  45) {
			((BindMarker)source).getExternalVariable().setIsXMLCOLUpdateValue(true);
		}
    	return source;
    }

}
