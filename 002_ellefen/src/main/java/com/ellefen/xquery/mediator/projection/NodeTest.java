package com.ellefen.xquery.mediator.projection;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.QName;

abstract class NodeTest
{
  static class MatchContext
  {
    /**
     * These contexts are shared static instances. Code that mutates one changes it for every user.
     */
    static final MatchContext AnyDocumentContext = new MatchContext(BITMASK_DOCUMENT);
    static final MatchContext AnyCommentContext = new MatchContext(BITMASK_COMMENT);
    static final MatchContext AnyTextContext = new MatchContext(BITMASK_TEXT);
    static final MatchContext AnyKindContext = new MatchContext(BITMASK_ANY_KIND);

    /**
     * This block runs after the field initializers, whose constructors call reset() and set both
     * names to null. It replaces them with empty strings.
     */
    static
    {
      AnyDocumentContext.namespaceURI = AnyDocumentContext.localPart = "";
      AnyCommentContext.namespaceURI = AnyCommentContext.localPart = "";
      AnyTextContext.namespaceURI = AnyTextContext.localPart = "";
      AnyKindContext.namespaceURI = AnyKindContext.localPart = "";
    }

    final int nodeType;
    boolean filled;
    
    String localPart;
    String namespaceURI;
    
    String target;

    int schemaType;
    
    MatchContext(int nodeType)
    {
      this.nodeType = nodeType;
      reset();
    }
    
    void fill()
    {
      throw new UnsupportedOperationException();
    }
    
    void reset()
    {
      // A base context always counts as filled, because fill() here only throws.
      filled = true;
      localPart = null;
      namespaceURI = null;
      target = null;
      schemaType = NO_SCHEMA_TYPE;
    }
    
    public String toString()
    {
      return "{nodeType=" + nodeTypeToString(nodeType) +
             ",localPart=" + localPart + 
             ",namespaceURI=" + namespaceURI + 
             ",target=" + target + 
             ",schemaType=" + toSchemaTypeString(schemaType) + "}";
    }
  }
  
  public static interface Matcher
  {
    boolean matches(MatchContext context);
  }

  
  public static class MatcherContainer
  {
    public Matcher matcher;
    
    public MatcherContainer(Matcher matcher)
    {
      assert matcher != null;
      this.matcher = matcher;
    }
  }
  
  public static int toSchemaType(QName type)
  {
    // A null type maps to NO_SCHEMA_TYPE.
    if (type == null || type.equals("*"))
    {
      return NO_SCHEMA_TYPE;
    }

    int schemaType = BuiltInType.fromString(type.getLocalPart(), type.getNamespaceURI());

    // Special codes returned by BuiltInType.fromString that map to no schema type.
    if (schemaType == -1 || schemaType == -3 || schemaType == -2)
    {
      schemaType = NO_SCHEMA_TYPE;
    }

    return schemaType;
  }
  
  public static String toSchemaTypeString(int schemaType)
  {
    return schemaType == NO_SCHEMA_TYPE ? "NO_SCHEMA_TYPE" : BuiltInType.asString(schemaType, 
                                                                                  "ellefen-xs", 
                                                                                  "ellefen-xs");
  }
  
  public static String nodeTypeToString(int nodeType)
  {
    switch (nodeType)
    {
    case BITMASK_DOCUMENT:
      return "document-node";
    case BITMASK_ELEMENT:
      return "element";
    case BITMASK_ATTRIBUTE:
      return "attribute";
    case BITMASK_TEXT:
      return "text";
    case BITMASK_PI:
      return "processing-instruction";
    case BITMASK_COMMENT:
      return "comment";
    case BITMASK_ANY_KIND:
      return "node";
    }
    
    // An unknown code fails only when assertions are enabled. Otherwise a placeholder string is
    // returned.
    assert false;
    return "UnknownNodeType";
  }
  
  /**
   * Each kind is a distinct bit, so kinds combine into nodeTypeMask; for example,
   * element|attribute = 2|4 = 6.
   */
  public static final int BITMASK_DOCUMENT = 1;
  
  public static final int BITMASK_ELEMENT = 2;
  
  public static final int BITMASK_ATTRIBUTE = 4;
  
  public static final int BITMASK_TEXT = 8;
  
  public static final int BITMASK_PI = 16;
  
  public static final int BITMASK_COMMENT = 32;
  
  /**
   * 255 sets all eight low bits, so this mask covers every kind bit above.
   */
  public static final int BITMASK_ANY_KIND = 255;
  
  public static final short UNION_MOST_GENERAL = 0;
  
  public static final short UNION_MOST_SPECIFIC = 1;
  
  /**
   * This is the sentinel for "no schema type". toSchemaType also maps -1, -2 and -3 to it.
   */
  public static int NO_SCHEMA_TYPE = Integer.MIN_VALUE;
  
  int nodeTypeMask;
  
  MatcherContainer matcher;
  
  protected NodeTest(int nodeTypeMask, MatcherContainer matcher)
  {
    this.nodeTypeMask = nodeTypeMask; 
    this.matcher = matcher;
  }

  public abstract void reset(); // can be called before being reused

  public abstract void finalize(Tree tree);
 
  public final NodeTest cloneNodeTest()
  {
    return cloneNodeTest(false);
  }
  
  public abstract NodeTest cloneNodeTest(boolean copyMatcher);

  public abstract boolean equals(NodeTest nodeTest);

  public abstract NodeTest union(NodeTest nodeTest, short strategy);

  public abstract boolean isAnyKindTest();

  public abstract boolean isNodeKindTest();
  
  public abstract boolean isDocumentTest();
  
  public abstract boolean isTextTest();
  
  public abstract boolean isAnElementTest();
  
  static final NodeTest[] EMPTY_ARRAY = new NodeTest[0];
}
