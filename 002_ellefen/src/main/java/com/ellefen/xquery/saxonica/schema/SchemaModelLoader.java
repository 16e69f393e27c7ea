/*
 * Rebuilds a PreparedSchema from an SCM document by acting as the last receiver of a Sender
 * pipeline. Each startElement pushes a handler that the parent handler picks by the child's local
 * name, startContent hands that handler the collected attributes, and endElement pops it. Handlers
 * create schema components and register them in components under their id attribute. A reference
 * to another id is queued as a Fixup or PendingEdge rather than resolved, because the target may
 * appear later in the document. After the whole document has been sent, load() applies the fixups,
 * wires the state machine edges, and then completes substitution groups and elaborates the user
 * components with a SchemaCompiler.
 */
package com.ellefen.xquery.saxonica.schema;

import com.ellefen.xquery.saxon.AugmentedSource;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.NamespaceReducer;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.instruct.SavedNamespaceContext;
import com.ellefen.xquery.saxon.om.AttributeCollection;
import com.ellefen.xquery.saxon.om.AttributeCollectionImpl;
import com.ellefen.xquery.saxon.om.NameChecker;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.om.QNameException;
import com.ellefen.xquery.saxon.sxpath.IndependentContext;
import com.ellefen.xquery.saxon.sxpath.XPathEvaluator;
import com.ellefen.xquery.saxon.sxpath.XPathExpression;
import com.ellefen.xquery.saxon.sxpath.XPathVariable;
import com.ellefen.xquery.saxon.trans.Err;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.BuiltInAtomicType;
import com.ellefen.xquery.saxon.type.SchemaComponent;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.value.AtomicValue;
import com.ellefen.xquery.saxon.value.NotationValue;
import com.ellefen.xquery.saxon.value.QNameValue;
import com.ellefen.xquery.saxon.value.SequenceExtent;
import com.ellefen.xquery.saxon.value.Value;
import com.ellefen.xquery.saxon.value.Whitespace;
import com.ellefen.xquery.saxonica.fsa.DeterminizedState;
import com.ellefen.xquery.saxonica.fsa.Edge;
import com.ellefen.xquery.saxonica.fsa.FiniteStateMachine;
import com.ellefen.xquery.saxonica.sdoc.SelectionParser;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * This class constructs a PreparedSchema from its SCM representation.
 */

public class SchemaModelLoader extends Sink {

    /**
     * Schema-aware configuration that supplies the name pool, built-in schema types and pipeline;
     * the constructor rejects any configuration that is not schema-aware before making this cast.
     */
    SchemaAwareConfiguration config;
    /**
     * Schema under construction: handlers add global declarations, types, attribute groups, model
     * groups and notations to it as they read them, and load() returns it.
     */
    PreparedSchema schema;

    /**
     * Maps the SCM id attribute of each registered component to the component, so references
     * written as ids can be resolved once parsing ends. A repeated id replaces the earlier entry,
     * so the component read last wins.
     */
    HashMap components = new HashMap(100);
    /**
     * Deferred references, applied in the order they were queued once the whole document has been
     * read; each Fixup holds its source object, the target id and a code naming the property to
     * set.
     */
    List fixups = new ArrayList();

    /**
     * Handlers for the SCM elements that are currently open, innermost on top; its depth follows
     * the element nesting because startElement pushes one handler per element and endElement pops
     * one.
     */
    Stack handlerStack = new Stack();

    /**
     * Set by load() to the NamespaceReducer that feeds this loader, so XPath tests and
     * namespace-sensitive values read from the document resolve prefixes through the object that
     * delivers the events.
     */
    NamespaceResolver namespaceResolver;

    /**
     * Name code of the element most recently started; startContent reads it to pass the local name
     * to the top handler.
     */
    int elementNameCode;
    /**
     * One attribute buffer reused for every element: cleared in startElement, filled by
     * attribute() and passed to the handler in startContent. Handlers read from it during
     * processElementStart and do not keep it.
     */
    AttributeCollectionImpl attributes;

    /**
     * State machine transitions, recorded as state numbers and a term id while reading and turned
     * into Edge objects in load() once every term component is registered.
     */
    List pendingEdges = new ArrayList();

    /**
     * Fixup property codes, used only as case labels in Fixup.apply(); each code selects the
     * setter applied to the source object, so the values only need to be distinct.
     */
    private static final int FIXUP_ELEMENT_TYPE = 1;
    private static final int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;
    private static final int FIXUP_ATTRIBUTE_TYPE = 11;
    private static final int FIXUP_ALTERNATIVE_TYPE = 12;
    private static final int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21;
    private static final int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private static final int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;
    private static final int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private static final int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;
    private static final int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private static final int FIXUP_ATTRIBUTE_WILDCARD_REF = 42;
    private static final int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private static final int FIXUP_ELEMENT_WILDCARD_REF = 52;
    private static final int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;
    private static final int FIXUP_KEYREF_KEY = 62;


    /**
     * Construct a Schema Model Loader
     * @param config The Saxon Configuration. Must be schema-aware.
     */

    public SchemaModelLoader(Configuration config) {
        // Configurations that cannot validate against XML Schema are rejected before the cast
        // below could fail.
        if (!config.isSchemaAware(Configuration.XML_SCHEMA)) {
            throw new IllegalArgumentException("Configuration is not schema-aware");
        }
        this.config = (SchemaAwareConfiguration)config;

        // The schema, the component map and the attribute buffer are created once per loader, so a
        // second load() on the same instance adds to the same schema and map.
        schema = new PreparedSchema((SchemaAwareConfiguration)config);
        attributes = new AttributeCollectionImpl(config);
    }

    /**
     * Load a schema from an XML representation in an input stream in SCM format. This acts as a driver for the
     * Receiver interface method to process the document.
     * @param source the SCM representation of the schema
     * @return the constructed PreparedSchema
     * @throws XPathException
     */

