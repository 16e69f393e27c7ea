package com.ellefen.xquery.vstax;

import javax.xml.stream.XMLStreamException;

/**
 * Single CHARACTERS event holding a fixed string.
 */
public class Text extends FixedEvent	{
	
	
	/**
	 * Constructor
	 * @param context static context information 
	 * @param text text content
	 */ 
	public Text(final DocumentContext context, String text)	{
		super(context, CHARACTERS);
		this.text = text;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getText()
	 */
	public String getText()	{
		return this.text;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters()
	 */
	public char[] getTextCharacters()	{
		// Builds a new array on each call, so changes to it do not affect the stored text.
		return this.text.toCharArray();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters(int, char[], int, int)
	 */
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException	{
		// The copy-into-buffer form is unsupported; use getText or getTextCharacters.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextLength()
	 */
	public int getTextLength()	{
		return this.text.length();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextStart()
	 */
	public int getTextStart()	{
		// getTextCharacters returns exactly the text, so its content starts at 0.
		return 0;
	}

	
	private final String text;
}
