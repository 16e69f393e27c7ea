/*
 * Represents one node of a projection path tree: an axis bitmask, a node test, the steps that
 * follow below it, an optional listener array and a positional flag. Steps link downward only
 * through nextSteps. visit walks a step and its whole subtree depth-first, calling the functor on
 * each step before its children. When given a stack, visit keeps the enclosing steps on it so a
 * functor can read the parent. Growing or shrinking nextSteps or listeners always copies into a
 * fresh array, so the shared EMPTY_ARRAY is never written. Static helpers map expression axis
 * codes to masks, combine two axes, and shrink a step list by letting same-axis steps replace each
 * other according to NodeTest.union.
 */
package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.ArrayIterator;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.FastStringBuffer;
import com.ellefen.xquery.util.TreeSerializer;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.ListIterator;
import java.util.Map;

public final class Step
{
  /**
   * Single-bit masks, except the two or-self axes, which also carry the SELF bit: 9 is 8|1 and 33
   * is 32|1, so a test such as (axis & BITMASK_SELF) matches self, descendant-or-self and
   * ancestor-or-self.
   */
  static final short BITMASK_SELF                = 1;
  static final short BITMASK_CHILD               = 2;
  static final short BITMASK_ATTRIBUTE           = 4;
  static final short BITMASK_DESCENDANT          = 8;
  static final short BITMASK_DESCENDANT_OR_SELF  = 9;
  static final short BITMASK_PARENT              = 16;
  static final short BITMASK_ANCESTOR            = 32;
  static final short BITMASK_ANCESTOR_OR_SELF    = 33;
  static final short BITMASK_FOLLOWING           = 64;
  static final short BITMASK_FOLLOWING_SIBLING   = 128;
  static final short BITMASK_PRECEDING           = 256;
  static final short BITMASK_PRECEDING_SIBLING   = 512;

  /**
   * Expected to hold one of the BITMASK constants, as the constructor asserts; makeSelfNode may
   * overwrite it later.
   */
  short axis;

  /**
   * Non-null from construction; cloneStep copies it through cloneNodeTest, and Tree.reset forwards
   * reset to it.
   */
  NodeTest nodeTest;

  /**
   * Child steps in insertion order; never null, since it starts as the shared EMPTY_ARRAY and
   * clearNextSteps restores that array.
   */
  Step[] nextSteps;

  /**
   * Null when the step has no listeners; clearListeners and removing the last listener through
   * iterateListeners both set it back to null, which is what hasListeners(true) checks.
   */
  StepListener[] listeners;
  
  /**
   * Copied by cloneStep and written to the log only when true.
   */
  boolean positional;

  /**
   * Maps an expression axis code to the corresponding step axis bitmask.
   */
  static short convertExpressionAxisToStepAxis(int axis)
  {
    short bitmapAxis = 0;
    switch(axis)
      {
      case 1201: // ancestor
        bitmapAxis = BITMASK_ANCESTOR;
        break;
      case 1204: // ancestor-or-self
        bitmapAxis = BITMASK_ANCESTOR_OR_SELF;
        break;
      case 1102: // attribute
        bitmapAxis = BITMASK_ATTRIBUTE;
        break;
      case 1100: // child
        bitmapAxis = BITMASK_CHILD;
        break;
      case 1101: // descendant
        bitmapAxis = BITMASK_DESCENDANT;
        break;
      case 1104: // descendant-or-self
        bitmapAxis = BITMASK_DESCENDANT_OR_SELF;
        break;
      case 1106: // following
        bitmapAxis = BITMASK_FOLLOWING;
        break;
      case 1105: // following-sibling
        bitmapAxis = BITMASK_FOLLOWING_SIBLING;
        break;
      case 1200: // parent
        bitmapAxis = BITMASK_PARENT;
        break;
      case 1203: // preceding
        bitmapAxis = BITMASK_PRECEDING;
        break;
      case 1202: // preceding-sibling
        bitmapAxis = BITMASK_PRECEDING_SIBLING;
        break;
      case 1103: // self
        bitmapAxis = BITMASK_SELF;
        break;
      default:
        // An unknown code trips this assertion; with assertions off the method returns 0, which
        // matches none of the mask tests.
        assert false;
      }
    assert bitmapAxis != 0;
    return bitmapAxis;
  }

