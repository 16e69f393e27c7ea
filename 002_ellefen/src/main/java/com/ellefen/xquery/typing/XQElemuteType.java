/*
 * Represents element or attribute types whose name and schema type come from a non-null
 * Declaration; the constructor used fixes the kind. Most queries, such as abstract, numeric,
 * simple, untyped and content-model checks, wrap the declaration's schema type through
 * XQType.create and delegate to it. Equality adds a declaration comparison to the superclass test.
 * Matching requires the same kind, a matching name and schema-type derivation. The type can also
 * be rendered as a printed sequence type or converted to a SequenceType holding an element or
 * attribute test.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.AttributeDeclaration;
import com.ellefen.xml.schema.Declaration;
import com.ellefen.xml.schema.ElementDeclaration;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.expr.NodeKind;

/**
 * Represents element and attribute types which are backed by a schema
 * declaration.
 * 
 */
public class XQElemuteType extends XQNodeType implements Cloneable {
  // Instance-Variables
  private Declaration declaration_;

  /*
   * (non-Javadoc)
   * 
   * @see com.ellefen.xquery.typing.XQType#equalsIgnoreOccurrence(com.ellefen.xquery.typing.XQType,
   *      boolean)
   */
  public boolean equalsIgnoreOccurrence(XQType other, boolean allowWildcard) {
    if (other == this)
      return true;

    // The classes must be exactly equal, so an instance of a subclass never equals an instance of
    // this class. The superclass test must also pass before declarations are compared, with null
    // equal only to null.
    if (other.getClass().equals(this.getClass())
        && super.equalsIgnoreOccurrence(other, allowWildcard))
      return (((XQElemuteType) other).declaration_ == null && declaration_ == null) ||
             (((XQElemuteType) other).declaration_ != null &&
              declaration_ != null && ((XQElemuteType) other).declaration_.equals(declaration_));
    else
      return false;
  }

