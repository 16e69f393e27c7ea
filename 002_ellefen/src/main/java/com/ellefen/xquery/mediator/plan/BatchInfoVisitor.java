package com.ellefen.xquery.mediator.plan;

import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.ellefen.xquery.mediator.algebra.AlgebraUtil;
import com.ellefen.xquery.mediator.algebra.SourceId;
import com.ellefen.xquery.mediator.algebra.XDJoin;
import com.ellefen.xquery.mediator.algebra.XEvery;
import com.ellefen.xquery.mediator.algebra.XIf;
import com.ellefen.xquery.mediator.algebra.XOuterJoin;
import com.ellefen.xquery.mediator.algebra.XSome;
import com.ellefen.xquery.mediator.algebra.XSource;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

class BatchInfoVisitor extends AlgebraPreOrderVisitor {

	private BatchInfo batchInfo;
	private Set leftVars;
	private PrepareContextImpl algebraPrepareContext;

	/**
	 * leftVars holds the variables bound by the join's left child; only sources whose external
	 * variables all appear there are batched.
	 */
	BatchInfoVisitor(BatchInfo batchInfo, Set leftVars, PrepareContextImpl algebraPrepareContext) {
		super();
		this.batchInfo = batchInfo;
		this.leftVars = leftVars;
		this.algebraPrepareContext = algebraPrepareContext;
	}
	
	public void visit(XDJoin xDJoin) throws XQueryException {
		// iterate over the left child only, to find XSources that can be batched
		xDJoin.getLeftChild().accept(this);
	}
	
	public void visit(XEvery xEvery) throws XQueryException {
		// iterate over the expr clause only, to find XSources that can be batched
		xEvery.getChild(0).accept(this);
	}
	
	/**
	 * Sources beneath a conditional are never batched, since its children are not visited.
	 */
	public void visit(XIf xIf) throws XQueryException {
		// do nothing - no need to iterate over the children of XIf
	}

	/**
	 * Throwing stops the whole visit, so a plan containing an outer join yields no batch
	 * information.
	 */
	public void visit(XOuterJoin xOuterJoin) throws XQueryException {
		// Outer joins are not handled by the batch join optimization
		throw new XQueryException();
	}

	public void visit(XSome xSome) throws XQueryException {
		// iterate over the expr clause only, to find XSources that can be batched
		xSome.getChild(0).accept(this);
	}

	/**
	 * A source qualifies only if it uses external variables, is not a single file, builtin or
	 * stream source, is not an SQL update, and its source supports temp tables.
	 */
	public void visit(XSource xSource) throws XQueryException {
		Set extVars = xSource.getAllExternalVariables();
		if (extVars.size() > 0) {
			// Our XSource has external varibles, now check that the source is batchable:
			if ((! AlgebraUtil.isSingleSourceFileOrBuiltin(xSource)) &&
				(! AlgebraUtil.isSingleSourceStream(xSource)) &&
				(! xSource.isSqlUpdate()) &&
				(SourceId.isTempTableSupported(xSource.getSourceId(), algebraPrepareContext))) {
				
				// Check that there is a correlation constraint, and therefore
				// all of our external variables are to be found in the left child:
				if (leftVars.containsAll(extVars)) {
					// Both sets grow together, so every recorded source has all of its variables
					// in batchVars.
					batchInfo.batchVars.addAll(extVars);
					batchInfo.xSources.add(xSource);
				}
			}
		}
	}
}
