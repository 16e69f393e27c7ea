/*
 * Turns mediator plan expressions into numbered XQuery function declarations, compiles them in one
 * query together with the prolog variables, user functions and generated library module sources
 * they need, and then calls each compiled function by its index. Callers first register
 * expressions through addExpression or addExpressionForSaxonSource, which return that index.
 * doStaticAnalysis then builds and compiles the query text and replaces each stored source string
 * with its UserFunction. The evaluate and iterate methods call that function with variable values
 * copied from the plan context. The lists functions, parameters, parameterTypes and functionNames
 * share one index throughout.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.Constants;
import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.UniqueVariableNameVisitor;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SerializeExpressionVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.mediator.normalize.SaxonDenormalizeVisitor;
import com.ellefen.xquery.mediator.plan.ExecutionContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanContext;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.saxon.CollectionURIResolver;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.evpull.EventIterator;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.expr.XPathContextMajor;
import com.ellefen.xquery.saxon.instruct.UserFunction;
import com.ellefen.xquery.saxon.om.ArrayIterator;
import com.ellefen.xquery.saxon.om.EmptyIterator;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.query.ModuleURIResolver;
import com.ellefen.xquery.saxon.query.QueryModule;
import com.ellefen.xquery.saxon.query.StaticQueryContext;
import com.ellefen.xquery.saxon.query.XQueryExpression;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.sxpath.XPathStaticContext;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.UncheckedXPathException;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.value.AnyURIValue;
import com.ellefen.xquery.saxon.value.Closure;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.SingletonNode;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResourceManager;
import com.ellefen.xquery.util.DefaultErrorListener;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.typing.Quantifier;

/**
 * Besides evaluating, an instance answers module imports and collection() calls for the
 * configuration it builds, because doStaticAnalysis registers this object as both the module URI
 * resolver and the collection URI resolver.
 */
public class ExpressionEvaluator implements ModuleURIResolver, CollectionURIResolver
{
    /**
     * Used only by doStaticAnalysis, which logs the generated module sources and the main query
     * text when logging is enabled.
     */
    private static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;

    /**
     * Platform line separator that getLog1 and toString put between entries.
     */
    private static final String EOL = System.getProperty("line.separator");

    // Namespace of the SequenceIt function.
    public static final String FUNCTION_PREFIX = "ellefen-me-sx";
    /**
     * The java: scheme of this URI matches the "java" scheme under which doStaticAnalysis
     * registers the extension library, so SequenceIt calls in the generated text are bound through
     * that library.
     */
    public static final String FUNCTION_NAMESPACEURI = "java:com.ellefen.xquery.mediator.plan.SaxonSourcePhysOpImpl";
    public static final String FUNCTION_LOCALPART = "SequenceIt";

    /**
     * Added to every module context that this class creates for collected declarations (in
     * addFunction and in the merge loops of addExpressionForSaxonSource), so serialized module
     * code can name SequenceIt with FUNCTION_PREFIX.
     */
    private static final NamespaceContext.NamespaceDeclaration FunctionNs =
        new NamespaceContext.NamespaceDeclaration(2,
                                 FUNCTION_PREFIX, FUNCTION_NAMESPACEURI);

    // The declaration of the SequenceIt function.
    private static final FunctionDecl[] SequenceItDecl;
    /**
     * Builds the one SequenceIt declaration, which has a single parameter arg1 of type item()* and
     * returns item()*. The parameter and the declaration each receive their own XQType object: the
     * declaration gets a clone, so a later change to one type does not show up in the other.
     */
    static
    {
        SequenceType fct;
        fct = new SequenceType(SequenceType.ZERO_OR_MORE, new AnyItemType());

        // Create the one argument of the function.
        SequenceType argType = new SequenceType(SequenceType.ZERO_OR_MORE, new AnyItemType());
        Param param = new Param(new VarDecl(VarDecl.PARAM, new QName("arg1"),
                                argType, null).createVarName(), fct);

        XQType type = XQType.createItem();
        type.setOccurrence(Quantifier.ZERO_OR_MORE);
        param.setXQType(type);

        ExpressionList pList = DefaultExpressionList.create(param);

        // Create the declaration.
        fct = new SequenceType(SequenceType.ZERO_OR_MORE, new AnyItemType());

        // Kept as a one-element array because FunctionDecl.createFunctionCall takes an array of
        // candidate declarations. appendFunctionCallName also compares a call's declaration with
        // SequenceItDecl[0] by reference, so that SequenceIt is never routed through the extension
        // library.
        SequenceItDecl = new FunctionDecl[1];
        SequenceItDecl[0] = new FunctionDecl(new QName(FUNCTION_PREFIX, FUNCTION_LOCALPART,
                                                       FUNCTION_NAMESPACEURI), pList, fct);
        SequenceItDecl[0].setXQType((XQType)type.clone());
    }

    /**
     * Generate a call to SequenceIt, the Saxon Source source operator.
     */
    public static FunctionCall createSequenceItFunctionCall(ExpressionList args) {
        assert args != null;
        return FunctionDecl.createFunctionCall(SequenceItDecl, args);
    }

    /**
     * Starting capacity of every query-text buffer; the buffers grow as function bodies and
     * prologs are appended.
     */
    private static final int INITIAL_QUERYBUFFER_LENGTH = 100;
    /**
     * Shared by every function from addExpressionForSaxonSource whose module has no external
     * variables, giving it arity zero and no values to copy.
     */
    private static final int[] EmptyIntArray = new int[0];

    /**
     * Installed only while doStaticAnalysis compiles the query. Errors and fatal errors are
     * rethrown as the unchecked ParseRuntimeException so that compileQuery stops at the first one,
     * and doStaticAnalysis then unwraps the cause into an XQueryException. Warnings are dropped.
     */
    public static final ErrorListener ParserErrorListener =
        new ErrorListener() {
            public void error(TransformerException exception) throws TransformerException {
                throw new ParseRuntimeException(exception);
            }

            public void fatalError(TransformerException exception) throws TransformerException {
                throw new ParseRuntimeException(exception);
            }

            public void warning(TransformerException exception) throws TransformerException {
            }
        };

    /**
     * Passed to createProlog when a library module's source is generated, so options, the
     * revalidation mode and the predefined namespaces are left out of that module's prolog.
     */
    private static final StaticContext.Filter LibraryFilter = new LibraryFilter();

    /**
     * All four lists are appended together in addFunction, so position i in each one describes
     * function i. They stay null until the first expression is added, and doStaticAnalysis does
     * nothing while they are null.
     */
    private List functions; // Contains String objects, later the compiled UserFunction objects
    private List parameters; // Contains int arrays
    private List parameterTypes; // Contains lists of XQType objects, or null
    /**
     * Each non-null array holds the module prefix, the generated local name, the module URI and
     * the location hint, in that order. doStaticAnalysis uses entries 2 and 3 to place a function
     * in its module source, and entries 1 and 2 to find the compiled function.
     */
    private List functionNames; // Contains String arrays of module functions, or null

    /**
     * Both lists exist only when planExplain is set. Each add method appends exactly one entry to
     * each list, right after addFunction, so entry i belongs to function i and
     * getExplainForFunction(i) lines up with the returned index.
     */
    private List explainFunctions;
    private List explainExtVars;

    /**
     * The full main-module text assembled by doStaticAnalysis: imports, prolog variables, user
     * functions, the main-body generated functions and a final body of 1.
     */
    private String expression;
    /**
     * Null until doStaticAnalysis compiles; clear() uses it to make a fresh controller, and
     * getSaxonStaticContext reads it.
     */
    private XQueryExpression exp;
    private Configuration configuration;
    /**
     * A separate configuration, always built read-only, whose controllers back the
     * ExtObjectModelFactory made for ordered results without duplicate elimination.
     */
    private Configuration readOnlyConfiguration;
    /**
     * Created on demand by getController before compilation, then replaced in doStaticAnalysis by
     * the compiled expression's controller and again on every clear().
     */
    private Controller controller;
    /**
     * Set by any addExpressionForSaxonSource call; it makes doStaticAnalysis declare
     * FUNCTION_PREFIX even when no generated text refers to SequenceIt.
     */
    private boolean addSaxonNamespace = false;
    /**
     * Collects one module context per module URI and location hint, holding the prolog variables,
     * user functions and imports that the generated functions need. Released after compilation
     * unless planExplain is set.
     */
    private StaticContext userDefinedDeclarations;
    /**
     * Maps a module URI to an array of {location hint, generated module source} pairs, one per
     * file of that module. It stays null when no library module is involved, and resolve then
     * falls back to default resolution.
     */
    private Map moduleExpressions;

    private DDXQExtensionLibrary extensionLibrary;
    // This hash map contains the non-external global variable name/values.
    // These are stored seperatly here, such that they can be re-bound with
    // the controller after the controller is clear()ed.
    private Map nonExternalGlobalVariableValues;

    /**
     * Passed to every object model factory that this evaluator creates; the constructor asserts
     * that it is positive.
     */
    private final int objectModelSize;
    private final boolean lazyConstructionMode;
    /**
     * Shared by all evaluations and created on first use from the current controller. clear()
     * resets it so that the next call takes one from the new controller.
     */
    private XPathContextMajor xpathContextMajor;
    private ExecutionContext executionContext;
    private final boolean planExplain;

    /**
     * Created on the first newSeparatorName call; one generator serves the evaluator for its whole
     * life.
     */
    private VarNameGenerator seperatorNameGenerator;
    /**
     * Selects a writable configuration in getConfiguration, and sets the controller's tree model
     * in getController.
     */
    private boolean updateable;

    /**
     * The explain lists are allocated only when planExplain is true; otherwise they stay null and
     * the explain getters cannot be used.
     */
    public ExpressionEvaluator(int objectModelSize,
                               boolean lazyConstructionMode,
                               boolean planExplain,
                               boolean updateable) {
        assert objectModelSize > 0;
        this.objectModelSize = objectModelSize;
        this.lazyConstructionMode = lazyConstructionMode;
        if (planExplain) {
            explainFunctions = new ArrayList();
            explainExtVars = new ArrayList();
        }
        this.planExplain = planExplain;
        this.updateable = updateable;
    }

    /**
     * May be called only once. If the configuration does not exist yet, only the execution context
     * is stored. If it does exist, the document URI resolver is tied to the current controller and
     * installed on both the configuration and the controller. The extension library, if one
     * exists, receives the context in either case.
     */
    public void setExecutionContext(ExecutionContext executionContext) throws XQueryException {
        assert executionContext != null;
        assert this.executionContext == null; // Can only be set once.

        this.executionContext = executionContext;

        if (extensionLibrary != null) {
            extensionLibrary.setExecutionContext(executionContext);
        }
        if (configuration != null) {
            // If the configuration was already created, set the resolvers.
            Controller controller = getController();
            DDXQCustomURIResolver documentURIResolver = executionContext.getDocumentURIResolver();
            documentURIResolver.setController(controller);
            configuration.setURIResolver(documentURIResolver);
            controller.setURIResolver(documentURIResolver);
        }
    }