  /**
   * This method returns the union axis for the specified axis.
   * If there is no valid union, the method returns 0.
   *
   * SELF
   *   -> SELF       = SELF
   *   -> CHILD      = NONE
   *   -> ATTRIBUTE  = NONE
   *   -> any other  = SELF-OR-DESCENDANT
   * CHILD
   *   -> SELF       = NONE
   *   -> CHILD      = CHILD
   *   -> ATTRIBUTE  = NONE
   *   -> any other  = the other axis
   * ATTRIBUTE
   *   -> SELF       = NONE
   *   -> CHILD      = NONE
   *   -> ATTRIBUTE  = ATTRIBUTE
   *   -> any other  = NONE
   * DESCENDANT
   *   -> SELF       = SELF-OR-DESCENDANT
   *   -> CHILD      = DESCENDANT
   *   -> ATTRIBUTE  = NONE
   *   -> DESCENDANT = DESCENDANT
   *   -> any other  = SELF-OR-DESCENDANT
   * SELF-OR-DESCENDANT
   *   -> SELF       = SELF-OR-DESCENDANT
   *   -> CHILD      = SELF-OR-DESCENDANT
   *   -> ATTRIBUTE  = NONE
   *   -> any other  = SELF-OR-DESCENDANT
   */
  static short unionAxis(short axis1, short axis2)
  {
    // axis PARENT should never be passed to this routine
    assert (axis1 != BITMASK_PARENT) && (axis2 != BITMASK_PARENT);

    // Any axis1 not handled below, such as ANCESTOR or FOLLOWING, leaves 0, meaning no union.
    short unionAxis = 0;
    switch(axis1)
      {
      case BITMASK_ATTRIBUTE:
        // union with axis1 ATTRIBUTE is only okay when axis2 is also ATTRIBUTE
        unionAxis = (axis2 == BITMASK_ATTRIBUTE) ? BITMASK_ATTRIBUTE : 0;
        break;
      case BITMASK_CHILD:
        // union with axis1 CHILD is okay with anything except axis2 SELF or ATTRIBUTE
        unionAxis = ((axis2 == BITMASK_SELF) || (axis2 == BITMASK_ATTRIBUTE)) ? 0 : axis2;
        break;
      case BITMASK_DESCENDANT_OR_SELF:
        // union with axis1 DESCENDANT-OR-SELF is okay with anything except axis2 ATTRIBUTE
        unionAxis = (axis2 == BITMASK_ATTRIBUTE) ? 0 : BITMASK_DESCENDANT_OR_SELF;
        break;
      // Example: DESCENDANT with CHILD stays DESCENDANT (8), but DESCENDANT with SELF widens to
      // DESCENDANT_OR_SELF (9), so the node itself stays included.
      case BITMASK_DESCENDANT:
        // union with axis1 DESCENDANT is okay with anything except axis2 ATTRIBUTE
        unionAxis = (axis2 == BITMASK_ATTRIBUTE) ? 0 :
         ((axis2 == BITMASK_CHILD) || (axis2 == BITMASK_DESCENDANT)) ? BITMASK_DESCENDANT : BITMASK_DESCENDANT_OR_SELF;
        break;
      case BITMASK_SELF:
        // union with axis1 SELF is okay with anything except axis2 CHILD or ATTRIBUTE
        unionAxis = ((axis2 == BITMASK_CHILD) || (axis2 == BITMASK_ATTRIBUTE)) ? 0 :
          (axis2 == BITMASK_SELF) ? BITMASK_SELF : BITMASK_DESCENDANT_OR_SELF;
        break;
      }
    return unionAxis;
  }

  /**
   * This method reduces a given set of steps to its most specific implementation.
   */
  public static Step[] reduceToMostSpecific(Step[] steps)
  {
    // for the default case there is no need for further processing
    if ((steps == null) || (steps.length <= 1)) return steps;

    // The first step always survives as the seed; each later step either replaces one same-axis
    // survivor or is appended, keeping first-seen order. Example: for [A child, B attribute, C
    // child], where union of C with A returns C's test, the result is [C, B].
    Step[] reducedSteps = new Step[] {steps[0]};

    int ii, jj;
    for (ii = 1; ii < steps.length; ii++)
    {
      Step checkStep = steps[ii];
      for (jj = 0; jj < reducedSteps.length; jj++)
      {
        Step reducedStep = reducedSteps[jj];
        if (checkStep.axis == reducedStep.axis)
        {
          // Identity check: the later step wins only when union, called with 1, returns
          // checkStep's own nodeTest object; otherwise the scan moves on to the next survivor.
          if (checkStep.nodeTest.union(reducedStep.nodeTest, (short) 1) == checkStep.nodeTest)
          {
            // Only the first matching survivor is replaced; nulling checkStep tells the code below
            // not to append it.
            reducedSteps[jj] = checkStep;
            checkStep = null;
            break;
          }
        }
      }
      if (checkStep != null)
      {
        Step[] oldReducedSteps = reducedSteps;
        reducedSteps = new Step[oldReducedSteps.length + 1];
        System.arraycopy(oldReducedSteps, 0, reducedSteps, 0, oldReducedSteps.length);
        reducedSteps[oldReducedSteps.length] = checkStep;
      }
    }

    return reducedSteps;
  }

