package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

/**
 * This class contains an algebra visitor that aligns XProject nodes with SourceInfo boundaries.
 *
 * Where an operator without SourceInfo has a child with SourceInfo, a QFY XProject is
 * inserted above that child. Where an operator with SourceInfo has an XProject child,
 * that XProject is removed (or replaced by an XReturn).
 */
public class AlgebraSetXProject {

  /**
   * Makes sure that XProjects are properly aligned inside and outside of SourceInfos.
   * Inserts QFY conditions.
   *
   * @param algebra
   * @throws XQueryException
   */
  public static void setXProject(Algebra algebra) throws XQueryException {
    assert algebra!=null;
    assert algebra.getRoot()!=null;
    
    // The root is replaced because a root with SourceInfo that is not an XProject comes back
    // wrapped in a new XProject.
    algebra.setRoot(new AlgebraSetXProjectVisitor().setXProject(algebra.getRoot(), algebra));
  }

  /**
   * Only the subtree under operator is aligned. The caller must put the returned operator in its
   * place, because it may be a new XProject wrapping operator. Link checks still use the algebra
   * root.
   */
  public static XOperator setXProjectAt(XOperator operator, Algebra algebra) throws XQueryException {
    assert operator!=null;
    assert algebra!=null;
    assert algebra.getRoot()!=null;

    AlgebraSetXProjectVisitor visitor = new AlgebraSetXProjectVisitor();

    return visitor.setXProject(operator, algebra);
  }

  /**
   * Makes sure that XProjects are properly aligned inside and outside of SourceInfos.
   * Inserts QFY conditions.
   */
  private static class AlgebraSetXProjectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
    private XOperator root;

