package com.ellefen.xquery.saxonica.validate;

import java.io.BufferedReader;

/**
 * The PlatformVerifier for the Java platform: a stand-in for the licence verification, which cannot be had.
 * It accepts no licence: loading or supplying one fails, so schema-aware features stay off (the caller then
 * runs in non-schema-aware mode). Tests alone may set the state a passed check leaves (loaded features).
 */

public class JavaVerifier extends PlatformVerifier {

    /**
     * A verified licence leaves its features loaded; no licence can be verified here.
     */
    public void loadLicense() {
        if (features == null) {
            throw new RuntimeException("No valid Saxon-SA license found");
        }
    }

    public void supplyLicenseKey(BufferedReader reader) {
        throw new RuntimeException("The Saxon-SA license key cannot be verified");
    }
}
