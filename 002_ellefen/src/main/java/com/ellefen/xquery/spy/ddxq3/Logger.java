/*
 * Parses a spy attribute specification of key=value pairs into logging options, then writes method
 * entry, exit and exception traces, either as prefixed text lines to a PrintWriter or as FINER
 * records through java.util.logging. Subclasses call enterMethodCall and exitMethodCall around the
 * calls they trace, and must first check isLoggable, because each trace method asserts that a
 * writer is set. Every trace method holds one static lock shared by all instances, so the lines of
 * one trace call are not interleaved with those of another. The text path runs through logLn and
 * log, which add the thread name, timestamp and line limit. The toString overloads and the
 * AsString helpers turn arguments and integer constants into the text that is passed in.
 */
package com.ellefen.xquery.spy.ddxq3;

import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.ExtLogControl;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.xqj.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.LogRecord;

import org.w3c.dom.Node;

/**
 * Implements ExtLogControl through setEnableLogging and getEnableLogging. A copy made by the
 * second constructor shares the first one's writer object, so both write to the same stream.
 */
abstract class Logger implements ExtLogControl {
    /**
     * Keys accepted in the spy attribute specification; setSpyAttribute matches them
     * case-insensitively after trimming.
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
     * Key for the java.util.logging route; it is matched like the public keys but is not exposed
     * to other classes.
     */
    private static final String JSR47 = "jsr047";

    /**
     * Static, so one lock is shared by every Logger instance and subclass; the trace methods hold
     * it while they write.
     */
    protected static final Object mutex = new Object();

    /**
     * Destination for text output; null means nothing is loggable, and only setLog or setLogWriter
     * assign it after construction.
     */
    private PrintWriter out = null;
    /**
     * Maximum printed line length, also used as the byte budget for hex dumps; 0 turns both limits
     * off.
     */
    private int linelimit = 0;
    /**
     * logDOM also switches Node rendering to SpyNode.toString in the toString overloads; logSAX
     * and logSTAX are only stored and read back here.
     */
    private boolean logDOM = false;
    private boolean logSAX = false;
    private boolean logSTAX = false;
    private boolean logTName = false;
    private boolean logTimestamp = false;
    /**
     * Only the text path checks this flag; when it is false, logLn and log print nothing.
     */
    private boolean enable = true;
    /**
     * When true, trace methods send records to java.util.logging instead of the writer.
     */
    private boolean jsr47 = false;

    /**
     * Captures the current thread's name at construction and is passed as a record parameter, so
     * the name stays fixed however late the record is formatted.
     */
    public class ClassicThreadName {
        private String _name;

        public ClassicThreadName() {
            _name = Thread.currentThread().getName();
        }

        public String getName() {
            return _name;
        }

        /**
         * Renders as ThreadName(name), for example ThreadName(main) on the main thread.
         */
        public String toString() {
            return "ThreadName" + "(" + _name + ")";
        }
    }

    /**
     * Rejects a null specification with XQJ0011 before parsing; every option field keeps its
     * default until setSpyAttributes applies each key.
     */
    protected Logger(String spyAttributeSpec) throws XQException {
        if (spyAttributeSpec == null) {
            throw Util.createXQException("XQJ0011");
        }
        setSpyAttributes(spyAttributeSpec);
    }

    /**
     * Copies every option field; out is copied as a reference, so both loggers share one
     * PrintWriter.
     */
    protected Logger(Logger other) {
        this.out = other.out;
        this.linelimit = other.linelimit;
        this.logDOM = other.logDOM;
        this.logSAX = other.logSAX;
        this.logSTAX = other.logSTAX;
        this.logTimestamp = other.logTimestamp;
        this.logTName = other.logTName;
        this.enable = other.enable;
        this.jsr47 = other.jsr47;
    }

