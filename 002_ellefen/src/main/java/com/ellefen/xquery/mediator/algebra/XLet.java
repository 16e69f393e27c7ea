/*
 * Represents a let binding that assigns a source variable, bound inside the child tree, to a
 * target variable, along with flags that other algebra passes set and read. Its declared variables
 * are just the target, and its external variables are the child's set. calculateQuantifiers
 * derives the target's type from the source variable's type in the child, optionally converted for
 * copying and narrowed by a declared sequence type. A declaration must be attached before
 * quantifiers are computed, and cloneOperator deep-copies the child tree with all flags.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

public class XLet
    extends XUnaryOperator
{
    private String sourceVariable;
    private String targetVariable;
    private XQType xqtypeTargetVariable = null;
    private SequenceType typeDeclaration = null;
    /**
     * Records whether typeDeclaration was set; getTypeDeclaration asserts it.
     */
    private boolean hasTypeDeclaration;
    private boolean isLoopInvariant;
    private boolean isPushAllowed;
    private boolean isScopeSensitive;
    private boolean isCopy;
    private boolean isToRemove;

    XLet(String sourceVariable, String targetVariable, XOperator child)
    {
        super(child);
	assert sourceVariable != null;
	assert targetVariable != null;
        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
        this.typeDeclaration = null;
        this.hasTypeDeclaration = false;
        this.isLoopInvariant = false;
        // Pushing starts allowed; every other flag starts false.
        this.isPushAllowed = true;
        this.isScopeSensitive = false;
        this.isCopy = false;
        this.isToRemove = false;
    }

    public String getSourceVariable()
    {
        return sourceVariable;
    }
    
    public void setSourceVariable(String sourceVariable)
    {
        assert sourceVariable != null;
        this.sourceVariable = sourceVariable;
    }

    public String getTargetVariable()
    {
        return targetVariable;
    }

    public void setTargetVariable(String targetVariable)
    {
        assert targetVariable != null;
        this.targetVariable = targetVariable;
    }

    public int getQuantifierTargetVariable()
    {
        assert this.xqtypeTargetVariable != null;
	int result = this.xqtypeTargetVariable.quantifier();
        assert Quantifier.debugCheck(result);
	return result;
    }
    
    public XQType getXQTypeTargetVariable()
    {
	assert this.xqtypeTargetVariable != null;
	return this.xqtypeTargetVariable;
    }

    public void setTypeDeclaration(SequenceType type)
    {
        assert type != null;
        // A declaration may be set only once, and only before calculateQuantifiers has given the
        // target a type.
        assert this.xqtypeTargetVariable == null;
        assert this.typeDeclaration == null;
        assert ! this.hasTypeDeclaration;
        this.typeDeclaration = type;
        this.hasTypeDeclaration = true;
    }

    public void setCopy(boolean isCopy)
    {
        this.isCopy = isCopy;
    }

    public SequenceType getTypeDeclaration()
    {
        assert this.hasTypeDeclaration;
        assert this.typeDeclaration != null;
        return this.typeDeclaration;
    }

    public boolean hasTypeDeclaration()
    {
        return this.hasTypeDeclaration;
    }
    
    public void setLoopInvariant(boolean value)
    {
        this.isLoopInvariant = value;
    }

    public void setPushAllowed(boolean value)
    {
        this.isPushAllowed = value;
    }

    public void setScopeSensitive(boolean value)
    {
        this.isScopeSensitive = value;
    }

    public void setToRemove(boolean value)
    {
        this.isToRemove = value;
    }

    public boolean isLoopInvariant()
    {
        return this.isLoopInvariant;
    }

    public boolean isPushAllowed()
    {
        return this.isPushAllowed;
    }

    public boolean isScopeSensitive()
    {
        return this.isScopeSensitive;
    }

    public boolean isCopy()
    {
        return this.isCopy;
    }

    public boolean isToRemove()
    {
        return this.isToRemove;
    }

    void calculateVariables()
	throws XQueryException
    {
	calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

public void calculateVariables(RecalculateVariablesFlags flags)
        throws XQueryException
    {
        assert flags != null;
        // A null flags object or one with no flag set fails these asserts.
        assert flags.isSet();
        
        if (flags.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();            
        }
        
        if (flags.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();            
        }
    }
    
    private void calculateAllDeclaredVariables()
    	throws XQueryException
    {
        // LET adds a variable in the set,
        // by consuming the old set.
        if (this.allDeclaredVariables == null) {
            this.allDeclaredVariables = new VarSingleton();
	}
	else {
	    this.allDeclaredVariables.clear();
	}

	// The child's declared variables are not carried over. For example, a child declaring {a}
	// under a let binding b leaves {b}.
	boolean b = this.allDeclaredVariables.add(this.targetVariable);
	assert b;
    }

    private void calculateAllExternalVariables()
    	throws XQueryException
    {
        Set childExternalVariables = this.getChild().getAllExternalVariables();

        assert childExternalVariables != null;
        // The child's external set object is shared, not copied.
        this.allExternalVariables = childExternalVariables;
    }

    void calculateQuantifiers(Algebra algebra)
        throws XQueryException
    {
	// The source variable's type is looked up in the child subtree; a none type there gives the
	// target a none type below.
	XQType xqtypeSourceVar = AlgebraGetXQTypeVariable.getXQTypeVariable(
		this.getChild(), this.getSourceVariable());    

        assert xqtypeSourceVar != null;
        
	if (! xqtypeSourceVar.isNone()) {
	    // The target type starts from a clone, passed through the node-sequence conversion for
	    // transforms when isCopy is set, so setOccurrence below does not act on the source's type
	    // object.
	    this.xqtypeTargetVariable = 
		    isCopy ? 
			    TypeVisitor.fs_item_sequence_to_node_sequence_for_transform(
				    (XQType)xqtypeSourceVar.clone()) : 
				    (XQType)xqtypeSourceVar.clone();
	    
	    if (! this.hasTypeDeclaration) {
		this.xqtypeTargetVariable.setOccurrence(this.getChild().getQuantifier());
	    }
	    else {
		// With a declared type the occurrence is the intersection of the child's quantifier and
		// the declaration's quantifier; without one, the child's quantifier is used directly.
		int quantifier = Quantifier.intersect(this.getChild().getQuantifier(),
			this.typeDeclaration.getXQType().quantifier());
		
		this.xqtypeTargetVariable.setOccurrence(quantifier);
	    }	
	}
	else {
	    this.xqtypeTargetVariable = XQType.createNone();
	    assert this.xqtypeTargetVariable.quantifier() == Quantifier.ONE;
	}
        
        // The quantifier is one of two raw values, chosen by whether the target type is non-empty
        // and the child is not void; the void flag is taken from the child.
        this.quantifier = ! this.xqtypeTargetVariable.isEmpty() && 
		! this.getChild().isVoid ? 0 : 1;	
        this.isVoid = this.getChild().isVoid();
    }
    
    public void accept(AlgebraVisitor v)
	    throws XQueryException
    {
	v.visit(this);
    }

    public int getOperatorKind()
    {
        return XOperator.XLET;
    }

    public String toString()
    {
	return "XLet (" + sourceVariable + "->" + targetVariable + ")";
    }

    public XOperator cloneOperator()
	throws XQueryException
    {
	// Clone the child branch
	XOperator cloneChild = this.getChild().cloneOperator();

	// Clone this operator
	String newSourceVariable = this.sourceVariable;
	// The child subtree is cloned first, so the new let wraps its own copy. The constructor resets
	// every flag, so each is copied back below.
	String newTargetVariable = this.targetVariable;
	XLet clone = new XLet(newSourceVariable, newTargetVariable, cloneChild);
	
	clone.isLoopInvariant = this.isLoopInvariant;
        clone.isPushAllowed = this.isPushAllowed;
        clone.hasTypeDeclaration = this.hasTypeDeclaration;
        if (clone.hasTypeDeclaration) {
            // The type declaration is copied with cloneExpression, and the target type is cloned
            // only if quantifiers were already computed.
            clone.typeDeclaration = (SequenceType) this.typeDeclaration.cloneExpression();
        }
        clone.isScopeSensitive = this.isScopeSensitive;
        clone.isCopy = this.isCopy;
        clone.isToRemove = this.isToRemove;

        if (this.xqtypeTargetVariable != null) {
            clone.xqtypeTargetVariable = (XQType) this.xqtypeTargetVariable.clone();
        }

	// Clone the common properties
	this.cloneCommonProperaties(clone);

	return clone;
    }
}
