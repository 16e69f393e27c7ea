package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.util.XQueryException;

/* 
 / This interface is implemented by physical operators that perform on-the-fly analysis of their
 / input streams, such as XmlProjectSPhysOp.
 / When the input of these operators is changed, the analysis of the operators is affected;
 / XmlProjectSPhysOp, for instance, resets its projection tree.
 */
interface SourceListener {
    /**
     * Shared zero-length array, so callers with no listeners need not allocate one.
     */
    public static final SourceListener[] EmptySourceListenerArray = new SourceListener[0];
    /**
     * Called when the operator's input stream changes; the implementer must discard any analysis
     * built from the previous input.
     */
    public void streamableSourceChanged(SExecutionContext executionContext) throws XQueryException;
    public boolean applyXmlProjection();
}
