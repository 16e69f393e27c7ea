package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.expr.ExpressionLocation;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.extra.WatchManager;
import com.ellefen.xquery.saxonica.schema.IdentityConstraint;
import com.ellefen.xquery.saxonica.schema.IdentityField;
import com.ellefen.xquery.saxonica.schema.Key;
import com.ellefen.xquery.saxonica.schema.KeyRef;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxonica.schema.Unique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * Watch for the selector of an identity constraint (xs:unique, xs:key or xs:keyref).
 * <p/>
 * Each time the selector matches, a new row is started and a set of field watches
 * collects the values of its fields. When the row is complete, it is checked for
 * uniqueness (for xs:unique or xs:key) or referential integrity (for xs:keyref).
 */

public abstract class SelectorWatch implements Watch {

    PipelineConfiguration pipe;
    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    Selection selection;

    /**
     * Holds the rows of enclosing selector matches while a nested match is being filled. It is
     * allocated on the first nesting.
     */
    Stack activationStack = null;          // created only as needed
    /**
     * Maps a string built from the hash codes of a row's column values to the list of ValueEntry
     * rows that share that string.
     */
    HashMap table = new HashMap(100);

    int originDepth;                    // Depth of element matching selector pattern
    int numberOfColumns;                // Number of columns in the table
    /**
     * The row currently being filled by the field watches; null when no selector match is open.
     */
    Value[] currentRow;


    /**
     * Create a Selector watch
     *
     * @param constraintChecker  the ConstraintChecker used to report errors
     * @param identityConstraint the identity constraint to be checked
     */

    public SelectorWatch(ConstraintChecker constraintChecker, IdentityConstraint identityConstraint) {
        this.identityConstraint = identityConstraint;
        this.constraintChecker = constraintChecker;
        this.selection = identityConstraint.getSelector().getSelection();
        // One column per field of the constraint; every row array has this length.
        this.numberOfColumns = identityConstraint.getFields().size();
    }

    /**
     * Get the identity constraint
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Get the selection used to trigger this watcher
     *
     * @return the trigger selection
     */

