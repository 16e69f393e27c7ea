package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Walks every expression through AllExpressionVisitor and overrides the PathExpr, VarName and
 * FLWORExpr visits to apply the rewrites; the inner PredicateVisitor makes the context item of
 * moved predicates explicit.
 */
public class PreNormalizeVisitor extends AllExpressionVisitor
{

    /**
     * Supplies inLineCollections, the shared variable name generator, the forest mapping option in
     * extractorMetaData and the nvu helpers (typeVisitor, copyNodes, newQName); nearly every
     * rewrite dereferences it, so it must not be null.
     */
    private NormalizeVisitor _nv = null;						// needed for inlineCollection call
    /**
     * Set by handleFlwrVarDeclPathExpression and then read by doCase1VarSubstitutions,
     * atomizeIfPossible, inlineCompleteTableClone, appendOrderby and cloneVarlDeclFrom; it keeps
     * its value after one for variable is handled until reset runs.
     */
    private InlinedCollection
            _inlinedCollection = null; 			// the current one; it is folded into the context and must be used while visiting

    /**
     * Holds the clone of the inlined collection's single FLWOR variable, or after wrapping in
     * visit(FLWORExpr) the new outer variable; it is written back into the FLWOR variable list in
     * place of the rewritten for variable.
     */
    private VarDecl _clonedVarDecl = null;  //!! we have to clone the original fully only once
    // !! otherwise, name uniquifence gets fooled
    // !! since we then have to do more than one substitution
    // !! which adds more new names that are not yet known
    // !! to the vargen...
    private Expression.CloneContext _vardeclCloneContext = null;

    // statistics
    private static int stats_forincount = 0;  // number of for/in/where constructs encountered
    /**
     * These counters are static, so they add up across every instance and every preNormalize call;
     * reset does not touch them.
     */
    private static int stats_successfullCollectionNormalizations = 0;
    private static int stats_failedCollectionNormalizations = 0;
    /**
     * Indexed by the FULL_INLINE_REASON_ constants, so its length of 4 must match the number of
     * those reasons.
     */
    private static int[] stats_completeTableCloneInlines = new int[4];
    private static int stats_optimizedInlines = 0;
    /**
     * The only counter visible outside this class; this class only reads it, in printStats.
     */
    public static int // no of collections done by original normalizer
            stats_collectionsDoneByOldNormalizer = 0;

    /**
     * Result flag for caninline2; it is a field because the anonymous functor inside caninline2
     * has to write it, and each call, nested ones included, sets it back to true on entry.
     */
    private boolean bCaninline = true;

    /**
     * Prints every counter to standard output, with one line per full table inline reason taken
     * from the array.
     */
    public static void printStats()
    {
        System.out.println();
        System.out.println("<<<<<<<<<<<<<<<<<< NORMALIZATION STATISTICS >>>>>>>>>>>>>>>>>>>>>");
        System.out.println("# for...in ... encountered            : " + stats_forincount);
        System.out.println("# successfully translated Collections : " + stats_successfullCollectionNormalizations);
        System.out.println("# failed translated Collections       : " + stats_failedCollectionNormalizations);
        System.out.println("# Collections done by old normalizer  : " + stats_collectionsDoneByOldNormalizer);
        System.out.println("# optimized inlines\t\t\t\t\t\t\t\t\t  : " + stats_optimizedInlines);
        int i;
        for (i = 0; i < stats_completeTableCloneInlines.length; i++)
            System.out.println("# full table inlines (" + i + ")          : " + stats_completeTableCloneInlines[i]);
        System.out.println("<<<<<<<<<<<<<<<<<< /NORMALIZATION STATISTICS >>>>>>>>>>>>>>>>>>>>>");
        System.out.println();
    }

    /**
     * Reason codes passed by doCase1VarSubstitutions to inlineCompleteTableClone, where they serve
     * as indexes into stats_completeTableCloneInlines.
     */
    private static final int
            FULL_INLINE_REASON_COLUMNNOTFOUND = 0,
            FULL_INLINE_REASON_TOOMANYSTEPS = 1,
            FULL_INLINE_REASON_VARNOTFIRSTOFPATH = 2,
            FULL_INLINE_REASON_VARNOTINPATH = 3;

    /**
     * Clears the per-pass state and keeps the normalizer used for collection inlining, name
     * generation and typing.
     */
    public PreNormalizeVisitor(NormalizeVisitor nv) throws XQueryException
    {
        reset();
        _nv = nv;
    }

    /**
     * Clears only the per-pass rewrite state; the static statistics and bCaninline keep their
     * values.
     */
    public void reset()
    {
        _clonedVarDecl = null;
        _vardeclCloneContext = null;
        _inlinedCollection = null;
    }


    /**
     * Entry point: visits the whole tree, checks the parent links only when assertions are
     * enabled, and then resets so that the next call starts with a fresh clone context instead of
     * one carrying over renamed variables.
     */
    public void preNormalize(Expression e) throws XQueryException
    {
        e.accept(this);
        assert (CheckParentsVisitor.checkExpression(e));
        reset();
    }

    /**
     * Called only when step 1 is descendant-or-self::node(), the expansion of "//". Two shapes are
     * rewritten: four steps collection(..)//Row/Col, where step 1 becomes child::Table, and three
     * steps collection(..)//Col, where step 1 becomes Table and a Row step is inserted. Any other
     * shape is left as is, and the caller then rejects it because a "//" step never matches a
     * table name.
     */
    private void handleNonForestDescendantOrSelf(ExpressionList steps,
                                                 InlinedCollection ic)
    {
        NameTest nt;
        // Example: collection('c')//R/A with R the row element name and A a column becomes
        // collection('c')/T/R/A. Step 2 must not itself match a column or the table element name,
        // so a row name that is also a column name is not taken as the row.
        if (steps.size() == 4 // $q/Table/Row/..any_..element......
                && checkStepMatchesQName(steps.get(2), ic.getRowElementName())
                && checkStepMatchesAnyQname(steps.get(3), ic)
                && !checkStepMatchesAnyQname(steps.get(2), ic)
                && !checkStepMatchesQName(steps.get(2), ic.getTableElementName()))
        {
            nt = new NameTest(ic.getTableElementName().cloneQName());
            // Replaces the "//" step in place, so the path keeps four steps.
            steps.set(1, new AxisStep(AxisStep.CHILD, nt));
        } else if (
                steps.size() == 3 // $q//any_column_element
                        && checkStepMatchesAnyQname(steps.get(2), ic)
                        && !checkStepMatchesQName(steps.get(2), ic.getRowElementName())
                        && !checkStepMatchesQName(steps.get(2), ic.getTableElementName()))
        {
            // replace the "//" step by a table step and insert a row step
            nt = new NameTest(ic.getTableElementName().cloneQName());
            // After the insertion the path has four steps, the one shape the caller accepts.
            steps.set(1, new AxisStep(AxisStep.CHILD, nt));
            nt = new NameTest(ic.getRowElementName().cloneQName());
            steps.add(2, new AxisStep(AxisStep.CHILD, nt));
        }
    }


