/*
 * Hands out the let-return sequence's sub-sequences one at a time, buffering one ahead.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.util.XQueryException;

/**
 * A sequence ungrouper for a letReturn sequence.
 * 
 */
class LetReturnSequenceUngrouperImpl implements SequenceUngrouper
{
    private LetReturnSequence seq;

    private Sequence nextSequence;
    
    LetReturnSequenceUngrouperImpl (LetReturnSequence seq)
        throws XQueryException
    {
        this.seq = seq;
    }

    public boolean hasNext ()
        throws XQueryException
    {
        // Fetches only when the buffer is empty, so repeated hasNext calls consume nothing; null
        // from the sequence means exhausted.
        if (nextSequence != null) {
            return true;
        } else {
            nextSequence = seq.getNextSubSequence ();
            
            return nextSequence != null;
        } // if
    }
    
    public Sequence next ()
    {
        // Returns the buffered sub-sequence and empties the buffer; without a prior true hasNext
        // this gives null.
        Sequence nextSequence = this.nextSequence;
        this.nextSequence = null;
        
        return nextSequence;
    }
}
