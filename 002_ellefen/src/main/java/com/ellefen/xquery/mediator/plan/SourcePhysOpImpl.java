package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticAnalyzer;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.mediator.conversion.Converter;
import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.mediator.xtuple.ExtObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.ObjectModelFactory;
import com.ellefen.xquery.mediator.xtuple.ResultSequence;
import com.ellefen.xquery.mediator.xtuple.Sequence;
import com.ellefen.xquery.mediator.xtuple.XQueryStreamReaderToExtTree;
import com.ellefen.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.ellefen.xquery.mediator.xtuple.XTuple;
import com.ellefen.xquery.parser.Parser;
import com.ellefen.xquery.saxon.exttree.ExtNodeImpl;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.value.Closure;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.stream.EmptyXQueryStreamReader;
import com.ellefen.xquery.stream.SubXQueryStreamReader;
import com.ellefen.xquery.stream.XQueryStreamReader;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.PreparedXMLStatement;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLResultSet;
import com.ellefen.xquery.xdbc.XMLStatement;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;
import com.ellefen.xquery.xdbc.XMLUpdateNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SourcePhysOpImpl is a PhysicalOperator which can be created for a XSource.
 */
public class SourcePhysOpImpl extends PhysicalOperatorImpl implements PlanIteratorProducer {

    // Single value for every source
    public final static String SEPARATOR_LOCALPART = "variable_separator";
    /**
     * The specified source name.
     */
    protected String sourceName;
    /**
     * Keeps the list of the variables which are extractable in this source.
     */
    String[] variables;
    /** Whether this variable is referenced once or more */
    protected boolean[] isReferencedOnce;
    /**
     * The number of external variables which exist within a group
     */
    protected int countExternal;
    /**
     * The list of the external variables names which exist within a group
     */
    private String[] externalNames;
    /**
     * The list of the indices within currentVariables (ExecutionPlanContext) for
     * every external variable name.
     */
    protected int[] externalIndices;
    /**
     * The list of the types of the external variables. The indices of this list are
     * corresponded to the externalNames.
     */
    protected XQType[] externalTypes;
    /**
     * Determines which external variables are multi valued and are within an
     * optimized query.
     */
    protected boolean[] externalIsOptimized;
    /**
     * If separators are added to a query.
     */
    private boolean separatorsAdded;
    /**
     * If this source is prepared multiple times.
     */
    private boolean multiplePrepares;
    /**
     * Indicates for each variable in the source if node identity should be
     * preserved.
     */
    protected boolean[] needNodeIdentity;
    /**
     * Indicates for each variable in the source if it is affected by previous
     * XUF updates.
     */
    protected boolean[] isXufUpdated;
    /**
     * Global counter for generating unique IDs for nodes in this source
     */
    private VarNameGenerator nodeIdGenerator;
    /** Whether the query is executed directly instead of being prepared */
    private boolean execImmediate = false;
    /** Whether this source only contains a single SQL update */
    protected boolean isSqlUpdate = false;
    /** The XMLUpdateNode, set when this source is part of an update batch */
    protected XMLUpdateNode xmlUpdateNode = null;
    /** Whether we are only generating an explain-plan and cannot execute */
    protected boolean isPlanExplain;
    /** The prepared statement that can be used for an explain */
    protected PreparedXMLStatement explainStmt;
    /** The generated source query with external expressions */
    protected Module[] explainQuery;
    /** The default query with possible external variables */
    protected SQLQueryData query_default;
    /**
     * The optimized query with possible external variables. A query is
     * optimized, when external variables reference are quantifier * and + are
     * optimized into simple variable references instead of FLWORs
     */
    protected SQLQueryData query_optimized;
    /**
     * The actual value that bind the external variables. These objects are
     * reused for efficiency purposes
     */
    protected Value[] externalValues;

    /**
     * Constructs a SourcePhysOpImpl object with the multi valued external
     * optimization allowed and the explain mode taken from the prepare context.
     */
    public SourcePhysOpImpl(int quantifier, ExecutionPlanImpl result,
            PlanPrepareContext context, StaticContext staticContext,
            ModuleStaticContext moduleStaticContext, FLWORExpr flworContent,
            SourceId sourceName, boolean noSeparators,
            boolean multiplePrepares, boolean execImmediateAllowed,
            Map varSourceCapabilityMap, boolean skipTyping, boolean isSqlUpdate) throws XQueryException {
        this(quantifier, result, context, staticContext, moduleStaticContext, flworContent,
                sourceName, noSeparators, multiplePrepares, execImmediateAllowed,
                varSourceCapabilityMap, true, skipTyping, isSqlUpdate, context.isExplain());
    }

