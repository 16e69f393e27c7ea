/*
 * Counts how many times each variable is referenced in an algebra operator tree and returns a map
 * from variable name to an Integer count. process sends the visitor down from the root through
 * accept. Each visit leaves its subtree's result in the shared currentVariableReferenceCounts and
 * currentVariableRenames fields: leaf operators start fresh ones, and inner operators add their
 * children's maps together. Expressions are counted by the inner
 * ExprVariableReferenceCountVisitor, which increments whatever map is current at that moment.
 * Children evaluated under a quantifier add extra counts. After the walk, the root's result
 * variable is counted, renamed counts are credited to their original names, and prolog variables
 * are reported to the PlanPrepareContext.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.algebra.AlgebraDefaultVisitor;
import com.ellefen.xquery.mediator.algebra.AlgebraGetSourceVariables;
import com.ellefen.xquery.mediator.algebra.ExprAllVisitor;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XDeclare;
import com.ellefen.xquery.mediator.algebra.XEvaluate;
import com.ellefen.xquery.mediator.algebra.XEvery;
import com.ellefen.xquery.mediator.algebra.XFunction;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XJoin;
import com.ellefen.xquery.mediator.algebra.XLet;
import com.ellefen.xquery.mediator.algebra.XOperator;
import com.ellefen.xquery.mediator.algebra.XOuterJoin;
import com.ellefen.xquery.mediator.algebra.XProject;
import com.ellefen.xquery.mediator.algebra.XQuantify;
import com.ellefen.xquery.mediator.algebra.XRename;
import com.ellefen.xquery.mediator.algebra.XReturn;
import com.ellefen.xquery.mediator.algebra.XSelect;
import com.ellefen.xquery.mediator.algebra.XSequence;
import com.ellefen.xquery.mediator.algebra.XSome;
import com.ellefen.xquery.mediator.algebra.XSort;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.mediator.algebra.XTag;
import com.ellefen.xquery.mediator.algebra.XTransform;
import com.ellefen.xquery.mediator.algebra.XUngroup;
import com.ellefen.xquery.mediator.algebra.XUpdate;
import com.ellefen.xquery.mediator.algebra.XWindow;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This visitor is used to determine the number of times each variable is
 * referenced.
 * Most operators propagate lower level counts upward by adding them.
 */
public class VariableReferenceCountVisitor extends AlgebraDefaultVisitor
{
  /**
   * All state is assigned in process, so process has to be the entry point; a visit started
   * directly would find exprVisitor null.
   */
  public VariableReferenceCountVisitor()
  {
  }

  /**
   * The steps run in a fixed order: traversal, root variable, renames, globals. Renames are folded
   * before processGlobalVariables reads the map, so a prolog variable also receives the counts of
   * its renamed aliases.
   */
  Map process(XOperator root, PlanPrepareContext planPrepareContext) throws XQueryException
  {
    this.planPrepareContext = planPrepareContext;
    // Because the expression visitor is an inner class, its increments always go to the map
    // currentVariableReferenceCounts refers to at call time, not to a map fixed here.
    exprVisitor = new ExprVariableReferenceCountVisitor();
    root.accept(this);
    specialRootTreatment(root);
    processRenames();
    processGlobalVariables(root);
    return currentVariableReferenceCounts;
  }

  public void visit(XDeclare x) throws XQueryException
  {
    // A declare is a leaf for counting purposes: it starts a fresh map and rename list instead of
    // extending the caller's.
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();

    Set vars = x.getAllDeclaredVariables();
    for (Iterator iter = vars.iterator(); iter.hasNext(); )
    {
      String name = (String) iter.next();
      // Declared variables get an entry of 0, so they appear in the result even when nothing
      // references them.
      addVariable(name);
    }
  }

