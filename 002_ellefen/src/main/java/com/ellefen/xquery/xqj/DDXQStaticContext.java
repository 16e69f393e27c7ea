/*
 * Implements the XQJ static-context settings as a thin handle over a private
 * StaticContextContainer that several handles may share. Copying a DDXQStaticContext shares its
 * container and raises referenceCount. Every mutator calls startUpdate before changing the
 * container, and startUpdate gives this handle its own copy while the container is shared, so
 * other handles never see the change. A context of another XQStaticContext class is instead read
 * property by property, using the stricter from-context validation. Values come in from an
 * internal StaticContext through initFromStaticContext and setInternalStaticContext, and go back
 * out through copyToInternalContext, which translates the XQJ constants into the internal module
 * defaults.
 */
package com.ellefen.xquery.xqj;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.util.ObjectUtility;
import com.ellefen.xquery.util.XQueryException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;
import com.ellefen.xquery.expr.BoundarySpaceDecl;
import com.ellefen.xquery.expr.ConstructionDecl;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.OrderingModeDecl;

class DDXQStaticContext implements XQStaticContext, ExtStaticContext
{
    /**
     * Never null after construction, but possibly shared with other handles. It may only be
     * written after startUpdate has made it private to this handle, and it may be swapped for a
     * new object by that call.
     */
    private StaticContextContainer _container;

    //Copy constructor for any XQStaticContext implementation
    DDXQStaticContext(XQStaticContext context) throws XQException
    {
	// A handle of this class is not re-read property by property. Its container is taken over as
	// is and the reference count is raised, so no copy is made until one side changes a value.
	if (context instanceof DDXQStaticContext)
	    {
		// Locking the source keeps its _container reference and count steady against its own
		// synchronized mutators, which may swap the container in startUpdate. The shared values
		// are then re-checked in from-context mode. For example, a negative language value
		// accepted by setQueryLanguageTypeAndVersion makes this constructor throw XQJ0003.
		synchronized (context)
		    {
		//Share internal data structure if context is of this class
		this._container = ((DDXQStaticContext)context)._container;

		//Verify the shared properties as coming from another context
		_container.validate(true);

		//increase ref count
		this._container.referenceCount++;
		    }
	    }
	else
	    {
		// The fresh container starts with referenceCount 1, so the setters called below store
		// straight into it and never make a copy in startUpdate.
		this._container = new StaticContextContainer();
		
		//Properties validated by the container as coming from another context
		_container.setBindingMode(context.getBindingMode(), true);
		// Passing true selects from-context validation. For example, CLOSE_CURSORS_AT_COMMIT
		// holdability or the XQueryX language type is rejected here, although the public setters
		// accept both.
		_container.setScrollability(context.getScrollability(), true);
		_container.setQueryTimeout(context.getQueryTimeout(), true);
		_container.setHoldability(context.getHoldability(), true);
		_container.setQueryLanguageTypeAndVersion(context.getQueryLanguageTypeAndVersion(), true);
		// Unlike the container calls above, these go through this class's public setters, so the
		// foreign values get the same checks as a caller's own set.
		setBaseURI(context.getBaseURI());
		setContextItemStaticType(DDXQItemType.createDDXQItemType(context.getContextItemStaticType()));
		_container.setBoundarySpacePolicy(context.getBoundarySpacePolicy(), true);
		_container.setConstructionMode(context.getConstructionMode(), true);
		_container.setCopyNamespacesModeInherit(context.getCopyNamespacesModeInherit(), true);
		_container.setCopyNamespacesModePreserve(context.getCopyNamespacesModePreserve(), true);
		setDefaultCollation(context.getDefaultCollation());
		setDefaultElementTypeNamespace(context.getDefaultElementTypeNamespace());
		setDefaultFunctionNamespace(context.getDefaultFunctionNamespace());
		// Only the codes 1 and 2 pass; any other value from the foreign context makes the
		// constructor throw XQJ0046.
		setDefaultOrderForEmptySequences(context.getDefaultOrderForEmptySequences());
		setOrderingMode(context.getOrderingMode());

		// Each prefix is looked up one by one. A prefix whose URI is the empty string is removed
		// by declareNamespace instead of stored, so it is not copied.
		String[] prefixes = context.getNamespacePrefixes();
		if (prefixes != null)
		    {
			for (int i=0; i<prefixes.length; i++)
			    {
				declareNamespace(prefixes[i], context.getNamespaceURI(prefixes[i]));
			    }
		    }
	    }
    }