    public Selection getSelection() {
        return selection;
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe The pipeline configuration containing information such as the
     *             error listener
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Set the namespace resolver
     *
     * @param namespaceResolver the NamespaceResolver to be used
     */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    /**
     * Set the origin depth
     *
     * @param originDepth the depth of the element that matched the selector
     */

    public void setOriginDepth(int originDepth) {
        this.originDepth = originDepth;
    }

    /**
     * Get the origin depth
     */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Create new row for the identity constraint. This is called when the selector
     * pattern is matched
     *
     * @param depth      identifies the node to which the pattern applies
     * @param locationId location of the event
     * @return the receiver that feeds the field watches of the new row
     * @throws ValidationException if a validation error is detected
     */

    public Receiver activate(int depth, int locationId) throws ValidationException {
        // A selector match nested inside another: park the outer row so deactivate can restore it
        // once the inner row has been checked.
        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack();
            }
            activationStack.push(currentRow);
        }
        // Each FieldWatch gets this array and its column index, so values land in the row current
        // at activation, even after a nested activation replaces currentRow.
        currentRow = new Value[numberOfColumns];
        Iterator iter = identityConstraint.iterateFields();
        int col = 0;
        WatchManager wm = new WatchManager();
        // The Sink ends this side pipeline; the watches exist only to fill the row.
        wm.setUnderlyingReceiver(new Sink());
        wm.setPipelineConfiguration(constraintChecker.getPipelineConfiguration());
        while (iter.hasNext()) {
            IdentityField field = (IdentityField) iter.next();
            Selection selection = field.getSelection();
            // Columns follow the order of iterateFields, which identifyField and displayRow rely
            // on.
            FieldWatch fieldWatch = new FieldWatch(this, selection, currentRow, col++);
            fieldWatch.setNamespaceResolver(namespaceResolver);
            wm.addWatch(fieldWatch);
        }
        return wm;
    }

    /**
     * Called when the parent element is closed: checks constraints where appropriate
     */

    public void deactivate(int locationId) throws ValidationException {
        // The row is checked before the outer row is restored. Columns may still be null here;
        // checkRow decides what an absent field means.
        checkRow(currentRow, false, locationId);
        if (activationStack == null || activationStack.isEmpty()) {
            currentRow = null;
        } else {
            currentRow = (Value[]) activationStack.pop();
        }
    }

    /**
     * Signal that the end of the current validation episode has been reached.
     */

    public void close() throws ValidationException {
    }


    /**
     * Add a value to a field in the current row
     *
     * @param row        the Row containing the field
     * @param col        the column in the row
     * @param value      the value to be added to the field
     * @param nillable   true if the field is nillable (relevant only to keys)
     * @param locationId location of the event triggering this action
     * @throws ValidationException if a reported error is rejected by the error listener
     */

    public void addFieldValue(Value[] row, int col, Value value, boolean nillable, long locationId)
            throws ValidationException {
        // A second value for the same column means the field's selection matched more than one
        // node. Unless the listener throws, the later value replaces the earlier one.
        if (row[col] != null) {
            ValidationException err = new ValidationException(
                    "Identity constraint " + Err.wrap(identityConstraint.getName()) + ": the " +
                            identifyField(col) + " selects more than one node");
            int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
            // Only XSLT and XQuery get an error code; other host languages report the error
            // without one.
            if (language == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (language == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            err.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(err, locationId);
        }
        // Nillability matters only for xs:key; values for xs:unique and xs:keyref fields are
        // accepted from nillable declarations.
        if (nillable && identityConstraint instanceof Key) {
            ValidationException err = new ValidationException(
                    "The element declaration of a field in an xs:key constraint must not be nillable");
            int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (language == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (language == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            err.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(err, locationId);
        }
        row[col] = value;
    }

    private String identifyField(int col) {
        // Examples: a single column is just "field"; col 3 gives "4th field", col 19 "20th field",
        // and col 20 or more gives "field 21", avoiding forms like "21th".
        if (numberOfColumns == 1) {
            return "field";
        }
        if (col == 0) {
            return "first field";
        }
        if (col == 1) {
            return "second field";
        }
        if (col == 2) {
            return "third field";
        }
        if (col < 20) {
            return (col + 1) + "th field";
        } else {
            return "field " + (col + 1);
        }
    }

    /**
     * Check that the identity constraint is satisfied for the currently completed row
     *
     * @param row        the completed row
     * @param forKeyRef  true if the row is being looked up for a keyref constraint
     * @param locationId location of the origin node (or current node)
     * @throws ValidationException if the constraint is not satisfied
     */

    protected void checkRow(Value[] row, boolean forKeyRef, int locationId) throws ValidationException {
        // The table key joins the column hash codes with no separator, so hash codes 12 and 345
        // give the same "12345" as 123 and 45. The key only narrows the candidates; the
        // column-by-column comparison below decides equality.
        StringBuffer big = new StringBuffer(100);
        for (int col = 0; col < numberOfColumns; col++) {
            if (row[col] == null) {
                // a required field contains no values.
                // If this is a key, report an error; otherwise, ignore this row unless it was required by
                // a keyref, in which case ignore the keyref.
                if (forKeyRef) {
                    // we've found a keyref that points to a key on which some fields are absent.
                    // ignore it
                    return;
                } else if (identityConstraint instanceof Unique) {
                    // we've found a unique element on which some fields are absent.
                    // ignore it
                    return;
                } else if (identityConstraint instanceof Key) {
                    // we've found a key with some fields absent. Report the error.
                    ValidationException err = new ValidationException(
                            "The " + identifyField(col) + " in constraint " + Err.wrap(identityConstraint.getName()) + " has no value");
                    int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
                    if (language == Configuration.XSLT) {
                        err.setErrorCode("XTTE1555");
                    } else if (language == Configuration.XQUERY) {
                        err.setErrorCode("XQDY0027");
                    }
                    err.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                    // Unless the listener throws, the loop goes on with the remaining columns.
                    reportValidationError(err, locationId);
                } else {
                    // The remaining case is a keyref row with an absent field; such a row is not
                    // checked.
                    return;
                }
            } else {
                // Hashed by schema comparable rather than by string, so equal typed values with
                // different lexical forms give the same key.
                big.append(row[col].getSchemaComparable().hashCode());
            }
        }
        List values = (List) table.get(big.toString());
        if (values != null) {
            boolean found = false;
            for (Iterator iter = values.iterator(); iter.hasNext();) {
                ValueEntry enter = (ValueEntry) iter.next();
                Value[] compare = enter.values;
                boolean match = true;
                for (int i = 0; i < row.length; i++) {
                    try {
                        // Columns that cannot be compared, or that are null, count as a mismatch
                        // rather than an error.
                        if (!row[i].getSchemaComparable().equals(compare[i].getSchemaComparable())) {
                            match = false;
                            break;
                        }
                    } catch (ClassCastException err) {
                        match = false;
                        break;
                    } catch (NullPointerException err) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // this row represents the same identity value as a previous row
                    found = true;
                    if (forKeyRef) {
                        // count the keyref references to this entry
                        int refs = enter.flags >> 16;
                        refs++;
                        enter.flags = (refs << 16) | (enter.flags & 0xffff);
                        if (refs > 1 && (enter.flags & 1) != 0) {
                            ValidationException err = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                    Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(row));
                            int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (language == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (language == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }
                            err.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(err, locationId);
                        }
                    } else {
                        // repeated row: for a keyref, mark the entry as seen; otherwise report a uniqueness violation
                        if (identityConstraint instanceof KeyRef) {
                            // Mark the referenced row as present. If more than one lookup was
                            // already counted, the error is raised here instead of in the lookup
                            // branch, so it appears whichever order rows and lookups arrive in.
                            enter.flags = enter.flags | 1;
                            if ((enter.flags >> 16) > 1) {
                                ValidationException err = new ValidationException(
                                        "More than one referenced value found for keyRef " +
                                        Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(row));
                                int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
                                if (language == Configuration.XSLT) {
                                    err.setErrorCode("XTTE1555");
                                } else if (language == Configuration.XQUERY) {
                                    err.setErrorCode("XQDY0027");
                                }
                                err.setConstraintReference(1, "cvc-identity-constraint", "3");
                                reportValidationError(err, locationId);
                            }
                            // A matching keyref row is never added as a new entry.
                            return;
                        } else {
                            // For xs:unique and xs:key a repeated row is a uniqueness violation;
                            // the row is not added again.
                            ValidationException err = new ValidationException(
                                    "Non-unique value found for constraint " + identityConstraint.getName() +
                                            ": " + displayRow(row));
                            int language = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (language == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (language == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }

                            err.setConstraintReference(1, "cvc-identity-constraint",
                                    (identityConstraint instanceof Unique ? "4.1" : "4.2.2"));
                            reportValidationError(err, locationId);
                        }
                    }
                }
            }
            if (!found) {
                // key not seen before: add it to the table
                ValueEntry enter = new ValueEntry();
                enter.systemId = pipe.getLocationProvider().getSystemId(locationId);
                enter.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
                enter.values = row;
                enter.flags = forKeyRef ? 0x10000 : 1;
                values.add(enter);
            }
        } else {
            // create a new collection for this key, holding this row
            List e = new ArrayList(10);
            ValueEntry enter = new ValueEntry();
            enter.systemId = pipe.getLocationProvider().getSystemId(locationId);
            enter.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
            enter.values = row;
            // A first lookup starts the count at one (0x10000); a constraint row starts with only
            // bit 0 set.
            enter.flags = forKeyRef ? 0x10000 : 1;
            e.add(enter);
            table.put(big.toString(), e);
        }
    }

    /**
     * Represent the values of a row in displayable form
     *
     * @param row array of values in a row of the table
     * @return a displayable representation
     */

    protected String displayRow(Value[] row) {
        // A single column is shown bare; several columns are shown as "(a, b)", with an absent
        // value shown as "()".
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        }
        StringBuffer sb = new StringBuffer(100);
        sb.append('(');
        for (int col = 0; col < numberOfColumns; col++) {
            if (col != 0) {
                sb.append(", ");
            }
            sb.append(displayValue(row[col]));
        }
        sb.append(')');
        return sb.toString();
    }

    private String displayValue(Value value) {
        if (value == null) {
            return "()";
        } else {
            return value.toString();
        }
    }


    static class ValueEntry {
        String systemId;
        int lineNumber;
        Value[] values;
        int flags;  // bit 0 set once the row has been seen other than through a keyref lookup;
        // bits 16 and up count the keyref references to it
    }


    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        // The numeric location is turned into a SourceLocator through the pipeline's location
        // provider.
        reportValidationError(err, ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
    }

    /**
     * Report a validation error to the error listener
     *
     * @param err     the exception to report
     * @param locator the location of the error
     * @throws ValidationException if the error listener throws an exception
     */

    protected void reportValidationError(ValidationException err,
                                         SourceLocator locator) throws ValidationException {
        // Marked invalid before the listener is called, so invalidity is recorded even when the
        // listener throws.
        constraintChecker.setInvalid(true);
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's listener when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.fatalError(err);
            err.setHasBeenReported();
        } catch (TransformerException err2) {
            err.setHasBeenReported();
            // Whatever the listener throws surfaces as a ValidationException: rethrown as is,
            // unwrapped from its cause, or wrapped.
            if (err2 instanceof ValidationException) {
                throw (ValidationException) err2;
            } else if (err2.getException() instanceof ValidationException) {
                throw (ValidationException) err2.getException();
            } else {
                throw new ValidationException(err2);
            }
        }
    }

}
