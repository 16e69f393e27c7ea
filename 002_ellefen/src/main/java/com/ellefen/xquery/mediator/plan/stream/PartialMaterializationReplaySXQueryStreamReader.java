/*
 * Replays a materialized item as a stream of events and, once the replay reaches a given node
 * number and event type, switches to reading from a resume stream. The replay reader comes from
 * the context. The check runs before each read, so the switch takes effect on the read after the
 * matching event.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.util.XQueryException;

class PartialMaterializationReplaySXQueryStreamReader extends MaterializingSXQueryStreamReaderImpl
{
  private final int endNodeNumber;
  
  private final int endEvent;

  private SXQueryStreamReader resumeStream;

  private SaxonToSXQueryStreamReader replayStream;

  public PartialMaterializationReplaySXQueryStreamReader (
                                   MaterializingContext context,
                                   Item item,
                                   int endNodeNumber,
                                   int endEvent,
                                   SXQueryStreamReader resumeStream)
  throws
    XQueryException
  {
    super(context, context.createSaxonToSXQueryStreamReader(item));
    this.endNodeNumber = endNodeNumber;
    this.endEvent = endEvent;
    this.resumeStream = resumeStream;
    // Keeps the replay reader under its own type so its node number stays readable after xqsr is
    // swapped.
    this.replayStream = (SaxonToSXQueryStreamReader)this.xqsr;
  }
  
  protected int __next() throws XQueryException
  {
    // once the replay has reached the end node and event, continue reading from the resume stream
    if ((this.resumeStream != null) &&
                ((replayStream.getCurrentMaterializedEventAsNodeNumber()) == 
                   this.endNodeNumber) &&
                (this.endEvent == this.eventType) )
    {
      // Both the active and the materialized reader are redirected, and clearing resumeStream
      // makes this switch happen only once.
      this.xqsr = this.materializedReader = this.resumeStream;
      this.resumeStream = null;
    }
    
    return this.xqsr.next();
  }
  
  protected void _close() throws XQueryException
  {
    // Drops references to both readers before the superclass close runs.
    this.resumeStream = null;
    this.replayStream = null;
    super._close();
  }

}
