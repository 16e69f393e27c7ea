/*
 * Rewrites outer-join operands so that each one that is neither an outer join nor a rename
 * relation becomes a rename relation over a projection. Each rewrite fills a map from the
 * operand's attribute references to new references through the rename relation. A TopDownReplacer
 * built on the merged map redirects references in the other operand, and a BottomUpTractor applies
 * that replacer to the whole join. One builder projects only attributes found by
 * FindAttributeExpressions and pushes collected predicates down. The other projects every
 * attribute found by the nested VisibleAttributesVisitor, and AnalyzePredicateVisitor._useNew
 * selects which builder runs.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryOperator;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimplifyOuterJoinVisitor extends DefaultCompleteVisitor {

	/**
	 * Outer joins and rename relations are left as they are; every other expression kind gets
	 * wrapped.
	 */
	private boolean oprndNeedsSimplification(Expression opr) {
		boolean needToSimplify = true;
		
		// exclude expressions which don't need to be simplified;
		switch (opr.getExpressionKind()) {
			case Expression.BIN_OP_OUTERJOIN:
				needToSimplify = false;
				break;
			case Expression.RENAME_RELATION:
				needToSimplify = false;
				break;
		}
		return needToSimplify;
	}

	/**
	 *  Wraps each operand of the outer join that needs simplification in a
	 *  projection under a new table instance and redirects the attribute
	 *  references of the other operand to the new table instance.
	 */
	public void visit (BinOpOuterJoin node) 
		throws XQueryException {
		super.visit (node);
		TopDownReplacer replacer;

		Expression left = node.getLeftOperand();
		boolean leftNeedsSimplification = oprndNeedsSimplification (left);
		Expression right = node.getRightOperand();
		boolean rightNeedsSimplification = oprndNeedsSimplification (right);
		if (!(leftNeedsSimplification || rightNeedsSimplification))
			return; // nothing to do.
		
		HashMap replaceMap = new HashMap();
		if (leftNeedsSimplification){
			RenameRelation rr = AnalyzePredicateVisitor._useNew?createRenameRelationProject(left, replaceMap):
				createRenameRelationProject2(left, replaceMap);
			node.replaceChild(left, rr);
		}
		
		if (rightNeedsSimplification) {
			// The right side gets its own empty map because createRenameRelationProject projects
			// every key of the map it is given, which would otherwise pull the left side's
			// attributes into the right projection.
			HashMap rightMap = new HashMap();
			RenameRelation rr = AnalyzePredicateVisitor._useNew?createRenameRelationProject(right, rightMap):
				createRenameRelationProject2(right, rightMap);
			replaceMap.putAll(rightMap);
			node.replaceChild (right, rr);
		}

		replacer = new TopDownReplacer(replaceMap);
		BottomUpTractor rctractor = new BottomUpTractor (replacer);
		// left and right still refer to the original operands, now nested under the new
		// projections, so references to the other side's attributes inside them are rewritten to
		// point through the new rename relation.
		if (leftNeedsSimplification){
			right.accept(replacer);
		}
		
		if (rightNeedsSimplification) {
			left.accept(replacer);
		}
		
		node.accept(rctractor);
	}

	/**
	 * Expects root to be a Relation, since it is cast to one to get its visible table instances.
	 * Predicates collected by FindRestrictItems are added to an existing join or restriction, or
	 * wrapped in a new UnOpRestrict, so they stay below the projection.
	 */
	private RenameRelation createRenameRelationProject(Expression root, Map replaceMap)
		throws XQueryException {
		List predicates = new ArrayList();
		Set visibleTIs = ((Relation)root).visibleTableInstances();
		root.accept (new FindRestrictItems(visibleTIs, predicates));
		FindAttributeExpressions visitor = new FindAttributeExpressions (visibleTIs, replaceMap);
		BottomUpTractor btractor = new BottomUpTractor (visitor);
		root.accept(btractor); // Find all externally referenced attributes
		// The generation context comes from the mapper of the tree's root and supplies both the
		// projection and the rename relation's name.
		Mapper cmp = Expression.GetMapper (root.getRoot());
		GenerationContext genContext = cmp.getGenerationContext();

		// Push the collected predicates into the operand
		if (!predicates.isEmpty()) {
			switch (root.getExpressionKind()) {
				case Expression.JOIN:
					((Join)root).addPredicateList (predicates);
					break;
				case Expression.UN_OP_RESTRICT:
					((UnOpRestrict)root).addPredicateList (predicates);
					break;
				default:
					root = new UnOpRestrict (root, predicates);
			}
		}

		// Project 		
		UnOpProject project = new UnOpProject (root, genContext);
		RenameRelation rr = new RenameRelation (project, genContext.getRelationName());
		
		Set keys = replaceMap.keySet();
		// With no referenced attribute, the projection still gets one column: the literal 1.
		if (keys.isEmpty()) {
			project.addItemForceRename(new LitGeneric(1));
			return rr; // empty node.
		}
		
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			AttributeExpression ae = (AttributeExpression)it.next();
			Expression exp = project.addItemForceRename(ae);
			// Each key is remapped to a reference through rr to its renamed item; putting over an
			// existing key only changes a value, so iterating the key set stays valid.
			AttributeExpression ae2 = new AttributeExpression(rr, exp);
			replaceMap.put (ae, ae2);
		}
		return rr;
	}

	/**
	 * Builds the same shape as createRenameRelationProject but pushes no predicates. It projects
	 * every attribute the operand exposes, as collected by VisibleAttributesVisitor, and maps each
	 * one to its renamed item.
	 */
	private RenameRelation createRenameRelationProject2(
		Expression root,
		Map replaceMap
		) 
		throws XQueryException {
			Mapper cmp = Expression.GetMapper (root.getRoot());
			GenerationContext genContext = cmp.getGenerationContext();

			// Project 		
			UnOpProject project = new UnOpProject (root, genContext);
			RenameRelation rr = new RenameRelation (project, genContext.getRelationName());
	
			List attrExpList = AlgebraTools.CreateList();
			root.accept(new VisibleAttributesVisitor(attrExpList));
			
			if (attrExpList.isEmpty()) {
				assert (root.getExpressionKind() == Expression.DUMMY_TABLE);
				// Project 1, needed in case of empty relation
				project.addItemForceRename(new LitGeneric(1)); 
				return rr;
			}
				
			int len = attrExpList.size();
			for (int i=0; i < len; i++) {
				AttributeExpression ref = (AttributeExpression)attrExpList.get(i);
				Expression exp = project.addItemForceRename(ref);
				AttributeExpression ae = new AttributeExpression (rr, exp);
				replaceMap.put (ref, ae);
			}	
			
			return rr;
		}

	/**
	 * Collects references to the attributes an expression exposes: tables contribute their
	 * attributes and keys, projections their items, and a merge its first projection. Each
	 * reference is qualified by the enclosing RenameRelation, or by null outside one.
	 */
	class VisibleAttributesVisitor extends DefaultSimpleVisitor {
		
		private List _attributeList = null;
		private RenameRelation _curTI = null;
		
		public VisibleAttributesVisitor(List attrExpList) {
			_attributeList = attrExpList;
		}

		public void visit (TempTable node) {
			addAttributeExpressions(node.getAllAttributes());
		}

		public void visit(BinOpMerge node) 
			throws XQueryException {
			node.getFirstUnOpProject().accept (this);
		}

		public void visit (UnOpProject node) {
			addAttributeExpressions (node.getItemList());
		}
		
		public void visit (TableFunction node) 
			throws XQueryException {
			// A set merges attributes and keys, so an expression found in both is added once.
			Set s = new HashSet();
			s.addAll(node.getAllAttributes());
			if (null != node.getKeys())
				s.addAll(node.getKeys());
			addAttributeExpressions(s);
		}

		public void visit (XMLQueryTable node) throws XQueryException {
			Set s = new HashSet();
			s.addAll(node.getAllAttributes());
			addAttributeExpressions(s);
		}
		
		public void visit (Table node) 
			throws XQueryException {
			Set s = new HashSet();
			s.addAll(node.getAllAttributes());
			if (null != node.getKeys())
				s.addAll(node.getKeys());
			addAttributeExpressions(s);
		}

		public void visit(RenameRelation node) 
			throws XQueryException {
			_curTI = node;
			// _curTI is set only while the child is visited through the inherited
			// visit(UnaryOperator) overload, so attributes found below are qualified by this
			// rename relation.
			super.visit((UnaryOperator)node);
			_curTI = null;
		}

		private void addAttributeExpressions (Collection c) {
			if (c == null)
				return;

			Iterator it = c.iterator();
			while (it.hasNext()) {
				Expression exp = (Expression)it.next();
				_attributeList.add(new AttributeExpression(_curTI, exp));
			}
		}
	}
}
