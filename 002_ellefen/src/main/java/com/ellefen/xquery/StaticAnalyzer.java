/*
 * Checks and rewrites a parsed XQuery main module, and every library module it imports, before
 * evaluation. For each module, ResolveQNameVisitor binds names to namespace URIs. The inherited
 * renaming walk then gives variables unique names, calling back into the visit methods here for
 * prolog, function-call, updating and context-item checks. ReplaceInitialContextItemVisitor
 * finally swaps initial-context uses for a synthesized prolog variable. Imports recurse into
 * analyze with the outer AnalysisContext saved; references that cannot be bound yet are queued and
 * settled in finalizeQueryAnalysis, which also finds recursive functions and circular variable
 * dependencies. The first updating-rule error is thrown at the end, and cleanUp resets per-run
 * state for reuse.
 */
package com.ellefen.xquery;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.EmptyOrderDecl;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.RevalidationDecl;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SerializeExpressionVisitor;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.sort.StandardCollationURIResolver;
import com.ellefen.xquery.saxon.sort.StringCollator;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * The superclass drives the renaming walk; this class serves as its handler for variables that
 * walk cannot bind (unknownVariable) and as its listener for each renamed declaration (rename), so
 * both events feed the query-wide bookkeeping kept here.
 */
public final class StaticAnalyzer
    extends UniqueVariableNameVisitor
    implements UniqueVariableNameVisitor.UniqueVariableNameContext.UnknownVariableHandler,
               UniqueVariableNameVisitor.UniqueVariableNameContext.RenameListener
{
    /**
     * Shared fallback Configuration used by verifyCollation through ensureConfiguration whenever
     * setConfiguration was not called or was given null; it is built once when the class loads.
     */
    private static Configuration TheConfiguration = null;
    static {
        TheConfiguration = new Configuration();
        // Warnings are dropped, while errors and fatal errors are rethrown to the caller of
        // whichever Configuration operation reported them, so a collation resolution problem
        // surfaces as an exception instead of passing silently.
        TheConfiguration.setErrorListener(new ErrorListener () {
                public void warning(TransformerException e) throws TransformerException {
                    // do nothing
                }

                public void error(TransformerException e) throws TransformerException {
                    throw e;
                }

                public void fatalError(TransformerException e) throws TransformerException {
                    throw e;
                }
        });
    }

    //--------------------------------------------------------------------------
    //-- members -----------------------------------------------------------------
    //--------------------------------------------------------------------------

    private StaticContext staticContext;
    /**
     * Prolog declaration that stands for the initial context item: set by visit(VarDecl) when a
     * prolog variable has the context-item name, or created on first need by
     * createContextItemReference and then reused for every later reference in the same run.
     */
    private VarDecl contextItem;

    /**
     * Caller-supplied configuration; null means ensureConfiguration falls back to the shared
     * static one.
     */
    private Configuration configuration;

    /**
     * Passed to ResolveQNameVisitor.resolveQNames for every module analyzed in the current run.
     */
    private boolean saveNsContext;
    /**
     * Defaults to true in the constructor; when false, removeUnreferencedDeclarations returns at
     * once and main-module references are not collected.
     */
    private boolean removeUnreferencedDeclarations;

    /**
     * Non-null only when the multi-expression analyze received more than one expression;
     * visit(ModuleImport) then takes imported modules from elements 1 and on instead of resolving
     * sources, and visit(VarDecl) skips the library-namespace check.
     */
    private Expression[] expressionsToAnalyze;

    /**
     * Parser for imported library module sources; created lazily by getParser unless setParser
     * supplied one.
     */
    private Parser parser;

    /**
     * Runs pass 1 of each module; created once here and reused, since resolveQNames resets its
     * per-module state on each call.
     */
    private final ResolveQNameVisitor resolveQNameVisitor;

    /**
     * Maps the value key of a prolog variable's original name to its VarDecl, across every module
     * of the run; filled by rename and used for duplicate checks and for binding queued forward
     * variable references.
     */
    private Map allGlobalVariables;

    /**
     * Maps each FunctionDecl or prolog VarDecl that references anything to a list whose element 0
     * is its ModuleStaticContext and whose other elements are the FunctionCall and VarName
     * expressions found in its body or initializer.
     */
    private Map dependencies;
    /**
     * Flat queue of references bound only after all modules are loaded, read in
     * finalizeQueryAnalysis; entries are normally a FunctionCall or VarName followed by the
     * ModuleStaticContext it appeared in.
     */
    private List forwardReferences;

    /**
     * Stores expression from main modules that may refer imported variables or
     * functions during loading of module imports and variables.
     */
    private ExpressionList mainModuleReferences;

    /**
     * Stack of the modules currently importing others, used for import cycle checks; its being
     * non-empty also makes unknownVariable queue unbound variables instead of failing at once.
     */
    private UnsynchronizedStack moduleImportStack;

    /**
     * Created on the first unprefixed module import of a run and kept until cleanUp, so prefixes
     * generated for different modules of the same query do not repeat.
     */
    private VarNameGenerator moduleImportPrefixGenerator;

    /**
     * Alternates each OptionDecl seen so far with the ModuleStaticContext it was declared in: even
     * indexes hold declarations, odd indexes their modules.
     */
    private List allOptionDecls;

    /**
     * State of the module being analyzed; analyze(Expression, String) saves it before a nested
     * module and restores it afterwards, so it always belongs to the innermost module being
     * walked.
     */
    private AnalysisContext analysisContext;

    /**
     * Becomes true when a variable is referenced inside a function body while forward references
     * are queued; only then does finalizeQueryAnalysis search prolog variables for circular
     * dependencies.
     */
    private boolean udfCallFromPrologVariable;

    /**
     * See setAllowUpdatingForLet; also consulted by CheckUnsupportedConstructs for an updating
     * child of a variable declaration.
     */
    private boolean allowUpdatingForLet;

    /**
     * First updating-rule error found during the walk; setInvalidUpdating keeps only the first,
     * and analyze throws it after finalization.
     */
    private XQueryException updateException;

    //--------------------------------------------------------------------------
    //-- members - constants -----------------------------------------------------
    //--------------------------------------------------------------------------

    public static final boolean SCHEMA_IMPORT = false;

    /**
     * Location list handed to the module URI resolver when an import names no locations.
     */
    private final static String[] EmptyStringArray = new String[0];

    /**
     * Shared immutable placeholders: allGlobalVariables, allOptionDecls and the
     * referenced-declaration set start as these and are replaced by mutable collections on the
     * first insert, which the code detects by comparing references with these constants.
     */
    private final static Map  EmptyMap  = Collections.EMPTY_MAP;
    private final static List EmptyList = Collections.EMPTY_LIST;
    private final static Set  EmptySet  = Collections.EMPTY_SET;


    /**
     * Prefix for the VarNameGenerator that produces the unique variable names of the renaming
     * pass.
     */
    public static final String VariableNamePrefix = "var";


    /**
     * Namespaces in which ResolveQNameVisitor.visit(FunctionDecl) refuses any user function
     * declaration with SA0014.
     */
    private static final Set XQueryFunctionReservedNamespaceURIs = new HashSet(5);
    static {
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/XML/1998/namespace");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2001/XMLSchema");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2001/XMLSchema-instance");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2005/xpath-functions");
    }

    /**
     * Namespaces kept for external functions: a non-external declaration in one of them is SA0063,
     * and an external declaration must be in one of them or in a "ddtekjava:" namespace, else
     * SA0060.
     */
    private static final Set ELLEFENFunctionReservedNamespaceURIs = new HashSet(3);
    static {
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-adaptor");
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-function");
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-jdbc-escape-function");
    }

    /**
     * Local names that resolveFunctionName and resolveTypeName move from the xpath-datatypes
     * namespace to the XML Schema namespace; other names in that namespace are left alone.
     */
    private static final Set XdtTypeNames = new HashSet();
    static {
        XdtTypeNames.add("untyped");
        XdtTypeNames.add("untypedAtomic");
        XdtTypeNames.add("anyAtomicType");
        XdtTypeNames.add("yearMonthDuration");
        XdtTypeNames.add("dayTimeDuration");
    }


    //--------------------------------------------------------------------------
    //-- constructor -----------------------------------------------------------
    //--------------------------------------------------------------------------

    public StaticAnalyzer()
    {
        // No initial contexts go to the superclass; analyze installs a fresh variable context per
        // module through setVariableContext.
        super(null, null);

        resolveQNameVisitor = new ResolveQNameVisitor();

        // The renaming walk reports unbound variables and renamed declarations back to this
        // object.
        setUnknownVariableHandler(this);
        setRenameListener(this);
        // CheckUnsupportedConstructs runs after each node of the renaming walk to set FLWOR
        // updating flags and to report updating expressions whose parent cannot hold them.
        setPrePostFunction(new CheckUnsupportedConstructs());
        // Generated variable names start with VariableNamePrefix; cleanUp restores the generator's
        // defaults after each run.
        setVarNameGenerator(new VarNameGenerator(VariableNamePrefix));

        // Start as the shared empty placeholders; the first global variable or option swaps in a
        // real collection, and cleanUp puts the placeholders back.
        allGlobalVariables = EmptyMap;
        allOptionDecls = EmptyList;

        configuration = null;

        // Pruning is on by default; see removeUnreferencedDeclarations().
        removeUnreferencedDeclarations = true;
    }

    //--------------------------------------------------------------------------
    //-- initialization --------------------------------------------------------
    //--------------------------------------------------------------------------

    public void setParser(Parser parser)
    {
        // Supplies the parser used for imported library module sources; without this call
        // getParser creates a default Parser on first use.
        assert parser != null;
        this.parser = parser;
    }

    /**
     * Creates the parser only when the first module import needs to parse a source, and keeps it
     * for every later import.
     */
    private Parser getParser()
    {
        if (parser == null) parser = new Parser();
        return parser;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * When true, a for or let binding may hold an updating expression and passes the updating flag
     * on to its declaration; when false, such a binding is recorded as SA0078.
     */
    public void setAllowUpdatingForLet(boolean allowUpdatingForLet)
    {
        this.allowUpdatingForLet = allowUpdatingForLet;
    }

    /**
     * Forwarded unchanged to the QName resolution pass.
     */
    public void setSaveNsContextRenameOnly(boolean saveNsContextRenameOnly)
    {
        resolveQNameVisitor.setSaveNsContextRenameOnly(saveNsContextRenameOnly);
    }

    /**
     * When false, analyze keeps every declared function and prolog variable even if nothing in the
     * main module reaches it.
     */
    public void setRemoveUnreferencedDeclarations(boolean removeUnreferencedDeclarations)
    {
        this.removeUnreferencedDeclarations = removeUnreferencedDeclarations;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Returns the caller's configuration or the shared fallback, so the result is never null.
     */
    private Configuration ensureConfiguration()
    {
        if (configuration == null) return TheConfiguration;
        return configuration;
    }

    //--------------------------------------------------------------------------
    //-- methods ---------------------------------------------------------------
    //--------------------------------------------------------------------------

    public void analyze(StaticContext staticContext, Expression expression)
        throws XQueryException
    {
        // Single-expression entry point that does not save namespace contexts.
        analyze(staticContext, expression, false);
    }

    /**
     * Analyzes one query and its imports, resolving imports through the static context's module
     * URI resolver. The steps run in a fixed order: static context defaults are checked, the
     * module tree is walked, deferred references and dependency checks are settled, and only then
     * is a recorded updating error thrown, so errors raised during finalization take precedence
     * over it.
     */
    public void analyze(StaticContext staticContext, Expression expression, boolean saveNsContext)
        throws XQueryException
    {
        assert staticContext != null;
        assert  expression   != null;

        this.staticContext = staticContext;
        this.saveNsContext = saveNsContext;

        try {
            verifyStaticContext();
            analyze(expression, (String)null);
            finalizeQueryAnalysis();

            // Updating errors are only recorded during the walk; the first one is thrown here,
            // before the updating flag is copied to the static context and before any declaration
            // is pruned.
            if (updateException != null) throw updateException;
            // Whether the whole query is updating comes from the analyzed root expression, whose
            // flag the visit methods have set by now.
            staticContext.setUpdating(expression.isUpdating());

            removeUnreferencedDeclarations();
        }
        finally {
            // Runs on success and on error alike, so the next analyze call starts from empty
            // per-run state.
            cleanUp();
        }
    }

    /**
     * Analyzes a query supplied together with pre-parsed library modules: element 0 is the query,
     * and elements 1 and on are LocationLibraryModule instances that visit(ModuleImport) matches
     * to import locations instead of resolving and parsing sources.
     */
    public void analyze(StaticContext staticContext, Expression[] expressionsToAnalyze, boolean saveNsContext)
        throws XQueryException
    {
        assert staticContext != null;
        assert expressionsToAnalyze != null && expressionsToAnalyze.length > 0;

        this.staticContext = staticContext;
        this.saveNsContext = saveNsContext;

        assert contextItem == null;
        // With a single element there is nothing pre-parsed to import from, so
        // expressionsToAnalyze stays null and any module import goes through the resolver path.
        if (expressionsToAnalyze.length > 1) this.expressionsToAnalyze = expressionsToAnalyze;

        try {
            analyze(expressionsToAnalyze[0], (String)null);
            finalizeQueryAnalysis();

            staticContext.setUpdating(expressionsToAnalyze[0].isUpdating());
        }
        finally {
            cleanUp();
        }
    }

    /**
     * Resets every per-run field, including the renaming name generator, so the next analyze call
     * starts fresh; the configuration, parser and option flags set by the caller are kept.
     */
    private void cleanUp()
    {
        // Generated variable names restart for the next run.
        getVarNameGenerator().restoreDefaults();
        staticContext      = null;
        contextItem        = null;
        expressionsToAnalyze = null;
        allGlobalVariables = EmptyMap;
        moduleImportStack  = null;
        moduleImportPrefixGenerator = null;
        dependencies       = null;
        forwardReferences  = null;
        allOptionDecls     = EmptyList;
        udfCallFromPrologVariable = false;
        mainModuleReferences = null;
        updateException    = null;
    }

    public Expression cloneAndMakeUniqueVariables(Expression expression,
                                                  VariableContext variableContext,
                                                  VarNameGenerator varNameGenerator)
        throws XQueryException
    {
        // Always throws, so the renaming cannot be started through this entry point;
        // analyze(Expression, String) calls super.makeUniqueVariables(Expression) instead.
        throw new UnsupportedOperationException();
    }

    public void makeUniqueVariables(Expression expression,
                                    VariableContext variableContext,
                                    VarNameGenerator varNameGenerator)
        throws XQueryException
    {
        // Always throws for the same reason as cloneAndMakeUniqueVariables.
        throw new UnsupportedOperationException();
    }

    /**
     * Validates the defaults the caller placed in the static context before any module is read:
     * the language type must be 2220, construction mode 2001 and any revalidation mode other than
     * 2202 are rejected, copy-namespaces must be both preserve and inherit, and the default
     * collation and every predeclared prefix binding must pass verifyCollation and
     * verifyNamespaceDeclaration.
     */
    private void verifyStaticContext()
        throws XQueryException
    {
        assert staticContext != null;

        StaticContext.ModuleProperties properties = staticContext.getModuleDefaults();

        int languageType = staticContext.getLanguageType();
        if (languageType != 2220) {
            throw createStaticAnalysisException("SA0055", Constants.getLanguageTypeAsString(languageType));
        }

        String baseURI = properties.getBaseURI();

        String defaultCollation = properties.getDefaultCollation();
        if (defaultCollation != null) {
            // No literal is passed, so a bad default collation is reported without a source
            // position and is not rewritten anywhere.
            verifyCollation(defaultCollation, baseURI, null, "err:XQST0038");
        }

        int constructionMode = properties.getConstructionMode();
        if (constructionMode == 2001) {
            throw createStaticAnalysisException("SA0011", ConstructionDecl.getModeAsString(constructionMode));
        }

        int revalidationMode = properties.getRevalidationMode();
        if (revalidationMode != 2202) {
            throw createStaticAnalysisException("SA0068", RevalidationDecl.getModeAsString(revalidationMode));
        }

        // Only the preserve and inherit copy namespaces modes are supported
        if (properties.isCopyNamespacesPreserveModeEnabled() && properties.isCopyNamespacesInheritModeEnabled()) {
            String defaultElementTypeNS = properties.getDefaultElementTypeNamespace();
            // The default element and function namespaces are checked with a null prefix, which
            // skips the checks of verifyNamespaceDeclaration that need a prefix, including the
            // empty-URI check.
            verifyNamespaceDeclaration(true, null, defaultElementTypeNS, null);
            String defaultFunctionNS = properties.getDefaultFunctionNamespace();
            verifyNamespaceDeclaration(false, null, defaultFunctionNS, null);
            Iterator namespacePrefixes =
                properties.getNamespacePrefixes(false, false, false);
            while (namespacePrefixes.hasNext()) {
                String prefix = (String)namespacePrefixes.next();
                String uri = properties.getNamespaceURI(prefix);
                // Each explicit prefix binding gets the full set of prefix and URI checks, with no
                // expression to give a position.
                verifyNamespaceDeclaration(true, prefix, uri, null);
            }
        }
        else {
            throw createStaticAnalysisException("SA0045");
        }
    }

    /**
     * Analyzes one module and returns its new ModuleStaticContext; it runs once for the query and
     * again, recursively from visit(ModuleImport), for each library module. The outer
     * AnalysisContext and its variable context are saved and reinstated at the end, so the
     * importing module continues with its own prolog flags, namespaces and variable scope.
     */
    private ModuleStaticContext analyze(Expression expression, String locationURI)
        throws XQueryException
    {
        assert expression != null;
        AnalysisContext outerAnalysisContext = analysisContext;

        String moduleURI = null;
        String modulePrefix = null;
        // Only a library module carries a module declaration; a main module keeps a null module
        // URI, which AnalysisContext.isMainModule relies on.
        if (expression.getExpressionKind() == Expression.LIBRARY_MODULE) {
            ModuleDecl moduleDecl = ((LibraryModule)expression).getModuleDecl();
            moduleURI = moduleDecl.getURI().getCharacters();
            modulePrefix = moduleDecl.getPrefix();
        }

        // Registers the module with the query-wide static context before its body is walked, so
        // the module is known while its own imports are being analyzed.
        ModuleStaticContext moduleStaticContext = staticContext.createAndAddModule(moduleURI, locationURI, modulePrefix);

        // Each module gets its own prolog flags, namespace context and variable scope, and the
        // renaming walk is pointed at that scope.
        analysisContext = new AnalysisContext(moduleStaticContext);
        setVariableContext(analysisContext.variables);

         // pass 1
        resolveQNameVisitor.resolveQNames(expression, saveNsContext);

         // pass 2 & 3
        super.makeUniqueVariables(expression);

        // Set by setDependantOnInitialContext during the renaming walk when a step, a context item
        // expression or a context-item function was found in initial-context position anywhere in
        // this module.
        if (analysisContext.dependingOnInitialContextItem) {
            new ReplaceInitialContextItemVisitor().substitute(expression);
        }

        finalizeModuleAnalysis();

        // Restored even for the outermost module, where it becomes null and setVariableContext
        // receives null.
        analysisContext = outerAnalysisContext;
        setVariableContext(analysisContext == null ? null : analysisContext.variables);

        return moduleStaticContext;
    }

    /**
     * Stores the module's resolved namespace bindings and gives each unprefixed module import a
     * generated prefix, so every imported module can be reached through some prefix in this
     * module's namespace context.
     */
    private void finalizeModuleAnalysis()
        throws XQueryException
    {
        ModuleStaticContext moduleStaticContext = analysisContext.moduleStaticContext;

        moduleStaticContext.setNamespaces(analysisContext.namespaces);

        // If this module imports other modules add generated prefixes for
        // module imports with no prefixes to this module's namespace context.
        if (moduleStaticContext.hasImportedModules()) {
            Iterator entries = moduleStaticContext.getImportedModuleEntries();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                String[] uriPrefixArray = (String[])entry.getValue();
                // Slot 0 of the entry's array holds the import's prefix; null means the import
                // declared none.
                if (uriPrefixArray[0] == null) {
                    if (moduleImportPrefixGenerator == null) {
                        moduleImportPrefixGenerator = new VarNameGenerator("ellefen");
                    }

                    // Draws names until one is not already in scope in this module, so a generated
                    // prefix never shadows a declared one.
                    do {
                        uriPrefixArray[0] = moduleImportPrefixGenerator.newVarName();
                    } while (analysisContext.moduleStaticContext.isInScopePrefix(uriPrefixArray[0]));

                    String namespaceURI = (String)entry.getKey();
                    moduleStaticContext.addNamespace(2, uriPrefixArray[0], namespaceURI);
                }
            }
        }
    }

    /**
     * Runs once after the whole module tree is walked, in three steps: settle queued forward
     * references now that every module is loaded, build each function's set of called functions
     * and mark the recursive ones, and, if a function body referred to a variable while references
     * were queued, search prolog variables for circular dependencies.
     */
    private void finalizeQueryAnalysis()
        throws XQueryException
    {
        if (forwardReferences != null) {
            Iterator iterator = forwardReferences.iterator();
            while (iterator.hasNext()) {
                // An entry that is itself a ModuleStaticContext starts a triple of imported
                // module, prefix and importer, consumed here with two extra next() calls; any
                // other entry is an expression paired with the module it appeared in.
                Object forwardReference = iterator.next();

                // Import of unprocessed module: resolve module later.
                if (forwardReference instanceof ModuleStaticContext) {
                    addImportedModule((String)iterator.next(),                        // prefix
                                      (ModuleStaticContext)iterator.next(),           // importer
                                      (ModuleStaticContext)forwardReference);         // imported
                    continue;
                }

                Expression expression = (Expression) forwardReference;
                ModuleStaticContext importer = (ModuleStaticContext) iterator.next(); assert expression != null && importer != null;

                switch (expression.getExpressionKind()) {
                    case Expression.FUNCTION_CALL: {
                        // With every module loaded, the call can now be bound against the
                        // importing module and the modules it imports.
                        verifyFunctionCall((FunctionCall)expression, importer);
                        break;
                    }

                    case Expression.VAR_NAME: {
                        VarName varName = (VarName)expression;
                        QName name = varName.getName();

                        // A variable is bound only if some module declared it and the referring
                        // module imports that declaring module, matched by module URI and location
                        // URI; otherwise it is reported as unknown at the reference's position.
                        VarDecl varDecl = (VarDecl)allGlobalVariables.get(name.getValueKey());
                        if (varDecl != null) {
                            ModuleStaticContext varDeclModule;
                            varDeclModule = staticContext.getModuleOfVariable(varDecl.getName());
                            assert varDeclModule != null;
                            if (importer.hasImportedModule(varDeclModule.getModuleURI(),
                                                           varDeclModule.getLocationURI())) {
                                varName.setVariableDeclaration(varDecl);
                                break;
                            }
                        }

                        {
                            XQueryException error = createUnknownVariableException(importer, varName);
                            throw error;
                        }
                    }

                    default: {
                        assert false;
                    }
                }
            }
        }

        // compute function dependencies and detect recursive functions
        if (dependencies != null) {
            // Each function's recorded list holds its ModuleStaticContext followed by the calls
            // and variable references in its body; only the calls are kept here, each bound
            // against the function's own module and reduced to the single FunctionDecl it resolves
            // to.
            Iterator entries = dependencies.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                Expression functionDecl = (Expression)entry.getKey();
                if (functionDecl.getExpressionKind() != Expression.FUNCTION_DECL) continue;

                FunctionDecl functionDecl2 = (FunctionDecl)functionDecl;
                List functionDependencies = (List)entry.getValue();
                Set functions = new HashSet();
                Iterator iterator = functionDependencies.iterator();
                ModuleStaticContext importer = (ModuleStaticContext)iterator.next(); assert importer == staticContext.getModuleOfFunction(functionDecl2.getName(), functionDecl2.nrOfParameters());
                while (iterator.hasNext()) {
                    Expression expression = (Expression)iterator.next();
                    // Variable references are skipped here; they matter only for the prolog
                    // variable cycle search further down.
                    if (expression.getExpressionKind() != Expression.FUNCTION_CALL) continue;

                    FunctionCall functioCall = (FunctionCall)expression;
                    verifyFunctionCall(functioCall, importer);

                    FunctionDecl[] functionDecls = functioCall.getFunctionDeclarations();
                    assert functionDecls != null && functionDecls.length == 1;
                    functions.add(functionDecls[0]);
                }
                // The set replaces any earlier dependency set, so searchFunctionDecl below sees
                // only direct callees.
                functionDecl2.setFunctionDependencies(functions);
            }

            // A function is recursive if it can reach itself through dependency sets; the visited
            // set is cleared before each new start so every search sees the whole graph.
            Set visitedFunctions = new HashSet();
            Iterator keys = dependencies.keySet().iterator();
            while (keys.hasNext()) {
                Expression key = (Expression)keys.next();
                if (key.getExpressionKind() != Expression.FUNCTION_DECL) continue;

                FunctionDecl functionDecl = (FunctionDecl)key;
                Iterator functions = functionDecl.getFunctionDependencies().iterator();
                while (functions.hasNext()) {
                    FunctionDecl other = (FunctionDecl)functions.next();
                    // Example: with f calling g and g calling f, searching from f enters g, whose
                    // dependencies contain f, so f is marked recursive and the loop stops; g is
                    // marked on its own turn.
                    if (searchFunctionDecl(functionDecl, other, visitedFunctions)) {
                        functionDecl.setRecursive(true);
                        break;
                    }
                    visitedFunctions.clear();
                }
                visitedFunctions.clear();
            }
        }

        // search circular dependency involves references to global variables
        if (udfCallFromPrologVariable) {
            // The stack holds the current path of references from the starting variable, used to
            // build the cycle message; it is empty again after each declaration when no cycle is
            // found.
            UnsynchronizedStack stack = new UnsynchronizedStack();
            Iterator iterator = staticContext.getPrologVariables();
            while (iterator.hasNext()) {
                VarDecl varDecl = (VarDecl)iterator.next();
                // A null expression starts the search at the declaration itself.
                searchCircularDependency(varDecl, null, stack);
                assert stack.size() == 0;
            }
        }
    }

    /**
     * Depth-first search from a prolog variable through the recorded dependencies of functions and
     * variables; it throws SA0065 listing the path when it reaches the starting declaration again,
     * and returns quietly for cycles that do not pass through it. Example: for $a := f() with f()
     * returning $a, the path is the call f() then $a, so the message lists the call under SA0066
     * followed by the reference under SA0067.
     */
    private void searchCircularDependency(VarDecl varDecl, Expression expression, UnsynchronizedStack visitedExpression)
        throws XQueryException
    {
        assert  varDecl != null;
        assert visitedExpression != null;

        Expression expression2 = null;
        if (expression == null) {
            expression2 = varDecl;
        }
        else {
            // check if cycle on expressions that does not involve the variable declaration
            Iterator iterator = visitedExpression.iterator();
            // A reference already on the path closes a cycle that does not involve varDecl;
            // stopping here keeps the search finite.
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object == expression) {
                    return;
                }
            }

            switch (expression.getExpressionKind()) {
                case Expression.FUNCTION_CALL: {
                    FunctionCall functionCall = (FunctionCall)expression;
                    // A reference is followed to the declaration it is bound to; calls in prolog
                    // initializers and function bodies have been bound to exactly one declaration
                    // by now.
                    expression2 = functionCall.getFunctionDeclarations()[0];
                    break;
                }

                case Expression.VAR_NAME: {
                    VarName varName = (VarName)expression;
                    expression2 = varName.getVariableDeclaration();
                    break;
                }

                default: {
                    assert false;
                }
            }

            // Reaching the starting declaration means there is a cycle through it.
            if (expression2 == varDecl) {
                // check till the initial expression to build the circular dependency message
                StringBuffer circularDependencyList = new StringBuffer();
                visitedExpression.push(expression);
                // Pops the path back down to its bottom entry, the null pushed for the starting
                // declaration, so each popped reference yields one part of the message.
                while (visitedExpression.size() > 1) {
                    Expression expression3 = (Expression)visitedExpression.pop();
                    Object[] args = null;
                    switch (expression3.getExpressionKind()) {
                        case Expression.FUNCTION_CALL: {
                            FunctionCall functionCall = (FunctionCall)expression3;
                            FunctionDecl functionDecl = functionCall.getFunctionDeclarations()[0];
                            args = new Object[]{functionDecl.getName(),
                                                XQXMLMessage.getPositionMessage(functionCall, getModuleStaticContext(functionCall, staticContext))};
                            break;
                        }

                        case Expression.VAR_NAME: {
                            VarName varName = (VarName)expression3;
                            VarDecl varDecl2 = varName.getVariableDeclaration();
                            args = new Object[]{"$" + varDecl2.getOriginalName().toString(),
                                                XQXMLMessage.getPositionMessage(varName, getModuleStaticContext(varName, staticContext))};
                            break;
                        }

                        default: {
                            assert false;
                            break;
                        }
                    }
                    assert args != null;
                    String key = null;
                    // The last reference popped is the first one after the declaration and uses
                    // SA0066; every later reference uses SA0067.
                    if (visitedExpression.size() == 1) {
                        // note: the position argument of the error is at this case the initial expression
                        key = "SA0066";
                    }
                    else {
                        key = "SA0067";
                    }
                    String errorMessage = XQXMLMessage.Messages.getMessageWithoutPrefix(key, args);
                    // Inserting at the front restores path order, from the declaration outward.
                    circularDependencyList.insert(0, errorMessage);
                }

                throw createStaticAnalysisException("SA0065",
                                                    varDecl,
                                                    new Object[]{"$" + varDecl.getOriginalName().toString(),
                                                                 circularDependencyList.toString()},
                                                    staticContext.getModuleOfVariable(varDecl.getName()));
            }
        }

        assert expression2 != null;
        // A declaration with no recorded references, such as one with a literal initializer or a
        // function that calls nothing, ends this branch.
        List rootDependencies = (List)dependencies.get(expression2);
        if (rootDependencies == null) return; // no recorded dependencies

        // Pushing before the recursion and popping after it keeps the stack equal to the current
        // path.
        visitedExpression.push(expression);

        Iterator dependencyExpressions = rootDependencies.iterator();
        dependencyExpressions.next(); // skip ModuleStaticContext
        while (dependencyExpressions.hasNext()) {
            Expression visitExpression = (Expression)dependencyExpressions.next();
            searchCircularDependency(varDecl, visitExpression, visitedExpression);
        }

        visitedExpression.pop(); // backtrack
    }

    /**
     * Drops every user function and every non-external prolog variable, in every module, that
     * cannot be reached from a call or variable reference in the main module. Reachability follows
     * the dependencies map transitively: if the main query calls f and f calls g, both stay while
     * an unused h is removed. With no recorded main-module references, every such declaration is
     * removed.
     */
    private void removeUnreferencedDeclarations()
        throws XQueryException
    {
        if (!removeUnreferencedDeclarations) return;

        Set referencedDeclarations = null;
        if (mainModuleReferences == null) {
            referencedDeclarations = EmptySet;
        }
        else {
            // Compute referenced declarations.
            referencedDeclarations = new HashSet();
            ExpressionIterator iterator = mainModuleReferences.iterator();
            while (iterator.hasNext()) {
                Expression expression = iterator.next();
                addDeclarationAndReferencesAsReferencedDeclaration(expression, referencedDeclarations);
            }
        }
        assert referencedDeclarations != null;

        Iterator moduleIterator = staticContext.getModules();
        while (moduleIterator.hasNext()) {
            ModuleStaticContext moduleStaticContext = (ModuleStaticContext)moduleIterator.next();

            // Remove unreferenced UDF declarations.
            Iterator udfIterator = null;
            // Each function is checked against the set by object identity of its declaration.
            udfIterator = moduleStaticContext.getUserDefinedFunctions(true);
            while (udfIterator.hasNext()) {
                FunctionDecl functionDecl = (FunctionDecl)udfIterator.next();
                if (!referencedDeclarations.contains(functionDecl)) {
                    QName functionName = functionDecl.getName();
                    moduleStaticContext.removeUserDefinedFunction(functionName, functionDecl.nrOfParameters());
                }
            }

            // Optimization: Avoid allocating set if no global variables exist.
            Iterator variableIterator = moduleStaticContext.getPrologVariables();
            // The variables are copied into a set first, so removal runs over that copy rather
            // than over the module's live iterator.
            Set variableDecls = !variableIterator.hasNext() ? EmptySet : new HashSet();
            while (variableIterator.hasNext()) {
                variableDecls.add(variableIterator.next());
            }

            // Remove unreferenced global variable declarations.
            Iterator variableDeclIterator = variableDecls.iterator();
            while (variableDeclIterator.hasNext()) {
                VarDecl varDecl = (VarDecl)variableDeclIterator.next();
                // External variables are always kept, whether referenced or not.
                if (!varDecl.isExternal() && !referencedDeclarations.contains(varDecl)) {
                    QName varName = varDecl.getName();
                    moduleStaticContext.removeVariable(varName);
                }
            }
        }
    }

    /**
     * Adds the given expression, the declaration associated with the expression,
     * and all Expressions that the declaration references as a referenced declaration.
     */
    private void addDeclarationAndReferencesAsReferencedDeclaration(Expression expression, Set set)
    {
        assert expression != null;
        assert set != null;

        Expression declaration = null;

        int type = expression.getExpressionKind();
        // Kind 32 is handled as a FunctionCall and kind 71 as a VarName, the two kinds that
        // visit(FunctionCall), visit(VarName) and createContextItemReference put into
        // mainModuleReferences and the dependency lists.
        if (type == 32) {
            FunctionCall functionCall = (FunctionCall) expression;
            assert functionCall.getFunctionDeclarations().length == 1;
            declaration = functionCall.getFunctionDeclarations()[0];
        }
        else if (type == 71) {
            VarName varName = (VarName) expression;
            declaration = varName.getVariableDeclaration();
        }
        else {
            assert false:"Unsupported expression kind "+type+"("+expression.getExpressionDescription()+")";
        }
        assert declaration != null;

        // The set doubles as the visited marker, so mutual recursion between declarations ends
        // here.
        if (set.contains(declaration)) return;

        set.add(declaration);

        if (dependencies == null) return;

        List expressions = (List)dependencies.get(declaration);
        if (expressions != null) {
            int size = expressions.size();
            assert expressions.get(0) instanceof ModuleStaticContext;
            // Starts at 1 because element 0 of every dependency list is the declaring
            // ModuleStaticContext.
            for(int i = 1; i < size; i++) {
                addDeclarationAndReferencesAsReferencedDeclaration((Expression)expressions.get(i), set);
            }
        }
    }

    /**
     * Finds an expression's module by walking up its parents to the enclosing function declaration
     * or prolog variable declaration; local variable declarations are passed over. Returns null
     * for an expression outside both, such as one in a main query body.
     */
    private static ModuleStaticContext getModuleStaticContext(Expression expression, StaticContext context)
    {
        Expression parent = expression;
        while (parent != null) {
            switch (parent.getExpressionKind()) {
                case Expression.FUNCTION_DECL: {
                    FunctionDecl functionDecl = (FunctionDecl)parent;
                    return context.getModuleOfFunction(functionDecl.getName(), functionDecl.nrOfParameters());
                }

                case Expression.VAR_DECL: {
                    VarDecl varDecl = (VarDecl)parent;
                    if (varDecl.isProlog()) return context.getModuleOfVariable(varDecl.getName());
                    break;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    //--------------------------------------------------------------------------
    //-- StaticVisitor methods -------------------------------------------------
    //--------------------------------------------------------------------------

    public void visit(Prolog prolog)
        throws XQueryException
    {
        // Visits prolog declarations in a fixed order: module imports (kind 41) are held back and
        // processed just before the first declaration of kind 33 or 70, or after all declarations
        // if none follows; the first default collation declaration is held back and visited last;
        // every other declaration is visited in place.
        prePostFunction.fPre(prolog);

        if (prolog.hasDeclarations()) {
            // Give declarations an order: any defined order is good enough.
            List moduleImports = null;
            DefaultCollationDecl firstDefaultCollation = null;

            ExpressionIterator iterator = prolog.getDeclarations().iterator();
            while (iterator.hasNext()) {
                Expression declaration = iterator.next();

                int expressionKind = declaration.getExpressionKind();
                switch (expressionKind) {
                    case 41: {
                        // Kind 41 declarations are collected here and cast to ModuleImport in
                        // processModuleImports.
                        if (moduleImports == null) moduleImports = new ArrayList();
                        moduleImports.add(declaration);
                        break;
                    }

                    case 21: {
                        if (firstDefaultCollation == null) {
                            firstDefaultCollation = (DefaultCollationDecl)declaration;
                        }
                        else {
                            // Note: Duplicate DefaultCollationDecl definitions are handled when analyzing DefaultCollationDecl
                            analysisContext.defaultCollationDeclared = true;
                            // Because the flag was set just before, this visit throws SA0009 at
                            // the second default collation declaration.
                            declaration.accept(this);
                        }
                        break;
                    }

                    case 33:
                    case 70: {
                        // Pending imports are processed before the first declaration of kind 33 or
                        // 70, so what that declaration refers to in imported modules is already
                        // loaded; processModuleImports returns null, which clears the pending list
                        // so imports run once.
                        if (moduleImports != null) {
                            moduleImports = processModuleImports(moduleImports);
                        }

                        declaration.accept(this);

                        if (expressionKind == 33) {
                            // prevent visiting function more than once
                            iterator.remove();
                        }
                        break;
                    }

                    default: {
                        declaration.accept(this);
                    }
                }
            }

            // Any duplicate has already thrown, so this visits the single default collation
            // declaration after all others.
            if (firstDefaultCollation != null) visit(firstDefaultCollation);

            // Imports not yet processed, because no declaration of kind 33 or 70 followed them,
            // run after all other declarations.
            if (moduleImports != null) processModuleImports(moduleImports);
        }

        prePostFunction.fPost(prolog);
    }

    /**
     * Visits the collected imports in declaration order and returns null, which the caller stores
     * to mark them processed.
     */
    private List processModuleImports(List v)
        throws XQueryException
    {
        assert v != null;

        int moduleImportCount = v.size();
        for (int i = 0; i < moduleImportCount; i++) {
            ModuleImport moduleImport = (ModuleImport)v.get(i);
            visit(moduleImport);
        }

        return null;
    }

    /**
     * Checks and classifies a call before its arguments are walked. Built-in calls are bound at
     * once, may have a literal collation argument checked, and may set static-context feature
     * flags or become updating. User calls are recorded as dependencies of the enclosing function
     * or prolog variable, bound now only in the main query body and otherwise queued or left to
     * finalization, and take their updating flag from the declaration. After the arguments are
     * walked, an updating argument is an error.
     */
    public void visit(FunctionCall functionCall)
        throws XQueryException
    {
        int builtInFunction = functionCall.getBuiltInFunction();
        if (builtInFunction != -1) {     // Built-in functions
            // Built-in functions need no other module, so they are bound immediately against the
            // built-in table.
            verifyFunctionCall(functionCall, analysisContext.moduleStaticContext);

            int collationArgument = functionCall.getCollationArgument();
            if (collationArgument != -1) { // Function takes a Collation URI argument
                Expression argument = functionCall.getArguments().get(collationArgument);
                // Only a string literal can be checked statically; any other collation argument is
                // not checked here.
                if (argument.getExpressionKind() == Expression.LITERAL && ((Literal)argument).isString()) {
                    verifyCollation((Literal)argument, "err:FOCH0002");
                }
            }

            boolean updating = false;
            boolean checkStringLiteralArguments = false;
            // Each case below, keyed by built-in function number, only sets a static-context
            // feature flag, marks the call updating, or asks for the string-literal argument check
            // after the switch.
            switch (builtInFunction) {
                case 50011:
                case 50012:
                case 50013:
                case 50014:
                case 50015:
                case 50016:
                case 50017: {
                    staticContext.setHttp(true);
                    break;
                }

                case 50028: {
                    updating = true;
                    break;
                }

                case 50029: {
                    // first argument must be a string literal
                    Expression e = functionCall.getArguments().get(0);
                    if (!(e instanceof Literal) || ((Literal)e).getType() != Literal.STRING) {
                        // The first argument is reported as argument "1" with the function's name.
                        throw createStaticAnalysisException("SA0079", e, new Object [] {"1", functionCall.getName()});
                    }
                    checkStringLiteralArguments = true;
                    updating = true;
                    break;
                }

                case 50030: {
                    checkStringLiteralArguments = true;
                    updating = true;
                    break;
                }

                case 50108: {
                    staticContext.setDocumentUriCall(true);
                    break;
                }

                case 50121: {
                    staticContext.setFnId(true);
                    break;
                }

                case 50122: {
                    staticContext.setFnIdRef(true);
                    break;
                }

                case 50128: {
                    staticContext.setFnLang(true);
                    break;
                }

                case 50155: {
                    staticContext.setFnPut(true);
                    // fn:put is an updating function (declared so in BuiltInFunctions.xq)
                    updating = true;
                    break;
                }

                case 50161: {
                    staticContext.setFnRoot(true);
                    break;
                }

                default: {
                    break;
                }
            }

            if (checkStringLiteralArguments) {
                // every second argument, starting with the second one, must be a string literal
                ExpressionList arguments = functionCall.getArguments();
                // Example: with five arguments the loop checks indexes 1 and 3, reported as
                // arguments 2 and 4; the bound stops one short of the end, so the last argument is
                // never checked.
                for (int i = 1; i < arguments.size() - 1; i += 2) {
                    Expression e = arguments.get(i);
                    if (!(e instanceof Literal) || ((Literal)e).getType() != Literal.STRING) {
                        throw createStaticAnalysisException("SA0079", e, new Object [] {Integer.toString(i+1), functionCall.getName()});
                    }
                }
            }

            // Only sets the flag to true; a built-in outside the updating cases keeps whatever
            // flag it had.
            if (updating) functionCall.setUpdating(true);
        }
        else {
            // Inside a function body or prolog initializer, the call joins that declaration's
            // dependency list, created on first use with the module context as element 0.
            if (analysisContext.currentFunctionDecl != null || analysisContext.currentPrologVarDecl != null) {
                if (analysisContext.currentDependencies == null) {
                    analysisContext.currentDependencies = new ArrayList();
                    analysisContext.currentDependencies.add(analysisContext.moduleStaticContext);
                }
                analysisContext.currentDependencies.add(functionCall);
            }

            // Calls inside a function body are neither bound nor queued here;
            // finalizeQueryAnalysis binds them from the function's dependency list.
            if (analysisContext.currentFunctionDecl == null) { // prolog var decl or main query
                // Resolve forward function references within global declarations,
                // including nested (imported) modules using this module.
                if (analysisContext.currentPrologVarDecl == null && analysisContext.moduleURI == null) {
                    // In the main module's query body, outside every declaration, the call is
                    // bound at once; in a prolog initializer or a library module it is queued with
                    // its module, because the callee may be declared later or in a module still
                    // being loaded.
                    verifyFunctionCall(functionCall, analysisContext.moduleStaticContext);
                }
                else {
                    if (forwardReferences == null) forwardReferences = new ArrayList();
                    forwardReferences.add(functionCall);
                    forwardReferences.add(analysisContext.moduleStaticContext);
                }
            }

            QName funcName = functionCall.getName();
            int arity = functionCall.hasArguments() ? functionCall.getArguments().size() : 0;

            // Looks the declaration up only to copy its updating flag; if none is found the flag
            // is left as it is.
            FunctionDecl[] functionDecls = staticContext.getFunction(funcName, arity);
            if (functionDecls != null && functionDecls.length != 0) {
                functionCall.setUpdating(functionDecls[0].isUpdatingFunction());
            }

            // Remember functionCall to removing models that are not required.
            if (removeUnreferencedDeclarations && analysisContext.isMainModule()) {
                if (mainModuleReferences == null) mainModuleReferences = new DefaultExpressionList();
                mainModuleReferences.add(functionCall);
            }
        }

        // Input functions are registered on the static context for every call, built-in or not.
        if (functionCall.isInputFunction()) staticContext.addInputFunction(functionCall);
        // A context-item function is marked like a "." use and later receives an explicit argument
        // in ReplaceInitialContextItemVisitor.
        if (functionCall.isContextItemFunction()) setDependantOnInitialContext(functionCall);

        // The superclass walks the arguments, which sets their updating flags for the check below.
        super.visit(functionCall);

        if (functionCall.hasArguments()) {
            // check that there is no updating elements in the arguments
            ExpressionIterator iterator = functionCall.getArguments().iterator();
            while (iterator.hasNext()) {
                Expression expression = iterator.next(); // expression cannot be null
                if (expression.isUpdating()) {
                    String key = "SA0074";
                    String errorMessage = XQXMLMessage.Messages.getMessageWithoutPrefix("E0100");
                    // Recorded rather than thrown, so the walk continues; only the first updating
                    // error survives.
                    setInvalidUpdating(createStaticAnalysisException(key, expression, errorMessage));
                }
            }
        }
    }

    /**
     * Checks a function declaration's updating rules, defaults its result type, and records its
     * dependencies. currentFunctionDecl stays set while the body is walked, so calls, variable
     * references and initial-context uses inside know they belong to this function.
     */
    public void visit(FunctionDecl functionDecl)
        throws XQueryException
    {
        QName functionName = functionDecl.getName();

        assert analysisContext.currentFunctionDecl == null;
        assert analysisContext.currentDependencies == null;
        analysisContext.currentFunctionDecl = functionDecl;

        if (functionDecl.isUpdatingFunction()) {
            SequenceType resultType = functionDecl.getResultType();
            // An updating function may declare only an empty result type.
            if (resultType != null && !resultType.isEmpty()) {
                setInvalidUpdating(createStaticAnalysisException("SA0069", resultType));
            }
        }

        // Default the return types of functions
        if (!functionDecl.hasResultType()) {
            if (functionDecl.isUpdatingFunction()) {
                // An updating function defaults to the empty sequence type, any other function to
                // item()*.
                functionDecl.setResultType(new SequenceType(SequenceType.ZERO));
            }
            else {
                functionDecl.setResultType(createDefaultParameterResultType());
            }
        }

        // Native functions require the static context to allow Java functions.
        if (functionDecl.isNative() && !staticContext.isAllowJavaFunctions()) {
            throw createStaticAnalysisException("SA0044", functionName, functionName);
        }

        // The expression's updating flag mirrors the declaration, so calls and enclosing checks
        // see it.
        functionDecl.setUpdating(functionDecl.isUpdatingFunction());

        super.visit(functionDecl);

        // Duplicate parameter names are checked after the walk, using each parameter's original
        // name, because the renaming walk has given every parameter a distinct new name.
        if (functionDecl.hasParameters()) {
            ExpressionList expressionList = functionDecl.getParameters();
            List valueKeys = new ArrayList(expressionList.size());
            ExpressionIterator iterator = expressionList.iterator();
            while (iterator.hasNext()) {
                Param param = (Param)iterator.next();
                VarName varName = param.getName();
                VarDecl varDecl = varName.getVariableDeclaration();
                QName originalQName = varDecl.getOriginalName();
                // Value keys compare the resolved names, so $p:x and $q:x bound to the same URI
                // are duplicates.
                if (valueKeys.contains(originalQName.getValueKey())) {
                    throw createStaticAnalysisException("SA0017", originalQName, originalQName);
                }
                valueKeys.add(originalQName.getValueKey());
            }
        }

        analysisContext.currentFunctionDecl = null;
        // The dependency list moves into the query-wide map under this declaration and is cleared
        // for the next declaration.
        if (analysisContext.currentDependencies != null) {
            if (dependencies == null) dependencies = new HashMap();
            dependencies.put(functionDecl, analysisContext.currentDependencies);
            analysisContext.currentDependencies = null;
        }

        if (functionDecl.isUpdatingFunction() && functionDecl.isExternal()) {
            setInvalidUpdating(createStaticAnalysisException("SA0071", functionDecl));
        }

        //set the updating property for the function
        boolean declaredUpdating = functionDecl.isUpdatingFunction();
        Expression body = functionDecl.getBody();
        if (body != null) {
            //functions containing updating expressions must be declared updating
            if (!declaredUpdating && body.isUpdating()) {
                // The first updating call in the body gives a more precise error position; without
                // one the declaration itself is used.
                Expression e = getFirstUpdatingFunction(body);
                setInvalidUpdating(createStaticAnalysisException("SA0072",
                                                                  (e != null)? e : functionDecl,
                                                                  functionDecl.getName()));
            }

            //the body of an updating function must be updating or vacuous
            if (declaredUpdating && !isUpdatingOrVacuous(body)) {
                setInvalidUpdating(createStaticAnalysisException("SA0070",
                                                                  functionDecl.getBody()));
            }
        }
    }

    public void visit(OrderingModeDecl orderingModeDecl)
        throws XQueryException
    {
        // At most one ordering mode declaration per module; the flag is per AnalysisContext, so
        // each module may declare its own.
        if (analysisContext.orderingModeDeclared) {
            throw createStaticAnalysisException("SA0042", orderingModeDecl);
        }

        analysisContext.orderingModeDeclared = true;
        analysisContext.moduleStaticContext.setOrderingMode(orderingModeDecl.getMode());

        super.visit(orderingModeDecl);
    }

    public void visit(OrderSpec orderSpec)
        throws XQueryException
    {
        // A spec without its own empty order (-1) takes the module default, when one was declared.
        int defaultEmptyOrder = analysisContext.moduleStaticContext.getDefaultEmptyOrder();
        if (defaultEmptyOrder != -1 && orderSpec.getEmptyOrder() == -1) {
            orderSpec.setEmptyOrder(defaultEmptyOrder);
        }

        if (orderSpec.hasCollation()) {
            // A literal collation in an order spec is checked with error code XQST0076 and may be
            // rewritten to an absolute URI.
            verifyCollation(orderSpec.getCollation(), "err:XQST0076");
        }

        super.visit(orderSpec);

        // An updating sort key is SA0075, checked after the key has been walked.
        if (orderSpec.getExpression().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0075",
                                                              orderSpec,
                                                              XQXMLMessage.Messages.getMessageWithoutPrefix("E0102")));
        }
    }

    public void visit(Param parameter)
        throws XQueryException
    {
        super.visit(parameter);

        // A parameter without a declared type gets item()*; the new type node is visited so it is
        // handled like a parsed one.
        if (!parameter.hasTypeDeclaration()) {
            SequenceType typeDeclaration = createDefaultParameterResultType();
            parameter.setTypeDeclaration(typeDeclaration);
            typeDeclaration.accept(this);
        }
    }

    private boolean equalsURI(String uri1, String uri2)
    {
        return StringUtility.equals(uri1, uri2);
    }

    /**
     * Checks a variable declaration of any kind around the walk of its initializer. Prolog
     * variables are checked for duplicates across modules and for the library namespace rule, and
     * one with the context-item name becomes contextItem. Its references are recorded as
     * dependencies, its updating flag is checked by kind, and a typed declaration is registered
     * for location mapping.
     */
    public void visit(VarDecl varDecl)
        throws XQueryException
    {
        QName qName = varDecl.getName();

        if (varDecl.isFor() && varDecl.hasPositionalVar()) {
            QName name1 = varDecl.getName();
            QName name2 = varDecl.getPositionalVar().getName();
            // Compared without prefixes, so $p:x and $q:x bound to the same URI clash.
            if (name1.equalsIgnorePrefix(name2)) {
                throw createStaticAnalysisException("SA0036", varDecl.getPositionalVar(), new String[] { name2.toString() });
            }
        }
        else if (varDecl.isProlog()) {
            ModuleStaticContext moduleStaticContext = analysisContext.moduleStaticContext;

            // Looks first in this module's variable scope.
            VarDecl prevDecl = analysisContext.variables.getVariable(qName);
            if (prevDecl == null) {
                // Then among every module's prolog variables by original name; if found there, the
                // loop below only picks the imported module that declares it, so the error can
                // point to that module's position.
                prevDecl = (VarDecl)allGlobalVariables.get(qName.getValueKey());
                if (prevDecl != null) {
                    Iterator iterator = analysisContext.moduleStaticContext.getImportedModules();
                    importedModules: while (iterator.hasNext()) {
                        ModuleStaticContext importedModule = (ModuleStaticContext)iterator.next();
                        Iterator importedModuleVariables = importedModule.getVariables();
                        while (importedModuleVariables.hasNext()) {
                            VarDecl importedModuleVarDecl = (VarDecl)importedModuleVariables.next();
                            if (qName.equalsIgnorePrefix(importedModuleVarDecl.getOriginalName())) {
                                moduleStaticContext = importedModule;
                                break importedModules;
                            }
                        }
                    }
                }
            }

            if (prevDecl != null) {
                throw createStaticAnalysisException("SA0006", varDecl, new String[] { qName.toString(),
                                                    XQXMLMessage.getPositionMessage(prevDecl, moduleStaticContext) });
            }

            // A library module's prolog variables must be in its target namespace; the check is
            // skipped when the query came with pre-parsed modules.
            if (expressionsToAnalyze == null && analysisContext.moduleURI != null &&
                !equalsURI(analysisContext.moduleURI, qName.getNamespaceURI())) {
                throw createStaticAnalysisException("SA0057", varDecl);
            }

            // Either external form marks the query as having an external variable.
            if (varDecl.isExternal(true) || varDecl.isExternal(false)) {
                staticContext.setExternalVariable(true);
            }

            // The prefix must be ignored in this comparison
            if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qName)) {
                contextItem = varDecl;
            }
        }

        if (varDecl.isProlog()) {
            assert analysisContext.currentPrologVarDecl == null;
            assert analysisContext.currentDependencies == null;
            // Marks the prolog variable as current so references in its initializer are recorded
            // as its dependencies.
            analysisContext.currentPrologVarDecl = varDecl;
        }

        // removing old dependencies
        varDecl.clearReferences();

        // order is important
        // when substituting expression before positional var the expression
        // might contain positional var which is yet not substituted
        VarDecl positionVar = varDecl.getPositionalVar();
        varDecl.setPositionalVar(null);

        super.visit(varDecl);

        if (positionVar != null) {
            varDecl.setPositionalVar(positionVar);
            // The positional variable is walked only after the main binding.
            positionVar.accept(this);
        }


        if (varDecl.isProlog()) {
            assert analysisContext.currentPrologVarDecl != null;
            analysisContext.currentPrologVarDecl = null;

            // The dependency list moves into the query-wide map under this declaration and is
            // cleared for the next prolog variable.
            if (analysisContext.currentDependencies != null) {
                if (dependencies == null) dependencies = new HashMap();
                dependencies.put(varDecl, analysisContext.currentDependencies);
                analysisContext.currentDependencies = null;
            }
        }

        // Updating checks by kind: prolog initializers and transform bindings may never be
        // updating (SA0081); for and let bindings may be only under allowUpdatingForLet, which
        // then copies the flag to the declaration.
        switch (varDecl.getType()) {
            case VarDecl.PROLOG: {
                Expression expression = varDecl.getExpression();
                if (expression != null && expression.isUpdating()) {
                    setInvalidUpdating(createStaticAnalysisException("SA0081", expression));
                }
                break;
            }

            case VarDecl.FOR:
            case VarDecl.LET: {
                Expression expression = varDecl.getExpression();
                if (!allowUpdatingForLet) {
                    if (expression.isUpdating()) {
                        setInvalidUpdating(createStaticAnalysisException("SA0078", expression));
                    }
                }
                else {
                    varDecl.setUpdating(expression.isUpdating());
                }
                break;
            }

            case VarDecl.TRANSFORM: {
                Expression expression = varDecl.getExpression();
                if (expression.isUpdating()) {
                    setInvalidUpdating(createStaticAnalysisException("SA0081", expression));
                }
                break;
            }
        }

        // Typed declarations are registered under their renamed local part with their original
        // name, so messages about the variable can use the name the query wrote.
        if (varDecl.hasTypeDeclaration()) {
            String varName = varDecl.getOriginalName().toString();
            MappedExpressionLocation mappedLocation = new MappedExpressionLocation(varDecl,
                                                                                   analysisContext.locationURI,
                                                                                   MappedExpressionLocation.VARIABLE,
                                                                                   varName,
                                                                                   -1);
            staticContext.addExpressionLocationMapping(varDecl.getName().getLocalPart(), mappedLocation);
        }
    }

    public void visit(VarName varName)
        throws XQueryException
    {
        // The superclass binds the reference, or reports it through unknownVariable when no
        // declaration is visible.
        super.visit(varName);

        assert varName.getVariableDeclaration() != null ||
               forwardReferences != null && forwardReferences.contains(varName);
        // Set when any variable is referenced inside a function while forward references are
        // queued; it switches on the circular dependency search in finalizeQueryAnalysis.
        if (analysisContext.currentFunctionDecl != null && forwardReferences != null) {
            udfCallFromPrologVariable = true;
        }

        // Recorded as a dependency when the reference is still unbound or points at a prolog
        // variable and appears in a function body or prolog initializer; references to local
        // variables are not recorded.
        if ((varName.getVariableDeclaration() == null ||
             varName.getVariableDeclaration().isProlog()) &&
            (analysisContext.currentFunctionDecl != null ||
             analysisContext.currentPrologVarDecl != null)) {
            if (analysisContext.currentDependencies == null) {
                analysisContext.currentDependencies = new ArrayList();
                analysisContext.currentDependencies.add(analysisContext.moduleStaticContext);
            }
            analysisContext.currentDependencies.add(varName);
        }

        VarDecl varDecl = varName.getVariableDeclaration();
        if (varDecl != null) {
            // The reference inherits the updating flag of its declaration.
            varName.setUpdating(varDecl.isUpdating());
        }

        // Remember variableName to removing models that are not required.
        if (removeUnreferencedDeclarations && analysisContext.isMainModule()) {
            if (mainModuleReferences == null) mainModuleReferences = new DefaultExpressionList();
            mainModuleReferences.add(varName);
        }
    }

    public void visit(WindowClause windowClause)
        throws XQueryException
    {
        // SA0084
        if (windowClause.hasStartItem() && windowClause.hasStartItemPosition()) {
            QName name1 = windowClause.getStartItem().getName();
            QName name2 = windowClause.getStartItemPosition().getName();
            if (name1.equalsIgnorePrefix(name2)) {
                throw createStaticAnalysisException("SA0084", windowClause.getStartItemPosition(), new String[] { name1.toString() });
            }
        }

        if (windowClause.hasEndItem() && windowClause.hasEndItemPosition()) {
            QName name1 = windowClause.getEndItem().getName();
            QName name2 = windowClause.getEndItemPosition().getName();
            if (name1.equalsIgnorePrefix(name2)) {
                throw createStaticAnalysisException("SA0084", windowClause.getEndItemPosition(), new String[] { name1.toString() });
            }
        }

        // SA0085
        QName[] varNames = new QName[9];
        // Nine slots cover the window variable plus the eight optional start and end variables, so
        // the array cannot overflow.
        int count = 0;
        count = checkUniqueWindowVariableName(varNames, count, windowClause);
        if (windowClause.hasStartItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getStartItem());
        if (windowClause.hasStartItemPosition()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getStartItemPosition());
        if (windowClause.hasStartPreviousItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getStartPreviousItem());
        if (windowClause.hasStartNextItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getStartNextItem());
        if (windowClause.hasEndItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getEndItem());
        if (windowClause.hasEndItemPosition()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getEndItemPosition());
        if (windowClause.hasEndPreviousItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getEndPreviousItem());
        if (windowClause.hasEndNextItem()) count = checkUniqueWindowVariableName(varNames, count, windowClause.getEndNextItem());

        super.visit(windowClause);
    }

    /**
     * Adds varDecl's name after checking it against the first count names, ignoring prefixes; a
     * match is SA0085 at varDecl. Returns the new count.
     */
    private int checkUniqueWindowVariableName(QName[] varNames, int count, VarDecl varDecl)
        throws XQueryException
    {
        QName qName = varDecl.getName();
        for (int i = 0; i < count; i++) {
            if (varNames[i].equalsIgnorePrefix(qName)) {
                throw createStaticAnalysisException("SA0085", varDecl, new String[] { qName.toString() });
            }
        }
        varNames[count++] = qName;
        return count;
    }

    public void visit(BoundarySpaceDecl boundarySpaceDecl)
        throws XQueryException
    {
        // At most one boundary-space declaration per module; the policy is stored on the module.
        if (analysisContext.boundarySpaceDeclared) {
            throw createStaticAnalysisException("SA0028", boundarySpaceDecl);
        }
        analysisContext.boundarySpaceDeclared = true;

        analysisContext.moduleStaticContext.setBoundarySpacePolicy(boundarySpaceDecl.getPolicy());

        super.visit(boundarySpaceDecl);
    }

    public void visit(DefaultCollationDecl defaultCollationDecl)
        throws XQueryException
    {
        // At most one default collation declaration per module; the collation is verified with
        // XQST0038 before it is stored.
        if (analysisContext.defaultCollationDeclared) {
            throw createStaticAnalysisException("SA0009", defaultCollationDecl);
        }
        analysisContext.defaultCollationDeclared = true;

        verifyCollation(defaultCollationDecl.getCollation(), "err:XQST0038");

        String defaultCollation = defaultCollationDecl.getCollation().getCharacters();
        analysisContext.moduleStaticContext.setDefaultCollation(defaultCollation);

        super.visit(defaultCollationDecl);
    }

    public void visit(BaseURIDecl baseURIDecl)
        throws XQueryException
    {
        // At most one base URI declaration per module; the flag is set only after the URI is
        // verified and stored.
        if (analysisContext.baseURIDeclared) {
            throw createStaticAnalysisException("SA0004", baseURIDecl);
        }

        Literal baseURI = baseURIDecl.getURI();
        String baseURIString = baseURI.getCharacters();
        // Passing allowNull true makes verifyURI accept any base URI, including an empty one.
        verifyURI(baseURIString, baseURI, true);

        analysisContext.moduleStaticContext.setBaseURI(baseURIString);
        analysisContext.baseURIDeclared = true;

        super.visit(baseURIDecl);
    }

    public void visit(ConstructionDecl constructionDecl)
        throws XQueryException
    {
        // Construction mode 2001 is rejected before the duplicate check, so even a first
        // declaration with that mode fails.
        if (constructionDecl.getMode() == 2001) {
            throw createStaticAnalysisException("SA0011", constructionDecl.getModeAsString());
        }

        if (analysisContext.constructionDeclared) {
            throw createStaticAnalysisException("SA0027", constructionDecl);
        }
        analysisContext.constructionDeclared = true;

        analysisContext.moduleStaticContext.setConstructionMode(constructionDecl.getMode());

        super.visit(constructionDecl);
    }

    public void visit(EmptyOrderDecl emptyOrderDecl)
        throws XQueryException
    {
        // At most one empty-order declaration per module; its value becomes the default that
        // visit(OrderSpec) applies.
        if (analysisContext.emptyOrderingDeclared) {
            throw createStaticAnalysisException("SA0029", emptyOrderDecl);
        }
        analysisContext.emptyOrderingDeclared = true;

        analysisContext.moduleStaticContext.setDefaultEmptyOrder(emptyOrderDecl.getEmptyOrder());

        super.visit(emptyOrderDecl);
    }

    public void visit(RevalidationDecl revalidationDecl)
        throws XQueryException
    {
       if (analysisContext.revalidationModeDeclared) {
           throw createStaticAnalysisException("SA0080", revalidationDecl);
       }
       analysisContext.revalidationModeDeclared = true;

       int revalidationMode = revalidationDecl.getMode();
       // Only revalidation mode 2202 is accepted, as in verifyStaticContext.
       if (revalidationMode != 2202) {
           throw createStaticAnalysisException("SA0068", RevalidationDecl.getModeAsString(revalidationMode));
       }

       analysisContext.moduleStaticContext.setRevalidationMode(revalidationMode);

       super.visit(revalidationDecl);
    }

    public void visit(CopyNamespacesDecl copyNamespacesDecl)
        throws XQueryException
    {
        // At most one copy-namespaces declaration per module, and only the combination of preserve
        // and inherit is accepted.
        if (analysisContext.copyNamespacesDeclared) {
            throw createStaticAnalysisException("SA0023", copyNamespacesDecl);
        }
        analysisContext.copyNamespacesDeclared = true;

        if (copyNamespacesDecl.isPreserveModeEnabled() && copyNamespacesDecl.isInheritModeEnabled()) {
            analysisContext.moduleStaticContext.setCopyNamespacesPreserveMode(copyNamespacesDecl.isPreserveModeEnabled());
            analysisContext.moduleStaticContext.setCopyNamespacesInheritMode(copyNamespacesDecl.isInheritModeEnabled());
        }
        else {
            // Only the preserve and inherit modes are supported
            throw createStaticAnalysisException("SA0045", copyNamespacesDecl);
        }

        super.visit(copyNamespacesDecl);
    }

    public void visit(MainModule mainModule)
        throws XQueryException
    {
        super.visit(mainModule);

        // A main module is updating exactly when its query body is.
        mainModule.setUpdating(mainModule.getQueryBody().isUpdating());
    }

    /**
     * Loads and analyzes the module named by an import, then records it as imported by the current
     * module. Pre-parsed modules are matched by location; otherwise sources come from the static
     * context's module URI resolver or the default one, each is parsed as a library module,
     * checked for the right target namespace, and analyzed recursively unless a module with the
     * same namespace and location was analyzed already.
     */
    public void visit(ModuleImport moduleImport)
        throws XQueryException
    {
        // The superclass walks the import's own children first.
        super.visit(moduleImport);

        // Target namespace
        String targetNS = moduleImport.getTargetNamespace().getCharacters();
        assert targetNS != null && targetNS.length() > 0;

        // Module import prefix
        String prefix = moduleImport.getPrefix(); // could be null

        boolean allInvalid = false;
        // The first import of a run pushes the importing module with no cycle check.
        if (moduleImportStack == null) {
            moduleImportStack = new UnsynchronizedStack();
            moduleImportStack.push(analysisContext.moduleStaticContext);
        }
        else {
            moduleImportStack.push(analysisContext.moduleStaticContext);
            Iterator currentImportStack = moduleImportStack.iterator();
            // In the stack's iteration order, once a module whose URI equals the target namespace
            // has been seen, any later library module on the stack makes this import SA0061; main
            // modules have a null URI and are skipped.
            while (currentImportStack.hasNext()) {
                ModuleStaticContext moduleStaticContext = (ModuleStaticContext)currentImportStack.next();
                String targetModuleURI = moduleStaticContext.getModuleURI();
                if (targetModuleURI == null) continue;

                // module import cycles are detected in code following this block
                if (targetNS.equals(targetModuleURI)) {
                    allInvalid = true;
                }
                else if (allInvalid) {
                    throw createStaticAnalysisException("SA0061", moduleImport, targetNS);
                }
            }
        }

        ModuleStaticContext importedModule = null;
        // Pre-parsed path: every location must match a LocationLibraryModule in
        // expressionsToAnalyze, which is analyzed on first use.
        if (expressionsToAnalyze != null) {
            ExpressionList locationExpressions = moduleImport.getLocations();

            for (int j = 0; j < locationExpressions.size(); j++) {
                Literal location = (Literal)locationExpressions.get(j);
                assert location.isString();
                String locationURI = location.getCharacters();

                importedModule = staticContext.getModule(targetNS, locationURI);
                if (importedModule == null) {
                    // Find the module in expressionsToAnalyze[1..n] array that correspond to the locationURI
                    LocationLibraryModule libraryModule = null;
                    // Index 0 holds the main query, so the search starts at 1.
                    for (int i = 1; i < expressionsToAnalyze.length; i++) {
                        LocationLibraryModule m = (LocationLibraryModule)expressionsToAnalyze[i];
                        if (locationURI.equals(m.locationURI)) {
                            libraryModule = m;
                            break;
                        }
                    }
                    assert libraryModule != null;
                    // NB: Recursive call to analyze() !!!
                    importedModule = analyze(libraryModule, locationURI);
                }
                addImportedModule(prefix,                                  // prefix
                                  analysisContext.moduleStaticContext,     // importer
                                  importedModule);                         // imported
            }
        }
        else {
            // It is an error if the same target namespace appears more than once for the same queryUnit.
            if (analysisContext.moduleStaticContext.hasImportedModule(targetNS)) {
                throw createStaticAnalysisException("SA0048", moduleImport, targetNS);
            }

            try {
                // Resolve the module sources with the ModuleURIResolver of the static
                // context, falling back to the default module resolver.
                String[] locationURIs;
                // Location hints are passed to the resolver as plain strings, or as an empty array
                // when the import has none.
                if (moduleImport.hasLocations()) {
                    ExpressionList locationExpressions = moduleImport.getLocations();
                    locationURIs = new String[locationExpressions.size()];
                    for (int i = 0; i < locationURIs.length; i++) {
                        Literal location = (Literal)locationExpressions.get(i);
                        assert location.isString();
                        locationURIs[i] = location.getCharacters();
                    }
                }
                else {
                    locationURIs = EmptyStringArray;
                }
                String baseURI = analysisContext.moduleStaticContext.getBaseURI();
                // A null result from the context's resolver selects the default resolver, whose
                // system IDs are then used as location URIs unchanged.
                StreamSource[] moduleSources = staticContext.getModuleURIResolver().resolve(targetNS, baseURI, locationURIs);
                boolean defaultModuleURIResolver = false;
                if (moduleSources == null) {
                    moduleSources = ModuleURIResolverImpl.Singleton.resolve(targetNS, baseURI, locationURIs); // default module resolver
                    defaultModuleURIResolver = true;
                }

                Parser parser = getParser();
                for (int i = 0; i < moduleSources.length; i++) {
                    StreamSource moduleSource = moduleSources[i];

                    String systemId = moduleSource.getSystemId();
                    // A source without a system ID cannot be matched to an analyzed module, so it
                    // is SA0050.
                    if (systemId == null || systemId.length() == 0) {
                        // Bad module source, systemId must contain location URI supplied to the ModuleURIResolver.
                        throw createStaticAnalysisException("SA0050", moduleImport);
                    }
                    String locationURI = systemId;
                    // System IDs from a custom resolver are resolved against the module's base URI
                    // so the same module is recognized however it was named; an unparsable URI is
                    // kept as given.
                    if (!defaultModuleURIResolver && baseURI != null) {
                        // System ID is not the absolute (base URI) location URI, generate new location only to check if already analyzed
                        try {
                            locationURI = URIResolverImpl.toURL(locationURI, baseURI).toString();
                        }
                        catch (MalformedURLException e) { }
                        catch (URISyntaxException e) { }
                    }

                    importedModule = staticContext.getModule(targetNS, locationURI);
                    // An already analyzed module needs no parsing, so its source is closed; it
                    // still goes through the cycle check and is recorded as imported.
                    if (importedModule != null) closeModuleSource(moduleSource);

                    // A module being analyzed further up the stack with the same namespace and
                    // location would import itself, directly or indirectly.
                    Iterator currentImportStack = moduleImportStack.iterator();
                    while (currentImportStack.hasNext()) {
                        ModuleStaticContext moduleStaticContext = (ModuleStaticContext)currentImportStack.next();

                        String moduleURI = moduleStaticContext.getModuleURI();
                        String moduleLocationURI = moduleStaticContext.getLocationURI();

                        // It is a static error for a module directly or indirectly to import itself.
                        if (targetNS.equals(moduleURI) && locationURI.equals(moduleLocationURI)) {
                            closeModuleSource(moduleSource);
                            throw createStaticAnalysisException("SA0062", moduleImport);
                        }
                    }

                    // If location URI has not been previously analyzed parse and generate a
                    // ModuleStaticContext for it from the stream in the module source.
                    if (importedModule == null) {
                        InputStream in = null;
                        Reader reader = null;
                        // Remembers a parse failure so that an error while closing does not
                        // replace it.
                        boolean gotParseError = false;
                        LibraryModule libraryModule;
                        try {
                            // Parse module source as a LibraryModule definition
                            reader = moduleSource.getReader();
                            // A reader is preferred over a byte stream when the source supplies
                            // both.
                            if (reader != null) {
                               libraryModule = parser.parseLibraryModule(locationURI, reader);
                            }
                            else {
                                in = moduleSource.getInputStream();
                                if (in != null) {
                                    libraryModule = parser.parseLibraryModule(locationURI, in);
                                }
                                else {
                                    // Resolve the stream of the module source from its system id
                                    assert systemId != null;
                                    // Neither a reader nor a stream was supplied, so the system ID
                                    // is resolved again to open one.
                                    moduleSource = ModuleURIResolverImpl.resolve(systemId, null);
                                    assert moduleSource.getReader() != null || moduleSource.getInputStream() != null;
                                    reader = moduleSource.getReader();
                                    if (reader != null) {
                                        libraryModule = parser.parseLibraryModule(locationURI, reader);
                                    }
                                    else {
                                        in = moduleSource.getInputStream();
                                        libraryModule = parser.parseLibraryModule(locationURI, in);
                                    }
                                }
                            }
                        }
                        catch (XQueryException e) {
                            gotParseError = true;
                            throw e;
                        }
                        finally {
                            // Close stream sources while preserving errors generated in try block.
                            if (in != null) {
                                try {
                                    in.close();
                                }
                                catch (IOException e) {
                                    // A close failure is reported as SA0049 only when parsing
                                    // succeeded, so the parse error stays the one thrown.
                                    if (!gotParseError) throw createStaticAnalysisException("SA0049", moduleImport, e.getMessage(), e);
                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                }
                                catch (IOException e) {
                                    if (!gotParseError) throw createStaticAnalysisException("SA0049", moduleImport, e.getMessage(), e);
                                }
                            }
                        }

                        // Verify that stream source contains a module definition
                        // with the correct target namespace.
                        ModuleDecl moduleDecl = libraryModule.getModuleDecl();
                        Literal targetNamespaceLiteral = moduleDecl.getURI();
                        String targetNamespace = targetNamespaceLiteral.getCharacters();
                        // A library module's declared namespace may not be empty (SA0047) and must
                        // equal the import's target namespace (SA0051).
                        if (targetNamespace.length() == 0) {
                            throw createStaticAnalysisException("SA0047", locationURI, targetNamespaceLiteral);
                        }
                        if (!targetNS.equals(targetNamespace)) {
                            throw createStaticAnalysisException("SA0051", moduleImport, new Object[] { targetNamespace, locationURI, targetNS });
                        }

                        // Resolve, analyze, and add imported library module to the static context.
                        importedModule = analyze(libraryModule, locationURI);
                    }

                    assert importedModule != null;
                    // Each source found adds the same prefix for its module, so an import with
                    // several locations records several imported modules.
                    addImportedModule(prefix,                                  // prefix
                                      analysisContext.moduleStaticContext,     // importer
                                      importedModule);                         // imported
                }
            }
            catch (TransformerException e) {
                // Re-throw XQueryException's.
                if (e instanceof XQueryException) throw (XQueryException)e;

                // Wrap other exceptions as XQueryException.
                throw createStaticAnalysisException("SA0049", moduleImport, e.getMessage(), e);
            }
        }

        // Pop current moduleURI from stack if analyzing an imported module
        if (analysisContext.moduleURI != null) moduleImportStack.pop();
    }

    /**
     * Records the import on the importer by target namespace and location URI; the prefix may be
     * null, in which case finalizeModuleAnalysis generates one.
     */
    private void addImportedModule(String prefix, ModuleStaticContext importer, ModuleStaticContext imported)
    {
        assert importer != null && imported != null;
        importer.addImportedModule(prefix, imported.getModuleURI(), imported.getLocationURI());
    }

    /**
     * Closes whichever of reader and stream the source holds, ignoring close failures, for a
     * source that will not be parsed.
     */
    private static void closeModuleSource(StreamSource source)
    {
        try {
            if (source.getReader() != null) source.getReader().close();
        }
        catch (IOException e) { }
        try {
            if (source.getInputStream() != null) source.getInputStream().close();
        }
        catch (IOException e) { }
    }

    /**
     * Lets the static context act on the option, then checks it against every option declared so
     * far in any module: the same name, ignoring prefix, with a different typed value is SA0059.
     */
    public void visit(OptionDecl optionDecl)
        throws XQueryException
    {
        assert staticContext == analysisContext.moduleStaticContext.getStaticContext();
        staticContext.processOption(optionDecl);

        QName optionName = optionDecl.getName();

        // It is a static error if there is more than one option with the same QName but different value.
        OptionDecl prevDecl = null;
        ModuleStaticContext prevModuleStaticContext = null;
        // When several earlier options match, the last one found is the one compared.
        for (int i = 0; i < allOptionDecls.size(); i += 2) {
            OptionDecl decl     = (OptionDecl)allOptionDecls.get(i);
            QName      qName    = decl.getName();
            if (optionName.equalsIgnorePrefix(qName)) {
                prevDecl = decl;
                prevModuleStaticContext = (ModuleStaticContext)allOptionDecls.get(i+1);
            }
        }

        if (prevDecl != null) {
            Object value     = optionDecl.getTypedValue();
            Object prevValue = prevDecl.getTypedValue();
            // Identity comes first, so two null values count as equal, while a null and a non-null
            // value differ.
            boolean equals = (value == prevValue);
            if (!equals && value != null && prevValue != null) {
                equals = value.equals(prevValue);
            }

            if (!equals) {
                String prevLocation = XQXMLMessage.getPositionMessage(prevDecl, prevModuleStaticContext);
                throw createStaticAnalysisException("SA0059",
                                                     optionDecl,
                                                     new String[] { optionDecl.getName().getLocalPart(), prevLocation });
            }
        }

        // The shared empty placeholder is replaced by a real list on the first option of the run.
        if (allOptionDecls == EmptyList) allOptionDecls = new ArrayList();
        allOptionDecls.add(optionDecl);
        allOptionDecls.add(analysisContext.moduleStaticContext);

        super.visit(optionDecl);
    }

    public void visit(com.ellefen.xquery.expr.PathExpr pathExpr)
        throws XQueryException
    {
        prePostFunction.fPre(pathExpr);

        ExpressionList steps = pathExpr.getSteps();
        int size = steps.size();
        // Visits the first step with the current initial-context flag and every later step with it
        // cleared, so only the first step of a path can depend on the initial context item.
        // Example: in a/b, step a may be marked dependent, b never.
        if (size > 0) {
            // Visit first step in the path expression.
            steps.get(0).accept(this);

            // Set 'inInitialContext' flag to false when visiting 2nd to last steps.
            boolean inInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            for (int i = 1; i < size; i++) {
                steps.get(i).accept(this);
            }
            // The outer flag is restored so sibling expressions after this path are unaffected.
            analysisContext.inInitialContext = inInitialContext;
        }

        prePostFunction.fPost(pathExpr);
    }

    public void visit(com.ellefen.xquery.expr.AxisStep axisStep)
        throws XQueryException
    {
        Expression nodeTest = axisStep.getNodeTest();
        // The node test is marked before the walk, with the flag as it stands in the enclosing
        // path.
        setDependantOnInitialContext(nodeTest);

        prePostFunction.fPre(axisStep);
        nodeTest.accept(this);

        if (axisStep.hasPredicates()) {
            // Predicates apply to the step's own items, so they are walked with the flag cleared
            // and the outer value restored afterwards.
            boolean inInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            axisStep.getPredicates().accept(this);
            analysisContext.inInitialContext = inInitialContext;
        }

        // Full axes and reverse axes are recorded on the static context; a step with a full axis
        // is not also checked for a reverse one.
        if (axisStep.hasFullAxis()) {
            staticContext.setFullAxis(true);
        }
        else if (axisStep.hasReverseAxis()) {
            staticContext.setReverseAxis(true);
        }

        prePostFunction.fPost(axisStep);
    }

    public void visit(ContextItemExpr contextItemExpr)
        throws XQueryException
    {
        // A "." expression depends on the initial context only in initial-context position;
        // setDependantOnInitialContext records which case applies.
        setDependantOnInitialContext(contextItemExpr);
        super.visit(contextItemExpr);
    }

    public void visit(FilterExpr filterExpr)
        throws XQueryException
    {
        prePostFunction.fPre(filterExpr);

        // The primary expression keeps the current initial-context flag, while predicates below
        // get it cleared.
        filterExpr.getExpression().accept(this);

        // Set 'inInitialContext' flag to false when visiting a predicate list.
        if (filterExpr.hasPredicates()) {
            boolean inInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            filterExpr.getPredicates().accept(this);
            analysisContext.inInitialContext = inInitialContext;
        }

        prePostFunction.fPost(filterExpr);
    }

    public void visit(SchemaAttributeTest schemaAttributeTest)
        throws XQueryException
    {
        // Schema attribute tests are rejected with SA0016.
        unsupportedExpression(schemaAttributeTest);
    }

    public void visit(SchemaElementTest schemaElementTest)
        throws XQueryException
    {
        // Schema element tests are rejected with SA0016.
        unsupportedExpression(schemaElementTest);
    }

    public void visit(ValidateExpr validateExpr)
        throws XQueryException
    {
        // Every validate expression is rejected with SA0033.
        throw createStaticAnalysisException("SA0033", validateExpr);
    }

    //--------------------------------------------------------------------------
    //-- UnknownVariableHandler methods ----------------------------------------
    //--------------------------------------------------------------------------

    public void unknownVariable(VarName varName)
        throws XQueryException
    {
        // Called by the renaming walk for a reference with no visible declaration. Once any module
        // import has been seen in this run the stack is non-empty and the reference is queued,
        // because the variable may belong to a module loaded later; finalizeQueryAnalysis then
        // binds it or reports SA0008. Before any import, the reference is reported at once.
        boolean forwardReference = false;
        if (moduleImportStack != null && !moduleImportStack.empty()) {
            forwardReference = true;
        }

        if (forwardReference) {
            // Resolve forward variable references within global declarations,
            // including nested (imported) modules using this module.
            if (forwardReferences == null) forwardReferences = new ArrayList();
            forwardReferences.add(varName);
            forwardReferences.add(analysisContext.moduleStaticContext);
        }
        else {
            throw createUnknownVariableException(analysisContext.moduleStaticContext, varName);
        }
    }

    //--------------------------------------------------------------------------
    //-- RenameListener methods ------------------------------------------------
    //--------------------------------------------------------------------------

    public final void rename(VarDecl varDecl)
        throws XQueryException
    {
        // Called for each renamed declaration: every variable is added to the current module, and
        // prolog variables are also indexed by original name across all modules for duplicate
        // checks and forward reference binding; a later declaration with the same key replaces the
        // earlier entry.
        analysisContext.moduleStaticContext._addVariable(varDecl);

        if (varDecl.isProlog()) {
            if (allGlobalVariables == EmptyMap) allGlobalVariables = new HashMap();
            allGlobalVariables.put(varDecl.getOriginalName().getValueKey(), varDecl);
        }
    }

    //--------------------------------------------------------------------------
    //-- private methods -------------------------------------------------------
    //--------------------------------------------------------------------------

    private void checkLeftRightHandSideExpression(LeftRightHandSideExpression lrExpr)
        throws XQueryException
    {
        // Neither operand of a binary operator may be updating; each side is checked separately,
        // though only the first error is kept.
        if (lrExpr.getLeftHandSide().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", lrExpr.getLeftHandSide()));
        }
        if (lrExpr.getRightHandSide().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", lrExpr.getRightHandSide()));
        }
    }

    public void visit(AndExpr andExpr)
        throws XQueryException
    {
        // Operands are walked first so their updating flags are set before the check.
        super.visit(andExpr);
        checkLeftRightHandSideExpression(andExpr);
    }

    public void visit(ComparisonExpr comparisonExpr)
        throws XQueryException
    {
        super.visit(comparisonExpr);
        checkLeftRightHandSideExpression(comparisonExpr);
    }

    public void visit(DeleteExpr deleteExpr)
        throws XQueryException
    {
        // The target must not be updating; the delete itself is always updating and marks the
        // query as using update expressions.
        super.visit(deleteExpr);
        Expression target = deleteExpr.getTargetExpression();

              //do not allow the target to be an updating expression.
              if (target.isUpdating()) {
                  setInvalidUpdating(createStaticAnalysisException("SA0081", target));
              }

              //del is always updating
              deleteExpr.setUpdating(true);
              staticContext.setXufUpdating(true);
    }

    public void visit(InsertExpr insertExpr)
        throws XQueryException
    {
        // Neither the inserted source nor the target may be updating; the insert itself is always
        // updating.
        super.visit(insertExpr);
        Expression source = insertExpr.getSourceExpression();
        Expression target = insertExpr.getTargetExpression();

        //do not allow the source to be an updating expression
        if (source.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", source));
        }

        //do not allow the target to be an updating expression.
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }

        //insert is always updating
        insertExpr.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(IntersectExceptExpr intersectExceptExpr)
        throws XQueryException
    {
        super.visit(intersectExceptExpr);
        checkLeftRightHandSideExpression(intersectExceptExpr);
    }

    public void visit(OrExpr orExpr)
        throws XQueryException
    {
        super.visit(orExpr);
        checkLeftRightHandSideExpression(orExpr);
    }

    public void visit(UnionExpr unionExpr)
        throws XQueryException
    {
        super.visit(unionExpr);
        checkLeftRightHandSideExpression(unionExpr);
    }

    public void visit(RangeExpr rangeExpr)
        throws XQueryException
    {
        // Both range bounds are checked like binary operands, with SA0081.
        super.visit(rangeExpr);

        Expression leftSide = rangeExpr.getLeftHandSide();
        Expression rightSide = rangeExpr.getRightHandSide();

        if (leftSide.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", leftSide));
        }
        if (rightSide.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", rightSide));
        }
    }

    public void visit(RenameExpr renameExpr)
        throws XQueryException
    {
        // Neither the target nor the new name may be updating; the rename itself is always
        // updating.
        super.visit(renameExpr);
        Expression target = renameExpr.getTargetExpression();
        Expression newName = renameExpr.getNewNameExpression();

        //do not allow the target to be an updating expression
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }

        //do not allow the new name to be an updating expression
        if (newName.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", newName));
        }

        //rename is always updating
        renameExpr.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(ReplaceExpr replaceExpr)
        throws XQueryException
    {
        // Neither the target nor the new value may be updating; the replace itself is always
        // updating.
        super.visit(replaceExpr);
        Expression target = replaceExpr.getTargetExpression();
        Expression newValue = replaceExpr.getNewValueExpression();

        //do not allow the target to be an updating expression
        if (target.isUpdating()) {
           setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }

        //do not allow the new value to be an updating expression
        if (newValue.isUpdating()) {
           setInvalidUpdating(createStaticAnalysisException("SA0081", newValue));
        }

        //replace is always updating
        replaceExpr.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(TransformExpr transformExpr)
        throws XQueryException
    {
        // The modify clause must be updating or vacuous (SA0082), and the return clause must not
        // be updating (SA0081); the transform expression's own updating flag is left unchanged.
        super.visit(transformExpr);

        //the modify expression must be updating or vacuous
        Expression modify = transformExpr.getModifyExpression();

        if (!isUpdatingOrVacuous(modify)) {
            setInvalidUpdating(createStaticAnalysisException("SA0082", modify));
        }

        //transform expression must return non-updating expression
        Expression resultExpression = transformExpr.getReturnExpression();

        if (resultExpression.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", resultExpression));
        }

        staticContext.setXufUpdating(true);
    }


    //set the "updating" value for Expr based on expression semantics
    public void visit(com.ellefen.xquery.expr.Expr expr)
        throws XQueryException
    {
        // A comma sequence is updating if any item is; an updating item next to one that is
        // neither updating nor vacuous is SA0076.
        super.visit(expr);

        expr.setUpdating(isValidUpdating(
                expr.getSequence(), "SA0076"));
    }

    public void visit(FLWORExpr flworExpr)
        throws XQueryException
    {
        // The where clause may not be updating; the FLWOR's own flag comes from its return clause
        // in CheckUnsupportedConstructs.
        super.visit(flworExpr);

        if (flworExpr.hasWhereClause() && flworExpr.getWhereClause().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0075", flworExpr, XQXMLMessage.Messages.getMessageWithoutPrefix("E0101")));
        }
    }

    //set the "updating" value for If-Then-Else based on expression semantics
    public void visit(com.ellefen.xquery.expr.IfExpr ifExpr)
        throws XQueryException
    {
        // Example: then updating and else () passes, since () is vacuous, and the if becomes
        // updating; then updating and else "a" is SA0073 reported at the then branch.
        super.visit(ifExpr);

        Expression e1 = ifExpr.getThenExpression();
        Expression e2 = ifExpr.getElseExpression();

        //E1 and E2 must be updating/non-updating together
        boolean expressionIsUpdating = e1.isUpdating() || e2.isUpdating();

        if (expressionIsUpdating && (!isUpdatingOrVacuous(e1) || !isUpdatingOrVacuous(e2))) {
            setInvalidUpdating(createStaticAnalysisException("SA0073",
                    e1.isUpdating()? e1 : e2));
        }

        ifExpr.setUpdating(expressionIsUpdating);
    }

    //the condition of an if expression must not be updating
    public void processConditionalIfExpression(IfExpr ifExpr)
        throws XQueryException
    {
        // The condition is checked after the superclass processes it; the E0034 message has its
        // first letter capitalized before it fills the SA0074 message.
        super.processConditionalIfExpression(ifExpr);
        if (ifExpr.getIfExpression().isUpdating()) {
            String originalMessage = XQXMLMessage.Messages.getMessageWithoutPrefix("E0034");
            String firstLetterToUpperCase = originalMessage.substring(0,1).toUpperCase();
            String theRestOfTheStringWithTheVerb = originalMessage.substring(1);
            String fixedMessage = firstLetterToUpperCase + theRestOfTheStringWithTheVerb;

            String key = "SA0074";
            setInvalidUpdating(createStaticAnalysisException(key, ifExpr.getIfExpression(), fixedMessage));
        }
    }

    //set the "updating" value for Typeswitch based on expression semantics
    public void visit(TypeswitchExpr typeswitchExpr)
        throws XQueryException
    {
        // Collects every case clause's return expression plus the default return and applies the
        // same mixed-updating check as a comma sequence, reporting SA0077.
        super.visit(typeswitchExpr);

        //all cases must be updating or all cases must be non-updating...so we need to check each return expression
        //first we extract the return expressions
        ExpressionList returnExpressions = typeswitchExpr.getCaseClauses();
        ExpressionList modifiedReturnExpressions = new DefaultExpressionList();
        ExpressionIterator returnExpressionsIt = returnExpressions.iterator();

        while (returnExpressionsIt.hasNext()) {
            modifiedReturnExpressions.add(((CaseClause) returnExpressionsIt.next()).getReturnExpression());
        }
        modifiedReturnExpressions.add(typeswitchExpr.getDefaultReturnExpression());

        //now we use the common check in its usual way
        typeswitchExpr.setUpdating(isValidUpdating(
                modifiedReturnExpressions, "SA0077"));
    }

    //the operand of a typeswitch expression must not be updating
    public void processTypeswitchTypeswitchExpression(TypeswitchExpr typeswitchExpr)
        throws XQueryException
    {
        // The operand is checked after the superclass processes it, using the E0105 message as the
        // SA0074 argument.
        super.processTypeswitchTypeswitchExpression(typeswitchExpr);

        if (typeswitchExpr.getTypeswitchExpression().isUpdating()) {
            String originalMessage = XQXMLMessage.Messages.getMessageWithoutPrefix("E0105");

            String key = "SA0074";
            setInvalidUpdating(createStaticAnalysisException(key, typeswitchExpr.getTypeswitchExpression(), originalMessage));
        }
    }

    //traverses an expression returning the first subexpression that is an updating function, or null if none is found
    //(this is so that we can pass that as the location to which the exception is connected)
    private Expression getFirstUpdatingFunction(Expression e)
        throws XQueryException
    {
        // Post-order walk: a call is kept only if none was found before, so the first updating
        // call to finish wins. Calls not yet bound have null declarations and are skipped.
        AllExpressionVisitor av = new AllExpressionVisitor();
        final Expression[] result = new Expression[1];
        result[0] = null;
        av.setPrePostFunction(new AllExpressionVisitor.Functor() {
            public void fPre(Expression e) throws XQueryException {}
            public void fPost(Expression e) throws XQueryException {
                if (e instanceof FunctionCall) {
                    FunctionDecl[] fd = ((FunctionCall)e).getFunctionDeclarations();
                    if (fd != null && fd[0].isUpdatingFunction() && result[0]==null) {
                        result[0] = e;
                    }
                }
            }
        });
        e.accept(av);
        return result[0];
    }

    /*
     * Reports an error if the list contains both an updating expression and an expression
     * that is neither updating nor vacuous.
     * isValidUpdating() returns true if at least one expression is updating.
    **/
    private boolean isValidUpdating(ExpressionList eList, String errorId) throws XQueryException
    {
        // Example: (delete node $x, 1) sets updating at the first item and finds the non-vacuous 1
        // at the second, so SA0076 is recorded at the delete. Order does not matter: (1, delete
        // node $x) is reported the same way, because the non-vacuous flag is set wherever it
        // occurs.
        boolean updating = false;
        boolean foundNonUpdatingAfterUpdating = false;
        Expression lastUpdatingExpr = null;
        ExpressionIterator it = eList.iterator();

        while (it.hasNext()) {
            Expression currentExpr = it.next();

            if (!updating && currentExpr.isUpdating()) {
                updating = true;
                lastUpdatingExpr = currentExpr;
            }

            if (!foundNonUpdatingAfterUpdating && !isUpdatingOrVacuous(currentExpr)) {
                foundNonUpdatingAfterUpdating = true;
            }

            if (updating && foundNonUpdatingAfterUpdating) {
                // Repeats on later items are harmless, since setInvalidUpdating keeps only the
                // first error.
                setInvalidUpdating(createStaticAnalysisException(errorId, lastUpdatingExpr));
            }
        }
        return updating;
    }

    // True if the expression is updating or its declared or inferred type is the empty sequence
    private boolean isUpdatingOrVacuous(Expression expr)
    {
        SequenceType sequenceType = null;
        // A declared type is looked up for variable declarations, variable references and bound
        // calls; an untyped variable bound to an empty Expr counts as having the empty sequence
        // type.
        if (expr instanceof VarDecl) sequenceType = ((VarDecl)expr).getTypeDeclaration();
        else if (expr instanceof VarName) {
            VarDecl varDecl = ((VarName)expr).getVariableDeclaration();
            if (varDecl != null) {
                sequenceType = varDecl.getTypeDeclaration();
                if (sequenceType == null && varDecl.getExpression() instanceof Expr && ((Expr)varDecl.getExpression()).isEmpty()) {
                    sequenceType = new SequenceType(SequenceType.ZERO);
                }
            }
        }
        else if (expr instanceof FunctionCall && ((FunctionCall)expr).getFunctionDeclarations() != null) {
            sequenceType = ((FunctionCall)expr).getFunctionDeclarations()[0].getResultType();
        }

        // Vacuous also covers an empty Expr such as (), any call to fn:error, and any expression
        // whose type found above is the empty sequence.
        return (expr.isUpdating()
                || (expr instanceof Expr && ((Expr)expr).isEmpty())
                || (expr instanceof FunctionCall && ((FunctionCall)expr).getBuiltInFunction() == BuiltInFunctions.FN_ERROR)
                || (sequenceType != null && sequenceType.isEmpty()));
    }

    // Only the first updating error is kept
    private void setInvalidUpdating(XQueryException exception)
    {
        // Later errors are dropped; analyze throws the kept one after finalization.
        if (updateException == null) {
            updateException = exception;
        }
    }

    //Returns the absolute path expression if the expression is the argument of a root()
    //call inside a treat expression whose parent is that path expression
    private PathExpr isExpandedSlash(Expression expression) {
        // The chain checked is: an axis step, its parent a fn:root call, that call's parent a
        // treat expression whose item type is a document test, and that expression's parent an
        // absolute path.
        if (expression.getExpressionKind() == Expression.AXIS_STEP) {
            Expression parent = expression.getParent();

            if (parent.getExpressionKind() == Expression.FUNCTION_CALL) {
                FunctionCall fc = (FunctionCall) parent;
                if (fc.getBuiltInFunction() == BuiltInFunctions.FN_ROOT) {
                    Expression treatExpr = parent.getParent();
                    if (treatExpr.getExpressionKind() == Expression.TREAT_EXPR) {
                        if (((TreatExpr)treatExpr).getSequenceType().getItemType().getExpressionKind() == Expression.DOCUMENT_TEST) {
                            Expression grandparent = treatExpr.getParent();
                            if (grandparent.getExpressionKind() == Expression.PATH_EXPR &&
                                ((PathExpr)grandparent).isAbsolute()) {
                                return (PathExpr)grandparent;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    //Returns the path expression if expression is an expanded "//" (only "//foo" is detected)
    private PathExpr isExpandedSlashSlash(Expression expression)
    {
        // After the leading-slash chain matches, the path's second step must be an axis step with
        // axis 1104 and an any-kind node test.
        PathExpr pexpr = isExpandedSlash(expression);
        if (pexpr != null) {
            //the second step must be an axis step with the expected axis and node test
            ExpressionList steps = pexpr.getSteps();
            if (steps.size() >= 2) {
                Expression expr = steps.get(1);
                if (expr.getExpressionKind() == Expression.AXIS_STEP) {
                    AxisStep axis = (AxisStep)expr;
                    int axisType = axis.getAxis();
                    if (axisType == 1104) {
                        expr = axis.getNodeTest();
                        if (expr != null && expr.getExpressionKind() == Expression.ANY_KIND_TEST) {
                            return pexpr;
                        }
                    }
                }
            }
        }
        return null;
    }

    private SequenceType createDefaultParameterResultType()
    {
        // item()*: any item, zero or more times; used for untyped parameters and for non-updating
        // functions without a result type.
        AnyItemType itemType = new AnyItemType();
        return new SequenceType(SequenceType.ZERO_OR_MORE, itemType);
    }

    /**
     * Binds a call to its declarations unless already bound: built-ins from the built-in table;
     * user calls from the given module, then from each module it imports, stopping at the first
     * with a match of that arity. When nothing matches, SA0021 is used for built-ins and for a
     * name in scope with another arity, SA0005 for an unknown name. Native calls are then bound to
     * a Java member.
     */
    private void verifyFunctionCall(FunctionCall functionCall, ModuleStaticContext moduleStaticContext)
        throws XQueryException
    {
        assert functionCall != null;
        assert moduleStaticContext != null;

        if (functionCall.getFunctionDeclarations() != null) {
            return; // already verified
        }

        // Function name
        QName  functionName = functionCall.getName();
        // A call without arguments has arity 0.
        int    size = functionCall.hasArguments() ? functionCall.getArguments().size() : 0;
        if (functionCall.isBuiltInFunction()) {
            FunctionDecl[] functionDecls = StaticContext.getBuiltInFunctions().getFunction(functionName, size);
            if (functionDecls.length == 0) {
                throw createStaticAnalysisException("SA0021", moduleStaticContext, functionCall, new Object[] { functionName });
            }
            functionCall.setFunctionDeclarations(functionDecls);
        }
        else {
            FunctionDecl[] functionDecls = moduleStaticContext.getFunction(functionName, size);
            if (functionDecls.length == 0) {
                Iterator importedModuleIterator = moduleStaticContext.getImportedModules();
                while (importedModuleIterator.hasNext()) {
                    ModuleStaticContext importedModule = (ModuleStaticContext)importedModuleIterator.next();
                    functionDecls = importedModule.getFunction(functionName, size);
                    // Imported modules are searched in the order the importer returns them; the
                    // first with any match wins.
                    if (functionDecls.length > 0) break;
                }
            }
            if (functionDecls.length == 0) {
                // Distinguish a function that is in scope with another arity from an unknown function.
                boolean inScope = moduleStaticContext.isInScopeFunction(functionName);
                if (!inScope) {
                    Iterator importedModuleIterator = moduleStaticContext.getImportedModules();
                    while (importedModuleIterator.hasNext()) {
                        ModuleStaticContext importedModule = (ModuleStaticContext)importedModuleIterator.next();
                        inScope = importedModule.isInScopeFunction(functionName);
                        if (inScope) break;
                    }
                }
                if (inScope) {
                    throw createStaticAnalysisException("SA0021", moduleStaticContext, functionCall, new Object[] { functionName });
                }
                // The message gives the arity as text followed by the function name.
                throw createStaticAnalysisException("SA0005", moduleStaticContext, functionCall, new Object[] { Integer.toString(size), functionName });
            }
            functionCall.setFunctionDeclarations(functionDecls);
            if (functionCall.isNative()) {
                resolveJavaFunction(functionCall, moduleStaticContext, size);
            }
        }
    }

    /**
     * Binds a call of a function declared in a "ddtekjava:" namespace to the Java member it names: the class is the
     * rest of the namespace URI; the local name "new" names a public constructor, any other a public method taking
     * the arguments (static) or all but the first, which is then the object (instance). Among overloads of that
     * arity the one whose Java parameters fit most declared parameter types is taken (the first in signature order
     * on a tie). A missing class or member gives SA0005.
     */
    private void resolveJavaFunction(FunctionCall functionCall, ModuleStaticContext moduleStaticContext, int size)
        throws XQueryException
    {
        QName name = functionCall.getName();
        String local = name.getLocalPart();
        ExpressionList params = functionCall.getFunctionDeclarations()[0].getParameters();
        java.util.TreeMap members = new java.util.TreeMap();
        Class c = null;
        try {
            // The class name is the namespace URI with the native prefix cut off.
            c = com.ellefen.xquery.util.ClassLoader.loadExternalClass(name.getNamespaceURI().substring(FunctionDecl.NATIVE_URI_PREFIX.length()));
            for (java.lang.reflect.Executable m : "new".equals(local) ? (java.lang.reflect.Executable[]) c.getConstructors() : c.getMethods()) {
                // Instance methods take the target object as an extra first argument, so a method
                // with n Java parameters matches n + 1 XQuery arguments. Example: a non-static
                // foo(String) matches a two-argument call.
                int offset = m instanceof java.lang.reflect.Constructor || java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? 0 : 1;
                if (m.getParameterCount() + offset == size && (m instanceof java.lang.reflect.Constructor || m.getName().equals(local))) {
                    int fits = 0;
                    for (int i = 0; i < m.getParameterCount(); i++) {
                        // Java parameter i corresponds to declared parameter i + offset, skipping
                        // the object parameter of instance methods; a parameter without a declared
                        // type gives no type name.
                        Expression item = ((Param) params.get(i + offset)).hasTypeDeclaration() ? ((Param) params.get(i + offset)).getTypeDeclaration().getItemType() : null;
                        String xs = item instanceof AtomicType ? ((AtomicType) item).getName().getLocalPart() : "";
                        Class j = m.getParameterTypes()[i];
                        // Pairs are looked up with surrounding spaces so that, say, "int:Integer"
                        // cannot match inside a longer entry. Example: an xs:long parameter with a
                        // Java Long gives " long:Long " and fits; an untyped or javaObject
                        // parameter fits any non-primitive class.
                        if (JAVA_PARAMETER_FITS.contains(" " + xs + ":" + j.getSimpleName() + " ") || ("javaObject".equals(xs) || xs.length() == 0) && !j.isPrimitive())
                            fits++;
                    }
                    // Keyed by signature text, so the loop below runs in sorted signature order.
                    members.put(m.toString(), new Object[] { m, Integer.valueOf(fits) });
                }
            }
        }
        catch (ClassNotFoundException e) {
            // reported below as an unknown function
        }
        Object[] best = null;
        for (Iterator it = members.values().iterator(); it.hasNext();) {
            Object[] candidate = (Object[]) it.next();
            // Strictly greater, so on a tie the earlier signature keeps its place.
            if (best == null || ((Integer) candidate[1]).intValue() > ((Integer) best[1]).intValue())
                best = candidate;
        }
        // No candidate also covers a class that could not be loaded, which leaves the map empty.
        if (best == null) {
            throw createStaticAnalysisException("SA0005", moduleStaticContext, functionCall, new Object[] { Integer.toString(size), name });
        }
        functionCall.setJavaFunction(c, (java.lang.reflect.AccessibleObject) best[0]);
    }

    /** Declared atomic type (local name) and Java parameter class (simple name) pairs that fit each other. */
    private static final String JAVA_PARAMETER_FITS = " string:String string:CharSequence string:Object boolean:boolean boolean:Boolean"
        + " int:int int:Integer long:long long:Long integer:long integer:BigInteger short:short byte:byte double:double"
        + " double:Double float:float float:Float decimal:BigDecimal ";

    /**
     * Takes the base URI from the current module; passing the literal lets a relative URI be
     * rewritten in place and lets the error point at it.
     */
    private void verifyCollation(Literal collationLiteral, String invalidCollationErrorCode)
        throws XQueryException
    {
        assert collationLiteral != null && collationLiteral.isString();

        String collationURI = collationLiteral.getCharacters();
        String baseURI =  analysisContext.moduleStaticContext.getBaseURI();
        verifyCollation(collationURI, baseURI, collationLiteral, invalidCollationErrorCode);
    }

    /**
     * Accepts any collation the standard resolver knows under this configuration. Otherwise a URI
     * not starting with the http scheme prefix is made absolute against the base URI, and written
     * back into the literal when one is given; the result must then be the codepoint collation
     * URI, else SA0010 names the invalid-collation code, the URI and the two collations offered
     * instead.
     */
    private void verifyCollation(String collationURI, String baseURI, Literal collationLiteral, String invalidCollationErrorCode)
        throws XQueryException
    {
        assert invalidCollationErrorCode != null;

        Configuration configuration = ensureConfiguration();
        StringCollator collator = StandardCollationURIResolver.getInstance().resolve(collationURI, baseURI, configuration);

        String codepointCollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
        String vendorCollation = "http://www.datadirect.com/xquery/collation";

        if (collator == null) {
            assert codepointCollation.startsWith("http://");

            if (!collationURI.startsWith("http://")) {
                try {
                    // A URI that cannot be resolved is kept as written and fails the comparison
                    // below unless it already equals the codepoint URI.
                    collationURI = URIResolverImpl.toURL(collationURI, baseURI).toString();
                }
                catch (MalformedURLException e) {}
                catch (URISyntaxException e) {}

                if (collationLiteral != null) {
                    collationLiteral.setCharacters(collationURI);
                }
            }

            if (!codepointCollation.equals(collationURI)) {
                Object[] args = new Object[] { invalidCollationErrorCode, collationURI, codepointCollation, vendorCollation };
                if (collationLiteral == null) {
                    throw createStaticAnalysisException("SA0010", args);
                }
                throw createStaticAnalysisException("SA0010", collationLiteral, args);
            }
        }
    }

    /**
     * Depth-first search of dependency sets from functionDecl, true when start is reached.
     * visitedFunctions stops revisits, so a cycle that does not pass through start ends the
     * branch.
     */
    private boolean searchFunctionDecl(FunctionDecl start, FunctionDecl functionDecl, Set visitedFunctions)
    {
        if (start == functionDecl) return true;

        if (visitedFunctions.contains(functionDecl)) {
            return false;
        }
        visitedFunctions.add(functionDecl);

        Set functionDecls = functionDecl.getFunctionDependencies();
        if (functionDecls == null) return false;

        Iterator iterator = functionDecls.iterator();
        while (iterator.hasNext()) {
            functionDecl = (FunctionDecl)iterator.next();
            if (searchFunctionDecl(start, functionDecl, visitedFunctions)) return true;
        }

        return false;
    }

    private void setDependantOnInitialContext(Expression expression)
        throws XQueryException
    {
        assert expression != null;

        // Using the initial context item inside a function body is SA0018. Any other use marks the
        // module, so ReplaceInitialContextItemVisitor runs after renaming.
        if (analysisContext.inInitialContext && analysisContext.currentFunctionDecl != null) {
            throw createStaticAnalysisException("SA0018", expression, expression);
        }

        // The flag is set either way, so an expression outside initial-context position is
        // explicitly marked as not dependent.
        expression.setDependantOnInitialContext(analysisContext.inInitialContext);
        if (analysisContext.inInitialContext) {
            analysisContext.dependingOnInitialContextItem = true;
        }
    }

    private void unsupportedExpression(Expression expression)
        throws XQueryException
    {
        // The error names the kind of construct through its expression name.
        throw createStaticAnalysisException("SA0016", expression, expression.getExpressionName());
    }

    /**
     * Checks a prefix binding in this order: an empty prefix (SA0052), a reserved prefix (SA0054),
     * a reserved URI (SA0053), a prefix that cannot be redeclared (SA0030), a prefix bound to a
     * URI that cannot be rebound (SA0032), then an empty URI for a prefixed binding (SA0046).
     * Errors carry the expression's position when one is given.
     */
    private void verifyNamespaceDeclaration(boolean allowNull, String prefix, String namespaceURI, Expression expression)
        throws XQueryException
    {
        if (prefix != null && prefix.length() == 0) {
            throw createStaticAnalysisException("SA0052", prefix);
        }

        if (Constants.isReservedPrefix(prefix)) {
            throw createStaticAnalysisException("SA0054", prefix);
        }

        if (Constants.isReservedUri(namespaceURI)) {
            throw createStaticAnalysisException("SA0053", namespaceURI);
        }

        if (prefix != null && Constants.isUnredeclarablePrefix(prefix)) {
            if (expression == null) throw createStaticAnalysisException("SA0030", prefix);
            throw createStaticAnalysisException("SA0030", expression, prefix);
        }
        else if (prefix != null && namespaceURI != null && Constants.isUnredeclarableURI(namespaceURI)) {
            if (expression == null) throw createStaticAnalysisException("SA0032", namespaceURI);
            throw createStaticAnalysisException("SA0032", expression, namespaceURI);
        }

        if (prefix != null) {
            verifyURI(namespaceURI, expression, false);
        }
    }

    private void verifyURI(String uri, Expression expression, boolean allowNull)
        throws XQueryException
    {
        // Returns at once when null is allowed or the URI is non-empty; a null URI counts as
        // empty. Example: a prefixed namespace declaration with an empty URI string reaches the
        // error.
        if (allowNull || (uri != null ? uri : "").length() != 0) return;
        if (expression == null) throw createStaticAnalysisException("SA0046");
        throw createStaticAnalysisException("SA0046", expression);
    }

    // Static methods
    static XQueryException createUnknownVariableException(ModuleStaticContext staticContext, VarName varName)
    {
        // Reports SA0008 at the reference's line and column, using the given module's location
        // URI; it is static and takes the module explicitly, as finalizeQueryAnalysis reports for
        // the importing module.
        String key = "SA0008";
        Object[] args = new Object[] { varName.toString() };

        String moduleURI = staticContext == null ? null : staticContext.getLocationURI();
        int lineNumber   = varName.getLineNumber();
        int columnNumber = varName.getColumnNumber();

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args);
    }

    //-------------------------------
    //-- StaticAnalysisException -----
    //-------------------------------

    static XQueryException createStaticAnalysisException(String key)
    {
        // The null literal binds to the Object[] constructor, the most specific overload, so the
        // message gets no arguments and no position.
        return new StaticAnalysisException(key, null, -1, -1, -1, null);
    }

    static XQueryException createStaticAnalysisException(String key, Object arg)
    {
        // A single argument is formatted with its toString() by the constructor; no position is
        // set.
        return new StaticAnalysisException(key, null, -1, -1, -1, arg);
    }

    static XQueryException createStaticAnalysisException(String key, Object[] args)
    {
        return new StaticAnalysisException(key, null, -1, -1, -1, args);
    }

    /**
     * Also records the given XQuery error code on the exception.
     */
    static XQueryException createStaticAnalysisException(String key, String errorCode, Object arg)
    {
        return new StaticAnalysisException(key, errorCode, null, -1, -1, -1, arg);
    }

    XQueryException createStaticAnalysisException(String key, Expression expression)
    {
        // The location URI comes from the module being analyzed; the message gets no arguments.
        ModuleStaticContext staticContext = analysisContext.moduleStaticContext;
        return createStaticAnalysisException(key, expression,
                                             staticContext == null ? null : staticContext.getLocationURI());
    }

    /**
     * Explicit location URI with the expression's line and column and no message arguments.
     */
    XQueryException createStaticAnalysisException(String key, String moduleURI, Expression expression)
    {
        int lineNumber = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();
        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position);
    }

    XQueryException createStaticAnalysisException(String key, Expression expression, Object arg)
    {
        return createStaticAnalysisException(key,
                                             analysisContext.moduleStaticContext,
                                             expression,
                                             arg);
    }

    XQueryException createStaticAnalysisException(String key,
                                                  ModuleStaticContext moduleStaticContext,
                                                  Expression expression,
                                                  Object[] args)
    {
        String moduleURI = moduleStaticContext == null ? null : moduleStaticContext.getLocationURI();
        int lineNumber   = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args);
    }

    XQueryException createStaticAnalysisException(String key,
                                                  ModuleStaticContext moduleStaticContext,
                                                  Expression expression,
                                                  Object arg)
    {
        // A null argument becomes no arguments rather than one null argument.
        Object[] args = arg == null ? null : new Object[] { arg };
        return createStaticAnalysisException(key, moduleStaticContext, expression, args);
    }

    /**
     * Keeps the cause, such as an I/O or transformer failure while loading a module.
     */
    XQueryException createStaticAnalysisException(String key, Expression expression, Object arg, Throwable throwable)
    {
        ModuleStaticContext moduleStaticContext = analysisContext.moduleStaticContext;
        String moduleURI = moduleStaticContext == null ? null : moduleStaticContext.getLocationURI();
        int lineNumber   = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();

        Object[] args = new Object[] { arg };

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args, throwable);
    }

    XQueryException createStaticAnalysisException(String key, Expression expression, Object[] args)
    {
        ModuleStaticContext staticContext = analysisContext.moduleStaticContext;
        String moduleURI = staticContext == null ? null : staticContext.getLocationURI();
        int lineNumber   = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args);
    }

    XQueryException createStaticAnalysisException(String key, Expression expression, Object[] args, Throwable throwable)
    {
        ModuleStaticContext staticContext = analysisContext.moduleStaticContext;
        String moduleURI = staticContext == null ? null : staticContext.getLocationURI();
        int lineNumber   = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args, throwable);
    }

    /**
     * Static variant taking the module explicitly; used when the error belongs to a module other
     * than the current one, such as the declaring module of a circular variable.
     */
    static XQueryException createStaticAnalysisException(String key, Expression expression, Object[] args, ModuleStaticContext moduleStaticContext)
    {
        ModuleStaticContext staticContext = moduleStaticContext;
        String moduleURI = staticContext == null ? null : staticContext.getLocationURI();
        int lineNumber   = expression.getLineNumber();
        int columnNumber = expression.getColumnNumber();

        int position = -1;
        return new StaticAnalysisException(key, moduleURI, lineNumber, columnNumber, position, args);
    }

    //--------------------------------------------------------------------------
    //-- LocationLibraryModule -------------------------------------------------
    //--------------------------------------------------------------------------

    public static class LocationLibraryModule
        extends LibraryModule
    {
        /**
         * Location URI under which this pre-parsed module is matched by module imports and
         * registered in the static context.
         */
        final String locationURI;

        public LocationLibraryModule(ModuleDecl libraryModuleDecl, Prolog libraryProlog, String locationURI)
        {
            super(null, libraryModuleDecl, libraryProlog);
            this.locationURI = locationURI;
        }

        /**
         * Clones the module declaration and prolog, keeps the location URI, and brackets the clone
         * with the pre- and post-visitors of a renaming context when cloning runs under one.
         */
        public Expression _cloneExpression(Expression.CloneContext context)
            throws XQueryException
        {
            if (context.uniqueVariableNameContext != null) {
                context.uniqueVariableNameContext.preVisitor.visit(this);
            }
            ModuleDecl clonedModuleDecl = (ModuleDecl)moduleDecl._cloneExpression(context);
            Prolog clonedProlog = this.prolog == null ? null : (Prolog)this.prolog._cloneExpression(context);
            LocationLibraryModule clone = new LocationLibraryModule(clonedModuleDecl, clonedProlog, locationURI);
            cloneCommonExpressionProperties(context, this, clone);
            if (context.uniqueVariableNameContext != null) {
                context.uniqueVariableNameContext.postVisitor.visit(clone);
            }
            return clone;
        }

        public String getLocationURI()
        {
            return locationURI;
        }
    }

    //-------------------------------
    //-- StaticAnalysisException -----
    //-------------------------------

    protected static class StaticAnalysisException
        extends XQueryException
    {

        /**
         * Formats the single argument with toString() before handing it to the message catalog,
         * then sets the location fields.
         */
        protected StaticAnalysisException(String key, String moduleURI, int lineNumber, int columnNumber, int position, Object arg)
        {
            super(key, XQXMLMessage.Messages, arg.toString());

            setModuleURI(moduleURI);
            setLineNumber(lineNumber);
            setColumnNumber(columnNumber);
            setPosition(position);
        }

        /**
         * Same as the single-argument form, and also records the given XQuery error code.
         */
        protected StaticAnalysisException(String key, String errorCode, String moduleURI, int lineNumber, int columnNumber, int position, Object arg)
        {
            super(key, XQXMLMessage.Messages, arg.toString());

            setModuleURI(moduleURI);
            setLineNumber(lineNumber);
            setColumnNumber(columnNumber);
            setPosition(position);
            setXQueryErrorCode(errorCode);
        }

        protected StaticAnalysisException(String key, String moduleURI, int lineNumber, int columnNumber, int position, Object[] args)
        {
            // The argument array is passed to the message catalog as it is, so null means no
            // arguments.
            super(key, XQXMLMessage.Messages, args);

            setModuleURI(moduleURI);
            setLineNumber(lineNumber);
            setColumnNumber(columnNumber);
            setPosition(position);
        }

        protected StaticAnalysisException(String key, String moduleURI, int lineNumber, int columnNumber, int position, Object[] args, Throwable cause)
        {
            // As above, with the underlying cause attached.
            super(key, XQXMLMessage.Messages, args, cause);

            setModuleURI(moduleURI);
            setLineNumber(lineNumber);
            setColumnNumber(columnNumber);
            setPosition(position);
        }

        protected StaticAnalysisException(String key, String moduleURI, int lineNumber, int columnNumber, int position)
        {
            // No message arguments.
            super(key, XQXMLMessage.Messages);

            setModuleURI(moduleURI);
            setLineNumber(lineNumber);
            setColumnNumber(columnNumber);
            setPosition(position);
        }
    }

    //--------------------------------------------------------------------------
    //-- anonymous Functor classes ---------------------------------------------
    //--------------------------------------------------------------------------

    private class CheckUnsupportedConstructs
        implements AllExpressionVisitor.Functor
    {
        public CheckUnsupportedConstructs() {}

        public void fPre(Expression expression)
            throws XQueryException {
        }

        /**
         * Runs after each node of the renaming walk, so the node's children are already flagged:
         * it sets a FLWOR's updating flag from its return clause, then, for an updating node,
         * leaves it alone under the parent kinds listed first and records an error under any other
         * parent.
         */
        public void fPost(Expression expression)
            throws XQueryException
        {
            switch (expression.getExpressionKind()) {
                case Expression.FLWOR_EXPR: {
                    FLWORExpr expr = (FLWORExpr) expression;

                    //the updating flag of a flwor expr is based on the return expression
                    expr.setUpdating(expr.getReturnExpression().isUpdating());
                }

            }

            if (expression.isUpdating()) {
               // report parents that cannot have an updating child
               Expression parent = expression.getParent();
               if (parent != null) {
                   switch (parent.getExpressionKind()) {
                       case Expression.CASE_CLAUSE:
                       case Expression.EXPR:
                       case Expression.FLWOR_EXPR:
                       case Expression.FUNCTION_CALL:
                       case Expression.FUNCTION_DECL:
                       case Expression.IF_EXPR:
                       case Expression.MAIN_MODULE:
                       case Expression.PROLOG:
                       case Expression.TYPESWITCH_EXPR:
                       case Expression.TRANSFORM_EXPR:
                           break;

                       case Expression.VAR_DECL: {
                            VarDecl varDecl = (VarDecl) parent;
                            int type = varDecl.getType();
                            // Variable declarations of type 2301 or 2302 accept an updating child
                            // only under allowUpdatingForLet (else SA0078); any other variable
                            // kind records SA0074 with the E0104 message.
                            if (type == 2301 || type == 2302) {

                                if (!allowUpdatingForLet) {
                                    setInvalidUpdating(createStaticAnalysisException("SA0078", expression));
                                }

                            }
                            else {
                                String key = "SA0074";
                                String messageString = XQXMLMessage.Messages.getMessageWithoutPrefix("E0104");
                                setInvalidUpdating(createStaticAnalysisException(key, expression, messageString));
                            }

                        }
                        break;

                        default: {
                            String parentString = parent.getExpressionDescription();
                            // The parent's description, with its first letter capitalized, fills
                            // the SA0075 message.
                            String parentDescription = parentString.substring(0,1).toUpperCase() + parentString.substring(1);
                            setInvalidUpdating(createStaticAnalysisException("SA0075", expression,
                                parentDescription
                            ));
                            break;
                        }
                   }
               }
            }
        }
    }

    /**
     * Per-module state of one analyze call; a new one is made for each module, and the importer's
     * own state is restored afterwards.
     */
    private final class AnalysisContext
    {
        //--------------------------------------------------------------------------
        //-- members ---------------------------------------------------------------
        //--------------------------------------------------------------------------

        public final String moduleURI; // could be null
        /**
         * Location URI of the module, used for error positions and type location mappings.
         */
        public final String locationURI; // could be null

        public final ModuleStaticContext moduleStaticContext;

        /**
         * Namespace bindings built by pass 1 and stored on the module by finalizeModuleAnalysis.
         */
        public final NamespaceContextImpl namespaces;
        /**
         * Variable scope the renaming walk uses for this module.
         */
        public final XQueryVariableContext variables;

        // Prolog flags
        public boolean baseURIDeclared;
        /**
         * Each of these flags is set by the first declaration of its kind in the module, so a
         * second declaration of that kind is an error.
         */
        public boolean defaultCollationDeclared;
        public boolean copyNamespacesDeclared;
        public boolean constructionDeclared;
        public boolean boundarySpaceDeclared;
        public boolean emptyOrderingDeclared;
        public boolean orderingModeDeclared;
        public boolean revalidationModeDeclared;

        /**
         * Non-null while a function body is walked; it forbids initial-context use and routes
         * calls and variable references into the function's dependencies.
         */
        public FunctionDecl currentFunctionDecl;
        /**
         * Non-null while a prolog variable's initializer is walked; it routes references into that
         * variable's dependencies.
         */
        public VarDecl currentPrologVarDecl;
        public List currentDependencies; // Dependencies for function declaration or prolog variable declaration

        public boolean inInitialContext; // True if analysing the first expression in a path expression
        public boolean dependingOnInitialContextItem; // True if analysing or if analysed expression depend on the initial context expression

        //--------------------------------------------------------------------------
        //-- constructor -----------------------------------------------------------
        //--------------------------------------------------------------------------

        public AnalysisContext(ModuleStaticContext moduleStaticContext)
            throws XQueryException
        {
            // Every module context starts from the query-wide defaults rather than from its
            // importer's declarations.
            assert moduleStaticContext != null;

            this.moduleStaticContext = moduleStaticContext;

            moduleURI   = moduleStaticContext.getModuleURI();
            locationURI = moduleStaticContext.getLocationURI();

            // Starts from the static context's default bindings.
            namespaces = new XQueryNamespaceContext(staticContext);
            variables  = new XQueryVariableContext();

            baseURIDeclared = false;
            baseURIDeclared             = false;
            defaultCollationDeclared    = false;
            copyNamespacesDeclared      = false;
            constructionDeclared        = false;
            boundarySpaceDeclared       = false;
            emptyOrderingDeclared       = false;
            orderingModeDeclared        = false;
            revalidationModeDeclared    = false;

            currentFunctionDecl = null;
            currentPrologVarDecl = null;

            // The module's top level is in initial-context position until a path, step or filter
            // clears the flag.
            inInitialContext = true;
            dependingOnInitialContextItem = false;
        }

        //--------------------------------------------------------------------------
        //-- public methods --------------------------------------------------------
        //--------------------------------------------------------------------------

        public boolean isMainModule() { return moduleURI == null; }
    }

    /**
     * No members of its own; each module gets a separate instance as its variable scope.
     */
    private final class XQueryVariableContext
        extends VariableContext
    {
    }

    /**
     * Namespace context seeded from a static context's module defaults, or from the built-in
     * defaults when created without one.
     */
    public final static class XQueryNamespaceContext
        extends NamespaceContextImpl
    {

        //--------------------------------------------------------------------------
        //-- members ---------------------------------------------------------------
        //--------------------------------------------------------------------------

        private final StaticContext staticContext;

        //--------------------------------------------------------------------------
        //-- constructor -----------------------------------------------------------
        //--------------------------------------------------------------------------

        public XQueryNamespaceContext()
            throws XQueryException
        {
            // Without a static context, restoreDefaults uses the built-in default namespaces.
            this(null);
        }

        XQueryNamespaceContext(StaticContext staticContext)
            throws XQueryException
        {
            super(false);

            this.staticContext = staticContext;

            // Restore defaults.
            restoreDefaults();
        }

        //--------------------------------------------------------------------------
        //-- public methods --------------------------------------------------------
        //--------------------------------------------------------------------------

        public void restoreDefaults()
        {
            // Chooses the default element namespace, default function namespace and prefix
            // bindings from the static context when there is one, else from the built-in defaults,
            // then resets the context to them.
            NamespaceContext.NamespaceDeclaration defaultElementNamespace  = null;
            NamespaceContext.NamespaceDeclaration defaultFunctionNamespace = null;
            Map defaultNamespaces = null;

            if (staticContext == null) {
                defaultElementNamespace = StaticContext.ModuleProperties.DefaultElementTypeNamespace;
                defaultFunctionNamespace = StaticContext.ModuleProperties.DefaultFunctionNamespace;
                // The built-in map is copied so the shared defaults are not changed through this
                // context.
                defaultNamespaces = new HashMap(StaticContext.ModuleProperties.DefaultNamespaces);
            }
            else {
                StaticContext.ModuleProperties properties = staticContext.getModuleDefaults();
                defaultElementNamespace = properties.getDefaultElementTypeNamespaceDeclaration();
                defaultFunctionNamespace = properties.getDefaultFunctionNamespaceDeclaration();
                // All in-scope bindings of the module defaults are taken, including those the
                // flags select.
                defaultNamespaces = properties.getInScopeNamespaces(true, true, true);
                defaultNamespaces.remove(null); // drop the default (unprefixed) namespace entry
            }
            assert defaultElementNamespace != null;
            assert defaultFunctionNamespace != null;
            assert defaultNamespaces != null;

            // Restore defaults.
            restoreDefaults(defaultElementNamespace, defaultFunctionNamespace, defaultNamespaces);
        }
    }

    private final class ResolveQNameVisitor
        extends NamespaceScopeVisitor
    {

        //--------------------------------------------------------------------------
        //-- members ---------------------------------------------------------------
        //--------------------------------------------------------------------------

        private static final int PRINCIPAL_NODE_KIND_NONE = -1;
        /**
         * Markers for the kind of node a name test selects; the numbers are only compared with
         * each other.
         */
        private static final int PRINCIPAL_NODE_KIND_ELEMENT = 800;
        private static final int PRINCIPAL_NODE_KIND_ATTRIBUTE = 801;

        /**
         * Reset per module in resolveQNames; a second default namespace declaration of the same
         * kind is SA0026.
         */
        private boolean defaultElementNamespaceDeclared;
        private boolean defaultTypeNamespaceDeclared;

        /**
         * Set per axis step so a name test inside knows whether it selects attributes.
         */
        private int currentPrincipalNodeKind;

        /**
         * True only while convertOptionalXsQNameToQName visits a constructor's name call; it makes
         * the string-literal branch of subVisit(FunctionCall) substitute the parsed QName for the
         * call.
         */
        private boolean convertXsQNameToQName;

        //--------------------------------------------------------------------------
        //-- constructor -----------------------------------------------------------
        //--------------------------------------------------------------------------

        public ResolveQNameVisitor()
        {
            super(true, StaticAnalyzer.this);
        }

        //--------------------------------------------------------------------------
        //-- public methods --------------------------------------------------------
        //--------------------------------------------------------------------------

        public void resolveQNames(Expression expression, boolean saveNamespaceContext)
            throws XQueryException
        {
            // Per-module flags start over, since each module may declare its own default
            // namespaces.
            defaultElementNamespaceDeclared = false;
            defaultTypeNamespaceDeclared    = false;

            currentPrincipalNodeKind = PRINCIPAL_NODE_KIND_NONE;

            convertXsQNameToQName    = false;

            super.scopeNamespaces(analysisContext.namespaces, expression, saveNamespaceContext);
        }

        //--------------------------------------------------------------------------
        //-- NamespaceScopeVisitor methods -----------------------------------------
        //--------------------------------------------------------------------------

        protected void subVisit(CompElemConstructor elementConstructor)
            throws XQueryException
        {
            // A computed element name given as a string literal or as a call on a literal is
            // turned into a QName first; convert records that, so an unbound prefix then reports
            // XQDY0074 instead of XPST0081.
            Expression nameExpression = convertOptionalXsQNameToQName(convertOptionalLiteralToQName(elementConstructor.getName()));
            boolean convert = nameExpression != elementConstructor.getName();
            elementConstructor.setName(nameExpression);

            if (nameExpression.getExpressionKind() == Expression.QNAME) {
                QName name = (QName)nameExpression;
                resolveElementName(name, convert);
            }

            super.subVisit(elementConstructor);
        }

        protected void subVisit(DirElemConstructor elementConstructor)
            throws XQueryException
        {
            // Check namespace and QName definitions
            if (elementConstructor.hasAttributes()) {
                // Duplicate attributes are detected by resolved name key, so p:a and q:a bound to
                // the same URI clash.
                Set attributeSet = new HashSet();

                ExpressionList attributeList = elementConstructor.getAttributes();
                for (int i = 0; i < attributeList.size(); i++) {
                    Attribute attribute = (Attribute)attributeList.get(i);

                    String prefix = getDeclaredNamespacePrefix(attribute.getName());
                    // An attribute for which getDeclaredNamespacePrefix returns a prefix gets the
                    // fixed URI instead of prefix resolution, and a duplicate among such
                    // attributes is SA0031 rather than SA0022.
                    if (prefix == null) {
                        resolveAttributeName(attribute.getName(), false, false);
                    }
                    else {
                        attribute.getName().setNamespaceURI("http://www.w3.org/TR/REC-xml-names");
                    }

                    Object valueKey = attribute.getName().getValueKey();
                    if (attributeSet.contains(valueKey)) {
                        String errorCode = prefix == null ? "SA0022" : "SA0031";
                        QName name = attribute.getName();
                        throw createStaticAnalysisException(errorCode, name, name);
                    }
                    attributeSet.add(valueKey);
                }
            }

            // The element name is resolved after its attributes have been checked.
            resolveElementName(elementConstructor.getName(), false);

            super.subVisit(elementConstructor);
        }

        protected void subVisit(DefaultNamespaceDecl defaultNamespaceDecl)
            throws XQueryException
        {
            // Function and element default namespace declarations are tracked separately; the
            // function kind uses the flag named defaultTypeNamespaceDeclared.
            if (defaultNamespaceDecl.getType() == DefaultNamespaceDecl.FUNCTION) {
                if (defaultTypeNamespaceDeclared) {
                    throw createStaticAnalysisException("SA0026", defaultNamespaceDecl);
                }
                defaultTypeNamespaceDeclared = true;
            }
            else {
                if (defaultElementNamespaceDeclared) {
                    throw createStaticAnalysisException("SA0026", defaultNamespaceDecl);
                }
                defaultElementNamespaceDeclared = true;
            }

            super.subVisit(defaultNamespaceDecl);
        }

        public void visit(AxisStep axisStep)
            throws XQueryException
        {
            int outerPrincipalNodeKind = currentPrincipalNodeKind;
            // Name tests under the attribute axis select attributes; any other axis is treated as
            // selecting elements, and the outer kind is restored after the step.
            currentPrincipalNodeKind = axisStep.getAxis() == AxisStep.ATTRIBUTE ?
                PRINCIPAL_NODE_KIND_ATTRIBUTE :
                PRINCIPAL_NODE_KIND_ELEMENT;

            super.visit(axisStep);

            currentPrincipalNodeKind = outerPrincipalNodeKind;
        }

        public void visit(MainModule mainModule)
            throws XQueryException
        {
            super.visit(mainModule);
            visitModule(mainModule);
        }

        public void visit(LibraryModule libraryModule)
            throws XQueryException
        {
            super.visit(libraryModule);
            visitModule(libraryModule);
        }

        private void visitModule(Module module)
            throws XQueryException
        {
            if (module.hasAllPragmas()) {
                ExpressionIterator iterator = module.getAllPragmas().iterator();
                while (iterator.hasNext()) {
                    Pragma pragma = (Pragma)iterator.next();
                    resolvePragmaName(pragma.getName());
                    staticContext.processPragma(pragma);
                }
            }
        }

        public void visit(AtomicType atomicType)
            throws XQueryException
        {
            // Atomic type names resolve like element names, with wildcards kept and
            // xpath-datatypes names moved to XML Schema.
            resolveTypeName(atomicType.getName());

            super.visit(atomicType);
        }

        public void visit(AttributeTest attributeTest)
            throws XQueryException
        {
            // The attribute name resolves without a namespace when unprefixed; the type name
            // resolves like other type names.
            resolveAttributeName(attributeTest.getAttributeName(), false, false);
            resolveTypeName(attributeTest.getTypeName());

            super.visit(attributeTest);
        }

        public void visit(CastExpr castExpr)
            throws XQueryException
        {
            // A cast of a string literal to xs:QName is replaced, after the children are walked,
            // by a built-in XS_QNAME call on the whitespace-collapsed literal, once the literal's
            // prefix is known to be bound in scope.
            super.visit(castExpr);

            QName          name = castExpr.getSingleType().getAtomicType().getName();
            QName          name2;
            Expression     e;
            FunctionCall   fc;
            String         uri = name.getNamespaceURI();

            if (uri != null && uri.equals("http://www.w3.org/2001/XMLSchema")) {
                if (name.getLocalPart().equals("QName")) {
                    e = castExpr.getExpression();
                    if (Literal.isStringLiteral(e)) {
                        final Literal l = (Literal)e;

                        //CastAs and casting functions always have whitespace set to "collapse"
                        applyWhitespaceFacetCollapse(l);

                        //build a QName fron the string
                        name2 = QName.valueOf(l.getCharacters());

                        //verify that the prefix of the QName is bound to a namespace
                        resolveXsQName(name2, l);

                        //generate a function call with qname result type to take the
                        //place of the literal
                        fc = StaticContext
                            .      createBuiltInFunctionCall(BuiltInFunctions.XS_QNAME,
                                                             DefaultExpressionList.create(l));
                             // The replacement keeps the cast's position for errors raised on it.
                             fc.copyLineColumnNumbering(castExpr);
                        setSubstituteExpression(fc);
                    }
                }
            }
        }
        /**
         * Collapses whitespace in a string literal in place and, if the text was rebuilt, rewrites
         * the literal's unparsed form with the same quote character. Example: "  a \t b  " becomes
         * "a b": each run of whitespace is copied as one space, then the leading and trailing
         * spaces are removed.
         */
        private void applyWhitespaceFacetCollapse(Literal l)
        {

                  String characters = l.getCharacters();
                  String initialCharacters = characters;

                  //Whitespace facet "collapse": tab, line feed and carriage return characters are replaced
                  //with spaces, consecutive spaces are collapsed to a single space, and leading and
                  //trailing spaces are removed.
                  StringBuffer sb = null;
                  int k = characters.length();
                  for (int i=0; i < k; i++) {
                      char ch = characters.charAt(i);
                      // No buffer is made before the first whitespace character, so a literal
                      // without whitespace keeps the same String object.
                      if (ch=='\t' || ch=='\n' || ch=='\r' || ch==' ') {
                          if (sb==null) {
                              // first whitespace character:
                              // initialize, then append the characters so far
                              sb=new StringBuffer();
                              for (int j=0; j<i; j++) {
                                  char charAtJ = characters.charAt(j);
                                  sb.append(charAtJ);
                              }
                           }
                          //now append a space, and skip all following whitespace characters.
                          sb.append(' ');
                          // Shares i with the outer loop, so the outer i++ moves past the
                          // non-whitespace character appended here.
                          for (i=i+1; i < k; i++) {
                              ch=characters.charAt(i);
                              if (!(ch=='\t' || ch=='\n' || ch=='\r' || ch==' ')) {
                                 // append the first non-whitespace character
                                 sb.append(ch);
                                 break;
                              }
                          }
                      } else {
                          // only copy explicitly once sb is used for the result
                          if (sb!=null) {
                              sb.append(ch);
                          }
                      }
                  }

                  // At most one leading and one trailing space can remain, since every run was
                  // collapsed to a single space.
                  if (sb!=null) {
                      //if we have a trailing space at the end delete it
                      int len = sb.length();
                      if (len>0 && sb.charAt(len-1)==' ') {
                          sb.deleteCharAt(--len);
                      }
                      //if there's a leading space, delete it
                      if (len>0 && sb.charAt(0)==' ') {
                          sb.deleteCharAt(0);
                      }
                      characters=sb.toString();
                  }

                  // Reference comparison: true whenever the buffer was used, since the result is
                  // then a new String.
                  if (characters!=initialCharacters) {
                      l.setCharacters(characters);
                      //update the unparsed characters: keep the quote character of the literal
                      //and re-serialize the content between the quotes
                      char quoteType = l.getUnparsedCharacters().charAt(0);
                      FastStringBuffer xqcb = new FastStringBuffer();
                      xqcb.append(quoteType);
                      SerializeExpressionVisitor.appendCharacterContent(xqcb, characters, quoteType);
                      xqcb.append(quoteType);
                      l.setUnparsedCharacters(xqcb.toString());
                  }

          }
        public void visit(CaseClause caseClause)
            throws XQueryException
        {
            // A case clause variable resolves like any variable name, so an unprefixed name has no
            // namespace.
            if (caseClause.hasVarName()) {
                resolveVariableName(caseClause.getVarName().getName());
            }

            super.visit(caseClause);
        }

        protected void subVisit(CompAttrConstructor attributeConstructor)
            throws XQueryException
        {
            // Same literal and call conversion as for element constructors.
            Expression nameExpression = convertOptionalXsQNameToQName(convertOptionalLiteralToQName(attributeConstructor.getName()));
            boolean convert = nameExpression != attributeConstructor.getName();
            attributeConstructor.setName(nameExpression);

            if (nameExpression.getExpressionKind() == Expression.QNAME) {
                QName name = (QName)attributeConstructor.getName();

                // [err:XQST0045] It is a static error ... or to bind a prefix to the XML namespace
                if (getDeclaredNamespacePrefix(name) != null) {
                    throw createStaticAnalysisException("SA0039", attributeConstructor, name);
                }

                // allowRedeclaration lets the xmlns prefix resolve to the fixed URI, which the
                // check below then rejects with SA0039.
                resolveAttributeName(name, convert, true);

                String uri = name.getNamespaceURI();
                if (uri != null) {
                    // [err:XQST0045] It is a static error ... or to bind a prefix to the XML namespace
                    if ("http://www.w3.org/TR/REC-xml-names".equals(uri)) {
                        throw createStaticAnalysisException("SA0039", attributeConstructor, name);
                    }
                }
            }

            super.subVisit(attributeConstructor);
        }

        public void visit(CompPIConstructor compPIConstructor)
            throws XQueryException
        {
            Expression e = compPIConstructor.getPITarget();
            // Kind 79 is the Literal case and 77 the CompNCName case, as the casts show; after a
            // literal is replaced, k is set to 77 so the "xml" test below also applies to it.
            int           k = e.getExpressionKind();
            String        s;

            //a string literal target is normalized and replaced by a CompNCName
            if (k == 79) {
                // A string literal target is collapsed, checked as an NCName (SA0040) and replaced
                // by a CompNCName at the same position.
                Literal l = (Literal)e;
                if (l.isString()) {
                    applyWhitespaceFacetCollapse(l);
                    s = l.getCharacters();
                    if (!Parser.isValidNCName(s)) {
                        throw createStaticAnalysisException("SA0040", e, s);
                    }
                    Expression literalTarget = e;
                    e = new CompNCName(s);
                    e.copyLineColumnNumbering(literalTarget);
                    k = 77;
                    compPIConstructor.setPITarget(e);
                }
            }
            if (k == 77) {
                s = ((CompNCName)e).getName();
                // The target "xml" is refused in any letter case (SA0041).
                if ("xml".equalsIgnoreCase(s)) {
                    throw createStaticAnalysisException("SA0041", e, s);
                }
            }

            super.visit(compPIConstructor);
        }


        public void visit(ElementTest elementTest)
            throws XQueryException
        {
            QName name1 = elementTest.getElementName();
            QName name2 = elementTest.getTypeName();

            // Both names go through resolveTypeName, so wildcards are kept and the default element
            // namespace applies to unprefixed names.
            resolveTypeName(name1);
            resolveTypeName(name2);

            super.visit(elementTest);
        }

        protected void subVisit(FunctionCall functionCall)
            throws XQueryException
        {
            // Resolve function name and arguments
            QName name = functionCall.getName();
            resolveFunctionName(name, functionCall.getExpressionKind());
            String uri = name.getNamespaceURI();
            assert uri != null;
            // An unprefixed call with no default function namespace ends up with an empty URI and
            // is rejected here.
            if (uri.length() == 0) {
                throw createStaticAnalysisException("SA0025", name, name);
            }
            functionCall.setName(name);

            int builtInFunction = functionCall.getBuiltInFunction();

            // Built-in 50042 with a string literal argument: the literal is collapsed and parsed
            // as a QName, using FORG0001 for a bad name. When the call is a constructor's name it
            // is replaced by that QName; anywhere else only the QName's prefix is checked against
            // the scope.
            if (builtInFunction == 50042) {
                verifyFunctionCall(functionCall, analysisContext.moduleStaticContext);
                assert functionCall.getArguments().size() == 1;

                Expression v = functionCall.getArguments().get(0);
                if (Literal.isStringLiteral(v)) {
                    Literal argument = (Literal)v;

                    //CastAs and casting functions always have whitespace set to "collapse"
                    applyWhitespaceFacetCollapse(argument);

                    QName qName = (QName)convertOptionalLiteralToQName(argument, "FORG0001");
                    if (convertXsQNameToQName) {
                        setSubstituteExpression(qName);
                    }
                    else {
                        resolveXsQName(qName, functionCall);
                    }
                }
            }
            else if (builtInFunction == 50020) {
                assert functionCall.getArguments().size() == 2;
                // Built-in 50020 needs a string literal as its second argument (SA0007).
                Expression node = functionCall.getArguments().get(1);

                // the second argument must be a string literal
                if (node.getExpressionKind() != Expression.LITERAL || !((Literal)node).isString()) {
                    Object[] args = new Object[] {Integer.toString(2), functionCall.getName()};
                    throw createStaticAnalysisException("SA0007", functionCall, args);
                }
            }

            super.subVisit(functionCall);
        }

        public void visit(FunctionDecl functionDecl)
            throws XQueryException
        {
            // Resolve function name and arguments
            QName name = functionDecl.getName();
            // Checks run in this order: empty namespace SA0024, reserved XQuery namespace SA0014,
            // non-external function in a ELLEFENFunctionReservedNamespaceURIs namespace SA0063,
            // external function outside those namespaces and "ddtekjava:" SA0060, existing
            // built-in SA0064, existing user function SA0015, then library namespace SA0057.
            resolveFunctionName(name, functionDecl.getExpressionKind());

            // The checks below rely on name already carrying its resolved URI.
            String uri = name.getNamespaceURI();
            assert uri != null;
            if (uri.length() == 0) {
                throw createStaticAnalysisException("SA0024", name, name);
            }

            // Functions may not be declared in reserved XQuery namespaces
            if (XQueryFunctionReservedNamespaceURIs.contains(uri)) {
                Object[] args = new Object[]{name, uri};
                throw createStaticAnalysisException("SA0014", name, args);
            }

            // Protect reserved name spaces for ELLEFEN proprietary functions
            boolean isExternal = functionDecl.isExternal();
            boolean isReserved = ELLEFENFunctionReservedNamespaceURIs.contains(uri);
            if (!isExternal && isReserved) {
                Object[] args = new Object[]{name, uri};
                throw createStaticAnalysisException("SA0063", name, args);
            }

            // External functions must be in a reserved namespace or a Java function namespace
            if (isExternal && !isReserved && !uri.startsWith("ddtekjava:")) {
                Object[] args = new Object[]{"ddtekjava:", uri};
                throw createStaticAnalysisException("SA0060", name, args);
            }

            // Records that the query declares a native function.
            if (functionDecl.isNative()) {
                staticContext.setNativeFunction(true);
            }

            // A declaration with the same name and arity that already exists is refused: SA0064 if
            // it is a built-in, otherwise SA0015 naming the earlier declaration's position.
            FunctionDecl[] decls = staticContext.getFunction(name, functionDecl.nrOfParameters());
            if (decls.length > 0) {
                // Cannot overwrite built-in functions
                if (decls[0].isBuiltIn()) {
                    Object[] args = new Object[] {decls[0].getName().toString()};
                    throw createStaticAnalysisException("SA0064", name, args);
                }

                // Cannot overwrite previously declared function
                ModuleStaticContext moduleStaticContext = staticContext.getModuleOfFunction(name,
                                                                                           functionDecl.nrOfParameters());
                Object[] args = new Object[] { name.toString(),
                                               XQXMLMessage.getPositionMessage(decls[0], moduleStaticContext)
                };
                throw createStaticAnalysisException("SA0015", name, args);
            }

            // Functions of a library module must be in the target namespace of the module
            if (analysisContext.moduleURI != null && !equalsURI(analysisContext.moduleURI, name.getNamespaceURI())) {
                throw createStaticAnalysisException("SA0057", functionDecl);
            }

            // Add function definition to the static context before parsing/resolving function body
            analysisContext.moduleStaticContext.addFunction(functionDecl);

            super.visit(functionDecl);
        }

        public void visit(NameTest nameTest)
            throws XQueryException
        {
            // Name tests go through resolveNameTestName, which uses the principal node kind set by
            // the enclosing axis step.
            resolveNameTestName(nameTest.getName());
            super.visit(nameTest);
        }

        public void visit(SchemaAttributeTest schemaAttributeTest)
            throws XQueryException
        {
            resolveTypeName(schemaAttributeTest.getAttributeName());

            super.visit(schemaAttributeTest);
        }

        public void visit(OptionDecl optionDecl)
            throws XQueryException
        {
            // Option names must be prefixed before they resolve.
            resolveOptionName(optionDecl.getName());
            super.visit(optionDecl);
        }

        public void visit(SchemaElementTest schemaElementTest)
            throws XQueryException
        {
            resolveTypeName(schemaElementTest.getElementName());

            super.visit(schemaElementTest);
        }

        public void visit(SchemaImport schemaImport)
            throws XQueryException
        {
            // Every schema import is rejected with SA0012.
            throw createStaticAnalysisException("SA0012", schemaImport);
        }

        public void visit(TypeswitchExpr typeswitchExpr)
            throws XQueryException
        {
            if (typeswitchExpr.hasDefaultVarName()) {
                // The default clause variable resolves like any variable name.
                resolveVariableName(typeswitchExpr.getDefaultVarName().getName());
            }

            super.visit(typeswitchExpr);
        }

        public void visit(VarDecl varDecl)
            throws XQueryException
        {
            // Variable names are resolved before the superclass walk so declarations and
            // references carry URIs when the renaming pass matches them.
            resolveVariableName(varDecl.getName());
            super.visit(varDecl);
        }

        public void visit(VarName varName)
            throws XQueryException
        {
            resolveVariableName(varName.getName());
            super.visit(varName);
        }

        //--------------------------------------------------------------------------
        //-- protected methods -----------------------------------------------------
        //--------------------------------------------------------------------------

        protected void addNamespaceDeclaration(boolean context, int origin, String prefix, String uri,
                                               Expression expression)
            throws XQueryException
        {
            // Every namespace declaration met in scope is validated before it is added.
            verifyNamespaceDeclaration(context, prefix, uri, expression);
            super.addNamespaceDeclaration(context, origin, prefix, uri, expression);
        }

        //--------------------------------------------------------------------------
        //-- private methods -------------------------------------------------------
        //--------------------------------------------------------------------------

        private void resolveFunctionName(QName name, int expressionKind)
            throws XQueryException
        {
            // An unprefixed name takes the default function namespace, and an unset default
            // becomes "", which callers reject. Names in the xpath-datatypes namespace whose local
            // part is in XdtTypeNames move to the XML Schema namespace with prefix ellefen-xs; for
            // example, untypedAtomic in that namespace becomes an XML Schema name.
            if (name == null) return;
            assert expressionKind == 32 || expressionKind == 33;

            // Resolve prefix
            String prefix = name.getPrefix();
            String uri = null;
            if (prefix == null) {
                // Without a prefix the default function namespace applies, which may be unset.
                uri = analysisContext.namespaces.getDefaultFunctionNamespace();
            }
            else {
                uri = analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    // [err:XPST0081] - prefix is not defined for function name
                    Object[] args = new Object[] {"err:XPST0081", prefix};
                    // An unbound function prefix is SA0001 with XPST0081.
                    throw createStaticAnalysisException("SA0001", name, args);
                }
            }
            name.setNamespaceURI(uri != null ? uri : "");
            // Resolve datatype namespaces to XQuery Schema
            if(name != null && StringUtility.equals("http://www.w3.org/2005/xpath-datatypes",name.getNamespaceURI()))  {
                // for special namespace "untyped","untypedAtomic","anyAtomicType","yearMonthDuration","dayTimeDuration"
                if (XdtTypeNames.contains(name.getLocalPart())) {
                    name.setPrefix("ellefen-xs");
                    name.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
                }
            }
        }

        /**
         * Unprefixed names take the default element/type namespace; a prefixed name must be bound
         * in scope, else SA0001 with XQDY0074 for converted names or XPST0081 otherwise.
         */
        private void resolveElementName(QName name, boolean convert)
            throws XQueryException
        {
            if (name == null) return;

            // Resolve prefix
            String prefix = name.getPrefix();
            if (prefix == null) {
                // Default element namespace
                name.setNamespaceURI(analysisContext.namespaces.getDefaultElementTypeNamespace());
            }
            else {
                String uri = analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    String errorCode = convert ? "err:XQDY0074" : "err:XPST0081";
                    Object[] args = new Object[] {errorCode, prefix};
                    throw createStaticAnalysisException("SA0001", name, args);
                }
                name.setNamespaceURI(uri);
            }
        }

        /**
         * Wildcards first; then an unprefixed attribute name gets no namespace, the xmlns prefix
         * maps to the fixed URI when allowRedeclaration is set, and any other prefix must be
         * bound.
         */
        private void resolveAttributeName(QName name, boolean convert, boolean allowRedeclaration)
            throws XQueryException
        {
            if (name == null) return;

            // Resolve wildcard name.
            if (resolveWildcardQName(name)) return;

            // Resolve prefix
            String prefix = name.getPrefix();
            if (prefix == null) {
                name.setNamespaceURI(null);
            }
            else if (allowRedeclaration && "xmlns".equals(prefix)) {
                name.setNamespaceURI("http://www.w3.org/TR/REC-xml-names");
            }
            else {
                String uri = analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    String errorCode = convert ? "err:XQDY0074" : "err:XPST0081";
                    Object[] args = new Object[] {errorCode, prefix};
                    throw createStaticAnalysisException("SA0001", name, args);
                }
                name.setNamespaceURI(uri);
            }
        }

        /**
         * Example: xdt:untypedAtomic, with xdt bound to the xpath-datatypes URI, ends as
         * ellefen-xs:untypedAtomic in the XML Schema namespace.
         */
        private void resolveTypeName(QName name)
            throws XQueryException
        {
            // Resolve wildcard name
            if (resolveWildcardQName(name)) return;

            resolveElementName(name, false);
            // Resolve datatype namespaces to XQuery Schema
            if(name != null && StringUtility.equals("http://www.w3.org/2005/xpath-datatypes",name.getNamespaceURI()))  {
                // for special namespace "untyped","untypedAtomic","anyAtomicType","yearMonthDuration","dayTimeDuration"
                if (XdtTypeNames.contains(name.getLocalPart())) {
                    name.setPrefix("ellefen-xs");
                    name.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
                }
            }
        }

        private void resolvePragmaName(QName name)
            throws XQueryException
        {
            // Non-null name
            assert name != null;

            // Resolve prefix
            if (name.getPrefix() == null) {
                // Pragma name must have namespace prefix
                Object[] args = new Object[] { Expression.getExpressionDescription(52, false)};
                throw createStaticAnalysisException("SA0020", name, args);
            }
            resolveElementName(name, false);
        }

        /**
         * Option names must be prefixed (SA0020) and otherwise resolve like element names.
         */
        private void resolveOptionName(QName name)
            throws XQueryException
        {
            // Non-null name
            assert name != null;

            // Resolve prefix
            if (name.getPrefix() == null) {
                // Option name must have namespace prefix
                Object[] args = new Object[] { Expression.getExpressionDescription(80, false)};
                throw createStaticAnalysisException("SA0020", name, args);
            }
            resolveElementName(name, false);
        }

        /**
         * Unprefixed variable names are in no namespace; prefixed ones resolve like element names.
         */
        private void resolveVariableName(QName name)
            throws XQueryException
        {
            assert name != null;
            // Resolve prefix
            if (name.getPrefix() == null) {
                name.setNamespaceURI(null);
            }
            else {
                resolveElementName(name, false);
            }
        }

        /**
         * Example: in attribute::id the name gets no namespace, while in child::id it gets the
         * default element namespace.
         */
        private void resolveNameTestName(QName name)
            throws XQueryException
        {
            assert name != null;

            // Resolve wildcard name
            if (resolveWildcardQName(name)) return;

            assert currentPrincipalNodeKind != PRINCIPAL_NODE_KIND_NONE;

            // Resolve prefix
            if (name.getPrefix() == null &&
                currentPrincipalNodeKind == PRINCIPAL_NODE_KIND_ATTRIBUTE) {
                name.setNamespaceURI(null);
            }
            else {
                resolveElementName(name, false);
            }
        }

        /**
         * Only the prefix is checked: a prefixed QName whose prefix is unbound is SA0035 naming
         * the function when the expression is a call, otherwise SA0001 with FONS0004.
         */
        private void resolveXsQName(QName qName, Expression expression)
            throws XQueryException
        {
            assert qName != null;
            assert expression != null;

            String prefix = qName.getPrefix();
            if (prefix != null &&
                analysisContext.namespaces.getNamespaceURI(prefix) == null) {
                // [err:FONS0004] prefix is not bound to namespace
                if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
                    FunctionCall functionCall = (FunctionCall)expression;
                    Object[] args = new Object[] {prefix, functionCall.getName()};
                    throw createStaticAnalysisException("SA0035", expression, args);
                }
                else {
                    Object[] args = new Object[] {"err:FONS0004", prefix};
                    throw createStaticAnalysisException("SA0001", expression, args);
                }
            }
        }

        /**
         * Example: * gets no namespace and *:a gets the namespace "*"; both return true so callers
         * skip prefix resolution. A name with a prefix and a wildcard local part, p:*, is resolved
         * normally.
         */
        private boolean resolveWildcardQName(QName name)
            throws XQueryException
        {
            if (name == null) return false;

            String prefix = name.getPrefix();
            if (prefix == null && "*".equals(name.getLocalPart())) {
                name.setNamespaceURI(null);
                return true;
            }
            else if (prefix != null && "*".equals(prefix)) {
                name.setNamespaceURI("*");
                return true;
            }
            return false;
        }

        private Expression convertOptionalLiteralToQName(Expression expr)
            throws XQueryException
        {
            // Constructor names use XQDY0074 for an invalid name.
            return convertOptionalLiteralToQName(expr, "XQDY0074");
        }

        /**
         * A string literal is split into prefix and local part, each checked as an NCName (SA0038
         * for the prefix, SA0037 for the local part), and returned as a new QName at the literal's
         * position; any other expression is returned unchanged.
         */
        private Expression convertOptionalLiteralToQName(Expression expr, String invalidNameErrorCode)
            throws XQueryException
        {
            assert expr != null;

            if (expr.getExpressionKind() == Expression.LITERAL) {
                Literal literal = (Literal)expr;
                if (literal.isString()) {
                    String[] prefixAndLocalPart = QName.parse(literal.getCharacters());
                    String prefix = prefixAndLocalPart[0];
                    String localPart = prefixAndLocalPart[1];
                    assert localPart != null;

                    if (!Parser.isValidNCName(prefix)) {
                        Object[] args = new Object[] {invalidNameErrorCode, prefix};
                        throw createStaticAnalysisException("SA0038", expr, args);
                    }

                    if (!Parser.isValidNCName(localPart)) {
                        Object[] args = new Object[] {invalidNameErrorCode, localPart};
                        throw createStaticAnalysisException("SA0037", expr, args);
                    }

                    QName name = new QName(prefix, localPart);
                    name.copyLineColumnNumbering(expr);
                    expr = name;
                }
            }
            return expr;
        }

        /**
         * Visits a call in conversion mode so the call handler can register a QName in place of
         * the call; if it did, the substitute is returned and the registration cleared so it is
         * not applied elsewhere.
         */
        private Expression convertOptionalXsQNameToQName(Expression expr)
            throws XQueryException
        {
            assert expr != null;

            if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
                convertXsQNameToQName = true;
                expr.accept(this);
                if (isSubstitutionRegistered()) {
                    expr = getSubstituteExpression();
                    resetSubstitution();
                }
                convertXsQNameToQName = false;
            }

            return expr;
        }
    }

    /**
     * Pass 3: replaces each use of the initial context item marked during the renaming walk with a
     * reference to contextItem, the prolog variable standing for it, and flags the static context
     * as having an external variable.
     */
    private class ReplaceInitialContextItemVisitor
        extends SubstituteVisitor
    {
        //--------------------------------------------------------------------------
        //-- ReplaceVisitor methods --------------------------------------------------
        //--------------------------------------------------------------------------

        public void visit(AxisStep expression)
            throws XQueryException
        {
            super.visit(expression);

            // Note: The NodeTest might be transformed to a variable name reference,
            //       if that is the case the AxisStep must contain a path expression
            //       in which the first step of the path expression is the variable name
            int    axisType = expression.getAxis();
            // Axis 1103 with an any-kind test is replaced by the variable reference alone; any
            // other step becomes a path whose first step is the reference.
            Expression nodeTest = expression.getNodeTest();
            if (nodeTest.isDependantOnInitialContext()) {
                assert !isSubstitutionRegistered();
                Expression nodeTest2 = createContextItemReference(expression);
                nodeTest2.copyLineColumnNumbering(expression);

                if ((axisType == 1103) && (nodeTest.getExpressionKind() == Expression.ANY_KIND_TEST)) {
                    setSubstituteExpression(nodeTest2);
                }
                else {
                    PathExpr pathExpression = new PathExpr(DefaultExpressionList.create(nodeTest2, expression));
                    pathExpression.copyLineColumnNumbering(expression);
                    setSubstituteExpression(pathExpression);
                }

                staticContext.setExternalVariable(true);
            }
        }

        public void visit(ContextItemExpr expression)
             throws XQueryException
        {
             super.visit(expression);

             // A dependent "." becomes the variable reference itself.
             if (expression.isDependantOnInitialContext()) {
                 assert !isSubstitutionRegistered();
                 Expression expression2 = createContextItemReference(expression);
                 expression2.copyLineColumnNumbering(expression);
                 setSubstituteExpression(expression2);
                 staticContext.setExternalVariable(true);
             }
        }

        public void visit(FunctionCall expression)
            throws XQueryException
        {
            super.visit(expression);

            if (expression.isDependantOnInitialContext()) {
                assert !isSubstitutionRegistered();
                assert expression.isContextItemFunction();

                Expression argument = createContextItemReference(expression);
                argument.copyLineColumnNumbering(expression);
                // The context-item function gets the reference as its explicit argument, typed
                // from the reference.
                Expression functionCall = FunctionCall.substituteContextItemFunction(expression,
                                                                                       argument,
                                                                                       argument.getXQType());
                setSubstituteExpression(functionCall);
                staticContext.setExternalVariable(true);
            }
        }

        public void visit(PathExpr pathExpr)
            throws XQueryException
        {
            // Example: a path a/b whose first step depends on the initial context becomes
            // $ctx/a/b, with the reference inserted in front, and is not walked further; any other
            // path is walked normally.
            boolean replace = false;
            Expression expression = pathExpr.getSteps().get(0);
            if (expression.getExpressionKind() == Expression.AXIS_STEP) {
                AxisStep axisStep = (AxisStep)expression;
                replace = axisStep.getNodeTest().isDependantOnInitialContext();
            }
            else {
                replace = pathExpr.isDependantOnInitialContext();
            }

            if (replace) {
                Expression expression2 = createContextItemReference(expression);
                expression2.copyLineColumnNumbering(expression);
                pathExpr.getSteps().add(0, expression2);
                staticContext.setExternalVariable(true);
            }
            else {
                super.visit(pathExpr);
            }
        }

        //
        // Internal methods
        //

        private Expression createContextItemReference(Expression expression)
            throws XQueryException
        {
            assert expression != null;

            // The declaration is created once per run and reused; without a context item type in
            // the static context, any use is SA0034.
            if (contextItem == null) {
                // Create an context item declaration.
                contextItem = new VarDecl(VarDecl.PROLOG, new QName("ellefen-context-item"));

                // Set context item type, verify that a context item is allowed.
                XQType type = staticContext.getContextItemType();
                if (type == null) {
                    // [err:XPDY0002] Context item is undefined.
                    Object[] args = null;
                    // The message names the source form: "//" or "/" for the expanded leading
                    // slashes, else the expression text cut to 64 characters. Example: a
                    // 100-character expression shows its first 61 characters followed by "...".
                    if (isExpandedSlashSlash(expression) != null) {
                        args = new Object[] { "//" };
                    }
                    else if (isExpandedSlash(expression) != null) {
                        args = new Object[] { "/" };
                    }
                    else {
                        String textExpression = expression.toString(false, true);
                        int maxChars = 64;
                        args = new Object[] {
                            textExpression.length() > maxChars ?
                                textExpression.subSequence(0, maxChars - 3) + "..."  :
                                textExpression
                        };
                    }
                    throw createStaticAnalysisException("SA0034", expression, args);
                }
                contextItem.setXQType(type);

                // Set sequence type.
                SequenceType sequenceType = type.toSequenceType();
                contextItem.setTypeDeclaration(sequenceType);

                // Create a copy of name as the original name.
                QName originalName = contextItem.getName().cloneQName();
                contextItem.setOriginalName(originalName);

                // Use line/column (if available) for better error reporting when moved to prolog.
                contextItem.setLineNumber(expression.getLineNumber());
                contextItem.setColumnNumber(expression.getColumnNumber());
            }

            // Add reference to context item expression to module static context.
            analysisContext.moduleStaticContext.addVariable(contextItem);
            // Each use gets its own reference; in the main module it is also recorded, so pruning
            // keeps the context item declaration.
            Expression varName = contextItem.createVarName();
            if (removeUnreferencedDeclarations && analysisContext.isMainModule()) {
                // Remember variableName to preserve context item.
                if (mainModuleReferences == null) mainModuleReferences = new DefaultExpressionList();
                mainModuleReferences.add(varName);
            }

            return varName;
        }
    }

}
