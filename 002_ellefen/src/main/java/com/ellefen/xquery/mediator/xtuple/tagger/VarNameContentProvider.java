/*
 * Gives the string value of a variable's current binding by joining each item's string value with
 * single spaces. getStringValueOrNull returns null for an empty sequence, and getStringValue turns
 * that null into an empty string.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.util.XQueryException;

class VarNameContentProvider implements ContentProvider
{
  private ExpressionToXQueryStreamReader xqsr;
  private int variable;
  
  VarNameContentProvider (ExpressionToXQueryStreamReader xqsr, VarName name)
  {
    this.xqsr = xqsr;
    // Only the local part of the variable name is used as the key.
    this.variable = ((Integer) xqsr.varNamesToIndices.get (name.getName().getLocalPart())).intValue();
  }

  public String getStringValue() throws XQueryException
  {
    String v = getStringValueOrNull();
    if (v == null) v = "";
    return v;
  }

  public String getStringValueOrNull() throws XQueryException
  {
    // The binding is read on each call, so the result follows later rebinding.
    Sequence s = xqsr.variableBindings[variable];
    boolean nonempty = false;
    StringBuffer buffer = new StringBuffer();
    SequenceIterator iter = s.getValue().iterate();
    while (iter.next() != null)
    {
      nonempty = true;
      buffer.append (iter.current().getStringValue());
      buffer.append (' ');
    }
    if (!nonempty) return null;
    assert buffer.length() > 0;
    // Drops the space after the last item: items a and b build "a b " and return "a b".
    buffer.setLength (buffer.length()-1);
    return buffer.toString();
  }

}
