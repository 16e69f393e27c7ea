/*
 * Rewrites an XQuery expression tree in place. It walks the tree with the visitor pattern and lets
 * a visit register a replacement, which the parent then stores in the child slot it has just
 * visited. Each visit method calls the inherited pre-hook, visits its children in a fixed order
 * through accept, and checks one shared flag after each child. When the flag is set, the method
 * writes the registered expression or list back through the matching setter, clears the flag and
 * goes on, calling the post-hook at the end. The two substitute entry points start a walk from a
 * root and return either the root or a replacement registered for the root itself. The flag and
 * the two value slots are shared by the whole walk, so at most one replacement can be pending at a
 * time, and it must be used before the next child is visited.
 */
package com.ellefen.xquery.expr;

import com.ellefen.xquery.util.XQueryException;

/**
 * Subclasses choose what to replace by calling the protected setters during a walk; this class
 * does the traversal and writes each registered replacement into the parent that owns the visited
 * child.
 */
public class SubstituteVisitor extends AllExpressionVisitor {

    /**
     * Single pending-replacement flag shared by both value slots; every parent checks it right
     * after a child's accept returns and clears it through resetSubstitution once the value has
     * been stored.
     */
    private boolean             substitutionRegistered = false;
    /**
     * Replacement for a child held in an Expression-typed slot; it is read only while the flag is
     * set, and it must have the type the parent's setter casts to, or a ClassCastException
     * follows.
     */
    private Expression          substituteExpression = null;
    /**
     * Replacement for a child that is itself an ExpressionList, such as predicates, arguments or
     * steps; it is read by parents whose child slot is a list.
     */
    private ExpressionList      substituteExpressionList = null;

    /**
     * Substitution policy implemented by subclasses
     * For now, just return replacement expression
     */
    public Expression substitute(Expression oldExpression)  throws XQueryException {
        // With assertions disabled, a null root is not caught here and fails with a
        // NullPointerException at accept.
        assert oldExpression != null;
        // The walk changes the tree in place: every replacement registered below the root has
        // already been stored into its parent by the time accept returns.
        oldExpression.accept(this);

        Expression newExpression = oldExpression;
        // The flag can still be set here only when the replacement was registered for the root
        // itself, since no parent exists to consume it; otherwise the original root, possibly with
        // rewritten children, is returned.
        if (substitutionRegistered) {
            newExpression = substituteExpression;
            // Clearing the flag lets the same visitor run another substitution; otherwise the next
            // setter call would trip its assertion and a later walk would see a stale value.
            resetSubstitution();
        }

        return newExpression;
    }

    /**
     * Substitution policy implemented by subclasses
     * For now, just return replacement expressionList
     */
    public ExpressionList substitute(ExpressionList oldExpressionList) 
            throws XQueryException {
        
        // With assertions disabled, a null list is not caught here and fails at accept with a
        // NullPointerException.
        assert oldExpressionList != null;
        // The list visit replaces elements in place and clears the flag after each one, so the
        // flag is set afterwards only if a replacement was registered for the list as a whole.
        oldExpressionList.accept(this);

        // The same list object is returned when nothing list-level was registered, even if some of
        // its elements were swapped.
        ExpressionList newExpressionList = oldExpressionList;
        if (substitutionRegistered) {
            newExpressionList = substituteExpressionList;
            // Leaves both slots null and the flag false, so this visitor can start another
            // substitution.
            resetSubstitution();
        }

        return newExpressionList;
    }

    /**
     * set the new expression
     */
    protected void setSubstituteExpression(Expression e) {
        // One replacement may be pending at a time; with assertions enabled, registering a second
        // one before a parent consumed the first raises an AssertionError.
        assert(substitutionRegistered == false);
        // The value is stored before the flag is raised; the parent reads it only after accept
        // returns, so a null value is stored into the parent as null.
        substituteExpression = e;
        // Only the expression slot is filled; a parent whose child slot is a list reads the list
        // slot, which stays null, so the kind registered must match the slot being visited.
        substitutionRegistered = true;
    }

