/*
 * Parses a semicolon-separated string of name=value options into an output destination and logging
 * flags, then writes header-prefixed lines, optionally with a timestamp and thread name, to a
 * PrintWriter. The string constructor passes the text to setSpyAttributes, which splits it into
 * pairs and hands each one, by case-insensitive name, to a setter. The copy constructor lets a
 * wrapper such as SpyContentHandler inherit those settings. Subclasses log around delegated calls
 * with enterMethodCall and exitMethodCall, render arguments with the toString overloads and the
 * AsString helpers, and send message lines through logLn and log. Entry and exit logging lock one
 * static mutex shared by all instances, so lines from different threads do not interleave within
 * an entry.
 */
package com.ellefen.xquery.spy.ddxq2;

import com.ellefen.xquery.ExtLogControl;
import com.ellefen.xquery.XQException;
import com.ellefen.xquery.xqj.mediator.LegacyUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Node;

abstract class Logger implements ExtLogControl
{

    /**
     * A null option string is rejected with XQJ0011 before any parsing. An empty string is not:
     * "".split yields one empty element, which then fails in setSpyAttribute with XQJ0021.
     */
    protected Logger(String logStr) throws XQException
    {
        if (logStr == null)
        {
            throw LegacyUtil.XQException("XQJ0011");
        }
        setSpyAttributes(logStr);
    }

    /**
     * Copies every setting from another logger, including the same PrintWriter reference, so both
     * write to one destination. Later setter calls change only the instance they are made on.
     */
    protected Logger(Logger l)
    {
        out = l.out;
        linelimit = l.linelimit;
        logDOM = l.logDOM;
        logSAX = l.logSAX;
        logSTAX = l.logSTAX;
        logTimestamp = l.logTimestamp;
        logTName = l.logTName;
        enable = l.enable;
    }

    private void setSpyAttributes(String str) throws XQException
    {
        // "log=System.out;lineLimit=80;logTName=yes" gives three pairs, applied in order, so a
        // repeated name ends with its last value. Trailing empty segments are dropped by split,
        // but an empty middle segment, as in "a=b;;c=d", fails below.
        String a[] = str.split(";");
        for (int i = 0; i < a.length; i++)
        {
            setSpyAttribute(a[i]);
        }
    }

    private void setSpyAttribute(String str) throws XQException
    {
        // Exactly one '=' is needed. "log=" splits to one element because split drops trailing
        // empty strings, and "a=b=c" splits to three; both raise XQJ0021 with the raw pair.
        String a[] = str.split("=");
        if (a.length == 2)
        {
            setSpyAttribute(a[0], a[1]);
        }
        else
        {
            throw LegacyUtil.XQException("XQJ0021",
                new String[] { str });
        }
    }

    private void setSpyAttribute(String name, String value)
        throws XQException
    {
        // Trimming lets " logDOM = yes " match. Names are compared with the constants
        // case-insensitively, and an unknown name raises XQJ0020.
        name = name.trim();
        value = value.trim();
        
        if (name.equalsIgnoreCase(LOG))
        {
            setLog(value);
        }
        else if (name.equalsIgnoreCase(LINELIMIT))
        {
            // A non-numeric limit fails with XQJ0021, like a malformed pair.
            try
            {
                setLineLimit(Integer.parseInt(value));
            }
            catch (NumberFormatException e)
            {
                throw LegacyUtil.XQException("XQJ0021", new String[] { name + "=" + value });
            }
        }
        else if (name.equalsIgnoreCase(LOGDOM))
        {
            // Boolean options go through toBoolean, so only "yes" in any case turns a flag on.
            setLogDOM(toBoolean(value).booleanValue());
        }
        else if (name.equalsIgnoreCase(LOGSAX))
        {
            setLogSAX(toBoolean(value).booleanValue());
        }
        else if (name.equalsIgnoreCase(LOGSTAX))
        {
            setLogSTAX(toBoolean(value).booleanValue());
        }
        else if (name.equalsIgnoreCase(LOGTIMESTAMP))
        {
            setLogTimestamp(toBoolean(value).booleanValue());
        }
        else if (name.equalsIgnoreCase(LOGTNAME))
        {
            setLogTName(toBoolean(value).booleanValue());
        }
        else if (name.equalsIgnoreCase(ENABLE))
        {
            setEnableLogging(toBoolean(value).booleanValue());
        }
        else {
            throw LegacyUtil.XQException("XQJ0020", new String[] { name });
        }
    }

