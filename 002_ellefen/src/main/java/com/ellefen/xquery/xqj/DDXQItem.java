package com.ellefen.xquery.xqj;

import java.util.Properties;

import javax.xml.xquery.XQItem;

/**
 * This class implements the XQItem interface. It inherits its methods from
 * the DDXQAbstractItem class.
 */
class DDXQItem extends DDXQAbstractItem implements XQItem {

	// An empty java.util.Properties object.
	protected static final Properties DEFAULT_PROPERTIES = new Properties();

	// Constructor to create a XQItem
	DDXQItem(Object o) {
		super(null, o);
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0024"; // closed XQItems
	}

	/**
	 * @see DDXQAbstractItem#getSerializationParameters(Properties)
	 */
	protected Properties getSerializationParameters(Properties serialParams) {
		// Items taken from a sequence use that sequence's serialization parameters. A standalone
		// item has no parent, so it uses the given parameters, or the empty defaults when null is
		// passed.
		if (parent != null) {
			return ((DDXQAbstractSequence) parent)
					.getSerializationParameters(serialParams);
		}
		return (serialParams == null ? DEFAULT_PROPERTIES : serialParams);
	}
}
