/*
 * Models the static types the XQuery compiler infers. An abstract XQType has subclasses for single
 * types, unions and sequences, and static factories build atomic, node, document, item and
 * Java-object types plus a set of shared constants. Every instance carries a mutable occurrence
 * quantifier; most factories return fresh objects, but createEmpty, createVoid and createNone hand
 * out shared instances, so code that changes a quantifier should work on a clone. Combining goes
 * through double dispatch: sequence and union call the receiver's abstract overload, which picks a
 * typed overload that delegates to XQTypeSequence or XQTypeUnion. Traversals take functor objects;
 * forEachInNonSequenceR first rewrites sequences as choices and pushes a union's quantifier into
 * its members.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.AttributeDeclaration;
import com.ellefen.xml.schema.ElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xml.schema.SchemalessAttributeDeclaration;
import com.ellefen.xml.schema.SchemalessElementDeclaration;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.saxon.type.SchemaDeclaration;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.AttributeGroupDecl;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ModelGroup;
import com.ellefen.xquery.saxonica.schema.Particle;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.Wildcard;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import com.ellefen.xml.schema.BuiltInType;

/**
 *
 * The static types for a given expression are represented as XQTypes.
 * Static type is the type(s) that the XQuery processor infers for an
 * expression at compile time, based on knowledge about the types of the
 * expression's operands. Statically inferred type denotes an estimate of the
 * properties of the expression's results.  Each type is regarded as denoting
 * a set of sequence of atomic items or nodes.
 */
public abstract class XQType implements Cloneable {

  /**
   * static constants used internally, and by expression for commonly used
   * sequence types.
   */
  public static final XQSchemaType string = createXsString();
  /**
   * Each constant comes from its own factory call, so no two constants share an object; code
   * needing another quantifier must clone rather than call setOccurrence on them.
   */
  public static final XQSchemaType integer = createXsInteger();
  public static final XQSchemaType decimal = createXsDecimal();
  public static final XQSchemaType flaot = createXsFloat();
  public static final XQSchemaType dobble = createXsDouble();
  public static final XQSchemaType boolaen = createXsBoolean();
  public static final XQSchemaType date = createXsDate();
  public static final XQSchemaType time = createXsTime();
  public static final XQSchemaType dateTime = createXsDateTime();

  public static final XQSchemaType dtD = createXdtDayTimeDuration();

  public static final XQSchemaType ymD = createXdtYearMonthDuration();
  public static final XQSchemaType untypedAtomic = createXdtUntypedAtomic();

  public static final XQSchemaType anySimpleType = createXsAnySimpleType();
  public static final XQSchemaType anyAtomicType = createXdtAnyAtomicType();

  /**
   * setOccurrence changes the receiver and returns it, so the cast hands back the same
   * XQSchemaType, now carrying STAR.
   */
  public static final XQSchemaType anyAtomicStar = (XQSchemaType)(createXdtAnyAtomicType()
      .setOccurrence(Quantifier.STAR));
  public static final XQType numeric;
  static {
    // Fresh types are built instead of reusing the decimal, flaot and dobble constants, so the
    // union's members are separate objects from those fields.
    ArrayList types = new ArrayList();
    types.add(createXsDecimal());
    types.add(createXsFloat());
    types.add(createXsDouble());
    // The anonymous subclass only overrides getBuiltInAtomicTypeId, so this decimal/float/double
    // union reports BuiltInType.NUMERIC instead of the default XS_ANYTYPE.
    numeric = new XQTypeUnion(types, Quantifier.EXACTLY_ONE) {
      public int getBuiltInAtomicTypeId() {
        return BuiltInType.NUMERIC;
      }
    };
  }

  /**
   * These two are set after the fields above, so createEmpty and createNone, which assert
   * non-null, only work once class initialization has passed this point; every caller then
   * receives these same two objects.
   */
  public final static XQTypeSequence empty = new XQTypeSequence(new ArrayList(), Quantifier.EXACTLY_ONE);
  public final static XQTypeUnion none = new XQTypeUnion(new ArrayList(), Quantifier.EXACTLY_ONE);

  public final static XQType item = createItem();
  public final static XQType node = createNode();
  public final static XQType itemStar = createItem().setOccurrence(Quantifier.STAR);
  public final static XQType nodeStar = createNode().setOccurrence(Quantifier.STAR);
  // Can't optimize next by using type computed for last one, because setOccurence
  // will change value for both if we tried to optimize.
  public final static XQType nodeQM = createNode().setOccurrence(Quantifier.QUESTION);

  static {
    // The assert makes debugStaticInitializer run only when assertions are enabled; it returns
    // true, so the assertion itself never fails.
    assert debugStaticInitializer();
  }

  /**
   * An XQType always has a quantifier. The toSequenceType() method builds the
   * associated SequenceType
   */
  private int occurrence_ = 0;

  /**
   * Folds the list left to right with sequence(), starting from the shared empty type; an empty
   * list returns that shared instance itself, so callers must not change its quantifier.
   */
  public static XQType createSequence(ArrayList types) {
    XQType result = createEmpty();
    Iterator i = types.iterator();
    while (i.hasNext()) {
      result = sequence(result, (XQType)i.next());
    }
    return(result);
  }

  /**
   * No combining is done here: a single type is cloned with its quantifier multiplied by the given
   * one through Quantifier.product, while any other count, including zero, is wrapped as is in a
   * new XQTypeSequence.
   */
  public static XQType createSequenceUnchecked(ArrayList types, int quantifier) {
    if (types.size() == 1) {
      XQType src = (XQType)types.get(0);
      int product = Quantifier.product(src.getOccurrence(), quantifier);
      XQType result = (XQType)src.clone();
      result.setOccurrence(product);
      return(result);
    }
    else {
      return(new XQTypeSequence(types, quantifier));
    }
  }

  /**
   * Folds the list with union(), starting from the shared none type; an empty list returns that
   * shared none itself.
   */
  public static XQType createUnion(ArrayList types) {
    XQType result = createNone();
    Iterator i = types.iterator();
    while (i.hasNext()) {
      result = union(result, (XQType)i.next());
    }
    return(result);
  }

  /**
   * Entries go through XQTypeUnion.addAllUnique before the size check, so a list that collapses to
   * one type yields a clone of it with the quantifiers multiplied, not a one-member union.
   */
  public static XQType createUnionUnchecked(ArrayList types, int quantifier) {
    ArrayList flattened = new ArrayList();
    XQTypeUnion.addAllUnique(flattened, types);
    if (flattened.size() == 1) {
      XQType src = (XQType)flattened.get(0);
      int product = Quantifier.product(src.getOccurrence(), quantifier);
      XQType result = (XQType)src.clone();
      result.setOccurrence(product);
      return(result);
    }
    else {
      return(new XQTypeUnion(flattened, quantifier));
    }
  }

  /**
   * Returns the shared empty sequence, not a copy; the assertion catches a call made during class
   * initialization before the field is set.
   */
  public static XQTypeSequence createEmpty() {
    assert (empty != null);
    return empty;
  }

  /**
   * Returns the same shared instance as createEmpty.
   */
  public static XQTypeSequence createVoid() {
    assert (empty != null);
    return empty;
  }

  /**
   * Node kinds 1, 4, 5 and 6 go to the document, processing-instruction, attribute and element
   * factories so they get their specific subclasses; every other kind becomes a plain XQNodeType.
   */
  public static XQNodeType create(int type) {
    switch (type) {
      case 1:
        return createDocument();
      case 4:
        return createPI();
      case 5:
        return createAttribute();
      case 6:
        return createElement();
      default:
        return(new XQNodeType(type));
    }
  }

  /**
   * Differs from create(int) only for attributes and elements, which get untypedAtomic and untyped
   * content instead of anySimpleType and anyType.
   */
  protected static XQNodeType createUntyped(int type) {
    switch (type) {
      case 1:
        return createDocument();
      case 4:
        return createPI();
      case 5:
        return createAttributeUntyped();
      case 6:
        return createElementUntyped();
      default:
        return(new XQNodeType(type));
    }
  }

