/*
 * Represents the top-level schema element of a schema document and turns its children into
 * components of a single-namespace schema. prepareAttributes reads the document-wide defaults and
 * settles the target namespace, taking the including document's namespace when this one is a
 * chameleon include or redefine. validate then checks where the element sits and which kinds of
 * children it has. postValidate walks the children in document order and adds each declared
 * component, or the contents of included, imported and redefined schemas, to the shared schema
 * object, reporting clashes. The schema must be set before prepareAttributes runs, because that
 * method writes the target namespace into it.
 */
package com.ellefen.xquery.saxonica.sdoc;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.AttributeGroupDecl;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.ModelGroupDefinition;
import com.ellefen.xquery.saxonica.schema.Notation;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Set;
import com.ellefen.xquery.saxon.type.Type;
import com.ellefen.xquery.saxon.om.StandardNames;

/**
* Schema document: that is, the xsd:schema element at the top of the tree
*/

public class XSDSchema extends SchemaElement {

    /**
     * Component container that postValidate fills, child by child; prepareAttributes also stores
     * the target namespace in it.
     */
    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    /**
     * Per-document count, changed only through incrementErrorCount; it is separate from the
     * compiler's own count, which postValidate consults.
     */
    private int errorCount = 0;
    /**
     * The element that brought this document in; it is null for a document loaded directly. Only
     * the XSDInclude and XSDRedefine kinds change how the target namespace is resolved.
     */
    private SchemaElement referrer;

    private String attributeFormDefault = null;
    /**
     * Holds the value returned by parseFinalOrBlock; it stays 0 when the attribute is absent, and
     * the same applies to finalDefault.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    /**
     * Stays null only when prepareAttributes returns early on a namespace mismatch;
     * getTargetNamespace reports that case as the empty string.
     */
    private String targetNamespace;
    private boolean isChameleon = false;
    /**
     * Built lazily by isImportedNamespace on its first call and never rebuilt afterwards.
     */
    private Set importedNamespaces = null;
    /**
     * Keeps '##local' unless the attribute is present; validate compares against this value to
     * reject the attribute under XSD 1.0.
     */
    private String xpathDefaultNamespace = "##local";

    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    public void setSchemaCompiler(SchemaCompiler compiler) {
        this.compiler = compiler;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    /**
     * True only for a document without targetNamespace that was reached through an include or
     * redefine.
     */
    public boolean isChameleon() {
        return isChameleon;
    }

    /**
    * Prepare attributes of this node
    */

    public void prepareAttributes() throws SchemaException {
        Configuration config = getDocumentRoot().getConfiguration();
        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{
            "attributeFormDefault", "blockDefault", "elementFormDefault",
            "finalDefault", "id", "targetNamespace",
            "version", "xpathDefaultNamespace"});

        // An empty targetNamespace is reported and then treated as absent, so the document falls
        // into the chameleon branch or the no-namespace branch below.
        String tn = atts.getValue("", "targetNamespace");
        if (tn != null && tn.length()==0) {
            error("The zero-length string is not a legal namespace URI");
            tn = null;
        }
        if (tn != null) {
            // A document that is included or redefined and names a namespace must use the
            // includer's namespace. On a mismatch the method stops, leaving the namespace, the id
            // and every later default unset.
            if ((referrer instanceof XSDInclude || referrer instanceof XSDRedefine) &&
                    !referrer.getXSDSchema().getTargetNamespace().equals(tn)) {
                error("The target namespace of the included schema must be the same " +
                        "as the target namespace of the including schema");
                return;
            }
            schema.setTargetNamespace(tn);
            ((SchemaAwareConfiguration)config).addSurrogateSchema(tn);
            targetNamespace = tn;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
            // It's a chameleon schema
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            // The document adopts the includer's namespace instead of registering a surrogate
            // schema of its own.
            isChameleon = true;
        } else {
            // A document reached neither by include nor by redefine, and without a
            // targetNamespace, gets the empty string and a surrogate entry for the empty
            // namespace.
            targetNamespace = "";
            ((SchemaAwareConfiguration)config).addSurrogateSchema("");
        }

        processId();

        // Only the two literal values are accepted for either form default; any other value is
        // reported and the field stays null.
        String afd = atts.getValue("", "attributeFormDefault");
        if (afd != null) {
            if (afd.equals("qualified") || afd.equals("unqualified")) {
                setAttributeFormDefault(afd);
            } else {
                invalidAttributeValue("attributeFormDefault", afd, "Must be 'qualified' or 'unqualified'");
            }
        }
        String efd = atts.getValue("", "elementFormDefault");
        if (efd != null) {
            if (efd.equals("qualified") || efd.equals("unqualified")) {
                setElementFormDefault(efd);
            } else {
                invalidAttributeValue("elementFormDefault", efd, "Must be 'qualified' or 'unqualified'");
            }
        }
        String bd = atts.getValue("", "blockDefault");
        if (bd != null) {
            // Both derivation defaults go through parseFinalOrBlock, which receives the attribute
            // name for its messages and a different third argument for each attribute.
            setBlockDefault(parseFinalOrBlock("blockDefault", bd, 19));
        }
        bd = atts.getValue("", "finalDefault");
        if (bd != null) {
            setFinalDefault(parseFinalOrBlock("finalDefault", bd, 15));
        }
        // The version attribute is read but its value is ignored
        atts.getValue("", "version");
        String xdn = atts.getValue("", "xpathDefaultNamespace");
        if (xdn != null) {
            // The value is not checked here; using the attribute under XSD 1.0 is rejected later,
            // in validate.
            xpathDefaultNamespace = xdn;
        }
    }

