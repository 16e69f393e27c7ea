/*
 * Maps XQuery function-call names to fixed integer ids for the built-in functions, and models one
 * call node in the expression tree: a QName plus an optional argument list. Each call's id is
 * looked up in the static tables when the name is set, and a call whose name is not registered
 * gets -1. The predicates (context-item, input, SQL, HTTP, collection, native, collation) all
 * branch on that id, the namespace URI or the argument count. substituteContextItemFunction
 * rewrites calls that read the implicit context item so that the item is passed explicitly,
 * building the new calls through StaticContext. The three static maps are filled once, when the
 * class is initialized, and are read by getBuiltInFunction and getBuiltInFunctionName.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.Constants;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A call node whose arguments live in the inherited optional expression list, so a call with no
 * arguments may hold a null list rather than an empty one; nrOfArguments treats both as zero.
 */
public class FunctionCall extends OptionalExpressionList implements BuiltInFunctions {
    // {built-in function, number of arguments, position (1-based) of the collation argument}
    private static final int[][] FunctionDependingOnCollations =
    {
        {50091, 3, 3}, // compare
        {50093, 3, 3}, // contains
        {50103, 3, 3}, // deep-equal
        {50104, 0, 0}, // default-collation
        {50105, 2, 2}, // distinct-values
        {50111, 3, 3}, // ends-with
        {50125, 3, 3}, // index-of
        {50134, 2, 2}, // max
        {50135, 2, 2}, // min
        {50167, 3, 3}, // starts-with
        {50175, 3, 3}, // substring-after
        {50176, 3, 3}, // substring-before
    };

    /**
     * Never null once set through setName, which asserts it. Many methods below dereference it
     * without a check: isConstructorFunction, isNative, isPkNode and _cloneExpression.
     */
    private QName name;
    /**
     * -1 means the name is not in the registration table (a user-declared, external or native
     * function). Otherwise it is one of the ids 50000..50190 assigned in the static block. It is
     * recomputed whenever setName runs.
     */
    private int builtInFunction = -1;
    /**
     * Filled from outside through setFunctionDeclarations. isNative reads element 0, so the array
     * must be non-null and non-empty before isNative is called on a call that is not built in.
     */
    private FunctionDecl[] functionDeclarations;
    /**
     * A namespace mapping attached from outside. This class only stores it and passes the same map
     * to clones.
     */
    private Map nsContext;

    /* Only used when isNative() is true for this function call */
    private Class baseClass;
    /**
     * AccessibleObject is the common superclass of java.lang.reflect Method, Constructor and
     * Field, so this can hold whichever reflective target setJavaFunction supplies, paired with
     * baseClass.
     */
    private AccessibleObject javaFunction;

    /**
     * A call with no arguments: the argument list stays null, and nrOfArguments reports 0 for it.
     */
    public FunctionCall (QName name) {
        this(name, null);
    }

    /**
     * Passes the name through setName, so the id is looked up from the static tables, unlike the
     * private constructor below.
     */
    public FunctionCall (QName name, ExpressionList expressions) {
        super(expressions);
        setName(name);
    }

    /**
     * Used only by _cloneExpression. It takes the id as given instead of looking it up again, so a
     * clone keeps exactly the id of its source even though its name is a fresh cloned QName.
     */
    private FunctionCall (QName name, int builtInFunction, ExpressionList expressions) {
        super(expressions);
        this.name = name;
        expressionPropertyChanged(this.name, name);
        // The id is copied, not derived, so it stays consistent with the source call even if the
        // cloned name's value key were never looked up.
        this.builtInFunction = builtInFunction;
    }

    public QName getName () {
        return name;
    }

    /**
     * Changing the name also changes the built-in id, so every predicate below can change its
     * answer after a rename. For example, renaming a call to a name that is not registered makes
     * isBuiltInFunction false.
     */
    public void setName (QName name) {
        // The check runs only when assertions are enabled. With them off, a null name fails later
        // in getBuiltInFunction, when getValueKey is called on it.
        assert name != null;
        // Listeners are told before the field changes, with the old name as the first argument and
        // the new one as the second.
        expressionPropertyChanged(this.name, name);
        this.name = name;
        // The lookup goes through the static QName table by value key. A name that is not
        // registered yields -1.
        builtInFunction = getBuiltInFunction(name);
    }

    /**
     * True exactly when the name matched a registered entry, which covers ellefen extensions, the
     * mediator function, XML Schema constructors and the standard functions alike.
     */
    public boolean isBuiltInFunction () {
        return getBuiltInFunction() != -1;
    }

    public int getBuiltInFunction () {
        return builtInFunction;
    }

