package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Start element that resolves attribute and namespace prefixes against the bindings in scope. It
 * also folds attribute events from following producers into itself, and it rebuilds its state on
 * every initialize.
 */
class EventProducer_StartElementAppendAttr extends EventProducer_StartElement {

   boolean lookAhead;

   /**
    * The underscored maps and lists are the templates passed in by the constructor. The others are
    * per-initialization copies made in _initialize1, so bindings added in one pass do not leak
    * into the next.
    */
   private HashMap _allDeclaredNamespaces;
   private ArrayList _currentDeclaredNamespaces;
   private HashSet _currentElementPrefixes;
   private HashMap allDeclaredNamespaces;
   private ArrayList currentDeclaredNamespaces;
   private HashSet currentElementPrefixes;

   /**
    * Producers whose attribute events are absorbed into this element during initialize.
    */
   private ArrayList eventProducers;

   /**
    * In this variant of the start element producer the static attributes need to be kept
    * separate from those added dynamically (e.g. during look aheads). In the base class
    * they can only be added to the 'attributes' ArrayList. Otherwise the static attributes
    * would get added again and again.
    */
   protected ArrayList staticAttributes;

   /**
    * Name provider, content provider pairs whose names are resolved on
    * initialization and added to the attributes list.
    */
   private ArrayList dynamicAttributes;

   /**
    * An instance of this class is returned as is. Otherwise name, namespaces and attributes are
    * taken over, and the base's attribute list becomes the static list without being copied.
    */
   static EventProducer_StartElementAppendAttr createFromStartElement(EventProducer_StartElement base,
         HashMap aDeclaredNamespaces, ArrayList cDeclaredNamespaces, HashSet cElementPrefixes) {
      if (base instanceof EventProducer_StartElementAppendAttr) {
         return (EventProducer_StartElementAppendAttr) base;
      }
      EventProducer_StartElementAppendAttr spe = new EventProducer_StartElementAppendAttr(aDeclaredNamespaces, cDeclaredNamespaces, cElementPrefixes);
      spe.staticAttributes = base.attributes;
      spe.localName = base.localName;
      spe.namespaces = base.namespaces;
      spe.prefix = base.prefix;
      spe.uri = base.uri;
      return spe;
   }

   protected EventProducer_StartElementAppendAttr(HashMap aDeclaredNamespaces,
         ArrayList cDeclaredNamespaces, HashSet cElementPrefixes) {
      super();
      // Marks this producer for validation, which doValidation performs with
      // Validator.validateStartElement.
      this.validate = true;
      this._allDeclaredNamespaces = aDeclaredNamespaces;
      this._currentDeclaredNamespaces = cDeclaredNamespaces;
      this._currentElementPrefixes = cElementPrefixes;
   }

   EventProducer_StartElementAppendAttr(QName qname, HashMap aDeclaredNamespaces,
         ArrayList cDeclaredNamespaces, HashSet cElementPrefixes) {
      super(qname);
      this.validate = true;
      this._allDeclaredNamespaces = aDeclaredNamespaces;
      this._currentDeclaredNamespaces = cDeclaredNamespaces;
      this._currentElementPrefixes = cElementPrefixes;
   }

   /**
    * Static attributes resolve their prefixes against the template namespace maps. A binding added
    * here therefore holds for every later initialize.
    */
   void addAttribute(String localName, String origPrefix, String uri,
         ContentProvider contentProvider) {
      if (staticAttributes == null) {
         staticAttributes = new ArrayList();
      }
      // Possible that this method could be called to add the same attribute name again (as in ComplexAttribute for example) and so
      // the namespace might have to be redefined
      if ((uri != null) && (origPrefix == null)) {
         origPrefix = "p_1";
      }
      String prefix = this._internal_addNamespace(this._allDeclaredNamespaces, this._currentDeclaredNamespaces, this._currentElementPrefixes, origPrefix, uri);
      staticAttributes.add(localName);
      staticAttributes.add(prefix);
      staticAttributes.add(uri);
      staticAttributes.add(contentProvider);
      // This index is to hold the value, which will be set from the content provider on initialization.
      staticAttributes.add(null);
   }

   /**
    * Kept as name provider, content provider pairs; the name is resolved afresh on each
    * initialize.
    */
   void addAttribute(NameProvider nameProvider, ContentProvider contentProvider) {
      if (dynamicAttributes == null) {
         dynamicAttributes = new ArrayList();
      }
      dynamicAttributes.add(nameProvider);
      dynamicAttributes.add(contentProvider);
   }

