/*
 * Validates XML source documents against a schema from the command line. doValidate first builds a
 * SchemaAwareConfiguration and then reads the option flags into it and into this object's fields.
 * It then compiles each XSD document, or imports a saved schema component model, and validates
 * each source document through processFile. It can also serialize the component model to a file.
 * The config field is shared by every method, so setConfiguration must run before any option is
 * read. Schemas are loaded before any source is validated, and the run exits with status 2 on any
 * error or invalid document.
 */
package com.ellefen.xquery.saxonica;

import com.ellefen.xquery.saxon.AugmentedSource;
import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.Sender;
import com.ellefen.xquery.saxon.event.Sink;
import com.ellefen.xquery.saxon.om.StructuredQName;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.sdoc.SchemaDocument;
import com.ellefen.xquery.saxonica.sdoc.SchemaReader;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
* Driver class to validate source documents
* against a schema.
*/
public class Validate {

    /**
     * When true (set by -u), every schema and source name is resolved as a URI through the
     * URIResolver instead of being treated as a file path.
     */
    protected boolean useURLs = false;
    /**
     * Set by -t; turns on progress and timing messages, and stops badUsage from printing the
     * product title a second time.
     */
    protected boolean showTime = false;
    /**
     * processFile sends each document this many times; none of the options here changes it.
     */
    protected int repeat = 1;
    /**
     * 1 means strict and 2 means lax, as set by -val; passed to config.setSchemaValidationMode
     * before any schema is read.
     */
    protected int validationMode = 1;   // strict
    /**
     * Applied to each SchemaCompiler before an XSD document is read; it has no effect on a model
     * imported with -scmin.
     */
    protected int xsdLanguageVersion = Configuration.XSD10;
    /**
     * Created by setConfiguration at the start of doValidate; option handling writes into it and
     * badUsage reads the product title from it.
     */
    protected SchemaAwareConfiguration config;
    /**
     * Clark-format name from -top, such as {uri}local; when set, processFile wraps each source in
     * an AugmentedSource that names it as the required top-level element.
     */
    protected String topLevelElementName = null;


    /**
    * Main program - can be used directly from the command line.
     * The arguments supplied are a set of -option:value flags,
     * followed by a set of positional parameters.
    */

    public static void main (String[] args) throws Exception {
        Validate driver = new Validate();
        driver.doValidate(args, " java com.ellefen.xquery.saxonica.Validate");
    }

    /**
     * Protected hook so a subclass can supply a different configuration; doValidate calls it once,
     * before parsing options.
     */
    protected void setConfiguration() {
        config = new SchemaAwareConfiguration();
    }

    /**
     * Command line driver
     * @param args the command line tokens
     * @param usage a usage message to display in the event of user error
     */

