/*
 * Walks an XQuery expression tree depth first and uses Java assert statements to check that each
 * child's getParent() returns the node that holds it. The static checkExpression entry points
 * build a visitor and call accept on each root. Each visit method then calls accept(this) on its
 * children, which dispatches back to the matching visit overload, so the walk reaches every node
 * the overloads choose to descend into. Items held in an ExpressionList are checked against the
 * list's owning expression rather than the list itself. When assertions are disabled the walk
 * still runs but checks nothing, and an optional flag additionally requires every function call to
 * carry resolved declarations.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Holds no state besides the immutable checkFunctionCall flag, so one instance can walk any number
 * of trees; the static helpers still create a fresh one per call.
 */
public class CheckParentsVisitor implements ExpressionVisitor {

    /**
     * Walks each root in array order with a single shared visitor; the first broken link aborts
     * the loop, so later roots are not visited.
     */
    public static boolean checkExpression (Expression[]expressions) throws XQueryException {
        CheckParentsVisitor cpv = new CheckParentsVisitor ();
        // An empty array visits nothing and returns true, while a null array throws
        // NullPointerException when its length is read.
        for (int i=0;i<expressions.length;i++) {
            expressions[i].accept (cpv);
        }
        // The result is always true; a failed check surfaces as an AssertionError (only with -ea)
        // or as an XQueryException from accept. Because the method returns boolean, the call can
        // sit inside an assert statement, and then the whole walk is skipped when assertions are
        // off.
        return true;
    }

    /**
     * Single-root form with checkFunctionCall left false, so unresolved function calls are
     * accepted.
     */
    public static boolean checkExpression (Expression expression) throws XQueryException {
        CheckParentsVisitor cpv = new CheckParentsVisitor ();
        expression.accept (cpv);
        return true;
    }

    /**
     * Same as the single-root form, but passing true makes visit(FunctionCall) also require
     * resolved declarations on every call it reaches.
     */
    public static boolean checkExpression (Expression expression, boolean checkFunctionCall) throws XQueryException {
        CheckParentsVisitor cpv = new CheckParentsVisitor (checkFunctionCall);
        expression.accept (cpv);
        return true;
    }

    /**
     * Read only by visit(FunctionCall); when false, that method's declaration check always passes.
     */
    protected final boolean checkFunctionCall;

    /**
     * Creates an instance of CheckParentsVisitor
     */
    public CheckParentsVisitor () {
        // Defaults to not checking function-call resolution, so trees can be checked before names
        // are bound to declarations.
        this (false);
    }

    /**
     * Pass true only for trees whose function calls have already been resolved, otherwise the
     * declaration assertion fails on the first call.
     */
    public CheckParentsVisitor (boolean checkFunctionCall) {
        this.checkFunctionCall = checkFunctionCall;
    }

