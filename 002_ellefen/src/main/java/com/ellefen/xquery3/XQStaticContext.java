/*
 * Lays out the static context as getter and setter pairs: namespaces by prefix, the default
 * element and function namespaces, the context item type, the collation, the base URI, and
 * int-coded modes and policies. All setters except setContextItemStaticType declare XQException,
 * and among the getters only getNamespaceURI does.
 */
package com.ellefen.xquery3;

/**
 * The static context properties used when a query is prepared or executed. Setters validate the
 * value; getters return the current value.
 */
public interface XQStaticContext {

    String[] getNamespacePrefixes();

    String getNamespaceURI(String prefix) throws XQException;

    void declareNamespace(String prefix, String uri) throws XQException;

    String getDefaultElementTypeNamespace();

    void setDefaultElementTypeNamespace(String uri) throws XQException;

    String getDefaultFunctionNamespace();

    void setDefaultFunctionNamespace(String uri) throws XQException;

    XQItemType getContextItemStaticType();

    void setContextItemStaticType(XQItemType contextItemType);

    String getDefaultCollation();

    void setDefaultCollation(String uri) throws XQException;

    int getConstructionMode();

    /**
     * XQConstants holds the codes for most of the int setters, such as CONSTRUCTION_MODE_PRESERVE
     * = 1 and CONSTRUCTION_MODE_STRIP = 2; it has no codes for default order for empty sequences
     * or for updatability.
     */
    void setConstructionMode(int mode) throws XQException;

    int getOrderingMode();

    void setOrderingMode(int mode) throws XQException;

    int getDefaultOrderForEmptySequences();

    void setDefaultOrderForEmptySequences(int order) throws XQException;

    int getBoundarySpacePolicy();

    void setBoundarySpacePolicy(int policy) throws XQException;

    int getCopyNamespacesModePreserve();

    void setCopyNamespacesModePreserve(int mode) throws XQException;

    int getCopyNamespacesModeInherit();

    void setCopyNamespacesModeInherit(int mode) throws XQException;

    String getBaseURI();

    void setBaseURI(String baseUri) throws XQException;

    int getBindingMode();

    void setBindingMode(int bindingMode) throws XQException;

    int getHoldability();

    void setHoldability(int holdability) throws XQException;

    int getQueryLanguageTypeAndVersion();

    void setQueryLanguageTypeAndVersion(int langType) throws XQException;

    int getScrollability();

    void setScrollability(int scrollability) throws XQException;

    int getUpdatability();

    void setUpdatability(int updatability) throws XQException;

    int getQueryTimeout();

    void setQueryTimeout(int seconds) throws XQException;
}
