/*
 * Shared base for XQType subclasses such as XQSchemaType: it keeps an optional XTreeNode and an
 * explicitly set root node type, and adds equality, location comparison and printing on top of
 * XQType. Union and sequence building are handed back to the other type with the operands swapped,
 * so the combining logic runs on the other side.
 */
package com.ellefen.xquery.typing;

public abstract class XQSingleType extends XQType
{
    public boolean equalsIgnoreOccurrence(XQType otherType, BinaryBooleanFunction trueIfEqual)
    {
        // The comparison function runs only when the other type is also a single type; any other
        // kind compares unequal.
        if ( otherType instanceof XQSingleType ) { return trueIfEqual.f( this, otherType); }
        else
        {
            return false;
        }
    }

    public boolean equalsIgnoreOccurrence(XQType otherType, boolean ignoreRowType)
    {
        // The same object is always equal; otherwise the exact runtime classes must match before
        // the XQType comparison runs.
        if (otherType == this)
            return true;
        if (!otherType.getClass().equals(getClass()))
            return false;

        return super.equalsIgnoreOccurrence(otherType, ignoreRowType);
    }

    public boolean equalsXPathLocation(XQType otherType)
    {
        if (otherType instanceof  XQSingleType) {
            // Equal only when neither side has a tree node; two types that both carry tree nodes
            // never compare equal here, even with the same node.
            return (getTreeNode() == null && ((XQSingleType)otherType).getTreeNode() == null);
        }
        return false;
    }

    public XQNodeType getRootType()
    {
        // An explicitly set root type wins; failing that, the root is read from the tree that owns
        // the tree node, and null means neither is available.
        if (rootType_ != null)
            return rootType_;
        else if (treeNode_ != null) {
            XTreeNode root = treeNode_.getTree().getRoot();
            if (root != null) {
                return root.getXQType();
            }
        }
        return null;
    }

    public XTreeNode getTreeNode() { return treeNode_; }

    public String toString()
    {
        String result = getSequenceType();

        assert result != null;
        return result;
    }

    //
    // Implementation
    //
    
    protected XQSingleType() {
        assert debugStateCheck( this );
    }

    protected static boolean debugStateCheck( XQSingleType singleType )
    {
        return true;
    }

    protected boolean debugStateCheck() { return super.debugStateCheck() && debugStateCheck( this ); }

    /**
     * Returns this so the call can be chained after construction.
     */
    protected XQSingleType setRootType(XQNodeType rootType)
    {
        rootType_ = rootType;
        return this;
    }

    protected void setTreeNode(XTreeNode treeNode)
    {
        // The assert allows the tree node to change only while the type is still writable.
        assert XQType.debugWritableCheck(this);
        treeNode_ = treeNode;
    }

    protected XQType union( XQType otherType )
    {
        // Double dispatch: the other type does the work with this as its argument; in sequence
        // below, precedes is inverted because the operands swap places.
        return otherType.union( this );
    }
    
    protected XQType sequence( XQType otherType, boolean precedes )
    {
        return otherType.sequence( this, !precedes );
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////

    private XTreeNode    treeNode_;
    private XQNodeType   rootType_;
}