    /**
     * Sets the destination directly, skipping the filename handling of setLog; passing null makes
     * isLoggable return false.
     */
    void setLogWriter(PrintWriter out) throws XQException
    {
        this.out = out;
    }

    PrintWriter getLogWriter() throws XQException
    {
        return out;
    }

    /**
     * Accepts "System.out" in any case, or the prefix "(file)" followed by a path; substring(6)
     * removes the six-character prefix. Any other value, or a file that cannot be opened, leaves
     * out unchanged, so isLoggable can stay false.
     */
    protected void setLog(String filename)
    {
        FileOutputStream fos;

        if (filename.equalsIgnoreCase("System.out"))
        {
            // This writer has no autoflush, so log and logLn flush after each write.
            out = new PrintWriter(System.out);
        }
        else if (filename.startsWith("(file)"))
        {
            try
            {
                fos = new FileOutputStream(filename.substring(6));
                // FileOutputStream is opened without append, so an existing file at that path is
                // truncated.
                out = new PrintWriter(fos, true);
            }
            catch (FileNotFoundException fnfe)
            {
            }
        }
    }

    protected void setLogDOM(boolean logDOM)
    {
        this.logDOM = logDOM;
    }

    protected void setLogSAX(boolean logSAX)
    {
        this.logSAX = logSAX;
    }

    protected void setLogSTAX(boolean logSTAX)
    {
        this.logSTAX = logSTAX;
    }

    protected void setLogTName(boolean logTName)
    {
        this.logTName = logTName;
    }

    protected void setLogTimestamp(boolean logTimestamp)
    {
        this.logTimestamp = logTimestamp;
    }

    protected void setLineLimit(int linelimit)
    {
        this.linelimit = linelimit;
    }

    // ExtLogControl implementation method

    public void setEnableLogging(boolean enable)
    {
        // When false, logLn and log write nothing, but the writer stays set and isLoggable is
        // unaffected.
        this.enable = enable;
    }

    // Spy specific methods
    protected boolean isLoggable()
    {
        // Only checks that a destination exists; the enable flag is separate and is tested inside
        // logLn and log.
        return out != null;
    }

    protected boolean isLogDOM()
    {
        return logDOM;
    }

    protected boolean isLogSAX()
    {
        return logSAX;
    }

    protected boolean isLogSTAX()
    {
        return logSTAX;
    }

    public boolean getEnableLogging()
    {
        return enable;
    }

    protected void enterMethodCall(String classname, String methodName)
    {
        // The assert runs only when assertions are enabled, so callers must check isLoggable
        // first; otherwise log dereferences a null writer.
        assert (isLoggable());
        // Holding the shared mutex keeps the class.method line and its detail lines together when
        // several threads log at once.
        synchronized(mutex) {
            logLn(classname + '.' + methodName);
        }
    }

    protected void enterMethodCall(String classname, String methodName, String logInfo)
    {
        assert (isLoggable());
        synchronized(mutex) {
            logLn(classname + '.' + methodName);
            logLn(logInfo);
        }
    }

    protected void enterMethodCall(String classname, String methodName, String logInfo[])
    {
        assert (isLoggable());
        synchronized(mutex) {
            logLn(classname + '.' + methodName);

            // Each array element becomes its own prefixed line, and a null array throws
            // NullPointerException.
            for (int i = 0; i < logInfo.length; i++)
            {
                logLn(logInfo[i]);
            }
        }
    }

    protected void exitMethodCall(String classname, String methodName, String resultStr)
    {
        assert (isLoggable());
        synchronized(mutex) {
            // A null result logs a bare "OK", otherwise for example "OK (42)". This overload does
            // not repeat the class and method names.
            if (resultStr == null)
            {
                logLn("OK");
            }
            else {
                logLn("OK (" + resultStr + ")");
            }
        }
    }

