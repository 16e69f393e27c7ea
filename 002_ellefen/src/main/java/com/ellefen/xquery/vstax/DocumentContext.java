package com.ellefen.xquery.vstax;

import javax.xml.stream.Location;

/**
 * Class for storing static context information, such as the location
 * of the document in the input stream.
 *  
 */
public final class DocumentContext	{
	
	
	/**
	 * Constructor
	 * @param location location of the document in the input stream
	 */
	public DocumentContext(Location location)	{
		// A null location becomes LocationImpl.EmptyLocation, so getLocation never returns null.
		this.location = location != null ? location : LocationImpl.EmptyLocation;
	}

	/**
	 * Retrieve the location of the document in the input stream 
	 * @return location of the document in the input stream
	 */
	public Location getLocation()	{
		return this.location;
	}
	
	
	private final Location location;
}
