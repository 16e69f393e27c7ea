package com.ellefen.xquery3.xqj;

import com.ellefen.xquery3.XQItem;

/**
 * Implements the <code>XQItem</code> interface.
 */

class DDXQItem extends DDXQAbstractItem implements XQItem {
	/**
	 * The default serialization parameters.
	 */
	protected static final java.util.Properties DEFAULT_PROPERTIES = new java.util.Properties ();

	/**
	 * Constructs a <code>DDXQItem</code> instance.
	 */
	DDXQItem(Object o) {
		// Passing null as parent makes this a standalone item, so getSerializationParameters falls
		// back to the given parameters or the shared defaults.
		super(null, o);
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0024";
	}

	/**
	 * Returns the serialization parameters to use for this item.
	 * 
	 * @return Returns the parent sequence's parameters, the given ones, or the defaults.
	 */
	protected java.util.Properties getSerializationParameters(java.util.Properties serializationParams) {
		// An item inside a sequence always takes the sequence's rule, and the given parameters are
		// passed along to it rather than used here.
		if (parent != null)
			return ((DDXQAbstractSequence)parent).getSerializationParameters(serializationParams);

		if (serializationParams != null)
			return serializationParams;

		return DEFAULT_PROPERTIES;
	}
}
