/*
 * Holds one named XQuery operator tree (`root`) with its kind, module and location URIs, the
 * declaration it came from, and many counters, sets and flags that other passes fill in through
 * setters. The constructor sets identity and tree through asserting setters, and every counter
 * starts at zero. Some calls must come in order: `setAlgebraInliningCache` at most once,
 * `setAllAlgebraViews` only while no views are set, and `resetAllAlgebraViews` only after them.
 * `equals` and `hashCode` use only the name, so two instances with the same name are the same key
 * in hash sets and maps.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps an XQuery operator tree into a named object.
 */
public class Algebra {
  /**
   * Kind codes checked by `setType` and branched on by `getModuleStaticContext` and `toString`;
   * only the main kind has no original declaration expression.
   */
  public static final int TYPE_MAIN = 0;
  public static final int TYPE_FUNCTION = 1;
  public static final int TYPE_VARIABLE = 2;
  public static final int TYPE_VIEW = 3;
  /**
   * Aliases with the same values as the `TYPE_` constants; the prolog alias equals
   * `TYPE_VARIABLE`, so code using either name takes the same branch.
   */
  public static final int ALGEBRA_TYPE_MAIN = TYPE_MAIN, ALGEBRA_TYPE_FUNCTION = TYPE_FUNCTION, ALGEBRA_TYPE_PROLOG = TYPE_VARIABLE, ALGEBRA_TYPE_VIEW = TYPE_VIEW;
  private int type;
  private String name;
  private String moduleURI;
  private String locationURI;
  private Expression originalExpression; // Null if type == TYPE_MAIN
  /**
   * Never null once constructed, because both the constructor and later replacements go through
   * `setRoot`, which asserts non-null.
   */
  private XOperator root;
  private AlgebraPrepareContext algebraPrepareContext;
  private SourceId sourceId;
  /**
   * These three collections stay null until their setters run, so the getters return null before
   * the pass that computes them.
   */
  private Set allAlgebraReferences;
  private Set allPassThrough;
  private List allXFunction;

  // Statistics
  private boolean recursive;
  /**
   * Starts at 0, but `setReferenceCount` only accepts 1 or more, so 0 means "not yet counted"; it
   * is read together with `recursive` by `isReferencedMultipleTimes` and checked by
   * `setCalledOnce`.
   */
  private int referenceCount;
  private boolean calledOnce;
  private String log;
  private int nrOfPositionalVariables = 0;
  private int nrOfQuantifiedExpressions = 0;
  private int nrOfSorts = 0;
  private int nrOfSelects = 0;
  private int nrOfDocSources = 0;
  private int nrOfSqlSources = 0;
  private int nrOfBuiltinSources = 0;
  private int nrOfStreamSources = 0;
  private int nrOfFunctionCalls = 0;
  private int nrOfTags = 0;
  private AlgebraInliningCache inliningCache;
  /**
   * These two lists together form a three-state answer per source (supports, does not support,
   * unknown) read by `getSupportedBySource`; a source sits in at most one of them.
   */
  private ArrayList sourcesSupportingAlgebra;
  private ArrayList sourcesNotSupportingAlgebra;
  private boolean hasMediatorEvaluatePragma;
  private Set allVariablesUsedOnce;

  // sql update statistics
  private int nrOfSqlUpdate;
  private int nrOfSqlInsert;
  private int nrOfSqlDelete;
  private int nrOfPkNode;
  private int nrOfIf;
  private int nrOfTransform;
  private int nrOfUpdate;
  private int nrOfUngroup;
  private int nrOfSequence;
  private int nrOfSqlAdapterExtension;
  private boolean isSqlUpdate;
  private Set allVariablesSqlUpdate;
  private int nrOfTypeDeclarations;

  private int nrOfSideEffectExpressions;
  private int nrOfPassThrough;
  private int nrOfHttp;
  private boolean isSideEffect;
  private Set allVariablesNotAllowedToStream;
  /**
   * Null until `setVariableToCounterMapping` is called; the setter rejects null but any map
   * content is accepted.
   */
  private Map variableToCounterMapping;
  private Set allVariablesXuf;

  private boolean isScopeSensitive;
  /**
   * Null until `setAllAlgebraViews`; when set it is never empty, and it is never set on an algebra
   * of kind `TYPE_VIEW`.
   */
  private ArrayList allAlgebraViews;

