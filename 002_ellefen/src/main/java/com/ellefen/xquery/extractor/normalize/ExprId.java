/*
 * Identifies a node expression by tree id, fixed id, level and the key expressions that locate it,
 * and is stored as an expression's normalization context. Ids order by tree id, then fixed id,
 * then unique xmlquery id, and equals uses that same ordering. Cloning copies the key expressions
 * deeply, and can move the expression reference of both ids onto the root of the clone.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionClonable;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Both equals and compareTo assert that the two ids reference node expressions of comparable
 * forests.
 */
public class ExprId implements Comparable, ExpressionClonable
{  
    /**
     * Identifies the tree the expression belongs to.
     */
    private int treeId;
    
    /**
     * Identifier of a node expression within its tree.
     */
    private int fixedId;
    
    /**
     * The level of the node.
     */
    private int level;
    
    /**
     * The key expressions locating this node.
     */
    private LinkedList keys;
    
    /**
     * This is the expression being referenced.
     */
    private Expression expr;

    /**
     * Nonzero for ids of XMLQuery expressions; set from the hash code
     * of this id.
     */
    private int uniqueXmlqueryExprid = 0;

    /**
     * One-shot flag: the first clone that sees it retargets expr to that clone's root and clears
     * it.
     */
    private boolean fixExprReferenceOnClone;

    public ExprId(int pTreeId, int pFixedId, int pLevel, Expression pExpr,
                  LinkedList pKeys)
    {
        this(pTreeId, pFixedId, pLevel, pExpr, pKeys, false);
    }
    
    public ExprId(int pTreeId, int pFixedId, int pLevel, Expression pExpr,
                  LinkedList pKeys, boolean pFixExprReferenceOnClone)
    {
        treeId = pTreeId;
        fixedId = pFixedId;
        level = pLevel;
        expr = pExpr;
        keys = pKeys;
        fixExprReferenceOnClone = pFixExprReferenceOnClone;
    }

    /** Only used for cloning */
    public ExprId()
    {
    }

    /**
     * Gives the id a nonzero value, as a rule, taken from Object's hash code, which makes the id
     * distinct from other ids with the same fixed id.
     */
    public void setIsXmlqueryExprid()
    {
        uniqueXmlqueryExprid = hashCode();
    }

    public boolean isXMLQueryId()
    {
        return getUniqueXmlqueryExprid() != 0;
    }

    public int getUniqueXmlqueryExprid()
    {
        return uniqueXmlqueryExprid;
    }

    /**
     * Returns true if compareTo returns 0 for obj.
     */
    public boolean equals(Object obj)
    {
        return (compareTo(obj) == 0);
    }

    /* see documentation on Comparable */
    public int compareTo(Object o)
    {
        assert(o instanceof ExprId) : "Only supported with instances of ExprId";
        ExprId k2 = (ExprId)o;

        assert(this.isNodeId() && k2.isNodeId()) : "Can only compare nodes";        
        assert(ExprId.comparableNodeIds(this, k2)) : "Different instances of overlapping forests can not be compared";
        
        return compareFixedIds(this, k2);
    }

    /**
     * Accepts the six computed constructors, variable references, and calls named i2n, xmlquery or
     * xmlcol, or calls in the SQL function namespace.
     */
    private boolean isNodeId()
    {
        // node expression kinds, and the SQL node functions
        switch(expr.getExpressionKind())
        {
        case Expression.COMP_ATTR_CONSTRUCTOR :
        case Expression.COMP_COMMENT_CONSTRUCTOR :
        case Expression.COMP_DOC_CONSTRUCTOR :
        case Expression.COMP_ELEM_CONSTRUCTOR :
        case Expression.COMP_TEXT_CONSTRUCTOR :
        case Expression.COMP_PI_CONSTRUCTOR :
        case Expression.VAR_NAME :
            return true;
        case Expression.FUNCTION_CALL :
            QName qn = ((FunctionCall)expr).getName();
            if (qn.equalsIgnorePrefix(SqlConstants.QN_I2N) ||
                qn.equalsIgnorePrefix(SqlConstants.QN_XMLQUERY) ||
                qn.equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
                qn.getNamespaceURI().equalsIgnoreCase("http://www.datadirect.com/xquery/sql-function"))
                return true;
            else
                return false;
        default:
            return false;
        }
    }

    /**
     * Orders by tree id, then by fixed id, then by the unique
     * xmlquery id.
     */
    public static int compareFixedIds(ExprId k1, ExprId k2)
    {
        // Example: tree 1 with fixed id 3 against tree 1 with fixed id 5 gives -1. Equal fixed ids
        // with different unique xmlquery ids are ordered by those ids, and different trees are
        // ordered by tree id alone.
        int fixedIdComp;
        if(k1.treeId == k2.treeId) {
            fixedIdComp = k1.fixedId == k2.fixedId ? 0 : (k1.fixedId < k2.fixedId ? -1 : 1);
            // equal fixedIds: order by the unique xmlquery id
            if(fixedIdComp == 0 && k1.getUniqueXmlqueryExprid() != k2.getUniqueXmlqueryExprid()) {
                return (k1.getUniqueXmlqueryExprid() < k2.getUniqueXmlqueryExprid() ? -1 : 1);
            } 
            else
                return fixedIdComp;
        }
        else
        {    
            return (k1.treeId < k2.treeId ? -1 : 1);
        }
    }