    public boolean hasArguments () {
        return hasExpressions();
    }

    public ExpressionList getArguments () {
        return getExpressionList();
    }

    /**
     * The count is 0 both when no list was ever set and when the list is empty. The arity checks
     * below depend on this, for example the 0-argument branch of isContextItemFunction.
     */
    public int nrOfArguments () {
        ExpressionList args = getArguments();
        return args == null ? 0 : args.size();
    }

    public void setArguments (ExpressionList expressions) {
        setExpressionList(expressions);
    }

    public void setArguments2 (ExpressionList expressions) {
        setExpressionList2(expressions);
    }

    /**
     * Double dispatch: the visitor's overload for FunctionCall is chosen at compile time by the
     * static type of this.
     */
    public void accept (ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind () {
        return Expression.FUNCTION_CALL;
    }

    /**
     * Recognizes the forms that read the implicit context item. The answer depends on the argument
     * count as well as the id: string() with no argument qualifies, string($x) does not, and id,
     * idref and lang qualify only in their one-argument forms. substituteContextItemFunction
     * asserts this returns true before it rewrites anything.
     */
    public final boolean isContextItemFunction () {
        int len = nrOfArguments();
        if (len == 0) {
            switch (builtInFunction) {
                case BuiltInFunctions.FN_BASE_URI: // base-uri
                case BuiltInFunctions.FN_LAST: // last
                case BuiltInFunctions.FN_LOCAL_NAME: // local-name
                case BuiltInFunctions.FN_NAME: // name
                case BuiltInFunctions.FN_NAMESPACE_URI: // namespace-uri
                case BuiltInFunctions.FN_NORMALIZE_SPACE: // normalize-space
                case BuiltInFunctions.FN_NUMBER: // number
                case BuiltInFunctions.FN_POSITION: // position
                case BuiltInFunctions.FN_ROOT: // root
                case BuiltInFunctions.FN_STRING: // string
                case BuiltInFunctions.FN_STRING_LENGTH: // string-length
                    return true;
                default:
                    return false;
            }
        }
        else if (len == 1) {
            // With one argument, id, idref and lang still take the node from the context, and the
            // rewrite appends it as a second argument.
            switch (builtInFunction) {
                case BuiltInFunctions.FN_ID: // id
                case BuiltInFunctions.FN_IDREF: // idref
                case BuiltInFunctions.FN_LANG: // lang
                    return true;
                default:
                    return false;
            }
        }
        else {
            // Two or more arguments means every input is explicit, so no call of that arity
            // depends on the context item.
            return false;
        }
    }

    /**
     * Substitute a context-item-depending function with an equivalent
     * context-item-free function or a path expression ".".
     **/
    public static Expression substituteContextItemFunction (FunctionCall f,
                                                            Expression ci,
                                                            XQType ciType)
    {
        // Preconditions: a non-null call already classified as context-dependent and a non-null
        // replacement expression. ciType may be null, and a null type only forces the string()
        // wrap below.
        assert f != null;
        assert f.isContextItemFunction();
        assert ci != null;

        // The cases below use the literal ids from the static registration, so those entries' ids
        // must stay fixed for the switch to keep matching.
        int b = f.getBuiltInFunction();
        switch (b) {
            // These zero-argument forms are rebuilt as the same function with the context item as
            // their only argument. For example, name() with ci $n becomes name($n).
            case 50085: // base-uri
            case 50130: // local-name
            case 50142: // name
            case 50143: // namespace-uri
            case 50148: // normalize-space
            case 50151: // number
            case 50161: // root
            case 50169: // string
            case 50171: // string-length
            {
                assert f.nrOfArguments() == 0;
                // A one-element list holding ci. For most functions in this group it becomes the
                // new call's argument list unchanged.
                ExpressionList args = DefaultExpressionList.create(ci);

                // normalize-space and string-length need a string argument
                if ((b == 50148 || b == 50171) &&
                    (ciType == null || !ciType.forEachR(IsXsString)))
                {
                    // Builds string(ci) and makes it the only argument. Example: string-length()
                    // with ci $v of unknown type becomes string-length(string($v)). When ciType is
                    // non-null and forEachR with IsXsString reports true, the wrap is skipped and
                    // the result is string-length($v).
                    FunctionCall sF = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_STRING, DefaultExpressionList.create(args.get(0)));
                    // Created names get the ellefen-fn prefix, the same prefix the name table
                    // registers for this namespace.
                    sF.getName().setPrefix("ellefen-fn");
                    // Replaces ci in slot 0, so the list handed to the new call holds the wrapped
                    // expression instead of the bare context item.
                    args.set(0, sF);
                }

                // The local f is rebound to a new call with the same id. The caller's original
                // node is left as it was, and the caller must use the returned expression.
                f = StaticContext.createBuiltInFunctionCall(b, args);
                f.getName().setPrefix("ellefen-fn");
                return f;
            }

            // In their one-argument forms the context node is the implicit second argument, so the
            // rewrite appends ci after the existing argument. For example, lang("en") with ci $n
            // becomes lang("en", $n).
            case 50121: // id
            case 50122: // idref
            case 50128: // lang
                assert f.nrOfArguments() == 1;
                // The original first argument is reused as is, not cloned, so the new call and the
                // old call share that subexpression.
                f = StaticContext.createBuiltInFunctionCall(b, DefaultExpressionList.create(f.getArguments().get(0), ci));
                f.getName().setPrefix("ellefen-fn");
                return f;

            // Any id not listed above reaches this branch. Of the ids registered below, that
            // includes last (50129) and position (50153). They stay as written and are evaluated
            // as a step after ci inside a path expression.
            default:
                return new PathExpr(DefaultExpressionList.create(ci, f));
        }
    }

