/*
 * Lazily combines the first sequence of each tuple from a let operator's child. The whole can be
 * materialized into one value by concatenation, streamed through an appended reader that asks for
 * one sub-reader per tuple, or handed out one tuple sequence at a time through an ungrouper. A
 * single-use, unmaterialized sequence pulls straight from the child operator, so whichever path
 * runs first consumes its tuples. AppendIterator does the concatenation and is also used by the
 * let-return sequence.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.LetPhysOpImpl;
import com.ellefen.xquery.mediator.plan.PhysicalOperator;
import com.ellefen.xquery.mediator.plan.PhysicalOperatorContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LetSequence extends Sequence implements SubXQueryStreamReaderProducer {
    LetPhysOpImpl operator;
    ExecutionPlanContext planContext;
    PhysicalOperatorContext childContext;

    public LetSequence (LetPhysOpImpl operator,
                        ExecutionPlanContext planContext,
                        PhysicalOperatorContext childContext,
                        boolean referencedOnce) {
        super (null, referencedOnce);
        
        this.operator = operator;
        this.planContext = planContext;
        this.childContext = childContext;
    }

    public SequenceUngrouper getSequenceUngrouper ()
        throws XQueryException
    {
        // Uses the streaming ungrouper only while single use and not materialized; otherwise it
        // uses the generic one over the stored value.
        if (isReferencedOnce && !isMaterialized ()) {
            checkReleased ();

            return new LetSequenceUngrouperImpl (this);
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
        
        // Unlike the let-return variant, this ignores any stored value and always reads the next
        // child tuple; null tells the appended reader it has reached the end.
        XTuple tuple = operator.getChild ().next (planContext, childContext);
        
        if (tuple != null) {
            return tuple.getSequenceAtIndex (0).getStreamReader ();
        } else {
            return null;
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
                subValues.add (tuple.getSequenceAtIndex (0).getValue ());
            } // while

            // One tuple's value is kept as is; zero or several are wrapped in an extent that reads
            // them through AppendIterator.
            if (subValues.size () == 1) {
                value = subValues.get (0);
            } else {
                AppendIterator iter = new AppendIterator (subValues);

                value = new SequenceExtent (iter);
            } // if
        } // if
    }

    protected Sequence getNextSubSequence ()
        throws XQueryException
    {
        assert operator != null;
        
        checkReleased ();
        
        // Each tuple's first sequence is returned whole, not flattened further; null once the
        // child is exhausted.
        XTuple tuple = operator.getChild ().next (planContext, childContext);
        
        if (tuple != null) {
            return tuple.getSequenceAtIndex (0);
        } else {
            return null;
        } // if
    }

    /**
     * Reads the listed values in order as one sequence, moving to the next value's iterator when
     * the current one ends.
     */
    static class AppendIterator implements SequenceIterator {
        private List subValues;
        private Iterator subValuesIterator;
        
        private SequenceIterator seqIterator;

        /**
         * Count of items returned so far, reported by position.
         */
        private int pos = 0;
        
        public AppendIterator (List subValues)
            throws XPathException
        {
            this.subValues = subValues;
            subValuesIterator = subValues.iterator ();

            // An empty list leaves seqIterator null, so next returns null at once.
            if (subValuesIterator.hasNext ()) {
                seqIterator = ((Value)subValuesIterator.next ()).iterate ();
            } // if
        }
        
        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#next()
         */
        public Item next() throws XPathException {
            // Empty values are skipped, e.g. values (a,b), (), (c) yield a, b, c with position 3,
            // and then null.
            while (seqIterator != null) {
                // Continue using current sub-iterator
                if (seqIterator.next () != null) {
                    ++pos;
                    return seqIterator.current ();
                } // if
                
                // Switch the next sub-iterator
                if (subValuesIterator.hasNext ()) {
                    seqIterator = ((Value)subValuesIterator.next ()).iterate ();
                } else {
                    seqIterator = null;
                } // if
            } // while
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#current()
         */
        public Item current(){
            // Reads the current item of the sub-iterator that produced the last item.
            return seqIterator.current ();
        }

        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#position()
         */
        public int position() {
            return pos;
        }

        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#getAnother()
         */
        public SequenceIterator getAnother() throws XPathException {
            // Starts a fresh iteration over the same list from its first value.
            return new AppendIterator (subValues);
        }

        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#getProperties()
         */
        public int getProperties () {
            // Declares none of the optional iterator properties.
            return 0;
        }

        /* (non-Javadoc)
         * @see com.ellefen.xquery.saxon.om.SequenceIterator#close()
         */
        public void close () {
        }
        
    }
}