    private XOperator setXProject(XOperator operator, Algebra algebra) throws XQueryException {
      assert operator!=null;
      assert algebra!=null;
      assert algebra.getRoot()!=null;
      assert algebra.getAlgebraPrepareContext()!=null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator()!=null;

      this.algebra = algebra;
      this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      // root is the algebra root, not operator; visit(XProject) checks links against it.
      this.root = algebra.getRoot();

      operator.accept(this);

      // The top operator itself is never removed or substituted; only its descendants are.
      assert substitute==null;

      // operator kind 19 is XProject
      if (operator.getSourceInfo()==null || operator.getOperatorKind()==XOperator.XPROJECT) {
        return operator;
      }
      else {
       // A top operator with SourceInfo gets the same QFY XProject that a parent outside any
       // source would give it, unless it already is an XProject.
       return createXProjectVarQfyCal(operator, this.algebra);
      }
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XDJoin xdjoin) throws XQueryException {
      super.visit(xdjoin);

      visitXJoinOperator(xdjoin);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XEvery every) throws XQueryException {
      super.visit(every);

      visitMultiAryOperator(every);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XIf xif) throws XQueryException {
      super.visit(xif);

      XOperator thenChild = xif.getThenChild();
      XOperator elseChild = xif.getElseChild();

      if (xif.getSourceInfo() != null) {
        boolean didRemoveFromThenChild = false;
        boolean didRemoveFromElseChild = false;

        // Inside a source, XProject children are spliced out and their child takes the slot.
        if (thenChild.getOperatorKind() == XOperator.XPROJECT) {
          XProject thenProject = (XProject)thenChild;
          xif.setThenChild(thenProject.getChild());
          didRemoveFromThenChild = isRecalculateNeeded(thenProject);
        }

        if (elseChild.getOperatorKind() == XOperator.XPROJECT) {
          XProject elseProject = (XProject)elseChild;
          xif.setElseChild(elseProject.getChild());
          didRemoveFromElseChild = isRecalculateNeeded(elseProject);
        }

        // if any node changed, force a variable recalculation
        if (didRemoveFromThenChild || didRemoveFromElseChild) {
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
        // The flag may also have been set while visiting descendants, in which case this node
        // recalculates too.
        if (recalculateVariablesFlags.isSet()) {
          xif.calculateVariables();
        }
      }
      else {
        // Outside a source, only non-XProject children that carry SourceInfo are wrapped; an
        // existing XProject is left as the boundary.
        if (thenChild.getOperatorKind() != XOperator.XPROJECT && thenChild.getSourceInfo()!=null) {
          xif.setThenChild(createXProjectVarQfyCal(thenChild, algebra));
        }

        if (elseChild.getOperatorKind() != XOperator.XPROJECT && elseChild.getSourceInfo()!=null) {
          xif.setElseChild(createXProjectVarQfyCal(elseChild, algebra));
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XJoin xjoin) throws XQueryException {
      super.visit(xjoin);

      visitXJoinOperator(xjoin);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XLet xlet) throws XQueryException {
      super.visit(xlet);

      visitUnaryOperator(xlet);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XProject xproject) throws XQueryException {
      //
      // Call super if there is no SourceInfo, or if this XProject is linked to the root XProject
      //
      if (xproject.getSourceInfo()==null) {
        // Without SourceInfo, the subtree is aligned first. This XProject then adopts its child's
        // SourceInfo, so a child with SourceInfo is bounded by this XProject instead of getting a
        // new one.
        super.visit(xproject);

        // take over the SourceInfo of the child
        SourceInfo sourceInfoDescendant = xproject.getChild().getSourceInfo();
        if (sourceInfoDescendant!=null) {
          xproject.setSourceInfo(sourceInfoDescendant);
        }
      }
      else {
        // An XProject that already has SourceInfo is treated as aligned and its subtree is not
        // visited, unless the algebra root is an XProject linked to it.
        if (root.getOperatorKind() == XOperator.XPROJECT) {
          if (AlgebraUtil.isLink((XProject)root, xproject)) {
            super.visit(xproject);
          }
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XRename xrename) throws XQueryException {
      super.visit(xrename);

      visitUnaryOperator(xrename);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XReturn xreturn) throws XQueryException {
      super.visit(xreturn);

      visitUnaryOperator(xreturn);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSelect xselect) throws XQueryException {
      super.visit(xselect);

      visitUnaryOperator(xselect);
    }

    public void visit(XSequence sequence) throws XQueryException {
      super.visit(sequence);

      visitMultiAryOperator(sequence);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSome some) throws XQueryException {
      super.visit(some);

      visitMultiAryOperator(some);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XSort xsort) throws XQueryException {
      super.visit(xsort);

      visitUnaryOperator(xsort);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(XTransform xtransform) throws XQueryException {
      super.visit(xtransform);

      // An XTransform never carries SourceInfo, so only the wrapping branch applies.
      assert xtransform.getSourceInfo() == null;

      XOperator variablesChild = xtransform.getVariablesChild();
      XOperator modifyChild    = xtransform.getModifyChild();
      XOperator returnChild    = xtransform.getReturnChild();

      if (variablesChild.getOperatorKind() != XOperator.XPROJECT && variablesChild.getSourceInfo()!=null) {
        xtransform.setVariablesChild(createXProjectVarQfyCal(variablesChild, algebra));
      }

      if (modifyChild.getOperatorKind() != XOperator.XPROJECT && modifyChild.getSourceInfo()!=null) {
        xtransform.setModifyChild(createXProjectVarQfyCal(modifyChild, algebra));
      }

      if (returnChild.getOperatorKind() != XOperator.XPROJECT && returnChild.getSourceInfo()!=null) {
        xtransform.setReturnChild(createXProjectVarQfyCal(returnChild, algebra));
      }
    }

    public void visit(XWindow window) throws XQueryException {
      super.visit(window);

      XOperator child             = window.getChild();
      XOperator startConditionChild = window.getStartConditionChild();

      if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo()!=null) {
        window.setChild(createXProjectVarQfyCal(child, algebra));
      }
      if (startConditionChild.getOperatorKind() != XOperator.XPROJECT && startConditionChild.getSourceInfo()!=null) {
        window.setStartConditionChild(createXProjectVarQfyCal(startConditionChild, algebra));
      }

      // The end condition child is read only when hasEndConditionChild says it exists.
      if (window.hasEndConditionChild()) {
        XOperator endConditionChild = window.getEndConditionChild();
      
        if (endConditionChild.getOperatorKind() != XOperator.XPROJECT && endConditionChild.getSourceInfo()!=null) {
          window.setEndConditionChild(createXProjectVarQfyCal(endConditionChild, algebra));
        }
      }
    }

    /**
     * QFY and fixup children of a XJoinOperator.
     *
     * @param operator XJoinOperator to be QFY on both sides.
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
      assert operator!=null;

      XOperator leftChild  = operator.getLeftChild();
      XOperator rightChild = operator.getRightChild();

      if (operator.getSourceInfo() != null) {
        boolean didRemoveFromLeftChild  = false;
        boolean didRemoveFromRightChild = false;

        if (leftChild.getOperatorKind() == XOperator.XPROJECT) {
          XProject leftProject = (XProject)leftChild;
          operator.setLeftChild(leftProject.getChild());
          didRemoveFromLeftChild = isRecalculateNeeded(leftProject);
        }

        if (rightChild.getOperatorKind() == XOperator.XPROJECT) {
          XProject rightProject = (XProject)rightChild;
          operator.setRightChild(rightProject.getChild());
          didRemoveFromRightChild = isRecalculateNeeded(rightProject);
        }

        // if any node changed, force a variable recalculation
        if (didRemoveFromLeftChild || didRemoveFromRightChild) {
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
        if (recalculateVariablesFlags.isSet()) {
          operator.calculateVariables();
        }
      }
      else {
        // Not inside a source: add a QFY XProject above children that are.
        if (leftChild.getOperatorKind() != XOperator.XPROJECT && leftChild.getSourceInfo()!=null) {
          operator.setLeftChild(createXProjectVarQfyCal(leftChild, algebra));
        }

        if (rightChild.getOperatorKind() != XOperator.XPROJECT && rightChild.getSourceInfo()!=null) {
          operator.setRightChild(createXProjectVarQfyCal(rightChild, algebra));
        }
      }
    }

    /**
     * QFY the single child of a XUnaryOperator.
     *
     * @param operator XUnaryOperator to be QFY on child.
     */
    private void visitUnaryOperator(XUnaryOperator operator) throws XQueryException {
      assert operator!=null;

      XOperator child  = operator.getChild();

      if (operator.getSourceInfo() != null) {

        if (child.getOperatorKind() == XOperator.XPROJECT) {
          XProject xproject = (XProject)child;

          // Unlike joins and multi-ary operators, a unary parent may get an XReturn in place of
          // the removed XProject.
          operator.setChild(getSubstituteXProjectToRemove(xproject, operator));
          if (isRecalculateNeeded(xproject)) {
            recalculateVariablesFlags.setRecalculateAllVariables();
          }
        }
        if (recalculateVariablesFlags.isSet()) {
          operator.calculateVariables();
        }
      }
      else {
        // Not inside a source: add a QFY XProject above a child that is.
        if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo()!=null) {
          operator.setChild(createXProjectVarQfyCal(child, algebra));
        }
      }
    }

    /**
     * QFY all children of a XMultiAryOperator.
     *
     * @param operator XMultiAryOperator to be QFY on children.
     */
    private void visitMultiAryOperator(XMultiAryOperator operator) throws XQueryException {
      assert operator!=null;

      int numberOfChildren = operator.size();

      for (int iChild=0; iChild<numberOfChildren; iChild++) {
        XOperator child = operator.getChild(iChild);

        // The operator's SourceInfo does not change inside the loop, so all children take the same
        // branch.
        if (operator.getSourceInfo() != null) {

          if (child.getOperatorKind() == XOperator.XPROJECT) {
            XProject xproject = (XProject)child;

            operator.setChild(iChild, xproject.getChild());
            if (isRecalculateNeeded(xproject)) {
              recalculateVariablesFlags.setRecalculateAllVariables();
            }
          }
        }
        else {
          // Not inside a source: add a QFY XProject above children that are.
          if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo()!=null) {
            operator.setChild(iChild, createXProjectVarQfyCal(child, algebra));
          }
        }
      }

      // Variables are recalculated once, after every child slot is settled.
      if (recalculateVariablesFlags.isSet()) {
        operator.calculateVariables();
      }
    }

    /**
     * Creates a QFY XProject with Calculate on top of an Algebra operator child, with all necessary variables.
     *
     * @param  childToQfy XOperator to be qualified
     * @param  algebra context to create XOperator in, if necessary
     * @return XProject properly QFY XProject
     */
    private static XProject createXProjectVarQfyCal(XOperator childToQfy, Algebra algebra) throws XQueryException {
      assert childToQfy!=null;
      assert childToQfy.getSourceInfo()!=null;
      assert algebra!=null;

      // Get all declared variables.
      Set<String> allNeededVariables = childToQfy.getAllDeclaredVariables();

      // The declared variables are put into a set from getVarSet, sized to their count, rather
      // than handing over the child's own set.
      Set<String> variables = AlgebraUtil.getVarSet(allNeededVariables.size());

      variables.addAll(allNeededVariables);

      XProject xproject = AlgebraUtil.createXProjectVarQfyCal(variables, childToQfy, algebra);

      // The new XProject carries the child's SourceInfo. Because it is an XProject, a parent
      // outside the source never wraps it again.
      xproject.setSourceInfo(childToQfy.getSourceInfo());

      return xproject;
    }

    /**
     * Returns whether an XProject node declares fewer variables than its child.
     *
     * @param xproject XProject to be examined
     * @return whether the XProject removed some variables
     */
    private boolean isRecalculateNeeded(XProject xproject) {
      assert xproject!=null;
      // An XProject never declares more variables than its child. For example, if the child
      // declares $a and $b and the XProject keeps $a, then 1 < 2, so removing it exposes $b and
      // variables above must be recalculated.
      assert xproject.getAllDeclaredVariables().size()<=xproject.getChild().getAllDeclaredVariables().size();

      return xproject.getAllDeclaredVariables().size()<xproject.getChild().getAllDeclaredVariables().size();
    }

    /**
     * Returns the operator that replaces an XProject being removed: either its child,
     * or a "return $a" XReturn when the child is an XRename.
     *
     * @param xproject xproject that is a candidate to be removed
     * @param parent that contains xproject
     * @return XOperator to put in place of xproject
     */
    private XOperator getSubstituteXProjectToRemove(XProject xproject, XOperator parent) throws XQueryException {
      assert xproject!=null;
      assert xproject.getSourceInfo()!=null;
      assert parent!=null;
      // parent must be the direct unary parent of xproject.
      assert ((XUnaryOperator)parent).getChild()==xproject;

      XOperator child = xproject.getChild();

      //
      // An XRename child without positional variable is replaced by an XReturn,
      // unless the parent is of operator kind 10 or 13.
      //
      if (child.getOperatorKind() == XOperator.XRENAME) {
    	// The XReturn replacement applies only when the child, an XRename (kind 8), has no
    	// positional variable and the parent is neither kind 10 nor kind 13.
    	boolean bCondition = !((XRename)child).hasPositionalVariable();
    	if (bCondition) {
          int parentOperatorKind = parent.getOperatorKind();
          bCondition = (parentOperatorKind != 10) && (parentOperatorKind != 13);
    	}

        if (bCondition) {

          //
          // This case is only for QFY, make sure this is the case
          //
       assert xproject.getVariables().size()==1;

       // A QFY XProject over this XRename projects exactly one variable.
       String xprojectVar = (String)xproject.getVariables().iterator().next();
       assert xprojectVar != null;

       XRename xrename = (XRename)child;
       //
       // Create a return operator from projecting just the target variable
       //
       XQType returnVariableType = xrename.getXQTypeTargetVariable();

       // The projected variable must be the rename's target, since the XReturn returns that
       // variable with the target's type.
       assert xprojectVar.compareTo(xrename.getTargetVariable())==0;

       // Create an "return $xxx" XReturn operator.
       XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(xprojectVar, child, returnVariableType);

       // Give the XReturn the SourceInfo of the XProject being replaced.
       xreturn.setSourceInfo(xproject.getSourceInfo());
       return xreturn;
    	}
      }

      // Otherwise the XProject is dropped and its child takes its slot.
      return child;
    }
  }
}
