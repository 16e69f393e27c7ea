package com.ellefen.xquery.spy.xqj;

import com.ellefen.xquery.util.KeyValueParser;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.ExtLogControl;
import com.ellefen.xquery.xqj.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.xquery.XQException;

import org.w3c.dom.Node;

/**
 *   This class provides the basic supporting functionality for
 *   the logging of XQJ events.
 **/

abstract class Logger implements ExtLogControl {

    /**
     *  General protected Logger constructor.
     *  @param spyAttributes A semicolon separated list of attributes
     *      that have the form <BR> "<attr-name>=<attr-value>".
     *      For example: <BR>
     *          <CODE>"log=(file)/tmp/logfile;linelimit=256"</CODE>
     *      <P>
     *      Supported values for <CODE><attr-name></CODE> are:<BR>
     *      <DL>
     *         <DT>log</DT>
     *             <DD><CODE><attr-name></CODE>=<CODE>(file)&lt;filename&gt;</CODE></DD>
     *             <DD><CODE><attr-name></CODE>=<CODE>System.out</CODE></DD>
     *             <DD><CODE><attr-name></CODE>=<CODE>System.err</CODE></DD>
     *         <DT>linelimit</DT>
     *             <DD><CODE>linelimit</CODE>=<CODE>&lt;number&gt;</CODE></DD>
     *         <DT>logDOM</DT>
     *             <DD><CODE>logDOM</CODE>=<CODE>yes</CODE></DD>
     *         <DT>logSAX</DT>
     *             <DD><CODE>logSAX</CODE>=<CODE>yes</CODE></DD>
     *         <DT>logSTAX</DT>
     *             <DD><CODE>logSTAX</CODE>=<CODE>yes</CODE></DD>
     *         <DT>logTimeStamp</DT>
     *             <DD><CODE>logTimeStamp</CODE>=<CODE>yes</CODE></DD>
     *         <DT>logTName</DT>
     *             <DD><CODE>logTName</CODE>=<CODE>yes</CODE></DD>
     *         <DT>enable</DT>
     *             <DD><CODE>enable</CODE>=<CODE>yes</CODE></DD>
     *             <DD><CODE>enable</CODE>=<CODE>no</CODE></DD>
     *         <DT>log</DT>
     *             <DD><CODE>log</CODE>=<CODE>(file)&lt;filename&gt;</CODE></DD>
     *             <DD><CODE>log</CODE>=<CODE>System.out</CODE></DD>
     *             <DD><CODE>log</CODE>=<CODE>System.err</CODE></DD>
     *      </DL>
     *  @throws XQException Thrown if <CODE>spyAttributes==null</CODE>
     *      or if an invalid attribute is specified.
     **/

    protected Logger(String spyAttributes) throws XQException {
        // A null attribute string is rejected before parsing. An empty string still goes to the
        // parser, and if it yields no keys the field defaults apply: no writer and logging
        // enabled.
        if ( spyAttributes == null )
            throw Util.createXQException( "XQJ0011" );

        setSpyAttributes( spyAttributes );
    }




    /**
     *  Copy constructor
     **/

    protected Logger (Logger args) {
        // The writer reference is shared rather than reopened. A copy writes to the same
        // destination, and anything done to that writer affects both objects.
        this.out             = args.out;
        this.linelimit       = args.linelimit;
        this.logDOM          = args.logDOM;
        this.logSAX          = args.logSAX;
        this.logSTAX         = args.logSTAX;
        this.logTimestamp    = args.logTimestamp;
        this.logTName        = args.logTName;
        this.enable          = args.enable;
        this.jsr47           = args.jsr47;
    }




