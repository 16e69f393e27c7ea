/*
 * Wraps a StAX XMLStreamReader held in the protected field xsr and forwards each reader call to it
 * unchanged, so a subclass overrides only the calls it changes. The field may be null at
 * construction and may be replaced by a subclass; IteratingXMLStreamReader starts with null and
 * fills xsr from its iterator on its first hasNext. close releases the wrapped reader and clears
 * the field, after which getLocation still answers while the other forwarded calls need a reader
 * again.
 */
package com.ellefen.xquery.vstax;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class DelegateXMLStreamReader implements XMLStreamReader	{

	/**
	 * Accepts null; a subclass that passes null must set xsr before any forwarded call other than
	 * close and getLocation.
	 */
	protected DelegateXMLStreamReader(XMLStreamReader xsr)	{
		this.xsr = xsr;
	}

	public void close() throws XMLStreamException	{
		try
		{
			// The null check makes a second close, or a close before any reader was set, do
			// nothing.
			if (this.xsr != null)
				this.xsr.close();
		}
		finally
		{
			// Cleared in finally so the reader is dropped even when its own close throws.
			this.xsr = null;
		}
	}

	public int getAttributeCount()	{
		return this.xsr.getAttributeCount();
	}

	public String getAttributeLocalName(int index)	{
		return this.xsr.getAttributeLocalName(index);
	}

	public QName getAttributeName(int index)	{
		return this.xsr.getAttributeName(index);
	}

	public String getAttributeNamespace(int index)	{
		return this.xsr.getAttributeNamespace(index);
	}

	public String getAttributePrefix(int index)	{
		return this.xsr.getAttributePrefix(index);
	}

	public String getAttributeType(int index)	{
		return this.xsr.getAttributeType(index);
	}

	public String getAttributeValue(int index)	{
		return this.xsr.getAttributeValue(index);
	}

	public String getAttributeValue(String namespaceURI, String localName)	{
		return this.xsr.getAttributeValue(namespaceURI, localName);
	}

	public String getCharacterEncodingScheme()	{
		return this.xsr.getCharacterEncodingScheme();
	}

	public String getElementText() throws XMLStreamException	{
		return this.xsr.getElementText();
	}

	public String getEncoding()	{
		return this.xsr.getEncoding();
	}

	public int getEventType()	{
		return this.xsr.getEventType();
	}

	public String getLocalName()	{
		return this.xsr.getLocalName();
	}

	public Location getLocation()	{
		// The only forwarding method that checks for null: with no reader, before one is set or
		// after close, it returns LocationImpl.EmptyLocation instead of calling through.
		return this.xsr != null ? this.xsr.getLocation() : LocationImpl.EmptyLocation;
	}

	public QName getName()	{
		return this.xsr.getName();
	}

	public NamespaceContext getNamespaceContext()	{
		return this.xsr.getNamespaceContext();
	}

	public int getNamespaceCount()	{
		return this.xsr.getNamespaceCount();
	}

	public String getNamespacePrefix(int index)	{
		return this.xsr.getNamespacePrefix(index);
	}

	public String getNamespaceURI()	{
		return this.xsr.getNamespaceURI();
	}

	public String getNamespaceURI(String prefix)	{
		return this.xsr.getNamespaceURI(prefix);
	}
	
	public String getNamespaceURI(int index)	{
		return this.xsr.getNamespaceURI(index);
	}

	public String getPIData()	{
		return this.xsr.getPIData();
	}

	public String getPITarget()	{
		return this.xsr.getPITarget();
	}

	public String getPrefix()	{
		return this.xsr.getPrefix();
	}

	public Object getProperty(String name) throws IllegalArgumentException	{
		return this.xsr.getProperty(name);
	}

	public String getText()	{
		return this.xsr.getText();
	}

	public char[] getTextCharacters()	{
		return this.xsr.getTextCharacters();
	}

	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException	{
		return this.xsr.getTextCharacters(sourceStart, target, targetStart, length);
	}

	public int getTextLength()	{
		return this.xsr.getTextLength();
	}

	public int getTextStart()	{
		return this.xsr.getTextStart();
	}

	public String getVersion()	{
		return this.xsr.getVersion();
	}

	public boolean hasName()	{
		return this.xsr.hasName();
	}

	public boolean hasNext() throws XMLStreamException	{
		return this.xsr.hasNext();
	}

	public boolean hasText()	{
		return this.xsr.hasText();
	}

	public boolean isAttributeSpecified(int index)	{
		return this.xsr.isAttributeSpecified(index);
	}

	public boolean isCharacters()	{
		return this.xsr.isCharacters();
	}

	public boolean isEndElement()	{
		return this.xsr.isEndElement();
	}

	public boolean isStandalone()	{
		return this.xsr.isStandalone();
	}

	public boolean isStartElement()	{
		return this.xsr.isStartElement();
	}

	public boolean isWhiteSpace()	{
		return this.xsr.isWhiteSpace();
	}

	/**
	 * Advances the wrapped reader itself; every accessor above then reports the new current event
	 * of that same reader.
	 */
	public int next() throws XMLStreamException	{
		return this.xsr.next();
	}

	public int nextTag() throws XMLStreamException	{
		return this.xsr.nextTag();
	}

	public void require(int type, String namespaceURI, String localName) throws XMLStreamException	{
		this.xsr.require(type, namespaceURI, localName);
	}

	public boolean standaloneSet()	{
		return this.xsr.standaloneSet();
	}


	/**
	 * Protected so subclasses can swap the reader mid-stream; each forwarded call reads the field
	 * at call time, so a swap takes effect on the next call.
	 */
	protected XMLStreamReader xsr;

}
