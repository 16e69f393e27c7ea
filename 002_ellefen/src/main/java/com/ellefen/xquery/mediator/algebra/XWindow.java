/*
 * Models a windowing step in the query algebra. It is a unary operator that takes the items bound
 * to a source variable in its child's output and binds windows of them to a target variable. Each
 * window has a start condition subtree, an optional end condition subtree, and up to four named
 * variables per condition: item, position, previous and next. Callers build it with the
 * constructor and setters, then call calculateVariables to derive the declared and external
 * variable sets, and calculateQuantifiers to derive the XQType of every bound variable. The XQType
 * getters assert that calculateQuantifiers has already run, and setTypeDeclaration must come
 * before it. cloneOperator deep-copies the child and condition subtrees but shares the computed
 * XQType objects.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

public class XWindow extends XUnaryOperator {
  
  /**
   * The two window kinds the constructor accepts; any other value fails its assertion, so getType
   * always returns one of these when assertions are enabled.
   */
  public static final int TUMBLING = 0;
  public static final int SLIDING = 1;
  
  private String sourceVariable;
  private String targetVariable;
  /**
   * Stays null until calculateQuantifiers fills it, which lets setTypeDeclaration check it to
   * enforce that the declaration comes first.
   */
  private com.ellefen.xquery.typing.XQType xqtypeTargetVariable = null;
  private SequenceType typeDeclaration = null;
  private boolean hasTypeDeclaration;
  
  private int type; // 0 = tumbling, 1 = sliding
  
  /**
   * A null condition variable name means the clause binds no such variable, and each has method
   * tests exactly that; the matching xqtype field is filled only by calculateQuantifiers.
   */
  private String startItem;
  private com.ellefen.xquery.typing.XQType xqtypeStartItem;
  private String startItemPosition;
  private com.ellefen.xquery.typing.XQType xqtypeStartItemPosition;
  private String startPreviousItem;
  private com.ellefen.xquery.typing.XQType xqtypeStartPreviousItem;
  private String startNextItem;
  private com.ellefen.xquery.typing.XQType xqtypeStartNextItem;
  /**
   * The getter does not check for null, but calculateAllExternalVariables and cloneOperator
   * dereference this field, so it must be set before either of them runs.
   */
  private XOperator startConditionChild;

  /**
   * A plain flag that cloneOperator copies; nothing else in this class reads it.
   */
  private boolean onlyEnd;

  private String endItem;
  private com.ellefen.xquery.typing.XQType xqtypeEndItem;
  private String endItemPosition;
  private com.ellefen.xquery.typing.XQType xqtypeEndItemPosition;
  private String endPreviousItem;
  private com.ellefen.xquery.typing.XQType xqtypeEndPreviousItem;
  private String endNextItem;
  private com.ellefen.xquery.typing.XQType xqtypeEndNextItem;
  /**
   * The end condition is optional: null means there is none, and the variable and clone code test
   * for that before using it.
   */
  private XOperator endConditionChild;
  
  /**
   * The constructor sets only the kind, the two variable names and the input; conditions, their
   * variables and the type declaration are attached afterwards through the setters.
   */
  XWindow(int type, String sourceVariable, String targetVariable, XOperator child) {
    super(child);

    assert type == TUMBLING || type == SLIDING;
    assert sourceVariable != null;
    assert targetVariable != null;
    assert child != null;

    this.sourceVariable = sourceVariable;
    this.targetVariable = targetVariable;
    this.type = type;
  }
  
  public String getSourceVariable() {
    return this.sourceVariable;
  }
  
  public void setSourceVariable(String sourceVariable) {
    assert sourceVariable != null;
    this.sourceVariable = sourceVariable;
  }
  
  public String getTargetVariable() {
    return this.targetVariable;
  }

  public void setTargetVariable(String targetVariable) {
    assert targetVariable != null;
    this.targetVariable = targetVariable;
  }


  /**
   * Valid only after calculateQuantifiers, since it reads the derived target type.
   */
  public int getQuantifierTargetVariable() {
    assert xqtypeTargetVariable != null;
    return xqtypeTargetVariable.quantifier();
  }

  public com.ellefen.xquery.typing.XQType getXQTypeTargetVariable() {
    assert xqtypeTargetVariable != null;
    return xqtypeTargetVariable;
  }

  /**
   * This can be called only once, and only before calculateQuantifiers: it asserts that no
   * declaration is stored and no target type is derived yet, so a second call or a late call
   * fails.
   */
  public void setTypeDeclaration(SequenceType typeDeclaration) {
    assert typeDeclaration != null;
    assert xqtypeTargetVariable == null;
    assert this.typeDeclaration == null;
    assert hasTypeDeclaration == false;
    this.typeDeclaration = typeDeclaration;

    hasTypeDeclaration = true;
  }
  
  public SequenceType getTypeDeclaration() {
    assert hasTypeDeclaration;
    assert typeDeclaration != null;
    return typeDeclaration;
  }

  public boolean hasTypeDeclaration() {
    return hasTypeDeclaration;
  }

  
  public int getType() {
    return type;
  }
  
  public boolean hasStartItem() {
    return startItem != null;
  }
  
  public String getStartItem() {
    return startItem;
  }
  
  public void setStartItem(String startItem) {
    this.startItem = startItem;
  }
  
  public boolean hasStartItemPosition() {
    return startItemPosition != null;
  }

  public String getStartItemPosition() {
    return startItemPosition;
  }

  public void setStartItemPosition(String startItemPosition) {
    this.startItemPosition = startItemPosition;
  }
  
  public boolean hasStartPreviousItem() {
    return startPreviousItem != null;
  }

  public String getStartPreviousItem() {
    return startPreviousItem;
  }

  public void setStartPreviousItem(String startPreviousItem) {
    this.startPreviousItem = startPreviousItem;
  }

  public boolean hasStartNextItem() {
    return startNextItem != null;
  }

  public String getStartNextItem() {
    return startNextItem;
  }

  public void setStartNextItem(String startNextItem) {
    this.startNextItem = startNextItem;
  }

  public XOperator getStartConditionChild() {
    return startConditionChild;
  }

  public void setStartConditionChild(XOperator startConditionChild) {
    assert startConditionChild != null;
    this.startConditionChild = startConditionChild;
  }
  
  public boolean isOnlyEnd() {
    return onlyEnd;
  }

  public void setOnlyEnd(boolean onlyEnd) {
    this.onlyEnd = onlyEnd;
  }
  
  public boolean hasEndItem() {
    return endItem != null;
  }

  public String getEndItem() {
    return endItem;
  }

  public void setEndItem(String endItem) {
    this.endItem = endItem;
  }

  public boolean hasEndItemPosition() {
    return endItemPosition != null;
  }

  public String getEndItemPosition() {
    return endItemPosition;
  }

  public void setEndItemPosition(String endItemPosition) {
    this.endItemPosition = endItemPosition;
  }
  
  public boolean hasEndPreviousItem() {
    return endPreviousItem != null;
  }

  public String getEndPreviousItem() {
    return endPreviousItem;
  }

  public void setEndPreviousItem(String endPreviousItem) {
    this.endPreviousItem = endPreviousItem;
  }

  public boolean hasEndNextItem() {
    return endNextItem != null;
  }

  public String getEndNextItem() {
    return endNextItem;
  }

  public void setEndNextItem(String endNextItem) {
    this.endNextItem = endNextItem;
  }
  
  public boolean hasEndConditionChild() {
    return endConditionChild != null;
  }

  public XOperator getEndConditionChild() {
    return endConditionChild;
  }

  public void setEndConditionChild(XOperator endConditionChild) {
    this.endConditionChild = endConditionChild;
  }

  /**
   * Each XQType getter asserts both that the variable is declared and that calculateQuantifiers
   * has computed its type.
   */
  public com.ellefen.xquery.typing.XQType getXQTypeStartItem() {
    assert hasStartItem();
    assert xqtypeStartItem != null;
    return xqtypeStartItem;
  }
  
  public com.ellefen.xquery.typing.XQType getXQTypeStartItemPosition() {
    assert hasStartItemPosition();
    assert xqtypeStartItemPosition != null;
    return xqtypeStartItemPosition;
  }
  
  public com.ellefen.xquery.typing.XQType getXQTypeStartNextItem() {
    assert hasStartNextItem();
    assert xqtypeStartNextItem != null;
    return xqtypeStartNextItem;
  }

  public com.ellefen.xquery.typing.XQType getXQTypeStartPreviousItem() {
    assert hasStartPreviousItem();
    assert xqtypeStartPreviousItem != null;
    return xqtypeStartPreviousItem;
  }

  public com.ellefen.xquery.typing.XQType getXQTypeEndItem() {
    assert hasEndItem();
    assert xqtypeEndItem != null;
    return xqtypeEndItem;
  }
  
  public com.ellefen.xquery.typing.XQType getXQTypeEndItemPosition() {
    assert hasEndItemPosition();
    assert xqtypeEndItemPosition != null;
    return xqtypeEndItemPosition;
  }
  
  public com.ellefen.xquery.typing.XQType getXQTypeEndNextItem() {
    assert hasEndNextItem();
    assert xqtypeEndNextItem != null;
    return xqtypeEndNextItem;
  }

  public com.ellefen.xquery.typing.XQType getXQTypeEndPreviousItem() {
    assert hasEndPreviousItem();
    assert xqtypeEndPreviousItem != null;
    return xqtypeEndPreviousItem;
  }
  
  /**
   * Builds a fresh set of the start condition names, empty when none is declared. Each add is
   * asserted to be new, so reusing a name, such as startItem and startNextItem both being "s",
   * trips the assertion.
   */
  public Set getAllDeclaredStartVariables() {
    Set returnValue;
    returnValue = new HashSet();
    if (hasStartItem()) {
       boolean z = returnValue.add(startItem);
       assert z;
    }
    if (hasStartItemPosition()) {
      boolean z = returnValue.add(startItemPosition);
      assert z;
    }
    if (hasStartNextItem()) {
      boolean z = returnValue.add(startNextItem);
      assert z;
    }
    if (hasStartPreviousItem()) {
      boolean z = returnValue.add(startPreviousItem);
      assert z;
    }
    return returnValue;
  }
  
  /**
   * Mirrors the start version for the end condition names, with the same distinct-name assertion.
   */
  public Set getAllDeclaredEndVariables() {
    Set returnValue;
    returnValue = new HashSet();
    if (hasEndItem()) {
       boolean z = returnValue.add(endItem);
       assert z;
    }
    if (hasEndItemPosition()) {
      boolean z = returnValue.add(endItemPosition);
      assert z;
    }
    if (hasEndNextItem()) {
      boolean z = returnValue.add(endNextItem);
      assert z;
    }
    if (hasEndPreviousItem()) {
      boolean z = returnValue.add(endPreviousItem);
      assert z;
    }
    return returnValue;
  }

  /**
   * This function recalculates the declared variables and input parameters of this operator
   * @throws XQueryException processor error
   */
  void calculateVariables() throws XQueryException {
    calculateAllDeclaredVariables();
    calculateAllExternalVariables();
  }

  /**
   * The flags must have at least one flag set; each flag independently selects one of the two
   * recalculations.
   */
  public void calculateVariables(RecalculateVariablesFlags flags) throws XQueryException {
    assert flags != null;
    assert flags.isSet();

    if (flags.isAllDeclaredVariablesFlagSet()) {
      calculateAllDeclaredVariables();
    }
    if (flags.isAllExternalVariablesFlagSet()) {
      calculateAllExternalVariables();
    }
  }

  private void calculateAllDeclaredVariables() throws XQueryException {
    boolean modifyExistingSet;
    modifyExistingSet = true;

    // The set is created on the first call. Later calls clear and refill the same VarSet object,
    // so any reference to it held elsewhere sees the new contents.
    if (allDeclaredVariables == null) {
      allDeclaredVariables = new VarSet();
      modifyExistingSet = false;
    }

    if (modifyExistingSet) {allDeclaredVariables.clear();}
    
    {
      // Because every add is asserted, the target, start and end names must all differ from one
      // another; for example, an endItem equal to startItem fails.
      boolean z = allDeclaredVariables.add(getTargetVariable());
      assert z;
    }
    if (hasStartItem()) {
      boolean z = allDeclaredVariables.add(startItem);
      assert z;
    }
    if (hasStartItemPosition()) {
      boolean z = allDeclaredVariables.add(startItemPosition);
      assert z;
    }
    if (hasStartNextItem()) {
      boolean z = allDeclaredVariables.add(startNextItem);
      assert z;
    }
    if (hasStartPreviousItem()) {
      boolean z = allDeclaredVariables.add(startPreviousItem);
      assert z;
    }
    
    if (hasEndItem()) {
      boolean z = allDeclaredVariables.add(endItem);
      assert z;
    }
    if (hasEndItemPosition()) {
      boolean z = allDeclaredVariables.add(endItemPosition);
      assert z;
    }
    if (hasEndNextItem()) {
      boolean z = allDeclaredVariables.add(endNextItem);
      assert z;
    }
    if (hasEndPreviousItem()) {
      boolean z = allDeclaredVariables.add(endPreviousItem);
      assert z;
    }
  }

  private void calculateAllExternalVariables() throws XQueryException {
    // The children's external sets must already be computed, so recalculation has to run bottom-up
    // through the tree.
    assert getChild().getAllExternalVariables() != null;
    assert startConditionChild.getAllExternalVariables() != null;
    assert endConditionChild == null || endConditionChild.getAllExternalVariables() != null;

    // Unlike the declared set, this one is replaced by a new object on each call.
    allExternalVariables = new HashSet();
    allExternalVariables.addAll(getChild().getAllExternalVariables());
    allExternalVariables.addAll(startConditionChild.getAllExternalVariables());
    if (hasEndConditionChild()) {
      allExternalVariables.addAll(endConditionChild.getAllExternalVariables());
    }

    // Only the start and end condition variables are subtracted. For example, with child externals
    // {a}, start condition externals {s, b}, startItem "s" and no end condition, the result is {a,
    // b}.
    allExternalVariables.removeAll(getAllDeclaredStartVariables());
    allExternalVariables.removeAll(getAllDeclaredEndVariables());
  }


  /**
   * This function recalculates the quantifier as well as the isVoid property of this operator
   * @param algebra algebra
   * @throws XQueryException processor error
   */
  void calculateQuantifiers(Algebra algebra) throws XQueryException {
    com.ellefen.xquery.typing.XQType xqT;
    com.ellefen.xquery.typing.XQType xqTSingle;
    
    // The quantifier and the isVoid property are taken from the input unchanged.
    quantifier = getChild().getQuantifier();
    assert Quantifier.debugCheck(quantifier);

    isVoid = getChild().isVoid();

    // Cloned so that the setOccurrence calls below do not alter the type the child records for the
    // source variable.
    xqT = (com.ellefen.xquery.typing.XQType) AlgebraGetXQTypeVariable.getXQTypeVariable(getChild(), sourceVariable).clone();

    
    // The source variable must be bound to a single item per tuple, or have an empty type.
    assert xqT.quantifier() == Quantifier.ONE || xqT.isEmpty();
    xqTSingle = (com.ellefen.xquery.typing.XQType) xqT.clone();
    // Previous and next items are absent at the edges of the sequence, for example the item before
    // the first, so they get a zero-or-one type.
    xqTSingle.setOccurrence(Quantifier.ZERO_OR_ONE);

    if (hasStartItem()) {
      // The same xqT object goes to both item fields, and xqTSingle goes to all four previous and
      // next fields, so these fields are aliases: mutating one mutates the others.
      xqtypeStartItem = xqT;
    }
    if (hasStartItemPosition()) {
      xqtypeStartItemPosition = com.ellefen.xquery.typing.XQType.createXsInteger();
    }
    if (hasStartNextItem()) {
      xqtypeStartNextItem = xqTSingle;
    }
    if (hasStartPreviousItem()) {
      xqtypeStartPreviousItem = xqTSingle;
    }
    
    if (hasEndItem()) {
      xqtypeEndItem = xqT;
    }
    if (hasEndItemPosition()) {
      xqtypeEndItemPosition = com.ellefen.xquery.typing.XQType.createXsInteger();
    }
    if (hasEndNextItem()) {
      xqtypeEndNextItem = xqTSingle;
    }
    if (hasEndPreviousItem()) {
      xqtypeEndPreviousItem = xqTSingle;
    }
     
    // The target type is cloned so that it stays independent of the item types. If the source is
    // exactly one element, the target becomes zero or more elements; when the input is void, it
    // keeps xqT's occurrence.
    xqtypeTargetVariable = (com.ellefen.xquery.typing.XQType) xqT.clone();
    
    if (!isVoid) {xqtypeTargetVariable.setOccurrence(Quantifier.ZERO_OR_MORE);}
  }


  /**
   * Double dispatch: the visitor's overload for this class is chosen at compile time.
   */
  public void accept(AlgebraVisitor algebraVisitor) throws XQueryException {
    algebraVisitor.visit(this);
  }
  
  public int getOperatorKind() {
    return XOperator.XWINDOW;
  }
  
  /**
   * Shows only the source and target variables, not the kind or the conditions.
   */
  public String toString() {
    return "XWindow (" + sourceVariable + " -> "+targetVariable+")";
  }
  
  public XOperator cloneOperator() throws XQueryException {
    XOperator copyOfChild;
    XWindow newSelf;
    
    // The input subtree is deep-copied so that rewriting the copy leaves the source tree alone.
    copyOfChild = getChild().cloneOperator();
    newSelf = new XWindow(type, sourceVariable, targetVariable, copyOfChild);
    // This must happen before xqtypeTargetVariable is assigned, because setTypeDeclaration asserts
    // that the target type is still null.
    if (hasTypeDeclaration) {
      newSelf.setTypeDeclaration((SequenceType)typeDeclaration.cloneExpression());
    }
    // The derived XQType objects here and below are shared by reference with the copy rather than
    // cloned.
    newSelf.xqtypeTargetVariable = xqtypeTargetVariable;

    // The start condition is cloned with no null check, so it must be set; the end condition is
    // copied only when present.
    newSelf.startConditionChild = startConditionChild.cloneOperator();
    
    
    newSelf.startItem = startItem;
    newSelf.startItemPosition = startItemPosition;
    newSelf.startPreviousItem = startPreviousItem;
    newSelf.startNextItem = startNextItem;
    
    
    newSelf.onlyEnd = onlyEnd;
    
    if (endConditionChild != null) {
      newSelf.setEndConditionChild(endConditionChild.cloneOperator());
    }
    
    newSelf.endItem = endItem;
    newSelf.endItemPosition = endItemPosition;
    newSelf.endPreviousItem = endPreviousItem;
    newSelf.endNextItem = endNextItem;
    
    
    
    newSelf.xqtypeStartItem = xqtypeStartItem;
    newSelf.xqtypeStartItemPosition = xqtypeStartItemPosition;
    newSelf.xqtypeStartNextItem = xqtypeStartNextItem;
    newSelf.xqtypeStartPreviousItem = xqtypeStartPreviousItem;
    
    newSelf.xqtypeEndItem = xqtypeEndItem;
    newSelf.xqtypeEndItemPosition = xqtypeEndItemPosition;
    newSelf.xqtypeEndNextItem = xqtypeEndNextItem;
    newSelf.xqtypeEndPreviousItem = xqtypeEndPreviousItem;
    cloneCommonProperaties(newSelf);

    return newSelf;
  }

}
