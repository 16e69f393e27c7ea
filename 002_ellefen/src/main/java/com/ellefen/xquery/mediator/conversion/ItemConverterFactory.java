/*
 * Supplies the XQJ 1.0 converters for double, float, boolean, byte and short results, each a
 * single shared stateless instance returned by its getter. Every converter has two paths: one
 * checks the class of a materialized Item, the other advances an XQueryStreamReader once and
 * requires event 11 and the expected atomic type. Byte and short share RangeCheckedConverter,
 * which widens integral input to BigDecimal, tests it against the Java type's bounds and only then
 * narrows it. Type mismatches raise ME1001 carrying the found type and the Java type name.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import com.ellefen.xml.schema.BuiltInType;

/**
 * The converters used by the XQJ 1.0 API. Each getter accepts only values of the XQuery type
 * that corresponds to the requested Java type (xs:double for double, xs:boolean for boolean, ...);
 * integer getters accept any integral xs:decimal value within the range of the Java type.
 */
public class ItemConverterFactory extends AbstractItemConverterFactory
{
    /**
     * One factory per class load; the protected constructor leaves room for subclasses such as
     * ItemConverter4XQJ020Factory.
     */
    private static ConverterFactory instance = new ItemConverterFactory();

    protected ItemConverterFactory()
    {
    }

    public static ConverterFactory getInstance()
    {
        return instance;
    }

    /**
     * Unlike the getters below, this one asks the converter class for its instance; it does not
     * read a static field.
     */
    public Converter getObjectConverter()
    {
        return XQJItem2ObjectConverter.getInstance();
    }

    public Converter getDoubleConverter()
    {
        return XQJItem2DoubleConverter.instance;
    }

    public Converter getFloatConverter()
    {
        return XQJItem2FloatConverter.instance;
    }

    public Converter getBooleanConverter()
    {
        return XQJItem2BooleanConverter.instance;
    }

    public Converter getByteConverter()
    {
        return XQJItem2ByteConverter.instance;
    }

    public Converter getShortConverter()
    {
        return XQJItem2ShortConverter.instance;
    }

    // ---------------------------------------------------
    // Start of converters
    // ---------------------------------------------------

    private static class XQJItem2DoubleConverter implements Converter
    {
        static Converter instance = new XQJItem2DoubleConverter();

        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // Only DoubleValue qualifies; an item of any other class, float included, is not
            // widened and gives ME1001.
            if (item instanceof DoubleValue)
                return new Double(((DoubleValue) item).getDoubleValue());
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "double"});
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // The && order means the atomic type is read only after next returned 11; the reader's
            // object is returned as given, with no reboxing.
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == BuiltInType.XS_DOUBLE)
                return xqsr.getObject();
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "double"});
        }
    }

    private static class XQJItem2FloatConverter implements Converter
    {
        static Converter instance = new XQJItem2FloatConverter();

        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            if (item instanceof FloatValue)
                return new Float(((FloatValue) item).getFloatValue());
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "float"});
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == BuiltInType.XS_FLOAT)
                return xqsr.getObject();
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "float"});
        }
    }

    private static class XQJItem2BooleanConverter implements Converter
    {
        static Converter instance = new XQJItem2BooleanConverter();

        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // Maps to the shared Boolean constants, so no new Boolean objects are created.
            if (item instanceof BooleanValue)
                return ((BooleanValue) item).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "boolean"});
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == BuiltInType.XS_BOOLEAN)
                return xqsr.getObject();
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "boolean"});
        }
    }

    /**
     * Integral values of xs:decimal and its subtypes, range-checked against [min, max]; a
     * fractional or out-of-range value raises rangeError, any other value ME1001.
     */
    private abstract static class RangeCheckedConverter implements Converter
    {
        /**
         * Inclusive bounds of the target Java type, held as long so the byte and short ranges go
         * through the same check.
         */
        private final long min;
        private final long max;
        /**
         * Message key raised when the value is fractional or outside [min, max]; ME1001 is kept
         * for values of the wrong type.
         */
        private final String rangeError;
        /**
         * Java type name placed in ME1001 messages.
         */
        private final String javaType;

        RangeCheckedConverter(long min, long max, String rangeError, String javaType)
        {
            this.min = min;
            this.max = max;
            this.rangeError = rangeError;
            this.javaType = javaType;
        }

        /** Boxes a value known to lie within range. */
        protected abstract Object box(long value);

        /**
         * Integrality is tested first and && short-circuits, so the bounds are compared only for
         * integral values. For the byte converter, 200 passes the integral test, fails the
         * comparison with 127 and raises ME1013 with "200"; -128 passes both and goes to box.
         * longValue is reached only inside the range, so it never loses digits.
         */
        private Object checked(BigDecimal decimal) throws XQueryException
        {
            if (Utils.isBigDecimalIntegral(decimal)
                    && decimal.compareTo(BigDecimal.valueOf(min)) >= 0
                    && decimal.compareTo(BigDecimal.valueOf(max)) <= 0)
                return box(decimal.longValue());
            throw MediatorMessage.createException(rangeError, new Object[]{decimal.toString()});
        }

        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // Each of the three integral item classes is widened to BigDecimal so that one range
            // test covers them all; items of any other class fall through to ME1001 even when
            // their value is whole.
            if (item instanceof Int64Value)
                return checked(BigDecimal.valueOf(((Int64Value) item).longValue()));
            if (item instanceof BigIntegerValue)
                return checked(((BigIntegerValue) item).asDecimal());
            if (item instanceof DecimalValue)
                return checked(((DecimalValue) item).getDecimalValue());
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), javaType});
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // Only event 11 is examined further. xs:decimal arrives as a BigDecimal and keeps any
            // fraction for the integral test, while the listed integer types are read through
            // Number.longValue. Atomic types not listed here fall through to ME1001.
            if (xqsr.next() == 11)
            {
                switch (xqsr.getObjectAtomicType())
                {
                    case BuiltInType.XS_DECIMAL:
                        return checked((BigDecimal) xqsr.getObject());
                    case BuiltInType.XS_INTEGER:
                    case BuiltInType.XS_LONG:
                    case BuiltInType.XS_INT:
                    case BuiltInType.XS_SHORT:
                    case BuiltInType.XS_BYTE:
                        return checked(BigDecimal.valueOf(((Number) xqsr.getObject()).longValue()));
                    default:
                        break;
                }
            }
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), javaType});
        }
    }

    private static class XQJItem2ByteConverter extends RangeCheckedConverter
    {
        static Converter instance = new XQJItem2ByteConverter();

        XQJItem2ByteConverter()
        {
            // Bounds -128..127, with error key ME1013.
            super(Byte.MIN_VALUE, Byte.MAX_VALUE, "ME1013", "byte");
        }

        protected Object box(long value)
        {
            // The narrowing cast cannot wrap, because checked has already held the value within
            // -128..127.
            return new Byte((byte) value);
        }
    }

    private static class XQJItem2ShortConverter extends RangeCheckedConverter
    {
        static Converter instance = new XQJItem2ShortConverter();

        XQJItem2ShortConverter()
        {
            // Bounds -32768..32767, with error key ME1014; 40000 is rejected in checked before box
            // is reached.
            super(Short.MIN_VALUE, Short.MAX_VALUE, "ME1014", "short");
        }

        protected Object box(long value)
        {
            return new Short((short) value);
        }
    }
}
