/*
 * Holds a tree of XTreeNode objects with a root node made for this tree. The root uses a document
 * node type by default, or the given non-null node type, and toString returns the root node's
 * text.
 */
package com.ellefen.xquery.typing;

public class XTree
{ 
	private XTreeNode root_;

public XTree() 
{
	root_ = new XTreeNode(this, null, XQType.createDocument());
}

public XTree(XQNodeType root)
{
	assert root != null;
	root_ = new XTreeNode(this, null, root);
}

public XTreeNode getRoot() { return root_; } 

public String toString() 
{ 
	StringBuffer b = new StringBuffer();  
	b.append(root_.toString());
	return b.toString();
}
}
