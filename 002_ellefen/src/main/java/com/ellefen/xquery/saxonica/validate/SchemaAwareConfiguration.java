package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.Configuration;
import com.ellefen.xquery.saxon.Controller;
import com.ellefen.xquery.saxon.Version;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.ProxyReceiver;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.SequenceReceiver;
import com.ellefen.xquery.saxon.event.StartTagBuffer;
import com.ellefen.xquery.saxon.event.TreeReceiver;
import com.ellefen.xquery.saxon.expr.Optimizer;
import com.ellefen.xquery.saxon.expr.PathMap;
import com.ellefen.xquery.saxon.expr.PendingUpdateList;
import com.ellefen.xquery.saxon.functions.VendorFunctionLibrary;
import com.ellefen.xquery.saxon.instruct.DummyNamespaceResolver;
import com.ellefen.xquery.saxon.om.DocumentInfo;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.query.QueryParser;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ComplexType;
import com.ellefen.xquery.saxon.type.SchemaDeclaration;
import com.ellefen.xquery.saxon.type.SchemaException;
import com.ellefen.xquery.saxon.type.SchemaType;
import com.ellefen.xquery.saxon.type.SchemaURIResolver;
import com.ellefen.xquery.saxon.type.SimpleType;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxon.type.ValidationFailure;
import com.ellefen.xquery.saxonica.extra.ExtraFunctionLibrary;
import com.ellefen.xquery.saxonica.extra.OptimizerSA;
import com.ellefen.xquery.saxonica.extra.Projector;
import com.ellefen.xquery.saxonica.ptree.PTreeEmitter;
import com.ellefen.xquery.saxonica.ptree.PTreeSource;
import com.ellefen.xquery.saxonica.ptree.PTreeURIResolver;
import com.ellefen.xquery.saxonica.schema.AttributeDecl;
import com.ellefen.xquery.saxonica.schema.ElementDecl;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.schema.SchemaCompiler;
import com.ellefen.xquery.saxonica.schema.SchemaModelLoader;
import com.ellefen.xquery.saxonica.schema.SchemaModelSerializer;
import com.ellefen.xquery.saxonica.schema.SingleNamespaceSchema;
import com.ellefen.xquery.saxonica.schema.UserComplexType;
import com.ellefen.xquery.saxonica.schema.UserDefinedType;
import com.ellefen.xquery.saxonica.schema.UserSimpleType;
import com.ellefen.xquery.saxonica.sdoc.SchemaReader;
import com.ellefen.xquery.saxonica.sdoc.StandardSchemaResolver;
import com.ellefen.xquery.saxonica.update.PendingUpdateListImpl;
import com.ellefen.xquery.saxonica.update.UpdateParser;

import java.io.BufferedReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
* SchemaAwareConfiguration extends Configuration to hold information in a schema-aware configuration,
* that is, one in which schema definitions can be imported and used for static type checking and/or
* validation of instance documents.
*/

public final class SchemaAwareConfiguration extends Configuration {

	private final static String RELEASE_DATE = "2009-10-27";	// release date of the Saxon-B 9.1.0.8 in use

	/**
	 * Transient, so Java serialization does not write the super schema.
	 */
	private transient PreparedSchema superSchema = new PreparedSchema(this);
	/**
	 * Keys are namespace URIs and values are Integer status codes; a missing key means undeclared.
	 */
	private HashMap namespaceStatus = new HashMap();

    // verifier is used to validate license keys
    private PlatformVerifier verifier;

    // minimum and maximum occurrence limits
    private int[] occurrenceLimits = {100, 250};

    // true if loading the license failed; schema-aware features are then disabled
    private boolean unlicensed = false;

    private boolean licensed = false;

	/**
	* Default constructor
	*/

	public SchemaAwareConfiguration() {
		verifier = new JavaVerifier();
	    setMultiThreading(true);
	    // Construction always fails with a RuntimeException when this release date differs from
	    // the one Version reports, so the two must be kept in step.
	    if (!RELEASE_DATE.equals(Version.getReleaseDate())) {
            throw new RuntimeException("Build error: Saxon-SA release date does not match Saxon-B release date");
        }
	}

    /**
    * Create a new, empty configuration with a cloned license
    * @return the created configuration object
    */

    public SchemaAwareConfiguration createNewWithClonedLicense() {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // Only the verifier and the licensed flag carry over; namespace status, super schema,
        // occurrence limits and the unlicensed flag start fresh.
        config.verifier = verifier;
        config.licensed = licensed;
        return config;
    }

