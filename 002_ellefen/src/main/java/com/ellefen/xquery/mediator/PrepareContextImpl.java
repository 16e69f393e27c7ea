/*
 * Collects per-query preparation state for the mediator: settings resolved from query options with
 * configuration fallback, named algebras and execution plans, resources to close, prolog variable
 * reference counts, and update and pass-through bookkeeping. The full constructor must set the
 * configuration, then the static context, then the type visitor, because reading the static
 * context runs handlePragmas against both sources, and the type visitor receives a flag that
 * handlePragmas may change. Algebra accessors are valid only until finishUp, which drops the
 * algebra map, makes sure an ExpressionEvaluator exists, and then releases the static context.
 */
package com.ellefen.xquery.mediator;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.algebra.Algebra;
import com.ellefen.xquery.mediator.algebra.AlgebraPrepareContext;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.SourceIdentifier;
import com.ellefen.xquery.mediator.algebra.Statistics;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.mediator.projection.ProjectionRepository;
import com.ellefen.xquery.mediator.xtuple.ExpressionEvaluator;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.ClosableResource;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One object serves both algebra preparation and plan preparation, so settings and name generators
 * read in one phase are the same ones seen in the other.
 */
public class PrepareContextImpl implements AlgebraPrepareContext, PlanPrepareContext
{
	public static final String MAIN = ":main:";

	private MediatorConnection connection;
	private MediatorConfig mediatorConfig;
	private StaticContext staticContext;
	private TypeVisitor typeVisitor;
    private SourceIdentifier sourceIdentifier;
	
	/**
	 * Each generator is built once by the no-argument constructor with its own prefix, and the
	 * same instance is returned on every call, so numbering continues across all callers during
	 * preparation.
	 */
	private VarNameGenerator algebraVarNameGenerator;
	private VarNameGenerator normalizationVarNameGenerator;

	/**
	 * Both join flags start false and are set together from the join-algorithm option, so at most
	 * one of them is ever true.
	 */
	private boolean					nestedLoop								= false;
	private boolean					inMemory								= false;
	private boolean					sqlExternalVariableSequences			= true;
	/**
	 * Defaults hold unless the batch-size option supplies a min/max pair, which replaces both at
	 * once.
	 */
	private int						minBatchSize							= 11;
	private int						maxBatchSize							= 100;
	private boolean					xmlSingleSource							= true;
	private boolean					xmlStreaming							= true;
	/**
	 * Stays null unless the streaming-factory option is present in the query or the configuration.
	 */
	private String		            xmlStreamingFactory						= null;
	private boolean					documentProjection						= true;
	private boolean					documentProjectionInterning				= true;
	private boolean					detectXPST0005							= true;
	private boolean					preserveIdentity						= true;
	private int						builderSize								= 100;
	/**
	 * Counter handed out by nextStreamingAdaptorSourceIx, starting at 0 and only ever increasing.
	 */
	private int							nextStreamingAdaptorSourceIx		= 0;

	/* delegation of pass-through to provider */
	private boolean 				passthrough 							= true;	
	/**
	 * Can only be true together with passthrough, because both come from one option string in
	 * handlePragmas.
	 */
	private boolean 				forcePassthrough 						= false;
	private boolean 				noRewriteRules							= false;
	/**
	 * Null when neither the configuration nor the query declares serialization options.
	 */
	private Properties				serializationParameters;
			
	private boolean					saxonLazyConstructionMode				= true;
	/**
	 * Null until getExpressionEvaluator or finishUp creates it, since it needs the static context
	 * and the resolved settings.
	 */
	public ExpressionEvaluator expressionEvaluator;
	
	/**
	 * Keyed by algebra name; set to null by finishUp, after which every algebra accessor asserts.
	 */
	private Map algebras;
	private Map plans;
	/**
	 * Stays null until the first resource is added.
	 */
	private List executionContextResources;
	private boolean finishedUp;
	/**
	 * Keyed by a prolog variable's local name; stays null when the prolog declares no variables.
	 */
	private Map variableReferenceCount;
	
