/*
 * Base visitor that rejects each expression kind it handles by logging and throwing an
 * XQueryException, so a subclass can override just the visits it knows how to translate. Each
 * visit sends its node to one of two helpers: illegalExpression, for kinds the error text says
 * should not reach the algebra stage, and notSupported, for kinds whose translation is not
 * implemented. Both helpers log under the name held in THIS_CLASS_NAME and then throw with code
 * EX0006 from the ExtractorMessage catalogue, so neither returns normally. A caller therefore gets
 * an exception, not a partial result, as soon as it visits a kind that no subclass overrides.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttrCharContent;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.CaseClause;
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
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.CopyNamespacesDecl;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.EmptyOrderDecl;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionVisitor;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Pragma;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.RevalidationDecl;
import com.ellefen.xquery.expr.SchemaAttributeTest;
import com.ellefen.xquery.expr.SchemaElementTest;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

/**
 * Declared abstract and package-private, so it is used only as a superclass inside this package.
 */
abstract class NotSupportedExpressions implements ExpressionVisitor 
{
    /**
     * Used as the source name in both log calls, so log entries from these rejections appear under
     * this name, not under this class's own name.
     */
    protected static final String THIS_CLASS_NAME = "GenerateAlgebraVisitor";
    /**
     * Taken from the shared LogManager instance when the visitor is constructed; each visitor
     * object holds its own reference.
     */
    protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;
    
    
    /**
     * Logs the node's expression name and text, then always throws, so a visit that calls this
     * never falls through to code after it.
     */
    protected void notSupported(Expression expression) throws XQueryException
    {
        _logger.log(THIS_CLASS_NAME, 
                "notSupported",
                new StringBuffer().
                append("TODO: not yet implemented translation: (").
                append(expression.getExpressionName()).
                append("): ").
                append(expression).
                toString());
        // Uses the same error code as illegalExpression, so callers can only tell the two cases
        // apart by the message text.
        throw new XQueryException("EX0006",  ExtractorMessage.Messages,
                new StringBuffer().
                append("Not supported expression (").
                append(expression.getExpressionName()).
                append("): ").
                append(expression).
                toString());
    }
    /**
     * For kinds that earlier stages are expected to have removed; hitting it means a node got
     * through unconverted, not that the query asked for something unsupported.
     */
    protected void illegalExpression(Expression expression) throws XQueryException
    {
        _logger.log(THIS_CLASS_NAME, 
                    "illegalExpression",
                    new StringBuffer().
                    append("Unexpected expression (should not reach extractor-algebra): (").
                    append(expression.getExpressionName()).
                    append("): ").
                    append(expression).
                    toString());
        
        // Thrown unconditionally after the log entry; the message repeats the expression name and
        // text so the offending node can be found.
        throw new XQueryException("EX0006",  ExtractorMessage.Messages, 
                new StringBuffer().
                append("Illegal expression: (should not reach extractor-algebra): (").
                append(expression.getExpressionName()).
                append("): ").
                append(expression).
                toString());
    }
    
    /**
     * Path expressions, axis steps and the context item are all treated as illegal; a subclass
     * that wants to accept one must override the matching visit here.
     */
    public void visit(PathExpr expression) throws XQueryException
    {
        illegalExpression(expression);
    }    
    
    public void visit(AxisStep expression) throws XQueryException
    {
        illegalExpression(expression);
    }    
    

    public void visit(ContextItemExpr expression) throws XQueryException
    {
        illegalExpression(expression);
    }
    
    
    /**
     * The kind tests from here through PITest are all illegal; none of them reaches notSupported.
     */
    public void visit(AnyKindTest anyKindTest) throws XQueryException
    {
        illegalExpression(anyKindTest);
    }

    public void visit(NameTest nameTest) throws XQueryException
    {
        illegalExpression(nameTest);
    }
    
    public void visit(DocumentTest documentTest) throws XQueryException
    {
        illegalExpression(documentTest);
    }
    
    public void visit(ElementTest elementTest) throws XQueryException
    {
        illegalExpression(elementTest);
    }
    
    public void visit(AttributeTest attrTest) throws XQueryException
    {
        illegalExpression(attrTest);
    }
    
    public void visit(TextTest textTest) throws XQueryException
    {
        illegalExpression(textTest);
    }
    
    public void visit(CommentTest commentTest) throws XQueryException
    {
        illegalExpression(commentTest);
    }
    
    public void visit(PITest piTest) throws XQueryException
    {
        illegalExpression(piTest);
    }

    
    /**
     * Attributes and attribute values fall on the illegal side as well, unlike the attribute and
     * element character content visits further down, which are only not supported.
     */
    public void visit(Attribute attribute) throws XQueryException
    {
        illegalExpression(attribute);
    }
    
    public void visit(AttributeValue attrValue) throws XQueryException
    {
        illegalExpression(attrValue);
    }
    
