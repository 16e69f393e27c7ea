package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SelectorWatch for a key. Each row it checks is also passed on to every
 * RefSelectorWatch registered for a keyref that references this key.
*/

public class KeySelectorWatch extends SelectorWatch {

    private List keyrefs = new ArrayList(4);
        // list of RefSelectorWatch; there may be several keyrefs to the same key

    /**
     * Construct a KeySelectorWatch for a given identity constraint
     * @param checker the ConstraintChecker
     * @param key the IdentityConstraint
     */

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint key) {
        super(checker, key);
    }

    /**
     * Register the RefSelectorWatch of a keyref that references this key
     * @param refWatch the RefSelectorWatch to be notified of actual key values
     */

    public void addKeyRef(RefSelectorWatch refWatch) {
        // No duplicate check is made; a watch added twice is notified twice per row.
        keyrefs.add(refWatch);
    }

    /**
     * Check a row, then notify each registered keyref of the key value
     * @param row the row to be checked
     * @param distinct passed on to the superclass check
     * @param lineNumber the line number used in error messages
     */

    protected void checkRow(Value[] row, boolean distinct, int lineNumber) throws ValidationException {
        // The superclass check runs first, so if it throws, no keyref sees that row.
        super.checkRow(row, distinct, lineNumber);
        Iterator it = keyrefs.iterator();
        // Keyrefs are notified in registration order, all receiving the same row array.
        while (it.hasNext()) {
            ((RefSelectorWatch)it.next()).notifyActualKey(row, lineNumber);
        }
    }

}
