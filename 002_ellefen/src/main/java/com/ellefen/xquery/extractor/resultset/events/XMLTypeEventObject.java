package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.Platform;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Builder;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.pull.TreeWalker;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.stream.SaxonToXQueryStreamReader;
import com.ellefen.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import com.ellefen.xml.schema.BuiltInType;

/**
 * An event object with all the events generated from an XML value, taken
 * from the single row cache as a Clob or a String.
 */
public class XMLTypeEventObject extends EventObject {

  private final int varPosition;

  protected final String _varName;

  // This contains the raw events coming from this XML type variable
  protected XQueryStreamReader stream;

  // nesting depth of elements read so far, including the wrapping root
  private int elementDepth;

  private final Controller controller;

  private final Platform platform;

  private final XMLReader xmlReader;

  private boolean bskipNextDoRuntimeStuff = false;

  private String _forcedDefaultNamespace = null;

  // Performance optimization flags and assorted variables
  private boolean _skipTextEvents = false;

  public XMLTypeEventObject(EventChain chain, String varName) throws XQueryException {
    // -10 marks an object that has not started or has been closed; getNext then moves straight to
    // the next object.
    super(EventObject.XMLTYPE_DUMMY);
    elementDepth = 0;

    assert varName != null;
    assert chain != null;

    _varName = varName;
    varPosition = chain.getVarPosition(_varName);

    controller = chain.getSaxonController();
    platform = chain.getPlatform();
    xmlReader = new XMLReader();
  }

  public EventObject getNext() {
    // if we are finished iterating or we never started, then skip further
    // processing.
    return event == 0 || event == EventObject.XMLTYPE_DUMMY ? closeAndReturnNext() : this;
  }

  /**
   * The next doRuntimeStuff call keeps the current event instead of pulling a new one from the
   * stream.
   */
  public void skipNextDoRuntimeStuff() {
    // used in between variable, will allow to reuse the stream already
    // created....
    bskipNextDoRuntimeStuff = true;
  }

  // This method will set up the XQueryStream from the value held in the
  // single row cache.
  public EventObject doRuntimeStuff(EventGenerator generator) throws XQueryException {

    if (stream == null) {
      // no stream yet, so produce one from the single row cache...
      Object val = generator.getFromSingleRowCache(varPosition);

      // A null column value produces no events at all; this object is skipped.
      if (val == null) {
        // no value present in our single row cache at this time.
        // skip everything.
        return closeAndReturnNext();
      }

      Reader reader = null;
      if (val instanceof Clob) {
        Clob clob = (Clob) val;
        try {
          reader = clob.getCharacterStream();
          xmlReader.setReader(reader);
        } catch (SQLException ex) {
          throw new XQueryException("EX5402", ExtractorMessage.Messages, ex);
        }
      } else if (val instanceof String) {
        String s = (String) val;
        reader = new StringReader(s);
        xmlReader.setReader(reader);
      } else {
        // it shouldn't be of any other type!
        assert false;
      }

      // Cleared so the loop below pulls past the start of the wrapping root, which is never handed
      // out as an event.
      bskipNextDoRuntimeStuff = false;
      try {
        stream = new XMLStreamReaderToXQueryStreamReader(platform.getXMLInputFactory(null)
            .createXMLStreamReader("XMLValue", xmlReader));
      } catch (XMLStreamException ex) {
        throw new XQueryException(ex);
      }

      event = streamNext();

      // skipping the START_DOCUMENT event here.
      if (event == 7) {
        assert stream instanceof XMLTypeSaxonToXQueryStream;
        event = streamNext();
      }

      // expecting START_ELEMENT of the wrapping root
      assert event == 1 : "event " + event;
      assert getElementDepth() == 1 : " wrong element depth " + getElementDepth();
    }
    while (true) {
      super.doRuntimeStuff(generator);

      // do we want to skip one pull of stream or not?
      if (bskipNextDoRuntimeStuff) {
        bskipNextDoRuntimeStuff = false;
      } else {
        event = streamNext();
      }

      // exit the loop if this is a kept event, get next event if this is
      // an event we don't want.
      if (!skipThisEvent()) {
        break;
      }
    }

    // Depth 0 means the wrapping root's END_ELEMENT was just read, so the whole value is consumed
    // and that event is not handed out.
    if (getElementDepth() == 0) {
      return closeAndReturnNext();
    }

    return null;
  }

