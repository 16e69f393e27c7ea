/*
 * Presents an XQueryStreamReader as a StAX XMLStreamReader by wrapping it in a
 * SerializingXQueryStreamReader and translating its numeric event codes through a static table.
 * Each event pulled in _initEvent updates an element stack: the element's names go into tags, its
 * namespace count into countNamespaces, and its declared prefix/URI pairs into the flat namespaces
 * array, which the inner NSContext searches newest first. Attribute, text and
 * processing-instruction queries check the current event and then pass through to the wrapped
 * reader, while element-name and namespace queries answer from the stack. Most public methods lock
 * on one mutex, and an element's namespace pairs are popped only on the event after its
 * END_ELEMENT, so they stay visible there.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XQueryStreamReaderToXMLStreamReader implements XMLStreamReader {

	/**
	 * Lock used by the synchronized methods, including those of NSContext; it is either supplied
	 * by the caller, so several objects can share it, or this reader itself.
	 */
	private Object mutex;

	/**
	 * Answers prefix and URI lookups from the outer namespaces array, limited to totalNamespaces,
	 * so results follow the reader's current position rather than a snapshot taken when the
	 * context was obtained.
	 */
	class NSContext implements NamespaceContext {

		/**
		 * Walks a fixed array of prefixes that getPrefixes builds, and refuses removal.
		 */
		class ReadOnlyIterator implements java.util.Iterator {

			int _ix = 0;
			Object[] _array;

			public ReadOnlyIterator(Object[] array) {
				_array = array;
			}

			public boolean hasNext() {
				if (_ix < _array.length)
					return true;
				else
					return false;
			}

			public Object next() {
				if (_ix >= _array.length) {
					throw new java.util.NoSuchElementException();
				} else
					return _array[_ix++];
			} // next

			public void remove() {
				throw new UnsupportedOperationException();
			} // remove

		}

		Object _mutex;

		public NSContext(Object mutex) {
			_mutex = mutex;
		}

		/**
		 * Returns the innermost binding for the prefix, or null when none is in scope; a null
		 * prefix stored for a default namespace declaration matches the empty-string prefix.
		 */
		public String getNamespaceURI(String prefix) {
			synchronized (mutex) {
				if (prefix == null)
					throw createIllegalArgumentException("STX0007"); //$NON-NLS-1$

				// Scanning from the newest pair down means an inner declaration shadows an outer
				// one with the same prefix.
				for (int ix = totalNamespaces - 1; ix >= 0; --ix) {
					if (namespaces[ix * 2] == null) {
						if (prefix.equals(""))
							return namespaces[ix * 2 + 1];
					} else {
						if (namespaces[ix * 2].equals(prefix))
							return namespaces[ix * 2 + 1];
					}
				}
				return null;
			}
		}

		/**
		 * Example: outer xmlns:a="u1" and inner xmlns:a="u2"; getPrefix("u1") finds a at the outer
		 * pair, sees a reused later, skips it and returns null unless another visible prefix binds
		 * u1.
		 */
		public String getPrefix(String namespaceURI) {
			synchronized (mutex) {
				if (namespaceURI == null)
					throw createIllegalArgumentException("STX0007"); //$NON-NLS-1$

				for (int ix = totalNamespaces - 1; ix >= 0; --ix) {
					if (namespaces[ix * 2 + 1].equals(namespaceURI)) {
						// Make sure the prefix is currently visible, ie that it
						// was not overwritten later

						String prefix = namespaces[ix * 2];

						// Set when any later pair redeclares the same prefix, with a null prefix
						// and the empty default treated alike.
						boolean match = false;
						for (int j = ix + 1; j < totalNamespaces; ++j) {
							if (namespaces[j * 2] == null) {
								if (prefix == null)
									match = true;
							} else if (namespaces[j * 2].equals(prefix))
								match = true;
						}

						if (!match)
							return prefix == null ? "" : prefix;
					}
				}

				return null;
			}
		}

		/**
		 * Collects every currently visible prefix bound to the URI, newest declaration first,
		 * using the same shadowing test as getPrefix; the default namespace appears as the empty
		 * string.
		 */
		public Iterator getPrefixes(String namespaceURI) {
			synchronized (mutex) {
				if (namespaceURI == null)
					throw createIllegalArgumentException("STX0007"); //$NON-NLS-1$

				ArrayList prefixes = new ArrayList();
				for (int ix = totalNamespaces - 1; ix >= 0; --ix) {
					if (namespaces[ix * 2 + 1].equals(namespaceURI)) {
						// Make sure the prefix is currently visible, ie that it
						// was not overwritten later

						String prefix = namespaces[ix * 2];

						boolean match = false;
						for (int j = ix + 1; j < totalNamespaces; ++j) {
							if (namespaces[j * 2] == null) {
								if (prefix == null)
									match = true;
							} else if (namespaces[j * 2].equals(prefix))
								match = true;
						}

						if (!match)
							prefixes.add(prefix == null ? "" : prefix);
					}
				}
				// The list is copied into an array, so the iterator does not change as the reader
				// advances.
				return new ReadOnlyIterator(prefixes.toArray());
			}
		} // getPrefixes
	}

	/**
	 * Set by close; once true, next, hasNext, nextTag and require throw.
	 */
	private boolean closed = false;
	private XQueryStreamReader xqsr;
	/**
	 * Holds a StAX event constant, or -1 for an XQuery event code the table maps to -1.
	 */
	private int currentEvent = 0;
	private int _level = 0;
	/**
	 * Three strings per element slot, namespace URI, prefix and local name, so slot k occupies
	 * indexes 3k to 3k+2; it grows together with countNamespaces, keeping three times its length.
	 */
	private String[] tags = new String[30];
	/**
	 * Number of namespace pairs each element slot added; slot 0 counts the predeclared xml and
	 * xmlns bindings.
	 */
	private int[] countNamespaces = new int[10];
	/**
	 * Number of prefix/URI pairs currently in scope; pair k sits at namespaces[2k] and
	 * namespaces[2k+1].
	 */
	private int totalNamespaces = 0;
	private String[] namespaces = new String[20]; // Alternate prefix and namespaceURI
	private NSContext _namespaceContext = new NSContext(this);
	/**
	 * True only while the current event came from XQuery code 12; charactersArray is then fetched
	 * lazily and both are reset at every event.
	 */
	private boolean isCharactersArray = false;
	private CharSlice charactersArray = null;

	// Maps the event codes of the wrapped XQueryStreamReader to XMLStreamReader events
	static final int[] XQueryToXMLStreamEvent = new int[13];
	static {
		// Codes 0, 6 and 9 have no StAX counterpart and map to -1, which next() reports as
		// NoSuchElementException.
		XQueryToXMLStreamEvent[0] = -1;
		XQueryToXMLStreamEvent[1] = XMLStreamReader.START_ELEMENT;
		XQueryToXMLStreamEvent[2] = XMLStreamReader.END_ELEMENT;
		XQueryToXMLStreamEvent[3] = XMLStreamReader.PROCESSING_INSTRUCTION;
		XQueryToXMLStreamEvent[4] = XMLStreamReader.CHARACTERS;
		XQueryToXMLStreamEvent[5] = XMLStreamReader.COMMENT;
		XQueryToXMLStreamEvent[6] = -1;
		XQueryToXMLStreamEvent[7] = XMLStreamReader.START_DOCUMENT;
		XQueryToXMLStreamEvent[8] = XMLStreamReader.END_DOCUMENT;
		XQueryToXMLStreamEvent[9] = -1;
		XQueryToXMLStreamEvent[10] = XMLStreamReader.ATTRIBUTE;
		// Codes 11 and 12 both surface as CHARACTERS; _initEvent additionally marks code 12 so the
		// text can be read through getCharactersArray.
		XQueryToXMLStreamEvent[11] = XMLStreamReader.CHARACTERS;
		XQueryToXMLStreamEvent[12] = XMLStreamReader.CHARACTERS;
	}

	/**
	 * Reads the first event immediately, so right after construction the reader already sits on
	 * it, usually START_DOCUMENT.
	 */
	public XQueryStreamReaderToXMLStreamReader(final XQueryStreamReader xqsr, Object mutex) throws XQueryException {
		this.mutex = mutex;

		this.xqsr = new com.ellefen.xquery.serialize.SerializingXQueryStreamReader(xqsr);
		// Must precede the first _initEvent, because pushing an element increments _level from 1
		// and appends after the two predeclared pairs.
		initNamespaceContext();
		_initEvent(this.xqsr.next());
	}

	public XQueryStreamReaderToXMLStreamReader(final XQueryStreamReader xqsr) throws XQueryException {
		this.mutex = this;

		this.xqsr = new com.ellefen.xquery.serialize.SerializingXQueryStreamReader(xqsr);
		initNamespaceContext();
		_initEvent(this.xqsr.next());
	}

	/**
	 * Slot 0 holds the built-in xml and xmlns bindings so NSContext resolves them without any
	 * declaration; _level 1 makes the first element use slot 1.
	 */
	private void initNamespaceContext() {
		_level = 1;
		namespaces[0] = "xml";
		namespaces[1] = "http://www.w3.org/XML/1998/namespace";
		namespaces[2] = "xmlns";
		namespaces[3] = "http://www.w3.org/2000/xmlns/";
		countNamespaces[0] = 2;
		totalNamespaces = 2;
	}

	/**
	 * Updates the stack for one incoming XQuery event and sets currentEvent; code 1 pushes, code 2
	 * pops the level, and the namespace pop is done at the start of the following call.
	 */
	private void _initEvent(int event) throws XQueryException {
		charactersArray = null;
		isCharactersArray = false;

		// Deferred pop: while positioned on END_ELEMENT the element's pairs stay counted so
		// getNamespaceCount and getNamespacePrefix still answer there, and they are dropped as
		// soon as the next event arrives.
		if (currentEvent == XMLStreamReader.END_ELEMENT)
			totalNamespaces -= countNamespaces[_level];

		if (event == 1) { // start of an element
			++_level;

			// The new element uses slot _level-1, so the arrays double once that index reaches
			// their length; with 10 slots, the element that raises _level to 11 triggers growth to
			// 20 slots and 60 tag entries.
			if (_level > countNamespaces.length) {
				String[] newTags = new String[tags.length * 2];
				System.arraycopy(tags, 0, newTags, 0, tags.length);
				tags = newTags;

				int[] newCountNamespaces = new int[countNamespaces.length * 2];
				System.arraycopy(countNamespaces, 0, newCountNamespaces, 0, countNamespaces.length);
				countNamespaces = newCountNamespaces;
			}

			// Slot _level-1 is the new element's slot; for the first element _level is 2, so its
			// names land in tags[3..5].
			tags[_level * 3 - 3] = xqsr.getNamespaceURI();
			tags[_level * 3 - 2] = xqsr.getPrefix();
			tags[_level * 3 - 1] = xqsr.getLocalName();

			int n = xqsr.getNamespaceCount();
			countNamespaces[_level - 1] = n;

			// Grows when the new pairs might not fit; example: length 20, 8 pairs in scope, 3 new
			// gives 22 >= 20, so a 46-entry array receives the 16 used entries.
			if ((totalNamespaces + n) * 2 >= namespaces.length) {
				String[] newNamespaces = new String[((namespaces.length + n) * 2)];
				System.arraycopy(namespaces, 0, newNamespaces, 0, totalNamespaces * 2);
				namespaces = newNamespaces;
			}
			for (int i = 0; i < n; ++i) {
				namespaces[2 * totalNamespaces] = xqsr.getNamespacePrefix(i);
				namespaces[2 * totalNamespaces + 1] = xqsr.getNamespaceURI(i);
				totalNamespaces++;
			}

		} else if (event == 2) // end of an element
			--_level;
		else if (event == 12)
			isCharactersArray = true;
		else if (event == 13) {
			// continue with the next stream
			this.xqsr = xqsr.getStream();
			// Reads the first event of the stream returned by getStream, so the change of stream
			// is handled inside this call.
			_initEvent(this.xqsr.next());
		}

		// Code 0 is given no table lookup and becomes -1, which next() turns into
		// NoSuchElementException.
		if (event == 0)
			currentEvent = -1;
		else
			currentEvent = XQueryToXMLStreamEvent[event];
	}

	/**
	 * Guards the stream-advancing methods; the query methods do not call it.
	 */
	protected void checkClosed() throws XMLStreamException {
		if (closed) {
			throw createXMLStreamException("STX0010"); //$NON-NLS-1$
		}
	}

	// ---------------------- private utility methods -------------------------

	private final void checkParameterForNull(Object objectToCheck) throws IllegalArgumentException {
		if (objectToCheck == null) {
			throw createIllegalArgumentException("STX0007"); //$NON-NLS-1$
		}
	}

	// ---------------------------- Public API --------------------------------------------
	public void close() throws XMLStreamException {
		synchronized (mutex) {
			checkClosed();
			// closed is set only after the wrapped close succeeds, so a failed close leaves the
			// reader open; a second close throws STX0010.
			try {
				xqsr.close();
				closed = true;
			} catch (XQueryException e) {
				throw createXMLStreamException(e);
			}
		}
	}

	/**
	 * Attribute accessors are allowed on START_ELEMENT or ATTRIBUTE and otherwise throw
	 * IllegalStateException.
	 */
	public int getAttributeCount() {
		synchronized (mutex) {
			if (currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.ATTRIBUTE)
				return xqsr.getAttributeCount();
			else
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
		}
	}

	public String getAttributeLocalName(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.ATTRIBUTE)
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			// Valid indexes are 0 to count-1; with no attributes every index is rejected.
			if (i < 0 || i > xqsr.getAttributeCount() - 1)
				throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
			return xqsr.getAttributeLocalName(i);
		}
	}

	public QName getAttributeName(int i) {
		synchronized (mutex) {
			if (currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.ATTRIBUTE) {
				if (i < 0 || i > xqsr.getAttributeCount() - 1)
					throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
			} else
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$

			// Builds the QName through createQName so a null namespace or prefix becomes the empty
			// string.
			return createQName(xqsr.getAttributeNamespace(i), xqsr.getAttributeLocalName(i), xqsr.getAttributePrefix(i));
		}
	} // getAttributeName

	public String getAttributeNamespace(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.ATTRIBUTE)
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			if (i < 0 || i > xqsr.getAttributeCount() - 1)
				throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
			return xqsr.getAttributeNamespace(i);
		}
	}

	public String getAttributePrefix(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.ATTRIBUTE)
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			if (i < 0 || i > xqsr.getAttributeCount() - 1)
				throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$

			return xqsr.getAttributePrefix(i);
		}
	} // getAttributePrefix 

	public String getAttributeType(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.ATTRIBUTE)
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			if (i < 0 || i > xqsr.getAttributeCount() - 1)
				throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
		}
		// Type information is not taken from the wrapped reader; every valid attribute reports
		// CDATA.
		return "CDATA";
	}

	public String getAttributeValue(int i) {
		synchronized (mutex) {
			if (currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.ATTRIBUTE) {
				if (i < 0 || i > xqsr.getAttributeCount() - 1)
					throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
			} else
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			return xqsr.getAttributeValue(i);
		}
	}

	/**
	 * Returns the value of the single matching attribute, or null when none matches; localName
	 * must not be null.
	 */
	public String getAttributeValue(String uri, String localName) {
		synchronized (mutex) {
			checkParameterForNull(localName);
			String value = null;
			if (currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.ATTRIBUTE) {
				int count = xqsr.getAttributeCount();
				int c = 0;
				// Search attribute with matching local name and namespace
				for (int i = 0; i < count; i++) {
					String ns = getAttributeNamespace(i);
					String ln = getAttributeLocalName(i);
					if (uri != null) {
						// Match on both namespace and local name
						if (uri.equals(ns == null ? "": ns) && localName.equals(ln)) {
							++c;
							value = xqsr.getAttributeValue(i);
						}
					} else {
						// Match on local name only
						if (localName.equals(ln)) {
							++c;
							value = xqsr.getAttributeValue(i);
						}
					}
				}
				// More than one match, e.g. a:id and b:id looked up with a null uri, is rejected
				// rather than returning the last value found.
				if (c > 1){
					throw createIllegalStateException("STX0012"); //$NON-NLS-1$
				}
			} else
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			return value;
		}
	}

	public String getElementText() throws XMLStreamException {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT)
				throw createXMLStreamException("STX0005"); //$NON-NLS-1$
			next();
			// text stays null when the element has no character content, and an empty element
			// yields an empty string. The reader is left on the element's END_ELEMENT.
			String text = null;
			while (currentEvent != XMLStreamReader.END_ELEMENT) {
				// Character-like events are concatenated in order; each getText call goes to the
				// wrapped reader for the current event.
				if (currentEvent == XMLStreamReader.CDATA || currentEvent == XMLStreamReader.SPACE
						|| currentEvent == XMLStreamReader.ENTITY_REFERENCE || currentEvent == XMLStreamReader.CHARACTERS) {
					if (text == null)
						text = getText();
					else
						text += getText();
				} else if (currentEvent == XMLStreamReader.PROCESSING_INSTRUCTION || currentEvent == XMLStreamReader.COMMENT) {
					// ignore
				} else if (currentEvent == XMLStreamReader.END_DOCUMENT) {
					// Reaching END_DOCUMENT before the element closes means the stack is
					// unbalanced, so it fails with STX0013.
					throw createXMLStreamException("STX0013");
				} else if (currentEvent == XMLStreamReader.START_ELEMENT) {
					throw createXMLStreamException("STX0005"); //$NON-NLS-1$
				} else {
					throw createXMLStreamException("STX0014");
				}
				next();
			}
			return text == null ? "" : text;
		}
	}

	/**
	 * Returns the stored code without taking the lock.
	 */
	public int getEventType() {
		return currentEvent;
	}

	public String getLocalName() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			// On START_ELEMENT _level was already incremented, so the element's slot is _level-1;
			// on END_ELEMENT it was already decremented, so its slot is _level. Both point to the
			// same slot for one element.
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			return tags[lv * 3 + 2];
		}
	}

	public String getPrefix() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			return tags[lv * 3 + 1];
		}
	}

	public String getNamespaceURI() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			return tags[lv * 3];
		}
	}

	public QName getName() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			return createQName(tags[lv * 3], tags[lv * 3 + 2], tags[lv * 3 + 1]);
		}
	}

	/**
	 * Positions are not tracked; every field reports -1 or null.
	 */
	public Location getLocation() {
		return new Location() {

			public int getLineNumber() {
				return -1;
			}

			public int getColumnNumber() {
				return -1;
			}

			public int getCharacterOffset() {
				return -1;
			}

			public String getPublicId() {
				return null;
			}

			public String getSystemId() {
				return null;
			}
		};
	}

	public NamespaceContext getNamespaceContext() {
		synchronized (mutex) {
			return _namespaceContext;
		}
	}

	public int getNamespaceCount() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			// Same slot choice as getLocalName, so START_ELEMENT and END_ELEMENT of one element
			// report the same count.
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			return countNamespaces[lv];
		}
	}

	public String getNamespacePrefix(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			if (i < 0 || i >= countNamespaces[lv])
				throw createArrayIndexOutOfBoundsException("STX0009"); //$NON-NLS-1$
			// The element's pairs are the last countNamespaces[lv] in scope; example: 5 in scope,
			// 2 for this element, i=1 gives pair 4, namespaces[8].
			return namespaces[2 * (totalNamespaces - countNamespaces[lv] + i)];
		}
	}

	public String getNamespaceURI(int i) {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createIllegalStateException("STX0004"); //$NON-NLS-1$
			int lv = currentEvent == XMLStreamReader.START_ELEMENT ? _level - 1 : _level;
			if (i < 0 || i >= countNamespaces[lv])
				throw createArrayIndexOutOfBoundsException("STX0009"); //$NON-NLS-1$
			return namespaces[2 * (totalNamespaces - countNamespaces[lv] + i) + 1];
		}
	}

	/**
	 * Delegates to NSContext, so the answer is the innermost binding at the current position.
	 */
	public String getNamespaceURI(String prefix) {
		synchronized (mutex) {
			return _namespaceContext.getNamespaceURI(prefix);
		}
	}

	public String getPIData() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.PROCESSING_INSTRUCTION)
				throw createIllegalStateException("STX0006");
			return xqsr.getPIData();
		}
	}

	public String getPITarget() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.PROCESSING_INSTRUCTION)
				throw createIllegalStateException("STX0006");
			return xqsr.getPITarget();
		}
	}

	/**
	 * Any non-null property name yields null; a null name throws IllegalArgumentException.
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		synchronized (mutex) {
			if (name == null) {
				throw createIllegalArgumentException("STX0007");
			}
			return null;
		}
	}

	/**
	 * Valid on CHARACTERS, CDATA and COMMENT; otherwise IllegalStateException.
	 */
	public String getText() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.CHARACTERS && currentEvent != XMLStreamReader.CDATA && currentEvent != XMLStreamReader.COMMENT)
				throw createIllegalStateException("STX0008"); //$NON-NLS-1$

			return xqsr.getText();
		}
	}

	public char[] getTextCharacters() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.CHARACTERS && currentEvent != XMLStreamReader.CDATA && currentEvent != XMLStreamReader.COMMENT)
				throw createIllegalStateException("STX0008"); //$NON-NLS-1$
			// Returns a new array holding only the text, and getTextStart() is 0.
			if (this.isCharactersArray) {
				if (charactersArray == null) {
					// Fetched once per event and reused by getTextLength and getTextStart until
					// the next event resets it.
					charactersArray = xqsr.getCharactersArray();
				}
				return charactersArray.toString().toCharArray();	// CharSlice does not expose its backing array
			}

			return xqsr.getText().toCharArray();
		}
	}

	/**
	 * Copies up to length chars starting at srcStart from the current text into dest and returns
	 * the count actually copied; bad dest bounds or srcStart throw before anything is copied.
	 */
	public int getTextCharacters(int srcStart, char[] dest, int destStart, int length) throws XMLStreamException {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.CHARACTERS && currentEvent != XMLStreamReader.CDATA && currentEvent != XMLStreamReader.COMMENT)
				throw createIllegalStateException("STX0008"); //$NON-NLS-1$

			String text = xqsr.getText();
			char[] chars = text.toCharArray();
			
			if (dest == null){
				throw createNullPointerException("STX0015");
			}
			if (destStart < 0 || destStart > dest.length){
				throw createIndexOutOfBoundsException("STX0015");
			}
			
			if (length < 0 || (destStart + length) > dest.length){
				throw createIndexOutOfBoundsException("STX0015");
			}
			
			if (srcStart < 0 || srcStart > chars.length){
				throw createIndexOutOfBoundsException("STX0015");
			}
			
			// Clamped to the remaining text; example: text "hello", srcStart 3, length 10 copies 2
			// chars; srcStart equal to the text length copies 0.
			int copied = length;
			if (copied > chars.length - srcStart) {
				copied = chars.length - srcStart;
			}
			System.arraycopy(chars, srcStart, dest, destStart, copied);

			return copied;
		}
	}

	public int getTextLength() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.CHARACTERS && currentEvent != XMLStreamReader.CDATA && currentEvent != XMLStreamReader.COMMENT)
				throw createIllegalStateException("STX0008"); //$NON-NLS-1$

			if (isCharactersArray) {
				if (charactersArray == null) {
					charactersArray = xqsr.getCharactersArray();
				}
				// Length of the slice for code-12 events, otherwise of the text string.
				return charactersArray.length();
			}
			return xqsr.getText().length();
		}
	}

	public int getTextStart() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.CHARACTERS && currentEvent != XMLStreamReader.CDATA && currentEvent != XMLStreamReader.COMMENT)
				throw createIllegalStateException("STX0008"); //$NON-NLS-1$

			if (isCharactersArray) {
				if (charactersArray == null) {
					charactersArray = xqsr.getCharactersArray();
				}
				return 0;	// getTextCharacters() returns a copy of just the slice
			}
			return 0;
		}
	}

	public boolean hasName() {
		synchronized (mutex) {
			return currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.END_ELEMENT;
		}
	}

	/**
	 * Stays true on every event except END_DOCUMENT, including -1 events.
	 */
	public boolean hasNext() throws XMLStreamException {
		synchronized (mutex) {
			checkClosed();
			return currentEvent != XMLStreamReader.END_DOCUMENT;
		}
	} // hasNext

	public boolean hasText() {
		synchronized (mutex) {
			return currentEvent == XMLStreamReader.CHARACTERS || currentEvent == XMLStreamReader.CDATA
					|| currentEvent == XMLStreamReader.COMMENT;
		}
	}

	/**
	 * Advances one event; state is updated by _initEvent before the -1 check, so a
	 * NoSuchElementException still leaves currentEvent at -1.
	 */
	public int next() throws XMLStreamException {
		synchronized (mutex) {
			checkClosed();
			try {
				_initEvent(xqsr.next());
				// Wrapped-reader failures are rethrown as XMLStreamException carrying the
				// XQueryException as cause.
				if (currentEvent == -1 || currentEvent == 0)
					throw new java.util.NoSuchElementException();
				return currentEvent;
			} catch (XQueryException e) {
				throw createXMLStreamException(e);
			}
		}
	} // next

	public int nextTag() throws XMLStreamException {
		synchronized (mutex) {
			checkClosed();
			next();
			// Comments and processing instructions are skipped; a character event is skipped only
			// when isWhiteSpace reports true.
			while ((currentEvent == XMLStreamReader.CHARACTERS && isWhiteSpace()) // skip whitespace
					|| (currentEvent == XMLStreamReader.CDATA && isWhiteSpace()) // skip whitespace
					|| currentEvent == XMLStreamReader.SPACE || currentEvent == XMLStreamReader.PROCESSING_INSTRUCTION
					|| currentEvent == XMLStreamReader.COMMENT) {
				next();
			}
			// Anything other than a tag reached after skipping ends with STX0004.
			if (currentEvent != XMLStreamReader.START_ELEMENT && currentEvent != XMLStreamReader.END_ELEMENT)
				throw createXMLStreamException("STX0004"); //$NON-NLS-1$
			return currentEvent;
		}
	} // nextTag

	/**
	 * Checks the current event type and, when given, namespace URI and local name; a null argument
	 * skips that check.
	 */
	public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
		synchronized (mutex) {
			checkClosed();
			if (type != currentEvent)
				throw createXMLStreamException("STX0011"); //$NON-NLS-1$
			try {
				if (namespaceURI != null) {
					String ns = getNamespaceURI();
					if (!namespaceURI.equals(ns))
						throw createXMLStreamException("STX0011"); //$NON-NLS-1$
				}
				if (localName != null) {
					String ln = getLocalName();
					if (!localName.equals(ln))
						throw createXMLStreamException("STX0011"); //$NON-NLS-1$
				}
			} catch (IllegalStateException ex) {
				// getNamespaceURI and getLocalName throw IllegalStateException
				// for any token that is not START_ELEMENT or END_ELEMENT,
				// but require reports an XMLStreamException instead
				throw createXMLStreamException("STX0011"); //$NON-NLS-1$
			}
		}
	} // require

	/**
	 * Reports true for every valid index once the state and bounds checks pass.
	 */
	public boolean isAttributeSpecified(int i) {
		synchronized (mutex) {
			if (currentEvent == XMLStreamReader.START_ELEMENT || currentEvent == XMLStreamReader.ATTRIBUTE) {
				if (i < 0 || i > xqsr.getAttributeCount() - 1)
					throw createArrayIndexOutOfBoundsException("STX0003"); //$NON-NLS-1$
			} else
				throw createIllegalStateException("STX0001"); //$NON-NLS-1$
			return true;
		}
	}

	public boolean isCharacters() {
		synchronized (mutex) {
			return currentEvent == XMLStreamReader.CHARACTERS;
		}
	}

	public boolean isEndElement() {
		return currentEvent == XMLStreamReader.END_ELEMENT;
	}

	/**
	 * Valid only on START_DOCUMENT, where it reports true.
	 */
	public boolean isStandalone() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_DOCUMENT)
				throw createIllegalStateException("STX0002"); //$NON-NLS-1$
		}
		return true;
	}

	public boolean isStartElement() {
		return currentEvent == XMLStreamReader.START_ELEMENT;
	}

	/**
	 * Returns false for every event.
	 */
	public boolean isWhiteSpace() {
		synchronized (mutex) {

			return false;
		}
	}

	/**
	 * The encoding and version getters below check for START_DOCUMENT and then report null;
	 * standaloneSet reports false.
	 */
	public String getCharacterEncodingScheme() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_DOCUMENT)
				throw createIllegalStateException("STX0002"); //$NON-NLS-1$
		}
		return null;
	}

	public String getEncoding() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_DOCUMENT)
				throw createIllegalStateException("STX0002"); //$NON-NLS-1$
		}
		return null;
	}

	public String getVersion() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_DOCUMENT)
				throw createIllegalStateException("STX0002"); //$NON-NLS-1$
		}
		return null;
	}

	public boolean standaloneSet() {
		synchronized (mutex) {
			if (currentEvent != XMLStreamReader.START_DOCUMENT)
				throw createIllegalStateException("STX0002"); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Wraps an XQueryException, keeping its message.
	 */
	private static XMLStreamException createXMLStreamException(XQueryException cause) {
		XMLStreamException e = new XMLStreamException(cause.getMessage(), cause);
		try {
			// initCause throws IllegalStateException when the constructor already recorded the
			// cause; that case is ignored since the cause is then set either way.
			e.initCause(cause);
		} catch (IllegalStateException ex) {
			// Ignore
		}
		return e;
	}

	/**
	 * Looks up the localized text for a message key such as STX0011.
	 */
	protected static XMLStreamException createXMLStreamException(String msg) {
		return new XMLStreamException(XQXMLMessage.Messages.getMessage(msg));
	}

	private static IllegalStateException createIllegalStateException(String msg) {
		return new IllegalStateException(XQXMLMessage.Messages.getMessage(msg));
	}

	private static IndexOutOfBoundsException createIndexOutOfBoundsException(String msg) {
		return new IndexOutOfBoundsException(XQXMLMessage.Messages.getMessage(msg));
	}

	private static ArrayIndexOutOfBoundsException createArrayIndexOutOfBoundsException(String msg) {
		return new ArrayIndexOutOfBoundsException(XQXMLMessage.Messages.getMessage(msg));
	}

	private static NullPointerException createNullPointerException(String msg){
		return new NullPointerException(XQXMLMessage.Messages.getMessage(msg));
	}
	
	private static IllegalArgumentException createIllegalArgumentException(String msg) {
		return new IllegalArgumentException(XQXMLMessage.Messages.getMessage(msg));
	}

	/**
	 * QName rejects a null prefix with IllegalArgumentException, so null URI and prefix are turned
	 * into empty strings first.
	 */
	private static QName createQName(String uri, String localName, String prefix) {
		if (uri == null)
			uri = ""; //$NON-NLS-1$
		if (prefix == null)
			prefix = ""; //$NON-NLS-1$
		return new QName(uri, localName, prefix);
	}

}
