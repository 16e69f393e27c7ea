/*
 * Converts Java objects, DOM nodes, XML sources and parsed query literals into the engine's item
 * and value classes, and maps XQType descriptions to engine ItemTypes. Most typed entry points
 * take an optional XQType. A null type picks a default target for the Java type. Otherwise the
 * type must pass a compatibility test or ME1017 is raised, and its numeric built-in id selects a
 * branch in a private switch. Integer targets are range-checked by the checkRange overloads before
 * items are built without further validation. Durations and calendars from javax.xml.datatype are
 * read by reflection and re-parsed from their printed form, while documents are built by feeding
 * SAX, StAX or other sources into a Builder from the factory's Controller.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ReceivingContentHandler;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.Name10Checker;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.pull.PullSource;
import com.ellefen.xquery.saxon.pull.StaxBridge;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyItemType;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.DateValue;
import com.ellefen.xquery.saxon.value.DayTimeDurationValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.DurationValue;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.GDayValue;
import com.ellefen.xquery.saxon.value.GMonthDayValue;
import com.ellefen.xquery.saxon.value.GMonthValue;
import com.ellefen.xquery.saxon.value.GYearMonthValue;
import com.ellefen.xquery.saxon.value.GYearValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.IntegerValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.TimeValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.YearMonthDurationValue;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQNodeType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import com.ellefen.xquery.expr.NodeKind;

/**
 * Static class to convert basic types to Saxon types.
 *
 */
public class StaticToSaxon {

    /**
     * These bounds are widened to long so checkRange(long, int) can test every fixed-width integer
     * type with one signed comparison, min > value or max < value.
     */
    private static final long MAX_BYTE_AS_LONG               = (long) Byte.MAX_VALUE;
    private static final long MIN_BYTE_AS_LONG               = (long) Byte.MIN_VALUE;
    /**
     * Unsigned bounds are written as literals because Java has no unsigned primitives. 255 is
     * 2^8−1, and the ushort and uint bounds below are 2^16−1 and 2^32−1; all of them still fit in
     * a long.
     */
    private static final long MAX_UBYTE_AS_LONG              = 255L;
    
    private static final long MAX_SHORT_AS_LONG              = (long) Short.MAX_VALUE;
    private static final long MIN_SHORT_AS_LONG              = (long) Short.MIN_VALUE;
    private static final long MAX_USHORT_AS_LONG             = 65535L;
    
    private static final long MAX_INT_AS_LONG                = (long) Integer.MAX_VALUE;
    private static final long MIN_INT_AS_LONG                = (long) Integer.MIN_VALUE;
    private static final long MAX_UINT_AS_LONG               = 4294967295L;
    
    /**
     * Used as the open end of a range for types bounded on one side only, such as
     * nonPositiveInteger with no lower limit or positiveInteger with no upper limit, when the
     * value is already a long.
     */
    private static final long MAX_NOLIMIT_AS_LONG            = Long.MAX_VALUE;
    private static final long MIN_NOLIMIT_AS_LONG            = Long.MIN_VALUE;
    
    /**
     * Package-visible bounds used by checkRange(BigInteger, int) to prove that a value fits in a
     * long before longValue() is called, because longValue() would otherwise keep only the low 64
     * bits.
     */
    static final BigInteger   MAX_LONG_AS_BIGINT             = BigInteger.valueOf(Long.MAX_VALUE);
    static final BigInteger   MIN_LONG_AS_BIGINT             = BigInteger.valueOf(Long.MIN_VALUE); 
    /**
     * 2^64−1, the largest unsigned 64-bit value. It exceeds Long.MAX_VALUE, so it can only be held
     * as a BigInteger.
     */
    private static final BigInteger MAX_ULONG_AS_BIGINT      = new BigInteger("18446744073709551615");
    private static final BigInteger ZERO_AS_BIGINT           = BigInteger.ZERO;

    /**
     * Converts an XQType to a Saxon ItemType.
     * 
     * @param type
     *            an XQType
     * @return the Saxon ItemType
     */
    public static ItemType convertXQType2ItemType(XQType type) {
        // The item and node tests ignore occurrence, so item()* or node()+ map to the generic
        // engine types before the atomic and node-kind switches run. An empty type has no item
        // type and yields null.
        if (type.equalsIgnoreOccurrence(XQType.createItem()))
            return AnyItemType.getInstance();
        if (type.equalsIgnoreOccurrence(XQType.createNode()))
            return Type.NODE_TYPE;
        if (type.isEmpty())
            return null;
        // Atomic types are keyed by their built-in id, and each case maps one schema type to the
        // matching BuiltInAtomicType constant. The xdt: ids map to ANY_ATOMIC, UNTYPED_ATOMIC and
        // the two duration subtypes.
        if (type.isAtomicType()) {
            switch (type.getBuiltInAtomicTypeId()) {
                case BuiltInType.XDT_ANYATOMICTYPE:
                    return BuiltInAtomicType.ANY_ATOMIC;
                case BuiltInType.XDT_UNTYPEDATOMIC:
                    return BuiltInAtomicType.UNTYPED_ATOMIC;
                case BuiltInType.XS_STRING:
                    return BuiltInAtomicType.STRING;
                case BuiltInType.XS_NORMALIZEDSTRING:
                    return BuiltInAtomicType.NORMALIZED_STRING;
                case BuiltInType.XS_TOKEN:
                    return BuiltInAtomicType.TOKEN;
                case BuiltInType.XS_LANGUAGE:
                    return BuiltInAtomicType.LANGUAGE;
                case BuiltInType.XS_NMTOKEN:
                    return BuiltInAtomicType.NMTOKEN;
                case BuiltInType.XS_NAME:
                    return BuiltInAtomicType.NAME;
                case BuiltInType.XS_NCNAME:
                    return BuiltInAtomicType.NCNAME;
                case BuiltInType.XS_ID:
                    return BuiltInAtomicType.ID;
                case BuiltInType.XS_IDREF:
                    return BuiltInAtomicType.IDREF;
                case BuiltInType.XS_ENTITY:
                    return BuiltInAtomicType.ENTITY;
                case BuiltInType.XS_FLOAT:
                    return BuiltInAtomicType.FLOAT;
                case BuiltInType.XS_DOUBLE:
                    return BuiltInAtomicType.DOUBLE;
                case BuiltInType.XS_DECIMAL:
                    return BuiltInAtomicType.DECIMAL;
                case BuiltInType.XS_INTEGER:
                    return BuiltInAtomicType.INTEGER;
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                    return BuiltInAtomicType.NON_POSITIVE_INTEGER;
                case BuiltInType.XS_NEGATIVEINTEGER:
                    return BuiltInAtomicType.NEGATIVE_INTEGER;
                case BuiltInType.XS_LONG:
                    return BuiltInAtomicType.LONG;
                case BuiltInType.XS_INT:
                    return BuiltInAtomicType.INT;
                case BuiltInType.XS_SHORT:
                    return BuiltInAtomicType.SHORT;
                case BuiltInType.XS_BYTE:
                    return BuiltInAtomicType.BYTE;
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                    return BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                case BuiltInType.XS_UNSIGNEDLONG:
                    return BuiltInAtomicType.UNSIGNED_LONG;
                case BuiltInType.XS_UNSIGNEDINT:
                    return BuiltInAtomicType.UNSIGNED_INT;
                case BuiltInType.XS_UNSIGNEDSHORT:
                    return BuiltInAtomicType.UNSIGNED_SHORT;
                case BuiltInType.XS_UNSIGNEDBYTE:
                    return BuiltInAtomicType.UNSIGNED_BYTE;
                case BuiltInType.XS_POSITIVEINTEGER:
                    return BuiltInAtomicType.POSITIVE_INTEGER;
                case BuiltInType.XS_DURATION:
                    return BuiltInAtomicType.DURATION;
                case BuiltInType.XDT_YEARMONTHDURATION:
                    return BuiltInAtomicType.YEAR_MONTH_DURATION;
                case BuiltInType.XDT_DAYTIMEDURATION:
                    return BuiltInAtomicType.DAY_TIME_DURATION;
                case BuiltInType.XS_DATETIME:
                    return BuiltInAtomicType.DATE_TIME;
                case BuiltInType.XS_DATE:
                    return BuiltInAtomicType.DATE;
                case BuiltInType.XS_TIME:
                    return BuiltInAtomicType.TIME;
                case BuiltInType.XS_GYEARMONTH:
                    return BuiltInAtomicType.G_YEAR_MONTH;
                case BuiltInType.XS_GYEAR:
                    return BuiltInAtomicType.G_YEAR;
                case BuiltInType.XS_GMONTHDAY:
                    return BuiltInAtomicType.G_MONTH_DAY;
                case BuiltInType.XS_GDAY:
                    return BuiltInAtomicType.G_DAY;
                case BuiltInType.XS_GMONTH:
                    return BuiltInAtomicType.G_MONTH;
                case BuiltInType.XS_BOOLEAN:
                    return BuiltInAtomicType.BOOLEAN;
                case BuiltInType.XS_BASE64BINARY:
                    return BuiltInAtomicType.BASE64_BINARY;
                case BuiltInType.XS_HEXBINARY:
                    return BuiltInAtomicType.HEX_BINARY;
                case BuiltInType.XS_ANYURI:
                    return BuiltInAtomicType.ANY_URI;
                case BuiltInType.XS_QNAME:
                    return BuiltInAtomicType.QNAME;
                // An unlisted id falls out of the switch and, with assertions disabled, reaches
                // the final return null.
                default:
                    assert false;
            }
        } else {
            // Anything that is not atomic is cast to XQNodeType, so a non-node type here throws
            // ClassCastException. NodeKind.ROOT is the document node, hence NodeKindTest.DOCUMENT.
            assert type.isNode();
            switch (((XQNodeType) type).getNodeKind()) {
            case NodeKind.ELEMENT:
                return NodeKindTest.ELEMENT;
            case NodeKind.ROOT:
                return NodeKindTest.DOCUMENT;
            case NodeKind.ATTRIBUTE:
                return NodeKindTest.ATTRIBUTE;
            case NodeKind.TEXT:
                return NodeKindTest.TEXT;
            case NodeKind.COMMENT:
                return NodeKindTest.COMMENT;
            case NodeKind.PI:
                return NodeKindTest.PROCESSING_INSTRUCTION;
            default:
                assert false;
            }
        }
        return null;
    }

