package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;

/**
 * An xsd:annotation element in the schema
 */
public class XSDAnnotation extends SchemaElement {

    /**
     * Method to check the attributes
     */

    public void prepareAttributes() throws SchemaException {
        allowAttributes(getAttributeList(), new String[] {"id"});
        processId();

    }

    /**
     * Any child other than appinfo or documentation is reported; the order and count of those two
     * are not checked.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // (byte) 3 selects the child axis
        AxisIterator kids = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            // only xs:appinfo (586) and xs:documentation (594) children are allowed
            if (fp != 586 && fp != 594) {
                illegalElement(child);
            }
        }
    }
}
