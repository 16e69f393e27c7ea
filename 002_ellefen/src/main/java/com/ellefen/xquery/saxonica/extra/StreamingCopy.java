package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.SequenceReceiver;
import com.ellefen.xquery.saxon.event.SequenceWriter;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.Literal;
import com.ellefen.xquery.saxon.expr.PairIterator;
import com.ellefen.xquery.saxon.expr.PromotionOffer;
import com.ellefen.xquery.saxon.expr.StaticProperty;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.Doc;
import com.ellefen.xquery.saxon.functions.Document;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.pattern.AnyNodeTest;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Cardinality;
import com.ellefen.xquery.saxonica.schema.PathSelection;
import com.ellefen.xquery.saxonica.schema.Selection;

import java.util.Iterator;

/**
 * Evaluated by pushing document events through a WatchManager; SubtreeCopyWatch sends the selected
 * subtrees to the result.
 */
public class StreamingCopy extends Expression {
// Expression representing a copied node whose content is copied using streaming methods.

    Expression documentExp;
    Selection selection;
    Expression filter;

    protected StreamingCopy(Expression documentExp, Selection selection, Expression filter) {
        this.documentExp = documentExp;
        this.selection = selection;
        this.filter = filter;
    }

    /**
     * Determine the cardinality
     */

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Optimize the expression
     * @return an expression equivalent to this one
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        // Returns itself unchanged; subexpressions are not optimized here.
        return this;
    }


    /**
     * Perform type checking of an expression and its subexpressions. This is the second phase of
     * static optimization, after simplification. Default implementation does nothing.
     * @param visitor an expression visitor
     * @param contextItemType the static type of "." at this point
     * @throws XPathException if this expression always fails
     * @return the expression, perhaps rewritten for better performance
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        return this;
    }

    /**
     * Make a copy of the expression
     * @return a copy of the expression
     */

    public Expression copy() {
        // Any rewrite that needs to copy this expression will throw.
        throw new UnsupportedOperationException("copy");
    }


    /**
     * Notify all child expressions (arguments) that a promotion is about to happen
     * @param offer details of the promotion offered
     * @return the (possibly adjusted) expression
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // The promotion is not passed on to subexpressions.
        return this;
    }



    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

	public void explain(ExpressionPresenter out) {
		out.startElement("streamingCopy");
		out.startElement("document");
		documentExp.explain(out);
		out.endElement();
		out.startElement("selection");
		selection.displayExpression(out);
		out.endElement();
		if (filter != null) {
			out.startElement("filter");
			filter.explain(out);
			out.endElement();
		}
		out.endElement();
}
    /**
     * If the expression has a static type, determine whether the expression yields nodes or atomic values
    * or a mixture
    */

    public ItemType getItemType(TypeHierarchy th) {
    	if (selection instanceof PathSelection) {
            return ((PathSelection)selection).getItemType();
        }
        return AnyNodeTest.getInstance();
    }

    public int computeDependencies() {
        int docdep = documentExp.getDependencies();
        // The filter runs with each copied item as its context, so its focus dependencies are not
        // passed up; those of the document expression are.
        return docdep | (filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
    }

    public int computeSpecialProperties() {
        int props = 131072;
        // SINGLE_DOCUMENT_NODESET is added only when the document expression yields at most one
        // item.
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            props |= StaticProperty.SINGLE_DOCUMENT_NODESET;
        }
        return props;
    }

    /**
     * Iterate over the subexpressions of this expression.
     * @return an iterator over the document expression and the filter expression.
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(documentExp, filter);
    }

    /**
     * Both fields are replaced if they hold the same original object.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (documentExp == original) {
            documentExp = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Return a value indicating whether this expression should be evaluated using pull evaluation,
     * push evaluation, or generated code (or either pull or push). Pull evaluation returns an iterator
     * over the result sequence. Push evaluation supplies the result sequence to a supplied Receiver.
     */

    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    /**
     * Evaluate the expression
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // This expression's process() runs on a new thread that feeds the conduit. The consumer is
        // returned at once, and items arrive as they are produced.
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The pipeline takes its host language from the container of this expression.
        pipe.setHostLanguage(this.getContainer().getHostLanguage());
        SequenceExchanger.EvaluationThread thread = new SequenceExchanger.EvaluationThread(this, pipe, context, conduit);
        SequenceIterator consumer = new SequenceExchanger.Consumer(conduit, thread);
        new Thread(thread).start();
        return consumer;
    }


    public void process(XPathContext context) throws XPathException {
        SequenceReceiver writer = context.getReceiver();
        PipelineConfiguration pipe = writer.getPipelineConfiguration();
        // SequenceFilter and SubtreeCopyWatch need a SequenceWriter, so any other receiver is
        // wrapped.
        if (!(writer instanceof SequenceWriter)) {
            writer = new SequenceTransmitter(writer);
            writer.setPipelineConfiguration(pipe);
        }
        // A constant-true filter is skipped, which saves an evaluation per item.
        if (!Literal.isConstantBoolean(filter, true)) {
            writer = new SequenceFilter((SequenceWriter) writer, context, filter);
        }

        WatchManager wm = new WatchManager();
        wm.setPipelineConfiguration(pipe);
        // The WatchManager's own output goes to a Sink; only the watched subtrees reach the
        // writer.
        wm.setUnderlyingReceiver(new Sink());
        context.newContext().setReceiver(wm);

        // The watch is registered before the document is sent, so it sees every event.
        wm.addWatch(new SubtreeCopyWatch(selection, pipe, (SequenceWriter) writer));

        // documentExp must be a Doc or a Document; anything else fails the cast.
        if (documentExp instanceof Doc) {
            ((Doc)documentExp).sendDocument(context, wm);
        } else {
            ((Document)documentExp).sendDocuments(context, wm);
        }

    }
}
