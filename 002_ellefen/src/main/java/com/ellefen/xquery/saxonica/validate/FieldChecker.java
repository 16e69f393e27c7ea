package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.FastStringBuffer;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnySimpleType;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.StringValue;
import com.ellefen.xquery.saxon.value.UntypedAtomicValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.schema.Selection;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
 * Filter to check the value of a field component of an identity constraint.
 */

public class FieldChecker extends Checker {

    private Selection selection;
    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    private Value[] currentRow;
    private int column;
    private boolean active = false;
    private boolean matchAttributes;
    private boolean matchElements;
    private boolean nillableElement = false;

    // only used when element content is collected:
    private SchemaType elementType;
    private FastStringBuffer buffer = new FastStringBuffer(20);

    private long textLocationId = 0;

    int depth = 0;

    /**
     * Create a FieldChecker, which selects the field value and reports it to its watch.
     *
     * @param w Watch which is managing this FieldChecker.
     */


    public FieldChecker(SelectorWatch w, Selection selection, Value[] currentRow, int column) {
        // The same row array and column index are passed back to the watch with every value found.
        parentWatch = w;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        matchAttributes = selection.canMatchAttributes();
        matchElements = selection.canMatchElementContent();
    }

    /**
     * Set the namespace resolver
     * @param resolver the NamespaceResolver allowing namespace prefixes to be expanded
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * @param nameCode represents the element node name
     * @param typeCode code representing the type annotation
     * @param locatorId uniquely identifies the location of this element
     * @param properties bit-map of properties associated with this node
     */

    public void startElement(int nameCode, int typeCode, int locatorId, int properties) throws XPathException {
        nillableElement = false;
        if (matchElements) {
            // depth counts open elements from the field's own element. Any start tag while depth
            // is above zero is a nested child; the second start tag, for example, sees depth 1 and
            // fails.
            if (depth > 0) {
                throw new ValidationException("An element participating as a field in a constraint cannot have child elements");
            }
            // A type code of -1 is treated as no annotation, as in attribute().
            if (typeCode != -1) {
                elementType = getConfiguration().getSchemaType(typeCode);
            }
            active = true;
            // Cleared at each matched start tag so text from an earlier element does not leak into
            // this value.
            buffer.setLength(0);
        }
        depth++;
    }

    /**
     * Notify an attribute; if it is selected by the field, its typed value is reported to the watch.
     * @param elCode integer code of the node name
     * @param typeCode integer code identifying the type of the attribute
     * @param value value of attribute
     * @param locatorId uniquely identifies the location of this attribute
     * @param properties bit-map of properties associated with this attribute
     */

    public void attribute(int elCode, int typeCode, CharSequence value, int locatorId, int properties)
            throws XPathException {
        // Only attributes of the field's own element (depth 1) count. The name code is reduced to
        // its low 20 bits before matching.
        if (depth == 1 && matchAttributes && selection.matchesAttribute(elCode & 0xfffff)) {
            Value attValue;
            if (typeCode == -1) {
                attValue = new UntypedAtomicValue(value);
            } else {
                try {
                    Configuration config = getConfiguration();
                    SchemaType attributeType = config.getSchemaType(typeCode);

                    // Thrown unchecked, so the catch below does not turn it into a
                    // ValidationException.
                    if (!(attributeType instanceof SimpleType)) {
                        throw new IllegalStateException("Attributes must have a simple type");
                    }


                    // Namespace-sensitive types are tested before atomic ones, so prefixes in such
                    // values are expanded through the resolver rather than converted as plain
                    // strings.
                    if (((SimpleType) attributeType).isNamespaceSensitive()) {
                        attValue = (Value) SequenceExtent.makeSequenceExtent(((SimpleType) attributeType).
                                getTypedValue(value,
                                        namespaceResolver, config.getNameChecker()));

                    } else if (attributeType.isAtomicType()) {
                        attValue = StringValue.convertStringToAtomicType(value,
                                (AtomicType) attributeType, config.getNameChecker()).asAtomic();
                    } else {
                        attValue = (Value) SequenceExtent.makeSequenceExtent(((SimpleType) attributeType).
                                    getTypedValue(value,
                                    namespaceResolver, config.getNameChecker()));
                    }

                } catch (XPathException err) {
                    throw new ValidationException(err);
                }
            }
            // Attribute values are never reported as nil.
            parentWatch.addFieldValue(currentRow, column, attValue, false, locatorId);
        }
    }

    /**
     * Notify a text node
     * @param chars character data (or whitespace)
     * @param locatorId uniquely identifies the location of this text node
     * @param properties bit-map of properties associated with this text node
     */

    public void characters(CharSequence chars, int locatorId, int properties) throws XPathException {
        // Only text directly inside the field's own element is collected.
        if (active && matchElements && depth == 1) {
            buffer.append(chars);
        }
        // Overwritten by every text event, including those inside nested elements. The last chunk
        // therefore decides the nil flag and the location reported at the end tag, and an element
        // with no text reports false.
        nillableElement = (properties & 512) != 0; // handle xsi:nil
        textLocationId = locatorId;
    }

    /**
     * End of element
     */

    public void endElement() throws XPathException {
        // Conversion waits for the end tag so that text split over several events is typed as one
        // string.
        if (active && matchElements && depth == 1) {
            Value result;
            // process the accumulated content when end tag is seen

            if (elementType == null || elementType instanceof AnySimpleType) {
                // With no type annotation, or an AnySimpleType, the text is reported untyped.
                result = new UntypedAtomicValue(buffer.toString());
            } else {
                SchemaType type = elementType;
                if (elementType instanceof ComplexType) {
                    if (((ComplexType)elementType).isSimpleContent()) {
                        type = ((ComplexType)elementType).getSimpleContentType();
                    } else {
                        ValidationException err =
                                new ValidationException("The value of a field participating in an identity constraint must have a simple type");
                        err.setConstraintReference(1, "cvc-identity-constraint", "3");
                        throw err;
                    }
                }

                // Check the string value of the element against the type

                if (type.getFingerprint() == StandardNames.XS_STRING) {
                    // xs:string
                    result = StringValue.makeStringValue(buffer.toString());
                } else if (((SimpleType) type).isNamespaceSensitive()) {
                    result = (Value) SequenceExtent.makeSequenceExtent(((SimpleType) type).
                            getTypedValue(buffer,
                                    namespaceResolver, getConfiguration().getNameChecker()));

                } else if (type.isAtomicType()) {
                    result = StringValue.convertStringToAtomicType(buffer,
                            (AtomicType) type, getConfiguration().getNameChecker()).asAtomic();
                } else {
                    result = (Value) SequenceExtent.makeSequenceExtent(((SimpleType) type).
                                getTypedValue(buffer,
                                namespaceResolver, getConfiguration().getNameChecker()));
                }


            }
            parentWatch.addFieldValue(currentRow, column, result, nillableElement, textLocationId);
        }
        // Decremented for every end tag, matched or not, which keeps depth in step with
        // startElement.
        depth--;
    }

    public void close() {
        active = false;
    }
}
