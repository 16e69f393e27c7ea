/*
 * Holds two recalculation flags in a BitSet: bit 0 requests all declared variables, bit 1 all
 * external variables. Flags are set and reset separately, merged with or, and copied with clone.
 */
package com.ellefen.xquery.mediator.algebra;

import java.util.BitSet;

public class RecalculateVariablesFlags {

  private BitSet flags = new BitSet(2);
  
  public void clear() {
    flags.clear();
  }
  
  public void setRecalculateAllVariables() {
    flags.set(0, true);
    flags.set(1, true);
  }

  public void setRecalculateAllDeclaredVariables() {
    flags.set(0, true);
  }

  public void setRecalculateAllExternalVariables() {
    flags.set(1, true);
  }

  public void resetRecalculateAllDeclaredVariables() {
    flags.set(0, false);
  }

  public void resetRecalculateAllExternalVariables() {
    flags.set(1, false);
  }

  public boolean isEmpty() {
    return flags.isEmpty();
  }

  /**
   * The opposite of isEmpty: true when at least one flag is on.
   */
  public boolean isSet() {
    return !flags.isEmpty();
  }

  public boolean isAllDeclaredVariablesFlagSet() {
    return flags.get(0);
  }

  public boolean isAllExternalVariablesFlagSet() {
    return flags.get(1);
  }

  public void or(RecalculateVariablesFlags recalculateVariablesFlags) {
    flags.or(recalculateVariablesFlags.flags); 
  }

  public Object clone() {
    RecalculateVariablesFlags rvf = new RecalculateVariablesFlags();
    // The BitSet is cloned, so the copy and the original change independently.
    rvf.flags = (BitSet)flags.clone();
    return rvf;
  }

  public String toString() {
    return "All declared variables flag = " + flags.get(0) +
           " / all external variables flag = " + flags.get(1);
  }
}
