package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.util.FastStringBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/*Methods to ensure processing of double and float values according to what is defined in the xqueryserver.*/
public class EventChainUtil
{
    /*
     * Accepts a decimal string of the form [+-]\d+?0*.\d* and returns a standard
     * decimal string.
     */
    private static String reformatAsDecimal (String strval)
    {
        // Input must be a decimal string without a leading '+'; only "E" in upper case is treated
        // as an exponent.
        assert (strval != null);

        // An exponent at index 0 is not taken as exponent form. Any later "E" sends the text
        // through BigDecimal, so mantissa and exponent are re-rendered by bigdecimalToString.
        if (strval.indexOf("E") > 0)
        {
            BigDecimal tz3 = new BigDecimal (strval);
            return bigdecimalToString(tz3);
        }
        else
        {
            // end is the index of the last character kept; everything after it is dropped at the
            // end.
            int end = strval.length() - 1;

            // remove trailing zeroes from both the decimal appropriately
            if (end > 1 && strval.charAt(end) == '0')
            {
                // remove when there are only zeroes after the "."
                // 0.0000
                int i = strval.length() - 2;

                while (i >= 0 && strval.charAt(i) == '0') --i;

                // Zeros follow the '.', so the '.' goes too: "12.000" keeps "12". Otherwise the
                // last non-zero digit ends it: "12.500" keeps "12.5". Without any '.', the zeros
                // are integer digits and stay: "100".
                if (i >= 0 && strval.charAt(i) == '.')
                    end = i - 1;
                else if (strval.indexOf('.') >= 0)
                    end = i;
            }
            // ".000" leaves end at -1, so nothing is left but zero.
            if (end < 0)
                return "0";

            // "-.00" leaves only the sign and "-0.00" leaves "-0"; both are written as plain "0"
            // so that no "-0" is produced.
            if ((end == 0 && strval.charAt(end) == '-')
                || (end == 1 && strval.charAt(0) == '-' && strval.charAt(1) == '0'))
                return "0";

            // produce 0.0001 instead of .0001, this is known in xquery as xs:decimal
            if (end > 0 && strval.charAt(0) == '.')
            {
                // ".0001" (end 4) becomes a 6-char array: '0' followed by the 5 kept chars,
                // "0.0001".
                char[] newStr = new char[end+2];
                newStr[0] = '0';
                System.arraycopy(strval.toCharArray(), 0, newStr, 1, end+1);
                strval = new String(newStr);
                return strval;
            }

            // produce -0.001 instead of -.001, this is known in xquery as xs:decimal
            if (end > 1 && strval.charAt(0) == '-' && strval.charAt(1)=='.')
            {
                // "-.001" (end 4) becomes "-0.001": the sign and '0' first, then the 4 kept chars
                // after the sign.
                char[] newStr = new char[end+2];
                newStr[0] = '-';
                newStr[1] = '0';
                System.arraycopy(strval.toCharArray(), 1, newStr, 2, end);
                strval = new String(newStr);
                return strval;
            }

            // Cut off the trailing zeros found above; if none were found the string is returned
            // unchanged.
            if (end < strval.length()-1)
            {
                return new String (strval.toCharArray(), 0, end+1);
            }
        }

        return strval;
    }