  public void visit(XDJoin x) throws XQueryException
  {
    // parent is swapped and restored around the children, so savedParent is this join's own parent
    // and is checked against XProject below.
    XOperator savedParent = parent;
    parent = x;

    XOperator c0 = x.getLeftChild();
    c0.accept(this);
    // The left child's map must be kept here because visiting the right child replaces
    // currentVariableReferenceCounts; the left counts are then added into the right child's map,
    // which stays current.
    Map childVarCount0 = currentVariableReferenceCounts;
    List childRenames0 = currentVariableRenames;

    XOperator c1 = x.getRightChild();
    c1.accept(this);

    // If the right child is quantified and the parent is an XProject, then
    // do not triple count the left variables unless the parent declares one
    // of those variables.

    combineReferenceCounts(currentVariableReferenceCounts, childVarCount0);
    combineRenames(currentVariableRenames, childRenames0);

    boolean isRightChildQuantified = isChildQuantified(c1);
    // A non-null batch info from the plan generator forces the extra left counts even when no
    // child is quantified.
    boolean isInQueryPlan = ExecutionPlanGeneratorVisitor.GetBatchInfo(x, planPrepareContext, null) != null;
    // Example: a left-declared $a at count 1 under a quantified right child, with a parent that is
    // not an XProject, ends at 3.
    if (isRightChildQuantified && (!(savedParent instanceof XProject) || !SetUtility.intersectIsEmpty(((XProject)savedParent).getAllDeclaredVariables(), c0.getAllDeclaredVariables()))
        || isInQueryPlan)
    {
      // If the right child is quantified, or the join has batch info,
      // the left variables are tripled.
      increaseReferenceCountsTwice(c0.getAllDeclaredVariables());
    }

    boolean isLeftChildQuantified = isChildQuantified(c0);
    Expression expr = x.getExpression();
    if (null != expr)
    {
      // Each variable occurrence in the join expression gets one count, and the occurrences are
      // kept in exprVisitor.getVariables() for the loop below.
      exprVisitor.process(expr);

      if (isRightChildQuantified || isLeftChildQuantified)
      {
        Set allExternal = x.getAllExternalVariables();
        Set allLeftDeclared = c0.getAllDeclaredVariables();
        // getVariables is a list, so a variable written twice in the expression gets two extra
        // counts here.
        for (Iterator iter = exprVisitor.getVariables().iterator(); iter.hasNext(); )
        {
          String varName = (String) iter.next();
          if (allExternal.contains(varName)
              || (isRightChildQuantified && allLeftDeclared.contains(varName)))
          {
            // if rightQuantified, then this term is evaluated for each item in T,
            // so it's just like the right child is being evaluated multiple times
            increaseReferenceCount(varName);
          }
        }
      }
    }

    if (isLeftChildQuantified)
    {
      // Each right-side external variable not declared on the left gets one more count;
      // left-declared ones are skipped.
      Set alls = x.getAllRightExternalVariables();
      for (Iterator iter = alls.iterator(); iter.hasNext(); )
      {
        String varName = (String) iter.next();
        Set allLeftDeclared = x.getAllLeftDeclaredVariables();
        if (!allLeftDeclared.contains(varName))
        {
          // this right external variable is like the right child is being evaluated multiple times
          increaseReferenceCount(varName);
        }
      }
    }

    parent = savedParent;
  }

  public void visit(XEvaluate x) throws XQueryException
  {
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();
    // The result is only the expression's occurrences, one count each.
    exprVisitor.process(x.getExpression());
  }

  public void visit(XEvery x) throws XQueryException
  {
    processQuantifiedExpression(x);
  }

  public void visit(XFunction x) throws XQueryException
  {
    // With the double pass, f($x) gives $x a count of 2.
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();
    // Counted twice: the called function's plan may read each argument more than once.
    exprVisitor.process(x.getExpression());
    exprVisitor.process(x.getExpression());
  }

