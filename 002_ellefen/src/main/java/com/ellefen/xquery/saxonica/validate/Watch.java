/*
 * Declares the contract for an object tied to a Selection. It is given a pipeline configuration
 * and a namespace resolver, records an origin depth, is activated to yield a Receiver, and is
 * later deactivated at a depth and closed.
 */
package com.ellefen.xquery.saxonica.validate;

import com.ellefen.xquery.saxon.event.PipelineConfiguration;
import com.ellefen.xquery.saxon.event.Receiver;
import com.ellefen.xquery.saxon.om.NamespaceResolver;
import com.ellefen.xquery.saxon.trans.XPathException;
import com.ellefen.xquery.saxon.type.ValidationException;
import com.ellefen.xquery.saxonica.schema.Selection;

public interface Watch {

	public abstract Selection getSelection();

	public abstract void setPipelineConfiguration(PipelineConfiguration config);

	public abstract void setNamespaceResolver(NamespaceResolver namespaceResolver);

	public abstract void setOriginDepth(int depth);

	public abstract int getOriginDepth();

	/**
	 * Returns the receiver that should get events for the given validation mode and location.
	 */
	public abstract Receiver activate(int validation, int locationId) throws ValidationException;

	public abstract void deactivate(int depth) throws XPathException;

	public abstract void close() throws XPathException;

}