  /**
   * Creates the atomic type for a built-in type id.
   */
  public static XQSchemaType createBuiltInAtomic(int schemaId) {
    // Ids 0 to 44 each map to one factory and give a fresh object per call; any other id trips the
    // assertion and, with assertions off, yields null.
    switch (schemaId) {
      case 0:
        return createXdtAnyAtomicType();
      case 1:
        return createXdtUntypedAtomic();
      case 2:
        return createXsString();
      case 3:
        return createXsNormalizedString();
      case 4:
        return createXsToken();
      case 5:
        return createXsLanguage();
      case 6:
        return createXsNMTOKEN();
      case 7:
        return createXsName();
      case 8:
        return createXsNCName();
      case 9:
        return createXsID();
      case 10:
        return createXsIDREF();
      case 11:
        return createXsENTITY();
      case 12:
        return createXsFloat();
      case 13:
        return createXsDouble();
      case 14:
        return createXsDecimal();
      case 15:
        return createXsInteger();
      case 16:
        return createXsNonPositiveInteger();
      case 17:
        return createXsNegativeInteger();
      case 18:
        return createXsLong();
      case 19:
        return createXsInt();
      case 20:
        return createXsShort();
      case 21:
        return createXsByte();
      case 22:
        return createXsNonNegativeInteger();
      case 23:
        return createXsUnsignedLong();
      case 24:
        return createXsUnsignedInt();
      case 25:
        return createXsUnsignedShort();
      case 26:
        return createXsUnsignedByte();
      case 27:
        return createXsPositiveInteger();
      case 28:
        return createXsDuration();
      case 29:
        return createXdtYearMonthDuration();
      case 30:
        return createXdtDayTimeDuration();
      case 31:
        return createXsDateTime();
      case 32:
        return createXsDate();
      case 33:
        return createXsTime();
      case 34:
        return createXsGYearMonth();
      case 35:
        return createXsGYear();
      case 36:
        return createXsGMonthDay();
      case 37:
        return createXsGDay();
      case 38:
        return createXsGMonth();
      case 39:
        return createXsBoolean();
      case 40:
        return createXsBase64Binary();
      case 41:
        return createXsHexBinary();
      case 42:
        return createXsAnyURI();
      case 43:
        return createXsQName();
      case 44:
        return createXsNOTATION();
      default:
        assert(false);
        return null;
      }
  }

  public static XQSchemaType createXdtUntyped() {
    return(new XQXdtUntyped());
  }

  public static XQSchemaType createXdtAnyAtomicType() {
    return(new XQXdtAnyAtomicType());
  }

  public static XQSchemaType createXdtUntypedAtomic() {
    return(new XQXdtUntypedAtomic());
  }


  public static XQSchemaType createXdtYearMonthDuration() {
    return(new XQSchemaType(SchemaManager.yearMonthDurationType));
  }

  public static XQSchemaType createXdtDayTimeDuration() {
    return(new XQSchemaType(SchemaManager.dayTimeDurationType));
  }

  public static XQSchemaType createXsAnyType() {
    return(new XQXsAnyType());
  }

  public static XQSchemaType createXsAnySimpleType() {
    return(new XQSchemaType(SchemaManager.anySimpleTypeType));
  }

  public static XQSchemaType createXsAnyURI() {
    return(new XQSchemaType(SchemaManager.anyURIType));
  }

  public static XQSchemaType createXsBase64Binary() {
    return(new XQSchemaType(SchemaManager.base64BinaryType));
  }

  public static XQSchemaType createXsBoolean() {
    return(new XQSchemaType(SchemaManager.booleanType));
  }

  public static XQSchemaType createXsByte() {
    return(new XQSchemaType(SchemaManager.byteType));
  }

  public static XQSchemaType createXsDate() {
    return(new XQSchemaType(SchemaManager.dateType));
  }

  public static XQSchemaType createXsDateTime() {
    return(new XQSchemaType(SchemaManager.dateTimeType));
  }

  public static XQSchemaType createXsDecimal() {
    return(new XQSchemaType(SchemaManager.decimalType));
  }

  public static XQSchemaType createXsDouble() {
    return(new XQSchemaType(SchemaManager.doubleType));
  }

  public static XQSchemaType createXsDuration() {
    return(new XQSchemaType(SchemaManager.durationType));
  }

  public static XQSchemaType createXsENTITY() {
    return(new XQSchemaType(SchemaManager.entityType));
  }

  public static XQSchemaType createXsFloat() {
    return(new XQSchemaType(SchemaManager.floatType));
  }

  public static XQSchemaType createXsGDay() {
    return(new XQSchemaType(SchemaManager.gDayType));
  }

  public static XQSchemaType createXsGMonth() {
    return(new XQSchemaType(SchemaManager.gMonthType));
  }

  public static XQSchemaType createXsGMonthDay() {
    return(new XQSchemaType(SchemaManager.gMonthDayType));
  }

  public static XQSchemaType createXsGYear() {
    return(new XQSchemaType(SchemaManager.gYearType));
  }

  public static XQSchemaType createXsGYearMonth() {
    return(new XQSchemaType(SchemaManager.gYearMonthType));
  }

  public static XQSchemaType createXsHexBinary() {
    return(new XQSchemaType(SchemaManager.hexBinaryType));
  }

  public static XQSchemaType createXsID() {
    return(new XQSchemaType(SchemaManager.idType));
  }

  public static XQSchemaType createXsIDREF() {
    return(new XQSchemaType(SchemaManager.idrefType));
  }

  public static XQSchemaType createXsInt() {
    return(new XQSchemaType(SchemaManager.intType));
  }

  public static XQSchemaType createXsInteger() {
    return(new XQSchemaType(SchemaManager.integerType));
  }

  public static XQSchemaType createXsLanguage() {
    return(new XQSchemaType(SchemaManager.languageType));
  }

  public static XQSchemaType createXsLong() {
    return(new XQSchemaType(SchemaManager.longType));
  }

  public static XQSchemaType createXsNegativeInteger() {
    return(new XQSchemaType(SchemaManager.negativeIntegerType));
  }

  public static XQSchemaType createXsNonNegativeInteger() {
    return(new XQSchemaType(SchemaManager.nonNegativeIntegerType));
    }

  public static XQSchemaType createXsNonPositiveInteger() {
    return(new XQSchemaType(SchemaManager.nonPositiveIntegerType));
  }

  public static XQSchemaType createXsName() {
    return(new XQSchemaType(SchemaManager.nameType));
  }

  public static XQSchemaType createXsNMTOKEN() {
    return(new XQSchemaType(SchemaManager.nmtokenType));
  }

  public static XQSchemaType createXsNCName() {
    return(new XQSchemaType(SchemaManager.ncNameType));
  }

  public static XQSchemaType createXsNormalizedString() {
    return(new XQSchemaType(SchemaManager.normalizedStringType));
  }

  public static XQSchemaType createXsPositiveInteger() {
    return(new XQSchemaType(SchemaManager.positiveIntegerType));
  }

  public static XQSchemaType createXsNOTATION() {
    return(new XQSchemaType(SchemaManager.notationType));
  }

  public static XQSchemaType createXsQName() {
    return(new XQSchemaType(SchemaManager.qNameType));
  }

  public static XQSchemaType createXsShort() {
    return(new XQSchemaType(SchemaManager.shortType));
  }

  public static XQSchemaType createXsString() {
    return(new XQSchemaType(SchemaManager.stringType));
  }

  public static XQSchemaType createXsTime() {
    return(new XQSchemaType(SchemaManager.timeType));
  }

  public static XQSchemaType createXsToken() {
    return(new XQSchemaType(SchemaManager.tokenType));
  }

  public static XQSchemaType createXsUnsignedByte() {
    return(new XQSchemaType(SchemaManager.unsignedByteType));
  }

  public static XQSchemaType createXsUnsignedInt() {
    return(new XQSchemaType(SchemaManager.unsignedIntType));
  }

  public static XQSchemaType createXsUnsignedLong() {
    return(new XQSchemaType(SchemaManager.unsignedLongType));
  }

  public static XQSchemaType createXsUnsignedShort() {
    return(new XQSchemaType(SchemaManager.unsignedShortType));
  }

  public static XQSchemaType create(SchemaType type) {
    // Four special schema types are matched with equals and get their dedicated subclasses; every
    // other type is wrapped in a plain XQSchemaType.
    if (type.equals(SchemaManager.anyAtomicTypeType)) {
      return(new XQXdtAnyAtomicType());
    }
    else if (type.equals(SchemaManager.untypedAtomicType)) {
      return(new XQXdtUntypedAtomic());
    }
    else if (type.equals(SchemaManager.anyTypeType)) {
      return(new XQXsAnyType());
    }
    else if (type.equals(SchemaManager.untypedType)) {
      return(new XQXdtUntyped());
    }
    return(new XQSchemaType(type));
  }

