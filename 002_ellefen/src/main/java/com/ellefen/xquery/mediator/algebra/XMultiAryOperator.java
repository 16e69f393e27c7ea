/*
 * Base for operators with an ordered, index-addressed list of child operators. The add methods
 * assert that a child is not already in the list, and cloning rebuilds the list from deep clones
 * of every child, kept in order.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

abstract class XMultiAryOperator
    extends XOperator
{
    private ArrayList children = new ArrayList();

    public XOperator getChild(int n)
    {
        return (XOperator)children.get(n);
    }
    
    public void setChild(int n, XOperator child)
    {
        assert child != null;
	// A child may appear in the list only once, although setting the same child back at its own
	// index is allowed.
	assert ! this.children.contains(child) || this.children.get(n) == child;
        children.set(n, child);
    }

    void addChild(XOperator child)
    {
        assert child != null;
	assert ! this.children.contains(child);
        children.add(child);
    }

    void addChild(int position, XOperator expression)
    {
        assert expression != null;
	assert ! this.children.contains(expression);
        // Inserts at position, shifting later children up by one index.
        children.add(position, expression);
    }

    void removeChild(int n)
    {
        children.remove(n);
    }

    public int size()
    {
        return this.children.size();
    }
    
    public Iterator iterator()
    {
        // The iterator walks the live list in index order, so removing through it changes the
        // children.
        return this.children.iterator();
    }

    protected void cloneCommonProperties(XMultiAryOperator clone)
        throws XQueryException
    {
        assert clone != null;

        clone.children = new ArrayList(children.size());

        for (Iterator it = children.iterator(); it.hasNext();) {
            XOperator child = (XOperator) it.next();
            XOperator childClone = child.cloneOperator();
            clone.children.add(childClone);
        }
    }
    
    abstract void calculateVariables(RecalculateVariablesFlags flags)
            throws XQueryException;
}
