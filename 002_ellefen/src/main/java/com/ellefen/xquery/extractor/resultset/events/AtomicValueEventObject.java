package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventChainUtil;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Internal representation of an atomic value event. The value and its atomic type come from
 * the associated EventValue, either statically or at runtime.
 */
public class AtomicValueEventObject extends EventObject {

  private final EventValue _ev; // Representation of an atomic value
  /**
   * Read from the value at construction, and read again on each run when the value is not
   * statically calculated.
   */
  private int _objectType;
  private Object _value = null; // Object handed out by getObject()
  private String _stringValue = null; // String value, computed lazily in getText()

  public AtomicValueEventObject(EventChain eventChain, EventValue ev) throws XQueryException {
    super(11);
    assert ev != null;
    _ev = ev;
    _ev.setObjectUsed(eventChain); // Mark the value as being used as an object
    if (_ev.isStaticallyCalculated())
      _value = _ev.getObject();

    _objectType = _ev.getObjectAtomicType();
  }

  public EventObject doRuntimeStuff(EventGenerator parser) throws XQueryException
  {
    if (!_ev.isStaticallyCalculated()) {
    // Evaluates the EventValue: the object and atomic type are valued afterwards
      _ev.doRuntimeStuff(parser);
      _value = _ev.getObject();
      _objectType = _ev.getObjectAtomicType();
      // Drops the text of the previous run so that getText formats the new value.
      _stringValue = null;
    }

    // A time value delivered as a timestamp: keep its string form and hand out a Time object
    if (_objectType == 33 && ((_value instanceof Timestamp))) {
      // The string is taken while the value is still a Timestamp, because getText would otherwise
      // format the Time. A static value is converted once, since after that it is no longer a
      // Timestamp.
      _stringValue = EventChainUtil.ConvertObject2Characters(_value, _objectType);
      _value = new Time(((Timestamp)_value).getTime());
    }
    // Handling of CLOB values that are typed as string atoms : coerce them to string objects for the user
    if (_value instanceof Clob) {
      // Checks the type reported by the value, not _objectType.
      assert _ev.getObjectAtomicType() == 1;
      _value = EventChainUtil.ConvertObject2Characters(_value, 2);
    }
    // A null value produces no event: returning the next event makes the caller skip this one,
    // while returning null keeps it.
    if (_value == null) {
      return _next;
    }
    return null;
  }

  public int getObjectAtomicType()
  {
      return _objectType;
  }

  public Object getObject()
  {
      return _value;
  }

  public String getText()
  {
    if (_stringValue == null)
      _stringValue = EventChainUtil.ConvertObject2Characters(_value, _objectType);
    return _stringValue;
  }

  public String toStringShort() {
    return "ATOMIC_EVENT=" + _ev.toString().replaceAll("\n", "\n       ");
  }

}