    public PreparedSchema load(Source source) throws XPathException {

        // The source is wrapped so that a validation mode can be attached to it for this parse.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
        // the SCM document itself is not validated
        as.setSchemaValidationMode(4);
        // Events flow from the Sender through the NamespaceReducer to this loader; the reducer
        // sits in front so it can also serve as the namespace resolver for expressions in the
        // document.
        PipelineConfiguration pipe = this.config.makePipelineConfiguration();
        NamespaceReducer ns = new NamespaceReducer();
        ns.setPipelineConfiguration(pipe);
        ns.setUnderlyingReceiver(this);
        namespaceResolver = ns;   // hacky!
        Sender sender = new Sender(pipe);
        // All parsing happens inside this call: every handler runs here and fills components,
        // fixups and pendingEdges, and any handler error surfaces as an XPathException before the
        // fixups start.
        sender.send(as, ns);

        // The steps below run in a fixed order: references and particle targets first, then state
        // machine edges, then substitution groups and elaboration, which run only once the earlier
        // links are in place.
        try {
            // fix up the forward references in the schema model to the objects they refer to

            Iterator i = fixups.iterator();
            // Each Fixup looks its target up in components; every component in the document is
            // registered by now, so forward references resolve as well as backward ones.
            while (i.hasNext()) {
                ((Fixup)i.next()).apply();
            }

            // Fix up the finite state machine edges

            Iterator j = pendingEdges.iterator();
            // For each pending edge, both end states are fetched by number from the machine that
            // recorded them.
            while (j.hasNext()) {
                PendingEdge pending = (PendingEdge)j.next();
                DeterminizedState from = (DeterminizedState)pending.machine.getState(pending.fromState);
                DeterminizedState to = (DeterminizedState)pending.machine.getState(pending.toState);
                // The reserved term id ##afterMax names no component; it yields an edge carrying
                // the shared MaxOccursTerm instance, set as the source state's max transition
                // instead of being added to its ordinary transitions.
                if (pending.termId.equals("##afterMax")) {
                    Edge.MaxOccursTerm mot = Edge.MaxOccursTerm.getInstance();
                    Edge edge = new Edge();
                    edge.setTerm(mot);
                    edge.setTargetState(to);
                    from.setMaxTransition(edge);
                } else {
                    // Any other term id must name a registered Term; an unknown id stops loading
                    // with a SchemaException, which is wrapped as XPathException below.
                    Term term = (Term)components.get(pending.termId);
                    if (term == null) {
                        throw new SchemaException("Unresolved reference to term " + pending.termId);
                    }
                    com.ellefen.xquery.saxonica.fsa.Edge edge = new com.ellefen.xquery.saxonica.fsa.Edge();
                    edge.setTargetState(to);
                    edge.setTerm(term);
                    // Element declarations become specific transitions; every other kind of term,
                    // such as a wildcard, becomes a wildcard transition.
                    if (term instanceof ElementDecl) {
                        from.addSpecificTransition(edge);
                    } else {
                        from.addWildcardTransition(edge);
                    }
                }
            }

            // fix up substitution groups of the element declarations

            SchemaCompiler compiler = new SchemaCompiler(config);
            compiler.setPreparedSchema(schema);

            // Runs after the fixups, which have already set the substitution-group heads on member
            // declarations. HashMap iteration order is unspecified, so the declarations are
            // visited in no particular order.
            Iterator k = components.values().iterator();
            while (k.hasNext()) {
                Object comp = k.next();
                if (comp instanceof ElementDecl) {
                    ((ElementDecl)comp).fixupSubstitutionGroup(compiler);
                }
            }

            // elaborate references to types to provide direct links

            Iterator iter = components.values().iterator();
            // Second pass over all components, after the substitution groups are done: each
            // user-defined component is elaborated with the same compiler.
            while (iter.hasNext()) {
                Object comp = iter.next();
                if (comp instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)comp).elaborate(compiler);
                }
            }

        } catch (SchemaException err) {
            // Schema errors from the fixups, the edges and the compiler reach callers as
            // XPathException, the only checked exception load() declares.
            throw new XPathException(err);
        }

        return schema;
    }
    

    /**
     * Called for each SCM element start. The first element, pushed onto an empty stack, gets a
     * SchemaHandler whatever its name; each deeper element gets the handler that its parent's
     * handleChildElement returns for the local name.
     */
    public void startElement(int nameCode,
                             int typeCode,
                             int locationId,
                             int properties)
            throws XPathException {
        elementNameCode = nameCode;
        // The buffer must be cleared here because the same collection serves every element and
        // this element's attributes arrive only after this call.
        attributes.clear();
        if (handlerStack.isEmpty()) {
            handlerStack.push(new SchemaHandler());
        } else {
            SCMNodeHandler handler;
            try {
                // Only the local name is passed, so the choice of handler ignores the element's
                // namespace.
                handler = ((SCMNodeHandler)handlerStack.peek()).handleChildElement(config.getNamePool().getLocalName(elementNameCode));
            } catch (SchemaException err) {
                throw new XPathException(err);
            }
            // A null handler means the parent does not accept this child, for example a
            // complexType inside an element; loading fails with a message naming the child and the
            // parent handler's class.
            if (handler == null) {
                throw new XPathException("No handler defined for element " + config.getNamePool().getLocalName(elementNameCode) +
                    " in " + handlerStack.peek().getClass().getName());
            }
            handlerStack.push(handler);
        }
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes
     * and namespaces.
     */

    public void startContent() throws XPathException {
        // element name is now available using elementNameCode, and attributes have been added to
        // this.attributes

        try {
            ((SCMNodeHandler)handlerStack.peek()).processElementStart(
                    config.getNamePool().getLocalName(elementNameCode), attributes);
        } catch (SchemaException err) {
            // Handler SchemaExceptions are wrapped because this Receiver method can only throw
            // XPathException.
            throw new XPathException(err);
        }
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children.
     *
     * @param nameCode   The name of the attribute
     * @param typeCode   The type annotation of the attribute
     * @param value      The string value of the attribute
     * @param properties Bit significant properties of the attribute node
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // The attribute is only copied into the shared buffer; the handler sees it at
        // startContent, and the clear in startElement keeps one element's attributes out of the
        // next element's set.
        attributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
    }

    /**
     * Character data.
     *
     * @param chars      The characters
     * @param properties Bit significant property flags for the text node
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {

        // It's all ignorable white space.

        if (!Whitespace.isWhite(chars)) {
            // Any non-whitespace text in any element aborts loading; the handlers read all their
            // data from attributes.
            throw new XPathException("Character content not allowed in SCM document");
        }
    }

    /**
     * Notify the end of an element. The receiver must maintain a stack if it needs to know which
     * element is ending.
     */

    public void endElement() throws XPathException {
        // The handler is popped before processElementEnd runs, so the stack stays in step with the
        // element nesting even if that call throws.
        SCMNodeHandler handler = (SCMNodeHandler)handlerStack.pop();
        try {
            handler.processElementEnd();
        } catch (SchemaException err) {
            throw new XPathException(err);
        }
    }

    /**
     * Contract for each SCM element handler. For one element the loader calls processElementStart
     * once with its attributes, then handleChildElement once for each child before that child's
     * own handler starts, then processElementEnd after the children. A child handler is created
     * after its parent's processElementStart, so fields the parent set there can be handed to the
     * child's constructor.
     */
    private interface SCMNodeHandler {
        void processElementStart(String localname, AttributeCollection atts) throws SchemaException;
        SCMNodeHandler handleChildElement(String localname) throws SchemaException ;
        void processElementEnd() throws SchemaException;
    }

    /**
     * Handler for the root element: it builds nothing itself and maps each top-level SCM element
     * kind to a new handler; an unknown kind yields null, which startElement reports as an error.
     */
    private class SchemaHandler implements SCMNodeHandler {
        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("element")) {
                return new ElementHandler();
            } else if (localname.equals("attribute")) {
                return new AttributeHandler();
            } else if (localname.equals("complexType")) {
                return new ComplexTypeHandler();
            } else if (localname.equals("simpleType")) {
                return new SimpleTypeHandler();
            } else if (localname.equals("attributeGroup")) {
                return new AttributeGroupHandler();
            } else if (localname.equals("modelGroupDefinition")) {
                return new ModelGroupDefinitionHandler();
            } else if (localname.equals("notation")) {
                return new NotationHandler();
            } else if (localname.equals("wildcard")) {
                return new WildcardHandler();
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
        }

        public void processElementEnd() {
            // no action?
        }

    }

    /**
     * Builds one ElementDecl, global or local, and passes it to the children that extend it:
     * identity constraints, a substitution-group affiliation, type alternatives and a fixed value.
     */
    private class ElementHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        /**
         * elementDecl is already set when this runs, since a child is seen only after this
         * handler's processElementStart.
         */
        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            // key, unique and keyref share one handler class, which picks the constraint class
            // from the local name.
            if (localname.equals("key")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localname.equals("unique")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localname.equals("keyref")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localname.equals("substitutionGroupAffiliation")) {
                return new SubstitutionGroupAffiliationHandler(elementDecl);
            } else if (localname.equals("alternativeType")) {
                return new AlternativeTypeHandler(elementDecl);
            } else if (localname.equals("fixed")) {
                return new FixedValueHandler(elementDecl);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            // Without a name the name code stays -1; with one it is allocated in the name pool
            // with an empty prefix and the targetNamespace value as URI.
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", uri, name);
            }
            // Boolean flags that are absent from the SCM element default to false through
            // toBoolean.
            boolean global = toBoolean(atts.getValue("", "global"));
            boolean nillable = toBoolean(atts.getValue("", "nillable"));
            boolean isAbstract = toBoolean(atts.getValue("", "abstract"));
            String type = atts.getValue("", "type");
            String finall = atts.getValue("", "final");
            String def = atts.getValue("", "default");
            // Elements pass a mask of extension, substitution and restriction for both final and
            // block; an unrecognised token, or one whose constant lies outside the mask, makes
            // parseFinalOrBlock throw.
            int finalProhib = parseFinalOrBlock("final", finall, SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVE_BY_SUBSTITUTION | SchemaType.DERIVATION_RESTRICTION);
            String block = atts.getValue("", "block");
            int blockProhib = parseFinalOrBlock("block", block, SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVE_BY_SUBSTITUTION | SchemaType.DERIVATION_RESTRICTION);

            // Registered under its id so that particles, substitution groups, element references
            // and state machine edges can point to it.
            elementDecl = new ElementDecl(config, global, null);
            components.put(id, elementDecl);
            elementDecl.setNameCode(nameCode);
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(nillable);
            elementDecl.setBlock(blockProhib);
            elementDecl.setFinalProhibitions(finalProhib);
            elementDecl.setDefaultValue(def);

            // A type starting with # names a built-in type by its local name in the XML Schema
            // namespace and is resolved at once, e.g. #decimal becomes the fingerprint of decimal
            // in that namespace; any other value is a component id resolved later by a
            // FIXUP_ELEMENT_TYPE fixup.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    elementDecl.setTypeReference(ref);
                } else {
                    fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }

            // Only global declarations are added to the schema; local ones are reached through the
            // element particles that name their id.
            if (global) {
                schema.addElementDecl(elementDecl);
            }
        }

        public void processElementEnd() {
            // no action?
        }

    }

    /**
     * Records that the enclosing element declaration belongs to the substitution group headed by
     * the declaration whose id is in ref; a fixup stores the head's fingerprint and load()
     * completes the group afterwards.
     */
    public class SubstitutionGroupAffiliationHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl elementDecl) {
            this.elementDecl = elementDecl;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String ref = atts.getValue("", "ref");
            // An affiliation without ref is ignored.
            if (ref != null) {
                fixups.add(new Fixup(elementDecl, ref, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Adds a conditional type alternative to the enclosing element declaration: the test is
     * compiled as XPath straight away, while the selected type may be resolved later by a fixup.
     */
    public class AlternativeTypeHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public AlternativeTypeHandler(ElementDecl elementDecl) {
            this.elementDecl = elementDecl;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String test = atts.getValue("", "test");
            // The base URI comes from the xml:base attribute in the XML namespace, not from an
            // unqualified base attribute.
            String baseURI = atts.getValue("http://www.w3.org/XML/1998/namespace", "base");
            String defaultNS = atts.getValue("", "defaultNamespace");
            // type is used below with no null check, so every alternativeType element needs a type
            // attribute.
            String type = atts.getValue("", "type");

            // The static context resolves prefixes through namespaceResolver and takes its default
            // element namespace and base URI from the attributes, so unprefixed element names in
            // the test use defaultNamespace.
            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = new IndependentContext(config);
            evaluator.setStaticContext(env);
            env.setNamespaceResolver(namespaceResolver);
            env.setDefaultElementNamespace(defaultNS);
            env.setBaseURI(baseURI);
            XPathExpression exp;
            try {
                // A test that does not compile aborts loading as a SchemaException.
                exp = evaluator.createExpression(test);
            } catch (XPathException xpe) {
                throw new SchemaException(xpe);
            }

            // The alternative keeps the test's source text beside the compiled expression,
            // together with the base URI, the default element namespace and a namespace context
            // built from namespaceResolver.
            TypeAlternative ta = new TypeAlternative(config, exp, test);
            ta.setBaseURI(baseURI);
            ta.setDefaultElementNamespace(defaultNS);
            ta.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));

            // search for the specified type, first the built-in types, then the user-defined types

            if (type.startsWith("#")) {
                int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                TypeReference ref = new TypeReference(fp, config, null);
                ta.setTypeReference(ref);
            } else {
                fixups.add(new Fixup(ta, type, FIXUP_ALTERNATIVE_TYPE));
            }

            elementDecl.addTypeAlternative(ta);

        }

        public void processElementEnd() {
            // no action?
        }

    }

    /**
     * Builds a unique, key or keyref constraint on the enclosing element declaration; its selector
     * and field children are both handled by SelectorHandler.
     */
    public class IdentityConstraintHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;
        private IdentityConstraint identityConstraint;

        public IdentityConstraintHandler(ElementDecl elementDecl) {
            this.elementDecl = elementDecl;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("selector")) {
                // selector and field share one handler class, which tells them apart by local
                // name; identityConstraint is set before any child arrives.
                return new SelectorHandler(identityConstraint);
            } else if (localname.equals("field")) {
                return new SelectorHandler(identityConstraint);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            String refKey = atts.getValue("", "key");
            int nameCode = config.getNamePool().allocate("", uri, name);
            IdentityConstraint ic;
            if (localname.equals("unique")) {
                ic = new Unique();
                // unique and key constraints are registered by id so that a keyref can point to
                // them.
                components.put(id, ic);
            } else if (localname.equals("key")) {
                ic = new Key();
                components.put(id, ic);
            } else if (localname.equals("keyref")) {
                ic = new KeyRef();
                // A keyref is not registered in components; it queues a FIXUP_KEYREF_KEY fixup
                // that later links it to the unique or key constraint whose id is in the key
                // attribute.
                fixups.add(new Fixup(ic, refKey, FIXUP_KEYREF_KEY));
            } else {
                throw new AssertionError("unknown IdentityConstraint " + localname);
            }
            ic.setConfiguration(config);
            ic.setNameCode(nameCode);
            identityConstraint = ic;
            elementDecl.addIdentityConstraint(ic);
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Handles both the selector and the field children of an identity constraint, compiling the
     * restricted XPath with SelectionParser.
     */
    public class SelectorHandler implements SCMNodeHandler {

        private IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String xpath = atts.getValue("", "xpath");
            // isField is passed to the parser and also decides whether the result becomes a field
            // or the constraint's selector.
            boolean isField = localname.equals("field");
            // The context is used only for namespaces: prefixes in selector and field paths
            // resolve through namespaceResolver.
            IndependentContext env = new IndependentContext(config);
            env.setNamespaceResolver(namespaceResolver);
            Selection selector;
            try {
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            if (isField) {
                IdentityField field = new IdentityField(xpath);
                field.setSelection(selector);
                field.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                // Fields accumulate, one addField per field element, while setSelector is called
                // once for each selector element.
                identityConstraint.addField(field);
            } else {
                IdentitySelector s = new IdentitySelector(xpath);
                s.setSelection(selector);
                s.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                identityConstraint.setSelector(s);
            }
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds one AttributeDecl in the same way as ElementHandler, reading only name,
     * targetNamespace, global, type and default, plus an optional fixed-value child.
     */
    private class AttributeHandler implements SCMNodeHandler {

        private AttributeDecl attributeDecl;

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("fixed")) {
                return new FixedValueHandler(attributeDecl);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", uri, name);
            }
            boolean global = toBoolean(atts.getValue("", "global"));
            String type = atts.getValue("", "type");
            String def = atts.getValue("", "default");

            attributeDecl = new AttributeDecl(config, global);
            components.put(id, attributeDecl);
            attributeDecl.setNameCode(nameCode);
            
            // A default is set only when the attribute is present; otherwise the declaration keeps
            // whatever default it started with.
            if (def != null) {
                attributeDecl.setDefaultValue(def);
            }

            // Same # convention as element types: built-ins resolve now, other ids through a
            // FIXUP_ATTRIBUTE_TYPE fixup, and without a type attribute no type reference is set
            // here.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    attributeDecl.setTypeReference(ref);
                } else {
                    fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }

            // Local attribute declarations are not added to the schema; they are reached through
            // the attribute uses that name their id.
            if (global) {
                schema.addAttributeDecl(attributeDecl);
            }
        }

            public void processElementEnd() {
                // no action?
            }
    }

    /**
     * Builds one UserComplexType and passes it to children that add attribute uses, an attribute
     * wildcard, the content particle, a prebuilt state machine and assertions.
     */
    private class ComplexTypeHandler implements SCMNodeHandler {

        UserComplexType complexType;

        ComplexTypeHandler() {
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("attributeUse")) {
                return new AttributeUseHandler(complexType);
            } else if (localname.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(complexType);
            } else if (localname.equals("modelGroup")) {
                // The particle kinds share ParticleHandler, which picks the particle class from
                // the local name.
                return new ParticleHandler(complexType);
            } else if (localname.equals("elementParticle")) {
                return new ParticleHandler(complexType);
            } else if (localname.equals("elementWildcard")) {
                return new ParticleHandler(complexType);
            } else if (localname.equals("modelGroupParticle")) {
                return new ParticleHandler(complexType);
            } else if (localname.equals("finiteStateMachine")) {
                return new FiniteStateMachineHandler(complexType);
            } else if (localname.equals("assertion")) {
                return new AssertionHandler(complexType);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode;
            // Anonymous types get a generated name with prefix anon in a fixed anonymous-type
            // namespace, using the SCM id as local name; e.g. id t7 gives local name t7, so
            // anonymous types have distinct names as long as their ids are distinct.
            if (name == null) {
                nameCode = config.getNamePool().allocate(
                        "anon", "http://ns.saxonica.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", uri, name);
            }
            String base = atts.getValue("", "base");
            String variety = atts.getValue("", "variety");
            boolean isAbstract = toBoolean(atts.getValue("", "abstract"));
            String derivationMethod = atts.getValue("", "derivationMethod");
            String simpleType = atts.getValue("", "simpleType");

            complexType = new UserComplexType(config, null);
            // The combined attribute group is set up before any child is read, since attributeUse
            // and attributeWildcard children add to this type.
            complexType.setEmptyCombinedAttributeGroup();
            components.put(id, complexType);
            complexType.setNameCode(nameCode);

            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    complexType.setBaseTypeReference(ref);
                } else {
                    fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }

            // variety sets the content flags: mixed sets mixed and complex content, element-only
            // sets complex content only, simple sets simple content only, and any other value,
            // e.g. empty, leaves all three false.
            complexType.setMixed("mixed".equals(variety));
            complexType.setSimpleContent("simple".equals(variety));
            complexType.setComplexContent("element-only".equals(variety) || "mixed".equals(variety));
            complexType.setAbstract(isAbstract);
            // The derivation method is stored as the raw attribute string.
            complexType.setDerivationMethodName(derivationMethod);

            // For simple content, the content's simple type follows the same # or id convention as
            // base.
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", simpleType.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    complexType.setSimpleContentTypeReference(ref);
                } else {
                    fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }

            if (name == null) {
                schema.addAnonymousType(complexType);
            } else {
                schema.addType(complexType);
            }


            String block = atts.getValue("", "block");
            // Complex types pass a mask of extension and restriction only, narrower than the one
            // elements use, so #all yields exactly these two.
            int blockProhib = parseFinalOrBlock("block", block, SchemaType.DERIVATION_EXTENSION
                        | SchemaType.DERIVATION_RESTRICTION);
            complexType.setBlock(blockProhib);

            String finall = atts.getValue("", "final");
            int finalProhib = parseFinalOrBlock("final", finall, SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION);
            complexType.setFinalProhibitions(finalProhib);
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds an atomic, list or union UserSimpleType; child elements that Facet.isFacetName
     * accepts each get a FacetHandler on this type.
     */
    private class SimpleTypeHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (Facet.isFacetName(localname)) {
                return new FacetHandler(simpleType);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate(
                        "anon", "http://ns.saxonica.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", uri, name);
            }
            String base = atts.getValue("", "base");
            String variety = atts.getValue("", "variety");
            String itemType = atts.getValue("", "itemType");
            String memberTypes = atts.getValue("", "memberTypes");

            // The class follows variety; a missing or unknown variety fails before anything is
            // registered.
            if ("atomic".equals(variety)) {
                simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }

            components.put(id, simpleType);
            simpleType.setNameCode(nameCode);


            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    simpleType.setBaseTypeReference(ref);
                } else {
                    fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }

            // itemType is cast to UserListType, so it is only valid when variety is list;
            // memberTypes likewise requires union.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", itemType.substring(1));
                    TypeReference ref = new TypeReference(fp, config, null);
                    ((UserListType)simpleType).setItemTypeReference(ref);
                } else {
                    fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }

            if (memberTypes != null) {
                // memberTypes is a whitespace-separated list. Built-in members are added now and
                // id members only when the fixups run, so the final member order can differ from
                // the attribute's order: #int T2 #string adds int and string here and T2 during
                // load().
                StringTokenizer tok = new StringTokenizer(memberTypes);
                while (tok.hasMoreTokens()) {
                    String memberType = tok.nextToken();
                    if (memberType.startsWith("#")) {
                        int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", memberType.substring(1));
                        TypeReference ref = new TypeReference(fp, config, null);
                        ((UserUnionType)simpleType).addMemberTypeReference(ref);
                    } else {
                        fixups.add(new Fixup(simpleType, memberType, FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                    }
                }
            }

            if (name == null) {
                schema.addAnonymousType(simpleType);
            } else {
                schema.addType(simpleType);
            }
        }

        public void processElementEnd() {
            // no action?
        }

    }

    /**
     * Builds an AttributeGroupDecl; unlike the other handlers it creates its component in the
     * constructor, and its attributeUse and attributeWildcard children add to that group.
     */
    private class AttributeGroupHandler implements SCMNodeHandler {

        AttributeGroupDecl group;

        public AttributeGroupHandler() {
            group = new AttributeGroupDecl(config);
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("attributeUse")) {
                return new AttributeUseHandler(group);
            } else if (localname.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(group);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", uri, name);
            }
            components.put(id, group);
            group.setNameCode(nameCode);
            // Every attribute group is added to the schema, named or not; an absent name leaves
            // the name code at -1.
            schema.addAttributeGroup(group);
        }

        public void processElementEnd() {
            // no action?
        }


    }

    /**
     * Builds a Notation from name, systemId and publicId; a notation without a name gets a
     * generated name from its id, as anonymous types do.
     */
    private class NotationHandler implements SCMNodeHandler {

        public NotationHandler() {
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            Notation not = new Notation(config, null);

            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate(
                        "anon", "http://ns.saxonica.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", uri, name);
            }

            not.setNameCode(nameCode);
            not.setNotationSystemId(atts.getValue("", "systemId"));
            not.setNotationPublicId(atts.getValue("", "publicId"));

            components.put(id, not);
            schema.addNotation(not);
        }

        public void processElementEnd() {
            // no action?
        }

    }

    /**
     * Handles a named model group definition by reusing ModelGroupHandler's child handling: it
     * sets the inherited group field to the new definition, so its particle children are added to
     * it. It is created with the no-argument constructor, so there is no referring particle to
     * link.
     */
    private class ModelGroupDefinitionHandler extends ModelGroupHandler {

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            String id = atts.getValue("", "id");
            String name = atts.getValue("", "name");
            String uri = atts.getValue("", "targetNamespace");
            int nameCode = config.getNamePool().allocate("", uri, name);
            ModelGroupDefinition mgd = new ModelGroupDefinition(config, null);
            mgd.setNameCode(nameCode);

            components.put(id, mgd);
            schema.addGroup(mgd);
            group = mgd;
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds an AttributeUse inside a complex type or an attribute group; the declaration it uses
     * is linked later by id.
     */
    private class AttributeUseHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private AttributeUse attributeUse;
        
        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("fixed")) {
                return new FixedValueHandler(attributeUse);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            boolean required = toBoolean(atts.getValue("", "required"));
            String ref = atts.getValue("", "ref");
            String def = atts.getValue("", "default");

            attributeUse = new AttributeUse(config);
            // A complex type takes the use as non-inherited; any other container is cast to
            // AttributeGroupDecl, the only other class that creates this handler.
            if (container instanceof UserComplexType) {
                ((UserComplexType)container).addNonInheritedAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl)container).addAttributeUse(attributeUse);
            }

            // 5 = required, 3 = optional
            attributeUse.setUse(required ? (short) 5 : (short) 3);
            if (def != null) {
                attributeUse.setDefaultValue(def);
            }

            // The ref attribute is queued unconditionally; at fixup time it must name an
            // AttributeDecl, and the use takes both that declaration and its name code.
            fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds one facet of the enclosing simple type from its value attribute; assertion children
     * go to AssertionHandler for the same simple type.
     */
    private class FacetHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("assertion")) {
                return new AssertionHandler(simpleType);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            // An assert element acts only as a container: it creates no facet here, and its
            // assertion children add AssertionFacets to the simple type through AssertionHandler.
            if (!localname.equals("assert")) {
                String val = atts.getValue("", "value");
                boolean namespaceSensitive = toBoolean(atts.getValue("", "namespaceSensitive"));

                // Only namespace-sensitive facet values get a namespace context; for the rest
                // makeFacet receives null.
                SavedNamespaceContext savedNamespaceContext = null;
                if (namespaceSensitive) {
                    savedNamespaceContext = new SavedNamespaceContext(namespaceResolver, config.getNamePool());
                }

                Facet facet = Facet.makeFacet(localname, val, config, savedNamespaceContext);
                String fixed = atts.getValue("", "fixed");
                // fixed is applied only when present, so otherwise the facet keeps its own
                // setting.
                if (fixed != null) {
                    facet.setFixed(toBoolean(fixed));
                }
                if (facet instanceof PatternFacet) {
                    ((PatternFacet)facet).setDoNotMerge(true);
                }
                simpleType.addFacet(facet);
            }
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds one particle (element, wildcard or model group) with its occurrence bounds and
     * attaches it either to a model group or as a complex type's content particle.
     */
    private class ParticleHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private Particle particle;

        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * An inline sequence, choice or all child becomes this particle's target; the cast
         * requires the particle to be a ModelGroupParticle.
         */
        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("sequence")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else if (localname.equals("choice")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else if (localname.equals("all")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            if (localname.equals("elementParticle")) {
                particle = new ElementParticle(config, null);
            } else if (localname.equals("elementWildcard")) {
                particle = new ElementWildcard();
            } else if (localname.equals("modelGroupParticle")) {
                particle = new ModelGroupParticle(config, null);
            } else {
                throw new SchemaException("Unknown kind of particle " + localname);
            }

            String min = atts.getValue("", "minOccurs");
            // minOccurs defaults to 1 and is trimmed before parsing, e.g. " 0 " gives 0.
            int minOccurs = 1;
            if (min != null) {
                minOccurs = Integer.parseInt(min.trim());
            }
            particle.setMinOccurs(minOccurs);

            String max = atts.getValue("", "maxOccurs");
            // maxOccurs defaults to 1; "unbounded" gives -1. A non-numeric value fails with
            // NumberFormatException, not SchemaException.
            int maxOccurs = 1;
            if (max != null) {
                max = max.trim();
                if (max.equals("unbounded")) {
                    maxOccurs = -1;
                } else {
                    maxOccurs = Integer.parseInt(max);
                }
            }
            particle.setMaxOccurs(maxOccurs);

            // Element and wildcard particles queue a fixup for ref unconditionally; a model group
            // particle without ref gets its group from an inline child through ModelGroupHandler
            // instead.
            if (particle instanceof ElementParticle) {
                String ref = atts.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = atts.getValue("", "ref");
                if (ref != null) {
                    fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                String ref = atts.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_WILDCARD_REF));
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }

            // A complex type has a single content particle set through setParticle, while model
            // groups collect their particles with addParticle.
            if (container instanceof ModelGroup) {
                ((ModelGroup)container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setParticle(particle);
            } else {
                // ParticleHandler is created only by ComplexTypeHandler and ModelGroupHandler,
                // whose containers match the two branches above.
                throw new IllegalArgumentException(container.getClass().getName());
            }

        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Builds a sequence, choice or all group and adds its particle children to it; when created
     * for a model group particle it makes the new group that particle's target.
     */
    private class ModelGroupHandler implements SCMNodeHandler {

        /**
         * Null when created with the no-argument constructor, as for model group definitions,
         * which no inline particle points to.
         */
        private ModelGroupParticle referrer;
        /**
         * Protected so that ModelGroupDefinitionHandler can set it to the definition it creates.
         */
        protected ModelGroup group;

        public ModelGroupHandler() {
            referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            // group is set in processElementStart, before any child arrives, so the new
            // ParticleHandler gets the right container.
            if (localname.equals("elementParticle")) {
                return new ParticleHandler(group);
            } else if (localname.equals("elementWildcard")) {
                return new ParticleHandler(group);
            } else if (localname.equals("modelGroupParticle")) {
                return new ParticleHandler(group);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            if (localname.equals("sequence")) {
                group = new SequenceModelGroup();
            } else if (localname.equals("choice")) {
                group = new ChoiceModelGroup();
            } else if (localname.equals("all")) {
                group = new AllModelGroup();
            } else {
                throw new SchemaException("Unknown kind of model group " + localname);
            }

            // The particle is linked as soon as the group object exists, before the group's own
            // particles are read.
            if (referrer != null) {
                referrer.setTarget(group);
            }
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Compiles an assertion test and attaches it to a complex type as an assertion or to a simple
     * type as an AssertionFacet.
     */
    private class AssertionHandler implements SCMNodeHandler {

        private UserDefinedType container;

        public AssertionHandler(UserDefinedType container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String test = atts.getValue("", "test");
            String baseURI = atts.getValue("http://www.w3.org/XML/1998/namespace", "base");
            String defaultNS = atts.getValue("", "defaultNamespace");

            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = new IndependentContext(config);
            evaluator.setStaticContext(env);
            env.setNamespaceResolver(namespaceResolver);
            env.setBaseURI(baseURI);
            env.setDefaultElementNamespace(defaultNS);
            // A $value variable is declared only for simple types and for complex types with
            // simple content; otherwise valVar stays null and is passed as null to the Assertion.
            boolean setValue = container instanceof UserSimpleType ||
                    (container instanceof UserComplexType &&
                     ((UserComplexType)container).isSimpleContent());
            XPathVariable valVar = null;
            if (setValue) {
                valVar = env.declareVariable("", "value");
            }
            XPathExpression exp;
            try {
                exp = evaluator.createExpression(test);
            } catch (XPathException xpe) {
                throw new SchemaException(xpe);
            }

            Assertion ass = new Assertion(config, exp, valVar, test);
            ass.setBaseURI(baseURI);
            ass.setDefaultElementNamespace(defaultNS);
            ass.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));

            // A container of any other type gets nothing attached.
            if (container instanceof UserComplexType) {
                ((UserComplexType)container).addAssertion(ass);
            } else if (container instanceof UserSimpleType) {
                ((UserSimpleType)container).addFacet(new AssertionFacet(ass));
            }

        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Creates an AttributeWildcard for an attribute group or a complex type; its namespace
     * constraint is a separate top-level wildcard component linked by id.
     */
    private class AttributeWildcardHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private AttributeWildcard awc;

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }


        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            awc = new AttributeWildcard();

            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl)container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setNonInheritedAnyAttribute(awc);
            } else {
                // Only AttributeGroupHandler and ComplexTypeHandler create this handler, matching
                // the two branches above.
                throw new IllegalArgumentException(container.getClass().getName());
            }

            String ref = atts.getValue("", "ref");
            // The fixup casts the component found under ref to Wildcard, so ref must name a
            // top-level wildcard element.
            fixups.add(new Fixup(awc, ref, FIXUP_ATTRIBUTE_WILDCARD_REF));
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Collects the typed atomic values of its item children and, when the fixed element ends,
     * stores them as one fixed value on the enclosing element declaration, attribute declaration
     * or attribute use.
     */
    private class FixedValueHandler implements SCMNodeHandler {

        private SchemaComponent container;
        /**
         * Filled by ItemHandler children in document order and read by processElementEnd once all
         * items have arrived.
         */
        private List atomicValues = new ArrayList(4);

        public FixedValueHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("item")) {
                return new ItemHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            // no action
        }

        /**
         * The only processElementEnd in this loader that does work; it has to wait for the end tag
         * because the items are known only after the last child.
         */
        public void processElementEnd() {

            // Zero, one or several items are accepted: the collected list is wrapped as a
            // SequenceExtent and reduced to a single Value.
            Value val = new SequenceExtent(atomicValues).reduce();
            
            // A container of any other type is left unchanged.
            if (container instanceof ElementDecl) {
                ((ElementDecl)container).setFixedValue(val);
            } else if (container instanceof AttributeDecl) {
                ((AttributeDecl)container).setFixedValue(val);
            } else if (container instanceof AttributeUse) {
                ((AttributeUse)container).setFixedValue(val);
            }
        }

        public void appendAtomicValue(AtomicValue val) {
            atomicValues.add(val);
        }
    }

    /**
     * Turns one item element, a type name plus a lexical value, into a typed AtomicValue for the
     * enclosing FixedValueHandler.
     */
    private class ItemHandler implements SCMNodeHandler {

        private FixedValueHandler container;

        public ItemHandler(FixedValueHandler container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            String type = atts.getValue("", "type");
            // type must start with #: its first character is dropped, the rest is looked up as a
            // built-in type name in the XML Schema namespace, and the result is cast to
            // BuiltInAtomicType.
            int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));

            BuiltInAtomicType simpleType = (BuiltInAtomicType)config.getSchemaType(fp);

            String value = atts.getValue("", "value");
            String namespaceAtt = atts.getValue("", "namespace");

            AtomicValue val;
            NameChecker nameChecker = config.getNameChecker();
            try {
                // Without a namespace attribute the type converts the lexical value itself, and
                // the first item of the result is used.
                if (namespaceAtt == null) {
                    val = (AtomicValue)simpleType.getTypedValue(
                            value, null, nameChecker).next();
                } else {
                    // With a namespace attribute the value is split as a lexical QName and rebuilt
                    // with that attribute's URI; only the two namespace-sensitive types checked
                    // below are accepted, and any other raises AssertionError.
                    String[] parts;
                    parts = nameChecker.getQNameParts(value);
                    if (fp == 530) {
                        // xs:QName
                        val = new QNameValue(parts[0], namespaceAtt, parts[1]);
                    } else if (fp == 531) {
                        // xs:NOTATION
                        val = new NotationValue(parts[0], namespaceAtt, parts[1]);
                    } else {
                        throw new AssertionError("Unknown namespace-sensitive type " + type);
                    }
                }
            } catch (ValidationException err) {
                throw new SchemaException(err);
            } catch (QNameException err) {
                throw new SchemaException(err);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            container.appendAtomicValue(val);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a top-level Wildcard namespace constraint that attribute and element wildcards refer
     * to by id.
     */
    private class WildcardHandler implements SCMNodeHandler {

        public WildcardHandler() {
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            Wildcard wildcard = new Wildcard();
            String id = atts.getValue("", "id");
            // A wildcard without an id is built but not registered, so nothing can refer to it.
            if (id != null) {
                components.put(id, wildcard);
            }

            wildcard.setProcessContents(atts.getValue("", "processContents"));
            String constraintType = atts.getValue("", "constraint");
            // any leaves the new wildcard unchanged, not disallows one namespace, and enumeration
            // starts from no allowed namespaces and adds each token. The token ##absent is stored
            // as the empty string, e.g. namespaces "##absent ns1" allows "" and "ns1".
            if (constraintType.equals("any")) {
                // no action
            } else if (constraintType.equals("not")) {
                String namespaces = atts.getValue("", "namespaces");
                // For not, namespaces is treated as one value rather than a list and passed whole
                // to setDisallowedNamespace.
                if (namespaces.equals("##absent")) {
                    wildcard.setDisallowedNamespace("");
                } else {
                    wildcard.setDisallowedNamespace(namespaces);
                }
            } else if (constraintType.equals("enumeration")) {
                wildcard.setNoNamespacesAllowed();
                String namespaces = atts.getValue("", "namespaces");
                StringTokenizer tok = new StringTokenizer(namespaces);
                while (tok.hasMoreTokens()) {
                    String s = tok.nextToken();
                    if (s.equals("##absent")) {
                        wildcard.addAllowedNamespace("");
                    } else {
                        wildcard.addAllowedNamespace(s);
                    }
                }
            } else {
                // Any other constraint kind stops loading.
                throw new SchemaException("Unknown wildcard constraint " + constraintType);
            }
        }

        public void processElementEnd() {
            // no action?
        }
    }

    /**
     * Creates the state machine for a complex type and attaches it to the type in the constructor,
     * before any state is read; state children add states to it.
     */
    private class FiniteStateMachineHandler implements SCMNodeHandler {

        private FiniteStateMachine fsm = new FiniteStateMachine(true);

        public FiniteStateMachineHandler(UserComplexType container) {
            container.setFiniteStateMachine(fsm);
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {
            // no action
        }

        public void processElementEnd() {
            // no action
        }

        /**
         * Lets state and edge handlers reach the machine they add states and pending edges to.
         */
        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }

    }

    /**
     * Creates or reuses one DeterminizedState and records its final flag, occurrence limits and
     * any afterMax transition; edge children add transitions from it.
     */
    private class FiniteStateMachineStateHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            if (localname.equals("edge")) {
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            String nr = atts.getValue("", "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            if (nr.equals("0")) {
                // state 0 already exists
                state = (DeterminizedState)fsm.getInitialState();
            } else {
                // Other states are created in document order; the nr value itself is not passed to
                // the new state.
                state = new DeterminizedState(fsm);
            }
            String finall = atts.getValue("", "final");
            // A missing final attribute means the state is not final.
            state.setFinalState(finall != null && toBoolean(finall));
            String min = atts.getValue("", "minOccurs");
            String max = atts.getValue("", "maxOccurs");
            // Limits are set only when both minOccurs and maxOccurs are present, and unbounded
            // maps to -1 as for particles; e.g. minOccurs 2 with maxOccurs unbounded gives limits
            // 2 and -1.
            if (min != null && max != null) {
                int minm = Integer.parseInt(min);
                int maxm = (max.equals("unbounded") ? -1 : Integer.parseInt(max));
                state.setLimits(minm, maxm);
            }

            String afterMax = atts.getValue("", "afterMax");
            // afterMax holds a target state number; the edge is queued instead of built now
            // because that state may not exist yet. Its source number comes from nr, whereas edge
            // children use getStateNumber(), and load() looks both up with getState.
            if (afterMax != null) {
                PendingEdge pend = new PendingEdge();
                pend.machine = fsm;
                pend.termId = "##afterMax";
                pend.fromState = Integer.parseInt(nr);
                pend.toState = Integer.parseInt(afterMax);
                pendingEdges.add(pend);
            }

        }

        public void processElementEnd() {
            // no action
        }

    }

    /**
     * Queues one transition from the enclosing state: term is a component id or ##afterMax
     * resolved in load(), and to is the target state's number.
     */
    private class FiniteStateMachineEdgeHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsm;
        private DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsm, DeterminizedState state) {
            this.fsm = fsm;
            this.state = state;
        }

        public SCMNodeHandler handleChildElement(String localname) throws SchemaException  {
            return null;
        }

        public void processElementStart(String localname, AttributeCollection atts) throws SchemaException {

            String term = atts.getValue("", "term");
            int to = Integer.parseInt(atts.getValue("", "to"));

            PendingEdge pend = new PendingEdge();
            pend.machine = fsm.getFiniteStateMachine();
            pend.fromState = state.getStateNumber();
            pend.toState = to;
            pend.termId = term;
            pendingEdges.add(pend);

        }

        public void processElementEnd() {
            // no action
        }

    }

    /**
     * Only "1" and "true", after trimming, give true; null and every other string, e.g. "0",
     * "false" or "TRUE", give false.
     */
    private static boolean toBoolean(String in) {
        if (in == null) {
            return false;
        }
        in = in.trim();
        return in.equals("1") || in.equals("true");
    }

    /**
    * Parse the "final" or "block" attribute on element, complexType, or simpleType
    */

    public int parseFinalOrBlock(String att, String val, int allowed)  throws SchemaException  {
        // An absent attribute means no prohibitions.
        if (val == null) {
            return 0;
        }
        // #all returns the caller's whole mask, so its meaning depends on the caller: extension,
        // substitution and restriction for elements, only extension and restriction for complex
        // types.
        if (Whitespace.trim(val).equals("#all")) {
            return allowed;
        }
        int result = 0;
        // Otherwise each whitespace-separated token maps to its derivation constant and is OR-ed
        // in, e.g. "extension restriction" yields DERIVATION_EXTENSION | DERIVATION_RESTRICTION; a
        // repeated token changes nothing because OR-ing the same bits again has no effect.
        StringTokenizer st = new StringTokenizer(val, " \t\n\r", false);
        while (st.hasMoreTokens()) {
            String w = st.nextToken();
            int d;
            if (w.equals("union")) {
                d = SchemaType.DERIVATION_UNION;
            } else if (w.equals("list")) {
                d = SchemaType.DERIVATION_LIST;
            } else if (w.equals("restriction")) {
                d = SchemaType.DERIVATION_RESTRICTION;
            } else if (w.equals("extension")) {
                d = SchemaType.DERIVATION_EXTENSION;
            } else if (w.equals("substitution")) {
                d = SchemaType.DERIVE_BY_SUBSTITUTION;
            } else {
                throw new SchemaException("Invalid " + Err.wrap(att, Err.ATTRIBUTE) + " value " + Err.wrap(w, Err.VALUE));
            }
            // A recognised token is still rejected when its constant shares no bit with the
            // allowed mask.
            if ((d & allowed) == 0) {
                throw new SchemaException("The " + Err.wrap(att, Err.ATTRIBUTE) + " value " + Err.wrap(w, Err.VALUE) + " is not allowed here");
            }
            result |= d;
        }
        return result;
    }

    /**
     * Plain record of one transition to build in load(): the machine, the numbers of its two end
     * states and the term id, where ##afterMax marks a max transition.
     */
    private static class PendingEdge {
        public FiniteStateMachine machine;
        public int fromState;
        public int toState;
        public String termId;
    }

    /**
     * One deferred reference: apply() finds the component named by targetId, or a built-in type
     * for type codes, and sets the property chosen by the code on source. It is an inner class so
     * it can read the loader's components map.
     */
    private class Fixup {
        private Object source;
        private String targetId;
        private int property;

        public Fixup(Object source, String target, int property) {
            this.source = source;
            this.targetId = target;
            this.property = property;
        }

        public void apply() throws SchemaException {
            // A code without a matching case does nothing.
            switch (property) {
                case FIXUP_ELEMENT_TYPE: {
                    ((ElementDecl)source).setTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_ALTERNATIVE_TYPE: {
                    ((TypeAlternative)source).setTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_ATTRIBUTE_TYPE: {
                    ((AttributeDecl)source).setTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_COMPLEX_TYPE_BASE_TYPE: {
                    ((UserComplexType)source).setBaseTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE: {
                    ((UserComplexType)source).setSimpleContentTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_SIMPLE_TYPE_BASE_TYPE: {
                    ((UserSimpleType)source).setBaseTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE: {
                    ((UserListType)source).setItemTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE: {
                    ((UserUnionType)source).addMemberTypeReference(makeTypeReference(targetId));

                    break;
                }
                case FIXUP_ATTRIBUTE_USE_DECLARATION: {
                    // The target must be an AttributeDecl, since its name code is read through
                    // that cast and copied onto the use.
                    SchemaComponent decl = (SchemaComponent)components.get(targetId);
                    ((AttributeUse)source).setTarget(decl);
                    ((AttributeUse)source).setNameCode(((AttributeDecl)decl).getNameCode());

                    break;
                }
                case FIXUP_ATTRIBUTE_WILDCARD_REF: {
                    SchemaComponent decl = (SchemaComponent)components.get(targetId);
                    ((AttributeWildcard)source).setWildcard((Wildcard)decl);

                    break;
                }
                case FIXUP_ELEMENT_PARTICLE_REF: {
                    SchemaComponent decl = (SchemaComponent)components.get(targetId);
                    ((ElementParticle)source).setTarget(decl);
                    ((ElementParticle)source).setNameCode(((ElementDecl)decl).getNameCode());

                    break;
                }
                case FIXUP_ELEMENT_WILDCARD_REF: {
                    SchemaComponent decl = (SchemaComponent)components.get(targetId);
                    ((ElementWildcard)source).setWildcard((Wildcard)decl);

                    break;
                }
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP: {
                    // Only the head's fingerprint is stored on the member here; load() completes
                    // the group afterwards through fixupSubstitutionGroup.
                    ElementDecl targetDecl = (ElementDecl)components.get(targetId);
                    int targetFP = targetDecl.getFingerprint();
                    ((ElementDecl)source).setSubstitutionGroupHead(targetFP);
                    break;
                }
                case FIXUP_MODEL_GROUP_PARTICLE_REF: {
                    SchemaComponent decl = (SchemaComponent)components.get(targetId);
                    ((ModelGroupParticle)source).setTarget(decl);
                    ((ModelGroupParticle)source).setNameCode(((ModelGroupDefinition)decl).getNameCode());

                    break;
                }
                case FIXUP_KEYREF_KEY: {
                    // The keyref keeps both the referenced constraint and that constraint's
                    // fingerprint.
                    IdentityConstraint decl = (IdentityConstraint)components.get(targetId);
                    ((KeyRef)source).setTargetKey(decl);
                    ((KeyRef)source).setReferFingerprint(decl.getFingerprint());

                    break;
                }
            }
        }
    }

    /**
     * Builds a TypeReference with its target already set, since every component exists when fixups
     * run; the # cases handled directly in the handlers create references from a fingerprint
     * alone.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
            int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", targetId.substring(1));
            SchemaType schemaType = config.getSchemaType(fp);
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(schemaType);
            return ref;
        } else {
            // must be a user-defined type
            SchemaType st = (SchemaType)components.get(targetId);
            // targetId must be the id of a SchemaType registered in components; the reference
            // takes that type's fingerprint.
            int fp = st.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(st);
            return ref;
        }
    }

    /**
     * args[0] = SCM source file,
     * args[1] = instance document to be validated using the preceding
     */
    public static void main(String[] args) throws Exception {
        // Loads the schema from the SCM file and registers it with a fresh configuration, then
        // builds the instance document with validation switched on.
        StreamSource ss = new StreamSource(new File(args[0]));
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        SchemaModelLoader loader = new SchemaModelLoader(config);
        PreparedSchema schema = loader.load(ss);
        config.addSchema(schema);
        // strict validation
        config.setSchemaValidationMode(1);
        // Nothing is printed: the run either ends quietly or ends with the exception thrown while
        // building the document.
        config.buildDocument(new StreamSource(args[1]));
    }
}
