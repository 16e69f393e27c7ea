package com.ellefen.xquery.parser;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.util.XQueryException;

/**
 * This class creates XQueryExceptions from information provided by the
 * XQueryParser and Tokenizer objects.
 * 
 * This exception is used to generate the meaningful error message displayed to
 * the user when non-compliant XQuery expressions are passed to the compiler.
 */
class ParseException extends XQueryException {
  static {
    // Runs once when the class loads and changes the prefix of the shared XQXMLMessage.Messages,
    // so it applies to every message produced through that object.
    XQXMLMessage.Messages.setMessagePrefix(null);
    XQXMLMessage.Messages.setMessagePrefix("[DataDirect][XQuery]");
  }

  private static final String DefaultStaticError = "err:XPST0003";

  private final Tokenizer.Token token;

  private void setErrorInfo(Tokenizer.Token token, String uri, String staticError) {
    setErrorInfo(token.beginLine, token.beginColumn, uri, staticError);
  }

  private void setErrorInfo(int line, int column, String uri) {
    setErrorInfo(line, column, uri, null);
  }

  private void setErrorInfo(int line, int column, String uri, String staticError) {
    if (staticError == null) {
      staticError = DefaultStaticError;
    }
    final int i;
    // Only the text after the first colon is stored, e.g. "err:XPST0003" becomes "XPST0003"; a
    // code without a colon is kept whole.
    if ((i = staticError.indexOf(':')) >= 0) {
      staticError = staticError.substring(i + 1);
    }

    setModuleURI(uri);
    setLineNumber(line);
    setColumnNumber(column);
    setXQueryErrorCode(staticError);
    setPosition(-1);
  }

  /**
   * Compile a list of symbols corresponding to a token-set supplied by the
   * parser.
   */
  public static ParseException createUnexpectedOneOfToken(String srcUri, String[] expected, Tokenizer.Token token) {
    // expected must hold at least one entry. For {"a", "b", "c"}, symbols is "a", "b" with quotes
    // and a comma, and last is c, unquoted. A single entry gives empty symbols.
    String symbols = "";
    for (int i = 0; i < expected.length - 1; ++i) {
      if (i > 0) {
        symbols += ", ";
      }
      symbols += '"' + expected[i] + '"';
    }
    String last = expected[expected.length - 1];
    // The unparsed image is reported when present, otherwise the token's image.
    final String unparsed = token.unparsedImage != null ? token.unparsedImage : token.image;
    return new ParseException("P0017", srcUri, token, new String[] {
      symbols, last, unparsed
    });
  }

  /**
   * Create a new ParseException from a message and token.
   * 
   * @param message0
   *          the exception message
   * @param token
   *          the location of the exception
   */
  ParseException(String message0, String srcUri, Tokenizer.Token token) {
    // token must not be null; its begin line and column become the reported position.
    this(message0, srcUri, token.beginLine, token.beginColumn);
  }

  /**
   * Create a new ParseException with a pre-composed error message.
   * 
   * @param message0
   *          the exception message
   * @param token
   *          the location of the exception
   * @param info
   *          static error code.
   */
  ParseException(String message0, String srcUri, String info, Tokenizer.Token token) {
    super(message0, XQXMLMessage.Messages);
    setErrorInfo(token, srcUri, info);
    this.token = token;
  }

  /**
   * Create a new ParseException with a pre-composed error message.
   * 
   * @param message0
   *          the exception message
   * @param token
   *          the location of the exception
   * @param info
   *          static error code.
   */
  ParseException(String message0, String srcUri, String info, Tokenizer.Token token, Object[] param) {
    super(message0, XQXMLMessage.Messages, param);
    setErrorInfo(token, srcUri, info);
    this.token = token;
  }

  // *** Variations on ParseException(String, Token) ***
  ParseException(String message0, String srcUri, int line, int column) {
    super(message0, XQXMLMessage.Messages);
    setErrorInfo(line, column, srcUri);
    // Position-only constructors keep no token, so getToken returns null.
    token = null;
  }

  /**
   * @param message0
   * @param param
   * @param token
   *          the location of the exception
   */
  ParseException(String message0, String srcUri, Tokenizer.Token token, String param) {
    // Wraps the single parameter and delegates to the Object[] form.
    this(message0, srcUri, token, new String[] {
      param
    });
  }

  ParseException(String message0, String srcUri, int line, int column, String param) {
    super(message0, XQXMLMessage.Messages, param);
    setErrorInfo(line, column, srcUri);
    token = null;
  }

  ParseException(String message0, String srcUri, int line, int column, String param, Throwable cause) {
    super(message0, XQXMLMessage.Messages, param, cause);
    setErrorInfo(line, column, srcUri);
    token = null;
  }

  ParseException(String message0, String srcUri, int line, int column, String[] params, Throwable cause) {
    super(message0, XQXMLMessage.Messages, params, cause);
    setErrorInfo(line, column, srcUri);
    token = null;
  }

  ParseException(String message0, String srcUri, Tokenizer.Token token, Object[] param) {
    super(message0, XQXMLMessage.Messages, param);
    // No static error code is passed, so the default err:XPST0003 applies.
    setErrorInfo(token.beginLine, token.beginColumn, srcUri);
    this.token = token;
  }

  /**
   * Return the token that caused the exception.
   * 
   * @return the token, or null if none was given
   */
  public Tokenizer.Token getToken() {
    return token;
  }

  /**
   * Tool for building an new Object[] to supply as parameter list.
   * 
   * @param extra
   *          an object to add at the beginning of the array
   * @param params
   *          the array to add after the extra element
   * @returns a new array containing the extra element followed by all
   *          elements in the parameter list
   */
  @SuppressWarnings("unused")
  private static Object[] createArray(Object extra, Object[] params) {
    // Example: extra X with {a, b} gives {X, a, b}; null params give {X}.
    if (params == null) {
      params = new Object[0];
    }
    final Object[] result = new Object[1 + params.length];
    result[0] = extra;
    System.arraycopy(params, 0, result, 1, params.length);
    return result;
  }
}