    /**
     * Classifies calls that read external input: doc and collection, sql-insert among the ellefen
     * SQL calls, and non-built-in calls that pass isSQLAdaptorExtension. sql-delete and sql-update
     * fall to default and return false.
     */
    public final boolean isInputFunction () {
        switch (builtInFunction) {
            case BuiltInFunctions.FN_DOC: // doc
            case BuiltInFunctions.FN_COLLECTION: // collection
                return true;

            // A call that is not built in counts as input only when its namespace is an SQL
            // adaptor URI and it is not one of the SQL update ids. Every other such call returns
            // false.
            case -1:
                return isSQLAdaptorExtension();

            // Unlike its sibling update calls, sql-insert is reported as an input function here
            // and also as an update by isSQLUpdate.
            case BuiltInFunctions.ELLEFEN_SQL_INSERT: // sql-insert
                return true;

            default:
                return false;
        }
    }

    /**
     * Compares only the namespace URI with the XML Schema namespace, so any name in that namespace
     * counts, registered or not. Calling equals on the literal gives false for a null URI instead
     * of throwing.
     */
    public final boolean isConstructorFunction () {
        return "http://www.w3.org/2001/XMLSchema".equals(name.getNamespaceURI());
    }

    public FunctionDecl[] getFunctionDeclarations () {
        return functionDeclarations;
    }

    public void setFunctionDeclarations (FunctionDecl[] functionDeclarations) {
        this.functionDeclarations = functionDeclarations;
    }

    public Map getNsContext () {
        return nsContext;
    }

    public void setNsContext (Map nsContext) {
        this.nsContext = nsContext;
    }

    /**
     * Deep-copies the name and the argument list, while the declarations, namespace map, Java
     * class and reflective target are shared with the source by reference. A later in-place change
     * to one of those shared objects is therefore seen by both calls.
     */
    public Expression _cloneExpression (Expression.CloneContext context) throws XQueryException {
        // Passes the clone context along so the name is cloned within the same context as the
        // arguments and common properties.
        QName clonedName = name.cloneQName(context);
        ExpressionList clonedExpressions = hasExpressions() ? getExpressionList().cloneExpressionList(context) : null;
        // Goes through the private constructor, so the id is carried over and setName's lookup is
        // not run.
        FunctionCall clonedFunctionCall = new FunctionCall(clonedName, builtInFunction, clonedExpressions);
        // The same array reference, not a copy, so setFunctionDeclarations on one call does not
        // affect the other, but changing an element would affect both.
        clonedFunctionCall.functionDeclarations = functionDeclarations;
        clonedFunctionCall.nsContext = nsContext;
        cloneCommonExpressionProperties(context, this, clonedFunctionCall);
        // The native binding is copied after the common properties, so a clone of a native call
        // can be run without another reflective lookup through setJavaFunction.
        clonedFunctionCall.baseClass = baseClass;
        clonedFunctionCall.javaFunction = javaFunction;
        return clonedFunctionCall;
    }

    /**
     * The namespace test is delegated to Constants, and the three SQL update ids are excluded, so
     * a call passes only if it is in an adaptor namespace and is not delete, insert or update.
     */
    public boolean isSQLAdaptorExtension () {
        return Constants.isSQLAdaptorExternalFunctionUri(name.getNamespaceURI()) && !isSQLUpdate();
    }

