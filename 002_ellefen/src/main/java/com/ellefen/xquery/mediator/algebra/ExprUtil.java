/*
 * Static helpers for code that rewrites the parsed XQuery expression tree. Most methods are
 * predicates that test an expression's kind, its built-in function code or its shape, such as
 * one-clause FLWORs, fn:doc and collection calls with a literal or variable argument, or paths
 * that start at a variable. Nearly every predicate checks getExpressionKind before it casts, so a
 * node of another kind gives false rather than a ClassCastException, and many Expression overloads
 * dispatch to a PathExpr overload that looks only at the first step. Factory methods build new
 * calls, variables, literals and SequenceTypes, and the type factories pass their result through a
 * visitor that rewrites QName prefixes. Pass-through declarations keep their state in the map
 * returned by PrepareContextImpl: setAllParamPassThroughFunctionDecl saves each parameter's
 * declared type there before atomizing it, and resetAllParamPassThroughFunctionDecl later reads
 * that saved type back, so the two are used as a pair.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xquery.Constants;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AnyItemType;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CommentTest;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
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
import com.ellefen.xquery.expr.KindTest;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQNodeType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.typing.XQTypeOperation;
import com.ellefen.xquery.typing.XQTypeUnion;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.expr.NodeKind;

/**
 * Holds no instance state: every member is static, the only field is a constant string, and the
 * nested visitors are private.
 */
public class ExprUtil
{
    /**
     * The literal text that isLiteralWithElleFenUpdate and isFnConcatWithElleFenUpdate look for, and
     * that the createLiteralWithElleFenUpdate methods build.
     */
    public static final String sElleFenUpdate = "ellefen-update:";    

    //
    // a FLWORExpr with one let clause and variable name as the return
    // example:
    /*
       let $i := (1,2,3,4) return $i
     */
    public static boolean isOneLetFLWOR(Expression expr)
    {
        assert(expr != null);
          
        boolean result = false;
        if(expr.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flworExpr = (FLWORExpr)expr;
            ExpressionList variables = flworExpr.getVariables();
            // Only the first clause is read here, and the size check that follows makes sure it is
            // the only one. Unlike isLetReturnFLWOR, a type declaration or a where or order by
            // clause does not stop a match, so let $i as xs:integer := 1 where $i return $i still
            // returns true.
            VarDecl firstVarDecl = (VarDecl)variables.iterator().next();
            if(variables.size() == 1 &&
               firstVarDecl.getType() == VarDecl.LET)
            {
                // The return must be a bare variable whose local name equals the bound one;
                // prefixes are not compared, so a return of $p:i matches a binding of $i.
                if(flworExpr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME &&
                   ((VarName)flworExpr.getReturnExpression()).getName().getLocalPart().equals(
                       firstVarDecl.getName().getLocalPart()))
                   result = true;
            }
        }

        return result;
    }

    //
    // a FLWORExpr with one 'let' binding and only a return expression
    public static boolean isLetReturnFLWOR(Expression expr)
        throws XQueryException
    {
        assert(expr != null);
          
        boolean result = false;
        if(expr.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flworExpr = (FLWORExpr)expr;
            ExpressionList variables = flworExpr.getVariables();
            VarDecl firstVarDecl = (VarDecl)variables.iterator().next();
            // Matches let $x := E return $x with no type declaration and no where or order by
            // clause. Such a FLWOR yields exactly E, which is the expression removeRedundantFLWOR
            // hands back.
            if(variables.size() == 1 &&
               firstVarDecl.getType() == VarDecl.LET)
            {
                //
                // we want to take all the information into account before inlining. 
                if(!firstVarDecl.hasTypeDeclaration() &&
                   !flworExpr.hasOrderByClause() &&
                   !flworExpr.hasWhereClause() &&
                   flworExpr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME &&
                   ((VarName)flworExpr.getReturnExpression()).getName().getLocalPart().equals(
                   firstVarDecl.getName().getLocalPart()))
                   result = true;
            }
        }

        return result;
    }
 
    public static boolean isForReturnFLWOR(Expression expr)
        throws XQueryException
    {
        boolean result = false;

        if(expr.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flworExpr = (FLWORExpr)expr;
            ExpressionList variables = flworExpr.getVariables();
            VarDecl firstVarDecl = (VarDecl)variables.iterator().next();
            // Same test as isLetReturnFLWOR but for a single for clause, with one extra condition:
            // a positional variable, as in for $x at $p in E, also makes the result false.
            if(variables.size() == 1 &&
               firstVarDecl.getType() == VarDecl.FOR)
            {
                //
                // we want to take all the information into account before inlining. 
                if(!firstVarDecl.hasTypeDeclaration() &&
                   !firstVarDecl.hasPositionalVar() &&
                   !flworExpr.hasOrderByClause()   &&
                   !flworExpr.hasWhereClause()  &&
                   flworExpr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME &&
                   ((VarName)flworExpr.getReturnExpression()).getName().getLocalPart().equals(
                   firstVarDecl.getName().getLocalPart()))
                   result = true;
            }
        }

        return result;
    }
  
    public static boolean isFilterAtomicType(FilterExpr filterExpr)
    {
        assert(filterExpr != null);

        boolean result = false;

        //
        // examples: [true], [$x], [$x = $y], [true = true]
        // not handled: [position() = last()], [. != "X"] 
        if(filterExpr.hasPredicates())   
        {
            // The base of the filter must be a variable whose static type is atomic, or a literal
            // or parenthesized sequence of literals; any other base, such as a path or a call,
            // leaves result false.
            if(filterExpr.getExpression().getExpressionKind() == Expression.VAR_NAME)
            {
                // getXQTypeOrNone is used rather than getXQType, so the check still reads a type
                // object when the variable carries none of its own.
                if(((VarName)filterExpr.getExpression()).getXQTypeOrNone().isAtomicType())
                    result = isAtomicPredicate(filterExpr);
            }
            else if(isLiteralOrSequenceOfLiterals(filterExpr.getExpression()))
                result = isAtomicPredicate(filterExpr);
        }

        return result;
    }

    public static boolean isIntegerLiteral(Expression expr)
    {
        assert(expr != null);

        boolean result = false;

        // Any kind other than a literal returns false, including a variable that is statically
        // typed as an integer.
        if(expr.getExpressionKind() == Expression.LITERAL)
        {
            if(((Literal)expr).isInteger())
                result = true;
        }

        return result;
    }

    public static boolean isIntegerLiteralOne(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        if(isIntegerLiteral(expr))
        {
            // Compares the text returned by getCharacters with "1", so a literal whose text is 01
            // does not match even though its value is one.
            if(((Literal)expr).getCharacters().compareTo("1") == 0)
                result = true;
        }

        return result;
    }

