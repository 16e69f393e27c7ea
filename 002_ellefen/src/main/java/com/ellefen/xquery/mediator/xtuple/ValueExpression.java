/*
 * Wraps an already computed Value so it can stand wherever an Expression is expected. iterate
 * ignores the context and walks the stored value, the item type is always reported as any item,
 * and explain prints the value's string form.
 */
package com.ellefen.xquery.mediator.xtuple;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyItemType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Value;

import java.io.PrintStream;

public class ValueExpression extends Expression {
    /**
     * The value that every iterate call walks; copy shares it rather than rebuilding it.
     */
    Value v;

    public ValueExpression(Value v) {
        this.v = v;
    }

    public SequenceIterator iterate(XPathContext ctx) throws XPathException {
        return v.iterate();
    }

    public ItemType getItemType(TypeHierarchy th) {
        return AnyItemType.getInstance();
    }

    public void display(int level, PrintStream out, Configuration config) { }

    protected int computeCardinality(){
        // zero or more items
        return 57344;
    }

    public Expression copy() {
        // The copy is a new expression that refers to the same Value object as this one.
        return new ValueExpression(this.v);
    }

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("ValueExpression");
        presenter.emitAttribute("v", v.toString());
        presenter.endElement();
    }
}