	private boolean					loopInvariantInlineForJoin				= false;
	private boolean					loopInvariantNoInlineForJoin			= false;	
	private boolean					hasSQLExtensionFunctions				= false;	
	private ProjectionRepository projectionRepository; 
	private boolean				inlineFunctions								= true;	
	/**
	 * A non-null value is what isExplain tests, so the mere presence of the explain option turns
	 * explain mode on.
	 */
	private Properties				planexplain 							= null;
	private boolean					stableFileCollection					= false;

	private VarNameGenerator streamNameGenerator;

	/**
	 * Null until setAllExternalVariablesUsedOnce is called.
	 */
	private Set allExternalVariablesUsedOnce;
	private boolean conditionalPathEvaluation = false;
	private boolean automaticUpdate = false;	

	private boolean                 isSqlUpdate                = false;
	private boolean                 isXufUpdate                = false;	
	private UpdateBatchContext      updateBatchContext         = null;
	/**
	 * Grows through addAllXufVariables; getAllXufVariables hands out this same set.
	 */
	private Set						xufVariables               = new HashSet();
	private SourceId                sourceId;

	private boolean                 isSupported;

	/**
	 * Starts as the shared immutable empty map, so callers never see null but cannot add to it.
	 */
	private Map allPassThroughFunctionDecl;
	private Statistics statistics;

	/**
	 * Starts as the shared empty map; addDefaultVariableDeclaration swaps in a HashMap on the
	 * first addition.
	 */
	private Map allDefaultVariableDeclaration;

	/**
	 * Leaves the configuration, static context and type visitor null, so a caller using this
	 * constructor must supply them through the setters in the same order as the full constructor.
	 */
	public PrepareContextImpl()
	{
		algebraVarNameGenerator = new VarNameGenerator("A");
		normalizationVarNameGenerator = new VarNameGenerator("mnrm");
		algebras = new HashMap();
		plans = new HashMap();
		expressionEvaluator = null; /* Make sure the ExpressionEvaluator is lazily
										created, because a static context (with
										which to parameterize prolog and body
										variables) might not be available yet.
									*/
		this.streamNameGenerator = new VarNameGenerator("STREAM");
		// An empty map lets isPassThroughFunctionDecl and the getter work without null checks
		// before a real map is set.
		this.allPassThroughFunctionDecl 						= Collections.EMPTY_MAP;
		this.allDefaultVariableDeclaration = Collections.EMPTY_MAP;
		}
	
	public PrepareContextImpl(MediatorConnection connection, StaticContext staticContext, TypeVisitor typeVisitor)
        throws XQueryException
    {
        this();

		assert staticContext != null;
		assert typeVisitor != null;
		assert connection != null;
		assert connection.getMediatorConfig() != null;
		
        this.connection = connection;
		// Order matters: setStaticContext asserts the configuration is present and reads options
		// from it, and setTypeVisitor copies detectXPST0005, which handlePragmas may have just
		// changed.
		setMediatorConfig(connection.getMediatorConfig());
		setStaticContext(staticContext);
		setTypeVisitor(typeVisitor);
		}
    
    public MediatorConnection getConnection()
    {
        return connection;
    }

	/**
	 * One-shot setter: the assertions allow it only once and only before finishUp.
	 */
	public void setMediatorConfig(MediatorConfig mediatorConfig)
	{
		assert mediatorConfig != null;
		assert this.mediatorConfig == null;
		assert ! finishedUp;

		this.mediatorConfig = mediatorConfig;
	}
	
	/**
	 * Requires the configuration to be set first; it stores the context, resolves all options, and
	 * seeds the reference counts.
	 */
	public void setStaticContext(StaticContext staticContext)
	{
		assert mediatorConfig != null;
		assert staticContext != null;
		assert this.staticContext == null;
		assert ! finishedUp;

		StaticContext oldStaticContext = this.staticContext;
		this.staticContext = staticContext;
		// The early return skips reprocessing options and counts when the same context is set
		// again, a case the assertions above otherwise reject.
		if (oldStaticContext == staticContext)
		{
			return;
		}	
		
		handlePragmas();
		
		// Each prolog variable starts at a count of 0, keyed by local part only, so two variables
		// that differ only by namespace share one entry.
		Iterator variables = staticContext.getPrologVariables();
		// With no prolog variables the map is never created, and increaseReferenceCount or
		// getReferenceCount would then fail their assertions.
		if (variables.hasNext())
		{
			variableReferenceCount = new HashMap();
			for (; variables.hasNext();)
			{
				VarDecl variableDecl = (VarDecl) variables.next();
				variableReferenceCount.put(variableDecl.getName().getLocalPart(), new Integer(0));
			}
		}
	}
	