    //
    // example: *[2] and not *[last() - 1]
    public static boolean isNumericPredicate(AxisStep axisStep)
    {
        assert(axisStep != null);

        boolean result = false;
        if(axisStep.hasPredicates())
        {
            ExpressionList expressionList = axisStep.getPredicates();
            // Only a single predicate qualifies; *[position() eq 2][1] has two and returns false.
            if(expressionList.size() == 1)
            {
                Expression predicateExpression = expressionList.get(0);
                if(predicateExpression.getExpressionKind() == Expression.COMPARISON_EXPR)
                {
                    ComparisonExpr comparisonExpr = (ComparisonExpr)predicateExpression;
                    // Only value comparisons count, so position() = 2, a general comparison,
                    // returns false. The operator itself is not examined, so position() lt 3
                    // qualifies just as position() eq 2 does.
                    if(comparisonExpr.isValueComparison())
                    {
                        Expression lhs = comparisonExpr.getLeftHandSide();
                        Expression rhs = comparisonExpr.getRightHandSide();
                
                        // Operand order matters: position() eq 2 matches, while 2 eq position()
                        // does not because the left side is a literal.
                        result = isFnPosition(lhs) && isIntegerLiteral(rhs);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Accepts literals and variable references. Kinds 1 and 45 are accepted only when both
     * operands are accepted in turn, so true and $x passes while true and position() does not. Any
     * function call is rejected.
     */
    private static boolean isAtomicPredicate(Expression predicateExpression)
    {
        assert(predicateExpression != null);

        //
        // examples: true, false, boolean(!), variable name, literal, etc...
        boolean result = false;
        // Any kind not listed below, comparisons included, leaves result false, so the predicate
        // $x = $y is not accepted by this method.
        if(predicateExpression.getExpressionKind() == Expression.LITERAL)
            result = true;
        
        else if(predicateExpression.getExpressionKind() == Expression.VAR_NAME)
            result = true;

        else if(predicateExpression.getExpressionKind() == Expression.AND_EXPR ||
                predicateExpression.getExpressionKind() == Expression.OR_EXPR) 
        {
            //   
            // examples: 'true and false'
            LeftRightHandSideExpression andExpr = (LeftRightHandSideExpression)predicateExpression;
            result = isAtomicPredicate(andExpr.getLeftHandSide()) &&
                     isAtomicPredicate(andExpr.getRightHandSide());
        }

        return result;
    }

    //
    // example: (1,2,3,4)[true]
    private static boolean isAtomicPredicate(FilterExpr filterExpr)
    {
        assert(filterExpr != null);
  
        boolean result = false;
        // A filter with two predicates, as in $s[$a][$b], returns false even though each predicate
        // on its own would pass.
        if(filterExpr.getPredicates().size() == 1)
        {
            Expression predicate = filterExpr.getPredicates().get(0);
            if(isAtomicPredicate(predicate))
                result = true;
        }

        return result;
    }

    public static Expression removeRedundantFLWOR(FLWORExpr flworExpr)
        throws XQueryException
    {
        // The assertion states the precondition: callers test isLetReturnFLWOR or isForReturnFLWOR
        // first. The result is the bound expression of the single clause; for let $x := (1,2)
        // return $x it is (1,2).
        assert(isLetReturnFLWOR(flworExpr) || isForReturnFLWOR(flworExpr));

        VarDecl varDecl = (VarDecl)flworExpr.getVariables().iterator().next();
        return varDecl.getExpression();
    }
 
    public static boolean isAtomicQuantifierMaxOne(XQType xqType)
    {
        assert(xqType != null);

        boolean result = false;
        // Accepts an atomic type of exactly one or optional occurrence: xs:string and xs:string?
        // pass, xs:string* and xs:string+ fail, and every node type fails whatever its quantifier.
        if(xqType.isAtomicType() && 
           (xqType.quantifier() == Quantifier.ONE ||
           xqType.quantifier() == Quantifier.ZERO_OR_ONE))
           result = true;

        return result;
    }

    public static boolean isAllAtomicArgumentMaxOne(FunctionCall functionCall)
    {
        assert(functionCall != null);
        // With no arguments the loop would leave result true, so the assertion makes callers rule
        // that case out.
        assert(functionCall.hasArguments());

        boolean result = true; 
        // The loop condition tests result, so checking stops at the first argument that fails.
        // Each argument must already carry a static type, since getXQType goes straight to
        // isAtomicQuantifierMaxOne, which asserts it is not null.
        for(ExpressionIterator it = functionCall.getArguments().iterator(); it.hasNext() && result; )
        {
            Expression argument = it.next();
            if(!isAtomicQuantifierMaxOne(argument.getXQType()))
                result = false;
        }

        return result;
    }

    public static boolean isAllAtomicParamMaxOne(FunctionDecl functionDecl)
    {
        assert(functionDecl != null);
        assert(functionDecl.hasParameters());

        boolean result = true; 
        // Same rule as isAllAtomicArgumentMaxOne, applied to the declared parameter types instead
        // of the call's argument types.
        for(ExpressionIterator it = functionDecl.getParameters().iterator(); it.hasNext() && result; )
        {
            Param param = (Param)it.next();
            if(!isAtomicQuantifierMaxOne(param.getXQType()))
                result = false;
        }

        return result;
    }

    public static boolean isAllAtomicParam(FunctionCall functionCall, FunctionDecl functionDecl)
    {
        assert(functionCall != null);
        assert(functionDecl != null);
        assert(ExprUtil.getFunctionDecl(functionCall) == functionDecl);
        assert(functionCall.hasArguments());
        assert(functionDecl.hasParameters());
        assert(functionCall.nrOfArguments() == functionDecl.nrOfParameters());

        boolean result = true; 
        // Walks argument i and parameter i together; the assertion on counts keeps get(i) in range
        // for both lists. A pair fails only when neither side is atomic, so an atomic parameter
        // given a node argument, or a node parameter given an atomic argument, still leaves result
        // true.
        for(int i = 0, nrOfParameters = functionDecl.nrOfParameters(); i < nrOfParameters && result; i++)
        {
            Expression argument = functionCall.getArguments().get(i);
            Param param = (Param)functionDecl.getParameters().get(i);
            assert(argument.getXQType() != null);
            assert(param.getXQType() != null);
            
            //
            // example: passthrough(xs:string, xs:string)
            // fnx:fn($xs:string, $xs:string)
            if(!param.getXQType().isAtomicType() &&
               !argument.getXQType().isAtomicType())
               result = false;
        }

        return result;
    }

    //
    // example: passthrough(xs:string?, xs:string?)
    // fnx:fn($xs:string?, $xs:string)
    public static boolean isAllAtomicParamMaxOne(FunctionCall functionCall, FunctionDecl functionDecl)
    {
        assert(functionCall != null);
        assert(functionDecl != null);
        assert(ExprUtil.getFunctionDecl(functionCall) == functionDecl);
        assert(functionCall.hasArguments());
        assert(functionDecl.hasParameters());
        assert(functionCall.nrOfArguments() == functionDecl.nrOfParameters());

        boolean result = true; 
        // Pairs are read by position as in isAllAtomicParam; a pair fails only when neither the
        // parameter type nor the argument type is an atomic type of at most one item. Example:
        // parameter xs:string* with argument xs:string passes, both xs:string* fails.
        for(int i = 0, nrOfParameters = functionDecl.nrOfParameters(); i < nrOfParameters && result; i++)
        {
            Expression argument = functionCall.getArguments().get(i);
            Param param = (Param)functionDecl.getParameters().get(i);
            assert(argument.getXQType() != null);
            assert(param.getXQType() != null);
            
            //
            // example: passthrough(xs:string, xs:string)
            // fnx:fn($xs:string?, $xs:string?)
            if(!isAtomicQuantifierMaxOne(param.getXQType()) &&
               !isAtomicQuantifierMaxOne(argument.getXQType()))
               result = false;
        }

        return result;
    }

    private static boolean isFnCollection(FunctionCall functionCall)
    {
        assert(functionCall != null);    

        // Compares the built-in code without calling isBuiltInFunction first, unlike the public
        // predicates further down.
        return functionCall.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION;
    }

    private static boolean isFnDoc(FunctionCall functionCall)
    {
        assert(functionCall != null);    

        return functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOC;
    }

    private static boolean isFnDocWithLiteralArgument(FunctionCall functionCall)
    {
        assert(functionCall != null);

        if(isFnDoc(functionCall))
        {
            // fn:doc takes one argument, so the first is the only one inspected.
            assert(functionCall.nrOfArguments() == 1);

            // Only a literal URI counts: doc("a.xml") matches, while doc(concat($d, ".xml")) is a
            // call and does not.
            if(functionCall.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
                return true;
        }
    
        return false;
    }

    private static boolean isFnDocWithVarNameArgument(FunctionCall functionCall)
    {
        assert(functionCall != null);

        if(isFnDoc(functionCall))
        {
            assert(functionCall.nrOfArguments() == 1);

            // doc($uri) matches; doc($p/uri) passes a path, not a bare variable, and does not.
            if(functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
                return true;
        } 

        return false;
    }

    private static boolean isFnCollection(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        // Looks only at the first step, so collection("c")/row matches while a path whose
        // collection call is not the first step does not. The other PathExpr overloads below
        // follow the same first-step rule.
        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnCollection((FunctionCall)expr);

        return false;
    }

    private static boolean isDatabaseCollection(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        Expression expr = pathExpr.getSteps().get(0);
        // Decided by FunctionCall.isDatabaseCollection rather than by a built-in code comparison.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return ((FunctionCall)expr).isDatabaseCollection();

        return false;
    }

    private static boolean isFnDoc(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDoc((FunctionCall)expr);
    
        return false;
    }

    private static boolean isFnDocWithLiteralArgument(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDocWithLiteralArgument((FunctionCall)expr);
        
        return false;
    }

    private static boolean isFnDocWithVarNameArgument(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
           return isFnDocWithVarNameArgument((FunctionCall)expr);

        return false;
    }

    public static boolean isFnDocumentUri(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // Any other kind returns false without a cast.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            result = isFnDocumentUri((FunctionCall)expr);

        return result;        
    }

    public static boolean isFnDocumentUri(FunctionCall functionCall)
    {
        assert(functionCall != null);

        boolean result = false;
        // The call must be built in before its code is compared.
        if(functionCall.isBuiltInFunction())
        {
            if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOCUMENT_URI)
                result = true;
        }

        return result;
    }

    public static boolean isFnDocumentUriWithVarNameArgument(FunctionCall functionCall)
    {
        assert(functionCall != null);

        boolean result = false;
        if(isFnDocumentUri(functionCall))
        {
            // Reads the first argument without a count check: document-uri($d) matches,
            // document-uri(.) does not.
            Expression arg0 = functionCall.getArguments().get(0);
            result = arg0.getExpressionKind() == Expression.VAR_NAME;          
        }

        return result;
    }

    public static boolean isFnCollection(Expression expr)
    {
        assert(expr != null);

        // Dispatch by kind: a call is tested itself, a path by its first step, and every other
        // kind is false.
        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnCollection((FunctionCall)expr);
        
            case Expression.PATH_EXPR:
                return isFnCollection((PathExpr)expr);
        
            default:
                return false;
        }
    }

    public static boolean isDatabaseCollection(Expression expr)
    {
        assert(expr != null);

        // Same dispatch as isFnCollection, with the database test made by
        // FunctionCall.isDatabaseCollection in both branches.
        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return ((FunctionCall)expr).isDatabaseCollection();
        
            case Expression.PATH_EXPR:
                return isDatabaseCollection((PathExpr)expr);
        
            default:
                return false;
        }
    }

    public static boolean isFileCollection(FunctionCall functionCall)
    {
        // The answer comes entirely from FunctionCall.isFileCollection.
        if(functionCall.isFileCollection())
            return true;
 
        return false;
    }

    public static boolean isFileCollection(Expression expr)
    {
        assert(expr != null);

        // Unlike isFnCollection, only a bare call is matched; a path whose first step is a file
        // collection call returns false.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFileCollection((FunctionCall)expr);

        return false;
    }

    public static boolean isFileCollectionWithVarNameArgument(Expression expr)
    {
        assert(expr != null);

        if(isFileCollection(expr))
        {
            FunctionCall functionCall = (FunctionCall)expr;      

            // The call may have no argument or one; with none, hasArguments fails and the method
            // returns false.
            assert(!functionCall.hasArguments() || functionCall.getArguments().size() == 1);
            
            if(functionCall.hasArguments() && 
               functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
               return true;
        }    

        return false;
    }

    public static boolean isFileCollectionWithLiteralArgument(Expression expr)
    {
        assert(expr != null);

        if(isFileCollection(expr))
        {
            FunctionCall functionCall = (FunctionCall)expr;      

            // Same shape check as the variable case above, but the single argument must be a
            // literal.
            assert(!functionCall.hasArguments() || functionCall.getArguments().size() == 1);
            
            if(functionCall.hasArguments() &&   
               functionCall.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
               return true;
        }    

        return false;
    }

    public static boolean isFnDoc(Expression expr)
    {
        assert(expr != null);

        // A call is tested itself and a path by its first step, so doc("d")/a and doc("d") both
        // return true.
        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDoc((FunctionCall)expr);

            case Expression.PATH_EXPR:
                return isFnDoc((PathExpr)expr);
        
            default:
                return false;
        }
    }

    public static boolean isFnDocFunctionCall(Expression expr)
    {
        assert(expr != null);

        // Narrower than isFnDoc: a path that starts with doc() returns false here.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDoc((FunctionCall)expr);

        return false;
    }

    public static boolean isFnDocWithLiteralArgument(Expression expr)
    {
        assert(expr != null);
    
        // Dispatches like isFnDoc; the literal test applies to the call or to the path's first
        // step.
        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDocWithLiteralArgument((FunctionCall)expr);

            case Expression.PATH_EXPR:
                return isFnDocWithLiteralArgument((PathExpr)expr); 

            default:
                return false;
        }
    }

    public static boolean isFnDocWithVarNameArgument(Expression expr)
    {
        assert(expr != null);

        // Dispatches like isFnDoc; the variable test applies to the call or to the path's first
        // step.
        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDocWithVarNameArgument((FunctionCall)expr);

            case Expression.PATH_EXPR:
                return isFnDocWithVarNameArgument((PathExpr)expr);

            default:
                return false;
        }
    } 

    public static boolean isFnData(Expression expr)
    {
        assert(expr != null);
       
        boolean result = false;
        // A user function call with the same local name does not count, because isBuiltInFunction
        // is checked before the code.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
                    result = true;
            }
        }
       
        return result;
    }

    public static boolean isFnDataVarName(Expression expr)
    {
        assert(expr != null);
    
         boolean result = false;
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
                {
                    // fn:data is assumed to take one argument; data($x) matches, while data($x/a)
                    // passes a path and is left to isFnDataPathExprWithVarName.
                    assert(functionCall.nrOfArguments() == 1);
                    if(functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
                        result = true;
                }
            }
        }

        return result;
    }