    /**
     * get the new expression
     */
    protected Expression getSubstituteExpression() {
        // Lets a subclass inspect the pending expression before a parent consumes it; it is null
        // when nothing is pending.
        return substituteExpression;
    }

    /**
     * set the new expressionList
     */
    protected void setSubstituteExpressionList(ExpressionList el) {
        // Same single-pending rule as for expressions: the shared flag makes an expression
        // registration and a list registration mutually exclusive.
        assert(substitutionRegistered == false);
        substituteExpressionList = el;
        // A parent reading an Expression slot would receive the null expression slot, so list
        // replacements suit only list-typed children.
        substitutionRegistered = true;
    }

    /**
     * get the new expressionList
     */
    protected ExpressionList getSubstituteExpressionList() {
        // Returns null when nothing is pending or when the pending replacement is an expression.
        return substituteExpressionList;
    }

    /**
     * determine if a substitution has been registered
     */
    protected boolean isSubstitutionRegistered() {
        // Subclass hooks can use this to avoid registering twice, which the setters' assertions
        // reject.
        return substitutionRegistered;
    }

    /**
     * reset state between substitutions
     */
    protected void resetSubstitution() {
        // Both slots are cleared together, whichever was used, so a later parent cannot pick up a
        // stale value from the other slot.
        substituteExpression = null;
        substituteExpressionList = null;
        substitutionRegistered = false;
    }


    public void visit(AdditiveExpr e)           throws XQueryException { 
        // The pre-hook runs before any child is visited; this same sequence of pre-hook, early
        // return, children and post-hook repeats in every visit method except the ExpressionList
        // one.
        prePostFunction.fPre(e);
        // If the pre-hook registered a replacement for this node, its children are not visited and
        // the post-hook is skipped; the caller swaps out the whole node instead.
        if (substitutionRegistered) return;
        
        // Example: for a + b where a subclass registers c while visiting b, the left visit leaves
        // the flag clear, the right visit sets it, setRightHandSide(c) stores it, the flag is
        // cleared, and the node becomes a + c.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            // The left side must be consumed and cleared before the right side is visited, or the
            // right child's registration would hit the single-pending assertion.
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        // The post-hook sees this node with every child already replaced.
        prePostFunction.fPost(e);
    }