  public Algebra(int type, String name, String moduleURI, String locationURI, XOperator root,
          AlgebraPrepareContext algebraPrepareContext) {
    // With assertions disabled, the setters' checks do not run, so a null name would only fail
    // later in `hashCode` or `equals`.
    this.setType(type);
    this.setName(name);
    this.setModuleURI(moduleURI);
    this.setLocationURI(locationURI);
    this.setRoot(root);
    this.setAlgebraPrepareContext(algebraPrepareContext);
    this.setRecursive(false);
    // The count is assigned directly here because `setReferenceCount` would reject 0.
    this.referenceCount = 0;
    inliningCache = null;
    sourcesSupportingAlgebra = new ArrayList(1);
    sourcesNotSupportingAlgebra = new ArrayList(1);
    hasMediatorEvaluatePragma = false;
    // The `==` compares references, so this is true when the caller passes the same `String`
    // object as the interned literal `":main:"`.
    calledOnce = (name == ":main:"); // Assume all main algebra are called once
    isSqlUpdate = false;
    isSideEffect = false;
  }

  public final int getType() {
    return type;
  }

  private final void setType(int type) {
    // Accepts only the four kind codes, 0 to 3; the type is fixed at construction because this
    // setter is private.
    assert ((type == TYPE_MAIN) || (type == TYPE_FUNCTION) || (type == TYPE_VARIABLE) || (type == TYPE_VIEW));
    this.type = type;
  }

  public final String getName() {
    return name;
  }

  private final void setName(String name) {
    assert (name != null);
    this.name = name;
  }

  public String getModuleURI() {
    return moduleURI;
  }

  public void setModuleURI(String moduleURI) {
    this.moduleURI = moduleURI;
  }

  public String getLocationURI() {
    return locationURI;
  }

  public void setLocationURI(String locationURI) {
    this.locationURI = locationURI;
  }

  public final Expression getOriginalExpression() {
    // Main algebras have no declaration expression, so asking for one is a precondition failure.
    assert (type != TYPE_MAIN);
    return originalExpression;
  }

  public final void setOriginalExpression(Expression originalExpression) {
    assert (originalExpression != null);
    assert (type != TYPE_MAIN);
    this.originalExpression = originalExpression;
  }

  /**
   * Chooses how to find the owning module from the kind. Main goes straight to the main module. A
   * function is looked up by name and parameter count, so `f#2` and `f#3` can resolve to different
   * modules. A variable is looked up by name. `originalExpression` must already be set with the
   * matching declaration class or the cast fails. Views fall to the default branch, which asserts
   * and returns null when assertions are off.
   */
  public final ModuleStaticContext getModuleStaticContext(StaticContext staticContext) {
    switch (type) {
    case TYPE_MAIN:
      return staticContext.getMainModule();
    case TYPE_FUNCTION: {
      FunctionDecl declExpression = (FunctionDecl) originalExpression;
      return staticContext.getModuleOfFunction(declExpression.getName(), declExpression.nrOfParameters());
    }
    case TYPE_VARIABLE: {
      VarDecl declExpression = (VarDecl) originalExpression;
      return staticContext.getModuleOfVariable(declExpression.getName());
    }
    default:
      assert (false);
      return null;
    }
  }

  public final XOperator getRoot() {
    return root;
  }

  public final void setRoot(XOperator root) {
    assert (root != null);
    this.root = root;
  }

  public final AlgebraPrepareContext getAlgebraPrepareContext() {
    return algebraPrepareContext;
  }

  private final void setAlgebraPrepareContext(AlgebraPrepareContext algebraPrepareContext) {
    assert (algebraPrepareContext != null);
    this.algebraPrepareContext = algebraPrepareContext;
  }

  public final SourceId getSourceId() {
    return sourceId;
  }

  public final void setSourceId(SourceId sourceId) {
    assert (sourceId != null);
    this.sourceId = sourceId;
  }

  public final int getNrOfPositionalVariables() {
    return nrOfPositionalVariables;
  }

  public final void setNrOfPositionalVariables(int nrOfPositionalVariables) {
    assert (nrOfPositionalVariables >= 0);
    this.nrOfPositionalVariables = nrOfPositionalVariables;
  }

  public final int getNrOfQuantifiedExpressions() {
    return nrOfQuantifiedExpressions;
  }

  public final void setNrOfQuantifiedExpressions(int nrOfQuantifiedExpressions) {
    assert (nrOfQuantifiedExpressions >= 0);
    this.nrOfQuantifiedExpressions = nrOfQuantifiedExpressions;
  }

  public final int getNrOfSorts() {
    return nrOfSorts;
  }

  public final void setNrOfSorts(int nrOfSorts) {
    assert (nrOfSorts >= 0);
    this.nrOfSorts = nrOfSorts;
  }

  public final int getNrOfSelects() {
    return nrOfSelects;
  }

