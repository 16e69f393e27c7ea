/*
 * Keeps the XQJ view of a query's static context as integer codes and strings, stored in an inner
 * container that several contexts can share through a reference count and copy on write. A context
 * is built either from an engine StaticContext, whose enum values are translated into XQJ codes 1
 * and 2, or from another XQStaticContext. A context of this class shares its container after
 * validation, while a context of another class is copied property by property through validating
 * setters. copyToInternalContext goes the other way and writes the settings back into an engine
 * StaticContext's module defaults. Every public mutator calls startUpdate before changing
 * anything, so a shared container is duplicated first, and all reads and writes synchronize on the
 * outer object.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.util.ObjectUtility;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery3.ExtStaticContext;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItemType;
import com.ellefen.xquery3.XQStaticContext;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;

/**
 * Serves both as the public XQJ static context and as the bridge that fills an engine
 * StaticContext, so every property must survive the trip from engine values to XQJ codes and back.
 */
class DDXQStaticContext implements XQStaticContext, ExtStaticContext {

    /**
     * Plain value holder behind one or more DDXQStaticContext instances; its private setters
     * assert the container is unshared, so only startUpdate-protected callers may use them.
     */
    private static class StaticContextContainer {
        private String baseURI;
        private int bindingMode;
        private int boundarySpacePolicy;
        private int constructionMode;
        private XQItemType contextItemType;
        private int copyNamespaceModeInherit;
        private int copyNamespaceModePreserve;
        private String defaultCollation;
        private String defaultElementTypeNamespace;
        private String defaultFunctionNamespace;
        private int defaultOrderForEmptySequences;
        private int holdability;
        private int orderingMode;
        private int queryLanguageTypeAndVersion;
        private int queryTimeout;
        private int scrollability;
        private int updatability;
        /**
         * Maps namespace prefix to URI string; declareNamespace keeps empty URIs out by removing
         * the prefix instead.
         */
        private HashMap namespaces = new HashMap();
        /**
         * Maps option QName to its string value, filled from the engine's option declarations and
         * read by getOption.
         */
        private HashMap options = new HashMap();
        /**
         * Counts the DDXQStaticContext instances using this container; it starts at 1 in both
         * constructors and rises when the sharing constructor adopts an existing container.
         */
        private int referenceCount;

        private StaticContextContainer() {
            referenceCount = 1;
        }

        /**
         * Duplicates every property for copy on write; the two maps are cloned so later puts do
         * not leak back into the shared original, while contextItemType is the same reference in
         * both.
         */
        private StaticContextContainer(StaticContextContainer container) {
            referenceCount = 1;
            baseURI = container.baseURI;
            bindingMode = container.bindingMode;
            boundarySpacePolicy = container.boundarySpacePolicy;
            constructionMode = container.constructionMode;
            contextItemType = container.contextItemType;
            copyNamespaceModeInherit = container.copyNamespaceModeInherit;
            copyNamespaceModePreserve = container.copyNamespaceModePreserve;
            defaultCollation = container.defaultCollation;
            defaultElementTypeNamespace = container.defaultElementTypeNamespace;
            defaultFunctionNamespace = container.defaultFunctionNamespace;
            defaultOrderForEmptySequences = container.defaultOrderForEmptySequences;
            holdability = container.holdability;
            orderingMode = container.orderingMode;
            queryLanguageTypeAndVersion = container.queryLanguageTypeAndVersion;
            queryTimeout = container.queryTimeout;
            scrollability = container.scrollability;
            updatability = container.updatability;
            namespaces = (HashMap) container.namespaces.clone();
            options = (HashMap) container.options.clone();
        }

        /**
         * The check flag is passed through to the validator; binding mode codes 0 and 1 pass and
         * any other value raises XQJ0054 whatever check is.
         */
        private void setBindingMode(int bindingMode, boolean check) throws XQException {
            assert referenceCount == 1;
            validateBindingMode(bindingMode, check);
            this.bindingMode = bindingMode;
        }

        private void validateBindingMode(int bindingMode, boolean check) throws XQException {
            // throws XQJ0054 if the specified binding mode is not supported
            switch (bindingMode) {
                case 0:
                case 1:
                    // supported
                    break;
                default:
                    throw Util.createXQException("XQJ0054"); //NOI18N
            }
        }