  public Declaration getDeclaration() {
    return declaration_;
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.typing.XQNodeType#getQName()
   */
  public QName getQName() {
    // Relies on the non-null declaration that the constructors assert.
    return declaration_.getQName();
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.typing.XQNodeType#getSchemaType()
   */
  public XQSchemaType getSchemaType() {
    // Built from the declaration's schema type through XQType.create on every call; callers get no
    // cached value.
    return XQType.create(getType());
  }

  public String getSequenceType() {
    StringBuffer strbuf = new StringBuffer();
    // Kind 6 prints as element( and kind 5 as attribute(, matching the kinds the two constructors
    // pass.
    switch (declaration_.getNodekind()) {
      case 6:
        strbuf.append("element(");
        break;
      case 5:
        strbuf.append("attribute(");
    }
    strbuf.append(getQName().toString());
    // Handling Of Anonymous Types
    int typeCode = getType().getFingerprint();
    // The type name is appended only if its URI code differs from the anonymous-type namespace's
    // code and it has a display name. So element(a) prints for an anonymous type, and element(a,
    // T) for a named type T.
    if (NamePool.getDefaultNamePool().getURICode(typeCode) != 
        NamePool.getDefaultNamePool().getCodeForURI("http://ns.saxonica.com/anonymous-type") &&
        getType().getDisplayName() != null) {
      strbuf.append(", ");
      strbuf.append(getType().getDisplayName());
    }
    strbuf.append(")");

    strbuf.append(Quantifier.toString(getOccurrence()));
    return strbuf.toString();
  }

  public boolean isAbstract() {
    return getSchemaType().isAbstractType();
  }

  public boolean isAtomic() {
    return (getType() instanceof AtomicType);
  }

  public boolean isAttribute() {
    return (getNodeKind() == NodeKind.ATTRIBUTE);
  }

  public boolean isComplex() {
    return getType().isComplexType();
  }

  public boolean isComplexOfComplexContent() {
    return getSchemaType().isComplexOfComplexContent();
  }

  public boolean isComplexOfMixedContent() {
    return getSchemaType().isComplexOfMixedContent();
  }

  public boolean isComplexOfSimpleContent() {
    return getSchemaType().isComplexOfSimpleContent();
  }

  public boolean isElement() {
    return (getNodeKind() == NodeKind.ELEMENT);
  }

  public boolean isNumeric() {
    return getSchemaType().isNumericType();
  }

  public boolean isSimple() {
    return getSchemaType().isSimpleType();
  }

  public boolean isXmlColumn() {
    return false;
  }

  public boolean isUntyped() {
    return getSchemaType().isUntyped();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellefen.xquery.typing.XQNodeType#toSequenceType()
   */
  public SequenceType toSequenceType() {
    int nodeKind = getNodeKind();
    XQSchemaType schemaType = getSchemaType();
    QName qname = getQName();
    QName type = schemaType.getQName();

    // Clone the names so that changes to them do not mutate our instance
    // variables.
    if (qname != null)
      qname = qname.cloneQName();
    if (type != null)
      type = type.cloneQName();

    // Kind 5 builds an attribute test and kind 6 builds an element test with nillable false; any
    // other kind leaves the item test null.
    KindTest expression = null;
    switch (nodeKind) {
      case 5:
        expression = new AttributeTest(qname, type);
        break;
      case 6:
        expression = new ElementTest(qname, type,false /* nillable */);
        break;
    }
    int occurrence = Quantifier.toSequenceTypeConstants(getOccurrence());
    return new SequenceType(occurrence, expression);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellefen.xquery.typing.XQType#typeMatch2(com.ellefen.xquery.typing.XQType)
   */
  public boolean typeMatch2(final XQType t) {
    // This type matches target t if some union member of t has the same node kind, a name that
    // matchName accepts with false passed, and a schema type this one derives from.
    return t.forSomeInUnion(new BooleanFunction() {
      public boolean f(XQType t) {
        if (t instanceof XQElemuteType) {
          XQNodeType left = XQElemuteType.this;
          XQNodeType right = (XQNodeType) t;

          if (left.getNodeKind() == right.getNodeKind()) {
            if (XTreeWalker.matchName(((XQElemuteType) left).getQName(), 
                                      ((XQElemuteType) right).getQName(), 
                                      false)
            ) {
              return ((XQElemuteType) left).getSchemaType().
                  isDerivedFrom((((XQElemuteType) right).getSchemaType()));
            }
          }
        } else if (t instanceof XQXsAnyType) {
          // Against an XQXsAnyType member the answer depends only on this type: true exactly when
          // it is not a node.
          return !XQElemuteType.this.isNode();
        }
        return false;
      }
    });
  }

  // Constructors
  protected XQElemuteType(ElementDeclaration declaration) {
    // Element declarations take kind 6, which debugStateCheck asserts equals NodeKind.ELEMENT; the
    // attribute constructor pairs 5 with NodeKind.ATTRIBUTE in the same way.
    super(6);
    assert declaration != null;
    declaration_ = declaration;
    assert debugStateCheck(this);
  }

  protected XQElemuteType(AttributeDeclaration declaration) {
    super(5);
    assert declaration != null;
    declaration_ = declaration;
    assert debugStateCheck(this);
  }

  /**
   * Returns the SchemaType of the declaration.
   */
  protected SchemaType getType() {
    return declaration_.getSchemaType();
  }

  // Debugging Methods
  protected static boolean debugStateCheck(XQElemuteType e) {
    // The state is consistent when the single-type check passes, a declaration is set, and the
    // declaration's class agrees with the node kind: element declarations with ELEMENT, attribute
    // declarations with ATTRIBUTE.
    return XQSingleType.debugStateCheck(e) && e.declaration_ != null && 
           ((e.declaration_ instanceof ElementDeclaration &&
           e.getNodeKind() == NodeKind.ELEMENT)
           || 
           (e.declaration_ instanceof AttributeDeclaration &&
           e.getNodeKind() == NodeKind.ATTRIBUTE));
  }

  protected boolean debugStateCheck() {
    return super.debugStateCheck() && debugStateCheck(this);
  }

}
