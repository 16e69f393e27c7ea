package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @invariant getSourceId() != null
 * @invariant hasStaticContext() == false OR (staticContext != null AND mainModule != null)
 * @invariant getExpression() != null
 * @invariant getExpression() instanceof FLWORExpr || hasDeclaredVariables()
 */
public class XSource extends XOperator {

    /** Expression which represents the sql block of this source*/
    private Expression expression;
    /** xqtype of the output variable, only filled in case expression is not a FLWOR expression */
    private XQType xqtypeTargetVariable = null;
    /** StaticContext where all the prolog declared stuff is stored in */
    private StaticContext staticContext;
    /** ModuleStaticContext which holds all declarations */
    private ModuleStaticContext mainModule;
    /** Capabilities specific of this data source */
    private Map capabilities = null;
    /** True in case this source is type-safe */
    private boolean isTypeSafe = false;
    /** Variables which are external variables used in SQL UPDATE */
    private Set allExternalVariablesSqlUpdate;

    /**
     * Creates a new XSource object.
     *
     * @param expression The FLWOR expression which represents the source.
     * @param id id describing the source.
     */
    XSource(FLWORExpr expression, SourceId id) {
        assert expression != null;
        assert id != null;

        this.expression = expression;

        this.sourceInfo = new SourceInfo(id);

        // Starts as an immutable empty set, so readers never get null before a set is assigned.
        allExternalVariablesSqlUpdate = Collections.EMPTY_SET;
    }

    /**
     * Creates a new XSource object.
     *
     * @param expression The expression (not FLWOR) which represents the source.
     * @param variableName Variablename which describes the whole source.
     * @param id id describing the source.
     */
    XSource(Expression expression, String variableName, SourceId id) {
        assert expression != null;
        // A FLWOR passed here must return the named variable directly, because its return
        // expression is cast to VarName.
        assert expression instanceof FLWORExpr == false || ((VarName) ((FLWORExpr)expression).getReturnExpression()).getName().getLocalPart().equals(variableName);
        assert variableName != null;
        assert id != null;

        this.expression = expression;
        this.sourceInfo = new SourceInfo(id);

        // A non-FLWOR source holds exactly one declared variable, the target.
        this.allDeclaredVariables = new VarSingleton();
        boolean added = allDeclaredVariables.add(variableName);
        assert added;

        allExternalVariablesSqlUpdate = Collections.EMPTY_SET;
    }

////////////////////////////////////////////////////////////////////////
//////// Dealing with variables
////////////////////////////////////////////////////////////////////////

    /**
     * @return true in case the last return value is assignable to a variable
     * @preconditions none
     * @postconditions result == (getExpression() is not a FLWOR expression)
     */
    public boolean hasTargetVariable() {
        // Kind 30 is the FLWOR kind, since calculateVariables casts on it; any other expression
        // has a single target variable.
        return expression.getExpressionKind() != Expression.FLWOR_EXPR;
    }

    /**
     * @return The output variable of this XSource instance.
     * @preconditions hasTargetVariable() == true
     */
    public String getTargetVariable() {
        assert hasTargetVariable();
        assert allDeclaredVariables.size() == 1;

        return (String) allDeclaredVariables.iterator().next();
    }

    /**
     * Overwrite the target variable with another one.
     *
     * @param variableName the new name of the variable
     */
    public void setTargetVariable(String variableName) {
        assert variableName != null;
        assert hasTargetVariable();
        assert allDeclaredVariables.size() == 1;

        // Cleared and refilled so the set still holds exactly one name.
        allDeclaredVariables.clear();
        allDeclaredVariables.add(variableName);
    }

    /**
     * @return The quantifier of the target variable
     * @preconditions this.hasTargetVariable() == true
     * @preconditions xqtypeTargetVariable != null
     * @postconditions (result == 0)
     */
    public int getQuantifierTargetVariable() {
        assert hasTargetVariable();
        assert xqtypeTargetVariable != null;
        // 0 is returned even when the type is empty, because the target type is always either
        // prime or empty.
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE || xqtypeTargetVariable.isEmpty();

        return 0;
    }