    /** i2n: Flag used to indicate what the format of the output should be
     * 14 - xs:decimal*/
    public static String FormatString(String value, int valueType)
    {
        // A null value stays null; codes not handled below return the text unchanged.
        if (value == null)
            return null;
        switch (valueType)
        {
            case 12:  // xs:float
            case 13:  // xs:double ( < 6  normal display, >= 6 -> 1.2345E20 )
                // Float values are parsed as double here too, so both go through doubleToString.
                // Text that is not a number throws NumberFormatException, which is not caught
                // here.
                // The infinity forms INF and -INF are already in their output form.
                if (value.equals("INF") || value.equals("-INF"))
                    break;
                value = doubleToString (new Double(value));
            break;
            case 14:  // xs:decimal
                value = reformatAsDecimal (value);
            break;
            case 15:  // xs:long : remove leading zeros 003234 -> 3234
                try{
                    // Long.parseLong also drops a leading '+'. Text that is not a long or is out
                    // of its range keeps its original form.
                    value = Long.toString(Long.parseLong(value));
                } catch(NumberFormatException nfe){
                    // invalid String for a long - don't use long to convert
                }
            break;
            case 31: // xs:dateTime  : 2005-11-02T15:39:51.9000000 -> 2005-11-02T15:39:51.9  2005-11-02 15:39:51.000000 -> 2005-11-02T15:39:51
                {
                    // newValue keeps the unmodified text; it is read only for positions and
                    // digits, which the 'T' replacement does not change.
                    String newValue=value;
                    char[] ch = value.toCharArray();
                    int length = ch.length;
                    // replace space by T dateTime part which is defined as xsd:date T xsd:time
                    if(length > 10 && ch[10]== ' ')
                    {
                        ch[10]= 'T';
                    }
                    if(length > 19)
                    {
                        // Text from a space at or after index 19 is cut off before trailing zeros
                        // are examined.
                        int index = newValue.indexOf(' ', 19);
                        if(index> 0)
                            length = index;
                        // Trailing zeros of a fraction that ends the kept text go first, e.g.
                        // ".9000000" becomes ".9". A fraction of only zeros then loses its '.' as well.
                        int fracEnd = 20;
                        while(fracEnd < length && Character.isDigit(newValue.charAt(fracEnd)))
                            fracEnd++;
                        if(newValue.charAt(19) == '.' && fracEnd == length)
                        {
                            while(newValue.charAt(length-1) == '0')
                                length--;
                            if(newValue.charAt(length-1)=='.')
                            {
                                length--; // remove the . too
                            }
                        }
                    }
                    // Also covers values of 19 chars or fewer that end in ".0".
                    if(length > 10 && ch[length-2] == '.' && ch[length-1]== '0')
                    {
                        length = length -2;
                    }
                    value = new String(ch,0,length);
                }
            break;
        }
        return value;
    }
    /**
     * Returns cnt '0' characters; cnt 0 gives an empty string.
     */
    private static String zeros (int cnt)
    {
        char[] ch = new char[cnt];
        for (int i = 0; i < cnt; ++i)
            ch [i] = '0';
        return new String (ch);
    }

    /**
     * Matches plain Double/Float.toString output with at least two integer digits. Group 1 is the
     * sign and first digit, group 2 the following digits, and group 3 the trailing integer zeros.
     * Group 2 is lazy, so those zeros land in group 3. Group 4 is the fraction.
     */
    private static final Pattern nonExponentialPattern = Pattern.compile("(-?[0-9])([0-9]+?)(0*)\\.([0-9]*)");

