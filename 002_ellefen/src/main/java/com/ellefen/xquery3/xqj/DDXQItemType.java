/*
 * Adapts the engine's internal XQType to the XQJ XQItemType interface and back. Each instance
 * wraps one single-occurrence XQType. The accessors classify it into an integer item-kind code and
 * derive from it the base type, node name, type name and PI target, throwing coded XQExceptions
 * when that kind has no such property. Static factories build instances from XQJ codes, from
 * foreign XQItemType implementations, from Saxon items and from plain Java objects, and reuse the
 * static instances where they can. Two switch tables translate between XQJ base type codes and
 * internal built-in ids; they are exact inverses, so getBaseType and the factories agree.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.conversion.Utils;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.typing.XQDocumentType;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQNodeType;
import com.ellefen.xquery.typing.XQPIType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItemType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import com.ellefen.xquery.expr.NodeKind;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xml.schema.BuiltInType;

class DDXQItemType implements XQItemType
{
  /**
   * The wrapped internal type. The accessors cast it to the node, document, element/attribute or
   * PI subtype according to the code from getItemKind, so a kind code and the cast it selects must
   * stay in step.
   */
  private final XQType _type;

  // Numbers passed to createBuiltInAtomic are internal built-in type ids
  static final DDXQItemType xsString             = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_STRING));
  static final DDXQItemType xsBoolean            = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BOOLEAN));
  static final DDXQItemType xsByte               = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BYTE));
  static final DDXQItemType xsShort              = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_SHORT));
  static final DDXQItemType xsInt                = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INT));
  static final DDXQItemType xsLong               = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_LONG));
  static final DDXQItemType xsFloat              = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_FLOAT));
  static final DDXQItemType xsDouble             = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DOUBLE));
  static final DDXQItemType xsHexBinary          = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_HEXBINARY));
  static final DDXQItemType xsuntypeAtomic       = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_UNTYPEDATOMIC));
  static final DDXQItemType xsDecimal            = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DECIMAL));
  static final DDXQItemType xsQName              = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_QNAME));
  static final DDXQItemType xsInteger            = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INTEGER));
  static final DDXQItemType xsDuration           = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DURATION));
  static final DDXQItemType xsDayTimeDuration    = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_DAYTIMEDURATION));
  static final DDXQItemType xsYearMonthDuration  = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_YEARMONTHDURATION));
  static final DDXQItemType xsTime               = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_TIME));
  static final DDXQItemType xsDate               = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATE));
  static final DDXQItemType xsDateTime           = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATETIME));
  static final DDXQItemType xsGDay               = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GDAY));
  static final DDXQItemType xsGMonth             = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTH));
  static final DDXQItemType xsGMonthDay          = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTHDAY));
  static final DDXQItemType xsGYear              = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEAR));
  static final DDXQItemType xsGYearMonth         = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEARMONTH));
  static final DDXQItemType attribute            = new DDXQItemType(XQType.createAttributeUntyped());
  static final DDXQItemType element              = new DDXQItemType(XQType.createElementUntyped());
  static final DDXQItemType pi                   = new DDXQItemType(XQType.createPI());
  static final DDXQItemType document             = new DDXQItemType(XQType.createDocument());
  /**
   * Document whose content is an untyped element. It is returned for DOM document and fragment
   * nodes, and by createDDXQItemTypeForDocument when it gets null. getItemKind reports 5 only for
   * a document type that has a content sequence.
   */
  static final DDXQItemType document_element_untyped = new DDXQItemType(XQType.createDocument(XQType.createElementUntyped()));
  static final DDXQItemType comment              = new DDXQItemType(XQType.createComment());
  static final DDXQItemType text                 = new DDXQItemType(XQType.createText());
  static final DDXQItemType item                 = new DDXQItemType(XQType.createItem());
  static final DDXQItemType node                 = new DDXQItemType(XQType.createNode());

  /**
   * Only single-occurrence types are accepted, but the assert checks this only when assertions are
   * enabled. The object stored is the one returned by clone(), not the argument itself.
   */
  DDXQItemType (XQType type)
  {
    assert (type.getOccurrence() == Quantifier.ONE);
    _type = (XQType)type.clone ();
  }

  /**
   * Gives package code the wrapped type, the stored reference itself. match and
   * getXQTypeFromXQItemType use it to hand the type to the typing layer.
   */
  XQType getXQType()
  {
    return _type;
  }

  // XQItemType access
  public int getItemKind()
  {
    // Maps the wrapped type to the same codes createDDXQItemType switches on: 1 atomic, 2
    // attribute, 3 comment, 4 document, 5 document with element content, 6 element, 7 item, 8
    // node, 9 processing instruction, 10 text. A union is tested first: a union of node types
    // reports 8 and any other union reports 7.
    if (_type.isUnion ())
    {
      if (_type.isNode())
        return 8;
      else
        return 7;
    }
    else if (_type.isNode())
    {
      // The cast relies on isNode() having held. Each listed NodeKind gives one code; an unlisted
      // kind leaves the switch and reaches the -1 return below.
      switch (((XQNodeType)_type).getNodeKind())
      {
      case NodeKind.NODE:
        return 8;
      case NodeKind.ROOT:
        // A document type reports 5 when it has a content sequence and 4 otherwise. For code 5,
        // getBaseType, getNodeName and getTypeName all read through that content sequence.
        if (((XQDocumentType)_type).getContentSequence() != null)
          return 5;
        else
          return 4;
      case NodeKind.COMMENT:
        return 3;
      case NodeKind.TEXT:
        return 10;
      case NodeKind.PI:
        return 9;
      case NodeKind.ATTRIBUTE:
        return 2;
      case NodeKind.ELEMENT:
        return 6;
      default:
        assert false : "This is not a nodekind";
        break;
      }
    }
    else if (_type.isAtomicType())
    {
      return 1;
    }
    else if (_type.isItem())
    {
      return 7;
    }

    // Reached for a type that is none of union, node, atomic or item, or for an unlisted NodeKind.
    // With assertions off the caller gets -1, which getBaseType, getNodeName, getTypeName and
    // getPIName reject with their own exceptions.
    assert false : "Not a handled type"; // should not get here
    return -1;
  }


  public String toString ()
  {
    return _type.toString ();
  }

  public XQItemType getItemType()
  {
    return this;
  }

  /**
   * Defined only for codes 5, 6, 2 and 1; any other kind throws XQJ0077. For a document with
   * element content the schema type comes from the content sequence, otherwise from the wrapped
   * type. The base built-in id is then turned back into an XQJ code through the inverse table; for
   * example, internal id 19 gives code 13.
   */
  public int getBaseType() throws XQException
  {
    int kind = getItemKind();
    if (kind==5 || kind==6 || 
        kind==2 || kind==1)
    {
      XQSchemaType stype;
      if (kind==5)
        stype = ((XQDocumentType)_type).getContentSequence().getSchemaType();
      else
        stype = _type.getSchemaType(); 

      assert stype != null;
      return enumBuildInType2XQJItemType(stype.getBaseBuiltInTypeId());
    } 
    else
    {
      throw Util.createXQException("XQJ0077");
    }
  }

  /**
   * Returns the constant 2 for every instance, without consulting _type.
   */
  public int getItemOccurrence()
  {
    return 2;
  }

  /**
   * Only kinds 5, 6 and 2 have a node name; the others throw XQJ0078. Kind 5 reads the name from
   * the type in its content sequence, cast to XQElemuteType. A null internal name and a local part
   * of "*" both return null, so the caller cannot tell them apart.
   */
  public QName getNodeName() throws XQException
  {
    int kind = getItemKind();
    if (kind==5 || kind==6 || 
        kind==2)
    {
      com.ellefen.xquery.expr.QName qname = null;
      if (kind==5)
        qname = ((XQElemuteType)((XQDocumentType)_type).getContentSequence()).getQName();
      else
        qname = ((XQElemuteType)_type).getQName();

      if (qname == null)
        return null;
      String local = qname.getLocalPart ();
      if (local != null && local.equals("*")) // wildcard; no return type
        return null;
      return Util.createQName(qname);
    } 
    else
    {
      throw Util.createXQException("XQJ0078");
    }
  }

  /**
   * Accepts the same kinds as getBaseType and throws XQJ0079 for any other. A document whose
   * content has no schema type, and a schema type without a QName, both throw XQJ0000 rather than
   * returning null. The create methods call equals directly on the result.
   */
  public QName getTypeName() throws XQException
  {
    int kind = getItemKind();
    if (kind==5 || kind==6 || 
        kind==2 || kind==1)
    {
      com.ellefen.xquery.expr.QName qname = null;
      if (kind==5)
      {
        XQSchemaType stype = ((XQDocumentType)_type).getContentSequence().getSchemaType();
        if (stype == null)
        {
          throw Util.createXQException("XQJ0000");
        }
        qname = stype.getQName();
      }
      else
      {
        // element, attribute and atomic
        qname = _type.getSchemaType().getQName();
      }
      
      // anonymous types are not supported
      if (qname == null)
        throw Util.createXQException("XQJ0000");
        
      return Util.createQName(qname);
    } 
    else
    {
      throw Util.createXQException("XQJ0079");
    }
  }
  

  // always returns null
  public java.net.URI getSchemaURI()
  {
    return null;
  }

  // always returns false
  public boolean isAnonymousType()
  {
    return false;
  }

  // always returns false
  public boolean isElementNillable()
  {
    return false;
  }

  /**
   * Only a processing-instruction type (code 9) has a target; any other kind throws XQJ0080. The
   * target is whatever the XQPIType was created with.
   */
  public String getPIName() throws XQException
  {
    if (getItemKind() != 9)
      throw Util.createXQException("XQJ0080");
    return ((XQPIType)_type).getTarget();
  }


  /**
   * Converts the argument first, so a foreign implementation is rebuilt and checked, and may
   * throw, before any comparison. typeMatch takes this instance's type as its first operand and
   * the argument's type as its second.
   */
  boolean match (XQItemType type) throws XQException
  {
    DDXQItemType dtype = createDDXQItemType (type);
    return XQType.typeMatch (_type, dtype.getXQType());
  }


  // Helper functions that deliver the internal type from the external type
  static XQType getXQTypeFromXQItemType(XQItemType type) throws XQException
  {
    // Null passes through as null. Any other argument is converted as in createDDXQItemType, so a
    // foreign type with an unknown kind code still throws XQJ0030.
    if (type == null)
      return null;
    DDXQItemType xmlitemtype = createDDXQItemType(type);
    return xmlitemtype.getXQType ();
  }
  

  ////////////////////////////////////////////////////////////
  ///////// Public create methods
  ////////////////////////////////////////////////////////////
  static void checkOccurence (int occ) throws XQException
  {
    // Accepts occurrence codes 1 to 4 inclusive; 0 or 5, for example, throw XQJ0028.
    if (!(occ >= 1 && 4 >= occ)) 
      throw Util.createXQException("XQJ0028");
  }

  /**
   * Accepts base type codes 1 to 52 inclusive and puts the offending code into XQJ0031. A code
   * that passes here can still be rejected later, because enumXQJItemType2BuildInType covers only
   * 1 and 3 to 49.
   */
  static void checkBaseType (int atomictype) throws XQException
  {
    if (!(atomictype >= 1 && 52 >= atomictype))
      throw Util.createXQException ("XQJ0031",new Object[] {new Integer (atomictype)});
  }

  static void checkAtomicType (int atomictype) throws XQException
  {
    if (!DDXQItemType.isAtomicType (atomictype))
      throw Util.createXQException ("XQJ0033");
  }

  static void checkAnySimpleType (int atomictype) throws XQException
  {
    if (!DDXQItemType.isAnySimpleType (atomictype))
      throw Util.createXQException ("XQJ0059");
  }

  /**
   * Adds codes 4 and 50 to 52 to the atomic codes 5 to 49, so the accepted set is 4 to 52. Codes 1
   * to 3 and anything outside that range are false.
   */
  static boolean isAnySimpleType (int atomictype) throws XQException
  {
    if (isAtomicType (atomictype))
      return true;
    switch (atomictype)
    {
    case 4:
    case 50:
    case 51:
    case 52:
      return true;
    default:
      return false;
    }
  }

  static boolean isAtomicType (int atomictype) throws XQException
  {
    // Exactly the 45 contiguous codes 5 to 49 count as atomic. Codes 1 to 4 and 50 to 52 are false
    // here.
    switch (atomictype)
    {
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
    case 48:
    case 49:
      return true;
    default:
      return false;
    }
  }

  // createAtomicItemType
  static DDXQItemType createAtomicItemType(int atomictype, QName atomicTypeName) throws XQException
  {
    // use builtin type to get factoring
    DDXQItemType type = DDXQItemType.createAtomicItemTypeFromBuiltInType (enumXQJItemType2BuildInType(atomictype));

    // The code has already been translated to an internal id and resolved to an instance; this
    // step checks that instance's computed type name against the requested one. For example, code
    // 30 becomes internal id 2, which returns the shared xsString. A requested name that differs
    // then throws XQJ0034 with the requested name first and the actual name second, while a null
    // name skips the check.
    QName rtype = type.getTypeName();
    if (atomicTypeName != null && !rtype.equals(atomicTypeName))
    {
      throw Util.createXQException("XQJ0034", new Object[] {atomicTypeName, rtype});
    }

    return type;
  }


  // createAtomicItemType
  static DDXQItemType createAtomicItemTypeFromBuiltInType(int builtInType) throws XQException
  {
    // common types are shared instances
    switch (builtInType)
    {
    // The ids listed here return one of the static instances, so repeated calls yield the same
    // object. Any other id builds a new instance around a freshly created built-in atomic type.
    case 1:
      return DDXQItemType.xsuntypeAtomic;
    case 2:
      return DDXQItemType.xsString;
    case 12:
      return DDXQItemType.xsFloat;
    case 13:
      return DDXQItemType.xsDouble;
    case 14:
      return DDXQItemType.xsDecimal;
    case 15:
      return DDXQItemType.xsInteger;
    case 18:
      return DDXQItemType.xsLong;
    case 19:
      return DDXQItemType.xsInt;
    case 20:
      return DDXQItemType.xsShort;
    case 21:
      return DDXQItemType.xsByte;
    case 28:
      return DDXQItemType.xsDuration;
    case 31:
      return DDXQItemType.xsDateTime;
    case 32:
      return DDXQItemType.xsDate;
    case 33:
      return DDXQItemType.xsTime;
    case 34:
      return DDXQItemType.xsGYearMonth;
    case 35:
      return DDXQItemType.xsGYear;
    case 36:
      return DDXQItemType.xsGMonthDay;
    case 37:
      return DDXQItemType.xsGDay;
    case 38:
      return DDXQItemType.xsGMonth;
    case 39:
      return DDXQItemType.xsBoolean;
    case 41:
      return DDXQItemType.xsHexBinary;
    case 43:
      return DDXQItemType.xsQName;
    case 45:
      return DDXQItemType.item;
    default:
      return new DDXQItemType(XQType.createBuiltInAtomic(builtInType));
    }
  }


  ////////////////////////////////////////////////////////////
  ///////// ATTRIBUTE create methods
  ////////////////////////////////////////////////////////////
  static DDXQItemType createAttributeType (com.ellefen.xquery.expr.QName qname, int builtInType)  throws XQException
  {
    // Three cases choose the attribute form: -2 builds an untyped attribute, -3 an attribute built
    // without a content type argument, and any other value an attribute typed with that built-in
    // atomic id. A null qname is passed on unchanged.
    XQElemuteType type;

    if (builtInType == -2)
      type = XQType.createAttributeUntyped (qname);
    else if (builtInType == -3)
      type = XQType.createAttribute (qname);
    else
      type = XQType.createAttribute (qname, XQType.createBuiltInAtomic (builtInType));

    return new DDXQItemType (type);
  }
  

  static DDXQItemType createAttributeType (QName nodeName, 
                               int baseType, QName schematype, URI schemaURI)
    throws XQException
  {
    // The XQJ name and base code are converted first. Base code 1 maps to -2 and gives an untyped
    // attribute; code 4 maps to -3. The requested schema type name is then compared with the
    // resulting one, and a mismatch throws XQJ0034.
    DDXQItemType type = 
      DDXQItemType.createAttributeType (nodeName == null ? null : Util.createQName (nodeName),
                                                enumXQJItemType2BuildInType(baseType));

    QName rtype = type.getTypeName ();
    if (schematype != null && !rtype.equals (schematype))
    {
      throw Util.createXQException
        ("XQJ0034", new Object[] {schematype, rtype});
    }

    return type;
  }

  static XQType createXQTypeDocumentElementType (XQItemType type) throws XQException
  {
    // Only an element type (code 6) may serve as the document's content; null or any other kind
    // throws XQJ0037.
    if (type == null ||
        type.getItemKind () != 6)
      throw Util.createXQException ("XQJ0037");  // this should receive an element


    QName nodeName = type.getNodeName();
    // The element type is rebuilt from the argument's node name and base type rather than taken as
    // given. Its schema type name is then compared with the argument's own type name.
    XQType etype = createXQTypeElementType (nodeName == null ? null : Util.createQName(nodeName), 
                                            enumXQJItemType2BuildInType (type.getBaseType()));
    
    QName rtype = Util.createQName(etype.getSchemaType().getQName());
    QName xtype = type.getTypeName();

    // A null type name from the argument skips the comparison, and a differing one throws XQJ0034.
    // The checked element then becomes the content of a new document type.
    if (xtype != null && !rtype.equals (xtype))
    {
      throw Util.createXQException
        ("XQJ0034", new Object[] {xtype, rtype});
    }

    return XQType.createDocument (etype);
  }


  ////////////////////////////////////////////////////////////
  ///////// ELEMENT create methods
  ////////////////////////////////////////////////////////////
  static XQType createXQTypeElementType (com.ellefen.xquery.expr.QName qname, int builtInType)
  {
    XQType type;

    // Element counterpart of the attribute builder: -2 gives an untyped element, -1 an element
    // built without a content type argument, and any other id an element typed with that built-in
    // atomic.
    if (builtInType == -2)
      type = XQType.createElementUntyped(qname);
    else if (builtInType == -1)
      type = XQType.createElement(qname);
    else
      type = XQType.createElement(qname, XQType.createBuiltInAtomic(builtInType));
    
    return type;
  }

  static DDXQItemType createElementType (com.ellefen.xquery.expr.QName qname, int builtInType)  throws XQException
  {
    return new DDXQItemType (createXQTypeElementType(qname, builtInType));
  }
  
  static DDXQItemType createElementType (QName nodeName, int baseType, QName schematype,
                                         URI schemaURI, boolean nillable) throws XQException
  {
    // Base code 1 maps to -2, an untyped element, and code 3 maps to -1. The resulting type name
    // must equal a non-null requested schema type name, otherwise XQJ0034 is thrown.
    DDXQItemType type = 
      DDXQItemType.createElementType (nodeName == null ? null : Util.createQName(nodeName), 
                                            enumXQJItemType2BuildInType(baseType));

    QName rtype = type.getTypeName ();
    
    if (schematype != null && !rtype.equals (schematype))
    {
      throw Util.createXQException
        ("XQJ0034", new Object[] {schematype, rtype});
    }
    return type;
  }

  static DDXQItemType createProcessingInstructionType(String target) throws XQException
  {
    // createDDXQItemType passes the foreign type's getPIName here, and the Saxon path passes the
    // node's local part.
    XQPIType type = XQType.createPI (target);
    return new DDXQItemType (type);
  }

  static DDXQItemType createDDXQItemType (XQItemType type) throws XQException
  {
    // Null yields null, and an existing DDXQItemType is returned unchanged with no further checks.
    // Any other implementation is rebuilt from its own accessors according to its kind code.
    if (type == null)
      return null;
    // objects created elsewhere
    if (type instanceof DDXQItemType)
      return (DDXQItemType)type;

    int kind = type.getItemKind ();
    DDXQItemType xmltype = null;
    switch (kind)
    {
    case 2: // attribute
      xmltype  = 
        createAttributeType (type.getNodeName(), 
                             type.getBaseType(),
                             type.getTypeName(),
                             type.getSchemaURI());
      break;
    case 5: // document with element content
      // A document with element content is first rebuilt as an element type, then wrapped by
      // createXQTypeDocumentElementType, which requires a kind-6 argument.
      xmltype = 
        new DDXQItemType (
          createXQTypeDocumentElementType (createElementType 
             (type.getNodeName(), 
              type.getBaseType(),
              type.getTypeName(),
              type.getSchemaURI(),
              type.isElementNillable())));
      break;
    case 6: // element
      xmltype =
        createElementType (type.getNodeName(), 
                           type.getBaseType(),
                           type.getTypeName(),
                           type.getSchemaURI(),
                           type.isElementNillable());
      break;
    // Document, comment, text and node kinds, and item (code 7) below, carry no properties and map
    // straight to the static instances.
    case 4: // document
      xmltype = document; 
      break;
    case 3: // comment
      xmltype = comment; 
      break;
    case 9: // processing instruction
      xmltype = createProcessingInstructionType (type.getPIName());
      break;
    case 10: // text
      xmltype = text; 
      break;
    case 8: // node
      xmltype = node; 
      break;

    case 1: // atomic
      xmltype = createAtomicItemType
        (type.getBaseType(), null);
      break;
    case 7: // item
      xmltype = item; 
      break;

    default:
      // Any kind code outside 1 to 10 throws XQJ0030 carrying that code.
      throw Util.createXQException ("XQJ0030",new Object[] {new Integer (kind)});
    }
    // Kinds that have a type name get a second check against the name computed for the rebuilt
    // type. If the external getTypeName throws, that counts as no name and the check is skipped; a
    // differing name throws XQJ0034 with the external name first.
    if ((kind == 5) ||
        (kind == 6) ||
        (kind == 2) ||
        (kind == 1))
    {
      QName vtype = xmltype.getTypeName();
      
      QName rtype;
      try
      {
        rtype = type.getTypeName();
      }
      catch (XQException e)
      {
        rtype = null;                    // default type name is NULL
      }
      
      if (rtype != null && !vtype.equals (rtype))
      {
        throw Util.createXQException
          ("XQJ0034", new Object[] {rtype, vtype});
      }
    }

    return xmltype;
  }

  // Item type for creating a document; validated for use as a document type
  static DDXQItemType createDDXQItemTypeForDocument(XQItemType type) throws XQException
  {
    // Null defaults to the document-with-untyped-element instance and is not validated. Anything
    // else is converted and must pass validateTypeForDocument; its XQueryException is rewrapped as
    // an XQException.
    if (type == null)
    {
      return DDXQItemType.document_element_untyped;
    }
    DDXQItemType xmltype = createDDXQItemType(type);
    try
    {
      StaticToSaxon.validateTypeForDocument(xmltype.getXQType());
    }
    catch (XQueryException e)
    {
      throw Util.createXQException(e, null);
    }
    return xmltype;
  }

  ////////////////////////////////////////////////////////////
  ///////// Java type to XQItemType mapping
  ////////////////////////////////////////////////////////////
  static DDXQItemType createDDXQItemType (Item item) throws XQException
  {
    // StaticFromSaxon uses its own numbering, which differs from getItemKind: here 7 is atomic and
    // 8 is item, as the case comments show, and any unlisted value throws XQJ0000. An atomic value
    // goes to an internal id, then to an XQJ code, and the atomic factory turns it back, with no
    // name check.
    int kind = StaticFromSaxon.getItemKind (item);
    String prefix = null;
    String localName = null;
    String uri = null;
    switch (kind)
    {
      case 7: // atomic
        return createAtomicItemType
          (enumBuildInType2XQJItemType(Utils.convertSaxonAtomicType2BuildInType((AtomicValue)item)),
           null);
      case 6: // element
      {  
        NodeInfo ni = (NodeInfo)item;
        prefix = ni.getPrefix();
        localName = ni.getLocalPart();
        uri = ni.getURI();
        // Empty prefix and namespace strings become null before the QName is built, so an
        // unprefixed name in no namespace has both parts null.
        if (prefix != null && prefix.length() == 0)
          prefix = null;
        if (uri != null && uri.length() == 0)
          uri = null;
        // The type annotation is converted straight to an internal id, not an XQJ code, and passed
        // as is to the builder, where -2 and -1 still select the untyped and untyped-content
        // forms.
        return  createElementType (new com.ellefen.xquery.expr.QName(prefix, localName, uri), 
          Utils.convertSaxonTypeAnnotation2BuildInType(ni.getTypeAnnotation()));
      }
      case 5: // attribute
      { 
        NodeInfo ni = (NodeInfo)item;
        prefix = ni.getPrefix();
        localName = ni.getLocalPart();
        uri = ni.getURI();
        if (prefix != null && prefix.length() == 0)
          prefix = null;
        if (uri != null && uri.length() == 0)
          uri = null;
        // The attribute's type annotation is not read; every attribute gets internal id 1. That id
        // is neither -2 nor -3, so it builds an attribute typed with that built-in atomic, the
        // same id createAtomicItemTypeFromBuiltInType maps to the shared untyped-atomic instance.
        return  createAttributeType (new com.ellefen.xquery.expr.QName(prefix, localName, uri), 1);
      }
      case 4: // processing instruction
      {  
        NodeInfo ni = (NodeInfo)item;
        // The node's local part is used as the PI target.
        localName = ni.getLocalPart();
        return  createProcessingInstructionType (localName);
      }
      case 3: // text
        return  text; 
      case 2: // comment
        return  comment; 
      case 1: // document
        return  document; 
      case 0: // node
        return  node; 
      case 8: // item
        return  DDXQItemType.item; 
      default:
        throw Util.createXQException ("XQJ0000");
    }
  }

  static DDXQItemType createDDXQItemType (java.lang.Object obj) throws XQException
  {
    // Maps a Java value to an item type by its runtime class. Integer gives xs:int, whereas
    // BigInteger gives xs:integer and BigDecimal gives xs:decimal. A null argument fails every
    // instanceof and reaches obj.getClass() below, which throws NullPointerException.
    if (obj instanceof Boolean)
    {
      return  xsBoolean;
    }
    else if (obj instanceof Byte)
    {
      return  xsByte;
    }
    else if (obj instanceof Float)
    {
      return  xsFloat;
    }
    else if (obj instanceof Double)
    {
      return  xsDouble;
    }
    else if (obj instanceof Integer)
    {
      return  xsInt;
    }
    else if (obj instanceof Long)
    {
      return  xsLong;
    }
    else if (obj instanceof Short)
    {
      return  xsShort;
    }
    else if (obj instanceof String)
    {
      return  xsString;
    }
    else if (obj instanceof BigDecimal)
    {
      return  xsDecimal; 
    }
    else if (obj instanceof BigInteger)
    {
      return  xsInteger; 
    }
    else if (obj instanceof byte[])
    {
      return  xsHexBinary; 
    }
    else if (obj instanceof QName)
    {
      return  xsQName; 
    }
    else if (obj instanceof Node)
    {
      // DOM nodes are classified by getNodeType alone and return the untyped static instances.
      // Documents and fragments both map to a document with untyped element content, and any other
      // node type, such as an entity, throws ME1003.
      switch  (((Node)obj).getNodeType ()) 
      { 
      case Node.ELEMENT_NODE: 
          return element;
      case Node.TEXT_NODE: 
        return  text; 
      case Node.COMMENT_NODE: 
        return  comment; 
      case Node.PROCESSING_INSTRUCTION_NODE: 
        return  pi; 
      case Node.ATTRIBUTE_NODE: 
        return  attribute; 
      case Node.DOCUMENT_FRAGMENT_NODE: 
      case Node.DOCUMENT_NODE:  
        return  document_element_untyped; 
      default: 
        throw Util.createXQException(MediatorMessage.Messages, "ME1003", null );
      } 
    }
    else
    {
      // Any other object is matched by comparing superclass names as strings, starting from the
      // superclass of its runtime class; the runtime class itself is never compared. The
      // javax.xml.datatype types are therefore never referenced as classes here.
      Class cli = obj.getClass().getSuperclass();
      while (cli != null)
      {
        try
        {
          String cls = cli.getName();
          if ("javax.xml.datatype.Duration".equals(cls))
          {
            String sxqType = StaticToSaxon.getSchemaTypeFromDuration(obj);
            // StaticToSaxon gives the duration kind as a plain name. A name other than the three
            // handled here lets the loop keep climbing superclasses, which ends in ME1018.
            if (sxqType.equals("duration"))
            {
              return xsDuration;
            }
            else if (sxqType.equals("dayTimeDuration"))
            {
              return xsDayTimeDuration;
            }
            else if (sxqType.equals("yearMonthDuration"))
            {
              return xsYearMonthDuration;
            }
          }
          else if ("javax.xml.datatype.XMLGregorianCalendar".equals(cls))
          {
            // getXMLSchemaType is invoked reflectively, and its local part selects one of eight
            // date and time instances. An unmatched name continues the walk, as in the duration
            // case.
            QName qname = (QName)StaticToSaxon.reflectGetMethod(obj, "getXMLSchemaType");
            String sxqType = qname.getLocalPart();
            if (sxqType.equals("dateTime"))
            {
              return xsDateTime;
            }
            else if (sxqType.equals("date"))
            {
              return xsDate;
            }
            else if (sxqType.equals("time"))
            {
              return xsTime;
            }
            else if (sxqType.equals("gDay"))
            {
              return xsGDay;
            }
            else if (sxqType.equals("gMonth"))
            {
              return xsGMonth;
            }
            else if (sxqType.equals("gMonthDay"))
            {
              return xsGMonthDay;
            }
            else if (sxqType.equals("gYear"))
            {
              return xsGYear;
            }
            else if (sxqType.equals("gYearMonth"))
            {
              return xsGYearMonth;
            }
          }
        }
        catch (XQueryException e)
        {
          // An XQueryException from either StaticToSaxon helper is rewrapped as an XQException.
          throw Util.createXQException(e, null);
        }
        cli = cli.getSuperclass();
      }
    }
    // Reached when no rule matched; the message names the object's runtime class.
    throw Util.createXQException(MediatorMessage.Messages, 
                                 "ME1018", new Object[] {obj.getClass().getName() });
  }

  ////////////////////////////////////////////////////////////////////////
  ////////////////         CONVERSIONS
  ////////////////////////////////////////////////////////////////////////
  // XQJ base type code -> internal built-in type id
  static int enumXQJItemType2BuildInType (int xqjenum) throws XQException
  {
    // Translates an XQJ base type code to the internal id used by createBuiltInAtomic and by the
    // attribute and element builders. Codes 1, 3 and 4 become -2, -1 and -3, the special values
    // those builders test for. Code 2 and anything outside 1 to 49 throw XQJ0031. For example,
    // code 30 yields 2 and code 7 yields 30.
    switch (xqjenum)
    {
    case 1:
      return -2;
    case 3:
      return -1;
    case 4:
      return -3;
    case 5:
      return 0;
    case 6:
      return 1;
    case 7:
      return 30;
    case 8:
      return 29;
    case 9:
      return 42;
    case 10:
      return 40;
    case 11:
      return 39;
    case 12:
      return 32;
    case 13:
      return 19;
    case 14:
      return 15;
    case 15:
      return 20;
    case 16:
      return 18;
    case 17:
      return 31;
    case 18:
      return 14;
    case 19:
      return 13;
    case 20:
      return 28;
    case 21:
      return 12;
    case 22:
      return 37;
    case 23:
      return 38;
    case 24:
      return 36;
    case 25:
      return 35;
    case 26:
      return 34;
    case 27:
      return 41;
    case 28:
      return 44;
    case 29:
      return 43;
    case 30:
      return 2;
    case 31:
      return 33;
    case 32:
      return 21;
    case 33:
      return 16;
    case 34:
      return 22;
    case 35:
      return 17;
    case 36:
      return 27;
    case 37:
      return 23;
    case 38:
      return 24;
    case 39:
      return 25;
    case 40:
      return 26;
    case 41:
      return 3;
    case 42:
      return 4;
    case 43:
      return 5;
    case 44:
      return 7;
    case 45:
      return 8;
    case 46:
      return 6;
    case 47:
      return 9;
    case 48:
      return 10;
    case 49:
      return 11;
    default:
      throw Util.createXQException ("XQJ0031",new Object[] {new Integer (xqjenum)});
    }
  }
  
  // internal built-in type id -> XQJ base type code
  static int enumBuildInType2XQJItemType (int mxqjenum) throws XQException
  {
    // Inverse of enumXQJItemType2BuildInType: each of the 48 internal ids from -3 to 44 maps back
    // to the code that produces it, for example 2 to 30 and 30 to 7. Any other id throws XQJ0000,
    // which getBaseType passes on when a schema type's base id is not listed.
    switch (mxqjenum)
    {
    case -3:
      return 4;
    case -2:
      return 1;
    case -1:
      return 3;
    case 0:
      return 5;
    case 1:
      return 6;
    case 2:
      return 30;
    case 3:
      return 41;
    case 4:
      return 42;
    case 5:
      return 43;
    case 6:
      return 46;
    case 7:
      return 44;
    case 8:
      return 45;
    case 9:
      return 47;
    case 10:
      return 48;
    case 11:
      return 49;
    case 12:
      return 21;
    case 13:
      return 19;
    case 14:
      return 18;
    case 15:
      return 14;
    case 16:
      return 33;
    case 17:
      return 35;
    case 18:
      return 16;
    case 19:
      return 13;
    case 20:
      return 15;
    case 21:
      return 32;
    case 22:
      return 34;
    case 23:
      return 37;
    case 24:
      return 38;
    case 25:
      return 39;
    case 26:
      return 40;
    case 27:
      return 36;
    case 28:
      return 20;
    case 29:
      return 8;
    case 30:
      return 7;
    case 31:
      return 17;
    case 32:
      return 12;
    case 33:
      return 31;
    case 34:
      return 26;
    case 35:
      return 25;
    case 36:
      return 24;
    case 37:
      return 22;
    case 38:
      return 23;
    case 39:
      return 11;
    case 40:
      return 10;
    case 41:
      return 27;
    case 42:
      return 9;
    case 43:
      return 29;
    case 44:
      return 28;
    default:
      throw Util.createXQException ("XQJ0000");
    }
  }

  /**
   * No type built here is reported as a schema element or schema attribute; both answers are
   * constant.
   */
  public boolean isSchemaElement()
  {
    return false;
  }

  public boolean isSchemaAttribute()
  {
    return false;
  }
}
