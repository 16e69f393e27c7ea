/*
 * Replays the collected events in list order, from the iterator's first entry to its last, calling
 * run on each entry's data.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;

class SAXForwardContext extends SAXContext implements SAXEvent
{
    public SAXForwardContext(SAXContext parent, int id)
    {
        super(parent,id);
    }

    public void run() throws XQueryException
    {
        for (Iterator iter = getList().iterator(); iter.hasNext();)
        {
            ExplainPlanVisitor.ListEntry entry = (ExplainPlanVisitor.ListEntry) iter.next();
            entry.data.run();
        }
    }
}
