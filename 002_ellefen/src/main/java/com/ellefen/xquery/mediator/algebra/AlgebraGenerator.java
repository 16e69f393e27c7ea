package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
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
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DeleteExpr;
import com.ellefen.xquery.expr.DirCommentConstructor;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DirPIConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementCharContent;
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
import com.ellefen.xquery.expr.InsertExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.RenameExpr;
import com.ellefen.xquery.expr.ReplaceExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.TransformExpr;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.normalize.NormalizeVisitor;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Algebra generator.
 */
public class AlgebraGenerator {

  /** The singleton logger instance. */
  private static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

  /**
   * Not instantiable; all generation goes through the static entry points.
   */
  private AlgebraGenerator() {}

  /**
   * Generates the algebra and adds it to the prepare context.
   * @param context The algebra prepare context.
   * @param expression The expression to generate the algebra for.
   * @throws XQueryException An error has occurred.
   */
  public static void generate(AlgebraPrepareContext context, Expression expression) throws XQueryException {

    // The context must hold no algebras yet, so the main algebra is always the first one
    // registered; variable and function algebras are added after it by the recursive calls.
    assert context != null;
    assert context.getNrOfAlgebras() == 0;
    assert context.getStaticContext() != null;
    assert context.getStaticContext().getMainModule() != null;
    assert expression != null;

    ModuleStaticContext moduleStaticContext = context.getStaticContext().getMainModule();
    String key = ":main:"; // colon cannot occur in normal QNames

    // Type 0 is passed for the main algebra, and the assertions after this call require that it
    // yields an algebra of TYPE_MAIN stored under the main key. The expression doubles as the
    // original expression, which is ignored for the main algebra anyway.
    generate(context, 0, key, false, moduleStaticContext, expression, expression);

    assert context.getAlgebra(key) != null;
    assert context.getAlgebra(key).getType() == Algebra.TYPE_MAIN;
  }

  /**
   * Generates the algebra and adds it to the prepare context.
   * @param context The algebra prepare context.
   * @param type The algebra type.
   * @param key The algebra key.
   * @param recursive Whether the algebra is recursive.
   * @param moduleStaticContext The module static context of 'expression'.
   * @param originalExpression The original expression.
   * @param expression The expression to generate the algebra for.
   * @throws XQueryException An error has occurred.
   */
  public static void generate(AlgebraPrepareContext context, int type, String key, boolean recursive, ModuleStaticContext moduleStaticContext,
                              Expression originalExpression, Expression expression) throws XQueryException {

    assert context != null;
    assert key != null;
    // Each key is generated at most once; the callers below check getAlgebra before recursing, and
    // this assertion enforces the same rule.
    assert context.getAlgebra(key) == null;
    assert expression != null;
    // Builds the operator tree and registers the algebra before anything else happens. Because
    // registration comes first, a recursive function that calls itself already finds its own key
    // in the context and is not generated again.
    generate(expression, moduleStaticContext, context, type, key);

    Algebra algebraGenerated = context.getAlgebra(key);
    algebraGenerated.setRecursive(recursive);
    // Only variable and function algebras keep the declaration they came from; the main algebra
    // has no separate original.
    if (algebraGenerated.getType() != Algebra.TYPE_MAIN) { // not the main algebra
      algebraGenerated.setOriginalExpression(originalExpression);
    }
    XOperator rootXOperatorOfAlgebra = algebraGenerated.getRoot();
    assert rootXOperatorOfAlgebra != null;

    // Update and check algebras
    AlgebraUpdateStatistics.update(algebraGenerated);
    // Statistics are updated before quantifiers are calculated, and the algebra is then validated
    // at level 4 while assertions are enabled.
    AlgebraCalculateQuantifiers.calculateQuantifiers(algebraGenerated, false, true);
    assert AlgebraValidation.isValid(key, context, 4);

    if (logger.isLoggable()) {
      AlgebraSerializer.log(algebraGenerated, new StringBuffer().append("Initial Algebra of '").append(key).append("'").toString());
    }

    // treat prolog variables
    XDeclare prologDeclares = XDeclare.findXDeclare(rootXOperatorOfAlgebra);
    // A root without any XDeclare has no variables to resolve, so this whole step is skipped.
    if (prologDeclares != null) {
      StaticContext rootStaticContext = context.getStaticContext();
      assert rootStaticContext != null;

      // handle all prolog variables declared for the algebra
      Set<String> varNamesUsedInTheAlgebra = prologDeclares.getAllDeclaredVariables();
      // Each declared name that has no algebra yet and belongs to a non-external prolog variable
      // gets its own type-2 algebra, keyed by the variable name. It is built in the module that
      // declares the variable, not the current one. External variables and function parameters
      // declared in the same XDeclare are skipped. The nested call handles that body's own
      // variables and functions in turn, so dependencies are generated depth-first.
      for (String string : varNamesUsedInTheAlgebra) {
        if (context.getAlgebra(string) == null) {
          VarDecl varDecl = prologDeclares.getVariable(string).getVarDecl();
          if (varDecl.isProlog() && !varDecl.isExternal()) {
            Expression varDeclExpression = varDecl.getExpression();
            assert varDeclExpression != null;
            if (logger.isLoggable()) {
              logger.log(new StringBuffer().append("Preparing body of prolog variable ").append(varDecl.getName())
                          .append(" (original name: ")
                          .append(varDecl.getOriginalName())
                          .append(")")
                          .toString());
            }
            ModuleStaticContext varDeclModuleStaticContext = rootStaticContext.getModuleOfVariable(varDecl.getName());
            assert varDeclModuleStaticContext != null;
            generate(context, 2, string, false, varDeclModuleStaticContext, varDecl, varDeclExpression);
          }
        }
      }
    }

    // treat contained functions
    List xFunctionList = algebraGenerated.getAllXFunction();
    // Every XFunction left in the tree must be a user function that resolves to exactly one
    // declaration by name and arity.
    if (!xFunctionList.isEmpty()) {
      for (Iterator it = xFunctionList.iterator(); it.hasNext();) {
        XFunction xFunction = (XFunction)it.next();
        assert !xFunction.isExternal() && !xFunction.isNative();
        FunctionDecl[] matchingFcts = context.getStaticContext().getFunction(xFunction.getNameAsQName(), xFunction.nrOfArguments());
        assert matchingFcts != null && matchingFcts.length == 1;
        FunctionDecl functionDecl = matchingFcts[0];
        // Pass-through functions get no algebra of their own. Others get a type-1 algebra keyed by
        // function name and built in their declaring module, with the recursive flag taken from
        // the XFunction. Example: if f calls g and g calls f, generating f registers f first, then
        // generates g, whose call to f finds f already registered and stops.
        if (context.getAlgebra(xFunction.getName()) == null) {
          if (!functionDecl.isPassThrough()) {
            if (logger.isLoggable()) {
              logger.log(new StringBuffer().append("Preparing body of function ").append(xFunction.getName()).toString());
            }
            ModuleStaticContext xFunctionModuleStaticContext = context.getStaticContext().getModuleOfFunction(xFunction.getNameAsQName(), xFunction.nrOfArguments());
            assert xFunctionModuleStaticContext != null;
            generate(context, 1, xFunction.getName(), xFunction.isRecursive(), xFunctionModuleStaticContext, functionDecl, functionDecl);
          }
        }
      }
    }
  }

