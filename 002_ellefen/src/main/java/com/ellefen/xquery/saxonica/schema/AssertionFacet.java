package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.sxpath.XPathDynamicContext;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.Value;

/**
 * This class implements the xs:assert pseudo-facet in XSD 1.1
 */

public class AssertionFacet extends Facet {

    Configuration config;
    Assertion assertion;

    public AssertionFacet(Assertion expr) {
        this.assertion = expr;
    }

    /**
    * Get the name of the facet
    * @return the string "assert"
    */

    public String getName() {
        return "assert";
    }

     /**
     * Setting the value of this facet is not supported
     *
     * @param value A lexical representation of the value of the facet.
    */

    public void setValue(String value) throws SchemaException {
        // This throws an unchecked exception, not the declared SchemaException.
        throw new UnsupportedOperationException("setValue");
    }

    /**
     * Get the value of the facet
     *
     * @return the condition text
     */

    public String getValue() {
        return assertion.getConditionText();
    }

    /**
    * Check that this facet is a valid restriction of another facet
    */

    public void checkFacetRestriction(UserSimpleType derived, SimpleType base) throws SchemaException {
        // no action
    }

    /**
    * Test whether a given value conforms to this facet
    */

    public boolean testAtomicValue(AtomicValue val) {
        return testListValue(val);
    }

    public boolean testListValue(Value val) {
       XPathExpression condition = assertion.getCondition();
       // The condition is evaluated with no context item, so it can reach the value only through
       // the value variable.
       XPathDynamicContext context = condition.createDynamicContext(null);
       try {
           if (assertion.getValueVariable() != null) {
               context.setVariable(assertion.getValueVariable(), val);
           }
           // This uses the effective boolean value, so an empty result means the facet fails.
           return ExpressionTool.effectiveBooleanValue(condition.iterate(context));
       } catch (XPathException e) {
           // A dynamic error while evaluating the condition counts as the value failing the facet
           // and is not propagated.
           return false;
       }
    }


    /**
     * Serialize the facet to the SchemaModelSerializer
     * @param out the serializer
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     */
    public void serializeFacet(SchemaModelSerializer out) throws XPathException {
        out.startElement("assert");
        if (isFixed()) {
            out.emitAttribute("fixed", "true");
        }
        assertion.serialize(out);
        out.endElement();
    }
}
