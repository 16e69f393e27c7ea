/*
 * Holds three integer codes for model group kinds; its constructor throws, so it has no instances.
 */
package com.ellefen.xml.schema;

public class ModelGroup {
	
	private ModelGroup() {
		throw new RuntimeException("Intstantiation not allowed.");
	}
	
	public static final int SEQUENCE = 0;
	public static final int CHOICE   = 1;
	public static final int ALL      = 2;

}
