package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

/**
 * Implements walker to resolve self step to built-in XML kind. The semantics of
 * self axis are: - applicable to every node. - resolved to the input (identity)
 * <p>
 * If the input type is an element or attribute type, and the current node
 * test is a name test, treat this as a filter on the name.
 * 
 */
class UntypedSelfWalker extends UntypedTreeWalker {
  public UntypedSelfWalker(PathResolver pathResolver, AxisStep step) {
    super(pathResolver, step);
  }

  public XQType resolve(XQNodeType k) {
    if (!matchNodeTest(k))
      return pathResolver_.noMatch();

    XQType result = null;
    Expression nodeTest = step_.getNodeTest();
    // Only element and attribute inputs are filtered by name. Any other input, or a node test that
    // is not a name test, passes through unchanged.
    if (nodeTest instanceof NameTest && k instanceof XQElemuteType) {
      QName qname1 = ((NameTest) nodeTest).getName();
      QName qname2 = ((XQElemuteType) k).getQName();
      try {
        if (qname2.equalsExpression(qname1))
          result = k;
      } catch (XQueryException e) {
        // The name comparison is not expected to throw. With assertions off, result stays null and
        // falls through to the untyped result below.
        assert false;
      }
    } else
      result = k;

    // A name mismatch yields an untyped result built without an input type, not a no-match.
    if (result == null)
      result = createUntypedResult((XQNodeType) null);
    assert result != null;
    return result;
  }
}