    protected void doValidate(String[] args, String usage) {

        // These lists collect entries from repeated -s and -xsd options and from bare arguments,
        // in command-line order.
        List sourceFileList = new ArrayList(10);
        List schemaFileList = new ArrayList(10);
        String scmInput = null;
        String scmOutput = null;

        setConfiguration();
        // The host language is set before option parsing, so later option settings apply on top of
        // it.
        config.setHostLanguage(Configuration.XML_SCHEMA);

        try {

            File xqfile;

            /**
             *  Command-line interpreter.
             *  Expects options and file names on the command line
             */

            int i=0;
        // The label lets the lone "-" case leave the whole loop from inside the if-chain; any
        // arguments after it are ignored.
        decode:
            while (i < args.length) {

                String arg = args[i];

                if (arg.charAt(0) == '-') {
                    String option;
                    String value = "";
                    // Splits at the first colon: "-val:lax" gives option "val" and value "lax",
                    // "-xsd:" gives an empty value, and "-t" gives option "t" with an empty value.
                    int colon = arg.indexOf(':');
                    if (colon > 0) {
                        option = arg.substring(1,colon);
                        value = (colon==arg.length()-1 ? "" : arg.substring(colon+1));
                    } else {
                        option = arg.substring(1);
                    }
                    if ("limits".equals(option)) {
                        // For "-limits:10,500", c is 2, so lower is 10 and upper is 500; a missing
                        // or leading comma goes to badUsage, which exits. A non-numeric part
                        // throws NumberFormatException, which the final catch reports as a fatal
                        // error.
                        int c = value.indexOf(',');
                        if (c<1) {
                            badUsage(usage, "format: -limits:min,max");
                        }
                        int lower = Integer.parseInt(value.substring(0, c));
                        int upper = Integer.parseInt(value.substring(c+1));
                        config.setOccurrenceLimits(lower, upper);

                    } else if ("r".equals(option)) {
                        // The value is passed to makeURIResolver as a class name, and the resolver
                        // it returns is used for later schema and source URIs.
                        config.setURIResolver(config.makeURIResolver(value));

                    } else if ("s".equals(option)) {
                        // Semicolon-separated: "-s:a.xml;b.xml" adds two source names.
                        StringTokenizer st = new StringTokenizer(value, ";");
                        while (st.hasMoreTokens()) {
                            sourceFileList.add(st.nextToken());
                        }

                    } else if ("scmin".equals(option)) {
                        scmInput = value;

                    } else if ("scmout".equals(option)) {
                        scmOutput = value;

                    } else if ("t".equals(option)){
                        // -t prints the title and platform version at once, so they appear even if
                        // a later option fails.
                        System.err.println(config.getProductTitle());
                        System.err.println(Configuration.getPlatform().getPlatformVersion());
                        config.setTiming(true);
                        showTime = true;

                    } else if ("top".equals(option)) {
                        topLevelElementName = value;

                    } else if ("u".equals(option)) {   // treat sources as URI names
                        useURLs = true;

                    } else if ("val".equals(option)) {
                        if ("strict".equals(value)) {
                            validationMode = 1;   // strict
                        } else if ("lax".equals(value)) {
                            validationMode = 2;   // lax
                        } else {
                            badUsage(usage, "format: -val:(strict|lax)");
                        }

                    } else if ("x".equals(option)) {
                        // This parser class is used for source documents through getSourceParser
                        // in loadDocument; schema documents use getStyleParser.
                        config.setSourceParserClass(value);

                    } else if ("xi".equals(option)) {
                        if ("off".equals(value)) {
                            config.setXIncludeAware(false);
                        } else if ("on".equals(value)) {
                            config.setXIncludeAware(true);
                        } else {
                            badUsage(usage, "format: -xi:(on|off)");
                        }

                    } else if ("xmlversion".equals(option)) {
                        if ("1.0".equals(value)) {
                            config.setXMLVersion(Configuration.XML10);
                        } else if ("1.1".equals(value)) {
                            config.setXMLVersion(Configuration.XML11);
                        } else {
                            badUsage(usage, "format: -xmlversion:(1.0|1.1)");
                        }

                    } else if ("xsd".equals(option)) {
                        StringTokenizer st = new StringTokenizer(value, ";");
                        while (st.hasMoreTokens()) {
                            schemaFileList.add(st.nextToken());
                        }

                    } else if ("xsdversion".equals(option)) {
                        if ("1.0".equals(value)) {
                            xsdLanguageVersion = Configuration.XSD10;
                        } else if ("1.1".equals(value)) {
                            xsdLanguageVersion = Configuration.XSD11;
                        } else {
                            badUsage(usage, "format: -xsdversion:(1.0|1.1)");
                        }

                    } else if ("xsiloc".equals(option)) {
                        if ("off".equals(value)) {
                            config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.FALSE);
                        } else if ("on".equals(value)) {
                            config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.TRUE);
                        } else {
                            badUsage(usage, "format: -xsiloc:(on|off)");
                        }

                    } else if (args[i].equals("-?")) {
                        // "-?" reaches this branch because option "?" matches none of the names
                        // above; the empty message makes badUsage exit with status 0.
                        badUsage(usage, "");
                    } else if (args[i].equals("-")) {
                        // a lone "-" ends the command line analysis
                        break decode;
                    } else {
                        badUsage(usage, "Unknown option " + args[i]);
                    }
                } else {
                    // Any argument that does not start with '-' is taken as a source document
                    // name.
                    sourceFileList.add(arg);
                }
                i++;

            }
            // end of overall command line analysis loop.

            if (!schemaFileList.isEmpty() && scmInput != null) {
                // XSD documents and an imported component model cannot be combined in one run.
                badUsage(usage, "Cannot mix xsd and scm input");
            }

            if (schemaFileList.isEmpty() && scmInput == null &&
                    sourceFileList.isEmpty()) {
                // At least one of -xsd, -scmin or a source document is required.
                badUsage(usage, "No action requested");
            }

            config.displayLicenseMessage();

            // Validation mode and warnings are set before schemas are compiled, and set again
            // after an -scmin import.
            config.setSchemaValidationMode(validationMode);
            config.setValidationWarnings(true);

            // Start time for the schema-processing time shown with -t.
            long prepTime = new Date().getTime();

