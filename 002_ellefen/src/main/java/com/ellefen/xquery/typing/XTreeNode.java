/*
 * A node of an XTree: it holds an XQNodeType, its parent, an ordered child list, and multiplier
 * and model-group codes set by other code. The constructor links the node both ways, registering
 * it on its type and appending it to the parent's children. Child order is therefore creation
 * order, and the sibling queries rely on it.
 */
package com.ellefen.xquery.typing;

import java.util.ArrayList;

public
class XTreeNode {
  private XTree tree_;
  private XTreeNode parent_;
  private ArrayList children_ = new ArrayList();
  private XQNodeType type_;
  private int multiplier_;
  private int childMultiplier_;
  /**
   * Model group code: 0 sequence, 1 choice, 2 all; the default 0 reads as sequence.
   */
  private int modelGroup_ = 0;

  public XTreeNode(XTree xt,XTreeNode par,XQNodeType ty) {
    assert ty != null;
    // A document-typed node may only be a root.
    assert !ty.isDocument() || par == null;

    tree_ = xt;
    type_ = ty;
    type_.setTreeNode(this);
    parent_ = par;

    if (parent_ != null)
      par.children_.add(this);
  }

  public ArrayList getChildren() {
    return children_;
  }

  /**
   * Returns this node followed by every later sibling, in child order; a root yields an empty
   * list. Example: with children A, B, C, calling it on B gives [B, C].
   */
  public ArrayList getFollowingSiblings() {
    ArrayList aa = new ArrayList();

    if (parent_ != null) {
      boolean flag = false;

      for(int ii = 0;ii < parent_.children_.size();ii++) {
        XTreeNode obj = (XTreeNode)parent_.children_.get(ii);
        
        if (flag)
          aa.add(obj);
        
        if (obj == this) {
          flag = true;
          aa.add(obj);
        }
      }
    }
    
    return aa;
  }

  public int getNodeKind() {
    return type_.getNodeKind();
  }

  public XTreeNode getParent() {
    return parent_;
  }

  /**
   * Returns every earlier sibling followed by this node, in child order, so with children A, B, C,
   * calling it on B gives [A, B]; a root yields an empty list.
   */
  public ArrayList getPrecedingSiblings() {
    ArrayList v = new ArrayList();

    if (parent_ != null) {
      for(int ii = 0;ii < parent_.children_.size();ii++) {
        XTreeNode obj = (XTreeNode)parent_.children_.get(ii);
        v.add(obj);

        if (obj == this) {
          break;
        }
      }
    }

    return v;
  }

  public XTree getTree() {
    return tree_;
  }

  public XQNodeType getXQType() {
    return type_;
  }

  /**
   * Shows the type, the multiplier as Quantifier renders it and the model group name; a code other
   * than 0, 1 or 2 leaves nothing after the space.
   */
  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append(type_.toString() + Quantifier.toString(multiplier_));

    str.append(" ");

    switch(modelGroup_) {
    case 2:
      str.append("ALL");
      break;
    case 0:
      str.append("SEQUENCE");
      break;
    case 1:
      str.append("CHOICE");
      break;
    }

    return str.toString();
  }

  public int getMultiplier() {
    return multiplier_;
  }

  public void setMultiplier(int mult) {
    // Values pass Quantifier.debugCheck before they are stored.
    Quantifier.debugCheck(mult);
    multiplier_ = mult;
  }

  public int getChildMultiplier() {
    return childMultiplier_;
  }

  public void setChildMultiplier(int mult) {
    Quantifier.debugCheck(mult);
    childMultiplier_ = mult;
  }

  public int getModelGroup() {
    return modelGroup_;
  }

  public void setModelGroup(int mgCode) {
    modelGroup_ = mgCode;
  }

}