    /**
     * No validation step here. The internal values are translated into XQJ constants by
     * initFromStaticContext, and a code it does not know only trips an assertion.
     */
    DDXQStaticContext(StaticContext context)
    {
	StaticContextContainer container = new StaticContextContainer();
	this._container = container;
	container.initFromStaticContext(context); //Initialize with defaults
    }

    /**
     * Copy-on-write step. With referenceCount 3, for example, this handle gets a new container
     * cloned from the shared one with count 1, and the other two handles keep using the original,
     * which is left unchanged.
     */
    private void startUpdate()
    {
        //Make a copy of the container if it is shared
        if (_container.referenceCount > 1)
            {
                StaticContextContainer container = new StaticContextContainer(_container);
                _container = container;
            }

        // After this point the private-container rule holds, and each container setter asserts it
        // again.
        assert _container.referenceCount == 1;
    }

    //Copy properties from this context to internal context
    synchronized void copyToInternalContext(StaticContext context) throws XQException
    {
        // Hands every property except binding mode, scrollability, timeout, holdability, language
        // and options to the internal module defaults. The stored item type must be a
        // DDXQItemType, because it is cast here to reach the wrapped internal type.
        if (_container.contextItemType != null)
            context.setContextItemType(((DDXQItemType)_container.contextItemType).getXQType());
        else
            context.setContextItemType(null);

        StaticContext.ModuleProperties mod = context.getModuleDefaults();

        // Handed on through getBaseURI, so the query sees the base URI this context reports
        // (the current directory when unset).
        mod.setBaseURI(getBaseURI());

        // Each switch maps an XQJ constant onto the internal module's numeric code. The container
        // setters admit only the two listed values. A value left unknown by initFromStaticContext
        // reaches the default branch, and with assertions off nothing is set for it.
        switch (_container.boundarySpacePolicy)
            {
            case XQConstants.BOUNDARY_SPACE_PRESERVE:
                mod.setBoundarySpacePolicy(2000);
                break;

            case XQConstants.BOUNDARY_SPACE_STRIP:
                mod.setBoundarySpacePolicy(2001);
                break;

            default:
                assert false;
            }

        switch (_container.constructionMode)
            {
            case XQConstants.CONSTRUCTION_MODE_PRESERVE:
                mod.setConstructionMode(2000);
                break;

            case XQConstants.CONSTRUCTION_MODE_STRIP:
                mod.setConstructionMode(2001);
                break;

            default:
                assert false;
            }

        // Only the exact INHERIT constant turns the flag on; NO_INHERIT turns it off.
        if (_container.copyNamespaceModeInherit == XQConstants.COPY_NAMESPACES_MODE_INHERIT)
            mod.setCopyNamespacesInheritMode(true);
        else
            mod.setCopyNamespacesInheritMode(false);

        if (_container.copyNamespaceModePreserve == XQConstants.COPY_NAMESPACES_MODE_PRESERVE)
            mod.setCopyNamespacesPreserveMode(true);
        else
            mod.setCopyNamespacesPreserveMode(false);

        mod.setDefaultCollation(_container.defaultCollation);

        // The container keeps an empty string to mean no default namespace, and here it is passed
        // on as null. This reverses initFromStaticContext, which turned a null from the module
        // into an empty string.
        mod.setDefaultElementTypeNamespace(2, _container.defaultElementTypeNamespace.length()==0 ? null : _container.defaultElementTypeNamespace);

        mod.setDefaultFunctionNamespace(2, _container.defaultFunctionNamespace.length()==0 ? null : _container.defaultFunctionNamespace);

        // 1 and 2 are the codes initFromStaticContext assigns from OrderSpec.GREATEST and
        // OrderSpec.LEAST, so this maps them back to the module's two codes.
        switch (_container.defaultOrderForEmptySequences)
            {
            case 1:
                mod.setDefaultEmptyOrder(1500);
                break;

            case 2:
                mod.setDefaultEmptyOrder(1501);
                break;

            default:
                assert false;
            }

            try
            {
                // An XQueryException from the module is wrapped and ends the method. Prefixes
                // added before the failure stay in the module, and the ordering mode below is then
                // not set.
                for (Iterator iter = _container.namespaces.entrySet().iterator(); iter.hasNext(); )
                    {
                        Map.Entry entry = (Map.Entry)iter.next();

                        String prefix = (String)entry.getKey();
                        String uri = (String)entry.getValue();


                        // declareNamespace never stores an empty URI, but initFromStaticContext
                        // copies whatever the module reports, so an empty one is turned into null
                        // here.
                        mod.addNamespace(2, prefix, uri.length()==0 ? null : uri);
                    }
            }
            catch (XQueryException e)
            {
                throw Util.createXQException(e, null); //rethrow as XQException
            }

        switch (_container.orderingMode)
            {
            case XQConstants.ORDERING_MODE_ORDERED:
                mod.setOrderingMode(2210);
                break;

            case XQConstants.ORDERING_MODE_UNORDERED:
                mod.setOrderingMode(2211);
                break;

            default:
                assert false;
            }
    }

