/*
 * A query result item whose parent DDXQResultSequence supplies its serialization parameters, and
 * whose connection is reached through the chain of parent contexts.
 */
package com.ellefen.xquery.xqj;

import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultItem;

public class DDXQResultItem extends DDXQAbstractItem implements XQResultItem {

	// Constructor
	DDXQResultItem(DDXQResultSequence parent, Object value) {
		super(parent, value);
	}

	/**
	 * Returns the connection found three parent contexts above this item.
	 */
	public XQConnection getConnection() throws XQException {
		// On a closed item, this throws an XQJ0010 error before the parent chain is walked.
		checkClosed();
		return (XQConnection) getParentContext().getParentContext()
				.getParentContext();
	}

	/**
	 * @see DDXQAbstractItem#getClosedErrorIdentifier()
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0010"; // closed XQItems
	}

	/**
	 * @see DDXQAbstractItem#getSerializationParameters(Properties)
	 */
	protected Properties getSerializationParameters(Properties serialParams) {
		// This has no default fallback like DDXQItem, so the parent sequence always decides the
		// parameters.
		return ((DDXQResultSequence) parent)
				.getSerializationParameters(serialParams);
	}
}
