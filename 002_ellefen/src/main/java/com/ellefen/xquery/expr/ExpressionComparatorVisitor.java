/*
 * Decides whether two expression trees have the same structure by walking the first tree with this
 * visitor while a field holds the matching node of the second tree. isEqual sets that field and
 * starts the walk. Each visit method runs commonEquals on the node kind, and optionally the static
 * type, then compares its own scalar properties. It then descends into its children in lockstep,
 * setting exprToCompare (one child) or listToCompare (a child list) before calling accept on its
 * own child. A single equal flag carries the result; once it turns false, every later visit stops
 * in commonEquals and the recursion unwinds. Options let bound variables match through their
 * declarations rather than their names, and let static types be compared exactly or by subtype.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

/**
 * All comparison state lives in instance fields, so one instance can run only one comparison at a
 * time. isEqual resets every field except listToCompare, which each finished walk leaves null.
 */
class ExpressionComparatorVisitor implements ExpressionVisitor {
    /**
     * Roots of the two trees being compared. Only visit(VarName) reads them, to tell whether a
     * variable is declared inside the compared trees or outside them.
     */
    private Expression e1;
    private Expression e2;

    /**
     * When true, variable declarations are compared without their names, and references to
     * variables declared inside the trees are matched through those declarations instead of by
     * name.
     */
    private boolean ignoreVariableNames;
    /**
     * When true, commonEquals also compares the static types of each pair of nodes it checks.
     */
    private boolean compareXQTypes;
    /**
     * Lets the second node's static type match the first node's type by subtype rather than exact
     * equality. It only has an effect together with compareXQTypes, as the assertion in isEqual
     * requires.
     */
    private boolean isSubtypeAllowed;

    /**
     * Node of the second tree that corresponds to the first-tree node about to be visited. Each
     * visit method reads it first and then overwrites it for its own children.
     */
    private Expression exprToCompare;
    /**
     * Child list of the second tree that corresponds to the next ExpressionList visited.
     * visit(ExpressionList) consumes and clears it, and compareOptionalExpressionList clears it on
     * a presence mismatch.
     */
    private ExpressionList listToCompare;
    /**
     * Running result. It starts true and is only ever set to false, never back to true, so the
     * first mismatch decides the outcome.
     */
    private boolean equal;

    /**
     * Returns true when e2 matches e1 under the given options. e1 must be non-null. e2 may be
     * null; commonEquals in the first visit then reports a mismatch. isSubtypeAllowed may be true
     * only if compareXQTypes is also true.
     */
    public boolean isEqual(Expression e1, Expression e2,
            boolean ignoreVariableNames,
            boolean compareXQTypes,
            boolean isSubtypeAllowed)
        throws XQueryException {
        assert e1 != null;
        this.e1 = e1;
        this.e2 = e2;
        this.ignoreVariableNames = ignoreVariableNames;
        this.compareXQTypes = compareXQTypes;
        this.isSubtypeAllowed = isSubtypeAllowed;
        assert !isSubtypeAllowed || compareXQTypes;
        equal = true;
        exprToCompare = e2;
        // A leftover list here would be taken as the partner of the first list visited, so the
        // previous walk must have consumed it.
        assert this.listToCompare == null;
        // e1 calls back the visit overload for its own class, which starts the recursive lockstep
        // walk.
        e1.accept(this);
        return equal;
    }

