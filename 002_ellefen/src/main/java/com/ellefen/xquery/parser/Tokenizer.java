package com.ellefen.xquery.parser;

import com.ellefen.xquery.saxon.om.Name10Checker;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 Tokenizer class for XQuery expressions.

 This class splits the expression into terminal symbols (i.e. tokens).
 Tokens are read on demand into a single, reused volatile token. A small
 cache allows tokens to be pushed back and read again with
 <code>nextToken()</code>.
 <p>
 Attribute values and element content of direct element constructors,
 where whitespace is significant, are read with the separate methods
 <code>nextAttributeValueToken()</code> and
 <code>nextElementContentToken()</code>; these require
 <code>ignoreWhitespace</code> to be switched off.
 <p>
 When <code>ignoreWhitespace</code> is set, whitespace and expression
 comments are skipped between tokens and never returned as tokens.
 */
public class Tokenizer extends ExpressionReader
{
    /**
     NameChecker used for all character and name checks.
     */
    static NameChecker NameChecker = Name10Checker.getInstance();


    /**
     Replacement character for whitespace within attribute values.
     */
    public static final char NORMALIZED_WS = 0x20;

    /// Character references for special characters: '<', '>', '&', '"', '''
    private static final char[] CharRefLt = { '<' };
    private static final char[] CharRefGt = { '>' };
    private static final char[] CharRefAmp = { '&' };
    private static final char[] CharRefQuot = { '"' };
    private static final char[] CharRefApos = { '\'' };


    /**
     Whether whitespace characters and expression comments are skipped
     between tokens instead of being reported.
     */
    boolean ignoreWhitespace;

    /**
     Location information for tokenizer exceptions.
     */
    private String locationURI;


    /// Input to be tokenized.
    private String input;

    /// Stored input length.
    private int inputLength;

    /**
     Stack of pushed-back tokens.
     */
    private Token[] tokenCache;

    /** Current token cache index. */
    private int currentTokenCacheIndex;

    /** Current index within the input. */
    private int currentIndex;

    /** Current line number. Starts with line 1. */
    private int currentLineNumber;

    /** Last newline index. Needed to calculate the current column number. */
    private int lastNewLineIndex;

    /**
     Streaming token reused for streaming tokenization.
     */
    private VolatileToken streamingToken;

    /**
     Whether the last element character content consisted only of
     whitespace characters.
     Character references do not count as whitespace characters.
     */
    private boolean elementCharContentAllWhitespace;

    private static final String EmptyString = "";


    /**
     Returned by nextChar() when no character is available.
     */
    static final char NOCHAR = 0xFFFF;

    /**
     Maximum valid Unicode code point value. Identical to
     Character.MAX_CODE_POINT.
     */
    private static final int MAX_CODE_POINT = 0x10FFFF;

    /**
     Minimum supplementary code point value. Identical to
     Character.MIN_SUPPLEMENTARY_CODE_POINT.
     */
    private static final int MIN_SUPPLEMENTARY_CODE_POINT = 0x10000;

    /**
     Minimum high surrogate value. Identical to
     Character.MIN_HIGH_SURROGATE.
     */
    private static final char MIN_HIGH_SURROGATE = '\uD800';

    /**
     Minimum low surrogate value. Identical to
     Character.MIN_LOW_SURROGATE.
     */
    private static final char MIN_LOW_SURROGATE = '\uDC00';


    /**
    Token kind constants.
    They are used as indexes into TokenKindName and TokenName.
 */
   static final int UNKNOWN = 0;
   static final int EOF = 1;
   static final int S = 2;
   static final int STRING_LITERAL = 3;
   static final int INTEGER_LITERAL = 4;
   static final int DECIMAL_LITERAL = 5;
   static final int DOUBLE_LITERAL = 6;
   static final int NCNAME = 7;
   static final int QNAME = 8;
   static final int COLONCOLON = 9;
   static final int SEMICOLON = 10;
   static final int DOLLAR = 11;
   static final int DOT = 12;
   static final int DOTDOT = 13;
   static final int LPAR = 14;
   static final int RPAR = 15;
   static final int LCURLY = 16;
   static final int RCURLY = 17;
   static final int LT = 18;
   static final int GT = 19;
   static final int LE = 20;
   static final int GE = 21;
   static final int PRECEDES = 22;
   static final int FOLLOWS = 23;
   static final int LSB = 24;
   static final int RSB = 25;
   static final int EQ = 26;
   static final int NEQ = 27;
   static final int XML_COMMENT_START = 28;
   static final int XML_PI_START = 29;
   static final int CDATA_START = 30;
   static final int TAG_OPEN_END = 31;
   static final int TAG_CLOSE_START = 32;
   static final int SLASH = 33;
   static final int SLASHSLASH = 34;
   static final int ATTRIBUTE_VALUE_QUOTE = 35;
   static final int ATTRIBUTE_CHAR_CONTENT = 36;
   static final int ELEMENT_CHAR_CONTENT = 37;
   static final int AT = 38;
   static final int NCNAME_LPAR = 39;
   static final int QNAME_LPAR = 40;
   static final int AXIS = 41;
   static final int ANY_LOCAL_PART = 42;
   static final int ANY_PREFIX = 43;
   static final int STAR = 44;
   static final int COMMA = 45;
   static final int VBAR = 46;
   static final int PLUS = 47;
   static final int MINUS = 48;
   static final int QUESTION = 49;
   static final int ASSIGN = 50;
   static final int PRAGMA_START = 51;
   
    /**
     Names of the token kinds, indexed by token kind.
     Used by Token.toString().
     */
    static final String[] TokenKindName = {
        "UNKNOWN",
        "EOF",
        "S",
        "STRING_LITERAL",
        "INTEGER_LITERAL",
        "DECIMAL_LITERAL",
        "DOUBLE_LITERAL",
        "NCNAME",
        "QNAME",
        "COLONCOLON",
        "SEMICOLON",
        "DOLLAR",
        "DOT",
        "DOTDOT",
        "LPAR",
        "RPAR",
        "LCURLY",
        "RCURLY",
        "LT",
        "GT",
        "LE",
        "GE",
        "PRECEDES",
        "FOLLOWS",
        "LSB",
        "RSB",
        "EQ",
        "NEQ",
        "XML_COMMENT_START",
        "XML_PI_START",
        "CDATA_START",
        "TAG_OPEN_END",
        "TAG_CLOSE_START",
        "SLASH",
        "SLASHSLASH",
        "ATTRIBUTE_VALUE_QUOTE",
        "ATTRIBUTE_CHAR_CONTENT",
                "ELEMENT_CHAR_CONTENT",
                "AT",
                "NCNAME_LPAR",
                "QNAME_LPAR",
                "AXIS",
                "ANY_LOCAL_PART",
                "ANY_PREFIX",
                "STAR",
                "COMMA",
                "VBAR",
                "PLUS",
                "MINUS",
                "QUESTION",
                "ASSIGN",
                "PRAGMA_START"
    };

    /**
     * Default token images, indexed by token kind.
     * Used as the image of tokens that do not get an image of their own.
     */
    static final String[] TokenName = {
        "<unknown token>",	// unknown
        "<end of expression>",	// EOF
        "<whitespace>",	// S
        "<string literal>",
        "<integer literal>",
        "<decimal literal>",
        "<double literal>",
        "<NCName>",		// NCNAME
        "<QName>",		// QNAME
        "::",
        ";",
        "$",
        ".",
        "..",
        "(",
        ")",
        "{",
        "}",
        "<",
        ">",
        "<=",
        ">=",
        "<<",
        ">>",
        "[",
        "]",
        "=",
        "!=",
        "<!--",
        "<?",
        "<![CDATA[",
        "/>",
        "</",
        "/",
        "//",
        "<quote>",
                "<attribute char content>",
                "<element char content>",
                "@",
                "<NCName>(",	// NCNAME_LPAR
                "<QName>(",	// QNAME_LPAR
                "<axis>::",		// AXIS
                "<NCName>:*", // ANY_LOCAL_PART
                "*:<NCName>", // ANY_PREFIX
                "*",			// STAR
                ",",			// COMMA
                "|",			// VBAR
                "+",			// PLUS
                "-",			// MINUS
                "?",			// QUESTION
                ":=",			// ASSIGN
                "(#"			// PRAGMA_START
    };


