/*
 * Converts Saxon values into plain Java objects for a stream reader, and reports the type name or
 * kind code of a Saxon item. convert2XQueryStreamReaderObject picks a case from a numeric built-in
 * type kind, casts the value to the Saxon class that kind expects and unwraps it. For decimals it
 * calls convert2BigDecimal, and for integer kinds it checks against the long bounds held in
 * StaticToSaxon. getTypeAsString and getItemKind first separate atomic values from nodes, then map
 * each node kind to a name or a code.
 */
package com.ellefen.xquery.mediator.conversion;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Base64BinaryValue;
import com.ellefen.xquery.saxon.value.BigIntegerValue;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.DateValue;
import com.ellefen.xquery.saxon.value.DecimalValue;
import com.ellefen.xquery.saxon.value.DoubleValue;
import com.ellefen.xquery.saxon.value.FloatValue;
import com.ellefen.xquery.saxon.value.HexBinaryValue;
import com.ellefen.xquery.saxon.value.Int64Value;
import com.ellefen.xquery.saxon.value.ObjectValue;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.TimeValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class StaticFromSaxon {

  /**
   * Converts Saxon Value to Object according to used BuiltInType constant.
   * @return Object result
   * @throws XQueryException
   */
  public static Object convert2XQueryStreamReaderObject( Value v, int builtInTypeKind ) throws XQueryException {
    // Stays null when v is null, so a null value yields null for every kind, including unsupported
    // and unknown ones.
    Object result = null;
    if (v != null)
      switch ( builtInTypeKind ) {
        case 2 :
        case 3 :
        case 4 :
        case 5 :
        case 6 :
        case 7 :
        case 8 :
        case 9 :
        case 10 :
        case 11 :
          // Kinds 2 to 11 all arrive as StringValue and become a Java String; a value of any other
          // class fails here with ClassCastException.
          result = ((StringValue)v).getStringValue();
          break;

        case 1 :
          result = ((UntypedAtomicValue)v).getStringValue();
          break;

        case 40 :
          result = ((Base64BinaryValue)v).getBinaryValue();
          break;

        case 41 :
          result = ((HexBinaryValue)v).getBinaryValue();
          break;

        case 39 :
          result = ((BooleanValue)v).getBooleanValue();
          break;

        case 12 :
          result = new Float(((FloatValue)v).getFloatValue());
          break;

        case 13 :
          result = new Double(((DoubleValue)v).getDoubleValue());
          break;

        case 14 :
          result = convert2BigDecimal((AtomicValue)v);
          break;

        case 15 :
        case 16 :
        case 17 :
        case 18 :
        case 22 :
        case 23 :
        case 24 :
        case 25 :
        case 26 :
        case 27 :
          // If it is defined as Int64Value, just Cast it
          if (v instanceof Int64Value) {
            // An Int64Value already fits in a long, so it needs no range check.
            result = new Long(((Int64Value)v).longValue());
          }
          else {
            BigInteger bigintValue = ((BigIntegerValue)v).asBigInteger();

            // A BigIntegerValue may exceed the long range, so anything outside the bounds held in
            // StaticToSaxon raises ME1030 with the number as text.
            if (bigintValue.compareTo(StaticToSaxon.MAX_LONG_AS_BIGINT) > 0 ||
                bigintValue.compareTo(StaticToSaxon.MIN_LONG_AS_BIGINT) < 0)
              throw MediatorMessage.createException("ME1030", new Object[]{bigintValue.toString()});

            result = new Long(bigintValue.longValue());
          }
          break;
        case 19 :
          // Narrowed with a plain cast that keeps only the low-order 32 bits; kinds 20 and 21
          // likewise keep 16 and 8 bits.
          result = new Integer((int)((Int64Value)v).longValue());
          break;
        case 20 :
          result = new Short((short)(int)((Int64Value)v).longValue());
          break;
        case 21 :
          result = new Byte((byte)(int)((Int64Value)v).longValue());
          break;

        case 31 :
          {
            DateTimeValue dtValue = (DateTimeValue)v;

            // A value with a timezone is refused with ME1007, because the resulting Timestamp
            // holds no zone of its own.
            if (dtValue.hasTimezone())
              throw MediatorMessage.createException("ME1007");

            GregorianCalendar cal = new GregorianCalendar();

            cal.clear();
            // Non-lenient, so an out-of-range field makes getTime throw instead of rolling over
            // into the next month.
            cal.setLenient(false);

            int year = dtValue.getYear();

            // Turns a year at or below zero into a positive BC era year: 0 becomes 1 and -1
            // becomes 2, and the ERA is set to BC below.
            if (year <= 0)
              year = -(year - 1);

            cal.set(year,
                    dtValue.getMonth()-1,
                    dtValue.getDay(),
                    dtValue.getHour(),
                    dtValue.getMinute(),
                    dtValue.getSecond());

            if (dtValue.getYear() <= 0)
              cal.set(Calendar.ERA, GregorianCalendar.BC);

            Timestamp ts = new Timestamp(cal.getTime().getTime());
            // Overwrites the sub-second part with microseconds scaled to nanoseconds, e.g. 250
            // microseconds give 250000 ns; the calendar's milliseconds are zero because clear()
            // reset them.
            ts.setNanos(dtValue.getMicrosecond()*1000);

            result = ts;
            break;
          }

        case 32 :
          DateValue dateValue = (DateValue)v;
          if (dateValue.hasTimezone())
            throw MediatorMessage.createException("ME1007");

          GregorianCalendar cal = new GregorianCalendar();

          cal.clear();
          cal.setLenient(false);

          int year = dateValue.getYear();

          if (year <= 0)
            year = -(year - 1);

          // Calendar months are zero-based, hence the minus one; the time fields stay zero after
          // clear().
          cal.set(year,
                  dateValue.getMonth()-1,
                  dateValue.getDay());

          if (dateValue.getYear() <= 0)
            cal.set(Calendar.ERA, GregorianCalendar.BC);

          result = new Date(cal.getTime().getTime());
          break;

        case 33 :
          TimeValue timeValue = (TimeValue)v;
          if (timeValue.hasTimezone())
            throw MediatorMessage.createException("ME1007");

          DateTimeValue dtm = timeValue.toDateTime();

          GregorianCalendar calendar = new GregorianCalendar();

          calendar.clear();
          calendar.setLenient(false);
          // The date fields are fixed at 31 December 1972 (month index 11), so only the time of
          // day comes from the value.
          calendar.set(1972,
                       (11),
                       31,
                       dtm.getHour(),
                       dtm.getMinute(),
                       dtm.getSecond());
          // Microseconds are truncated to milliseconds, e.g. 123456 becomes 123.
          calendar.set(Calendar.MILLISECOND, dtm.getMicrosecond()/1000);

          result = new Time(calendar.getTime().getTime());
          break;

        case 45 :
          result = ((ObjectValue)v).getObject();
          break;

        case 28 :
        case 29 :
        case 30 :
        case 34 :
        case 35 :
        case 36 :
        case 37 :
        case 38 :
        case 42 :
        case 43 :
        case 44 :
          // These kinds are recognised but have no conversion; with assertions off they still fail
          // with a bare XQueryException.
          assert false : "Unsupported BuiltInType type : "+builtInTypeKind;
          throw new XQueryException();

        default :
          assert false : "Unknown BuiltInType type : "+builtInTypeKind;
          throw new XQueryException();
      }

    return result;
  }

  /**
   * Widens any of the three integer-capable atomic classes to BigInteger; for a DecimalValue the
   * fraction is dropped toward zero, so 3.7 gives 3 and -3.7 gives -3.
   */
  static BigInteger convert2BigInteger(AtomicValue v) {
    BigInteger intv;
    if (v instanceof Int64Value)
      intv = BigInteger.valueOf(((Int64Value)v).longValue());
    else
      if (v instanceof BigIntegerValue)
        intv = ((BigIntegerValue)v).asDecimal().unscaledValue();
      else
        intv = ((DecimalValue)v).getDecimalValue().toBigInteger();
    return intv;
  }

  static BigDecimal convert2BigDecimal(AtomicValue v) {
    BigDecimal dec;
    if (v instanceof DecimalValue) {
      // A value such as 1E+3 (unscaled 1, scale -3) comes out as 1000 with scale 0; raising the
      // scale needs no rounding, so setScale(0) cannot throw.
      dec = ((DecimalValue)v).getDecimalValue();

      // Normalize a negative scale to zero
      if (dec.scale() < 0) dec = dec.setScale(0);
    }
    else {
      // An Int64Value is widened exactly through BigDecimal.valueOf; any other class must be a
      // BigIntegerValue or the cast fails.
      if (v instanceof Int64Value)
        dec = BigDecimal.valueOf(((Int64Value)v).longValue());
      else
        dec = ((BigIntegerValue)v).asDecimal();
    }
    return dec;
  }

  /**
   * Returns Item type as string.
   * Atomic type returned as toString, other - ELEMENT, TEXT, etc.
   */
  public static String getTypeAsString(Item item) {
    if (item instanceof AtomicValue) {
      // ObjectValue is tested inside the atomic branch so that it is described by the Java class
      // of the object it wraps.
      if (item instanceof ObjectValue)
        return XQType.createJavaObjectType(((ObjectValue)item).getObject().getClass()).debugToString();

      return ((AtomicValue)item).getItemType(Utils.th).toString();
    }

    int kind;
    // Nodes and orphans both report a node kind; anything else gets -1 and falls through to the
    // default case.
    if (item instanceof NodeInfo)
      kind = ((NodeInfo)item).getNodeKind();
    else if (item instanceof Orphan) {
      kind = ((Orphan)item).getNodeKind();
    }
    else
      kind = -1;

    switch (kind) {
      case 1:
        return Utils.ELEMENT;

      case 2:
        return Utils.ATTRIBUTE;

      case 3:
        return Utils.TEXT;

      case 7:
        return Utils.PROCESSING_INSTRUCTION;

      case 8:
        return Utils.COMMENT;

      case 9:
        return Utils.DOCUMENT;

      default:
        assert false;
    }

    // Reached only for unmapped kinds, and only when assertions are disabled.
    return "unknown";
  }

  /**
   * Returns the item kind code.
   */
  public static int getItemKind(Item item) {
    // ObjectValue is tested before AtomicValue so it gets its own code 8 even if it would also
    // pass the atomic test.
    if (item instanceof ObjectValue)
      return 8;

    if (item instanceof AtomicValue)
      return 7;

    int kind;
    if (item instanceof NodeInfo)
      kind = ((NodeInfo)item).getNodeKind();
    else
      if (item instanceof Orphan)
        kind = ((Orphan)item).getNodeKind();
      else {
        assert false : "Unexpected item with class "+(item == null ? "null" : item.getClass().toString());
        kind = -1;
      }

    // Maps node kinds to item codes, e.g. kind 1, which getTypeAsString reports as ELEMENT, gives
    // 6, and kind 9 gives 1.
    switch (kind) {
      case 1:
        return 6;
      case 2:
        return 5;
      case 3:
        return 3;
      case 7:
        return 4;
      case 8:
        return 2;
      case 9:
        return 1;
      default:
        assert false : "Unsupported node kind "+kind;
    }

    // -1 marks an unmapped kind or an unexpected item when assertions are off.
    return -1;
  }

  static Class classForName(String x0)
  {
    try {
      return Class.forName(x0);
    } catch (ClassNotFoundException x1) {
      // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
      // it as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
    }
  }

  static Class staticFromSaxonClass;

}
