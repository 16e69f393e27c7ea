package com.ellefen.xquery.xqj.mediator;

import com.ellefen.xquery.XQException;
import com.ellefen.xquery.XQTypeException;
import com.ellefen.xquery.XQWarning;
import com.ellefen.xquery.xqj.Context;

/**
 * Contexts of the legacy API form a chain in which each context has at most one open child.
 * Closing a context also closes its child and everything below it. No warnings are kept.
 */
public abstract class LegacyContext extends Context {
	protected LegacyContext parent;
	protected LegacyContext child;

	protected LegacyContext(LegacyContext parent) {
		if (parent != null) {
			this.parent = parent;
			parent.addChild(this);
		}
	}

	public LegacyContext getParentContext() {
		return parent;
	}

	protected abstract String getClosedErrorIdentifier();

	public XQWarning getWarnings() throws XQException {
		checkClosed();
		return null;
	}

	public void clearWarnings() throws XQException {
		checkClosed();
	}

	protected final void doClose() {
		doClose(true);
	}

	/**
	 * detach says whether to leave the parent; it is false when the parent closes its child. A
	 * second close does nothing.
	 */
	public void doClose(boolean detach) {
		if (isClosed)
			return;
		isClosed = true;
		if (parent != null && detach)
			parent.removeChild(this);
		if (child != null) {
			child.doClose(false);
			child = null;
		}
	}

	protected void addChild(LegacyContext childContext) {
		assert child == null;
		child = childContext;
	}

	public void removeChild(LegacyContext childContext) {
		assert child == childContext;
		child = null;
	}

	protected void checkClosed() throws XQException {
		if (isClosed)
			throw LegacyUtil.XQException(getClosedErrorIdentifier());
	}

	protected void checkClosedThrowXQTypeException() throws XQTypeException {
		if (isClosed)
			throw LegacyUtil.XQTypeException(getClosedErrorIdentifier());
	}
}
