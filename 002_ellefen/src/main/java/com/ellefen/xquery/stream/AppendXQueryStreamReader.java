/*
 * Concatenates the streams handed out one at a time by a SubXQueryStreamReaderProducer. Each
 * next() call fetches one sub-stream, links it back to this reader and reports 13, so the consumer
 * reads it via getStream() and is sent back here when it ends. Once the producer yields null, the
 * reader ends with 0, or with a single 13 when it has its own resume stream.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xml.schema.BuiltInType;

public class AppendXQueryStreamReader extends AbstractXQueryStreamReader {
  /**
   * Set to null once exhausted, so later calls return 0 without asking the producer again.
   */
  SubXQueryStreamReaderProducer producer;
  /**
   * Null after the producer runs out, which makes getStream() fall back to the outer resume
   * stream.
   */
  XQueryStreamReader substream;

  public AppendXQueryStreamReader(SubXQueryStreamReaderProducer producer_){
    producer=producer_;
  }

  protected int _next() throws XQueryException {
    if(producer==null){
      return 0;
    }

    substream=producer.getNextSubXQueryStreamReader();
    if(substream==null){
      producer=null;
      return 0;
    }

    // Without this link the sub-stream would end with 0 and the consumer could not come back for
    // the next one.
    substream.setResumeStream(this);
    return 13;
  }

  @Override
  public XQueryStreamReader getStream() {
    return substream!=null?substream:super.getStream();
  }

  /**
   * This reader only ever reports 0 or 13, never an event carrying data, so every getter asserts.
   */
  public int getAttributeAtomicType(int i) {
    assert false;
    return -1;
  }

  public int getAttributeCount() {
    assert false;
    return -1;
  }

  public String getAttributeLocalName(int index) {
    assert false;
    return null;
  }

  public String getAttributeNamespace(int index) {
    assert false;
    return null;
  }

  public Object getAttributeObject(int index) {
    assert false;
    return null;
  }

  public String getAttributePrefix(int index) {
    assert false;
    return null;
  }

  public String getAttributeValue(int index) {
    assert false;
    return null;
  }

  public String getLocalName() {
    assert false;
    return null;
  }

  public int getNamespaceCount() {
    assert false;
    return -1;
  }

  public String getNamespacePrefix(int index) {
    assert false;
    return null;
  }

  public String getNamespaceURI() {
    assert false;
    return null;
  }

  public String getNamespaceURI(int index) {
    assert false;
    return null;
  }

  public Object getObject() {
    assert false;
    return null;
  }

  public int getObjectAtomicType() {
    assert false;
    return BuiltInType.XS_ANYTYPE;
  }

  public String getPIData() {
    assert false;
    return null;
  }

  public String getPITarget() {
    assert false;
    return null;
  }

  public String getPrefix() {
    assert false;
    return null;
  }

  public String getText() {
    assert false;
    return null;
  }

  public CharSlice getCharactersArray() {
    assert false;
    return null;
  }

  public Comparable getAttributeNodeId(int index) {
    assert false;
    return null;
  }

  public Comparable getNodeId() {
    assert false;
    return null;
  }
}