   protected void doValidation() throws XQueryException {
      Validator.validateStartElement(this);
   }

   /**
    * These producers are started and drained by this element's look-ahead rather than by the
    * stream; stream events are turned off for them.
    */
   public void addEventProducer(EventProducer eventProducer) {
      if (eventProducers == null) {
         eventProducers = new ArrayList();
      }
      eventProducers.add(eventProducer);
      eventProducer.setStreamEventAllowed(false);
   }

   public boolean lookedAhead() {
      return lookAhead;
   }

   /**
    * Runs before any prefix resolution. It also resets attributes to the static ones, dropping
    * dynamic and looked-ahead attributes added by the previous pass.
    */
   protected void _initialize1() throws XQueryException {
      // Reinitialize namespaces (both namespace and prefixes)
      // First copy namespace defs to current namespace defs
      allDeclaredNamespaces = (HashMap) _allDeclaredNamespaces.clone();
      currentDeclaredNamespaces = (ArrayList) _currentDeclaredNamespaces.clone();
      currentElementPrefixes = (HashSet) _currentElementPrefixes.clone();
      // Reset the attributes to the static attributes
      if (staticAttributes != null) {
         // This is a shallow copy: rows share their objects, but setting value slots in the copy
         // leaves staticAttributes untouched.
         attributes = (ArrayList) staticAttributes.clone();
      }
      else {
         attributes = new ArrayList();
      }
   }

   // Split out fields for overriding
   protected void _initialize2(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      // The order matters: dynamic attributes, then look-ahead attributes, then namespaces, and
      // the base initialize comes last. Only at that last step are the values of all collected
      // attributes computed.
      lookAhead = false;
      if (dynamicAttributes != null) {
         for (int i = 0; i < (dynamicAttributes.size() / 2); i++) {
            NameProvider nameProvider = (NameProvider) dynamicAttributes.get(i*2);
            Triple resolved = nameProvider.getName();

            // A namespaced attribute without a prefix gets a generated prefix
            if ((resolved.uri != null) && (resolved.prefix == null)) {
               // An unprefixed attribute is never in a namespace, so a namespaced attribute needs
               // a prefix. If "p_1" is already bound to another URI, _addNamespace turns it into
               // "p_1_1".
               resolved.prefix = "p_1";
            }
            // Checks for existing uri, updates HashMap/ArrayList with prefix and uri (if not there). Returns valid prefix for uri.
            String prefix = this._addNamespace(resolved.prefix, resolved.uri);
            // This calls the base addAttribute, which appends to the working attributes list, not
            // to staticAttributes.
            super.addAttribute(resolved.localName, prefix, resolved.uri, (ContentProvider) dynamicAttributes.get(i*2+1));
         }
      }
      if (eventProducers != null) {
         // Initialize the event producers in turn, adding the attribute events they produce,
         // until one produces a non-attribute event.
         Iterator epIterator = eventProducers.iterator();
         boolean nextLook = true;
         // Children see this element's own default-namespace declaration rather than the inherited
         // one.
         if (this.iDoDefaultNS) {
            defaultNSDeclared = this.myDefaultNSDeclared;
         }
         // Separator tracking starts fresh inside the element, so the first child never gets a
         // leading space.
         boolean iLastWasAtomicValue = false;
         while (nextLook && epIterator.hasNext()) {
            super.nextEventProducer = (EventProducer) epIterator.next();
            super.nextEventProducer.initialize(iLastWasAtomicValue, defaultNSDeclared);
            EventProducer nextProducer = super.nextEventProducer;
            // Each attribute event (10) is pulled and copied into this element with its value
            // already computed.
            while (nextProducer.next() == 10) {
               String localName = nextProducer.getAttributeLocalName(0);
               String prefix = nextProducer.getAttributePrefix(0);
               String uri = nextProducer.getAttributeNamespace(0);
               String value = nextProducer.getAttributeValue(0);
               if ((uri != null) && (prefix == null)) {
                  prefix = "p_1";
               }
               String addedPrefix = this._addNamespace(prefix, uri);
               super.addAttribute(localName, addedPrefix, uri, new SimpleContentProvider(value));
            }
            // Stop once the producer has produced an event
            if (nextProducer.getEventType() != 0) {
               // This producer now holds a non-attribute event, so later producers are not touched
               // and this one stays as the next producer.
               nextLook = false;
            }
            // Passed on so the next producer's text can insert a separator after an atomic value.
            iLastWasAtomicValue = nextProducer.lastWasAtomicValue();
         }
         // Keep the producer that was looked ahead, otherwise move past the last one
         if (nextLook == false) {
            // Tells the caller that the next producer has already been advanced to its pending
            // event.
            lookAhead = true;
         }
         else {
            // Every producer yielded only attributes, so streaming continues after the last one.
            super.nextEventProducer = super.nextEventProducer.nextEventProducer();
         }
      }
      // Move the namespace definitions (declared in this element or any previous)
      // from the current arraylist/hashmap add them this elements set of namespaces
      if (namespaces != null) {
         // Reset so a repeated initialize does not append duplicates; when the list is null,
         // addNamespace creates it.
         namespaces = new ArrayList();
      }
      // Declares every binding collected in this pass, including ones introduced by attributes
      // above.
      for (int i=0; i < (currentDeclaredNamespaces.size() / 2); i++) {
         super.addNamespace((String) currentDeclaredNamespaces.get(i*2), (String) currentDeclaredNamespaces.get(i*2+1));
      }
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

   /**
    * Runs both phases; subclasses split them to resolve their own name in between.
    */
   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      _initialize1();
      _initialize2(lastWasAtomicValue, defaultNSDeclared);
   }