  public static XQSchemaType create(SchemaManager schemaManager, QName typeName) {
    XQSchemaType result = null;

    // Looks the name up in the given schema manager, or in SchemaManager.predefined when none is
    // given; an unknown name yields null rather than an exception.
    String uri = typeName.getNamespaceURI();
    String localName = typeName.getLocalPart();

    SchemaType type = schemaManager != null ? schemaManager.getType(uri, localName)
        : SchemaManager.predefined.getType(uri, localName);

    if (type != null) {
      result = create(type);
    }
    return(result);
  }

  /**
   * used to model document or schema attributes
   */
  public static XQElemuteType createAttribute() {
    // The wildcard name "*" with anySimpleType content stands for an attribute of any name.
    return(createAttribute(new QName("*")));
  }

  public static XQElemuteType createAttribute(AttributeDeclaration decl) {
    return(new XQElemuteType(decl));
  }

  public static XQElemuteType createAttribute(QName name) {
   return(createAttribute(name, SchemaManager.anySimpleTypeType));
  }

  public static XQElemuteType createAttribute(QName name, XQSchemaType type) {
   return(createAttribute(name, type.getType()));
  }

  public static XQElemuteType createAttribute(QName name, SchemaType type) {
    assert type != null;
    // A null name is replaced by the wildcard "*" before the schemaless declaration is built from
    // the name and type.
    if (name == null) {
      name = new QName("*");
    }
    return(new XQElemuteType(new SchemalessAttributeDeclaration(name, type)));
  }

  /**
   * used to model schemaless attributes
   */
  public static XQElemuteType createAttributeRef(QName name, SchemaType type, short flags) {
    // Ignore flags for now
    return createAttribute(name, type);
  }

  /**
   * used to model schemaless attribute
   */
  public static XQElemuteType createAttributeUntyped() {
    return(createAttributeUntyped(new QName("*")));
  }

  /**
   * used to model schemaless attribute
   */
  public static XQElemuteType createAttributeUntyped(QName name) {
    // Content type is untypedAtomic instead of the anySimpleType used by createAttribute(QName).
    return(createAttribute(name, SchemaManager.untypedAtomicType));
  }

  /**
   * used to model document or schemaless elements
   */
  public static XQElemuteType createElement() {
    // Wildcard name with anyType content, so any element matches.
    return(createElement(new QName("*"), SchemaManager.anyTypeType));
  }

  public static XQElemuteType createElement(QName name) {
    return(createElement(name, SchemaManager.anyTypeType));
  }

  public static XQElemuteType createElement(QName name, XQSchemaType contentType) {
    return(createElement(name, contentType.getType()));
  }

  public static XQPreserveType createElement(QName name,
      XQType content, XQType attributes) {
    return(createElement(name, content, attributes, false));
  }

  public static XQPreserveType createElement(QName name,
      XQType content, XQType attributes, boolean isShallow) {
    // The declaration always uses anyType whatever content is passed; with isShallow the content
    // and attribute types are not kept at all and an XQSimplePreserveType is returned.
    ElementDeclaration decl = createElementDecl(name, SchemaManager.anyTypeType);
    if (isShallow) {
      return(new XQSimplePreserveType(decl));
    }
    else {
      return(new XQPreserveType(decl, content, attributes));
    }
  }

  /**
   * used to model schemaless elements
   */
  public static XQElemuteType createElement(QName name, SchemaType type) {
    assert type != null;
    // The declaration comes from createElementDecl, which maps a null name to the wildcard.
    return(new XQElemuteType(createElementDecl(name, type)));
  }

  /**
   * used to model schemaless elements
   */
  public static XQElemuteType createElementUntyped() {
    return(createElement(new QName("*"), SchemaManager.untypedType));
  }

  /**
   * used to model schemaless elements
   */
  public static XQElemuteType createElementUntyped(QName name) {
    return(createElement(name, SchemaManager.untypedType));
  }

  public static XQElemuteType createElement(ElementDeclaration decl) {
    return(new XQElemuteType(decl));
  }

  public static XQNodeType createComment() {
    // Comments have no subclass here; kind 2 alone marks them, the same plain XQNodeType that
    // create(2) builds.
    return(new XQNodeType(2));
  }

  public static XQDocumentType createDocument() {
    return(new XQDocumentType());
  }

  public static XQDocumentType createDocument(XQType elementType) {
    // A null content type falls back to an unconstrained document; content rejected by
    // XQDocumentType.isDocumentContent makes this return null, so callers must check the result.
    if (elementType != null) {
      if (XQDocumentType.isDocumentContent(elementType)) {
        return(new XQDocumentType(elementType));
      }
      else {
        return null;
      }
    }
    else {
      return(createDocument());
    }
  }

  /**
   * used to model schemaless documents
   */
  public static XQDocumentType createDocumentUntyped() {
     // A schemaless document's content is any mix of untyped elements,
     // text, processing instructions and comments.
     XQType t = createElementUntyped();
     t = union(t, createText());
     t = union(t, createPI());
     t = union(t, createComment());
     // STAR is set on the value the last union call returned, giving the whole combined content a
     // zero-or-more quantifier.
     t.setOccurrence(Quantifier.STAR);
     return(new XQDocumentType(t));
  }

  public static XQPIType createPI() {
    return(new XQPIType());
  }

  public static XQPIType createPI(String s) {
    return(new XQPIType(s));
  }

  public static XQNodeType createText() {
    return(new XQNodeType(3));
  }

  /**
   * Java Object
   */
  public static XQJavaObjectType createJavaObjectType() {
    return(new XQJavaObjectType());
  }

  public static XQJavaObjectType createJavaObjectType(Class javaClass) {
    return(new XQJavaObjectType(javaClass));
  }

  public static XQType createSQlRowType() {
    return(new XQSQLRowType());
  }

  public static XQXMLColType createXmlColumn(QName xmlColumnName) {
    return(new XQXMLColType(xmlColumnName));
  }

  public static XQType createItem() {
    // Six node kinds plus anyAtomicType, each a fresh object, joined in an exactly-one union;
    // createNode builds the same list without the atomic member.
    ArrayList types = new ArrayList();
    types.add(createElement());
    types.add(createAttribute());
    types.add(createDocument());
    types.add(createComment());
    types.add(createPI(""));
    types.add(createText());
    types.add(createXdtAnyAtomicType());
    return(new XQTypeUnion(types, Quantifier.EXACTLY_ONE));
  }

  public static XQType createNode() {
    ArrayList types = new ArrayList();
    types.add(createElement());
    types.add(createAttribute());
    types.add(createDocument());
    types.add(createComment());
    types.add(createPI(""));
    types.add(createText());
    return(new XQTypeUnion(types, Quantifier.EXACTLY_ONE));
  }

  public static XQType createNodeUntyped() {
    ArrayList types = new ArrayList();
    // Same six node kinds as createNode, but element, attribute and document come from the untyped
    // factories.
    types.add(createElementUntyped());
    types.add(createAttributeUntyped());
    types.add(createDocumentUntyped());
    types.add(createComment());
    types.add(createPI(""));
    types.add(createText());
    return(new XQTypeUnion(types, Quantifier.EXACTLY_ONE));
  }

  public static XQTypeUnion createNone() {
    // Returns the shared empty union, which stands for no possible value; every call gets the same
    // object.
    assert (none != null);
    return none;
  }

