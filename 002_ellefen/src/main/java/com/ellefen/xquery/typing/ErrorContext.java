/*
 * Bundles names, types, an expression and an argument number into one record whose public fields
 * callers fill directly.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.Expression;

class ErrorContext implements Cloneable 
{
    public String name1_;
    public String name2_;
    public String name3_;
    public Object type1_;
    public Object type2_;
    public Expression expr_;
    public int argNr_;

    /**
     * Shallow copy: expr_ and the type objects stay shared with the original.
     */
    public Object clone()
    {
        try {
            return super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            throw new RuntimeException( Constants.INTERNAL_ERROR, e );
        }
    }
}
