/*
 * Computes an element or attribute name from a variable's binding or from any given sequence. The
 * value is atomized and must hold exactly one item, or error ME1101 is raised. A string or untyped
 * value is split at its first colon into prefix and local name, and its URI is looked up in
 * namespaceContext. A QName value supplies all three parts directly, and any other item type also
 * raises ME1101.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.AtomizingSequence;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.util.XQueryException;

import java.util.Map;

public class VarNameNameProvider implements NameProvider
{
  private ExpressionToXQueryStreamReader xqsr;
  private int variable;
  private boolean isAttribute;
  private Map namespaceContext;
  
  VarNameNameProvider (ExpressionToXQueryStreamReader xqsr, VarName name, Map namespaceContext,
      boolean isAttribute)
  {
    this.xqsr = xqsr;
    this.variable = ((Integer) xqsr.varNamesToIndices.get (name.getName().getLocalPart())).intValue();
    this.namespaceContext = namespaceContext;
    this.isAttribute = isAttribute;
  }

  public Triple getName() throws XQueryException
  {
    return getName (xqsr.variableBindings[variable], isAttribute, namespaceContext);
  }

  public static Triple getName (Sequence source, boolean isAttribute, Map namespaceContext)
  throws XQueryException
  {
    Sequence s = new AtomizingSequence (source, null);
    SequenceIterator iter = s.getValue().iterate();
    Item a = iter.next();
    // A null first item means an empty sequence, and a non-null second item means more than one
    // item.
    if (a == null || iter.next() != null)
    {
      throw new XQueryException ("ME1101", MediatorMessage.Messages);
    }

    if (a instanceof StringValue || a instanceof UntypedAtomicValue)
    {
      String v = a.getStringValue();
      // For "p:x", colon is 1 and split is 2, giving local name "x", prefix "p" and the URI mapped
      // under "p".
      int colon = v.indexOf (':'), split = colon + 1;
      if (colon == -1)
      {
        // An unprefixed attribute name gets no namespace, while an element name takes the URI
        // mapped under the null key.
        String uri = isAttribute ? null : prefixToURI (null, namespaceContext);
        return new Triple (v, null, uri);
      }
      return new Triple (v.substring (split), v.substring (0, colon), 
          prefixToURI (v.substring (0, colon), namespaceContext));
    }

    if (a instanceof QNameValue)
    {
      QNameValue c = (QNameValue)a;
      return new Triple (c.getLocalName(), c.getPrefix(), c.getNamespaceURI());
    }

    throw new XQueryException ("ME1101", MediatorMessage.Messages);
  }

  private static String prefixToURI (String p, Map namespaceContext)
  {
    // A prefix with no entry gives whatever the map returns for a missing key, which is normally
    // null, so the Triple has no URI.
    return (String) namespaceContext.get (p);
  }
}
