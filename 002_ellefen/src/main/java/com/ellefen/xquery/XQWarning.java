package com.ellefen.xquery;

/**
 * Being an XQException, a warning reuses its chaining field and can be caught wherever XQException
 * is.
 */
public class XQWarning extends XQException {

	private static final long serialVersionUID = -6016269306710995746L;

	/**
	 * Construct a <code>XQWarning</code> with a reason.
	 *
	 * @param reason
	 *            a description of the exception
	 */
	public XQWarning(String reason) {
		super(reason);
	}

	/**
	 * Construct a <code>XQWarning</code> with a reason, an error code and a
	 * vendor code.
	 *
	 * @param reason
	 *            a description of the exception
	 * @param errCode
	 *            an integer representing the XQuery/XQJ error code
	 * @param vendCode
	 *            an integer representing the vendor error code
	 */
	public XQWarning(String reason, int errCode, int vendCode) {
		// The cast selects the constructor that takes an item; a bare null would not say which
		// overload is meant.
		super(errCode, (com.ellefen.xquery.XQItem)null, reason, vendCode);
	}

	/**
	 * Sets the <code>XQWarning</code> object chained to this one.
	 *
	 * @param w
	 *            the next <code>XQWarning</code> in the chain
	 */
	public void setNextWarning(XQWarning w) {
		// The chain lives in the inherited nextException field; passing null ends the chain here.
		nextException = w;
	}

	/**
	 * Retrieves the warning chained to this <code>XQWarning</code> object by
	 * means of the <code>setNextWarning</code> method.
	 *
	 * @return the next <code>XQWarning</code> object in the chain; <code>null
	 *         </code> if there are none
	 */
	public XQWarning getNextWarning() {
		// The cast assumes only warnings were chained; any other exception stored in nextException
		// makes this throw ClassCastException.
		return (XQWarning) nextException;
	}

}