    /*
     * Formats a double for xs:double output: values from 1.0E-6 up to 1.0E6 are
     * written without an exponent and without a trailing ".0"; other values keep
     * the exponent form produced by Double.toString.
     */
    private static String doubleToString (Double doubleObj)
    {
        double dbl = doubleObj.doubleValue();
        // Also true for -0.0, so both zeros print as "0".
        if (dbl == 0)
            return "0"; // 0E0

        if (Double.isInfinite(dbl))
            return dbl > 0 ? "INF" : "-INF";

        if (Double.isNaN(dbl))
            return "NaN";

        double dbla = Math.abs(dbl);
        String str = doubleObj.toString();

        // Within this range the result never has an exponent. Java writes values below 1.0E-3 in
        // exponent form, so those are expanded below.
        if (dbla < 1000000.0 && dbla >= 0.000001)
        {
            // no exponent is needed: it cannot be 0 but with or without mantissa
            // print it the long way
            int len = str.length();
            if (str.endsWith("E0"))
            {

                str = str.substring(0, len-2);
            }
            // Whole numbers lose ".0": "5.0" gives "5".
            if (str.endsWith(".0" /* beware: -0.0 */ ))
            {

                return str.substring(0, len-2);
            }
            else
            {
                // Convert the result of the Java double conversion format.  No rounding.

                // str is either a plain number or in exponent form such as 1.37E-4,
                // possibly with a - in front
                int loc = str.indexOf ('E');
                if (loc < 0)
                {
                    // strip trailing zeros, keeping at least one digit after the '.'
                    while (str.charAt(len - 1) == '0' && str.charAt(len - 2) != '.')
                        --len;
                    return str.substring (0, len);
                }
                else
                {
                    // The exponent may be negative: "1.37E-4" gives -4.
                    int exp = Integer.parseInt (str.substring (loc + 1));

                    // Dropping the sign makes the indices count from the first digit; loc moves
                    // with it.
                    boolean neg = str.charAt(0) == '-';
                    if (neg)
                    {
                        str = str.substring (1);
                        --loc;
                    }

                    // loc - 2 is the number of mantissa digits after the '.'. When the exponent
                    // covers them all, the result is an integer: "1.5E3" gives "1" + "5" + "00" =
                    // "1500".
                    if (exp >= loc - 2) // we're shifting right, in-place
                    {
                        String newstr;
                        if (neg)
                            newstr = "-";
                        else
                            newstr = "";

                        newstr +=
                            str.substring (0, 1)             // initial char (non-zero)
                           + str.substring (2, loc)          // rest of initial digits
                           + zeros (exp - (loc - 2));        // zero-pad out to exponent position
                        return newstr;
                    }
                    else if (exp > 0) // decimal point stays inside
                    {
                        // The point lands inside the mantissa digits: "1.2345E2" gives "123.45".
                        return (neg ? "-" : "")
                               + str.substring (0, 1)
                               + str.substring (2, 2 + exp)
                               + '.'
                               + str.substring (2 + exp, loc);  // rest of the decimals
                    }
                    else // we're shifting left, decimal point goes outside
                    {
                        // Stops at the '.' at index 1. For "1.0E-5", loc drops to 2 and no
                        // mantissa decimals remain.
                        while (str.charAt (loc - 1) == '0') // strip final 0's
                        {
                            --loc;
                        }

                        // "1.37E-4" gives "0." + "000" + "1" + "37" = "0.000137".
                        return (neg ? "-" : "")
                               + "0." + zeros (-1 - exp) // zero-pad after .
                               + str.substring (0, 1)
                               + str.substring (2, loc);  // initial decimals
                    }
                }
            }
        }
        else
        {
            // print it the short way: need mantissa, with a decimal point
            if (str.indexOf('E') < 0)
            {
                // plain number such as 1234500.0 is rewritten as 1.2345E6
                FastStringBuffer sb = new FastStringBuffer(32);
                // Only the plain forms Java uses from 1.0E6 up to 1.0E7 reach here. Values already
                // in exponent form are returned unchanged.
                Matcher matcher = nonExponentialPattern.matcher(str);
                if (matcher.matches())
                {
                    sb.append(matcher.group(1)); // optional minus sign and the first digit
                    sb.append('.');
                    sb.append(matcher.group(2));
                    // A fraction of just "0" is dropped: "1234500.0" gives "1.2345" + "E" + (4 +
                    // 2) = "1.2345E6".
                    if ("0".equals(matcher.group(4)))
                    {
                        // add powers
                        sb.append(("E")+(matcher.group(2).length()+matcher.group(3).length()));
                    }
                    else
                    {
                        // Otherwise all digits are kept: "1234567.8" gives "1.2345678E6".
                        sb.append(matcher.group(3));
                        sb.append(matcher.group(4));
                        // add powers
                        sb.append(("E")+(matcher.group(2).length()+matcher.group(3).length()));
                    }
                    return sb.toString();
                }
                // With assertions disabled, a non-matching string is returned as produced by
                // toString.
                assert(false);  // this should not happen!
            }
        }
        return str;
    }
    /**
     * Same rules as doubleToString, applied to the Float.toString output.
     */
    private static String floatToString (Float floatObj)
    {



        float flt = floatObj.floatValue();

        if (flt == 0)
            return "0"; // 0E0

        if (Float.isInfinite (flt))
            return flt > 0 ? "INF" : "-INF";

        if (Float.isNaN (flt))
            return "NaN";

        float flta = Math.abs (flt);
        String str = floatObj.toString();

        if (flta < 1000000.0 && flta >= 0.000001)
        {
            // no exponent is needed: it cannot be 0 but with or without mantissa
            // print it the long way
            int len = str.length ();
            if (str.endsWith ("E0"))
            {
                str = str.substring (0, len - 2);
            }
            if (str.endsWith (".0" /* beware: -0.0 */))
            {
                return str.substring (0, len - 2);
            }
            else
            {
                // Convert the result of the Java float conversion format.  No rounding.

                // str is either a plain number or in exponent form such as 1.37E-4,
                // possibly with a - in front
                int loc = str.indexOf ('E');
                if (loc < 0)
                {
                    // strip trailing zeros, keeping at least one digit after the '.'
                    while (str.charAt (len - 1) == '0' && str.charAt (len - 2) != '.')
                        --len;
                    return str.substring (0, len);
                }
                else
                {
                    int exp = Integer.parseInt (str.substring (loc + 1));

                    boolean neg = str.charAt (0) == '-';
                    if (neg)
                    {
                        str = str.substring (1);
                        --loc;
                    }

                    if (exp >= loc - 2) // we're shifting right, in-place
                    {
                        String newstr;
                        if (neg)
                            newstr = "-";
                        else
                            newstr = "";

                        newstr +=
                            str.substring (0, 1)             // initial char (non-zero)
                            + str.substring (2, loc)          // rest of initial digits
                            + zeros (exp - (loc - 2));        // zero-pad out to exponent position
                        return newstr;
                    }
                    else if (exp > 0) // decimal point stays inside
                    {
                        return (neg ? "-" : "")
                            + str.substring (0, 1)
                            + str.substring (2, 2 + exp)
                            + '.'
                            + str.substring (2 + exp, loc); // rest of the decimals
                    }
                    else // we're shifting left, decimal point goes outside
                    {
                        while (str.charAt (loc - 1) == '0') // strip final 0's
                        {
                            --loc;
                        }

                        return (neg ? "-" : "")
                            + "0." + zeros (-1 - exp) // zero-pad after .
                            + str.substring (0, 1)
                            + str.substring (2, loc); // initial decimals
                    }
                }
            }
        }
        else
        {
            // print it the short way: need mantissa, with a decimal point
            if (str.indexOf ('E') < 0)
            {
                // plain number such as 1234500.0 is rewritten as 1.2345E6
                FastStringBuffer sb = new FastStringBuffer(32);
                Matcher matcher = nonExponentialPattern.matcher(str);
                if (matcher.matches())
                {
                    sb.append(matcher.group(1)); // optional minus sign and the first digit
                    sb.append('.');
                    sb.append(matcher.group(2));
                    if ("0".equals(matcher.group(4)))
                    {
                        // add powers
                        sb.append(("E") + (matcher.group(2).length() + matcher.group(3).length()));
                    } else {
                        sb.append(matcher.group(3));
                        sb.append(matcher.group(4));
                        // add powers
                        sb.append(("E") + (matcher.group(2).length() + matcher.group(3).length()));
                    }
                    return sb.toString();
                }
                assert (false);  // this should not happen!
            }
        }
        return str;
    }

