package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.NamespaceReducer;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.SequenceIterator;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AtomicType;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.DateTimeValue;
import com.ellefen.xquery.saxon.value.QualifiedNameValue;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class to serialize the contents of the schema component model.
 * It manages the traversal of the schema components, and supplies the
 * methods used by the components to serialize themselves.
 */

public class SchemaModelSerializer {

    private SchemaAwareConfiguration config;
    private Receiver receiver;
    /**
     * Components given an id by getId but not yet written; serialize() drains this after the
     * top-level components.
     */
    private Set pendingComponents = new HashSet(50);
    /**
     * Ids stay stable for the life of this serializer, so every reference to a component uses the
     * same id.
     */
    private Map componentToIdMap = new HashMap(200);
    private Set serializedComponents = new HashSet(200);
    private int nextComponent = 0;
    /**
     * Caches name pool codes so each element or attribute name is allocated only once.
     */
    private HashMap elementNameCodes = new HashMap();
    private HashMap attributeNameCodes = new HashMap();
    /**
     * True from startElement until the start tag is closed by a child element or endElement;
     * attributes and namespaces are valid only while it is true.
     */
    private boolean inStartTag = false;

    /**
     * Construct a SchemaModelSerializer
     * @param config the Saxon configuration
     * @param out the output destination
     */

    public SchemaModelSerializer(Configuration config, Receiver out) {
        // The cast on the next line depends on this check.
        if (!config.isSchemaAware(52)) {
            throw new IllegalArgumentException("Configuration must be schema-aware");
        }
        this.config = (SchemaAwareConfiguration)config;
        // All events go through the NamespaceReducer before reaching out.
        NamespaceReducer nsr = new NamespaceReducer();
        nsr.setUnderlyingReceiver(out);
        nsr.setPipelineConfiguration(out.getPipelineConfiguration());
        this.receiver = nsr;
    }

    /**
     * Serialize the schema components of the configuration
     * @throws XPathException
     */

