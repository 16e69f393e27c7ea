package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.expr.AxisExpression;
import com.ellefen.xquery.saxon.expr.ContextItemExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionParser;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PathExpression;
import com.ellefen.xquery.saxon.expr.StaticContext;
import com.ellefen.xquery.saxon.expr.Tokenizer;
import com.ellefen.xquery.saxon.om.Axis;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.sort.DocumentSorter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxonica.schema.PathSelection;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxonica.schema.UnionSelection;

import java.util.ArrayList;
import java.util.List;
import com.ellefen.xquery.saxon.expr.Token;

/**
* This class extends ExpressionParser with rules for parsing the restricted path expressions
 * used in schema selectors and fields.
*/

public class SelectionParser extends ExpressionParser {

    /**
     * Shared zero-length array for a selection whose path is just the context item.
     */
    private static final NodeTest[] EMPTY_NODETEST_ARRAY = new NodeTest[0];

	/**
	 * Parse a selector expression
	 * @throws XPathException if there is a syntax error in the selection expression
	 */

	public Selection parseSelector(String expr, StaticContext env, boolean allowAttributes)
		throws XPathException {
		// The env, name checker and tokenizer are instance fields set on each call. One parser can
		// be reused in sequence, but not by concurrent calls.
		this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
		final int start = 0;
		final int terminator = 0;
		t = new Tokenizer();
		try {
			t.tokenize(expr, start, -1, 1);
		} catch (XPathException err) {
			// Tokenizer errors are re-raised through grumble, the same route as syntax errors
			// found by this parser.
			grumble(err.getMessage());
		}
		Selection result = parseSelector(allowAttributes);
		// The whole string must be used up. Tokens left after a complete selector are an error.
		if (t.currentToken != terminator) {
			grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
		}
		return result;
	}

	/**
	* Parse a union of path selections.
	* At exit, the tokenizer has been advanced beyond the final token of the selection
	*/

	private Selection parseSelector(boolean allowAttributes) throws XPathException {
		PathSelection inner;
		Selection outer;
		outer = null;

		while (true) {
			inner = parsePathSelector();
			// Each union branch is checked on its own, so one attribute-selecting branch is enough
			// to fail a selector.
			if (inner.getAttributeTest() != null && ! allowAttributes) {
				grumble("Expression in selector must not select attribute nodes");
			}
			if (outer == null) {
				outer = inner;
			} else {
				// Unions nest to the left: three paths a|b|c give Union(Union(a,b),c).
				outer = new UnionSelection(outer, inner);
			}

			// a union operator introduces a further path
			if (t.currentToken == Token.UNION) {
				nextToken();
			} else {
				break;
			}
		}
		return outer;
	}

	/**
	* Parse a single path selection.
	* At exit, the tokenizer has been advanced beyond the final token of the path
	*/

	private PathSelection parsePathSelector() throws XPathException {
		Expression exp = parseRelativePath();

		ExpressionVisitor visitor = ExpressionVisitor.make(env);
		exp = exp.simplify(visitor);
		// Type checking uses element as the context item type. It may wrap the path in a
		// document-order sort, which is removed below.
		exp = exp.typeCheck(visitor, NodeKindTest.ELEMENT);

		// remove any document-order sort added by type checking

		if (exp instanceof DocumentSorter) {
			// makePathSelection recognises only path, axis and context-item expressions, so the
			// sorter must be removed first.
			exp = ((DocumentSorter)exp).getBaseExpression();
		}
		try {
			return makePathSelection(exp, null);
		} catch (XPathException err) {
			grumble(err.getMessage());
			return null;
		}
	}

	/**
	* Create a PathSelection expression selecting elements described by an expression.
	* The expression includes any predicates.
	* @param expr The expression selecting the elements
     * @param messages a list that is populated with error messages occurring while processing
     * the expression. If this list is null, errors are reported by throwing an exception.
     * @return the PathSelection that was constructed, or null if an error was added to the list
     * @throws XPathException if the expression is not of the required form. The message of the exception
     * indicates the reason.
	*/