    public static boolean isFnDataVarName(FunctionCall functionCall)
    {
        assert(functionCall != null);
   
        // Same test as the Expression overload without the kind check, so the caller must already
        // hold a FunctionCall.
        boolean result = false;
        if(functionCall.isBuiltInFunction())
        {
            if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
            {
                assert(functionCall.nrOfArguments() == 1);
                if(functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
                    result = true;
            }
        }    

        return result;
    }

    public static boolean isFnDataPathExprWithVarName(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
                {
                    assert(functionCall.nrOfArguments() == 1);
                    // data($x/a/b) matches because the argument is a path whose first step is a
                    // variable; data($x) does not, since a bare variable is not a PathExpr.
                    if(isPathExprWithVarName(functionCall.getArguments().get(0)))
                        result = true;           
                }
            }
        }

        return result;
    }

    public static boolean isFnBoolean(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // Matches any built-in boolean() call, whatever its argument.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnBooleanVarName(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN)
                {
                    // boolean($x) matches; boolean($x/a) does not.
                    assert(functionCall.nrOfArguments() == 1);
                    if(functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
                        result = true;
                }
            }
        }

        return result;
    }

    public static boolean isFnExists(Expression expression)
    {
        // Unlike most predicates here there is no null assertion; the kind check is the first
        // thing done.
        boolean result = false;

        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnEmpty(Expression expr)
    {
        boolean result = false;
        // Only a direct call to the built-in empty() counts.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_EMPTY)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnError(Expression expr)
    {
        boolean result = false;
        // Other kinds return false; a call is passed to the FunctionCall overload.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            result = isFnError((FunctionCall)expr);

        return result;
    }

    public static boolean isFnError(FunctionCall functionCall)
    {
        boolean result = false;
        // The call must be built in before its code is compared.
        if(functionCall.isBuiltInFunction())
        {
            if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_ERROR)
                result = true;
        }

        return result;
    }

    public static boolean isFnPut(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Only the built-in put() counts; isSideEffectExpression applies the same test.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;

            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_PUT)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnPosition(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Used by isNumericPredicate to test the left operand of a value comparison.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_POSITION)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnConcat(Expression expr)
    {
        boolean result = false;
        // Any built-in concat() call matches, whatever the number of arguments.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_CONCAT)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isEllefenSerialize(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            // Any of the three serialize codes in BuiltInFunctions counts, and isBuiltInFunction
            // is not consulted first.
            FunctionCall functionCall = (FunctionCall)expression;

            //
            // call to ellefen functions
            if(functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE)
                result = true;

            else if(functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL)
                result = true;

            else if(functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64)
                result = true;
        }

        return result;
    }

    public static boolean isElleFenHttp(FunctionCall functionCall)
    {
        assert(functionCall != null);
 
        boolean result = false;
        // The answer comes from FunctionCall.isHttp.
        if(functionCall.getExpressionKind() == Expression.FUNCTION_CALL)
            result = functionCall.isHttp(); 

        return result;
    }

    public static boolean isElleFenHttp(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        // Looks only at the first step of the path, like the other PathExpr overloads.
        Expression expression = pathExpr.getSteps().get(0);
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)       
            return isElleFenHttp((FunctionCall)expression);

        return false;
    }

    public static boolean isElleFenHttp(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // A call is tested itself and a path by its first step; every other kind returns false.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
            result = isElleFenHttp((FunctionCall)expression);
        else if(expression.getExpressionKind() == Expression.PATH_EXPR)
            result = isElleFenHttp((PathExpr)expression);

        return result;
    }
  
    public static boolean isFnTrue(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Only a literal call to true() matches; an expression that merely evaluates to true, such
        // as 1 = 1, does not.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_TRUE)
                    result = true;
            }
        }

        return result;
    }

    public static boolean isFnFalse(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Only a literal call to false() matches, by the same rule as isFnTrue.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_FALSE)
                    result = true;
            }
        }

        return result;
    }

    /**
     * Matches only the shape that createFunctionCallFnConcatWithElleFenUpdate builds: exactly two
     * arguments, the prefix literal first and a variable second. Swapped arguments do not match.
     */
    public static boolean isFnConcatWithElleFenUpdate(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        if(isFnConcat(expression))
        {
            FunctionCall functionCall = (FunctionCall)expression;
            // The assertion expects every concat seen here to have two arguments; with assertions
            // on, concat(a, b, c) fails it.
            assert(functionCall.getArguments().size() == 2);
            
            Expression arg0 = functionCall.getArguments().get(0); 
            Expression arg1 = functionCall.getArguments().get(1); 

            if(isLiteralWithElleFenUpdate(arg0))
            {
               if(arg1.getExpressionKind() == Expression.VAR_NAME)
                   result = true;
            }
        }

        return result;
    }

    //
    // ellefen-update prefix
    public static boolean isLiteralWithElleFenUpdate(Expression expression)
    {
        // The whole text must equal the prefix. A literal from createLiteralWithElleFenUpdate(name)
        // with a non-empty name therefore does not match.
        assert(expression != null);

        boolean result = false;
        if(expression.getExpressionKind() == Expression.LITERAL)
        {
            Literal literal = (Literal)expression;
            // compareTo returning zero means the two strings are equal character for character,
            // case included.
            if(literal.getCharacters().compareTo(sElleFenUpdate) == 0)
                result = true;
        }

        return result;
    }

    public static boolean isPkNode(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // The answer comes from FunctionCall.isPkNode; the call does not have to be built in for
        // this method.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isPkNode())
                result = true;
        }

        return result;
    }

    public static boolean isPathExprWithVarName(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        boolean result = false;
        // Tests only the first step, so $x/a/b matches and a/$x does not.
        if(pathExpr.getSteps().get(0).getExpressionKind() == Expression.VAR_NAME)
            result = true;

        return result;
    }

    public static boolean isPathExprWithVarName(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // A bare variable is not a PathExpr, so $x alone returns false here.
        if(expression.getExpressionKind() == Expression.PATH_EXPR)
            result = isPathExprWithVarName((PathExpr)expression); 

        return result;
    }

    public static boolean isTestClauseIfExpr(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // True when expression is the condition of its parent if, compared by identity: in if ($c)
        // then $c else (), the $c object in the condition matches and the then branch's $c, a
        // separate node, does not. The parent must not be null.
        Expression parent = expression.getParent();
        if(parent.getExpressionKind() == Expression.IF_EXPR &&
           ((IfExpr)parent).getIfExpression() == expression)
            result = true;

        return result;
    }

    public static boolean isAndOrComparison(Expression expression)
    {
        assert(expression != null);
  
        // True for and, or and any comparison, general or value.
        if(expression.getExpressionKind() == Expression.AND_EXPR || 
           expression.getExpressionKind() == Expression.OR_EXPR ||
           expression.getExpressionKind() == Expression.COMPARISON_EXPR)
            return true;

        return false;
    }

    public static boolean isPassThrough(FunctionCall functionCall)
    {
        assert(functionCall != null);
        // getFunctionDecl resolves the call to its first declaration; its assertion allows more
        // than one only for a few numeric built-ins.
        assert(getFunctionDecl(functionCall) != null);      

        return getFunctionDecl(functionCall).isPassThrough();
    }

    public static boolean isPathExprWithSelfAxis(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        boolean result = false;
        // Requires exactly two steps with the second on the self axis, as in $x/.; $x/./a has
        // three steps and fails. The first step is not inspected here.
        if(pathExpr.getSteps().size() == 2)
        {
            Expression secondStep = pathExpr.getSteps().get(1);
            if(secondStep.getExpressionKind() == Expression.AXIS_STEP &&
               ((AxisStep)secondStep).getAxis() == AxisStep.SELF)
                result = true;
        }

        return result;
    }

    //
    // $x/. as opposed to $x/@.
    public static boolean isPathExprWithVarNameSelfAxis(PathExpr pathExpr)
    {
        assert(pathExpr != null); 

        return isPathExprWithVarName(pathExpr) && isPathExprWithSelfAxis(pathExpr);    
    }

    public static boolean isPathExprWithVarNameSelfAxis(Expression expression)
    {
        assert(expression != null);

        if(expression.getExpressionKind() == Expression.PATH_EXPR)
            return isPathExprWithVarNameSelfAxis((PathExpr)expression);

        return false;
    }

    public static boolean isChildOfGeneralComparison(Expression expr)
    {
        assert(expr != null);
        assert(expr.getParent() != null);

        // Only the direct parent is examined: in $a = $b + 1, the parent of $b is the addition, so
        // the result is false.
        boolean result = false;
        Expression parent = expr.getParent();
        if(parent.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            if(((ComparisonExpr)parent).isGeneralComparison())
                result = true;
        }

        return result;
    }

    public static boolean isSqlTableFunction(Expression expr, AlgebraPrepareContext algebraPrepareContext)
    {
        assert(expr != null); 
        assert(algebraPrepareContext != null);

        // Accepts either a call or a declaration; for a call, the first of its declarations
        // supplies the result type.
        boolean result = false;
        int kind = expr.getExpressionKind();

        boolean isExtensionFunctionCall = false;
        SequenceType resultType = null;
   
        String name = null;
        // Kind 32 is handled as a FunctionCall and kind 33 as a FunctionDecl; any other kind
        // leaves the flag false and the method returns false.
        if(kind == 32)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isSQLAdaptorExtension())
            {
    	        isExtensionFunctionCall = true;
		        resultType = functionCall.getFunctionDeclarations()[0].getResultType();
                name = functionCall.getName().getLocalPart();
            }
        }
        else if(kind == 33)
        {
            FunctionDecl functionDecl = (FunctionDecl)expr;
            if(functionDecl.isSQLAdaptorExtension())
            {
   		        isExtensionFunctionCall = true;
		        resultType = functionDecl.getResultType();
                name = functionDecl.getName().getLocalPart();
            }
        }
        // All three must hold: an SQL adaptor extension, a declared result item type that is a
        // document test, and non-empty function metadata for the local name from the connection's
        // mediator metadata. The flag is tested first, so resultType, still null when the flag is
        // false, is read only after it was set.
        if(isExtensionFunctionCall &&
           resultType.getItemType().getExpressionKind() == Expression.DOCUMENT_TEST &&
           !algebraPrepareContext.getConnection().getMediatorMetaData().
                    getFunctionMetaData(name).isEmpty())
            result = true;

        return result;
    }

    public static boolean isSqlInsert(FunctionCall functionCall)
    {
        assert(functionCall != null);

        // Compares the call's built-in code with the SQL insert code; the SQL delete and update
        // tests below work the same way.
        return functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT;
    }

    public static boolean isSqlDelete(FunctionCall functionCall)
    {
        assert(functionCall != null);

        return functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE;
    }

    public static boolean isSqlUpdate(FunctionCall functionCall)
    {
        assert(functionCall != null);  

        return functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE;
    }

    public static boolean isSqlUpdate(Expression expression)
        throws XQueryException
    {
        assert(expression != null);

        // Runs a new ExpressionIsSqlUpdateVisitor over expression; the visitor clears its flag at
        // the start of each call.
        ExpressionIsSqlUpdateVisitor expressionIsSqlUpdateVisitor = new ExpressionIsSqlUpdateVisitor();
        return expressionIsSqlUpdateVisitor.isSqlUpdate(expression);
    }

    public static boolean isSqlAdapterExtension(FunctionCall functionCall)
    {
        assert(functionCall != null);

        // The answer comes from FunctionCall.isSQLAdaptorExtension; the Expression overload adds
        // only a kind check.
        return functionCall.isSQLAdaptorExtension();
    }

    public static boolean isSqlAdapterExtension(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
            result = isSqlAdapterExtension((FunctionCall)expression);

        return result;
    }

    public static boolean isStr2XmlCol(FunctionCall functionCall)
    {
        assert(functionCall != null);

        QName functionName = functionCall.getName();
        String name = functionName.getLocalPart();
        String namespace = functionName.getNamespaceURI();

        // Matches on local name and namespace URI; the prefix is not compared, and the null check
        // makes a call with no namespace return false.
        if(name.compareTo("str2xmlcol") == 0 &&
           namespace != null &&
           namespace.compareTo("http://www.datadirect.com/xquery/sql-adaptor") == 0)
            return true;

        return false;
    }

    public static boolean isSerialize(FunctionCall functionCall)
    {
        assert(functionCall != null);

        QName functionName = functionCall.getName();
        String name = functionName.getLocalPart();
        String namespace = functionName.getNamespaceURI();

        // Same check as isStr2XmlCol with the local name serialize and a different namespace URI.
        if(name.compareTo("serialize") == 0 &&
           namespace != null &&
           namespace.compareTo("http://www.datadirect.com/xquery") == 0)
            return true;

        return false;
    }

    public static boolean isUserDefinedFunction(FunctionCall functionCall)
    {
        assert(functionCall != null); 

        FunctionDecl functionDecl = getFunctionDecl(functionCall);
        assert(functionDecl != null);
        
        // A user-defined declaration counts only if it is neither an SQL adaptor extension nor
        // external, so a function declared external returns false.
        return functionDecl.isUserDefined() &&
             !functionDecl.isSQLAdaptorExtension() &&
             !functionDecl.isExternal();
    }

    public static boolean isConstructor(Expression expression)
    {
        assert(expression != null);
  
        // Both computed and direct constructors count: element {$n} {$c} and <a/> both return
        // true.
        switch(expression.getExpressionKind())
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
                return true;

            default:
                return false;
        }
    }

    public static boolean isCompConstructorName(Expression expression)
    {
        assert(expression != null);

        // True when expression is the name part of a computed attribute or element constructor, by
        // identity: in element {$n} {$c}, $n matches and $c does not. An expression with no parent
        // returns false.
        Expression parent = expression.getParent();
        if(parent != null)
        {
            switch(parent.getExpressionKind())
            {
                case Expression.COMP_ATTR_CONSTRUCTOR:
                    return ((CompAttrConstructor)parent).getName() == expression;

                case Expression.COMP_ELEM_CONSTRUCTOR:
                    return ((CompElemConstructor)parent).getName() == expression;
                
                default:
                    return false;
            }
        }

        return false;
    }

    public static boolean isComparisonExprEQ(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // EQ is the operator isValueComparisonEQ tests, so this gives the same answer; the general
        // = operator uses EQUAL and is handled by isGeneralComparisonEQUAL.
        if(expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            if(((ComparisonExpr)expression).getOperator() == ComparisonExpr.EQ)
                result = true;
        }

        return result;
    }

    public static boolean isExtVarNodeType(VarName varName)
    {
        assert(varName != null);

        VarDecl varDecl = varName.getVariableDeclaration();
        assert(varDecl != null);

        // The variable must resolve to a declaration; true for an external variable whose type is
        // a node, e.g. declare variable $d as document-node() external.
        if(varDecl.isExternal() && varDecl.getXQTypeOrNone().isNode())
            return true;
    
        return false;
    }

    public static boolean isExtVarNodeType(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        // Looks only at the first step, so $d/a/b counts when $d is an external node variable.
        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.VAR_NAME)
           return isExtVarNodeType((VarName)expr);           

        return false;
    }

    public static boolean isExtVarNodeType(Expression expr)
    {
        assert(expr != null);

        // A variable is tested itself, a path by its first step; every other kind is false.
        switch(expr.getExpressionKind())
        {
            case Expression.VAR_NAME:
                return isExtVarNodeType((VarName)expr);

            case Expression.PATH_EXPR:
                return isExtVarNodeType((PathExpr)expr);

            default:
                return false;
        }
    }

    public static boolean isElleFenContextItem(VarName varName)
    {
        assert(varName != null);
        assert(varName.getName() != null);

        // Compares the variable's name with Constants.CONTEXT_ITEM_QNAME through
        // equalsIgnorePrefix.
        if(varName.getName().equalsIgnorePrefix(Constants.CONTEXT_ITEM_QNAME))
            return true;

        return false;
    }

    public static boolean isElleFenContextItem(PathExpr pathExpr)
    {
        assert(pathExpr != null);

        // A path counts when its first step is that variable.
        Expression expr = pathExpr.getSteps().get(0);
        if(expr.getExpressionKind() == Expression.VAR_NAME)
           return isElleFenContextItem((VarName)expr);           

        return false;    
    }

    public static boolean isElleFenContextItem(Expression expr)
    {
        assert(expr != null);

        // Dispatch by kind, as in isExtVarNodeType.
        switch(expr.getExpressionKind())
        {
            case Expression.VAR_NAME:
                return isElleFenContextItem((VarName)expr);

            case Expression.PATH_EXPR:
                return isElleFenContextItem((PathExpr)expr);

            default:
                return false;
        }
    }

    public static boolean isEJF(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Any call for which isNative holds counts, regardless of its result type; isEJFNodeType
        // adds the node check.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if(functionCall.isNative())
                result = true;
        }

        return result;
    }

    public static boolean isEJFNodeType(FunctionCall functionCall)
    {
        assert(functionCall != null);
   
        if(functionCall.isNative())
        {   
            // The result type comes from the call's first declaration; a declaration without a
            // result type returns false.
            SequenceType resultType = getFunctionDecl(functionCall).getResultType();
            if(resultType != null && resultType.getXQTypeOrNone().isNode())
                return true;
        }

        return false;        
    }

    public static boolean isEJFNodeType(Expression expression)
    {
        assert(expression != null);

        switch(expression.getExpressionKind())
        {
            // A call is tested itself and a path by its first step through the private overload
            // below.
            case Expression.FUNCTION_CALL:
                return isEJFNodeType((FunctionCall)expression);

            case Expression.PATH_EXPR:
                return isEJFNodeType((PathExpr)expression);

            default:
                return false;
        }
    }

    private static boolean isEJFNodeType(PathExpr pathExpr)
    {
        assert(pathExpr != null);
      
        // Only the first step of the path is examined.
        Expression expr = pathExpr.getSteps().get(0); 
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
            return isEJFNodeType((FunctionCall)expr);
        
        return false;   
    }


    public static boolean isGeneralComparisonEQUAL(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // EQUAL is the general comparison operator =; the value operator eq is EQ.
        if(expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            ComparisonExpr comparisonExpr = (ComparisonExpr)expression;   
            result = (comparisonExpr.getOperator() == ComparisonExpr.EQUAL);
        }

        return result;
    }

    public static boolean isValueComparisonEQ(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Value comparison eq only; $a = $b returns false here.
        if(expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            ComparisonExpr comparisonExpr = (ComparisonExpr)expression;   
            result = (comparisonExpr.getOperator() == ComparisonExpr.EQ);
        }

        return result;
    }

    public static boolean isDescendentOfWhereClause(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // Climbs parent links until some ancestor is the where clause of its FLWOR, by identity.
        // Example: in for $x in $s where $x/a = 1 return $x, the literal 1 climbs to the
        // comparison, which is the where clause, so true; the return $x climbs past its FLWOR and
        // ends false at the root.
        Expression parent = expr.getParent();
        if(parent != null)
        {
            if(parent.getExpressionKind() == Expression.FLWOR_EXPR &&
               ((FLWORExpr)parent).getWhereClause() == expr)
                result = true;

            else
                result = isDescendentOfWhereClause(parent);
        }

        return result;
    }

    public static boolean isCollationArgumentOfAggregateFunction(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // Climbs to the nearest aggregate call on the parent chain; true only if the node reached
        // just below it is that call's second argument. In max($s, $c) the $c argument matches;
        // count($s) never matches because only a call with two arguments is checked. The climb
        // stops at the first aggregate ancestor even when the answer there is false.
        Expression parent = expr.getParent();
        if(parent != null)
        {
            if(isAggregateFunction(parent))
            {
                FunctionCall functionCall = (FunctionCall)parent;    
                if(functionCall.getArguments().size() == 2)
                {
                    if(functionCall.getArguments().get(1) == expr)               
                       result = true;
                }
            }
            else 
                result = isCollationArgumentOfAggregateFunction(parent); 
        }
        
        return result;
    }

    public static boolean isAttributeAxisStep(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // In $x/@id, the last step matches; the whole path does not, since only an AxisStep is
        // tested.
        if(expr.getExpressionKind() == Expression.AXIS_STEP)
        {
            if(((AxisStep)expr).getAxis() == AxisStep.ATTRIBUTE)
                result = true;
        }

        return result;
    }

    public static boolean isExistentialTest(PathExpr pathExpr)
    {
        assert(pathExpr != null);
        assert(pathExpr.getParent() != null);

        boolean result = false;
        // Accepted parents are exists(), empty() and boolean() calls and and or expressions; a
        // path directly under not() or directly in a where clause returns false.
        Expression parent = pathExpr.getParent();
        // If the path is the then or else branch of an if, the parent is replaced through
        // getParentForExistentialTest, so in exists(if ($c) then $x/a else ()) the test is made
        // against the exists call.
        if(parent != null)
        {
            //
            // if the path expression is in then-else clause of an if-expression, than
            // the parent of the the if-expression needs to be consulted.  
            if(parent.getExpressionKind() == Expression.IF_EXPR)
            {
                // A path used as the condition of the if is not redirected; its parent stays the
                // if, which is not an accepted kind, so the result is false.
                IfExpr ifExpr = (IfExpr)parent;
                if(ifExpr.getThenExpression() == pathExpr ||
                   ifExpr.getElseExpression() == pathExpr)
                   {
                       parent = getParentForExistentialTest(ifExpr);
                       assert(parent != null);
                   }
            }
        }
  
        //
        // exists(), empty() and boolean() tests
        if( ExprUtil.isFnExists(parent) ||
            ExprUtil.isFnEmpty(parent) ||
            ExprUtil.isFnBoolean(parent) ||
            parent.getExpressionKind() == Expression.AND_EXPR ||
            parent.getExpressionKind() == Expression.OR_EXPR)
            result = true;

        return result;
    }

    public static boolean isSequenceOfLiterals(Expr expr)
    {
        assert(expr != null);

        boolean result = true;
        // Recursion through isLiteralOrSequenceOfLiterals allows nested parentheses: ((1,2),3)
        // passes, while (1,$x) fails at $x and the loop stops there. An Expr with no items leaves
        // result true.
        for(ExpressionIterator it = expr.getSequence().iterator(); it.hasNext() && result; )
        {
            Expression itemExpression = it.next();
            result = isLiteralOrSequenceOfLiterals(itemExpression);
        }

        return result;
    }

    public static boolean isLiteralOrSequenceOfLiterals(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // A parenthesized sequence is checked item by item; a single literal passes directly, and
        // every other kind fails.
        if(expr.getExpressionKind() == Expression.EXPR)
            result = isSequenceOfLiterals((Expr)expr);
        else if(expr.getExpressionKind() == Expression.LITERAL)
            result = true;

        return result;
    }

    public static boolean isVariableQuantifierMaxOne(Expression expr)
    {
        assert(expr != null);

        boolean result = false;
        // Only variables qualify, and unlike isAtomicQuantifierMaxOne the item type is not
        // checked, so a variable typed element()? passes.
        if(expr.getExpressionKind() == Expression.VAR_NAME)
        {
            XQType xqType = expr.getXQType();
            assert(xqType != null);

            if(xqType.quantifier() == Quantifier.ZERO_OR_ONE || 
               xqType.quantifier() == Quantifier.ONE)
               result = true;
        }

        return result;
    }

    public static boolean isSideEffectExpression(Expression expr)
    {
        assert(expr != null);

        // Only a direct put() call counts; an expression that merely contains one returns false.
        if(expr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expr;
            if(functionCall.isBuiltInFunction())
            {
                if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_PUT)
                    return true;
            }
        }

        return false;
    }

    public static boolean isIfExprWithLiterals(IfExpr ifExpr)
        throws XQueryException
    {
        //
        // example: if (a) then 1 else ()
        assert(ifExpr!= null);
        boolean result = false;        

        // The condition is not examined; both branches must be literals or sequences of literals,
        // so if ($a) then "x" else $y fails at the else branch.
        Expression thenExpression = ifExpr.getThenExpression();
        Expression elseExpression = ifExpr.getElseExpression();
        if(isLiteralOrSequenceOfLiterals(thenExpression) &&
           isLiteralOrSequenceOfLiterals(elseExpression))
           result = true;

        return result;
    }

    public static boolean isTypeSwitchWithLiterals(IfExpr expr)
        throws XQueryException
    {
        assert(expr != null);
        boolean result = false;        

        Expression conditionExpr = expr.getIfExpression();
        Expression thenExpr = expr.getThenExpression();
        Expression elseExpr = expr.getElseExpression(); 
      
        // The condition must be an instance of test, and each branch may be literals or a variable
        // of at most one item.
        if(conditionExpr.getExpressionKind() == Expression.INSTANCEOF_EXPR)
        {
            if(isLiteralOrSequenceOfLiterals(thenExpr) || isVariableQuantifierMaxOne(thenExpr))
            {   
                //
                // if $a instance of () then 1 else if ($b instance of ...) then 2 else ()
                if(isLiteralOrSequenceOfLiterals(elseExpr) || isVariableQuantifierMaxOne(elseExpr))
                {
                    result = true;
                }
                else if(elseExpr.getExpressionKind() == Expression.IF_EXPR)
                {       
                    // An else that is itself such an if chain is accepted only when both instance
                    // of tests examine equal expressions under equalsExpression: if ($a instance
                    // of xs:int) then 1 else if ($a instance of xs:string) then 2 else () passes,
                    // while testing $b in the inner if fails.
                    IfExpr elseExprIf = (IfExpr)elseExpr;
                    if(isTypeSwitchWithLiterals(elseExprIf))
                    {
                        //
                        // is the same variable being used for the typeswitch? 
                        InstanceofExpr instanceofExpr = (InstanceofExpr)conditionExpr;
                        // The cast holds because the recursive call above returns true only when
                        // that if's condition is an instance of expression.
                        InstanceofExpr elseInstanceofExpr = (InstanceofExpr)elseExprIf.getIfExpression(); 
                        if(instanceofExpr.getExpression().equalsExpression(elseInstanceofExpr.getExpression()))
                        {
                            result = true;
                        }                    
                    }
                }
            }
        }

        return result;
    }     

    public static boolean isAggregateFunction(Expression expression)
    {
        assert(expression != null);

        boolean result = false;
        // Other kinds return false; calls go to the FunctionCall overload, which also requires a
        // built-in.
        if(expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            result = isAggregateFunction(functionCall);
        }
        
        return result;
    }

    public static boolean isAggregateFunction(FunctionCall functionCall)
    {
        //
        // count, max, min, avg, sum
        assert(functionCall != null);

        boolean result = false;
        if(functionCall.isBuiltInFunction())
        {
            if(functionCall.getBuiltInFunction() == BuiltInFunctions.FN_COUNT ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_AVG ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_MIN ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_MAX ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_SUM)
            {
               result = true;
            }
        }

        return result;
    }

    public static boolean isAggregateFunctionWithVarNameArgument(FunctionCall functionCall)
    {
        assert(functionCall != null);

        boolean result = false;
        if(isAggregateFunction(functionCall))
        {
            // All five aggregates take at least one argument, so the first exists: count($x)
            // matches and count($x/a) does not.
            Expression argument = functionCall.getArguments().get(0);

            result = argument.getExpressionKind() == Expression.VAR_NAME;
        }

        return result;
    }
  
    public static boolean isVarName(Expression expression, String name)
    {
        assert(expression != null);
        assert(name != null);

        boolean result = false;
        // Compares local names only, so a reference $p:n matches the name n.
        if(expression.getExpressionKind() == Expression.VAR_NAME)
        {
            VarName varName = (VarName)expression;
            result = varName.getName().getLocalPart().compareTo(name) == 0; 
        }
        
        return result;
    }

    //
    // helper function to \see isExistentialTest for proper determination if path expression
    // is existential
    private static Expression getParentForExistentialTest(IfExpr ifExpr)
    {
        assert(ifExpr != null);

        // With no parent the if itself is returned, so callers never get null; isExistentialTest
        // then tests the if against its accepted kinds and returns false.
        Expression parent = ifExpr.getParent();
        if(parent != null)
        {
            //
            // this if-expr is a sub if-expr, so go up the hierarchy and get the first parent
            // that is not an if-expr
            if(parent.getExpressionKind() == Expression.IF_EXPR && 
               (((IfExpr)parent).getThenExpression() == ifExpr ||
                ((IfExpr)parent).getElseExpression() == ifExpr))
            {
                // An if that is the then or else branch of another if is passed over recursively:
                // in exists(if ($a) then (if ($b) then $p else ()) else ()), the inner if resolves
                // to the exists call. An if used as another if's condition stops the climb at that
                // outer if.
                parent = getParentForExistentialTest((IfExpr)parent);
            }
        }
        else
            parent = ifExpr;

        return parent;
    }

    public static PassThroughInfo getPassThroughInfo(FunctionCall functionCall, AlgebraPrepareContext algebraPrepareContext)
    {
        assert(functionCall != null);
        assert(getFunctionDecl(functionCall) != null);
        assert(algebraPrepareContext != null);
        assert(isPassThrough(functionCall));

        // Resolves the call to its declaration and looks that up in the context's map.
        return getPassThroughInfo(getFunctionDecl(functionCall), algebraPrepareContext);
    }

    public static PassThroughInfo getPassThroughInfo(FunctionDecl functionDecl, AlgebraPrepareContext algebraPrepareContext)
    {
        assert(functionDecl != null);
        assert(algebraPrepareContext != null);
        assert(functionDecl.isPassThrough());
        assert(((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl() != null);

        PassThroughInfo result = null;
        // The map from PrepareContextImpl is keyed by FunctionDecl, and every pass-through
        // declaration is expected to have an entry, as the last assertion checks. The cast means
        // algebraPrepareContext must be a PrepareContextImpl.
        Map passthroughInfo = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl();
        result = (PassThroughInfo)passthroughInfo.get(functionDecl);
        assert(result != null);

        return result;
    }

    public static Set getAllPassThroughFunctionDecl(FunctionDecl functionDecl, AlgebraPrepareContext algebraPrepareContext)
    {
        assert(functionDecl != null);
        assert(functionDecl.isPassThrough());
        assert(algebraPrepareContext != null);
        assert(((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl() != null);
        assert(((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl) != null);

        // Gathers the pass-through declarations listed in functionDecl's PassThroughInfo and,
        // recursively, the ones they list: if f lists g and g lists h, the result for f is {g, h}.
        // The HashSet keeps a declaration reached by two routes only once.
        Set result = new HashSet();
        for(Iterator it = ((PassThroughInfo)((PrepareContextImpl)
            algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl)).
                getAllPassThroughFunctionDecl().iterator(); it.hasNext(); )
        {
            FunctionDecl nestedPassThroughFunctionDecl = (FunctionDecl)it.next(); 
            assert(nestedPassThroughFunctionDecl.isPassThrough());

            Set nestedAllPassThroughFunctionDecl = getAllPassThroughFunctionDecl(nestedPassThroughFunctionDecl, algebraPrepareContext);
            result.add(nestedPassThroughFunctionDecl);
            result.addAll(nestedAllPassThroughFunctionDecl);
        }

        return result;
    }

    public static FLWORExpr createForReturnFLWOR(Expression rhs, String name)
    {
        assert(rhs != null);
        assert(name != null);

        // Builds a FLWOR whose single clause, of type code 2301, binds rhs to a new variable, with
        // a reference to that variable as the return. The VarName from createVarDeclVarName
        // carries the VarDecl, which is added as the only clause.
        VarName returnVarName = createVarDeclVarName(rhs, name, 2301);
        DefaultExpressionList expressionList = new DefaultExpressionList(1);
        expressionList.add(returnVarName.getVariableDeclaration());

        return new FLWORExpr(expressionList, returnVarName);
    }

    public static VarName createVarDeclVarName(Expression rhs, String name, int type)
    {
        assert(rhs != null);
        assert(name != null);
        assert(type == 2302 || type == 2301);

        QName varName = new QName(name);
        VarDecl varDecl = new VarDecl(type, varName, rhs);
        // The reference is built from cloneQName of the declared name rather than from the QName
        // object handed to the VarDecl; the typed overload below shares one object between both.
        VarName ret = new VarName(varName.cloneQName());
        ret.setVariableDeclaration(varDecl);

        return ret;
    }

    public static VarName createVarDeclVarName(Expression rhs, String name, int type, XQType xqType)
    {
        assert(rhs != null);
        assert(name != null);
        assert(type == 2302 || type == 2301);
        
        QName varName = new QName(name);
        VarDecl varDecl = new VarDecl(type, varName, rhs);
        // Both the declaration and the reference get xqType, and both hold the same QName object.
        varDecl.setXQType(xqType);

        VarName ret = new VarName(varName);
        ret.setXQType(xqType);
        ret.setVariableDeclaration(varDecl);

        return ret;
    }

    public static VarDecl createExternalVarDecl(String name, XQType xqType, boolean allowSimpleXQTypes)
        throws XQueryException
    {
        assert(name != null);
        assert(xqType != null);

        // Creates a prolog variable, marks it external and declares its type through
        // createSequenceType; with allowSimpleXQTypes true, xs:positiveInteger is declared as
        // xs:integer.
        VarDecl result = new VarDecl(VarDecl.PROLOG, new QName(name));
        result.setExternal(true);

        SequenceType sequenceType = createSequenceType(xqType, allowSimpleXQTypes);
        result.setTypeDeclaration(sequenceType);

        return result;
    }

    public static VarDecl createExternalVarDeclForRowType(String name, XQType xqType)
        throws XQueryException
    {
        assert(name != null);
        assert(xqType != null);
        assert(xqType.isElement());

        // Same as createExternalVarDecl, but the declared type is an element test with any name
        // and a schema type name taken from xqType, so xqType must be an element type.
        VarDecl result = new VarDecl(VarDecl.PROLOG, new QName(name));
        result.setExternal(true);

        SequenceType sequenceType = createSequenceTypeForRowType(xqType);
        result.setTypeDeclaration(sequenceType);

        return result;
    }

    public static VarDecl createOptionalExternalVarDecl(String name, QName originalVarName) 
    {
        //
        // varName is the name given to the variable by the optimizer
        // the original name is the original name given to the varible by the user
        // e.g. let $foo := 1 return $foo => it is now $var1 by the optimizer 
        assert(name != null);
        assert(originalVarName != null);

        // The result has no type declaration; the three-argument overload adds one.
        VarDecl result = new VarDecl(VarDecl.PROLOG, new QName(name));
        result.setExternal(true);
        result.setOptional();
        result.setOriginalName(originalVarName);

        return result;
    }

    public static VarDecl createOptionalExternalVarDecl(String name, QName originalVarName, SequenceType sequenceType)
    {
        //
        // varName is the name given to the variable by the optimizer
        // the original name is the original name given to the varible by the user
        // e.g. let $foo := 1 return $foo => it is now $var1 by the optimizer
        assert(name != null);
        assert(originalVarName != null);
        assert(sequenceType != null);

        // Builds the declaration through the two-argument overload, then sets its type
        // declaration.
        VarDecl result = createOptionalExternalVarDecl(name, originalVarName);
        result.setTypeDeclaration(sequenceType);
        
        return result;
    }

    /**
     * Only the two built-ins in the assertion are allowed. The call's name gets the prefix
     * ellefen-fn.
     */
    public static FunctionCall createFunctionCall(int function, Expression expression)
    {
        assert(function == 50086 || function == 50098);
        assert(expression != null); 

        ExpressionList expressionList = DefaultExpressionList.create(expression);
        FunctionCall func = StaticContext.createBuiltInFunctionCall(function, expressionList);
        func.getName().setPrefix("ellefen-fn");

        return func;
    }

    public static FunctionCall createFunctionCall(int function, Expression expression, XQType xqType, TypeVisitor typeVisitor)
            throws XQueryException
    {
        assert(function == 50086 || function == 50098);
        assert(expression != null);
        assert(xqType != null);
        assert(!xqType.isAtomicType());
        assert(typeVisitor != null); 

        FunctionCall func = createFunctionCall(function, expression);
        // The call's static type is fn_data applied to xqType, the type of its atomized value; the
        // assertion rules out an xqType that is already atomic.
        XQType typeResult = typeVisitor.fn_data(xqType);
        func.setXQType(typeResult);
   
        return func; 
    }

    public static FunctionCall createFunctionCallPkNode(Expression expression)
    {
        //
        //  ellefen-sqla:pknode($var)
        assert(expression != null);

        QName functionName = new QName(null, "pknode", "http://www.datadirect.com/xquery/sql-adaptor");
        // The first declaration registered under the name is used, and the call is built with that
        // declaration and a one-element argument list.
        FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

        ExpressionList expressionList = new DefaultExpressionList();
        expressionList.add(expression);
   
        return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, expressionList);
    }

    public static FunctionCall createFunctionCallSerialize(Expression expression, Literal serializationParameter)
    {
        //
        //  ellefen:serialize($var, parameter) 
        assert(expression != null);
   
        QName functionName = new QName(null, "serialize", "http://www.datadirect.com/xquery");
        // serializationParameter is not asserted and goes in as the second argument after
        // expression.
        FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

        ExpressionList expressionList = new DefaultExpressionList();
        expressionList.add(expression);
        expressionList.add(serializationParameter);

        return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, expressionList);
    }

    public static FunctionCall createFunctionCallStr2XmlCol(Expression argument)
    {
        //
        //  ellefen-sqla:str2xmlcol($expression)
        assert(argument != null);

        QName functionName = new QName(null, "str2xmlcol", "http://www.datadirect.com/xquery/sql-adaptor");
        // Built with the same local name and namespace that isStr2XmlCol checks, so that predicate
        // recognizes the result.
        FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

        ExpressionList expressionList = new DefaultExpressionList();
        expressionList.add(argument);

        return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, expressionList);
    }


    /**
     * rhs becomes the first argument and lhs the second, which is how
     * createFunctionCallFnConcatWithElleFenUpdate puts the prefix before the variable. The two must
     * be distinct objects.
     */
    public static FunctionCall createFunctionCallFnConcat(Expression rhs, Expression lhs)
    {
        assert(rhs != null);
        assert(lhs != null);
        assert(rhs != lhs);

        QName functionName = new QName(null, "concat", "http://www.w3.org/2005/xpath-functions");
        // Takes the first concat declaration that StaticContext returns for the name.
        FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

        ExpressionList expressionList = new DefaultExpressionList();
        expressionList.add(rhs);
        expressionList.add(lhs);

        return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, expressionList);
    }

    public static FunctionCall createFunctionCallFnConcatWithElleFenUpdate(VarName varName)
    {
        assert(varName != null);
   
        // For $id the result is concat with the bare prefix literal first and $id second, the
        // exact shape isFnConcatWithElleFenUpdate accepts.
        Literal ellefenUpdate = createLiteralWithElleFenUpdate();
        return ExprUtil.createFunctionCallFnConcat(ellefenUpdate, varName);
    }

    public static FunctionCall createFunctionCallFnPosition()
    {
         QName functionName = new QName(null, "position", "http://www.w3.org/2005/xpath-functions");
         FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

         // The argument list is null because position() takes no arguments.
         return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, null);
    }

    /**
     * The variable name is passed as a literal of kind 1703, the same kind that
     * createLiteralWithElleFenUpdate uses.
     */
    public static FunctionCall createFunctionCallIsBound(String varName)
    {
        assert(varName != null);

        Literal literal = new Literal(Literal.STRING, varName);
        return createFunctionCallIsBound(literal);
    }

    public static FunctionCall createFunctionCallIsBound(Expression expression)
    {
        assert(expression != null);

        QName functionName = new QName(null, "is-bound", "http://www.datadirect.com/xquery/mediator");
        // Any expression may serve as the argument; the String overload wraps the name in a string
        // literal first.
        FunctionDecl functionDecl = StaticContext.getBuiltInFunction(functionName)[0];

        ExpressionList expressionList = new DefaultExpressionList();
        expressionList.add(expression);

        return FunctionDecl.createFunctionCall(new FunctionDecl[]{functionDecl}, expressionList);
    }

    private static SequenceType createSequenceTypeHelper(XQType xqType)
    {
        // An empty type maps to a SequenceType with occurrence ZERO and no item type; the none
        // type, a missing common base type and a schema type without a sequence type all fall back
        // to item()*.
        if(xqType.isEmpty())
           return new SequenceType(SequenceType.ZERO);
        else if(xqType.isNone())
        {
            AnyItemType anyItemType = new AnyItemType();
            return new SequenceType(SequenceType.ZERO_OR_MORE, anyItemType);
        }

        // A compound type is collapsed to one common base type first; only that type decides the
        // test built below.
        XQType commonBaseType = XQType.getCommonBaseType(xqType);
        if(commonBaseType == null)
        {
            AnyItemType anyItemType = new AnyItemType();
            return new SequenceType(SequenceType.ZERO_OR_MORE, anyItemType);
        }

        // An XQSchemaType converts itself through toSequenceType.
        if(commonBaseType instanceof XQSchemaType)
        {
            SequenceType sequenceType = commonBaseType.toSequenceType();
            if(sequenceType == null)
            {
                AnyItemType anyItemType = new AnyItemType();
                sequenceType = new SequenceType(SequenceType.ZERO_OR_MORE, anyItemType);
            }

            return sequenceType;
        }

        KindTest nodeTest = null;
        if(commonBaseType instanceof XQNodeType)
        {
            // node kinds: 1 document, 2 comment, 3 text, 4 processing instruction, 5 attribute, 6 element
            switch(((XQNodeType)commonBaseType).getNodeKind())
            {
                case NodeKind.ROOT:
                    nodeTest = new DocumentTest();
                    break;

                case NodeKind.COMMENT:
                    nodeTest = new CommentTest();
                    break;

                case NodeKind.TEXT:
                    nodeTest = new TextTest();
                    break;

                case NodeKind.PI:
                    nodeTest = new PITest();
                    break;

                case NodeKind.ATTRIBUTE:
                {
                    // Attributes get attribute(*, T), where T is the name of the base built-in
                    // type of the node's schema type.
                    QName typeName = ((XQNodeType)commonBaseType).getSchemaType().getBaseBuiltInType().getQName();
                    nodeTest = new AttributeTest(new QName("*"), typeName);
                    break;
                }    

                case NodeKind.ELEMENT:
                {
                    XQSchemaType schemaType = ((XQNodeType)commonBaseType).getSchemaType();
                    SchemaType type = schemaType.getBaseBuiltInType().getType();
                    // An element whose schema type is anyType, checked both as an XQType and
                    // against the SchemaManager constant, gets element(); any other gets
                    // element(*, T) with T the base built-in type, so a user-defined type is
                    // widened to that built-in.
                    if(schemaType.equals(XQType.createXsAnyType(), false) || type.equals(SchemaManager.anyTypeType))
                        nodeTest = new ElementTest();
                    else
                        nodeTest = new ElementTest(new QName("*"), XQType.create(type).getQName(), false);

                    break;
                }

                default:
                    // Any node kind not listed above falls back to node().
                    nodeTest = new AnyKindTest();
                    break;
            }

            // The occurrence is converted with Quantifier.toSequenceTypeConstants into the
            // SequenceType's occurrence constant.
            int quantifier = Quantifier.toSequenceTypeConstants(commonBaseType.getOccurrence());
            SequenceType sequenceType = new SequenceType(quantifier, nodeTest);

            return sequenceType;
        }

        Expression itemType = null;
        // Types that are neither schema nor node types get node() or item(), keeping only the
        // occurrence.
        if(commonBaseType.isNode())
            itemType = new AnyKindTest();
        else
            itemType = new AnyItemType();

        int quantifier = Quantifier.toSequenceTypeConstants(commonBaseType.getOccurrence());
        SequenceType sequenceType = new SequenceType(quantifier, itemType);

        return sequenceType;
    }

    private static SequenceType createSequenceTypeHelper(XQType xqType, boolean allowSimpleXQTypes)
        throws XQueryException
    {
        XQType reducedXQType = xqType;
        // With allowSimpleXQTypes, integer subtypes collapse to xs:integer and string subtypes to
        // xs:string: xs:unsignedShort becomes xs:integer and xs:NCName becomes xs:string. Other
        // types pass through unchanged.
        if(allowSimpleXQTypes)
        {
            if(xqType.isXsPositiveInteger() || xqType.isXsNegativeInteger() ||
               xqType.isXsNonPositiveInteger() || xqType.isXsNonNegativeInteger() ||
               xqType.isXsUnsignedByte() || xqType.isXsUnsignedInt() ||
               xqType.isXsUnsignedLong() || xqType.isXsUnsignedShort())
               reducedXQType = XQType.createXsInteger();

            else if(xqType.isXsNormalizedString() || xqType.isXsNMTOKEN() ||
                    xqType.isXsName() || xqType.isXsNCName() ||
                    xqType.isXsID() || xqType.isXsIDREF() ||
                    xqType.isXsENTITY() || xqType.isXsToken() ||
                    xqType.isXsLanguage())
                reducedXQType = XQType.createXsString();
        }

        SequenceType sequenceType = ExprUtil.createSequenceTypeHelper(reducedXQType);
        // Both createSequenceType overloads reach this prefix rewrite;
        // createSequenceTypeForRowType does not call it.
        setPrefixAndUriQName(sequenceType);

        return sequenceType;
    }

    public static SequenceType createSequenceType(XQType xqType, boolean allowSimpleXQTypes)
        throws XQueryException
    {
        assert(xqType != null);

        // Delegates to the helper, which applies the simple-type reduction when allowSimpleXQTypes
        // is true and then rewrites prefixes.
        return createSequenceTypeHelper(xqType, allowSimpleXQTypes);
    }

    public static Literal createLiteralWithElleFenUpdate()
    {
        // The text is exactly the prefix, which is what isLiteralWithElleFenUpdate matches.
        return new Literal(Literal.STRING, ExprUtil.sElleFenUpdate);
    }

    public static Literal createLiteralWithElleFenUpdate(String name)
    {
        assert(name != null);

        // The text is the prefix followed by name; for name id it is the prefix with id appended.
        return new Literal(Literal.STRING, ExprUtil.sElleFenUpdate + name);
    }

    public static Literal createIntegerLiteralOne()
    {
        // Typed as xs:integer at creation, and its text 1 satisfies isIntegerLiteralOne.
        Literal literal = new Literal(Literal.INTEGER, "1");
        literal.setXQType(XQType.createXsInteger());       

        return literal;
    }

    public static SequenceType createSequenceType(XQType xqType)
        throws XQueryException
    {
        assert(xqType != null);

        // Same as createSequenceType(xqType, false): no simple-type reduction, but prefixes are
        // still rewritten.
        return createSequenceTypeHelper(xqType, false);
    }

    public static SequenceType createSequenceTypeForRowType(XQType xqType)
        throws XQueryException
    {
        assert(xqType != null);
        assert(xqType.isElement());
        
        // Builds element(*, T), where T comes from getNameSchemaType and the occurrence comes from
        // xqType.
        QName nameSchemaType = getNameSchemaType(xqType);
        ElementTest elementTest = new ElementTest();
        elementTest.setTypeName(nameSchemaType);
        elementTest.setElementName(new QName("*"));

        int quantifier = Quantifier.toSequenceTypeConstants(xqType.getOccurrence());      
        SequenceType sequenceType = new SequenceType(quantifier, elementTest);
        assert(sequenceType != null); 

        return sequenceType;
    }

    public static CastExpr createCastExpr(Expression castExpr, SequenceType sequenceType)
    {
        assert(castExpr != null);
        assert(sequenceType != null);

        // Only the item type is kept, so any occurrence indicator on sequenceType is not carried
        // into the cast.
        SingleType singleType = new SingleType((AtomicType)sequenceType.getItemType());
        return new CastExpr(castExpr, singleType);
    }

    private static QName getNameSchemaType(XQType xqType)
    {
        assert(xqType != null);
        assert(xqType.isElement());
  
        // For an XQTypeOperation only the first operand from its iterator is used, recursively, so
        // the first member names the whole type.
        if(xqType instanceof XQTypeOperation)
            return getNameSchemaType((XQType)((XQTypeOperation)xqType).getIterator().next());
 
        XQSchemaType schemaType = getSchemaType(xqType);
        return schemaType.getQName();
    }

    private static XQSchemaType getSchemaType(XQType xqType)
    {
        assert(xqType != null);
        assert(xqType.isElement());

        XQSchemaType result = null;    
        // For a union, item 0 alone supplies the schema type.
        if(xqType.isUnion())
        {
            XQTypeUnion xqTypeUnion = (XQTypeUnion)xqType;
            result = xqTypeUnion.getItem(0).getSchemaType();     
        }
        else
            result = xqType.getSchemaType();

        return result;
    }


    public static boolean setAllParamPassThroughFunctionDecl(FunctionDecl passThroughFunctionDecl,
        PassThroughInfo passThroughFunctionDeclInfo, TypeVisitor typeVisitor)
        throws XQueryException
    {
        assert(passThroughFunctionDecl != null);
        assert(passThroughFunctionDecl.hasParameters());
        assert(passThroughFunctionDeclInfo != null);
        assert(passThroughFunctionDeclInfo.getAllParam().isEmpty());
        assert(typeVisitor != null);

        boolean result = true;
        Map paramToSequenceType = new HashMap();
        // Each parameter that is not already an atomic type of at most one item is rewritten: its
        // declared SequenceType is saved first, then its type becomes the atomized type with
        // occurrence at most one.
        for(ExpressionIterator paramIt = passThroughFunctionDecl.getParameters().iterator();
            paramIt.hasNext(); )
        {
            //
            // atomize each parameter that does not have quantiifer maxOne  
            Param passThroughFunctionParam = (Param)paramIt.next();    
            XQType xqType = passThroughFunctionParam.getXQType();       
           
            if(!ExprUtil.isAtomicQuantifierMaxOne(xqType))
            {                     
                // Saving before overwriting is what lets resetAllParamPassThroughFunctionDecl
                // restore the occurrence later.
                paramToSequenceType.put(passThroughFunctionParam, passThroughFunctionParam.getTypeDeclaration());
       
                XQType atomizedXQType = typeVisitor.fn_data(xqType);
                // An atomized type whose quantifier is anything other than exactly one, such as *
                // or +, is set to ?; one that is exactly one stays one.
                if(atomizedXQType.quantifier() != Quantifier.ONE)
                {   
                   atomizedXQType.setOccurrence(Quantifier.ZERO_OR_ONE);
                }

                passThroughFunctionParam.setXQType(atomizedXQType);
                passThroughFunctionParam.setTypeDeclaration(atomizedXQType.toSequenceType());
            }
        }

        // The map is stored only when non-empty, so an info whose parameters all qualified keeps
        // its empty getAllParam, which the context-wide reset skips.
        if(!paramToSequenceType.isEmpty())
           passThroughFunctionDeclInfo.setAllParam(paramToSequenceType);
        
        // True when at least one parameter was rewritten; the initial true is always overwritten.
        result = !paramToSequenceType.isEmpty();
        return result;
    }

 
    public static void resetAllParamPassThroughFunctionDecl(FunctionDecl passThroughFunctionDecl,
                            PassThroughInfo passThroughFunctionDeclInfo)
    {
        assert(passThroughFunctionDecl != null);
        assert(passThroughFunctionDecl.isPassThrough());
        assert(passThroughFunctionDecl.hasParameters());
        assert(passThroughFunctionDeclInfo != null);
        assert(passThroughFunctionDeclInfo.getAllParam() != null);
        assert(!passThroughFunctionDeclInfo.getAllParam().isEmpty());

        // The map saved by setAllParamPassThroughFunctionDecl supplies each rewritten parameter's
        // original declared type.
        Map paramToSequenceType = passThroughFunctionDeclInfo.getAllParam();
        int nrOfParam = 0;
        for(ExpressionIterator paramIt = passThroughFunctionDecl.getParameters().iterator();
            paramIt.hasNext(); )
        {
            Param param = (Param)paramIt.next();
            // Only parameters found in the saved map are touched. Each keeps its atomized item
            // type but gets back the occurrence of its saved declaration, and a new type
            // declaration is built from that type: a saved * declaration turns an atomized T? into
            // T*.
            if(paramToSequenceType.containsKey(param))
            {  
                SequenceType sequenceType = (SequenceType)paramToSequenceType.get(param);

                int occurenceSequenceType = sequenceType.getOccurrenceIndicator();
                int quantifier = Quantifier.fromSequenceTypeConstants(occurenceSequenceType);
                
                XQType oldXQType = param.getXQType();
                oldXQType.setOccurrence(quantifier);
                param.setTypeDeclaration(oldXQType.toSequenceType());
           
                nrOfParam++;
            }   
        }

        // Counting matches confirms that each saved entry belonged to one of this declaration's
        // parameters.
        assert(nrOfParam == passThroughFunctionDeclInfo.getAllParam().size());
    }

    public static void resetAllParamPassThroughFunctionDecl(AlgebraPrepareContext algebraPrepareContext)
    {
        assert(algebraPrepareContext != null);
        assert(AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext));

        // The map holds every pass-through declaration with its info.
        Map passThroughFunctionDecls = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl();
        assert(!passThroughFunctionDecls.isEmpty());
        for(Iterator it = passThroughFunctionDecls.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            FunctionDecl passThroughFunctionDecl = (FunctionDecl)entry.getKey();         
            PassThroughInfo passThroughFunctionDeclInfo = (PassThroughInfo)entry.getValue();
            // Only entries with saved parameters are reset, which meets the two-argument
            // overload's precondition that getAllParam is not empty.
            if(!passThroughFunctionDeclInfo.getAllParam().isEmpty())
               resetAllParamPassThroughFunctionDecl(passThroughFunctionDecl, passThroughFunctionDeclInfo);
        }
    }

    private static void setPrefixAndUriQName(SequenceType sequenceType)
        throws XQueryException
    {
        assert(sequenceType != null);

        // A new visitor rewrites the QNames in the sequence type, as described on
        // ExpressionSetPrefixAndUriQNameVisitor.
        ExpressionSetPrefixAndUriQNameVisitor setPrefixAndUriQNameVisitor = new ExpressionSetPrefixAndUriQNameVisitor();
        sequenceType.accept(setPrefixAndUriQNameVisitor);
    }

    public static VarDecl createXSourceVarDeclFromXDeclareVarDecl(VarDecl varDecl, boolean allowSimpleXQTypes, boolean rowType)
        throws XQueryException
    {
        assert(varDecl != null);
        assert(varDecl.isProlog());    
        // rowType requires allowSimpleXQTypes; rowType true with allowSimpleXQTypes false fails
        // the assertion.
        assert((rowType && allowSimpleXQTypes) || !rowType);

        XQType oldXQType = varDecl.getXQTypeOrNone();
        VarDecl newVarDecl = null;
        // Copies the prolog variable's local name and type into a new external declaration; the
        // row-type path declares element(*, T), the other uses createSequenceType. The given
        // declaration is only read.
        if(!rowType)
           newVarDecl = ExprUtil.createExternalVarDecl(varDecl.getName().getLocalPart(), oldXQType, allowSimpleXQTypes);
        else
           newVarDecl = ExprUtil.createExternalVarDeclForRowType(varDecl.getName().getLocalPart(), oldXQType);

        // The new declaration carries the original XQType even where its declared SequenceType was
        // reduced, as when xs:positiveInteger is declared as xs:integer.
        newVarDecl.setXQType(oldXQType);
        return newVarDecl;
    }

    public static FunctionDecl getFunctionDecl(FunctionCall functionCall)
    {
        assert(functionCall != null);
        assert(functionCall.getFunctionDeclarations().length == 1 ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_ABS ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_CEILING ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_FLOOR ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_ROUND ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.FN_ROUND_HALF_TO_EVEN ||
               functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER);

        // Returns the first declaration; only the numeric built-ins named in the assertion may
        // have several, and for them the first is taken.
        return functionCall.getFunctionDeclarations()[0];  
    }

    public static VarName getVarName(PathExpr pathExpr)
    {
        assert(pathExpr != null);
        assert(isPathExprWithVarName(pathExpr));

        // The assertion guarantees the first step is a variable, so the cast holds.
        return (VarName)pathExpr.getSteps().get(0);
    }

    public static VarName getVarName(Expression expression)
    {
        assert(expression != null);
        assert(expression.getExpressionKind() == Expression.VAR_NAME || isPathExprWithVarName(expression));

        // Accepts $x or a path starting with $x; for $x/a/b the result is the $x node.
        if(expression.getExpressionKind() == Expression.PATH_EXPR)
            return getVarName((PathExpr)expression);

        return (VarName)expression;
    }

    public static String getVariable(Expression expression)
    {
        assert(expression != null);
        assert(expression.getExpressionKind() == Expression.VAR_NAME || 
               expression.getExpressionKind() == Expression.PATH_EXPR);

        // Returns only the local name: $p:n gives n and $x/a gives x.
        VarName varName = getVarName(expression);     
        return varName.getName().getLocalPart(); 
    }

    //
    // reduce union type otherwise call utility function reduce.
    public static XQType reduce(XQType xqType)
    {
        assert(xqType != null);

        // For a union, its common base type is reduced when one exists; otherwise the type reduces
        // itself.
        if(xqType.isUnion())
        {
            XQType unionType = XQType.getCommonBaseType(xqType);
            if(unionType != null)
                return unionType.reduce();
        }

        return xqType.reduce();
    }

    public static Set getAllVariablesThenElseChildren(IfExpr ifExpr)
        throws XQueryException
    {
        //
        // Example: if(false) then $a + $b else $c - $d

        assert(ifExpr != null);

        // Collects the local names of variables the visitor meets, starting from ifExpr's
        // branches.
        ExprGetAllVariablesThenElseChildrenVisitor exprGetAllVariablesThenElseChildrenVisitor = new 
            ExprGetAllVariablesThenElseChildrenVisitor();

        return exprGetAllVariablesThenElseChildrenVisitor.getAllVariablesThenElseChildren(ifExpr);
    }

    /**
     * The set field is the visitor's only state and is replaced at each
     * getAllVariablesThenElseChildren call.
     */
    private static class ExprGetAllVariablesThenElseChildrenVisitor extends AllExpressionVisitor
    {
        /**
         * Stores local names only, so $p:x and $x give one entry, and repeated references are kept
         * once.
         */
        private Set allVariablesThenElseChildren;

        private Set getAllVariablesThenElseChildren(IfExpr ifExpr)
            throws XQueryException
        {
            assert(ifExpr != null);

            allVariablesThenElseChildren = new HashSet();

            ifExpr.accept(this);
            return allVariablesThenElseChildren;
        }

        //
        // visitor methods
        public void visit(IfExpr ifExpr)
            throws XQueryException
        {
            // Only the two branches are visited, so the condition of ifExpr, and of any if reached
            // below it, is skipped.
            ifExpr.getThenExpression().accept(this);
            ifExpr.getElseExpression().accept(this);
        }

        public void visit(VarDecl varDecl)
            throws XQueryException
        {
            // A walk that reaches a VarDecl fails this assertion when assertions are enabled.
            assert false;
        }

        public void visit(VarName varName)
            throws XQueryException
        {
            String variable = varName.getName().getLocalPart();
            // Records the reference's local name.
            allVariablesThenElseChildren.add(variable);
        }
    }
 
    /**
     * Holds a single flag, cleared at the start of each isSqlUpdate call.
     */
    private static class ExpressionIsSqlUpdateVisitor extends AllExpressionVisitor
    {
        private boolean isSqlUpdate;

        private boolean isSqlUpdate(Expression expression)
            throws XQueryException
        {
           assert(expression != null);

           isSqlUpdate = false;

           expression.accept(this);
           return isSqlUpdate;
        }

        //
        // visitor methods
        public void visit(FunctionCall functionCall)
            throws XQueryException
        {
            // Sets the flag on an SQL delete, insert or update call; nothing here clears it, so
            // once set it stays true for the rest of the walk.
            if(ExprUtil.isSqlDelete(functionCall) || 
               ExprUtil.isSqlInsert(functionCall) ||
               ExprUtil.isSqlUpdate(functionCall))
               isSqlUpdate = true;
        }
    }

    /**
     * Rewrites the QNames inside a generated SequenceType. The prefixes xs and xdt become ellefen-xs
     * bound to the XML Schema namespace, so xs:integer turns into ellefen-xs:integer. An unprefixed
     * javaObject is moved into the ellefen namespace. Any other prefix fails an assertion, so only
     * types built from these names may go through createSequenceType.
     */
    private static class ExpressionSetPrefixAndUriQNameVisitor extends ExprAllVisitor
    {
        public void visit(QName qName)
            throws XQueryException
        {
            // super.visit runs first, so whatever it does with this QName happens before the
            // prefix is edited.
            super.visit(qName);

            String prefix = qName.getPrefix();
            // An unprefixed name other than javaObject, such as the wildcard * used by the element
            // and attribute tests, stays as it is.
            if(prefix == null)
            {   
                String localPart = qName.getLocalPart();
                if(localPart.equals("javaObject"))
                {
                    qName.setPrefix("ellefen");
                    qName.setNamespaceURI("http://www.datadirect.com/xquery");
                }
            }
            else if(prefix.equals("xs") || prefix.equals("xdt"))
            {
                qName.setPrefix("ellefen-xs");
                qName.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
            }
            else
                assert false;
        }
    }
}