    /**
     *  Set parameters for driver spy.  Attributes have the form
     *  <CODE><attr-name>=<attr-value></CODE>. For example:
     *  <CODE>"log=(file)/tmp/logfile;linelimit=256"</CODE>
     *  <P>
     *  Supported values for <CODE><attr-name></CODE> are:<BR>
     *  <DL>
     *      <DT>log</DT>
     *          <DD><CODE><attr-name></CODE>=<CODE>(file)&lt;filename&gt;</CODE></DD>
     *          <DD><CODE><attr-name></CODE>=<CODE>System.out</CODE></DD>
     *          <DD><CODE><attr-name></CODE>=<CODE>System.err</CODE></DD>
     *      <DT>linelimit</DT>
     *          <DD><CODE>linelimit</CODE>=<CODE>&lt;number&gt;</CODE></DD>
     *      <DT>logDOM</DT>
     *          <DD><CODE>logDOM</CODE>=<CODE>yes</CODE></DD>
     *      <DT>logSAX</DT>
     *          <DD><CODE>logSAX</CODE>=<CODE>yes</CODE></DD>
     *      <DT>logSTAX</DT>
     *          <DD><CODE>logSTAX</CODE>=<CODE>yes</CODE></DD>
     *      <DT>logTimeStamp</DT>
     *          <DD><CODE>logTimeStamp</CODE>=<CODE>yes</CODE></DD>
     *      <DT>logTName</DT>
     *          <DD><CODE>logTName</CODE>=<CODE>yes</CODE></DD>
     *      <DT>enable</DT>
     *          <DD><CODE>enable</CODE>=<CODE>yes</CODE></DD>
     *          <DD><CODE>enable</CODE>=<CODE>no</CODE></DD>
     *      <DT>log</DT>
     *          <DD><CODE>log</CODE>=<CODE>(file)&lt;filename&gt;</CODE></DD>
     *          <DD><CODE>log</CODE>=<CODE>System.out</CODE></DD>
     *          <DD><CODE>log</CODE>=<CODE>System.err</CODE></DD>
     *  </DL>
     *
     *  @param spyAttributes spy attributes
     *  @throws XQException Thrown if invalid attribute is specified
     **/


