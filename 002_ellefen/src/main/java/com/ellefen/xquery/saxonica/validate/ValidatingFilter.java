/*
 * Adds shared validation-error handling to a proxy receiver. reportValidationError attaches a
 * source location and the stored error code to an exception and passes it to the pipeline's error
 * listener, or to the configuration's listener when the pipeline has none. It then either records
 * the tree as invalid or throws. reportIfInvalid later turns that recorded flag into one summary
 * exception. Subclasses share the invalid flag and error code through the protected accessors.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class ValidatingFilter extends ProxyReceiver {

	private boolean invalid;
	private String errorCode;

	public void setErrorCode(String e) {
		errorCode = e;
	}

	protected String getErrorCode() {
		return errorCode;
	}

	protected void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	protected boolean isInvalid() {
		return invalid;
	}

	protected void reportValidationError(ValidationException err, boolean reportToErrorListener, int locationId)
			throws XPathException {
		PipelineConfiguration pipe = getPipelineConfiguration();
		err.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
		err.setErrorCode(errorCode);

		ErrorListener listener = pipe.getErrorListener();
		
		if (listener == null){
		    listener = pipe.getConfiguration().getErrorListener();
		}

		try {
			// In recovery mode the listener's error call can return normally, and control then
			// reaches the invalid flag below. Otherwise err is thrown after fatalError, lands in
			// the catch below, and is rethrown unchanged.
			if (pipe.isRecoverFromValidationErrors()) {
				listener.error(err);
			} else {
				listener.fatalError(err);
				err.setHasBeenReported();
				throw err;
			}
		} catch (TransformerException e) {
			err.setHasBeenReported();
			if (e instanceof ValidationException) {
			    throw (ValidationException)e;
			}
			// A listener that wraps the validation error is unwrapped, so callers always receive a
			// ValidationException.
			if (e.getException() instanceof ValidationException) {
				throw (ValidationException)e.getException();
			} else {
				throw new ValidationException(e);
			}
		}
		invalid = true;
		// Despite the parameter name, this writes the message into the output stream as a comment,
		// framed by newlines.
		if (reportToErrorListener) {
			comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
		}
	}

	protected void reportIfInvalid() throws ValidationException {
		if (isInvalid()) {
			ValidationException err = new ValidationException("One or more validation errors were reported");
			// A code set through setErrorCode takes priority over the host-language default.
			if (getErrorCode() != null) {
				err.setErrorCode(getErrorCode());
			} else {
				// host language 50 is XSLT
				err.setErrorCode(getPipelineConfiguration().getHostLanguage() == 50 ? "XTTE1510"
						: "XQDY0027");
			}

			throw err;
		}
	}
}
