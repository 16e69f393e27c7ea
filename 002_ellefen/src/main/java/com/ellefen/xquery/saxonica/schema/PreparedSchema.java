package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxon.sort.IntHashMap;
import com.ellefen.xquery.saxon.sort.IntIterator;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.type.BuiltInType;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.sdoc.SimpleTypeDefinition;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * A structure holding the global components of a schema, during the schema preparation and compilation process,
 * and afterwards once it has been added to the configuration.
 */

public class PreparedSchema extends SchemaStructure {

    /**
     * Gets the target namespace of every component that is newly added to a named catalogue.
     * Anonymous types never contribute a namespace.
     */
    private Set targetNamespaces = new HashSet();
    private IntHashMap attributes = null;    // Map from fingerprint to AttributeDecl objects
    private IntHashMap attributeGroups = null;    // Map from fingerprint to AttributeGroupDecl objects
    private IntHashMap groups = null;    // Map from fingerprint to ModelGroupDefinition objects
    private IntHashMap types = null;     // Map from fingerprint to SchemaType objects
    /**
     * Keyed by fingerprint like the named types, but kept apart so that getSchemaType never
     * returns them. Only getType falls back to this map.
     */
    private IntHashMap anonymousTypes = null;    // Map from fingerprint to SchemaType objects
    private IntHashMap elements = null;  // Map from fingerprint to ElementDecl objects
    private IntHashMap identityConstraints;
    private IntHashMap notations;   // Map from fingerprint to Notation objects
    private NamePool namePool;
    private SchemaAwareConfiguration config;

    /**
     * We keep a flat list (actually an ArrayList) of all declarations and definitions appearing within a Schema
     * document. This is needed to perform the fixup-work.
     */

    private transient List components;  // List<UserSchemaComponent>

    /**
     * Created on first use. Maps a base type fingerprint to a Set of UserComplexType objects that
     * extend that built-in type.
     */
    private IntHashMap extensionsOfBuiltInTypes;

    // Constants indicating the state of a namespace
    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;
    public static final int NAMESPACE_SEALED = 4;


    /**
     * Leaves namePool, config and every catalogue map unset.
     */
    protected PreparedSchema() {
    }

    /**
     * Notations, identity constraints and the extension map are created on first use, so their
     * fields can be null. The other catalogues always exist after this constructor.
     */
    public PreparedSchema(SchemaAwareConfiguration config) {
        namePool = config.getNamePool();
        this.config = config;
        attributes = new IntHashMap(10);
        attributeGroups = new IntHashMap(20);
        groups = new IntHashMap(20);
        types = new IntHashMap(100);
        elements = new IntHashMap(100);
        anonymousTypes = new IntHashMap(100);
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Components are fixed up and validated in the order they were added here.
     */
    public void addComponent(UserSchemaComponent con) {
        if (components==null) {
            components = new ArrayList(20);
        }
        components.add(con);
    }

    /**
     * Fix up all references to schema components to which this schema refers.
     * @throws SchemaException if any errors were found
     */

    private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {
        // Counts failures across all components, so that every component gets a chance to report
        // its problems before the single summary exception is thrown.
        int errors = 0;
        if (components != null) {
            for (int i=0; i<components.size(); i++) {
                UserSchemaComponent con = (UserSchemaComponent)components.get(i);
                try {
                    if (!con.fixup(compiler)) {
                        errors++;
                    }
                } catch (SchemaException err) {
                    errors++;
                    try {
                        compiler.getErrorListener().fatalError(err);
                    } catch (TransformerException err0) {
                        // If the listener itself rejects the error, the original exception is
                        // rethrown. The remaining components are then never fixed up.
                        throw err;  // error already reported to the listener
                    }
                }
            }
            if (errors > 0) throw new SchemaException("Errors were found in the schema");
        }
    }

    /**
     * Get an attribute declaration from the attribute catalogue
     *
     * @param fingerprint The fingerprint of the attribute name
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return (AttributeDecl)attributes.get(fingerprint);
    }

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

    public void addAttributeDecl(AttributeDecl decl) {
        // put yields the entry previously held for this fingerprint. Adding the same object again
        // leaves components and targetNamespaces unchanged. A different object with the same
        // fingerprint replaces the old entry and is queued for fixup again.
        if (attributes.put(decl.getFingerprint(), decl) != decl) {
            addComponent(decl);
            targetNamespaces.add(decl.getTargetNamespace());
        }
    }

    /**
     * Get an attribute group
     * @param fingerprint The fingerprint of the attribute group name
     */

    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return (AttributeGroupDecl)attributeGroups.get(fingerprint);
    }

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    public void addAttributeGroup(AttributeGroupDecl decl) {
        if (attributeGroups.put(decl.getFingerprint(), decl) != decl) {
            addComponent(decl);
            targetNamespaces.add(decl.getTargetNamespace());
        }
    }

