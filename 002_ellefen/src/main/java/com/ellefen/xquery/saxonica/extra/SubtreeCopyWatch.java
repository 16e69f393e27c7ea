/*
 * Captures selected parts of a document being validated and writes them to a SequenceWriter in the
 * order their start events arrived. An element activation returns a TinyBuilder that receives the
 * element's events. An attribute activation returns an AttributeCopier that is given the writer
 * directly. Stack entries mirror open activations, and each element activation reserves its output
 * slot when it starts, so an outer element comes before elements nested inside it even though the
 * inner ones finish first.
 */
package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.SequenceWriter;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.tinytree.TinyBuilder;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.EmptySequence;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxonica.validate.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SubtreeCopyWatch implements Watch {

    Selection selection;
    SequenceWriter pusher;
    Stack builderStack = new Stack();
    /**
     * One slot for each element activation since the last flush, holding a placeholder until
     * deactivate fills it with the finished root.
     */
    List pendingOutput = new ArrayList(5);
    PipelineConfiguration pipe;
    /**
     * Counts reuses of previousBuilder; with the limit of 50 below, one builder serves its first
     * tree plus 50 reused ones, 51 in all, before a fresh builder is made.
     */
    int forestSize = 0;
    TinyBuilder previousBuilder;

    private static class PendingItem {
        public int sequence;
        public TinyBuilder builder;

        public PendingItem(int sequence, TinyBuilder builder) {
            this.sequence = sequence;
            this.builder = builder;
        }
    }

    public SubtreeCopyWatch(Selection selection, PipelineConfiguration pipe, SequenceWriter pusher) {
        this.selection = selection;
        this.pipe = pipe;
        this.pusher = pusher;
    }

    public Receiver activate(int elementIndex, int level) throws ValidationException {
        // bit 1 set: an element is selected, otherwise an attribute
        if ((level&1) != 0) {
            TinyBuilder builder;
            // With nothing pending, no outer element selection is open, so the shared builder can
            // be reused.
            if (pendingOutput.isEmpty()) {
                if (forestSize<50 && previousBuilder!=null) {
                    // reuse the previous one
                    builder = previousBuilder;
                    forestSize++;
                } else {
                    forestSize = 0;
                    previousBuilder = new TinyBuilder();
                    builder = previousBuilder;
                }
            } else {
                // If there are pending items, always create a new builder.
                builder = new TinyBuilder();
            }
            builder.setPipelineConfiguration(pipe);
            builderStack.push(new PendingItem(pendingOutput.size(), builder));
            pendingOutput.add(EmptySequence.getInstance());
            return builder;
        } else {
            AttributeCopier copier = new AttributeCopier(selection, pusher);
            builderStack.push(copier);
            return copier;
        }
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {}

    public void deactivate(int elementIndex) throws XPathException {
        Object top = builderStack.pop();
        if (top instanceof PendingItem) {
            PendingItem pending = (PendingItem)top;
            TinyBuilder builder = pending.builder;
            int index = pending.sequence;
            NodeInfo result = builder.getCurrentRoot();
            // The root must be read before reset, which prepares the builder for its next tree.
            builder.reset();
            pendingOutput.set(index, result);
        }
        // Slots are written only when the outermost activation ends, in reservation order, and are
        // then cleared so later slot indexes start again at zero.
        if (builderStack.isEmpty()) {
            for (int i=0; i<pendingOutput.size(); i++) {
                pusher.write((NodeInfo)pendingOutput.get(i));
            }
            pendingOutput.clear();
        }
    }
    public void close() throws XPathException {
        pusher.close();
    }
    public void setOriginDepth(int depth) {}
    public int getOriginDepth() { return -1; }
    public Selection getSelection() { return selection; }
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
		this.pipe = pipe;
	}

}
