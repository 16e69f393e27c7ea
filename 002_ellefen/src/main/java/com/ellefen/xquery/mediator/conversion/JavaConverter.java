package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.util.XQueryException;

/**
 * Converts the result of a Java extension function to an XQuery value. Subclasses implement
 * convert for one non-null value; convertToSequenceIterator handles a null result against the
 * declared occurrence of the function's result type.
 */
public abstract class JavaConverter
{
  /**
   * The declared result type of an extension function call: its occurrence code (0 exactly one,
   * 1 zero or one, 2 one or more, 3 zero or more, -1 empty), its display name and the location of
   * the call, for error messages.
   */
  public static class OccurenceContext
  {
    public final int occurence;
    public final String typeName;
    public final MappedExpressionLocation loc;

    public OccurenceContext(int occurence, String typeName, MappedExpressionLocation loc)
    {
      this.occurence = occurence;
      this.typeName = typeName;
      this.loc = loc;
    }
  }

  /** Converts one non-null Java value. */
  protected abstract Value convert(Object javaObject, ObjectModelFactory objectModelFactory)
    throws XPathException;

  /**
   * A null result is the empty sequence, rejected when the occurrence code (0 or 2) requires an
   * item; any other value is converted to a single value.
   */
  public SequenceIterator convertToSequenceIterator(Object javaObject,
    ObjectModelFactory objectModelFactory, XPathContext xpathContext,
    OccurenceContext occurenceContext) throws XQueryException, XPathException
  {
    if (javaObject == null)
    {
      if (occurenceContext.occurence == 0 || occurenceContext.occurence == 2)
        throw MediatorMessage.createZeroQuantifierException(
          occurenceContext.typeName, occurenceContext.loc);
      return EmptySequence.getInstance().iterate();
    }
    return convert(javaObject, objectModelFactory).iterate();
  }

  /** Only node converters use the execution context; others ignore it. */
  public void setExecutionContext(ExecutionContext executionContext)
  {
  }

  /** Only node converters use the projection identifier; others ignore it. */
  public void setProjectionIdentifier(String projectionIdentifier)
  {
  }
}