    /**
     * Arithmetic nodes match only when their operators are the same, so two nodes with identical
     * operands but different operators differ. Operands are then compared left with left and right
     * with right.
     */
    public void visit(AdditiveExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        // This cast and every similar one below cannot fail, because commonEquals has already
        // required both nodes to report the same expression kind.
        AdditiveExpr ad2 = (AdditiveExpr)exprToCompare;
        if (expr.getOperator() != ad2.getOperator()) {
            equal = false;
            return;
        }
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * Logical and has no operator to check, so only the two operands are compared, in order;
     * swapping the operands of one side gives a mismatch.
     */
    public void visit(AndExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * Nothing beyond the kind and the optional static type distinguishes one such item type from
     * another.
     */
    public void visit(AnyItemType ait) throws XQueryException {
        commonEquals(ait, exprToCompare);
        if (!equal) return;
    }

    /**
     * Kind tests of this sort match on their node kind value alone.
     */
    public void visit(AnyKindTest akt) throws XQueryException {
        commonEquals(akt, exprToCompare);
        if (!equal) return;
        AnyKindTest akt2 = (AnyKindTest)exprToCompare;
        if (akt.getNodeKind() != akt2.getNodeKind()) {
            equal = false;
            return;
        }
    }

    /**
     * Atomic types match when their names match. The names are compared as expressions through
     * their own visit method.
     */
    public void visit(AtomicType atomicType) throws XQueryException {
        commonEquals(atomicType, exprToCompare);
        if (!equal) return;
        AtomicType atomicType2 = (AtomicType)exprToCompare;

        exprToCompare = atomicType2.getName();
        atomicType.getName().accept(this);
    }

    /**
     * Character content of an attribute must agree on its content type and on its exact
     * characters. For example "abc" and "ABC" differ, because compareCharacters uses
     * String.equals.
     */
    public void visit(AttrCharContent content) throws XQueryException {
        commonEquals(content, exprToCompare);
        if (!equal) return;
        AttrCharContent content2 = (AttrCharContent)exprToCompare;
        if (content.getType() != content2.getType()) {
            equal = false;
            return;
        }
        compareCharacters(content);
    }

    /**
     * The name is compared first. The value is compared only if the names matched.
     */
    public void visit(Attribute attribute) throws XQueryException {
        commonEquals(attribute, exprToCompare);
        if (!equal) return;
        Attribute attribute2 = (Attribute)exprToCompare;
        
        exprToCompare = attribute2.getName();
        attribute.getName().accept(this);
        if (!equal) return;
        
        exprToCompare = attribute2.getValue();
        attribute.getValue().accept(this);
    }

    /**
     * Attribute name and type name are both optional. Each pair matches when both are absent, or
     * when both are present and equal; one present and one absent is a mismatch.
     */
    public void visit(AttributeTest at) throws XQueryException {
        commonEquals(at, exprToCompare);
        if (!equal) return;
        AttributeTest at2 = (AttributeTest)exprToCompare;

        exprToCompare = at2.getAttributeName();
        compareOptionalExpression(at.getAttributeName());
        if (!equal) return;
        
        exprToCompare = at2.getTypeName();
        compareOptionalExpression(at.getTypeName());
    }

    /**
     * In the content list of an attribute value, a missing list and an empty list count as the
     * same (see compareOptionalExpressionList).
     */
    public void visit(AttributeValue av) throws XQueryException {
        commonEquals(av, exprToCompare);
        if (!equal) return;
        AttributeValue av2 = (AttributeValue)exprToCompare;

        listToCompare = av2.getContent();
        compareOptionalExpressionList(av.getContent());
    }

    /**
     * Both steps must use the same axis before their node tests are compared.
     */
    public void visit(AxisStep as) throws XQueryException {
        commonEquals(as, exprToCompare);
        if (!equal) return;
        AxisStep as2 = (AxisStep)exprToCompare;
        if (as.getAxis() != as2.getAxis()) {
            equal = false;
            return;
        }
        exprToCompare = as2.getNodeTest();
        as.getNodeTest().accept(this);
        // The node-test visit overwrote exprToCompare with a node inside the test. It is reset to
        // the whole second step so that compareStepExpr can cast it and reach its predicates.
        exprToCompare = as2;
        compareStepExpr(as);
    }

    public void visit(BaseURIDecl bud) throws XQueryException {
        commonEquals(bud, exprToCompare);
        if (!equal) return;
        BaseURIDecl bud2 = (BaseURIDecl)exprToCompare;
        exprToCompare = bud2.getURI();
        bud.getURI().accept(this);
    }

    /**
     * A case clause may omit its variable, but its sequence type and return expression are
     * compared without a null check.
     */
    public void visit(CaseClause caseClause) throws XQueryException {
        commonEquals(caseClause, exprToCompare);
        if (!equal) return;
        CaseClause caseClause2 = (CaseClause)exprToCompare;

        exprToCompare = caseClause2.getVarName();
        compareOptionalExpression(caseClause.getVarName());
        if (!equal) return;

        exprToCompare = caseClause2.getSequenceType();
        caseClause.getSequenceType().accept(this);
        if (!equal) return;

        exprToCompare = caseClause2.getReturnExpression();
        caseClause.getReturnExpression().accept(this);
    }

    /**
     * Like a cast, a castable test compares its operand first and then its target single type.
     */
    public void visit(CastableExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        CastableExpr expr2 = (CastableExpr)exprToCompare;
        if (!equal) return;
        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
        if (!equal) return;
        exprToCompare = expr2.getSingleType();
        expr.getSingleType().accept(this);
    }

    /**
     * Cast expressions match when both the operand and the target single type match. The type is
     * compared only after the operands agree.
     */
    public void visit(CastExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        CastExpr expr2 = (CastExpr)exprToCompare;
        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
        if (!equal) return;
        exprToCompare = expr2.getSingleType();
        expr.getSingleType().accept(this);
    }

    public void visit(CommentTest ct) throws XQueryException {
        commonEquals(ct, exprToCompare);
        if (!equal) return;
        CommentTest ct2 = (CommentTest)exprToCompare;
        if (ct.getNodeKind() != ct2.getNodeKind()) {
            equal = false;
            return;
        }
    }

    /**
     * The operator must match before the operands are compared, so two comparisons with the same
     * operands but different operators do not match.
     */
    public void visit(ComparisonExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        ComparisonExpr expr2 = (ComparisonExpr)exprToCompare;
        if (expr.getOperator() != expr2.getOperator()) {
            equal = false;
            return;
        }
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * In a computed attribute constructor the name is always compared. The content expression is
     * optional on both sides.
     */
    public void visit(CompAttrConstructor ca) throws XQueryException {
        commonEquals(ca, exprToCompare);
        if (!equal) return;
        CompAttrConstructor ca2 = (CompAttrConstructor)exprToCompare;
        exprToCompare = ca2.getName();
        ca.getName().accept(this);
        if (!equal) return;
        
        exprToCompare = ca2.getExpression();
        compareOptionalExpression(ca.getExpression());
    }

    /**
     * A computed document constructor has one required content expression to compare.
     */
    public void visit(CompDocConstructor cd) throws XQueryException {
        commonEquals(cd, exprToCompare);
        if (!equal) return;
        CompDocConstructor cd2 = (CompDocConstructor)exprToCompare;
        exprToCompare = cd2.getExpression();
        cd.getExpression().accept(this);
    }

    /**
     * Computed element constructors follow the same pattern as attribute constructors: required
     * name, then optional content.
     */
    public void visit(CompElemConstructor ce) throws XQueryException {
        commonEquals(ce, exprToCompare);
        if (!equal) return;
        CompElemConstructor ce2 = (CompElemConstructor)exprToCompare;
        exprToCompare = ce2.getName();
        ce.getName().accept(this);
        if (!equal) return;
        
        exprToCompare = ce2.getExpression();
        compareOptionalExpression(ce.getExpression());
    }

    /**
     * Names of this kind match on exact string equality of getName().
     */
    public void visit(CompNCName cn) throws XQueryException {
        commonEquals(cn, exprToCompare);
        if (!equal) return;
        CompNCName cn2 = (CompNCName)exprToCompare;
        // Assigning the result directly cannot turn an earlier false back to true, because this
        // line is reached only when equal is still true.
        equal = cn.getName().equals(cn2.getName());
    }

    /**
     * A computed text constructor's content is optional, so two constructors with no content
     * match.
     */
    public void visit(CompTextConstructor cte) throws XQueryException {
        commonEquals(cte, exprToCompare);
        if (!equal) return;
        CompTextConstructor cte2 = (CompTextConstructor)exprToCompare;
        exprToCompare = cte2.getExpression();
        compareOptionalExpression(cte.getExpression());
    }

    public void visit(CompCommentConstructor cc) throws XQueryException {
        commonEquals(cc, exprToCompare);
        if (!equal) return;
        CompCommentConstructor cc2 = (CompCommentConstructor)exprToCompare;
        exprToCompare = cc2.getExpression();
        cc.getExpression().accept(this);
    }

    /**
     * The processing-instruction target is required and compared first. Its character content is
     * optional.
     */
    public void visit(CompPIConstructor cpi) throws XQueryException {
        commonEquals(cpi, exprToCompare);
        if (!equal) return;
        CompPIConstructor cpi2 = (CompPIConstructor)exprToCompare;
            
        exprToCompare = cpi2.getPITarget();
        cpi.getPITarget().accept(this);
        if (!equal) return;
        
        exprToCompare = cpi2.getCharacters();
        compareOptionalExpression(cpi.getCharacters());
    }

    /**
     * Compares two construction declarations.
     *
     */
    public void visit(ConstructionDecl constructor) throws XQueryException {
        // Construction declarations differ only in their mode value.
        commonEquals(constructor, exprToCompare);
        if (!equal) return;
        ConstructionDecl constructor2 = (ConstructionDecl)exprToCompare;
        if (constructor.getMode() != constructor2.getMode()) {
            equal = false;
            return;
        }
    }

    /**
     * A context item expression has no parts, so the kind and the optional static type decide the
     * result.
     */
    public void visit(ContextItemExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
    }

    public void visit(DefaultCollationDecl dcd) throws XQueryException {
        commonEquals(dcd, exprToCompare);
        if (!equal) return;
        DefaultCollationDecl dcd2 = (DefaultCollationDecl)exprToCompare;
        exprToCompare = dcd2.getCollation();
        dcd.getCollation().accept(this);
    }

    /**
     * Default namespace declarations must agree on their type value before their URIs are
     * compared.
     */
    public void visit(DefaultNamespaceDecl dnd) throws XQueryException {
        commonEquals(dnd, exprToCompare);
        if (!equal) return;
        DefaultNamespaceDecl dnd2 = (DefaultNamespaceDecl)exprToCompare;
        if (dnd.getType() != dnd2.getType()) {
            equal = false;
            return;
        }
        exprToCompare = dnd2.getURI();
        dnd.getURI().accept(this);
    }

    /**
     * Direct comment constructors match on their exact characters only.
     */
    public void visit(DirCommentConstructor dcc) throws XQueryException {
        commonEquals(dcc, exprToCompare);
        if (!equal) return;
        compareCharacters(dcc);
    }

    /**
     * Direct element constructors are compared by name, then attribute list, then content list,
     * each step only if the previous one matched. Attributes are compared by position, so the same
     * attributes written in a different order do not match.
     */
    public void visit(DirElemConstructor dec) throws XQueryException {
        commonEquals(dec, exprToCompare);
        if (!equal) return;
        DirElemConstructor dec2 = (DirElemConstructor)exprToCompare;
            
        exprToCompare = dec2.getName();
        dec.getName().accept(this);
        if (!equal) return;
        
        listToCompare = dec2.getAttributes();
        compareOptionalExpressionList(dec.getAttributes());
        if (!equal) return;
        
        listToCompare = dec2.getContent();
        compareOptionalExpressionList(dec.getContent());
    }

    /**
     * Direct processing-instruction constructors, like direct comments, match on their exact
     * characters.
     */
    public void visit(DirPIConstructor dpi) throws XQueryException {
        commonEquals(dpi, exprToCompare);
        if (!equal) return;
        compareCharacters(dpi);
    }           

    /**
     * Document tests must agree on node kind. Their optional element tests must both be absent, or
     * both present and equal.
     */
    public void visit(DocumentTest dt) throws XQueryException {
        commonEquals(dt, exprToCompare);
        if (!equal) return;
        DocumentTest dt2 = (DocumentTest)exprToCompare;
        if (dt.getNodeKind() != dt2.getNodeKind()) {
            equal = false;
            return;
        }
        exprToCompare = dt2.getElementTest();
        compareOptionalExpression(dt.getElementTest());
    }

    public void visit(ElementCharContent content) throws XQueryException {
        commonEquals(content, exprToCompare);
        if (!equal) return;
        compareCharacters(content);
    }

    /**
     * An element test with neither name nor type matches only another test with neither.
     */
    public void visit(ElementTest et) throws XQueryException {
        commonEquals(et, exprToCompare);
        if (!equal) return;
        ElementTest et2 = (ElementTest)exprToCompare;

        exprToCompare = et2.getElementName();
        compareOptionalExpression(et.getElementName());
        if (!equal) return;
        
        exprToCompare = et2.getTypeName();
        compareOptionalExpression(et.getTypeName());
    }

    public void visit(EmptyOrderDecl eod) throws XQueryException {
        commonEquals(eod, exprToCompare);
        if (!equal) return;
        EmptyOrderDecl eod2 = (EmptyOrderDecl)exprToCompare;
        if (eod.getEmptyOrder() != eod2.getEmptyOrder()) {
            equal = false;
            return;
        }
    }

    /**
     * The sequence is visited directly rather than through compareOptionalExpressionList. It is
     * therefore compared by visit(ExpressionList), and the sizes must be equal.
     */
    public void visit(Expr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        Expr expr2 = (Expr)exprToCompare;

        listToCompare = expr2.getSequence();
        expr.getSequence().accept(this);
    }

    /**
     * Compares two lists position by position. For example (a, b) against (a, b, c) fails at the
     * size check without visiting any element, and (a, b) against (b, a) fails at index 0.
     */
    public void visit(ExpressionList expressionList) throws XQueryException {
        assert listToCompare != null;
        // The field is copied and cleared before any element is visited. An element may itself
        // hold a list, for example a nested Expr, and would overwrite listToCompare; clearing it
        // also keeps the isEqual assertion true for the next call.
        ExpressionList mySequence = listToCompare;
        listToCompare = null;
        if (expressionList.size() != mySequence.size()) {
            equal = false;
            return;
        }
        for (int i = 0; i < expressionList.size(); i++) {
            exprToCompare = mySequence.get(i);
            Expression e1 = expressionList.get(i);
            e1.accept(this);
            if (!equal) return;
        }
    }

    /**
     * A filter expression compares its primary expression, then resets exprToCompare to the whole
     * second node so its predicates can be reached, as in the axis-step case.
     */
    public void visit(FilterExpr fe) throws XQueryException {
        commonEquals(fe, exprToCompare);
        if (!equal) return;
        FilterExpr fe2 = (FilterExpr)exprToCompare;
        exprToCompare = fe2.getExpression();
        fe.getExpression().accept(this);
        if (!equal) return;
        exprToCompare = fe2;
        compareStepExpr(fe);
    }

    /**
     * Variable clauses are compared as an ordered list, so binding order matters. The where and
     * order by clauses are optional, and the return expression is compared last.
     */
    public void visit(FLWORExpr flwor) throws XQueryException {
        commonEquals(flwor, exprToCompare);
        if (!equal) return;
        FLWORExpr flwor2 = (FLWORExpr)exprToCompare;

        listToCompare = flwor2.getVariables();
        flwor.getVariables().accept(this);
        if (!equal) return;
        
        exprToCompare = flwor2.getWhereClause();
        compareOptionalExpression(flwor.getWhereClause());
        if (!equal) return;
        
        exprToCompare = flwor2.getOrderByClause();
        compareOptionalExpression(flwor.getOrderByClause());
        if (!equal) return;
        
        exprToCompare = flwor2.getReturnExpression();
        flwor.getReturnExpression().accept(this);
    }

    /**
     * Function calls match on name and then on arguments. A call whose argument list is missing
     * matches a call with an empty argument list.
     */
    public void visit(FunctionCall fc) throws XQueryException {
        commonEquals(fc, exprToCompare);
        if (!equal) return;
        FunctionCall fc2 = (FunctionCall)exprToCompare;

        exprToCompare = fc2.getName();
        fc.getName().accept(this);
        if (!equal) return;
        
        listToCompare = fc2.getArguments();
        compareOptionalExpressionList(fc.getArguments());
    }

    /**
     * Function declarations compare the updating flag, name, parameter list, optional result type
     * and optional body, in that order. A body absent on both sides counts as matching.
     */
    public void visit(FunctionDecl fd) throws XQueryException {
        commonEquals(fd, exprToCompare);
        if (!equal) return;
        FunctionDecl fd2 = (FunctionDecl)exprToCompare;
        if (fd.isUpdatingFunction() != fd2.isUpdatingFunction()) {
            equal = false;
            return;
        }
        
        
        exprToCompare = fd2.getName();
        fd.getName().accept(this);
        if (!equal) return;
        
        listToCompare = fd2.getParameters();
        compareOptionalExpressionList(fd.getParameters());
        if (!equal) return;
        
        exprToCompare = fd2.getResultType();
        compareOptionalExpression(fd.getResultType());
        if (!equal) return;
        
        exprToCompare = fd2.getBody();
        compareOptionalExpression(fd.getBody());
    }

    /**
     * All three branches are compared without null checks: condition, then then-branch, then
     * else-branch.
     */
    public void visit(IfExpr ie) throws XQueryException {
        commonEquals(ie, exprToCompare);
        if (!equal) return;
        IfExpr ie2 = (IfExpr)exprToCompare;
            
        exprToCompare = ie2.getIfExpression();
        ie.getIfExpression().accept(this);
        if (!equal) return;
            
        exprToCompare = ie2.getThenExpression();
        ie.getThenExpression().accept(this);
        if (!equal) return;
            
        exprToCompare = ie2.getElseExpression();
        ie.getElseExpression().accept(this);
    }

    /**
     * Both inherit and preserve flags must agree; there are no child expressions.
     */
    public void visit(CopyNamespacesDecl cnd) throws XQueryException {
        commonEquals(cnd, exprToCompare);
        if (!equal) return;
        CopyNamespacesDecl cnd2 = (CopyNamespacesDecl)exprToCompare;
        if (cnd.isPreserveModeEnabled() != cnd2.isPreserveModeEnabled()) {
            equal = false;
            return;
        }
        if (cnd.isInheritModeEnabled() != cnd2.isInheritModeEnabled()) {
            equal = false;
            return;
        }
    }

    /**
     * Module imports have no extra flags, so all comparison beyond the kind happens in
     * compareImport.
     */
    public void visit(ModuleImport mi) throws XQueryException {
        commonEquals(mi, exprToCompare);
        if (!equal) return;
        compareImport(mi);
    }

    /**
     * An instance of test compares its operand, then its sequence type.
     */
    public void visit(InstanceofExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        InstanceofExpr expr2 = (InstanceofExpr)exprToCompare;

        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getSequenceType();
        expr.getSequenceType().accept(this);
    }

    /**
     * Like the other binary forms, the operator must agree before the operands are compared.
     */
    public void visit(IntersectExceptExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        IntersectExceptExpr expr2 = (IntersectExceptExpr)exprToCompare;
        if (expr.getOperator() != expr2.getOperator()) {
            equal = false;
            return;
        }
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * In a library module the version declaration and the prolog are optional, but the module
     * declaration is compared without a null check.
     */
    public void visit(LibraryModule lm) throws XQueryException {
        commonEquals(lm, exprToCompare);
        if (!equal) return;
        LibraryModule lm2 = (LibraryModule)exprToCompare;
            
        exprToCompare = lm2.getVersionDecl();
        compareOptionalExpression(lm.getVersionDecl());
        if (!equal) return;
        
        exprToCompare = lm2.getModuleDecl();
        lm.getModuleDecl().accept(this);
        if (!equal) return;
        
        exprToCompare = lm2.getProlog();
        compareOptionalExpression(lm.getProlog());
    }

    /**
     * The literal type is compared before the characters, so the same characters under two
     * different literal types do not match.
     */
    public void visit(Literal literal) throws XQueryException {
        commonEquals(literal, exprToCompare);
        if (!equal) return;
        Literal literal2 = (Literal)exprToCompare;
        if (literal.getType() != literal2.getType()) {
            equal = false;
            return;
        }
        compareCharacters(literal);
    }

    public void visit(MainModule mm) throws XQueryException {
        commonEquals(mm, exprToCompare);
        if (!equal) return;
        MainModule mm2 = (MainModule)exprToCompare;

        // The presence flags are compared first, so getVersionDecl and getProlog below are called
        // only on modules that have those parts.
        if (mm.hasVersionDecl() != mm2.hasVersionDecl() || mm.hasProlog() != mm2.hasProlog()) {
            equal = false;
            return;
        }
        if (mm.hasVersionDecl()) {
            exprToCompare = mm2.getVersionDecl();
            mm.getVersionDecl().accept(this);
        }
        // There is no equal check after the version comparison. If that comparison failed, the
        // prolog visit stops at the start of commonEquals, and the result stays false.
        if (mm.hasProlog()) {
            exprToCompare = mm2.getProlog();
            mm.getProlog().accept(this);
        }
        
        exprToCompare = mm2.getQueryBody();
        mm.getQueryBody().accept(this);
    }

    /**
     * Module declarations compare their prefixes as strings with String.equals, then their URIs as
     * expressions.
     */
    public void visit(ModuleDecl md) throws XQueryException {
        commonEquals(md, exprToCompare);
        if (!equal) return;
        ModuleDecl md2 = (ModuleDecl)exprToCompare;
        if (!md.getPrefix().equals(md2.getPrefix())) {
            equal = false;
            return;
        }
        exprToCompare = md2.getURI();
        md.getURI().accept(this);
    }

    public void visit(MultiplicativeExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        MultiplicativeExpr expr2 = (MultiplicativeExpr)exprToCompare;
        if (expr.getOperator() != expr2.getOperator()) {
            equal = false;
            return;
        }
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * Namespace declarations use the same prefix-then-URI order as module declarations.
     */
    public void visit(NamespaceDecl nd) throws XQueryException {
        commonEquals(nd, exprToCompare);
        if (!equal) return;
        NamespaceDecl nd2 = (NamespaceDecl)exprToCompare;
        if (!nd.getPrefix().equals(nd2.getPrefix())) {
            equal = false;
            return;
        }
        exprToCompare = nd2.getURI();
        nd.getURI().accept(this);
    }

    /**
     * Name tests match when their names match as expressions.
     */
    public void visit(NameTest nt) throws XQueryException {
        commonEquals(nt, exprToCompare);
        if (!equal) return;
        NameTest nt2 = (NameTest)exprToCompare;
        exprToCompare = nt2.getName();
        nt.getName().accept(this);
    }

    /**
     * Option declarations compare their name as an expression and then their value as a plain
     * string.
     */
    public void visit(OptionDecl od) throws XQueryException {
        commonEquals(od, exprToCompare);
        if (!equal) return;
        OptionDecl od2 = (OptionDecl)exprToCompare;
        
        exprToCompare = od2.getName();
        od.getName().accept(this);
        if (!equal) return;
        
        if (!od.getValue().equals(od2.getValue())) {
            equal = false;
            return;
        }
    }

    public void visit(OrExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        compareLeftRightHandSideExpression(expr);
    }

    public void visit(OrderByClause obc) throws XQueryException {
        commonEquals(obc, exprToCompare);
        if (!equal) return;
        OrderByClause obc2 = (OrderByClause)exprToCompare;
        // Exclusive or of the two flags is true exactly when one clause is stable and the other is
        // not.
        if (obc.isStable() ^ obc2.isStable()) {
            equal = false;
            return;
        }
        listToCompare = obc2.getOrderSpecList();
        obc.getOrderSpecList().accept(this);
    }

    public void visit(OrderingModeDecl omd) throws XQueryException {
        commonEquals(omd, exprToCompare);
        if (!equal) return;
        OrderingModeDecl omd2 = (OrderingModeDecl)exprToCompare;
        if (omd.getMode() != omd2.getMode()) {
            equal = false;
            return;
        }
    }

    /**
     * Sort direction and empty ordering must both agree before the sort key is compared. The
     * collation is optional on both sides.
     */
    public void visit(OrderSpec os) throws XQueryException {
        commonEquals(os, exprToCompare);
        if (!equal) return;
        OrderSpec os2 = (OrderSpec)exprToCompare;
        if (os.getOrder() != os2.getOrder()) {
            equal = false;
            return;
        }
        if (os.getEmptyOrder() != os2.getEmptyOrder()) {
            equal = false;
            return;
        }
        
        exprToCompare = os2.getExpression();
        os.getExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = os2.getCollation();
        compareOptionalExpression(os.getCollation());
    }

    /**
     * Parameters compare their name and then their optional type declaration, so untyped
     * parameters match only untyped ones.
     */
    public void visit(Param p) throws XQueryException {
        commonEquals(p, exprToCompare);
        if (!equal) return;
        Param p2 = (Param)exprToCompare;

        exprToCompare = p2.getName();
        p.getName().accept(this);
        if (!equal) return;
        
        exprToCompare = p2.getTypeDeclaration();
        compareOptionalExpression(p.getTypeDeclaration());
    }

    /**
     * Paths must agree on being absolute, then their steps are compared in order. For example /a/b
     * and a/b differ on the flag alone.
     */
    public void visit(PathExpr pe) throws XQueryException {
        commonEquals(pe, exprToCompare);
        if (!equal) return;
        PathExpr pe2 = (PathExpr)exprToCompare;
        if (pe.isAbsolute() != pe2.isAbsolute()) {
            equal = false;
            return;
        }
        listToCompare = pe2.getSteps();
        pe.getSteps().accept(this);
    }

    public void visit(PITest pit) throws XQueryException {
        commonEquals(pit, exprToCompare);
        if (!equal) return;
        PITest pit2 = (PITest)exprToCompare;
        if (pit.getNodeKind() != pit2.getNodeKind()) {
            equal = false;
            return;
        }
        // Targets are compared with the null-tolerant helper, so two tests with no target match
        // each other.
        if (!equals(pit.getPITarget(), pit2.getPITarget())) {
            equal = false;
            return;
        }
    }

    public void visit(Pragma pragma) throws XQueryException {
        commonEquals(pragma, exprToCompare);
        if (!equal) return;
        Pragma pragma2 = (Pragma)exprToCompare;
        
        exprToCompare = pragma2.getName();
        pragma.getName().accept(this);
        if (!equal) return;
        
        if (!equals(pragma.getContent(), pragma2.getContent())) {
            equal = false;
            return;
        }
    }

    /**
     * Prolog declarations are compared in order. A prolog with no declaration list matches one
     * with an empty list.
     */
    public void visit(Prolog prolog) throws XQueryException {
        commonEquals(prolog, exprToCompare);
        if (!equal) return;
        Prolog prolog2 = (Prolog)exprToCompare;
        
        listToCompare = prolog2.getDeclarations();
        compareOptionalExpressionList(prolog.getDeclarations());
    }

    /**
     * QNames match when their getValueKey() strings are equal.
     */
    public void visit(QName qname) throws XQueryException {
        commonEquals(qname, exprToCompare);
        if (!equal) return;
        QName qname2 = (QName)exprToCompare;
        if (!qname.getValueKey().equals(qname2.getValueKey())) {
            equal = false;
            return;
        }
    }

    /**
     * Quantified expressions must have the same type value. Their variable lists are then compared
     * in order, and finally their satisfies expressions.
     */
    public void visit(QuantifiedExpr qe) throws XQueryException {
        commonEquals(qe, exprToCompare);
        if (!equal) return;
        QuantifiedExpr qe2 = (QuantifiedExpr)exprToCompare;
        if (qe.getType() != qe2.getType()) {
            equal = false;
            return;
        }
        listToCompare = qe2.getVariables();
        qe.getVariables().accept(this);
        if (!equal) return;
        
        exprToCompare = qe2.getSatisfiesExpression();
        qe.getSatisfiesExpression().accept(this);
    }

    /**
     * Range expressions have no operator field, so only the two bounds are compared.
     */
    public void visit(RangeExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * A schema attribute test matches on its attribute name alone.
     */
    public void visit(SchemaAttributeTest sa) throws XQueryException {
        commonEquals(sa, exprToCompare);
        if (!equal) return;
        SchemaAttributeTest sa2 = (SchemaAttributeTest)exprToCompare;
        exprToCompare = sa2.getAttributeName();
        sa.getAttributeName().accept(this);
    }

    /**
     * A schema element test matches on its element name alone.
     */
    public void visit(SchemaElementTest st) throws XQueryException {
        commonEquals(st, exprToCompare);
        if (!equal) return;
        SchemaElementTest st2 = (SchemaElementTest)exprToCompare;
        exprToCompare = st2.getElementName();
        st.getElementName().accept(this);
    }

    public void visit(SchemaImport si) throws XQueryException {
        commonEquals(si, exprToCompare);
        if (!equal) return;
        SchemaImport si2 = (SchemaImport)exprToCompare;
        // Schema imports must also agree on the default-element-namespace flag before the shared
        // import comparison runs.
        if (si.isDefaultElementNamespace() ^ si2.isDefaultElementNamespace()) {
            equal = false;
            return;
        }
        compareImport(si);
    }

    public void visit(SequenceType st) throws XQueryException {
        commonEquals(st, exprToCompare);
        if (!equal) return;
        SequenceType st2 = (SequenceType)exprToCompare;
        // The occurrence indicator must agree. The item type is optional, so two sequence types
        // without item types match when their indicators agree.
        if (st.getOccurrenceIndicator() != st2.getOccurrenceIndicator()) {
            equal = false;
            return;
        }
        exprToCompare = st2.getItemType();
        compareOptionalExpression(st.getItemType());
    }

    public void visit(SingleType st) throws XQueryException {
        commonEquals(st, exprToCompare);
        if (!equal) return;
        SingleType st2 = (SingleType)exprToCompare;
        // Single types must agree on allowing zero-or-one before their atomic types are compared.
        if (st.isZeroOrOne() ^ st2.isZeroOrOne()) {
            equal = false;
            return;
        }
        exprToCompare = st2.getAtomicType();
        st.getAtomicType().accept(this);
    }

    /**
     * Text tests match on node kind only.
     */
    public void visit(TextTest tt) throws XQueryException {
        commonEquals(tt, exprToCompare);
        if (!equal) return;
        TextTest tt2 = (TextTest)exprToCompare;
        if (tt.getNodeKind() != tt2.getNodeKind()) {
            equal = false;
            return;
        }
    }

    public void visit(TreatExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        TreatExpr expr2 = (TreatExpr)exprToCompare;
        
        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getSequenceType();
        expr.getSequenceType().accept(this);
    }

    /**
     * Case clauses are compared in order. The default variable is optional, but the default return
     * expression is compared without a null check.
     */
    public void visit(TypeswitchExpr te) throws XQueryException {
        commonEquals(te, exprToCompare);
        if (!equal) return;
        TypeswitchExpr te2 = (TypeswitchExpr)exprToCompare;
            
        listToCompare = te2.getCaseClauses();
        te.getCaseClauses().accept(this);
        if (!equal) return;
            
        exprToCompare = te2.getDefaultVarName();
        compareOptionalExpression(te.getDefaultVarName());
        if (!equal) return;
            
        exprToCompare = te2.getDefaultReturnExpression();
        te.getDefaultReturnExpression().accept(this);
    }

    /**
     * The unary operator must agree before the operand is compared.
     */
    public void visit(UnaryExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        UnaryExpr expr2 = (UnaryExpr)exprToCompare;
        if (expr.getOperator() != expr2.getOperator()) {
            equal = false;
            return;
        }
        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
    }

    public void visit(UnionExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        compareLeftRightHandSideExpression(expr);
    }

    /**
     * Boundary-space declarations differ only in their policy value.
     */
    public void visit(BoundarySpaceDecl bsd) throws XQueryException {
        commonEquals(bsd, exprToCompare);
        if (!equal) return;
        BoundarySpaceDecl bsd2 = (BoundarySpaceDecl)exprToCompare;
        if (bsd.getPolicy() != bsd2.getPolicy()) {
            equal = false;
            return;
        }
    }

    /**
     * The validation mode must agree before the validated expression is compared.
     */
    public void visit(ValidateExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        ValidateExpr expr2 = (ValidateExpr)exprToCompare;
        if (expr.getValidationMode() != expr2.getValidationMode()) {
            equal = false;
            return;
        }
        exprToCompare = expr2.getExpression();
        expr.getExpression().accept(this);
    }

    /**
     * The declaration type value and the external flag must agree first. With ignoreVariableNames
     * the name is skipped, so declarations that differ only in their variable's name can match.
     */
    public void visit(VarDecl vd) throws XQueryException {
        commonEquals(vd, exprToCompare);
        if (!equal) return;
        VarDecl vd2 = (VarDecl)exprToCompare;
        if (vd.getType() != vd2.getType()) {
            equal = false;
            return;
        }    
        if (vd.isExternal() ^ vd2.isExternal()) {
            equal = false;
            return;
        }    
        if (!ignoreVariableNames) {
            exprToCompare = vd2.getName();
            vd.getName().accept(this);
        }
        // This check also catches a mismatch found by the name comparison just above.
        if (!equal) return;
        
        // Type declaration, positional variable and bound expression are each optional, and each
        // must be absent on both sides or present and equal.
        exprToCompare = vd2.getTypeDeclaration();
        compareOptionalExpression(vd.getTypeDeclaration());
        if (!equal) return;
        
        exprToCompare = vd2.getPositionalVar();
        compareOptionalExpression(vd.getPositionalVar());
        if (!equal) return;
        
        exprToCompare = vd2.getExpression();
        compareOptionalExpression(vd.getExpression());
    }

    /**
     * A reference matches by name unless ignoreVariableNames is set. In that case each reference
     * must carry its declaration, as the assertions below require.
     */
    public void visit(VarName varName) throws XQueryException {
        commonEquals(varName, exprToCompare);
        if (!equal) return;
        VarName varName2 = (VarName)exprToCompare;
        if (ignoreVariableNames) {
            assert varName.getVariableDeclaration() != null;
            assert varName2.getVariableDeclaration() != null;
            
            // Example: comparing for $x in E return $x with for $y in E return $y. Both references
            // have declarations under their own tree's root, so the declarations are compared. The
            // VarDecl visit skips the names and compares E with E, so the references match. A
            // reference declared under e1 paired with one declared outside e2 fails on this
            // exclusive or.
            boolean inE1 = varName.getVariableDeclaration().hasAncestor(e1);
            if (inE1 ^  varName2.getVariableDeclaration().hasAncestor(e2)) {
                equal = false;
                return;
            }
            
            // A variable declared inside the trees is identified by its declaration. A variable
            // declared outside them can only be identified by its name.
            if (inE1) {
                exprToCompare = varName2.getVariableDeclaration();
                varName.getVariableDeclaration().accept(this);
            } else {
                exprToCompare = varName2.getName();
                varName.getName().accept(this);
            }
        } else {
            exprToCompare = varName2.getName();
            varName.getName().accept(this);
        }
    }

    /**
     * Version declarations match on their version expression.
     */
    public void visit(VersionDecl vd) throws XQueryException {
        commonEquals(vd, exprToCompare);
        if (!equal) return;
        VersionDecl vd2 = (VersionDecl)exprToCompare;
        exprToCompare = vd2.getVersion();
        vd.getVersion().accept(this);
    }

    /**
     * Insert expressions compare the source, then the target, and last the target choice value.
     */
    public void visit(InsertExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        InsertExpr expr2 = (InsertExpr)exprToCompare;

        exprToCompare = expr2.getSourceExpression();
        expr.getSourceExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getTargetExpression();
        expr.getTargetExpression().accept(this);
        if (!equal) return;
        
        if (expr.getInsertExprTargetChoice() != expr2.getInsertExprTargetChoice()) {
            equal = false;
            return;
        }
    }

    /**
     * Delete expressions compare only their target.
     */
    public void visit(DeleteExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        DeleteExpr expr2 = (DeleteExpr)exprToCompare;

        exprToCompare = expr2.getTargetExpression();
        expr.getTargetExpression().accept(this);
        if (!equal) return;
    }

    /**
     * Rename expressions compare the target and then the new-name expression.
     */
    public void visit(RenameExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        RenameExpr expr2 = (RenameExpr)exprToCompare;

        exprToCompare = expr2.getTargetExpression();
        expr.getTargetExpression().accept(this);
        if (!equal) return;

        exprToCompare = expr2.getNewNameExpression();
        expr.getNewNameExpression().accept(this);
        if (!equal) return;
    }

    /**
     * Replace expressions compare the target and the new value, then require the same value-of
     * flag.
     */
    public void visit(ReplaceExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        ReplaceExpr expr2 = (ReplaceExpr)exprToCompare;
        
        exprToCompare = expr2.getTargetExpression();
        expr.getTargetExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getNewValueExpression();
        expr.getNewValueExpression().accept(this);
        if (!equal) return;
        
        if (expr.isValueOf() != expr2.isValueOf()) {
            equal = false;
            return;
        }
    }

    /**
     * Transform expressions compare their copy variables as an ordered list, then the modify
     * expression, then the return expression.
     */
    public void visit(TransformExpr expr) throws XQueryException {
        commonEquals(expr, exprToCompare);
        if (!equal) return;
        TransformExpr expr2 = (TransformExpr)exprToCompare;

        listToCompare = expr2.getVariables();
        expr.getVariables().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getModifyExpression();
        expr.getModifyExpression().accept(this);
        if (!equal) return;
        
        exprToCompare = expr2.getReturnExpression();
        expr.getReturnExpression().accept(this);
        if (!equal) return;
    }

    /**
     * Revalidation declarations differ only in their mode value.
     */
    public void visit(RevalidationDecl rd) throws XQueryException {
        commonEquals(rd, exprToCompare);
        if (!equal) return;
        RevalidationDecl rd2 = (RevalidationDecl)exprToCompare;
        if (rd.getMode() != rd2.getMode()) {
            equal = false;
            return;
        }
    }

    /**
     * Window clauses must agree on type and on the only-end flag. The presence of every optional
     * part is then checked up front.
     */
    public void visit(WindowClause wc) throws XQueryException {
        commonEquals(wc, exprToCompare);
        if (!equal) return;
        WindowClause wc2 = (WindowClause)exprToCompare;
        if (wc.getType() != wc2.getType()) {
            equal = false;
            return;
        }
        if (wc.isOnlyEnd() != wc2.isOnlyEnd()) {
            equal = false;
            return;
        }
        
        // Once every presence flag agrees, a true hasX() on the first clause guarantees the same
        // on the second, so the second clause's getter below returns the partner part. Name,
        // expression and start condition are visited without a presence check.
        if (wc.hasTypeDeclaration() != wc2.hasTypeDeclaration()
                || wc.hasStartItem() != wc2.hasStartItem()
                || wc.hasStartItemPosition() != wc2.hasStartItemPosition()
                || wc.hasStartNextItem() != wc2.hasStartNextItem()
                || wc.hasStartPreviousItem() != wc2.hasStartPreviousItem()
                || wc.hasEndItem() != wc2.hasEndItem()
                || wc.hasEndItemPosition() != wc2.hasEndItemPosition()
                || wc.hasEndNextItem() != wc2.hasEndNextItem()
                || wc.hasEndPreviousItem() != wc2.hasEndPreviousItem()
                || wc.hasEndCondition() != wc2.hasEndCondition()) {
            equal = false;
            return;
        }
        exprToCompare = wc2.getName();
        wc.getName().accept(this);
        if (!equal) return;

        if (wc.hasTypeDeclaration()) {
            exprToCompare = wc2.getTypeDeclaration();
            wc.getTypeDeclaration().accept(this);
            if (!equal) return;
        }
        exprToCompare = wc2.getExpression();
        wc.getExpression().accept(this);
        if (!equal) return;
        
        if (wc.hasStartItem()) {
            exprToCompare = wc2.getStartItem();
            wc.getStartItem().accept(this);
            if (!equal) return;
        }
        if (wc.hasStartItemPosition()) {
            exprToCompare = wc2.getStartItemPosition();
            wc.getStartItemPosition().accept(this);
            if (!equal) return;
        }
        if (wc.hasStartNextItem()) {
            exprToCompare = wc2.getStartNextItem();
            wc.getStartNextItem().accept(this);
            if (!equal) return;
        }
        if (wc.hasStartPreviousItem()) {
            exprToCompare = wc2.getStartPreviousItem();
            wc.getStartPreviousItem().accept(this);
            if (!equal) return;
        }
        
        exprToCompare = wc2.getStartCondition();
        wc.getStartCondition().accept(this);
        if (!equal) return;
        
        if (wc.hasEndItem()) {
            exprToCompare = wc2.getEndItem();
            wc.getEndItem().accept(this);
            if (!equal) return;
        }
        if (wc.hasEndItemPosition()) {
            exprToCompare = wc2.getEndItemPosition();
            wc.getEndItemPosition().accept(this);
            if (!equal) return;
        }
        if (wc.hasEndNextItem()) {
            exprToCompare = wc2.getEndNextItem();
            wc.getEndNextItem().accept(this);
            if (!equal) return;
        }
        if (wc.hasEndPreviousItem()) {
            exprToCompare = wc2.getEndPreviousItem();
            wc.getEndPreviousItem().accept(this);
            if (!equal) return;
        }
        if (wc.hasEndCondition()) {
            exprToCompare = wc2.getEndCondition();
            wc.getEndCondition().accept(this);
            if (!equal) return;
        }
    }

    /**
     * Shared by all binary forms. exprToCompare must hold the second tree's binary node on entry.
     * The left side is compared first, and the right side only if the left matched.
     */
    private void compareLeftRightHandSideExpression(LeftRightHandSideExpression expr) throws XQueryException {
        LeftRightHandSideExpression expr2 = (LeftRightHandSideExpression)exprToCompare;
        exprToCompare = expr2.getLeftHandSide();
        expr.getLeftHandSide().accept(this);
        if (!equal) return;
        exprToCompare = expr2.getRightHandSide();
        expr.getRightHandSide().accept(this);
    }
    
    /**
     * Characters are compared with String.equals, so the match is exact and case-sensitive.
     */
    private void compareCharacters(RequiredCharacters expr) throws XQueryException {
        RequiredCharacters expr2 = (RequiredCharacters)exprToCompare;
        if (!expr.getCharacters().equals(expr2.getCharacters())) {
            equal = false;
            return;
        }
    }
    
    /**
     * Prefixes use the null-tolerant helper, so two imports without a prefix match. The target
     * namespace is required, and for location lists a missing list and an empty list count as the
     * same.
     */
    private void compareImport(Import expr) throws XQueryException {
        Import expr2 = (Import)exprToCompare;
        if (!equals(expr.getPrefix(), expr2.getPrefix())) {
            equal = false;
            return;
        }

        exprToCompare = expr2.getTargetNamespace();
        expr.getTargetNamespace().accept(this);
        if (!equal) return;
        
        listToCompare = expr2.getLocations();
        compareOptionalExpressionList(expr.getLocations());
    }

    /**
     * The caller must first reset exprToCompare to the second step, because the earlier child
     * visits replaced it.
     */
    private void compareStepExpr(StepExpr expr) throws XQueryException {
        StepExpr expr2 = (StepExpr) exprToCompare;
        listToCompare = expr2.getPredicates();
        compareOptionalExpressionList(expr.getPredicates());
    }

    /**
     * exprToCompare must already hold the partner. If both are null, the result is unchanged. If
     * only the first is null, the result is a mismatch. If the first is present, it is visited,
     * and its commonEquals reports a mismatch when the partner is null.
     */
    private void compareOptionalExpression(Expression expression) throws XQueryException {
        if (expression != null) {
            expression.accept(this);
        } else if (exprToCompare != null) {
            equal = false;
        }
    }
    
    /**
     * An empty list is treated as missing. Example: null against an empty list matches without any
     * visit; an empty list against [x] is a mismatch; [a] against [a] goes on to
     * visit(ExpressionList).
     */
    private void compareOptionalExpressionList(ExpressionList expressionList) throws XQueryException {
        if (expressionList != null && expressionList.size() == 0) expressionList = null;
        if (listToCompare != null && listToCompare.size() == 0) listToCompare = null;
        if (expressionList == null && listToCompare == null) return;
        if (expressionList == null || listToCompare == null) {
            // Cleared here because no list visit will consume it, and isEqual asserts it is null
            // at the start of the next comparison.
            listToCompare = null;
            equal = false;
            return;
        }
        expressionList.accept(this);
    }
    
    /**
     * The first check makes every visit a no-op once a mismatch is known. Visit methods always
     * pass themselves as the first node, so a null second node always yields a mismatch.
     */
    private void commonEquals(Expression expression, Expression expression2) throws XQueryException {
        if (!equal) return;
        if (expression == null && expression2 == null) return;
        if (expression == null || expression2 == null) {
            equal = false;
            return;
        }
        // This kind check is what makes the casts of exprToCompare in the visit methods valid.
        if (expression.getExpressionKind() != expression2.getExpressionKind()) {
            equal = false;
            return;
        }
        // Both static types are turned into sequence types. If both conversions give null, the
        // types impose no condition; if only one does, the nodes do not match.
        if (compareXQTypes) {
            XQType xqt1 = expression.getXQTypeOrNone();
            XQType xqt2 = expression2.getXQTypeOrNone();
            SequenceType st1 = xqt1.toSequenceType();
            SequenceType st2 = xqt2.toSequenceType();
            if (st1 != null || st2 != null) {
                if (st1 == null || st2 == null) {
                    equal = false;
                    return;
                }
                // The two sequence types are first compared by equalsExpression, with true and
                // false as its two flags.
                if (!st1.equalsExpression(st2, true, false)) {
                    // With subtypes allowed, the result becomes whether the second node's type
                    // matches the factored type of the first node. On a match, equal stays true
                    // and the caller goes on to compare the children.
                    if (isSubtypeAllowed) {
                        equal = XQType.typeMatch(xqt2, xqt1.factor());
                    } else {
                        equal = false;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Null-tolerant string equality: two nulls are equal, one null is not, and otherwise
     * String.equals decides.
     */
    private boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null) return true;
        if (s1 == null || s2 == null) return false;
        return s1.equals(s2);
    }

}
