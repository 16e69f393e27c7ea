package com.ellefen.xquery.mediator.normalize;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.NamespaceScopeVisitor;
import com.ellefen.xquery.ReplaceVariableNameVisitor;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.UniqueVariableNameVisitor;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.MediatorUtil;
import com.ellefen.xquery.mediator.algebra.ExprUtil;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Function inlining
 */
final class NormalizeInlining {
    
    private final NormalizeVisitor visitor;
    private final VarNameGenerator vng;
    private static final Map EmptyMap = Collections.emptyMap();
    /**
     * Starts as the shared immutable empty map, which must never be written to. Line 104 swaps it
     * for a HashMap the first time a parameterised call is inlined, and the identity test against
     * EmptyMap detects that swap.
     */
    private Map varNameMapping = EmptyMap;
    
    public NormalizeInlining(NormalizeVisitor visitor) {
        assert visitor != null;
        this.visitor = visitor;
        vng = visitor.getVarNameGenerator();        
    }
    
    /**
     * Returns the call unchanged when any check below rejects inlining. Otherwise returns a typed
     * copy of the body with arguments substituted or bound, possibly wrapped in FLWOR bindings. It
     * also records location mappings, rewrites the enclosing function's dependency set and may
     * merge module contexts.
     */
    public Expression inline(FunctionCall functionCall) throws XQueryException {
        
        // Don't inline built-in functions
        if (functionCall.isBuiltInFunction()) {
            return functionCall;
        }
        
        // A non-built-in call is expected to resolve to exactly one declaration, and only the
        // first entry is used.
        assert functionCall.getFunctionDeclarations().length == 1;
        final FunctionDecl functionDecl = functionCall.getFunctionDeclarations()[0];

        // Should not inline this function
        if (visitor.allPassThroughFunctionDecl.contains(functionDecl)) {
            return functionCall;
        }
                
        // Some namespace declarations are represented as attributes. Don't inline the function call to avoid
        // moving it out of the scope of the namespace declaration.
        if (isInNameSpaceDeclaration(functionCall)) {
            return functionCall;
        }
        
        // Should not inline this function
        if (!canInlineFunction(functionDecl)) {
            return functionCall;
        }
        
        // The static types of all return expressions in the body must be able to bind to the
        // return type of the function.
        if (!canBindReturnValue(functionDecl)) {
            return functionCall;
        }
        
        // Start with the function body
        Expression inlineExpr = functionDecl.getBody().cloneExpression();
        
        // If the function has parameters we create variable bindings.
        FLWORExpr result = null;
        ExpressionList clauses = null;
        if (functionDecl.hasParameters()) {
            final ExpressionList params = functionDecl.getParameters();
            final ExpressionList args = functionCall.getArguments();
            
            // The types of parameters and arguments must be able to bind.
            if (!canBindParameters(params, args)) {
                return functionCall;
            }
            
            clauses = new DefaultExpressionList(functionDecl.nrOfParameters());
            // The same map is reused across calls, and line 182 clears it after each use so no
            // parameter mapping leaks into the next inlining.
            if (varNameMapping == EmptyMap) {
                varNameMapping = new HashMap();
            }
            
            assert params.size() == args.size();
            for (int i = 0, l = params.size(); i < l; i++) {
                Param param = (Param)params.get(i);
                Expression arg = args.get(i);

                // Decided from the argument before conversion rules wrap it, so a literal that
                // later gets a cast or data() around it still takes the substitution path.
                final boolean isLiteralOrSequenceOfLiterals = ExprUtil.isLiteralOrSequenceOfLiterals(arg);
                
                // Compute the types
                final SequenceType paramSequenceType = param.getXQType().toSequenceType();
                paramSequenceType.setXQType(param.getXQType());
                final XQType paramType = param.getXQTypeOrNone();
                final XQType argumentType = arg.getXQTypeOrNone();
                // The clone is what reaches the conversion rules and createVarDecl, so the
                // parameter's own SequenceType is never placed into the inlined tree.
                final SequenceType cloneParamSequenceType = (SequenceType)paramSequenceType.cloneExpression();
                assert cloneParamSequenceType != null;
                
                // Function conversion rules
                arg = applyFunctionConversionRules(paramType, arg, cloneParamSequenceType);
                
                // Replace all variable occurrences with this expression
                boolean done = true;
                boolean replaced = false;

                if (isLiteralOrSequenceOfLiterals) {
                    // Get the argument name of the parameter we are going to replace.
                    final String argumentName = param.getName().getName().getLocalPart();
                    // The VarName cast on the special-case branch depends on this kind check.
                    // replace() asserts its input is not of this kind, which is why that case
                    // swaps the whole body instead.
                    if (inlineExpr.getExpressionKind() != Expression.VAR_NAME) {
                        // True only if at least one reference was substituted and none had to
                        // stay. Partial substitutions stay in the body, and the references left
                        // over are then served by the binding created below.
                        done = replace(argumentName, arg.cloneExpression(), inlineExpr);
                        replaced = true;
                    } else {
                        // Special case - the body itself is the variable.
                        if (((VarName)inlineExpr).getName().getLocalPart().compareTo(argumentName) == 0) {
                            inlineExpr = arg;
                            replaced = true;
                        }
                    }                         
                }
                
                // Only create a variable binding if the expression was unable to replace all variable occurrences
                if (!isLiteralOrSequenceOfLiterals || !done || !replaced) {                                                                                             
                    // Create a variable binding of the function argument to the function parameter
                    final VarDecl varDecl = createVarDecl(argumentType, paramType, arg, cloneParamSequenceType);
                    // A binding is also created when nothing was replaced, for example when the
                    // body never mentions the parameter. The location mapping records the 1-based
                    // argument position; the return-value binding further down uses 0.
                    clauses.add(varDecl);
    
                    // Map the parameter to its variable binding
                    varNameMapping.put(param.getName().getValueKey(), varDecl);
                    
                    // Add original expression location for the variable binding
                    visitor.moduleStaticContext.getStaticContext()
                            .addExpressionLocationMapping(varDecl.getName().getLocalPart(), 
                                    new MappedExpressionLocation(functionCall, 
                                            visitor.moduleStaticContext.getLocationURI(), 
                                            MappedExpressionLocation.FUNCTION,
                                            functionCall.getName().toString(),
                                            i+1));
                }
            }
            
        }
        
        // Make all variables unique, recording each rename as a location alias
        new UniqueVariableNameVisitor(new UniqueVariableNameVisitor.UniqueVariableNameContext.RenameListener() {
            /**
             * @see UniqueVariableNameVisitor.UniqueVariableNameContext.RenameListener#rename(VarDecl)
             */
            public void rename(final VarDecl varDecl) throws XQueryException {
                // Location data stored under the original variable name stays reachable under the
                // fresh name given to the inlined copy.
                final String origVarName = varDecl.getOriginalName().getLocalPart();
                final String newVarName = varDecl.getName().getLocalPart();
                visitor.moduleStaticContext.getStaticContext().addExpressionLocationMappingAlias(origVarName, newVarName);
            }
        }).makeUniqueVariables(inlineExpr, new VariableContext(), vng);
        
        // Apply variable mapping replacing variables with their rhs
        if (!varNameMapping.isEmpty()) {
            // Runs after the renaming pass, so the parameter references left in the body now point
            // at the new argument bindings.
            new ReplaceVariableNameVisitor().replaceAllVariableNames(inlineExpr, varNameMapping);
            varNameMapping.clear();
        }
        
        /*
         * Determine whether we need to wrap resulting expression in a variable binding
         */
        final boolean isUserDefFuncTypeDeclared = hasResultType(functionDecl);
        
        XQType resultType = functionDecl.hasResultType() && functionDecl.getResultType().getXQType() != null ? functionDecl.getResultType().getXQType() : XQType.createNone();                
        // Captured before the conversion rules and the FLWOR wrapping change inlineExpr, so the
        // quantifier test at line 202 compares the body's own type rather than the converted one.
        XQType inlineExprType = inlineExpr.getXQTypeOrNone();
        
        // Conversion is applied to the body before it becomes the return clause of the parameter
        // FLWOR, so the converted expression still sees those bindings.
        inlineExpr = applyFunctionConversionRules(resultType, inlineExpr, functionDecl.getResultType());
        
        if (clauses != null && !clauses.isEmpty()) {
            result = new FLWORExpr(clauses, null, null, inlineExpr);
            inlineExpr = result;
        }
        
        // Check if result type is different from declared function return type.
        if (isUserDefFuncTypeDeclared) {
            // A typed return binding is added when the declared result type is not atomic or its
            // quantifier differs from the body's. It wraps everything built so far, including the
            // parameter bindings, and carries a copy of the declared result type.
            if (!resultType.isAtomicType() || inlineExprType.quantifier() != resultType.quantifier()) {
                // Types must not be none
                if (!inlineExprType.isNone()) {
                    SequenceType returnSequenceType = (SequenceType)functionDecl.getResultType().cloneExpression();
                    VarDecl varDecl = new VarDecl(VarDecl.LET, new QName(vng.newVarName()), returnSequenceType, inlineExpr);
                    QName returnVarQName = new QName(varDecl.getName().getLocalPart());
                    VarName returnVarName = new VarName(returnVarQName);
                    returnVarName.setVariableDeclaration(varDecl);
                    // Position 0 in the location mapping marks this as the function's return
                    // binding, as opposed to the 1-based argument bindings.
                    inlineExpr = new FLWORExpr(DefaultExpressionList.create(varDecl), returnVarName);
                    
                    // Add function return location for the variable binding
                    visitor.moduleStaticContext.getStaticContext()
                            .addExpressionLocationMapping(varDecl.getName().getLocalPart(), 
                                    new MappedExpressionLocation(functionCall, visitor.moduleStaticContext.getLocationURI(),
                                            MappedExpressionLocation.FUNCTION,
                                            functionCall.getName().toString(),
                                            0));
                }
            }
        }
                      
        // Type the resulting expression
        visitor.typeExpression(inlineExpr, true);
        
        assert CheckParentsVisitor.checkExpression(inlineExpr);
        
        // Update dependencies
        final FunctionDecl orAncestor = (FunctionDecl)functionCall.getAncestor(33);
        // The enclosing function no longer calls the inlined function directly. It now depends on
        // everything the inlined function depended on.
        if (orAncestor != null) {
            final Set dependants = orAncestor.getFunctionDependencies();
            dependants.remove(functionDecl);

            final Set deps = functionDecl.getFunctionDependencies();
            if (deps != null) {
                dependants.addAll(deps);
            }
        }

        final ModuleStaticContext functionModuleStaticContext = getModuleStaticContext(functionDecl);
        // Only reached after canInlineFunction found no namespace, base URI, collation or ordering
        // mode conflict with the function's module.
        if (functionModuleStaticContext != null && visitor.moduleStaticContext != functionModuleStaticContext) {
            MediatorUtil.merge(visitor.moduleStaticContext, functionModuleStaticContext);
        }
                
        return inlineExpr;
    }
    