    /**
     * Constructs a SourcePhysOpImpl object.
     * @param quantifier
     *            The Quantifier of the physical operator.
     * @param result
     *            The ExecutionPlanImpl producing the new operator tree.
     * @param context
     *            The prepare context.
     * @param staticContext
     *            The static context of the query this extraction is part of.
     * @param moduleStaticContext
     *            The module static context of the query.
     * @param flworContent
     *            The FLWOR expression this physical operator represents
     * @param sourceName
     *            The source this physical operator represents.
     * @param noSeparators
     *            If this is true than separators cannot be used, because they
     *            would cause a change in the set of returned sequences.
     * @param multiplePrepares
     *            If this source is prepared multiple times.
     * @param execImmediateAllowed
     *            If this is true, we try to create an 'exec direct' source
     *            statement if there are no external variables.
     * @param varSourceCapabilityMap
     *            The source capabilities for each variable, may be null.
     * @param allowQueryMultiValueOptimization
     *            Whether multi valued external variables may be optimized.
     * @param skipTyping
     *            Whether static typing of the source query is skipped.
     * @param isSqlUpdate
     *            Whether this source only contains a single SQL update.
     * @param isPlanExplain
     *            Whether only an explain-plan is generated.
     * @throws XQueryException
     *             If an error occurs while processing the query.
     */
    public SourcePhysOpImpl(int quantifier, ExecutionPlanImpl result,
            PlanPrepareContext context, StaticContext staticContext,
            ModuleStaticContext moduleStaticContext, FLWORExpr flworContent,
            SourceId sourceName, boolean noSeparators,
            boolean multiplePrepares, boolean execImmediateAllowed,
            Map varSourceCapabilityMap, boolean allowQueryMultiValueOptimization,
            boolean skipTyping, boolean isSqlUpdate, boolean isPlanExplain) throws XQueryException {
        assert result != null;
        assert flworContent != null;
        assert sourceName != null;
        // Multiple prepares and direct execution are mutually exclusive.
        assert (!execImmediateAllowed || (execImmediateAllowed && !multiplePrepares));
        assert (!multiplePrepares || (!execImmediateAllowed && multiplePrepares));

        this.quantifier = quantifier;
        this.sourceName = sourceName.toString();
        this.multiplePrepares = multiplePrepares;
        // An explain never executes directly, and neither does an SQL update. Any external
        // variable also turns direct execution off later, because its values must be bound to a
        // prepared statement.
        this.execImmediate = isPlanExplain ? false : (execImmediateAllowed && 
            !isSqlUpdate); // Explain-plan restrictions
        this.isSqlUpdate = isSqlUpdate; 
        this.isPlanExplain = isPlanExplain;

        // Whether we have to create a node identity generator
        if (varSourceCapabilityMap != null) {
            Iterator varItr = varSourceCapabilityMap.values().iterator();
            while (varItr.hasNext()) {
                XSource.SourceCapabilities srcCap = (XSource.SourceCapabilities) varItr
                        .next();
                // One node id generator serves every variable of this source, so the search stops
                // at the first variable that needs document order or node identity. The option at
                // this index is switched on with value yes only then.
                if (srcCap.needDocumentOrder() || srcCap.needNodeIdentity()) {
                    if (nodeIdGenerator == null)
                        nodeIdGenerator = new VarNameGenerator("MNI_");
                    int index = 13;
                    // Enable the option in the static context
                    staticContext.setOption(index, new OptionDecl(OptionDecl.SQL_ADAPTOR,
                            new QName("ellefen", StaticContext.getOptionNameFromIndex(index),
                                    "http://www.datadirect.com/xquery"),
                            "yes", Boolean.TRUE));
                    break;
                }
            }
        }

        // Process query (variable list, separators, return expression,
        // execution context variables analysis).
        //
        postProcessQuery(result, context, flworContent, staticContext,
                noSeparators);

        assert moduleStaticContext.getStaticContext() == staticContext;
        if (moduleStaticContext.getModuleURI() != null) {
            // A library module context is switched to a main module so that createQueryModules
            // builds this source's query as a main module.
            assert staticContext.getMainModule() == null;
            // Temporarily make this source the main module, not a library
            moduleStaticContext.changeModule(null, null, null);
        }

        query_default = new SQLQueryData();
        // The key ties this operator to its cached prepared statements. The suffix keeps it apart
        // from the optimized query's key.
        query_default.key = (Object) (toString() + "default");
        // Create query for return clause
        query_default.query = staticContext.createQueryModules(flworContent,
                PrologFilter.Singleton);
        
        assert CheckParentsVisitor.checkExpression(query_default.query);
        // Queries for execution and logging
        queryForExecution(query_default);
        queryForLogging(query_default);

        // Perform static typing
        if (!skipTyping) {
            TypeVisitor typeVisitor = new TypeVisitor(context.getConnection()
                    .getMediatorMetaData(), context.getStaticContext());
            typeVisitor.setXP0005Flag(false);
            typeVisitor.setAllowRowtypes(isSqlUpdate);

            // Reset the types of the prolog variables so they are typed again
            Iterator iter = staticContext.getPrologVariables();
            while (iter.hasNext()) {
                VarDecl varDecl = (VarDecl) iter.next();
                varDecl.setXQType(null);
            }
            // Type each query module separately
            for (int i = 0; i < query_default.query.length; i++) {
                typeVisitor.typeExpression(query_default.query[i]);
            }
        }

        // Initialize externalNames, externalTypes and externalIndices
        countExternal = staticContext.nrOfExternalVariables();
        externalTypes = new XQType[countExternal];
        externalNames = new String[countExternal];
        
        if (countExternal > 0) {
            execImmediate = false;
        }

        // externalNames, externalTypes and externalIndices share one order, the order of
        // getExternalVariables. Statements bind values by name.
        Iterator iter = staticContext.getExternalVariables();
        for (int i = 0; i < countExternal; i++) {
            VarDecl decl = (VarDecl) iter.next();
            assert VarDecl.PROLOG == decl.getType();
            assert decl.isExternal();

            externalNames[i] = decl.getName().getLocalPart();
            SequenceType st = decl.getTypeDeclaration();
            assert st != null;
            XQType xqType = st.getXQType();
            assert xqType != null;
            externalTypes[i] = xqType;
        }

        externalIndices = result.getIndicesOfVariables(externalNames);

        // Optimize multi valued external variables
        // This does not apply when we are just performing a sql update.
        //
        boolean containsMultiValued = false;
        if (allowQueryMultiValueOptimization && !isSqlUpdate) {
            // The search stops at the first external with quantifier 2 or 3. Without one, no
            // optimized query is built and externalIsOptimized stays null.
            for (int i = 0; i < countExternal && !containsMultiValued; i++) {
                XQType xqType = externalTypes[i];
                containsMultiValued = xqType.quantifier() == Quantifier.ONE_OR_MORE
                        || xqType.quantifier() == Quantifier.ZERO_OR_MORE;
                
            }
        }

        if (containsMultiValued) {
            externalIsOptimized = new boolean[countExternal];

            // The clone keeps the occurrence indicator rewrites below from reaching flworContent
            // and the default query's modules.
            Expression optimizedFlworContent = flworContent
                    .cloneExpression();

            query_optimized = new SQLQueryData();
            query_optimized.key = (Object) (toString() + "optimized");
            query_optimized.query = staticContext.createQueryModules(optimizedFlworContent,
                    PrologFilter.Singleton);

            // Create query for optimized return clause
            for (int j = 0; j < query_optimized.query.length; j++) {
                // Iterate over the set of all external variables in the query
                ExpressionList optimizeDecl = query_optimized.query[j].getProlog().getDeclarations();

                ExpressionIterator decl_itr = optimizeDecl.iterator();

                // ext_idx counts only external VarDecls in prolog order and must line up with
                // externalNames, which come from staticContext.getExternalVariables. It restarts
                // at 0 for each module.
                int ext_idx = 0;
                while (decl_itr.hasNext()) {
                    Expression decl = decl_itr.next();
                    if (decl.getExpressionKind() == Expression.VAR_DECL) {
                        VarDecl vDecl = (VarDecl) decl;
                        if (vDecl.isExternal()) {
                            // Replace external variables which have
                            // quantifier * or +.
                            SequenceType type = vDecl.getTypeDeclaration();
                            assert type != null;
                            switch (type.getOccurrenceIndicator()) {
                            case SequenceType.ZERO_OR_MORE:
                                // Each external whose occurrence indicator is rewritten here is
                                // marked optimized, and its type is cleared so it is derived again
                                // from the changed declaration. Indicators 100 and 103 are kept
                                // unchanged.
                                externalIsOptimized[ext_idx] = true;
                                type.setOccurrenceIndicator(100);
                                vDecl.setXQType(null);
                                break;
                            case SequenceType.ONE_OR_MORE:
                                externalIsOptimized[ext_idx] = true;
                                type.setOccurrenceIndicator(103);
                                vDecl.setXQType(null);
                                break;
                            case SequenceType.ZERO_OR_ONE:
                            case SequenceType.ONE:
                                externalIsOptimized[ext_idx] = false;
                                break;
                            default:
                                assert false;
                            }
                            ext_idx++;
                        }
                    }
                }
            }
            // Query for execution and logging
            queryForExecution(query_optimized);
            queryForLogging(query_optimized);

            // Create the object holders to hold the external variable values in
            externalValues = new Value[countExternal];
        }

        // Initialize isReferencedOnce
        nrVariables = variables.length;
        isReferencedOnce = new boolean[nrVariables];
        for (int i = 0; i < nrVariables; i++) {
            isReferencedOnce[i] = result.isReferencedOnce(variables[i]);
        }

        // Initialize needNodeIdentity
        needNodeIdentity = new boolean[nrVariables];
        if (varSourceCapabilityMap != null) {
            for (int i = 0; i < nrVariables; i++) {
                XSource.SourceCapabilities srcCap = (XSource.SourceCapabilities) varSourceCapabilityMap
                        .get(variables[i]);
                // When a capability map is given, it must hold every variable of this source.
                assert (srcCap != null);
                if (srcCap.needDocumentOrder() || srcCap.needNodeIdentity()) {
                    needNodeIdentity[i] = true;
                }
            }
        }

        // Initialize isXufUpdated
        isXufUpdated = new boolean[nrVariables];
        Set xufVars = context.getAllXufVariables(); // all variables
        for (int i = 0; i < nrVariables; i++) {
            isXufUpdated[i] = xufVars.contains(variables[i]);
        }

        // Keep a copy of the query for the explain-plan
        if (isPlanExplain) {
            // The modules are cloned because query_default.query is cleared during preparing and
            // executing, and the explain plan still needs them.
            explainQuery = new Module[query_default.query.length];
            for (int j = 0; j < query_default.query.length; j++)
                explainQuery[j] = (Module) query_default.query[j]
                        .cloneExpression();
        }
    }

