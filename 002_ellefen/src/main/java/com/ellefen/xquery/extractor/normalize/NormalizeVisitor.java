package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.extractor.ExtractorConnection;
import com.ellefen.xquery.extractor.metadata.ExtractorMetaData;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import java.util.HashMap;
import java.util.Map;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    /**
     * intern() hands back the pooled "E" instance, so this marker is the same object as any "E"
     * literal; the new String itself is not kept.
     */
    private static final Object TOM_EXPRESSION = new String("E")
            .intern();

    /**
     * Same as above for "L": the marker is the pooled instance, identical to an "L" literal.
     */
    private static final Object TOM_EXPRESSION_LIST = new String("L")
            .intern();

    /**
     * Null-safe symbol match: two nulls count as equal, a single null never matches, and otherwise
     * equals() decides.
     */
    private static boolean cmpFunSym(Object sym1, Object sym2) {
        if (sym1 == null && sym2 == null)
            return true;
        if (sym1 == null || sym2 == null)
            return false;
        return sym1.equals(sym2);
    }

    /**
     * Inserts el at the front of the given list and returns that same list object, so the caller's
     * list changes too; no copy is made.
     */
    private static ExpressionList addList(ExpressionList list, Expression el) {
        list.add(0, el);
        return list;
    }

    private String tomBuiltInFunctionCallNamePrefix = null;

    /**
     * Passing null turns the prefix replacement off again.
     */
    protected void setBuiltInFunctionCallNamePrefix(String prefix) {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }

    protected FunctionCall tomCreateBuiltInFunctionCall(int id,
            ExpressionList list) {
        FunctionCall funCall = StaticContext.createBuiltInFunctionCall(id,
                list);
        // With no prefix set, the name keeps the prefix createBuiltInFunctionCall gave it; a set
        // prefix replaces it on every call.
        if (tomBuiltInFunctionCallNamePrefix != null) {
            funCall.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        }
        return funCall;
    }

    protected final Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;

    protected final Logger extractorlogger = LogManager.getInstance().comEllefenXqueryExtractor;

    StaticContext staticContext = null;

    private PreNormalizeVisitor _preNormalizeVisitor = null;

    protected ExtractorConnection _extractorConnection = null;

    protected ExtractorMetaData extractorMetaData = null;

    private int fixedId;

    private Map inlinedCollectionMap;

    private Map inlinedCollectionMapBySchemaType;

    private boolean GCtoVCOccurred;

    HashMap treeExpressions;

    boolean generateNodeIds;

    protected AllExpressionVisitor resetXQTypeVisitor = null;

    protected AllExpressionVisitor setTryNormalizationVisitor = null;

    protected AllExpressionVisitor clearTryNormalizationVisitor = null;

    private NormalizeFlworExpr normalizeFlwor = null;

    private ReducePathExprVisitor reducePathExpr = null;

    private AssignExprId assignExprId = null;

    private boolean retypeNormalized;

    private boolean retryNormalized;

    private boolean localNormalizeOptimization;

    boolean buildExistsTopPredicate;

    boolean keepIfExpr;

    boolean doPrenormalizationStuff = true;

    private Expression.CloneContext cloneContext;

    protected boolean isUpdatingQuery;

    protected NormalizeVisitorUtil nvu;

    /**
     * @xquerycj.doc Indentation level
     * 
     */
    private int neIndent = -1;

    /**
     * @xquerycj.doc counter - used to keep track of exprNormalized
     *               method invocations
     * 
     */
    private int neCnt = 0;

    /**
     * @xquerycj.doc counter - used to keep track of whether an
     *               expression gets changed in an invocation of exprNormalized
     * 
     */
    private int exprChangedCnt = 0;

    /**
     * @xquerycj.doc field to cache main module's user declarations
     */
    private ExpressionList _mainModuleDeclarations = null;

}
