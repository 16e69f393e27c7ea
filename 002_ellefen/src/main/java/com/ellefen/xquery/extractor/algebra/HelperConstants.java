package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.util.XQueryException;

/**
 * Maps parser operator codes to algebra operator codes. Any code not listed throws EX0006; there
 * is no fallback value.
 */
class HelperConstants {
  /**
   * Constants for arithmetic additive operators.
   * Translation between the XQParser and SqlAlgebra Operator Constants
   */
  static int TranslateAdditiveOperator(int xqJsIiOperator) throws XQueryException {
    switch (xqJsIiOperator) {
    case 600:
      return 0;
    case 601:
      return 1;
    default:
      throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal Additive Operator:" + xqJsIiOperator);
    }
  }

  /**
   * Constants for comparison operators.
   * Translation between the XQParser and SqlAlgebra Operator Constants
   */
  static int TranslateComparisonOperator(int xqJsIiOperator) throws XQueryException {
    // Each 200-series code and its 300-series counterpart give the same result, e.g. 201 and 301
    // both return 5.
    switch (xqJsIiOperator) {
      case 200:
      case 300:
        return 0;
      case 201:
      case 301:
        return 5;
      case 202:
      case 302:
        return 4;
      case 203:
      case 303:
        return 3;
      case 204:
      case 304:
        return 1;
      case 205:
      case 305:
        return 2;
      default:
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal Comparison Operator:" + xqJsIiOperator);
    }
  }

  /**
   * Constants for arithmetic multiplicative operators.
   * Translation between the XQParser and SqlAlgebra Operator Constants
   */
  static int TranslateMultiplicativeOperator(int xqJsIiOperator) throws XQueryException {
    switch (xqJsIiOperator) {
    // The results do not follow input order: 702 gives 5 and 703 gives 4.
    case 700:
      return 2;
    case 701:
      return 3;
    case 702:
      return 5;
    case 703:
      return 4;
    default:
      throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal Multiplicative Operator:" + xqJsIiOperator);
    }
  }

  /**
   * Constants for the order by empty position.
   * Translation between the XQParser and SqlAlgebra Operator Constants
   */
  static int TranslateOrderByEmptyPos(int xqJsIiEmpty) throws XQueryException {
    switch (xqJsIiEmpty) {
    // -1 is accepted here and maps to 0, next to the two explicit codes.
    case -1:
      return 0;
    case 1500:
      return 2;
    case 1501:
      return 1;
    default:
      throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal Empty Operator:" + xqJsIiEmpty);
    }
  }

  /**
   * Constants for the order by direction.
   * Translation between the XQParser and SqlAlgebra Operator Constants
   */
  static int TranslateOrderByOrder(int xqJsIiOrder) throws XQueryException {
    switch (xqJsIiOrder) {
    // -1 is treated the same as 1400.
    case -1:
    case 1400:
      return 0;
    case 1401:
      return 1;
    default:
      throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal Order Operator:" + xqJsIiOrder);
    }
  }

}