    /**
     * Prepare the query of this operator for execution
     */
    public void prepareForExecution(ExecutionContext execContext)
            throws XQueryException {
        super.prepareForExecution(execContext);

        variables = null;
        // A query prepared here is stored in the execution context under its key.
        // SourceContext.setQuery then finds it in the cache instead of preparing again.
        SQLQueryData  query = prepareDuringPrepare();
        if (query != null) {
            PreparedXMLStatement preparedStmt = _prepareStatement(execContext.getConnection(), query, false);
            execContext.addCachedStatement(query.key, preparedStmt);
            if (isPlanExplain) {
                explainStmt = preparedStmt;
            }
        }

        // A direct execution passes query_default.query to executeQuery, so the modules are kept.
        // Otherwise the saved strings are enough for any later prepare.
        if (!execImmediate) {
            query_default.query = null; // Everything is saved in queryStrings
                                // already
        }
        
        if (query_optimized != null) {
            query_optimized.query = null; // Everything is saved in queryStrings
                                            // already
        }
    }

    /**
     * Returns the query to prepare in case we do not need to prepare the query
     * at runtime, otherwise null.
     */
    protected SQLQueryData prepareDuringPrepare() {
        // The operators group as (query_optimized == null && !execImmediate) || isPlanExplain. An
        // explain always prepares the default query now. Otherwise the query is prepared at plan
        // time only when a single prepared default query will ever be used.
        if (query_optimized == null && !execImmediate || isPlanExplain) {
            return query_default;
        }
        return null;
    }

    /**
     * Prepares the query on the connection of this source.
     * 
     * @param query The query to be prepared
     * @param connection The specified connection
     * 
     * @return The PreparedXMLStatement
     */
    private PreparedXMLStatement _prepareStatement(SQLQueryData query, MediatorConnection connection)
            throws XQueryException {

        assert !execImmediate;

        PreparedXMLStatement ret_pstmt;

        assert (query != null);
        assert (connection != null);

        XMLConnection sourceConnection = connection.getConnectionByName(sourceName);
        
        // With multiple prepares, every prepare parses again from the saved strings and leaves
        // them in place for the next one. Otherwise the first prepare consumes the modules or
        // strings and drops both, so the data can be prepared only once this way.
        if (multiplePrepares) {
            ret_pstmt = sourceConnection.prepareStatement(_queryStringToExpression(query));
        } else {
            if (query.query != null) {
                ret_pstmt = sourceConnection.prepareStatement(query.query);
                query.query = null;
                query.queryStrings = null;
            } else {
                // Re-parse the query from its string representation.
                Expression[] querySrc = _queryStringToExpression(query);
                query.queryStrings = null;
                ret_pstmt = sourceConnection.prepareStatement(querySrc);
            }
        }
        
        return ret_pstmt;
    }
    
    /**
     * Creates the PreparedXMLStatement for an XMLUpdateBatch.
     * 
     * @param query The query to be prepared
     * @param updateNode The update node
     * 
     * @return The PreparedXMLStatement
     */
    private PreparedXMLStatement _prepareStatement(SQLQueryData query, XMLUpdateNode updateNode)
        throws XQueryException {

        assert !execImmediate;

        PreparedXMLStatement ret_pstmt;

        assert (query != null);
        assert (updateNode != null);

        // The statement comes from the update node. The query data is only checked here.
        ret_pstmt = updateNode.createPreparedXMLStatement();

        return ret_pstmt;
    }

    /**
     * Creates the PreparedXMLStatement for this source operator, either on
     * the connection or through the XMLUpdateNode.
     * 
     * @param connection
     *            The mediator connection
     * @param query
     *            The query to be prepared
     * @param isOptimized
     *            Whether this statement optimizes at the source
     * @return The PreparedXMLStatement
     * @throws XQueryException
     *             If an error occurs at the connected source.
     */
    protected PreparedXMLStatement _prepareStatement(MediatorConnection connection, SQLQueryData query, boolean isOptimized)
            throws XQueryException {

        assert !execImmediate;

        assert (connection != null);
        assert (query != null);
        assert (!isOptimized || !isSqlUpdate); // Cannot optimize when we are
                                                // doing an sql update

        PreparedXMLStatement ret_pstmt;

        if (logger.isLoggable()) {
            logger.log("PREPARING \n" + query.queryForLogging);
        }

        if (doPrepareOnConnection(isOptimized)) {
            ret_pstmt = _prepareStatement(query, connection);
        } else {
            ret_pstmt = _prepareStatement(query, xmlUpdateNode);
        }

        return ret_pstmt;
    }

    /**
     * Determines whether this statement is prepared on the connection
     * @param isOptimized Whether this statement has externals at the source
     * @return Whether we can prepare this statement on the connection
     */
    protected boolean doPrepareOnConnection(boolean isOptimized) {
        // Optimized statements are always prepared on the connection, because the update node was
        // created from the default query only.
        return (xmlUpdateNode == null || isOptimized);
    }