    protected void exitMethodCall(String classname, String methodName, Exception e)
    {
        assert (isLoggable());
        synchronized(mutex) {
            // The stack trace is written straight to the writer, so it has no spy header, is not
            // cut by lineLimit and bypasses the enable check in logLn.
            logLn(classname + '.' + methodName + " throwing");
            e.printStackTrace(out);
            out.flush();
        }
    }

    /**
     * These helpers turn integer option codes into names for log output. Any code not listed comes
     * back as "Unknown (n)"; for example holdTypeAsString(5) gives "Unknown (5)".
     */
    protected static String holdTypeAsString(int ht)
    {
        switch (ht) {
            case 2:
                return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
            case 1:
                return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
            default:
                return "Unknown (" + ht + ")";
        }
    }

    protected static String resultTypeAsString(int rt)
    {
        switch (rt) {
            case 1:
                return "RESULTTYPE_READ_ONLY";
            case 2:
                return "RESULTTYPE_UPDATABLE";
            default:
                return "Unknown (" + rt + ")";
        }
    }

    protected static String scrollTypeAsString(int st)
    {
        switch (st) {
            case 1:
                return "SCROLLTYPE_FORWARD_ONLY";
            case 2:
                return "SCROLLTYPE_SCROLLABLE";
            default:
                return "Unknown (" + st + ")";
        }
    }

    protected static String langTypeAsString(int lt)
    {
        switch (lt) {
            case 2:
                return "LANGTYPE_XQUERYX";
            case 1:
                return "LANGTYPE_XQUERY";
            default:
                return "Unknown (" + lt + ")";
        }
    }

    protected static String validationAsString(int validation)
    {
        switch (validation) {
            case 1:
                return "VALIDATION_LAX";
            case 3:
                return "VALIDATION_SKIP";
            case 2:
                return "VALIDATION_STRICT";
            default:
                return "Unknown (" + validation + ")";
        }
    }

    protected static String xmlSpaceAsString(int xmlSpace)
    {
        switch (xmlSpace) {
            case 2:
                return "XMLSPACE_STRIP";
            case 1:
                return "XMLSPACE_PRESERVE";
            default:
                return "Unknown (" + xmlSpace + ")";
        }
    }

    protected static String occAsString(int occurence)
    {
        switch (occurence) {
            case 2:
                return "OCC_EXACTLY_ONE";
            case 4:
                return "OCC_ONE_OR_MORE";
            case 3:
                return "OCC_ZERO_OR_MORE";
            case 1:
                return "OCC_ZERO_OR_ONE";
            default:
                return "Unknown (" + occurence + ")";
        }
    }

    /**
     * Covers every code from 1 through 15, so 0 or 16 give "Unknown (0)" or "Unknown (16)".
     */
    protected static String eventAsString(int event)
    {
        switch (event) {
            case 1:
                return "START_ELEMENT";
            case 2:
                return "END_ELEMENT";
            case 7:
                return "START_DOCUMENT";
            case 8:
                return "END_DOCUMENT";
            case 10:
                return "ATTRIBUTE";
            case 13:
                return "NAMESPACE";
            case 5:
                return "COMMENT";
            case 4:
                return "CHARACTERS";
            case 6:
                return "SPACE";
            case 12:
                return "CDATA";
            case 3:
                return "PROCESSING_INSTRUCTION";
            case 11:
                return "DTD";
            case 9:
                return "ENTITY_REFERENCE";
            case 15:
                return "ENTITY_DECLARATION";
            case 14:
                return "NOTATION_DECLARATION";
            default:
                return "Unknown (" + event + ")";
        }
    }
    