	/**
	* Create a copy of this Configuration: a new configuration in which all the settings are
	* the same as in this one.
	*/

	public Configuration copy() {
		SchemaAwareConfiguration newconfig = new SchemaAwareConfiguration();
		copyTo(newconfig);
		return newconfig;
	}

	/**
	* Copy settings from this configuration to another configuration.
	* @param config the configuration to which the settings are to be copied
	*/

	protected void copyTo(Configuration config) {
		// The fields below are shared by reference, not duplicated: both configurations use the
		// same namespace status map and super schema, so a schema added through either is seen by
		// both.
		super.copyTo(config);
		((SchemaAwareConfiguration)config).namespaceStatus = namespaceStatus;
		((SchemaAwareConfiguration)config).superSchema = superSchema;
		((SchemaAwareConfiguration)config).verifier = verifier;
		((SchemaAwareConfiguration)config).occurrenceLimits = occurrenceLimits;
		((SchemaAwareConfiguration)config).standardSchemaResolver = standardSchemaResolver;
		((SchemaAwareConfiguration)config).unlicensed = unlicensed;
        ((SchemaAwareConfiguration)config).licensed = licensed;
	}

	/**
	* Supply a license key.
	* @param source a reader supplying the contents of the license key
	*/

	public void supplyLicenseKey(BufferedReader source) {
		verifier.supplyLicenseKey(source);
		// Setting licensed here makes isSchemaAware skip loadLicense from now on.
		licensed = true;
	}

    /**
     * Get an attribute of a feature in the configuration
     */

    private String getFeature(String name) {
        String value = verifier.getFeature(name);
        licensed = true;    // the license has now been consulted
        return value;
    }

	public String getProductTitle() {
		return "Saxon-SA " + Version.getProductVersion() + getPlatform().getPlatformSuffix() + " from Saxonica";
	}

	/**
	* Determine whether schema-aware processing is licensed for the given host language.
	* @return true if the product is licensed
	*/

	public final boolean isSchemaAware(int hostLanguage) {
		// Once loading the license has failed this flag stays set, so every later call returns
		// false without retrying, and configurations filled by copyTo afterwards inherit it.
		if (unlicensed) {
			return false;
		}
        if (!licensed) {
            try {
                // A failed load is reported on standard error instead of being thrown, and the
                // configuration carries on without schema-aware features.
                verifier.loadLicense();
            } catch (Exception err) {
                System.err.println(err.getMessage() + ". Running in non-schema-aware mode");
                unlicensed = true;
                return false;
            }
        }
        licensed = true;
		// && binds tighter than ||, so a "yes" for Schema-Aware grants every host language, while
		// SAT, SAQ and SAV each grant only XSLT (50), XQuery (51) or XML Schema (52).
		return "yes".equals(getFeature("Schema-Aware")) ||
                hostLanguage==50 &&
                "yes".equals(getFeature("SAT")) ||
                hostLanguage==51 &&
                "yes".equals(getFeature("SAQ")) ||
                hostLanguage==52 &&
                "yes".equals(getFeature("SAV"));
	}

	public void displayLicenseMessage() {
		verifier.displayLicenseMessage();
	}

	/**
	 * Set parameterized URI resolver.
	 */

	public void setParameterizedURIResolver() {
		setURIResolver(new PTreeURIResolver());
	}

	/**
	* Create a SchemaCompiler. This can be used to compile one or more schema components and add them
	* to the Configuration.
	*/

	public SchemaCompiler newSchemaCompiler() {
        // Every schema-reading method goes through here, so all of them throw a RuntimeException
        // when XML Schema processing is unlicensed.
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
		SchemaCompiler sc = new SchemaCompiler(this);
        sc.setLanguageVersion(xsdlVersion);
		return sc;
	}

	/**
	* Set minimum and maximum limits for occurrence counts.
	* @throws IllegalArgumentException if min is less than 1 or max is not greater than min
	*/

		public void setOccurrenceLimits(int min, int max) {
			// Equal limits are rejected too: (1,1) fails, (1,2) passes.
			if (min < 1 || min >= max) {
		    	throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
			}
		    // A new array is stored, so configurations filled earlier by copyTo keep the old
		    // limits.
		    occurrenceLimits = new int[]{min, max};
		}

