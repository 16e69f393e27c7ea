package com.ellefen.xquery.typing;

/**
 * An abstract class used for sharing static constants which are used
 * by several other classes in this package.
 * This class should never be instantiated.
 */

abstract class Constants {
  // Private constructor to prevent instantiation.
  private Constants() {
      // Runs only if code inside this class calls the constructor, and then fails only when
      // assertions are enabled.
      assert false;
  }

  // General Constants
  public static final String INTERNAL_ERROR = 
      "Internal Error please contact Acme Software Support.";
  public static final String LBRACKET = "(";
  public static final String RBRACKET = ")";
  public static final String WILDCARD = "*";

  // String Types
  public static final String ST_ITEM = "item()";
  public static final String ST_NODE = "node()";
  public static final String ST_COMMENT = "comment()";
  public static final String ST_TEXT = "text()";
  /**
   * These four end in an open parenthesis, so whatever follows needs RBRACKET appended to form a
   * complete type string; for example ST_ELEMENT plus "a" plus RBRACKET gives element(a).
   */
  public static final String ST_DOCUMENT = "document-node(";
  public static final String ST_PI = "processing-instruction(";
  public static final String ST_ATTRIBUTE = "attribute(";
  public static final String ST_ELEMENT = "element(";
  public static final String ST_SEPARATOR = ", ";
  public static final String ST_VOID = "empty-sequence()";

  // FormalSemantics
  public static final String FS_CHOICE = " | ";
  /**
   * A bare comma with no space, whereas FS_CHOICE and ST_SEPARATOR include spaces, so text built
   * from them differs in spacing.
   */
  public static final String FS_SEQUENCE = ",";
  public static final String FS_NONE = "none()";

  // Operators
  public static final String OP_PLUS = "+";
  public static final String OP_MINUS = "-";
  /**
   * Value comparison keywords; the symbolic general comparisons start at OP_EQUAL.
   */
  public static final String OP_EQ = "eq";
  public static final String OP_NE = "ne";
  public static final String OP_LT = "lt";
  public static final String OP_LE = "le";
  public static final String OP_GT = "gt";
  public static final String OP_GE = "ge";
  public static final String OP_EQUAL = "=";
  public static final String OP_NOT_EQUAL = "!=";
  public static final String OP_LESS_THAN = "<";
  public static final String OP_LESS_THAN_OR_EQUAL = "<=";
  public static final String OP_GREATER_THAN = ">";
  public static final String OP_GREATER_THAN_OR_EQUAL = ">=";
  public static final String OP_IS = "is";
  public static final String OP_BEFORE = "before";
  public static final String OP_AFTER = "after";
  /**
   * Has the same value as WILDCARD, so the two strings cannot be told apart by content alone.
   */
  public static final String OP_MULTIPLY = "*";
  public static final String OP_DIV = "div";
  public static final String OP_IDIV = "idiv";
  public static final String OP_MOD = "mod";
  /**
   * Unary operators are named in words rather than symbols, so they stay distinct from OP_MINUS
   * and OP_PLUS.
   */
  public static final String OP_UNARY_MINUS = "unary minus";
  public static final String OP_UNARY_PLUS = "unary plus";
  public static final String OP_UNION = "union";
  public static final String OP_INTERSECT = "intersect";
  public static final String OP_EXCEPT = "except";
  public static final String OP_CAST_AS = "cast as";
  public static final String OP_TO = "to";

  // Special Functions
  public static final String FN_DATA = "fn:data()";

  // Format Strings 
  public static final String FMT_CALL_STACK = " [Call stack: {0}]";

  // Pragma tags
  public static final String ELLEFEN_SA_COL = "col";
  /**
   * Tag spellings mix lower case and camel case, such as extVarInstance and keyVal, so text
   * matched against them with String.equals must use the same case.
   */
  public static final String ELLEFEN_SA_XMLCOL = "xmlcol";
  public static final String ELLEFEN_SA_EXTVAR = "extvar";
  public static final String ELLEFEN_SA_EXTVARINSTANCE = "extVarInstance";
  public static final String ELLEFEN_SA_DDO = "ddo";
  public static final String ELLEFEN_SA_KEYVAL = "keyVal";
  public static final String ELLEFEN_SA_SORTGROUP = "sortGroup";
  public static final String ELLEFEN_SA_IFNULL = "ifNull";
  public static final String ELLEFEN_SA_PKNODE = "pknode";
  public static final String ELLEFEN_SA_XMLQUERY = "xmlquery";
  public static final String ELLEFEN_SA_XMLAGG = "xmlagg";
  public static final String ELLEFEN_SA_XMLUNWRAP = "xmlunwrap";
  public static final String ELLEFEN_SA_SCHEMATYPE = "schemaType";
  public static final String ELLEFEN_SQLROW = "sqlrow";
  public static final String ELLEFEN_OBJECT = "javaObject";
  /**
   * ST_ELLEFEN_OBJECT is the prefixed form of ELLEFEN_OBJECT; change both together.
   */
  public static final String ST_ELLEFEN_OBJECT = "ellefen:javaObject";
  public static final String ELLEFEN_JAVA = "ddtekjava";

  // ResourceState
  public static final String XMLCOLUMN_TYPE = "XMLTYPE";
}
