/*
 * Checks a keyref constraint. Each key row passed to notifyActualKey goes to checkRow with true,
 * which records it in the table inherited from SelectorWatch. close() must run after every row has
 * been reported. It then walks all row lists in that table and reports each flagged row whose
 * match count is zero or more than one. Each report carries the system id and line number stored
 * in the entry.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.KeyRef;

import java.util.Iterator;
import java.util.List;

public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker checker, KeyRef keyref) {
        super(checker, keyref);
    }

    public void notifyActualKey(Value[] values, int lineNumber)
        throws ValidationException
    {
        // The true argument marks the row as a reference row, which close() later finds by the
        // 0x0001 flag bit.
        checkRow(values, true, lineNumber);
    }

    public void close() throws ValidationException
    {
        // Counts reports across all row lists; it is checked after each report to stop early.
        int errors = 0;
        int flag;
        ExpressionLocation locator;
        Iterator iterator = table.values().iterator();
        while(iterator.hasNext()) {
            List rows = (List)iterator.next();
            for (int i=0; i<rows.size(); i++) {
                ValueEntry entry = (ValueEntry)rows.get(i);
                flag = entry.flags;
                // Only rows with the 0x0001 bit set are checked; rows without it are skipped.
                if ((flag & 0x0001) != 0) {
                    // the upper 16 bits hold the number of matching key values
                    int matches = (flag>>16);
                    if (matches == 0) {
                        ValidationException err = new ValidationException(
                                "No referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) +
                                ": " +
                                displayRow(entry.values)
                        );
                        // Only the zero-match case gets a constraint reference; the more-than-one
                        // case below has none.
                        err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        locator = new ExpressionLocation();
                        locator.setSystemId(entry.systemId);
                        locator.setLineNumber(entry.lineNumber);
                        reportValidationError(err, locator);
                        // The comparison uses the value before the increment. The first report
                        // tests 0 > 100, and the 102nd tests 101 > 100 and breaks. The break
                        // leaves only the loop over the current list.
                        if (errors++ >100) {
                            break;
                        }
                    } else if (matches > 1) {
                        // A match count of two or more means the reference matched several key
                        // values.
                        ValidationException err = new ValidationException(
                                "More than one referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) +
                                ": " +
                                displayRow(entry.values)
                        );
                        locator = new ExpressionLocation();
                        locator.setSystemId(entry.systemId);
                        locator.setLineNumber(entry.lineNumber);
                        reportValidationError(err, locator);
                        if (errors++ >100) {
                            break;
                        }

                    }
                }
            }
        }

    }

}
