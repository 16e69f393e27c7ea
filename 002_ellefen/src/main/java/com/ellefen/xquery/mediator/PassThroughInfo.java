package com.ellefen.xquery.mediator;

import com.ellefen.xquery.mediator.algebra.ExprInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Metadata and expression information collected for one vendor,
 * used to build the pass-through query.
 */
public class PassThroughInfo {
  /**
   * Tell if the sqladapter extension is used
   */
  private boolean isSqlAdapterExtension;
  /**
   * Global information (metadata/expression)
   */
  private ExprInfo exprInfo;
  /**
   * List of all the user declared function (or the user extension function). 
   */
  private Set allPassThroughFunctionDecl;
  /**
   * List of all the user declared global variables.
   */
  private Set allPrologVarDecl;
  /**
   * List of all the param that are passed from one vendor to another one
   * ex: invoked procedure call use output param of one query -> as input param
   * or var of other query.
   */
  private Map allParam;

  /**
   * The two sets are kept by reference, not copied, so changes the caller makes to them later are
   * visible here.
   */
  public PassThroughInfo(boolean isSqlAdapterExtension, Set allPassThroughFunctionDecl, Set allPrologVarDecl) {
    assert allPassThroughFunctionDecl != null;
    assert allPrologVarDecl != null;
    
    this.isSqlAdapterExtension = isSqlAdapterExtension;
    exprInfo = new ExprInfo();
    this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;
    this.allPrologVarDecl = allPrologVarDecl; 
    // This starts as the immutable shared empty map. Replace it with setAllParam; do not add
    // entries to the map returned by getAllParam.
    allParam = Collections.EMPTY_MAP;
  }
  
  public boolean isSqlAdapterExtension() {
    return isSqlAdapterExtension;
  }
  
  public ExprInfo getExprInfo() {
    assert exprInfo != null;
    return exprInfo;
  }

  public Set getAllPassThroughFunctionDecl() {
    return allPassThroughFunctionDecl;
  }

  public Set getAllPrologVarDecl() {
    return allPrologVarDecl;
  }
  
  public Map getAllParam() {
    return allParam;
  }
  
  public void setAllParam(Map allParam) {
    assert allParam != null;
    
    this.allParam = allParam;
  }
}