    /**
     * Parses a lexical string into an atomic value of the given type. Node and non-atomic types
     * are rejected with ME1023 before parsing. The type is then reduced to its built-in id for the
     * private switch. A null type is not accepted, because type.isAtomic() is called
     * unconditionally.
     */
    public static Item convertAtomicValue(String value, XQType type) throws XQueryException {
        if (!type.isAtomic() || type.isNode())
            throw MediatorMessage.createException("ME1023", new Object[] { type.toDisplayType() });

        return convertAtomicValue(value, type.getBuiltInAtomicTypeId());
    }

    /**
     * Each case parses value with the constructor or factory for one built-in id. String-like ids
     * 1 to 11 and 42 go to convertString, the integer family 15 to 27 goes to convertAtomicNumber,
     * and the rest parse directly. An XPathException from parsing is wrapped as ME1019 with the
     * value and the xs: type name. The two helpers raise their own codes.
     */
    private static AtomicValue convertAtomicValue(String value, int typeId) throws XQueryException {
        AtomicValue r = null;
        try {
            switch (typeId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 42:
                r = convertString(value, typeId);
                break;
            case 12:
                r = new FloatValue(value);
                break;
            case 13:
                r = new DoubleValue(value);
                break;
            case 14:
                r = DecimalValue.makeDecimalValue(value, true).asAtomic();
                break;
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
                r = convertAtomicNumber(value, typeId);
                break;
            case 28:
                r = DurationValue.makeDuration(value).asAtomic();
                break;
            case 29:
                // The yearMonthDuration text is parsed as a general duration first and then
                // converted to the subtype with validation on, so the result carries the subtype
                // annotation. Id 30 below does the same for dayTimeDuration.
                r = ((DurationValue) DurationValue.makeDuration(value).asAtomic()).convertPrimitive(BuiltInAtomicType.YEAR_MONTH_DURATION, true, null)
                        .asAtomic();
                break;
            case 30:
                r = ((DurationValue) DurationValue.makeDuration(value).asAtomic()).convertPrimitive(BuiltInAtomicType.DAY_TIME_DURATION, true, null)
                        .asAtomic();
                break;
            case 31:
                r = DateTimeValue.makeDateTimeValue(value).asAtomic();
                break;
            case 32:
                r = DateValue.makeDateValue(value).asAtomic();
                break;
            case 33:
                r = TimeValue.makeTimeValue(value).asAtomic();
                break;
            case 34:
                r = GYearMonthValue.makeGYearMonthValue(value).asAtomic();
                break;
            case 35:
                r = GYearValue.makeGYearValue(value).asAtomic();
                break;
            case 36:
                r = GMonthDayValue.makeGMonthDayValue(value).asAtomic();
                break;
            case 37:
                r = GDayValue.makeGDayValue(value).asAtomic();
                break;
            case 38:
                r = GMonthValue.makeGMonthValue(value).asAtomic();
                break;
            case 39:
                r = BooleanValue.fromString(value).asAtomic();
                break;
            case 40:
                r = new Base64BinaryValue(value);
                break;
            case 41:
                r = new HexBinaryValue(value);
                break;
            case 43:
                // QName.valueOf reads the "{namespace}local" form and always yields an empty
                // prefix. For example "{ns}a" gives namespace ns and local part a, while a plain
                // "a" has no namespace. convertQName then checks the name and builds the value.
                QName q = QName.valueOf(value);
                r = convertQName(q);
                break;
            // Ids outside 1 to 43 are reported as ME1019, the same code used for a parse failure.
            default:
                throw MediatorMessage.createException("ME1019", new Object[] { value, BuiltInType.asString(typeId, "xs", "xs") });
            }
        } catch (XPathException e1) {
            throw MediatorMessage.createException("ME1019", new Object[] { value, BuiltInType.asString(typeId, "xs", "xs") }, e1);
        }
        return r;
    }

    /**
     * Parses value as an xs:integer first, then narrows it to the subtype for typeId. The parse
     * can yield either an Int64Value or a BigIntegerValue, which is why there are two instanceof
     * branches. For example, "300" with id 21 parses to Int64Value 300, and narrowing it to BYTE
     * is where the range is enforced.
     */
    private static AtomicValue convertAtomicNumber(String value, int typeId) throws XQueryException {
        AtomicValue numericValue = null;
        BuiltInAtomicType biat = null;
        try {
            numericValue = IntegerValue.stringToInteger(value).asAtomic();
        } catch (ValidationException e1) {
            // Unparsable text is reported as ME1020, the range error code, rather than ME1019. The
            // ValidationException is not attached as a cause.
            throw MediatorMessage.createException("ME1020", new String[] { value, BuiltInType.asString(typeId, "xs", "xs") });
        }
        switch (typeId) {
        case 15:
            // result is already an integer
            return numericValue;
        case 16:
            biat = BuiltInAtomicType.NON_POSITIVE_INTEGER;
            break;
        case 17:
            biat = BuiltInAtomicType.NEGATIVE_INTEGER;
            break;
        case 18:
            biat = BuiltInAtomicType.LONG;
            break;
        case 19:
            biat = BuiltInAtomicType.INT;
            break;
        case 20:
            biat = BuiltInAtomicType.SHORT;
            break;
        case 21:
            biat = BuiltInAtomicType.BYTE;
            break;
        case 22:
            biat = BuiltInAtomicType.NON_NEGATIVE_INTEGER;
            break;
        case 23:
            biat = BuiltInAtomicType.UNSIGNED_LONG;
            break;
        case 24:
            biat = BuiltInAtomicType.UNSIGNED_INT;
            break;
        case 25:
            biat = BuiltInAtomicType.UNSIGNED_SHORT;
            break;
        case 26:
            biat = BuiltInAtomicType.UNSIGNED_BYTE;
            break;
        case 27:
            biat = BuiltInAtomicType.POSITIVE_INTEGER;
            break;
        default:
            // Only ids 15 to 27 are valid here. convertAtomicValue dispatches only those ids, so
            // it never reaches this branch.
            throw new XQueryException();
        }
        try {
            // Narrowing runs with validation enabled. The Java-number converters instead pass
            // false to the Int64Value constructor and do their own range checks first. A
            // ValidationException from either branch becomes ME1020.
            if (numericValue instanceof Int64Value)
                numericValue = ((Int64Value) numericValue).convertPrimitive(biat, true, (XPathContext) null).asAtomic();
            else if (numericValue instanceof BigIntegerValue)
                numericValue = ((BigIntegerValue) numericValue).convertPrimitive(biat, true, (XPathContext) null).asAtomic();
        } catch (ValidationException e2) {
            throw MediatorMessage.createException("ME1020", new String[] { value, BuiltInType.asString(typeId, "xs", "xs") });
        }
        return numericValue;
    }