  public final void setNrOfSelects(int nrOfSelects) {
    assert (nrOfSelects >= 0);
    this.nrOfSelects = nrOfSelects;
  }

  public final int getNrOfDocSources() {
    return nrOfDocSources;
  }

  public final void setNrOfDocSources(int nrOfDocSources) {
    assert (nrOfDocSources >= 0);
    this.nrOfDocSources = nrOfDocSources;
  }

  public final int getNrOfSqlSources() {
    return nrOfSqlSources;
  }

  public final void setNrOfSqlSources(int nrOfSqlSources) {
    assert nrOfSqlSources >= 0;
    this.nrOfSqlSources = nrOfSqlSources;
  }

  public final int getNrOfBuiltinSources() {
    return nrOfBuiltinSources;
  }

  public final void setNrOfBuiltinSources(int nrOfBuiltinSources) {
    assert nrOfBuiltinSources >= 0;
    this.nrOfBuiltinSources = nrOfBuiltinSources;
  }

  public final int getNrOfStreamSources() {
    return nrOfStreamSources;
  }

  public final void setNrOfStreamSources(int nrOfStreamSources) {
    assert nrOfStreamSources >= 0;
    this.nrOfStreamSources = nrOfStreamSources;
  }

  /**
   * Derived on each call rather than stored, e.g. 2 SQL + 1 doc + 0 builtin + 1 stream sources
   * gives 4.
   */
  public final int getNrOfSources() {
    return (nrOfSqlSources + nrOfDocSources + nrOfBuiltinSources + nrOfStreamSources);
  }

  public final int getNrOfFunctionCalls() {
    return nrOfFunctionCalls;
  }

  public final void setNrOfFunctionCalls(int nrOfFunctionCalls) {
    assert (nrOfFunctionCalls >= 0);
    this.nrOfFunctionCalls = nrOfFunctionCalls;
  }

  public final int getNrOfTags() {
    return nrOfTags;
  }

  public final void setNrOfTags(int nrOfTags) {
    assert (nrOfTags >= 0);
    this.nrOfTags = nrOfTags;
  }

  public final int getNrOfSqlUpdate() {
    return nrOfSqlUpdate;
  }

  public final void setNrOfSqlUpdate(int nrOfSqlUpdate) {
    assert nrOfSqlUpdate >= 0;
    this.nrOfSqlUpdate = nrOfSqlUpdate;
  }

  public final int getNrOfSqlDelete() {
    return nrOfSqlDelete;
  }

  public final void setNrOfSqlDelete(int nrOfSqlDelete) {
    assert nrOfSqlDelete >= 0;
    this.nrOfSqlDelete = nrOfSqlDelete;
  }

  public final int getNrOfSqlInsert() {
    return nrOfSqlInsert;
  }

  public final void setNrOfSqlInsert(int nrOfSqlInsert) {
    assert nrOfSqlInsert >= 0;
    this.nrOfSqlInsert = nrOfSqlInsert;
  }

  public final int getNrOfIf() {
    return nrOfIf;
  }

  public final void setNrOfIf(int nrOfIf) {
    assert nrOfIf >= 0;
    this.nrOfIf = nrOfIf;
  }

  public final int getNrOfPkNode() {
    return nrOfPkNode;
  }

  public final void setNrOfPkNode(int nrOfPkNode) {
    assert nrOfPkNode >= 0;
    this.nrOfPkNode = nrOfPkNode;
  }

  public final int getNrOfTypeDeclarations() {
    return nrOfTypeDeclarations;
  }

  public final void setNrOfTypeDeclarations(int nrOfTypeDeclarations) {
    assert nrOfTypeDeclarations >= 0;
    this.nrOfTypeDeclarations = nrOfTypeDeclarations;
  }

  public final int getNrOfTransform() {
    return nrOfTransform;
  }

  public final void setNrOfTransform(int nrOfTransform) {
    assert nrOfTransform >= 0;
    this.nrOfTransform = nrOfTransform;
  }
  
  public final int getNrOfUpdate() {
    return nrOfUpdate;
  }

  public final void setNrOfUpdate(int nrOfUpdate) {
    assert nrOfUpdate >= 0;
    this.nrOfUpdate = nrOfUpdate;
  }

  public final int getNrOfUngroup() {
    return nrOfUngroup;
  }

  public final void setNrOfUngroup(int nrOfUngroup) {
    assert nrOfUngroup >= 0;
    this.nrOfUngroup = nrOfUngroup;
  }

  public final int getNrOfSequence() {
    return nrOfSequence;
  }

