/*
 * Exposes the package-private MediatorConfig setters to callers outside the package by forwarding
 * each call to the wrapped config. The two static factories build a config either from a single
 * adapter's URL and credentials or by parsing an XML configuration stream. The parser checks that
 * stream against a bundled schema and passes it to SqlAdaptersConfigHandler. Neither factory calls
 * validate(), so the caller must still call it before using option declarations or profiles.
 */
package com.ellefen.xquery.config;

import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.saxon.event.ContentHandlerProxy;
import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.event.ReceivingContentHandler;
import com.ellefen.xquery.saxon.om.NamePool;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.ellefen.xquery.util.SaxonConfiguration;
import com.ellefen.xquery.util.XQueryException;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MediatorConfigBuilder
{
	private MediatorConfig config;
	
	/**
	 * The builder keeps a reference to the given config rather than a copy, so every setter
	 * changes that object directly.
	 */
	public MediatorConfigBuilder(MediatorConfig config) {
		super();
		this.config = config;
	}
	
	public void setBaseUri(String baseUri) {
		config.setBaseUri(baseUri);
	}

	public void clearOptions() {
		config.clearOptions();
	}
	
	public void addOption(String name, String value) {
		config.addOption(name, value);
	}

	public void setDocumentUriResolver( String className ) {
		config.setDocumentUriResolver( className );
	}

	public void setModuleUriResolver( String className ) {
		config.setModuleUriResolver( className );
	}
	
	public void setCollectionUriResolver( String className ) {
		config.setCollectionUriResolver( className );
	}

	public void setUpdatingUriResolver( String className ) {
		config.setUpdatingUriResolver( className );
	}
		
	public void setAllowJavaFunctions(boolean allowJavaFunctions) {
		config.setAllowJavaFunctions(allowJavaFunctions);
	}
	
	public void setMaxPooledQueries(int maxPooledQueries) {
		config.setMaxPooledQueries(maxPooledQueries);
	}

	
	public void setSpyAttributes(String spyAttributes) {
		config.setSpyAttributes(spyAttributes);
	
	}

	public void setCollation(String collation)
	{
		config.setCollation(collation);
	}


	public void setSqlAdaptersConfig(ArrayList sqlAdaptersConfig)
	{
		config.setSqlAdaptersConfig(sqlAdaptersConfig);
	}

	public static MediatorConfig createMediatorConfig(String adapterName, String url, String userName, String password) throws XQueryException
	{
		// The single adapter is linked back to the new config by the package constructor; its
		// profile is not resolved until validate() runs.
		SqlAdapterConfig sqlAdapterConfig = new SqlAdapterConfig(adapterName, null);
		sqlAdapterConfig.setUrl(url);
		sqlAdapterConfig.setUser(userName);
		sqlAdapterConfig.setPassword(password);
		ArrayList sqlAdaptersConfigList	=	new ArrayList();
		sqlAdaptersConfigList.add(sqlAdapterConfig);
		return new MediatorConfig(sqlAdaptersConfigList);
	}

	public static MediatorConfig createMediatorConfig(InputStream ellefenCfgInputStream) throws XQueryException 
	{
		SqlAdaptersConfigHandler configHandler = new SqlAdaptersConfigHandler();
		InputStream xsd = null;
		
		try {

			// namespace-aware SAX parser without external entity resolution
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setNamespaceAware(true);
			// Turning off external general and parameter entities stops the parser from fetching
			// content the document refers to outside itself.
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			javax.xml.parsers.SAXParser parser = saxFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();

			// Set up the schema for the document
			InputSource inputSource = new InputSource(xsd = MediatorConfig.class.getResourceAsStream( "/com/ellefen/xquery/config/Config.xsd"));
			SchemaAwareConfiguration saxonConfig = SaxonConfiguration.createSaxonConfiguration();
			saxonConfig.setNamePool(new NamePool());
			saxonConfig.addSchemaSource(new SAXSource( inputSource));
			PreparedSchema xsdSchema  = saxonConfig.getSuperSchema();
			
			// Create the pipeline
			PipelineConfiguration pipeline  = saxonConfig.makePipelineConfiguration();
			ContentHandlerProxy proxy = new ContentHandlerProxy();
			proxy.setPipelineConfiguration(pipeline);
			// SAX events flow from the reader into receivingContentHandler, then through the
			// schema document validator into proxy and finally to configHandler, so the handler
			// sees only content that passes validation.
			Receiver receiver = saxonConfig.getDocumentValidator( 
				proxy, xsdSchema.getSystemId(), 
				1, 
				0, 
				null, -1 );

			// final receiver 
			proxy.setUnderlyingContentHandler(configHandler);
			ReceivingContentHandler receivingContentHandler = new ReceivingContentHandler();
			receivingContentHandler.setPipelineConfiguration(pipeline);
			receivingContentHandler.setReceiver(receiver);

			// set the handlers and parse
			reader.setContentHandler(receivingContentHandler);

			// The handler also receives parser errors and warnings, so it can react to them while
			// the document is being parsed.
			reader.setErrorHandler(configHandler);
			reader.parse(new InputSource(ellefenCfgInputStream));

		} catch (Exception e) {
			// Any failure, whether I/O, parser setup, schema loading or validation, is wrapped as
			// CFG0004 with the original exception as its cause.
			throw new XQueryException("CFG0004", XQXMLMessage.Messages, e);
		} finally {
			try { if (xsd != null) xsd.close(); } catch (java.io.IOException e) { }
		}
		
		return configHandler.getMediatorConfig();
	}

	
}