    /**
     * Divisor used when stripping trailing zero digits from the unscaled value.
     */
    private static final BigInteger TEN = BigInteger.valueOf(10);

    private static String bigdecimalToString (BigDecimal bigd)
    {
        // Trailing fraction zeros are removed by dividing the unscaled value by ten. 12.500
        // (12500, scale 3) becomes 125 with scale 1.
        int scale = bigd.scale();
        if(scale > 0)
        {
            // drop trailing zero digits of the fraction
            BigInteger unscaled =bigd.unscaledValue();
            while (true)
            {
                BigInteger[] remainder = unscaled.divideAndRemainder(TEN);
                if (!remainder[1].equals(BigInteger.ZERO))
                    break;
                unscaled = remainder[0];
                scale--;
                // Stops at scale 0 so zeros of the integer part stay: 100.00 gives 100. An
                // all-zero value such as 0.000 ends as 0 with scale 0.
                if(scale==0)
                    break;
            }
            if(scale != bigd.scale())
                bigd = new BigDecimal(unscaled,scale);
        }
        if (bigd.scale() <= 0)
        {
            return bigd.toPlainString();
        }
        else
        {
            String str = null;
            boolean neg = bigd.signum() < 0;
            BigDecimal abs = bigd.abs ();
            str = abs.unscaledValue().toString();
            int len= str.length();
            int newscale =  bigd.scale();
            FastStringBuffer sb = new FastStringBuffer (len + 1); // needs at least enough room for the field
            if( neg)
                sb.append ('-');
            // More scale than digits needs leading zeros: unscaled 5 with scale 3 gives "0.005".
            if ( newscale >= len)
            {
                sb.append("0.");
                for( int i = len; i< newscale ; ++i)
                {
                    sb.append('0');
                }
                sb.append(str);
            }
            else
            {
                // Otherwise the point splits the digits: 12345 with scale 2 gives "123.45".
                sb.append(str.substring(0, len - newscale));
                sb.append('.');
                sb.append(str.substring(len - newscale));
            }

            return sb.toString();
        }
    }