    /**
     * An unset base URI is reported as the working directory. Run from /work, new
     * File(".").toURI() gives file:/work/./, and normalize() turns that into file:/work/. The
     * value is computed on each call and is not stored.
     */
    public synchronized String getBaseURI()
    {
        return _container.baseURI==null ? new File(".").toURI().normalize().toString() : _container.baseURI;
    }

    public synchronized int getBindingMode()
    {
        return _container.bindingMode;
    }

    public synchronized int getBoundarySpacePolicy()
    {
        return _container.boundarySpacePolicy;
    }

    public synchronized int getConstructionMode()
    {
        return _container.constructionMode;
    }

    public synchronized XQItemType getContextItemStaticType()
    {
        return _container.contextItemType;
    }

    public synchronized int getCopyNamespacesModeInherit()
    {
        return _container.copyNamespaceModeInherit;
    }

    public synchronized int getCopyNamespacesModePreserve()
    {
        return _container.copyNamespaceModePreserve;
    }

    public synchronized String getDefaultCollation()
    {
        return _container.defaultCollation;
    }

    public synchronized String getDefaultElementTypeNamespace()
    {
        return _container.defaultElementTypeNamespace;
    }

    public synchronized String getDefaultFunctionNamespace()
    {
        return _container.defaultFunctionNamespace;
    }

    public synchronized int getDefaultOrderForEmptySequences()
    {
        return _container.defaultOrderForEmptySequences;
    }

    public synchronized int getHoldability()
    {
        return _container.holdability;
    }

    /**
     * Builds a fresh array on each call, so a caller may change it freely. The order follows
     * HashMap iteration and can change after updates. An empty map gives a zero-length array, not
     * null.
     */
    public synchronized String[] getNamespacePrefixes()
    {
        Set keys = _container.namespaces.keySet();
        String[] prefixes = new String[keys.size()];

        int i = 0;
        for (Iterator iter = keys.iterator(); iter.hasNext(); )
            {
                prefixes[i++] = (String)iter.next();
            }

        return prefixes;
    }

    /**
     * Unlike HashMap.get, a prefix with no entry throws XQJ0027 rather than returning null. equals
     * relies on this to detect prefixes missing on one side.
     */
    public synchronized String getNamespaceURI(String prefix) throws XQException
    {
        Util.checkNullParam(prefix);

        String uri = (String)_container.namespaces.get(prefix);

        if (uri == null)
            throw Util.createXQException("XQJ0027", new Object[] {prefix});

        return uri;
    }

    public synchronized int getOrderingMode()
    {
        return _container.orderingMode;
    }

    public synchronized int getQueryLanguageTypeAndVersion()
    {
        return _container.queryLanguageTypeAndVersion;
    }

    public synchronized int getQueryTimeout()
    {
        return _container.queryTimeout;
    }

    public synchronized int getScrollability()
    {
        return _container.scrollability;
    }

    //Copies options and base URI from an internal context into the container
    synchronized void setInternalStaticContext(StaticContext context)
    {
	// Takes over only options and the main module's base URI, and leaves all other properties as
	// they are. Options are added to the existing map, so a declaration with a QName already
	// present replaces its value while other options remain.
	assert(context!=null);

	startUpdate();

	_container.copyFromStaticContext(context);
    }

    public synchronized void declareNamespace(String prefix, String uri) throws XQException
    {
        Util.checkNullParam(prefix);
        Util.checkNullParam(uri);

	startUpdate();

        // An empty URI undeclares the prefix. Removing a prefix that was never declared changes
        // nothing.
        if (uri.equals(""))
            _container.namespaces.remove(prefix);
        else
            _container.namespaces.put(prefix, uri);
    }

    /**
     * Any non-null string is stored as given, with no URI check. An empty string is kept too and
     * is then reported by getBaseURI instead of the working directory.
     */
    public synchronized void setBaseURI(String baseURI) throws XQException
    {
        Util.checkNullParam(baseURI);
	startUpdate();
        _container.baseURI = baseURI;
    }