	public StaticContext getStaticContext()
	{
		return staticContext;
	}
	
	/**
	 * The flag is copied at this call, so the static context must already be set for a query-level
	 * XPST0005 option to reach the type visitor.
	 */
	public void setTypeVisitor(TypeVisitor typeVisitor)
	{
		assert typeVisitor != null;
		assert this.typeVisitor == null;
		assert ! finishedUp;

		/* Pass the PrepareContext's XPST0005 flag on to the TypeVisitor. */
		typeVisitor.setXP0005Flag(detectXPST0005);
		
		this.typeVisitor = typeVisitor;
	}

	public TypeVisitor getTypeVisitor()
	{
		return typeVisitor;
	}

	public VarNameGenerator getAlgebraVarNameGenerator()
	{
		return algebraVarNameGenerator;
	}

	public VarNameGenerator getNormalizationVarNameGenerator()
	{
		return normalizationVarNameGenerator;
	}

	public VarNameGenerator getStreamNameGenerator()
	{
		return streamNameGenerator;
	}

	public boolean getNestedLoop()
	{
		return nestedLoop;
	}
	
	public boolean getInMemory()
	{
		return inMemory;
	}
	
	public boolean getSqlExternalVariableSequences()
	{
		return sqlExternalVariableSequences;
	}
	
	public int getMinBatchSize()
	{
		return minBatchSize;
	}
	
	public int getMaxBatchSize()
	{
		return maxBatchSize;
	}
	
	public boolean getXMLSingleSource()
	{
		return xmlSingleSource;
	}
	
	public boolean getXMLStream()
	{
		return xmlStreaming;
	}
	
	public String getXMLStreamingFactory()
	{
		return xmlStreamingFactory;
	}
	

	public boolean getDetectXPST0005()
	{
		return detectXPST0005;
	}

	public boolean getPreserveIdentity()
	{
		return preserveIdentity;
	}

	public boolean getPassthrough()
	{
		return passthrough;
	}

	public boolean getForcedPassthrough()
	{
		return forcePassthrough;
	}

	public boolean getNoRewriteRules()
	{
		return noRewriteRules;
	}

	public boolean getDocumentProjection()
	{
		return documentProjection;
	}

	public boolean getDocumentProjectionInterning()
	{
		return documentProjectionInterning;
	}

	public Properties getSerializationParameters()
	{
		return serializationParameters;
	}
	
	public int getBuilderSize()
	{
		return builderSize;
	}	
	
	/**
	 * A second algebra with the same name replaces the first in the map.
	 */
	public void addAlgebra(Algebra algebra)
	{
		assert algebra != null;
		assert ! finishedUp;
		algebras.put(algebra.getName(), algebra);
	}
	
	public Algebra getAlgebra(String name)
	{
		assert ! finishedUp;
		return (Algebra) algebras.get(name);
	}
	
	/**
	 * The iterator runs over algebra names, not Algebra objects; look each one up with getAlgebra.
	 */
	public Iterator getAlgebras()
	{
		assert ! finishedUp;
		return algebras.keySet().iterator();
	}
	
	public int getNrOfAlgebras()
	{
		assert ! finishedUp;
		return algebras.size();
	}
	
	public Algebra removeAlgebra(String name)
	{
		assert ! finishedUp;
		return (Algebra) algebras.remove(name);
	}
	