  /**
   * Turns a sequence type into the choice of types its first item can have, each member primed to
   * exactly one. For (a?, b?) the result is a|b with QUESTION; for (a, b?) it is a with
   * EXACTLY_ONE; for (a, b) it is the none type. Non-sequence input comes back as a clone.
   */
  public static XQType sequence_to_choice(XQType t) {
    XQType result;
    if (! t.isSequence()) {
      result = (XQType) t.clone();
    }
    else {
      Functor f = new Functor() {
        public void f(XQType item) {
          // m_count counts items whose quantifier is not nillable; the first such item fixes the
          // result, and a second one ends the walk.
          final int q = quantifier(item);
          final boolean definitive = ! Quantifier.nillable(q);
          if (definitive) {
            ++ m_count;
          }

          // Until a non-nillable item is seen, nillable items build up a union; the first
          // non-nillable item replaces what was gathered and switches the quantifier to
          // EXACTLY_ONE.
          if (! m_found) {
            if (m_count > 0) {
              m_found = true;
              m_quantifier = Quantifier.EXACTLY_ONE;
            }
            XQType primed = (XQType)item.clone();
            primed.setOccurrence(Quantifier.EXACTLY_ONE);
            if (Quantifier.nillable(q)) {
              m_result = (m_result == null) ? primed : union(m_result, primed);
            }
            else {
              m_result = primed;
            }
          }
          else if (m_count > 1) {
            m_result = XQType.createNone();
            m_quantifier = Quantifier.EXACTLY_ONE;
            stop = true;
          }
        }

        public Object g(Object value) {
          // The collected quantifier stays QUESTION unless a non-nillable item was found.
          m_result.setOccurrence(m_quantifier);
          return m_result;
        }

        XQType m_result = null;
        int m_quantifier = Quantifier.QUESTION;
        boolean m_found;
        int m_count = 0;
      };

      try {
        t.forEachInSequence(f);
      } catch (XQueryException e) {
        assert false;
      }

      result = (XQType) f.g(null);
      if (result == null) {
        result = (XQType) t.clone();
      }
    }
    return result;
  }


  /**
   * For a union whose own quantifier is not EXACTLY_ONE, moves that quantifier into each member
   * through Quantifier.product and rebuilds the union with EXACTLY_ONE; members whose quantifier
   * is unchanged are reused, not cloned. If one member remains, createUnionUnchecked returns it
   * alone. Other types come back unchanged and uncopied.
   */
  static XQType distribute_occurrence(XQType t) {
    XQType result = t;
    if (t instanceof XQTypeUnion) {
      final int outerQ = t.getOccurrence();
      if (outerQ != Quantifier.EXACTLY_ONE) {
        ArrayList items = new ArrayList();
        Iterator i = ((XQTypeUnion) t).getIterator();
        while (i.hasNext()) {
          XQType it = (XQType)i.next();
          final int itQ = it.getOccurrence();
          final int q = Quantifier.product(itQ, outerQ);
          if (itQ != q) {
            it = (XQType)it.clone();
            it.setOccurrence(q);
          }
          items.add(it);
        }
        // we use the opportunity to delete duplicated types
        result = XQType.createUnionUnchecked(items, Quantifier.EXACTLY_ONE);
      }
    }
    return result;
}

  public static XQType common_base(XQType s1, XQType s2) {
    return(null);
  }

  /**
   * Copy-on-write: src itself is returned when it already has the quantifier, otherwise a clone is
   * changed, so src is never modified but the result may be the same object.
   */
  protected static XQType copyChangeOccurrence(XQType src, int quantifier) {
    final int q = src.getOccurrence();
    if (q != quantifier) {
      src = (XQType)src.clone();
      src.setOccurrence(quantifier);
    }
    return(src);
  }

  /**
   * Same copy-on-write rule, with the new quantifier being Quantifier.product of the given one and
   * src's own.
   */
  protected static XQType copyMultiplyOccurrence(XQType src, int quantifier) {
    final int q = src.getOccurrence();
    final int product = Quantifier.product(quantifier, q);
    if (q != product) {
      src = (XQType)src.clone();
      src.setOccurrence(product);
    }
    return(src);
  }

  /**
   * Gathers the member types of both operands through prime1, keeping each once; one distinct
   * member comes back as a clone, several become a reduced EXACTLY_ONE union. Members keep their
   * own quantifiers.
   */
  public static XQType prime(XQType t1, XQType t2) {
    assert ((t1 != null) && (t2 != null));

    XQType result;
    ArrayList types1 = prime1(t1);
    ArrayList types2 = prime1(t2);
    ArrayList types3 = new ArrayList();
    XQTypeUnion.addAllUnique(types3, types1);
    XQTypeUnion.addAllUnique(types3, types2);
    if (types3.size() == 1) {
      result = (XQType)((XQType)types3.get(0)).clone();
    }
    else {
      result = new XQTypeUnion(types3, Quantifier.EXACTLY_ONE).reduce();
    }
    return(result);
  }

  public static int quantifier(XQType xqtype) {
    return xqtype.quantifier();
  }

  /**
   * @param type the base type for the sequence type
   * @param schemaDecl the declaration in context
   */
  public static int quantifier(SchemaType type, SchemaDeclaration schemaDecl) {

    // Only complex types are accepted; a type that is not a UserComplexType leaves the result at
    // EXACTLY_ONE.
    assert !type.isSimpleType();
    int result = Quantifier.EXACTLY_ONE;
    if (type instanceof UserComplexType) {
      // For an attribute, the type's attribute uses are searched by fingerprint: a required use
      // gives EXACTLY_ONE, while an optional use or no matching use gives QUESTION.
      if (schemaDecl instanceof AttributeDecl) {
        AttributeDecl ad = (AttributeDecl)schemaDecl;
        AttributeUse match = null;

        int fingerprint = ad.getFingerprint();
        AttributeGroupDecl attrGroup = ((UserComplexType)type).getAttributeGroup();
        Iterator i = attrGroup.getAttributeUses();
        while (i.hasNext()) {
          AttributeUse use = (AttributeUse)i.next();
          if (fingerprint == use.getAttributeDeclaration().getFingerprint()) {
            match = use;
            break;
          }
        }
        if (match != null) {
          result = match.isRequired() ? Quantifier.EXACTLY_ONE : Quantifier.QUESTION;
        }
        else {
          result = Quantifier.QUESTION;
        }
      }
      else {
        Particle p = null;
        try {
          // A SchemaException here only trips the assertion and leaves p null, which in turn trips
          // the assertion further down.
          p = ((UserComplexType)type).makeExtendedParticle(null);
        }
        catch (SchemaException ignore) {
          assert false : ignore;
        }

        if (p != null) {
          int pMin = p.getMinOccurs();
          int pMax = p.getMaxOccurs();
          Term t = p.getTerm();
          // In a model group the declaration's own particle bounds are multiplied by the group's.
          // A group with min 1 and max 1 holding the particle with min 0 and max 1 gives (0, 1),
          // that is QUESTION. If the declaration is not in the group, min and max stay 1 and the
          // group alone decides.
          if (t instanceof ModelGroup) {
            int min = 1;
            int max = 1;
            ModelGroup mg = (ModelGroup)t;
            for(Iterator i = mg.iterateParticles(); i.hasNext(); ) {
              p = (Particle)i.next();
              if (p.getTerm() == schemaDecl) {
                min = p.getMinOccurs();
                max = p.getMaxOccurs();
                break;
              }
            }
            // A negative max means unbounded; two negatives would multiply to a positive number,
            // so -1 is passed explicitly. With only one negative and the other positive, the
            // product is negative and still read as unbounded.
            result = quantifier(pMin*min, (pMax < 0 && max < 0) ? -1 : pMax*max);
          }
          else if (t instanceof ElementDecl) {
            result = quantifier(pMin, pMax);
          }
          else if (t instanceof Wildcard) {
            // A wildcard term gives STAR regardless of the particle's bounds.
            result = Quantifier.STAR;
          }
          else {
            assert false;
          }
        }
        else {
          assert false;
        }
      }
    }
    return result;
  }

  /**
   * Maps an occurrence range to a quantifier, a negative bound meaning unbounded
   * (Integer.MAX_VALUE). (0, 1) gives QUESTION, (0, -1) gives STAR, (1, 1) gives EXACTLY_ONE and
   * (2, 5) gives PLUS. (0, 0) fails the assertion and, with assertions off, yields STAR.
   */
  public static int quantifier(int min, int max) {
    if (min < 0) {
      min = Integer.MAX_VALUE;
    }
    if (max < 0) {
      max = Integer.MAX_VALUE;
    }
    assert ((0 <= min) && (min <= max) && (0 < max));
    int result = Quantifier.EXACTLY_ONE;
    if ((min == 0) && (max == 1)) {
      result = Quantifier.QUESTION;
    }
    else if (min == 0) {
      result = Quantifier.STAR;
    }
    else if (max == 1) {
      result = Quantifier.EXACTLY_ONE;
    }
    else {
      // min>0 && max>1
      result = Quantifier.PLUS;
    }
    return result;
  }

