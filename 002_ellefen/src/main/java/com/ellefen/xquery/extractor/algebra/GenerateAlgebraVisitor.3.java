package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpDelete;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GenerateAlgebraVisitor extends NotSupportedExpressions
{
    private UnsynchronizedStack _returnStack = null;

    protected GenerationContext _generationContext = null;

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
            // Delete takes no values and no target attributes.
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
            // With no value source, or one of kind 14, targets and values are paired one to one
            // and must have equal counts. Otherwise the values are projected from valuesIn and
            // attached as one unit.
            if( valuesIn == null
                || valuesIn.getExpressionKind() == 14 ) {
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
                || valuesIn.getExpressionKind() == 14 ) {
                addValuePairs((UnOpChange)updateStmt,
                              attribList.getExprList(),
                              valuesList.getExprList());
            } else {
                UnOpProject valueProj =
                    new UnOpProject(valuesIn, valuesList.getExprList(),
                                    _generationContext,false);
                // A single target is paired directly with the projection instead of through the
                // list.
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
        // Marked after the switch so every update kind records its function index on the target
        // relation.
        renRel.setIsOperandOfUpdate( functionIndex );

        Mapper updateTargetMapper = new Mapper( 0 );
        ((UnaryAlgebra)updateStmt).setMapper( updateTargetMapper );
        updateTargetMapper.setGenerationContext( _generationContext );

        ExpressionLocation exprLoc = new ExpressionLocation( functionCall, null );
        updateTargetMapper.setExpressionLocation( exprLoc );

        // The temp table shares the statement's mapper and location.
        if( updateTempTable != null )
            ((UnaryAlgebra)updateTempTable).setMapper( updateTargetMapper );

        return updateStmt;
    }

    private AttributeExpression getUpdateTarget( com.ellefen.xquery.expr.Expression target,
                                                 RenameRelation renRel )
        throws XQueryException
    {
        // The target must be a string literal naming an attribute of the table under renRel. That
        // operand must be a Table.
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
        assert( updateTargets.size() == updateValues.size() );
        int nbPairs = updateTargets.size();
        for( int i = 0; i < nbPairs; ++i ) {
            updateOp.addValuePair( (Expression)updateTargets.get(i),
                                   (Expression)updateValues.get(i) );
        }
    }

    private Expression createJoin( List fromList, List predList )
    {
        Expression ret = null;
        Expression oper = null;
        // No sources become a DummyTable and one source is used directly, wrapped in a restriction
        // only when there are predicates. Two or more sources become a Join carrying the
        // predicates.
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
        UnOpProject targetProject = null;
        switch ( inputExpr.getExpressionKind() ) {
        case 35:
            targetProject = (UnOpProject)inputExpr;
            break;
        case 38:
            targetProject = (UnOpProject)((UnOpSort)inputExpr).getOperand();
            break;
        default:
            assert(false);
        }
        Mapper mapper = Expression.GetMapper(targetProject);
        // An identical existing item is reused rather than projected twice. Its MapItem is found
        // by identity, and its XId is set only if not already present.
        Expression item = UnOpProject.IdenticalExpr(targetProject.getItemList(), expr);
        Expression ret = null;
        if( item == null ) {
            // A new item is always renamed and given an identity map item.
            ret = targetProject.addItemForceRename(expr);
            mapper.createIdMapItem(ret);
        } else {
            List mapItemList = mapper.getMapItemList();
            MapItem mapItem = null;
            int l = mapItemList.size();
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
        OrderByClause orderByClause = flwrExpr.getOrderByClause();
        if ( orderByClause != null && !orderByClause.getOrderSpecList().isEmpty() ) {
            ExpressionIterator it = orderByClause.getOrderSpecList().iterator();
            while ( it.hasNext() ) {
                // Assumes every order spec expression is a VarName. The first spec bound to a
                // sortGroup call in the adaptor namespace wins, and its first argument must be a
                // string literal.
                com.ellefen.xquery.expr.Expression specExpr = ((OrderSpec)it.next()).getExpression();
                com.ellefen.xquery.expr.Expression orderExpr = ((VarName)specExpr).getVariableDeclaration().getExpression();
                if ( orderExpr.getExpressionKind() == 32 ) {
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
        List removedPredicates = AlgebraTools.CreateList();
        // This kind has no operand chain to search, so no predicates are removed.
        if ( queryOper.getExpressionKind() == 7 ) {
            return removedPredicates;
        }
        Expression joinOper = ((UnOpProject)queryOper).getOperand();
        boolean joinFound = false;
        // Walks down through restrictions until a Join or any other operator. A restriction left
        // with no predicates is spliced out by replacing it with its operand in its father.
        while ( !joinFound ) {
            switch ( joinOper.getExpressionKind() ) {
            case 16:
                getNonLocalPredicates( ((Join)joinOper).getPredicateList(), (Relation)joinOper, removedPredicates );
                joinFound = true;
                break;
            case 37:
                List predList = ((UnOpRestrict)joinOper).getParameterList();
                getNonLocalPredicates( predList, (Relation)joinOper, removedPredicates );
                if ( predList.isEmpty() ) {
                    Expression oper = ((UnOpRestrict)joinOper).getOperand();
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
        // Referred attributes must be computed before getReferredTableInstances is read below.
        new BuildReferredAttributes().visitExprList( predicateList );
        Set tableInsts = joinOper.visibleTableInstances();
        // Iterates backwards because matching predicates are removed in place. A predicate with no
        // referred table instances stays local.
        for (int i = predicateList.size()-1; i >=0; i--) {
            Expression pred = (Expression) predicateList.get(i);
            Set preds = pred.getReferredTableInstances();
            if (preds!=null && !tableInsts.containsAll(preds)) {
                nonLocal.add( pred );
                predicateList.remove(i);
            }
        }
    }

    private int addLocalAttributes(Expression queryOper, List predicateList, Mapper mapper,
                                   int variableIndex, int attrNr) throws XQueryException {
        // Only these two kinds are accepted. projListItems stays null for kind 7.
        assert( queryOper.getExpressionKind() == 35 ||
                queryOper.getExpressionKind() == 7);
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
            if ( queryOper.getExpressionKind() == 35 ) {
                projListItems = ((UnOpProject)queryOper).getItemList();
            }
            // Only attributes from this query's visible table instances that are not already
            // projected are added. Each gets a unique name, for example variableIndex 3 with
            // attrNr 0 then 1 gives ojPred30 and ojPred31.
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
        // Returns the next unused counter for the following query.
        return attrNr;
    }

    private static Expression createUnion( List opers )
    {
        // The input must be non-empty. For [a, b, c] this builds BinOpMerge(BinOpMerge(a, b), c).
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

        int qryNr = lojQueries.size();

        List sortQdbs = AlgebraTools.CreateList( qryNr );
        List queryOpers = AlgebraTools.CreateList( qryNr );
        List queryMappers = AlgebraTools.CreateList( qryNr );

        // The four lists are index-aligned: entry i of queryOpers, queryMappers and sortQdbs
        // belongs to query i.
        splitUpQueries( lojQueries, queryOpers, queryMappers, sortQdbs );

        Mapper lageMapper = Expression.GetMapper( returnOper );

        // For each query extract the predicates non local to the query (that are from nested iterations)
        // and call addLocalAttributes() that adds all local attributes that are used in these predicates in the
        // selection than can be done in the query.
        List nonLocLojPreds = AlgebraTools.CreateList( qryNr );
        int predQualifier = 0;
        // predQualifier carries across queries so added ojPred names keep counting up instead of
        // restarting for each query.
        for ( int i = 0; i < qryNr; i++) {
            Expression queryOper = (Expression)queryOpers.get(i);
            List predicateList = getNonLocalPredicates( queryOper );
            nonLocLojPreds.add( predicateList );
            predQualifier = addLocalAttributes( queryOper, predicateList,
                                                (Mapper)queryMappers.get(i), variableIndex, predQualifier);
        }

        CombinedMapper lojMapper;
        lojMapper = new CombinedMapper( queryMappers, 6 );
        lojMapper.setGenerationContext( _generationContext);

        // Select lists are rebuilt against the combined mapper before the union is built, so all
        // branches project compatible columns.
        reBuildSelectList( lojMapper, queryOpers, queryMappers, sortQdbs );

        Expression lojUnion = createUnion(queryOpers);
        RenameRelation lojRel = new RenameRelation( lojUnion, _generationContext.getRelationName() );

        Expression raojAttr = null;
        int offset = 0;
        for ( int i = 0; i < qryNr; ++i ) {
            // lojQdbs can hold more entries than there are queries: a Qdb that is part of a sort
            // group has a CombinedMapper over several mappers, so offset skips the extra Qdbs for
            // the queries after it. For a group of 3 mappers, offset grows by 2.
            Qdb runQdb = ((Qdb)lojQdbs.get(i+offset));
            if ( runQdb.partOfSortGroup() == 1 ) {
                offset += ((CombinedMapper)queryMappers.get(i)).getMapperList().size() - 1;
            }
            Expression queryOper = (Expression)queryOpers.get(i);
            if (i > 0) {
                // Later branches reuse the first branch's RAOJ name so the merged columns line up.
                // Only the literal differs, carrying each branch's depth-first count so a row can
                // be traced to its query.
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
        if ( ( qryNr  > 1 ) ) {
            // With more than one query, RAOJ is the leading sort key, so rows stay grouped by the
            // branch they came from before any per-query sort keys.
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

        if ( (qryNr  > 1) ) {
            Expression fullLojPred = null;
            // merge predicates into a single expression
            offset = 0;
            for (int i=0; i<qryNr; i++) {
                // Fix RAOJ in predicate of LOJ query
                Qdb runQdb = ((Qdb)lojQdbs.get(i+offset));
                if ( runQdb.partOfSortGroup() == 1 ) {
                    offset += ((CombinedMapper)queryMappers.get(i)).getMapperList().size() - 1;
                }
                List predList = (List)nonLocLojPreds.get(i);
                // Each branch's non-local predicates are tied to rows of that branch by also
                // requiring lojRel's RAOJ to equal the branch's count. The branches are then
                // folded left-deep into one expression.
                predList.add( new BinOpCompare( 0, new AttributeExpression( lojRel, raojAttr ), new LitGeneric( runQdb.getDepthFirstCount() ) ) );
                Expression predInst = AlgebraTools.createAndOfList( predList );
                fullLojPred = (fullLojPred != null) ?
                    new BinOpBoolean( 1, fullLojPred, predInst): predInst;
            }
            lojPred = AlgebraTools.CreateList( 1 );
            lojPred.add(fullLojPred);
        } else {
            lojPred = (List)nonLocLojPreds.get(0);
            if ( lojPred == null )
                lojPred = AlgebraTools.CreateList(1);
            // A single query with no non-local predicates still gets a literal 1 compared with
            // literal 1. This keeps the outer-join predicate list non-empty, which the assert
            // below relies on.
            if ( lojPred.isEmpty() )
                lojPred.add( new BinOpCompare( 0, new LitGeneric(1),
                                               new  LitGeneric(1)));
        }

        List lojMapperList = AlgebraTools.CreateList( 2 );
        lojMapperList.add( lageMapper );
        lojMapperList.add( lojMapper );
        lojMapper = new CombinedMapper( lojMapperList, 5 );
        lojMapper.setGenerationContext( _generationContext );
        List lojItems = lojMapper.getMapItemList();
        // Walk backwards so removing an entry does not shift entries not yet visited. The ojPred
        // items added by addLocalAttributes are dropped so they are not rebuilt into the returned
        // projection.
        for ( int i = lojItems.size() - 1; i >= 0; i--) {
            MapItem item = (MapItem)lojItems.get(i);
            if( item.getXQName() != null && item.getXQName().startsWith("ojPred") ) {
                lojMapper.getMapItemList().remove(i);
            }
        }
        // Positions are recomputed only after the removals, so list positions match the remaining
        // items.
        lojMapper.setPos();
        lojMapper.updatePartAttrPos( lojMapper.getMapperList() );
        Expression placeToAddLOJ = returnOper;
        int lojOperKind = placeToAddLOJ.getExpressionKind();
        UnOpSort sort = null;
        // An existing sort keeps its place and takes the combined mapper, and the outer join goes
        // under it. Otherwise a new sort with an empty spec list wraps returnOper only when there
        // are sort specs; the specs are attached after the projection list is rebuilt.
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

        assert( lojOperKind == 35): "Unexpected placeToAddLOJ" + placeToAddLOJ;

        // Rebuild project list, from new mapper
        UnOpProject returnProj = (UnOpProject)placeToAddLOJ;
        // qryNr is reused here as the number of map items.
        qryNr = lojItems.size();
        for ( int i = 0; i < qryNr; i++ ) {
            MapItem item = (MapItem)lojItems.get(i);
            // Items not flagged as first-query are inserted at their mapped position as references
            // into lojRel, and the map item is repointed to the inserted item.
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
        // For a Join, its operands become the outer join's left side without their predicates.
        // Those predicates are reapplied in a restriction above the outer join, so they filter the
        // result rather than join the optional rows.
        switch ( oldJoinTreeKind ) {
        case 16:
            List joinPreds = ((Join)oldJoinTree).getPredicateList();
            Join actJoinTree = new Join( ((Join)oldJoinTree).getOperandList(), null );
            joinTree = new BinOpOuterJoin( actJoinTree, lojRel,
                                           0, lojPred );
            if( joinPreds != null && !joinPreds.isEmpty() ) {
                joinTree = new UnOpRestrict( joinTree, joinPreds );
            }
            break;
        // The outer join is placed beneath a single restriction, which becomes the parent to
        // patch.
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
        joinTreeParent.replaceChild( oldJoinTree, joinTree );
        joinTreeParent.accept( new SimplifyOuterJoinVisitor() );

        // This may be the newly created sort rather than the operator passed in.
        _returnStack.push(returnOper);

    }

}
