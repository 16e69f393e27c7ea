package com.ellefen.xquery.saxonica.validate;

import java.io.BufferedReader;

/**
 * The PlatformVerifier for the Java platform: a stand-in for the licence verification, which cannot be had.
 * It accepts no licence: loading or supplying one always fails, so schema-aware features stay off (the caller
 * then runs in non-schema-aware mode). Tests alone may set the state a passed check leaves.
 */

public class JavaVerifier extends PlatformVerifier {

    public void loadLicense() {
        throw new RuntimeException("No valid Saxon-SA license found");
    }

    public void supplyLicenseKey(BufferedReader reader) {
        throw new RuntimeException("The Saxon-SA license key cannot be verified");
    }
}