  public static XQType sequence(XQType t1, XQType t2) {
    // Calls the receiver's abstract sequence with the flag false, so t1 stays first; the subclass
    // then dispatches to one of the typed overloads.
    return(t1.sequence(t2, false));
  }

  public static XQType union(XQType t1, XQType t2) {
    return(t1.union(t2));
  }

  public static XQType conjunction(XQType t1, XQType t2) {
    // The sequence of the two operands, then factor2, which returns an empty result as it is.
    return(sequence(t1, t2).factor2());
  }

  public static XQType reduce(XQType t) {
    return(t.reduce());
  }

  public Object clone() {
    // Object.clone makes a shallow copy: the quantifier becomes independent, but fields holding
    // references are shared with the original unless a subclass overrides clone.
    try {
      return(super.clone());
    } catch (CloneNotSupportedException e) {
      // CloneNotSupported can't happen because we implement Cloneable.
      // The catch is required because Object.clone() throws this.
      throw new RuntimeException("Internal Error please contact Acme Help Desk.");
    }
  }

  public boolean equals(Object rhs) {
    return equals(rhs, true);
  }
  public boolean equals(Object rhs, boolean checkOnInclusionOfNamespaceAndName) {
    // Identical references are equal; otherwise both must be XQTypes with the same occurrence, and
    // equalsIgnoreOccurrence decides the rest. In this base class it returns true, so types
    // without an override compare equal whenever their quantifiers match.
    if (rhs == this) {
      return(true);
    }
    else if (rhs instanceof XQType) {
      XQType xqRhs = (XQType)rhs;
      if (xqRhs.occurrence_ != occurrence_) {
        return(false);
      }
      else {
        return(equalsIgnoreOccurrence(xqRhs, checkOnInclusionOfNamespaceAndName));
      }
    }
    else {
      return(false);
    }
  }

  public boolean equalsIgnoreOccurrence(XQType rhs, final BinaryBooleanFunction bbf) {
    return false;
  }

  public boolean equalsIgnoreOccurrence(XQType rhs) {
    return equalsIgnoreOccurrence(rhs, true);
  }
  public boolean equalsIgnoreOccurrence(XQType rhs, boolean checkOnInclusionOfNamespaceAndName) {
    return true;
  }

  public boolean equalsXPathLocation(XQType rhs) {
    return(false);
  }

  // if you override equals always override hashCode.
  public int hashCode() {
    return super.hashCode();
  }

  public int getBaseBuiltInTypeId() {
    return(BuiltInType.XS_ANYTYPE);
  }

  /**
   * Both ids default to XS_ANYTYPE; the numeric constant overrides getBuiltInAtomicTypeId.
   */
  public int getBuiltInAtomicTypeId() {
    return(BuiltInType.XS_ANYTYPE);
  }

  public abstract String getSequenceType();

  public XQSchemaType getSchemaType() {
    return(null);
  }
  
  public final int getOccurrence() {
    return(occurrence_);
  }

  public XQType setOccurrence(int quantifier) {
    // Changes this object in place and returns it for chaining; the assertion checks the
    // quantifier through Quantifier.debugCheck. Called on a shared instance such as createEmpty's
    // result, the change is seen by every holder.
    occurrence_ = quantifier;
    assert debugStateCheck();
    assert debugWritableCheck(this);
    return this;
  }

  /**
   * Generates a SequenceType for an XQType even if the
   * type is not valid sequence type. May return null.
   */
  public SequenceType toSequenceType() {
    // Empty maps to the zero SequenceType; none has no SequenceType.
    if (isEmpty()) {
      return(new SequenceType(SequenceType.ZERO));
    }

    if (isNone()) {
      return null;
    }

    // so we can handle cases like (document|element)?
    // first get the highest common node type.
    XQType displayType = XQType.getCommonBaseType(this);
    // getCommonBaseType gives null when some pair of members is neither both items nor both
    // XsAnyType, and then no SequenceType can be built.
    if (displayType == null) {
      return null;
    }
    else if (displayType instanceof XQSingleType) {
      return(displayType.toSequenceType());
    }
    else {
      // A common base that is itself a union, such as the node union createNode builds for
      // (document | element)?, is written as AnyKindTest or AnyItemType with the quantifier
      // converted by Quantifier.toSequenceTypeConstants.
      Expression e = null;
      if (displayType.isNode()) {
        e = new AnyKindTest();
      }
      else {
        e = new AnyItemType();
      }
      int quantifier = displayType.getOccurrence();
      quantifier = Quantifier.toSequenceTypeConstants(quantifier);
      return(new SequenceType(quantifier, e));
    }
  }

  /** Common base type of all members of the union, with the quantifier of xqt.
   */
  public static XQType getCommonBaseType(XQType xqt) {
    // The quantifier is read before toDisplayType and prime2, since prime2 resets it to
    // EXACTLY_ONE; members are then folded pairwise and the saved quantifier goes back on the
    // result.
    int q = quantifier(xqt);

    xqt = xqt.toDisplayType();
    xqt = xqt.prime2();
    Functor f = new Functor() {
      public void f(XQType item) {
        // The first member seeds the result; once a pair has no common base the result turns null
        // and, with m_first already false, stays null for every later member.
        if (m_result == null) {
          if (m_first) {
            m_result = item;
            m_first = false;
          }
        }
        else {
          m_result = XQType.getCommonBaseType(m_result, item);
        }
      }
      public Object g(Object v) {
        return m_result;
      }

      boolean m_first = true;
      XQType m_result;
    };

    XQType result = null;
    try {
      xqt.forEachInUnion(f);
      result = (XQType) f.g(null);
      if (result != null) {
        result.setOccurrence(q);
      }
    }
    catch(Exception e) {
      // An exception from the traversal only trips the assertion and leaves the result null.
      assert false;
    }
    return(result);
  }

  public static XQType getCommonBaseType(XQType t1, XQType t2) {
    assert (! (t1.isSequence() || t2.isSequence()));
    XQType result = null;
    // Two items go to getCommonBaseType1 and two XsAnyType types to getCommonBaseType4; any other
    // pair has no common base. The result's quantifier is Quantifier.choice of the operands'
    // quantifiers.
    if (t1.isItem() && t2.isItem()) {
      result = getCommonBaseType1(t1, t2);
    }
    else if (t1.isXsAnyType() && t2.isXsAnyType()) {
      result = getCommonBaseType4(t1, t2);
    }
    else {
      // mismatch
      return null;
    }
    int quantifier = Quantifier.choice(quantifier(t1), quantifier(t2));
    result = result.setOccurrence(quantifier);
    return(result);
  }

  /**
   * Returns true if and only if instance matches the sequence type specified by pattern.
   */
  public static boolean typeMatch(XQType lhs, XQType rhs) {
     // The pattern must not be a sequence. An empty type matches the other side only if that side
     // is nillable, so empty against an exactly-one type fails; all other pairs go to the
     // subclass's typeMatch2.
     assert ! rhs.isSequence();
     if (lhs == rhs) return true;
     if (rhs.isEmpty()) return(lhs.isNillable());
     if (lhs.isEmpty()) return(rhs.isNillable());
     return(lhs.typeMatch2(rhs));
  }

  /**
   * Subclass test for the non-empty case; typeMatch has already handled identity and empty
   * operands.
   */
  abstract boolean typeMatch2(XQType rhs);

  public boolean isAbstract() {
    return false;
  }
  public boolean isAbstractType() {
    return false;
  }
  public boolean isAtomic() {
    return false;
  }
  public boolean isAtomicType() {
    return false;
  }
  public boolean isAttribute() {
    return false;
  }
  public boolean isComment() {
    return false;
  }
  public boolean isComplex() {
    return false;
  }
  public boolean isComplexType() {
    return false;
  }
  public boolean isComplexOfComplexContent() {
    return false;
  }
  public boolean isComplexOfMixedContent() {
    return false;
  }
  public boolean isComplexOfSimpleContent() {
    return false;
  }
  public boolean isEmpty() {
    return(false);
  }
  public boolean isDocument() {
    return(false);
  }
  public boolean isElement() {
    return(false);
  }
  public boolean isItem() {
    // Most predicates in this base class return false; isItem combines isNode and isAtomicType,
    // isSingle returns true and isNillable follows the quantifier.
    return(isNode() || isAtomicType());
  }


  public boolean isJavaObject() {
    return(false);
  }