  public void visit(XIf x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator thenChild = x.getThenChild();
    thenChild.accept(this);
    // Renames are folded into each branch's own counts before the branches are merged, so both
    // sides are compared under their original names.
    processRenames();
    Map thenCounts = currentVariableReferenceCounts;
    XOperator elseChild = x.getElseChild();
    elseChild.accept(this);
    processRenames();
    // Branches merge by maximum, not sum, since only one runs: then $a=2 and else $a=1 give 2; a
    // name found only in then is copied, and a name only in else keeps its else count.
    for (Iterator iter = thenCounts.keySet().iterator(); iter.hasNext(); )
    {
      Object key = iter.next();
      Integer value = (Integer) currentVariableReferenceCounts.get(key);
      if (null == value)
      {
        currentVariableReferenceCounts.put(key, thenCounts.get(key));
      }
      else
      {
        // var only used in one of these cases (or both)
        // use max number of times used.
        Integer thenValue = (Integer) thenCounts.get(key);
        Integer elseValue = (Integer) currentVariableReferenceCounts.get(key);
        if (thenValue.intValue() > elseValue.intValue())
        {
          currentVariableReferenceCounts.put(key, thenValue);
        }
      }
    }

    Expression expr = x.getExpression();
    // Condition occurrences are added on top of the merged branch counts.
    exprVisitor.process(expr);

    String targetVariable = x.getTargetVariable();
    ArrayList srcVars = AlgebraGetSourceVariables.getSourceVariables(x);
    for (Iterator iter = srcVars.iterator(); iter.hasNext(); )
    {
      String srcVar = (String) iter.next();
      // Each source variable is recorded as the original name of the target, so counts on the
      // target are credited to it by processRenames.
      addRename(targetVariable, srcVar);
    }

    parent = savedParent;
  }

  public void visit(XJoin x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator c0 = x.getLeftChild();
    c0.accept(this);
    Map childVarCount0 = currentVariableReferenceCounts;
    List childRenames0 = currentVariableRenames;

    XOperator c1 = x.getRightChild();
    c1.accept(this);
    combineReferenceCounts(currentVariableReferenceCounts, childVarCount0);
    combineRenames(currentVariableRenames, childRenames0);

    // Same rule as for XDJoin but without the batch-info case: two extra counts per left-declared
    // variable when the right child is quantified, unless the parent is an XProject that declares
    // none of them.
    boolean isRightChildQuantified = isChildQuantified(c1);
    if (isRightChildQuantified && (!(savedParent instanceof XProject) || !SetUtility.intersectIsEmpty(((XProject)savedParent).getAllDeclaredVariables(), c0.getAllDeclaredVariables())))
    {
      increaseReferenceCountsTwice(c0.getAllDeclaredVariables());
    }

    boolean isLeftChildQuantified = isChildQuantified(c0);
    if (isLeftChildQuantified)
    {
      // When the left child is quantified, each right-declared variable gets two more counts as
      // well.
      increaseReferenceCountsTwice(c1.getAllDeclaredVariables());
    }

    Expression expr = x.getExpression();
    if (null != expr)
    {
      exprVisitor.process(expr);

      if (isRightChildQuantified || isLeftChildQuantified)
      {
        Set allExternal = x.getAllExternalVariables();
        Set allLeftDeclared = c0.getAllDeclaredVariables();
        for (Iterator iter = exprVisitor.getVariables().iterator(); iter.hasNext(); )
        {
          String varName = (String) iter.next();
          if (allExternal.contains(varName)
              || (isRightChildQuantified && allLeftDeclared.contains(varName)))
          {
            // if rightQuantified, then this term is evaluated for each item in T,
            // so it's just like the right child is being evaluated multiple times
            increaseReferenceCount(varName);
          }
        }
      }
    }

    if (isLeftChildQuantified)
    {
      Set alls = x.getAllRightExternalVariables();
      for (Iterator iter = alls.iterator(); iter.hasNext(); )
      {
        String varName = (String) iter.next();
        // Right external variables that are also left external are skipped, so each shared one
        // keeps its plain count.
        if (!x.getAllLeftExternalVariables().contains(varName))
        {
          // this right external variable is like the right child is being evaluated multiple times
          increaseReferenceCount(varName);
        }
      }
    }

    parent = savedParent;
  }

