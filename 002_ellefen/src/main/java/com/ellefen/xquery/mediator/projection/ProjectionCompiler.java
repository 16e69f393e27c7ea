/*
 * Builds and simplifies projection trees: trees of Step objects that record which parts of each
 * input document a query can reach. CompilerVisitor walks a query expression and grows Step
 * children in Tree objects held by a ProjectionRepository, one tree per document identifier. While
 * walking, it tracks two things: currentSteps, the steps the path being translated has reached,
 * and referencedSteps, the steps an expression's value refers to. compileQuery and
 * compileExpression drive that visitor. optimize then runs TreeOptimizer's fixed sequence of
 * rewrite passes over each tree and marks trees whose single path selects every node.
 * FindStepVisitor is separate: it replays the axis steps of an expression against an existing tree
 * to find the steps matched at one chosen sub-expression.
 */
package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionIterator;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.StepExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.WindowClause;
import com.ellefen.xquery.mediator.normalize.NormalizeVisitor;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Holds only static entry points and nested helpers; the private constructor at the end keeps it
 * from being instantiated.
 */
final class ProjectionCompiler {
  /**
   * Walks an expression while advancing currentSteps through an existing tree at each axis step.
   * In fPost it records the steps reached when the expression identical to exprToFind finishes.
   * Set exprToFind before calling accept and read matchedSteps afterwards; matchedSteps stays null
   * if that expression is never visited or never has a non-empty match.
   */
  static final class FindStepVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor {

    private final Tree tree;
    /**
     * Compared by identity in fPost, not with equals, so it must be the very node of the visited
     * tree.
     */
    public Expression exprToFind;
    /**
     * Overwritten each time exprToFind is post-visited with a non-empty currentSteps, so the last
     * such visit wins.
     */
    public Step[] matchedSteps;
    /**
     * Steps of the tree matched by the path walked so far; match and the document-rooting visits
     * replace the array rather than editing it.
     */
    private Step[] currentSteps;
    
    /**
     * Reusable contexts, each built once with its own integer argument; match overwrites their
     * name fields on every call, so a filled context is only meaningful until the next match.
     */
    protected final NodeTest.MatchContext attributeContext = new NodeTest.MatchContext(4);
    protected final NodeTest.MatchContext elementContext   = new NodeTest.MatchContext(2);
    protected final NodeTest.MatchContext piContext        = new NodeTest.MatchContext(16);
    /**
     * True while the arguments of a native non-built-in call are visited; it keeps external prolog
     * variables from re-rooting currentSteps there.
     */
    private boolean inNativeFunctionCall;
    /**
     * Maps each string to the first equal instance seen, so repeated names resolve to one object;
     * see intern.
     */
    private final Map symbolTable = new HashMap();

    /**
     * A null currentSteps starts matching from the tree's first steps, otherwise from the given
     * array. The visitor registers itself as its own pre/post functor, so fPost runs around every
     * visited expression.
     */
    FindStepVisitor(
      final Tree tree,
      final Step[] currentSteps) {
      assert(tree != null);
      this.tree         = tree;
      this.currentSteps = Step.EMPTY_ARRAY;
      inNativeFunctionCall = false;
      setPrePostFunction(this);
      if (currentSteps == null)
           this.currentSteps = tree.firstSteps;
      else this.currentSteps = currentSteps;
    }

    public void fPre (Expression expr) throws XQueryException {}
    public void fPost(Expression expr) throws XQueryException {
      // An empty currentSteps never overwrites an earlier match, so a failed match of a later
      // visit cannot erase a useful one.
      if (expr == exprToFind && currentSteps.length > 0) {
        matchedSteps = currentSteps;
      }
    }

    public void visit(AxisStep expr) throws XQueryException {
      /** Call match, then continue regular visiting. The match updates the currentSteps array.
       */
      final short axis = Step.convertExpressionAxisToStepAxis(expr.getAxis());
      // Matching happens before super.visit, so everything reached from this step's children runs
      // with currentSteps already advanced past it.
      match(axis, expr.getNodeTest());
      super.visit(expr);
    }

    /**
     * Turns the node test into a NodeTest.MatchContext, then asks
     * AbstractProjectingImpl.evaluateNextSteps for the steps reachable from currentSteps on the
     * given axis. Wildcard element and attribute names, and the any-name form of a name test, use
     * the shared any-kind context instead of a named one.
     */
    private void match(
      final short          passedAxis,
      final Expression     passedNodeTest) throws XQueryException {

      assert (passedNodeTest != null);

      short            axis     = passedAxis;
      NodeTest.MatchContext context = null;

      // set current context according to node test
      switch (passedNodeTest.getExpressionKind()) {
      default:                         
        assert (false);
        break;

      case Expression.ANY_KIND_TEST: // any kind test
        context = NodeTest.MatchContext.AnyKindContext;
        break;
      case Expression.DOCUMENT_TEST: // document test
        context = NodeTest.MatchContext.AnyDocumentContext;
        break;
      case Expression.ELEMENT_TEST: // element test
        {
          final ElementTest test = (ElementTest)passedNodeTest;
          if (test.isElementNameWildcard()) {
            context = NodeTest.MatchContext.AnyKindContext;
            break;
          }
          // Named element test: the shared elementContext gets the interned local name, the
          // namespace with null mapped to the empty string before interning, and the schema type
          // derived from the test's type name.
          context = elementContext;
          final QName name = test.getElementName();
          context.localPart = intern(name.getLocalPart());
          context.namespaceURI = 
            name.getNamespaceURI();
          context.namespaceURI = 
            intern(context.namespaceURI == null? 
                    "" : context.namespaceURI);
          context.schemaType = NodeTest.toSchemaType(test.getTypeName());
        }
        break;
      case Expression.ATTRIBUTE_TEST: // attribute test
        {
          final AttributeTest test = (AttributeTest)passedNodeTest;
          if (test.isAttributeNameWildcard()) {
            context = NodeTest.MatchContext.AnyKindContext;
            break;
          }
          // Filled the same way as for elements but in attributeContext, so an attribute name
          // never overwrites the element context and the reverse.
          context = attributeContext;
          final QName name = test.getAttributeName();
          context.localPart = intern(name.getLocalPart());
          context.namespaceURI = 
            name.getNamespaceURI();
          context.namespaceURI = 
            intern(context.namespaceURI == null? 
                    "" : context.namespaceURI);
          context.schemaType = NodeTest.toSchemaType(test.getTypeName());
        }
        break;
      case Expression.PI_TEST: // processing instruction test
        {
          final PITest test = (PITest)passedNodeTest;
          // Only the target is set on piContext; a null target interns to null and is stored as
          // is.
          context = piContext;
          piContext.target = intern(test.getPITarget());
          break;
        }
      case Expression.TEXT_TEST: // text test
        context = NodeTest.MatchContext.AnyTextContext;
        break;
      case Expression.COMMENT_TEST: // comment test
        context = NodeTest.MatchContext.AnyCommentContext;
        break;
      case Expression.NAME_TEST: // name test
        {
          final NameTest test = (NameTest)passedNodeTest;
          final QName name;
          // The axis value 4 selects the attribute context and any other axis the element context.
          // Both name fields are reset to the empty string first, so a wildcard that fills only
          // one part does not keep the other part from an earlier match.
          context = axis == 4 ? attributeContext : elementContext;
          context.namespaceURI = "";
          context.localPart = "";

          name = test.getName();
          // isAnyQName uses the any-kind context; isAnyLocalPart fills only the namespace;
          // isAnyPrefix fills only the local part; a full name fills both, with a null namespace
          // mapped to the empty string.
          if (test.isAnyQName()) {
            // any name matches, so use the shared any-kind context
            context = NodeTest.MatchContext.AnyKindContext;
          } else if (test.isAnyLocalPart()) {
            context.namespaceURI = intern(name.getNamespaceURI());
          } else if (test.isAnyPrefix()) {
            context.localPart = intern(name.getLocalPart());
          } else {
            context.localPart = intern(name.getLocalPart());
            context.namespaceURI =
              name.getNamespaceURI();
            context.namespaceURI =
              intern(context.namespaceURI == null?
                     "" : context.namespaceURI);
          }
        }
        break;
      }

      assert (context != null);

      // The result replaces currentSteps. A step that matches nothing leaves an empty array, and
      // every later step then matches nothing until a document call or an external variable
      // re-roots the path.
      currentSteps = AbstractProjectingImpl.evaluateNextSteps(axis, context, currentSteps);
    }

    /**
     * Native non-built-in calls and FN_DOC re-root currentSteps at the steps that match a document
     * node among the tree's first steps; FN_DATA leaves them unchanged. The assertions expect
     * currentSteps to be empty before re-rooting. For native calls, inNativeFunctionCall is set
     * for the rest of this visit and its previous value is put back afterwards, so nested calls
     * restore correctly.
     */
    public void visit(FunctionCall expr) throws XQueryException {
      Boolean oldInNativeFunctionCall = null;

      switch (expr.getBuiltInFunction()) {
      case -1: // not a built-in function
        if (expr.isNative()) {
          assert(this.currentSteps == Step.EMPTY_ARRAY);
          this.currentSteps = AbstractProjectingImpl.evaluate(NodeTest.MatchContext.AnyDocumentContext, tree.firstSteps);

          oldInNativeFunctionCall = inNativeFunctionCall;
          inNativeFunctionCall    = true;
        }
        break;
      case BuiltInFunctions.FN_DATA:
        break;
      case BuiltInFunctions.FN_DOC:
        assert(this.currentSteps == Step.EMPTY_ARRAY);
        this.currentSteps = AbstractProjectingImpl.evaluate(NodeTest.MatchContext.AnyDocumentContext, tree.firstSteps);
        break;
      default:
        assert(false);
        break;
      }

      super.visit(expr);
      
      // oldInNativeFunctionCall is non-null only when the flag was changed above, so other calls
      // leave the flag alone.
      if (oldInNativeFunctionCall != null)
        inNativeFunctionCall = oldInNativeFunctionCall.booleanValue();
    }

    /**
     * Outside a native call's arguments, a reference to an external prolog variable re-roots
     * currentSteps at the document-matching first steps; inside such arguments the steps stay as
     * they are.
     */
    public void visit(final VarName expr) throws XQueryException {
      final VarDecl varDecl = expr.getVariableDeclaration();
      if (varDecl.isExternal() &&
          inNativeFunctionCall == false) {
        assert(varDecl.isProlog());
        assert(this.currentSteps == Step.EMPTY_ARRAY);
        this.currentSteps = AbstractProjectingImpl.evaluate(NodeTest.MatchContext.AnyDocumentContext, tree.firstSteps);
      }
      super.visit(expr);
    }

    /**
     * Per-visitor table rather than String.intern: equal strings come back as the instance first
     * stored, and null passes through. For example, two separately built equal strings passed in
     * turn both return the first one.
     */
    private String intern(String string) {
      if (string == null) return null;

      String nonLiteral = (String)symbolTable.get(string);
      if (nonLiteral == null) {
          nonLiteral = string;
          symbolTable.put(nonLiteral, nonLiteral);
      }
      assert (nonLiteral != null);
      return nonLiteral;
    } // intern

  } // class FindStepVisitor

