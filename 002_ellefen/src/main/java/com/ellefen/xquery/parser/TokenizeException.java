package com.ellefen.xquery.parser;

/**
 * A ParseException raised by the Tokenizer for malformed input (codes T0001...), carrying the
 * position of the offending character. A static error code like "err:XQST0090" may be given;
 * without one the default err:XPST0003 of ParseException applies.
 */
class TokenizeException extends ParseException {

  TokenizeException(String messageID, int line, int column, String uri) {
    super(messageID, uri, line, column);
  }

  TokenizeException(String messageID, int line, int column, String uri, String param) {
    super(messageID, uri, line, column, param);
  }

  TokenizeException(String messageID, int line, int column, String uri, String[] params) {
    super(messageID, uri, line, column, params, null);
  }

  TokenizeException(String messageID, int line, int column, String uri, String param,
      Throwable cause, String staticError) {
    super(messageID, uri, line, column, param, cause);
    setStaticError(staticError);
  }

  /**
   * For errors that have no position in the query text, e.g. reading a module.
   */
  TokenizeException(String messageID, String uri, String param, Throwable cause, String staticError) {
    super(messageID, uri, -1, -1, param, cause);
    setStaticError(staticError);
  }

  private void setStaticError(String staticError) {
    if (staticError != null) {
      // "err:XQST0090" is stored as XQST0090, as ParseException does.
      int i = staticError.indexOf(':');
      setXQueryErrorCode(i >= 0 ? staticError.substring(i + 1) : staticError);
    }
  }
}
