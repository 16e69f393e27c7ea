/*
 * Reads an XML request description into two string maps: the name and value attributes of each
 * header element found under request-header children of a request element go into the request
 * header map, and every attribute of the request element itself goes into the parameter map. An
 * element whose local name is not request yields two empty maps, and the no-argument constructor
 * gives read-only empty maps. Names are matched by local part only, so namespaces play no part.
 */
package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.saxon.om.AxisIterator;
import com.ellefen.xquery.saxon.om.NodeInfo;
import com.ellefen.xquery.saxon.pattern.NodeKindTest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import com.ellefen.xquery.saxon.type.Type;

/**
 * Utility class to store http-request
 *
 */
public class HTTPRequest {

	/* Node kinds: 1 element, 2 attribute; axes: 2 attribute, 3 child */

	private Map allKeyValueRequestHeader;
	/**
	 * Keyed by attribute local name; when two attributes share a local name, the one read later
	 * replaces the earlier entry.
	 */
	private Map allKeyValueParamHeader;

	public HTTPRequest (NodeInfo httpRequest) {		
		assert httpRequest != null;
		assert httpRequest.getNodeKind() == Type.ELEMENT;
		
		allKeyValueRequestHeader = new HashMap();
		allKeyValueParamHeader = new HashMap();
		if (httpRequest.getLocalPart().compareTo("request") == 0) {
			getHTTPRequest(httpRequest);
		}
	}
	
	/**
	 * Collections.EMPTY_MAP is immutable, so callers must not add entries to the maps of this
	 * instance.
	 */
	public HTTPRequest() {
		allKeyValueRequestHeader = Collections.EMPTY_MAP;
		allKeyValueParamHeader = Collections.EMPTY_MAP;		
	}
	
	public Map getAllKeyValueRequestHeader() {
		assert allKeyValueRequestHeader != null;				
		return allKeyValueRequestHeader;
	}

	public Map getAllKeyValueParamHeader() {
		assert allKeyValueParamHeader != null;				
		return allKeyValueParamHeader;
	}
	
	private void getHTTPRequest(NodeInfo httpRequest) {		
		assert httpRequest != null;
		assert httpRequest.getNodeKind() == Type.ELEMENT;
		assert httpRequest.getLocalPart().compareTo("request") == 0;
		
		if (httpRequest.hasChildNodes()) {
			// Only element children are visited, and among them only request-header elements are
			// read.
			AxisIterator requestIterator = httpRequest.iterateAxis((byte) 3, NodeKindTest.makeNodeKindTest(1));
			for (NodeInfo requestNode = (NodeInfo) requestIterator.next(); requestNode != null; requestNode = (NodeInfo) requestIterator.next()) {				
				if (requestNode != null && requestNode.getNodeKind() == Type.ELEMENT &&
					requestNode.getLocalPart().compareTo("request-header") == 0) {
					getRequestHeader(requestNode);
				}
			}
		}
		// Parameters are read from the request element's attributes even when it has no child
		// elements.
		getParamAttributes(httpRequest);
	}	

	private void getRequestHeader(NodeInfo requestHeader) {		
		assert requestHeader != null;
		assert requestHeader.getNodeKind() == Type.ELEMENT;
		assert requestHeader.getLocalPart().compareTo("request-header") == 0;

		if (requestHeader.hasChildNodes()) {
			AxisIterator headerIterator = requestHeader.iterateAxis((byte) 3, NodeKindTest.makeNodeKindTest(1));
			for (NodeInfo headerNode = (NodeInfo) headerIterator.next(); headerNode != null; headerNode = (NodeInfo) headerIterator.next()) {				
				// Header elements lacking a name or value attribute are dropped by
				// getKeyValueFromElement, and a repeated name keeps the last value seen.
				if (headerNode.getLocalPart().compareTo("header") == 0) {
					getKeyValueFromElement(headerNode, allKeyValueRequestHeader);
				}
			} 
		}
	}

	private void getParamAttributes(NodeInfo httpRequest) {
		assert httpRequest != null;
		assert httpRequest.getNodeKind() == Type.ELEMENT;
		assert httpRequest.getLocalPart().compareTo("request") == 0;		
		
		AxisIterator attrIterator = httpRequest.iterateAxis((byte) 2, NodeKindTest.makeNodeKindTest(2));
		for (NodeInfo attrNode = (NodeInfo) attrIterator.next(); attrNode != null; attrNode = (NodeInfo) attrIterator.next()) {			
			getKeyValueFromAttribute(attrNode, allKeyValueParamHeader);
		}
	}

	private void getKeyValueFromElement(NodeInfo elementNode, Map keyValueMap) {
		assert elementNode != null;
		assert elementNode.getNodeKind() == Type.ELEMENT;
		assert (elementNode.getLocalPart().compareTo("header") == 0 || elementNode.getLocalPart().compareTo("parameter") == 0);
		assert keyValueMap != null;
		String key, value;

		// Looks up the name and value attributes in no namespace through their fingerprints in the
		// node's name pool; an absent attribute gives null.
		key = elementNode.getAttributeValue(elementNode.getNamePool().getFingerprint("", "name"));
		value = elementNode.getAttributeValue(elementNode.getNamePool().getFingerprint("", "value"));
		if (key != null && value != null) {
			keyValueMap.put(key, value);
		}		
	}

	private void getKeyValueFromAttribute(NodeInfo attrNode, Map keyValueMap) {
		assert attrNode != null;
		assert attrNode.getNodeKind() == Type.ATTRIBUTE;		

		String key = attrNode.getLocalPart();
		String value = attrNode.getStringValue();
		if (key != null && value != null) {
			keyValueMap.put(key, value);
		}
	}
	
	
}