    /**
     * Non-forest mapping: turns collection(..)/Table/Row/Col[p] into for $v in
     * collection(..)/Table/Row where p' return $v/Col and puts the FLWOR in place of the path;
     * returns null when the shape does not match. The "//" rewrite and the inLineCollections call
     * take effect even when the method then returns null.
     */
    private FLWORExpr processNonforestCollectionInPathExpression(PathExpr pe) throws XQueryException
    {

        ExpressionList steps = pe.getSteps();

        InlinedCollection ic;
        ExpressionList predlist; // the set of the predicate list
        // (will be used to construct a new FLWOR)
        FLWORExpr fl;
        VarDecl vd;
        String sVN;
        Expression pex; // intermediate predicate handling
        Expression parex; // where predicate should be hooked in

        if (!isCollectionCall(steps.get(0)))
            return null;

        // The parent is read before the path is moved into the new variable declaration, since
        // hookUpInParent needs it to swap the path for the FLWOR.
        parex = pe.getParent();

        ic = _nv.inLineCollections((FunctionCall) steps.get(0));
        // Cleared here for path rewrites; handleFlwrVarDeclPathExpression sets it to true when a
        // for variable over the collection is rewritten.
        ic.setMainFLWORVarCloneNecessary(false);

        // The size check keeps steps.get(2) valid inside handleNonForestDescendantOrSelf.
        if (steps.size()>2 && isAxisAndDescendantOrSelftest( steps.get(1)))
        { // move the "..any_..element......" part one step to the right
            handleNonForestDescendantOrSelf( steps, ic );
        }

        // Only the four-step form collection/Table/Row/Col is rewritten; steps 1 and 2 must be
        // child name tests for the table and row element names.
        if (steps.size() != 4)
            return null;
        if (!checkStepMatchesQName(
                steps.get(1),
                ic.getTableElementName())
                ) return null;
        if (!checkStepMatchesQName(
                steps.get(2),
                ic.getRowElementName())
                ) return null;
        // The column step must be an axis step, because it is detached from the path and reused as
        // the last step of the return path.
        if (steps.get(3).getExpressionKind() != Expression.AXIS_STEP)
            return null;
        AxisStep astep = (AxisStep) steps.get(3);

        // The predicates leave the column step so that they end up only in the where clause and
        // the returned $v/Col carries none.
        predlist = astep.getPredicates();
        if (predlist != null)
            astep.setPredicates(null);
        // Removing the column step leaves collection(..)/Table/Row, which becomes the binding
        // sequence of the new variable.
        steps.remove(3);

        {
            // A fresh name from the shared generator keeps the new for variable from clashing with
            // names already used in the query.
            sVN = _nv.getVarNameGenerator().newVarName();
            vd = new VarDecl(
                    VarDecl.FOR,
                    new QName(
                            null,
                            sVN,
                            null),
                    new Literal(
                            Literal.INTEGER,
                            "0"));

            // The shortened path replaces the integer literal given to the constructor as the
            // variable's binding expression.
            vd.setExpression(
                    steps.getOwningExpression());

            // Each predicate is rewritten relative to $v/Col and the results are joined with and;
            // with no predicates the result is null and the FLWOR gets no where clause. Example: a
            // predicate . > 5 on column A becomes $v/A > 5.
            pex = processPredicates(vd, predlist, astep);
        }

        // The return path is $v followed by the detached column step.
        PathExpr npe =
                new PathExpr(
                        DefaultExpressionList.create(
                                vd.createVarName(),
                                astep));

        fl = new FLWORExpr(
                DefaultExpressionList.create(vd),
                npe // return path expression
        );

        fl.setWhereClause(pex);
        // The FLWOR takes the path's place in its original parent, so the caller can visit it as a
        // FLWOR.
        NormalizeVisitorUtil.hookUpInParent(parex, pe, fl);
        return fl;
    }


    // handles collection(..)/Table forms
    private FLWORExpr processForestCollectionInPathExpressionReturningFullRow(
            PathExpr pe) throws XQueryException
    {
        // Forest mapping, two steps only: collection(..)/Table is wrapped as for $v in
        // collection(..)/Table return $v, so each table item is returned unchanged but is now
        // bound by a for variable that visit(FLWORExpr) can rewrite. Returns null for any other
        // shape.
        InlinedCollection ic = null;
        FLWORExpr fl;
        Expression parex; // where FLWR expr should be hooked in

        VarDecl vd;
        VarName vn;

        parex = pe.getParent();

        ExpressionList steps = pe.getSteps();

        if (steps.size() != 2)
            return null;
        if (!isCollectionCall(steps.get(0)))
            return null;

        ic = _nv.inLineCollections((FunctionCall) steps.get(0));

        // A "//" step passes this test but is rejected by the next one, so only a child step
        // naming the table element lets the rewrite go on.
        if (!checkStepMatchesQName(
                steps.get(1),
                ic.getTableElementName())
                && !isAxisAndDescendantOrSelftest(steps.get(1))
                ) return null;

        // $q//... forms are not handled here
        if (isAxisAndDescendantOrSelftest(steps.get(1)))
            return null;

        vd = new VarDecl(
                VarDecl.FOR,
                new QName(
                        null,
                        _nv.getVarNameGenerator().newVarName(),
                        null),
                new Literal(
                        Literal.INTEGER,
                        "0"));

        // The whole unchanged two-step path becomes the binding sequence.
        vd.setExpression(
                steps.getOwningExpression());

        vn = vd.createVarName();

        // The FLWOR returns the bare variable reference, giving back each bound item unchanged.
        fl = new FLWORExpr(
                DefaultExpressionList.create(vd),
                vn // return path expression
        );

        NormalizeVisitorUtil.hookUpInParent(parex, pe, fl);
        return fl;
    }

    /**
     * Forest mapping with three steps: collection(..)/X/Col[p], where X is the table element name,
     * a child * or node() step, or "//", becomes for $v in collection(..)/X where p' return
     * $v/Col. Returns null when the shape does not match.
     */
    private FLWORExpr processForestCollectionInPathExpression(
            PathExpr pe) throws XQueryException
    {
        ExpressionList preds;

        InlinedCollection ic = null;
        FLWORExpr fl;
        Expression parex; // where FLWR expr should be hooked in

        VarDecl vd;
        AxisStep astep;

        parex = pe.getParent();

        ExpressionList steps = pe.getSteps();

        if (steps.size() != 3)
            return null;
        if (!isCollectionCall(steps.get(0)))
            return null;

        ic = _nv.inLineCollections((FunctionCall) steps.get(0));

        Expression second = steps.get(1);
        if (!checkStepMatchesQName(
                second,
                ic.getTableElementName())
                && !checkStepMatchesAnyChild(second)
                && !isAxisAndDescendantOrSelftest(second)
                ) return null;

        // For "//" the third step must name a column and not the table element; the "//" step is
        // then changed in place into child::Table. Example: collection('c')//A with A a column
        // becomes collection('c')/T/A.
        if (isAxisAndDescendantOrSelftest(second))
        { // replace the "//" step by a table step
            if (!checkStepMatchesAnyQname(steps.get(2), ic))
                return null;
            if (checkStepMatchesQName(
                    steps.get(2),
                    ic.getTableElementName()))
                return null;
            NameTest nt = new NameTest(ic.getTableElementName().cloneQName());
            AxisStep as = (AxisStep) steps.get(1);
            as.setAxis(AxisStep.CHILD);
            as.setNodeTest(nt);
        }

        // The column step must be an axis step, since it is detached and reused in the return
        // path.
        if (steps.get(2).getExpressionKind() != Expression.AXIS_STEP)
            return null;
        astep = (AxisStep) steps.get(2);

        // Predicates move from the column step to the where clause, so the return path carries
        // none.
        preds = astep.getPredicates();
        if (preds != null)
            astep.setPredicates(null);
        // The path is now collection(..)/X and becomes the binding sequence of the new variable.
        steps.remove(2);

        vd = new VarDecl(
                VarDecl.FOR,
                new QName(
                        null,
                        _nv.getVarNameGenerator().newVarName(),
                        null),
                new Literal(
                        Literal.INTEGER,
                        "0"));

        vd.setExpression(
                steps.getOwningExpression());

        // Predicates are rewritten relative to $v/Col; null when there were none.
        Expression predExp
                = processPredicates(vd, preds, astep);

        PathExpr npe =
                new PathExpr(
                        DefaultExpressionList.create(
                                vd.createVarName(),
                                astep));

        // Unlike the non-forest version, the where clause goes straight into the constructor.
        fl = new FLWORExpr(
                DefaultExpressionList.create(vd),
                predExp,
                npe // return path expression
        );

        NormalizeVisitorUtil.hookUpInParent(parex, pe, fl);
        return fl;
    }


