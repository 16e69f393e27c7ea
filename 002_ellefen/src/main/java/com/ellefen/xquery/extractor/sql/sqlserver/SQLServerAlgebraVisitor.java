/*
 * Rewrites the generic query algebra tree for SQL Server before SQL is generated. Each override
 * runs the generic visit and adds a SQL Server step, usually after it. The steps are casts for
 * fixed-length char columns in merges and if-then-else, extra sort adjustments, string function
 * argument checks, and moving the sqs:nodes context item into a separately joined relation. The
 * sqs:nodes rewrite is reached from table functions and from rename relations over an XML query
 * table, and it expects the function node to sit directly under a rename relation.
 */
package com.ellefen.xquery.extractor.sql.sqlserver;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.GenerationContext;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.Relation;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLServerAlgebraVisitor extends GenericAlgebraVisitor {
	
	public SQLServerAlgebraVisitor (ExtractorSession session)
	{
		super(session);
	}
	
	/**
	 * Insert changes get an extra step before the generic handling, so the generic visit sees the
	 * adjusted node.
	 */
	public void visit(UnOpChange node) throws  XQueryException {
		if (node.getType() == UnOpChange.INSERT)
			upOpChangeNoSubselectInValues(node);
		super.visit(node);
	}
	
    public void visit(BinOpMerge node) throws XQueryException {
    	super.visit(node);
    	// char columns (such as char(2)) in union / intersect are cast to varchars
    	addCastsForCharColumns(node);
    }
    
    public void visit(TableFunction node) throws XQueryException {
    	super.visit(node);
    	// For table functions other than sqs:nodes the check returns without changing anything.
    	checkSQSNodesContextItem(node);
    }
    
    // Moves the context item argument of sqs:nodes into its own renamed relation,
    // referenced through an attribute expression, and joins that relation with
    // the relation of the table function.
    private void checkSQSNodesContextItem(Expression node) throws XQueryException {
    	assert (node.getExpressionKind() == Expression.TABLE_FUNCTION || node.getExpressionKind() == Expression.XMLQUERYTABLE);
    	
    	Expression argParent; // expression holding the context item argument
    	Expression arg;
    	RenameRelation newRR;
	// The context item is the first argument of sqs:nodes itself, or argument 0 of an XML query
	// table's query; any other node leaves the tree untouched.
	if (node.getExpressionKind() == Expression.TABLE_FUNCTION && ((TableFunction)node).getBuiltInFunctionId() == TableFunction.SQS_NODES) {
	  argParent = node;
	  arg = (Expression)((TableFunction)node).getArguments().get(0);
	}
	else {
	  if (node.getExpressionKind() != Expression.XMLQUERYTABLE)
	    return;
	  argParent = ((XMLQueryTable)node).getQuery();
	  arg = ((XMLQueryTable)node).getQuery().getArgument(0);
	}	
	// An argument that is already an attribute expression has been rewritten, so visiting the same
	// node again changes nothing.
	if (arg.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION)
       	    return;
		   
    	switch (arg.getExpressionKind()) {
    	  // Merges and projections are used as they are.
    	  case Expression.BIN_OP_MERGE:
    	  case Expression.UN_OP_PROJECT: 
    	    break;
    	  default:
    	    // wrap the argument into a projection so that it is a relation
    	    GenerationContext generationContext = Expression.GetMapper(node.getRoot()).getGenerationContext(); 
    	    Expression argFather = arg.getFather();
    	    Expression unOpProjectTemp = new UnOpProject(new DummyTable(), arg, generationContext);
    	    argFather.replaceChild(arg, unOpProjectTemp);
    	    _algebraTypeVisitor.typeTreeNewExpressionsOnly(unOpProjectTemp);
    	    // Because arg now names the wrapper, the replaceChild on argParent below searches for
    	    // the wrapper, not the original argument.
    	    arg = unOpProjectTemp;
    	    break;
    	}

	// The new rename relation takes a fresh name from the root's generation context, and the
	// attribute expression points at its first attribute; the cast needs arg to be a Relation,
	// which the wrapping ensures in the default case.
	newRR =  new RenameRelation(arg, Expression.GetMapper(node.getRoot()).getGenerationContext().getRelationName());
       	Expression ae = new AttributeExpression(newRR, (((Relation)arg).getFirstAttribute()));
	_algebraTypeVisitor.typeTreeNewExpressionsOnly(ae);	
	// replace the original argument with AE(RR(argument))
	boolean result = argParent.replaceChild(arg, ae);
	assert (result);	
	
    	// register the new attribute expression with the existing RR
    	RenameRelation oldRR = (RenameRelation)node.getFather();
    	Set refs = oldRR.getReferredAttributes();
    	if (refs == null) {
    	  refs = new HashSet(1);
    	  oldRR.setReferredAttributes(refs);
    	}
    	refs.add(ae);
    
    	// ... original relation is wrapped in join
    	Expression parentOfRR = oldRR.getFather();
	   switch (parentOfRR.getExpressionKind()) {
	  	case Expression.JOIN: // insert the new relation before the original one
    	     List joinList = ((Join)parentOfRR).getOperandList();
    	     int pos = joinList.indexOf(oldRR);
    	     // The father is set by hand because the new relation goes straight into the operand
    	     // list, at the old relation's index, pushing the old one one place right.
    	     newRR.setFather(parentOfRR);
    	     joinList.add(pos, newRR);
    		 break;
    	  default:
    	     List referredAttributes = null;
	     List kids = new ArrayList();
	     kids.add(newRR);
	     kids.add(oldRR);
	     Expression collapsedNode;
    	     // Under a restriction, the restriction is folded into the join: its parameter list
    	     // becomes the join's referred attributes and the join replaces it in its own father.
    	     // Otherwise the join replaces only the old relation, with null referred attributes.
    	     if (parentOfRR.getExpressionKind() == Expression.UN_OP_RESTRICT) {
    	        referredAttributes = ((UnOpRestrict)parentOfRR).getParameterList();
    	        collapsedNode = parentOfRR;
    	        parentOfRR = parentOfRR.getFather();
    	     }
    	     else
    	       collapsedNode = oldRR;
    	     result = parentOfRR.replaceChild(collapsedNode, new Join(kids, referredAttributes));
    	     assert (result);
    	}		
    }

    public void visit(IfThenElse node) throws  XQueryException {
    	super.visit(node);
    	addCastsForCharColumns(node);
    }

    public void visit(UnOpSort node) throws  XQueryException {
    	super.visit(node);
        // Two sort adjustments run after the generic visit, in this order.
        addNullSortColumnsToUnOpSort(node);
        addStringLengthVarCharColsToUnOpSort(node);
    }
    /* (non-Javadoc)
     * @see com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor#visit(com.ellefen.xquery.extractor.algebra.nodes.RenameRelation)
     */
    public void visit(RenameRelation node) throws XQueryException {
    	super.visit(node);
    	// Trailing-space handling runs for every rename relation; the sqs:nodes check runs only
    	// over an XML query table.
    	checkStringTrailingSpaces(node);
    	if (node.getOperand().getExpressionKind() == Expression.XMLQUERYTABLE)
    		checkSQSNodesContextItem(node.getOperand());
    }

   public void visit(XFunction node) throws XQueryException {
	  // The listed string functions are checked with the value 3 before the generic visit; other
	  // functions go straight to it.
	  switch (node.getExpressionKind()) {
		case Expression.XF_CONTAINS:
		case Expression.XF_ENDS_WITH:
		case Expression.XF_STARTS_WITH:
		case Expression.XF_STRING_LENGTH:
		case Expression.XF_CONCAT:
		case Expression.XF_LOWER_CASE:
		case Expression.XF_SUB_STRING:
		case Expression.XF_UPPER_CASE:
		case Expression.XF_SUBSTRING_BEFORE:
		case Expression.XF_SUBSTRING_AFTER:
			  checkArgumentsSupported(node, 3);
			  break;
		default :
			  break;
	  }
      super.visit(node);
  }

    protected boolean needCastToVarcharIfThenElse(Expression thenNode, Expression elseNode ) throws XQueryException  {
    	JdbcType thenType = thenNode.getJdbcType();
    	JdbcType elseType = elseNode.getJdbcType();
    	// True when both branches are fixed-length character and the then precision is zero or
    	// less or differs: char(2) against char(3) is cast, char(2) against char(2) is not. On
    	// major version 8 a fixed then branch with a variable else branch is also cast.
    	if (thenType.isFixedCharacterLength() && elseType.isFixedCharacterLength() &&
    		( thenType.getPrecision() <= 0 || (thenType.getPrecision() != elseType.getPrecision() )) )
    	  return true;
    	if (_session.databaseMajor == 8 && (thenType.isFixedCharacterLength() && elseType.isVariableCharacterLength()))
    	  return true;
    	return false;
    }

    /* (non-Javadoc)
     * @see com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor#needCastForBinOpMergeItem(com.ellefen.xquery.extractor.algebra.nodes.RenameItem, int)
     */
    protected boolean needCastForBinOpMergeItem(RenameItem item, int pos) throws XQueryException  {
    	// From major version 9 the generic rule applies. Below it, a cast needs no original QName,
    	// bit 0x10 of pos set and a fixed-length character operand; pos 0x11 gives 0x11 & 0x10 =
    	// 16 and can cast, pos 0x01 gives 0 and never does.
    	if (_session.databaseMajor >= 9)
           return super.needCastForBinOpMergeItem(item, pos);
		// older versions cast fixed length char items to varchar
		if (item.getOriginalIdQName() != null || (pos & 0x10) != 16 || !item.getOperand().getJdbcType().isFixedCharacterLength())
			return false;
	    return true;
	}
}
