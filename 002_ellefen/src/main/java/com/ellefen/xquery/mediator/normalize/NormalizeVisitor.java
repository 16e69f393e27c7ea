package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceContextImpl;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * <code>NormalizeVisitor</code> makes the FLWOR structure of a query explicit for the mediator:
 * <ul>
 * <li>a filter expression or an axis step with predicates <code>E[P]</code> becomes
 * <code>for $v at $pos in E where truth(P') return $v</code>, where P' is P with the context
 * item, position() and last() bound to the FLWOR variables (SubstituteContextItemVisitor);</li>
 * <li>user defined function calls are inlined when inlining is on (NormalizeInlining);</li>
 * <li>the query body and the referenced declarations get a FLWOR at their top (ensureFLWOR).</li>
 * </ul>
 * The truth of a predicate value depends on its static type (predicateTruthValueType); when it
 * may or may not be numeric, it is decided at run time by the if chain over
 * predicateTruthAtomicTypes that SaxonDenormalizeVisitor turns back into a predicate.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    /** The numeric atomic types tested, in this order, by the predicate truth if chain. */
    static final String[] predicateTruthAtomicTypes = { "decimal", "float", "double" };

    /** The predicate value is never numeric: its effective boolean value decides. */
    static final int PREDICATE_TRUTH_BOOLEAN = 0;
    /** The predicate value is a single number: it is compared with the position. */
    static final int PREDICATE_TRUTH_NUMERIC = 1;
    /** The predicate value is a node sequence: it is true when not empty. */
    static final int PREDICATE_TRUTH_NODES = 2;
    /** The predicate value may be numeric or not: the if chain decides at run time. */
    static final int PREDICATE_TRUTH_DYNAMIC = 3;

    private static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    /** The module of the expression being normalized. */
    ModuleStaticContext moduleStaticContext;

    /** User defined functions that are passed through and so never inlined. */
    Set allPassThroughFunctionDecl = Collections.EMPTY_SET;

    private TypeVisitor typeVisitor;
    private Expression mainQueryBody;
    private boolean inlining;
    private final VarNameGenerator vng = new VarNameGenerator("ellefen-nv");
    private final SubstituteContextItemVisitor substituteContextItemVisitor = new SubstituteContextItemVisitor(this);
    private final NormalizeInlining normalizeInlining = new NormalizeInlining(this);

    /**
     * Returns how the value of a predicate of the given static type selects items: one of the
     * PREDICATE_TRUTH_ constants (1 and 3 select by position).
     */
    public static int predicateTruthValueType(XQType type) {
        if (type.isEmpty())
            return PREDICATE_TRUTH_BOOLEAN;
        if (SaxonDenormalizeVisitor.isAtomicNumeric(type))
            return PREDICATE_TRUTH_NUMERIC;
        if (type.isNode())
            return PREDICATE_TRUTH_NODES;
        if (type.isAtomic() && !type.isUnion() && !type.isNumeric() && !type.equalsIgnoreOccurrence(XQType.anyAtomicType))
            return PREDICATE_TRUTH_BOOLEAN;
        return PREDICATE_TRUTH_DYNAMIC;
    }

    /** A new variable name of the generator. */
    static QName createUniqueName(VarNameGenerator vng) {
        return new QName(vng.newVarName());
    }

    /** True for the path expressions PreserveScopedNamespacesVisitor wraps names in. */
    public static boolean isNamespacePreserveWrapper(PathExpr pathExpr) {
        return PreserveScopedNamespacesVisitor.isNamespacePreserveWrapper(pathExpr);
    }

    public void setInlining(boolean inlining) {
        this.inlining = inlining;
    }

    VarNameGenerator getVarNameGenerator() {
        return vng;
    }

    /** The main query body, or null while a library module declaration is normalized. */
    Expression getMainQueryBody() {
        return mainQueryBody;
    }

    /** Types the parts of expr that have no type yet. */
    void typeExpression(Expression expr) throws XQueryException {
        typeExpression(expr, false);
    }

    /** Types expr; with retype all of it, else only the parts that have no type yet. */
    void typeExpression(Expression expr, boolean retype) throws XQueryException {
        typeVisitor.setNoRetypeFlag(!retype);
        try {
            typeVisitor.typeExpression(expr);
        } finally {
            typeVisitor.setNoRetypeFlag(false);
        }
    }

    /**
     * Normalizes expr, a query body or a function or variable declaration of module.
     *
     * @param mainQueryBody the main query body, or null for declarations of library modules
     * @param passThroughFunctionDecls functions that must not be inlined
     * @return the normalized expression, typed
     */
    public Expression normalize(ModuleStaticContext module, TypeVisitor typeVisitor, Expression mainQueryBody,
                                Expression expr, Set passThroughFunctionDecls) throws XQueryException {
        assert module != null && typeVisitor != null && expr != null;
        this.moduleStaticContext = module;
        this.typeVisitor = typeVisitor;
        this.mainQueryBody = mainQueryBody;
        this.allPassThroughFunctionDecl = passThroughFunctionDecls != null ? passThroughFunctionDecls : Collections.EMPTY_SET;
        Expression result = substituteAll(new NamespaceContextImpl(), expr);
        typeExpression(result);
        return result;
    }

    /**
     * Gives a function or variable declaration a FLWOR body (changed in place), or returns the
     * expression itself as FLWOR expression.
     */
    public Expression ensureFLWOR(Expression expr) throws XQueryException {
        switch (expr.getExpressionKind()) {
        case Expression.FUNCTION_DECL: {
            FunctionDecl d = (FunctionDecl) expr;
            if (d.getBody() != null && d.getBody().getExpressionKind() != Expression.FLWOR_EXPR)
                d.setBody(wrapInFLWOR(d.getBody()));
            return expr;
        }
        case Expression.VAR_DECL: {
            VarDecl d = (VarDecl) expr;
            if (d.getExpression() != null && d.getExpression().getExpressionKind() != Expression.FLWOR_EXPR)
                d.setExpression(wrapInFLWOR(d.getExpression()));
            return expr;
        }
        case Expression.FLWOR_EXPR:
            return expr;
        default:
            return wrapInFLWOR(expr);
        }
    }

    /**
     * "for $v in expr return $v", or for an updating expr "let $v := expr return $v".
     */
    private FLWORExpr wrapInFLWOR(Expression expr) throws XQueryException {
        FLWORExpr flwor;
        if (expr.isUpdating()) {
            VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), expr);
            flwor = new FLWORExpr(DefaultExpressionList.create(let), let.createVarName());
        } else {
            VarDecl var = new VarDecl(VarDecl.FOR, createUniqueName(vng), expr);
            flwor = new FLWORExpr(DefaultExpressionList.create(var), var.createVarName());
        }
        typeExpression(flwor);
        return flwor;
    }

    // --- Visitor

    public void visit(FilterExpr expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered() && expr.hasPredicates())
            replaceByFLWOR(expr.getPredicates(), expr.getExpression(), true);
    }

    public void visit(AxisStep expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered() && expr.hasPredicates()) {
            ExpressionList predicates = expr.getPredicates();
            expr.setPredicates(null);
            replaceByFLWOR(predicates, expr, expr.hasForwardAxis());
        }
    }

    /** The return clause of a FLWOR becomes a let variable, so the FLWOR returns a variable. */
    public void visit(FLWORExpr expr) throws XQueryException {
        super.visit(expr);
        if (isSubstitutionRegistered())
            return;
        // A where clause with a quantified expression (variables of its own) is bound to a let.
        if (expr.getWhereClause() != null && hasQuantifiedExpr(expr.getWhereClause())) {
            Expression where = expr.getWhereClause();
            where.setParent(null);
            VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), where);
            expr.getVariables().add(let);
            expr.setWhereClause(let.createVarName());
            typeExpression(expr);
            exprChanged();
        }
        // A where clause or an order spec that is a FLWOR (a filter, with its variables) is bound to a let too.
        if (expr.hasWhereClause() && expr.getWhereClause().getExpressionKind() == Expression.FLWOR_EXPR)
            expr.setWhereClause(bindLet(expr, expr.getWhereClause()));
        for (int i = 0; expr.hasOrderByClause() && i < expr.getOrderByClause().getOrderSpecList().size(); i++) {
            OrderSpec spec = (OrderSpec) expr.getOrderByClause().getOrderSpecList().get(i);
            if (spec.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
                spec.setExpression(bindLet(expr, spec.getExpression()));
        }
        if (expr.getReturnExpression().getExpressionKind() != Expression.VAR_NAME) {
            Expression ret = expr.getReturnExpression();
            ret.setParent(null);
            VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), ret);
            expr.getVariables().add(let);
            expr.setReturnExpression(let.createVarName());
            typeExpression(expr);
            exprChanged();
        }
        // The variables of an operator expression are those of the algebra: a FLWOR operand is bound by a let.
        hoist(expr);
    }

    /**
     * The enclosed expressions of a constructor that are not variables, literals or constructors
     * are bound to let variables: the tagger builds the constructed node from variables only.
     */
    protected void subVisit(DirElemConstructor expr) throws XQueryException {
        super.subVisit(expr);
        if (isSubstitutionRegistered())
            return;
        ExpressionList lets = new DefaultExpressionList();
        for (int i = 0; expr.hasAttributes() && i < expr.getAttributes().size(); i++)
            bindValue(((Attribute) expr.getAttributes().get(i)).getValue().getContent(), lets);
        bindContent(expr.getContent(), lets);
        bindConstructor(expr, lets);
    }

    protected void subVisit(CompElemConstructor expr) throws XQueryException {
        super.subVisit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setName(bindName(expr.getName(), lets));
            if (expr.hasExpression())
                expr.setExpression(bindContent(expr.getExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    protected void subVisit(CompAttrConstructor expr) throws XQueryException {
        super.subVisit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setName(bindName(expr.getName(), lets));
            if (expr.hasExpression())
                expr.setExpression(bindValue(expr.getExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(CompTextConstructor expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered() && expr.getExpression() != null) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setExpression(bindValue(expr.getExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(CompDocConstructor expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setExpression(bindContent(expr.getExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(CompCommentConstructor expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setExpression(bindValue(expr.getExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(CompPIConstructor expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setPITarget(bindValue(expr.getPITarget(), lets));
            if (expr.hasCharacters())
                expr.setCharacters(bindValue(expr.getCharacters(), lets));
            bindConstructor(expr, lets);
        }
    }

    /** Variables, literals, character contents, NCNames and constructors stay in a constructor. */
    private static boolean isConstructorContent(Expression e) {
        switch (e.getExpressionKind()) {
        case Expression.VAR_NAME: case Expression.LITERAL: case Expression.ATTR_CHAR_CONTENT: case Expression.ELEMENT_CHAR_CONTENT: case Expression.COMP_NCNAME:
        case Expression.COMP_ATTR_CONSTRUCTOR: case Expression.COMP_COMMENT_CONSTRUCTOR: case Expression.COMP_DOC_CONSTRUCTOR: case Expression.COMP_ELEM_CONSTRUCTOR: case Expression.COMP_TEXT_CONSTRUCTOR: case Expression.COMP_PI_CONSTRUCTOR: case Expression.DIR_COMMENT_CONSTRUCTOR: case Expression.DIR_ELEM_CONSTRUCTOR: case Expression.DIR_PI_CONSTRUCTOR:
            return true;
        default:
            return false;
        }
    }

    private void bindContent(ExpressionList content, ExpressionList lets) throws XQueryException {
        for (int i = 0; content != null && i < content.size(); i++)
            content.set(i, bindContent(content.get(i), lets));
    }

    /** e itself, or the variable of the let added to lets that binds it. */
    private Expression bindContent(Expression e, ExpressionList lets) throws XQueryException {
        if (e.getExpressionKind() == Expression.EXPR) {
            bindContent(((Expr) e).getSequence(), lets);
            return e;
        }
        return isConstructorContent(e) ? e : bind(e, lets);
    }

    /** Each part of a direct attribute value. */
    private void bindValue(ExpressionList parts, ExpressionList lets) throws XQueryException {
        for (int i = 0; parts != null && i < parts.size(); i++)
            parts.set(i, bindValue(parts.get(i), lets));
    }

    /** A string value (attribute, text, comment, PI) is bound whole, sequence or not: the tagger reads one variable. */
    private Expression bindValue(Expression e, ExpressionList lets) throws XQueryException {
        int kind = e.getExpressionKind();
        return kind == 71 || kind == 75 || kind == 77 || kind == 79 ? e : bind(e, lets);
    }

    /** A computed name stays a QName or variable; the tagger reads any other name from a variable. */
    private Expression bindName(Expression e, ExpressionList lets) throws XQueryException {
        return e.getExpressionKind() == Expression.QNAME || e.getExpressionKind() == Expression.VAR_NAME ? e : bind(e, lets);
    }

    /** The variable of the let added to lets that binds e. */
    private Expression bind(Expression e, ExpressionList lets) throws XQueryException {
        e.setParent(null);
        VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), e);
        lets.add(let);
        return let.createVarName();
    }

    /** Registers "let ... return constructor" as substitute when lets were bound. */
    private void bindConstructor(Expression constructor, ExpressionList lets) throws XQueryException {
        if (lets.isEmpty())
            return;
        constructor.setParent(null);
        FLWORExpr flwor = new FLWORExpr(lets, constructor);
        typeExpression(flwor);
        setSubstituteExpression(flwor);
        exprChanged();
    }

    /** The operands of an update expression are bound to let variables: its operator reads variables only. */
    public void visit(InsertExpr expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setSourceExpression(bindOperand(expr.getSourceExpression(), lets));
            expr.setTargetExpression(bindOperand(expr.getTargetExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(DeleteExpr expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setTargetExpression(bindOperand(expr.getTargetExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    protected void subVisit(RenameExpr expr) throws XQueryException {
        super.subVisit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setTargetExpression(bindOperand(expr.getTargetExpression(), lets));
            expr.setNewNameExpression(bindOperand(expr.getNewNameExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    public void visit(ReplaceExpr expr) throws XQueryException {
        super.visit(expr);
        if (!isSubstitutionRegistered()) {
            ExpressionList lets = new DefaultExpressionList();
            expr.setTargetExpression(bindOperand(expr.getTargetExpression(), lets));
            expr.setNewValueExpression(bindOperand(expr.getNewValueExpression(), lets));
            bindConstructor(expr, lets);
        }
    }

    /** e itself when a variable, else the variable of the let added to lets that binds it. */
    private Expression bindOperand(Expression e, ExpressionList lets) throws XQueryException {
        if (e.getExpressionKind() == Expression.VAR_NAME)
            return e;
        e.setParent(null);
        VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), e);
        lets.add(let);
        return let.createVarName();
    }

    /**
     * A path starting at fn:root($v) treat as document-node(), with $v an external document node,
     * starts at $v itself; the path is typed again.
     */
    public void visit(PathExpr expr) throws XQueryException {
        super.visit(expr);
        Expression first = expr.getSteps().get(0);
        if (!isSubstitutionRegistered() && (first.getExpressionKind() == Expression.FUNCTION_CALL && isSourceCall((FunctionCall) first)
                && !((FunctionCall) first).isFileCollection()
                || first.getExpressionKind() == Expression.VAR_NAME && ExprUtil.isExtVarNodeType((VarName) first)) && splitAtPredicate(expr))
            return;
        // A path starting at a FLWOR (a filtered expression) or another evaluated expression ("(E)", "E | F",
        // "E intersect F", an if, a path "(P)/s", a node constructor) starts at a let variable bound to it.
        int kind = first.getExpressionKind();
        if (!isSubstitutionRegistered() && (kind == 30 || kind == 29 || kind == 34 || kind == 37 || kind == 67 || kind == 53
                || kind >= 12 && kind <= 17 || kind >= 24 && kind <= 26)) {
            bindFirstSteps(expr, 1);
            return;
        }
        if (!isSubstitutionRegistered() && first.getExpressionKind() == Expression.FUNCTION_CALL && bindFirstStep(expr, (FunctionCall) first))
            return;
        // A path over an external node with a predicate FLWOR step has variables of its own.
        if (!isSubstitutionRegistered() && first.getExpressionKind() == Expression.VAR_NAME && ExprUtil.isExtVarNodeType((VarName) first)
                && hasFLWORStep(expr) && hoist(expr))
            return;
        if (isSubstitutionRegistered() || first.getExpressionKind() != Expression.TREAT_EXPR)
            return;
        Expression root = ((TreatExpr) first).getExpression();
        if (root.getExpressionKind() != Expression.FUNCTION_CALL || ((FunctionCall) root).getBuiltInFunction() != BuiltInFunctions.FN_ROOT
                || ((FunctionCall) root).nrOfArguments() != 1)
            return;
        Expression arg = ((FunctionCall) root).getArguments().get(0);
        VarName v = arg.getExpressionKind() == Expression.VAR_NAME ? (VarName) arg : NormalizeUtil.getSubstituteFnRoot((FunctionCall) root);
        // root($b) for "for $b in $d/..." is root($d)
        if (v == null && ExprUtil.isPathExprWithVarNameSelfAxis(arg) && (v = rootVariable(ExprUtil.getVarName((PathExpr) arg))) != null)
            v = v.getVariableDeclaration().createVarName();
        if (v != null && ExprUtil.isExtVarNodeType(v) && v.getXQTypeOrNone().isDocument()) {
            v.setParent(null);
            expr.getSteps().set(0, v);
            typeExpression(expr, true);
            exprChanged();
        }
    }

    /** The variable that the path bound to a for or let variable starts at, followed through such variables. */
    private static VarName rootVariable(VarName v) {
        for (VarDecl d = v.getVariableDeclaration(); d != null && (d.isFor() || d.isLet()); d = v.getVariableDeclaration()) {
            Expression e = d.getExpression();
            if (e.getExpressionKind() == Expression.PATH_EXPR)
                e = ((PathExpr) e).getSteps().get(0);
            if (e.getExpressionKind() != Expression.VAR_NAME)
                return null;
            v = (VarName) e;
        }
        return v;
    }

    /**
     * A path starting at a call that is no source of its own (or at a file collection, which may
     * only be bound by a variable) starts at a let variable bound to the call: "let $c := f() return
     * $c/...". A path starting at a source or a FLWOR reading one that is the operand of an
     * expression evaluated as a whole is bound by a let around that expression (see hoist).
     */
    private boolean bindFirstStep(PathExpr expr, FunctionCall first) throws XQueryException {
        // fn:root() of the context (made from an absolute path) stays; fn:root($v) is a call like the others
        boolean rootOfContext = first.getBuiltInFunction() == BuiltInFunctions.FN_ROOT && (first.nrOfArguments() == 0 || first.getArguments().get(0).getExpressionKind() != Expression.VAR_NAME);
        if (!isSourceCall(first) && !rootOfContext || first.isFileCollection()) {
            bindFirstSteps(expr, 1);
            return true;
        }
        return isSourceCall(first) && hoist(expr);
    }

    /** Registers "let $c := s1/.../sn return $c/..." for the first n steps of expr as substitute. */
    private void bindFirstSteps(PathExpr expr, int n) throws XQueryException {
        Expression first = expr.getSteps().remove(0);
        if (n > 1) {
            PathExpr prefix = new PathExpr(DefaultExpressionList.create(first));
            while (--n > 0)
                prefix.getSteps().add(expr.getSteps().remove(0));
            first = prefix;
        }
        VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), first);
        expr.getSteps().add(0, let.createVarName());
        expr.setParent(null);
        FLWORExpr flwor = new FLWORExpr(DefaultExpressionList.create(let), expr);
        typeExpression(flwor);
        setSubstituteExpression(flwor);
        exprChanged();
    }

    /**
     * A source reads its path with its own variables only, and a database no position: a predicate
     * step reading a variable bound outside of it, "E/(for $v in S where P return $v)/R", becomes
     * "(for $v in E/S where P return $v)/R", the predicate a selection over the source; one reading
     * a position or last() (counted per context node) "let $c := E return $c/(...)/R". Over fn:doc(),
     * whose name is read from the only call in its source path, a predicate calling a function is split too.
     */
    private boolean splitAtPredicate(PathExpr expr) throws XQueryException {
        ExpressionList steps = expr.getSteps();
        for (int i = 1; i < steps.size(); i++) {
            // a step calling a function over fn:doc(), "doc(..)/S/f()", reads the steps before it bound to a let
            if (steps.get(i).getExpressionKind() != Expression.FLWOR_EXPR && ExprUtil.isFnDoc(steps.get(0)) && hasFunctionCall(steps.get(i))) {
                bindFirstSteps(expr, i);
                return true;
            }
            if (steps.get(i).getExpressionKind() != Expression.FLWOR_EXPR)
                continue;
            FLWORExpr f = (FLWORExpr) steps.get(i);
            VarDecl forVar = (VarDecl) f.getVariables().get(0);
            boolean positional = f.getVariables().size() > 1 || !forVar.isFor() || forVar.hasPositionalVar();
            if (!readsOuterVariable(f) && !(positional && steps.get(0).getExpressionKind() == Expression.FUNCTION_CALL
                    && ((FunctionCall) steps.get(0)).isDatabaseCollection()) && !(ExprUtil.isFnDoc(steps.get(0)) && hasFunctionCall(f)))
                continue;
            if (positional) {
                bindFirstSteps(expr, i);
                return true;
            }
            PathExpr source = new PathExpr();
            while (i-- > 0)
                source.getSteps().add(steps.remove(0));
            source.getSteps().add(forVar.getExpression());
            forVar.setExpression(source);
            if (steps.size() == 1) {
                steps.remove(0);
                setSubstituteExpression(f);
            }
            typeExpression(f, true);
            exprChanged();
            return true;
        }
        return false;
    }

    /** True when e reads a variable not bound inside of it. */
    private static boolean readsOuterVariable(final Expression e) throws XQueryException {
        final boolean[] outer = { false };
        e.accept(new AllExpressionVisitor() {
            public void visit(VarName v) {
                Expression p = v.getVariableDeclaration();
                while (p != null && p != e)
                    p = p.getParent();
                outer[0] |= p == null;
            }
        });
        return outer[0];
    }

    /** Binds e to a let added to the clauses of flwor, and returns its variable. */
    private Expression bindLet(FLWORExpr flwor, Expression e) throws XQueryException {
        e.setParent(null);
        VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), e);
        flwor.getVariables().add(let);
        typeExpression(flwor);
        exprChanged();
        return let.createVarName();
    }

    private static boolean hasQuantifiedExpr(Expression e) throws XQueryException {
        final boolean[] found = { false };
        e.accept(new AllExpressionVisitor() {
            public void visit(QuantifiedExpr q) {
                found[0] = true;
            }
        });
        return found[0];
    }

    private static boolean hasFunctionCall(Expression e) throws XQueryException {
        final boolean[] found = { false };
        e.accept(new AllExpressionVisitor() {
            public void visit(FunctionCall fc) {
                found[0] = true;
            }
        });
        return found[0];
    }

    private static boolean hasFLWORStep(PathExpr expr) {
        for (int i = 1; i < expr.getSteps().size(); i++)
            if (expr.getSteps().get(i).getExpressionKind() == Expression.FLWOR_EXPR)
                return true;
        return false;
    }

    /** The calls the algebra generator makes a source of. */
    private static boolean isSourceCall(FunctionCall fc) {
        return ExprUtil.isFnDoc(fc) || ExprUtil.isFnCollection(fc) || ExprUtil.isEJFNodeType(fc) || ExprUtil.isElleFenHttp(fc);
    }

    /** Let variables bound for operands of the key expression, put around it when its visit ends. */
    private final Map<Expression, ExpressionList> hoisted = new IdentityHashMap<>();

    {
        setPrePostFunction(new Functor() {
            public void fPre(Expression e) {
            }

            public void fPost(Expression e) throws XQueryException {
                ExpressionList lets = hoisted.remove(e);
                if (lets != null && !isSubstitutionRegistered())
                    bindConstructor(e, lets);
            }
        });
    }

    /**
     * Replaces e, the operand of a function call, operator or if condition (evaluated as a whole by
     * the algebra) or an item of a sequence "(A, e)" that is such an operand, by a let variable bound
     * around that expression: the algebra reads a source only in a variable binding.
     */
    private boolean hoist(Expression e) throws XQueryException {
        Expression operand = e;
        while (operand.getParent() != null && operand.getParent().getExpressionKind() == Expression.EXPR)
            operand = operand.getParent();
        Expression parent = operand.getParent();
        if (parent == null)
            return false;
        switch (parent.getExpressionKind()) {
        case Expression.IF_EXPR:
            if (((IfExpr) parent).getIfExpression() != operand)
                return false;
        case Expression.ADDITIVE_EXPR: case Expression.AND_EXPR: case Expression.CAST_EXPR: case Expression.CASTABLE_EXPR: case Expression.COMPARISON_EXPR: case Expression.FUNCTION_CALL: case Expression.INSTANCEOF_EXPR: case Expression.INTERSECT_EXCEPT_EXPR: case Expression.MULTIPLICATIVE_EXPR: case Expression.OR_EXPR: case Expression.RANGE_EXPR: case Expression.TREAT_EXPR: case Expression.UNARY_EXPR: case Expression.UNION_EXPR:
            setSubstituteExpression(bindOperand(e, hoisted.computeIfAbsent(parent, k -> new DefaultExpressionList())));
            exprChanged();
            return true;
        default:
            return false;
        }
    }

    /**
     * The condition becomes the last binding: "some $v in E, $s in fn:boolean(C) satisfies $s";
     * as the operand of an expression, the quantified expression is bound by a let.
     */
    public void visit(QuantifiedExpr expr) throws XQueryException {
        super.visit(expr);
        if (isSubstitutionRegistered())
            return;
        if (expr.getSatisfiesExpression().getExpressionKind() != Expression.VAR_NAME) {
            Expression condition = expr.getSatisfiesExpression();
            condition.setParent(null);
            VarDecl s = new VarDecl(VarDecl.QUANTIFIED, createUniqueName(vng), ExprUtil.createFunctionCall(50086, condition));
            expr.getVariables().add(s);
            expr.setSatisfiesExpression(s.createVarName());
            typeExpression(expr);
            exprChanged();
        }
        hoist(expr);
    }

    /**
     * typeswitch (E) case $v as T return R ... default $d return D becomes "let $t := E return if ($t
     * instance of T) then R' else ... else D'", where R' reads $v bound by "let $v := $t treat as T" and D' $d by "let $d := $t".
     */
    public void visit(TypeswitchExpr expr) throws XQueryException {
        super.visit(expr);
        if (isSubstitutionRegistered())
            return;
        Expression operand = expr.getTypeswitchExpression();
        operand.setParent(null);
        VarDecl t = new VarDecl(VarDecl.LET, createUniqueName(vng), operand);
        Expression result = caseBranch(expr.getDefaultVarName(), t.createVarName(), expr.getDefaultReturnExpression());
        for (int i = expr.getCaseClauses().size() - 1; i >= 0; i--) {
            CaseClause c = (CaseClause) expr.getCaseClauses().get(i);
            SequenceType type = c.getSequenceType();
            type.setParent(null);
            Expression then = caseBranch(c.getVarName(), new TreatExpr(t.createVarName(), (SequenceType) type.cloneExpression()), c.getReturnExpression());
            result = new IfExpr(new InstanceofExpr(t.createVarName(), type), then, result);
        }
        FLWORExpr flwor = new FLWORExpr(DefaultExpressionList.create(t), result);
        typeExpression(flwor);
        setSubstituteExpression(flwor);
        exprChanged();
    }

    /** ret, with the case variable v (if any, its name unique) bound by a let to value. */
    private Expression caseBranch(VarName v, Expression value, Expression ret) throws XQueryException {
        ret.setParent(null);
        if (v == null)
            return ret;
        VarDecl let = new VarDecl(VarDecl.LET, new QName(v.getName().getLocalPart()), value);
        new SubstituteVarNameVisitor().substituteVarName(ret, v.getName(), let);
        return new FLWORExpr(DefaultExpressionList.create(let), ret);
    }

    /** Inlines user defined function calls when inlining is on. */
    protected void subVisit(FunctionCall fc) throws XQueryException {
        super.subVisit(fc);
        Expression parent = fc.getParent();
        // A file collection is read only by a variable bound to it: "let $c := collection() return $c".
        if (!isSubstitutionRegistered() && fc.isFileCollection() && parent != null
                && parent.getExpressionKind() != Expression.VAR_DECL && parent.getExpressionKind() != Expression.PATH_EXPR) {
            ExpressionList lets = new DefaultExpressionList();
            Expression v = bindOperand(fc, lets);
            bindConstructor(v, lets);
            return;
        }
        // A body moved into a scope with own namespace declarations could read its names in them.
        if (isSubstitutionRegistered() || !inlining || fc.isBuiltInFunction() || namespaceContext.hasDeclaredNamespaces()) {
            // A user function call left as it is is an operator of the algebra of its own, not an operand.
            if (!isSubstitutionRegistered() && !fc.isBuiltInFunction() && !fc.isSQLAdaptorExtension() && !bindArguments(fc))
                hoist(fc);
            // fn:put reads its node and URI from variables or literals only, like an updating user call
            else if (!isSubstitutionRegistered() && ExprUtil.isFnPut(fc))
                bindArguments(fc);
            return;
        }
        Expression inlined = normalizeInlining.inline(fc);
        if (inlined != fc) {
            setSubstituteExpression(inlined);
            exprChanged();
        } else if (!fc.isSQLAdaptorExtension() && !bindArguments(fc))
            hoist(fc);
    }

    /** The arguments of an updating call that are no variables or literals are bound to let variables: its operator reads only those. */
    private boolean bindArguments(FunctionCall fc) throws XQueryException {
        ExpressionList lets = new DefaultExpressionList();
        for (int i = 0; fc.isUpdating() && i < fc.nrOfArguments(); i++)
            if (!ExprUtil.isLiteralOrSequenceOfLiterals(fc.getArguments().get(i)))
                fc.getArguments().set(i, bindOperand(fc.getArguments().get(i), lets));
        bindConstructor(fc, lets);
        return !lets.isEmpty();
    }

    /** Registers the FLWOR form of input[p1][p2]... as substitute. */
    private void replaceByFLWOR(ExpressionList predicates, Expression input, boolean forward) throws XQueryException {
        Expression result = input;
        for (int i = 0; i < predicates.size(); i++) {
            result = predicateFLWOR(result, predicates.get(i), forward);
            // Every predicate of a reverse axis step counts positions in reverse order.
        }
        setSubstituteExpression(result);
        exprChanged();
    }

    /**
     * for $v at $pos in input [let $val := P'] where truth(P') return $v
     */
    private FLWORExpr predicateFLWOR(Expression input, Expression predicate, boolean forward) throws XQueryException {
        final int truth = predicateTruthValueType(predicate.getXQTypeOrNone());
        predicate.setParent(null);
        input.setParent(null);
        VarDecl forVar = new VarDecl(VarDecl.FOR, createUniqueName(vng), input);
        ExpressionList variables = DefaultExpressionList.create(forVar);
        FLWORExpr flwor = new FLWORExpr(variables, forVar.createVarName());

        Expression where = substituteContextItemVisitor.substituteContextItem(absolutePathsFromRoot(predicate), forVar, forward);
        switch (truth) {
        case PREDICATE_TRUTH_NUMERIC:
            where = new ComparisonExpr(position(forVar, forward), ComparisonExpr.EQUAL, where);
            break;
        case PREDICATE_TRUTH_DYNAMIC: {
            // the position is bound before the value: a let right after the for may be taken for it
            Expression position = position(forVar, forward);
            VarDecl value = new VarDecl(VarDecl.LET, createUniqueName(vng), where);
            variables.add(value);
            where = predicateTruthIf(value, position, 0);
            break;
        }
        default:
            break;
        }
        flwor.setWhereClause(where);
        typeExpression(flwor);
        return flwor;
    }

    /**
     * The position of the for variable's item: its positional variable, or in reverse order the
     * position computed from it by the context item substitution.
     */
    private Expression position(VarDecl forVar, boolean forward) throws XQueryException {
        if (!forward)
            return substituteContextItemVisitor.substituteContextItem(ExprUtil.createFunctionCallFnPosition(), forVar, false);
        if (forVar.getPositionalVar() == null)
            forVar.setPositionalVar(new VarDecl(VarDecl.POSITIONAL, createUniqueName(vng), null, null));
        return forVar.getPositionalVar().createVarName();
    }

    /**
     * if ($val instance of ellefen-xs:T) then $pos = ellefen-xs:T($val) else ... else fn:boolean($val)
     */
    private Expression predicateTruthIf(VarDecl value, Expression position, int pos) throws XQueryException {
        if (pos == predicateTruthAtomicTypes.length)
            return ExprUtil.createFunctionCall(50086, value.createVarName());
        String type = predicateTruthAtomicTypes[pos];
        InstanceofExpr test = new InstanceofExpr(value.createVarName(),
            new SequenceType(SequenceType.ONE, new AtomicType(new QName("ellefen-xs", type, XS_NAMESPACE))));
        StaticContext staticContext = moduleStaticContext.getStaticContext();
        FunctionCall cast = FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("ellefen-xs", type, XS_NAMESPACE), 1),
                                                            DefaultExpressionList.create(value.createVarName()));
        cast.getName().setPrefix("ellefen-xs");
        Expression compare = new ComparisonExpr(pos == 0 ? position : position.cloneExpression(), ComparisonExpr.EQUAL, cast);
        return new IfExpr(test, compare, predicateTruthIf(value, position, pos + 1));
    }

    /**
     * Gives the absolute paths that read the context item of a predicate an explicit fn:root()
     * first step, so that the context item substitution (which makes them relative) keeps them
     * starting at the root of the context node.
     */
    private static Expression absolutePathsFromRoot(Expression predicate) throws XQueryException {
        return new SubstituteVisitor() {
            public void visit(PathExpr pe) throws XQueryException {
                if (pe.isAbsolute() && pe.getSteps().get(0).getExpressionKind() != Expression.TREAT_EXPR) {
                    FunctionCall root = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_ROOT, new DefaultExpressionList());
                    root.getName().setPrefix("ellefen-fn");
                    pe.getSteps().add(0, root);
                    pe.setAbsolute(false);
                }
                pe.getSteps().get(0).accept(this);
                if (isSubstitutionRegistered()) {
                    pe.getSteps().set(0, getSubstituteExpression());
                    resetSubstitution();
                }
            }

            public void visit(FilterExpr fe) throws XQueryException {
                fe.getExpression().accept(this);
                if (isSubstitutionRegistered()) {
                    fe.setExpression(getSubstituteExpression());
                    resetSubstitution();
                }
            }

            public void visit(AxisStep as) {
            }
        }.substitute(predicate);
    }
}