  public void visit(XLet x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator child = x.getChild();
    // When the child is an XReturn, only its child is visited, so the return's own target variable
    // is not counted here.
    if (child instanceof XReturn)
    {
      ((XReturn)child).getChild().accept(this);
    }
    else
    {
      child.accept(this);
    }

    // The let's source variable gets one count for the read the let performs.
    increaseReferenceCount(x.getSourceVariable());

    parent = savedParent;
  }

  public void visit(XOuterJoin x) throws XQueryException
  {
    // Outer joins don't occur in the physical algebra
    assert false : "XOuterJoin is not supported by the physical algebra";
  }

  public void visit(XProject x) throws XQueryException
  {
    XOperator savedParent = parent;
    // A project adds no counts; it only becomes the parent that joins below compare against.
    parent = x;

    XOperator child = x.getChild();
    child.accept(this);

    parent = savedParent;
  }

  public void visit(XRename x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator child = x.getChild();
    child.accept(this);

    // The rename is stored rather than applied, and is folded in later by processRenames or an XIf
    // visit.
    addRename(x.getTargetVariable(), x.getSourceVariable());

    parent = savedParent;
  }

  public void visit(XReturn x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    x.getChild().accept(this);
    // The target variable of the return is counted once, after the child's counts.
    increaseReferenceCount(x.getTargetVariable());

    parent = savedParent;
  }

  public void visit(XSelect x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator c = x.getChild();
    c.accept(this);

    exprVisitor.process(x.getExpression());

    if (isChildQuantified(c))
    {
      // When the child is quantified the predicate runs once per item, so each external variable
      // gets two extra counts.
      increaseReferenceCountsTwice(x.getAllExternalVariables());
    }

    parent = savedParent;
  }

  public void visit(XSequence x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    String targetVariable = x.getTargetVariable();

    // Each child starts a fresh map, so a separate total is needed; children's counts are summed
    // in child order.
    Map totalCounts = new HashMap();
    List totalRenames = new ArrayList();

    int n = x.size();
    for (int i = 0; i < n; ++i)
    {
      XOperator c = x.getChild(i);
      c.accept(this);

      combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
      combineRenames(totalRenames, currentVariableRenames);
    }

    currentVariableReferenceCounts = totalCounts;
    currentVariableRenames = totalRenames;

    ArrayList srcVars = AlgebraGetSourceVariables.getSourceVariables(x);
    for (Iterator iter = srcVars.iterator(); iter.hasNext(); )
    {
      String srcVar = (String) iter.next();
      addRename(targetVariable, srcVar);
    }

    parent = savedParent;
  }

  public void visit(XSome x) throws XQueryException
  {
    processQuantifiedExpression(x);
  }

  public void visit(XSort x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    XOperator child = x.getChild();
    child.accept(this);

    // Sort key occurrences are counted once, and a second time when the child is quantified.
    exprVisitor.process(x.getExpression());

    if (isChildQuantified(child))
    {
      exprVisitor.process(x.getExpression());
      // Example: a key $k under a quantified child gets 2 from the key expression, and each
      // declared variable gets two more counts.
      increaseReferenceCountsTwice(x.getAllDeclaredVariables());
    }

    parent = savedParent;
  }

  public void visit(XSource x) throws XQueryException
  {
    currentVariableReferenceCounts = new HashMap();
    // A source is a leaf, so its map starts empty before the double count.
    currentVariableRenames = new ArrayList();
    // Every external variable of a source is counted twice.
    increaseReferenceCountsTwice(x.getAllExternalVariables());
  }

  public void visit(XTag x) throws XQueryException
  {
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();
    // Only the tag expression's own occurrences are counted.
    exprVisitor.process(x.getExpression());
  }

