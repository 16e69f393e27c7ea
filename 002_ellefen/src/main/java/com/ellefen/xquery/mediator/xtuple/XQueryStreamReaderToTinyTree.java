package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

/**
 * Turns stream reader events into nodes of a TinyTree built by the given factory, and reports each
 * resulting node as an int that getNode maps back.
 */
public class XQueryStreamReaderToTinyTree extends XQueryStreamReaderToSaxon
{
  protected TinyTreeModelFactory tinyTreeModelFactory;

  /*
   * Constructor.
   */
  public XQueryStreamReaderToTinyTree(TinyTreeModelFactory modelFactory)
  {
    super(modelFactory);
    // Kept under its TinyTree type so node numbers can be read and resolved without a cast; the
    // superclass holds the same factory.
    this.tinyTreeModelFactory = modelFactory;
  }

  /*
   * Constructor.
   */
  public XQueryStreamReaderToTinyTree(TinyTreeModelFactory modelFactory,
                                       boolean init)
  {
    super(modelFactory, init);
    this.tinyTreeModelFactory = modelFactory;
  }

  /*
   * Process the current event of the stream reader and return the number
   * of the resulting node. Attributes are returned as negative numbers,
   * with Integer.MIN_VALUE standing for node number 0.
   */
  public int processCurrentEvent(XQueryStreamReader stream, int event)
    throws XQueryException
  {
    // Requires createOrphans to be false and, when a reader is given, the event to match its
    // current event type; both are checked only with assertions enabled.
    assert(! createOrphans);
    assert(stream == null || stream.getEventType() == event);
    switch (event) {
      case 1:
        processStartElement(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 2:
        processEndElement(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 3:
        processProcessingInstruction(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 4:
        processCharacters(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 5:
        processComment(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 7:
        processStartDocument(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 8:
        processEndDocument(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 10:
        processAttribute(stream);
        {
          int nodeNr = tinyTreeModelFactory.getCurrentNodeNr();
          // Attributes come back negated so callers can tell them from other nodes, e.g. node 5
          // gives -5. Node 0 cannot be negated to a distinct value, so Integer.MIN_VALUE stands
          // for it. No other node number negates to MIN_VALUE.
          return (nodeNr == 0 ? Integer.MIN_VALUE : -nodeNr);
        }
      case 11:
        processAtomicValue(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      case 12:
        processCharactersArray(stream);
        return tinyTreeModelFactory.getCurrentNodeNr();
      default:
        // Event codes 6, 9 and any code not listed are rejected.
        throw new XQueryException();
    }
  }

  /*
   * Return the node for a number produced by processCurrentEvent. Negative
   * numbers refer to the first attribute of the node with the negated number.
   */
  public NodeInfo getNode(int nodeNr)
  {
    if (nodeNr >= 0) {
      return tinyTreeModelFactory.getNode(nodeNr);
    }
    else {
      // We reserve 0 as "impossible", so if exported attributes can have the
      // identifier 0, we return an invalid value instead of 0.
      nodeNr = ((nodeNr == Integer.MIN_VALUE) ? 0 : -nodeNr);

      // The attribute returned is the first one on this node's attribute axis.
      NodeInfo helperNode = tinyTreeModelFactory.getNode(nodeNr);
      // Axis 2 is the attribute axis
      return (NodeInfo)helperNode.iterateAxis((byte) 2).next();
    }
  }
}
