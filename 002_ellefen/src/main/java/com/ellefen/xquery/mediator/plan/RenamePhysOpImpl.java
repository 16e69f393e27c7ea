/*
 * Records an old and a new variable name and otherwise behaves exactly like its child. execute and
 * next delegate directly, sharing the child's context, and tuples pass through unchanged. The
 * names are exposed for visitors through getOldName and getNewName. The public-facing constructor
 * copies the child's quantifier and width, while the protected one lets a subclass supply its own.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.util.XQueryException;

public class RenamePhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp
{
    RenamePhysOpImpl(String oldName, String newName, PhysicalOperator child)
    {
        // The quantifier and variable count are read from the child before child is asserted
        // non-null, so a null child fails here with an exception.
        super(child.getQuantifier(), child.getVariablesSize());

        this.oldName = oldName;
        this.newName = newName;

        assert(child != null);
        this.child = child;
    }

    protected RenamePhysOpImpl(String oldName, String newName,
            PhysicalOperator child, final int quantifier, int varSize)
    {
        super(quantifier, varSize);

        assert(oldName != null);
        this.oldName = oldName;

        assert(newName != null);
        this.newName = newName;

		assert( child != null );
		this.child = child;
	}

    public String getNewName()
    {
        return newName;
    }

    public String getOldName()
    {
        return oldName;
    }

    public PhysicalOperator getChild()
    {
        return child;
    }

    public void accept( ExecutionPlanVisitor visitor ) throws XQueryException
    {
        visitor.visit( this );
    }

    public PhysicalOperatorContext execute( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
            throws XQueryException
    {
        return child.execute( planContext, operatorContext );
    }

    public XTuple next( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
            throws XQueryException
    {
        return child.next( planContext, operatorContext );
    }

    protected final PhysicalOperator child;
    private final String newName;
    private final String oldName;
}
