/*
 * Formats java.util.logging records, giving call-tracing records a compact layout and handing
 * every other record to a wrapped parent formatter. format picks the layout by comparing the
 * record message with the markers XQJENTRY, XQJRETURN and XQJTHROW, and the matching method builds
 * each output line through logLine. Each of those methods takes the thread label from a trailing
 * Logger.ClassicThreadName parameter when one is present, otherwise from the record's thread ID,
 * and leaves that marker out of the printed parameters. logLine adds the spy prefix, the optional
 * thread label and timestamp, and truncation when a line limit is positive.
 */
package com.ellefen.xquery.spy.ddxq3;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Spy message formater class
 * 
 */
public class SpyFormatter extends Formatter {

    /**
     * Platform line separator, appended after each line built by logLine.
     */
    protected static final StringBuffer EOL = new StringBuffer(System.getProperty( "line.separator"));
    private boolean _logTName; //true - log thread name
    private boolean _logTimestamp; //true - log timestamp
    /**
     * logLine truncates only when this is positive.
     */
    private int _lineLimit; //maximum number of characters to write per each line

    // A reference to the Formatter we are encasing with the SpyFormatter.
    Formatter _parentFormatter;

    /**
     * Uses SimpleFormatter for records that carry none of the markers, with neither timestamp nor
     * thread label.
     */
    public SpyFormatter() {
        this(new SimpleFormatter(), false, false);
    }

    /**
     * The timestamp flag comes before the thread-name flag in the arguments, the reverse of the
     * field order above.
     */
    public SpyFormatter(Formatter parentFormatter, boolean logTimestamp, boolean logTName) {
        _parentFormatter = parentFormatter;
        _logTName        = logTName;
        _logTimestamp    = logTimestamp;
    }

    public String format(LogRecord l) {
        String message = l.getMessage();

        // equals is called on the constant, so a record with a null message falls through to the
        // parent formatter.
        if ("XQJENTRY".equals(message)) {
            return logEntry(l);
        } else if ("XQJRETURN".equals(message)) {
            return logReturn(l);
        } else if ("XQJTHROW".equals(message)) {
            return logThrown(l);
        } else {
            return _parentFormatter.format(l);
        }        
    }
    
    /**
     * Writes the Class.method line, then one line per parameter in order. Parameters [q, 5,
     * marker] give three lines: "spy>> Cls.m", "spy>> q" and "spy>> 5".
     */
    private String logEntry(LogRecord record) {
        Object parameters[] = record.getParameters();
        StringBuffer returnBuffer;
        String logThreadName;
        
        // A null parameter array counts as no parameters.
        int paramsLen = parameters != null ? parameters.length : 0;
        
        logThreadName = "ID:"+record.getThreadID();
        // Only the last parameter is checked for the thread-name marker. Reducing paramsLen keeps
        // that marker out of the printed lines.
        if ((paramsLen > 0) && (parameters[paramsLen -1] instanceof Logger.ClassicThreadName)) {
            logThreadName = ((Logger.ClassicThreadName)parameters[paramsLen - 1]).getName();
            paramsLen--;
        }
        
        returnBuffer = new StringBuffer(logLine(record, record.getSourceClassName() + '.' + record.getSourceMethodName(), logThreadName ));
        returnBuffer.append(EOL);

        for (int i = 0; i < paramsLen; i++) {
            returnBuffer.append(logLine(record, String.valueOf(parameters[i]), logThreadName ));
            returnBuffer.append(EOL);
        }

        return returnBuffer.toString();
    }

    /**
     * Writes a single line. Only the first remaining parameter is shown as the result, and any
     * further ones are ignored.
     */
    private String logReturn(LogRecord record) {
        Object parameters[] = record.getParameters();
        String logLine;
        String logThreadName;
        
        int paramsLen = parameters != null ? parameters.length : 0;
        
        logThreadName = "ID:" +record.getThreadID();
        if ((paramsLen > 0) && (parameters[paramsLen-1] instanceof Logger.ClassicThreadName)) {
            logThreadName = ((Logger.ClassicThreadName)parameters[paramsLen - 1]).getName();
            paramsLen--;
        }

        // This tests the parameters left after a trailing thread-name entry. For example,
        // [result, name] and [result] both give "OK (result)".
        if (paramsLen > 0) {
            logLine = logLine( record, ("OK ("+parameters[0]+")"), logThreadName);
        }
        else {
            logLine = logLine( record, "OK", logThreadName);
        }
        
        StringBuffer returnBuffer = new StringBuffer(logLine);
        returnBuffer.append(EOL);

        return returnBuffer.toString();
    }

