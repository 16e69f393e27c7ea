package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.sort.IntHashSet;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.AnyType;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.UnresolvedReferenceException;

/**
 * An element wildcard represents an xs:any element in a complex type content model
 */

public class ElementWildcard extends Particle {

    private Wildcard wildcard;

    /**
     * Construct an empty xs:any wildcard.
     */

    public ElementWildcard() {
        wildcard = new Wildcard();
    }

    /**
     * Construct an xs:any wildcard having a specific namespace constraint and process-contents.
     */

    public ElementWildcard(Wildcard w) {
        wildcard = w;
    }

    /**
     * Set the wildcard defined by this particle.
     */

    public void setWildcard(Wildcard w) {
        wildcard = w;
    }

    /**
     * Get the wildcard defined by this particle.
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Return true if minOccurs is zero.
     * @return true if the particle can be absent
     */

    public boolean isEmptiable() {
        return (getMinOccurs() == 0);
    }

    /**
     * Never pointless.
     * @param parent the containing model group.
     * @return false
     */

    public boolean isPointless(ModelGroup parent) {
        return false;
    }

    public Term getTerm() {
        return wildcard;
    }

    /**
     * A wildcard holds no references to resolve, so fixup always succeeds.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // mark as fixed up
        setFixupStatus(3);
        return true;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Null means the namespace does not match. Otherwise "skip" gives anyType, "strict" gives the
     * global declaration's type or null if there is none, and any other mode gives that type or
     * anyType.
     */
    public SchemaType getElementParticleType(int nameCode) {
        // Only the namespace URI of the name is tested against the wildcard; the local name is not
        // consulted.
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        if (wildcard.matches(uri)) {
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")){
                ElementDecl decl =
                        getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (decl == null) {
                    return null;
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException err) {
                        throw new IllegalStateException(err.getMessage());
                    }
                }
            } else {
                ElementDecl decl =
                        getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (decl == null) {
                    return AnyType.getInstance();
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException err) {
                        throw new IllegalStateException(err.getMessage());
                    }
                }
           }
        } else {
            return null;
        }
    }

    public int getElementParticleCardinality(int nameCode) {
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        if (wildcard.matches(uri)) {
            // Any name in a matching namespace takes the particle's own minOccurs and maxOccurs.
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            // cardinality allowing zero occurrences only
            return 8192;
        }
    }

    /**
     * Get a list of all the element names defined by this particle
     * @param set the set to which the result is to be added
     * @param includeWildcards true if this function should add a special entry to indicate
     * that at least one wildcard was present in the content model
     * @throws SchemaException
     *
     */
    public void gatherAllPermittedElements(IntHashSet set, boolean includeWildcards) throws SchemaException {
        if (!includeWildcards) {
            // special entry marking the presence of a wildcard
            set.add(-1);
        }
    }

    /**
     * Only the wildcard itself is validated; minOccurs and maxOccurs are not checked here.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    public void serializeParticle(SchemaModelSerializer out) throws XPathException {
        String id = out.getId(wildcard, false);
        out.startElement("elementWildcard");
        out.emitAttribute("minOccurs", "" + getMinOccurs());
        out.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        out.emitAttribute("ref", id);
        out.endElement();
    }

}
