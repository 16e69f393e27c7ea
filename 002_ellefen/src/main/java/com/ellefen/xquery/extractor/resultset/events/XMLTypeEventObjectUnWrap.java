/*
 * Unwraps a stream of XML events into one value at a time, through three nested subclasses of
 * XMLTypeEventObject that the static factories build. Each subclass overrides doRuntimeStuff to
 * advance the inherited stream past wrapper events and stop on the value it exposes: a QName built
 * from the attributes named ns and name, an element's text or that text converted by an atomic
 * type code, or an element's single attribute. doRuntimeStuff returns null while positioned on a
 * value and getNext() at the end of input, so it must run before getText or getObject. Each
 * subclass also sets the shared event field to its own code.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

public class XMLTypeEventObjectUnWrap
{
    /**
     * The private constructor keeps this class a holder of factories and nested types only; it is
     * never instantiated.
     */
    private XMLTypeEventObjectUnWrap() {}

    /**
     * Makes UnWrapped Event for attributes
     */
    static public XMLTypeEventObject createXMLTypeUnWrapEventAttributes (EventChain next, String varname)
            throws XQueryException {
        return new XMLTypeEventObjectUnWrapAttribute (next, varname);
    }

    /**
     * Makes UnWrapped Event for Complex QName content
     */
    static public EventValue createXMLTypeUnWrapEventQName (EventChain next, String varname)
            throws XQueryException {
        return new XMLTypeEventObjectUnWrapQName (next, varname);
    }

    /**
     * Makes UnWrapped Event for Complex content.
     * Convert any atomic type.
     */
    static public XMLTypeEventObject createXMLTypeUnWrapEventText (EventChain next, String varname, boolean atomic,
                                                                   int atomicObjectType)
            throws XQueryException {
        return new XMLTypeEventObjectUnWrapText (next, varname, atomic, atomicObjectType);
    }

    /**
     * Exposes a QName rebuilt from the attributes of each top-level element, one element per call
     * of doRuntimeStuff.
     */
    static class XMLTypeEventObjectUnWrapQName extends XMLTypeEventObject implements EventValue {

        public XMLTypeEventObjectUnWrapQName(EventChain next, String varname)
                throws XQueryException {
            super (next, varname);
        }

        public String toStringShort()
            { return "XMLTYPE_EVENT_UNWRAP_QNAME=" + _varName; }

        /**
         * The first call finds stream null and only advances; later calls close the previous value
         * first and reset event to 0, so getObject returns null until a new element is reached.
         * After an advance that lands on event type 2, one more advance is made. Event type 0
         * hands control to the next link of the chain via getNext(); otherwise the stream must be
         * on event type 1 at a top-level element, and event is set to 11 with null returned so
         * this object stays current.
         */
        public EventObject doRuntimeStuff(EventGenerator generator) throws XQueryException
        {
            // close the previous value before reading the next one
            if (stream!=null)
            {
                closeAndReturnNext();
                event = 0;
            }
            super.doRuntimeStuff(generator);
            if (getEventType() == 2)
            super.doRuntimeStuff(generator);

            if (getEventType()==0)
                return getNext();
            assert super.getEventType()==1 : "Current event type " + super.getEventType();

            //inner element starts
            assert isTopLevelElement();
            event = 11;
            return null;
        }

        public int getObjectAtomicType ()
        { return 43; }

        /**
         * Expects one or two attributes; with one, name1 becomes the placeholder "empty" so
         * neither name test below can match index 1.
         */
        public Object getObject () {
            int c = getAttributeCount();
            assert c==1 || c==2;

            String name0 = getAttributeLocalName(0);
            String name1 = c==2? getAttributeLocalName(1): "empty";

            String ns = "";
            String lname = "";

            //Select attributes. Namespace (ns) or local name (name) can be before others.
            if (name0.equalsIgnoreCase("ns")) {
                ns = getAttributeValue(0);
            }
            else if (name1.equalsIgnoreCase("ns")) {
                ns = getAttributeValue(1);
            }

            if (name1.equalsIgnoreCase("name")) {
                lname = getAttributeValue(1);
            }
            else if (name0.equalsIgnoreCase("name")) {
                lname = getAttributeValue(0);
            }

            // The null result for event 0 lets getTopLevelValues report 0 values once the object
            // has been reset.
            return (event==0)? null: (Object) new QName(ns, lname, "");
        }

        /**
         * Only the local name is read here, and the prefix passed on is always null, so the text
         * is the bare local name and the ns attribute never appears in it.
         */
        public String getText() {
            int c = getAttributeCount();
            assert c==1 || c==2;

            String name0 = getAttributeLocalName(0);
            String name1 = c==2? getAttributeLocalName(1): "empty";

            String lname = "";
            String pref = null;

            //Select attributes. Namespace (ns) or local name (name) can be before others.
            if (name1.equalsIgnoreCase("name")) {
                lname = getAttributeValue(1);
            }
            else if (name0.equalsIgnoreCase("name")) {
                lname = getAttributeValue(0);
            }

            return textOfQName(pref, lname);
        }

        public void setStringOnly(EventChain chain) {}
        public void setObjectUsed(EventChain chain) {}

        /**
         * Joins with a colon only when the prefix is non-empty: ("p", "x") gives "p:x", while
         * (null, "x") and ("", "x") give "x".
         */
        public static String textOfQName (String prefix, String lname)
        {
            String fullname = lname;
            if (prefix!=null && prefix.length()>0)
                fullname = prefix +":"+ lname;
            return fullname;
        }

        public boolean isStaticallyCalculated() { return false; }

        /**
         * Advances the stream first, so each call consumes one element and returns its text.
         */
        public String computeString(EventGenerator generator) throws XQueryException
        {
            doRuntimeStuff(generator);
            return getText();
        }
        /**
         * Counts 0 or 1 value, depending on whether getObject finds a current QName.
         */
        public int getTopLevelValues() throws XQueryException
        {
            Object value = getObject();
            if (value==null)
                return 0;
            else
                return 1;
        }

        public String getLocalName()
        { assert false: "Unsupported method"; return null;}
        public String getNamespaceURI() { assert false: "Unsupported method"; return null;}
        public String getPrefix() { assert false: "Unsupported method"; return null;}
        public CharSlice getCharactersArray()
        { assert false: "Unsupported method"; return null;}
        public int getNamespaceCount() { assert false: "Unsupported method"; return 0;}
        public String getNamespacePrefix(int index) { assert false: "Unsupported method"; return null;}
        public String getNamespaceURI(int index)  { assert false: "Unsupported method"; return null;}
    }

    /**
     * Exposes the text of each wrapped item, either as a string or, when atomic, converted to a
     * Java object by the atomic type code.
     */
    static class XMLTypeEventObjectUnWrapText extends XMLTypeEventObject {
        /**
         * Chosen at construction: when true, text events are gathered into _cachedValue and
         * getObject converts them.
         */
        private final boolean _atomic;
        /**
         * The type code that selects the conversion branch in getObject.
         */
        private final int _atomicType;

        /**
         * Set when the item had no text, leaving the stream on event type 1; it changes both the
         * text returned and how many events the next call skips.
         */
        private boolean _returnEmptyString = false;
        /**
         * Holds the text gathered for an atomic item; cleared at the start of every later call
         * before new text is added.
         */
        private FastStringBuffer _cachedValue = null;

        public XMLTypeEventObjectUnWrapText(EventChain next, String varname,
                boolean atomic, int atomicType)
                throws XQueryException {
            super (next, varname);

            _atomic = atomic;
            _atomicType = atomicType;
            _cachedValue = new FastStringBuffer();
        }

        public String toStringShort()
            { return (_atomic ? "XMLTYPE_EVENT_UNWRAP_ATOMIC=" : "XMLTYPE_EVENT_UNWRAP_TEXT=") + _varName; }

        /**
         * On later calls the stream is still on the previous item's text event unless the item was
         * atomic (the loop below already moved past it) or empty (no text was there), so only that
         * case needs the extra advance. Then the "sep" separator element is skipped as a start
         * event and an end event.
         */
        public EventObject doRuntimeStuff(EventGenerator generator) throws XQueryException
        {
            if (stream!=null)
            {
                _cachedValue.clear();
                if (!_returnEmptyString && !_atomic)
                    super.doRuntimeStuff(generator); //skip START_DOCUMENT
                assert stream.getEventType() == 1 : "stream event " +
                        stream.getEventType();
                assert getLocalName()== "sep";
                //Skip sequence
                super.doRuntimeStuff(generator); //skip START_ELEMENT(sep)
                assert getEventType() == 2;
                super.doRuntimeStuff(generator); //skip END_ELEMENT(sep)
            }
            else
                super.doRuntimeStuff(generator); //skip START_DOCUMENT

            // Event types 0 and -10 both end this object's items and pass control to the next
            // link.
            if (getEventType()==0 || getEventType()==-10)
                return getNext();

            _returnEmptyString = false;
            if (stream.getEventType()==1)
                _returnEmptyString = true;

            if (_atomic)
            {
                //Collect all separate chars
                while (stream.getEventType() == 12 || stream.getEventType() == 4)
                {
                    _cachedValue.append(stream.getText());
                    super.doRuntimeStuff(generator);
                }
                //Set current event to holder_object
                event = 11;
            }

            assert _returnEmptyString || _atomic ||
                    stream.getEventType() == 4 || stream.getEventType() == 12:
                        "Unexpected event " + stream.getEventType();
            return null;
        }

        /**
         * Atomic items return the gathered text, empty items "", and plain items the text of the
         * current stream event.
         */
        public String getText ()
        { return _atomic? _cachedValue.toString():  _returnEmptyString? "": super.getText(); }

        /**
         * Conversion failures are rethrown as unchecked RuntimeException carrying the offending
         * string; unknown type codes return the string unchanged. Codes 15 and 18 both give a
         * Long.
         */
        public Object getObject () {
            assert _atomic;

            String str = getText();
            Object o = null;
            switch (_atomicType) {
                case 21:
                    try {
                        o = new Byte (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Byte-value " + str, e);
                    }
                    break;
                case 20:
                    try {
                        o = new Short (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Short-value " + str, e);
                    }
                    break;
                case 19:
                    try {
                        o = new Integer (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Integer-value " + str, e);
                    }
                    break;
                case 15:
                case 18:
                    try {
                        o = new Long (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Long-value " + str, e);
                    }
                    break;
                case 14:
                    try {
                        o = new BigDecimal (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion BigDecimal-value " + str, e);
                    }
                    break;
                case 12:
                    try {
                        o = new Float (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Float-value " + str, e);
                    }
                    break;
                case 13:
                    try {
                        o = new Double (str);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException ("Error during conversion Double-value " + str, e);
                    }
                    break;
                case 31: {
                    // A value like "yyyy-mm-ddThh:mm:ss" has its 'T' at index 10 replaced by a
                    // space, the form Timestamp.valueOf accepts; strings shorter than 11
                    // characters fail the charAt and are reported without a cause.
                    try {
                        if (str.charAt(10)=='T')
                            str = str.substring(0, 10) + ' ' + str.substring(11);
                    } catch (IndexOutOfBoundsException e) {
                        throw new RuntimeException ("Unsupported dateTime-value \"" + str + "\"");
                    }
                    try {
                        o = Timestamp.valueOf (str);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException ("Unsupported dateTime-value \"" + str + "\": " + e.getMessage(), e);
                    }
                    break;
                }
                case 32:
                    try {
                        o = Date.valueOf (str);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException ("Unsupported date-value \"" + str + "\": " + e.getMessage(), e);
                    }
                    break;
                case 33:
                    try {
                        o = Time.valueOf (str);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException ("Unsupported time-value \"" + str + "\": " + e.getMessage(), e);
                    }
                    break;
                case 39:
                    // Only "true", in any case, gives TRUE; every other string, including "1",
                    // gives FALSE.
                    o = (str.equalsIgnoreCase("true")) ? Boolean.TRUE : Boolean.FALSE;
                    break;
                // Each character gives one hex digit, in either case, and each two digits one
                // byte, high digit first: "1f" gives {0x1f}. Any other character counts as 0.
                case 41:
                    // First pass stores one digit value per character in bytes, which is then
                    // paired up into octets.
                    byte[] bytes = new byte [str.length()];
                    for (int i = 0; i < bytes.length; i ++) {
                        switch (Character.toUpperCase(str.charAt(i))) {
                            case '0': bytes[i] = 0x00; break;
                            case '1': bytes[i] = 0x01; break;
                            case '2': bytes[i] = 0x02; break;
                            case '3': bytes[i] = 0x03; break;
                            case '4': bytes[i] = 0x04; break;
                            case '5': bytes[i] = 0x05; break;
                            case '6': bytes[i] = 0x06; break;
                            case '7': bytes[i] = 0x07; break;
                            case '8': bytes[i] = 0x08; break;
                            case '9': bytes[i] = 0x09; break;
                            case 'A': bytes[i] = 0x0a; break;
                            case 'B': bytes[i] = 0x0b; break;
                            case 'C': bytes[i] = 0x0c; break;
                            case 'D': bytes[i] = 0x0d; break;
                            case 'E': bytes[i] = 0x0e; break;
                            case 'F': bytes[i] = 0x0f; break;
                        }
                    }
                    // Integer division drops a trailing odd digit: "abc" yields the single byte
                    // 0xab, and "" yields an empty array.
                    byte[] octets = new byte [bytes.length / 2];
                    for (int i = 0; i < octets.length; i ++)
                        octets[i] = (byte) ((bytes[2 * i] << 4) | bytes[2 * i + 1]);
                    o = octets;
                    break;
                default:
                    o = str;
                    break;
            }

            return o;
        }

        public int getObjectAtomicType () {
            assert _atomic;
            return _atomicType;
        }
    }

    /**
     * Exposes the single attribute of a top-level element as the value, through the attribute
     * accessors at index 0.
     */
    static class XMLTypeEventObjectUnWrapAttribute extends XMLTypeEventObject {
        public XMLTypeEventObjectUnWrapAttribute(EventChain next, String varname)
                throws XQueryException {
            super (next, varname);
        }

        public String toStringShort()
            { return "XMLTYPE_EVENT_UNWRAP_ATTR=" + _varName; }

        public EventObject doRuntimeStuff(EventGenerator generator) throws XQueryException
        {
            // Keeps advancing until it reaches a top-level element with exactly one attribute;
            // elements with none or several are passed over. The end-of-input test inside the loop
            // is what stops it when no such element remains.
            do {
                super.doRuntimeStuff(generator);
                if (getEventType() == 2) //skip first element (seq)
                    super.doRuntimeStuff(generator);

                if (getEventType()==0 || getEventType()==-10)
                    return getNext();
                assert super.getEventType()==1 : "Current event type " + super.getEventType();

                //inner element starts
                assert isTopLevelElement();
            } while (super.getAttributeCount()!=1);

            // Event 10 marks this object as positioned on an attribute value, and null keeps it
            // current.
            event = 10;
            return null;
        }

        /**
         * The type, object, name, namespace and prefix all come from attribute 0, the only one the
         * loop above accepts.
         */
        public int getObjectAtomicType ()
        { return getAttributeAtomicType(0); }

        public Object getObject ()
        { return getAttributeObject(0); }

        public String getLocalName()
        { return getAttributeLocalName(0); }
        public String getNamespaceURI()
        { return getAttributeNamespace(0); }
        public String getPrefix()
        { return getAttributePrefix(0); }

        public int getNamespaceCount()
        { assert false: "Unsupported method"; return 0;}
        public String getNamespacePrefix(int index)
        { assert false: "Unsupported method"; return null;}
        public String getNamespaceURI(int index)
        { assert false: "Unsupported method"; return null;}
    }
}