    /**
     * A Java byte array defaults to hexBinary (id 41) when no type is requested. An explicit
     * hexBinary or base64Binary type passes its own id, and any other type raises ME1017 through
     * exceptionFailedToMap.
     */
    public static Item convertByteArray(byte[] value, XQType type) throws XQueryException {
        if (type == null)
            return convertByteArray(value, 41);
        if (type.isXsHexBinary() || type.isXsBase64Binary())
            return convertByteArray(value, type.getBuiltInAtomicTypeId());
        throw exceptionFailedToMap(byte[].class, type);
    }

    /**
     * Id 40 wraps the bytes as Base64BinaryValue and id 41 as HexBinaryValue. Any other id raises
     * a bare XQueryException with no message code.
     */
    private static Item convertByteArray(byte[] value, int typeId) throws XQueryException {
        AtomicValue r = null;
        switch (typeId) {
        case 40:
            r = new Base64BinaryValue(value);
            break;
        case 41:
            r = new HexBinaryValue(value);
            break;
        default:
            throw new XQueryException();
        }
        return r;
    }

    /**
     * A Java boolean maps only to xs:boolean. Both a null type and xs:boolean return the shared
     * BooleanValue.get instance for true or false.
     */
    public static Item convertBoolean(boolean value, XQType type) throws XQueryException {
        if (type == null)
            return convertBoolean(value);

        if (type.isXsBoolean())
            return convertBoolean(value);

        throw exceptionFailedToMap(Boolean.class, type);
    }

    private static Item convertBoolean(boolean value) throws XQueryException {
        return BooleanValue.get(value);
    }

    /**
     * A Java byte defaults to xs:byte (id 21). Any type passing isXsDecimal forwards its own id,
     * so the byte can become a decimal, an integer or a narrower integer type, with the range
     * enforced by checkRange inside convertLong. For example, -1 requested as id 26 fails because
     * that range is 0 to 255.
     */
    public static Item convertByte(byte value, XQType type) throws XQueryException {
        if (type == null)
            return convertLong((long) value, 21, "java.lang.Byte");

        if (type.isXsDecimal())
            return convertLong((long) value, type.getBuiltInAtomicTypeId(), "java.lang.Byte");

        throw exceptionFailedToMap(Byte.class, type);
    }

    /**
     * Doubles convert only to xs:double, and no narrowing to float or decimal is attempted.
     */
    public static Item convertDouble(double value, XQType type) throws XQueryException {
        if (type == null)
            return convertDouble(value);

        if (type.isXsDouble())
            return convertDouble(value);

        throw exceptionFailedToMap(Double.class, type);
    }

    private static Item convertDouble(double value) throws XQueryException {
        return new DoubleValue(value);
    }

    /**
     * Floats convert only to xs:float. A float requested as xs:double raises ME1017 instead of
     * being widened.
     */
    public static Item convertFloat(float value, XQType type) throws XQueryException {
        if (type == null)
            return convertFloat(value);

        if (type.isXsFloat()) {
            return convertFloat(value);
        }

        throw exceptionFailedToMap(Float.class, type);
    }

    private static Item convertFloat(float value) throws XQueryException {
        return new FloatValue(value);
    }

    /**
     * A Java int defaults to xs:int (id 19). As in convertByte, any decimal-family type forwards
     * its id to the range-checked convertLong. For example, 70000 requested as id 20 fails because
     * it exceeds 32767.
     */
    public static Item convertInt(int value, XQType type) throws XQueryException {
        if (type == null)
            return convertLong((long) value, 19, "java.lang.Integer");

        if (type.isXsDecimal()) {
            return convertLong((long) value, type.getBuiltInAtomicTypeId(), "java.lang.Integer");
        }

        throw exceptionFailedToMap(Integer.class, type);
    }

    /**
     * A Java long defaults to xs:long (id 18), and checkRange accepts every long for that id.
     * Narrower ids are range-checked. Id 23 is built through BigIntegerValue and accepts 0 through
     * Long.MAX_VALUE.
     */
    public static Item convertLong(long value, XQType type) throws XQueryException {
        if (type == null)
            return convertLong(value, 18, "java.lang.Long");

        if (type.isXsDecimal()) {
            return convertLong(value, type.getBuiltInAtomicTypeId(), "java.lang.Long");
        }

        throw exceptionFailedToMap(Long.class, type);
    }

    /**
     * Turns a parsed literal expression into a value. An Expr holding a sequence becomes a
     * SequenceExtent of converted literals, and a single Literal becomes one atomic value. Every
     * member of the sequence must itself be a Literal, or the cast inside the loop throws
     * ClassCastException, so nested sequences are not flattened.
     */
    public static Value convertLiteral(Expression a) {
        assert a != null;
        switch (a.getExpressionKind()) {
        // sequence expression of literals
        case Expression.EXPR: {
            Expr expr = (Expr) a;
            ExpressionList el = expr.getSequence();
            // An empty sequence such as () returns the shared EmptySequence instance rather than a
            // zero-length SequenceExtent.
            if (el.isEmpty())
                return EmptySequence.getInstance();

            Item[] values = new Item[el.size()];
            int i = 0;
            // The array is sized from el but filled from a fresh iterator over the same sequence.
            // i advances with the iterator, so the nth literal lands at index n.
            for (ExpressionIterator it = expr.getSequence().iterator(); it.hasNext(); ++i)
                values[i] = convertLiteral((Literal) it.next());
            return new SequenceExtent(values);
        }
        // single literal
        case Expression.LITERAL:
            return convertLiteral((Literal) a);
        // Any other expression kind trips the assert, and with assertions off the method returns
        // null.
        default:
            assert false;
        }
        return null;
    }

    /**
     * Maps the literal's syntactic kind to a built-in id and reuses the lexical parser. Decimal
     * maps to 14, double to 13, integer to 15 and string to 2, which the parser's switch turns
     * into DecimalValue, DoubleValue, an integer and StringValue. For example, literal 42 maps to
     * id 15, and convertAtomicNumber returns the parsed integer unchanged.
     */
    public static AtomicValue convertLiteral(Literal a) {
        assert a != null;
        String value = a.getCharacters();
        int type = -1;
        switch (a.getType()) {
        case Literal.DECIMAL:
            type = 14;
            break;
        case Literal.DOUBLE:
            type = 13;
            break;
        case Literal.INTEGER:
            type = 15;
            break;
        case Literal.STRING:
            type = 2;
            break;
        default:
            assert false;
        }
        // An unknown literal kind leaves type at -1, which the parser rejects as ME1019. Any
        // XQueryException here only trips the assert, and with assertions off the method returns
        // null.
        try {
            return convertAtomicValue(value, type);
        } catch (XQueryException e) {
            assert false;
        }
        return null;
    }

