package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

// This is the object in a content model that points to a child term
// such as an element declaration, element wildcard, or a model group.
//
// namespaces: xs namespace = http://www.w3.org/2001/XMLSchema
// attributes: id = ID
//             maxOccurs = (nonNegativeInteger | unbounded)
//             minOccurs = nonNegativeInteger
// content: (annotation?, (element | group | choice | sequence | any)?)



abstract public class Particle extends SimpleComponentReference implements SchemaComponent {
	/**
	 * Both defaults are 1, matching the XML Schema defaults when minOccurs or maxOccurs is absent.
	 */
	private int maxOccurs = 1;
	private int minOccurs = 1;
	private boolean vulnerable = false;

	/**
	 * computeParticleCardinality tests the literal -1 rather than this field, so the two must stay
	 * equal.
	 */
	public static int UNBOUNDED = -1;

	/** Get the max occurs value
	 * @return the max occurs */
	final public int getMaxOccurs() { return maxOccurs; }

	/** Get the min occurs value
	 * @return the min occurs */
	final public int getMinOccurs() { return minOccurs; }

	/**
	 * Set the max occurs
	 * @param maxOccurs Either an int or UNBOUNDED
	 */
	public final void setMaxOccurs(int maxOccurs) {
		// The value is stored as given, with no check against minOccurs or for negatives other
		// than UNBOUNDED.
		this.maxOccurs = maxOccurs;
	}

	/**
	 * Set the minimum occurs
	 * @param minOccurs the minimum occurs
	 */
	public final void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}

	/**
	 * Get the term
	 * @return the term
	 */
	abstract public Term getTerm();

	/**
	 * Set vulnerable for UPA suppression
	 * @param vulnerable true if it is vulnerable
	 */
	final public void setVulnerable(boolean vulnerable) {
		this.vulnerable = vulnerable;
	}

	/**
	 * This provides a way to logically extend the vulnerable property
	 * for Particles.
	 */
	public void markVulnerableSubParticles() {
	}

	/** Determine if the particle is vulnerable for UPA suppression
	 * @return true if it is
	 */
	final public boolean isVulnerable() {
		return this.vulnerable;
	}

	/** Compute the particle cardinality
	 * @param minOccurs the min occurs
	 * @param maxOccurs the max occurs... or -1 for unbounded
	 * @return the cardinality
	 */
	public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
		// Only a bounded maxOccurs of 1 or less enters here. So (0,1) gives 0x6000, (1,1) gives
		// 0x4000, and a minOccurs above 1 with maxOccurs 1 also gives 0x4000.
		if ((maxOccurs != -1) && maxOccurs <= 1) {
			if (maxOccurs == 1) {
				if (minOccurs == 0) {
					return 0x6000;
				}
				return 0x4000;
			}

			// Nothing is permitted here.

			return 0;
		}
		// For unbounded or maxOccurs above 1, any minOccurs of 1 or more gives 0xC000. So
		// (1,UNBOUNDED) and (2,5) give 0xC000, while (0,UNBOUNDED) gives 0xE000.
		if (minOccurs >= 1) {
			return 0xC000;
		}
		return 0xE000;
	}

	/**
	 * Gather up all the permitted elements.
	 * @param permittedElements The target hashset to add them to.
	 * @param includeSubstitutes Whether to include substitutes or not
	 * @throws SchemaException 
	 */

	abstract public void gatherAllPermittedElements(IntHashSet permittedElements, boolean includeSubstitutes) throws SchemaException;

	/**
	 * Determine the element particle cardinality
	 * @param elementName the name of the element we are testing
	 * @return the particle cardinality
	 */
	abstract public int getElementParticleCardinality(int elementName);

	/**
	 * Determine is this element is emptiable
	 * @return true if it is
	 * @throws UnresolvedReferenceException 
	 */
	abstract public boolean isEmptiable() throws UnresolvedReferenceException;

	/**
	 * Get the element particle type
	 * @param elementName the element name we are testing
	 * @return the type
	 */
	abstract public SchemaType getElementParticleType(int elementName);

	/**
	 * Fixup (called in 2nd pass)
	 * @param schemaCompiler the compiler if we need to report something on it
	 * @return true if it was a good fixup
	 * @throws UnresolvedReferenceException 
	 * @throws SchemaException 
	 */
	abstract public boolean fixup(SchemaCompiler schemaCompiler) throws SchemaException, UnresolvedReferenceException;

	/**
	 * Validate the schema component (the third pass)
	 * @param schemaCompiler the compiler to report problems on
	 * @return true if the component is valid
	 * @throws SchemaException 
	 */
	abstract public boolean validate(SchemaCompiler schemaCompiler) throws SchemaException;

	/**
	 * This is the fourth pass after the de-pointlessnessation..... 
	 * @param schemaCompiler the compiler in use
	 * @throws SchemaException 
	 */
	abstract public void compile(SchemaCompiler schemaCompiler) throws SchemaException;

	/** Check for pointlessness
	 * @param enclosingGroup the group we are inside
	 * @return true if it is pointless
	 */
	abstract public boolean isPointless(ModelGroup enclosingGroup);

	/** Serialize the particle
	 * @param out the serializer
	 * @throws XPathException
	 */
	abstract public void serializeParticle(SchemaModelSerializer out) throws XPathException;
}