  /**
   * Depth is updated as each event is pulled, so getElementDepth always matches the current event.
   */
  protected int streamNext() throws XQueryException {
    stream.next();
    // 1 = START_ELEMENT, 2 = END_ELEMENT
    if (stream.getEventType() == 1) {
      elementDepth++;
    } else if (stream.getEventType() == 2) {
      elementDepth--;
    }

    return stream.getEventType();
  }

  /**
   * The stream is dropped and event reset to -10, so the next row builds a fresh stream from the
   * single row cache.
   */
  protected EventObject closeAndReturnNext() {
    if (stream != null) {
      stream = null;
    }
    elementDepth = 0;
    event = EventObject.XMLTYPE_DUMMY;
    return _next;
  }

  private boolean skipThisEvent() {
    boolean skip = false;

    // 4 and 12 are the character events
    if ((_skipTextEvents == true)
        && ((stream.getEventType() == 4) || (stream.getEventType() == 12))) {
      skip = true;
    }

    return skip;

  }

  public void setSkipTextEvents() {
    _skipTextEvents = true;
  }

  public boolean isNull(EventGenerator generator) throws XQueryException {
    boolean isNull = false;

    // Once a stream is open, this always reports false, even if the cache changed.
    if (stream == null) {
      Object val = generator.getFromSingleRowCache(varPosition);
      if (val == null) {
        // no value present in our single row cache at this time.
        isNull = true;
      }

    }

    return isNull;
  }

  public void assureDefaultNamespace(String namespace) {
    _forcedDefaultNamespace = namespace;
  }

  public String toStringShort() {
    return "XMLTYPE_EVENT=" + _varName;
  }

  /**
   * Returns 1 only while positioned on a character event, otherwise 0.
   */
  public int getTextNodeLevel() {
    assert stream != null;

    // 4 and 12 are the character events
    return ((event == 4) || (event == 12)) ? 1 : 0;
  }

  public int getAttributeCount() {
    assert stream != null;
    return stream.getAttributeCount();
  }

  public String getAttributeNamespace(int index) {
    assert stream != null;
    return stream.getAttributeNamespace(index);
  }

  public String getAttributeLocalName(int index) {
    assert stream != null;
    return stream.getAttributeLocalName(index);
  }

  public String getAttributePrefix(int index) {
    assert stream != null;
    return stream.getAttributePrefix(index);
  }

  public String getAttributeValue(int index) {
    assert stream != null;
    return stream.getAttributeValue(index);
  }

  public int getAttributeAtomicType(int index) {
    assert stream != null;
    return stream.getAttributeAtomicType(index);
  }

  public Object getAttributeObject(int index) {
    assert stream != null;
    return stream.getAttributeObject(index);
  }

  public int getNamespaceCount() {
    assert stream != null;

    int count = stream.getNamespaceCount();

    // substitute the missing  prefix if necessary
    if ((_forcedDefaultNamespace != null) && isTopLevelElement() && (!hasDefaultNamespaceDeclaration())) {
      count++;
    }

    return count;
  }

  public String getNamespacePrefix(int index) {
    assert stream != null;

    // substitute the missing  prefix if necessary
    if ((_forcedDefaultNamespace != null) && isTopLevelElement() && (!hasDefaultNamespaceDeclaration())) {
      return (index == 0) ? null : stream.getNamespacePrefix(index - 1);
    }
    return stream.getNamespacePrefix(index);
  }

