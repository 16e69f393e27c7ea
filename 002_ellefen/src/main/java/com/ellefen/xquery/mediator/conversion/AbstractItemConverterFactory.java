/*
 * Converts values produced by an XQuery engine into Java objects, starting from either an engine
 * Item or an XQueryStreamReader placed before the value. A factory returns shared, stateless
 * converter singletons, and each converter has one convert method for each input form. The Item
 * path and the stream path check ranges and types the same way, and both raise MediatorMessage
 * exceptions that carry the offending value's string form. The object converter maps built-in
 * atomic types to Java or JAXP datatype objects; it reaches DatatypeFactory by reflection, with
 * the methods looked up once when its singleton is built. Nodes are read through a stream reader
 * and parsed by XQueryStreamReaderToDOMNode, using a wrapper that replays the event already read.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.DateValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.DurationValue;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.GDayValue;
import com.ellefen.xquery.saxon.value.GMonthDayValue;
import com.ellefen.xquery.saxon.value.GMonthValue;
import com.ellefen.xquery.saxon.value.GYearMonthValue;
import com.ellefen.xquery.saxon.value.GYearValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.NotationValue;
import com.ellefen.xquery.saxon.value.NumericValue;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.TimeValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.DelegateXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;
import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Implements the ConverterFactory getters by returning the singleton held by each nested
 * converter, so repeated calls hand out the same object.
 */
public abstract class AbstractItemConverterFactory implements ConverterFactory
{
    public Converter getIntegerConverter()
    {
        // Sharing one instance across callers works because the converter has no instance fields;
        // its only fields are the static bounds and the instance itself.
        return XQJItem2IntegerConverter.getInstance();
    }

    public Converter getAtomicValueConverter()
    {
        // The converter behind this getter returns the string form of an atomic value, not an
        // engine value object.
        return XQJItem2AtomicValueConverter.getInstance();
    }

    public Converter getLongConverter()
    {
        return XQJItem2LongConverter.getInstance();
    }

    public Converter getStringConverter()
    {
        return XQJItem2StringConverter.getInstance();
    }

    public Converter getXQueryStreamReaderConverter()
    {
        // Item input is wrapped in a new stream reader, while stream input is handed back as it
        // is.
        return XQJItem2XQueryStreamReaderConverter.getInstance();
    }

    public Converter getItemConverter()
    {
        // Item input is returned unchanged, and stream input is rebuilt into an engine Item.
        return XQJItem2ItemConverter.getInstance();
    }

    // ---------------------------------------------------
    // Start of converters
    // ---------------------------------------------------

    private static class XQJItem2IntegerConverter implements Converter
    {
        /**
         * The bounds are held as BigDecimal so that BigIntegerValue and DecimalValue inputs of any
         * size can be range-checked with compareTo before narrowing; intValue alone would silently
         * keep only the low-order bits.
         */
        private static BigDecimal MININT_AS_DECIMAL = new BigDecimal(Integer.MIN_VALUE);
        private static BigDecimal MAXINT_AS_DECIMAL = new BigDecimal(Integer.MAX_VALUE);

        /**
         * Created during class initialization and returned by getInstance; one object serves every
         * caller.
         */
        private static Converter instance = new XQJItem2IntegerConverter();

        public static Converter getInstance()
        {
            return instance;
        }

        /**
         * Accepts only three engine numeric value classes and returns an Integer. Any other Item
         * raises ME1001, naming the item's type and "int". Values that are out of range or not
         * integral raise ME1005 with the value's string form.
         */
        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // Integer
            if (item instanceof Int64Value)
            {
                long aLong = ((Int64Value) item).longValue();
                // The check is done on the long first because the cast below keeps only the low 32
                // bits: 3000000000 exceeds 2147483647 and would otherwise come out negative.
                if (aLong >= Integer.MIN_VALUE && aLong <= Integer.MAX_VALUE)
                    return new Integer((int) ((Int64Value) item).longValue());
                throw MediatorMessage.createException("ME1005", new Object[]{((Int64Value) item).getStringValue()});
            }

            // BigInteger
            if (item instanceof BigIntegerValue)
            {
                // asDecimal lets a value of any size be compared against the decimal bounds; for
                // example, 2147483648 compares above MAXINT_AS_DECIMAL and raises ME1005.
                BigDecimal decimal = ((BigIntegerValue) item).asDecimal();
                if (decimal.compareTo(MININT_AS_DECIMAL) >= 0 && decimal.compareTo(MAXINT_AS_DECIMAL) <= 0)
                    return new Integer(decimal.intValue());
                throw MediatorMessage.createException("ME1005", new Object[]{((BigIntegerValue) item).getStringValue()});
            }

