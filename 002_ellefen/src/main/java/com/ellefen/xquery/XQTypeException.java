package com.ellefen.xquery;

import javax.xml.namespace.QName;

/**
 * <p>
 * An instance of this class is thrown when an item does not conform to the
 * expected type. It carries the expected and the actual item type.
 * 
 */

public class XQTypeException extends com.ellefen.xquery.XQException {

	/**
	 * Changing this value makes instances serialized under another value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7267126386698605825L;

	/**
	 * Both type fields hold whatever the constructor received, including null; nothing here checks
	 * or copies them.
	 */
	private XQItemType expected;

	private XQItemType actual;

	/**
	 * XQTypeException construction when an error occurs as a result of executing
	 * some XQuery related operations.
	 * 
	 * @param errorcode
	 *            encapsulates XQuery/XQJ error code.
	 * @param errorObject
	 *            is the item to which the error pertains. May be null.
	 * @param description
	 *            is the error description.
	 * @param lineNumber
	 *            is the line number of the location where the error happened.
	 * @param xqsrcExpected
	 *            XQItemType which is expected to match with actual value.
	 * @param xqsrcActual
	 *            actual XQItemType.
	 */
	public XQTypeException(int errorcode, com.ellefen.xquery.XQItem errorObject,
			String description, int lineNumber, XQItemType xqsrcExpected,
			com.ellefen.xquery.XQItemType xqsrcActual) {
		// Java requires the superclass call first, so the two types are stored only after
		// XQException has taken the code, item, text and line.
		super(errorcode, errorObject, description, lineNumber);

		expected = xqsrcExpected;
		actual = xqsrcActual;
	}

	/**
	 * XQTypeException construction when an error occurs as a result of executing
	 * some XQuery related operations.
	 * 
	 * @param errorcode
	 *            encapsulates the XQuery/XQJ error code
	 * @param errorObject
	 *            is the item to which the error pertains. May be null
	 * @param description
	 *            is the error description
	 * @param lineNumber
	 *            is the line number of the location where the error happened
	 * @param nameExpected
	 *            QName passed on to XQException.
	 * @param nodeNameExpected
	 *            QName passed on to XQException.
	 * @param xqsrcExpected
	 *            XQItemType which is expected to match with actual value.
	 * @param xqsrcActual
	 *            actual XQItemType.
	 */
	public XQTypeException(int errorcode, com.ellefen.xquery.XQItem errorObject,
			String description, int lineNumber, QName nameExpected,
			QName nodeNameExpected, XQItemType xqsrcExpected,
			com.ellefen.xquery.XQItemType xqsrcActual) {
		// Same as the constructor above, but also hands the expected name and node name on to
		// XQException.
		super(errorcode, errorObject, description, lineNumber, nameExpected, nodeNameExpected);
		expected = xqsrcExpected;
		actual = xqsrcActual;
	}

	/**
	 * XQTypeException construction when an error occurs as a result of executing
	 * some XQuery related operations.
	 * 
	 * @param errorcode
	 *            encapsulates the XQuery/XQJ error code
	 * @param errorName
	 *            is the qName of the construct to which the error pertains
	 * @param description
	 *            is the error description
	 * @param lineNumber
	 *            is the line number of the location where the error happened
	 * @param nameExpected
	 *            QName passed on to XQException.
	 * @param nodeNameExpected
	 *            QName passed on to XQException.
	 * @param xqsrcExpected
	 *            XQItemType which is expected to match with actual value.
	 * @param xqsrcActual
	 *            actual XQItemType.
	 */
	public XQTypeException(int errorcode, QName errorName, String description,
			int lineNumber, QName nameExpected, QName nodeNameExpected,
			XQItemType xqsrcExpected, com.ellefen.xquery.XQItemType xqsrcActual) {
		// This form names the failing construct by QName instead of carrying an item.
		super(errorcode, errorName, description, lineNumber, nameExpected, nodeNameExpected);
		expected = xqsrcExpected;
		actual = xqsrcActual;
	}

	/**
	 * Returns the expected item type.
	 * 
	 * @return expected item type.
	 * 
	 */
	public XQItemType getExpectedType() {
		// May be null when the thrower passed no expected type.
		return expected;
	}

	/**
	 * returns actual item type.
	 * 
	 * @return actual item type.
	 * 
	 */

	public XQItemType getActualType() {
		return actual;
	}

}