  public String getNamespaceURI(int index) {
    assert stream != null;
    // substitute the missing namespace prefix if necessary
    if ((_forcedDefaultNamespace != null) && isTopLevelElement() && (!hasDefaultNamespaceDeclaration())) {
      return (index == 0) ? _forcedDefaultNamespace : stream.getNamespaceURI(index - 1);
    }
    return stream.getNamespaceURI(index);
  }

  protected boolean isTopLevelElement() {
    // start at depth 2 or end back at depth 1: directly below the wrapping root
    if (((stream.getEventType() == 1) && (elementDepth == 2))
        || ((stream.getEventType() == 2) && (elementDepth == 1))) {
      return true;
    }

    return false;
  }

  /**
   * Only index 0 is checked, so a default declaration at a later index is not seen.
   */
  protected boolean hasDefaultNamespaceDeclaration() {
    if (stream.getNamespaceCount() == 0) {
      return false;
    } else {
      String ns = stream.getNamespacePrefix(0);
      return (ns == null || ns.length() == 0);
    }
  }

  protected int getElementDepth() {
    return elementDepth;
  }

  public int getObjectAtomicType() {
    assert (stream != null);

    return stream.getObjectAtomicType();
  }

  public Object getObject() {
    assert false; // XMLType event object should never be called for
    // getObject()
    assert stream != null;
    return stream.getObject();
  }

  public String getText() {
    assert stream != null;
    return stream.getText();
  }

  public CharSlice getCharactersArray() {
    assert stream != null;
    return stream.getCharactersArray();
  }

  public String getLocalName() {
    assert stream != null;
    return stream.getLocalName();
  }

  public String getNamespaceURI() {
    assert stream != null;
    return stream.getNamespaceURI();
  }

  public String getPrefix() {
    assert stream != null;
    return stream.getPrefix();
  }

  public String getPITarget() {
    assert stream != null;
    return stream.getPITarget();
  }

  public String getPIData() {
    assert stream != null;
    return stream.getPIData();
  }

  // Wraps the content of another reader in a <root> element and strips a
  // leading XML declaration and/or doctype.
  static class XMLReader extends Reader {
    private final String documentRoot = "root";

    private final StringBuffer startBuffer = new StringBuffer(100);

    private final int startLength;

    private int startWritten = 0;

    private final StringBuffer endBuffer = new StringBuffer(100);

    private final int endLength;

    private int endWritten = 0;

    private Reader reader;

    boolean EOS = false;

    boolean scannedDeclaration = false;

    private void resetPointers() {
      EOS = false;
      startWritten = 0;
      endWritten = 0;
      scannedDeclaration = false;
    }

    public boolean markSupported() {
      return false;
    }

    /**
     * Resetting replays "<root>" and rescans for a declaration. This assumes the wrapped reader
     * restarts from its beginning.
     */
    public void reset() throws IOException {
      resetPointers();
      reader.reset();
    }

    XMLReader(Reader reader) {
      this();
      this.reader = reader;
    }

    XMLReader(String s) {
      this(new StringReader(s));
    }

    XMLReader() {
      startBuffer.append("<");
      startBuffer.append(documentRoot);
      startBuffer.append(">");
      startLength = startBuffer.length();
      endBuffer.append("</");
      endBuffer.append(documentRoot);
      endBuffer.append(">");
      endLength = endBuffer.length();
      reader = null;
    }

    /**
     * Rearms the prefix, suffix and declaration scan so one instance can be reused for each row's
     * value.
     */
    public void setReader(Reader reader) {
      resetPointers();
      this.reader = reader;
    }