            Iterator iter = schemaFileList.iterator();
            while (iter.hasNext()) {
                String schemaFile = (String)iter.next();
                Source ss;
                // A name is treated as a URI if -u was given or it starts with http: or file:; the
                // system resolver is tried when the configured resolver returns null.
                if (useURLs || schemaFile.startsWith("http:") || schemaFile.startsWith("file:")) {
                    ss = config.getURIResolver().resolve(schemaFile, null);
                    if (ss==null) {
                        ss = config.getSystemURIResolver().resolve(schemaFile, null);
                    }
                } else if (schemaFile.equals("-")) {
                    // "-" reads the schema from standard input; on the Java platform it is wrapped
                    // in a SAXSource that uses the style parser.
                    if (Configuration.getPlatform().isJava()) {
                        ss = new SAXSource(config.getStyleParser(), new InputSource(System.in));
                    } else {
                        ss = new StreamSource(System.in);
                    }
                } else {
                    xqfile = new File(schemaFile);
                    if (!xqfile.exists()) {
                        // quit exits the JVM, so a missing file never reaches the Source
                        // construction below.
                        quit("Schema file " + xqfile + " does not exist",2);
                    }
                    if (Configuration.getPlatform().isJava()) {
                        // The file becomes an absolute URI, so relative includes and imports
                        // inside the schema resolve against the schema's own location.
                        String name = xqfile.toURI().toString();
                        InputSource is = new InputSource(name);
                        ss = new SAXSource(config.getStyleParser(), is);
                    } else {
                        ss = new StreamSource(xqfile.toURI().toString());
                    }
                }
                // Only the URI path can leave ss null, when both resolvers return null.
                if (ss==null) {
                    quit("URIResolver for schema file must return a Source", 2);
                }
                // Each schema document gets a fresh compiler set to the chosen XSD version; a
                // SchemaException from reading or from validate ends the run at the "Schema
                // processing failed" handler.
                SchemaCompiler compiler = config.newSchemaCompiler();
                compiler.setLanguageVersion(xsdLanguageVersion);
                SchemaDocument reader = SchemaReader.read(ss, compiler, config.makePipelineConfiguration(), null);
                compiler.validate(reader);
            }

