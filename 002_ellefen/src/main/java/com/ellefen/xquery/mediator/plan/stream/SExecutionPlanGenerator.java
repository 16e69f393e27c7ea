/*
 * Turns a FLWOR query that has been cut out for streaming into a chain of streaming physical
 * operators and wraps the result in an SExecutionPlan. generate seeds a GeneratorVisitor with the
 * mediator plan, static context, stream info and return-variable names, reserves the first value
 * slot for the synthetic source variable, and walks a denormalized clone of the query. While
 * walking, the visitor keeps the newest operator in sPhysOp, uses it as the parent of the next
 * one, and registers finished operators as source listeners keyed by their target variable. Where
 * clauses go to StreamingWhereClauseVisitor, which swaps stream-dependent parts for fresh
 * variables bound to select operators and compiles the rest through the expression evaluator.
 * prepareForExecution is meant to run after generation, because it reads the path operators and
 * projection tree that generation leaves behind.
 */
package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.algebra.StreamInfo;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.normalize.SaxonDenormalizeVisitor;
import com.ellefen.xquery.mediator.plan.ExecutionPlanImpl;
import com.ellefen.xquery.mediator.plan.PlanPrepareContext;
import com.ellefen.xquery.mediator.projection.ProjectionFactory;
import com.ellefen.xquery.mediator.projection.Step;
import com.ellefen.xquery.mediator.projection.Tree;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.StringUtility;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.typing.Quantifier;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SExecutionPlanGenerator {

  /**
   * Copies every input into a fresh GeneratorVisitor, derives the return-variable names and their
   * referenced-once flags, then runs the visitor and builds the plan from its state. The return
   * expression must be either one VarName or an Expr whose items are all VarNames; any other item
   * fails the cast with a ClassCastException. For a return of ($a, $b) both arrays get length 2,
   * and isReferencedOnce[i] belongs to returnVariables[i].
   */
  public static SExecutionPlan generate(FLWORExpr query,
                                       ExecutionPlanImpl mediatorPlan,
                                       ModuleStaticContext moduleStaticContext,
                                       PlanPrepareContext planPrepareContext,
                                       StreamInfo streamInfo,
                                       short id,
                                       short stId,
                                       SExecutionPlan parentPlan,
                                       boolean isRoot,
                                       SExecutionContext.PlanExceptionFactory planExceptionFactory) throws XQueryException {
    assert(query != null);
    assert(mediatorPlan != null);
    assert(moduleStaticContext != null);
    assert(planPrepareContext != null);
    assert(streamInfo != null);
    // A plan without a parent reads the document stream directly, so its stream must not be
    // intermediate; a chained plan must read an intermediate stream.
    assert(parentPlan==null ? !streamInfo.isIntermediate() : streamInfo.isIntermediate());
    assert(planExceptionFactory!=null);

    final GeneratorVisitor visitor = new GeneratorVisitor();

    visitor.query = query;
    visitor.name = streamInfo.getProjectionId();
    visitor.id = id;
    visitor.stId = stId;
    visitor.planExceptionFactory = planExceptionFactory;
    visitor.mediatorPlan = mediatorPlan;
    visitor.mainModuleStaticContext = moduleStaticContext;
    visitor.planPrepareContext = planPrepareContext;
    visitor.streamInfo = streamInfo;
    visitor.parentPlan = parentPlan;
    // True when this plan's stream feeds more than one following plan; a null list or a single
    // successor gives false. prepareForExecution skips its projection step for such plans.
    visitor.isInitialPlan = (streamInfo.getAllNext() != null && streamInfo.getAllNext().size()>1);
    // True when the preceding stream fans out to several plans, this one among them. Such a plan
    // depends on header/body values held by the parent, so the parent sets them up before any
    // operator of this plan is built.
    visitor.isHeaderBody = streamInfo.getPrevious()!= null && streamInfo.getPrevious().getAllNext().size()>1;
    if (visitor.isHeaderBody) {
      visitor.parentPlan.ensureHeaderBodyValues();
    }

    visitor.isRoot = isRoot;

    final Expression returnExpression = query.getReturnExpression();
    if (returnExpression.getExpressionKind() == Expression.VAR_NAME) {
      final String variableName = ((VarName) returnExpression).getName().getLocalPart();
      visitor.returnVariables = new String[1];
      visitor.isReferencedOnce = new boolean[1];
      visitor.returnVariables[0] = variableName;
      visitor.isReferencedOnce[0] = mediatorPlan.isReferencedOnce(variableName);
    }
    else {
      assert(returnExpression instanceof Expr);
      // Each item of the sequence is cast to VarName, and its local name is asked of the mediator
      // plan for the referenced-once flag at the same index.
      final ExpressionList returnVariables = ((Expr) returnExpression).getSequence();
      visitor.isReferencedOnce = new boolean[returnVariables.size()];
      visitor.returnVariables = new String[returnVariables.size()];
      for (int i = 0; i < returnVariables.size(); i++) {
        final String variableName = ((VarName) returnVariables.get(i)).getName().getLocalPart();
        visitor.returnVariables[i] = variableName;
        visitor.isReferencedOnce[i] = mediatorPlan.isReferencedOnce(variableName);
      }
    }

    // The query is rendered to text only when logging or explain output is on, since toString
    // walks the whole expression.
    if (SExecutionPlan.logger.isLoggable()) {
      visitor.queryForLogging = query.toString(false, true);
    }

    if (planPrepareContext.isExplain()) {
      visitor.queryForExplain = query.toString(false, true);
    }

    // Instead of the 'for' variable use the source $ssource
    visitor.allocateCurrentVariableSlot(SourceName);

    // The source variable has just taken slot 0, because variableToIndex was still empty;
    // visit(FunctionCall) and visit(VarName) look that slot up later, so the allocation has to
    // happen before generate runs.
    final SaxonDenormalizeVisitor denormalizeVisitor = new SaxonDenormalizeVisitor(true, true, false, false);
    // The denormalizer is given a clone, and the visitor walks its result rather than the query
    // object stored in visitor.query.
    final Expression queryExpression = denormalizeVisitor.denormalize(moduleStaticContext, query.cloneExpression());

    visitor.generate(queryExpression);
    assert(visitor.sPhysOp != null);

    return new SExecutionPlan(visitor, planExceptionFactory);
  }

  /**
   * Tells whether expr is a call to the built-in FN_NOT: null gives false, any kind other than 32
   * gives false before the cast, and only then is the built-in id compared. The where-clause
   * visitor uses it to fold not(exists(..)) into an emptiness test and not(empty(..)) into an
   * existence test.
   */
  private static boolean isFnNot(Expression expr) {
    if (expr==null) {
      return false;
    }
    final int kind = expr.getExpressionKind();
    if (kind != 32) {
      return false;
    }
    final FunctionCall functionCall = (FunctionCall) expr;
    return functionCall.getBuiltInFunction() == BuiltInFunctions.FN_NOT;
  }

  private SExecutionPlanGenerator() {
    // Never called
  }

  /**
   * Expression visitor that turns the denormalized query into operators. Each visit method reads
   * sPhysOp as its input and leaves its own operator there, so visit order is data-flow order, and
   * currentVarName names the variable the new operator produces. Path resolution works on
   * currentTree and currentStep, which start at the plan's projection tree and move forward with
   * each path expression.
   */
  static class GeneratorVisitor extends AllExpressionVisitor {

    FLWORExpr query;
    short id;
    short stId;
    String name;
    ExecutionPlanImpl mediatorPlan;
    ModuleStaticContext mainModuleStaticContext;
    PlanPrepareContext planPrepareContext;
    StreamInfo streamInfo;
    SExecutionPlan parentPlan;

    boolean isInitialPlan;
    boolean isHeaderBody;
    private boolean isRoot;
    boolean allowForeignListeners;

    SExecutionContext.PlanExceptionFactory planExceptionFactory;
    String queryForLogging;
    String queryForExplain;
    private boolean[] isReferencedOnce;
    String[] returnVariables;
    SExecutionPlan.ReturnVariableConstructor[] tupleConstructor;
    boolean isStreamingVariableReferencedOnce;

    String projectionId;
    Tree tree;
    SourceRefSPhysOpImpl sourceSPhysOpImpl;
    /**
     * Head of the operator chain built so far; it is set to null when a subexpression starts a
     * chain of its own. After generate it is the operator whose output the plan returns.
     */
    SPhysicalOperator sPhysOp;
    String currentVarName;
    /**
     * Next operator id. generate starts it at id << 16, so with id 3 the first operator gets
     * 196608, which is 3 * 65536; plans with different ids get disjoint ranges as long as each
     * makes fewer than 65536 operators.
     */
    int opId;
    /**
     * Next context index; each operator that calls setContextIndex takes the current value and
     * increments it, so indices are dense from 0 in creation order.
     */
    int nrOfOperators = 0;

    /**
     * Variable name to value slot. Slots are handed out densely in allocation order, with the
     * source variable at 0 because generate allocates it first.
     */
    Map  variableToIndex = new HashMap();  // <String varName, Integer index>
    /**
     * Variable name to the operator that produces its value. finalizeOperator overwrites the entry
     * when a target name is reused, so a select or projection that keeps its parent's target
     * replaces the parent here.
     */
    private Map variableToOperator = new HashMap(); // <String varName, SPhysicalOperator>

    private SourceExecutor sourceExecutor;

    /**
     * Operators passed to finalizeOperator plus the attribute select operators of where clauses,
     * in the order they were added.
     */
    SourceListener[] sourceListeners = SourceListener.EmptySourceListenerArray;

    // identifies any listeners added to the tree that aren't part of this plan's Tree
    Set foreignListeners;

    // Iterative state:
    private Tree currentTree;
    /**
     * Steps of currentTree from which the next path is resolved; null means resolution starts at
     * the tree root.
     */
    private Step[] currentStep;
    /**
     * Most recently built path operator; prepareForExecution gives it a different flag when no
     * further plan follows.
     */
    private PathSPhysOpImpl currentPathOperator;
    /**
     * All path operators built, including the header/body caching ones, so that each can be
     * prepared before execution.
     */
    private List pathOperators;
    /**
     * True only while the outermost FLWOR is being visited; nested FLWORs clear it, so only the
     * outermost one builds the return tuple constructors.
     */
    private boolean currentIsTopFLWOR;

    /**
     * Selects the projection tree and current steps, then visits the expression. It may run only
     * once per visitor, as the asserts on sourceExecutor, tree and currentStep show. The visit has
     * to meet a source function call or a reference to the stream variable, since only those set
     * sourceExecutor.
     */
    void generate(Expression expression) throws XQueryException {
      assert(sourceExecutor == null);
      assert(tree == null);
      assert(currentStep == null);

      // A root plan takes its tree from the projection repository by the stream's projection id.
      // If that id has no tree, doc and dir streams fall back to fixed shared projection ids, and
      // projectionId is changed to match.
      if (parentPlan==null) {
        projectionId = streamInfo.getProjectionId();
        tree = planPrepareContext.getProjectionRepository().get(projectionId);
        if (tree == null) {
          if (streamInfo.isDoc()) {
            projectionId = "ellefen://doc";
            tree = planPrepareContext.getProjectionRepository().get(projectionId);
          }
          else if (streamInfo.isDir()) {
            projectionId = "ellefen://dir";
            tree = planPrepareContext.getProjectionRepository().get(projectionId);
          }
        }
        // currentTree is a clone used for path resolution; tree keeps the repository's instance,
        // which prepareForExecution clones again for projection.
        currentTree = tree.cloneTree(true);
        currentStep = null;
      }
      else {
        // A chained plan starts where its parent's paths ended. The first sibling plan derives
        // that context and caches it on the parent stream; later siblings take the cached tree and
        // steps, so they share the same objects and skip the listener clearing.
        final StreamInfo parentStreamInfo = streamInfo.getPrevious();
        final Object[] parentContext = (Object[]) parentStreamInfo.getNextPlanContext();
        if (parentContext==null) {
          // If this a direct chain from the previous plan, simply use the referenced
          // subtree otherwise create a parse-fragment
          if (null == parentPlan.generator.currentStep) {
            tree = parentPlan.generator.currentTree;
          }
          else {
            tree = Tree.cloneStepsAsSubtree(
              parentPlan.generator.currentStep,
              streamInfo.getProjectionId(), true);
          }
          assert(tree != null);

          // All listeners are cleared from this tree, which may be the parent's own tree object,
          // and its first steps are made self nodes; path resolution in this plan then starts from
          // these steps.
          tree.clearAllListeners();
          final Step[] stepCopy = tree.getFirstSteps();
          for (int i = 0; i < stepCopy.length; i++) {
            stepCopy[i].makeSelfNode();
          }
          currentTree = tree;
          currentStep = stepCopy;

          // Cache this context so that following plans can do the same
          parentStreamInfo.setNextPlanContext(
            new Object[] { currentTree, currentStep });
        }
        else {
          // Use cached context:
          currentTree = (Tree) parentContext[0];
          currentStep = (Step[]) parentContext[1];
        }
      }
      if (currentTree==null) {
        throw this.planExceptionFactory.createIntenalError();
      }

      currentPathOperator = null;
      pathOperators = new ArrayList();
      currentIsTopFLWOR = true;

      currentVarName = "topFLWOR";
      opId = id << 16;

      // Only a header/body plan lets its first path operator accept foreign listeners; whichever
      // path operator is built first, ordinary or header/body caching, clears the flag again.
      allowForeignListeners = isHeaderBody;

      expression.accept(this);

      assert(sourceExecutor != null);
    }

    /**
     * Prepares each path operator, then may put an XML projection operator on top of the chain. A
     * path operator gets true when it is not the last one built or when a next plan exists: with
     * three path operators and no next plan the flags are true, true, false.
     */
    public void prepareForExecution() throws XQueryException {
      final boolean hasNextPlans = streamInfo.getNextPlanContext() != null;

      for (Iterator i = pathOperators.iterator(); i.hasNext(); ) {
        PathSPhysOpImpl pathOp = (PathSPhysOpImpl) i.next();
        pathOp.prepareForExecution(pathOp != currentPathOperator || hasNextPlans, parentPlan);
      }

      // Unless a source listener already applies XML projection, add a projection
      // step when not everything is projected.
      boolean hasSourceListener = false;
      for (int i = 0; i < sourceListeners.length; i++) {
        if (sourceListeners[i].applyXmlProjection()) {
          hasSourceListener = true;
          break;
        }
      }
      // Projection is added only when no source listener applies it already, a tree exists and
      // this plan does not fan out to several next plans. The tree is cloned and optimized; if it
      // still projects everything, no operator is added.
      if (!hasSourceListener && tree!=null && ! isInitialPlan) {
        final Tree projectionTree = tree.cloneTree(true);
        ProjectionFactory.optimize(projectionTree);
        if (!projectionTree.isEverythingProjected()) {
          if (!streamInfo.isIntermediate()) {
            // Only the top SExecutionPlans reads from the XMLEventReader, so ensure that
            // only that one applies XML projection.
            sPhysOp = new XmlProjectSPhysOpImpl(opId++, sPhysOp.getTargetVariable(), projectionTree, sPhysOp);
            finalizeOperator(sPhysOp);
          }
        }
      }
    }

    int allocateCurrentVariableSlot(SPhysicalOperator stPhysicalOperator) {
      assert(stPhysicalOperator != null);
      return allocateCurrentVariableSlot(stPhysicalOperator.getTargetVariable());
    }

    /**
     * Gives variableName the next free slot, equal to the number of names already mapped. With the
     * source at 0, for $x at $p gives $x slot 1 and $p slot 2. A name may be allocated only once,
     * as the assert requires.
     */
    int allocateCurrentVariableSlot(String variableName) {
      assert(variableName != null);
      assert(!variableToIndex.containsKey(variableName));

      final int index = variableToIndex.size();
      variableToIndex.put(variableName, new Integer(index));
      return index;
    }

    int valueIxOf(SPhysicalOperator stPhysicalOperator) {
      assert(stPhysicalOperator != null);
      return valueIxOf(stPhysicalOperator.getTargetVariable());
    }

    /**
     * The name must have been allocated; without asserts, an unknown name unboxes null and throws
     * NullPointerException.
     */
    int valueIxOf(String variableName) {
      assert(variableName != null);
      assert(variableToIndex.containsKey(variableName));

      return ((Integer)variableToIndex.get(variableName)).intValue();
    }

    /**
     * Grows the listener array by one by copying into a new array, so insertion order is kept and
     * the previous array is left as it was.
     */
    private void addSourceListener(SourceListener sourceListener) {
      assert(sourceListener != null);
      final SourceListener[] temp = sourceListeners;
      sourceListeners = new SourceListener[temp.length + 1];
      System.arraycopy(temp, 0, sourceListeners, 0, temp.length);
      sourceListeners[temp.length] = sourceListener;
    }

    /**
     * Each finished operator is both a source listener and the producer of its target variable.
     */
    private void finalizeOperator(SPhysicalOperator stPhysicalOperator) {
      addSourceListener(stPhysicalOperator);
      variableToOperator.put(stPhysicalOperator.getTargetVariable(), stPhysicalOperator);
    }

    /**
     * Visits the clauses, optional where clause and return expression of a FLWOR. sPhysOp_save
     * keeps the tuple stream from the for/let chain, later replaced by the where select. A return
     * that needs evaluation gets its own chain started from null, wrapped in a let and joined to
     * that stream through the slot of the stream's target variable. At the end the top-level flag
     * is restored and, for the outermost FLWOR, the tuple constructors are built.
     */
    public void visit(FLWORExpr flworExpr) throws XQueryException {
      final boolean initialTopFLWOR = currentIsTopFLWOR;

      currentIsTopFLWOR = false;
      flworExpr.getVariables().accept(this);
      SPhysicalOperator sPhysOp_save = sPhysOp;

      // The quantifier of the last declared variable decides whether the header/body cache also
      // needs a let on top.
      ensureHeaderBodyCaching(flworExpr.getVariables().get(flworExpr.getVariables().size()-1).getXQType().quantifier());

      if (flworExpr.hasWhereClause()) {
        // The select takes the current head as parent and keeps its target variable, so it also
        // becomes the saved stream that the joins below use.
        sPhysOp = StreamingWhereClauseVisitor.create(flworExpr.getWhereClause(), this, sPhysOp);
        assert(variableToOperator.get(sPhysOp.getTargetVariable()) == sPhysOp);
        sPhysOp_save = sPhysOp;
      }

      if (flworExpr.hasOrderByClause()) {
        assert(false);
      }

      final Expression expression = flworExpr.getReturnExpression();

      // A bare variable return needs no join: a positional variable gets a ReturnSPhysOpImpl
      // reading its slot, and a non-positional one adds no operator.
      if (expression.getExpressionKind() == Expression.VAR_NAME) {
        if (currentIsTopFLWOR) {
        }
        final VarName varName = (VarName) expression;
        if (varName.getVariableDeclaration().isPositional()) {
          final String variableName = varName.getName().getLocalPart();
          sPhysOp = new ReturnSPhysOpImpl(opId++, variableName, sPhysOp, valueIxOf(variableName));
          sPhysOp.setContextIndex(nrOfOperators++);
          finalizeOperator(sPhysOp);
        }
      }
      else if (expression.getExpressionKind() == Expression.EXPR) {
        assert(currentIsTopFLWOR);
        // Only the outermost FLWOR may return a sequence. Variable items must be positional or the
        // current head's variable and add no operator; each other item is evaluated into its own
        // let and joined to the saved stream.
        final ExpressionList returnVariables = ((Expr) expression).getSequence();
        for (int i = 0; i < returnVariables.size(); i++) {
          final Expression e = returnVariables.get(i);
          if (e.getExpressionKind() == Expression.VAR_NAME) {
            assert(   ((VarName) e).getVariableDeclaration().isPositional()
                      || StringUtility.equals(((VarName)e).getName().getLocalPart(), sPhysOp.getTargetVariable()));
          }
          else {
            sPhysOp = null;
            e.accept(this);
            sPhysOp = createLetSPhysOpImpl(currentVarName, null, sPhysOp);

            final SPhysicalOperator sPhysOpA = sPhysOp_save;
            final int a = valueIxOf(sPhysOpA);
            sPhysOp = new JoinSPhysOpImpl(opId++, currentVarName, null, sPhysOpA, a, sPhysOp);
            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
          }
        }
      }
      else {
        sPhysOp = null;
        flworExpr.getReturnExpression().accept(this);
        sPhysOp = createLetSPhysOpImpl(currentVarName, null, sPhysOp);

        final SPhysicalOperator sPhysOpA = sPhysOp_save;
        final int a = valueIxOf(sPhysOpA);
        sPhysOp = new JoinSPhysOpImpl(opId++, currentVarName, null, sPhysOpA, a, sPhysOp);
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);
      }

      currentIsTopFLWOR = initialTopFLWOR;
      if (currentIsTopFLWOR) {
        visitQueryReturnExpression(expression);
      }
    }

    /**
     * Builds one constructor per return item, index-aligned with returnVariables and
     * isReferencedOnce from generate. Items that are not variables were turned into joins whose
     * target is currentVarName, so that name is used for them.
     */
    private void visitQueryReturnExpression(Expression expression) throws XQueryException {
      assert(currentIsTopFLWOR);
      assert(tupleConstructor == null);
      if (expression.getExpressionKind() == Expression.VAR_NAME) {
        final VarName varName = (VarName) expression;
        assert(isReferencedOnce.length == 1);
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[]{
          createReturnVariableConstructor(varName.getName().getLocalPart(), isReferencedOnce[0], 0)
        };
      }
      else if (expression.getExpressionKind() == Expression.EXPR) {
        final ExpressionList returnVariables = ((Expr) expression).getSequence();
        assert(isReferencedOnce.length == returnVariables.size());
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[returnVariables.size()];
        for (int i = 0; i < returnVariables.size(); i++) {
          final Expression e = returnVariables.get(i);
          if (e.getExpressionKind() == Expression.VAR_NAME) {
            final VarName varName = (VarName) e;
            tupleConstructor[i] = createReturnVariableConstructor(
              varName.getName().getLocalPart(), isReferencedOnce[i], i);
          }
          else {
            tupleConstructor[i] = createReturnVariableConstructor(currentVarName, isReferencedOnce[0], i);
          }
        }
      }
      else {
        assert(isReferencedOnce.length == 1);
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[]{
          createReturnVariableConstructor(currentVarName, isReferencedOnce[0], 0)
        };
      }
    }

    /**
     * Looks up the operator producing varName. A positional operator yields a constructor that
     * reads the operator's context index; any other variable is streamed, and its referenced-once
     * flag is also kept on the visitor, the last such call setting it.
     */
    private SExecutionPlan.ReturnVariableConstructor createReturnVariableConstructor(String varName, boolean isStreamingVariableReferencedOnce, int index) {
      assert(varName != null);
      final SPhysicalOperator stPhysicalOperator =
        (SPhysicalOperator) variableToOperator.get(varName);
      if (stPhysicalOperator instanceof PositionalSPhysOpImpl) {
        return new SExecutionPlan.PositionalVariableConstructor(varName, isStreamingVariableReferencedOnce, index, stPhysicalOperator.getContextIndex());
      }
      this.isStreamingVariableReferencedOnce = isStreamingVariableReferencedOnce;
      return new SExecutionPlan.StreamingVariableConstructor(varName, isStreamingVariableReferencedOnce, index);
    }

    /**
     * Native and HTTP calls, and built-ins 50106 and 50090, become the plan's source: a source
     * executor is created for the source slot and then a source reference operator, which captures
     * that executor, so these two steps must stay in this order. Other calls first visit their
     * arguments to build the input chain; the second switch then wraps that chain in an operator
     * for the function.
     */
    public void visit(FunctionCall call) throws XQueryException {
      if (call.isNative() || call.isHttp()) {
        assert(sPhysOp == null);
        assert(sourceExecutor == null);
        sourceExecutor = SourceExecutorFactory.create(
          (Integer) variableToIndex.get(SourceName), call, this);
        visit(SourceVarName);
        return;
      }

      final int builtInFunction = call.getBuiltInFunction();

      switch (builtInFunction) {
        case 50106:
        case 50090:
          assert(sPhysOp == null);
          assert(sourceExecutor == null);
          sourceExecutor = SourceExecutorFactory.create(
            (Integer) variableToIndex.get(SourceName), call, this);
          visit(SourceVarName);
          break;
        default:
          super.visit(call);
      }

      switch (builtInFunction) {
        // Built-in 50098 takes one argument and puts an atomizing operator on top of that
        // argument's chain; unlike the others it gets no context index.
        case 50098:
          {
            assert(call.nrOfArguments() == 1);
            assert(sPhysOp != null);
            final Expression expression = call.getArguments().get(0);
            ensureHeaderBodyCaching(expression.getXQType().quantifier());
            sPhysOp = new AtomizingSPhysOpImpl(opId++, currentVarName, sPhysOp);
            finalizeOperator(sPhysOp);
            break;
          }
        case 50084:
        case 50094:
        case 50134:
        case 50135:
        case 50177:
          {
            assert(sPhysOp != null);

            // Only the first argument is streamed, and its quantifier drives the header/body
            // cache.
            final Expression functionArgument = call.getArguments().get(0);
            ensureHeaderBodyCaching(functionArgument.getXQType().quantifier());
            final String name = call.getName().toString();
            final ExpressionLocation expressionLocation =
              new ExpressionLocation(call, mainModuleStaticContext.getLocationURI());

            switch (builtInFunction) {
              case 50094:
                sPhysOp = new FunctionsSPhysOpImpl.Count(opId++, currentVarName, sPhysOp);
                break;
              case 50084:
                sPhysOp = new FunctionsSPhysOpImpl.Avg(opId++, currentVarName, sPhysOp, name, expressionLocation);
                break;
              case 50134:
                sPhysOp = new FunctionsSPhysOpImpl.MiniMax(opId++, currentVarName, sPhysOp, (short) 1, name, expressionLocation);
                break;
              case 50135:
                sPhysOp = new FunctionsSPhysOpImpl.MiniMax(opId++, currentVarName, sPhysOp, (short) 0, name, expressionLocation);
                break;
              case 50177:
                {
                  // The 50177 operator accepts an optional second argument. Without it the index
                  // stays -1, the value null and the location NoLocation. A variable argument is
                  // resolved to its index in the mediator plan; anything else is converted as a
                  // literal.
                  MappedExpressionLocation zeroValueArgumentLocation = MappedExpressionLocation.NoLocation;
                  int zeroValueVariableIndex = -1;
                  Value zeroValue = null;
                  if (call.nrOfArguments() == 2) {
                    final Expression zeroValueArgument = call.getArguments().get(1);
                    zeroValueArgumentLocation =
                      new MappedExpressionLocation(zeroValueArgument,
                                                   mainModuleStaticContext.getLocationURI(),
                                                   MappedExpressionLocation.FUNCTION, call.getName().toString(), 2);
                    if (zeroValueArgument.getExpressionKind() == Expression.VAR_NAME) {
                      zeroValueVariableIndex = mediatorPlan.getIndexForVariable(
                        ((VarName) zeroValueArgument).getName().getLocalPart());
                      assert(zeroValueVariableIndex >= 0);
                    }
                    else {
                      zeroValue = StaticToSaxon.convertLiteral(zeroValueArgument);
                    }
                  }
                  sPhysOp = new FunctionsSPhysOpImpl.Sum(opId++, currentVarName, sPhysOp, name, expressionLocation,
                    zeroValueArgumentLocation, zeroValueVariableIndex, zeroValue);
                  break;
                }
            }

            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
            break;
          }
        case 50108:
          {
            final MappedExpressionLocation expressionLocation =
              new MappedExpressionLocation(call, mainModuleStaticContext.getLocationURI(),
                                           MappedExpressionLocation.FUNCTION, call.getName().toString(), 1);
            // On a header/body plan whose head reads the stream, the document URI operator is
            // prepared against the plan's tree and current steps; otherwise it is built without
            // that preparation.
            if (this.currentSPhysOpIsHeaderBody()) {
              final FunctionsSPhysOpImpl.DocumentUri impl =
                new FunctionsSPhysOpImpl.DocumentUri(opId++, currentVarName, sPhysOp, expressionLocation, planExceptionFactory);
              impl.prepareHeaderBody(this.tree, this.currentStep);
              sPhysOp = impl;
            }
            else {
              sPhysOp = new FunctionsSPhysOpImpl.DocumentUri(opId++, currentVarName, sPhysOp, expressionLocation, planExceptionFactory);
            }
            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
          }
          break;
      }
    }

    public void visit(PathExpr pathExpr) throws XQueryException {
      final ExpressionList expressions = pathExpr.getSteps();

      final Expression expression = expressions.remove(0);
      expression.accept(this);
      assert(sPhysOp != null);

      try {
        final PathExpr pathCopy = (PathExpr) pathExpr.cloneExpression();

        if (expression.getExpressionKind() == Expression.VAR_NAME) {
          final VarDecl varDecl = ((VarName) expression).getVariableDeclaration();
          // If this NOT a document node, then it's a source match collection
          if (varDecl.isExternal() && !varDecl.getXQType().isDocument() && !streamInfo.isIntermediate()) {
            pathCopy.getSteps().add(0, new AxisStep(AxisStep.CHILD, new AnyKindTest()));
          }
        }
        pathCopy.getSteps().add(0, new ContextItemExpr());

        final MainModule mainModule = new MainModule(null, null, pathCopy);
        String mainModuleString = "";
        if (SExecutionPlan.logger.isLoggable()) {
          mainModuleString = mainModule.toString(false, true);
        }

        final Expression lastStep = pathCopy.getSteps().get(pathCopy.getSteps().size()-1);
        assert(currentTree != null);
        final Tree inputTree = currentTree;
        final Step[] inputSteps = currentStep;

        currentTree = inputTree;
        // The copy is resolved in the projection tree from the current steps; the result becomes
        // the new current steps, so later paths and where parts continue from here. The operator's
        // output is the reduced set of most specific steps.
        currentStep = ProjectionFactory.findSteps(pathCopy, lastStep, inputTree, inputSteps);
        assert(currentStep != null && currentStep.length >= 1);
        final Step[] outputSteps = Step.reduceToMostSpecific(currentStep);

        final PathSPhysOpImpl pathSPhysOpImpl =
          new PathSPhysOpImpl(planPrepareContext, planExceptionFactory, opId++, currentVarName, mainModuleString,
                              sPhysOp, inputTree, inputSteps, outputSteps, allowForeignListeners);
        // Only the first path operator built may accept foreign listeners.
        allowForeignListeners = false;

        sPhysOp = pathSPhysOpImpl;
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);

        // A copy of exactly two steps is ./@name. When that step's type allows zero or one item, a
        // type check is attached to the path operator with the step's display type as field name;
        // the prepended child step rules this out for external non-document sources.
        if (pathCopy.getSteps().size() == 2) {
          assert(pathCopy.getSteps().get(0).getExpressionKind() == Expression.CONTEXT_ITEM_EXPR);
          assert(pathCopy.getSteps().get(1) == lastStep);
          if (lastStep.getExpressionKind() == Expression.AXIS_STEP && ((AxisStep) lastStep).getAxis() == AxisStep.ATTRIBUTE) {
            XQType outputType = lastStep.getXQType();
            assert(outputType!=null);
            if (outputType.quantifier() == Quantifier.ZERO_OR_ONE) {
              final String fieldName = pathCopy.getSteps().get(1).getXQTypeOrNone().toDisplayType().toString();
              pathSPhysOpImpl.setTypeCheck(
                new STypeChecker.SType(10, 1, fieldName, MappedExpressionLocation.NoLocation));
            }
          }
        }

        currentPathOperator = pathSPhysOpImpl;
        pathOperators.add(currentPathOperator);
      } finally {
        expressions.add(0, expression);
      }
    }

    /**
     * Builds the chain for a for or let binding and joins it to any chain that came before. The
     * head and variable name are saved and cleared, so the binding expression starts its own chain
     * named after the variable, and the name is restored at the end. Positional variables are
     * skipped here and get their slot and operator while their for clause is handled.
     */
    public void visit(VarDecl varDecl) throws XQueryException {
      // Positional variables are handled together with their 'for' declaration.
      if (varDecl.isPositional()) {
        return;
      }

      final String varName  = varDecl.getName().getLocalPart();

      final SPhysicalOperator sPhysOp_save = sPhysOp;
      final String currentName_save = currentVarName;

      sPhysOp = null;
      currentVarName = varName;

      super.visit(varDecl);

      assert(sPhysOp != null);

      if (varDecl.isFor() || varDecl.isLet()) {

        if (varDecl.isFor()) {
          allocateCurrentVariableSlot(varName);
          if (!varDecl.hasPositionalVar()) {
            // Otherwise, after the header/body cache, a ForSPhysOpImpl is placed on top of the
            // chain.
            if ( (sPhysOp instanceof ForSPhysOpImpl) || (sPhysOp instanceof PathSPhysOpImpl) ) {
              // No operator added; the variable refers to the current operator
              variableToOperator.put(varName, sPhysOp);
            }
            else {
              ensureHeaderBodyCaching(varDecl.getExpression().getXQType().quantifier());

              PositionalSPhysOpImpl positionalSPhysOpImpl = null;
              if (varDecl.hasPositionalVar()) {
                final String positionalVarName = varDecl.getPositionalVar().getName().getLocalPart();

                positionalSPhysOpImpl = new PositionalSPhysOpImpl(
                  opId++,
                  positionalVarName,
                  allocateCurrentVariableSlot(positionalVarName));
                positionalSPhysOpImpl.setContextIndex(nrOfOperators++);
                finalizeOperator(positionalSPhysOpImpl);
              }
              sPhysOp = new ForSPhysOpImpl(opId++,
                                           varName,
                                           sPhysOp,
                                           positionalSPhysOpImpl);
              sPhysOp.setContextIndex(nrOfOperators++);
              finalizeOperator(sPhysOp);
            }
          }
          else {
            // With a positional variable, its slot is allocated after the for variable's slot and
            // its operator is built first, then handed to the ForSPhysOpImpl: for $x at $p gives
            // $x slot n and $p slot n+1.
            ensureHeaderBodyCaching(varDecl.getExpression().getXQType().quantifier());

            PositionalSPhysOpImpl positionalSPhysOpImpl = null;

            final String positionalVarName = varDecl.getPositionalVar().getName().getLocalPart();

            positionalSPhysOpImpl = new PositionalSPhysOpImpl(
              opId++,
              positionalVarName,
              allocateCurrentVariableSlot(positionalVarName));
            positionalSPhysOpImpl.setContextIndex(nrOfOperators++);
            finalizeOperator(positionalSPhysOpImpl);

            sPhysOp = new ForSPhysOpImpl(opId++,
                                         varName,
                                         sPhysOp,
                                         positionalSPhysOpImpl);
            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
          }
        }
        else if (varDecl.isLet()) {
          // A let materializes a LetSPhysOpImpl when the quantifier is 1, 2 or 3 or a type is
          // declared; a declared type is checked through an SType carrying the variable's
          // location. Otherwise the variable just maps to the current head.
          allocateCurrentVariableSlot(varName);

          final int quantifier = varDecl.getExpression().getXQType().quantifier();
          if (quantifier==1 || quantifier==3 || quantifier==2 || varDecl.hasTypeDeclaration()) {
            ensureHeaderBodyCaching(quantifier);
            final MappedExpressionLocation expressionLocation =
              ((! varDecl.hasTypeDeclaration()) ? null :
                new MappedExpressionLocation(varDecl,
                                             mainModuleStaticContext.getLocationURI(),
                                             MappedExpressionLocation.VARIABLE,
                                             varName,
                                             -1));
            final STypeChecker.SType sType =
              (! varDecl.hasTypeDeclaration())
                ? null
                : STypeChecker.createStreamingType(varDecl.getTypeDeclaration(),
                                    expressionLocation);
            sPhysOp = createLetSPhysOpImpl(varName, sType, sPhysOp);
          }
          else {
            variableToOperator.put(varName, sPhysOp);
          }
        }
      }
      else if (varDecl.isPositional()) {
        assert(false);
        throw planExceptionFactory.createIntenalError();
      }
      else {
        throw planExceptionFactory.createIntenalError();
      }

      // When a chain existed before this binding, it is joined with the new one through the slot
      // of its head's target variable. For for $a in X, $b in Y the $b chain is joined with the
      // operator producing $a, and the join becomes the new head.
      if (sPhysOp_save != null) {
        final SPhysicalOperator sPhysOpA = sPhysOp_save;
        final int a = valueIxOf(sPhysOpA);
        sPhysOp = new JoinSPhysOpImpl(opId++, varName, null,  sPhysOpA, a,  sPhysOp);
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);
      }

      currentVarName = currentName_save;
    }

    /**
     * Chooses the operator for a variable reference. The identity check for the shared source
     * variable comes first because its declaration is prolog and non-external and would otherwise
     * match the plain-reference case. External prolog variables other than the stream leave
     * sPhysOp untouched; the stream variable creates the source executor before the source
     * reference that captures it.
     */
    public void visit(VarName varName) throws XQueryException {
      final VarDecl varDecl = varName.getVariableDeclaration();
      if (varName == SExecutionPlanGenerator.SourceVarName) {
        sPhysOp = createRefSPhysOpImpl(varName, ((Integer) variableToIndex.get(SourceName)).intValue(), 1);
      }
      else if (!varDecl.isProlog() || !varDecl.isExternal()) {
        sPhysOp = createRefSPhysOpImpl(varName, valueIxOf(varName.getName().getLocalPart()));
      }
      else if (!varDecl.getName().getLocalPart().equals(streamInfo.getName())) {
        return;
      }
      else {
        // We are referencing $ssource
        assert(streamInfo.isIntermediate() || varDecl.getXQType().isNode());

        final VarName sourceVar = SourceVarName;
        final int a = ((Integer) variableToIndex.get(SourceName)).intValue();
        sourceExecutor = SourceExecutorFactory.create(a, varDecl, this);
        sPhysOp = createRefSPhysOpImpl(sourceVar, a, 1);
      }
    }

    /**
     * On a header/body plan whose head reads the stream, inserts a path operator whose input and
     * output are both the current steps, and lists it so prepareForExecution prepares it. For
     * quantifier 1, 2 or 3 a let with an empty variable name is added on top. In all other cases
     * nothing changes.
     */
    void ensureHeaderBodyCaching(int quantifier) throws XQueryException {
      // On a header/body plan, insert a path operator over the current steps
      if (this.currentSPhysOpIsHeaderBody()) {
        final Step[] terminalSteps = currentStep;

        sPhysOp = new PathSPhysOpImpl(planPrepareContext, planExceptionFactory, opId++, currentVarName,
          ". (: Header/body :)",
          sPhysOp, currentTree, currentStep, terminalSteps, allowForeignListeners);
        allowForeignListeners = false;
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);
        pathOperators.add(sPhysOp);

        if (quantifier == 1
          || quantifier == 2
          || quantifier == 3) {
          sPhysOp = createLetSPhysOpImpl("", null, sPhysOp);
        }
      }
    }

    /**
     * True on a header/body plan when the head produces the stream variable or the source
     * variable; callers need a non-null head.
     */
    boolean currentSPhysOpIsHeaderBody() {
      return isHeaderBody &&
        (sPhysOp.getTargetVariable().equals(streamInfo.getName()) ||
          sPhysOp.getTargetVariable().equals(SourceName));
    }

    /**
     * Puts a let over parentPhysicalOperator, attaches sTypeChecker when one is given, and
     * registers it as the producer of varName.
     */
    LetSPhysOpImpl createLetSPhysOpImpl(String varName, STypeChecker.SType sTypeChecker, SPhysicalOperator parentPhysicalOperator) throws XQueryException {
      assert(varName != null);
      assert(parentPhysicalOperator != null);

      final LetSPhysOpImpl letSPhysOpImpl =
        new LetSPhysOpImpl(opId++, varName, parentPhysicalOperator);
      if (null != sTypeChecker) {
        letSPhysOpImpl.setTypeCheck(sTypeChecker);
      }
      letSPhysOpImpl.setContextIndex(nrOfOperators++);
      finalizeOperator(letSPhysOpImpl);
      return letSPhysOpImpl;
    }

    RefSPhysOpImpl createRefSPhysOpImpl(VarName varName, int index) throws XQueryException {
      return createRefSPhysOpImpl(varName, index, 0);
    }

    /**
     * Kind 0 is a plain slot reference; kind 1 is the plan's single source reference, intermediate
     * or not according to the stream, and is remembered in sourceSPhysOpImpl; any other kind
     * throws. The source kinds take sourceExecutor as it is at this moment, so it must be set
     * first. The display name is built only when logging.
     */
    RefSPhysOpImpl createRefSPhysOpImpl(VarName varName, int index, int kind) throws XQueryException {
      final String varNameString = varName.getName().getLocalPart();
      final String name = !SExecutionPlan.logger.isLoggable() ? null
        : varName.toString();

      final RefSPhysOpImpl sPhysOpImpl;
      switch (kind) {
        case 0:
          sPhysOpImpl = new RefSPhysOpImpl(opId++, varNameString, name, index);
          break;
        case 1:
          assert(sourceSPhysOpImpl == null);
          if (streamInfo.isIntermediate()) {
            sPhysOpImpl =
              sourceSPhysOpImpl =
              new IntermediateRefSPhysOpImpl(opId++,varNameString,name,index,
                                             query,
                                             mediatorPlan,
                                             mainModuleStaticContext,
                                             planPrepareContext,
                                             streamInfo,
                                             projectionId,
                                             isRoot,
                                             sourceExecutor);
          }
          else {
            sPhysOpImpl =
              sourceSPhysOpImpl =
              new SourceRefSPhysOpImpl(opId++,varNameString,name,index,
                                       query,
                                       mediatorPlan,
                                       mainModuleStaticContext,
                                       planPrepareContext,
                                       streamInfo,
                                       projectionId,
                                       isRoot,
                                       sourceExecutor);
          }
          break;
        default:
          throw new XQueryException();
      }
      assert(sPhysOpImpl!=null);
      sPhysOpImpl.setContextIndex(nrOfOperators++);
      finalizeOperator(sPhysOpImpl);
      return sPhysOpImpl;
    }
  }

  /**
   * Name of the synthetic source variable; generate allocates its slot before anything else.
   */
  private static final String SourceName = "ssource";
  private static final VarName SourceVarName;

  static {
    // SourceVarName is one shared instance declared as a non-external prolog variable typed node*;
    // visit(VarName) recognises it by identity.
    VarDecl sourceVarDecl = new VarDecl(VarDecl.PROLOG, new QName(SourceName));
    sourceVarDecl.setExternal(false);
    sourceVarDecl.setXQType(XQType.nodeStar);

    SourceVarName = new VarName(new QName(SourceName));
    SourceVarName.setVariableDeclaration(sourceVarDecl);
  }

  /**
   * Rewrites a cloned where clause for streaming. Each reference to a variable that has an
   * operator is replaced, together with the largest enclosing form a select operator can handle,
   * by a fresh variable bound to that operator; references to external variables are collected as
   * parameters. The rest is compiled in a separate static context, made by merging the main
   * module's context through a filter that refuses functions and variables and then adding back
   * the user functions and external variables the clause uses.
   */
  static class StreamingWhereClauseVisitor extends SubstituteVisitor {
    private final GeneratorVisitor generator;
    private final ModuleStaticContext whereModuleStaticContext;
    private final VarNameGenerator varNameGenerator;
    private final Map substituteMap;
    private final List externalVariables;
    private final Map streamingVariableToOperator;
    private Tree selectTree;

    /**
     * Substitutes the clause and builds one SelectSPhysOpImpl over parent that keeps parent's
     * target variable. The evaluator's variable list holds external variables first and then
     * streaming variables in map iteration order. With one external $limit and two streaming
     * variables the list has three entries, variableIndexMapping is {{0, mediator index of limit}}
     * and variableOperatorsPositions is {1, 2}, paired with the operators filled in the same loop.
     */
    public static SPhysicalOperator create(Expression whereClause, GeneratorVisitor generator,
        SPhysicalOperator parent) throws XQueryException {
      final Expression clonedWhereClause = whereClause.cloneExpression();

      final StreamingWhereClauseVisitor whereClauseVisitor = new StreamingWhereClauseVisitor(generator);

      final Expression substituted = whereClauseVisitor.substitute(clonedWhereClause);

      String selectOperatorString = "";
      if (SExecutionPlan.logger.isLoggable()) {
        selectOperatorString = substituted.toString();
      }

      // If the whole clause became one streaming variable, the select reads that operator's result
      // directly and no expression is registered, leaving expressionId at -1.
      final boolean simpleRef = substituted.getExpressionKind() == Expression.VAR_NAME
                                && whereClauseVisitor.streamingVariableToOperator.size() == 1
                                && whereClauseVisitor.streamingVariableToOperator.containsKey(substituted);

      final int[][] variableIndexMapping = new int[whereClauseVisitor.externalVariables.size()][];

      final List temp = new ArrayList();

      int j = 0;
      for (Iterator i = whereClauseVisitor.externalVariables.iterator(); i.hasNext();) {
        final VarName variableName = (VarName) i.next();
        final int a = generator.mediatorPlan.getIndexForVariable(variableName.getName().getLocalPart());
        final int b = temp.size();
        temp.add(variableName);
        variableIndexMapping[j++] = new int[] { b, a };
      }

      // The merged projection tree of all where parts is optimized once, after every part has been
      // added.
      if (whereClauseVisitor.selectTree != null) {
        ProjectionFactory.optimize(whereClauseVisitor.selectTree);
      }

      final SelectSPhysOpImpl.SelectOperator[] variableOperators =
       new SelectSPhysOpImpl.SelectOperator[whereClauseVisitor.streamingVariableToOperator.size()];

      final int[] variableOperatorsPositions = new int[whereClauseVisitor.streamingVariableToOperator.size()];

      int c = 0;
      for (Iterator i = whereClauseVisitor.streamingVariableToOperator.entrySet().iterator();
          i.hasNext();) {
        final Map.Entry entry = (Map.Entry) i.next();
        final VarName streamingVariableName = (VarName) entry.getKey();
        final int b = temp.size();
        temp.add(streamingVariableName);
        variableOperators[c] = (SelectSPhysOpImpl.SelectOperator) entry.getValue();
        variableOperatorsPositions[c] = b;
        c++;
      }

      int expressionId = -1;
      if (!simpleRef) {
        expressionId = generator.planPrepareContext.getExpressionEvaluator().addExpression(
          generator.mediatorPlan, whereClauseVisitor.whereModuleStaticContext, substituted, temp, false);
      }

      // The select is registered like any other operator and, sharing parent's target variable,
      // replaces parent in variableToOperator.
      final SPhysicalOperator selectOperator = (SPhysicalOperator) new SelectSPhysOpImpl(
        generator.opId++, parent.getTargetVariable(), selectOperatorString, parent, expressionId,
        variableIndexMapping, variableOperators, variableOperatorsPositions,
        whereClauseVisitor.selectTree, simpleRef);
      selectOperator.setContextIndex(generator.nrOfOperators++);
      generator.finalizeOperator(selectOperator);
      return selectOperator;
    }

    private StreamingWhereClauseVisitor(GeneratorVisitor generator) throws XQueryException {
      this.varNameGenerator = new VarNameGenerator("sw");
      this.substituteMap = new HashMap();
      this.externalVariables = new ArrayList();
      this.streamingVariableToOperator = new HashMap();

      assert(generator!=null);
      this.generator = generator;
      this.whereModuleStaticContext = new ModuleStaticContext();

      final StaticContext.TrueFilter filter = new StaticContext.TrueFilter() {
        public boolean acceptFunctions() throws XQueryException {
          return false;
        }

        public boolean acceptVariables() throws XQueryException {
          return false;
        }
      };

      this.whereModuleStaticContext.merge(generator.mainModuleStaticContext, filter);
    }

    /**
     * Comparisons, function calls and paths may have been registered in substituteMap by a
     * variable visited inside them; after the children are visited, the stored variable replaces
     * the whole node, and remove makes each entry apply only once.
     */
    public void visit(ComparisonExpr comparisonExpr) throws XQueryException {
      super.visit(comparisonExpr);
      final Expression newExpr = (Expression) substituteMap.remove(comparisonExpr);
      if (newExpr!=null) {
        setSubstituteExpression(newExpr);
      }
    }

    public void visit(FunctionCall functionCall) throws XQueryException {
      super.visit(functionCall);
      final Expression newExpr = (Expression) substituteMap.remove(functionCall);
      if (newExpr != null) {
        setSubstituteExpression(newExpr);
      }
      // A user-defined call must resolve to one declaration, which is copied into the where
      // context so the evaluator can compile the call.
      if (!functionCall.isBuiltInFunction()) {
        assert(functionCall.getFunctionDeclarations().length == 1);
        whereModuleStaticContext.addFunction(functionCall.getFunctionDeclarations()[0]);
      }
    }

    public void visit(PathExpr pathExpr) throws XQueryException {
      super.visit(pathExpr);
      final Expression newExpr = (Expression) substituteMap.remove(pathExpr);
      if (newExpr != null) {
        setSubstituteExpression(newExpr);
      }
    }

    /**
     * A variable without an operator must be an external one: it is declared in the where context
     * and listed once as a parameter. A variable with an operator gets a fresh streaming variable
     * and a select operator; expression widens from the reference to the enclosing node that the
     * operator evaluates whole, and that node is what gets replaced.
     */
    public void visit(VarName varName) throws XQueryException {
      final SPhysicalOperator physicalOperator = (SPhysicalOperator) generator.variableToOperator.get(varName.getName().getLocalPart());
      if (physicalOperator == null) {
        final VarDecl varDecl = generator.mainModuleStaticContext.getStaticContext().getVariable(
          varName.getName());
        assert(varDecl != null && varDecl.isExternal());
        whereModuleStaticContext.addVariable(varDecl);
        // One parameter per variable, however often the clause reads it.
        boolean listed = false;
        for (Iterator i = externalVariables.iterator(); i.hasNext();) {
          listed |= ((VarName) i.next()).getName().getLocalPart().equals(varName.getName().getLocalPart());
        }
        if (!listed) {
          externalVariables.add(varName);
        }
      }
      else {
        final String streamingVarName = varNameGenerator.newVarName();
        Expression expression = varName;

        SelectSPhysOpImpl.SelectOperator operator = null;

        // A positional variable compared by value with an integer literal becomes a constant
        // comparison: $p eq 3 gives constant 3 with the flag true, 3 eq $p gives 3 with the flag
        // false, and the whole comparison is replaced. Any other use reads the position through
        // PositionalRefSelectOperator.
        if (varName.getVariableDeclaration().isPositional()) {
          final SPhysicalOperator pso = (SPhysicalOperator) generator.variableToOperator.get(varName.getName().getLocalPart());
          final Expression parent = expression.getParent();
          if (parent != null && parent.getExpressionKind() == Expression.COMPARISON_EXPR) {
            final ComparisonExpr comparisonExpr = (ComparisonExpr) parent;
            assert(comparisonExpr.getLeftHandSide() == varName
                    || comparisonExpr.getRightHandSide() == varName);
            if (comparisonExpr.isValueComparison()) {
              if (comparisonExpr.getRightHandSide().getExpressionKind() == Expression.LITERAL
                  && ((Literal) comparisonExpr.getRightHandSide()).isInteger()) {
                try {
                  final long constantPosition =
                    Long.parseLong(((Literal) comparisonExpr.getRightHandSide()).getCharacters());
                  final int comparisonOperator = comparisonExpr.getOperator();
                  String selectString = "";
                  if (SExecutionPlan.logger.isLoggable()) {
                    selectString = comparisonExpr.toString();
                  }
                  final XQType xqType = comparisonExpr.getXQType();
                  expression = parent;
                  operator = new SelectSPhysOpImpl.ComparePositionalToConstantSelectOperator(
                    selectString, xqType, generator.valueIxOf(pso), comparisonOperator,
                    constantPosition, true);
                } catch (NumberFormatException e) {
                  generator.planExceptionFactory.createIntenalError();
                }
              }
              else if (comparisonExpr.getLeftHandSide().getExpressionKind() == Expression.LITERAL
                  && ((Literal) comparisonExpr.getLeftHandSide()).isInteger()) {
                try {
                  final long constantPosition =
                    Long.parseLong(((Literal) comparisonExpr.getLeftHandSide()).getCharacters());
                  final int comparisonOperator = comparisonExpr.getOperator();
                  String selectString = "";
                  if (SExecutionPlan.logger.isLoggable()) {
                    selectString = comparisonExpr.toString();
                  }
                  final XQType xqType = comparisonExpr.getXQType();
                  expression = parent;
                  operator = new SelectSPhysOpImpl.ComparePositionalToConstantSelectOperator(
                    selectString, xqType, generator.valueIxOf(pso), comparisonOperator,
                    constantPosition, false);
                } catch (NumberFormatException e) {
                  generator.planExceptionFactory.createIntenalError();
                }
              }
            }
          }
          if (operator == null) {
            String selectString = "";
            if (SExecutionPlan.logger.isLoggable()) {
              selectString = varName.toString();
            }
            final XQType xqType = varName.getXQType();
            operator = new SelectSPhysOpImpl.PositionalRefSelectOperator(selectString, xqType,
              generator.valueIxOf(pso));
          }
        }

        final Expression parent = expression.getParent();
        if (operator == null && parent != null) {
          int parentKind = parent.getExpressionKind();
          // Kind 53 parents are cast to PathExpr and replaced whole. The copy has the variable
          // swapped for the context item, so $v/a/@id is evaluated as ./a/@id with three steps.
          if (parentKind == 53) {
            expression = parent;

            final PathExpr pathExpr = (PathExpr) expression.cloneExpression();
            pathExpr.getSteps().remove(0);
            pathExpr.getSteps().add(0, new ContextItemExpr());
            final MainModule mainModule = new MainModule(null, null, pathExpr);
            String selectString = "";
            if (SExecutionPlan.logger.isLoggable()) {
              selectString = mainModule.toString();
            }

            final int steps = pathExpr.getSteps().size();
            final Expression lastStep = pathExpr.getSteps().get(steps-1);

            final XQType checkingType = getCheckingType(expression);

            Tree tree = null;

            final int lastStepKind = lastStep.getExpressionKind();
            // A last step of kind 6 on the attribute axis gets an attribute operator. The where
            // tree is built, and the attribute step is found and detached from its parent step,
            // stopping at the first parent that held it. ./@id, with two steps, gets an
            // AttributeSelectOperator; longer paths get an AttributePathSelectOperator that also
            // listens on the parent step. Both are added to the generator's source listeners
            // directly.
            if ((lastStepKind == 6) &&
              (((AxisStep) lastStep).getAxis() == AxisStep.ATTRIBUTE)) {
              // Attribute node selection
              if (tree == null) {
                tree = createProjectionTreeForWhereClausePart(selectString);
              }
              assert(steps >= 2);

              final Step[] lastSteps = ProjectionFactory.findSteps(pathExpr, lastStep, tree, null);
              assert(lastSteps != null && lastSteps.length > 0);

              Step lastParentStep = null;
              Step parentStep = null;
              Step lastStep_ = null;

methodLoop:
              for (int i = 0; i < lastSteps.length; i++) {
                lastParentStep = lastSteps[i];
                final Step[] parentSteps = ProjectionFactory.findSteps(pathExpr,
                    pathExpr.getSteps().get(steps-2), tree, null);

                assert (parentSteps != null && parentSteps.length > 0);
                for (int j = 0; j < parentSteps.length; j++) {
                  parentStep = parentSteps[j];
                  lastStep_ = parentStep.removeNextStep(lastParentStep);
                  if (lastStep_ != null) {
                    break methodLoop;
                  }
                }
              }
              assert (lastParentStep != null);
              assert (parentStep != null);
              assert (lastStep_ != null);
              final MappedExpressionLocation expressionLocation = MappedExpressionLocation.NoLocation;
              if (steps == 2) {
                final SelectSPhysOpImpl.AttributeSelectOperator selectOperator =
                  new SelectSPhysOpImpl.AttributeSelectOperator(selectString,
                                                generator.planPrepareContext, lastParentStep,
                                                checkingType,
                                                expressionLocation);
                generator.addSourceListener(selectOperator);
                operator = selectOperator;
              }
              else {
                final SelectSPhysOpImpl.AttributePathSelectOperator selectOperator =
                  new SelectSPhysOpImpl.AttributePathSelectOperator(selectString,
                                                    generator.planPrepareContext, lastParentStep,
                                                    checkingType,
                                                    expressionLocation);
                generator.addSourceListener(selectOperator);
                operator = selectOperator;
                parentStep.addListener(selectOperator);
              }
            }
            else if (lastStepKind == 32) {
              // {function} as field
              final FunctionCall functionCall = (FunctionCall) lastStep;
              // A last step of kind 32 is cast to a function call; only zero-argument local-name,
              // name and namespace-uri on a two-step path are handled, anything else is an
              // internal error.
              switch (functionCall.getBuiltInFunction()) {
                case BuiltInFunctions.FN_LOCAL_NAME:
                  assert(steps == 2);
                  assert(functionCall.nrOfArguments() == 0);
                  operator = new SelectSPhysOpImpl.FnLocalNameSelectOperator(selectString);
                  break;
                case BuiltInFunctions.FN_NAME:
                  assert(steps == 2);
                  assert(functionCall.nrOfArguments() == 0);
                  operator = new SelectSPhysOpImpl.FnNameSelectOperator(selectString);
                  break;
                case BuiltInFunctions.FN_NAMESPACE_URI:
                  assert(steps == 2);
                  assert(functionCall.nrOfArguments() == 0);
                  operator = new SelectSPhysOpImpl.FnNamespaceUriSelectOperator(selectString);
                  break;
                default:
                  throw generator.planExceptionFactory.createIntenalError();
              }
            }

            // Other paths are matched in the where tree and watched from the first matched step. A
            // path inside exists or boolean gives an existence test, inside empty an emptiness
            // test, and a not around either call flips the test and widens the replaced node to
            // the not call; a bare path gives a plain PathSelectOperator.
            if (operator == null) {
              if (tree == null) {
                tree = createProjectionTreeForWhereClausePart(selectString);
              }

              final Step[] whereSteps = ProjectionFactory.findSteps(pathExpr, lastStep, tree, null);
              assert(whereSteps != null && whereSteps.length > 0);
              SelectSPhysOpImpl.PathSelectOperator pathSelectOperator = null;
              final Expression pathExpr_ = expression.getParent();
              if (pathExpr_ != null && pathExpr_.getExpressionKind() == Expression.FUNCTION_CALL) {
                final FunctionCall functionCall = (FunctionCall) pathExpr_;
                switch (functionCall.getBuiltInFunction()) {
                  case BuiltInFunctions.FN_BOOLEAN:
                  case BuiltInFunctions.FN_EXISTS:
                    {
                      expression = pathExpr_;
                      final Expression parent_ = expression.getParent();
                      if (isFnNot(parent_)) {
                        // a negated existence test is an emptiness test
                        expression = parent_;
                        if (SExecutionPlan.logger.isLoggable()) {
                          selectString = expression.toString();
                        }
                        final MappedExpressionLocation expressionLocation =
                          new MappedExpressionLocation(functionCall,
                            generator.mainModuleStaticContext.getLocationURI(),
                            MappedExpressionLocation.FUNCTION,
                            functionCall.getName().toString(), 1);

                        final SelectSPhysOpImpl.FnEmptyPathSelectOperator selectOperator =
                          new SelectSPhysOpImpl.FnEmptyPathSelectOperator(selectString, checkingType,
                                                          expressionLocation);
                        operator = selectOperator;
                        pathSelectOperator = selectOperator;
                        break;
                      }
                      if (SExecutionPlan.logger.isLoggable()) {
                        selectString = expression.toString();
                      }
                      final MappedExpressionLocation expressionLocation =
                        new MappedExpressionLocation(functionCall,
                          generator.mainModuleStaticContext.getLocationURI(),
                          MappedExpressionLocation.FUNCTION,
                          functionCall.getName().toString(), 1);

                      final SelectSPhysOpImpl.FnExistsPathSelectOperator selectOperator =
                        new SelectSPhysOpImpl.FnExistsPathSelectOperator(selectString, checkingType,
                                                         expressionLocation);
                      operator = selectOperator;
                      pathSelectOperator = selectOperator;
                      break;
                    }
                  case BuiltInFunctions.FN_EMPTY:
                    {
                      expression = pathExpr_;
                      final Expression parent_ = expression.getParent();
                      if (isFnNot(parent_)) {
                        // a negated emptiness test is an existence test
                        expression = parent_;
                        if (SExecutionPlan.logger.isLoggable()) {
                          selectString = expression.toString();
                        }
                        final MappedExpressionLocation expressionLocation =
                          new MappedExpressionLocation(functionCall,
                            generator.mainModuleStaticContext.getLocationURI(),
                            MappedExpressionLocation.FUNCTION,
                            functionCall.getName().toString(), 1);

                        final SelectSPhysOpImpl.FnExistsPathSelectOperator selectOperator =
                          new SelectSPhysOpImpl.FnExistsPathSelectOperator(selectString, checkingType,
                                                           expressionLocation);
                        operator = selectOperator;
                        pathSelectOperator = selectOperator;
                        break;
                      }
                      if (SExecutionPlan.logger.isLoggable()) {
                        selectString = expression.toString();
                      }
                      final MappedExpressionLocation expressionLocation =
                        new MappedExpressionLocation(functionCall,
                          generator.mainModuleStaticContext.getLocationURI(),
                          MappedExpressionLocation.FUNCTION,
                          functionCall.getName().toString(), 1);

                      final SelectSPhysOpImpl.FnEmptyPathSelectOperator selectOperator =
                        new SelectSPhysOpImpl.FnEmptyPathSelectOperator(selectString, checkingType,
                                                        expressionLocation);
                      operator = selectOperator;
                      pathSelectOperator = selectOperator;
                      break;
                    }
                  default:
                    break;
                }
              }

              if (operator == null) {
                assert(pathSelectOperator == null);
                final MappedExpressionLocation expressionLocation =
                  MappedExpressionLocation.NoLocation;
                final SelectSPhysOpImpl.PathSelectOperator selectOperator =
                  new SelectSPhysOpImpl.PathSelectOperator(selectString, checkingType, expressionLocation);
                operator = selectOperator;
                pathSelectOperator = selectOperator;
              }
              assert(operator == pathSelectOperator && pathSelectOperator != null);

              whereSteps[0].addListener(pathSelectOperator);
            }
            // Each path's tree is merged into selectTree, which create optimizes and hands to the
            // select operator.
            if (selectTree == null) {
              selectTree = tree;
            }
            else {
              selectTree.merge(tree);
            }
          }
          else if (parentKind == 32 &&
            ((FunctionCall) parent).isBuiltInFunction()) {
            // A built-in call applied directly to the variable is replaced whole: exists, boolean
            // and empty with the same not-folding as for paths, plus document-uri, local-name,
            // name, namespace-uri and node-name. Other built-ins fall through to a plain
            // reference.
            final FunctionCall functionCall = (FunctionCall) parent;
            String selectString = "";
            switch (functionCall.getBuiltInFunction()) {
              case BuiltInFunctions.FN_BOOLEAN:
              case BuiltInFunctions.FN_EXISTS:
                {
                  expression = parent;
                  final Expression parent_ = expression.getParent();
                  if (isFnNot(parent_)) {
                    // a negated existence test is an emptiness test
                    expression = parent_;
                    if (SExecutionPlan.logger.isLoggable()) {
                      selectString = expression.toString();
                    }
                    operator = new SelectSPhysOpImpl.FnEmptySelectOperator(selectString);
                    break;
                  }
                  if (SExecutionPlan.logger.isLoggable()) {
                    selectString = expression.toString();
                  }
                  operator = new SelectSPhysOpImpl.FnExistsSelectOperator(selectString);
                  break;
                }
              case BuiltInFunctions.FN_DOCUMENT_URI:
                expression = parent;
                if (SExecutionPlan.logger.isLoggable()) {
                  selectString = expression.toString();
                }
                operator = new SelectSPhysOpImpl.FnDocumentUriSelectOperator(selectString);
                break;
              case BuiltInFunctions.FN_EMPTY:
                {
                  expression = parent;
                  final Expression parent_ = expression.getParent();
                  if (isFnNot(parent_)) {
                    // a negated emptiness test is an existence test
                    expression = parent_;
                    if (SExecutionPlan.logger.isLoggable()) {
                      selectString = expression.toString();
                    }
                    operator = new SelectSPhysOpImpl.FnExistsSelectOperator(selectString);
                    break;
                  }
                  if (SExecutionPlan.logger.isLoggable()) {
                    selectString = expression.toString();
                  }
                  operator = new SelectSPhysOpImpl.FnEmptySelectOperator(selectString);
                  break;
                }
              case BuiltInFunctions.FN_LOCAL_NAME:
                expression = parent;
                if (SExecutionPlan.logger.isLoggable()) {
                  selectString = expression.toString();
                }
                operator = new SelectSPhysOpImpl.FnLocalNameSelectOperator(selectString);
                break;
              case BuiltInFunctions.FN_NAME:
                expression = parent;
                if (SExecutionPlan.logger.isLoggable()) {
                  selectString = expression.toString();
                }
                operator = new SelectSPhysOpImpl.FnNameSelectOperator(selectString);
                break;
              case BuiltInFunctions.FN_NAMESPACE_URI:
                expression = parent;
                if (SExecutionPlan.logger.isLoggable()) {
                  selectString = expression.toString();
                }
                operator = new SelectSPhysOpImpl.FnNamespaceUriSelectOperator(selectString);
                break;
              case BuiltInFunctions.FN_NODE_NAME:
                expression = parent;
                if (SExecutionPlan.logger.isLoggable()) {
                  selectString = expression.toString();
                }
                operator = new SelectSPhysOpImpl.FnNodeNameSelectOperator(selectString);
                break;
              default:
                break;
            } // switch (functionCall.getBuiltInFunction())
          }
        }

        // Anything not matched above, including a variable whose parent is not handled, reads the
        // variable through RefSelectOperator typed as the replaced expression.
        if (operator == null) {
          String selectString = "";
          if (SExecutionPlan.logger.isLoggable()) {
            selectString = expression.toString();
          }
          final XQType xqType = expression.getXQType();
          operator = new SelectSPhysOpImpl.RefSelectOperator(selectString, xqType);
        }
        assert(operator != null);

        // The fresh variable takes the type of the node it replaces. A direct reference is
        // substituted at once; a widened node is stored in substituteMap and replaced when its own
        // visit method finishes. The operator is keyed by the new VarName object, which create
        // compares against the substituted clause.
        final VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(streamingVarName));
        varDecl.setXQType(expression.getXQType());

        final VarName streamingVariableName = varDecl.createVarName();
        streamingVariableName.setXQType(varDecl.getXQType());

        if (expression == varName) {
          setSubstituteExpression(streamingVariableName);
        }
        else {
          substituteMap.put(expression, streamingVariableName);
        }
        operator.setTargetVariableName(streamingVariableName.getName().getLocalPart());
        streamingVariableToOperator.put(streamingVariableName, operator);
      }
    }

    /**
     * Makes a tree for one where part: the whole current tree when there are no current steps,
     * otherwise a subtree copied from them and named by value. Listeners are cleared on every step
     * reachable from the first steps, so only where-clause operators end up on it.
     */
    private Tree createProjectionTreeForWhereClausePart(String value) throws XQueryException {
      Tree tree = null;

      if (generator.currentStep == null || generator.currentStep.length == 0) {
        tree = generator.currentTree.cloneTree(true);
      }
      else {
        tree = Tree.cloneStepsAsSubtree(generator.currentStep, value, true);
        assert(tree.getFirstSteps().length == generator.currentStep.length);
      }
      assert(tree!=null);

      final Step[] steps = tree.getFirstSteps();
      for (int i = 0; i < steps.length; i++) {
        steps[i].visit(tree, null, new Step.VisitFunctor() {
          public void visit(Tree tree, UnsynchronizedStack parents, Step step) throws XQueryException {
            step.clearListeners();
          }
        });
      }
      return tree;
    }

    /**
     * Computes the occurrence a select operator checks: the quantifier AlgebraUtil derives for the
     * expression in the main static context is set on a clone of the expression's type, not on the
     * type object the expression holds.
     */
    private XQType getCheckingType(Expression expression) {
      final int quantifier = AlgebraUtil.getQuantifierVariable(
        expression, expression.getXQType(), generator.mainModuleStaticContext.getStaticContext());
      final XQType checkingType = (XQType) expression.getXQType().clone();
      checkingType.setOccurrence(quantifier);
      return checkingType;
    }
  }
}