	/**
	 * Created on first use from builderSize, the lazy-construction flag, the explain flag, and an
	 * updating flag that is true only for an updating query outside explain mode. It reads the
	 * static context, so the first call must happen before finishUp clears it.
	 */
	public ExpressionEvaluator getExpressionEvaluator()
	{
		if (expressionEvaluator == null)
			expressionEvaluator = new ExpressionEvaluator(builderSize, saxonLazyConstructionMode, planexplain != null, staticContext.isXufUpdating() && planexplain == null);
		return expressionEvaluator;
	}
	
	/**
	 * A plan added under an existing name replaces the earlier one.
	 */
	public void addPlan(String name, ExecutionPlanImpl plan)
	{
		assert name != null;
		assert plan != null;
		assert ! finishedUp;

		plans.put(name, plan);
	}
	
	/**
	 * Unlike the algebra accessors, plan lookups carry no finishedUp assertion, so plans stay
	 * readable after finishUp.
	 */
	public ExecutionPlanImpl getPlan(String name)
	{
		return (ExecutionPlanImpl) plans.get(name);
	}
	
	/**
	 * The list is created lazily here, so a context that never receives a resource keeps it null.
	 */
	public void addExecutionContextResource(ClosableResource closableResource)
	{
		assert closableResource != null;
		assert ! finishedUp;

		if (executionContextResources == null)
			executionContextResources = new ArrayList();
		executionContextResources.add(closableResource);
	}
	
	public Map getPlans()
	{
		return plans;
	}
	
	/**
	 * Returns null when no resource was ever added, so callers must check before iterating.
	 */
	public List getExecutionContextResources()
	{
		return executionContextResources;
	}

    public SourceIdentifier getSourceIdentifier()
    {
        return sourceIdentifier;
    }

    public void setSourceIdentifier(SourceIdentifier sourceIdentifier)
    {
        assert ! finishedUp;
        this.sourceIdentifier = sourceIdentifier;
    }

	/**
	 * Steps run in a fixed order: the flag blocks further additions, the algebras are released,
	 * the evaluator either analyses the static context or is created with the same arguments as
	 * getExpressionEvaluator, and only then is the static context cleared, because the analysis
	 * needs it.
	 */
	public void finishUp() throws XQueryException
	{
		finishedUp = true;
		algebras = null;
		
		// An ExpressionEvaluator might be around for functions
		if (expressionEvaluator != null)
			expressionEvaluator.doStaticAnalysis(staticContext);
		else
			// if there are no functions, but there is a body expression, we
            // still need an expressionEvaluator
			expressionEvaluator = new ExpressionEvaluator(builderSize, saxonLazyConstructionMode, planexplain != null, staticContext.isXufUpdating() && planexplain == null);
		
		staticContext = null;
	}
	
	public boolean getLoopInvariantInlineForJoin()
	{
		return loopInvariantInlineForJoin;
	}

	public boolean getLoopInvariantNoInlineForJoin()
	{
		return loopInvariantNoInlineForJoin;
	}
	
	public boolean getInlineFunctions()
	{
		return inlineFunctions;
	}

	public boolean isExplain()
	{
		return (planexplain != null);
	}
	
	public Properties getExplainOptions()
	{
		return planexplain;
	}
	
	public boolean isStableFileCollection()
	{
		return stableFileCollection;
	}

	public boolean getConditionalPathEvaluation()
	{
		return conditionalPathEvaluation;
	}

	public boolean getAutomaticUpdate()
	{
		return automaticUpdate;
	}

	/* Check for some pragma's and store the result */
	private void handlePragmas()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		assert !finishedUp;

		OptionDecl optionDecl;

		optionDecl = getPragmaJoinAlgorithm();
		if (optionDecl != null)
		{
			// Example: value 1 gives nestedLoop true and inMemory false, 0 gives the reverse, and
			// any other value such as 2 leaves both false.
			Integer joinAlgorithm = (Integer) optionDecl.getTypedValue();
			assert joinAlgorithm != null;
			nestedLoop = joinAlgorithm.intValue() == 1;
			inMemory = joinAlgorithm.intValue() == 0;
		}
		