    public synchronized void setBindingMode(int bindingMode) throws XQException
    {
	startUpdate();
	// The public setters pass false and so use the more lenient container rules, for example
	// accepting CLOSE_CURSORS_AT_COMMIT holdability.
	_container.setBindingMode(bindingMode, false);
    }

    public synchronized void setBoundarySpacePolicy(int boundarySpacePolicy) throws XQException
    {
	startUpdate();
	_container.setBoundarySpacePolicy(boundarySpacePolicy, false);
    }

    public synchronized void setConstructionMode(int constructionMode) throws XQException
    {
	startUpdate();
	_container.setConstructionMode(constructionMode, false);
    }

    /**
     * No null check. Null clears the static type, and copyToInternalContext then passes null to
     * the internal context.
     */
    public synchronized void setContextItemStaticType(XQItemType type)
    {
	startUpdate();
        _container.contextItemType = type;
    }

    public synchronized void setCopyNamespacesModeInherit(int copyNamespacesModeInherit) throws XQException
    {
	startUpdate();
	_container.setCopyNamespacesModeInherit(copyNamespacesModeInherit, false);
    }

    public synchronized void setCopyNamespacesModePreserve(int copyNamespacesModePreserve) throws XQException
    {
	startUpdate();
	_container.setCopyNamespacesModePreserve(copyNamespacesModePreserve, false);
    }

    /**
     * The collation string is not checked here; copyToInternalContext passes it to the module as
     * is.
     */
    public synchronized void setDefaultCollation(String collation) throws XQException
    {
        Util.checkNullParam(collation);
	startUpdate();
        _container.defaultCollation = collation;
    }

    public synchronized void setDefaultElementTypeNamespace(String namespace) throws XQException
    {
        Util.checkNullParam(namespace);
	startUpdate();
        _container.defaultElementTypeNamespace = namespace;
    }

    public synchronized void setDefaultFunctionNamespace(String namespace) throws XQException
    {
        Util.checkNullParam(namespace);
	startUpdate();
        _container.defaultFunctionNamespace = namespace;
    }

    public synchronized void setDefaultOrderForEmptySequences(int order) throws XQException
    {
	// startUpdate runs before the value check, so a rejected value still leaves this handle with a
	// private copy whose contents are unchanged.
	startUpdate();
        switch (order)
            {
            case 1:
            case 2:
                // These are the codes initFromStaticContext uses for greatest and least. For
                // example, 3 throws XQJ0046 and the stored order stays as it was.
                _container.defaultOrderForEmptySequences = order;
                break;

            default:
                throw Util.createXQException("XQJ0046");
            }
    }

    public synchronized void setHoldability(int holdability) throws XQException
    {
	startUpdate();
	_container.setHoldability(holdability, false);
    }

    public synchronized void setOrderingMode(int mode) throws XQException
    {
	startUpdate();

        // Only the two XQJ ordering constants are stored; any other value throws XQJ0044 and
        // leaves the stored mode unchanged.
        switch (mode)
            {
            case XQConstants.ORDERING_MODE_ORDERED:
            case XQConstants.ORDERING_MODE_UNORDERED:
                _container.orderingMode = mode;
                break;

            default:
                throw Util.createXQException("XQJ0044");
            }
    }

