/*
 * Runs an XQuery from the command line. Leading dash options configure a data source and local
 * settings; the code then opens a connection and either explains the query plan or prepares, binds
 * and executes the query. Output goes to a file or to the output stream. Arguments after the query
 * name bind external variables or set serialization properties. Each exception kind is reported on
 * the error stream and becomes exit code 2; quit and badUsage produce the return codes, and the
 * finally block releases the connection, the query file stream and any output file.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.DDXQDataSource;
import com.ellefen.xquery.xqj.DDXQJDBCConnection;
import com.ellefen.xquery.xqj.ExtPlanExplain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

public class Query 
{          
  /**
   * The three streams default to the process streams. The setters replace them, and doQuery reads
   * and writes through these fields, so the setters must be called before doQuery.
   */
  private PrintStream out = System.out;  
  private PrintStream err = System.err;
  private InputStream in = System.in;
  
  public static void main (String args[])
  {
    System.exit(new Query().doQuery(args));
  }
  
  public void setOut(PrintStream out) 
  {
    this.out = out;
  }
  
  public void setErr(PrintStream err) 
  {
    this.err = err;
  }
  
  public void setIn(InputStream in) 
  {
    this.in = in;
  }
  
  public int doQuery(String args[])
  {
    // Uses this class's name as the program name shown in the usage text.
    return doQuery(args,Query.class.getName());
  }
  
  /**
   * Returns 0 on success or when help is requested with -?, and 2 on bad usage or any failure; it
   * leaves exiting to the caller.
   */
  public int doQuery(String args[],String optName)
  {
    int iarg                    = 0;
    DDXQDataSource dataSource   = new DDXQDataSource();
    XQConnection   conn         = null;
    Properties     properties   = new Properties();
    boolean        showVersion  = false;
    boolean        timing       = false; 
    boolean        printStack   = false;
    int 	   repeat	= 1;
    String         sourceFileName = null;
    String         queryFileName  = null;
    String 	   outputFileName = null;
    boolean        xhtml = false;
    boolean        xml = false;
    FileInputStream queryStream = null;
    OutputStream   fileOutputStream = null;
    try
    {
      Properties queryProperties = new Properties();
      String options = new String();
      String sqlOptions = new String();
      // Counts -jdbc options. Each new connection is stored at this index and named jdbc1, jdbc2
      // and so on.
      int jdbcConn = 0;
      // Only arguments starting with '-' are options; the first other argument ends the loop and
      // is taken as the query name. Each branch must advance iarg itself, or the loop would read
      // the same argument again.
      while (iarg < args.length && args[iarg].charAt(0) == '-') 
      {
        if (args[iarg].equals("-cr"))
        {
	  iarg += 1;
          // True when the option is the last argument, so no value follows it.
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No CollectionURIResolver class");
          }
          dataSource.setCollectionUriResolver(args[iarg++]);
        }
        else if (args[iarg].equals("-e"))
        {
	  // The format after -e is optional: "-e xml q.xq" consumes "xml", while "-e q.xq" leaves q.xq
	  // unconsumed to serve as the query name and defaults to xhtml.
	  iarg += 1;
          if (args.length < (iarg + 1)) {
	    xhtml = true;
	    continue;
	  }
	  if(args[iarg].equals("xhtml")) {
	    xhtml = true;
	    iarg += 1;
	    continue;
	  }
	  if (args[iarg].equals("xml")) {
            xml = true;
	    iarg += 1;
	    continue;
	  }
	  // unrecognized argument, means no argument supplied to -e
	  xhtml = true;
	  continue;
        }
        else if (args[iarg].equals("-mr"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No ModuleURIResolver class");
          }
          dataSource.setModuleUriResolver(args[iarg++]);
        }
        else if (args[iarg].equals("-noext"))
        {
	  iarg += 1;
          dataSource.setAllowJavaFunctions(false);
        }
	else if (args[iarg].equals("-o"))
	{
	  iarg += 1;
	  if (args.length < (iarg + 1)) 
	  {
	    return badUsage(optName,"No output file name");
	  }
	  outputFileName = args[iarg++];
	}
        else if (args[iarg].equals("-jdbc"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No JDBC URL");
          }
          DDXQJDBCConnection jdbcConnection = new DDXQJDBCConnection();
          jdbcConnection.setName("jdbc"+(jdbcConn+1));
          jdbcConnection.setUrl(args[iarg++]);
          dataSource.setDdxqJdbcConnection(jdbcConn++,jdbcConnection);
        }
        else if (args[iarg].equals("-option"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No option specified");
          }
	  String propval = args[iarg++];
	  // Options beginning with "sql-" are collected separately and later applied to each JDBC
	  // connection; all others go to the data source. Each value is followed by a ';' separator.
	  if (propval.startsWith("sql-") == true) {
	      sqlOptions += propval + ";";
	  } else {
	      options += propval + ";";
	  }
        }
        else if (args[iarg].equals("-prop"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No property specified");
          }
          String propval = args[iarg++];
	  // Without '=', the whole argument is the property name and the value is empty; "a=b=c"
	  // splits at the first '=' only, giving a and "b=c".
	  String prop = propval;
	  String val = "";
          int ieq = propval.indexOf('=');
          if( ieq != -1 ) 
          {
            prop = propval.substring(0, ieq);
            val = propval.substring(ieq+1, propval.length());
          }
          queryProperties.put(prop,val);
        }
        else if (args[iarg].equals("-r"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName,"No URIResolver class");
          }
          dataSource.setDocumentUriResolver(args[iarg++]);
        }
        else if (args[iarg].equals("-s"))
        {
	  iarg += 1;
          if (args.length < (iarg + 1)) 
          {
            return badUsage(optName, "No source file name");
          }
          sourceFileName = args[iarg++];
        }
        else if (args[iarg].equals("-p"))
        {
          printStack = true;
	  iarg += 1;
        }
        else if (args[iarg].equals("-t"))
        {
          timing = true;
	  iarg += 1;
        }
        else if (args[iarg].equals("-u"))
        {
	  options += "automatic-update=yes;";
	  iarg += 1;
        }
        else if (args[iarg].equals("-version"))
        {
          showVersion = true;
	  iarg += 1;
        }
        else if (args[iarg].equals("-3"))
        {
	  iarg += 1;
          repeat = 3;
        }
        else if (args[iarg].equals("-9"))
        {
	  iarg += 1;
          repeat = 9;
        }
        else if (args[iarg].equals("-100"))
        {
	  iarg += 1;
          repeat = 100;
        }
        else if (args[iarg].equals("-?")) 
        {
          return badUsage(optName, "");
        }  
        else if (args[iarg].equals("-"))
        {
          // A lone "-" reads the query from the input stream, so no query name argument is then
          // expected.
          queryFileName = "-";
	  iarg += 1;
        }
        else 
        {
          return badUsage(optName, "Unknown option "+args[iarg]);
        }
      }

      // -version prints and returns only when it is the sole argument; with other arguments the
      // version goes to the error stream and the query still runs.
      if (showVersion && args.length == 1) 
      {
        out.println(Version.getFullProductName()); 
        return quit(null, null, 0);
      }
      
      if (!"-".equals(queryFileName))
      {
        if (args.length < (iarg + 1))
        {
           return badUsage(optName,"No query file name");
        }
        queryFileName = args[iarg++];
      }     
      
      if (queryProperties.size() > 0) 
	{
	dataSource.setProperties(queryProperties);
      }

      // Applied after parsing, so the sql- options reach connections from -jdbc arguments given
      // before or after them.
      dataSource.setOptions(options);
      if (sqlOptions.length() > 0) {
	for (int i = 0; i < jdbcConn; i++) {
     	  dataSource.getDdxqJdbcConnection(i).setOptions(sqlOptions);
	}
      }

      conn = dataSource.getConnection();      

      XQStaticContext ctx = conn.getStaticContext();
      // When a source document is given or a plan is explained, the context item is declared
      // statically as a document type.
      if ( sourceFileName != null || xml || xhtml ) {
        XQItemType docType = conn.createDocumentElementType(conn.createElementType(null,1));
        ctx.setContextItemStaticType(docType);
      }
      ctx.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
      conn.setStaticContext(ctx);
      Reader queryReader = null; 
      queryStream = null;
      // A query name wrapped in braces is inline query text, so "{1+1}" is read as the query 1+1;
      // anything else is a file path opened as a byte stream.
      if (queryFileName.equals("-"))
      {
        queryReader = new InputStreamReader(in);
      }
      else if( queryFileName.startsWith("{") && queryFileName.endsWith("}"))
      {
        queryReader = new StringReader(queryFileName.substring(1, queryFileName.length()-1));
      }
      else
      {
        queryStream = new FileInputStream(queryFileName);
      }

      fileOutputStream = null;
      if (outputFileName != null) {
	File outFile = new File(outputFileName);
        // Checked before opening, so a directory gives a message and exit code 2 rather than an
        // exception from FileOutputStream.
        if (outFile.isDirectory()) {
	  return quit(conn,"Output is a directory",2);
        }
	fileOutputStream = new FileOutputStream(outFile);
      } else {
	fileOutputStream = out;
      }
      if (showVersion) err.println(Version.getFullProductName()); 
      // Start of the preparation timing; it is reset before execution.
      long tt = (new java.util.Date()).getTime();
      if (xhtml || xml) {
	// explain
    	ExtPlanExplain qi = (ExtPlanExplain)conn.createExpression();
	if (xhtml) {
	  qi.setPlanFormat("xhtml");
    } else {
	  qi.setPlanFormat("xml");
    }
	XQResultSequence result;
    if (queryReader != null) {
	  result = qi.explain(queryReader);
	} else {
	  result = qi.explain(queryStream);
	}
    result.writeSequence(fileOutputStream,properties);
      } else {
	// query
	if (timing) err.println("Prepare query...");
	XQPreparedExpression pq = null;
        
	if (queryReader != null ) 
	{
    	  pq = conn.prepareExpression(queryReader);
	}
	else
	{
      pq = conn.prepareExpression(queryStream);
	}
        
	if (timing) 
      {
	long tt1 = (new Date()).getTime();
	err.println("Preparation time: " + (tt1-tt) + " milliseconds");
      }
        
	// The context item is declared only when the query uses it; an undeclared one takes no binding.
	if (sourceFileName != null && java.util.Arrays.asList(pq.getAllExternalVariables()).contains(XQConstants.CONTEXT_ITEM)) 
      {
        if (sourceFileName.equals("-"))
        {
	  pq.bindDocument(XQConstants.CONTEXT_ITEM, new StreamSource(in), null);
        }
        else
        {
	  pq.bindDocument(XQConstants.CONTEXT_ITEM, new StreamSource(sourceFileName), null);
        }
      }

      // Arguments after the query name are name=value bindings, and the name's prefix picks how
      // each is bound.
      int jarg = iarg;
      String input;
      while (jarg < args.length) 
      {
        input = args[jarg];
        int ieq = input.indexOf("=");
        // An ieq of -1 (no '=') or 0 (empty name, as in "=5") is rejected; "x=" is accepted with
        // an empty value.
        if (ieq < 1 || ieq >= input.length()) {
	   return badUsage(optName, "Bad param=value pair on command line: " + input);
        }
        String field = input.substring(0, ieq);
        String value = ieq == input.length() ? "" : input.substring(ieq + 1);
        // "!" sets a serialization property passed to writeSequence, "+" binds a document read
        // from the value as a path or URI, and "#" binds an atomic value with a different type
        // code from the plain form.
        if (field.startsWith("!")) 
        {
	  properties.setProperty(field.substring(1), value);
        }
        else if (field.startsWith("+"))
        {
	  pq.bindDocument(new QName(field.substring(1)), new StreamSource(value), null);
        }
        else if (field.startsWith("#")) 
        {
          pq.bindAtomicValue(new QName(field.substring(1)), value, conn.createAtomicType(13));
        }
        else
        {
          pq.bindAtomicValue(new QName(field), value, conn.createAtomicType(29));
        }
        jarg ++;
      }
	// Reset so that execution timings leave out preparation and binding.
	tt = (new java.util.Date()).getTime();
	long tt2 = 0;
	int i;
	for( i = 0; i < repeat; i++ ) 
    {
      pq.executeQuery().writeSequence(fileOutputStream,properties);
      // Adds a newline after each result only when writing to the real standard output, not to a
      // file or a replaced stream.
      if (fileOutputStream == out && out == System.out) out.println("");
	  if (timing)
      {
	    long tt3 = (new java.util.Date()).getTime();
	    tt2 += tt3-tt;
        // Each run's time is printed except in the 100-run mode. There only the running total tt2
        // is kept, and the loop stops early once that total passes 100000 ms.
        if (repeat != 100) {
	      err.println("");
	      err.println("Execution time: " + (tt3-tt) + " milliseconds");
	    } else {
	      if (tt2 > 100000) {
		i++; // this run is in tt2, so the average counts it
		break;
	      }
	    }
	    // The next run is timed from the end of this one.
	    tt = tt3;
	}
      }
      if (timing && repeat == 100)
      {   
	// i is the number of runs counted: 100 after a full loop, or 40 if the limit was passed during
	// the 40th run (index 39, incremented before the break).
	err.println("Average execution time: " + ((double)tt2 / (double)i) + " milliseconds");
      }
      }
    }
    catch (XQQueryException e)
    {
      err.println("XQQueryException: " + e.getMessage());
      // Line and column are -1 when unknown and are then left out.
      if (e.getLineNumber() != -1) 
      {
	err.println("   Line:          " + e.getLineNumber());
      }
      if (e.getColumnNumber() != -1)
      {
	err.println("   Column:        " + e.getColumnNumber());
      }
      if (e.getErrorCode() != null) 
      {
	err.println("   ErrorCode:     " + e.getErrorCode());
      }
      if (e.getVendorCode() != null) 
      {
	err.println("   VendorCode:    " + e.getVendorCode());       
      }
      if (e.getModuleURI() != null)
      {
	err.println("   Module:        " + e.getModuleURI());
      }
      if (printStack) 
      {
	e.printStackTrace(err);
      }
      return quit(conn,null,2);
    }
    catch (XQException e) 
    {
      err.println("XQException: " + e.getMessage());
      if (e.getVendorCode() != null) 
      {
        err.println("   VendorCode:   " + e.getVendorCode());
      }
      if (printStack) 
      {
        e.printStackTrace(err);
      }
      return quit(conn,null,2);
    }
    catch (Exception e) 
    {
      err.println("Exception: " + e.getMessage());
      if (printStack) 
      {
        e.printStackTrace(err);
      }
      return quit(conn,null,2);
    }
    finally 
    {
      // Runs on every return, including early badUsage returns during parsing, when conn is still
      // null.
      if (null != conn) 
      {
        try 
        {
          conn.close();
	}
	catch (XQException e)
	{
	}
      }
      if (queryStream != null)
      {
        try { queryStream.close(); } catch (IOException e) { }
      }
      // The out stream is left open; only a file opened for -o is closed here.
      if (fileOutputStream != null && fileOutputStream != out)
      {
        try { fileOutputStream.close(); } catch (IOException e) { }
      }
    }
    return 0;
  }
  
  /**
   * Close the specified connection (if not null),
   * Print the specified message (if not null)
   * and return the specified exit code.
   */
  protected int quit(XQConnection conn, String msg, int exitCode) 
  {
    // Close failures are ignored so the exit code is still returned.
    if (conn != null)
    {
      try 
      {
        conn.close(); 
      }
      catch (XQException e) 
      {
      }
    }
    if (msg != null)
    {
      err.println(msg); 
    }
    return exitCode;
  }
  
  /**
   * Print the correct usage information and return 2, or
   * Print message, then print the correct usage information and return 2, or
   * Print correct usage information and return 0.
   */
  protected int badUsage(String optName, String msg) 
  {
    if (!"".equals(msg))
    {
      err.println(msg);
    }
    err.println("DataDirect XQuery(tm) Command Line");
    try
    {
      err.println(Version.getFullProductName());
    }
    catch (XQueryException e)
    {
      err.println("DataDirect XQuery Version unknown");
    }
    err.println("Usage: java "+optName+" [options] query {param=value}...");
    err.println("Options:");
    err.println("  -cr classname         Use specified CollectionURIResolver class");
    err.println("  -e [xhtml|xml]        Explain query plan as XHTML (default) or XML");
    err.println("  -jdbc jdbcurl         Connect to specified JDBC URL");
    err.println("    Example: jdbc:xquery:sqlserver://localhost:1433;databaseName=pubs;user=sa");
    err.println("  -mr classname         Use specified ModuleURIResolver class");
    err.println("  -noext                Disallow calls to Java methods");
    err.println("  -o filename           Send output to named file");
    err.println("  -option prop=value    Set XQuery or JDBC global options");
    err.println("  -prop prop=value      Set XQuery and/or JDBC global properties");
    err.println("  -p                    Print stack trace in case of exception");
    err.println("  -r classname          Use specified URIResolver class");
    err.println("  -s file|URI           Provide initial context document");
    err.println("  -t                    Display timing information");
    err.println("  -u                    Write updated documents back to their source (eg disk, ftp server...)");
    err.println("  -version              Display version information");
    err.println("  -?                    Display this message");
    err.println("  param=value           Set query string parameter");
    err.println("  #param=value          Set query number parameter");
    err.println("  +param=value          Set query document parameter");
    err.println("  !option=value         Set serialization option");
    // An empty message means help was requested with -?, which is not an error.
    if ("".equals(msg))
    {
        return 0;
    }
    return 2;
  }
}
