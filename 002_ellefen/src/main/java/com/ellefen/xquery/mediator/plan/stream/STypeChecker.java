package com.ellefen.xquery.mediator.plan.stream;

import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.MappedExpressionLocation;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

final class STypeChecker {

	
	// special constants
	public static final int ANY_ITEM = Integer.MIN_VALUE;
	/**
	 * Both sentinels sit at the bottom of the int range so they cannot clash with the event-type
	 * codes in the itemTypeToString switch.
	 */
	public static final int ANY_NODE = Integer.MIN_VALUE + 1;
	
	
	/**
	 * Does the heavy lifting, creating a streaming type from a type in the plan.
	 *
	 * @param st A sequence type from the plan.
	 * @param loc The expression from with the sequence type was taken.
	 */
	public static SType createStreamingType(SequenceType st,
			MappedExpressionLocation loc) {

		// The quantifier is taken from the occurrence indicator regardless of item type.
		int quantifier = Quantifier.fromSequenceTypeConstants(st
				.getOccurrenceIndicator());
		String name = null;
		String namespaceURI = null;
		int et;

		// Determine et, name, and namespaceURI

		if (st.isEmpty()) {
			// An empty sequence type has no item type to stream.
			throw new UnsupportedOperationException();
		}
		final Expression it = st.getItemType();
		switch (it.getExpressionKind()) {
		case Expression.DOCUMENT_TEST:
			final DocumentTest dt = (DocumentTest) it;
			//////////////////////////////
			// document{node()} test
			//////////////////////////////
			et = 7; // start document
			break;
			
		case Expression.ELEMENT_TEST:
			/////////////////////////
			// element{qname} test
			/////////////////////////
			et = 1; // start element
			final ElementTest et2 = (ElementTest) it;
			final QName elementName = et2.getElementName();
			if (elementName == null) {
				name = null;
				namespaceURI = null;
			} else {
				final String localName = elementName.getLocalPart();
				// A wildcard local name becomes null, which stands for any name. A missing QName
				// clears both parts.
				if ("*".equals(localName)) {
					name = null;
				} else {
					name = localName;
				}
				final String u = elementName.getNamespaceURI();
				if ("*".equals(u)) {
					namespaceURI = null;
				} else {
					namespaceURI = u;
				}
			}
			break;

		case Expression.ATTRIBUTE_TEST:
			/////////////////////////
			// attribute{qname} test
			/////////////////////////
			et = 10; // attribute
			final AttributeTest at = (AttributeTest) it;
			final QName attrName = at.getAttributeName();
			if (attrName == null) {
				name = null;
				namespaceURI = null;
			} else {
				final String attrLocalName = attrName.getLocalPart();
				// This follows the same wildcard rule as element tests: "*" in either part becomes
				// null.
				if ("*".equals(attrLocalName)) {
					name = null;
				} else {
					name = attrLocalName;
				}
				final String u = attrName.getNamespaceURI();
				if ("*".equals(u)) {
					namespaceURI = null;
				} else {
					namespaceURI = u;
				}
			}
			break;

        // Text and comment tests carry no name, so name and namespaceURI stay null.
        case Expression.TEXT_TEST:
			/////////////////////////
			// text{qname} test
			/////////////////////////
            et = 4; // characters
			break;

        case Expression.COMMENT_TEST:
			/////////////////////////
			// comment{qname} test
			/////////////////////////
            et = 5; // comment
			break;

        case Expression.PI_TEST:
			/////////////////////////
			// PI{qname} test
			/////////////////////////
			et = 3; // processing instruction
            final PITest pt = (PITest) it;
            // A PI test keeps only its target as the name. The namespace stays null.
            name = pt.getPITarget();
			break;

			
		case Expression.ANY_KIND_TEST:
			et = ANY_NODE;
			break;
		case Expression.ANY_ITEM_TYPE:
			et = ANY_ITEM;
			break;

		default:
			// Any item-type kind not listed above cannot be turned into a streaming type.
			throw new UnsupportedOperationException();
		}

		// The display string is the plan's own rendering of the sequence type and is used in error
		// messages.
		return new SType(et, quantifier, name, namespaceURI, st.toString(), loc);
	}
	

	
	
	
	/**
	 * Base for streaming types.
	 */
	static class SType {
		public static final int ZERO = 0;
		public static final int ONE = 1;
		/**
		 * Counts passed to checkQuantifier saturate: 0, 1, or MORE_THAN_ONE for two or more.
		 */
		public static final int MORE_THAN_ONE = Integer.MAX_VALUE;

