package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.stream.Validator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xml.schema.BuiltInType;

/**
 * Internal representation of an attribute event, made of a qname and a value.
 */
public class AttributeEventObject extends EventObject {

  private final EventValueQName _name; // The qname of this attribute.
  private final EventValue _ev; // The value of this attribute.

  public AttributeEventObject(EventChain eventChain, EventValue name, EventValue ev) throws XQueryException {
    super(10);
    assert name != null;
    assert ev != null;
    _ev = ev;
    _ev.setObjectUsed(eventChain);
    // The name must be an EventValueQName; any other value fails here with ClassCastException.
    _name = (EventValueQName) name;
    // A static name is validated once here; a runtime name is validated on every run instead.
    if (_name.isStaticallyCalculated())
      Validator.validateAttribute(this);
  }


  protected EventValueQName getQName()
  {
    return _name;
  }

  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException
  {
    super.doRuntimeStuff(parser); // updates the node id

    if (!_name.isStaticallyCalculated()) {
      _name.doRuntimeStuff(parser);
      Validator.validateAttribute(this);
    }

    // The value is evaluated on every run, whether or not it is statically calculated.
    _ev.doRuntimeStuff(parser);


    return null;
  }

  public int getAttributeCount() { 
    return 1;
  }
  
  /**
   * An empty name part is reported as null, the same as a missing one.
   */
  public String getLocalName() {
    return checkNotEmptyString(_name.getLocalName());
  }
      
  public String getNamespaceURI() {
    return checkNotEmptyString(_name.getNamespaceURI());
  }
  
  public String getPrefix() {
    return checkNotEmptyString(_name.getPrefix());
  }
  
  /**
   * The index is ignored: this event holds exactly one attribute, so every index answers for it.
   */
  public String getAttributeLocalName(int index) 
  {
    return getLocalName();
  }

  public String getAttributeNamespace(int index) 
  {
    return getNamespaceURI();
  }

  /**
  * Get the attribute prefix.
  */
  public String getAttributePrefix(int index) 
  {
      return getPrefix();
  }
  
  public String getAttributeValue(int index) 
  {
    // A null text is reported as an empty string.
    return checkNotNullString(_ev.getText());
  }
  
  public Comparable getAttributeNodeId(int index) 
  {
    return getNodeId();
  }
  
  public int getObjectAtomicType()
  {
    // Always 1, whatever the atomic type of the value object.
    return BuiltInType.XDT_UNTYPEDATOMIC; 
  }
  /**
   * Returns the atomic type of the attribute object.
   * @param index  not significant for one attribute event object 
   */
  public int  getAttributeAtomicType(int index)
  {
   return getObjectAtomicType();
  }
  /**
   * Returns the object of the attribute value.
   * @param index  not significant for one attribute event object 
   */
  public Object getAttributeObject(int index) 
  {
    return _ev.getObject();
  }

  public String toStringShort() {
    String name  = _name.toString().replaceAll("\n", "\n       ");
    String value = _ev.toString().replaceAll("\n", "\n       ");
    return "ATTRIBUTE\n  name=" + name + "\n  value=" + value;
  }

}