    /**
     * @return The xqtype of the target variable
     * @preconditions this.hasTargetVariable() == true
     * @preconditions xqtypeTargetVariable != null
     * @preconditions xqtypeTargetVariable.quantifier() == 0 || xqtypeTargetVariable.isEmpty()
     */
    public XQType getXQTypeTargetVariable() {
        assert hasTargetVariable();
        assert xqtypeTargetVariable != null;
        assert xqtypeTargetVariable.quantifier() == Quantifier.ONE || xqtypeTargetVariable.isEmpty();

        return xqtypeTargetVariable;
    }


    /**
     * Returns the quantifier of the variable. The expression should be a FLWOR
     * expression.
     * @param variable The name of the variable
     * @return The quantifier of the variable
     * @throws XQueryException
     * @preconditions expression instanceof FLWORExpr
     * @preconditions allDeclaredVariables.contains(variable)
     * @postconditions result == (getXQTypeVariable(variable).quantifier())
     */
    public int getQuantifierVariable(String variable) throws XQueryException {
        assert expression instanceof FLWORExpr;
        assert allDeclaredVariables.contains(variable);

        return getXQTypeVariable(variable).quantifier();
    }

    /**
     * Returns the xqtype of the variable. The expression should be a FLWOR
     * expression.
     * @param variable The name of the variable
     * @return The xqtype of the variable
     * @throws XQueryException
     * @preconditions expression instanceof FLWORExpr
	 * @preconditions allDeclaredVariables.contains(variable)
     */
    public XQType getXQTypeVariable(String variable) throws XQueryException {
        assert expression instanceof FLWORExpr;
        assert allDeclaredVariables.contains(variable);

        // A void source returns the type of the whole expression instead of looking the variable
        // up in the return expression.
        if (isVoid()) {
            return expression.getXQTypeOrNone();
        } else {
            XQType xqtype = ExprGetXQTypeVarName.getXQTypeVarName(((FLWORExpr) expression).getReturnExpression(), variable);
            assert xqtype != null;
            return xqtype;
        }
    }

////////////////////////////////////////////////////////////////////////
//////// Dealing with Expression
////////////////////////////////////////////////////////////////////////

    public Expression getExpression() {
        return expression;
    }

    /**
     * Declared variables are left alone here; calculateVariables recomputes them from the return
     * expression.
     */
    void setExpression(FLWORExpr expression) {
        assert expression != null;
        this.expression = expression;
    }

    void setExpression(Expression expression, String targetVariable) {
        assert expression != null;
        assert expression instanceof FLWORExpr == false;
        assert targetVariable != null;

        this.expression = expression;

        // The declared set is replaced, so names left over from an earlier FLWOR are dropped.
        this.allDeclaredVariables = new VarSingleton();
        boolean added = allDeclaredVariables.add(targetVariable);
        assert added;
    }

////////////////////////////////////////////////////////////////////////
//////// Misc operations
////////////////////////////////////////////////////////////////////////

    /**
	 * Marks the source as type safe.
	 *
	 */
	public void setTypeSafe() {
		isTypeSafe = true;
	}

    /**
	 * Type safe information
	 *
	 * @return true in case the adaptor has marked the source as type safe.
	 */
	public boolean isTypeSafe() {
		return isTypeSafe;
	}

	/**
     * @return The source type of this XSource instance.
     */
    public SourceId getSourceId() {
        return sourceInfo.getSourceId();
    }

    /**
     * Set a different type of id, the kind of id must comply to the original one.
     *
     * @param id new description of the source.
     */
    public void setSourceId(SourceId id) {
        assert id != null;
        // Only a file id can be replaced, and only by a stream id.
        assert id.isStream();
        assert sourceInfo.getSourceId().isFile();

        sourceInfo.set(id);
    }

    /**
     * Declare external variable in the context of the XSource.
     *
     * @param decl The variable to declare.
     * @preconditions decl.isProlog()
     */
    void declareExternalVariable(VarDecl decl) {
        assert decl.isProlog();
        assert decl.isExternal();

        declareVariable(decl);
    }