		optionDecl = getPragmaSqlExternalVariableSequences();
		if (optionDecl != null)
		{
			Boolean sqlExternalVariableSequences = (Boolean) optionDecl.getTypedValue();
			assert sqlExternalVariableSequences != null;
			this.sqlExternalVariableSequences = sqlExternalVariableSequences.booleanValue();
		}
		
		optionDecl = getPragmaBatchSize();
		if (optionDecl != null)
		{
			// Example: a pair [5, 50] sets minBatchSize to 5 and maxBatchSize to 50; the
			// assertions require two entries with min not above max.
			Integer[] batchSizes = (Integer[]) optionDecl.getTypedValue();
			assert batchSizes != null;
			assert batchSizes.length == 2;
			assert batchSizes[0].intValue() <= batchSizes[1].intValue();
			assert batchSizes[0].intValue() >= 0;
			assert batchSizes[0].intValue() >= 0;
			minBatchSize = batchSizes[0].intValue();
			maxBatchSize = batchSizes[1].intValue();
		}

		optionDecl = getPragmaXMLSingleSource();
		if (optionDecl != null)
		{
			Boolean xmlSingleSource = (Boolean) optionDecl.getTypedValue();
			assert xmlSingleSource != null;
			this.xmlSingleSource = xmlSingleSource.booleanValue();
		}
		
		optionDecl = getPragmaXMLStreaming();
		if (optionDecl != null)
		{
			Boolean xmlStreaming = (Boolean) optionDecl.getTypedValue();
			assert xmlStreaming != null;
			this.xmlStreaming = xmlStreaming.booleanValue();
		}

		optionDecl = getPragmaXMLStreamingFactory();
		if (optionDecl != null)
		{
			this.xmlStreamingFactory = (String) optionDecl.getTypedValue();
		}
		
		optionDecl = getPragmaDetectXPST0005();
		if (optionDecl != null)
		{
			Boolean detectXPST0005 = (Boolean) optionDecl.getTypedValue();
			assert detectXPST0005 != null;
			this.detectXPST0005 = detectXPST0005.booleanValue();
		}

		optionDecl = getPragmaPreserveIdentity();
		if (optionDecl != null)
		{
			Boolean preserveIdentity = (Boolean) optionDecl.getTypedValue();
			assert preserveIdentity != null;
			this.preserveIdentity = preserveIdentity.booleanValue();
		}

		optionDecl = getPragmaPassthrough();
		if (optionDecl != null)
        {
            // Compared without regard to case: "no" turns both flags off, "force" turns both on,
            // and any other value such as "yes" leaves passthrough on and force off.
            String passthrough = (String) optionDecl.getTypedValue();
            assert passthrough != null;
            this.passthrough = !passthrough.equalsIgnoreCase("no");
            this.forcePassthrough = passthrough.equalsIgnoreCase("force");
        }
		optionDecl = getPragmaNoRewriteRules();
		if (optionDecl != null)
		{
			Boolean noRewriteRules = (Boolean) optionDecl.getTypedValue();
			assert noRewriteRules != null;
			this.noRewriteRules = noRewriteRules.booleanValue();
		}
		
		optionDecl = getPragmaLoopInvariants();
		if (optionDecl != null)
		{
			// Example: 2 sets only the inline flag, 3 sets only the no-inline flag, and any other
			// value clears both.
			Integer loopInvariants = (Integer) optionDecl.getTypedValue();
			assert loopInvariants != null;
			loopInvariantInlineForJoin   = (loopInvariants.intValue() == 2);
			loopInvariantNoInlineForJoin = (loopInvariants.intValue() == 3);
		}	
		
		optionDecl = getPragmaDocumentProjection();
		if (optionDecl != null)
		{
			Boolean documentProjection = (Boolean) optionDecl.getTypedValue();
			assert documentProjection != null;
			this.documentProjection = documentProjection.booleanValue();
		}

		optionDecl = getPragmaDocumentProjectionInterning();
		if (optionDecl != null)
		{
			Boolean documentProjectionInterning = (Boolean) optionDecl.getTypedValue();
			assert documentProjectionInterning != null;
			this.documentProjectionInterning = documentProjectionInterning.booleanValue();
		}
		
