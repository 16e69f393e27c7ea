package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.instruct.SavedNamespaceContext;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.Name10Checker;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.QNameException;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.tree.ElementImpl;
import com.ellefen.xquery.saxon.type.ConversionResult;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxon.value.IntegerValue;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * This class has a subclass for each kind of element occurring in a schema
 * document; it keeps some extra information over and above the information in an
 * ElementImpl (used to represent a general XML element)
 */

public abstract class SchemaElement extends ElementImpl {
	private SchemaNodeFactory factory;
	/**
	 * Options for interpreting a name (which may or may not be prefixed). Used
	 * as an argument to the method getNameCode
	 */
	public static final int USE_DEFAULT_NS = 0; // Use the default namespace, if
												// there is one
	public static final int REQUIRE_TARGET_NS = 1; // Use the targetNamespace
													// (prefixes are disallowed)
	public static final int REQUIRE_NULL_NS = 2; // Use the null namespace
													// (prefixes are disallowed)

	// An element is top-level if its parent is an xs:schema or xs:redefine
	// element.

	protected boolean isTopLevel() {
		// Children of xs:redefine count as top-level, just as children of xs:schema do.
		NodeInfo parent = getParent();
		return (parent instanceof XSDSchema || parent instanceof XSDRedefine);
	}

	public void setSchemaNodeFactory(SchemaNodeFactory factory) {
		this.factory = factory;
	}

	public SchemaNodeFactory getSchemaNodeFactory() {
		return factory;
	}

	/**
	 * Process all the attributes of this schema element and of its descendant
	 * schema elements.
	 */