    public void close() throws IOException {
      // delegate to the enclosed reader
      reader.close();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
      int readChars = 0;

      int toWrite;

      // first, deliver the start of the XML document...
      if (!EOS) {
        // The 6 characters of "<root>" are handed out before anything from the wrapped reader.
        if (startWritten < startLength) {
          toWrite = (len < (startLength - startWritten)) ? len : (startLength - startWritten);
          startBuffer.getChars(startWritten, startWritten + toWrite, cbuf, off);
          startWritten += toWrite;

          readChars = toWrite;
        } else {
          // fill cbuf with data coming from reader.
          readChars = reader.read(cbuf, off, len);
          // now check if we hit EOF.
          if (readChars == -1) {
            // we did!
            EOS = true;
          } else {
            // the first time, the buffer may start with an XML declaration
            // and/or a doctype entry, we will strip this out of there.
            if (!scannedDeclaration) {
              scannedDeclaration = true;

              // Only the first chunk delivered by the wrapped reader is scanned, so a declaration
              // or doctype is stripped only if it starts and ends inside that chunk.
              StringBuffer buffer = new StringBuffer(new String(cbuf, off, readChars));
              int xmlDeclIndex;
              int docTypeIndex;
              int indexStart = -1;
              int indexEnd = -1;

              if ((xmlDeclIndex = buffer.indexOf("<?xml")) > -1) {
                int declarationEnd = buffer.indexOf("?>", xmlDeclIndex);
                indexStart = xmlDeclIndex;
                indexEnd = declarationEnd + 2;
              }

              if ((docTypeIndex = buffer.indexOf("<!DOCTYPE")) > -1) {
                int doctypeEnd = buffer.indexOf(">", docTypeIndex);
                if (indexStart == -1) {
                  indexStart = docTypeIndex;
                }
                indexEnd = doctypeEnd + 1;
              }

              // move what follows the stripped declarations to the start
              if ((indexStart > -1)) {
                // Shifts the text after the stripped part to the start of cbuf. For a chunk of
                // "<?xml version="1.0"?><a/>", readChars is 25 and indexEnd is 21, so the 4
                // characters "<a/>" are kept.
                buffer.getChars(indexEnd, readChars, cbuf, off);
                readChars = readChars - indexEnd;
              }

            }
          }
        }
      }

      // After the wrapped reader reaches end of input, the 7 characters of "</root>" follow. Only
      // then does read return -1.
      if (EOS) {
        if (endWritten < endLength) {
          toWrite = (len < (endLength - endWritten)) ? len : (endLength - endWritten);
          endBuffer.getChars(endWritten, endWritten + toWrite, cbuf, off);
          endWritten += toWrite;
          readChars = toWrite;
        } else {
          // end the reading now..
          readChars = -1;
        }
      }

      return readChars;
    }
  } // XMLReader Class.

  // Saxon stream built from an XMLReader; calling getObject makes no sense
  // for this stream.
  static class XMLTypeSaxonToXQueryStream extends SaxonToXQueryStreamReader {

    public XMLTypeSaxonToXQueryStream(Controller controller, XMLReader xmlReader) throws XQueryException {
      assert controller != null;
      this.controller = controller;
      setReader(xmlReader);
    }

    /**
     * -1 signals that this stream carries no typed atomic value.
     */
    public int getObjectAtomicType() {
      return BuiltInType.XS_ANYTYPE;
    }

    public Object getObject() {
      assert false;
      return null;
    }

    private void setReader(Reader reader) throws XQueryException {
      if (reader != null) {
        SAXSource rootDocumentSource = new SAXSource(new InputSource(reader));

        // The whole value is built into an in-memory tree before walking starts, so a parse error
        // surfaces here as EX5401.
        Builder builder = controller.makeBuilder();

        PipelineConfiguration pipe = controller.makePipelineConfiguration();

        Sender sender = new Sender(pipe);
        try {
          sender.send(rootDocumentSource, builder);
        } catch (XPathException ex) {
          throw new XQueryException("EX5401", ExtractorMessage.Messages, ex);
        }
        treeWalker = TreeWalker.makeTreeWalker(builder.getCurrentRoot());
        treeWalker.setPipelineConfiguration(pipe);
        // The stream reads only from the tree walker, so the atomic-value iterator is left empty.
        iterator = EmptySequence.getInstance().iterate();
        namePool = controller.getNamePool();
      } else {
        treeWalker = null;
      }
    }
  }

}