    /**
     * Answers from a set holding the target namespaces of the direct import children, built on the
     * first call; import children added to the tree after that call are not seen. Each namespace
     * is stored exactly as the import's getTargetNamespace returns it.
     */
    public boolean isImportedNamespace(String uri) {
        if (importedNamespaces == null) {
            importedNamespaces = new HashSet(10);
            // axis 3: child elements
            AxisIterator children = iterateAxis((byte) 3);
            while (true) {
                NodeInfo child = (NodeInfo)children.next();
                if (child == null) {
                    break;
                }
                if (child instanceof XSDImport) {
                    String childURI = ((XSDImport)child).getTargetNamespace();
                    importedNamespaces.add(childURI);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // node kind 9: document node
        if (getParent().getNodeKind() != Type.DOCUMENT) {
            // Only an element whose parent is the document node passes. Otherwise the error is
            // reported and the child checks are skipped.
            error("" + Err.wrap(getDisplayName(), 1) + " must be the outermost element in a schema document");
            return;
        }
        // Under XSD 1.0 the attribute is rejected unless its value is '##local', which is the same
        // as the default.
        if (compiler.getLanguageVersion() == Configuration.XSD10 && !xpathDefaultNamespace.equals("##local")) {
            error("The xpathDefaultNamespace attribute cannot be used in XML Schema 1.0");
        }
        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) {
                break;
            }
            // Children are matched by name fingerprint. The eleven listed kinds pass with no
            // further check here, and any other child is reported through illegalElement.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:   // annotation
                    break;
                case StandardNames.XS_ATTRIBUTE:   // attribute
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:   // attributeGroup
                    break;
                case StandardNames.XS_COMPLEX_TYPE:   // complexType
                    break;
                case StandardNames.XS_ELEMENT:   // element
                    break;
                case StandardNames.XS_GROUP:   // group
                    break;
                case StandardNames.XS_IMPORT:   // import
                    break;
                case StandardNames.XS_INCLUDE:   // include
                    break;
                case StandardNames.XS_notation:   // notation
                    break;
                case StandardNames.XS_REDEFINE:   // redefine
                    break;
                case StandardNames.XS_SIMPLE_TYPE:   // simpleType
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
    * Add the components defined by the child elements to the schema,
    * in document order: an outer loop on the child elements,
    * and an inner switch on their type.
    */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator children = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:   // annotation
                    break;
                case StandardNames.XS_ATTRIBUTE:   // attribute
                    AttributeDecl att = ((XSDAttribute)child).getAttributeDeclaration();
                    // A child that yields no attribute declaration is skipped.
                    if (att == null) break;
                    if (schema.getAttributeDecl(att.getFingerprint()) != null) {
                        duplicate("attribute declaration",
                                att.getDisplayName());
                    }
                    schema.addAttributeDecl(att);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:   // attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag == null) break;
                    // On a fingerprint clash the clash is reported and the group already in the
                    // schema is kept.
                    int agc = ag.getFingerprint();
                    if (schema.getAttributeGroup(agc) != null) {
                        duplicate("attribute group", ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE:   // complexType
                    UserComplexType type = ((XSDComplexType)child).getComplexType();
                    int nc = type.getFingerprint();
                    // a name clash is only reported for fingerprints above 1023
                    if (schema.getSchemaType(nc) != null && nc > 1023) {
                        duplicate("complex type", type.getName());
                    } else {
                        schema.addType(type);
                    }
                    break;

                case StandardNames.XS_ELEMENT:   // element
                    ElementDecl et = ((XSDElement)child).getElementDeclaration();
                    String name = et.getName();
                    if (schema.getElementDecl(et.getFingerprint()) != null) {
                        duplicate("element declaration", name);
                    }
                    schema.addElementDecl(et);
                    break;
                case StandardNames.XS_GROUP:   // group
                    ModelGroupDefinition mg = ((XSDGroup)child).getGroupDeclaration();
                    String gname = mg.getName();
                    if (gname == null) {
                        // nothing to add for an unnamed group
                    } else if (schema.getGroup(mg.getFingerprint()) != null) {
                        duplicate("group", gname);
                    } else {
                        schema.addGroup(mg);
                    }
                    break;
                case StandardNames.XS_INCLUDE:   // include
                    PreparedSchema pss = ((XSDInclude)child).getIncludedSchema();
                    if (pss == null) break;
                    // The compiler's total error count is checked before copying, so an error
                    // recorded anywhere earlier keeps the included components from being copied
                    // and is reported on this include.
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("Errors were found in the included schema document");
                    } else {
                        // copyTo merges the included components into this schema; any nonzero
                        // count afterwards is reported on the include element.
                        pss.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude)child).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;

                case StandardNames.XS_IMPORT:   // import
                    PreparedSchema sss = ((XSDImport)child).getImportedSchema();
                    if (sss == null) break;
                    // Imported components are copied without the earlier-error check that includes
                    // get; any nonzero count after the copy is reported on the import.
                    sss.copyTo(schema, compiler);
                    if (compiler.getErrorCount() > 0) {
                        ((XSDImport)child).error("The imported schema document resulted in conflicting components");
                    }
                    break;
                    
                case StandardNames.XS_REDEFINE:   // redefine
                    PreparedSchema srs = ((XSDRedefine)child).getRedefinedSchema();
                    if (srs == null) break;
                    srs.copyTo(schema, compiler);
                    if (compiler.getErrorCount() > 0) {
                        ((XSDRedefine)child).error("The redefined schema document resulted in conflicting components");
                    }
                    break;

                case StandardNames.XS_notation:   // notation
                    Notation notation = ((XSDNotation)child).getNotation();
                    // The first notation with a given fingerprint is kept, and the display name
                    // for the message is looked up in the name pool.
                    if (schema.getNotation(notation.getFingerprint()) != null) {
                        duplicate("notation", getNamePool().getDisplayName(notation.getFingerprint()));
                    } else {
                        schema.addNotation(notation);
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:   // simpleType
                    SimpleTypeDefinition st;
                    // A failure to build the simple type is reported and ends postValidate, so
                    // children after this one are never added.
                    try {
                        st = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException err) {
                        error(err.getMessage());
                        return;
                    }
                    int stc = st.getFingerprint();
                    // As with complex types, a clash is reported only for fingerprints above 1023;
                    // otherwise addSimpleType is called even when the schema already has a type
                    // with that fingerprint.
                    if (schema.getSchemaType(stc) != null && stc > 1023) {
                        duplicate("simple type", getNamePool().getDisplayName(stc));
                    } else {
                        schema.addSimpleType(st);
                    }
                    break;
            }
        }
    }

    public String getTargetNamespace() {
        // Maps the null left by the early return in prepareAttributes to the empty string, so the
        // include check in prepareAttributes never receives null from here.
        if (targetNamespace == null) {
            return "";
        } else {
            return targetNamespace;
        }
    }

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public int getBlockDefault() {
        return blockDefault;
    }

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    public int getFinalDefault() {
        return finalDefault;
    }

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    public void setBlockDefault(int blockDefault) {
        this.blockDefault = blockDefault;
    }

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    public void setFinalDefault(int finalDefault) {
        this.finalDefault = finalDefault;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
    * Get the number of validation errors for this XSD schema
    * @return the number of validation errors.
    */

    public int getErrorCount() {
        return errorCount;
    }

    /**
    * Increment the per-schema error count.
    */

    public void incrementErrorCount() {
        errorCount++;
    }

}
