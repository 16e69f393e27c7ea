package com.ellefen.xquery.parser;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.EmptyOrderDecl;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.RevalidationDecl;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

public class Parser {
  /**
   * Shared by all instances; each entry point logs the full source text only when this logger is
   * loggable and the instance's log flag is on.
   */
  private static Logger logger = LogManager.getInstance().comEllefenXquery;
  /**
   * Platform line separator placed between the log heading and the logged source text.
   */
  private static String eol = System.getProperty("line.separator");

  /**
   * Delegates the NCName syntax check to Tokenizer, so callers can use it without creating a
   * Parser.
   */
  public static boolean isValidNCName(CharSequence name) {
    return Tokenizer.isValidNCName(name);
  }

  public static final String XQUERY_VERSION_10 = "1.0"; // XQuery 1.0
  public static final String XQUERY_VERSION_11 = "1.1"; // XQuery 1.1

  /**
   * Public string default; the parser's own version field is an int level, which reset sets to
   * XQuery11AndUp, the level that matches this string.
   */
  public static final String DefaultLanguageVersion = XQUERY_VERSION_11;

  /**
   * Levels are ordered so that tests such as version >= XQuery11AndUp or version < XQuery11AndUp
   * mean "at least 1.1" or "below 1.1"; parseOptionalVersionDecl maps "1.0" to 0 and "1.1" to 1.
   */
  private static final int XQuery10AndUp = 0; // XQuery 1.0 and up
  private static final int XQuery11AndUp = 1; // XQuery 1.1 and up

  /**
   * Policy codes accepted by setXMLSpacePolicy and stored in BoundarySpaceDecl and
   * ConstructionDecl nodes; STRIP is the only value that turns stripBoundarySpace on.
   */
  public static final int PRESERVE = 2000;
  public static final int STRIP = 2001;

  public static final int DefaultBoundarySpacePolicy = STRIP;
  /**
   * Ordering codes kept in orderingMode and copied onto every node by finalizeExpression.
   */
  public static final int ORDERED = 2210;
  public static final int UNORDERED = 2211;
  public static final int DefaultOrderingMode = ORDERED;

  /**
   * Together with the logger's own switch, decides whether the entry points log the source text.
   */
  private boolean log = true;
  /**
   * When false, finalizeExpression skips setting line and column, so nodes keep whatever position
   * their constructors gave them, and code that copies a position from a child node copies those
   * values.
   */
  private boolean annotateWithLineAndColumn = true;
  /**
   * Language level of the current parse; reset sets it back to 1.1 and a version declaration may
   * lower it, which then rejects window clauses, context item declarations and defaults for
   * external variables.
   */
  private int version = XQuery11AndUp;
  /**
   * Module URI attached to every error; the string and main-module entry points set it to null,
   * and parseLibraryModule(String, String) sets it only for the length of its own parse.
   */
  private String locationURI;
  /**
   * Single tokenizer reused by every parse on this instance; reset feeds it the new source and
   * each public entry point clears it in finally. The order of pushBack calls throughout this
   * class assumes the last token pushed back is the next one read.
   */
  private Tokenizer tokenizer = new Tokenizer(3);
  private ExpressionList allPragmas;
  /**
   * Read by parseDirElemConstructor to decide whether whitespace-only text between boundaries is
   * dropped; set by setXMLSpacePolicy, by reset and by a boundary-space declaration.
   */
  private boolean stripBoundarySpace;
  /**
   * Ordering mode stamped on each node as it is finalized; an ordering declaration changes it for
   * the rest of the parse, while ordered { } and unordered { } change it only inside their braces.
   */
  private int orderingMode;

  /**
   * Keyword choices passed to optionalKeyword and requiredKeyword; a match compares the token
   * image with these literals by ==, and the required form lists the whole array in its error
   * message.
   */
  private static final String[] PreserveNoPreserve = {"preserve", "no-preserve"};
  private static final String[] InheritNoInherit = {"inherit", "no-inherit"};
  private static final String[] PreserveStrip = {"preserve", "strip"};
  private static final String[] OrderedUnordered = {"ordered", "unordered"};
  private static final String[] ElementFunction = {"element", "function"};
  private static final String[] ElementFunctionCollation = {"element", "function", "collation"};
  private static final String[] StrictLaxSkip = {"strict", "lax", "skip"};
  private static final String[] TumblingSliding = {"tumbling", "sliding"};
  private static final String[] Orders = {"ascending", "descending"};
  private static final String[] EmptyOrders = {"greatest", "least"};
  private static final String[] Comparisons = {"eq", "ne", "lt", "le", "gt", "ge", "is"};
  private static final String[] Multiplicatives = {"div", "idiv", "mod"};
  private static final String[] IntersectExcepts = {"intersect", "except"};
  private static final String[] ValidationModes = {"lax", "strict"};
  private static final String[] NodeOrNodes = {"node", "nodes"};
  private static final String[] InsertExprTargetChoice = {"as", "after", "before", "into"};
  private static final String[] FirstLast = {"first", "last"};
  private static final String[] NodeOrValue = {"node", "value"};
  
  /**
   * Local names a declared function may not take; only the local part is checked, so a prefixed
   * name such as p:if is refused with P0015 as well.
   */
  private static final Set ReservedFunctionNames = new HashSet(15);

  /**
   * Maps each axis name to the int code handed to AxisStep; an AXIS token whose name is missing
   * here is rejected with P0013.
   */
  private static final Map AxisMapping;

  static {
    ReservedFunctionNames.add("attribute");
    ReservedFunctionNames.add("comment");
    ReservedFunctionNames.add("document-node");
    ReservedFunctionNames.add("element");
    ReservedFunctionNames.add("empty-sequence");
    ReservedFunctionNames.add("if");
    ReservedFunctionNames.add("item");
    ReservedFunctionNames.add("node");
    ReservedFunctionNames.add("processing-instruction");
    ReservedFunctionNames.add("schema-attribute");
    ReservedFunctionNames.add("schema-element");
    ReservedFunctionNames.add("text");
    ReservedFunctionNames.add("typeswitch");
    
    AxisMapping = new HashMap(12);
    AxisMapping.put("child", new Integer(1100));
    AxisMapping.put("descendant", new Integer(1101));
    AxisMapping.put("attribute", new Integer(1102));
    AxisMapping.put("self", new Integer(1103));
    AxisMapping.put("parent", new Integer(1200));
    AxisMapping.put("descendant-or-self", new Integer(1104));
    AxisMapping.put("following", new Integer(1106));
    AxisMapping.put("following-sibling", new Integer(1105));
    AxisMapping.put("ancestor", new Integer(1201));
    AxisMapping.put("ancestor-or-self", new Integer(1204));
    AxisMapping.put("preceding", new Integer(1203));
    AxisMapping.put("preceding-sibling", new Integer(1202));
  }

  ///////////////////////////////////////////////////////////////////////////
  // HELPER METHODS
  ///////////////////////////////////////////////////////////////////////////

  private void reset(String expressionString) throws XQueryException {
    // Per-parse state returns to its defaults on every parse: allPragmas, the ordering mode, the
    // language version and the boundary-space policy. Only prolog declarations change them
    // afterwards, so a policy set through setXMLSpacePolicy before a parse is replaced here.
    allPragmas = null;
    orderingMode = DefaultOrderingMode;
    version = XQuery11AndUp;
    setXMLSpacePolicy(DefaultBoundarySpacePolicy);

    // Null or empty text fails before tokenizing with P0002 at position 0, 0; the stream entry
    // points reach this with null when given a null stream.
    if (expressionString == null || expressionString.length() == 0) {
      throw new ParseException("P0002", locationURI, 0, 0);
    }

    tokenizer.tokenize(locationURI, expressionString);
    Tokenizer.Token tok = tokenizer.nextToken();
    // Text that produces EOF as its very first token is rejected the same way, but positioned at
    // that EOF token.
    if (tok.kind == Tokenizer.EOF) { // end of input
      throw new ParseException("P0002", locationURI, tok);
    }
    // reset only checks that a first token exists; pushing it back lets the module parsers start
    // reading from it.
    tokenizer.pushBack(tok); // Backup to just before the first token
  }

  ///////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ///////////////////////////////////////////////////////////////////////////

  public void setLog(boolean log) {
    this.log = log;
  }

  public void setLineAndColumnAnnotation(boolean onOff) {
    annotateWithLineAndColumn = onOff;
  }

  public void setXMLSpacePolicy(int spacePolicy) {
    // The assert runs only with assertions enabled; otherwise any value other than STRIP is
    // treated like PRESERVE.
    assert spacePolicy == PRESERVE || spacePolicy == STRIP;
    this.stripBoundarySpace = (spacePolicy == STRIP);
  }

  /**
   * Parses the expression contained in a stream.
   * 
   * @param expressionStream The XQuery expression stream.
   */
  public Module parse(InputStream expressionStream) throws XQueryException {
    // A null stream yields a null string, which reset turns into P0002.
    return parse(readExpressionString(null, expressionStream));
  }

  /**
   * Parses the expression contained in a reader.
   * 
   * @param expressionReader The XQuery expression reader.
   */
  public Module parse(Reader expressionReader) throws XQueryException {
    return parse(readExpressionString(null, expressionReader));
  }

  /**
   * Decides between a library and a main module by lookahead and delegates; errors carry no module
   * URI because locationURI is cleared first.
   */
  public Module parse(String expressionString) throws XQueryException {
    locationURI = null;
    
    try {
      reset(expressionString);
      // A library module starts with "module namespace", anything else is a main module
      Module expr = null;
      // The version declaration is read once here and passed on; when none is present, null is
      // passed and the module parser's own optional read finds nothing either.
      VersionDecl versionDecl = parseOptionalVersionDecl();
      // Only "module" followed by "namespace" marks a library module; for example "module
      // namespace m = 'u';" goes to parseLibraryModule, while a query starting with a path step
      // named module has the word pushed back and is parsed as a main module.
      Tokenizer.Token tok2 = optionalKeyword("module");
      if (tok2 != null) {
        // The token kept through nonVolatile() is what gets pushed back after the second
        // lookahead; the same pattern is used throughout this class before further tokens are
        // read.
        tok2 = tok2.nonVolatile();
        Tokenizer.Token tok3 = optionalKeyword("namespace");
        if (tok3 != null) {
          if (logger.isLoggable() && log) {
            logger.log("Parser", 
                       "parse", 
                       new StringBuffer().append("Library to parse:").append(eol).append(
                         expressionString).toString());
          }
          // Pushed back in reverse so that the next two reads return "module" then "namespace",
          // which parseModuleDecl requires in that order.
          tokenizer.pushBack(tok3);
          tokenizer.pushBack(tok2);
          expr = parseLibraryModule(versionDecl);
        } else {
          tokenizer.pushBack(tok2);
        }
      }
      if (expr == null) {
        if (logger.isLoggable() && log) {
          logger.log("Parser", 
                     "parse", 
                     new StringBuffer().append("Query to parse:").append(eol).append(
                       expressionString).toString());
        }
        // Reached for every input that is not a library module, including one that starts with a
        // lone "module".
        expr = parseMainModule(versionDecl);
      }
      assert expr != null;
      return expr;
    } finally {
      // Clearing in finally leaves the tokenizer empty after success and after any exception, so
      // the next parse depends on reset alone.
      tokenizer.clear();
    }
  }

  /**
   * Parses a Main Module that is an XQuery Expression contained in a stream.
   * 
   * @param expressionStream The XQuery expression stream.
   */
  public MainModule parseMainModule(InputStream expressionStream) throws XQueryException {
    return parseMainModule(readExpressionString(null, expressionStream));
  }

  /**
   * Parses a Main Module that is an XQuery Expression contained in a reader.
   * 
   * @param expressionReader The XQuery expression reader.
   */
  public MainModule parseMainModule(Reader expressionReader) throws XQueryException {
    return parseMainModule(readExpressionString(null, expressionReader));
  }

  /**
   * Parses a Main Module that is an XQuery Expression string.
   * 
   * @param expressionString The XQuery expression string.
   */
  public MainModule parseMainModule(String expressionString) throws XQueryException {
    // Logging happens before reset, so the text is logged even when it is about to be rejected as
    // empty.
    if (logger.isLoggable() && log) {
      logger.log("Parser", 
                 "parseMainModule", 
                 new StringBuffer().append("Query to parse:").append(eol).append(
                   expressionString).toString());
    }
    locationURI = null;

    try {
      reset(expressionString);
      MainModule expr = parseMainModule((VersionDecl)null);
      assert expr != null;
      return expr;
    } finally {
      tokenizer.clear();
    }
  }