		// serialization parameters of the query extend those of the configuration
		optionDecl = mediatorConfig.getOption(StaticContext.OPTION_SERIALIZE);
		// Configuration parameters are the base, and query parameters override key by key.
		// Example: configuration method=xml, indent=no plus query indent=yes gives method=xml,
		// indent=yes.
		if (optionDecl != null)
		{
			serializationParameters = (Properties) optionDecl.getTypedValue();

			optionDecl = staticContext.getOption(StaticContext.OPTION_SERIALIZE);
			if (optionDecl != null)
			{
				// Cloning before putAll keeps the configuration's Properties object unchanged, so
				// one query's overrides do not carry into later queries.
				serializationParameters = (Properties) serializationParameters.clone();
				serializationParameters.putAll((Properties) optionDecl.getTypedValue());
			}
		}
		else {
			// With no configuration base, the query's Properties object is stored directly.
			optionDecl = staticContext.getOption(StaticContext.OPTION_SERIALIZE);
			if (optionDecl != null)
				serializationParameters  = (Properties) optionDecl.getTypedValue();
		}
		
		optionDecl = getPragmaBuilderSize();
		if (optionDecl != null)
		{
			Integer size = (Integer) optionDecl.getTypedValue();
			assert size != null;
			this.builderSize = size.intValue();
		}

		optionDecl = getSaxonLazyConstructionMode();
		if (optionDecl != null)
		{
			Boolean bool = (Boolean) optionDecl.getTypedValue();
			assert bool != null;
			this.saxonLazyConstructionMode = bool.booleanValue();
		}
		
		optionDecl = getPragmaInlineFunctions();
		if (optionDecl != null)
		{
			Boolean inlineFunctions = (Boolean) optionDecl.getTypedValue();
			assert inlineFunctions != null;
			this.inlineFunctions = inlineFunctions.booleanValue();
		}
		
		optionDecl = getPragmaExplain();
		if (optionDecl != null)
		{
			// Whatever properties the option carries become the explain options, and their
			// presence alone switches explain mode on.
			Properties explain = (Properties) optionDecl.getTypedValue();
			assert explain != null;
			this.planexplain = explain;
		}

		
		optionDecl = getPragmaStableFileCollection();
		if (optionDecl != null)
		{
			Boolean stableFileCollection = (Boolean) optionDecl.getTypedValue();
			assert stableFileCollection != null;
			this.stableFileCollection = stableFileCollection.booleanValue();
		}
		
		optionDecl = getPragmaConditionalPathEvaluation();
		if (optionDecl != null)
		{
			Boolean conditionalPathEvaluation = (Boolean) optionDecl.getTypedValue();
			assert conditionalPathEvaluation != null;
			this.conditionalPathEvaluation = conditionalPathEvaluation.booleanValue();
		}
		