    // -- XQuery keywords --
    static final String After = "after";
    static final String And = "and";
    static final String As = "as";
    static final String Ascending = "ascending";
    static final String At = "at";
    static final String Attribute = "attribute";
    static final String BaseUri = "base-uri";
    static final String Before = "before";
    static final String BoundarySpace = "boundary-space";
    static final String By = "by";
    static final String Case = "case";
    static final String Cast = "cast";
    static final String Castable = "castable";
    static final String Collation = "collation";
    static final String Comment = "comment";
    static final String Construction = "construction";
    static final String Context = "context";
    static final String Copy = "copy";
    static final String CopyNamespaces = "copy-namespaces";
    static final String Declare = "declare";
    static final String Default = "default";
    static final String Delete = "delete";
    static final String Descending = "descending";
    static final String Div = "div";
    static final String Document = "document";
    static final String DocumentNode = "document-node";
    static final String Element = "element";
    static final String Else = "else";
    static final String Empty = "empty";
    static final String EmptySequence = "empty-sequence";
    static final String Encoding ="encoding";
    static final String End = "end";
    static final String Eq = "eq";
    static final String Every = "every";
    static final String Except = "except";
    static final String Extension = "extension";
    static final String External = "external";
    static final String First = "first";
    static final String For = "for";
    static final String Function = "function";
    static final String Ge = "ge";
    static final String Greatest = "greatest";
    static final String Gt = "gt";
    static final String Idiv = "idiv";
    static final String If = "if";
    static final String Import = "import";
    static final String In = "in";
    static final String Inherit = "inherit";
    static final String Insert = "insert";
    static final String Instance = "instance";
    static final String Intersect = "intersect";
    static final String Into = "into";
    static final String Is = "is";
    static final String Item = "item";
    static final String Last = "last";
    static final String Lax = "lax";
    static final String Le = "le";
    static final String Least = "least";
    static final String Let = "let";
    static final String Lt = "lt";
    static final String Mod = "mod";
    static final String Modify = "modify";
    static final String Module = "module";
    static final String Namespace = "namespace";
    static final String Ne = "ne";
    static final String Next = "next";
    static final String Node = "node";
    static final String Nodes = "nodes";
    static final String NoInherit = "no-inherit";
    static final String NoPreserve = "no-preserve";
    static final String Of = "of";
    static final String Only = "only";
    static final String Option = "option";
    static final String Or = "or";
    static final String Order = "order";
    static final String Ordered = "ordered";
    static final String Ordering = "ordering";
    static final String Preserve = "preserve";
    static final String Previous = "previous";
    static final String ProcessingInstruction = "processing-instruction";
    static final String Rename = "rename";
    static final String Replace = "replace";
    static final String Return = "return";
    static final String Revalidation = "revalidation";
    static final String Satisfies = "satisfies";
    static final String Schema = "schema";
    static final String SchemaAttribute = "schema-attribute";
    static final String SchemaElement = "schema-element";
    static final String Skip = "skip";
    static final String Sliding = "sliding";
    static final String Some = "some";
    static final String Stable = "stable";
    static final String Start = "start";
    static final String Strict = "strict";
    static final String Strip = "strip";
    static final String Text = "text";
    static final String Then = "then";
    static final String To = "to";
    static final String Treat = "treat";
    static final String Tumbling = "tumbling";
    static final String Typeswitch = "typeswitch";
    static final String Union = "union";
    static final String Unordered = "unordered";
    static final String Updating = "updating";
    static final String Validate = "validate";
    static final String Value = "value";
    static final String Variable = "variable";
    static final String Version = "version";
    static final String When = "when";
    static final String Where = "where";
    static final String Window = "window";
    static final String With = "with";
    static final String Xquery = "xquery";

    /// Maps each keyword to its shared String instance.
    private static final Map Keywords;
    /**
     * The length check below runs only with assertions enabled, and it does not check that entries
     * line up. A new kind constant needs entries at the same index in both TokenKindName and
     * TokenName.
     */
    static
    {
   		// do an extra assertion that the token kind and name tables stay consistent.
   		assert TokenKindName.length == TokenName.length;
   		
        // Each keyword maps to itself, so a lookup returns the constant instance for an equal
        // string.
        Keywords = new HashMap();

        Keywords.put(After, After);
        Keywords.put(And, And);
        Keywords.put(As, As);
        Keywords.put(Ascending, Ascending);
        Keywords.put(At, At);
        Keywords.put(Attribute, Attribute);
        Keywords.put(BaseUri, BaseUri);
        Keywords.put(Before, Before);
        Keywords.put(BoundarySpace, BoundarySpace);
        Keywords.put(By, By);
        Keywords.put(Case, Case);
        Keywords.put(Cast, Cast);
        Keywords.put(Castable, Castable);
        Keywords.put(Collation, Collation);
        Keywords.put(Comment, Comment);
        Keywords.put(Construction, Construction);
        Keywords.put(Context, Context);
        Keywords.put(Copy, Copy);
        Keywords.put(CopyNamespaces, CopyNamespaces);
        Keywords.put(Declare, Declare);
        Keywords.put(Default, Default);
        Keywords.put(Delete, Delete);
        Keywords.put(Descending, Descending);
        Keywords.put(Div, Div);
        Keywords.put(Document, Document);
        Keywords.put(DocumentNode, DocumentNode);
        Keywords.put(Element, Element);
        Keywords.put(Else, Else);
        Keywords.put(Empty, Empty);
        Keywords.put(EmptySequence, EmptySequence);
        Keywords.put(Encoding, Encoding);
        Keywords.put(End, End);
        Keywords.put(Eq, Eq);
        Keywords.put(Every, Every);
        Keywords.put(Except, Except);
        Keywords.put(Extension, Extension);
        Keywords.put(External, External);
        Keywords.put(First, First);
        Keywords.put(For, For);
        Keywords.put(Function, Function);
        Keywords.put(Ge, Ge);
        Keywords.put(Greatest, Greatest);
        Keywords.put(Gt, Gt);
        Keywords.put(Idiv, Idiv);
        Keywords.put(If, If);
        Keywords.put(Import, Import);
        Keywords.put(In, In);
        Keywords.put(Inherit, Inherit);
        Keywords.put(Insert, Insert);
        Keywords.put(Instance, Instance);
        Keywords.put(Intersect, Intersect);
        Keywords.put(Into, Into);
        Keywords.put(Is, Is);
        Keywords.put(Item, Item);
        Keywords.put(Last, Last);
        Keywords.put(Lax, Lax);
        Keywords.put(Le, Le);
        Keywords.put(Least, Least);
        Keywords.put(Let, Let);
        Keywords.put(Lt, Lt);
        Keywords.put(Mod, Mod);
        Keywords.put(Modify, Modify);
        Keywords.put(Module, Module);
        Keywords.put(Namespace, Namespace);
        Keywords.put(Ne, Ne);
        Keywords.put(Next, Next);
        Keywords.put(Node, Node);
        Keywords.put(Nodes, Nodes);
        Keywords.put(NoInherit, NoInherit);
        Keywords.put(NoPreserve, NoPreserve);
        Keywords.put(Of, Of);
        Keywords.put(Only, Only);
        Keywords.put(Option, Option);
        Keywords.put(Or, Or);
        Keywords.put(Order, Order);
        Keywords.put(Ordered, Ordered);
        Keywords.put(Ordering, Ordering);
        Keywords.put(Preserve, Preserve);
        Keywords.put(Previous, Previous);
        Keywords.put(ProcessingInstruction, ProcessingInstruction);
        Keywords.put(Rename, Rename);
        Keywords.put(Replace, Replace);
        Keywords.put(Return, Return);
        Keywords.put(Revalidation, Revalidation);
        Keywords.put(Satisfies, Satisfies);
        Keywords.put(Schema, Schema);
        Keywords.put(SchemaAttribute, SchemaAttribute);
        Keywords.put(SchemaElement, SchemaElement);
        Keywords.put(Skip, Skip);
        Keywords.put(Sliding, Sliding);
        Keywords.put(Some, Some);
        Keywords.put(Stable, Stable);
        Keywords.put(Start, Start);
        Keywords.put(Strict, Strict);
        Keywords.put(Strip, Strip);
        Keywords.put(Text, Text);
        Keywords.put(Then, Then);
        Keywords.put(To, To);
        Keywords.put(Treat, Treat);
        Keywords.put(Tumbling, Tumbling);
        Keywords.put(Typeswitch, Typeswitch);
        Keywords.put(Union, Union);
        Keywords.put(Unordered, Unordered);
        Keywords.put(Updating, Updating);
        Keywords.put(Validate, Validate);
        Keywords.put(Value, Value);
        Keywords.put(Variable, Variable);
        Keywords.put(Version, Version);
        Keywords.put(When, When);
        Keywords.put(Where, Where);
        Keywords.put(Window, Window);
        Keywords.put(With, With);
        Keywords.put(Xquery, Xquery);
    }