    public void serialize() throws XPathException {
        // Top-level components are written grouped by kind; components they reference by id follow
        // in the pending loop.
        receiver.open();
        receiver.startDocument(0);
        startElement("schema");
        // The current time is recorded, so two runs never give identical output.
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        PreparedSchema ps = config.getSuperSchema();
        Iterator iterator = ps.iterateTypes();
        while (iterator.hasNext()) {
            SchemaType type = (SchemaType)iterator.next();
            // Types that do not implement SerializableSchemaComponent are skipped.
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent)type);
            }
        }
        iterator = ps.iterateElementDeclarations();
        while (iterator.hasNext()) {
            serializeComponent((ElementDecl)iterator.next());
        }
        iterator = ps.iterateAttributeDeclarations();
        while (iterator.hasNext()) {
            serializeComponent((AttributeDecl)iterator.next());
        }
        iterator = ps.iterateModelGroups();
        while (iterator.hasNext()) {
            serializeComponent((ModelGroupDefinition)iterator.next());
        }
        iterator = ps.iterateAttributeGroups();
        while (iterator.hasNext()) {
            serializeComponent((AttributeGroupDecl)iterator.next());
        }
        iterator = ps.iterateNotations();
        while (iterator.hasNext()) {
            serializeComponent((Notation)iterator.next());
        }
        // Serializing a component may add new pending components through getId, so the loop runs
        // until none remain. Each component gets an id only once, so it enters the set at most
        // once, and the loop ends.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent c = (SerializableSchemaComponent)pendingComponents.iterator().next();
            serializeComponent(c);
            // Removed after serializing; a component that was already written is skipped by
            // serializeComponent and simply removed.
            pendingComponents.remove(c);
        }
        endElement();
        receiver.endDocument();
        receiver.close();
    }

    /**
     * Start the serialization of an element
     * @param name of the element
     * @throws XPathException
     */

    public void startElement(String name) throws XPathException {
        // Starting a child closes the parent's start tag first, so no more attributes can be added
        // to the parent.
        if (inStartTag) {
            receiver.startContent();
        }
        inStartTag = true;
        Integer code = (Integer) elementNameCodes.get(name);
        if (code == null) {
            code = new Integer(config.getNamePool().allocate(
                    "scm", "http://ns.saxonica.com/schema-component-model", name));
            elementNameCodes.put(name, code);
        }
        // 630 is the type annotation code for untyped elements
        receiver.startElement(code, 630, 0, 0);
    }

    /**
     * End the serialization of an element
     * @throws XPathException
     */

    public void endElement() throws XPathException {
        // An element with no children still gets startContent before its end.
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }

    /**
     * Declare all the namespaces of a namespace context on the current element
     *
     * @param resolver the NamespaceResolver holding the namespace bindings to be declared
     * @throws XPathException
     */

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        for (Iterator iter=resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, false);
            declareNamespace(prefix, uri);
        }
    }

    /**
     * Declare a namespace prefix and URI in the current scope
     * @param prefix the namespace prefix (zero-length for the default namespace)
     * @param uri the namespace URI
     * @throws XPathException
     */

    public void declareNamespace(String prefix, String uri) throws XPathException {
        receiver.namespace(config.getNamePool().allocateNamespaceCode(prefix, uri), 0);
    }

    /**
     * Emit a named attribute containing a string value
     * @param name the name of the attribute
     * @param value the value of the attribute
     * @throws XPathException
     */

    public void emitAttribute(String name, String value) throws XPathException {
        // Attributes must come straight after startElement, before any child element.
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        Integer code = (Integer)attributeNameCodes.get(name);
        if (code == null) {
            if (name.equals("xml:base")) {
                // 385 is the fixed name code of xml:base
                code = new Integer(385);
            } else {
                // Every other attribute name is in no namespace.
                code = new Integer(config.getNamePool().allocate("", "", name));
            }
            attributeNameCodes.put(name, code);
        }
        // 631 is the type annotation code for untyped atomic attributes
        receiver.attribute(code, 631, value, 0, 0);
    }

    /**
     * Note that a schema component has been serialized
     * @param sc the schema component
     */

    public void setIsSerialized(SchemaComponent sc) {
        // A component marked here is skipped by serializeComponent later.
        serializedComponents.add(sc);
    }



    /**
     * Get a string identifying a schema component that can be used to form the value of an IDREF-typed
     * attribute in the serialized schema model
     * @param component the component in question, which must be a {@link SerializableSchemaComponent}
     * @param retainComponent false if a newly identified component is to be queued for serialization;
     * true if it is not to be queued
     * @return the generated identifier of the schema component for use in IDREF-typed attributes
     */

    public String getId(SchemaComponent component, boolean retainComponent) {
        // Simple type definitions must be resolved to real types before serializing; attribute
        // uses are never given ids.
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        } else if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        } else if (component instanceof SerializableSchemaComponent) {
            String id = (String)componentToIdMap.get(component);
            if (id != null) {
                return id;
            }
            // Example: the first three components identified get C0, C1 and C2.
            id = "C" + (nextComponent++);
            componentToIdMap.put(component, id);
            // With retainComponent true the id is assigned but nothing is queued, so the caller
            // must write the component itself.
            if (!retainComponent) {
                pendingComponents.add(component);
            }
            return id;
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * Serialize a component, unless it has already been serialized
     * @param component the component to be serialized
     * @throws XPathException in the event of a serialization failure
     */

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        // A repeated call for the same component does nothing.
        if (!serializedComponents.contains(component)) {
            component.serialize(this);
            serializedComponents.add(component);
        }
    }

    /**
     * Emit each atomic value of a sequence as an item element, giving its primitive type and its value
     * @param value the value to be emitted
     * @throws XPathException
     */

    public void emitTypedValue(Value value) throws XPathException {
        SequenceIterator iter = value.iterate();
        while (true) {
            // Every item must be atomic; any other item makes the cast fail.
            AtomicValue item = (AtomicValue)iter.next();
            if (item == null) {
                return;
            }
            startElement("item");
            AtomicType type = (AtomicType)item.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", item.getStringValue());
            // The namespace of a QName is emitted separately, since the string value does not give
            // it.
            if (item instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue)(item)).getNamespaceURI());
            }
            endElement();
        }
    }

    /**
     * Get a reference to a type
     * @param type the SchemaType being referenced
     * @return the generated ID of the type for a user-defined simple or complex type;
     * otherwise "#" followed by the name of the type
     */

    public String getTypeLink(SchemaType type) {
        // User-defined types are referred to by generated id and queued for output; all others are
        // referred to by "#" and their name.
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }

}
