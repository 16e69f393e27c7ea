/*
 * Converts between XQJ item types and the engine's internal XQType, so the XQJ layer can describe
 * items, check types and bind Java values. DDXQItemType wraps one single-occurrence XQType and
 * answers the XQItemType queries from it. Static factories build instances from XQJ base-type
 * codes, from foreign XQItemType objects, from engine Items and from plain Java objects. Where
 * possible they return the shared instances built once in the static block. Two switch tables
 * translate XQJ base-type codes to built-in type ids and back. Any mismatch between a requested
 * type name and the one actually built raises XQJ0034.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.mediator.conversion.StaticFromSaxon;
import com.ellefen.xquery.mediator.conversion.StaticToSaxon;
import com.ellefen.xquery.mediator.conversion.Utils;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.typing.XQDocumentType;
import com.ellefen.xquery.typing.XQElemuteType;
import com.ellefen.xquery.typing.XQNodeType;
import com.ellefen.xquery.typing.XQPIType;
import com.ellefen.xquery.typing.XQSchemaType;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import com.ellefen.xquery.expr.NodeKind;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xml.schema.BuiltInType;

class DDXQItemType implements XQItemType {
	/**
	 * The wrapped internal type. Every query below reads it, and it is never reassigned after
	 * construction.
	 */
	private final XQType _type;

	/**
	 * Shared instances created in the static block at the end of the class. Factories hand them
	 * out instead of allocating, so many callers may hold the same object and its XQType.
	 */
	static final DDXQItemType xsString;
	static final DDXQItemType xsBoolean;
	static final DDXQItemType xsByte;
	static final DDXQItemType xsShort;
	static final DDXQItemType xsInt;
	static final DDXQItemType xsLong;
	static final DDXQItemType xsFloat;
	static final DDXQItemType xsDouble;
	static final DDXQItemType xsHexBinary;
	static final DDXQItemType xsuntypeAtomic;
	static final DDXQItemType xsDecimal;
	static final DDXQItemType xsQName;

	static final DDXQItemType xsInteger;
	static final DDXQItemType xsDuration;
	static final DDXQItemType xsDayTimeDuration;
	static final DDXQItemType xsYearMonthDuration;
	static final DDXQItemType xsTime;
	static final DDXQItemType xsDate;

	static final DDXQItemType xsDateTime;
	static final DDXQItemType xsGDay;
	static final DDXQItemType xsGMonth;
	static final DDXQItemType xsGMonthDay;
	static final DDXQItemType xsGYear;
	static final DDXQItemType xsGYearMonth;

	static final DDXQItemType attribute;
	static final DDXQItemType element;
	static final DDXQItemType pi;
	static final DDXQItemType document;
	static final DDXQItemType document_element_untyped;
	static final DDXQItemType comment;
	static final DDXQItemType text;
	static final DDXQItemType item;
	static final DDXQItemType node;

	/**
	 * Only single-occurrence types are accepted, which is why getItemOccurrence can return a
	 * constant.
	 */
	DDXQItemType(XQType xquerytype) {
		assert (xquerytype.getOccurrence() == Quantifier.ONE);
		// Keeps its own clone, so later changes to the caller's XQType object are not seen through
		// this instance.
		_type = (XQType) xquerytype.clone();
	}

	/**
	 * Returns the internal type itself, not a copy. Because instances are shared, changing the
	 * result would affect every holder of the same DDXQItemType.
	 */
	XQType getXQType() {
		return _type;
	}

	public int getItemKind() {
		// A union type is reported as node if XQType says it is a node, and as the generic item
		// kind otherwise; its members are not examined further.
		if (_type.isUnion()) {
			if (_type.isNode())
				return XQItemType.XQITEMKIND_NODE;
			else
				return XQItemType.XQITEMKIND_ITEM;
		} else if (_type.isNode()) {
			// The cast is valid because isNode() was just checked. The internal node kind selects
			// the matching XQJ kind constant.
			switch (((XQNodeType) _type).getNodeKind()) {
			case NodeKind.NODE: // any node
				return XQItemType.XQITEMKIND_NODE;

			case NodeKind.ATTRIBUTE: // attribute
				return XQItemType.XQITEMKIND_ATTRIBUTE;

			case NodeKind.COMMENT: // comment
				return XQItemType.XQITEMKIND_COMMENT;

			case NodeKind.ROOT: // document
				XQDocumentType docType = (XQDocumentType) _type;
				// A document type with no content sequence is a plain document; one with content
				// is reported as document-element, which getBaseType, getNodeName and getTypeName
				// then unwrap.
				if (docType.getContentSequence() == null) {
					return XQItemType.XQITEMKIND_DOCUMENT;
				} else {
					return XQItemType.XQITEMKIND_DOCUMENT_ELEMENT;
				}
			case NodeKind.ELEMENT: // element
				return XQItemType.XQITEMKIND_ELEMENT;

			case NodeKind.PI: // processing instruction
				return XQItemType.XQITEMKIND_PI;

			case NodeKind.TEXT: // text
				return XQItemType.XQITEMKIND_TEXT;
			// With assertions disabled an unknown node kind breaks out of the switch and reaches
			// the final return of -1.
			default:
				assert false : "This is not a nodekind";
			}
		} else if (_type.isAtomicType()) {
			return XQItemType.XQITEMKIND_ATOMIC;
		} else if (_type.isItem()) {
			return XQItemType.XQITEMKIND_ITEM;
		}
		// Reached only when the type is neither a union, a node, an atomic type nor an item;
		// callers comparing the result against kind constants will match none of them.
		assert false : "Not a handled type";
		return -1;
	}

	public String toString() {
		return _type.toString();
	}

	public XQItemType getItemType() {
		return this;
	}

	/**
	 * Valid only for document-element, element, attribute and atomic kinds; other kinds raise
	 * XQJ0077. The base built-in id of the schema type is translated back to an XQJ base-type
	 * code.
	 */
	public int getBaseType() throws XQException {
		int itemKind = getItemKind();
		if (itemKind != XQITEMKIND_DOCUMENT_ELEMENT && itemKind != XQITEMKIND_ELEMENT
				&& itemKind != XQITEMKIND_ATTRIBUTE && itemKind != XQITEMKIND_ATOMIC) {
			throw Util.createXQException("XQJ0077");
		}
		XQSchemaType xstype = null;
		// For a document-element the base type comes from the content element's schema type, not
		// from the document type itself.
		if (itemKind == XQITEMKIND_DOCUMENT_ELEMENT) {
			xstype = ((XQDocumentType) _type).getContentSequence().getSchemaType();
			assert (xstype != null);
			return enumBuildInType2XQJItemType(xstype.getBaseBuiltInTypeId());
		} else {
			xstype = _type.getSchemaType();
			assert (xstype != null);
			return enumBuildInType2XQJItemType(xstype.getBaseBuiltInTypeId());
		}
	}

	/**
	 * Always exactly one, matching the assertion in the constructor.
	 */
	public int getItemOccurrence() {
		return XQItemType.OCC_EXACTLY_ONE;
	}

	/**
	 * Valid only for document-element, element and attribute kinds, otherwise XQJ0078. A
	 * document-element reports the name of its content element.
	 */
	public QName getNodeName() throws XQException {
		int itemKind = getItemKind();
		if (itemKind != XQITEMKIND_DOCUMENT_ELEMENT && itemKind != XQITEMKIND_ELEMENT
				&& itemKind != XQITEMKIND_ATTRIBUTE) {
			throw Util.createXQException("XQJ0078");
		}
		com.ellefen.xquery.expr.QName qname = null;
		if (itemKind == XQITEMKIND_DOCUMENT_ELEMENT) {
			XQDocumentType documentType = ((XQDocumentType) _type);
			XQElemuteType elementType = (XQElemuteType) documentType.getContentSequence();
			qname = elementType.getQName();
		} else {
			qname = ((XQElemuteType) _type).getQName();
		}
		// A type with no name, or with the wildcard local part "*", yields null, so callers can
		// read null as "any name".
		if (qname == null) {
			return null;
		}
		String name = qname.getLocalPart();

		if (name != null) {
			if (name.equals("*")) {
				return null;
			}
		}

		return Util.createQName(qname);
	}

	/**
	 * Valid only for document-element, element, attribute and atomic kinds, otherwise XQJ0079.
	 * Unlike getNodeName, a missing name is an error (XQJ0000) rather than null.
	 */
	public QName getTypeName() throws XQException {
		int itemKind = getItemKind();
		if (itemKind != XQITEMKIND_DOCUMENT_ELEMENT && itemKind != XQITEMKIND_ELEMENT
				&& itemKind != XQITEMKIND_ATTRIBUTE && itemKind != XQITEMKIND_ATOMIC) {
			throw Util.createXQException("XQJ0079");
		}
		com.ellefen.xquery.expr.QName qname = null;
		if (itemKind == XQITEMKIND_DOCUMENT_ELEMENT) {
			XQDocumentType documentType = ((XQDocumentType) _type);
			XQSchemaType schemaType = documentType.getContentSequence().getSchemaType();
			// The content of a document-element may carry no schema type; that case raises XQJ0000
			// instead of dereferencing null.
			if (schemaType == null) {
				throw Util.createXQException("XQJ0000");
			}
			qname = schemaType.getQName();
		} else {
			XQSchemaType schemaType = _type.getSchemaType();
			qname = schemaType.getQName();
		}
		if (qname == null) {
			throw Util.createXQException("XQJ0000");
		}

		return Util.createQName(qname);
	}

	/**
	 * This and the following three queries return fixed answers; no schema URI, anonymous,
	 * nillable or schema-element/attribute information is kept in the wrapped type.
	 */
	public URI getSchemaURI() {
		return null;
	}

	public boolean isAnonymousType() {
		return false;
	}

	public boolean isElementNillable() {
		return false;
	}

	public boolean isSchemaAttribute() {
		return false;
	}

	public boolean isSchemaElement() {
		return false;
	}

	/**
	 * Raises XQJ0080 unless the kind is PI, so the cast below cannot fail.
	 */
	public String getPIName() throws XQException {
		if (getItemKind() != XQItemType.XQITEMKIND_PI) {
			throw Util.createXQException("XQJ0080");
		}
		XQPIType pitype = (XQPIType) _type;
		return pitype.getTarget();
	}

	// Match the other type against my type.
	boolean match(XQItemType other) throws XQException {
		// The other type is first turned into a DDXQItemType, which returns it unchanged if it
		// already is one. The comparison then passes this object's type as the first argument and
		// the other as the second.
		DDXQItemType otherType = createDDXQItemType(other);
		return XQType.typeMatch(_type, otherType.getXQType());
	}

	// Static methods to help manage XQItemTypes
	static XQType getXQTypeFromXQItemType(XQItemType xqJItemType) throws XQException {
		// A null XQJ type maps to a null internal type; createDDXQItemType would return null too,
		// so this check is what keeps the next step from dereferencing null.
		if (xqJItemType == null)
			return null;
		DDXQItemType myType = createDDXQItemType(xqJItemType);
		return myType.getXQType();
	}

	/**
	 * Accepts only codes between OCC_ZERO_OR_ONE and OCC_ONE_OR_MORE inclusive; anything outside
	 * that range raises XQJ0028.
	 */
	static void checkOccurence(int occurence) throws XQException {
		if (occurence < XQItemType.OCC_ZERO_OR_ONE || occurence > XQItemType.OCC_ONE_OR_MORE) {
			throw Util.createXQException("XQJ0028");
		}
	}

	/**
	 * Accepts base-type codes 1 through 51 inclusive; the offending value is passed into the
	 * XQJ0031 message.
	 */
	static void checkBaseType(int baseType) throws XQException {
		if (baseType < 1 || baseType > 51) {
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(baseType) });
		}
	}

	static void checkAtomicType(int baseType) throws XQException {
		if (!isAtomicType(baseType))
			throw Util.createXQException("XQJ0033");
	}

	/**
	 * Raises XQJ0059 unless the code is atomic or one of the four extra codes accepted by
	 * isAnySimpleType.
	 */
	static void checkAnySimpleType(int basetype) throws XQException {
		if (!isAnySimpleType(basetype)) {
			throw Util.createXQException("XQJ0059");
		}
	}

	static boolean isAnySimpleType(int basetype) throws XQException {
		if (isAtomicType(basetype)) {
			return true;
		}
		// anySimpleType and the list types
		switch (basetype) {
		// Together with the atomic codes 4 to 48, this makes every code from 3 to 51 a simple
		// type; codes 1 and 2 are not.
		case 3:
		case 49:
		case 50:
		case 51:
			return true;
		}
		return false;
	}

	// Checks that base type is a atomictype
	static boolean isAtomicType(int basetype) throws XQException {
		// Exactly the contiguous range 4 to 48 is atomic; for example 3 and 49 both return false.
		switch (basetype) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The base-type code is translated to a built-in id, and the matching instance is created or
	 * reused. If a name is given it must equal that type's name, or XQJ0034 is raised with both
	 * names. For example, code 12 translates to built-in 19, which returns the shared xsInt.
	 */
	static DDXQItemType createAtomicItemType(int baseType, QName name) throws XQException {
		DDXQItemType atomicType = createAtomicItemTypeFromBuiltInType(enumXQJItemType2BuildInType(baseType));
		QName atomicTypeQname = atomicType.getTypeName();

		// A null name skips the check, which is how createDDXQItemType calls this method.
		if (name != null && !atomicTypeQname.equals(name)) {
			throw Util.createXQException("XQJ0034", new Object[] { name, atomicTypeQname });
		}
		return atomicType;
	}

	/**
	 * Returns a shared instance for the ids listed below. Any other id gets a fresh instance built
	 * from createBuiltInAtomic, so identity comparison is only meaningful for the listed ids.
	 */
	static DDXQItemType createAtomicItemTypeFromBuiltInType(int atomicType) throws XQException {
		// Reuse the shared instances where one exists
		switch (atomicType) {
		// Id 1 is the one the attribute branch of createDDXQItemType(Item) labels
		// xs:untypedAtomic.
		case 1:
			return xsuntypeAtomic;
		case 2:
			return xsString;
		case 12:
			return xsFloat;
		case 13:
			return xsDouble;
		case 14:
			return xsDecimal;
		case 15:
			return xsInteger;
		case 18:
			return xsLong;
		case 19:
			return xsInt;
		case 20:
			return xsShort;
		case 21:
			return xsByte;
		case 28:
			return xsDuration;
		case 31:
			return xsDateTime;
		case 32:
			return xsDate;
		case 33:
			return xsTime;
		case 34:
			return xsGYearMonth;
		case 35:
			return xsGYear;
		case 36:
			return xsGMonthDay;
		case 37:
			return xsGDay;
		case 38:
			return xsGMonth;
		case 39:
			return xsBoolean;
		case 41:
			return xsHexBinary;
		case 43:
			return xsQName;
		case 45:
			return item;
		}

		return new DDXQItemType(XQType.createBuiltInAtomic(atomicType));
	}

	/**
	 * The negative ids come from enumXQJItemType2BuildInType: XQJ code 1 becomes -2 and produces
	 * an untyped attribute, while XQJ code 3 becomes -3 and produces an attribute with no content
	 * type. Every other id is wrapped as a built-in atomic content type.
	 */
	static DDXQItemType createAttributeType(com.ellefen.xquery.expr.QName qName, int baseType) throws XQException {
		XQElemuteType xqAttType = null;

		if (baseType == -2) {
			xqAttType = XQType.createAttributeUntyped(qName);
		} else if (baseType == -3) {
			xqAttType = XQType.createAttribute(qName);
		} else {
			xqAttType = XQType.createAttribute(qName, XQType.createBuiltInAtomic(baseType));
		}
		return new DDXQItemType(xqAttType);
	}

	/**
	 * Converts the javax name to the engine's QName, leaving it null when absent so the attribute
	 * type carries no name. The type is then built from the translated base code, and an explicit
	 * schema type name must equal the name of the type that was built.
	 */
	static DDXQItemType createAttributeType(QName qName1, int xsAtomic, QName schemaType1, URI schemaURI)
			throws XQException {
		DDXQItemType type = null;
		com.ellefen.xquery.expr.QName qName = null;
		if (qName1 != null) {
			qName = Util.createQName(qName1);
		}
		int baseType = enumXQJItemType2BuildInType(xsAtomic);
		type = createAttributeType(qName, baseType);

		QName typeQName = type.getTypeName();

		// A null schema type name means no constraint; otherwise a differing name raises XQJ0034
		// naming the requested and the built type.
		if (schemaType1 != null && !typeQName.equals(schemaType1)) {
			throw Util.createXQException("XQJ0034", new Object[] { schemaType1, typeQName });
		}

		return (type);
	}

	/**
	 * Builds the internal type for document-node(element(...)) from an element item type. The
	 * element is rebuilt from its node name and base type, its type name is checked, and the
	 * element is then wrapped in a document type.
	 */
	static XQType createXQTypeDocumentElementType(XQItemType docElementType) throws XQException {
		XQType type = null;
		// Only element kinds are accepted; null or any other kind raises XQJ0037 before any other
		// method is called.
		if (docElementType == null || docElementType.getItemKind() != XQITEMKIND_ELEMENT) {
			throw Util.createXQException("XQJ0037");
		}

		com.ellefen.xquery.expr.QName qName = null;
		QName schemaName = docElementType.getNodeName();
		if (schemaName != null) {
			qName = Util.createQName(schemaName);
		}
		// The XQJ base code is translated to a built-in id here, so codes 1 and 2 arrive as -2 and
		// -1 and select the untyped and unconstrained element forms.
		int baseType = docElementType.getBaseType();
		XQType elementType = createXQTypeElementType(qName, enumXQJItemType2BuildInType(baseType));

		QName typeQName = Util.createQName(elementType.getSchemaType().getQName());

		QName schemaType = docElementType.getTypeName();
		// Same name check as the other factories: a declared type name must equal the one of the
		// element just built.
		if (schemaType != null && !typeQName.equals(schemaType)) {
			throw Util.createXQException("XQJ0034", new Object[] { schemaType, typeQName });
		}

		// Now create the internal API type.

		type = XQType.createDocument(elementType);

		return type;
	}

	/**
	 * The built-in id picks the element form: -2 gives an untyped element, -1 an element with no
	 * content type, and any other id an element whose content is that built-in atomic type.
	 */
	static XQType createXQTypeElementType(com.ellefen.xquery.expr.QName qName, int baseType) {
		if (baseType == -2) {
			return (XQType.createElementUntyped(qName));
		} else if (baseType == -1) {
			return (XQType.createElement(qName));
		} else {
			return XQType.createElement(qName, XQType.createBuiltInAtomic(baseType));
		}
	}

	static DDXQItemType createElementType(com.ellefen.xquery.expr.QName qName, int baseType) throws XQException {
		return new DDXQItemType(createXQTypeElementType(qName, baseType));
	}

	/**
	 * Mirrors the attribute factory for elements. The nillable flag is accepted but does not
	 * affect the result, which is consistent with isElementNillable always returning false.
	 */
	static DDXQItemType createElementType(QName qName1, int xsAtomic, QName schemaType1, URI schemaURI,
			boolean nillable) throws XQException {
		DDXQItemType type = null;
		com.ellefen.xquery.expr.QName qName = null;
		if (qName1 != null) {
			qName = Util.createQName(qName1);
		}
		int baseType = enumXQJItemType2BuildInType(xsAtomic);
		type = createElementType(qName, baseType);
		QName typeQName = type.getTypeName();

		if (schemaType1 != null && !typeQName.equals(schemaType1)) {
			throw Util.createXQException("XQJ0034", new Object[] { schemaType1, typeQName });
		}

		return (type);
	}

	/**
	 * Wraps a PI type for the given target name in a new instance; no shared instance is reused
	 * here.
	 */
	static DDXQItemType createProcessingInstructionType(String name) throws XQException {
		XQPIType spitype = XQType.createPI(name);
		return new DDXQItemType(spitype);
	}

	/**
	 * Converts any XQItemType into this class. Instances of this class are returned as they are.
	 * Foreign types are rebuilt from what their getters report, and a kind not listed raises
	 * XQJ0030. Null in gives null out.
	 */
	static DDXQItemType createDDXQItemType(XQItemType xqJItemType) throws XQException {
		if (xqJItemType == null)
			return null;
		// Returning the same object avoids a rebuild, so the result may be a shared instance.
		if (xqJItemType instanceof DDXQItemType) {
			return (DDXQItemType) xqJItemType;
		}

		DDXQItemType type = null;
		int itemKind = xqJItemType.getItemKind();
		switch (itemKind) {
		case XQITEMKIND_ATTRIBUTE:
			type = createAttributeType(xqJItemType.getNodeName(), xqJItemType.getBaseType(),
					xqJItemType.getTypeName(), xqJItemType.getSchemaURI());
			break;
		case XQITEMKIND_COMMENT:
			type = comment;
			break;
		case XQITEMKIND_DOCUMENT:
			type = document;
			break;
		case XQITEMKIND_DOCUMENT_ELEMENT:
			// A foreign document-element type is first rebuilt as an element type from its node
			// name, base type and type name. That element is then passed through the
			// document-element builder, which checks it is an element kind and wraps it in a
			// document.
			XQType xqtype = createXQTypeDocumentElementType(
					createElementType(xqJItemType.getNodeName(), xqJItemType.getBaseType(),
							xqJItemType.getTypeName(), xqJItemType.getSchemaURI(), xqJItemType.isElementNillable()));
			type = new DDXQItemType(xqtype);
			break;
		case XQITEMKIND_ELEMENT:
			type = createElementType(xqJItemType.getNodeName(), xqJItemType.getBaseType(), xqJItemType.getTypeName(),
					xqJItemType.getSchemaURI(), xqJItemType.isElementNillable());
			break;
		case XQITEMKIND_PI:
			type = createProcessingInstructionType(xqJItemType.getPIName());
			break;
		case XQITEMKIND_TEXT:
			type = text;
			break;
		case XQITEMKIND_ATOMIC:
			type = createAtomicItemType(xqJItemType.getBaseType(), null);
			break;
		case XQITEMKIND_ITEM:
			type = DDXQItemType.item;
			break;
		case XQITEMKIND_NODE:
			type = DDXQItemType.node;
			break;
		default:
			throw Util.createXQException("XQJ0030", new Object[] { new Integer(itemKind) });
		}

		// The type name declared by the foreign type must match the one of the created type
		if (itemKind == XQITEMKIND_DOCUMENT_ELEMENT || itemKind == XQITEMKIND_ELEMENT
				|| itemKind == XQITEMKIND_ATTRIBUTE || itemKind == XQITEMKIND_ATOMIC) {
			// Applies to the four kinds whose getTypeName is defined here. A foreign type whose
			// getTypeName throws is treated as having no declared name, so it passes the check.
			QName typeQName = type.getTypeName();
			QName schemaType1 = null;

			try {
				schemaType1 = xqJItemType.getTypeName();
			} catch (XQException xqe) {
				schemaType1 = null;
			}

			if (schemaType1 != null && !typeQName.equals(schemaType1))
				throw Util.createXQException("XQJ0034", new Object[] { schemaType1, typeQName });
		}

		return type;
	}

	/**
	 * Builds a document type with a validated element content. The conversion to a DDXQItemType
	 * happens first, and StaticToSaxon then decides whether that type is allowed as document
	 * content.
	 */
	static XQItemType createDDXQItemTypeForDocument(XQItemType docElementType) throws XQException {
		// A null type means a document with untyped element content
		if (docElementType == null)
			return DDXQItemType.document_element_untyped;

		DDXQItemType type = createDDXQItemType(docElementType);
		XQType xqType = type.getXQType();
		try {
			// A rejection from the engine arrives as XQueryException and is rethrown wrapped as
			// XQException, since only the latter is declared.
			StaticToSaxon.validateTypeForDocument(xqType);
		} catch (XQueryException xqe) {
			throw Util.createXQException(xqe, null);
		}
		return type;
	}

	/**
	 * Derives the item type from a runtime engine item using the kind number from StaticFromSaxon.
	 * Unknown kinds raise XQJ0000. Element and attribute results always carry the node's name.
	 */
	static DDXQItemType createDDXQItemType(Item item) throws XQException {
		DDXQItemType type = null;
		int itemKind = StaticFromSaxon.getItemKind(item);

		switch (itemKind) {
		case 8: // item
			type = DDXQItemType.item;
			break;
		case 0: // node
			type = DDXQItemType.node;
			break;

		case 4: // processing instruction
			// The node's local part becomes the PI target, so the type names the specific
			// instruction rather than any PI.
			type = DDXQItemType.createProcessingInstructionType(((NodeInfo) item).getLocalPart());
			break;

		case 1: // document
			type = DDXQItemType.document;
			break;

		case 2: // comment
			type = DDXQItemType.comment;
			break;

		case 3: // text
			type = DDXQItemType.text;
			break;

		case 7: { // atomic value
			// The value's built-in id is turned into an XQJ code and back again inside
			// createAtomicItemType. Because the two tables are inverses, the final built-in id is
			// the one computed here; for example, 19 becomes XQJ 12 and then comes back as 19,
			// which yields xsInt.
			int atomictype = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) item);
			int xqatomictype = enumBuildInType2XQJItemType(atomictype);
			type = DDXQItemType.createAtomicItemType(xqatomictype, null);
		}
			break;

		case 6: { // element
			NodeInfo elemNode = (NodeInfo) item;
			String prefix = elemNode.getPrefix();
			String localPart = elemNode.getLocalPart();
			String namespace = elemNode.getURI();

			// Empty prefix and namespace strings are replaced by null before the QName is built,
			// so a node with no namespace gets null rather than "".
			if (prefix != null && prefix.length() == 0)
				prefix = null;

			if (namespace != null && namespace.length() == 0)
				namespace = null;

			com.ellefen.xquery.expr.QName qName = new com.ellefen.xquery.expr.QName(prefix, localPart, namespace);
			// The node's type annotation is converted to a built-in id and passed straight to
			// createElementType, without going through the XQJ code table.
			int typeAnnotation = Utils.convertSaxonTypeAnnotation2BuildInType(elemNode.getTypeAnnotation());
			type = DDXQItemType.createElementType(qName, typeAnnotation);
		}
			break;

		case 5: { // attribute
			NodeInfo attrNode = (NodeInfo) item;
			String prefix = attrNode.getPrefix();
			String localPart = attrNode.getLocalPart();
			String namespace = attrNode.getURI();

			if (prefix != null && prefix.length() == 0)
				prefix = null;

			if (namespace != null && namespace.length() == 0)
				namespace = null;

			// Attributes are always typed as xs:untypedAtomic
			int typeAnnotation = 1;

			com.ellefen.xquery.expr.QName qName = new com.ellefen.xquery.expr.QName(prefix, localPart, namespace);
			// With id 1 this reaches the final branch of createAttributeType and wraps the
			// untypedAtomic content type in a new attribute type.
			type = DDXQItemType.createAttributeType(qName, typeAnnotation);
		}
			break;
		default:
			throw Util.createXQException("XQJ0000");
		}

		return type;
	}

	/**
	 * Chooses the item type for a Java value bound through XQJ. Boxed primitives, String, the
	 * big-number classes, byte[] and QName map to fixed shared atomic types. DOM nodes map by node
	 * type. Anything else is searched for a javax.xml.datatype superclass. A null obj matches no
	 * instanceof test and throws NullPointerException at obj.getClass().
	 */
	static DDXQItemType createDDXQItemType(Object obj) throws XQException {
		DDXQItemType xqitemType = null;
		// The tested classes are unrelated, so the order of these checks does not change the
		// result.
		if (obj instanceof Boolean) {
			xqitemType = xsBoolean;
		} else if (obj instanceof Byte) {
			xqitemType = xsByte;
		} else if (obj instanceof Float) {
			xqitemType = xsFloat;
		} else if (obj instanceof Double) {
			xqitemType = xsDouble;
		} else if (obj instanceof Integer) {
			xqitemType = xsInt;
		} else if (obj instanceof Long) {
			xqitemType = xsLong;
		} else if (obj instanceof Short) {
			xqitemType = xsShort;
		} else if (obj instanceof String) {
			xqitemType = xsString;
		} else if (obj instanceof BigDecimal) {
			xqitemType = xsDecimal;
		} else if (obj instanceof BigInteger) {
			xqitemType = xsInteger;
		} else if (obj instanceof byte[]) {
			xqitemType = xsHexBinary;
		} else if (obj instanceof QName) {
			xqitemType = xsQName;
		} else if (obj instanceof Node) {
			// Only the DOM node type is read here. Elements and attributes get the shared untyped
			// types without looking at the node's name or content.
			short type = ((Node) obj).getNodeType();
			switch (type) {
			case Node.ELEMENT_NODE:
				xqitemType = element;
				break;
			case Node.ATTRIBUTE_NODE:
				xqitemType = attribute;
				break;
			case Node.TEXT_NODE:
				xqitemType = text;
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				xqitemType = pi;
				break;
			case Node.COMMENT_NODE:
				xqitemType = comment;
				break;
			// Both documents and document fragments map to a document with untyped element
			// content.
			case Node.DOCUMENT_NODE:
				xqitemType = document_element_untyped;
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
				xqitemType = document_element_untyped;
				break;
			default:
				// Other DOM node types, such as entity references, are rejected with ME1003.
				throw Util.createXQException(MediatorMessage.Messages, "ME1003", null);
			}
		} else {
			// The walk starts at the superclass, not at obj's own class, so a value whose direct
			// class is one of the two matched names is not recognised and falls through to ME1018.
			Class clasz = obj.getClass().getSuperclass();
			while (clasz != null) {
				String className = clasz.getName();
				// The javax.xml.datatype classes are matched by name, so they
				// need not be present at runtime.
				try {
					if ("javax.xml.datatype.Duration".equals(className)) {
						String durationType = StaticToSaxon.getSchemaTypeFromDuration(obj);
						// If the reported schema type is none of these three names, the loop just
						// moves to the next superclass and ends in ME1018.
						if (durationType.equals("duration")) {
							return xsDuration;
						} else if (durationType.equals("dayTimeDuration")) {
							return xsDayTimeDuration;
						} else if (durationType.equals("yearMonthDuration")) {
							return xsYearMonthDuration;
						}
					} else if ("javax.xml.datatype.XMLGregorianCalendar".equals(className)) {
						// getXMLSchemaType is invoked reflectively, and its QName's local part
						// names the calendar variant.
						QName calClass = (QName) StaticToSaxon.reflectGetMethod(obj, "getXMLSchemaType");
						String datetimeRegion = calClass.getLocalPart();
						if (datetimeRegion.equals("dateTime")) {
							return xsDateTime;
						} else if (datetimeRegion.equals("date")) {
							return xsDate;
						} else if (datetimeRegion.equals("time")) {
							return xsTime;
						} else if (datetimeRegion.equals("gDay")) {
							return xsGDay;
						} else if (datetimeRegion.equals("gMonth")) {
							return xsGMonth;
						} else if (datetimeRegion.equals("gMonthDay")) {
							return xsGMonthDay;
						} else if (datetimeRegion.equals("gYear")) {
							return xsGYear;
						} else if (datetimeRegion.equals("gYearMonth")) {
							return xsGYearMonth;
						}
					}
				} catch (XQueryException xqe) {
					throw Util.createXQException(xqe, null);
				}

				// Ends when getSuperclass returns null after Object, which leads to the error
				// below.
				clasz = clasz.getSuperclass();
			}
			// The message carries the runtime class name of the value that could not be mapped.
			throw Util.createXQException(MediatorMessage.Messages, "ME1018",
					new Object[] { obj.getClass().getName() });
		}

		return xqitemType;
	}

	/**
	 * Translates an XQJ base-type code into the built-in id used by the internal type factories.
	 * Codes 1, 2 and 3 become the markers -2, -1 and -3 that the element and attribute factories
	 * test for. Only codes 1 to 48 are accepted; anything else raises XQJ0031, even though
	 * checkBaseType allows up to 51.
	 */
	static int enumXQJItemType2BuildInType(int itemType) throws XQException {
		int buildintype = 0;
		switch (itemType) {
		case 1:
			buildintype = -2;
			break;
		case 2:
			buildintype = -1;
			break;
		case 3:
			buildintype = -3;
			break;
		case 4:
			buildintype = 0;
			break;
		case 5:
			buildintype = 1;
			break;
		case 6:
			buildintype = 30;
			break;
		case 7:
			buildintype = 29;
			break;
		case 8:
			buildintype = 42;
			break;
		case 9:
			buildintype = 40;
			break;
		case 10:
			buildintype = 39;
			break;
		case 11:
			buildintype = 32;
			break;
		case 12:
			buildintype = 19;
			break;
		case 13:
			buildintype = 15;
			break;
		case 14:
			buildintype = 20;
			break;
		case 15:
			buildintype = 18;
			break;
		case 16:
			buildintype = 31;
			break;
		case 17:
			buildintype = 14;
			break;
		case 18:
			buildintype = 13;
			break;
		case 19:
			buildintype = 28;
			break;
		case 20:
			buildintype = 12;
			break;
		case 21:
			buildintype = 37;
			break;
		case 22:
			buildintype = 38;
			break;
		case 23:
			buildintype = 36;
			break;
		case 24:
			buildintype = 35;
			break;
		case 25:
			buildintype = 34;
			break;
		case 26:
			buildintype = 41;
			break;
		case 27:
			buildintype = 44;
			break;
		case 28:
			buildintype = 43;
			break;
		case 29:
			buildintype = 2;
			break;
		case 30:
			buildintype = 33;
			break;
		case 31:
			buildintype = 21;
			break;
		case 32:
			buildintype = 16;
			break;
		case 33:
			buildintype = 22;
			break;
		case 34:
			buildintype = 17;
			break;
		case 35:
			buildintype = 27;
			break;
		case 36:
			buildintype = 23;
			break;
		case 37:
			buildintype = 24;
			break;
		case 38:
			buildintype = 25;
			break;
		case 39:
			buildintype = 26;
			break;
		case 40:
			buildintype = 3;
			break;
		case 41:
			buildintype = 4;
			break;
		case 42:
			buildintype = 5;
			break;
		case 43:
			buildintype = 7;
			break;
		case 44:
			buildintype = 8;
			break;
		case 45:
			buildintype = 6;
			break;
		case 46:
			buildintype = 9;
			break;
		case 47:
			buildintype = 10;
			break;
		case 48:
			buildintype = 11;
			break;
		default:
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(itemType) });
		}
		return buildintype;
	}

	/**
	 * The inverse of the previous table. Checked case by case, each of the ids -3 to 44 maps back
	 * to the XQJ code it came from; for example, 28 maps to 19 and 19 maps back to 28. Ids outside
	 * that range raise XQJ0000.
	 */
	static int enumBuildInType2XQJItemType(int buildInType) throws XQException {
		int xqj_base_type = 0;
		switch (buildInType) {
		case -3:
			xqj_base_type = 3;
			break;
		case -2:
			xqj_base_type = 1;
			break;
		case -1:
			xqj_base_type = 2;
			break;
		case 0:
			xqj_base_type = 4;
			break;
		case 1:
			xqj_base_type = 5;
			break;
		case 2:
			xqj_base_type = 29;
			break;
		case 3:
			xqj_base_type = 40;
			break;
		case 4:
			xqj_base_type = 41;
			break;
		case 5:
			xqj_base_type = 42;
			break;
		case 6:
			xqj_base_type = 45;
			break;
		case 7:
			xqj_base_type = 43;
			break;
		case 8:
			xqj_base_type = 44;
			break;
		case 9:
			xqj_base_type = 46;
			break;
		case 10:
			xqj_base_type = 47;
			break;
		case 11:
			xqj_base_type = 48;
			break;
		case 12:
			xqj_base_type = 20;
			break;
		case 13:
			xqj_base_type = 18;
			break;
		case 14:
			xqj_base_type = 17;
			break;
		case 15:
			xqj_base_type = 13;
			break;
		case 16:
			xqj_base_type = 32;
			break;
		case 17:
			xqj_base_type = 34;
			break;
		case 18:
			xqj_base_type = 15;
			break;
		case 19:
			xqj_base_type = 12;
			break;
		case 20:
			xqj_base_type = 14;
			break;
		case 21:
			xqj_base_type = 31;
			break;
		case 22:
			xqj_base_type = 33;
			break;
		case 23:
			xqj_base_type = 36;
			break;
		case 24:
			xqj_base_type = 37;
			break;
		case 25:
			xqj_base_type = 38;
			break;
		case 26:
			xqj_base_type = 39;
			break;
		case 27:
			xqj_base_type = 35;
			break;
		case 28:
			xqj_base_type = 19;
			break;
		case 29:
			xqj_base_type = 7;
			break;
		case 30:
			xqj_base_type = 6;
			break;
		case 31:
			xqj_base_type = 16;
			break;
		case 32:
			xqj_base_type = 11;
			break;
		case 33:
			xqj_base_type = 30;
			break;
		case 34:
			xqj_base_type = 25;
			break;
		case 35:
			xqj_base_type = 24;
			break;
		case 36:
			xqj_base_type = 23;
			break;
		case 37:
			xqj_base_type = 21;
			break;
		case 38:
			xqj_base_type = 22;
			break;
		case 39:
			xqj_base_type = 10;
			break;
		case 40:
			xqj_base_type = 9;
			break;
		case 41:
			xqj_base_type = 26;
			break;
		case 42:
			xqj_base_type = 8;
			break;
		case 43:
			xqj_base_type = 28;
			break;
		case 44:
			xqj_base_type = 27;
			break;

		default:
			throw Util.createXQException("XQJ0000");
		}

		return xqj_base_type;
	}

	static {
		// Creates the shared atomic instances. Each goes through the constructor, so each holds
		// its own clone of a freshly created built-in type.
		xsString = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_STRING));
		xsBoolean = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BOOLEAN));
		xsByte = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BYTE));
		xsShort = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_SHORT));
		xsInt = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INT));
		xsLong = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_LONG));
		xsFloat = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_FLOAT));
		xsDouble = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DOUBLE));
		xsHexBinary = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_HEXBINARY));
		xsuntypeAtomic = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_UNTYPEDATOMIC));
		xsDecimal = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DECIMAL));
		xsQName = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_QNAME));

		xsInteger = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INTEGER));
		xsDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DURATION));
		xsDayTimeDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_DAYTIMEDURATION));
		xsYearMonthDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_YEARMONTHDURATION));
		xsTime = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_TIME));
		xsDate = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATE));
		xsDateTime = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATETIME));
		xsGDay = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GDAY));
		xsGMonth = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTH));
		xsGMonthDay = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTHDAY));
		xsGYear = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEAR));
		xsGYearMonth = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEARMONTH));

		// Unnamed, untyped node instances used for DOM values and for foreign types whose kind
		// alone decides the result.
		attribute = new DDXQItemType(XQType.createAttributeUntyped());
		element = new DDXQItemType(XQType.createElementUntyped());
		pi = new DDXQItemType(XQType.createPI());
		document = new DDXQItemType(XQType.createDocument());
		// This type is used when we do not know the type of the document
		// child element.
		document_element_untyped = new DDXQItemType(XQType.createDocument(XQType.createElementUntyped()));

		// Kind-only instances for comment, text, any item and any node; createDDXQItemType returns
		// these without looking at any further details of the foreign type.
		comment = new DDXQItemType(XQType.createComment());
		text = new DDXQItemType(XQType.createText());
		item = new DDXQItemType(XQType.createItem());
		node = new DDXQItemType(XQType.createNode());
	}

}
