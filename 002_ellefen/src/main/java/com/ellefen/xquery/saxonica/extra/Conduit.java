package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.om.Item;
import com.ellefen.xquery.saxon.trans.XPathException;

/**
 * Bounded 32-slot ring buffer that hands items from a producer thread to a consumer thread. All
 * state is guarded by the conduit's monitor.
 */
class Conduit {
    Item[] items = new Item[32];
    int numberUnread = 0;
    int firstUnread = 0;            // the next item to be read (if defined)
    int nextToBeWritten = 0;     // the next item to be written (if defined)
    boolean consumerIsWaiting = false;
    boolean producerIsWaiting = false;
    boolean closed = false;
    XPathException exception;        // non-null if the supplier has terminated with an exception

    /**
     * Read the next item from the conduit
     */

    public synchronized Item read() throws XPathException {
        // A producer error is thrown before any items still buffered.
        if (exception != null) {
            throw exception;
        }
        while (numberUnread == 0 && exception == null) {
            try {
                consumerIsWaiting = true;
                wait();
            } catch (InterruptedException err) {
                // no action
            }
        }
        if (exception != null) {
            throw exception;
        }
        consumerIsWaiting = false;
        numberUnread--;
        if (producerIsWaiting) {
            notifyAll();
        }
        Item c = items[firstUnread];
        // Wraps modulo the array size, e.g. after slot 31 reading continues at slot 0.
        firstUnread = (firstUnread + 1) % 32;
        return c;
    }

    /**
     * Close the conduit and empty its contents
     */

    public synchronized void close() {
        closed = true;
        // Discards buffered items and wakes a blocked producer.
        numberUnread = 0;
        if (producerIsWaiting) {
            notifyAll();
        }
    }

    /**
     * Determine whether the conduit has been closed
     */

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Write an item to the conduit
     */

    public synchronized void write(Item value) {
        // The producer blocks while more than 28 items are unread, so at most 29 slots are ever
        // occupied.
        while (numberUnread > 28) {
            try {
                producerIsWaiting = true;
                wait();
            } catch (InterruptedException ex) {
                // no action
            }
        }
        producerIsWaiting = false;
        // After close() the item is discarded.
        if (closed) {
            return;
        }
        items[nextToBeWritten] = value;
        nextToBeWritten = (nextToBeWritten + 1) % 32;
        numberUnread++;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

    public synchronized void finish() {
        // A null item marks the end of the sequence; read() returns it like any other item.
        write(null);
    }

    public synchronized void signalProducerError(XPathException e) {
        this.exception = e;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

}
