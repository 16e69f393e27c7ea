package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.Module;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.CheckSupportedAfterNormalization;
import com.ellefen.xquery.extractor.CheckSupportedBeforeNormalization;
import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Normalizes an extractor query by rewriting its expression tree. Each run does initial typing, a
 * supported-feature check, removal of a dummy outer FLWOR, pre-normalization, rule substitution,
 * retyping when anything changed, a second feature check and, optionally, node ids. Every visit
 * method hands its expression to normalizeExpression, except xmlquery calls.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    protected final Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;
    protected final Logger extractorlogger = LogManager.getInstance().comEllefenXqueryExtractor;

    // Static Context for processing
    StaticContext staticContext = null;
    private PreNormalizeVisitor _preNormalizeVisitor = null;
    protected ExtractorConnection _extractorConnection = null;

    protected ExtractorMetaData extractorMetaData = null;

    private int fixedId;
    private Map inlinedCollectionMap;
    private Map inlinedCollectionMapBySchemaType;
    private boolean GCtoVCOccurred;
    HashMap treeExpressions; // expression trees keyed by an Integer index
    boolean generateNodeIds;

    protected AllExpressionVisitor resetXQTypeVisitor = null;
    protected AllExpressionVisitor setTryNormalizationVisitor = null;
    protected AllExpressionVisitor clearTryNormalizationVisitor = null;

    private NormalizeFlworExpr normalizeFlwor = null;
    private ReducePathExprVisitor reducePathExpr = null;
    private AssignExprId assignExprId = null;

    // Xquery options
    private boolean retypeNormalized;
    private boolean retryNormalized;
    private boolean localNormalizeOptimization;
    boolean buildExistsTopPredicate;
    boolean keepIfExpr;
    boolean doPrenormalizationStuff = true;
    private Expression.CloneContext cloneContext;
    protected boolean isUpdatingQuery; // Indicates whether we're processing an updating XQuery

    protected NormalizeVisitorUtil nvu;

    private int neCnt = 0;
    private int exprChangedCnt = 0;

    private ExpressionList _mainModuleDeclarations = null;

    // Never meant to run: only references the generated Tom accessors and constructors.
    private final void dummyTomMakeFunctionLoader2() {
        if (!$assertionsOff) {
            throw new AssertionError();
        }
        if (null instanceof Expression) {
            Expression expression = (Expression) null;
            if (tom_is_fun_sym_SaCol(expression)) {
                tom_get_slot_SaCol_arg1(expression);
                tom_get_slot_SaCol_arg2(expression);
                tom_get_slot_SaCol_arg3(expression);
                tom_get_slot_SaCol_arg4(expression);
            }
            if (tom_is_fun_sym_SaXmlCol(expression)) {
                Expression arg1 = tom_get_slot_SaXmlCol_arg1(expression);
                Expression arg2 = tom_get_slot_SaXmlCol_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaTable(expression)) {
                Expression arg1 = tom_get_slot_SaTable_arg1(expression);
                Expression arg2 = tom_get_slot_SaTable_arg2(expression);
                Expression arg3 = tom_get_slot_SaTable_arg3(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
                Expression copy3 = arg3;
            }
            if (tom_is_fun_sym_SaI2n(expression)) {
                tom_get_slot_SaI2n_arg(expression);
            }
            if (tom_is_fun_sym_SaI2av(expression)) {
                tom_get_slot_SaI2av_arg(expression);
            }
            if (tom_is_fun_sym_SaKeyVal(expression)) {
                tom_get_slot_SaKeyVal_arg1(expression);
            }
            if (tom_is_fun_sym_SaSortGroup(expression)) {
                Expression arg1 = tom_get_slot_SaSortGroup_arg1(expression);
                Expression arg2 = tom_get_slot_SaSortGroup_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaExtVar(expression)) {
                Expression arg1 = tom_get_slot_SaExtVar_arg1(expression);
                Expression arg2 = tom_get_slot_SaExtVar_arg2(expression);
                Expression arg3 = tom_get_slot_SaExtVar_arg3(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
                Expression copy3 = arg3;
            }
            if (!tom_is_fun_sym_SaExtVarInstances(expression) || 1 == 1) {}
            if (tom_is_fun_sym_SaExtVarInstance(expression)) {
                Expression arg1 = tom_get_slot_SaExtVarInstance_arg1(expression);
                Expression arg2 = tom_get_slot_SaExtVarInstance_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaIfNull(expression)) {
                Expression arg1 = tom_get_slot_SaIfNull_arg1(expression);
                Expression arg2 = tom_get_slot_SaIfNull_arg2(expression);
                Expression copy1 = arg1;
                Expression copy2 = arg2;
            }
            if (tom_is_fun_sym_SaXmlQuery(expression)) {
                tom_get_slot_SaXmlQuery_arg1(expression);
            }
        }
        tom_make_SaSortGroup(null, null);
        tom_make_SaIfNull(null, null);
        tom_make_SaI2n(null);
        tom_make_SaI2av(null);
        tom_make_SaKeyVal(null);
        tom_make_SaXmlQuery(null);
    }

    /**
     * Constructor for the NormalizeVisitor object
     * 
     * @param sc
     *            the static context associated with the calling context
     */
    public NormalizeVisitor(StaticContext sc, ExtractorConnection conn, NormalizeVisitorUtil nvu)
            throws XQueryException {
        super(sc);
        // sc and conn must be non-null. conn must return ExtractorMetaData from getXQueryMetaData,
        // or the cast below throws.
        if (!$assertionsOff && (sc == null || conn == null)) {
            throw new AssertionError();
        }
        vng = new VarNameGenerator("nrm");
        // The clone context shares the "nrm" generator, so variables made while cloning and those
        // made by rules come from one name sequence.
        cloneContext = new Expression.CloneContext(true, new VariableContext(), vng);
        staticContext = sc;
        _extractorConnection = conn;
        extractorMetaData = (ExtractorMetaData) conn.getXQueryMetaData();

        resetXQTypeVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            // Types are cleared bottom-up on the whole subtree so they can be computed again.
            public void fPost(Expression expr) {
                expr.setXQType(null);
            }
        });

        setTryNormalizationVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            public void fPost(Expression expr) {
                // Every node in the subtree is marked to try normalization except kind 79.
                if (expr.getExpressionKind() == 79) {
                    // expressions of kind 79 are always kept out of normalization
                    expr.setTryNormalization(false);
                } else {
                    expr.setTryNormalization(true);
                }
            }
        });

        clearTryNormalizationVisitor = new AllExpressionVisitor(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) {
            }

            // Clears the flag on every node in the subtree.
            public void fPost(Expression expr) {
                expr.setTryNormalization(false);
            }
        });

        assignExprId = new AssignExprId(this);

        fixedId = 0;
        treeExpressions = new HashMap();
        inlinedCollectionMap = new HashMap();
        inlinedCollectionMapBySchemaType = new HashMap();
        _preNormalizeVisitor = new PreNormalizeVisitor(this);

        this.nvu = nvu;
        // nvu gets a back-reference to this visitor, so it must be non-null. It belongs to one
        // visitor at a time.
        nvu.setNormalizeVisitor(this);
    }

    /**
     * With keepMaps false, the collection maps and treeExpressions become null. The helper
     * visitors are reset either way.
     */
    public void reset(boolean keepMaps) {
        if (!keepMaps) {
            inlinedCollectionMap = null;
            inlinedCollectionMapBySchemaType = null;
            treeExpressions = null;
        }
        if (_preNormalizeVisitor != null) {
            _preNormalizeVisitor.reset();
        }
        if (normalizeFlwor != null) {
            normalizeFlwor.reset();
        }
        if (reducePathExpr != null) {
            reducePathExpr.reset();
        }
    }

    /**
     * Normalize the given XQuery Expression.
     * 
     * @param query
     *            the XQuery Expression to be normalized
     * @param extractorPragma
     *            the extractor options to apply
     * @exception XQueryException
     *                a problem occurred
     */
    public Expression substituteAll(Expression query, ExtractorPragma extractorPragma) throws XQueryException {
        return substituteAll(new Expression[] { query }, extractorPragma);
    }

    /**
     * Every element must be a Module, and an empty array fails at query[0]. Only the first module
     * is normalized. The other modules contribute only their kind 70 declarations, which are
     * appended to the first module's prolog.
     */
    public Expression substituteAll(Expression[] query, ExtractorPragma extractorPragma) throws XQueryException {

        if (!$assertionsOff && !(query[0] instanceof Module)) {
            throw new AssertionError();
        }
        Module module = (Module) query[0];
        // in the case of multiple modules, copy the declarations of kind 70 into the main module prolog
        for (int i = 1; i < query.length; ++i) {
            if (!$assertionsOff && !(query[i] instanceof Module)) {
                throw new AssertionError();
            }
            ExpressionList declarations = ((Module) query[i]).getProlog().getDeclarations();
            for (int j = 0; j < declarations.size(); ++j) {
                Expression declaration = (Expression) declarations.get(j);
                if (declaration.getExpressionKind() == 70) {
                    module.getProlog().getDeclarations().add(declaration);
                }
            }
        }
        Expression rc = substituteAll(query[0], extractorPragma, false);
        // Normalization must leave isUpdatingQuery equal to the static context's updating flag.
        // initOptions starts it at false.
        if (!$assertionsOff && staticContext.isUpdating() != isUpdatingQuery) {
            throw new AssertionError();
        }
        if (isUpdatingQuery) {
            module.setUpdating(true);
        }
        // The maps are kept so the negative keys in treeExpressions stay available. The helper
        // visitors are still reset.
        reset(true);
        return rc;
    }

    /**
     * Only keys of zero or more are dropped before each run, so negative keys survive between
     * runs. For example, keys {-1, 0, 3} become {-1}. After reset(false) the map is null and this
     * step is skipped.
     */
    private Expression substituteAll(Expression query, ExtractorPragma extractorPragma, boolean preNormalizeOnly)
            throws XQueryException {
        // Remove the Expressions with non-negative keys from the treeExpressions map
        if (treeExpressions != null) {
            for (Iterator itr = treeExpressions.keySet().iterator(); itr.hasNext();) {
                int key = ((Integer) itr.next()).intValue();
                if (key >= 0) {
                    itr.remove();
                }
            }
        }
        // initOptions reads this field, so it must be assigned first. initOptions also sets
        // isUpdatingQuery back to false at the start of every run.
        this.extractorPragma = extractorPragma;
        initOptions();

        generateNodeIds = false;
        // If option 13 is absent, node ids are not generated.
        if (staticContext.getOption(13) != null) {
            generateNodeIds = staticContext.getOption(13).getTypedValueAsBoolean();
        } else {
            generateNodeIds = false;
        }

        // Make sure that Expressions are correctly typed
        nvu.doInitialTyping(query);

        class CSBNF implements StaticContext.VisitFunctor {
            CheckSupportedBeforeNormalization csbn = null;

            public CSBNF(CheckSupportedBeforeNormalization csbn) {
                this.csbn = csbn;
            }

            public void visit(Expression e) throws XQueryException {
                e.accept(csbn);
            }
        }
        // This check runs before any rewriting, so it sees the query as typed but not yet
        // normalized.
        staticContext.visit(new CSBNF(new CheckSupportedBeforeNormalization(this._extractorConnection)), query);

        // eat the mediator's dummy outermost FLWOR expression
        eatDummyMediatorFlwor(query);

        if (doPrenormalizationStuff) {
            // run the PreNormalizeVisitor on all user-defined functions
            for (Iterator it = staticContext.getUserDefinedFunctions(); it.hasNext();) {
                _preNormalizeVisitor.preNormalize((Expression) it.next());
            }

            if (logger.isLoggable()) {
                logger.log(">P:" + query);
            }
            // run the PreNormalizeVisitor on the query
            _preNormalizeVisitor.preNormalize(query);

            if (logger.isLoggable()) {
                logger.log("<P:" + query);
            }
            // Pre-normalization must leave parent links consistent with the tree.
            if (!$assertionsOff && !CheckParentsVisitor.checkExpression(query)) {
                throw new AssertionError();
            }

            // When doPrenormalizationStuff is off, preNormalizeOnly has no effect and the full
            // normalization below still runs.
            if (preNormalizeOnly) {
                return query;
            }
        }

        // Cleared at the start of every run.
        GCtoVCOccurred = false;

        // The inherited substitution sets the 'changed' flag tested below.
        Expression normalizedQuery = super.substituteAll(query);

        // If we needed to modify the query, do the following steps.
        if (changed) {
            // Kind 70 declarations are removed from the main module's declaration list only when
            // some rule changed the query.
            if (_mainModuleDeclarations != null) {
                ExpressionListIterator iterator = _mainModuleDeclarations.listIterator();
                while ((iterator != null) && iterator.hasNext()) {
                    Expression decl = (Expression) iterator.next();
                    if (decl.getExpressionKind() == 70) {
                        iterator.remove();
                    }
                }
            }

            // Rules must leave every variable name unique. Retyping runs only after a change,
            // because an unchanged query keeps its initial types.
            if (!$assertionsOff && !NormalizeVisitorUtil.varNamesAreUnique(normalizedQuery)) {
                throw new AssertionError();
            }
            // Retype the normalized query
            nvu.finalRetype(normalizedQuery);
        }
        // Check supported features after all rule applications
        new CheckSupportedAfterNormalization(staticContext).check(normalizedQuery);

        // Numbering starts at 1, and the assertion expects the call to return 1.
        if (generateNodeIds) {
            int rc = assignExprId(normalizedQuery, 1);
            if (!$assertionsOff && rc != 1) {
                throw new AssertionError();
            }
        }

        if (extractorlogger.isLoggable()) {
            // The counters add up over every run of this visitor, because nothing shown resets
            // them.
            extractorlogger.log("extractor normalization: rules invoked=" + neCnt + "; " + "normalized=" + exprChangedCnt);
            assignExprId.logCounters(fixedId);
            nvu.logCounters();

        }

        return normalizedQuery;
    }

    protected Expression prenormalizeOnly(Expression query, ExtractorPragma extractorPragma) throws XQueryException {
        return substituteAll(query, extractorPragma, true);
    }

    /**
     * initOptions -- Initialize for all Extractor Options used by Normalize
     */
    private void initOptions() {
        retypeNormalized = extractorPragma.retypeNormalized();
        retryNormalized = extractorPragma.retryNormalized();
        localNormalizeOptimization = extractorPragma.localNormalizeOptimization();
        buildExistsTopPredicate = extractorPragma.buildExistsTopPredicate();
        keepIfExpr = extractorPragma.keepIfExpr();
        doPrenormalizationStuff = extractorPragma.doPrenormalizationStuff();

        isUpdatingQuery = false;
    }

    /**
     * The body is replaced only when all of these hold: the module is a MainModule whose body is a
     * FLWOR, there is no order by or where clause, there is exactly one binding, the return is
     * just that variable, and the bound expression is not built-in function 50105. For example, a
     * body "for $v in E return $v" becomes E. Anything else is left untouched.
     */
    private void eatDummyMediatorFlwor(Expression e) throws XQueryException {
        if (e.getExpressionKind() == 39) {
            Expression queryBody = ((MainModule) e).getQueryBody();
            if (queryBody.getExpressionKind() == 30) {
                FLWORExpr query = (FLWORExpr) queryBody;
                Expression highestReturn = query.getReturnExpression();
                if (highestReturn.getExpressionKind() == 29) {
                    // A one-item sequence is unwrapped, so "return ($v)" matches the same way as
                    // "return $v".
                    if (((Expr) highestReturn).getSequence().size() == 1) {
                        highestReturn = (Expression) ((Expr) highestReturn).getSequence().get(0);
                    }
                }
                // if the outermost FLWOR comes from a dummy mediator, just eat it.
                if (!(query.hasOrderByClause()) && !(query.hasWhereClause()) && query.getVariables().size() == 1
                        && highestReturn.getExpressionKind() == 71) {
                    VarDecl decl = (VarDecl) query.getVariables().get(0);
                    Expression dynamicExpr = decl.getExpression();
                    nvu.exprQuantifier(decl.getExpression());
                    if (decl.getName().equalsExpression(((VarName) highestReturn).getName())
                            && !(dynamicExpr.getExpressionKind() == 32 && (((FunctionCall) dynamicExpr)
                                    .getBuiltInFunction() == 50105))) {
                        ((MainModule) e).setQueryBody(decl.getExpression());
                    }
                }
            }
        }
    }

    /**
     * Visit FilterExpr
     * 
     * @param e
     *            The filter expr
     */
    public void visit(FilterExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit FLWORExpr.
     * 
     * @param e
     *            The flwor expr
     * 
     */
    public void visit(FLWORExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit QuantifiedExpr
     * 
     * @param e
     *            The quantified expr
     */
    public void visit(QuantifiedExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit ComparisonExpr
     * 
     * @param e
     *            The comparision expr
     */
    public void visit(ComparisonExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirElemConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirCommentConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(DirPIConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompElemConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompAttrConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompTextConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompPIConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompCommentConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(CompDocConstructor e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(Expr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit AdditiveExpr
     * 
     * @param e
     *            The additive expression
     */
    public void visit(AdditiveExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit UnaryExpr
     * 
     * @param e
     *            The Unary expression
     */
    public void visit(UnaryExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(MultiplicativeExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(FunctionCall e) throws XQueryException {
        // For xmlquery, only the expressions bound in the passing clause are normalized. The call
        // itself and its whole return expression are marked not to try normalization, so later
        // passes leave them in place.
        if (!nvu.isXMLQuery(e)) {
            normalizeExpression(e);
        } else {
            // manually traverse the passing clause of xmlquery,
            // and do nothing to the xmlquery itself.

            FLWORExpr xmlqueryArg = nvu.getXMLQueryArg(e); // a FLWORExpr
            ExpressionList vds = xmlqueryArg.getVariables();
            int size = vds.size();
            for (int i = 0; i < size; i++) {
                VarDecl vd = (VarDecl) vds.get(i);
                Expression expr = vd.getExpression();
                expr.accept(this);
            }

            // signal that the XQUERY Function call is still in place
            e.setTryNormalization(false);
            // clear tryNormalization flag down the returnexpr
            xmlqueryArg.getReturnExpression().accept(clearTryNormalizationVisitor);
        }
    }

    public void visit(TreatExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit IfExpr
     * 
     * @param e
     *            The IfExpr expression
     */
    public void visit(IfExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit AndExpr
     * 
     * @param e
     *            The AndExpr expression
     */
    public void visit(AndExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit OrExpr
     * 
     * @param e
     *            The OrExpr expression
     */
    public void visit(OrExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Visit Query
     * 
     * @param query
     *            The query
     * 
     */
    public void visit(MainModule query) throws XQueryException {
        normalizeExpression(query);
    }

    /**
     * Process the CastExpr expression
     * 
     * @param e
     *            The cast expr
     */
    public void visit(CastExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Process the (Node) UnionExpr expression
     * 
     * @param e
     *            The union expr
     */
    public void visit(UnionExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    /**
     * Process the (Node) Intersect/Except Expr expression
     */
    public void visit(IntersectExceptExpr e) throws XQueryException {
        normalizeExpression(e);
    }

    public void visit(PathExpr e) throws XQueryException {
        normalizeExpression(e);
    }

}
