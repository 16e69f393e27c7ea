package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;

/**
 * ContentValidator that performs no validation. Elements and attributes are
 * given fixed type annotations; unless the host language is XQuery, the ID and
 * IDREF properties derived from their original types are retained.
 */

public class SkipValidator extends ContentValidator {

    /**
     * Set only for XQuery, where the ID and IDREF properties are not carried over.
     */
    boolean stripIdProperty = false;
    TypeHierarchy typeHierarchy;

    /**
     * Set the pipeline configuration. This is called before any events other than
     * setReceiver are called. The configuration information should be accessed
     * by a downstream filter only at stream initialization time, that is, in the
     * first call to startDocument() or startElement(), which is also the first
     * time a downstream filter has an opportunity to call getPipelineConfiguration()
     * on its upstream neighbour
     *
     * @param pipe the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        stripIdProperty = pipe.getHostLanguage() == Configuration.XQUERY;
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    /**
     * Get the schema type associated with this ContentValidator. Always null,
     * because no validation takes place.
     */

    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * Start of an element.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        if (!stripIdProperty) {
            // The ID or IDREFS property is derived from the original type only when the type code
            // is not already 630 and bit 0x2000 is clear. Bit 0x2000 is then set, so an event that
            // already carries it keeps its properties.
            if (typeCode != 630 &&
                    (properties & 0x2000) == 0) {
                if (typeHierarchy.isIdCode(typeCode)) {
                    properties |= 0x800;
                } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                    properties |= 0x1000;
                }
                properties |= 0x2000;
            }
        }
        // Whatever its incoming type, the element is passed on with type code 630.
        super.startElement(nameCode, 630, locationId, properties);
    }

    /**
     * Get a ContentValidator for validation of the children of this element.
     */

    protected ContentValidator getChildValidator() {
        // The same validator handles the whole subtree, so every descendant is skipped as well.
        return this;
    }


    /**
     * Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // type codes with bit 0x40000000 set are passed on unchanged
        int type = 631;
        if ((typeCode & 0x40000000) != 0) {
            type = typeCode;
        }
        if (!stripIdProperty) {
            // The ID and IDREFS checks use the incoming type code, not the 631 that is passed on.
            if (typeCode != 631 &&
                    (properties & 0x2000) == 0) {
                if (typeHierarchy.isIdCode(typeCode)) {
                    properties |= 0x800;
                } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                    properties |= 0x1000;
                }
                properties |= 0x2000;
            }
        }
        nextReceiver.attribute(nameCode, type, value, locationId, properties);
    }
}
