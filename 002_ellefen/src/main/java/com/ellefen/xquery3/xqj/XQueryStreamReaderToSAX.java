/*
 * Replays the events pulled from an XQueryStreamReader as SAX callbacks, wrapped in startDocument
 * and endDocument. A single loop calls next() until it returns 0 and dispatches on the numeric
 * event code, so the reader is consumed as it goes. Element names and namespace prefixes are kept
 * on growable array stacks indexed by depth, so each end element and its endPrefixMapping calls
 * are issued without asking the reader for the names again. Text is copied through one shared char
 * buffer in chunks, and reader or handler failures are rethrown as XQException.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.XQException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A writer that takes the output of an XQueryStreamReader and writes out the equivalent
 * SAX calls to a ContentHandler and a LexicalHandler.
 */
public class XQueryStreamReaderToSAX {
   /**
    * Largest number of chars handed to one characters() call; longer text is split across several
    * calls.
    */
   static final int BUFFER_SIZE=1000;

   public static void write(XQueryStreamReader reader, ContentHandler contentHandler, LexicalHandler lexicalHandler) throws XQException {
      int event;
      boolean readEvent;
      // Set after each atomic value so the next one gets a separating space; events that do not
      // count as read leave it unchanged.
      boolean lastEventWasAtomicValue=false;

      char[] cbuf = new char[BUFFER_SIZE];
      AttributesImpl attributes=new AttributesImpl();
      // Three slots per open element (namespace URI, local name, qualified name), with room for 10
      // depths before growing.
      String[] currentDepthElements=new String[10*3];
      // Number of prefix mappings started by the element at each depth; the prefixes themselves
      // sit in order in the first currentNsCountTotal slots of prefixes.
      int[]    currentNsCountForDepth=new int[10];
      int      currentNsCountTotal=0;
      String[] prefixes = new String[10];
      
      try {
         contentHandler.startDocument();

         int depth=0;

         while ((event=reader.next())!=0) {
            readEvent=true;
            
            switch (event) {
               case 1: { // start element
                  // Both depth stacks double together, so reaching depth 10 gives 20 count slots
                  // and 60 name slots.
                  if (depth==currentNsCountForDepth.length) {
                     String[] temp=new String[currentDepthElements.length*2];
                     System.arraycopy(currentDepthElements,0,temp,0,currentDepthElements.length);
                     currentDepthElements=temp;

                     int[] tempCount=new int[currentNsCountForDepth.length*2];
                     System.arraycopy(currentNsCountForDepth,0,tempCount,0,currentNsCountForDepth.length);
                     currentNsCountForDepth=tempCount;
                  }

                  int newNsCount=reader.getNamespaceCount();
                  currentNsCountForDepth[depth]=newNsCount;
                  // Grown before the loop below writes, with newNsCount extra slots so even a long
                  // declaration list fits.
                  if (currentNsCountTotal+newNsCount>=prefixes.length) {
                     String[] temp=new String[(prefixes.length*2)+newNsCount];
                     System.arraycopy(prefixes,0,temp,0,currentNsCountTotal);
                     prefixes=temp;
                  }
                  
                  // do the namespace declarations
                  for (int i=0;i<newNsCount;i++) {
                     String prefix=reader.getNamespacePrefix(i);
                     // A null prefix means the default namespace, which SAX expresses as the empty
                     // string.
                     if (prefix==null) prefix="";
                     contentHandler.startPrefixMapping(prefix,reader.getNamespaceURI(i));
                     prefixes[currentNsCountTotal++]=prefix;
                  }

                  String uri=reader.getNamespaceURI();
                  String prefix=null;
                  
                  // An element with no namespace gets an empty URI and an unprefixed qualified
                  // name, and any prefix the reader reports is not asked for.
                  if (uri==null) {
                     prefix=null;
                     uri="";
                  } else {
                     prefix=reader.getPrefix();
                  }
                  
                  String localName=reader.getLocalName();
                  String qname=prefix==null?localName:(prefix+":"+localName);
                  currentDepthElements[depth*3]=uri;
                  currentDepthElements[depth*3+1]=localName;
                  currentDepthElements[depth*3+2]=qname;

                  // do the attributes
                  attributes.clear();

                  int count=reader.getAttributeCount();
                  for (int i=0;i<count;i++) {
                     String attributePrefix=reader.getAttributePrefix(i);
                     String attributeUri=reader.getAttributeNamespace(i);
                     String attributeLocalName=reader.getAttributeLocalName(i);
                     String attributeString=reader.getAttributeValue(i);

                     if (attributePrefix==null)
                        // SAX spec says that name and localName is the same if QName unknown
                        attributes.addAttribute("",attributeLocalName,attributeLocalName,"CDATA",attributeString);
                     else
                        attributes.addAttribute(attributeUri,attributeLocalName,attributePrefix+":"+attributeLocalName,"CDATA",attributeString);
                  }

                  contentHandler.startElement(uri,localName,qname,attributes);
                  // depth now points one past the element just opened; the end element reads its
                  // names back from slot depth-1.
                  depth++;
                  break;
               }

               // Names come from the stack rather than the reader, since they were saved at the
               // matching start element.
               case 2: // end element
                  // do the element
                  contentHandler.endElement(currentDepthElements[depth*3-3],
                                            currentDepthElements[depth*3-2],
                                            currentDepthElements[depth*3-1]);

                  // we are leaving this depth so remove its namespace bindings
                  depth--;
                  
                  // do the prefixes
                  for (int i=currentNsCountTotal-currentNsCountForDepth[depth];i<currentNsCountTotal;i++) {
                     // Ends the closed element's mappings in the order they were started, using
                     // the last currentNsCountForDepth[depth] entries.
                     contentHandler.endPrefixMapping(prefixes[i]);
                  }

                  // Pops those mappings so the next sibling's declarations reuse the same slots.
                  currentNsCountTotal-=currentNsCountForDepth[depth];
                  break;

               case 3: // processing instruction
                  contentHandler.processingInstruction(reader.getPITarget(),reader.getPIData());
                  break;

               case 5: // comment
                  // Comments are dropped when no LexicalHandler was given.
                  if (lexicalHandler!=null)
                     lexicalHandler.comment(reader.getText().toCharArray(),0,reader.getText().length());
                  break;

               case 4: { // characters
                  String s=reader.getText();
                  int bufferSize=cbuf.length;
                  int length=s.length();
                  int remaining=length;

                  // characters must be sent in chunks
                  while (remaining>0) {
                     // For 2500 chars and a 1000-char buffer this sends 1000, then 1000, then 500.
                     int last=remaining>bufferSize?bufferSize:remaining;
                     s.getChars(length-remaining,(length-remaining)+last,cbuf,0);
                     contentHandler.characters(cbuf,0,last);
                     remaining-=last;
                  }
                  break;
               }

               case 11: { // atomic value
                  // Atomic values are expected only outside any element.
                  assert depth==0;
                  String value=reader.getText();
                  int bufferSize=cbuf.length;
                  int length=value.length();
                  int remaining=length;

                  // consecutive atomic values are separated by a space
                  if (depth==0 && lastEventWasAtomicValue) {
                     cbuf[0]=' ';
                     // The space takes one buffer slot, so the first chunk carries at most 999
                     // chars; a 1500-char value goes out as 1000 (space plus 999) then 501.
                     int firstChunkSize=remaining>(bufferSize-1)?(bufferSize-1):remaining;
                     value.getChars(0,(length-remaining)+firstChunkSize,cbuf,1);
                     contentHandler.characters(cbuf,0,firstChunkSize+1);
                     remaining-=firstChunkSize;
                  }
                  while (remaining>0) {
                     int last=remaining>bufferSize?bufferSize:remaining;
                     value.getChars(length-remaining,(length-remaining)+last,cbuf,0);
                     contentHandler.characters(cbuf,0,last);
                     remaining-=last;
                  }
                  break;
               }

               // Passes the reader's char sequence in one call, without the shared buffer or
               // chunking.
               case 12: // events
                  { CharSequence chars = reader.getCharactersArray(); contentHandler.characters(chars.toString().toCharArray(), 0, chars.length()); }
                  break;

               case 13: // nested stream
                  // Later events come from the nested stream; readEvent is false so the
                  // atomic-value flag carries across this switch.
                  reader=reader.getStream();
                  readEvent=false;
                  break;
                  
               case 10: // error
                  // An error event from the reader ends the conversion with message SAX0001.
                  throw new XQException(XQXMLMessage.Messages.getMessage("SAX0001"));

               default:
                  // Unknown codes are skipped and, like a nested stream, leave the atomic-value
                  // flag as it was.
                  readEvent=false;
                  break;
            }

            if (readEvent) lastEventWasAtomicValue=(event==11);
         }

         // Reached only once next() returns 0.
         contentHandler.endDocument();
      } catch (XQueryException e) {
         // Reader failures are converted by Util.
         throw Util.createXQException(e,null);
      } catch (SAXException e) {
         // Handler failures are wrapped under message SAX0002, with the SAXException passed along.
         throw Util.createXQExceptionWithMessageString(XQXMLMessage.Messages.getMessage("SAX0002"),e);
      }
   }
}