    /**
     * Declare variable in the context of the XSource.
     *
     * @param decl The variable to declare.
     * @preconditions decl.isProlog()
     */
    void declareVariable(VarDecl decl) {
        assert decl.isProlog();

        // Static context and main module are created together on the first declaration, keeping
        // both null or both set.
        if (staticContext == null) {
            assert mainModule == null;

            // init context
            staticContext = new StaticContext();
            mainModule = new ModuleStaticContext();
            staticContext.addModule(mainModule);
        }

        mainModule.addVariable(decl);
    }

    /**
     * @return true in case a StaticContext is available
     */
    public boolean hasStaticContext() {
        return staticContext != null;
    }

    /**
     * @return the StaticContext or null in case there is none.
     */
    public StaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * @return the main module or null in case there is none.
     */
    public ModuleStaticContext getMainModule() {
        return mainModule;
    }

    /**
     * Sets the static context.
     * @param staticContext The StaticContext to set
     * @param mainModule The main ModuleStaticContext
     * @preconditions staticContext == null && mainModule == null || staticContext != null && mainModule != null
     */
    public void setStaticContext(StaticContext staticContext, ModuleStaticContext mainModule) {
        // Both null or both set; one without the other breaks the class invariant.
        assert staticContext == null && mainModule == null || staticContext != null && mainModule != null;
        this.staticContext = staticContext;
        this.mainModule = mainModule;
    }

    /**
     * Fill static context with information given from caller.
     *
     * @param context source prepare context collecting all declarations
     * @throws XQueryException In case there are conflicting declarations between the imported context and the context present in this source.
     * @preconditions context != null
     * @postconditions hasStaticContext()
     */
    public void fillStaticContext(AlgebraPrepareContext context) throws XQueryException {
        assert context != null;

        final StaticContext contextSC = context.getStaticContext();
        StaticContext thisSC = staticContext;
        // With no static context yet, a new one is created so the merge has a target.
        if (thisSC == null) {
            // merging into empty context
            assert staticContext == null;
            staticContext = new StaticContext();
            thisSC = staticContext;
        }

        // init main module in case it is not set.
        if (mainModule == null) {
            mainModule = new ModuleStaticContext();
            staticContext.addModule(mainModule);
        }

        // the merge filter leaves out functions, reserved namespaces and variables.
        thisSC.merge(contextSC, StaticContextMergeFilter.getInstance());

        assert hasStaticContext();
    }

    /**
     * Returns the adaptor specific capabilities of this datasource. If there might be none:
     * Map can be empty or null
     *
     * @return a map containing key-value pairs encoding some additional information (specified by the adaptor) or null
     */
    public Map getCapabilities() {
        return capabilities;
    }

