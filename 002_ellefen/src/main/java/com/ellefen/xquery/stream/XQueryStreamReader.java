package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.XQueryException;

/**
 * Pull stream of XQuery result events. Event codes follow javax.xml.stream.XMLStreamConstants
 * (1 start element, 2 end element, 3 processing instruction, 4 characters, 5 comment,
 * 7 start document, 8 end document, 10 attribute, 12 CDATA), plus 11 for an atomic value and 13
 * when the events go on in another stream (see getStream()). 0 means the stream has ended.
 */
public interface XQueryStreamReader {

  /**
   * Change of the nesting depth caused by each event type: +1 for start element and start
   * document, -1 for end element and end document, 0 for all others.
   */
  int[] LevelModifier = {0, 1, -1, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 0};

  /** Moves to the next event and returns its type; 0 at the end of the stream. */
  int next() throws XQueryException;

  /** The type of the current event, as last returned by next(). */
  int getEventType();

  /** Releases the stream and what it holds. */
  void close() throws XQueryException;

  /** On event 13, the stream that carries the following events. */
  XQueryStreamReader getStream();

  /** The stream to go on with once this one ends; this one then reports 13 instead of 0. */
  void setResumeStream(XQueryStreamReader xqsr);

  int getAttributeCount();

  String getAttributeNamespace(int index);

  String getAttributeLocalName(int index);

  String getAttributePrefix(int index);

  String getAttributeValue(int index);

  int getAttributeAtomicType(int index);

  Object getAttributeObject(int index);

  Comparable getAttributeNodeId(int index);

  int getNamespaceCount();

  String getNamespacePrefix(int index);

  String getNamespaceURI(int index);

  String getNamespaceURI();

  String getLocalName();

  String getPrefix();

  String getText();

  CharSlice getCharactersArray();

  String getPITarget();

  String getPIData();

  int getObjectAtomicType();

  Object getObject();

  Comparable getNodeId();
}
