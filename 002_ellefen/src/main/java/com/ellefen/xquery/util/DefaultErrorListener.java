package com.ellefen.xquery.util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * ErrorListener that logs warnings and recoverable errors instead of printing them to System.err,
 * and throws fatal errors. Stateless: use the shared instance.
 */
public class DefaultErrorListener implements ErrorListener {
  private static final DefaultErrorListener instance = new DefaultErrorListener();
  private static final Logger logger = LogManager.getInstance().comEllefenXquery;

  private DefaultErrorListener() {
  }

  public static DefaultErrorListener getInstance() {
    return instance;
  }

  public void warning(TransformerException exception) {
    if (logger.isLoggable()) {
      logger.log(exception.getMessageAndLocation());
    }
  }

  public void error(TransformerException exception) {
    // Recoverable: processing goes on as Saxon's default recovery does.
    warning(exception);
  }

  public void fatalError(TransformerException exception) throws TransformerException {
    throw exception;
  }
}
