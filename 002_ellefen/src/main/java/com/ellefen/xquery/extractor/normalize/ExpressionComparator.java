package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.extractor.util.SqlConstants;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * XMLCOL calls and sql-function namespace calls sort before all other expressions, matched
 * case-sensitively. Other expressions compare by the ExprId in their normalization context.
 */
class ExpressionComparator
    implements Comparator
{
    // Distinct calls with equal hash codes are ordered by the rank they first got here, so the
    // order stays the same in both directions.
    private final Map tieRanks = new IdentityHashMap();

    private Integer tieRank(Object o)
    {
        Integer rank = (Integer) tieRanks.get(o);
        if (rank == null)
        {
            rank = new Integer(tieRanks.size());
            tieRanks.put(o, rank);
        }
        return rank;
    }

    public int compare(Object o1, Object o2)
    {
        Expression  expr1 = (Expression)o1;

        if((expr1.getExpressionKind() == Expression.FUNCTION_CALL) &&
           ((((FunctionCall)expr1).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
            ((FunctionCall)expr1).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function"))))
        {
            // Two such calls return 0 only when they are the same object. Distinct ones are
            // ordered by hash code, and by tie rank when the hash codes are equal.
            if (expr1 == o2)
                return 0;
            Expression  expr2 = (Expression)o2;
            if((expr2.getExpressionKind() == Expression.FUNCTION_CALL) &&
            (((((FunctionCall)expr2).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
               ((FunctionCall)expr2).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function")))))
            {
                if (expr1.hashCode() != o2.hashCode())
                    return (expr1.hashCode() < o2.hashCode()) ? -1 : 1;
                return tieRank(expr1).compareTo(tieRank(o2));
            }
            return -1;
           
        }

        Expression  expr2 = (Expression)o2;
        if((expr2.getExpressionKind() == Expression.FUNCTION_CALL) &&
           ((((FunctionCall)expr2).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
            ((FunctionCall)expr2).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function"))))
        {
            return 1;
        }

        // Both contexts must be ExprIds for node expressions, as compareTo asserts.
        ExprId ki1 = (ExprId)expr1.getNormalizationContext();
        ExprId ki2 = (ExprId)expr2.getNormalizationContext();
        return ki1.compareTo(ki2);
    }
}