    public synchronized void setQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion) throws XQException
    {
	startUpdate();
	_container.setQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, false);
    }

    public synchronized void setQueryTimeout(int queryTimeout) throws XQException
    {
	startUpdate();
	// Zero passes and is the default set by initFromStaticContext; a negative value throws XQJ0056
	// from validateQueryTimeout.
	_container.setQueryTimeout(queryTimeout, false);
    }

    public synchronized void setScrollability(int scrollability) throws XQException
    {
	startUpdate();
	_container.setScrollability(scrollability, false);
    }

    public boolean equals(Object that)
    {
        // Compares property by property through the getters, so the base URI is compared as
        // reported. Two handles with no base URI set therefore both report the working directory
        // and match on it.
        if (!(that instanceof DDXQStaticContext))
            return false;

        // Shortcut: if ObjectUtility judges the two containers equal, the answer is true at once.
        // Otherwise the fields are compared one by one below.
        if (ObjectUtility.equals(this._container, ((DDXQStaticContext)that)._container))
            return true;

        DDXQStaticContext ctx = (DDXQStaticContext)that;

        if (getConstructionMode() != ctx.getConstructionMode())
            return false;

        if (getOrderingMode() != ctx.getOrderingMode())
            return false;

        if (getDefaultOrderForEmptySequences() != ctx.getDefaultOrderForEmptySequences())
            return false;

        if (getBoundarySpacePolicy() != ctx.getBoundarySpacePolicy())
            return false;

        if (getCopyNamespacesModePreserve() != ctx.getCopyNamespacesModePreserve())
            return false;

        if (getCopyNamespacesModeInherit() != ctx.getCopyNamespacesModeInherit())
            return false;

        if (getBindingMode() != ctx.getBindingMode())
            return false;

        if (getHoldability() != ctx.getHoldability())
            return false;

        if (getQueryLanguageTypeAndVersion() != ctx.getQueryLanguageTypeAndVersion())
            return false;

        if (getScrollability() != ctx.getScrollability())
            return false;

        if (getQueryTimeout() != ctx.getQueryTimeout())
            return false;

        if (!ObjectUtility.equals(getDefaultElementTypeNamespace(), ctx.getDefaultElementTypeNamespace()))
            return false;

        if (!ObjectUtility.equals(getDefaultFunctionNamespace(), ctx.getDefaultFunctionNamespace()))
            return false;

        if (!ObjectUtility.equals(getDefaultCollation(), ctx.getDefaultCollation()))
            return false;

        if (!ObjectUtility.equals(getBaseURI(), ctx.getBaseURI()))
            return false;

        try
            {
                String[] prefixes1 = getNamespacePrefixes();
                String[] prefixes2 = ctx.getNamespacePrefixes();

                // For this class getNamespacePrefixes never returns null, so only the length and
                // lookup checks below decide the result.
                if (prefixes1 == null || prefixes2 == null)
                    return false;

                if (prefixes1.length != prefixes2.length)
                    return false;

                // Prefixes are matched by lookup, not position, so differing HashMap orders do not
                // matter. If a prefix is missing on the other side, getNamespaceURI throws and the
                // catch returns false. With equal counts, finding every prefix on both sides means
                // the two prefix sets are the same.
                for (int i=0; i<prefixes1.length; i++)
                    {
                        String prefix = prefixes1[i];

                        if (!ObjectUtility.equals(getNamespaceURI(prefix), ctx.getNamespaceURI(prefix)))
                            return false;
                    }
            }
        catch (XQException e)
            {
                return false;
            }

        try
            {
                DDXQItemType type1 = DDXQItemType.createDDXQItemType(getContextItemStaticType());
                DDXQItemType type2 = DDXQItemType.createDDXQItemType(ctx.getContextItemStaticType());

                // Both item types are passed through DDXQItemType and compared by their internal
                // types. A null result on both sides counts as equal.
                if (!ObjectUtility.equals(type1==null ? null : type1.getXQType(), type2==null ? null : type2.getXQType()))
                    return false;
            }
        catch (XQException e)
            {
                return false;
            }


        return true;
    }

    public synchronized String getOption(QName option) throws XQException
    {
	// Returns null for an option that was never declared. Options are filled only from internal
	// contexts through copyFromStaticContext; no public setter adds them.
	return (String)_container.options.get(option);
    }

    //All fields must be private
    //Container shared between copied contexts; copied on update while referenceCount > 1
    private static class StaticContextContainer
    {
        /**
         * Counts the DDXQStaticContext handles holding this container. The copy constructor raises
         * it, and startUpdate makes a copy while it is above 1.
         */
        private int referenceCount = 1;

        private String baseURI;
        private int bindingMode;
        private int scrollability;
        private int queryTimeout;
        private int holdability;
        private int queryLanguageTypeAndVersion;

        private XQItemType contextItemType;

        private int boundarySpacePolicy;

        private int constructionMode;

        private int orderingMode;

        private int defaultOrderForEmptySequences;

        private int copyNamespaceModePreserve;
        private int copyNamespaceModeInherit;

        /**
         * Maps prefix to URI, both strings. declareNamespace keeps only non-empty URIs here.
         */
        private HashMap namespaces = new HashMap();

        /**
         * An empty string stands for no default namespace, both here and in
         * defaultElementTypeNamespace. copyToInternalContext turns it into null.
         */
        private String defaultFunctionNamespace;
        private String defaultElementTypeNamespace;

        private String defaultCollation;

        /**
         * Maps a QName to its String option value, filled from the internal context's option
         * declarations.
         */
        private HashMap options = new HashMap();

        private StaticContextContainer()
        {
        }

        /**
         * Copies every field except referenceCount, which stays at its initial 1 for the handle
         * taking the copy. The maps are cloned shallowly, which is enough because their keys and
         * values are strings and QNames.
         */
        private StaticContextContainer(StaticContextContainer current)
        {
            baseURI = current.baseURI;
            bindingMode = current.bindingMode;
            boundarySpacePolicy = current.boundarySpacePolicy;
            constructionMode = current.constructionMode;
            contextItemType = current.contextItemType; //Shared, don't update!!
            copyNamespaceModeInherit = current.copyNamespaceModeInherit;
            copyNamespaceModePreserve = current.copyNamespaceModePreserve;
            defaultCollation = current.defaultCollation;
            defaultElementTypeNamespace = current.defaultElementTypeNamespace;
            defaultFunctionNamespace = current.defaultFunctionNamespace;
            defaultOrderForEmptySequences = current.defaultOrderForEmptySequences;
            holdability = current.holdability;
            orderingMode = current.orderingMode;
            queryLanguageTypeAndVersion = current.queryLanguageTypeAndVersion;
            queryTimeout = current.queryTimeout;
            scrollability = current.scrollability;

            namespaces = (HashMap)current.namespaces.clone();
            options = (HashMap)current.options.clone();
        }

        /**
         * Each setter follows the same pattern: assert that the container is private, validate,
         * then store. A failed validation leaves the old value in place.
         */
        private void setBindingMode(int bindingMode, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateBindingMode(bindingMode, fromContext);

            this.bindingMode = bindingMode;
        }

        private void validateBindingMode(int bindingMode, boolean fromContext) throws XQException
        {
            // Both modes accept exactly the two binding constants; anything else throws XQJ0054.
            switch(bindingMode)
                {
                case XQConstants.BINDING_MODE_IMMEDIATE:
                case XQConstants.BINDING_MODE_DEFERRED:
                    break;

                default:
                    throw Util.createXQException("XQJ0054");
                }
        }

        private void setHoldability(int holdability, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateHoldability(holdability, fromContext);

            this.holdability = holdability;
        }

        private void validateHoldability(int holdability, boolean fromContext) throws XQException
        {
            // Hold-cursors always passes. Close-at-commit passes from the public setters but
            // throws XQJ0002 when it comes from another context. Any other value throws XQJ0039.
            switch(holdability)
                {
                case XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT:
                    break;

                case XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT:
                    if (fromContext)
                        throw Util.createXQException("XQJ0002");
                    break;

                default:
                    throw Util.createXQException("XQJ0039");
                }
        }

        private void setQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, fromContext);

            this.queryLanguageTypeAndVersion = queryLanguageTypeAndVersion;
        }

        private void validateQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion, boolean fromContext) throws XQException
        {
            // For example, LANGTYPE_XQUERY always passes. LANGTYPE_XQUERYX passes from a setter
            // but throws XQJ0003 from another context.
            switch(queryLanguageTypeAndVersion)
                {
                case XQConstants.LANGTYPE_XQUERY:
                    break;

                case XQConstants.LANGTYPE_XQUERYX:
                    if (fromContext)
                        throw Util.createXQException("XQJ0003");
                    break;

                // Trace for the remaining values: from a setter, -3 is accepted and 5 throws
                // XQJ0040. From another context, -3 throws XQJ0003 and 5 throws XQJ0000.
                default:
                    //Other negative values are accepted by the setters
                    if (fromContext)
                        {
                            if (queryLanguageTypeAndVersion < 0)
                                throw Util.createXQException("XQJ0003");
                            else
                                throw Util.createXQException("XQJ0000");
                        }
                    else
                        {
                            if (queryLanguageTypeAndVersion >= 0)
                                throw Util.createXQException("XQJ0040");
                        }
                }
        }

        private void setQueryTimeout(int queryTimeout, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateQueryTimeout(queryTimeout, fromContext);

            this.queryTimeout = queryTimeout;
        }

        private void validateQueryTimeout(int queryTimeout, boolean fromContext) throws XQException
        {
            // The same rule applies in both modes: 0 and any positive value pass, and -1 throws
            // XQJ0056.
            if (queryTimeout < 0)
                throw Util.createXQException("XQJ0056");
        }

        private void setScrollability(int scrollability, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateScrollability(scrollability, fromContext);

            this.scrollability = scrollability;
        }

        private void validateScrollability(int scrollability, boolean fromContext) throws XQException
        {
            // Both modes accept exactly the two scroll types; any other value throws XQJ0041.
            switch(scrollability)
                {
                case XQConstants.SCROLLTYPE_FORWARD_ONLY:
                case XQConstants.SCROLLTYPE_SCROLLABLE:
                    break;

                default:
                    throw Util.createXQException("XQJ0041");
                }
        }

        private void setBoundarySpacePolicy(int boundarySpacePolicy, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateBoundarySpacePolicy(boundarySpacePolicy, fromContext);

            this.boundarySpacePolicy = boundarySpacePolicy;
        }


        private void validateBoundarySpacePolicy(int boundarySpacePolicy, boolean fromContext) throws XQException
        {
            // Only PRESERVE and STRIP pass, in both modes; initFromStaticContext and
            // copyToInternalContext rely on these two values only.
            switch(boundarySpacePolicy)
                {
                case XQConstants.BOUNDARY_SPACE_PRESERVE:
                case XQConstants.BOUNDARY_SPACE_STRIP:
                    break;

                default:
                    throw Util.createXQException("XQJ0052");
                }
        }

        private void setConstructionMode(int constructionMode, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateConstructionMode(constructionMode, fromContext);

            this.constructionMode = constructionMode;
        }

        private void validateConstructionMode(int constructionMode, boolean fromContext) throws XQException
        {
            // Only PRESERVE and STRIP pass, in both modes; any other value throws XQJ0050.
            switch(constructionMode)
                {
                case XQConstants.CONSTRUCTION_MODE_PRESERVE:
                case XQConstants.CONSTRUCTION_MODE_STRIP:
                    break;

                default:
                    throw Util.createXQException("XQJ0050");
                }
        }

        private void setCopyNamespacesModeInherit(int copyNamespaceModeInherit, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateCopyNamespacesModeInherit(copyNamespaceModeInherit, fromContext);

            this.copyNamespaceModeInherit = copyNamespaceModeInherit;
        }

        private void validateCopyNamespacesModeInherit(int copyNamespaceModeInherit, boolean fromContext) throws XQException
        {
            // Both modes accept the inherit and no-inherit constants; any other value throws
            // XQJ0048.
            switch(copyNamespaceModeInherit)
                {
                case XQConstants.COPY_NAMESPACES_MODE_INHERIT:
                case XQConstants.COPY_NAMESPACES_MODE_NO_INHERIT:
                    break;

                default:
                    throw Util.createXQException("XQJ0048");
                }
        }

        private void setCopyNamespacesModePreserve(int copyNamespaceModePreserve, boolean fromContext) throws XQException
        {
            assert(referenceCount==1);

            validateCopyNamespacesModePreserve(copyNamespaceModePreserve, fromContext);

            this.copyNamespaceModePreserve = copyNamespaceModePreserve;
        }

        private void validateCopyNamespacesModePreserve(int copyNamespaceModePreserve, boolean fromContext) throws XQException
        {
            // Both modes accept the preserve and no-preserve constants; any other value throws
            // XQJ0084.
            switch(copyNamespaceModePreserve)
                {
                case XQConstants.COPY_NAMESPACES_MODE_PRESERVE:
                case XQConstants.COPY_NAMESPACES_MODE_NO_PRESERVE:
                    break;

                default:
                    throw Util.createXQException("XQJ0084");
                }
        }

        /**
         * Re-runs the integer checks on stored values when a container is taken over from another
         * handle. The first failure throws, and the checks after it are skipped. Base URI,
         * collation, namespaces, ordering and empty order are not checked.
         */
        private void validate(boolean fromContext) throws XQException
        {
            validateBindingMode(bindingMode, fromContext);
            validateHoldability(holdability, fromContext);
            validateQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion, fromContext);
            validateQueryTimeout(queryTimeout, fromContext);
            validateScrollability(scrollability, fromContext);
            validateBoundarySpacePolicy(boundarySpacePolicy, fromContext);
            validateConstructionMode(constructionMode, fromContext);
            validateCopyNamespacesModeInherit(copyNamespaceModeInherit, fromContext);
            validateCopyNamespacesModePreserve(copyNamespaceModePreserve, fromContext);
        }

        //Transfer options and base URI from an internal context
        private void copyFromStaticContext(StaticContext context)
        {
	    //copy options
	    OptionDecls options = context.getOptionDecls();
	    // A context with no option declarations leaves the map as it is. When a main module
	    // exists, its base URI replaces the stored one, whatever that module reports.
	    if (options != null)
		{
		    // A later declaration with the same name overwrites an earlier one in the map.
		    for (Iterator iter = options.getAllOptionDecls(); iter.hasNext(); )
			{
			    OptionDecl option = (OptionDecl)iter.next();

			    QName name = Util.createQName(option.getName());
			    String value = option.getValue();

			    this.options.put(name, value);
			}
		}

	    // Add base URI of the main module
	    if (context.getMainModule() != null)
		baseURI = context.getMainModule().getBaseURI();
        }

        //Initialize properties with what has been set on the StaticContext
        private void initFromStaticContext(StaticContext context)
        {
            // Properties the internal context does not hold get fixed defaults first; then each
            // module default is translated into its XQJ constant.
            assert(referenceCount==1);

            //Defaults for properties not held by the StaticContext
            bindingMode = XQConstants.BINDING_MODE_IMMEDIATE;

            scrollability = XQConstants.SCROLLTYPE_FORWARD_ONLY;
            // Zero is the starting timeout and passes validateQueryTimeout.
            queryTimeout = 0;
            holdability = XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT;

            queryLanguageTypeAndVersion = XQConstants.LANGTYPE_XQUERY;

            StaticContext.ModuleProperties mod = context.getModuleDefaults();

            baseURI = mod.getBaseURI();

            // An unknown code trips the assertion. With assertions off, the field keeps 0, which
            // is neither XQJ constant, so copyToInternalContext and validate later treat it as
            // unknown.
            switch (mod.getBoundarySpacePolicy())
                {
                case BoundarySpaceDecl.PRESERVE:
                    boundarySpacePolicy = XQConstants.BOUNDARY_SPACE_PRESERVE;
                    break;

                case BoundarySpaceDecl.STRIP:
                    boundarySpacePolicy = XQConstants.BOUNDARY_SPACE_STRIP;
                    break;

                default:
                    assert false;
                }

            switch (mod.getConstructionMode())
                {
                case ConstructionDecl.PRESERVE:
                    constructionMode = XQConstants.CONSTRUCTION_MODE_PRESERVE;
                    break;

                case ConstructionDecl.STRIP:
                    constructionMode = XQConstants.CONSTRUCTION_MODE_STRIP;
                    break;

                default:
                    assert false;
                }

            // The internal type is wrapped in a new DDXQItemType, which copyToInternalContext
            // unwraps again with getXQType.
            if (context.getContextItemType() != null)
                contextItemType = new DDXQItemType(context.getContextItemType());
            else
                contextItemType = null;

            if (mod.isCopyNamespacesInheritModeEnabled())
                copyNamespaceModeInherit = XQConstants.COPY_NAMESPACES_MODE_INHERIT;
            else
                copyNamespaceModeInherit = XQConstants.COPY_NAMESPACES_MODE_NO_INHERIT;

            if (mod.isCopyNamespacesPreserveModeEnabled())
                copyNamespaceModePreserve = XQConstants.COPY_NAMESPACES_MODE_PRESERVE;
            else
                copyNamespaceModePreserve = XQConstants.COPY_NAMESPACES_MODE_NO_PRESERVE;

            defaultCollation = mod.getDefaultCollation();

            defaultElementTypeNamespace = mod.getDefaultElementTypeNamespace();
            // A null from the module is stored as the empty string, the form the public getters
            // report.
            defaultElementTypeNamespace = defaultElementTypeNamespace==null ? "" : defaultElementTypeNamespace;

            defaultFunctionNamespace = mod.getDefaultFunctionNamespace();
            defaultFunctionNamespace = defaultFunctionNamespace==null ? "" : defaultFunctionNamespace;

            // The empty order is kept as 1 for greatest and 2 for least, the only codes
            // setDefaultOrderForEmptySequences accepts.
            switch (mod.getDefaultEmptyOrder())
                {
                case OrderSpec.GREATEST:
                    defaultOrderForEmptySequences = 1;
                    break;

                case OrderSpec.LEAST:
                    defaultOrderForEmptySequences = 2;
                    break;

                default:
                    assert false;
                }

            // Each prefix the module lists is stored with the URI the module reports for it, even
            // an empty one.
            for (Iterator iter = mod.getNamespacePrefixes(true, false); iter.hasNext(); )
                {
                    String prefix = (String)iter.next();
                    String uri = mod.getNamespaceURI(prefix);

                    namespaces.put(prefix, uri);
                }

            switch (mod.getOrderingMode())
                {
                case OrderingModeDecl.ORDERED:
                    orderingMode = XQConstants.ORDERING_MODE_ORDERED;
                    break;

                case OrderingModeDecl.UNORDERED:
                    orderingMode = XQConstants.ORDERING_MODE_UNORDERED;
                    break;

                default:
                    assert false;
                }

            // Runs last so that options are loaded and, when a main module is present, its base
            // URI replaces the module default read above.
            copyFromStaticContext(context);
        }
    }
}