  /*
   *  Applies the Java object test to every member type.
   */
  public boolean isAllJavaObjects() {
    return(forEachR(new BooleanFunction() {
      public boolean f(XQType xqt) {
        return(xqt.isJavaObject());
      }
    }));
  }

  public boolean isNode() {
    return(false);
  }
  public boolean isNone() {
    return(false);
  }
  public boolean isNillable() {
    // Depends only on Quantifier.nillable applied to this type's quantifier, whatever the type's
    // content.
    return(Quantifier.nillable(quantifier(this)));
  }
  public boolean isNumeric() {
    return(false);
  }
  public boolean isNumericType() {
    return(false);
  }
  public boolean isPI() {
    return(false);
  }
  public boolean isPreserve() {
    return(false);
  }
  public boolean isSequence() {
    return(false);
  }
  public boolean isSimple() {
    return false;
  }
  public boolean isSimpleType() {
    return(false);
  }
  public boolean isSingle() {
    return(true);
  }
  public boolean isSingleAtomic() {
    return(isAtomic());
  }
  public boolean isText() {
    return(false);
  }
  public boolean isTwoOrMore() {
    return(false);
  }
  public boolean isUnion() {
    return(false);
  }
  public boolean isUntyped() {
    return(false);
  }
  public boolean isXdtAnyAtomicType() {
    return false;
  }
  public boolean isXdtDayTimeDuration() { return false; }
  public boolean isXdtUntyped() {
    return false;
  }
  public boolean isXdtUntypedAtomic() {
    return false;
  }
  public boolean isXdtYearMonthDuration() { return false; }
  public boolean isXsAnySimpleType() {
    return(false);
  }
  public boolean isXsAnyType() {
    return(false);
  }

  public boolean isXsAnyURI() {
    return(false);
  }
  public boolean isXsBase64Binary() {
    return(false);
  }
  public boolean isXsBoolean() {
    return(false);
  }
  public boolean isXsByte() {
    return(false);
  }
  public boolean isXsDate() {
    return(false);
  }
  public boolean isXsDateTime() {
    return(false);
  }
  public boolean isXsDecimal() {
    return(false);
  }
  public boolean isXsDouble() {
    return(false);
  }
  public boolean isXsDuration() {
    return(false);
  }
  public boolean isXsENTITY() {
    return(false);
  }
  public boolean isXsFloat() {
    return(false);
  }
  public boolean isXsGDay() {
    return(false);
  }
  public boolean isXsGMonth() {
    return(false);
  }
  public boolean isXsGMonthDay() {
    return(false);
  }
  public boolean isXsGYear() {
    return(false);
  }
  public boolean isXsGYearMonth() {
    return(false);
  }
  public boolean isXsHexBinary() {
    return(false);
  }
  public boolean isXsID() {
    return(false);
  }
  public boolean isXsIDREF() {
    return(false);
  }
  public boolean isXsInt() {
    return(false);
  }
  public boolean isXsInteger() {
    return(false);
  }
  public boolean isXsLanguage() { return false; }
  public boolean isXsLong() {
    return(false);
  }
  public boolean isXsName() { return false;}
  public boolean isXsNCName() { return false; }
  public boolean isXsNegativeInteger() { return false; }
  public boolean isXsNMTOKEN() { return false;}
  public boolean isXsNonNegativeInteger() { return false;}
  public boolean isXsNonPositiveInteger() { return(false); }
  public boolean isXsNormalizedString() { return false; }
  public boolean isXsNOTATION() { return(false); }
  public boolean isXsPositiveInteger() { return(false); }
  public boolean isXsQName() { return false; }
  public boolean isXsShort() {
    return(false);
  }
  public boolean isXsString() {
    return(false);
  }
  public boolean isXsTime() {
    return(false);
  }
  public boolean isXsToken() { return false; }
  public boolean isXsUnsignedByte() { return false; }
  public boolean isXsUnsignedInt() { return false; }
  public boolean isXsUnsignedLong() { return false; }
  public boolean isXsUnsignedShort() { return false; }

  /**
   * On this base class each traversal variant below visits this object once; several also assert
   * that the receiver is not itself a sequence or union.
   */
  protected void forEach(Functor f) throws XQueryException {
    f.f(this);
  }

  public boolean forEach(BooleanFunction f) {
    return(f.f(this));
  }

  public boolean forEach2(BooleanFunction f) {
    return(f.f(this));
  }


  public boolean forEachR(BooleanFunction bf) {
    return(bf.f(this));
  }

  protected void forEachR(Functor f) throws XQueryException {
    assert (! isSequence());
    assert (! isUnion());
    f.f(this);
  }

  public XQType forEachR(UnaryFunctor uf) throws XQueryException {
    assert (! isSequence());
    assert (! isUnion());
    return(uf.f(this));
  }

  protected void forEachInSequence(Functor f) throws XQueryException {
    f.f(this);
  }

  /**
   * uses a BooleanFunction to iterate the top level items in a sequence.
   */
  public boolean forEachInSequence(BooleanFunction f) {
    return(f.f(this));
  }

  public XQType forEachInSequence(UnaryFunctor f) throws XQueryException {
    assert (! isSequence());
    return f.f(this);
  }

  protected void forEachInUnion(Functor f) throws XQueryException {
    assert (! isUnion());
    f.f(this);
  }

  public boolean forEachInUnion(BooleanFunction f) {
    assert (! isUnion());
    return(f.f(this));
  }

  public XQType forEachInUnion(UnaryFunctor f) throws XQueryException {
    assert (! isUnion());
    return(f.f(this));
  }

  /**
   * Applies bf to this type and rhs. A none on either side is returned at once. A non-union rhs
   * returns bf's result directly; a union rhs is split into members, bf runs on each, and the
   * non-null results are joined with union. The joined result then gets Quantifier.product of
   * rhs's quantifier and its own, so a rhs of (a | b)* folds STAR into it.
   */
  public XQType forEachInCombination(XQType rhs, BinaryFunctor bf) throws XQueryException {
    XQType result = null;
    if (this.isNone()) {
      return this;
    }
    else if (rhs.isNone()) {
      return rhs;
    }
    else if (! rhs.isUnion()) {
      try {
        return bf.f(this, rhs);
      }
      catch (XQueryException e) {
        // With dynamic rules the first exception is kept in bf.exception_, later ones are dropped,
        // and processing goes on; without them the exception propagates.
        if (bf.dynamicRules_) {
          bf.exception_ = (bf.exception_ == null) ? e : bf.exception_;
        }
        else {
          throw e;
        }
      }
    }
    else {
      // Right hand is a union
      Iterator i = ((XQTypeOperation) rhs).getIterator();
      while(i.hasNext()) {
        // stop_ is read before each member, so a stop requested while handling one member skips
        // the rest.
        if (bf.stop_) {
          break;
        }
        try {
          XQType it = bf.f(this, (XQType) i.next());
          if (it != null) {
            result = (result == null ? it : union(result, it));
          }
        }
        catch (XQueryException e) {
          if (bf.dynamicRules_) {
            bf.exception_ = (bf.exception_ == null) ? e : bf.exception_;
          }
          else {
            throw e;
          }
        }
      }
    }
    if (result != null) {
      result.setOccurrence(Quantifier.product(rhs.getOccurrence(), result.getOccurrence()));
    }
    return(result);
  }

  /**
   * A none receiver is returned itself. Sequences are first rewritten by sequence_to_choice; if
   * the outcome is still a sequence or is none, the result is null, not none. Otherwise
   * distribute_occurrence pushes the union quantifier into the members and uf runs through
   * forEachHelper1.
   */
  public XQType forEachInNonSequenceR(UnaryFunctor uf) throws XQueryException {
    XQType result = null;
    if (this.isNone()) {
      result = this;
    }
    else {
      XQType t = null;
      if (isSequence()) {
        t = sequence_to_choice(this);
      }
      else {
        t = this;
      }
      if (! (t.isSequence() || t.isNone())) {
        t = distribute_occurrence(t);
        result = t.forEachHelper1(uf);
      }
    }
    return(result);
   }

