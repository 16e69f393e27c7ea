/*
 * Collects the key expressions of a RenameRelation's operand by visiting that operand and
 * appending to a list that each getKeys call rebuilds. Tables, temp tables and table functions add
 * their declared keys. A Table with no declared keys adds all of its sortable columns instead and
 * is remembered for addedFakeKey. Distinct projects add their first item, merges delegate to their
 * first projection, and XMLQuery tables add nothing. Every key is wrapped in an
 * AttributeExpression bound to the RenameRelation being processed, and any other expression kind
 * fails with an XQueryException.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Collects the keys of the operand of a RenameRelation.
 * For a Table which doesn't have keys, all sortable columns become keys.
 */

public final class AddKeysVisitor
extends DefaultAlgebraVisitor
{
    // The temp result that the visitor returns.
    private List/*Expression*/ _keyList = null;
    /**
     * Table whose sortable columns stood in for keys during the last getKeys call, or null if no
     * such table was visited.
     */
    private Table _tableWithoutKey = null;
    /**
     * RenameRelation given to the last getKeys call; each added key is wrapped with it.
     */
    private RenameRelation _currentRenameRelation = null;

    /**
     * Meaningful only after getKeys, whose start resets it to null.
     */
    public Table addedFakeKey() { return _tableWithoutKey; }
    
    public List/*Expression*/ getKeys( RenameRelation oRR ) throws XQueryException {
        // All three fields are reset here, so the result and addedFakeKey describe only this call;
        // the next call replaces the list rather than clearing the one returned.
        _keyList = AlgebraTools.CreateList();
        _tableWithoutKey = null;
        _currentRenameRelation = oRR;
        
        oRR.getOperand().accept(this);
        return _keyList;
    }

    public void visit(TempTable oTab) throws XQueryException {
        List keys = oTab.getKeys();
        // A temp table or table function with no keys adds nothing and is not recorded in
        // _tableWithoutKey.
        if( keys != null && !keys.isEmpty() ) {
            addAttributeExpression( keys );
            return;
        }
    }

    public void visit(TableFunction oTabFunc) throws XQueryException {
        List keys = oTabFunc.getKeys();
        if( keys != null && !keys.isEmpty() ) {
            addAttributeExpression( keys );
            return;
        }
    }


    /** 
     * Don't add a new key to an XMLQuery table
     */
    public void visit(XMLQueryTable oTab) throws XQueryException {
    	// Leaves the key list unchanged and records no fake key table.
    	return;
    }
    
		
    public void visit(Table oTab) throws XQueryException {
        List keys = oTab.getKeys();
        if( keys != null && !keys.isEmpty() ) {
            addAttributeExpression( keys );
            return;
        }
        // Only one keyless table per getKeys call is expected, because addedFakeKey can report
        // just one.
        assert _tableWithoutKey==null;
        
        List/*<Attribute>*/ oListAtt = oTab.getAllAttributes();
        final int size = oListAtt.size();
        for( int i=0 ; i<size ; i++ ) {
            Attribute att = (Attribute) oListAtt.get(i);
            // For example, columns A and C of sortable types and B of a non-sortable type give the
            // keys A and C; if no column is sortable, the list stays empty but the table is still
            // recorded.
            if( att.getAttributeMetaData().getType().getSortable() ) {
                addAttributeExpression(att);
            }
        }
        _tableWithoutKey = oTab;
    }

    public void visit(UnOpProject oRel) throws XQueryException {
        // Only the first item of the projection is added as a key.
        assert oRel.getDistinct() : "Can only give keys for project with distinct-flag is on";
        addAttributeExpression( oRel.getFirstAttribute() );
    }

    public void visit(BinOpMerge oRel) throws XQueryException {
        assert oRel.getDistinct() : "Can only give keys for binOpMerge with distinct-flag is on";
        (oRel.getFirstUnOpProject()).accept(this);
    }

   /**
     * 
     * @param oAttList List of <code>Expression</code>
     */
    private void addAttributeExpression(List/*Expression*/ oAttList) {
        // A null list adds nothing.
        if(oAttList==null) return;
        final int size = oAttList.size();
        for( int i=0 ; i<size ; ++i) {
            Expression oKey = (Expression)oAttList.get(i);
            addAttributeExpression(oKey);
        }
    }

    private void addAttributeExpression(Expression oAtt) {
        // Wrapping makes each key refer to the column through the current RenameRelation.
        _keyList.add(new AttributeExpression(_currentRenameRelation,oAtt));
    }


    /**
     * Expression we can't handle yet. Forward Exception and get some information for implementation.
     */
    public void visit( Expression e ) throws XQueryException {
        // Aborts the whole getKeys call with EX0006 and the expression's text in the message.
        throw new XQueryException( "EX0006"
                                   , ExtractorMessage.Messages
                                   , new StringBuffer("AddKeys.visit() not implemented for ").append(e.toString()).toString()
                                   );
    }
}
