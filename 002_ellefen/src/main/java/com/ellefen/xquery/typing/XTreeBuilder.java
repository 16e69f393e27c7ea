/*
 * Builds an XTree whose nodes mirror the elements, attributes and text that a schema declaration
 * allows, starting from a root node for the given type. The visit overloads recurse into each
 * other. A declaration adds a node under the current position, descends into its schema type, then
 * restores the position. Complex types expand their content particle and then their attribute
 * uses, particles recurse into declarations or nested groups or add wildcard nodes, and simple
 * types add a text node. position_ is the cursor every visit reads, so callers must set it before
 * visiting.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaAttributeDeclaration;
import com.ellefen.xml.schema.SchemaElementDeclaration;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaDeclaration;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxonica.schema.AllModelGroup;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.AttributeUse;
import com.ellefen.xquery.saxonica.schema.ChoiceModelGroup;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ModelGroup;
import com.ellefen.xquery.saxonica.schema.Particle;
import com.ellefen.xquery.saxonica.schema.SequenceModelGroup;
import com.ellefen.xquery.saxonica.schema.Term;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.Wildcard;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class XTreeBuilder {
  private XTree tree_;
  private XTreeNode position_;
  /**
   * Complex types being expanded on the current descent path; a type already in the set is not
   * expanded again, which stops recursive content models from looping. Entries are removed on the
   * way back up, so the same type still expands in sibling branches.
   */
  private Set knownTypes_ = new HashSet();
  public static final boolean debug = false;

  public XTreeBuilder(XQNodeType type) {
    tree_ = new XTree(type);
    position_ = tree_.getRoot();
  }

  /**
   * Creates a node under par and moves the cursor onto it, so later visits add children beneath
   * the new node.
   */
  public XTreeNode createTreeNode(XTreeNode par,XQNodeType type) {
    position_ = new XTreeNode(tree_,par,type);
    return position_;
  }

  public XTree getTree() {
    return tree_;
  }

  public XTreeNode getPosition() {
    return position_;
  }

  public void setPosition(XTreeNode pos) {
    position_ = pos;
  }

  /**
   * Expands the schema type behind an element type under the current position without adding a
   * node for the element itself; the cursor must already sit on that element's node.
   */
  public void visitChildren(XQNodeType type) {
    assert type.isElement();
    com.ellefen.xml.schema.Declaration dcl = ((XQElemuteType)type).getDeclaration();
    SchemaType typ = dcl.getSchemaType();

    if (typ.isComplexType())
      visit((ComplexType)typ);
    else
      visit((SimpleType)typ);
  }

  public void visit(SchemaDeclaration dcl) {
    XQElemuteType ntype;

    if (dcl instanceof ElementDecl)      
      ntype = XQType.createElement(new SchemaElementDeclaration((ElementDecl)dcl));
    else
      ntype =  XQType.createAttribute(new SchemaAttributeDeclaration((AttributeDecl)dcl));

    // Emulate mode applies only when the TypeVisitor flag is set and the declared type is an XML
    // column type; the node then gets a column type with the same QName instead of the
    // schema-derived one.
    boolean emulateMode = TypeVisitor.barbaraFlag && ntype.getSchemaType().isXmlColumnType();

    if (emulateMode) {
      ntype = XQType.createXmlColumn(ntype.getQName());

      // The untyped root type of the XML column type is the type itself.
      ((XQXMLColType)ntype).setUntypedRootType(ntype);
    }

    // Occurrence comes from the enclosing element's type and this declaration; when the cursor is
    // unset or sits on a non-element node it stays 0.
    int occ = 0;

    if (position_ != null) {
      XQNodeType nt = position_.getXQType();

      if (nt instanceof XQElemuteType)
        occ = XQType.quantifier(((XQElemuteType)nt).getType(),dcl);
    }

    if (ntype.getOccurrence() != occ)
      ntype.setOccurrence(occ);
      
    // The cursor is saved and moved onto the new node so nested visits attach beneath it, then
    // restored so the next sibling declaration attaches to the same parent.
    XTreeNode oldPos = position_;
    position_ = new XTreeNode(tree_,position_,ntype);

    SchemaType stype = dcl.getType();

    if (stype.isComplexType()) {
      // When we have an emulated mode XMLColumn element we don't want to map the fields and children at all. 
      if (!emulateMode) {
        visit((ComplexType)stype);
      }
    }
    else
      visit((SimpleType)stype);

    position_ = oldPos;
  }

  public void visit(ComplexType ctype) {
    // Simple-content complex types reduce to their simple content type; complex types that are not
    // UserComplexType add nothing.
    if (ctype.isSimpleContent())
      visit(ctype.getSimpleContentType());
    else if (ctype instanceof UserComplexType) {
      if (!knownTypes_.contains(ctype)) {
        knownTypes_.add(ctype);

        try {
          // A null particle means there is no element content, so only attributes are added.
          Particle part = ((UserComplexType)ctype).makeExtendedParticle(null);

          if (part != null)
            visit(part);
        }
        catch(SchemaException se) {
          // can't happen
          assert false;
        }

        // Attribute uses are visited after the content particle, so attribute nodes follow element
        // children in the parent's child list.
        Iterator attrs = ((UserComplexType)ctype).getAttributeGroup().getAttributeUses();

        while(attrs.hasNext()) {
          AttributeUse au = (AttributeUse)attrs.next();
          visit(au.getAttributeDeclaration());
        }
      
        knownTypes_.remove(ctype);
      }
    }
  }

  /**
   * Particles add no node of their own: element terms become declaration nodes under the current
   * position, and model groups flatten their particles into that same parent.
   */
  public void visit(Particle p) {
    Term term = p.getTerm();

    if (term instanceof ElementDecl)
      visit((ElementDecl)term);
    else if (term instanceof ModelGroup) {
      // model group codes: 0 = sequence, 1 = choice, 2 = all
      if (term instanceof AllModelGroup)
        position_.setModelGroup(2);
      else if (term instanceof ChoiceModelGroup)
        position_.setModelGroup(1);
      else if (term instanceof SequenceModelGroup)
        position_.setModelGroup(0);
      else
        assert false;

      Iterator parts = ((ModelGroup)term).iterateParticles();
      
      while(parts.hasNext())
        visit((Particle)parts.next());
    }
    else if (term instanceof Wildcard) {
      // A wildcard becomes an untyped element node with zero-or-more occurrence, attached under
      // the current position without moving the cursor.
      XQNodeType nt = XQType.createElement();
      nt.setOccurrence(Quantifier.ZERO_OR_MORE);
      XTreeNode xti = new XTreeNode(tree_,position_,nt);
    }
    else
      assert false;
  }

  public void visit(SimpleType styp) {
    // Only element nodes get a text child; under an attribute node the simple type adds nothing.
    if (position_.getXQType().isElement()) {
      XQNodeType nt = XQType.createText();
      nt.setOccurrence(Quantifier.ZERO_OR_ONE);
      XTreeNode xti = new XTreeNode(tree_,position_,nt);
    }
  }
}
