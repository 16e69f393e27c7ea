/*
 * Drops whitespace-only text inside elements whose type has element-only complex content, and
 * passes every other event downstream. Each startElement pushes a strip flag onto a boolean stack
 * and endElement pops it, so characters always tests the flag of the innermost open element.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.value.Whitespace;

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * Slot 0 is never written, so text outside any element is never stripped.
     */
    private boolean[] stripStack = new boolean[100];
    private int top = 0;

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        boolean strip = false;
        // whitespace is ignorable only in element-only complex content
        if (typeCode != -1 && typeCode != 630) {
            SchemaType type = getConfiguration().getSchemaType(typeCode & 0xfffff);
            if (type.isComplexType() && !((ComplexType)type).isSimpleContent() &&
                        !((ComplexType)type).isMixedContent()) {
                strip = true;
            }
        }
        top++;
        // Doubles the stack when the depth reaches its length; for example, at depth 100 the array
        // grows to 200.
        if (top >= stripStack.length) {
            boolean[] stack2 = new boolean[top*2];
            System.arraycopy(stripStack, 0, stack2, 0, top);
            stripStack = stack2;
        }
        stripStack[top] = strip;
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        top--;
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Empty chunks are always dropped, and text that is not all whitespace is always passed
        // on.
        if (chars.length() > 0 && (!stripStack[top] || !Whitespace.isWhite(chars))) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

}