    /**
     * Exactly three ids qualify. This result is also what keeps those calls out of
     * isSQLAdaptorExtension.
     */
    public boolean isSQLUpdate () {
        switch (builtInFunction) {
            case BuiltInFunctions.ELLEFEN_SQL_DELETE: // sql-delete
            case BuiltInFunctions.ELLEFEN_SQL_INSERT: // sql-insert
            case BuiltInFunctions.ELLEFEN_SQL_UPDATE: // sql-update
                return true;

            default:
                return false;
        }
    }

    /**
     * Three conditions must all hold: the call is not built in, its first declaration is external,
     * and its namespace URI starts with a fixed scheme prefix. The short-circuit && stops at a
     * built-in id before functionDeclarations is touched. For any other call the array must
     * already be set with at least one element, and the URI must be non-null.
     */
    public boolean isNative () {
        return builtInFunction == -1 && functionDeclarations[0].isExternal() && name.getNamespaceURI().startsWith("ddtekjava:");
    }

    /**
     * Matches on two fixed strings, the namespace URI and the local part "pknode". It does not
     * consult the id, so it works whether or not the name is registered.
     */
    public boolean isPkNode () {
        return ("http://www.datadirect.com/xquery/sql-adaptor".equals(name.getNamespaceURI()) && "pknode".equals(name.getLocalPart()));
    }

