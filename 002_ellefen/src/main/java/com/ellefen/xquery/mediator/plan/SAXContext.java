/*
 * Groups SAX events under a parent context, tagging each with an integer id. Events are collected
 * in an ExplainPlanVisitor.LinkedList, and subclasses decide in run the order in which they are
 * replayed.
 */
package com.ellefen.xquery.mediator.plan;

abstract class SAXContext implements SAXEvent
{
    public SAXContext(SAXContext parent, int id)
    {
        parent_ = parent;
        id_ = id;
        list_ = new ExplainPlanVisitor.LinkedList(null);
    }

    public void add(SAXEvent event)
    {
        list_.add(event);
    }

    public ExplainPlanVisitor.LinkedList getList()
    {
        return list_;
    }

    public SAXContext getParent()
    {
        return parent_;
    }

    public void setParent(SAXContext parent)
    {
        parent_ = parent;
    }

    public String toString()
    {
        return "SAXContext("+Integer.toString(id_)+")";
    }

    public int id()
    {
        return id_;
    }

    private ExplainPlanVisitor.LinkedList list_;

    private int id_;

    private SAXContext parent_;
}
