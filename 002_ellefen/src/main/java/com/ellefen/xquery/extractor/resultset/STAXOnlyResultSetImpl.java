package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorStatement;
import com.ellefen.xquery.extractor.resultset.events.EventObject;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLResultSet;
import com.ellefen.xquery.xdbc.XMLStatement;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Class implementing XMLResultSet on top of an EventGenerator.
 */
public class STAXOnlyResultSetImpl implements XMLResultSet {

  /**
   * The SAX content handler.
   */
  protected ContentHandler _contentHandler = null;
  
  /**
   * The SAX lexical handler.
   */
  protected LexicalHandler _lexicalhandler = null;
  
  /**
   * The SAX error handler.
   */
  protected ErrorHandler _errorHandler = null;
  
  /**
   * Underlying statement generating this XMLResultSet.
   */
  protected ExtractorStatement _statement = null;

  /**
   * True after close() was called.
   */
  private boolean _isClosed = false;

  /**
   * EventChain that will be used by the internal EventGenerator.
   */
  EventChain _eventChain;
  
  /**
   * The TreeResultSet to fetch values from.
   */
  protected TreeResultSet _sqlResultSet = null;

  /**
   * True until the result has been requested for the first time.
   */
  protected boolean _beforeFirstEvent = true;

  /** 
   * Cached EventGenerator.
   */
  private EventGenerator _cachedEventGenerator = null;
  
  /** Number of execution */
  private int _nrOfExecute;
  
  /**
   * Constructor.
   * @param stmt the Statement
   * @param eventChain The EventChain that will be used 
   * to generate the Events.
   * @param sqlResultSet The TreeResultSet instance
   * to fetch values from the database.
   * @param nrOfExecute The number of times the
   * Statement has been executed.
   */
  public STAXOnlyResultSetImpl(
      ExtractorStatement stmt, 
      EventChain eventChain,
      TreeResultSet sqlResultSet, 
      int nrOfExecute) {
    // close() dereferences the statement without a null check.
    assert stmt != null;
    
    _statement = stmt;
    _sqlResultSet = sqlResultSet;
    _eventChain = eventChain;
    _nrOfExecute = nrOfExecute;
  }
  
  /**
   * Set the SAX content handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#setContentHandler(org.xml.sax.ContentHandler)
   */
  public void setContentHandler(ContentHandler contentHandler) {
    _contentHandler = contentHandler; 
  }
  
  /**
   * Set the SAX lexical handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#setLexicalHandler(org.xml.sax.ext.LexicalHandler)
   */
  public void setLexicalHandler(LexicalHandler lexicalHandler) {
    _lexicalhandler = lexicalHandler;
  }
  
  /**
   * Set the SAX error handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#setErrorHandler(org.xml.sax.ErrorHandler)
   */
  public void setErrorHandler(ErrorHandler errorHandler) {
    _errorHandler = errorHandler;
  }
 
  /**
   * Return the SAX content handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#getContentHandler()
   */
  public ContentHandler getContentHandler() {
    return _contentHandler;
  }
  
  /**
   * Return the SAX lexical handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#getLexicalHandler()
   */
  public LexicalHandler getLexicalHandler() {
    return _lexicalhandler;
  }

  /**
   * Return the SAX error handler.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#getErrorHandler()
   */
  public ErrorHandler getErrorHandler() {
    return _errorHandler; 
  }
      
  /**
   * Return the Statement that created this result set.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#getStatement()
   * @throws XQueryException If result set is closed.
   */
  public XMLStatement getStatement() throws XQueryException {
    validateObjectClose();
    return _statement;
  }
 
  /**
   * Closes this result set.
   * Resets the internal result set of the statement, closes the
   * cached EventGenerator and releases all references.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#close()
   * @throws XQueryException From the statement or the EventGenerator.
   */
  public void close() throws XQueryException {
    // Repeated calls do nothing.
    if (_isClosed) {
      return;
    }
    // free TreeResultSetImpl
    _statement.resetInternalResultSet();
    if (_cachedEventGenerator != null) {
      _cachedEventGenerator.close();
      _cachedEventGenerator = null;
    }
    _contentHandler = null;
    _lexicalhandler = null;
    _errorHandler = null;
    _statement = null;
    _sqlResultSet = null;
    
    // This is set last. If a step above throws, the object stays open and close() can be called
    // again.
    _isClosed = true;
  }
  
  /**
   * Return the next result as an XQueryStreamReader object.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#nextAsXQueryStreamReader()
   * @throws XQueryException If result set is closed.
   */
  public XQueryStreamReader nextAsXQueryStreamReader() 
    throws XQueryException {
    return oldnextAsXQueryStreamReader();
  }
  