    /**
     * Expects a record that carries a Throwable, since getThrown() is dereferenced without a
     * check. Parameters other than the thread-name marker are not printed.
     */
    private String logThrown(LogRecord record) {
        Object parameters[] = record.getParameters();
        int paramsLen = parameters != null ? parameters.length : 0;
        String logThreadName = "ID:" + record.getThreadID();
        
        if ((paramsLen > 0) && (parameters[paramsLen - 1] instanceof Logger.ClassicThreadName)) {
            logThreadName = ((Logger.ClassicThreadName)parameters[paramsLen - 1]).getName();
            paramsLen--;
        }

        StringBuffer returnBuffer = new StringBuffer(logLine(record, (record.getSourceClassName()+'.'+record.getSourceMethodName()+" throwing"), logThreadName));        
        returnBuffer.append(EOL);

        StringWriter strWriter = new StringWriter();
        // The stack trace is captured into a string and brings its own line endings, so no EOL is
        // added after it.
        PrintWriter pWriter = new PrintWriter(strWriter);
        record.getThrown().printStackTrace(pWriter);
        returnBuffer.append(strWriter.toString());
        
        return returnBuffer.toString(); 
    }

    /**
     * Builds "spy", then "(label)" when thread names are on, then "(yyyy/MM/dd HH:mm:ss.ms)" when
     * timestamps are on, then ">> " and the call text.
     */
    private String logLine( LogRecord record, String callName, String logThreadName) {
        String     logTName    = "";
        
        if (_logTName) {
            logTName    = "(" + logThreadName + ")";
        }

        StringBuffer ts = new StringBuffer(25);
        if (_logTimestamp) {

            int n;
            Calendar rightNow = new GregorianCalendar();
            rightNow.setTimeInMillis(record.getMillis());

            ts.append('(');
            ts.append(rightNow.get(Calendar.YEAR));
            ts.append('/');
            // Calendar.MONTH is zero-based
            n = rightNow.get(Calendar.MONTH) + 1;
            if (n < 10) {
              ts.append('0');
            }
            ts.append(n);
            ts.append('/');
            n = rightNow.get(Calendar.DAY_OF_MONTH);
            if (n < 10) {
              ts.append('0');
            }
            ts.append(n);
            ts.append(' ');

            n = rightNow.get(Calendar.HOUR_OF_DAY);
            if (n < 10) {
              ts.append('0');
            }
            ts.append(n);
            ts.append(':');
            n = rightNow.get(Calendar.MINUTE);
            if (n < 10) {
              ts.append('0');
            }
            ts.append(n);
            ts.append(':');
            n = rightNow.get(Calendar.SECOND);
            if (n < 10) {
              ts.append('0');
            }
            ts.append(n);
            ts.append('.');
            // Milliseconds are not zero-padded, so 7 ms prints as ".7" and 70 ms as ".70".
            n = rightNow.get(Calendar.MILLISECOND);
            ts.append(n);
            ts.append(')');
        }
        String logLine;
        // A leading newline is moved ahead of the prefix, so "\nfoo" becomes "\nspy>> foo" and the
        // entry starts on a fresh line.
        if (callName.startsWith("\n")) {
             callName = callName.substring(1);
             logLine = "\nspy"+logTName+ts+">> " + callName;
        }
        else {
             logLine = "spy"+logTName+ts+">> " + callName;
        }
        
        // Keeps limit minus one characters and appends "..", so the result is one character longer
        // than the limit. With a limit of 10, "spy>> abcdefgh" becomes "spy>> abc..".
        if (_lineLimit > 0 && logLine.length() > _lineLimit) {
            logLine = logLine.substring(0, (_lineLimit - 1));
            logLine += "..";
        }
        return logLine;
    }
   
}
