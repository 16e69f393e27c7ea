package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import com.ellefen.xml.schema.BuiltInType;

/**
 * 
 * Start element event producer. Has own methods to support the addition of
 * attributes and namespaces.
 * 
 * 
 */
class EventProducer_StartElement extends AbstractEventProducer {

   /**
    * Set from a QName here, or assigned later by subclasses.
    */
   protected String localName;

   protected String prefix;

   protected String uri;

   protected boolean iDoDefaultNS = false;
   protected boolean myDefaultNSDeclared = false;

   // prefix, uri pairs
   protected ArrayList namespaces;

   /**
    * Attributes are a flat list with five entries per attribute: <ul> <li> 0 =
    * localName </li><li> 1 = prefix </li><li> 2 = uri </li><li> 3 =
    * ContentProvider (value) </li><li> 4 = value computed from ContentProvider
    * on initialization</li></ul>
    */
   protected ArrayList attributes;

   /**
    * Protected constructor. Meant to be used only by inheriting classes.
    */
   protected EventProducer_StartElement() {
   }

   /**
    * Start element event producer constructor. QName parameter used to set
    * local name, prefix and uri fields. Attributes and namespaces can be added
    * using setters.
    */
   EventProducer_StartElement(QName qname) {
      // A QName-based element keeps this name for its whole lifetime.
      this.localName = qname.getLocalPart();
      this.prefix = qname.getPrefix();
      this.uri = qname.getNamespaceURI();
   }

   void addAttribute(QName qname, ContentProvider contentProvider) {
      addAttribute(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI(), contentProvider);
   }

   /**
    * Each attribute takes five consecutive slots; the fifth holds the value and stays null until
    * initialize fills it.
    */
   void addAttribute(String localName, String prefix, String uri,
         ContentProvider contentProvider) {
      if (attributes == null) {
         attributes = new ArrayList();
      }
      attributes.add(localName);
      attributes.add(prefix);
      attributes.add(uri);
      attributes.add(contentProvider);
      attributes.add(null); // initialized later in initialize
   }

   /**
    * Add a namespace as a prefix, uri string pair.
    * 
    * @param prefix
    *           String prefix, or null for the default namespace
    * @param uri
    *           String for the namespace uri
    */
   void addNamespace(String prefix, String uri) {
      // A null list reads as zero namespaces in getNamespaceCount.
      if (namespaces == null) {
         // not created by constructor, may not be used
         namespaces = new ArrayList();
      }
      // A null prefix is the default namespace; declaring it with an empty or null URI counts as
      // undeclaring it.
      if (prefix == null) {
         iDoDefaultNS = true;
         myDefaultNSDeclared = (uri != null) && (uri.length() > 0);
      }
      namespaces.add(prefix);
      namespaces.add(uri);
   }

   protected void doValidation() throws XQueryException {
   }

   /**
    * Computes the attribute string values from their ContentProviders.
    */
   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      // Initialize attribute string values here from ContentProviders
      if (attributes != null) {
         // Attribute i sits at slots i*5 to i*5+4; for example, the second attribute's provider is
         // at slot 8 and its value at slot 9.
         for (int i = 0; i < (attributes.size() / 5); i++) {
            ContentProvider cp = (ContentProvider) attributes
                  .get((i * 5) + 3);
            String atomicValue = cp.getStringValue();
            attributes.set(i*5+4, atomicValue);
         }
      }
      // An element that declares or undeclares the default namespace overrides the flag it
      // received from its context.
      if (iDoDefaultNS) {
         defaultNSDeclared = myDefaultNSDeclared;
      }
      super.initialize(lastWasAtomicValue, defaultNSDeclared);
   }

   // start element event
   public int getEventType() {
      return 1;
   }

   public int getAttributeAtomicType(int i) {
      // All attributes are output in string form
      // Index checks not done
      return 1;
   }

   /**
    * A null list means no attributes were added.
    */
   public int getAttributeCount() {
      if (attributes == null) {
         return 0;
      }
      return attributes.size() / 5;
   }

   public String getAttributeLocalName(int i) {
      // Index checks not done
      return (String) attributes.get(i * 5);
   }

   public String getAttributeNamespace(int i) {
      // Index checks not done
      return (String) attributes.get(i * 5 + 2);
   }

   public Object getAttributeObject(int i) {
      return super.getAttributeObject(i);
   }

   public String getAttributePrefix(int i) {
      // Index checks not done
      return (String) attributes.get(i * 5 + 1);
   }

   // Return the computed string value of the attribute
   public String getAttributeValue(int i) {
      // Index checks not done
      return (String) attributes.get(i * 5 + 4);
   }

   public String getLocalName() {
      return localName;
   }

   /**
    * Namespaces are stored as prefix, URI pairs, so the count is half the list size.
    */
   public int getNamespaceCount() {
      if (namespaces == null) {
         return 0;
      }
      return namespaces.size() / 2;
   }

   public String getNamespacePrefix(int i) {
      return (String) namespaces.get(i * 2);
   }

   public String getNamespaceURI() {
      return uri;
   }

   public String getNamespaceURI(int i) {
      // Index checks not done
      return (String) namespaces.get(i * 2 + 1);
   }

   public int getObjectAtomicType() {
      return BuiltInType.XS_ANYTYPE;
   }

   public String getPrefix() {
      return prefix;
   }

}
