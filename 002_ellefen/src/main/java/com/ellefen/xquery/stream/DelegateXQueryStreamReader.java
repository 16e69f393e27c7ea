/*
 * Base for readers that wrap another stream: getters and next() pass through to the inner reader
 * xqsr, and subclasses may filter events in _next(). Getters assert checkState(), which logs when
 * there is no inner reader. close() closes the inner reader and drops it, and getStream() lets a
 * switch (13) reported by the inner reader reach the caller.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

public abstract class DelegateXQueryStreamReader extends AbstractXQueryStreamReader {
  /**
   * Null before a subclass sets it or after closing; _next() then reports 0.
   */
  protected XQueryStreamReader xqsr;
  private static Logger logger=LogManager.getInstance().comEllefenXquery;

  public DelegateXQueryStreamReader() {
    super();
  }

  public DelegateXQueryStreamReader(XQueryStreamReader xqsr_) {
    xqsr=xqsr_;
  }

  protected void _close() throws XQueryException {
    if(xqsr!=null){
      try {
        xqsr.close();
      } finally {
        // Cleared even when close throws, so a second close() does not reach the inner reader
        // again.
        xqsr=null;
      }
    }
  }

  public int getAttributeAtomicType(int index) {
    assert checkState();
    return xqsr.getAttributeAtomicType(index);
  }

  public int getAttributeCount() {
    assert checkState();
    return xqsr.getAttributeCount();
  }

  public String getAttributeLocalName(int index) {
    assert checkState();
    return xqsr.getAttributeLocalName(index);
  }

  public String getAttributeNamespace(int index) {
    assert checkState();
    return xqsr.getAttributeNamespace(index);
  }

  public Object getAttributeObject(int index) {
    assert checkState();
    return xqsr.getAttributeObject(index);
  }

  public String getAttributePrefix(int index) {
    assert checkState();
    return xqsr.getAttributePrefix(index);
  }

  public String getAttributeValue(int index) {
    assert checkState();
    return xqsr.getAttributeValue(index);
  }

  public String getLocalName() {
    assert checkState();
    return xqsr.getLocalName();
  }

  public int getNamespaceCount() {
    assert checkState();
    return xqsr.getNamespaceCount();
  }

  public String getNamespacePrefix(int index) {
    assert checkState();
    return xqsr.getNamespacePrefix(index);
  }

  public String getNamespaceURI() {
    assert checkState();
    return xqsr.getNamespaceURI();
  }

  public String getNamespaceURI(int index) {
    assert checkState();
    return xqsr.getNamespaceURI(index);
  }

  public Object getObject() {
    assert checkState();
    return xqsr.getObject();
  }

  public int getObjectAtomicType() {
    assert checkState();
    return xqsr.getObjectAtomicType();
  }

  public String getPIData() {
    assert checkState();
    return xqsr.getPIData();
  }

  public String getPITarget() {
    assert checkState();
    return xqsr.getPITarget();
  }

  public String getPrefix() {
    assert checkState();
    return xqsr.getPrefix();
  }

  public String getText() {
    assert checkState();
    return xqsr.getText();
  }

  public CharSlice getCharactersArray() {
    assert checkState();
    return xqsr.getCharactersArray();
  }

  public Comparable getAttributeNodeId(int index) {
    assert checkState();
    return xqsr.getAttributeNodeId(index);
  }
  public Comparable getNodeId() {
    assert checkState();
    return xqsr.getNodeId();
  }


  protected int _next() throws XQueryException{
    // An inner 13 passes through unchanged; an inner 0 is turned into one 13 by next() when this
    // wrapper has a resume stream.
    return xqsr!=null?xqsr.next():0;
  }

  @Override
  public XQueryStreamReader getStream() {
    // When the inner reader has just switched (13), the next stream is the one it points to.
    // Otherwise, for example after the inner reader ended with 0 and next() turned that into 13,
    // it is this wrapper's own resume stream.
    return xqsr!=null && xqsr.getEventType()==13?xqsr.getStream():super.getStream();
  }

  /**
   * Called only inside assert, so it runs and logs only with assertions enabled; returning false
   * fails the assertion.
   */
  protected boolean checkState(){
    if(xqsr==null && logger.isLoggable()){
      logger.log("This stream is not on a legal state to call a get method!");
    }
    
    return xqsr!=null;
  }
}