  /** A class to optimize the projection tree
   */
  private static class TreeOptimizer implements Step.VisitFunctor {

    /**
     * Set by any rewrite that altered the tree; optimize repeats a phase until a full pass leaves
     * it false. translateAxisSteps also reads it and returns early, so at most one axis rewrite
     * happens per pass.
     */
    private boolean changed;

    // Possible optimizations
    private boolean textToNode;
    private boolean translateAxisSteps;
    private boolean translateSelfSteps;
    private boolean unionSteps;
    private boolean reducePaths;
    private boolean removeRedundantSteps;
    /**
     * Set only in the last phase, which counts steps into tree.nrOfSteps and finalizes each node
     * test.
     */
    private boolean finalizeSteps;

    /**
     * Runs five phases in a fixed order. First text-to-node, axis and self translation until
     * stable. Then path reduction until stable. Then one round of unioning steps, starting with
     * the first steps. Then redundant-step removal until stable. Finally counting. Axis
     * translation runs first so that moved steps sit under document roots before reduction and
     * union can merge them, and counting must see the final shape.
     */
    public void optimize(
      final Tree tree) throws XQueryException {
      assert(tree != null);

      // Rewrites read a step's ancestors from this stack, with peek giving the direct parent; each
      // pass is expected to leave it empty, as asserted after every loop.
      final UnsynchronizedStack steps = new UnsynchronizedStack();
      
      // first convert all text() to node() where possible
      textToNode = true;
      translateAxisSteps = true;
      translateSelfSteps = true;

      unionSteps = false;
      reducePaths = false;
      removeRedundantSteps = false;
      finalizeSteps = false;
      // Repeats whole passes over every first step until one pass changes nothing.
      do {
        changed = false;
        for (int i=0;i<tree.firstSteps.length;i++) {
          tree.firstSteps[i].visit(tree, steps, this);
        }
        assert(steps.empty());
      } while (changed);

      // then reduce paths
      textToNode = false;
      translateAxisSteps = false;
      translateSelfSteps = false;

      unionSteps = false;
      reducePaths = true;
      removeRedundantSteps = false;
      finalizeSteps = false;
      do {
        changed = false;
        for (int i = 0; i < tree.firstSteps.length; i++) {
          tree.firstSteps[i].visit(tree, steps, this);
        }
        assert(steps.empty());
      } while (changed);

      // then union steps
      textToNode = false;
      translateAxisSteps = false;
      translateSelfSteps = false;

      unionSteps = true;
      reducePaths = false;
      removeRedundantSteps = false;
      finalizeSteps = false;
      // The first steps are unioned here, because visit only unions the next steps of each step it
      // reaches.
      tree.firstSteps = unionSteps(tree.firstSteps);

      changed = false;
      for (int i=0;i<tree.firstSteps.length;i++) {
          tree.firstSteps[i].visit(tree, steps, this);
      }
      assert(steps.empty());

      // do this until there are no further changes
      do {
        changed = false;
        
        // then remove redundant steps
        textToNode = false;
        translateAxisSteps = false;
        translateSelfSteps = false;

        unionSteps = false;
        reducePaths = false;
        removeRedundantSteps = true;
        finalizeSteps = false;
        for (int i=0;i<tree.firstSteps.length;i++) {
            tree.firstSteps[i].visit(tree, steps, this);
        }
        assert(steps.empty());
      } while (changed);

      // and finally finalize the steps
      textToNode = false;
      translateAxisSteps = false;
      translateSelfSteps = false;

      unionSteps = false;
      reducePaths = false;
      removeRedundantSteps = false;
      finalizeSteps = true;
      // Reset before counting, since finalizeSteps adds one for each step visited in this pass.
      tree.nrOfSteps = 0;
      changed = false;
      for (int i=0;i<tree.firstSteps.length;i++) {
          tree.firstSteps[i].visit(tree, steps, this);
      }
      assert(steps.empty());
    }

    /**
     * Applies, to one step, every rewrite enabled for the current phase. unionSteps and
     * removeRedundantSteps compute an array that is assigned back to the step's nextSteps, which
     * may be a new array.
     */
    public void visit(
      final Tree            tree, 
      final UnsynchronizedStack steps, 
      final Step          step) throws XQueryException {

      if (textToNode)
          textToNode(tree, steps, step);

      if (translateAxisSteps)
          translateAxisSteps(tree, steps, step);

      if (translateSelfSteps)
          translateSelfSteps(tree, steps, step);

      if (reducePaths)
          reducePaths(tree, steps, step);
      
      if (unionSteps) {
          step.nextSteps = unionSteps(step.nextSteps);
      }
      
      if (removeRedundantSteps) {
          step.nextSteps = removeRedundantSteps(tree, step.nextSteps);
      }

      if (finalizeSteps) {
        finalizeSteps(tree, steps, step);
      }
    }

    /** text() can also be matched by node(), so replace text tests without listeners.
     */
    private void textToNode(
      final Tree   tree,
      final UnsynchronizedStack steps, 
      final Step step) {

      // A step with listeners is left alone, so only text steps nobody listens to are widened. The
      // matcher is expected to be null at this stage, so changing the type mask is enough.
      if (step.listeners == null && 
          step.nodeTest.isTextTest()) {
        assert(step.nodeTest.matcher == null);
        step.nodeTest.nodeTypeMask = NodeTest.BITMASK_ANY_KIND;
      }
    }

