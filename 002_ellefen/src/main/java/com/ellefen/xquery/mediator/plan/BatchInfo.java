package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.algebra.XSource;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Result of scanning a join's right side: which variables and sources can be fed a batch of left
 * tuples.
 */
class BatchInfo {
	Set batchVars;					// Set of VarNames
	Set xSources;					// Set of XSources available from left child of join
	List variableOrder;				// List of VarNames that correspond to batch index
	
	/**
	 * With a comparator the variables iterate in a fixed order; variableOrder is left null here.
	 */
	BatchInfo(Comparator varNameComparator) {
		if (varNameComparator != null) {
			batchVars = new TreeSet(varNameComparator);
		} else {
			batchVars = new HashSet();
		}
		xSources = new HashSet();
	}
	
	void addBatchVars(Set vars) {
		batchVars.addAll(vars);
	}

	void addXSource(XSource xSource) {
		xSources.add(xSource);
	}
}
