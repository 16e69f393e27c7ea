/*
 * Mutable state passed to StepListener.match: a fixed namespace policy, which the no-argument
 * constructor leaves null, plus public event, depth and flag fields.
 */
package com.ellefen.xquery.mediator.projection;

public class StepListenerContext {

	public final NamespacePolicy nsPolicy;

	public int currentEvent;

	public int currentDepth;

	public Object flaggedListener;

	public boolean flaggedListenerMatched;
	
	public StepListenerContext(NamespacePolicy nsPolicy) {
		this.nsPolicy = nsPolicy;
	}

	public StepListenerContext() {
		this(null);
	}

}