    /** Steps on the parent axis are moved up the path, and steps on the
     *  ancestor, sibling, following and preceding axes are attached to a new
     *  document step as descendant-or-self steps.
     */
    private void translateAxisSteps(
      final Tree   tree,
      final UnsynchronizedStack stack, 
      final Step step) throws XQueryException {

      // only if a change is needed
      if (changed) return;
      
      // For a parent-axis step, four cases are checked in order. First, a downward ancestor on the
      // path. Second, a node() step whose parent is on the child axis. Third, any other parent
      // step on the child axis, deep enough to have a grandparent. Fourth, everything else. Each
      // case moves or replaces the step, and each sets changed.
      if (step.axis == Step.BITMASK_PARENT) {

        // check for descendant steps on the current path
        boolean hasDownwardSteps = false;
        // The stack holds the ancestors of step; an ancestor whose axis has bit 8 set makes
        // hasDownwardSteps true.
        for (Iterator iter = stack.iterator(); iter.hasNext(); ) {
          final Step s = (Step)iter.next();
          final int type = s.axis & 8;
          if (type > 0) {
            hasDownwardSteps = true;
            break;
          }
        }
        
        assert(stack.empty() == false);
        final Step parentStep = (Step)stack.peek();
        // stack.size()>1 means there is an ancestor above the direct parent. The step is dropped,
        // and a descendant-or-self node() step with axis value 9 is added under the tree's first
        // step.
        if (hasDownwardSteps && stack.size()>1) {
          // now result node is not single, remove current step
          parentStep.removeNextStep(step);

          // add descendant-or-self::node() step from document node
          final Step node = new Step
            ((short) 9,
             NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));
          tree.firstSteps[0].addNextStep(node);
        }
        else if (parentStep.axis == Step.BITMASK_CHILD &&
                 step.nodeTest.isAnyKindTest() &&
                 stack.size() > 1) {
          // attach the next steps to the step before the parent step
          final Object tmp = stack.pop();
          // For child::x/parent::node(), the parent of x is the step before x. So the node() step
          // is removed, and its next steps are hung on that earlier step. The earlier step is
          // reached by popping x off the stack for a moment and pushing it back after.
          assert(step.hasListeners() == false);
          parentStep.removeNextStep(step);
          ((Step)stack.peek()).addNextSteps(step.nextSteps);
          stack.push(tmp);
        }
        else if (parentStep.axis == Step.BITMASK_CHILD &&
                 stack.size() > 2) {
          // attach the step as a child step to the step before the parent step
          final Object tmp = stack.pop();
          // For child::x/parent::y, the step is moved under the step before x with its axis
          // changed to child. Two pops reach that step, and both popped entries are pushed back in
          // reverse order so the stack stays balanced for the caller.
          assert(step.hasListeners() == false);
          parentStep.removeNextStep(step);
          Object tmp2 = stack.pop();
          final Step attrStep = (Step)stack.peek();
          step.axis = Step.BITMASK_CHILD;
          attrStep.addNextStep(step);
          stack.push(tmp2);
          stack.push(tmp);
        }
        else {
          // otherwise search the step below a new document step
          final Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);
          // createInitialDocumentStep adds another first step on every call, so the tree can gain
          // several document roots here; the union phase can later merge steps with equal tests
          // and compatible axes.
          parentStep.removeNextStep(step);
          step.axis = Step.BITMASK_DESCENDANT_OR_SELF;
          firstStep.addNextStep(step);
        }
        // The early return on changed at the top limits this to one rewrite per pass; optimize's
        // loop repeats until no parent or sideways step is left.
        changed = true;
      } else if (step.axis == Step.BITMASK_ANCESTOR ||
                 step.axis == Step.BITMASK_ANCESTOR_OR_SELF ||
                 step.axis == Step.BITMASK_FOLLOWING ||
                 step.axis == Step.BITMASK_FOLLOWING_SIBLING ||
                 step.axis == Step.BITMASK_PRECEDING ||
                 step.axis == Step.BITMASK_PRECEDING_SIBLING) {
        // attach upward and horizontal axis to document node
        final Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);
        assert(stack.empty() == false);
        Step parentStep = (Step)stack.peek();
        // The step keeps its node test and its subtree but takes the descendant-or-self axis under
        // a new document step, so it now matches every node of that test in the document.
        parentStep.removeNextStep(step);
        step.axis = Step.BITMASK_DESCENDANT_OR_SELF;
        firstStep.addNextStep(step);
        changed = true;
      }
    }

    /**
     * Merges parent/self::test into one step. The merge requires four things: the parent's only
     * next step is this self step; the parent's axis is self, child, descendant or
     * descendant-or-self; the two node tests can be united; and the parent has no listeners. The
     * parent then takes the united test, the self step's listeners, and the self step's children.
     */
    private void translateSelfSteps(
      final Tree   tree,
      final UnsynchronizedStack stack, 
      final Step step) {

      if (step.axis != Step.BITMASK_SELF) return;
      if (stack.empty()) return;
      
      // only take predecessor into account if there is only
      // one child node
      final Step parentStep = (Step)stack.peek();
      // A parent with other next steps is skipped, since changing its node test would also change
      // what those other paths start from.
      if (parentStep.nextSteps.length > 1) return;
      
      // check if we can merge nodeTest from self axis with 
      // nodeTest of predecessor
      boolean translate = true;
      short axis = (short)0;
      NodeTest nodeTest = null;
      switch (parentStep.axis) {
      case Step.BITMASK_SELF:
      case Step.BITMASK_CHILD:
      case Step.BITMASK_DESCENDANT:
      case Step.BITMASK_DESCENDANT_OR_SELF:
          axis = parentStep.axis;
          break;
      default:
          axis = (short)0;
          break;
      }
      
      if (axis == 0) translate = false;
      else {
        // NodeTest.union with the argument 1 returns null when the two tests cannot be merged,
        // which cancels the rewrite.
        nodeTest = parentStep.nodeTest.union(step.nodeTest, (short) 1);
        if (nodeTest == null) translate = false;
      }

      // sometimes an expression cannot be merged, as the optimization of
      // self:: steps is very simple
      if (translate && parentStep.listeners == null) {
        parentStep.axis = axis;
        parentStep.nodeTest = nodeTest;
        parentStep.listeners = step.listeners;
        Step tmp;
        tmp = parentStep.removeNextStep(step);
        assert(tmp != null);
        // The self step's children are reattached to the merged parent, so nothing below the
        // removed step is lost.
        for (int i=0;i<step.nextSteps.length;i++) {
          parentStep.addNextStep(step.nextSteps[i]);
        }
        changed = true;
      }
    }

    /** Replace the current step by its next steps, when the next steps
     *  are not blocked by other steps of the parent step.
     */
    private void reducePaths(
      final Tree   tree,
      final UnsynchronizedStack stack,
      final Step step) throws XQueryException {

      // cannot reduce steps without next steps, without node kind tests or 
      // with listeners
      if (step.axis != Step.BITMASK_DESCENDANT_OR_SELF ||
          step.nodeTest.isNodeKindTest() == false ||
          step.nextSteps.length == 0 ||
          step.listeners != null ||
          stack.empty()) return;
      
      final Step parentStep;  // may be null, if step is at top level
      final int  nodeTypeMask;
      
      // This mask is compared with each child's mask below; a child whose mask shares no bit with
      // it stops the reduction.
      nodeTypeMask = step.nodeTest.nodeTypeMask;
      
      // now check all next steps
      parentStep = (Step) stack.peek();
      for (int i=0;i<step.nextSteps.length;i++) {
        final Step tmpStep = step.nextSteps[i];
        final NodeTest nodeTest = tmpStep.nodeTest;
        
        // the current step only blocks other steps, if 
        //  1. all returned node types overlap with the processed step types
        if ((nodeTypeMask & nodeTest.nodeTypeMask) == 0) return;

        //  2. axis is not the attribute axis
        if (tmpStep.axis == Step.BITMASK_ATTRIBUTE) {
          return;
        }

        //  3. step does not contain listeners, or axis is self
        if (tmpStep.listeners != null &&
            tmpStep.axis != Step.BITMASK_SELF) {
          return;
        }

        //  4. have no next steps, unless they are on a descendant axis
        if ((tmpStep.axis & 8) == 0 &&
            tmpStep.nodeTest.isNodeKindTest() &&
            tmpStep.nextSteps.length > 0) {
          return;
        }

        //  5. are not positional
        if (tmpStep.positional) return;
        
        //  6. have no equal steps under the parent step, unless they are descendant-or-self steps
        for (int j=0;j<parentStep.nextSteps.length;j++) {
          // Scans the siblings of the step being reduced; a sibling with an equal node test blocks
          // the reduction unless that sibling is itself on the descendant-or-self axis.
          final Step tmp = parentStep.nextSteps[j];
          if (step == tmp) continue;
          if (nodeTest.equals(tmp.nodeTest) &&
              tmp.axis != Step.BITMASK_DESCENDANT_OR_SELF) return;
        }
      }

      // all checks passed. Now give the next steps the axis of the current step ...
      for (int i=0;i<step.nextSteps.length;i++) {
        final Step tmp = step.nextSteps[i];
        final short axis = step.axis;
        tmp.axis = axis;
      }
      
      // ... all next steps are attached to the parent step ...
      if (parentStep == null) {
        tree.removeFirstStep(step);
        for (int i=0;i<step.nextSteps.length;i++) {
          final Step tmpStep = step.nextSteps[i];
          tree.addFirstStep(tmpStep);
        }
      }
      else {
        parentStep.removeNextStep(step);
        for (int i=0;i<step.nextSteps.length;i++) {
          final Step tmpStep = step.nextSteps[i];
          parentStep.addNextStep(tmpStep);
        }
      }
      
      changed = true;
    }

    /** Merge steps with equal node tests and compatible axes into one step.
     */
    private Step[] unionSteps(
      Step[] steps) throws XQueryException {
      if (steps.length == 0) return steps;

      boolean ready;
      do {
        ready = false;
        for (int i=0;i<steps.length;i++) {
          Step step = steps[i];
          for (int j=0;j<steps.length;j++) {
            final Step tmp = steps[j];
            if (j == i) continue;
            if (step == tmp) continue;
            
            // union axis
            if (step.listeners != null &&
                tmp.listeners != null) continue;
            // A zero result from unionAxis means the two axes cannot be combined, so this pair is
            // skipped.
            final short axis = Step.unionAxis(step.axis, tmp.axis);
            if (axis == 0) continue;
            
            // union nodeTest
            NodeTest nodeTest = null;
            if (step.nodeTest.equals(tmp.nodeTest)) {
              nodeTest = step.nodeTest;
            }
            if (nodeTest != null) {
              // do NOT union two descendant-or-self node kind steps
              // with positional next steps
              if (step.axis == Step.BITMASK_DESCENDANT_OR_SELF &&
                  step.nodeTest.isNodeKindTest() &&
                  tmp.axis == Step.BITMASK_DESCENDANT_OR_SELF &&
                  tmp.nodeTest.isNodeKindTest()     ) {
                boolean positional = false;
                // now check if there are positional steps in any part of the current
                // path
                if (!positional) {
                    for (int k=0;k<step.nextSteps.length;k++) {
                        if (step.nextSteps[k].positional) {
                            positional = true;
                            break;
                        }
                    }
                }
                if (!positional) {
                    for (int k=0;k<tmp.nextSteps.length;k++) {
                        if (tmp.nextSteps[k].positional) {
                            positional = true;
                            break;
                        }
                    }
                }
                if (positional == true)
                    continue;
              }
              boolean union = true;
              // the next steps are only kept, if a descendant node() step
              // without next steps is involved, when a next step has listeners
              if ((step.axis & 8) != 0 &&
                  step.nodeTest.isAnyKindTest() &&
                  step.nextSteps.length == 0 ||
                  (tmp.axis & 8) != 0 &&
                  tmp.nodeTest.isAnyKindTest() &&
                  tmp.nextSteps.length == 0      ) {
                union = false;
                for (int k=0;k<step.nextSteps.length;k++) {
                  if (step.nextSteps[k].hasListeners()) {
                    union = true;
                    break;
                  }
                }
                for (int k=0;k<tmp.nextSteps.length;k++) {
                  if (tmp.nextSteps[k].hasListeners()) {
                    union = true;
                    break;
                  }
                }
              }
              // The merged step is new; positional is true when either input was positional.
              final Step newStep = new Step(axis, nodeTest);
              newStep.positional = (step.positional || tmp.positional);
              if (step.listeners != null)
                newStep.listeners = step.listeners;
              else if (tmp.listeners != null)
                newStep.listeners = tmp.listeners;
              if (union) {
                newStep.addNextSteps(step.nextSteps);
                newStep.addNextSteps(tmp.nextSteps);
              }

              step = newStep;
              steps[i] = newStep;

              // now remove one!
              final Step[] oldSteps = steps;
              steps = new Step[oldSteps.length-1];
              System.arraycopy(oldSteps, 0, steps, 0, j);
              System.arraycopy(oldSteps, j+1, steps, j, steps.length-j);

              // and redo
              ready = true;
              j--;
            }
          }
        }
      } while (ready == true);
      
      return steps;
    }

    /** Remove all redundant steps (according to their axis, nodeTest and listener).
     */
    private Step[] removeRedundantSteps(
      Tree tree, Step[] steps) throws XQueryException {
      
      assert(steps != null);
      
      // Processes the entries in order. The first descendant-or-self node-kind step without
      // listeners ends the call by returning, so later entries are not examined in that call. A
      // descendant node() step removes the siblings that its axis absorbs. Attribute steps
      // reaching this point have no listeners and are dropped.
      for (int i=0;i<steps.length;i++) {
        final Step step = steps[i];

        // a step with listeners must never be removed or
        // redundancies in the subtree be removed!
        if (step.hasListeners()) continue;

        if (step.axis == Step.BITMASK_DESCENDANT_OR_SELF &&
            step.nodeTest.isNodeKindTest()) {
          boolean collapse = false;
          int nodeTypeMask = step.nodeTest.nodeTypeMask;

          // a single descendant::node() next step without next steps
          // is kept as it is
          if (step.nodeTest.nodeTypeMask != NodeTest.BITMASK_ANY_KIND &&
              step.nextSteps.length == 1 && 
              step.nextSteps[0].axis == Step.BITMASK_DESCENDANT &&
              step.nextSteps[0].nodeTest.isAnyKindTest() &&
              step.nextSteps[0].nextSteps.length == 0)
          {
            collapse = false;
          }
          else if (step.nextSteps.length > 0) {
            // now check if all children are of the same type
            int nodeTypeResult = 0;
            for (int k=0,len=step.nextSteps.length;k<len;k++) {
              int childNodeType = step.nextSteps[k].nodeTest.nodeTypeMask;
              // ignore attributes
              if (childNodeType == 4) continue;

              // A child with mask 255 neither sets nor conflicts with the common mask, but it
              // still sets collapse and leaves nodeTypeMask unchanged.
              if (childNodeType != 255) {
                // set the base type of the first step
                if (nodeTypeResult == 0)
                  nodeTypeResult = childNodeType;
                else if (nodeTypeResult != childNodeType ||
                         (nodeTypeMask & childNodeType) == 0) {
                  // not all steps are of same type, or parent already excludes
                  // a certain child type
                  collapse = false;
                  break;
                }
              }
              collapse = true;
                
              // set resulting node type of the step, but ignore any kind
              nodeTypeMask = childNodeType == 255 ? nodeTypeMask : childNodeType;
            }
          }

          // The node test is widened before the positional check, so a step with positional
          // children still gets the new test while keeping those children.
          if (collapse) {
            step.nodeTest = NodeTestFactory.createAnyTest(nodeTypeMask);
          }
          
          // now check if there are positional steps in any part of the current
          // path
          boolean hasPositionalSteps = false;
          for (int k=0;k<step.nextSteps.length;k++) {
            final Step tmpStep = step.nextSteps[k];
            if (tmpStep.positional) {
              hasPositionalSteps = true;
              break;
            }
          }
          if (hasPositionalSteps) continue;

          assert(step.hasListeners() == false);

          if (collapse) {
            // replace the next steps by their own next steps
            final Step[] nextSteps = step.nextSteps;
            step.clearNextSteps();
            for (int k=0;k<nextSteps.length;k++) {
              Step toAdd = nextSteps[k];
              step.addNextSteps(toAdd.nextSteps);
            }
            changed = true;
          }
            
          // generous optimization
          if (step.nodeTest.isAnyKindTest()) {
              
            // keep only this step and the steps with listeners
            Step[] list = new Step[] { step };
            for (int j=0;j<steps.length;j++) {
              final Step tmp = steps[j];
              if (tmp != step &&
                  tmp.hasListeners()) {
                final Step[] oldSteps = list;
                list = new Step[oldSteps.length + 1];
                System.arraycopy(oldSteps, 0, list, 0, oldSteps.length);
                list[oldSteps.length] = tmp;
              }
            }
            return list;
          }
          // Returns right after the first such step, whether or not anything was changed.
          return steps;
        }

        // A descendant node() step removes every other sibling without listeners for which
        // unionAxis with that sibling's axis gives back descendant; j-- re-examines the slot that
        // the next entry shifts into.
        if (step.axis == Step.BITMASK_DESCENDANT &&
            step.nodeTest.isAnyKindTest()) {
          for (int j=0;j<steps.length;j++) {
            final Step tmp = steps[j];
            if (step == tmp) continue;
            if (tmp.hasListeners()) continue;
            
            final short axis = Step.unionAxis(step.axis, tmp.axis);
            if (axis == step.axis) {
              // remove step
              final Step[] oldSteps = steps;
              steps = new Step[oldSteps.length-1];
              System.arraycopy(oldSteps, 0, steps, 0, j);
              System.arraycopy(oldSteps, j+1, steps, j, steps.length-j);
              j--;
            }
          }
          continue;
        }

        // Steps reaching this point have no listeners because of the check at the top of the loop.
        // i-- makes the entry that moves into slot i the next one examined.
        if (step.axis == Step.BITMASK_ATTRIBUTE) {
          assert(step.hasListeners() == false);
          // remove attribute step
          final Step[] oldSteps = steps;
          steps = new Step[oldSteps.length-1];
          System.arraycopy(oldSteps, 0, steps, 0, i);
          System.arraycopy(oldSteps, i+1, steps, i, steps.length-i);
          i--;
          continue;
        }
      }
      
      return steps;
    }

    /** In the last step of the optimization, count the steps of the tree and 
     *  finalize the node tests.
     */
    private void finalizeSteps(
      final Tree   tree,
      final UnsynchronizedStack stack, 
      final Step step) {

      // Called once for each step visited in the final pass, so nrOfSteps ends as that count.
      tree.nrOfSteps++;
      step.nodeTest.finalize(tree);
    }
  } // class TreeOptimizer

  /** A class to compile the projection path associated with it
   */
  private static class CompilerVisitor extends AllExpressionVisitor
    implements AllExpressionVisitor.Functor {

    /**
     * Receives every tree created during translation, keyed by document identifier.
     */
    private final ProjectionRepository repository;
    /**
     * Passed to NodeTestFactory.createNameTest for every name test built here.
     */
    private final boolean interning;
    /**
     * Maps a variable's value key to the set of steps its bound value refers to; visit(VarName)
     * adds that set to referencedSteps. Cleared at the start of each translate.
     */
    private final Map variableToPath;
    /**
     * Caches, per native or http function identifier, the document-step set of the tree made for
     * that function, so repeated calls share one tree. translate does not clear it.
     */
    private final Map functionToPath; 
    /**
     * Steps at which the path being translated currently ends; axis steps add a child under each
     * of them.
     */
    private Step[] currentSteps;
    
    /**
     * Steps whose nodes the value of the expression being visited refers to; null and empty both
     * mean nothing. saveReferencedState opens a fresh nested scope, and restoreReferencedState
     * returns to the enclosing one.
     */
    private Set referencedSteps;
    /**
     * When false, the addReferencedStep methods ignore their input, so steps built in that scope
     * enter the tree but are not reported as referenced.
     */
    private boolean collectReferencingSteps;
    /**
     * Steps whose whole content reaches the result; after the visit, translate gives each of them
     * a descendant node() child.
     */
    private Set returnedSteps;
    /**
     * User functions on the current call chain; a recursive call finds its declaration here and
     * does not visit the body again.
     */
    private Set visitedUDFs;

    /**
     * Set once any visited call reports isFileCollection; compileQuery reads it.
     */
    public boolean hasFileCollection;

    /**
     * referencedSteps starts null and collectReferencingSteps false; visit(MainModule) switches
     * collecting on.
     */
    public CompilerVisitor(
      final ProjectionRepository repository, 
      final boolean interning) {
      assert(repository               != null);
      setPrePostFunction(this);
      this.repository     = repository;
      this.interning     = interning;
      this.variableToPath = new HashMap();
      this.functionToPath = new HashMap();
      
      this.referencedSteps   = null;
      this.returnedSteps     = new HashSet();
      this.visitedUDFs       = new HashSet();
    }

    /**
     * Visits the whole expression starting from the given steps. It then walks every step below
     * each returned step and gives each document, element or qualifying node() step a descendant
     * node() child, so everything under a returned node is kept. Per-run state is reset first, but
     * functionToPath and visitedUDFs carry over between runs on one visitor.
     */
    public void translate(
      final Expression module, 
      final Step[] currentSteps) throws XQueryException {
      
      assert(module        != null);
      assert(currentSteps != null);
      
      this.currentSteps   = currentSteps;

      collectReferencingSteps = false;
      variableToPath.clear();
      referencedSteps = null;
      returnedSteps.clear();
      hasFileCollection = false;

      module.accept(this);
      
      for (Iterator iter = returnedSteps.iterator(); iter.hasNext(); ) {
        Step returnedStep = (Step) iter.next();
        // Note that tree is not needed when visiting returned steps.
        returnedStep.visit(null, null, new Step.VisitFunctor() {
          public void visit(Tree tr, UnsynchronizedStack st, Step s) {
            if (needContentSelectorStep(s)) {
              // Add descendant::node() to keep the whole content.
              final Step contentStep = new Step((short) 8, NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));
              s.addNextStep(contentStep);
            }
          }
        });
      }
    }

    /**
     * True for document and element steps, and for any-kind steps whose axis has neither bit 1 nor
     * bit 8 set; any other mask gives false. Example: an any-kind step on axis 2 gives 2 & 9 = 0
     * and returns true, while one on axis 9 gives 9 and returns false.
     */
    private static boolean needContentSelectorStep(Step s) {
      assert(s != null);
      switch (s.nodeTest.nodeTypeMask) {
      case NodeTest.BITMASK_DOCUMENT : // document
      case NodeTest.BITMASK_ELEMENT : // element
        return true;
      case NodeTest.BITMASK_ANY_KIND : // any kind
        return ((s.axis & 9) <= 0);
      default :
        return false;
      }
    }
    
    public void fPre (Expression expr) throws XQueryException {}
    public void fPost(Expression expr) throws XQueryException {}

    /**
     * The operands are visited in their own scope, so steps they refer to enter the tree but are
     * dropped when the scope closes; the result refers to no nodes.
     */
    public void visit(AndExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      restoreReferencedState(state);
    }

    /**
     * The operands' values are read, so each referenced document, element or qualifying node()
     * step gets a descendant text() child before the scope is dropped.
     */
    public void visit(AdditiveExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * The same atomizing scope as arithmetic, for enclosed expressions in an attribute value.
     */
    public void visit(AttributeValue expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * Converts the node test into a NodeTest and adds a step with it under every current step,
     * which also makes the new steps referenced. The node test and the predicates are then visited
     * with the advanced steps, and currentSteps is finally restored to the copy taken at entry.
     * The advanced position leaves this visit only through referencedSteps, which visit(PathExpr)
     * turns into the next current steps. With no current steps, nothing is added, but the children
     * are still visited.
     */
    public void visit(AxisStep expr) throws XQueryException {
      Step[] saveCurrentSteps = saveCurrentSteps(false);
      // The labelled block lets the document test with an element test skip the common
      // addCurrentStep at the end, after building its own steps.
      translateStep:
      do {
        if (hasCurrentSteps()) {
          final short axis = Step.convertExpressionAxisToStepAxis(expr.getAxis());
          
          // convert axis and node test into step test
          NodeTest  nodeTest = null;
          final Expression test = expr.getNodeTest();
          switch (test.getExpressionKind()) {
          default:               
            assert(false);
            break;
          case Expression.ATTRIBUTE_TEST: // attribute test
            final AttributeTest attributeTest = (AttributeTest)test;
            String localPart;
            String namespaceURI;
            if (attributeTest.isAttributeNameWildcard()) {
              localPart = "*";
              namespaceURI = "*";
            } else {
              QName tn = attributeTest.getAttributeName();
              localPart = tn.getLocalPart();
              namespaceURI = tn.getNamespaceURI();
            }
            int schemaType = NodeTest.toSchemaType(attributeTest.getTypeName());
            // For attribute tests, the schema types 0 and 1 are replaced by NO_SCHEMA_TYPE;
            // element tests keep what toSchemaType returns.
            if (schemaType == 0 || 
                schemaType == 1)
              schemaType = NodeTest.NO_SCHEMA_TYPE;
            nodeTest = NodeTestFactory.createNameTest(
                                 4, 
                                 localPart,
                                 namespaceURI, 
                                 interning,
                                 schemaType);
            break;
          case Expression.ANY_KIND_TEST: // any kind test
            nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND);
            break;
          case Expression.DOCUMENT_TEST: // document test
            final DocumentTest documentTest = (DocumentTest)test;
            nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_DOCUMENT);
            // The document step is added first. Then a child step with the element's test goes
            // under each new current step, using a fresh clone for each branch after the first so
            // branches do not share one NodeTest. The child steps are added with addNextStep only,
            // so the document steps, not the element steps, stay referenced.
            if (documentTest.hasElementTest()) {
              addCurrentStep(axis, nodeTest);
              Step[] saveSubPathSteps = getCurrentSteps();
              final ElementTest elementTest =
                (ElementTest)documentTest.getElementTest();
              final short childAxis = 2;
              nodeTest = compile(elementTest);
              // If compile gives null, the visit returns at once with empty current steps, without
              // visiting the node test or the predicates.
              if (nodeTest == null) {
                restoreCurrentSteps(Step.EMPTY_ARRAY);
                return;
              }
              for (int i=0;i<saveSubPathSteps.length;i++) {
                // add a distinct nodeTest for every branch
                if (i > 0) nodeTest = nodeTest.cloneNodeTest();
                final Step subPathStep =
                  new Step(childAxis, nodeTest);
                saveSubPathSteps[i].addNextStep(subPathStep);
              }
              break translateStep;
            }
            break;
          case Expression.COMMENT_TEST: // comment test
            nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_COMMENT);
            break;
          case Expression.ELEMENT_TEST: // element test
            final ElementTest elementTest = (ElementTest)test;
            nodeTest = compile(elementTest);
            if (nodeTest == null) {
              restoreCurrentSteps(Step.EMPTY_ARRAY);
              return;
            }
            break;
          case Expression.NAME_TEST: // name test
            final NameTest name = (NameTest)test;
            int nodeType;
            // Name tests on axis 4 build tests with node type 4; every other axis uses node type
            // 2.
            switch (axis) {
            case 4:  nodeType = 4; break;
            default: nodeType = 2; break;
            }
            final QName qName = name.getName();
            if (name.isAnyQName()) {
              nodeTest = NodeTestFactory.createAnyTest(nodeType);
            } else if (name.isAnyLocalPart()) {
              nodeTest = NodeTestFactory.createNameTest(nodeType, 
                      "*", 
                      qName.getNamespaceURI(), 
                      interning,
                      NodeTest.NO_SCHEMA_TYPE);
            } else if (name.isAnyPrefix()) {
              nodeTest = NodeTestFactory.createNameTest(nodeType, 
                      qName.getLocalPart(), 
                      "*", 
                      interning,
                      NodeTest.NO_SCHEMA_TYPE);
            } else {
              nodeTest = NodeTestFactory.createNameTest(nodeType, 
                      qName.getLocalPart(), 
                      qName.getNamespaceURI(), 
                      interning,
                      NodeTest.NO_SCHEMA_TYPE);
            }
            break;
          case Expression.PI_TEST: // processing instruction test
            final PITest pi = (PITest)test;
            nodeTest = NodeTestFactory.createPITest(pi.getPITarget());
            break;
          case Expression.TEXT_TEST: // text test
            nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_TEXT);
            break;
          }
          assert(nodeTest != null);
          
          addCurrentStep(axis, nodeTest);
        }
      } while (false);
      {
        prePostFunction.fPre(expr);
        expr.getNodeTest().accept(this);
        visitStepPredicates(expr);
        prePostFunction.fPost(expr);
      }
      restoreCurrentSteps(saveCurrentSteps);
    }

    /**
     * Only the return expression is visited; the clause's variable is bound to the operand's steps
     * by visit(TypeswitchExpr) beforehand.
     */
    public void visit(CaseClause expr) throws XQueryException {
      prePostFunction.fPre(expr);
      final Expression expression = expr.getReturnExpression();
      expression.accept(this);
      prePostFunction.fPost(expr);
    }

    /**
     * The cast reads the operand's value, so its referenced steps are atomized in their own scope.
     */
    public void visit(CastExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * Value and general comparisons read node values, so they atomize. Node comparisons do not
     * read content: their operands are still collected, but the referenced steps are only dropped.
     */
    public void visit(ComparisonExpr expr) throws XQueryException {
      boolean atomize = !expr.isNodeComparison();

      Object state = saveReferencedState(atomize);
      super.visit(expr);
      if (atomize) atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * The name and the content of a constructed attribute both become text, so each is atomized in
     * its own scope.
     */
    public void visit(CompAttrConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getName().accept(this);
      atomizeReferencedSteps();
      restoreReferencedState(state);
      if (expr.hasExpression()) {
        state = saveReferencedState(true);
        expr.getExpression().accept(this);
        atomizeReferencedSteps();
        restoreReferencedState(state);
      }

      prePostFunction.fPost(expr);
    }

    /**
     * Comment content is text, so the operand is atomized.
     */
    public void visit(CompCommentConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getExpression().accept(this);
      atomizeReferencedSteps();
      restoreReferencedState(state);

      prePostFunction.fPost(expr);
    }

    /**
     * Content copied into a constructed document is kept whole: the steps it refers to become
     * returned steps.
     */
    public void visit(CompDocConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getExpression().accept(this);
      addReferencedStepsToReturnedSteps();
      restoreReferencedState(state);

      prePostFunction.fPost(expr);
    }

    /**
     * The computed name is atomized, while the content's steps become returned steps and are kept
     * whole.
     */
    public void visit(CompElemConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getName().accept(this);
      atomizeReferencedSteps();
      restoreReferencedState(state);
      if (expr.hasExpression()) {
        state = saveReferencedState(true);
        expr.getExpression().accept(this);
        addReferencedStepsToReturnedSteps();
        restoreReferencedState(state);
      }

      prePostFunction.fPost(expr);
    }

    /**
     * Both the target and the characters of a processing instruction are text, so each is atomized
     * in its own scope.
     */
    public void visit(CompPIConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getPITarget().accept(this);
      atomizeReferencedSteps();
      restoreReferencedState(state);
      if (expr.hasCharacters()) {
        state = saveReferencedState(true);
        expr.getCharacters().accept(this);
        atomizeReferencedSteps();
        restoreReferencedState(state);
      }

      prePostFunction.fPost(expr);
    }

    /**
     * Text content is a value, so the operand is atomized.
     */
    public void visit(CompTextConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getExpression().accept(this);
      atomizeReferencedSteps();
      restoreReferencedState(state);

      prePostFunction.fPost(expr);
    }

    public void visit(ContextItemExpr expr) throws XQueryException {
      // the context item references the current steps
      addReferencedSteps(getCurrentSteps());
      
      super.visit(expr);
    }

    /**
     * The name is visited in the enclosing scope. Attributes are atomized in a scope of their own,
     * and the content's referenced steps become returned steps.
     */
    public void visit(DirElemConstructor expr) throws XQueryException {
      prePostFunction.fPre(expr);

      expr.getName().accept(this);
      if (expr.hasAttributes()) {
        Object state = saveReferencedState(true);
        expr.getAttributes().accept(this);
        atomizeReferencedSteps();
        restoreReferencedState(state);
      }
      if (expr.hasContent()) {
        Object state = saveReferencedState(true);
        expr.getContent().accept(this);
        addReferencedStepsToReturnedSteps();
        restoreReferencedState(state);
      }

      prePostFunction.fPost(expr);
    }

    /**
     * With predicates, the primary expression is visited in its own scope. Its referenced steps,
     * if any, become the current steps that the predicates are evaluated against, and are then
     * passed on to the enclosing scope. Without predicates, the primary expression refers into the
     * enclosing scope directly. In both cases currentSteps is restored at the end.
     */
    public void visit(FilterExpr expr) throws XQueryException {
      Step[] saveCurrentSteps = saveCurrentSteps(false);
      do {
        prePostFunction.fPre(expr);
        Object state = null;
        boolean doFilter = expr.hasPredicates();
        if (doFilter) {
          state = saveReferencedState(true);
        }
        expr.getExpression().accept(this);
        if (doFilter) {
          assert(state != null);
          final Set savedSteps = referencedSteps;
          if (savedSteps != null && savedSteps.isEmpty() == false) {
               restoreCurrentSteps(savedSteps);
          }
          restoreReferencedState(state);
          if (savedSteps != null) {
            addReferencedSteps(savedSteps);
          }
        }
        visitStepPredicates(expr);
        prePostFunction.fPost(expr);
      } while (false);
      restoreCurrentSteps(saveCurrentSteps);
    }

    /**
     * Clause bindings, where and order by are visited in one scope whose references are dropped;
     * the binding visits store their own sets in variableToPath. Only the return expression's
     * references reach the enclosing scope.
     */
    public void visit(FLWORExpr expr) throws XQueryException {
      prePostFunction.fPre(expr);

      Object state = saveReferencedState(true);
      expr.getVariables().accept(this);
      if (expr.hasWhereClause()) {
        expr.getWhereClause().accept(this);
      }
      if (expr.hasOrderByClause()) {
        expr.getOrderByClause().accept(this);
      }
      restoreReferencedState(state);
      expr.getReturnExpression().accept(this);

      prePostFunction.fPost(expr);
    }

    /**
     * Handles three families of calls. Document-opening calls (code 50106 or a file collection)
     * root a new path at a document step of the tree for their identifier. Other built-ins, except
     * http calls, visit their arguments in scopes chosen below. User-defined, native and http
     * functions bind each argument's steps to the parameter's key, then either visit the body once
     * per call chain or refer to a document step of a tree made for the function. When changed is
     * set, currentSteps leaves the call as newCurrentSteps.
     */
    public void visit(FunctionCall expr) throws XQueryException {
      boolean changed = false;
      Step[] newCurrentSteps = saveCurrentSteps(false);
      Set oldVisitedUDFs = null;

      final int builtInFunction = expr.getBuiltInFunction();
      final boolean fileCollection = expr.isFileCollection();

      hasFileCollection = fileCollection ? true : hasFileCollection;

      if (builtInFunction == 50106 ||
          fileCollection) {
        final String docID;
        // Without arguments, a fixed default identifier is used. A literal argument gets its
        // identifier from ProjectionFactory.identifierFor, so calls with the same literal reuse
        // one tree. Any other argument is visited and atomized, and the call falls back to a
        // shared identifier chosen by the function code.
        if (expr.hasArguments() == false) {
          docID = "ellefen://default-dir";
        } else {
          assert(expr.nrOfArguments() == 1);
          Expression firstArgument =
            expr.getArguments().get(0);
          if (firstArgument.getExpressionKind() == Expression.LITERAL) {
            // We can reuse the same tree.
            final Literal literal = (Literal)firstArgument;
            docID = ProjectionFactory.identifierFor(literal);
          } else {
            Object oldReferencedSteps = saveReferencedState(true);
            super.visit(expr);
            atomizeReferencedSteps();
            restoreReferencedState(oldReferencedSteps);

            if (builtInFunction == 50106) {
              docID = "ellefen://doc";
            } else if (builtInFunction == 50090) {
              docID = "ellefen://dir";
            } else {
              docID = null;
            }
          }
        }
        assert(docID != null);
        // repository.get returns the existing tree for the identifier; only a miss creates and
        // registers a new one.
        Tree tree = repository.get(docID);
        if (tree == null) {
          tree = createTree(docID);
        }
        // Each call adds its own document first step to the tree, and that step becomes both
        // referenced and the only current step.
        final Step initialDocumentStep =
          ProjectionCompiler.createInitialDocumentStep(tree);
        addReferencedStep(initialDocumentStep);
        changed = true;
        newCurrentSteps = new Step[] { initialDocumentStep };
      } else if (builtInFunction != -1 && 
              !expr.isHttp()) {
        assert(expr.isBuiltInFunction());

        // newCopy, the default, makes the steps of non-atomic arguments returned steps. The listed
        // codes neither copy nor atomize, while 50098 and constructor functions atomize.
        boolean newCopy = true;
        boolean atomize = false;
        switch (builtInFunction) {
        case 50085:
        case 50086:
        case 50094:
        case 50108:
        case 50109:
        case 50115:
        case 50130:
        case 50142:
        case 50143:
        case 50147:
        case 50150:
          newCopy = false;
          atomize = false;
          break;
        case 50098:
          newCopy = false;
          atomize = true;
          break;
        default:
          if (expr.isConstructorFunction()) {
            newCopy = false;
            atomize = true;
          }
          // Codes 50153 and 50129 mark every current step positional, which keeps the optimizer
          // from reducing, merging or removing steps across them.
          if (builtInFunction != 50153 && builtInFunction != 50129) {
            break;
          }
          // mark the current steps as positional
          for (int i = 0; i < currentSteps.length; i++) {
            currentSteps[i].positional = true;
          }
          break;
        }

        // Code 50161 maps nodes to the document steps of their trees. With no argument, the
        // current steps' trees are used and the current steps stop being referenced. With one
        // argument, the argument's referenced steps are used. repository.treeOf finds the owning
        // tree, and the new document steps become both referenced and current.
        if (builtInFunction == 50161) {
          // the result is the document step of the referenced trees
          final int nrOfArguments = expr.nrOfArguments();
          if (nrOfArguments == 0 && hasCurrentSteps()) {
            final Step[] currentSteps = getCurrentSteps();
            if (hasReferencedSteps()) {
              for (int i = 0; i < currentSteps.length; i++) {
                referencedSteps.remove(currentSteps[i]);
              }
            }
            final Step[] documentSteps = new Step[currentSteps.length];
            for (int i = 0; i < currentSteps.length; i++) {
              documentSteps[i] = ProjectionCompiler.createInitialDocumentStep(repository.treeOf(currentSteps[i]));
              addReferencedStep(documentSteps[i]);
            }
            restoreCurrentSteps(documentSteps);
          } else if (nrOfArguments == 1) {
            Object state = saveReferencedState(true);
            visit(expr.getArguments());
            Set documentSteps = null;
            if (hasReferencedSteps()) {
              documentSteps = new HashSet();
              for (Iterator iter = referencedSteps.iterator(); iter.hasNext(); ) {
                final Step step = (Step) iter.next();
                documentSteps.add(ProjectionCompiler.createInitialDocumentStep(repository.treeOf(step)));
              }
            }
            restoreReferencedState(state);
            addReferencedSteps(documentSteps);
            if (documentSteps != null) {
              restoreCurrentSteps(documentSteps);
            } else {
              restoreCurrentSteps(Step.EMPTY_ARRAY);
            }
          }
        } else if (builtInFunction != 50121 && builtInFunction != 50122) {
          // Codes 50114, 50152 and 50190 pass the single argument's referenced steps on as the
          // result's references, atomized first if the parameter type is atomic.
          if (builtInFunction != 50114 && builtInFunction != 50152 && builtInFunction != 50190) {
            // In all three branches, each argument is visited in its own scope, so the call's
            // result refers to none of the argument steps; the branches differ only in whether
            // those steps are returned, atomized or just added to the tree.
            if (newCopy) {
              visitFunctionCallArguments(expr, true);
            } else if (atomize) {
              Object state = saveReferencedState(true);
              visitFunctionCallArguments(expr, true);
              atomizeReferencedSteps();
              restoreReferencedState(state);
            } else {
              Object state = saveReferencedState(false);
              visitFunctionCallArguments(expr, false);
              restoreReferencedState(state);
            }
          } else {
            // the steps referenced by the argument are referenced by the result
            assert(expr.nrOfArguments() == 1);
            assert(expr.getFunctionDeclarations().length == 1);
            final Param param =
              (Param)expr.getFunctionDeclarations()[0].getParameters().get(0);
            Object state = saveReferencedState(true);
            visitFunctionCallArgument(param, expr.getArguments().get(0), false);
            final Set paths = referencedSteps;
            restoreReferencedState(state);
            addReferencedSteps(paths);
          }
        } else {
          // all nodes of the referenced trees are needed
          final int nrOfArguments = expr.nrOfArguments();
          if (nrOfArguments == 1) {
            final Step[] currentSteps = getCurrentSteps();
            for (int i = 0; i < currentSteps.length; i++) {
              ProjectionCompiler.createInitialDocumentStep(repository.treeOf(currentSteps[i]))
                .addNextStep(new Step((short) 9, NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));
            }
          } else {
            assert(nrOfArguments == 2);
            final ExpressionList arguments = expr.getArguments();
            Object state = saveReferencedState(true);
            arguments.get(0).accept(this);
            restoreReferencedState(state);
            state = saveReferencedState(true);
            arguments.get(1).accept(this);
            if (hasReferencedSteps()) {
              for (Iterator iter = referencedSteps.iterator(); iter.hasNext(); ) {
                final Step step = (Step) iter.next();
                ProjectionCompiler.createInitialDocumentStep(repository.treeOf(step))
                  .addNextStep(new Step((short) 9, NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));
              }
            }
            restoreReferencedState(state);
          }
          changed = true;
          newCurrentSteps = Step.EMPTY_ARRAY;
        }
      } else {
        // user defined, native or http function
        assert(expr.getFunctionDeclarations().length == 1);
        final FunctionDecl functionDecl =
          expr.getFunctionDeclarations()[0];
        assert(functionDecl != null);
          
        // A declaration not yet on the chain is added to a copy of visitedUDFs, which is put back
        // at the end. Separate calls to one function are each visited, but a recursive call is
        // not.
        boolean alreadyVisited = visitedUDFs.contains(functionDecl);
        if (!alreadyVisited) {
          oldVisitedUDFs = visitedUDFs;
          visitedUDFs = new HashSet();
          visitedUDFs.addAll(oldVisitedUDFs);
          visitedUDFs.add(functionDecl);
        }
        prePostFunction.fPre(expr);
          
        expr.getName().accept(this);
        if (expr.hasArguments()) {
          final ExpressionList parameters =
            functionDecl.getParameters();
          final ExpressionList arguments = expr.getArguments();
          final int size = arguments.size();
          for (int i = 0; i < size; i++) {
            final Param param = 
              (Param)parameters.get(i);
            final Expression expression = arguments.get(i);
            Object state = saveReferencedState(true);
            visitFunctionCallArgument(param, expression, false);
            // Arguments of native and http functions become returned steps and are kept whole.
            if (functionDecl.isNative() || expr.isHttp())  addReferencedStepsToReturnedSteps();
            // Each argument's referenced steps are bound to the parameter's key. On a recursive
            // call, an existing binding is kept and only a missing one is added. The argument's
            // steps are also made returned steps, because the body is not visited again for them.
            final Object key = param.getName().getName().getValueKey();
            final Set paths = referencedSteps;
            if (!alreadyVisited || 
                (alreadyVisited && !variableToPath.containsKey(key)) ) {
              variableToPath.put(key, paths);
            }
            if (alreadyVisited) {
              addReferencedStepsToReturnedSteps();
            }
            restoreReferencedState(state);
          }
        }

        prePostFunction.fPost(expr);
          
        // The result refers to the document step of a tree created on the first call for the
        // identifier given by ProjectionFactory.identifierFor; later calls reuse the cached set
        // from functionToPath.
        if (functionDecl.isNative() || expr.isHttp()) {
          final String qualifiedName = 
            ProjectionFactory.identifierFor(expr);
          Set initialDocumentStepSet =
                      (Set) functionToPath.get(qualifiedName);
          if (initialDocumentStepSet == null) {
              assert(repository.get(qualifiedName) == null);
              final Tree t =
                      createTree(qualifiedName);
              final Step initialDocumentStep =
                      ProjectionCompiler.createInitialDocumentStep(t);
              initialDocumentStepSet = new HashSet();
              initialDocumentStepSet.add(initialDocumentStep);
              functionToPath.put(qualifiedName, 
                      initialDocumentStepSet);
          }
          addReferencedSteps(initialDocumentStepSet);
        } 
        else if (!functionDecl.isExternal() &&
                 !alreadyVisited) {
          // evaluate the function body without current steps
          restoreCurrentSteps(Step.EMPTY_ARRAY);

          Object oldState = saveReferencedState(true);
          final Expression body = functionDecl.getBody();
          body.accept(this);

          Set pst = null;
          do {
            final SequenceType rt = functionDecl.getResultType();
            if (rt == null || 
                rt.isEmpty() ||
                rt.getItemType().getExpressionKind() != Expression.ATOMIC_TYPE)
            {
              changed = true;
              if (referencedSteps == null) {
                newCurrentSteps = Step.EMPTY_ARRAY;
              } else {
                // The array follows the set's iteration order, so the order of the new current
                // steps is not fixed.
                newCurrentSteps = new Step[referencedSteps.size()];
                referencedSteps.toArray(newCurrentSteps);
              }
              pst = referencedSteps;
              break;
            }

            // function returns atomic values, so only the values of the nodes are needed
            atomizeReferencedSteps();
            changed = true;
          } while (false);
          restoreReferencedState(oldState);
          addReferencedSteps(pst);
        }
      }

      if (changed) restoreCurrentSteps(newCurrentSteps);
        
      if (oldVisitedUDFs != null) {
        visitedUDFs = oldVisitedUDFs;
      }
    }

    /**
     * Pairs each argument with the parameter at the same index of the first declaration and visits
     * it in its own scope; a call without arguments does nothing.
     */
    private void visitFunctionCallArguments(
                    final FunctionCall expr,
                    final boolean newCopy) throws XQueryException {
      assert(expr != null);

      if (expr.hasArguments() == false) return;

      final FunctionDecl functionDecl = expr.getFunctionDeclarations()[0];
      assert(functionDecl != null);
      final ExpressionList parameters =
        functionDecl.getParameters();
      final ExpressionList arguments = expr.getArguments();
      final int size = arguments.size();
      for (int i = 0; i < size; i++) {
        final Param param = 
          (Param)parameters.get(i);
        final Expression expression = arguments.get(i);
        final Object state = saveReferencedState(true);
        visitFunctionCallArgument(param, expression, newCopy);
        restoreReferencedState(state);
      }
    }

    /**
     * Steps the argument refers to are atomized when the parameter's declared item type is atomic.
     * Otherwise, with newCopy set, they become returned steps. Either way they stay in
     * referencedSteps for the caller.
     */
    private void visitFunctionCallArgument(
                    final Param param,
                    final Expression expression,
                    final boolean newCopy) throws XQueryException {

      assert(param != null);
      assert(expression != null);

      expression.accept(this);
      final SequenceType sequenceType =  param.getTypeDeclaration();
      if (sequenceType != null && 
          sequenceType.isEmpty() == false &&
          sequenceType.getItemType().getExpressionKind() == Expression.ATOMIC_TYPE) {
        // parameter takes atomic values, so only the values of the nodes are needed
        atomizeReferencedSteps();
      } 
      else if(newCopy) {
        addReferencedStepsToReturnedSteps();
      }
    } // visitFunctionCallArgument

    /**
     * The condition's references are dropped. Then and else are visited in the enclosing scope,
     * since either may be the result.
     */
    public void visit(IfExpr expr) throws XQueryException {
      prePostFunction.fPre(expr);
      final Object state = saveReferencedState(true);
      expr.getIfExpression().accept(this);
      restoreReferencedState(state);
      expr.getThenExpression().accept(this);
      expr.getElseExpression().accept(this);
      prePostFunction.fPost(expr);
    }
    
    /**
     * Collecting is switched on for the whole module, so whatever the query body refers to at the
     * end becomes returned and is kept whole.
     */
    public void visit(MainModule expr) throws XQueryException {
      /** The steps referenced by the result of the query are returned steps.
       */
      collectReferencingSteps = true;
      
      super.visit(expr);

      assert(collectReferencingSteps);

      addReferencedStepsToReturnedSteps();
    }

    /**
     * Arithmetic reads the operands' values, so referenced steps are atomized before the scope is
     * dropped.
     */
    public void visit(MultiplicativeExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * Like the and-operator: the operands build paths, but the boolean result refers to no nodes.
     */
    public void visit(OrExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      restoreReferencedState(state);
    }

    /**
     * Sort keys are values, so their referenced steps are atomized.
     */
    public void visit(OrderByClause expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      atomizeReferencedSteps();
      restoreReferencedState(state);
    }

    /**
     * Walks the path's steps left to right in one scope. After each step that refers to something,
     * those referenced steps become the current steps for the next step. Worked case for a
     * document call followed by a/b: the call leaves {D} as current; a adds A under D, and {A}
     * becomes current; b adds B under A, and {B} becomes current. After the scope is restored, {B}
     * is added to the enclosing references, and the entry current steps come back.
     */
    public void visit(PathExpr expr) throws XQueryException {
      Step[] saveCurrentSteps = saveCurrentSteps(false);
      Object state = saveReferencedState(true);
      prePostFunction.fPre(expr);
      Set result = new HashSet();
      ExpressionList steps = expr.getSteps();
      final int size = steps.size();
      for (int i = 0; i < size; i++) {
        Expression step = steps.get(i);
        step.accept(this);
        if (hasReferencedSteps()) {
            result.addAll(referencedSteps);
            // Remove the steps that will be traveled by the new steps before appending the new steps.
            final Step[] currentSteps = getCurrentSteps();
            for (int j = 0; j < currentSteps.length; j++) {
              result.remove(currentSteps[j]);
            }
            restoreCurrentSteps(referencedSteps);
            referencedSteps.clear();
            if (this.hasCurrentSteps()) {
              appendCurrentSteps(result);
            }
        }
      }
      prePostFunction.fPost(expr);
      if (this.hasCurrentSteps()) {
        appendCurrentSteps(result);
      }
      restoreReferencedState(state);
      
      addReferencedSteps(getCurrentSteps());
      restoreCurrentSteps(saveCurrentSteps);
    }

    /**
     * The quantifier's bindings and test build paths, but its boolean result refers to no nodes.
     */
    public void visit(QuantifiedExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      restoreReferencedState(state);
    }

    /**
     * The operand is visited in its own scope, and its referenced steps are bound to every case
     * variable and to the default variable, so those variables refer to the operand's nodes. The
     * case and default return expressions are then visited in the enclosing scope.
     */
    public void visit(TypeswitchExpr expr) throws XQueryException {
      Object state = saveReferencedState(true);

      final Expression typeswitchExpression =
        expr.getTypeswitchExpression();
      typeswitchExpression.accept(this);
      Set variablePaths = 
        hasReferencedSteps()? referencedSteps : null;
      
      restoreReferencedState(state);
        
      if (variablePaths != null) {
        final ExpressionIterator iterator =
          expr.getCaseClauses().iterator();
        while (iterator.hasNext()) {
          final CaseClause caseClause =
                  (CaseClause)iterator.next();
          if (caseClause.hasVarName()) {
            final VarName varName = caseClause.getVarName();
            final VarDecl varDecl = 
              varName.getVariableDeclaration();
            assert(varDecl != null && varDecl.isTypeswitch());
            final Object key = varDecl.getName().getValueKey();
            variableToPath.put(key, variablePaths);
          }
        }
        if (expr.hasDefaultVarName()) {
          final VarName varName = expr.getDefaultVarName();
          final VarDecl varDecl = 
            varName.getVariableDeclaration();
          assert(varDecl != null && varDecl.isTypeswitch());
          final Object key = varDecl.getName().getValueKey();
          variableToPath.put(key, variablePaths);
        }
      }

      expr.getCaseClauses().accept(this);
      expr.getDefaultReturnExpression().accept(this);
    }

    /**
     * Visits the binding in its own scope and stores its referenced steps under the variable key.
     * A non-external prolog variable is stored even when nothing is referenced, as the empty set.
     * An external prolog variable gets a tree of its own: its document step, plus a child node()
     * step for non-document types.
     */
    public void visit(VarDecl expr) throws XQueryException {
      Object state = saveReferencedState(true);
      super.visit(expr);
      if (hasReferencedSteps() || 
          (expr.isProlog() && !expr.isExternal())) {
        final Object key = expr.getName().getValueKey();
        final Set paths = referencedSteps == null ? Collections.EMPTY_SET : referencedSteps;
        variableToPath.put(key, paths);
      }
      else if (expr.isProlog() && expr.isExternal()) {
        // external variable: create a set containing the document step
        // of its own tree
        final Object key = expr.getName().getValueKey();
        final String docID =
          ProjectionFactory.identifierFor(expr);
        assert(repository.get(docID) == null);
        final Step initialDocumentStep =
          ProjectionCompiler.createInitialDocumentStep(createTree(docID));
        Step mainPathStep = initialDocumentStep;
        // For an element-typed variable the set holds only the child node() step. For a document
        // type it holds the document step, added twice into the set, which keeps one. Any other
        // type holds both steps.
        if (expr.getXQType().isDocument() == false) {
            mainPathStep =
              mainPathStep.addNextStep(new Step((short) 2,
                                      NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));
        }
        Set paths = new HashSet();
        paths.add(mainPathStep);
        // a document is bound to a variable of any type but element(): its paths start at the document too
        if (!expr.getXQType().isElement()) paths.add(initialDocumentStep);
        variableToPath.put(key, paths);
      }
      restoreReferencedState(state);
    }

    /**
     * Prolog variables are translated lazily: the first reference with no stored set visits the
     * declaration with empty current steps, then restores them. A non-prolog variable with no
     * stored set adds nothing.
     */
    public void visit(VarName expr) throws XQueryException {
      final Object key = expr.getName().getValueKey();
      Set pst = (Set)variableToPath.get(key);
      do {
        if (pst != null) break;
        
        final VarDecl variableDeclaration = 
          expr.getVariableDeclaration();
        assert(variableDeclaration != null);
        if (variableDeclaration.isProlog() == false) break;
        if (variableToPath.containsKey(key)) break;

        final Step[] saveCurrentSteps = saveCurrentSteps(true);
        visit(variableDeclaration);
        restoreCurrentSteps(saveCurrentSteps);

        pst = (Set)variableToPath.get(key); 
        assert(pst != null);
      } while (false);
      addReferencedSteps(pst);

      super.visit(expr);
    }
    
    /**
     * The window variable is bound like any VarDecl, and every start and end position variable is
     * mapped to that same step set. Start variables are bound before the start condition is
     * visited and end variables before the end condition; both conditions are visited in scopes
     * whose references are dropped.
     */
    public void visit(WindowClause expr) throws XQueryException {
      final VarDecl varDecl = (VarDecl) expr;
      visit(varDecl);
      Set set = (Set)variableToPath.get(expr.getName().getValueKey());
      if (expr.hasStartItem()) {
        variableToPath.put(expr.getStartItem().getName().getValueKey(), set);
      }
      if (expr.hasStartPreviousItem()) {
        variableToPath.put(expr.getStartPreviousItem().getName().getValueKey(), set);
      }
      if (expr.hasStartNextItem()) {
        variableToPath.put(expr.getStartNextItem().getName().getValueKey(), set);
      }
      Object state = saveReferencedState(true);
      expr.getStartCondition().accept(this);
      restoreReferencedState(state);
      if (expr.hasEndItem()) {
        variableToPath.put(expr.getEndItem().getName().getValueKey(), set);
      }
      if (expr.hasEndPreviousItem()) {
        variableToPath.put(expr.getEndPreviousItem().getName().getValueKey(), set);
      }
      if (expr.hasEndNextItem()) {
        variableToPath.put(expr.getEndNextItem().getName().getValueKey(), set);
      }
      if (expr.hasEndCondition()) {
        state = saveReferencedState(true);
        expr.getEndCondition().accept(this);
        restoreReferencedState(state);
      }
    }

    /**
     * Predicates are visited with collecting off, so they add steps to the tree without widening
     * what the enclosing step refers to. Before that, predicates whose truth-value type from
     * NormalizeVisitor is 1 or 3 mark every current step positional.
     */
    private void visitStepPredicates(
      final StepExpr expr) throws XQueryException {

      assert(expr != null);

      if (expr.hasPredicates()) {
        final Object state = saveReferencedState(false);
        ExpressionList predicates = expr.getPredicates();
        
        for (ExpressionIterator iter = predicates.iterator(); iter.hasNext(); ) {
          final Expression predicate = iter.next();
          final int type = NormalizeVisitor.predicateTruthValueType(predicate.getXQTypeOrNone());

          // for these kinds of predicate truth values the current steps
          // are marked as positional
          if (type == 1 ||
              type == 3) {
            for (int i = 0; i < currentSteps.length; i++) {
              currentSteps[i].positional = true;
            }
          }
        }
        predicates.accept(this);

        restoreReferencedState(state);
      }
    }

    /**
     * Builds an element name test with node type 2. A wildcard name becomes "*" for both parts,
     * and the schema type is kept as toSchemaType returns it.
     */
    private NodeTest compile(final ElementTest test) {
      assert(test != null);
      String localPart = null;
      String namespaceURI = null;
      if (test.isElementNameWildcard()) {
        localPart = "*";
        namespaceURI = "*";
      } else {
        QName tn = test.getElementName();
        localPart = tn.getLocalPart();
        namespaceURI = tn.getNamespaceURI();
      }
      int schemaType = NodeTest.toSchemaType(test.getTypeName());
      return NodeTestFactory.createNameTest(
              2, 
              localPart,
              namespaceURI, 
              interning,
              schemaType);
    }

    /**
     * Registers the new tree at once, so a later repository.get with the same identifier finds it.
     */
    private Tree createTree(
      final String docID) {
      final Tree tree = new Tree(docID);
      repository.add(tree);
      return tree;
    }

    /** Save the current sub path steps, so that they can be restored later on.
     */
    private Step[] saveCurrentSteps(
      final boolean emptyCurrentSteps) {
      Step[] result = null;
      if (emptyCurrentSteps) {
        result = currentSteps;
        currentSteps = Step.EMPTY_ARRAY;
      } else {
        result = new Step[currentSteps.length];
        System.arraycopy(currentSteps, 0, result, 0, result.length);
      }
      assert(result != null);
      return result;
    }

    private void restoreCurrentSteps(
      final Step[] steps) {
      assert(steps != null);
      currentSteps = steps;
    }

    /**
     * Copies the set into a new array in the set's iteration order.
     */
    private void restoreCurrentSteps(
      final Set<Step> redStepSet) {
      assert(redStepSet != null);
      this.currentSteps = new Step[redStepSet.size()];
      redStepSet.toArray(this.currentSteps);
    }

    /**
     * Each current step gets its own Step sharing one NodeTest. The step returned by addNextStep
     * replaces the entry in place, and the created step is recorded as referenced.
     */
    private void addCurrentStep(
      final short    axis,
      final NodeTest nodeTest) {
      assert (nodeTest != null);
      assert (hasCurrentSteps());
      
      for (int i=0;i<currentSteps.length;i++) {
        final Step    step = new Step(axis, nodeTest);
        final Step    newStep = currentSteps[i].addNextStep(step);
        currentSteps[i] = newStep;
        addReferencedStep(step);
      }
    }

    private void appendCurrentSteps(
                    final Set returnStepSet) {
      for (int i=0;i<currentSteps.length;i++) {
        returnStepSet.add(currentSteps[i]);
      }
    }

    private Step[] getCurrentSteps() {
      return currentSteps;
    }

    private boolean hasCurrentSteps() {
      return currentSteps.length > 0;
    }
    
    /**
     * Keeps only the deepest step of a path: any referenced step that has the new step as a direct
     * next step is removed first. For example, with {A} referenced and B added under A, the set
     * becomes {B}. Nothing happens while collecting is off or for null.
     */
    private void addReferencedStep(
      final Step step) {
      if (collectReferencingSteps == false ||
          step == null) {
          return;
      }
      if (referencedSteps == null) {
          referencedSteps = new HashSet();
      } else {
          for (Iterator i = referencedSteps.iterator(); i.hasNext(); ) {
            Step root = (Step) i.next();
            for (int x = 0; x < root.nextSteps.length; x++) {
              if (root.nextSteps[x] == step) {
                i.remove();
                break;
              }
            }
          }
      }
      referencedSteps.add(step);
    }

    private void addReferencedSteps(
      final Set paths) {
      if (collectReferencingSteps == false || 
          paths == null) {
          return;
      }
      if (referencedSteps == null) {
        referencedSteps = new HashSet();
      }
      referencedSteps.addAll(paths);
    }
    
    private void addReferencedSteps(
      final Step[] paths) {
      if (collectReferencingSteps == false ||
          paths == null || 
          paths.length == 0) {
          return;
      }
      if (referencedSteps == null) {
          referencedSteps = new HashSet();
      }
      for (int i=0;i<paths.length;i++) {
          final Step step = paths[i];
          referencedSteps.add(step);
      }
    }

    private boolean hasReferencedSteps() {
      return referencedSteps != null && 
        referencedSteps.isEmpty() == false;
    }

    /**
     * Opens a nested scope. The enclosing set, created if null, gets a Boolean marker holding the
     * old collect flag and is returned as the token. The new scope starts with a null set and the
     * given flag. Example: an outer set {A} with collecting on becomes {A, TRUE}.
     */
    private Object saveReferencedState(
      final boolean collectReferencingSteps) {
      referencedSteps = (referencedSteps == null) ? new HashSet() : referencedSteps;
      assert(referencedSteps.contains(Boolean.TRUE) == false);
      assert(referencedSteps.contains(Boolean.FALSE) == false);
      // the saved set carries the old collect flag as a Boolean marker
      referencedSteps.add((this.collectReferencingSteps == true)? Boolean.TRUE : Boolean.FALSE);
      Object tmp = referencedSteps;
      this.collectReferencingSteps = collectReferencingSteps;
      referencedSteps = null;
      return tmp;
    }

    /**
     * Whichever marker is present decides the flag: if removing TRUE succeeds, the flag becomes
     * true; otherwise FALSE is removed and the negation gives false. Scopes must be closed in
     * reverse order of opening, and inner steps not copied out before the restore are lost.
     */
    private void restoreReferencedState(
      final Object state) {
      referencedSteps = (Set)state;
      assert(referencedSteps.contains(Boolean.TRUE) || referencedSteps.contains(Boolean.FALSE));
      collectReferencingSteps    = referencedSteps.remove(Boolean.TRUE)? true :
                                 !referencedSteps.remove(Boolean.FALSE);
    }
    
    /**
     * Reading a value needs only the text below a node, so each document, element or qualifying
     * node() step gets a descendant text() step with axis value 8.
     */
    private void atomizeReferencedSteps() {
      if (hasReferencedSteps() == false) return;

      for (Iterator i = referencedSteps.iterator(); i.hasNext(); ) {
        final Step step = (Step) i.next();
        if (needContentSelectorStep(step)) {
          // Add descendant::text() to document, element or node steps.
          final Step node =
            new Step((short) 8,
                     NodeTestFactory.createAnyTest(NodeTest.BITMASK_TEXT));
          step.addNextStep(node);
        }
      }
    }

    /**
     * Steps referenced at this point are kept with their whole content once translate finishes.
     */
    private void addReferencedStepsToReturnedSteps() {
      if (hasReferencedSteps() == false) return;

      assert(referencedSteps.contains(null) == false);
      returnedSteps.addAll(referencedSteps);
    }
  }

  /** Compile the query and return the resulting projection repository.
   */
  static ProjectionRepository compileQuery( 
          final MainModule module,
          final boolean interning,
          final boolean everythingProjected) throws XQueryException {
    assert(module != null);
    
    final ProjectionRepository result =
      new ProjectionRepository();
    
    final CompilerVisitor compilerVisitor =
      new CompilerVisitor(result, interning);
    // Translation starts with no current steps, so paths begin only at document calls, external
    // variables, and native or http functions.
    compilerVisitor.translate(module, Step.EMPTY_ARRAY);

    // The shared doc tree holds the paths of documents named by computed arguments; clones of its
    // first steps are added to every other tree, and the tree is then put back.
    Tree tmp = result.remove("ellefen://doc");
    if (tmp != null) {
      // Project all paths from ellefen://doc tree.
      Step[] newFirstSteps = new Step[tmp.firstSteps.length];
      for (Iterator titer = result.iterator();
           titer.hasNext(); ) {
              final Tree t = (Tree)titer.next();
              for (int i=0;i<newFirstSteps.length;i++) {
                newFirstSteps[i] = tmp.firstSteps[i].cloneStep();
              }
              t.addFirstSteps(newFirstSteps);
      } // titer next
      
      result.add(tmp);
    } // tmp not null
    
    // With everythingProjected set and a file collection seen, the reverse also happens: clones of
    // every other tree's first steps go into the shared doc tree, which is created if absent.
    if (everythingProjected && compilerVisitor.hasFileCollection) {
      // Project all paths of the other trees into the ellefen://doc tree.
      tmp = result.remove("ellefen://doc");
      if (tmp == null) {
        tmp = new Tree("ellefen://doc");
      }
      for (Iterator titer = result.iterator(); titer.hasNext(); ) {
        final Tree t = (Tree)titer.next();
        Step[] newFirstSteps = new Step[t.firstSteps.length];
        for (int i=0;i<newFirstSteps.length;i++) {
          newFirstSteps[i] = t.firstSteps[i].cloneStep();
        }
        tmp.addFirstSteps(newFirstSteps);
      } // titer next
      result.add(tmp);
    }

    return result;
  } // compileQuery
  
  static Tree compileExpression(
    final Expression expression, 
    final boolean interning, 
    final boolean addDocumentStep) throws XQueryException {
    assert(expression != null);

    // The tree has an empty identifier. Without addDocumentStep its first steps are empty, so
    // translation starts with no current steps.
    final Tree tree = new Tree("");
    
    if (addDocumentStep) {
        // Start the tree with a node() step.
        ProjectionCompiler.createInitialNodeStep(tree);
    }
    
    // The tree is wrapped in a repository, so trees created while translating, such as those for
    // document calls, go into that repository; only this tree is returned.
    final ProjectionRepository repository =
      new ProjectionRepository(tree);
    
      final CompilerVisitor compilerVisitor =
        new CompilerVisitor(repository, interning);
      compilerVisitor.translate(expression, tree.firstSteps);
    
    return tree;
  }
  
  /** Optimize the complete repository, including the doc() tree projection paths.
   *  Trees that project everything are marked and lose their steps.
   */
  static void optimize(final ProjectionRepository repository)
    throws XQueryException {
    assert(repository != null);

    repository.hasTree("ellefen://doc");

    // One TreeOptimizer is shared by all trees. A tree whose paths select everything is marked,
    // and its steps are dropped.
    final ListIterator treeIterator = repository.iterator();
    if (treeIterator.hasNext()) {

      final TreeOptimizer treeOptimizer = 
        new TreeOptimizer();

      while (treeIterator.hasNext()) {
        final Tree tree = (Tree)treeIterator.next();
        treeOptimizer.optimize(tree);
        if (isEverythingProjected(tree)) {
          tree.everythingProjected = true;
          tree.firstSteps = Step.EMPTY_ARRAY;
        }
      } // trees next
    }
  }

  /** Optimize only this tree.
   */
  static void optimize(final Tree tree) throws XQueryException {
    assert(tree != null);
    final TreeOptimizer treeOptimizer = new TreeOptimizer();
    treeOptimizer.optimize(tree);
  }
  
  /**
   * Follows one chain while each axis shares a bit with the mask and has no listeners. An any-kind
   * test gives true. An element node-kind test gives true with no children, continues with exactly
   * one child, and gives false otherwise; any other test gives false. Example: a document self
   * step followed by a node() step on axis 9 gives true, since 9 & 8 is non-zero.
   */
  static boolean isEverythingProjected(final Tree tree) {
      assert(tree != null);
      // Everything is projected, if the single path selects all nodes
      // (optionally below the document step and an element step)

      if (tree.firstSteps.length == 1) {
        Step step = tree.firstSteps[0];
        int axis = 9;
        
        if (step.axis == Step.BITMASK_SELF && step.nodeTest.isDocumentTest() && 
                step.listeners == null && 
                step.nextSteps.length == 1) {
            step = step.nextSteps[0];
            axis = 8;
            if (step.axis == Step.BITMASK_CHILD && step.nodeTest.isAnElementTest() && 
                    step.nextSteps.length == 1 && step.listeners == null) {
                step = step.nextSteps[0];
            }
        }
        
        while ( (step.axis & axis) != 0 &&
                step.listeners == null) {
          if (step.nodeTest.isAnyKindTest()) {
              return true;
          } else if (step.nodeTest.isNodeKindTest() && 
                  step.nodeTest.nodeTypeMask == NodeTest.BITMASK_ELEMENT) {
            if (step.nextSteps.length == 0) {
              return true;
            }
            if (step.nextSteps.length != 1) {
              return false;
            }
            step = step.nextSteps[0];
          } else {
            return false;
          }
        } // while
      } // length ==1
    return false;
  }
  
  /** Create the document node step and add it as first step of the tree.
   */
  static Step createInitialDocumentStep(
    final Tree tree) {
    assert(tree != null);
    
    // A new document step on axis value 1 is created and added on every call, even when the tree
    // already has one.
    final Step result =
      new Step((short) 1, NodeTestFactory.createAnyTest(NodeTest.BITMASK_DOCUMENT));
    tree.addFirstStep(result);
    
    return result;
  }

  /** Create node() as initial step.
   */
  static Step createInitialNodeStep(
    final Tree tree) {
    assert(tree != null);
    
    // Same as the document step, but with an any-kind test.
    final Step result =
    new Step((short) 1, NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));
    tree.addFirstStep(result);
    
    return result;
  }

  private ProjectionCompiler() {} // there is no reason to instantiate it

}
