/*
 * Models the element type of an XML column as an element type with a schemaless declaration of
 * untyped content, named by the given QName or by "*" when none is given. It also holds a
 * descendant flag and a reference to an untyped root node type, which isUntypedRootType compares
 * with this object by identity.
 */
package com.ellefen.xquery.typing;

import com.ellefen.xml.schema.ElementDeclaration;
import com.ellefen.xml.schema.SchemaManager;
import com.ellefen.xml.schema.SchemalessElementDeclaration;
import com.ellefen.xquery.expr.QName;

/**
 * This class is used to represent the element type of an XML column.
 */
class XQXMLColType
	extends XQElemuteType
{  
	public boolean isXmlColumn() { return true; } 

	protected XQXMLColType() {
		this((QName) null);
	}

	protected XQXMLColType(QName elementName) {
		this(new SchemalessElementDeclaration(elementName == null ? new QName("*") : elementName, SchemaManager.untypedType));
	}
	protected XQNodeType getUntypedRootType() {
		return untypedRootType_;
	}

	/**
	 * Returns this, so the call can be chained.
	 */
	protected XQNodeType setUntypedRootType(XQNodeType type) {
		untypedRootType_ = type;
		return this;
	}

	protected boolean isUntypedRootType() {
		return (untypedRootType_ == this);
	}

	protected boolean isDescendant() {
		return descendant_;
	}

	protected void setDescendant(boolean b) {
		descendant_ = b;
	}

	private boolean descendant_;

	private XQNodeType untypedRootType_;

	private XQXMLColType(ElementDeclaration edecl) {
		super(edecl);
	}
}