   /**
    * In order to resolve a prefix to a namespace and vice-versa, namespace
    * prefix bindings are accumulated when added to a start element. Each
    * start element and its ancestors define a set of the prefixed namespaces currently in scope. 
    * Note, the default, unprefixed namespace is added with prefix of null. 
    */
   protected String _addNamespace(String prefix, String uri) {
      return _internal_addNamespace(allDeclaredNamespaces, currentDeclaredNamespaces, currentElementPrefixes, prefix, uri);
   }

   /**
    * Returns the prefix to use for uri, recording any new binding in all three collections. A null
    * prefix is the default namespace.
    */
   protected String _internal_addNamespace(HashMap lookupNS, ArrayList nsPairs, HashSet prefixes, String prefix, String uri) {
      // A null URI needs no declaration, so the prefix is returned unchanged.
      if (uri == null) {
         return prefix;
      }
      // The prefix is unbound here, so it is bound to uri and used as given.
      if (lookupNS.get(prefix) == null) {
         prefixes.add(prefix);
         nsPairs.add(prefix);
         nsPairs.add(uri);
         lookupNS.put(prefix, uri);
         return prefix;
      }
      // Check if same uri in scope
      if (!lookupNS.get(prefix).equals(uri)) {
         // Not same uri in scope (or not match prefix value) - need to generate a new prefix
         String newPrefix = null;
         // With prefix "a" bound to "u1" and uri "u2", this tries "a_1", "a_2" and so on up to
         // "a_5000". A null or empty prefix uses "p" as the base.
         String orignalPrefix = prefix;
         if ((orignalPrefix == null) || (orignalPrefix.length() == 0)) {
            orignalPrefix = "p";
         }
         // Take the first numbered prefix not yet bound
         for (int i = 1; i <= 5000; i++) {
            if (lookupNS.get(orignalPrefix + "_" + i) == null) {
               newPrefix = orignalPrefix + "_" + i;
               break;
            }
         }
         assert newPrefix != null;
         // The recursive call binds the new prefix, because the first unbound candidate was
         // chosen.
         return _internal_addNamespace(lookupNS, nsPairs, prefixes, newPrefix, uri);
      }
      // The same URI is already bound to this prefix, so nothing is added.
      return prefix;
   }

   /**
    * Empty prefix and URI are normalized to null. A prefix is declared only once per element,
    * whatever URI it is asked for later.
    */
   private void _addNamespace(javax.xml.namespace.QName qname) {

      String prefix = qname.getPrefix();
      if ((prefix != null) && (prefix.length() == 0)) {
         prefix = null;
      }
      String uri = qname.getNamespaceURI();
      if ((uri != null) && (uri.length() == 0)) {
         uri = null;
      }

      if (uri == null) {
         return;
      }

      if (!currentElementPrefixes.contains(prefix)) {
         currentElementPrefixes.add(prefix);
         currentDeclaredNamespaces.add(prefix);
         currentDeclaredNamespaces.add(uri);
         allDeclaredNamespaces.put(prefix, uri);
      }
   }
}
