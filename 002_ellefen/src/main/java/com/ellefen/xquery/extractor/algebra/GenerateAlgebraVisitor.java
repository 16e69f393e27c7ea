/*
 * Translates a tree of Qdb blocks, each holding a normalized XQuery FLWOR or an updating call,
 * into a relational algebra tree of projects, restricts, joins, merges, sorts and update
 * operators. createAlgebra resets the state and calls createQuery, which visits each block's FLWOR
 * through the visit methods. Each visit pushes its translation on _returnStack and the caller pops
 * it, so every visit must push exactly one result. Child blocks are combined with their parent
 * according to the rewrite number kept in FlworInfo: left outer join, sorted outer union, sort
 * group or nested loop, with Mapper objects recording which select item carries which XQuery name.
 * The shared fields _flworInfo, _variableTable, the leaf flags and _currTempTableExpression are
 * replaced for each block and restored after it, so calls must stay strictly nested.
 */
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
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import java.util.Iterator;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import java.util.HashSet;
import java.util.Set;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpNot;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import java.util.Map;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.metadata.FunctionMetaData;
import com.ellefen.xquery.extractor.normalize.ExprId;
import java.util.Collection;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfContains;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRound;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import java.sql.Types;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;
import com.ellefen.xml.schema.BuiltInType;

