/*
 * Combines and converts quantifier codes held as ints. The two calculate methods treat a
 * quantifier in 0..3 as two bits and return their bitwise AND or OR. The two converters translate
 * between the 0..3 codes and the 100..104 codes.
 */
package com.ellefen.xquery.mediator;

public class TypingUtils {
  private TypingUtils() {

  }

  /**
   * for a+b, where a has quantifier qa and b has quantifier qb
   * 
   */
  public static int calculateMaxMinQuantifier(int qa, int qb) {
    // Bit 0 is kept only if both qa and qb are in {1,3}, and bit 1 only if both are in {2,3}. For
    // inputs 0..3 the result is qa & qb: qa=3, qb=1 gives 1, and qa=1, qb=2 gives 0.
    boolean bit0 = qa == 3 || qa == 1;
    if (bit0) {
      bit0 = !(qb == 0 || qb == 2);
    }

    boolean bit1 = qa == 3 || qa == 2;
    if (bit1) {
      bit1 = !(qb == 0 || qb == 1);
    }

    if (bit0) {
      if (bit1) {
        return 3;
      } else {
        return 1;
      }
    } else {
      if (bit1) {
        return 2;
      } else {
        return 0;
      }
    }
  }

  public static int calculateMinMaxQuantifier(int qa, int qb) {
    // A bit is set if either operand has it, so for inputs 0..3 the result is qa | qb: qa=1, qb=2
    // gives 3.
    boolean bit0 = !(qa == 0 || qa == 2);
    if (!bit0) {
      bit0 = qb == 3 || qb == 1;
    }

    boolean bit1 = !(qa == 0 || qa == 1);
    if (!bit1) {
      bit1 = qb == 3 || qb == 2;
    }

    if (bit0) {
      if (bit1) {
        return 3;
      } else {
        return 1;
      }
    } else {
      if (bit1) {
        return 2;
      } else {
        return 0;
      }
    }
  }

  /**
   * Maps 0→103, 1→100 (or 104 when the flag is true), 2→102 and 3→101. The flag is allowed only
   * with 1.
   */
  public static int quantifierXQType2Expr(int quantifier, boolean isCompletePlusOrCompleteMul) {
    switch (quantifier) {
    case 0:
      assert !isCompletePlusOrCompleteMul;
      return 103;
    case 1:
      if (isCompletePlusOrCompleteMul) {
        return 104;
      }
      return 100;
    case 2:
      assert !isCompletePlusOrCompleteMul;
      return 102;
    case 3:
      assert !isCompletePlusOrCompleteMul;
      return 101;
    }
    // Any other value fails the assertion when assertions are enabled, and otherwise returns -1.
    boolean assertion = false;
    assert assertion;
    return -1;
  }

  /**
   * Reverses the mapping above, but both 100 and 104 return 1, so the flag cannot be recovered.
   */
  public static int quantifierExpr2XQType(int quantifier) {
    switch (quantifier) {
    case 100:
      return 1;
    case 101:
      return 3;
    case 102:
      return 2;
    case 103:
      return 0;
    case 104:
      return 1;
    }
    boolean assertion = false;
    assert assertion;
    return -1;
  }
}
