package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.expr.ExpressionVisitor;
import com.ellefen.xquery.saxon.pattern.ContentTypeTest;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ItemType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.TypeHierarchy;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

/**
 * This abstract class represents a key, a keyref, or a unique element.
 * In XML Schema, the three components have many similarities and are
 * abstracted out as IdentityConstraints.
 * @see KeyRef
 * @see Key
 * @see Unique
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {


    /**
     * Create the identity constraint
     */

    protected IdentityConstraint() {
        // Starts with no fields; validate rejects the constraint until at least one field has been
        // added.
        this.fields = new ArrayList(3);
    }

    /**
     * Add a field to the constraint
     */

    public void addField(IdentityField field) {
        // A null field is silently dropped, so the list never holds null entries and typeCheck and
        // serialize can cast each element without checking it.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get an iterator over the fields
     */

    public Iterator iterateFields() {
        return fields.iterator();
    }

    /**
     * Get the list of fields
     */

    public List getFields() {
        // This is the live backing list, so changes made through it change this constraint's
        // fields.
        return fields;
    }

    /**
     * Get the identity constraint's name.
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of this identity constraint.
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the selector, that is, the XPath expression identifying the nodes for which
     * this identity constraint applies
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the selector, that is, the XPath expression identifying the nodes for which
     * this identity constraint applies.
     */

    public void setSelector(IdentitySelector pattern) throws SchemaException {
        this.selector = pattern;
    }

    /**
     * Set the name of the key
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the fingerprint of the name of the key or keyref
     */

    public int getFingerprint() {
        // Keeps only the low 20 bits of the name code. For example, a name code of 0x300005 gives
        // fingerprint 5.
        return nameCode & 0xfffff;
    }

    /**
     * Mark this schema component as fixed up.
     */

    public boolean fixup(SchemaCompiler schemaCompiler) throws SchemaException {
        // There are no references to resolve, so this always succeeds.
        setFixupStatus(3);
        return true;
    }

    /**
     * Perform any fix-up required to the contents of the identity constraint
     * @param compiler the schema compiler invoking this method (if any)
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Validate this schema component and each of its descendants
     * @param schemaCompiler the schema compiler invoking this method (if any)
     * @return true if this element is valid, false if invalid
     */

    public boolean validate(SchemaCompiler schemaCompiler) throws SchemaException {
        String msg = null;
        // The checks run in order and only the first failure is reported. A bad name therefore
        // hides a missing selector or an empty field list. Failure is reported to the compiler and
        // returned as false rather than thrown.
        if (!schemaCompiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
            msg = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector==null) {
            msg = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size()<1) {
            msg = "There must be at least one field in an identity constraint.";
        }
        if (msg!=null) {
            schemaCompiler.error(msg, this);
            return false;
        }
        return true;
    }

    /**
     * Type-check the constraint
     */

    public void typeCheck(final SchemaCompiler schemaCompiler, SchemaType elementType) {

        SchemaAwareConfiguration config = schemaCompiler.getConfiguration();

        // Warnings raised while type-checking the XPath expressions are sent to the schema
        // compiler and attributed to this constraint; the locator passed in is ignored.
        IndependentContext env = new IndependentContext(config) {
            public void issueWarning(String s, SourceLocator locator) {
                schemaCompiler.warning(s, IdentityConstraint.this);
            }
        };

        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        visitor.setExecutable(env.getExecutable());
        ItemType nodeTest = new ContentTypeTest(1, elementType, config);
        TypeHierarchy th = config.getTypeHierarchy();

        // The selector must be checked first, because its inferred item type becomes the context
        // type for every field. The selector and each field's compiled selection must already be
        // set, or this fails with a NullPointerException.
        selector.getSelection().typeCheck(visitor, nodeTest);
        ItemType selectedType = selector.getSelection().getItemType(th);
        for (int i=0; i<fields.size(); i++) {
            ((IdentityField)fields.get(i)).getSelection().typeCheck(visitor, selectedType);
        }
    }


    /**
     * Serialize the component
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        // The component is registered with the serializer before any of its content is written.
        out.setIsSerialized(this);
        String elementType = null;
        if (this instanceof Key) {
            elementType = "key";
        } else if (this instanceof Unique) {
            elementType = "unique";
        } else if (this instanceof KeyRef) {
            elementType = "keyref";
        }
        out.startElement(elementType);
        out.emitAttribute("id", out.getId(this, false));
        out.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted when the name has no namespace.
        if (getTargetNamespace()!=null) {
            out.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            // A keyref refers to its key through the serializer's id for that key. getTarget
            // throws if the reference is unresolved, so this must only run after resolution.
            out.emitAttribute("key", out.getId((IdentityConstraint)((KeyRef)this).getTarget(), false));
        }
        out.startElement("selector");
		// The namespace context is emitted with each xpath attribute, so that prefixes used in the
		// expression can be resolved when the output is read back.
		out.emitNamespaceContext(selector.getNamespaceContext());
        out.emitAttribute("xpath", selector.getXPath());
        out.endElement();
        for (int i=0; i<fields.size(); i++) {
            IdentityField field = (IdentityField)fields.get(i);
            out.startElement("field");
			out.emitNamespaceContext(field.getNamespaceContext());
            out.emitAttribute("xpath", field.getXPath());
            out.endElement();
        }
        out.endElement();
    }


    /** An XPath expression that selects a set of nodes each of which must have a particular set
     * of child elements (all optional) with particular values
     */
    private IdentitySelector selector = null;

    /** The set of field definitions. Each of these is an XPath expression relative to a node
     * matched by the selector, selecting specific child elements.
     */
    private List fields = null;

    /** Name code for the identity constraint
     */
    private int nameCode;




}