    /**
     Check whether a string consists exclusively of whitespace characters.

     @param str the string to check

     @return <code>true</code> iff str contains only whitespace
     characters.
     */
    public final static boolean isWhitespace(String str)
    {
        assert str != null;

        // An empty string contains no non-whitespace character and yields true.
        final int len = str.length();

        for (int i = 0;  i < len;  i++)
        {
            if (!isWhitespace(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }


    /**
     Check whether a character is an XML whitespace character.

     @param ch the character to check

     @return <code>true</code> iff ch is whitespace
     */
    public final static boolean isWhitespace(char ch)
    {
        // Only these four XML whitespace characters count. Form feed or no-break space are not
        // whitespace here.
        switch (ch)
        {
            case 0x20: // Space
            case 0x09: // HTabulator
            case 0x0A: // LF
            case 0x0D: // CR
            return true;

            default:
            return false;
        }
    }


    /**
     Check whether a character is a valid NCName start character.

     @param ch the character to check

     @return <code>true</code> iff ch is a valid identifier start
     character
     */
    public final static boolean isNCNameStartChar(char ch)
    {
        // Here NameChecker names the static field, which Java resolves in preference to the type
        // of the same name. So this call, and the other checks, go through the Name10Checker
        // instance.
        return NameChecker.isNCNameStartChar(ch);
    }


    /**
     Check whether a character is a valid NCName character,
     appearing anywhere besides possibly the first position within
     an identifier.

     @param ch the character to check

     @return <code>true</code> iff ch is a valid identifier character
     */
    public final static boolean isNCNameChar(char ch)
    {
        return NameChecker.isNCNameChar(ch);
    }


    /**
     Check whether an identifier is a valid XQuery identifier,
     i.e. an NCName.

     @param ident the identifier to check

     @return <code>true</code> iff ident is a valid identifier
     or <code>null</code>
     */
    public final static boolean isValidNCName(CharSequence ident)
    {
        // null is treated as valid, so an absent name passes.
        if (ident == null)
            return true;

        return NameChecker.isValidNCName(ident);
    }


    /**
     Check whether <code>ch</code> is an accepted character according to
     the <a href='http://www.w3.org/TR/REC-xml/#charsets'>XML specs</a>.
     In particular, valid characters are:
     <blockquote>
     <code>
     #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] |
     [#x10000-#x10FFFF]
     </code>
     </blockquote>

     @param ch the character to check

     @return <code>true</code> iff <code>ch</code> is an accepted
     character
     */
    public final static boolean isValidChar(int ch)
    {
        return NameChecker.isValidChar(ch);
    }


    /// Basic constructor, with a token cache capacity of 3.
    Tokenizer()
    {
        // With capacity 3, at most three tokens can be pushed back before one is read again.
        this(3);
    }

    /**
     Constructor that allows explicit setting of the token cache capacity.

     @param tokenCacheCapacity the capacity of the token cache to use.
     */
    Tokenizer(int tokenCacheCapacity)
    {
        assert tokenCacheCapacity >= 1;

        tokenCache = new Token[tokenCacheCapacity];
    }


    /**
     Prepare the tokenizer for tokenization.

     @param locationURI the location URI to use for error messages.

     @param queryString the XQuery query, or some other XQuery
     fragment, that is to be tokenized.
     */
    void tokenize(String locationURI, String queryString)
    throws XQueryException
    {
        assert queryString != null;

        this.locationURI = locationURI;
        input = queryString;
        inputLength = queryString.length();

        // Every new input starts with whitespace skipped. It has to be switched off before
        // nextAttributeValueToken or nextElementContentToken is used.
        ignoreWhitespace = true;

        // A fresh token is used, so a VolatileToken handed out for an earlier input is not
        // overwritten by this one.
        streamingToken = new VolatileToken();

        // Clean up token cache.
        for (int i = 0;  i < tokenCache.length;  i++)
        {
            tokenCache[i] = null;
        }

        // -1 means the push-back stack is empty.
        currentTokenCacheIndex = -1;
        currentIndex = 0;
        currentLineNumber = 1;
        // -1 makes index 0 come out as column 1.
        lastNewLineIndex = -1;

        // Reset the streaming token.
        streamingToken.kind = UNKNOWN;
    }

    /**
     Make the tokenizer forget about its current state.
     */
    void clear()
    {
        locationURI = null;
        input = null;
        inputLength = -1;

        // After clear(), tokenize() must be called again before any token is read, since
        // streamingToken is null.
        streamingToken = null;

        // Clean up token cache.
        for (int i = 0;  i < tokenCache.length;  i++)
        {
            tokenCache[i] = null;
        }
    }

    /**
     Returns the most recently pushed-back token, or else the next
     token from the input.

     @return the next token.
     */
    Token nextToken()
    throws XQueryException
    {
        // Pushed-back tokens come back last-in, first-out, before anything new is read.
        if (currentTokenCacheIndex == -1)
        {
            return streamNextToken();
        }
        else
        {
            Token token = tokenCache[currentTokenCacheIndex];
            // The slot is cleared and the index drops by one in the same step.
            tokenCache[currentTokenCacheIndex--] = null;
            return token;
        }
    }


    /**
     Push back a token for caching.

     @param token the token to be pushed back.
     */
    void pushBack(Token token)
    {
        assert token != null;
        // The bound is only asserted. With assertions off, an extra push fails with
        // ArrayIndexOutOfBoundsException.
        assert currentTokenCacheIndex + 1 < tokenCache.length :
        	"Token cache overflow.";

        // A pushed-back VolatileToken is the same object that streamNextToken refills. Pushing its
        // nonVolatile() copy keeps its fields.
        tokenCache[++currentTokenCacheIndex] = token;
    }


    /**
     Backup within the input buffer.

     @param numCharactersBefore the number of characters to backup.
     */
    void backup(int numCharactersBefore)
    {
        assert numCharactersBefore >= 0;

        // Only the index moves. The line number and lastNewLineIndex are not rewound, so backing
        // up across an LF leaves the line count advanced. The caller must keep the count no larger
        // than what has been read since the current token began.
        currentIndex -= numCharactersBefore;
    }

    /**
     * This pairs with backup(): the difference between two positions is the count to pass to it.
     */
    int currentPosition() {
        return currentIndex;
    }

    /**
     Streaming tokenization function.
     Reads the next token from the input into the reused streaming
     token. If whitespace is ignored, whitespace and expression comments
     are skipped first.

     @return the streaming token, which is overwritten by the next call.
     */
    private VolatileToken streamNextToken()
    throws XQueryException
    {
        // EOF is sticky: once reached, every call returns the same token without reading.
        // tokenize() resets the kind so a new input can be read.
        if (streamingToken.kind == EOF)
        {
            return streamingToken;
        }

        // Whitespace and comments are skipped before the position is recorded. This way beginLine
        // and beginColumn name the token's first character.
        tokenizeIgnorableContent();

        streamingToken.kind = UNKNOWN;
        streamingToken.image = null;
        streamingToken.unparsedImage = null;
        streamingToken.beginLine = getCurrentLineNumber();
        streamingToken.beginColumn = getCurrentColumnNumber();

        // Will loop until a token is found.
        while (streamingToken.kind == UNKNOWN)
        {
            if (currentIndex >= inputLength)
            {
                streamingToken.kind = EOF;
                break;
            }
            final char ch = input.charAt(currentIndex++);
            switch (ch)
            {
                case 0x20: // Space
                    case 0x09: // HTabulator
                case 0x0D: // CR

                // With whitespace significant, each whitespace character is its own S token with
                // the default image.
                if (!ignoreWhitespace)
                {
                    streamingToken.kind = S;
                }
                break;

                // Only LF advances the line count. CR does not, so CRLF is counted once here.
                case 0x0A: // LF
                    startNewLine();
                if (!ignoreWhitespace)
                {
                    streamingToken.kind = S;
                }
                break;

                case '$': // Variable
                    streamingToken.kind = DOLLAR;
                break;

                case '@': // Attribute
                    streamingToken.kind = AT;
                break;

                case '[':
                    streamingToken.kind = LSB;
                break;

                case ']':
                    streamingToken.kind = RSB;
                break;

                case '{':
                    streamingToken.kind = LCURLY;
                break;

                case '}':
                    streamingToken.kind = RCURLY;
                break;

                case '(':
                    if (currentIndex < inputLength
                          && input.charAt(currentIndex) == ':')
                {
                    // Expression comments are only skipped as ignorable
                    // content; reaching one here is an error.
                    currentIndex--;
                    if (streamingToken.kind == UNKNOWN)
                    {
                        throw new TokenizeException("T0001",
                        		getCurrentLineNumber(),
                                getCurrentColumnNumber(),
                                locationURI,
                                Character.toString(ch));
                    }
                }
                else if (currentIndex < inputLength
                          && input.charAt(currentIndex) == '#')
                {
                    currentIndex++;
                    streamingToken.kind = PRAGMA_START;
                }
                else
                {
                    streamingToken.kind = LPAR;
                }
                break;

                case ')':
                    streamingToken.kind = RPAR;
                break;

                case ';':
                    streamingToken.kind = SEMICOLON;
                break;

                case '+':
                    streamingToken.kind = PLUS;
                break;

                case '-':
                    streamingToken.kind = MINUS;
                break;

                case '=':
                    streamingToken.kind = EQ;
                break;

                case '!':
                    if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '=')
                {
                    currentIndex++;
                    streamingToken.kind = NEQ;
                }
                else
                {
                    throw new TokenizeException("T0003",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber(),
                            locationURI);
                }
                break;

                case '.':
                    if (currentIndex < inputLength)
                {
                    final char nextCh = input.charAt(currentIndex);
                    if (nextCh == '.')
                    {
                        currentIndex++;
                        streamingToken.kind = DOTDOT;
                        break;
                    }
                    else if (nextCh >= '0' && nextCh <= '9')
                    {
                        // Stepping back leaves the '.' for tokenizeNumericLiteral, so ".5" becomes
                        // DECIMAL_LITERAL ".5" instead of DOT.
                        currentIndex--;
                        tokenizeNumericLiteral();
                        break;
                    }
                }
                streamingToken.kind = DOT;
                break;

                // Two-character forms are tested before the plain LT is returned. "<=", "<<",
                // "<?", "</" and "<!" each consume their second character.
                case '<':
                    if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '=')
                {
                    currentIndex++;
                    streamingToken.kind = LE;
                }
                else if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '<')
                {
                    currentIndex++;
                    streamingToken.kind = PRECEDES;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '?')
                {
                    currentIndex++;
                    streamingToken.kind = XML_PI_START;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '/')
                {
                    currentIndex++;
                    streamingToken.kind = TAG_CLOSE_START;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '!')
                {
                    // After "<!", only "--" or "[CDATA[" are accepted. Each character is
                    // bounds-checked, so a truncated input falls through to T0004.
                    if (currentIndex + 1 < inputLength
                             && input.charAt(currentIndex + 1) == '-'
                             && currentIndex + 2 < inputLength
                             && input.charAt(currentIndex + 2) == '-')
                    {
                        currentIndex += 3;
                        streamingToken.kind = XML_COMMENT_START;
                    }
                    else if (currentIndex + 1 < inputLength
                                 && input.charAt(currentIndex + 1) == '['
                                 && currentIndex + 2 < inputLength
                                 && input.charAt(currentIndex + 2) == 'C'
                                 && currentIndex + 3 < inputLength
                                 && input.charAt(currentIndex + 3) == 'D'
                                 && currentIndex + 4 < inputLength
                                 && input.charAt(currentIndex + 4) == 'A'
                                 && currentIndex + 5 < inputLength
                                 && input.charAt(currentIndex + 5) == 'T'
                                 && currentIndex + 6 < inputLength
                                 && input.charAt(currentIndex + 6) == 'A'
                                 && currentIndex + 7 < inputLength
                                 && input.charAt(currentIndex + 7) == '[')
                    {
                        currentIndex += 8;
                        streamingToken.kind = CDATA_START;
                    }
                    else
                    {
                        // The '!' is consumed before throwing, so the reported column lies after
                        // it.
                        currentIndex++;

                        throw new TokenizeException("T0004",
                        		getCurrentLineNumber(),
                                getCurrentColumnNumber(),
                                locationURI);
                    }
                }
                else
                {
                    streamingToken.kind = LT;
                }
                break;

                case '>':
                    if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '=')
                {
                    currentIndex++;
                    streamingToken.kind = GE;
                }
                else if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '>')
                {
                    currentIndex++;
                    streamingToken.kind = FOLLOWS;
                }
                else
                {
                    streamingToken.kind = GT;
                }
                break;

                case '/':
                    if (currentIndex < inputLength
                      && input.charAt(currentIndex) == '/')
                {
                    currentIndex++;
                    streamingToken.kind = SLASHSLASH;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '>')
                {
                    currentIndex++;
                    streamingToken.kind = TAG_OPEN_END;
                }
                else
                {
                    streamingToken.kind = SLASH;
                }
                break;

                case '*':
                    if (currentIndex >= inputLength || input.charAt(currentIndex) != ':')
                {
                    streamingToken.kind = STAR;
                    break;
                }

                // Wildcard prefix: '*:' must be followed by an NCName.
                currentIndex++;

                // "*:" at the end of the input is reported one column back, at the ':'.
                if (currentIndex >= inputLength) 
                {
                	throw new TokenizeException("T0001",
                			getCurrentLineNumber(),
                			getCurrentColumnNumber() - 1,
                            locationURI, ":");
                }

                // If the character after "*:" cannot start a name, tokenizeName throws T0001
                // itself.
                tokenizeName(input.charAt(currentIndex++));

                // Only a plain NCName may follow "*:". A QName ("*:a:b"), an axis, or a name
                // followed by '(' ("*:a(") all end in T0012.
                if (streamingToken.kind == NCNAME) 
                {
                	streamingToken.kind = ANY_PREFIX;
                    // The image carries the wildcard, so "*:foo" gives ANY_PREFIX "*:foo".
                    streamingToken.image = "*:" + streamingToken.image;
                } 
                else 
                {
                	throw new TokenizeException("T0012", getCurrentLineNumber(),
                            getCurrentColumnNumber() + 2, locationURI,
                            (streamingToken.image));
                }
                break;

                case ',':
                    streamingToken.kind = COMMA;
                break;

                case '|':
                    streamingToken.kind = VBAR;
                break;

                case '?':
                    streamingToken.kind = QUESTION;
                break;

                case ':':
                    // A colon on its own is only "::" or ":=". A colon inside a name is handled by
                    // tokenizeName.
                    if (currentIndex < inputLength
                          && input.charAt(currentIndex) == ':')
                {
                    currentIndex++;
                    streamingToken.kind = COLONCOLON;
                }
                else if (currentIndex < inputLength
                          && input.charAt(currentIndex) == '=')
                {
                    currentIndex++;
                    streamingToken.kind = ASSIGN;
                }
                else
                {
                    throw new TokenizeException("T0005",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber(),
                            locationURI,
                            Character.toString(ch));
                }
                break;

                case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    // Step back in order to include the digit freshly read.
                    currentIndex--;

                tokenizeNumericLiteral();
                break;

                case '\'':
                    case '"':
                    tokenizeStringLiteral(ch);
                break;

                default:
                    // Anything not matched above must start a name; otherwise tokenizeName throws
                    // T0001.
                    tokenizeName(ch);
                break;
            }
        }

        // Tokens without an image of their own get the default from TokenName, for example "(" for
        // LPAR and "<end of expression>" for EOF.
        if (streamingToken.image == null)
        {
            streamingToken.image = TokenName[streamingToken.kind];
        }

        // Every path above either sets a kind, throws, or loops on skipped whitespace. So the loop
        // only ends with a known kind.
        assert streamingToken.kind != UNKNOWN;

        return streamingToken;
    }


    /**
     Skip whitespaces following the current character.

     @return <code>true</code> iff whitespace has been skipped
     */
    boolean skipWhitespaces() throws TokenizeException
    {
    	// When whitespace is significant nothing is skipped and the index stays put.
    	if (!ignoreWhitespace)
        {
            return false;
        }

        boolean whitespaceCharFound = false;

        while (currentIndex < inputLength
                  && isWhitespace(input.charAt(currentIndex)))
        {
            // The line is started before the index moves past the LF, so lastNewLineIndex names
            // the LF itself.
            if (input.charAt(currentIndex) == 0x0A)
            {
            	startNewLine();
            }
            currentIndex++;

            whitespaceCharFound = true;
        }

        return whitespaceCharFound;
    }


    /**
     Returns the input between the current position and the next
     occurrence of the given substring. The substring itself is consumed.

     @param substr substring up until which the contained string shall be
     returned

     @return the input before the substring, or <code>null</code> if the
     substring does not occur
     */
    String tokenizeUntil(String substr)
     throws TokenizeException
    {
        assert substr != null;

        final int startIndex = currentIndex;
        final int substrLength = substr.length();

        // An empty substr makes charAt(0) throw StringIndexOutOfBoundsException, so substr must
        // hold at least one character.
        final char firstChar = substr.charAt(0);

        // For substr "?>" and remaining input "a?b?>", the first '?' fails at 'b'. The scan then
        // continues from the character after it, returns "a?b", and leaves the index after '>'.
        while (currentIndex < inputLength)
        {
            final char ch = this.input.charAt(currentIndex++);

            if (ch == 0x0A)
            {
                startNewLine();
            }
            else
            {
                if (ch == firstChar)
                {
                    boolean matches = true;

                    int substrIndex = 1;
                    int inputIndex = currentIndex;

                    while (substrIndex < substrLength)
                    {
                        // A partial match at the end of the input is not a match. The outer loop
                        // then runs on to the end.
                        if (inputIndex >= inputLength)
                        {
                            // Input ends before the substring is complete.
                            matches = false;
                            break;
                        }

                        final char stringCh = this.input.charAt(inputIndex++);

                        if (stringCh == 0x0A)
                        {
                            // Line ends are counted by the outer loop.
                        }
                        else if (!isValidChar(stringCh))
                        {
                            // Add substring length implicitly via input
                            // index.
                            int column = getCurrentColumnNumber()
                                             + (inputIndex - currentIndex - 1);

                            throw new TokenizeException("T0015",
                            		getCurrentLineNumber(),
                                    column,
                                    locationURI,
                                    new String(
                                        Integer.toHexString(stringCh) ) );
                        }

                        if (stringCh != substr.charAt(substrIndex))
                        {
                            matches = false;
                            break;
                        }
                        substrIndex++;
                    }
                    // currentIndex - substrLength is where the terminator starts, so the
                    // terminator is not part of the result.
                    if (matches == true)
                    {
                        // Terminator string matches, consume substring.
                        currentIndex = inputIndex;
                        // Return input up until the terminator.
                        return input.substring(startIndex,
                                               currentIndex - substrLength);
                    }
                }
                else if (!isValidChar(ch))
                {
                    throw new TokenizeException("T0015",
                            getCurrentLineNumber(),
                            getCurrentColumnNumber() - 1,
                            locationURI,
                    		new String(Integer.toHexString(ch)) );
                }
            }
        }

        // If there is no terminator, the rest of the input has been consumed and checked, and its
        // lines counted.
        return null;
    }


    /**
     * Basic function to get the next one character.
     *
     * @return the character returned as char, else {@link Tokenizer#NOCHAR}.
     */
    char nextChar()
    {
        // 0xFFFF lies outside the accepted XML character ranges listed at isValidChar. It serves
        // as the end marker, and the index is not moved.
        char ch = NOCHAR;

        if (currentIndex < inputLength)
        {
            ch = input.charAt(currentIndex++);

            if (ch == 0x0A)
            {
                startNewLine();
            }
        }
        return ch;
    }


    /**
     Streaming tokenization function for attribute values.

     @param quoteChar the quote character delimiting the attribute value

     @return the next attribute value token.
     */
    Token nextAttributeValueToken(char quoteChar)
    throws TokenizeException
    {
        // Whitespace must be significant here. Attribute content keeps and normalizes whitespace,
        // and startNewLine adjusts columns on that basis.
        assert ignoreWhitespace == false;

        if (streamingToken.kind == EOF)
        {
            return streamingToken;
        }

        streamingToken.kind = UNKNOWN;
        streamingToken.image = null;
        streamingToken.unparsedImage = null;
        streamingToken.beginLine = getCurrentLineNumber();
        streamingToken.beginColumn = getCurrentColumnNumber();

        // Will loop until a token is found.
        while (streamingToken.kind == UNKNOWN)
        {
            if (currentIndex >= inputLength)
            {
                streamingToken.kind = EOF;
                break;
            }
            final char ch = input.charAt(currentIndex++);

            // "{{" is an escaped brace and goes to the content helper. A single '{' opens an
            // enclosed expression.
            if (ch == '{')
            {
                if (currentIndex < inputLength
                         && input.charAt(currentIndex) == '{')
                {
                    // Gets handled in tokenizeAttributeCharContent().
                    currentIndex--;
                    tokenizeAttributeCharContent(quoteChar);
                }
                else
                {
                    streamingToken.kind = LCURLY;
                    break;
                }
            }
            else if (ch == '\'' || ch == '"')
            {
                // A doubled closing quote is an escaped quote and goes to the content helper. A
                // single one ends the attribute value.
                if (ch == quoteChar)
                {
                    if (currentIndex < inputLength
                         && input.charAt(currentIndex) == quoteChar)
                    {
                        // Gets handled in tokenizeAttributeCharContent().
                        currentIndex--;
                        tokenizeAttributeCharContent(quoteChar);
                    }
                    else
                    {
                        streamingToken.kind = ATTRIBUTE_VALUE_QUOTE;
                        break;
                    }
                }
                else
                {
                    // Gets handled in tokenizeAttributeCharContent(),
                    // too.
                    currentIndex--;
                    tokenizeAttributeCharContent(quoteChar);
                }
            }
            else
            {
                // Gets handled in tokenizeAttributeCharContent().
                currentIndex--;
                tokenizeAttributeCharContent(quoteChar);
            }
        }

        if (streamingToken.image == null)
        {
            streamingToken.image = TokenName[streamingToken.kind];
        }

        assert streamingToken.kind != UNKNOWN;

        return streamingToken;
    }

    /**
     Streaming tokenization function for element content.

     @return the next element content token.
     */
    Token nextElementContentToken()
    throws TokenizeException
    {
        // Whitespace must be significant, because element content keeps it.
        assert ignoreWhitespace == false;

        if (streamingToken.kind == EOF)
        {
            return streamingToken;
        }

        streamingToken.kind = UNKNOWN;
        streamingToken.image = null;
        streamingToken.unparsedImage = null;
        streamingToken.beginLine = getCurrentLineNumber();
        streamingToken.beginColumn = getCurrentColumnNumber();

        // This is reset so that only a content token produced by this call can report
        // all-whitespace content.
        elementCharContentAllWhitespace = false;

        // Will loop until a token is found.
        while (streamingToken.kind == UNKNOWN)
        {
            if (currentIndex >= inputLength)
            {
                streamingToken.kind = EOF;
                break;
            }
            final char ch = input.charAt(currentIndex++);

            // '{' as the last character of the input is a single brace and yields LCURLY.
            if (ch == '{')
            {
                if (currentIndex >= inputLength
                         || input.charAt(currentIndex) != '{')
                {
                    streamingToken.kind = LCURLY;
                    break;
                }
                // Gets handled in tokenizeElementCharContent().
                currentIndex--;
                tokenizeElementCharContent();
            }
            else if (ch == '<')
            {
                // A '<' not followed by '?', '/' or '!' is returned as LT, the start of a nested
                // element.
                if (currentIndex < inputLength
                         && input.charAt(currentIndex) == '?')
                {
                    currentIndex++;
                    streamingToken.kind = XML_PI_START;
                    break;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '/')
                {
                    currentIndex++;
                    streamingToken.kind = TAG_CLOSE_START;
                    break;
                }
                else if (currentIndex < inputLength
                             && input.charAt(currentIndex) == '!')
                {
                    if (currentIndex + 1 < inputLength
                             && input.charAt(currentIndex + 1) == '-'
                             && currentIndex + 2 < inputLength
                             && input.charAt(currentIndex + 2) == '-')
                    {
                        currentIndex += 3;
                        streamingToken.kind = XML_COMMENT_START;
                        break;
                    }
                    else if (currentIndex + 1 < inputLength
                                 && input.charAt(currentIndex + 1) == '['
                                 && currentIndex + 2 < inputLength
                                 && input.charAt(currentIndex + 2) == 'C'
                                 && currentIndex + 3 < inputLength
                                 && input.charAt(currentIndex + 3) == 'D'
                                 && currentIndex + 4 < inputLength
                                 && input.charAt(currentIndex + 4) == 'A'
                                 && currentIndex + 5 < inputLength
                                 && input.charAt(currentIndex + 5) == 'T'
                                 && currentIndex + 6 < inputLength
                                 && input.charAt(currentIndex + 6) == 'A'
                                 && currentIndex + 7 < inputLength
                                 && input.charAt(currentIndex + 7) == '[')
                    {
                        currentIndex += 8;
                        // CDATA section.
                        streamingToken.kind = CDATA_START;
                        break;
                    }
                    else
                    {
                        currentIndex++;

                        throw new TokenizeException("T0004",
                        		getCurrentLineNumber(),
                                getCurrentColumnNumber(),
                                locationURI);
                    }
                }
                else
                {
                    streamingToken.kind = LT;
                    break;
                }
            }
            else
            {
                // Gets handled in tokenizeElementCharContent().
                currentIndex--;
                tokenizeElementCharContent();
            }
        }

        if (streamingToken.image == null)
        {
            streamingToken.image = TokenName[streamingToken.kind];
        }

        assert streamingToken.kind != UNKNOWN;

        return streamingToken;
    }

    /**
     Return the line number at the current index position.
     Uses 1-indexed line numbers.

     @return the line number of the current index position
     */
    int getCurrentLineNumber()
    {
        return currentLineNumber;
    }


    /**
     Return the column number at the current index position.
     Uses 1-indexed column numbers.

     @return the column number of the current index position
     */
    int getCurrentColumnNumber()
    {
        // The column is the distance from the last recorded newline index. Right after tokenize()
        // this is 0 - (-1) = 1 for index 0.
        int column = currentIndex - lastNewLineIndex;

        // A distance of 0 would be column 0. It is reported as 1 so columns stay 1-based.
        if (column == 0)
        {
            column++;
        }

        return column;
    }


    /**
     Helper function for tokenizing attribute character content.
     Stops before an unescaped '{' or the closing quote character.
     Tabs and line ends are normalized to spaces.
     */
    private void tokenizeAttributeCharContent(char quoteChar)
    throws TokenizeException
    {
        // The content stops before a single '{' or before the unpaired closing quote. The next
        // nextAttributeValueToken call returns LCURLY or ATTRIBUTE_VALUE_QUOTE for it.
        assert quoteChar == '\'' || quoteChar == '"';

        streamingToken.kind = ATTRIBUTE_CHAR_CONTENT;

        streamingToken.image = "";

        // startIndex marks the start of the raw run not yet copied into the image.
        // startUnparsedIndex stays fixed for the unparsed image.
        int startIndex = currentIndex;
        int startUnparsedIndex = currentIndex;

        // Will loop until a token is found.
        loop: while (currentIndex < inputLength)
        {
            final char ch = input.charAt(currentIndex++);

            switch (ch)
            {
                case 0x0D: // CR
                    // Incorporate the intermediate characters into the
                    // token image. CR (and CRLF) get consumed by
                    // tokenizeEndOfLine() and normalized to a space.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex - 1)
                         + tokenizeEndOfLine(ch, NORMALIZED_WS);
                // CR and CRLF both become a single space, so "a\r\nb" gives "a b".
                startIndex = currentIndex;
                break;
            // A lone LF also becomes a space, and the line count moves on.
            case 0x0A: // LF
                startNewLine();
                streamingToken.image = streamingToken.image
                     + input.substring(startIndex, currentIndex - 1)
                     + NORMALIZED_WS;
                startIndex = currentIndex;
                break;

            // "a{{b" gives the image "a{b". The first brace is copied with the run, and the second
            // is skipped.
            case '{':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ch)
                {
                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive braces out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    // Drop lookahead again.
                    currentIndex--;
                    // A single '{' is left in the input so the next call returns LCURLY.
                    break loop;
                }
                break;

            case '}':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ch)
                {
                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive braces out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    // A '}' that is not doubled is an error in attribute content.
                    throw new TokenizeException("T0006",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber(),
                            locationURI);
                }
                break;

            // A tab and a space both become one space each. Runs are not collapsed, so "a\t b"
            // gives "a  b".
            case 0x09:
                    case 0x20:
                // Incorporate the intermediate characters into the
                // token image, and turn the whitespace into a space
                // character.
                streamingToken.image = streamingToken.image
                     + input.substring(startIndex, currentIndex - 1)
                     + NORMALIZED_WS;
                startIndex = currentIndex;
                break;

            // The run before the '&' is copied first. tokenizeRef then consumes the reference
            // through its ';', and its characters are appended.
            case '&':
                {
                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex - 1);

                    final char[] refChars = tokenizeRef();
                    for (int i = 0;  i < refChars.length;  i++)
                    {
                        streamingToken.image = streamingToken.image
                                                     + refChars[i];
                    }
                    startIndex = currentIndex;
                }
                break;

            case '\'':
                case '"':
                // A quote that is not the delimiter is kept as plain text.
                if (ch != quoteChar)
                {
                    break;
                }
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ch)
                {
                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive quotes out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    // The closing quote is left in the input for the next call.
                    currentIndex--;
                    break loop;
                }
                break;

            case '<':
                // The column is reduced by one to point at the '<', which has already been
                // consumed.
                throw new TokenizeException("T0014",
                		getCurrentLineNumber(),
                        getCurrentColumnNumber() - 1,
                        locationURI,
                        Character.toString(ch));

            default:
                if (!isValidChar(ch))
                {
                    throw new TokenizeException("T0015",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber() - 1,
                            locationURI,
                        new String(Integer.toHexString(ch)) );
                }
            }
        }
        if (streamingToken.image == "")
        {
            streamingToken.image = input.substring(startIndex, currentIndex);
        }
        else
        {
            streamingToken.image = streamingToken.image
                 + input.substring(startIndex, currentIndex);
        }

        // The unparsed image keeps references, doubled braces and quotes, and the original
        // whitespace. For "a{{b" it is "a{{b", while the image is "a{b".
        streamingToken.unparsedImage =
             input.substring(startUnparsedIndex, currentIndex);
    }


    /**
     Helper function for tokenizing element character content.
     Stops before '<' or an unescaped '{'.
     */
    private void tokenizeElementCharContent()
    throws TokenizeException
    {
        streamingToken.kind = ELEMENT_CHAR_CONTENT;

        streamingToken.image = "";

        int startIndex = currentIndex;
        int startUnparsedIndex = currentIndex;

        // The flag stays true only while every character is a space, tab, CR or LF. A reference or
        // doubled brace clears it even when it stands for whitespace, so "&#32;" counts as
        // non-whitespace.
        elementCharContentAllWhitespace = true;

        // Will loop until a token is found.
        loop: while (currentIndex < inputLength)
        {
            final char ch = input.charAt(currentIndex++);

            switch (ch)
            {
                // CR and CRLF become a single LF in the image.
                case 0x0D: // CR
                    // Incorporate the intermediate characters into the
                    // token image. CR (and CRLF) get consumed by
                    // tokenizeEndOfLine().
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex - 1)
                         + tokenizeEndOfLine(ch);
                startIndex = currentIndex;
                break;
            // An LF stays in the image as it is; only the line count moves on.
            case 0x0A: // LF
                startNewLine();
                break;
            // Tabs and spaces stay in the image unchanged and keep the flag as it is.
            case 0x09:
                    case 0x20:
                break;

            case '&':
                {
                    elementCharContentAllWhitespace = false;

                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex - 1);

                    final char[] refChars = tokenizeRef();
                    for (int i = 0;  i < refChars.length;  i++)
                    {
                        streamingToken.image = streamingToken.image
                                                     + refChars[i];
                    }
                    startIndex = currentIndex;
                }
                break;

            case '{':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ch)
                {
                    elementCharContentAllWhitespace = false;

                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive braces out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    currentIndex--;
                    // The caller sets the token kind and image.
                    break loop;
                }
                break;

            case '}':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ch)
                {
                    elementCharContentAllWhitespace = false;

                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive braces out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    // A single '}' is an error in element content, as it is in attribute values.
                    throw new TokenizeException("T0006",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber(),
                            locationURI);
                }
                break;

            // '<' is left in the input for the next call, which turns it into a tag, comment, PI
            // or CDATA token.
            case '<':
                currentIndex--;
                break loop;

            default:
                elementCharContentAllWhitespace = false;

                if (!isValidChar(ch))
                {
                    throw new TokenizeException("T0015",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber() - 1,
                            locationURI,
                            new String(Integer.toHexString(ch)) );
                }
            }
        }

        if (streamingToken.image == "")
        {
            streamingToken.image = input.substring(startIndex, currentIndex);
        }
        else
        {
            streamingToken.image = streamingToken.image
                 + input.substring(startIndex, currentIndex);
        }

        // The unparsed image is the raw input from the start of the content up to the stop
        // character.
        streamingToken.unparsedImage =
             input.substring(startUnparsedIndex, currentIndex);
    }

    /**
     Return whether element character content consisted only of
     whitespace.

       Note: Character references do not "count" as whitespace characters.

       @return whitespaces only?
     */
    boolean wasElementCharContentAllWhitespace()
    {
        return elementCharContentAllWhitespace;
    }


    /**
     Skips whitespace and expression comments, if whitespace is ignored.
     */
    private void tokenizeIgnorableContent()
    throws XQueryException
    {
        if (!ignoreWhitespace)
        {
            return;
        }
        skipWhitespaces();

        // Comments separated only by whitespace are all skipped. For "(: a :) (: b :) x" the next
        // token starts at 'x'.
        while (currentIndex < inputLength
                 && input.charAt(currentIndex) == '('
                 && currentIndex + 1 < inputLength
                 && input.charAt(currentIndex + 1) == ':')
        {
            currentIndex += 2;

            tokenizeExpressionComment();

            skipWhitespaces();
        }
    }


    /**
     Helper function for tokenizing expression comments.
     Expects to be called right after "(:". Ends after the matching ":)".
     */
    private void tokenizeExpressionComment()
    throws TokenizeException
    {
        assert input.charAt(currentIndex - 2) == '('
                 && input.charAt(currentIndex - 1) == ':';

        // Nested comments are counted: "(: a (: b :) c :)" takes the level 1, 2, 1, 0.
        int commentLevel = 1;
        char ch;


        // Comments may be nested, so the nesting level is counted.
        while (commentLevel > 0)
        {
            if (currentIndex >= inputLength)
            {
                // Setting EOF before the T0008 below makes any later streamNextToken call return
                // EOF at once.
                streamingToken.kind = EOF;
                break;
            }

            ch = input.charAt(currentIndex++);

            switch (ch)
            {
                case 0x0A: // LF
                startNewLine();
                break;

                case '(':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ':')
                {
                    currentIndex++;
                    commentLevel++;
                }
                break;

                case ':':
                if (currentIndex < inputLength
                             && input.charAt(currentIndex) == ')')
                {
                    currentIndex++;
                    commentLevel--;
                }
                break;
            }
        }

        // Unterminated comment.
        if (commentLevel > 0)
        {
            throw new TokenizeException("T0008",
            		getCurrentLineNumber(),
                    getCurrentColumnNumber(),
                    locationURI);
        }
    }


    /**
     Helper function for tokenizing string literals.
     Expects to be called right after the opening quote character.
     Ends after the closing quote character.
     */
    private void tokenizeStringLiteral(char quoteChar)
    throws TokenizeException
    {
        assert quoteChar == '\'' || quoteChar == '"';

        streamingToken.kind = STRING_LITERAL;

        streamingToken.image = "";

        // Start position for reporting an unterminated literal.
        int startLine = getCurrentLineNumber();
        // The column is reduced by one to name the opening quote, which has already been consumed.
        // T0007 reports this start position.
        int startColumn = getCurrentColumnNumber() - 1;

        int startIndex = currentIndex;
        // The unparsed image includes both quotes, while the image excludes them.
        int startUnparsedIndex = currentIndex - 1;

        // Will loop until a token is found.
        while (currentIndex < inputLength)
        {
            final char ch = input.charAt(currentIndex++);

            // CR and CRLF become one LF in the literal's image.
            if (ch == '\r')
            {
                // Incorporate the intermediate characters into the
                // token image. CR (and CRLF) get consumed by
                // tokenizeEndOfLine().
                streamingToken.image = streamingToken.image
                     + input.substring(startIndex, currentIndex - 1)
                     + tokenizeEndOfLine(ch);
                startIndex = currentIndex;
            }
            else if (ch == '\n')
            {
                startNewLine();
            }
            else if (ch == '&')
            {
                // Incorporate the intermediate characters into the
                // token image.
                streamingToken.image = streamingToken.image
                     + input.substring(startIndex, currentIndex - 1);

                final char[] refChars = tokenizeRef();
                for (int i = 0;  i < refChars.length;  i++)
                {
                    streamingToken.image = streamingToken.image
                                                 + refChars[i];
                }
                startIndex = currentIndex;
            }
            else if (ch == quoteChar)
            {
                // A doubled quote stands for one quote: 'it''s' gives the image it's, and the
                // unparsed image stays 'it''s'.
                if (currentIndex < inputLength
                         && input.charAt(currentIndex) == ch)
                {
                    // Incorporate the intermediate characters into the
                    // token image.
                    streamingToken.image = streamingToken.image
                         + input.substring(startIndex, currentIndex);
                    // Leave the second of two consecutive quotes out.
                    currentIndex++;
                    startIndex = currentIndex;
                }
                else
                {
                    if (streamingToken.image == "")
                    {
                        streamingToken.image = input.substring(startIndex,
                                                                currentIndex - 1);
                    }
                    else
                    {
                        streamingToken.image = streamingToken.image
                                                     + input.substring(startIndex,
                                                         currentIndex - 1);
                    }

                    streamingToken.unparsedImage =
                         input.substring(startUnparsedIndex, currentIndex);

                    return;
                }
            }
            else
            {
                if (!isValidChar(ch))
                {
                    throw new TokenizeException("T0015",
                    		getCurrentLineNumber(),
                            getCurrentColumnNumber() - 1,
                            locationURI,
                            new String(Integer.toHexString(ch)) );
                }
            }
        }
        // The input ended without a closing quote.
        throw new TokenizeException("T0007",
        		getCurrentLineNumber(),
                getCurrentColumnNumber(),
                locationURI,
                new String[] { "" + startLine,  "" + startColumn } );
    }


    /**
     Helper function for tokenizing numeric literals.
     Expects the current character to be a digit or '.'.
     Ends before the first character that does not belong to the literal.
     */
    private void tokenizeNumericLiteral()
    throws XQueryException
    {
        // The kind is only ever raised: a dot makes it DECIMAL_LITERAL, and an exponent makes it
        // DOUBLE_LITERAL.
        streamingToken.kind = INTEGER_LITERAL;

        final int startIndex = currentIndex;

        boolean dotSeen = false;
        boolean expSeen = false;
        // A sign is accepted only right after e or E. "1+2" stops at the '+', and "1e+-5" stops at
        // the '-'.
        boolean afterExp = false; // true right after exponent symbol
        // This is reset at the exponent, so afterwards it only records whether the exponent has a
        // digit.
        boolean digitSeen = false;  // for checking validity of exponent

        // Character that ended the literal; a space if the input ran out.
        char stopCh = ' ';

        // Examples: "12" gives INTEGER_LITERAL, "1." and ".5" give DECIMAL_LITERAL, and "1.5e-3"
        // gives DOUBLE_LITERAL. "1.2.3" stops before the second '.', returning "1.2" and leaving
        // ".3" for the next token.
        loop: while (currentIndex < inputLength)
        {
            final char ch = input.charAt(currentIndex++);

            switch (ch)
            {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    digitSeen = true;
                    afterExp = false;
                    // Keep going.
                    break;

                // A dot after the exponent ends the literal, so "1e5.0" returns "1e5".
                case '.':
                    if (!dotSeen && !expSeen)
                    {
                        // Can only occur once, and not after exponent symbol.
                        streamingToken.kind = DECIMAL_LITERAL;
                        dotSeen = true;
                    }
                    else
                    {
                        currentIndex--;
                        stopCh = ch;
                        break loop;
                    }
                    break;

                case 'e':
                    case 'E':
                    if (!expSeen)
                    {
                        // May only occur once.
                        streamingToken.kind = DOUBLE_LITERAL;
                        expSeen = true;
                        afterExp = true;
                        digitSeen = false;	// wait for a digit to appear now.
                    }
                    else
                    {
                        currentIndex--;
                        stopCh = ch;
                        break loop;
                    }
                    break;

                case '+':
                    case '-':
                    if (afterExp)
                    {
                        afterExp = false;	// sign can only appear once.
                    }
                    else
                    {
                        currentIndex--;
                        stopCh = ch;
                        break loop;
                    }
                    break;

                default:
                    currentIndex--;
                    stopCh = ch;
                    break loop;
            }
        }

        // A literal directly followed by a name character is an error,
        // as is an exponent without digits.
        if ( ('a' <= stopCh && stopCh <= 'z') || ('A' <= stopCh && stopCh <= 'Z')
             		|| stopCh == '_' || stopCh > 127
             		|| (expSeen && !digitSeen) )
        {
            // "12abc" stops at 'a', and "1e" or "1e+" has no exponent digit; both are rejected
            // here. When the input runs out, stopCh stays a space and passes the check. The
            // message carries stopCh in hex.
            throw new TokenizeException("T0017",
            		getCurrentLineNumber(),
                    getCurrentColumnNumber(),
                    locationURI,
                    Integer.toHexString(stopCh) );
        }
        else
        {
            streamingToken.image = input.substring(startIndex, currentIndex);
        }
    }

    /**
     Helper function for tokenizing names.
     Expects to be called with the character just read at the
     current position.
     */
    private void tokenizeName(char ch)
    throws XQueryException
    {
        if (!isNCNameStartChar(ch))
        {
        	// The column is reduced by one so it points at the offending character, which has
        	// already been consumed. Any character the switch in streamNextToken does not handle
        	// ends up here.
        	throw new TokenizeException("T0001",
        			getCurrentLineNumber(),
        			getCurrentColumnNumber() - 1,
                    locationURI,
                    Character.toString(ch));
        }

        streamingToken.kind = NCNAME;

        // The name starts at the character the caller has already read, one before currentIndex.
        final int startIndex = currentIndex - 1;
        char nextCh;

        // Will loop until a token is found.
        while (currentIndex < inputLength)
        {
            ch = input.charAt(currentIndex);

            // The check on kind allows only one colon. In "a:b:c" the second ':' ends the name,
            // giving QNAME "a:b".
            if ( ch == ':'
                 && currentIndex + 1 < inputLength
                 && streamingToken.kind == NCNAME )
            {
                nextCh = input.charAt(currentIndex + 1);
                // The colon is only consumed when a name start follows. Otherwise "a:" followed by
                // anything else stops before the ':'.
                if (isNCNameStartChar(nextCh))
                {
                    streamingToken.kind = QNAME;
                    // Consume the ':' and keep going.
                    currentIndex++;
                    continue;
                }
                else if (nextCh == '*')
                {
                    // "prefix:*" wildcard.
                    currentIndex += 2;
                    // "p:*" gives ANY_LOCAL_PART with image "p:*". It returns before the '('
                    // look-ahead and the keyword lookup.
                    streamingToken.image = input.substring(startIndex, currentIndex);
                    streamingToken.kind = ANY_LOCAL_PART;
                    return;
                }
                else if (nextCh == ':')
                {
                    // Axis name; the image excludes the "::".
                    streamingToken.image = input.substring(startIndex, currentIndex);

                    // For "child::" the image is "child", and both colons are consumed behind it.
                    currentIndex += 2;

                    streamingToken.kind = AXIS;

                    return;
                }
            }

            if (isNCNameChar(ch))
            {
                currentIndex++;
                // Keep going.
            }
            else
            {
                break;
            }
        }

        assert streamingToken.kind == NCNAME
                 || streamingToken.kind == QNAME;

        streamingToken.image = input.substring(startIndex, currentIndex);


        // The look-ahead for '(' only runs while whitespace is ignored. Inside direct constructor
        // content a name followed by '(' stays NCNAME or QNAME.
        if (ignoreWhitespace)
        {
	        // Skip whitespace and comments to see whether a '(' follows.
	        loop: while (currentIndex < inputLength)
	        {
	            final char ch2 = input.charAt(currentIndex);
	
	            switch (ch2)
	            {
	                // Whitespace passed over in this look-ahead stays consumed even if no '('
	                // follows. That is harmless only because whitespace is being skipped anyway.
	                case 0x20: // Space
	                    case 0x09: // HTabulator
	                    case 0x0D: // CR
	                    break;
	
	                case 0x0A: // LF
	                    startNewLine();
	                    break;
	
					case '(':
						if (currentIndex + 1 < inputLength
						         && input.charAt(currentIndex + 1) == ':')
						{
							currentIndex += 2;
							tokenizeExpressionComment();
							// Compensate for the increment below.
							currentIndex--;
							break;
						}
	                	else if (currentIndex + 1 < inputLength
	                                && input.charAt(currentIndex + 1) == '#')
						{
							// Pragma start; leave the '(' in the input.
							break loop;
						}
	            		else
						{
							// The '(' is consumed into the token. For "count ($x)" the token is
							// NCNAME_LPAR with image "count", and the next token is DOLLAR.
							currentIndex++;
							streamingToken.kind =
								streamingToken.kind == NCNAME ? NCNAME_LPAR : QNAME_LPAR;
		
							break loop;
						}
	
	                default:
					break loop;
				}
	            currentIndex++;
			}
		}
		
        // The keyword table maps each keyword to its own constant. A keyword image therefore
        // becomes reference-identical to, for example, Tokenizer.If, and == against the constant
        // holds. QNAME, AXIS and wildcard images are never replaced.
        if (streamingToken.kind == NCNAME
        		|| streamingToken.kind == NCNAME_LPAR)
        {
            // Use the shared keyword String instance for keyword images.
            String keywordImage = (String)Keywords.get(streamingToken.image);

            if (keywordImage != null)
            {
                streamingToken.image = keywordImage;
            }
        }
    }


    /**
     Helper function for tokenizing references.
     Expects the current character to be the one after '&', and
     ends after the ';' or throws an exception.
     */
    private char[] tokenizeRef()
    throws TokenizeException
    {
        char[] toReturn = null;

        int startIndex = currentIndex - 1;

        assert input.charAt(startIndex) == '&';
        // The reference ends at the first ';' anywhere after the '&', however far away that is. If
        // there is no ';' in the rest of the input, T0013 is thrown.
        int refEnd = input.indexOf(';', startIndex);

        if (refEnd == -1)
        {
            throw new TokenizeException("T0013",
            		getCurrentLineNumber(),
                    getCurrentColumnNumber(),
                    locationURI);
        }
        else
        {
            int nextChar = 0;
            // Cause of a failed conversion, passed on with the exception.
            IllegalArgumentException nfe = null;
            // Error code for a well-formed reference to an invalid character.
            String expectedTargetDatatype = null;


            // The character right after '&' selects the kind of reference. It always exists,
            // because refEnd is at or after currentIndex.
            switch (input.charAt(currentIndex))
            {
                case '#':
                {
                    int radix;

                    // Only a lowercase 'x' selects hex. "&#X41;" is parsed in radix 10, fails on
                    // 'X', and ends in T0002.
                    if (currentIndex + 1 < inputLength
                             && input.charAt(currentIndex + 1) == 'x')
                    {
                        radix = 16;
                        currentIndex += 2;
                    }
                    else
                    {
                        radix = 10;
                        currentIndex++;
                    }

                    String intStr =
                         input.substring(currentIndex, refEnd);

                    // parseInt failures arrive as NumberFormatException, which is a subclass of
                    // IllegalArgumentException. That is why its catch block has to come before the
                    // general one; Java rejects the reverse order as unreachable.
                    try
                    {
                        nextChar = Integer.parseInt(intStr, radix);

                        toReturn =
                        	(NameChecker.isValidChar(nextChar)) ? 
                        		toChars(nextChar) : null;
                        // The error code is set even on success. It is used only if toReturn is
                        // null, meaning the number parsed but isValidChar rejected it as a
                        // character.
                        expectedTargetDatatype = "err:XQST0090";
                    }
                    catch (NumberFormatException e)
                    {
                    	int intStrLen;
                        // An empty number such as "&#;" or "&#x;" makes parseInt fail. It is
                        // reported as T0002 without an error code.
                        if ( intStr == null
                                 || ( intStrLen = intStr.length() ) == 0)
                        {
                            toReturn = null;
                        }
                        else
                        {
                            boolean alnumIntStr = false;

                            // This loop tells apart input that is not a number in the chosen radix
                            // from input that is all digits but overflows an int. Only the
                            // overflowing case, such as "&#99999999999;", gets err:XQST0090.
                            for (int i = 0;  i < intStrLen;  i++)
                            {
                            	char iChar = intStr.charAt(i);
                                if ( ( iChar < '0' || iChar > '9' )
                                         && ( radix != 16
                                                  || ( ( iChar < 'a' || iChar > 'f' )
                                                           && ( iChar < 'A' || iChar > 'F' ) ) ) )
                                {
                                    alnumIntStr = true;
                                    break;
                                }
                            }
                            if (alnumIntStr == true)
                            {
                                toReturn = null;
                            }
                            else
                            {
                                // Only digits, but outside the valid range.
                                toReturn = null;
                                expectedTargetDatatype = "err:XQST0090";
                            }
                        }
                        nfe = e;
                    }
                    catch (IllegalArgumentException e)
                    {
                    	// This block catches any other IllegalArgumentException. One source is
                    	// toChars, which throws it for a code point outside 0 to 0x10FFFF.
                    	int intStrLen;
                        if ( intStr == null
                                 || ( intStrLen = intStr.length() ) == 0)
                        {
                            toReturn = null;
                        }
                        else
                        {
                            boolean alnumIntStr = false;

                            for (int i = 0;  i < intStrLen;  i++)
                            {
                            	char iChar = intStr.charAt(i);
                                if ( ( iChar < '0' || iChar > '9' )
                                         && ( radix != 16
                                                  || ( ( iChar < 'a' || iChar > 'f' )
                                                           && ( iChar < 'A' || iChar > 'F' ) ) ) )
                                {
                                    alnumIntStr = true;
                                    break;
                                }
                            }
                            if (alnumIntStr == true)
                            {
                                toReturn = null;
                            }
                            else
                            {
                                // Only digits, but outside the valid range.
                                toReturn = null;
                                expectedTargetDatatype = "err:XQST0090";
                            }
                        }
                        nfe = e;
                    }

                    // Whatever the numeric outcome, the position moves past the ';'. This keeps
                    // the check below and the error text consistent.
                    currentIndex = refEnd + 1;
                    break;
                }

                case 'a':
                {
                    if (currentIndex + 3 < inputLength
                         && input.charAt(currentIndex + 1) == 'm'
                         && input.charAt(currentIndex + 2) == 'p'
                         && input.charAt(currentIndex + 3) == ';')
                    {
                        currentIndex += 4;
                        // The shared CharRef arrays are returned as they are, not copied. Callers
                        // may only read them; the content helpers only iterate over them.
                        toReturn = CharRefAmp;
                    }
                    else if (currentIndex + 4 < inputLength
                                && input.charAt(currentIndex + 1) == 'p'
                                && input.charAt(currentIndex + 2) == 'o'
                                && input.charAt(currentIndex + 3) == 's'
                                && input.charAt(currentIndex + 4) == ';')
                    {
                        currentIndex += 5;
                        toReturn = CharRefApos;
                    }
                    else
                    {
                        toReturn = null;
                    }
                    break;
                }

                case 'q':
                {
                    if (currentIndex + 4 < inputLength
                         && input.charAt(currentIndex + 1) == 'u'
                         && input.charAt(currentIndex + 2) == 'o'
                         && input.charAt(currentIndex + 3) == 't'
                         && input.charAt(currentIndex + 4) == ';')
                    {
                        currentIndex += 5;
                        toReturn = CharRefQuot;
                    }
                    else
                    {
                        toReturn = null;
                    }
                    break;
                }

                case 'l':
                {
                    if (currentIndex + 2 < inputLength
                         && input.charAt(currentIndex + 1) == 't'
                         && input.charAt(currentIndex + 2) == ';')
                    {
                        currentIndex += 3;
                        toReturn = CharRefLt;
                    }
                    else
                    {
                        toReturn = null;
                    }
                    break;
                }

                case 'g':
                {
                    if (currentIndex + 2 < inputLength
                         && input.charAt(currentIndex + 1) == 't'
                         && input.charAt(currentIndex + 2) == ';')
                    {
                        currentIndex += 3;
                        toReturn = CharRefGt;
                    }
                    else
                    {
                        toReturn = null;
                    }
                    break;
                }

                default:
                {
                    toReturn = null;
                }
            }

            // A named reference only matches when its ';' comes right after the name. So "&ampx;"
            // reaches here with toReturn null and fails with T0002.
            if (toReturn == null
                     || input.charAt(currentIndex - 1) != ';')
            {
                // The error shows the raw text from the '&' through the first ';'.
                String actualInput = input.substring(startIndex,
                                                      refEnd + 1);

                throw new TokenizeException("T0002",
                		getCurrentLineNumber(),
                        getCurrentColumnNumber(),
                        locationURI,
                        actualInput,
                        nfe,
                        expectedTargetDatatype);
            }
        }

        return toReturn;
    }


    /**
     End-of-line handling: a CR directly followed by LF counts as a
     single line end.

     @return LF as the normalized end-of-line character
     */
    private char tokenizeEndOfLine(char ch)
    throws TokenizeException
    {
        // Element content and string literals normalize line ends to LF; attribute values use
        // NORMALIZED_WS instead.
        return tokenizeEndOfLine(ch, '\n');
    }


    private char tokenizeEndOfLine(char ch, char replacementChar)
    throws TokenizeException
    {

        assert(ch == '\r' || ch == '\n');

        // The LF of a CRLF pair is consumed here, so the pair yields one replacement character and
        // one new line.
        if (ch == '\r'
                 && currentIndex < inputLength
                 && input.charAt(currentIndex) == '\n')
        {
            currentIndex++;		// consume second eol character.
        }

        startNewLine();		// keep line counter in sync.

        return replacementChar;		// return normalized eol character.
    }


    /**
     Start a new line in order to fix up internal position
     tracking fields.
     */
    private void startNewLine()
    {
        // Lines are counted only on LF. A lone CR never starts a line, and CRLF counts once
        // because tokenizeEndOfLine consumes the LF.
        currentLineNumber++;
        lastNewLineIndex = currentIndex;
        // When this is called after the LF has been consumed, currentIndex is one past it. With
        // whitespace significant, one is subtracted so lastNewLineIndex names the LF and the next
        // character gets column 1. For example, in "a\nb" the LF at index 1 gives 'b' column 2 - 1
        // = 1.
        if (!ignoreWhitespace)
        {
            lastNewLineIndex--;
        }
    }

    /**
     * A BMP code point is one char, for example 0x41 gives {'A'}. A supplementary one becomes a
     * surrogate pair.
     */
    private static char[] toChars(int cp) {
        if (cp < 0 || cp > MAX_CODE_POINT) {
            throw new IllegalArgumentException();
        }
        if (cp < MIN_SUPPLEMENTARY_CODE_POINT) {
            return new char[] {(char) cp};
        }
        char[] result = new char[2];
        toSurrogates(cp, result, 0);
        return result;
    }

    private static void toSurrogates(int cp, char[] dst, int index) {
        // For 0x1F600, the low unit is 0x200 + 0xDC00 = 0xDE00. The high unit is 0x7D + (0xD800 -
        // 0x40) = 0xD83D.
        dst[index+1] = (char) ((cp & 0x3ff) + MIN_LOW_SURROGATE);
        dst[index] = (char) ((cp >>> 10) + (MIN_HIGH_SURROGATE - (MIN_SUPPLEMENTARY_CODE_POINT >>> 10)));
    }

    /**
    This class holds a single token.
     */
    static class Token
    {
        /**
         Constructs an empty token.
         */
        public Token()
        {
            // -1 marks a token without a position.
            kind = UNKNOWN;
            image = TokenName[kind];
            beginLine = -1;
            beginColumn = -1;
        }

        /**
         Copy constructor for a Token. Copies kind, image, and
         location data, but not the unparsed image.

         @param token the token to copy
         */
        public Token(Token token)
        {
            // The unparsed image is not copied, so getErrorImage on a copy falls back to the
            // image.
            assert token != null;

            kind = token.kind;
            image = token.image;
            beginLine = token.beginLine;
            beginColumn = token.beginColumn;
        }

        /**
         Whether the token is a non-volatile token for which
         {@link #nonVolatile()} simply returns itself.

         @return true
         */
        public boolean isNonVolatile()
        {
            return true;
        }
        /**
         Whether the token is a volatile token for which
         {@link #nonVolatile()} constructs a new non-volatile
         token copy.

         @return false
         */
        public boolean isVolatile()
        {
            return false;
        }

        /**
         Special non-volatile token copy method that does not copy
         anything for non-volatile tokens: It just returns them as is.

         @return itself

         @see #isVolatile
         @see #isNonVolatile
         */
        public Token nonVolatile()
        {
            return this;
        }

        /**
         The kind of the token, one of the token kind constants.
         UNKNOWN is the default value.
         */
        public int kind;

        /**
         The image of the token. Quotes of string literals are removed,
         doubled quotes and braces are reduced to one, and character
         references are resolved.
         */
        public String image;

        /**
         The token text as it appears in the input, for literals and
         character content; <code>null</code> otherwise.
         */
        public String unparsedImage;

        /**
         The line number of the first character of this Token.
          Line numbers are 1-based.
         */
        public int beginLine;

        /**
         The column number of the first character of this Token.
         Column numbers are 1-based.
         */
        public int beginColumn;

        /**
         Returns the image of this Token for error messages.

         @return the image + '(' for NCNAME_LPAR and QNAME_LPAR,
         else the unparsed image if present, or the image.
         */
        public String getErrorImage()
        {
            // For "count(", the NCNAME_LPAR image is "count", so the '(' is added back.
            switch (kind)
            {
                case NCNAME_LPAR:
                case QNAME_LPAR:
                    return image + '(';

                default:
                    if(unparsedImage==null)
                        return image;
                    else
                        return unparsedImage;
            }
        }

        /**
         * Describes the token kind, image, and position.
         */
        public final String toString()
        {
            return "Token " + TokenKindName[kind]
                     + " with image \"" + image + "\" at line "
                     + beginLine + ", column " + beginColumn + ".";
        }
    }

    /**
     Volatile token, the reused token returned by streaming tokenization.
     Its fields are overwritten by the next call to a tokenization method.
     */
    static class VolatileToken extends Token
    {
        /**
         Whether the token is a non-volatile token for which
         {@link #nonVolatile()} simply returns itself.

         @return <code>false</code>
         */
        public boolean isNonVolatile()
        {
            return false;
        }
        /**
         Whether the token is a volatile token for which
         {@link #nonVolatile()} constructs a new non-volatile
         token copy.

         @return <code>true</code>
         */
        public boolean isVolatile()
        {
            return true;
        }

        /**
         Special non-volatile token copy method that returns a new
         Token object copied from this Token.

         @return a Token copy

         @see #isVolatile
         @see #isNonVolatile
         */
        public Token nonVolatile()
        {
            // A copy is needed whenever a token has to outlive the next tokenization call. This
            // token's fields are overwritten then.
            return new Token(this);
        }
    }
}
