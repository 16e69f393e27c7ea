/*
 * Holds an XSD pattern facet as its source string plus a regex compiled from it, and tests atomic
 * values by matching their canonical lexical form. setValue must run before getValue,
 * testAtomicValue or addBranch, since those read the fields it sets. addBranch ORs an extra
 * alternative into the existing pattern and recompiles it.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.regex.RegularExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.StringValue;

/**
* Facet representing a regular expression (assertion of the form "matches(., 'regexp')")
*/

public class PatternFacet extends Facet {

	Configuration config;
	StringValue requiredValue;
	RegularExpression regex;
	boolean noMerge;

	public PatternFacet(Configuration config) {
		this.config = config;
	}

	public String getName() {
		return "pattern";
	}

	public String getValue() {
		return requiredValue.getStringValue();
	}

	public void setValue(String pattern) throws SchemaException {
		requiredValue = StringValue.makeStringValue(pattern);
		try {
			// If compiling fails, for example on bad regex syntax, the error is rethrown as a
			// SchemaException, and requiredValue already holds the new pattern by then.
			regex = Configuration.getPlatform().compileRegularExpression(pattern, 10, 1, "");
		} catch (XPathException err) {
			throw new SchemaException(err.getMessage());     // may be due to invalid regular expression syntax
		}
	}

	public void setDoNotMerge(boolean dnm) {
		noMerge = dnm;
	}

	public boolean isDoNotMerge() {
		return noMerge;
	}

	public void addBranch(String branch) {
		try {
			// With an existing pattern a and branch b the combined pattern is (a)|(b); a failure
			// while recompiling is raised as an AssertionError rather than a checked exception.
			String combined = '(' + getValue() + ")|(" + branch + ')';
			setValue(combined);
		} catch (SchemaException err) {
			throw new AssertionError(err);
		}
	}

	public boolean testAtomicValue(AtomicValue av) {
		return regex.matches(av.getCanonicalLexicalRepresentation());
	}

	public void checkFacetRestriction(UserSimpleType st, SimpleType baseType) throws SchemaException {
		// no action (you can always add more patterns)
	}
}
