/*
 * Forwards every read and change of static query settings to a delegate context and logs each
 * call. The settings are the namespace bindings, the default element and function namespaces, the
 * collation, the context item type, the construction, ordering, empty-order, boundary-space and
 * copy-namespaces modes, the base URI, the binding mode, holdability, the language, scrollability
 * and the timeout. Each method checks isLoggable() when it is called. When that is false, it
 * forwards directly. When true, it logs the call name and arguments, forwards, logs the result or
 * the thrown XQException or RuntimeException, and rethrows it unchanged. No setting is stored in
 * the wrapper, so each getter reports whatever the delegate holds at that moment. The only
 * returned object that gets wrapped is the context item type.
 */
package com.ellefen.xquery.spy.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

/**
 * Logging wrapper around an XQStaticContext. Every getter and setter is forwarded to the wrapped
 * context; holdability, scrollability and query language are logged by their constant names.
 */
class SpyXQStaticContext extends Logger implements XQStaticContext {

    /** Counts the wrappers of this class, so each gets its own number in the log. */
    private static int instanceCount = 0;

    /**
     * Guarded by the class lock so concurrent constructions get distinct numbers. This count is
     * independent of the other spy classes' counters.
     */
    private static synchronized int nextInstanceNumber() {
        return instanceCount++;
    }

    /**
     * For example, the first context wrapped is logged as "XQStaticContext(0)". The number never
     * changes for that wrapper.
     */
    private final String logId = "XQStaticContext(" + nextInstanceNumber() + ")";

    /** The wrapped object; every call is forwarded to it, logged or not. */
    private final XQStaticContext spyObj;

    /**
     * The parent goes to Logger, and the delegate reference is kept as given; the same context may
     * also be changed directly through the delegate, and the getters here will show that.
     */
    SpyXQStaticContext(Logger parent, XQStaticContext spyObj) {
        super(parent);
        this.spyObj = spyObj;
    }