    /**
     * Acts only when the target type is atomic and the argument type does not match it; otherwise
     * the argument is returned unchanged. A target of anyAtomicType gets data(), and any other
     * atomic target gets a cast to the parameter's item type.
     */
    private Expression applyFunctionConversionRules(final XQType targetType, Expression arg, final SequenceType paramSequenceType) throws XQueryException {
        assert targetType != null;
        assert arg != null;
        assert paramSequenceType != null;
        
        final XQType argType = arg.getXQTypeOrNone();
                
        // Function conversion rules
        if (targetType.isAtomicType() && !XQType.typeMatch(argType, targetType)) {
            
            final int quantifier = argType.quantifier();
            final SequenceType cloneParamSequenceType = (SequenceType)paramSequenceType.cloneExpression();
            
            // Quantifier 0: atomize or cast the argument directly
            if (quantifier  == 0) {
                if (isAnyAtomicType(cloneParamSequenceType)) {
                    arg = createFnData(arg);
                } else {
                    arg = createCast(arg, cloneParamSequenceType);
                }
            } else {
                // Otherwise bind the argument to a variable and atomize or cast that variable
                final VarDecl varDecl = new VarDecl(VarDecl.FOR, new QName(vng.newVarName()), arg);
                final VarName varName = varDecl.createVarName();
                if (isAnyAtomicType(cloneParamSequenceType)) {
                    arg = createFnData(varName);
                } else {
                    arg = createCast(varName, cloneParamSequenceType);
                }
                // The new variable is only in scope inside this FLWOR, so the FLWOR, not the bare
                // cast or data() call, is what gets returned.
                arg = new FLWORExpr(DefaultExpressionList.create(varDecl), arg);
            }
        }
        
        return arg;
    }
    
