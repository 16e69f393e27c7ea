/*
 * Lazily converts each item of another sequence with a numeric promotion mapping chosen by
 * primitive type, keeping the delegate's single-use flag.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.expr.MappingFunction;
import com.ellefen.xquery.saxon.expr.MappingIterator;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

public class NumericPromoterSequence extends Sequence {
    private Sequence delegate;
    private MappingFunction mappingFunction;
    
    public NumericPromoterSequence (Sequence delegate, int primitiveType) {
        super (null, delegate.isReferencedOnce);
        
        this.delegate = delegate;
        
        // Allocate mapping function
        mappingFunction = Utils.getNumericPromoterMappingFunction (primitiveType);
    }

    protected void _materialize ()
        throws XQueryException
    {
        assert delegate != null;

        Value dVal = delegate.getValue ();

        try {
            // Items are mapped while the extent reads the delegate's iterator; the finally drops
            // the delegate whether or not this succeeds, so materialization runs only once.
            value = new SequenceExtent (new MappingIterator (dVal.iterate (), mappingFunction));
        } finally {
            delegate = null;
        } // try
    } 
}