    private void setSpyAttributes(String spyAttributes) throws XQException {
        try {
            KeyValueParser kvp = new KeyValueParser(spyAttributes, KeyValueParser.DEFAULT_CONTROL);

            // Run though keys
            Iterator iter = kvp.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String val = kvp.get(key);
                setSpyAttribute(key, val);
            }

        } catch (XQueryException jspe) {
            // Parser failures are reported as an XQException. The raw parser message is included
            // in the text, and the original exception is kept as the cause.
            XQException xqe;
            xqe = Util.createXQException( "DS0007", new Object[] {jspe.getRawMessage()} );
            xqe.initCause( jspe );
            throw xqe;
        }
    }


    /**
     *  Set parameter or log spy.
     *
     *  @param attrName Name of attribute
     *  @param attrVal Value of attribute
     **/

    private void setSpyAttribute(String attrName, String attrVal) throws XQException {
        // Both name and value are trimmed before matching, so " logDOM = yes " is accepted. Names
        // are compared without regard to case.
        attrName = attrName.trim();
        attrVal  = attrVal.trim();

        if ( attrName.equalsIgnoreCase(LOG) ) {
            setLog( attrVal );
        } else if ( attrName.equalsIgnoreCase(LINELIMIT) ) {
            try {
                setLineLimit( Integer.parseInt( attrVal ) );
            } catch ( NumberFormatException nfe ) {
                throw Util.createXQException( "XQJ0092",
                                              new String [] {LINELIMIT, attrVal} );
            }
        } else if ( attrName.equalsIgnoreCase(LOGDOM) ) {
            setLogDOM( toBoolean( LOGDOM, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(LOGSAX) ) {
            setLogSAX( toBoolean( LOGSAX, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(LOGSTAX) ) {
            setLogSTAX( toBoolean( LOGSTAX, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(LOGTIMESTAMP) ) {
            setLogTimestamp( toBoolean( LOGTIMESTAMP, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(LOGTNAME ) ) {
            setLogTName( toBoolean( LOGTNAME, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(ENABLE) ) {
            setEnableLogging( toBoolean( ENABLE, attrVal ).booleanValue() );
        } else if ( attrName.equalsIgnoreCase(JSR47) ) {
            setEnableJSR47( toBoolean( JSR47, attrVal ).booleanValue() );
        } else {
            // An unrecognised name fails the whole attribute string. Settings applied from earlier
            // keys remain in place.
            throw Util.createXQException( "XQJ0020", new String[] {attrName} );
        }
    }


    /**
     *  Sets the <CODE>PrintWriter</CODE> object to be used for logging.
     *  The specified writer replaces the existing one. This object
     *  may not be used to concatenate the old and the new output.
     *  This method does not close the previous output stream (if any).
     *  @param out Reference to a <CODE>java.io.PrintWriter</CODE> instance.
     *      If set to <CODE>null</CODE>, spy logging is disabled.
     **/

    void setLogWriter (PrintWriter out) throws XQException {
        // The previous writer is neither flushed nor closed. Null here makes isLoggable() return
        // false.
        this.out = out;
    }




    /**
     *  Gets the log writer for this object.
     *
     *  The log writer is a character output stream to which all logging
     *  and tracing messages will be printed.
     *
     *  @return <CODE>PrintWriter</CODE> object or <CODE>null</CODE> if none
     **/

    PrintWriter getLogWriter () throws XQException {
        return out;
    }




    /**
     *  Set the log spy output stream.  For example,<BR>
     *  <CODE>(file)&lt;filename&gt;</CODE>, or <BR>
     *  <CODE>System.out</CODE>, <CODE>System.err</CODE> or <CODE>null</CODE>
     **/
    protected void setLog(String log) {
        // A value that matches none of these forms leaves out unchanged.
        if ( log.equalsIgnoreCase("System.out") )
            out = new PrintWriter(System.out);
        else if ( log.equalsIgnoreCase("System.err") )
            out = new PrintWriter(System.err);
        else if ( log.equalsIgnoreCase("null") )
            out = new PrintWriter(
                    new OutputStream() {
                        public void write (byte[] buf, int off, int len) 
                                throws IOException {}
                        
                        public void write (byte[] buf) 
                                throws IOException {}
                        
                        public void write ( int b )
                                throws IOException {}
                    }
            );
        else if ( log.startsWith("(file)") ) {
            try {
                // The six characters of "(file)" are stripped, so "(file)/tmp/logfile" opens
                // "/tmp/logfile". Unlike the other forms, this prefix check is case-sensitive.
                // Opening the file truncates any existing content.
                OutputStream fos = new FileOutputStream( log.substring(6) );

                // The file writer is created with auto-flush. The System.out and System.err
                // writers are not, so they rely on the explicit flush calls in log() and logLn().
                out = new PrintWriter(fos, true);
            } catch ( FileNotFoundException fnfe ) {
            }
        }
    }


    /**
     *  Set the spy log redirect
     **/
    protected void setLogDOM(boolean flag) {
        logDOM = flag;
    }


    /**
     *  Set the spy sax redirect
     **/
    protected void setLogSAX(boolean flag) {
        logSAX = flag;
    }


    /**
     *  Set the spy stax redirect
     **/
    protected void setLogSTAX(boolean flag) {
        logSTAX = flag;
    }


    /**
     *  Set the spy log thread name
     **/
    protected void setLogTName(boolean flag) {
        logTName = flag;
    }


    /**
     *  Set the spy log time stamp
     **/
    protected void setLogTimestamp(boolean flag) {
        logTimestamp = flag;
    }


    /**
     *  Set the spy log lineLimit.  Long log lines are truncated at around
     *  "lineLimit" characters.
     **/
    protected void setLineLimit(int lineLimit) {
        linelimit = lineLimit;
    }





    /**
     *  Enable/disable logging during execution.
     *  @param enableLogging <CODE>true</CODE> if logging is 
     *  to be enabled;
     *  <CODE>false</CODE> if logging is to be disabled.
     **/

    public void setEnableLogging (boolean enableLogging) {
        enable = enableLogging;
    }




    /**
     *  Enable/disable jsr047 logging during execution.
     *  @param enableJsr047 <CODE>true</CODE> to use java
     *  standard logging; otherwise, <CODE>false</CODE>.
     **/

    private void setEnableJSR47 ( boolean enableJsr047 ) {
        jsr47 = enableJsr047;
    }




    /**
     *  Check to see if log message generation is to occur.  
     *  @return <CODE>true</CODE> if logging for this object is 
     *  enabled.
     **/

    protected boolean isLoggable() {
        // Only the presence of a writer counts here. The enable flag is separate and is checked in
        // log() and logLn(), while the JSR-47 paths ignore it.
        return out != null;
    }



    /**
     *  Check to see if DOM log redirection occurs for this object.
     *  @return <CODE>true</CODE> if DOM redirect is enabled.
     **/

    protected boolean isLogDOM() {
        return logDOM;
    }



    /**
     *  Check to see if SAX log redirection occurs for this object.
     *  @return <CODE>true</CODE> if SAX redirect is enabled.
     **/

    protected boolean isLogSAX() {
        return logSAX;
    }



    /**
     *  Check to see if STAX log redirection occurs for this object.
     *  @return <CODE>true</CODE> if STAX redirect is enabled.
     **/

    protected boolean isLogSTAX() {
        return logSTAX;
    }



    /**
     *  Check to see if log message generation is to occur.  
     *  @return <CODE>true</CODE> if logging for this object is 
     *  enabled.
     **/

    public boolean getEnableLogging () {
        return enable;
    }



    /**
     *  Called to log an entry to a method.  
     *  @param className Name of the class being called.
     *  @param methodName Name of the method being called.
     **/

    protected void enterMethodCall (String className, String methodName) {
        // Callers must check isLoggable() first. The text path writes to out without a null check,
        // and the assertion only catches a missing check when assertions are on.
        assert isLoggable();

        // The lock is static and shared by every Logger and subclass. Lines from different objects
        // and threads therefore never interleave, and the multi-line entries below stay together.
        synchronized ( mutex ) {
            if ( jsr47 ) {
                java.util.logging.Logger logger = 
                        java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                // The thread name is captured now, in the calling thread, so a handler that
                // formats the record later still sees the original thread.
                if ( logTName ) logger.logp( Level.FINER, className, methodName, "XQJENTRY", new ClassicThreadName() );
                else            logger.logp( Level.FINER, className, methodName, "XQJENTRY" );
            } else {
                logLn( className + '.' + methodName );
            }
        }
    }



    /**
     *  Called to log an entry to a method which has an argument list.  
     *  @param className Name of the class being called.
     *  @param methodName Name of the method being called.
     *  @param argument List of arguments to the method being called.
     **/

    protected void enterMethodCall (String className, String methodName, 
                                    String argument) {
        assert isLoggable();

        synchronized ( mutex ) {
            if ( jsr47 ) {
                java.util.logging.Logger logger = 
                        java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if ( logTName ) logger.logp( Level.FINER, className, methodName, "XQJENTRY", new Object[] { argument, new ClassicThreadName() } );
                else            logger.logp( Level.FINER, className, methodName, "XQJENTRY", new Object[] { argument } );
            } else {
                logLn( className + '.' + methodName );
                logLn( argument );
            }
        }
    }



    /**
     *  Called to log an entry to a method which has an argument list.  
     *  @param className Name of the class being called.
     *  @param methodName Name of the method being called.
     *  @param arguments List of arguments to the method being called.
     **/

    protected void enterMethodCall (String className, String methodName, 
                                    String[] arguments) {
        assert isLoggable();

        synchronized ( mutex ) {
            if ( jsr47 ) {
                java.util.logging.Logger logger = 
                        java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                if ( logTName ) {
                    // The thread name is appended after the arguments. This keeps each argument at
                    // its own index, with the thread name at index arguments.length. For two
                    // arguments, args is {a0, a1, threadName}.
                    Object[] args = new Object[arguments.length + 1];
                    for (int i = 0; i < arguments.length; i += 1)
                        args[i] = arguments[i];
                    args[arguments.length] = new ClassicThreadName();
                    logger.logp( Level.FINER, className, methodName, "XQJENTRY", args );
                } else
                    logger.logp( Level.FINER, className, methodName, "XQJENTRY", arguments );
            }
            else {
                logLn( className + '.' + methodName );

                for ( int i = 0; i < arguments.length; i += 1 ) {
                    logLn( arguments[i] );
                }
            }
        }
    }



    /**
     *  Called to indicate successful exit from a method.  
     *  @param className Name of the class being called.
     *  @param methodName Name of the method being called.
     *  @param returnValue Formatted return value, or <CODE>null</CODE> if none.
     **/

    protected void exitMethodCall (String className, String methodName, 
                                   String returnValue) {
        assert isLoggable();

        synchronized ( mutex ) {
            if ( jsr47 ) {
                java.util.logging.Logger logger = 
                        java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");
                // A null return value adds no value parameter, so the record carries either
                // nothing or just the thread name.
                if ( returnValue == null ) {
                    if ( logTName ) logger.logp( Level.FINER, className, methodName, "XQJRETURN", new Object[] { new ClassicThreadName() } );
                    else            logger.logp( Level.FINER, className, methodName, "XQJRETURN" );
                } else {
                    if ( logTName ) logger.logp( Level.FINER, className, methodName, "XQJRETURN", new Object[] { returnValue, new ClassicThreadName() } );
                    else            logger.logp( Level.FINER, className, methodName, "XQJRETURN", new Object[] { returnValue } );
                }
            } else {
                if ( returnValue == null )
                    logLn( "OK" );
                else
                    logLn( "OK (" + returnValue + ")" );
            }
        }
    }



    /**
     *  Called to indicate exception exit from a method.  
     *  @param className Name of the class being called.
     *  @param methodName Name of the method being called.
     *  @param e Exception object being thrown.
     **/

    protected void exitMethodCall (String className, String methodName, 
                                   Exception e) {
        assert isLoggable();

        synchronized ( mutex ) {
            if ( jsr47 ) {
                java.util.logging.Logger logger = 
                        java.util.logging.Logger.getLogger("com.ellefen.xquery3.xqj");

                // A LogRecord is built by hand because logp has no overload that takes both a
                // Throwable and parameters. The thread name must travel as a parameter next to the
                // exception.
                LogRecord lr = new LogRecord( Level.FINER, "XQJTHROW" );
                lr.setSourceClassName( className );
                lr.setSourceMethodName( methodName );
                lr.setThrown( e );
                if ( logTName ) lr.setParameters( new Object[] { new ClassicThreadName() } );

                logger.log( lr );
            } else {
                logLn( className + '.' + methodName + " throwing" );

                // The stack trace is written straight to out. Only the header line goes through
                // logLn, so the trace carries no spy prefix and is not cut at linelimit.
                e.printStackTrace( out );
                out.flush();
            }
        }
    }





    /**
     *  Formats a holdType value.
     *  @param holdType Hold type value to be formatted.
     *  @return Textual version of the holdType value specified.
     **/

    protected static String holdTypeAsString (int holdType) {
        // The int constants map to names for log output. Values with no case are shown as "Unknown
        // (n)", so a bad argument is still visible in the log.
        switch ( holdType ) {
        case 1:
            return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
        case 2:
            return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
        default:
            return "Unknown (" + holdType + ")";
        }
    }



    /**
     *  Formats a scrollType value.
     *  @param scrollType Scroll type value to be formatted.
     *  @return Textual version of the scrollType value specified.
     **/

    protected static String scrollTypeAsString (int scrollType) {
        switch ( scrollType ) {
        case 1:
            return "SCROLLTYPE_FORWARD_ONLY";
        case 2:
            return "SCROLLTYPE_SCROLLABLE";
        default:
            return "Unknown (" + scrollType + ")";
        }
    }



    /**
     *  Formats a langType value.
     *  @param langType Language type value to be formatted.
     *  @return Textual version of the langType value specified.
     **/

    protected static String langTypeAsString (int langType) {
        switch ( langType ) {
        case 1:
            return "LANGTYPE_XQUERY";
        case 2:
            return "LANGTYPE_XQUERYX";
        default:
            return "Unknown (" + langType + ")";
        }
    }



    /**
     *  Formats an event type value.
     *  @param eventType Event type value to be formatted.
     *  @return Textual version of the eventType value specified.
     **/

    protected static String eventAsString (int eventType) {
        switch ( eventType ) {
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
            return "Unknown (" + eventType + ")";
        }
    }



    /**
     *  Formats an XQSequenceType occurrence value.
     *  @param occ Occurrence value to be formatted.
     *  @return Textual version of the occurrence value specified.
     **/

    protected static String occurrenceAsString (int occ) {
        switch ( occ ) {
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
            return "Unknown (" + occ + ")";
        }
    }



    /**
     *  Formats an ItemType itemKind value.
     *  @param itemKind Item kind value to be formatted.
     *  @return Textual version of the itemKind value specified.
     **/

    protected static String itemKindAsString (int itemKind) {
        switch ( itemKind ) {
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
        case 7:
            return "XQITEMKIND_ELEMENT";
        case 8:
            return "XQITEMKIND_ITEM";
        case 9:
            return "XQITEMKIND_NODE";
        case 10:
            return "XQITEMKIND_PI";
        case 11:
            return "XQITEMKIND_TEXT";
        default:
            return "Unknown (" + itemKind + ")";
        }
    }



    /**
     *  Formats an ItemType BaseType value.
     *  @param baseType Base type value to be formatted.
     *  @return Textual version of the baseType value specified.
     **/

    protected static String baseTypeAsString (int baseType) {
        // Any base type code outside 1 to 48 is reported as "Unknown (n)" instead of failing.
        switch ( baseType ) {
        case 1:
            return "XQBASETYPE_UNTYPED";
        case 2:
            return "XQBASETYPE_ANYTYPE";
        case 3:
            return "XQBASETYPE_ANYSIMPLETYPE";
        case 4:
            return "XQBASETYPE_ANYATOMICTYPE";
        case 5:
            return "XQBASETYPE_UNTYPEDATOMIC";
        case 6:
            return "XQBASETYPE_DAYTIMEDURATION";
        case 7:
            return "XQBASETYPE_YEARMONTHDURATION";
        case 8:
            return "XQBASETYPE_ANYURI";
        case 9:
            return "XQBASETYPE_BASE64BINARY";
        case 10:
            return "XQBASETYPE_BOOLEAN";
        case 11:
            return "XQBASETYPE_DATE";
        case 12:
            return "XQBASETYPE_INT";
        case 13:
            return "XQBASETYPE_INTEGER";
        case 14:
            return "XQBASETYPE_SHORT";
        case 15:
            return "XQBASETYPE_LONG";
        case 16:
            return "XQBASETYPE_DATETIME";
        case 17:
            return "XQBASETYPE_DECIMAL";
        case 18:
            return "XQBASETYPE_DOUBLE";
        case 19:
            return "XQBASETYPE_DURATION";
        case 20:
            return "XQBASETYPE_FLOAT";
        case 21:
            return "XQBASETYPE_GDAY";
        case 22:
            return "XQBASETYPE_GMONTH";
        case 23:
            return "XQBASETYPE_GMONTHDAY";
        case 24:
            return "XQBASETYPE_GYEAR";
        case 25:
            return "XQBASETYPE_GYEARMONTH";
        case 26:
            return "XQBASETYPE_HEXBINARY";
        case 27:
            return "XQBASETYPE_NOTATION";
        case 28:
            return "XQBASETYPE_QNAME";
        case 29:
            return "XQBASETYPE_STRING";
        case 30:
            return "XQBASETYPE_TIME";
        case 31:
            return "XQBASETYPE_BYTE";
        case 32:
            return "XQBASETYPE_NONPOSITIVE_INTEGER";
        case 33:
            return "XQBASETYPE_NONNEGATIVE_INTEGER";
        case 34:
            return "XQBASETYPE_NEGATIVE_INTEGER";
        case 35:
            return "XQBASETYPE_POSITIVE_INTEGER";
        case 36:
            return "XQBASETYPE_UNSIGNED_LONG";
        case 37:
            return "XQBASETYPE_UNSIGNED_INT";
        case 38:
            return "XQBASETYPE_UNSIGNED_SHORT";
        case 39:
            return "XQBASETYPE_UNSIGNED_BYTE";
        case 40:
            return "XQBASETYPE_NORMALIZED_STRING";
        case 41:
            return "XQBASETYPE_TOKEN";
        case 42:
            return "XQBASETYPE_LANGUAGE";
        case 43:
            return "XQBASETYPE_NAME";
        case 44:
            return "XQBASETYPE_NCNAME";
        case 45:
            return "XQBASETYPE_NMTOKEN";
        case 46:
            return "XQBASETYPE_ID";
        case 47:
            return "XQBASETYPE_IDREF";
        case 48:
            return "XQBASETYPE_ENTITY";
        default:
            return "Unknown (" + baseType + ")";
        }
    }


    /**
     *  Converts a name value pair to a Boolean.
     **/
    private Boolean toBoolean ( String prmName,
                                String prmValue )
                throws XQException  {

        Boolean boolValue;

        // Only yes, true, no and false are accepted, compared without regard to case. Null or
        // anything else raises an error that names the attribute and the rejected value.
        if ( prmValue != null && prmValue.equalsIgnoreCase( KVP_YES ) ) boolValue = Boolean.TRUE;
        else if ( prmValue != null && prmValue.equalsIgnoreCase( KVP_TRUE ) ) boolValue = Boolean.TRUE;
        else if ( prmValue != null && prmValue.equalsIgnoreCase( KVP_NO ) )  boolValue = Boolean.FALSE;
        else if ( prmValue != null && prmValue.equalsIgnoreCase( KVP_FALSE ) ) boolValue = Boolean.FALSE;
        else throw Util.createXQException( "KVP010",
                                           new Object [] {"spyAttribute",
                                                          prmName, prmValue} );

        return( boolValue );
    }

    
    /**
     *  Called to log a message.
     *  @param message Message to be logged.
     **/

    protected void logLn (String message) {
        // When logging is disabled, the line break and flush are skipped along with the message,
        // so nothing at all reaches out.
        if (enable) {
            log( message );
            out.println();
            out.flush();
        }
    }



    /**
     *  Called to log a message.
     *  @param message Message to be logged.
     **/

    private void log (String message) {
        // log() checks enable again because it prints on its own. logLn() then adds the line break
        // and flush.
        if (enable) {
            // The thread name appears only when logTName is set. Otherwise the prefix is plain
            // "spy" followed by the timestamp, if any.
            String tid = "";
            String timestamp;
            String line;

            if ( logTName )
                tid = "(" + Thread.currentThread().getName() + ")";

            // The buffer stays empty when timestamps are off, and it then adds nothing to the
            // prefix when concatenated. A capacity of 25 fits the full "(yyyy/MM/dd HH:mm:ss.SSS)"
            // form.
            StringBuffer ts = new StringBuffer (25);

            if ( logTimestamp ) {
                Calendar cal = new GregorianCalendar();
                int yr, mon, day, hr, min, sec, msec;

                yr = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based
                mon = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
                hr = cal.get(Calendar.HOUR_OF_DAY);
                min = cal.get(Calendar.MINUTE);
                sec = cal.get(Calendar.SECOND);
                msec = cal.get(Calendar.MILLISECOND);

                ts.append('(');
                ts.append(yr);
                ts.append('/');

                if (mon<10) ts.append('0');
                ts.append(mon);
                ts.append('/');

                if (day<10) ts.append('0');
                ts.append(day);
                ts.append(' ');

                if (hr<10) ts.append('0');
                ts.append(hr);
                ts.append(':');

                if (min<10) ts.append('0');
                ts.append(min);
                ts.append(':');

                if (sec<10) ts.append('0');
                ts.append(sec);
                ts.append('.');

                // Milliseconds are not zero-padded, unlike the other fields, so 5 ms prints as
                // ".5" and the field is one to three digits wide.
                ts.append(msec);
                ts.append(')');
            }


            // A leading newline is moved in front of the "spy" prefix. This way the blank line
            // comes before the prefixed line instead of splitting the prefix from the message.
            if ( message.startsWith("\n") ) {
                message = message.substring(1);
                timestamp = "\nspy" + tid + ts + ">> ";
            } else {
                timestamp = "spy" + tid + ts + ">> ";
            }


            line = timestamp + message;
            // A limit of 0 or below means no truncation. Otherwise the line keeps linelimit-1
            // characters plus "..", so it ends up one character longer than the limit. For
            // example, a limit of 10 on a 15-character line gives 9 + 2 = 11 characters. The
            // prefix counts toward the limit.
            if ( linelimit>0 && line.length()>linelimit ) {
                line = line.substring(0, linelimit-1) + "..";
            }

            out.print( line );
            out.flush();
        }
    }




    /**
     *  Converts a boolean value to a String.
     **/

    protected String toString(boolean arg) {
        return Boolean.toString(arg);
    }




    /**
     *  Converts a char value to a String.
     **/

    protected String toString(char arg) {
        return String.valueOf(arg);
    }




    /**
     *  Converts a byte value to a String.
     **/
    
    protected String toString(byte arg) {
        return Byte.toString(arg);
    }
    
    
    
    
    /**
     *  Converts a short value to a String.
     **/
    
    protected String toString(short arg) {
        return Short.toString(arg);
    }


    
    
    /**
     *  Converts an int value to a String.
     **/
    
    protected String toString(int arg) {
        return Integer.toString(arg);
    }
    
    
    
    
    /**
     *  Converts a long value to a String.
     **/
    
    protected String toString(long arg) {
        return Long.toString(arg);
    }
    
    
    
    
    /**
     *  Converts a float value to a String.
     **/
    
    protected String toString(float arg) {
        return Float.toString(arg);
    }
    
    
    
    
    /**
     *  Converts a double value to a String.
     **/
    
    protected String toString(double arg) {
        return Double.toString(arg);
    }
    
    
    
    
    /**
     *  Converts a String value to a string formatted for logging.
     **/
    
    protected String toString(String arg) {
        // Null is written as the four-letter text "null", matching how the other formatters report
        // a missing value.
        return ( arg == null ) ? "null" : arg;
    }




    /**
     *  Converts a byte array to a formatted string value.
     **/

    protected String toString(byte[] arg) {
        return bytesToString(arg);
    }




    /**
     *  Converts an array of integers to a formatted string value.
     **/

    protected String toString(int[] arg) {
        return intArrayToString(arg);
    }




    /**
     *  Converts an array of Strings to a formatted string value.
     **/

    protected String toString(String[] arg) {
        return stringArrayToString(arg);
    }




    /**
     *  Converts a Node value to a formatted string.
     **/

    protected String toString(Node arg) {
        String value;

        // With logDOM set, the node is rendered by SpyNode. Otherwise its own toString() is used.
        if ( arg == null ) value = "null";
        else if ( logDOM ) value = SpyNode.toString(arg);
        else value = arg.toString();

        return value;
    }




    /**
     *  Converts an object to a formatted string.
     **/

    protected String toString ( Object arg ) {
        String value;

        // Overloads are chosen by static type, so a Node passed as Object needs this runtime check
        // to get the same DOM formatting as toString(Node).
        if ( arg == null ) value = "null";
        else if ( ( arg instanceof Node ) && logDOM ) value = SpyNode.toString( (Node) arg );
        else value = arg.toString();

        return value;
    }




    /**
     *  Converts a byte array to a formatted string.
     **/

    final String bytesToString(byte[] b) {
        // A null array is logged as "null" rather than as an empty string.
        if ( b == null )
            return "null";

        StringBuffer buf;
        int len = b.length;

        // When a line limit is set, at most linelimit/2 bytes are converted, so the hex text stays
        // within linelimit characters. For example, a limit of 256 with a 1000-byte array gives
        // min(1000, 128) = 128 bytes, which is 256 hex digits. A limit of 0 converts the whole
        // array.
        if (linelimit!=0) len = Math.min(len, linelimit/2);

        // The capacity is exactly two characters per converted byte.
        buf = new StringBuffer(len*2);

        for (int i=0; i<len; i++) {
            // Each byte becomes two uppercase hex digits, high nibble first. The mask is needed
            // because the shift keeps the sign of a negative byte. For byte -1 (0xFF), b>>4 is -1,
            // and & 0x0f turns it into 15, which gives 'F' rather than a negative index.
            buf.append(Digits[(b[i]>>4) & 0x0f]);
            buf.append(Digits[ b[i]     & 0x0f]);
        }

        return buf.toString();
    }




    /**
     *  Converts an array of integers to a formatted string.
     **/

    final String intArrayToString(int[] arg) {
        if ( arg == null )
            return "null";

        StringBuffer buf = new StringBuffer();
        buf.append('{');
        // len1 is the index of the last element, so a comma follows every element except the last.
        // {1,2,3} prints as "{1,2,3}", and an empty array prints as "{}" because len1 is -1.
        // Unlike bytesToString, the length is not limited by linelimit.
        for ( int i=0, len=arg.length, len1=len-1; i<len; i++ ) {
            buf.append(arg[i]);
            if (i<len1) buf.append(',');
        }
        buf.append('}');

        return buf.toString();
    }




    /**
     *  Converts an array of Strings to a formatted string.
     **/

    final String stringArrayToString(String[] arg) {
        if ( arg == null )
            return "null";

        StringBuffer buf = new StringBuffer();
        buf.append('{');
        // This follows the same layout as intArrayToString. A null element is appended as the text
        // "null", and the result is not limited by linelimit.
        for ( int i=0, len=arg.length, len1=len-1; i<len; i++ ) {
            buf.append(arg[i]);
            if (i<len1) buf.append(',');
        }
        buf.append('}');

        return buf.toString();
    }




    /**
     * Used to encapsulate thread name information
     **/
    public class ClassicThreadName
    {
        public ClassicThreadName()
        {
            // The name is read once, at construction, so later renaming of the thread does not
            // change what is logged.
            _name = Thread.currentThread().getName();
        }

        public  String  getName() { return _name; }

        /**
         * For a thread named "main", this gives "ThreadName(main)".
         */
        public  String  toString() { return "ThreadName(" + _name + ")"; }
        
        private String _name;
    }

    /**
     *  Standard constant definitions (XQJ).
     **/

    public static final String LOG      = "log";
    /**
     * Attribute names are matched without regard to case, so "linelimit" and "lineLimit" both
     * select this setting.
     */
    public static final String LINELIMIT = "lineLimit";
    public static final String LOGDOM   = "logDOM";
    public static final String LOGSAX   = "logSAX";
    public static final String LOGSTAX   = "logSTAX";
    public static final String LOGTNAME = "logTName";
    public static final String LOGTIMESTAMP = "logTimeStamp";
    public static final String ENABLE   = "enable";

    // Option for using JSR047 Logger
    private final static String JSR47    = "jsr047";

    /**
     * These are the only accepted boolean spellings, compared without regard to case in
     * toBoolean().
     */
    private static final String KVP_TRUE  = "true";
    private static final String KVP_YES   = "yes";
    private static final String KVP_FALSE = "false";
    private static final String KVP_NO    = "no";

    // Lock for synchronizing logging
    static protected final Object mutex = new Object();
    
    // The printWriter to write log information.
    private PrintWriter out = null;

    // The "limit" for line lengths (0 if no limit)
    private int linelimit = 0;

    // "true" iff DOM objects should be logged
    private boolean logDOM = false;

    // "true" iff SAX objects should be logged
    private boolean logSAX = false;

    // "true" iff STAX objects should be logged
    private boolean logSTAX = false;

    // "true" iff thread name to be logged
    private boolean logTName = false;

    // "true" iff timestamp is to be logged
    private boolean logTimestamp = false;

    // "true" iff logging is to be enabled
    private boolean enable = true;

    // "true" iff jsr047 (Java standard logging) is to be used
    private boolean jsr47 = false;

    // Table used for conversion of byte array to string
    private final char[] Digits =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
         'A', 'B', 'C', 'D', 'E', 'F'};
}
