package com.ellefen.xquery;

/**
 * An item that holds its value itself and does not depend on a sequence or a connection.
 */
public interface XQCachedItem extends XQItem {
}
