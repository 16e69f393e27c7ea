/*
 * Rewrites and builds algebra expressions that already exist. The static helpers copy expression
 * lists, create small ArrayLists, chain conditions with AND and test whether an expression holds
 * an XMLQuery. createCast is the only instance method and the only one that uses the session. It
 * reads the SQL profile and database type to decide between three paths: cast the first item
 * inside a projection, cast each projection of a merge, or wrap the whole value in an XfCast.
 * Before wrapping, hasXMLQuery decides whether bare XMLQuery table attributes must become
 * DfXMLQuery calls and have their built-in functions checked.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.ellefen.xquery.extractor.algebra.nodes.Constants;
import com.ellefen.xquery.extractor.sqlprofile.SqlProfile;

/**
 * Instances of this class apply transformations to 
 * algebra expressions which have already been created.
 */

public final class AlgebraTools 
{

    /** The session to use in order to resolve ids and paths. */
    private final ExtractorSession _session;

    /**
     * Instance associated with the given Extractor session.
     * @param oSes the extractor session to use to resolve ids and paths.
     */
    public AlgebraTools( ExtractorSession oSes )
    {
        // createCast reads the profile and database type from this session, so it must not be
        // null.
        assert oSes != null;

        _session = oSes;
    }


    /** 
     * Subtree copy.
     */
    public static List cloneExprList(final Collection/*<Expression>*/ oList ) throws XQueryException {
        // A null input gives null, not an empty list.
        if( null == oList ) return null;

        // With assertions on, only ArrayList inputs are accepted; the copy keeps their order.
        assert (oList instanceof ArrayList);

        final List newList = new ArrayList(oList.size());

        for( Iterator it = oList.iterator() ; it.hasNext() ; ) {
            Expression exp = (Expression)it.next();
            // Each element is replaced by its cloneExpression result, so the new list holds those
            // results, not the original elements.
            newList.add(exp.cloneExpression());
        }            

        return newList;
    }
    /** 
     * Subtree copy.
     */
    public static List cloneExprList( final Collection/*<Expression>*/ oList, final Map/*<RenameRelation,RenameRelation>*/ oRRMap ) throws XQueryException {
        if( null == oList ) return null;

        assert (oList instanceof ArrayList);

        final List newList = new ArrayList(oList.size());

        for( Iterator it = oList.iterator() ; it.hasNext() ; ) {
            Expression exp = (Expression)it.next();
            // The map is handed to each element's clone, so every element is cloned with the same
            // RenameRelation mapping.
            newList.add(exp.cloneExpression(oRRMap));
        }            

        return newList;
    }

    public static List CreateList() {
        return new ArrayList();
    }        

    /**
     * Copies the given collection into a new ArrayList in its iteration order.
     */
    public static List CreateList(final Collection oExpList) {
        return new ArrayList(oExpList);
    }        

    public static List CreateList(final int oCapacity) {
        return new ArrayList(oCapacity);
    }        

    /**
     * These overloads size the ArrayList to the number of elements given and return it still
     * mutable.
     */
    public static List CreateList(final Object oObj) {
        List<Object> ret = CreateList(1);
        ret.add(oObj);
        return ret;
    }        

    public static List CreateList(final Object oObj1, final Object oObj2) {
        List<Object> ret = CreateList(2);
        ret.add(oObj1);
        ret.add(oObj2);
        return ret;
    }        

    public static List CreateList(final Object oObj1, final Object oObj2, final Object oObj3) {
        List<Object> ret = CreateList(3);
        ret.add(oObj1);
        ret.add(oObj2);
        ret.add(oObj3);
        return ret;
    }        