     /**
     * Get a Model Group from the group catalogue
     * @param fingerprint Name code identifying the group definition within this name pool
     * @return the ModelGroup if one has been defined, otherwise null
     */

    public ModelGroupDefinition getGroup(int fingerprint) {
        return (ModelGroupDefinition)groups.get(fingerprint);
    }

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    /**
     * Add a model group definition to the group catalogue. No action if the definition is already present.
     * @param mgd A ModelGroupDefinition object defining the named model group
     */

    public void addGroup(ModelGroupDefinition mgd) {
        if (groups.put(mgd.getFingerprint(), mgd) != mgd) {
            addComponent(mgd);
            targetNamespaces.add(mgd.getTargetNamespace());
        }
    }

    /**
     * Get a SchemaType from the type catalogue
     * @param fingerprint Name code identifying the type within this name pool
     * @return the SchemaType if one has been defined, otherwise null
     */

    public SchemaType getSchemaType(int fingerprint) {
        SchemaType s = null;
        // Fingerprints below 1024 are checked against the built-in types first. A built-in match
        // hides any user entry with the same fingerprint.
        if (fingerprint < 1024) {
            s = BuiltInType.getSchemaType(fingerprint);
            if (s != null) return s;
        }
        return (SchemaType)types.get(fingerprint);
    }