  /**
   * Generates the algebra for a pass-through expression and adds it to the prepare context.
   * @param expression An expression denoting a pass through.
   * @param context The algebra prepare context.
   * @param sourceId The source of pass through.
   * @exception XQueryException An error has occurred.
   */
  public static void generateForPassThrough(Expression expression, AlgebraPrepareContext context, SourceId sourceId) throws XQueryException {

    assert expression != null;
    assert context != null;
    assert sourceId != null;

    // build a little FLWOR query (with the pass-through expression bound to its variable) and process it as a normal FLWOR query
    boolean updating = context.getStaticContext().isUpdating();
    // The result is either the bare source or, when external prolog variables exist, a declare
    // joined with the source under a return.
    XOperator operator;
    // One name serves as the bound variable, the source's target and the returned variable, so the
    // return at the end yields the pass-through result.
    final String V1 = "PT";

    // The third argument differs between updating and non-updating static contexts.
    VarName var1 = ExprUtil.createVarDeclVarName(expression, V1, updating ? 2302 : 2301);
    DefaultExpressionList varDecls = new DefaultExpressionList(1);
    varDecls.add(var1.getVariableDeclaration());
    // A FLWOR with a single binding that returns its own variable, so it yields exactly what the
    // pass-through expression yields.
    FLWORExpr flworExpr = new FLWORExpr(varDecls, var1);

    // Only this small FLWOR is typed here, with the flags telling the visitor not to retype nodes
    // and to stop at nodes that already carry a type.
    TypeVisitor visitor = context.getTypeVisitor();
    visitor.setNoRetypeFlag(true);
    visitor.setStopIfTypedFlag(true);
    visitor.typeExpression(flworExpr);
    // No-retype and stop-if-typed are switched on only for typing this small FLWOR. They are reset
    // because the type visitor is shared through the context.
    visitor.setNoRetypeFlag(false);
    visitor.setStopIfTypedFlag(false);

    // The whole FLWOR becomes one source operator bound to the given source id; its SQL update
    // flag follows the static context's updating flag.
    XSource xSource = new XSource(flworExpr, V1, sourceId);
    xSource.setStaticContext(context.getStaticContext(), context.getStaticContext().getMainModule());
    xSource.setTypeSafe();
    xSource.setSqlUpdate(updating);
    xSource.calculateVariables();
    operator = xSource;

    // The XDeclare is created lazily, so it stays null when no prolog variable is external.
    // Non-external prolog variables are not declared here.
    XDeclare xDeclare = null;
    for (Iterator it = context.getStaticContext().getPrologVariables(); it.hasNext();) {
      VarDecl varDecl = (VarDecl)it.next();
      if (varDecl.isExternal()) {
        if (xDeclare == null) {
          xDeclare = new XDeclare();
        }
        xDeclare.addVariable(new XDeclare.Var(varDecl));
      }
    }
    // A dependent join with the declare on the left lets the source refer to the external
    // variables; the return on top re-exposes the PT variable as the algebra's result.
    if (xDeclare != null) {
      xDeclare.calculateVariables();
      operator = new XDJoin(xDeclare, operator);
      operator.calculateVariables();
      operator = new XReturn(V1, operator);
      operator.calculateVariables();
    }

    // Registered as the main algebra with no module or location URI. Unlike the other entry
    // points, statistics are not updated and no validation runs here.
    Algebra algebra = new Algebra(0, ":main:", null, null, operator, context);
    AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, false, false);
    (context).addAlgebra(algebra);