  /**
   * Asserts a known axis and a non-null test; a new step has no next steps, no listeners and is
   * not positional.
   */
  Step(short axis, NodeTest nodeTest)
  {
    assert (axis == BITMASK_SELF)
      || (axis == BITMASK_CHILD)
      || (axis == BITMASK_ATTRIBUTE)
      || (axis == BITMASK_DESCENDANT)
      || (axis == BITMASK_DESCENDANT_OR_SELF)
      || (axis == BITMASK_PARENT)
      || (axis == BITMASK_ANCESTOR)
      || (axis == BITMASK_ANCESTOR_OR_SELF)
      || (axis == BITMASK_FOLLOWING)
      || (axis == BITMASK_FOLLOWING_SIBLING)
      || (axis == BITMASK_PRECEDING)
      || (axis == BITMASK_PRECEDING_SIBLING);
    assert nodeTest != null;

    this.axis = axis;
    this.nodeTest = nodeTest;
    this.nextSteps = EMPTY_ARRAY;
    this.listeners = null;
    this.positional = false;
  }

  private String getAxisAsString()
  {
    switch(axis)
      {
      case BITMASK_SELF:                return "self";
      case BITMASK_CHILD:               return "child";
      case BITMASK_ATTRIBUTE:           return "attribute";
      case BITMASK_DESCENDANT:          return "descendant";
      case BITMASK_DESCENDANT_OR_SELF:  return "descendant-or-self";
      case BITMASK_PARENT:              return "parent";
      case BITMASK_ANCESTOR:            return "ancestor";
      case BITMASK_ANCESTOR_OR_SELF:    return "ancestor-or-self";
      case BITMASK_FOLLOWING:           return "following";
      case BITMASK_FOLLOWING_SIBLING:   return "following-sibling";
      case BITMASK_PRECEDING:           return "preceding";
      case BITMASK_PRECEDING_SIBLING:   return "preceding-sibling";
      default:
        assert false;
      }

    // Reached only when assertions are off and axis holds none of the constants.
    return "UnknownAxis";
  }

  // package scoped
  Step addNextStep(Step newStep)
  {
    // Grows by copying into a new array one slot longer, so the shared EMPTY_ARRAY is never
    // modified; the new step is returned so callers can keep building from it.
    assert newStep != null;
    final Step[] nextSteps = this.nextSteps;
    this.nextSteps = new Step[nextSteps.length + 1];
    System.arraycopy(nextSteps, 0, this.nextSteps, 0, nextSteps.length);
    this.nextSteps[nextSteps.length] = newStep;
    return newStep;
  }

  // package scoped
  void addNextSteps(Step[] newSteps)
  {
    // The given steps are appended by reference, not cloned, so they stay shared with any other
    // holder; an empty array leaves nextSteps untouched.
    assert newSteps != null;
    if (newSteps.length == 0) return;
    final Step[] nextSteps = this.nextSteps;
    this.nextSteps = new Step[nextSteps.length + newSteps.length];
    System.arraycopy(nextSteps, 0, this.nextSteps, 0, nextSteps.length);
    System.arraycopy(newSteps, 0, this.nextSteps, nextSteps.length, newSteps.length);
  }

  public Step removeNextStep(Step step)
  {
    assert step != null;
    // Matches by identity and removes only the first occurrence, returning it; null means the step
    // was not a direct child. Example: removing index 1 of four copies entry 0, then entries 2 and
    // 3, into a three-slot array.
    for (int ii = 0; ii < nextSteps.length; ii++)
      {
        if (nextSteps[ii] == step)
          {
            final Step[] oldNextSteps = nextSteps;
            nextSteps = new Step[oldNextSteps.length - 1];
            System.arraycopy(oldNextSteps, 0, this.nextSteps, 0, ii);
            System.arraycopy(oldNextSteps, ii + 1, this.nextSteps, ii, this.nextSteps.length - ii);
            return step;
          }
      }
    return null;
  }

  void clearNextSteps()
  {
    nextSteps = EMPTY_ARRAY;
  }