    /**
     * Exactly seven ids qualify, the ellefen http-* calls. Any other id, including -1, returns
     * false.
     */
    public boolean isHttp () {
        switch (builtInFunction) {
            case BuiltInFunctions.ELLEFEN_HTTP_DELETE: // http-delete
            case BuiltInFunctions.ELLEFEN_HTTP_GET: // http-get
            case BuiltInFunctions.ELLEFEN_HTTP_HEAD: // http-head
            case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS: // http-options
            case BuiltInFunctions.ELLEFEN_HTTP_POST: // http-post
            case BuiltInFunctions.ELLEFEN_HTTP_PUT: // http-put
            case BuiltInFunctions.ELLEFEN_HTTP_TRACE: // http-trace
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns a zero-based index into the argument list, or -1. Example: contains with three
     * arguments matches the row {50093, 3, 3} and returns 2. contains with two arguments matches
     * no row and returns -1.
     */
    public final int getCollationArgument () {
        if (builtInFunction != -1) {
            int count = nrOfArguments();
            // A linear scan over twelve rows. The first row whose id and count both match wins,
            // and each id appears in only one row.
            for (int i = 0; i < FunctionDependingOnCollations.length; i++) {
                int[] e = FunctionDependingOnCollations[i];
                // Both the id and the exact argument count must match, so a call with fewer
                // arguments than its row lists is treated as having no explicit collation.
                if (builtInFunction == e[0] && count == e[1]) {
                    // Every row keeps the collation position within the argument count, so the
                    // returned index is always inside the argument list.
                    assert e[1] >= e[2];
                    // Converts the 1-based position to a 0-based index. For the default-collation
                    // row this gives 0 - 1 = -1.
                    return e[2] - 1;
                }
            }
        }
        // Also the result for every call that is not built in, because the loop is skipped when
        // the id is -1.
        return -1;
    }

    /**
     * Null until setJavaFunction is called. It is meaningful only for calls where isNative is
     * true.
     */
    public Class getJavaBaseClass () {
        return baseClass;
    }

    public AccessibleObject getJavaFunction () {
        return javaFunction;
    }

    /**
     * Sets both fields together, so baseClass and javaFunction always describe the same binding.
     * _cloneExpression copies this pair to clones.
     */
    public void setJavaFunction (Class baseClass, AccessibleObject javaFunction) {
        this.baseClass = baseClass;
        this.javaFunction = javaFunction;
    }

    /**
     * collection with a string-literal first argument that has no ":/" is taken as a database
     * collection. Example: collection("orders") returns true, while collection("a:/b") returns
     * false.
     */
    public boolean isDatabaseCollection () {
        if (builtInFunction == BuiltInFunctions.FN_COLLECTION) {
            // The zero-argument form is never a database collection. isFileCollection returns true
            // for it instead.
            if (nrOfArguments() == 0) return false;
            Expression arg1 = getArguments().get(0);
            // isStringLiteral is checked first, so the cast to Literal happens only when it will
            // succeed. The result is false for any computed argument whose value is unknown at
            // this point.
            return Literal.isStringLiteral(arg1) && ((Literal) arg1).getCharacters().indexOf(":/") == -1;
        }
        return false;
    }

    /**
     * For collection calls this is the exact complement of isDatabaseCollection, so each
     * collection call is classified as exactly one of the two. Calls to other functions return
     * false from both.
     */
    public boolean isFileCollection () {
        if (builtInFunction == BuiltInFunctions.FN_COLLECTION) {
            // With no arguments the call is treated as a file collection.
            if (nrOfArguments() == 0) return true;
            Expression arg1 = getArguments().get(0);
            // A non-literal argument counts as a file collection, and so does a literal that
            // contains ":/". Example: collection($uri) returns true, and collection("orders")
            // returns false.
            return !Literal.isStringLiteral(arg1) || ((Literal) arg1).getCharacters().indexOf(":/") != -1;
        }
        return false;
    }

    /***********************************************************************
     *
     * Static functions to map between builtInFunction id's and QNames.
     *
     ***********************************************************************/
    private static final Map QNameVK2FOMap = new HashMap();
    /**
     * Maps a value key to the registered QName, so getBuiltInFunctionName can return a full name
     * with its prefix, local part and namespace.
     */
    private static final Map QNameVK2QNameMap = new HashMap();
    /**
     * The inverse of QNameVK2FOMap, from Integer id to value key. It is assigned once at the end
     * of the static block, after both forward maps are complete.
     */
    private static final Map FO2QNameVKMap;

    static {
        // Java runs static initializers in textual order, so the two HashMap field initializers
        // above must stay ahead of this block, or the maps are still null here. Ids run
        // consecutively from 50000 to 50190 in registration order: ellefen extensions, one mediator
        // function, XML Schema constructors, then the standard functions. Methods in this class
        // test literal ids, so an entry's id must not change.
        QName name;
        // Each registration puts the same value key into both forward maps, one pairing it with
        // the QName and one with the id, so the two maps always hold the same key set.
        name = new QName("ellefen", "analyze-edi-from-string", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50000));
        name = new QName("ellefen", "analyze-edi-from-url", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50001));
        name = new QName("ellefen", "base64-to-string", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50002));
        name = new QName("ellefen", "convert-to-xml", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50003));
        // ellefen decimal (50004) and the XML Schema decimal (50050) share a local name. They stay
        // separate entries only if their value keys differ; with equal keys the later put would
        // replace the earlier one. The same applies to QName, boolean, dateTime and string below.
        name = new QName("ellefen", "decimal", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50004));
        name = new QName("ellefen", "edi-to-xml-from-string", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50005));
        name = new QName("ellefen", "edi-to-xml-from-url", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50006));
        name = new QName("ellefen", "format-date", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50007));
        name = new QName("ellefen", "format-dateTime", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50008));
        name = new QName("ellefen", "format-number", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50009));
        name = new QName("ellefen", "format-time", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50010));
        name = new QName("ellefen", "http-delete", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50011));
        name = new QName("ellefen", "http-get", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50012));
        name = new QName("ellefen", "http-head", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50013));
        name = new QName("ellefen", "http-options", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50014));
        name = new QName("ellefen", "http-post", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50015));
        name = new QName("ellefen", "http-put", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50016));
        name = new QName("ellefen", "http-trace", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50017));
        name = new QName("ellefen", "info", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50018));
        name = new QName("ellefen", "isValid", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50019));
        name = new QName("ellefen", "javaCast", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50020));
        name = new QName("ellefen", "ltrim", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50021));
        name = new QName("ellefen", "parse", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50022));
        name = new QName("ellefen", "parse-base64", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50023));
        name = new QName("ellefen", "rtrim", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50024));
        name = new QName("ellefen", "serialize", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50025));
        name = new QName("ellefen", "serialize-to-base64", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50026));
        name = new QName("ellefen", "serialize-to-url", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50027));
        name = new QName("ellefen", "sql-delete", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50028));
        name = new QName("ellefen", "sql-insert", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50029));
        name = new QName("ellefen", "sql-update", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50030));
        name = new QName("ellefen", "trim", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50031));
        name = new QName("ellefen", "validate", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50032));
        name = new QName("ellefen", "validate-and-report", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50033));
        name = new QName("ellefen", "wscall", "http://www.datadirect.com/xquery");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50034));

        // The single mediator-namespace function sits between the extensions and the XML Schema
        // constructors, at 50035.
        name = new QName("ellefen-me", "is-bound", "http://www.datadirect.com/xquery/mediator");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50035));

        // The XML Schema constructor names, 50036 to 50078, all use the ellefen-xs prefix.
        // isConstructorFunction still decides by namespace alone, not by these ids.
        name = new QName("ellefen-xs", "ENTITY", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50036));
        name = new QName("ellefen-xs", "ID", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50037));
        name = new QName("ellefen-xs", "IDREF", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50038));
        name = new QName("ellefen-xs", "NCName", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50039));
        name = new QName("ellefen-xs", "NMTOKEN", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50040));
        name = new QName("ellefen-xs", "Name", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50041));
        name = new QName("ellefen-xs", "QName", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50042));
        name = new QName("ellefen-xs", "anyURI", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50043));
        name = new QName("ellefen-xs", "base64Binary", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50044));
        name = new QName("ellefen-xs", "boolean", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50045));
        name = new QName("ellefen-xs", "byte", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50046));
        name = new QName("ellefen-xs", "date", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50047));
        name = new QName("ellefen-xs", "dateTime", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50048));
        name = new QName("ellefen-xs", "dayTimeDuration", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50049));
        name = new QName("ellefen-xs", "decimal", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50050));
        name = new QName("ellefen-xs", "double", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50051));
        name = new QName("ellefen-xs", "duration", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50052));
        name = new QName("ellefen-xs", "float", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50053));
        name = new QName("ellefen-xs", "gDay", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50054));
        name = new QName("ellefen-xs", "gMonth", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50055));
        name = new QName("ellefen-xs", "gMonthDay", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50056));
        name = new QName("ellefen-xs", "gYear", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50057));
        name = new QName("ellefen-xs", "gYearMonth", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50058));
        name = new QName("ellefen-xs", "hexBinary", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50059));
        name = new QName("ellefen-xs", "int", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50060));
        name = new QName("ellefen-xs", "integer", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50061));
        name = new QName("ellefen-xs", "language", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50062));
        name = new QName("ellefen-xs", "long", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50063));
        name = new QName("ellefen-xs", "negativeInteger", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50064));
        name = new QName("ellefen-xs", "nonNegativeInteger", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50065));
        name = new QName("ellefen-xs", "nonPositiveInteger", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50066));
        name = new QName("ellefen-xs", "normalizedString", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50067));
        name = new QName("ellefen-xs", "positiveInteger", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50068));
        name = new QName("ellefen-xs", "short", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50069));
        name = new QName("ellefen-xs", "string", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50070));
        name = new QName("ellefen-xs", "time", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50071));
        name = new QName("ellefen-xs", "token", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50072));
        name = new QName("ellefen-xs", "unsignedByte", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50073));
        name = new QName("ellefen-xs", "unsignedInt", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50074));
        name = new QName("ellefen-xs", "unsignedLong", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50075));
        name = new QName("ellefen-xs", "unsignedShort", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50076));
        name = new QName("ellefen-xs", "untypedAtomic", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50077));
        name = new QName("ellefen-xs", "yearMonthDuration", "http://www.w3.org/2001/XMLSchema");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50078));

        // The standard function namespace begins here with the ellefen-fn prefix. This is the
        // prefix substituteContextItemFunction sets on the calls it creates.
        name = new QName("ellefen-fn", "QName", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50079));
        name = new QName("ellefen-fn", "abs", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50080));
        name = new QName("ellefen-fn", "adjust-date-to-timezone", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50081));
        name = new QName("ellefen-fn", "adjust-dateTime-to-timezone", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50082));
        name = new QName("ellefen-fn", "adjust-time-to-timezone", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50083));
        name = new QName("ellefen-fn", "avg", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50084));
        name = new QName("ellefen-fn", "base-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // base-uri is 50085, the first literal case in substituteContextItemFunction. Its
        // zero-argument form gains the context item as its argument.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50085));
        name = new QName("ellefen-fn", "boolean", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50086));
        name = new QName("ellefen-fn", "ceiling", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50087));
        name = new QName("ellefen-fn", "codepoint-equal", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50088));
        name = new QName("ellefen-fn", "codepoints-to-string", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50089));
        name = new QName("ellefen-fn", "collection", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50090));
        name = new QName("ellefen-fn", "compare", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // compare at 50091 is the first row of FunctionDependingOnCollations. In its
        // three-argument form getCollationArgument returns index 2.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50091));
        name = new QName("ellefen-fn", "concat", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50092));
        name = new QName("ellefen-fn", "contains", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50093));
        name = new QName("ellefen-fn", "count", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50094));
        name = new QName("ellefen-fn", "current-date", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50095));
        name = new QName("ellefen-fn", "current-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50096));
        name = new QName("ellefen-fn", "current-time", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50097));
        name = new QName("ellefen-fn", "data", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50098));
        name = new QName("ellefen-fn", "dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50099));
        name = new QName("ellefen-fn", "day-from-date", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50100));
        name = new QName("ellefen-fn", "day-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50101));
        name = new QName("ellefen-fn", "days-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50102));
        name = new QName("ellefen-fn", "deep-equal", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50103));
        name = new QName("ellefen-fn", "default-collation", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // default-collation at 50104 has a collation row {0, 0}. With no arguments,
        // getCollationArgument therefore returns 0 - 1 = -1.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50104));
        name = new QName("ellefen-fn", "distinct-values", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50105));
        name = new QName("ellefen-fn", "doc", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50106));
        name = new QName("ellefen-fn", "doc-available", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50107));
        name = new QName("ellefen-fn", "document-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50108));
        name = new QName("ellefen-fn", "empty", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50109));
        name = new QName("ellefen-fn", "encode-for-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50110));
        name = new QName("ellefen-fn", "ends-with", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50111));
        name = new QName("ellefen-fn", "error", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50112));
        name = new QName("ellefen-fn", "escape-html-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50113));
        name = new QName("ellefen-fn", "exactly-one", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50114));
        name = new QName("ellefen-fn", "exists", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50115));
        name = new QName("ellefen-fn", "false", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50116));
        name = new QName("ellefen-fn", "floor", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50117));
        name = new QName("ellefen-fn", "hours-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50118));
        name = new QName("ellefen-fn", "hours-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50119));
        name = new QName("ellefen-fn", "hours-from-time", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50120));
        name = new QName("ellefen-fn", "id", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // id (50121) and idref (50122) are rewritten by substituteContextItemFunction to take the
        // context item as their second argument.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50121));
        name = new QName("ellefen-fn", "idref", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50122));
        name = new QName("ellefen-fn", "implicit-timezone", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50123));
        name = new QName("ellefen-fn", "in-scope-prefixes", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50124));
        name = new QName("ellefen-fn", "index-of", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50125));
        name = new QName("ellefen-fn", "insert-before", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50126));
        name = new QName("ellefen-fn", "iri-to-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50127));
        name = new QName("ellefen-fn", "lang", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50128));
        // last at 50129 is not among the literal cases in substituteContextItemFunction, so it is
        // kept and placed inside a PathExpr after the context item.
        name = new QName("ellefen-fn", "last", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50129));
        name = new QName("ellefen-fn", "local-name", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50130));
        name = new QName("ellefen-fn", "local-name-from-QName", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50131));
        name = new QName("ellefen-fn", "lower-case", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50132));
        name = new QName("ellefen-fn", "matches", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50133));
        name = new QName("ellefen-fn", "max", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50134));
        name = new QName("ellefen-fn", "min", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50135));
        name = new QName("ellefen-fn", "minutes-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50136));
        name = new QName("ellefen-fn", "minutes-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50137));
        name = new QName("ellefen-fn", "minutes-from-time", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50138));
        name = new QName("ellefen-fn", "month-from-date", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50139));
        name = new QName("ellefen-fn", "month-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50140));
        name = new QName("ellefen-fn", "months-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50141));
        name = new QName("ellefen-fn", "name", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50142));
        name = new QName("ellefen-fn", "namespace-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50143));
        name = new QName("ellefen-fn", "namespace-uri-for-prefix", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50144));
        name = new QName("ellefen-fn", "namespace-uri-from-QName", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50145));
        name = new QName("ellefen-fn", "nilled", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50146));
        name = new QName("ellefen-fn", "node-name", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50147));
        name = new QName("ellefen-fn", "normalize-space", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // normalize-space at 50148 is one of the two ids whose rewrite may wrap the context item
        // in string().
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50148));
        name = new QName("ellefen-fn", "normalize-unicode", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50149));
        name = new QName("ellefen-fn", "not", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50150));
        name = new QName("ellefen-fn", "number", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50151));
        name = new QName("ellefen-fn", "one-or-more", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50152));
        name = new QName("ellefen-fn", "position", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // position at 50153 is handled like last: substituteContextItemFunction wraps it in a path
        // expression after the context item.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50153));
        name = new QName("ellefen-fn", "prefix-from-QName", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50154));
        name = new QName("ellefen-fn", "put", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50155));
        name = new QName("ellefen-fn", "remove", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50156));
        name = new QName("ellefen-fn", "replace", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50157));
        name = new QName("ellefen-fn", "resolve-QName", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50158));
        name = new QName("ellefen-fn", "resolve-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50159));
        name = new QName("ellefen-fn", "reverse", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50160));
        name = new QName("ellefen-fn", "root", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50161));
        name = new QName("ellefen-fn", "round", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50162));
        name = new QName("ellefen-fn", "round-half-to-even", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50163));
        name = new QName("ellefen-fn", "seconds-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50164));
        name = new QName("ellefen-fn", "seconds-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50165));
        name = new QName("ellefen-fn", "seconds-from-time", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50166));
        name = new QName("ellefen-fn", "starts-with", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50167));
        name = new QName("ellefen-fn", "static-base-uri", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50168));
        name = new QName("ellefen-fn", "string", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // string at 50169 is both a substitution target and the function used to wrap the argument
        // of normalize-space and string-length.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50169));
        name = new QName("ellefen-fn", "string-join", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50170));
        name = new QName("ellefen-fn", "string-length", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        // string-length at 50171, like normalize-space, gets its context item wrapped in string()
        // unless the item's type is known to pass IsXsString.
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50171));
        name = new QName("ellefen-fn", "string-to-codepoints", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50172));
        name = new QName("ellefen-fn", "subsequence", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50173));
        name = new QName("ellefen-fn", "substring", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50174));
        name = new QName("ellefen-fn", "substring-after", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50175));
        name = new QName("ellefen-fn", "substring-before", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50176));
        name = new QName("ellefen-fn", "sum", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50177));
        name = new QName("ellefen-fn", "timezone-from-date", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50178));
        name = new QName("ellefen-fn", "timezone-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50179));
        name = new QName("ellefen-fn", "timezone-from-time", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50180));
        name = new QName("ellefen-fn", "tokenize", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50181));
        name = new QName("ellefen-fn", "trace", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50182));
        name = new QName("ellefen-fn", "translate", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50183));
        name = new QName("ellefen-fn", "true", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50184));
        name = new QName("ellefen-fn", "unordered", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50185));
        name = new QName("ellefen-fn", "upper-case", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50186));
        name = new QName("ellefen-fn", "year-from-date", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50187));
        name = new QName("ellefen-fn", "year-from-dateTime", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50188));
        name = new QName("ellefen-fn", "years-from-duration", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50189));
        name = new QName("ellefen-fn", "zero-or-one", "http://www.w3.org/2005/xpath-functions");
        QNameVK2QNameMap.put(name.getValueKey(), name);
        QNameVK2FOMap.put(name.getValueKey(), new Integer(50190));

        // Built only after every put above, so the inverse covers all 191 ids from 50000 through
        // 50190.
        FO2QNameVKMap = new HashMap();
        // Each id is registered once, so inverting the map loses no entry. If two keys ever shared
        // an id, the HashMap iteration order would decide which key survived.
        for (Iterator iter = QNameVK2FOMap.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            Object builtInFunction = QNameVK2FOMap.get(key);
            // The key stored is the value key object from the forward map, not a QName.
            // getBuiltInFunctionName uses it to fetch the QName from QNameVK2QNameMap.
            FO2QNameVKMap.put(builtInFunction, key);
        }
    }

    /**
     * The lookup is by value key, so any QName whose getValueKey equals a registered key maps to
     * that id. For example, a name built for local-name in the standard namespace gives 50130.
     */
    public static int getBuiltInFunction (QName name) {
        Integer i = (Integer) QNameVK2FOMap.get(name.getValueKey());
        // Unboxes the stored Integer. A miss gives the same -1 that the builtInFunction field uses
        // for calls that are not built in.
        return i == null ? -1 : i.intValue();
    }

    /**
     * Turns an id back into a QName. An unknown id, including -1, returns null.
     */
    public static QName getBuiltInFunctionName (int builtInFunction) {
        // A new Integer is built for the lookup. Integer.equals and hashCode compare by value, so
        // it finds the key stored during static initialization.
        Object vk = FO2QNameVKMap.get(new Integer(builtInFunction));
        if (vk == null) {
            return null;
        }
        else {
            // Every value key in FO2QNameVKMap came from QNameVK2FOMap, and the static block put
            // each key into both forward maps, so this lookup succeeds for any registered id.
            QName qNameInt = (QName) QNameVK2QNameMap.get(vk);
            assert qNameInt != null;
            // Hands back the result of cloneQName rather than the map entry itself.
            // substituteContextItemFunction's callers then call setPrefix on the returned call's
            // name.
            return qNameInt.cloneQName();
        }
    }

    /**
     * Returns the raw value key for an id, or null when the id is not registered, without building
     * a QName.
     */
    public static Object getBuiltInFunctionValueKey (int builtInFunction) {
        return FO2QNameVKMap.get(new Integer(builtInFunction));
    }

    /**
     * A single shared instance used by substituteContextItemFunction. Its initializer comes after
     * the static block in the text, but the block never reads it, so that order has no effect.
     */
    static private final XQType.BooleanFunction IsXsString = new IsXsString();

    /**
     * Adapts XQType.isXsString to the BooleanFunction interface so it can be passed to forEachR.
     */
    static private class IsXsString implements XQType.BooleanFunction{
        /**
         * Delegates to the type's own isXsString test. The type is dereferenced without a check,
         * and substituteContextItemFunction checks ciType for null before calling forEachR.
         */
        public boolean f (XQType type) {
            return type.isXsString();
        }
    }
}
