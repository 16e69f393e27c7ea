package com.ellefen.xquery.saxonica.extra;

import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxonica.validate.Checker;

/**
 * An AttributeCopier passes to the next receiver those attributes that match the
 * given selection, up to the point where element content starts.
 */

public class AttributeCopier extends Checker {

    private boolean active = true;      // true until the element content starts
    private Receiver nextReceiver;
    private Selection selection;

    public AttributeCopier(Selection selection, Receiver next) {
        this.selection = selection;
        nextReceiver = next;
    }

    /**
     * Only matching attributes that arrive before startContent() are forwarded; all others are
     * dropped. No other events are passed to nextReceiver here.
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        if (active && selection.matchesAttribute(nameCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Nothing is forwarded; this only stops any later attributes from being copied.
     */
    public void startContent() throws XPathException {
        active = false;
    }

}
