/*
 * Walks an XQuery expression tree and asserts that typing is complete below any typed node: once
 * an expression carries a non-null XQType, every descendant whose kind TypeVisitor.exprHasXQType
 * marks as type-bearing must carry one too. Each visit method passes a node and its parts to one
 * of three handle overloads. Each overload checks the node against the flag inherited from its
 * ancestors, widens the isTyped flag if the node itself is typed, descends, and restores the flag
 * on the way back. Nodes with empty visits stop the walk and are never checked themselves. A
 * violation surfaces only as an AssertionError when assertions are enabled.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompNCName;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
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
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.XQueryException;

public class ExprCheckXQTypesVisitor extends ExprAllVisitor
{
    /**
     * Starts from a fresh visitor with isTyped false, so the root is never judged and only its
     * descendants can fail. The result is true whenever the walk finishes, so a broken tree shows
     * up as an AssertionError or an XQueryException from the walk, not as false.
     */
    public static boolean checkXQTypes(Expression expr, TypeVisitor typeVisitor) throws XQueryException
    {
        assert expr != null;
        assert typeVisitor != null;
        
        ExprCheckXQTypesVisitor visitor = new ExprCheckXQTypesVisitor();
        visitor.typeVisitor = typeVisitor;
        visitor.isTyped = false;
        expr.accept(visitor);
        return true;
    }
    
    /**
     * Binary operators use the left/right overload, which checks the operator once and walks both
     * operands under the same inherited flag.
     */
    public void visit(AdditiveExpr expr) throws XQueryException
    {
        handle(expr);
    }
    
    public void visit(AndExpr expr) throws XQueryException
    {
        handle(expr);
    }
    
    /**
     * An empty visit ends the walk here: the node gets no check of its own and nothing below it is
     * visited.
     */
    public void visit(AnyItemType itemType) throws XQueryException
    {
    }
    
    public void visit(AnyKindTest anyKindTest) throws XQueryException
    {
    }
    
    /**
     * The atomic type is judged against its ancestors, and its name is then walked under the
     * widened flag.
     */
    public void visit(AtomicType atomicType) throws XQueryException
    {
        handle(atomicType, atomicType.getName());
    }
    
    public void visit(Attribute attribute) throws XQueryException
    {
        handle(attribute, attribute.getValue());
    }
    
    public void visit(AttrCharContent attrCharContent) throws XQueryException
    {
    }
    
    /**
     * Each optional part goes through its own handle call, so the test is checked once per part
     * present and not at all for a bare attribute().
     */
    public void visit(AttributeTest attributeTest) throws XQueryException
    {
        if (attributeTest.hasAttributeName()) {
            handle(attributeTest, attributeTest.getAttributeName());
        }
        if (attributeTest.hasTypeName()) {
            handle(attributeTest, attributeTest.getTypeName());
        }
    }
    
    public void visit(AttributeValue attributeValue) throws XQueryException
    {
        if (attributeValue.hasContent()) {
            handle(attributeValue, attributeValue.getContent());
        }
    }
    
    /**
     * The node test is always walked, and the predicate list only when there is one.
     */
    public void visit(AxisStep axisStep) throws XQueryException
    {
        handle(axisStep, axisStep.getNodeTest());
        if (axisStep.hasPredicates()) {
            handle(axisStep, axisStep.getPredicates());
        }
    }
    
    public void visit(CastableExpr castableExpr) throws XQueryException
    {
        handle(castableExpr, castableExpr.getExpression());
        handle(castableExpr, castableExpr.getSingleType());
    }
    
    public void visit(CastExpr castExpr) throws XQueryException
    {
        handle(castExpr, castExpr.getExpression());
        handle(castExpr, castExpr.getSingleType());
    }
    
    public void visit(CommentTest commentTest) throws XQueryException
    {
    }
    
    public void visit(ComparisonExpr comparisonExpr) throws XQueryException
    {
        handle(comparisonExpr);
    }
    
    /**
     * The name is always walked, and the content expression only when the constructor has one.
     */
    public void visit(CompAttrConstructor compAttrConstructor) throws XQueryException
    {
        handle(compAttrConstructor, compAttrConstructor.getName());
        if (compAttrConstructor.hasExpression()) {
            handle(compAttrConstructor, compAttrConstructor.getExpression());
        }
    }
    
    public void visit(CompDocConstructor compDocConstructor) throws XQueryException
    {
        handle(compDocConstructor, compDocConstructor.getExpression());
    }
    
    public void visit(CompElemConstructor compElemConstructor) throws XQueryException
    {
        handle(compElemConstructor, compElemConstructor.getName());
        if (compElemConstructor.hasExpression()) {
            handle(compElemConstructor, compElemConstructor.getExpression());
        }
    }
    
    public void visit(CompNCName compNCName) throws XQueryException
    {
    }
    
    public void visit(CompTextConstructor compTextConstructor) throws XQueryException
    {
        handle(compTextConstructor, compTextConstructor.getExpression());
    }
    
    public void visit(CompCommentConstructor compCommentConstructor) throws XQueryException
    {
        handle(compCommentConstructor, compCommentConstructor.getExpression());
    }
    
    /**
     * Only the character content is walked, and only when present; with no characters this node is
     * never checked.
     */
    public void visit(CompPIConstructor compPIConstructor) throws XQueryException
    {
        if (compPIConstructor.hasCharacters()) {
            handle(compPIConstructor, compPIConstructor.getCharacters());
        }
    }
    
    public void visit(ConstructionDecl constructionDecl) throws XQueryException
    {
    }
    
    public void visit(CopyNamespacesDecl copyNamespacesDecl) throws XQueryException
    {
    }
    
    /**
     * Only an inner element test is walked; a bare document-node() test is neither checked nor
     * descended.
     */
    public void visit(DocumentTest documentTest) throws XQueryException
    {
        if (documentTest.hasElementTest()) {
            handle(documentTest, documentTest.getElementTest());
        }
    }
    
    public void visit(DirCommentConstructor dirCommentConstructor) throws XQueryException
    {
    }
    
    /**
     * Walks the name, then the attributes and then the content; each goes through a separate
     * handle call, so the constructor is checked once per part walked.
     */
    public void visit(DirElemConstructor dirElemConstructor) throws XQueryException
    {
        handle(dirElemConstructor, dirElemConstructor.getName());
        if (dirElemConstructor.hasAttributes()) {
            handle(dirElemConstructor, dirElemConstructor.getAttributes());
        }
        if (dirElemConstructor.hasContent()) {
            handle(dirElemConstructor, dirElemConstructor.getContent());
        }
    }
    
    public void visit(DirPIConstructor dirPIConstructor) throws XQueryException
    {
    }
    
    public void visit(ElementCharContent elementCharContent) throws XQueryException
    {
    }
    
    public void visit(ElementTest elementTest) throws XQueryException
    {
        if (elementTest.hasElementName()) {
            handle(elementTest, elementTest.getElementName());
        }
        if (elementTest.hasTypeName()) {
            handle(elementTest, elementTest.getTypeName());
        }
    }
    
    public void visit(EmptyOrderDecl emptyOrderDecl) throws XQueryException
    {
    }
    
    /**
     * The comma-separated sequence is walked as a list, each item under the flag derived from this
     * Expr.
     */
    public void visit(Expr expr) throws XQueryException
    {
        handle(expr, expr.getSequence());
    }
    
    /**
     * A list has no type of its own and is not checked. The flag is saved and restored around each
     * item so that one item's subtree cannot change the state the next item starts from.
     */
    public void visit(ExpressionList exprList) throws XQueryException
    {
        int size = exprList.size();
        for (int i = 0; i < size; i++) {
            boolean isTyped = this.isTyped; 
            exprList.get(i).accept(this);
            this.isTyped = isTyped;
        }
    }
    
    public void visit(FilterExpr filterExpr) throws XQueryException
    {
        handle(filterExpr, filterExpr.getExpression());
        if (filterExpr.hasPredicates()) {
            handle(filterExpr, filterExpr.getPredicates());
        }
    }
    
    /**
     * The variable clauses, the optional where and order by clauses, and the return expression are
     * each walked under the FLWOR's own typing state.
     */
    public void visit(FLWORExpr FLWORExpr) throws XQueryException
    {
        handle(FLWORExpr, FLWORExpr.getVariables());
        if (FLWORExpr.hasWhereClause()) {
            handle(FLWORExpr, FLWORExpr.getWhereClause());
        }
        if (FLWORExpr.hasOrderByClause()) {
            handle(FLWORExpr, FLWORExpr.getOrderByClause());
        }
        handle(FLWORExpr, FLWORExpr.getReturnExpression());
    }
    
    public void visit(FunctionCall functionCall) throws XQueryException
    {
        handle(functionCall, functionCall.getName());
        if (functionCall.hasArguments()) {
            handle(functionCall, functionCall.getArguments());
        }
    }
    
    /**
     * An external function has no body, so only its name, parameters and result type are walked.
     */
    public void visit(FunctionDecl functionDecl) throws XQueryException
    {
        handle(functionDecl, functionDecl.getName());
        if (functionDecl.hasParameters()) {
            handle(functionDecl, functionDecl.getParameters());
        }
        if (functionDecl.hasResultType()) {
            handle(functionDecl, functionDecl.getResultType());
        }
        if (!functionDecl.isExternal()) {
            handle(functionDecl, functionDecl.getBody());
        }
    }
    
    /**
     * All three branches are walked unconditionally, so each getter must return a non-null
     * expression.
     */
    public void visit(IfExpr ifExpr) throws XQueryException
    {
        handle(ifExpr, ifExpr.getIfExpression());
        handle(ifExpr, ifExpr.getThenExpression());
        handle(ifExpr, ifExpr.getElseExpression());
    }
    
    public void visit(InstanceofExpr instanceofExpr) throws XQueryException
    {
        handle(instanceofExpr, instanceofExpr.getExpression());
        handle(instanceofExpr, instanceofExpr.getSequenceType());
    }
    
    public void visit(IntersectExceptExpr intersectExceptExpr) throws XQueryException
    {
        handle(intersectExceptExpr);
    }
    
    public void visit(Literal literal) throws XQueryException
    {
    }
    
    /**
     * The version declaration and prolog are optional, but the query body is always walked.
     */
    public void visit(MainModule mainModule) throws XQueryException
    {
        if (mainModule.hasVersionDecl()) {
            handle(mainModule, mainModule.getVersionDecl());
        }
        if (mainModule.hasProlog()) {
            handle(mainModule, mainModule.getProlog());
        }
        handle(mainModule, mainModule.getQueryBody());
    }
    
    public void visit(MultiplicativeExpr multiplicativeExpr) throws XQueryException
    {
        handle(multiplicativeExpr);
    }
    
    public void visit(NameTest nameTest) throws XQueryException
    {
        handle(nameTest, nameTest.getName());
    }
    
    public void visit(OptionDecl optionDecl) throws XQueryException
    {
        handle(optionDecl, optionDecl.getName());
    }
    
    public void visit(OrderByClause orderByClause) throws XQueryException
    {
        handle(orderByClause, orderByClause.getOrderSpecList());
    }
    
    public void visit(OrderingModeDecl orderingModeDecl) throws XQueryException
    {
    }
    
    public void visit(OrderSpec orderSpec) throws XQueryException
    {
        handle(orderSpec, orderSpec.getExpression());
        if (orderSpec.hasCollation()) {
            handle(orderSpec, orderSpec.getCollation());
        }
    }
    
    public void visit(OrExpr orExpr) throws XQueryException
    {
        handle(orExpr);
    }
    
    public void visit(PITest PITest) throws XQueryException
    {
    }
    
    /**
     * Path steps are walked as a list, each step starting from the flag derived from the path.
     */
    public void visit(PathExpr pathExpr) throws XQueryException
    {
        handle(pathExpr, pathExpr.getSteps());
    }
    
    public void visit(Pragma pragma) throws XQueryException
    {
    	handle(pragma, pragma.getName());
    }
    
    public void visit(QName qName) throws XQueryException
    {
    }
    
    /**
     * Binding variables come before the satisfies expression, each walked under the quantified
     * expression's typing state.
     */
    public void visit(QuantifiedExpr quantifiedExpr) throws XQueryException
    {
        handle(quantifiedExpr, quantifiedExpr.getVariables());
        handle(quantifiedExpr, quantifiedExpr.getSatisfiesExpression());
    }
    
    public void visit(RangeExpr rangeExpr) throws XQueryException
    {
        handle(rangeExpr);
    }
    
    public void visit(SchemaAttributeTest schemaAttributeTest) throws XQueryException
    {
        handle(schemaAttributeTest, schemaAttributeTest.getAttributeName());
    }
    
    public void visit(SchemaElementTest schemaElementTest) throws XQueryException
    {
        handle(schemaElementTest, schemaElementTest.getElementName());
    }
    
    /**
     * Only indicators that admit items have an item type to walk. SequenceType.ZERO, the empty
     * sequence, has none, so nothing below it is visited. Any other value trips the assertion.
     */
    public void visit(SequenceType sequenceType) throws XQueryException
    {
        switch (sequenceType.getOccurrenceIndicator()) {
          case SequenceType.ZERO_OR_ONE:
          case SequenceType.ZERO_OR_MORE:
          case SequenceType.ONE_OR_MORE:
          case SequenceType.ONE:
            handle(sequenceType, sequenceType.getItemType());
            break;
          case SequenceType.ZERO:
            break;
          default:
            assert false;
            break;
        }
    }
    
    public void visit(SingleType singleType) throws XQueryException
    {
        handle(singleType, singleType.getAtomicType());
    }
    
    public void visit(TextTest textTest) throws XQueryException
    {
    }
    
    public void visit(TreatExpr treatExpr) throws XQueryException
    {
        handle(treatExpr, treatExpr.getExpression());
        handle(treatExpr, treatExpr.getSequenceType());
    }
    
    public void visit(UnaryExpr unaryExpr) throws XQueryException
    {
        handle(unaryExpr, unaryExpr.getExpression());
    }
    
    public void visit(UnionExpr unionExpr) throws XQueryException
    {
        handle(unionExpr);
    }
    
    /**
     * The name is always walked first, then the parts each kind can have. FOR alone adds a
     * positional variable. FOR, LET and QUANTIFIED always walk their binding expression, while
     * PROLOG walks it only when not external. POSITIONAL has nothing more. TYPESWITCH and unknown
     * kinds trip an assertion.
     */
    public void visit(VarDecl varDecl) throws XQueryException
    {
        handle(varDecl, varDecl.getName());
        switch (varDecl.getType()) {
          case VarDecl.FOR:
            if (varDecl.hasPositionalVar()) {
                handle(varDecl, varDecl.getPositionalVar());
            }
            if (varDecl.hasTypeDeclaration()) {
                handle(varDecl, varDecl.getTypeDeclaration());
            }
            handle(varDecl, varDecl.getExpression());
            break;
          case VarDecl.LET:
            if (varDecl.hasTypeDeclaration()) {
                handle(varDecl, varDecl.getTypeDeclaration());
            }
            handle(varDecl, varDecl.getExpression());
            break;
          case VarDecl.QUANTIFIED:
            if (varDecl.hasTypeDeclaration()) {
                handle(varDecl, varDecl.getTypeDeclaration());
            }
            handle(varDecl, varDecl.getExpression());
            break;
          case VarDecl.PROLOG:
            if (varDecl.hasTypeDeclaration()) {
                handle(varDecl, varDecl.getTypeDeclaration());
            }
            if (!varDecl.isExternal()) {
                handle(varDecl, varDecl.getExpression());
            }
            break;
          case VarDecl.POSITIONAL:
            break;
          case VarDecl.TYPESWITCH:
            assert false;
            break;
          default:
            assert false;
            break;
        }
    }
    
    public void visit(VarName varName) throws XQueryException
    {
        handle(varName, varName.getName());
    }
    
    /**
     * Judges a node only by its ancestors. When isTyped is false the node is in an untyped region
     * and passes whatever its own type is. When isTyped is true, a null XQType fails the assertion
     * only if exprHasXQType says the node's kind should carry one.
     */
    private void check(Expression expr)
    {
        if (this.isTyped && TypeVisitor.exprHasXQType(expr.getExpressionKind())) {
            if (expr.getXQType() == null) {
                assert expr.getXQType() != null;
            }
        }
    }
    
    /**
     * check runs before expr's own type is folded into the flag. Trace: an untyped FLWOR holds a
     * typed IfExpr whose condition C is untyped but of a type-bearing kind. check(if) sees false
     * and passes. The flag then turns true, so check(C) asserts when C handles its own children.
     * Restoring afterwards keeps a typed subtree from marking its siblings typed.
     */
    private void handle(Expression expr, Expression childExpr) throws XQueryException
    {
        boolean isTyped = this.isTyped;
        check(expr);
        this.isTyped = this.isTyped || (expr.getXQType() != null);
        childExpr.accept(this);
        this.isTyped = isTyped;
    }
    
    /**
     * Recomputing the flag before each side gives the right operand the same starting state as the
     * left, whatever the left walk left behind.
     */
    private void handle(LeftRightHandSideExpression expr) throws XQueryException
    {
        boolean isTyped = this.isTyped;
        check(expr);
        this.isTyped = isTyped || (expr.getXQType() != null);
        expr.getLeftHandSide().accept(this);
        this.isTyped = isTyped || (expr.getXQType() != null);
        expr.getRightHandSide().accept(this);
        this.isTyped = isTyped;
    }
    
    /**
     * The parent is checked once even for an empty list. Each item starts from the flag derived
     * from the parent, and the flag is put back after every item.
     */
    private void handle(Expression expr, ExpressionList exprList) throws XQueryException
    {
        boolean isTyped = this.isTyped;
        check(expr);
        ExpressionIterator it = exprList.iterator();
        while (it.hasNext()) {
            Expression item = it.next();
            this.isTyped = isTyped || (expr.getXQType() != null);
            item.accept(this);
            this.isTyped = isTyped;
        }
    }
    
    private TypeVisitor typeVisitor;
    
    /**
     * True while the walk is below at least one ancestor with a non-null XQType; every handle
     * overload and the list visit save it and put it back.
     */
    private boolean isTyped;
}