	public void processAllAttributes() throws SchemaException {
		// Attributes are processed in document order: this element first, then each schema child
		// subtree in turn.
		prepareAttributes();
		AxisIterator iter = iterateAxis((byte) 3); // child axis
		while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}
			if (child instanceof SchemaElement) {
				((SchemaElement) child).processAllAttributes();
			}
		}
	}

	public abstract void prepareAttributes() throws SchemaException;

	/**
	 * Check that the only attributes are those in a permitted list
	 * 
	 * @param allowed
	 *            an array of allowed attribute names, which must be sorted in
	 *            alphabetical order
	 */

	public void allowAttributes(AttributeCollection atts, String[] allowed) throws SchemaException {
		for (int i = 0; i < atts.getLength(); i++) {
			String uri = atts.getURI(i);
			if ("".equals(uri)) { // treat unprefixed attributes as if in the
									// null namespace
				int e = Arrays.binarySearch(allowed, atts.getLocalName(i));
				if (e < 0) {
					error("Attribute " + Err.wrap(atts.getLocalName(i), Err.ATTRIBUTE) + " is not allowed on element "
							+ Err.wrap(getDisplayName(), Err.ELEMENT));
				}
			} else if ("http://www.w3.org/2001/XMLSchema".equals(uri)) {
				error("Attributes in the XML Schema namespace are not allowed");
			}
		}

	}

	/**
	 * Check that the specified attribute is present
	 */

	public void requireAttribute(AttributeCollection atts, String name) throws SchemaException {
		// Only an unprefixed attribute in the null namespace satisfies the requirement.
		if (atts.getValue("", name) == null) missingAttribute(name);
	}

	/**
	 * Validate this element and its descendants and child nodes
	 */

	public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
		// postValidate runs after all descendants have been validated, so overrides can rely on
		// their results.
		checkNoTextNodes();
		validate(compiler);
		validateChildren(compiler);
		postValidate(compiler);
	}

	private void checkNoTextNodes() throws SchemaException {
		AxisIterator iter = iterateAxis((byte) 3); // child axis
		SchemaElement element = this;
		while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}
			if (child instanceof SchemaElement) {
				// A text node is reported against the nearest preceding schema element sibling, or
				// against this element if there is none.
				element = (SchemaElement) child;
			}
			if (child.getNodeKind() == Type.TEXT) { // text node
				element.error("Character data is not allowed as a child of " + Err.wrap(getDisplayName()));
			}
		}
	}

	protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
		AxisIterator iter = iterateAxis((byte) 3); // child axis
		while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}
			if (child instanceof SchemaElement) {
				((SchemaElement) child).validateSubtree(compiler);
			}
		}
	}

	/**
	 * Validate this element. Does nothing unless overridden in a subclass
	 */

	public void validate(SchemaCompiler compiler) throws SchemaException {
	}

	/**
	 * Validate this element after its children. Does nothing unless overridden
	 * in a subclass
	 */

	public void postValidate(SchemaCompiler compiler) throws SchemaException {
	}

	/**
	 * Get the xs:schema element containing this node
	 */

	protected XSDSchema getXSDSchema() throws SchemaException {
		// The search starts at this node, so an XSDSchema returns itself.
		NodeInfo n = this;
		do {
			if (n instanceof XSDSchema) return (XSDSchema) n;
			n = n.getParent();
		} while (n != null);

		throw new SchemaException("Node does not have an xs:schema ancestor");
	}

	protected SingleNamespaceSchema getSchema() throws SchemaException {
		return getXSDSchema().getSchema();
	}

	/**
	 * Find the innermost enclosing xsd:complexType element, and return the
	 * underlying complex type
	 */

	protected UserComplexType getContainingComplexType() throws SchemaException {
		// The search starts at the parent, so an xs:complexType never finds itself.
		NodeInfo node = getParent();
		while (!(node instanceof XSDComplexType)) {
			if (node == null) {
				throw new SchemaException(
						"Found " + Err.wrap(getDisplayName(), Err.ELEMENT) + " with no xs:complexType ancestor");
			}
			node = node.getParent();
		}
		return ((XSDComplexType) node).getComplexType();
	}

	/**
	 * Find the innermost enclosing xsd:simpleType element, and return the
	 * underlying SimpleTypeDefinition object
	 */

	protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
		// The search starts at the parent, so an xs:simpleType never finds itself.
		NodeInfo node = getParent();
		while (!(node instanceof XSDSimpleType)) {
			if (node == null) {
				throw new SchemaException("Found " + Err.wrap(getDisplayName()) + " with no xs:simpleType ancestor");
			}
			node = node.getParent();
		}
		return ((XSDSimpleType) node).getSimpleTypeDefinition();
	}

	/**
	 * Create a namespace context corresponding to this element
	 */

	protected SavedNamespaceContext makeNamespaceContext() {
		return new SavedNamespaceContext(getInScopeNamespaceCodes(), getNamePool());
	}

	/**
	 * Report a schema error, and update the error count in the XSDSchema element
	 * 
	 * @param message
	 *            The error message
	 * @throws SchemaException
	 *             if there is no error listener, or the error listener
	 *             rejects the error
	 */

	protected void error(String message) throws SchemaException {
		error(new SchemaException(message, this));
	}

	/**
	 * Report a schema error, and update the error count in the XSDSchema element
	 * 
	 * @param err
	 *            an Exception object holding the details of the error
	 * @throws SchemaException
	 *             if there is no error listener, or the error listener
	 *             rejects the error
	 */

	protected void error(SchemaException err) throws SchemaException {
		ErrorListener el = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
		try {
			// The count is raised before reporting, so it includes errors for which the listener
			// throws. A tree with no xs:schema ancestor has nowhere to keep the count, so that
			// case becomes an IllegalStateException rather than a SchemaException.
			getXSDSchema().incrementErrorCount();
		} catch (SchemaException e) {
			throw new IllegalStateException(
					"Schema document contains no xs:schema element. Problem occurred while reporting error: "
							+ err.getMessage());
		}
		// If the listener's fatalError returns normally, this method returns too and the caller
		// carries on. This is why callers such as parseFinalOrBlock return a fallback value right
		// after calling error().
		if (el != null) {
			try {
				el.fatalError(err);
			} catch (TransformerException e) {
				if (e instanceof SchemaException) {
					throw (SchemaException) e;
				}
				throw new SchemaException(e);
			}
		} else {
			// With no listener, every error is fatal and ends processing here.
			throw err;
		}
	}

	/**
	 * Issue a warning
	 * 
	 * @param message
	 *            the warning message
	 */

	protected void warning(String message) {
		SchemaException err = new SchemaException(message, this);
		ErrorListener el = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
		try {
			if (el != null) {
				el.warning(err);
			}
		} catch (TransformerException e) {
			// a failure to report a warning is ignored
		}
	}

	protected int getFingerprint(String lname, int useDefault) throws SchemaException {
		// Only the low 20 bits of the name code are kept.
		return getNameCode(lname, useDefault) & 0xfffff;
	}

	/**
	 * Allocate a nameCode for a name used in this element.
	 * 
	 * @param lname
	 *            The name to be translated. This may be a local name, in which
	 *            case its namespace is determined from the value of useDefault
	 *            and the current context, or it may be a lexical QName in the
	 *            form prefix:localname, in which case the prefix is resolved to
	 *            a namespace using the namespace context of the element.
	 * @param useDefault
	 *            set to USE_DEFAULT_NS if the default namespace is to be used;
	 *            set to REQUIRE_TARGET_NS if the current target namespace is to
	 *            be used; set to REQUIRE_NULL_NS if the name is known to have no
	 *            namespace. With REQUIRE_TARGET_NS or REQUIRE_NULL_NS no
	 *            prefix is allowed.
	 * @return the name code for the expanded QName
	 * @throws SchemaException
	 *             if the lexical QName is invalid, if the namespace prefix is
	 *             not declared, or if the namespace has not been imported
	 */

	protected int getNameCode(String lname, int useDefault) throws SchemaException {
		try {
			XSDSchema sstate = getXSDSchema();
			String[] parts = getConfiguration().getNameChecker().getQNameParts(Whitespace.trimWhitespace(lname));
			String nsuri = null;
			// An empty prefix part means the name was unprefixed.
			if (parts[0].length() == 0) {
				if (useDefault == USE_DEFAULT_NS) {
					nsuri = getURIForPrefix("", true);
					// a chameleon schema takes on the target namespace
					if ("".equals(nsuri) && sstate.isChameleon()) nsuri = sstate.getTargetNamespace();
				} else if (useDefault == REQUIRE_TARGET_NS) {
					// This element's own targetNamespace attribute takes precedence over the
					// schema's.
					nsuri = getAttributeValue("", "targetNamespace");
					if (nsuri == null) nsuri = sstate.getTargetNamespace();
				} else if (useDefault == REQUIRE_NULL_NS) {
					nsuri = "";
				}
			} else {
				if (useDefault == REQUIRE_TARGET_NS || useDefault == REQUIRE_NULL_NS) {
					throw new SchemaException(
							"No namespace prefix is allowed in this name " + Err.wrap(lname));
				}
				nsuri = getURIForPrefix(parts[0], true);
			}
			// This is also reached when useDefault is none of the three constants, because nsuri
			// then stays null.
			if (nsuri == null) {
				throw new SchemaException("Undeclared namespace prefix in " + Err.wrap(lname));
			}
			// Only USE_DEFAULT_NS names must be in the target namespace or an imported namespace.
			// The other two modes produce either the target namespace or the null namespace and
			// need no check.
			if (useDefault == USE_DEFAULT_NS &&
					!(sstate.getTargetNamespace().equals(nsuri)) && !(sstate.isImportedNamespace(nsuri))) {
				// components in the schema namespace may be referenced
				// without an import

				if (!nsuri.equals("http://www.w3.org/2001/XMLSchema")) {
					throw new SchemaException(
							"Cannot reference schema components in " + ("".equals(nsuri) ? "the null namespace"
									: "namespace " + nsuri) + " as it has not been imported");
				}
			}
			return getNamePool().allocate(parts[0], nsuri, parts[1]);

		} catch (QNameException err) {
			throw new SchemaException(err.getMessage());
		}

	}

	// ////////////////////////////////////////////////////////////////////////////

	// The following utility methods generate commonly-used schema error
	// messages

	/**
	 * Check that the only child element, if any, is a single xsd:annotation
	 * element
	 */

	protected void checkOnlyChildIsAnnotation() throws SchemaException {
		boolean done = false;
		AxisIterator iter = iterateAxis((byte) 3); // child axis
		while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}
			if (child.getFingerprint() == StandardNames.XS_ANNOTATION) { // xs:annotation
				// A second annotation is reported as a duplicate. A later non-annotation child is
				// still reported as illegal if the listener continues.
				if (done) {
					duplicateElement("annotation");
				}
				done = true;
			} else {
				illegalElement(child);
			}
		}
	}

	/**
	 * Throw an error indicating that an element is in the wrong place
	 * 
	 * @param child
	 *            the illegal child
	 */

	protected void illegalElement(NodeInfo child) throws SchemaException {
		// Text nodes are skipped here. An element that is an XSDSchema, or not a schema element at
		// all, is reported against this element. Any other schema element is reported against the
		// child itself.
		if (child.getNodeKind() != Type.TEXT) { // not a text node
			if (child instanceof XSDSchema) {
				error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT)
						+ " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
			} else if (child instanceof SchemaElement) {
				((SchemaElement) child).error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT)
						+ " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
			} else {
				error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT)
						+ " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
			}
		}
	}

	/**
	 * Throw an error indicating that an element has appeared twice
	 * 
	 * @param elementName
	 *            the name of the duplicated element
	 */

	protected void duplicateElement(String elementName) throws SchemaException {
		error("Only one " + Err.wrap(elementName, Err.ELEMENT) + " is allowed as a child of "
				+ Err.wrap(getDisplayName(), Err.ELEMENT));
	}

	/**
	 * Throw an error indicating that a definition or declaration is a duplicate
	 * of one already in the schema
	 * 
	 * @param component
	 *            the kind of component, for example "complexType"
	 * @param name
	 *            the name of the component
	 */

	protected void duplicate(String component, String name) throws SchemaException {
		error("The schema already contains " + indefiniteArticle(component, "a") + ' ' + component + " named "
				+ Err.wrap(name));
	}

	/**
	 * Report that two elements must not both be present
	 * 
	 * @param first
	 *            name of the first element
	 * @param second
	 *            name of the second element
	 */

	protected void mutuallyExclusive(String first, String second) throws SchemaException {
		// Two occurrences of the same element are reported as a duplicate rather than as a mutual
		// exclusion.
		if (first.equals(second)) {
			duplicateElement(first);
		} else {
			error("The " + Err.wrap(first, Err.ELEMENT) + " and " + Err.wrap(second, Err.ELEMENT)
					+ " elements " + "must not both appear as children of the same "
					+ Err.wrap(getDisplayName(), Err.ELEMENT));
		}
	}

	/**
	 * Report that an element and an attribute must not both be present
	 * 
	 * @param elementName
	 *            name of the element
	 * @param attributeName
	 *            name of the attribute
	 */

	protected void mutuallyExclusiveElementAndAttribute(String elementName, String attributeName)
			throws SchemaException {
		error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT)
				+ " element must not appear as a child of " + indefiniteArticle(getDisplayName(), "a") + ' '
				+ Err.wrap(getDisplayName(), Err.ELEMENT) + " with " + indefiniteArticle(attributeName, "a") + ' '
				+ Err.wrap(attributeName, Err.ATTRIBUTE) + " attribute");
	}

	/**
	 * Report that two attributes must not both be present
	 * 
	 * @param first
	 *            name of the first attribute
	 * @param second
	 *            name of the second attribute
	 */

	protected void mutuallyExclusiveAttributes(String first, String second) throws SchemaException {
		error("The " + Err.wrap(first, Err.ATTRIBUTE) + " and "
				+ Err.wrap(second, Err.ATTRIBUTE) + " attributes "
				+ "must not both appear on the same " + Err.wrap(getDisplayName(), Err.ELEMENT));
	}

	/**
	 * Check that two attributes are not both present on this element
	 * 
	 * @param first
	 *            name of the first attribute
	 * @param second
	 *            name of the second attribute
	 * @throws SchemaException
	 */

	protected void checkMutuallyExclusiveAttributes(String first, String second) throws SchemaException {
		AttributeCollection atts = getAttributeList();
		// Only unprefixed attributes are compared. A single error is reported when both are
		// present.
		if (atts.getValue("", first) != null) {
			if (atts.getValue("", second) != null) {
				mutuallyExclusiveAttributes(first, second);
			}
		}
	}

	/**
	 * Report that one element must come before another
	 * 
	 * @param first
	 *            name of the first element
	 * @param second
	 *            name of the second element
	 */

	protected void mustPrecede(String first, String second) throws SchemaException {
		error("The " + Err.wrap(first, Err.ELEMENT) + " must come before the "
				+ Err.wrap(second, Err.ELEMENT) + " element");

	}

	/**
	 * Throw an error indicating that an element appears in the wrong place
	 * 
	 * @param elementName
	 *            the name of the illegal element
	 */

	protected void mustBeFirstElement(String elementName) throws SchemaException {
		error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT)
				+ " is allowed only as the first child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
	}

	/**
	 * Choose "a" or "an" depending on the initial letter of the following word.
	 * 
	 * @param following
	 *            the following word
	 * @param a
	 *            "A" if a capitalized article is required, otherwise "a"
	 * @return the indefinite article for this word
	 */

	protected String indefiniteArticle(String following, String a) {
		// "element" gives "an" and "sequence" gives "a". Names starting with "xs" or "xml" also
		// get "an" ("an xs:group"), since they are read letter by letter.
		if ("aeiouAEIOU".indexOf(following.charAt(0)) >= 0) {
			a += "n";
		} else if (following.startsWith("xs") || following.startsWith("xml")) {
			a += "n";
		}
		return a;
	}

	/**
	 * Throw an error indicating that an element appears in the wrong place
	 * 
	 * @param elementName
	 *            the name of the illegal element
	 */

	public void mustBeLastElement(String elementName) throws SchemaException {
		error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT)
				+ " is allowed only as the last child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
	}

	/**
	 * Throw an error indicating that an attribute value is invalid
	 * 
	 * @param attributeName
	 *            the name of the attribute
	 * @param value
	 *            the invalid value of the attribute
	 * @param extra
	 *            additional explanation, or null
	 */

	public void invalidAttributeValue(String attributeName, String value, String extra) throws SchemaException {
		String message = "The value " + Err.wrap(value, Err.VALUE) + " is not valid for the "
				+ Err.wrap(attributeName, Err.ATTRIBUTE) + " attribute of "
				+ Err.wrap(getDisplayName(), Err.ELEMENT);
		// A null extra leaves the message without a trailing sentence.
		if (extra != null) {
			message += ". " + extra;
		}
		error(message);
	}

	/**
	 * Throw an error indicating that a required attribute is absent
	 * 
	 * @param attributeName
	 *            the name of the missing attribute
	 */

	public void missingAttribute(String attributeName) throws SchemaException {
		error("The required attribute " + Err.wrap(attributeName, Err.ATTRIBUTE) + " is missing from the "
				+ Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
	}

	/**
	 * Report a missing child element
	 * 
	 * @param childName
	 *            name of the child element that is missing
	 */

	public void missingChildElement(String childName) throws SchemaException {
		error("The " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element must have a child "
				+ Err.wrap(childName, Err.ELEMENT) + " element");
	}

	/**
	 * Utility routine to handle the "final" and "block" attributes. Tokens
	 * whose bit is not in the allowed set are reported as errors.
	 * 
	 * @param attributeName
	 *            The name of the attribute to be parsed: "final" or "block"
	 * @param sourceString
	 *            The attribute value to be parsed
	 * @param allowed
	 *            The set of legal bits in the result
	 */

	public int parseFinalOrBlock(String attributeName, String sourceString, int allowed) throws SchemaException {
		int finalOrBlock = 0;
		// "#all" yields exactly the allowed bits. Otherwise the bits are OR-ed together, so
		// "restriction extension" gives 1|2 = 3, a repeated token changes nothing, and an empty or
		// all-blank value gives 0.
		if (Whitespace.trim(sourceString).equals("#all")) {
			finalOrBlock = allowed;
		} else {
			StringTokenizer st = new StringTokenizer(sourceString, " \t\n\r", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int bit;
				if (token.equals("union")) {
					bit = 4;
				} else if (token.equals("list")) {
					bit = 8;
				} else if (token.equals("restriction")) {
					bit = 1;
				} else if (token.equals("extension")) {
					bit = 2;
				} else if (token.equals("substitution")) {
					bit = 16;
				} else {
					error("Invalid " + Err.wrap(attributeName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE));
					// The first bad token discards any bits already collected, and 0 is returned
					// if the listener lets processing continue.
					return 0;
				}
				if ((bit & ~allowed) != 0) {
					error("The " + Err.wrap(attributeName, Err.ATTRIBUTE) + " value "
							+ Err.wrap(token, Err.VALUE) + " is not allowed here");
					return 0;
				}
				finalOrBlock |= bit;
			}
		}
		return finalOrBlock;
	}

	/**
	 * Process the id attribute if present
	 */

	public void processId() throws SchemaException {
		AttributeCollection atts = getAttributeList();
		String id = atts.getValue("", "id");
		if (id != null) {
			// registerId reports a clash by returning an exception rather than throwing it. The
			// locator is set to this element before the exception is reported.
			SchemaException err = getSchemaNodeFactory().registerId(id, this);
			if (err != null) {
				err.setLocator(this);
				error(err);
			}
		}
	}

	/**
	 * Allocate a unique name code for an anonymous type, built from the name
	 * of the enclosing top-level declaration, the line number and the system
	 * identifier of the module
	 */

	protected int allocateAnonymousTypeCode() {
		AxisIterator iter = iterateAxis((byte) 13, NodeKindTest.ELEMENT);
		SchemaElement svnt = null;
		String systemId = getSystemId();
		// names must obey NCName rules and not allow prefixes, so we
		// do some rough mangling here

		while (true) {
			// Strip path segments one at a time, dropping a trailing '/' before taking what
			// follows the next one: "dir/sub/a.xsd" becomes "sub/a.xsd", then "a.xsd", and "dir/"
			// becomes "dir". A '/' at position 0 is left alone, so "/a.xsd" fails the NMTOKEN test
			// below and becomes "module" plus its hash code.
			int s = systemId.indexOf('/');
			if (s > 0) {
				if (s == systemId.length() - 1) {
					systemId = systemId.substring(0, s);
				} else {
					systemId = systemId.substring(s + 1);
				}
			} else {
				break;
			}
		}
		if (!Name10Checker.getInstance().isValidNmtoken(systemId)) {
			systemId = "module" + systemId.hashCode();
		}

		int seq = 0;
		String localName = "";
		while (true) {
			svnt = (SchemaElement) iter.next();
			// seq is incremented before the null test, so it counts the elements read up to and
			// including the first top-level one, or one past the last element if none is
			// top-level.
			seq++;
			if (svnt == null) {
				break;
			}
			if (svnt.isTopLevel()) {
				localName = svnt.getAttributeList().getValue("", "name");
				if (localName == null) {
					localName = "";
				}
				break;
			}
		}
		int suffix = 0;
		String localName0;
		NamePool np = getNamePool();
		localName = localName + "_anonymous_type_" + seq + "_at_line_" + getLineNumber() + "_of_" + systemId;
		localName0 = localName;
		// The generated name can clash with one already in the pool, so add "_1", "_2" and so on
		// until the name is unused in the anonymous-type namespace.
		while (np.getFingerprint("http://ns.saxonica.com/anonymous-type", localName) != -1) {
			suffix++;
			localName = localName0 + '_' + suffix;
		}
		return getNamePool().allocate("anon", "http://ns.saxonica.com/anonymous-type", localName);

	}

	public int processMaxOccurs(String value) throws SchemaException {
		// Returns -1 to represent "unbounded"
		value = Whitespace.trim(value);
		if (value.equals("unbounded")) {
			return -1;
		}
		try {
			ConversionResult val = IntegerValue.stringToInteger(value);
			if (val instanceof ValidationFailure) {
				invalidAttributeValue("maxOccurs", value, "Must be numeric or 'unbounded'");
				return -1;
			}
			if (((IntegerValue) val).compareTo(0x7fffffffL) > 0) {
				warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
				return -1;
			}
			if (((IntegerValue) val).compareTo(0L) < 0) {
				invalidAttributeValue("maxOccurs", value, "The value is negative");
				return -1;
			}
			return (int) ((IntegerValue) val).longValue();
		} catch (XPathException err) {
			invalidAttributeValue("maxOccurs", value, "Must be numeric or 'unbounded'");
			return -1;
		}
	}

	public int processMinOccurs(String value) throws SchemaException {
		// Returns -1 if the value is invalid
		value = Whitespace.trim(value);
		try {
			ConversionResult val = IntegerValue.stringToInteger(value);
			if (val instanceof ValidationFailure) {
				invalidAttributeValue("minOccurs", value, "Must be numeric");
				return -1;
			}
			if (((IntegerValue) val).compareTo(0x7fffffffL) > 0) {
				warning("minOccurs value exceeds Saxon limits: taken as 2147483647");
				return 0x7fffffff;
			}
			if (((IntegerValue) val).compareTo(0L) < 0) {
				invalidAttributeValue("minOccurs", value, "The value is negative");
				return -1;
			}
			return (int) ((IntegerValue) val).longValue();
		} catch (XPathException err) {
			invalidAttributeValue("minOccurs", value, "Must be numeric");
			return -1;
		}
	}

	/**
	 * Check the content of the element against a finite state automaton
	 * 
	 * @param sequences
	 *            For each state in the finite state automaton, an array
	 *            containing the fingerprints of the element names that may
	 *            follow in this state
	 * @param newState
	 *            For each state in the finite state automaton, an array
	 *            containing the states to which the automaton moves after
	 *            encountering the corresponding element name
	 */

	protected void checkContentModel(int[][] sequences, int[][] newState) throws SchemaException {
		// State 0 is the start state. sequences[s] and newState[s] are parallel arrays: the child
		// whose fingerprint is sequences[s][i] moves the automaton to state newState[s][i].
		int state = 0;
		AxisIterator iter = iterateAxis((byte) 3); // child axis
		nextChild: while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				if (!isFinalState(state)) {
					throw new SchemaException("Content of element is incomplete");
				}
				return;
			}

			int requiredFP = child.getFingerprint();

			// test the fingerprint of the element against the acceptable
			// fingerprints for the current state

			int[] sequence = sequences[state];
			int[] stateBits = newState[state];
			for (int i = 0; i < sequence.length; i++) {
				if (requiredFP == sequence[i]) {
					state = stateBits[i];
					continue nextChild;
				}
			}

			// If we have reached this point then we contain an element child
			// that isn't acceptable

			NamePool pool = getNamePool();
			FastStringBuffer expected = new FastStringBuffer(120);
			expected.append("Element " + child.getDisplayName() + " cannot appear here: expected ");
			// With no expected names the message reads "no more elements", with one it gives that
			// name alone, and with several it gives "one of {a, b}".
			if (sequence.length == 0) {
				expected.append("no more elements");
			} else if (sequence.length != 1) {
				expected.append("one of {");
			}
			for (int i = 0; i < sequence.length; i++) {
				expected.append(pool.getDisplayName(sequence[i]));
				if (i < sequence.length - 1) {
					expected.append(", ");
				} else if (sequence.length != 1) {
					expected.append("}");
				}
			}

			// If the listener lets processing continue, the loop goes on with the state unchanged.
			if (child instanceof SchemaElement) {
				((SchemaElement) child).error(expected.toString());
			} else {
				error(expected.toString());
			}
		}
	}

	/**
	 * Returns false for every state unless overridden, so checkContentModel then reports
	 * incomplete content whenever it reaches the last child.
	 */
	protected boolean isFinalState(int state) {
		return false;
	}
}