  public void visit(XTransform x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    // Totals are summed over the variables, modify and return children, in that order.
    Map totalCounts = new HashMap();
    List totalRenames = new ArrayList();

    XOperator c = x.getVariablesChild();
    c.accept(this);
    combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
    combineRenames(totalRenames, currentVariableRenames);

    c = x.getModifyChild();
    c.accept(this);
    combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
    combineRenames(totalRenames, currentVariableRenames);

    c = x.getReturnChild();
    c.accept(this);
    combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
    combineRenames(totalRenames, currentVariableRenames);

    currentVariableReferenceCounts = totalCounts;
    currentVariableRenames = totalRenames;

    parent = savedParent;
  }

  public void visit(XUngroup x) throws XQueryException
  {
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();
    increaseReferenceCount(x.getSourceVariable());
    // The source variable of every ungroup is counted twice here, without
    // checking whether a window condition refers to it.
    increaseReferenceCount(x.getSourceVariable());
  }

  public void visit(XUpdate x) throws XQueryException
  {
    currentVariableReferenceCounts = new HashMap();
    currentVariableRenames = new ArrayList();
    // As with XTag, the result is just the expression's occurrences.
    exprVisitor.process(x.getExpression());
  }

  public void visit(XWindow x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    Map totalCounts = new HashMap();
    List totalRenames = new ArrayList();

    XOperator c0 = x.getChild();
    // The ungroup child is never visited; only its source variable is counted, once, at the end.
    assert c0 instanceof XUngroup;
    XOperator c1 = x.getStartConditionChild();
    c1.accept(this);
    // The extra counts go into the condition's own map before it is added to the totals.
    increaseReferenceCountsTwice(c1.getAllExternalVariables());
    combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
    combineRenames(totalRenames, currentVariableRenames);

    if (x.hasEndConditionChild())
    {
      c1 = x.getEndConditionChild();
      c1.accept(this);
      increaseReferenceCountsTwice(c1.getAllExternalVariables());
      combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
      combineRenames(totalRenames, currentVariableRenames);
    }

    currentVariableReferenceCounts = totalCounts;
    currentVariableRenames = totalRenames;
    // Added after the totals become current, so this single count lands in the window's result.
    increaseReferenceCount(((XUngroup) c0).getSourceVariable());

    parent = savedParent;
  }

  ////////////////////////////////////////

  // helpers

  private boolean isChildQuantified(XOperator c)
  {
    // Only quantifier values 2 and 3 are treated as quantified; every other value is not.
    int m = c.getQuantifier();
    return m == 2 || m == 3;
  }

  private void processQuantifiedExpression(XQuantify x) throws XQueryException
  {
    XOperator savedParent = parent;
    parent = x;

    int n = x.size();
    // A value of -1 means that no child is quantified and 0 means that only child 0 is, so child 0
    // gets no extra counts in both cases.
    int lastQuantifiedChild = -1;
    // Scanning from the end finds the highest index of a quantified child.
    for (int i = n - 1; i >= 0; --i)
    {
      XOperator c = x.getChild(i);
      if (isChildQuantified(c))
      {
        lastQuantifiedChild = i;
        break;
      }
    }

    XOperator c = x.getChild(0);
    c.accept(this);
    // Example with three children where only child 2 is quantified: lastQuantifiedChild is 2, so
    // children 0 and 1 get two extra counts on their declared variables and child 2 gets none.
    if (0 < lastQuantifiedChild)
    {
      increaseReferenceCountsTwice(c.getAllDeclaredVariables());
    }
    // Child 0's map itself becomes the running total; later children are added into it in place.
    Map totalCounts = currentVariableReferenceCounts;
    List totalRenames = currentVariableRenames;

    for (int i = 1; i < n; ++i)
    {
      c = x.getChild(i);
      c.accept(this);

      combineReferenceCounts(totalCounts, currentVariableReferenceCounts);
      combineRenames(totalRenames, currentVariableRenames);
      if (i < lastQuantifiedChild)
      {
        increaseReferenceCountsTwice(c.getAllDeclaredVariables());
      }
    }

    currentVariableReferenceCounts = totalCounts;
    currentVariableRenames = totalRenames;

    exprVisitor.process(x.getExpression());

    // If any child is quantified, including only child 0, each external variable of the operator
    // gets two extra counts.
    if (lastQuantifiedChild >= 0)
    {
      increaseReferenceCountsTwice(x.getAllExternalVariables());
    }

    parent = savedParent;
  }