	/**
	* Get minimum and maximum limits for occurrence counts.
	* The resulting pair of integers represents the values last set using the setOccurrenceLimits() method.
	*/

		public int[] getOccurrenceLimits() {
			// The returned array is the one held here, not a copy.
			return occurrenceLimits;
		}

	private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

	public SchemaURIResolver getSchemaURIResolver() {
		SchemaURIResolver schemaResolver = super.getSchemaURIResolver();
		// A resolver set on the base configuration takes precedence; the standard one is only the
		// fallback.
		if (schemaResolver == null) {
		    schemaResolver = standardSchemaResolver;
		}
        return schemaResolver;
	}

	/**
	* Read a schema document using a new SchemaCompiler.
	* @param pipe the pipeline configuration
	* @param systemId the location of the schema document to be read
	* @param expectedTargetNamespace the expected target namespace
	* @param baseURI the base URI
	* @return the value returned by the schema compiler
	* @throws com.ellefen.xquery.saxon.type.SchemaException if the schema cannot be processed
	*/

    public String readSchema(PipelineConfiguration pipe, String systemId,
                                                         String expectedTargetNamespace, String baseURI) throws SchemaException {

        // now invoke an actual SchemaCompiler to process the schema document

        return newSchemaCompiler().readSchema(pipe, systemId, expectedTargetNamespace, baseURI);

    }