		optionDecl = getPragmaAutomaticUpdate();
		if (optionDecl != null)
		{
			Boolean automaticUpdate = (Boolean) optionDecl.getTypedValue();
			assert automaticUpdate != null;
			this.automaticUpdate = automaticUpdate.booleanValue();
		}
	}
	
	/* Each pragma getter prefers the query's option over the configuration's */
	private OptionDecl getPragmaDetectXPST0005()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		// Each of these getters returns null when neither source declares the option, which
		// handlePragmas takes as "keep the default".
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_DETECT_XPST0005);
	}
	
	private OptionDecl getPragmaJoinAlgorithm()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_JOIN_ALGORITHM);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_JOIN_ALGORITHM);
	}
	
	private OptionDecl getPragmaSqlExternalVariableSequences()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES);
	}
	
	private OptionDecl getPragmaBatchSize()
	{
		assert staticContext != null;
		assert mediatorConfig != null;

		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_BATCHSIZE);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_BATCHSIZE);
	}
	
	private OptionDecl getPragmaXMLSingleSource()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_XML_SINGLESOURCE);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_XML_SINGLESOURCE);
	}
	
	private OptionDecl getPragmaXMLStreaming()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_XML_STREAMING);
		if (optionDecl != null)
		{
			return optionDecl;
		}
		else {
			// Same query-first lookup as the other getters, written with an explicit else.
			return mediatorConfig.getOption(StaticContext.OPTION_XML_STREAMING);
		}
	}
	
	private OptionDecl getPragmaXMLStreamingFactory()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_XML_STREAMING_FACTORY);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_XML_STREAMING_FACTORY);
	}

	private OptionDecl getPragmaPreserveIdentity()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_PRESERVE_IDENTITY);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_PRESERVE_IDENTITY);
	}

	private OptionDecl getPragmaPassthrough()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_PASS_THROUGH);
		if (optionDecl != null)
			return optionDecl;

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_PASS_THROUGH);
	}

	private OptionDecl getPragmaNoRewriteRules()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_NO_REWRITERULES);
		if (optionDecl != null)
		{
			return optionDecl;
		}
		else {
			return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_NO_REWRITERULES);
		}
	}

	private OptionDecl getPragmaLoopInvariants()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_LOOPINVARIANTS);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_LOOPINVARIANTS);
	}	
	
	private OptionDecl getPragmaDocumentProjection()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		// Document projection is read through the projection index option key.
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INDEX);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INDEX);
	}

	private OptionDecl getPragmaDocumentProjectionInterning()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX);
	}
	
	private OptionDecl getPragmaBuilderSize()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_BUILDERSIZE);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_BUILDERSIZE);
	}	
	
	private OptionDecl getSaxonLazyConstructionMode()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_SAXON_LAZY_CONSTRUCTION_MODE);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_SAXON_LAZY_CONSTRUCTION_MODE);
	}

	private OptionDecl getPragmaInlineFunctions() {
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_INLINE);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_INLINE);
	}
	private OptionDecl getPragmaExplain() {
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_PLANEXPLAIN);
	}
	
	private OptionDecl getPragmaStableFileCollection() {
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_STABLE_FILE_COLLECTION);
		if (optionDecl != null)
		{
			return optionDecl;
		}

		return mediatorConfig.getOption(StaticContext.OPTION_STABLE_FILE_COLLECTION);
	}
	
	private OptionDecl getPragmaConditionalPathEvaluation()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION);
		if (optionDecl != null){
			return optionDecl;
		} else{
			return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION);
		}
	}
	
	private OptionDecl getPragmaAutomaticUpdate()
	{
		assert staticContext != null;
		assert mediatorConfig != null;
		
		OptionDecl optionDecl = staticContext.getOption(StaticContext.OPTION_MEDIATOR_AUTOMATIC_UPDATE);
		if (optionDecl != null){
			return optionDecl;
		} else{
			return mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_AUTOMATIC_UPDATE);
		}
	}
	
	/**
	 * Reads through getReferenceCount, so an unknown name starts at 0. Example: a stored count of
	 * 1 increased by 2 becomes 3; a negative count lowers it.
	 */
	public void increaseReferenceCount(String varName, int count)
	{
		assert varName != null;
		assert variableReferenceCount != null;

		Integer refCount = getReferenceCount(varName);
		assert refCount != null;
		variableReferenceCount.put(varName, new Integer(refCount.intValue() + count));
	}

	/**
	 * Has a side effect: an unknown name is inserted with 0, so a lookup alone adds an entry.
	 */
	public Integer getReferenceCount(String varName)
	{
		assert varName != null;
		assert variableReferenceCount != null;

		Integer refCount = (Integer) variableReferenceCount.get(varName);
		if (refCount == null)
		{
			refCount = new Integer(0);
			variableReferenceCount.put(varName, refCount);
		}
		return refCount;
	}

	public boolean hasSQLExtensionFunctions() {
		return hasSQLExtensionFunctions;
	}

	public void setSQLExtensionFunctions(boolean hasSQLExtensionFunctions) {
		this.hasSQLExtensionFunctions = hasSQLExtensionFunctions;
	}


	public ProjectionRepository getProjectionRepository()
	{
		return projectionRepository;
	}


	public void setProjectionRepository(ProjectionRepository projectionRepository)
	{
		this.projectionRepository = projectionRepository;
	}


	public Set getAllExternalVariablesUsedOnce()
	{
		return allExternalVariablesUsedOnce;
	}

	public void setAllExternalVariablesUsedOnce(Set allExternalVariablesUsedOnce)
	{
		assert allExternalVariablesUsedOnce != null;
		this.allExternalVariablesUsedOnce = allExternalVariablesUsedOnce;
	}

    public boolean isSqlUpdate()
    {
		return isSqlUpdate;
    }
	
    public boolean isXufUpdatingBody()
    {
		return isXufUpdate;
    }
	
    public void setSqlUpdate(boolean isSqlUpdate)
    {
		this.isSqlUpdate = isSqlUpdate;
    }
	
    public void setXufUpdatingBody(boolean isXufUpdate)
    {
		this.isXufUpdate = isXufUpdate;
	}
	
    public UpdateBatchContext getUpdateBatchContext()
    {
		return updateBatchContext;
	}
	
    public void setUpdateBatchContext(UpdateBatchContext updateBatchContext)
    {
		assert updateBatchContext != null;
		assert this.updateBatchContext == null;
		this.updateBatchContext = updateBatchContext;
    }

    /**
     * Post-increment, so the first call returns 0, the next 1, and so on.
     */
    public int nextStreamingAdaptorSourceIx()
    {
		return nextStreamingAdaptorSourceIx++;
    }
    
    public Set getAllXufVariables()
    {
		return xufVariables;
	}

    /**
     * Merges into the held set; a null argument is ignored, and a name already present is not
     * duplicated.
     */
    public void addAllXufVariables( Set xufVariables )
    {
        if (xufVariables != null)
            this.xufVariables.addAll(xufVariables);
	}
	
	public SourceId getSourceId()
	{
		return sourceId;
	}
	
	/**
	 * The assertion rejects stream sources and dereferences the argument, so with assertions on a
	 * null argument fails here.
	 */
	public void setSourceId(SourceId sourceId)
	{
		assert !sourceId.isStream();
		this.sourceId = sourceId;
	}
	public boolean isSupported()
	{
		return isSupported;
	}
	
	/**
	 * True is accepted only when a source id other than SOURCEID_NONE has been set, so setSourceId
	 * must come first.
	 */
	public void setSupported(boolean isSupported)
	{
		assert (isSupported && sourceId != SourceId.SOURCEID_NONE) || !isSupported;
		this.isSupported = isSupported;
	}

	/**
	 * True once a non-empty map has been set through setAllPassThroughFunctionDecl.
	 */
	public boolean isPassThroughFunctionDecl()
	{
		return !allPassThroughFunctionDecl.isEmpty();
	}
	public Map getAllPassThroughFunctionDecl()
	{
		return allPassThroughFunctionDecl;
	}
	
	/**
	 * Replaces the whole map with the caller's map, stored as given.
	 */
	public void setAllPassThroughFunctionDecl(Map allPassThroughFunctionDecl)
	{
		assert allPassThroughFunctionDecl != null;
		this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;
	}

    public Statistics getStatistics(){
		return statistics;
	}
    
    public void setStatistics( Statistics statistics )
    {
        this.statistics = statistics;
    }    
    
    /**
     * Values must be literals or fn:true/fn:false calls; a second declaration with the same name
     * replaces the first.
     */
    public void addDefaultVariableDeclaration(QName name, Expression value) 
    {
    	assert name != null;
    	assert value != null;
    	assert value.getExpressionKind() == Expression.LITERAL
    				|| ExprUtil.isFnTrue(value) || ExprUtil.isFnFalse(value);
    	
    	// the shared empty map is replaced on the first addition
    	if(allDefaultVariableDeclaration == Collections.EMPTY_MAP){
    		allDefaultVariableDeclaration = new HashMap();
    	}
    	allDefaultVariableDeclaration.put(name, value);
	}

	/**
	 * Returns the shared empty map when nothing has been added.
	 */
	public Map getAllDefaultVariableDeclaration() 
	{
		return allDefaultVariableDeclaration;
	}
    
}
