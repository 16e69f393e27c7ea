package com.ellefen.xquery.extractor.sql.db2;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;

/**
 * Dialect layer over the generic algebra visitor. Merges, if-then-else, sorts, renames and a few
 * functions get extra casts, columns or checks here before or after the standard visit.
 */
public abstract class DB2AlgebraVisitor extends GenericAlgebraVisitor {

    // constructor
    public DB2AlgebraVisitor(ExtractorSession session) {
        super(session);
    }
    
    // Visit all the <tt>UnOpProject</tt>s of the merge, then add the casts
    // needed for char(n) and null columns.
    public void visit(BinOpMerge node) throws XQueryException {
    
        // Visit all project nodes of this merge expression.
        List l = node.getAllUnOpProjects();
    
        // Every project of the merge is visited first. The char(n) and null casts are added only
        // after all of them have been rewritten.
        int size = l.size();
        for (int i=0; i<size; i++)
            ((UnOpProject)(l.get(i))).accept(this);
            
        // Add casts to all char(n) columns
        addCastsForCharColumns(node);

        // Add casts to 'CAST (null AS <type>)'.
        addCastsForNullColumns(node);
    }

    public void visit (IfThenElse node) throws XQueryException {
        // Do a standard visit 
        super.visit(node);    
    
        // Add casts to all char(n) columns
        addCastsForCharColumns(node); 
    }
        

    // need to cast both args to VARCHAR iff both args are CHAR(N) and their
    // lengths differ or the second length is unknown
    protected boolean needCastToVarcharIfThenElse(Expression arg1, Expression arg2) throws XQueryException {
        // Example: CHAR(5) with CHAR(5) needs no cast. CHAR(5) with CHAR(8) needs one. If the
        // second precision is 0 or less, a cast is needed even when both precisions match.
        JdbcType argType1 = arg1.getJdbcType();
        JdbcType argType2 = arg2.getJdbcType();

        // ensure that both are CHAR(N)
        if (!(argType1.isFixedCharacterLength() && argType2.isFixedCharacterLength())) 
            return false;

        // return false if argument lengths are the same
        if (argType2.getPrecision() > 0 && argType1.getPrecision() == argType2.getPrecision())
            return false;
        return true;
    }
    
    // Adds the null sort and string length columns needed by the sort before
    // doing the standard visit.
    public void visit (UnOpSort node) throws XQueryException {

        // Both helper columns are added before super.visit, so the standard visit processes them
        // along with the rest of the sort.
        addNullSortColumnsToUnOpSort(node);
        addStringLengthVarCharColsToUnOpSort (node);
            
        // Do a standard visit
        super.visit(node);
    }

    public void visit (RenameRelation node) throws XQueryException {
        super.visit (node);

        // check on pad space attribute for string columns
        checkStringTrailingSpaces (node);
    }


    public void visit(XFunction e) throws XQueryException {
    
        // The three kinds fall through to one shared check. Every other kind goes straight to the
        // standard visit.
        switch (e.getExpressionKind())
        {           
            case Expression.XF_ENDS_WITH:
            case Expression.XF_LOWER_CASE: 
            case Expression.XF_UPPER_CASE:
                // these functions are sent to the database with 3 args
                checkArgumentsSupported (e, 3); // throws exception
        }
        
        super.visit (e);
    }

}
