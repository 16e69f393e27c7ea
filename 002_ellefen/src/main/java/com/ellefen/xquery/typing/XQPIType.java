/*
 * Narrows the node type to processing instructions that may carry a target name. Equality adds a
 * target comparison that tolerates nulls to the node-level checks. Matching hands target
 * comparison to the tree walker's name matcher. The sequence-type object and the string form both
 * include the target when one is set.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.SequenceType;

public class
XQPIType extends XQNodeType
  { 
   private String piTarget_;
   
   XQPIType() 
     {
      super(4); 
     }

   XQPIType(String target) 
     {
      super(4);
      piTarget_ = target;
     }


   public boolean isPI()
     {
      return true;
     }

   public String getTarget()
     {
      return piTarget_;
     }

   public boolean equalsIgnoreOccurrence(XQType type, boolean strict)
     {
      if (type == this) return true;
      if (!type.getClass().equals(this.getClass())) return false;
      // Targets count as equal when both are null, or when both are set and equal strings; a null
      // target never equals a set one.
      return super.equalsIgnoreOccurrence(type, strict) && 
             (((XQPIType)type).piTarget_ == piTarget_ ||
            (((XQPIType)type).piTarget_ != null &&
              piTarget_ != null &&
              ((XQPIType)type).piTarget_.equals(piTarget_)));
     } 
 
   public boolean typeMatch2(XQType type)
     {
      assert !type.isSequence();
      return type.forSomeInUnion(new XQType.BooleanFunction() {
                                   public boolean f(XQType xqtype) 
                                      {
                                       if (xqtype instanceof XQPIType) 
                                         return XTreeWalker.matchName(piTarget_, ((XQPIType)xqtype).piTarget_, true);
                                       return false;
                                      }
                                 });
     }
    public SequenceType toSequenceType()
    {
      // The test is built from the target as stored, so a null target passes null to the test.
      PITest test = new PITest (this.getTarget ());
      int occurence = Quantifier.toSequenceTypeConstants(this.getOccurrence());
      return new SequenceType(occurence, test);
     }

   public String toString()
     {
      StringBuffer sb = new StringBuffer();
      sb.append("processing-instruction(");
      // A null target prints as empty parentheses, processing-instruction(), followed by the
      // occurrence.
      if (piTarget_ != null) 
        sb.append(piTarget_);
      sb.append(")");
      sb.append(Quantifier.toString(this.getOccurrence()));
      return sb.toString();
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
   static Class cachedXQPITypeClass;
  }