            if (scmInput != null) {
                // The -scmin value is always opened as a local file path and is not passed through
                // the URI resolvers.
                Source scm = new StreamSource(new File(scmInput));
                config.importComponents(scm);
                config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);
            }

            if (showTime) {
                long schemaProcessTime = new Date().getTime();
                System.err.println("Schema checking successful. Time: " + (schemaProcessTime - prepTime) + " milliseconds");
            }

            // Process source documents

            int validCount = 0;
            // Valid and invalid counts feed both the summary line and the exit status.
            int invalidCount = 0;
            iter = sourceFileList.iterator();
            while (iter.hasNext()) {
                String sourceFile = (String)iter.next();
                    // A ValidationException is caught per document, so one invalid document does
                    // not stop the rest; any other exception falls through to the outer handlers
                    // and ends the run.
                    try {
                        Source doc = loadDocument(sourceFile, useURLs, config);
                        processFile(doc);
                        if (showTime) {
                            System.err.println("Validation successful");
                        }
                        validCount++;
                    } catch (ValidationException e) {
                        if (showTime) {
                            System.err.println("Validation unsuccessful");
                        }
                        invalidCount++;
                    }
            }
            // The summary is printed only for two or more documents: 2 valid and 1 invalid prints
            // "2 valid documents; 1 invalid document".
            if (showTime && (validCount + invalidCount) > 1) {
                System.err.println(validCount + " valid document" + (validCount==1?"":"s") + "; " +
                                   invalidCount + " invalid document" + (invalidCount==1?"":"s"));
            }

            // The model is written after validation and before the invalid-count exit, so it is
            // produced even when some documents failed.
            if (scmOutput != null) {
                xqfile = new File(scmOutput);
                Properties props = new Properties();
                props.setProperty("method", "xml");
                props.setProperty("indent", "yes");
                // The serializer gets an indented XML output stream to the -scmout file, with a
                // fresh pipeline configuration.
                Receiver out = config.getSerializerFactory()
                        .getReceiver(new StreamResult(xqfile), config.makePipelineConfiguration(), props);
                new SchemaModelSerializer(config, out).serialize();
                if (showTime) {
                    System.err.println("Schema component model written to " + xqfile.getAbsolutePath());
                }
            }

            // Exit status 2 signals invalid documents once all of them have been processed;
            // otherwise the method returns normally.
            if (invalidCount > 0) {
                System.exit(2);
            }

        } catch (SchemaException e) {
            quit("Schema processing failed: " + e.getMessage(), 2);
        } catch (ValidationException err) {
            // reportFatalError passes the error to the configuration so its details are reported
            // before the short message and exit.
            config.reportFatalError(err);
            quit("Validation of source document failed", 2);
        } catch (XPathException err) {
            config.reportFatalError(err);
            quit("Processing failed", 2);
        } catch (TransformerFactoryConfigurationError err) {
            quit("Validation failed: " + err.getMessage(), 2);
        } catch (Exception err3) {
            // Unexpected exceptions print a stack trace to help diagnosis, then exit with status 2
            // like the other failures.
            err3.printStackTrace();
            quit("Fatal error during validation: " + err3.getMessage(), 2);
        }
    }

    /**
     * Prints to standard error and ends the JVM, so code after a quit call in the same path never
     * runs.
     */
    protected static void quit(String message, int code) {
        System.err.println(message);
        System.exit(code);
    }

    /**
     * Builds a Source without parsing it, using the same name rules as schema loading but with the
     * source parser rather than the style parser; public and static, so it needs only a
     * configuration.
     */
    public static Source loadDocument(String sourceFile, boolean useURLs, Configuration config)
    throws TransformerException {
        Source ds;
        File sfile;
        if (useURLs || sourceFile.startsWith("http:") || sourceFile.startsWith("file:")) {
            ds = config.getURIResolver().resolve(sourceFile, null);
            if (ds == null) {
                ds = config.getSystemURIResolver().resolve(sourceFile, null);
            }
        } else if (sourceFile.equals("-")) {
            if (Configuration.getPlatform().isJava()) {
                ds = new SAXSource(config.getSourceParser(), new InputSource(System.in));
            } else {
                ds = new StreamSource(System.in);
            }
        } else {
            sfile = new File(sourceFile);
            if (!sfile.exists()) {
                // A missing local file ends the run with status 2 before any Source is built.
                quit("Source file " + sfile + " does not exist", 2);
            }
            if (Configuration.getPlatform().isJava()) {
                // The absolute file URI is the system ID, which relative references in the
                // document resolve against.
                InputSource is = new InputSource(sfile.toURI().toString());
                ds = new SAXSource(config.getSourceParser(), is);
            } else {
                ds = new StreamSource(sfile.toURI().toString());
            }
        }
        // Through the URI branch, this can be null when both resolvers return null.
        return ds;
    }

    /**
     * Validate the file
     */

    public void processFile(Source sourceFile)
    throws TransformerException
    {
        // With -t, the system ID identifies which document the following messages are about.
        if (showTime) {
            System.err.println("Processing " + sourceFile.getSystemId());
        }
        long startTime = (new Date()).getTime();
        Source eds;
        // With no -top option the source is validated as given; otherwise it is wrapped in an
        // AugmentedSource that carries the required top-level element.
        if (topLevelElementName == null) {
            eds = sourceFile;
        } else {
            AugmentedSource as = AugmentedSource.makeAugmentedSource(sourceFile);
            // fromClarkName parses the {uri}local form given with -top.
            as.setTopLevelElement(StructuredQName.fromClarkName(topLevelElementName));
            eds = as;
        }
        // Each pass uses a fresh pipeline configuration and sends all events into a Sink, which
        // keeps none. The outcome is whether sending throws, and a ValidationException goes back
        // to doValidate's per-document catch.
        for (int i = 0; i < repeat; i++) {
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            new Sender(pipe).send(eds, new Sink(), true);
        }

        if (showTime) {
            // The time shown covers all repeat passes, not just one.
            long endTime = (new Date()).getTime();
            System.err.println("Validation time: " + (endTime-startTime)+
            " milliseconds");
        }
    }
    /**
     * Prints the message, if any, then the option summary, and always exits.
     */
    protected void badUsage(String command, String message) {
        if (!"".equals(message)) System.err.println(message);
        // With -t the title was already printed during option parsing, so it is not printed again.
        if (!showTime) System.err.println(config.getProductTitle());
        System.err.println("Usage: " + command + " [options] source-doc... ");
        System.err.println("Options: ");
        System.err.println("  -limits:min,max      Upper limits for minOccurs and maxOccurs");
        System.err.println("  -r:classname         Use specified URIResolver class");
        System.err.println("  -scmin:file          Load schema component model from file");
        System.err.println("  -scmout:file         Serialize schema component model to file");
        System.err.println("  -s:file;file...      Source documents to be validated");
        System.err.println("  -t                   Display version and timing information");
        System.err.println("  -val:strict|lax      Strict/Lax schema validation");
        System.err.println("  -x:classname         Use specified SAX parser for source file");
        System.err.println("  -xi:on|off           Expand XInclude before validation");
        System.err.println("  -xmlversion:1.0|1.1  Allow XML 1.1 source documents");
        System.err.println("  -xsd:file;file...    Load XSD schema documents");
        System.err.println("  -xsdversion:1.0|1.1  Allow XML Schema 1.1 syntax");
        System.err.println("  -xsiloc:on|off       Take note of xsi:schemaLocation");
        System.err.println("  -?                   Display this message ");
        // An empty message means help was asked for with -?, so the exit status is 0; any error
        // message exits with status 2.
        if ("".equals(message)) {
            System.exit(0);
        } else {
            System.exit(2);
        }
    }

}