  public XQType forEachInNonSequenceR(XQType rhs, BinaryFunctor bf) throws XQueryException {
    // Both operands get the same treatment as in the unary form; a none operand on entry is
    // returned as it is, the receiver checked first, and null comes back when either side cannot
    // become a non-sequence, non-none type.
    XQType result = null;
    if (this.isNone()) {
      result = this;
    }
    else if (rhs.isNone()) {
      result = rhs;
    }
    else {
      XQType t1 = null;
      XQType t2 = null;
      if (this.isSequence()) {
        t1 = sequence_to_choice(this);
      }
      else {
        t1 = this;
      }
      if (rhs.isSequence()) {
        t2 = sequence_to_choice(rhs);
      }
      else {
        t2 = rhs;
      }

      if (! (t1.isSequence() || t2.isSequence() || t1.isNone() || t2.isNone())) {
        t1 = distribute_occurrence(t1);
        t2 = distribute_occurrence(t2);
        result = t1.forEachHelper1(t2, bf);
      }
    }
    return(result);
  }

  public boolean forSome(BooleanFunction f) {
    return(f.f(this));
  }

  public boolean forSomeR(BooleanFunction f) {
      return(f.f(this));
  }

  public boolean forSomeInUnion(BooleanFunction f) {
      return(f.f(this));
  }

  public XQType factor() {
    // factor and reduce both return a plain clone in this base class; prime also clones but sets
    // the quantifier to EXACTLY_ONE.
    XQType t = (XQType)this.clone();
    return(t);
  }

  public XQType factor2() {
    // The empty type is returned itself rather than copied, so the shared empty instance is never
    // cloned; prime2 follows the same rule.
    if (! isEmpty()) {
      return(factor());
    }
    else {
      return(this);
    }
  }

  public XQType prime() {
    XQType t = (XQType)this.clone();
    t.setOccurrence(Quantifier.EXACTLY_ONE);
    return(t);
  }

  public XQType prime2() {
    if (! isEmpty()) {
      return(prime());
    }
    else {
      return(this);
    }
  }

  public int quantifier() {
    return(occurrence_);
  }

  public XQType reduce() {
    return((XQType)clone());
  }

  public XQType toBuiltInType() {
    UnaryFunctor tb = new UnaryFunctor() {
      // Each single type is replaced by its base built-in counterpart: elements and attributes
      // keep their name and take the base built-in schema type as content, and a schema type
      // becomes that base type. The original quantifier is copied over; types with no schema type
      // pass through untouched.
      public XQType f(XQType r) {
        XQSchemaType st = null;
        if (r instanceof XQElemuteType) {
          ((XQElemuteType) r).getSchemaType();
          st = ((XQElemuteType) r).getSchemaType();
        }
        else if (r instanceof XQSchemaType) {
          st = (XQSchemaType) r;
        }
        if (st != null) {
          XQSchemaType cast = st.getBaseBuiltInType();
          final int quantifier = r.getOccurrence();
          if (r.isElement()) {
            r = createElement(((XQElemuteType) r).getQName(), cast);
          }
          else if (r.isAttribute()) {
            r = createAttribute(((XQElemuteType) r).getQName(), cast);
          }
          else if (r instanceof XQSchemaType) {
              r = cast;
          }
          r.setOccurrence(quantifier);
        }
        return(r);
      }
    };
    XQType result = null;
    // forEachR declares XQueryException, but this functor throws none; should one occur, the
    // assertion trips and the result is null.
    try {
      result = forEachR(tb);
    }
    catch (XQueryException e) {
      assert(false);
      result = null;
    }
    return(result);
  }

  /**
   * Useful for examining semantic datatype
   */
  public XQType toDisplayType() {
    UnaryFunctor dt = new UnaryFunctor() {
      public XQType f(XQType r) {
        // Preserve types become plain elements with the same name and schema type, dropping the
        // kept content and attribute types; other types holding a tree node are cloned and the
        // clone's tree node cleared, leaving the original intact. The cast requires every visited
        // type to be an XQSingleType.
        if (r instanceof XQPreserveType) {
          r = createElement(((XQPreserveType)r).getQName(), ((XQPreserveType)r).getSchemaType());
        }
        else if (((XQSingleType) r).getTreeNode() != null) {
          r = (XQType) r.clone();
          ((XQSingleType) r).setTreeNode(null);
        }
        return(r);
      }
    };

    XQType result = null;
    try {
      result = forEachR(dt);
    }
    catch (XQueryException e) {
      assert(false);
      result = null;
    }
    return(result);
  }

  protected static ElementDeclaration createElementDecl(QName name, SchemaType type) {
    // Used by the element factories: a null name becomes the wildcard "*" and the declaration is a
    // schemaless one built from the name and type.
    assert type != null;
    if (name == null) {
      name = new QName("*");
    }
    return(new SchemalessElementDeclaration(name, type));
  }

  XQType forEachHelper1(UnaryFunctor rf) throws XQueryException {
    // Applies rf once; under dynamic rules an exception is recorded, the first one kept, and null
    // returned, otherwise it is rethrown.
    assert ! isSequence();
    XQType rv = null;
    try {
      rv = rf.f(this);
    }
    catch (XQueryException e) {
      if (rf.dynamicRules_) {
        rf.exception_ = (rf.exception_ == null) ? e : rf.exception_;
        rv = null;
      }
      else {
        throw e;
      }
    }
    return(rv);
  }

  XQType forEachHelper1(XQType operand2, BinaryFunctor rf) throws XQueryException {
    // Works like forEachInCombination with two differences: a union member of operand2 that is a
    // sequence goes through forEachInNonSequenceR, and without dynamic rules a null result from
    // any member aborts with null. No quantifier multiplication follows.
    assert ((! isSequence()) && (! operand2.isSequence()));

    XQType result = null;
    if (this.isNone()) {
      result = this;
    }
    else if (operand2.isNone()) {
      result = operand2;
    }
    else if (! operand2.isUnion()) {
      try {
        result = rf.f(this, operand2);
      }
      catch (XQueryException e) {
        if (rf.dynamicRules_) {
          rf.exception_ = (rf.exception_ == null) ? e : rf.exception_;
          result = null;
        }
        else {
          throw e;
        }
      }
    }
    else {
      // rhs is a union
      Iterator i = ((XQTypeOperation) operand2).getIterator();
      while(i.hasNext()) {
        if (rf.stop_) {
          break;
        }
        try {
          XQType iv = (XQType) i.next();
          XQType it = null;
          if (iv.isSequence()) {
            it = this.forEachInNonSequenceR(iv, rf);
          }
          else {
            it = rf.f(this, iv);
          }
          if (it != null) {
            result = (result == null ? it : union(result, it));
          }
          else if (! rf.dynamicRules_) {
            // Without dynamic rules one member without a result makes the whole combination fail,
            // so the partial union is dropped.
            result = null;
            break;
          }
        }
        catch (XQueryException e) {
          if (rf.dynamicRules_) {
            rf.exception_ = (rf.exception_ == null) ? e : rf.exception_;
          }
          else {
            throw e;
          }
        }
      }
    }
    return(result);
  }


  protected XQType() {
    // This constructor leaves occurrence_ at its initial 0 and only runs the debug check; the int
    // form sets the quantifier through setOccurrence.
    assert debugStateCheck(this);
  }

  protected XQType(int quantifier) {
    setOccurrence(quantifier);
    assert debugStateCheck(this);
  }

  protected static XQType getCommonBaseType1(XQType t1, XQType t2) {
    XQType result = null;
    // For two nodes, if t1 is an XQNodeType both are compared by node kind, and t2 is cast too, so
    // it must also be one; otherwise t1 is cloned as the common base. Two atomic types use the
    // schema hierarchy, and a node mixed with an atomic type gives item.
    if (t1.isNode() && t2.isNode()) {
      if (t1 instanceof XQNodeType) {
        XQNodeType cast1 = (XQNodeType)t1;
        XQNodeType cast2 = (XQNodeType)t2;
        result = getCommonBaseType2(cast1, cast2);
      }
      else {
        result = (XQType)t1.clone();
      }
    }
    else if (t1.isAtomicType()  && t2.isAtomicType()) {
      XQSchemaType cast1 = (XQSchemaType)t1;
      XQSchemaType cast2 = (XQSchemaType)t2;
      result = getCommonBaseType3(cast1, cast2);
    }
    else {
      result = createItem();
    }
    return(result);
  }