    private boolean isAnyAtomicType(final SequenceType paramSequenceType) {
        assert paramSequenceType != null;
        // Occurrence is ignored, so anyAtomicType with any occurrence indicator takes the data()
        // path.
        return paramSequenceType.getXQTypeOrNone().equalsIgnoreOccurrence(XQType.anyAtomicType);
    }
    
    private CastExpr createCast(final Expression e, final SequenceType paramSequenceType) {
        assert e != null;
        assert paramSequenceType != null;
        
        // The AtomicType cast relies on the caller having already checked that the target type is
        // atomic.
        final SingleType singleType = new SingleType((AtomicType)paramSequenceType.getItemType());
        return new CastExpr(e, singleType);
    }
    
    private FunctionCall createFnData(final Expression e) {
        // Create the function call to data()
        final FunctionCall functionCall = 
            StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_DATA, DefaultExpressionList.create(e));
        
        // bind to the ellefen-fn prefix
        functionCall.getName().setPrefix("ellefen-fn");
        
        return functionCall;
    }
    
    /**
     * Checks every ancestor, not just the direct parent. It returns true on the first enclosing
     * element constructor that has any attribute declaring a namespace prefix. The
     * DirElemConstructor cast relies on the kind check.
     */
    private static boolean isInNameSpaceDeclaration(final FunctionCall functionCall) {
        assert functionCall != null;
        
        Expression e = functionCall.getParent();
        while (e != null) {
            if (e.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) {
                final DirElemConstructor dirElemConstructor = (DirElemConstructor)e;
                if (dirElemConstructor.hasAttributes()) {
                    final ExpressionList attributes = dirElemConstructor.getAttributes();
                    for (int i = 0; i < attributes.size(); ++i) {
                        final Attribute attr = (Attribute)attributes.get(i);
                        final String decPrefix = NamespaceScopeVisitor.getDeclaredNamespacePrefix(attr.getName());
                        
                        // must be a namespace declaration
                        if (decPrefix != null) {
                            return true;
                        }
                    }
                }
            }
            
            e = e.getParent();
        }
        
        return false;        
    }
    
    private ModuleStaticContext getModuleStaticContext(final FunctionDecl functionDecl) {
        assert functionDecl != null;
        // Looked up by name and arity. Each conflict check treats a null result, or the current
        // module itself, as no conflict.
        return visitor.moduleStaticContext.getStaticContext().getModuleOfFunction(functionDecl.getName(), functionDecl.nrOfParameters());
    }    
    
    private boolean isNamespaceConflict(final FunctionDecl functionDecl) {
        assert functionDecl != null;
        
        boolean hasConflict = false;
        
        final ModuleStaticContext functionModuleStaticContext = getModuleStaticContext(functionDecl);
        // Any one of the three namespace checks is enough to reject inlining.
        if (functionModuleStaticContext != null && visitor.moduleStaticContext != functionModuleStaticContext) {
            // Check for conflicts        
            hasConflict = MediatorUtil.isDefaultElementTypeNamespaceConflict(visitor.moduleStaticContext, functionModuleStaticContext) ||
                    MediatorUtil.isDefaultFunctionNamespaceConflict(visitor.moduleStaticContext, functionModuleStaticContext) ||        
                    MediatorUtil.isNamespaceConflict(visitor.moduleStaticContext, functionModuleStaticContext);            
        }
        
        return hasConflict;
    }
    
    private boolean isBaseUriConflict(final FunctionDecl functionDecl) {
        assert functionDecl != null;

        boolean hasConflict = false;
        
        final ModuleStaticContext functionModuleStaticContext = getModuleStaticContext(functionDecl);
        if (functionModuleStaticContext != null && visitor.moduleStaticContext != functionModuleStaticContext) {
            hasConflict = MediatorUtil.isBaseUriConflict(visitor.moduleStaticContext, functionModuleStaticContext);
        }
        
        return hasConflict;
    }
    
    private boolean isDefaultCollationConflict(final FunctionDecl functionDecl) {
        assert functionDecl != null;

        boolean hasConflict = false;
        
        final ModuleStaticContext functionModuleStaticContext = getModuleStaticContext(functionDecl);
        if (functionModuleStaticContext != null && visitor.moduleStaticContext != functionModuleStaticContext) {
            hasConflict = MediatorUtil.isDefaultCollationConflict(visitor.moduleStaticContext, functionModuleStaticContext);
        }
        
        return hasConflict;
    }
    
    private boolean isOrderingModeConflict(final FunctionDecl functionDecl) {
        assert functionDecl != null;

        boolean hasConflict = false;
        
        final ModuleStaticContext functionModuleStaticContext = getModuleStaticContext(functionDecl);
        if (functionModuleStaticContext != null && visitor.moduleStaticContext != functionModuleStaticContext) {
            hasConflict = MediatorUtil.isOrderingModeConflict(visitor.moduleStaticContext, functionModuleStaticContext);
        }
        
        return hasConflict;
    }
    
    /**
     * Checks to see if we are able to inline the function.
     *  - user defined
     *  - recursion
     *  - namespace conflict
     *  - base-uri conflict
     *  - collation conflict
     *  - ordering mode conflict
     *  - external function 
     * 
     * @param functionDecl not null
     * @return true if we are able to inline
     */
    private boolean canInlineFunction(final FunctionDecl functionDecl) {
        // The cheap flag tests come first, and short-circuiting skips the module lookups for
        // functions already rejected. A recursive body would contain another call to itself that
        // could be inlined again.
        return functionDecl.isUserDefined() // make sure it is user defined
               && !functionDecl.isRecursive()
               && !functionDecl.isExternal()
               && !isBaseUriConflict(functionDecl)
               && !isNamespaceConflict(functionDecl)
               && !isDefaultCollationConflict(functionDecl)
               && !isOrderingModeConflict(functionDecl);
    }
    
    /**
     * Tests to see if the parameter types can bind to the argument types
     * 
     * @param params params to be bound against, not null
     * @param args actual arguments, not null
     * @return true if types can bind, false if types can not bind
     */
    private static boolean canBindParameters(final ExpressionList params, final ExpressionList args) {
        assert params != null;
        assert args != null;
        assert params.size() == args.size();
        
        final int size = params.size();
        for (int i = 0; i < size; ++i) {
            final Param param = (Param)params.get(i);
            final XQType paramXQType = param.getXQTypeOrNone();
            final Expression argExpr = args.get(i);
            final XQType argXQType = argExpr.getXQTypeOrNone();
            // Parameters and arguments are paired by position, and the check stops at the first
            // pair that cannot bind.
            if (!canBind(paramXQType, argXQType)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tests to see if the (possible) result type of the function can bind to the
     * return type of the function definition.
     * 
     * @param functionDecl not null
     * @return true if they can be bound to
     */
    private static boolean canBindReturnValue(final FunctionDecl functionDecl) {
        assert functionDecl != null;
        
        // If the function result type is not null or item()* then we try to bind.
        if (hasResultType(functionDecl)) {
            final XQType returnType = functionDecl.getResultType().getXQType();
            final XQType bodyType = functionDecl.getBody().getXQTypeOrNone();
            if (!canBind(returnType, bodyType)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tests to see if the argument xqtype can bind to the parameter xqtype
     * 
     * @param paramType param XQType to bind to, not null
     * @param rhsType rhs XQType to try and bind, not null
     * @return true if succesful, false otherwise
     */
    private static boolean canBind(final XQType paramType, final XQType rhsType) {
        assert paramType != null;
        assert rhsType != null;
        
        // If the expression itself after normalization results in a union or a sequence type
        // then the individual types are tested against the parameter type.

        if (rhsType.isSequence() || rhsType.isUnion()) {
            final TypeMatch testForTypeMatch = new TypeMatch();
            testForTypeMatch.xqtype = paramType;
            
            final NoTypeMatch testForNoTypeMatch = new NoTypeMatch();
            testForNoTypeMatch.xqtype = paramType;
            
            // Rejects only when both walks over the member types return false. Types that are
            // neither a sequence nor a union always bind here.
            if (!rhsType.forEach(testForTypeMatch) && !rhsType.forEach(testForNoTypeMatch)) {
                return false;
            }
        }
                
        return true;
    }
    
    /**
     * Tests to see if the function declaration has a particular result type
     * that is not null or item()*
     * @param functionDecl not null
     * @return true if the function has a result type
     */
    private static boolean hasResultType(FunctionDecl functionDecl) {
        assert functionDecl != null;
        
        final SequenceType resultType = functionDecl.getResultType();
        // A missing type and item()* both count as undeclared, because item()* accepts any
        // sequence and constrains nothing.
        return resultType != null && resultType.getXQType() != null && !resultType.getXQType().equals(XQType.itemStar);                    
    }
    
    private VarDecl createVarDecl(final XQType xqType, final XQType paramXQType, final Expression arg, final SequenceType paramSequenceType) {
        assert xqType != null;
        assert paramXQType != null;
        assert arg != null;
        assert paramSequenceType != null;
        
        // Whether the binding carries the parameter's sequence type
        boolean case1 = false;
        
        // The binding takes the parameter's sequence type only when the quantifiers differ and
        // either the parameter quantifier is 0, or it is 1 or 2 and the argument's quantifier is
        // not 0. For example, parameter 1 with argument 0 gives an untyped binding, while
        // parameter 1 with argument 2 gives a typed one.
        if (paramXQType.quantifier() != xqType.quantifier()) {
            switch (paramXQType.quantifier()) {
                case Quantifier.ONE:
                    case1 = true;
                    break;
                case Quantifier.ZERO_OR_ONE:
                case Quantifier.ONE_OR_MORE:
                    if (xqType.quantifier() != Quantifier.ONE) {
                        case1 = true;
                    }
                    break;
                default:
                // nothing to do
            }
        }
        
        // Create case:
        if (case1) {
            return new VarDecl(VarDecl.LET, new QName(vng.newVarName()), paramSequenceType, arg);
        }
        return new VarDecl(VarDecl.LET, new QName(vng.newVarName()), arg);
    }
        
    private boolean replace(final String argumentName, final Expression substitute, final Expression expression) throws XQueryException {
        assert argumentName != null;
        assert substitute != null;
        assert expression != null;
        assert expression.getExpressionKind() != Expression.VAR_NAME;
        
        return new ExprReplaceArgumentVisitor().replace(argumentName, substitute, expression);
    }
        
    /**
     * Special visitor replacement variables referenced in the expression with their corresponding
     * substitute expressions.  This should be possible since the normalizer algorithm guarantees that
     * all variables are unique.
     */
    private static class ExprReplaceArgumentVisitor extends SubstituteVisitor {
        
        private String argumentName;
        private Expression substitute;
        private boolean isReplaced;
        private boolean isAllReplaced;
        
        private boolean replace(final String argumentName, final Expression substitute, final Expression expression) throws XQueryException {
            assert argumentName != null;
            assert substitute != null;
            assert expression != null;
            assert expression.getExpressionKind() != Expression.VAR_NAME;
            
            this.argumentName = argumentName;
            this.substitute = substitute;
            this.isReplaced = false;
            this.isAllReplaced = true;
            
            expression.accept(this);
            
            // A body that never mentions the variable returns false, as does one where any
            // reference was skipped.
            return isReplaced && isAllReplaced;
        }
        
        public void visit(FunctionCall functionCall) throws XQueryException {
            if (ExprUtil.isFnCollection(functionCall) || ExprUtil.isFnDoc(functionCall)) {
                assert functionCall.nrOfArguments() == 1;
                final Expression firstArg = functionCall.getArguments().get(0);
                
                // The function argument is the variable being replaced.
                if (firstArg.getExpressionKind() == Expression.VAR_NAME && ((VarName)firstArg).getName().getLocalPart().equals(argumentName)) {
                    // we cannot replace the argument of fn:collection() and fn:doc()
                    isAllReplaced = false;
                    // Returning here leaves the whole call untouched, so its argument keeps
                    // referring to the variable.
                    return;
                }
            }
            super.visit(functionCall);
        }
        
        public void visit(VarName varName) throws XQueryException {
            // Children are handled by the superclass first; only then is this reference considered
            // for substitution.
            super.visit(varName);
            
            if (varName.getName().getLocalPart().equals(argumentName)) {
                if (ExprUtil.isCompConstructorName(varName)) {
                    // A reference used as a computed constructor name is left as a variable and
                    // counts as not replaced.
                    isAllReplaced = false;
                } else if (isReplaced) {
                    // The first match receives the substitute itself and later matches receive
                    // clones, so no node ends up with two parents.
                    setSubstituteExpression(substitute.cloneExpression());
                } else {
                    setSubstituteExpression(substitute);
                    isReplaced = true;
                }                
            }
        }
    }
    
    /**
     * XQType.BooleanFunction object used to test for a type match between the argument
     * to the parameter.
     */
    private static class TypeMatch implements XQType.BooleanFunction {
        
        public XQType xqtype;
        
        /**
         * Test xqtype to see if it matches this.xqtype
         * @see com.ellefen.xquery.typing.XQType.BooleanFunction#f(com.ellefen.xquery.typing.XQType)
         */
        public boolean f(XQType xqtype) {
            return XQType.typeMatch(xqtype, this.xqtype);
        }
    }
    
    /**
     * Tests to see if there is a no type match
     */
    private static class NoTypeMatch implements XQType.BooleanFunction {
        
        public XQType xqtype;
        
        /**
         * Test xqtype to see if there is no match to this.xqtype
         * @see com.ellefen.xquery.typing.XQType.BooleanFunction#f(com.ellefen.xquery.typing.XQType)
         */
        public boolean f(XQType xqtype) {
            return !XQType.typeMatch(xqtype, this.xqtype);
        }
    }
}