  /**
   * Create the EventGenerator on the first call; later calls
   * return an EventObject.
   * @throws XQueryException If result set is closed.
   */
   private XQueryStreamReader oldnextAsXQueryStreamReader() 
     throws XQueryException {
    validateObjectClose();

    Object obj = null;

    XQueryStreamReader streamReader = null;
    // This result set yields one result. Only the first request with a TreeResultSet gets an
    // EventGenerator. Every later request, or one without a TreeResultSet, gets an EventObject(0).
    if (!_beforeFirstEvent || _sqlResultSet == null) {
      streamReader = new EventObject(0);
    } else {
      _beforeFirstEvent = false;
      // The generator is cached so close() can close it.
      _cachedEventGenerator = new EventGenerator(
          _eventChain, _sqlResultSet, _nrOfExecute);
      streamReader = _cachedEventGenerator;
    }
    return streamReader;
  }

  /**
   * Write XMLResultSet as String.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#nextAsString()
   * @throws XQueryException If result set is closed.
   */
  public String nextAsString() throws XQueryException {
    validateObjectClose();
    
    StringWriter writer = new StringWriter();

    // This consumes the single result, just like nextAsXQueryStreamReader(); a second call gets no
    // generator.
    nextAsStream(writer);
    return new String(writer.getBuffer());
  }
  
  /**
   * Write XMLResultSet to the given writer.
   * @param writer Writer the result is written to.
   * @throws XQueryException If result set is closed or the transformation failed.
   */
  private void nextAsStream(Writer writer) throws XQueryException {
    validateObjectClose();
    
    final XQueryStreamReader streamReader = nextAsXQueryStreamReader();
    
    XMLReaderForXQueryStreamReader xmlReader 
      = new XMLReaderForXQueryStreamReader(streamReader);
    
    // The reader serves both as the XMLReader and as the input source of the SAX source.
    SAXSource saxSource = new SAXSource(xmlReader, xmlReader);
    
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer;
    try {
      // newTransformer() without a stylesheet is the identity transform: it serializes the SAX
      // events unchanged as XML to the writer.
      transformer = factory.newTransformer();
      
      Result result = new StreamResult(writer); 
      transformer.transform(saxSource, result);
      
    } catch (TransformerConfigurationException e) {
        throw new XQueryException("EX0055", 
            ExtractorMessage.Messages, 
            "TransformerConfigurationException: "+e.getMessage(), e);
    } catch (TransformerException e) {
      throw new XQueryException("EX0055", 
          ExtractorMessage.Messages, 
          "TransformerException: "+e.getMessage(), e);
    }
  }

  /**
   * Process this XMLResultSet as SAX events.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#nextAsSAX()
   * @throws XQueryException If result set is closed.
   */
  public void nextAsSAX() throws SAXException, XQueryException {
    validateObjectClose();
    final XQueryStreamReader streamReader = nextAsXQueryStreamReader();
    XMLReaderForXQueryStreamReader rd 
      = new XMLReaderForXQueryStreamReader(streamReader);
    rd.setContentHandler(getContentHandler());
    rd.setErrorHandler(getErrorHandler());
    // XMLReader has no setter for a lexical handler, so it is passed through the standard SAX
    // property name.
    rd.setProperty("http://xml.org/sax/properties/LexicalHandler", 
        getLexicalHandler());
    
    try {
      // The reader is also its own input source.
      rd.parse(rd);
    } catch (IOException e) {
      throw new XQueryException("EX0055", 
          ExtractorMessage.Messages,  "IOException: "+e.getMessage(), e);
    }
  }

  
  /**
   * Checks if a next result is available.
   * @see com.ellefen.xquery.xdbc.XMLResultSet#hasNext()
   * @throws XQueryException If result set is closed.
   */
  public boolean hasNext() throws XQueryException {
    validateObjectClose();
    // True only before the single result is requested. Without a TreeResultSet there is no result
    // at all.
    if (_beforeFirstEvent && _sqlResultSet != null) {
      // the result has not been requested yet
      return true;
    } else {
      return false;
    }
  }

  /**
   * Validates that the result set is not closed.
   * @throws XQueryException If ResultSet is closed. 
   */
  private void validateObjectClose() throws XQueryException {
    if (_isClosed) {
      // Every call except close() and the handler getters and setters checks this first.
      throw new XQueryException("EX0064", 
          ExtractorMessage.Messages);
    }
  }

}