    /**
     * Read multiple schema documents that belong to same target namespace as a set of schema components.
     *
     * @param schemaLocations The schema document locations to be read.
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */
    public void readMultipleSchemas(PipelineConfiguration pipe, String expectedTargetNamespace,
                                                                    Collection schemaLocations, String baseURI) throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, expectedTargetNamespace, schemaLocations, baseURI);
    }

	/**
	* Read a schema from an inline element in an instance document, or from the same
	* document as a stylesheet.
	* @param root the element node containing the schema
	* @param baseURI the URI to be used for the base URI of the schema document
	* @return the value returned by the schema compiler
	* @throws com.ellefen.xquery.saxon.type.SchemaException if the schema cannot be processed.
	*/

    public String readInlineSchema(NodeInfo root, String baseURI, ErrorListener errorListener)
                                throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, baseURI, errorListener);
    }

	/**
	* Add a source schema to the Configuration.
	* @param input input file containing the schema document
	* @param errorListener the error listener to use, or null for the configuration's default
	*/

    public void addSchemaSource(Source input, ErrorListener errorListener) throws SchemaException {
    	SchemaCompiler sc = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener falls back to the configuration's listener; the same compiler reads the
        // schema and then validates it.
        if (errorListener == null) {
           errorListener = getErrorListener();
        }
        pipe.setErrorListener(errorListener);
    	sc.validate(SchemaReader.read(input, sc, pipe, null));
    }

	/**
	* Add a schema to the super schema of this configuration.
	* If the schema's namespace has already been loaded, a warning is reported and the schema is ignored.
	*/

	public synchronized void addSchema(PreparedSchema ncti) throws SchemaException {
	    // The license check comes first, so an unlicensed configuration throws even when given the
	    // super schema.
	    if (!isSchemaAware(52)) {
		    throw new RuntimeException("Operation requires a license for schema-aware processing");
		}

        // Adding the super schema to itself does nothing.
        if (ncti==superSchema) {
            // the super schema itself is ignored
            return;
        }

        if (ncti instanceof SingleNamespaceSchema) {
			String ns = ((SingleNamespaceSchema)ncti).getTargetNamespace();
			int status = getNamespaceStatus(ns);
		   	// A single-namespace schema is merged only when its namespace is not yet loaded (undeclared)
		   	// or has a surrogate; its status then becomes OK, so a later schema for the same namespace is
		   	// skipped. Otherwise a warning goes to the error listener and the schema is dropped;
		   	// any exception from the listener is discarded.
		   	if (status == NAMESPACE_UNDECLARED || status == NAMESPACE_SURROGATE) {
				setNamespaceStatus(ns, NAMESPACE_OK);
		   	} else {
				String msg = "Schema for namespace " + ns + " ignored, because already present in cache";
				// An empty target namespace gets its own wording.
				if (ns.length() == 0) {
                    msg = "No-namespace schema ignored, because already present in cache";
				}
                SchemaException e = new SchemaException(msg);
				try {
                    getErrorListener().warning(e);
				} catch (TransformerException te) {}
				return;
		   	}
        }

        // Schemas that are not single-namespace are always merged. Merging asks for a new
        // compiler, which repeats the license check.
        ncti.copyTo(superSchema, newSchemaCompiler());
	}

    public static class SurrogateSchema extends PreparedSchema {
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();
        private SurrogateSchema() {}
    }

	/**
	* Mark a namespace as having a surrogate schema.
	* @param nsuri the namespace URI
	*/

	public synchronized void addSurrogateSchema(String nsuri) {
	    if (!isSchemaAware(52)) {
		    throw new RuntimeException("Operation requires a license for schema-aware processing");
		}
		setNamespaceStatus(nsuri, NAMESPACE_SURROGATE);
	}

	/**
	* Get the status of the schema for a particular namespace
	* @param namespace The namespace in question
	* @return NAMESPACE_UNDECLARED (1) if the namespace was not declared as being allowed,
	*      NAMESPACE_SURROGATE (2) if a surrogate schema has been provided,
	*      NAMESPACE_OK (3) if the schema has been loaded successfully,
	*      NAMESPACE_SEALED (4) if the schema for the namespace cannot be altered.
	*/

	public int getNamespaceStatus(String namespace) {
		Integer status = (Integer)namespaceStatus.get(namespace);
		if (status==null) {
			return NAMESPACE_UNDECLARED;
		}
		return status.intValue();
	}

	/**
	* Set the status for a particular namespace
	* @param namespace the namespace URI
	* @param status one of NAMESPACE_UNDECLARED, NAMESPACE_SURROGATE, NAMESPACE_OK, or NAMESPACE_SEALED
	*/

	public void setNamespaceStatus(String namespace, int status) {
		// Setting UNDECLARED removes the entry, so the map never holds 1 and an absent key alone
		// means undeclared.
		if (status==NAMESPACE_UNDECLARED) {
			namespaceStatus.remove(namespace);
		} else {
			namespaceStatus.put(namespace, new Integer(status));
        }
	}

	/**
	* Ask whether the schema for a particular namespace is available
	* @param namespace The namespace in question
	* @return true if the status is anything other than NAMESPACE_UNDECLARED
	*/

	public boolean isSchemaAvailable(String namespace) {
		return getNamespaceStatus(namespace) != NAMESPACE_UNDECLARED;
	}

	/**
	* Remove a schema document for a given namespace from the cache. This also
	* removes an entry placed in the cache by addSurrogateSchema().
	*/

	public void removeSchema(String namespace) {
		namespaceStatus.remove(namespace);
	}

	/**
	* Find out which namespaces have been imported
	* @return a Set object. The objects in the set represent the target
	* namespaces of the imported schemas.
	*/

	public Set getImportedNamespaces() {
		// This is the map's live key set: it includes surrogate and sealed namespaces as well as
		// loaded ones, and reflects later changes.
		return namespaceStatus.keySet();
	}

	/**
	* Get the PreparedSchema object, which acts as the repository for all schema information in the Configuration
	* @return the PreparedSchema object (i.e. the "superschema")
	*/

	public PreparedSchema getSuperSchema() {
		return superSchema;
	}

	/**
	* Indicate that for a particular namespace, the corresponding schema is sealed.
	* The anonymous-type namespace is never sealed.
	* @param namespace The namespace URI whose status is to be changed
	*/

	public void sealNamespace(String namespace) {
		// The anonymous-type namespace is left alone; a null namespace throws NullPointerException
		// here.
		if (!namespace.equals("http://ns.saxonica.com/anonymous-type")) {
			setNamespaceStatus(namespace, NAMESPACE_SEALED);
		}
	}

	/**
	* Determine whether a particular namespace has been explicitly sealed
	* @param namespace The namespace URI to check
	* @return true if the schema for that namespace has been sealed
	*/

	public boolean isSealedNamespace(String namespace) {
		return getNamespaceStatus(namespace)==NAMESPACE_SEALED;
	}

	/**
	 * Get the types that extend a given type.
	 *
	 * @param baseType The base type
	 * @return an iterator over the extension types of the base type
	 */

	public Iterator getExtensionsOfType(SchemaType baseType) {
		// User-defined types keep track of their own extensions.
		if (baseType instanceof UserDefinedType) {
			return ((UserDefinedType)baseType).iterateExtensionTypes();
		} else {
			// built-in type: look in the super schema
			return getSuperSchema().getExtensionsOfBuiltInType(baseType.getFingerprint()).iterator();
		}
	}

    private static final int NAMESPACE_UNDECLARED    = 1;        // schema not available
    private static final int NAMESPACE_SURROGATE     = 2;        // surrogate schema available
    private static final int NAMESPACE_OK            = 3;        // real schema loaded
    private static final int NAMESPACE_SEALED        = 4;        // no more changes allowed

    /**
     * Import schema components from a source previously written by exportComponents().
     * @param source   The source of the schema components
     */

    public void importComponents(Source source)
            throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema ncti = loader.load(source);
            // addSchema merges subject to namespace status; the loaded schema is then copied into
            // the super schema directly as well, and every one of its target namespaces ends with
            // status OK.
            addSchema(ncti);
            ncti.copyTo(superSchema, new SchemaCompiler(this));

            for (Iterator them = ncti.getTargetNamespaces().iterator(); them.hasNext();) {
                setNamespaceStatus((String)them.next(), NAMESPACE_OK);
            }
        } catch (SchemaException e) {
            // Schema errors reach the caller wrapped in an XPathException.
            throw new XPathException(e);
        }
    }

    /**
     * Export the compiled schema components to a Receiver.
     */

    public void exportComponents(Receiver result)
            throws XPathException {
        SchemaModelSerializer sms = new SchemaModelSerializer(this, result);
        sms.serialize();
    }

    /**
     * Find an element declaration, given its name
     *
     * @param fingerprint The fingerprint of the element name
     * @return null if not found
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Find an attribute declaration, given its name
     *
     * @param fingerprint The fingerprint of the attribute name
     * @return null if not found
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get a named type (the input may be either a built-in or a user-defined type)
     * @param fingerprint Identifies the required type
     * @return The actual type, or null if undeclared (or declared but unavailable)
     */

    public SchemaType getSchemaType(int fingerprint) {
        // The base configuration, which covers built-in types, is asked first; the super schema is
        // searched only when that yields null.
        SchemaType st = super.getSchemaType(fingerprint);
        if (st != null) {
            return st;
        }
        return superSchema.getType(fingerprint);
    }

    /**
     * Check whether a given type is validly derived from a given base type.
     * @param derived the derived type
     * @param base the base type
     * @param block the derivations that are blocked by the relevant element declaration
     * @throws com.ellefen.xquery.saxon.type.SchemaException
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        // Simple-type derivation reports failure as a non-null message, turned into a
        // SchemaException here.
        if (derived.isSimpleType()) {
            String message = UserSimpleType.isTypeDerivationOK((SimpleType)derived, base, block);
            if (message != null) {
                throw new SchemaException(message);}
        } else {
        	UserComplexType.checkTypeDerivation((ComplexType)derived, base, block);
        }
    }

	/**
	* Get a Receiver to handle validation of a document
	* @param next The next receiver in the pipeline
	* @param systemId The system ID, for diagnostics
	* @param flags The validation mode in the low byte, plus option bits
	* @param stripsWhitespace the whitespace stripping option
	* @param typeDef Type to be imposed on the instance, or null
	* @param elementFingerprint the fingerprint of the required top-level element, or -1
	* @return a Receiver to handle the validation and subsequent building of the document
	*/

	public Receiver getDocumentValidator(Receiver next,
			String systemId,
			int flags,
			int stripsWhitespace,
			SchemaType typeDef,
			int elementFingerprint)
	{
		if (unlicensed) {
			return next;
		}
		boolean recoverableErrors = (flags & 0x10000) != 0;

        PipelineConfiguration pipe = next.getPipelineConfiguration();
        // A recover setting already on the shared pipeline is never turned off here; it is only
        // switched on when validation warnings are enabled and bit 0x10000 of flags is set.
        if (!pipe.isRecoverFromValidationErrors()) {
	        pipe.setRecoverFromValidationErrors(isValidationWarnings() && recoverableErrors);
	    }

		// The low byte of flags is the mode; the bits above it carry options such as the
		// recoverable-errors bit.
		int validation = (flags & 0xff);

        // validation modes: 1 = strict, 2 = lax, 4 = strip
        if ((validation == 1 ||
        	 validation == 2 ||
        	 typeDef != null)) {
		} else if (validation == 4) {
			// Reached only for mode 4 with no imposed type: annotations are stripped but nothing
			// is validated. Strict, lax or any supplied type instead falls through to build the
			// full pipeline.
			SkipValidator sv = new SkipValidator();
			sv.setUnderlyingReceiver(next);
			sv.setSystemId(systemId);
			sv.setPipelineConfiguration(pipe);
			return sv;
		} else {
			// Any other mode without a type leaves the pipeline unchanged.
			return next;
		}

		// Part 1: creation of a stripper if required
		Receiver p0 = next;
		// Value 3 is replaced by the configuration's setting; only a resulting value of 1 puts a
		// stripper directly in front of next.
		if (stripsWhitespace == 3) {
			stripsWhitespace = getStripsWhiteSpace();
		}
		if (stripsWhitespace == 1) {
			IgnorableWhitespaceStripper stripper = new IgnorableWhitespaceStripper();
			stripper.setUnderlyingReceiver(p0);
			stripper.setPipelineConfiguration(pipe);
			p0 = stripper;
		}

		// Part 2: creation of an IdValidator linked to a ConstraintChecker

        IdValidator dv = new IdValidator();
        dv.setUnderlyingReceiver(p0);
        dv.setPipelineConfiguration(pipe);
        ConstraintChecker cc = new ConstraintChecker();
        cc.setPipelineConfiguration(pipe);
        cc.setUnderlyingReceiver(dv);
        // The IdValidator and the ConstraintChecker point at each other: the checker forwards
        // events to the IdValidator, which also holds the checker.
        dv.setConstraintChecker(cc);

        // Part 3: creation of a ValidationStack to do the work of element validation;

		ValidationStack vstack = new ValidationStack(cc, validation, typeDef);
        vstack.setPipelineConfiguration(pipe);
        vstack.setConstraintChecker(cc);
		if (elementFingerprint!=-1) {
			vstack.setTopLevelElement(elementFingerprint);
		}

		// Set the error code according to the host language (50 = XSLT, 51 = XQuery, 52 = XML Schema)
		int lang = pipe.getHostLanguage();
		// For any other host language setErrorCode is not called at all.
		if (lang==50) {
			if (validation==1) {
				vstack.setErrorCode("XTTE1510");
			} else {
				vstack.setErrorCode("XTTE1515");
			}
		} else if (lang==51) {
			vstack.setErrorCode("XQDY0027");
		} else if (lang==52) {
            vstack.setErrorCode(null);
		}

		// Part 3A: creation of an XSIAttributeHandler, fed through a StartTagBuffer,
		// that passes events to the ValidationStack

		StartTagBuffer buff = new StartTagBuffer();
		buff.setPipelineConfiguration(pipe);
		XSIAttributeHandler xsiah = new XSIAttributeHandler(buff, vstack);
		buff.setUnderlyingReceiver(xsiah);
		xsiah.setPipelineConfiguration(pipe);
		xsiah.setSystemId(systemId);

		// Part 4: a DocumentValidator at the head of the pipeline
		DocumentValidator dv2 = new DocumentValidator();
		// Events run from this DocumentValidator through the StartTagBuffer and the
		// XSIAttributeHandler, which was given the ValidationStack, then the ConstraintChecker,
		// the IdValidator, the optional stripper and finally next; callers must write to the
		// returned head.
		dv2.setUnderlyingReceiver(buff);
		dv2.setPipelineConfiguration(pipe);
		return dv2;
	}

	/**
	* Get a sequence receiver to handle validation of an element
	* @param next The next receiver in the pipeline
	* @param fingerprint Fingerprint of the element name
	* @param flags validation options
	* @param schemaType Type to be imposed on the instance, or null
	* @param typeLocation determines how the validator is chosen
	*/

	public SequenceReceiver getElementValidator(SequenceReceiver next,
				int fingerprint,
                int flags,
                SchemaType schemaType,
                int typeLocation)
            throws XPathException {
		if (unlicensed) {
			return next;
		}

		PipelineConfiguration pipe = next.getPipelineConfiguration();
		// Unlike getDocumentValidator, this overwrites any recover setting already on the pipeline
		// with the configuration's validation-warnings setting.
		pipe.setRecoverFromValidationErrors(isValidationWarnings());

		ContentValidator ev = null;
		// Value 8 builds a validator from the type alone, with no declaration and containing
		// element -1; value 3 builds none, so next is returned unchanged.
		if (typeLocation == 8) {
			// validate against the supplied type only
			ev = ContentValidator.makeValidatorForType(
					null, schemaType, pipe, next);
			ev.setContainingElement(-1, flags);
		} else if (typeLocation != 3) {

			// Only the low 20 bits of the fingerprint are used for the lookup; the full value
			// still goes to makeValidator.
			ElementDecl decl = (ElementDecl)getElementDeclaration(fingerprint & 0xfffff);
			try {
				ev = ContentValidator.makeValidator(decl, fingerprint, flags,
						null, schemaType,
						typeLocation,
						pipe,
						next);
			} catch (XPathException e) {
				// Errors that already carry a code keep it; uncoded ones get XTTE1512 under XSLT
				// (50) and XQDY0084 for every other host language.
				if (e.getErrorCodeLocalPart()==null) {
					String code = (pipe.getHostLanguage() == 50
									? "XTTE1512"
									: "XQDY0084");
					e.setErrorCode(code);
				}
				throw e;
			}
		}

		if (ev != null) {
		    if (ev instanceof SkipValidator) {
		    	// Only insert the SkipValidator if the receiver is not already a validation stage
	    		if (!(next instanceof ValidationStack ||
	    			next instanceof XSIAttributeHandler ||
	    			next instanceof SkipValidator ||
	    			next instanceof TreeReceiver &&
	    			(((TreeReceiver)next).getUnderlyingReceiver() instanceof SkipValidator ||
	    			((TreeReceiver)next).getUnderlyingReceiver() instanceof XSIAttributeHandler ||
	    			((TreeReceiver)next).getUnderlyingReceiver() instanceof ValidationStack))) {
		    		ev.setUnderlyingReceiver(next);
					ev.setPipelineConfiguration(pipe);
					next = ev;
		    	}
		    } else {

		    	// Part 3: creation of a ValidationStack to do the work of element validation;

		    	SequenceReceiver prev = next;
				// The new stack always validates in mode 1 with no imposed type, starting from the
				// content validator made above.
				next = new ValidationStack(next, 1, null);
				((ValidationStack)next).setUnderlyingReceiver(prev);

		        // start the stack with the content validator created above

			    ((ValidationStack)next).setInitialValidator(ev);
		        next.setPipelineConfiguration(pipe);

		        // Set the error code according to the host language (50 = XSLT, 51 = XQuery, 52 = XML Schema)
		        int lang = pipe.getHostLanguage();
		        if (lang == 50) {
		            if (typeLocation == 8) {
		                ((ValidationStack)next).setErrorCode("XTTE1540");
		            } else if (typeLocation == 1){
		                ((ValidationStack)next).setErrorCode("XTTE1510");
		            } else {
		                ((ValidationStack)next).setErrorCode("XTTE1515");
		            }
		        } else if (lang == 51) {
		        	((ValidationStack)next).setErrorCode("XQDY0027");
		        } else if (lang == 52) {
		            ((ValidationStack)next).setErrorCode(null);
		        }

				// Part 3A: creation of an XSIAttributeHandler, fed through a StartTagBuffer,
				// that passes events to the ValidationStack
				StartTagBuffer buff = new StartTagBuffer();
				buff.setPipelineConfiguration(pipe);
				XSIAttributeHandler xsiah = new XSIAttributeHandler(buff, (ValidationStack)next);
				buff.setUnderlyingReceiver(xsiah);
				xsiah.setPipelineConfiguration(pipe);
		        // The StartTagBuffer becomes the head, so callers must write to the returned
		        // receiver rather than to the ValidationStack.
		        next = buff;
			}
		}
		return next;
	}


	/**
	* Validate an attribute value
     * @param fingerprint identifies the attribute
     * @param value the value of the attribute
     * @param options validation mode; 1 means strict
     * @return the fingerprint of the schema type used for validation, or 631 if the attribute is not validated
     * @throws com.ellefen.xquery.saxon.type.ValidationException
     */

    public int validateAttribute(int fingerprint, CharSequence value, int options)
    throws ValidationException {
        // Without a license every attribute gets 631 and no declaration is looked up.
        if (unlicensed) {
        	return 631;
		}
        AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(fingerprint & 0xfffff);
        if (decl==null) {
            // Only option 1 turns a missing global declaration into error XTTE1512; any other
            // value returns 631.
            if (options==1) {
                ValidationException err =
                new ValidationException("No global attribute declaration found for attribute " + 
                getNamePool().getDisplayName(fingerprint));
                err.setErrorCode("XTTE1512");
                throw err;
            } else {
                return 631;
            }
        } else {
            SimpleType st = decl.getSimpleType();
            // A parentless attribute has no in-scope namespaces for resolving prefixes, so
            // namespace-sensitive types are rejected before the content is checked.
            if (st.isNamespaceSensitive()) {
                ValidationException err =
                        new ValidationException("Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
                err.setErrorCode("XTTE1545");
                throw err;
            }
            ValidationFailure err = (st.validateContent(value, DummyNamespaceResolver.getInstance(), getNameChecker()));
            if (err==null) {
                return st.getFingerprint();
            } else {
            	throw err.makeException();
            }
        }
    }

	/**
	* Get a Receiver that strips schema annotations from the events passed to it.
	* @param next The Receiver to which output events are directed
	* @return The Receiver to which output events should be directed
	*/

	public Receiver getAnnotationStripper(Receiver next) {
		SkipValidator sv = new SkipValidator();
		sv.setUnderlyingReceiver(next);
		sv.setPipelineConfiguration(next.getPipelineConfiguration());
		return sv;
	}

		public VendorFunctionLibrary getVendorFunctionLibrary() {
			if (!isSchemaAware(52)) {
				return super.getVendorFunctionLibrary();
			}
			// Built once and cached; without an XML Schema license the base library is returned
			// and nothing is cached.
			if (vendorFunctionLibrary==null) {
				vendorFunctionLibrary = new ExtraFunctionLibrary();
			}
			return vendorFunctionLibrary;
		}

		/**
		 * Get a QueryParser to use for queries in this Configuration
		 * @param isUpdate indicates whether the query intends to update data.
		 * @return the QueryParser
		 */
		public com.ellefen.xquery.saxon.query.QueryParser newQueryParser(boolean isUpdate) {
		    // Updating queries get the update parser only with an XQuery schema-aware license;
		    // otherwise even they get the plain parser.
		    if (isUpdate && isSchemaAware(51)) {
				return new UpdateParser();
		    } else {
		    	return new com.ellefen.xquery.saxon.query.QueryParser();
		    }
		}

		/**
		 * Get a PendingUpdateList to use for recording an updating query
		 * to be executed
		 */

		public PendingUpdateList newPendingUpdateList() {
			return new PendingUpdateListImpl(this);
		}

		public DocumentInfo buildDocument(Source source) throws XPathException {
			return super.buildDocument(source);
		}

		public com.ellefen.xquery.saxon.event.ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot pathMap) {
			// The schema-aware Projector is used only with an XQuery license.
			if (isSchemaAware(51)) {
				return new Projector(pathMap);
			} else {
				return super.makeDocumentProjector(pathMap);
			}
		}

		/**
		* Get the optimizer to be used.
		*/

		public Optimizer getOptimizer() {
			if (!isSchemaAware(52)) {
				return super.getOptimizer();
			}
			// Built once and cached, like the function library; without a license the base
			// optimizer is used.
			if (optimizer==null) {
				optimizer = new OptimizerSA(this);
			}
			return optimizer;
		}

	/**
	* Pre-process a supplied input Source.
	* @param source the input to a transformation or query
	* @return the loaded document for a PTreeSource, otherwise the result of the standard resolution
	*/

	public Source resolveSource(Source source, Configuration config) throws XPathException {
		if (!isSchemaAware(52)) {
			return super.resolveSource(source, config);
		}
		if (source instanceof PTreeSource) {
			// A document previously saved using the PTree format
			return ((PTreeSource)source).load(this);
		} else {
			// With a license the base resolution runs with this configuration rather than the
			// config argument; without one, config is passed on.
			return super.resolveSource(source, this);
		}
	}

	/**
	 * Construct an Emitter for the given serialization method.
	 *
	 * @param method The serialization method required; "xml", "html", etc.
	 * @param c the Controller
	 * @return The Emitter
	 * @throws XPathException if the method cannot be matched to a system or user-defined
	 * emitter.
	 */

	public Receiver makeEmitter(String method, Controller c) throws XPathException {
		// The ptree method is honoured only with an XML Schema license; otherwise the name goes to
		// the base class. A null method throws NullPointerException.
		if (method.equals("{http://www.datadirect.com/xquery/}ptree") && isSchemaAware(52)) {
			return new PTreeEmitter();
		} else {
			return super.makeEmitter(method, c);
		}
	}
}
