/*
 * Adds a java.util.Calendar converter for date and time results on top of the 1.0 converters it
 * inherits. getInstance hands out one shared factory, and getCalendarConverter hands out one
 * shared stateless converter. That converter accepts a CalendarValue item, or a stream positioned
 * before an xs:dateTime, xs:date or xs:time value, and reports ME1001 with the found type for
 * anything else.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.value.CalendarValue;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.Date;
import java.util.GregorianCalendar;
import com.ellefen.xml.schema.BuiltInType;

/**
 * The converters used by the XQJ 0.2 API: those of the XQJ 1.0 API, and a converter of
 * xs:date, xs:time and xs:dateTime values to java.util.Calendar.
 */
public class ItemConverter4XQJ020Factory extends ItemConverterFactory
{
    /**
     * Created once when the class loads; the protected constructor means only subclasses and this
     * package can make more.
     */
    private static ConverterFactory instance = new ItemConverter4XQJ020Factory();

    protected ItemConverter4XQJ020Factory()
    {
    }

    public static ConverterFactory getInstance()
    {
        return instance;
    }

    /**
     * ConverterFactory declares no calendar method, so callers need a reference typed as this
     * class to reach it.
     */
    public Converter getCalendarConverter()
    {
        return XQJItem2CalendarConverter.instance;
    }

    private static class XQJItem2CalendarConverter implements Converter
    {
        static Converter instance = new XQJItem2CalendarConverter();

        public Object convert(ObjectModelFactory factory, Item item) throws XQueryException
        {
            // The item path takes the calendar straight from CalendarValue; an item of any other
            // class gives ME1001.
            if (item instanceof CalendarValue)
                return ((CalendarValue) item).getCalendar();
            throw MediatorMessage.createException("ME1001",
                    new Object[]{StaticFromSaxon.getTypeAsString(item), "java.util.Calendar"});
        }

        /** Stream values of xs:dateTime (31), xs:date (32) and xs:time (33) are java.util.Date objects. */
        public Object convert(ObjectModelFactory factory, XQueryStreamReader xqsr) throws XQueryException
        {
            // next is called once per conversion, on both the success and the failure path, before
            // the error message reads the type.
            if (xqsr.next() == 11)
            {
                switch (xqsr.getObjectAtomicType())
                {
                    case BuiltInType.XS_DATETIME:
                    case BuiltInType.XS_DATE:
                    case BuiltInType.XS_TIME:
                    {
                        // new GregorianCalendar() uses the default time zone and locale, and
                        // setTime then replaces only the instant, so the result is expressed in
                        // the JVM's default zone.
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime((Date) xqsr.getObject());
                        return calendar;
                    }
                    default:
                        break;
                }
            }
            throw MediatorMessage.createException("ME1001",
                    new Object[]{Utils.getTypeAsString(xqsr), "java.util.Calendar"});
        }
    }
}