    public String[] getNamespacePrefixes() {
        // This getter declares no checked exception, so a single RuntimeException catch covers
        // everything it can throw short of an Error.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespacePrefixes()");
                // The array is returned as the delegate gave it; this code neither copies nor
                // inspects it beyond passing it to the inherited toString for the exit record.
                String[] result = spyObj.getNamespacePrefixes();
                exitMethodCall(logId, "getNamespacePrefixes()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespacePrefixes()", e);
                throw e;
            }
        } else {
            return spyObj.getNamespacePrefixes();
        }
    }

    public String getNamespaceURI(String prefix) throws XQException {
        if (isLoggable()) {
            try {
                // The prefix is logged before the lookup, so a prefix the delegate rejects still
                // appears in the entry, followed by an XQException exit and no result.
                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + toString(prefix));
                String result = spyObj.getNamespaceURI(prefix);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            }
        } else {
            return spyObj.getNamespaceURI(prefix);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XQException {
        if (isLoggable()) {
            try {
                // Both arguments go into one two-element array, so the entry shows prefix and URI
                // together in parameter order.
                enterMethodCall(logId, "declareNamespace(String prefix, String uri)",
                        new String[] {"prefix : " + toString(prefix), "uri : " + toString(uri)});
                // The wrapper keeps no namespace table of its own, so a declaration the delegate
                // refuses leaves nothing behind here either.
                spyObj.declareNamespace(prefix, uri);
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", e);
                throw e;
            }
        } else {
            spyObj.declareNamespace(prefix, uri);
        }
    }

    public String getDefaultElementTypeNamespace() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultElementTypeNamespace()");
                String result = spyObj.getDefaultElementTypeNamespace();
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultElementTypeNamespace();
        }
    }

    public void setDefaultElementTypeNamespace(String uri) throws XQException {
        if (isLoggable()) {
            try {
                // The URI is logged as passed, before the delegate can reject it; setters that
                // declare XQException catch it and RuntimeException separately, logging both the
                // same way.
                enterMethodCall(logId, "setDefaultElementTypeNamespace(String uri)",
                        "uri : " + toString(uri));
                spyObj.setDefaultElementTypeNamespace(uri);
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", e);
                throw e;
            }
        } else {
            spyObj.setDefaultElementTypeNamespace(uri);
        }
    }

    public String getDefaultFunctionNamespace() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultFunctionNamespace()");
                // Default namespace getters pass the string through unchanged, with null or empty
                // values logged and returned as the delegate gave them.
                String result = spyObj.getDefaultFunctionNamespace();
                exitMethodCall(logId, "getDefaultFunctionNamespace()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultFunctionNamespace();
        }
    }

    public void setDefaultFunctionNamespace(String uri) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setDefaultFunctionNamespace(String uri)", "uri : " + toString(uri));
                spyObj.setDefaultFunctionNamespace(uri);
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", e);
                throw e;
            }
        } else {
            spyObj.setDefaultFunctionNamespace(uri);
        }
    }

    public XQItemType getContextItemStaticType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getContextItemStaticType()");
                XQItemType result = spyObj.getContextItemStaticType();
                // The context item type is the one result wrapped in this class. It becomes a new
                // SpyXQItemType with this context as parent, built before the exit is logged so
                // the record names the wrapper.
                if (result != null) {
                    result = new SpyXQItemType(this, result);
                }
                exitMethodCall(logId, "getContextItemStaticType()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getContextItemStaticType()", e);
                throw e;
            }
        } else {
            // Unwrapped when logging is off, so the same context can return both kinds of object
            // over its life.
            return spyObj.getContextItemStaticType();
        }
    }

    public void setContextItemStaticType(XQItemType contextItemType) {
        if (isLoggable()) {
            try {
                // This setter declares no XQException, so only RuntimeException is caught. The
                // type is forwarded as given, and a wrapper previously returned by
                // getContextItemStaticType reaches the delegate still wrapped.
                enterMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)",
                        "contextItemType : " + toString(contextItemType));
                spyObj.setContextItemStaticType(contextItemType);
                exitMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", (String) null);
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", e);
                throw e;
            }
        } else {
            spyObj.setContextItemStaticType(contextItemType);
        }
    }

    public String getDefaultCollation() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultCollation()");
                // The collation URI is logged and returned without any parsing by this code.
                String result = spyObj.getDefaultCollation();
                exitMethodCall(logId, "getDefaultCollation()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultCollation()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultCollation();
        }
    }

    public void setDefaultCollation(String uri) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setDefaultCollation(String uri)", "uri : " + toString(uri));
                // setDefaultCollation forwards the string as is, so any checking of the URI
                // happens only in the delegate.
                spyObj.setDefaultCollation(uri);
                exitMethodCall(logId, "setDefaultCollation(String uri)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultCollation(String uri)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setDefaultCollation(String uri)", e);
                throw e;
            }
        } else {
            spyObj.setDefaultCollation(uri);
        }
    }

    public int getConstructionMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getConstructionMode()");
                int result = spyObj.getConstructionMode();
                // Construction mode is logged as a plain number through toString, not as a
                // constant name as holdability, scrollability and language are.
                exitMethodCall(logId, "getConstructionMode()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getConstructionMode()", e);
                throw e;
            }
        } else {
            return spyObj.getConstructionMode();
        }
    }

    public void setConstructionMode(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // The int is forwarded without any range check here. Any value, including 0 or a
                // negative one, reaches the delegate, whose answer decides success.
                enterMethodCall(logId, "setConstructionMode(int mode)", "mode : " + toString(mode));
                spyObj.setConstructionMode(mode);
                exitMethodCall(logId, "setConstructionMode(int mode)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setConstructionMode(int mode)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setConstructionMode(int mode)", e);
                throw e;
            }
        } else {
            spyObj.setConstructionMode(mode);
        }
    }

    public int getOrderingMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getOrderingMode()");
                // Ordering mode, like construction mode, appears in the log as a bare number.
                int result = spyObj.getOrderingMode();
                exitMethodCall(logId, "getOrderingMode()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getOrderingMode()", e);
                throw e;
            }
        } else {
            return spyObj.getOrderingMode();
        }
    }

    public void setOrderingMode(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // The requested mode is logged before the delegate runs, so a rejected value still
                // shows in the entry, followed by the exception in the exit.
                enterMethodCall(logId, "setOrderingMode(int mode)", "mode : " + toString(mode));
                spyObj.setOrderingMode(mode);
                exitMethodCall(logId, "setOrderingMode(int mode)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setOrderingMode(int mode)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setOrderingMode(int mode)", e);
                throw e;
            }
        } else {
            spyObj.setOrderingMode(mode);
        }
    }

    public int getDefaultOrderForEmptySequences() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultOrderForEmptySequences()");
                // Empty-sequence order is likewise logged numerically and returned unchanged.
                int result = spyObj.getDefaultOrderForEmptySequences();
                exitMethodCall(logId, "getDefaultOrderForEmptySequences()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getDefaultOrderForEmptySequences()", e);
                throw e;
            }
        } else {
            return spyObj.getDefaultOrderForEmptySequences();
        }
    }

    public void setDefaultOrderForEmptySequences(int order) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setDefaultOrderForEmptySequences(int order)",
                        "order : " + toString(order));
                // The order argument is forwarded without checking; an XQException from the
                // delegate becomes the exit record and is rethrown.
                spyObj.setDefaultOrderForEmptySequences(order);
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", e);
                throw e;
            }
        } else {
            spyObj.setDefaultOrderForEmptySequences(order);
        }
    }

    public int getBoundarySpacePolicy() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoundarySpacePolicy()");
                // Boundary-space policy follows the same numeric logging as the other mode
                // getters.
                int result = spyObj.getBoundarySpacePolicy();
                exitMethodCall(logId, "getBoundarySpacePolicy()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBoundarySpacePolicy()", e);
                throw e;
            }
        } else {
            return spyObj.getBoundarySpacePolicy();
        }
    }

    public void setBoundarySpacePolicy(int policy) throws XQException {
        if (isLoggable()) {
            try {
                // The policy value passes through untouched; the wrapper neither stores nor
                // translates it.
                enterMethodCall(logId, "setBoundarySpacePolicy(int policy)", "policy : " + toString(policy));
                spyObj.setBoundarySpacePolicy(policy);
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", e);
                throw e;
            }
        } else {
            spyObj.setBoundarySpacePolicy(policy);
        }
    }

    public int getCopyNamespacesModePreserve() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getCopyNamespacesModePreserve()");
                // The preserve and inherit copy-namespaces modes are separate settings, each with
                // its own getter and setter pair and each logged numerically.
                int result = spyObj.getCopyNamespacesModePreserve();
                exitMethodCall(logId, "getCopyNamespacesModePreserve()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getCopyNamespacesModePreserve()", e);
                throw e;
            }
        } else {
            return spyObj.getCopyNamespacesModePreserve();
        }
    }

    public void setCopyNamespacesModePreserve(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // A rejected preserve mode is logged as an XQException exit and rethrown, leaving
                // whatever value the delegate held.
                enterMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", "mode : " + toString(mode));
                spyObj.setCopyNamespacesModePreserve(mode);
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", e);
                throw e;
            }
        } else {
            spyObj.setCopyNamespacesModePreserve(mode);
        }
    }

    public int getCopyNamespacesModeInherit() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getCopyNamespacesModeInherit()");
                int result = spyObj.getCopyNamespacesModeInherit();
                exitMethodCall(logId, "getCopyNamespacesModeInherit()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getCopyNamespacesModeInherit()", e);
                throw e;
            }
        } else {
            return spyObj.getCopyNamespacesModeInherit();
        }
    }

    public void setCopyNamespacesModeInherit(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // Same pattern as the preserve setter, applied to the inherit mode.
                enterMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", "mode : " + toString(mode));
                spyObj.setCopyNamespacesModeInherit(mode);
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", e);
                throw e;
            }
        } else {
            spyObj.setCopyNamespacesModeInherit(mode);
        }
    }

    public String getBaseURI() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseURI()");
                // The base URI is logged and returned as the delegate's string, with no resolution
                // done here.
                String result = spyObj.getBaseURI();
                exitMethodCall(logId, "getBaseURI()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBaseURI()", e);
                throw e;
            }
        } else {
            return spyObj.getBaseURI();
        }
    }

    public void setBaseURI(String baseUri) throws XQException {
        if (isLoggable()) {
            try {
                // The base URI string is forwarded unchanged after being logged on entry.
                enterMethodCall(logId, "setBaseURI(String baseUri)", "baseUri : " + toString(baseUri));
                spyObj.setBaseURI(baseUri);
                exitMethodCall(logId, "setBaseURI(String baseUri)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setBaseURI(String baseUri)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setBaseURI(String baseUri)", e);
                throw e;
            }
        } else {
            spyObj.setBaseURI(baseUri);
        }
    }

    public int getBindingMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBindingMode()");
                // Binding mode is logged as a number on both the getter and the setter.
                int result = spyObj.getBindingMode();
                exitMethodCall(logId, "getBindingMode()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getBindingMode()", e);
                throw e;
            }
        } else {
            return spyObj.getBindingMode();
        }
    }

    public void setBindingMode(int bindingMode) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setBindingMode(int bindingMode)",
                        "bindingMode : " + toString(bindingMode));
                spyObj.setBindingMode(bindingMode);
                exitMethodCall(logId, "setBindingMode(int bindingMode)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setBindingMode(int bindingMode)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setBindingMode(int bindingMode)", e);
                throw e;
            }
        } else {
            spyObj.setBindingMode(bindingMode);
        }
    }

    public int getHoldability() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getHoldability()");
                int result = spyObj.getHoldability();
                // holdTypeAsString changes only the log text; the caller still receives the
                // delegate's int.
                exitMethodCall(logId, "getHoldability()", holdTypeAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getHoldability()", e);
                throw e;
            }
        } else {
            return spyObj.getHoldability();
        }
    }

    public void setHoldability(int holdability) throws XQException {
        if (isLoggable()) {
            try {
                // The argument is converted too, so the entry shows the name of the requested
                // holdability even when the delegate then rejects it.
                enterMethodCall(logId, "setHoldability(int holdability)",
                        "holdability : " + holdTypeAsString(holdability));
                spyObj.setHoldability(holdability);
                exitMethodCall(logId, "setHoldability(int holdability)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);
                throw e;
            }
        } else {
            spyObj.setHoldability(holdability);
        }
    }

    public int getQueryLanguageTypeAndVersion() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryLanguageTypeAndVersion()");
                int result = spyObj.getQueryLanguageTypeAndVersion();
                // The language value is logged through langTypeAsString and returned unchanged.
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", langTypeAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", e);
                throw e;
            }
        } else {
            return spyObj.getQueryLanguageTypeAndVersion();
        }
    }

    public void setQueryLanguageTypeAndVersion(int langType) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setQueryLanguageTypeAndVersion(int langType)",
                        "langType : " + langTypeAsString(langType));
                spyObj.setQueryLanguageTypeAndVersion(langType);
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langType)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langType)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langType)", e);
                throw e;
            }
        } else {
            spyObj.setQueryLanguageTypeAndVersion(langType);
        }
    }

    public int getScrollability() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getScrollability()");
                int result = spyObj.getScrollability();
                // Scrollability is logged through scrollTypeAsString on both reading and setting,
                // so entries and exits use the same naming.
                exitMethodCall(logId, "getScrollability()", scrollTypeAsString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getScrollability()", e);
                throw e;
            }
        } else {
            return spyObj.getScrollability();
        }
    }

    public void setScrollability(int scrollability) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "setScrollability(int scrollability)",
                        "scrollability : " + scrollTypeAsString(scrollability));
                spyObj.setScrollability(scrollability);
                exitMethodCall(logId, "setScrollability(int scrollability)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);
                throw e;
            }
        } else {
            spyObj.setScrollability(scrollability);
        }
    }

    public int getQueryTimeout() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryTimeout()");
                // The timeout is logged as the plain number of seconds returned by the delegate.
                int result = spyObj.getQueryTimeout();
                exitMethodCall(logId, "getQueryTimeout()", toString(result));
                return result;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "getQueryTimeout()", e);
                throw e;
            }
        } else {
            return spyObj.getQueryTimeout();
        }
    }

    public void setQueryTimeout(int seconds) throws XQException {
        if (isLoggable()) {
            try {
                // Any int is forwarded, including 0 or a negative value; how the delegate treats
                // such a value is not checked by this code.
                enterMethodCall(logId, "setQueryTimeout(int seconds)", "seconds : " + toString(seconds));
                spyObj.setQueryTimeout(seconds);
                exitMethodCall(logId, "setQueryTimeout(int seconds)", (String) null);
            } catch (XQException e) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            } catch (RuntimeException e) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            }
        } else {
            spyObj.setQueryTimeout(seconds);
        }
    }

    /**
     * Final, and it returns only the id, so the wrapper never prints its delegate's settings.
     * Calls like toString(result) above resolve to inherited overloads, not to this method.
     */
    public final String toString() {
        return logId;
    }
}