  /**
   * Parses a Main Module. If no VersionDecl is passed, an optional one is parsed from the input.
   * 
   * @param versionDecl The VersionDecl already parsed, or null.
   */
  private MainModule parseMainModule(VersionDecl versionDecl) throws XQueryException {
    // Builds the main module from an optional version declaration, an optional prolog and a
    // required body expression, then requires EOF.
    Expression prev = null;
    if (versionDecl == null) {
      versionDecl = parseOptionalVersionDecl();
    }
    // prev ends up as the first of version declaration, prolog and body that exists and gives the
    // module its start position; with no version declaration and no prolog, the module starts
    // where the body starts.
    prev = (prev != null? prev: versionDecl);
    Prolog prolog = parseOptionalProlog();
    prev = (prev != null? prev: prolog);
    Expression queryBody = parseExpr();
    prev = (prev != null? prev: queryBody);
    // Anything left after the body is an error; before P0018 is reported for that token, a body
    // that is a bare unprefixed name gets a sharper message.
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != Tokenizer.EOF) {
      String suffix = "";
      // For input like "declare $x := 1; $x", the body parses as a child step named declare and
      // the leftover token is '$', so detectInvalidPrologDecl reports that "variable" is missing
      // instead of P0018.
      String str = detectNCName(queryBody);
      if (str != null) {
        detectInvalidPrologDecl(str, tok);
        // A body that is just the name return with more tokens after it gets a P0031 hint
        // appended; the == test matches only when the name is the same String instance as the
        // literal.
        if (str == "return") {
          suffix = XQXMLMessage.Messages.getMessageWithoutPrefix("P0031", 
                                                                 new String[] {
                                                                   Expression.getExpressionDescription(39, false),
                                                                   str});
        }
      }
      // The suffix gets one leading space only when it is non-empty, so the message for ordinary
      // leftovers has no trailing blank.
      throw new ParseException("P0018", locationURI, tok, 
                               new String[] {tok.getErrorImage(), (suffix.length() == 0? suffix: 
                                                                   new StringBuffer().append(' ').append(
                                                                     suffix).toString())});
    }
    // The module is positioned at prev; the assert records that at least the body is always
    // present here.
    MainModule module = new MainModule(versionDecl, prolog, queryBody);
    assert prev != null;
    finalizeExpression(module, prev.getLineNumber(), prev.getColumnNumber());
    module.setPragmas(allPragmas);
    return module;
  }

  /**
   * Parses a Library Module that is an XQuery Module contained in a stream.
   * 
   * @param locationURI The URI of the module.
   * @param moduleInputStream The XQuery module stream.
   */
  public LibraryModule parseLibraryModule(String locationURI,
          InputStream moduleInputStream) throws XQueryException {
    // The location URI is also used for errors raised while reading the stream.
    return parseLibraryModule(locationURI, readExpressionString(locationURI,moduleInputStream));
  }

  /**
   * Parses a Library Module that is an XQuery Module contained in a reader.
   * 
   * @param locationURI The URI of the module.
   * @param moduleReader The XQuery module reader.
   */
  public LibraryModule parseLibraryModule(String locationURI,
          Reader moduleReader) throws XQueryException {
    return parseLibraryModule(locationURI, readExpressionString(locationURI,moduleReader));
  }
  
  /**
   * Parses a Library Module that is an XQuery Module string.
   * 
   * @param locationURI The URI of the module.
   * @param moduleString The XQuery module string.
   */
  public LibraryModule parseLibraryModule(String locationURI,
                                          String moduleString) throws XQueryException {
    if (logger.isLoggable() && log) {
      logger.log("Parser", 
                 "parseLibraryModule", 
                 new StringBuffer().append("Module to parse (location: ").append(
                   locationURI).append("):").append(eol).append(moduleString).toString());
    }
    // Set before reset so that even an empty-input error names the module, and cleared in finally
    // so later string parses do not inherit it.
    this.locationURI = locationURI;

    try {
      reset(moduleString);
      LibraryModule expr = parseLibraryModule((VersionDecl)null);
      assert expr != null;
      return expr;
    } finally {
      this.locationURI = null;
      tokenizer.clear();
    }
  }

  /**
   * Parses a Library Module. If no VersionDecl is passed, an optional one is parsed from the input.
   * 
   * @param versionDecl The VersionDecl already parsed, or null.
   */
  private LibraryModule parseLibraryModule(VersionDecl versionDecl) throws XQueryException {
    // A library module needs the module declaration after the optional version declaration and
    // then only a prolog; there is no body, so any token after the prolog is an error.
    Expression prev = null;
    if (versionDecl == null) {
      versionDecl = parseOptionalVersionDecl();
    }
    // Since the module declaration is required, prev is the version declaration when present,
    // otherwise the module declaration.
    prev = (prev != null ? prev: versionDecl);
    ModuleDecl moduleDecl = parseModuleDecl();
    prev = (prev != null ? prev: moduleDecl);
    Prolog prolog = parseOptionalProlog();
    // A leftover token gets P0028; the token after it is read first so that, for example, "declare
    // strip;" can be reported as a missing boundary-space or construction keyword.
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != Tokenizer.EOF) {
      // tok2 is the kept copy used both as the word passed to detectInvalidPrologDecl and as the
      // error position after another token has been read.
      Tokenizer.Token tok2 = tok.nonVolatile();
      Tokenizer.Token tok3 = tokenizer.nextToken();
      if (tok3 != null) {
        detectInvalidPrologDecl(tok2.image, tok3);
      }
      throw new ParseException("P0028", locationURI, tok2, tok2.getErrorImage());
    }
    LibraryModule module = new LibraryModule(versionDecl, moduleDecl, prolog);
    assert prev != null;
    finalizeExpression(module, prev.getLineNumber(), prev.getColumnNumber());
    module.setPragmas(allPragmas);
    return module;
  }

  /**
   * Reads a required string literal; any other token fails with P0003 naming the expected token
   * kind.
   */
  private Literal parseStringLiteral() throws XQueryException {
    return parseStringLiteral(requiredToken(Tokenizer.STRING_LITERAL));
  }

  private Literal parseStringLiteral(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.STRING_LITERAL;
    // The literal keeps both the processed image and the text as it was written.
    Literal literal = new Literal(Literal.STRING, tok.image, tok.unparsedImage);
    finalizeExpression(literal, tok);
    return literal;
  }

  /**
   * URI literals get their whitespace normalized: leading spaces removed, each whitespace run
   * collapsed to one space, then one trailing space removed. For example "  a \t b  " becomes "a
   * \t b  " after the first step, "a b " after the second and "a b" after the third.
   */
  private Literal parseURILiteral(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.STRING_LITERAL;
    Literal literal = new Literal(Literal.STRING, tok.image, tok.unparsedImage);
    boolean hasModifiedString = false;
    String str = literal.getCharacters();

    // Remove leading spaces
    while (str.length() > 0) {
      // Only the plain space character is stripped in this first step; other whitespace at the
      // front is handled by the collapsing loop.
      if (str.charAt(0) != ' ') {
        break;
      }
      str = str.substring(1);
      hasModifiedString = true;
    }

    // Replace all other whitespace sequences with single spaces
    for (int i = 0, length = str.length(); i < length; i++) {
      char ch = str.charAt(i);
      if (Tokenizer.isWhitespace(ch)) {
        // end advances over every following whitespace character, so start..end covers the whole
        // run, which is replaced by a single space.
        int start = i;
        int end = i;
        while (end + 1 < length) {
          ch = str.charAt(end + 1);
          if (!Tokenizer.isWhitespace(ch)) {
            break;
          }
          end++;
        }
        str = new StringBuffer().append(str.substring(0, start)).append(' ').append(
          str.substring(end + 1, length)).toString();
        // Setting i to start makes the loop's i++ continue at the character right after the
        // inserted space; length is refreshed because the string got shorter.
        i = start; // Restart parsing at char after end of whitespace sequence
        length = str.length(); // Length has changed
        hasModifiedString = true;
      }
    }

    // Remove trailing space
    if (str.length() > 0) {
      // After collapsing, the end can hold at most one space, so removing a single character is
      // enough.
      if (str.charAt(str.length() - 1) == ' ') {
        str = str.substring(0, str.length() - 1);
        hasModifiedString = true;
      }
    }

    // The literal is rewritten only when one of the steps changed the string.
    if (hasModifiedString) {
      literal.setCharacters(str);
    }
    finalizeExpression(literal, tok);
    return literal;
  }

  private Literal parseURILiteral() throws XQueryException {
    return parseURILiteral(requiredToken(Tokenizer.STRING_LITERAL));
  }

  /**
   * Expects exactly "module namespace NCName = URILiteral ;" and positions the declaration at
   * "module".
   */
  private ModuleDecl parseModuleDecl() throws XQueryException {
    Tokenizer.Token tok = requiredKeyword("module");
    int line = tok.beginLine;
    int column = tok.beginColumn;
    requiredKeyword("namespace");
    String prefix = requiredToken(Tokenizer.NCNAME).image;
    requiredToken(Tokenizer.EQ);
    Literal targetNamespace = parseURILiteral();
    requiredToken(Tokenizer.SEMICOLON);
    ModuleDecl moduleDecl = new ModuleDecl(prefix, targetNamespace);
    finalizeExpression(moduleDecl, line, column);
    return moduleDecl;
  }

  /**
   * Reads "xquery version" with "1.0" or "1.1", an optional "encoding" literal and ';', and sets
   * the version level; any other version string fails with P0022 and err:XQST0031 listing the
   * accepted values.
   */
  private VersionDecl parseOptionalVersionDecl() throws XQueryException {
    Tokenizer.Token tok = optionalKeyword("xquery");
    if (tok != null) {
      tok = tok.nonVolatile();
      int line = tok.beginLine;
      int column = tok.beginColumn;
      // Without "version" after "xquery", the kept "xquery" token is pushed back so it can start
      // the body, for example as a step name.
      if (optionalKeyword("version") != null) {
        Literal version = parseStringLiteral();
        String str = version.getCharacters();
        // The version field changes before the semicolon is checked, so it is already set if the
        // rest of the declaration fails.
        if (XQUERY_VERSION_10.equals(str)) {
          this.version = XQuery10AndUp;
        } else if (XQUERY_VERSION_11.equals(str)) {
          this.version = XQuery11AndUp;
        } else {
          Object[] args = {str, XQUERY_VERSION_11+", "+XQUERY_VERSION_10};
          throw new ParseException("P0022", locationURI, "err:XQST0031", tok, 
                                   args);
        }
        // The encoding literal is read and discarded; the parser always works on text that is
        // already a Java string.
        tok = optionalKeyword("encoding");
        if (tok != null) {
          parseStringLiteral();
        }
        requiredToken(Tokenizer.SEMICOLON);
        VersionDecl versionDecl = new VersionDecl(version);
        finalizeExpression(versionDecl, line, column);
        return versionDecl;
      }
      tokenizer.pushBack(tok);
    }
    return null;
  }

  /**
   * Reads declarations until none matches, each followed by ';', and wraps them in a Prolog; group
   * 1 entries are those found by the setter or import/namespace parsers, group 2 those found by
   * the variable/function/option parser.
   */
  private Prolog parseOptionalProlog() throws XQueryException {
    ExpressionList prologList = null;
    Expression expr = null;
    // Setters, imports and namespace declarations (1) must precede all other declarations (2)
    int prevPrologType = 1;
    int prologType;

    // The three attempts run in this order on the same "declare" token: each reads it and pushes
    // it back when its second keyword does not match, so the next attempt sees it again.
    // prologType is reset to 1 on every pass and becomes 2 only when the third attempt is the one
    // that matched.
    while (true) {
      prologType = 1;
      expr = parseOptionalSetter();
      if (expr == null) {
        expr = parseOptionalImportOrNamespace();
      }
      if (expr == null) {
        prologType = 2;
        expr = parseOptionalVarFunctionOptionDecl();
      }
      if (expr == null) {
        break;
      }

      // For example "declare variable $x := 1; declare namespace p = 'u';" fails here with P0024
      // at the namespace declaration, since group 1 follows group 2.
      if (prevPrologType > prologType) {
        throw new ParseException("P0024", locationURI, expr.getLineNumber(), expr.getColumnNumber(), 
                                 expr.getExpressionDescription());
      }
      prevPrologType = prologType;
      if (prologList == null) {
        prologList = new DefaultExpressionList();
      }
      prologList.add(expr);
      // The semicolon is required after every declaration, including the last one before the body.
      requiredToken(Tokenizer.SEMICOLON);
    }
    // The prolog is positioned at its first declaration; with no declarations the result is null
    // rather than an empty Prolog.
    if (prologList != null) {
      Prolog prolog = new Prolog(prologList);
      expr = prologList.get(0);
      finalizeExpression(prolog, expr.getLineNumber(), expr.getColumnNumber());
      return prolog;
    }
    return null;
  }

  /**
   * Used only to sharpen an error after leftover input was found: when the leftover follows a bare
   * "declare" or "import", the next token is pushed back and requiredKeyword is asked for a phrase
   * such as "variable $". A phrase with a space is not a single keyword, so the call ends in P0003
   * naming it as expected. In all other cases the method returns and the caller throws its own
   * error.
   */
  private void detectInvalidPrologDecl(String str, Tokenizer.Token tok) throws XQueryException {
    if (str == "declare") {
      if (tok.kind == Tokenizer.DOLLAR) {
        // 'declare' '$': "variable" is missing
        tokenizer.pushBack(tok);
        // The phrase is built from the token's error image, giving for example "variable $" as the
        // expected text.
        requiredKeyword(new StringBuffer().append("variable ").append(tok.getErrorImage()).toString());
      } else if (tok.kind == Tokenizer.NCNAME) {
        if (tok.image == "element") {
          // 'declare' element: "default" is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new StringBuffer().append("default ").append(tok.getErrorImage()).toString());
        } else if (tok.image == "collation") {
          // 'declare' collation: "default" is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new StringBuffer().append("default ").append(tok.getErrorImage()).toString());
        } else if (tok.image == "preserve") {
          // 'declare' preserve: boundary-space, construction or copy-namespaces is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new String[] {
                            new StringBuffer().append("boundary-space ").append(
                              tok.getErrorImage()).toString(), 
                              new StringBuffer().append("construction ").append(
                                tok.getErrorImage()).toString(), 
                                new StringBuffer().append("copy-namespaces ").append(
                                  tok.getErrorImage()).append(", (").append("inherit").append(
                                    " | ").append("no-inherit").append(")").toString()});
        } else if (tok.image == "strip") {
          // 'declare' strip: boundary-space or construction is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new String[] {
                            new StringBuffer().append("boundary-space ").append(
                              tok.getErrorImage()).toString(), 
                              new StringBuffer().append("construction ").append(
                                tok.getErrorImage()).toString()});
        } else if (tok.image == "ordered" || tok.image == "unordered") {
          // 'declare' ("ordered" | "unordered"): "ordering" is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new StringBuffer().append("ordering ").append(tok.getErrorImage()).toString());
        } else if (tok.image == "order") {
          // 'declare' order: "default" is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new StringBuffer().append("default ").append(tok.getErrorImage()).toString());
        } else if (tok.image == "inherit" || tok.image == "no-inherit") {
          // 'declare' ("inherit" | "no-inherit"): copy-namespaces part is missing
          tokenizer.pushBack(tok);
          requiredKeyword(new StringBuffer().append("copy-namespaces (preserve | no-preserve), ").append(
            tok.getErrorImage()).toString());
        }
      } else if (tok.kind == Tokenizer.STRING_LITERAL) {
        // 'declare' URILiteral: namespace, base-uri or collation declaration is incomplete
        tokenizer.pushBack(tok);
        // A string literal directly after "declare" could belong to three incomplete declarations,
        // so all three are offered as alternatives.
        requiredKeyword(new String[] {
                          new StringBuffer().append("default (element | function) namespace ").append(
                            tok.getErrorImage()).toString(), 
                            new StringBuffer().append("base-uri ").append(tok.getErrorImage()).toString(), 
                            new StringBuffer().append("default collation ").append(tok.getErrorImage()).toString()});
      } else if (tok.kind == Tokenizer.QNAME) {
        // 'declare' QName: "option" is missing
        tokenizer.pushBack(tok);
        requiredKeyword(new StringBuffer().append("option ").append(tok.getErrorImage()).toString());
      }
    } else if (str == "import") {
      // 'import': "schema" or "module" is missing
      tokenizer.pushBack(tok);
      // "import" not followed by "schema" or "module" gets both complete forms offered.
      requiredKeyword(new String[] {"import schema", "import module"});
    }
  }

  /**
   * Handles the setter declarations: reads "declare" and tries each second keyword in turn. When
   * none matches, the kept "declare" is pushed back and null is returned, leaving the stream as it
   * was.
   */
  private Expression parseOptionalSetter() throws XQueryException {
    Expression expr = null;
    Tokenizer.Token tok2 = null;
    // Begin by optimistically assuming next token is "declare"
    Tokenizer.Token tok = optionalKeyword("declare");
    if (tok == null) {
      return null;
    }
    tok = tok.nonVolatile();
    // Each failing optionalKeyword in this chain pushes its token back, so every test sees the
    // same token after "declare".
    if ((tok2 = optionalKeyword("boundary-space")) != null) {
      // 'declare' S "boundary-space" S ("preserve" | "strip")
      int spacePolicy = (requiredKeyword(PreserveStrip).image == "preserve"? PRESERVE: 
                           STRIP);
      // requiredKeyword restricts the value to preserve or strip, so anything else fails with both
      // choices listed.
      expr = new BoundarySpaceDecl(spacePolicy);
      // The policy is applied at once so that direct element constructors parsed later in this
      // same parse follow it.
      setXMLSpacePolicy(spacePolicy);
    } else if ((tok2 = optionalKeyword("base-uri")) != null) {
      // "base-uri" URILiteral
      Literal baseURI = parseURILiteral();
      expr = new BaseURIDecl(baseURI);
    } else if ((tok2 = optionalKeyword("construction")) != null) {
      // S "construction" S ("preserve" | "strip")
      int constructionPolicy = (requiredKeyword(PreserveStrip).image == "preserve"? PRESERVE: 
                                  STRIP);
      expr = new ConstructionDecl(constructionPolicy);
    } else if ((tok2 = optionalKeyword("default")) != null) {
      // "default" is kept because, when neither "collation" nor "order" follows, it must be pushed
      // back for parseOptionalImportOrNamespace to handle "declare default element|function
      // namespace".
      Tokenizer.Token defaultTok = tok2.nonVolatile();
      if ((tok2 = optionalKeyword("collation")) != null) {
        // S "collation" URILiteral
        Literal defaultCollationName = parseURILiteral();
        expr = new DefaultCollationDecl(defaultCollationName);
      } else if ((tok2 = optionalKeyword("order")) != null) {
        // S "order" S "empty" S ("greatest" | "least")
        tok2 = requiredKeyword("empty");
        tok2 = requiredKeyword(EmptyOrders);
        // Uses the same codes for greatest and least as parseOrderSpec.
        int emptyOrderingMode = (tok2.image == "greatest"? 1500: 1501);
        expr = new EmptyOrderDecl(emptyOrderingMode);
      } else {
        // Pushed before "declare" is pushed at the end of the method, so reading resumes with
        // "declare" and then "default".
        tokenizer.pushBack(defaultTok);
      }
    } else if ((tok2 = optionalKeyword("ordering")) != null) {
      // S "ordering" S ("ordered" | "unordered")
      int orderingMode = (requiredKeyword(OrderedUnordered).image == "ordered"? ORDERED: 
                            UNORDERED);
      // Stored before the declaration node is finalized, so that node and all later ones carry the
      // new mode; declarations earlier in the prolog keep the mode they were created with.
      this.orderingMode = orderingMode;
      expr = new OrderingModeDecl(orderingMode);
    } else if ((tok2 = optionalKeyword("copy-namespaces")) != null) {
      // S "copy-namespaces" S ("preserve" | "no-preserve") "," ("inherit" | "no-inherit")
      boolean preserve = (requiredKeyword(PreserveNoPreserve).image == "preserve");
      requiredToken(Tokenizer.COMMA);
      boolean inherit = (requiredKeyword(InheritNoInherit).image == "inherit");
      expr = new CopyNamespacesDecl(preserve, inherit);
    } else if ((tok2 = optionalKeyword("revalidation")) != null) {
      // S "revalidation" S "strict" | "lax" | "skip"
      tok2 = requiredKeyword(StrictLaxSkip);
      if (tok2.image == "skip") {
        expr = new RevalidationDecl(2202);
      } else if (tok2.image == "strict") {
        expr = new RevalidationDecl(2201);
      } else {
        expr = new RevalidationDecl(2200);
      }
    }

    if (expr != null) {
      // Every setter is positioned at its "declare" keyword.
      finalizeExpression(expr, tok);
    } else {
      tokenizer.pushBack(tok);
    }
    return expr;
  }

  /**
   * Handles schema and module imports and namespace declarations. A schema import takes an
   * optional "namespace p =" or "default element namespace" part, a target URI and an optional
   * "at" list; a module import the same without the default form. If the second keyword is not
   * recognized, the first keyword is pushed back and null is returned.
   */
  private Expression parseOptionalImportOrNamespace() throws XQueryException {
    Expression expr = null;
    ExpressionList atSchemas = null;
    Tokenizer.Token tok2 = null;
    // 'import'
    Tokenizer.Token tok = optionalKeyword("import");
    if (tok != null) {
      tok = tok.nonVolatile();
      if ((tok2 = optionalKeyword("schema")) != null) {
        String prefix = null;
        boolean defaultNS = false;
        if ((tok2 = optionalKeyword("namespace")) != null) {
          // S "namespace" NCName S? S URILiteral
          prefix = requiredToken(Tokenizer.NCNAME).image;
          requiredToken(Tokenizer.EQ);
        } else if ((tok2 = optionalKeyword("default")) != null) {
          // S "default" S "element" S "namespace" S URILiteral
          tok2 = requiredKeyword("element");
          tok2 = requiredKeyword("namespace");
          defaultNS = true;
        }
        Literal targetNS = parseURILiteral();
        if ((tok2 = optionalKeyword("at")) != null) {
          // S "at" URILiteral (S? ","S? URILiteral)*
          atSchemas = new DefaultExpressionList();
          // Location hints are a comma-separated list with at least one URI after "at".
          do {
            atSchemas.add(parseURILiteral());
          } while (optionalToken(Tokenizer.COMMA) != null);
        }
        expr = new SchemaImport(prefix, targetNS, atSchemas, defaultNS);
      } else if ((tok2 = optionalKeyword("module")) != null) {
        String moduleName = null;
        if ((tok2 = optionalKeyword("namespace")) != null) {
          // (S "namespace" NCName S? S URILiteral)?
          moduleName = requiredToken(Tokenizer.NCNAME).image;
          requiredToken(Tokenizer.EQ);
        }
        Literal targetNS = parseURILiteral();
        if ((tok2 = optionalKeyword("at")) != null) {
          // "at" URILiteral (S? ","S? URILiteral)*
          atSchemas = new DefaultExpressionList();
          do {
            atSchemas.add(parseURILiteral());
          } while (optionalToken(Tokenizer.COMMA) != null);
        }
        expr = new ModuleImport(moduleName, targetNS, atSchemas);
      }
    } else if ((tok = optionalKeyword("declare")) != null) {
      tok = tok.nonVolatile();
      if ((tok2 = optionalKeyword("namespace")) != null) {
        // S "namespace" S NCName S? S URILiteral
        String prefix = requiredToken(Tokenizer.NCNAME).image;
        requiredToken(Tokenizer.EQ);
        Literal targetNamespace2 = parseURILiteral();
        // Namespace URIs pass through Constants.internNamespaceUri before being stored, in both
        // the prefixed and the default declaration.
        targetNamespace2.setCharacters(Constants.internNamespaceUri(targetNamespace2.getCharacters()));
        expr = new NamespaceDecl(prefix, targetNamespace2);
      } else if ((tok2 = optionalKeyword("default")) != null) {
        // S "default" S ("function" | "element")
        // S "namespace" S URILiteral
        tok2 = optionalKeyword(ElementFunction);
        if (tok2 == null) {
          tok2 = requiredKeyword(ElementFunctionCollation);
        }
        // Element and function defaults get distinct kind codes passed to DefaultNamespaceDecl.
        int defaultNamespaceKind = (tok2.image == "element"? 2100: 2101);
        tok2 = requiredKeyword("namespace");
        Literal targetNamespace2 = parseURILiteral();
        targetNamespace2.setCharacters(Constants.internNamespaceUri(targetNamespace2.getCharacters()));
        expr = new DefaultNamespaceDecl(defaultNamespaceKind, targetNamespace2);
      }
    }
    // tok is null only when neither "import" nor "declare" was read, in which case nothing needs
    // restoring.
    if (expr != null) {
      finalizeExpression(expr, tok);
    } else if (tok != null) {
      tokenizer.pushBack(tok);
    }
    return expr;
  }

  /**
   * Handles variable, context item, function and option declarations after "declare". A variable
   * needs either ":= value" or "external"; from version 1.1 "external" may be followed by ":=
   * default". Under version 1.0, "external :=" leaves ":=" unread, and the ';' required by the
   * prolog loop then fails on it.
   */
  private Expression parseOptionalVarFunctionOptionDecl() throws XQueryException {
    Expression expr = null;
    SequenceType returnType = null;
    Tokenizer.Token tok2 = null;

    // 'declare'
    Tokenizer.Token tok = optionalKeyword("declare");
    if (tok == null) {
      return null;
    }
    tok = tok.nonVolatile();

    if ((tok2 = optionalKeyword("variable")) != null) {
      // S "variable" S "$"
      requiredToken(Tokenizer.DOLLAR);
      QName varName = parseQName(70);
      SequenceType t = parseOptionalTypeDeclaration();
      if ((tok2 = optionalKeyword("external")) != null) {
        if (version >= XQuery11AndUp && (tok2 = optionalToken(Tokenizer.ASSIGN)) != null) {
          Expression e = parseExprSingle();
          expr = new VarDecl(VarDecl.PROLOG, varName, t, e);
          ((VarDecl)expr).setExternal(true);
        } else {
          expr = new VarDecl(VarDecl.PROLOG, varName, t);
        }
      } else {
        tok2 = optionalToken(Tokenizer.ASSIGN);
        if (tok2 == null) {
          Tokenizer.Token tok3 = tokenizer.nextToken();
          // The error lists an entry of the tokenizer's token-name table together with "external"
          // as the accepted choices.
          String[] choice = {Tokenizer.TokenName[50], "external"};
          throw ParseException.createUnexpectedOneOfToken(locationURI, choice, tok3);
        }
        Expression e = parseExprSingle();
        expr = new VarDecl(VarDecl.PROLOG, varName, t, e);
      }
    } else if ((tok2 = optionalKeyword("context")) != null) {
      // Context item declarations need version 1.1; under 1.0 they fail with P0034 naming the
      // required version.
      if (version < XQuery11AndUp) {
        throw new ParseException("P0034", locationURI, tok, 
                                 new String[] {Expression.getExpressionDescription(87, false), 
                                               XQUERY_VERSION_11});
      }
      // S "context" "item"
      tok2 = requiredKeyword("item");
      // The context item is stored as a prolog VarDecl under a copy of
      // Constants.CONTEXT_ITEM_QNAME.
      QName varName = Constants.CONTEXT_ITEM_QNAME.cloneQName();
      SequenceType t = null;
      // The type here is a single item type read without an occurrence indicator, unlike variable
      // types, which take a full sequence type.
      if ((tok2 = optionalKeyword("as")) != null) {
        // S "as" ItemType
        t = parseItemType();
      }
      if ((tok2 = optionalKeyword("external")) != null) {
        if ((tok2 = optionalToken(Tokenizer.ASSIGN)) != null) {
          Expression e = parseExprSingle();
          expr = new VarDecl(VarDecl.PROLOG, varName, t, e);
          ((VarDecl)expr).setExternal(true);
        } else {
          expr = new VarDecl(VarDecl.PROLOG, varName, t);
        }
      } else {
        tok2 = optionalToken(Tokenizer.ASSIGN);
        if (tok2 == null) {
          Tokenizer.Token tok3 = tokenizer.nextToken();
          String[] choice = {Tokenizer.TokenName[50], "external"};
          throw ParseException.createUnexpectedOneOfToken(locationURI, choice, tok3);
        }
        Expression e = parseExprSingle();
        expr = new VarDecl(VarDecl.PROLOG, varName, t, e);
      }
    }

    // XQUF: S ("updating")?
    Tokenizer.Token tok3 = optionalKeyword("updating");

    // "updating" was read before this check; if no "function" follows, it is pushed back. After a
    // variable declaration these two lookaheads just read the following token and put it back.
    boolean foundFunction = ((tok2 = optionalKeyword("function")) != null);
    if (!foundFunction && tok3 != null) {
      tokenizer.pushBack(tok3);
    }

    if (foundFunction) {
      // The function name arrives joined with its '(' as a name-with-parenthesis token; it is
      // re-kinded to QNAME so parseQName accepts it, while any other token is marked UNKNOWN so
      // parseQName fails with P0027 in the function-name context.
      Tokenizer.Token tok4 = tokenizer.nextToken();
      if (tok4.kind == Tokenizer.NCNAME_LPAR || tok4.kind == Tokenizer.QNAME_LPAR) {
        tok4.kind = Tokenizer.QNAME;
      } else {
        tok4.kind = Tokenizer.UNKNOWN;
      }
      QName functionName = parseQName(33, tok4);
      if (ReservedFunctionNames.contains(functionName.getLocalPart())) {
        throw new ParseException("P0015", locationURI, tok4, functionName.getLocalPart());
      }
      ExpressionList dynamicParams = new DefaultExpressionList();
      // '$'
      if ((tok2 = optionalToken(Tokenizer.DOLLAR)) != null) {
        do {
          QName name = parseQName(51);
          VarName paramName = new VarName(name);
          finalizeExpression(paramName, name.getLineNumber(), name.getColumnNumber());
          // Parameter types are optional, and both the parameter and its name node are positioned
          // at the parameter name.
          SequenceType paramType = parseOptionalTypeDeclaration();
          Param dynamicParam = new Param(paramName, paramType);
          finalizeExpression(dynamicParam, name.getLineNumber(), name.getColumnNumber());
          dynamicParams.add(dynamicParam);
        } while (optionalToken(Tokenizer.COMMA) != null && requiredToken(Tokenizer.DOLLAR) != null);
      }
      requiredToken(Tokenizer.RPAR);

      // S? "as" SequenceType
      returnType = parseOptionalTypeDeclaration();

      FunctionDecl function = null;
      // An external function has no body; otherwise the body is a full comma expression in braces.
      if ((tok2 = optionalKeyword("external")) != null) {
        function = new FunctionDecl(functionName, dynamicParams, returnType);
      } else {
        // '{'
        requiredToken(Tokenizer.LCURLY);
        // Expr
        Expression e = parseExpr();
        // If the body is not closed by '}' and consists of the bare name return, P0003 reports the
        // function name token with a P0031 hint; otherwise the token is pushed back and
        // requiredToken produces the usual expected-'}' error.
        tok2 = tokenizer.nextToken();
        if (tok2.kind != Tokenizer.RCURLY) {
          String str = detectNCName(e);
          if (str != null) {
            if (str == "return") {
              String suffix = XQXMLMessage.Messages.getMessageWithoutPrefix("P0031", 
                                                                            new String[] {
                                                                              Expression.getExpressionDescription(33, false), 
                                                                              str});
              throw new ParseException("P0003", locationURI, tok4, 
                                       new String[] {Tokenizer.TokenName[17], 
                                                     tok4.getErrorImage(), 
                                                     new StringBuffer().append(' ').append(suffix).toString()});
            }
          }
          tokenizer.pushBack(tok2);
          requiredToken(Tokenizer.RCURLY);
        }
        function = new FunctionDecl(functionName, dynamicParams, returnType, e);
      }
      // The updating flag is true exactly when "updating" came before "function".
      function.setUpdatingFunction((tok3 != null));
      expr = function;
    } else if ((tok2 = optionalKeyword("option")) != null) {
      // S "option"
      QName option = parseQName(80);
      Literal optionValue = parseStringLiteral();
      // An option keeps only the string value of its literal; it is built with -1 as first
      // argument and null as last.
      expr = new OptionDecl(-1, option, optionValue.getCharacters(), null);
    }

    // All these declarations are positioned at "declare"; with no match, "declare" is pushed back
    // and the prolog loop stops.
    if (expr != null) {
      finalizeExpression(expr, tok);
    } else {
      tokenizer.pushBack(tok);
    }
    return expr;
  }

  /**
   * Parses a comma list of single expressions; with no comma the single expression is returned
   * unwrapped. For example "1, 2, 3" becomes one Expr holding three items, positioned at the
   * first.
   */
  private Expression parseExpr() throws XQueryException {
    Expression expr = null;
    Expression firstExpr = null;
    firstExpr = parseExprSingle();
    if (optionalToken(Tokenizer.COMMA) != null) {
      ExpressionList exprList = DefaultExpressionList.create(firstExpr);
      do {
        Expression nextExpr = parseExprSingle();
        exprList.add(nextExpr);
      } while (optionalToken(Tokenizer.COMMA) != null);
      expr = new Expr(exprList); // Expr subtype
      expr = finalizeExpression(expr, firstExpr.getLineNumber(), firstExpr.getColumnNumber());
    } else {
      expr = firstExpr;
    }
    return expr;
  }

  private Expression parseExprSingle() throws XQueryException {
    Expression expr = null;
    Tokenizer.Token tok = tokenizer.nextToken();
    // Picks the construct from the first token and otherwise falls back to the operator chain at
    // parseOrExpr with that token pushed back. The update keywords insert, delete, rename, replace
    // and copy dispatch with no further lookahead, so such an NCNAME at this position always
    // starts the matching update expression.
    switch (tok.kind) {
    case Tokenizer.NCNAME: {
      // "for" or "let" start a FLWOR only when followed by '$' or tumbling/sliding; otherwise, as
      // with a path step named for, the word falls through to parseOrExpr.
      if (tok.image == "for" || tok.image == "let") {
        tok = tok.nonVolatile();
        Tokenizer.Token tok2 = null;
        if ((tok2 = optionalToken(Tokenizer.DOLLAR)) != null) {
          tokenizer.pushBack(tok2);
          expr = parseFLWORExpr(tok);
        } else if ((tok2 = optionalKeyword(TumblingSliding)) != null) {
          tokenizer.pushBack(tok2);
          expr = parseFLWORExpr(tok);  // window clause
        }
      } else if (tok.image == "some" || tok.image == "every") {
        tok = tok.nonVolatile();
        Tokenizer.Token tok2 = optionalToken(Tokenizer.DOLLAR);
        if (tok2 != null) {
          tokenizer.pushBack(tok2);
          expr = parseQuantifiedExpr(tok);
        }
      } else if (tok.image == "insert") {
        // insert is XQUF
        expr = parseInsertExpr(tok);
      } else if (tok.image == "delete") {
        // delete is XQUF
        expr = parseDeleteExpr(tok);
      } else if (tok.image == "rename") {
        // rename is XQUF
        expr = parseRenameExpr(tok);
      } else if (tok.image == "replace") {
        // replace is XQUF
        expr = parseReplaceExpr(tok);
      } else if (tok.image == "copy") {
        // copy (transform) is XQUF
        expr = parseTransformExpr(tok);
      }
    }
      break;
    // typeswitch and if reach here fused with their '(' token, which is why their parsers start
    // directly with the operand expression.
    case Tokenizer.NCNAME_LPAR: {
      if (tok.image == "typeswitch") {
        expr = parseTypeswitchExpr(tok);
      } else if (tok.image == "if") {
        expr = parseIfExpr(tok);
      }
    }
      break;
    }
    if (expr == null) {
      tokenizer.pushBack(tok);
      expr = parseOrExpr();
    }
    return expr;
  }

  private QName parseQName(int context) throws XQueryException {
    return parseQName(context, tokenizer.nextToken());
  }

  /**
   * Builds a QName from an NCNAME (no prefix) or a QNAME token (split by QName.valueOf). For any
   * other kind, context -1 pushes the token back and requires a QNAME, which fails with P0003
   * because the same token comes back; other contexts fail with P0027, describing the context
   * through Expression.getExpressionDescription.
   */
  private QName parseQName(int context, Tokenizer.Token tok) throws XQueryException {
    assert tok != null;
    QName qname = null;
    switch (tok.kind) {
    case Tokenizer.NCNAME:
      qname = new QName(tok.image);
      break;
    case Tokenizer.QNAME:
      qname = QName.valueOf(tok.image);
      break;
    default:
      if (context == -1) {
        tokenizer.pushBack(tok);
        requiredToken(Tokenizer.QNAME);
      } else {
        throw new ParseException("P0027", locationURI, tok, 
                                 new String[] {Expression.getExpressionDescription(context, false), 
                                               tok.getErrorImage()});
      }
    }

    finalizeExpression(qname, tok);
    return qname;
  }

  /**
   * Parses "some|every $v (as T)? in e (, $v ...)* satisfies e"; each binding becomes a QUANTIFIED
   * VarDecl positioned at its name, and the whole expression at the quantifier word.
   */
  private QuantifiedExpr parseQuantifiedExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME &&
    (tok.image == "some" || tok.image == "every");
    int line = tok.beginLine;
    int column = tok.beginColumn;

    int quantifier = (tok.image == "some"? 1600: 1601);
    ExpressionList varNames = new DefaultExpressionList();
    do {
      requiredToken(Tokenizer.DOLLAR);
      QName name = parseQName(70);
      SequenceType t = parseOptionalTypeDeclaration();
      requiredKeyword("in");
      Expression e = parseExprSingle();
      VarDecl varDecl = new VarDecl(VarDecl.QUANTIFIED, name, t, e);
      finalizeExpression(varDecl, name.getLineNumber(), name.getColumnNumber());
      varNames.add(varDecl);
    } while ((tok = optionalToken(Tokenizer.COMMA)) != null);
    requiredKeyword("satisfies");
    Expression predicate = parseExprSingle();
    QuantifiedExpr expr = new QuantifiedExpr(quantifier, varNames, predicate);
    finalizeExpression(expr, line, column);
    return expr;
  }

  /**
   * Collects any run of for, let and window clauses, then an optional where, an optional order by
   * and the required return. After each clause the next NCNAME is read: "for" or "let" continue
   * the loop.
   */
  private FLWORExpr parseFLWORExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME &&
    (tok.image == "for" || tok.image == "let");
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;
    Tokenizer.Token tok2 = null;
    DefaultExpressionList forLetClauses = new DefaultExpressionList();

    do {
      if (tok.image == "for") {
        // The "for" token is kept before the lookahead that decides between a for clause and a
        // window clause.
        Tokenizer.Token forTok2 = tok.nonVolatile();
        if ((tok2 = optionalToken(Tokenizer.DOLLAR)) != null) {
          tokenizer.pushBack(tok2);
          parseForClause(forLetClauses, forTok2);
        } else if ((tok2 = optionalKeyword(TumblingSliding)) != null) {
          tokenizer.pushBack(tok2);
          parseWindowClause(forLetClauses, forTok2);
        }
      } else if (tok.image == "let") {
        parseLetClause(forLetClauses, tok);
      } else {
        // Any other NCNAME, such as where, order or return, is pushed back and ends the clause
        // loop; a token that is not an NCNAME ends it too, since optionalToken puts it back.
        tokenizer.pushBack(tok);
        break;
      }
    } while ((tok = optionalToken(Tokenizer.NCNAME)) != null);

    Expression whereExpr = null;
    if ((tok2 = optionalKeyword("where")) != null) {
      whereExpr = parseExprSingle();
    }
    OrderByClause orderByClause = parseOptionalOrderByClause();
    requiredKeyword("return");
    Expression returnExpr = parseExprSingle();
    FLWORExpr expr = new FLWORExpr(forLetClauses, whereExpr, orderByClause, returnExpr);
    finalizeExpression(expr, begLine, begColumn);
    return expr;
  }

  /**
   * Each binding is "$v (as T)? (at $p)? in e", repeated after commas, and stored as a FOR VarDecl
   * carrying its positional variable, or null when "at" is absent.
   */
  private void parseForClause(ExpressionList clauses, Tokenizer.Token tok) throws XQueryException {
    // Pre-condition: tok is a Token with image "for" that has been already parsed.
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "for";

    do {
      requiredToken(Tokenizer.DOLLAR);
      QName varName = parseQName(70);
      SequenceType t = parseOptionalTypeDeclaration();
      VarDecl positionVar = null;
      Tokenizer.Token tok2 = optionalKeyword("at");
      if (tok2 != null) {
        requiredToken(Tokenizer.DOLLAR);
        QName name = parseQName(70);
        positionVar = new VarDecl(VarDecl.POSITIONAL, name, (Expression)null);
        finalizeExpression(positionVar, name.getLineNumber(), name.getColumnNumber());
      }
      requiredKeyword("in");
      Expression e = parseExprSingle();
      VarDecl varDecl = new VarDecl(VarDecl.FOR, varName, t, e);
      varDecl.setPositionalVar(positionVar);
      finalizeExpression(varDecl, varName.getLineNumber(), varName.getColumnNumber());
      clauses.add(varDecl);
    } while (optionalToken(Tokenizer.COMMA) != null);
  }

  /**
   * Window clauses need version 1.1. The form is "tumbling|sliding window $v (as T)? in e start
   * vars when e" plus an end part, which is optional for tumbling and required for sliding.
   */
  private void parseWindowClause(ExpressionList clauses, Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "for" ||
    tok.isNonVolatile();
    if (version < XQuery11AndUp) {
      throw new ParseException("P0034", locationURI, tok, 
                               new String[] {Expression.getExpressionDescription(88, false), 
                                             XQUERY_VERSION_11});
    }
    // 0 = tumbling window, 1 = sliding window
    int windowType = ((requiredKeyword(TumblingSliding).image == "tumbling")? 0: 1);
    requiredKeyword("window");
    requiredToken(Tokenizer.DOLLAR);
    QName varName = parseQName(70);
    SequenceType t = parseOptionalTypeDeclaration();
    requiredKeyword("in");
    Expression expr = parseExprSingle();

    WindowClause wClause = new WindowClause(varName, t, expr);
    wClause.setWindowType(windowType);
    finalizeExpression(wClause, tok);
    requiredKeyword("start");
    parseWindowVars(wClause, true);
    requiredKeyword("when");
    wClause.setStartCondition(parseExprSingle());
    boolean foundEndPart = false;
    // For tumbling windows the end part is detected without consuming it: "end" is pushed back at
    // once, and for "only end" both tokens are pushed back. "only" not followed by "end" is pushed
    // back as well and the end part is skipped.
    if (windowType == 0) {
      // Check for optional "only end" or "end" part
      Tokenizer.Token tok2 = optionalKeyword("end");
      if (tok2 != null) {
        foundEndPart = true;
        tokenizer.pushBack(tok2);
      } else {
        tok2 = optionalKeyword("only");
        if (tok2 != null) {
          Tokenizer.Token onlyTok = tok2.nonVolatile();
          tok2 = optionalKeyword("end");
          if (tok2 != null) {
            foundEndPart = true;
            tokenizer.pushBack(tok2);
          }
          // Pushed after "end", so the next reads give "only" then "end".
          tokenizer.pushBack(onlyTok);
        }
      }
    } else {
      foundEndPart = true;
    }
    // The end part reads the optional "only", the required "end", its variables and its "when"
    // condition.
    if (foundEndPart) {
      wClause.setOnlyEnd((optionalKeyword("only") != null));
      requiredKeyword("end");
      parseWindowVars(wClause, false);
      requiredKeyword("when");
      wClause.setEndCondition(parseExprSingle());
    }
    clauses.add(wClause);
  }

  /**
   * Reads the four optional window variables in fixed order: $item, "at" $position, "previous"
   * $var, "next" $var; each one found is stored on the start or end side according to start. For
   * example "start $s at $i when ..." sets only the start item and its position.
   */
  private void parseWindowVars(WindowClause wClause, boolean start) throws XQueryException {
    assert wClause != null;
    Tokenizer.Token tok2 = optionalToken(Tokenizer.DOLLAR);
    VarDecl item = null;
    if (tok2 != null) {
      QName name = parseQName(70); // $variable
      item = new VarDecl(VarDecl.WINDOW_CONDITION, name, null, null);
      finalizeExpression(item, name.getLineNumber(), name.getColumnNumber());
      if (start) {
        wClause.setStartItem(item);
      } else {
        wClause.setEndItem(item);
      }
    }
    tok2 = optionalKeyword("at");
    if (tok2 != null) {
      requiredToken(Tokenizer.DOLLAR);
      QName name = parseQName(70); // $positionalVariable
      VarDecl at = new VarDecl(VarDecl.POSITIONAL, name, null, null);
      finalizeExpression(at, name.getLineNumber(), name.getColumnNumber());
      if (start) {
        wClause.setStartItemPosition(at);
      } else {
        wClause.setEndItemPosition(at);
      }
    }
    tok2 = optionalKeyword("previous");
    if (tok2 != null) {
      // $var
      requiredToken(Tokenizer.DOLLAR);
      QName name = parseQName(70);
      VarDecl previous = new VarDecl(VarDecl.WINDOW_CONDITION, name, null, null);
      finalizeExpression(previous, name.getLineNumber(), name.getColumnNumber());
      if (start) {
        wClause.setStartPreviousItem(previous);
      } else {
        wClause.setEndPreviousItem(previous);
      }
    }
    tok2 = optionalKeyword("next");
    if (tok2 != null) {
      // $var
      requiredToken(Tokenizer.DOLLAR);
      QName name = parseQName(70);
      VarDecl next = new VarDecl(VarDecl.WINDOW_CONDITION, name, null, null);
      finalizeExpression(next, name.getLineNumber(), name.getColumnNumber());
      if (start) {
        wClause.setStartNextItem(next);
      } else {
        wClause.setEndNextItem(next);
      }
    }
  }

  /**
   * Each binding needs ":=" and is repeated after commas, each stored as a LET VarDecl positioned
   * at its variable name.
   */
  private void parseLetClause(ExpressionList clauses, Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "let";
    do {
      requiredToken(Tokenizer.DOLLAR);
      QName varName = parseQName(70);
      SequenceType t = parseOptionalTypeDeclaration();
      requiredToken(Tokenizer.ASSIGN);
      Expression e = parseExprSingle();
      VarDecl letDecl = new VarDecl(VarDecl.LET, varName, t, e);
      finalizeExpression(letDecl, varName.getLineNumber(), varName.getColumnNumber());
      clauses.add(letDecl);
    } while (optionalToken(Tokenizer.COMMA) != null);
  }

  /**
   * Returns null with the stream unchanged unless "stable order by" or "order by" follows. Only
   * the first word is pushed back when the next does not fit, so for example "order" followed by
   * something else reaches the caller's required "return" as "order".
   */
  private OrderByClause parseOptionalOrderByClause() throws XQueryException {
    boolean isStable = false;
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != Tokenizer.NCNAME) {
      tokenizer.pushBack(tok);
      return null;
    }
    if (tok.image == "stable") {
      isStable = true;
      tok = tok.nonVolatile();
      if (optionalKeyword("order") == null) {
        tokenizer.pushBack(tok);
        return null;
      }
      requiredKeyword("by");
    } else if (tok.image == "order") {
      tok = tok.nonVolatile();
      if (optionalKeyword("by") == null) {
        tokenizer.pushBack(tok);
        return null;
      }
    } else {
      tokenizer.pushBack(tok);
      return null;
    }

    assert tok != null && (tok.image == "stable" || tok.image == "order");
    ExpressionList orderSpecs = new DefaultExpressionList();
    do {
      OrderSpec orderSpec = parseOrderSpec();
      orderSpecs.add(orderSpec);
    } while (optionalToken(Tokenizer.COMMA) != null);
    OrderByClause expr = new OrderByClause(isStable, orderSpecs);
    // The clause is positioned at "stable" when present, otherwise at "order".
    finalizeExpression(expr, tok);
    return expr;
  }

  /**
   * Reads one sort key and then, in this order, an optional direction, "empty greatest|least" and
   * "collation URI"; -1 remains for an unset direction or empty order, and null for no collation.
   */
  private OrderSpec parseOrderSpec() throws XQueryException {
    Expression expr = parseExprSingle();
    int direction = -1;
    int emptyOrder = -1;
    Literal collation = null;
    Tokenizer.Token tok2 = null;
    if ((tok2 = optionalKeyword(Orders)) != null) {
      direction = (tok2.image == "ascending"? 1400: 1401);
    }
    if ((tok2 = optionalKeyword("empty")) != null) {
      tok2 = requiredKeyword(EmptyOrders);
      emptyOrder = (tok2.image == "greatest"? 1500: 1501);
    }
    if ((tok2 = optionalKeyword("collation")) != null) {
      collation = parseURILiteral();
    }
    OrderSpec spec = new OrderSpec(expr);
    finalizeExpression(spec, expr.getLineNumber(), expr.getColumnNumber());
    spec.setOrder(direction);
    spec.setEmptyOrder(emptyOrder);
    spec.setCollation(collation);
    return spec;
  }

  /**
   * Parses the operand up to ')', at least one "case ($v as)? SequenceType return e", then
   * "default ($v)? return e". Each case clause is positioned at its own "case" token, which the
   * loop keeps in tok.
   */
  private Expression parseTypeswitchExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME_LPAR && tok.image == "typeswitch";
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;
    Expression caseExpression = parseExpr();
    requiredToken(Tokenizer.RPAR);
    ExpressionList caseClauses = new DefaultExpressionList();
    tok = requiredKeyword("case");
    Tokenizer.Token tok2 = null;
    do {
      int caseLine = tok.beginLine;
      int caseColumn = tok.beginColumn;
      VarName varName = null;
      if ((tok2 = optionalToken(Tokenizer.DOLLAR)) != null) {
        int begLine2 = tok2.beginLine;
        int begColumn2 = tok2.beginColumn;
        varName = new VarName(parseQName(71));
        finalizeExpression(varName, begLine2, begColumn2);
        // A case variable must be followed by "as"; the default branch's variable takes no type.
        requiredKeyword("as");
      }
      SequenceType matchType = parseSequenceType();
      requiredKeyword("return");
      Expression caseDef = parseExprSingle();
      CaseClause clause = new CaseClause(varName, matchType, caseDef);
      finalizeExpression(clause, caseLine, caseColumn);
      caseClauses.add(clause);
    } while ((tok = optionalKeyword("case")) != null);

    requiredKeyword("default");
    tok2 = null;
    VarName varName = null;
    if ((tok2 = optionalToken(Tokenizer.DOLLAR)) != null) {
      int begLine2 = tok2.beginLine;
      int begColumn2 = tok2.beginColumn;
      varName = new VarName(parseQName(71));
      finalizeExpression(varName, begLine2, begColumn2);
    }
    requiredKeyword("return");
    Expression defaultCase = parseExprSingle();
    TypeswitchExpr expr = new TypeswitchExpr(caseExpression, caseClauses, varName, defaultCase);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * The condition is a full comma expression; the then and else branches are single expressions,
   * and else is required.
   */
  private Expression parseIfExpr(Tokenizer.Token tok) throws XQueryException {
    // Precondition: tok is an if token returned by a nextToken call
    assert tok != null && tok.kind == Tokenizer.NCNAME_LPAR && tok.image == "if";
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    Expression ifExpression = parseExpr();
    requiredToken(Tokenizer.RPAR);
    requiredKeyword("then");
    Expression thenExpression = parseExprSingle();
    requiredKeyword("else");
    Expression elseExpression = parseExprSingle();
    IfExpr expr = new IfExpr(ifExpression, thenExpression, elseExpression);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Operator levels nest from here down: or, and, comparison, range, additive, multiplicative,
   * union, intersect/except, instance of, treat, castable, cast, unary, then value and path
   * expressions. "or" associates left: "a or b or c" becomes OrExpr(OrExpr(a, b), c), each node
   * positioned at its "or" keyword.
   */
  private Expression parseOrExpr() throws XQueryException {
    Expression expr = parseAndExpr();
    Tokenizer.Token tok;
    while ((tok = optionalKeyword("or")) != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      Expression rightOperand = parseAndExpr();
      expr = finalizeExpression(new OrExpr(expr, rightOperand), begLine, begColumn);
    }
    return expr;
  }

  /**
   * Same left-associative loop for "and", with comparisons as operands.
   */
  private Expression parseAndExpr() throws XQueryException {
    Expression expr = parseComparisonExpr();
    Tokenizer.Token tok;
    while ((tok = optionalKeyword("and")) != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      Expression rightOperand = parseComparisonExpr();
      expr = finalizeExpression(new AndExpr(expr, rightOperand), begLine, begColumn);
    }
    return expr;
  }

  /**
   * Both words must follow; optionalKeywords restores "instance" when "of" is missing. At most one
   * instance-of test is applied at this level, positioned at "instance".
   */
  private Expression parseInstanceofExpr() throws XQueryException {
    Expression expr = parseTreatExpr();
    Tokenizer.Token tok = optionalKeywords("instance", "of");
    if (tok != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      SequenceType type = parseSequenceType();
      expr = finalizeExpression(new InstanceofExpr(expr, type), begLine, begColumn);
    }
    return expr;
  }

  /**
   * "treat as" applies at most once, with a full sequence type, positioned at "treat".
   */
  private Expression parseTreatExpr() throws XQueryException {
    Expression expr = parseCastableExpr();
    Tokenizer.Token tok = optionalKeywords("treat", "as");
    if (tok != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      SequenceType type = parseSequenceType();
      expr = finalizeExpression(new TreatExpr(expr, type), begLine, begColumn);
    }
    return expr;
  }

  /**
   * "castable as" here and "cast as" below apply at most once and take a single atomic type with
   * an optional '?', not a sequence type.
   */
  private Expression parseCastableExpr() throws XQueryException {
    Expression expr = parseCastExpr();
    Tokenizer.Token tok = optionalKeywords("castable", "as");
    if (tok != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      SingleType type = parseSingleType();
      expr = finalizeExpression(new CastableExpr(expr, type), begLine, begColumn);
    }
    return expr;
  }

  private Expression parseCastExpr() throws XQueryException {
    Expression expr = parseUnaryExpr();
    Tokenizer.Token tok = optionalKeywords("cast", "as");
    if (tok != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      SingleType type = parseSingleType();
      expr = finalizeExpression(new CastExpr(expr, type), begLine, begColumn);
    }
    return expr;
  }

  /**
   * At most one comparison is built at this level, so comparisons do not chain. Symbolic operator
   * tokens are tried first; a token that is none of them is pushed back and the keyword operators
   * eq, ne, lt, le, gt, ge and is are tried next, each mapped to its own code for ComparisonExpr.
   */
  private Expression parseComparisonExpr() throws XQueryException {
    Expression expr = parseRangeExpr();

    // Symbolic comparison operators first
    Tokenizer.Token opTok = tokenizer.nextToken();
    int operator = -1;
    switch (opTok.kind) {
    case Tokenizer.LT:
      operator = 302;
      break;
    case Tokenizer.GT:
      operator = 304;
      break;
    case Tokenizer.LE:
      operator = 303;
      break;
    case Tokenizer.GE:
      operator = 305;
      break;
    case Tokenizer.PRECEDES:
      operator = 500;
      break;
    case Tokenizer.FOLLOWS:
      operator = 501;
      break;
    case Tokenizer.EQ:
      operator = 300;
      break;
    case Tokenizer.NEQ:
      operator = 301;
      break;
    default: // Look for keyword
      tokenizer.pushBack(opTok);
      break;
    }
    if (operator == -1) {
      opTok = optionalKeyword(Comparisons);
      if (opTok != null) {
        if (opTok.image == "eq") {
          operator = 200;
        } else if (opTok.image == "ne") {
          operator = 201;
        } else if (opTok.image == "lt") {
          operator = 202;
        } else if (opTok.image == "le") {
          operator = 203;
        } else if (opTok.image == "gt") {
          operator = 204;
        } else if (opTok.image == "ge") {
          operator = 205;
        } else if (opTok.image == "is") {
          operator = 400;
        } else
          throw new ParseException("P0001", locationURI, opTok);
      }
    }

    // The node is positioned at the operator token; when no operator follows, operator stays -1
    // and the left operand is returned alone.
    if (operator != -1) {
      int begLine = opTok.beginLine;
      int begColumn = opTok.beginColumn;
      Expression rightOperand = parseRangeExpr();
      expr = finalizeExpression(new ComparisonExpr(expr, operator, rightOperand), begLine,
                                begColumn);
    }
    return expr;
  }

  /**
   * One optional "to" between additive expressions, positioned at "to".
   */
  private Expression parseRangeExpr() throws XQueryException {
    Expression expr = parseAdditiveExpr();
    Tokenizer.Token tok = optionalKeyword("to");
    if (tok != null) {
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      Expression rightOperand = parseAdditiveExpr();
      expr = finalizeExpression(new RangeExpr(expr, rightOperand), begLine, begColumn);
    }
    return expr;
  }

  /**
   * Repeats while '+' or '-' follows, nesting to the left: "a - b + c" becomes
   * AdditiveExpr(AdditiveExpr(a, -, b), +, c). The first other token ends the loop and is pushed
   * back afterwards.
   */
  private Expression parseAdditiveExpr() throws XQueryException {
    Expression expr = parseMultiplicativeExpr();
    Tokenizer.Token tok = null;
    while (true) {
      tok = tokenizer.nextToken();
      if (tok.kind == Tokenizer.PLUS) { // '+'
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;
        Expression rightOperand = parseMultiplicativeExpr();
        expr = finalizeExpression(new AdditiveExpr(expr, 600, rightOperand), begLine, 
                                  begColumn);
      } else if (tok.kind == Tokenizer.MINUS) { // '-'
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;
        Expression rightOperand = parseMultiplicativeExpr();
        expr = finalizeExpression(new AdditiveExpr(expr, 601, rightOperand), begLine, 
                                  begColumn);
      } else {
        break;
      }
    }
    tokenizer.pushBack(tok);
    return expr;
  }

  /**
   * '*' is read as a token and div, idiv and mod as keywords; the loop nests to the left like the
   * additive level.
   */
  private Expression parseMultiplicativeExpr() throws XQueryException {
    Expression expr = parseUnionExpr();
    Tokenizer.Token tok = null;
    while (true) {
      tok = optionalToken(Tokenizer.STAR); // '*'
      if (tok != null) {
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;
        Expression rightOperand = parseUnionExpr();
        expr = finalizeExpression(new MultiplicativeExpr(expr, 700, rightOperand), 
                                  begLine, begColumn);
      } else if ((tok = optionalKeyword(Multiplicatives)) != null) {
        int operator = -1;
        if (tok.image == "div") {
          operator = 701;
        } else if (tok.image == "idiv") {
          operator = 702;
        } else if (tok.image == "mod") {
          operator = 703;
        } else {
          throw new ParseException("P0001", locationURI, tok);
        }
        assert operator != -1;
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;
        Expression rightOperand = parseUnionExpr();
        expr = finalizeExpression(new MultiplicativeExpr(expr, operator, rightOperand), begLine, 
                                  begColumn);
      } else {
        break;
      }
    }
    return expr;
  }

  /**
   * Signs apply recursively, so "+-1" becomes UnaryExpr(plus, UnaryExpr(minus, 1)); with no sign
   * the value expression is parsed. Unary lies below cast, so "-1 cast as T" casts the negated
   * value.
   */
  private Expression parseUnaryExpr() throws XQueryException {
    Tokenizer.Token tok = optionalToken(Tokenizer.PLUS, Tokenizer.MINUS);
    if (tok != null) {
      // A leading plus or minus is a unary operator with a single operand.
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      int unaryType = (tok.kind == Tokenizer.PLUS? 800: 801);
      UnaryExpr expr = new UnaryExpr(unaryType, parseUnaryExpr());
      return finalizeExpression(expr, begLine, begColumn);
    }
    return parseValueExpr();
  }

  /**
   * "union" and '|' build the same node and nest to the left like the other binary levels.
   */
  private Expression parseUnionExpr() throws XQueryException {
    Expression expr = parseIntersectExceptExpr();
    while (true) {
      Tokenizer.Token tok = optionalKeyword("union");
      if (tok == null) {
        tok = optionalToken(Tokenizer.VBAR); // '|'
      }
      if (tok != null) {
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;
        Expression rightOperand = parseIntersectExceptExpr();
        expr = finalizeExpression(new UnionExpr(expr, rightOperand), begLine, begColumn);
      } else {
        break;
      }
    }
    return expr;
  }

  /**
   * intersect and except share a level and nest to the left in source order, each with its own
   * code.
   */
  private Expression parseIntersectExceptExpr() throws XQueryException {
    Expression expr = parseInstanceofExpr();
    while (true) {
      Tokenizer.Token oTok = optionalKeyword(IntersectExcepts);
      if (oTok != null) {
        int operator = (oTok.image == "intersect"? 900: 901);
        int begLine = oTok.beginLine;
        int begColumn = oTok.beginColumn;
        Expression rightOperand = parseInstanceofExpr();
        expr = finalizeExpression(new IntersectExceptExpr(expr, operator, rightOperand), begLine, 
                                  begColumn);
      } else {
        break;
      }
    }
    return expr;
  }

  private Expression parseValueExpr() throws XQueryException {
    Tokenizer.Token tok;
    if ((tok = optionalToken(Tokenizer.PRAGMA_START)) != null) {
      ExpressionList pragmas = new DefaultExpressionList();
      boolean ignoreWS = tokenizer.ignoreWhitespace;
      do {
        int begLine = tok.beginLine;
        int begColumn = tok.beginColumn;

        int pragmaLine;
        int pragmaColumn;

        tokenizer.ignoreWhitespace = false;
        // Skip optional whitespace before the pragma name
        optionalToken(Tokenizer.S);
        QName name = parseQName(52);
        pragmaLine = tokenizer.getCurrentLineNumber();
        pragmaColumn = tokenizer.getCurrentColumnNumber();
        String content = tokenizer.tokenizeUntil("#)");
        if (content == null) {
          Tokenizer.Token tok2 = tokenizer.nextToken();
          throw new ParseException("P0029", locationURI, tok2, new String[] {Integer.toString(begLine), 
                                                                             Integer.toString(begColumn)});
        }
        // Non-empty content must start with whitespace: in "(#p x#)" the content " x" is accepted,
        // while content starting with any other character fails with T0001 at that character.
        if (content.length() == 0) {
          content = "";
        } else if (!Tokenizer.isWhitespace(content.charAt(0))) {
          throw new TokenizeException("T0001", pragmaLine, pragmaColumn, locationURI, 
                                      Character.toString(content.charAt(0)));
        }
        pragmas.add(finalizeExpression(new Pragma(name, content), begLine, begColumn));
        tokenizer.ignoreWhitespace = true;
      } while ((tok = optionalToken(Tokenizer.PRAGMA_START)) != null);
      tokenizer.ignoreWhitespace = ignoreWS;
      requiredToken(Tokenizer.LCURLY);
      // An empty "{}" fails with P0020 and err:XQST0079, positioned at the token after '}'.
      if (optionalToken(Tokenizer.RCURLY) != null) {
        // An extension expression needs a non-empty enclosed expression
        Tokenizer.Token tok2 = tokenizer.nextToken();
        throw new ParseException("P0020", locationURI, "err:XQST0079", tok2);
      }
      Expression expr = parseExpr();
      requiredToken(Tokenizer.RCURLY);
      expr.setPragmas(pragmas);
      if (allPragmas == null) {
        allPragmas = new DefaultExpressionList();
      }
      allPragmas.addAll(pragmas);
      return expr;
    } else if ((tok = optionalKeyword("validate")) != null) {
      Tokenizer.Token tok2 = tok.nonVolatile();
      // Next we expect a validation mode followed by an enclosed expression, or
      // an opening curly brace directly.
      Tokenizer.Token tok3;
      // "validate lax|strict { e }" and "validate { e }" are both accepted, the latter with mode
      // -1; "validate" followed by anything else is pushed back and parsed as a path, for example
      // a step named validate.
      if ((tok3 = optionalKeyword(ValidationModes)) != null) {
        int mode = getValidationModeAsInt(tok3);
        Expression e = parseEnclosedExpr();
        ValidateExpr validateExpr = new ValidateExpr(mode, e);
        finalizeExpression(validateExpr, tok2);
        return validateExpr;
      } else if ((tok3 = optionalToken(Tokenizer.LCURLY)) != null) {
        Expression e = parseEnclosedExpr(tok3);
        ValidateExpr validateExpr = new ValidateExpr(-1, e);
        finalizeExpression(validateExpr, tok2);
        return validateExpr;
      } else {
        tokenizer.pushBack(tok2);
      }
    }
    return parsePathExpr(); // PathExpr subtype
  }

  /**
   * Handles rooted and relative paths. A leading "//" adds a descendant-or-self::node() step and
   * falls through into the '/' case, which puts the root step first: treat as document-node()
   * applied to fn:root(self::node()). For example "//a" gives steps [root,
   * descendant-or-self::node(), a].
   */
  private Expression parsePathExpr() throws XQueryException {
    PathExpr pathExpr = null;
    ExpressionList steps = null;
    Tokenizer.Token tok = tokenizer.nextToken();
    switch (tok.kind) {
    case Tokenizer.SLASHSLASH: { // '//'
      pathExpr = new PathExpr(true);
      finalizeExpression(pathExpr, tok);
      steps = pathExpr.getSteps();
      // A leading '//' adds a descendant-or-self::node() step
      Expression anyKindKeyWord = finalizeExpression(new AnyKindTest(), tok);
      AxisStep anyDescendant = new AxisStep(AxisStep.DESCENDANT_OR_SELF, anyKindKeyWord, true);
      steps.add(finalizeExpression(anyDescendant, tok));
    }
    case Tokenizer.SLASH: { // '/'
      // When falling through from "//", the PathExpr already exists and only the root step is
      // added.
      if (pathExpr == null) {
        pathExpr = new PathExpr(true);
        finalizeExpression(pathExpr, tok);
        steps = pathExpr.getSteps();
      }
      // Path expression starts from the root.
      DocumentTest documentKeyWord = new DocumentTest();
      SequenceType type = new SequenceType(SequenceType.ONE,
                                           finalizeExpression(documentKeyWord, tok));
      finalizeExpression(type, tok);
      AxisStep selfAxisRoot = new AxisStep(AxisStep.SELF, finalizeExpression(new AnyKindTest(), tok));
      finalizeExpression(selfAxisRoot, tok);
      FunctionCall fs_root = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_ROOT,
                                                                     DefaultExpressionList.create(selfAxisRoot));
      finalizeExpression(fs_root, tok);
      finalizeExpression(fs_root.getName(), tok);
      TreatExpr rootExpr = new TreatExpr(fs_root, type);
      finalizeExpression(rootExpr, tok);
      // Inserted at index 0 so it precedes the descendant step added in the "//" case.
      steps.add(0, rootExpr);
      // After a lone '/', a following token that can begin a step continues the path; any other
      // token ends it, so "/" at the end of input yields just the root expression.
      if (tok.kind == Tokenizer.SLASH) {
        // A lone '/' is not followed by a step
        Tokenizer.Token tok2 = tokenizer.nextToken();
        switch (tok2.kind) {
        case Tokenizer.STRING_LITERAL:
        case Tokenizer.INTEGER_LITERAL:
        case Tokenizer.DECIMAL_LITERAL:
        case Tokenizer.DOUBLE_LITERAL:
        case Tokenizer.NCNAME:
        case Tokenizer.QNAME:
        case Tokenizer.DOLLAR:
        case Tokenizer.DOT:
        case Tokenizer.DOTDOT:
        case Tokenizer.LPAR:
        case Tokenizer.LT:
        case Tokenizer.XML_COMMENT_START:
        case Tokenizer.XML_PI_START:
        case Tokenizer.AT:
        case Tokenizer.NCNAME_LPAR:
        case Tokenizer.QNAME_LPAR:
        case Tokenizer.AXIS:
        case Tokenizer.ANY_LOCAL_PART:
        case Tokenizer.ANY_PREFIX:
        case Tokenizer.STAR:
          tokenizer.pushBack(tok2);
          break;
        default:
          tokenizer.pushBack(tok2);
          // steps holds only the root expression here, so that expression is returned instead of
          // the PathExpr.
          return (steps.size() == 1? steps.get(0): pathExpr);
        }
      }
      break;
    }
    // A relative path starts with any step; a step with no '/' or "//" after it is returned as is,
    // so "a" yields an AxisStep rather than a one-step PathExpr.
    default: {
      Expression firstStep = parseStepExpr(tok);
      tok = tokenizer.nextToken();
      switch (tok.kind) {
      case Tokenizer.SLASH:
        pathExpr = new PathExpr();
        finalizeExpression(pathExpr, firstStep.getLineNumber(), firstStep.getColumnNumber());
        steps = pathExpr.getSteps();
        steps.add(firstStep);
        break;
      case Tokenizer.SLASHSLASH:
        pathExpr = new PathExpr();
        finalizeExpression(pathExpr, firstStep.getLineNumber(), firstStep.getColumnNumber());
        steps = pathExpr.getSteps();
        steps.add(firstStep);
        // '//' adds a descendant-or-self::node() step
        Expression anyKindKeyWord = finalizeExpression(new AnyKindTest(), tok);
        AxisStep anyDescendant = new AxisStep(AxisStep.DESCENDANT_OR_SELF, anyKindKeyWord, true);
        finalizeExpression(anyDescendant, tok);
        steps.add(anyDescendant);
        break;
      default:
        tokenizer.pushBack(tok);
        return firstStep;
      }
    }
      break;
    }

    assert pathExpr != null && steps != null;
    // Each separator must be followed by a step, and "//" inserts descendant-or-self::node()
    // first, so "a//b" gives steps [a, descendant-or-self::node(), b]. The first token that is not
    // a separator ends the path and is pushed back.
    while (true) {
      steps.add(parseStepExpr());
      tok = tokenizer.nextToken();
      switch (tok.kind) {
      case Tokenizer.SLASH:
        break;
      case Tokenizer.SLASHSLASH:
        Expression anyKindKeyWord = finalizeExpression(new AnyKindTest(), tok);
        AxisStep anyDescendant = new AxisStep(AxisStep.DESCENDANT_OR_SELF, anyKindKeyWord, true);
        finalizeExpression(anyDescendant, tok);
        steps.add(anyDescendant);
        break;
      default:
        tokenizer.pushBack(tok);
        return pathExpr;
      }
    }
  }

  private Expression parseStepExpr() throws XQueryException {
    return parseStepExpr(tokenizer.nextToken());
  }

  /**
   * Parses one primary expression or axis step from its first token, then any predicates.
   */
  private Expression parseStepExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null;
    Expression expr = null;
    ExpressionList predicates = null;
    Tokenizer.Token tok2 = null;
    switch (tok.kind) {
    case Tokenizer.STRING_LITERAL: {
      expr = parseStringLiteral(tok);
    }
      break;
    case Tokenizer.INTEGER_LITERAL: {
      expr = finalizeExpression(new Literal(Literal.INTEGER, tok.image), tok);
    }
      break;
    case Tokenizer.DECIMAL_LITERAL: {
      expr = finalizeExpression(new Literal(Literal.DECIMAL, tok.image), tok);
    }
      break;
    case Tokenizer.DOUBLE_LITERAL: {
      expr = finalizeExpression(new Literal(Literal.DOUBLE, tok.image), tok);
    }
      break;
    case Tokenizer.NCNAME: {
      // These words start a computed constructor only when followed by a name or '{'. Name forms
      // exist for element, attribute and processing-instruction (the latter with an unprefixed
      // name only); brace forms for element, attribute, processing-instruction, document, comment
      // and text. Any other follower, or a combination with no branch, is pushed back and the word
      // becomes a child name test.
      if (tok.image == "element" || tok.image == "namespace" || tok.image == "attribute" || 
          tok.image == "processing-instruction" || tok.image == "document" || 
          tok.image == "comment" || tok.image == "text") {
        tok = tok.nonVolatile();
        Tokenizer.Token compCons = tokenizer.nextToken();
        if (compCons.kind == Tokenizer.NCNAME || compCons.kind == Tokenizer.QNAME) {
          // An empty "{}" leaves the content expression null for element, attribute and
          // processing-instruction constructors.
          if (tok.image == "element") // ElementComp
          {
            QName name = parseQName(15, compCons);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompElemConstructor(name, contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "attribute") {
            QName name = parseQName(12, compCons);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompAttrConstructor(name, contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "processing-instruction" && compCons.kind == Tokenizer.NCNAME) {
            Expression target = finalizeExpression(new CompNCName(compCons.image), compCons);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompPIConstructor(target, contentExpr);
            finalizeExpression(expr, tok);
          }
        } else if (compCons.kind == Tokenizer.LCURLY) {
          if (tok.image == "element") // ElementComp
          {
            // In the brace form the name is a computed expression in its own braces, followed by
            // the content braces.
            Expression nameExpr = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompElemConstructor(nameExpr, contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "attribute") {
            Expression nameExpr = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompAttrConstructor(nameExpr, contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "processing-instruction") {
            Expression target = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            requiredToken(Tokenizer.LCURLY);
            Expression contentExpr = null;
            // Content is optional
            if (optionalToken(Tokenizer.RCURLY) == null) {
              contentExpr = parseExpr();
              requiredToken(Tokenizer.RCURLY);
            }
            expr = new CompPIConstructor(target, contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "document") {
            // document, comment and text take their content in a single pair of braces, and a
            // content expression is required.
            Expression e = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            expr = new CompDocConstructor(e);
            finalizeExpression(expr, tok);
          } else if (tok.image == "comment") {
            Expression contentExpr = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            expr = new CompCommentConstructor(contentExpr);
            finalizeExpression(expr, tok);
          } else if (tok.image == "text") {
            Expression contentExpr = parseExpr();
            requiredToken(Tokenizer.RCURLY);
            expr = new CompTextConstructor(contentExpr);
            finalizeExpression(expr, tok);
          }
        }
        if (expr == null) {
          tokenizer.pushBack(compCons);
        }
      } else if (tok.image == "ordered") {
        tok = tok.nonVolatile();
        if (optionalToken(Tokenizer.LCURLY) != null) {
          // Inside ordered { } or unordered { } the mode is switched so finalizeExpression stamps
          // every inner node with it, then restored; the inner expression itself is returned, with
          // no node for the braces.
          int oldOrdering = orderingMode;
          orderingMode = ORDERED;
          expr = parseExpr();
          requiredToken(Tokenizer.RCURLY);
          orderingMode = oldOrdering;
        } else {
          tokenizer.pushBack(tok);
        }
      } else if (tok.image == "unordered") {
        tok = tok.nonVolatile();
        if (optionalToken(Tokenizer.LCURLY) != null) {
          int oldOrdering = orderingMode;
          orderingMode = UNORDERED;
          expr = parseExpr();
          requiredToken(Tokenizer.RCURLY);
          orderingMode = oldOrdering;
        } else {
          tokenizer.pushBack(tok);
        }
      } else if (tok.image == "declare") {
        tok = tok.nonVolatile();
        // "declare" followed by '(' is re-kinded to a name-with-parenthesis token and parsed
        // again, so it becomes a call to a function named declare.
        if (optionalToken(Tokenizer.LPAR) != null) {
          tok.kind = Tokenizer.NCNAME_LPAR;
          return parseStepExpr(tok);
        }
      }
      // Any NCNAME not consumed above is a child-axis name test.
      if (expr == null) {
        expr = finalizeExpression(new AxisStep(AxisStep.CHILD, parseNodeTest(tok)), tok);
      }
    }
      break;
    case Tokenizer.QNAME:
    case Tokenizer.ANY_LOCAL_PART:
    case Tokenizer.ANY_PREFIX:
    case Tokenizer.STAR:
      expr = finalizeExpression(new AxisStep(AxisStep.CHILD, parseNodeTest(tok)), tok);
      break;
    case Tokenizer.DOLLAR: { // '$'
      // The variable node is positioned at '$', not at the name.
      expr = finalizeExpression(new VarName(parseQName(71)), tok);
    }
      break;
    case Tokenizer.DOT: {
      expr = finalizeExpression(new ContextItemExpr(), tok);
    }
      break;
    case Tokenizer.DOTDOT: {
      // ".." becomes parent::node().
      expr = finalizeExpression(
      new AxisStep(AxisStep.PARENT, finalizeExpression(new AnyKindTest(), tok), true), tok);
    }
      break;
    case Tokenizer.LPAR: { // '('
      int begLine = tok.beginLine;
      int begColumn = tok.beginColumn;
      // "()" becomes an empty Expr; a parenthesized expression is returned without a wrapper node,
      // so "(1)" is just the literal.
      tok2 = optionalToken(Tokenizer.RPAR);
      if (tok2 != null) {
        // If we find "(" ")" then it's "empty sequence";
        expr = new Expr();
        finalizeExpression(expr, begLine, begColumn);
      } else {
        // Expr
        expr = parseExpr();
        requiredToken(Tokenizer.RPAR);
      }
    }
      break;
    case Tokenizer.LT:
      expr = parseDirElemConstructor(tok);
      break;
    case Tokenizer.XML_COMMENT_START:
      expr = parseDirCommentConstructor(tok);
      break;
    case Tokenizer.XML_PI_START:
      expr = parseDirPIConstructor(tok);
      break;
    case Tokenizer.AT: {
      expr = finalizeExpression(new AxisStep(AxisStep.ATTRIBUTE, parseNodeTest(), true), tok);
    }
      break;
    case Tokenizer.NCNAME_LPAR:
      // Kind-test names fused with '(' make an axis step: attribute and schema-attribute use the
      // code AxisMapping gives to attribute, the rest the code it gives to child. Other names with
      // '(' are function calls.
      if (tok.image == "document-node" || tok.image == "element" || tok.image == "attribute" || 
          tok.image == "schema-element" || tok.image == "schema-attribute" || 
          tok.image == "processing-instruction" || tok.image == "comment" || 
          tok.image == "text" || tok.image == "node") {
        int axis = (tok.image == "attribute" || tok.image == "schema-attribute"? 1102: 
                      1100);
        expr = finalizeExpression(new AxisStep(axis, parseKindTest(tok)), tok);
      } else {
        expr = parseFunctionCall(tok);
      }
      break;
    case Tokenizer.QNAME_LPAR: {
      expr = parseFunctionCall(tok);
    }
      break;
    case Tokenizer.AXIS: {
      // Explicit axes are looked up by name; a name missing from AxisMapping fails with P0013.
      Integer i = (Integer)AxisMapping.get(tok.image);
      if (i == null) {
        throw new ParseException("P0013", locationURI, tok, tok.getErrorImage());
      }
      expr = finalizeExpression(new AxisStep(i.intValue(), parseNodeTest()), tok);
    }
      break;
    default: {
      // Any other token cannot start a step and fails with P0016 showing it.
      throw new ParseException("P0016", locationURI, tok, tok.getErrorImage());
    }
    }

    assert expr != null;
    // Predicates repeat, each a full expression between '[' and ']'. An axis step keeps them
    // itself, so "a[1][2]" is one AxisStep with two predicates; anything else is wrapped, so
    // "$x[1]" becomes FilterExpr(VarName, [1]) positioned at the variable.
    Tokenizer.Token lbr = optionalToken(Tokenizer.LSB); // '['
    if (lbr != null) {
      predicates = new DefaultExpressionList();
      do {
        Expression e = parseExpr();
        predicates.add(e);
        requiredToken(Tokenizer.RSB);
      } while (optionalToken(Tokenizer.LSB) != null);

      // If the type of expression is an axis step then simply associate
      // the predicates to expr. Otherwise create a filter expression.
      if (expr.getExpressionKind() == Expression.AXIS_STEP) {
        ((AxisStep)expr).setPredicates(predicates);
      } else {
        Expression primaryExpr = expr;
        expr = new FilterExpr(primaryExpr, predicates);
        finalizeExpression(expr, primaryExpr.getLineNumber(), primaryExpr.getColumnNumber());
      }
    }
    return expr;
  }

  /**
   * Arguments are single expressions separated by commas; "f()" leaves the parameter list null.
   * The call is positioned at its name.
   */
  private FunctionCall parseFunctionCall(Tokenizer.Token tok) throws XQueryException {
    // Pre-condition: The caller has already read tok, the function name token
    assert tok != null &&
    (tok.kind == Tokenizer.NCNAME_LPAR || tok.kind == Tokenizer.QNAME_LPAR);
    Tokenizer.Token tok2 = null;
    // The fused name token is re-kinded to QNAME so parseQName accepts it in the function-call
    // context.
    tok.kind = Tokenizer.QNAME;
    QName name = parseQName(32, tok);
    ExpressionList params = null;
    FunctionCall expr = null;
    if ((tok2 = optionalToken(Tokenizer.RPAR)) != null) {
      // () arguments.
      expr = new FunctionCall(name);
    } else {
      // Parse list of expressions separated by ','
      params = new DefaultExpressionList();
      do {
        Expression paramExpr = parseExprSingle();
        params.add(paramExpr);
      } while (optionalToken(Tokenizer.COMMA) != null);
      requiredToken(Tokenizer.RPAR);
      expr = new FunctionCall(name, params);
    }
    finalizeExpression(expr, name.getLineNumber(), name.getColumnNumber());
    return expr;
  }

  private Expression parseNodeTest() throws XQueryException {
    return parseNodeTest(tokenizer.nextToken());
  }

  /**
   * A name fused with '(' is a kind test; names and wildcard tokens become a NameTest whose QName
   * comes from QName.valueOf on the token image, so '*', 'p:*' and '*:n' all pass through QName.
   * Other tokens fail with P0012.
   */
  private Expression parseNodeTest(Tokenizer.Token tok) throws XQueryException {
    assert tok != null;
    Expression node = null;
    switch (tok.kind) {
    case Tokenizer.NCNAME_LPAR:
      node = parseKindTest(tok);
      break;
    case Tokenizer.NCNAME:
    case Tokenizer.QNAME:
    case Tokenizer.ANY_LOCAL_PART:
    case Tokenizer.ANY_PREFIX:
    case Tokenizer.STAR:
      QName name = QName.valueOf(tok.image);
      finalizeExpression(name, tok);
      NameTest nameTest = new NameTest(name);
      finalizeExpression(nameTest, tok);
      node = nameTest;
      break;
    default:
      throw new ParseException("P0012", locationURI, tok, Tokenizer.TokenName[tok.kind]);
    }
    return node;
  }

  /**
   * Parses a direct element constructor with whitespace made significant, switching it on only
   * briefly to skip whitespace between attributes and restoring the caller's setting on success.
   * It reads the start tag name, attributes with quoted values, then either TAG_OPEN_END or '>'
   * followed by content and the matching end tag.
   */
  private DirElemConstructor parseDirElemConstructor(Tokenizer.Token tok) throws XQueryException {
    // Precondition: The Tokenizer has read '<' and returned it as a token to
    // the parser.
    assert tok != null && tok.kind == Tokenizer.LT;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;
    boolean ignoreWS = tokenizer.ignoreWhitespace;
    int currentCharPos = 0;
    tokenizer.ignoreWhitespace = false;
    Tokenizer.Token tok2 = null;

    QName tagName = null;

    try {
      currentCharPos = tokenizer.currentPosition();
      // We parse any string after beginning angle and interpret as name.
      // If the string is not actually a name, then an invalid tag name
      // exception will be thrown.
      tagName = parseQName(25);
    } catch (XQueryException e) {
      // Generate the invalid tag name exception ourselves so we can parse
      // the entire invalid token for the error message.
      throw createInvalidElementNameException(currentCharPos, begLine, begColumn, e);
    }
    tokenizer.ignoreWhitespace = true;
    tokenizer.skipWhitespaces();
    tokenizer.ignoreWhitespace = false;
    tok = tokenizer.nextToken();
    ExpressionList attrList = null;
    // A FOLLOWS token here is shortened: the tokenizer backs up one character and the token is
    // re-kinded to GT with a matching image, so the start tag ends and the backed-up character is
    // read again as content.
    if (tok.kind == Tokenizer.FOLLOWS) {
      // Back up one char and treat the token as the end of the start tag
      tokenizer.backup(1);
      tok.kind = Tokenizer.GT;
      tok.image = Tokenizer.TokenName[tok.kind];
    }
    // Attributes are present unless the start tag ends at once; the loop continues while the token
    // after an attribute is a name.
    if (tok.kind != Tokenizer.GT && tok.kind != Tokenizer.TAG_OPEN_END) {
      do {
        // We have found a symbol representing an attribute name.
        // The token has a prefix if any and the local part of the name.
        QName attrName = parseQName(76, tok);

        // We have parsed the attribute name, now lets parse the attribute value
        assert !tokenizer.ignoreWhitespace;
        tokenizer.ignoreWhitespace = true;
        tokenizer.skipWhitespaces();
        tokenizer.ignoreWhitespace = false;
        // Whitespace is allowed on both sides of '='; the value must start with a quote read as a
        // raw character, otherwise P0007.
        tok2 = requiredToken(Tokenizer.EQ);
        assert !tokenizer.ignoreWhitespace;
        tokenizer.ignoreWhitespace = true;
        tokenizer.skipWhitespaces();
        tokenizer.ignoreWhitespace = false;
        char quoteChar = tokenizer.nextChar();
        if (quoteChar == '\'' || quoteChar == '"') {
          ExpressionList attrValues = new DefaultExpressionList();
          tok2 = null;
          int tokKind = -1;
          AttributeValue value;
          // The quote kind selects the codes given to the value and its character parts, and
          // nextAttributeValueToken reads up to the matching quote.
          if (quoteChar == '"') // " quoted string
          {
            value = new AttributeValue(1800, attrValues);
            tokKind = 1900;
          } else // ' quoted string
          {
            value = new AttributeValue(1801, attrValues);
            tokKind = 1901;
          }
          // The value is positioned one column back because the quote was already consumed by
          // nextChar.
          finalizeExpression(value, tokenizer.getCurrentLineNumber(), 
                             tokenizer.getCurrentColumnNumber() - 1);
          tokenizer.ignoreWhitespace = false;
          while ((tok2 = tokenizer.nextAttributeValueToken(quoteChar)).kind != Tokenizer.ATTRIBUTE_VALUE_QUOTE) {
            switch (tok2.kind) {
            case Tokenizer.ATTRIBUTE_CHAR_CONTENT:
              attrValues.add(finalizeExpression(new AttrCharContent(tokKind, tok2.image, tok2.unparsedImage),
                                                tok2));
              break;
            // '{' in a value starts an enclosed expression; reaching EOF before the closing quote
            // fails with P0008 citing where the value began.
            case Tokenizer.LCURLY:
              Expression e = parseEnclosedExpr(tok2);
              attrValues.add(e);
              break;
            case Tokenizer.EOF:
              throw new ParseException("P0008", locationURI, tok2, 
                                       new String[] {Integer.toString(value.getLineNumber()), 
                                                     Integer.toString(value.getColumnNumber())});
            default:
              assert false;
              throw new ParseException("P0001", locationURI, tok2);
            }
          }

          Attribute attrDecl = new Attribute(attrName, value);
          finalizeExpression(attrDecl, attrName.getLineNumber(), attrName.getColumnNumber());
          if (attrList == null) {
            attrList = new DefaultExpressionList();
          }
          attrList.add(attrDecl);
          tokenizer.ignoreWhitespace = true;
          tokenizer.skipWhitespaces();
          tokenizer.ignoreWhitespace = false;
          // Get next tag
          tok = tokenizer.nextToken();
        } else {
          throw new ParseException("P0007", locationURI, tok);
        }
      } while (tok.kind == Tokenizer.NCNAME || tok.kind == Tokenizer.QNAME);
    }
    // For the TAG_OPEN_END form tagContents stays null; after '>' it is a list even if the element
    // turns out to be empty.
    ExpressionList tagContents = null;
    if (tok.kind == Tokenizer.GT) {
      tagContents = new DefaultExpressionList();
      ElementCharContent cdata = null;
      // isBoundarySpace is true at the start of content and after each enclosed expression, nested
      // element, comment or PI, and false after character content; cdata is the text node that
      // adjacent character tokens are merged into.
      boolean isBoundarySpace = true;
      tokenizer.ignoreWhitespace = false;
      tok2 = tokenizer.nextElementContentToken();
      while (tok2.kind != Tokenizer.TAG_CLOSE_START) {
        switch (tok2.kind) {
        case Tokenizer.EOF:
          // EOF inside content fails with P0010 citing the start tag position.
          throw new ParseException("P0010", locationURI, tok2, 
                                   new String[] {Integer.toString(begLine), 
                                                 Integer.toString(begColumn)});
        case Tokenizer.LCURLY:
          tagContents.add(parseEnclosedExpr(tok2));
          cdata = null;
          isBoundarySpace = true;
          tok2 = tokenizer.nextElementContentToken();
          break;
        case Tokenizer.LT:
          tagContents.add(parseDirElemConstructor(tok2));
          cdata = null;
          isBoundarySpace = true;
          tok2 = tokenizer.nextElementContentToken();
          break;
        case Tokenizer.XML_COMMENT_START:
          tagContents.add(parseDirCommentConstructor(tok2));
          cdata = null;
          isBoundarySpace = true;
          tok2 = tokenizer.nextElementContentToken();
          break;
        case Tokenizer.XML_PI_START:
          tagContents.add(parseDirPIConstructor(tok2));
          cdata = null;
          isBoundarySpace = true;
          tok2 = tokenizer.nextElementContentToken();
          break;
        case Tokenizer.CDATA_START:
          // CDATA section: its content is read up to "]]>" and handled as characters
          tok2.image = tokenizer.tokenizeUntil("]]>");
          tok2.unparsedImage = new StringBuffer().append("<![CDATA[").append(tok2.image)
            .append("]]>").toString();
          // A missing "]]>" fails with P0006; the unparsed text is rebuilt with its delimiters so
          // the merged node keeps the form written in the source.
          if (tok2.image == null) {
            throw new ParseException("P0006", locationURI, tok2);
          }
          // fall through
        case Tokenizer.ELEMENT_CHAR_CONTENT: {
          if (cdata == null) {
            // When stripping, whitespace-only text right after a boundary is looked past: if the
            // next token is another boundary or the end tag, the whitespace is dropped; otherwise
            // it starts a text node and the following character content is appended to it. For
            // example, with strip, "<a> {1} </a>" keeps no text nodes.
            if (stripBoundarySpace && isBoundarySpace && 
                tokenizer.wasElementCharContentAllWhitespace()) {
              // Boundary whitespace is dropped unless other characters follow it
              int line = tok2.beginLine;
              int column = tok2.beginColumn;
              String s = tok2.image;
              String u = tok2.unparsedImage;
              tok2 = tokenizer.nextElementContentToken();
              switch (tok2.kind) {
              case Tokenizer.LCURLY:
              case Tokenizer.LT:
              case Tokenizer.XML_COMMENT_START:
              case Tokenizer.XML_PI_START:
              case Tokenizer.TAG_CLOSE_START:
                break;
              default: {
                cdata = new ElementCharContent(s, u);
                finalizeExpression(cdata, line, column);
                tagContents.add(cdata);
              }
                break;
              }
              // continue reuses the token already fetched by the lookahead instead of reading
              // another.
              continue;
            }
            cdata = new ElementCharContent(tok2.image, tok2.unparsedImage);
            finalizeExpression(cdata, tok2);
            tagContents.add(cdata);
          } else {
            // Adjacent character tokens extend the same node, in both processed and unparsed text.
            cdata.setCharacters(new StringBuffer().append(cdata.getCharacters()).append(
              tok2.image).toString());
            cdata.setUnparsedCharacters(new StringBuffer().append(cdata.getUnparsedCharacters()).append(
              tok2.unparsedImage).toString());
          }
          isBoundarySpace = false;
          tok2 = tokenizer.nextElementContentToken();
        }
          break;
        default:
          assert false;
          throw new ParseException("P0001", locationURI, tok2);
        }
      }

      // End tag: its name must match the start tag
      assert tok2.kind == Tokenizer.TAG_CLOSE_START;
      assert !tokenizer.ignoreWhitespace;
      // A tokenizer failure on the end tag name, or a token that is not a name, is reported
      // through createInvalidElementNameException with the raw text of the end tag.
      try {
        currentCharPos = tokenizer.currentPosition();
        tok2 = tokenizer.nextToken();
      } catch (XQueryException e2) {
        throw createInvalidElementNameException(currentCharPos, tok2.beginLine, 
                                                tok2.beginColumn, e2);
      }
      if (tok2.kind != Tokenizer.NCNAME && tok2.kind != Tokenizer.QNAME) {
        throw createInvalidElementNameException(currentCharPos, tok2.beginLine, 
                                                tok2.beginColumn, null);
      }
      // Names are compared as written: "<p:a></p:a>" matches, while "<a></b>" fails with P0011
      // citing where the start tag name was.
      if (!tok2.image.equals(tagName.toString())) {
        throw new ParseException("P0011", locationURI, tok2, 
                                 new String[] {tok2.image, tagName.toString(), 
                                               Integer.toString(tagName.getLineNumber()), 
                                               Integer.toString(tagName.getColumnNumber())});
      }
      tokenizer.ignoreWhitespace = true;
      tokenizer.skipWhitespaces();
      tokenizer.ignoreWhitespace = false;
      Tokenizer.Token tok3 = tokenizer.nextToken();
      // After optional whitespace the end tag must close with '>'; FOLLOWS is shortened to GT the
      // same way as in the start tag.
      if (tok3.kind == Tokenizer.FOLLOWS) {
        tokenizer.backup(1);
        tok3.kind = Tokenizer.GT;
        tok3.image = Tokenizer.TokenName[tok3.kind];
      } else if (tok3.kind != Tokenizer.GT) {
        tokenizer.pushBack(tok3);
        requiredToken(Tokenizer.GT);
      }
    } else if (tok.kind != Tokenizer.TAG_OPEN_END) {
      // A start tag that ends with neither GT nor TAG_OPEN_END fails with P0009.
      throw new ParseException("P0009", locationURI, tok);
    }

    DirElemConstructor expr = new DirElemConstructor(tagName, attrList, tagContents);
    finalizeExpression(expr, begLine, begColumn);
    tokenizer.ignoreWhitespace = ignoreWS;
    return expr;
  }

  private XQueryException createInvalidElementNameException(int currentCharPos, int beginLine, 
                                                            int beginColumn, Throwable ex) {
    tokenizer.backup(tokenizer.currentPosition() - currentCharPos);
    FastStringBuffer fsb = new FastStringBuffer();
    while (true) {
      char c = tokenizer.nextChar();
      if (c == '/' || c == '>' || c == '\uffff') {
        break;
      }
      fsb.append(c);
    }
    String s = Expression.getExpressionDescription(25, false);
    return new ParseException("P0027", locationURI, beginLine, beginColumn, 
                              new String[] {s, fsb.toString()}, ex);
  }

  /**
   * Reads a processing instruction with whitespace significant; the target must be an NCNAME and
   * must not be xml in any letter case (P0019).
   */
  private Expression parseDirPIConstructor(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.XML_PI_START;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;
    boolean ignoreWS = tokenizer.ignoreWhitespace;
    tokenizer.ignoreWhitespace = false;
    tok = requiredToken(Tokenizer.NCNAME);
    String target = tok.image;
    if (target.equalsIgnoreCase("xml")) {
      throw new ParseException("P0019", locationURI, tok, target);
    }
    tokenizer.ignoreWhitespace = true;
    boolean foundSpace = tokenizer.skipWhitespaces();
    tokenizer.ignoreWhitespace = false;
    // Content runs up to "?>"; a missing "?>" fails with P0005 at the PI start through a token
    // made only to carry that position. Non-empty content must be separated from the target by
    // whitespace, otherwise P0003.
    String content = tokenizer.tokenizeUntil("?>");
    if (content == null) {
      Tokenizer.Token tok2 = new Tokenizer.Token();
      tok2.beginLine = begLine;
      tok2.beginColumn = begColumn;
      throw new ParseException("P0005", locationURI, tok2);
    } else if (content.length() > 0) {
      if (!foundSpace) {
        throw new ParseException("P0003", locationURI, tok, 
                                 new String[] {Tokenizer.TokenName[2], 
                                               Character.toString(content.charAt(0)), ""});
      }
    }
    tokenizer.ignoreWhitespace = ignoreWS;
    DirPIConstructor pi = new DirPIConstructor(target, content);
    return finalizeExpression(pi, begLine, begColumn);
  }

  /**
   * Comment text is read raw up to "-->"; a missing end fails with P0004, and text containing "--"
   * fails with P0025, for example "<!-- a -- b -->".
   */
  private Expression parseDirCommentConstructor(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.XML_COMMENT_START;
    String comment = tokenizer.tokenizeUntil("-->");
    if (comment == null) {
      throw new ParseException("P0004", locationURI, tok);
    } else if (comment.indexOf("--") != -1) {
      throw new ParseException("P0025", locationURI, tok);
    }
    DirCommentConstructor cmt = new DirCommentConstructor(comment);
    return finalizeExpression(cmt, tok);
  }

  private Expression parseEnclosedExpr() throws XQueryException {
    return parseEnclosedExpr(requiredToken(Tokenizer.LCURLY));
  }

  /**
   * Whitespace is skipped inside the braces even when called from whitespace-sensitive constructor
   * parsing, and the caller's setting is restored after '}'.
   */
  private Expression parseEnclosedExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.LCURLY;
    boolean ignoreWS = tokenizer.ignoreWhitespace;
    tokenizer.ignoreWhitespace = true;
    Expression expr = parseExpr();
    requiredToken(Tokenizer.RCURLY);
    tokenizer.ignoreWhitespace = ignoreWS;
    return expr;
  }

  /**
   * Returns null when no "as" follows.
   */
  private SequenceType parseOptionalTypeDeclaration() throws XQueryException {
    Tokenizer.Token tok = optionalKeyword("as");
    if (tok != null) {
      return parseSequenceType();
    }
    return null;
  }

  /**
   * A trailing '?' is recorded as a flag on the SingleType, which is positioned at the type name.
   */
  private SingleType parseSingleType() throws XQueryException {
    AtomicType t = parseAtomicType();
    Tokenizer.Token tok = optionalToken(Tokenizer.QUESTION); // '?'
    SingleType s = new SingleType(t, (tok != null));
    finalizeExpression(s, t.getLineNumber(), t.getColumnNumber());
    return s;
  }

  private SequenceType parseItemType() throws XQueryException {
    return parseItemType(tokenizer.nextToken(), false);
  }

  /**
   * A name token is pushed back and read again as an atomic type; "item(" needs ')' and gives
   * AnyItemType; other fused names are kind tests. Unusable tokens fail with P0030 inside a
   * sequence type and P0033 otherwise. The result always has occurrence ONE, which
   * parseSequenceType may change.
   */
  private SequenceType parseItemType(Tokenizer.Token tok, boolean isSequenceType)
  throws XQueryException {
    Expression itemTest = null;
    switch (tok.kind) {
    case Tokenizer.NCNAME:
    case Tokenizer.QNAME: // QName
    {
      tokenizer.pushBack(tok); // Backup for atomic type
      itemTest = parseAtomicType(); // AtomicType
    }
      break;
    case Tokenizer.NCNAME_LPAR:
      if (tok.image == "item") {
        requiredToken(Tokenizer.RPAR);
        itemTest = finalizeExpression(new AnyItemType(), tok);
        break;
      }
      itemTest = parseKindTest(tok); // KindTest
      break;
    default:
      if (isSequenceType) {
        throw new ParseException("P0030", locationURI, tok, tok.getErrorImage());
      }
      throw new ParseException("P0033", locationURI, tok, tok.getErrorImage());
    }
    SequenceType sequenceType = new SequenceType(SequenceType.ONE, itemTest);
    finalizeExpression(sequenceType, itemTest.getLineNumber(), itemTest.getColumnNumber());
    return sequenceType;
  }

  /**
   * "empty-sequence()" returns a ZERO type without reading an occurrence indicator. A
   * ParseException before the item type is rethrown at the same position with the caught exception
   * as cause; errors from the item type itself pass unchanged.
   */
  private SequenceType parseSequenceType() throws XQueryException {
    // Errors raised before the item type is parsed are reported as P0023
    boolean beforeItemType = true;
    SequenceType sequenceType;
    try {
      Tokenizer.Token tok = tokenizer.nextToken();
      if (tok.kind == Tokenizer.NCNAME_LPAR && tok.image == "empty-sequence") {
        requiredToken(Tokenizer.RPAR);
        SequenceType emptyType = new SequenceType(SequenceType.ZERO);
        finalizeExpression(emptyType, tok);
        return emptyType;
      }
      beforeItemType = false;
      sequenceType = parseItemType(tok, true);
    } catch (ParseException ex) {
      if (beforeItemType) {
        throw new ParseException("P0023", ex.getModuleURI(), ex.getLineNumber(), 
                                 ex.getColumnNumber(), ex.getRawMessage(), ex);
      } 
      throw ex;
    }
    assert sequenceType != null;
    // Occurrence indicator
    int occurrence = 103;
    // 103 is kept when no indicator follows; '*', '+' and '?' each set their own code, and any
    // other token is pushed back.
    Tokenizer.Token tok = tokenizer.nextToken();
    switch (tok.kind) {
    case Tokenizer.STAR: // '*'
      occurrence = 101;
      break;
    case Tokenizer.PLUS: // '+'
      occurrence = 102;
      break;
    case Tokenizer.QUESTION: // '?'
      occurrence = 100;
      break;
    default:
      tokenizer.pushBack(tok);
      break;
    }
    sequenceType.setOccurrenceIndicator(occurrence);
    return sequenceType;
  }

  private AtomicType parseAtomicType() throws XQueryException {
    QName typeName = parseQName(3);
    AtomicType atomicType = new AtomicType(typeName);
    finalizeExpression(atomicType, typeName.getLineNumber(), typeName.getColumnNumber());
    return atomicType;
  }

  /**
   * Parses a kind test after its fused "name(". document-node takes nothing or one nested element(
   * or schema-element( test; element and attribute take nothing or a name or '*', optionally ",
   * TypeName", element also '?' after the type; schema-element and schema-attribute require a
   * name; processing-instruction takes an optional NCName or string; comment, text and node take
   * nothing. Unknown names fail with P0014.
   */
  private KindTest parseKindTest(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME_LPAR;
    Tokenizer.Token tok2 = null;
    KindTest kind = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;
    if (tok.image == "document-node") {
      tok2 = tokenizer.nextToken();
      if (tok2.kind == Tokenizer.RPAR) {
        kind = new DocumentTest();
      } else if (tok2.kind == Tokenizer.NCNAME_LPAR &&
          (tok2.image == "element" || tok2.image == "schema-element")) {
        KindTest elementTest = parseKindTest(tok2); // ElementTest or SchemaElementTest
        requiredToken(Tokenizer.RPAR);
        kind = new DocumentTest(elementTest);
      } else {
        throw new ParseException("P0003", locationURI, tok2, 
                                 new String[] {"element( | schema-element(", tok2.getErrorImage(), 
                                               ""});
      }
    } else if (tok.image == "element") {
      tok2 = tokenizer.nextToken();
      if (tok2.kind != Tokenizer.RPAR) {
        QName elementName = null;
        QName typeName = null;
        boolean nillable = false;
        elementName = parseQNameOrWildCard(27, tok2);
        tok2 = optionalToken(Tokenizer.COMMA);
        if (tok2 != null) {
          // Parse the typename followed by optional '?'
          typeName = parseQName(-1);
          tok2 = optionalToken(Tokenizer.QUESTION);
          if (tok2 != null) {
            nillable = true;
          }
        }
        requiredToken(Tokenizer.RPAR);
        kind = new ElementTest(elementName, typeName, nillable);
      } else {
        kind = new ElementTest();
      }
    } else if (tok.image == "attribute") {
      tok2 = tokenizer.nextToken();
      if (tok2.kind != Tokenizer.RPAR) {
        QName attrName = null;
        QName typeName = null;
        attrName = parseQNameOrWildCard(4, tok2);
        tok2 = optionalToken(Tokenizer.COMMA);
        if (tok2 != null) {
          typeName = parseQName(-1);
        }
        requiredToken(Tokenizer.RPAR);
        kind = new AttributeTest(attrName, typeName);
      } else {
        kind = new AttributeTest();
      }
    } else if (tok.image == "schema-element") {
      QName name = parseQName(59);
      requiredToken(Tokenizer.RPAR);
      kind = new SchemaElementTest(name);
    } else if (tok.image == "schema-attribute") {
      QName attrName = parseQName(58);
      requiredToken(Tokenizer.RPAR);
      kind = new SchemaAttributeTest(attrName);
    } else if (tok.image == "processing-instruction") {
      String piName = null;
      tok2 = optionalToken(Tokenizer.NCNAME);
      if (tok2 != null || (tok2 = optionalToken(Tokenizer.STRING_LITERAL)) != null) {
        piName = tok2.image;
      }
      requiredToken(Tokenizer.RPAR);
      kind = new PITest(piName);
    } else if (tok.image == "comment") {
      requiredToken(Tokenizer.RPAR);
      kind = new CommentTest();
    } else if (tok.image == "text") {
      requiredToken(Tokenizer.RPAR);
      kind = new TextTest();
    } else if (tok.image == "node") {
      requiredToken(Tokenizer.RPAR);
      kind = new AnyKindTest();
    } else {
      throw new ParseException("P0014", locationURI, tok, tok.getErrorImage());
    }

    assert kind != null;
    // Every kind test is positioned at its fused name token.
    finalizeExpression(kind, begLine, begColumn);
    return kind;
  }

  /**
   * A '*' token is re-kinded so that parseQName takes it and QName.valueOf receives "*".
   */
  private QName parseQNameOrWildCard(int context, Tokenizer.Token tok) throws XQueryException {
    assert tok != null;
    if (tok.kind == Tokenizer.STAR) {
      // Treat the wildcard '*' as a QName so that parseQName accepts it.
      tok.kind = Tokenizer.QNAME;
    }
    return parseQName(context, tok);
  }

  /**
   * Reads "insert node|nodes source", then into, after, before, or "as first|last into", then the
   * target; each placement gets its own code.
   */
  private Expression parseInsertExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "insert";
    InsertExpr expr = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    tok = requiredKeyword(NodeOrNodes);
    Expression insertExpr = parseExprSingle();
    int insertExprTarget = 0;
    tok = requiredKeyword(InsertExprTargetChoice);
    if (tok.image == "after") {
      insertExprTarget = 2003;
    } else if (tok.image == "before") {
      insertExprTarget = 2004;
    } else if (tok.image == "into") {
      insertExprTarget = 2000;
    } else if (tok.image == "as") {
      tok = requiredKeyword(FirstLast);
      if (tok.image == "first") {
        insertExprTarget = 2001;
      } else if (tok.image == "last") {
        insertExprTarget = 2002;
      }
      tok = requiredKeyword("into");
    }
    Expression target = parseExprSingle();
    expr = new InsertExpr(insertExpr, insertExprTarget, target);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Reads "delete node|nodes target".
   */
  private Expression parseDeleteExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "delete";
    DeleteExpr expr = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    tok = requiredKeyword(NodeOrNodes);
    Expression target = parseExprSingle();
    expr = new DeleteExpr(target);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Reads "replace (value of)? node target with expr"; valueOf records whether "value of" was
   * present.
   */
  private Expression parseReplaceExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "replace";
    ReplaceExpr expr = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    boolean valueOf = false;
    tok = requiredKeyword(NodeOrValue);
    if (tok.image == "value") {
      tok = requiredKeyword("of");
      tok = requiredKeyword("node");
      valueOf = true;
    }
    Expression targetExpr = parseExprSingle();
    tok = requiredKeyword("with");
    Expression replaceExpr = parseExprSingle();
    expr = new ReplaceExpr(targetExpr, replaceExpr, valueOf);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Reads "rename node target as newName", both single expressions.
   */
  private Expression parseRenameExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "rename";
    RenameExpr expr = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    tok = requiredKeyword("node");
    Expression target = parseExprSingle();
    tok = requiredKeyword("as");
    Expression newName = parseExprSingle();
    expr = new RenameExpr(target, newName);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Reads "copy $v := e (, $v := e)* modify e return e", each binding a TRANSFORM VarDecl
   * positioned at its name.
   */
  private Expression parseTransformExpr(Tokenizer.Token tok) throws XQueryException {
    assert tok != null && tok.kind == Tokenizer.NCNAME && tok.image == "copy";
    TransformExpr expr = null;
    int begLine = tok.beginLine;
    int begColumn = tok.beginColumn;

    ExpressionList sourceExpr = new DefaultExpressionList();
    do {
      requiredToken(Tokenizer.DOLLAR);
      QName varName = parseQName(70);
      requiredToken(Tokenizer.ASSIGN);
      Expression e = parseExprSingle();
      VarDecl copySource = new VarDecl(VarDecl.TRANSFORM, varName, e);
      finalizeExpression(copySource, varName.getLineNumber(), varName.getColumnNumber());
      sourceExpr.add(copySource);
    } while (optionalToken(Tokenizer.COMMA) != null);

    tok = requiredKeyword("modify");
    Expression modifyExpr = parseExprSingle();
    tok = requiredKeyword("return");
    Expression returnExpr = parseExprSingle();
    expr = new TransformExpr(sourceExpr, modifyExpr, returnExpr);
    return finalizeExpression(expr, begLine, begColumn);
  }

  /**
   * Returns the name if the expression is a child step with an unprefixed name test, else null.
   */
  private String detectNCName(Expression expr) {
    String ret = null;
    // Used only for error hints in parseMainModule and function bodies, where a bare word such as
    // declare or return ends up parsed as a child name test.
    if (expr.getExpressionKind() == Expression.AXIS_STEP) {
      AxisStep axisStep = (AxisStep)expr;
      if (axisStep.getAxis() == AxisStep.CHILD && 
          axisStep.getNodeTest().getExpressionKind() == Expression.NAME_TEST) {
        QName qname = ((NameTest)axisStep.getNodeTest()).getName();
        if (qname.getPrefix() == null) {
          ret = qname.getLocalPart();
        }
      }
    }
    return ret;
  }

  /**
   * Only lax and strict reach here, since the caller matched ValidationModes; the codes equal
   * those of the revalidation declaration.
   */
  private int getValidationModeAsInt(Tokenizer.Token tok) throws XQueryException {
    if (tok.image == "lax") {
      return 2200;
    } else if (tok.image == "strict") {
      return 2201;
    } else {
      throw new ParseException("P0001", locationURI, tok); // Unexpected token
    }
  }

  /**
   * Uses the token's start position.
   */
  private Expression finalizeExpression(Expression expr, Tokenizer.Token tok) {
    assert expr != null;
    assert tok != null;
    return finalizeExpression(expr, tok.beginLine, tok.beginColumn);
  }

  /**
   * Every node passes through here: it gets line and column when annotation is on, and always the
   * ordering mode current at this moment, so nodes finalized inside ordered { } or unordered { }
   * carry that mode. The same node is returned for chaining.
   */
  private Expression finalizeExpression(Expression expr, int line, int column) {
    assert expr != null;
    if (annotateWithLineAndColumn) {
      expr.setLineNumber(line);
      expr.setColumnNumber(column);
    }
    expr.setOrderingMode(orderingMode);
    return expr;
  }

  /**
   * On failure the offending token, which optionalKeyword pushed back, is read again to report it
   * with P0003.
   */
  private Tokenizer.Token requiredKeyword(String keyword) throws XQueryException {
    assert keyword != null;
    Tokenizer.Token tok = optionalKeyword(keyword);
    if (tok != null) {
      return tok;
    } else {
      tok = tokenizer.nextToken();
      throw new ParseException("P0003", locationURI, tok, 
                               new String[] {keyword, tok.getErrorImage(), ""});
    }
  }

  /**
   * Matches an NCNAME, or a name fused with '(', whose image is the keyword by ==. A fused token
   * is split: a copy re-kinded to NCNAME is returned, and the original becomes an LPAR token
   * pushed back with its column moved by the keyword length, so for "element(" at column 10 the
   * keyword stays at 10 and '(' is placed at 17.
   */
  private Tokenizer.Token optionalKeyword(String keyword) throws XQueryException {
    assert keyword != null;
    Tokenizer.Token tok = tokenizer.nextToken();
    if ((tok.kind == Tokenizer.NCNAME || tok.kind == Tokenizer.NCNAME_LPAR) && 
        tok.image == keyword) {
      if (tok.kind == Tokenizer.NCNAME_LPAR) {
        // Split a "keyword(" token into the keyword and a separate '(' token
        Tokenizer.Token tok2 = new Tokenizer.Token(tok);
        tok2.kind = Tokenizer.NCNAME;
        tok.kind = Tokenizer.LPAR;
        tok.image = Tokenizer.TokenName[tok.kind];
        tok.beginColumn += tok2.image.length();
        tokenizer.pushBack(tok);
        tok = tok2; // Use dummy NCNAME token
      }
      return tok;
    } else {
      tokenizer.pushBack(tok);
      return null;
    }
  }

  /**
   * Same as the single-keyword form, matching any entry of keywords.
   */
  private Tokenizer.Token optionalKeyword(String[] keywords) throws XQueryException {
    assert keywords != null;
    boolean match = false;
    Tokenizer.Token tok = tokenizer.nextToken();

    if (tok.kind == Tokenizer.NCNAME || tok.kind == Tokenizer.NCNAME_LPAR) {
      for (int i = 0; i < keywords.length; i++) {
        assert keywords[i] != null;
        if (tok.image == keywords[i]) {
          match = true;
          break;
        }
      }
    }
    if (match) {
      if (tok.kind == Tokenizer.NCNAME_LPAR) {
        // Split a "keyword(" token into the keyword and a separate '(' token
        Tokenizer.Token tok2 = new Tokenizer.Token(tok);
        tok2.kind = Tokenizer.NCNAME;
        tok.kind = Tokenizer.LPAR;
        tok.image = Tokenizer.TokenName[tok.kind];
        tok.beginColumn += tok2.image.length();
        tokenizer.pushBack(tok);
        tok = tok2; // Use dummy NCNAME token
      }
      return tok;
    } else {
      tokenizer.pushBack(tok);
      return null;
    }
  }

  /**
   * On failure the error lists every accepted keyword.
   */
  private Tokenizer.Token requiredKeyword(String[] keywords) throws XQueryException {
    Tokenizer.Token tok = optionalKeyword(keywords);
    if (tok == null) {
      tok = tokenizer.nextToken();
      throw ParseException.createUnexpectedOneOfToken(locationURI, keywords, tok);
    }
    return tok;
  }

  /**
   * Matches a two-word phrase such as "instance of" and returns the kept first token for
   * positioning. When the second word is missing, optionalKeyword has already pushed its token
   * back, and pushing the first after it restores the earlier order.
   */
  private Tokenizer.Token optionalKeywords(String keyword1, String keyword2)
  throws XQueryException {
    assert keyword1 != null;
    assert keyword2 != null;
    Tokenizer.Token tok = optionalKeyword(keyword1);
    if (tok != null) {
      Tokenizer.Token nonVolatileTok = tok.nonVolatile();
      tok = optionalKeyword(keyword2);
      if (tok != null) {
        return nonVolatileTok;
      } else {
        tokenizer.pushBack(nonVolatileTok);
      }
    }
    return null;
  }

  /**
   * Consumes the next token whatever its kind and fails with P0003 naming the expected kind if it
   * differs.
   */
  private Tokenizer.Token requiredToken(int tokenType) throws XQueryException {
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != tokenType) {
      throw new ParseException("P0003", locationURI, tok, 
                               new String[] {Tokenizer.TokenName[tokenType], tok.getErrorImage(), ""});
    }
    return tok;
  }

  /**
   * Returns null and leaves the token in the stream when the kind differs.
   */
  private Tokenizer.Token optionalToken(int tokenType) throws XQueryException {
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != tokenType) {
      // Pushback the token found
      tokenizer.pushBack(tok);
      tok = null;
    }
    return tok;
  }

  private Tokenizer.Token optionalToken(int tokenType1, int tokenType2) throws XQueryException {
    Tokenizer.Token tok = tokenizer.nextToken();
    if (tok.kind != tokenType1 && tok.kind != tokenType2) {
      // Pushback the token found
      tokenizer.pushBack(tok);
      tok = null;
    }
    return tok;
  }

  ///////////////////////////////////////////////////////////////////////////
  // READING EXPRESSIONS
  ///////////////////////////////////////////////////////////////////////////

  public static String readExpressionString(InputStream moduleInputStream) throws XQueryException {
    // Reads a whole stream as text outside any parse, with no module URI for errors; a null stream
    // yields null.
    return readExpressionString(null,moduleInputStream);
  }

  /**
   * The stream is wrapped when needed so it supports mark before the encoding is detected from it,
   * and the detected encoding then decodes the whole text. An unknown encoding fails with P0032
   * and err:XQST0087, an I/O failure with P0021 at position 0, 0.
   */
  private static String readExpressionString(String locationURI,
          InputStream moduleInputStream) throws XQueryException {
    if (moduleInputStream == null) {
      return null;
    }
    if (!moduleInputStream.markSupported()) {
      moduleInputStream = new BufferedInputStream(moduleInputStream);
      assert moduleInputStream.markSupported();
    }
    String encoding = "";
    try {
      encoding = ExpressionReader.detectEncoding(moduleInputStream);
      return ExpressionReader.readExpressionAsString(new InputStreamReader(moduleInputStream, 
                                                                           encoding));
    } catch (UnsupportedEncodingException uee) {
      throw new TokenizeException("P0032", locationURI, encoding, uee, "err:XQST0087");
    } catch (IOException ioe) {
      throw new ParseException("P0021", locationURI, 0, 0, ioe.getMessage(), ioe);
    }
  }

  public static String readExpressionString(Reader r) throws XQueryException {
    return readExpressionString(null,r);
  }

  /**
   * Reader input needs no encoding detection; I/O failures become P0021 at position -1, -1.
   */
  private static String readExpressionString(String locationURI,
          Reader r) throws XQueryException {
    try {
      return ExpressionReader.readExpressionAsString(r);
    } catch (IOException ioe) {
      throw new ParseException("P0021", locationURI, -1, -1, ioe.getMessage(), ioe);
    }
  }
}
