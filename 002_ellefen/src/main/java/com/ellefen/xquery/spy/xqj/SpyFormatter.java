package com.ellefen.xquery.spy.xqj;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Format the Spy Output
 *
 */
public class SpyFormatter extends Formatter {

  /**
   * Platform line separator, appended after every formatted line.
   */
  protected static final StringBuffer EOL = new StringBuffer(System.getProperty("line.separator"));
 
  private boolean _logTName; //should the spied thread's name be logged
  private boolean _logTimestamp; // should timestamp be logged
  Formatter _parentFormatter; // Default formatter
   
  /**
   * Maximum line length. A value of 0 or less turns truncation off.
   */
  private int _lineLimit;

  // Creates SpyFormatter with default parent formatter and logging options
  public SpyFormatter() {
    // The defaults are a SimpleFormatter parent with no timestamp and no thread name.
    this(new SimpleFormatter(), false, false);
  }
   
  // Creates SpyFormatter
  public SpyFormatter(Formatter parent, boolean logTimestamp, boolean logTName) {
    this._parentFormatter = parent;
    this._logTName = logTName;
    this._logTimestamp = logTimestamp;
  }

  // Reformat record if it is part of XQJ logging or delegate it to the parent
  public String format(LogRecord lr) {

    // The message is used as a marker. Any record whose message is not one of the three XQJ
    // markers goes to the parent formatter unchanged.
    String message = lr.getMessage();

    // Log XQJENTRY event
    if ("XQJENTRY".equals(message))
      return logEntry(lr);
    else
      // Log XQJRETURN event
      if ("XQJRETURN".equals(message))
        return logReturn(lr);

    else
      // Log Throwing event
      if ("XQJTHROW".equals(message))
        return logThrown(lr);

    // Default logging
    return _parentFormatter.format(lr);
  }

  // Log entering the XQJ method
  private String logEntry(LogRecord lr) {
     
    // Reformat data
    Object[] arguments = lr.getParameters();
     
    int length = (arguments != null) ? arguments.length : 0;
     
    // Get thread name
    String threadName = ("ID:" + lr.getThreadID());
    // If the last parameter is a Logger.ClassicThreadName, it supplies the thread name and is
    // dropped from the printed parameters. For example, [a, b, name] prints a and b under that
    // name.
    if ((length > 0) && (arguments[length - 1] instanceof Logger.ClassicThreadName))
    {
      threadName = ((Logger.ClassicThreadName) arguments[length - 1]).getName();
      length--;
    }
     
    // Log entering the method 
    String methodName = lr.getSourceClassName() + '.' + lr.getSourceMethodName();
    StringBuffer sb = new StringBuffer(logLine(lr, methodName, threadName));
    sb.append(EOL);
         
    // Log method parameters
    for (int i = 0; i < length; i++) {
      // Each remaining parameter is written on its own prefixed line, using String.valueOf.
      sb.append(logLine(lr, String.valueOf(arguments[i]), threadName));
      sb.append(EOL);
    }
     
    return sb.toString();
  }
   
  //Log the OK return from an XQJ Method
  private String logReturn(LogRecord lr) {
    Object[] arguments = lr.getParameters();
    int length = (arguments != null) ? arguments.length : 0;
     
    // Get Thread name
    String threadName = ("ID:" + lr.getThreadID());
    if ((length > 0) && (arguments[length - 1] instanceof Logger.ClassicThreadName))
    {
      threadName = ((Logger.ClassicThreadName) arguments[length - 1]).getName();
      length--;
    }
     
    // The check below counts the parameters left after the thread-name entry, so [42, name] and
    // [42] both log "OK (42)".
    String message = null;
     
    // If any arguments were passed in (return value)
    if (length > 0)
      message = logLine(lr, "OK (" + arguments[0] + ")", threadName);
    else
      message = logLine(lr, "OK", threadName);
         
    return message + EOL;
  }
   
  // Log Throwing
  private String logThrown(LogRecord lr) {
    Object[] arguments = lr.getParameters();
    int length = (arguments != null) ? arguments.length : 0;
       
    // Get thread name
    String threadName = ("ID:" + lr.getThreadID());
    if ((length > 0) && (arguments[length - 1] instanceof Logger.ClassicThreadName))
    {
      threadName = ((Logger.ClassicThreadName) arguments[length - 1]).getName();
      length--;
    }
     
    // Log throwing 
    String methodName = lr.getSourceClassName() + '.' + lr.getSourceMethodName() + " throwing";

    StringBuffer sb = new StringBuffer(logLine(lr, methodName, threadName));   
    sb.append(EOL);

    // Print stack trace to a StringWriter
    StringWriter sw = new StringWriter();
    // An XQJTHROW record must carry a Throwable. Its full stack trace follows the header line
    // unprefixed.
    lr.getThrown().printStackTrace(new PrintWriter(sw));
    sb.append(sw.toString());
     
    return sb.toString();
  }
 
  // Builds one log line: "spy" prefix, optional thread name and timestamp, then the message
  private String logLine(LogRecord lr, String message, String threadName) {
    // When enabled, the thread name appears in parentheses right after "spy".
    String tName = "";
    if (_logTName) tName = "(" + threadName + ")";
       
    StringBuffer ts = new StringBuffer(25);
    // Add the timestamp
    if (_logTimestamp) {
      // The layout is (yyyy/MM/dd HH:mm:ss.S). Every field except milliseconds is zero-padded to
      // two digits, so 5 ms prints as ".5", not ".005".
      GregorianCalendar cd = new GregorianCalendar();
      cd.setTimeInMillis(lr.getMillis());
      ts.append('(');
      ts.append(cd.get(Calendar.YEAR));
      ts.append('/');
      int month = cd.get(Calendar.MONTH) + 1;
      if (month < 10) ts.append('0');
      ts.append(month);
      ts.append('/');
      int day = cd.get(Calendar.DAY_OF_MONTH);
      if (day < 10) ts.append('0');
      ts.append(day);
      ts.append(' ');
      int hour = cd.get(Calendar.HOUR_OF_DAY);
      if (hour < 10) ts.append('0');
      ts.append(hour);
      ts.append(':');
      int minutes = cd.get(Calendar.MINUTE);
      if (minutes < 10) ts.append('0');
      ts.append(minutes);
      ts.append(':');
      int seconds = cd.get(Calendar.SECOND);
      if (seconds < 10) ts.append('0');
      ts.append(seconds);
      ts.append('.');
      ts.append(cd.get(Calendar.MILLISECOND));
      ts.append(')');
    }
     
    // Move a leading newline of the message in front of the prefix
    String textPre = "spy" + tName + ts + ">> ";
    // A leading newline is moved in front of the prefix. It then shows as a blank line instead of
    // separating "spy>> " from its text.
    if (message.startsWith("\n")) {
      message = message.substring(1);
      textPre = "\n" + textPre;
    } 
    String result = textPre + message;
    if ((_lineLimit > 0) && (result.length() > _lineLimit))
    {
      // A line over the limit is cut to limit-1 chars and ".." is added. With a limit of 10, the
      // output is 9 chars plus "..", 11 in total.
      result = result.substring(0, _lineLimit - 1);
      result = result + "..";
    }
     
    return result;
  }
   
}
