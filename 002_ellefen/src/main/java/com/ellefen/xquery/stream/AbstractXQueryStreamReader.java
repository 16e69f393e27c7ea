package com.ellefen.xquery.stream;

import com.ellefen.xquery.util.XQueryException;

public abstract class AbstractXQueryStreamReader implements XQueryStreamReader {
  /**
   * The next stream returned while this reader was on the end-of-stream (13) state.
   * @see XQueryStreamReader#getStream()
   */
  private XQueryStreamReader resumeStream;

  /**
   * Only returns when this is really the last stream, i.e. the resume stream ends.
   * @see XQueryStreamReader#next()
   */
  private boolean resumeStreamReturned=false;

  /**
   * Holds the value last returned by next(), and 0 before the first call.
   */
  protected int eventType=0;

  /**
   * resumeStream is cleared even when _close() throws, so a closed reader never hands out its next
   * stream.
   */
  public final void close() throws XQueryException{
    try {
      _close();
    } catch (XQueryException xqe) {
      throw xqe;
    } finally {
      resumeStream=null;
    }
  }

  protected void _close() throws XQueryException {
    // Empty as default
  }

  public int getEventType() {
    return eventType;
  }

  public XQueryStreamReader getStream(){
    return resumeStream;
  }

  /**
   * Subclasses supply events through _next(). A 0 from it is turned into 13 only the first time
   * while a resume stream is set. Later calls return 0 as they are.
   */
  public final int next() throws XQueryException {
    eventType=_next();
    // When the stream ends and a resume stream is set, report end-of-stream (13) once
    if(eventType==0 && resumeStream!=null && !resumeStreamReturned){
      eventType=13;
      resumeStreamReturned=true;
    }
    return eventType;
  }

  protected abstract int _next() throws XQueryException;

  public final void setResumeStream(XQueryStreamReader xqsr) {
    assert xqsr!=this;

    resumeStream=xqsr;
    // If the resume stream is null, programmers won't be able to tell the difference between
    // a null resume stream, or a resume stream that has been resumed. It won't really
    // matter since the resume stream is not set. But to be safe set it to true.
    resumeStreamReturned=xqsr==null;
  }

  protected final XQueryStreamReader getResumeStream() {
    return resumeStream;
  }
}