/**
 * All translation state lives in instance fields and on one stack, so an instance serves one
 * createAlgebra call at a time and is not shared between threads.
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions
{
    /**
     * Set by createQuery just before a block's FLWOR is visited. It is true when the block has no
     * descendants or when its children run with rewrite 3. visitFLWORExpr reads it to choose
     * addKeysToLeafQdb instead of addKeysToUnOpProject. It is reset to false once the block and
     * its children are done.
     */
    private boolean _bLeafOrNestedLoopChild = false;
    /**
     * True only while the FLWOR being visited is the FLWOR of a Qdb itself. visit(FLWORExpr) saves
     * and clears it for nested FLWOR expressions, so rewrite handling, mappers and keys apply only
     * at block level.
     */
    private boolean _bQDBFlwor = false;
    /**
     * Scoped symbol table that maps variable names to their algebra. Blocks, quantified
     * expressions and nested FLWORs each open a child table and return to the parent through
     * getDefaultVariableTable.
     */
    private VariableTable _variableTable = null;
    /**
     * Supplies the key columns of a relation. addedFakeKey describes the most recent getKeys call
     * only, so it is read right after each call.
     */
    private AddKeysVisitor _akv = null;
    /**
     * True for the whole createAlgebra call of an update query. It turns off sort groups, the
     * switch to nested loop for XML for-loops, and key adding.
     */
    private boolean _updateQuery = false;
    /**
     * Non-null only inside createUpdate. While set, external variables and external key values are
     * correlated with its instance expression instead of becoming plain bind markers, unless
     * _onlySequences keeps single values as bind markers.
     */
    private ExtVarInstance _currTempTableExpression = null;
    
    
    private static final String UNIQUE_VAR_NAME = "ra";
    static final String UNIQUE_ID_JDBCBATCHPK = "pk";
    private static final String DUMMY = "dummy";
    private static final String ojPredicate = "ojPred";
    private static final String UTEMPTABLE = "RATEMPU";
    /**
     * Name given to the cache relation and to the bind marker that createUpdate builds for cached
     * updates.
     */
    private static final String defer = "defer";
    





    /**
     * Creates a new instance
     */
    public GenerateAlgebraVisitor(ExtractorSession session) {
    	// A session is required because metadata, the SQL profile, the connection and the factory
    	// are all read from it.
    	assert session != null;
        // Only the stack and the key visitor are created here; _generationContext, _flworInfo and
        // _pragmas are set by createAlgebra, so no visit method may run before that call.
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
        // reinit builds the root FlworInfo with the caller's depth before the update override
        // below changes only the depth passed to createQuery.
        reinit(depth);
        _pragmas = pragmas;
        _updateQuery = updateQuery;
        // Update statements start with rewrite algorithm 0
        if(updateQuery) {
            depth = 0;
        }
        // Each block's result is stored on its Qdb through setSQLAlgebra. The stack only carries
        // results between calls, so whatever is left on it, such as the update algebras that
        // createQuery pushes, is thrown away by the clear that follows.
        createQuery(qdbs, false, depth);
        _returnStack.clear();
}

    /**
     * Get the algebra from the return stack
     *
     * @return The algebra representation generated from the query
     */
    private Expression getAlgebraTree() {
        // Pops the result of the last visit. Each visit must be paired with exactly one pop, or
        // later pops receive the wrong tree.
        return (Expression) _returnStack.pop();
    }

    /**
     * Returns the num most recent results in push order. Each pop is inserted at index 0, so with
     * A, B and C pushed and num equal to 2 the list is [B, C].
     */
    private List getAlgebraTrees(int num) {
        assert num > 0;
        assert _returnStack.size() >= num:"Requested:" + num + " but just " + _returnStack.size() + " on the stack";
        List rlist = AlgebraTools.CreateList(num);
        for (int i = 0; i < num; i++) {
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
        // _variableTable is set to null so that the first block's table has no parent scope.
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
        // previousSortGroup is the name of the sort group still open among these siblings, and
        // start_previousSortGroup is the index of its first block. A group is closed when a
        // sibling with another group or no group is reached, or after the loop ends.
        String previousSortGroup = null;
        int rewriteAlgorithm;
        Qdb qdb;
        int start_previousSortGroup = 0, i;
        int size = qdbs.size();
        
        //start the metadata creation
        for (int k = 0; k < size; k++) {
            qdb = (Qdb) qdbs.get(k);
            rewriteAlgorithm = default_rewriteAlgorithm;
            // An update block is translated directly. Its algebra is stored on the Qdb and also
            // pushed, and the rest of the loop body is skipped.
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
            // Rewrite 3 marks the block as a nested loop. countQdbWithoutPartOfSortGroups later
            // leaves such blocks out of outer joins and outer unions.
            if(rewriteAlgorithm == 3) {
                qdb.setNestedLoop(true);
            }            
            FLWORExpr flwor = (FLWORExpr)qdb.getFlwor();
            // Update queries never form sort groups, so their blocks get no group name.
            String currentSortGroup = (flwor == null || _updateQuery) ? null : getFirstSortGroup(flwor);
            // A new group name is kept only if the next sibling has the same name, so every group
            // spans at least two blocks. Example with sibling groups g, g, h and none: block 0
            // opens g because block 1 matches; at block 2, h is dropped because block 3 has no
            // group, and group g (blocks 0 and 1) is closed.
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
                // The look-ahead above ensures that at least two blocks were collected before a
                // group is closed.
                assert k > start_previousSortGroup + 1 : "just 1 qdb processed in current sortgroup??";
                // put the generated alegbra for all qdbs from start_previousSortGroup untill 
                // previous one (incl.) in a list
                List algebraList = AlgebraTools.CreateList();
                // The algebra of every block in the group, from the first block up to the previous
                // one, goes into the list in sibling order.
                for (i = start_previousSortGroup; i < k; i++) {
                    algebraList.add(((Qdb) qdbs.get(i)).getSQLAlgebra());
                }
                // create the sort group and stores it on the stack
                createSortGroup(((Qdb) qdbs.get(start_previousSortGroup)).getDepthFirstCount(), algebraList);
                // set the algebra of the top qdb in the group as the algebra of the complete sort group
                ((Qdb) qdbs.get(start_previousSortGroup)).setSQLAlgebra(getAlgebraTree());
                // The group is closed. Only the first block carries the combined algebra; the
                // others keep their own, marked with partOfSortGroup.
                previousSortGroup = null;
                // Recalculate the rewrite algorithm for the current qdb
                rewriteAlgorithm = default_rewriteAlgorithm;
            }
           
           
            if (flwor != null) {
                _logger.log("GenerateAlgebraVisitor", "createMergeQuery","Translating QDB " + qdb.getDepthFirstCount());                
                // 0 outside a group, 1 for the first block of a group, 2 for later blocks. It is
                // stored on the Qdb and read back through partOfSortGroup() by
                // countQdbWithoutPartOfSortGroups and createLOJ.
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
                    // Every block inside a sort group is translated with rewrite 1.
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
                // The switch to rewrite 3 applies only to the children; this block keeps its own
                // rewrite.
                if((_updateQuery == false)  && hasXMLForLoop(flwor)) {
                    childRewriteAlgorithm = 3;
                }
                // Children of a nested loop are treated like leaves when keys are added.
                _bLeafOrNestedLoopChild = bLeafOrNestedLoopChild || (childRewriteAlgorithm == 3);
                _bQDBFlwor = true;
                // visit logical expression
                visitFLWORExpr(flwor, qdb.getDepthFirstCount()); 
                qdb.setSQLAlgebra(getAlgebraTree());
                // set the algebra on the _flworInfo so that any children of 
                // this flwor can be correctly attatched 
                _flworInfo.setExpression(qdb.getSQLAlgebra());
                // Recorded after the visit so that countQdbWithoutPartOfSortGroups and createLOJ
                // can tell group starters from group members.
                qdb.setPartOfSortGroup(partOfSortGroup);
                // A rewrite of 4 already stored on the Qdb is kept; every other block records the
                // rewrite it was translated with.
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
                    // The children are translated with this block's FlworInfo and variable table
                    // still current, so they inherit its scope.
                    createQuery(qdbs2, true, childRewriteAlgorithm);
                    // With rewrite 2 the children are attached by a left outer join. The list is
                    // filled with count starting at 0 and no recursion, so only direct children
                    // are included: those that are not nested loops, not rewrite 3 and not members
                    // of a sort group (group starters included). Their algebra moves into the list
                    // and is cleared on each child Qdb.
                    if (rewriteAlgorithm == 2) {
                        // Create the nested structure for the left outer join
                        List algebraList = AlgebraTools.CreateList();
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

                // Restores the block-level flags and scopes in the reverse order of their creation
                // above.
                _bLeafOrNestedLoopChild = false;
                // Reset symbol table to parent, bringing the calling context into scope again
                _variableTable = _variableTable.getDefaultVariableTable();
                // restore flworinfo from previous flwor
                _flworInfo = _flworInfo.popFlwor();
                // Outer-union case: the block lies inside an open sort group, or it is a top-level
                // block with rewrite 1, and it has children. The count starts at 1 for the block's
                // own query and adds every descendant outside sort groups, recursing through them.
                // A block with two such children gives 3 and calls createSortedOuterUnion with
                // three queries; a count of 1 means only the block itself is left.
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
                        // The union of the parent and child queries replaces the parent's algebra
                        // on its Qdb.
                        createSortedOuterUnion(count, qdbs, k, qdb.getDepthFirstCount(), algebraList);
                        qdb.setSQLAlgebra(getAlgebraTree());
                    } else {
                        // all children were already a part of sort groups,
                        // so only use the rewritemethod for this qdb.
                        qdb.setRewriteAlgorithm(0);
                    }   
                }	                
                // With rewrite 0 the project is used as its own select, possibly under a sort, and
                // its select list must not be empty.
                if(rewriteAlgorithm == 0) {                   
                    Expression expr = qdb.getSQLAlgebra(); 
                    UnOpProject project = null;
                    // split if the content is in a sort or not.
                    if(expr.getExpressionKind() == Expression.UN_OP_SORT) { 
                        // The sort's operand must be a project here; any other shape fails the
                        // cast.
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
                // A Qdb without a FLWOR only groups its children, which are translated with the
                // same flags and rewrite. The assert requires that such a block is never met while
                // a sort group is open.
                assert previousSortGroup == null;
                createQuery(qdb.getChildren(), generateAlgebraForChildren, rewriteAlgorithm);
            }
        }
        // A group still open after the last sibling is closed the same way as inside the loop.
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

    /**
     * True when any for variable of the FLWOR is bound directly to the xmlquery adaptor call. A
     * null FLWOR or one without variables gives false.
     */
    private boolean hasXMLForLoop(FLWORExpr flwor) throws XQueryException {
        if (flwor == null) {
            return false;
        }
        
        ExpressionList vars = flwor.getVariables();
        if (vars != null) {
            int n = vars.size();
            for (int i = 0; i < n; i++) {
                VarDecl v = (VarDecl)vars.get(i);
                // Only for bindings are tested; the expression must itself be the xmlquery call,
                // not merely contain one.
                if (v.getType() == VarDecl.FOR && NormalizeVisitorUtil.isFunctionCall(v.getExpression(), SqlConstants.QN_XMLQUERY)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Builds the algebra of one update block. The block is either a FLWOR without where and order
     * by whose return is the updating call, or the call itself. A FlworInfo with rewrite 0 and a
     * variable scope are pushed for the block and restored at the end. The update algorithm stored
     * on the Qdb chooses the builder. The parameter, which createQuery fills with the block's
     * depth-first count, reaches only createGTempTableUpdate.
     */
    private Expression createUpdate(Qdb qdb, int default_rewriteAlgorithm) throws XQueryException {
        com.ellefen.xquery.expr.Expression flwor = qdb.getFlwor();
        int rewriteAlgorithm = qdb.getUpdateAlgorithm();
        FunctionCall functionCall = null;
        ExpressionList vars = null;
        switch (flwor.getExpressionKind()) {
        case com.ellefen.xquery.expr.Expression.FLWOR_EXPR:
            vars = ((FLWORExpr)flwor).getVariables();
            assert ((FLWORExpr)flwor).getOrderByClause() == null;
            assert ((FLWORExpr)flwor).getWhereClause() == null;
            functionCall = (FunctionCall)((FLWORExpr)flwor).getReturnExpression();
            break;
        case com.ellefen.xquery.expr.Expression.FUNCTION_CALL:
            functionCall = (FunctionCall)flwor;
            break;
        default:
            assert false;
        }
        // Built-in function number of the updating call. The builders test it against 50028, 50029
        // and 50030, and createUpdateStmt turns these into a delete, a change of a named table,
        // and a change by key value.
        int op = functionCall.getBuiltInFunction();
        _flworInfo = _flworInfo.newFlwor(0, false);
        _variableTable = new VariableTable(_variableTable,
                _flworInfo, (HashMap) _flworInfo.getCloneMap());
        // during generating operands for child nodes as a binding expression
        // , care must be taken that the predicate list will be create and
        // assiged to the flworinfo node.
        _flworInfo.setPredicateList(null);
        List operands = _flworInfo.getOperandList();
        List predicates = _flworInfo.getPredicateList();
        // Cached update over several instances: the project over the instances temp table that
        // visitFcExtVarInstances pushes is popped here and becomes an extra operand named defer at
        // the front of the operand list.
        if (qdb.getCacheExecutes() == Qdb.SQL_UPDATE_CACHE_MULTIPLE) {
                Expression pred = null;
                Expression op1 = null;
                visitFcExtVarInstances();
                // Add cache operand to the join structure
        		Expression orignalAlg = (Expression) _returnStack.pop();
        		RenameRelation cacheOp = null;
                // A non-distinct project is expected to be a project over a restrict over the
                // renamed temp table. Its predicates join the update predicates and the rename
                // relation is reused directly, so no subquery is created; a distinct project is
                // wrapped instead.
                if(orignalAlg.getExpressionKind() == Expression.UN_OP_PROJECT 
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
                // Column 2 of the defer relation becomes the instance expression. Temp tables and
                // bind markers created for this update are correlated with it.
                _currTempTableExpression._tempTableExt = createTempTableAttr(cacheOp, 2);
        } 
        else if (qdb.getCacheExecutes() == Qdb.SQL_UPDATE_CACHE_NO)
        {
        		_currTempTableExpression = new ExtVarInstance();
        		// Without a cache, the instance is a bind marker named defer. _onlySequences keeps
        		// single-valued external variables as plain bind markers, and only unbounded ones
        		// are turned into temp tables.
        		_currTempTableExpression._tempTableExt =  BindMarker.CreateBindMarker(defer, 15,
        				0, 5);        		
        		_currTempTableExpression._onlySequences = true;
        }

        // Rewrites bind markers and temp tables inside the predicates and operands so that they
        // are correlated with the instance expression. New temp-table operands and their join
        // predicates are added to these same lists. Each loop reads its size first, so predicates
        // appended during the first loop are not visited, while operands appended during it are
        // covered by the second loop, whose size is read afterwards.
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
        
        // Bindings are translated only to register the variables. The asserts require that they
        // add neither operands nor conditions.
        if(vars != null) {
            // binding expression are allowed here, although at the moment this is not used.            
            List operands2 = AlgebraTools.CreateList();
            List conditions2 = AlgebraTools.CreateList();            
            translateVariableBindings(vars, operands2, conditions2);
            assert operands2.isEmpty();
            assert conditions2.isEmpty();
        }
        Expression retVal = null; 
        // True when the update has no source tables and no conditions. The builders then drop the
        // temp table when no value needs one.
        boolean transformSelfJoinUpdate = (operands == null || operands.isEmpty()) && (predicates == null || predicates.isEmpty());
        // 3 builds a JDBC batch update, 2 an update through one temp table, 1 an update through
        // generic temp tables, and 4 a direct statement.
        switch (rewriteAlgorithm) {
        case 3:
            retVal = createJdbcBatchUpdate(operands, predicates, transformSelfJoinUpdate, functionCall, op);
            break;
        case 2:
            retVal = createTempTableUpdate(operands, predicates, transformSelfJoinUpdate, functionCall, op);
            break;    
        case 1:
            retVal = createGTempTableUpdate(operands, predicates, transformSelfJoinUpdate, functionCall, op, default_rewriteAlgorithm);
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

        // Cleared so that translations after this update produce plain bind markers again.
        _currTempTableExpression = null;
        return retVal;
    }
    
    /**
     * Builds a delete or change that runs as one statement over the source tables, with no temp
     * table between them.
     */
    private Expression createDirectUpdate(List operands,
            List predicates, FunctionCall functionCall, int op) throws XQueryException {
        Expression translatedQuery = null;     
        RenameRelation datasource = null;
        Expression opnowhere = null;
        // For key-value operations, the target is the operand whose name equals the variable
        // inside the keyVal call in argument 0. For keyVal($x) this is the operand renamed x by
        // visitVariableBinding. The loop stops at the first match.
        if (op == 50030 || op == 50028) {
            int index = 0;             
            String name = ((VarName)((FunctionCall)functionCall.getArguments().get(0)).getArguments().get(0)).getName().getLocalPart();
            for(int i = 0, n = operands.size(); i < n && datasource == null; i++) {
                RenameRelation current = (RenameRelation)operands.get(i);
                if(current.getName().equals(name)) {
                    datasource = current;
                    index = i;
                }
            }            
            assert datasource != null;
            // When the profile allows several operands in one statement, the target is moved to
            // position 0 and joined with the rest. Otherwise the other operands move into an
            // EXISTS subquery, giving target restricted by EXISTS (SELECT 1 FROM others WHERE
            // predicates).
            boolean bAllOperandsInOneUpdate = (op == 50028) ? 
            		                      dbSupportsMultipleOperandsDelete()
            		                      :	dbSupportsMultipleOperandsUpdate();
            if(bAllOperandsInOneUpdate) {
                if (index > 0) {
                    operands.remove(index);
                    operands.add(0, datasource);
                }                
                translatedQuery = createJoin(operands, predicates);
            } else if(operands.size() > 1) {
                operands.remove(index);
                Expression notwhereClause = createJoin(operands, predicates);
                // For a key-value change the original join is kept in opnowhere as the source of
                // the values, and a clone goes into the EXISTS, so the two trees share no nodes.
                if(op == 50030) {
                    opnowhere = notwhereClause; // we need to re-use the pattern for the select
                    notwhereClause = notwhereClause.cloneExpression();
                } 
                LitGeneric one = new LitGeneric(1);
                UnOpProject project = new UnOpProject(notwhereClause, one, _generationContext);
                notwhereClause = new UnOpExists(project);
                translatedQuery = new UnOpRestrict(datasource, notwhereClause);
            } else {
                // The target is the only operand, so the result is the target alone, or a restrict
                // over it when predicates exist.
                translatedQuery = createJoin(operands, predicates);
            }
        } else {
            // Otherwise the call names a table in argument 0. A fresh instance of it is the
            // target, and the join of all operands becomes the source of the values.
            assert op == 50029;
            // the target table is named by the first argument
            Table table = new Table((TableCollectionMetaData) _session.metadata.getCollectionMetaData(
                    getLiteralStrChars(functionCall.getArguments().get(0))).iterator().next());
            datasource = new RenameRelation(table, _generationContext.getRelationName());
            opnowhere = createJoin(operands, predicates);
        }        
        ExpressionList args = functionCall.getArguments();
		com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targets = null, values = null;
        // Arguments after the first come in pairs of column name and value. A call with 5
        // arguments gives (5-1)/2 = 2 pairs, taken from indices 1,2 and 3,4.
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
        return createUpdateStmt(functionCall, translatedQuery, datasource, null, opnowhere, targets, values);
    }

    /**
     * Makes a translated value assignable: boolean algebra becomes a boolean value. A bind marker
     * assigned to an XML column is flagged on its external variable. The target must wrap a table
     * Attribute, which is what getUpdateTarget builds.
     */
    private Expression checkValueExpression(AttributeExpression target, Expression source)
    throws XQueryException {
    	
    	if(Expression.IsBooleanExpression(source)) {
    		source = CreateBooleanValue(source);
    	}
    	
    	// Mark a bind marker that is assigned to an XML column
		if(((Attribute)target.getUnderlyingExpr()).getAttributeMetaData().getType().getCode() 
				== JdbcType.XML &&
				source.getExpressionKind() ==  Expression.BIND_MARKER) {
			((BindMarker)source).getExternalVariable().setIsXMLCOLUpdateValue(true);
		}
    	return source;
    }

    /**
     * Static class to simplify temp table access to columns
     */
    static class TempTableCol
    {
       /**
        * The XQuery type of the column
        */
       public int xqtype;
       /**
        * The tempTableAttributes and Expressions linked to them 
        */
       public List varList;
    }

    
    /**
     *  Flwor information
     */
    private FlworInfo _flworInfo = null;
    

    /**
     * Set by createAlgebra. orderByNeedsToBeInSelectList and the temp-table column names read it,
     * so it must be set before any FLWOR is visited.
     */
    private ExtractorPragma _pragmas = null;    

    /**
     *  A reference to the current session object.
     */
    private ExtractorSession _session;    

    /**
     * Construct a update stmt (or list of update stmts) from the input parameters based on the profile
     */
    private Expression createTempTableUpdate(List sourceLst, List condLst, boolean transformSelfJoinUpdate,
                   FunctionCall fc, int opKind) throws XQueryException
    {
        // The source rows are first selected into a temp table, the UTempTable, and the statement
        // reads them back from it. fromProject is the select that fills that table.
        Expression retval = null;
        Expression retval2 = null;

        UnOpProject fromProject = new UnOpProject(createJoin(sourceLst, condLst),_generationContext);
        // The name is RATEMPU, the connection id, an underscore and an id obtained from the
        // connection. Connection 3 and id 12 give RATEMPU3_12.
        UTempTable tmpTbl = new UTempTable(fromProject, "RATEMPU" + _session.metadata.getConnectionID() + '_' + _session.extrConn.getUniqueDBObjectID());
        Expression selectStmt = null;
        
        RenameRelation tabInstance;   
        RenameRelation uTmpTblInstance;

        // 50028 deletes and 50030 updates the rows found by a key value, 50029 names a table
        if (50028==opKind || 50030==opKind)
        {
            assert fc.getArguments().get(0).getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL 
                && ((FunctionCall)fc.getArguments().get(0)).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);
            TupleExpression tpl = (TupleExpression)translate(fc.getArguments().get(0));
            // The target instance is a clone of the rename relation behind the first key, so the
            // statement uses its own instance, separate from the one in the source select.
            tabInstance = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();            
            fromProject.setDistinct((50028==opKind));
            // The key columns become select items of the temp table, one RenameItem each. The loop
            // below turns each item into a column of the temp-table instance.
            fromProject.addItemForceRename(tpl);

            List keyLst = fromProject.getItemList();
        
            uTmpTblInstance = new RenameRelation(new UTempTableRef(tmpTbl),_generationContext.getRelationName());
            TupleExpression filterExpr = null;
            List targetFilterLst = AlgebraTools.CreateList(keyLst.size());
            int keyLstItem; int keyLstSize = keyLst.size();
            for(keyLstItem = 0; keyLstItem<keyLstSize; keyLstItem++)
            {
                RenameItem item = (RenameItem)keyLst.get(keyLstItem);                
                
                UTempTableAttribute tmpAttr = new UTempTableAttribute(tmpTbl,item);
                AttributeExpression attr = new AttributeExpression(uTmpTblInstance,tmpAttr);
                targetFilterLst.add(attr);
            }
            
            // A clone of the key tuple, moved onto the target instance, forms the left side of the
            // comparison: target key columns equal temp-table key columns.
            filterExpr = (TupleExpression)tpl.cloneExpression();
            int tplSize = filterExpr.getKeyList().size();
            for(int i=0; i<tplSize; i++)
            {
                 ((AttributeExpression)filterExpr.getKeyList().get(i)).setTableInstance(tabInstance);
            }
            filterExpr.setTableInstance(tabInstance);
            
            // With multi-operand support, the statement joins the target with the temp table.
            // Otherwise it restricts the target by EXISTS over the temp table.
            if ((50028==opKind && dbSupportsMultipleOperandsDelete()) ||
                (50030==opKind && dbSupportsMultipleOperandsUpdate()))
            {
                List joinTbls = AlgebraTools.CreateList(tabInstance,uTmpTblInstance);
                List condLst1 = AlgebraTools.CreateList(createTupleComparison(filterExpr,new TupleExpression(targetFilterLst,false),0));                
                selectStmt = new Join(joinTbls,condLst1);
            }
            else
            {
                // Create filter
                selectStmt = new UnOpRestrict(uTmpTblInstance,createTupleComparison(filterExpr,new TupleExpression(targetFilterLst,false),0));                

                // If the update is the fullChangeUpdate statement setup the select statement properly
                if (50030==opKind)
                    retval2 = selectStmt.cloneExpression();
                
                // Same filter, but change select star to select nothing
                selectStmt = new UnOpRestrict(tabInstance,new UnOpExists(new UnOpProject(selectStmt.cloneExpression(),new LitGeneric(1),_generationContext)));                
            }
        }
        else
        {
            assert 50029==opKind;
            Table table = new Table((TableCollectionMetaData)_session.metadata.getCollectionMetaData(getLiteralStrChars(fc.getArguments().get(0))).iterator().next());
            tabInstance = new RenameRelation(table,_generationContext.getRelationName());   
            uTmpTblInstance = new RenameRelation(new UTempTableRef(tmpTbl),_generationContext.getRelationName());
            // A change of a named table reads its values directly from the temp-table instance and
            // has no filter statement.
            retval2 = uTmpTblInstance;
        }
        
        ExpressionList args = fc.getArguments();
        
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targetLst = null;
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList valueLst = null;
        
        boolean definedTmpTbl = false;
        
        if (50029==opKind || 50030==opKind)
        {
           targetLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);
           valueLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);

           // Argument(0) is the target.  arguments 1..n are tuples.  Where 1 is a target
           // and two is a value and so forth down to n-1 being a target and n being a value
           int i; int size = args.size();
           // Literal values (see keepValueInUpdate) stay in the statement. Any other value is
           // added to the temp-table select and read back through a temp-table column, and
           // definedTmpTbl records that this happened.
           for(i=1; i<size; i+=2)
           {
               // Arg i is target
               AttributeExpression target = getUpdateTarget(args.get(i),tabInstance);
    
               // i+1 is value    
               Expression value = checkValueExpression(target,translate((VarName)args.get(i+1)));

               targetLst.addExpression(target);
               
               if (!keepValueInUpdate(value))
               {
                   definedTmpTbl = true;
                   RenameItem item = (RenameItem)fromProject.addItem(value);
                   value = new AttributeExpression(uTmpTblInstance, new UTempTableAttribute(tmpTbl,item));
               }
    
               valueLst.addExpression(value);
           }
        }
        
        // If there is no changes and the dependent flag is set 
        if (!definedTmpTbl && 50029==opKind && transformSelfJoinUpdate)
        {
            tmpTbl = null;
            retval2 = null;
        }
        else
        {
            if (fromProject.getItemList()==null || fromProject.getItemList().isEmpty())
                fromProject.addItem(new LitGeneric(1));
        }

        retval = createUpdateStmt(fc,
                                   selectStmt,
                                   tabInstance,
                                   tmpTbl,
                                   retval2,
                                   targetLst,
                                   valueLst);

        return retval;
        
    }
    
    /**
     * Construct a update stmt (or list of update stmts) from the input parameters based on the profile
     */
    private Expression createJdbcBatchUpdate(List sourceLst, List condLst, boolean transformSelfJoinUpdate,
                   FunctionCall fc, int opKind) throws XQueryException
    {
        // Same structure as createTempTableUpdate, but the selected source rows are passed back as
        // batch parameters. Key and value columns are replaced by key bind markers that point at
        // items of the source select.
        Expression retval = null;

        UnOpRestrict filterExpr = null;

        UnOpProject fromProject = new UnOpProject(createJoin(sourceLst, condLst),_generationContext);

        RenameRelation tabInstance;

        if (50028==opKind || 50030==opKind)
        {
            assert fc.getArguments().get(0).getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL &&
               ((FunctionCall)fc.getArguments().get(0)).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);
            TupleExpression tpl = (TupleExpression)translate(fc.getArguments().get(0));
            tabInstance = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();            
            fromProject.setDistinct((50028==opKind));
            fromProject.addItemForceRename(tpl);

            List keyLst = fromProject.getItemList();
        
            List targetFilterLst = AlgebraTools.CreateList(keyLst.size());
            int keyLstItem; int keyLstSize = keyLst.size();
            for(keyLstItem = 0; keyLstItem<keyLstSize; keyLstItem++)
            {
                RenameItem item = (RenameItem)keyLst.get(keyLstItem);
                // Each key item is named pk plus its index (pk0, pk1, ...) and loses its id name,
                // so the Mapper built at the end maps the bind markers to these items.
                item.setOriginalQName(new QName("pk" + keyLstItem),0);
                item.setOriginalIdQName(null,0);
                BindMarker bMarker = BindMarker.CreateKeyBindMarker(item,4);
                targetFilterLst.add(bMarker);
            }

            TupleExpression filterExpr2 = (TupleExpression)tpl.cloneExpression();
            int tplSize = filterExpr2.getKeyList().size();
            for(int i=0; i<tplSize; i++)
            {
                 ((AttributeExpression)filterExpr2.getKeyList().get(i)).setTableInstance(tabInstance);
            }
            filterExpr2.setTableInstance(tabInstance);
            
            // Create filter
            filterExpr = new UnOpRestrict(tabInstance,createTupleComparison(filterExpr2,new TupleExpression(targetFilterLst,false),0));
        }
        else
        {
            assert 50029==opKind;
            Table table = new Table((TableCollectionMetaData)_session.metadata.getCollectionMetaData(getLiteralStrChars(fc.getArguments().get(0))).iterator().next());
            tabInstance = new RenameRelation(table,_generationContext.getRelationName());   
        }
        
        ExpressionList args = fc.getArguments();
        
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targetLst = null;
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList valueLst = null;
        
        boolean definedTmpTbl = false;
        
        if (50029==opKind || 50030==opKind)
        {
           targetLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);
           valueLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);

           // Argument(0) is the target.  arguments 1..n are tuples.  Where 1 is a target
           // and two is a value and so forth down to n-1 being a target and n being a value
           int i; int size = args.size();
           for(i=1; i<size; i+=2)
           {
               // Arg i is target
               AttributeExpression target = getUpdateTarget(args.get(i),tabInstance);
    
               // i+1 is value
               VarName value = (VarName)args.get(i+1);
               Expression valueExpr = checkValueExpression(target,translate(value));

               targetLst.addExpression(target);
               
               if (!keepValueInUpdate(valueExpr))
               {
                   definedTmpTbl = true;
                   // The select item takes the XQuery variable name of the value, and the value in
                   // the statement becomes a key bind marker on that item.
                   RenameItem item = (RenameItem)fromProject.addItem(valueExpr);
                   item.setOriginalQName(value.getName(),0);
                   valueExpr = BindMarker.CreateKeyBindMarker(item,4);
               }
    
               valueLst.addExpression(valueExpr);
           }
        }
        
        // If there is no changes and the dependent flag is set 
        if (!definedTmpTbl && 50029==opKind && transformSelfJoinUpdate)
        {
            // No source select is needed when every value is a literal and there are no sources.
            fromProject = null;
        }
        else
        {
            if (fromProject.getItemList()==null || fromProject.getItemList().isEmpty())
                fromProject.addItem(new LitGeneric(1));
        }

        retval = createUpdateStmt(fc,
                                   filterExpr,
                                   tabInstance,
                                   fromProject,
                                   null,
                                   targetLst,
                                   valueLst);


        // If there has been a temp table declared assign the parameter markers instance.
        if (fromProject!=null)
        {
            // createUpdateStmt already gave fromProject the statement's mapper. This replaces it
            // with a mapper over the select's own items, which the batch bind markers rely on.
            Mapper mapper = new Mapper(0);
            mapper.createMap(fromProject.getItemList());
            mapper.setGenerationContext(_generationContext);
            
            fromProject.setMapper(mapper);
        }

        return retval;
        
    }
    
    /**
     * Construct a update stmt (or list of update stmts) from the input parameters based on the profile
     */
    private Expression createGTempTableUpdate(List sourceLst, List condLst, boolean transformSelfJoinUpdate,
                   FunctionCall fc, int opKind, int sqlQuantifier) throws XQueryException
    {
        // Generic temp-table variant. Each key column and each non-literal value gets a TempTable.
        // tempTbls groups them by column type, and renameTable becomes the select that fills them:
        // a cross join of the source select with the union of temp-table row ids, plus one Switch
        // per column that chooses the source value by row id.
        Expression retval = null;
        UnOpProject renameTable = null;

        Expression selectStmt = null;
        Expression realUpdateDelete = null;

        UnOpProject fromProject = new UnOpProject(createJoin(sourceLst, condLst),_generationContext);
        RenameRelation fromRenameRelation = new RenameRelation(fromProject,_generationContext.getRelationName());
        
        Expression mergeStatement = null;
        Expression selectFromTemp = null;
        
        Expression targetExpr = null;
        
        HashMap tempTbls = new HashMap(13);        

        RenameRelation tabInstance = null;   
       
        // The first select item is a row number for each source row; the bridge table's entry
        // refers to it.
        RenameItem origRowIdExpr = (RenameItem)fromProject.addItemForceRename(new XfRowNum());
        
        // Setup the guts of the generic temp tables
        TempTable bridgeTmpTable = new TempTable("BI", _flworInfo.getUniqueNestedLoopCounter(),19,0,4);
        RenameRelation bridgeTableRef = new RenameRelation(bridgeTmpTable,_generationContext.getRelationName());

        // Table references for the normal exists filter
        List joinTbls = null;
        List bridgeCondLst = AlgebraTools.CreateList();
        // Bridge rows are matched on column 6 = column 4, the same pair used by every temp-table
        // select below.
        bridgeCondLst.add(new BinOpCompare(Constants.EQ_COMPOP,createTempTableAttr(bridgeTableRef, 6),createTempTableAttr(bridgeTableRef, 4)));

        // This target expr is used for the set and insert variations
        targetExpr = createTempTableAttr(bridgeTableRef, 1);
        
        // This is the temp table declaration for set and insert
        Expression targetTmpTbl = gTempTableAddExpression(bridgeTmpTable,realUpdateDelete,tempTbls,new AttributeExpression(fromRenameRelation,origRowIdExpr));

        // If this value is false then there is no resulting temp table.  Key value targets
        // and destructive updates set it to true
        boolean generateTmpTbl = false;

        if (50028==opKind || 50030==opKind)
        {        
            generateTmpTbl = true;
            
            assert fc.getArguments().get(0).getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL &&
               ((FunctionCall)fc.getArguments().get(0)).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);

            // The name is the keyVal variable followed by sqlQuantifier, which createUpdate fills
            // with the block's depth-first count; variable x in block 7 gives x7.
            String uniqueCounter = ((VarName)((FunctionCall)fc.getArguments().get(0)).getArguments().get(0)).getName().getLocalPart();
            
            TupleExpression tpl = (TupleExpression)translate(fc.getArguments().get(0));
            tabInstance = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();            
            fromProject.setDistinct((50028==opKind));

            selectStmt = targetExpr.cloneExpression();

            // Builds a tuple of key columns over temp tables with that name (quantifier 0, column
            // mode 0, row mode 4), using a clone of the bridge column as the instance. The tuple
            // is pushed and popped again right after as sourceTpl.
            visitFcExtKeyVal(
                    uniqueCounter + sqlQuantifier, 
                    0, 
                    0,
                    4,
                    selectStmt,
                    translate(((FunctionCall)fc.getArguments().get(0)).getArguments().get(0)));

            TupleExpression sourceTpl = (TupleExpression)_returnStack.pop();
            
            // This will be used for the merge and insert statements
            RenameRelation targetRenameRelation = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();

            // For each key column, the key value is added to the source select and registered with
            // that key's temp table, and the target key is moved onto one shared target instance.
            for(int foo=0; foo<sourceTpl.getKeyList().size(); foo++)
            {
                TempTable tmpTbl = ((TempTableAttribute)((AttributeExpression)sourceTpl.getKeyList().get(foo)).getUnderlyingExpr()).getTempTable();
                AttributeExpression keyTarget = (AttributeExpression)tpl.getKeyList().get(foo);
                RenameItem item = (RenameItem)fromProject.addItemForceRename(keyTarget.cloneExpression());                
                targetTmpTbl = gTempTableAddExpression(tmpTbl,targetTmpTbl,tempTbls,new AttributeExpression(fromRenameRelation,item));
                
                // Need to make the target all part of the same instance
                keyTarget.setTableInstance(targetRenameRelation);
            }        
            
            tpl.setTableInstance(targetRenameRelation);
            
            if ((50028==opKind && dbSupportsMultipleOperandsDelete()) ||
                (50030==opKind && dbSupportsMultipleOperandsUpdate()))
            {
                joinTbls = AlgebraTools.CreateList(targetRenameRelation,bridgeTableRef);
                bridgeCondLst.add(createTupleComparison(tpl, sourceTpl, 0));                
                selectFromTemp = new Join(joinTbls,bridgeCondLst);
            }
            else
            {
                // Create filter for update and pull from fromTable
                bridgeCondLst.add(createTupleComparison(tpl, sourceTpl, 0));                
                // Without multi-operand support the bridge filter is restricted by the key
                // comparison and used inside an EXISTS on the target.
                Expression bridgeFilter = new UnOpRestrict(bridgeTableRef,bridgeCondLst);                
                
                // If the update is the fullChangeUpdate statement setup the select statement properly
                if (50030==opKind)
                {
                    // set the merge to use the same source statement
                    mergeStatement = bridgeFilter.cloneExpression();
                    // For a key change mergeStatement keeps a clone of the bridge filter as the
                    // source of the values, and selectStmt is moved to column 1 of the bridge
                    // relation inside that clone.
                    selectStmt = createTempTableAttr((RenameRelation)((UnOpRestrict)mergeStatement).getOperand(), 1);
                }
                
                selectFromTemp = new UnOpRestrict(targetRenameRelation,new UnOpExists(new UnOpProject(bridgeFilter.cloneExpression(),new LitGeneric(1),_generationContext)));                
            }

            // Note That these could be the same instance where a bindmarker ranges over the entire
            // statement.  This is used as the last resort for the set and insert processing
            tabInstance = targetRenameRelation;
        }
        else
        {
            assert 50029==opKind;
            

            Table table = new Table((TableCollectionMetaData)_session.metadata.getCollectionMetaData(getLiteralStrChars(fc.getArguments().get(0))).iterator().next());
            tabInstance = new RenameRelation(table,_generationContext.getRelationName());
            
            selectStmt = targetExpr.cloneExpression();
            // For a table change the values are read from the bridge rows that match column 6 =
            // column 4.
            mergeStatement = new UnOpRestrict(bridgeTableRef,bridgeCondLst);
        }
        
        ExpressionList args = fc.getArguments();
        
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targetLst = null;
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList valueLst = null;
        
        if (50029==opKind || 50030==opKind)
        {
           targetLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);
           valueLst = new com.ellefen.xquery.extractor.algebra.nodes.ExpressionList((args.size()-1)/2);

           // Argument(0) is the target.  arguments 1..n are tuples.  Where 1 is a target
           // and two is a value and so forth down to n-1 being a target and n being a value
           int i; int size = args.size();
           for(i=1; i<size; i+=2)
           {
               // Arg i is target
               AttributeExpression target = getUpdateTarget(args.get(i),tabInstance);
    
               // i+1 is value
               VarName value = (VarName)args.get(i+1);
               Expression valueExpr = checkValueExpression(target,translate(value));

               targetLst.addExpression(target);

               // A non-literal value gets its own TempTable named after the variable and typed by
               // parameter i+1 of the function declaration; when that type id is -1, the value 2
               // is used. In the statement the value becomes a select on that temp table,
               // correlated with a clone of selectStmt.
               if (!keepValueInUpdate(valueExpr))
               {
                   generateTmpTbl = true;
                   RenameItem item = (RenameItem)fromProject.addItemForceRename(valueExpr);
                   int xtype = fc.getFunctionDeclarations()[0].getParameters().get(i+1).getXQType().getBuiltInAtomicTypeId();
                   
                   if (xtype==-1)
                       xtype = 2;
                   
                   TempTable tmpTbl = new TempTable(value.getName().getLocalPart(), 0, xtype, value.getXQType().quantifier(),4);
                   tmpTbl.setTempTableInstancesRef(selectStmt.cloneExpression());
                   valueExpr = createTempTableSelect(tmpTbl);
                   targetTmpTbl = gTempTableAddExpression(tmpTbl, targetTmpTbl, tempTbls,  new AttributeExpression(fromRenameRelation, item));
               }
    
               valueLst.addExpression(valueExpr);
           }
        }

        // No temp table is needed when nothing required one and there are no sources.
        if (!generateTmpTbl && transformSelfJoinUpdate)
        {
            renameTable = null;
            mergeStatement = null;
        }
        else
        {
            // Now that all the temp tables are declared create the new statement and nested
            // insert statement if needed
            if (targetTmpTbl!=null && targetTmpTbl.getExpressionKind()==Expression.BIN_OP_MERGE)
            {
                checkNamesUnion((BinOpMerge)targetTmpTbl);
            }

            // The union of row ids becomes a relation. Its first column, origField, is the value
            // every Switch tests.
            RenameRelation uniqueTmpTblInstance = new RenameRelation(targetTmpTbl, _generationContext.getRelationName());
            Expression origField = new AttributeExpression(uniqueTmpTblInstance,uniqueTmpTblInstance.getFirstAttribute());
            
            List cartJoinTbls = AlgebraTools.CreateList(fromRenameRelation,uniqueTmpTblInstance);
            renameTable = new UnOpProject(new Join(cartJoinTbls,null),_generationContext);
            
            renameTable.addItem(origField);
            renameTable.addItem(new AttributeExpression(fromRenameRelation, origRowIdExpr));

            // One Switch per column name in tempTbls, each over its list of alternating
            // (temp-table column, source value) pairs. HashMap iteration decides the order of
            // these items.
            Iterator it = tempTbls.keySet().iterator();
            while (it.hasNext())
            {
                TempTableCol col = (TempTableCol)tempTbls.get(it.next());
                Switch nestedSwitch = new Switch(origField.cloneExpression(),col.varList);
                nestedSwitch.setXType(col.xqtype);
                renameTable.addItem(nestedSwitch);
            }
        }


        retval = createUpdateStmt(fc,
                                   selectFromTemp,
                                   tabInstance,
                                  renameTable,
                                  mergeStatement,
                                  targetLst,
                                  valueLst);

         return retval;
        
    }

    /**
     * Registers a temp table in tempTbls under the column name that the factory returns for its
     * type, and appends the pair (temp-table column 4, expr) to that column's list; tables of the
     * same type share a column. Returns the union of one-item projects that select column 4 of
     * each registered table, built left-deep: three calls give Merge(Merge(p1, p2), p3).
     */
    private Expression gTempTableAddExpression(TempTable tTbl, Expression targetTmpTbl, HashMap tempTbls, Expression expr) throws XQueryException
    {
        String colName = _session.factory.getTempTableColumnName(_session,_pragmas,tTbl.getExternalVariable().getXType());

        TempTableCol featuresCol = (TempTableCol)tempTbls.get(colName);
        if (featuresCol==null)
        {
            featuresCol = new TempTableCol();
            featuresCol.varList = AlgebraTools.CreateList();
            featuresCol.xqtype = tTbl.getExternalVariable().getXType();
            tempTbls.put(colName,featuresCol);
        }

        // Got the temp tables attribute list now create the expressions for it
        featuresCol.varList.add(new AttributeExpression(null,(new TempTableAttribute(tTbl,4))));
        featuresCol.varList.add(expr);
        
        Expression rid = new AttributeExpression(null,(new TempTableAttribute(tTbl,4)));
        UnOpProject tmpProj = new UnOpProject(new DummyTable(), _generationContext);
        tmpProj.addItemForceRename(rid);

        if (targetTmpTbl!=null)
        {
           targetTmpTbl = new BinOpMerge(targetTmpTbl,tmpProj);
        }
        else
        {
            targetTmpTbl = tmpProj;
        }

        return targetTmpTbl;
    }

    /**
     *  Returns true if the value expression can stay in the update as is (kinds 17, 18 and 23,
     *  also behind a cast)
     */
    private boolean keepValueInUpdate(Expression value)
    {
        // Literals can stay in the statement as they are, also when wrapped in casts of any depth;
        // every other value has to go through a temp table or a bind marker.
        boolean retval = false;
        switch(value.getExpressionKind())
        {
            case Expression.LIT_BOOLEAN: 
            case Expression.LIT_GENERIC: 
            case Expression.LIT_NULL: 
            {
                retval = true;
            } break;
            case Expression.XF_CAST:
            {
                retval = keepValueInUpdate(((XfCast)value).getExpression());
            } break;
        }
        return retval;
    }
    
    
    private boolean dbSupportsMultipleOperandsDelete() throws XQueryException
    {
        // False only when the profile's multi-operand delete option is 2.
        return _session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_DELETE) != 2;
    }

    private boolean dbSupportsMultipleOperandsUpdate() throws XQueryException
    {
        // False when the profile's multi-operand update option is 2 or 19.
        int options = _session.sqlProfile.getIntOption(SqlProfile.OPTIONS.MULTI_OPERAND_UPDATE);
        return options != 2 && options != 19;
    }



    /**
     * Wraps the filtered target in the statement node: a delete for 50028, a change over renRel
     * with mode 1 for 50029, and a change over targetRelation with mode 2 for 50030. Without a
     * value source, or with a dummy table as source, each target gets its own value. Otherwise one
     * project over valuesIn selects all values and is paired with the target list. The statement
     * and the temp-table select share one Mapper that carries the call's location.
     */
    private Expression createUpdateStmt( FunctionCall functionCall,
                                         Expression targetRelation,
                                         RenameRelation renRel,
                                         Expression updateTempTable,
                                         Expression valuesIn,
                                         com.ellefen.xquery.extractor.algebra.nodes.ExpressionList attribList,
                                         com.ellefen.xquery.extractor.algebra.nodes.ExpressionList valuesList )
        throws XQueryException
    {
        Expression updateStmt = targetRelation;
        int functionIndex = functionCall.getBuiltInFunction();
        switch( functionIndex ) {
        case 50028:
            updateStmt = new UnOpDelete( targetRelation );
            ((UnOpDelete)updateStmt).setUpdateRelation( renRel );
            ((UnOpDelete)updateStmt).setUTempTable( updateTempTable );
            // A delete must receive no targets and no values.
            assert( valuesList == null
                    || valuesList.getExprList() == null
                    || valuesList.getExprList().size() == 0 );
            assert( attribList == null
                    || attribList.getExprList() == null
                    || attribList.getExprList().size() == 0 );
            break;
        case 50029:
            updateStmt = new UnOpChange(renRel, 1);
            ((UnOpChange)updateStmt).setUpdateRelation( renRel );
            ((UnOpChange)updateStmt).setUTempTable( updateTempTable );
            if( valuesIn == null
                || valuesIn.getExpressionKind() == Expression.DUMMY_TABLE ) {
                addValuePairs((UnOpChange)updateStmt,
                              attribList.getExprList(),
                              valuesList.getExprList());
            } else {
                UnOpProject valueProj =
                    new UnOpProject(valuesIn, valuesList.getExprList(),
                                    _generationContext,false);
                ((UnOpChange)updateStmt).addValuePair(attribList, valueProj);
            }
            break;
        case 50030:
            updateStmt = new UnOpChange(targetRelation, 2);
            ((UnOpChange)updateStmt).setUpdateRelation( renRel );
            ((UnOpChange)updateStmt).setUTempTable( updateTempTable );
            if( valuesIn == null
                || valuesIn.getExpressionKind() == Expression.DUMMY_TABLE ) {
                addValuePairs((UnOpChange)updateStmt,
                              attribList.getExprList(),
                              valuesList.getExprList());
            } else {
                UnOpProject valueProj =
                    new UnOpProject(valuesIn, valuesList.getExprList(),
                                    _generationContext,false);
                // A single target is paired with the value project directly instead of with a
                // one-item target list.
                if (attribList.getExprList().size() == 1) {
                    ((UnOpChange)updateStmt).addValuePair( (Expression)attribList.getExprList().get(0), valueProj );
                } else {
                    ((UnOpChange)updateStmt).addValuePair(attribList, valueProj);
                }
            }
            break;
        default:
            assert( false ): "unknown updating function " + functionCall;
        }
        // The target relation records which update function uses it.
        renRel.setIsOperandOfUpdate( functionIndex );

        Mapper updateTargetMapper = new Mapper( 0 );
        ((UnaryAlgebra)updateStmt).setMapper( updateTargetMapper );
        updateTargetMapper.setGenerationContext( _generationContext );

        ExpressionLocation exprLoc = new ExpressionLocation( functionCall, null );
        updateTargetMapper.setExpressionLocation( exprLoc );

        // The temp-table select shares the statement's mapper; createJdbcBatchUpdate later
        // replaces it with its own.
        if( updateTempTable != null )
            ((UnaryAlgebra)updateTempTable).setMapper( updateTargetMapper );

        return updateStmt;
    }

    /**
     * Resolves the column named by a string literal on the table behind renRel. renRel's operand
     * must be a Table, and an unknown column fails the assert. The result is flagged as an update
     * target.
     */
    private AttributeExpression getUpdateTarget( com.ellefen.xquery.expr.Expression target,
                                                 RenameRelation renRel )
        throws XQueryException
    {
        String attrName = getLiteralStrChars( target );
        Table baseTable = (Table)renRel.getOperand();

        com.ellefen.xquery.extractor.metadata.Attribute attrAtom =
            baseTable.getTableCollectionMetaData().getAttribute(attrName);
        assert( attrAtom != null): "unknown attribute " + baseTable + "." + attrName;

        Attribute attr = new Attribute( attrAtom );
        AttributeExpression targetExpr = new AttributeExpression( renRel, attr );
        targetExpr.setIsUpdateTarget(true);
        return targetExpr;
    }

    private void addValuePairs( UnOpChange updateOp, List updateTargets, List updateValues)
    {
        // The target and value lists must have the same length; pair i joins target i with value
        // i.
        assert( updateTargets.size() == updateValues.size() );
        int nbPairs = updateTargets.size();
        for( int i = 0; i < nbPairs; ++i ) {
            updateOp.addValuePair( (Expression)updateTargets.get(i),
                                   (Expression)updateValues.get(i) );
        }
    }

    /**
     * No operands give a DummyTable, one gives the operand itself, and more give a Join carrying
     * the predicates. In the first two cases non-empty predicates add a restrict on top. [t1] with
     * [p] gives restrict(t1, p); [t1, t2] with [p] gives join(t1, t2; p).
     */
    private Expression createJoin( List fromList, List predList )
    {
        Expression ret = null;
        Expression oper = null;
        switch( fromList.size() ) {
        case 0:
            oper = new DummyTable();
            break;
        case 1:
            oper = (Expression) fromList.get(0);
            break;
        default:
            break;
        }
        if( oper != null ) {
            if( predList != null && predList.size() > 0 ) {
                ret = new UnOpRestrict(oper, AlgebraTools.CreateList( predList) );
            } else {
                ret = oper;
            }
        } else {
            ret = new Join( fromList, AlgebraTools.CreateList( predList) );
        }
        return ret;
    }

    /** Add a new item to projection or sort-projection */
    public static RenameItem AddExpression(Expression inputExpr, Expression expr) throws XQueryException {
        // Adds expr to the project, or to the project under a sort, unless an identical item is
        // already there. A new item gets an id map item in the project's mapper. A reused item is
        // found through its map item, which takes expr's id name when it has none. Returns the
        // select item.
        UnOpProject targetProject = null;
        switch ( inputExpr.getExpressionKind() ) {
        case Expression.UN_OP_PROJECT:
            targetProject = (UnOpProject)inputExpr;
            break;
        case Expression.UN_OP_SORT:
            targetProject = (UnOpProject)((UnOpSort)inputExpr).getOperand();
            break;
        default:
            assert(false);
        }
        Mapper mapper = Expression.GetMapper(targetProject);
        Expression item = UnOpProject.IdenticalExpr(targetProject.getItemList(), expr);
        Expression ret = null;
        if( item == null ) {
            ret = targetProject.addItemForceRename(expr);
            mapper.createIdMapItem(ret);
        } else {
            List mapItemList = mapper.getMapItemList();
            MapItem mapItem = null;
            int l = mapItemList.size();
            // Linear search by identity of the related expression; the assert requires that every
            // select item has a map item.
            for(int i = 0; i < l && mapItem == null; i++) {
                mapItem = (MapItem) mapItemList.get(i);
                if ( mapItem.getRelatedExpression() != item ) {
                    mapItem = null;
                }
            }
            assert( mapItem != null ): "should have found corresponding mapItem";
            if( mapItem.getXIdQName() == null ) {
                mapItem.setXIdQName( expr.getOriginalIdQName().getLocalPart(), expr.getIdPart() );
                mapItem.getRelatedExpression().setOriginalIdQName( expr.getOriginalIdQName(), expr.getIdPart() );
            }
            ret = mapItem.getRelatedExpression();
        }
        return (RenameItem) ret;
    }

    private String getFirstSortGroup(FLWORExpr flwrExpr) {
        // Returns the group name of the first order spec whose variable is bound to the adaptor's
        // sortGroup call, which is that call's literal first argument. Returns null without an
        // order by or when no spec uses sortGroup. Each order spec must be a variable, as the cast
        // requires.
        OrderByClause orderByClause = flwrExpr.getOrderByClause();
        if ( orderByClause != null && !orderByClause.getOrderSpecList().isEmpty() ) {
            ExpressionIterator it = orderByClause.getOrderSpecList().iterator();
            while ( it.hasNext() ) {
                com.ellefen.xquery.expr.Expression specExpr = ((OrderSpec)it.next()).getExpression();
                com.ellefen.xquery.expr.Expression orderExpr = ((VarName)specExpr).getVariableDeclaration().getExpression();
                if ( orderExpr.getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL ) {
                    FunctionCall funcCall = (FunctionCall)orderExpr;
                    QName funcQName = funcCall.getName();
                    if ( funcQName.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")
                         && funcQName.getLocalPart().equals("sortGroup") ) {
                        return getLiteralStrChars(funcCall.getArguments().get(0));
                    }
                }
            }
        }
        return null;
    }

    /* Remove the predicates that are non local to the query from its join tree and return them */
    private List getNonLocalPredicates(Expression queryOper) throws XQueryException {
        // Walks from the block's project down through restricts to the join and removes the
        // predicates that refer to table instances not visible there; these tie the query to an
        // outer block. A merge gives an empty list.
        List removedPredicates = AlgebraTools.CreateList();
        if ( queryOper.getExpressionKind() == Expression.BIN_OP_MERGE ) {
            return removedPredicates;
        }
        Expression joinOper = ((UnOpProject)queryOper).getOperand();
        boolean joinFound = false;
        while ( !joinFound ) {
            switch ( joinOper.getExpressionKind() ) {
            case Expression.JOIN:
                getNonLocalPredicates( ((Join)joinOper).getPredicateList(), (Relation)joinOper, removedPredicates );
                joinFound = true;
                break;
            case Expression.UN_OP_RESTRICT:
                List predList = ((UnOpRestrict)joinOper).getParameterList();
                getNonLocalPredicates( predList, (Relation)joinOper, removedPredicates );
                if ( predList.isEmpty() ) {
                    Expression oper = ((UnOpRestrict)joinOper).getOperand();
                    // A restrict emptied this way is replaced by its operand in its father, and
                    // the walk continues from that operand.
                    joinOper.getFather().replaceChild( joinOper, oper);
                    joinOper = oper;
                } else {
                    joinOper = ((UnOpRestrict)joinOper).getOperand();
                }
                break;
            default:
                joinFound = true;
            }
        }
        return removedPredicates;
    }

    private void getNonLocalPredicates(List predicateList, Relation joinOper, List nonLocal) throws XQueryException {
        // BuildReferredAttributes fills in each predicate's referred table instances first. The
        // list is walked from the end, so removing entry i does not move entries still to be
        // checked.
        new BuildReferredAttributes().visitExprList( predicateList );
        Set tableInsts = joinOper.visibleTableInstances();
        for (int i = predicateList.size()-1; i >=0; i--) {
            Expression pred = (Expression) predicateList.get(i);
            Set preds = pred.getReferredTableInstances();
            if (preds!=null && !tableInsts.containsAll(preds)) {
                nonLocal.add( pred );
                predicateList.remove(i);
            }
        }
    }

    /**
     * Adds to the query's select list every attribute used by the removed predicates that belongs
     * to a locally visible table instance and is not selected yet, so the outer join can compare
     * it. Each gets the name ojPred, the variable index and a running number, plus a map item.
     * Returns the next number, so numbering continues across the queries of one createLOJ: index 3
     * with two attributes gives ojPred30 and ojPred31 and returns 2.
     */
    private int addLocalAttributes(Expression queryOper, List predicateList, Mapper mapper,
                                   int variableIndex, int attrNr) throws XQueryException {
        assert( queryOper.getExpressionKind() == Expression.UN_OP_PROJECT ||
                queryOper.getExpressionKind() == Expression.BIN_OP_MERGE);
        if ( predicateList != null ) {
            Set attrs = new HashSet();
            int p = predicateList.size();
            for ( int i = 0; i < p; i++) {
                Set predRefAttrs = ((Expression) predicateList.get(i)).getReferredAttributes();
                if ( predRefAttrs != null ) {
                    attrs.addAll( predRefAttrs );
                }
            }
            List projListItems = null;
            if ( queryOper.getExpressionKind() == Expression.UN_OP_PROJECT ) {
                projListItems = ((UnOpProject)queryOper).getItemList();
            }
            for ( final Iterator iter = attrs.iterator(); iter.hasNext(); ) {
                AttributeExpression attr = (AttributeExpression)iter.next();
                if ( ((Relation)queryOper).visibleTableInstances().contains(attr.getTableInstance()) &&
                     UnOpProject.IdenticalExpr(projListItems, attr) == null ) {
                    Expression addedItem = AddItem( queryOper, attr.cloneExpression());
                    addedItem.setOriginalQName( new QName("ojPred" + variableIndex + attrNr++) );
                    mapper.createMapItem( addedItem );
                }
            }
        }
        return attrNr;
    }

    private static Expression createUnion( List opers )
    {
        assert( opers != null && !opers.isEmpty() );
        Expression union = null;
        int listSize = opers.size();
        if( listSize == 1 ) {
            union = (Expression) opers.get(0);
        } else {
            union = new BinOpMerge( (Expression) opers.get(0), (Expression) opers.get(1) );
            for( int i=2; i<listSize; i++ )
                union = new BinOpMerge( union, (Expression) opers.get(i) );
        }
        return union;
    }

    /** Create left outer join combining non scalar query results */
    private void createLOJ( Expression returnOper, List lojQdbs, List lojQueries, int variableIndex )
        throws XQueryException {

        // Attaches the child queries to the parent by a left outer join with one union of all of
        // them. Every child query gets the same columns, a RAOJ column holding its block's
        // depth-first count marks its rows, and the join condition for child i is its correlation
        // predicates AND RAOJ equal to that count. The result is pushed.
        int qryNr = lojQueries.size();

        List sortQdbs = AlgebraTools.CreateList( qryNr );
        List queryOpers = AlgebraTools.CreateList( qryNr );
        List queryMappers = AlgebraTools.CreateList( qryNr );

        splitUpQueries( lojQueries, queryOpers, queryMappers, sortQdbs );

        Mapper returnMapper = Expression.GetMapper( returnOper );

        // For each query extract the predicates non local to the query (that are from nested iterations)
        // and call addLocalAttributes() that adds all local attributes that are used in these predicates in the
        // selection than can be done in the query.
        List nonLocLojPreds = AlgebraTools.CreateList( qryNr );
        int predQualifier = 0;
        // predQualifier carries the ojPred numbering from one query to the next.
        for ( int i = 0; i < qryNr; i++) {
            Expression queryOper = (Expression)queryOpers.get(i);
            List predicateList = getNonLocalPredicates( queryOper );
            nonLocLojPreds.add( predicateList );
            predQualifier = addLocalAttributes( queryOper, predicateList,
                                                (Mapper)queryMappers.get(i), variableIndex, predQualifier);
        }

        CombinedMapper lojMapper;
        // The combined mapper lines up the items of all child queries. reBuildSelectList then
        // inserts nulls and reorders each query so that position n means the same item in every
        // query of the union.
        lojMapper = new CombinedMapper( queryMappers, 6 );
        lojMapper.setGenerationContext( _generationContext);

        reBuildSelectList( lojMapper, queryOpers, queryMappers, sortQdbs );

        Expression lojUnion = createUnion(queryOpers);
        RenameRelation lojRel = new RenameRelation( lojUnion, _generationContext.getRelationName() );

        Expression raojAttr = null;
        // The queries and lojQdbs do not line up one to one. A query that starts a sort group
        // covers several blocks, so the index skips ahead by its mapper count minus one. With
        // blocks [G1, G2, G3, D], where G1 starts a three-block group, query 0 is G1, offset
        // becomes 2, and query 1 maps to block 3, which is D.
        int offset = 0;
        for ( int i = 0; i < qryNr; ++i ) {
            Qdb runQdb = ((Qdb)lojQdbs.get(i+offset));
            if ( runQdb.partOfSortGroup() == Qdb.SORTGROUP_START ) {
                offset += ((CombinedMapper)queryMappers.get(i)).getMapperList().size() - 1;
            }
            Expression queryOper = (Expression)queryOpers.get(i);
            // The first query defines the RAOJ column, named RAOJ plus the variable index (RAOJ7
            // for index 7), and registers it as the part attribute. Later queries add a literal
            // under the same name, so the union stays aligned.
            if (i > 0) {
                Expression itemValue = new RenameItem( new LitGeneric( runQdb.getDepthFirstCount() ), raojAttr.getName() );
                itemValue.copyQdbInfo(raojAttr);
                AddItemWithoutRename(queryOper, itemValue);
            } else {
                raojAttr = new RenameItem( new LitGeneric( runQdb.getDepthFirstCount() ), "RAOJ"+variableIndex );
                raojAttr.setOriginalQName(new QName("raoj_" + variableIndex));
                AddItemWithoutRename(queryOper, raojAttr);
                lojMapper.addPartAttribute( raojAttr );
            }
        }

        List sortSpecs = AlgebraTools.CreateList();
        // With more than one child query, the rows are sorted by RAOJ first and then by each
        // query's own sort specs.
        if ( ( qryNr  > 1 ) ) {
            sortSpecs.add(new SortSpecification(new AttributeExpression(null, raojAttr), 0 ));
        }

        for ( int i = 0; i < qryNr; ++i ) {
            // Create Outer Join predicate
            updateAttrList( (List)nonLocLojPreds.get(i), lojMapper,
                            (Mapper)queryMappers.get(i), lojRel );
            if ( sortQdbs.get(i) != null ) {
                sortSpecs.addAll( (List)sortQdbs.get(i) );
            }
        }

        List lojPred;

        // With several queries the condition is an OR over (query predicates AND RAOJ = count).
        // For counts 4 and 6 it reads (p1 AND RAOJ=4) OR (p2 AND RAOJ=6).
        if ( (qryNr  > 1) ) {
            Expression fullLojPred = null;
            // merge predicates into a single expression
            offset = 0;
            for (int i=0; i<qryNr; i++) {
                // Fix RAOJ in predicate of LOJ query
                Qdb runQdb = ((Qdb)lojQdbs.get(i+offset));
                if ( runQdb.partOfSortGroup() == Qdb.SORTGROUP_START ) {
                    offset += ((CombinedMapper)queryMappers.get(i)).getMapperList().size() - 1;
                }
                List predList = (List)nonLocLojPreds.get(i);
                predList.add( new BinOpCompare( Constants.EQ_COMPOP, new AttributeExpression( lojRel, raojAttr ), new LitGeneric( runQdb.getDepthFirstCount() ) ) );
                Expression predInst = AlgebraTools.createAndOfList( predList );
                fullLojPred = (fullLojPred != null) ?
                    new BinOpBoolean( Constants.OR, fullLojPred, predInst): predInst;
            }
            lojPred = AlgebraTools.CreateList( 1 );
            lojPred.add(fullLojPred);
        } else {
            // A single query needs no RAOJ test; without correlation predicates the condition is 1
            // = 1.
            lojPred = (List)nonLocLojPreds.get(0);
            if ( lojPred == null )
                lojPred = AlgebraTools.CreateList(1);
            if ( lojPred.isEmpty() )
                lojPred.add( new BinOpCompare( Constants.EQ_COMPOP, new LitGeneric(1),
                                               new  LitGeneric(1)));
        }

        // The final mapper puts the parent's mapper before the union's. The ojPred helper columns
        // are removed from it because they serve only the join condition.
        List lojMapperList = AlgebraTools.CreateList( 2 );
        lojMapperList.add( returnMapper );
        lojMapperList.add( lojMapper );
        lojMapper = new CombinedMapper( lojMapperList, 5 );
        lojMapper.setGenerationContext( _generationContext );
        List lojItems = lojMapper.getMapItemList();
        for ( int i = lojItems.size() - 1; i >= 0; i--) {
            MapItem item = (MapItem)lojItems.get(i);
            if( item.getXQName() != null && item.getXQName().startsWith("ojPred") ) {
                lojMapper.getMapItemList().remove(i);
            }
        }
        lojMapper.setPos();
        lojMapper.updatePartAttrPos( lojMapper.getMapperList() );
        // If the parent is already a sort, the outer join goes under it. Otherwise a new sort is
        // added only when there are sort specs, and without one the mapper goes on the parent
        // project itself.
        Expression placeToAddLOJ = returnOper;
        int lojOperKind = placeToAddLOJ.getExpressionKind();
        UnOpSort sort = null;
        if ( lojOperKind == 38 ) {
            sort = (UnOpSort)placeToAddLOJ;
            placeToAddLOJ = ((UnOpSort)placeToAddLOJ).getOperand();
            lojOperKind = placeToAddLOJ.getExpressionKind();
            sort.setMapper( lojMapper );
        } else {
            if( sortSpecs != null && !sortSpecs.isEmpty() ) {
                sort = new UnOpSort(returnOper, AlgebraTools.CreateList());
                sort.setMapper( lojMapper );
                returnOper = sort;
            } else {
                ((UnOpProject)returnOper).setMapper( lojMapper );
            }
        }

        // Below any sort there must be a project.
        assert( lojOperKind == 35): "Unexpected placeToAddLOJ" + placeToAddLOJ;

        // Rebuild project list, from new mapper
        UnOpProject returnProj = (UnOpProject)placeToAddLOJ;
        qryNr = lojItems.size();
        for ( int i = 0; i < qryNr; i++ ) {
            MapItem item = (MapItem)lojItems.get(i);
            if ( item.getFirstQuery() != 1 ) {
                Expression newItem = returnProj.insertItem( item.getListPos(),
                                                            new AttributeExpression( lojRel, item.getRelatedExpression() ) );
                item.setItemName( newItem.getName());
                item.setRelatedExpression(newItem);
            }
        }

        // Update sort spec attribute references and add them to sort operator.
        if( sortSpecs != null && !sortSpecs.isEmpty() ) {
            updateSortList( sortSpecs, lojMapper, (Mapper)lojMapperList.get(1) );
            sort.addSortSpecificationList( sortSpecs );
        }

        Expression oldJoinTree = ((UnOpProject)placeToAddLOJ).getOperand();
        int oldJoinTreeKind = oldJoinTree.getExpressionKind();
        Expression joinTreeParent = oldJoinTree.getFather();
        Expression joinTree = null;
        switch ( oldJoinTreeKind ) {
        case 16:
            // A join becomes an outer join of the plain join with the union. The original join
            // predicates go into a restrict above it, so they stay inner conditions.
            List joinPreds = ((Join)oldJoinTree).getPredicateList();
            Join actJoinTree = new Join( ((Join)oldJoinTree).getOperandList(), null );
            joinTree = new BinOpOuterJoin( actJoinTree, lojRel,
                                           0, lojPred );
            if( joinPreds != null && !joinPreds.isEmpty() ) {
                joinTree = new UnOpRestrict( joinTree, joinPreds );
            }
            break;
        case 37:
            // the outer join goes below a single restriction
            joinTreeParent = oldJoinTree;
            oldJoinTree = ((UnOpRestrict)oldJoinTree).getOperand();
            // fall through
        default:
            assert( lojPred != null && !lojPred.isEmpty() );
            joinTree = new BinOpOuterJoin( oldJoinTree, lojRel, 0, lojPred );
            break;
        }
        // The outer join replaces the old tree in its father, and SimplifyOuterJoinVisitor runs
        // from there. The new sort, or the original return operator, is pushed for the caller to
        // pop.
        joinTreeParent.replaceChild( oldJoinTree, joinTree );
        joinTreeParent.accept( new SimplifyOuterJoinVisitor() );

        _returnStack.push(returnOper);

    }

	//////////////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////////////

	// This member stores the translated results
	private UnsynchronizedStack _returnStack = null;


	//////////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////////
	//
	// Methods used to merge (sub)trees into one tree
	//

	/**
	 * Creates a Sorted Outer Union.
	 * In addition to the rebuilt select lists we add the system field which contains
	 * the query Number (1 .. nrOfQueries) and the level columns.
	 * @param nrOfQueries number of queries
	 * @param qdbList list which contains all the relevant Qdbs
	 * @param listPos position in the qdb list where to find the relevant qdb
	 * @param queryNr the queryNumber for the col names
	 * @param translatedQueries the translated queries to combine
	 */
	private void createSortedOuterUnion(int nrOfQueries, List qdbList, int listPos,
			int queryNr, List translatedQueries) throws XQueryException {

		_logger.log("GenerateAlgebraVisitor", "createSortedOuterUnion(..)", "Creating Sorted Outer Union query " + 
				queryNr + " nrOfQueries " + nrOfQueries);
		assert (nrOfQueries > 1);

		// Each query is split into select, mapper and sort parts. The combined mapper lines them
		// up, and NumberingSOU provides for each query the level numbers that createSortBy sorts
		// on.
		List selectLists = AlgebraTools.CreateList(nrOfQueries);
		List sortLists = AlgebraTools.CreateList(nrOfQueries);
		List map = AlgebraTools.CreateList(nrOfQueries);
		splitUpQueries(translatedQueries, selectLists, map, sortLists);
		CombinedMapper mapper = new CombinedMapper(map, 2);
		mapper.setGenerationContext(_generationContext);
		NumberingSOU numbering = new NumberingSOU(nrOfQueries, (Qdb)qdbList.get(listPos));

		//
		// Rebuild the select lists so that matching items are at the same positions
		//
		reBuildSelectList(mapper, selectLists, map, sortLists);
		Expression selectList = null;

		for(int q = 0 ; q < nrOfQueries ; q++) {
			selectList = (Expression) selectLists.get(q);
			// First create a new attribute which identifies the query ie.
			// RAU (= RA Unique. The rename number is 'i', i's of different queries can be different,
			// as the queries are combined via UNION'S)
			//
			if(q == 0) {
				// System Field:
				// QRY starts with 1
				RenameItem ri = new RenameItem (new LitGeneric(q + 1), "RAU" + queryNr + "QRY");
				// The mapper needs the original name before the rename item
				ri.setOriginalQName(new QName("rasou_" + queryNr));
				// Add it to the selectlist
				AddItemWithoutRename(selectList, ri);
				// Now create a new MapItem and add it to the mapper
				mapper.addPartAttribute(ri);
			} else {
				// System Field:
				// Here we take the name of the first query
				RenameItem ri = new RenameItem (
						new LitGeneric(q + 1),
						((MapItem)mapper.getMapItemList().get(mapper.getPartAttributeListPos())).getItemName());
				// The mapper needs the original name before the rename item
				ri.setOriginalQName(new QName(((MapItem)mapper.getMapItemList().get(mapper.getPartAttributeListPos())).getXQName()));
				AddItemWithoutRename(selectList, ri);
			}
			// get the relevant sorted outer union pseudo column numbers
			int []levelArray = numbering.getNumbersForQuery(q);

			// Only levelArray.length - 1 level columns are added. Query 0 names them RAU, the
			// query number, LEV and the level (RAU5LEV0 and RAU5LEV1 for query number 5) and
			// creates their map items. Later queries reuse the names found after the part
			// attribute in the mapper.
			for (int lev = 0 ; lev < levelArray.length - 1 ; lev++) {
				// Level .. add
				if(q == 0) {
					RenameItem ri = new RenameItem (
							new LitGeneric(levelArray[lev]),
							"RAU" + queryNr + "LEV" + Integer.toString(lev));
					// The mapper needs the original name before the rename item
					ri.setOriginalQName(new QName("rasou_" + queryNr + "_lev" + Integer.toString(lev)));
					AddItemWithoutRename(selectList, ri);
					mapper.createMapItem(ri);
				} else {
					// Here we take the name of the first query
					RenameItem ri = new RenameItem (
							new LitGeneric(levelArray[lev]),
							((MapItem)mapper.getMapItemList().get(mapper.getPartAttributeListPos() + lev + 1)).getItemName());
					// The mapper needs the original name before the rename item
					ri.setOriginalQName(new QName(((MapItem)mapper.getMapItemList().get(mapper.getPartAttributeListPos() + lev + 1)).getXQName()));
					AddItemWithoutRename(selectList, ri);
				}
			}
		}

		// Construct the union of all properly prepared selectLists
		Expression union = createUnion(selectLists);
		// The union is sorted by the numbering's sort specs and carries the combined mapper.
		Expression unOpSort = new UnOpSort(union, numbering.createSortBy(sortLists, mapper));
		((UnOpSort)unOpSort).setMapper(mapper);
		_returnStack.push(unOpSort);
	}

	/**
	 * Creates a Sort Group.
	 * In addition to the rebuilt select lists we add the system field which contains
	 * the query Number (1 .. nrOfQueries) and the numbering columns.
	 * @param queryNr the queryNumber for the col names
	 * @param translatedQueries the translated queries to combine
	 */
	private void createSortGroup(int queryNr, List translatedQueries)
	throws XQueryException {

		// A group always has at least two queries; createQuery's look-ahead ensures that.
		assert((translatedQueries != null) && (translatedQueries.size() > 1));

		int nrOfQueries = translatedQueries.size();
		_logger.log("GenerateAlgebraVisitor", "createSortGroup(..)", "Creating sortGroup query " + queryNr + ", " +
				"number of qdbs involved " + nrOfQueries);

		List selectLists = AlgebraTools.CreateList(nrOfQueries);
		List sortLists = AlgebraTools.CreateList(nrOfQueries);
		List mappers = AlgebraTools.CreateList(nrOfQueries);
		splitUpQueries(translatedQueries, selectLists, mappers, sortLists);
		CombinedMapper mapper = new CombinedMapper(mappers, 3);
		mapper.setGenerationContext(_generationContext);
		NumberingSortGroup numbering = new NumberingSortGroup(translatedQueries.size(), sortLists);

		//
		// Rebuild the select lists so that matching items are at the same positions
		//
		reBuildSelectList(mapper, selectLists, mappers, sortLists);
		Expression selectList = null;
		RenameItem riQueryId = null;			
		// Get the Original SortGroup Name from the first list entry
		List firstSortList = (List)sortLists.get(0);
		String originalSortGroupName = null;
		for (int i = 0, size = firstSortList.size(); i < size && originalSortGroupName == null; i++) {
			originalSortGroupName = ((SortSpecification)firstSortList.get(i)).getOriginalSortGroup();
		}
		originalSortGroupName = originalSortGroupName.toUpperCase();

		// Which numbering columns are needed
		int [] cols = numbering.needsNumbering();
		RenameItem ri = null;

		for(int q = 0 ; q < nrOfQueries ; q++) {
			selectList = (Expression) selectLists.get(q);
			// First create a new attribute which identifies the query
			//
			if(q == 0) {
				// System Field:
				// QRY starts with 1
				ri = new RenameItem(new LitGeneric(q + 1), "RA" + originalSortGroupName + "QRY");
				riQueryId = ri;

				// The mapper needs the original name before the rename item
				ri.setOriginalQName(new QName("rasrt_" + originalSortGroupName));

				// Add it to the selectlist
				AddItemWithoutRename(selectList, ri);
				// Now create a new MapItem and add it to the mapper
				mapper.addPartAttribute(ri);
			}else {
				// System Field:
				// Here we take the name of the first query
				ri = new RenameItem(
						new LitGeneric(q + 1), riQueryId.getName());	
				//Again in this case we set the original name for the mapper
				ri.setOriginalQName(riQueryId.getOriginalQName());
				AddItemWithoutRename(selectList, ri);
			}
			// get the numbers of this query for the sort group columns
			int []colQArray = numbering.getNumberForQuery(q);
			assert(cols.length == colQArray.length);

			int colNr = 0;
			for(int n = 0, len = cols.length ; n < len ; n++) {

				if(( cols[n] == 1)){				
					colNr++;	
					if(q == 0) {
						ri = new RenameItem (
								new LitGeneric(colQArray[n]),
								"RA" + queryNr + "NR" + colNr);
						//Again in this case also set original name so that it can be easily used in mapper
						ri.setOriginalQName(new QName("rasrt_" + queryNr + "_nr" + colNr));		
						AddItemWithoutRename(selectList, ri);
						mapper.createMapItem(ri);					

					}else {
						// Here we take the name of the first query
						MapItem item = (MapItem)mapper.getMapItemList().get(mapper.getPartAttributeListPos() + colNr );
						ri = new RenameItem (
								new LitGeneric(colQArray[n]),
								item.getItemName());
						//Again in this case also set original name so that it can be easily used in mapper
						ri.setOriginalQName(new QName(item.getXQName()));
						AddItemWithoutRename(selectList, ri);
					}						
				}
			}
		}	

		// Construct the union of all properly prepared selectLists
		Expression union = createUnion(selectLists);
		Expression unOpSort = new UnOpSort(union, numbering.createSortBy(sortLists, mapper ));
		((UnOpSort)unOpSort).removeDuplicateSortExpr();
		((UnOpSort)unOpSort).setMapper(mapper);
		_returnStack.push(unOpSort);
	}

	/**
	 * Split the lists (usually from the buffer) into select/sort/map lists
	 * @param translatedQueries
	 * @param selectLists
	 * @param map
	 * @param sortLists
	 * if the query contains a sort, we also add a corresponding entry to the sortLists
	 */
	private void splitUpQueries(List translatedQueries, List selectLists,
			List map, List sortLists) {

		Expression expr;

		// The three output lists grow in step, one entry per query. A query without a sort gets
		// null in sortLists.
		for (int i = 0, size = translatedQueries.size() ; i < size ; i++){
			expr = (Expression) translatedQueries.get(i);
			switch(expr.getExpressionKind()) {
				case Expression.UN_OP_PROJECT:
					// project: no sort parameters
					sortLists.add(null); // no sort for this UnProject
					selectLists.add(expr); // select parameters
					map.add(((UnOpProject)expr).getMapper());
					break;
				case Expression.UN_OP_SORT:
					// sort over a merge or a project
					UnOpSort unOpSort = (UnOpSort)expr;
					assert( (unOpSort.getOperand().getExpressionKind() == Expression.BIN_OP_MERGE) || 
							(unOpSort.getOperand().getExpressionKind() == Expression.UN_OP_PROJECT));
					sortLists.add(unOpSort.getParameterList()); // sort parameters
					selectLists.add(unOpSort.getOperand()); // select parameters
					map.add(Expression.GetMapper(unOpSort));
					break;
				default:
					assert(false) : "splitUpQueries: one of the input queries is not a UnOpSort or UnOpProject:" + expr;
			}
		}
	}

	/**
	 * This method inserts a null item at newPos such that the nth item in the select list
	 * corresponds to the nth item in the MapItemList
	 * @param expr
	 * @param newPos
	 * @param attr
	 * @param rename
	 * @return the inserted item
	 * @throws XQueryException
	 */
	private Expression insertNullItem(Expression expr, int newPos, MapItem attr, boolean rename) throws XQueryException {
		// Inserts a null literal named like the map item at newPos, so a query that lacks the item
		// still has a column there. With rename set the item goes through InsertItem and the map
		// item is moved to the inserted item. The XQuery and id names of the map item are copied
		// onto the null in both cases.
		Expression nullVal = null;
		LitNull nullLit = new LitNull();
		RenameItem renItem = new RenameItem(nullLit, attr.getItemName());
		if(rename) {			
			nullVal = InsertItem(expr, newPos, renItem);
			attr.setItemName(nullVal.getName());
			attr.setRelatedExpression(nullVal);
		}else {
			nullVal = renItem;
			InsertItemWithoutRename(expr, newPos, nullVal);
		}
		
		nullVal.setOriginalQName(
				attr.getXQName() == null ? null : new QName(attr.getXQName()),
				attr.getXQNamePart());
		nullVal.setOriginalIdQName(
				attr.getXIdQName() == null ? null : new QName(attr.getXIdQName()),
				attr.getIdPart());
		return nullVal;
	}

	// Rebuilds the select list of every query against the combined mapper;
	// each query is identified by one bit in the query bitmap
	private void reBuildSelectList(CombinedMapper mapper, List selectLists,
			List mappers, List sortLists) throws XQueryException {
		// Each query is identified by one bit of the map items' query bitmap: 1 for query 0, 2 for
		// query 1, 4 for query 2. Only query 0 inserts visible renamed nulls, and only the sort
		// lists of later queries are remapped.
		long queryNrBit = 1;
		for(int i = 0, size = selectLists.size() ; i < size ;  i++) {
			reBuildSelectList(queryNrBit, (Expression)selectLists.get(i), mapper, (Mapper)mappers.get(i),
					(0==i));
			if(i > 0) {
				// try to match up the sort items
				updateSortList((List)sortLists.get(i), mapper, (Mapper)mappers.get(i));
			}
			queryNrBit <<= 1;
		}

	}

	private void reBuildSelectList(long queryNrBit, Expression selectList, Mapper mapper, Mapper queryMapper, boolean visibleAttr)
	throws XQueryException {
		assert(mapper != null);
		assert(queryMapper != null);
		// Puts the select list of one query into the order of the combined mapper, inserting nulls
		// where the query lacks an item and moving items whose name differs, then gives each item
		// the combined name.
		List mapItemList = mapper.getMapItemList();
		List projectItems = null;

		// for a merge, all the projects are collected
		List projects = null;
		switch(selectList.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
			projects = ((BinOpMerge)selectList).getAllUnOpProjects();
			projectItems = ((UnOpProject)projects.get(0)).getParameterList();
			break;
		case Expression.UN_OP_PROJECT:
			projectItems = ((UnOpProject)selectList).getParameterList();
			break;
		default:
			break;
		}

		int moved = 0;
		for(int pos = 0 , size = mapItemList.size() ; pos < size ; pos++) {

			MapItem mapItem = (MapItem)mapItemList.get(pos);
			// Skip ...insert null value
			if((queryNrBit & mapItem.getQueryBitmap()) != queryNrBit) {
				insertNullItem(selectList, pos, mapItem, visibleAttr);
				continue;
			}

			Expression attr = (Expression) projectItems.get(pos);
			MapItem mapItemQuery = null;            
			// is this exactly the right attribute
			// if there is any discrepancy, look it up in queryMapper
			if(mapItem.getXQName() != null
					&& (attr.getOriginalQName() == null || !attr.getOriginalQName().getValueKey().equals(mapItem.getXQName()))) {
				mapItemQuery = queryMapper.findXQName(mapItem.getXQName(), mapItem.getXQNamePart());
				assert(mapItemQuery != null) : "Didn't find mapItem for " + mapItem.getXQName();
			} else if(mapItem.getXIdQName() != null
					&& (attr.getOriginalIdQName() == null|| !attr.getOriginalIdQName().getValueKey().equals(mapItem.getXIdQName()) || attr.getIdPart() != mapItem.getIdPart())) {
				mapItemQuery = queryMapper.findIdXQName(mapItem.getXIdQName(), mapItem.getIdPart());
				assert(mapItemQuery != null) : "Didn't find mapItem for " + mapItem.getXIdQName() + " " + mapItem.getIdPart();
			}

			if(mapItemQuery != null) {

				// We found an attribute: move it to the current position
				int insPos = (pos - moved) + mapItemQuery.getListPos();

				// We're dealing with two types of Project operators; UnOpProject and BinOpMerge with nested queries
				if(selectList.getExpressionKind() == Expression.BIN_OP_MERGE) {
					assert(projects != null);
					moveItemUnion(projects, insPos, pos);
				} else
					moveItemProject((UnOpProject)selectList, insPos, pos);

				// Now move the mapItemQuery in the query mapper list
				List mapList = queryMapper.getMapItemList();
				// The found map item moves to index moved of the query mapper and positions are
				// recomputed, which keeps the index arithmetic above valid for the next positions.
				mapList.remove(mapItemQuery.getListPos());
				mapList.add(moved, mapItemQuery);
				queryMapper.setPos();
				// now fix up attribute name
				attr = (Expression) projectItems.get(pos);
			}		
			moved++;

			// in this case we need to rename the attribute;
			if(attr.getName().equals(mapItem.getItemName()) == false) {
				RenameItem(selectList, pos, mapItem.getItemName());
			}
		}
	}

	/**
	 * Moves the item in every project of the merge and clears each project's mapper.
	 */
	private void moveItemUnion(List projects, int oldItemPos, int newItemPos) {
		UnOpProject initialitem = null;
		for (int i = 0; i< projects.size(); i++)
		{
			initialitem = (UnOpProject)projects.get(i);
			moveItemProject(initialitem, oldItemPos, newItemPos);
			initialitem.setMapper(null);
		}	
	}

	private void moveItemProject(UnOpProject project, int oldItemPos, int newItemPos) {

		List attrList = project.getItemList();
		Expression item = (Expression)attrList.get(oldItemPos);
		attrList.remove(oldItemPos);
		attrList.add(newItemPos, item);
	}

	/**
	 * For every map item of newMapper, finds its counterpart in oldMapper, and replaces both the
	 * related expression and its real expression in the predicates with an attribute of ranRel
	 * over the counterpart's expression. Null input does nothing.
	 */
	private void updateAttrList(List attrList, Mapper oldMapper, Mapper newMapper, RenameRelation ranRel) throws XQueryException {
		if(attrList == null) {
			return;
		}
		// For each item of the new mapper find the item in the old mapper
		// and replace the expressions in attrList accordingly
		List newMapItemList = newMapper.getMapItemList();
		//Need to create a HashMap for the attributes.
		Map attrMap = new HashMap();
		for(int i = 0, size2 = newMapItemList.size() ; i < size2 ; i++) {
			MapItem olditem = (MapItem)newMapItemList.get(i);
			MapItem oldMapItem = oldMapper.findMapItem(olditem);
			assert(oldMapItem != null);
			attrMap.put(olditem.getRelatedExpression(), new AttributeExpression(ranRel, oldMapItem.getRelatedExpression()));
			attrMap.put(UnOpProject.GetRealExpression(olditem.getRelatedExpression()), new AttributeExpression(ranRel, oldMapItem.getRelatedExpression()));
		}

		TopDownReplacer replacer = new TopDownReplacer(attrMap);
		Iterator attrs = attrList.iterator();
		while (attrs.hasNext()) {
			Expression attr = (Expression) attrs.next();
			attr.accept(replacer);
		}
	}

	/**
	 * Redirects each sort spec from an item of the query's own mapper (newMapper, read into
	 * oldMapItemList) to the matching item of the combined mapper (oldMapper). Every sort
	 * expression must be found; null does nothing.
	 */
	private void updateSortList(List sortList, Mapper oldMapper, Mapper newMapper) {

		if(sortList == null) {
			return;
		}
		List oldMapItemList = newMapper.getMapItemList();
		Iterator i = sortList.iterator();
		Expression sortExpr = null;
		while(i.hasNext()) {

			SortSpecification sortSpec = (SortSpecification) i.next();
			sortExpr = ((AttributeExpression)sortSpec.getSortExpression()).getUnderlyingExpr();
			// Find the sort expression in the query mapper
			boolean found = false;
			for(int j = 0, size = oldMapItemList.size() ; !found && j < size ; j++) {
				MapItem oldMapItem = (MapItem)oldMapItemList.get(j);
				if(oldMapItem.getRelatedExpression().equals(sortExpr)) {
					found = true;
					MapItem newMapItem = oldMapper.findMapItem(oldMapItem);
					// This shouldn't happen
					assert(newMapItem != null);
					// Use the remapping
					((AttributeExpression)sortSpec.getSortExpression()).setUnderlyingExpr(
							newMapItem.getRelatedExpression());
				}
			}

			assert(found == true);
		}
	}

	protected  Expression translate(com.ellefen.xquery.expr.Expression expression)
	throws XQueryException {
		expression.accept(this);
		Expression res = (Expression)_returnStack.pop();
		res.setXExpression(expression);
		return res;
	}

	/**
	 * Visiting an ExpressionList pushes a java List (see visit(ExpressionList)), so the pop is
	 * cast to List. Null input gives null.
	 */
	private List translate(ExpressionList expressionList) throws XQueryException {
		List res = null;

		if (expressionList != null) {
			expressionList.accept(this);
			res = (List) _returnStack.pop();
		}

		return res;
	}

	/**
	 * Translates the list element by element without visiting the list node itself.
	 */
	private List translateAndAtomize(ExpressionList expressionList) throws XQueryException {
		List res = AlgebraTools.CreateList(expressionList.size());
		for (int i = 0, size = expressionList.size(); i < size ; i++) {
			res.add(translate(expressionList.get(i)));
		}
		return res;
	}

	private List translate(List expressionList) throws XQueryException {
		List res = AlgebraTools.CreateList(expressionList.size());
		for (int i = 0, size = expressionList.size(); i < size ; i++) {
			res.add(translate((com.ellefen.xquery.expr.Expression) expressionList.get(i)));
		}
		return res;
	}

	public void visit( AndExpr andExpr ) throws XQueryException {
		Expression expr1 = translate(andExpr.getLeftHandSide());
		Expression expr2 = translate(andExpr.getRightHandSide());
		// 0 selects AND in createBinOpBoolean; OR below passes 1.
		_returnStack.push(createBinOpBoolean(0, expr1, expr2));
	}
	
	public void visit( OrExpr orExpr ) throws XQueryException {
		Expression expr1 = translate(orExpr.getLeftHandSide());
		Expression expr2 = translate(orExpr.getRightHandSide());
		_returnStack.push(createBinOpBoolean(1, expr1, expr2));
	}

	// operator: 0 = AND, 1 = OR
	private static Expression createBinOpBoolean(int operator, 
			Expression leftOperand, Expression rightOperand) throws XQueryException {
		// Folds boolean literals. AND with false gives false and OR with true gives true;
		// otherwise the other operand is returned. AND(true, x) gives x, and with two literals
		// where the first does not decide, the second is returned. Only when both operands are
		// non-literal is a BinOpBoolean built, and both are made boolean first.
		LitBoolean litBoolExpr = null;
		LitBoolean litBoolExpr2 = null;
		Expression nonLiteralExpr = null;
		Expression nonLiteralExpr2 = null;
		
		if (leftOperand.getExpressionKind() == Expression.LIT_BOOLEAN) {
			litBoolExpr = (LitBoolean)leftOperand;
			if (rightOperand.getExpressionKind() == Expression.LIT_BOOLEAN) {
				litBoolExpr2 = (LitBoolean)rightOperand;
			} else {
				nonLiteralExpr = rightOperand;
			}
		} else {
			// With a non-literal left and a literal right, the literal moves into litBoolExpr so
			// that the folding below treats both orders alike.
			nonLiteralExpr = leftOperand;
			if (rightOperand.getExpressionKind() == Expression.LIT_BOOLEAN) {
				litBoolExpr = (LitBoolean)rightOperand;
			} else {
				nonLiteralExpr2 = rightOperand;
			}
		}

		Expression expression;
		if (litBoolExpr != null) {
			if (operator == 0 && litBoolExpr.getValue() == false) {
				expression = litBoolExpr;
			} else if (operator == 1 && litBoolExpr.getValue() == true) {
				expression = litBoolExpr;
			} else {
				if (litBoolExpr2 != null) {
					expression = litBoolExpr2;
				} else {
					expression = nonLiteralExpr;
				}
			}
		} else {
			Expression e1 = checkBooleanExpression(nonLiteralExpr);
			Expression e2 = checkBooleanExpression(nonLiteralExpr2);
			expression = new BinOpBoolean(operator, e1, e2);
		}
		return expression;
	}

	/**
	 * Creates the UnOpNot Expression.  Performs the following optimizations
	 * <UL>
	 * <LI>NOT(TRUE) => FALSE
	 * <LI>NOT(FALSE) => TRUE
	 * <LI>NOT(B1 AND B2) => NOT(B1) OR NOT(B2)
	 * <LI>NOT(B1 OR B2) => NOT(B1) AND NOT(B2)
	 * <LI>NOT(EXISTS(B1)) => NOT EXISTS(B1)
	 * <LI>NOT(B1 IS NULL) => B1 IS NOT NULL
	 * </UL>
	 * @param expr
	 * @return the negated expression
	 * @throws XQueryException
	 */
	public static Expression createUnOpNot(Expression expr) throws XQueryException {
		// Applies De Morgan recursively to AND and OR. EXISTS, IS NULL and boolean literals are
		// flipped in place on the passed node instead of being wrapped, so callers that still need
		// the original must pass a clone, as getNotNullPred does.
		Expression expression = null;
		switch(expr.getExpressionKind()) {
		case Expression.BIN_OP_BOOLEAN:
		{
			BinOpBoolean binOpExpr = (BinOpBoolean)expr;
			Expression expression1 = createUnOpNot(binOpExpr.getLeftOperand());
			Expression expression2 = createUnOpNot(binOpExpr.getRightOperand());
			int operator = binOpExpr.getOperator();
			switch(operator) {
				case 0:
				{
					//OR
					expression = createBinOpBoolean(1, expression1, expression2);
					break;
				}
				case 1:
				{
					//AND
					expression = createBinOpBoolean(0, expression1, expression2);
					break;
				}
			}
			break;
		}
		case Expression.UN_OP_EXISTS:
		{
			//not(exists) | unopexists -> sql (not(unopexists))
			UnOpExists unOpExists = (UnOpExists)expr;
			unOpExists.setNot(!unOpExists.getNot());
			expression = expr;
			break;
		}
		case Expression.UN_OP_IS_NULL:
		{
			//not(is null) | uopisnull -> sql (not(unopisnull))
			UnOpIsNull unOpIsNull = (UnOpIsNull)expr;
			unOpIsNull.setNot(!unOpIsNull.getNot());
			expression = expr;
			break;
		}
		case Expression.LIT_BOOLEAN:
		{
			//not(true | false) -> litboolean(reverse)
			boolean val = ((LitBoolean)expr).getValue();
			((LitBoolean)expr).setValue(!val);
			expression = expr;
			break;
		}
		default:
			Expression tempExpr = checkBooleanExpression(expr);
			expression = new UnOpNot(tempExpr);
			break;
		}
		return expression;
	}

	/**
	 * Makes sure the expression is a boolean expression. If the argument is not
	 * a boolean expression, it will add an equality check to false.
	 * @param expression
	 * @return the boolean expression
	 */
	private static Expression checkBooleanExpression(Expression expression) throws XQueryException {
		// Returns boolean expressions unchanged and turns others into boolean form.
		boolean isBooleanExpression = Expression.IsBooleanExpression(expression);
		
		Expression booleanExpression = expression;

		if (isBooleanExpression == false) {
			switch(expression.getExpressionKind()) {
			// If we're casting back to a boolean, then just take the argument
			case Expression.XF_CAST:
				// A cast to BOOLEAN of a boolean expression is dropped and its operand returned.
				XfCast xfCast = (XfCast) expression;
				if (xfCast.getTargetType().getCode() == java.sql.Types.BOOLEAN &&
						Expression.IsBooleanExpression(xfCast.getExpression())) {
					return xfCast.getExpression();
				} else {
					// Otherwise the cast is marked as a cast to boolean. When its operand contains
					// an xmlquery call it is first wrapped in a cast to BIT, and that outer cast
					// is marked and returned.
					if (AlgebraTools.hasXMLQuery(xfCast.getExpression())) {
						// Wrap the cast in a cast to BIT
						xfCast = new XfCast(xfCast, new JdbcType(Types.BIT));
						expression = xfCast;
					}
					xfCast.setCastToBooleanExpression(true);
					return expression;
				}
			case Expression.DF_XMLQUERY:
				assert(false);
				break;
			}
			// create = to false clause.. i.e. (false = $x)
			booleanExpression = new BinOpCompare(Constants.NEQ_COMPOP,
					expression, new LitBoolean(false));
		}

		return booleanExpression;
	}

	public static Expression castBooleanExprToBooleanVal(Expression expression) {
		// Only boolean expressions are accepted; the cast takes over their Qdb information.
		assert(Expression.IsBooleanExpression(expression));
		Expression xCast = new XfCast(expression, new JdbcType(java.sql.Types.BOOLEAN));
		xCast.copyQdbInfo(expression);
		return xCast;
	}



    /**
     * Compares two key tuples of equal length; an empty tuple raises EX0067. Operator 0 ANDs one
     * equality per key. Operators 1 and 4 build an ordered comparison. When the second tuple has a
     * table instance, as visitFcExtKeyVal produces for temp tables, the comparison is added to
     * that relation's inner join or restrict and the result becomes EXISTS over its project.
     */
    public Expression createTupleComparison(TupleExpression qtuple1, TupleExpression qtuple2, int operator) throws XQueryException {
        Expression result = null;

        List keys1 = qtuple1.getKeyList();
        List keys2 = qtuple2.getKeyList();
        assert (keys1.size() == keys2.size());

        // Only fake key tuples can hold nullable keys; for real keys no null handling is added.
        boolean fakeKeyTuple = qtuple1.isFakeKeyTuple();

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
                        BinOpBoolean isNullOp = new BinOpBoolean(Constants.AND,
                                                                 new UnOpIsNull(key1.cloneExpression()),
                                                                 new UnOpIsNull(key2.cloneExpression()));
                        compareOp = new BinOpBoolean(Constants.OR, compareOp, isNullOp);
                    }

                    if (i == 0)
                        result = compareOp;
                    else
                        result = new BinOpBoolean(Constants.AND, result, compareOp);
                }
                if (qtuple2.getTableInstance() != null) {
                    UnOpProject tableProject = (UnOpProject)qtuple2.getTableInstance().getOperand();
                    Expression in = tableProject.getOperand();
                    switch (in.getExpressionKind()) {
                    case Expression.JOIN:
                        ((Join)in).addPredicate(result);
                        break;
                    case Expression.UN_OP_RESTRICT:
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
                boolean emptyIsLeast = _session.metadata.emptyIsLeast();

                // lexicographic comparison: strict comparison on a key with all preceding keys equal,
                // built from the last key backwards
                int n = keys1.size();

                // Built from the last key backwards. For keys (a, b), i=1 gives b op b', then i=0
                // gives (a op a') OR ((a = a') AND (b op b')).
                for (int i = n - 1; i >= 0; i--) {
                    Expression key1 = (Expression)keys1.get(i);
                    Expression key2 = (Expression)keys2.get(i);

                    boolean isNullable = false;
                    if (fakeKeyTuple)
                        isNullable = isNullableFakeKeyExpression(key1);

                    BinaryAtomicOp compareOp = new BinOpCompare(operator, key1, key2);

                    if (isNullable) {
                        BinOpBoolean isNullOp = null;

                        // For nullable fake keys, null takes one end of the order according to the
                        // metadata's emptyIsLeast. One branch accepts key1 null with key2 not
                        // null; the other accepts key1 not null with key2 null.
                        if ((operator == 4 && emptyIsLeast) ||
                            (operator == 1 && !emptyIsLeast)) {
                            isNullOp = new BinOpBoolean(Constants.AND,
                                                        new UnOpIsNull(key1.cloneExpression()),
                                                        new UnOpIsNull(key2.cloneExpression(), true));
                        } else {
                            assert((operator == 4 && !emptyIsLeast) ||
                                   (operator == 1 && emptyIsLeast));
                            isNullOp = new BinOpBoolean(Constants.AND,
                                                        new UnOpIsNull(key1.cloneExpression(), true),
                                                        new UnOpIsNull(key2.cloneExpression()));
                        }
                        compareOp = new BinOpBoolean(Constants.OR, compareOp, isNullOp);
                    }

                    if (i == n - 1) {
                        result = compareOp;
                    } else {
                        int nextOperator = 0;
                        BinaryAtomicOp equalOp = new BinOpCompare(nextOperator, key1.cloneExpression(),
                                                                  key2.cloneExpression());

                        // The equality on earlier keys also accepts both sides null, in step with
                        // the null handling of the strict comparison.
                        if (isNullable) {
                            BinOpBoolean isNullNullOp = new BinOpBoolean(Constants.AND,
                                                                         new UnOpIsNull(key1.cloneExpression()),
                                                                         new UnOpIsNull(key2.cloneExpression()));
                            equalOp = new BinOpBoolean(Constants.OR, equalOp, isNullNullOp);
                        }

                        BinOpBoolean innerResult = new BinOpBoolean(Constants.AND, equalOp, result);
                        result = new BinOpBoolean(Constants.OR, compareOp, innerResult);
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
     * An AND or OR tree becomes CASE WHEN expression THEN true ELSE false, so it can serve as a
     * value; other kinds pass through.
     */
    public static Expression ApplyFnBooleanIfBinOpBoolean(Expression expression) throws XQueryException {

        assert (expression != null);

        Expression result = expression;

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_BOOLEAN:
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
     * AND and OR trees become a CASE; any other boolean expression becomes a cast to BOOLEAN.
     */
    public static Expression CreateBooleanValue(Expression expression) throws XQueryException {
        assert (Expression.IsBooleanExpression(expression));

        Expression result = null;

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_BOOLEAN:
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

        // Key tuples, such as two keyVal results, are compared column by column by
        // createTupleComparison.
        if (opLHS.getExpressionKind() == Expression.TUPLE_EXPRESSION) {
            assert (opRHS.getExpressionKind() == Expression.TUPLE_EXPRESSION);
            bbop = createTupleComparison((TupleExpression)opLHS, (TupleExpression)opRHS, operator);
        } else {
            // A boolean expression on either side is cast to BOOLEAN so it can be compared as a
            // value.
            if (Expression.IsBooleanExpression(opLHS))
                opLHS = new XfCast(opLHS, new JdbcType(Types.BOOLEAN));

            if (Expression.IsBooleanExpression(opRHS))
                opRHS = new XfCast(opRHS, new JdbcType(Types.BOOLEAN));

            bbop = new BinOpCompare(operator, opLHS, opRHS);
        }

        // Push new relational expression on stack
        _returnStack.push(bbop);
    }

    public void visit(IfExpr xExpression) throws XQueryException {
        Expression condition = null;

        // IF
        condition = translate(xExpression.getIfExpression());
        // The condition must be boolean, while the branches must be values, so boolean branches
        // are cast.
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
     * A key counts as nullable unless it refers to a non-nullable table column, to a temp-table
     * column other than 1, or to temp-table column 1 with quantifier 0 or 2.
     */
    private boolean isNullableFakeKeyExpression(Expression key) throws XQueryException {
        boolean result = true;

        if (result) {
            if (key.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
                Expression expr = ((AttributeExpression)key).getUnderlyingExpr();

                if (expr != null) {
                    switch (expr.getExpressionKind()) {
                    case Expression.ATTRIBUTE:
                        {
                            if (!((Attribute)expr).getAttributeMetaData().getType().getNullable()) {
                                result = false;
                            }
                        }
                        break;
                    case Expression.TEMP_TABLE_ATTRIBUTE:
                        {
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
     * Translates a sequence into a union of one-column selects. An empty sequence becomes a null
     * literal, and single-item sequences are excluded by the assert.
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
                    // A non-relation item becomes SELECT item FROM a dummy table, with a not-null
                    // predicate so that a null value gives no row.
                    relationExpressions =
                            new UnOpProject(new DummyTable(), relationExpressions, _generationContext);

                    addNotNullPredicate((UnOpProject)relationExpressions);
                }

                // we expect only one column per sequence item
                assert (((UnOpProject)relationExpressions).getItemList().size() == 1) : "Cannot union sequence items with more then one column";

                // Items are chained left-deep: (a, b, c) becomes Merge(Merge(a, b), c).
                if (result != null)
                    result = new BinOpMerge(result, relationExpressions);
                else
                    result = relationExpressions;
            }

            // The cast relies on at least two items; the names of every branch are aligned to the
            // first.
            checkNamesUnion((BinOpMerge)result);

            // When the profile does not allow union subqueries, the union is wrapped in a renamed
            // relation and its first column is selected from it.
            if (!_session.sqlProfile.getBoolean(SqlProfile.OPTIONS.SUPPORTS_UNION_SUBQUERIES)) {
                // wrap the union in a renamed relation and project its first item
                Expression attr = (Expression)((UnOpProject)((BinOpMerge)result).getAllUnOpProjects().get(0))
                                  .getItemList().get(0);
                RenameRelation bis = new RenameRelation(result, _generationContext.getRelationName());
                result = new UnOpProject(bis, new AttributeExpression(bis, attr), _generationContext);
            }
        }

        _returnStack.push(result);
    }

    public void visit(ExpressionList xExpression) throws XQueryException {
        // Pushes a java List rather than an Expression, and translate(ExpressionList) pops it as
        // such.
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
     * Moves inherited order-by entries into the select. Any sort expression except an attribute
     * reference with no table instance is found in the select list by name or added to it, newly
     * added items are also appended to list, and the sort spec is changed to refer to the select
     * item.
     */
    private void updateOrderByClause(List expressionList, UnOpProject unOpProject, List list) throws XQueryException {
        int size = expressionList.size();
        for (int index = 0; index < size; index++) {
            SortSpecification sortSpec = (SortSpecification)expressionList.get(index);
            Expression expr = sortSpec.getSortExpression();
            if (expr.getExpressionKind() != Expression.ATTRIBUTE_EXPRESSION ||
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
        // Matches by id name and id part first, then by XQuery name and part; returns the first
        // item that matches or null.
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
     * Translates each order spec, whose expression must be a variable, into sort specs. A key
     * tuple gives one spec per key, and each key takes the tuple's name with its part index.
     * Returns null when nothing results.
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
            assert (xOrderspec.getExpression().getExpressionKind() == com.ellefen.xquery.expr.Expression.VAR_NAME) :
                "illegalExpression(xOrderSpec)";

            Expression sortExpr = translate(xOrderspec.getExpression());
            int iOrder = HelperConstants.TranslateOrderByOrder(xOrderspec.getOrder());
            int emptyIsLeast = HelperConstants.TranslateOrderByEmptyPos(xOrderspec.getEmptyOrder());

            // Sort-group items are named after the group plus a running number that is unique
            // within this order by: group g gives g_0, g_1.
            if (sortExpr.getOriginalSortGroup() != null)
                // make the name unique within the sort group
                sortExpr.setOriginalQName(new QName(sortExpr.getOriginalSortGroup() + "_" + j++));

            if (sortExpr.getExpressionKind() == Expression.TUPLE_EXPRESSION) {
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
                if (sortExpression.getOriginalQName() != null)
                    sortExpression.setOriginalQName(new QName(sortExpression.getOriginalQName().getLocalPart()),
                                                    sortExpression.getOriginalQNamePart());
                expression = unOpProject.addItemForceRename(sortExpression);
            }
            // Key items carry an id name and are recorded as keys elsewhere, so only non-key items
            // go into the order-by entries.
            if (!list.contains(expression) && expression.getOriginalIdQName() == null)
                list.add(expression);

            sortExpression = new AttributeExpression(null, expression);
            sortExpression.copyQdbInfo(expression);
        } else {
            if (Expression.IsBooleanExpression(sortExpression))
                sortExpression = castBooleanExprToBooleanVal(sortExpression);
        }

        SortSpecification sortSpec = new SortSpecification(sortExpression, order,
                emptyIsLeast);
        sortSpec.copyQdbInfo(sortExpression);
        sortSpecList.add(sortSpec);
    }

    /**
     * Translates some $v in ... satisfies p into EXISTS (SELECT 1 FROM bindings WHERE p), in its
     * own variable scope. Every-quantifiers must already be normalized away.
     */
    public void visit(QuantifiedExpr xExpression) throws XQueryException {
        _logger.log("GenerateAlgebraVisitor", "visit(QuantifiedExpr xExpr)",
                    "Translating quantified-expr ... ");
        assert (xExpression.getType() == QuantifiedExpr.SOME) :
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
            // The satisfies expression is split at AND so that each conjunct becomes a separate
            // predicate that checkRestrictList can simplify.
            DecomposePredicate(xExpression.getSatisfiesExpression(), xtemp);
            List xOperandList = xtemp;

            List relationList = translate(xOperandList);

            allExpressions.addAll(relationList);
        }

        checkRestrictList(allExpressions);

        Expression joinExpr = createJoin(loopExpressionList, allExpressions);

        UnOpProject unOpProject = new UnOpProject(joinExpr, new LitGeneric(1), _generationContext);
        Expression unOpExists = new UnOpExists(unOpProject, false);

        _returnStack.push(unOpExists);

        // restore the previous variable table
        _variableTable = _variableTable.getDefaultVariableTable();
        _logger.log("GenerateAlgebraVisitor", "visit(QuantifiedExpr xExpr)",
                    "Translating quantified-expr ended.");
    }

    public void visit(Literal xExpression) throws XQueryException {
        Expression expression = null;
        // Each XQuery literal type maps to a LitGeneric type code; any other literal type raises
        // EX0006.
        switch (xExpression.getType()) {
        case Literal.DECIMAL:
            expression = new LitGeneric(xExpression.getCharacters(), 2);
            break;
        case Literal.DOUBLE:
            expression = new LitGeneric(xExpression.getCharacters(), 3);
            break;
        case Literal.INTEGER:
            expression = new LitGeneric(xExpression.getCharacters(), 1);
            break;
        case Literal.STRING:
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

        subExpression.setXExpression(xExpression);

        _returnStack.push(subExpression);
    }

    /**
     * Visits each binding in order; relations go to loopExpressionList and predicates to
     * allExpressions. Returns the relation list it was given.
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
     * Adds the keys of every relation except dummy tables to the project and returns the key items
     * in relation order. The project must already have its mapper.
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
            case Expression.DUMMY_TABLE:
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



    /**
     * Adds keys only for relations that are renamed temp tables with an unbounded quantifier or a
     * batch-iteration variable, or projects over a restrict over a renamed temp table. The list is
     * walked from the end and keys are inserted at index 0, so they come out in relation order.
     */
    private List addKeysToLeafQdb(List relationList, UnOpProject projectXE) throws XQueryException {

        // -----------------------------------------------------
        // Add keys to UnOpProject for leaf QDB tree
        // -----------------------------------------------------
        List keyList = AlgebraTools.CreateList();
        Mapper mapper = projectXE.getMapper();
        assert mapper != null : "Cannot add keys to UnOpProject without a Mapper";
        boolean bRenameFound = false;

        for (int i = relationList.size() - 1; i >= 0; i--) {
            Expression re = (Expression) relationList.get(i);
            RenameRelation rr;

            switch (re.getExpressionKind()) {
                case Expression.DUMMY_TABLE:
                    break;
                default:
                    rr = (RenameRelation) re;
                    Expression expr = rr.getOperand();

                    switch (expr.getExpressionKind()) {
                        case Expression.TEMP_TABLE:
                            bRenameFound = Quantifier.unbounded(((TempTable) expr).getExternalVariable().getXQuantifier())
                                    || ((TempTable) expr).getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BATCH_ITERATION;
                            break;
                        case Expression.UN_OP_PROJECT:
                            expr = ((UnaryAlgebra) expr).getOperand();
                            if (expr.getExpressionKind() == Expression.UN_OP_RESTRICT) {
                                expr = ((UnaryAlgebra) expr).getOperand();
                                if (expr.getExpressionKind() == Expression.RENAME_RELATION
                                        && ((UnaryAlgebra) expr).getOperand().getExpressionKind() == Expression.TEMP_TABLE) {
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

    /**
     * Takes the relation's keys from _akv. Each key reuses an identical select item unless that
     * item was created for a sort group, and otherwise gets a new item. Key i takes the relation's
     * XQuery name with part i as id name, on the item and on its operand. Without keys, EX0066
     * reports line, column and table name, except under rewrite 3. The keys are registered in the
     * mapper as the relation's identifier.
     */
    private List addKeyToUnOpProject(Expression re, UnOpProject projectXE, Mapper mapper) throws XQueryException {
        List keyList = AlgebraTools.CreateList(_akv.getKeys((RenameRelation) re));
        
        int nKeys = keyList.size();
        for (int i = 0; i < nKeys; i++) {
            Expression k = (Expression) keyList.get(i);
            Expression ri = null;
            
            if (k.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
                ri = UnOpProject.IdenticalExpr(projectXE.getItemList(), k);
                //if key exists in the projectXE element list but is sort group generated 
                if (ri != null && ri.getOriginalSortGroup() != null)
                    ri = null; 
            }
            
            if (ri == null)
                ri = projectXE.addItemForceRename(k);
         
            keyList.set(i, ri);
            ri.setOriginalIdQName(re.getOriginalQName(), i);
            ((RenameItem) ri).getOperand().setOriginalIdQName(re.getOriginalQName(), i);
        }

        // --------------------------------------------------
        // Throw error if we did not find a key for this table
        // --------------------------------------------------
        if (keyList.isEmpty() && _flworInfo.getRewrite() != 3) {
            // -1 stands for line and column when the relation has no source XQuery node.
            int lineNo = re.getXExpression() == null ? -1 : re.getXExpression().getLineNumber();
            int columnNo = re.getXExpression() == null ? -1 : re.getXExpression().getColumnNumber();
            String tableName = (((RenameRelation) re).getOperand().getExpressionKind() == Expression.TABLE)
                    ? ((Table) ((RenameRelation) re).getOperand()).getTableNameErrorLogging() : "";
            throw new XQueryException("EX0066", ExtractorMessage.Messages, new Object[] {
                    new Integer(lineNo), new Integer(columnNo), tableName });
        }

        mapper.addIdentifier(re.getOriginalQName(), keyList, _akv.addedFakeKey());
        return keyList;
    }

    /**
     * Simplifies a predicate list from the end. A true literal is dropped, while a false literal
     * replaces the whole list with its boolean form because no row can pass. Every other predicate
     * is made boolean in place.
     */
    private void checkRestrictList(List predicateList) throws XQueryException {
        Expression expression = null;
        for (int i = predicateList.size() - 1; i >= 0; i--) {
            expression = (Expression) predicateList.get(i);
            switch (expression.getExpressionKind()) {
                case Expression.LIT_BOOLEAN:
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

        // A FLWOR nested in an expression gets its own variable scope and runs with _bQDBFlwor
        // cleared, so none of the block-level handling applies to it.
        VariableTable savedVariableTable = _variableTable;
        _variableTable = new VariableTable(savedVariableTable, _flworInfo);

        boolean qdbFlworSave = _bQDBFlwor;
        _bQDBFlwor = false;

        visitFLWORExpr(xExpr, -1);

        Expression pTop = getAlgebraTree();
        // SELECT x.a FROM (SELECT DISTINCT ...) x with one item that refers to x collapses to the
        // inner distinct project.
        if (pTop.getExpressionKind() == Expression.UN_OP_PROJECT && ((UnOpProject) pTop).getItemList().size() == 1
                && ((UnOpProject) pTop).getOperand().getExpressionKind() == Expression.RENAME_RELATION) {
            Expression pExpr = ((UnOpProject) pTop).getItem(0).getOperand();
            Expression pChild = ((RenameRelation) ((UnOpProject) pTop).getOperand()).getOperand();
            if (pExpr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION
                    && ((AttributeExpression) pExpr).getTableInstance() == ((UnOpProject) pTop).getOperand()
                    && pChild.getExpressionKind() == Expression.UN_OP_PROJECT && ((UnOpProject) pChild).getDistinct()) {
                pTop = pChild;
            }
        }
        _returnStack.push(pTop);
        _bQDBFlwor = qdbFlworSave;
        _variableTable = _variableTable.getDefaultVariableTable();
        _logger.log("GenerateAlgebraVisitor", "visit(FLWORExpr xExpr)", "Translating nested-flwor ended.");
    }

    /**
     * Translates one FLWOR into a project over the join of its bindings, optionally under a sort.
     * At block level the rewrite decides whether operands, predicates, select items and order-by
     * entries are shared through _flworInfo; keys and a mapper are added, and subqueries over
     * bounded temp tables are moved into the FROM. Pushes the result.
     */
    private void visitFLWORExpr(FLWORExpr xEFlwor, int nodeid) throws XQueryException {
        // Nested FLWORs always use rewrite 0 with parent rewrite 0 and no leaf handling.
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
        // At block level with rewrite other than 2 and not a leaf or nested-loop child, the join
        // is built from the lists _flworInfo returns after this block's tables and predicates are
        // handed to it. In every other case the block's own lists are used.
        if (_bQDBFlwor) {
            _flworInfo.setOperandList(tabList);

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

        // For these rewrites the select starts with the items recorded in _flworInfo through
        // addProjectItemList, namely order-by entries and keys.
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
        // A block returning a sequence adds each item unless an item with the same name is already
        // selected. No not-null predicate is added in that case.
        if (_bQDBFlwor && pReturnExpr.getExpressionKind() == com.ellefen.xquery.expr.Expression.EXPR) {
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

            // A nillable or untyped return gets a not-null predicate so that null values give no
            // row.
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
        // Order-by entries shared through _flworInfo are used only when the parent's rewrite is 0
        // and this block is not a leaf, not a nested-loop child and not rewrite 2. With rewrite 1
        // they are moved into the select.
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
            if (xEOrderBy.isStable()) {
                // Stable ordering is not supported.
                notSupported(xEOrderBy);
            }
            
            // note sortList can be null
            List sortList = translateOrderByClause(xEOrderBy, (UnOpProject) pTop, outerOrderByEntries, rewrite);
            if (sortList != null)
                orderByClause.addAll(sortList);
        }

        if (_bQDBFlwor) {
            // The mapper is built from the select as it stands now, before keys are added; key
            // items are registered later through addIdentifier.
            Mapper mapper = new Mapper(nodeid);
            mapper.createMap(((UnOpProject) pTop).getItemList());
            ((UnOpProject) pTop).setMapper(mapper);
            mapper.setGenerationContext(_generationContext);
        }

        // ----------------------------------------------------
        // Adding keys and orderby entries, when required
        // ----------------------------------------------------
        List keyList = null;
        if (_bQDBFlwor && !_updateQuery) {
            // don't add keys to update query trees
            if (!_bLeafOrNestedLoopChild) {
                keyList = addKeysToUnOpProject(tabList, (UnOpProject) pTop);
            } else {
                keyList = addKeysToLeafQdb(tabList, (UnOpProject) pTop);
            }
        }

        if (_bQDBFlwor && rewrite != 2 && !leafOrNestedLoopChild) {
            if (outerOrderByEntries != null && keyList != null) {
                // Keys already present as order-by entries are not recorded twice.
                keyList.removeAll(outerOrderByEntries);
            }
            _flworInfo.addProjectItemList(outerOrderByEntries);
            _flworInfo.addProjectItemList(keyList);
        }

        // ------------------------------
        // If necessary add extra item
        // ------------------------------
        l = ((UnOpProject) pTop).getItemList();
        // && binds tighter than ||, so this reads: nested FLWOR, or rewrite 0 or leaf without
        // sort-group parents; and in both cases an empty select. A constant named dummy is then
        // added with a map item.
        if ((!_bQDBFlwor || (rewrite == 0 || leafOrNestedLoopChild) && !_flworInfo.getFoundSortGroupParents())
                && (l == null || l.isEmpty())) {
            // create ITEM 1 so that the project is not empty
            pNewItem = new LitGeneric(1);
            pNewItem.setOriginalQName(new QName("dummy"));
            Expression r = ((UnOpProject) pTop).addItem(pNewItem);
            ((UnOpProject) pTop).getMapper().createMapItem(r);
        }

        if (_bQDBFlwor && !leafOrNestedLoopChild && keyList != null) {
            // For non-leaf blocks, ascending sorts on the keys follow the explicit order by.
            orderByClause.addAll(createOrderByItemsForKeys(keyList, rewrite));
        }

        // ------------------------------
        // add orderby tree
        // ------------------------------
        if (orderByClause != null && !orderByClause.isEmpty()) {
            // The sort is placed over the project, and duplicate sort expressions are removed from
            // it.
            current = new UnOpSort(pTop, orderByClause);
            // Remove duplicates from Sort operator
            ((UnOpSort) current).removeDuplicateSortExpr();
        } else {
            current = pTop;
        }

        // Subqueries over bounded temp tables inside xmlquery calls are moved into the FROM of
        // this project.
        unnestTempTableSubqueries(current);

        _returnStack.push(current);
    }

    // creates ascending sort specifications for the given key items
    private List createOrderByItemsForKeys(List keyList, int rewrite) throws XQueryException {
        // Builds one ascending sort spec per key. When the rewrite requires it, the spec refers to
        // the select item; otherwise it sorts on a clone of the key's underlying expression.
        List outList = AlgebraTools.CreateList(keyList.size());

        int nOrderByItems = keyList.size();
        for (int j = 0; j < nOrderByItems; j++) {
            Expression orderByItm = (Expression) keyList.get(j);
            Expression cp = null;

            if (orderByNeedsToBeInSelectList(rewrite, orderByItm)) {
                cp = new AttributeExpression(null, orderByItm);
            } else {
                if (orderByItm.getExpressionKind() == Expression.RENAME_ITEM) {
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
        // Translates one binding and registers its variable. For the two binding types tested, a
        // relation becomes an operand named after the variable, and the variable then stands for a
        // tuple or an attribute of it. A non-relation with a nillable type adds an IS NOT NULL
        // predicate instead.
        assert relationList != null;
        assert predList != null;

        Expression expr = translate(bdg.getExpression());
        int iType = bdg.getType();
        if ((iType == 2301) || (iType == 2303)) {
            // An xmlquery call used as a source is turned into an XMLQueryTable so it can be
            // joined like a table.
            if (expr.getExpressionKind() == Expression.DF_XMLQUERY) {
                expr = new XMLQueryTable((DfXMLQuery) expr);
            }
            if (Expression.IsRelation(expr)) {
                // expr is already a REL
                RenameRelation rr = null;
                switch (expr.getExpressionKind()) {
                    case Expression.RENAME_RELATION:
                        rr = (RenameRelation) expr;
                        // relation with var name
                        rr.setName(bdg.getName().getLocalPart());
                        break;
                    default:
                        // A distinct project, or any other relation kind, is wrapped in a new
                        // rename relation.
                        if (expr.getExpressionKind() != Expression.UN_OP_PROJECT || ((UnOpProject) expr).getDistinct()) {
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
        // Every binding is stored under its name, with the name and the binding node recorded on
        // the algebra.
        expr.setOriginalQName(bdg.getName());
        expr.setXExpression(bdg);
        _variableTable.put(bdg.getName(), expr);
    }

    /**
     * Chooses what the variable stands for. For a temp table it is column 2 for a batch-iteration
     * variable and column 1 otherwise. For a merge or a project it is the first attribute, for a
     * table or table function the whole tuple, and for an XMLQueryTable a new COLUMN_VALUE
     * attribute. Any other kind is not supported.
     */
    private Expression createForBinding(VarDecl bdg, RenameRelation rr) throws XQueryException {
        Expression expr = null;
        Expression rel = rr.getOperand();

        switch (rel.getExpressionKind()) {
            case Expression.TEMP_TABLE:
                expr = createTempTableAttr(rr, ((TempTable) rel).getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BATCH_ITERATION ? 2
                        : 1);
                break;
            case Expression.BIN_OP_MERGE:
                expr = new AttributeExpression(rr, ((BinOpMerge) rel).getFirstUnOpProject().getFirstAttribute());
                break;
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
                expr = new AttributeExpression(rr, ((UnOpProject) rel).getFirstAttribute());
                break;
            case Expression.TABLE:
            case Expression.TABLE_FUNCTION:
                expr = new TupleExpression(rr);
                break;
            case Expression.XMLQUERYTABLE:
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

    /**
     * Flattens nested ANDs into a list in left-to-right order: (a and b) and c gives [a, b, c].
     */
    private static void DecomposePredicate(com.ellefen.xquery.expr.Expression expr, List exprList) {
        assert expr != null;
        assert exprList != null;

        if (expr.getExpressionKind() == com.ellefen.xquery.expr.Expression.AND_EXPR) {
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
        // Adds to the project's single item a predicate that filters null values. An aggregate
        // project first returns early for operator 1; otherwise it is wrapped in a project over a
        // dummy table so that the predicate can sit above the aggregate. A predicate that folds to
        // false becomes 1 = 2 and clears the existing predicates; one that folds to true adds
        // nothing.
        assert pTop.getItemList().size() == 1 : "Project with more then 1 item cannot be used here";
        if (pTop.getExpressionKind() == Expression.UN_OP_AGGREGATE) {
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
        if (pred.getExpressionKind() == Expression.LIT_BOOLEAN) {
            boolean value = ((LitBoolean) pred).getValue();
            if (!value) {
                pred = new BinOpCompare(Constants.EQ_COMPOP, new LitGeneric(1), new LitGeneric(2));
                switch (relOp.getExpressionKind()) {
                    case Expression.JOIN:
                        Join join = (Join) relOp;
                        join.getPredicateList().clear();
                        break;
                    case Expression.UN_OP_RESTRICT:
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
                case Expression.JOIN:
                    Join join = (Join) relOp;
                    join.addPredicate(pred);
                    break;
                case Expression.UN_OP_RESTRICT:
                    UnOpRestrict r = (UnOpRestrict) relOp;
                    r.addPredicate(pred);
                    break;
                default:
                    // Any other operand is wrapped in a new restrict carrying the predicate.
                    pTop.setOperand(new UnOpRestrict(relOp, pred));
                    break;
            }
        }
    }


    // static constants
    private static XQType SQLROWTYPE =  XQType.createSQlRowType();
    /**
     * An optional minus, four or more year digits, then two-digit month and day separated by
     * dashes. Possessive quantifiers are used, so no backtracking takes place.
     */
    private static final Pattern DateFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}");
    /**
     * The date shape, a T, then hours, minutes and seconds with an optional fraction.
     */
    private static final Pattern DateTimeFormat = Pattern.compile("-?[0-9]{4,}+-[0-9]{2}+-[0-9]{2}+T[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?"); //xs:dateTime
    /**
     * Hours, minutes and seconds with two digits each and an optional fraction.
     */
    private static final Pattern TimeFormat = Pattern.compile("[0-9]{2}+:[0-9]{2}+:[0-9]{2}+(\\.[0-9]+)?"); //xs:time


    //-----------------------------------------------------------------------------------------------------
    /**
     * Utility function that returns the predicate for controling if a field is not null 
     * @param e the expression to check
     * @param isNullCheck selects the predicate (true) or its negation (false)
     * @param mergeFun true to add the not-null predicate directly to the projections of a merge
     * @return The predicate expression
     * @throws XQueryException
     */
    public static Expression getNotNullPred(Expression e, boolean isNullCheck, boolean mergeFun)
                                    throws XQueryException
    {
            // Optimization when expression can be locally detected as nullable or not
            switch (e.getExpressionKind()) {
                    // With isNullCheck set, the result holds when e has a value, as fn:exists
                    // needs; otherwise it holds when e is absent, as fn:empty needs. Cases that
                    // can be decided locally return a boolean literal, which createBinOpBoolean
                    // folds away.
                    case Expression.ATTRIBUTE_EXPRESSION: { // attribute expression
                            Expression eAttrDef = ((AttributeExpression) e).getUnderlyingExpr();
                           
                            if (eAttrDef != null) {
                                    switch (eAttrDef.getExpressionKind()) {
                                            case Expression.ATTRIBUTE: { // column attribute
                                                    boolean nullable = ((Attribute) eAttrDef).getAttributeMetaData().getType().getNullable();
                                                    if (!nullable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                            case Expression.TEMP_TABLE_ATTRIBUTE: { // temporary table attribute
                                                    boolean nillable = 
                                                            Quantifier.nillable(
                                                                ((TempTableAttribute) eAttrDef).getTempTable().getExternalVariable().getXQuantifier());

                                                    if (!nillable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                            case Expression.TABLE_FUNCTION_ATTRIBUTE: { // table function attribute
                                                    boolean nillable = 
                                                    	((TableFunctionAttribute) eAttrDef).getAttributeMetaData().getType().getNullable();

                                                    if (!nillable) {
                                                            if (isNullCheck)
                                                                    return new LitBoolean(true);
                                                            else
                                                                    return new LitBoolean(false);
                                                    }
                                                    break;
                                            }
                                    }
                            }
                    }
                    break;

                    // A bind marker whose external variable has a non-nillable quantifier always
                    // has a value.
                    case Expression.BIND_MARKER: { // bind marker
                            boolean nillable = 
                            	Quantifier.nillable(
                            			((BindMarker) e).getExternalVariable().getXQuantifier());

                            if (!nillable) {
                                    if (isNullCheck)
                                            return new LitBoolean(true);
                                    else
                                            return new LitBoolean(false);
                            }
                            break;
                    }
                    case Expression.JDBC_ESCAPE: { // JDBC escape
                            // JDBC escape code 1 is treated as never null.
                            if (((JdbcEscape) e).getJdbcEscape() == 1) {
                                    if (isNullCheck)
                                            return new LitBoolean(true);
                                    else
                                            return new LitBoolean(false);
                            }
                            break;
                    }
                    case Expression.XF_CAST: // cast: check the cast operand
                    		return (getNotNullPred(((XfCast) e).getExpression(), isNullCheck, mergeFun));

                    // An operation on two values has a value only when both operands do, so the
                    // two checks are ANDed, and ORed for the negation.
                    case Expression.BIN_OP_ARITHMETIC:
                    case Expression.BIN_OP_BOOLEAN:
                    case Expression.BIN_OP_COMPARE:
                    	// binary operators: combine the predicates of both operands
                    	return (createBinOpBoolean(isNullCheck ? 0 : 1,
                    			getNotNullPred(((BinaryOperator) e).getLeftOperand(), isNullCheck, mergeFun),
                    			getNotNullPred(((BinaryOperator) e).getRightOperand(), isNullCheck, mergeFun))
                    			);

                    // (cond AND check(then)) OR (NOT cond AND check(else)). The condition is
                    // cloned for each use because createUnOpNot changes its argument.
                    case Expression.IF_THEN_ELSE: {
                    	// CASE WHEN c1 THEN x ELSE y
                       	Expression ifThenPred = getNotNullPred(((IfThenElse) e).getThen(), isNullCheck, mergeFun);
                        ifThenPred = createBinOpBoolean(0,
                        		((IfThenElse) e).getIf().cloneExpression(),
                        		ifThenPred);
                            		
                        Expression ifElsePred = getNotNullPred(((IfThenElse) e).getElse(), isNullCheck, mergeFun);

                        return (createBinOpBoolean(1,
                        		ifThenPred,
                        		createBinOpBoolean(0,
                        				createUnOpNot(((IfThenElse) e).getIf().cloneExpression()),
                        				ifElsePred))
                        		);
                    }
                         
                    // These kinds always produce a value.
                    case Expression.LIT_BOOLEAN:
                    case Expression.LIT_GENERIC:
                    case Expression.UN_OP_EXISTS:
                    case Expression.UN_OP_IS_NULL:
                    case Expression.UN_OP_NOT:
                            // never null
                            if (isNullCheck)
                                    return new LitBoolean(true);
                            else
                                    return new LitBoolean(false);
                    case Expression.LIT_NULL: {
                    	// always null
                    	if (isNullCheck)
                            return new LitBoolean(false);
                    	else
                            return new LitBoolean(true);
                	}
                    // These wrappers have a value exactly when their operand does.
                    case Expression.FUN_AGGREGATE:
                    case Expression.RENAME_ITEM:
                    case Expression.UN_OP_MINUS:
                            // unary operators: check the operand
                            return getNotNullPred(((UnaryOperator) e).getOperand(), isNullCheck, mergeFun);

                    // These functions are null only when their first argument is null.
                    case Expression.XF_ABS:
                    case Expression.XF_CEILING:
                    case Expression.XF_FLOOR:
                    case Expression.XF_ROUND:
                    case Expression.DF_RTRIM:
                    case Expression.DF_LTRIM:
                            // functions that are null only when their first argument is null
                            return getNotNullPred(((XFunction) e).getArgument(0), isNullCheck, mergeFun);
            }        

            if (e instanceof XFunction) {
                    // Optimization: most function calls cannot produce null values.
                    // Mark a function as non-nullable so we don't null check it
                    boolean nonNullable = true;
                    
                    switch (e.getExpressionKind()) {
                            // A generic SQL function is non-nullable only when its declared result
                            // occurrence indicator is 102 or 103; an xmlquery call is always
                            // treated as nullable.
                            case Expression.DF_SQL_GENERIC_FUNCTION: {
                                    nonNullable = false;
                                    com.ellefen.xquery.expr.Expression funCall =
                                            ((DfSqlGenericFunction) e).getXExpression();

                                    if (funCall.getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL) {
                                            int occurrenceIndicator =
                                            		((com.ellefen.xquery.expr.FunctionCall) funCall).getFunctionDeclarations()[0]
                                                                      .getResultType().getOccurrenceIndicator();
                                            nonNullable = (occurrenceIndicator == 102 || occurrenceIndicator == 103);
                                    }
                                    break;
                            }

                            case Expression.DF_XMLQUERY:
                                    nonNullable = false;
                                    break;
                    }

                    if (nonNullable) {
                            if (isNullCheck)
                                    return new LitBoolean(true);
                            else
                                    return new LitBoolean(false);
                    }
            }

            UnaryAtomicOp returnedAlg = null;
            // A scalar expression becomes IS NULL, or IS NOT NULL when isNullCheck is set; the
            // second argument selects the NOT form, as in visitVariableBinding.
            if (Expression.IsExpression(e)) {
                    returnedAlg = new UnOpIsNull(e.cloneExpression(), isNullCheck);
            } 
            else 
            {
                    Expression eNotNullPredOp = null;
                    switch (e.getExpressionKind()) {
                            // With mergeFun set, a not-null predicate is added inside every branch
                            // of the union and the check itself becomes a true or false literal.
                            // Otherwise a clone whose items are replaced by a constant is tested
                            // with EXISTS, because only the presence of a row matters.
                            case Expression.BIN_OP_MERGE: {
                                   // null check function: need to clone and convert
                                    if (mergeFun) {
                                            List mergedExprs = ((BinOpMerge) e).getAllUnOpProjects();

                                            for (int i = 0, ub = mergedExprs.size(); i < ub; i++) {
                                                    addNotNullPredicate((UnOpProject) mergedExprs.get(i));
                                            }

                                            return (
                                            		isNullCheck ? 
                                            				new LitBoolean(true) : 
    														new LitBoolean(false)
    												);
                                    }

                                    eNotNullPredOp = e.cloneExpression();
                               
                                    List obsoleteExprs = ((BinOpMerge) eNotNullPredOp).getAllUnOpProjects();

                                    for (int i = 0, ub = obsoleteExprs.size(); i < ub; i++) {
                                            ((UnOpProject) obsoleteExprs.get(i)).setItemForceRename(0, new LitGeneric(2));
                                    }
                                    break;
                            }
                            case Expression.UN_OP_PROJECT: {
                            	UnOpProject eUnOpProject = ((UnOpProject) e);
                              
	                            // A project over a dummy table is checked through its item,
	                            // combined with the restrict's predicates when it has any: (preds
	                            // AND check(item)), or (NOT preds OR check(item)) for the
	                            // negation.
	                            if (eUnOpProject.isUnOpProjectFromDummyTable()) {
	                                                                
		                            Expression eRestrictPred = null;
		                            	Expression eUnOpProjectOp = eUnOpProject.getOperand();
		                                if (eUnOpProjectOp.getExpressionKind() == Expression.UN_OP_RESTRICT) {
		                                	// restrict parameter list may be null
		                                	List restrictParameterList = ((UnOpRestrict) eUnOpProjectOp).getParameterList();
		                                	
		                                	if ( (restrictParameterList != null) &&
		                                		(restrictParameterList.size() != 0) ) {
		                                		eRestrictPred = AlgebraTools.createAndOfList(
		                                				AlgebraTools.cloneExprList(restrictParameterList)
		                                				);
		                                	}
		                                }
	                                
	                                Expression result = getNotNullPred((Expression) (eUnOpProject.getItemList()).get(0), isNullCheck, mergeFun);
	                                
	                                if (eRestrictPred == null) {
	                                        return (result);
	                                }

	                                if (!isNullCheck) {
		                                eRestrictPred = createUnOpNot(eRestrictPred);
		                            }

		                            return (createBinOpBoolean(isNullCheck ? 0 : 1, eRestrictPred, result));
	                            }

	                            // Any other project is cloned, its item is replaced by a constant,
	                            // and it is tested with EXISTS.
	                            UnOpProject eProjectCopy = (UnOpProject) eUnOpProject.cloneExpression();
	                            eProjectCopy.setItemForceRename(0, new LitGeneric(2)); // renaming to null value
	                            eNotNullPredOp = eProjectCopy;
	                            break;
                        	}

                            // For an aggregate, a new project over a clone of its operand is
                            // tested, so the aggregate itself is not part of the existence check.
                            case Expression.UN_OP_AGGREGATE: {
                            	eNotNullPredOp = new UnOpProject(((UnOpProject) e).getOperand().cloneExpression(), // do not clone renaming vector
                                        new LitGeneric(2), ((UnOpProject) e).getGenerationContext()); // renaming to null value                        
	                            break;
                        	}
                            
                            default: {
                            		assert (false);
                            		eNotNullPredOp = e;
                            }
                    }
                    
                    // EXISTS when isNullCheck is set, NOT EXISTS otherwise.
                    returnedAlg = new UnOpExists(eNotNullPredOp, !isNullCheck );
            }
            
            return (returnedAlg);
    }

   //-----------------------------------------------------------------------------------------------------
    public void visit(AdditiveExpr e)
                    throws XQueryException
    {
            Expression left = null;
            left = translate(e.getLeftHandSide());
            Expression right = null;
            right = translate(e.getRightHandSide());
            // HelperConstants maps the XQuery operator to the arithmetic operator code.
            int op = HelperConstants.TranslateAdditiveOperator(e.getOperator());
            BinOpArithmetic retAlgebra = new BinOpArithmetic(op, left, right);
            _returnStack.push(retAlgebra);
    }
    
    
	// ------------------------------------------------------------------------------
	/**
     * Processes the expressions
     * 
     * @param e the multiplicative expression
     * @throws XQueryException
     */
    public void visit(MultiplicativeExpr e)
                    throws XQueryException
    {
            Expression left = null;
            left = translate(e.getLeftHandSide());
            Expression right = null;
            right = translate(e.getRightHandSide());
            int op = HelperConstants.TranslateMultiplicativeOperator(e.getOperator());
            BinOpArithmetic retAlgebra = new BinOpArithmetic(op, left, right);
            _returnStack.push(retAlgebra);
    }

    
	// ------------------------------------------------------------------------------
	public void visit(UnaryExpr e)
	                throws XQueryException
	{
	        Expression result = translate(e.getExpression());
	        // Only operator 801 adds a node; any other unary operator returns its operand
	        // unchanged.
	        if (e.getOperator() == 801) // unary minus
	                result = new UnOpMinus(result);
	        _returnStack.push(result);
	}

    
   // ------------------------------------------------------------------------------------------------------
   public void visit(FunctionCall e)
                    throws XQueryException
    {
            List arg = null;

            // Calls that are not built in are dispatched on namespace and local name: the adaptor
            // functions, then table functions recognized by their SQL row type, generic SQL
            // functions, and JDBC escape functions, which are translated the same way with the
            // flag set. Everything else is not supported.
            if (!e.isBuiltInFunction()) {
                    String namespaceURI = e.getName().getNamespaceURI();

                    if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-adaptor")) {
                    	    String localName = e.getName().getLocalPart();
    	
	                        if (localName.equals("table"))
	                                visitFcTable(e);
	                        else if (localName.equals("col"))
	                                visitFcCol(e);
	                        else if (localName.equals("extvar"))
	                                visitFcExtVar(e, null);
	                        else if (localName.equals("sortGroup"))
	                                visitFcSortGroup(e);
	                        else if (localName.equals("keyVal"))
	                                visitFcKeyVal(e);
	                        else if (localName.equals("extKeyVal"))
	                                visitFcExtKeyVal(e, null);
	                        else if (localName.equals("extVarInstance"))
	                                visitFcExtVarInstance(e);
	                        else if (localName.equals("extVarInstances"))
	                                visitFcExtVarInstances();
	                        else if (localName.equals("xmlcol"))
	                                visitFcXMLCol(e);
	                        else if (localName.equals("ifNull"))
	                                visitFcIfNull(e);
	                        else if (localName.equals("xmlquery"))
	                                visitFcXmlQuery(e);
	                        else if (localName.equals("xmlagg"))
	                                visitFcXMLAgg(e);
	                        else if (XQType.typeMatch(e.getXQType(), SQLROWTYPE))
	                        	visitFcTableFunction(e);
	                        else notSupported(e);
                    } else if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-function"))
                            visitFcEllefenGenericFunction(e, false);
                    else if (namespaceURI.equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function"))
                            visitFcEllefenGenericFunction(e, true);
                    else
                            notSupported(e);
            } else {
                    // Handling of builtin functions
                    switch (e.getBuiltInFunction()) {
            		case BuiltInFunctions.ELLEFEN_DECIMAL:
                        visitFcEllefenDecimal(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.ELLEFEN_LTRIM:
                        visitFcEllefenLTrim(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.ELLEFEN_RTRIM:
                        visitFcEllefenRTrim(translateAndAtomize(e.getArguments()));
                        break;

                    // XML Schema constructors without a SQL mapping are rejected.
                    case BuiltInFunctions.XS_ENTITY:
                    case BuiltInFunctions.XS_ID:
                    case BuiltInFunctions.XS_IDREF:
                    case BuiltInFunctions.XS_NCNAME:
                    case BuiltInFunctions.XS_NMTOKEN:
                    case BuiltInFunctions.XS_NAME:
                    case BuiltInFunctions.XS_QNAME:
                    case BuiltInFunctions.XS_ANYURI:
                    case BuiltInFunctions.XS_BASE64BINARY:
                    case BuiltInFunctions.XS_DAYTIMEDURATION:
                    case BuiltInFunctions.XS_DURATION:
                    case BuiltInFunctions.XS_GDAY:
                    case BuiltInFunctions.XS_GMONTH:
                    case BuiltInFunctions.XS_GMONTHDAY:
                    case BuiltInFunctions.XS_GYEAR:
                    case BuiltInFunctions.XS_GYEARMONTH:
                    case BuiltInFunctions.XS_LANGUAGE:
                    case BuiltInFunctions.XS_NEGATIVEINTEGER:
                    case BuiltInFunctions.XS_NONNEGATIVEINTEGER:
                    case BuiltInFunctions.XS_NONPOSITIVEINTEGER:
                    case BuiltInFunctions.XS_NORMALIZEDSTRING:
                    case BuiltInFunctions.XS_POSITIVEINTEGER:
                    case BuiltInFunctions.XS_TOKEN:
                    case BuiltInFunctions.XS_UNSIGNEDBYTE:
                    case BuiltInFunctions.XS_UNSIGNEDINT:
                    case BuiltInFunctions.XS_UNSIGNEDLONG:
                    case BuiltInFunctions.XS_UNSIGNEDSHORT:
                    case BuiltInFunctions.XS_UNTYPEDATOMIC:
                    case BuiltInFunctions.XS_YEARMONTHDURATION:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.XS_BOOLEAN:
                        // Constructor functions become a cast of their single argument to the JDBC
                        // type that SqlUtil maps the XML Schema type to.
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_BOOLEAN));
                        break;
                        
                    case BuiltInFunctions.XS_BYTE:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_BYTE));
                        break;

                    case BuiltInFunctions.XS_DATE:
                    	// For date, dateTime and time constructors, a literal argument must first
                    	// match the pattern, otherwise EX0079 is raised.
                    	checkArgumentCast(e, DateFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_DATE));
                        break;

                    case BuiltInFunctions.XS_DATETIME:
                    	checkArgumentCast(e, DateTimeFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_DATETIME));
                        break;

                    case BuiltInFunctions.XS_DECIMAL:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_DECIMAL));
                        break;

                    case BuiltInFunctions.XS_DOUBLE:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_DOUBLE));
                        break;

                    case BuiltInFunctions.XS_FLOAT:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_FLOAT));
                        break;

                    case BuiltInFunctions.XS_HEXBINARY:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_HEXBINARY));
                        break;

                    case BuiltInFunctions.XS_INT:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_INT));
                        break;

                    case BuiltInFunctions.XS_INTEGER:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_INTEGER));
                        break;

                    case BuiltInFunctions.XS_LONG:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_LONG));
                        break;

                    case BuiltInFunctions.XS_SHORT:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_SHORT));
                        break;

                    case BuiltInFunctions.XS_STRING:
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_STRING));
                        break;

                    case BuiltInFunctions.XS_TIME:
                    	checkArgumentCast(e, TimeFormat);
                        createCastArg0(e.getArguments(), SqlUtil.MapAtomic2JDBCType(BuiltInType.XS_TIME));
                        break;

                    case BuiltInFunctions.FN_ABS:
                        visitFcAbs(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_ADJUST_DATE_TO_TIMEZONE:
                    case BuiltInFunctions.FN_ADJUST_DATETIME_TO_TIMEZONE:
                    case BuiltInFunctions.FN_ADJUST_TIME_TO_TIMEZONE:
                    case BuiltInFunctions.FN_DAYS_FROM_DURATION:
                    case BuiltInFunctions.FN_HOURS_FROM_DURATION:
                    case BuiltInFunctions.FN_MINUTES_FROM_DURATION:
                    case BuiltInFunctions.FN_MONTHS_FROM_DURATION:
                    case BuiltInFunctions.FN_SECONDS_FROM_DURATION:
                    case BuiltInFunctions.FN_TIMEZONE_FROM_DATE:
                    case BuiltInFunctions.FN_TIMEZONE_FROM_DATETIME:
                    case BuiltInFunctions.FN_TIMEZONE_FROM_TIME:
                    case BuiltInFunctions.FN_YEARS_FROM_DURATION:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_AVG:
                        // visitFcAggregate takes a kind code: 0 for avg, 1 for count, 2 for max, 3
                        // for min and 4 for sum.
                        visitFcAggregate(e, 0, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_BASE_URI:
                    case BuiltInFunctions.FN_DOCUMENT_URI:
                    case BuiltInFunctions.FN_NODE_NAME:
                    case BuiltInFunctions.FN_STRING:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_BOOLEAN:
                        // fn:boolean, fn:collection and fn:data are expected to be gone by now and
                        // are reported as illegal.
                        illegalExpression(e);
                        break;

                    case BuiltInFunctions.FN_CEILING:
                        visitFcCeiling(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
                    case BuiltInFunctions.FN_STRING_TO_CODEPOINTS:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_COLLECTION:
                        illegalExpression(e);
                        break;

                    case BuiltInFunctions.FN_COMPARE:
                    {
                        arg = translateAndAtomize(e.getArguments());
                        _returnStack.push(new XfCompare(arg));
                        break;
                    }

                    case BuiltInFunctions.FN_CONCAT:
                        visitFcConcat(e);
                        break;

                    case BuiltInFunctions.FN_CONTAINS:
                        visitFcContains(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_COUNT:
                        visitFcAggregate(e, 1, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_CURRENT_DATE:
                        visitFcCurrentDate(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_CURRENT_DATETIME:
                        visitFcCurrentDateTime(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_CURRENT_TIME:
                        visitFcCurrentTime(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_DATA:
                        illegalExpression(e);
                        break;

                    case BuiltInFunctions.FN_DATETIME:
                        visitFcDateTime(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_DAY_FROM_DATE:
                    case BuiltInFunctions.FN_DAY_FROM_DATETIME:
                    case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
                    case BuiltInFunctions.FN_HOURS_FROM_TIME:
                    case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
                    case BuiltInFunctions.FN_MINUTES_FROM_TIME:
                    case BuiltInFunctions.FN_MONTH_FROM_DATE:
                    case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
                    case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
                    case BuiltInFunctions.FN_SECONDS_FROM_TIME:
                    case BuiltInFunctions.FN_YEAR_FROM_DATE:
                    case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
                    {
                        arg = translate(e.getArguments());
                        // All date and time part extractors share one node that keeps the built-in
                        // function number to tell them apart.
                        _returnStack.push(new XfExtractPartFromDate(
                            e.getBuiltInFunction(),
                            (Expression) arg.get(0)));
                        break;
                    }

                    case BuiltInFunctions.FN_DEEP_EQUAL:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_DEFAULT_COLLATION:
                    case BuiltInFunctions.FN_IMPLICIT_TIMEZONE:
                    case BuiltInFunctions.FN_LAST:
                    case BuiltInFunctions.FN_POSITION:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_DISTINCT_VALUES:
                        visitFcDistinctValues(e, translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_DOC:
                    case BuiltInFunctions.FN_ID:
                    case BuiltInFunctions.FN_IDREF:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_EMPTY:
                        visitFcEmpty(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_ENCODE_FOR_URI:
                    case BuiltInFunctions.FN_ESCAPE_HTML_URI:
                    case BuiltInFunctions.FN_IRI_TO_URI:
                    case BuiltInFunctions.FN_STRING_JOIN:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_ENDS_WITH:
                        visitFcEndsWith(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_ERROR:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_EXACTLY_ONE:
                    case BuiltInFunctions.FN_INDEX_OF:
                    case BuiltInFunctions.FN_ONE_OR_MORE:
                    case BuiltInFunctions.FN_ZERO_OR_ONE:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_EXISTS: 
                        visitFcExists(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_FALSE:
                        visitFcFalse(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_FLOOR:
                        visitFcFloor(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_IN_SCOPE_PREFIXES:
                    case BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME:
                    case BuiltInFunctions.FN_NAMESPACE_URI_FOR_PREFIX:
                    case BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_INSERT_BEFORE:
                    case BuiltInFunctions.FN_REMOVE:
                    case BuiltInFunctions.FN_REVERSE:
                    case BuiltInFunctions.FN_SUBSEQUENCE:
                    case BuiltInFunctions.FN_UNORDERED:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_LANG:
                    case BuiltInFunctions.FN_LOCAL_NAME:
                    case BuiltInFunctions.FN_NAME:
                    case BuiltInFunctions.FN_NAMESPACE_URI:
                    case BuiltInFunctions.FN_NUMBER:
                    case BuiltInFunctions.FN_RESOLVE_URI:
                    case BuiltInFunctions.FN_ROOT:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_LOWER_CASE:
                        visitFcLowerCase(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_MATCHES:
                    case BuiltInFunctions.FN_TOKENIZE:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_MAX:
                        visitFcAggregate(e, 2, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_MIN:
                        visitFcAggregate(e, 3, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_NORMALIZE_SPACE:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_NORMALIZE_UNICODE:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_NOT:
                        visitFcNot(e, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_REPLACE:
                        visitFcReplace(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_RESOLVE_QNAME:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_ROUND:
                        visitFcRound(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_STARTS_WITH:
                        visitFcStartsWith(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_STRING_LENGTH:
                    	visitFcStringLength(translateAndAtomize(e.getArguments()));
                        break;
                        
                    case BuiltInFunctions.FN_SUBSTRING:
                        visitFcSubstring(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_SUBSTRING_AFTER:
                        visitFcSubstringAfter(translateAndAtomize(e.getArguments()));
                        break;	                        

                    case BuiltInFunctions.FN_SUBSTRING_BEFORE:
                        visitFcSubstringBefore(translateAndAtomize(e.getArguments()));
                        break;	                        

                    case BuiltInFunctions.FN_SUM:
                        visitFcAggregate(e, 4, translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_TRACE:
                        notSupported(e);
                        break;

                    case BuiltInFunctions.FN_TRANSLATE:
                        visitFcTranslate(translateAndAtomize(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_TRUE:
                        visitFcTrue(translate(e.getArguments()));
                        break;

                    case BuiltInFunctions.FN_UPPER_CASE:
                        visitFcUpperCase(translateAndAtomize(e.getArguments()));
                        break;

                    default:
                        notSupported(e);
                        break;
                    }
                    ((Expression) _returnStack.peek()).setXExpression(e);
            }
    }


	/**
	 * Id name given to columns that are replaced by key bind markers for nested loops. The part is
	 * the nested-loop counter of the current FlworInfo.
	 */
	static final QName UNIQUE_ID_NESTED_LOOP = new QName("nl");





	/**
	 * Check if a literal first argument of the call matches the expected pattern
	 */
	private void checkArgumentCast(final FunctionCall fc, final Pattern pattern) throws XQueryException {
		// Only a literal argument can be checked here; other arguments are cast without
		// validation.
		com.ellefen.xquery.expr.Expression arg0 = fc.getArguments().get(0);

		if (arg0.getExpressionKind() == com.ellefen.xquery.expr.Expression.LITERAL)

			if (!pattern.matcher(((Literal) arg0).getCharacters()).matches())

				throw new XQueryException("EX0079", ExtractorMessage.Messages, new Object[] { fc.getName().toString(), arg0.toString()});
	}

	/**
	 * Creates a Table expression. <sa:table>(catalog,schema, table)
	 */
	private void visitFcTable(FunctionCall expr) throws XQueryException {
		// All three arguments are string literals. A table missing from the metadata raises EX0006
		// with the dotted name.
		Expression result = null;

		// get the arguments: they all are literals
		ExpressionList args = expr.getArguments();
		assert args != null && args.size() == 3 : "Function sa:table must have three argument" ;

		String catalogName = getLiteralStrChars(args.get(0));
		String schemaName = getLiteralStrChars(args.get(1));
		String tableName = getLiteralStrChars(args.get(2));

		// lookup table Metadata information for the table
		TableCollectionMetaData table = _session.metadata.getDatabaseTable(catalogName, schemaName, tableName);

		if (table != null) {
			Table tableAlg = new Table(table);
			result = new RenameRelation(tableAlg, _generationContext.getRelationName());

		} else {
			String errtable = catalogName + "." + schemaName + "." + tableName; 
			throw new XQueryException("EX0006", ExtractorMessage.Messages, "Table not found: " + errtable);
		}
		_returnStack.push(result);
	}


	/**
	 * <sa:fcTableFunction>("function", "param0", ...)
	 */
	private void visitFcTableFunction(FunctionCall expr) throws XQueryException {
		// get the arguments
		List newArgs = translate(expr.getArguments());
		// The function's metadata is looked up by local name, and the call becomes a renamed
		// TableFunction relation over the translated arguments.
		Expression result;

		FunctionMetaData funcSig = getTableFunctionMetaData(expr.getName().getLocalPart());
		TableFunction funcAlg = new TableFunction(funcSig, newArgs);
		result = new RenameRelation(funcAlg, _generationContext.getRelationName());

		_returnStack.push(result);
	}

	
	private FunctionMetaData getTableFunctionMetaData(String funcName) {
		// When several metadata entries share the name, the first one returned is used.
		Collection ftMeta = _session.metadata.getFunctionMetaData(funcName);
		assert ftMeta != null && ftMeta.size() > 0 : "Table-function without metadata: " + funcName;
		return (FunctionMetaData) ftMeta.iterator().next();
	}	

	
	/**
	 * Resolve the column ref to the table and column name. <sa:col>(varName,"column")
	 */
	private void visitFcCol(FunctionCall expr) throws XQueryException {
		// The first argument must translate to a tuple; its table instance holds the column named
		// by the second argument, from table metadata or from table-function metadata.
		Expression result = null; 

		// get the arguments
		ExpressionList args = expr.getArguments();
		assert args != null && args.size() >= 2 : "Function sa:col must have at least two arguments";

		assert args.get(0) instanceof VarName : "Function sa:col first argument has to be a VarName";
		Expression varName = translate(args.get(0));

		String colName = getLiteralStrChars(args.get(1));
		assert varName.getExpressionKind() == Expression.TUPLE_EXPRESSION: "Function sa:col: Unexpected type of argument 0." ;

		// get underlying table alias for all columns of this table
		RenameRelation tableName = ((TupleExpression) varName).getTableInstance();

		// lookup column meta data information for the column
		switch(tableName.getOperand().getExpressionKind()) {
			case Expression.TABLE :
				Table tableAlg = (Table) tableName.getOperand() ;
				TableCollectionMetaData ct = tableAlg.getTableCollectionMetaData();
				Attribute attrAlg = new Attribute(ct.getAttribute(colName));
				result = new AttributeExpression(tableName, attrAlg);
	            break;

			case Expression.TABLE_FUNCTION :
				TableFunction tfAlg = (TableFunction) tableName.getOperand() ;				
				TableFunctionAttribute tfAttrAlg = new TableFunctionAttribute(tfAlg.getFunctionMetadata().getAttribute(colName));
				result = new AttributeExpression(tableName, tfAttrAlg);
	            break;
	            
			default:
				assert false;
				break;
		}

		// replace the column by a key bind marker if the tuple has to be changed into bind markers
		if (((TupleExpression) varName).hasToBeChangedInBindMarker()) {
			result.setOriginalIdQName(UNIQUE_ID_NESTED_LOOP,  _flworInfo.getUniqueNestedLoopCounter());
			result = BindMarker.CreateKeyBindMarker( ((TupleExpression) varName).addColumnNeeded((AttributeExpression) result), 3);
		}

		_returnStack.push(result);  
	}

	
	private void visitFcXMLCol(FunctionCall expr) throws XQueryException {
		visitFcCol(expr);
	}

	
	/**
	 * External Variable to bindmarker or to values in a temptable.  <sa:extVar>(name,type,quantifier) 
	 */
	private void visitFcExtVar(FunctionCall expr, Expression instances) throws XQueryException {
		// Arguments are name, SQL type and quantifier. With instances, or for an unbounded
		// quantifier, the value comes from a temp-table select; otherwise it is a plain bind
		// marker.
		Expression result = null;
		
		// get the arguments
		ExpressionList args = expr.getArguments();

		// first variable name
		String varName = getLiteralStrChars(args.get(0));
		// then sql-type
		int sqlType = getLiteralInt(args.get(1));		
		// comes quantifier value
		int qtifier = getLiteralInt(args.get(2));
		boolean many = Quantifier.unbounded(qtifier);

		// Inside an update the current instance expression is used when the variable is unbounded
		// or when single values are not kept as bind markers.
		if (instances == null && ( _currTempTableExpression != null && (many || !_currTempTableExpression._onlySequences) ) )
			instances = _currTempTableExpression._tempTableExt.cloneExpression();
		
		if (instances != null || many) 
			result = createTempTableSelect(varName, 0, sqlType, qtifier, instances, 1, 0);
		else
			result  = BindMarker.CreateExternalBindMarker(varName, sqlType, qtifier);

		_returnStack.push(result);  
	}
	

	protected AttributeExpression createTempTableAttr(final RenameRelation tt, final int columModeVal) {
		// Column mode 3 also tells the temp table that it needs a key value.
		TempTable tempTable = (TempTable) tt.getOperand();
		if (columModeVal == 3)
			tempTable.setNeedsKeyValue();
		
		return new AttributeExpression(tt, new TempTableAttribute((TempTable) tt.getOperand(), columModeVal));
	}


	/**
	 * Attaches sort-group information to the translated second argument; the first argument is the sort-group name.
	 */
	private void visitFcSortGroup(FunctionCall expr) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();

		// The second argument is translated and named after the group in the first argument.
		// _flworInfo records that a sort group was found, which later affects whether
		// visitFLWORExpr adds a dummy item.
		Expression res = translate(args.get(1));
		String sortValue = getLiteralStrChars(args.get(0));
		res.setOriginalQName(new QName(sortValue));
		res.setOriginalSortGroup(sortValue);
		_flworInfo.foundSortGroup();
		_returnStack.push(res);
	}


	/**
	 * Translates <sa:keyValue>($var) into a tuple of the key columns of the
	 * underlying table. If the tuple has to be changed into bind markers, the
	 * key columns are replaced by key bind markers.
	 */
	private void visitFcKeyVal(FunctionCall expr) throws XQueryException {
		// get the arguments
		Expression var = translate(expr.getArguments().get(0));
		// Translates the variable in argument 0 into a tuple of its relation's key columns. For an
		// attribute or a tuple the relation comes from its table instance; a bind marker gives an
		// empty tuple.
		TupleExpression creatRename = null;
		List childExps = null;
		boolean addFakeKey = false;


		switch (var.getExpressionKind()) {
			case Expression.ATTRIBUTE_EXPRESSION:
				// get underlying table rename from this and lookup key components via _akv
				var = ((AttributeExpression) var).getTableInstance();
	
				childExps = _akv.getKeys((RenameRelation) var);
				addFakeKey = _akv.addedFakeKey() != null;
				break;
	
			case Expression.TUPLE_EXPRESSION: 
				if (((TupleExpression) var).hasToBeChangedInBindMarker())
					creatRename = (TupleExpression) var;
				var = ((TupleExpression) var).getTableInstance();
				childExps = _akv.getKeys((RenameRelation) var);
				addFakeKey = _akv.addedFakeKey() != null;
				break;
	
			case Expression.BIND_MARKER: 
				childExps = AlgebraTools.CreateList();
				break;
	
			default:
				assert false :  "" + var;
				break;
		}	

		// returning nl-Identificator?
		if (creatRename != null && childExps != null) {

			int colCnt = childExps.size();
			for (int i=0; i < colCnt; i++) {

				AttributeExpression attr = (AttributeExpression) childExps.get(i);
				attr.setOriginalIdQName(UNIQUE_ID_NESTED_LOOP,  _flworInfo.getUniqueNestedLoopCounter());

				childExps.set(i, BindMarker.CreateKeyBindMarker( creatRename.addColumnNeeded(attr), 3));
			}
		}
		// The tuple notes whether _akv had to add a fake key, which createTupleComparison uses for
		// its null handling.
		Expression result = new TupleExpression(childExps, addFakeKey);
		result.copyQdbInfo(var);
		
		_returnStack.push(result);
	}

	/**
	 * Translates <sa:extKeyVal> into key bind markers or into key columns of temp-tables.
	 */
	private void visitFcExtKeyVal(FunctionCall expr, Expression instances) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();
		// Arguments are variable, name, column mode, a value checked together with the column mode
		// by the assert, and quantifier; the row mode is always 2 here.
		Expression var = translate(args.get(0));

		// then variable name
		String varName = getLiteralStrChars(args.get(1));
		int columnMode = getLiteralInt(args.get(2));
		assert ExprId.IsCollectionRowNodeId(columnMode, getLiteralInt(args.get(3))); 		

		// comes quantifier value
		int qtifier = getLiteralInt(args.get(4));	

		visitFcExtKeyVal(varName, qtifier, columnMode, 2, instances, var);
	}

	/**
	 * Replaces each key component of the table behind var by a key bind marker
	 * or by a column of its own temp-table alias.
	 */
	private void visitFcExtKeyVal(String varName, int qtifier, int columnMode, int rowMode, Expression instances, Expression var) throws XQueryException {
		// For each key column of var's relation: a key bind marker when the value is single and
		// there are no instances. Otherwise each key gets its own renamed temp table, and these
		// are joined in one SELECT 1 relation that becomes the tuple's table instance; that
		// instance is null when only bind markers were made. The tuple is pushed.
		Expression res = null;
		
		switch (var.getExpressionKind()) {
			case Expression.ATTRIBUTE_EXPRESSION:
				// get underlying table rename from this and lookup key components via _akv
				var = ((AttributeExpression) var).getTableInstance();
				break;
	
			case Expression.TUPLE_EXPRESSION: 
				// get underlying table rename from this and lookup key components via _akv
				var = ((TupleExpression) var).getTableInstance();
				break;
	
			default:
				assert false;
				break;
		}

		List childExps = _akv.getKeys((RenameRelation) var);
		
		QName qname = new QName(varName);
		RenameRelation result = null;
		List tempTables = null;
		List tempTablesWhere = null;
		AttributeExpression lastKey = null;
		boolean many = Quantifier.unbounded(qtifier);
		int cnt = childExps.size();

		// get the temptable instance info from the _currTempTableExpression
		if (instances == null && ( _currTempTableExpression != null && (many || !_currTempTableExpression._onlySequences) ) )
			instances = _currTempTableExpression._tempTableExt.cloneExpression();

		// create for each key component a independent temp-table alias with proper correlation
		// and add this to childExps at return
		for (int i=0; i < cnt; i++) {

			// get next child expression 
			AttributeExpression ae = (AttributeExpression) childExps.get(i);
			
			// A single value without instances becomes a key bind marker with the variable name
			// and key index as id.
			if (!many && instances == null) {

				// create BindMarker Column 
				ae.setOriginalIdQName(qname, i);
				res = BindMarker.CreateKeyBindMarker(ae, rowMode, columnMode);
			} else {
				// create a new temp-table alias for this key component
				int atomicType = SqlUtil.MapJDBC2AtomicType(((Attribute) ae.getUnderlyingExpr()).getAttributeMetaData().getType().getCode());
				TempTable tempTable = new TempTable(varName, i, atomicType, qtifier, rowMode, columnMode);

				tempTable.setTempTableInstancesRef(instances);
				RenameRelation tempTableRename = new RenameRelation(tempTable, _generationContext.getRelationName());

				// lastKey is column 3 of the first key's temp table, set only for unbounded
				// values; later keys are joined to it.
				if (i == 0) {
					tempTables = AlgebraTools.CreateList(cnt);
					tempTablesWhere = AlgebraTools.CreateList(cnt*2);
					if (many)
						lastKey = createTempTableAttr(tempTableRename, 3);
				}
				else {
					// join additional key components
					assert !many || lastKey != null;
					// Two unbounded keys with instances give: t0.2 = inst, t0.6 = t0.4, t1.3 =
					// t0.3, t1.2 = inst, t1.6 = t1.4.
					if (many)
						tempTablesWhere.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 3), lastKey.cloneExpression()));
				}

				// correlate to input instances
				if (instances != null)
					tempTablesWhere.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 2), instances.cloneExpression()));

				// add the key comparision
				tempTablesWhere.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 4)));

				tempTables.add(tempTableRename);				
				
				res = createTempTableAttr(tempTableRename, 1); 
			}
			// Each key's result is given the variable name as id, with the nested-loop counter as
			// part.
			res.setOriginalIdQName(qname, _flworInfo.getUniqueNestedLoopCounter());
			childExps.set(i, res);
		}

		// not needed if list is empty or only bind-markers in childExps
		if (tempTables != null && !tempTables.isEmpty()) {
			// make inner join on all alias columns
			result = new RenameRelation (new UnOpProject(createJoin(tempTables, tempTablesWhere), new LitGeneric(1), _generationContext), _generationContext.getRelationName());
		} 

		TupleExpression te = new TupleExpression(childExps, _akv.addedFakeKey() != null); 
		te.setTableInstance(result);
		_returnStack.push(te);  
	}

	
	/**
	 * The first argument is an extVar or extKeyVal call, given directly or as the only binding of
	 * a FLWOR; the second argument is translated into the instances it is correlated with.
	 */
	private void visitFcExtVarInstance(FunctionCall expr) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();

		// first argument is a binding to one of the external variables functions
		com.ellefen.xquery.expr.Expression firstArg = args.get(0);
		FunctionCall externalVariable = null;
		Expression instancesRef = null;
		
		switch (firstArg.getExpressionKind()) {
			
			// the external variable function is bound by a single-variable FLWOR
			case com.ellefen.xquery.expr.Expression.FLWOR_EXPR:
				assert ((FLWORExpr) firstArg).getVariables().size() == 1;
				VarDecl arg = (VarDecl) ((FLWORExpr) firstArg).getVariables().get(0); 
				externalVariable = (FunctionCall) arg.getExpression();
				assert externalVariable.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor");
			break;
	
			case com.ellefen.xquery.expr.Expression.FUNCTION_CALL:
				externalVariable = (FunctionCall) firstArg;			
			break;
			
			default:
				throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unexpected first argument of function-call extVarInstance, arg is " + 
						firstArg);
		}

		// second argument is the binding to the instance identification
		instancesRef = translate(args.get(1));		
		
		if (externalVariable.getName().equalsIgnorePrefix(SqlConstants.QN_EXTKEYVAL))
			visitFcExtKeyVal(externalVariable, instancesRef);
		else {
			assert externalVariable.getName().equalsIgnorePrefix(SqlConstants.QN_EXTVAR);
			visitFcExtVar(externalVariable, instancesRef);
		}
	}

	
	/**
	 * create a select on a temp table for one external variable.
	 */
	protected UnOpProject createTempTableSelect(final String externalVar, final int columnNr, final int sqlType,
			final int qualifier, final Expression instances, final int rowMode, final int columnMode) throws XQueryException {

		// Builds the temp table for one external variable and selects from it through the other
		// overload.
		TempTable tt = new TempTable(externalVar, columnNr, sqlType, qualifier, rowMode, columnMode);
		tt.setTempTableInstancesRef(instances);
		return createTempTableSelect(tt);
	}
	
	/**
	 * SELECT column 1 FROM the temp table WHERE column 6 = column 4, plus column 1 IS NOT NULL for
	 * quantifier 3, plus column 2 = instances when instances are given.
	 */
	protected UnOpProject createTempTableSelect(final TempTable tt) throws XQueryException {
		Expression res	= null;
		
		// create a temp-table alias
		RenameRelation tempTableRename = new RenameRelation(tt, _generationContext.getRelationName());
		
		List selcts = AlgebraTools.CreateList();

		selcts.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 4)));

		if (tt.getExternalVariable().getXQuantifier() == 3)
			selcts.add(new UnOpIsNull(createTempTableAttr(tempTableRename, 1), true));
			
		Expression instances = tt.getTempTableInstancesRef();
		if (instances != null) {
			AttributeExpression instanceColumn = createTempTableAttr(tempTableRename, 2);
			selcts.add(new BinOpCompare(Constants.EQ_COMPOP, instanceColumn, instances));
		}

		// restrict the temp-table rows and add a projection
		res = new UnOpProject(new UnOpRestrict(tempTableRename, selcts), _generationContext);
		
		((UnOpProject) res).addItemForceRename(createTempTableAttr(tempTableRename, 1));
		
		return (UnOpProject) res;
	}
	 
	/**
	 * create a select on the instances temp table.
	 */
	private void visitFcExtVarInstances() throws XQueryException {
		// A fixed temp table named inst. Its rows are matched on column 6 = column 5 and column 3
		// = 1, and column 2 is selected. The project is pushed, and createUpdate pops it.
		String externalVar = "inst";
		
		TempTable tt	= new TempTable(externalVar, 0, 15, 0, 5);
		RenameRelation tempTableRename = new RenameRelation(tt, _generationContext.getRelationName());
		
		List selcts		= AlgebraTools.CreateList();

		// join and filter
		selcts.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 5)));
		selcts.add(new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(tempTableRename, 3), new LitGeneric(1)));
		UnOpProject ttp = new UnOpProject(new UnOpRestrict(tempTableRename, selcts), _generationContext);
		
		// add projection
		ttp.addItemForceRename(createTempTableAttr(tempTableRename, 2));	
		
		_returnStack.push(ttp);
	}
	

	private void visitFcIfNull(FunctionCall expr) throws XQueryException {
		// get the arguments
		List newArgs = translate(expr.getArguments());
		assert newArgs != null && newArgs.size() == 2: "Function ifNull must have two arguments" ;
		// The two translated arguments become a JDBC IFNULL escape.
		_returnStack.push(JdbcEscape.IFNULL(newArgs));
	}

	/**
	 * Process fn:xmlquery
	 */
	private void visitFcXmlQuery( FunctionCall fc ) throws XQueryException {
		// The full expression tree is requested only when the call stands where a boolean is
		// expected: a where clause, the argument of fn:not, an operand of and or or, an if
		// condition, or a satisfies clause.
		XMLQuery xmlQueryObj = new XMLQuery(_session, this);
		boolean	fullExpressionTree = false;
		
		// detect if this subquery is used in a where context, in which we can add filtering constraints
		switch (fc.getParent().getExpressionKind()) {
			case com.ellefen.xquery.expr.Expression.FLWOR_EXPR : 
				if (((FLWORExpr) fc.getParent()).getWhereClause() == fc) 
					fullExpressionTree = true;
				break;
				
			case com.ellefen.xquery.expr.Expression.FUNCTION_CALL : 
				if (((FunctionCall) fc.getParent()).getBuiltInFunction() == BuiltInFunctions.FN_NOT) 
					fullExpressionTree = true;
				break;

			case com.ellefen.xquery.expr.Expression.AND_EXPR : 
			case com.ellefen.xquery.expr.Expression.OR_EXPR : 
				fullExpressionTree = true;
				break;
			
			case com.ellefen.xquery.expr.Expression.IF_EXPR : 
				if (((IfExpr) fc.getParent()).getIfExpression() == fc) 
					fullExpressionTree = true;
				break;

			case com.ellefen.xquery.expr.Expression.QUANTIFIED_EXPR : 
				if (((QuantifiedExpr) fc.getParent()).getSatisfiesExpression() == fc) 
					fullExpressionTree = true;
				break;

			default:
		}
		Expression result = xmlQueryObj.run(fc, fullExpressionTree);
		_returnStack.push(result);		
	}		

	private void visitFcExists(List newArgs) throws XQueryException {
		// get the arguments
		assert newArgs != null && newArgs.size() == 1: "Exists function must have one argument" ;

		// fn:exists uses the not-null form of getNotNullPred and fn:empty below the null form;
		// mergeFun is off, so unions are tested with EXISTS.
		Expression result = getNotNullPred((Expression) newArgs.get(0), true, false);
		_returnStack.push(result);
	}		

	private void visitFcEmpty(List newArgs) throws XQueryException {
		// get the arguments
		assert newArgs != null && newArgs.size() == 1: "Empty function must have one argument" ;
		Expression result = getNotNullPred((Expression) newArgs.get(0), false, false);
		_returnStack.push(result);
	}		

	private void visitFcDistinctValues(FunctionCall expr, List newArgs) throws XQueryException {
		// get the arguments	
		assert newArgs != null && newArgs.size() == 1: "Function fn:distinct-values must have one argument";
		// distinct-values over a union, or over a project over a renamed union, marks the union
		// distinct and returns it without the wrapper. Otherwise the project itself is marked
		// distinct; any other operand is not supported.
		Expression arg0 = (Expression) newArgs.get(0);
		Expression result = null;
		
		// first check if we can detect Distinct FLWOR pattern and fold it into one DISTINCT operator
		switch (arg0.getExpressionKind()) {
			case Expression.BIN_OP_MERGE : 
				((BinOpMerge) arg0).setDistinct(true);
				result = arg0;
				break;
				
			case Expression.UN_OP_PROJECT :
				Expression renameExpr = ((UnOpProject) arg0).getOperand();
				if (renameExpr.getExpressionKind() == Expression.RENAME_RELATION) {
					Expression mergeExpr = ((RenameRelation) renameExpr).getOperand(); 
					
					if (mergeExpr.getExpressionKind() == Expression.BIN_OP_MERGE) {
						((BinOpMerge) mergeExpr).setDistinct(true);
						result = ((RenameRelation) renameExpr).getOperand();
					}
				}
				
				if (result == null) {
					result = arg0;
					((UnOpProject) result).setDistinct(true);
				}
				break;
				
			default:
				notSupported(expr);
				break;
		}

		_returnStack.push(result);
	}		


	/**
	 * 	Wraps a sum aggregate in IFNULL with the default value (0 if none given)
	 */
	private Expression addChecksFcAggregateSum(Expression aExpr, Expression defaultExpr) throws XQueryException {
		// The sum is wrapped in IFNULL with the default value, 0 when none is given. A null
		// literal sum is replaced by the default directly.
		Expression result;
		assert aExpr != null;
		if (defaultExpr == null)
			defaultExpr = new LitGeneric(0);

		if (aExpr.getExpressionKind() == Expression.LIT_NULL)
			result = defaultExpr;
		else 
			result = JdbcEscape.IFNULL(aExpr, defaultExpr);

		return result;
	}

    /**
     * Predicate handed to XQType.forEachR in visitFcConcat to test whether an argument type is
     * xs:string.
     */
    private XQType.BooleanFunction XQTypeIsXsString = new XQType.BooleanFunction() {
        public boolean f(XQType x) { return x.isXsString(); }
    };

    /**
     * Builds an aggregate over the operand's relation. Over a project the first item is
     * aggregated, and a project whose first item is itself an aggregate is wrapped in a renamed
     * relation so that aggregates nest. Over a union the union is renamed and its first column
     * aggregated. A scalar or one-row subquery is used as it is. Only sum takes a second argument,
     * its default.
     */
    private void visitFcAggregate(FunctionCall expr, int kind, List args) throws XQueryException
    {
        Expression aggregate = null;
        Expression modifier = null;

        assert args != null;
        assert kind != 4 || args.size() == 1 || args.size() == 2 : "Aggregate function SUM must have one or two arguments";
        assert kind == 4 || args.size() == 1 : "Aggregate functions must have one argument";

        Expression operand = (Expression)args.get(0);
        if (kind == 4 && args.size() == 2)
            modifier = (Expression)args.get(1);

        switch(operand.getExpressionKind())
        {
            case Expression.UN_OP_PROJECT:
                {
                    UnOpProject proj = (UnOpProject)operand;
                    // The project's distinct flag carries over to the aggregate, so
                    // distinct-values inside an aggregate becomes an aggregate over distinct
                    // values.
                    boolean distinct = proj.getDistinct();

                    Expression item = ((UnOpProject)operand).getFirstAttribute();
                    if (item.getExpressionKind() == Expression.RENAME_ITEM)
                        item = ((RenameItem)item).getOperand();

                    if (aggregate == null && item.getExpressionKind() == Expression.UN_OP_AGGREGATE)
                    {
                        RenameRelation rename = new RenameRelation(proj, _generationContext.getRelationName());
                        aggregate = new FunAggregate(kind, new AttributeExpression(rename, proj.getFirstAttribute()), false);
                        aggregate = new UnOpAggregate(rename, aggregate, _generationContext);
                    }
                    else
                    {
                        aggregate = new FunAggregate(kind, item, distinct);
                        aggregate = new UnOpAggregate(((UnOpProject)operand).getOperand(), aggregate, _generationContext);
                    }
                }
                break;
            case Expression.BIN_OP_MERGE:
                {
                    BinOpMerge merge = (BinOpMerge)operand;
                    RenameRelation rename = new RenameRelation(merge, _generationContext.getRelationName());
                    aggregate = new FunAggregate(kind, new AttributeExpression(rename, merge.getFirstUnOpProject().getFirstAttribute()), false);
                    aggregate = new UnOpAggregate(rename, aggregate, _generationContext);

                }
                break;
            default:
                if (Expression.IsExpression(operand) || Expression.IsOneRowSubquery(operand))
                    aggregate = operand;
                else
                    notSupported(expr);
                break;
        }

        if (kind == 4)
            aggregate = addChecksFcAggregateSum(aggregate, modifier);

        _returnStack.push(aggregate);
    }

    private void visitFcAbs(List arguments) throws XQueryException
    {
        XfAbs abs = new XfAbs(arguments);

        _returnStack.push(abs);
    }

    private void visitFcCeiling(List arguments) throws XQueryException
    {
        XfCeiling ceiling = new XfCeiling(arguments);

        _returnStack.push(ceiling);
    }

    private void visitFcFloor(List arguments) throws XQueryException
    {
        XfFloor floor = new XfFloor(arguments);

        _returnStack.push(floor);
    }

    private void visitFcRound(List arguments) throws XQueryException
    {
        XfRound round = new XfRound(arguments);

        _returnStack.push(round);
    }

    private void visitFcConcat(FunctionCall expr) throws XQueryException
    {
        // Boolean arguments are cast to CHAR, string or empty-typed arguments stay as they are,
        // and all others are cast to VARCHAR, so every argument is a string for the concatenation.
        final ExpressionList args = expr.getArguments();

        assert args != null && args.size() >= 2 : "String-function concat must have two or more arguments";

        Expression ex;
        List arguments = AlgebraTools.CreateList(args.size());

        ExpressionIterator iter = args.iterator();

        for (; iter.hasNext();)
        {
            com.ellefen.xquery.expr.Expression arg = iter.next();

            ex = translate(arg);

            XQType type = arg.getXQType();
            if(type!= null && type.isXsBoolean())
                arguments.add(new XfCast(ex, new JdbcType(Types.CHAR)));
            else if(type!= null && (type.forEachR(XQTypeIsXsString) || type.isEmpty()))
                arguments.add(ex);
            else
                arguments.add(new XfCast(ex, new JdbcType(Types.VARCHAR)));
        }

        XfConcat concat = new XfConcat(arguments);

        _returnStack.push(concat);
    }

    private void visitFcStringLength(List arguments) throws XQueryException
    {
        XfStringLength strLen = new XfStringLength(arguments);

        _returnStack.push(strLen);
    }

    private void visitFcUpperCase(List arguments) throws XQueryException
    {
        XfUpperCase ucase = new XfUpperCase(arguments);

        _returnStack.push(ucase);
    }

    private void visitFcLowerCase(List arguments) throws XQueryException
    {
        XfLowerCase lcase = new XfLowerCase(arguments);

        _returnStack.push(lcase);
    }

    private void visitFcTranslate(List arguments) throws XQueryException
    {
        XfTranslate trans = new XfTranslate(arguments);
        _returnStack.push(trans);
    }

    private void visitFcContains(List arguments) throws XQueryException
    {
        XfContains contains = new XfContains(arguments);
        _returnStack.push(contains);
    }

    private void visitFcStartsWith(List arguments) throws XQueryException
    {
        XfStartsWith startsWith = new XfStartsWith(arguments);
        _returnStack.push(startsWith);
    }

    private void visitFcEndsWith(List arguments) throws XQueryException
    {
        XfEndsWith endsWith = new XfEndsWith(arguments);
        _returnStack.push(endsWith);
    }

    private void visitFcSubstringBefore(List arguments) throws XQueryException
    {
        XfSubstringBefore subBef = new XfSubstringBefore(arguments);
        _returnStack.push(subBef);
    }

    private void visitFcSubstringAfter(List arguments) throws XQueryException
    {
        XfSubstringAfter subAfter = new XfSubstringAfter(arguments);
        _returnStack.push(subAfter);
    }

    private void visitFcSubstring(List arguments) throws XQueryException
    {
       XfSubString substring = new XfSubString(arguments);
       _returnStack.push(substring);
    }

    private void visitFcReplace(List arguments) throws XQueryException
    {
       XfReplace replace = new XfReplace(arguments);
       _returnStack.push(replace);
    }

    private void visitFcTrue(List arguments) throws XQueryException
    {
        assert arguments == null || arguments.size() == 0 : "Boolean-function not must have zero arguments";
        _returnStack.push(new LitBoolean(true));
    }

    private void visitFcFalse(List arguments) throws XQueryException
    {
        assert arguments == null || arguments.size() == 0 : "Boolean-function not must have zero arguments";
        _returnStack.push(new LitBoolean(false));
    }

    private void visitFcNot(FunctionCall expr, List arguments) throws XQueryException
    {
        Expression expr1;
        assert arguments != null && arguments.size() == 1 : "Boolean-function not must have one argument";

        // A nillable operand gives CASE WHEN operand THEN false ELSE true, which yields true when
        // the condition is unknown, whereas SQL NOT would stay unknown. For one database type
        // nillability comes only from the algebra; for the others the XQuery type also counts. One
        // further database type always uses the CASE form for AND and OR operands.
        expr1 = (Expression)arguments.get(0);
        boolean nillableForOracle = true;
        if (this._session.databaseType == ExtractorSession.ORACLE)// Oracle-specific
        { 
          nillableForOracle = isNillableForOracle(expr1);
        }
        else
        {
          if (expr.getArguments().get(0).getXQType() != null)
          nillableForOracle=expr.getArguments().get(0).getXQType().isNillable() || isNillableForOracle(expr1);
        }
        
        if (nillableForOracle || (this._session.databaseType == ExtractorSession.DB2_OS390 && expr1.getExpressionKind()
            == Expression.BIN_OP_BOOLEAN))
        {
          Expression ex = checkBooleanExpression(expr1);
          expr1 = new IfThenElse(ex, new LitBoolean(false), new LitBoolean(true));
        }
        else
          expr1 = createUnOpNot(expr1);

        _returnStack.push(expr1);
    }

    /**
     * True unless the algebra shows a value is always present: a non-nullable column, a literal,
     * EXISTS, IS NULL, NOT, a bind marker with a non-nillable quantifier, or operands of
     * comparisons, AND, OR and CASE that are all non-nillable.
     */
    private boolean isNillableForOracle(Expression expr) throws XQueryException {

      switch(expr.getExpressionKind())
      {  
        case Expression.ATTRIBUTE_EXPRESSION:
            if (((AttributeExpression)expr).getUnderlyingExpr().getExpressionKind()==Expression.ATTRIBUTE)
              return  ((Attribute)((AttributeExpression)expr).getUnderlyingExpr()).getAttributeMetaData().getType().getNullable();        
            else
              return true;
        case Expression.LIT_BOOLEAN:
        case Expression.LIT_GENERIC:        
        case Expression.UN_OP_EXISTS:        
        case Expression.UN_OP_IS_NULL:
        case Expression.UN_OP_NOT:
          return false;
        case Expression.BIN_OP_BOOLEAN:
        case Expression.BIN_OP_COMPARE:
            return isNillableForOracle(((BinaryOperator)expr).getLeftOperand()) 
            || isNillableForOracle(((BinaryOperator)expr).getRightOperand());        
        case Expression.BIND_MARKER:
            return Quantifier.nillable(((BindMarker)expr).getExternalVariable().getXQuantifier());    
        case Expression.IF_THEN_ELSE:
            return isNillableForOracle(((IfThenElse)expr).getThen()) 
            || isNillableForOracle(((IfThenElse)expr).getElse());        
      }      
      return true;
    }

    private void visitFcDateTime(List arguments) throws XQueryException
    {
        assert arguments != null && arguments.size() == 2 : "Constructor function fn:dateTime must have two arguments";
        XfDateTime fdt = new XfDateTime(arguments);

        _returnStack.push(fdt);
    }

    private void visitFcCurrentDateTime(List arguments) throws XQueryException
    {
        XfCurrentDateTime fcurdt ;
        assert arguments == null || arguments.size() == 0 : "Context-function current-date-time must have zero arguments";
        fcurdt = new XfCurrentDateTime();
       
        _returnStack.push(fcurdt);
    }

    private void visitFcCurrentDate(List arguments) throws XQueryException
    {
        XfCurrentDate fcurdt;
        assert arguments == null || arguments.size() == 0 : "Context-function current-date must have zero arguments";
        fcurdt = new XfCurrentDate();
        
        _returnStack.push(fcurdt);

    }

    private void visitFcCurrentTime(List arguments) throws XQueryException
    {
        XfCurrentTime fcurtime ;
        assert arguments == null || arguments.size() == 0 : "Context-function current-time must have zero arguments";
        
        fcurtime = new XfCurrentTime();

        _returnStack.push(fcurtime);
    }

    private void visitFcEllefenDecimal(List arguments) throws XQueryException
    {
        assert arguments != null && arguments.size() == 3 : "Ellefen-function decimal must have three arguments";
        DfDecimal dec = new DfDecimal(arguments);
        _returnStack.push(dec);
    }
    //
    // aggregation of the first projected item
    //
    private void visitFcXMLAgg(FunctionCall expr) throws XQueryException
    {
        Expression arg0;

        // Aggregates the real expression behind the first item of the project, with kind 5, over
        // the project's operand.
        arg0 = (translate(expr.getArguments().get(0)));
        assert arg0.getExpressionKind() == Expression.UN_OP_PROJECT;

        UnOpProject proj = (UnOpProject)arg0;
        Expression op = (Expression)proj.getItemList().get(0);
        op = UnOpProject.GetRealExpression(op);

        Expression agg = new FunAggregate(5, op, false);
        UnOpAggregate xmlAgg = new UnOpAggregate(proj.getOperand(), agg, _generationContext);

        _returnStack.push(xmlAgg);
    }

   /**
    * Translates a call of a generic SQL function by name. A single atomic parameter declared with
    * + or * makes the call aggregate its argument, and the same shapes as in visitFcAggregate are
    * handled. For XML-query functions every argument at index 2, 4, ... must translate to a
    * literal, otherwise EX0099 names the third declared parameter.
    */
   private void visitFcEllefenGenericFunction(FunctionCall expr, boolean isDistinct) throws XQueryException
   {
       DfSqlGenericFunction generic;
       String name;
       name = expr.getName().getLocalPart();

       final ExpressionList args = expr.getArguments();
       List arguments = translate(args);

       // a single atomic parameter that takes a sequence makes the call an aggregate
       boolean isAggregatedType = false;
       if(args!=null && args.size()==1)
       {
          FunctionDecl[] decls = expr.getFunctionDeclarations();
          assert decls.length == 1;            
          XQType ftype = decls[0].getParameters().get(0).getXQType();
          if(ftype!=null && ftype.isAtomicType())
          {
              switch(ftype.getOccurrence())
              {
                  case Quantifier.ONE_OR_MORE:                                                  
                  case Quantifier.ZERO_OR_MORE:
                       isAggregatedType = true;
                      break;
              }
          }
       }
            

       generic = new DfSqlGenericFunction(name, arguments, isDistinct);
       generic.setXExpression(expr);
       
       if(generic.getBuiltInFunctionId() == DfSqlGenericFunction.DB2_XMLQUERY_NARGS
            || generic.getBuiltInFunctionId() == DfSqlGenericFunction.DB2_XMLQUERY_3ARGS)
        {
            for(int i = 2 ; i < arguments.size() ; i += 2)
            {
                if (((Expression)arguments.get(i)).getExpressionKind() != Expression.LIT_GENERIC)
                {
                    com.ellefen.xquery.expr.Expression arg = args.get(i);
                    VarName errName = ((Param) expr.getFunctionDeclarations()[0].getParameters().get(2)).getName();
                    throw new XQueryException("EX0099", ExtractorMessage.Messages,
                            new Object[] {errName.getName(),
                            expr.getName().toString()}, arg.getLineNumber(),
                            arg.getColumnNumber(), null);
                }
            }        
        }
       
       if(isAggregatedType)
       {
           Expression operand = (Expression)arguments.get(0);
           switch(operand.getExpressionKind())
           {
               case Expression.BIN_OP_MERGE:
                   {
                       // Over a union the union is renamed, its first column becomes the
                       // function's argument, and the function becomes the aggregate over it.
                       Expression item = ((BinOpMerge)operand).getFirstUnOpProject();
                       item =  (Expression)((UnOpProject)item).getItemList().get(0);
                       RenameRelation rename = new RenameRelation(operand, _generationContext.getRelationName());
                       item = new AttributeExpression(rename, item);
                       arguments.set(0, item);
                       item.setFather(generic);                       
                       UnOpAggregate extractorAgg = new UnOpAggregate(rename, generic, _generationContext);
                       _returnStack.push(extractorAgg);
                   }
                   break;
               case Expression.UN_OP_PROJECT:
               case Expression.UN_OP_AGGREGATE:
                  {
                       Expression item = (Expression)((UnOpProject)operand).getItemList().get(0);
                       item = UnOpProject.GetRealExpression(item);
                       arguments.set(0, item);
                       item.setFather(generic);
                       UnOpAggregate extractorAgg = new UnOpAggregate(((UnOpProject)operand).getOperand(), generic, _generationContext);
                       _returnStack.push(extractorAgg);
                   }
                   break;
               default:
                  {
                       // A non-relation argument is not aggregated; the call is wrapped in a
                       // project over a dummy table.
                       UnOpProject extractorProj = new UnOpProject(new DummyTable(), generic, _generationContext);
                       _returnStack.push(extractorProj);
                   }
           }
       }
       else
       _returnStack.push(generic);
  }

   
   private void visitFcEllefenLTrim(List arguments) throws XQueryException
   {
       DfLTrim ltrim;
       assert arguments != null && arguments.size() == 1 : "Ellefen-function ltrim must have one argument";
       ltrim = new DfLTrim(arguments);
       _returnStack.push(ltrim);

   }

   private void visitFcEllefenRTrim(List arguments) throws XQueryException
   {
       DfRTrim rtrim;
       assert arguments != null && arguments.size() == 1 : "Ellefen-function rtrim must have one argument";
       rtrim = new DfRTrim(arguments);
       _returnStack.push(rtrim);
   }
   
    /**
     * Asserts a string literal and returns its text unchanged.
     */
    private String getLiteralStrChars(com.ellefen.xquery.expr.Expression e)
    {
        assert e.getExpressionKind() == com.ellefen.xquery.expr.Expression.LITERAL;
        assert ((Literal)e).getType() == Literal.STRING;

        return((Literal)e).getCharacters();
    }

    private int getLiteralInt(com.ellefen.xquery.expr.Expression e)
    {
        assert e.getExpressionKind() == com.ellefen.xquery.expr.Expression.LITERAL;

        // Integer.valueOf throws NumberFormatException when the literal text is not an integer.
        return Integer.valueOf(((Literal)e).getCharacters()).intValue();
    }
    
    /**
     * Casts the single argument to jdbcType. The cast is skipped when the argument's static base
     * type already maps to that JDBC type (apart from the excluded type ids and when an xmlquery
     * call is involved). String literals cast to date, time or timestamp are retyped in place. A
     * boolean cast to VARCHAR uses CHAR.
     */
    private void createCastArg0(ExpressionList args, int jdbcType) throws XQueryException
    {
        assert args.size() == 1;

        XQType type0 = args.get(0).getXQType();

        Expression firstArg = (Expression)translateAndAtomize(args).get(0);
        if(Expression.IsBooleanExpression(firstArg))
            firstArg = CreateBooleanValue(firstArg);

        if (type0!= null && type0.isAtomicType())
        {
            XQType base = XQType.getCommonBaseType(type0);
            int builtInType = base!=null?base.getBaseBuiltInTypeId():type0.getBaseBuiltInTypeId();

            if ( builtInType != -1 &&
                 builtInType != -3 &&
                 builtInType != -2 &&
                 builtInType != 43 &&
               SqlUtil.MapAtomic2JDBCType(builtInType) == jdbcType && !AlgebraTools.hasXMLQuery(firstArg))
            {
                _returnStack.push(firstArg);
                return;
            }
        }

        if ( firstArg.getExpressionKind() == Expression.LIT_GENERIC && ((LitGeneric)firstArg).getLiteralType() == LitGeneric.STRING )
        {
            switch(jdbcType)
            {
                case Types.DATE:
                    ((LitGeneric)firstArg).setLiteralType(6);
                    _returnStack.push(firstArg);
                    return;
                case Types.TIME:
                    ((LitGeneric)firstArg).setLiteralType(7);
                    _returnStack.push(firstArg);
                    return;
                // For a timestamp literal the T between the date and the time is replaced by a
                // space.
                case Types.TIMESTAMP:
                    ((LitGeneric)firstArg).setLiteralType(5);
                    ((LitGeneric)firstArg).setValue(((LitGeneric)firstArg).getValue().replace('T', ' '));
                    _returnStack.push(firstArg);
                    return;
            }
        }
        
        if (jdbcType == Types.VARCHAR)
        {
            com.ellefen.xquery.expr.Expression qryArg = args.get(0);

            if (qryArg.getXQType() != null && qryArg.getXQType().isXsBoolean())
                jdbcType = Types.CHAR;
        }

        firstArg = _session._algebraTools.createCast(firstArg, jdbcType);
        _returnStack.push(firstArg);
    }
    
    /**
     * For a union the item is added to the first project, where it may be renamed, and clones of
     * the resulting item are added to the other projects, so every branch uses the same name.
     * Returns the item of the first project.
     */
    private static Expression AddItem(Expression merge, Expression item) throws XQueryException
    {
        assert merge != null;
        assert item != null;
              
        Expression proj = null;

        switch(merge.getExpressionKind())
        {
            case Expression.BIN_OP_MERGE:
                {
                    List projects= ((BinOpMerge)merge).getAllUnOpProjects();
                    proj = AddItem((Expression)projects.get(0), item.cloneExpression());
                    int size = projects.size();
                    for(int i = 1 ; i < size ; i++)
                    {
                        AddItemWithoutRename((Expression)projects.get(i), proj.cloneExpression());
                    }
                 }
                 break;
            case Expression.UN_OP_PROJECT:
                proj = ((UnOpProject)merge).addItem(item);
                break;
            default:
                assert false;
                break;
         }

         return proj;
    }

    /**
     * For a union the original item goes into the first project and clones into the others.
     */
    private static void AddItemWithoutRename(Expression merge, Expression item) throws XQueryException
    {
        assert merge != null;
        assert item != null;

        switch(merge.getExpressionKind())
        {
            case Expression.BIN_OP_MERGE:
                {
                    List projects = ((BinOpMerge)merge).getAllUnOpProjects();
                    int size = projects.size();
                    for( int i=0; i<size; i++)
                    {
                        AddItemWithoutRename((Expression)projects.get(i), (i==0? item:item.cloneExpression()));
                    }
                }
                break;
            case Expression.UN_OP_PROJECT:
                    ((UnOpProject)merge).addItemWithoutRename(item);
                    break;
            default:
                assert false;
                break;
        }
    }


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
        // Renames item itemIndex, in every project of a union. An existing RenameItem changes its
        // name; otherwise the item is wrapped.
        assert (expression != null);
        assert (newName != null);
        Expression parent = null;

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_MERGE: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                UnOpProject currentOp = (UnOpProject) ops.get(i);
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
        case Expression.UN_OP_PROJECT: // project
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
        // For a union the first project's insert decides the item and its name, and clones of that
        // item go into the other projects at the same index.
        assert (expression != null);
        assert (newItem != null);
        Expression parent = null;

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_MERGE: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            parent = InsertItem((Expression) ops.get(0), itemIndex, newItem.cloneExpression());
            int opsSize = ops.size();
            for (int i = 1; i < opsSize; i++) {
                InsertItemWithoutRename((Expression) ops.get(i), itemIndex, parent.cloneExpression());
            }
            break;
        case Expression.UN_OP_PROJECT: // project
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
        // The original goes into the first project and clones into the others.
        assert (expression != null);
        assert (newItem != null);

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_MERGE: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                InsertItemWithoutRename((Expression) ops.get(i), itemIndex, (i == 0) ? newItem : newItem.cloneExpression());
            }
            break;
        case Expression.UN_OP_PROJECT: // project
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
        // Every project of a union receives its own clone.
        assert (expression != null);
        assert (newItem != null);

        switch (expression.getExpressionKind()) {
        case Expression.BIN_OP_MERGE: // merge
            List ops = ((BinOpMerge) expression).getAllUnOpProjects();
            int opsSize = ops.size();
            for (int i = 0; i < opsSize; i++) {
                SetItemWithoutRename((Expression) ops.get(i), itemIndex, newItem.cloneExpression());
            }
            break;
        case Expression.UN_OP_PROJECT: // project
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
        // Collects the algebra of the blocks in list that get their own query: blocks that are not
        // nested loops and not rewrite 3, and that are not members of a sort group. A group
        // starter counts but is never descended into. With recurse set, other blocks are descended
        // into. Each collected algebra moves to sqlList and is cleared on its Qdb. Returns count
        // plus the number collected.
        if (list == null || list.size() <= 0) {
            return count;
        } else {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Qdb currentQdb = (Qdb) iterator.next();
                if (currentQdb.isNestedLoop()) {
                    continue;
                }
                switch (currentQdb.getRewriteAlgorithm()) {
                case 3:
                    continue;
                }
                switch (currentQdb.partOfSortGroup()) {
                case Qdb.SORTGROUP_START:
                    count++;
                    sqlList.add(currentQdb.getSQLAlgebra());
                    currentQdb.setSQLAlgebra(null);
                    break;
                case Qdb.PART_OF_SORTGROUP:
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
     * Renames the items of every later project of the union to the name at the same position in
     * the first project, wrapping items that are not RenameItems. All projects must have the same
     * item count.
     */
    public static void checkNamesUnion(BinOpMerge merge) {
        List projectList = merge.getAllUnOpProjects();
        List opList0 = ((UnOpProject) projectList.get(0)).getItemList();
        int size0 = opList0.size();
        int numberOfOps = projectList.size();
        for (int p = 1; p < numberOfOps; p++) {
            List opList_p = ((UnOpProject) projectList.get(p)).getItemList();
            assert (size0 == opList_p.size()) : "Invalid Union: " + merge + "\nUnOpProject " + p + " has wrong number of items "
                    + opList_p.size() + " instead of " + size0;
            for (int i = 0; i < size0; i++) {
                Expression itemP = (Expression) opList_p.get(i);
                Expression itemI = (Expression) opList0.get(i);
                if (!itemP.getName().equals(itemI.getName())) {
                    if (itemP.getExpressionKind() == Expression.RENAME_ITEM) { // rename item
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
        // Gathers the operands and predicates under the project. Subqueries over bounded temp
        // tables found in predicates, select items, operands and sort specs are moved into them,
        // and if any operand was added the project's operand is rebuilt as a join.
        assert (expression != null && (expression.getExpressionKind() == Expression.UN_OP_PROJECT || expression.getExpressionKind() == Expression.UN_OP_SORT));

        UnOpSort sort = null;
        UnOpProject project = null;

        switch (expression.getExpressionKind()) {
        case Expression.UN_OP_SORT: // sort
            sort = (UnOpSort) expression;
            project = (UnOpProject) sort.getOperand();
            break;
        case Expression.UN_OP_PROJECT: // project
            project = (UnOpProject) expression;
            break;
        default:
            assert (false);
        }

        // For a join or restrict these are the live lists of that operator; otherwise new lists
        // are built.
        List predicates;
        List operands;
        switch (project.getOperand().getExpressionKind()) {
        case Expression.JOIN: // join
            predicates = ((Join) project.getOperand()).getPredicateList();
            operands = ((Join) project.getOperand()).getOperandList();
            break;
        case Expression.UN_OP_RESTRICT: // restrict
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

        int oldSize = operands.size();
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

        // Only projects directly under an xmlquery call are changed. A project over a restrict
        // over a renamed temp table with a bounded quantifier gives its restrict predicates and
        // its relation to the outer query, its temp table is marked as having a null value
        // inserted, and the project is replaced in its father by its first item's operand.
        class visitor extends DefaultCompleteVisitor {
            public void visit(UnOpProject expression) throws XQueryException {
                if (expression.getFather() != null && expression.getFather().getExpressionKind() == Expression.DF_XMLQUERY) {

                    boolean unesting = false;
                    Expression subquery = expression.getOperand();

                    switch (subquery.getExpressionKind()) {
                    case Expression.UN_OP_RESTRICT: // restrict
                        Expression op1 = ((UnOpRestrict) subquery).getOperand();
                        if (op1.getExpressionKind() == Expression.RENAME_RELATION) { // rename relation
                            Expression op2 = ((RenameRelation) op1).getOperand();
                            if (op2.getExpressionKind() == Expression.TEMP_TABLE) { // temp table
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
                        Expression expr = ((RenameItem) expression.getParameterList().get(0)).getOperand();
                        expression.getFather().replaceChild(expression, expr);
                    }
                }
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
     * Visitor that correlates an update's temp tables and bind markers with the instance
     * expression. Bind markers become temp-table columns, and the temp tables and join predicates
     * this creates are collected per enclosing project and attached to that project's operand.
     */
    class ChangeBindMarkersIntoBatch extends DefaultCompleteVisitor {
        private List _extraOprndList, _extraRestrictList;
        private ExtVarInstance _extVarInstances;

        /**
         * The lists passed in collect whatever is found outside any project.
         */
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
            // Every temp table reached is given the instance expression itself, not a clone.
            expr.setTempTableInstancesRef(_extVarInstances._tempTableExt);
        }

        /**
         * Attaches the collected operands and predicates to a project's operand. A dummy table or
         * a single relation can only take predicates, so it is wrapped in a restrict. A join takes
         * both. A restrict takes the predicates, or, when there are operands too, is replaced by a
         * join of them with its own operand.
         */
        private void checkRestrictItems(Expression oprnd) {
            if (_extraRestrictList.isEmpty()) {
                return;
            }

            switch (oprnd.getExpressionKind()) {
            case Expression.DUMMY_TABLE:
                assert (_extraOprndList.isEmpty());
                boolean found = oprnd.getFather().replaceChild(oprnd, new UnOpRestrict(oprnd, _extraRestrictList));
                assert (found);
                break;
            case Expression.RENAME_RELATION: // rename relation
                assert (_extraOprndList.isEmpty());
                found = oprnd.getFather().replaceChild(oprnd, new UnOpRestrict(oprnd, _extraRestrictList));
                assert (found);
                break;
            case Expression.JOIN: // join: simply add to the join
                Join join = (Join) oprnd;
                join.addOperandList(_extraOprndList);
                join.addPredicateList(_extraRestrictList);
                break;
            case Expression.UN_OP_RESTRICT: // restrict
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
            // Each project gets fresh lists, so temp tables made for its bind markers go into the
            // innermost enclosing project. The outer lists are restored afterwards.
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
            // With _onlySequences set, single-valued markers stay bind markers.
            if (_extVarInstances._onlySequences && !Quantifier.unbounded(expr.getExternalVariable().getXQuantifier())) {
                return;
            }
            RenameRelation renmRelOp = null;

            // A temp table for the same variable name and part already collected in this project
            // is reused, so one variable gets one temp table per project.
            int size = _extraOprndList.size();
            for (int i = 0; i < size && renmRelOp == null; i++) {
                RenameRelation currentRen = (RenameRelation) _extraOprndList.get(i);
                Expression operand = currentRen.getOperand();
                if (operand.getExpressionKind() == Expression.TEMP_TABLE) { // temp table
                    TempTable currentTable = (TempTable) operand;
                    if (currentTable.getExternalVariable().getVarName().equals(expr.getExternalVariable().getVarName()) && currentTable.getExternalVariable().getPart() == expr.getExternalVariable().getPart()) {
                        renmRelOp = currentRen;
                    }
                }
            }
            // New temp table at the front, joined on column 6 = column 4 and correlated through
            // column 2 = instance clone.
            if (renmRelOp == null) { // we must add the temp table instance
                // and the corresponding restrict
                Expression cloneForExternal = _extVarInstances._tempTableExt.cloneExpression();
                TempTable tempTable = new TempTable(expr.getExternalVariable());
                tempTable.setTempTableInstancesRef(cloneForExternal);
                renmRelOp = new RenameRelation(tempTable, _generationContext.getRelationName());
                _extraOprndList.add(0, renmRelOp);

                BinOpCompare join = new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(renmRelOp, 6),
                    createTempTableAttr(renmRelOp, 4));
                _extraRestrictList.add(join);
                join = new BinOpCompare(Constants.EQ_COMPOP, createTempTableAttr(renmRelOp, 2), cloneForExternal);
                _extraRestrictList.add(join);
            }
            // The marker is replaced in its father by column 1 of the temp table.
            boolean found = expr.getFather().replaceChild(expr, createTempTableAttr(renmRelOp, 1));
            assert (found);
        }

        public void visit(AttributeExpression expr) throws XQueryException {
            Expression underExp = expr.getUnderlyingExpr();
            if (underExp != null) {
                if (underExp.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) { // temp table attribute
                    TempTableAttribute tempTableAttr = (TempTableAttribute) underExp;
                    // A comparison on column 4 of a temp table correlates that table, and the
                    // table behind the attribute's instance, with the instance, and adds column 2
                    // = instance to the predicates.
                    if (tempTableAttr.getColumn() == 4) {
                        if (expr.getFather().getExpressionKind() == Expression.BIN_OP_COMPARE) {
                            // on the internal table we must create a restrict
                            // comparing the column with the external value
                            Expression cloneForExternal = _extVarInstances._tempTableExt.cloneExpression();
                            AttributeExpression attr = new AttributeExpression(expr.getTableInstance(), new TempTableAttribute(tempTableAttr.getTempTable(), 2));
                            tempTableAttr.getTempTable().setTempTableInstancesRef(cloneForExternal);
                            ((TempTable) expr.getTableInstance().getOperand()).setTempTableInstancesRef(cloneForExternal);
                            _extraRestrictList.add(new BinOpCompare(Constants.EQ_COMPOP, attr, cloneForExternal));
                        }
                    }
                }
            }
        }
    }

    /**
     * Instance context of an update: _tempTableExt is the expression that temp tables are
     * correlated with, and _onlySequences keeps single-valued external variables as bind markers.
     */
    static class ExtVarInstance {
        Expression _tempTableExt;// definition of the external variable
        boolean _onlySequences;
    }

}