    /**
     * Visits the specified AdditiveExpr expression.
     *
     * @param e the AdditiveExpr expression to visit
     *
     * @throws XQueryException if the visitor encounters a problem visiting the expression
     */
    public void visit (AdditiveExpr e) throws XQueryException {
        // Each child is visited before its own parent link is asserted, so a broken link deeper in
        // the subtree is reported before one at this level.
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (AndExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    /**
     * Visits the specified AnyItemType type.
     *
     * @param aqname the AnyItemType type to visit
     *
     * @throws XQueryException if the visitor encounters a problem visiting the expression
     */
    public void visit (AnyItemType aqname) throws XQueryException
    {
        //nothing
    }

    /**
     * Visits the specified AnyKindTest test.
     *
     * @param akt the AnyKindTest test to visit
     *
     * @throws XQueryException if the visitor encounters a problem visiting the expression
     */
    public void visit (AnyKindTest akt) throws XQueryException
    {
    }

    public void visit (AtomicType at) throws XQueryException {
        // The type's name is a child node and must point back to this AtomicType, not to an
        // enclosing SingleType.
        at.getName ().accept (this);
        assert at.getName ().getParent () == at;
    }

    public void visit (Attribute at) throws XQueryException {
        at.getName ().accept (this);
        assert at.getName ().getParent () == at;
        at.getValue ().accept (this);
        assert at.getValue ().getParent () == at;
    }

    public void visit(AttrCharContent content) throws XQueryException {
        // nothing
    }

    public void visit (AttributeTest at) throws XQueryException {
        // Both the attribute name and the type name are optional, and each is walked and checked
        // only when present, so a bare test with neither is accepted with no checks.
        if (at.hasAttributeName ()) {
            at.getAttributeName ().accept (this);
            assert at.getAttributeName ().getParent () == at;
        }

        if (at.hasTypeName ()) {
            at.getTypeName ().accept (this);
            assert at.getTypeName ().getParent () == at;
        }
    }

    public void visit (AttributeValue av) throws XQueryException {
        // Only the walk descends into the content; no parent link is asserted at this level.
        if (av.hasContent ()) {
            av.getContent ().accept (this);
        }
    }

    public void visit (AxisStep as) throws XQueryException {
        // The node test is required and checked, while the predicates are only descended into,
        // with no parent assertion on them here.
        as.getNodeTest ().accept (this);
        assert as.getNodeTest ().getParent () == as;

        if (as.hasPredicates ()) {
            as.getPredicates ().accept (this);
        }
        
    }

    public void visit (BaseURIDecl bd) throws XQueryException {
        bd.getURI ().accept (this);
        assert bd.getURI ().getParent () == bd;
    }

    public void visit(BoundarySpaceDecl bsd) throws XQueryException {
        // nothing
    }

    public void visit (CaseClause cc) throws XQueryException {
        // The case variable is optional, but the sequence type and return expression are always
        // read, so a clause missing either would fail with an exception rather than be skipped.
        if (cc.hasVarName ()) {
            cc.getVarName ().accept (this);
            assert cc.getVarName ().getParent () == cc;
        }

        cc.getSequenceType ().accept (this);
        assert cc.getSequenceType ().getParent () == cc;

        cc.getReturnExpression ().accept (this);
        assert cc.getReturnExpression ().getParent () == cc;
    }

    public void visit (CastableExpr e) throws XQueryException {
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;

        // The target single type is also a child node and must name this cast expression as its
        // parent.
        e.getSingleType ().accept (this);
        assert e.getSingleType ().getParent () == e;
    }

    public void visit (CastExpr e) throws XQueryException {
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;

        e.getSingleType ().accept (this);
        assert e.getSingleType ().getParent () == e;
    }

    public void visit (ComparisonExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (CommentTest ct) throws XQueryException {
        // nothing
    }

    public void visit (CompAttrConstructor cac) throws XQueryException {
        // The computed name is required; the content expression is optional, so an empty
        // constructor checks only its name.
        cac.getName ().accept (this);
        assert cac.getName ().getParent () == cac;
        if (cac.hasExpression ()) {
            cac.getExpression ().accept (this);
            assert cac.getExpression ().getParent () == cac;
        }
    }

    public void visit(CompNCName qname) throws XQueryException {
        // nothing
    }

    public void visit(ConstructionDecl cd) throws XQueryException {
        // nothing
    }

    public void visit (CompDocConstructor cdc) throws XQueryException {
        // The document constructor's content expression is mandatory and is the only child
        // checked.
        cdc.getExpression ().accept (this);
        assert cdc.getExpression ().getParent () == cdc;
    }

    public void visit (CompElemConstructor cec) throws XQueryException {
        cec.getName ().accept (this);
        assert cec.getName ().getParent () == cec;
        if (cec.hasExpression ()) {
            cec.getExpression ().accept (this);
            assert cec.getExpression ().getParent () == cec;
        }
    }

    public void visit (CompTextConstructor ctc) throws XQueryException {
        ctc.getExpression ().accept (this);
        assert ctc.getExpression ().getParent () == ctc;
    }

    public void visit(CompCommentConstructor cc) throws XQueryException {
        cc.getExpression ().accept (this);
        assert cc.getExpression ().getParent () == cc;
    }
    
    public void visit (CompPIConstructor ctc) throws XQueryException {
        // Only the optional characters child is walked and checked here.
        if (ctc.hasCharacters ()) {
            ctc.getCharacters ().accept (this);
            assert ctc.getCharacters ().getParent () == ctc;
        }
    }

    public void visit(ContextItemExpr cie) throws XQueryException {
        // nothing
    }

    public void visit(CopyNamespacesDecl cnd) throws XQueryException {
        // nothing
    }

    public void visit (DefaultCollationDecl dcd) throws XQueryException {
        dcd.getCollation ().accept (this);
        assert dcd.getCollation ().getParent () == dcd;
    }

    public void visit (DefaultNamespaceDecl dnd) throws XQueryException {
        dnd.getURI ().accept (this);
        assert dnd.getURI ().getParent () == dnd;
    }

    public void visit (DocumentTest dt) throws XQueryException {
        // The element test inside a document test is optional; a bare document test checks
        // nothing.
        if (dt.hasElementTest ()) {
            dt.getElementTest ().accept (this);
            assert dt.getElementTest ().getParent () == dt;
        }
    }

    public void visit(DirCommentConstructor dcc) throws XQueryException {
        // nothing
    }

    public void visit(DirPIConstructor dpic) throws XQueryException {
        // nothing
    }

    public void visit(ElementCharContent content) throws XQueryException {
        // nothing
    }

    public void visit (DirElemConstructor dec) throws XQueryException {
        // The name is required and checked; attributes and content are optional and are only
        // descended into, without a parent assertion here.
        dec.getName ().accept (this);
        assert dec.getName ().getParent () == dec;
        if (dec.hasAttributes ()) {
            dec.getAttributes ().accept (this);
        }
        if (dec.hasContent ()) {
            dec.getContent ().accept (this);
        }
    }

    public void visit(EmptyOrderDecl eod) throws XQueryException {
        // nothing
    }

    public void visit (ElementTest et) throws XQueryException {
        if (et.hasElementName ()) {
            et.getElementName ().accept (this);
            assert et.getElementName ().getParent () == et;
        }

        if (et.hasTypeName ()) {
            et.getTypeName ().accept (this);
            assert et.getTypeName ().getParent () == et;
        }
    }

    public void visit (Expr e) throws XQueryException {
        // Expr adds no check of its own and delegates to its sequence, whose items
        // visit(ExpressionList) checks against their owner.
        e.getSequence ().accept (this);
    }

    public void visit (ExpressionList el) throws XQueryException {
        // The size is read once, so the loop bound assumes the list is not changed while it is
        // being walked.
        int size = el.size ();
        for (int i = 0; i < size; i++) {
            final Expression expression = el.get(i);
            // Items in a list report the list's owning expression as their parent, not the list,
            // which is why the lists above are walked without a parent assertion of their own. The
            // check runs before the item is visited, unlike the visit-then-check order used
            // elsewhere.
            assert expression.getParent () == el.getOwningExpression();
            el.get(i).accept (this);
        }
    }

    public void visit (FilterExpr e) throws XQueryException {
        // The filtered base expression is required; its predicates are optional and handled
        // through the list walk.
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;
        if (e.hasPredicates ()) {
            e.getPredicates ().accept (this);
        }
    }

    public void visit (FLWORExpr e) throws XQueryException {
        // Variable bindings are walked as a list; where and order by are optional, and the return
        // expression is required and always checked last.
        e.getVariables ().accept (this);
        if (e.hasWhereClause ()) {
            e.getWhereClause ().accept (this);
            assert e.getWhereClause ().getParent () == e;
        }
        if (e.hasOrderByClause ()) {
            e.getOrderByClause ().accept (this);
            assert e.getOrderByClause ().getParent () == e;
        }
        e.getReturnExpression ().accept (this);
        assert e.getReturnExpression ().getParent () == e;
    }

    public void visit (FunctionCall fc) throws XQueryException {
        // Reads as an implication: with the flag false the assertion always passes, and with it
        // true the call must hold a non-null, non-empty array of declarations. For example, an
        // array of length 0 fails, while one of length 1 or more passes.
        assert (!checkFunctionCall) || (fc.getFunctionDeclarations () != null && fc.getFunctionDeclarations ().length > 0);
        fc.getName ().accept (this);
        assert fc.getName ().getParent () == fc;

        // Argument lists are optional, so a zero-argument call checks only its name.
        if (fc.hasArguments()) {
            fc.getArguments ().accept (this);
        }
    }

    public void visit (FunctionDecl fd) throws XQueryException {
        // The name, optional parameter list and optional result type are walked in that order
        // before the body.
        fd.getName ().accept (this);
        assert fd.getName ().getParent () == fd;

        if (fd.hasParameters()) {
            fd.getParameters ().accept (this);
        }

        if (fd.hasResultType()) {
            fd.getResultType ().accept (this);
            assert fd.getResultType ().getParent () == fd;
        }

        // External functions have no body to walk, so only non-external declarations read and
        // check getBody().
        if (!fd.isExternal()) {
            fd.getBody ().accept (this);
            assert fd.getBody ().getParent () == fd;
        }
    }

    public void visit (IfExpr e) throws XQueryException {
        // All three branches are required children; an else-less form is not accepted by this
        // walk.
        e.getIfExpression ().accept (this);
        assert e.getIfExpression ().getParent () == e;
        e.getThenExpression ().accept (this);
        assert e.getThenExpression ().getParent () == e;
        e.getElseExpression ().accept (this);
        assert e.getElseExpression ().getParent () == e;
    }

    public void visit (InstanceofExpr e) throws XQueryException {
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;
        e.getSequenceType ().accept (this);
        assert e.getSequenceType ().getParent () == e;
    }

    public void visit (IntersectExceptExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (LibraryModule lm) throws XQueryException {
        // The version declaration and prolog are optional, while the module declaration is always
        // read and checked.
        if (lm.hasVersionDecl ()) {
            lm.getVersionDecl ().accept (this);
            assert lm.getVersionDecl ().getParent () == lm;
        }
        lm.getModuleDecl ().accept (this);
        assert lm.getModuleDecl ().getParent () == lm;
        if (lm.hasProlog ()) {
            lm.getProlog ().accept (this);
            assert lm.getProlog ().getParent () == lm;
        }
    }

    public void visit (MainModule mm) throws XQueryException {
        // The query body is required and is checked after the optional version declaration and
        // prolog.
        if (mm.hasVersionDecl ()) {
            mm.getVersionDecl ().accept (this);
            assert mm.getVersionDecl ().getParent () == mm;
        }
        if (mm.hasProlog ()) {
            mm.getProlog ().accept (this);
            assert mm.getProlog ().getParent () == mm;
        }
        mm.getQueryBody ().accept (this);
        assert mm.getQueryBody ().getParent () == mm;
    }

    public void visit (ModuleDecl md) throws XQueryException {
        md.getURI ().accept (this);
        assert md.getURI ().getParent () == md;
    }

    public void visit (ModuleImport mi) throws XQueryException {
        // The target namespace is required and checked; the location hints are optional and walked
        // as a list.
        mi.getTargetNamespace ().accept (this);
        assert mi.getTargetNamespace ().getParent () == mi;
        if (mi.hasLocations ()) {
            mi.getLocations ().accept (this);
        }
    }

    public void visit (MultiplicativeExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (NamespaceDecl nd) throws XQueryException {
        nd.getURI ().accept (this);
        assert nd.getURI ().getParent () == nd;
    }

    public void visit (NameTest nt) throws XQueryException {
        // A name test's only child is its name, and that name must point back to the test.
        nt.getName ().accept (this);
        assert nt.getName ().getParent () == nt;
    }

    public void visit(OptionDecl od) throws XQueryException {
        od.getName().accept (this);
        assert od.getName().getParent () == od;
    }

    public void visit (OrderByClause obc) throws XQueryException {
        // Order specs are walked as a list, so each spec is checked against the owner the list
        // reports.
        obc.getOrderSpecList ().accept (this);
    }

    public void visit (OrderingModeDecl omd) throws XQueryException {
        // nothing
    }

    public void visit (OrderSpec os) throws XQueryException {
        // The ordered expression is required and the collation is optional; both must point back
        // to this spec.
        os.getExpression ().accept (this);
        assert os.getExpression ().getParent () == os;
        if (os.hasCollation ()) {
            os.getCollation ().accept (this);
            assert os.getCollation ().getParent () == os;
        }
    }

    public void visit (OrExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (Param p) throws XQueryException {
        // The parameter name is required and the declared type is optional.
        p.getName ().accept (this);
        assert p.getName ().getParent () == p;

        if (p.hasTypeDeclaration ()) {
            p.getTypeDeclaration ().accept (this);
            assert p.getTypeDeclaration ().getParent () == p;
        }
    }

    public void visit (PathExpr e) throws XQueryException {
        // Steps are held in a list, so each step is checked against the path through
        // visit(ExpressionList).
        e.getSteps ().accept (this);
    }

    public void visit (Pragma pragma) throws XQueryException {
        pragma.getName ().accept (this);
        assert pragma.getName ().getParent () == pragma;
    }

    public void visit(PITest pit) throws XQueryException {
        // nothing
    }

    public void visit(Literal l) throws XQueryException {
        // nothing
    }

    public void visit (Prolog p) throws XQueryException {
        // An empty prolog declares nothing and is accepted without checks.
        if (p.hasDeclarations ()) {
            p.getDeclarations ().accept (this);
        }
    }

    /**
     * Names are leaves in this walk and have no children to check.
     */
    public void visit (QName c) throws XQueryException {
        // Nothing to check
    }

    public void visit (QuantifiedExpr e) throws XQueryException {
        // Bindings are walked as a list; the satisfies expression is required and must point back
        // to this expression.
        e.getVariables ().accept (this);
        e.getSatisfiesExpression ().accept (this);
        assert e.getSatisfiesExpression ().getParent () == e;
    }

    public void visit(RenameExpr e) throws XQueryException {
        // The target is walked and checked before the expression that computes the new name.
        e.getTargetExpression ().accept (this);
        assert e.getTargetExpression ().getParent () == e;
        e.getNewNameExpression ().accept (this);
        assert e.getNewNameExpression ().getParent () == e;
    }

    public void visit (RangeExpr re) throws XQueryException {
        re.getLeftHandSide ().accept (this);
        assert re.getLeftHandSide ().getParent () == re;
        re.getRightHandSide ().accept (this);
        assert re.getRightHandSide ().getParent () == re;
    }

    public void visit(ReplaceExpr e) throws XQueryException {
        // The target is walked and checked before the replacement value expression.
        e.getTargetExpression ().accept (this);
        assert e.getTargetExpression ().getParent () == e;
        e.getNewValueExpression ().accept (this);
        assert e.getNewValueExpression ().getParent () == e;
    }

    public void visit(RevalidationDecl rd) throws XQueryException {
        // nothing
    }

    public void visit (SchemaAttributeTest sat) throws XQueryException {
        // The attribute name is required here, unlike in the plain attribute test where it is
        // optional.
        sat.getAttributeName ().accept (this);
        assert sat.getAttributeName ().getParent () == sat;
    }

    public void visit (SchemaElementTest set) throws XQueryException {
        set.getElementName ().accept (this);
        assert set.getElementName ().getParent () == set;
    }

    public void visit (SchemaImport si) throws XQueryException {
        si.getTargetNamespace ().accept (this);
        assert si.getTargetNamespace ().getParent () == si;
        if (si.hasLocations ()) {
            si.getLocations ().accept (this);
        }
    }

    public void visit (SequenceType st) throws XQueryException {
        // The occurrence indicator decides whether an item type exists: ZERO carries none, so
        // nothing is visited, while the other four indicators all require one.
        switch (st.getOccurrenceIndicator ()) {
        case SequenceType.ZERO:
            break;
        case SequenceType.ZERO_OR_ONE:
        case SequenceType.ZERO_OR_MORE:
        case SequenceType.ONE_OR_MORE:
        case SequenceType.ONE:
            st.getItemType ().accept (this);
            assert st.getItemType ().getParent () == st;
            break;
        // An unrecognised indicator fails only when assertions are enabled; otherwise the switch
        // falls through and the type is accepted without checks.
        default:
            assert false;
        }
    }

    public void visit (SingleType st) throws XQueryException {
        // The single type wraps exactly one atomic type, which must name this node as its parent.
        st.getAtomicType ().accept (this);
        assert st.getAtomicType ().getParent () == st;
    }

    public void visit(TransformExpr e) throws XQueryException {
        // Copy bindings are walked as a list, then the required modify and return expressions are
        // checked in that order.
        e.getVariables ().accept (this);

        e.getModifyExpression ().accept (this);
        assert e.getModifyExpression ().getParent () == e;

        e.getReturnExpression ().accept (this);
        assert e.getReturnExpression ().getParent () == e;
    }

    public void visit(TextTest tt) throws XQueryException {
        // nothing
    }

    public void visit (TreatExpr e) throws XQueryException {
        // The operand and the target sequence type are both required children.
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;
        e.getSequenceType ().accept (this);
        assert e.getSequenceType ().getParent () == e;
    }

    public void visit (TypeswitchExpr e) throws XQueryException {
        // The operand is checked first, then the case clauses as a list, then the optional default
        // variable, and finally the required default return expression.
        e.getTypeswitchExpression ().accept (this);
        assert e.getTypeswitchExpression ().getParent () == e;
        e.getCaseClauses ().accept (this);
        if (e.hasDefaultVarName ()) {
            e.getDefaultVarName ().accept (this);
            assert e.getDefaultVarName ().getParent () == e;
        }
        e.getDefaultReturnExpression ().accept (this);
        assert e.getDefaultReturnExpression ().getParent () == e;
    }

    public void visit (UnaryExpr ue) throws XQueryException {
        // The single operand must point back to this unary expression.
        ue.getExpression ().accept (this);
        assert ue.getExpression ().getParent () == ue;
    }

    public void visit (UnionExpr e) throws XQueryException {
        e.getLeftHandSide ().accept (this);
        assert e.getLeftHandSide ().getParent () == e;
        e.getRightHandSide ().accept (this);
        assert e.getRightHandSide ().getParent () == e;
    }

    public void visit (ValidateExpr e) throws XQueryException {
        // The validated expression is the only child checked.
        e.getExpression ().accept (this);
        assert e.getExpression ().getParent () == e;
    }

    public void visit (VarDecl vd) throws XQueryException {
        // The variable name is always checked first, whatever the declaration type.
        vd.getName ().accept (this);
        assert vd.getName ().getParent () == vd;

        // Which children exist depends on the declaration type, so each case reads only the
        // getters valid for that type.
        switch (vd.getType ()) {
        // The branch for type value 88 walks an optional type declaration and then a required
        // expression.
        case 88:
            if (vd.hasTypeDeclaration ()) {
                vd.getTypeDeclaration ().accept (this);
                assert vd.getTypeDeclaration ().getParent () == vd;
            }

            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        case VarDecl.PROLOG:
            if (vd.hasTypeDeclaration ()) {
                vd.getTypeDeclaration ().accept (this);
                assert vd.getTypeDeclaration ().getParent () == vd;
            }
            // An external prolog variable has no initialising expression, so only non-external
            // ones read and check it.
            if (!vd.isExternal ()) {
                vd.getExpression ().accept (this);
                assert vd.getExpression ().getParent () == vd;
            }
            break;

        case VarDecl.FOR:
            // A for binding may carry a positional variable, which is checked before the type and
            // the bound expression.
            if (vd.hasPositionalVar ()) {
                vd.getPositionalVar ().accept (this);
                assert vd.getPositionalVar ().getParent () == vd;
            }

            if (vd.hasTypeDeclaration ()) {
                vd.getTypeDeclaration ().accept (this);
                assert vd.getTypeDeclaration ().getParent () == vd;
            }

            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        case VarDecl.LET:
            if (vd.hasTypeDeclaration ()) {
                vd.getTypeDeclaration ().accept (this);
                assert vd.getTypeDeclaration ().getParent () == vd;
            }

            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        case VarDecl.QUANTIFIED:
            if (vd.hasTypeDeclaration ()) {
                vd.getTypeDeclaration ().accept (this);
                assert vd.getTypeDeclaration ().getParent () == vd;
            }

            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        case VarDecl.TYPESWITCH:
            // A typeswitch variable has no type declaration here; only its expression is checked.
            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        case VarDecl.POSITIONAL:
        // These declaration types have no children beyond the name already checked above.
        case VarDecl.WINDOW_CONDITION:
            // nothing
            break;

        case VarDecl.TRANSFORM:
            vd.getExpression ().accept (this);
            assert vd.getExpression ().getParent () == vd;
            break;

        default:
            // An unknown declaration type fails only when assertions are enabled; otherwise it is
            // accepted after the name check.
            assert false;
        }
    }

    public void visit (VarName n) throws XQueryException {
       // The null checks run first so that, with assertions on, a missing name or declaration
       // fails as an AssertionError before the key comparison can throw NullPointerException.
       assert (n.getName () != null);
       assert (n.getVariableDeclaration () != null);
       assert (n.getVariableDeclaration ().getName () != null);
       // A variable reference must carry the same name as the declaration it is bound to, compared
       // by value key. A reference whose key differs from its declaration's name fails here even
       // if every parent link is correct.
       assert (n.getName ().getValueKey ().equals (n.getVariableDeclaration ().getName ().getValueKey ()));
       // The name is visited only after the binding checks, so a mis-bound reference is reported
       // before any problem inside its name.
       n.getName ().accept (this);
       assert n.getName ().getParent () == n;
    }

    public void visit (VersionDecl vd) throws XQueryException {
        vd.getVersion ().accept (this);
        assert vd.getVersion ().getParent () == vd;
    }

    public void visit(InsertExpr ie) throws XQueryException {
        // The source expression is checked before the insertion target.
        ie.getSourceExpression ().accept (this);
        assert ie.getSourceExpression ().getParent () == ie;

        ie.getTargetExpression ().accept (this);
        assert ie.getTargetExpression ().getParent () == ie;
    }

    public void visit(DeleteExpr de) throws XQueryException {
        // The deletion target is the only child checked.
        de.getTargetExpression ().accept (this);
        assert de.getTargetExpression ().getParent () == de;
    }

    public void visit (WindowClause wc) throws XQueryException {
        // The window variable name and the bound expression are required; the type declaration is
        // optional.
        wc.getName ().accept (this);
        assert wc.getName ().getParent () == wc;
        if (wc.hasTypeDeclaration ()) {
            wc.getTypeDeclaration ().accept (this);
            assert wc.getTypeDeclaration ().getParent () == wc;
        }
        wc.getExpression ().accept (this);
        assert wc.getExpression ().getParent () == wc;

        // Each of the four start-side variables is optional and checked only when present.
        if (wc.hasStartItem ()) {
            wc.getStartItem ().accept (this);
            assert wc.getStartItem ().getParent () == wc;
        }
        if (wc.hasStartItemPosition ()) {
            wc.getStartItemPosition ().accept (this);
            assert wc.getStartItemPosition ().getParent () == wc;
        }
        if (wc.hasStartPreviousItem ()) {
            wc.getStartPreviousItem ().accept (this);
            assert wc.getStartPreviousItem ().getParent () == wc;
        }
        if (wc.hasStartNextItem ()) {
            wc.getStartNextItem ().accept (this);
            assert wc.getStartNextItem ().getParent () == wc;
        }
        // The start condition is read unconditionally, so every window clause must have one.
        wc.getStartCondition ().accept (this);
        assert wc.getStartCondition ().getParent () == wc;

        // The end-side variables are optional, as is the end condition, so a clause with no end
        // part checks only its start side.
        if (wc.hasEndItem ()) {
            wc.getEndItem ().accept (this);
            assert wc.getEndItem ().getParent () == wc;
        }
        if (wc.hasEndItemPosition ()) {
            wc.getEndItemPosition ().accept (this);
            assert wc.getEndItemPosition ().getParent () == wc;
        }
        if (wc.hasEndPreviousItem ()) {
            wc.getEndPreviousItem ().accept (this);
            assert wc.getEndPreviousItem ().getParent () == wc;
        }
        if (wc.hasEndNextItem ()) {
            wc.getEndNextItem ().accept (this);
            assert wc.getEndNextItem ().getParent () == wc;
        }
        if (wc.hasEndCondition ()) {
            wc.getEndCondition ().accept (this);
            assert wc.getEndCondition ().getParent () == wc;
        }

    }

}