            //Decimal
            if (item instanceof DecimalValue)
            {
                BigDecimal decimal = ((DecimalValue) item).getDecimalValue();
                // A decimal with a fraction is rejected rather than truncated, so only values that
                // Utils.isBigDecimalIntegral accepts go on to the range check.
                if (!Utils.isBigDecimalIntegral(decimal))
                    throw MediatorMessage.createException("ME1005", new Object[]{((DecimalValue) item).getStringValue()});

                if (decimal.compareTo(MININT_AS_DECIMAL) >= 0 && decimal.compareTo(MAXINT_AS_DECIMAL) <= 0)
                    return new Integer(decimal.intValue());
                throw MediatorMessage.createException("ME1005", new Object[]{((DecimalValue) item).getStringValue()});
            }

            // Reached for any item that is not one of the three numeric classes, including nodes
            // and strings.
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "int"});
        }


        /**
         * Reads exactly one event from the reader, and reads the atomic type code and object only
         * when that event is 11. Each case casts getObject to the Java class for its type code,
         * such as BigDecimal for XS_DECIMAL and Long for XS_INTEGER. Any other type code or event
         * raises ME1001.
         */
        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // See if it was a BigDecimal version first
            if (xqsr.next() == 11)
            {
                switch (xqsr.getObjectAtomicType())
                {
                    case BuiltInType.XS_DECIMAL:
                    {
                        BigDecimal decimal = (BigDecimal) xqsr.getObject();
                        if (!Utils.isBigDecimalIntegral(decimal))
                            throw MediatorMessage.createException("ME1005", new Object[]{decimal.toString()});

                        if (decimal.compareTo(MININT_AS_DECIMAL) >= 0 && decimal.compareTo(MAXINT_AS_DECIMAL) <= 0)
                            return new Integer(decimal.intValue());
                        throw MediatorMessage.createException("ME1005", new Object[]{decimal.toString()});
                    }

                    // Integer and long both arrive as a Long, so they share one range check; a
                    // value such as 5000000000 raises ME1005.
                    case BuiltInType.XS_INTEGER:
                    case BuiltInType.XS_LONG:
                    {
                        Long value = (Long) xqsr.getObject();
                        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                            return new Integer(value.intValue());
                        throw MediatorMessage.createException("ME1005", new Object[]{value.toString()});
                    }

                    // Returned without a cast or a range check: for this type code the reader's
                    // object is passed straight to the caller.
                    case BuiltInType.XS_INT:
                        return xqsr.getObject();

                    // Short and byte values always fit in an int, so they are widened without a
                    // range check.
                    case BuiltInType.XS_SHORT:
                    {
                        Short value = (Short) xqsr.getObject();
                        return new Integer(value.intValue());
                    }

                    case BuiltInType.XS_BYTE:
                    {
                        Byte value = (Byte) xqsr.getObject();
                        return new Integer(value.intValue());
                    }

                    default:
                        // Fall through to exception code
                        break;
                }
            }

            // Utils.getTypeAsString describes the reader's current state, which the next() call
            // above has already advanced.
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "int"});
        }

    }

    // ----------------------------------------------------------

    private static class XQJItem2LongConverter implements Converter
    {
        /**
         * Same bounds pattern as the int converter, sized to long, for BigInteger and decimal
         * inputs that may exceed 64 bits.
         */
        private static BigDecimal MINLONG_AS_DECIMAL = new BigDecimal(Long.MIN_VALUE);
        private static BigDecimal MAXLONG_AS_DECIMAL = new BigDecimal(Long.MAX_VALUE);

        private static Converter instance = new XQJItem2LongConverter();

        public static Converter getInstance()
        {
            return instance;
        }

        /**
         * Mirrors the int converter but returns a Long, and uses ME1006 instead of ME1005 for
         * input that is out of range or has a fraction. An Int64Value needs no check because its
         * long always fits.
         */
        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // Integer
            if (item instanceof Int64Value)
                return new Long(((Int64Value) item).longValue());

            // BigInteger
            if (item instanceof BigIntegerValue)
            {
                // For example, 9223372036854775808 (2^63) compares above MAXLONG_AS_DECIMAL and
                // raises ME1006.
                BigDecimal decimal = ((BigIntegerValue) item).asDecimal();
                if (decimal.compareTo(MINLONG_AS_DECIMAL) >= 0 && decimal.compareTo(MAXLONG_AS_DECIMAL) <= 0)
                    return new Long(decimal.longValue());
                throw MediatorMessage.createException("ME1006", new Object[]{((BigIntegerValue) item).getStringValue()});
            }

            //Decimal
            if (item instanceof DecimalValue)
            {
                BigDecimal decimal = ((DecimalValue) item).getDecimalValue();
                if (!Utils.isBigDecimalIntegral(decimal))
                    throw MediatorMessage.createException("ME1006", new Object[]{((DecimalValue) item).getStringValue()});

                if (decimal.compareTo(MINLONG_AS_DECIMAL) >= 0 && decimal.compareTo(MAXLONG_AS_DECIMAL) <= 0)
                    return new Long(decimal.longValue());
                throw MediatorMessage.createException("ME1006", new Object[]{((DecimalValue) item).getStringValue()});
            }

            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "long"});
        }

        /**
         * Makes the same single-event read as the int variant. Integer and long objects go back
         * unchanged, and int, short and byte objects are widened; none of these needs a range
         * check.
         */
        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // See if it was a BigDecimal version first
            if (xqsr.next() == 11)
            {
                switch (xqsr.getObjectAtomicType())
                {
                    case BuiltInType.XS_DECIMAL:
                    {
                        BigDecimal decimal = (BigDecimal) xqsr.getObject();

                        if (!Utils.isBigDecimalIntegral(decimal))
                            throw MediatorMessage.createException("ME1006", new Object[]{decimal.toString()});

                        if (decimal.compareTo(MINLONG_AS_DECIMAL) >= 0 && decimal.compareTo(MAXLONG_AS_DECIMAL) <= 0)
                            return new Long(decimal.longValue());
                        throw MediatorMessage.createException("ME1006", new Object[]{decimal.toString()});
                    }

                    case BuiltInType.XS_INTEGER:
                    case BuiltInType.XS_LONG:
                        // The int converter casts the object for these two type codes to Long, so
                        // a Long is returned here unchanged.
                        return xqsr.getObject();

                    case BuiltInType.XS_INT:
                    {
                        Integer value = (Integer) xqsr.getObject();
                        // Widened through intValue; every int, short and byte value fits in a
                        // long.
                        return new Long(value.intValue());
                    }

                    case BuiltInType.XS_SHORT:
                    {
                        Short value = (Short) xqsr.getObject();
                        return new Long(value.intValue());
                    }

                    case BuiltInType.XS_BYTE:
                    {
                        Byte value = (Byte) xqsr.getObject();
                        return new Long(value.intValue());
                    }

                    default:
                        // Fall through to exception code
                        break;
                }
            }
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "long"});
        }
    }

    // ----------------------------------------------------------

    private static class XQJItem2StringConverter implements Converter
    {
        /**
         * One shared instance, as with the other converters.
         */
        private static Converter instance = new XQJItem2StringConverter();

        public static Converter getInstance()
        {
            return instance;
        }


        /**
         * Only a StringValue item is accepted; every other item raises ME1001 naming
         * "java.lang.String". The atomic value converter is the one that turns other atomics into
         * text.
         */
        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            if (item instanceof StringValue)
                return ((StringValue) item).getStringValue();

            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "java.lang.String"});
        }

        /**
         * Both the event and the type code must match: an atomic of another type, or any other
         * event, raises ME1001. The && ensures getObjectAtomicType is read only after the event
         * check passes.
         */
        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // Only an atomic value of string type is accepted
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == BuiltInType.XS_STRING)
            {
                return xqsr.getObject();
            }

            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "java.lang.String"});
        }

    }

    // ----------------------------------------------------------

    private static class XQJItem2AtomicValueConverter implements Converter
    {
        private static Converter instance = new XQJItem2AtomicValueConverter();

        public static Converter getInstance()
        {
            return instance;
        }

        /**
         * Accepts any AtomicValue and returns its string form, so a number or a date comes back as
         * its lexical text rather than as a typed Java object. Nodes and other items raise ME1001.
         */
        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            if (item instanceof AtomicValue)
                return ((AtomicValue) item).getStringValue();

            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "java.lang.String"});
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // After event 11, getText supplies the string form, matching getStringValue on the
            // Item path.
            if (xqsr.next() == 11)
                return xqsr.getText();

            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "java.lang.String"});
        }

    }

    // ----------------------------------------------------------

    private static class XQJItem2XQueryStreamReaderConverter implements Converter
    {
        private static Converter instance = new XQJItem2XQueryStreamReaderConverter();

        public static Converter getInstance()
        {
            return instance;
        }

        /**
         * A new SaxonToXQueryStreamReader is built on each call, so each caller gets its own read
         * position over the item.
         */
        public Object convert(ObjectModelFactory factory, Item xqss) throws XQueryException
        {
            return new SaxonToXQueryStreamReader(xqss);
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // No wrapping or copy is made: the caller gets back the same reader, at whatever
            // position it is already in.
            return xqsr;
        }
    }

    // ----------------------------------------------------------

    private static class XQJItem2ItemConverter implements Converter
    {
        private static Converter instance = new XQJItem2ItemConverter();

        public static Converter getInstance()
        {
            return instance;
        }

        /**
         * Item input is already in the target form.
         */
        public Object convert(ObjectModelFactory factory, Item xqss) throws XQueryException
        {
            return xqss;
        }

        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // The stream is run through a reader-to-engine processor obtained from the object
            // model factory, and Value.asItem turns the processed result into a single Item.
            return Value.asItem(factory.createXQueryStreamReaderToSaxon(false).process(xqsr));
        }
    }

    // ----------------------------------------------------------
    protected static class XQJItem2ObjectConverter implements Converter
    {
        /**
         * Built during class initialization, so the constructor's reflective DatatypeFactory
         * lookups run when the class is first used. They run again whenever a subclass is
         * constructed, because the results go into shared static fields.
         */
        private static Converter instance = new XQJItem2ObjectConverter();

        public static Converter getInstance()
        {
            return instance;
        }


        /**
         * Callable by subclasses. Loads javax.xml.datatype.DatatypeFactory by name, creates a
         * factory through its static newInstance, and caches four factory methods in static
         * fields. A missing class or method is swallowed, leaving fields null for checkForJAXP13
         * to report when a conversion needs them. Access or factory-creation failures instead
         * throw a RuntimeException with message ME1025.
         */
        protected XQJItem2ObjectConverter()
        {
            try
            {
                // methods are looked up on the public factory class: the implementation class may not be accessible
                Class factoryClass = Class.forName("javax.xml.datatype.DatatypeFactory");
                // Invoked with a null target because newInstance is static. The returned factory
                // is kept as a plain Object and passed as the target to each later Method.invoke.
                datatypeFactory = factoryClass.getMethod("newInstance", new Class[]{}).invoke(null, new Object[]{});

                methodNewXMLGregorianCalendarTime = factoryClass.
                        getMethod("newXMLGregorianCalendarTime", new Class[]{
                                Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
                        });

                methodNewXMLGregorianCalendarDate = factoryClass.
                        getMethod("newXMLGregorianCalendarDate", new Class[]{
                                Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
                        });

                methodNewXMLGregorianCalendar = factoryClass.
                        getMethod("newXMLGregorianCalendar", new Class[]{
                                Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
                        });

                // The BigInteger and BigDecimal parameter types come from the lazily cached outer
                // fields: the first ternary loads java.math.BigInteger and stores it, and the next
                // four reuse the stored Class. The signature is boolean, five BigInteger and one
                // BigDecimal, matching the seven arguments the duration helpers pass.
                methodNewDuration = factoryClass.
                        getMethod("newDuration", new Class[]{
                                Boolean.TYPE, bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass,
                                bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass,
                                bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass,
                                bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass,
                                bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass,
                                bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass
                        });
            }
            catch (NoSuchMethodException ignore)
            {
                // JAXP 1.3 not available; reported later by checkForJAXP13()
            }
            catch (IllegalArgumentException e)
            {
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"), e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"), e);
            }
            catch (InvocationTargetException e)
            {
                // Reports the exception thrown inside newInstance itself, rather than the
                // reflective wrapper around it.
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"),
                        e.getTargetException());
            }
            catch (ClassNotFoundException e)
            {
                // JAXP 1.3 not available; reported later by checkForJAXP13()
            }
        }

        /**
         * Only datatypeFactory is tested. A null value means the lookup of the class or of its
         * newInstance method failed in the constructor, and the caller gets ME1024.
         */
        private static void checkForJAXP13() throws XQueryException
        {
            if (datatypeFactory == null)
            {
                throw MediatorMessage.createException("ME1024");
            }
        }

        /**
         * Splits an engine duration into the seven arguments of DatatypeFactory.newDuration: a
         * sign flag, five BigInteger fields, and the seconds as a BigDecimal. A failure inside
         * newDuration maps to ME1028, and other reflective failures map to ME1026.
         */
        private static Object newDuration(DurationValue durationValue) throws XQueryException
        {
            checkForJAXP13();

            Boolean positive = new Boolean(durationValue.signum() > 0);
            BigInteger years = BigInteger.valueOf(durationValue.getYears());
            BigInteger months = BigInteger.valueOf(durationValue.getMonths());
            BigInteger days = BigInteger.valueOf(durationValue.getDays());
            BigInteger hours = BigInteger.valueOf(durationValue.getHours());
            BigInteger minutes = BigInteger.valueOf(durationValue.getMinutes());
            BigDecimal secondsAndMillis;
            // Seconds keep microsecond precision only when microseconds are present. For example,
            // 5 s with 250000 µs gives 5250000 at scale 6, which is 5.250000, while 5 s with 0 µs
            // gives 5 at scale 0, with no trailing zeros.
            if (durationValue.getMicroseconds() != 0)
            {
                // There are microseconds in non zero quantity
                secondsAndMillis =
                        BigDecimal.valueOf(
                                durationValue.getSeconds() * 1000000 + durationValue.getMicroseconds(), 6);
            }
            else
            {
                secondsAndMillis = BigDecimal.valueOf(durationValue.getSeconds(), 0);
            }

            try
            {
                // call method (using reflection)
                return methodNewDuration.invoke(datatypeFactory,
                        new Object[]{positive, years, months, days, hours, minutes, secondsAndMillis}
                );
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            }
            catch (Exception e)
            {
                // InvocationTargetException is caught first, so only reflective failures such as
                // IllegalAccessException or IllegalArgumentException reach this ME1026 branch.
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * Day-time variant: passes null for years and months, which JAXP treats as fields that are
         * not set. Days through seconds are filled in the same way as in newDuration, including
         * the choice of microsecond scale.
         */
        private static Object newDurationDayTime(DurationValue durationValue) throws XQueryException
        {
            checkForJAXP13();

            Boolean positive = new Boolean(durationValue.signum() > 0);
            BigInteger days = BigInteger.valueOf(durationValue.getDays());
            BigInteger hours = BigInteger.valueOf(durationValue.getHours());
            BigInteger minutes = BigInteger.valueOf(durationValue.getMinutes());
            BigDecimal secondsAndMillis;
            if (durationValue.getMicroseconds() != 0)
            {
                // There are microseconds in non zero quantity
                secondsAndMillis =
                        BigDecimal.valueOf(
                                durationValue.getSeconds() * 1000000 + durationValue.getMicroseconds(), 6);
            }
            else
            {
                secondsAndMillis = BigDecimal.valueOf(durationValue.getSeconds(), 0);
            }

            try
            {
                // call method (using reflection)
                return methodNewDuration.invoke(datatypeFactory, new Object[]{
                        positive, null, null, days, hours, minutes, secondsAndMillis
                });
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            }
            catch (Exception e)
            {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * Year-month variant: only years and months are passed, and days through seconds are null.
         */
        private static Object newDurationYearMonth(DurationValue durationValue) throws XQueryException
        {
            checkForJAXP13();

            Boolean positive = new Boolean(durationValue.signum() > 0);
            BigInteger years = BigInteger.valueOf(durationValue.getYears());
            BigInteger months = BigInteger.valueOf(durationValue.getMonths());

            try
            {
                // call method (using reflection)
                return methodNewDuration.invoke(datatypeFactory, new Object[]{
                        positive, years, months, null, null, null, null
                });
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            }
            catch (Exception e)
            {
                throw MediatorMessage.createException("ME1026", e);
            }
        }


        /**
         * The eight ints are boxed because Method.invoke takes an Object array, and reflection
         * unboxes them into the int parameters. An exception thrown by the factory maps to ME1027;
         * other reflective failures map to ME1026.
         */
        private static Object newXMLGregorianCalendar(int year,
                                                      int month,
                                                      int day,
                                                      int hour,
                                                      int minute,
                                                      int second,
                                                      int millisecond,
                                                      int timezone) throws XQueryException
        {
            checkForJAXP13();

            try
            {
                return methodNewXMLGregorianCalendar.invoke(datatypeFactory, new Object[]{
                        new Integer(year),
                        new Integer(month),
                        new Integer(day),
                        new Integer(hour),
                        new Integer(minute),
                        new Integer(second),
                        new Integer(millisecond),
                        new Integer(timezone),
                });
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            }
            catch (Exception e)
            {
                throw MediatorMessage.createException("ME1026", e);
            }
        }


        /**
         * The cast requires a DateTimeValue, and the only caller is the XS_DATE_TIME case.
         * Microseconds become milliseconds by integer division, so 123456 becomes 123 and the last
         * three digits are dropped. An undefined microsecond stays FIELD_UNDEFINED.
         */
        private static Object newXMLGregorianCalendar(AtomicValue atomicValue) throws XQueryException
        {
            DateTimeValue dateTimeValue = (DateTimeValue) atomicValue;

            int millisecond = FIELD_UNDEFINED;
            if (((DateTimeValue) atomicValue).getMicrosecond() != FIELD_UNDEFINED)
                millisecond = dateTimeValue.getMicrosecond() / 1000;

            // The engine counts the year before 1 AD as 0; XMLGregorianCalendar counts it as -1.
            return newXMLGregorianCalendar(dateTimeValue.getYear() <= 0 ? dateTimeValue.getYear() - 1 : dateTimeValue.getYear(),
                    dateTimeValue.getMonth(),
                    dateTimeValue.getDay(),
                    dateTimeValue.getHour(),
                    dateTimeValue.getMinute(),
                    dateTimeValue.getSecond(),
                    millisecond,
                    dateTimeValue.getTimezoneInMinutes());

        }


        /**
         * Date form of the factory call. The g-type helpers below also use it, passing
         * FIELD_UNDEFINED for the components their type lacks.
         */
        private static Object newXMLGregorianCalendarDate(int year,
                                                          int month,
                                                          int day,
                                                          int timezone) throws XQueryException
        {
            checkForJAXP13();

            try
            {
                return methodNewXMLGregorianCalendarDate.invoke(datatypeFactory, new Object[]{
                        new Integer(year),
                        new Integer(month),
                        new Integer(day),
                        new Integer(timezone)
                });
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            }
            catch (Exception e)
            {
                throw MediatorMessage.createException("ME1026", e);
            }
        }


        private static Object newXMLGregorianCalendarDate(AtomicValue atomicValue) throws XQueryException
        {
            DateValue date = (DateValue) atomicValue;

            // Applies the same year shift as date-times: year 0 is passed as -1 and year -44 as
            // -45, while year 5 passes through unchanged.
            return newXMLGregorianCalendarDate(date.getYear() <= 0 ? date.getYear() - 1 : date.getYear(),
                    date.getMonth(),
                    date.getDay(),
                    date.getTimezoneInMinutes());
        }


        /**
         * Only the year and timezone are defined; month and day are passed as FIELD_UNDEFINED.
         */
        private static Object newXMLGregorianCalendarGYear(GYearValue value) throws XQueryException
        {
            return newXMLGregorianCalendarDate(value.getYear() <= 0 ? value.getYear() - 1 : value.getYear(),
                    FIELD_UNDEFINED,
                    FIELD_UNDEFINED, value.getTimezoneInMinutes());
        }


        /**
         * Year and month are defined and the day is undefined; the year is shifted like the other
         * year-bearing helpers.
         */
        private static Object newXMLGregorianCalendarGYearMonth(GYearMonthValue value) throws XQueryException
        {
            return newXMLGregorianCalendarDate(value.getYear() <= 0 ? value.getYear() - 1 : value.getYear(),
                    value.getMonth(),
                    FIELD_UNDEFINED,
                    value.getTimezoneInMinutes());
        }


        /**
         * A gMonth has no year, so no shift is needed; only the month and timezone are set.
         */
        private static Object newXMLGregorianCalendarGMonth(GMonthValue value) throws XQueryException
        {
            return newXMLGregorianCalendarDate(FIELD_UNDEFINED,
                    value.getMonth(),
                    FIELD_UNDEFINED,
                    value.getTimezoneInMinutes());
        }


        /**
         * Month and day are set, and the year is left undefined.
         */
        private static Object newXMLGregorianCalendarGMonthDay(GMonthDayValue value) throws XQueryException
        {
            return newXMLGregorianCalendarDate(FIELD_UNDEFINED,
                    value.getMonth(),
                    value.getDay(),
                    value.getTimezoneInMinutes());
        }

        /**
         * Only the day and timezone are set.
         */
        private static Object newXMLGregorianCalendarGDay(GDayValue value) throws XQueryException
        {
            return newXMLGregorianCalendarDate(FIELD_UNDEFINED,
                    FIELD_UNDEFINED,
                    value.getDay(),
                    value.getTimezoneInMinutes());
        }


        /**
         * Time form with five arguments. Like the other helpers, it boxes the ints for invoke,
         * maps a factory exception to ME1027, and maps other reflective failures to ME1026.
         */
        private static Object newXMLGregorianCalendarTime(int hour,
                                                          int minute,
                                                          int second,
                                                          int millisecond,
                                                          int timezone) throws XQueryException
        {
            checkForJAXP13();

            try
            {
                return methodNewXMLGregorianCalendarTime.invoke(datatypeFactory, new Object[]{
                        new Integer(hour),
                        new Integer(minute),
                        new Integer(second),
                        new Integer(millisecond),
                        new Integer(timezone),
                });
            }
            catch (InvocationTargetException e)
            {
                // The method threw an exception
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            }
            catch (Exception e)
            {
                throw MediatorMessage.createException("ME1026", e);
            }
        }


        /**
         * Reads the time fields and microseconds through toDateTime. As with date-times, 123456
         * microseconds become 123 milliseconds.
         */
        private static Object newXMLGregorianCalendarTime(AtomicValue atomicValue) throws XQueryException
        {
            TimeValue timeValue = (TimeValue) atomicValue;
            DateTimeValue dateTimeValue = timeValue.toDateTime();

            int millisecond = FIELD_UNDEFINED;
            if (dateTimeValue.getMicrosecond() != FIELD_UNDEFINED)
                millisecond = dateTimeValue.getMicrosecond() / 1000;

            return newXMLGregorianCalendarTime(dateTimeValue.getHour(),
                    dateTimeValue.getMinute(),
                    dateTimeValue.getSecond(),
                    millisecond,
                    dateTimeValue.getTimezoneInMinutes());
        }


        /**
         * For an atomic value, dispatches on the fingerprint of its primitive type and builds the
         * matching object: a String, Boolean, BigDecimal, Float, Double, binary value, QName,
         * boxed integer, or a JAXP Duration or XMLGregorianCalendar. A node is turned into a
         * stream reader and passed to the stream overload. Any other item raises ME1001 naming
         * "java.lang.Object".
         */
        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            if (item instanceof AtomicValue)
            {
                AtomicValue value = (AtomicValue) item;
                // Utils.th supplies the type hierarchy used both to find the item type here and to
                // compare integer subtypes below.
                ItemType itemType = value.getItemType(Utils.th);

                // Primitive type fingerprints
                switch (itemType.getPrimitiveType())
                {
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return ((UntypedAtomicValue) value).getStringValue();
                    case StandardNames.XS_STRING:
                        return ((StringValue) value).getStringValue();

                    case StandardNames.XS_BOOLEAN:
                        // Returns the shared Boolean constants rather than new Boolean objects.
                        if (((BooleanValue) value).getBooleanValue())
                            return Boolean.TRUE;
                        return Boolean.FALSE;

                    case StandardNames.XS_DECIMAL:
                        return StaticFromSaxon.convert2BigDecimal(value);

                    case StandardNames.XS_FLOAT:
                        return new Float(((FloatValue) value).getFloatValue());

                    case StandardNames.XS_DOUBLE:
                        return new Double(((DoubleValue) value).getDoubleValue());

                    case StandardNames.XS_DURATION:
                        return newDuration((DurationValue) value);
                    case StandardNames.XS_DATE_TIME:
                        return newXMLGregorianCalendar(value);
                    case StandardNames.XS_TIME:
                        return newXMLGregorianCalendarTime(value);
                    case StandardNames.XS_DATE:
                        return newXMLGregorianCalendarDate(value);
                    // Each g-type is cast to its own value class and routed to a helper that
                    // leaves its absent fields as FIELD_UNDEFINED.
                    case StandardNames.XS_G_YEAR_MONTH:
                        return newXMLGregorianCalendarGYearMonth((GYearMonthValue) value);
                    case StandardNames.XS_G_YEAR:
                        return newXMLGregorianCalendarGYear((GYearValue) value);
                    case StandardNames.XS_G_MONTH_DAY:
                        return newXMLGregorianCalendarGMonthDay((GMonthDayValue) value);
                    case StandardNames.XS_G_DAY:
                        return newXMLGregorianCalendarGDay((GDayValue) value);
                    case StandardNames.XS_G_MONTH:
                        return newXMLGregorianCalendarGMonth((GMonthValue) value);

                    case StandardNames.XS_HEX_BINARY:
                        return ((HexBinaryValue) value).getBinaryValue();

                    case StandardNames.XS_BASE64_BINARY:
                        return ((Base64BinaryValue) value).getBinaryValue();

                    case StandardNames.XS_ANY_URI:
                        return ((AnyURIValue) value).getStringValue();

                    // Built with the javax.xml.namespace.QName constructor that takes namespace
                    // URI, local part and prefix, so the prefix is kept along with the expanded
                    // name.
                    case StandardNames.XS_QNAME:
                        return new QName(((QNameValue) value).getNamespaceURI(),
                                ((QNameValue) value).getLocalName(),
                                ((QNameValue) value).getPrefix());

                    case StandardNames.XS_NOTATION:
                        return ((NotationValue) value).toString();

                    // All integer subtypes share this primitive fingerprint, so the exact type is
                    // found by testing relationship == 0 against each built-in subtype in turn.
                    // Types that fit a Java primitive get the smallest box that holds them, and
                    // unbounded types become BigInteger.
                    case StandardNames.XS_INTEGER:
                    {
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.INTEGER) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.BYTE) == 0)
                            return new Byte((byte) ((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.SHORT) == 0)
                            return new Short((short) ((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.INT) == 0)
                            return new Integer((int) ((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.LONG) == 0)
                            return new Long(((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.NON_POSITIVE_INTEGER) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.NEGATIVE_INTEGER) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.NON_NEGATIVE_INTEGER) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.POSITIVE_INTEGER) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.UNSIGNED_LONG) == 0)
                            return StaticFromSaxon.convert2BigInteger(value);
                        // Unsigned types are boxed one size up because their range exceeds the
                        // signed type of the same width. unsignedInt reaches 4294967295, beyond
                        // int, so it becomes a Long; unsignedShort (up to 65535) becomes an
                        // Integer, and unsignedByte (up to 255) becomes a Short. unsignedLong was
                        // sent to BigInteger above.
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.UNSIGNED_INT) == 0)
                            return new Long(((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.UNSIGNED_SHORT) == 0)
                            return new Integer((int) ((NumericValue) value).longValue());
                        if (Utils.th.relationship(itemType, BuiltInAtomicType.UNSIGNED_BYTE) == 0)
                            return new Short((short) ((NumericValue) value).longValue());

                        assert (false);
                        return null;
                    }

                    // These duration subtypes have their own fingerprints. Each keeps only its own
                    // fields and passes null for the other group.
                    case StandardNames.XS_YEAR_MONTH_DURATION:
                        return newDurationYearMonth((DurationValue) value);
                    case StandardNames.XS_DAY_TIME_DURATION:
                        return newDurationDayTime((DurationValue) value);

                    // A value of this fingerprint that wraps a Java object hands that object back
                    // unchanged.
                    case StandardNames.XS_ANY_ATOMIC_TYPE:
                    {
                        if (value instanceof ObjectValue)
                            return ((ObjectValue) value).getObject();
                        assert (false);
                        return null;
                    }
                    default:
                        assert (false);
                        return null;
                }

            }
            else if (item instanceof NodeInfo)
            {
                // Nodes are converted through a stream reader
                return convert(factory, new SaxonToXQueryStreamReader(item));
            }

            // Reached only for items that are neither an AtomicValue nor a NodeInfo.
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "java.lang.Object"});
        }


        /**
         * Reads one event. On event 11, the object and its type code go to
         * Utils.convertXQueryStreamReaderAtomicValueToXQJObject. Otherwise the reader is already
         * sitting on the event that began the value, so ReInitXQueryStreamReader replays that
         * event as its first next() before XQueryStreamReaderToDOMNode parses the rest.
         */
        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            if (xqsr.next() == 11)
                return Utils.convertXQueryStreamReaderAtomicValueToXQJObject(
                        xqsr.getObject(), xqsr.getObjectAtomicType());

            // Should be a node
            ReInitXQueryStreamReader xqsrReInit =
                    new ReInitXQueryStreamReader(xqsr);

            XQueryStreamReaderToDOMNode converter =
                    new XQueryStreamReaderToDOMNode();
            return converter.parse(xqsrReInit);
        }

        /**
         * Declared with no initializers. Static initializers run in textual order, so the
         * constructor of instance fills these fields first; an explicit "= null" here would then
         * clear what it stored.
         */
        private static Object datatypeFactory;
        private static Method methodNewDuration;
        private static Method methodNewXMLGregorianCalendarTime;
        private static Method methodNewXMLGregorianCalendarDate;
        private static Method methodNewXMLGregorianCalendar;

        /**
         * Integer.MIN_VALUE, the same value as JAXP's DatatypeConstants.FIELD_UNDEFINED, marks an
         * absent date or time component in the factory calls. As a compile-time constant, it is
         * available even during the early class initialization above.
         */
        private final static int FIELD_UNDEFINED = Integer.MIN_VALUE;

    }

    // This class provides a single-shot version of the stream reader by re-initializing the end state to
    // start state.
    static class ReInitXQueryStreamReader extends DelegateXQueryStreamReader
    {
        /**
         * The wrapped reader must already have been advanced by its owner, and its current event
         * is the one that gets replayed; in the object converter, that is the event returned by
         * the single next().
         */
        ReInitXQueryStreamReader(XQueryStreamReader xqsr)
        {
            super(xqsr);

            // We are STARTED
            // Indicate for the initial next that we
            // should simply use the current behavior of the
            // wrapped stream rather than "calling" next
            firstEvent = true;
            eventType = xqsr.getEventType();
        }


        /**
         * Example: if the wrapped reader sits on an event after one next(), the first call here
         * returns that event type without moving. The second call delegates to super._next and
         * advances the wrapped reader.
         */
        protected int _next() throws XQueryException
        {
            if (firstEvent)
            {
                // Returns the started state but then it really calls
                // next on subsequest calls.
                firstEvent = false;
                return getEventType();
            }

            return super._next();
        }


        /**
         * Also set in the constructor; field initializers run before the constructor body, so the
         * two agree.
         */
        boolean firstEvent = true;
    }

    /**
     * Class objects cached by loadClass for the reflective newDuration lookup; each stays null
     * until that lookup first needs it.
     */
    static Class bigIntegerClass;
    static Class bigDecimalClass;

    /**
     * Loads a class by name and turns the checked ClassNotFoundException into a
     * NoClassDefFoundError with the original as its cause. This lets the call sit inside the
     * newDuration lookup's expression without a try block.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
