/*
 * Bundles an indexed sequence with an expression and a string collator, fixed at construction and
 * only read back through getters; it holds no logic of its own.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.SequenceIterable;
import com.ellefen.xquery.saxon.sort.StringCollator;

public class IndexedSequence {

    private IndexedValue sequence;
    private SequenceIterable exp;
    private StringCollator collator;


    /**
     * Keeps the three references exactly as passed, without null checks or copies, so callers
     * share the same IndexedValue and the indexes it builds on first lookup.
     */
    public IndexedSequence(IndexedValue sequence, SequenceIterable exp, StringCollator collator) {
        this.sequence = sequence;
        this.exp = exp;
        this.collator = collator;
    }

    public IndexedValue getSequence(){
        return sequence;
    }

    public SequenceIterable getExpression(){
        return exp;
    }

    public StringCollator getStringCollator(){
        return collator;
    }
}