    /**
     * Binds the value on the current controller right away. Non-external variables are also
     * remembered, so that clear() and doStaticAnalysis can rebind them on the controllers they
     * create; binding the same name twice keeps the later sequence.
     */
    public void bindGlobalVariable(String name, Sequence sequence, boolean external) throws XQueryException {
        assert name != null;
        assert sequence != null;

        bindGlobalVariable(getController(), name, sequence);
        if (!external) {
            nonExternalGlobalVariableValues = nonExternalGlobalVariableValues == null ?
                new HashMap() : nonExternalGlobalVariableValues;
            nonExternalGlobalVariableValues.put(name, sequence);
        }
    }

    /**
     * Binds a Value directly on the current controller without remembering it, so the binding does
     * not carry over to the controller made by doStaticAnalysis or clear().
     */
    public void bindGlobalVariable(String name, Value value) throws XQueryException {
        assert name != null;
        assert value != null;

        Controller controller = getController();
        controller.setParameter(name, value);
        controller.defineGlobalParameters();
    }

    /**
     * Plan and source sequences are bound through their lazy values and any other sequence through
     * getValue. defineGlobalParameters runs after each setParameter so that the new value takes
     * effect on this controller.
     */
    private void bindGlobalVariable(Controller controller, String name, Sequence sequence) throws XQueryException {
        assert controller != null;
        assert name != null;
        assert sequence != null;

        Value value = null;
        if (sequence instanceof ExecutionPlanSequence) {
            ExecutionPlanSequence epSequence = (ExecutionPlanSequence)sequence;
            value = epSequence.getLazyValue();
        } else if (sequence instanceof SourceSequence) {
            SourceSequence sSequence = (SourceSequence)sequence;
            value = sSequence.getLazyValue();
        } else {
            value = sequence.getValue();
        }
        assert value != null;

        controller.setParameter(name, value);
        controller.defineGlobalParameters();
    }

    /**
     * With getValueAsSourceSequence true, a lazy Closure result is passed through as is; with
     * false, convertValue materializes it first. The same flag is handed to the Sequence that
     * wraps the result.
     */
    public Sequence evaluateExpressionToSequence(int index, ExecutionPlanContext context,
                                                 boolean getValueAsSourceSequence) throws XQueryException
    {
        Value value = evaluateExpression(index, context);
        return new Sequence(convertValue(value, getValueAsSourceSequence), getValueAsSourceSequence);
    }

    public Sequence evaluateExpressionToSequence(int index, ExecutionPlanContext context) throws XQueryException {
        return evaluateExpressionToSequence(index, context, false);
    }

    /**
     * Always materializes a lazy result, because convertValue is called with false.
     */
    public Value evaluateExpressionToValue(int index, ExecutionPlanContext context)
        throws XQueryException
    {
        Value value = evaluateExpression(index, context);
        return convertValue(value, false);
    }