  private void addVariable(String name)
  {
    // Existing counts are left untouched; only a missing name is entered at 0.
    Integer count = (Integer) currentVariableReferenceCounts.get(name);
    if (null == count)
      currentVariableReferenceCounts.put(name, new Integer(0));
  }

  private void increaseReferenceCount(String name)
  {
    // addVariable first guarantees a non-null Integer, so an unseen name goes from 0 to 1.
    addVariable(name);
    Integer count = (Integer) currentVariableReferenceCounts.get(name);
    currentVariableReferenceCounts.put(name,
                                       new Integer(count.intValue()+1));
  }

  private void combineReferenceCounts(Map totalCounts, Map childCounts)
  {
    // Sums in place into totalCounts: a shared key adds both counts, a key only in the child is
    // copied, and keys only in the total are kept.
    for (Iterator iter = childCounts.keySet().iterator(); iter.hasNext(); )
    {
      Object key = iter.next();
      Integer count = (Integer) totalCounts.get(key);
      if (null == count)
      {
        totalCounts.put(key, childCounts.get(key));
      }
      else
      {
        totalCounts.put(key, new Integer(((Integer)childCounts.get(key)).intValue() + count.intValue()));
      }
    }
  }

  private void combineRenames(List totalRenames, List childRenames)
  {
    // Renames are only appended here; they take effect when processRenames runs.
    totalRenames.addAll(childRenames);
  }

  /**
   * Adds two references for each variable in the set.
   */
  private void increaseReferenceCountsTwice(Set variables)
  {
    // Each name gains exactly 2, the same as calling increaseReferenceCount twice.
    for (Iterator iter = variables.iterator(); iter.hasNext(); )
    {
      String vname = (String) iter.next();
      increaseReferenceCount(vname);
      increaseReferenceCount(vname);
    }
  }

  private void addRename(String newName, String originalName)
  {
    // Renames accumulate in the current list and are carried upward with the counts by
    // combineRenames.
    currentVariableRenames.add(new VariableRename(newName, originalName));
  }

  private void specialRootTreatment(XOperator root) {

    // The root's result variable is counted once more, as if read by the caller of the plan; the
    // operator kind selects which class the root is cast to for its target variable.
    int rootOpKind = root.getOperatorKind();
    switch (rootOpKind)
    {
    case 3:
      increaseReferenceCount(((XEvery)root).getTargetVariable());
      break;
    case 4:
      increaseReferenceCount(((XIf)root).getTargetVariable());
      break;
    case 9:
      break;
    case 11:
      increaseReferenceCount(((XSequence)root).getTargetVariable());
      break;
    case 12:
      increaseReferenceCount(((XSome)root).getTargetVariable());
      break;
    case 14:
      // need to treat this variable count as someone needs this var
      Set vars = root.getAllDeclaredVariables();
      // This case expects exactly one declared variable; with an empty set, iter.next() throws
      // NoSuchElementException.
      Iterator iter = vars.iterator();
      increaseReferenceCount((String) iter.next());
      assert !iter.hasNext();
      break;
    case 18:
      increaseReferenceCount(((XFunction)root).getTargetVariable());
      break;
    default:
      assert false : "Operator should not be root";
    }
  }

