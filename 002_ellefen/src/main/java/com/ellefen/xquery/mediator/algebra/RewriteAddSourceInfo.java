package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class inspects the algebra and adds source information on
 * those operator subtrees that can be pushed down to the source.
 * The source information associates a source id with the SQL update
 * and scope sensitive state of the subtree.
 * The source information is propagated up the operator tree and
 * is added to an operator when its subtree uses a single source.
 * <p>
 * Source information is added only when:
 * <ol>
 * <li>The algebra is supported by the source id.
 * <li>External variables are allowed and all of them are supported by the source id.
 * <li>Builtin source ids are allowed when the source id is builtin.
 * <li>The operator is not an XLet of an XTag.
 * </ol> 
 */
public class RewriteAddSourceInfo extends RewriteRule
{	
	/**
	 * The levels are cumulative: EXTVARS also allows external variables, and BUILTIN allows both
	 * external variables and builtin source ids.
	 */
	public static final int NONE = 1;
	public static final int EXTVARS = 2;	// plus external variables
	public static final int BUILTIN = 3;	// plus builtin source id
	
	/**
	 * Add source information to operators in the source tree.
	 * XQueryException will be thrown if the operation fails.
	 *
	 * @param pAlgebra the input algebra.
	 *
	 * @param pLevel the level at which to add source info: NONE, EXTVARS or BUILTIN.
	 *
	 * @throws XQueryException XQuery related problems.
	 */
	public void rewrite(Algebra pAlgebra, int pLevel) throws XQueryException {
		assert (pAlgebra != null);
		assert (pAlgebra.getRoot() != null);
		assert (pAlgebra.getAlgebraPrepareContext() != null);
		assert (pAlgebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (pAlgebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (pAlgebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert (pLevel == NONE || pLevel == EXTVARS || pLevel == BUILTIN);
		
		AlgebraPrepareContext lAlgebraPrepareContext = pAlgebra.getAlgebraPrepareContext();
		boolean lIsExtVarsAllowed = isExtVarsAllowed(pLevel);
		boolean lIsBuiltinAllowed = isBuiltinAllowed(pLevel);
		
		RewriteAddSourceInfoVisitor lVisitor = new RewriteAddSourceInfoVisitor();
		isChanged = lVisitor.rewrite(pAlgebra,
										lAlgebraPrepareContext,
										lIsExtVarsAllowed,
										lIsBuiltinAllowed);
		// Statistics need updating exactly when source info was added somewhere.
		isUpdateStatisticsNeeded = isChanged;
		
		// Source tree changed. Updates xproject property for nodes in the path.
		if (isChanged) {
			// The xproject property is refreshed only after a change, since unchanged trees keep
			// their current property.
			AlgebraSetXProject.setXProject(pAlgebra);
		}
	}
	
	/**
	 * Add source information only to the subtree of the given operator.
	 *
	 * @param pAlgebraPrepareContext the algebra preparation context for the algebra.
	 *
	 * @param pAlgebra the input algebra.
	 *
	 * @param pOperator operator who's subtree can have source info added to.
	 *
	 * @param pVariableToSourceIdMapping mapping used to test if an external source is supported.
	 *
	 * @param pLevel the level at which to add source info.
	 *
	 * @throws XQueryException XQuery related problems.
	 */
	public XOperator rewriteAt(AlgebraPrepareContext pAlgebraPrepareContext, Algebra pAlgebra,
								XOperator pOperator,
								Map pVariableToSourceIdMapping,
								int pLevel) throws XQueryException {
		assert (pAlgebraPrepareContext != null);
		assert (pAlgebra != null);
		assert (pAlgebra.getRoot() != null);
		assert (pOperator != null);
		assert (pVariableToSourceIdMapping != null);
		// The caller must supply a non-empty mapping. Unlike whole-algebra rewrite, it is not
		// computed here and is used at every level.
		assert (!pVariableToSourceIdMapping.isEmpty());
		assert (pLevel == NONE || pLevel == EXTVARS || pLevel == BUILTIN);
		
		// Because rule is applied at the region level and not at whole algebra
		// we have to save if our subtree was added source info.
		// If it was then we set the xproject property on the tree.
		boolean lIsExtVarsAllowed = isExtVarsAllowed(pLevel);
		boolean lIsBuiltinAllowed = isBuiltinAllowed(pLevel);
		
		RewriteAddSourceInfoVisitor lVisitor = new RewriteAddSourceInfoVisitor();
		isChanged = lVisitor.rewrite(pAlgebra,
										pAlgebraPrepareContext,
										pOperator,
										pVariableToSourceIdMapping,
										lIsExtVarsAllowed,
										lIsBuiltinAllowed);
		isUpdateStatisticsNeeded = isChanged;

		// Source tree changed. Updates xproject property for nodes in the path.
		if (isChanged) {
			// setXProjectAt may return a different operator than pOperator, so callers must use
			// the returned operator.
			return AlgebraSetXProject.setXProjectAt(pOperator, pAlgebra);
		}
		else {
			return pOperator;
		}
	}
	
	// ******************
	// Private
	// ******************
	private boolean isExtVarsAllowed(int pLevel) {
		boolean lIsExtVarsAllowed = false;
		// True for EXTVARS and BUILTIN, false for NONE.
		if (pLevel == EXTVARS || pLevel == BUILTIN) {
			lIsExtVarsAllowed = true;
		}
		
		return lIsExtVarsAllowed;
	}
	
	private boolean isBuiltinAllowed(int pLevel) {
		boolean lIsBuiltinAllowed = false;
		// Only the BUILTIN level allows builtin source ids.
		if (pLevel == BUILTIN) {
			lIsBuiltinAllowed = true;
		}
		
		return lIsBuiltinAllowed;
	}
	
	private static class RewriteAddSourceInfoVisitor extends AlgebraPreOrderVisitor
	{
		private AlgebraPrepareContext algebraPrepareContext;
		private Algebra algebra;
		private SourceInfo sourceInfo;
		private boolean isChanged;
		private boolean isExtVarsAllowed; 		// add external variables to subtree
		private boolean isBuiltinAllowed;
		private Map variableToSourceIdMapping;
				
		private RewriteAddSourceInfoVisitor() {
			super();
		}
		
		/**
		 * Add source information to operators in the source tree.
		 * XQueryException will be thrown if the operation fails.
		 *
		 * @param pAlgebra the input algebra.
		 *
		 * @param pAlgebraPrepareContext algebra preparation context.
		 *
		 * @param pIsExtVarsAllowed if external variables are allowed within subtree when computing source info.
		 *
		 * @param pIsBuiltinAllowed if built-in functions are allowed within subtree when computing source info.
		 *
		 * @returns true if the algebra was modified else false.
		 *
		 * @throws XQueryException XQuery related problems.
		 */
		private boolean rewrite(Algebra pAlgebra,
									AlgebraPrepareContext pAlgebraPrepareContext,
									boolean pIsExtVarsAllowed,
									boolean pIsBuiltinAllowed) throws XQueryException {
			assert (pAlgebra != null);
			assert (pAlgebra.getRoot() != null);
			assert (pAlgebraPrepareContext != null);

			algebraPrepareContext = pAlgebraPrepareContext;
			algebra = pAlgebra;
			// All state is reinitialised on each call, so one rewrite does not see flags or source
			// info left over from another.
			sourceInfo = new SourceInfo();
			isChanged = false;
			
			isExtVarsAllowed = pIsExtVarsAllowed;
			isBuiltinAllowed = pIsBuiltinAllowed;
			
			XOperator lRoot = algebra.getRoot();
			// Will only be used if isExtVarsAllowed is true
			if (isExtVarsAllowed) {
				// The mapping is computed only when external variables are allowed; otherwise it
				// stays unset, which addSourceInfo guards against.
				variableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(lRoot, algebraPrepareContext);
			}
			
			lRoot.accept(this);
						
			return isChanged;
		}
		
		/**
		 * Add source information only to the subtree of pOperator operator.
		 *
		 * @param pAlgebra the input algebra.
		 *
		 * @param pAlgebraPrepareContext algebra preparation context.
		 *
		 * @param pOperator operator to start from.
		 *
		 * @param pVariableToSourceIdMapping mapping used to test if an external source is supported.
		 * This information is required in order to add external variables when adding source information.
		 *
		 * @param pIsExtVarsAllowed if external variables are allowed within subtree when computing source info.
		 *
		 * @param pIsBuiltinAllowed if built-in functions are allowed within subtree when computing source info.
		 *
		 * @returns true if the algebra was modified else false.
		 *
		 * @throws XQueryException XQuery related problems.
		 */
		private boolean rewrite(Algebra pAlgebra,
									AlgebraPrepareContext pAlgebraPrepareContext,
									XOperator pOperator,
									Map pVariableToSourceIdMapping,
									boolean pIsExtVarsAllowed,
									boolean pIsBuiltinAllowed) throws XQueryException {
			assert (pAlgebra != null);
			assert (pAlgebraPrepareContext != null);
			assert (pOperator != null);
			assert (pVariableToSourceIdMapping != null);
			assert (!pVariableToSourceIdMapping.isEmpty());

			algebraPrepareContext = pAlgebraPrepareContext;
			algebra = pAlgebra;
			sourceInfo = new SourceInfo();
			isChanged = false;
			
			isExtVarsAllowed = pIsExtVarsAllowed;
			isBuiltinAllowed = pIsBuiltinAllowed;
			variableToSourceIdMapping = pVariableToSourceIdMapping;
			
			pOperator.accept(this);
			return isChanged;
		}
		
		/**
		 * Implementation uses standard logic for add source info.
		 */
		public void visit(XDJoin pXDJoin) throws XQueryException {
			visitXJoinOperator(pXDJoin);
		}
		
		/**
		 * XEvaluate is handled by the builtin XQuery source id.
		 * Its children are not visited.
		 */
		public void visit(XEvaluate pXEvaluate) throws XQueryException {
			
			// Source info is expected to be added only once, so an operator that already carries
			// it is not expected here.
			assert (pXEvaluate.getSourceInfo() == null);
			
			sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
		}
		
		/**
		 * Combines the source info of all children.
		 */
		public void visit(XEvery pXEvery) throws XQueryException {
			visitXMultiAryOperator(pXEvery);
		}
		
		/**
		 * Propagate the sourceId and sql update property.
		 * No child to propagate from.
		 */
		public void visit(XFunction pXFunction) throws XQueryException {
			
			assert (pXFunction.getSourceInfo() == null);
			
			SourceId lSourceId = AlgebraUtil.getSourceId(pXFunction, algebraPrepareContext);
			assert (lSourceId != null);
			boolean lIsSqlUpdate = AlgebraUtil.isSqlUpdate(pXFunction, algebraPrepareContext);
			// The sql update flag is sticky: a true already held in sourceInfo is never lowered to
			// false by this function.
			lIsSqlUpdate = (lIsSqlUpdate ? true : sourceInfo.isSqlUpdate());
			// Functions are not marked scope sensitive
			sourceInfo.set(lSourceId, lIsSqlUpdate, false);
		}
		
		/**
		 * Implementation combines sourceid and sqlupdate from both branches of the
		 * child if operator.  If the inputs are consistent with regards to the
		 * sourceid then source info can be added.
		 */
		public void visit(XIf pXIf) throws XQueryException {

			assert (pXIf.getSourceInfo() == null);
			pXIf.getThenChild().accept(this);
			
			// Set up for else child traversal
			SourceInfo lThenSourceInfo = (SourceInfo)sourceInfo.clone();
			sourceInfo.reset();

			pXIf.getElseChild().accept(this);
						
			// Use the cloned then sourceinfo to merge with else sourceinfo
			sourceInfo.merge(lThenSourceInfo);
						
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXIf);
			}
		}
		
		public void visit(XJoin pXJoin) throws XQueryException {
			visitXJoinOperator(pXJoin);
		}
		
		/**
		 * Propagate the source info of the children.
		 * The source info is dropped when the let may not be pushed,
		 * and marked scope sensitive when the let is scope sensitive.
		 */
		public void visit(XLet pXLet) throws XQueryException {
			
			assert (pXLet.getSourceInfo() == null);
			// Propagate
			super.visit(pXLet);
			
			// Resetting here also drops the info for every ancestor that merges this result. A let
			// that may not be pushed therefore blocks pushdown of the enclosing subtree as well.
			if (!pXLet.isPushAllowed()) {
				sourceInfo.reset();
			}

			if (pXLet.isScopeSensitive()) {
				sourceInfo.setScopeSensitive(true);
			}
			
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXLet);
			}
		}
		