    /**
     * Get a SimpleType from the type catalogue
     * @param fingerprint Name code identifying the type within this name pool
     * @return the SimpleType if one has been defined, otherwise null
     */

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType st = getSchemaType(fingerprint);
        if (st instanceof SimpleType) {
            return (SimpleType)st;
        } else {
            return null;
        }
    }

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    /**
     * Add a SchemaType to the type catalogue. Note that this method is not used to add
     * anonymous types, which do not have a real name. It is used to add types that have
     * an official name, whether they are built-in types or user-defined types.
     * @param st The SchemaType object defining the type
     */

    public void addType(SchemaType st) {
        int fp = st.getFingerprint();
        if (types.put(fp, st) != st) {
            // Built-in types can be catalogued here, but only user components are queued for fixup
            // or contribute a namespace.
            if (st instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)st);
                targetNamespaces.add(st.getTargetNamespace());
            }
        }
    }

    public void addAnonymousType(SchemaType st) {
        // Replaces any earlier entry without queuing the type for fixup or recording its
        // namespace.
        anonymousTypes.put(st.getFingerprint(), st);
    }

    /**
     * Get a SchemaType from the type catalogue (included anonymous types)
     * @param fingerprint Name code identifying the type within this name pool
     * @return the SchemaType if one has been defined, otherwise null
     */

    public SchemaType getType(int fingerprint) {
        SchemaType st = getSchemaType(fingerprint);
        if (st == null) {
            // Anonymous types are consulted only when no built-in or named type has this
            // fingerprint.
            return (UserDefinedType)anonymousTypes.get(fingerprint);
        } else {
            return st;
        }
    }

    public void registerExtensionOfBuiltInType(int baseFingerprint, UserComplexType uct) {
        if (extensionsOfBuiltInTypes == null) {
            extensionsOfBuiltInTypes = new IntHashMap(20);
        }
        Set extensions = (Set)extensionsOfBuiltInTypes.get(baseFingerprint);
        if (extensions==null) {
            extensions = new HashSet(4);
            extensionsOfBuiltInTypes.put(baseFingerprint, extensions);
        }
        extensions.add(uct);
    }

    public Set getExtensionsOfBuiltInType(int fingerprint) {
        if (extensionsOfBuiltInTypes == null) {
            // This shared empty set is immutable, so callers must not add to it. A non-empty
            // result is the live internal set.
            return Collections.EMPTY_SET;
        }
        Set extensions = (Set)extensionsOfBuiltInTypes.get(fingerprint);
        if (extensions==null) {
            return Collections.EMPTY_SET;
        } else {
            return extensions;
        }
    }

    /**
     * Add an element declaration to the catalogue. No action if the declaration is already present.
     * @param decl The element declaration to be added
     */

    public void addElementDecl(ElementDecl decl) throws SchemaException {
        if (elements.put(decl.getFingerprint(), decl) != decl) {
            addComponent(decl);
            targetNamespaces.add(decl.getTargetNamespace());
        }
    }

    /**
     * Get an element declaration from the element catalogue
     * @param fingerprint The NameCode identifying the name pool entry for the name of the element
     * @return the element declaration if found, otherwise null
     */

    public ElementDecl getElementDecl(int fingerprint) {
        return (ElementDecl)elements.get(fingerprint);
    }

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    /**
     * Add a notation declaration to the notation catalogue. No action if the declaration is already present.
     * @param notation The notation declaration to be added
     */

    public void addNotation(Notation notation) throws SchemaException {
        if (notations == null) notations = new IntHashMap(20);
        if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

     /**
     * Get the Notation object for a given NameCode, if present in the symbol space
     * for this schema
     * @return the Notation object if present in this namespace, else null
     */

    public Notation getNotation(int fingerprint) {
        if (notations == null) return null;
        return (Notation)notations.get(fingerprint);
    }

    public Iterator iterateNotations() {
        if (notations == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return notations.valueIterator();
    }

    /**
     * Add a simple type definition to the type catalogue. No action if the definition is already present.
     * @param stype A SimpleTypeDefinition object defining the simple type
     */

    public void addSimpleType(SimpleTypeDefinition stype) throws SchemaException {
        int fp = stype.getFingerprint();
        // Shares the types map with addType. After successful validation, the entry is replaced by
        // the compiled UserSimpleType.
        if (types.put(fp, stype) != stype) {
            addComponent(stype);
            targetNamespaces.add(stype.getTargetNamespace());
        }
    }


    /**
     * Add an identity constraint declaration to the catalogue. No action if the constraint is already present.
     * @param con The identity constraint to be added to the catalogue
     */

    public void addIdentityConstraint(IdentityConstraint con) {
        if (identityConstraints == null) {
            identityConstraints = new IntHashMap(20);
        }
        if (identityConstraints.put(con.getFingerprint(), con) != con) {
            addComponent(con);
            targetNamespaces.add(con.getTargetNamespace());
        }

    }

    /**
     * Get an identity constraint
     * @param fingerprint The fingerprint of the identity constraint within the name pool
     * @return the identity constraint, if found, or null otherwise
     */

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints == null) return null;
        return (IdentityConstraint)identityConstraints.get(fingerprint);
    }

    public Iterator iterateIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return identityConstraints.valueIterator();
    }

    public Set getTargetNamespaces() {
        // Returns the live set, not a copy.
        return targetNamespaces;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public void copyTo(PreparedSchema schema, SchemaCompiler compiler) throws SchemaException {

        IntIterator iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType old = (SchemaType)types.get(fp);
            // The check covers built-in types as well, through getSchemaType. If compiler.error
            // returns, old is still added and replaces the existing entry.
            SchemaType s2 = schema.getSchemaType(old.getFingerprint());
            if (s2 != null && !old.isSameType(s2)) {
                String existing = "";
                if (s2 instanceof SourceLocator) {
                    existing = existingLocation((SourceLocator)s2);
                }
                compiler.error("Duplicate type " + Err.wrap(old.getDisplayName()) + existing,
                   (old instanceof SourceLocator ? (SourceLocator)old : null));
            }

            schema.addType(old);
        }

        Iterator ai = anonymousTypes.valueIterator();
        while (ai.hasNext()) {
            UserDefinedType old = (UserDefinedType)ai.next();
            // Anonymous types are checked only against the target's named and built-in types, not
            // against its anonymous types.
            SchemaType s2 = schema.getSchemaType(old.getFingerprint());
            if (s2 != null && !old.isSameType(s2)) {
                String existing = "";
                if (s2 instanceof SourceLocator) {
                    existing = existingLocation((SourceLocator)s2);
                }
                compiler.error("Duplicate type " + Err.wrap(old.getName()) + existing, old);
            }
            schema.addAnonymousType(old);
        }

        Iterator i2 = elements.valueIterator();
        while (i2.hasNext()) {
            ElementDecl old = (ElementDecl)i2.next();
            ElementDecl decl2 = schema.getElementDecl(old.getFingerprint());
            if (decl2 != null && !decl2.isSameDeclaration(old)) {
                String existing = existingLocation(decl2);
                compiler.error("Duplicate element declaration " + Err.wrap(old.getDisplayName(), 1) + existing, old);
            }
            schema.addElementDecl(old);
        }

        i2 = attributes.valueIterator();
        while (i2.hasNext()) {
            AttributeDecl old = (AttributeDecl)i2.next();
            AttributeDecl decl2 = schema.getAttributeDecl(old.getFingerprint());
            if (decl2 != null && !decl2.isSameDeclaration(old)) {
                String existing = existingLocation(decl2);
                compiler.error("Duplicate attribute declaration " + Err.wrap(old.getDisplayName()) + existing, old);
            }
            schema.addAttributeDecl(old);
        }

        i2 = groups.valueIterator();
        while (i2.hasNext()) {
            ModelGroupDefinition old = (ModelGroupDefinition)i2.next();
            ModelGroupDefinition decl2 = schema.getGroup(old.getFingerprint());
            if (decl2 != null && !decl2.isSameGroup(old)) {
                String existing = existingLocation(decl2);
                compiler.error("Duplicate group declaration " + Err.wrap(old.getName()) + existing, old);
            }
            schema.addGroup(old);
        }

        i2 = attributeGroups.valueIterator();
        while (i2.hasNext()) {
            AttributeGroupDecl old = (AttributeGroupDecl)i2.next();
            AttributeGroupDecl decl2 = schema.getAttributeGroup(old.getFingerprint());
            if (decl2 != null && !decl2.isSameDeclaration(old)) {
                String existing = existingLocation(decl2);
                compiler.error("Duplicate attribute group declaration " + Err.wrap(old.getDisplayName()) + existing, old);
            }
            schema.addAttributeGroup(old);
        }

        if (notations != null) {
            i2 = notations.valueIterator();
            while (i2.hasNext()) {
                Notation old = (Notation)i2.next();
                Notation decl2 = schema.getNotation(old.getFingerprint());
                // Notations and identity constraints count as duplicates whenever the objects
                // differ. No structural comparison is made.
                if (decl2 != null && decl2 != old) {
                    String existing = existingLocation(decl2);
                    compiler.error("Duplicate notation declaration " + Err.wrap(old.getName()) + existing, old);
                }
                schema.addNotation(old);
            }
        }

        if (identityConstraints != null) {
            i2 = identityConstraints.valueIterator();
            while (i2.hasNext()) {
                IdentityConstraint old = (IdentityConstraint)i2.next();
                IdentityConstraint decl2 = schema.getIdentityConstraint(old.getFingerprint());
                if (decl2 != null && decl2 != old) {
                    String existing = existingLocation(decl2);
                    compiler.error("Duplicate identity constraint name " + Err.wrap(old.getName()) + existing, old);
                }
                schema.addIdentityConstraint(old);
            }
        }

        // Built after the add* calls above, which have already queued the newly catalogued
        // components. This set stops those components from being queued a second time. Components
        // found only in this schema's list, such as those not in any catalogue, are carried over.
        Set known = new HashSet();
        if (schema.components != null) {
            for (Iterator s0 = schema.components.iterator(); s0.hasNext();) {
                known.add(s0.next());
            }
        }

        if (components != null) {
            for (Iterator s0 = components.iterator(); s0.hasNext();) {
                UserSchemaComponent s = (UserSchemaComponent)s0.next();
                if (!known.contains(s)) {
                    schema.addComponent(s);
                }
            }
        }

        if (extensionsOfBuiltInTypes != null) {
            // Merges the extension sets per base fingerprint, so extensions from both schemas are
            // kept.
            iter = extensionsOfBuiltInTypes.keyIterator();
            while (iter.hasNext()) {
                int baseFP = iter.next();
                Set subTypes = getExtensionsOfBuiltInType(baseFP);
                for (Iterator j = subTypes.iterator(); j.hasNext();) {
                    UserComplexType uct = (UserComplexType)j.next();
                    schema.registerExtensionOfBuiltInType(baseFP, uct);
                }
            }
        }

    }

    private String existingLocation(SourceLocator sl) {
        // A line number below 1 means the component carries no source position.
        if (sl.getLineNumber()<1) {
            return " - previously defined in directly imported component";
        } else {
            return " - previously defined on line " + sl.getLineNumber() + " of " + sl.getSystemId();
        }
    }

    /**
     * Validate the schema components for correctness
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        boolean ok = true;
        // Throws if any reference cannot be resolved. In that case none of the steps below run.
        fixupComponentReferences(compiler);

        // fix up the substitution groups of the global element declarations
        Iterator i = elements.valueIterator();
        while (i.hasNext()) {
            ElementDecl decl = (ElementDecl)i.next();
            // Runs after all references are resolved, because substitution group heads are
            // themselves references.
            decl.fixupSubstitutionGroup(compiler);
        }

        if (components != null) {
            for (Iterator e = components.iterator(); e.hasNext();) {
                UserSchemaComponent con = (UserSchemaComponent)e.next();
                // Uses &= so that validation continues after a failure and every error is
                // reported. Once ok is false, no more simple types are swapped in.
                ok &= con.validate(compiler);
                if (ok && con instanceof SimpleTypeDefinition) {
                    UserSimpleType ust = ((SimpleTypeDefinition)con).getSimpleType();
                    int fp = ust.getFingerprint();
                    // Swaps the SimpleTypeDefinition for its compiled UserSimpleType under the
                    // same fingerprint.
                    types.put(fp, ust);
                }
            }
        }

        if (ok) compiler.typeCheckIdentityConstraints();

        // Cleared whether or not validation succeeded. A second call, or a later copyTo or merge,
        // sees no pending components.
        components = null;
        // The schema is registered with the configuration only when every component has passed.
        if (ok) config.addSchema(this);
        return ok;
    }

    public static SchemaComponent validateReference(ComponentReference cr, SchemaCompiler compiler)
    throws SchemaException {
        // Returns null after reporting, if compiler.error returns. Callers must allow for a null
        // result.
        cr.tryToResolve(compiler);
        if (cr.isResolved()) {
            return cr.getTarget();
        } else {
            String typeName = SymbolSpace.getSymbolSpaceName(cr.getSymbolSpace());
            compiler.error("The " + typeName + ' ' + Err.wrap(compiler.getNamePool().getDisplayName(cr.getFingerprint()))
                        + " is referenced, but has not been declared", cr);
            return null;
        }
    }

    /**
     * Merge two compiled schemas to form a single unified schema.
     * @param s1 one of the two schemas to be merged
     * @param s2 the other schema to be merged
     * @return the merged schema
     * @throws SchemaException if either of the individual schemas contains two definitions
     * of the same global component
     */

    public static PreparedSchema merge(PreparedSchema s1, PreparedSchema s2) throws SchemaException {
        // A shared configuration means a shared name pool, which is what makes fingerprints from
        // the two schemas comparable.
        if (s1.config!=s2.config) {
            throw new SchemaException("The two schemas to be merged must use the same SchemaAwareConfiguration");
        }
        NamePool pool = s1.config.getNamePool();
        // The catalogues created by this constructor are replaced below. targetNamespaces and the
        // extension map start empty in the result.
        PreparedSchema result = new PreparedSchema(s1.config);
        result.attributes = combine(s1.attributes, s2.attributes, pool, "Attribute declaration");
        result.attributeGroups = combine(s1.attributeGroups, s2.attributeGroups, pool, "Attribute group");
        result.groups = combine(s1.groups, s2.groups, pool, "Model group");
        result.types = combine(s1.types, s2.types, pool, "Type");
        result.anonymousTypes = combine(s1.anonymousTypes, s2.anonymousTypes, pool, "Anonymous type");
        result.elements = combine(s1.elements, s2.elements, pool, "Element declaration");
        result.notations = combine(s1.notations, s2.notations, pool, "Notation");
        result.identityConstraints = combine(s1.identityConstraints, s2.identityConstraints, pool, "Identity constraint");

        if (s1.components != null || s2.components != null) {
            // The two lists are simply concatenated. A component pending in both schemas appears
            // twice.
            result.components = new ArrayList( (s1.components == null ? 0 : s1.components.size()) +
                                               (s2.components == null ? 0 : s2.components.size()));
            if (s1.components != null) {
                result.components.addAll(s1.components);
            }
            if (s2.components != null) {
                result.components.addAll(s2.components);
            }
        }

        return result;
    }

    /**
     * Combine two Maps representing catalogues of schema components to form a single Map.
     * If there are duplicates, then throw a schema exception if the duplicates are pointer-different
     * and come from different locations.
     */

    private static IntHashMap combine(IntHashMap map1, IntHashMap map2, NamePool pool, String type) throws SchemaException {

        // When one side is null, the other map itself is returned, not a copy. The merged schema
        // then shares it with its source.
        if (map1==null) return map2;
        if (map2==null) return map1;
        IntHashMap result = new IntHashMap(map1.size() + map2.size());
        IntIterator i1 = map1.keyIterator();
        while (i1.hasNext()) {
            int k1 = i1.next();
            Object v1 = map1.get(k1);
            Object v2 = map2.get(k1);
            // Distinct objects under one fingerprint are accepted when their locations print the
            // same. For example, both at "line 12 of" the same system ID count as one component.
            // Values that are not SchemaStructure are compared by class name only, so two
            // different objects of the same class also pass.
            if (v2 != null && v1 != v2) {
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = ("line " + ((SchemaStructure)v1).getLineNumber() +
                        " of " + ((SchemaStructure)v1).getSystemId());
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = ("line " + ((SchemaStructure)v2).getLineNumber() +
                        " of " + ((SchemaStructure)v2).getSystemId());
                }
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(type + " " + pool.getDisplayName(k1) +
                                              " is defined in more than one schema document" +
                                              " (" + loc1 + ", " + loc2 + ")");
                }
            }
            result.put(k1, v1);
        }
        // map2 is written last, so for a key present in both maps, the map2 value replaces the v1
        // stored above.
        IntIterator i2 = map2.keyIterator();
        while (i2.hasNext()) {
            int k2 = i2.next();
            result.put(k2, map2.get(k2));
        }
        return result;
    }

}
