package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxonica.extra.WatchManager;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;
import com.ellefen.xquery.saxonica.schema.Key;
import com.ellefen.xquery.saxonica.schema.KeyRef;
import com.ellefen.xquery.saxonica.schema.Unique;

import java.util.Iterator;
import java.util.List;

/**
 * Filter to check the identity constraints in an instance document.
 */

public class ConstraintChecker extends WatchManager {

    private boolean invalid = false;

    /**
     * Register the watches for the identity constraints of an element declaration
     * @param elementDecl the declaration of the element being started
     * @throws com.ellefen.xquery.saxon.trans.XPathException
     */

    public void setElementDeclaration(ElementDecl elementDecl) throws XPathException {

        // Create the KeyRef watches for this element.
        // Need to do this first so that they are registered before their KeySelectorWatches
        Iterator ele = elementDecl.getIdentityConstraints();
        // Without this first pass, a keyref declared on the same element as its key would not yet
        // be in the list when the key's watch scans it.
        while (ele.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)ele.next();
            if (ic instanceof KeyRef) {
                addWatch(new RefSelectorWatch(this, (KeyRef)ic));
            }
        }

        // Create the other watches for this element.
        Iterator ele1 = elementDecl.getIdentityConstraints();
        while (ele1.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)ele1.next();
            // We only care about Key and Unique because KeyRef is handled by its own watch
            // which has been created in the loop above
            if (ic instanceof Unique || ic instanceof Key) {
                KeySelectorWatch kw = new KeySelectorWatch(this, ic);
                // kw is registered before the scan, and the scan walks every watch in watchList,
                // not only the RefSelectorWatches made in the first loop, so any keyref watch
                // still held there can be linked.
                addWatch(kw);
                // Look through for any KeyRef's which refer to this constraint.
                // For any that we find, we'll add their RefSelectorWatch to our KeySelectorWatch.
                for (Iterator<Watch> e = ((List<Watch>) watchList).iterator(); e.hasNext();) {
                    Watch w = e.next();
                    if (w instanceof RefSelectorWatch) {
                        KeyRef kr = (KeyRef)((RefSelectorWatch)w).getIdentityConstraint();
                        // A keyref is tied to this key or unique constraint only by fingerprint
                        // equality. One key watch can collect several keyref watches.
                        if (kr.getReferFingerprint() == ic.getFingerprint()) {
                            // we have a KeyRef which refers to our key
                            // so keep a reference to the refWatch.
                            kw.addKeyRef((RefSelectorWatch)w);
                        }                        
                    }
                }
            }
        }
    }


    public void setInvalid(boolean val) {
        invalid = val;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
