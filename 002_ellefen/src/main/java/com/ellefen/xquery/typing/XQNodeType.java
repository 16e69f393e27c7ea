/*
 * Models an XQuery node type identified only by a node-kind code, and serves as the base for more
 * specific node types such as processing instructions. The kind is fixed by the constructor and,
 * when assertions run, must be comment, text, root, processing instruction, attribute or element.
 * Matching and equality both compare kinds, and strict equality also needs the same tree node
 * object. The conversions to a sequence-type string or object handle only some kinds specifically.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.NodeKind;

public class
XQNodeType extends XQSingleType implements Cloneable
  {
   /**
    * Starts at -1, which the state check rejects; the constructor replaces it.
    */
   private int nodeKind_ = -1; 

   public boolean isNode() 
    {
     return true;
    }

   public boolean isText()
    {
     return nodeKind_ == NodeKind.TEXT;
    }

   public boolean isComment()
    {
     return nodeKind_ == NodeKind.COMMENT;
    }

   public int getNodeKind()
    {
     return nodeKind_;
    }

   public String getSequenceType()
     {
      // Only comment, text and processing-instruction kinds have a sequence-type string here.
      // Any other kind trips the assertion and throws.
      switch (this.getNodeKind()) {
        case NodeKind.COMMENT: return "comment()" + Quantifier.toString(this.getOccurrence());
        case NodeKind.TEXT: return "text()" + Quantifier.toString(this.getOccurrence());
        case NodeKind.PI: return "processing-instruction()" + Quantifier.toString(this.getOccurrence());

        default : assert false; throw new RuntimeException("Internal Error please contact DataDirect Technologies SupportLink.");
      }
     }

   public SequenceType toSequenceType()
     {
      KindTest test = null;
      // Only comment and text get a specific test, and every other kind, processing instructions
      // and elements included, becomes the any-node test, so the result can be wider than this
      // type.
      switch (this.getNodeKind()) {
        case NodeKind.COMMENT: test = new CommentTest(); break; 
        case NodeKind.TEXT: test = new TextTest(); break;
        default: test = new AnyKindTest(); break;  
      }
      // The occurrence is translated into the sequence-type constant set before building the
      // result.
      int occurence = Quantifier.toSequenceTypeConstants(this.getOccurrence());
     return new SequenceType(occurence, test);
    }

   public boolean typeMatch2(XQType type) 
    {
     assert !type.isSequence();
     // Succeeds if at least one member reached through the union is a node type with the same
     // kind; a text type therefore matches a union holding a text type, but not an element-kind
     // type.
     return type.forSomeInUnion(new XQType.BooleanFunction() {
       public boolean f(XQType xqtype) 
         {
          if (xqtype instanceof XQNodeType) 
            return nodeKind_ == ((XQNodeType)xqtype).nodeKind_;
          return false;
         }
        });
     }

   public boolean equalsIgnoreOccurrence(XQType type, boolean strict)
     {
      if (type == this) return true;
      if (!type.getClass().equals(this.getClass())) return false;
      // Strict comparison also requires the very same tree node object, compared by reference
      // rather than by equals.
      return super.equalsIgnoreOccurrence(type, strict) && 
	         ((XQNodeType)type).nodeKind_ == nodeKind_ &&
	         (!strict || ((XQNodeType)type).getTreeNode () == this.getTreeNode ());
     }

   protected XQNodeType(int nodeKind) 
     {
      nodeKind_ = nodeKind;
      assert debugStateCheck(this);  
     }

   protected boolean debugStateCheck() 
    {
     return super.debugStateCheck() &&
            this.debugStateCheck(this); 
    }
    
   protected static boolean debugStateCheck(XQNodeType node) 
    {
     return 
     XQSingleType.debugStateCheck(node) &&
       (node.nodeKind_ == NodeKind.COMMENT ||
        node.nodeKind_ == NodeKind.TEXT ||
        node.nodeKind_ == NodeKind.ROOT ||
        node.nodeKind_ == NodeKind.PI ||
		node.nodeKind_ == NodeKind.ATTRIBUTE ||
	    node.nodeKind_ == NodeKind.ELEMENT);     
    }

   static Class loadClass(String className) 
     {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         // Turns the checked lookup failure into an unchecked error and keeps the original
         // exception as its cause.
         NoClassDefFoundError latter = new NoClassDefFoundError();
         latter.initCause(e);
        throw latter;
      }
     }

   static Class cachedXQNodeTypeClass;
  }
