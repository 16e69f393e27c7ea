/*
 * Wraps a child operator so that every stream-backed item it yields is read through a
 * ProjectingXQueryStreamReader driven by the operator's projection tree. execute passes straight
 * to the child, and next wraps each non-null child value in an XmlProjectSequence. The tree
 * belongs to the operator and is read by the projecting reader of every sequence the operator
 * creates. streamableSourceChanged resets it, and log writes it out ahead of the child's own
 * entry.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.mediator.projection.NamespacePolicy;
import com.ellefen.xquery.mediator.projection.StepListenerContext;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.util.XQueryException;

class XmlProjectSPhysOpImpl extends SPhysicalOperatorImpl {
    //**********************************************************************
    // Fields
    //**********************************************************************

    private final SPhysicalOperator child;
    /**
     * Held for the operator's lifetime and passed to each sequence's ProjectingXQueryStreamReader,
     * so all of them work against the same tree.
     */
    private final Tree tree;

    //**********************************************************************
    // Constructor
    //**********************************************************************

    public XmlProjectSPhysOpImpl(int stableId, String description, Tree tree, SPhysicalOperator child)
    {
        super(stableId,description,null);
        assert(child != null);
        this.child = child;
        assert(tree != null);
        this.tree = tree;
    }

    //**********************************************************************
    // Accessors
    //**********************************************************************

    public final SPhysicalOperator getChild()
    {
        return child;
    }

    //**********************************************************************
    // SourceListener methods
    //**********************************************************************

    public boolean applyXmlProjection()
    {
        return true;
    }

    /*************************************************************
    / streamableSourceChanged: implements SourceListener method
    *************************************************************/

    public void streamableSourceChanged(SExecutionContext executionContext) throws XQueryException
    {
        // Resets the projection tree so that sequences over the new source start from a fresh
        // tree.
        tree.reset();
    }

    /****************
     * execute
     */

    public void execute(SExecutionContext executionContext) throws XQueryException
    {
        child.execute(executionContext);
    }

    /****************
     * next
     */

    public SValueRepresentation next(SExecutionContext executionContext) throws XQueryException
    {
        // A null from the child means it has no more values and is passed through unchanged.
        // Otherwise the wrapping is lazy, and no item is projected until nextItem is called.
        SValueRepresentation nextSV = child.next(executionContext);
        if(nextSV != null) {
            nextSV = new XmlProjectSequence(executionContext, nextSV.iterate());
        }
        return nextSV;
    }

    /** Create log entry for operator **/

    public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException
    {
        addCommonLoggingAttributes(loggerContext);
        loggerContext.beginOperator(getOperatorName());
        // The tree is written as a "Projection tree" node before recursing into the child, so the
        // child's entry nests inside this operator's.
        loggerContext.treeSerializer.beginNode("Projection tree",loggerContext.attributes);
        tree.logToTreeSerializer(loggerContext.treeSerializer);
        loggerContext.treeSerializer.endNode();
        child.log(loggerContext);
        loggerContext.endOperator();

    }

    /****************
     * getOperatorName (for debugging trace use)
     */

    public String getOperatorName()
    {
        return "XmlProjectSPhysOpImpl";
    }

    //**********************************************************************
    // Inner classes
    //**********************************************************************

    private class XmlProjectSequence extends AbstractSSequence
    {
        /**
         * seq is the child's item sequence that nextItem pulls from.
         */
        private SSequence seq;
        /**
         * This single SItem is handed out for every stream-backed item, and the projecting reader
         * is reset each time, so a returned projected item is only good until the next call to
         * nextItem.
         */
        private SItem projectedItem;
        final ProjectingXQueryStreamReader projectingReader;

        public XmlProjectSequence(SExecutionContext ec, SSequence seq) throws XQueryException
        {
            super();
            assert(seq != null);
            this.seq = seq;
            this.projectedItem = new SItem();
            this.projectingReader = new ProjectingXQueryStreamReader(ec.shared.materializingContext, tree, new StepListenerContext(new NamespacePolicy(false, true)));
            this.projectingReader.setCloseDelegatingReader(false);
        }

        public int getQuantifier()
        {
            return seq.getQuantifier();
        }

        public SItem nextItem() throws XQueryException
        {
            SItem item = seq.nextItem();
            if(item == null)
            {
                return null;
            }
            // Only items with a stream reader are projected, and atomic or already-built items are
            // returned as they are.
            if(item.xsr != null) {
                // Points the one shared projecting reader at this item's stream before it is
                // exposed through projectedItem.
                projectingReader.reset(item.xsr);
                projectedItem.xsr = projectingReader;
                return projectedItem;
            }
            return item;
        }
    }
}