    /**
     * Converts the query strings to expressions
     * @param query The query data
     * @return Parsed query strings.
     * @throws XQueryException
     */
    private Expression[] _queryStringToExpression(SQLQueryData query) throws XQueryException {

        Parser theParser = new Parser();
        theParser.setLineAndColumnAnnotation(false);
        Expression[] result = new Expression[query.queryStrings.length];
        
        for (int i=0; i<query.queryStrings.length; i++) {
            result[i] = theParser.parse(query.queryStrings[i]);    
        }
        // The first query element is the query executing the clause.
        // The next ones are the ones with a prolog.
        for (int i=1; i<result.length; i++) {
            // Index 0 is the main module. Later library modules are wrapped again with the
            // location URI that queryForExecution recorded, which the parser output does not
            // carry.
            if (result[i] instanceof LibraryModule) {
                LibraryModule lm = (LibraryModule) result[i];
                // Add the location information to the library module.
                result[i] = new StaticAnalyzer.LocationLibraryModule(lm.getModuleDecl(), lm.getProlog(), query.locationStrings[i]);
            }
        }
        
        return result;
    }

    /**
     * Creates a new XMLStatement object for this source operator
     * 
     * @param planContext
     *            The current ExecutionPlanContext
     * @param query
     *            The query data
     * @param isOptimized
     *            Whether this statement optimizes at the source
     * @return The new statement.
     * @throws XQueryException
     *             If an error occurs at the connected source.
     */
    private XMLStatement _createStatement(ExecutionPlanContext planContext,
            SQLQueryData query, boolean isOptimized)
            throws XQueryException {

        assert execImmediate;

        assert (planContext != null);
        assert (query != null);
        assert (!isSqlUpdate); // Not exec direct
        assert xmlUpdateNode == null; // Not an update operator

        XMLStatement stmt;

        if (logger.isLoggable()) {
            logger.log("CREATING \n" + query.queryForLogging);
        }

        // Statement objects for 'exec direct' are not cached
        stmt = planContext.getExecutionContext().getConnection().getConnectionByName(sourceName)
                .createStatement();
        return stmt;
    }

    /**
     * Sets the queryStr and adds external variables to a (prepared) source statement.
     * Then also executes the query and the result gets provided through the
     * execContext's PhysicalOperatorContext.
     */
    public PhysicalOperatorContext execute(ExecutionPlanContext execContext,
            PhysicalOperatorContext operContext) throws XQueryException {

        assert execContext != null;
        SourceContext context = getContext(execContext, operContext);

        if (query_optimized != null) {
            // For each optimized external, check whether its current value
            // holds at most one item.
            boolean allOptimized = true;
            for (int i = 0; i < countExternal; i++) {
                Sequence var = execContext.getCurrentVariable(externalIndices[i]);

                externalValues[i] = var.getValue();

                if (allOptimized && externalIsOptimized[i]) {
                    if (externalValues[i] != EmptySequence.getInstance()) {
                        if (externalValues[i].itemAt(1) == null) {
                            // Only one value. Needs to be optimized at source
                            if (!externalTypes[i].isNode()) {
                                Item expr = externalValues[i].itemAt(0);
                                externalValues[i] = expr == null ? EmptySequence
                                        .getInstance() : (Value) expr;
                            }
                        } else {
                            // Contains more than one value. All queries will be
                            // executed as a default (w/o opt)
                            allOptimized = false;
                        }
                    }
                }
            }
            if (allOptimized) {
                context.setQuery(execContext, query_optimized, true);
            } else {
                context.setQuery(execContext, query_default, false);
            }
            for (int i = 0; i < countExternal; i++) {
                bindExternalVariable(context.statement, externalTypes[i],
                        externalValues[i], i, externalIsOptimized[i]
                                && allOptimized);
            }
        } else {
            // No optimized query available
            context.setQuery(execContext, query_default, false);
            bindExternalVariables(execContext, context.statement);
        }

        assert context != null;
        executeStatement(execContext, context);
        
        return context;
    }

    /**
     * Actually executes the query.
     * @param execContext The ExecutionPlanContext
     * @param context The SourceContext
     * @throws XQueryException
     */
    protected void executeStatement(ExecutionPlanContext execContext, SourceContext context) throws XQueryException {

        assert ((context.statement == null && execImmediate) || (context.statement != null && !execImmediate));
        assert ((context.execDirectStatement != null && execImmediate) || (context.execDirectStatement == null && !execImmediate));
        
        if (logger.isLoggable()) {
            logger.log("EXECUTING \n" + context.query.queryForLogging);
        }

        // For an SQL update, the transaction adapter is set to this source before executing.
        if (isSqlUpdate) {
            MediatorConnection connection = execContext
                    .getExecutionContext().getConnection();
            connection.setTxnAdapter(sourceName);
        }

        if (execImmediate) {
            context.resultset = context.execDirectStatement
                    .executeQuery(query_default.query);
            query_default.query = null;
            query_default.queryStrings = null;
        } else { 
            context.resultset = context.statement.executeQuery();
        }

        // Reset the read positions.
        context.resultStreamReader = null;
        context.sequencePosition = 0;
        context.sequenceFetchPosition = 0;
        context.previousResultSequence = null;
    }
    
    /**
     * Overrideable method for creating a new exec context.
     * @param execContext The specified execution plan context.
     * @return SourceContext The new SourceContext.
     * @throws XQueryException
     */
    protected SourceContext createContext(ExecutionPlanContext execContext)
        throws XQueryException {
        return new SourceContext(execContext, nrVariables);
    }
    
    /**
     * Gets the current PhysicalOperatorContext or (if not existing) creates a
     * new one and registers it as a closable resource.
     * 
     * @param execContext
     *            The ExecutionPlanContext
     * @param operContext
     *            The PhysicalOperatorContext
     * @return The PhysicalOperatorContext.
     * @throws XQueryException
     */
    protected SourceContext getContext(ExecutionPlanContext execContext,
            PhysicalOperatorContext operContext) throws XQueryException {
        SourceContext context = (SourceContext) operContext;

        if (context == null) {
            context = createContext(execContext);
            // The context is registered as a closable resource so its statements and result sets
            // are released with the plan context.
            execContext.addClosableResource(context);
        }
        return context;
    }

    /**
     * Returns the next tuple of the source result, or null if there is none.
     */
    public XTuple next(ExecutionPlanContext execContext,
            PhysicalOperatorContext operContext) throws XQueryException {

        assert execContext != null;
        assert operContext != null;

        SourceContext context = (SourceContext) operContext;

        if (context.resultset != null) {
            // Once a stream reader is obtained, all later tuples come from that one reader. When
            // it ends, the whole result set is closed and no further rows are read.
            if (context.resultStreamReader == null) {
                if (context.resultset.hasNext()) {
                    // Get the next value
                    context.resultStreamReader = context.resultset
                            .nextAsXQueryStreamReader();
                } else {
                    // Free other resources
                    context.closeSourceResources();
                    return null;
                }
            }
            // The previous tuple's sequences are released before new ones are chained from the
            // same reader.
            if (context.previousResultSequence != null) {
                context.previousResultSequence.release();
                context.previousResultSequence = null;
            }
            if (context.resultStreamReader.next() != 0) {
                // next() on the shared reader has already consumed the first event of the tuple's
                // first sequence, so the first sub reader must start from the current event
                // instead of advancing.
                context.nextAlreadyRead = true;
                // Construct XTuple and return it
                Sequence[] next = new Sequence[nrVariables];
                for (int i = 0; i < nrVariables; i++) {
                    // Each ResultSequence gets the next global sequence index and a link to the
                    // one built before it. checkPosition later requires the sequences to be read
                    // in exactly this order.
                    context.previousResultSequence = new ResultSequence(this,
                            context, isReferencedOnce[i],
                            context.sequencePosition++, context.previousResultSequence);
                    next[i] = context.previousResultSequence;
                }
                return new XTuple(next, this);
            } else {
                // Free other resources
                context.closeSourceResources();
                return null;
            }
        } else {
            // No result set
            return null;
        }
    }

