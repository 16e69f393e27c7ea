package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.Selection;

/**
 * A Watch set on a field (in the schema, this is an xpath within the scope of a key or keyref,
 * which must deliver one or zero nodes). When activated, this sets up a FieldChecker,
 * which does most of the work.
 */

public class FieldWatch implements Watch {

    private Selection selection;
    private int originDepth;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;
    private SelectorWatch parentWatch;
    private Value[] currentRow;
    private int column;

    /**
     * The row array is shared with the parent selector watch, so each checker made here writes its
     * value into slot `column` of the row the parent is assembling.
     */
    public FieldWatch(SelectorWatch parent, Selection selector, Value[] currentRow, int column) {
        parentWatch = parent;
        selection = selector;
        this.currentRow = currentRow;
        this.column = column;
    }


    public Selection getSelection() {
        return selection;
    }

    /**
    * Set the pipeline configuration, containing information on namespaces etc needed by the matcher
     * @param pipe the PipelineConfiguration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
    * Set the namespace resolver to be used if the watched object is an element
     * @param resolver the namespace mapping
    */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Only stored here; this class never reads the origin depth itself.
     */
    public void setOriginDepth(int originDepth) {
        this.originDepth = originDepth;
    }

    /**
    * Prepare for an occurrence of this pattern: create a FieldChecker
     * @return a Receiver to receive notification of the matched element and its attributes
     */

    public Receiver activate(int depth, int flags) throws ValidationException {
        // A new checker is made for every activation so repeated matches never share state. It
        // takes whatever pipeline and resolver were set beforehand, which may still be null.
        FieldChecker checker = new FieldChecker(parentWatch, selection, currentRow, column);
        checker.setPipelineConfiguration(this.pipe);
        checker.setNamespaceResolver(this.namespaceResolver);
        return checker;
    }

    /**
     * Deactivate, using the same depth code that was used to activate
     */

    public void deactivate(int depth) throws ValidationException {
    }

    public void close(){
    }
}
