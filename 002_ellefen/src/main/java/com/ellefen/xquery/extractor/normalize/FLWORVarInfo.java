package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;

/**
 * class that contains information about variables from a
 * for/let binding e.g. the usecounts, the quantifier, ...
 */
class FLWORVarInfo extends AllExpressionVisitor {
  /**
   * These four kinds match the four usecounts kept below: following bindings, predicates, order by
   * and return clause.
   */
  static final int NXTVAR = 1;
  static final int PREDICATE = 2;
  static final int ORDERBY = 3;
  static final int RETCLAUSE = 4;

  private final NormalizeFlworExpr normalizeFLWOR;
  final VarDecl varDecl;    // the variable from the for or let

  private final int _totalvarcount; // the number of entries in nxtVarUseCountPerVar
  private int quantifier;       //   one of QUANT_NOTCALCULATED, QUANT_ZERO_OR_ONE, QUANT_EXACTLY_ONE, QUANT_N
  private int nxtVarUseCount;
  private int nxtVarUseCountPerVar[]; // one usecount entry per variable number; -1 counts mean "not calculated"
  private int predicateUseCount;
  private int orderByUseCount;
  private int retClauseUseCount;
  protected boolean needsExprId = false;
  private Boolean hasExprId; // cached result of hasExprId(), null until calculated

  /**
   * QUANT_NOTCALCULATED is 0, so a new instance starts with the quantifier uncalculated without
   * any setter call.
   */
  static final int QUANT_NOTCALCULATED = 0;
  static final int QUANT_ZERO_OR_ONE = 1;
  static final int QUANT_EXACTLY_ONE = 2;
  static final int QUANT_N = 3;

  public int quantifierFromDBMSMetadata = QUANT_NOTCALCULATED;
  public int quantifierFromTypeDeclaration = QUANT_NOTCALCULATED;

  /**
   * The usecount fields stay at 0 and the per-variable array stays null until initVarUseCounts or
   * removeVarUseCounts runs.
   */
  FLWORVarInfo(NormalizeFlworExpr normalizeFLWOR, int totalvarcount, VarDecl varDecl) {
    this.normalizeFLWOR = normalizeFLWOR;
    this.varDecl = varDecl;
    this._totalvarcount = totalvarcount;
  }

  /**
   * drops the usecounts; they are recalculated on the next access
   */
  public void removeVarUseCounts() {
    // -1 is the marker the has...UseCount checks test, so the next getter call runs
    // normalizeFLWOR.getUseCounts() again.
    nxtVarUseCountPerVar = null;
    setNxtVarUseCount(-1);
    setPredicateUseCount(-1);
    setOrderByUseCount(-1);
    setRetClauseUseCount(-1);
  }

  public void initVarUseCounts() {
    // Indexed by variable number, 0 to totalvarcount-1; zero counts make every has...UseCount
    // check pass.
    nxtVarUseCountPerVar = new int[_totalvarcount];
    setNxtVarUseCount(0);
    setPredicateUseCount(0);
    setOrderByUseCount(0);
    setRetClauseUseCount(0);
  }

  /**
   * checks that the per-variable usecounts add up to the total;
   * the check only fires if asserts are enabled on the command line
   */
  public void CheckVarUseCounts() throws XQueryException {
    // The loop runs even with asserts off and needs the array from initVarUseCounts, else it
    // throws NullPointerException.
    int sumOfVarUsecounts = 0;
    for (int varno = 0; varno < _totalvarcount; varno++) {
      sumOfVarUsecounts += nxtVarUseCountPerVar[varno];
    }
    assert (sumOfVarUsecounts == getNxtVarUseCount());
  }

  /**
   * returns true if the UseCounts of the xrparser are already calculated, false otherwise
   */
  private boolean hasNxtVarUseCount() {
    return nxtVarUseCount != -1;
  }

  /**
   * returns true if the UseCounts of the xrparser are already calculated, false otherwise
   */
  private boolean hasPredicateUseCount() {
    return predicateUseCount != -1;
  }

  /**
   * returns true if the UseCounts of the xrparser are already calculated, false otherwise
   */
  private boolean hasOrderByUseCount() throws XQueryException {
    return orderByUseCount != -1;
  }

  /**
   * returns true if the UseCounts of the xrparser are already calculated, false otherwise
   */
  private boolean hasRetClauseUseCount() throws XQueryException {
    return retClauseUseCount != -1;
  }

  /**
   * returns the sum of all usecounts of this variable,
   * calculating them first if needed.
   */
  int getTotalUseCount() throws XQueryException {

    // Only the following-binding count is tested; the other getters below check their own marker.
    // Example: 2 + 1 + 0 + 3 gives a total of 6.
    if (!hasNxtVarUseCount()) {
      normalizeFLWOR.getUseCounts();
    }

    // THE VARINFO USECOUNTS OF ALL VARIABLES SHOULD BE CALCULATED BY NOW !!
    assert (nxtVarUseCount != -1);

    return getNxtVarUseCount() + getPredicateUseCount() + getOrderByUseCount() + getRetClauseUseCount();

  }   // getTotalUseCount()

