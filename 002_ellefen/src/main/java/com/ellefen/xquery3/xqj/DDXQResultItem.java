package com.ellefen.xquery3.xqj;

import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQResultItem;

/**
 * Implements the <code>XQResultItem</code> interface.
 */

public class DDXQResultItem extends DDXQAbstractItem implements XQResultItem {

	/**
	 * Constructs a <code>DDXQResultItem</code> instance.
	 */
	DDXQResultItem(DDXQResultSequence resultSequence, Object o) {
		// The parent is always a result sequence, which getSerializationParameters relies on when
		// it casts.
		super(resultSequence, o);
	}

	/**
	 * Gets the parent <code>XQConnection</code> instance of this <code>XQResultItem</code> object.
	 * 
	 * @return Returns the parent <code>XQConnection</code> object.
	 * @exception com.ellefen.xquery3.XQException Thrown if this <code>XQResultItem</code> object is closed.
	 */
	public XQConnection getConnection() throws XQException {
		checkClosed();
		// The third getParentContext step up from this item must be the XQConnection, or the cast
		// throws ClassCastException.
		return (XQConnection) getParentContext().getParentContext().getParentContext();
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0010";
	}

	protected java.util.Properties getSerializationParameters(java.util.Properties serializationParams) {
		// Always defers to the owning result sequence, unlike DDXQItem, which may have no parent.
		return ((DDXQResultSequence) parent).getSerializationParameters(serializationParams);
	}
}
