package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.SequenceWriter;
import com.ellefen.xquery.saxon.expr.Expression;
import com.ellefen.xquery.saxon.expr.XPathContext;
import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
 * Pairs a Producer running on its own thread with a Consumer that pulls its items through a
 * Conduit.
 */
public class SequenceExchanger {

/**
* A Consumer is a SequenceIterator that reads the items written to a Conduit
* by an asynchronous Producer
 *
 */

public static class Consumer implements SequenceIterator {

    // The Conduit passes items from the Producer to this Consumer
    private Conduit conduit;
    private Item current = null;
    private int position = 0;
    private Producer producer;

    public Consumer(Conduit conduit, Producer producer) {
        this.conduit = conduit;
        this.producer = producer;
    }

    public Item current() {
        return current;
    }

    /**
     * Starts over with a new conduit and a new producer; items already read by this iterator are
     * not reused.
     */
    public SequenceIterator getAnother() throws XPathException {
        Conduit newConduit = new Conduit();
        Producer newProducer = producer.getAnother(newConduit);
        new Thread(newProducer).start();
        return new Consumer(newConduit, newProducer);
    }

    public int getProperties() {
        return 0;
    }

    public Item next() throws XPathException {
        current = conduit.read();
        // A null from the conduit marks the end of the sequence, after which position() reports
        // -1.
        if (current==null) {
            position = -1;
        } else {
            position++;
        }
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        // Closing the conduit makes SequencePusher.write throw, which stops a producer that is
        // still writing.
        conduit.close();
    }

}

/**
 * A Producer represents the thread that evaluates the expression
 * that produces the items to be consumed by the caller.
 * It is a Runnable: run() executes the producer thread.
 */

public static abstract class Producer implements Runnable {

    public abstract Producer getAnother(Conduit newConduit);
}

/**
* An EvaluationThread provides the run() method that actually evaluates
* an expression in a separate thread. It does this by evaluating the expression,
* supplying a Receiver that delivers its results to the Conduit for
* asynchronous consumption.
 *
 */

public static class EvaluationThread extends Producer {

    Expression expression;
    XPathContext context;
    Conduit conduit;
    PipelineConfiguration pipe;

    public EvaluationThread(Expression expression, PipelineConfiguration pipe, XPathContext context, Conduit conduit) {
        this.expression = expression;
        this.pipe = pipe;
        this.context = context;
        this.conduit = conduit;
    }

    public void run() {

        // The receiver is set on a new context, so the supplied context keeps its own receiver.
        context = context.newContext();
        SequenceWriter writer = new SequencePusher(conduit);
        writer.setPipelineConfiguration(pipe);
        context.setReceiver(writer);

        try {
            expression.process(context);
            // Closing calls conduit.finish(), which ends the consumer's sequence.
            writer.close();
        } catch (XPathException err) {
            // The error reaches the conduit before the writer closes it.
            conduit.signalProducerError(err);
            try {
                writer.close();
            } catch (XPathException err2) {
                // the error has already been passed to the consumer
            }
        } catch (Throwable err) {
            err.printStackTrace();
            // Any other failure is wrapped, so the consumer only ever receives an XPathException.
            conduit.signalProducerError(new XPathException(err));
            try {
                writer.close();
            } catch (XPathException err2) {
                // the error has already been passed to the consumer
            }
        }
    }

    public Producer getAnother(Conduit newConduit) {
        // The expression, pipeline and context are shared; run() derives its own new context from
        // the shared one.
        return new EvaluationThread(expression, pipe, context, newConduit);
    }

}

public static class SequencePusher extends SequenceWriter {

    Conduit conduit;

    public SequencePusher(Conduit conduit) {
        this.conduit = conduit;
    }

    public Conduit getConduit() {
        return conduit;
    }

    public void write(Item item) throws XPathException {
        // The closed check comes after the write, so a consumer that closed early makes the
        // producer fail out of expression.process.
        conduit.write(item);
        if (conduit.isClosed()) {
            throw new XPathException("Conduit is closed");
        }
    }

    public void close() throws XPathException {
        conduit.finish();
        super.close();
    }

}
}
