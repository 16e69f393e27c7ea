package com.ellefen.xquery.extractor.algebra;

/**
 * Generates unique relation and column alias names.
 */
public class GenerationContext {
	private int freeRelationNumber = 1;
	private int freeColumnNumber = 1;

	/**
	 * Construct a unique relation name starting from <code>RAREL1</code>
	 * @return The unique alias name of the relation
	 */
	public String getRelationName() {
		// Post-increment: the first call gives RAREL1, the next RAREL2. Relation and column
		// numbers are counted independently.
		return new StringBuffer("RAREL").append(this.freeRelationNumber++).toString();
	}

	/**
	 * Construct a unique column alias name starting from <code>RACOL1</code>
	 * @return The unique column alias name
	 */
	public String getColumnAliasName() {
		return new StringBuffer("RACOL").append(this.freeColumnNumber++).toString();
	}
	
}
