package com.ellefen.xquery.extractor.algebra.nodes;

/**
 * This class represents literals.
 * 
 * <p>
 * A literal is an expression containing no attribute
 * reference and corresponding to a simple constant value.  
 * The class hierarchy is:<br>
 * Expression > Literal > LitGeneric
 * </p>
 *
 * @see com.ellefen.xquery.extractor.algebra.AlgebraVisitor
 *
 */
public abstract class Literal extends Expression
{

}