		protected final int et;
		protected final int quantifier;
		protected final String name;

		protected final String namespaceURI;
		protected final String displayName;
		protected final MappedExpressionLocation loc;
		
		
		/**
		 * Constructor for et={PI|DTD|...}
		 * @param _et		Event type
		 * @param _quantifier	Cardinality - a value in Quantifier
		 * @param _displayName The string used for error reporting.  Typically the canonical XPath
		 * 						form of the type.
		 * @param _loc Expression location for error messages.
		 */
		SType(int _et, int _quantifier, String _displayName, MappedExpressionLocation _loc) {
            this.et = _et;
			this.quantifier = _quantifier;
            this.name = null;
            this.namespaceURI = null;
			assert _displayName != null;
			this.displayName = _displayName;
			assert _loc != null;
			this.loc = _loc;
		}

		
		/**
		 * Constructor for et={SD|ED|...}
		 * @param _et		Event type
		 * @param _quantifier	Cardinality - a value in Quantifier
		 * @param _name		Possibly null
		 * @param _namespaceURI	Presumed null iff name is null
		 * @param _displayName The string used to display the type to the user.  Typically the canonical XPath
		 * 						form of the type.
		 * @param _loc Expression location for error messages.
		 */
		SType(int _et, int _quantifier, String _name, String _namespaceURI, String _displayName, MappedExpressionLocation _loc) {
			this.et = _et;
			this.quantifier = _quantifier;
			this.name = _name;
			this.namespaceURI = _namespaceURI;
			assert _displayName != null;
			this.displayName = _displayName;
			assert _loc != null;
			this.loc = _loc;
		}
		
		
		/**
		 * At most one.
		 * @return At most one.
		 */
		public boolean atMostOne() {
			return (quantifier == ONE || quantifier == ZERO);
		}
		
		
		/**
		 * More than one.
		 * @return More than one.
		 */
		public boolean moreThanOne() {
			return (quantifier == 3 || quantifier == 2);
		}
		
		
		public void checkQuantifier(final SExecutionContext.PlanExceptionFactory planXxForResultQuantifier, int count) throws XQueryException {
			assert planXxForResultQuantifier != null;
			assert count == 0 || count == 1 || count == Integer.MAX_VALUE;
			
			// Quantifier 3 accepts any count.
			if (quantifier == 3) {
				return;
			}
			// An empty result is rejected for ZERO and for 2. A count of 1 never throws.
			if ((quantifier == ZERO || quantifier == 2) && count == 0) {
				throw MediatorMessage.createZeroQuantifierException(displayName, loc);				
			}
			// Two or more results are rejected for ZERO and for ONE.
			if ((quantifier == ZERO || quantifier == ONE) && count == Integer.MAX_VALUE) {
				throw MediatorMessage.createMoreThanOneQuantifierException(displayName, loc);				
			}
		}
		
		
		public String toString() {
			return displayName;
		}
		
		
		protected String itemTypeToString(int _et, String _name, String _namespaceURI) {
			// A namespace is written in braces before the local name. For example, namespace "ns"
			// with name "a" gives "element({ns}a)". Null parts are simply omitted.
			String qname = "";
			if (_namespaceURI != null) {
				qname += "{" + _namespaceURI + "}";
			}
			qname += (_name != null ? _name : "");
			
			switch (_et) {
			case 1: // start element
				return "element(" + qname + ")";
			case 7: // start document
				return "document-node(" + qname + ")";
			case 10: // attribute
				return "attribute(" + qname + ")";
			case 4: // characters
			// Codes 4 and 12 both render as text().
			case 12:
				return "text()";
			case 5: // comment
				return "comment()";
			case 3: // processing instruction
				return "processing-instruction(" + qname + ")";
			case STypeChecker.ANY_NODE:
				return "node()";
			case STypeChecker.ANY_ITEM:
				return "item()";
			default: 
				// Unrecognised codes produce text rather than an exception, so error reporting
				// itself cannot fail.
				return "unknown event (" + _et + ")";
			}
		}
	}


	
	/**
	 * For operators which need to validate their own input (non-secondary inputs).
	 */
	interface STypeChecking {
		void setTypeCheck(SType _stype);
		boolean hasTypeCheck();
		void notifyFixedResultFalse(SExecutionContext scontext);
	}
	
	
	
}
