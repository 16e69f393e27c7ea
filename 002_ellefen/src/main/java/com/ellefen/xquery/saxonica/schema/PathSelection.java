/*
 * Matches a stack of element name codes against a chain of node tests, optionally followed by one
 * attribute test, and keeps the XPath expression it came from for type checking and display.
 * matchesElement compares the deepest tests.length entries of the path. It returns 1 when the
 * element itself is selected, or 2 when the element matches and its attributes must still be
 * checked with matchesAttribute.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.pattern.NodeTest;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;

import java.io.Serializable;

public class PathSelection implements Selection, Serializable {

	private NodeTest[] tests;
	private boolean anchored;
	private NodeTest attributeTest;   // may be null
	private Expression xpath;

	public PathSelection(NodeTest[] tests,
			boolean anchored,
			NodeTest attributeTest,
			Expression xpath) {
		this.tests = tests;
		this.anchored = anchored;
		this.attributeTest = attributeTest;
		this.xpath = xpath;
	}

	public int matchesElement(
			int[] path, 
			int nslength, 
			int initialTreeDepth) {

		if (anchored) {
			// Anchored paths need exactly one test per level below the starting depth: with
			// nslength 5 and initialTreeDepth 1 there are 3 levels, so tests.length must be 3,
			// while unanchored paths only need at most 3 tests.
			if (tests.length != nslength - initialTreeDepth - 1) {
				return 0;
			}
		} else {
			if (tests.length > nslength - initialTreeDepth - 1) {
				return 0;
			}
		}
		// Tests line up with the trailing path entries, ending at index nslength-1; in that
		// example offset is 2, so path[2], path[3] and path[4] are checked.
		int offset = nslength - tests.length;
		for (int i=0; i<tests.length; i++) {
			if (!tests[i].matches(Type.ELEMENT, path[offset+i], -1)) {
				return 0;
			}
		}
		return (attributeTest == null ? 1 : 2);
	}

	public NodeTest getAttributeTest() {
		return attributeTest;
	}

	public boolean matchesAttribute(int nameCode) {
		return (attributeTest != null && attributeTest.matches(Type.ATTRIBUTE, nameCode, -1));
	}

	public boolean canMatchAttributes() {
		return (attributeTest != null);
	}

	public boolean canMatchElementContent() {
		return (attributeTest == null);
	}

	public ItemType getItemType() {
		if (attributeTest != null) {
			return attributeTest;
		} else {
			return tests[tests.length-1];
		}
	}

	/**
	 * Returns null when the expression type-checks, otherwise the error's message.
	 */
	public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
		try {
			visitor.typeCheck(xpath, contextItemType);
			return null;
		} catch (XPathException err) {
			return err.getMessage();
		}
	}

	public ItemType getItemType(TypeHierarchy th) {
		return xpath.getItemType(th);
	}

	public void displayExpression(ExpressionPresenter out) {
		xpath.explain(out);
	}
}