    public void visit(AndExpr e)                throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            // Each operand is an untyped Expression, so any replacement expression is accepted
            // without a cast.
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(AtomicType e)             throws XQueryException {
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The name is the only child of an AtomicType.
        e.getName().accept(this);
        if (substitutionRegistered) {
            // The registered replacement must be a QName, or this cast throws ClassCastException.
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(Attribute e)              throws XQueryException {
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The name is visited before the value, and each is consumed before the next child is
        // visited.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        e.getValue().accept(this);
        if (substitutionRegistered) {
            // The value child accepts only an AttributeValue replacement.
            e.setValue((AttributeValue)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    public void visit(AttributeTest e)          throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The type name is visited only when an attribute name exists, so a test with a type name
        // but no attribute name leaves the type name unvisited.
        if (e.hasAttributeName()) {
            e.getAttributeName().accept(this);
            if (substitutionRegistered) {
                e.setAttributeName((QName)substituteExpression);
                resetSubstitution();
            }
            if (e.hasTypeName())  {
                e.getTypeName().accept(this);
                if (substitutionRegistered) {
                    e.setTypeName((QName)substituteExpression);
                    resetSubstitution();
                }
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(AttributeValue e)         throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A null content list is skipped, so an attribute value with no parts needs no special
        // handling.
        ExpressionList el = e.getContent();
        if (el != null) {
            el.accept(this);
            if (substitutionRegistered) {
                // The content is a list, so a replacement must be registered through the list
                // setter.
                e.setContent(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(AxisStep e)               throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The node test is stored without a cast, so it may be replaced by any expression.
        e.getNodeTest().accept(this);
        if (substitutionRegistered) {
            e.setNodeTest(substituteExpression);
            resetSubstitution();
        }
        // Predicates are visited only when present, and the whole list can be replaced or have
        // single entries swapped by the list visit.
        if (e.hasPredicates()) {
            e.getPredicates().accept(this);
            if (substitutionRegistered) {
                e.setPredicates(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(BaseURIDecl e)            throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getURI().accept(this);
        if (substitutionRegistered) {
            // The base URI must be replaced by a Literal.
            e.setURI((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(CaseClause e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The variable name is optional in a case clause; when it is absent, visiting starts with
        // the sequence type.
        VarName vn = e.getVarName();
        if (vn != null) {
            vn.accept(this);
            if (substitutionRegistered) {
                e.setVarName((VarName)substituteExpression);
                resetSubstitution();
            }
        }
        // The sequence type is required here and must be replaced by a SequenceType.
        e.getSequenceType().accept(this);
        if (substitutionRegistered) {
            e.setSequenceType((SequenceType)substituteExpression);
            resetSubstitution();
        }
        // The return expression is visited last and accepts any Expression.
        e.getReturnExpression().accept(this);
        if (substitutionRegistered) {
            e.setReturnExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

 
    public void visit(CastableExpr e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The operand is visited before its target type; the same order is used in the cast visit
        // below.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        e.getSingleType().accept(this);
        if (substitutionRegistered) {
            // The target type must be replaced by a SingleType.
            e.setSingleType((SingleType)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(CastExpr e)               throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        e.getSingleType().accept(this);
        if (substitutionRegistered) {
            e.setSingleType((SingleType)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(ComparisonExpr e)         throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Comparison operands follow the same left-then-right consume-and-clear order as the
        // arithmetic operators.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompAttrConstructor e)    throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The name of a computed attribute is an untyped expression, so it may be replaced by any
        // expression, not just a QName.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName(substituteExpression);
            resetSubstitution();
        }
        // The content expression may be null and is then skipped.
        Expression expr = e.getExpression();
        if (expr != null) {
            expr.accept(this);
            if (substitutionRegistered) {
                e.setExpression(substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompDocConstructor e)     throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The document constructor's expression is required, so it is visited without a null
        // check.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompElemConstructor e)    throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Same pattern as the computed attribute: untyped name first, then optional content.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName(substituteExpression);
            resetSubstitution();
        }
        Expression expr = e.getExpression();
        if (expr != null) {
            expr.accept(this);
            if (substitutionRegistered) {
                e.setExpression(substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompTextConstructor e)    throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A text constructor has no name, and its content may be null.
        Expression expr = e.getExpression();
        if (expr != null) {
            expr.accept(this);
            if (substitutionRegistered) {
                e.setExpression(substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompCommentConstructor e) throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The comment constructor's expression is visited without a null check.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(CompPIConstructor e)      throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The PI target is stored without a cast, so a computed target expression is also
        // accepted.
        e.getPITarget().accept(this);
        if (substitutionRegistered) {
            e.setPITarget(substituteExpression);
            resetSubstitution();
        }
        // The character content is visited only when the constructor reports it has one.
        if (e.hasCharacters()) {
            e.getCharacters().accept(this);
            if (substitutionRegistered) {
                e.setCharacters(substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(DefaultCollationDecl e)   throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getCollation().accept(this);
        if (substitutionRegistered) {
            // The collation must be replaced by a Literal.
            e.setCollation((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(DefaultNamespaceDecl e)   throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getURI().accept(this);
        if (substitutionRegistered) {
            // The namespace URI must be replaced by a Literal.
            e.setURI((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(DocumentTest e)           throws XQueryException {
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The child is read as a KindTest, but a replacement is stored only as an ElementTest, so
        // the replacement must have that type.
        KindTest et = e.getElementTest();
        if (et != null) {
            et.accept(this);
            if (substitutionRegistered) {
                e.setElementTest((ElementTest)substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(DirElemConstructor e)     throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A direct element constructor's name is fixed, so it must be replaced by a QName.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        // Attributes and content are both lists and are visited only when present, attributes
        // first.
        if (e.hasAttributes()) {
            e.getAttributes().accept(this);
            if (substitutionRegistered) {
                e.setAttributes(substituteExpressionList);
                resetSubstitution();
            }
        }
        if (e.hasContent()) {
            e.getContent().accept(this);
            if (substitutionRegistered) {
                e.setContent(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(ElementTest e)            throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // As for attribute tests, the type name is reached only when an element name is present.
        if (e.hasElementName()) {
            e.getElementName().accept(this);
            if (substitutionRegistered) {
                e.setElementName((QName)substituteExpression);
                resetSubstitution();
            }
            if (e.hasTypeName()) {
                e.getTypeName().accept(this);
                if (substitutionRegistered) {
                    e.setTypeName((QName)substituteExpression);
                    resetSubstitution();
                }
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(Expr e)                   throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The body of a comma expression is a list, so it can be replaced by a list or have
        // individual items swapped.
        e.getSequence().accept(this);
        if (substitutionRegistered) {
            e.setSequence(substituteExpressionList);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    /**
     * No hooks and no early return here: a list is only a container, and its elements' own visits
     * decide what gets replaced.
     */
    public void visit(ExpressionList e)         throws XQueryException {        
        // The size is read once; a replacement swaps one entry at the same index, so the count
        // does not change during the loop.
        int size = e.size();
        for (int i=0;i<size;i++) {
            // Example: for a three-element list in which the element at index 1 registers x, the
            // loop stores x at index 1, clears the flag and then visits index 2 unchanged.
            e.get(i).accept(this);
            if (substitutionRegistered) {
                // Each entry receives the expression slot, so elements must register through
                // setSubstituteExpression rather than the list setter.
                e.set(i, substituteExpression);
                resetSubstitution();
            }
        }
    }

    public void visit(FilterExpr e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The filtered primary expression is visited before its predicates.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        // Predicates may be null and are then skipped.
        ExpressionList el = e.getPredicates();
        if (el != null) {
            el.accept(this);
            if (substitutionRegistered) {
                e.setPredicates(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(FLWORExpr e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;

        // FLWOR parts are visited in clause order: variable bindings, optional where, optional
        // order by, then return.
        e.getVariables().accept(this);
        if (substitutionRegistered) {
            e.setVariables(substituteExpressionList);
            resetSubstitution();
        }
        Expression expr = e.getWhereClause();
        if (expr != null) {
            // The where clause may be null and is then skipped.
            expr.accept(this);
            if (substitutionRegistered) {
                e.setWhereClause(substituteExpression);
                resetSubstitution();
            }
        }
        OrderByClause ob = e.getOrderByClause();
        if (ob != null) {
            ob.accept(this);
            if (substitutionRegistered) {
                // An order-by replacement must be an OrderByClause.
                e.setOrderByClause((OrderByClause)substituteExpression);
                resetSubstitution();
            }
        }
        // The return expression is required and is visited last.
        e.getReturnExpression().accept(this);
        if (substitutionRegistered) {
            e.setReturnExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(FunctionCall e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The function name is a QName and is visited before the arguments.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        if (e.hasArguments()) {
            // Arguments are visited only when present; each one can be swapped in place by the
            // list visit.
            e.getArguments().accept(this);
            if (substitutionRegistered) {
                e.setArguments(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(FunctionDecl e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The parameter list, optional result type and body are visited in that order after the
        // name.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        if (e.hasParameters()) {
            e.getParameters().accept(this);
            if (substitutionRegistered) {
                e.setParameters(substituteExpressionList);
                resetSubstitution();
            }
        }
        SequenceType st = e.getResultType();
        if (st != null) {
            st.accept(this);
            if (substitutionRegistered) {
                e.setResultType((SequenceType)substituteExpression);
                resetSubstitution();
            }
        }
        // External functions have no body, so the body is visited only for non-external
        // declarations.
        if (e.isExternal() == false) {
            e.getBody().accept(this);
            if (substitutionRegistered) {
               e.setBody(substituteExpression);
               resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(IfExpr e)                 throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // All three branches are required and are visited in condition, then, else order.
        e.getIfExpression().accept(this);
        if (substitutionRegistered) {
            e.setIfExpression(substituteExpression);
            resetSubstitution();
        }
        e.getThenExpression().accept(this);
        if (substitutionRegistered) {
            e.setThenExpression(substituteExpression);
            resetSubstitution();
        }
        e.getElseExpression().accept(this);
        if (substitutionRegistered) {
            e.setElseExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    public void visit(InstanceofExpr e)         throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The operand is visited before its sequence type, and the type must be replaced by a
        // SequenceType.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        e.getSequenceType().accept(this);
        if (substitutionRegistered) {
            e.setSequenceType((SequenceType)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    public void visit(IntersectExceptExpr e)   throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Set operators follow the same two-operand pattern as the other binary expressions.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(LibraryModule e)          throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A library module has an optional version declaration, a required module declaration and
        // an optional prolog, visited in that order.
        if (e.hasVersionDecl()) {
            e.getVersionDecl().accept(this);
            if (substitutionRegistered) {
                e.setVersionDecl((VersionDecl)substituteExpression);
                resetSubstitution();
            }
        }
        e.getModuleDecl().accept(this);
        if (substitutionRegistered) {
            // The module declaration must be replaced by a ModuleDecl.
            e.setModuleDecl((ModuleDecl)substituteExpression);
            resetSubstitution();
        }
        if (e.hasProlog()) {
            e.getProlog().accept(this);
            if (substitutionRegistered) {
                e.setProlog((Prolog)substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(MainModule e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A main module visits its optional version declaration and prolog before the required
        // query body.
        if (e.hasVersionDecl()) {
            e.getVersionDecl().accept(this);
            if (substitutionRegistered) {
                e.setVersionDecl((VersionDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasProlog()) {
            e.getProlog().accept(this);
            if (substitutionRegistered) {
                e.setProlog((Prolog)substituteExpression);
                resetSubstitution();
            }
        }
        // The query body accepts any Expression as its replacement.
        e.getQueryBody().accept(this);
        if (substitutionRegistered) {
            e.setQueryBody(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(ModuleDecl e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The module URI must be replaced by a Literal.
        e.getURI().accept(this);
        if (substitutionRegistered) {
            e.setURI((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(ModuleImport e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The target namespace is required; location hints are visited only when present.
        e.getTargetNamespace().accept(this);
        if (substitutionRegistered) {
            e.setTargetNamespace((Literal)substituteExpression);
            resetSubstitution();
        }
        if (e.hasLocations()) {
            e.getLocations().accept(this);
            if (substitutionRegistered) {
                e.setLocations(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(MultiplicativeExpr e)     throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Multiplicative operands are consumed left first, then right.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(NamespaceDecl e)          throws XQueryException {
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The namespace URI must be replaced by a Literal.
        e.getURI().accept(this);
        if (substitutionRegistered) {
            e.setURI((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(OrderByClause e)          throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The order spec list is visited without a null check, so an OrderByClause is expected to
        // always carry one.
        ExpressionList el = e.getOrderSpecList();
        el.accept(this);
        if (substitutionRegistered) {
            e.setOrderSpecList(substituteExpressionList);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(NameTest e)               throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A name test's only child is its QName.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(OptionDecl e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Only the option name is visited; no other child of the declaration is visited here.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(OrderSpec e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The sort key is required; the collation literal is optional and visited only when set.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        Literal l = e.getCollation();
        if (l != null) {
            l.accept(this);
            if (substitutionRegistered) {
                e.setCollation((Literal)substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(OrExpr e)                 throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Or operands follow the same left-then-right consume-and-clear order.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(Param e)                  throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A parameter's name must be replaced by a VarName, and its optional type declaration by a
        // SequenceType.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((VarName)substituteExpression);
            resetSubstitution();
        }
        Expression expr = e.getTypeDeclaration();
        if (expr != null) {
            expr.accept(this);
            if (substitutionRegistered) {
                e.setTypeDeclaration((SequenceType)substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(PathExpr e)               throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A path is stored as a list of steps, which can be replaced as a whole or step by step.
        e.getSteps().accept(this);
        if (substitutionRegistered) {
            e.setSteps(substituteExpressionList);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(Prolog e)                 throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Declarations are visited only when the prolog has any.
        if (e.hasDeclarations()) {
            e.getDeclarations().accept(this);
            if (substitutionRegistered) {
                e.setDeclarations(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(QuantifiedExpr e)         throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Quantifier bindings are visited before the satisfies condition.
        e.getVariables().accept(this);
        if (substitutionRegistered) {
            e.setVariables(substituteExpressionList);
            resetSubstitution();
        }
        e.getSatisfiesExpression().accept(this);
        if (substitutionRegistered) {
            e.setSatisfiesExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(RangeExpr e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Both bounds of a range are required.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(SchemaAttributeTest e)    throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Schema attribute and element tests each visit only their name.
        e.getAttributeName().accept(this);
        if (substitutionRegistered) {
            e.setAttributeName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(SchemaElementTest e)      throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        e.getElementName().accept(this);
        if (substitutionRegistered) {
            e.setElementName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(SchemaImport e)           throws XQueryException {
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Schema imports follow the same pattern as module imports: required target namespace,
        // then optional locations.
        e.getTargetNamespace().accept(this);
        if (substitutionRegistered) {
            e.setTargetNamespace((Literal)substituteExpression);
            resetSubstitution();
        }
        if (e.hasLocations()) {
            e.getLocations().accept(this);
            if (substitutionRegistered) {
                e.setLocations(substituteExpressionList);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(SequenceType e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The item type may be null and is then skipped; otherwise it accepts any Expression as
        // its replacement.
        Expression expr = e.getItemType();
        if (expr != null) {
            expr.accept(this);
            if (substitutionRegistered) {
                e.setItemType(substituteExpression);
                resetSubstitution();
            }
        }
        prePostFunction.fPost(e);
    }

    public void visit(SingleType e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The atomic type must be replaced by an AtomicType.
        e.getAtomicType().accept(this);
        if (substitutionRegistered) {
            e.setAtomicType((AtomicType)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(TreatExpr e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The operand is visited before the target sequence type.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        e.getSequenceType().accept(this);
        if (substitutionRegistered) {
            e.setSequenceType((SequenceType)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(TypeswitchExpr e)         throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Order: the operand, then the case clause list, the optional default variable and finally
        // the default return expression.
        e.getTypeswitchExpression().accept(this);
        if (substitutionRegistered) {
            e.setTypeswitchExpression(substituteExpression);
            resetSubstitution();
        }
        e.getCaseClauses().accept(this);
        if (substitutionRegistered) {
            e.setCaseClauses(substituteExpressionList);
            resetSubstitution();
        }
        // The default variable name is optional and is skipped when null.
        VarName vn = e.getDefaultVarName();
        if (vn != null) {
            vn.accept(this);
            if (substitutionRegistered) {
                e.setDefaultVarName((VarName)substituteExpression);
                resetSubstitution();
            }
        }
        e.getDefaultReturnExpression().accept(this);
        if (substitutionRegistered) {
            e.setDefaultReturnExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(UnaryExpr e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A unary expression's operand accepts any Expression as its replacement.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(UnionExpr e)              throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Union operands are visited left first, then right.
        e.getLeftHandSide().accept(this);
        if (substitutionRegistered) {
            e.setLeftHandSide(substituteExpression);
            resetSubstitution();
        }
       
        e.getRightHandSide().accept(this);
        if (substitutionRegistered) {
            e.setRightHandSide(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(ValidateExpr e)           throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A validate expression's only child is its operand.
        e.getExpression().accept(this);
        if (substitutionRegistered) {
            e.setExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(VarDecl e)                throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The declared name is a QName, unlike parameters and case clauses, which use a VarName.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        Expression expr = null;

        // the parts visited depend on the kind of variable declaration
        switch (e.getType()) {
            // A prolog variable has an optional type declaration; external ones have no
            // initializing expression to visit.
            case VarDecl.PROLOG:
                expr = e.getTypeDeclaration();
                if (expr != null) {
                    expr.accept(this);
                    if (substitutionRegistered) {
                        e.setTypeDeclaration((SequenceType)substituteExpression);
                        resetSubstitution();
                    }
                }
                if (e.isExternal() == false) {
                    e.getExpression().accept(this);
                    if (substitutionRegistered) {
                        e.setExpression(substituteExpression);
                        resetSubstitution();
                    }
                }
                break;
            // A for binding may carry a positional variable that is itself a VarDecl, visited
            // recursively before the binding expression.
            case VarDecl.FOR:
                expr = e.getTypeDeclaration();
                if (expr != null) {
                    expr.accept(this);
                    if (substitutionRegistered) {
                        e.setTypeDeclaration((SequenceType)substituteExpression);
                        resetSubstitution();
                    }
                }
                VarDecl positionalVar = e.getPositionalVar();
                if (positionalVar != null) {
                    // A positional VarDecl of kind POSITIONAL reaches the case that visits only
                    // its name.
                    positionalVar.accept(this);
                    if (substitutionRegistered) {
                        e.setPositionalVar((VarDecl)substituteExpression);
                        resetSubstitution();
                    }
                }
                e.getExpression().accept(this);
                if (substitutionRegistered) {
                    e.setExpression(substituteExpression);
                    resetSubstitution();
                }
                break;
            // These three kinds share the same shape: an optional type declaration and a required
            // binding expression.
            case VarDecl.LET:
            case VarDecl.QUANTIFIED:
            case VarDecl.WINDOW:
                expr = e.getTypeDeclaration();
                if (expr != null) {
                    expr.accept(this);
                    if (substitutionRegistered) {
                        e.setTypeDeclaration((SequenceType)substituteExpression);
                        resetSubstitution();
                    }
                }
                e.getExpression().accept(this);
                if (substitutionRegistered) {
                    e.setExpression(substituteExpression);
                    resetSubstitution();
                }
                break;
            // These kinds have no type declaration to visit, only the bound expression.
            case VarDecl.TYPESWITCH:
            case VarDecl.TRANSFORM:
                e.getExpression().accept(this);
                if (substitutionRegistered) {
                    e.setExpression(substituteExpression);
                    resetSubstitution();
                }                
                break;
            // Only the name, already visited above, exists for these kinds.
            case VarDecl.POSITIONAL:
            case VarDecl.WINDOW_CONDITION:
                break;
            default:
                // An unknown kind is rejected only when assertions are enabled; otherwise only its
                // name has been visited, and the post-hook still runs.
                assert false;
        }
        prePostFunction.fPost(e);
    }

    public void visit(VarName e)                throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The name must be replaced by a QName.
        e.getName().accept(this);
        if (substitutionRegistered) {
            e.setName((QName)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(VersionDecl e)            throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The version must be replaced by a Literal.
        e.getVersion().accept(this);
        if (substitutionRegistered) {
            e.setVersion((Literal)substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    /**
     * Update Expressions
     */
    public void visit(DeleteExpr e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // A delete has one child, its target.
        e.getTargetExpression().accept(this);
        if (substitutionRegistered) {
            e.setTargetExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(InsertExpr e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The source is visited before the target, each consumed before the next.
        e.getSourceExpression().accept(this);
        if (substitutionRegistered) {
            e.setSourceExpression(substituteExpression);
            resetSubstitution();
        }
        e.getTargetExpression().accept(this);
        if (substitutionRegistered) {
            e.setTargetExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }

    public void visit(RenameExpr e)             throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The target is visited before the expression that supplies the new name.
        e.getTargetExpression().accept(this);
        if (substitutionRegistered) {
            e.setTargetExpression(substituteExpression);
            resetSubstitution();
        }
        e.getNewNameExpression().accept(this);
        if (substitutionRegistered) {
            e.setNewNameExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    public void visit(ReplaceExpr e)            throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // The target is visited before the new-value expression.
        e.getTargetExpression().accept(this);
        if (substitutionRegistered) {
            e.setTargetExpression(substituteExpression);
            resetSubstitution();
        }
        e.getNewValueExpression().accept(this);
        if (substitutionRegistered) {
            e.setNewValueExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    public void visit(TransformExpr e)          throws XQueryException { 
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Copy bindings, the modify clause and the return expression are visited in that order.
        e.getVariables().accept(this);
        if (substitutionRegistered) {
            e.setVariables(substituteExpressionList);
            resetSubstitution();
        }
        e.getModifyExpression().accept(this);
        if (substitutionRegistered) {
            e.setModifyExpression(substituteExpression);
            resetSubstitution();
        }
        e.getReturnExpression().accept(this);
        if (substitutionRegistered) {
            e.setReturnExpression(substituteExpression);
            resetSubstitution();
        }
        prePostFunction.fPost(e);
    }
    
    /**
     * WindowClause
     */
    public void visit(WindowClause e)           throws XQueryException { 
        // The pre-hook runs here for the window clause and runs again, with the post-hook, inside
        // the VarDecl visit below.
        prePostFunction.fPre(e);
        if (substitutionRegistered) return;
        
        // Let the VarDecl visit take care of the inherited parts
        visit((VarDecl)e);
        
        // Start-side bound variables are optional and visited only when present, each one as a
        // VarDecl.
        if (e.hasStartItem()) {
            e.getStartItem().accept(this);
            if (substitutionRegistered) {
                e.setStartItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasStartItemPosition()) {
            e.getStartItemPosition().accept(this);
            if (substitutionRegistered) {
                e.setStartItemPosition((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasStartPreviousItem()) {
            e.getStartPreviousItem().accept(this);
            if (substitutionRegistered) {
                e.setStartPreviousItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasStartNextItem()) {
            e.getStartNextItem().accept(this);
            if (substitutionRegistered) {
                e.setStartNextItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        // The start condition is required and is visited after all start-side variables.
        e.getStartCondition().accept(this);
        if (substitutionRegistered) {
            e.setStartCondition(substituteExpression);
            resetSubstitution();
        }

        // The end side mirrors the start side, but its condition is optional as well.
        if (e.hasEndItem()) {
            e.getEndItem().accept(this);
            if (substitutionRegistered) {
                e.setEndItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasEndItemPosition()) {
            e.getEndItemPosition().accept(this);
            if (substitutionRegistered) {
                e.setEndItemPosition((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasEndPreviousItem()) {
            e.getEndPreviousItem().accept(this);
            if (substitutionRegistered) {
                e.setEndPreviousItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        if (e.hasEndNextItem()) {
            e.getEndNextItem().accept(this);
            if (substitutionRegistered) {
                e.setEndNextItem((VarDecl)substituteExpression);
                resetSubstitution();
            }
        }
        // The end condition is visited only when present and accepts any Expression as its
        // replacement.
        if (e.hasEndCondition()) {
            e.getEndCondition().accept(this);
            if (substitutionRegistered) {
                e.setEndCondition(substituteExpression);
                resetSubstitution();
            }
        }
        // The post-hook runs once the inherited parts and both window bounds have been visited.
        prePostFunction.fPost(e);
    }
    
}
