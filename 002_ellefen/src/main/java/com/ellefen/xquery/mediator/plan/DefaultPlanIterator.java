/*
 * Exposes the result of an execution plan with one output variable as a pull iterator over items,
 * or as one concatenated stream reader. Each call to next() asks the plan for one tuple and takes
 * the first sequence in it. A materialized sequence is kept as an item, and a streamed one is kept
 * as a reader already moved to its first event. Kind, type and name are worked out then and held
 * in fields, so the getters only read them until the next call. close() releases the plan context,
 * and any later call that uses it fails.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.mediator.conversion.ItemConverterFactory;
import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.mediator.conversion.Utils;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.stream.AppendXQueryStreamReader;
import com.ellefen.xquery.stream.EmptyXQueryStreamReader;
import com.ellefen.xquery.stream.FixNSXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReaderProducer;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamReader;

public class DefaultPlanIterator implements PlanIterator {

  /**
   * Set to null by close(), so a second close() does nothing.
   */
  protected ExecutionPlanContext executionPlanContext;

  protected Item item;
  protected XQueryStreamReader xqsr;
  protected int type;
  protected int kind;
  protected Object name;

  /**
   * Shared by both reader paths and by the nested producers to turn a materialized item into a
   * stream reader.
   */
  static final Converter XQRSConverter = 
    ItemConverterFactory.getInstance().getXQueryStreamReaderConverter();

  public DefaultPlanIterator(ExecutionPlanContext executionPlanContext) {
    // Exactly one variable per tuple is why every read below uses getSequenceAtIndex(0) alone.
    assert executionPlanContext.getExecutionPlan().getRoot().getVariablesSize() == 1;
    this.executionPlanContext = executionPlanContext;
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#close()
   */
  public void close() throws XQueryException {
    // The finally block drops the context even when clear() or close() throws, so the plan is
    // never closed twice.
    if (executionPlanContext != null)
      try {
	executionPlanContext.getExecutionContext().clear();
	executionPlanContext.close();
      } finally {
	executionPlanContext = null;
      }
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#getAsXQueryStreamReader()
   */
  public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
    // A local that hides the field, so this path leaves the iterator's current-item state
    // unchanged.
    XQueryStreamReader xqsr;
    
    XTuple tuple = executionPlanContext.getExecutionPlan().next(executionPlanContext);
    if (tuple == null) 
      xqsr = new EmptyXQueryStreamReader();
    else {
      Sequence sequence = tuple.getSequenceAtIndex(0);
      if (sequence.isMaterialized()) {
	// Only the first item of a materialized value is taken, as next() also does.
	Item item = sequence.getValue().iterate().next();
	if (item == null)
	  xqsr = new EmptyXQueryStreamReader();
	else
	  xqsr = (XQueryStreamReader)
	    XQRSConverter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
      } else
	xqsr = new FixNSXQueryStreamReader(sequence.getStreamReader());
    }

    // The reader built here is given out first, and the wrapper then pulls later tuples from the
    // same plan as it is read.
    return new DefaultPlanIteratorToXQueryStreamReader(this, xqsr);
  }
  
  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#next()
   */
  public boolean next() throws XQueryException {
    // Returns false once the plan has no tuples left, and leaves the previous item's fields as
    // they were.
    XTuple tuple = executionPlanContext.getExecutionPlan().next(executionPlanContext);
    if (tuple == null) 
      return false;
    
    Sequence sequence = tuple.getSequenceAtIndex(0);
    if (sequence.isMaterialized()) {
      item = sequence.getValue().iterate().next();
      // Clearing the reader makes getItem() choose the materialized branch for this item.
      xqsr = null;
      initTypeAndKindForItem();
    } else {
      xqsr = new FixNSXQueryStreamReader(sequence.getStreamReader());
      // Moving to the first event lets initTypeAndKindForXQueryStreamReader read the event type of
      // the item itself.
      xqsr.next(); // move to first item
      item = null;
      initTypeAndKindForXQueryStreamReader(xqsr);
    }

    return true;
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#getItem(com.ellefen.xquery.mediator.conversion.Converter)
   */
  public Object getItem(Converter converter) throws XQueryException {
    // A null item marks a streamed item, which is handed to the converter as a sub-reader over the
    // current stream.
    if (item == null) 
      return converter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), getItemXQueryStreamReader());

    return converter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
  }

  

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#getBuiltInAtomicType()
   */
  public int getBuiltInAtomicType() throws XQueryException {
    return type;
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#getItemKind()
   */
  public int getItemKind() throws XQueryException {
    return kind;
  }


  protected void initTypeAndKindForItem() {
    // Kind codes used here: 7 atomic value, 6 element, 5 attribute, 4 processing instruction;
    // kinds 1 to 3 come only from the stream path.
    kind = StaticFromSaxon.getItemKind(item);
    // kinds without a type or a name must not keep the previous item's values
    type = -1;
    name = null;
    switch (kind) {
    case 7: // atomic value
      type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) item);
      break;
    case 6: // element
      type = Utils.convertSaxonTypeAnnotation2BuildInType((((NodeInfo) item).getTypeAnnotation()));
      NodeInfo node = (NodeInfo) item;
      String prefix = node.getPrefix();
      String localName = node.getLocalPart();
      String ns = node.getURI();
      // Empty prefix and namespace strings become null, so a QName built from a node matches one
      // built from a stream for an unprefixed, no-namespace name.
      if (prefix != null && prefix.length() == 0) prefix = null;
      if (ns != null && ns.length() == 0) ns = null;
      name = new QName(prefix, localName, ns);
      break;
    case 5: // attribute
      type = -1;
      try {
	Item itemType = null;
	// The attribute's type comes from the first item of its typed value, and stays -1 unless that
	// item is atomic.
	SequenceIterator si = item.getTypedValue();
	if ((itemType = si.next()) !=null && itemType instanceof AtomicValue)
	  type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue)itemType);
      }
      catch (Exception e) {/*should never happen*/ assert false: "We should be able to get the type."; }
      node = (NodeInfo) item;
      prefix = node.getPrefix();
      localName = node.getLocalPart();
      ns = node.getURI();
      if (prefix != null && prefix.length() == 0) prefix = null;
      if (ns != null && ns.length() == 0) ns = null;
      name = new QName(prefix, localName, ns);
      break;
    case 4: // processing instruction
      // For a processing instruction the name is a plain String (the target), not a QName.
      name = ((NodeInfo) item).getLocalPart();
      break;
    }
    if ( kind == 7 )
      {type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) item);}
  }

  protected void initTypeAndKindForXQueryStreamReader(XQueryStreamReader xqsr) throws XQueryException {
    // Turns the reader's current event into the same kind codes as the item path, so callers see
    // one scheme whichever way the item arrived.
    switch(xqsr.getEventType()) {
    case XMLStreamReader.PROCESSING_INSTRUCTION:
      kind = 4; // processing instruction
      type = -1;
      name = xqsr.getPITarget();
      break;

    case XMLStreamReader.CHARACTERS:
    // CDATA and plain characters are both reported as text (kind 3).
    case XMLStreamReader.CDATA:
      kind = 3; // text
      type = -1;
      name = null;
      break;

    case XMLStreamReader.ATTRIBUTE:
      kind = 5; // attribute
      // Index 0 is read because the reader sits on a single attribute item, not on an element that
      // has attributes.
      type = xqsr.getAttributeAtomicType(0);
      name = new QName(xqsr.getAttributePrefix(0), xqsr.getAttributeLocalName(0), xqsr.getAttributeNamespace(0));
      break;
    case XMLStreamReader.START_ELEMENT:
      kind = 6; // element
      type = xqsr.getObjectAtomicType();
      name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
      break;

    case XMLStreamReader.COMMENT:
      kind = 2; // comment
      type = -1;
      name = null;
      break;
    case XMLStreamReader.START_DOCUMENT:
      kind = 1; // document
      type = -1;
      name = null;
      break;
    case 11: // atomic value event
      kind = 7; // atomic value
      type = xqsr.getObjectAtomicType();
      name = null;
      break;
    default:
      // An unknown event fails when assertions are on; otherwise all three values fall back to -1
      // or null.
      assert(false);
      kind = -1;
      type = -1;
      name = null;
      break;
    }
  }

  protected XQueryStreamReader getItemXQueryStreamReader() {
    // Passes the current stream position to a SubXQueryStreamReader rather than copying the item.
    return new SubXQueryStreamReader(xqsr, true);
  }

  /* (non-Javadoc)
   * @see com.ellefen.xquery.mediator.plan.PlanIterator#getName()
   */
  public Object getName() throws XQueryException {
    return name;
  }


  /**
   * Turns a PlanIterator into one reader that yields its current item and then each later item in
   * order; the iterator must already be on an item when this is built.
   */
  public static class SequenceToXQueryStreamReader extends AppendXQueryStreamReader {

    static class Producer implements SubXQueryStreamReaderProducer {

      PlanIterator pi;
      XQueryStreamReader xqsr;

      Producer(PlanIterator pi) throws XQueryException {
	assert pi != null;
	this.pi = pi;

	// start with the iterator's current item
	xqsr = (XQueryStreamReader) pi.getItem(DefaultPlanIterator.XQRSConverter);
      }
      public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
	if (xqsr != null) {
	  XQueryStreamReader tmp = xqsr;
	  xqsr = null;
	  return tmp;
	}
	// Each further reader moves the shared iterator on by one, so pi must not be moved elsewhere
	// while this reader is in use.
	if (pi.next())
	  return (XQueryStreamReader) pi.getItem(DefaultPlanIterator.XQRSConverter);
	// Null is returned once pi.next() is false.
	return null;
      }
    }

    public SequenceToXQueryStreamReader(PlanIterator pi) throws XQueryException {
      super(new Producer(pi));
    }
  }

  private static class DefaultPlanIteratorToXQueryStreamReader extends AppendXQueryStreamReader {

    /**
     * Gives out the first reader once, then builds readers straight from plan tuples without
     * calling pi.next(), so the iterator's item, kind and name fields stay as they were.
     */
    static class Producer implements SubXQueryStreamReaderProducer {

      DefaultPlanIterator pi;
      XQueryStreamReader xqsr;

      Producer(DefaultPlanIterator pi, XQueryStreamReader xqsr) throws XQueryException {
	assert pi != null;
	this.pi = pi;
	this.xqsr = xqsr;
      }
    
      public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
	if (xqsr != null) {
	  XQueryStreamReader tmp = xqsr;
	  xqsr = null;
	  return tmp;
	}
      
	XQueryStreamReader res = null;
	XTuple tuple = pi.executionPlanContext.getExecutionPlan().next(pi.executionPlanContext);
	if (tuple != null) {
	  Sequence sequence = tuple.getSequenceAtIndex(0);
	  if (sequence.isMaterialized()) {
	    Item item = sequence.getValue().iterate().next();
	    if (item == null)
	      res = new EmptyXQueryStreamReader();
	    else
	      res = (XQueryStreamReader)
		XQRSConverter.convert(pi.executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
	  } else
	    res = new FixNSXQueryStreamReader(sequence.getStreamReader());
	}
      
	// Null once the plan has no tuples left; a tuple with an empty materialized value gives an
	// empty reader instead.
	return res;
      }
    }


    public DefaultPlanIteratorToXQueryStreamReader(DefaultPlanIterator pi, XQueryStreamReader xqsr) 
      throws XQueryException {
      super(new Producer(pi, xqsr));
    }
  }
}
