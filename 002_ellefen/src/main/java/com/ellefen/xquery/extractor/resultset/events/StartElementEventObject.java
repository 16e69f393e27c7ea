/*
 * Models the start of a constructed element (event type 1) that owns a NamespaceResolver seeded
 * from the parent's definitions and a chain of attribute events headed by a dummy event. The
 * constructor, setQName and addToAttributeChain record which names are known statically.
 * doStaticValidation then snapshots the statically named attributes and validates early when
 * everything is static. doRuntimeStuff evaluates dynamic names, walks the attribute chain filling
 * parallel name and value lists, finalises namespace declarations and validates; the getters
 * expose that result. doStaticValidation must run before doRuntimeStuff reaches any attribute,
 * because only it allocates the attribute lists.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StartElementEventObject extends EventObject
{
   NamespaceResolver _nsResolver = null;
   NamespaceResolver _parentNSResolver = null;
   private int attrCount = 0;
   /**
    * Parallel lists indexed by attribute position 0 to attrCount-1; allocated only in
    * calculateAttributesFixedNames.
    */
   private ArrayList AttrnamePrefixes = null;
   private ArrayList AttrnameLocalnames = null;
   private ArrayList Attrnameuris = null;
   private ArrayList Attrvals = null;
   private ArrayList AttrNodeIds = null;
   private EventObject attributeChain = null;
   private EventObject lastObjectInAttributeChain = null;

   public boolean elementNameNamespaceProcessingDone = false;

   private String _localname = null;
   private String _prefix = null;
   private String _uri = null;

   private Map _nsContext;
   private EndElementEventObject _correspondingEndElementEvent;
   private int _objectAtomicType = -1;
   private EventObject _embeddedValue;
   /**
    * -1 means no behaviour set; only NILLABLE_BEHAVIOUR_ABSENT has an effect here, making
    * isColumnElement true and allowing isNull to skip the element.
    */
   private int _nillableBehaviour = -1;

   public static final int NILLABLE_BEHAVIOUR_NIL    = 0;
   public static final int NILLABLE_BEHAVIOUR_ABSENT = 1;
   public static final int NILLABLE_BEHAVIOUR_EMPTY  = 2;
  
   private boolean _allAttrNamesStaticlyCalculated = false;
   private EventValueQName _name;
   
   public StartElementEventObject( CompElemConstructor ece, NamespaceResolver parentNSResolver ) throws XQueryException
   {
      super(1);

      this._nsContext = ece.getNsContext();

      HashMap parentDefinitions = null;
      if ((parentNSResolver != null))
      {
         parentDefinitions = parentNSResolver.cloneDefinitions();
      }

      this._nsResolver = new NamespaceResolver(parentDefinitions, _nsContext);
      if ((parentNSResolver != null) && (parentNSResolver.DynamicNamespaceResolutionIsNecessary())) {
         _parentNSResolver = parentNSResolver;
         this._nsResolver.setDynamicNamespaceResolutionNecessary();
      }
   }

   public void setNullableBehaviour(int set)
   {
	   this._nillableBehaviour = set;
   }

   public boolean isColumnElement()
   {
	   return this._nillableBehaviour == NILLABLE_BEHAVIOUR_ABSENT ;
   }
   
   public NamespaceResolver getNamespaceResolver()
   {
      return this._nsResolver;
   }

   public EventObject getAttributeChainHead()
   {
      return this.attributeChain;
   }

   public EventObject getAttributeChainTail()
   {
      return this.lastObjectInAttributeChain;
   }

   public void setAttributeChain(EventObject head, EventObject tail)
   {
      this.attributeChain = head;
      this.lastObjectInAttributeChain = tail;
   }

   public void addToAttributeChain(EventObject attrEO)
   {
      // Lazily creates the dummy header so that head._next is always the first real event.
      if (this.attributeChain == null) {
         this.attributeChain = new EventObject(EventObject.HEADER_DUMMY_EVENT);
         this.lastObjectInAttributeChain = this.attributeChain;
      }
      // Event 10 is an attribute: a static name is registered with the resolver at once and may
      // receive a renamed prefix, while a dynamic name or a QDBEND dummy forces runtime namespace
      // resolution.
      if (attrEO.event == 10) {
         EventValueQName qname = ((AttributeEventObject)attrEO).getQName();
         assert ( qname != null );
         if (qname.isStaticallyCalculated()) {
            String newprefix = this._nsResolver.signalUsageByAttribute(qname.getPrefix(), qname.getNamespaceURI());
            if (newprefix != null)
              qname.forceRenamedPrefix(newprefix);
         }
         else {
            this._nsResolver.setDynamicNamespaceResolutionNecessary();
         }
      }
      else if (attrEO.event == EventObject.QDBEND_DUMMY_EVENT) {
         this._nsResolver.setDynamicNamespaceResolutionNecessary();
      }
      // setNext's return value becomes the new tail.
      this.lastObjectInAttributeChain = this.lastObjectInAttributeChain.setNext(attrEO);
   }

   public void checkAttributeChain(EventChain ec)
   {
   }

   public EventObject getLastAttributeInAttrChain()
   {
      return this.lastObjectInAttributeChain;
   }

   public void removeLastAttributeInAttrChain()
   {
      // Steps the tail back one event and unlinks the old last event.
      this.lastObjectInAttributeChain = this.lastObjectInAttributeChain._previous;
      this.lastObjectInAttributeChain.removeNext();
   }

   public void setObjectAtomicType(int type)
   {
      this._objectAtomicType = type;
   }

   public void setEmbeddedEventObject(EventObject eo)
   {
      this._embeddedValue = eo;
   }
  
   public boolean isNull(EventGenerator st)  throws XQueryException
   {
      // True only for a column element whose embedded value evaluates to null; doRuntimeStuff then
      // skips the whole element.
      return this._nillableBehaviour == NILLABLE_BEHAVIOUR_ABSENT && this._embeddedValue != null && this._embeddedValue.isNull(st);
   }
   
   public void setCorrespondingEndElementEventObject(EndElementEventObject eeeo)
   {
      this._correspondingEndElementEvent = eeeo;
   }

   /**
    * Treats each event's doRuntimeStuff result as the next event to visit, running events after
    * attrCurr until one is an attribute (type 10) or a run returns null. Returns the last event
    * run, which callers must still check for type 10; a null or last input gives null.
    */
   private EventObject positionOnNextAttribute(EventObject attrCurr, EventGenerator st) throws XQueryException
   {
      if (attrCurr == null) {
         return null;
      }
      EventObject attrNext = attrCurr.getNext();
      if (attrNext == null) {
         return null;
      }

      EventObject attrPrev;
      do {
         attrPrev = attrNext;
         attrNext = attrPrev.doRuntimeStuff(st);
      } while ((attrPrev.getEventType() != 10) && (attrNext != null));

      return attrPrev;
   }

   private boolean calculateAttributesFixedNames()
   {
      boolean opt = true;
      if (this.attributeChain == null) {
         return opt;
      }
      EventObject attrCurr = this.attributeChain._next;
      if (attrCurr == null) {
         this.attributeChain = null;
         return opt;
      }
      this.AttrnameLocalnames = new ArrayList();
      this.AttrnamePrefixes = new ArrayList();
      this.Attrnameuris = new ArrayList();
      this.Attrvals = new ArrayList();
      this.AttrNodeIds = new ArrayList();

      attrCount = 0;
      for (; (attrCurr != null) && (opt); attrCurr = attrCurr._next) {
         opt = (attrCurr.event == 10) && (((AttributeEventObject)attrCurr).getQName() != null) && (((AttributeEventObject)attrCurr).getQName().isStaticallyCalculated());
         if (!opt) {
            continue;
         }
         AttributeEventObject ao = (AttributeEventObject)attrCurr;
         ++attrCount;
         this.AttrnameLocalnames.add(ao.getLocalName());
         this.AttrnamePrefixes.add(ao.getPrefix());
         this.Attrnameuris.add(ao.getNamespaceURI());
      }
      if (!opt) {
         this._nsResolver.setDynamicNamespaceResolutionNecessary();
      }
      return opt;
   }

   public void doStaticValidation() throws XQueryException
   {
      // Early validation needs both the element name and every attribute name fixed; otherwise
      // doRuntimeStuff validates on each pass.
      this._allAttrNamesStaticlyCalculated = calculateAttributesFixedNames();

      this._nsResolver.doStaticStuff();

      if (this._allAttrNamesStaticlyCalculated && (this._name != null) && (this._name.isStaticallyCalculated())) {
         Validator.validateStartElement(this);
      }
   }

   public EventObject doRuntimeStuff(EventGenerator st) throws XQueryException
   {
      super.doRuntimeStuff(st);

      // A skipped element resumes after its end element, so nothing in between runs.
      if (isNull(st)) {
          return _correspondingEndElementEvent.getNext();         
      }
      
      // Usage-triggered declarations depend on runtime names, so they are reset on each pass
      // whenever any name is dynamic.
      if ((!this._allAttrNamesStaticlyCalculated) || ((this._name != null) && (!this._name.isStaticallyCalculated())))
      {
         this._nsResolver.resetUsageTriggeredDeclarations();
      }

      // Inherits the declarations the parent triggered at run time when both resolvers work
      // dynamically.
      if ((this._nsResolver.DynamicNamespaceResolutionIsNecessary()) && (this._parentNSResolver != null) && (this._parentNSResolver.DynamicNamespaceResolutionIsNecessary()))
      {
         this._nsResolver.addToDefinitions(this._parentNSResolver.getUsageTriggeredDefinitions());
      }//level up Daten falls noetig 

      if ((this._name != null) && (!this._name.isStaticallyCalculated()))
      {
         this._name.doRuntimeStuff(st);

         setPrefix(this._name.getPrefix());
         setLocalname(this._name.getLocalName());
         setUri(this._name.getNamespaceURI());
      }

      if (this._nsResolver.DynamicNamespaceResolutionIsNecessary())
      {
         String renamed = this._nsResolver.signalUsage(this._prefix, this._uri);

         if (renamed != null)
         {
            setPrefix(renamed);
            this._name.forceRenamedPrefix(renamed);
         }
      }

      // Starts at the dummy header; non-attribute events such as computed segments run along the
      // way.
      EventObject attrCurr = positionOnNextAttribute(this.attributeChain, st);
     
      this.attrCount = 0;
      if (attrCurr != null)
      {
         // Static names were captured once in doStaticValidation and are kept, while values and
         // node ids are rebuilt every pass. For example, two attributes give attrCount 2 and
         // entries at index 0 and 1 in each list.
         if (!this._allAttrNamesStaticlyCalculated)
         {
            AttrnameLocalnames.clear();
            AttrnamePrefixes.clear();
            Attrnameuris.clear();
         }
         Attrvals.clear();
         AttrNodeIds.clear();
         for (; (attrCurr != null) && (attrCurr.getEventType() == 10); 
            attrCurr = positionOnNextAttribute(attrCurr, st))
         {
            this.attrCount += 1;
            if (!this._allAttrNamesStaticlyCalculated)
            {
               String prefix = attrCurr.getPrefix();
               String renamed = this._nsResolver.signalUsageByAttribute(attrCurr.getPrefix(), attrCurr.getNamespaceURI());
               if (renamed != null) {
                  prefix = renamed;
               }
               this.AttrnamePrefixes.add(prefix);            
               this.Attrnameuris.add(attrCurr.getNamespaceURI());
               this.AttrnameLocalnames.add(attrCurr.getLocalName());
            }
            this.Attrvals.add(attrCurr.getAttributeValue(0));
            this.AttrNodeIds.add(attrCurr.getAttributeNodeId(0));
         }
      }
      // Declarations are finalised only after the element and every attribute name have signalled
      // usage.
      if (this._nsResolver.DynamicNamespaceResolutionIsNecessary()) {
            this._nsResolver.doRunTimeStuff();
      }

      if ((!this._name.isStaticallyCalculated()) || (!this._allAttrNamesStaticlyCalculated)) {
         Validator.validateStartElement(this);
      }

      return null;
   }

   public void setQName(EventValue n)
   {
      // Replaces the namespace context taken in the constructor with the name's own. A static name
      // is resolved now, and any renamed prefix returned by the resolver is applied to both this
      // element and the QName.
      this._name = (EventValueQName)n;
      this._nsContext = this._name.getNsContext();

      assert ( this._nsResolver != null );

      if (this._name.isStaticallyCalculated())
      {
         setPrefix(this._name.getPrefix());
         setLocalname(this._name.getLocalName());
         setUri(this._name.getNamespaceURI());

         String renamed = this._nsResolver.signalUsage(this._prefix, this._uri);

         if (renamed != null)
         {
            setPrefix(renamed);
            this._name.forceRenamedPrefix(renamed);
         }
      }
      else
      {
         this._nsResolver.setDynamicNamespaceResolutionNecessary();
      }
   }

   public int getObjectAtomicType()
   {
      return this._objectAtomicType;
   }

   public String getLocalName() {
      return this._localname;
   }

   public String getNamespaceURI() {
      return this._uri;
   }

   public String getPrefix() {
      return this._prefix;
   }

   public int getAttributeCount() {
      return this.attrCount;
   }
   public String getAttributeNamespace(int ix) {
      return (String)this.Attrnameuris.get(ix);
   }

   public String getAttributeLocalName(int ix) {
      return (String)this.AttrnameLocalnames.get(ix);
   }

   public String getAttributePrefix(int ix) {
      return (String)this.AttrnamePrefixes.get(ix);
   }

   public String getAttributeValue(int ix) {
      return (String)this.Attrvals.get(ix);
   }

   public int getAttributeAtomicType(int ix) {
      // Attribute values are always reported as atomic type 1.
      return 1;
   }

   public Object getAttributeObject(int ix) {
      return this.Attrvals.get(ix);
   }

   public Comparable getAttributeNodeId(int ix)
   {
      return (Comparable)this.AttrNodeIds.get(ix);
   }

   public int getNamespaceCount()
   {
      assert ( this._nsResolver != null );
      return this._nsResolver.getDeclarationCount();
   }

   public String getNamespacePrefix(int ix)
   {
      assert ( this._nsResolver != null );
      return this._nsResolver.getDeclaredPrefix(ix);
   }

   public String getNamespaceURI(int ix) {
      assert ( this._nsResolver != null );
      return this._nsResolver.getDeclaredUri(ix);
   }

   private void setPrefix(String prefix) {
      this._prefix = checkNotEmptyString(prefix);
   }

   private void setLocalname(String localname) {
      this._localname = localname;
   }

   private void setUri(String uri) {
      this._uri = checkNotEmptyString(uri);
   }

   public String toStringShort()
   {
      String a = "";
      if (this.attributeChain != null) {  
         String s = this.attributeChain.toString();
         // Indents every line of the chain's text under the "attr:" label.
         s = s.replaceAll("\n", "\n       ");
         a = "\n attr: " + s;
      }
      return "START_ELEMENT name=" + this._localname + a;
   }

}
