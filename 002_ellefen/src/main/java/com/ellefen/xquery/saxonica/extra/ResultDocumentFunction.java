package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.functions.CompileTimeFunction;
import com.ellefen.xquery.saxon.instruct.ResultDocument;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.trans.XPathException;

import java.util.Properties;

public class ResultDocumentFunction extends CompileTimeFunction{
// Extension function compiled into a ResultDocument instruction. Arguments are a URI naming the
// result document to be written, the content of the document, and a tree describing the
// serialization properties.
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
    	// Arguments are simplified first, so the expressions handed to ResultDocument are already
    	// simplified.
    	super.simplify(visitor);
    	Expression href = argument[0];
    	Expression content = argument[1];

        Expression dynamicOutputElement = argument[2];
        // Global and local properties start empty; serialization properties come at run time from
        // the third argument through the dynamic output element.
        ResultDocument result = new ResultDocument(new Properties(), new Properties(), href, null,
                visitor.getStaticContext().getBaseURI(), 4, null, new IntHashMap(), visitor.getStaticContext().getNamespaceResolver());

    	result.setContent(content);
        result.setDynamicOutputElement(dynamicOutputElement);

        return result;
    }
}
