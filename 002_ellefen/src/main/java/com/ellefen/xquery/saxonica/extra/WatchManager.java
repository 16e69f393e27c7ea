package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.validate.Watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
* A Proxy Receiver that forwards events (if appropriate) to registered watches
*/

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * elementStack, receiverCountStack and namespaceCountStack are parallel arrays indexed by
     * depth. They share elementStackTop, so they must always be grown together.
     */
    private int[] elementStack;            // information about currently open elements
    private int[] receiverCountStack;    // number of receivers opened at this level
    private int[] namespaceCountStack;    // number of namespace declarations at this level
    protected int elementStackTop = 0;
    /**
     * Each entry is a namespace code with the prefix code in the high 16 bits and the URI code in
     * the low 16 bits; a URI code of 0 marks an undeclaration.
     */
    private int[] namespaceStack;            // namespaces declared on currently open elements
    private int namespaceStackTop = 0;

    protected List watchList;         // list containing the currently registered watches
    /**
     * One list is pushed for every element, even when it is empty, so endElement can always pop
     * one.
     */
    protected Stack activeWatchStack;
    /**
     * Receivers opened for inner elements lie above those opened for outer ones, so endElement can
     * close a level just by popping.
     */
    private Stack activeReceiverStack;           // stack of receivers currently active

    /**
     * endElement carries no location, so watches are deactivated with the location of the last
     * event that had one.
     */
    private int lastLocationId = 0;

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;

    /**
    * Constructor
    */

    public WatchManager() {
        elementStack = new int[20];
        receiverCountStack = new int[20];
        namespaceCountStack = new int[20];
        namespaceStack = new int[20];
        watchList = new ArrayList(10);
        activeWatchStack = new Stack();
        activeReceiverStack = new Stack();
    }

    /**
    * Notify the start of an element
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        ValidationException exception = null;

        // add to the element stack
        if (elementStackTop+1 > elementStack.length) {
            // Growth happens only once the top reaches the current length, which is at least 20,
            // so doubling elementStackTop takes 20 to 40.
            int[] newStack = new int[elementStackTop*2];
            System.arraycopy(elementStack, 0, newStack, 0, elementStackTop);
            elementStack = newStack;
            newStack = new int[elementStackTop*2];
            System.arraycopy(receiverCountStack, 0, newStack, 0, elementStackTop);
            receiverCountStack = newStack;
            newStack = new int[elementStackTop*2];
            System.arraycopy(namespaceCountStack, 0, newStack, 0, elementStackTop);
            namespaceCountStack = newStack;
        }

        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        // The element is pushed before the watches are tested so that matchesElement sees a path
        // that includes it.
        namespaceCountStack[elementStackTop++] = 0;

        List activeWatchList = new ArrayList(0);

        for (int i=0; i<watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            if (notifyWatch(watch, locationId)) {
                activeWatchList.add(watch);
            }
        }

        activeWatchStack.push(activeWatchList);

        // Counted after notifyWatch, so receivers opened for this very element also receive its
        // startElement.
        int activeCount = activeReceiverStack.size();
        for (int i=0; i<activeCount; i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            try {
                r.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                // A validation failure in one receiver is held back so the other receivers and the
                // next receiver still see the event. Only the last such failure is rethrown.
                exception = err;
            }
        }

        // pass the namespaces in scope to the newly activated receivers
        int newCount = activeCount - receiverCountStack[elementStackTop-1];
        // The receivers just opened sit at the top of the stack. namespaceStack holds only the
        // declarations of ancestor elements here; this element's own declarations arrive
        // afterwards through namespace().
        for (int i=newCount; i<activeCount; i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            for (int j=0; j<namespaceStackTop; j++) {
                r.namespace(namespaceStack[j], 0);
            }
        }

        nextReceiver.startElement(nameCode, typeCode, locationId, properties);

        if (exception != null) {
            throw exception;
        }

        // Not reached when a held-back failure is rethrown.
        lastLocationId = locationId;
    }

    /**
    * Determine whether a watch is active
    * @param w the watch to be tested
    * @param locationId the current location
    * @return true if the watch is now active
    * @throws XPathException
    */

    private boolean notifyWatch(Watch w, int locationId) throws XPathException {

        // A nonzero result means the selection matches the current path, and that value is handed
        // to activate.
        int opt = w.getSelection().matchesElement(elementStack, elementStackTop, w.getOriginDepth());
        if (opt != 0) {
            Receiver r = w.activate(locationId, opt);
            if (r != null) {
                r.open();
                activeReceiverStack.push(r);
                // Counted against the element just pushed, so the receiver is closed when that
                // element ends.
                receiverCountStack[elementStackTop-1]++;
            }
            // The watch counts as active even when activate yields no receiver, so it is still
            // deactivated when the element ends.
            return true;
        }
        return false;
    }

    /**
    * Output an attribute. These are all output unconditionally; the processing for tree-like
    * events such as elements and doc nodes takes care of checking whether the attribute is needed.
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
    }

    /**
    * Output a namespace node. These are all output unconditionally; the processing for tree-like
    * events such as elements and doc nodes takes care of working out which namespaces
    * are needed.
    */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Requires an open element. The count lets endElement discard exactly this element's
        // declarations.
        namespaceCountStack[elementStackTop-1]++;
        if (namespaceStackTop>=namespaceStack.length) {
            int[] newStack = new int[namespaceStackTop*2];
            System.arraycopy(namespaceStack, 0, newStack, 0, namespaceStackTop);
            namespaceStack = newStack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);
    }

    /**
    * Character data.
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.characters(chars, locationId, properties);
        }
        nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;
    }

    /**
    * Output an element end tag.
    */

    public void endElement() throws XPathException {

        // Every receiver, including one whose root element this is, sees the end tag before any
        // receiver is closed.
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.endElement();
        }

        elementStackTop--;
        // Drops the namespaces declared on the element that is ending.
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        int count = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        // The receivers opened at this level are the topmost entries of the stack.
        for (int i=0; i<count; i++) {
            Receiver r = (Receiver)activeReceiverStack.pop();
            r.close();
        }

        List activeWatchList = (List)activeWatchStack.pop();
        for (int i=0; i<activeWatchList.size(); i++) {
            Watch w = (Watch)activeWatchList.get(i);
            w.deactivate(lastLocationId);
        }

        // close and remove the watches registered at this depth
        for (int i=0; i<watchList.size(); i++) {
            // A watch added while n elements were open is closed once an end tag brings the depth
            // back to n. For example, one added at depth 0 before the root starts is closed when
            // the root ends.
            Watch w = (Watch)watchList.get(i);
            if (w.getOriginDepth() == elementStackTop) {
                w.close();
                // The i-- compensates for the shift after removal so that no watch is skipped.
                watchList.remove(i--);
            }
        }

        nextReceiver.endElement();
    }

    /**
    * Notify a comment
    */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
    }

    /**
    * Processing Instruction
    */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     * @throws XPathException
    */

    public void startContent() throws XPathException {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            r.startContent();
        }
        nextReceiver.startContent();
    }

    /**
    * Register a new watch
    * @param w the watch to be registered
     */

    public void addWatch(Watch w) {
        watchList.add(w);
        w.setPipelineConfiguration(getPipelineConfiguration());
        // Prefixes used by the watch are resolved against the namespaces in scope in the stream at
        // the time of the lookup.
        w.setNamespaceResolver(this);
        // endElement compares against this depth to decide when to close the watch.
        w.setOriginDepth(elementStackTop);
    }

    /**
    * Get the namespace URI for a given prefix. Needed to implement the
    * NamespaceResolver interface (for resolving namespaces against an element
    * of the stream).
    */

    public String getURIForPrefix(String prefix, boolean useDefault) {
        NamePool namePool = getNamePool();
        // With useDefault false, an empty prefix means no namespace, and the declarations are not
        // consulted.
        if (useDefault == false && prefix.length()==0) return "";

        short prefixcode = namePool.getCodeForPrefix(prefix);
        if (prefixcode == -1) return null;    // prefix not known in any namespace
        // Searching from the newest entry makes the innermost declaration of the prefix win.
        for (int i = namespaceStackTop-1; i>=0; i--) {
            if (namespaceStack[i]>>16 == prefixcode) {
                int uricode = namespaceStack[i] & 0xffff;
                if (uricode == 0) {
                    // namespace was undeclared
                    return (prefixcode==0 ? "" : null);
                } else {
                    return namePool.getURIFromURICode((short)uricode);
                }
            }
        }
        // undeclared namespace code: return null if looking for a prefixed namespace,
                // "" if looking for the default namespace.
             return (prefixcode==0 ? "" : null);
    }

    /**
    * Get an iterator over all the prefixes declared in this namespace context.
    */

    public Iterator iteratePrefixes() {
        NamePool namePool = getNamePool();
        // The HashSet removes duplicates from prefixes declared at several levels; the iteration
        // order is unspecified.
        Set prefixes = new HashSet(5);
        IntHashSet undeclaredPrefixes = new IntHashSet(5);

        // process all the namespace code entries starting at the end and working backwards

        for (int i = namespaceStackTop-1; i>=0; i--) {
            int nscode = namespaceStack[i];
            int prefixCode = nscode>>16;
            // An undeclaration met first hides older declarations of the same prefix further down
            // the stack.
            if ((nscode & 0xffff)==0) {
                // the namespace has been undeclared
                undeclaredPrefixes.add(prefixCode);
            } else if (!undeclaredPrefixes.contains(prefixCode)) {
                prefixes.add(namePool.getPrefixFromNamespaceCode(nscode));
            }
        }
        return prefixes.iterator();
    }



}