    /**
     * Sets several capabilities of the data source where this XSource is representing. A capability is defined
     * by a key value pair.
     *
     * @param capabilities Key-Value map which contains the capabilities
     */
    public void setCapabilities(Map capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * @return All the external variables which are to be used as external variables in the SQL UPDATE or INSERT statement
     */
    public Set getAllExternalVariablesSqlUpdate() {
        return allExternalVariablesSqlUpdate;
    }

    /**
     * Overwrite all external variables from SQL UPDATE.
     *
     * @param allExternalVariablesSqlUpdate set of external variables which will be used in the SQL UPDATE or INSERT statement
     * @preconditions allExternalVariablesSqlUpdate != null
     * @preconditions allExternalVariablesSqlUpdate.isEmpty() || allExternalVariables.containsAll(allExternalVariablesSqlUpdate)
     */
    public void setAllExternalVariablesSqlUpdate(Set allExternalVariablesSqlUpdate) {
        assert allExternalVariablesSqlUpdate != null;
        // A non-empty set must be a subset of the external variables, so calculateVariables has to
        // run before it is passed.
        assert allExternalVariablesSqlUpdate.isEmpty() || allExternalVariables.containsAll(allExternalVariablesSqlUpdate);

        this.allExternalVariablesSqlUpdate = allExternalVariablesSqlUpdate;
    }

    /**
     * Set the fact this source is a sql update.
     *
     * @param value true in case it is a sql update.
     */
    public void setSqlUpdate(boolean value) {
        // Only an SQL source may be marked as an update; clearing the flag is always allowed.
        assert value && sourceInfo.getSourceId().isSql() || !value;

        sourceInfo.setSqlUpdate(value);
    }

    /**
     * Get information if this source is a SqlUpdate
     *
     * @return true in case the sql code might do modifications
     */
    public boolean isSqlUpdate() {
        return sourceInfo.isSqlUpdate();
    }

    /**
     * Set information if Scope Variables are used in the sql code.
     *
     * @param scopeSensitive true in case Scope Variables should be seen different in the sql context.
     */
    public void setScopeSensitive(boolean scopeSensitive) {
        sourceInfo.setScopeSensitive(scopeSensitive);
    }

    /**
     * Get information if this source is scope sensitive
     *
     * @return true in case it is affected by scope
     */
    public boolean isScopeSensitive() {
        return sourceInfo.isScopeSensitive();
    }

    /**
     * Collects all functions and variables that are going to be pushed
     * to the relational source together with this adaptor.
     *
     * @return Set of pushed functions and variables
     * @throws XQueryException
     * @postconditions result != null
     */
    public Set collectPushedAlgebras() throws XQueryException {
        // With a static context the walk goes through staticContext.visit. Without one, only the
        // expression itself is visited.
        Functor4CollectingPushedFunctions collectorFunctor = new Functor4CollectingPushedFunctions();
        if (hasStaticContext()) {
            staticContext.visit(collectorFunctor, expression);
        } else {
            expression.accept(collectorFunctor.visitor);
        }

        // keySet is going to be modified. Therefore we make sure that we are safe.
        Set pushedVariables = new HashSet(collectorFunctor.visitor.pushedFunctions.keySet());

        assert pushedVariables != null;

        // Non-external prolog variables are added by local name next to the function names;
        // external variables are never added.
        if (hasStaticContext()) {
            Iterator iVariables = getStaticContext().getPrologVariables();
            while (iVariables.hasNext()) {
                VarDecl varDecl = (VarDecl) iVariables.next();
                assert varDecl.isProlog();
                if (!varDecl.isExternal()) {
                    String varName = varDecl.getName().getLocalPart();
                    pushedVariables.add(varName);
                }
            }
        }

        return pushedVariables;
    }

    /**
     * Collect referenced user declarations (user defined functions
     * & prolog variables)
     *
     * @param ctx Algebra preparation context
     * @return Set of functions and variables
     * @throws XQueryException
     */
    public Set collectReferencedUserDeclarations(AlgebraPrepareContext ctx) throws XQueryException {
    	assert ctx != null;
        // collect user defined functions
        Set userDefinedDeclarations = new HashSet();
        // This walks through the main module, not the whole static context, and keeps the
        // FunctionDecl values rather than the names.
        Functor4CollectingPushedFunctions collectorFunctor = new Functor4CollectingPushedFunctions();
        if (mainModule != null) {
            mainModule.visit(collectorFunctor, expression);
        } else {
            expression.accept(collectorFunctor.visitor);
        }
        userDefinedDeclarations.addAll(collectorFunctor.visitor.pushedFunctions.values());

        assert userDefinedDeclarations != null;

        // collect prolog variables
        if (mainModule != null) {
            Iterator iVariables = mainModule.getPrologVariables();
			while (iVariables.hasNext()) {
				VarDecl prologVar = (VarDecl) iVariables.next();
				assert prologVar.isProlog();
                // A prolog variable counts as referenced only if the context already holds an
                // algebra under its local name.
                if (ctx.getAlgebra(prologVar.getName().getLocalPart()) != null) {
                    userDefinedDeclarations.add(prologVar);
                }
            }
        }

        return userDefinedDeclarations;
    }

    /**
     * Collect all variables defined in the static context.
     *
     * @return set with all available variables name in context.
     * @postcondition result != null
     */
    public Set getAllAvailableVariables() {
        // External and non-external prolog variables are both listed. Without a static context an
        // immutable empty set is returned.
        if (staticContext != null) {
            Set names = new HashSet();
            Iterator i = staticContext.getPrologVariables();
            while (i.hasNext()) {
                names.add(((VarDecl)i.next()).getName().getLocalPart());
            }
            return names;
        }

        return Collections.EMPTY_SET;
    }

    ////////////////////////////////////////////////////////////////////////
    //////// Abstract methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Calculate the set of variables which are declared.
     *
     * @throws XQueryException
     * @postconditions allExternalVariables != null
     */
    void calculateVariables() throws XQueryException {
        // XSource specific code
        // ---------------------
        if (expression.getExpressionKind() == Expression.FLWOR_EXPR) {
            // For a FLWOR the declared variables are recomputed from the return expression. A
            // non-FLWOR source keeps the single name set by the constructor or setExpression.
            FLWORExpr flwor = (FLWORExpr) expression;
            allDeclaredVariables = ExprGetAllVariableNames.getVariableNames(flwor.getReturnExpression());
        }

        if (staticContext != null) {
            // The set is sized by the number of external variables and filled with their local
            // names.
            allExternalVariables = AlgebraUtil.getVarSet(staticContext.nrOfExternalVariables());

            Iterator i = staticContext.getExternalVariables();
            while (i.hasNext()) {
                VarDecl varDecl = (VarDecl) i.next();
                assert varDecl.isProlog();
                assert varDecl.isExternal();
                String varName = varDecl.getName().getLocalPart();
                allExternalVariables.add(varName);
            }

        } else {
            allExternalVariables = AlgebraUtil.getVarSet(0);
        }

        // Just to make sure that the allDeclaredVariables do not contain any
        // external variables anymore.
        if (!allExternalVariables.isEmpty()) {
            allDeclaredVariables.removeAll(allExternalVariables);
        }
    }

    /**
     * Calculates the quantifier of this source. For a non-FLWOR expression it is
     * taken from the expression type; for a FLWOR expression it is combined from
     * the quantifiers of its variable declarations and adjusted for a where clause.
     *
     * @param algebra algebra of the source
     * @throws XQueryException
     */
    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        // A non-FLWOR source takes its quantifier from the expression type. The target variable
        // gets the prime type, or an empty type, so it always meets the quantifier-0-or-empty rule
        // its getters assert.
        if ((expression.getExpressionKind() == Expression.FLWOR_EXPR) == false) {
            final XQType xqtype = expression.getXQTypeOrNone();
            assert xqtype != null;

            quantifier = xqtype.quantifier();
            assert Quantifier.debugCheck(quantifier);

            // calculate result of return variable
            xqtypeTargetVariable = xqtype.isEmpty() ? XQType.createEmpty() : xqtype.prime();
            assert xqtypeTargetVariable.quantifier() == Quantifier.ONE || xqtypeTargetVariable.isEmpty();
        } else {
            FLWORExpr flwor = (FLWORExpr) expression;

            if (sourceInfo.isSqlUpdate() == false) {
                ExpressionIterator iVariables = flwor.getVariables().iterator();

                // in this case we want to know how many times the output clause itself is evaluated
                int quantifier = -1;
                while (iVariables.hasNext()) {
                    final VarDecl varDecl = (VarDecl) iVariables.next();
                    final XQType xqtypeVarDecl = varDecl.getXQType();

                    // An empty for binding means the return clause is evaluated zero times, so the
                    // quantifier is set to 1 and the loop stops; later declarations cannot change
                    // it.
                    if (xqtypeVarDecl.isEmpty() && varDecl.isFor()) {
                        quantifier = 1;
                        break;
                    } else if (xqtypeVarDecl.isEmpty() && varDecl.isLet()) {
                        if (quantifier == -1) {
                            quantifier = 0;
                        } else {
                            quantifier = Quantifier.product(quantifier, 0);
                        }
                    } else {
                        if (quantifier == -1) {
                            quantifier = getQuantifierVarDecl(varDecl);
                        } else {
                            quantifier = Quantifier.product(quantifier, getQuantifierVarDecl(varDecl));
                        }
                    }
                }

                assert Quantifier.debugCheck(quantifier);

                this.quantifier = quantifier;

                // a where clause may filter out results
                if (flwor.hasWhereClause()) {
                    if (TypeVisitor.isPositionalFilterInWhere(flwor.getWhereClause())) {
                        this.quantifier = Quantifier.ZERO_OR_ONE;
                    } else if (this.quantifier == Quantifier.ONE) {
                        this.quantifier = Quantifier.ZERO_OR_ONE;
                    } else if (this.quantifier == Quantifier.ONE_OR_MORE) {
                        this.quantifier = Quantifier.ZERO_OR_MORE;
                    }
                }
            } else {
                // UPDATE operation

                if (flwor.getXQTypeOrNone().isEmpty() == false) {
                    ExpressionIterator iVariables = flwor.getVariables().iterator();

                    int quantifier = -1;
                    while (iVariables.hasNext()) {
                        final VarDecl varDecl = (VarDecl) iVariables.next();

                        // if not empty, then it may matter
                        if (varDecl.getXQTypeOrNone().isEmpty() == false) {
                            if (quantifier == -1) {
                                quantifier = getQuantifierVarDecl(varDecl);
                            } else {
                                quantifier = Quantifier.product(quantifier, getQuantifierVarDecl(varDecl));
                            }
                        }
                    }

                    assert Quantifier.debugCheck(quantifier);

                    this.quantifier = quantifier;

                    // a where clause may filter out results
                    if (flwor.hasWhereClause()) {
                        if (this.quantifier == Quantifier.ONE) {
                            this.quantifier = Quantifier.ZERO_OR_ONE;
                        } else if (this.quantifier == Quantifier.ONE_OR_MORE) {
                            this.quantifier = Quantifier.ZERO_OR_MORE;
                        }
                    }
                } else {
                    // the update returns nothing
                    quantifier = Quantifier.ZERO_OR_ONE;
                }
            }
        }


        // Define isVoid
        isVoid = expression.getXQTypeOrNone().isEmpty() && quantifier == Quantifier.ZERO_OR_ONE;
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getOperatorKind() {
        return XOperator.XSOURCE;
    }

    public String toString() {
        return "XSource (" + expression.toString() + ")";
    }

    public XOperator cloneOperator() throws XQueryException {

        // get FLWOR expression from the expression
        final FLWORExpr flworExpr;
        final XSource xSource;

        // Create a copy of the expression
        Expression copyExpr = expression.cloneExpression();
        SourceId id = sourceInfo.getSourceId();

        // A FLWOR copy needs no variable name. Any other kind reuses the current target variable,
        // which asserts exactly one declared name.
        if (copyExpr.getExpressionKind() == Expression.FLWOR_EXPR) {
            flworExpr = (FLWORExpr) copyExpr;
            xSource = new XSource(flworExpr, id);
        } else {
            String variableName = getTargetVariable();
            xSource =  new XSource(copyExpr, variableName , id);
        }

        // Create copy of the static context
        if (staticContext != null) {
            // new main module with the same URIs and cloned variables
            ModuleStaticContext mainModuleClone = mainModule;
            StaticContext sc = new StaticContext();
            ModuleStaticContext msc = new ModuleStaticContext(mainModuleClone.getModuleURI(), mainModuleClone.getLocationURI(), mainModuleClone.getLocationURI());
            sc.addModule(msc);

            boolean hasVariables = false;
            for (Iterator iVariables = mainModuleClone.getVariables(); iVariables.hasNext();) {
                VarDecl varDecl = (VarDecl) iVariables.next();
                // Each declaration is cloned and added to the new main module, so the copied
                // expression can be bound to declarations that belong to the clone.
                VarDecl varDeclClone = (VarDecl) varDecl.cloneExpression();
                msc.addVariable(varDeclClone);
                hasVariables = true;
            }

            xSource.setStaticContext(sc, msc);

            // Fix up all the variable references in the copied expression
            if (hasVariables) {
                ExprFixupVarDecls.fixupVarDecls(copyExpr, xSource.getStaticContext().getPrologVariables());
            }
        }

        xSource.isTypeSafe = this.isTypeSafe;

        // clone XSource calculated fields
        if (xqtypeTargetVariable != null) {
            // Calculated fields are copied, not recomputed. xqtypeTargetVariable is only set by
            // calculateQuantifiers for a non-FLWOR source, so it may still be null.
            xSource.xqtypeTargetVariable = (XQType) this.xqtypeTargetVariable.clone();
        }
        // The clone gets its own set from getVarSet, sized to the original; elements are copied
        // only when there are any.
        xSource.allExternalVariablesSqlUpdate = AlgebraUtil.getVarSet(this.allExternalVariablesSqlUpdate.size());
        if (this.allExternalVariablesSqlUpdate.isEmpty() == false) {
            xSource.allExternalVariablesSqlUpdate.addAll(this.allExternalVariablesSqlUpdate);
        }

        // clone common data
        cloneCommonProperaties(xSource);

        return xSource;
    }

    /**
     * @preconditions decl.getType() == 2301 || decl.getType() == 2302
     */
    private int getQuantifierVarDecl(VarDecl decl) {
        assert decl.getType() == VarDecl.FOR || decl.getType() == VarDecl.LET;

        // For kind 2301 the quantifier comes from the bound expression. For 2302 it is 1 when the
        // declaration's own type is empty and 0 otherwise.
        if (decl.getType() == VarDecl.FOR) {
            final XQType xqtype = decl.getExpression().getXQTypeOrNone();
            assert xqtype != null;
            return xqtype.quantifier();
        } else {
            if (decl.getXQTypeOrNone().isEmpty()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    ////////
    ////////////////////////////////////////////////////////////////////////

    /**
     * Merge filter which leaves out functions, reserved namespaces and variables.
     */
    public static class StaticContextMergeFilter extends StaticContext.TrueFilter {
        /**
         * The filter holds no state, so a single shared instance serves every merge.
         */
        private static final StaticContext.Filter Singleton = new StaticContextMergeFilter();

        public static StaticContext.Filter getInstance() {
            return Singleton;
        }

        private StaticContextMergeFilter() {
        }

        public boolean acceptFunctions() throws XQueryException {
            return false;
        }
        public boolean acceptReservedNamespaces() throws XQueryException {
            return false;
        }
        public boolean acceptVariables() throws XQueryException {
            return false;
        }
    }

    /**
     * Visitor for collecting the functions that are pushed together with the source.
     *
     * @see Functor4CollectingPushedFunctions
     */
    private static class CollectPushedFunctionsVisitor extends AllExpressionVisitor {
        /** the collected functions, KEY=String VALUE=FunctionDecl */
        private Map pushedFunctions = new HashMap();

        public void visit(FunctionCall fc) throws XQueryException {
            // Built-in functions and functions in the namespace tested here are not collected.
            // Every other call must resolve to exactly one declaration.
            if (fc.isBuiltInFunction() == false && fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor") == false) {
                assert fc.getFunctionDeclarations().length == 1;

                FunctionDecl decl = fc.getFunctionDeclarations()[0];
                final String formattedName = XFunction.getAlgebraName(fc);
                // we add this function plus all its dependend function, recursively
                addDependingFunctions(formattedName, decl);
            }

            // Every call is handed on to super.visit, whether or not it was collected.
            super.visit(fc);
        }

        /**
         * Adds all depending functions of the given function to the result set (including the given function itself).
         *
         * @preconditions name != null
         * @preconditions decl != null
         */
        private void addDependingFunctions(String name, FunctionDecl decl) throws XQueryException {
            assert name != null;
            assert decl != null;

            // The name is checked before recursing, so mutually dependent functions end the
            // recursion. Example: f depends on g and g on f; f is added, then g, then f is found
            // and the walk stops.
            if (pushedFunctions.containsKey(name)) {
                return;
            }

            // The entry is stored before its dependencies are walked, which is what lets the check
            // above end the recursion.
            pushedFunctions.put(name, decl);
            final Set dependencies = decl.getFunctionDependencies();
            if (dependencies != null) {
                for (Iterator iSourceKeys = dependencies.iterator(); iSourceKeys.hasNext();) {
                    FunctionDecl fd = (FunctionDecl) iSourceKeys.next();
                    addDependingFunctions(XFunction.getAlgebraName(fd), fd);
                }
            }
        }
    }

    /**
     * Functor used to collect all pushed functions
     */
    private static class Functor4CollectingPushedFunctions implements StaticContext.VisitFunctor {
		/**
		 * One visitor per functor, so every visited expression adds to the same map.
		 */
		private final CollectPushedFunctionsVisitor visitor = new CollectPushedFunctionsVisitor();
		public void visit(Expression expr) throws XQueryException {
			expr.accept(visitor);
		}
	}

	/**
	 * Capabilities specific to this data source
	 *
	 */
	public static final class SourceCapabilities {
		private boolean stableSequences;
		private boolean documentOrder;
		private boolean nodeIdentity;
		private boolean ancestorHierarchy;

		/** Creates a new instance of this class */
		public SourceCapabilities() {
			this.stableSequences = false;
			this.documentOrder = false;
			this.nodeIdentity = false;
			this.ancestorHierarchy = false;
		}

		/**
		 * Copy constructor
		 * @param other existing instance to copy from
		 * @preconditions other != null
		 */
		public SourceCapabilities(SourceCapabilities other) {
			assert other != null;

			this.stableSequences = other.stableSequences;
			this.documentOrder = other.documentOrder;
			this.nodeIdentity = other.nodeIdentity;
			this.ancestorHierarchy = other.ancestorHierarchy;
		}

		/**
		 * Merges the properties in other into "this" instance. Once a property was set, it
		 * cannot be unset.
		 *
		 * @param other existing instance to copy from
		 * @preconditions other != null
		 */
		public void merge(SourceCapabilities other) {
			assert other != null;

			// Acts as a logical OR: a property that is already true stays true, otherwise it takes
			// the other's value.
			this.stableSequences = stableSequences ? stableSequences : other.stableSequences;
			this.documentOrder = documentOrder ? documentOrder : other.documentOrder;
			this.nodeIdentity = nodeIdentity ? nodeIdentity : other.nodeIdentity;
			this.ancestorHierarchy = ancestorHierarchy ? ancestorHierarchy : other.ancestorHierarchy;
		}

		/**
		 * @return true if even one property is set to true
		 */
		public boolean hasPropertiesSet() {
			return stableSequences || documentOrder || nodeIdentity || ancestorHierarchy;
		}

		/**
		 * @return true if user needs stable sequences
		 */
		public boolean needStableSequences() {
			return stableSequences;
		}

		/**
		 * @param value user needs stable sequences
		 */
		public void setStableSequences(boolean value) {
			this.stableSequences = value;
		}

		/**
		 * @return true if user needs document order
		 */
		public boolean needDocumentOrder() {
			return documentOrder;
		}

		/**
		 * @param value user needs document order
		 */
		public void setDocumentOrder(boolean value) {
			this.documentOrder = value;
		}

		/**
		 * @return true if user needs node identity
		 */
		public boolean needNodeIdentity() {
			return nodeIdentity;
		}

		/**
		 * @param value user needs node identity
		 */
		public void setNodeIdentity(boolean value) {
			this.nodeIdentity = value;
		}

		/**
		 * @return true if user needs ancestor hierarchy
		 */
		public boolean needAncestorHierarchy() {
			return ancestorHierarchy;
		}

		/**
		 * @param value user needs ancestor hierarchy
		 */
		public void setAncestorHierarchy(boolean value) {
			this.ancestorHierarchy = value;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o instanceof SourceCapabilities == false) {
				return false;
			}

			SourceCapabilities other = (SourceCapabilities)o;

			return stableSequences == other.stableSequences &&
			           documentOrder == other.documentOrder &&
			           nodeIdentity == other.nodeIdentity &&
			           ancestorHierarchy == other.ancestorHierarchy;
		}

		public String toString() {
			StringBuffer result = new StringBuffer();

			if (needStableSequences()) {
				result.append("stable sequences");
			}
			if (needDocumentOrder()) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append("document order");
			}
			if (needNodeIdentity()) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append("node identity");
			}
			if (needAncestorHierarchy()) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append("ancestor hierarchy");
			}
			// Example: with only document order and node identity set, the result is "Need
			// document order, node identity".
			if (result.length() == 0) {
				result.append("Don't need anything");
			} else {
				result.insert(0, "Need ");
			}

			return result.toString();
		}
	}


}