    /**
     * Builds an integer-family item from a long once checkRange has confirmed that the value fits
     * typeId. This is why each Int64Value below is constructed with validation turned off.
     */
    private static Item convertLong(long value, int typeId, String type) throws XQueryException {
        Item item = null;
        // Range checking runs before the switch, so an out-of-range value fails with ME1020 before
        // any item is made. An id outside 14 to 27 throws a bare XQueryException from checkRange
        // before the switch's own default is reached.
        checkRange(value, typeId);
        try {
            switch (typeId) {
            case 14:
                item = new DecimalValue(value);
                break;
            case 15:
                item = new Int64Value(value);
                break;
            case 16:
                item = new Int64Value(value, BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                break;
            case 17:
                item = new Int64Value(value, BuiltInAtomicType.NEGATIVE_INTEGER, false);
                break;
            case 18:
                item = new Int64Value(value, BuiltInAtomicType.LONG, false);
                break;
            case 19:
                item = new Int64Value(value, BuiltInAtomicType.INT, false);
                break;
            case 20:
                item = new Int64Value(value, BuiltInAtomicType.SHORT, false);
                break;
            case 21:
                item = new Int64Value(value, BuiltInAtomicType.BYTE, false);
                break;
            case 22:
                item = new Int64Value(value, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                break;
            case 23:
                // Unsigned long is held as a BigIntegerValue and relabelled with convertToSubType.
                // checkRange has already limited the long to 0 through Long.MAX_VALUE, and the
                // returned failure is examined only by the assert.
                item = new BigIntegerValue(value);
                ValidationFailure error = ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
                assert error == null;
                break;
            case 24:
                item = new Int64Value(value, BuiltInAtomicType.UNSIGNED_INT, false);
                break;
            case 25:
                item = new Int64Value(value, BuiltInAtomicType.UNSIGNED_SHORT, false);
                break;
            case 26:
                item = new Int64Value(value, BuiltInAtomicType.UNSIGNED_BYTE, false);
                break;
            case 27:
                item = new Int64Value(value, BuiltInAtomicType.POSITIVE_INTEGER, false);
                break;
            default:
                throw new XQueryException();
            }
        } catch (XPathException e) {
            assert false : "Range checking is already done, so this should not happen.";
            throw MediatorMessage.createException("ME1020", new String[] { String.valueOf(value), BuiltInType.asString(typeId, "xs", "xs") }, e);
        }
        return item;
    }

    /**
     * A Java short defaults to xs:short (id 20) and otherwise follows the same decimal-family path
     * as convertByte and convertInt. For example, -5 requested as id 25 fails because unsigned
     * short starts at 0.
     */
    public static Item convertShort(short value, XQType type) throws XQueryException {
        if (type == null)
            return convertLong((long) value, 20, "java.lang.Short");

        if (type.isXsDecimal()) {
            return convertLong((long) value, type.getBuiltInAtomicTypeId(), "java.lang.Short");
        }

        throw exceptionFailedToMap(Short.class, type);
    }

    /**
     * A String maps to xs:string by default. An explicit type must pass the string, anyURI or
     * untypedAtomic test, and the private overload then decides by the exact id.
     */
    public static Item convertString(String value, XQType type) throws XQueryException {
        if (type == null)
            return convertString(value, 2);

        if (type.isXsString() || type.isXsAnyURI() || type.isXdtUntypedAtomic())
            return convertString(value, type.getBuiltInAtomicTypeId());

        throw exceptionFailedToMap(String.class, type);
    }

    /**
     * Id 1 makes an untypedAtomic value and id 2 a plain string, both without validation. Id 42
     * validates the text as anyURI, and ids 3 to 11 build restricted string subtypes through
     * makeRestrictedString with Name10Checker. Validation failures give ME1019, and any other id
     * gives ME1017.
     */
    private static AtomicValue convertString(String value, int typeId) throws XQueryException {
        AtomicValue item = null;
        switch (typeId) {
        case 1:
            return new UntypedAtomicValue(value);
        case 2:
            return StringValue.makeStringValue(value);
        case 42:
            try {
                return StringValue.convertStringToBuiltInType(value, BuiltInAtomicType.ANY_URI, Name10Checker.getInstance()).asAtomic();
            } catch (ValidationException mse) {
                throw MediatorMessage.createException("ME1019", new String[] { value, BuiltInType.asString(typeId, "xs", "xs") }, mse);
            }
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            try {
                item = StringValue.makeRestrictedString(value, BuiltInType.ellefen2saxonatomictype(typeId), Name10Checker.getInstance()).asAtomic();
            } catch (ValidationException e) {
                throw MediatorMessage.createException("ME1019", new String[] { value, BuiltInType.asString(typeId, "xs", "xs") }, e);
            }
            break;
        default:
            throw MediatorMessage.createException("ME1017", new String[] { "java.lang.String", BuiltInType.asString(typeId, "xs", "xs") });
        }
        return item;
    }

    /**
     * The target is chosen from the calendar's own schema type, read by reflection through
     * getXMLSchemaType. Each local name maps to exactly one id, and a requested type must match
     * it, so a date-valued calendar requested as xs:dateTime raises ME1017. A calendar whose
     * fields match no schema type makes getXMLSchemaType throw, which reflectGetMethod reports as
     * ME1026.
     */
    public static Item convertXMLGregorianCalendar(Object value, XQType type) throws XQueryException {
        String sqName = ((QName) reflectGetMethod(value, "getXMLSchemaType")).getLocalPart();
        if (sqName.equals("dateTime")) {
            if (type == null || type.isXsDateTime())
                return convertXMLGregorianCalendar(value, 31);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:dateTime", type);
        }
        if (sqName.equals("date")) {
            if (type == null || type.isXsDate())
                return convertXMLGregorianCalendar(value, 32);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:date", type);
        }
        if (sqName.equals("time")) {
            if (type == null || type.isXsTime())
                return convertXMLGregorianCalendar(value, 33);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:time", type);
        }
        if (sqName.equals("gDay")) {
            if (type == null || type.isXsGDay())
                return convertXMLGregorianCalendar(value, 37);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:gDay", type);
        }
        if (sqName.equals("gMonth")) {
            if (type == null || type.isXsGMonth())
                return convertXMLGregorianCalendar(value, 38);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:gMonth", type);
        }
        if (sqName.equals("gMonthDay")) {
            if (type == null || type.isXsGMonthDay())
                return convertXMLGregorianCalendar(value, 36);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:gMonthDay", type);
        }
        if (sqName.equals("gYear")) {
            if (type == null || type.isXsGYear())
                return convertXMLGregorianCalendar(value, 35);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:gYear", type);
        }
        if (sqName.equals("gYearMonth")) {
            if (type == null || type.isXsGYearMonth())
                return convertXMLGregorianCalendar(value, 34);
            throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar as xs:gYearMonth", type);
        }
        // Reached only for a local name other than the eight tested above.
        throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar", type);
    }

    /**
     * Re-parses the calendar's toString() output, which for XMLGregorianCalendar is its lexical
     * XML form, using the engine factory for typeId. Parse failures become ME1019 carrying the
     * printed text.
     */
    private static Item convertXMLGregorianCalendar(Object value, int typeId) throws XQueryException {
        Item item = null;
        String sqName = (String) reflectGetMethod(value, "toString");
        try {
            switch (typeId) {
            case 31:
                item = DateTimeValue.makeDateTimeValue(sqName).asAtomic();
                break;
            case 32:
                item = DateValue.makeDateValue(sqName).asAtomic();
                break;
            case 33:
                item = TimeValue.makeTimeValue(sqName).asAtomic();
                break;
            case 37:
                item = GDayValue.makeGDayValue(sqName).asAtomic();
                break;
            case 38:
                item = GMonthValue.makeGMonthValue(sqName).asAtomic();
                break;
            case 36:
                item = GMonthDayValue.makeGMonthDayValue(sqName).asAtomic();
                break;
            case 35:
                item = GYearValue.makeGYearValue(sqName).asAtomic();
                break;
            case 34:
                item = GYearMonthValue.makeGYearMonthValue(sqName).asAtomic();
                break;
            default:
                throw new XQueryException();
            }
        } catch (final XPathException e1) {
            throw MediatorMessage.createException("ME1019", new String[] { sqName, BuiltInType.asString(typeId, "xs", "xs") }, e1);
        }
        return item;
    }

    /**
     * Reads the six integer fields of a javax.xml.datatype.Duration by reflection and names its
     * narrowest schema type. Method.invoke boxes each int getter result to Integer. getSeconds
     * drops any fraction, so PT0.5S counts as all zero and is named duration.
     */
    public static String getSchemaTypeFromDuration(Object value) throws XQueryException {
        Integer years = (Integer) StaticToSaxon.reflectGetMethod(value, "getYears");
        Integer months = (Integer) StaticToSaxon.reflectGetMethod(value, "getMonths");
        Integer days = (Integer) StaticToSaxon.reflectGetMethod(value, "getDays");
        Integer hours = (Integer) StaticToSaxon.reflectGetMethod(value, "getHours");
        Integer minutes = (Integer) StaticToSaxon.reflectGetMethod(value, "getMinutes");
        Integer seconds = (Integer) StaticToSaxon.reflectGetMethod(value, "getSeconds");

        // A duration is classified only by which of its six fields are nonzero. P1Y2M gives
        // yearMonthDuration, P3DT4H gives dayTimeDuration, and P1YT1S gives duration. If every
        // field is zero (PT0S) the result is duration, which any requested duration type accepts.
        boolean isYearMonth = (years.intValue() != 0 || months.intValue() != 0);
        boolean isDayTime = (days.intValue() != 0 || hours.intValue() != 0
                || minutes.intValue() != 0 || seconds.intValue() != 0);
        if (isYearMonth && isDayTime)
            return "duration";
        else if (isYearMonth)
            return "yearMonthDuration";
        else if (isDayTime)
            return "dayTimeDuration";
        return "duration";
    }

    /**
     * Classifies the duration first. An explicit type must then pass isXsDuration, and its id is
     * forwarded, so a mismatch is caught in the private overload. For example, a year-month value
     * that arrives with id 30 fails there with ME1020 rather than ME1017 here. With no type, a
     * mixed or all-zero duration becomes id 28, a day-time one id 30 and a year-month one id 29.
     */
    public static Item convertDuration(Object value, XQType type) throws XQueryException {
        String subType = getSchemaTypeFromDuration(value);
        if ("duration".equals(subType)) {
            if (type == null)
                return convertDuration(value, 28);

            if (type.isXsDuration())
                return convertDuration(value, type.getBuiltInAtomicTypeId());

            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:duration", type);
        }

        if ("dayTimeDuration".equals(subType)) {
            if (type == null)
                return convertDuration(value, 30);

            if (type.isXsDuration())
                return convertDuration(value, type.getBuiltInAtomicTypeId());

            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:dayTimeDuration", type);
        }

        if ("yearMonthDuration".equals(subType)) {
            if (type == null)
                return convertDuration(value, 29);
            if (type.isXsDuration()) {
                return convertDuration(value, type.getBuiltInAtomicTypeId());
            }
            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:yearMonthDuration", type);
        }

        // Not reached in practice, because getSchemaTypeFromDuration returns only the three names
        // tested above.
        throw exceptionFailedToMap("javax.xml.datatype.Duration", type);
    }

    /**
     * Recomputes the same year-month and day-time flags as getSchemaTypeFromDuration, then
     * re-parses the duration's toString() form. Id 28 accepts any duration, while ids 29 and 30
     * reject a value with fields of the other kind as ME1020 before parsing. For example, P2M with
     * id 29 sets only isYearMonth, passes the guard, and is parsed and then converted to
     * yearMonthDuration.
     */
    private static Item convertDuration(Object value, int typeId) throws XQueryException {
        Item item = null;
        Integer years = (Integer) reflectGetMethod(value, "getYears");
        Integer months = (Integer) reflectGetMethod(value, "getMonths");
        Integer days = (Integer) reflectGetMethod(value, "getDays");
        Integer hours = (Integer) reflectGetMethod(value, "getHours");
        Integer minutes = (Integer) reflectGetMethod(value, "getMinutes");
        Integer seconds = (Integer) reflectGetMethod(value, "getSeconds");

        boolean isYearMonth = (years.intValue() != 0 || months.intValue() != 0);
        boolean isDayTime = (days.intValue() != 0 || hours.intValue() != 0
                || minutes.intValue() != 0 || seconds.intValue() != 0);
        boolean isDuration = isYearMonth && isDayTime;

        String sqName = (String) reflectGetMethod(value, "toString");
        try {
            switch (typeId) {
            case 28:
                item = DurationValue.makeDuration(sqName).asAtomic();
                break;
            case 30:
                if (isYearMonth || isDuration)
                    throw MediatorMessage.createException("ME1020", new String[] { sqName, BuiltInType.asString(typeId, "xs", "xs") });
                // Parsed as xs:duration first: DatatypeFactory.newDuration(long) writes zero years
                // and months (P0Y0M1DT...), which the xs:dayTimeDuration syntax does not allow.
                item = DurationValue.makeDuration(sqName).asAtomic().convert(BuiltInAtomicType.DAY_TIME_DURATION, null);
                break;
            case 29:
                if (isDayTime || isDuration)
                    throw MediatorMessage.createException("ME1020", new String[] { sqName, BuiltInType.asString(typeId, "xs", "xs") });
                // As for id 30, the text is parsed as a general duration before conversion, so the
                // subtype's stricter syntax is not applied to the printed text.
                item = DurationValue.makeDuration(sqName).asAtomic().convert(BuiltInAtomicType.YEAR_MONTH_DURATION, null);
                break;
            default:
                throw new XQueryException();
            }
        } catch (final XPathException e1) {
            throw MediatorMessage.createException("ME1019", new String[] { sqName, BuiltInType.asString(typeId, "xs", "xs") }, e1);
        }
        return item;
    }

    /**
     * Converts a BigInteger to a decimal-family id. Decimal and integer take the value unchecked,
     * since neither is bounded. Every other id calls checkRange first, then builds an Int64Value
     * for types that fit a long, or a BigIntegerValue relabelled by convertToSubType for the rest.
     * For example, 2^64 with id 23 exceeds MAX_ULONG_AS_BIGINT and fails with ME1020 before any
     * item is made.
     */
    private static Item convertBigInteger(BigInteger value, int typeId) throws XQueryException {
        Item item = null;
        try {
            switch (typeId) {
            case 14:
                item = new DecimalValue(new BigDecimal(value));
                break;
            case 15:
                item = new BigIntegerValue(value);
                break;
            case 16:
                checkRange(value, typeId);
                item = new BigIntegerValue(value);
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                break;
            case 17:
                checkRange(value, typeId);
                item = new BigIntegerValue(value);
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
                break;
            case 18:
                checkRange(value, typeId);
                // longValue() is exact here because checkRange has already confirmed that the
                // value lies within the long range for this id.
                item = new Int64Value(value.longValue(), BuiltInAtomicType.LONG, false);
                break;
            case 19:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.INT, false);
                break;
            case 20:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.SHORT, false);
                break;
            case 21:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.BYTE, false);
                break;
            case 22:
                checkRange(value, typeId);
                item = new BigIntegerValue(value);
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                break;
            case 23:
                checkRange(value, typeId);
                item = new BigIntegerValue(value);
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
                break;
            case 24:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_INT, false);
                break;
            case 25:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_SHORT, false);
                break;
            case 26:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_BYTE, false);
                break;
            case 27:
                checkRange(value, typeId);
                item = new BigIntegerValue(value);
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
                break;
            default:
                throw new XQueryException();
            }
        } catch (XPathException e) {
            // An XPathException from the engine constructors becomes ME1019. Range failures have
            // already surfaced as ME1020 from checkRange.
            throw MediatorMessage.createException("ME1019", new String[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") }, e);
        }
        return item;
    }

    /**
     * A BigInteger defaults to xs:integer (id 15), keeping arbitrary precision. An explicit type
     * must pass isXsDecimal, so for example xs:double is refused with ME1017.
     */
    public static Item convertBigInteger(BigInteger value, XQType xqt)
            throws XQueryException {
        if (xqt == null) {
            return convertBigInteger(value, 15);
        } else {
            if (xqt.isXsDecimal()) {
                return convertBigInteger(value, xqt.getBuiltInAtomicTypeId());
            } else {
                throw exceptionFailedToMap(BigInteger.class, xqt);
            }
        }
    }

    /**
     * Same shape as convertBigInteger, except that every integer id first passes
     * checkRange(BigDecimal), which requires scale 0 before toBigInteger() is taken. Only id 14
     * keeps fractional digits. For example, 12.5 as xs:integer fails with ME1020, while 12.5 as
     * xs:decimal is kept unchanged.
     */
    private static Item convertBigDecimal(BigDecimal value, int typeId) throws XQueryException {
        Item item = null;
        try {
            switch (typeId) {
            case 14:
                item = new DecimalValue(value);
                break;
            case 15:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                break;
            case 16:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                break;
            case 17:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
                break;
            case 18:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.LONG, false);
                break;
            case 19:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.INT, false);
                break;
            case 20:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.SHORT, false);
                break;
            case 21:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.BYTE, false);
                break;
            case 22:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                break;
            case 23:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
                break;
            case 24:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_INT, false);
                break;
            case 25:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_SHORT, false);
                break;
            case 26:
                checkRange(value, typeId);
                item = new Int64Value(value.longValue(), BuiltInAtomicType.UNSIGNED_BYTE, false);
                break;
            case 27:
                checkRange(value, typeId);
                item = new BigIntegerValue(value.toBigInteger());
                ((BigIntegerValue)item).convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
                break;
            default:
                throw new XQueryException();
            }
        } catch (XPathException e) {
            throw MediatorMessage.createException("ME1019", new String[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") }, e);
        }
        return item;
    }

    /**
     * A BigDecimal defaults to xs:decimal (id 14) and is never rounded. An integer-family type
     * succeeds only when the value has scale 0.
     */
    public static Item convertBigDecimal(BigDecimal value, XQType xqt)
            throws XQueryException {
        if (xqt == null) {
            return convertBigDecimal(value, 14);
        } else {
            if (xqt.isXsDecimal()) {
                return convertBigDecimal(value, xqt.getBuiltInAtomicTypeId());
            } else {
                throw exceptionFailedToMap(BigDecimal.class, xqt);
            }
        }
    }

    /**
     * Parses the document at systemID with the given SAX parser and streams its events through a
     * ReceivingContentHandler into a Builder from the factory's Controller, returning the built
     * root. Both the content handler and the lexical handler are registered, so comments and CDATA
     * boundaries reach the builder along with elements and text.
     */
    public static Item convertDocument(ObjectModelFactory factory, XMLReader parser, String systemID) throws XQueryException {
        Controller controller = factory.getController();
        Builder builder = controller.makeBuilder();
        PipelineConfiguration config = controller.makePipelineConfiguration();
        ReceivingContentHandler receiver = new ReceivingContentHandler();
        // The configuration and downstream builder are attached before the parser is wired, so the
        // first event already has a destination.
        receiver.setPipelineConfiguration(config);
        receiver.setReceiver(builder);
        try {
            parser.setContentHandler(receiver);
            // Uses the standard SAX lexical-handler property. A parser that does not recognise it
            // throws SAXNotRecognizedException, which is a SAXException and ends as ME1021 like
            // any parse error.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", receiver);
            parser.parse(systemID);
        } catch (IOException e1) {
            throw MediatorMessage.createException("ME1021", e1);
        } catch (SAXException e1) {
            throw MediatorMessage.createException("ME1021", e1);
        }

        // Each call makes a fresh builder, so the returned root belongs to a tree built only by
        // this call.
        return builder.getCurrentRoot();
    }

    /**
     * Builds a document node from a JAXP Source after checking that the requested type is a
     * document type. DOM sources skip parsing and convert their node directly. StAX sources are
     * read through a pull pipeline, and any other Source is pushed into a fresh builder by Sender.
     * Parse errors from either pipeline become an XML-parse XQueryException naming the source's
     * system id.
     */
    public static Item convertDocument(ObjectModelFactory factory, final Source src, XQType type) throws XQueryException {
        assert src != null;
        assert type != null;

        validateTypeForDocument(type);

        if (src instanceof DOMSource) {
            // convertDOMNode also accepts element and fragment nodes, so a DOMSource wrapping an
            // element is converted even though a document type was required.
            return convertDOMNode(factory, ((DOMSource) src).getNode());
        } else if (DDXQCustomURIResolver.isStAXSource(src)) {
            // The stream reader is taken from the StAX source, wrapped in a StaxBridge provider
            // and a PullSource, and sent into a fresh builder. A failure to obtain the reader is
            // rethrown as a plain XQueryException carrying the cause.
            XMLStreamReader xmlreader = null;
            try {
                xmlreader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(src);
            } catch (TransformerException e1) {
                throw new XQueryException(e1);
            }
            Controller controller = factory.getController();
            Builder builder = controller.makeBuilder();
            PipelineConfiguration config = controller.makePipelineConfiguration();
            StaxBridge provider = new StaxBridge();
            provider.setXMLStreamReader(xmlreader);

            PullSource pSource = new PullSource(provider);
            try {
                new Sender(config).send(pSource, builder);
            } catch (XPathException e1) {
                throw MediatorMessage.createXMLParseXQueryException(e1, src.getSystemId());
            }
            return builder.getCurrentRoot();
        }
        else {
            Controller controller = factory.getController();
            Builder builder = controller.makeBuilder();
            PipelineConfiguration config = controller.makePipelineConfiguration();
            try {
                new Sender(config).send(src, builder);
            } catch (XPathException e1) {
                throw MediatorMessage.createXMLParseXQueryException(e1, src.getSystemId());
            }
            return builder.getCurrentRoot();
        }
    }
    
    /**
     * Shared guard for document conversions. Any type that does not pass isDocument raises ME1021,
     * the same code convertDocument uses for SAX parse failures.
     */
    public static void validateTypeForDocument(XQType type) throws XQueryException {
        if (!type.isDocument())
            throw MediatorMessage.createException("ME1021");
    }

    /**
     * Checks a DOM node against a requested type without converting it, and a null type accepts
     * any node. CDATA sections are held to the text test like ordinary text, and document
     * fragments to the document test, matching how convertDOMNode builds them. Other DOM kinds,
     * such as entity references, raise ME1003, but only when a type was given.
     */
    public static void conversionRuleForNode(Node node, XQType type) throws XQueryException {
        if (null != type) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (!type.isElement())
                        throw exceptionFailedToMap(Element.class, type);
                    break;

                case Node.ATTRIBUTE_NODE:
                    if (!type.isAttribute())
                        throw exceptionFailedToMap(Attr.class, type);
                    break;

                case Node.TEXT_NODE:
                    if (!type.isText())
                        throw exceptionFailedToMap(Text.class, type);
                    break;

                case Node.COMMENT_NODE:
                    if (!type.isComment())
                        throw exceptionFailedToMap(Comment.class, type);
                    break;

                case Node.CDATA_SECTION_NODE:
                    if (!type.isText())
                        throw exceptionFailedToMap(CDATASection.class, type);
                    break;

                case Node.PROCESSING_INSTRUCTION_NODE:
                    if (!type.isPI())
                        throw exceptionFailedToMap(ProcessingInstruction.class, type);
                    break;

                case Node.DOCUMENT_NODE:
                    if (!type.isDocument())
                        throw exceptionFailedToMap(Document.class, type);
                    break;

                case Node.DOCUMENT_FRAGMENT_NODE:
                    if (!type.isDocument())
                        throw exceptionFailedToMap(DocumentFragment.class, type);
                    break;

                default:
                    throw MediatorMessage.createException("ME1003");
            }
        }
    }

    /**
     * Delegates to a stream-to-engine converter created by the factory and returns its result as a
     * single item.
     */
    public static Item convertXQueryStream(ObjectModelFactory factory, XQueryStreamReader reader) throws XQueryException {
        return factory.createXQueryStreamReaderToSaxon().process(reader).asItem();
    }
    
    /**
     * The node is validated against xqt first, so a mismatch raises ME1017 before any conversion
     * work. A null xqt skips the check.
     */
    public static Item convertDOMNode(ObjectModelFactory factory, Node node, XQType xqt) throws XQueryException {
        conversionRuleForNode(node, xqt);
        return convertDOMNode(factory, node);
    }

    /**
     * Element, document and fragment nodes are handed to the factory's DOM conversion. Attribute,
     * text, CDATA, comment and processing-instruction nodes are rebuilt as standalone Orphan nodes
     * with no parent, copying only their name and string value. Any other DOM kind raises ME1003.
     */
    public static Item convertDOMNode(ObjectModelFactory factory, Node node) throws XQueryException {
        Item item = null;
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                item = factory.convertNodeToItem(node);
                break;
            case Node.ATTRIBUTE_NODE:
                Attr attr = (Attr) node;

                Orphan orphan = factory.makeOrphan();
                
                orphan.setNodeKind(Type.ATTRIBUTE);
                // untyped atomic type annotation
                orphan.setTypeAnnotation(631);

                // A missing prefix or namespace becomes an empty string. A DOM Level 1 attribute,
                // created without namespace support, has a null local name, so its qualified name
                // from getName() is used instead.
                String prefix = attr.getPrefix();
                if (null == prefix) prefix = "";

                String uri = attr.getNamespaceURI();
                if (null == uri) uri = "";

                String localName = attr.getLocalName();
                if (null == localName) localName = attr.getName();

                //we need to allocate the fingerprint
                int nameCode = factory.allocate(prefix, uri, localName);
                
                // The code returned by factory.allocate names the orphan. For example, an
                // attribute p:id in namespace ns is registered as prefix p, uri ns and local name
                // id.
                orphan.setNameCode(nameCode);
                
                orphan.setStringValue(attr.getValue());

                item = orphan;
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // Text and CDATA share one branch through CharacterData. Both become a text orphan
                // holding getData(), so the CDATA markup itself is not kept.
                CharacterData text = (CharacterData) node;

                orphan = factory.makeOrphan();

                orphan.setNodeKind(Type.TEXT);
                orphan.setStringValue(text.getData());
                item = orphan;
                break;
            case Node.COMMENT_NODE:
                Comment comment = (Comment) node;

                orphan = factory.makeOrphan();

                orphan.setNodeKind(Type.COMMENT);
                orphan.setStringValue(comment.getData());

                item = orphan;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction) node;

                orphan = factory.makeOrphan();
                // The processing instruction's target becomes its name, with no prefix or
                // namespace, and its data becomes the string value.
                orphan.setNodeKind(Type.PROCESSING_INSTRUCTION);
                //we need to allocate the fingerprint
                nameCode = factory.allocate("", "", pi.getTarget());
                orphan.setNameCode(nameCode);

                orphan.setStringValue(pi.getData());

                item = orphan;
                break;
            default:
                throw MediatorMessage.createException("ME1003");
        }
        return item;
    }

    /**
     * Used by convertObject. A QName maps only to xs:QName, and a null type is also accepted.
     */
    private static Item convertQName(QName value, XQType type) throws XQueryException {
        if (type == null || type.isXsQName())
            return convertQName(value);

        throw exceptionFailedToMap(QName.class, type);
    }

    /**
     * Builds a QNameValue from the prefix, namespace and local part, checking the name with
     * Name10Checker. A rejected name becomes ME1019 labelled xs:QName.
     */
    private static AtomicValue convertQName(QName value) throws XQueryException {
        try {
            return new QNameValue(value.getPrefix(), value.getNamespaceURI(), value.getLocalPart(), BuiltInAtomicType.QNAME, Name10Checker.getInstance());
        } catch (XPathException e) {
            throw MediatorMessage.createException("ME1019", new String[] { value.toString(), "xs:QName" }, e);
        }
    }
    
    /**
     * Builds an atomic value from a Java object that must already match the built-in id in type;
     * it does no range checks of its own, and the wrong Java class throws ClassCastException.
     * Signed integer ids expect the same-sized wrapper, while unsigned ids take the next wider
     * one: Long for 24, Integer for 25 and Short for 26. Unbounded integer ids expect BigInteger.
     * Duration and calendar ids return null, and an id outside 1 to 43 trips the assert and
     * returns null.
     */
    public static AtomicValue convertObjectXQJ020(Object value, int type) throws XQueryException {
        switch (type) {
        case 1:
            return new UntypedAtomicValue((String)value);
        case 2:
            return new StringValue((String)value);
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            return StringValue.makeRestrictedString((String)value, BuiltInType.ellefen2saxonatomictype(type), Name10Checker.getInstance()).asAtomic();
        case 12:
            return new FloatValue(((Float)value).floatValue());
        case 13:
            return new DoubleValue(((Double)value).doubleValue());
        case 14:
            return new DecimalValue((BigDecimal)value);
        case 15:
            return new BigIntegerValue((BigInteger)value);
        case 16:
            BigIntegerValue biv1 = new BigIntegerValue((BigInteger)value);
            biv1.convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
            return biv1;
        case 17:
            BigIntegerValue biv2 = new BigIntegerValue((BigInteger)value);
            biv2.convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
            return biv2;
        case 18:
            return new Int64Value(((Long)value).longValue(), BuiltInAtomicType.LONG, false);
        case 19:
            return new Int64Value(((Integer)value).longValue(), BuiltInAtomicType.INT, false);
        case 20:
            return new Int64Value(((Short)value).longValue(), BuiltInAtomicType.SHORT, false);
        case 21:
            return new Int64Value(((Byte)value).longValue(), BuiltInAtomicType.BYTE, false);
        case 22:
            BigIntegerValue biv3 = new BigIntegerValue((BigInteger)value);
            biv3.convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
            return biv3;
        case 23:
            BigIntegerValue biv4 = new BigIntegerValue((BigInteger)value);
            biv4.convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
            return biv4;
        case 24:
            return new Int64Value(((Long)value).longValue(), BuiltInAtomicType.UNSIGNED_INT, false);
        case 25:
            return new Int64Value(((Integer)value).longValue(), BuiltInAtomicType.UNSIGNED_SHORT, false);
        case 26:
            return new Int64Value(((Short)value).longValue(), BuiltInAtomicType.UNSIGNED_BYTE, false);
        case 27:
            BigIntegerValue biv5 = new BigIntegerValue((BigInteger)value);
            biv5.convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
            return biv5;
        case 28:
        case 29:
        case 30:
            return null; //impossible to go from java or f+o
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            return null; //impossible to go from java or f+o
        case 39:
            return BooleanValue.get(((Boolean)value).booleanValue());
        case 40:
            return new Base64BinaryValue((byte[])value);
        case 41:
            return new HexBinaryValue((byte[])value);
        case 42:
            return new AnyURIValue(((URI)value).toString());
        case 43:
            return new QNameValue(((QName)value).getPrefix(), 
                                  ((QName)value).getNamespaceURI(), 
                                  ((QName)value).getLocalPart());
        }
        assert false;
        return null;
    }

    /**
     * Dispatches on the runtime class of value to the typed converters and passes xqt through, so
     * each converter picks its default or checks compatibility. Order matters where DOM interfaces
     * overlap. CDATASection extends Text, so a CDATA node takes the Text branch and is then
     * handled by its real node type inside convertDOMNode.
     */
    public static Item convertObject(ObjectModelFactory factory, Object value, XQType xqt) throws XQueryException {
        if (value instanceof Boolean)
            return convertBoolean(((Boolean) value).booleanValue(), xqt);

        if (value instanceof Byte)
            return convertByte(((Byte) value).byteValue(), xqt);

        if (value instanceof Float)
            return convertFloat(((Float) value).floatValue(), xqt);

        if (value instanceof Double)
            return convertDouble(((Double) value).doubleValue(), xqt);

        if (value instanceof Integer)
            return convertInt(((Integer) value).intValue(), xqt);

        if (value instanceof Long)
            return convertLong(((Long) value).longValue(), xqt);

        if (value instanceof Short)
            return convertShort(((Short) value).shortValue(), xqt);

        if (value instanceof String)
            return convertString((String) value, xqt);

        if (value instanceof BigDecimal)
            return convertBigDecimal((BigDecimal) value, xqt);

        if (value instanceof BigInteger)
            return convertBigInteger((BigInteger) value, xqt);

        if (value instanceof byte[])
            return convertByteArray((byte[]) value, xqt);

        if (value instanceof QName)
            return convertQName((QName) value, xqt);

        if (value instanceof Document)
            return convertDOMNode(factory, ((Document) value), xqt);

        if (value instanceof Element)
            return convertDOMNode(factory, ((Element) value), xqt);

        if (value instanceof Attr)
            return convertDOMNode(factory, ((Attr) value), xqt);

        if (value instanceof Comment)
            return convertDOMNode(factory, ((Comment) value), xqt);

        if (value instanceof ProcessingInstruction)
            return convertDOMNode(factory, ((ProcessingInstruction) value), xqt);

        if (value instanceof Text)
            return convertDOMNode(factory, ((Text) value), xqt);

        if (value instanceof DocumentFragment)
            return convertDOMNode(factory, ((DocumentFragment) value), xqt);

        // value must not be null: null passes no instanceof test and fails here on getClass().
        // Any subclass of Duration or XMLGregorianCalendar is accepted, at any depth: on Java 17
        // DatatypeFactory.newDurationDayTime/newDurationYearMonth return subclasses of DurationImpl.
        Class base = value.getClass().getSuperclass();
        if (null != base) {
            if (value instanceof javax.xml.datatype.Duration)
                return convertDuration(value, xqt);
            
            if (value instanceof javax.xml.datatype.XMLGregorianCalendar)
                return convertXMLGregorianCalendar(value, xqt);
        }
        
        // Any other class, for example java.net.URI, Character or a DOM node of another kind,
        // raises ME1018 naming the class.
        throw MediatorMessage.createException("ME1018", value.getClass().toString());
    }

    /**
     * Reports the class by its fully qualified name, such as java.lang.Integer.
     */
    private static XQueryException exceptionFailedToMap(Class src, XQType xqt) {
        return exceptionFailedToMap(src.getName(), xqt);
    }

    /**
     * Builds ME1017 naming the Java source and the requested type's display form. An xdt prefix is
     * rewritten to xs, so xdt:untypedAtomic is shown as xs:untypedAtomic.
     */
    private static XQueryException exceptionFailedToMap(String src, XQType xqt) {
        String dest = xqt.toDisplayType().toString();
        if (null != dest && dest.startsWith("xdt"))
            dest = "xs" + dest.substring(3);
        return MediatorMessage.createException("ME1017", new String[] { src, dest });
    }

    /**
     * Invokes a no-argument method, looked up on the superclass of the object.
     * 
     * @param o
     *            the target object
     * @param method
     *            the method name
     * @return the result of the invocation
     * @throws XQueryException
     *             if the method cannot be found or invoked
     */
    public static Object reflectGetMethod(Object o, String method) throws XQueryException {
        try {
            // The method is looked up on the nearest javax.xml.datatype superclass (Duration or
            // XMLGregorianCalendar), not on the JDK's implementation classes, whose package is not
            // exported. Method.invoke still dispatches virtually, so "toString" runs the object's
            // own override. If no such superclass exists, getSuperclass() ends in null, and the
            // resulting NullPointerException lands in the last catch as ME1026.
            Class c = o.getClass().getSuperclass();
            while (!c.getName().startsWith("javax.xml.datatype."))
                c = c.getSuperclass();
            return c.getMethod(method, (Class[]) null).invoke(
                    o, (Object[]) null);
        } catch (NoSuchMethodException e) {
            // A missing or inaccessible getter is reported as ME1024. An exception thrown by the
            // getter itself is unwrapped and reported as ME1026, and so is any other failure.
            throw MediatorMessage.createException("ME1024", e);
        } catch (IllegalAccessException e) {
            throw MediatorMessage.createException("ME1024", e);
        } catch (InvocationTargetException e1) {
            throw MediatorMessage.createException("ME1026", e1.getTargetException());
        } catch (final Exception e1) {
            throw MediatorMessage.createException("ME1026", e1);
        }
    }

    /**
     * Accepts only a BigDecimal whose scale is zero, then checks the integer part against typeId.
     * The test uses scale, not value. So 5.0 (scale 1) is rejected although it is integral, and
     * 1E+2 (scale -2) is rejected too, while a plainly written 100 has scale 0 and passes.
     */
    static void checkRange(BigDecimal value, int typeId) throws XQueryException {
        // Check digits after the decimal point
        if (0 != value.scale())
            throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });

        checkRange(value.toBigInteger(), typeId);
    }

    /**
     * Range rules for BigInteger values. Decimal and integer are unbounded. Id 16 allows at most
     * 0, 17 only below 0, 22 at least 0 and 27 only above 0, and unsigned long allows 0 through
     * 2^64−1. Ids whose range fits a long are first checked against the long range and then passed
     * to the long overload for their exact bounds. For example, 300 with id 21 fits a long, then
     * fails the -128 to 127 test with ME1020.
     */
    static void checkRange(BigInteger value, int typeId) throws XQueryException {
        switch (typeId) {
        case 15:
        case 14:
            break;
        case 16:
            if (0 < value.compareTo(ZERO_AS_BIGINT))
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            break;
        case 17:
            if (0 <= value.compareTo(ZERO_AS_BIGINT))
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            break;
        case 18:
        case 19:
        case 20:
        case 21:
        case 24:
        case 25:
        case 26:
            // The long-range test must come first. longValue() on a larger value keeps only its
            // low 64 bits, so 2^64 + 5 would otherwise be checked as 5.
            if ((0 < value.compareTo(MAX_LONG_AS_BIGINT)) || (0 > value.compareTo(MIN_LONG_AS_BIGINT))) {
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            }
            checkRange(value.longValue(), typeId);
            break;
        case 22:
            if (0 > value.compareTo(ZERO_AS_BIGINT))
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            break;
        case 23:
            if ((0 < value.compareTo(MAX_ULONG_AS_BIGINT)) || (0 > value.compareTo(ZERO_AS_BIGINT)))
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            break;
        case 27:
            if (0 >= value.compareTo(ZERO_AS_BIGINT))
                throw MediatorMessage.createException("ME1020", new Object[] { value.toString(), BuiltInType.asString(typeId, "xs", "xs") });
            break;
        default:
            // Any id outside 14 to 27 raises a bare XQueryException with no message code.
            throw new XQueryException();
        }
    }

    /**
     * Holds the [min, max] bounds for a long value in one table. Ids 14, 15 and 18 accept every
     * long and return early. The other ids set both ends and share the single test at the end. For
     * example, id 24 allows 0 to 4294967295, so -1 and 4294967296 both raise ME1020, while
     * 4294967295 passes.
     */
    static void checkRange(long value, int typeId) throws XQueryException {
        long min;
        long max;
        switch (typeId) {
        case 14:
        case 15:
        case 18:
            return;
        case 16:
            min = MIN_NOLIMIT_AS_LONG;
            max = 0;
            break;
        case 17:
            min = MIN_NOLIMIT_AS_LONG;
            max = -1;
            break;
        case 19:
            min = MIN_INT_AS_LONG;
            max = MAX_INT_AS_LONG;
            break;
        case 20:
            min = MIN_SHORT_AS_LONG;
            max = MAX_SHORT_AS_LONG;
            break;
        case 21:
            min = MIN_BYTE_AS_LONG;
            max = MAX_BYTE_AS_LONG;
            break;
        // Non-negative integer and unsigned long can exceed a long, so for a long value only the
        // lower bound 0 can fail, and the upper end is Long.MAX_VALUE.
        case 22:
        case 23:
            min = 0;
            max = MAX_NOLIMIT_AS_LONG;
            break;
        case 24:
            min = 0;
            max = MAX_UINT_AS_LONG;
            break;
        case 25:
            min = 0;
            max = MAX_USHORT_AS_LONG;
            break;
        case 26:
            min = 0;
            max = MAX_UBYTE_AS_LONG;
            break;
        // The lower bound for positive integer is 1, so 0 fails with ME1020.
        case 27:
            min = 1;
            max = MAX_NOLIMIT_AS_LONG;
            break;
        default:
            throw new XQueryException();
        }
        if (min > value || max < value)
            throw MediatorMessage.createException("ME1020", new Object[] { String.valueOf(value), BuiltInType.asString(typeId, "xs", "xs") });
    }

}
