package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpNot;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.normalize.Qdb;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Translates XQuery expressions into algebra nodes. Every visit leaves exactly one result on
 * _returnStack for translate to pop.
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions {
	//////////////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////////////

	// This member stores the translated results
	private UnsynchronizedStack _returnStack = null;

	protected GenerationContext _generationContext = null;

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
		// At least two queries are required to form a union.
		assert (nrOfQueries > 1);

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

			// Every entry but the last becomes a level column. Example: queryNr 2 with three
			// numbers gives RAU2LEV0 and RAU2LEV1.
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
		// The mapper is attached to the sort so the combined columns can be resolved from the
		// result.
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

		// At least two queries are required to form a union.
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
		// The first non-null sort group name among the first query's sort specifications is used.
		// The first query must therefore be a sort that names a group, or the upper-casing below
		// fails.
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

				// Only columns flagged 1 are emitted, and colNr counts just those from 1. Example:
				// cols {1,0,1} gives RA<queryNr>NR1 and NR2 with values colQArray[0] and
				// colQArray[2].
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

		for (int i = 0, size = translatedQueries.size() ; i < size ; i++){
			expr = (Expression) translatedQueries.get(i);
			switch(expr.getExpressionKind()) {
				// Each query adds exactly one entry to all three lists, null for the sort of a
				// plain project, so index i refers to the same query in every list.
				case 35:
					// project: no sort parameters
					sortLists.add(null); // no sort for this UnProject
					selectLists.add(expr); // select parameters
					map.add(((UnOpProject)expr).getMapper());
					break;
				case 38:
					// sort over a merge or a project
					UnOpSort unOpSort = (UnOpSort)expr;
					assert( (unOpSort.getOperand().getExpressionKind() == 7) || 
							(unOpSort.getOperand().getExpressionKind() == 35));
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
		// With rename set, InsertItem may choose the final name, so the map item takes that name
		// and expression for later queries. Otherwise the item is inserted under the map item's
		// existing name.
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
		
		// The original names are copied so mapper lookups by XQName or id name find the null item
		// like a real one.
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
		// One bit per query, doubled each round: query 0 is 1, query 1 is 2, query 2 is 4. A long
		// gives 64 distinct bits.
		long queryNrBit = 1;
		for(int i = 0, size = selectLists.size() ; i < size ;  i++) {
			// Only the first query's inserted nulls get a fresh name that is written back into the
			// map item; later queries reuse that name as is.
			reBuildSelectList(queryNrBit, (Expression)selectLists.get(i), mapper, (Mapper)mappers.get(i),
					(0==i));
			// The first query's sort list is not remapped. Each later query is remapped after its
			// select list is rebuilt, so the combined mapper already holds its items.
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
		List mapItemList = mapper.getMapItemList();
		List projectItems = null;

		// for a merge, all the projects are collected
		List projects = null;
		// Only a merge (7) or a project (35) is expected, as splitUpQueries passes only those; any
		// other kind leaves projectItems null.
		switch(selectList.getExpressionKind()) {
		case 7:
			projects = ((BinOpMerge)selectList).getAllUnOpProjects();
			// Lookups use the first project of the merge; moveItemUnion then reorders every
			// project the same way.
			projectItems = ((UnOpProject)projects.get(0)).getParameterList();
			break;
		case 35:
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
				if(selectList.getExpressionKind() == 7) {
					assert(projects != null);
					moveItemUnion(projects, insPos, pos);
				} else
					moveItemProject((UnOpProject)selectList, insPos, pos);

				// Now move the mapItemQuery in the query mapper list
				List mapList = queryMapper.getMapItemList();
				// Moving the found item to index `moved` keeps the query mapper in the same order
				// as the non-null select items; setPos must follow so listPos values match the new
				// order.
				mapList.remove(mapItemQuery.getListPos());
				mapList.add(moved, mapItemQuery);
				queryMapper.setPos();
				// now fix up attribute name
				attr = (Expression) projectItems.get(pos);
			}		
			// Counts every non-null position handled, whether or not an item had to be moved.
			moved++;

			// in this case we need to rename the attribute;
			if(attr.getName().equals(mapItem.getItemName()) == false) {
				RenameItem(selectList, pos, mapItem.getItemName());
			}
		}
	}

	private void moveItemUnion(List projects, int oldItemPos, int newItemPos) {
		UnOpProject initialitem = null;
		for (int i = 0; i< projects.size(); i++)
		{
			initialitem = (UnOpProject)projects.get(i);
			moveItemProject(initialitem, oldItemPos, newItemPos);
			// Each project's mapper is cleared after its items are reordered.
			initialitem.setMapper(null);
		}	
	}

	/**
	 * Removal comes before insertion; because callers pass newItemPos no greater than oldItemPos,
	 * the removal does not shift the target index.
	 */
	private void moveItemProject(UnOpProject project, int oldItemPos, int newItemPos) {

		List attrList = project.getItemList();
		Expression item = (Expression)attrList.get(oldItemPos);
		attrList.remove(oldItemPos);
		attrList.add(newItemPos, item);
	}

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
			// Both the related expression and its real expression are keys, so the replacer
			// matches either form in attrList.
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
			// Called with the query's own mapper as newMapper and the combined mapper as
			// oldMapper, so each sort key is redirected to the combined column. Only the first
			// matching item is used, and a match must exist.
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

	/**
	 * Each visit pushes exactly one result onto _returnStack, so one pop returns this expression's
	 * translation.
	 */
	protected  Expression translate(com.ellefen.xquery.expr.Expression expression)
	throws XQueryException {
		expression.accept(this);
		Expression res = (Expression)_returnStack.pop();
		res.setXExpression(expression);
		return res;
	}

	/**
	 * A null list yields null; otherwise the visit pushes one List.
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
	 * Each entry is translated on its own, in order, instead of visiting the list as a whole.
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
		// The left side is translated before the right, and each translate pops its own result
		// before the combined node is pushed.
		Expression expr1 = translate(andExpr.getLeftHandSide());
		Expression expr2 = translate(andExpr.getRightHandSide());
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
		LitBoolean litBoolExpr = null;
		LitBoolean litBoolExpr2 = null;
		Expression nonLiteralExpr = null;
		Expression nonLiteralExpr2 = null;
		
		if (leftOperand.getExpressionKind() == 17) {
			litBoolExpr = (LitBoolean)leftOperand;
			if (rightOperand.getExpressionKind() == 17) {
				litBoolExpr2 = (LitBoolean)rightOperand;
			} else {
				nonLiteralExpr = rightOperand;
			}
		} else {
			nonLiteralExpr = leftOperand;
			if (rightOperand.getExpressionKind() == 17) {
				litBoolExpr = (LitBoolean)rightOperand;
			} else {
				nonLiteralExpr2 = rightOperand;
			}
		}

		// With a literal operand: AND with false and OR with true yield that literal. Otherwise
		// the result is the other operand, which is returned without checkBooleanExpression.
		// Example: true AND x gives x; true AND false gives false. When both operands are
		// literals, only the left one decides.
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
			// Neither operand is a literal, so each is turned into a boolean test before
			// combining.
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
		Expression expression = null;
		switch(expr.getExpressionKind()) {
		case 10:
		{
			BinOpBoolean binOpExpr = (BinOpBoolean)expr;
			Expression expression1 = createUnOpNot(binOpExpr.getLeftOperand());
			Expression expression2 = createUnOpNot(binOpExpr.getRightOperand());
			int operator = binOpExpr.getOperator();
			// De Morgan: both operands are already negated, so AND becomes OR and OR becomes AND.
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
		case 41:
		{
			//not(exists) | unopexists -> sql (not(unopexists))
			UnOpExists unOpExists = (UnOpExists)expr;
			// The node is changed in place and returned, so the caller's instance is negated too.
			// The IS NULL and literal cases below do the same.
			unOpExists.setNot(!unOpExists.getNot());
			expression = expr;
			break;
		}
		case 42:
		{
			//not(is null) | uopisnull -> sql (not(unopisnull))
			UnOpIsNull unOpIsNull = (UnOpIsNull)expr;
			unOpIsNull.setNot(!unOpIsNull.getNot());
			expression = expr;
			break;
		}
		case 17:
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
		boolean isBooleanExpression = Expression.IsBooleanExpression(expression);
		
		Expression booleanExpression = expression;

		if (isBooleanExpression == false) {
			switch(expression.getExpressionKind()) {
			// If we're casting back to a boolean, then just take the argument
			case 101:
				XfCast xfCast = (XfCast) expression;
				// A boolean cast of something already boolean is dropped and the inner expression
				// is used.
				if (xfCast.getTargetType().getCode() == java.sql.Types.BOOLEAN &&
						Expression.IsBooleanExpression(xfCast.getExpression())) {
					return xfCast.getExpression();
				} else {
					if (AlgebraTools.hasXMLQuery(xfCast.getExpression())) {
						// Wrap the cast in a cast to BIT
						xfCast = new XfCast(xfCast, new JdbcType(-7));
						expression = xfCast;
					}
					xfCast.setCastToBooleanExpression(true);
					return expression;
				}
			case 140:
				assert(false);
				break;
			}
			// create = to false clause.. i.e. (false = $x)
			booleanExpression = new BinOpCompare(5,
					expression, new LitBoolean(false));
		}

		return booleanExpression;
	}

	public static Expression castBooleanExprToBooleanVal(Expression expression) {
		assert(Expression.IsBooleanExpression(expression));
		Expression xCast = new XfCast(expression, new JdbcType(java.sql.Types.BOOLEAN));
		// The cast takes the Qdb information of the expression it wraps.
		xCast.copyQdbInfo(expression);
		return xCast;
	}
}