    /**
     * Returns an iterator over the raw result with no materialization. An unchecked exception
     * thrown while the iterator is created is unwrapped into its checked XPathException; errors
     * raised later in next() are not wrapped here.
     */
    public SequenceIterator evaluateExpressionToSequenceIterator(int index, ExecutionPlanContext context)
        throws XQueryException
    {
        Value value = evaluateExpression(index, context);
        SequenceIterator result;
        try {
            result = value.iterate();
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
        return result;
    }

    /**
     * The result is reduced to its effective boolean value, so, for example, an empty sequence
     * yields false.
     */
    public boolean evaluateBooleanExpression(int index, ExecutionPlanContext context) throws XQueryException {
        Value value = evaluateExpression(index, context);
        return value.effectiveBooleanValue();
    }

    /**
     * Evaluates with variable values the caller supplies directly, in the order of the function's
     * parameters, instead of copying them from a plan context.
     */
    public boolean evaluateBooleanExpression(int index, ValueRepresentation[] vars) throws XQueryException {
        Value value = evaluateExpression(index, vars);
        return value.effectiveBooleanValue();
    }

    /**
     * parameters[index] holds the plan-variable indices that were recorded when the function was
     * added, in parameter order. The context fills vars from them, so vars[k] becomes the value
     * for parameter k.
     */
    private Value evaluateExpression(int index, ExecutionPlanContext context) throws XQueryException {
        int[] intVariables = (int[])parameters.get(index);
        ValueRepresentation[] vars = new ValueRepresentation[intVariables.length];
        context.copyCurrentVariableValues(vars, intVariables);
        return evaluateExpression(index, vars);
    }

    /**
     * Parameter types are checked only for functions that recorded them, which means functions
     * from addExpressionForSaxonSource that have external variables. This must run after
     * doStaticAnalysis, because functions must by then hold UserFunction objects and the
     * controller must be the compiled one. A node result is wrapped in a SingletonNode so that
     * callers always receive a Value.
     */
    private Value evaluateExpression(int index, ValueRepresentation[] vars) throws XQueryException {
        List paramTypes = (List)parameterTypes.get(index);
        if (paramTypes != null) {
            checkParams(vars, paramTypes);
        }

        try {
            if (xpathContextMajor == null) {
                xpathContextMajor = controller.newXPathContext();
            }
            UserFunction function = (UserFunction)functions.get(index);
            ValueRepresentation rep = function.call(vars, xpathContextMajor);
            return rep instanceof Value ? (Value)rep : new SingletonNode((NodeInfo)rep);
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    /**
     * Same variable copying as evaluateExpression, but the result is returned as a stream of
     * events.
     */
    public EventIterator iterateExpression(int index, ExecutionPlanContext context) throws XQueryException {
        int[] intVariables = (int[])parameters.get(index);
        ValueRepresentation[] vars = new ValueRepresentation[intVariables.length];
        context.copyCurrentVariableValues(vars, intVariables);
        return iterateExpression(index, vars);
    }

    /**
     * Checks parameters and prepares the shared context the same way as evaluateExpression, then
     * lets the compiled function produce events instead of a value.
     */
    private EventIterator iterateExpression(int index, ValueRepresentation[] vars) throws XQueryException {
        List paramTypes = (List)parameterTypes.get(index);
        if (paramTypes != null) {
            checkParams(vars, paramTypes);
        }

        try {
            if (xpathContextMajor == null) {
                xpathContextMajor = controller.newXPathContext();
            }
            UserFunction function = (UserFunction)functions.get(index);
            return function.iterateEvents(vars, xpathContextMajor);
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    /**
     * Materializes a lazy Closure when getValueAsSourceSequence is false; any other value, or any
     * value when the flag is true, is returned unchanged. Zero items give the empty sequence and
     * one item gives that item as a value. More items are gathered into an array that starts at 20
     * slots and doubles when full, for example growing to 40 on the 21st item, and the array is
     * wrapped in a SequenceExtent of exactly count items.
     */
    public static Value convertValue(Value value, boolean getValueAsSourceSequence) throws XQueryException {
        // If the resulting value is lazy and a non lazy version
        // was requested, convert the lazy value to a non lazy one.
        if (!getValueAsSourceSequence && value instanceof Closure) {
            SequenceIterator iterator = value.iterate();

            // Get first value
            Item item = iterator.next();
            if (item == null) {
                return EmptySequence.getInstance();
            }

            // Get second value.
            Item item2 = iterator.next();
            if (item2 == null) {
                return Value.asValue(item);
            }

            // Add first and second value to SequenceExtent.
            Item[] array = new Item[20];
            array[0] = item;
            array[1] = item2;
            int count = 2;

            // Add all the other values.
            for (;;) {
                item = iterator.next();
                if (item == null) {
                    break;
                }

                // The array is full when count reaches its length; the contents are copied into
                // one twice as large before the next item is stored.
                if (count >= array.length) {
                    Item[] newArray = new Item[array.length * 2];
                    System.arraycopy(array, 0, newArray, 0, count);
                    array = newArray;
                }

                array[count++] = item;
            }

            return new SequenceExtent(array, 0, count);
        }

        return value;
    }

    /**
     * Builds and compiles the whole query. First it generates one source per library module file.
     * Then it writes the main module's imports, prolog variables and user functions, followed by
     * the main-body generated functions and a body of 1. After compiling, it swaps every stored
     * function string for its UserFunction, creates a fresh controller and rebinds the remembered
     * global variables. It must run after all expressions are added and before any evaluation.
     */
    public void doStaticAnalysis(StaticContext mainStaticContext) throws XQueryException {
        // If no expression was ever added there is nothing to compile, and exp, the compiled
        // controller and the UserFunction entries are never set.
        if (functions == null) {
            return;
        }

        LogTimer.start("Expression evaluator prepare");

        // Relinks variable references in the collected declarations to their prolog declarations
        // before anything is serialized from them.
        if (userDefinedDeclarations != null) {
            fixUpPrologVariableReferences(userDefinedDeclarations);
        }

        // Generate the source of the library modules.
        if (userDefinedDeclarations != null) {
            Iterator iter = userDefinedDeclarations.getModuleURIs();
            if (iter.hasNext()) {
                // The map is created only when at least one library module is involved; otherwise
                // resolve finds it null and leaves imports to default resolution.
                moduleExpressions = new HashMap();
            }

            while (iter.hasNext()) {
                String moduleURI = (String)iter.next();
                assert moduleURI != null;
                ModuleStaticContext[] moduleContexts =
                    userDefinedDeclarations.getModules(moduleURI);
                // One {location hint, source} pair is produced for each file that defines this
                // module URI.
                String[][] moduleFunctions = new String[moduleContexts.length][2];

                // Translate the function declarations for each module
                // (a module can be defined in multiple files, therefore
                // handle multiple module contexts).
                for (int i = 0; i < moduleContexts.length; i++) {
                    ModuleStaticContext moduleContext = moduleContexts[i];
                    String locationURI = moduleContext.getLocationURI();

                    String modulePrefix = moduleContext.getModulePrefix();
                    // The module declaration binds the prefix, so the
                    // prefix to URI mapping is removed from the context.
                    ModuleDecl decl = new ModuleDecl(modulePrefix, new Literal(Literal.STRING, moduleURI));
                    moduleContext.removeNamespace(modulePrefix);
                    // The library prolog is filtered through LibraryFilter, so options,
                    // revalidation mode and predefined namespaces are not copied into the module
                    // text.
                    Prolog prolog = moduleContext.createProlog(LibraryFilter);
                    LibraryModule module = new LibraryModule(null, decl, prolog);
                    FastStringBuffer sb = new FastStringBuffer(INITIAL_QUERYBUFFER_LENGTH);
                    sb = expressionToString(sb, module, userDefinedDeclarations, moduleContext);

                    // Add all functions from the current module to this
                    // string buffer.
                    for (int j = 0; j < functions.size(); j++) {
                        String[] names = (String[])functionNames.get(j);
                        if (names == null) {
                            continue;
                        }

                        if (StringUtility.equals(moduleURI, names[2]) &&
                            StringUtility.equals(locationURI, names[3]))
                        {
                            String function = (String)functions.get(j);
                            sb.append(function);
                            sb.append(';');
                        }
                    }

                    moduleFunctions[i][0] = locationURI;
                    moduleFunctions[i][1] = sb.toString();
                }

                moduleExpressions.put(moduleURI, moduleFunctions);
            }
        }

        // The main-module text is written in a fixed order: module imports first, then prolog
        // variables, then user functions, then the generated main-body functions. This follows the
        // XQuery rule that imports precede variable and function declarations in a prolog.
        FastStringBuffer sb = new FastStringBuffer(INITIAL_QUERYBUFFER_LENGTH);
        ModuleStaticContext libraryStaticContext = null;
        if (userDefinedDeclarations != null) {
            // Add user-defined functions and prolog variables from
            // the main module.
            libraryStaticContext = userDefinedDeclarations.getMainModule();
            boolean hasLibraryImports =
                libraryStaticContext != null && libraryStaticContext.hasImportedModules();

            // Write the module imports.
            ModuleStaticContext mainStaticContextModule = mainStaticContext.getMainModule();
            // Imports are written only when the main query or the collected main module imports
            // something; otherwise the main module carries no import statements.
            if (mainStaticContextModule.hasImportedModules() || hasLibraryImports) {
                Iterator iterEntries;
                if (hasLibraryImports) {
                    // Add the imports of the main query module whose
                    // modules are part of the exported declarations.
                    Iterator iter =
                        mainStaticContextModule.getImportedModules();
                    while (iter.hasNext()) {
                        ModuleStaticContext importedModule =
                            (ModuleStaticContext)iter.next();
                        String namespace = importedModule.getModuleURI();
                        if (userDefinedDeclarations.hasModule(namespace)) {
                            String prefix = importedModule.getModulePrefix();
                            String locationHint = importedModule.getLocationURI();
                            libraryStaticContext.addImportedModule(prefix,
                                                                   namespace,
                                                                   locationHint);
                        }
                    }

                    iterEntries = libraryStaticContext.getImportedModuleEntries();
                } else {
                    // Use the imports of the main query module.
                    iterEntries = mainStaticContextModule.getImportedModuleEntries();
                }

                assert iterEntries != null;
                while (iterEntries.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterEntries.next();
                    String moduleURI = (String)entry.getKey();
                    String[] locationHints = (String[])entry.getValue();
                    // This filter applies only to the main query's own imports: imports of modules
                    // that have no collected declarations are skipped.
                    if (!hasLibraryImports
                        && !userDefinedDeclarations.hasModule(moduleURI)) {
                        // Modules which are not part of the exported
                        // codebase are not imported.
                        continue;
                    }
                    // Element 0 of an entry is the prefix and the remaining elements are location
                    // hints. For example, {"m", "a.xq", "b.xq"} with both hints collected
                    // produces: import module namespace m = 'uri' at "a.xq", "b.xq";
                    String modulePrefix = locationHints[0];

                    sb.append("import module ");
                    if (modulePrefix != null) {
                        sb.append("namespace ").append(modulePrefix).append(" = ");
                    }
                    sb.append('\'').append(moduleURI).append('\'');

                    // Puts a comma between hints, but only between hints that pass the hasModule
                    // check, so skipped hints leave no empty separators.
                    boolean seperatorNeeded = false;
                    if (locationHints.length > 1) {
                        sb.append(" at ");
                        for (int i = 1; i < locationHints.length; i++) {
                            String locationHint =
                                locationHints[i];

                            // Only add location hints for
                            // modules that are part of the declarations.
                            if (userDefinedDeclarations.hasModule(moduleURI, locationHint)) {
                                if (seperatorNeeded) {
                                    sb.append(", ");
                                }
                                else {
                                    seperatorNeeded = true;
                                }
                                sb.append('"').append(locationHint).append('"');
                            }
                        }
                    }
                    sb.append(';');
                }
            }

            if (libraryStaticContext != null) {
                // Prolog variables are written in the order returned by sortPrologVariables, each
                // followed by a semicolon.
                Iterator prologVars =
                    ModuleStaticContext.sortPrologVariables(libraryStaticContext.getPrologVariables());
                while (prologVars.hasNext()) {
                    VarDecl decl = (VarDecl)prologVars.next();
                    sb = expressionToString(sb, decl, userDefinedDeclarations,
                                            libraryStaticContext);
                    sb.append(';');
                }
                Iterator userFunctions =
                    libraryStaticContext.getUserDefinedFunctions();
                while (userFunctions.hasNext()) {
                    FunctionDecl decl = (FunctionDecl)userFunctions.next();
                    sb = expressionToString(sb, decl, userDefinedDeclarations,
                                            libraryStaticContext);
                    sb.append(';');
                }
            }
        }

        // Add the functions of the main query body; functions of
        // library modules are in the module sources.
        for (int i = 0; i < functions.size(); i++) {
            String function = (String)functions.get(i);
            String[] names = (String[])functionNames.get(i);
            if (names == null) {
                // Function in main query body
                sb.append(function);
                sb.append(';');
            }
        }

        // A main module must end with a query body; the compiled functions are what is used, so
        // any body would do.
        sb.append('1'); // Dummy query body

        expression = sb.toString();

        if (logger.isLoggable()) {
            logger.log(getLog1());
        }

        Configuration configuration = getConfiguration();
        // The library is often created during serialization in appendFunctionCallName, with an
        // object model factory. It is created here without a factory only if no serialized call
        // needed it.
        if (extensionLibrary == null) {
            extensionLibrary = new DDXQExtensionLibrary(this, null);
        }
        // Registers the extension library for java: function namespaces and makes this object
        // answer module imports and collection() calls made by the compiled query.
        configuration.setExtensionBinder("java", extensionLibrary);
        configuration.setModuleURIResolver(this);
        configuration.setCollectionURIResolver(this);
        StaticQueryContext staticContext = new StaticQueryContext(configuration);

        ModuleStaticContext mainModuleStaticContext =
            mainStaticContext.getMainModule();

        // The base URI, default collation, default namespaces, copy-namespaces modes and in-scope
        // prefixes of the main query module are copied into the compile context, so the generated
        // text is compiled under the same settings.
        String baseURI = mainModuleStaticContext.getBaseURI();
        if (baseURI != null) {
            staticContext.setBaseURI(baseURI);
        }

        String defaultCollation = mainModuleStaticContext.getDefaultCollation();
        if (defaultCollation != null) {
            staticContext.declareDefaultCollation(defaultCollation);
        }

        String defaultElementNs =
            mainModuleStaticContext.getDefaultElementTypeNamespace();
        // The default element namespace is set only when it is not the
        // Constants.DefaultElementTypeNamespace value; the default function namespace below is
        // likewise set only when it is not the standard function namespace.
        if (defaultElementNs != null &&
            defaultElementNs != Constants.DefaultElementTypeNamespace)
        {
            staticContext.setDefaultElementNamespace(defaultElementNs);
        }

        String defaultFunctionNs =
            mainModuleStaticContext.getDefaultFunctionNamespace();
        if (defaultFunctionNs != null &&
            defaultFunctionNs != "http://www.w3.org/2005/xpath-functions")
        {
            staticContext.setDefaultFunctionNamespace(defaultFunctionNs);
        }

        staticContext.setInheritNamespaces(mainModuleStaticContext.isCopyNamespacesInheritModeEnabled());
        staticContext.setPreserveNamespaces(mainModuleStaticContext.isCopyNamespacesPreserveModeEnabled());

        Iterator nsPrefixes =
            mainModuleStaticContext.getNamespacePrefixes(false, true, true);
        while (nsPrefixes.hasNext()) {
            String prefix = (String)nsPrefixes.next();
            String URI = mainModuleStaticContext.getNamespaceURI(prefix);
            staticContext.declareNamespace(prefix, URI);
        }

        if (addSaxonNamespace) {
            // Add the 'extra' namespace used for any functions that
            // are used to streamline Saxon operations.
            staticContext.declareNamespace(FUNCTION_PREFIX, FUNCTION_NAMESPACEURI);
        }

        staticContext.getConfiguration().setErrorListener(ParserErrorListener);
        staticContext.setErrorListener(ParserErrorListener);
        try {
            // When the saxon explain option is declared and true, the compiled expression tree is
            // printed to standard error as XML indented by two spaces.
            OptionDecl option =
                mainStaticContext.getOption(StaticContext.OPTION_SAXON_EXPLAIN);
            boolean staticAnalysisLog = option != null
                && option.getTypedValueAsBoolean().booleanValue();
            staticContext.setPreserveBoundarySpace(mainModuleStaticContext.getBoundarySpacePolicy() ==
                                           BoundarySpaceDecl.PRESERVE);
            staticContext.setEmptyLeast(mainModuleStaticContext.getDefaultEmptyOrder() !=
                                           OrderSpec.GREATEST);
            exp =
                staticContext.compileQuery(expression);
            if (staticAnalysisLog) {
                PrintStream ps = System.err;
                Properties props = new Properties();
                props.setProperty("method", "xml");
                props.setProperty("indent", "yes");
                props.setProperty("{http://saxon.sf.net/}indent-spaces", "2");
                Receiver out =
                    configuration.getSerializerFactory().
                                                getReceiver(new StreamResult(ps),
                                                            configuration.makePipelineConfiguration(),
                                                            props);
                ExpressionPresenter output = new ExpressionPresenter(configuration, out);
                exp.explain(output);
            }
        } catch (ParseRuntimeException e) {
            // An XQueryException cause is improved with the main context's location mapping; any
            // other cause is wrapped as message ME0100 carrying the cause's own message.
            if (e.getCause() instanceof XQueryException) {
                throw improveException((XQueryException)e.getCause(),
                                       mainStaticContext.getExpressionLocationMapping());
            } else {
                throw MediatorMessage.createException("ME0100", e.getCause().getMessage(), e.getCause());
            }
        }
        // Replaces each source string with its compiled function, looked up by name and by arity,
        // which is the length of the function's parameter index array. Main-body functions are
        // found as f plus their index in the mediator namespace, matching the name given when they
        // were added. Module functions are searched in each compiled module registered for
        // names[2] until one defines names[1]; a module URI can span several files.
        QueryModule queryModule = exp.getStaticContext();
        for (int i = 0; i < functions.size(); i++) {
            int nrArgs = ((int[])parameters.get(i)).length;

            String[] names = (String[])functionNames.get(i);
            UserFunction function = null;
            if (names == null) {
                // Function from main query body
                function = queryModule.getUserDefinedFunction("http://www.datadirect.com/xquery/mediator", "f"+i, nrArgs);
            } else {
                List modules = exp.getExecutable().getQueryLibraryModules(names[2]);
                assert modules != null : "Module not found: " + names[2];

                int j = 0;
                while (function == null && j < modules.size()) {
                    QueryModule surroundingQueryModule =
                        (QueryModule)modules.get(j);
                    function =
                           surroundingQueryModule.getLocalFunctionLibrary().getUserDefinedFunction(names[2], names[1], nrArgs);
                    j++;
                }
            }
            assert function != null;
            functions.set(i, function);
        }

        configuration.setErrorListener(DefaultErrorListener.getInstance());
        staticContext.setErrorListener(DefaultErrorListener.getInstance());

        // Replaces the controller created before compilation, so values bound earlier through
        // bindGlobalVariable(String, Value) are gone. Only the remembered non-external variables
        // are bound again below.
        controller = exp.newController();

        if (nonExternalGlobalVariableValues != null) {
            Iterator iter =
                nonExternalGlobalVariableValues.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                Sequence sequence = (Sequence)entry.getValue();
                bindGlobalVariable(controller, name, sequence);
            }
        }

        // When plans are not explained, the collected declarations and function names are dropped
        // once compilation is done; getUserDefinedDeclarations then returns null.
        if (!planExplain) {
            userDefinedDeclarations = null;
            functionNames = null;
        }

        LogTimer.stop();
    }

    /**
     * Returns null before any declarations have been collected, and also after doStaticAnalysis
     * unless planExplain is set.
     */
    public StaticContext getUserDefinedDeclarations() {
        return userDefinedDeclarations;
    }

    /**
     * Builds the text that doStaticAnalysis logs: each generated library module source as
     * "location: source", followed by the main query text.
     */
    private String getLog1() {
        StringBuffer sb = new StringBuffer();
        sb.append("INTERNAL FUNCTIONS:");
        sb.append(EOL);

        // List the generated library module sources first.
        if (moduleExpressions != null) {
            Collection values = moduleExpressions.values();
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                String[][] modulesFunctions = (String[][])iter.next();
                for (int i = 0; i < modulesFunctions.length; i++) {
                    sb.append(modulesFunctions[i][0]);
                    sb.append(": ");
                    sb.append(modulesFunctions[i][1]);
                    sb.append(EOL);
                }
            }
        }

        if (expression != null) {
            sb.append(expression);
            sb.append(EOL);
        }

        return sb.toString();
    }

    /**
     * Meaningful only after doStaticAnalysis, because it casts each function entry to
     * UserFunction; before any expression is added it returns an empty string. Each line shows a
     * function's display name followed by its plan-variable indices, so indices {3, 0} print as
     * "(3, 0)".
     */
    public String toString() {
        if (functions == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("INTERNAL FUNCTIONS:");
        sb.append(EOL);
        if (expression != null) {
            sb.append(expression);
            sb.append(EOL);
        }
        Iterator i1 = functions.iterator();
        Iterator i2 = parameters.iterator();
        while (i1.hasNext()) {
            sb.append(((UserFunction)i1.next()).getFunctionName().getDisplayName());
            sb.append("(");
            int[] params = (int[])i2.next();
            for (int i = 0; i < params.length; i++) {
                sb.append(params[i]);
                if (i < params.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            sb.append(EOL);
        }
        return sb.toString();
    }

    /**
     * Adds an Expression object as a function; its external variables
     * become the parameters of the function.
     * @return the index of the added function
     */
    public int addExpression(ExecutionPlanImpl executionPlan,
                             ModuleStaticContext msc,
                             Expression expression)
        throws XQueryException
    {
        // The expression is wrapped in a list because the external-variable processor works on
        // lists. It is read back from the list instead of using the argument, so the function body
        // is whatever the list holds after processing.
        DefaultExpressionList epList = new DefaultExpressionList();
        epList.add(expression);

        // Collect the external variables of the expression; they
        // are passed as function parameters.
        ExprMakeExternalVars processor = new ExprMakeExternalVars();
        processor.process(epList);
        List externalVariables = processor.getExternalVars();

        int functionIndex =
            addExpression(executionPlan, msc, epList.remove(0), externalVariables, true);

        return functionIndex;
    }

    /**
     * The generated function is named f plus the current function count in the main module, or
     * prefix:ddtekf plus that count in a library module. The count equals the index that
     * addFunction returns. For example, with three functions already added, a main-body expression
     * becomes "declare function ellefen-me:f3($a as T,$b as U){body}", with one parameter per
     * external variable in list order.
     */
    public int addExpression(ExecutionPlanImpl executionPlan,
                             ModuleStaticContext msc,
                             Expression expr,
                             List externalVariables,
                             boolean bindVariablesWithExecutionPlan)
        throws XQueryException
    {
        initializeFunctions();

        // Translate the expression to a denormalized form.
        SaxonDenormalizeVisitor denormalizeVisitor =
            new SaxonDenormalizeVisitor();
        expr = denormalizeVisitor.denormalize(msc, expr);

        String[] names = new String[externalVariables.size()];
        FastStringBuffer sb = new FastStringBuffer(INITIAL_QUERYBUFFER_LENGTH);
        sb.append("declare function ");

        String fName = null;
        ModuleStaticContext functionStaticContext = null;
        if (msc.getModuleURI() == null) {
            sb.append("ellefen-me:f");
            sb.append(Integer.toString(functions.size()));
        } else {
            fName = "ddtekf" + Integer.toString(functions.size());
            functionStaticContext = msc;
            String prefix = functionStaticContext.getModulePrefix();
            sb.append(prefix).append(':').append(fName);
        }
        sb.append('(');

        Iterator parameterNames = externalVariables.iterator();

        int k = 0;
        while (parameterNames.hasNext()) {
            VarName varName = (VarName)parameterNames.next();
            sb.append('$');
            String name = varName.getName().getLocalPart();
            sb.append(name);
            XQType xqType = varName.getXQType();

            // Each parameter type goes through appendAsType, so a type that contains a Java object
            // is declared as item().
            appendAsType(sb, xqType);

            if (parameterNames.hasNext()) {
                sb.append(',');
            }

            names[k++] = name;
        }
        sb.append("){");

        Expression mExpr = expr;

        // Serialized with no static context, so variable references keep their names without
        // module prefixes being rewritten.
        sb = expressionToString(sb, mExpr, null, null);
        sb.append('}');

        String function = sb.toString();

        // With binding, the parameters' local names are turned into plan-variable indices. Without
        // binding, a zero-filled array of the right length is stored; its length still sets the
        // arity that doStaticAnalysis uses to find the compiled function.
        int[] args = null;
        if (bindVariablesWithExecutionPlan) {
            args = executionPlan.getIndicesOfVariables(names);
        } else {
            args = new int[externalVariables.size()];
        }

        int index = addFunction(function, args, null, functionStaticContext, fName, false);
        // The explain text is only the serialized body, without the declare function wrapper.
        if (explainFunctions != null) {
            FastStringBuffer explainSb = new FastStringBuffer();
            explainSb = expressionToString(explainSb, mExpr, null, null);
            explainFunctions.add(explainSb.toString());
        }
        if (explainExtVars != null) {
            List externalVarNames = new ArrayList();
            Iterator iter = externalVariables.iterator();
            while (iter.hasNext()) {
                VarName varName = (VarName)iter.next();
                externalVarNames.
                    add(varName.getName().getLocalPart());
            }
            String[] externalVarNamesArray =
                new String[externalVarNames.size()];
            externalVarNames.toArray(externalVarNamesArray);
            explainExtVars.add(externalVarNamesArray);
        }

        // A library-module function also needs an import from the collected main module, so the
        // compiled query loads that module and resolve can supply its generated source.
        // userDefinedDeclarations is non-null here because addFunction created it for this module.
        String namespace = msc.getModuleURI();
        if (namespace != null) {
            // Import the library module from the main module
            // of the declarations.
            ModuleStaticContext mainModule =
                userDefinedDeclarations.getMainModule();
            if (mainModule == null) {
                mainModule = new ModuleStaticContext();
                userDefinedDeclarations.addModule(mainModule);
            }
            String locationHint = msc.getLocationURI();
            mainModule.addImportedModule(null, namespace, locationHint);
        }

        return index;
    }

    /**
     * Like addExpression, but the parameters are all external variables declared in the function's
     * module, and the prolog variables and user functions of every module in mainStaticContext are
     * copied into the collected declarations. valueBound must be true exactly when
     * valueBoundExternalVariable is given; that variable is then declared in the function's own
     * module.
     */
    public int addExpressionForSaxonSource(ExecutionPlanImpl executionPlan,
                                           FLWORExpr expr,
                                           StaticContext mainStaticContext,
                                           ModuleStaticContext functionStaticContext,
                                           StaticContext optimizationContext,
                                           boolean valueBound,
                                           VarName valueBoundExternalVariable)
        throws XQueryException
    {
        assert executionPlan != null;
        assert expr != null;
        assert mainStaticContext != null;
        assert functionStaticContext != null;
        assert optimizationContext != null;
        assert (!valueBound && valueBoundExternalVariable == null) ||
               (valueBound && valueBoundExternalVariable != null);

        String moduleURI = functionStaticContext.getModuleURI();

        // Make sure that the function namespace will be added
        // in the result, even if there are no source operators
        // needed.
        addSaxonNamespace = true;

        initializeFunctions();

        // Translate the expression to a denormalized form.
        SaxonDenormalizeVisitor denormalizeVisitor =
            new SaxonDenormalizeVisitor();
        Expression mExpr =
            denormalizeVisitor.denormalize(functionStaticContext, expr);

        FastStringBuffer sb = new FastStringBuffer(INITIAL_QUERYBUFFER_LENGTH);
        sb.append("declare function ");

        String fName = null;
        String prefix = null;
        ModuleStaticContext functionStaticContext2 = null;
        // Naming follows addExpression: f plus the count in the main module, prefix:ddtekf plus
        // the count in a library module.
        if (moduleURI == null) {
            sb.append("ellefen-me:f");
            sb.append(Integer.toString(functions.size()));
        } else {
            fName = "ddtekf" + Integer.toString(functions.size());
            functionStaticContext2 = functionStaticContext;
            prefix = functionStaticContext2.getModulePrefix();
            sb.append(prefix).append(':').append(fName);
        }

        sb.append('(');

        // Find all the external variables in the module
        // of the expression.
        Iterator iter = functionStaticContext.getExternalVariables();

        List extVarNames = null;
        List extVarTypes = null;
        int nrOfExtVar = 0;
        if (iter.hasNext()) {
            extVarNames = new ArrayList();
            extVarTypes = new ArrayList();
        }
        while (iter.hasNext()) {
            nrOfExtVar++;
            VarDecl extVar = (VarDecl)iter.next();
            String name = extVar.getName().getLocalPart();
            sb.append('$');
            if (prefix != null) {
                sb.append(prefix).append(':');
            }
            sb.append(name);
            XQType xqType = extVar.getXQType();
            appendAsType(sb, xqType);
            if (iter.hasNext()) {
                sb.append(',');
            }

            extVarNames.add(name);
            extVarTypes.add(xqType);
        }
        sb.append("){");

        sb = expressionToString(sb, mExpr, mainStaticContext, functionStaticContext);
        sb.append('}');

        String function = sb.toString();

        // Without external variables the shared empty array is stored and extVarTypes stays null,
        // so checkParams is skipped for this function.
        int[] args = null;
        if (nrOfExtVar > 0) {
            String[] names = new String[extVarNames.size()];
            extVarNames.toArray(names);
            args = executionPlan.getIndicesOfVariables(names);
        } else {
            args = EmptyIntArray;
        }
        int index = addFunction(function, args, extVarTypes, functionStaticContext2, fName, true);
        if (explainFunctions != null) {
            FastStringBuffer explainSb = new FastStringBuffer();
            explainSb = expressionToString(explainSb, mExpr, mainStaticContext, functionStaticContext);
            explainFunctions.add(explainSb.toString());
        }
        // The explain entry lists the names of all prolog variables visible in the function's
        // module, not just the parameters.
        if (explainExtVars != null) {
            List prologVarNames = new ArrayList();
            iter = functionStaticContext.getVariables();
            while (iter.hasNext()) {
                VarDecl extVar = (VarDecl)iter.next();
                if (extVar.isProlog()) {
                    prologVarNames.add(extVar.getName().getLocalPart());
                }
            }
            String[] extVarNamesArray = new String[prologVarNames.size()];
            prologVarNames.toArray(extVarNamesArray);
            explainExtVars.add(extVarNamesArray);
        }

        // Find the prolog variables defined in the modules of the
        // main static context and add them to the set of declarations.
        Iterator iterModules = mainStaticContext.getModules();
        while (iterModules.hasNext()) {
            ModuleStaticContext module = (ModuleStaticContext)iterModules.next();
            Iterator declarations = module.getPrologVariables();
            // Compares by reference: true only for the very context that holds the function being
            // added.
            boolean equalModules = module == functionStaticContext;
            // A module without prolog variables is still registered when it is the function's
            // module and a value-bound variable has to be declared in it.
            if (declarations.hasNext() ||
                (equalModules &&
                 valueBound))
            {
                if (userDefinedDeclarations == null) {
                    userDefinedDeclarations = new StaticContext();
                }
                String namespace = module.getModuleURI();
                String locationHint = module.getLocationURI();
                ModuleStaticContext mergeMsc =
                    userDefinedDeclarations.getModule(namespace, locationHint);

                // The module may already have been added.
                if (mergeMsc == null) {
                    String modulePrefix = module.getModulePrefix();
                    mergeMsc =
                        new ModuleStaticContext(namespace, locationHint, modulePrefix);
                    mergeMsc.addNamespace(FunctionNs);
                    userDefinedDeclarations.addModule(mergeMsc);
                    mergeMsc.merge(module, XSource.StaticContextMergeFilter.getInstance());
                }

                while (declarations.hasNext()) {
                    VarDecl declaration = (VarDecl)declarations.next();
                    assert declaration.isProlog();

                    boolean externalVariable = declaration.isExternal();
                    // External variables of the function's own module are kept only when the
                    // optimization context knows them as prolog variables. Every other declaration
                    // is skipped once the collected module already has it in scope, so visiting a
                    // module twice adds nothing new.
                    if (externalVariable && equalModules) {
                        // Only add external variables that are prolog
                        // variables of the optimization context.
                        VarDecl decl =
                            optimizationContext
                                .getVariable(declaration.getName());
                        if (decl == null || !decl.isProlog()) {
                            continue;
                        }
                    } else {
                        if (mergeMsc.isInScopeVariable(declaration.getName())) {
                            // Prolog variable already in scope, don't add it anymore.
                            continue;
                        }
                    }

                    // The type is removed just long enough to clone the declaration, then
                    // restored, so the original keeps its type and only the copy added here is
                    // untyped. An external variable whose optimization-context entry is missing or
                    // not a prolog variable is not added.
                    if (externalVariable) {
                        VarDecl decl =
                            optimizationContext
                                .getVariable(declaration.getName());
                        if (decl != null && decl.isProlog()) {
                            // Declare a copy of the external variable
                            // without its type declaration.
                            SequenceType type =
                                declaration.getTypeDeclaration();
                            declaration.setTypeDeclaration(null);
                            VarDecl newDecl =
                                (VarDecl)declaration.cloneExpression();
                            declaration.setTypeDeclaration(type);
                            mergeMsc.addVariable(newDecl);
                        }
                    } else {
                        // The prolog variable is not external,
                        // add it with its denormalized expression.
                        Expression varExpr = declaration.getExpression();
                        varExpr = new SaxonDenormalizeVisitor().denormalize(functionStaticContext, varExpr);

                        declaration.setExpression(varExpr);
                        mergeMsc.addVariable(declaration);
                    }
                }

                if (equalModules && valueBound) {
                    // Declare the value bound external variable
                    // in this module as well.
                    mergeMsc.addVariable(valueBoundExternalVariable.getVariableDeclaration());
                }
            }
            
        }
        
        // User functions from all modules are placed in their modules' collected contexts, created
        // on first sight as above. Functions already in scope and external functions are skipped,
        // and each added body is denormalized in place on the original declaration.
        Iterator userDefinedFunctions = mainStaticContext.getUserDefinedFunctions();
        if (userDefinedFunctions.hasNext() && userDefinedDeclarations == null) {
            userDefinedDeclarations = new StaticContext();
        }
        while (userDefinedFunctions.hasNext()) {
            FunctionDecl decl = (FunctionDecl)userDefinedFunctions.next();
            int nrOfParameters = decl.nrOfParameters();
            // A function is identified by name and parameter count, so overloads with different
            // arities go to their own module lookups.
            ModuleStaticContext module = mainStaticContext.getModuleOfFunction(decl.getName(), nrOfParameters);
            assert module != null;

            String namespace = module.getModuleURI();
            String locationHint = module.getLocationURI();
            ModuleStaticContext mergeMsc =
                userDefinedDeclarations.getModule(namespace, locationHint);

            // The module may already have been added.
            if (mergeMsc == null) {
                String modulePrefix = module.getModulePrefix();
                mergeMsc = new ModuleStaticContext(namespace, locationHint, modulePrefix);
                mergeMsc.addNamespace(FunctionNs);
                userDefinedDeclarations.addModule(mergeMsc);
                mergeMsc.merge(module, XSource.StaticContextMergeFilter.getInstance());
            }

            if (mergeMsc.isInScopeFunction(decl.getName(), nrOfParameters)) {
                // Function already in scope, don't add it anymore.
                continue;
            }

            // External functions are not declared; calls to them
            // go through the extension library.
            if (decl.isExternal()) {
                continue;
            }

            Expression body = decl.getBody();
            body = new SaxonDenormalizeVisitor().denormalize(functionStaticContext, body);

            decl.setBody(body);
            mergeMsc.addFunction(decl);
        }

        if (userDefinedDeclarations != null) {
            // Merge the module imports of the main static context.
            userDefinedDeclarations.mergeModuleImports(mainStaticContext);
        }

        // userDefinedDeclarations is non-null here because addFunction created it for the non-null
        // module context; the main module is created if it is still missing and imports the
        // function's module at its location hint.
        if (moduleURI != null) {
            // Import the library module from the main module
            // of the declarations.
            ModuleStaticContext msc =
                userDefinedDeclarations.getMainModule();
            if (msc == null) {
                msc = new ModuleStaticContext();
                userDefinedDeclarations.addModule(msc);
            }
            String locationHint = functionStaticContext.getLocationURI();
            msc.addImportedModule(null, moduleURI, locationHint);
        }

        return index;
    }

    /**
     * Adds a namespace declaration to an already collected module context; a module context for
     * moduleURI and locationHint must exist, so this is usable only after an add method has
     * registered that module.
     */
    public void addNamespace(String moduleURI, String locationHint,
                             NamespaceContext.NamespaceDeclaration namespace) throws XQueryException
    {
        assert namespace != null;
        assert userDefinedDeclarations != null;

        ModuleStaticContext msc = userDefinedDeclarations.getModule(moduleURI, locationHint);
        assert msc != null;
        msc.addNamespace(namespace);
    }

    /**
     * Each call returns a new independent context on the shared configuration, creating the
     * configuration if needed.
     */
    public XPathStaticContext makeSaxonStaticContext() throws XQueryException {
        return new IndependentContext(getConfiguration());
    }

    /**
     * Requires the execution context to be set. Documents loaded by the old controller are
     * released, a new controller is made from the compiled expression, and the document URI
     * resolver is pointed at it. Remembered non-external variables are rebound, and the shared
     * XPath context is dropped so the next evaluation builds one from the new controller. Before
     * compilation, exp is null and the old controller is kept.
     */
    public void clear() throws XQueryException {
        if (controller != null) {
            // Clear any read documents that were left behind.
            controller.clearDocumentPool();
        }

        // Re-create the controller.
        if (exp != null) {
            controller = exp.newController();
        }

        DDXQCustomURIResolver documentURIResolver = executionContext.getDocumentURIResolver();
        documentURIResolver.setController(controller);

        if (nonExternalGlobalVariableValues != null) {
            Iterator iter =
                nonExternalGlobalVariableValues.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                Sequence sequence = (Sequence)entry.getValue();
                bindGlobalVariable(controller, name, sequence);
            }
        }

        // Xpath context should be re-created by the new controller.
        xpathContextMajor = null;
    }

    /**
     * Created once; it is read-only unless the evaluator is updateable, and it carries the lazy
     * construction mode.
     */
    public Configuration getConfiguration() {
        if (configuration == null) {
            configuration = ObjectModelFactory.MakeConfiguration(!updateable);
            configuration.setLazyConstructionMode(lazyConstructionMode);
        }
        return configuration;
    }

    /**
     * Created once and always read-only, whatever the updateable flag is.
     */
    public Configuration getReadOnlyConfiguration() {
        if (readOnlyConfiguration == null) {
            readOnlyConfiguration = ObjectModelFactory.MakeConfiguration(true);
            readOnlyConfiguration.setLazyConstructionMode(lazyConstructionMode);
        }
        return readOnlyConfiguration;
    }

    /**
     * Created on first use from the shared configuration. doStaticAnalysis and clear() later
     * replace it with controllers made from the compiled expression.
     */
    public Controller getController() {
        if (controller == null) {
            controller = new Controller(getConfiguration());
            if (updateable) {
                controller.setTreeModel(0);
            }
        }
        return controller;
    }

    /**
     * Valid only after doStaticAnalysis has compiled the query; before that, exp is null.
     */
    public com.ellefen.xquery.saxon.expr.StaticContext getSaxonStaticContext() {
        return exp.getStaticContext();
    }

    public DDXQExtensionLibrary getExtensionLibrary() {
        return extensionLibrary;
    }

    /**
     * Both explain getters work only when the evaluator was built with planExplain, and index is
     * the value an add method returned.
     */
    public String getExplainForFunction(int index) {
        return (String)explainFunctions.get(index);
    }

    public String[] getExplainForFunctionExternalVariables(int index) {
        return (String[])explainExtVars.get(index);
    }

    /**
     * Unlike the cached xpathContextMajor, each call builds a new context on the current
     * controller.
     */
    public XPathContext getNewXPathContext() {
        return new XPathContextMajor(getController());
    }

    public ObjectModelFactory makeNewObjectModelFactory(ClosableResourceManager resourceManager) {
        return makeNewObjectModelFactory(resourceManager, false, false, null, null);
    }

    /**
     * Ordered results without duplicate elimination get an ExtObjectModelFactory running on its
     * own controller over the read-only configuration. Every other combination shares the
     * evaluator's controller. A given resource manager takes the factory so that it is closed
     * together with the other managed resources.
     */
    public ObjectModelFactory makeNewObjectModelFactory(ClosableResourceManager resourceManager,
                                                        boolean ordered,
                                                        boolean eliminateDuplicates,
                                                        Comparable globalOrderComparer,
                                                        VarNameGenerator variableNameGenerator)
    {
        ObjectModelFactory newFactory = null;

        if (ordered && !eliminateDuplicates) {
            newFactory =
                new ExtObjectModelFactory(objectModelSize,
                                          new Controller(getReadOnlyConfiguration()),
                                          globalOrderComparer,
                                          variableNameGenerator);
        } else {
            newFactory = ObjectModelFactory.createObjectModelFactory(getController(), objectModelSize);
        }
        assert newFactory != null;
        if (resourceManager != null) {
            resourceManager.addClosableResource(newFactory);
        }
        return newFactory;
    }

    /**
     * The tiny tree factory always uses the evaluator's shared controller and is registered with
     * the resource manager when one is given.
     */
    public TinyTreeModelFactory makeTinyTreeModelFactory(ClosableResourceManager
                                                         resourceManager) {
        TinyTreeModelFactory newFactory = new TinyTreeModelFactory(objectModelSize, getController());
        if (resourceManager != null) {
            resourceManager.addClosableResource(newFactory);
        }
        return newFactory;
    }

    /**
     * Names come from one generator with the base "sep" that is kept for the evaluator's lifetime.
     */
    public String newSeparatorName(){
        if (seperatorNameGenerator == null) {
            seperatorNameGenerator = new VarNameGenerator("sep");
        }
        return seperatorNameGenerator.newVarName();
    }

    /**
     * Allocates the four parallel lists together on the first add, which keeps them the same
     * length from the start.
     */
    private void initializeFunctions(){
        if (functions == null) {
            functions = new ArrayList();
            parameters = new ArrayList();
            parameterTypes = new ArrayList();
            functionNames = new ArrayList();
        }
    }

    /**
     * Predicate handed to XQType.forSome to find any component that is a Java object.
     */
    private static class IsJavaObject implements XQType.BooleanFunction {
        public boolean f(XQType type) {
            return type.isJavaObject();
        }
    }

    private static XQType.BooleanFunction IsJavaObject = new IsJavaObject();

    /**
     * If any part of the type is a Java object, the whole declared type becomes XQType.item; other
     * types are written through ExprUtil.createSequenceType.
     */
    private void appendAsType(FastStringBuffer sb, XQType xqType) throws XQueryException {
        sb.append(" as ");

        if (xqType.forSome(IsJavaObject)) {
            xqType = XQType.item;
        }
        sb.append(ExprUtil.createSequenceType(xqType).toString());
    }

    /**
     * Appends one entry to each parallel list and returns the new last index. For a module
     * function it records {prefix, name, module URI, location hint} and makes sure a collected
     * context exists for that module and location, created with FunctionNs and merged from msc on
     * first sight. Main-body functions record null.
     */
    private int addFunction(String function, int[] intVariables,
                            List parameterTypes, ModuleStaticContext msc,
                            String fName, boolean mergePrologDecls)
        throws XQueryException
    {
        functions.add(function);
        parameters.add(intVariables);
        this.parameterTypes.add(parameterTypes);
        String[] functionName = null;
        if (msc != null) {
            // Functions added to modules
            assert fName != null;

            String functionModulePrefix = msc.getModulePrefix();
            String functionModuleURI = msc.getModuleURI();
            String modulelocationHint = msc.getLocationURI();
            functionName =
                new String[]{functionModulePrefix, fName,
                             functionModuleURI, modulelocationHint};

            if (userDefinedDeclarations == null) {
                userDefinedDeclarations = new StaticContext();
            }
            if (!userDefinedDeclarations.
                hasModule(functionName[2], functionName[3]))
            {
                ModuleStaticContext processedFunctionStaticContext =
                    new ModuleStaticContext(functionName[2], functionName[3], functionName[0]);
                processedFunctionStaticContext.addNamespace(FunctionNs);
                userDefinedDeclarations.addModule(processedFunctionStaticContext);
                processedFunctionStaticContext.merge(msc, XSource.StaticContextMergeFilter.getInstance());
            }
        }
        this.functionNames.add(functionName);

        return functions.size() - 1;
    }

    /**
     * paramTypes is aligned with vars by position, and each value is read for at most two items,
     * which is enough to tell empty, single and multiple sequences apart. A failing check throws a
     * quantifier exception that carries no source location.
     */
    private void checkParams(ValueRepresentation[] vars, List paramTypes)
        throws XQueryException
    {
        for (int i = 0; i < vars.length; i++) {
            SequenceIterator iter = ((Value)vars[i]).iterate();
            Item item = iter.next();
            XQType paramType = (XQType)paramTypes.get(i);
            int quantifier = paramType.quantifier();
            if (item == null) {
                // Quantifiers 0 and 2 do not allow an empty sequence.
                if (quantifier == 0 ||
                    quantifier == 2)
                {
                    throw MediatorMessage.createZeroQuantifierException(paramType.toDisplayType().
                                                                        toString(),
                                                                        MappedExpressionLocation.NoLocation);
                }
            } else {
                Item item2 = iter.next();
                if (item2 != null) {
                    // Quantifiers 0 and 1 do not allow more than one item.
                    if (quantifier == 0 ||
                        quantifier == 1)
                    {
                        throw MediatorMessage.createMoreThanOneQuantifierException(paramType.toDisplayType().
                                                                                   toString(),
                                                                                   MappedExpressionLocation.NoLocation);
                    }
                }
            }
        }
    }

    /**
     * @param moduleURI namespace of the module.
     * @param baseURI of the importing module.
     * @param locationHints location hints as copied from the imports.
     */
    public StreamSource[] resolve(String moduleURI, String baseURI, String[] locationHints)
        throws XPathException
    {
        if (locationHints == null || locationHints.length == 0) {
            return null;
        }

        if (moduleExpressions == null) {
            // If there are no generated library modules,
            // default to the builtin implementation.
            return null;
        }

        // Return the generated sources of the library module
        // for the requested locations.
        String[][] libraryModules = (String[][])moduleExpressions.get(moduleURI);
        assert libraryModules != null;

        // Shortcut for the common case of one hint and one generated file.
        if (locationHints.length == 1 && libraryModules.length == 1) {
            assert locationHints[0].equals(libraryModules[0][0]);
            return new StreamSource[]{new StreamSource(new StringReader(libraryModules[0][1]),libraryModules[0][0])};
        } else {
            StreamSource[] moduleSources = new StreamSource[locationHints.length];

            for (int i = 0; i < locationHints.length; i++) {
                int j = 0;
                for (; j < libraryModules.length; j++) {
                    if (locationHints[i].equals(libraryModules[j][0])) {
                        moduleSources[i] = new StreamSource(new StringReader(libraryModules[j][1]),
                                                            libraryModules[j][0]);
                        break;
                    }
                }
                assert j < libraryModules.length;
            }

            return moduleSources;
        }
    }

    /**
     * Resolves a collection through the document URI resolver. An unknown or empty collection
     * yields an empty iterator. For a stable file collection whose entries are location strings,
     * all locations are read at once and returned as anyURI items instead of documents. Otherwise
     * a lazy iterator is returned that loads one document per next() call.
     */
    public SequenceIterator resolve(String href, String baseURI, XPathContext context)
        throws XPathException
    {
        assert executionContext != null;

        try {
            Iterator iter =
                DDXQCustomURIResolver.resolveCollection(href, baseURI, executionContext);
            if (iter == null || !iter.hasNext()) {
                return EmptyIterator.getInstance();
            }

            Object nextObject = iter.next();
            if (executionContext.isStableFileCollection() && nextObject instanceof String) {
                List uriList = new ArrayList();
                uriList.add(new AnyURIValue((String)nextObject));
                while (iter.hasNext()) {
                    String fileLocation = (String)iter.next();
                    uriList.add(new AnyURIValue(fileLocation));
                }
                Item[] uriItems = new Item[uriList.size()];
                uriList.toArray(uriItems);
                return new ArrayIterator(uriItems);
            }

            // The first entry has already been taken from iter, so it is handed over as the
            // iterator's first source instead of being lost.
            Source source = nextObject instanceof String ? new StreamSource((String)nextObject) : (Source)nextObject;
            return new SourceCollectionSequenceIterator(href, baseURI, context, source, iter);
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
    }

    /**
     * This function will process the expressions in the static context,
     * and fixes up the links between variable references and
     * variable declarations.
     *
     * @param staticContext the static context to fixup.
     */
    public static void fixUpPrologVariableReferences(StaticContext staticContext)
        throws XQueryException
    {
        assert staticContext != null;

        ExprFixupVarDeclsVisitor visitor = new ExprFixupVarDeclsVisitor(staticContext);
        if (!visitor.requiresProcessing) {
            return;
        }

        // Process the variable declarations in all modules.
        staticContext.visit(new StaticContext.VisitFunctor() {
            public void visit(Expression expr) throws XQueryException {
                if (expr.getExpressionKind() == Expression.VAR_DECL) {
                    visitor.fixUpVarDecls(expr);
                }
            }
        });
    }

    /**
     * Keeps a variable context seeded with every prolog variable. Each declaration it visits is
     * added after its own expression has been walked, so later references resolve to it.
     */
    private static class ExprFixupVarDeclsVisitor
        extends UniqueVariableNameVisitor
    {
        private VariableContext fixupVariableContext;
        public final boolean requiresProcessing;

        /**
         * requiresProcessing becomes true as soon as one prolog variable is not external. For
         * example, two external variables give false, and one external plus one non-external give
         * true. Without prolog variables the context stays null and the flag is false.
         */
        ExprFixupVarDeclsVisitor(StaticContext staticContext) {
            assert staticContext != null;

            Iterator variables =
                    staticContext.getPrologVariables();
            if (variables.hasNext()) {
                boolean requiresProcessing = false;

                fixupVariableContext = new VariableContext();
                while (variables.hasNext()) {
                    VarDecl varDecl = (VarDecl)variables.next();

                    requiresProcessing =
                        (!varDecl.isExternal() || requiresProcessing);
                    fixupVariableContext.addVariable(varDecl);
                }
                this.requiresProcessing = requiresProcessing;
            }
            else {
                requiresProcessing = false;
            }
        }

        /**
         * Runs the base renaming pass over one declaration, using the context built in the
         * constructor.
         */
        public void fixUpVarDecls(Expression expr) throws XQueryException {
            makeUniqueVariables(expr, fixupVariableContext, null, false, false);
        }

        /**
         * Replaces the base traversal with a plain accept, so the visit methods below handle each
         * node.
         */
        protected void makeUniqueVariables(Expression expr) throws XQueryException {
            expr.accept(this);
        }

        /**
         * Implements the ExpressionVisitor pattern
         */
        public void visit(Param e) throws XQueryException {
            VarName varName = e.getName();
            QName name = varName.getName();
            name = name.cloneQName();
            SequenceType type = e.hasTypeDeclaration() ?
                (SequenceType)e.getTypeDeclaration().cloneExpression(true) : null;
            new VarDecl(VarDecl.PARAM, name, type, null).accept(this);
            super.visit(e);
        }

        /**
         * Implements the ExpressionVisitor pattern
         */
        public void visit(VarDecl e) throws XQueryException {
            Expression expression = e.getExpression();
            if (expression != null) {
                // Process the expression so variables
                // referenced to by the VarDecl links
                // to the unique versions of the prolog
                // variables.
                expression.accept(this);
            }
            Expression positionalVar = e.getPositionalVar();
            if (positionalVar != null) {
                positionalVar.accept(this);
            }

            fixupVariableContext.addVariable(e);
        }

        /**
         * Implements the ExpressionVisitor pattern
         */
        public void visit(VarName varName) throws XQueryException {
            QName qName = varName.getName();
            VarDecl varDecl = fixupVariableContext.getVariable(qName);
            assert varDecl != null;
            varName.setVariableDeclaration(varDecl);
        }
    }

    /**
     * Rejects options, the revalidation mode and the predefined namespaces; everything else is
     * left to the base TrueFilter.
     */
    private static class LibraryFilter extends StaticContext.TrueFilter {
        public boolean acceptOption(OptionDecl decl) throws XQueryException {
            return false;
        }

        public boolean acceptRevalidationMode() throws XQueryException {
            return false;
        }

        public boolean acceptXQueryPredefinedNamespaces() throws XQueryException {
            return false;
        }
    }

    /**
     * expressionToString sets context, module and moduleURI before each use. A null context leaves
     * variable names unprefixed.
     */
    private class ExpressionToString extends SerializeExpressionVisitor {
            public StaticContext context;
            public ModuleStaticContext module;
            public String moduleURI;

            public ExpressionToString() {
                super();
            }

            /**
             * Built-in functions from the two listed namespaces, and external user functions other
             * than SequenceIt, are registered with the extension library, which is created here on
             * demand. A registered call is written as its prefix, then the string the library
             * returns, then the local name; with prefix p, local name foo and a returned string S
             * the call is written "p:Sfoo". Every other call is written normally.
             */
            protected void appendFunctionCallName(FunctionCall functionCall) throws XQueryException {
                String extensionFunction = null;
                int builtInFunction =
                    functionCall.getBuiltInFunction();
                if (builtInFunction != -1 &&
                    (functionCall.getName().getNamespaceURI() == "http://www.datadirect.com/xquery" ||
                     functionCall.getName().getNamespaceURI() == "http://www.datadirect.com/xquery/mediator"))
                {
                    if (extensionLibrary == null) {
                        extensionLibrary = new DDXQExtensionLibrary(ExpressionEvaluator.this,
                                                                    ObjectModelFactory.
                                                                        createObjectModelFactory(getController(),
                                                                                                 objectModelSize));
                    }
                    extensionFunction = extensionLibrary.addDDXQBuiltInFunction(functionCall);
                } else if (builtInFunction == -1) {
                    // A call to a user function must resolve to exactly one declaration.
                    assert functionCall.getFunctionDeclarations().length == 1;
                    FunctionDecl decl = functionCall.getFunctionDeclarations()[0];
                    // External functions other than SequenceIt are
                    // mapped through the extension library.
                    if (decl != SequenceItDecl[0] && decl.isExternal()) {
                        if (extensionLibrary == null) {
                            extensionLibrary = new DDXQExtensionLibrary(ExpressionEvaluator.this,
                                                                        ObjectModelFactory.
                                                                            createObjectModelFactory(getController(),
                                                                                                     objectModelSize));
                        }
                        extensionFunction = extensionLibrary.addJavaExternalFunction(functionCall);
                    }
                }

                if (extensionFunction != null) {
                    QName name = functionCall.getName();
                    String prefix = name.getPrefix();
                    if (prefix != null) {
                            b.append(prefix).append(':');
                    }
                    String localName = name.getLocalPart();
                    b.append(extensionFunction).append(localName);
                } else {
                    super.appendFunctionCallName(functionCall);
                }
            }

            /**
             * A type missing from the SequenceType is taken from its parent Param. A Java-object
             * type is written as item() followed by the original occurrence indicator, so the
             * generated text uses only XQuery types.
             */
            public void visit(SequenceType e) throws XQueryException {
                // Resolve the type if it is part of a Java object.
                XQType type = e.getXQType();
                if (type == null) {
                    Expression parent = e.getParent();
                    if (parent != null && parent.getExpressionKind() == Expression.PARAM) {
                        Param param = (Param)parent;
                        type = param.getXQType();
                    }
                }
                if (type != null && type.isJavaObject()) {
                    b.append("item()");
                    b.append(e.getOccurrenceIndicatorAsString());
                } else {
                    super.visit(e);
                }
            }

            /**
             * A prolog declaration is written with the prefix of the module that declares it,
             * which requires context to be set. Afterwards the prefix is set back to null, not to
             * its earlier value.
             */
            public void visit(VarDecl e) throws XQueryException {
                if (e.isProlog()) {
                    // Correct the module prefix in the declaration.
                    QName name = e.getName();
                    ModuleStaticContext msc =
                        context.getModuleOfVariable(name);
                    String modulePrefix = msc.getModulePrefix();
                    if (modulePrefix == null) {
                        super.visit(e);
                    } else {
                        name.setPrefix(modulePrefix);
                        super.visit(e);
                        name.setPrefix(null);
                    }
                } else {
                    super.visit(e);
                }
            }

            /**
             * A reference to a variable of a known module is prefixed with the prefix that the
             * current module imports that module under. If there is no such import and the
             * variable belongs to the current module, the module's own prefix is used; otherwise
             * the name stays unprefixed. For example, a variable of module U referenced from a
             * module that imports U as u is written "$u:name". A non-null context therefore
             * requires module to be set.
             */
            public void visit(VarName e) throws XQueryException {
                QName name = e.getName();
                ModuleStaticContext msc = context == null ?
                    null : context.getModuleOfVariable(name);
                if (msc != null) {
                    String targetModuleURI = msc.getModuleURI();
                    String targetModulePrefix =
                        module.getImportedModulePrefix(targetModuleURI);
                    if (targetModulePrefix == null && StringUtility.equals(moduleURI, targetModuleURI)) {
                        targetModulePrefix = msc.getModulePrefix();
                    }
                    if (targetModulePrefix == null) {
                        super.visit(e);
                    } else {
                        name.setPrefix(targetModulePrefix);
                        super.visit(e);
                        name.setPrefix(null);
                    }
                } else {
                    super.visit(e);
                }
           }
        }

    /**
     * Creates a fresh serializer for each call, configured with the given contexts, and appends
     * the result to sb, returning the buffer to continue with.
     */
    private FastStringBuffer expressionToString(FastStringBuffer sb, Expression expr,
                                                StaticContext staticContext,
                                                ModuleStaticContext moduleContext)
        throws XQueryException
    {
        assert sb != null;
        assert expr != null;

        ExpressionToString serializer = new ExpressionToString();
        serializer.context = staticContext;
        serializer.module = moduleContext;
        serializer.moduleURI = moduleContext == null ? null : moduleContext.getModuleURI();
        return serializer.toString(expr, false, true, sb);
    }

        /**
         * Turns the resolved collection entries into documents one at a time. The first source may
         * be handed in ready; later ones are taken from the remaining entries. Stream sources that
         * carry neither a reader nor an input stream are resolved against baseURI, and each source
         * is materialized into an item. position counts the items returned.
         */
        private class SourceCollectionSequenceIterator implements SequenceIterator {
            private final String href;
            private final String baseURI;
            private final XPathContext context;

            private Source nextSource;
            private Iterator uriList;
            private Item current = null;
            private int position = 0;

            public SourceCollectionSequenceIterator(String href, String baseURI,
                                                    XPathContext context,
                                                    Source nextSource,
                                                    Iterator uriList)
                throws XPathException
            {
                this.href = href;
                this.baseURI = baseURI;
                this.context = context;
                this.nextSource = nextSource;
                this.uriList = uriList;
            }

            public Item next() throws XPathException {
                Source source = null;
                // Takes entries until one is a non-null source; a location string becomes a
                // StreamSource.
                if (nextSource == null) {
                    while (uriList.hasNext()) {
                        Object location = uriList.next();
                        source = location instanceof String ? new StreamSource((String)location) : (Source)location;
                        if (source != null) {
                            break;
                        }
                    }
                } else {
                    source = nextSource;
                    nextSource = null;
                }

                // End of the collection: null is returned and position is left unchanged.
                if (source == null) {
                    return null;
                }

                if (source instanceof StreamSource) {
                    // If a stream source was used, resolve it
                    // using the resolver to obtain an InputStream
                    // or a reader.
                    StreamSource streamSource = (StreamSource)source;
                    if (streamSource.getReader() == null &&
                        streamSource.getInputStream() == null)
                    {
                        try {
                            DDXQCustomURIResolver documentURIResolver = executionContext.getDocumentURIResolver();
                            source = documentURIResolver.resolve(streamSource.getSystemId(), baseURI);
                        } catch (TransformerException e) {
                            throw new XPathException(e);
                        }
                    }
                }

                try {
                    current = SourceSequence.materializeSource(source, executionContext, href, true);
                } catch (XQueryException e) {
                    throw new XPathException(e);
                }

                position++;
                return current;
            }

            public Item current() {
                return current;
            }

            public int position() {
                return position;
            }

            /**
             * Resolves the collection again from the start. A null result is replaced by an empty
             * iterator, and no first source is preloaded.
             */
            public SequenceIterator getAnother() throws XPathException {
                try {
                    Iterator iter = DDXQCustomURIResolver.
                        resolveCollection(href, baseURI, executionContext);
                    if (iter == null) {
                        iter = com.ellefen.xquery.util.EmptyIterator.Instance;
                    }

                    return new SourceCollectionSequenceIterator(href, baseURI, context, null, iter);
                } catch (DDXQCustomURIResolver.CollectionNotFoundException e) {
                    throw new XPathException(e);
                }
            }

            /**
             * Reports none of the optional iterator properties.
             */
            public int getProperties() {
                return 0;
            }

            public void close() {
                // Nothing to release.
            }
        }

////////////////////////////////////////////////////////////////////////////////
/// Processing territory of exceptions.
////////////////////////////////////////////////////////////////////////////////

        public static XQueryException improveException(XQueryException exception,
                                                       ExecutionContext executionContext)
        {
            if (exception != null && executionContext != null) {
                exception =
                    improveException(exception,
                                     executionContext.getExpressionLocationMapping());
            }
            return exception;
        }

        /**
         * Rewrites only XPTY0004 errors whose message names a generated variable of the form mnrm
         * or var followed by digits. The message is given the mapped source wording or name and
         * turned into an ME0100 exception at the mapped location, with the original as cause. If
         * no mapping entry exists, the input exception is returned as is. A nested XQueryException
         * inside an XPathException is used for the message and the error code.
         */
        public static XQueryException improveException(XQueryException exception,
                                                       Map expressionLocationMapping)
        {
            XQueryException result = exception;
            if (exception != null && expressionLocationMapping != null) {
                XPathException xpathException =
                    exception instanceof XPathException ?
                        (XPathException)exception : null;

                // The exception may wrap the original XQueryException;
                // extract it manually.
                if (xpathException != null) {
                    Throwable throwable = xpathException.getException();
                    if (throwable != null && throwable instanceof XQueryException) {
                       exception = (XQueryException)throwable;
                    }
                }

                String errorCodeLocalPart = exception.getXQueryErrorCode() != null ?
                    exception.getXQueryErrorCode().getLocalPart() : null;

                // If the unwrapped exception has no error code, the code of the enclosing
                // XPathException is used instead.
                if (errorCodeLocalPart == null && xpathException != null) {
                    errorCodeLocalPart = xpathException.getErrorCodeLocalPart();
                }

                if (errorCodeLocalPart != null && "XPTY0004".equals(errorCodeLocalPart))  {
                    InitializeImproveExceptionPatterns();

                    String message = exception.getRawMessage();
                    boolean saxonXPTY0004Mnrm =
                        XPTY0004SaxonMsgWithMnrm.matcher(message).matches();
                    boolean mediatorXPTY0004Mnrm =
                        XPTY0004MediatorMsgWithMnrm.matcher(message).matches();
                    if (saxonXPTY0004Mnrm || mediatorXPTY0004Mnrm) {
                        // Handle 'inlined' messages of the mnrm style, a message that
                        // embeds the name of the variable and describes its intended use.
                        Matcher matcher = MnrmPattern.matcher(message);
                        // Finds the first $…mnrm<digits> reference in the message; the outer
                        // pattern match guarantees that one exists.
                        boolean varFound = matcher.find();
                        assert varFound;
                        String var =
                            message.substring(matcher.start(), matcher.end());
                        // Copy the part behind the dollar sign.
                        int leadingOffset = var.indexOf(':');
                        String mnrm =
                            leadingOffset == -1 ?
                                var.substring(1) : var.substring(leadingOffset + 1);
                        MappedExpressionLocation location =
                            (MappedExpressionLocation)expressionLocationMapping.
                                                                      get(mnrm);

                        if (location != null) {
                            // Create an improved message.
                            Pattern xPTY0004PatternMnrm;
                            xPTY0004PatternMnrm = saxonXPTY0004Mnrm ?
                                XPTY0004SaxonReplaceMnrm :
                                XPTY0004MediatorReplaceMnrm;

                            // The role description is escaped because replaceFirst treats $ and
                            // backslash in the replacement as special.
                            String description = location.getRoleDescription();
                            description = escapeRegExReservedChars(description);

                            Matcher replaceMatcher =
                                xPTY0004PatternMnrm.matcher(message);
                            // The first variable phrase is replaced by the description and the
                            // error code is put in front. For example, "An empty sequence is not
                            // allowed as the value of variable $mnrm3" becomes "[err:XPTY0004]An
                            // empty sequence is not allowed as the " followed by the description.
                            String improvedMessage = "[err:" + errorCodeLocalPart + ']' +
                                replaceMatcher.replaceFirst(description);

                            result = new XQueryException("ME0100",
                                                         MediatorMessage.Messages,
                                                         improvedMessage, exception,
                                                         location.lineNumber,
                                                         location.columnNumber,
                                                         location.locationUri);
                        }
                    } else if (XPTY0004SaxonMsgWithVar.matcher(message).matches() ||
                        XPTY0004MediatorMsgWithVar.matcher(message).matches())
                    {
                        // Handle messages of the var style.

                        // Copy the part behind the dollar sign.
                        Matcher matcher = VarPattern.matcher(message);
                        // Same extraction as for mnrm, giving a key such as "var12" from
                        // "$p:var12".
                        boolean varFound = matcher.find();
                        assert varFound;
                        String var =
                            message.substring(matcher.start(), matcher.end());
                        int leadingOffset = var.indexOf(':');
                        String varName =
                            leadingOffset == -1 ?
                                var.substring(1) : var.substring(leadingOffset + 1);
                        MappedExpressionLocation location =
                            (MappedExpressionLocation)expressionLocationMapping.
                                                                      get(varName);

                        if (location != null && location.role == 2) {
                            // found an expression that describes the variable.
                            // Create an improved message for it.
                            Matcher replaceMatcher = VarPattern.matcher(message);
                            // The dollar sign is escaped so that replaceFirst inserts it
                            // literally; a location named price turns "$var12" into "$price".
                            String improvedMessage = "[err:" + errorCodeLocalPart + ']' +
                                replaceMatcher.replaceFirst("\\$" + location.name);

                            result = new XQueryException("ME0100",
                                                         MediatorMessage.Messages,
                                                         improvedMessage, exception,
                                                         location.lineNumber,
                                                         location.columnNumber,
                                                         location.locationUri);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Compiled on the first XPTY0004 error by InitializeImproveExceptionPatterns and reused
         * after that.
         */
        private static Pattern XPTY0004SaxonMsgWithMnrm;
        private static Pattern XPTY0004MediatorMsgWithMnrm;
        private static Pattern XPTY0004SaxonMsgWithVar;
        private static Pattern XPTY0004MediatorMsgWithVar;
        private static Pattern XPTY0004SaxonReplaceMnrm;
        private static Pattern XPTY0004MediatorReplaceMnrm;
        private static Pattern MnrmPattern;
        private static Pattern VarPattern;

        /**
         * Compiles each pattern only once. The two message forms each accept an optional prefix
         * before mnrm or var. For example, "An empty sequence is not allowed as the value of
         * variable $mnrm3" matches the first pattern, and its "value of variable $mnrm3" part
         * matches the Saxon replace pattern.
         */
        private static void InitializeImproveExceptionPatterns() {
            if (XPTY0004SaxonMsgWithMnrm == null) {
                XPTY0004SaxonMsgWithMnrm =
                    Pattern.compile("^A[a-z ]+ is not allowed as the [a-z ]+\\$([^:]+:)?mnrm[0-9]+.*$");
            }
            if (XPTY0004MediatorMsgWithMnrm == null) {
                XPTY0004MediatorMsgWithMnrm =
                    Pattern.compile("^A[a-z ]+ does not match the type [^\\$]+\\$([^:]+:)?mnrm[0-9]+.*$");
            }

            if (XPTY0004SaxonMsgWithVar == null) {
                XPTY0004SaxonMsgWithVar =
                    Pattern.compile("^A[a-z ]+ is not allowed as the [a-z ]+\\$([^:]+:)?var[0-9]+.*$");
            }
            if (XPTY0004MediatorMsgWithVar == null) {
                XPTY0004MediatorMsgWithVar =
                    Pattern.compile("^A[a-z ]+ does not match the type [^\\$]+\\$([^:]+:)?var[0-9]+.*$");
            }

            if (XPTY0004SaxonReplaceMnrm == null) {
                XPTY0004SaxonReplaceMnrm =
                    Pattern.compile("value of variable \\$([^:]+:)?mnrm[0-9]+");
            }
            if (XPTY0004MediatorReplaceMnrm == null) {
                XPTY0004MediatorReplaceMnrm =
                    Pattern.compile("variable \\$([^:]+:)?mnrm[0-9]+");
            }
            if (MnrmPattern == null) {
                MnrmPattern =
                    Pattern.compile("\\$([^:]+:)?mnrm[0-9]+");
            }

            if (VarPattern == null) {
                VarPattern =
                    Pattern.compile("\\$([^:]+:)?var[0-9]+");
            }
        }

        /**
         * Puts a backslash before every listed character, so "x$y" becomes "x\$y" and "a.b"
         * becomes "a\.b". When nothing needs escaping, or the input is null, the description is
         * returned unchanged.
         */
        private static String escapeRegExReservedChars(String description) {
            if (description == null) {
                return description;
            }

            String result = "";
            int startIndex = 0;
            for (int i = 0; i < description.length(); i++) {
                char ch = description.charAt(i);
                if (ch == '/' || ch == '.' || ch == '*' || ch == '+' ||
                    ch == '?' || ch == '|' || ch == '(' || ch == ')' ||
                    ch == '[' || ch == ']' || ch == '{' || ch == '}' ||
                    ch == '$' || ch == '\\')
                {
                    result += description.substring(startIndex, i) + '\\' + ch;
                    startIndex = i + 1;
                }
            }

            // Appends the text after the last escaped character; when nothing was escaped, result
            // is still the empty literal and is replaced below.
            if (startIndex > 0) {
                result += description.substring(startIndex, description.length());
            }

            if (result == "") {
                result = description;
            }

            return result;
        }

        /**
         * Unchecked carrier that lets ParserErrorListener leave compileQuery; doStaticAnalysis
         * catches it and converts its cause.
         */
        private static class ParseRuntimeException extends RuntimeException {
            public ParseRuntimeException(Throwable e) {
                super(e);
            }
        }
}