    /**
     * Sends paths that start with fn:collection to the forest or non-forest rewrite according to
     * the metadata option: more than two steps to the column-level rewrites, exactly two steps
     * only to the forest full-row rewrite. A successful rewrite visits the new FLWOR, so
     * visit(FLWORExpr) can then rewrite its for variable, and skips the default traversal of the
     * original path.
     */
    public void visit(PathExpr e) throws XQueryException
    {
        ExpressionList steps = e.getSteps();
        FLWORExpr fl = null;

        // catch xddx:collection( .. )/Table/Row[coli = .. ]  paths for non-forest data
        // catch xddx:collection( .. )/Table/Row/coli         paths for forest data
        if (steps != null && steps.size() > 2)
        {
            if (isCollectionCall(steps.get(0)))
            {
                if (_nv.extractorMetaData.getOptionMapSQL2Forest())
                    fl = processForestCollectionInPathExpression(e);
                else
                    fl = processNonforestCollectionInPathExpression(e);
                if (fl != null)
                {
                    // The original path now sits inside the FLWOR as the binding sequence, so
                    // visiting the FLWOR covers it.
                    visit(fl);
                    return;
                }
            }
        } else if (steps.size() == 2)
        {
            if (isCollectionCall(steps.get(0)))
            {
                fl = null;
                if (_nv.extractorMetaData.getOptionMapSQL2Forest())
                    fl = processForestCollectionInPathExpressionReturningFullRow(e);
                if (fl != null)
                {
                    visit(fl);
                    return;
                }
            }
        }
        // Any path not rewritten above gets the default traversal of its steps.
        super.visit(e);
    }

    // this Expression visitor is responsible for eliminating references to external variables
    //  having an empty XQType at compile time.
    public void visit(VarName e) throws XQueryException
    {
        // Only references to external variables whose XQType is present and empty are rewritten;
        // all other references are left untouched.
        VarDecl varDecl = e.getVariableDeclaration();
        if (!varDecl.isExternal())
            return;
        if (varDecl.getXQType() == null)
            return;
        if (!varDecl.getXQType().isEmpty())
            return;
        // A new Expr with no content is typed by the normalizer's type visitor before it takes the
        // place of the variable reference.
        Expr uselessExpr = new Expr();
        _nv.nvu.typeVisitor.typeExpression(uselessExpr);

        NormalizeVisitorUtil.hookUpInParent(e.getParent(), e, uselessExpr);

        return;
    }

    /**
     * Decides whether a let value may be copied into its single reference. Values whose type is
     * not a node type always qualify. Otherwise the value is walked, and any computed or direct
     * constructor, any variable reference lacking a declaration or a binding expression, an
     * unqualified value of a referenced variable, or an exception during the walk makes the result
     * false.
     */
    private boolean caninline2(Expression e)
    {
        if (!e.getXQTypeOrNone().isNode())
            return true;
        // test for what is dangerous for inlining
        try
        {
            // Reset on entry because nested calls for referenced variables share this field.
            bCaninline = true;
            e.accept(new AllExpressionVisitor(new AllExpressionVisitor.DefaultFunctor()
            {
                public void fPre(Expression ex) throws XQueryException
                {
                    switch (ex.getExpressionKind())
                    {
                        case Expression.COMP_ATTR_CONSTRUCTOR:
                        case Expression.COMP_COMMENT_CONSTRUCTOR:
                        case Expression.COMP_DOC_CONSTRUCTOR:
                        case Expression.COMP_ELEM_CONSTRUCTOR:
                        case Expression.COMP_TEXT_CONSTRUCTOR:
                        case Expression.COMP_PI_CONSTRUCTOR:
                        case Expression.DIR_COMMENT_CONSTRUCTOR:
                        case Expression.DIR_ELEM_CONSTRUCTOR:
                        case Expression.DIR_PI_CONSTRUCTOR:
                            bCaninline = false;
                            break;
                        case Expression.VAR_NAME: // variable reference
                            VarDecl vd = ((VarName) ex).getVariableDeclaration();
                            if (vd == null)
                            {
                                bCaninline = false;
                                break;
                            }
                            Expression ex2 = vd.getExpression();
                            if (ex2 == null)
                            {
                                bCaninline = false;
                                break;
                            }
                            // The && evaluates the flag first and short-circuits, so the nested
                            // call runs only while the flag is still true, and its reset of the
                            // flag to true cannot hide an earlier false.
                            bCaninline = bCaninline && caninline2(ex2);
                            break;
                        default:
                            break;
                    }
                }
            }));
        } catch (XQueryException xqe)
        {
            // Any failure during the walk counts as not inlinable.
            bCaninline = false;
        }
        return bCaninline;
    }