    /**
     * Direct element constructors are illegal, while the direct and computed comment and
     * processing-instruction constructors further down are only not supported.
     */
    public void visit(DirElemConstructor dirElemConstructor) throws XQueryException
    {
        illegalExpression(dirElemConstructor);
    }
    
    /**
     * Computed attribute, document and text constructors share the illegal route; each is a
     * separate overload, so changing one leaves the others throwing.
     */
    public void visit(CompAttrConstructor compAttrConstructor) throws XQueryException
    {
        illegalExpression(compAttrConstructor);
    }
    
    public void visit(CompDocConstructor compDocConstructor) throws XQueryException
    {
        illegalExpression(compDocConstructor);
    }
    
    public void visit(CompTextConstructor compTextConstructor) throws XQueryException
    {
        illegalExpression(compTextConstructor);
    }

    /**
     * Computed names are treated as illegal at this stage.
     */
    public void visit(CompNCName ncname) throws XQueryException
    {
        illegalExpression(ncname);
    }

    /**
     * CastExpr is illegal here, whereas CastableExpr below is only not supported, so the two give
     * different messages for related syntax.
     */
    public void visit(CastExpr castExpr) throws XQueryException
    {
        illegalExpression(castExpr);
    }
    
    /**
     * Function declarations and their parameters both go to illegalExpression.
     */
    public void visit(FunctionDecl funcDecl) throws XQueryException
    {
        illegalExpression(funcDecl);
    }
 
    public void visit(Param param) throws XQueryException
    {
        illegalExpression(param);
    }    

    /**
     * The default namespace declaration is illegal here, while BaseURIDecl, DefaultCollationDecl
     * and the other prolog declarations below go to notSupported.
     */
    public void visit(DefaultNamespaceDecl defaultNSDecl) throws XQueryException
    {
        illegalExpression(defaultNSDecl);
    }    
    
    /**
     * Library and main modules, module declarations, module imports and namespace declarations all
     * take the illegal route.
     */
    public void visit(LibraryModule libModule) throws XQueryException
    {
        illegalExpression(libModule);
    }    

    public void visit(MainModule mainModule) throws XQueryException
    {
        illegalExpression(mainModule);
    }    

    public void visit(ModuleDecl moduleDecl) throws XQueryException
    {
        illegalExpression(moduleDecl);
    }    
 
    public void visit(ModuleImport moduleImport) throws XQueryException
    {
        illegalExpression(moduleImport);
    }
    
    public void visit(NamespaceDecl namespaceDecl) throws XQueryException
    {
        illegalExpression(namespaceDecl);
    }    
    
    
    

    

    /**
     * From here on most visits go to notSupported, meaning the construct is recognised but has no
     * translation; the exception is CompElemConstructor further down.
     */
    public void visit(BaseURIDecl baseURIDecl) throws XQueryException
    {
        notSupported(baseURIDecl);
    }
    

    /**
     * A case clause is rejected on its own as well as through TypeswitchExpr, so neither can pass
     * through unhandled.
     */
    public void visit(CaseClause caseClause) throws XQueryException
    {
        notSupported(caseClause);
    }    

    /**
     * Castable, instance-of, intersect/except and range expressions all end with the same EX0006
     * exception.
     */
    public void visit(CastableExpr castableExpr) throws XQueryException
    {
        notSupported(castableExpr);
    }    

    public void visit(DefaultCollationDecl defColDecl) throws XQueryException
    {
        notSupported(defColDecl);
    }    
    
    public void visit(Pragma pragma) throws XQueryException
    {
        notSupported(pragma);
    }    
        
    public void visit(InstanceofExpr instanceOf) throws XQueryException
    {
        notSupported(instanceOf);
    }    

    public void visit(IntersectExceptExpr intersectExp) throws XQueryException
    {
        notSupported(intersectExp);
    }    

    /**
     * Ordering is rejected both at the OrderSpec and at the whole OrderByClause.
     */
    public void visit(OrderSpec orderSpec) throws XQueryException
    {
        notSupported(orderSpec);
    }
    
    public void visit(OrderByClause orderByClause) throws XQueryException
    {
        notSupported(orderByClause);
    }
    
    /**
     * QName nodes are not supported when visited directly.
     */
    public void visit(QName qname) throws XQueryException
    {
        notSupported(qname);
    }    
    
    public void visit(RangeExpr rangeExpr) throws XQueryException
    {
        notSupported(rangeExpr);
    }    
    
    public void visit(SchemaImport schemaImport) throws XQueryException
    {
        notSupported(schemaImport);
    }    
    
    /**
     * Sequence types, single types, any-item types and atomic types are all not supported, so any
     * type annotation that is visited stops the walk.
     */
    public void visit(SequenceType seqType) throws XQueryException
    {
        notSupported(seqType);
    }

    public void visit(SingleType singleType) throws XQueryException
    {
        notSupported(singleType);
    }
    

    /**
     * Treat, typeswitch, union and validate expressions all fail with the not-supported message.
     */
    public void visit(TreatExpr treatExpr) throws XQueryException
    {
        notSupported(treatExpr);
    }    
    