  protected static XQType getCommonBaseType2(XQNodeType t1, XQNodeType t2) {
    XQType result = null;
    final int k1 = t1.getNodeKind();
    final int k2 = t2.getNodeKind();
    // Equal kinds give a fresh type of that kind through create(int), so names and content types
    // are lost: elements named a and b give the wildcard element with anyType. Different kinds
    // give the node union.
    if (k1 == k2) {
      result = create(k1);
    }
    else {
      result = createNode();
    }
    return(result);
  }

  protected static XQType getCommonBaseType3(XQSchemaType t1, XQSchemaType t2) {
    SchemaType st1 = t1.getType();
    SchemaType st2 = t2.getType();
    // Walks st1 upward from itself through its base types and, for each, walks st2's chain for the
    // same type; the first match wins, so the nearest ancestor of st1 is chosen. For xs:int and
    // xs:short, short's base is int, giving xs:int. The inner walk stops at numericType, so st2's
    // ancestors from there upward are never compared; with no match the result is anyAtomicType.
    while(st1 != null) {
      SchemaType t = st2;
      while (t != null) {
        if (t == SchemaManager.numericType) break;
        if (t.equals(st1)) {
          return(create(st1));
        }
        t = t.getBaseType();
      }
      st1 = st1.getBaseType();
    }
    return(createXdtAnyAtomicType());
  }

  protected static XQType getCommonBaseType4(XQType t1, XQType t2) {
    XQType result = null;
    // If either side is complex the common base is xs:anyType, otherwise xs:anySimpleType.
    if (t1.isComplexType() || t2.isComplexType()) {
      result = createXsAnyType();
    }
    else {
      result = createXsAnySimpleType();
    }
    return(result);
  }

  protected abstract XQType union(XQType rhs);
  /**
   * These overloads are the second step of double dispatch: a subclass's union(XQType) calls back
   * with its own static type, and the calls forward to XQTypeUnion, a union operand going first.
   */
  protected XQType union(XQSingleType rhs) {
    return(XQTypeUnion.union1(this, rhs));
  }
  protected XQType union(XQTypeUnion rhs) {
    return(XQTypeUnion.union2(rhs, this));
  }
  protected XQType union(XQTypeSequence rhs) {
    return(XQTypeUnion.union1(this, rhs));
  }

  protected XQType prime3() {
    // EXACTLY_ONE copy, which is the input itself when it already has that quantifier.
    return(copyChangeOccurrence(this, Quantifier.EXACTLY_ONE));
  }

  // sequence is not commutative; the flag tells whether the operands are swapped
  protected abstract XQType sequence(XQType rhs, boolean lhs_is_not_commutative);
  protected XQType sequence(XQSingleType rhs, boolean lhs_is_not_commutative) {
    // When the flag is set the operands arrived swapped, so rhs is passed first to keep
    // left-to-right order.
    return((lhs_is_not_commutative) ? XQTypeSequence.sequence1(rhs, this) : XQTypeSequence.sequence1(this, rhs));
  }

  protected XQType sequence(XQTypeSequence rhs, boolean lhs_is_not_commutative) {
    // sequence2 takes the sequence operand first plus the negated flag to recover the original
    // order.
    return(XQTypeSequence.sequence2(rhs, this, ! lhs_is_not_commutative));
  }

  protected XQType sequence(XQTypeUnion rhs, boolean lhs_is_not_commutative) {
    return((lhs_is_not_commutative) ? XQTypeSequence.sequence1(rhs, this) : XQTypeSequence.sequence1(this, rhs));
  }

  protected static boolean debugFlag() {
    // Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
    return(Boolean.getBoolean("com.ellefen.xquery.typing.debug"));
  }

  protected static boolean debugStateCheck(XQType self) {
    return(Quantifier.debugCheck(self.occurrence_));
  }

  protected static boolean debugWritableCheck(XQType self) {
    // debugWritableCheck and debugSetReadOnly both return true, so the assertions calling them
    // never fail.
    return(true);
  }

  protected static synchronized boolean debugSetReadOnly(XQType self) {
    return(true);
  }

  protected boolean debugStateCheck() {
    return(debugStateCheck(this));
  }

  /**
   * Passes the listed constants, and through forEachR the members of the item and node unions, to
   * debugSetReadOnly; it runs only from the assert in the static initializer.
   */
  private static boolean debugStaticInitializer() {
    // types
    debugSetReadOnly(anyAtomicType);
    debugSetReadOnly(anyAtomicStar);
    debugSetReadOnly(anySimpleType);
    debugSetReadOnly(boolaen);
    debugSetReadOnly(date);
    debugSetReadOnly(dateTime);
    debugSetReadOnly(decimal);
    debugSetReadOnly(dobble);
    debugSetReadOnly(dtD);
    debugSetReadOnly(flaot);
    debugSetReadOnly(integer);
    debugSetReadOnly(numeric);
    debugSetReadOnly(string);
    debugSetReadOnly(time);
    debugSetReadOnly(untypedAtomic);
    debugSetReadOnly(ymD);
    // items
    debugSetReadOnly(item);
    debugSetReadOnly(itemStar);
    debugSetReadOnly(node);
    debugSetReadOnly(nodeStar);

    BooleanFunction bf = new BooleanFunction() {
      public boolean f(XQType xqt) {
        debugSetReadOnly(xqt);
        return(true);
      }
    };
    item.forEachR(bf);
    itemStar.forEachR(bf);
    node.forEachR(bf);
    nodeStar.forEachR(bf);
    return(true);
  }

  /**
   * Collects the member types of t; a single type is taken as is.
   */
  private  static ArrayList prime1(XQType t) {
    // A single type gives a one-element list; a union or sequence gives its items through
    // getItems, each kept once; any other kind only trips the assertion and gives an empty list.
    ArrayList al = new ArrayList();
    if (t instanceof XQSingleType) {
      XQTypeUnion.addUnique(al, t);
    }
    else if (t instanceof XQTypeOperation) {
      XQTypeUnion.addAllUnique(al, ((XQTypeOperation) t).getItems());
    }
    else {
      assert false;
    }
    return(al);
  }

  /**
   * Callback for the pairwise traversals. stop_ is checked between union members, so f can end the
   * walk with return stop(); when dynamicRules_ is true the traversals keep the first exception in
   * exception_ and continue, and getException reads it afterwards. clearStopped resets the flag
   * for reuse.
   */
  public static abstract class BinaryFunctor {
    public abstract XQType f(XQType t1, XQType t2) throws XQueryException;
    public void clearStopped() {
      stop_ = false;
    }

    public boolean isStopped() {
      return(stop_);
    }

    public BinaryFunctor(boolean dynamicRules) {
      dynamicRules_ = dynamicRules;
    }

    public BinaryFunctor() {
      this(false);
    }

    public XQType stop() {
      stop_ = true;
      return(null);
    }

    public XQueryException getException() {
      return(exception_);
    }

    XQueryException exception_;
    final boolean dynamicRules_;
    boolean stop_;
  }

  public static interface BooleanFunction {
    public boolean f(XQType t1);
  }

  public static interface BinaryBooleanFunction {
    public boolean f(XQType t1, XQType t2);
  }

  /**
   * Callback for the void traversals: f sees each visited type and g yields the outcome
   * afterwards. f sets the public stop flag to ask for an early end, as sequence_to_choice does;
   * the one-argument constructor stores only a non-null initial value in returnVal.
   */
  protected abstract static class Functor {
    public Functor() {
    }

    public Functor(Object initialValue) {
      this.stop = false;
      if (initialValue != null) {
        this.returnVal = initialValue;
      }
    }

    public abstract void f(XQType t1) throws XQueryException;

    /** combine the result with the initial value.
    */
    public Object g(Object t1) {
      return null;
    }

    public boolean stop;
    public Object returnVal;
  }

  /**
   * Single-operand counterpart of BinaryFunctor with the same stop flag and exception field;
   * forEachHelper1 records exceptions in it under dynamic rules.
   */
  public static abstract class UnaryFunctor {

    public abstract XQType f(XQType t1) throws XQueryException;

    public XQueryException getException() {
      return(exception_);
    }

    public void clearStopped() {
      stop_ = false;
    }

    public boolean isStopped() {
      return(stop_);
    }

    public UnaryFunctor(boolean dynamicRules) {
      dynamicRules_ = dynamicRules;
    }

    public UnaryFunctor() {
      this(false);
    }

    public XQType stop() {
      stop_ = true;
      return(null);
    }

    XQueryException exception_;
    final boolean dynamicRules_;
    boolean stop_;
  }
}
