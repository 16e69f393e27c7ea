package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  Visitor to generate algebra
 *
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions
{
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
     *  Stack to pass back information from the middle of an expression to the parent
     */
    private UnsynchronizedStack _returnStack = null;
    
    /**
     *  Flwor information
     */
    private FlworInfo _flworInfo = null;
    
    /**
     * Generation context
     */
    protected GenerationContext _generationContext = null;

    /**
     * Passed to the session factory when gTempTableAddExpression picks the temp table column name
     * for a type.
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
        Expression retval = null;
        Expression retval2 = null;

        // The source join is projected once. Key columns and any values that cannot stay in the
        // statement become items of this projection, and the temp table is built from it.
        UnOpProject fromProject = new UnOpProject(createJoin(sourceLst, condLst),_generationContext);
        // The name joins the connection id and an object id from the extractor connection. For
        // example, connection 7 and id 3 give RATEMPU7_3.
        UTempTable tmpTbl = new UTempTable(fromProject, "RATEMPU" + _session.metadata.getConnectionID() + '_' + _session.extrConn.getUniqueDBObjectID());
        Expression selectStmt = null;
        
        RenameRelation tabInstance;   
        RenameRelation uTmpTblInstance;

        // 50028 deletes and 50030 updates the rows found by a key value, 50029 names a table
        if (50028==opKind || 50030==opKind)
        {
            // The casts below depend on argument 0 being a key-value function call. With
            // assertions off, a different argument fails with a ClassCastException instead.
            assert fc.getArguments().get(0).getExpressionKind() == 32 
                && ((FunctionCall)fc.getArguments().get(0)).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);
            TupleExpression tpl = (TupleExpression)translate(fc.getArguments().get(0));
            // Every key attribute is taken to share the table instance of the first one. It is
            // cloned so that rebinding the filter does not touch the translated tuple.
            tabInstance = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();            
            // Only deletes project distinct keys. Updates keep one temp row per source row.
            fromProject.setDistinct((50028==opKind));
            fromProject.addItemForceRename(tpl);

            // This is read right after the key tuple is added, so the loop sees only key items.
            // Value items are appended later by the target/value loop.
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
            
            // This is the key tuple rebound to the target table. It is compared position by
            // position with the temp table key columns, so both lists keep the same order.
            filterExpr = (TupleExpression)tpl.cloneExpression();
            int tplSize = filterExpr.getKeyList().size();
            for(int i=0; i<tplSize; i++)
            {
                 ((AttributeExpression)filterExpr.getKeyList().get(i)).setTableInstance(tabInstance);
            }
            filterExpr.setTableInstance(tabInstance);
            
            // When the database accepts several operands, the target and the temp table are
            // joined. Otherwise the target is restricted by a correlated EXISTS over the temp
            // table.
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
            // Only the first collection found for the literal name is used. An unknown name makes
            // next() throw NoSuchElementException.
            Table table = new Table((TableCollectionMetaData)_session.metadata.getCollectionMetaData(getLiteralStrChars(fc.getArguments().get(0))).iterator().next());
            tabInstance = new RenameRelation(table,_generationContext.getRelationName());   
            uTmpTblInstance = new RenameRelation(new UTempTableRef(tmpTbl),_generationContext.getRelationName());
            // For a table-named update, the temp table instance itself is the source handed to
            // createUpdateStmt.
            retval2 = uTmpTblInstance;
        }
        
        ExpressionList args = fc.getArguments();
        
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList targetLst = null;
        com.ellefen.xquery.extractor.algebra.nodes.ExpressionList valueLst = null;
        
        boolean definedTmpTbl = false;
        
        if (50029==opKind || 50030==opKind)
        {
           // Arguments after the first come in target/value pairs, so the count must be odd. For
           // example, 5 arguments give 2 pairs. An even count makes get(i+1) run past the end. For
           // deletes, both lists stay null.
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
               Expression value = checkValueExpression(target,translate((VarName)args.get(i+1)));

               targetLst.addExpression(target);
               
               // Values that cannot stay in the statement are computed in the source projection
               // and read back through the matching temp table column.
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
            // The projection needs at least one column, so a constant 1 fills an empty select
            // list.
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
        Expression retval = null;

        // Stays null for table-named updates. Only key-value targets get a filter.
        UnOpRestrict filterExpr = null;

        UnOpProject fromProject = new UnOpProject(createJoin(sourceLst, condLst),_generationContext);

        RenameRelation tabInstance;

        if (50028==opKind || 50030==opKind)
        {
            assert fc.getArguments().get(0).getExpressionKind() == 32 &&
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
                // Key items are renamed pk0, pk1 and so on, so each key bind marker has a stable
                // name. The id name is cleared.
                item.setOriginalQName(new QName("pk" + keyLstItem),0);
                item.setOriginalIdQName(null,0);
                // In the batch variant, a bind marker replaces the temp table key column in the
                // filter.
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
                   RenameItem item = (RenameItem)fromProject.addItem(valueExpr);
                   item.setOriginalQName(value.getName(),0);
                   // The value bind marker takes its name from the XQuery variable.
                   valueExpr = BindMarker.CreateKeyBindMarker(item,4);
               }
    
               valueLst.addExpression(valueExpr);
           }
        }
        
        // If there is no changes and the dependent flag is set 
        if (!definedTmpTbl && 50029==opKind && transformSelfJoinUpdate)
        {
            // A null projection means no parameter rows. It also skips the mapper below.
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
            // The mapper is built over the final item list, so every item must already be added by
            // this point.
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
       
        // A row number is added first so that each source row has an id. Temp table rows are
        // matched back to it later.
        RenameItem origRowIdExpr = (RenameItem)fromProject.addItemForceRename(new XfRowNum());
        
        // Setup the guts of the generic temp tables
        TempTable bridgeTmpTable = new TempTable("BI", _flworInfo.getUniqueNestedLoopCounter(),19,0,4);
        RenameRelation bridgeTableRef = new RenameRelation(bridgeTmpTable,_generationContext.getRelationName());

        // Table references for the normal exists filter
        List joinTbls = null;
        List bridgeCondLst = AlgebraTools.CreateList();
        // This is the first bridge condition. The key comparison is appended to the same list
        // further down.
        bridgeCondLst.add(new BinOpCompare(0,createTempTableAttr(bridgeTableRef, 6),createTempTableAttr(bridgeTableRef, 4)));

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
            
            assert fc.getArguments().get(0).getExpressionKind() == 32 &&
               ((FunctionCall)fc.getArguments().get(0)).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL);

            // This is the local name of the key-value call's variable argument. sqlQuantifier is
            // appended to it, so "k" with 2 gives "k2".
            String uniqueCounter = ((VarName)((FunctionCall)fc.getArguments().get(0)).getArguments().get(0)).getName().getLocalPart();
            
            TupleExpression tpl = (TupleExpression)translate(fc.getArguments().get(0));
            tabInstance = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();            
            fromProject.setDistinct((50028==opKind));

            selectStmt = targetExpr.cloneExpression();

            visitFcExtKeyVal(
                    uniqueCounter + sqlQuantifier, 
                    0, 
                    0,
                    4,
                    selectStmt,
                    translate(((FunctionCall)fc.getArguments().get(0)).getArguments().get(0)));

            // This takes the source tuple left by the visit just above, so nothing may push onto
            // _returnStack in between.
            TupleExpression sourceTpl = (TupleExpression)_returnStack.pop();
            
            // This will be used for the merge and insert statements
            RenameRelation targetRenameRelation = (RenameRelation)((AttributeExpression)tpl.getKeyList().get(0)).getTableInstance().cloneExpression();

            // sourceTpl and tpl are indexed together, so they must have the same number of keys.
            // Each key's temp table joins the merge chain, and each target key is rebound to one
            // shared instance.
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
                Expression bridgeFilter = new UnOpRestrict(bridgeTableRef,bridgeCondLst);                
                
                // If the update is the fullChangeUpdate statement setup the select statement properly
                if (50030==opKind)
                {
                    // set the merge to use the same source statement
                    mergeStatement = bridgeFilter.cloneExpression();
                    // For an update, selectStmt points at a column of the merge statement's own
                    // bridge instance, not at the original bridge reference.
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

               if (!keepValueInUpdate(valueExpr))
               {
                   generateTmpTbl = true;
                   RenameItem item = (RenameItem)fromProject.addItemForceRename(valueExpr);
                   // A parameter with no built-in atomic type id (-1) falls back to 2.
                   int xtype = fc.getFunctionDeclarations()[0].getParameters().get(i+1).getXQType().getBuiltInAtomicTypeId();
                   
                   if (xtype==-1)
                       xtype = 2;
                   
                   // One temp table is made per value variable, named after the variable's local
                   // name.
                   TempTable tmpTbl = new TempTable(value.getName().getLocalPart(), 0, xtype, value.getXQType().quantifier(),4);
                   // selectStmt is set in both branches above, so it is never null here.
                   tmpTbl.setTempTableInstancesRef(selectStmt.cloneExpression());
                   valueExpr = createTempTableSelect(tmpTbl);
                   targetTmpTbl = gTempTableAddExpression(tmpTbl, targetTmpTbl, tempTbls,  new AttributeExpression(fromRenameRelation, item));
               }
    
               valueLst.addExpression(valueExpr);
           }
        }

        // Key-value targets always set generateTmpTbl, so only a table-named update without moved
        // values can skip the temp table.
        if (!generateTmpTbl && transformSelfJoinUpdate)
        {
            renameTable = null;
            mergeStatement = null;
        }
        else
        {
            // Now that all the temp tables are declared create the new statement and nested
            // insert statement if needed
            if (targetTmpTbl!=null && targetTmpTbl.getExpressionKind()==7)
            {
                checkNamesUnion((BinOpMerge)targetTmpTbl);
            }

            // Each source row is cross-joined with the merged row ids. The first item is the temp
            // table row id and the second is the source row number. Then comes one Switch per
            // column group that picks the value.
            RenameRelation uniqueTmpTblInstance = new RenameRelation(targetTmpTbl, _generationContext.getRelationName());
            Expression origField = new AttributeExpression(uniqueTmpTblInstance,uniqueTmpTblInstance.getFirstAttribute());
            
            List cartJoinTbls = AlgebraTools.CreateList(fromRenameRelation,uniqueTmpTblInstance);
            renameTable = new UnOpProject(new Join(cartJoinTbls,null),_generationContext);
            
            renameTable.addItem(origField);
            renameTable.addItem(new AttributeExpression(fromRenameRelation, origRowIdExpr));

            // HashMap order is unspecified, so the order of the Switch columns is not fixed
            // between runs.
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
     * Groups temp tables by the column name the factory picks for their type. Each group's varList
     * holds pairs of temp table attribute and source expression, in order, for the Switch. Each
     * call also appends a one-row projection of the temp table attribute. A null chain starts with
     * it; otherwise it is merged onto the chain.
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
        // The source expression must follow its attribute directly, because the Switch reads the
        // list in pairs.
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
        boolean retval = false;
        switch(value.getExpressionKind())
        {
            case 17: 
            case 18: 
            case 23: 
            {
                retval = true;
            } break;
            case 101:
            {
                // A cast is looked through, so a cast of a kept kind can also stay in the
                // statement.
                retval = keepValueInUpdate(((XfCast)value).getExpression());
            } break;
        }
        return retval;
    }
    
    
    private boolean dbSupportsMultipleOperandsDelete() throws XQueryException
    {
        // Any option value other than 2 counts as support.
        return _session.sqlProfile.getIntOption(1014) != 2;
    }

    private boolean dbSupportsMultipleOperandsUpdate() throws XQueryException
    {
        int options = _session.sqlProfile.getIntOption(1015);
        // Both 2 and 19 count as no support.
        return options != 2 && options != 19;
    }
}
