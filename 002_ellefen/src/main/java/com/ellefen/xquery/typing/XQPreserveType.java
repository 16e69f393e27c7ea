/*
 * Describes an element type that keeps a content type and an attribute type beside its element
 * declaration, plus a flag marking recursive definitions. When assertions run, the state check
 * requires the content to pass a non-attribute test and the attributes to pass an attribute test.
 * Equality and XPath-location comparison both look at content, attributes and the tree node.
 * debugLogContent prints a nested type as an indented tree: it recurses into preserve content and
 * into the members of unions and other type operations.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.ElementDeclaration;
import com.ellefen.xquery.util.XQueryException;

import java.io.PrintStream;
import java.util.Iterator;

public class XQPreserveType extends XQElemuteType
  {
    /**
     * Type of the child content; may be null, and when set it must pass the non-attribute check.
     */
    private XQType content_;

    /**
     * Type of the attributes; may be null, and when set it must pass the attribute check.
     */
    private XQType attributes_;

   private boolean recursiveDef_;

    // prints the indentation directly to the stream and returns an empty string
    private static String printSpace(PrintStream out, int depth)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < depth; i++)
        {
            out.print(" ");
        }
        return sb.toString();
    }

    protected static boolean debugStateCheck(final XQPreserveType pt)
    {
       XQType.BooleanFunction threatsAsContent =   new XQType.BooleanFunction() 
             {
               public boolean f(XQType type)
               {
                    return !type.isAttribute();
               }             
             };
 
       XQType.BooleanFunction threatsAsAttribute = new XQType.BooleanFunction() 
             {
               public boolean f(XQType type)
               {
                    return type.isAttribute();
               }             
             };
       // Each set part is walked with forEachR using its predicate; a null part is accepted
       // without a check.
       if ((pt.content_ != null) && !pt.content_.forEachR(threatsAsContent)) 
         return false; 
       if ((pt.attributes_ != null) && !pt.attributes_.forEachR(threatsAsAttribute)) 
         return false; 
     return true;
    }

    public boolean equalsIgnoreOccurrence(XQType type, boolean strict)
    {
        if (type == this)
        {
            return true;
        }
        if (!type.getClass().equals(this.getClass()))
        {
            return false;
        }
        // Non-strict comparison accepts any two non-null contents without comparing them, while
        // attributes are compared with equals in both modes; strict mode also compares content and
        // requires the identical tree node.
        return super.equalsIgnoreOccurrence(type, strict)
                && (((XQPreserveType) type).content_ == content_
                        || (((XQPreserveType) type).content_ != null
                                && content_ != null 
                                && (!strict || ((XQPreserveType) type).content_.equals(content_))))
                && (((XQPreserveType) type).attributes_ == attributes_
                        || (((XQPreserveType) type).attributes_ != null
                                && attributes_ != null && ((XQPreserveType) type).attributes_
                                .equals(attributes_)))
                 && (!strict|| ((XQSingleType)type).getTreeNode () == this.getTreeNode ());
    }

    public boolean equalsXPathLocation(XQType type)
    { 
       if(super.equalsXPathLocation(type))
       {
          // Reached only after the parent location check passes; a non-preserve type then counts
          // as equal, while a preserve type must also have equal content, equal attributes and the
          // same tree node.
          if(type instanceof XQPreserveType)
            return (((XQPreserveType) type).content_ == content_
                    || (((XQPreserveType) type).content_ != null
                            && content_ != null 
                            && ((XQPreserveType) type).content_.equals(content_)))
                   && (((XQPreserveType) type).attributes_ == attributes_
                            || (((XQPreserveType) type).attributes_ != null
                                   && attributes_ != null 
                                   && ((XQPreserveType) type).attributes_.equals(attributes_)))
                   && ((XQSingleType) type).getTreeNode() == this.getTreeNode();
          return true;
       }
       return false;
    }
   

    public boolean isPreserve()
    {
      return true;
    }
    
    public XQType getAttributes()
    {
        return attributes_;
    }

    public XQType getContentSequence()
    {
        return content_;
    }

    public static void debugLogContent(final PrintStream out, XQType type)
    {
        class Helper extends XQType.UnaryFunctor
        {
            int depth = 0;

           public XQType f(XQType type) throws XQueryException
              {
                // A preserve type prints at the current indent, then a | and a + connector one
                // level deeper, then its content at that deeper level.
                if (type instanceof XQPreserveType) 
                  {
                   out.print(printSpace(out, 4 * depth));
                   out.print(type.toString());
                   // Depth counts only nested preserve types, at four spaces each, so content two
                   // preserve levels down starts 8 spaces in; union and sequence members keep the
                   // current depth.
                   depth++;

                   out.print("\r\n");                   
                   out.print(printSpace(out, 4 * depth));
                   out.print("|\r\n");                  
                   out.print(printSpace(out, 4 * depth));
                   out.print("+\r\n");                  

                   f(((XQPreserveType)type).getContentSequence());
                                      
                   out.print("\r\n");
                   depth--;
                  }
                else if (type instanceof XQTypeOperation) 
                  {
                   Iterator iterator = ((XQTypeOperation)type).getIterator();
                   String delimiter;
                   // Union members are separated by |, and any other type operation uses a comma,
                   // as for a sequence.
                   if (type instanceof XQTypeUnion) delimiter = " | ";
                   else delimiter = " , ";
                   out.print("(\r\n");
                   for (; iterator.hasNext(); ) 
                      {
                       f((XQType)iterator.next());
                       if (iterator.hasNext())
                         {
                          out.print("\r\n");
                          out.print(delimiter);
                          out.print("\r\n");
                         }
                      }
                   out.print("\r\n)\r\n");
                  } 
               else 
                  {
                   out.print(printSpace(out, 4 * depth));
                   out.print(type.toString());
                   out.print("\r\n");                   
                  }
                return null;
              }
         };

        try
        {
            new Helper().f(type);
        }
        catch (XQueryException e)
        {
            // No code inside f throws a checked exception, so this catch only satisfies the
            // declared signature; reaching it fails the assertion.
            assert false;
        }
    }

    protected boolean isRecursiveDef()
    {
      return recursiveDef_;
    }

    protected void setRecursiveDef(final boolean v)
    {
      recursiveDef_ = v;
    }

    protected boolean debugStateCheck() 
      {
        return super.debugStateCheck() && 
               debugStateCheck(this);
      }  

    /**
     * Descends through forEachR into the content of each nested preserve type and does nothing
     * else; any XQueryException is swallowed, and the method returns true whatever the walk meets.
     */
    protected static boolean debugCheckContent(XQType ct)
      {
        class Helper extends XQType.UnaryFunctor {
          public XQType f(XQType type) throws XQueryException
           {
            if (type instanceof XQPreserveType
                && ((XQPreserveType)type).getContentSequence() != null)
              ((XQPreserveType)type).getContentSequence().forEachR(this);
            return null;
           }
         };
        try {
          ct.forEachR(new Helper());  
        }
        catch (XQueryException e) {};
        return true;
      }

   XQPreserveType(ElementDeclaration elemDefinition, XQType content, XQType attrs)
    {
        super(elemDefinition);
        // Both parts are stored by reference as given, and the assertion then checks the split
        // between attributes and content.
        attributes_ = attrs;
        content_ = content;
        assert debugStateCheck(this);
    }

  }