  public final void setNrOfSequence(int nrOfSequence) {
    assert nrOfSequence >= 0;
    this.nrOfSequence = nrOfSequence;
  }

  public final int getNrOfSqlAdapterExtension() {
    return nrOfSqlAdapterExtension;
  }

  public final void setNrOfSqlAdapterExtension(int nrOfSqlAdapterExtension) {
    assert nrOfSqlAdapterExtension >= 0;
    this.nrOfSqlAdapterExtension = nrOfSqlAdapterExtension;
  }

  public final int getNrOfSideEffectExpressions() {
    return nrOfSideEffectExpressions;
  }

  public final void setNrOfSideEffectExpressions(int nrOfSideEffectExpressions) {
    assert nrOfSideEffectExpressions >= 0;
    this.nrOfSideEffectExpressions = nrOfSideEffectExpressions;
  }

  public final int getNrOfPassThrough() {
    return nrOfPassThrough;
  }

  public final void setNrOfPassThrough(int nrOfPassThrough) {
    assert nrOfPassThrough >= 0;
    this.nrOfPassThrough = nrOfPassThrough;
  }

  public final int getNrOfHttp() {
    return nrOfHttp;
  }

  public final void setNrOfHttp(int nrOfHttp) {
    assert nrOfHttp >= 0;
    this.nrOfHttp = nrOfHttp;
  }

  public final AlgebraInliningCache getInliningCache() {
    return inliningCache;
  }

  // Should be called once after algebra inlining
  public final void setAlgebraInliningCache(AlgebraInliningCache inliningCache) {
    // A second call trips the second assertion; the cache cannot be replaced or cleared through
    // this class.
    assert (inliningCache != null);
    assert (this.inliningCache == null);
    this.inliningCache = inliningCache;
  }

  /**
   * Returns `TRUE` or `FALSE` once a decision for this source has been recorded, and null when
   * none has, so callers must handle three outcomes. Matching uses `SourceId.equals` through
   * `List.contains`.
   */
  public final Boolean getSupportedBySource(SourceId source) {
    assert (source != null);
    Boolean result = null;
    if (sourcesSupportingAlgebra.contains(source)) {
      result = Boolean.TRUE;
    } else if (sourcesNotSupportingAlgebra.contains(source)) {
      result = Boolean.FALSE;
    }
    return result;
  }

  public final void setSupportedBySource(boolean support, SourceId source) {
    assert (source != null);
    // Each source may be recorded once, in only one list; to decide again,
    // `resetSupportedBySource` must clear both lists first.
    assert (!sourcesSupportingAlgebra.contains(source));
    assert (!sourcesNotSupportingAlgebra.contains(source));
    if (support) {
      sourcesSupportingAlgebra.add(source);
    } else {
      sourcesNotSupportingAlgebra.add(source);
    }
  }

  public final void resetSupportedBySource() {
    sourcesSupportingAlgebra.clear();
    sourcesNotSupportingAlgebra.clear();
  }

  public boolean hasMediatorEvaluatePragma() {
    return hasMediatorEvaluatePragma;
  }

  public void setMediatorEvaluatePragma(boolean hasMediatorEvaluatePragma) {
    this.hasMediatorEvaluatePragma = hasMediatorEvaluatePragma;
  }

  public final Set getAllAlgebraReferences() {
    return allAlgebraReferences;
  }

  public void setAllAlgebraReferences(Set allAlgebraReferences) {
    assert (allAlgebraReferences != null);
    this.allAlgebraReferences = allAlgebraReferences;
  }

  public final Set getAllPassThrough() {
    return allPassThrough;
  }

  public void setAllPassThrough(Set allPassThrough) {
    assert (allPassThrough != null);
    this.allPassThrough = allPassThrough;
  }

  public final List getAllXFunction() throws XQueryException {
    return allXFunction;
  }

  public void setAllXFunction(List allXFunction) {
    assert (allXFunction != null);
    this.allXFunction = allXFunction;
  }

