/*
 * Replays the stream reader bound to one variable as an event stream, filtering and reshaping its
 * events. next pulls events from currentReader, skips empty character data, empty text (except
 * after event 11), and events 7 and 8, reports non-empty event 11 as event 4, and moves into a
 * nested reader on event 13. When stream events are not allowed, each parent reader is saved on
 * streamStack and resumed at the nested reader's event 0. When they are allowed, the first next
 * call reports a single event 13 so that getStream can hand out a reader. initialize must run
 * before next, and most accessors delegate to currentReader except for namespace queries at level
 * 0.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;

class EventProducer_Variable extends AbstractEventProducer
{
  /**
   * Supplies varNamesToIndices for the constructor and variableBindings for initialize.
   */
  private ExpressionToXQueryStreamReader xqsr;
  /**
   * Index into xqsr.variableBindings, looked up by the local part of the variable name only.
   */
  private int variable;
  /**
   * With atStart, makes initialize pretend an event 11 came before, so the first atomic text gets
   * a leading space.
   */
  private boolean addSpace;

  /**
   * The reader events are pulled from; next replaces it with a nested reader on event 13 and
   * restores a saved parent on event 0.
   */
  private XQueryStreamReader currentReader;

  //used to avoid returning empty text events, except for empty text nodes whose previous 
  //event was AtomicValue
  private int currentEvent;
  /**
   * Raw event code before event 11 is renamed to 4; on events 0 and 13 it is set back to
   * previousEvent so those steps leave no trace.
   */
  private int originalEvent;
  /**
   * originalEvent as it stood at the start of the current next step; a value of 11 drives
   * lastWasAtomicValue and the leading space in getText.
   */
  private int previousEvent;

  /**
   * Set by events 11, 4 and 5, while slice is set by event 12.
   */
  private String text;
  private CharSlice slice;
  /**
   * Taken from the variable's declared type; getStream hands out currentReader directly only when
   * this is true.
   */
  private final boolean isElement;
  /**
   * False while the initial event 13 from initialize is still waiting to be returned by next.
   */
  private boolean thisAsStreamEventReported;

  /**
   * Reported once as event 13 after the variable's own events end; resumeStreamReturned becomes
   * true once it is handed out, or at once if there is none.
   */
  private XQueryStreamReader resumeStream;
  private boolean resumeStreamReturned = false;

  /**
   * -1 outside a rewritten element, 0 at the rewritten top element, and higher inside it. It rises
   * on event 1 and falls on the step after event 2.
   */
  private int level;
  private ArrayList prefix_uri = new ArrayList ();  //elements are {prefix, uri, prefix, uri, ... }
  /**
   * Holds parent readers while a nested stream is replayed without stream events; it is created on
   * first use.
   */
  private com.ellefen.xquery.util.UnsynchronizedStack streamStack;


  EventProducer_Variable (ExpressionToXQueryStreamReader xqsr, VarName name)
  {
    this (xqsr, name, false, false);
  }

  /**
   * defaultNSDeclared turns on the rewrite of an unqualified top element in next and is also
   * passed on to super.initialize.
   */
  EventProducer_Variable (ExpressionToXQueryStreamReader xqsr, VarName name, boolean addSpace,
                          boolean defaultNSDeclared)
  {
    this.xqsr = xqsr;
    this.variable = ((Integer)xqsr.varNamesToIndices.get (name.getName().getLocalPart())).intValue();
    this.addSpace = addSpace;
    this.defaultNSDeclared = defaultNSDeclared;
    this.isElement = name.getXQTypeOrNone().isElement();
  }


  /**
   * A variable source has nothing to validate.
   */
  protected void doValidation() throws XQueryException { }

  /**
   * Resets level, resume state and saved readers so the producer can be replayed from the
   * variable's current binding.
   */
  public void initialize (boolean atStart, boolean namespaceDeclared)
    throws XQueryException
  {
    level = -1;
    this.resumeStreamReturned = false;
    this.resumeStream = null;

    currentReader = xqsr.variableBindings[variable].getStreamReader();

    // For example, with addSpace and atStart the first next sees previousEvent 11, so atomic text
    // "a" is read back as " a".
    if (addSpace && atStart)
    {
      originalEvent = currentEvent = 11;
    }
    else 
    {
      originalEvent = currentEvent = 0;
    }

    super.initialize (atStart, defaultNSDeclared || namespaceDeclared);

    // The initial event 13 is skipped in the addSpace case so that the leading-space behaviour
    // still applies.
    if (streamEventAllowed && currentEvent != 11)
    {
      currentEvent = 13;
      thisAsStreamEventReported = false;
    }
    else { thisAsStreamEventReported = true; }

    // Prevents readers saved on an earlier run from being resumed.
    if (streamStack != null) streamStack.clear();
  }



  // XQStreamReader methods

  public boolean lastWasAtomicValue() throws XQueryException
  {
    // Also true on the first step after an addSpace initialize, because of the synthetic event 11.
    return previousEvent == 11;
  }

  public int getAttributeAtomicType (int index)
  {
    return currentReader.getAttributeAtomicType (index);
  }

  public int getAttributeCount() { return currentReader.getAttributeCount(); }

  public String getAttributeLocalName (int index)
  {
    return currentReader.getAttributeLocalName (index);
  }

  public String getAttributeNamespace (int index)
  {
    return currentReader.getAttributeNamespace (index);
  }

  public Object getAttributeObject (int index)
  {
    return currentReader.getAttributeObject (index);
  }

  public String getAttributePrefix (int index)
  {
    return currentReader.getAttributePrefix (index);
  }

  public String getAttributeValue (int index)
  {
    return currentReader.getAttributeValue (index);
  }

  public int getEventType() { return currentEvent; }

  public String getLocalName() { return currentReader.getLocalName(); }

  public int getNamespaceCount()
  { 
    // At level 0 the declarations come from prefix_uri, one per prefix and URI pair, in place of
    // the reader's own.
    if (level != 0) return currentReader.getNamespaceCount();
    else return prefix_uri.size() / 2;
  }

  public String getNamespacePrefix (int index)
  {
    if (level != 0) return currentReader.getNamespacePrefix (index);
    else return (String) prefix_uri.get (2 * index);
  }

  public String getNamespaceURI() 
  { 
    return currentReader.getNamespaceURI(); 
  }

  public String getNamespaceURI (int index)
  {
    if (level != 0) return currentReader.getNamespaceURI (index);
    else return (String) prefix_uri.get (2 * index + 1);
  }

  public Object getObject() { return currentReader.getObject(); }

  public int getObjectAtomicType()
  {
    return currentReader.getObjectAtomicType();
  }

  public String getPIData() { return currentReader.getPIData(); }

  public String getPITarget() { return currentReader.getPITarget(); }

  public String getPrefix() { return currentReader.getPrefix(); }

  public XQueryStreamReader getStream()
  {
    assert streamEventAllowed;
    // At event 13 this returns the resume stream once it has been reached. Otherwise it returns
    // the raw reader for an element variable with no default namespace declaration, or else this
    // producer, so that events still pass through next.
    return (currentEvent != 13) ? super.getStream()
        : resumeStreamReturned ? this.resumeStream 
            : (isElement && !defaultNSDeclared) ? currentReader : this;
  }

  public String getText()
  {
    // Consecutive atomic values come back as "a", then " b", so concatenated text reads "a b".
    if (originalEvent == 11 && previousEvent == 11) 
    {
      return new StringBuffer().append (" ").append (text).toString();
    }
    else if (currentEvent != 12) { return text; }
    else return slice.toString();  //leave it untyped
  }

  public CharSlice getCharactersArray() 
  { 
    return slice; 
  }

  /**
   * Loops until an event worth reporting arrives, skipping empty or ignored events and switching
   * readers silently.
   */
  public int next() throws XQueryException
  {
    // Returns the pending initial event 13 without advancing the reader.
    if (!thisAsStreamEventReported)
    {
      assert currentEvent == 13;
      assert streamEventAllowed;
      thisAsStreamEventReported = true;
      return currentEvent;
    }

    while (true) 
    {
      previousEvent = originalEvent;
      // An end element reported on the last step closes one nesting level only now, so
      // getNamespace* still sees level 0 at the top element's own event 2.
      if (previousEvent == 2 && level > -1) level--;
      originalEvent = currentEvent = currentReader.next();

      switch (currentEvent)
      {
        case 12:
          slice = currentReader.getCharactersArray();
          if (slice.length() == 0) continue;
          return currentEvent;

        case 11:
          text = currentReader.getText();
          //if previous event was an atomic value, report this event even if text is empty string
          if (previousEvent != 11 && text.equals("")) 
          {
            continue;
          }
          // Reported as event 4 while originalEvent stays 11, so getText and lastWasAtomicValue
          // still treat it as an atomic value.
          currentEvent = 4;
          return currentEvent;

        case 2:  
          return currentEvent;

        case 1:
          if (level > -1) 
          { 
            level++; 
          }
          else if (this.defaultNSDeclared && currentReader.getNamespaceURI() == null)
          {
            assert currentReader.getPrefix() == null;

            assert level == -1;
            // Only an element with no namespace URI, reached while defaultNSDeclared is set,
            // starts a rewritten level.
            level = 0;

            //create new prefix-uri array for this level
            //and transfer namespace context
            prefix_uri.clear();
            // The first pair declares the default namespace as empty, so the unqualified element
            // does not take the declared default namespace.
            prefix_uri.add (null);  //``prefix''
            prefix_uri.add ("");    //``uri''

            for (int i = 0, n = currentReader.getNamespaceCount(); i < n; i++ )
            {
              String uri = currentReader.getNamespaceURI (i);
              // Entries with null or empty URI are dropped so they cannot duplicate the pair added
              // above.
              if (uri == null || uri.length() == 0) { continue; }

              prefix_uri.add (currentReader.getNamespacePrefix (i));
              prefix_uri.add (uri);
            }
          }
          return currentEvent;

        case 4:
          text = currentReader.getText();
          if (!text.equals("")) return currentEvent;
          else continue;

        case 5:
          text = currentReader.getText();
          return currentEvent;

        case 7:
        case 8:
          // Events 7 and 8 from the variable's stream are never reported.
          continue;

        case 0:
          // Only the outermost reader's end finishes the variable: it reports the resume stream
          // once as event 13, or else event 0.
          if (streamStack == null || streamStack.empty())
          {
            if (resumeStream != null && !resumeStreamReturned) 
            {
              currentEvent = 13;
              resumeStreamReturned = true;
            }
            originalEvent = previousEvent;
            return currentEvent;
          }

          currentReader = (XQueryStreamReader) streamStack.pop();
          // If an atomic value is followed by a nested stream's end and then another atomic value,
          // previousEvent is still 11, so the leading space is kept.
          originalEvent = previousEvent;
          continue;

        case 13:
          // When stream events are allowed, the parent is replaced without being saved, so its
          // remaining events are not read.
          if (!streamEventAllowed)
          {
            if (streamStack == null) streamStack = new com.ellefen.xquery.util.UnsynchronizedStack();
            streamStack.push (currentReader);
          }
          currentReader = currentReader.getStream();
          originalEvent = previousEvent;
          continue;

        default:
          return currentEvent;
      }
    }
  }

  /**
   * A null stream means there is nothing to resume, so it is marked as already returned.
   */
  final public void setResumeStream (XQueryStreamReader stream)
  {
    assert stream != this;
    resumeStream = stream;
    resumeStreamReturned = resumeStream == null;
  }

  final protected XQueryStreamReader getResumeStream() { return resumeStream; }

}