  public void addListener(StepListener listener) 
  {
    if (listener == null) return;
    // Null listeners are ignored; the first listener creates a one-element array, and later ones
    // are appended, duplicates included.
    if (listeners == null)
      {
        listeners = new StepListener[] {listener};
      }
    else
      {
        final StepListener[] oldListeners = listeners;
        listeners = new StepListener[oldListeners.length + 1];
        System.arraycopy(oldListeners, 0, listeners, 0, oldListeners.length);
        listeners[oldListeners.length] = listener;
      }
  }

  public void clearListeners() 
  {
    listeners = null;
  }

  public ListIterator iterateListeners()
  {
    // ListenerIterator is therefore only ever built over a non-empty array.
    if ((listeners == null) || (listeners.length == 0)) return EmptyIterator.Instance;
    return new ListenerIterator();
  }

  public boolean hasListeners() throws XQueryException
  {
    return hasListeners(false);
  }

  public boolean hasListeners(boolean localOnly) throws XQueryException
  {
    boolean result = false;
    // The non-local form searches this step and every step below it, because visit covers the
    // whole subtree; no stack is needed, since the functor only inspects each step.
    if (!localOnly)
    {
      HasStepListenerFunctor vf = new HasStepListenerFunctor();
      visit(null, null, vf);
      result = vf.found;
    }
    else
    {
      result = (listeners != null);
    }
    return result;
  }

  Step cloneStep()
  {
    return cloneStep(false);
  }

  Step cloneStep(boolean cloneState)
  {
    // Deep copy of the subtree: next steps are cloned recursively, and cloneState reaches every
    // node test clone. The listener array is copied, but the listener objects themselves are
    // shared.
    Step newStep = new Step(axis, nodeTest.cloneNodeTest(cloneState));
    newStep.positional = positional;
    if (listeners != null)
      {
        if (listeners.length == 0)
          {
            newStep.listeners = listeners;
          }
        else
          {
            newStep.listeners = new StepListener[listeners.length];
            System.arraycopy(listeners, 0, newStep.listeners, 0, listeners.length);
          }
      }
    if (nextSteps.length > 0)
      {
        newStep.nextSteps = new Step[nextSteps.length];
        for (int ii = 0; ii < nextSteps.length; ii++)
          {
            newStep.nextSteps[ii] = nextSteps[ii].cloneStep(cloneState);
          }
      }
    return newStep;
  }

  public boolean hasAttributeAxis()
  {
    // Only BITMASK_ATTRIBUTE carries bit 4, so this is true just for the attribute axis.
    return (axis & BITMASK_ATTRIBUTE) != 0;
  }

  public boolean hasSelfAxis()
  {
    // Bit 1 is set for self (1), descendant-or-self (9) and ancestor-or-self (33).
    return (axis & BITMASK_SELF) != 0;
  }

  public boolean hasDescendantAxis() throws XQueryException
  {
    // Searches the whole subtree; the functor's & 8 test is true for descendant (8) and
    // descendant-or-self (9).
    HasDescendantAxisFunctor vf = new HasDescendantAxisFunctor();
    visit(null, null, vf);
    return vf.found;
  }

  public void projectAllDescendantNodes() 
  {
    if (nodeTest.isTextTest())
      {
        // a text node has no descendants to project
        return;
      }
      	
    // Appends rather than replaces, so existing next steps stay alongside the new descendant step
    // with its any-kind test.
    addNextStep(new Step(BITMASK_DESCENDANT, NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));
  }

