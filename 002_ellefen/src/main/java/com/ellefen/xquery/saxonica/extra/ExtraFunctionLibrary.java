/*
 * Builds the table of vendor extension functions. init() registers each function name against an
 * implementing class and then declares the type of each argument position on the entry that
 * register returns. Implementation classes are found by name through loadClass and cached in
 * static fields, so a class is looked up only while its field is still null. format-date,
 * format-dateTime and format-time share one cached class.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.functions.StandardFunction;
import com.ellefen.xquery.saxon.functions.VendorFunctionLibrary;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.Type;

/*
 * This class defines the Saxon extension functions available in XQuery applications.
 * It acts as a FunctionLibrary containing the extra functions.
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    /**
    * Class references to the implementations used in this library. These are loaded lazily so that we only
    * load the dependencies of this library if it is used in the expression tree.
    */

    static Class analyzeStringFunctionClass;
    /**
     * Each of these fields stays null until init() first registers the matching function; after
     * that the cached Class is reused without another lookup.
     */
    static Class dynamicFunctionCallClass;
    static Class findClass;
    static Class dynamicFunctionClass;
    static Class forEachGroupFunctionClass;
    /**
     * Filled by whichever of format-date, format-dateTime or format-time registers first
     * (format-date, in the order below) and reused by the other two.
     */
    static Class formatDateClass;
    static Class formatNumberClass;
    static Class indexClass;
    static Class streamFnClass;
    static Class resultDocumentFunctionClass;
    static Class tryClass;


    /**
     * Initialise the library: add the names and signatures of the Saxon extension
     * functions to the function table so that they can be recognized and bound
     * by the parser.
     */

    protected void init() {
        super.init();

        // One Entry variable is reused: each register call returns the entry that the following
        // arg() calls describe, so every group of arg() calls must come after its own register
        // call.
        StandardFunction.Entry e;

        // The range 4 to 5 agrees with AnalyzeStringFunction, which treats argument 4 (the flags)
        // as optional and substitutes an empty string literal when only four arguments are given.
        e = register("analyze-string",
                    (analyzeStringFunctionClass != null ? analyzeStringFunctionClass :
                                (analyzeStringFunctionClass =
                                        loadClass("com.ellefen.xquery.saxonica.extra.AnalyzeStringFunction"))),
                    0, 4, 5, Type.ITEM_TYPE, 57344);
        // Argument positions are zero-based: 0 is the input string, 1 the regex, 2 and 3 the
        // functions for matching and non-matching substrings, and 4 the flags.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 16384, null);

        e = register("call",
                    (dynamicFunctionCallClass != null ? dynamicFunctionCallClass :
                                (dynamicFunctionCallClass =
                                        loadClass("com.ellefen.xquery.saxonica.extra.DynamicFunctionCall"))),
                    0, 1, 999, Type.ITEM_TYPE, 57344);
        // Only the function argument is declared here. DynamicFunctionCall checks the trailing
        // arguments against the target's arity at run time and declares them as any sequence
        // through its getRequiredType.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);

        // saxon:find takes an indexed sequence and, optionally, search keys; Find returns the
        // whole sequence when the keys are left out.
        e = register("find",
                    (findClass != null ? findClass :
                                (findClass =
                                        loadClass("com.ellefen.xquery.saxonica.extra.Find"))),
                    0, 1, 2, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, 57344, null);

        // Both arguments must be literals: DynamicFunction binds the named function during
        // simplification and raises an error otherwise.
        e = register("function",
                    (dynamicFunctionClass != null ? dynamicFunctionClass :
                                    (dynamicFunctionClass =
                                            loadClass("com.ellefen.xquery.saxonica.extra.DynamicFunction"))),
                    0, 2, 2, Type.ITEM_TYPE, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 57344, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, 57344, null);

        e = register("for-each-group",
                    (forEachGroupFunctionClass != null ? forEachGroupFunctionClass :
                                (forEachGroupFunctionClass =
                                            loadClass("com.ellefen.xquery.saxonica.extra.ForEachGroupFunction"))),
                    0, 3, 3, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, 16384, null);

        // The date formatting class comes from the core functions package rather than this one;
        // only the third register argument (521, 519, 520) and the first argument's type differ
        // between the three date entries.
        e = register("format-date",
                    (formatDateClass != null ? formatDateClass :
                                (formatDateClass =
                                        loadClass("com.ellefen.xquery.saxon.functions.FormatDate"))),
                    521, 2, 5, BuiltInAtomicType.STRING, 16384);
        // The first argument is DATE here, DATE_TIME and TIME in the next two entries, while
        // positions 1 to 4 are declared identically in all three.
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);

        // Takes the formatDateClass cached by the format-date registration above, so no second
        // lookup happens.
        e = register("format-dateTime",
                    (formatDateClass != null ? formatDateClass :
                                (formatDateClass =
                                        loadClass("com.ellefen.xquery.saxon.functions.FormatDate"))),
                    519, 2, 5, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);

        e = register("format-number",
                    (formatNumberClass != null ? formatNumberClass :
                                (formatNumberClass =
                                        loadClass("com.ellefen.xquery.saxon.functions.FormatNumber"))),
                    0, 2, 2, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, 16384, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);

        e = register("format-time",
                    (formatDateClass != null ? formatDateClass :
                                (formatDateClass =
                                        loadClass("com.ellefen.xquery.saxon.functions.FormatDate"))),
                    520, 2, 5, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);

        // Find's error message names saxon:index as the source of the indexed sequence that
        // saxon:find needs as its first argument.
        e = register("index",
                    (indexClass != null ? indexClass :
                            (indexClass =
                                    loadClass("com.ellefen.xquery.saxonica.extra.Index"))),
                    0, 2, 3, Type.ITEM_TYPE, 16384);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 16384, null);

        e = register("stream",
                    (streamFnClass != null ? streamFnClass :
                                (streamFnClass =
                                            loadClass("com.ellefen.xquery.saxonica.extra.StreamFn"))),
                    0, 1, 1, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);

        // Argument 2 is the only argument in this table declared with a node kind test, here an
        // element test.
        e = register("result-document",
                    (resultDocumentFunctionClass != null ? resultDocumentFunctionClass :
                                (resultDocumentFunctionClass =
                                            loadClass("com.ellefen.xquery.saxonica.extra.ResultDocumentFunction"))),
                    0, 3, 3, Type.ITEM_TYPE, 24576);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 2, NodeKindTest.ELEMENT, 16384, null);

        e = register("try",
                    (tryClass != null ? tryClass :
                                (tryClass =
                                            loadClass("com.ellefen.xquery.saxonica.extra.Try"))),
                    0, 2, 2, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, 57344, null);

    }

    /**
     * Resolves an implementation class by its fully qualified name with Class.forName, which also
     * initialises it. A missing class surfaces as NoClassDefFoundError carrying the
     * ClassNotFoundException as its cause, so init() has no checked exception to declare.
     */
    static Class loadClass(String className)
    {
        Class theClass = null;

        try
            {
                theClass = Class.forName(className);
            }
        catch (ClassNotFoundException e)
            {
                NoClassDefFoundError x = new NoClassDefFoundError();

                x.initCause(e);
                throw x;
            }

        return theClass;
    }
}