    /**
     * Applies each parsed key in the order the parser's key iterator yields them. A parse failure
     * reported as XQueryException is rewrapped as DS0007 carrying its raw message, with the
     * original kept as the cause.
     */
    private void setSpyAttributes(String str) throws XQException {
        try {
            KeyValueParser parser = new KeyValueParser(str, KeyValueParser.DEFAULT_CONTROL);
            for (Iterator itr = parser.keys(); itr.hasNext();) {
                String key = (String)itr.next();
                setSpyAttribute(key, parser.get(key));
            }
        } catch (XQueryException xqe) {
            XQException e = Util.createXQException("DS0007", new Object[] { xqe.getRawMessage() });
            e.initCause(xqe);
            throw e;
        }
    }

    /**
     * Keys match case-insensitively after trimming, and an unknown key fails with XQJ0020. A
     * non-numeric lineLimit fails with XQJ0021.
     */
    private void setSpyAttribute(String key, String value) throws XQException {
        // For example, a key of " logDOM " with the value " Yes " becomes logDOM and Yes, which
        // toBoolean maps to true.
        value = value.trim();
        key = key.trim();

        if (key.equalsIgnoreCase(LOG)) {
            setLog(value);
        } else if (key.equalsIgnoreCase(LINELIMIT)) {
            try {
                // Any int is accepted here, including negative numbers. For example, LINELIMIT=abc
                // fails with XQJ0021, and the message text keeps the key as typed: LINELIMIT=abc.
                setLineLimit(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw Util.createXQException("XQJ0021", new Object[] { key + "=" + value });
            }
        } else if (key.equalsIgnoreCase(LOGDOM)) {
            setLogDOM(toBoolean(LOGDOM, value));
        } else if (key.equalsIgnoreCase(LOGSAX)) {
            setLogSAX(toBoolean(LOGSAX, value));
        } else if (key.equalsIgnoreCase(LOGSTAX)) {
            setLogSTAX(toBoolean(LOGSTAX, value));
        } else if (key.equalsIgnoreCase(LOGTIMESTAMP)) {
            setLogTimestamp(toBoolean(LOGTIMESTAMP, value));
        } else if (key.equalsIgnoreCase(LOGTNAME)) {
            setLogTName(toBoolean(LOGTNAME, value));
        } else if (key.equalsIgnoreCase(ENABLE)) {
            setEnableLogging(toBoolean(ENABLE, value));
        } else if (key.equalsIgnoreCase(JSR47)) {
            setEnableJSR47(toBoolean(JSR47, value));
        } else {
            throw Util.createXQException("XQJ0020", new String[] { key });
        }
    }

    /**
     * Controls the output of log data for classes that use this Logger.
     *
     * @param enable false if logging should be disabled
     */
    @Override
    public void setEnableLogging(boolean enable) {
        this.enable = enable;
    }

    /**
     * Controls the output of logging data via java.util.logging.
     *
     * @param jsr47 set to true if jul logging is to be used.
     */
    private void setEnableJSR47(boolean jsr47) {
        this.jsr47 = jsr47;
    }

    /**
     * Callers must check this before any trace method, because each of them asserts it. A true
     * result does not mean output appears, since enable or the discarding writer can still
     * suppress the text.
     */
    protected boolean isLoggable() {
        return out != null;
    }

    protected boolean isLogDOM() {
        return logDOM;
    }

    protected boolean isLogSAX() {
        return logSAX;
    }

    protected boolean isLogSTAX() {
        return logSTAX;
    }

    /**
     * Reports only the enable flag; it says nothing about whether a writer is set.
     */
    public boolean getEnableLogging() {
        return enable;
    }

    /**
     * Logs one entry. As text, it writes a single line className.methodName; as a record, it logs
     * FINER XQJENTRY, with the thread-name parameter only when logTName is set.
     */
    protected void enterMethodCall(String className, String methodName) {
        assert isLoggable();

        synchronized (mutex) {
            // Records go to the "com.ellefen.xquery3.xqj" logger at FINER with the message XQJENTRY.
            // This path never consults enable, the line limit or the text prefix.
            if (jsr47) {
                java.util.logging.Logger jlogger = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if (logTName) {
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY", new ClassicThreadName());
                } else {
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY");
                }
            } else {
                logLn(className + '.' + methodName);
            }
        }
    }

    /**
     * Text output puts the argument on its own line after className.methodName. The record carries
     * the argument as parameter 0 and, with logTName, the thread name as parameter 1.
     */
    protected void enterMethodCall(String className, String methodName, String arg) {
        assert isLoggable();

        synchronized ( mutex ) {
            if (jsr47) {
                java.util.logging.Logger jlogger = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if (logTName) {
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY", new Object[] { arg, new ClassicThreadName() } );
                } else {
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY", new Object[] { arg } );
                }
            } else {
                logLn(className + '.' + methodName);
                logLn(arg);
            }
        }
    }

    /**
     * With logTName, the arguments are copied into an array one slot longer so the thread name
     * lands last; for example, {a, b} becomes {a, b, ThreadName(t)}. Text output writes one line
     * per argument after the method line.
     */
    protected void enterMethodCall(String className, String methodName, String[] args) {
        assert isLoggable();

        synchronized ( mutex ) {
            if (jsr47) {
                java.util.logging.Logger jlogger = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if (logTName) {
                    Object[] newargs = new Object[args.length + 1];
                    for( int i=0; i<args.length; i++ )
                        newargs[i] = args[i];
                    newargs[args.length] = new ClassicThreadName();
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY", newargs);
                } else {
                    jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJENTRY", args);
                }
            } else {
                logLn(className + '.' + methodName);
                for (int i = 0; i < args.length; i++) {
                    logLn(args[i]);
                }
            }
        }
    }

    /**
     * A null return string gives the text OK and any other value gives OK (value), for example OK
     * (42) when returnArgAsString is "42". Records use XQJRETURN with the same parameter layout as
     * the entry methods.
     */
    protected void exitMethodCall(String className, String methodName, String returnArgAsString) {
        assert isLoggable();

        synchronized ( mutex ) {
            if (jsr47) {
                java.util.logging.Logger jlogger = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if (returnArgAsString == null) {
                    if (logTName) {
                        jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJRETURN", new Object[] { new ClassicThreadName() } );
                    } else {
                        jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJRETURN");
                    }
                } else {
                    if (logTName) {
                        jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJRETURN", new Object[] { returnArgAsString, new ClassicThreadName() } );
                    } else {
                        jlogger.logp(java.util.logging.Level.FINER, className, methodName, "XQJRETURN", new Object[] { returnArgAsString } );
                    }
                }
            } else {
                if (returnArgAsString == null) {
                    logLn("OK");
                } else {
                    logLn("OK (" + returnArgAsString + ")");
                }
            }
        }
    }

    /**
     * Reports a thrown exception. The record path builds a LogRecord by hand so the exception can
     * be attached with setThrown, next to the source class and method names.
     */
    protected void exitMethodCall(String className, String methodName, Exception e) {
        assert isLoggable();

        synchronized ( mutex ) {
            if (jsr47) {
                java.util.logging.Logger jlogger = java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                java.util.logging.LogRecord lrec = new LogRecord(java.util.logging.Level.FINER, "XQJTHROW");
                lrec.setSourceClassName(className);
                lrec.setSourceMethodName(methodName);
                lrec.setThrown(e);
                if (logTName) {
                    lrec.setParameters(new Object[] { new ClassicThreadName() });
                }
                jlogger.log(lrec);
            } else {
                logLn(className + '.' + methodName + " throwing");
                // The stack trace goes straight to out rather than through log, so it gets no
                // prefix and no line limit.
                e.printStackTrace(out);
                out.flush();
            }
        }
    }

    /**
     * Each AsString helper maps an integer constant to its constant name and returns Unknown (n)
     * for anything else; for example, holdTypeAsString(3) gives Unknown (3).
     */
    protected static String holdTypeAsString(int i) {
        switch (i) {
        case 1:
            return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
        case 2:
            return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String resultTypeAsString(int i) {
        switch (i) {
        case 1:
            return "RESULTTYPE_READ_ONLY";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String scrollTypeAsString(int i) {
        switch (i) {
        case 1:
            return "SCROLLTYPE_FORWARD_ONLY";
        case 2:
            return "SCROLLTYPE_SCROLLABLE";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String langTypeAsString(int i) {
        switch (i) {
        case 1:
            return "LANGTYPE_XQUERY";
        case 2:
            return "LANGTYPE_XQUERYX";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String eventAsString(int i) {
        switch (i) {
        case 1:
            return "START_ELEMENT";
        case 2:
            return "END_ELEMENT";
        case 3:
            return "PROCESSING_INSTRUCTION";
        case 4:
            return "CHARACTERS";
        case 5:
            return "COMMENT";
        case 6:
            return "SPACE";
        case 7:
            return "START_DOCUMENT";
        case 8:
            return "END_DOCUMENT";
        case 9:
            return "ENTITY_REFERENCE";
        case 10:
            return "ATTRIBUTE";
        case 11:
            return "DTD";
        case 12:
            return "CDATA";
        case 13:
            return "NAMESPACE";
        case 14:
            return "NOTATION_DECLARATION";
        case 15:
            return "ENTITY_DECLARATION";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String occurrenceAsString(int i) {
        switch (i) {
        case 1:
            return "OCC_ZERO_OR_ONE";
        case 2:
            return "OCC_EXACTLY_ONE";
        case 3:
            return "OCC_ZERO_OR_MORE";
        case 4:
            return "OCC_ONE_OR_MORE";
        case 5:
            return "OCC_EMPTY";
        default:
            return "Unknown (" + i + ")";
        }
    }

    protected static String itemKindAsString(int i) {
        switch (i) {
        case 1:
            return "XQITEMKIND_ATOMIC";
        case 2:
            return "XQITEMKIND_ATTRIBUTE";
        case 3:
            return "XQITEMKIND_COMMENT";
        case 4:
            return "XQITEMKIND_DOCUMENT";
        case 5:
            return "XQITEMKIND_DOCUMENT_ELEMENT";
        case 6:
            return "XQITEMKIND_ELEMENT";
        case 7:
            return "XQITEMKIND_ITEM";
        case 8:
            return "XQITEMKIND_NODE";
        case 9:
            return "XQITEMKIND_PI";
        case 10:
            return "XQITEMKIND_TEXT";
        default:
            return "Unknown (" + i + ")";
        }
    }

    /**
     * There is no case for 2, so baseTypeAsString(2) gives Unknown (2).
     */
    protected static String baseTypeAsString(int i) {
        switch (i) {
        case 1:
            return "XQBASETYPE_UNTYPED";
        case 3:
            return "XQBASETYPE_ANYTYPE";
        case 4:
            return "XQBASETYPE_ANYSIMPLETYPE";
        case 5:
            return "XQBASETYPE_ANYATOMICTYPE";
        case 6:
            return "XQBASETYPE_UNTYPEDATOMIC";
        case 7:
            return "XQBASETYPE_DAYTIMEDURATION";
        case 8:
            return "XQBASETYPE_YEARMONTHDURATION";
        case 9:
            return "XQBASETYPE_ANYURI";
        case 10:
            return "XQBASETYPE_BASE64BINARY";
        case 11:
            return "XQBASETYPE_BOOLEAN";
        case 12:
            return "XQBASETYPE_DATE";
        case 13:
            return "XQBASETYPE_INT";
        case 14:
            return "XQBASETYPE_INTEGER";
        case 15:
            return "XQBASETYPE_SHORT";
        case 16:
            return "XQBASETYPE_LONG";
        case 17:
            return "XQBASETYPE_DATETIME";
        case 18:
            return "XQBASETYPE_DECIMAL";
        case 19:
            return "XQBASETYPE_DOUBLE";
        case 20:
            return "XQBASETYPE_DURATION";
        case 21:
            return "XQBASETYPE_FLOAT";
        case 22:
            return "XQBASETYPE_GDAY";
        case 23:
            return "XQBASETYPE_GMONTH";
        case 24:
            return "XQBASETYPE_GMONTHDAY";
        case 25:
            return "XQBASETYPE_GYEAR";
        case 26:
            return "XQBASETYPE_GYEARMONTH";
        case 27:
            return "XQBASETYPE_HEXBINARY";
        case 28:
            return "XQBASETYPE_NOTATION";
        case 29:
            return "XQBASETYPE_QNAME";
        case 30:
            return "XQBASETYPE_STRING";
        case 31:
            return "XQBASETYPE_TIME";
        case 32:
            return "XQBASETYPE_BYTE";
        case 33:
            return "XQBASETYPE_NONPOSITIVE_INTEGER";
        case 34:
            return "XQBASETYPE_NONNEGATIVE_INTEGER";
        case 35:
            return "XQBASETYPE_NEGATIVE_INTEGER";
        case 36:
            return "XQBASETYPE_POSITIVE_INTEGER";
        case 37:
            return "XQBASETYPE_UNSIGNED_LONG";
        case 38:
            return "XQBASETYPE_UNSIGNED_INT";
        case 39:
            return "XQBASETYPE_UNSIGNED_SHORT";
        case 40:
            return "XQBASETYPE_UNSIGNED_BYTE";
        case 41:
            return "XQBASETYPE_NORMALIZED_STRING";
        case 42:
            return "XQBASETYPE_TOKEN";
        case 43:
            return "XQBASETYPE_LANGUAGE";
        case 44:
            return "XQBASETYPE_NAME";
        case 45:
            return "XQBASETYPE_NCNAME";
        case 46:
            return "XQBASETYPE_NMTOKEN";
        case 47:
            return "XQBASETYPE_ID";
        case 48:
            return "XQBASETYPE_IDREF";
        case 49:
            return "XQBASETYPE_ENTITY";
        default:
            return "Unknown (" + i + ")";
        }
    }

    //-- to boolean conversion

    private Boolean toBoolean(String key, String value) throws XQException {
        if (value != null && value.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
        } else if (value != null && value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (value != null && value.equalsIgnoreCase("no")) {
            return Boolean.FALSE;
        } else if (value != null && value.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        } else {
            throw Util.createXQException("KVP010", new Object[] { "spyAttribute", key, value });
        }
    }

    /**
     * Writes the prefixed line through log and then ends it with a newline. Both steps are skipped
     * when enable is false, so a disabled logger leaves no blank lines.
     */
    protected void logLn(String message) {
        if( enable ) {
            log(message);
            out.println();
            out.flush();
        }
    }

    // Prints the line behind a "spy(thread)(timestamp)>> " prefix, cut to the line limit.
    private void log(String logLine) {
        if( enable ) {

            // The thread name appears as (name) directly after spy, before any timestamp.
            String tname = "";
            if(logTName) {
                tname = "(" + Thread.currentThread().getName() + ")";
            }

            StringBuffer timestamp = new StringBuffer(25);
            // The format is (YYYY/MM/DD HH:MM:SS.millis), with month, day, hour, minute and second
            // padded to two digits. Calendar.MONTH is zero-based, hence the +1.
            if (logTimestamp) {
                Calendar cal = new GregorianCalendar();
                timestamp.append('(');
                timestamp.append(cal.get(Calendar.YEAR));
                timestamp.append('/');
                int month = cal.get(Calendar.MONTH) + 1;
                if (month < 10) {
                    timestamp.append('0');
                }
                timestamp.append(month);
                timestamp.append('/');
                int day = cal.get(Calendar.DAY_OF_MONTH);
                if (day < 10) {
                    timestamp.append('0');
                }
                timestamp.append(day);
                timestamp.append(' ');
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                if (hour < 10) {
                    timestamp.append('0');
                }
                timestamp.append(hour);
                timestamp.append(':');
                int minute = cal.get(Calendar.MINUTE);
                if (minute < 10) {
                    timestamp.append('0');
                }
                timestamp.append(minute);
                timestamp.append(':');
                int second = cal.get(Calendar.SECOND);
                if (second < 10) {
                    timestamp.append('0');
                }
                timestamp.append(second);
                timestamp.append('.');
                timestamp.append(cal.get(Calendar.MILLISECOND));
                timestamp.append(')');
            }

            String hdr = null;
            String buffer;
            // A leading newline is moved in front of the prefix, so the blank line comes first and
            // the next line still starts with spy; for example, "\nfoo" prints a newline and then
            // spy>> foo.
            if (logLine.startsWith("\n")) {
                logLine = logLine.substring(1);
                hdr = "\n" + "spy" + tname + timestamp + ">> ";
                buffer = hdr + logLine;
            } else {
                hdr = "spy" + tname + timestamp + ">> ";
                buffer = hdr + logLine;
            }
            // The limit counts the whole buffer, prefix included, so a short message can still be
            // cut when the thread name and timestamp are on. A cut line ends in two dots.
            if (linelimit > 0) {
                if (buffer.length() > linelimit) {
                    buffer = buffer.substring(0, linelimit - 1);
                    buffer = buffer + "..";
                }
            }
            // Uses print, not println: logLn ends the line.
            out.print(buffer);
            out.flush();
        }
    }

    /**
     * Replaces the writer directly, bypassing the parsing in setLog; passing null makes isLoggable
     * false.
     */
    void setLogWriter(PrintWriter out) throws XQException {
        this.out = out;
    }

    PrintWriter getLogWriter() throws XQException {
        return out;
    }

    /**
     * Recognizes System.out, System.err and null, ignoring case. A value starting with the
     * case-sensitive tag (file) opens the path after those six characters with auto-flush,
     * replacing an existing file's contents. Any other value, or a file that cannot be opened,
     * leaves out as it was, which is null for a new logger.
     */
    protected void setLog(String msg) {
        if (msg.equalsIgnoreCase("System.out")) {
            out = new PrintWriter(System.out);
        } else if (msg.equalsIgnoreCase("System.err")) {
            out = new PrintWriter(System.err);
        } else if (msg.equalsIgnoreCase("null")) {
            // The null target is a writer that discards every byte, so isLoggable is true and
            // trace calls run, but nothing is written.
            out = new PrintWriter(new OutputStream() {
                    public void write(byte[] b, int off, int len) throws IOException {
                    }
                      public void write(byte[] b) throws IOException
                      {
                      }
                    public void write(int b) throws IOException {
                    }
                });
        } else if (msg.startsWith("(file)")) {
            try {
                // For example, (file)spy.log opens spy.log relative to the working directory.
                FileOutputStream fos = new FileOutputStream(msg.substring(6));
                out = new PrintWriter(fos, true);
            } catch (FileNotFoundException e) {
            }
        }
    }

    protected void setLogDOM(boolean logDOM) {
        this.logDOM = logDOM;
    }

    protected void setLogSAX(boolean logSAX) {
        this.logSAX = logSAX;
    }

    protected void setLogSTAX(boolean logSTAX) {
        this.logSTAX = logSTAX;
    }

    protected void setLogTName(boolean logTName) {
        this.logTName = logTName;
    }

    protected void setLogTimestamp(boolean logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    /**
     * 0 disables the limit; bytesToString also halves this value to get its byte budget.
     */
    protected void setLineLimit(int lineLimit) {
        this.linelimit = lineLimit;
    }

    //---------------------------------------------------------------------
    // App helper
    //---------------------------------------------------------------------

    protected String toString(boolean b) {
        return Boolean.toString(b);
    }

    protected String toString(char ch) {
        return String.valueOf(ch);
    }

    protected String toString(byte b) {
        return Byte.toString(b);
    }

    protected String toString(short s) {
        return Short.toString(s);
    }

    protected String toString(int i) {
        return Integer.toString(i);
    }

    protected String toString(long l) {
        return Long.toString(l);
    }

    protected String toString(float f) {
        return Float.toString(f);
    }

    protected String toString(double d) {
        return Double.toString(d);
    }

    /**
     * A null string becomes the text null, like the other object overloads.
     */
    protected String toString(String s) {
        return s == null ? "null" : s;
    }

    protected String toString(byte[] b) {
        return bytesToString(b);
    }

    protected String toString(int[] ia) {
        return intArrayToString(ia);
    }

    protected String toString(String[] sa) {
        return stringArrayToString(sa);
    }

    /**
     * Hex digits indexed by a nibble value, used by bytesToString.
     */
    private final char[] Digits =
    {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * With logDOM set, the node is rendered by SpyNode.toString; otherwise its own toString is
     * used.
     */
    protected String toString(Node n) {
        String str = null;
        if (n == null) {
            str = "null";
        } else if (logDOM) {
            str = SpyNode.toString(n);
        } else {
            str = n.toString();
        }
        return str;
    }

    /**
     * Nodes reached through the Object overload get the same logDOM treatment as in the Node
     * overload; other objects use their own toString.
     */
    protected String toString(Object o) {
        String str = null;
        if (o == null) {
            str = "null";
        } else if (o instanceof Node && logDOM) {
            str = SpyNode.toString((Node)o);
        } else {
            str = o.toString();
        }
        return str;
    }

    //---------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------

    final String bytesToString(byte[] bytes) {
        int length;
        StringBuffer ret;
        byte b;

        // Null prints as null rather than as an empty string, so it can be told apart from an
        // empty array.
        if (bytes == null) {
            return "null";
        }
        length = bytes.length;

        // with a line limit, only a leading part of the bytes is hex-encoded
        if (linelimit != 0) {
            // The limit is halved, so 100 bytes with a limit of 80 give min(100, 40) = 40 bytes,
            // or 80 hex digits, while 10 bytes with the same limit give all 10 bytes. A limit of 0
            // encodes every byte.
            length = Math.min(length, linelimit / 2);
        }
        ret = new StringBuffer(length * 2);

        for (int i = 0; i < length; i++) {
            b = bytes[i];
            // The shift sign-extends negative bytes, and the mask keeps only the high nibble; for
            // example, byte -1 gives index 15 twice, so FF.
            ret.append(Digits[(b >> 4) & 0x0F]);
            ret.append(Digits[b & 0x0F]);
        }
        return ret.toString();
    }

    /**
     * Formats as {1,2,3}; an empty array gives {} because maxIdx is -1 and the loop does not run.
     */
    final String intArrayToString(int[] ia) {
        if (ia == null) {
            return "null";
        }
        StringBuffer sbuf = new StringBuffer();
        sbuf.append('{');

        final int maxIdx = ia.length - 1;
        for (int i = 0; i <= maxIdx; i++) {
            sbuf.append(ia[i]);
            if (i < maxIdx) {
                sbuf.append(',');
            }
        }
        sbuf.append('}');

        return sbuf.toString();
    }

    /**
     * Uses the same layout as intArrayToString; StringBuffer appends a null element as null,
     * giving for example {a,null}.
     */
    final String stringArrayToString(String[] sa) {
        if (sa == null) {
            return "null";
        }
        StringBuffer sbuf = new StringBuffer();
        sbuf.append('{');

        final int maxIdx = sa.length - 1;
        for (int i = 0; i <= maxIdx; i++) {
            sbuf.append(sa[i]);
            if (i < maxIdx) {
                sbuf.append(',');
            }
        }
        sbuf.append('}');

        return sbuf.toString();
    }
}