    /**
     * Only "yes" in any case yields TRUE. Null, "no", "true" and any other text yield FALSE, so a
     * misspelt value turns the option off.
     */
    private Boolean toBoolean(String boolStr)
    {
        if (boolStr != null &&
            boolStr.equalsIgnoreCase("yes"))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Writes one full line. log adds the header and applies truncation, and the newline is printed
     * afterwards, so it never counts toward lineLimit and is never cut off.
     */
    protected void logLn(String str)
    {
        if (enable)
        {
            log(str);
            out.println();
            out.flush();
        }
    }
    
    private void log(String str)
    {
        if (enable)
        {
            // The header has the form spy(thread)(timestamp)>>, and each bracketed part appears
            // only when its flag is set, so with both flags off a line reads "spy>> text".
            String threadID = "";

            if (logTName)
            {
                threadID = "(" + Thread.currentThread().getName() + ")";
            }

            // The format is (YYYY/MM/DD hh:mm:ss.mmm) with every field zero-padded. The deprecated
            // Date getters return the year minus 1900 and a zero-based month, hence the two
            // corrections below.
            StringBuffer timestamp = new StringBuffer(25);

            if (logTimestamp)
            {
                Date date = new Date();
                final int INIT_YEAR = 1900;

                timestamp.append('(');
                timestamp.append(date.getYear()+INIT_YEAR);
                timestamp.append('/');
                int i = date.getMonth() + 1;
                if (i < 10)
                {
                    timestamp.append('0');
                }
                timestamp.append(i);

                timestamp.append('/');
                i = date.getDate();
                if (i < 10)
                {
                    timestamp.append('0');
                }

                timestamp.append(i);
                timestamp.append(' ');
                i = date.getHours();

                if (i < 10)
                {
                    timestamp.append('0');
                }
                timestamp.append(i);
                timestamp.append(':');
                i = date.getMinutes();

                if (i < 10)
                {
                    timestamp.append('0');
                }
                timestamp.append(i);
                timestamp.append(':');
                i = date.getSeconds();

                if (i < 10)
                {
                    timestamp.append('0');
                }
                timestamp.append(i);
                timestamp.append('.');
                // Milliseconds are the epoch time modulo 1000, padded to three digits: 7 becomes
                // 007 and 42 becomes 042.
                i = (int) (date.getTime() % 1000);
                if (i < 100)
                {
                    timestamp.append('0');
                }
                if (i < 10)
                {
                    timestamp.append('0');
                }
                timestamp.append(i);

                timestamp.append(')');
            }

            final String headerAfterNL = "\nspy";
            final String headerBeforeNL = "spy";

            String header;
            String text;

            // A leading newline is moved in front of the header, so "\nresult" prints a line break
            // and then "spy>> result", rather than "spy>> " with the text unprefixed on the next
            // line.
            if (str.startsWith("\n"))
            {
                text = str.substring(1);
                header = headerAfterNL + threadID + timestamp + ">> ";
            }
            else {
                text = str;
                header = headerBeforeNL + threadID + timestamp + ">> ";
            }

            text = header + text;

            // Only a positive limit truncates, and it applies to header plus text. With lineLimit
            // 10, "spy>> abcdefgh" keeps its first 9 characters, "spy>> abc", and gains "..",
            // giving "spy>> abc..".
            if (linelimit > 0 && text.length() > linelimit)
            {
                String twodots = "..";
                text = text.substring(0, linelimit - 1);
                text = text + twodots;
            }
            out.print(text);
            out.flush();
        }
    }

    protected String toString(boolean value)
    {
        return Boolean.toString(value);

    }

    protected String toString(char value)
    {
        return String.valueOf(value);
    }

    protected String toString(byte value)
    {
        return Byte.toString(value);

    }

    protected String toString(short value)
    {
        return Short.toString(value);

    }

    protected String toString(int value)
    {
        return Integer.toString(value);

    }

    protected String toString(long value)
    {
        return Long.toString(value);

    }

    protected String toString(float value)
    {
        return Float.toString(value);

    }

    protected String toString(double value)
    {
        return Double.toString(value);

    }

    protected String toString(String value)
    {
        return value == null ? "null" : value;
    }

    protected String toString(byte value[])
    {
        return bytesToString(value);
    }

    protected String toString(int value[])
    {
        return intArrayToString(value);
    }

    protected String toString(String value[])
    {
        return stringArrayToString(value);
    }

    /**
     * With logDOM set, a node is rendered as SpyNode's indented tree dump; otherwise the DOM
     * implementation's own toString is used.
     */
    protected String toString(Node value)
    {
        String str;

        if (value == null)
        {
            str = "null";
        }
        else if (logDOM)
        {
            str = SpyNode.toString(value);
        }
        else {
            // Use default
            str = value.toString();
        }
        return str;

    }

    /**
     * Overloads are chosen by the argument's static type, so a Node passed as Object lands here;
     * the instanceof check gives it the same DOM rendering.
     */
    protected String toString(Object value)
    {
        String str;

        if (value == null)
        {
            str = "null";
        }
        else if (value instanceof Node && logDOM)
        {
            str = SpyNode.toString((Node) value);
        }
        else {
            // Use default
            str = value.toString();
        }
        return str;
    }

    final String bytesToString(byte value[])
    {
        if (value == null)
        {
            return "null";
        }
        // Bytes are rendered as uppercase hex, two digits each, with no separator and no marker
        // when cut. A non-zero lineLimit caps the byte count at lineLimit/2 so the digits fit the
        // limit: lineLimit 10 with 8 bytes prints 5 bytes as 10 digits.
        int numBytes = value.length;
        if (linelimit != 0)
        {
            numBytes = Math.min(numBytes, linelimit / 2);
        }

        StringBuffer str = new StringBuffer(2 * numBytes);

        for (int i = 0; i < numBytes; i++)
        {
            // Masking with 0x0f undoes sign extension. Byte 0xAB is -85; -85 >> 4 is -6, and -6 &
            // 0x0f is 10, giving 'A'. Then -85 & 0x0f is 11, giving 'B'.
            str.append(Digits[(value[i] >> 4) & 0x0f]);
            str.append(Digits[value[i] & 0x0f]);
        }

        return str.toString();

    }

    final String intArrayToString(int value[])
    {
        if (value == null)
        {
            return "null";
        }

        StringBuffer str = new StringBuffer();

        str.append('{');
        int numInts = value.length;

        // Produces {1,2,3}. stop is the last index, so no comma follows the last value, and an
        // empty array gives "{}" because the loop never runs.
        for (int i = 0, stop = numInts - 1; i < numInts; i++)
        {
            str.append(value[i]);

            if (i < stop)
            {
                str.append(',');
            }
        }
        str.append('}');
        return str.toString();

    }

    /**
     * Same layout as intArrayToString. StringBuffer.append writes null elements as the text null,
     * and strings are not quoted, so a comma inside an element looks the same as a separator.
     */
    final String stringArrayToString(String value[])
    {
        if (value == null)
        {
            return "null";
        }

        StringBuffer str = new StringBuffer();

        str.append('{');
        int numStrings = value.length;

        for (int i = 0, stop = numStrings - 1; i < numStrings; i++)
        {
            str.append(value[i]);

            if (i < stop)
            {
                str.append(',');
            }

        }
        str.append('}');
        return str.toString();

    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with it as the
     * cause, so callers need no try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }

    // Data members
    private PrintWriter out = null;
    private int linelimit = 0; // Output unlimited number of bytes
    private boolean logDOM = false;
    private boolean logSAX = false;
    private boolean logSTAX = false;
    private boolean logTName = false;
    private boolean logTimestamp = false;
    /**
     * Logging starts enabled. enable=no in the option string, or setEnableLogging(false), silences
     * logLn and log without closing or clearing the writer.
     */
    private boolean enable = true;

    /**
     * Option names accepted in the constructor string, matched case-insensitively after trimming.
     */
    public static final String LOG = "log";
    public static final String LINELIMIT = "lineLimit";
    public static final String LOGDOM = "logDOM";
    public static final String LOGSAX = "logSAX";
    public static final String LOGSTAX = "logSTAX";
    public static final String LOGTNAME = "logTName";
    public static final String LOGTIMESTAMP = "logTimeStamp";
    public static final String ENABLE = "enable";
    

    /**
     * One lock object for every logger and subclass instance, so entries from different wrappers
     * and threads are written one at a time.
     */
    protected final static Object mutex = new Object();

    static Class loggerClass;
    /**
     * Hex digit table indexed by a 4-bit value in bytesToString; the uppercase letters give output
     * such as 0AFF.
     */
    private final char Digits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                                    '8', '9',
                                    'A', 'B', 'C', 'D', 'E', 'F', };
}
