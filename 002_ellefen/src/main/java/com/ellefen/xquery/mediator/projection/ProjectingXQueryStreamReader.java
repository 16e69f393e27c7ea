package com.ellefen.xquery.mediator.projection;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.Orphan;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.ellefen.xquery.saxon.type.Type;

public abstract class ProjectingXQueryStreamReader extends AbstractProjectingStreamReaderImpl
    implements XQueryStreamReader, ProjectableXQueryStreamReader
{
  //----------------------------------------------------------------------------
  // Attribute step value materializer (doubles as a node test, or attribute
  // matcher, as well) for general cases (i.e. not simple projection where no
  // attribute predicate is applied to the projection step)
  //
  public static class AttributeStepMatcher extends NodeTest.MatchContext
  {
    //------------------------------------ ---------------------------------
    // Constructors
    //

    public AttributeStepMatcher (PlanPrepareContext context,
                                 Step attributeStep,
                                 XQType type,
                                 MappedExpressionLocation loc)
    {
      // The kind code passed to MatchContext tells node tests what sort of node this context
      // describes.
      super (4);

      // Attribute step is never null on this path
      assert attributeStep != null && attributeStep.axis == Step.BITMASK_ATTRIBUTE;
      this.attributeStep = attributeStep;

      // This is called only when attribute step is to be instantiated
      assert context != null;
      configuration =
          context.getExpressionEvaluator ().getConfiguration ();

      // Type is never null on this path
      assert type != null;
      this.type = type;
      quantifier = type.quantifier ();

      // Location is never null
      assert loc != null;
      this.loc = loc;
    }


    //------------------------------------ ---------------------------------
    // AttributeStepMatcher API
    //

    public ValueRepresentation match (XQueryStreamReader xsr,
                                      NamePool namePool)
      throws XQueryException
    {
      assert xsr != null;
      assert xsr.getEventType () == 1;
      // A previous match must have cleared both sources. fill() picks the streaming or in-memory
      // source by which of them is non-null.
      assert this.xsr == null && attribute == null;
      assert namePool != null;

      // Total attributes
      int attributeCount = xsr.getAttributeCount ();
      // With no attributes, quantifier 0 or 2 rejects the empty result. Any other quantifier
      // yields the empty sequence.
      if (attributeCount == 0) {
        // No attributes at all
        if (quantifier != 0 &&
            quantifier != 2) {
          return EmptySequence.getInstance ();
        }
        else {
          // Match failed
          throw
              MediatorMessage.createZeroQuantifierException (type.toDisplayType ().
                                                               toString (),
                                                             loc);
        }
      }

      // Value of the matched attribute
      ValueRepresentation attrValue = null;
      
      try {
        
        // Attribute stream reader
        this.xsr = xsr;
        
        // Try to match the projected node view
        if (attributeStep.nodeTest.matcher == null) {
          // No node test, materialize every attribute
          if (attributeCount == 1) {
            attrValue = materializeAttribute (0, namePool);
          }
          else {
            assert attributeCount > 1;

            // See if more than one attribute not allowed to materialize
            if (quantifier == 0 || quantifier == 1) {
              // Match failed
              throw
                  MediatorMessage.
                  createMoreThanOneQuantifierException (
                      type.toDisplayType ().toString (),
                      loc);
            }

            // More than one attribute allowed to materialize
            NodeInfo[] attributes = new NodeInfo[attributeCount];
            // attributeIndex is a field, not a local, because fill() reads it through the node
            // test.
            for (attributeIndex = 0; attributeIndex < attributeCount;
                 attributeIndex++) {
              // Materialize an attribute
              attributes[attributeIndex] =
                  materializeAttribute (attributeIndex,
                                        namePool);
            }
            attrValue = new SequenceExtent (attributes);
          }
        }
        else {
          // There is a node test
          if (attributeCount == 1) {
            // One attribute
            filled = false;
            attributeIndex = 0;
            if (attributeStep.nodeTest.
                matcher.matcher.matches (this)) {
              // Materialize attribute
              attrValue = materializeAttribute (0, namePool);
            }
            else {
              // See if zero attribute not allowed to materialize
              if (quantifier == 0 ||
                  quantifier == 2) {
                // Match failed
                throw
                    MediatorMessage.
                    createZeroQuantifierException (
                        type.toDisplayType ().toString (),
                        loc);
              }

              // No match allowed
              attrValue = EmptySequence.getInstance ();
            }
          }
          else {
            // More than one attribute, run the matcher
            NodeInfo[] attrValues = new NodeInfo[attributeCount];
            int valueCount = 0;
            for (attributeIndex = 0; attributeIndex < attributeCount;
                 attributeIndex++) {
              // Filled for each potential match
              filled = false;
              if (attributeStep.nodeTest.
                  matcher.matcher.matches (this)) {
                // Materialize attribute
                attrValues[valueCount++] =
                    materializeAttribute (attributeIndex, namePool);
              }
            }
            
            // Finally match the potential values
            if (valueCount == 0) {
              // See if zero attribute not allowed to materialize
              if (quantifier == 0 ||
                  quantifier == 2) {
                // Match failed
                throw
                    MediatorMessage.
                    createZeroQuantifierException (
                        type.toDisplayType ().toString (),
                        loc);
              }
              
              // No match allowed
              attrValue = EmptySequence.getInstance ();        
            }
            else if (valueCount == 1) {
              // Single matching attribute
              attrValue = attrValues[0];
            }
            else {
              // More than one attribute
              assert valueCount > 1;
              
              // See if more than one attribute not allowed to materialize
              if (quantifier == 0 || quantifier == 1) {
                // Match failed
                throw
                    MediatorMessage.
                    createMoreThanOneQuantifierException (
                        type.toDisplayType ().toString (),
                        loc);
              }
              
              // More than one attribute allowed to materialize
              attrValue = new SequenceExtent (attrValues, 0, valueCount);
            }
          }
        }

        assert attrValue != null;
        return attrValue;
      }
      finally {
        // Reset
        this.xsr = null;
      }
    }


    public ValueRepresentation match (NodeInfo element) throws XQueryException
    {
      assert element != null;
      assert element.getNodeKind () == Type.ELEMENT;
      assert this.xsr == null && attribute == null;

      // Attributes
      AxisIterator attributes = element.iterateAxis ((byte) 2);

      if (attributeStep.nodeTest.matcher == null) {
        // No node test, materialize every attribute
        NodeInfo firstAttribute = (NodeInfo) attributes.next ();
        if (firstAttribute == null) {
          // No attributes at all
          if (quantifier != 0 &&
              quantifier != 2) {
            return EmptySequence.getInstance ();
          }
          else {
            // Match failed
            throw
                MediatorMessage.createZeroQuantifierException (type.toDisplayType ().
                                                                 toString (),
                                                               loc);
          }
        }
        else {
  
          // This consumes a second attribute only to count. The multi-attribute result below is
          // therefore built from a fresh iterator via getAnother().
          if (((NodeInfo) attributes.next ()) == null) {
            // Only one attribute
            return firstAttribute;
          }
          else {
            // Two or more attribute
  
            // See if more than one attribute not allowed to materialize
            if (quantifier == 0 || quantifier == 1) {
              // Match failed
              throw
                  MediatorMessage.
                  createMoreThanOneQuantifierException (
                      type.toDisplayType ().toString (),
                      loc);
            }

            // More than one attribute allowed to materialize
            return new SequenceExtent (attributes.getAnother ());
          }
        }
      }
      else {
        // There is a node test
        NodeInfo firstAttribute = (NodeInfo) attributes.next ();
        if (firstAttribute == null) {
          // No attributes at all
          if (quantifier != 0 &&
              quantifier != 2) {
            return EmptySequence.getInstance ();
          }
          else {
            // Match failed
            throw
                MediatorMessage.createZeroQuantifierException (type.toDisplayType ().
                                                                 toString (),
                                                               loc);
          }
        }

        ValueRepresentation attrValue = null;  
        
        NodeInfo secondAttribute = (NodeInfo) attributes.next ();
        if (secondAttribute == null) {
          // Only one attribute, run the matcher against it
          filled = false;
          // The in-memory path sets attribute, not xsr, so fill() reads from the node.
          attribute = firstAttribute;
          if (attributeStep.nodeTest.
              matcher.matcher.matches (this)) {
            // Match succeeded
            attrValue = firstAttribute;
          }
          else {
            // See if zero attribute not allowed to materialize
            if (quantifier == 0 ||
                quantifier == 2) {
              // Match failed
              throw
                  MediatorMessage.
                  createZeroQuantifierException (
                      type.toDisplayType ().toString (),
                      loc);
            }
            
            // No match allowed
            attrValue = EmptySequence.getInstance ();        
          }
          
          // Back to null
          attribute = null;

          assert attrValue != null;
          return attrValue;
        }
        else {
          // Two or more attributes

          // Matched attributes
          List<ValueRepresentation> attrValues = new ArrayList<> ();
          
          // Run test for the first one
          filled = false;
          // The first attribute was already pulled from the iterator to detect the empty case, so
          // it is tested apart from the loop.
          attribute = firstAttribute;
          if (attributeStep.nodeTest.
              matcher.matcher.matches (this)) {
            // Materialize attribute
            attrValues.add (attribute);
          }

          // Then for each of the following ones
          for (NodeInfo nextAttribute = secondAttribute; nextAttribute != null;
               nextAttribute = (NodeInfo) attributes.next ()) {
            filled = false;
            attribute = nextAttribute;
            if (attributeStep.nodeTest.
                matcher.matcher.matches (this)) {
              // Materialize attribute
              attrValues.add (attribute);
            }
          }

          // Back to null
          attribute = null;

          // Match the potential values
          int valueCount = attrValues.size ();
          if (valueCount == 0) {
            // See if zero attribute not allowed to materialize
            if (quantifier == 0 ||
                quantifier == 2) {
              // Match failed
              throw
                  MediatorMessage.
                  createZeroQuantifierException (
                      type.toDisplayType ().toString (),
                      loc);
            }

            // No match allowed
            attrValue = EmptySequence.getInstance ();        
          }
          else if (valueCount == 1) {
            // Single matching attribute
            attrValue = attrValues.get (0);
          }
          else {
            // More than one attribute
            assert valueCount > 1;
            
            // See if more than one attribute not allowed to materialize
            if (quantifier == 0 || quantifier == 1) {
              // Match failed
              throw
                  MediatorMessage.
                  createMoreThanOneQuantifierException (
                      type.toDisplayType ().toString (),
                      loc);
            }
            
            // More than one attribute allowed to materialize
            attrValue = new SequenceExtent (attrValues);
          }

          assert attrValue != null;
          return attrValue;
        }
      }
    }


    //------------------------------------ ---------------------------------
    // MatchContext API
    //

    public void fill ()
    {
      if (xsr != null) {
        assert attributeIndex >= 0;

        // Attribute from the stream reader
        localPart = xsr.getAttributeLocalName (attributeIndex);

        // Null namespaces become "" so node tests compare names in no namespace against an empty
        // string, never against null.
        namespaceURI = xsr.getAttributeNamespace (attributeIndex);
        if (namespaceURI == null) {
          namespaceURI = "";
        }
      }
      else {
        // Attribute from in-memory tree
        assert attribute != null;
        localPart = attribute.getLocalPart ();

        namespaceURI = attribute.getURI ();
        if (namespaceURI == null) {
          namespaceURI = "";
        }
      }
      filled = true;
    }

    /**
     * Called between sources so state kept by the node test does not carry over.
     */
    public void resetForNextSource() {

        attributeStep.nodeTest.reset();

    }


    //------------------------------------ ---------------------------------
    // Utility methods
    //

    private NodeInfo materializeAttribute (int attributeIndex, NamePool namePool)
    {
      assert xsr != null;
      assert namePool != null;
      assert attributeIndex >= 0;

      // Each streamed attribute becomes a standalone Orphan node, so the value stays usable after
      // the reader moves on.
      Orphan attrNode = new Orphan (configuration);

      // Type first
      attrNode.setNodeKind ((short) 2);
      // The type annotation comes from the reader's getAttributeAtomicType() for this attribute
      // index.
      attrNode.setTypeAnnotation (BuiltInType.ellefen2saxon (xsr.
                                                             getAttributeAtomicType (attributeIndex)));
      // QName
      String prefix = xsr.getAttributePrefix (attributeIndex);
      // Null prefix and URI become "" before the name pool allocates the name code.
      if (prefix == null) {
        prefix = "";
      }

      // URI
      String uri = xsr.getAttributeNamespace (attributeIndex);
      if (uri == null) {
        uri = "";
      }
      attrNode.setNameCode (namePool.allocate (prefix,
                                               uri,
                                               xsr.getAttributeLocalName (attributeIndex)));
      // String value
      attrNode.setStringValue (xsr.getAttributeValue (attributeIndex));

      return attrNode;
    }


    //------------------------------------ ---------------------------------
    // Logger
    //

    public void log (TreeSerializer ts, Map blobs)
    {
      // Log inner attribute step
      attributeStep.log (ts, blobs);
    }


    //------------------------------------ ---------------------------------
    // Fields
    //

    private final Step attributeStep;
    private final Configuration configuration;
    private XQType type;
    private int quantifier;
    private final MappedExpressionLocation loc;
  
    // Stream reader for general projection, null for fast projection
    private XQueryStreamReader xsr;

    // In memory node for materialization method, null for projection cases
    private NodeInfo attribute;
    
    // Parser attribute location
    private int attributeIndex;
  }

  /**
   * The lookup arrays are indexed by event types 0 to 12. Type 13 is resolved to a real event
   * before any lookup, so it needs no slot.
   */
  private static final int ARRAY_SIZE = 13;
  
  public ProjectingXQueryStreamReader (Tree tree,
                                       StepListenerContext depthContext) throws XQueryException
  {
    this (tree, depthContext, null);
  }

  public ProjectingXQueryStreamReader (Tree tree,
                                       StepListenerContext depthContext,
                                       ProjectableXQueryStreamReader delegate) throws XQueryException {
    // A null depth context is replaced by a fresh one with a default NamespacePolicy, so nsPolicy
    // is never null later.
    super (tree, ((depthContext != null) ? depthContext : new StepListenerContext(new NamespacePolicy() ) ));
    
    //initialize
    reset(delegate);
    
    // Namespace policy is never null on this path
    assert this.depthContext.stepContext.nsPolicy != null; 
    
  }
  
  protected int notifyProjectedStreamChanged(ProjectableXQueryStreamReader delegate) {
      // A new delegate must be on the same event as the old one, unless the old one was on the
      // stream-change event 13 and the new one is not.
      assert(this.delegate == null ||
             this.delegate.getEventType () == delegate.getEventType () ||
             ((this.delegate.getEventType () == 13) && (delegate.getEventType () != 13)));
      assert(delegate != null);
  
      // Internal reader is a projected stream
      this.delegate = delegate;
      
      return depthContext.stepContext.currentEvent = this.delegate.getEventType ();
  }
  
  public void reset(ProjectableXQueryStreamReader delegate) throws XQueryException {
      
      // The superclass state is reset before the fields here, then the delegate's current event is
      // projected.
      super.reset();      

      //
      // Internal reader is a projected stream
      //
      this.delegate = delegate; 

      
      // State machine
      atEnd = false;
      
      // Namespace hack
      currentNamespaces = null;
      currentNamespaceCount = 0;      

      // Internal suspend
      suspendDepth = 0;

      // First event if needed
      if (delegate != null) {
        projectCurrentEvent (true);
      }
      
  }

  public void projectCurrentEvent() throws XQueryException {
      projectCurrentEvent(false);
  }
  
  private void projectCurrentEvent(boolean initial) throws XQueryException {
      
      // Projection for the current event
      depthContext.stepContext.currentEvent = this.delegate.getEventType ();
      // Event 0 has no evaluator, so nothing is projected at end of input.
      if (depthContext.stepContext.currentEvent != 0) {
        
        // The first event after reset goes through the ordinary evaluators. Later re-projection of
        // the same event uses the "current" evaluators, so the current node is evaluated again
        // without the stream advancing.
        AbstractProjectingImpl.NodeEvaluator evaluator = initial ? eventType2NodeEvaluator[depthContext.stepContext.currentEvent] :currentNodeEvaluator[depthContext.stepContext.currentEvent];
        assert( evaluator != null );

        // Reset node test match context      
        NodeTest.MatchContext matchContext = eventType2MatchContext[depthContext.stepContext.currentEvent];
        if (matchContext != null) {
          matchContext.filled = false;
        }

        if (evaluator.evaluateNode(matchContext)) {
          //
          // Special namespace management for top projection nodes where namespaces are
          // materialized
          //
          if (depthContext.stepContext.currentEvent == 1 &&
              depthContext.stepContext.nsPolicy.preserveProjectedNodes) {
            
            // Preserve all new namespaces at current depth      
            int count = this.delegate.getNamespaceCount ();
            for (int i = 0; i < count; i++) {
              
              depthContext.addNamespace (this.delegate.getNamespacePrefix (i),
                                        this.delegate.getNamespaceURI (i),
                                        this.depthContext.stepContext.currentDepth);
            }
          }        
        }
      }
  }

  final NodeTest.MatchContext createElementMatchContext() {
      return new ElementMatchContext();
  }
  
  final NodeTest.MatchContext createPIMatchContext() {
      return new PIMatchContext();
  }

  /**
   * Start and end elements share one match context, and so do start and end document. Null slots
   * mark events that are never node-tested.
   */
  final NodeTest.MatchContext[] createEventType2MatchContext() {        

      // Indexed by stream event type
      NodeTest.MatchContext[] matchContexts = new NodeTest.MatchContext[ARRAY_SIZE];

      matchContexts[ 1  ] = elementContext;
      matchContexts[ 2  ] = elementContext;
      matchContexts[ 3  ] = piContext;
      matchContexts[ 4  ] = NodeTest.MatchContext.AnyTextContext;
      matchContexts[ 5  ] = NodeTest.MatchContext.AnyCommentContext;
      matchContexts[ 6  ] = null;
      matchContexts[ 7  ] = NodeTest.MatchContext.AnyDocumentContext;
      matchContexts[ 8  ] = NodeTest.MatchContext.AnyDocumentContext;
      matchContexts[ 9  ] = null;             
      matchContexts[ 10 ] = null;
      matchContexts[ 11 ] = null;        
      matchContexts[ 12 ] = NodeTest.MatchContext.AnyTextContext;

      return matchContexts;
  }
  
  /**
   * Start events open a level through the start evaluator, end events close it, and leaf events
   * are tested without changing depth.
   */
  final AbstractProjectingImpl.NodeEvaluator[] createEventType2NodeEvaluator() {
      // Indexed by stream event type
      AbstractProjectingImpl.NodeEvaluator[] nodeEvaluators = new AbstractProjectingImpl.NodeEvaluator[ARRAY_SIZE];
      
      nodeEvaluators[ 1  ] = startNodeEvaluator;
      nodeEvaluators[ 2  ] = endNodeEvaluator;
      nodeEvaluators[ 3  ] = leafNodeEvaluator;
      nodeEvaluators[ 4  ] = leafNodeEvaluator;
      nodeEvaluators[ 5  ] = leafNodeEvaluator;      
      nodeEvaluators[ 6  ] = null;
      nodeEvaluators[ 7  ] = startNodeEvaluator;
      nodeEvaluators[ 8  ] = endNodeEvaluator;
      nodeEvaluators[ 9  ] = null;             
      nodeEvaluators[ 10 ] = null;
      nodeEvaluators[ 11 ] = null;        
      nodeEvaluators[ 12 ] = leafNodeEvaluator;
        
      return nodeEvaluators;
  }
  
  final AbstractProjectingImpl.NodeEvaluator[] createEventType2CurrentNodeEvaluator() {
      // Indexed by stream event type
      AbstractProjectingImpl.NodeEvaluator[] nodeEvaluators = new AbstractProjectingImpl.NodeEvaluator[ARRAY_SIZE];

      // One instance of each is shared among all the event types that use it.
      AbstractProjectingImpl.NodeEvaluator startLeafNodeEvaluator = new AbstractProjectingImpl.CurrentStartLeafNodeEvaluator();
      AbstractProjectingImpl.NodeEvaluator endNodeEvaluator = new AbstractProjectingImpl.CurrentEndNodeEvaluator();
      
      nodeEvaluators[ 1  ] = startLeafNodeEvaluator;
      nodeEvaluators[ 2  ] = endNodeEvaluator;
      nodeEvaluators[ 3  ] = startLeafNodeEvaluator;
      nodeEvaluators[ 4  ] = startLeafNodeEvaluator;
      nodeEvaluators[ 5  ] = startLeafNodeEvaluator;      
      nodeEvaluators[ 6  ] = null;
      nodeEvaluators[ 7  ] = startLeafNodeEvaluator;
      nodeEvaluators[ 8  ] = endNodeEvaluator;
      nodeEvaluators[ 9  ] = null;             
      nodeEvaluators[ 10 ] = null;
      nodeEvaluators[ 11 ] = null;        
      nodeEvaluators[ 12 ] = startLeafNodeEvaluator;
        
      return nodeEvaluators;
  }
  
  private final class ElementMatchContext extends NodeTest.MatchContext
  {
    public ElementMatchContext ()
    {
      super (2);

      filled = false;
    }
    
    public void fill ()
    {
      // Names are read lazily from the delegate, only when a node test or getLocalName needs them.
      localPart   = delegate.getLocalName ();
      assert localPart != null;
      namespaceURI = delegate.getNamespaceURI (); 
      
      if (namespaceURI == null) {
        namespaceURI = "";
      }
      filled = true;
    }
    
  }
  
  private final class PIMatchContext extends NodeTest.MatchContext
  {
    public PIMatchContext ()
    {
      super (16);

      filled = false;
    }
    
    public void fill ()
    {
      target = delegate.getPITarget ();
      
      filled = true;
    }    
  }
  
  public String getAttributeLocalName (int index)
  {
    return delegate.getAttributeLocalName (index);
  }

  public final int getAttributeAtomicType (int index)
  {
    return 1;
  }

  public int getAttributeCount ()
  {
    return delegate.getAttributeCount ();
  }

  public final String getAttributeNamespace (int index)
  {
    return delegate.getAttributeNamespace (index);
  }

  public final Comparable getAttributeNodeId (int index)
  {
    // No node ids on this stream
    return null;
  }

  public final Object getAttributeObject (int index)
  {
    return getAttributeValue (index);
  }

  public final String getAttributePrefix (int index)
  {
    return delegate.getAttributePrefix (index);
  }

  public final String getAttributeValue (int index)
  {
    return delegate.getAttributeValue (index);
  }

  public final int getEventType ()
  {
    return depthContext.stepContext.currentEvent;
  }

  public final String getLocalName ()
  {
    // Filled lazily. The flag is cleared on every new event, so the name always belongs to the
    // current event.
    if (!elementContext.filled) {
      elementContext.fill ();
    }

    return elementContext.localPart;
  }

  public final String getNamespaceURI ()
  {
    if (!elementContext.filled) {
      elementContext.fill ();
    }

    // The empty namespace is reported as null
    return ((elementContext.namespaceURI.length () == 0) ? null :
                                                     elementContext.namespaceURI);
  }

  public Comparable getNodeId () {
    // No node ids on this stream
    return null;
  }

  public final Object getObject ()
  {
    assert depthContext.stepContext.currentEvent == 11;

    assert false;

    return null;
  }

  public final int getObjectAtomicType ()
  {
    assert (depthContext.stepContext.currentEvent == 11 ||
            depthContext.stepContext.currentEvent == 1 ||
                  depthContext.stepContext.currentEvent == 10);

    // No type returned for simple types...
    return BuiltInType.XDT_UNTYPED;
  }

  public final String getPIData ()
  {
    return delegate.getPIData ();
  }

  public final String getPITarget ()
  {
    // Same lazy fill as for element names.
    if (!piContext.filled) {
      piContext.fill ();
    }

    return piContext.target;
  }

  public final String getPrefix ()
  {
    return delegate.getPrefix ();
  }

  public final String getText ()
  {
    return delegate.getText ();
  }

  public final CharSlice getCharactersArray ()
  {
    return delegate.getCharactersArray ();
  }
    
  public int next () throws XQueryException
  {

      // Reaching the end closes the reader even when the caller never calls close(), and keeps
      // returning 0.
      if (atEnd) {
        // XQueryStreamReader iterator: closing if not explicitly done
        close ();
  
        return 0;
      }
  
      assert delegate != null;
  
      // Remove the namespace hack
      currentNamespaces = null;
      currentNamespaceCount = 0;
  
      //
      // Suspended get events until corresponding end events
      //
      if (suspend) {
        // Switch streams until a valid event is found
        depthContext.stepContext.currentEvent = delegate.next ();
        // Event 13 means the delegate has switched to another stream. The new stream comes from
        // getStream() and replaces the delegate. The loop repeats because the new stream may
        // itself report a switch straight away.
        while (depthContext.stepContext.currentEvent == 13) {
          depthContext.stepContext.currentEvent = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) (delegate.getStream ()));
        }
        int event = depthContext.stepContext.currentEvent;
  
        // Reset node test match context      
        NodeTest.MatchContext matchContext = eventType2MatchContext[depthContext.stepContext.currentEvent];
        if (matchContext != null) {
          matchContext.filled = false;
        }
  
        // Then check the suspended node
        suspendDepth += LevelModifier [depthContext.stepContext.currentEvent];
        if (suspendDepth == 0) {
          // When event level goes to ground level, we are back to non
          // suspended state even at end element
          suspend = false;
          // Only when the suspended subtree closes does the end evaluator run, so the projection
          // state pops back in step with the stream.
          endNodeEvaluator.evaluateNode(null);
        }
        else {
          // Synchronize depth on the end element event
          depthContext.stepContext.currentDepth += LevelModifier [depthContext.stepContext.currentEvent];
        }
        return event;
      }
      else {
        while (!atEnd) {
  
              depthContext.stepContext.currentEvent = delegate.next ();
          
              // Check for error in hierarchical projection of the stream
              if (depthContext.stepContext.currentEvent == 0) {
            // End of iteration
            close (); // To free all resources
            
            return 0;
              }
              while (depthContext.stepContext.currentEvent == 13) {
            depthContext.stepContext.currentEvent = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) (delegate.getStream ()));
                
            // A stream switch can also lead to the end of input.
            if (depthContext.stepContext.currentEvent == 0) {
              // The input was cleared
                  close (); // To free all resources
                  
                  return 0;
                }
              }
              int event = depthContext.stepContext.currentEvent;
                      
              // Node test and projection predicate (there might not be one)
              AbstractProjectingImpl.NodeEvaluator evaluator = eventType2NodeEvaluator[event];
          
          assert( evaluator != null );
          
              // Reset node test match context      
              NodeTest.MatchContext matchContext = eventType2MatchContext[event];
              if (matchContext != null) {
                matchContext.filled = false;
              }
              
              if (evaluator.evaluateNode(matchContext)) {
            if (event == 1) {
              // Namespaces are preserved for a matched start element when the policy keeps
              // projected nodes, or when preserveNamespaces() earlier masked this depth with
              // "false".
              if (depthContext.stepContext.nsPolicy.preserveProjectedNodes ||
                  ( (depthContext.ns [depthContext.stepContext.currentDepth] != null) &&
                    ( (depthContext.ns [depthContext.stepContext.currentDepth]) [0] == "false"))) {
                            
                // Preserve all new namespaces at current depth      
                int count = delegate.getNamespaceCount ();
                for (int i = 0; i < count; i++) {
                              
                  depthContext.addNamespace (delegate.getNamespacePrefix (i),
                                            delegate.getNamespaceURI (i),
                              depthContext.stepContext.currentDepth);
                }
                
                // Without the keep-projected policy, the namespace array for this depth is exposed
                // through getNamespaceCount/Prefix/URI in place of the delegate's own.
                if (!depthContext.stepContext.nsPolicy.preserveProjectedNodes) {
                    // Expose the namespace array of the current depth
                    currentNamespaces =  depthContext.ns [depthContext.stepContext.currentDepth];
                    // Namespace arrays hold a visibility flag at index 0 and then prefix/URI
                    // pairs. A length of 5 gives (5 - 1) / 2 = 2 namespaces: prefixes at 1 and 3,
                    // URIs at 2 and 4.
                    currentNamespaceCount = (currentNamespaces.length - 1)/2;
                  
                    // Clone the array if it is still shared with the parent depth
                    if (depthContext.ns [depthContext.stepContext.currentDepth] ==
                  depthContext.ns [depthContext.stepContext.currentDepth - 1]) {
                  String[] ns = depthContext.ns [depthContext.stepContext.currentDepth];
                      depthContext.ns [depthContext.stepContext.currentDepth] = new String [ns.length];
                      System.arraycopy (ns,
                                0,
                  depthContext.ns [depthContext.stepContext.currentDepth],
                                0,
                                ns.length);
                    }
                    
                    // Make the namespaces at the current depth visible
                    depthContext.ns [depthContext.stepContext.currentDepth][0] = "true";
                }
              }
            }
  
                if (canSuspend()) {
                  // All suspend condition must be satisfied
                  assert suspendDepth == 0;
        
                  // Start to suspend on the node, then synchronize depth on
                  // the the end element event
                  suspendDepth = LevelModifier [event];
                  suspend = suspendDepth != 0;
                }
        
                // Back at the top level: the stream ends after this event
          atEnd = (depthContext.stepContext.currentDepth == 0);
          // The current event is matching the current node test 
            return depthContext.stepContext.currentEvent;
              }
          
          //
          // We skip an element that is not matching the node test but there might be possible match
          // down below: StartElement, Attributes, Namespaces and fast skipElement is not allowed
          //
          if (event == 1) {
                
                // Namespaces are not allowed on the fast projection path
          boolean bLookAhead = false;
          // Any active step at this depth with axis bit 8 set rules out skipping the unmatched
          // element in one call. The parser then descends into it so deeper nodes can still be
          // tested.
          for (int i = 0; i < depthContext.currentSteps [depthContext.stepContext.currentDepth].size; i++) {
            if ((depthContext.currentSteps [depthContext.stepContext.currentDepth].steps [i].axis & 8) != 0) {
              bLookAhead = true;
              break;
            }
          }
          
          //
          // Parser is already in place for element skipping
          //
          if (!bLookAhead) {
            skipElement ();
              }
          //
          // Otherwise let the parser in place for the next element 
          //
          else if (depthContext.stepContext.nsPolicy.preserveNonProjectedNodes) {
              
              // Preserve all new namespaces at current depth      
              int count = this.delegate.getNamespaceCount ();
              for (int i = 0; i < count; i++) {
            
                depthContext.addNamespace (this.delegate.getNamespacePrefix (i),
                                       this.delegate.getNamespaceURI (i),
                                           this.depthContext.stepContext.currentDepth);
              }
            }
              }
        
        // An unmatched event that returns the depth to 0 ends the iteration. The loop then exits
        // and event 0 is returned.
        atEnd = (depthContext.stepContext.currentDepth == 0);

        }
      }
  
      //
      // End of iteration
      //
    depthContext.stepContext.currentEvent = 0;
    return depthContext.stepContext.currentEvent;
  }

  public final int getNamespaceCount ()
  {
    // No hack, delegate namespace
    if (currentNamespaces == null) {
      // Without an exposed namespace array, namespace queries pass straight to the delegate.
      return delegate.getNamespaceCount ();
    } else {
      return currentNamespaceCount;
    }
  }

  public final String getNamespacePrefix (int index)
  {
    if (currentNamespaces == null) {
      return delegate.getNamespacePrefix (index);
    } else {
      // Prefix of pair index sits at 1 + 2 * index, right after the visibility flag.
      return currentNamespaces [1 + index * 2];
    }
  }

  public final String getNamespaceURI (int index)
  {
    if (currentNamespaces == null) {
      return delegate.getNamespaceURI (index);
    } else {
      // URI of pair index sits right after its prefix, at 2 + 2 * index.
      return currentNamespaces [1 +
                                index * 2 + 1];
    }
  }

  public final XQueryStreamReader getStream ()
  {
    // Returns whatever setResumeStream stored. close() also closes and clears it.
    return resumeStream;
  }

  public final void setResumeStream (XQueryStreamReader resume)
  {
    resumeStream = resume;
  }

  // Allow natively namespaces from delegate stream
  public final void preserveNamespaces () throws XQueryException
  {
    // Pass-through, let delegate stream to be fully interpreted
    int count = delegate.getNamespaceCount ();
    for (int i = 0; i < count; i++) {
      depthContext.addNamespace (delegate.getNamespacePrefix (i),
                                 delegate.getNamespaceURI (i),
                                 depthContext.stepContext.currentDepth);
    }
    
    
    // addNamespace may leave no array, or an empty one, at this depth, so the flag is set only
    // when there is a slot for it.
    String[] ns = depthContext.ns [depthContext.stepContext.currentDepth];

    // There may be no namespace array at this depth
    if (ns != null && ns.length != 0) {
      // Mask all skipped namespaces
      ns [0] = "false";
    }
  }

  public final boolean supportsSkipElement ()
  {
    return true;
  }

  final public void skipElement () throws XQueryException {
    assert depthContext.stepContext.currentEvent == 1;
    assert delegate.getEventType () == 1;
    
    //
    // It might be a suspended element, the current active node test are not matching current event
    //
    
    boolean bLookAhead = false;
    // A suspended element is never walked through next(), so bLookAhead stays false on that path.
    if( !suspend ) {
      //
      // Fast skipElement is not allowed for elements that might need preserved namespace handling
      //        
      
      for (int i = 0; i < depthContext.currentSteps [depthContext.stepContext.currentDepth].size; i++) {
        if ((depthContext.currentSteps [depthContext.stepContext.currentDepth].steps [i].axis & 8) != 0) {
          bLookAhead = true;
          break;
        }
      }
    } else {
      // The start of this element was already counted in suspendDepth. Skipping consumes through
      // its end, so the end modifier is added now.
      suspendDepth += LevelModifier [2];
      
      if( suspendDepth == 0 ) {
        // suspension ends on this node as we skip it
        suspend = false;
      }

      assert bLookAhead == false;
    }

    if (bLookAhead) {
      
      //
      // Fast skipElement is not allowed, just consume the following to ignore element
      //
      int depth = depthContext.stepContext.currentDepth;
      // next() is driven rather than the delegate, so step and namespace bookkeeping run for every
      // event. The loop stops once the depth falls below that of the skipped element.
      do {

            next ();
      } while (depthContext.stepContext.currentDepth >= depth);
    }
    else if (!delegate.supportsSkipElement ()) {
      
      
      int delegateEvent = delegate.getEventType ();
      assert delegateEvent == 1;
      // The depth starts from the start-element modifier and stops when start and end modifiers
      // cancel, which is at the matching end element. It also stops on event 0 if input runs out.
      int depth = LevelModifier[delegateEvent];
      do {
        
        // Basic sub projection of the delegate stream chunked view is
        // enforced: No need to check for start element any more
        
          delegateEvent = delegate.next ();
          
          // Stream switches are followed inside the skipped subtree too, so the depth count
          // carries on across chunks.
          while (delegateEvent == 13 &&
               (delegateEvent = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) (delegate.getStream ()))) == 13);
          
        
        depth += LevelModifier[delegateEvent];
      } while (depth != 0 && delegateEvent != 0);
      
      // The loop leaves the delegate on the end element of the skipped element, which becomes this
      // reader's current event.
      assert delegateEvent == 2;
      depthContext.stepContext.currentEvent = 2;
      // Then the following end element event is returned:      
      if (suspend) {
        // Still inside an enclosing suspension, only the depth is synchronised. The end evaluator
        // runs only when the suspension itself closes.
        if( suspendDepth == 0 ) {
          // suspension ends on this node as we skip it
          suspend = false;
          endNodeEvaluator.evaluateNode(null);
        } else {
          // Synchronize depth on the the end element event
          depthContext.stepContext.currentDepth += LevelModifier [depthContext.stepContext.currentEvent];
        }
      } else {
        endNodeEvaluator.evaluateNode(null);
      }
    }
    else {
      // Pass through to the projected stream
      delegate.skipElement ();

      // The delegate is now on the end element event
      depthContext.stepContext.currentEvent = 2;
      if (suspend) {
        if( suspendDepth == 0 ) {
          // suspension ends on this node as we skip it
          suspend = false;
          endNodeEvaluator.evaluateNode(null);
        } else {
          // Synchronize depth on the the end element event
          depthContext.stepContext.currentDepth += LevelModifier [depthContext.stepContext.currentEvent];
        }
      } else {
        endNodeEvaluator.evaluateNode(null);
      }
    }

    assert delegate.getEventType () == 2;
    assert depthContext.stepContext.currentEvent == 2;
  }
  
  public void close() throws XQueryException {
      
      // Marking the end first makes any later next() call close again and return 0 instead of
      // reading.
      atEnd = true;
      XQueryException xqx = null;

      if (delegate != null) {
        // tree.reset() runs before the delegate is closed. The delegate is dropped in every case,
        // even if closing throws.
        try {
          // Iterator components
          tree.reset();
          // Close parser only if flag on
          if (closeDelegatingReader) {
            delegate.close();
          }
          depthContext.stepContext.currentEvent = 0;
        }
        catch (XQueryException xx) {
          xqx = xx;
        }
        finally {
          // Always reset internal active state
          delegate = null;
        }
      }

      if (resumeStream != null) {
        try {
          // Close
          resumeStream.close();
        }
        catch (XQueryException xx) {
          // The first failure wins. A later failure from the resume stream does not hide an
          // earlier one from the delegate.
          if (xqx == null) {
            xqx = xx;
          }
        }
        finally {
          // Always reset internal active state
          resumeStream = null;
        }
      }

      // Throw any exception
      if (xqx != null) {
        throw xqx;
      }
  }
  
  private String[] currentNamespaces;
  private int currentNamespaceCount;

  // Whether the delegating reader is closed when this reader is closed
  private boolean closeDelegatingReader = false;
  
  public final void setCloseDelegatingReader(boolean closeDelegatingReader)
  {
    this.closeDelegatingReader = closeDelegatingReader;
  }

  protected ProjectableXQueryStreamReader delegate;
  
  // Set once the stream is exhausted
  private boolean atEnd;
  
  // Internal suspend
  private int suspendDepth;
  
  // Stream closed together with this reader
  private XQueryStreamReader resumeStream;
}