    /**
     * Gets the ObjectModelFactory for the variable of the given sequence index.
     */
    public ObjectModelFactory getOMFactory(int idx, SourceContext context)
            throws XQueryException {
        // Sequence indices run across all tuples, so the variable is the index modulo nrVariables.
        // With 3 variables, index 4 is the second tuple's second variable, variable 1.
        int var = idx % nrVariables;
        // Lazy initialization for ObjectModelFactory
        if (context.omFactories[var] == null) {
            boolean needNodeIdentity = this.needNodeIdentity[var];
            boolean isXufUpdated = this.isXufUpdated[var];
            context.omFactories[var] = context.planContext.getExecutionContext().getExpressionEvaluator().makeNewObjectModelFactory(
                    context.planContext, needNodeIdentity, isXufUpdated, sourceName, nodeIdGenerator);
        }
        return context.omFactories[var];
    }

    /**
     * Reads the next sequence and converts it to a Value.
     */
    public Value getNextSequenceAsValue(int idx, SourceContext context)
            throws XQueryException {
        int var = idx % nrVariables;
        // Lazy initialization for Converter
        if (context.converter[var] == null) {
            // There will be exactly one converter for each variable so we don't
            // need to take the omFactories into account.
            ObjectModelFactory omFactory = getOMFactory(idx, context);
            // The extended tree keeps node identity from the source. It is used only when identity
            // is needed and the variable is not XUF updated, and then the factory must be an
            // ExtObjectModelFactory.
            if (needNodeIdentity[var] && !isXufUpdated[var]) {
                context.converter[var] = new XQueryStreamReaderToExtTree(
                        (ExtObjectModelFactory) omFactory, sourceName,
                        nodeIdGenerator);
            } else {
                context.converter[var] = omFactory
                        .createXQueryStreamReaderToSaxon();
            }
        }
        XQueryStreamReader xqsr = getNextSequenceAsStreamReader(idx, context);
        
        return context.converter[var].process(xqsr);
    }

    /**
     * Returns a stream reader over the next sequence.
     */
    public XQueryStreamReader getNextSequenceAsStreamReader(int idx,
            SourceContext context) throws XQueryException {
        checkPosition(idx, context);
        SubXQueryStreamReader ssqr;
        // We either read only items, or items with separators
        if (separatorsAdded) {
            ssqr = new SeparatorsXQueryStreamReader(context,
                    context.nextAlreadyRead);
        } else {
            ssqr = new ItemXQueryStreamReader(context,
                    context.nextAlreadyRead);
        }
        // Only the first sequence after next() starts on an already read event. Later ones start
        // by advancing.
        context.nextAlreadyRead = false;
        return ssqr;
    }

    /**
     * Skips the next sequence by reading all of its events.
     */
    public void nextSequence(int idx, SourceContext context)
            throws XQueryException {
        XQueryStreamReader xqsr = getNextSequenceAsStreamReader(idx, context);
        while (xqsr.next() != 0);
    }

    /**
     * Implements the Visitable interface.
     */
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Creates the plan iterator when this operator is the root of the plan.
     */
    public PlanIterator getPlanIterator(ExecutionPlanContext context) {
        assert context.getExecutionPlan().getRoot() == this;
        // The root iterator reads items without separators, so separators must not have been
        // added.
        assert !separatorsAdded;
        return new ExtractorPlanIterator(context);
    }

    /**
     * Gets the Module for execution explain plan.
     * @return The Modules.
     */
    public Module[] getQuery() {
        assert explainQuery != null;
        return explainQuery;
    }

