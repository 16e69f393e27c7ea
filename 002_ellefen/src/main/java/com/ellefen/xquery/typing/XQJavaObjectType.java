/*
 * Represents an XQuery type whose values are Java objects, tagged with a Java class on top of the
 * schema's javaObject type. The default constructor sets the class to java.lang.Object, loaded
 * once and kept in a static cache. The other constructor and setJavaClass replace that class.
 * Equality needs the same runtime class and equal Java classes, while matching ignores the Java
 * class entirely.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xml.schema.BuiltInType;

public class XQJavaObjectType extends XQSchemaType 
  {
   private Class class_;
   
   protected XQJavaObjectType() 
     {
      super(SchemaManager.javaObjectType);
      // Only the first instance loads java.lang.Object; later instances reuse the cached Class
      // object.
      class_ = cachedObjectClass == null
               ? (cachedObjectClass = loadClass("java.lang.Object"))
               : cachedObjectClass;
      assert debugStateCheck(this);
     }

   protected XQJavaObjectType(Class javaClass)
     {
      // Runs the default constructor first so the schema type is set, then overwrites the default
      // Object class.
      this();
	  class_ = javaClass;
      assert debugStateCheck(this);
     }

   public boolean isJavaObject() 
     {
      return true;
     }

   public boolean equalsIgnoreOccurrence(XQType type, boolean strict)
     {
      // Requires exactly the same runtime class, so a subclass instance never equals this one even
      // when both wrap the same Java class.
      if (!type.getClass().equals(this.getClass())) return false;
      return super.equalsIgnoreOccurrence(type, strict) &&
             ((XQJavaObjectType)type).class_.equals(class_);
     }

   public String getSequenceType()
     {
      return null;
     }

   public String toString()
     {
      boolean dfl = false;
      // debugFlag() is only consulted when assertions are enabled
      assert (dfl = debugFlag()) == dfl;
      StringBuffer sb = new StringBuffer();
      sb.append("ellefen:javaObject");
      // The class name is shown only when assertions are enabled and `debugFlag()` returned true.
      // Otherwise the output is just `ellefen:javaObject` plus the occurrence.
      if (dfl) {
        sb.append("(");
        sb.append(class_.getName());
        sb.append(")");
      } 
      sb.append(Quantifier.toString(this.getOccurrence()));
      return sb.toString();
     }

   public String debugToString()
     {
      StringBuffer sb = new StringBuffer();
      sb.append("ellefen:javaObject");
      sb.append("(");
      sb.append(class_.getName());
      sb.append(")");
      sb.append(Quantifier.toString(this.getOccurrence()));
      return sb.toString();
     }

   public Class getJavaClass() 
     {
      return class_;
     }
   
   public void setJavaClass(Class c)
     {
      class_ = c;
      assert debugStateCheck();
     }

   public int getBaseBuiltInTypeId()
     {
      return BuiltInType.XS_ANYTYPE;
     }

   public int getBuiltInAtomicTypeId()
     {
      return BuiltInType.XS_ANYTYPE;
     }

   public boolean typeMatch2(XQType type)
     {
      // Any Java object type matches whatever its Java class, so a String-tagged type matches an
      // Object-tagged one; otherwise only the generic item type matches.
      if (type instanceof XQJavaObjectType)
        return true;
      return type.equalsIgnoreOccurrence(XQType.item);
     }

   protected static boolean debugStateCheck(XQJavaObjectType node)
     {
      return node.class_ != null;
     } 

   protected boolean debugStateCheck()
     {
      return super.debugStateCheck() &&
             debugStateCheck(this);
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

   static Class cachedXQJavaObjectTypeClass;

   static Class cachedObjectClass;
  }
