package com.ellefen.xquery.saxonica;

import com.ellefen.xquery.saxon.Configuration;

/**
 * Run a transformation from the command line, using schema-aware extensions
 */
public class Transform extends com.ellefen.xquery.saxon.Transform {

    /**
     * Create the appropriate configuration, in this case a schema-aware configuration object
     * @param localOnly ignored; a schema-aware configuration is always requested
     * @param className the className to be used by any system-compiled stylesheets.
     */
    public void setFactoryConfiguration(boolean localOnly, String className) {
        // Passes true whatever localOnly holds.
        super.setFactoryConfiguration(true, className);
    }

    public Configuration getConfiguration() {
        // Delegates to the factory, so the result reflects whatever configuration the factory
        // holds at the time of the call.
        return factory.getConfiguration();
    }

    public static void main(String[] args) throws Exception {
        Transform t = new Transform();
        t.doTransform(args, "java com.ellefen.xquery.saxonica.Transform");
    }

}
