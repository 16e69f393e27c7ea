/*
 * Holds the engine-wide settings (base URI, collation, options, URI resolver class names, pooling,
 * Java-function permission) together with the list of SQL adapter configurations, each of which is
 * pointed back at its owning MediatorConfig. Package-private setters fill it while it is being
 * built, and validate() then resolves SQL profiles, validates every adapter, rejects duplicate
 * adapter names, turns the option properties into OptionDecls and locks the object. After locking,
 * the setters' assertions reject further changes, and the copy constructors produce a new unlocked
 * configuration with its own cloned adapters.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.OptionDecls;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.OptionDecl;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MediatorConfig 
{
	
	
	/**
	 * Both strings may stay null; getOption and getOptionDecls return null until validate() has
	 * turned optionProperties into optionDecls.
	 */
	private String baseUri = null;
	private String collation = null;
    private Properties optionProperties = null;
    private OptionDecls optionDecls = null;

	/**
	 * Defaults come from the static methods below so callers can read the same values without
	 * creating an instance.
	 */
	private int maxPooledQueries = defaultMaxPooledQueries();
	private boolean allowJavaFunctions = defaultAllowJavaFunctions();
	
	/**
	 * Set to true only at the end of a successful validate(); every package setter asserts it is
	 * still false, so the check is active only when assertions are enabled.
	 */
	private boolean locked = false;
	
	private String spyAttributes = null;
	
	private String documentUriResolver = null;
    private String moduleUriResolver = null;
    private String collectionUriResolver = null;
    private String updatingUriResolver = null;
	
	/**
	 * Starts empty, so validate() on a default-constructed config has no adapters to check.
	 */
	private List sqlAdaptersConfig = new ArrayList();

	public static final int defaultMaxPooledQueries() {
		return 0;
	}
	
	
	public static final boolean defaultAllowJavaFunctions() {
		return true;
	}

	public MediatorConfig()
	{
	}

	/**
	 * Adopts the given list by reference rather than copying it, and points each adapter back at
	 * this config so adapters and config refer to each other.
	 */
	MediatorConfig(List sqlAdaptersConfig)
	{
		this.sqlAdaptersConfig = sqlAdaptersConfig;
		Iterator it = this.sqlAdaptersConfig.iterator();
		while(it.hasNext())
		{
			SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)it.next(); 
			sqlAdapterConfig.setMediatorConfig(this);
		}
	}
	public MediatorConfig(MediatorConfig copy, List sqlAdaptersConfig)
	{
		this(copy, sqlAdaptersConfig, null, null);
	}

	/**
	 * The copy starts unlocked and without optionDecls, so it must be validated again before
	 * options are available. The adapters in the passed list are cloned, so changes to the copy's
	 * adapters leave the originals untouched.
	 */
	public MediatorConfig(MediatorConfig copy, List sqlAdaptersConfig, String user, String password)
	{
		// a shallow copy of the strings should be ok
		this.baseUri = copy.baseUri;
		this.collation = copy.collation;
		if(copy.optionProperties != null ) {
			this.optionProperties = (Properties) copy.optionProperties.clone();
		}
		
		this.spyAttributes = copy.spyAttributes;

		this.documentUriResolver = copy.documentUriResolver;
		this.moduleUriResolver = copy.moduleUriResolver;
		this.collectionUriResolver = copy.collectionUriResolver;
		this.moduleUriResolver = copy.moduleUriResolver;
		this.updatingUriResolver = copy.updatingUriResolver;
		
		this.maxPooledQueries = copy.maxPooledQueries;
		this.allowJavaFunctions = copy.allowJavaFunctions;
		if(copy.sqlAdaptersConfig != null)
		{
			/** deep clone of SqlAdapterConfig 
			 *  When the cloned instance of SqlAdapterConfig  will be modified,
			 *  the original one will remain unchanged
			 */
			
			ArrayList sqlAdaptersConfig_		= new ArrayList();
			// Sizes the new list for one clone per adapter in the passed list.
			sqlAdaptersConfig_.ensureCapacity(sqlAdaptersConfig.size());
			
			Iterator it = sqlAdaptersConfig.iterator();
			while(it.hasNext())
			{
				try
				{
					SqlAdapterConfig sqlAdapterConfig 	= (SqlAdapterConfig)it.next();
					SqlAdapterConfig clonedAdapterConfig= (SqlAdapterConfig)sqlAdapterConfig.clone();
					
					// override the credentials when given
					if((user != null) && (!"".equals(user)))
					{
						// Credentials are replaced only when a non-empty value is given; for
						// example, user "" with password "x" keeps each clone's user and sets its
						// password to "x".
						clonedAdapterConfig.setUser(user);
					}
					if((password != null) && (!"".equals(password)))
					{
						clonedAdapterConfig.setPassword(password);
					}
					
					// Re-links each clone to this new config; without it the clones would still
					// point at the config they were cloned from.
					clonedAdapterConfig.setMediatorConfig(this);
					sqlAdaptersConfig_.add(clonedAdapterConfig);
				}
				catch(CloneNotSupportedException	cloneNotSupportedEx)
				{
					// should'nt happen
					 assert false;
				}
			}
			
			
			this.sqlAdaptersConfig	= sqlAdaptersConfig_;
		}
	}

	void setSqlAdaptersConfig(ArrayList sqlAdaptersConfig)
	{
		this.sqlAdaptersConfig = sqlAdaptersConfig;
	}

	public List getSqlAdaptersConfig()
	{
		return this.sqlAdaptersConfig;
	}

	void setBaseUri(String baseUri) {
		assert !locked;
		this.baseUri = baseUri;
	}

	public String getBaseUri() {
		return baseUri;
	}

	void clearOptions() {
		assert !locked;
		this.optionProperties = null;
	}
	
	void addOption(String name, String value) {
		assert !locked;
		assert name != null;
		assert value != null;
		if(optionProperties == null) {
			optionProperties = new Properties();
		}
		optionProperties.put(name, value);
	}

	/**
	 * Returns the raw properties, or null if no option was added or after clearOptions().
	 */
	public Properties getPragmas() 
	{
		return optionProperties;
	}
	
	void setDocumentUriResolver( String className ) {
		assert !locked;
        this.documentUriResolver = className;
	}

	public String getDocumentUriResolver() {
		return documentUriResolver;
	}
	
	void setModuleUriResolver( String className ) {
		assert !locked;
        this.moduleUriResolver = className;
	}

	public String getModuleUriResolver() {
		return moduleUriResolver;
	}
	
	void setCollectionUriResolver( String className ) {
		assert !locked;
        this.collectionUriResolver = className;
	}

	public String getCollectionUriResolver() {
		return collectionUriResolver;
	}
	
	void setUpdatingUriResolver( String className ) {
		assert !locked;
        this.updatingUriResolver = className;
	}

	public String getUpdatingUriResolver() {
		return 	updatingUriResolver;
	}
	




	/**
	 * Returns null before validate() has run or when no options were configured.
	 */
	public OptionDecl getOption(int pos) 
	{
            if(optionDecls == null)
               return null;
		return optionDecls.getOptionDecl(pos);
	}

        public OptionDecls getOptionDecls() 
        {
            return optionDecls;
        }
        
	
	/**
	 * Must run at most once, since it asserts optionDecls is still null; validate() calls it once,
	 * just before locking. Each property becomes a mediator-level OptionDecl, with its name
	 * qualified by the "ellefen" prefix.
	 */
	private void processOptions() throws XQueryException {
		assert optionDecls == null;

		if(optionProperties == null) {
			return;
		}

		optionDecls = new OptionDecls(StaticContext.optionDefs);
		
		Iterator it = optionProperties.keySet().iterator();
		// Every option name is placed in the ellefen namespace by createOptionDecl.
		while(it.hasNext()) {
			String name = (String)it.next();
			OptionDecl optionDecl = createOptionDecl(name, optionProperties.getProperty(name));
			optionDecls.set(optionDecl, false);
		}

	}
	

	private OptionDecl createOptionDecl(String name, String value) throws XQueryException {
		assert name != null;
		assert value != null;
		QName qname = new QName("ellefen", name, "http://www.datadirect.com/xquery");
		return new OptionDecl(OptionDecl.MEDIATOR, qname, value, null);
	}


	public boolean isAllowJavaFunctions() {
		return allowJavaFunctions;
	}

	void setAllowJavaFunctions(boolean allowJavaFunctions) {
		assert !locked;
		this.allowJavaFunctions = allowJavaFunctions;
	}


	public int getMaxPooledQueries() {
		return maxPooledQueries;
	}

	void setMaxPooledQueries(int maxPooledQueries) {
		assert !locked;
		this.maxPooledQueries = maxPooledQueries;
	}


	public String getSpyAttributes() {
		return spyAttributes;
	}


	/* package */ void setSpyAttributes(String spyAttributes) {
		assert !locked;
		this.spyAttributes = spyAttributes;
	}


	public String getCollation()
	{	
		return collation;	
	}
	
	void setCollation(String collation)
	{	
		assert !locked;
		
		this.collation = collation;	
	}	
	
	// A SqlProfileUri might not be specified in the configuration file;
	// for Informix and PostgreSQL urls a default profile uri is then assigned.
	// This method returns the set of unique profile uris.
	private Set getAllSqlProfileUri()
	{
		Set set = new HashSet();
		Iterator it = sqlAdaptersConfig.iterator();
		while(it.hasNext())
		{
			SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)it.next();
			String profileUri = sqlAdapterConfig.getSQLProfileUri();
			if(profileUri == null)
			{
			    String url = sqlAdapterConfig.getUrl();
			    if(url!=null && url.indexOf(":informix:")>0){
			        profileUri = "com/ellefen/xquery/informix.xml";
			    }else if(url!=null && url.indexOf(":postgresql:")>0){ // PostgreSQL
			        profileUri = "com/ellefen/xquery/postgresql.xml";
			    }
	            sqlAdapterConfig.setSQLProfileUri(profileUri);
			}
			if(profileUri != null)
			{
				set.add(profileUri);
			}
		}
		return set;
	}

	// Create all the necessary SqlProfileConfig.
	// Each independant SqlProfileConfig is keep as a Value in a Map using its unique source Uri as a key.
	private Map getAllSqlProfileConfig(Set profileUri) throws XQueryException
	{
		assert profileUri != null;
		assert !profileUri.isEmpty();
		
		Map map = new HashMap();
		Iterator it = profileUri.iterator();
		while(it.hasNext())
		{
			String uri = (String)it.next();
			assert uri != null;
			// Each distinct URI is loaded and its options processed only once, and adapters that
			// name the same URI share that one SqlProfileConfig object.
			final SqlProfileConfig sqlProfileConfig = SqlProfileConfig.createFromUri(uri);
			// Handle options here inside SqlProfileConfig.
			assert sqlProfileConfig != null;
			sqlProfileConfig.processOptions();
			map.put(uri, sqlProfileConfig);
		}
		return map;
	}
	
	// Pass a referece of each SqlProfileConfig object to the proper SqlAdapterConfig.
	private void setAllSqlProfileConfig(Map profileConfig)
	{
		assert !locked;
		assert profileConfig != null;
		assert !profileConfig.isEmpty();
		
		Iterator it = sqlAdaptersConfig.iterator();
		while(it.hasNext())
		{
			SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)it.next();
			String profileUri = sqlAdapterConfig.getSQLProfileUri();
			if(profileUri != null)
			{
				// Adapters whose profile URI stayed null get no profile config.
				sqlAdapterConfig.setSqlProfileConfig((SqlProfileConfig)profileConfig.get(profileUri));
			}
		}
	}

	// Initialize and setup all the necessary SqlProfileConfig.
	void setAllSqlProfileConfig() throws XQueryException
	{
		assert !locked;
		final Set profileUri = getAllSqlProfileUri(); 
		// The empty case is skipped because getAllSqlProfileConfig asserts a non-empty set.
		if(!profileUri.isEmpty())
		{
			final Map profileConfig = getAllSqlProfileConfig(profileUri);
			setAllSqlProfileConfig(profileConfig);
		}
	}


	/**
	 * Profiles are attached before each adapter's validate() so that adapters can use them. The
	 * inner loop compares each pair once (j > i), and names are compared case-insensitively, so
	 * "Sales" and "sales" raise CFG0003. If any step throws, the config is left unlocked and its
	 * options stay unprocessed.
	 */
	public void validate() throws XQueryException {

		int num = sqlAdaptersConfig.size();
		setAllSqlProfileConfig(); //before each adapter validate() is called 

		for(int i=0; i<num; i++) {
			SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)sqlAdaptersConfig.get(i);
			sqlAdapterConfig.validate();

			// check if adapters have the same name
			for(int j=i;j<num;j++) {
				if(i != j) {
					SqlAdapterConfig sqlAdapterConfig2 = (SqlAdapterConfig)sqlAdaptersConfig.get(j);
					if( sqlAdapterConfig.getName().equalsIgnoreCase(sqlAdapterConfig2.getName()) ) {
					 	throw new XQueryException("CFG0003", SqlAdaptersConfigHandler.Messages, sqlAdapterConfig.getName());
					}
				}
			}

		}

		processOptions();

		// From here on the package setters' assertions refuse changes.
		locked = true;

	}

}
