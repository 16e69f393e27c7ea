/*
 * Abstract base of the algebra operator tree: each subclass reports one of the kind codes below,
 * accepts a visitor and clones itself. After construction, calculateVariables fills the declared
 * and external variable sets, and calculateQuantifiers fills the quantifier and the void flag.
 * Until those run, the getters here return null or QUANTIFIER_NOT_SET. Source information is
 * attached through setSourceInfo, whose assertions limit which source may replace which, and
 * cloneCommonProperaties copies this shared state into a subclass's clone.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;

import java.util.Set;

/**
 * Base class for the algebra operators.
 *
 */

public abstract class XOperator
{

	/**
	 * Operator kind codes; each subclass returns one of these from getOperatorKind, so the codes
	 * must stay distinct.
	 */
	public static final int XDJOIN = 1;
	public static final int XEVALUATE = 2;
	public static final int XEVERY = 3;
	public static final int XIF = 4;
	public static final int XJOIN = 5;
	public static final int XLET = 6;
	public static final int XOUTERJOIN = 7;
	public static final int XRENAME = 8;
	public static final int XRETURN = 9;
	public static final int XSELECT = 10;
	public static final int XSEQUENCE = 11;
	public static final int XSOME = 12;
	public static final int XSORT = 13;
	public static final int XSOURCE = 14;
	public static final int XTAG = 15;
	public static final int XUNGROUP = 16;
	public static final int XDECLARE = 17;
	public static final int XFUNCTION = 18;
	public static final int XPROJECT = 19;
	public static final int XUPDATE = 20;
	public static final int XTRANSFORM = 21;
	public static final int XWINDOW = 22;
	/**
	 * Sentinel for a quantifier not yet computed; getQuantifier accepts it or a code that
	 * Quantifier.debugCheck passes.
	 */
	public static final int QUANTIFIER_NOT_SET = -1;

	/**
	 * Variables bound by this operator, filled by calculateVariables and null until then.
	 */
	protected Set allDeclaredVariables;

	/**
	 * Variables this operator uses but does not bind, also filled by calculateVariables.
	 */
	protected Set allExternalVariables;
	protected int quantifier = QUANTIFIER_NOT_SET;
	protected boolean isVoid = false;
	protected SourceInfo sourceInfo = null;

	public Set getAllDeclaredVariables()
	{
		return this.allDeclaredVariables;
	}

	public Set getAllExternalVariables()
	{
		return this.allExternalVariables;
	}

	public int getQuantifier()
	{
		assert quantifier == QUANTIFIER_NOT_SET
				|| Quantifier.debugCheck(quantifier);

		return this.quantifier;
	}

	public boolean quantifierIsSet()
	{
		return quantifier != QUANTIFIER_NOT_SET;
	}

	public boolean isVoid()
	{
		return this.isVoid;
	}

	public SourceInfo getSourceInfo()
	{
		return this.sourceInfo;
	}

	public void setSourceInfo(SourceInfo sourceInfo)
	{
		assert sourceInfo != null;
		assert sourceInfo.getSourceId() != SourceId.SOURCEID_NONE;
		// An existing source may be replaced only when it is the built-in XQuery source or has the
		// same source id as the new one.
		assert this.sourceInfo == null
				|| this.sourceInfo.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY
				|| this.sourceInfo.getSourceId().equals(sourceInfo.getSourceId());
		this.sourceInfo = sourceInfo;
	}

	public void resetSourceInfo()
	{
		assert this.sourceInfo != null;
		// Clearing is allowed only for stream or file sources.
		assert (this.sourceInfo.getSourceId().isStream() || this.sourceInfo
				.getSourceId().isFile());
		this.sourceInfo = null;
	}

	abstract void calculateVariables() throws XQueryException;

	abstract void calculateQuantifiers(Algebra parentAlgebra)
			throws XQueryException;

	public abstract void accept(AlgebraVisitor visitor) throws XQueryException;

	public abstract int getOperatorKind();

	public abstract String toString();

	public abstract XOperator cloneOperator() throws XQueryException;

	/**
	 * Both variable sets are copied into fresh sets sized like the originals, so edits on the
	 * clone never reach this operator, while the source info is shared by reference. Both sets
	 * must be non-null, so calculateVariables must have run first.
	 */
	protected void cloneCommonProperaties(XOperator clone)
			throws XQueryException
	{
		assert clone != null;

		clone.isVoid = this.isVoid;

		clone.quantifier = this.quantifier;

		clone.allDeclaredVariables = AlgebraUtil
				.getVarSet(this.allDeclaredVariables.size());
		clone.allDeclaredVariables.addAll(this.allDeclaredVariables);

		clone.allExternalVariables = AlgebraUtil
				.getVarSet(this.allExternalVariables.size());
		clone.allExternalVariables.addAll(this.allExternalVariables);

		clone.sourceInfo = this.sourceInfo;
	}
}
