package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.trace.ExpressionPresenter;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxon.type.ValidationException;

/**
 * A Selection is an object that can decide whether elements and attributes are selected.
 */

public interface Selection {

    /**
     * Return codes of matchesElement; zero means the node is not selected.
     */
    public static final int MATCHES_AS_SELF = 1;
    /**
     * The node is not selected itself, but a child of it is.
     */
    public static final int MATCHES_AS_PARENT = 2;

    /**
     * Test whether this selection matches a given element.
     * @param ancestors an array of name codes of the node being tested and its ancestors
     * @param ancestorsTop index into the ancestors array
     * @param nodeKind the kind of the current node
     * @return zero if the selection does not select this node; {@link #MATCHES_AS_SELF}
     * if it does; or {@link #MATCHES_AS_PARENT} if it selects a child of this node.
     */

    public int matchesElement(int[] ancestors, int ancestorsTop, int nodeKind);

    /**
     * Test whether this selection matches a given attribute.
     * @param nameCode the name code to be matched.
     * @return true if the Selection selects the attribute; false otherwise
     */

    public boolean matchesAttribute(int nameCode) throws ValidationException;

    /**
     * Test whether the selection can match any attributes.
     * @return true if the Selection can match attributes; false if it certainly cannot
     */

    public boolean canMatchAttributes();

    /**
     * Test whether the selection can match the content of an element.
     * @return true if the Selection can match element content
     */

    public boolean canMatchElementContent();

    /**
     * Static type checking of the selection.
     * @param visitor ExpressionVisitor object used in type-checking
     * @param reqItemType the expected type of the context item
     * @return null if successful; or an error message
     */

    public String typeCheck(ExpressionVisitor visitor, ItemType reqItemType);

    /**
     * Return the type of the items selected by the expression
     * @param th The TypeHierarchy to use to determine the type
     * @return the item type
     */

    public ItemType getItemType(TypeHierarchy th);

    /**
     * Produce a textual representation of the expression for use in tracing and error messages
     */

    public void displayExpression(ExpressionPresenter out);
}