  /**
   * Adds the counts of each renamed variable to its original name, then
   * clears the renames.
   */
  private void processRenames()
  {
    // iterate over renames, merge in current counts of renamed variable
    for (int i = currentVariableRenames.size() - 1; i >= 0; --i)
    {
      // Walking from the end lets chains propagate: with renames [b to a, then c to b] and counts
      // a=1, b=1, c=2, c is first added into b (b=3), then b into a (a=4).
      VariableRename rename = (VariableRename) currentVariableRenames.get(i);
      // A rename whose new name was never counted is skipped; the new name keeps its own count
      // after being added to the original.
      Integer newCount = (Integer) currentVariableReferenceCounts.get(rename.newName);
      if (null == newCount)
      {
        continue;
      }
      Integer origCount = (Integer) currentVariableReferenceCounts.get(rename.originalName);
      if (null == origCount)
      {
        currentVariableReferenceCounts.put(rename.originalName, newCount);
      }
      else
      {
        currentVariableReferenceCounts.put(rename.originalName, new Integer(origCount.intValue() + newCount.intValue()));
      }
    }
    // Clearing the list stops a later call from adding the same counts to the originals a second
    // time.
    currentVariableRenames.clear();
  }

  /**
   * For prolog-declared variables, passes their reference counts on to the
   * plan prepare context.
   */
  private void processGlobalVariables(XOperator root)
  {
    // Without an XDeclare nothing is reported to the context.
    XDeclare topDeclare = XDeclare.findXDeclare(root);
    if (topDeclare == null)
    {
      return;
    }

    Set vars = topDeclare.getAllDeclaredVariables();
    for (Iterator iter = vars.iterator(); iter.hasNext(); )
    {
      String vname = (String) iter.next();

      // Only prolog variables are reported; other declared variables are left out.
      if (!topDeclare.getVariable(vname).isProlog())
      {
        continue;
      }

      Integer count = (Integer)currentVariableReferenceCounts.get(vname);
      planPrepareContext.increaseReferenceCount(vname, count);
    }
  }

  ////////////////////////////////////////

  // inner classes

  /**
   * renames are applied if the new variable is defined.
   */
  class VariableRename
  {
    /**
     * During processRenames, the count of newName is added to originalName.
     */
    String newName;
    String originalName;

    VariableRename(String newName, String originalName)
    {
      this.newName = newName;
      this.originalName = originalName;
    }
  }

  ////////////////////////////////////////

  class ExprVariableReferenceCountVisitor extends ExprAllVisitor
  {
    /**
     * Occurrences from the last process call, in visit order and with duplicates; each call to
     * process starts a new list.
     */
    private List vars;

    public void process(Expression expr) throws XQueryException
    {
      vars = new ArrayList();
      // Counting happens during the visit itself, through the outer increaseReferenceCount.
      expr.accept(this);
    }

    public List getVariables()
    {
      return vars;
    }

    public void visit(VarName name) throws XQueryException
    {
      // The parameters are visited first, so their variables are counted before this one.
      super.visit(name); // visit the params
      assert name.getName().getPrefix() == null;
      // Only the local part is used as the key, so names match the plain variable names used by
      // the operators.
      String vname = name.getName().getLocalPart();
      vars.add(vname);
      increaseReferenceCount(vname);
    }
  }

  ////////////////////////////////////////

  // data members
  private XOperator parent;
  private PlanPrepareContext planPrepareContext;
  /**
   * Name-to-Integer counts for the subtree visited last; leaf visits replace it, so a parent saves
   * it before visiting another child.
   */
  private Map currentVariableReferenceCounts;
  /**
   * VariableRename entries that have not been folded into counts yet; they are built and replaced
   * together with the count map.
   */
  private List currentVariableRenames;
  /**
   * Created in process and reused for every expression; each call to its process resets only its
   * occurrence list.
   */
  private ExprVariableReferenceCountVisitor exprVisitor;
}