	public static PathSelection makePathSelection(Expression expr, List messages)
			throws XPathException {
		// Converts a parsed path into child-step node tests, a flag telling whether the path is
		// anchored only by child steps, and an optional final attribute test. For example, the
		// steps child::a then child::b give tests [a, b], the flag true and attr null.
		Expression exp = expr;
		if (exp instanceof ContextItemExpression) {
			// A bare context item selects the node itself: no tests, and anchored is
			// true.
			NodeTest[] tests = EMPTY_NODETEST_ARRAY;
			return new PathSelection(tests, true, null, exp);
		}
		boolean anchored = true;
		ArrayList tests = new ArrayList(5);
		// Starts true, so a descendant axis is accepted only before any child step. Empty
		// context-item steps leave it unchanged.
		boolean afterDoubleSlash = true;			// is the preceding operator "//"
		while (exp instanceof PathExpression) {
			Expression operand1 = ((PathExpression)exp).getFirstStep();
			if (operand1 instanceof ContextItemExpression) {
				// no action; this is an empty step
			} else if (operand1 instanceof AxisExpression) {
				AxisExpression ae = (AxisExpression)operand1;
				if (ae.getAxis()==Axis.DESCENDANT) {
					if (afterDoubleSlash) {
						// After a leading //, anchored is false, and a second descendant
						// step is rejected.
						anchored = false;
						afterDoubleSlash = false;
					} else {
						// In list mode, the first error found is added and null is returned. A
						// call never adds more than one message.
						if (messages!=null) {
                             String s = "// operator may be used only at the start of the path";
                            messages.add(s);
                            return null;
						} else {
                            throw new XPathException("// operator may be used only at the start of the path");
                        }
					}
				} else if (ae.getAxis()==Axis.DESCENDANT_OR_SELF) {  // this is presumably result of // expansion
					if (afterDoubleSlash) {
						anchored = false;
						afterDoubleSlash = false;
					} else {
						if (messages!=null) {
                             String s = "// operator may be used only at the start of the path";
                            messages.add(s);
                            return null;
						} else {
                            throw new XPathException("// operator may be used only at the start of the path");
                        }
					}
				} else if (ae.getAxis()==Axis.ATTRIBUTE) {
					if (messages!=null) {
                         String s ="attribute axis may be used only at the end of the path";
                        messages.add(s);
                        return null;
					} else {
						throw new XPathException("attribute axis may be used only at the end of the path");
                    }
				} else if (ae.getAxis()==Axis.CHILD) {
					tests.add(ae.getNodeTest());
					afterDoubleSlash = false;
				} else {

					if (messages!=null) {
                         String s ="invalid axis in selector";
                        messages.add(s);
                        return null;
					} else {
                        throw new XPathException("invalid axis in selector");
                    }

				}
			} else {
				if (messages!=null) {
                     String s ="Path must consist entirely of axis steps";
                    messages.add(s);
                    return null;
				} else {
                    throw new XPathException("Path must consist entirely of axis steps");
                }
			}

			exp = ((PathExpression)exp).getRemainingSteps();
		}

		// Only the final step may use the attribute axis. Its test is kept apart from the element
		// tests.
		NodeTest attr = null;
		if (exp instanceof ContextItemExpression) {
			// no action; this marks a trailing /
		} else if (exp instanceof AxisExpression) {
			AxisExpression ae = (AxisExpression)exp;
			if (ae.getAxis()==Axis.ATTRIBUTE) {
				attr = ae.getNodeTest();
			} else if (afterDoubleSlash &&
					   ae.getAxis()==Axis.DESCENDANT_OR_SELF) {  // this is presumably result of // expansion
				tests.add(ae.getNodeTest());
				anchored = false;
			} else if (afterDoubleSlash && ae.getAxis()==Axis.DESCENDANT) {
				tests.add(ae.getNodeTest());
				anchored = false;
			} else if (ae.getAxis()==Axis.CHILD) {
				tests.add(ae.getNodeTest());
			} else {
				if (messages!=null) {
					String s ="invalid axis in selector";
					messages.add(s);
					return null;
				} else {
					throw new XPathException("invalid axis in selector");
				}
			}
		} else {
			if (messages!=null) {
                String s ="Path must consist entirely of axis steps";
				messages.add(s);
				return null;
			} else {
				throw new XPathException("Path must consist entirely of axis steps");
            }
		}

		NodeTest[] tempNodeTests = new NodeTest[0];
		// The list is converted to an array in step order, first step first.
		NodeTest[] nodeTests = (NodeTest[]) tests.toArray(tempNodeTests);

		return new PathSelection(nodeTests, anchored, attr, expr);
	}

	/**
	* Parse an AxisStep (<i>axis::nodetest</i> or a NodeTest). Only the child and attribute
	* axes are accepted.
	* @return the resulting subexpression
     * @throws XPathException if a static error is found
	*/

	protected Expression parseStepExpression() throws XPathException {
		// Overrides the general step parser so that only child and attribute steps and the context
		// item are accepted.
		switch (t.currentToken) {

		case Token.AT:
			// abbreviated attribute axis
			nextToken();
			switch (t.currentToken) {
			case Token.NAME:
			case Token.STAR:
			case Token.PREFIX:
				// Attribute steps use node kind 2 and implied child steps use kind 1, which sets
				// the kind the node test matches.
				NodeTest test = parseNodeTest((short) 2);
				return new AxisExpression(Axis.ATTRIBUTE, test);
			default:
				grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
			}

		case Token.AXIS:
			// explicit axis specifier

			final byte axis = Axis.getAxisNumber(t.currentTokenValue);

			// Any axis name other than child or attribute is rejected before its node test is
			// parsed.
			switch (axis) {
			case Axis.CHILD:
			    break;
			case Axis.ATTRIBUTE:
			    break;
		    default:
			    grumble("Only the child and attribute axes are permitted");
			}
			// The node kind for the test comes from the axis's principal node type.
			short type = Axis.principalNodeType[axis];
			nextToken();
			switch (t.currentToken) {
			case Token.NAME:
			case Token.STAR:
			case Token.PREFIX:
				NodeTest test = parseNodeTest(type);
				return new AxisExpression(axis, test);
			default:
				grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
			}
			break;

		case Token.NAME:
		case Token.STAR:
		case Token.PREFIX:
			// child axis is implied
			NodeTest test = parseNodeTest((short) 1);
			return new AxisExpression(Axis.CHILD, test);

		case Token.DOT:
			// context item
			nextToken();
			return new ContextItemExpression();
		}
	 	// Reached for any token that cannot start a step in a selector or field path.
	 	grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
	 	return null;
	}

}
