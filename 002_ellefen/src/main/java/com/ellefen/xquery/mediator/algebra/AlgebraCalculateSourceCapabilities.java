/*
 * Works out which capabilities the data sources behind each algebra must support so that query
 * results keep their meaning: node identity, document order and ancestor hierarchy. The static
 * entry point returns early unless node identity is preserved and the chosen kind of source is
 * relevant. It then builds, per algebra, a map from each variable to the operators that use it,
 * and runs one shared visitor over every algebra. The visitor seeds SourceCapabilities objects
 * from XSource, XLet-over-XFunction and prolog XDeclare operators. It follows each seed variable
 * through operators, their expressions and the variables they define, crossing into called
 * algebras by parameter, and finally merges requirements gathered for algebra references into the
 * sources those algebras reach.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.algebra.XSource.SourceCapabilities;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.expr.OrderingModeDecl;

// Calculate for every XSource function call which properties must be supported by the
// corresponding data source such that the query semantics remain unaltered.
// Examples are:
//  - node identity support
//  - document order support
//  - support for stable sequences
//  - ancestor hierarchy support
//
// This algebra rewriter calculates what capabilities are needed by an XSource
// function call on its parameters.
//
public class AlgebraCalculateSourceCapabilities
{
  /**
   * Selects which pass calculateSourceCapabilities runs; the assertion there accepts exactly one
   * of these values, so the two flags are not combined even though they are distinct bits.
   */
  public static final int SQLSOURCES  = 0x01;
  public static final int FILESOURCES = 0x02;

  // Calculates source capabilities of sources used in algebras from the
  // given prepare context. The second parameter determines which source
  // capabilities are calculated and should be either SQLSOURCES or FILESOURCES.
  //
  public static void calculateSourceCapabilities(AlgebraPrepareContext context, int sourceToProcess)
   throws XQueryException
  {
    assert(context != null);
    assert(context.getStaticContext() != null);
    assert(sourceToProcess == FILESOURCES || sourceToProcess == SQLSOURCES);

    // only needed when we preserve node identity
    // =========================================================================================================
    if (!((PrepareContextImpl) context).getPreserveIdentity()) {
      return;
    }

    // check context for SQLSOURCES
    // =========================================================================================================
    if (sourceToProcess == SQLSOURCES && !AlgebraUtil.isSqlSource(context)) {
      return;
    }

    // check context for FILESOURCES
    // =========================================================================================================
    if (sourceToProcess == FILESOURCES) {
      StaticContext sc = context.getStaticContext();

      // The file pass only runs when the static context records use of at least one of these
      // functions or axes; if none is used, no capability is set.
      if (!sc.hasFnId() && !sc.hasFnIdRef() && !sc.hasFnLang() &&
          !sc.hasFnRoot() && !sc.hasFullAxis() && !sc.hasReverseAxis()) {
        return;
      }
    }

    // Calculate the variable usage map for the prepare context
    // =========================================================================================================
    final Map algebrasVariableUsage = new HashMap();

    for (final Iterator i = context.getAlgebras(); i.hasNext(); ) {
      // getAlgebras yields algebra names, which are resolved to Algebra objects here.
      final Algebra algebra = context.getAlgebra((String)i.next());
      // The per-algebra map sends each variable name to the list of operators that use it; tracing
      // in the visitor reads it as a List.
      final Map algebraVariableUsage = AlgebraCalculateVariableUsage.calculateVariableUsage(algebra.getRoot());

      algebrasVariableUsage.put(algebra.getName(), algebraVariableUsage);
    }

    // Calculate source capabilities for all algebras
    // =========================================================================================================
    final CalculateSourceCapabilitiesVisitor visitor = new CalculateSourceCapabilitiesVisitor(context,
                                                                                              algebrasVariableUsage,
                                                                                              (sourceToProcess == FILESOURCES ? true : false),
                                                                                              (sourceToProcess == SQLSOURCES ? true : false));

    for (final Iterator i = context.getAlgebras(); i.hasNext(); ) {
      final Algebra algebra = context.getAlgebra((String)i.next());

      // reset clears the per-algebra seed and reference maps. The recursion guard set must already
      // be empty here, because it is cleared after each seed is traced.
      visitor.reset();
      visitor.calculateSourceCapabilities(algebra);
    }
  }

  // A map that maps algebra names to an algebra variable usage map.
  // A algebra variable usage map is a map that maps variables in an algebra to all
  // operators that use the corresponding variable.
  //
  private static class CalculateSourceCapabilitiesVisitor extends AlgebraPreOrderVisitor
  {
    /**
     * These helpers are inner classes. They read and write this visitor's current algebra, usage
     * map and mappings, and are reused for every algebra and variable.
     */
    private CalculateSourceCapabilitiesOperatorVisitor opVisitor;
    private CalculateSourceCapabilitiesExpressionVisitor exprVisitor;
    private MergeSourceCapabilitiesVisitor mergeVisitor;
    private AlgebraPrepareContext algebraPrepareContext;
    private Map /*algebra name -> algebra variable usage*/ algebrasVariableUsage;
    /**
     * True when the module of the algebra being processed declares ordered mode; it becomes
     * isOrdered for both helper visitors and gates document-order requirements.
     */
    private boolean defaultOrdering;
    private Algebra algebra;
    /**
     * Usage map of the algebra being traced. It is swapped temporarily while tracing inside a
     * called algebra.
     */
    private Map /*variable -> operators using it*/ algebraVariableUsage;
    /**
     * Seed variables of the current algebra, each linked to the capabilities object that
     * requirements found while tracing it are written to.
     */
    private Map /*variable -> source capabilities*/ variableToCapabilitiesMapping;
    /**
     * Keyed by the called algebra name for XLet calls and by the variable name for prolog
     * declarations; entries that end up with properties set are merged into sources afterwards.
     */
    private Map /*variable -> source capabilities*/ algebraReferenceToCapabilitiesMapping;
    /**
     * Holds ids of the form "algebraName - parameter" already entered during the current seed's
     * trace, so recursive or mutually calling functions terminate.
     */
    private Set /*"algebra name - parameter variable"*/ visitedAlgebras;
    private boolean calculateCapabilitiesFileSources;
    private boolean calculateCapabilitiesSQLSources;

    /**
     * All three helper visitors are created once here and keep no per-call state beyond what their
     * entry methods save and restore.
     */
    public CalculateSourceCapabilitiesVisitor(AlgebraPrepareContext context,
                                              Map /*algebra name -> algebra variable usage*/ algebrasVariableUsage,
                                              boolean calculateCapabilitiesFileSources,
                                              boolean calculateCapabilitiesSQLSources)
     throws XQueryException
    {
      assert(context != null);
      assert(algebrasVariableUsage != null);

      this.algebraPrepareContext = context;
      this.algebrasVariableUsage = algebrasVariableUsage;
      algebra = null;
      variableToCapabilitiesMapping = new HashMap();
      algebraReferenceToCapabilitiesMapping = new HashMap();
      visitedAlgebras = new HashSet();
      opVisitor = new CalculateSourceCapabilitiesOperatorVisitor();
      exprVisitor = new CalculateSourceCapabilitiesExpressionVisitor();
      mergeVisitor = new MergeSourceCapabilitiesVisitor();
      this.calculateCapabilitiesFileSources = calculateCapabilitiesFileSources;
      this.calculateCapabilitiesSQLSources = calculateCapabilitiesSQLSources;
    }

    public void reset()
    {
      variableToCapabilitiesMapping.clear();
      algebraReferenceToCapabilitiesMapping.clear();
      assert(visitedAlgebras.isEmpty());
    }

    /**
     * Sets the current algebra, ordering mode and usage map, then walks the algebra tree in
     * pre-order so the visit methods collect seeds. It then traces each seed and merges the
     * requirements recorded for algebra references.
     */
    public void calculateSourceCapabilities(Algebra algebra)
     throws XQueryException
    {
      assert(algebra != null);

      this.algebra = algebra;
      // The ordering mode comes from the module identified by the algebra's module and location
      // URIs, so algebras from different modules may differ.
      defaultOrdering = algebraPrepareContext.getStaticContext().getModule(algebra.getModuleURI(), algebra.getLocationURI()).getOrderingMode() == OrderingModeDecl.ORDERED;
      algebraVariableUsage = (Map) algebrasVariableUsage.get(algebra.getName());
      assert(algebraVariableUsage != null);
      algebra.getRoot().accept(this);

      // No XSource, let-bound function call or prolog declaration was seeded, so there is nothing
      // to trace or merge.
      if (variableToCapabilitiesMapping.isEmpty()) {
        return;
      }

      // =======================================================================================================
      // Calculate the capabilities needed for every collected variable, then merge
      // the capabilities needed by referenced algebras into the sources they use.
      // =======================================================================================================
      for (Iterator i = variableToCapabilitiesMapping.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        String variable = (String) entry.getKey();
        SourceCapabilities capabilities = (SourceCapabilities) entry.getValue();
        // Each seed gets its own CalculationContext, so cancellations found while tracing one
        // variable never suppress requirements on another. The capabilities object is shared with
        // the XSource or reference it came from. Clearing the guard lets the next seed enter the
        // same function parameters again.
        calculateSourceCapabilities(variable, new CalculationContext(capabilities));
        visitedAlgebras.clear();
      }

      // Only references whose object received at least one property during tracing are merged;
      // others would add nothing.
      for (Iterator i = algebraReferenceToCapabilitiesMapping.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        String algebraName = (String) entry.getKey();
        SourceCapabilities capabilities = (SourceCapabilities) entry.getValue();

        if (capabilities.hasPropertiesSet()) {
          Algebra referencedAlgebra = algebraPrepareContext.getAlgebra(algebraName);
          assert(referencedAlgebra != null);
          mergeVisitor.mergeSourceCapabilities(capabilities, referencedAlgebra);
        }
      }
    }

    /**
     * Applies the operator visitor and then the expression visitor to every operator using the
     * variable, so both record requirements in the same context. It then recurses on each variable
     * that operator defines, so a requirement found on a derived variable lands on the original
     * seed's object. Example: $a used by an XRename defining $b makes $b's users contribute to
     * $a's capabilities.
     */
    private void calculateSourceCapabilities(String variable, CalculationContext context)
     throws XQueryException
    {
      assert(variable != null);
      assert(context != null);

      final List usedInOperators = (List) algebraVariableUsage.get(variable);

      // A variable with no using operators, such as an unused declared source variable,
      // contributes nothing.
      if (usedInOperators == null || usedInOperators.isEmpty()) {
        return;
      }

      // Kept local rather than as a field, because the recursive call below would otherwise clear
      // the set while the loop is still iterating it.
      final Set targetVariables = new HashSet();

      for (Iterator j = usedInOperators.iterator(); j.hasNext(); ) {
        final XOperator operator = (XOperator) j.next();

        // calculate source capabilities for the operator 'operator' and the variable 'variable'
        opVisitor.calculateSourceCapabilities(operator, variable, context, defaultOrdering);

        // ==================================================================================
        // The implications for the expression that is executed by 'operator' itself should
        // be calculated as well.
        // ==================================================================================
        final Expression expr = AlgebraUtil.getExpression(operator);

        // Some operators carry no expression, so only the operator visitor applies to them.
        if (expr != null) {
          exprVisitor.calculateSourceCapabilities(expr, variable, context, defaultOrdering);
        }

        // ==========================================================================================================
        // If the operator defines a target variable then also calculate the source capabilities for that expression.
        // The operator may define zero or multiple target variables.
        // ==========================================================================================================
        targetVariables.clear();
        // Uses the shared static helper; for an XSource operator this adds every declared
        // variable.
        addTargetVariables(operator, targetVariables);

        for (final Iterator k = targetVariables.iterator(); k.hasNext(); ) {
          final String targetVariable = (String) k.next();

          // A null target is skipped, and so is the variable itself, which would otherwise recurse
          // on the same variable without end.
          if (targetVariable != null && !variable.equals(targetVariable)) {
            calculateSourceCapabilities(targetVariable, context);
          }
        }
      }
    }

    /**
     * Traces a function parameter inside the called algebra using the caller's context, so
     * requirements found there are written to the caller's seed object and its cancellations stay
     * in force.
     */
    private void calculateSourceCapabilities(Algebra algebra, String parameterVariable, CalculationContext context)
     throws XQueryException
    {
      assert(algebra != null);
      assert(parameterVariable != null);
      assert(context != null);

      // prevent infinite recursion
      final String id = algebra.getName() + " - " + parameterVariable;

      // Already entered for this seed, either through recursion or because two arguments map to
      // the same parameter; entering again would repeat work or never end.
      if (visitedAlgebras.contains(id)) {
        return;
      }

      visitedAlgebras.add(id);

      // swap current algebra and its variable usage with the algebra
      // to process and its variable usage
      final Algebra oldAlgebra = this.algebra;
      // Tracing looks up operators through the current algebra's usage map, so the called
      // algebra's map must be in place before the nested call and the caller's map restored
      // afterwards.
      this.algebra = algebra;

      final Map oldAlgebraVariableUsage = this.algebraVariableUsage;
      this.algebraVariableUsage = (Map) algebrasVariableUsage.get(algebra.getName());

      final Map oldVariableToCapabilitiesMapping = this.variableToCapabilitiesMapping;
      // The nested trace does not read the seed map; restoring it below keeps the caller's state
      // as it was.
      this.variableToCapabilitiesMapping = null;

      // Calculate capabilities for XFunction parameter
      this.calculateSourceCapabilities(parameterVariable, context);

      // restore current algebra
      this.algebra = oldAlgebra;
      this.algebraVariableUsage = oldAlgebraVariableUsage;
      this.variableToCapabilitiesMapping = oldVariableToCapabilitiesMapping;
    }

    /**
     * Each prolog variable that is not external becomes a seed. Its object is registered as a
     * reference under the variable name, which the merge step resolves as an algebra name.
     */
    public void visit(XDeclare op)
     throws XQueryException
    {
      super.visit(op);

      for (Iterator i = op.getVariables().values().iterator(); i.hasNext(); ) {
        XDeclare.Var var = (XDeclare.Var) i.next();

        if (var.isProlog() && !var.isExternal()) {
          String variable = var.getTargetVariable();

          // create a source capabilities properties object and link it to the variable
          final SourceCapabilities capabilities = new SourceCapabilities();

          variableToCapabilitiesMapping.put(variable, capabilities);
          algebraReferenceToCapabilitiesMapping.put(variable, capabilities);
        }
      }
    }

    /**
     * The let child is inspected directly so a call to a user-defined function gets a seed bound
     * to the let's target variable; external and pass-through functions have no algebra body to
     * merge into.
     */
    public void visit(XLet op)
     throws XQueryException
    {
      super.visit(op);

      // Only calculate source capabilities for XLet functions,
      // all other let functions will be calculated further below
      // when visiting the let child op.
      XOperator child = op.getChild();

      if (child.getOperatorKind() == XOperator.XFUNCTION) {
        XFunction function = (XFunction) child;

        if (function.isExternal() || function.isPassThrough()) {
          return;
        }

        String algebraName = function.getName();
        Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
        assert(algebra != null);

        // only calculate source capabilities when we are interested in the
        // source capabilities of the XLet XFunction the call calls.
        if (!needCapabilities(algebra.getSourceId())) {
          return;
        }

        String variable = op.getTargetVariable();
        // Each let target variable is expected to be seeded once per algebra.
        assert(!variableToCapabilitiesMapping.containsKey(variable));

        // create a source capabilities properties object and link it to
        // the variable and the algebra name
        final SourceCapabilities capabilities = new SourceCapabilities();

        variableToCapabilitiesMapping.put(variable, capabilities);
        // Registered under the algebra name, so after tracing the requirements recorded for this
        // let are merged into the sources the called algebra reaches.
        algebraReferenceToCapabilitiesMapping.put(algebraName, capabilities);
      }
    }

    /**
     * Every declared variable of a relevant source becomes a seed, linked to the per-variable
     * object that getCapabilities returns.
     */
    public void visit(XSource op)
     throws XQueryException
    {
      super.visit(op);

      // only calculate source capabilities when we are interested in the
      // source capabilities of the XSource the call calls.
      if (!needCapabilities(op.getSourceId())) {
        return;
      }
      else {
        final Map capabilities = getCapabilities(op);

        for (final Iterator i = capabilities.entrySet().iterator(); i.hasNext(); ) {
          final Map.Entry entry = (Map.Entry) i.next();
          final String variable = (String) entry.getKey();
          // Each source variable is expected to be declared by only one seeding operator in an
          // algebra.
          assert(!variableToCapabilitiesMapping.containsKey(variable));

          final SourceCapabilities capability = (SourceCapabilities) entry.getValue();
          variableToCapabilitiesMapping.put(variable, capability);
        }
      }
    }

    /**
     * Returns the map already attached to the operator, or builds one object per declared
     * variable. The new map is attached only for sources other than built-in XQuery, so a built-in
     * XQuery source gets fresh objects on every call.
     */
    private static Map /*variable -> source capabilities*/ getCapabilities(XSource op)
    {
      Map map = op.getCapabilities();

      if (map == null) {
        // create property objects for this XSource and all
        // its variables (internal, external, sql query and sql update).
        map = new HashMap();

        for (final Iterator k = op.getAllDeclaredVariables().iterator(); k.hasNext(); ) {
          String variable = (String) k.next();
          map.put(variable, new SourceCapabilities());
        }

        // attach the capabilities object when this
        // XSource is not a built-in:xquery call
        if (op.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
          op.setCapabilities(map);
        }
      }

      return map;
    }

    /**
     * Decides relevance per pass. A source id of none is never relevant and built-in XQuery always
     * is; otherwise the id must be a file source in the file pass or an SQL source in the SQL
     * pass. Example: an SQL source during the file pass returns false.
     */
    private boolean needCapabilities(SourceId sourceId)
    { 
      if (sourceId == SourceId.SOURCEID_NONE) {
        return false;
      }

      if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
        return true;
      }

      if (sourceId.isFile() && calculateCapabilitiesFileSources == true) {
        return true;
      }

      if (sourceId.isSql() && calculateCapabilitiesSQLSources == true) {
        return true;
      }

      return false;		  
    }

    /**
     * State for tracing one seed. The cancel flags are only ever set to true, so once the
     * expression visitor sets one it stays set for the rest of this seed's trace, including called
     * algebras; requirements made with override ignore them.
     */
    private final class CalculationContext
    {
      public boolean stableSequencesAreCancelled = false;
      public boolean documentOrderIsCancelled = false;
      public boolean nodeIdentityIsCancelled = false;
      public boolean ancestorHierarchyIsCancelled = false;
      public SourceCapabilities capabilities;

      public CalculationContext(SourceCapabilities capabilities)
      {
        assert(capabilities != null);
        this.capabilities = capabilities;
      }
    }

    /**
     * Records requirements that come from the operator itself rather than from its expression, for
     * the variable currently being traced.
     */
    private class CalculateSourceCapabilitiesOperatorVisitor extends AlgebraDefaultVisitor
    {
      private String variable;
      private CalculationContext context;
      private boolean isOrdered;

      /**
       * Saves and restores its fields because visit(XFunction) re-enters the outer trace, which
       * calls this method again for the called algebra before the outer call returns.
       */
      public void calculateSourceCapabilities(XOperator operator, String variable, CalculationContext context, boolean isOrdered)
       throws XQueryException
      {
        assert(operator != null);
        assert(variable != null);
        assert(context != null);

        final String oldVariable = this.variable;
        this.variable = variable;

        final CalculationContext oldContext = this.context;
        this.context = context;

        final boolean oldIsOrdered = this.isOrdered;
        this.isOrdered = isOrdered;

        operator.accept(this);

        this.variable = oldVariable;
        this.context = oldContext;
        this.isOrdered = oldIsOrdered;
      }

      /**
       * Finds which argument positions of the call reference the traced variable, maps them to the
       * parameter names of the called function's declaration, and traces each parameter inside
       * that algebra. The assertion holds because this operator was listed as a user of the
       * variable.
       */
      public void visit(XFunction op)
       throws XQueryException
      {
        if (op.isExternal()) {
          return;
        }

        if (op.isPassThrough()) {
          return;
        }

        Set variables = new HashSet();
        variables.add(variable);

        int[] parameterIndexes = AlgebraCalculateScopeSensitivity.findArgumentIndexes((FunctionCall) op.getExpression(), variables);
        assert(parameterIndexes.length > 0);

        String algebraName = op.getName();
        Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
        assert(algebra != null);

        ExpressionList parameters = ((FunctionDecl) algebra.getOriginalExpression()).getParameters();

        for (int i = 0; i < parameterIndexes.length; i++) {
          Param param = (Param) parameters.get(parameterIndexes[i]);
          String parameterVariable = param.getName().getName().getLocalPart();

          AlgebraCalculateSourceCapabilities.CalculateSourceCapabilitiesVisitor.this.calculateSourceCapabilities(algebra, parameterVariable, context);
        }
      }

      public void visit(XRename op)
       throws XQueryException
      {
        if (op.hasPositionalVariable()) {
          needStableSequences();
        }
      }

      public void visit(XSequence op)
       throws XQueryException
      {
        needStableSequences();
      }

      /**
       * A traced variable that feeds an SQL update of this source needs node identity, even if an
       * earlier constructor cancelled identity for this seed.
       */
      public void visit(XSource op)
       throws XQueryException
      {
        // if this variable is used by an sql update of this XSource
        // then node identity support is required.
        if (op.getAllExternalVariablesSqlUpdate().contains(variable)) {
          needNodeIdentity(true);
        }
      }

      private void needStableSequences()
      {
        if (context.stableSequencesAreCancelled) {
          return;
        }
      }

      private void needDocumentOrder()
      {
        if (context.documentOrderIsCancelled) {
          return;
        }

        context.capabilities.setDocumentOrder(true);
      }

      private void needNodeIdentity()
      {
        needNodeIdentity(false);
      }

      /**
       * With override true the requirement is recorded even when identity was cancelled for this
       * seed.
       */
      private void needNodeIdentity(boolean override)
      {
        if (!override && context.nodeIdentityIsCancelled) {
          return;
        }

        context.capabilities.setNodeIdentity(true);
      }

      private void needAncestorHierarchy()
      {
        if (context.ancestorHierarchyIsCancelled) {
          return;
        }

        context.capabilities.setAncestorHierarchy(true);
      }
    }

    /**
     * Walks an operator's expression and records requirements only while the current subexpression
     * references a tracked variable. The tracked set starts with the traced variable and grows
     * with variables bound from it; usesVariable says whether the part visited so far references
     * any of them.
     */
    private class CalculateSourceCapabilitiesExpressionVisitor extends AllExpressionVisitor
    {
      private Set variables;
      private CalculationContext context;
      private boolean isOrdered;
      private boolean usesVariable;

      public void calculateSourceCapabilities(Expression expression, String variable, CalculationContext context, boolean isOrdered)
       throws XQueryException
      {
        assert(expression != null);
        assert(variable != null);
        assert(context != null);

        final Set oldVariables = this.variables;
        // A new set is made for each call so names added by VarDecl stay local to this expression
        // and do not leak into later traces.
        this.variables = new HashSet();
        this.variables.add(variable);

        final CalculationContext oldContext = this.context;
        this.context = context;

        final boolean oldIsOrdered = this.isOrdered;
        this.isOrdered = isOrdered;

        final boolean oldUsesVariable = this.usesVariable;
        // Starts false so that only references found inside this expression turn requirements on.
        this.usesVariable = false;

        expression.accept(this);

        this.variables = oldVariables;
        this.context = oldContext;
        this.isOrdered = oldIsOrdered;
        this.usesVariable = oldUsesVariable;
      }

      public void visit(AdditiveExpr expr)
       throws XQueryException
      {
        visitLeftRightHandSideExpression(expr);
      }

      public void visit(AndExpr expr)
       throws XQueryException
      {
        visitLeftRightHandSideExpression(expr);
      }

      /**
       * Lists owned by a path keep the flag between items (see ExpressionList), so a reverse or
       * full axis step following a tracked variable in the same path, as in $x/parent::node(),
       * requires ancestor hierarchy.
       */
      public void visit(AxisStep expr)
       throws XQueryException
      {
        super.visit(expr);

        if (expr.hasReverseAxis() || expr.hasFullAxis()) {
          needAncestorHierarchy();
        }

        if (isOrdered) {
          needDocumentOrder();
        }
      }
     
      public void visit(ComparisonExpr expr)
       throws XQueryException
      {
        visitLeftRightHandSideExpression(expr);

        // IS needs node identity and BEFORE/AFTER need document order, both with override so
        // earlier cancellations do not suppress them; other comparison operators only combine the
        // flag.
        switch (expr.getOperator()) {
          case ComparisonExpr.IS:
            {
              needNodeIdentity(true);
              break;
            }
          case ComparisonExpr.BEFORE:
          case ComparisonExpr.AFTER:
            {
              needDocumentOrder(true);
              break;
            }
        }
      }

      /**
       * Here and in the next eight constructor visits, once a tracked variable has been seen,
       * document order and node identity are marked cancelled for the rest of this seed's trace,
       * so later requirements without override are ignored.
       */
      public void visit(CompAttrConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(CompCommentConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(CompDocConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(CompElemConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(CompPIConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(CompTextConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(DirCommentConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(DirElemConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(DirPIConstructor expr)
       throws XQueryException
      {
        super.visit(expr);

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit(ExpressionList list)
       throws XQueryException
      {
        // lists owned by an expression of kind 53 are visited as usual; for all
        // other owners each item is checked for the variable on its own.
        if (list.getOwningExpression().getExpressionKind() == Expression.PATH_EXPR) {
          super.visit(list);
        }
        else {
          // reference the variable in any of the individual expressions
          // in order for this variable to be needed.
          boolean variableInScope = this.usesVariable;
          // Each item starts from the inherited flag, and the list reports a reference if any item
          // made one. Example: items [$x, 1] with inherited false: after the first item the flag
          // is true, the second starts again at false, and the final flag is true.
          boolean isReferenced = variableInScope; 

          for (int i = 0; i < list.size(); i++) {
            // restore previous inherited value
            this.usesVariable = variableInScope;

            // process individual expression
            Expression expression = list.get(i);
            expression.accept(this);

            // Same as isReferenced = isReferenced || usesVariable.
            isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
          }

          // restore current usesVariable value
          this.usesVariable = isReferenced;
        }
      }

      public void visit(Expr expr)
       throws XQueryException
      {
        super.visit(expr);
        needStableSequences();
      }

      /**
       * Bindings and the return clause decide the flag the FLWOR passes up; where and order by
       * clauses are visited from the inherited flag and their result is discarded. Example: in for
       * $y in $x return $y/a, the binding adds $y to the tracked set, so the return path requires
       * identity.
       */
      public void visit(FLWORExpr expr)
       throws XQueryException
      {
        boolean variableInScope = this.usesVariable;
        boolean isReferenced = variableInScope;

        expr.getVariables().accept(this);
        isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
        this.usesVariable = variableInScope;

        if (expr.hasWhereClause()) {
          expr.getWhereClause().accept(this);
          this.usesVariable = variableInScope;
        }

        if (expr.hasOrderByClause()) {
          expr.getOrderByClause().accept(this);
          this.usesVariable = variableInScope;
        }

        expr.getReturnExpression().accept(this);
        isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
        this.usesVariable = variableInScope;

        this.usesVariable = isReferenced;

        if (isOrdered && !expr.hasOrderByClause()) {
          needStableSequences();
        }
      }

      public void visit(FunctionCall expr)
       throws XQueryException
      {
        super.visit(expr);

        int builtInFn = expr.getBuiltInFunction();

        // Built-in functions are matched by numeric code. Two of these groups require ancestor
        // hierarchy with override, one of them also requiring document order and node identity, so
        // cancellations do not suppress them.
        switch (builtInFn) {
          case 50121:
          case 50122:
            {
              needAncestorHierarchy(true);
              needDocumentOrder(true);
              needNodeIdentity(true);
              break;
            }
          case 50125:
          case 50126:
          case 50156:
          case 50160:
            {
              needStableSequences();
              break;
            }
          case 50128:
          case 50161:
              {
                needAncestorHierarchy(true);
                break;
              }
          case 50173:
              {
                needStableSequences();
                break;
              }
        }

        // The first argument must be a VarName or the cast throws ClassCastException; identity is
        // required only when that variable is tracked, matched by local name.
        if (expr.isPkNode()) {
          String param = ((VarName) expr.getArguments().get(0)).getName().getLocalPart();

          if (variables.contains(param)) {
            needNodeIdentity(true);
          }
        }

        // function call is user defined and has at least one argument
        if (!expr.isBuiltInFunction() && expr.hasArguments()) {
          // calculate source capabilities for all its parameters
          String algebraName = XFunction.getAlgebraName(expr);
          // The algebra name is derived from the call; a call without a matching algebra
          // contributes nothing further.
          Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);

          if (algebra == null) {
            return;
          }

          ExpressionList parameters = ((FunctionDecl) algebra.getOriginalExpression()).getParameters();
          // Every tracked name is matched, including variables bound from the traced one, so an
          // argument $y bound from $x propagates too.
          int[] parameterIndexes = AlgebraCalculateScopeSensitivity.findArgumentIndexes(/*this function call*/expr, /*the used variables*/variables);

          // A call whose arguments reference no tracked variable gets no parameter propagation.
          if (parameterIndexes.length == 0) {
            return;
          }

          assert(parameterIndexes.length > 0);

          for (int i = 0; i < parameterIndexes.length; i++) {
            Param param = (Param) parameters.get(parameterIndexes[i]);
            String parameterVariable = param.getName().getName().getLocalPart();

            // Uses the expression visitor's current context, so cancellations already seen in this
            // expression carry into the called algebra.
            AlgebraCalculateSourceCapabilities.CalculateSourceCapabilitiesVisitor.this.calculateSourceCapabilities(algebra, parameterVariable, this.context);
          }
        }
      }

      /**
       * The condition's reference is dropped and only the then and else branches decide the
       * outgoing flag. Example: if ($x) then 1 else 2 leaves the flag at its inherited value, so
       * an enclosing path is not affected by $x.
       */
      public void visit(IfExpr expr)
       throws XQueryException
      {
        boolean variableInScope = this.usesVariable;
        boolean isReferenced = variableInScope; 

        expr.getIfExpression().accept(this);
        this.usesVariable = variableInScope;

        expr.getThenExpression().accept(this);
        isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
        this.usesVariable = variableInScope;

        expr.getElseExpression().accept(this);
        isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
        this.usesVariable = variableInScope;

        this.usesVariable = isReferenced;
      }

      /**
       * Set operators need node identity with override whenever the flag is on, and document order
       * with override only in ordered mode; the union visit below follows the same rule.
       */
      public void visit(IntersectExceptExpr expr)
       throws XQueryException
      {
        super.visit(expr);

        if (isOrdered) {
          needDocumentOrder(true);
        }

        needNodeIdentity(true);
      }

      public void visit(MultiplicativeExpr expr)
       throws XQueryException
      {
        visitLeftRightHandSideExpression(expr);
      }

      public void visit(OrExpr expr)
       throws XQueryException
      {
        visitLeftRightHandSideExpression(expr);
      }

      public void visit(OrderByClause expr)
       throws XQueryException
      {
        super.visit(expr);

        if (expr.isStable()) {
          needStableSequences();
        }
      }

      /**
       * A path that references a tracked variable needs document order in ordered mode and node
       * identity, both skipped if already cancelled. It then marks stable sequences cancelled for
       * the rest of this seed's trace.
       */
      public void visit(PathExpr expr)
       throws XQueryException
      {
        super.visit(expr);

        if (isOrdered) {
          needDocumentOrder();
        }

        needNodeIdentity();

        cancelStableSequences();
      }

      /**
       * Bindings decide the outgoing flag; the satisfies clause is visited from the inherited flag
       * and its result is discarded.
       */
      public void visit(QuantifiedExpr expr)
       throws XQueryException
      {
        boolean variableInScope = this.usesVariable;
        boolean isReferenced = variableInScope; 

        expr.getVariables().accept(this);
        isReferenced = this.usesVariable ? this.usesVariable : isReferenced;
        this.usesVariable = variableInScope;

        expr.getSatisfiesExpression().accept(this);
        this.usesVariable = variableInScope;

        this.usesVariable = isReferenced;
      }

      public void visit(UnionExpr expr)
       throws XQueryException
      {
        super.visit(expr);

        if (isOrdered) {
          needDocumentOrder(true);
        }

        needNodeIdentity(true);
      }

      public void visit(VarDecl expr)
       throws XQueryException
      {
        // a variable bound to an expression that uses a tracked
        // variable is tracked as well.
        super.visit(expr);

        if (expr.hasPositionalVar()) {
          needStableSequences();
        }

        // The flag here reflects the binding expression just visited, so a variable bound from a
        // tracked one is tracked by local name for the rest of this expression.
        if (usesVariable) {
          variables.add(expr.getName().getLocalPart());
        }
      }

      public void visit(VarName expr)
       throws XQueryException
      {
        super.visit(expr);

        String name = expr.getName().getLocalPart();

        // Matching uses the local part only, so two names that differ only in prefix are treated
        // as the same variable.
        if (this.variables.contains(name)) {
          usesVariable = true;
        }
      }

      private void visitLeftRightHandSideExpression(LeftRightHandSideExpression expr)
       throws XQueryException
      {
        // remember current usesVariable flag
        // e.g. 'count($a) + $b' then '$a' is not in the scope of '$b'
        final boolean variableInScope = usesVariable;
        // The right-hand side starts from the inherited flag, not the left's result, and the final
        // flag is left OR right OR inherited. prePostFunction is the hook pair supplied by the
        // base visitor around each binary expression.
        boolean isReferenced = variableInScope;

        // invoke pre function
        prePostFunction.fPre(expr);

        // visit left-hand side
        expr.getLeftHandSide().accept(this);
        isReferenced = usesVariable ? usesVariable : isReferenced;

        // restore current variable usage
        usesVariable = variableInScope;

        // visit right-hand side
        expr.getRightHandSide().accept(this);

        // invoke post function
        prePostFunction.fPost(expr);

        // update current variable usage
        usesVariable = usesVariable ? usesVariable : isReferenced;
      }

      private void needStableSequences()
      {
        if (!usesVariable || context.stableSequencesAreCancelled) {
          return;
        }
      }

      /**
       * Cancellation only happens when the current subexpression references a tracked variable;
       * otherwise the seed's context is left alone. The other cancel methods below follow the same
       * rule.
       */
      private void cancelStableSequences()
       throws XQueryException
      {
        if (!usesVariable) {
          return;
        }

        context.stableSequencesAreCancelled = true;
      }

      private void needDocumentOrder()
      {
        needDocumentOrder(false);
      }

      /**
       * Override skips only the cancellation check; nothing is recorded unless the current
       * subexpression uses a tracked variable. The identity and ancestor variants below share this
       * shape.
       */
      private void needDocumentOrder(boolean override)
      {
        if (!usesVariable) {
          return;
        }

        if (!override && context.documentOrderIsCancelled) {
          return;
        }

        context.capabilities.setDocumentOrder(true);
      }

      private void cancelDocumentOrder()
       throws XQueryException
      {
        if (!usesVariable) {
          return;
        }

        context.documentOrderIsCancelled = true;
      }

      private void needNodeIdentity()
      {
        needNodeIdentity(false);
      }

      private void needNodeIdentity(boolean override)
      {
        if (!usesVariable) {
          return;
        }

        if (!override && context.nodeIdentityIsCancelled) {
          return;
        }

        context.capabilities.setNodeIdentity(true);
      }

      private void cancelNodeIdentity()
       throws XQueryException
      {
        if (!usesVariable) {
          return;
        }

        context.nodeIdentityIsCancelled = true;
      }

      private void needAncestorHierarchy()
      {
        needAncestorHierarchy(false);
      }

      private void needAncestorHierarchy(boolean override)
      {
        if (!usesVariable) {
          return;
        }

        if (!override && context.ancestorHierarchyIsCancelled) {
          return;
        }

        context.capabilities.setAncestorHierarchy(true);
      }

      private void cancelAncestorHierarchy()
       throws XQueryException
      {
        if (!usesVariable) {
          return;
        }

        context.ancestorHierarchyIsCancelled = true;
      }


    }

    /**
     * Copies the requirements gathered for one algebra reference into every relevant source
     * reachable from that algebra, following prolog variables and user-defined function calls. It
     * keeps its own guard set, keyed by algebra name only.
     */
    private class MergeSourceCapabilitiesVisitor extends AlgebraPreOrderVisitor
    {
      private Set visitedAlgebras;
      private SourceCapabilities capabilities;

      public MergeSourceCapabilitiesVisitor()
      {
        visitedAlgebras = new HashSet();
      }

      public void mergeSourceCapabilities(SourceCapabilities capabilities, Algebra algebra)
       throws XQueryException
      {
        assert(capabilities != null);
        assert(algebra != null);
        assert(algebra.getRoot() != null);

        this.capabilities = capabilities;

        // The starting algebra is marked first, so a function that calls itself is not walked
        // again.
        visitedAlgebras.clear();
        visitedAlgebras.add(algebra.getName());
        algebra.getRoot().accept(this);
      }

      public void visit(XDeclare op)
       throws XQueryException
      {
        super.visit(op);

        for (final Iterator i = op.getVariables().values().iterator(); i.hasNext(); ) {
          final XDeclare.Var var = (XDeclare.Var) i.next();

          if (var.isProlog() && !var.isExternal()) {
            String variable = var.getTargetVariable();
            // The prolog variable's target name is looked up as an algebra name, matching how the
            // seeding side keys prolog references.
            Algebra algebra = algebraPrepareContext.getAlgebra(variable);
            assert(algebra != null);

            String id = algebra.getName();

            if (!visitedAlgebras.contains(id)) {
              visitedAlgebras.add(id);
              algebra.getRoot().accept(this);
            }
          }
        }
      }

      public void visit(XFunction op)
       throws XQueryException
      {
        super.visit(op);

        if (op.isExternal()) {
          return;
        }

        if (op.isPassThrough()) {
          return;
        }

        String algebraName = op.getName();
        Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
        assert(algebra != null);

        if (!visitedAlgebras.contains(algebraName)) {
          visitedAlgebras.add(algebraName);
          algebra.getRoot().accept(this);
        }
      }

      public void visit(XSource op)
       throws XQueryException
      {
        super.visit(op);

        SourceId sourceId = op.getSourceId();

        if (!needCapabilities(sourceId)) {
          return;
        }

        // Relies on getCapabilities so sources that were never seeded still get an attached object
        // to merge into, except built-in XQuery sources, whose objects are not stored.
        final Map capabilities = getCapabilities(op);

        for (final Iterator i = capabilities.values().iterator(); i.hasNext(); ) {
          final SourceCapabilities capability = (SourceCapabilities) i.next();
          // Each declared variable's object of the source is merged with the requirements
          // collected for the reference, so the source sees them no matter which of its variables
          // was traced.
          capability.merge(this.capabilities);
        }
      }
    }
  }

  /**
   * The enclosing class only offers static entry points, so it is never instantiated.
   */
  private AlgebraCalculateSourceCapabilities()
  {}

  // Adds the variables defined by the given operator to the given set.
  static void addTargetVariables(XOperator op, Set targetVariables)
    throws XQueryException
  {
    assert(op != null);
    assert(targetVariables != null);

    // Joins, selects, sorts and djoins define no variable; an XSource contributes every declared
    // variable, and every other listed kind contributes its single target. With assertions
    // disabled, an unlisted kind adds nothing.
    switch (op.getOperatorKind()) {
      case XOperator.XDJOIN: break;
      case XOperator.XEVALUATE: targetVariables.add(((XEvaluate) op).getTargetVariable()); break;
      case XOperator.XEVERY: targetVariables.add(((XEvery) op).getTargetVariable()); break;
      case XOperator.XIF: targetVariables.add(((XIf) op).getTargetVariable()); break;
      case XOperator.XJOIN: break;
      case XOperator.XLET: targetVariables.add(((XLet) op).getTargetVariable()); break;
      case XOperator.XRENAME: targetVariables.add(((XRename) op).getTargetVariable()); break;
      case XOperator.XRETURN: targetVariables.add(((XReturn) op).getTargetVariable()); break;
      case XOperator.XSELECT: break;
      case XOperator.XSEQUENCE: targetVariables.add(((XSequence) op).getTargetVariable()); break;
      case XOperator.XSOME: targetVariables.add(((XSome) op).getTargetVariable()); break;
      case XOperator.XSORT: break;
      case XOperator.XSOURCE: { targetVariables.addAll(op.getAllDeclaredVariables()); break; }
      case XOperator.XTAG: targetVariables.add(((XTag) op).getTargetVariable()); break;
      case XOperator.XUNGROUP: targetVariables.add(((XUngroup) op).getTargetVariable()); break;
      case XOperator.XFUNCTION: targetVariables.add(((XFunction) op).getTargetVariable()); break;
      case XOperator.XUPDATE: targetVariables.add(((XUpdate) op).getTargetVariable()); break;
      case XOperator.XTRANSFORM: targetVariables.add(((XTransform) op).getTargetVariable()); break;
      case XOperator.XWINDOW: targetVariables.add(((XWindow) op).getTargetVariable()); break;
      default : assert(false) : "Unexpected operator " + op;
    }
  }  
}
