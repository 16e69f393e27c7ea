package com.ellefen.xquery.vstax;

/**
 * Implementation of <tt>END_ELEMENT</tt> event
 *
 */
public class EndElement extends StartElement	{
	
	/**
	 * Constructor based on the corresponding <tt>START_ELEMENT</tt>
	 * @param startElement <tt>START_ELEMENT</tt> event for which we
	 *        are generating the ending event
	 */
	public EndElement(final StartElement startElement) {
		// Reuses the start element's context, name, namespaces and attributes; only the event type
		// differs.
		super(startElement, END_ELEMENT);
	}
	
}