    /**
     * Return true if the fixedIds are not equal or if the key expressions
     * (all but the last) are equivalent.
     */
    static boolean comparableNodeIds(ExprId k1, ExprId k2)
    {
        if(ExprId.compareFixedIds(k1, k2) != 0)
            return true;
        else {
            assert(k1.isNodeId() && k2.isNodeId()) : "compareNodeIds invoked with unexpected ExprId arguments";
    
            // An id without keys is comparable with any other id.
            if(k1.keys.size() == 0 || k2.keys.size() == 0) {
                return true;
            } else {
                Iterator ki1 = k1.keys.iterator();
                Iterator ki2 = k2.keys.iterator();
                Expression e1 = (Expression)ki1.next();
                Expression e2 = (Expression)ki2.next();
                // The last pair read is never compared, so only the prefix of the shorter list,
                // minus its last key, is checked. Example: keys (a,b,c) and (a,b,d) compare a and
                // b, then return true.
                while(ki1.hasNext() && ki2.hasNext()) {
                    boolean equal = false;
                    try {
                        equal = e1.equalsExpression(e2);
                    } catch (XQueryException xe) {
                       // If the comparison throws with assertions disabled, equal stays false and
                       // the ids are reported as not comparable.
                       assert(false);
                    }
                    if(!equal) // do not need to continue
                        return false;
                    e1 = (Expression)ki1.next();
                    e2 = (Expression)ki2.next();
                }
                return true;
            }
        }
    }

    public Expression getExpression()
    {
        return expr;
    }

    public void setExpression(Expression pExpr)
    {
        expr = pExpr;
    }
    
    public int getTreeId()
    {
        return treeId;
    }

    public int getFixedId()
    {
        return fixedId;
    }

    public LinkedList getKeys()
    {
        return keys;
    }

    public void setKeys(LinkedList pKeys)
    {
        keys = pKeys;
    }

    /**
     * Example output: [f=2.5,l=1,k=(k1,k2)], showing tree id, fixed id, level and keys.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("f=");
        sb.append(treeId);
        sb.append(".");
        sb.append(fixedId);
        sb.append(",");
        sb.append("l=");
        sb.append(level);
        sb.append(",");
        sb.append("k=");
        if (keys == null || keys.size() == 0)
        {
            sb.append("()");
        }
        else
        {
            sb.append("(");
            for(int i = 0; i < keys.size(); i++)
            {
                if (i != 0)
                    sb.append(",");
                sb.append(keys.get(i));
            }
            sb.append(")");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Return true if this id is for a node that represents
     * a collection row node.
     */
    public boolean isCollectionRowNodeId()
    {
        return IsCollectionRowNodeId(treeId, fixedId);
    }

    /**
     * Example: tree id -1 with fixed id 2 gives true; any tree id of 0 or more gives false.
     */
    public static boolean IsCollectionRowNodeId(int treeId, int fixedId)
    {
        if(treeId >= 0)
            return false;
        else if(fixedId == 1 || fixedId == 2)
            return true;
        else
            return false;
    }


    /**
     * Each key is cloned with the same context, so variable references inside the keys follow the
     * rest of the clone; the copy never carries the retarget flag.
     */
    public ExpressionClonable clone(Expression.CloneContext context)
        throws XQueryException
    {    
        ExprId k = new ExprId();
        k.fixedId = this.fixedId;
        k.level = this.level;
        k.treeId = this.treeId;
        k.expr = this.expr;
        k.uniqueXmlqueryExprid = this.uniqueXmlqueryExprid;
        k.fixExprReferenceOnClone = false;

        // Both this id and the copy are pointed at the clone root, and the flag is cleared so
        // later clones keep that reference.
        if (this.fixExprReferenceOnClone)
        {
            Expression originalRoot = context.original;
            Expression cloneRoot = context.clone;

            assert(this.expr == originalRoot &&
                   originalRoot != null &&
                   cloneRoot != null);

            this.expr = cloneRoot;
            k.expr = this.expr;

            this.fixExprReferenceOnClone = false;
        }

        if (this.keys != null)
        {
            k.keys = new LinkedList();
            Iterator iterator = this.keys.iterator();
            while (iterator.hasNext())
            {
                Expression key = (Expression)iterator.next();
                Expression clone = key._cloneExpression(context);
                k.keys.add(clone);
            }
        }

        return k;
    }

}
