package com.ellefen.xquery.saxonica;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Driver class to run a single XQuery query, provided on the command line, or in a file
 * named on the command line, using a schema-aware configuration.
 */
public class Query extends com.ellefen.xquery.saxon.Query {

    /**
     * Get the appropriate configuration
     * @param generateByteCode true if bytecode generation is required
     * @param className the classname to be used for the query if it is compiled
     * @return the appropriate schema-aware configuration
     */

    protected Configuration makeConfiguration(boolean generateByteCode, String className) {
        // Both parameters are ignored, so every query run by this driver gets a new schema-aware
        // configuration whether or not bytecode generation is requested.
        return new SchemaAwareConfiguration();
    }

    public static void main(String [] args) throws Exception {
        // The string passed to doQuery is the usage text shown when the command line is rejected.
        new Query().doQuery(args, "java com.ellefen.xquery.saxonica.Update");
    }

}
