/*
 * Looks up user-facing text by key in one resource bundle, loaded once when the class initializes.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.util.ResourceBundle;

class MessageLookup {

    private static final String BUNDLE_NAME = "com.ellefen.xquery.xqueryinstaller.Messages"; //$NON-NLS-1$

    private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key rather than
     * returning null.
     */
    public static String getMessage(String key) {
      return bundle.getString(key);
    }
}