    /** Hex digits used to write binary values */
    private static final char [] Digits =
    {'0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'A' , 'B' , 'C' , 'D' , 'E' , 'F' };

    /**
     * Function used to create a string representation of a fetched typed value.
     * Also contains code to remove trailing fractions of date/time values.
     * @param fetchValue incoming value
     * @param valueType value type information
     * @return String representation
     */
    public static  String ConvertObject2Characters( Object fetchValue , int valueType )
    {
        String str = null;
        if (fetchValue == null)
            return null;

        switch (valueType)
        {
        case 12: // xs:float
            // The value must be a Float here and a Double below, or the cast throws
            // ClassCastException.
            str = floatToString((Float)fetchValue);
            break;
        case 13: // xs:double
                str = doubleToString((Double)fetchValue);
            break;

        case 14:
            if(fetchValue instanceof BigDecimal)
            {        // expected: BigDecimal
                // Default conversion for big xs:decimal appears to produce unnecessary exponential presentation
                BigDecimal bgnumber = (BigDecimal)fetchValue;
                str=bigdecimalToString(bgnumber);
            } else {
                // Values that are not BigDecimal go through their text form.
                str = FormatString(fetchValue.toString(), valueType);
            }
            break;
        case 32:   // xs:date
            if (fetchValue instanceof java.sql.Timestamp)
            {
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; only the 10-char date is
                // kept.
                char[] cv = fetchValue.toString().toCharArray();
                int len = cv.length;
                if(len > 10 && cv[10]== ' ')
                    len= 10;
                str = new String(cv, 0, len);
            }
            else
                str = fetchValue.toString();

            break;
        case 31:   // xs:dateTime
            if (fetchValue instanceof java.sql.Timestamp)
            {
                char[] cv = fetchValue.toString().toCharArray();
                int len = cv.length;
                if(len > 10 && cv[10]== ' ')
                    cv[10]= 'T';
                // remove trailing .0 typical for millisecond jdbctype's in xquery valued string
                if(len > 2 && cv[len-2] ==  '.' && cv[len-1] == '0'  )
                    len -=2;
                str = new String(cv, 0, len);
            }
            else
                str = FormatString(fetchValue.toString(), valueType);

            break;
        case 33:   // xs:time
            if (fetchValue instanceof java.sql.Timestamp)
            {
                char[] cv = fetchValue.toString().toCharArray();
                int len = cv.length;
                int offset =0 ;
                // Skip the date and the space (11 chars). len then counts only the time part,
                // while cv indices still include the offset.
                if(len > 11 && cv[10]== ' ')
                {
                    offset= 11;
                    len -= offset;
                }
                // remove trailing .0
                if( offset + len > 2 && cv[offset+len-2] ==  '.' && cv[offset+len-1] == '0' )
                    len -=2;
                str = new String(cv, offset , len);
            } else
                str = fetchValue.toString();
            break;

        case 41:  // binary value, written as hex digits
            // Two upper-case hex digits per byte, high nibble first. An empty array gives "".
            byte[] barr = (byte[])fetchValue;
            StringBuffer nsb = new StringBuffer (barr.length*2);
            for (int i = 0; i < barr.length; ++i)
            {
                // The & 0xF masks the sign extension of negative bytes, so byte -1 gives "FF".
                nsb.append (Digits [(barr[i]>>4)&0xF]);
                nsb.append (Digits [barr[i]&0xF]);
            }
            str = nsb.toString();
            break;

        case 43:  //xs:QName
            QName qname = (QName)fetchValue;
            // A null or empty prefix gives the bare local part.
            if(qname.getPrefix() != null && qname.getPrefix().length() > 0)
            {
                // keep the prefix in the lexical form
                StringBuffer qnamebuff = new StringBuffer();

                qnamebuff.append(qname.getPrefix());
                qnamebuff.append(":");
                qnamebuff.append(qname.getLocalPart());
                str= qnamebuff.toString();
            } else {
                str= qname.getLocalPart();
            }
            break;
        default:

            if(fetchValue instanceof java.sql.Clob)
            {
                try
                {
                    Clob st = (Clob)fetchValue;
                    BufferedReader reader = new BufferedReader (st.getCharacterStream());
                    try
                    {
                        int c;
                        // Characters are copied one by one, so line terminators are kept.
                        FastStringBuffer fsb= new FastStringBuffer("");
                        c = reader.read();
                        while(c >= 0)
                        {
                            fsb.append((char)c);
                            c = reader.read();
                        }
                        // If reading fails, str stays null and null is returned.
                        str= fsb.toString();
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                catch (SQLException e) {
                }
                catch (IOException e)
                {
                }
            }
            else
            {str = fetchValue.toString();}
        }
        return str;
    }



}