  public void makeSelfNode() 
  {
    // Only axis and test change; next steps, listeners and the positional flag are kept.
    axis = BITMASK_SELF;
    nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND);
  }

  public Step getParent(Tree tree) throws XQueryException
  {
    assert tree != null;
    // Walks the given tree with a real stack, because GetParentFunctor reads the stack top when it
    // meets this step; the result is null for a first step or for a step not in the tree.
    final GetParentFunctor vf = new GetParentFunctor();
    tree.visit(new UnsynchronizedStack(), vf);
    return vf.parent;
  }

  public void visit(Tree tree, UnsynchronizedStack stack, VisitFunctor vf) throws XQueryException
  {
    assert vf != null;
      {
        // The functor sees this step before it is pushed, so at that moment the stack top is its
        // parent, or the stack is empty for a first step.
        vf.visit(tree, stack, this);
      
        if (stack != null) stack.push(this);
        {
          for (int ii = 0; ii < nextSteps.length; ii++)
            {
              nextSteps[ii].visit(tree, stack, vf);
            }
        }
        // Popping after the children restores the stack for the sibling visited next; a null stack
        // skips all of this bookkeeping.
        if (stack != null) { assert stack.peek() == this; stack.pop(); }
      }
  }

  /**
   * log ourselves to the specified TreeSerializer object
   */
  void log(TreeSerializer out, Map attrs)
  {
    // attrs is one scratch map passed down the recursion, so it must arrive empty for each step.
    attrs.put("axis", getAxisAsString());
    attrs.put("test", nodeTest.toString());
    if (positional)
      {
        attrs.put("positional", Boolean.toString(positional));
      }
    if (listeners != null)
      {
        FastStringBuffer buf = new FastStringBuffer();
        buf.append("[");
        for (int ii = 0; ii < listeners.length; ii++)
          {
            if (ii > 0)
              {
                buf.append(", ");
              }
            buf.append(listeners[ii].toString());
          }
        buf.append("]");
        attrs.put("listeners", buf.toString());
      }
    // Clearing right after beginNode hands the children an empty map; without it they would
    // inherit this step's axis, test and listener entries.
    out.beginNode("step", attrs);attrs.clear();
    {
      for (int ii = 0; ii < nextSteps.length; ii++)
        {
          nextSteps[ii].log(out, attrs);
        }
    }
    out.endNode();
  }

  public String toString()
  {
    // Produces, for example, child:: followed by the node test's own string.
    StringBuffer buf = new StringBuffer();
    buf.append(getAxisAsString());
    buf.append("::");
    buf.append(nodeTest.toString());
    return buf.toString();
  }

  //-----------------------------------------------------------------------
  static final Step[] EMPTY_ARRAY = new Step[0];

  /**
   * Callback for visit; it receives the tree and stack given to visit, either of which may be
   * null, and the step being visited.
   */
  public interface VisitFunctor
  {
    public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException;
  }

  private static class HasDescendantAxisFunctor implements VisitFunctor
  {
    public boolean found = false;
    public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException
    {
      // Once found, the check is skipped, but visit still walks the rest of the subtree.
      if (found) return;
      if ((step.axis & BITMASK_DESCENDANT) != 0)
        {
          found = true;
        }
    }
  }

  private static class HasStepListenerFunctor implements VisitFunctor
  {
    public boolean found = false;
    public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException
    {
      if (found) return;
      if (step.listeners != null)
        {
          found = true;
        }
    }
  }

  /**
   * Inner class so it can compare each visited step with the step whose parent is wanted; it needs
   * a non-null stack.
   */
  private class GetParentFunctor implements VisitFunctor
  {
    public Step parent = null;
    public void visit(Tree tree, UnsynchronizedStack stack, Step step) throws XQueryException
    {
      if (step == Step.this)
        {
          if (!stack.empty())
            {
              // A second hit would mean the same step object occurs twice in the tree.
              assert parent == null;
              parent = (Step) stack.peek();
            }
        }
    }
  }

  /**
   * Keeps the listeners field in step with edits made through the iterator, since each add or
   * remove hook stores its new array back into listeners.
   */
  private class ListenerIterator extends ArrayIterator
  {
    ListenerIterator()
    {
      super(listeners);
    }
    protected Object[] addToArray(Object[] objs, int index, Object obj)
    {
      assert objs == listeners;
      StepListener[] newListeners;
      if (objs.length == 0)
        {
          listeners = new StepListener[] { (StepListener) obj };
          newListeners = listeners;
        }
      else
        {
          // Insertion shifts later entries up by one: inserting at index 1 into two listeners
          // copies slot 0, moves slot 1 to slot 2, and puts the new listener in slot 1.
          newListeners = new StepListener[objs.length + 1];
          System.arraycopy(objs, 0, newListeners, 0, index);
          System.arraycopy(objs, index, newListeners, index + 1, (objs.length - index));
          newListeners[index] = (StepListener) obj;
          listeners = newListeners;
        }
      return newListeners;
    }
    protected Object[] removeFromArray(Object[] objs, int index)
    {
      assert objs == listeners;
      Object[] newListeners;
      // Removing the only listener resets listeners to null, so hasListeners(true) then reports
      // false.
      if (objs.length == 1)
        {
          assert index == 0;
          newListeners = EMPTY_ARRAY;
          listeners = null;
        }
      else
        {
          newListeners = new StepListener[objs.length - 1];
          System.arraycopy(objs, 0, newListeners, 0, index);
          System.arraycopy(objs, index + 1, newListeners, index, objs.length - index - 1);
          listeners = (StepListener[]) newListeners;
        }
      return newListeners;
    }
    protected Object[] setInArray(Object[] objs, int index, Object obj)
    {
      assert objs == listeners;
      // Replacement is done in place, as the array length does not change.
      objs[index] = (StepListener) obj;
      return objs;
    }
  }
}