    /**
     * Whether one of the variables of this source is in the given set.
     */
    public boolean isUpdateable(Set xufUpdatedVars) {
        if (xufUpdatedVars != null) {
            for (int i = 0; i < variables.length; i++) {
                if (xufUpdatedVars.contains(variables[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the current sequence Idx is correct. The first call should
     * always be 0, etc.
     * 
     * @param sequenceIdx
     * @throws XQueryException
     */
    private void checkPosition(int sequenceIdx, SourceContext context) throws XQueryException {
        // Sanity check
        if (sequenceIdx > context.sequencePosition) {
            throw new XQueryException();// CALL OUT OF ORDER
        }
        // Check if the cursor is at the correct position (on ResultSequence
        // level)
        if (sequenceIdx != context.sequenceFetchPosition) {
            throw new XQueryException();// CURSOR MOVEMENT ERROR
        }
    }

    /**
     * Creates the query used for logging when necessary and returns it.
     * @return The query used for logging
     */
    String getQueryForLogging() {
        if (query_default.queryForLogging == null) {
            queryForLogging(query_default);
        }
        return query_default.queryForLogging;
    }

    /**
     * @return The variables within this source operator
     */
    String[] getVariables() {
        return variables;
    }

    /**
     * @return The source within this source operator
     */
    String getSource() {
        return sourceName;
    }

    /**
     * @return The external variables within this source operator
     */
    String[] getExternalVars() {
        return externalNames;
    }

    /**
     * Creates the XMLUpdateNode for this source operator.<P>
     * 
     * @param xmlUpdBatch The update batch
     * @param statementQuantifier The statement quantifier
     * @return The XMLUpdateNode
     * @throws XQueryException If an error occurs.
     */
    protected XMLUpdateNode
    getXMLUpdateNode(XMLUpdateBatch xmlUpdBatch,
                     int            statementQuantifier)
    throws XQueryException {

        assert xmlUpdBatch != null;
        assert Quantifier.debugCheck(statementQuantifier);
        assert query_default != null;
        assert query_default.query != null;
        assert xmlUpdateNode == null;

        // This needs the default query modules, so it must be called before prepareForExecution
        // clears them, and at most once per operator.
        xmlUpdateNode = xmlUpdBatch.createStatement(query_default.query, statementQuantifier);
        assert xmlUpdateNode != null;
        
        return xmlUpdateNode;
    }

    /**
     * Gets a CompElemConstructor which represents an empty element named
     * SEPARATOR_LOCALPART in the mediator namespace.
     * 
     * @return The element constructor
     */
    private CompElemConstructor createSeparator() {
        QName name = new QName("ellefen-me", SEPARATOR_LOCALPART,
                "http://www.datadirect.com/xquery/mediator");
        CompElemConstructor separator = new CompElemConstructor(name);

        return separator;
    }

    private String getVariableName(VarName var) {
        return var.getName().getLocalPart();
    }

    /**
     * For post-processing a query to remove collations.
     * 
     * @param result
     *            The final Execution plan
     * @param planPrepareContext
     *            The Prepare context
     * @param flworExpr
     *            The FLWOR expression fragment to be processed
     * @throws XQueryException
     */
    private void postProcessQuery(ExecutionPlanImpl result,
            PlanPrepareContext planPrepareContext, FLWORExpr flworExpr,
            StaticContext staticContext, boolean noSeparators)
            throws XQueryException {
        assert planPrepareContext != null;
        assert flworExpr != null;

        AllExpressionVisitor typeVisitor = new AllExpressionVisitor() {

            public void visit(OrderSpec orderSpec) throws XQueryException {
                // Collations are stripped from order specs and calls before the query modules are
                // built from this FLWOR.
                if (orderSpec.hasCollation()) {
                    orderSpec.setCollation(null);
                }
                super.visit(orderSpec);
            }

            public void visit(FunctionCall call) throws XQueryException {
                // The collation argument is removed and the call is bound to the built-in
                // declaration with one argument fewer. That declaration is typed on first use if
                // it has no type yet.
                int collationArg = call.getCollationArgument();
                if (collationArg != -1) {
                    // Remove the collation arg from the function call
                    call.getArguments().remove(collationArg);
                    // Get the built-in function decl without the collation argument.
                    assert call.isBuiltInFunction();
                    FunctionDecl[] stringDecl = StaticContext
                            .getBuiltInFunctions().getFunction(call.getName(),
                                    call.nrOfArguments());
                    assert (stringDecl != null && stringDecl.length == 1);
                    if (stringDecl[0].getXQType() == null)
                    {
                        // The built in function declaration is not typed yet.
                        TypeVisitor typeVisitor = new TypeVisitor(planPrepareContext.getConnection().getMediatorMetaData(), planPrepareContext
                                .getStaticContext());
                        typeVisitor.setXP0005Flag(false);
                        typeVisitor.typeExpression(stringDecl[0]);
                    }

                    // Change the function declaration (needed
                    // for evaluation at the source).
                    call.setFunctionDeclarations(stringDecl);
                }
                super.visit(call);
            }
        };
        flworExpr.accept(typeVisitor);

        // Fix up the references to the prolog variables.
        ExpressionEvaluator.fixUpPrologVariableReferences(staticContext);

        // This fills variables and separatorsAdded, which the constructor relies on afterwards.
        modifyReturnClause(result, flworExpr, noSeparators);
    }

    /**
     * Handles the case when there is only one variable within the return
     * clause.
     * 
     * @param varname
     *            The variable
     * @param expressionList
     *            The list of expressions of the return clause.
     * @param noSeparators
     *            If this is true than separators cannot be used, because they
     *            would cause a change in the set of returned sequences.
     */
    private void addOnlyOneVariable(VarName varname,
            LinkedList expressionList, boolean noSeparators) {
        variables = new String[1];
        variables[0] = getVariableName(varname);

        XQType xqtype = varname.getXQTypeOrNone();
        assert xqtype != null;
        // A single variable gets a trailing separator only when its quantifier is not 0,
        // separators are allowed and this is not an SQL update.
        separatorsAdded = xqtype.quantifier() != Quantifier.ONE && (!noSeparators) && (!isSqlUpdate);

        expressionList.add(varname);
        if (separatorsAdded) {
            expressionList.add(createSeparator());
        }
    }

    /**
     * Adds a variable name and a separator.
     * 
     * @param flworExpr
     *            The FLWOR expression for which the return clause of
     *            flworExpr.getReturnExpression () has to be processed.
     * @param result
     *            The final Execution plan
     */
    private void modifyReturnClause(ExecutionPlanImpl result,
            FLWORExpr flworExpr, boolean noSeparators) {
        LinkedList expressionList = new LinkedList();

        assert (flworExpr.getReturnExpression() instanceof VarName || 
            ((Expr) flworExpr.getReturnExpression()).getSequence().get (0) instanceof VarName);
        Expression returnExpr = flworExpr.getReturnExpression();
        if (returnExpr instanceof VarName) {
            // If there is only one VarName within the return clause.
            // The case is separate because nothing from the expression itself
            // can be reused.
            addOnlyOneVariable((VarName) returnExpr, expressionList,
                    noSeparators);
        } else {

            ExpressionList exprList = ((Expr) returnExpr).getSequence ();

            if (exprList.size() == 1) {
                // If there is only one VarName within the return clause.
                // The case is separate because nothing from the expression itself
                // can be reused.
                addOnlyOneVariable((VarName) exprList.get (0), expressionList, noSeparators);
            } else {
                // With several variables, a separator is placed after every variable so each
                // tuple's sequences can be split in the stream.
                separatorsAdded = !isSqlUpdate;
                variables = new String[exprList.size()];

                // Order the variables (they are not necessarily in the correct
                // order)
                Comparator comparator = result.getVariableOrderComparator();
                ExpressionIterator itr = exprList.iterator();
                List refArray = new LinkedList();

                // Order the return sequences
                while (itr.hasNext()) {
                    refArray.add(itr.next());
                }
                Collections.sort(refArray, comparator);

                // Add the variables and separators from the sorted list.
                int index = 0;
                Iterator refItr = refArray.iterator();
                while (refItr.hasNext()) {
                    VarName ref = (VarName) refItr.next();
                    variables[index++] = getVariableName(ref);
                    expressionList.add(ref);
                    // Add a separator after every variable.  
                    if (separatorsAdded)
                        expressionList.add(createSeparator());
                }
            }
        }

        // Set the modified list in the return expressions
        if (expressionList.size() > 1) {
            flworExpr.setReturnExpression(new Expr(new DefaultExpressionList(expressionList)));
        } else {
            flworExpr.setReturnExpression((VarName) expressionList.get(0));
        }
    }

    /**
     * Binds the external variables. This method binds the actual values from
     * the execution context to the statement. The number of values bound is
     * equal to {@link #countExternal}.
     * 
     * @param execContext
     *            The current ExecutionPlanContext
     * @param statement
     *            The statement to bind to
     * @throws XQueryException
     *             If an error occurs at the connected source.
     */
    private void bindExternalVariables(ExecutionPlanContext execContext,
            PreparedXMLStatement statement) throws XQueryException {

        for (int i = 0; i < countExternal; i++) {
            Sequence var = execContext.getCurrentVariable(externalIndices[i]);
            Value val = var.getValue();
            bindExternalVariable(statement, externalTypes[i], val, i);
        }
    }


    /**
     * Binds an external variable which is not optimized.
     */
    protected void bindExternalVariable(PreparedXMLStatement statement,
            XQType type, Value val, int index) throws XQueryException {
        bindExternalVariable(statement, type, val, index, false);
    }

    /**
     * Binds an external variable using the given statement.
     * @param statement The statement with external variables
     * @param type The internal binding type
     * @param val The value to bind to the external variable
     * @param index The index of the external variable
     * @param isSingleton Whether this external hold a single value or not
     * @throws XQueryException
     */
    protected void bindExternalVariable(PreparedXMLStatement statement,
            XQType type, Value val, int index, boolean isSingleton) throws XQueryException {

        Object sqlObject = null;

        SequenceIterator iterator = null;
        Item item = null;
        // The statement is bound with the base built-in type id of the declared type.
        int sqlType = type.getBaseBuiltInTypeId();
        MappedExpressionLocation loc = MappedExpressionLocation.NoLocation;

        //
        // Make a Java object for the externals values.  This has to map 
        // into the type that the XQueryStreamReader to Saxon converter expects.
        // 
        if (isSingleton) {
            // An empty value is rejected only for quantifier 0 or 2. Otherwise the external is
            // bound with a null object.
            if (val == EmptySequence.getInstance()) {                   
                if (type.quantifier() == Quantifier.ONE ||
                    type.quantifier() == Quantifier.ONE_OR_MORE) {
                    throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                }
            } else {
                sqlObject = getSqlValue(val, type, sqlType);
            }
        } else {
            iterator = val.iterate();
            item = iterator.next();
            if (item == null) {
                if (type.quantifier() == Quantifier.ONE ||
                    type.quantifier() == Quantifier.ONE_OR_MORE) {
                    throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                }
            } else if (type.quantifier() == Quantifier.ZERO_OR_ONE ||
                       type.quantifier() == Quantifier.ONE) {
                // At most one value is allowed.
                if (iterator.next() != null) {
                    throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);
                }
                sqlObject = getSqlValue(item, type, sqlType);
            } else {
                // Multiple values are allowed.  Bind this as an array.
                assert ((val instanceof Closure) == false);
                // Several items are bound as one array of converted items. For example, (4, 5, 6)
                // becomes an Object[3].
                int count = val.getLength();
                Object[] params = new Object[count];
                for (int j = 0; j < count; j++) {
                    params[j] =  getSqlValue(item, type, sqlType);
                    item = iterator.next();
                }
                sqlObject = (Object) params;
            } 
        }
        
        // Bind object and their type to the external
        try {
            statement.setObject(externalNames[index], sqlObject, sqlType);
        } catch (XQueryException e) {
            throw MediatorMessage.createException("ME0030", 
                  new Object[] {
                              getSource(), 
                              externalNames[index], 
                              sqlObject, 
                              new Integer(sqlType)
                  }, 
              e);
        }
    }

    private Object getSqlValue(Item item, XQType type, int sqlType)
            throws XQueryException {
        Object obj = null;
        if (type.isNode()) {
            // A node is bound by its external node id, so it must be an ExtNodeImpl carrying an
            // ExtNodeId.
            obj = getExternalNodeIdentifier((ExtNodeImpl) item);
        } else {
            obj = StaticFromSaxon.convert2XQueryStreamReaderObject(
                    (Value) item, sqlType);
        }
        return obj;
    }

    private Object getSqlValue(Value value, XQType type, int sqlType)
            throws XQueryException {
        Object obj = null;
        if (type.isNode()) {
            obj = getExternalNodeIdentifier((ExtNodeImpl) Value.asItem(value));
        } else {
            obj = StaticFromSaxon.convert2XQueryStreamReaderObject(value,
                    sqlType);
        }
        return obj;
    }

    /**
     * Extracts the node id from the specified node.
     * 
     * @param node
     *            The node which should be converted
     * @return The Node identifier.
     */
    private Object getExternalNodeIdentifier(ExtNodeImpl node) {
        assert (node != null);
        XQueryStreamReaderToExtTree.ExtNodeId nodeExtId = (XQueryStreamReaderToExtTree.ExtNodeId) (node
                .getExternalNodeId());
        return nodeExtId.nodeId;
    }

    /**
     * The producer of ItemIterators for this kind of PhysicalOperator.
     */
    class ExtractorPlanIterator extends DefaultPlanIterator {
        private SourceContext sourceContext;

        /**
         * Creates a new SourcePhysOpImpl.ExtractorPlanIterator.
         */
        ExtractorPlanIterator(ExecutionPlanContext execContext) {
            super(execContext);
            assert (execContext.getExecutionPlan().getRoot() instanceof SourcePhysOpImpl);    
            this.sourceContext =  (SourceContext) (execContext.getRootContext());
        }
        
        public void close () throws XQueryException {
            super.close();
            this.sourceContext = null;
        }
        
        public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
            // The whole next row is handed over as one reader. At the end, an empty reader is
            // returned and the source resources are closed.
            assert (sourceContext.resultStreamReader == null); // Should always be null
            XQueryStreamReader result;
            if (sourceContext.resultset != null && sourceContext.resultset.hasNext()) {
                // Get the next value
                sourceContext.resultStreamReader = sourceContext.resultset.nextAsXQueryStreamReader();
                result = sourceContext.resultStreamReader;  
            } else {
                // Free other resources
                sourceContext.closeSourceResources();
                result = new EmptyXQueryStreamReader();
            }
            return result;
        }

        /**
         * Obtain the next component of the result. Returns true if there is a
         * next.  Next item can be obtained with getItem(...)
         */
        public boolean next() throws XQueryException {

            assert sourceContext != null;
            assert item == null;

            if (sourceContext.resultset != null) {
                if (sourceContext.resultStreamReader == null) {
                    if (sourceContext.resultset.hasNext()) {
                        // Get the next value
                        sourceContext.resultStreamReader = sourceContext.resultset.nextAsXQueryStreamReader();
                    } else {
                        // free other resources
                        sourceContext.closeSourceResources();
                        return false;
                    }
                }
                // The previous item's reader is closed before the next item is read.
                if (xqsr != null) {
                    xqsr.close();
                    xqsr = null;
                }
                if (sourceContext.resultStreamReader.next() != 0) {
                    // Construct the next (new) sequence
                    xqsr = new ItemXQueryStreamReader(sourceContext, true);
                    initTypeAndKindForXQueryStreamReader(sourceContext.resultStreamReader);
                    return true;
                } else {
                    // free other resources
                    sourceContext.closeSourceResources();
                    return false;
                }
            } else {
                // No result set
                return false;
            }
        }

        /**
         * Gets the current item.
         * 
         * @param converter The converter to use
         * @return the current item
         */
        public Object getItem (Converter converter) throws XQueryException { 
            assert item == null;
            
            return converter.convert(this.executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), xqsr);
        }
    }

    class ItemXQueryStreamReader extends SubXQueryStreamReader {

        private SourceContext context;

        ItemXQueryStreamReader(SourceContext context, boolean nextAlreadyRead) {
            super(context.resultStreamReader, nextAlreadyRead);
            this.context = context;
        }

        protected void checkAtEnd() throws XQueryException {
            // Without separators, each sequence is a single top-level item and ends when the depth
            // returns to 0.
            if (level == 0) {
                atEnd = true;
                context.sequenceFetchPosition++;
            }
        }
    }

    class SeparatorsXQueryStreamReader extends SubXQueryStreamReader {

        private SourceContext context;

        SeparatorsXQueryStreamReader(SourceContext context,
                boolean nextAlreadyRead) {
            super(context.resultStreamReader, nextAlreadyRead);
            this.context = context;
        }

        protected void checkAtEnd() throws XQueryException {
            // A separator start element at depth 1 ends the current sequence. The event type is
            // set to 0 so the caller sees an end, and the sequence counter advances.
            if (level == 1 && isSeparator()) {
                eventType = 0;
                skipSeparator();
                atEnd = true;
                context.sequenceFetchPosition++;
            }
        }

        protected boolean isSeparator() {
            return (xqsr.getEventType() == 1 &&
                    xqsr.getLocalName().equals(SEPARATOR_LOCALPART) && 
                    xqsr.getNamespaceURI().equals("http://www.datadirect.com/xquery/mediator"));
        }

        private void skipSeparator() throws XQueryException {
            // Skip separator
            xqsr.next();
        }
    }

    /**
     * This method will create the string representation of the query as needed
     * for execution based on the representation as given in data.query
     */
    protected void queryForExecution(SQLQueryData data) {
        // Save as string for reuse and memory efficiency
        data.queryStrings = new String[data.query.length];
        data.locationStrings = new String[data.query.length];
        for (int i = 0; i < data.queryStrings.length; i++) {
            data.queryStrings[i] = data.query[i].toString();
        }
        // Modules from index 1 on are library modules created by createQueryModules as
        // LocationLibraryModule. locationStrings[0] stays null.
        for (int i = 1; i < data.queryStrings.length; i++) {
            data.locationStrings[i] = ((StaticAnalyzer.LocationLibraryModule) data.query[i]).getLocationURI();
        }
    }

    /**
     * This method will create the string representation of the query as needed
     * for logging based on the representation as given in data.query
     */
    protected void queryForLogging(SQLQueryData data) {
        if (logger.isLoggable()) {
            // The logging string is built only while logging is enabled.
            data.queryForLogging = StringUtility.toString(data.query);
        }
    }

    /**
     * Gets the explain plan.
     * @return The statement for the explain-plan of this source operator.
     */
    public final XMLStatement getExplain() {
        assert explainStmt != null;
        return (XMLStatement) explainStmt;
    }

    /**
     * For StaticContext.createQueryModules to know which declarations should still be part after creating 
     * a new SQLQueryData object. 
     *
     */
    public static class PrologFilter extends StaticContext.TrueFilter {
        /**
         * The filter drops predefined and reserved namespaces, collations, construction mode and
         * copy-namespaces mode from the source prolog, but keeps every option, including the one
         * enabled in the constructor.
         */
        public static final StaticContext.Filter Singleton = new PrologFilter();

        private PrologFilter() {
            super();
        }

        public boolean acceptXQueryPredefinedNamespaces() throws XQueryException {
            return false;
        }
        public boolean acceptCollations() throws XQueryException {
            return false;
        }
        public boolean acceptDataDirectPredefinedNamespaces() throws XQueryException {
            return false;
        }
        public boolean acceptReservedNamespaces() throws XQueryException {
            return false;
        }
        public boolean acceptOption(OptionDecl option) throws XQueryException {
            return true;
        }
        public boolean acceptConstructionMode() throws XQueryException {
            return false;
        }
        public boolean acceptCopyNamespacesMode() throws XQueryException {
            return false;
        }
    }

    /**
     * Execution context.
     */
    public class SourceContext implements PhysicalOperatorContext,
            ClosableResource {
        protected ExecutionPlanContext planContext;
        protected PreparedXMLStatement statement; // Non-null when !execImmediate
        protected XMLStatement execDirectStatement; // NON-NULL WHEN execImmediate
        protected XMLResultSet resultset;
        protected XQueryStreamReader resultStreamReader;
        protected int sequencePosition;
        protected int sequenceFetchPosition;
        protected ObjectModelFactory[] omFactories;
        protected ResultSequence previousResultSequence;
        protected XQueryStreamReaderToSaxon[] converter;
        protected boolean nextAlreadyRead;
        protected SQLQueryData query;
        
        public SourceContext(ExecutionPlanContext planContext, int nrVariables) {
            this.planContext = planContext;
            omFactories = new ObjectModelFactory[nrVariables];
            converter = new XQueryStreamReaderToSaxon[nrVariables];
        }
        
        /**
         * Sets the current querys to query and creates (or changes) the 
         * actual statement if needed.
         * 
         * @param execContext the execution context
         * @param query the query data
         * @param isOptimized if we are optimizing.
         * 
         * @throws XQueryException
         */
        
        public void setQuery(ExecutionPlanContext execContext, SQLQueryData query, boolean isOptimized) throws XQueryException {
            // if the query has changed, get a new one.
            if (this.query != null && this.query != query) {
                // This must run before this.query is reassigned. closeSourceResources puts the
                // statement back in the cache under the old query's key, so switching between the
                // default and optimized query keeps each statement under its own key.
                closeSourceResources();
            }
            this.query = query;
            if (execImmediate) {
                // Direct statements are created on each call and never cached. isOptimized plays
                // no part here.
                execDirectStatement = _createStatement(execContext, query, isOptimized);                
            } else if (this.statement == null) {
                // Try finding an already (the same) prepared statement in the execution context
                this.statement = execContext.getExecutionContext().getCachedStatement(
                    query.key);
                
                // if not found then prepare the statement
                if (this.statement == null) {                    
                    this.statement = _prepareStatement(execContext.getExecutionContext().getConnection(), query, isOptimized);
                }
            }
        }
        
        /**
         * Closes the context and associated resources.
         */
        public void close() throws XQueryException {
            previousResultSequence = null;
            converter = null;
            closeSourceResources();
        }

        /**
         * Closes the result set. A prepared statement is put back in the
         * statement cache, a direct statement is closed.
         */
        public void closeSourceResources() throws XQueryException {
            // The finally block releases the statement even when closing the result set throws. A
            // prepared statement goes back to the cache under the current query's key for reuse. A
            // direct statement is closed. Each reference is cleared before the call, so a failing
            // close leaves nothing behind.
            if (resultset != null || statement != null || execDirectStatement != null) {
                try {
                    if (resultset != null) {
                        resultset.close();
                    }
                } finally {
                    resultset = null;
                    if (execImmediate) {
                        XMLStatement tmp = execDirectStatement;
                        execDirectStatement = null;
                        tmp.close();
                    } else {
                        PreparedXMLStatement tmp = statement;
                        statement = null;
                        planContext.getExecutionContext().addCachedStatement(query.key, tmp);
                    }
                }
            }
        }
    }

    /**
     * Class to hold the SQL data, which is either an exec direct (string 
     * representation) or a prepare (in Expression representation).
     */
    protected class SQLQueryData {
        /**
         * Each operator has two keys, one for the default query and one for the optimized one.
         */
        protected Object key; // This is needed to connect source operators 
                              // with statements in the cache.
        protected Module[] query;
        protected String[] queryStrings;
        protected String[] locationStrings;
        protected String queryForLogging;
    }
}
