/*
 * Holds a target variable name paired with a source variable name.
 */
package com.ellefen.xquery.mediator.plan;

class LetInfo {
	public String targetVar;
	public String sourceVar;

	public LetInfo(String targetVar, String sourceVar) {
		this.targetVar = targetVar;
		this.sourceVar = sourceVar;
	}
}