  public boolean isRecursive() {
    return recursive;
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  public void setReferenceCount(int count) {
    // Only positive counts are valid; a count of 1 together with `recursive == false` is what
    // `setCalledOnce` requires.
    assert (count >= 1);
    referenceCount = count;
  }

  public boolean isReferencedMultipleTimes() {
    // True when recursive or referenced more than once, e.g. recursive with count 1 gives true,
    // count 2 gives true, count 1 non-recursive gives false, and the initial count 0 gives false.
    return (recursive || (referenceCount > 1));
  }

  public void setCalledOnce() {
    // Only valid for an algebra referenced exactly once and not recursive; main algebras may
    // already be marked by the constructor.
    assert (!recursive);
    assert (referenceCount == 1);
    this.calledOnce = true;
  }

  public boolean isCalledOnce() {
    return calledOnce;
  }

  public void setAllVariablesUsedOnce(Set allVariablesUsedOnce) {
    assert (allVariablesUsedOnce != null);
    this.allVariablesUsedOnce = allVariablesUsedOnce;
  }

  public Set getAllVariablesUsedOnce() {
    return allVariablesUsedOnce;
  }

  public void setSqlUpdate(boolean value) {
    isSqlUpdate = value;
  }

  public boolean isSqlUpdate() {
    return isSqlUpdate;
  }

  public void setSideEffect(boolean value) {
    isSideEffect = value;
  }

  public boolean isSideEffect() {
    return isSideEffect;
  }

  public void setAllVariablesSqlUpdate(Set allVariablesSqlUpdate) {
    assert (allVariablesSqlUpdate != null);
    this.allVariablesSqlUpdate = allVariablesSqlUpdate;
  }

  public Set getAllVariablesSqlUpdate() {
    return allVariablesSqlUpdate;
  }

  public void setAllVariablesNotAllowedToStream(Set allVariablesNotAllowedToStream) {
    assert (allVariablesNotAllowedToStream != null);
    this.allVariablesNotAllowedToStream = allVariablesNotAllowedToStream;
  }

  public Set getAllVariablesNotAllowedToStream() {
    return allVariablesNotAllowedToStream;
  }

  public void setVariableToCounterMapping(Map varsToCounterMapping) {
    assert (varsToCounterMapping != null);
    this.variableToCounterMapping = varsToCounterMapping;
  }

  public Map getVariableToCounterMapping() {
    return variableToCounterMapping;
  }

  public Set getAllVariablesXuf() {
    return allVariablesXuf;
  }

  public void setAllVariablesXuf(Set allVariablesXuf) {
    assert (allVariablesXuf != null);
    this.allVariablesXuf = allVariablesXuf;
  }

  public boolean isScopeSensitive() {
    return isScopeSensitive;
  }

  public void setScopeSensitive() {
    // Views may not be flagged scope-sensitive; once set, no method here clears the flag.
    assert (type != TYPE_VIEW);
    isScopeSensitive = true;
  }

  public ArrayList getAllAlgebraViews() {
    return allAlgebraViews;
  }

  public void setAllAlgebraViews(ArrayList allAlgebraViews) {
    // Set-once, with a non-empty list on a non-view algebra; `resetAllAlgebraViews` must run
    // before a new list can be set. The list is kept as given, not copied.
    assert (allAlgebraViews != null);
    assert (!allAlgebraViews.isEmpty());
    assert (type != TYPE_VIEW);
    assert (this.allAlgebraViews == null);
    this.allAlgebraViews = allAlgebraViews;
  }

  public void resetAllAlgebraViews() {
    // Only valid after a non-empty list was set; afterwards the field is null again, so
    // `setAllAlgebraViews` may be called anew.
    assert (allAlgebraViews != null);
    assert (!allAlgebraViews.isEmpty());
    this.allAlgebraViews = null;
  }

  public final String getLog() {
    return log;
  }

  public final void setLog(String log) {
    assert (log != null);
    this.log = log;
  }

  /**
   * Uses only the name, matching `equals`; `setName` asserts the name is non-null, so neither
   * method checks for null.
   */
  public final int hashCode() {
    return name.hashCode();
  }

  public final boolean equals(Object other) {
    // Two algebras with equal names are equal whatever their kind, tree or statistics.
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (other instanceof Algebra) {
      return name.equals(((Algebra) other).name);
    }
    return false;
  }

  public String toString() {
    // Builds e.g. `"Function algebra 'f' for module M at L."`. The location is printed only when a
    // module URI is present, and an unknown kind code prints `"Unknown algebra"`.
    FastStringBuffer buf = new FastStringBuffer();
    switch (getType()) {
    case TYPE_MAIN:
      buf.append("Main algebra");
      break;
    case TYPE_FUNCTION:
      buf.append("Function algebra");
      break;
    case TYPE_VARIABLE:
      buf.append("Variable algebra");
      break;
    case TYPE_VIEW:
      buf.append("View algebra");
      break;
    default:
      buf.append("Unknown algebra");
      break;
    }
    buf.append(" '");
    buf.append(name);
    buf.append("'");
    if (moduleURI != null) {
      buf.append(" for module ");
      buf.append(moduleURI);
      if (locationURI != null) {
        buf.append(" at ");
        buf.append(locationURI);
      }
    }
    buf.append(".");
    return buf.toString();
  }
}