    /**
     * Runs two passes over the variable list before the default traversal. Pass one copies
     * single-use let values into their reference and drops the let. Pass two replaces each for
     * variable bound to a collection path with the cloned declaration of the inlined collection
     * and carries that collection's order by along, either into this FLWOR or into a wrapping
     * sub-FLWOR.
     */
    public void visit(FLWORExpr fl) throws XQueryException
    {
        // Set once a for variable with unknown type or unbounded quantifier has been passed; after
        // that an appended order by would sort the whole tuple stream, earlier for variables
        // included, so it must go into a sub-FLWOR instead.
        boolean bfor_seen = false;
        ExpressionList varlist = fl.getVariables();
        int i;

        //1. inline lets that can be inlined

        for (i = 0; i < varlist.size(); i++)
        {
            VarDecl vd = (VarDecl) varlist.get(i);
            // A let qualifies only with exactly one reference and no declared type; the size check
            // below keeps the FLWOR from losing its last variable.
            if (vd.getType() == VarDecl.LET &&
                    vd.getReferenceCount() == 1 && vd.getTypeDeclaration() == null)
            {
                // that is, if it can be inlined
                if (varlist.size() > 1)
                {
                    {                    // copy propagate the let declaration into its only reference
                        Expression thevalue = vd.getExpression();
                        {
                            if (!caninline2(thevalue))
                                continue;
                            Expression theparent;
                            // The value is detached from the let before it takes the place of the
                            // variable reference.
                            thevalue.setParent(null);

                            // With a reference count of 1 the first reference from the iterator is
                            // the only one.
                            VarName vn = (VarName) vd.getReferences().next();
                            theparent = vn.getParent();
                            NormalizeVisitorUtil.hookUpInParent(theparent, vn, thevalue);
                            // Decrementing i keeps the loop on the element that shifted into slot
                            // i after the removal.
                            varlist.remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        // process the collection for/in/where clause expr
        for (i = 0; i < varlist.size(); i++)
        {
            Expression varexpr = varlist.get(i);
            assert (varexpr.getExpressionKind() == Expression.VAR_DECL);
            // A true result means _inlinedCollection and _clonedVarDecl are set and every
            // reference to the original variable has already been substituted.
            if (handleFlwrVarDecl((VarDecl) varexpr))
            {
                assert (_inlinedCollection != null);
                assert (_clonedVarDecl != null);

                // No unbounded for precedes, so the collection's order by can simply join this
                // FLWOR's order by.
                if (!bfor_seen)
                    appendOrderby(fl);
                else
                {
                    // Otherwise the clone is wrapped as for $c in ... order by ... return $c, a
                    // new for variable $n binds that sub-FLWOR, and references to $c in the where,
                    // order by and return clauses become $n.
                    VarDecl vd = _clonedVarDecl;
                    FLWORExpr subfl = new FLWORExpr(
                            DefaultExpressionList.create(vd),
                            null, null,  // where / orderby
                            vd.createVarName());
                    appendOrderby(subfl);
                    VarDecl newvn = new VarDecl(VarDecl.FOR,
                            _nv.nvu.newQName(),
                            subfl);

                    SubstituteVarNameVisitor snv = new SubstituteVarNameVisitor(
                            vd.createVarName(),
                            newvn.createVarName(),
                            _nv);

                    if (fl.getWhereClause() != null)
                        fl.getWhereClause().accept(snv);
                    if (fl.getOrderByClause() != null)
                        fl.getOrderByClause().accept(snv);
                    if (fl.getReturnExpression() != null)
                        fl.getReturnExpression().accept(snv);
                    _clonedVarDecl = newvn;
                }
                // The rewritten declaration takes the original for variable's slot in the list.
                varlist.set(i, _clonedVarDecl);
            } else if (((VarDecl) varexpr).getType() == VarDecl.FOR)
                if (((VarDecl) varexpr).getExpression().getXQType() == null ||
                        Quantifier.unbounded(((VarDecl) varexpr).getExpression().getXQType().quantifier()))
                    bfor_seen = true;
        }
        // The default traversal then visits the rewritten variables, the inlined expressions and
        // any new sub-FLWOR.
        super.visit(fl);
    }

    // clones using the current var decl clone context
    private Expression myClone(Expression e) throws XQueryException
    {
        // Clones with the shared context, so renamed variables stay consistent with the cloned
        // declaration; the context exists only after cloneVarlDeclFrom has run in this pass.
        return e._cloneExpression(_vardeclCloneContext);
    }

    /**
     * True for three-step paths like $v/A/text(): a name-test step with a null predicate list,
     * then a text() step with no predicates; the first step is not checked.
     */
    private boolean isTextOfColumn(ExpressionList steps)
    {
        if (steps.size() != 3)
            return false;
        if (!IsPredicateLessAxisAndNameTest(steps.get(1)))
            return false;
        if (!IsAxisAndIsTextTest(steps.get(2)))
            return false;
        return true;
    }

    // removes the outer element constructors that are introduced by normalization step of SQL translation
    //   note: this is a row element constructor, containing a Expr list, where the second element
    //  is the element constructor containing the value from the DB to be returned
    private Expression doRemoveColElementStuff(Expression expressionFromRow)
    {

        // For an element constructor, returns the second of the exactly two items in its content
        // sequence, the column value. For a FLWOR, strips its return expression recursively,
        // clears the FLWOR's type since its return changed, and returns the same FLWOR. Any other
        // kind fails the assertion and, with assertions off, comes back unchanged.
        Expression newinline = expressionFromRow;
        switch (expressionFromRow.getExpressionKind())
        {
            case Expression.COMP_ELEM_CONSTRUCTOR: // element constructor
                CompElemConstructor elemconstr = (CompElemConstructor) expressionFromRow;
                assert (elemconstr.getExpression().getExpressionKind() == Expression.EXPR);
                ExpressionList ExprList = ((Expr) elemconstr.getExpression()).getSequence();
                assert (ExprList.size() == 2);
                newinline = ExprList.get(1);
                break;
            case Expression.FLWOR_EXPR: // FLWOR
                newinline = expressionFromRow;
                Expression returnhandler = ((FLWORExpr) expressionFromRow).getReturnExpression();
                assert (returnhandler.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR);
                ((FLWORExpr) expressionFromRow).setReturnExpression(
                        doRemoveColElementStuff(returnhandler));
                ((FLWORExpr) expressionFromRow).setXQType(null);
                break;
            default:
                assert (false);
                break;
        }
        return newinline;
    }

    // replaces the referencing path argument of a function call by a clone of the column function
    // if the declared parameter type is atomic (other than untypedAtomic or sqlrow)
    // returns true if the argument was replaced
    private boolean atomizeFunctionCallArguments( FunctionCall func
                                                , PathExpr      referencingStep
                                                , FunctionCall  register_column_function) throws XQueryException
    {
        // Only the first function declaration is consulted; the parameter at the argument's
        // position supplies the item type, and replacement happens only for an atomic type other
        // than xs:untypedAtomic and the sqlrow type of the second namespace tested.
        FunctionDecl fdcls[] = func.getFunctionDeclarations();
        assert(  fdcls.length >= 1);
        assert(  fdcls[0].hasParameters());
        int paramindex;
        paramindex = func.getArguments().indexOf( referencingStep);
        assert(  paramindex < fdcls[ 0].getParameters().size());
        Expression t2 = ((Param)fdcls[ 0]
                         .getParameters()
                         .get( paramindex))
                        .getTypeDeclaration().getItemType();

        if(    t2 == null
            || t2.getExpressionKind() != Expression.ATOMIC_TYPE
            || ( ((AtomicType)t2).getName().getNamespaceURI()
                  .equals( "http://www.w3.org/2001/XMLSchema")
                 && ((AtomicType)t2).getName().getLocalPart()
                    .equals( "untypedAtomic"))
            || ( ((AtomicType)t2).getName().getNamespaceURI()
                  .equals( "http://www.datadirect.com/xquery")
                 && ((AtomicType)t2).getName().getLocalPart()
                    .equals( "sqlrow"))
           )
          return false;
        // The column function is cloned with the shared context and takes the argument's place;
        // the original column function stays untouched for later references.
        Expression   register_column_function2 = myClone( register_column_function);
        NormalizeVisitorUtil.hookUpInParent(
          referencingStep.getParent(),
          referencingStep,
          register_column_function2 );
        return true;
    }

    // returns true if the column reference was replaced by the atomized column expression
    private boolean atomizeIfPossible(PathExpr orig_col_expression, String colname) throws XQueryException
    {
        // $v/Col/text() forms are never atomized here, nor is a column whose column function's
        // name matches QN_XMLCOL; otherwise the path is replaced by a clone of the column function
        // only when NormalizeVisitorUtil reports that the path will be atomized.
        if (isTextOfColumn(orig_col_expression.getSteps()))
            return false;
        FunctionCall clonedSaColExpression = _inlinedCollection.getSaColExpression(
                                                   colname);
        if( clonedSaColExpression.getName().equalsIgnorePrefix(
                              SqlConstants.QN_XMLCOL))
          return false;
        // The parent kind is read before the replacement and then decides which follow-up applies.
        int newinlineParentExpressionKind = orig_col_expression.getParent().getExpressionKind();
        if (NormalizeVisitorUtil.willBeAtomized(orig_col_expression, true))
        {
            Expression newinline = myClone( clonedSaColExpression);
            NormalizeVisitorUtil.hookUpInParent(
                    orig_col_expression.getParent(),
                    orig_col_expression,
                    newinline);
            switch (newinlineParentExpressionKind)
            {
                case 32: // function call
                    // A data call wrapping the column function is dropped and the column function
                    // takes its place, since the function already yields the atomized value.
                    FunctionCall nifc = (FunctionCall)newinline.getParent();
                    switch( nifc.getBuiltInFunction())
                    {
                      case BuiltInFunctions.FN_DATA:
                        NormalizeVisitorUtil.hookUpInParent(
                                nifc.getParent(),
                                nifc,
                                newinline);
                        break;
                      default:
                        break;
                    }
                    break;
                case 18: // comparison
                    // In a comparison the operator may switch from general to value form;
                    // general2value itself does nothing for a value comparison.
                    ComparisonExpr compparent = (ComparisonExpr) newinline.getParent();
                    if (compparent.isGeneralComparison() || compparent.isValueComparison())
                        general2value(newinline);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }


    /**
     * The inline argument is the row step (non-forest) or the table step (forest). Its predicates
     * move into the enclosing FLWOR's where clause, then each reference to the variable is
     * replaced: $v/COL or $v/COL/text() with COL a known column by an atomized column function or
     * a cloned column expression, SQL update or delete arguments by a reduced row node, and
     * everything else by a full clone of the collection's return expression.
     */
    private boolean doCase1VarSubstitutions(VarDecl vd, Expression inline)
            throws XQueryException
    {
        assert (inline.getExpressionKind() == Expression.AXIS_STEP);
        AxisStep predstep = ((AxisStep) inline);
        ExpressionList preds = predstep.getPredicates();
        if (preds != null && preds.size() > 0)
        {
            // move the predicates into the where clause
            // with context item replaced by var
            Expression predexpr
                    = processPredicates(vd, preds, null // no additional colstep 
            );
            predstep.setPredicates(null);

            // The variable must sit directly in a FLWOR's variable list, since its where clause
            // receives the predicates.
            assert (vd.getParent().getExpressionKind() == Expression.FLWOR_EXPR);
            FLWORExpr fle = (FLWORExpr) vd.getParent();
            Expression currWhere = fle.getWhereClause();
            if (currWhere == null)
                fle.setWhereClause(predexpr);
            else
                fle.setWhereClause(
                        new AndExpr(currWhere, predexpr));
        }
        ExpressionIterator vns = vd.getReferences();
        while (vns.hasNext())
        {
            VarName varname = (VarName) vns.next();
            Expression parent = varname.getParent();
            // References already detached from the tree are skipped.
            if (parent == null)
                continue;
            if (parent.getExpressionKind() == Expression.PATH_EXPR) // path expression
            {
                PathExpr pathparent = (PathExpr) varname.getParent();
                ExpressionList pathsteps = pathparent.getSteps();
                int steps = pathsteps.size();
                // Only paths of two or three steps that begin with the variable get column-level
                // substitution; example: $v/A or $v/A/text().
                if ((steps == 2 || steps == 3) && pathsteps.indexOf(varname) == 0)
                {
                    if (IsPredicateLessAxisAndNameTest( pathsteps.get(1))  // $var/COL...
                        && (steps == 2
                            || (steps == 3
                                && IsAxisAndIsTextTest( pathsteps.get(2))))
                      ) // $var/COL or $var/COL/text()
                    {
                      // retrieve inline column element expression
                      String colname = (String)((NameTest)((AxisStep)
                                                          (pathsteps.get(1)))
                                                          .getNodeTest())
                                                           .getName()
                                                           .getValueKey();
                      // Looks the column up by the name test's value key; null sends the reference
                      // to a full table clone with reason 0.
                      Expression newinline = _inlinedCollection.getColumnExpression(colname);
                      if( newinline != null)
                      {
                        // cloning with the context detaches the inlined expression from the original tree
                        assert (_vardeclCloneContext != null);
                        // When atomizeIfPossible already replaced the path, nothing else is done
                        // for this reference.
                        if( !atomizeIfPossible(pathparent, colname))
                        {
                          // Cloning with the shared context detaches the copy and renames its
                          // variables in line with the cloned declaration; for the text() form the
                          // row and column element wrappers are then stripped.
                          newinline = newinline._cloneExpression(_vardeclCloneContext);
                          if (steps == 3
                              && IsAxisAndIsTextTest(pathsteps.get(2)) ) // $var/COL/text()
                          {
                            newinline = doRemoveColElementStuff(newinline);
                          }
                          _nv.nvu.copyNodes( pathparent.getParent(), newinline);
                          NormalizeVisitorUtil.hookUpInParent(
                              pathparent.getParent(),
                              pathparent,
                              newinline);
                        }
                        // Counted whether atomization or the cloned column expression did the
                        // replacement.
                        stats_optimizedInlines++;
                      } else
                      {
                        inlineCompleteTableClone(varname, FULL_INLINE_REASON_COLUMNNOTFOUND);
                      }
                    } else
                    {
                        inlineCompleteTableClone(varname, FULL_INLINE_REASON_TOOMANYSTEPS);
                    }
                } else
                { // too complex for now
                    inlineCompleteTableClone(varname, FULL_INLINE_REASON_VARNOTFIRSTOFPATH);
                }
            } else
            {
                // try to interpret as xquery update function
                if (!handleAsXQueryUpdateFunction(varname))
                    inlineCompleteTableClone(varname, FULL_INLINE_REASON_VARNOTINPATH);
            }
        }
        // Always true, even when every reference needed a full table clone.
        return true; // even if no substitutions can be made
    }

    // if the variable is the first argument of builtin function 50030 or 50028,
    // it is replaced by a copy of the row element holding only its first content
    private boolean handleAsXQueryUpdateFunction(VarName param)
            throws XQueryException
    {
        // Applies only when the variable is the first argument of the SQL update or delete
        // built-in; the variable is then replaced by a new row element with the same name, a
        // cloned normalization context and only the first item of the row content, so none of the
        // column elements.
        FunctionCall fc;
        Expression parent = param.getParent();
        if (parent == null ||
                parent.getExpressionKind() != Expression.FUNCTION_CALL)
            return false;
        fc = (FunctionCall) parent;

        ExpressionList listOfArgs = fc.getArguments();

        if (listOfArgs.size() < 1 ||
                listOfArgs.get(0) != param
                ) return false;
        if (fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_UPDATE &&
                fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_DELETE)
            return false;

        // copy first content sub expression
        CompElemConstructor rowNode = _inlinedCollection.getRowNode();
        // The row node's content is taken as an Expr, and only its first sequence item is copied.
        Expression firstContent = ((Expr) rowNode.getExpression()).getSequence().get(0);
        // generate row node w/o any col element
        CompElemConstructor rowNode2 = new CompElemConstructor(
                rowNode.getName().cloneExpression());
        rowNode2.setNormalizationContext(
                rowNode.getNormalizationContext().clone(_vardeclCloneContext));
        rowNode2.setExpression(
                new Expr(
                        DefaultExpressionList.create(firstContent.cloneExpression())));
        NormalizeVisitorUtil.hookUpInParent(
                param.getParent(),
                param,
                rowNode2);
        return true;
    }

    // rewrites the predicates relative to the given variable (and optional column step)
    // and combines them into one and-expression
    private Expression processPredicates(VarDecl derivVariable, ExpressionList predicates,
                                         AxisStep targetElementToBeTested)
            throws XQueryException
    {

        // Consumes the list, leaving it empty; each predicate is rewritten by PredicateVisitor,
        // detached and and-ed left-deep, so p1, p2, p3 become ((p1 and p2) and p3). A null or
        // empty list yields null.
        Expression drivenExpression = null;
        if (predicates == null)
            return null;
        {
            PredicateVisitor pv = new PredicateVisitor(derivVariable, targetElementToBeTested);
            while (predicates.size() > 0)
            {
                Expression pred = predicates.get(0);
                // A predicate without a parent is first wrapped in a temporary Expr over the list,
                // so the visitor's hookUpInParent calls have a parent to swap into.
                if (pred.getParent() != null)
                {
                    pred.accept(pv);
                } else
                {
                    Expr e = new Expr(predicates);
                    pred.accept(pv);
                    pred = e.getSequence().get(0);
                }
                // Reading slot 0 again picks up the replacement when the visitor swapped out the
                // predicate root itself.
                pred = predicates.get(0);
                predicates.remove(0);
                // The parent link is cleared before the predicate is placed into an AndExpr or
                // returned.
                pred.setParent(null);
                if (drivenExpression == null)
                    drivenExpression = pred;
                else
                    drivenExpression = new AndExpr(drivenExpression, pred);
            }
        }
        return drivenExpression;
    }

    /**
     * Rewrites a predicate so that the implicit context item becomes $var, or $var/colstep when
     * the predicate came from a column step.
     */
    class PredicateVisitor extends AllExpressionVisitor
    {
        private VarDecl _vd = null;
        /**
         * Null when the predicates belonged to the variable's own row or table step, set when they
         * belonged to a column step.
         */
        private AxisStep _colstep = null;

        public PredicateVisitor(VarDecl vd, AxisStep colstep)
        {
            _vd = vd;
            _colstep = colstep;
        }

        /**
         * A standalone axis step becomes $var/step or $var/colstep/step; example: [A = 5] on a row
         * step becomes $v/A = 5, after which general2value may switch the operator. The step's own
         * predicates are not visited.
         */
        public void visit(AxisStep e) throws XQueryException
        {
            Expression parent = e.getParent();
            PathExpr pe = new PathExpr();
            ExpressionList steps = new DefaultExpressionList();
            steps.add(_vd.createVarName()); // $let_varname/.. initially
            if (_colstep != null) // $let_varname/colname1/..
                steps.add(_colstep.cloneExpression()); // add the column step
            steps.add(e);         // step expr finally
            pe.setSteps(steps);
            NormalizeVisitorUtil.hookUpInParent(parent, e, pe);
            general2value(pe);
        }

        /**
         * Replaces "." with $var, or with $var/colstep when a column step is set.
         */
        public void visit(ContextItemExpr e) throws XQueryException
        {
            VarName vn = _vd.createVarName();
            // replace '.' by $var or $var/colstep
            if (_colstep != null)
            {
                ExpressionList drivensteps = DefaultExpressionList.create(
                        vn,
                        _colstep.cloneExpression());
                PathExpr drivenPathExpression = new PathExpr(drivensteps);
                Expression parent = e.getParent();
                NormalizeVisitorUtil.hookUpInParent(parent, e, drivenPathExpression);
            } else
            {
                Expression parent = e.getParent();
                NormalizeVisitorUtil.hookUpInParent(parent, e, vn);
            }
        }

        /**
         * Prepends the variable according to the first step's kind, without visiting the steps.
         * With a column step, a leading parent step is dropped instead, because the column's
         * parent is the variable's item: [../B = 1] on column A becomes $v/B = 1. A leading "." is
         * replaced, a treat expression gets the prefix, and other kinds stay unchanged.
         */
        public void visit(PathExpr e) throws XQueryException
        {
            ExpressionList steps = e.getSteps();
            // prepend the variable (and the column step) to the expression
            VarName vn = _vd.createVarName();
            switch (steps.get(0).getExpressionKind())
            {
                case Expression.AXIS_STEP: // axis step
                    if (_colstep != null)
                        if (((AxisStep) steps.get(0)).getAxis() == AxisStep.PARENT)
                        {
                            steps.remove(0);
                            // The path's steps changed, so its own type and its parent's type are
                            // cleared.
                            e.setXQType(null);
                            if (e.getParent() != null)
                                e.getParent().setXQType(null);
                        } else
                        { // the default case: $let_var/expr
                            steps.add(0, _colstep.cloneExpression());
                        }
                    steps.add(0, vn);
                    break;
                case Expression.CONTEXT_ITEM_EXPR:
                    // vn becomes the first, subsequently optional colstep
                    steps.set(0, vn);
                    if (_colstep != null)
                        steps.add(1, _colstep.cloneExpression());
                    break;
                case Expression.TREAT_EXPR:
                    if (_colstep != null)
                        steps.add(0, _colstep.cloneExpression());
                    steps.add(0, vn);
                    break;
                default:
                    break;
            }
        }

        /**
         * Visits the arguments first; then, for the built-ins listed by code that were called
         * without arguments, the implicit context item becomes an explicit $var or $var/colstep
         * argument.
         */
        public void visit(FunctionCall e) throws XQueryException
        {
            // need to pass in explicit context item
            super.visit(e);
            int fcode = e.getBuiltInFunction();
            if (!e.hasArguments())
            { // then add the args
                switch (fcode)
                {
                    case 50130:
                    case 50142:
                    case 50143:
                    case 50148:
                    case 50151:
                    case 50161:
                    case 50169:
                    case 50171:
                        ExpressionList args;
                        if (_colstep != null)
                        {
                            ExpressionList drivensteps = DefaultExpressionList.create(
                                    _vd.createVarName(),
                                    _colstep.cloneExpression());
                            PathExpr drivenPathExpression = new PathExpr(drivensteps);
                            args = DefaultExpressionList.create(drivenPathExpression);
                        } else
                            args = DefaultExpressionList.create(_vd.createVarName());
                        // This call exists only to fetch the function declarations matching the
                        // new arity, which the rewritten call then takes over.
                        FunctionCall tc = StaticContext.createBuiltInFunctionCall(
                                fcode,
                                args);
                        e.setArguments(args);
                        e.setFunctionDeclarations(tc.getFunctionDeclarations());
                        break;
                    default:
                        break;
                }
            }
        }

    }


    /**
     * True only for a call of fn:collection, which is asserted to have exactly one argument.
     */
    private static boolean isCollectionCall(Expression ref)
    {
        if (ref.getExpressionKind() != Expression.FUNCTION_CALL)
            return false;

        FunctionCall f2 = (FunctionCall) ref;
        if (f2.getBuiltInFunction() != BuiltInFunctions.FN_COLLECTION)
            return false;
        assert (f2.getArguments().size() == 1);
        return true;
    }

    /**
     * Requires a null predicate list; a step with an empty but non-null list does not count as
     * predicate-less here, unlike in IsAxisAndIsTextTest.
     */
    private static boolean IsPredicateLessAxisAndNameTest(Expression referencingStep)
    {
        if (referencingStep.getExpressionKind() != Expression.AXIS_STEP)
            return false;
        if (((AxisStep) referencingStep).getPredicates() != null)
            return false;
        return IsAxisAndIsNameTest(referencingStep);
    }

    private static boolean IsAxisAndIsNameTest(Expression referencingStep)
    {
        if (referencingStep.getExpressionKind() != Expression.AXIS_STEP)
            return false;
        return ((AxisStep) referencingStep).getNodeTest().getExpressionKind() == Expression.NAME_TEST;
    }

    private static boolean IsAxisAndIsTextTest(Expression referencingStep)
    {
        if (referencingStep.getExpressionKind() != Expression.AXIS_STEP)
            return false;
        if (((AxisStep) referencingStep).getPredicates() != null
                && !((AxisStep) referencingStep).getPredicates().isEmpty())
            return false;
        return ((AxisStep) referencingStep).getNodeTest().getExpressionKind() == Expression.TEXT_TEST;
    }

    /**
     * Matches descendant-or-self::node(), the step that "//" expands to.
     */
    private static boolean isAxisAndDescendantOrSelftest(Expression step)
    {
        if (step.getExpressionKind() != Expression.AXIS_STEP)
            return false;
        if (((AxisStep) step).getAxis() != AxisStep.DESCENDANT_OR_SELF)
            return false;
        return ((AxisStep) step).getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST;
    }

    // maps a general comparison operator to its value comparison counterpart
    private static int generalToValueCompOp(int theCompOp)
    {
        // Each code from 300 to 305 maps to the code 100 lower; any other code fails the assertion
        // and otherwise yields -1.
        switch (theCompOp)
        {
            case 300:
                return 200;
            case 301:
                return 201;
            case 302:
                return 202;
            case 303:
                return 203;
            case 304:
                return 204;
            case 305:
                return 205;
            default:
                assert (false);
                return -1;
        }
    }

    /**
     * Returns the operand opposite the given expression when its parent is a comparison, comparing
     * by identity, and null otherwise.
     */
    private static Expression getOtherHandSide(Expression referencingStep)
    {
        if (referencingStep.getParent() == null
                || referencingStep.getParent().getExpressionKind() != Expression.COMPARISON_EXPR)
            return null;

        ComparisonExpr theComparisonExpr = (ComparisonExpr) referencingStep.getParent();
        if (theComparisonExpr.getLeftHandSide() == referencingStep)
            return theComparisonExpr.getRightHandSide();
        return theComparisonExpr.getLeftHandSide();
    }

    /**
     * Switches the parent's general comparison to its value form only when the opposite operand is
     * a call whose name matches QN_COL ignoring prefix, or an expression of kind 79; every other
     * case leaves the operator unchanged.
     */
    private static void general2value(Expression theAxisStep)
    {
        Expression parent = theAxisStep.getParent();
        if (parent.getExpressionKind() != Expression.COMPARISON_EXPR)
            return;
        ComparisonExpr theComparisonExpr = (ComparisonExpr) parent;
        if (!theComparisonExpr.isGeneralComparison())
            return;

        Expression theOtherHandSide = getOtherHandSide(theAxisStep);
        if (theOtherHandSide == null)
            return;

        int theOtherSideExpressionKind = theOtherHandSide.getExpressionKind();
        boolean isSampleColumn = false;
        if (theOtherSideExpressionKind == 32)
            isSampleColumn = ((FunctionCall) theOtherHandSide).getName().equalsIgnorePrefix(SqlConstants.QN_COL);
        else if (theOtherSideExpressionKind == 79)
            isSampleColumn = true;

        if (!isSampleColumn)
            return;
        // set the compare operator to the value not the general form
        theComparisonExpr.setOperator(generalToValueCompOp(theComparisonExpr.getOperator()));
        return;
    }

    /**
     * Used when a reference cannot be narrowed to a column: the inlined collection's return
     * expression is cloned with the shared context, so its variables match the cloned declaration,
     * and takes the reference's place.
     */
    private void inlineCompleteTableClone(VarName vn, int reason) throws XQueryException
    {

        FLWORExpr fl = _inlinedCollection.getFlowerExpression();
        Expression inlinedFLWORExpr = fl.getReturnExpression()._cloneExpression(_vardeclCloneContext);
        NormalizeVisitorUtil.hookUpInParent(
                vn.getParent(),
                vn,
                inlinedFLWORExpr);
        stats_completeTableCloneInlines[reason]++; // 0 means: column name not in table
    }

    // appends the order by clause of the inlined collection to the given FLWOR
    private void appendOrderby(FLWORExpr flowr) throws XQueryException
    {
        // Does nothing when the inlined FLWOR has no order by; otherwise its cloned order specs go
        // after any specs already present, creating an empty clause first if needed, so existing
        // sort keys stay primary.
        FLWORExpr fl = _inlinedCollection.getFlowerExpression();
        if (fl.getOrderByClause() == null)
            return;  // if no order by required

        OrderByClause flwrOrderbyClause = flowr.getOrderByClause();
        if (flwrOrderbyClause == null)
        {
            flwrOrderbyClause = new OrderByClause();
            flwrOrderbyClause.setOrderSpecList(new DefaultExpressionList());
            flowr.setOrderByClause(flwrOrderbyClause);
        }
        flwrOrderbyClause.getOrderSpecList().addAll(
                ((OrderByClause) fl.getOrderByClause()
                        ._cloneExpression(_vardeclCloneContext)).getOrderSpecList());
    }

    /**
     * Handles only for variables, counting each one. A filter over a path, e.g.
     * (collection('c')/T)[p], has its predicates moved onto the path's last axis step, or wrapped
     * around a last step that is not an axis step, and the path becomes the variable's expression;
     * only path expressions then go on to handleFlwrVarDeclPathExpression.
     */
    private boolean handleFlwrVarDecl(VarDecl vd) throws XQueryException
    {
        assert (vd.getReferenceCount() >= 0);

        if (vd.getType() != VarDecl.FOR)
            return false;
        Expression exp = vd.getExpression();
        stats_forincount++;
        if (exp.getExpressionKind() == Expression.FILTER_EXPR) // filter expression
        {
            // i.e.   for $qq in fn:collection( 'trial')/table[ row.h>5]
            FilterExpr fexp = (FilterExpr) exp;
            ExpressionList preds = fexp.getPredicates();
            Expression inFilterSubExpr = fexp.getExpression();
            if (inFilterSubExpr.getExpressionKind() == Expression.PATH_EXPR)
            {
                PathExpr subpexp = (PathExpr) inFilterSubExpr;
                ExpressionList substeps = subpexp.getSteps(); // something like: fn:collection( 'trials')/table
                Expression newpred;
                Expression teststep = substeps.get(substeps.size() - 1);
                if (teststep.getExpressionKind() == Expression.AXIS_STEP)
                {
                    // attach filter to the last step
                    AxisStep as = (AxisStep) teststep;
                    ExpressionList as_preds = as.getPredicates();
                    // When the last step has no predicate list, the filter's list is taken over as
                    // is; otherwise its predicates are added after the existing ones.
                    if (as_preds == null)
                        as.setPredicates(preds);
                    else
                        as_preds.addAll(preds);
                } else
                {
                    // reattach filter expression to the last step only
                    newpred = new FilterExpr(teststep, preds);
                    substeps.set(substeps.size() - 1, newpred);
                }
                // The variable now binds the path directly, leaving the filter expression out of
                // the tree.
                vd.setExpression(subpexp); // detach filter from the leaf
                exp = subpexp;
            }
        }
        // restricted to PathExpr variable declarations
        if (exp.getExpressionKind() == Expression.PATH_EXPR)
            return handleFlwrVarDeclPathExpression(vd, (PathExpr) exp);
        return false;  // not handled if not a path or filter expression
    }

    /**
     * The inlined collection's FLWOR must have exactly one variable; it is cloned with the
     * pass-wide clone context.
     */
    private VarDecl cloneVarlDeclFrom() throws XQueryException
    {

        FLWORExpr fl2 = null;
        assert (_inlinedCollection != null);
        fl2 = _inlinedCollection.getFlowerExpression();
        ExpressionList varlist2 = fl2.getVariables();
        assert (varlist2 != null && varlist2.size() == 1);
        VarDecl vd2 = (VarDecl) varlist2.get(0);
        // The context is created once per pass and reused by every later clone until reset, so
        // repeated substitutions map to the same new names in the generator.
        if (_vardeclCloneContext == null)
        {
            _vardeclCloneContext = new Expression.CloneContext(
                    true,
                    new VariableContext(),
                    _nv.getVarNameGenerator());
        }
        return (VarDecl) vd2._cloneExpression(_vardeclCloneContext);
    }

    /**
     * True when the step is a child-axis name test whose local part equals the name's exactly and
     * whose namespace matches ignoring case, with null namespaces treated as empty; example: a
     * null namespace matches an empty one.
     */
    private boolean checkStepMatchesQName(Expression pathExpStep,
                                          QName qn)
    {
        QName colname;
        colname = getStepNameTest(pathExpStep);
        if (colname == null || qn == null)
            return false;
        return (qn.getLocalPart().equals(colname.getLocalPart())
                && (qn.getNamespaceURI() == null ? "" : qn.getNamespaceURI())
                .equalsIgnoreCase(
                        colname.getNamespaceURI() == null
                                ? "" : colname.getNamespaceURI())
        );
    }

    /**
     * True for a child step with node() or a wildcard name test, so names other than the table or
     * row name still qualify.
     */
    private boolean checkStepMatchesAnyChild(Expression ex)
    {
        if (ex.getExpressionKind() != Expression.AXIS_STEP)
            return false;
        if (((AxisStep) ex).getAxis() != AxisStep.CHILD)
            return false;
        Expression nt = ((AxisStep) ex).getNodeTest();
        if (nt.getExpressionKind() == Expression.ANY_KIND_TEST)
            return true;
        else if (nt.getExpressionKind() == Expression.NAME_TEST
                && ((NameTest) nt).isAnyQName())
            return true;
        else
            return false;
    }

    /**
     * True when the step's child name is a column of the current inlined collection and that
     * collection has no XML-typed columns.
     */
    private boolean checkStepMatchesColumnName(Expression ex)
    {
        QName colname;
        colname = getStepNameTest(ex);
        if (colname == null)
            return false;
        return (_inlinedCollection.getColumnExpression(
                (String) colname.getValueKey()) != null
                && !_inlinedCollection.hasXMLTypeColumns());
    }

    /**
     * Same test as checkStepMatchesColumnName, but against the collection passed in rather than
     * the current one.
     */
    private boolean checkStepMatchesAnyQname(Expression ex, InlinedCollection ic)
    {
        QName loc;
        loc = getStepNameTest(ex);
        if (loc == null)
            return false;
        return (ic.getColumnExpression((String) loc.getValueKey()) != null
                && !ic.hasXMLTypeColumns());
    }


    /**
     * Non-forest form: exactly three steps, collection/Table/Row, where a child * or node() step
     * may stand in for the table or row name. On a match the collection's variable declaration is
     * cloned with its references cleared, and the original variable's references are substituted
     * using the row step.
     */
    private boolean processNonForestCollectionSteps( VarDecl vd,
                                                     PathExpr pdesExpr ) throws XQueryException
    {
        ExpressionList pathsteps = pdesExpr.getSteps();
        if (pathsteps.size() != 3)
            return false;
        if (!checkStepMatchesQName(
                pathsteps.get(1),
                _inlinedCollection.getTableElementName())
                && !checkStepMatchesAnyChild(pathsteps.get(1))) // $q/<any>/<any> is also allowed
            // similar to forest case
            return false;
        if (!checkStepMatchesQName(
                pathsteps.get(2),
                _inlinedCollection.getRowElementName())
                && !checkStepMatchesAnyChild(pathsteps.get(2))) // $q/<any>/<any> is also allowed
            return false;
        if (pathsteps.size() >= 4
                && !checkStepMatchesColumnName(
                pathsteps.get(3))
                ) return false;
        if (pathsteps.size() == 3)
        {
            // everything is ok: rewrite
            _clonedVarDecl = cloneVarlDeclFrom();
            assert (_clonedVarDecl != null);
            _clonedVarDecl.clearReferences();
            boolean bsuccess = doCase1VarSubstitutions( vd,
                                                        pathsteps.get( 2)); // the row step for column steps
            assert (bsuccess);
            return true;
        }
        return false;
    }

    /**
     * Forest form: exactly two steps, collection/Table or collection/ with a child * or node()
     * step; on a match the variable declaration is cloned and references are substituted using the
     * table step.
     */
    private boolean processForestCollectionSteps(VarDecl vd, PathExpr pdesExpr) throws XQueryException
    {
        ExpressionList pathsteps = pdesExpr.getSteps();
        if( pathsteps.size()!=2)
          return false;
        if (!checkStepMatchesQName(
                pathsteps.get(1),
                _inlinedCollection.getTableElementName())
                && !checkStepMatchesAnyChild(pathsteps.get(1)))
            return false;

        _clonedVarDecl = cloneVarlDeclFrom();
        assert (_clonedVarDecl != null);
        _clonedVarDecl.clearReferences();
        boolean bsuccess = doCase1VarSubstitutions(vd, pathsteps.get(1));
        assert (bsuccess);
        return true;
    }

    // this function is to be called by a visitor over the command expression
    // see visit( FLWORexpr)
    // returns true if the optimization could be performed
    private boolean handleFlwrVarDeclPathExpression(VarDecl vd,
                                                    PathExpr pdesExpr) throws XQueryException
    {

        // The first step must be an fn:collection call; its inlined form is stored in
        // _inlinedCollection, which stays set for the rest of the FLWOR processing, and the forest
        // option picks the matching step check. The outcome updates the success or failure
        // counter.
        boolean bconn = false;
        {
            ExpressionList pathsteps = pdesExpr.getSteps();
            assert (pathsteps.size() > 0);
            // check start expression
            if (!isCollectionCall(pathsteps.get(0)))
                return false; // nothing we can do here...

            FunctionCall collectionfc = (FunctionCall) pathsteps.get(0);

            _inlinedCollection = _nv.inLineCollections(collectionfc);
            assert (_inlinedCollection != null);

            // two cases: forest & nonforest 
            if( _nv.extractorMetaData.getOptionMapSQL2Forest())
              bconn = processForestCollectionSteps( vd, pdesExpr);
            else
              bconn = processNonForestCollectionSteps( vd, pdesExpr);
            if (bconn)
            {
                _inlinedCollection.setMainFLWORVarCloneNecessary( true);
                stats_successfullCollectionNormalizations++;
            }
            else
                stats_failedCollectionNormalizations++;
        }
        return bconn;
    }

    /**
     * Returns the name of a child-axis name-test step; any other axis, node test or expression
     * kind yields null.
     */
    private static QName getStepNameTest(Expression ref)
    {

        if (ref.getExpressionKind() != Expression.AXIS_STEP)
            return null;
        AxisStep as = (AxisStep) ref;
        if (as.getAxis() != AxisStep.CHILD)
            return null;
        QName rv = null;
        Expression namenode = as.getNodeTest();
        if (namenode.getExpressionKind() == Expression.NAME_TEST)
        {
            NameTest nt = (NameTest) namenode;
            rv = nt.getName();
        }
        return rv;
    }
}