        /**
         * Validation runs before assignment, so a rejected value leaves the previous holdability
         * in place.
         */
        private void setHoldability(int holdability, boolean check) throws XQException {
            assert referenceCount == 1;
            validateHoldability(holdability, check);
            this.holdability = holdability;

        }

        /**
         * With check true only code 1 passes and 2 raises XQJ0002; with check false both 1 and 2
         * are stored; any other value raises XQJ0039 either way.
         */
        private void validateHoldability(int holdability, boolean check) throws XQException {
            switch (holdability) {
                case 1:
                    // supported
                    break;
                case 2:
                    // throws XQJ0002 if the specified holdability is not supported
                    if (check) {
                        throw Util.createXQException("XQJ0002"); //NOI18N
                    }
                    break;
                default:
                    // throws XQJ0039 if an invalid value is used	
                    throw Util.createXQException("XQJ0039"); //NOI18N
            }
        }

        private void setQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion, boolean check) throws XQException {
            assert referenceCount == 1;
            validateQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, check);
            this.queryLanguageTypeAndVersion = queryLanguageTypeAndVersion;
        }

        /**
         * With check true: 1 passes, 2 or a negative value raises XQJ0003, and any other value (0
         * or above 2) raises XQJ0000. With check false: 1 and 2 pass, any other non-negative value
         * raises XQJ0040, and a negative value passes through.
         */
        private void validateQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion, boolean check) throws XQException {
            switch (queryLanguageTypeAndVersion) {
                case 2:
                    if (check) {
                        throw Util.createXQException("XQJ0003"); //NOI18N
                    }
                    break;
                case 1:
                    // supported
                    break;
                default:
                    if (check) {
                        if (queryLanguageTypeAndVersion < 0) {
                            throw Util.createXQException("XQJ0003"); //NOI18N
                        } else {
                            throw Util.createXQException("XQJ0000"); //NOI18N
                        }

                    }
                    else if (queryLanguageTypeAndVersion >= 0) {
                        throw Util.createXQException("XQJ0040"); //NOI18N
                    }
            }
        }

        private void setQueryTimeout(int queryTimeout, boolean check) throws XQException {
            assert referenceCount == 1;
            validateQueryTimeout(queryTimeout, check);
            this.queryTimeout = queryTimeout;
        }

        /**
         * Zero is allowed and is the default set in initFromStaticContext; only negative seconds
         * raise XQJ0056, regardless of check.
         */
        private void validateQueryTimeout(int queryTimeout, boolean check) throws XQException {
            if (queryTimeout < 0) {
                throw Util.createXQException("XQJ0056"); //NOI18N
            }
        }

        private void setScrollability(int scrollability, boolean check) throws XQException {
            assert referenceCount == 1;
            validateScrollability(scrollability, check);
            this.scrollability = scrollability;
        }

        /**
         * Codes 1 and 2 pass; anything else, such as 0 or 3, raises XQJ0041.
         */
        private void validateScrollability(int scrollability, boolean check) throws XQException {
            switch (scrollability) {
                case 1:
                case 2:
                    // supported
                    break;
                default:
                    // throws XQJ0041 if the specified scrollability is not supported	
                    throw Util.createXQException("XQJ0041"); //NOI18N
            }
        }

        private void setUpdatability(int updatability, boolean check) throws XQException {
            assert referenceCount == 1;
            validateUpdatability(updatability, check);
            this.updatability = updatability;
        }

        /**
         * Only code 1 passes; any other updatability raises XQJ0042.
         */
        private void validateUpdatability(int updatability, boolean check) throws XQException {
            switch (updatability) {
                case 1:
                    // supported
                    break;
                default:
                    // throws XQJ0042 if the specified updatability is not supported	
                    throw Util.createXQException("XQJ0042"); //NOI18N
            }
        }

        private void setBoundarySpacePolicy(int boundarySpacePolicy, boolean check) throws XQException {
            assert referenceCount == 1;
            validateBoundarySpacePolicy(boundarySpacePolicy, check);
            this.boundarySpacePolicy = boundarySpacePolicy;
        }

        /**
         * Codes 1 and 2 are the two values initFromStaticContext can produce; any other raises
         * XQJ0052.
         */
        private void validateBoundarySpacePolicy(int boundarySpacePolicy, boolean check) throws XQException {
            switch (boundarySpacePolicy) {
                case 1:
                case 2:
                    // supported
                    break;
                default:
                    // throws XQJ0052 if an invalid value is used	
                    throw Util.createXQException("XQJ0052"); //NOI18N
            }
        }

        private void setConstructionMode(int constructionMode, boolean check) throws XQException {
            assert referenceCount == 1;
            validateConstructionMode(constructionMode, check);
            this.constructionMode = constructionMode;
        }

        /**
         * Codes 1 and 2 match what initFromStaticContext produces from the engine's construction
         * mode; any other raises XQJ0050.
         */
        private void validateConstructionMode(int constructionMode, boolean check) throws XQException {
            switch (constructionMode) {
                case 1:
                case 2:
                    // supported
                    break;
                default:
                    // throws XQJ0050 if an invalid value is used	
                    throw Util.createXQException("XQJ0050"); //NOI18N
            }
        }

        private void setCopyNamespacesModeInherit(int copyNamespaceModeInherit, boolean check) throws XQException {
            assert referenceCount == 1;
            validateCopyNamespacesModeInherit(copyNamespaceModeInherit, check);
            this.copyNamespaceModeInherit = copyNamespaceModeInherit;
        }

        /**
         * Codes 1 and 2 match the inherit flag being on or off; anything else raises XQJ0048.
         */
        private void validateCopyNamespacesModeInherit(int copyNamespaceModeInherit, boolean check) throws XQException {
            switch (copyNamespaceModeInherit) {
                case 1:
                case 2:
                    // supported
                    break;
                default:
                    // throws XQJ0048 if an invalid value is used	
                    throw Util.createXQException("XQJ0048"); //NOI18N
            }
        }

        private void setCopyNamespacesModePreserve(int copyNamespaceModePreserve, boolean check) throws XQException {
            assert referenceCount == 1;
            validateCopyNamespacesModePreserve(copyNamespaceModePreserve, check);
            this.copyNamespaceModePreserve = copyNamespaceModePreserve;

        }

        /**
         * Codes 1 and 2 match the preserve flag being on or off; anything else raises XQJ0084.
         */
        private void validateCopyNamespacesModePreserve(int copyNamespaceModePreserve, boolean check) throws XQException {
            switch (copyNamespaceModePreserve) {
                case 1:
                case 2:
                    // supported
                    break;
                default:
                    // throws XQJ0084 if an invalid value is used	
                    throw Util.createXQException("XQJ0084"); //NOI18N
            }
        }

        /**
         * Re-runs every validator against the stored values without changing them; the sharing
         * constructor calls it with check true, so a value a public setter stored with check
         * false, such as holdability 2, fails here with XQJ0002.
         */
        private void validate(boolean check) throws XQException {
            validateBindingMode(bindingMode, check);
            validateHoldability(holdability, check);
            validateQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, check);
            validateQueryTimeout(queryTimeout, check);
            validateScrollability(scrollability, check);
            validateUpdatability(updatability, check);
            validateBoundarySpacePolicy(boundarySpacePolicy, check);
            validateConstructionMode(constructionMode, check);
            validateCopyNamespacesModeInherit(copyNamespaceModeInherit, check);
            validateCopyNamespacesModePreserve(copyNamespaceModePreserve, check);
        }

        /**
         * Adds each option declaration under a QName built from its name; existing entries are
         * overwritten or kept, never cleared, so repeated calls accumulate options.
         */
        private void copyFromStaticContext(StaticContext context) {
            OptionDecls xqj3OptionDecls = context.getOptionDecls();
            if (xqj3OptionDecls != null) {
                Iterator it = xqj3OptionDecls.getAllOptionDecls();
                while (it.hasNext()) {
                    OptionDecl option = (OptionDecl) it.next();
                    QName optionName = Util.createQName(option.getName());
                    String optionValue = option.getValue();
                    options.put(optionName, optionValue);
                }
            }

            // The main module's base URI replaces the current one only when a main module exists;
            // otherwise baseURI keeps whatever it held.
            if (context.getMainModule() != null) baseURI = context.getMainModule().getBaseURI();
        }

        /**
         * Fills a fresh container from engine defaults; the six XQJ-only properties get fixed
         * starting values because the engine context does not carry them.
         */
        private void initFromStaticContext(StaticContext xqj3Context) {
            assert referenceCount == 1;

            //default XQJ settings
            bindingMode = 0;
            scrollability = 1;
            updatability = 1;
            queryTimeout = 0;
            holdability = 1;
            queryLanguageTypeAndVersion = 1;    

            // Module defaults supply the prolog-level settings; each engine enum is mapped to XQJ
            // code 1 or 2 below.
            StaticContext.ModuleProperties defaults = xqj3Context.getModuleDefaults();
            baseURI = defaults.getBaseURI();

            switch (defaults.getBoundarySpacePolicy()) {
                case BoundarySpaceDecl.PRESERVE:
                    boundarySpacePolicy = 1;
                    break;
                case BoundarySpaceDecl.STRIP:
                    boundarySpacePolicy = 2;
                    break;
                default:
                    // An unexpected engine value trips this assertion; with assertions disabled
                    // the field keeps 0, which later validation rejects.
                    assert false;
            }



            switch (defaults.getConstructionMode()) {
                case ConstructionDecl.PRESERVE:
                    constructionMode = 1;
                    break;
                case ConstructionDecl.STRIP:
                    constructionMode = 2;
                    break;
                default:                
                    assert false;
            }
            
            // The engine type is wrapped in a DDXQItemType so copyToInternalContext can unwrap it
            // again with getXQType; no engine type leaves the XQJ value null.
            if (xqj3Context.getContextItemType() != null) {
                contextItemType = new DDXQItemType(xqj3Context.getContextItemType());
            } else {
                contextItemType = null;
            }

            if (defaults.isCopyNamespacesInheritModeEnabled()) {
                copyNamespaceModeInherit = 1;
            } else {
                copyNamespaceModeInherit = 2;
            }

            if (defaults.isCopyNamespacesPreserveModeEnabled()) {
                copyNamespaceModePreserve = 1;
            } else {
                copyNamespaceModePreserve = 2;
            }

            defaultCollation = defaults.getDefaultCollation();

            defaultElementTypeNamespace = defaults.getDefaultElementTypeNamespace();
            // A null namespace is stored as the empty string, and copyToInternalContext turns the
            // empty string back into null.
            defaultElementTypeNamespace = (defaultElementTypeNamespace == null) ? "" : defaultElementTypeNamespace; //NOI18N

            defaultFunctionNamespace = defaults.getDefaultFunctionNamespace();
            defaultFunctionNamespace = (defaultFunctionNamespace == null) ? "" : defaultFunctionNamespace; //NOI18N

            switch (defaults.getDefaultEmptyOrder()) {
                case OrderSpec.GREATEST:
                    defaultOrderForEmptySequences = 1;
                    break;
                case OrderSpec.LEAST:
                    defaultOrderForEmptySequences = 2;
                    break;
                default:
                    assert false;
            }

            // Copies each prefix and its URI as reported by the module defaults into the namespace
            // map.
            Iterator it = defaults.getNamespacePrefixes(true,false);
            while (it.hasNext()) {
                String prefix = (String)it.next();
                String uri = defaults.getNamespaceURI(prefix);
                namespaces.put(prefix, uri);
            }
            
            switch (defaults.getOrderingMode()) {
                case OrderingModeDecl.ORDERED:
                    orderingMode = 1;
                    break;
                case OrderingModeDecl.UNORDERED:
                    orderingMode = 2;
                    break;
                default:
                    assert false;
            }
            // Runs last so a main module's base URI overrides the default one read above, and so
            // option declarations are collected into the options map.
            copyFromStaticContext(xqj3Context);
        }
    }

    /**
     * Never null after construction; startUpdate may swap it for a private copy before any write.
     */
    private StaticContextContainer _container;

    /**
     * Pushes this context's settings into the engine context's module defaults, reversing the
     * mappings done in initFromStaticContext; the container is read under this object's lock so a
     * concurrent setter cannot swap it midway.
     */
    synchronized void copyToInternalContext(StaticContext xqj3Context) throws XQException {
        if (_container.contextItemType != null) {
            // Only a DDXQItemType can be unwrapped here; a null context item type clears the
            // engine setting rather than leaving an old one.
            xqj3Context.setContextItemType(((DDXQItemType) _container.contextItemType).getXQType());
        } else {
            xqj3Context.setContextItemType(null);
        }

        StaticContext.ModuleProperties defaults = xqj3Context.getModuleDefaults();
        
        // Handed on through getBaseURI, so the query sees the base URI this context reports
        // (the current directory when unset).
        defaults.setBaseURI(getBaseURI());
        // XQJ codes 1 and 2 become the engine's numeric constants passed below; any other code
        // only trips the assertion and leaves the engine value unchanged.
        switch (_container.boundarySpacePolicy) {
            case 1:
                defaults.setBoundarySpacePolicy(2000);
                break;
            case 2:
                defaults.setBoundarySpacePolicy(2001);
                break;
            default:
                assert false;
        }
        switch (_container.constructionMode) {
            case 1:
                defaults.setConstructionMode(2000);
                break;
            case 2:
                defaults.setConstructionMode(2001);
                break;
            default:
                assert false;
        }
        if (_container.copyNamespaceModeInherit == 1) {
            defaults.setCopyNamespacesInheritMode(true);
        } else {
            defaults.setCopyNamespacesInheritMode(false);
        }
        if (_container.copyNamespaceModePreserve == 1) {
            defaults.setCopyNamespacesPreserveMode(true);
        } else {
            defaults.setCopyNamespacesPreserveMode(false);
        }
        defaults.setDefaultCollation(_container.defaultCollation);
        // An empty namespace is handed over as null, the reverse of the empty-string substitution
        // made when reading from the engine.
        defaults.setDefaultElementTypeNamespace(2, 
                                            (_container.defaultElementTypeNamespace.length() == 0?null:_container.defaultElementTypeNamespace));
        defaults.setDefaultFunctionNamespace(2, 
                                            (_container.defaultFunctionNamespace.length() == 0?null:_container.defaultFunctionNamespace));
        // Code 1 is turned into 1500 and code 2 into 1501 for the engine's empty-order setting.
        switch (_container.defaultOrderForEmptySequences) {
            case 1:
                defaults.setDefaultEmptyOrder(1500);
                break;
            case 2:
                defaults.setDefaultEmptyOrder(1501);
                break;
            default:
                assert false;
        }
        // Namespaces are added one at a time, so an XQueryException partway leaves the earlier
        // ones applied and skips the ordering mode step, and is rethrown as an XQException.
        try {
            for (Iterator it = _container.namespaces.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String prefix = (String) entry.getKey();
                String uri = (String) entry.getValue();
                defaults.addNamespace(2, prefix,  (uri.length() == 0? null:uri));
            }
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }

        // Code 1 becomes 2210 and code 2 becomes 2211 for the engine's ordering mode.
        switch (_container.orderingMode) {
            case 1:
                defaults.setOrderingMode(2210);
                break;
            case 2:
                defaults.setOrderingMode(2211);
                break;
            default:
                assert false;
        }
    }

    /**
     * Starts from an unshared container and loads it entirely from the engine context.
     */
    DDXQStaticContext(StaticContext internalContext) {
        _container = new StaticContextContainer();
        _container.initFromStaticContext(internalContext);
    }

    /**
     * Two paths: another DDXQStaticContext lends its container, while any other implementation has
     * each property read through its getters and stored here.
     */
    DDXQStaticContext(XQStaticContext staticContext) throws XQException {
        if (staticContext instanceof DDXQStaticContext) {
            // Locks the source so its container cannot be swapped by startUpdate while it is
            // validated and its count raised.
            synchronized (staticContext) {
            _container = ((DDXQStaticContext) staticContext)._container;
            // The count is raised only after validation succeeds, so a rejected source container
            // is left with its old count.
            _container.validate(true); // throws XQJ exceptions for unsupported property values
            _container.referenceCount++;
            }
        } else {
            // The six XQJ-only properties go through the container setters with check true, so for
            // example holdability 2 raises XQJ0002 here even though setHoldability would accept
            // it.
            _container = new StaticContextContainer();
            _container.setBindingMode(staticContext.getBindingMode(), true);
            _container.setScrollability(staticContext.getScrollability(), true);
            _container.setUpdatability(staticContext.getUpdatability(), true);
            _container.setQueryTimeout(staticContext.getQueryTimeout(), true);
            _container.setHoldability(staticContext.getHoldability(), true);
            _container.setQueryLanguageTypeAndVersion(staticContext.getQueryLanguageTypeAndVersion(), true);

            // The remaining properties use the public setters; the container is still unshared, so
            // startUpdate copies nothing, and a null base URI, collation or namespace from the
            // source is rejected by checkNullParam.
            setBaseURI(staticContext.getBaseURI());
            setContextItemStaticType(DDXQItemType.createDDXQItemType(staticContext.getContextItemStaticType()));
            _container.setBoundarySpacePolicy(staticContext.getBoundarySpacePolicy(), true);
            _container.setConstructionMode(staticContext.getConstructionMode(), true);
            _container.setCopyNamespacesModeInherit(staticContext.getCopyNamespacesModeInherit(), true);
            _container.setCopyNamespacesModePreserve(staticContext.getCopyNamespacesModePreserve(), true);
            setDefaultCollation(staticContext.getDefaultCollation());
            setDefaultElementTypeNamespace(staticContext.getDefaultElementTypeNamespace());
            setDefaultFunctionNamespace(staticContext.getDefaultFunctionNamespace());
            setDefaultOrderForEmptySequences(staticContext.getDefaultOrderForEmptySequences());
            setOrderingMode(staticContext.getOrderingMode());

            // Each prefix is redeclared here; a prefix whose URI is the empty string is not
            // stored, because declareNamespace removes it instead.
            String[] namespaces = staticContext.getNamespacePrefixes();
            if (namespaces != null) {
                for (int i = 0; i < namespaces.length; ++i) {
                    declareNamespace(namespaces[i], staticContext.getNamespaceURI(namespaces[i]));
                }
            }
        }
    }

    // copy on write: a container shared with other contexts is duplicated before it is modified
    private void startUpdate() {
        // After this step the context owns a container with count 1, which is what the container
        // setters assert.
        if (_container.referenceCount > 1) {
            StaticContextContainer old = _container;
            _container = new StaticContextContainer(old);
        }
        assert _container.referenceCount == 1;
    }

    /**
     * Computed on each call when unset, so the value follows the process's current working
     * directory.
     */
    public synchronized String getBaseURI() {
        if (_container.baseURI == null)
            return new File(".").toURI().normalize().toString();
        else
            return _container.baseURI;
    }

    public synchronized int getBindingMode() {
        return _container.bindingMode;
    }

    public synchronized int getBoundarySpacePolicy() {
        return _container.boundarySpacePolicy;
    }

    public synchronized int getConstructionMode() {
        return _container.constructionMode;
    }

    public synchronized XQItemType getContextItemStaticType() {
        return _container.contextItemType;
    }

    public synchronized int getCopyNamespacesModeInherit() {
        return _container.copyNamespaceModeInherit;
    }

    public synchronized int getCopyNamespacesModePreserve() {
        return _container.copyNamespaceModePreserve;
    }

    public synchronized String getDefaultCollation() {
        return _container.defaultCollation;
    }

    public synchronized String getDefaultElementTypeNamespace() {
        return _container.defaultElementTypeNamespace;
    }

    public synchronized String getDefaultFunctionNamespace() {
        return _container.defaultFunctionNamespace;
    }

    public synchronized int getDefaultOrderForEmptySequences() {
        return _container.defaultOrderForEmptySequences;
    }

    public synchronized int getHoldability() {
        return _container.holdability;
    }

    /**
     * Order follows HashMap iteration, not declaration order; an empty map yields an empty array,
     * never null.
     */
    public synchronized String[] getNamespacePrefixes() {
        Set prefixes = _container.namespaces.keySet();
        String[] result = new String[prefixes.size()];
        int i = 0;
        for (Iterator it = prefixes.iterator(); it.hasNext();) {
            String prefix = (String) it.next();
            result[i++] = prefix;
        }
        return result;
    }

    /**
     * A null prefix is rejected by checkNullParam; an unknown prefix raises XQJ0027 with the
     * prefix as its argument rather than returning null.
     */
    public synchronized String getNamespaceURI(String namespacePrefix) throws XQException {
        Util.checkNullParam(namespacePrefix);
        String uri = (String) _container.namespaces.get(namespacePrefix);
        if (uri == null) {
            // throws XQJ0027 if no namespace is found for the specified prefix
            throw Util.createXQException("XQJ0027", new Object[]{namespacePrefix}); //NOI18N
        }
        return uri;
    }

    public synchronized int getOrderingMode() {
        return _container.orderingMode;
    }

    public synchronized int getQueryLanguageTypeAndVersion() {
        return _container.queryLanguageTypeAndVersion;
    }

    public synchronized int getQueryTimeout() {
        return _container.queryTimeout;
    }

    public synchronized int getScrollability() {
        return _container.scrollability;
    }

    public synchronized int getUpdatability() {
        return _container.updatability;
    }

    /**
     * Copies into a private container, so engine option declarations and the main module base URI
     * never alter contexts sharing the old one.
     */
    synchronized void setInternalStaticContext(StaticContext sc) {
        assert sc != null;
        startUpdate();
        _container.copyFromStaticContext(sc);
    }

    /**
     * Both arguments are checked for null before startUpdate, so a rejected call never copies the
     * container.
     */
    public synchronized void declareNamespace(String namespacePrefix, String namespaceURI) throws XQException {
        Util.checkNullParam(namespacePrefix);
        Util.checkNullParam(namespaceURI);
        startUpdate();
        // An empty URI undeclares the prefix instead of binding it, so getNamespaceURI then raises
        // XQJ0027 for that prefix.
        if (namespaceURI.equals("")) {
            _container.namespaces.remove(namespacePrefix);
        } else
            _container.namespaces.put(namespacePrefix, namespaceURI);
    }

    public synchronized void setBaseURI(String baseURI) throws XQException {
        Util.checkNullParam(baseURI);
        startUpdate();
        _container.baseURI = baseURI;
    }

    public synchronized void setBindingMode(int bindingMode) throws XQException {
        startUpdate();
        _container.setBindingMode(bindingMode, false);
    }

    public synchronized void setBoundarySpacePolicy(int boundarySpacePolicy) throws XQException {
        startUpdate();
        _container.setBoundarySpacePolicy(boundarySpacePolicy, false);
    }

    public synchronized void setConstructionMode(int constructionMode) throws XQException {
        startUpdate();
        _container.setConstructionMode(constructionMode, false);
    }

    /**
     * Accepts null and any XQItemType without checks; copyToInternalContext later expects a
     * DDXQItemType when the value is not null.
     */
    public synchronized void setContextItemStaticType(XQItemType type) {
        startUpdate();
        _container.contextItemType = type;
    }

    public synchronized void setCopyNamespacesModeInherit(int copyNamespacesModeInherit) throws XQException {
        startUpdate();
        _container.setCopyNamespacesModeInherit(copyNamespacesModeInherit, false);
    }

    public synchronized void setCopyNamespacesModePreserve(int copyNamespacesModePreserve) throws XQException {
        startUpdate();
        _container.setCopyNamespacesModePreserve(copyNamespacesModePreserve, false);
    }

    public synchronized void setDefaultCollation(String defaultCollationURI) throws XQException {
        Util.checkNullParam(defaultCollationURI);
        startUpdate();
        _container.defaultCollation = defaultCollationURI;
    }

    /**
     * Any non-null string is stored, including the empty string, which copyToInternalContext hands
     * over as null.
     */
    public synchronized void setDefaultElementTypeNamespace(String defaultElementTypeNamespaceURI) throws XQException {
        Util.checkNullParam(defaultElementTypeNamespaceURI);
        startUpdate();

        _container.defaultElementTypeNamespace = defaultElementTypeNamespaceURI;
    }

    public synchronized void setDefaultFunctionNamespace(String defaultFunctionNamespaceURI) throws XQException {
        Util.checkNullParam(defaultFunctionNamespaceURI);
        startUpdate();

        _container.defaultFunctionNamespace = defaultFunctionNamespaceURI;
    }

    /**
     * startUpdate runs before the check, so an invalid value still duplicates a shared container
     * though no field changes; codes 1 and 2 are stored and others raise XQJ0046.
     */
    public synchronized void setDefaultOrderForEmptySequences(int defaultOrderForEmptySequences) throws XQException {
        startUpdate();

        switch (defaultOrderForEmptySequences) {
            case 1:
            case 2:
                _container.defaultOrderForEmptySequences = defaultOrderForEmptySequences;
                break;
            default:
                throw Util.createXQException("XQJ0046"); //NOI18N	
        }
    }

    public synchronized void setHoldability(int holdability) throws XQException {
        startUpdate();
        _container.setHoldability(holdability, false);
    }

    /**
     * Same order as setDefaultOrderForEmptySequences: the container is unshared first, then codes
     * 1 and 2 are stored and others raise XQJ0044.
     */
    public synchronized void setOrderingMode(int orderingMode) throws XQException {
        startUpdate();
        switch (orderingMode) {
            case 1:
            case 2:
                _container.orderingMode = orderingMode;
                break;
            default:
                throw Util.createXQException("XQJ0044"); //NOI18N	
        }
    }

    /**
     * Uses check false, so code 2 is accepted here while the foreign-context constructor and the
     * sharing constructor's validate reject it with XQJ0003.
     */
    public synchronized void setQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion) throws XQException {
        startUpdate();
        _container.setQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, false);
    }

    /**
     * Stored as seconds; negatives raise XQJ0056 and zero is kept as the value
     * initFromStaticContext also uses.
     */
    public synchronized void setQueryTimeout(int seconds) throws XQException {
        startUpdate();
        _container.setQueryTimeout(seconds, false);
    }

    public synchronized void setScrollability(int scrollability) throws XQException {
        startUpdate();
        _container.setScrollability(scrollability, false);
    }

    public synchronized void setUpdatability(int updatability) throws XQException {
        startUpdate();
        _container.setUpdatability(updatability, false);
    }

    /**
     * Compares property by property through the synchronized getters, so each read takes its own
     * lock rather than one lock for the whole comparison.
     */
    public boolean equals(Object obj) {
        // Avoid this comparison if possible
        if (obj instanceof DDXQStaticContext && ObjectUtility.equals(_container, ((DDXQStaticContext) obj)._container)) return true;

        if (!(obj instanceof DDXQStaticContext)) return false;

        DDXQStaticContext o = (DDXQStaticContext) obj;

        // If the static contexts have different properties, they cannot be equal
        if (getConstructionMode() != o.getConstructionMode()) return false;
        if (getOrderingMode() != o.getOrderingMode()) return false;
        if (getDefaultOrderForEmptySequences() != o.getDefaultOrderForEmptySequences()) return false;
        if (getBoundarySpacePolicy() != o.getBoundarySpacePolicy()) return false;
        if (getCopyNamespacesModePreserve() != o.getCopyNamespacesModePreserve()) return false;
        if (getCopyNamespacesModeInherit() != o.getCopyNamespacesModeInherit()) return false;
        if (getBindingMode() != o.getBindingMode()) return false;
        if (getHoldability() != o.getHoldability()) return false;
        if (getQueryLanguageTypeAndVersion() != o.getQueryLanguageTypeAndVersion()) return false;
        if (getScrollability() != o.getScrollability()) return false;
        if (getUpdatability() != o.getUpdatability()) return false;
        if (getQueryTimeout() != o.getQueryTimeout()) return false;
        if (!ObjectUtility.equals(getDefaultElementTypeNamespace(), o.getDefaultElementTypeNamespace())) return false;
        if (!ObjectUtility.equals(getDefaultFunctionNamespace(), o.getDefaultFunctionNamespace())) return false;
        if (!ObjectUtility.equals(getDefaultCollation(), o.getDefaultCollation())) return false;
        // Uses getBaseURI, so two contexts with no base URI compare equal because both report the
        // same working directory URI.
        if (!ObjectUtility.equals(getBaseURI(), o.getBaseURI())) return false;

        // Compare namespace declarations
        try {
            String[] prefixes1 = getNamespacePrefixes();
            String[] prefixes2 = o.getNamespacePrefixes();
            // Same prefix count plus each of this context's prefixes resolving to an equal URI in
            // the other implies the same prefix set; a prefix missing from the other raises
            // XQJ0027, caught below as false.
            if (prefixes1 == null || prefixes2 == null) return false;
            if (prefixes1.length != prefixes2.length) return false;

            String prefix;
            for (int i = 0; i < prefixes1.length; i++) {
                prefix = prefixes1[i];
                if (!ObjectUtility.equals(getNamespaceURI(prefix), o.getNamespaceURI(prefix))) return false;
            }

        } catch (XQException e) {
            return false;
        }

        // Compare Context item type!
        try {
            // Both types are converted to DDXQItemType and compared by their engine types, with
            // null on either side handled by the null checks.
            DDXQItemType item1 = DDXQItemType.createDDXQItemType(getContextItemStaticType());
            DDXQItemType item2 = DDXQItemType.createDDXQItemType(o.getContextItemStaticType());

            if (!ObjectUtility.equals((item1 == null ? null : item1.getXQType()), (item2 == null ? null : item2.getXQType()))) return false;
        } catch (XQException e2) {
            return false;
        }

        // All checks passed
        return true;
    }

    /**
     * Returns null when no option with that QName was collected from the engine context.
     */
    public synchronized String getOption(QName name) throws XQException {
        return (String) _container.options.get(name);
    }

}