		/**
		 * Propagate the sourceid, sqlupdate and scopesensitive flag.
		 * XProject can not have sourceinfo added to it.
		 */
		public void visit(XProject pXProject) throws XQueryException {
			
			SourceInfo lSrcInfo = pXProject.getSourceInfo();
			// Source info already on an XProject is propagated as it is, and its subtree is not
			// visited again.
			if (lSrcInfo != null) {
				// Propagate
				sourceInfo.set(lSrcInfo.getSourceId(), lSrcInfo.isSqlUpdate(), lSrcInfo.isScopeSensitive());
			}
			else {
				super.visit(pXProject);
			}
		}
		
		/**
		 * Propagate the scopeSensitive flag and add source info
		 * when the subtree uses a single source.
		 */
		public void visit(XRename pXRename) throws XQueryException {
			assert (pXRename.getSourceInfo() == null);
			
			super.visit(pXRename);
			
			if (pXRename.isScopeSensitive()) {
				sourceInfo.setScopeSensitive(true);
			}
			
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXRename);
			}
		}

		/**
		 * Propagate attributes and add source info
		 * when the subtree uses a single source.
		 */
		public void visit(XReturn pXReturn) throws XQueryException {
			assert (pXReturn.getSourceInfo() == null);

			super.visit(pXReturn);
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXReturn);
			}
		}
		
		/**
		 * The source info is dropped when the select may not be pushed.
		 */
		public void visit(XSelect pXSelect) throws XQueryException {
			
			assert (pXSelect.getSourceInfo() == null);
			// Propagate
			super.visit(pXSelect);
			
			// When push is not allowed, no source info is added to this select and the cleared
			// state is what propagates up.
			if (!pXSelect.isPushAllowed()) {
			 sourceInfo.reset();
			}
			else if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXSelect);
			}
		}
		
		/**
		 * Visit all children of sequence separately.
		 */
		public void visit(XSequence pXSequence) throws XQueryException {
			visitXMultiAryOperator(pXSequence);
		}
		
		/**
		 * Combines the source info of all children.
		 */
		public void visit(XSome pXSome) throws XQueryException {
			visitXMultiAryOperator(pXSome);
		}

		/**
		 * Add source information and propagate up.
		 */
		public void visit(XSort pXSort) throws XQueryException {
			assert (pXSort.getSourceInfo() == null);
			// Propagate
			super.visit(pXSort);
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXSort);
			}
		}
		
		public void visit(XSource pXSource) throws XQueryException {
			// Take the source info from the source
			SourceId lSourceId = pXSource.getSourceId();
			sourceInfo.set(lSourceId, pXSource.isSqlUpdate(), pXSource.isScopeSensitive());
		}
        
		/**
		 * XTag is handled by the builtin XQuery source id.
		 * Its children are not visited.
		 */
		public void visit(XTag pXTag) throws XQueryException {
			assert (pXTag.getSourceInfo() == null);
			// Do not propagate
			sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
		}
		
		/**
		 * Visit the variables, modify and return children
		 * and combine the information from those children.
		 */
		public void visit(XTransform pXTransform) throws XQueryException {
			
			assert (pXTransform.getSourceInfo() == null);

			// The variables, modify and return children are traversed in this order, each from an
			// empty state. The first two results are cloned so they can be merged into the return
			// child's result.
			XOperator lVariablesChild = pXTransform.getVariablesChild();
			lVariablesChild.accept(this);
			SourceInfo lVariablesSourceInfo = (SourceInfo)sourceInfo.clone();

			sourceInfo.reset();
			
			XOperator lModifyChild = pXTransform.getModifyChild();
			lModifyChild.accept(this);
			SourceInfo lModifySourceInfo = (SourceInfo)sourceInfo.clone();

			sourceInfo.reset();
			XOperator lReturnChild = pXTransform.getReturnChild();
			lReturnChild.accept(this);
			
			sourceInfo.merge(lVariablesSourceInfo);
			sourceInfo.merge(lModifySourceInfo);
			
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXTransform);
			}
		}
		
		/**
		 * XUngroup is handled by the builtin XQuery source id.
		 * Its children are not visited.
		 */
		public void visit(XUngroup pXUngroup) throws XQueryException {
			
			assert (pXUngroup.getSourceInfo() == null);
			
			sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
		}
		
		/**
		 * The start condition child is always visited.
		 * If there is an end condition child only then
		 * will it be visited.
		 */
		public void visit(XWindow pXWindow) throws XQueryException {
			
			assert (pXWindow.getSourceInfo() == null);

			// Child, start and end condition are each computed from an empty state, then merged.
			// Without an end condition only the child and the start condition take part.
			pXWindow.getChild().accept(this);
			SourceInfo lChildSourceInfo = (SourceInfo)sourceInfo.clone();

			sourceInfo.reset();

			pXWindow.getStartConditionChild().accept(this);
			if (pXWindow.hasEndConditionChild()) {
				SourceInfo lStartConditionSourceInfo = (SourceInfo)sourceInfo.clone();

				sourceInfo.reset();
				pXWindow.getEndConditionChild().accept(this);
				
				sourceInfo.merge(lChildSourceInfo);
				sourceInfo.merge(lStartConditionSourceInfo);
			}
			else {
				sourceInfo.merge(lChildSourceInfo);
			}

			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXWindow);
			}
		}
		
		// Private support methods
		
		private void visitXJoinOperator(XJoinOperator pXJoinOperator) throws XQueryException {
			
			assert (pXJoinOperator.getSourceInfo() == null);

			pXJoinOperator.getLeftChild().accept(this);
			SourceInfo lLeftSourceInfo = (SourceInfo)sourceInfo.clone();
			// Set up for right child traversal
			sourceInfo.reset();

			pXJoinOperator.getRightChild().accept(this);
			
			// Merge
			sourceInfo.merge(lLeftSourceInfo);
			
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXJoinOperator);
			}
		}
		
		private void visitXMultiAryOperator(XMultiAryOperator pXMultiAryOperator) throws XQueryException {

			assert (pXMultiAryOperator.getSourceInfo() == null);

			int lSize = pXMultiAryOperator.size();
			ArrayList lSourceInfoContainer = new ArrayList(lSize);
						
			// Compute the source info of each child separately
			for (int i=0; i<lSize; i++) {
				XOperator lChild = pXMultiAryOperator.getChild(i);
				// Source info will be computed for the child
				lChild.accept(this);
				
				// Each child's result is cloned before the reset, so every child starts from an
				// empty state and no child's info leaks into the next sibling.
				lSourceInfoContainer.add(i, sourceInfo.clone());
				sourceInfo.reset();
			}
			
			// Start from the builtin source id and merge the
			// source info of the children while it stays single source
			sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
			// Merging stops as soon as the result is no longer single source, so later children
			// cannot make it single source again. With no children the result stays the builtin
			// XQuery id and is still offered to addSourceInfo, which keeps it only when builtin
			// ids are allowed.
			for (int i=0; i<lSize && sourceInfo.isSingleSource(); i++) {
				sourceInfo.merge((SourceInfo)lSourceInfoContainer.get(i));
			}
			
			if (sourceInfo.isSingleSource()) {
				addSourceInfo(pXMultiAryOperator);
			}
		}
		
		/**
		 * @precondition pOperator is non-null
		 *
		 * @precondition sourceInfo is required to be single source id
		 */
		private void addSourceInfo(XOperator pOperator) throws XQueryException {
			assert (pOperator != null);
			// Already checked by caller
			assert (sourceInfo != null);
			assert (sourceInfo.isSingleSource());
			
			// Operators with external variables only when they are allowed
			if (!isExtVarsAllowed && !pOperator.getAllExternalVariables().isEmpty()) {
				return;
			}
				
			// Builtin source id only when it is allowed
			if (!isBuiltinAllowed && sourceInfo.isSourceIdBuiltin()) {
				return;
			}
			
			// XLet(XTag(...)) should never be evaluated at source.
			if (AlgebraUtil.isXLetXTag(pOperator)) {
				return;
			}
			
			// Check that the source supports the subtree
			if (isAddSourceInfoAllowed(pOperator)) {
				// Reset the pending next entries of a stream source
				if (sourceInfo.getSourceId().isStream()) {
					StreamInfo lStreamInfo = sourceInfo.getSourceId().getStreamInfo();
					assert (lStreamInfo != null);
					if (!lStreamInfo.getAllNext().isEmpty()) {
						lStreamInfo.resetAllNext();
					}
				}
				
				// set source info
				AlgebraSetSourceInfo.setSourceInfo(algebra, pOperator, (SourceInfo) sourceInfo.clone());
				isChanged = true;
			}
		}
		
		private boolean isAddSourceInfoAllowed(XOperator pOperator) throws XQueryException {
			assert (pOperator != null);

			boolean lIsAllowed = SourceId.isAlgebraSupportedBySource(sourceInfo.getSourceId(), pOperator, algebra);
			
			// A builtin source id skips the per-variable check, so its external variables count as
			// supported once the algebra check passes.
			if (lIsAllowed && !sourceInfo.isSourceIdBuiltin() && !pOperator.getAllExternalVariables().isEmpty()) {
				// Check if all external variables are available at source
				lIsAllowed = AlgebraIsAllExtVarSupportedBySource.isAllExtVarSupportedBySource(pOperator, sourceInfo.getSourceId(), algebra, algebraPrepareContext, variableToSourceIdMapping);
			}
			
			return lIsAllowed;
		}
	}
}
