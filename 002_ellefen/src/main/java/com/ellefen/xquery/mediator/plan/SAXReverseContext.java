/*
 * Replays the collected events starting from the entry returned by last() and following prev links
 * until none remain.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.util.XQueryException;

class SAXReverseContext extends SAXContext implements SAXEvent
{
    public SAXReverseContext(SAXContext parent, int id)
    {
        super(parent,id);
    }

    public void run() throws XQueryException
    {
        ExplainPlanVisitor.ListEntry entry = getList().last();
        while (entry != null)
        {
            entry.data.run();
            entry = entry.prev;
        }
    }
}
