/*
 * Wraps another Sequence so that, when materialized, the delegate's value is streamed through an
 * atomization mapping function and collected into a SequenceExtent. The constructor picks that
 * function from the type code (-1 when none is given) and the XPathContext.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.expr.MappingFunction;
import com.ellefen.xquery.saxon.expr.MappingIterator;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

public class AtomizingSequence extends Sequence
{
  private Sequence delegate;
  private MappingFunction mappingFunction;

  public AtomizingSequence(Sequence delegate, XPathContext context) {
    this(delegate, -1, context);
  }


  public AtomizingSequence(Sequence delegate, int type, XPathContext context) {
    super(null, delegate.isReferencedOnce);
    this.delegate = delegate;
    mappingFunction = Utils.getAtomizationMappingFunction(type, context);
  }


  protected void _materialize() throws XQueryException {
    assert delegate != null;
    Value exprValue = delegate.getValue();

    try {
      value = new SequenceExtent(new MappingIterator(exprValue.iterate(), mappingFunction));
    }
    finally {
      // The delegate is dropped in finally, whether or not the extent was built, so _materialize
      // expects to run only once per instance.
      delegate = null;
    }
  }
}