  /**
   * returns the usecount of this variable in the following variable bindings,
   * calculating the usecounts first if needed.
   */
  public int getNxtVarUseCount() throws XQueryException {

    if (!hasNxtVarUseCount()) {
      normalizeFLWOR.getUseCounts();
    }

    // THE VARINFO USECOUNTS OF ALL VARIABLES SHOULD BE CALCULATED BY NOW !!
    assert (nxtVarUseCount != -1);

    return nxtVarUseCount;

  }   // getNxtVarUseCount()

  /**
   * returns the usecount of the variable with number varno ($xx)
   */
  public int getNxtVarUseCountPerVar(int varno) throws XQueryException {
    if (!hasNxtVarUseCount()) {
      normalizeFLWOR.getUseCounts();
    }
    // varno must be below totalvarcount, or the array read throws ArrayIndexOutOfBoundsException.
    assert (nxtVarUseCountPerVar != null);
    if (varno >= nxtVarUseCountPerVar.length) {
      int unused = 0;
    }
    return nxtVarUseCountPerVar[varno];
  }

  // getNxtVarUseCountPerVar

  /**
   * returns the usecount of this variable in predicates,
   * calculating the usecounts first if needed.
   */
  public int getPredicateUseCount() throws XQueryException {

    if (!hasPredicateUseCount()) {
      normalizeFLWOR.getUseCounts();
    }

    // THE VARINFO USECOUNTS OF ALL VARIABLES SHOULD BE CALCULATED BY NOW !!
    assert (predicateUseCount != -1);

    return predicateUseCount;

  }

  // getPredicateUseCount()

  /**
   * returns the usecount of this variable in the order by clause,
   * calculating the usecounts first if needed.
   */
  public int getOrderByUseCount() throws XQueryException {

    if (!hasOrderByUseCount()) {
      normalizeFLWOR.getUseCounts();
    }

    // THE VARINFO USECOUNTS OF ALL VARIABLES SHOULD BE CALCULATED BY NOW !!
    assert (orderByUseCount != -1);

    return orderByUseCount;

  }   // getOrderByUseCount ()

  /**
   * returns the usecount of this variable in the return clause,
   * calculating the usecounts first if needed.
   */
  public int getRetClauseUseCount() throws XQueryException {

    if (!hasRetClauseUseCount()) {
      normalizeFLWOR.getUseCounts();
    }

    // THE VARINFO USECOUNTS OF ALL VARIABLES SHOULD BE CALCULATED BY NOW !!
    assert (retClauseUseCount != -1);

    return retClauseUseCount;

  }   // getRetClauseUseCount ()


  /**
   * returns true if this variable ($xx) is assigned
   * to an expression that has an ExprId assigned
   * returns false if not assigned to an expression
   * or the getExpression() does not have an exprid
   * @return boolean
   * @throws XQueryException
   */
  public boolean hasExprId() throws XQueryException {
    // Computed once and kept; removeVarUseCounts does not clear it.
    if (hasExprId == null) {
      hasExprId = normalizeFLWOR.hasExprId(this.varDecl.getExpression()) ? Boolean.TRUE : Boolean.FALSE;
    }
    return hasExprId.booleanValue();
  }


  /**
   * gets the quantifier of the expression bound to this variable.
   * one of QUANT_NOTCALCULATED, QUANT_ZERO_OR_ONE, QUANT_EXACTLY_ONE, QUANT_N
   */
  int getQuantifier() {
    return quantifier;
  }

  // getQuantifier()

  /**
   * sets the quantifier of the expression bound to this variable.
   * one of QUANT_NOTCALCULATED, QUANT_ZERO_OR_ONE, QUANT_EXACTLY_ONE, QUANT_N
   */
  void setQuantifier(int _quantifier) {
    this.quantifier = _quantifier;
  }

  // setQuantifier()

  void setNxtVarUseCount(int nxtVarUseCount) {
    this.nxtVarUseCount = nxtVarUseCount;
  }

  /**
   * Needs the array from initVarUseCounts; after removeVarUseCounts it is null and this throws.
   */
  void setNxtVarUseCountPerVarno(int varno, int count) {
    this.nxtVarUseCountPerVar[varno] = count;
  }

  void setOrderByUseCount(int orderByUseCount) {
    this.orderByUseCount = orderByUseCount;
  }

  void setPredicateUseCount(int predicateUseCount) {
    this.predicateUseCount = predicateUseCount;
  }

  void setRetClauseUseCount(int retClauseUseCount) {
    this.retClauseUseCount = retClauseUseCount;
  }
}
