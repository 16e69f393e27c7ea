/*
 * Lazily combines one projected column across all tuples from a let-return operator's child. Each
 * tuple adds its sequence at projectIndex; the whole can be materialized into one value, streamed
 * through an appended reader, or handed out piece by piece through an ungrouper. A single-use,
 * unmaterialized sequence pulls straight from the child operator, so whichever path runs first
 * consumes its tuples.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.LetReturnPhysOpImpl;
import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

public class LetReturnSequence extends Sequence implements SubXQueryStreamReaderProducer {
    LetReturnPhysOpImpl operator;
    ExecutionPlanContext planContext;
    PhysicalOperatorContext childContext;

    /**
     * Index of the sequence taken from each child tuple.
     */
    int projectIndex;
    
    /**
     * Ungrouper over the current tuple's projected sequence; replaced when it runs dry and cleared
     * when the child is exhausted.
     */
    private SequenceUngrouper currentSubSequenceUngrouper;

    public LetReturnSequence (LetReturnPhysOpImpl operator,
                              ExecutionPlanContext planContext,
                              PhysicalOperatorContext childContext,
                              int projectIndex,
                              boolean referencedOnce) {
        super (null, referencedOnce);
        
        this.operator = operator;
        this.planContext = planContext;
        this.childContext = childContext;
        this.projectIndex = projectIndex;
    }

    public SequenceUngrouper getSequenceUngrouper ()
        throws XQueryException
    {
        // A single-use, unmaterialized sequence streams sub-sequences from the child; otherwise
        // the generic ungrouper works over the stored value.
        if (isReferencedOnce && !isMaterialized ()) {
            checkReleased ();

            return new LetReturnSequenceUngrouperImpl (this);
        } else {
            return new SequenceUngrouperImpl (this);
        } // if
    } 

    public XQueryStreamReader getStreamReader () throws XQueryException {
        checkReleased ();

        if (isReferencedOnce && !isMaterialized ()) {
            // The release flag is set before the reader is returned, so later calls on this
            // sequence find it released.
            isReleased = true;
            // Mark that we've already returned a reader
            return new AppendXQueryStreamReader (this);
        } else {
            return super.getStreamReader ();
        } // if
    }
    
    public XQueryStreamReader getNextSubXQueryStreamReader () throws XQueryException {
        assert operator != null;
        
        // Producer method for the appended reader from getStreamReader: with no stored value it
        // reads the next child tuple and returns a reader over its projected sequence, or null
        // when the child is exhausted.
        if (value == null) {
            XTuple tuple = operator.getChild ().next (planContext, childContext);
            
            if (tuple != null) {
                return tuple.getSequenceAtIndex (projectIndex).getStreamReader ();
            } else {
                return null;
            } // if
        } else {
            Value subValue = value;
            // A stored value is returned once as a single reader; clearing it makes later calls
            // fall through to the child operator.
            value = null;  // Mark that we've already returned a reader
 
            return new SaxonToXQueryStreamReader (subValue);
        } // if
    }
    
    protected void _materialize ()
        throws XQueryException
    {
        if (value == null) {
            PhysicalOperator child = operator.getChild ();
            XTuple tuple;
            List<Value> subValues = new ArrayList ();

            while ((tuple = child.next (planContext, childContext)) != null) {
                subValues.add (tuple.getSequenceAtIndex (projectIndex).getValue ());
            } // while

            // One tuple's value is kept as is; zero or several are concatenated lazily, e.g.
            // values (1,2) and (3) give 1,2,3, and no tuples give an empty extent.
            if (subValues.size () == 1) {
                value = subValues.get (0);
            } else {
                LetSequence.AppendIterator iter = new LetSequence.AppendIterator (subValues);

                value = new SequenceExtent (iter);
            } // if
        } // if
    }
    
    protected Sequence getNextSubSequence ()
        throws XQueryException
    {
        assert operator != null;
        
        checkReleased ();
        
        // Skips tuples whose projected sequence yields no sub-sequences and returns null once the
        // child is exhausted.
        while ((currentSubSequenceUngrouper == null) || !currentSubSequenceUngrouper.hasNext ()) {
            XTuple tuple = operator.getChild ().next (planContext, childContext);
            
            if (tuple != null) {
                currentSubSequenceUngrouper =
                    tuple.getSequenceAtIndex (projectIndex).getSequenceUngrouper ();
            } else {
                currentSubSequenceUngrouper = null;
                
                return null;
            } // if
        } // while
        
        return currentSubSequenceUngrouper.next ();
    }
}
