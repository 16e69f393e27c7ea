/*
 * Specializes the generic algebra visitor for MySQL by adding steps around the generic handling of
 * three node kinds. INSERT change nodes pass through upOpChangeNoSubselectInValues before the
 * generic visit. Merge and sort nodes are adjusted only after the generic visit has run.
 */
package com.ellefen.xquery.extractor.sql.mysql;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpChange;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

public class MySQLAlgebraVisitor extends GenericAlgebraVisitor
{

    public 
    MySQLAlgebraVisitor(ExtractorSession session)
    {
        super(session);
    }
    
    // Change nodes of type 1 must not keep subselects in their values.
    public void visit(UnOpChange chgNode) throws XQueryException
    {
        // Only INSERT change nodes go through the helper, and before super.visit; every other
        // change type goes straight to the generic handling.
        if (chgNode.getType() == UnOpChange.INSERT)
            upOpChangeNoSubselectInValues(chgNode);

        super.visit(chgNode);
    }

    public void visit(final BinOpMerge mrgNode) throws XQueryException
    {
    	// The generic visit runs first; the cast helpers then work on the processed merge node,
    	// with char columns handled before null columns.
    	super.visit(mrgNode);
    	
        addCastsForCharColumns(mrgNode);
        addCastsForNullColumns(mrgNode);

    }

    public void visit(final UnOpSort sortNode) throws XQueryException
    {
    	super.visit(sortNode);
        addNullSortColumnsToUnOpSort(sortNode);
    }
}
