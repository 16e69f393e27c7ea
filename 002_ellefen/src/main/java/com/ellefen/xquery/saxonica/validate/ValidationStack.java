/*
 * Validates an element event stream with a stack of ContentValidator objects, one per open
 * element. The first startElement chooses or builds the root validator and sends the start tag on,
 * through the constraint checker when one is set. Each later startElement asks the parent
 * validator for a child validator and routes events to it until the matching endElement pops it
 * and restores the parent. When a complex type with assertions is met, a TinyBuilder copies the
 * subtree so testAssertions can evaluate the conditions as each such element ends. Errors set the
 * invalid flag, which endDocument turns into an exception.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.StartTagBuffer;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.functions.Existence;
import com.ellefen.xquery.saxon.om.InscopeNamespaceResolver;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.Navigator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.om.VirtualCopy;
import com.ellefen.xquery.saxon.sxpath.XPathDynamicContext;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.schema.Assertion;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.UserComplexType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

public class ValidationStack extends ValidatingFilter {

	/**
	 * Holds ContentValidator instances; the top is the validator of the innermost open element.
	 */
	private Stack stack = new Stack();
	/**
	 * Set once the current element's start tag is closed, so startContent runs only once per
	 * element whatever event comes first.
	 */
	private boolean contentStarted = false;
	private Receiver outputReceiver;
	private SchemaType xsiType;
	private ConstraintChecker constraintChecker;
	private StartTagBuffer startTagBuffer;
	private List xsiValidationErrors;
	private int initialValidationMode;
	private SchemaType initialType;
	private boolean isNilled = false;
	/**
	 * -1 means no required name; any other value is compared with the root's name code.
	 */
	private int topLevelElement = -1;
	private TinyBuilder builder;
	/**
	 * Counts elements currently open in builder; when it returns to 0 the builder is discarded.
	 */
	private int builderDepth;

	public ValidationStack(Receiver next, int defaultValidation, SchemaType type) {
		outputReceiver = next;
		setUnderlyingReceiver(next);
		initialValidationMode = defaultValidation;
		initialType = type;
	}

	public void setTopLevelElement(int e) {
		topLevelElement = e;
	}

	public int getTopLevelElement() {
		return topLevelElement;
	}

	public void setConstraintChecker(ConstraintChecker checker) {
		constraintChecker = checker;
	}

	public void setXSIType(SchemaType x) {
		xsiType = x;
	}

	public void setIsNilled(boolean x) {
		isNilled = x;
	}

	public void setStartTagBuffer(StartTagBuffer s) {
		startTagBuffer = s;
	}

	public void setXsiValidationErrors(List list) {
		xsiValidationErrors = list;
	}

	public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {

		// isNilled is not reset here, so it affects every later start tag until it is changed.
		if (isNilled) {
			properties |= 16;
		}

		try {

			ContentValidator validator;
			if (stack.isEmpty()) {

				// Both codes are masked with the same constant before comparing. If the display
				// names still print alike, Clark names are used so the namespace URIs show the
				// difference.
				if (topLevelElement != -1 && (topLevelElement & 1048575) != (nameCode & 1048575)) {

					String req = Err.wrap(getNamePool().getDisplayName(topLevelElement), 1);
					String act = Err.wrap(getNamePool().getDisplayName(nameCode), 1);
					if (req.equals(act)) {
						req = getNamePool().getClarkName(topLevelElement);
						act = getNamePool().getClarkName(nameCode);
					}

					reportValidationError(new ValidationException("Top-level element name is " + act
							+ ", required name is " + req), false, locationId);
				}

				Receiver next = getUnderlyingReceiver();
				// An explicit xsi type either replaces a generic validator with a new one for that
				// type, or must derive from the type of an installed simple or complex validator,
				// which is then retyped and reused. A derivation failure surfaces as an
				// XPathException, not through the catch below.
				if (xsiType != null) {

					if (next instanceof EmptyContentValidator || next instanceof AnyTypeValidator
							|| next instanceof LaxValidator) {
						validator = ContentValidator.makeValidatorForType(null, xsiType, getPipelineConfiguration(),
								outputReceiver);

					} else if (next instanceof SimpleContentValidator) {
						SchemaType oldType = ((SimpleContentValidator) next).getSchemaType();
						try {
							getConfiguration().checkTypeDerivationIsOK(xsiType, oldType, 0);
						} catch (SchemaException err) {
							throw new XPathException(err);
						}

						((SimpleContentValidator) next).setSchemaType(xsiType);

						validator = (ContentValidator) getUnderlyingReceiver();
					} else if (next instanceof ComplexContentValidator) {
						SchemaType oldType = ((ComplexContentValidator) next).getSchemaType();
						try {
							getConfiguration().checkTypeDerivationIsOK(xsiType, oldType, 0);
						} catch (SchemaException err) {
							throw new XPathException(err);
						}

						((ComplexContentValidator) next).setSchemaType((UserComplexType) xsiType);

						validator = (ContentValidator) getUnderlyingReceiver();

					} else {
						ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(
								nameCode & 1048575);
						validator = ContentValidator.makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType,
								initialValidationMode, getPipelineConfiguration(), outputReceiver);
					}
				} else if (next instanceof ContentValidator) {
					validator = (ContentValidator) getUnderlyingReceiver();
				} else if (initialType != null) {
					validator = ContentValidator.makeValidatorForType(null, initialType, getPipelineConfiguration(),
							outputReceiver);
				} else {

					ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(nameCode & 1048575);
					validator = ContentValidator.makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType,
							initialValidationMode, getPipelineConfiguration(), outputReceiver);
				}

				validator.setStartTagBuffer(startTagBuffer);
				validator.setErrorCode(getErrorCode());

				int anno = validator.getAnnotation();
				if (isNilled) {
					anno |= 536870912;
				}

				// xsiValidationErrors must be set before the first start tag, since isEmpty is
				// called on it. Errors are not reported under a SkipValidator.
				if (!(validator instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
					for (int i = 0; i < xsiValidationErrors.size(); i++) {
						reportValidationError((ValidationException) xsiValidationErrors.get(i), false, locationId);
					}

				}

				SchemaType type = validator.getSchemaType();

				// Only the root's builder turns on line numbering; the descendant case below does
				// not.
				if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {
					builder = new TinyBuilder();
					builder.setPipelineConfiguration(getPipelineConfiguration());
					builder.setLineNumbering(true);
					builder.open();
					builderDepth = 0;
				}

				if (constraintChecker != null) {

					ElementDecl decl = validator.getElementDeclaration();
					if (decl != null) {
						constraintChecker.setElementDeclaration(decl);
					}
					constraintChecker.startElement(nameCode, anno, locationId, properties);

				} else {

					outputReceiver.startElement(nameCode, anno, locationId, properties);
				}

				stack.push(validator);
				contentStarted = false;

			} else {

				// A child start tag closes the parent's start tag first, so the parent validator
				// sees startContent before the child.
				if (!contentStarted) {
					startContent();
				}

				ContentValidator parent = (ContentValidator) stack.peek();

				parent.setXSIType(xsiType);
				parent.setStartTagBuffer(startTagBuffer);

				// The parent checks the child against its content model and prepares the validator
				// that getChildValidator returns next.
				parent.startElement(nameCode, typeCode, locationId, properties);

				ContentValidator child = parent.getChildValidator();
				child.setStartTagBuffer(startTagBuffer);
				child.setUnderlyingReceiver(outputReceiver);
				child.setPipelineConfiguration(getPipelineConfiguration());
				child.setErrorCode(getErrorCode());
				setUnderlyingReceiver(child);
				stack.push(child);
				contentStarted = false;

				if (!(child instanceof SkipValidator) && !xsiValidationErrors.isEmpty()) {
					for (int i = 0; i < xsiValidationErrors.size(); i++) {
						reportValidationError((ValidationException) xsiValidationErrors.get(i), false, locationId);
					}
				}

				// Only one builder is open at a time. It starts at the outermost element with
				// assertions, and nested elements with assertions are recorded inside it.
				if (builder == null) {
					SchemaType type = child.getSchemaType();
					if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {
						builder = new TinyBuilder();
						builder.setPipelineConfiguration(getPipelineConfiguration());

						builder.open();
						builderDepth = 0;
					}
				}
			}

			// An xsi type applies only to the element just started.
			xsiType = null;

			if (builder != null) {
				builder.startElement(nameCode, typeCode, locationId, properties);
				builderDepth++;
			}
		} catch (ValidationException err) {
			// Errors already reported, such as those thrown by reportValidationError's fatal path,
			// are rethrown without a second report.
			if (!err.hasBeenReported()) {
				reportValidationError(err, true, locationId);
				err.setHasBeenReported();
			}

			throw err;
		}
	}

	public void setInitialValidator(ContentValidator validator) {
		validator.setUnderlyingReceiver(outputReceiver);
		setUnderlyingReceiver(validator);
	}

	public void attribute(int nameCode, int typeCode, CharSequence atts, int locationId, int properties)
			throws XPathException {

		// Assumes a start tag is open; an empty stack makes peek throw.
		ContentValidator validator = (ContentValidator) stack.peek();
		validator.attribute(nameCode, typeCode, atts, locationId, properties);
		if (builder != null) {
			builder.attribute(nameCode, typeCode, atts, locationId, properties);
		}
	}

	public final void startContent() throws XPathException {
		contentStarted = true;
		ContentValidator validator = (ContentValidator) stack.peek();
		validator.startContent();

		if (builder != null) {
			builder.startContent();
		}
	}

	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {

		if (!contentStarted) {
			startContent();
		}

		ContentValidator validator = (ContentValidator) stack.peek();
		validator.characters(chars, locationId, properties);
		if (builder != null) {
			builder.characters(chars, locationId, properties);
		}
	}

	public void endElement() throws XPathException {

		if (!contentStarted) {
			startContent();
		}

		// Popping before the builder work lets the next steps see the parent as the stack top.
		ContentValidator child = (ContentValidator) stack.pop();

		child.endElement();

		// Errors recorded by any child validator raise this filter's flag, which endDocument
		// reports.
		if (child.isInvalid()) {
			setInvalid(true);
		}

		if (builder != null) {

			builder.endElement();
			builderDepth--;

			SchemaType type = child.getSchemaType();
			if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {

				NodeInfo element = builder.getLastCompletedElement();

				// When an outer element is still being built, the inner element is wrapped as a
				// virtual copy so the assertion sees it as the root. For example, if outer A has
				// assertions and inner B ends at depth 1, B is tested through a copy.
				if (builderDepth != 0) {
					element = VirtualCopy.makeVirtualCopy(element, element);
				}

				testAssertions(element, (UserComplexType) type);
			}

			// The builder is dropped when the element that opened it ends.
			if (builderDepth == 0) {
				builder.close();
				builder = null;
			}
		}

		if (constraintChecker != null) {
			if (constraintChecker.isInvalid()) {
				setInvalid(true);
			}
		}

		// Once the root ends, events go straight to outputReceiver again.
		if (!stack.isEmpty()) {

			ContentValidator parent = (ContentValidator) stack.peek();
			setUnderlyingReceiver(parent);
		} else {

			setUnderlyingReceiver(outputReceiver);
		}
	}

	public void endDocument() throws XPathException {
		// When anything was invalid, the summary exception is thrown before endDocument reaches
		// the next receiver.
		reportIfInvalid();

		nextReceiver.endDocument();
	}

	public void testAssertions(NodeInfo root, UserComplexType type) throws XPathException {

		Set assertions = type.getAssertions();

		ValueRepresentation content = null;
		// For simple content the string value is turned into a typed value, using the element's
		// in-scope namespaces when the type needs them. The result is bound to each assertion's
		// value variable.
		if (type.isSimpleContent()) {
			CharSequence happy = root.getStringValueCS();
			SimpleType stype = type.getSimpleContentType();
			content = SequenceExtent.makeSequenceExtent(stype.getTypedValue(happy,
					stype.isNamespaceSensitive() ? new InscopeNamespaceResolver(root) : null, getConfiguration()
							.getNameChecker()));
		}

		Iterator iter = assertions.iterator();
		while (iter.hasNext()) {
			Assertion assertion = (Assertion) iter.next();
			XPathExpression cond = assertion.getCondition();
			XPathDynamicContext xdcontext = cond.createDynamicContext(root);

			if (content != null && assertion.getValueVariable() != null) {
				xdcontext.setVariable(assertion.getValueVariable(), content);
			}

			boolean validAssertion = true;
			List offenders = null;

			try {

				Expression exp = cond.getInternalExpression();
				// A condition of the form empty(expr) is evaluated item by item so failures can
				// name the offending items. Any item fails the assertion.
				if (exp instanceof Existence && ((Existence) exp).getFunctionName().getLocalName().equals("empty")) {

					int knt = 0;
					SequenceIterator iterator = ((Existence) exp).getArguments()[0].iterate(xdcontext
							.getXPathContextObject());
					while (true) {
						Item item = iterator.next();
						// knt is checked before incrementing. Items 1 to 100 are collected, and
						// the 101st triggers the break, so at most 100 are kept.
						if (item == null || knt++ >= 100) {
							break;
						}
						if (offenders == null) {
							offenders = new ArrayList(20);
						}
						offenders.add(item);
						validAssertion = false;
					}

				} else {
					validAssertion = ExpressionTool.effectiveBooleanValue(cond.iterate(xdcontext));
				}

			} catch (XPathException err) {
				ErrorListener listener = getPipelineConfiguration().getErrorListener();
				try {
					listener.warning(err);

					validAssertion = false;
				} catch (TransformerException te) {
					if (te instanceof ValidationException) {
					    throw (ValidationException)te;
					}
					throw new ValidationException(te);
				}
			}

			// The element itself serves as the source locator, and locationId 0 is passed.
			if (!validAssertion) {
				String constraint = "Element " + root.getDisplayName() + " does not satisfy assertion "
						+ Whitespace.collapseWhitespace(assertion.getConditionText());
				if (offenders == null) {
					reportValidationError(new ValidationException(constraint, (SourceLocator) root), true, 0);
				} else {

					constraint += ". Offending items are: ";
					int maxd = offenders.size();
					// The message lists at most 50 offenders and marks the cut with "(1-50)".
					// Nodes are shown as paths and other items by their string values.
					if (maxd > 50) {
						maxd = 50;
						constraint += "(1-50)";
					}

					for (int i = 0; i < maxd; i++) {
						Item item = (Item) offenders.get(i);
						if (item instanceof NodeInfo) {
							constraint += "\n    " + Navigator.getPath((NodeInfo) item);
						} else {
							constraint += "\n    " + item.getStringValue();
						}
					}

					reportValidationError(new ValidationException(constraint, (SourceLocator) root), true, 0);
				}
			}

		}

	}
}
