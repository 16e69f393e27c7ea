package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.expr.Atomizer;
import com.ellefen.xquery.saxon.expr.Binding;
import com.ellefen.xquery.saxon.expr.ContextItemExpression;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.VariableReference;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.instruct.UserFunctionParameter;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.sort.AtomicComparer;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.BooleanValue;
import com.ellefen.xquery.saxon.value.Value;

import java.util.Iterator;

/**
 * This expression tests whether any item in the value of a variable (which is indexed on first use)
 * has an atomized value that equals, in the sense of a general comparison, one of the values of the
 * lookup expression.
 *
 * <p>The comparer to use is passed in to the constructor</p>
 */

public final class IndexedLookupExpression extends Expression {

    /**
     * Variable whose value is indexed; its value is replaced by an IndexedValue on first
     * evaluation, and promotion or replacement must keep it a VariableReference or the casts below
     * fail.
     */
    private VariableReference base;             // the nodeset to be indexed
    /**
     * Supplies the keys; each item it returns is cast to AtomicValue by MultiIndex, so it must
     * yield atomic values.
     */
    private Expression lookup;                  
    private Expression use;                     // expression to get the "use" sub value
    private AtomicComparer comparer;    // comparer to use for the comparison

    public IndexedLookupExpression(VariableReference base, Expression lookup,
                                   Configuration config, AtomicComparer comparer) {
        this.base = base;
        this.lookup = lookup;
        // Atomizes the context item. It is not adopted and not a sub-expression, and the same
        // instance is passed on every evaluation, so IndexedValue always finds its cached index
        // for it by identity.
        this.use = new Atomizer(new ContextItemExpression(), config);
        this.comparer = comparer;
        adoptChildExpression(base);
        adoptChildExpression(lookup);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    public Expression getBaseExpression(){
        return base;
    }

    public Expression getLookup(){
        return lookup;
    }

    public Expression getLookupExpression() {
       return lookup;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
    * Simplify an expression.
    */

    public Expression simplify(ExpressionVisitor visitor) {
        return this;
    }

    /**
    * Type-check the expression.
    */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /**
    * Optimize the expression
    */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /**
    * Copy an expression. This makes a deep copy.
    * @return the copy of the original expression
    */

    public Expression copy() {
        // A fresh atomizer is built for the copy and the comparer object is shared;
        // getExecutable() must be set by then.
        return new IndexedLookupExpression((VariableReference)base.copy(), lookup.copy(),
            getExecutable().getConfiguration(), comparer);
    }

    /**
    * Perform promotion
    */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression e = offer.accept(this);
        if (e != null) {
            return e;
        } else {
            // Only the variable and the lookup are offered for promotion; the internal atomizer
            // stays bound to the context item.
            base = (VariableReference)doPromotion(base, offer);
            lookup = doPromotion(lookup, offer);
            return this;
        }
    }

    /**
    * Iterate the lvalue and rvalue
    */

    public Iterator iterateSubExpressions() {
        // The internal atomizer is left out, so visitors never see or replace it.
        return new PairIterator(base, lookup);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (base == original) {
            base = (VariableReference)replacement;
            found = true;
        }
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        return found;
    }

    /**
    * Compute the cardinality
    */

    public int computeCardinality() {
        // A boolean is always a single item.
        return 16384;   // exactly one
    }

    /**
    * Compute the special properties
    */

    public int computeSpecialProperties() {
        return base.getSpecialProperties();
    }

    /**
    * Is this expression the same as another expression?
    * @return true if the expressions are the same.
    */

    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            IndexedLookupExpression p = (IndexedLookupExpression)other;
            // The comparer also takes part; hashCode uses base and lookup, so equal expressions still hash equally.
            return (base.equals(p.base) && lookup.equals(p.lookup) && comparer.equals(p.comparer));
        } else {
            return false;
        }
    }


    public int hashCode() {
        return "IndexedLookupExpression".hashCode() + base.hashCode() + lookup.hashCode();
    }

    /**
    * Evaluate the expression in a boolean context
    */


  public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
      ValueRepresentation baseValue = base.evaluateVariable(context);
      // The first evaluation finds a plain value; later ones find the IndexedValue stored below.
      if (!(baseValue instanceof IndexedValue)) {
          Binding binding = base.getBinding();
          if (binding instanceof UserFunctionParameter) {
              // replace the parameter's value with its indexed form
              baseValue = new IndexedValue(Value.asValue(baseValue).iterate());
              // Writing the indexed form back to the parameter's slot lets later evaluations in
              // the same call frame reuse the index instead of rebuilding it.
              context.setLocalVariable(binding.getLocalSlotNumber(), baseValue);
          } else {
              System.err.println("*** Base value for indexed lookup is not indexable (" + binding.getClass().getName() + ")");
              // Not stored anywhere, so on this path the index is rebuilt on every evaluation.
              baseValue = new IndexedValue(Value.asValue(baseValue).iterate());          
          }
      }
      final IndexedValue baseNodes = (IndexedValue)baseValue;

      SequenceIterator iter = lookup.iterate(context);

      // true selects general-comparison rules, so an untypedAtomic key is tried against every type
      // present.
      SequenceIterator nodes = baseNodes.findItems(
              use,
              iter,
              true,
              comparer.provideContext(context),
              context);


      // Only existence matters; the first match ends the search.
      return nodes.next() != null;


  }

   public Item evaluateItem(XPathContext context) throws XPathException {
       return BooleanValue.get(effectiveBooleanValue(context));
   }

    /**
    * Compute the dependencies of an expression, as the union of the
    * dependencies of its subexpressions.
    */

   public int computeDependencies() {
   		// The atomizer depends only on the context item, which is supplied internally during
   		// indexing, so it adds no dependency.
   		return base.getDependencies() | lookup.getDependencies();
   }

	/**
    * Diagnostic print of expression structure.
    * @param out the presenter receiving the output
    */

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedLookup");
        base.explain(out);
        lookup.explain(out);
        out.endElement();
    }
}