    public void visit(TypeswitchExpr typeswitchExpr) throws XQueryException
    {
        notSupported(typeswitchExpr);
    }    
    
    public void visit(UnionExpr unionExpr) throws XQueryException
    {
        notSupported(unionExpr);
    }
    
    public void visit(ValidateExpr validateExpr) throws XQueryException
    {
        notSupported(validateExpr);
    }
    
    /**
     * Variable declarations and the version declaration are not supported.
     */
    public void visit(VarDecl varDecl) throws XQueryException
    {
        notSupported(varDecl);
    }
    
    public void visit(VersionDecl versionDecl) throws XQueryException
    {
        notSupported(versionDecl);
    }
    
    public void visit(AnyItemType anyItemType) throws XQueryException
    {
        notSupported(anyItemType);
    }

    public void visit(AtomicType atomicType) throws XQueryException
    {
        notSupported(atomicType);
    }

    /**
     * Character content of attributes and elements is not supported, unlike the attribute nodes
     * above, which are illegal.
     */
    public void visit(AttrCharContent attrCharContent) throws XQueryException
    {
        notSupported(attrCharContent);
    }

    public void visit(ElementCharContent elementCharContent) throws XQueryException
    {
        notSupported(elementCharContent);
    }

    /**
     * Visiting a Prolog node itself stops the walk before any of its declarations are reached.
     */
    public void visit(Prolog prolog) throws XQueryException
    {
        notSupported(prolog);
    }
    
    /**
     * The boundary-space, copy-namespaces, empty-order, option and ordering-mode declarations
     * below share the not-supported route.
     */
    public void visit(BoundarySpaceDecl boundarySpaceDecl) throws XQueryException
    {
        notSupported(boundarySpaceDecl);
    }

    public void visit(CopyNamespacesDecl copyNamespacesDecl) throws XQueryException
    {
        notSupported(copyNamespacesDecl);
    }
    
    public void visit(EmptyOrderDecl emptyOrderDecl) throws XQueryException
    {
        notSupported(emptyOrderDecl);
    }

    public void visit(OptionDecl optionDecl) throws XQueryException
    {
        notSupported(optionDecl);
    }
    
    public void visit(OrderingModeDecl orderingModeDecl) throws XQueryException
    {
        notSupported(orderingModeDecl);
    }


    
    /**
     * Processing-instruction constructors, direct and computed, are not supported.
     */
    public void visit(CompPIConstructor compPIConstructor) throws XQueryException
    {
        notSupported(compPIConstructor);
    }
    
    public void visit(DirPIConstructor dirPIConstructor) throws XQueryException
    {
        notSupported(dirPIConstructor);
    }
    
    /**
     * Filter expressions are not supported.
     */
    public void visit(FilterExpr filterExpression) throws XQueryException
    {
        notSupported(filterExpression);
    }

    /**
     * Comment constructors, computed and direct, are not supported.
     */
    public void visit(CompCommentConstructor compCommConstr) throws XQueryException
    {
        notSupported(compCommConstr);
    }

    public void visit(DirCommentConstructor dirCommentConstr) throws XQueryException
    {
        notSupported(dirCommentConstr);
    }

    
    /**
     * The one visit among these later overloads that goes to illegalExpression, so a computed
     * element constructor gets the illegal message, not the not-supported one.
     */
    public void visit(CompElemConstructor compElemConstr) throws XQueryException
    {
        illegalExpression(compElemConstr);
    }
    
    
    /**
     * The construction declaration and the schema attribute and element tests are not supported.
     */
    public void visit(ConstructionDecl constructionDecl) throws XQueryException
    {
        notSupported(constructionDecl);
    }
    
    public void visit(SchemaAttributeTest schemaAttributeTest) throws XQueryException
    {
        notSupported(schemaAttributeTest);
    }

    public void visit(SchemaElementTest schemaElementTest) throws XQueryException
    {
        notSupported(schemaElementTest);
    }
    
    /**
     * The update expressions here (insert, delete, rename, replace, transform) are all rejected as
     * not supported.
     */
    public void visit(InsertExpr insertExpr) throws XQueryException
    {
        notSupported(insertExpr);
    }
    
    public void visit(DeleteExpr deleteExpr) throws XQueryException
    {
        notSupported(deleteExpr);
    }

    public void visit(RenameExpr renameExpr) throws XQueryException
    {
        notSupported(renameExpr);
    }

    public void visit(ReplaceExpr replaceExpr) throws XQueryException
    {
        notSupported(replaceExpr);
    }
    
    public void visit(TransformExpr transformExpr) throws XQueryException
    {
        notSupported(transformExpr);
    }
    
    /**
     * The revalidation declaration is not supported.
     */
    public void visit(RevalidationDecl revalidationDecl) throws XQueryException
    {
        notSupported(revalidationDecl);
    }
   
    /**
     * Window clauses are not supported.
     */
    public void visit(WindowClause windowClause) throws XQueryException
    {
        notSupported(windowClause);
    }

}