    /**
     * Returns either the same node, rewritten in place, or a new XfCast around the value, which
     * itself may first be wrapped in a DfXMLQuery.
     */
    public Expression createCast(Expression oValue, final int oJDBCType) throws XQueryException {
        assert oValue!=null;
        Expression expr = null;
        // Profile option 1034 pushes the cast down into projections
        final boolean bPushDownCast = _session.sqlProfile.getBoolean(SqlProfile.OPTIONS.INLINE_CAST_FUNCTIONS);
        // A projection, or an aggregate on any database other than MySQL, is cast inside its first
        // item by recursion; the node itself is returned, so the caller's tree changes in place.
        if( bPushDownCast
            && ((_session.databaseType != ExtractorSession.MYSQL && oValue.getExpressionKind() == Expression.UN_OP_AGGREGATE)
                || oValue.getExpressionKind() == Expression.UN_OP_PROJECT)) {

                final UnOpProject t = (UnOpProject)oValue;
                final List<RenameItem> i = t.getItemList();
                final RenameItem att = i.get(0);
                att.setOperand(createCast(att.getOperand(),oJDBCType));
                // The item's JDBC type is set to null once its operand is the cast.
                att.setJdbcType(null);
                expr = oValue;
         } else if( bPushDownCast
             && _session.databaseType != ExtractorSession.MYSQL
             && oValue.getExpressionKind() == Expression.BIN_OP_MERGE ) {
             final BinOpMerge merge = (BinOpMerge)oValue;
             final List/*<UnOpProject>*/ l = merge.getAllUnOpProjects();
             final int size = l.size();
             // The recursive result is discarded; only the in-place rewrite of each projection of
             // the merge counts, and the merge itself is returned.
             for( int i=0 ; i< size ; i++ ) {
                final UnOpProject p = (UnOpProject)l.get(i);
                createCast(p,oJDBCType);
             }
             expr = oValue;
        } else {
            // On Oracle with a major version below 11, values holding an XMLQuery have their
            // query's built-in functions checked with code 50098.
            if( AlgebraTools.hasXMLQuery(oValue)
                && _session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor<11 ) {

                if( oValue.getExpressionKind()==Expression.DF_XMLQUERY ) {
                    XMLQuery.CheckQueryBuiltInFunction(_session,
                            ((DfXMLQuery)oValue).getXQuery(),
                            50098);
                } else if(    oValue.getExpressionKind()==Expression.ATTRIBUTE_EXPRESSION
                    && ((AttributeExpression)oValue).getUnderlyingExpr().getExpressionKind()==Expression.XMLQUERYTABLE_ATTRIBUTE ) {
                    // A bare XMLQuery table attribute becomes a DfXMLQuery whose query is only the
                    // variable nrm, with the attribute and the name nrm as its arguments, so the
                    // check has a query to inspect.
                    oValue = new DfXMLQuery(
                            new MainModule( null /* ModuleDecls */
                                    , null /* NamespaceDecls */
                                    , new VarName(new QName("nrm"))
                                    )
                            , AlgebraTools.CreateList(oValue,new LitGeneric("nrm"))
                    );
                    XMLQuery.CheckQueryBuiltInFunction(_session,
                            ((DfXMLQuery)oValue).getXQuery(),
                            50098);
                }
            }
            // Boolean and bit targets get the same treatment with code 50045; a value already
            // wrapped by the Oracle step is now a DF_XMLQUERY, so it is only checked and not
            // wrapped again.
            if(    AlgebraTools.hasXMLQuery(oValue)
                && (oJDBCType == Types.BOOLEAN || oJDBCType == Types.BIT)
              ) {
                if( oValue.getExpressionKind()==Expression.DF_XMLQUERY )
                    XMLQuery.CheckQueryBuiltInFunction(_session,
                                                        ((DfXMLQuery)oValue).getXQuery(),
                                                        50045);
                else if(    oValue.getExpressionKind()==Expression.ATTRIBUTE_EXPRESSION
                         && ((AttributeExpression)oValue).getUnderlyingExpr().getExpressionKind()==Expression.XMLQUERYTABLE_ATTRIBUTE )
                {
                    oValue = new DfXMLQuery( 
                            new MainModule( null /* ModuleDecls */
                                    , null /* NamespaceDecls */
                                    , new VarName(new QName("nrm"))
                                    ) 
                            , AlgebraTools.CreateList(oValue,new LitGeneric("nrm"))
                    );
                    XMLQuery.CheckQueryBuiltInFunction(_session,
                                                        ((DfXMLQuery)oValue).getXQuery(),
                                                        50045);
                }
            }

            // For example, a literal cast to Types.INTEGER becomes XfCast(literal,
            // JdbcType(INTEGER)).
            expr = new XfCast( oValue, new JdbcType(oJDBCType) );
        }
        return expr;
    }

    /**
     * Builds a left-deep chain: [a, b, c, d] gives ((a AND b) AND c) AND d. A single element is
     * returned unwrapped, and the list must be non-empty.
     */
    public static Expression createAndOfList(List/*Expression*/ oExpList) {
        assert oExpList!=null;
        assert !oExpList.isEmpty();

        if( oExpList.size()==1 ) {
            return (Expression)oExpList.get(0);
        }

        // Operator 0 joins the expressions with AND
        Expression ret = new BinOpBoolean( Constants.AND, (Expression)oExpList.get(0), (Expression)oExpList.get(1) );

        for( int i=2, size = oExpList.size() ; i<size ; ++i ) {
            Expression f = (Expression)oExpList.get(i);
            ret = new BinOpBoolean( Constants.AND, ret, f );
        }
        return ret;
    }


    /**
     * Test if the expression contains an external query that must be send to the database.
     */
    public static boolean hasXMLQuery(Expression oExpr) throws XQueryException {
        // Walks down one path, from an attribute expression to its underlying expression and from
        // a projection to its first item's operand, until a kind decides the answer.
        while( true ) {
            switch( oExpr.getExpressionKind() ) {
                case Expression.DF_XMLQUERY: {
                    return true;
                }
                case Expression.ATTRIBUTE_EXPRESSION: oExpr = ((AttributeExpression)oExpr).getUnderlyingExpr(); break;
                case Expression.BIN_OP_MERGE: {
                    final BinOpMerge merge = (BinOpMerge)oExpr;
                    final List/*<UnOpProject>*/ l = merge.getAllUnOpProjects();
                    // A merge holds an XMLQuery if any one of its projections does.
                    for( int i=0, size = l.size() ; i<size ; i++ ) {
                        if( hasXMLQuery((Expression)l.get(i)) )
                            return true;
                    }
                    return false;
                }
                case Expression.UN_OP_PROJECT: {
                    final UnOpProject p = (UnOpProject)oExpr;
                    // Only the first item of the projection is inspected.
                    oExpr = ((RenameItem)p.getFirstAttribute()).getOperand();
                    break;
                }                
                default:
                    // An XMLQuery table attribute counts as an XMLQuery; every other kind reaching
                    // the default ends the walk with false.
                    if( oExpr.getExpressionKind()==Expression.XMLQUERYTABLE_ATTRIBUTE ) return true;
                    if( oExpr.getExpressionKind()==Expression.DF_XMLQUERY ) return true;
                    return false;
            }
        }
    }

} // End AlgebraTools
