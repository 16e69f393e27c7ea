/*
 * Extends the library's XQueryStreamReaderToXMLStreamReader so that, besides its own closed check,
 * reading fails once the owning Context is closed.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xqj.Context;

import javax.xml.stream.XMLStreamException;

/**
 * A wrapper class for com.ellefen.xquery.stream.XQueryStreamReaderToXMLStreamReader that also
 * throws an XMLStreamException when the parent context is closed.
 */
public class XQueryStreamReaderToXMLStreamReader extends com.ellefen.xquery.stream.XQueryStreamReaderToXMLStreamReader {
   
   private Context parent;
   
   public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader reader, Context parent, Object id) throws XQueryException {
      super(reader, id);
      this.parent = parent;
   }
   
   public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader reader, Context parent) throws XQueryException {
      super(reader);
      this.parent = parent;
   }

   /**
    * Runs the inherited check first, then throws an XMLStreamException built from message STX0010
    * if the parent context has been closed.
    */
   protected final void checkClosed() throws XMLStreamException
   {
      super.checkClosed();

      if (parent.isClosed()) {
         throw createXMLStreamException("STX0010");
      }
   }

}
