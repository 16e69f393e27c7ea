/*
 * Models a document-node type with an optional content type; the content is null for a bare
 * document-node(). Equality, matching, printing and conversion to a SequenceType all branch on
 * whether content_ is set. getChildren returns the content's sequence members, collected in order
 * by a functor. When assertions are enabled, both constructors run the content through
 * isDocumentContent.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Represents <code>document-node()</code> types. <code>document-node</code>
 * types have a nested content model which is expressed by enclosing it inside
 * the parenthesis. For example: <code>document-node<b>(a)</b><code> matches 
 * documents which only have a top-level <code>a</code> element.
 * 
 */
public class XQDocumentType extends XQNodeType {
  /**
   * Content model inside the parentheses. A null content in a match target accepts any document
   * type (see typeMatch2).
   */
  private XQType content_;

  XQDocumentType() {
    super(1);
    assert debugStateCheck(this);
  }

  XQDocumentType(XQType content) {
    super(1);
    content_ = content;
    assert debugStateCheck(this);
  }

  /**
   * {@inheritDoc}
   */
  public boolean equalsIgnoreOccurrence(XQType other, boolean allowWildcard) {
    if (other == this) {
      return true;
    } else if (other.getClass().equals(this.getClass())  &&
               super.equalsIgnoreOccurrence(other, allowWildcard)) {
      // Contents are equal when both are null, or both are non-null and equal; a null content
      // never equals a non-null one.
      return (((XQDocumentType) other).content_ == null && content_ == null) ||
             (((XQDocumentType) other).content_ != null &&
              content_ != null && ((XQDocumentType) other).content_.equals(content_));
    } else {
      return false;
    }
  }

  public XQType getContentSequence() {
    return content_;
  }

  public ArrayList getChildren() {
    final ArrayList children = new ArrayList();
    UnaryFunctor f = new UnaryFunctor() {
      public XQType f(XQType t) {
        children.add(t);
        return null;
      }
    };
    // With no content, the result is an empty list rather than null.
    if (content_ != null) {
      try {
        content_.forEachInSequence(f);
      } catch (XQueryException xqe) {
        assert false;
      }
    }
    return children;
  }

  /**
   * {@inheritDoc}
   */
  public String getSequenceType() {
    // With content present, only an element schema type gives a printable form; any other content
    // returns null, so callers must handle a null result.
    if (content_ != null) {
      if (!(content_ instanceof XQSchemaType)   ||
          !((XQSchemaType) content_).isElement())
        return null;
      else
        return toString();
    }
    return toString();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDocument() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean typeMatch2(XQType t) {
    assert !t.isSequence();
    // The argument is the target. This type matches if some union member of the target is a
    // document type whose content is this same object, is null, or is matched by this content
    // against its prime2 form.
    return t.forSomeInUnion(new BooleanFunction() {
      public boolean f(XQType t) {
        if (t instanceof XQDocumentType) {
          if (content_ == ((XQDocumentType) t).content_) {
            return true;
          } else if (((XQDocumentType) t).content_ == null) {
            return true;
          } else if (content_ == null || ((XQDocumentType) t).content_ == null) {
            // At this point the target's content is non-null, so only a null own content reaches
            // here: document-node() does not match document-node(a).
            return false;
          }
          return XQType.typeMatch(content_, 
                                  ((XQDocumentType) t).content_.prime2());
        } else {
          return false;
        }
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public SequenceType toSequenceType() {
    DocumentTest documentTest = new DocumentTest();
    XQType content = getContentSequence();
    if (content != null) {
      // Only a kind test taken from the content becomes the inner test; any other item type leaves
      // a bare document test.
      Expression itemTestExpression = content.toSequenceType().getItemType();
      if (itemTestExpression instanceof KindTest) {
        documentTest = new DocumentTest((KindTest) itemTestExpression);
      }
    }

    int occurrence = Quantifier.toSequenceTypeConstants(getOccurrence());
    return new SequenceType(occurrence, documentTest);
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("document-node(");
    if (content_ != null) {
      strbuf.append(content_.toString());
    }
    strbuf.append(")");
    // The occurrence suffix from Quantifier.toString follows the closing parenthesis.
    strbuf.append(Quantifier.toString(getOccurrence()));
    return strbuf.toString();
  }

  protected static boolean debugStateCheck(XQDocumentType d) {
    if (d.content_ != null) {
      return isDocumentContent(d.content_);
    }
    return true;
  }

  protected boolean debugStateCheck() {
    return super.debugStateCheck() && debugStateCheck(this);
  }

  /**
   * Returns true for null content. Otherwise forEachR applies a test that accepts node types of
   * kind 6, 3, 4 or 2 and rejects any non-node.
   */
  protected static boolean isDocumentContent(XQType t) {
    if (t != null) {
      return t.forEachR(new BooleanFunction() {
        public boolean f(XQType t) {
          if (t.isNode()) {
            int nodeKind = ((XQNodeType) t).getNodeKind();
            return (nodeKind == 6 || nodeKind == 3 ||
                    nodeKind == 4 || nodeKind == 2);
          }
          return false;
        }
      });
    }
    return true;
  }
}
