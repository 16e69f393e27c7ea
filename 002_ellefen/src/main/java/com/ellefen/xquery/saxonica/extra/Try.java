/*
 * Evaluates its first argument and, if that raises an XPathException, falls back to the second
 * argument, both at run time and during compilation. The compile-time phases replace the call by
 * the processed first argument when it becomes a literal. They replace it by the processed second
 * argument when processing the first one throws. At run time the first argument is evaluated
 * eagerly while the controller's error listener is swapped for one that discards every report. A
 * second argument that is a literal function is called as a handler, and one taking a parameter
 * receives a small error document.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.ExpressionTool;
import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.expr.Literal;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.functions.SystemFunction;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.om.SingletonIterator;
import com.ellefen.xquery.saxon.om.ValueRepresentation;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.value.Cardinality;
import com.ellefen.xquery.saxon.value.Value;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

public class Try extends SystemFunction {

    /**
     * A literal first argument replaces the whole call and drops the fallback; a static error
     * while simplifying it yields the simplified second argument instead.
     */
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        try {
            Expression e2 = visitor.simplify(argument[0]);
            if (e2 instanceof Literal) {
                return e2;
            }
            argument[0] = e2;

        } catch (XPathException err) {
            return visitor.simplify(argument[1]);
        }
        // The second argument is simplified only once the first has succeeded without becoming a
        // literal.
        argument[1] = visitor.simplify(argument[1]);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Static errors in the first argument also fall back to the second argument.
        try {
            argument[0] = visitor.typeCheck(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }

        } catch (XPathException err) {
            return visitor.typeCheck(argument[1], contextItemType);
        }
        argument[1] = visitor.typeCheck(argument[1], contextItemType);
        // Argument checks run only when the call survives, after both arguments are type-checked.
        checkArguments(visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Static errors in the first argument also fall back to the second argument.
        try {
            argument[0] = visitor.optimize(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }

        } catch (XPathException err) {
            return visitor.optimize(argument[1], contextItemType);
        }
        argument[1] = visitor.optimize(argument[1], contextItemType);
        return this;
    }

    /**
     * The result may come from either branch, so its cardinality covers both.
     */
    public int computeCardinality() {
        return Cardinality.union(argument[0].getCardinality(), argument[1].getCardinality());
    }

    /**
     * Determine the data type of the items returned by the function
     */

    public ItemType getItemType(TypeHierarchy th) {
        return Type.getCommonSuperType(argument[0].getItemType(th), argument[1].getItemType(th), th);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Controller controller = context.getController();
        // The original listener is kept so it can be put back on both the success path and the
        // error path.
        final ErrorListener el = controller.getErrorListener();
        try {
            controller.setErrorListener(new ErrorListener(){
                public void warning(TransformerException transformerException) {
                    // do nothing
                }

                public void error(TransformerException transformerException) {
                    // do nothing
                }

                public void fatalError(TransformerException transformerException) {
                    // do nothing
                }
            });
            // Eager evaluation makes any dynamic error in the first argument occur inside this try
            // block rather than later, when a lazy result would be read.
            Item a = Value.asItem(ExpressionTool.eagerEvaluate(argument[0], context));
            controller.setErrorListener(el);
            return a;
        } catch (XPathException e) {
            controller.setErrorListener(el);
            // A literal first-class function is treated as a catch handler and called with the
            // error; any other second argument is simply evaluated.
            if (argument[1] instanceof Literal && ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                return Value.asItem(callCatchFunction((FirstClassFunction)((Literal)argument[1]).getValue(), e, context));
            } else {
                return Value.asItem(ExpressionTool.eagerEvaluate(argument[1], context));
            }
        }
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Controller controller = context.getController();
        final ErrorListener el = controller.getErrorListener();
        try {
            controller.setErrorListener(new ErrorListener(){
                public void warning(TransformerException transformerException) {
                    // do nothing
                }

                public void error(TransformerException transformerException) {
                    // do nothing
                }

                public void fatalError(TransformerException transformerException) {
                    // do nothing
                }
            });
            ValueRepresentation val = ExpressionTool.eagerEvaluate(argument[0], context);
            controller.setErrorListener(el);
            // An eagerly evaluated result is either a Value, which iterates itself, or a lone
            // node, which is wrapped in a singleton iterator.
            if (val instanceof Value) {
                return ((Value)val).iterate();
            } else {
                return SingletonIterator.makeIterator((NodeInfo)val);
            }
        } catch (XPathException e) {
            controller.setErrorListener(el);
            if (argument[1] instanceof Literal && ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                return Value.asIterator(callCatchFunction((FirstClassFunction)((Literal)argument[1]).getValue(), e, context));
            } else {
                // Unlike evaluateItem, the fallback is iterated lazily, so its own errors surface
                // when the caller reads the result.
                return argument[1].iterate(context);
            }
        }
    }

    private ValueRepresentation callCatchFunction(FirstClassFunction handler, XPathException err, XPathContext context) throws XPathException {
        // Handler arity decides the call: no arguments for arity zero, a generated error document
        // for arity one, and a dynamic error for anything larger.
        int numargs = handler.getArity();
        if (numargs == 0) {
            return handler.invoke(ValueRepresentation.EMPTY_VALUE_ARRAY, context);
        } else if (numargs == 1) {
            NamePool np = context.getNamePool();
            TinyBuilder builder = new TinyBuilder();
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setHostLanguage(getContainer().getHostLanguage());
            builder.setPipelineConfiguration(pipe);
            builder.open();
            builder.startDocument(0);
            // The document has an error element whose attributes carry the error code, its
            // namespace and any known location, with a message child holding the error text.
            builder.startElement(np.allocate("", "", "error"), 630, 0, 0);
            String code = err.getErrorCodeLocalPart();
            if (code != null) {
                builder.attribute(np.allocate("", "", "code"), 631, code, 0, 0);
            }
            String ns = err.getErrorCodeNamespace();
            if (ns != null) {
                builder.attribute(np.allocate("", "", "namespace"), 631, ns, 0, 0);
            }
            SourceLocator locator = err.getLocator();
            if (locator != null) {
                String file = locator.getSystemId();
                if (file != null) {
                    builder.attribute(np.allocate("", "", "module"), 631, file, 0, 0);
                }
                String line = "" + locator.getLineNumber();
                if (!"-1".equals(line)) {
                    builder.attribute(np.allocate("", "", "line"), 631, line, 0, 0);
                }
                String column = "" + locator.getColumnNumber();
                if (!"-1".equals(column)) {
                    builder.attribute(np.allocate("", "", "column"), 631, column, 0, 0);
                }
            }
            builder.startContent();
            builder.startElement(np.allocate("", "", "message"), 630, 0, 0);
            builder.startContent();
            builder.characters(err.getMessage(), 0, 0);
            builder.endElement();
            builder.endElement();
            builder.endDocument();
            builder.close();
            // The builder was opened with startDocument, so its root is the document node passed
            // to the handler.
            DocumentInfo doc = (DocumentInfo)builder.getCurrentRoot();
            builder.reset();
            ValueRepresentation[] args = new ValueRepresentation[1];
            args[0] = doc;
            return handler.invoke(args, context);
        } else {
            // The error is located at this call so the report points at the try expression.
            final XPathException e = new XPathException("Catch function has too many arguments");
            e.setLocator(this);
            throw e;
        }
    }
}