    // The context must be a PrepareContextImpl for updating queries, otherwise the casts below
    // throw ClassCastException.
    if (updating) {
      // set the sqlUpdate flag
      ((PrepareContextImpl)context).setSqlUpdate(true);

      // set up a batch context for the update
      UpdateBatchContext updateBatchCtx = new UpdateBatchContext();
      ((PrepareContextImpl)context).setUpdateBatchContext(updateBatchCtx);
    }
  }

  /**
   * Generates the algebra and adds it to the prepare context.
   * @param expression The expression to generate the algebra for.
   * @param moduleStaticContext The module static context.
   * @param prepareContext The algebra prepare context.
   * @param type The algebra type.
   * @param key The algebra key.
   * @throws XQueryException An error.
   */
  public static void generate(Expression expression, ModuleStaticContext moduleStaticContext, AlgebraPrepareContext prepareContext,
                              int type, String key) throws XQueryException {

    assert expression != null;
    assert moduleStaticContext != null;
    assert prepareContext != null;
    assert moduleStaticContext != null;
    assert key != null;

    expression = expression.cloneExpression(true); // work on a clone since the generator embeds the expression in an algebra operator
    // A fresh visitor per call, so its operator and target-variable state never leaks between
    // algebras; only the name generator is shared through the context.
    AlgebraGeneratorVisitor visitor = new AlgebraGeneratorVisitor(prepareContext, moduleStaticContext);
    // After the visit, the visitor's currentXOperator holds the root of the whole operator tree.
    expression.accept(visitor);
    // Must run after the visit, because it inspects and may rewrite the finished root.
    visitor.processPrologVariables();

    assert visitor.currentXOperator != null;
    Algebra algebra = new Algebra(type,
                                  key,
                                  moduleStaticContext.getModuleURI(),
                                  moduleStaticContext.getLocationURI(),
                                  visitor.currentXOperator,
                                  prepareContext);
    algebra.setMediatorEvaluatePragma(visitor.hasMediatorEvaluatePragma);

    prepareContext.addAlgebra(algebra);
  }

  /**
   * Algebra generator visitor: builds the operator tree of a normalized expression.
   */
  private static class AlgebraGeneratorVisitor extends ExprAllVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    private ModuleStaticContext moduleStaticContext;
    /**
     * Operator built by the most recent visit call. Each visit replaces it, and methods that
     * combine several children save it to a local before visiting the next child.
     */
    private XOperator currentXOperator;
    /** The name (without $ prefix) of the variable returned by this subtree. */
    private String currentTargetVariable;
    /**
     * Taken from the prepare context, so every visitor for that context draws names from the same
     * generator.
     */
    private VarNameGenerator generator;
    private boolean hasMediatorEvaluatePragma;

    private AlgebraGeneratorVisitor(AlgebraPrepareContext algebraPrepareContext, ModuleStaticContext moduleStaticContext) {
      this.algebraPrepareContext = algebraPrepareContext;
      this.moduleStaticContext = moduleStaticContext;
      this.generator = algebraPrepareContext.getAlgebraVarNameGenerator();
      this.hasMediatorEvaluatePragma = false;
    }

    // =======================
    // === Custom methods ====
    // =======================

    private void processPrologVariables() throws XQueryException {
      // handle prolog variables
      XDeclare xDeclare = XDeclare.findXDeclare(currentXOperator);
      // Records whether the tree already had an XDeclare, because that decides whether the prolog
      // variables are merged in place or a new declare is attached. found becomes true only when
      // the static context has at least one prolog variable.
      boolean foundXDeclareBefore = xDeclare != null;
      boolean found = false;
      XOperator oldCurrentXOperator = currentXOperator;
      // Every prolog variable of the whole static context is added, not just those of this module,
      // either to the existing declare or to a newly created one.
      for (Iterator it = moduleStaticContext.getStaticContext().getPrologVariables(); it.hasNext();) {
        if (xDeclare == null) {
          xDeclare = new XDeclare();
        }
        VarDecl varDecl = (VarDecl)it.next();
        assert varDecl.isProlog();
        xDeclare.addVariable(new XDeclare.Var(varDecl));
        found = true;
      }
      // If the tree had a declare but no prolog variables exist, only its variable sets are
      // recalculated and the tree is left as it is.
      if (xDeclare != null) {
        xDeclare.calculateVariables();

        if (found && foundXDeclareBefore) {
          // the existing XDeclare sits as left child of the join below the top XReturn
          XReturn xRe2 = (XReturn)currentXOperator;
          XJoinOperator xJoin2 = (XJoinOperator)xRe2.getChild();
          assert(xJoin2.getLeftChild() == xDeclare);
          assert(xJoin2.getExpression() == null);
          // a plain join whose right side uses variables declared on the left becomes a dependent join
          if (xJoin2.getOperatorKind() == XOperator.XJOIN && !SetUtility.intersectIsEmpty(xJoin2.getAllLeftDeclaredVariables(), xJoin2.getAllRightExternalVariables())) {
            // Example: once the left declare gains $x and the right side refers to $x, the
            // intersection is non-empty, so the plain join is replaced by a dependent join and
            // re-hung under the same return.
            xJoin2 = new XDJoin(xJoin2.getLeftChild(), xJoin2.getRightChild());
            xRe2.setChild(xJoin2);
          }
          // The join is recalculated before the return, so the return's variable sets reflect the
          // added declarations.
          xJoin2.calculateVariables();
          currentXOperator.calculateVariables();
        } else if (found) { // no XDeclare before, attach under the current XReturn
          attachXDeclare(xDeclare, oldCurrentXOperator);
        }
      }
    }

    // ========================
    // === Visitor methods ====
    // ========================

    public void visit(AdditiveExpr expr) throws XQueryException {
      // Arithmetic, logical, comparison, cast and similar expressions are kept whole inside a
      // single XEvaluate with a fresh target variable; their operands are not visited.
      createXEvaluate(expr);
    }

    public void visit(AndExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public final void visit(AnyItemType type) throws XQueryException {
      // Type and node-test nodes must not be reached by this visitor; with assertions disabled
      // these methods do nothing and leave currentXOperator unchanged.
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(AnyKindTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(AtomicType type) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(AttrCharContent content) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(Attribute attribute) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(AttributeTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(AttributeValue value) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(AxisStep step) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(CastableExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public final void visit(CastExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(CommentTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(ComparisonExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    /**
     * Every node constructor becomes one XTag that holds the whole constructor; its contents are
     * not visited.
     */
    public void visit(CompAttrConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(CompCommentConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(CompDocConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(CompElemConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(CompNCName name) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(CompPIConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(CompTextConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public final void visit(DeleteExpr expr) throws XQueryException {
      // Update expressions are kept whole inside an XUpdate.
      createXUpdate(expr);
    }

    public final void visit(DirCommentConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public final void visit(DirElemConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public final void visit(DirPIConstructor constructor) throws XQueryException {
      createXTag(constructor);
    }

    public void visit(DocumentTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(ElementCharContent content) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(ElementTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    /**
     * A non-empty sequence made only of literals is evaluated as one unit. Any other sequence,
     * including the empty one, becomes an XSequence with one child per item, and the empty
     * sequence gives an XSequence with no children.
     */
    public void visit(Expr expr) throws XQueryException {
      if (!expr.isEmpty() && ExprUtil.isLiteralOrSequenceOfLiterals(expr)) {
        createXEvaluate(expr);
      } else {
        String newTargetVariable = generator.newVarName();
        XSequence xSequence = new XSequence(newTargetVariable);
        ExpressionList sequence = expr.getSequence();
        int size = sequence.size();
        for (int i = 0; i < size; ++i) {
          sequence.get(i).accept(this); // accept method will set currentXOperator and currentTargetVariable
          xSequence.addChild(currentXOperator);
          // Cleared so the next item starts without an operator. Otherwise a FLWOR item could keep
          // the previous item's operator as its outer context.
          currentXOperator = null;
        }
        currentXOperator = xSequence;
        currentXOperator.calculateVariables();
        currentTargetVariable = newTargetVariable;
      }
    }

    /**
     * An if or typeswitch whose branches are literals is evaluated whole. Otherwise each branch is
     * built separately, while the condition stays an expression inside the XIf.
     */
    public void visit(IfExpr expr) throws XQueryException {
      if (!ExprUtil.isIfExprWithLiterals(expr) && !ExprUtil.isTypeSwitchWithLiterals(expr)) {
        expr.getThenExpression().accept(this);
        XOperator thenXOperator = currentXOperator;
        // Cleared between branches so the else branch is not built on top of the then branch's
        // operator.
        currentXOperator = null;
        expr.getElseExpression().accept(this);
        XOperator elseXOperator = currentXOperator;
        String newTargetVariable = this.generator.newVarName();
        currentXOperator = new XIf(expr.getIfExpression(), newTargetVariable, thenXOperator, elseXOperator);
        currentXOperator.calculateVariables();
        currentTargetVariable = newTargetVariable;
      } else {
        createXEvaluate(expr);
      }
    }

    public final void visit(InsertExpr expr) throws XQueryException {
      createXUpdate(expr);
    }

    public void visit(FilterExpr expr) throws XQueryException {
      // Only filters over atomic values are expected here; they are evaluated whole.
      assert ExprUtil.isFilterAtomicType(expr);
      createXEvaluate(expr);
    }

    public void visit(FLWORExpr expr) throws XQueryException {
      if (expr.hasMediatorEvaluatePragma()) {
        // Throws ME0044 if the FLWOR contains an input function or fn:doc-available.
        expr.accept(ValidInMemoryExpression.getInstance());
        assert expr.getReturnExpression() instanceof VarName;
        String varName = ((VarName)expr.getReturnExpression()).getName().getLocalPart();
        currentXOperator = new XEvaluate(expr, varName);
        currentXOperator.calculateVariables();
        currentTargetVariable = varName;
        hasMediatorEvaluatePragma = true;
        return;
      }
      // keep the current operator only if it is a declare, or a left-deep chain of joins with declares on the right ending in a declare
      boolean resetCurrentXOperator = true;

      // Example: Join(Join(Declare, Declare), Declare) keeps the current operator, because every
      // right child is a declare and the left spine ends in a declare. Join(Declare, Rename)
      // resets it, and so does any operator other than a declare or join.
      if (currentXOperator != null) {
        int operatorKind = currentXOperator.getOperatorKind();
        if (operatorKind == 17) { // declare
          resetCurrentXOperator = false; // keep outer XDeclare
        } else if (operatorKind == 5) { // join
          resetCurrentXOperator = false;
          XJoin xJoin = (XJoin)currentXOperator;
          // Walks down the left spine; each join's right child must be a declare, and the walk
          // ends at a left child that is a declare.
          do { // go deep to the left
            if (xJoin.getRightChild().getOperatorKind() != XOperator.XDECLARE) {
              resetCurrentXOperator = true;
              break;
            }

            XOperator leftChild = xJoin.getLeftChild();
            int kind = leftChild.getOperatorKind();
            if (kind == 17) {
              break;
            } else if (kind != 5) {
              resetCurrentXOperator = true;
              break;
            }
            xJoin = (XJoin)leftChild;
          } while (true);
        }
      }

      if (resetCurrentXOperator) {
        currentXOperator = null;
      }

      // Each binding clause is visited in order and joined onto the bindings before it, so after
      // this call the current operator is the chain of all bindings.
      expr.getVariables().accept(this);

      // Operators stack in clause order: selects above the bindings, the sort above the selects,
      // and the return on top.
      if (expr.hasWhereClause()) {
        createXSelect(expr.getWhereClause());
      }
      if (expr.hasOrderByClause()) {
        createXSort(expr.getOrderByClause());
      }

      // Normalization must have reduced the return clause to a variable reference, whose local
      // name becomes the algebra's target.
      assert expr.getReturnExpression() instanceof VarName;
      createXReturn(((VarName)(expr.getReturnExpression())).getName().getLocalPart());
    }

    public void visit(FunctionCall expr) throws XQueryException {
      // Built-ins and SQL adaptor extensions: fn:collection, fn:doc and the HTTP function read
      // from a source, extensions and SQL updates become XFunctions, and all other built-ins are
      // evaluated whole. Using any extension marks the prepare context.
      if (expr.isBuiltInFunction() || expr.isSQLAdaptorExtension()) {
        if (expr.isSQLAdaptorExtension()) {
          algebraPrepareContext.setSQLExtensionFunctions(true);
        }
        if (ExprUtil.isFnCollection(expr) || ExprUtil.isFnDoc(expr)) {
          createXSource(expr, expr);
        } else if (ExprUtil.isElleFenHttp(expr)) {
          createXSource(expr, expr);
        } else if (expr.isSQLAdaptorExtension()) {
          createXFunction(expr); // XFunction will later be evaluated
        } else if (expr.isSQLUpdate()) {
          createXFunction(expr); // XFunction will later be evaluated
        } else {
          createXEvaluate(expr);
        }
      } else {
        // User functions become XFunctions unless they are EJF node-type calls, which are treated
        // as sources.
        if (ExprUtil.isEJFNodeType(expr)) {
          createXSource(expr, expr);
        } else {
          createXFunction(expr);
        }
      }
    }

    public void visit(FunctionDecl decl) throws XQueryException {
      // function parameters
      decl.getBody().accept(this);
      // Parameters join the body as a declare. If the body already has a declare, the parameters
      // are added to it in place; otherwise a new declare is attached under the body's top-level
      // XReturn, which must exist.
      if (decl.hasParameters()) {
        XDeclare xDeclare = XDeclare.findXDeclare(currentXOperator);
        boolean foundXDeclareBefore = xDeclare != null;
        XOperator oldCurrentXOperator = currentXOperator;
        for (ExpressionIterator it = decl.getParameters().iterator(); it.hasNext();) {
          Param param = (Param)it.next();
          // The parameter's declared type is first copied onto its static-context declaration, and
          // a clone of that declaration goes into the XDeclare.
          VarDecl varDeclInStaticContext = moduleStaticContext.getVariable(param.getName().getName());
          assert varDeclInStaticContext != null && varDeclInStaticContext.isParam();
          varDeclInStaticContext.setXQType(param.getName().getXQType());
          if (xDeclare == null) {
            xDeclare = new XDeclare();
          }
          xDeclare.addVariable(new XDeclare.Var((VarDecl)varDeclInStaticContext.cloneExpression()));
        }
        if (xDeclare != null) {
          xDeclare.calculateVariables();
          // When the parameters were added to the body's existing declare, only that declare's
          // variables are recalculated; the operators above it are not rebuilt.
          if (!foundXDeclareBefore) {
            attachXDeclare(xDeclare, oldCurrentXOperator);
          }
        }
      }
    }

    public final void visit(InstanceofExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(IntersectExceptExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(Literal literal) throws XQueryException {
      createXEvaluate(literal);
    }

    public void visit(MultiplicativeExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(NameTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(OrderByClause clause) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(OrderSpec spec) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(OrExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(PathExpr expr) throws XQueryException {
      // A namespace-preserving wrapper is a constructor, so it becomes an XTag like the other
      // constructors.
      if (NormalizeVisitor.isNamespacePreserveWrapper(expr)) {
        createXTag(expr);
      } else {
        Expression firstStep = expr.getSteps().get(0);
        switch (firstStep.getExpressionKind()) {
          case Expression.FUNCTION_CALL: // function call
            FunctionCall function = (FunctionCall)firstStep;
            int builtInFunction = function.getBuiltInFunction();
            // For these two built-in function codes, for EJF node types and for the HTTP function,
            // the whole path is the source expression. The source id comes from the leading
            // function call. Any other function reaching this point trips the assertion.
            if (builtInFunction == 50090 || builtInFunction == 50106) {
              createXSource(expr, function);
            } else {
              if (ExprUtil.isEJFNodeType(function)) {
                createXSource(expr, function);
              } else if (ExprUtil.isElleFenHttp(function)) {
                createXSource(expr, function);
              } else {
                assert false;
              }
            }
            break;
          case Expression.VAR_NAME: // variable reference
            VarName varName = (VarName)firstStep;
            // A path starting at an external node variable reads from a source; a path starting at
            // any other variable is evaluated whole.
            if (ExprUtil.isExtVarNodeType(varName)) {
              createXSource(expr); // only possible for external nodes
            } else {
              createXEvaluate(expr);
            }
            break;
          default:
            assert false;
        }
      }
    }

    public void visit(PITest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(QuantifiedExpr expr) throws XQueryException {
      assert(expr.getType() == QuantifiedExpr.EVERY || expr.getType() == QuantifiedExpr.SOME);
      assert expr.getSatisfiesExpression() instanceof VarName;
      // The satisfies clause stays a variable reference inside the quantifier and is not turned
      // into operators.
      String newTargetVariable = generator.newVarName();
      XQuantify xQuantify;
      if (expr.getType() == QuantifiedExpr.EVERY) { // every
        xQuantify = new XEvery(newTargetVariable, expr.getSatisfiesExpression());
      } else {
        xQuantify = new XSome(newTargetVariable, expr.getSatisfiesExpression());
      }
      ExpressionList variables = expr.getVariables();
      int size = variables.size();
      // Each binding goes through visit(VarDecl) in its quantified form, which builds an XRename
      // without joining it to earlier bindings, so every binding becomes its own child of the
      // quantifier.
      for (int i = 0; i < size; ++i) {
        variables.get(i).accept(this);
        assert currentXOperator instanceof XRename;
        ((XRename)currentXOperator).setChildOfXQuantify();
        xQuantify.addChild(currentXOperator);
      }
      currentXOperator = xQuantify;
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    public final void visit(RenameExpr expr) throws XQueryException {
      createXUpdate(expr);
    }

    public void visit(RangeExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public final void visit(ReplaceExpr expr) throws XQueryException {
      createXUpdate(expr);
    }

    public final void visit(SequenceType type) throws XQueryException {
      // nothing to generate for sequence types
    }

    public final void visit(SingleType type) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public void visit(TextTest test) throws XQueryException {
      assert false : "NOT EXPECTED HERE";
    }

    public final void visit(TransformExpr expr) throws XQueryException {
      // XVariables { XModify } returns
      expr.getVariables().accept(this);
      // The three parts are visited in order, and each part's operator is captured before the next
      // visit overwrites currentXOperator.
      XOperator xVariables = currentXOperator;

      expr.getModifyExpression().accept(this);
      XOperator xModify = currentXOperator;

      expr.getReturnExpression().accept(this);
      XOperator xReturn = currentXOperator;

      String newTargetVariable = generator.newVarName();
      currentXOperator = new XTransform(newTargetVariable, xVariables, xModify, xReturn);
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    public final void visit(TreatExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(UnaryExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(UnionExpr expr) throws XQueryException {
      createXEvaluate(expr);
    }

    public void visit(VarDecl decl) throws XQueryException {
      // The earlier bindings are saved and cleared so the binding expression is built on its own.
      // Afterwards currentTargetVariable names the variable that expression produces.
      XOperator oldCurrentXOperator = currentXOperator;
      currentXOperator = null;
      // Visits the declaration's children, including its binding expression.
      super.visit(decl);

      // for and window bindings become XRename, let becomes XLet and a copy binding becomes an
      // XLet that copies nodes. Each is then joined after the saved earlier bindings.
      switch (decl.getType()) {
        case VarDecl.FOR: // for
          if (decl.hasPositionalVar()) {
            currentXOperator = new XRename(currentTargetVariable, decl.getName().getLocalPart(), decl.getPositionalVar().getName().getLocalPart(), currentXOperator);
          } else {
            currentXOperator = new XRename(currentTargetVariable, decl.getName().getLocalPart(), currentXOperator);
          }
          if (decl.hasTypeDeclaration()) {
            ((XRename)currentXOperator).setTypeDeclaration(decl.getTypeDeclaration());
          }
          currentXOperator.calculateVariables();
          // Example: for $a in X, $b in $a/c — the second XRename refers to $a, which the first
          // binding declares, so attachToOperator builds a dependent join; with no earlier binding
          // the XRename stands alone.
          attachToOperator(oldCurrentXOperator);
          break;

        case VarDecl.LET: // let
          currentXOperator = new XLet(currentTargetVariable, decl.getName().getLocalPart(), currentXOperator);
          if (decl.hasTypeDeclaration()) {
            ((XLet)currentXOperator).setTypeDeclaration(decl.getTypeDeclaration());
          }
          currentXOperator.calculateVariables();
          attachToOperator(oldCurrentXOperator);
          break;

        case VarDecl.TRANSFORM: // let with copy
          currentXOperator = new XLet(currentTargetVariable, decl.getName().getLocalPart(), currentXOperator);
          ((XLet)currentXOperator).setCopy(true); // mark that this Let needs node-copies.
          assert !decl.hasTypeDeclaration();
          currentXOperator.calculateVariables();
          attachToOperator(oldCurrentXOperator);
          break;

        // Quantified bindings are not joined here; visit(QuantifiedExpr) collects each one as a
        // separate child.
        case VarDecl.QUANTIFIED:
          currentXOperator = new XRename(currentTargetVariable, decl.getName().getLocalPart(), currentXOperator);
          if (decl.hasTypeDeclaration()) {
            ((XRename)currentXOperator).setTypeDeclaration(decl.getTypeDeclaration());
          }
          currentXOperator.calculateVariables();
          break;

        // A positional variable is bound through its for clause's XRename, so it produces no
        // operator of its own.
        case VarDecl.POSITIONAL:
          // nothing to do
          break;

        default:
          assert false;
      }
    }

    public void visit(VarName name) throws XQueryException {
      // An external node variable reads from its source; any other reference ungroups the bound
      // variable into a fresh target name.
      if (ExprUtil.isExtVarNodeType(name)) {
        createXSource(name); // only possible for external nodes
      } else {
        createXUngroup(name.getName().getLocalPart());
      }
    }

    public void visit(WindowClause clause) throws XQueryException {
      // The window's input must already be reduced to a variable reference.
      assert clause.getExpression().getExpressionKind() == Expression.VAR_NAME;

      // Like a for or let binding, the window is built on its own and then joined after the saved
      // earlier bindings.
      XOperator oldCurrentXOperator = currentXOperator;
      currentXOperator = null;
      clause.getExpression().accept(this);
      // The input operator is captured here, before the condition visits overwrite
      // currentXOperator.
      XWindow xWindow = new XWindow(clause.getWindowType(), currentTargetVariable, clause.getName().getLocalPart(), currentXOperator);
      if (clause.hasTypeDeclaration()) {
        xWindow.setTypeDeclaration(clause.getTypeDeclaration());
      }

      // Each condition is built as its own operator subtree and handed to the window; the optional
      // position and item variables are stored by local name only.
      clause.getStartCondition().accept(this);
      xWindow.setStartConditionChild(currentXOperator);

      if (clause.hasEndCondition()) {
        clause.getEndCondition().accept(this);
        xWindow.setEndConditionChild(currentXOperator);
      }
      if (clause.hasStartItem()) {
        xWindow.setStartItem(clause.getStartItem().getName().getLocalPart());
      }
      if (clause.hasStartItemPosition()) {
        xWindow.setStartItemPosition(clause.getStartItemPosition().getName().getLocalPart());
      }
      if (clause.hasStartNextItem()) {
        xWindow.setStartNextItem(clause.getStartNextItem().getName().getLocalPart());
      }
      if (clause.hasStartPreviousItem()) {
        xWindow.setStartPreviousItem(clause.getStartPreviousItem().getName().getLocalPart());
      }
      if (clause.hasEndItem()) {
        xWindow.setEndItem(clause.getEndItem().getName().getLocalPart());
      }
      if (clause.hasEndItemPosition()) {
        xWindow.setEndItemPosition(clause.getEndItemPosition().getName().getLocalPart());
      }
      if (clause.hasEndNextItem()) {
        xWindow.setEndNextItem(clause.getEndNextItem().getName().getLocalPart());
      }
      if (clause.hasEndPreviousItem()) {
        xWindow.setEndPreviousItem(clause.getEndPreviousItem().getName().getLocalPart());
      }
      if (clause.isOnlyEnd()) {
        xWindow.setOnlyEnd(true);
      }

      // The window becomes the current operator, so the join below puts the earlier bindings on
      // the left and the window on the right.
      currentXOperator = xWindow;
      currentXOperator.calculateVariables();
      attachToOperator(oldCurrentXOperator);
    }

    // =======================
    // == Create XOperators ==
    // =======================

    private void createXEvaluate(Expression expression) throws XQueryException {
      // Every leaf operator follows the same steps: a fresh target name, the operator, its
      // variable sets, and then the target is published for the caller.
      String newTargetVariable = generator.newVarName();
      currentXOperator = new XEvaluate(expression, newTargetVariable);
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXFunction(FunctionCall expr) throws XQueryException {
      String newTargetVariable = generator.newVarName();
      // A SQL update call gets a source id built from the URI derived from the call. A
      // pass-through call carries its pass-through info. Other calls carry neither.
      if (expr.isSQLUpdate()) {
        String uri = SourceId.getSourceFromSqlUpdate(expr, algebraPrepareContext);
        SourceId sourceId = new SourceId(uri, 1);
        currentXOperator = new XFunction(expr, newTargetVariable, sourceId);
      } else if (ExprUtil.isPassThrough(expr)) {
        PassThroughInfo passThroughInfo = ExprUtil.getPassThroughInfo(expr, algebraPrepareContext);
        currentXOperator = new XFunction(expr, newTargetVariable, passThroughInfo);
      } else {
        currentXOperator = new XFunction(expr, newTargetVariable);
      }
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXReturn(String targetVariable) throws XQueryException {
      // Unlike the other builders, the target is the given variable rather than a fresh name, and
      // the current operator becomes the return's child.
      currentXOperator = new XReturn(targetVariable, currentXOperator);
      currentXOperator.calculateVariables();
      currentTargetVariable = targetVariable;
    }

    private void createXSelect(Expression whereClause) throws XQueryException {
      // Example: where $a > 1 and $b < 2 gives two stacked selects, the left operand's select
      // below the right's. Nested ands split recursively into one select per conjunct.
      if (whereClause.getExpressionKind() == Expression.AND_EXPR) { // 'and': one select per operand
        createXSelect(((AndExpr)whereClause).getLeftHandSide());
        createXSelect(((AndExpr)whereClause).getRightHandSide());
      } else {
        XSelect xSelect = new XSelect(whereClause, currentXOperator);
        // Marks the select when the where condition is a positional filter.
        xSelect.set01Filter(TypeVisitor.isPositionalFilterInWhere(whereClause));
        currentXOperator = xSelect;
        currentXOperator.calculateVariables();
      }
    }

    private void createXSort(OrderByClause clause) throws XQueryException {
      // The sort sits directly above the current operator.
      currentXOperator = new XSort(clause, currentXOperator);
      currentXOperator.calculateVariables();
    }

    private void createXSource(Expression paramParExpr, FunctionCall paramParFunction) throws XQueryException {
      assert paramParExpr != null;
      assert paramParFunction != null;
      assert ExprUtil.isFnCollection(paramParFunction) || ExprUtil.isFnDoc(paramParFunction) || ExprUtil.isEJFNodeType(paramParFunction) || ExprUtil.isElleFenHttp(paramParFunction);

      // Every variable referenced inside the function call gets a new external declaration. It is
      // attached to the variable node and declared on the source, so the source can receive its
      // value from outside.
      String newTargetVariable = generator.newVarName();
      SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, paramParFunction);
      XSource xSource = new XSource(paramParExpr, newTargetVariable, sourceId);
      // The returned variable nodes are modified in place, which alters the cloned expression tree
      // and not the caller's original.
      Set variableNames = ExprGetAllVariableNames.getVarNameExpressions(paramParFunction);
      for (Iterator it = variableNames.iterator(); it.hasNext();) {
        VarName varName = (VarName)it.next();
        // Whether the source is SQL decides the sequence type written into the new declaration.
        VarDecl iterVarDecl = getVarDecl(varName, sourceId.isSql());
        varName.setVariableDeclaration(iterVarDecl);
        xSource.declareExternalVariable(iterVarDecl);
      }
      currentXOperator = xSource;
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXSource(VarName paramParName) throws XQueryException {
      assert paramParName != null;
      assert paramParName.getVariableDeclaration() != null;
      assert paramParName.getVariableDeclaration().isExternal();
      assert paramParName.getVariableDeclaration().getXQTypeOrNone().isNode(); // must be node

      // The variable's existing external declaration is replaced by a fresh one built from its
      // name and static type.
      String newTargetVariable = generator.newVarName();
      SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, paramParName);
      XSource xSource = new XSource(paramParName, newTargetVariable, sourceId);
      VarDecl iterVarDecl = getVarDecl(paramParName, sourceId.isSql());
      paramParName.setVariableDeclaration(iterVarDecl);
      xSource.declareExternalVariable(iterVarDecl);
      currentXOperator = xSource;
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXSource(PathExpr paramParExpr) throws XQueryException {
      assert paramParExpr != null;
      assert paramParExpr.getSteps().get(0).getExpressionKind() == Expression.VAR_NAME;
      VarName paramParName = (VarName)paramParExpr.getSteps().get(0);
      assert paramParName.getVariableDeclaration() != null;
      assert paramParName.getVariableDeclaration().isExternal();
      assert paramParName.getVariableDeclaration().getXQTypeOrNone().isNode(); // must be node

      // Same as the single-variable form, but the whole path becomes the source expression while
      // the declaration is replaced on its leading variable.
      String newTargetVariable = generator.newVarName();
      SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, paramParName);
      XSource xSource = new XSource(paramParExpr, newTargetVariable, sourceId);
      VarDecl iterVarDecl = getVarDecl(paramParName, sourceId.isSql());
      paramParName.setVariableDeclaration(iterVarDecl);
      xSource.declareExternalVariable(iterVarDecl);
      currentXOperator = xSource;
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXTag(Expression expression) throws XQueryException {
      // Tags, ungroups and updates get a fresh target the same way evaluates do.
      String newTargetVariable = generator.newVarName();
      currentXOperator = new XTag(expression, newTargetVariable);
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXUngroup(String varName) throws XQueryException {
      String newTargetVariable = generator.newVarName();
      currentXOperator = new XUngroup(varName, newTargetVariable);
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    private void createXUpdate(Expression expression) throws XQueryException {
      String newTargetVariable = generator.newVarName();
      currentXOperator = new XUpdate(expression, newTargetVariable);
      currentXOperator.calculateVariables();
      currentTargetVariable = newTargetVariable;
    }

    // creates an external variable declaration for a variable referenced by a source
    private VarDecl getVarDecl(VarName varName, boolean paramParCanCrossTheWire) throws XQueryException {
      assert varName != null;
      // The declaration is a new external prolog declaration with a cloned name, so it shares no
      // QName instance with the variable node.
      VarDecl iterVarDecl = new VarDecl(VarDecl.PROLOG, varName.getName().cloneQName());
      iterVarDecl.setExternal(true);
      // The type declaration is built from the variable's static type and whether the source is
      // SQL; the static type is copied as well.
      iterVarDecl.setTypeDeclaration(ExprUtil.createSequenceType(varName.getXQTypeOrNone(), paramParCanCrossTheWire));
      iterVarDecl.setXQType(varName.getXQTypeOrNone());
      return iterVarDecl;
    }

    private void attachToOperator(XOperator oldChild) throws XQueryException {
      // Join oldChild with the currentXOperator; a dependent join is used when the current operator
      // refers to variables declared by oldChild
      if (oldChild == null) {
        // Without an earlier operator the current one is left as it is.
        return;
      } else if (SetUtility.intersectIsEmpty(oldChild.getAllDeclaredVariables(), currentXOperator.getAllExternalVariables())) {
        // Example: if oldChild declares {a} and the current operator uses {b} from outside, a
        // plain join results; if it uses {a}, a dependent join results. oldChild is always the
        // left child.
        currentXOperator = new XJoin(oldChild, currentXOperator);
      } else {
        currentXOperator = new XDJoin(oldChild, currentXOperator);
      }
      currentXOperator.calculateVariables();
    }

    private void attachXDeclare(XDeclare xDeclare, XOperator oldCurrentXOperator) throws XQueryException {
      // Requires the current operator to be the XReturn that the body or FLWOR visit left on top.
      assert xDeclare != null;
      assert oldCurrentXOperator != null;
      assert currentXOperator instanceof XReturn;

      // The return is taken off, the declare is joined as the left child of what it returned, and
      // the return is put back on top.
      XReturn returnOp = (XReturn)currentXOperator;
      currentXOperator = returnOp.getChild();
      attachToOperator(xDeclare);
      assert currentXOperator instanceof XJoinOperator;
      // Dependent or not, the result must be a join, which holds because the saved operator was
      // not null.
      returnOp.setChild(currentXOperator);
      returnOp.calculateVariables();
      currentXOperator = returnOp;
      // The published target stays the return's variable, so callers still see the same result
      // variable.
      currentTargetVariable = returnOp.getTargetVariable();
    }
  }

  /**
   * Visitor.
   */
  private static class ValidInMemoryExpression extends AllExpressionVisitor {

    /**
     * Returns a new visitor on every call, so no state is kept between checks.
     */
    public static ValidInMemoryExpression getInstance() {
      return new ValidInMemoryExpression();
    }

    /**
     * Only function calls are checked; every other node is walked by the base visitor.
     */
    public void visit(FunctionCall expr) throws XQueryException {
      // Calls that pass the check are walked further via super, so calls nested inside their
      // arguments are checked too.
      if (!expr.isInputFunction() && expr.getBuiltInFunction() != BuiltInFunctions.FN_DOC_AVAILABLE) {
        super.visit(expr);
      } else {
        // The error carries the offending call's line and column numbers.
        throw new XQueryException("ME0044",
                                  MediatorMessage.Messages,
                                  new Object[] {new Integer(expr.getLineNumber()), new Integer(expr.getColumnNumber())});
      }
    }
  }
}
