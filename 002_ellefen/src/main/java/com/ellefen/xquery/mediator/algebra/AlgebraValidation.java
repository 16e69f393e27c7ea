package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.mediator.PassThroughInfo;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;

/**
  *	<code>AlgebraValidation</code> is a helper class to validate an algebraic expression.
  *	An algebraic expression needs to be valid on different moments: for example
  * after algebra normalization, etc.
  */
public class AlgebraValidation {

	/**
	  *	Default validation mode.
	  */
	public static final int VALIDATE_DEFAULT = 1;

	/**
	  *	Validates the algebra in normalized mode.
	  */
	public static final int VALIDATE_ISNORMALIZED = 2;

	/**
	  *	Validates the algebra in final mode.
	  */
	public static final int VALIDATE_ISFINAL = 3;

	/**
	  *	Validates the initial algebra.
	  */
	public static final int VALIDATE_ISINITIAL = 4;


	/**
	 * Only static entry points; no instances.
	 */
	private AlgebraValidation() {
	}


	/**
	  *	Validates the algebra with name <code>algebraName</code> located in the algebra
	  * prepare context <code>context</code>.<br/>
	  *	Refer to {@link #VALIDATE_DEFAULT} for additional checks performed on the
	  * algebra.
	  *	@param algebraName the algebra name.
	  *	@param context the algebra prepare context.
	  *	@return true if the algebra is valid, otherwise false
	  */
	public static boolean isValid(String algebraName, AlgebraPrepareContext context)
		throws XQueryException {

		return isValid(algebraName, context, VALIDATE_DEFAULT);
	}


	/**
	  *	Validates the algebra with name <code>algebraName</code> located in the algebra
	  * prepare context <code>context</code>.<br/>
	  *	Depends on the flag <code>mode</code> different validations are performed.
	  *	Refer to the flags {@link #VALIDATE_DEFAULT}, {@link #VALIDATE_ISNORMALIZED},
	  * {@link #VALIDATE_ISFINAL} and {@link #VALIDATE_ISINITIAL}.
	  *	@param algebraName the algebra name.
	  *	@param context the algebra prepare context.
	  *	@param mode the validation mode.
	  *	@return true if the algebra is valid, otherwise false
	  */
	public static boolean isValid(String algebraName, AlgebraPrepareContext context, int mode)
		throws XQueryException {

		assert algebraName != null;
		assert context != null;
		assert mode == VALIDATE_DEFAULT || mode == VALIDATE_ISNORMALIZED || mode == VALIDATE_ISFINAL || mode == VALIDATE_ISINITIAL;

		return isValid(context.getAlgebra(algebraName), context, mode);
	}


	/**
	  *	Validates the algebra <code>algebra</code>.<br/>
	  *	Refer to {@link #VALIDATE_DEFAULT} for additional checks performed on the
	  * algebra.
	  *	@param algebra the algebra.
	  *	@return true if the algebra is valid, otherwise false
	  */
	public static boolean isValid(Algebra algebra, int mode)
		throws XQueryException {

		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert mode == VALIDATE_DEFAULT || mode == VALIDATE_ISNORMALIZED || mode == VALIDATE_ISFINAL || mode == VALIDATE_ISINITIAL;

		return isValid(algebra, algebra.getAlgebraPrepareContext(), mode);
	}


	/**
	  *	Validates the algebra <code>algebra</code> in the algebra prepare context
	  * <code>context</code>.<br/>
	  *	Refer to {@link #VALIDATE_DEFAULT} for additional checks performed on the
	  * algebra.
	  *	@param algebra the algebra.
	  *	@return true if the algebra is valid, otherwise false
	  */
	private static boolean isValid(Algebra algebra, AlgebraPrepareContext context, int mode)
		throws XQueryException {

		assert algebra != null;
		assert algebra.getRoot() != null;
		assert context != null;
		assert mode == VALIDATE_DEFAULT || mode == VALIDATE_ISNORMALIZED || mode == VALIDATE_ISFINAL || mode == VALIDATE_ISINITIAL;

		// A new visitor is created for every validation, because it accumulates per-run state in
		// its sets, counters and flags.
		return 	(new AlgebraValidationVisitor()).
					isValid(algebra, context, mode);
	}


	/*
		@return	true if both types have equal sequence types (or both have none),
				otherwise false
	*/
	private static boolean compareXQTypes(XQType xqtype1, XQType xqtype2)
		throws XQueryException {

		assert xqtype1 != null;
		assert xqtype2 != null;

		SequenceType seqType1 = xqtype1.toSequenceType();
		SequenceType seqType2 = xqtype2.toSequenceType();

		boolean isEqual;
		// Two types without sequence types count as equal. Exactly one missing counts as unequal.
		if (seqType1 == null && seqType2 == null) {
			isEqual = true;
		} else if (seqType1 != null && seqType2 != null) {
			isEqual = seqType1.equalsExpression(seqType2, false, true);
			if (!isEqual) {
				assert isEqual;
			}
		} else {
			isEqual = false;
		}

		return isEqual;
	}


	/*
		@return	true if expression <code>expression</code> calls a pass-through UDF
	*/
	private static boolean isPassThroughUdf(Expression expression)
		throws XQueryException {

		assert expression != null;

		return (new ExpressionIsPassThroughUdfVisitor()).isPassThroughUdf(expression);
	}


	private static class AlgebraValidationVisitor
		extends AlgebraPreOrderVisitor {

		/**
		  *	the algebra to visit.
		  */
		private Algebra algebra;


		/**
		  *	flag to remember if currently the root operator is visited, then
		  *	true otherwise false.
		  */
		private boolean isRoot = true;


		/**
		  *	the root operator.
		  */
		private XOperator root;


		/**
		  *	true if the algebra is valid because all tests succeeded, otherwise false.	
		  */
		private boolean isValid = true;


		/**
		  *	collection of all the variables declared.
		  */
		private Set allDeclaredVariables = new HashSet();


		/**
		  *	collection of all the variables used.
		  */
		private Set allUsedVariables = new HashSet();


		/**
		  *	collection of all the XLet target variables.
		  */
		private Set allXLetTargetVariables = new HashSet();


		/**
		  *	collection of all the global declared varibales.
		  */
		private Set allGlobalVariables = new HashSet();


		/**
		  *	points to the parent operator (the operator above the current operator).
		  */
		private XOperator parent;


		/**
		  *	flag to remember if the quantifier is set or not.
		  */
		private boolean quantifierIsSet;


		/**
		  *	target variable of the last visited operator.
		  */
		private String targetVariable;


		/**
		  *	flag set to true if the algebra must be in normalized mode (see 
		  * {@link AlgebraValidation#VALIDATE_ISNORMALIZED}), otherwise false.
		  */
		private boolean isNormalized = false;


		/**
		  *	flag set to true if algebra must be in final mode, otherwise false.
		  */
		private boolean isFinal = false;


		/**
		  *	flag set to true if the algebra must be in initial mode, otherwise false.
		  */
		private boolean isInitial = false;


		/**
		  *	flag set to true if the algebra is called only once, otherwise false.
		  */
		private boolean isCalledOnce = false;


		/**
		  *	quantifier of current part of algebra.
		  */
		private int quantifier;


		/**
		  *	algebra prepare context to which algebra belongs.
		  */
		private AlgebraPrepareContext algebraPrepareContext;


		/**
		  *	set to true if algebra represents a SQL UPDATE, otherwise false.
		  */
		private boolean isSqlUpdate = false;


		/**
		  *	collection containing all XOperators present in the algebra: used to check that
		  *	each instance of a XOperator in the algebra is unique.
		  */
		private Set allXOperator = new HashSet();


		/**
		  *	collection of all SourceIds within the algebra used for sources.
		  */
		private Set allSourceId = new HashSet();


		/**
		  *	number of XProject operators within the algebra which have SourceInfo set.
		  */
		private int nrOfXProjectWithSourceInfo = 0;


		/**
		  *	flag set to true if one of the algebras of the prepare context is recursive,
		  *	otherwise false.
		  */
		private boolean hasRecursiveAlgebra;


		/**
		  *	collection of all positional variables within the algebra.
		  */
		private Set allPositionalVariables = new HashSet();


		/**
		  *	ArrayList containing all stream information of the algebra.
		  */
		private ArrayList allStreamInfo = new ArrayList();

	
		/**
		  *	Validates the algebra <code>algebra</code> in alg_prep_ctx <code>context</code>.
		  */
		private boolean isValid(Algebra algebra, AlgebraPrepareContext algebraPrepareContext, int mode)
			throws XQueryException {

			assert algebra != null;
			assert algebraPrepareContext != null;
			assert mode == VALIDATE_DEFAULT || mode == VALIDATE_ISNORMALIZED || mode == VALIDATE_ISFINAL || mode == VALIDATE_ISINITIAL;

			this.algebra = algebra;
			// The modes are mutually exclusive. VALIDATE_DEFAULT sets none of the three flags, so
			// only rules without a mode condition apply.
			this.isNormalized = (mode == VALIDATE_ISNORMALIZED);
			this.isFinal = (mode == VALIDATE_ISFINAL);
			this.isInitial = (mode == VALIDATE_ISINITIAL);
			this.algebraPrepareContext = algebraPrepareContext;
			// The root starts from quantifier 0. Binary operators below change it, and parents
			// restore it after visiting their children.
			this.quantifier = 0;
			this.isCalledOnce = algebra.isCalledOnce();
			this.isSqlUpdate = algebra.isSqlUpdate();
			this.hasRecursiveAlgebra = hasRecursiveAlgebra(algebraPrepareContext);

			XOperator root = algebra.getRoot();
			isValid = (root != null);
			assert isValid;

			// The tree is visited first, because the algebra-wide checks below read the sets, the
			// root and the counters that the visit collects.
			if (isValid) {
				// Check algebra by visiting tree
				root.accept(this);
			}

			if (isValid) {
				// Check some all-algebra properties
				checkAllXLetTargetVariablesUsed();
				checkAllDeclaredVariablesUsed(this.root);
			}

			if (isValid) {
				// This runs only after a successful tree visit. It recalculates the algebra's
				// statistics in place.
				checkStatistics();

				checkAllAlgebraViews();

				// References and call counts are checked only for type 0 algebras in final mode.
				if (algebra.getType() == Algebra.TYPE_MAIN && isFinal) {
					checkAlgebraReferences();
					checkAlgebraCalledOnce();
				}

				checkAllStreamInfo();

				checkPassThrough();			 	
			}

			return isValid;
		}


		/*
			@return	true if list1 and list2 contain the same elements, otherwise false
		*/
		private static boolean isEqual(List list1, List list2) {
			assert list1 != null;
			assert list2 != null;

			// Order is ignored and duplicates are not counted: [a, a, b] and [a, b, b] compare
			// equal.
			if (list1.size() != list2.size()) {
				return false;
			}

			Iterator iter = list1.iterator();
			while (iter.hasNext()) {
				if (!list2.contains(iter.next())) {
					return false;
				}
			}

			return true;
		}


		/*
			Checks if one of the algebra of the algebra prepare context is recursive.
		*/
		private static boolean hasRecursiveAlgebra(AlgebraPrepareContext context) {
			Iterator algebras = context.getAlgebras();
			while (algebras.hasNext()) {
				// True when any algebra in the context is recursive, not only the one validated.
				// The result is passed to the expression comparison in checkXQTypesExpression.
				if (context.getAlgebra((String)algebras.next()).isRecursive()) {
					return true;
				}
			}
			
			return false;
		}


		/*
			@sa	XOperatorVisitor#visit(XDeclare)
		*/
		public void visit(XDeclare xdeclare)
			throws XQueryException {

			checkAllOperatorUnique(xdeclare);
			checkQuantifierIsSet(xdeclare);
			checkRoot(xdeclare);
			checkXDeclare(xdeclare);

			// Set before descending so that a rename directly below can check its parent. Every
			// visit sets parent, because the subtree visits overwrite it.
			parent = xdeclare;

			super.visit(xdeclare);

			// variables declared
			if (xdeclare.getAllDeclaredVariables().size() > 0) {
				// add the variables declared in this operator to the allDeclaredVariables
				if (!allDeclaredVariables.addAll(xdeclare.getAllDeclaredVariables())) {
					isValid = false;
					assert isValid;
				}
			}

			checkDefinedAndExternalVariables(xdeclare);

			if (quantifierIsSet) {
				checkQuantifiers(xdeclare);
			}

			// An XDeclare provides no target variable, so a parent that requires one rejects it.
			targetVariable = null;

			if (xdeclare.getAllDeclaredVariables().size() > 0) {
				// add the variables declared in global part to the allGlobalVariables
				allGlobalVariables.addAll(xdeclare.getAllDeclaredVariables());
			}

			// Check that for each prolog variable there is a corresponding algebra
			if (!isInitial) {
				// Skipped in initial mode. In the other modes every non-external prolog variable
				// needs an algebra registered under its target variable name, with type 2, and an
				// external prolog variable must have none.
				Collection variables = xdeclare.getVariables().values();
				Iterator iter = variables.iterator();
				while (iter.hasNext()) {
					XDeclare.Var var = (XDeclare.Var)iter.next();
					if (var.isProlog() && !var.isExternal()) {
						Algebra algebra = algebraPrepareContext.getAlgebra(var.getTargetVariable());
						isValid = (algebra != null);
						assert isValid;

						isValid = (algebra.getType() == Algebra.TYPE_VARIABLE);
						assert isValid;
					} else if (var.isProlog() && var.isExternal()) {
						// Should not exist
						isValid = (algebraPrepareContext.getAlgebra(var.getTargetVariable()) == null);
						assert isValid;
					}
				}
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XDJoin)
		*/
		public void visit(XDJoin xdjoin)
			throws XQueryException {

			checkAllOperatorUnique(xdjoin);
			checkQuantifierIsSet(xdjoin);
			checkRoot(xdjoin);
			checkXBinaryChildren(xdjoin);
			visitXBinaryOperator(xdjoin);
			checkDefinedAndExternalVariables(xdjoin);
			checkExpression(xdjoin.getExpression());
			checkXQTypeVarNames(xdjoin.getExpression());
			checkExpressionVariables(xdjoin.getExpression(), xdjoin.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xdjoin);
			}

			if (xdjoin.getExpression() != null) {
				allUsedVariables.addAll(xdjoin.getExpressionVariables());
			}

			// Joins provide no target variable, so a parent that requires one rejects them.
			targetVariable = null;

			if (isFinal) {
				isValid = (xdjoin.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XEvaluate)
		*/
		public void visit(XEvaluate xevaluate)
			throws XQueryException {

			checkAllOperatorUnique(xevaluate);
			checkQuantifierIsSet(xevaluate);
			checkRoot(xevaluate);

			parent = xevaluate;

			super.visit(xevaluate);

			// variables declared
			if (!allDeclaredVariables.add(xevaluate.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xevaluate);

			checkExpression(xevaluate.getExpression());
			// variable types are not checked for expressions with a mediator evaluate pragma
			if (xevaluate.getExpression().hasMediatorEvaluatePragma() == false) {
				checkXQTypeVarNames(xevaluate.getExpression());
			}
			checkExpressionVariables(xevaluate.getExpression(),
									xevaluate.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xevaluate);
			}

			allUsedVariables.addAll(xevaluate.getExpressionVariables());

			targetVariable = xevaluate.getTargetVariable();

			if (isFinal) {
				Expression expression = xevaluate.getExpression();
				// In final mode an evaluated expression may not be a pk-node call.
				isValid = !(expression instanceof FunctionCall) || !((FunctionCall)expression).isPkNode();
				assert isValid;

				isValid = (xevaluate.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XEvery)
		*/
		public void visit(XEvery xevery)
			throws XQueryException {

			checkAllOperatorUnique(xevery);
			checkQuantifierIsSet(xevery);
			checkRoot(xevery);
			checkXQuantifySatisfy(xevery);

			int size = xevery.size();
			
			if (isNormalized || isFinal) {
				// there is only one child in the normalized mode
				isValid = (size == 1);
				assert isValid;
			}
			
			// Every child of a quantify must be an XRename flagged as a quantify child.
			for (int i = 0; i < size; i++) {
				checkXQuantifyChild(xevery.getChild(i));
			}

			visitXMultiAryOperator(xevery);

			// variables declared
			if (!allDeclaredVariables.add(xevery.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xevery);

			checkExpression(xevery.getExpression());
			checkExpressionVariables(xevery.getExpression(),
									xevery.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xevery);
			}

			allUsedVariables.addAll(xevery.getExpressionVariables());

			targetVariable = xevery.getTargetVariable();

			if (isFinal) {
				isValid = (xevery.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XFunction)
		*/
		public void visit(XFunction xfunction)
			throws XQueryException {

			checkAllOperatorUnique(xfunction);
			checkQuantifierIsSet(xfunction);
			checkRoot(xfunction);

			parent = xfunction;

			super.visit(xfunction);
			
			// variables declared
			if (!allDeclaredVariables.add(xfunction.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xfunction);

			// xfunction.getExpression() should always be a function call
			checkExpression(xfunction.getExpression());
			checkXQTypeVarNames(xfunction.getExpression());
			checkExpressionVariables(xfunction.getExpression(),
									xfunction.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xfunction);
			}

			allUsedVariables.addAll(xfunction.getExpressionVariables());

			// Runs before the final-mode check below, which relies on the SQL update flag agreeing
			// with the expression.
			checkSqlUpdateSettings(xfunction);

			targetVariable = xfunction.getTargetVariable();

			if (isFinal) {
				if (xfunction.isSqlUpdate()) {
					isValid = isSqlUpdateAllowed(xfunction);
					assert isValid;
				}

				isValid = (xfunction.getSourceInfo() == null);
				assert isValid;
			}

			// A built-in function is allowed here only when it is an SQL update call.
			isValid = !((FunctionCall)xfunction.getExpression()).isBuiltInFunction() || ((FunctionCall)xfunction.getExpression()).isSQLUpdate();
			assert isValid;

			// Check that there is no pk-node function
			isValid = !((FunctionCall)xfunction.getExpression()).isPkNode();
			assert isValid;

			if (xfunction.isSqlUpdate()) {
				// An SQL update function must carry a source id, and that source id must be SQL.
				isValid = xfunction.getSourceId() != null;
				assert isValid;

				isValid = xfunction.getSourceId().isSql() == true;
				assert isValid;
			}

			// The operator's pass-through flag must agree with whether the call targets a
			// pass-through UDF.
			if (xfunction.isPassThrough()) {
				// Check Pass-Through
				checkPassThrough(xfunction);
			} else {
				// Function should not be user-defined pass-through function
				isValid = !ExprUtil.isPassThrough((FunctionCall)xfunction.getExpression());
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XIf)
		*/
		public void visit(XIf xif)
			throws XQueryException {

			checkAllOperatorUnique(xif);
			checkQuantifierIsSet(xif);
			checkRoot(xif);
		
			parent = xif;

			int oldQuantifier = quantifier;

			// then child
			xif.getThenChild().accept(this);
			// Restored after each branch, so the else branch starts from the same quantifier as
			// the then branch.
			quantifier = oldQuantifier;
			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}
			allUsedVariables.add(targetVariable);
			parent = xif;
			// Cleared so that the else child cannot pass the check below with the then child's
			// target variable.
			targetVariable = null;

			// else child
			xif.getElseChild().accept(this);
			quantifier = oldQuantifier;
			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}
			allUsedVariables.add(targetVariable);

			// variables declared
			if (!allDeclaredVariables.add(xif.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xif);

			checkExpression(xif.getExpression());
			checkXQTypeVarNames(xif.getExpression());
			checkExpressionVariables(xif.getExpression(),
									xif.getExpressionVariables());

			checkXIfChildren(xif);
			checkXSequenceXIfChild(xif.getThenChild());
			checkXSequenceXIfChild(xif.getElseChild());

			if (quantifierIsSet) {
				checkQuantifiers(xif);
			}

			if (isFinal) {
				isValid = (xif.getSourceInfo() == null);
				assert isValid;

				// pass-through not allowed
				isValid = !isPassThroughUdf(xif.getExpression());
				assert isValid;
			}

			allUsedVariables.addAll(xif.getExpressionVariables());

			targetVariable = xif.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XJoin)
		*/
		public void visit(XJoin xjoin)
			throws XQueryException {

			checkAllOperatorUnique(xjoin);
			checkQuantifierIsSet(xjoin);
			checkRoot(xjoin);
			checkXBinaryChildren(xjoin);
			visitXBinaryOperator(xjoin);
			checkDefinedAndExternalVariables(xjoin);
			checkExpression(xjoin.getExpression());
			checkXQTypeVarNames(xjoin.getExpression());
			checkExpressionVariables(xjoin.getExpression(),
									xjoin.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xjoin);
			}

			if (xjoin.getExpression() != null) {
				allUsedVariables.addAll(xjoin.getExpressionVariables());
			}

			targetVariable = null;

			if (isFinal) {
				isValid = (xjoin.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@see	XOperatorVisitor#visit(XLet)
		*/
		public void visit(XLet xlet)
			throws XQueryException {

			checkAllOperatorUnique(xlet);
			checkQuantifierIsSet(xlet);
			checkRoot(xlet);
			checkXLetChild(xlet.getChild());

			parent = xlet;

			super.visit(xlet);

			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}

			// The child's target variable must be exactly the let's source variable.
			if (xlet.getSourceVariable().compareTo(targetVariable) != 0) {
				isValid = false;
				assert isValid;
			}

			// variables declared
			if (!allDeclaredVariables.add(xlet.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xlet);

			if (quantifierIsSet) {
				checkQuantifiers(xlet);
			}

			allUsedVariables.add(xlet.getSourceVariable());
			allXLetTargetVariables.add(xlet.getTargetVariable());

			targetVariable = xlet.getTargetVariable();

			checkXLetCopyFlag(xlet);

			// must not be marked for removal
			isValid = !xlet.isToRemove();
			assert isValid;

			if (xlet.hasTypeDeclaration()) {
				// A let with a type declaration needs its target variable as a key of the static
				// context's expression location mapping.
				isValid = algebraPrepareContext.getStaticContext().getExpressionLocationMapping().containsKey(xlet.getTargetVariable());
				assert isValid;
			}

			if (isFinal) {
				isValid = (xlet.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XProject)
		*/
		public void visit(XProject xproject)
			throws XQueryException {

			checkAllOperatorUnique(xproject);
			checkQuantifierIsSet(xproject);
			checkRoot(xproject);

			parent = xproject;

			// Counted before the child is visited, so sources below this project see a nonzero
			// count and skip the stream checks and the allSourceId collection in visit(XSource).
			// The counter never decreases, so sources visited later in the tree skip them as well.
			if (xproject.getSourceInfo() != null) {
				nrOfXProjectWithSourceInfo++;
			} else if (algebra.getAllAlgebraViews() != null) {
				checkView(xproject);
			}

			super.visit(xproject);

			checkDefinedAndExternalVariables(xproject);

			// #declared in xproject <= #declared in xproject's child
			isValid = xproject.getAllDeclaredVariables().size() <= xproject.getChild().getAllDeclaredVariables().size();
			assert isValid;

			if (quantifierIsSet) {
				checkQuantifiers(xproject);
			}

			// Only a project with exactly one declared variable names a target. Otherwise the
			// value set by the child passes up unchanged.
			if (xproject.getAllDeclaredVariables().size() == 1) {
				targetVariable = (String)xproject.getAllDeclaredVariables().iterator().next();
			}

			if (xproject.getSourceInfo() != null) {
				checkSourceInfo(xproject);
				if (xproject.getSourceInfo().getSourceId().isStream()) {
					StreamInfo streamInfo = xproject.getSourceInfo().getSourceId().getStreamInfo();
					isValid = streamInfo != null;
					assert isValid;

					allStreamInfo.add(streamInfo);
					checkStreamInfo(streamInfo, xproject.getAllExternalVariables());
					if (isFinal) {
						checkXProject(xproject);
					}
				}
			}

			if (isFinal) {
				isValid = xproject.getSourceInfo() == null;
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XReturn)
		*/
		public void visit(XReturn xreturn)
			throws XQueryException {

			checkAllOperatorUnique(xreturn);
			checkQuantifierIsSet(xreturn);
			checkRoot(xreturn);
			checkXReturnChild(xreturn.getChild());

			parent = xreturn;

			super.visit(xreturn);

			checkDefinedAndExternalVariables(xreturn);

			if (quantifierIsSet) {
				checkQuantifiers(xreturn);
			}

			allUsedVariables.add(xreturn.getTargetVariable());

			targetVariable = xreturn.getTargetVariable();

			if (isFinal) {
				isValid = (xreturn.getSourceInfo() == null);
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XRename)
		*/
		public void visit(XRename xrename)
			throws XQueryException {

			checkAllOperatorUnique(xrename);
			checkQuantifierIsSet(xrename);
			checkRoot(xrename);
			checkXRenameChild(xrename.getChild(),
							  xrename.isChildOfXQuantify(),
							  xrename.hasPositionalVariable());
			// parent still holds the operator whose visit reached this rename, because it is reset
			// to the rename only on the next line. A rename flagged as a quantify child must sit
			// under an XQuantify, and any other rename must not.
			checkIsChildOfXQuantify(xrename, parent);

			parent = xrename;

			super.visit(xrename);

			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}

			if (xrename.getSourceVariable().compareTo(targetVariable) != 0) {
				isValid = false;
				assert isValid;
			}

			// variables declared
			if (!allDeclaredVariables.add(xrename.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			if (xrename.hasPositionalVariable() && !allDeclaredVariables.add(xrename.getPositionalVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xrename);

			if (quantifierIsSet) {
				checkQuantifiers(xrename);
			}

			allUsedVariables.add(xrename.getSourceVariable());

			// In final mode the rename's target counts as used, so an unused target does not fail
			// checkAllDeclaredVariablesUsed.
			if (isFinal) {
				allUsedVariables.add(xrename.getTargetVariable());
			}

			if (xrename.hasPositionalVariable()) {
				// A rename with a positional variable provides no single target variable, so a
				// parent that requires one, such as XLet or XRename, rejects it.
				targetVariable = null;
			} else {
				targetVariable = xrename.getTargetVariable();
			}

			if (isFinal) {
				isValid = (xrename.getSourceInfo() == null);
				assert isValid;
			}

			if (xrename.hasPositionalVariable()) {
				allPositionalVariables.add(xrename.getPositionalVariable());
			}

			if (xrename.hasTypeDeclaration()) {
				isValid = algebraPrepareContext.getStaticContext().getExpressionLocationMapping().containsKey(xrename.getTargetVariable());
				assert isValid;
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XSelect)
		*/
		public void visit(XSelect xselect)
			throws XQueryException {

			checkAllOperatorUnique(xselect);
			checkQuantifierIsSet(xselect);
			checkRoot(xselect);

			parent = xselect;

			super.visit(xselect);

			checkDefinedAndExternalVariables(xselect);

			checkExpression(xselect.getExpression());
			checkXQTypeVarNames(xselect.getExpression());
			checkExpressionVariables(xselect.getExpression(),
									xselect.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xselect);
			}
			
			if (isFinal) {
				isValid = xselect.getSourceInfo() == null;
				assert isValid;

				// In final mode the child of a select must not be of the operator kind excluded
				// here.
				isValid = xselect.getChild().getOperatorKind() != XOperator.XSELECT;
				assert isValid;

				// pass-through not allowed
				isValid = !isPassThroughUdf(xselect.getExpression());
				assert isValid;
			}

			// targetVariable is left as the child set it, so a parent of an XSelect receives the
			// child's target variable.
			allUsedVariables.addAll(xselect.getExpressionVariables());
		}


		/*
			@sa	XOperatorVisitor#visit(XSequence)
		*/
		public void visit(XSequence xsequence)
			throws XQueryException {

			checkAllOperatorUnique(xsequence);
			checkQuantifierIsSet(xsequence);
			checkRoot(xsequence);
			checkXMultiAryChildren(xsequence);

			int size = xsequence.size();
			for (int i = 0; i < size; i++) {
				checkXSequenceXIfChild(xsequence.getChild(i));
			}

			visitXMultiAryOperator(xsequence);

			// variables declared
			if (!allDeclaredVariables.add(xsequence.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xsequence);

			if (quantifierIsSet) {
				checkQuantifiers(xsequence);
			}

			if (isFinal) {
				isValid = (xsequence.getSourceInfo() == null);
				assert isValid;
			}

			targetVariable = xsequence.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XSome)
		*/
		public void visit(XSome xsome)
			throws XQueryException {

			checkAllOperatorUnique(xsome);
			checkQuantifierIsSet(xsome);
			checkRoot(xsome);
			checkXQuantifySatisfy(xsome);

			int size = xsome.size();
			
			if (isNormalized || isFinal) {
				// there is only one child in the normalized mode
				isValid = (size == 1);
				assert isValid;
			}
			
			for (int i = 0; i < size; i++) {
				checkXQuantifyChild(xsome.getChild(i));
			}

			visitXMultiAryOperator(xsome);

			// variables declared
			if (!allDeclaredVariables.add(xsome.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xsome);

			checkExpression(xsome.getExpression());
			checkExpressionVariables(xsome.getExpression(),
									xsome.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xsome);
			}

			if (isFinal) {
				isValid = (xsome.getSourceInfo() == null);
				assert isValid;
			}

			allUsedVariables.addAll(xsome.getExpressionVariables());

			targetVariable = xsome.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XSort)
		*/
		public void visit(XSort xsort)
			throws XQueryException {

			checkAllOperatorUnique(xsort);
			checkQuantifierIsSet(xsort);
			checkRoot(xsort);

			parent = xsort;

			super.visit(xsort);

			checkDefinedAndExternalVariables(xsort);

			checkExpression(xsort.getExpression());
			checkXQTypeVarNames(xsort.getExpression());
			checkExpressionVariables(xsort.getExpression(),
									xsort.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xsort);
			}

			if (isFinal) {
				isValid = (xsort.getSourceInfo() == null);
				assert isValid;
			}

			// As with XSelect, the child's target variable passes up through the sort unchanged.
			allUsedVariables.addAll(xsort.getExpressionVariables());
		}


		/*
			@sa	XOperatorVisitor#visit(XSource)
		*/
		public void visit(XSource xsource)
			throws XQueryException {

			checkAllOperatorUnique(xsource);
			checkQuantifierIsSet(xsource);
			checkRoot(xsource);

			parent = xsource;

			super.visit(xsource);

			// variables declared
			if (!allDeclaredVariables.addAll(xsource.getAllDeclaredVariables())) {
				isValid = false;
				assert isValid;
			}

			// Only the source's expression is checked against its own static context. Every other
			// operator uses the context-free check.
			checkExpression(xsource.getExpression(), xsource.getStaticContext());

			checkDefinedAndExternalVariables(xsource);

			if (quantifierIsSet) {
				checkQuantifiers(xsource);
			}

			// All external variables of a source count as used.
			allUsedVariables.addAll(xsource.getAllExternalVariables());

			// A FLWOR source provides a target only when it declares exactly one variable. Other
			// sources name their own target variable.
			if (xsource.getExpression() instanceof FLWORExpr) {
				Set variables = xsource.getAllDeclaredVariables();
				if (variables.size() == 1) {
					targetVariable = (String)variables.iterator().next();
				} else {
					targetVariable = null;
				}
			} else {
				targetVariable = xsource.getTargetVariable();
			}

			// The source id must support the whole pushed expression, not only its function calls.
			if (!SourceId.isExpressionSupportedBySource(xsource.getSourceId(), xsource.getExpression(), algebra)) {
				isValid = false;
				assert isValid;
			}

			checkFunctionsSupportedBySource(xsource);

			checkXQTypeExternalVariables(xsource);

			checkXQTypesExpression(xsource.getExpression());

			CheckParentsVisitor.checkExpression(xsource.getExpression());

			checkSourceId(xsource); 

			if (isFinal) {
				// In final mode a source with a single declared variable counts it as used, so
				// checkAllDeclaredVariablesUsed does not reject it.
				if (xsource.getAllDeclaredVariables().size() == 1) {
					allUsedVariables.addAll(xsource.getAllDeclaredVariables());
				}
			}

			// Stream sources are checked here only while no XProject with source info has been
			// visited. Otherwise the project checks the stream in visit(XProject).
			if (xsource.getSourceId().isStream() && nrOfXProjectWithSourceInfo == 0) {
				StreamInfo streamInfo = xsource.getSourceId().getStreamInfo();
				isValid = streamInfo != null;
				assert isValid;

				allStreamInfo.add(streamInfo);
				checkStreamInfo(streamInfo, xsource.getAllExternalVariables());

				// Required because the rule below reads the quantifier accumulated from the
				// ancestors, which is only maintained when quantifiers are set.
				isValid = quantifierIsSet;
				assert isValid;

				// HTTP and EJF streams are exempt. For the other streams the accumulated
				// quantifier must be one of the two values listed, unless the stream is a
				// directory, is intermediate, or is a directory given by a variable while the file
				// collection is not stable. The cast assumes the prepare context is a
				// PrepareContextImpl.
				if (!streamInfo.isEJF() && !streamInfo.isHttp()) {
					// restrict number of external documents to one
					isValid = (quantifier == 0 ||
							  quantifier == 1 ||
							  streamInfo.isDir() || streamInfo.isIntermediate() ||
							  (streamInfo.isDirByVar() && !((PrepareContextImpl)algebraPrepareContext).isStableFileCollection()));

					assert isValid;

					// Type 3 marks view algebras, as checkXDeclare and checkAllAlgebraViews show.
					// Outside a view, a document or external-variable stream requires the algebra
					// to be called only once.
					if (algebra.getType() != Algebra.TYPE_VIEW && (streamInfo.isDoc() || streamInfo.isExtVar())) {
						isValid = isCalledOnce;
						assert isValid;
					}
				}
			}

			if (isFinal) {
				checkSqlUpdateSettings(xsource);

				isValid = xsource.hasStaticContext();
				assert isValid;

				isValid = xsource.getStaticContext() != null;
				assert isValid;

				if (xsource.getSourceId().isStream()) {
					// In final mode a stream source declares at most two variables.
					isValid = xsource.getAllDeclaredVariables().size() <= 2;
					assert isValid;
				}
			}

			// Source ids are collected only while no XProject with source info has been visited.
			if (nrOfXProjectWithSourceInfo == 0) {
				allSourceId.add(xsource.getSourceId());
			}
		}


		/*
			@sa	XOperatorVisitor#visit(XTag)
		*/
		public void visit(XTag xtag)
			throws XQueryException {
			
			checkAllOperatorUnique(xtag);
			checkQuantifierIsSet(xtag);
			checkRoot(xtag);

			parent = xtag;
			
			super.visit(xtag);

			// variables declared
			if (!allDeclaredVariables.add(xtag.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xtag);

			checkExpression(xtag.getExpression());
			checkXQTypeVarNames(xtag.getExpression());
			checkExpressionVariables(xtag.getExpression(),
									xtag.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xtag);
			}

			if (isFinal) {
				isValid = (xtag.getSourceInfo() == null);
				assert isValid;
			}

			allUsedVariables.addAll(xtag.getExpressionVariables());

			targetVariable = xtag.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XTransform)
		*/
		public void visit(XTransform xtransform)
			throws XQueryException {
			
			checkAllOperatorUnique(xtransform);
			checkQuantifierIsSet(xtransform);
			checkRoot(xtransform);

			parent = xtransform;

			int oldQuantifier = quantifier;

			// variables child
			xtransform.getVariablesChild().accept(this);

			// modify child
			parent = xtransform;
			// Cleared so that a modify child without a target variable is not accepted with one
			// left over from the variables child.
			targetVariable = null;
			xtransform.getModifyChild().accept(this);
			quantifier = oldQuantifier;
			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}
			allUsedVariables.add(targetVariable);

			// return child
			parent = xtransform;
			// Cleared for the same reason before the return child.
			targetVariable = null;
			xtransform.getReturnChild().accept(this);
			quantifier = oldQuantifier;
			// the child must provide a target variable
			if (targetVariable == null) {
				isValid = false;
				assert isValid;
			}
			allUsedVariables.add(targetVariable);

			// variables declared
			if (!allDeclaredVariables.add(xtransform.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xtransform);

			if (quantifierIsSet) {
				checkQuantifiers(xtransform);
			}

			if (isFinal) {
				isValid = (xtransform.getSourceInfo() == null);
				assert isValid;
			}

			targetVariable = xtransform.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XUngroup)
		*/
		public void visit(XUngroup xungroup)
			throws XQueryException {

			checkAllOperatorUnique(xungroup);
			checkQuantifierIsSet(xungroup);
			checkRoot(xungroup);

			parent = xungroup;

			super.visit(xungroup);

			// variables declared
			if (!allDeclaredVariables.add(xungroup.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xungroup);

			if (quantifierIsSet) {
				checkQuantifiers(xungroup);
			}

			if (isFinal) {
				isValid = xungroup.getSourceInfo() == null;
				assert isValid;
			}

			allUsedVariables.add(xungroup.getSourceVariable());

			checkXQTypeSourceVariable(xungroup);

			targetVariable = xungroup.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XUpdate)
		*/
		public void visit(XUpdate xupdate)
			throws XQueryException {

			checkAllOperatorUnique(xupdate);
			checkQuantifierIsSet(xupdate);
			checkRoot(xupdate);

			parent = xupdate;

			super.visit(xupdate);

			// variables declared
			if (!allDeclaredVariables.add(xupdate.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}
			
			checkDefinedAndExternalVariables(xupdate);

			checkExpression(xupdate.getExpression());
			checkXQTypeVarNames(xupdate.getExpression());
			checkExpressionVariables(xupdate.getExpression(),
									xupdate.getExpressionVariables());

			if (quantifierIsSet) {
				checkQuantifiers(xupdate);
			}

			if (isFinal) {
				isValid = xupdate.getSourceInfo() == null;
				assert isValid;
			}

			allUsedVariables.addAll(xupdate.getExpressionVariables());

			targetVariable = xupdate.getTargetVariable();
		}


		/*
			@sa	XOperatorVisitor#visit(XWindow)
		*/
		public void visit(XWindow xwindow)
			throws XQueryException {

			checkAllOperatorUnique(xwindow);
			checkQuantifierIsSet(xwindow);
			checkRoot(xwindow);
			
			parent = xwindow;


			// child
			XOperator child = xwindow.getChild();
			// A window's child must be of one of the two kinds listed.
			isValid = child.getOperatorKind() == XOperator.XUNGROUP || child.getOperatorKind() == XOperator.XPROJECT;
			assert isValid;

			child.accept(this);

			// Start variables are declared before the start condition is visited, so its external
			// variables pass the declared check. End variables are added only after it.
			Set allDeclaredStartVariables = xwindow.getAllDeclaredStartVariables();
			allDeclaredVariables.addAll(allDeclaredStartVariables);
			allUsedVariables.add(xwindow.getSourceVariable());

			// start condition
			parent = xwindow;
			xwindow.getStartConditionChild().accept(this);

			Set allDeclaredEndVariables = xwindow.getAllDeclaredEndVariables();
			allDeclaredVariables.addAll(allDeclaredEndVariables);
			// The target variable left by the start condition counts as used.
			allUsedVariables.add(targetVariable);


			// In final mode the window's target counts as used, so checkAllDeclaredVariablesUsed
			// does not reject it.
			if (isFinal) {
				allUsedVariables.add(xwindow.getTargetVariable());
			}


			// end condition
			if (xwindow.hasEndConditionChild()) {
				parent = xwindow;
				xwindow.getEndConditionChild().accept(this);

				allUsedVariables.add(targetVariable);
			}

			// Start and end variables must be disjoint, and neither set may contain the window's
			// target.
			isValid = SetUtility.intersectIsEmpty(allDeclaredStartVariables, allDeclaredEndVariables);
			assert isValid;

			isValid = !allDeclaredStartVariables.contains(xwindow.getTargetVariable());
			assert isValid;

			isValid = !allDeclaredEndVariables.contains(xwindow.getTargetVariable());
			assert isValid;


			// variables declared
			if (!allDeclaredVariables.add(xwindow.getTargetVariable())) {
				isValid = false;
				assert isValid;
			}

			checkDefinedAndExternalVariables(xwindow);

			if (quantifierIsSet) {
				checkQuantifiers(xwindow);
			}

			if (isFinal) {
				isValid = (xwindow.getSourceInfo() == null);
				assert isValid;
			}

			targetVariable = xwindow.getTargetVariable();
		}


		/*
			Visits an XOperator containing two children of type XBinaryOperator.

			@param	operator
		*/
		private void visitXBinaryOperator(XBinaryOperator operator)
			throws XQueryException {

			parent = operator;

			int oldQuantifier = quantifier;

			// left child
			operator.getLeftChild().accept(this);
			// The right child sees the outer quantifier combined with the left child's quantifier
			// through Quantifier.product.
			if (quantifierIsSet) {
				// set quantifier to quantifier for right child
				quantifier = Quantifier.product(oldQuantifier, operator.getLeftChild().getQuantifier());
			}
			parent = operator;

			// right child
			operator.getRightChild().accept(this);
			// restore quantifier
			if (quantifierIsSet) {
				// After the right child, the quantifier becomes the operator's own quantifier, not
				// the value saved before the left child.
				quantifier = operator.getQuantifier();
			}
		}


		/*
			Visits an XOperator containing multiple children of type XMultiAryOperator.

			@param	operator
		*/
		private void visitXMultiAryOperator(XMultiAryOperator operator)
			throws XQueryException {

			int size = operator.size();

			for (int i = 0; i < size; i++) {
				// Reset before each child, because the previous child's subtree left its own
				// operator in parent.
				parent = operator;
				// Cleared before each child so that a child which provides no target variable is
				// caught here, instead of passing on the previous sibling's variable.
				targetVariable = null;

				int oldQuantifier = quantifier;
				operator.getChild(i).accept(this);
				// Restored after each child, because visiting a binary operator below may change
				// the quantifier.
				quantifier = oldQuantifier;

				// the child must provide a target variable
				if (targetVariable == null) {
					isValid = false;
					assert isValid;
				}
				allUsedVariables.add(targetVariable);
			}
		}


		/*
			Checks if the statistics of the algebra are valid.
		*/
		private void checkStatistics()
			throws XQueryException {

			// Every counter is captured before AlgebraUpdateStatistics.update recomputes them, and
			// each one must equal its recomputed value. After this method the algebra holds the
			// recomputed statistics, even when a comparison fails.
			int nrOfPositionalVariables			=algebra.getNrOfPositionalVariables();
			int nrOfQuantifiedExpressions		=algebra.getNrOfQuantifiedExpressions();
			int nrOfSorts						=algebra.getNrOfSorts();
			int nrOfSelects						=algebra.getNrOfSelects();

			int nrOfSqlSources					=algebra.getNrOfSqlSources();
			int nrOfDocSources					=algebra.getNrOfDocSources();
			int nrOfBuiltinSources				=algebra.getNrOfBuiltinSources();
			int nrOfStreamSources				=algebra.getNrOfStreamSources();

			int nrOfFunctionCalls				=algebra.getNrOfFunctionCalls();
			int nrOfTags						=algebra.getNrOfTags();

			int nrOfSqlInsert					=algebra.getNrOfSqlInsert();
			int nrOfSqlDelete					=algebra.getNrOfSqlDelete();
			int nrOfSqlUpdate					=algebra.getNrOfSqlUpdate();
			int nrOfTypeDeclarations			=algebra.getNrOfTypeDeclarations();
			int nrOfPkNode						=algebra.getNrOfPkNode();
			int nrOfIf							=algebra.getNrOfIf();
			int nrOfSequence					=algebra.getNrOfSequence();
			int nrOfTransform					=algebra.getNrOfTransform();
			int nrOfUpdate						=algebra.getNrOfUpdate();
			int nrOfUngroup						=algebra.getNrOfUngroup();
			int nrOfSqlAdapterExtension			=algebra.getNrOfSqlAdapterExtension();
			int nrOfPassThrough					=algebra.getNrOfPassThrough();
			int nrOfHttp						=algebra.getNrOfHttp();

			Set allVariablesUsedOnce			=algebra.getAllVariablesUsedOnce();
			List allXFunction					=algebra.getAllXFunction();

	
			// Re-calculate the statistics
			AlgebraUpdateStatistics.update(algebra);


			isValid = nrOfPositionalVariables == algebra.getNrOfPositionalVariables();
			assert isValid;

			isValid = nrOfQuantifiedExpressions == algebra.getNrOfQuantifiedExpressions();
			assert isValid;

			isValid = nrOfSorts == algebra.getNrOfSorts();
			assert isValid;

			isValid = nrOfSelects == algebra.getNrOfSelects();
			assert isValid;


			isValid = nrOfSqlSources == algebra.getNrOfSqlSources();
			assert isValid;

			isValid = nrOfDocSources == algebra.getNrOfDocSources();
			assert isValid;

			isValid = nrOfBuiltinSources == algebra.getNrOfBuiltinSources();
			assert isValid;

			isValid = nrOfStreamSources == algebra.getNrOfStreamSources();
			assert isValid;


			isValid = nrOfFunctionCalls == algebra.getNrOfFunctionCalls();
			assert isValid;

			isValid = nrOfTags == algebra.getNrOfTags();
			assert isValid;

			isValid = nrOfSqlInsert == algebra.getNrOfSqlInsert();
			assert isValid;

			isValid = nrOfSqlDelete == algebra.getNrOfSqlDelete();
			assert isValid;

			isValid = nrOfSqlUpdate == algebra.getNrOfSqlUpdate();
			assert isValid;

			isValid = nrOfTypeDeclarations == algebra.getNrOfTypeDeclarations();
			assert isValid;

			isValid = nrOfPkNode == algebra.getNrOfPkNode();
			assert isValid;

			isValid = nrOfIf == algebra.getNrOfIf();
			assert isValid;

			isValid = nrOfSequence == algebra.getNrOfSequence();
			assert isValid;

			isValid = nrOfTransform == algebra.getNrOfTransform();
			assert isValid;

			isValid = nrOfUpdate == algebra.getNrOfUpdate();
			assert isValid;

			isValid = nrOfUngroup == algebra.getNrOfUngroup();
			assert isValid;

			isValid = nrOfSqlAdapterExtension == algebra.getNrOfSqlAdapterExtension();
			assert isValid;

			isValid = nrOfPassThrough == algebra.getNrOfPassThrough();
			assert isValid;

			isValid = nrOfHttp == algebra.getNrOfHttp();
			assert isValid;

			if (allVariablesUsedOnce != null) {
				isValid = allVariablesUsedOnce.equals(algebra.getAllVariablesUsedOnce());
				assert isValid;
			}

			isValid = isEqual(allXFunction, algebra.getAllXFunction());
			assert isValid;
		}


		/*
			Checks that the algebra references of the main algebra are valid and
			stay the same after recalculation.
		*/
		private void checkAlgebraReferences()
			throws XQueryException {

			// With several algebras the main algebra must reference every other one. Its own entry
			// is not in the set, hence the + 1: for example, 4 algebras need 3 references.
			if (algebraPrepareContext.getNrOfAlgebras() > 1) {
				Algebra mainAlgebra = algebraPrepareContext.getAlgebra(":main:");

				// Kept as the snapshot. The main algebra's references are read again after the
				// recalculation below and must equal this set.
				Set allAlgebraReferences = mainAlgebra.getAllAlgebraReferences();

				isValid = allAlgebraReferences != null;
				assert isValid;

				isValid = !allAlgebraReferences.isEmpty();
				assert isValid;

				isValid = algebraPrepareContext.getNrOfAlgebras() == allAlgebraReferences.size() + 1;
				assert isValid;

				// Calculate referenced algebras
				AlgebraCalculateReferences.calculateAlgebraReferences(algebraPrepareContext);

				// Get algebra references
				Set allAlgebraReferencesRecalculated = mainAlgebra.getAllAlgebraReferences();

				// Ensure referenced algebras stay the same before and after recalculation
				isValid = allAlgebraReferences.equals(allAlgebraReferencesRecalculated);
				assert isValid;

				// Assertion that all algebras are referenced
				Iterator algebras = algebraPrepareContext.getAlgebras();
				while (algebras.hasNext()) {
					String algebraName = (String)algebras.next(); 
					Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
					// Every algebra whose type is not 0 must appear among the recalculated
					// references.
					if (algebra.getType() != Algebra.TYPE_MAIN) {
						isValid = allAlgebraReferencesRecalculated.contains(algebra);
						assert isValid;
					}
				}
			} else {
				// Only one algebra
				Algebra mainAlgebra = algebraPrepareContext.getAlgebra(":main:");
				Set allAlgebraReferences = mainAlgebra.getAllAlgebraReferences();

				// With a single algebra the main algebra may have a null or an empty reference
				// set.
				isValid = ((allAlgebraReferences == null) || (allAlgebraReferences.isEmpty())) ;
				assert isValid;
			}
		}


		/*
			Checks that the set of algebras called once stays the same after
			recalculating the number of calls.
		*/
		private void checkAlgebraCalledOnce()
			throws XQueryException {

			// Only checked with several algebras and XML streaming
			if (algebraPrepareContext.getNrOfAlgebras() > 1 && algebraPrepareContext.getXMLStream()) {
				// Snapshot before AlgebraCalculateNrOfCalls recalculates the call counts. The set
				// read afterwards must be equal.
				Set allAlgebraCalledOnce = AlgebraUtil.getAllAlgebraCalledOnce(algebraPrepareContext);

				// Calculate number of calls of each algebra
				AlgebraCalculateNrOfCalls.calculateNrOfCalls(algebraPrepareContext);

				// Get all algebras called once
				Set allAlgebraCalledOnceRecalculated = AlgebraUtil.getAllAlgebraCalledOnce(algebraPrepareContext);

				isValid = allAlgebraCalledOnce.equals(allAlgebraCalledOnceRecalculated);
				assert isValid;
			}
		}


		/*
			Checks if XOperator <code>xoperator</code> is unique within the algebra.
		*/
		private void checkAllOperatorUnique(XOperator operator) {
			isValid = allXOperator.add(operator);
			assert isValid;
		}


		/*
			Checks if the declared and external variables of the algebra are correct:
				calculates again the declared and external variables and compares them
				with the previously calculated values
		*/
		private void checkDefinedAndExternalVariables(XOperator operator)
			throws XQueryException {

			// collection of declared variables before calculation
			Set oldDeclared = operator.allDeclaredVariables;

			// collection of external variables before calculation
			Set oldExternal = operator.allExternalVariables;

			// calculate collections again
			operator.calculateVariables();

			// collection of declared variables after calculation
			Set newDeclared = operator.getAllDeclaredVariables();

			// collection of external variables after calculation
			Set newExternal = operator.getAllExternalVariables();

			// compares old and new collections of declared variables
			if (!oldDeclared.equals(newDeclared)) {
				isValid = false;
				assert isValid;
			}
			// compares old and new collections of external variables
			if (!oldExternal.equals(newExternal)) {
				isValid = false;
				assert isValid;
			}

			// checks if the declared and external variables are disjoint
			if (!SetUtility.intersectIsEmpty(oldDeclared, oldExternal)) {
				isValid = false;
				assert isValid;
			}

			// check if the declared variables cover the external variables
			if (!allDeclaredVariables.containsAll(operator.getAllExternalVariables())) {
				// The children have already been visited when this runs, and for binary operators
				// the left child is visited before the right. A variable read on the right may
				// therefore be declared on the left, but a variable read on the left cannot come
				// from the right.
				isValid = false;
				assert isValid;
			}

			// additional checks on XReturn and XSort in normalized and final mode
			if (isNormalized || isFinal) {
				// In normalized and final mode an XReturn's target must not be external, and every
				// external sort variable must have a declared quantifier of one of the two values
				// listed.
				if (operator instanceof XReturn) {
					isValid = !operator.getAllExternalVariables().contains(((XReturn)operator).getTargetVariable());
					assert isValid;
				} else if (operator instanceof XSort) {
					Set variables = ((XSort)operator).getExpressionVariables();
					Iterator iter = variables.iterator();
					while (iter.hasNext()) {
						String variable = (String)iter.next();

						if (operator.getAllExternalVariables().contains(variable)) {
							// The declaration is found from the algebra root, so this relies on
							// root having been set by checkRoot.
							XQType xqtypeVariable = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root, variable);

							int quantifier = xqtypeVariable.quantifier();
							
							isValid = quantifier == 3 || quantifier == 2;
							assert isValid;
						}
					}
				}
			}

			// calculateVariables replaced both fields with new sets. Putting the saved sets back
			// means validation leaves the operator holding the same set instances it had before
			// the check.
			operator.allDeclaredVariables = oldDeclared;
			operator.allExternalVariables = oldExternal;
		}


		/*
			Checks if <code>expression</code> has exactly defined variables <code>variables</code>.
			@param	expression an expression.
			@param	variables variables defined in expression.
		*/
		private void checkExpressionVariables(Expression expression, Set variables)
			throws XQueryException {

			if (expression == null) {
				if (!variables.isEmpty()) {
					isValid = false;
					assert isValid;
				}
			} else {
				// The stored set must equal the expression's variable names exactly; both a
				// missing and an extra name fail. When there is no expression, the stored set must
				// be empty.
				Set expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
				if (!expressionVariables.equals(variables)) {
					isValid = false;
					assert isValid;
				}
			}
		}


		/*
			Checks if expression <code>expression<code> is valid for static context
			<code>context</code>.
		*/
		private void checkExpression(Expression expression, StaticContext context)
			throws XQueryException {

			if (expression != null) {
				ExpressionValidationVisitor validate = new ExpressionValidationVisitor();
				isValid = validate.isValid(expression, context);
				assert isValid;
			}
		}


		/*
			Checks if expression <code>expression</code> is valid without a static context.
		*/
		private void checkExpression(Expression expression)
			throws XQueryException {

			if (expression != null) {
				ExpressionValidationVisitor validate = new ExpressionValidationVisitor();
				isValid = validate.isValid(expression);
				assert isValid;
			}
		}


		/*
			Checks if XOperator <code>operator</code> is valid within the algebra as 
			root of the algebra: checks constraints on the root, depending on the mode
			the algebra is in.
			<br/>
			This method does nothing if the operator is not the root of the algebra.
			<br/>
			If operator is the root, then #root is set to operator.
		*/
		private void checkRoot(XOperator operator)
			throws XQueryException {

			// Only the first operator, and only while the algebra is still valid. After a failure
			// the root is not recorded.
			if (isRoot && isValid) {
				if (isNormalized || isFinal) {
					// check if valid root of the algebra for normalized mode
					isValid = operator instanceof XReturn || operator instanceof XSource;

					assert isValid;
				} else {
					// check if valid root of the algebra
					isValid = !(operator instanceof XLet) &&
							  !(operator instanceof XDJoin) && !(operator instanceof XJoin) &&
							  !(operator instanceof XOuterJoin) &&
							  !(operator instanceof XRename) && !(operator instanceof XUngroup) &&
							  !(operator instanceof XSelect) && !(operator instanceof XSort);

					assert isValid;
				}

				// Only the first operator to call checkRoot passes this point. The visitor is
				// pre-order, so that operator is the tree root, and every visit method must call
				// checkRoot before it descends into its children.
				isRoot = false;
				
				// the root has no external variables
				if (!operator.getAllExternalVariables().isEmpty()) {
					isValid = false;
					assert isValid;
				}

				// A root XReturn of an SQL update algebra must produce an empty type or none.
				if (isSqlUpdate && isValid) {
					if (operator instanceof XReturn) {
						XQType xqtype = ((XReturn)operator).getXQTypeTargetVariable();
						isValid = xqtype.isEmpty() || xqtype.isNone();
						assert isValid;
					}
				}

				// set root of algebra
				root = operator;
			}
		}


		/*
			Checks if XOperator <code>operator</code> is valid as child of XReturn.
		*/
		private void checkXReturnChild(XOperator operator) {
			if (isValid && isFinal) {
				// In final mode an XReturn child that is an XLet, or an XRename without a
				// positional variable, must have a type declaration when its own child is of the
				// kind tested.
				if (operator.getOperatorKind() == XOperator.XLET) {
					XLet xlet = (XLet)operator;
					if (!xlet.hasTypeDeclaration() && xlet.getChild().getOperatorKind() == XOperator.XUNGROUP) {
						isValid = false;
						assert isValid;
					}
				} else if (operator.getOperatorKind() == XOperator.XRENAME) {
					XRename xrename = (XRename)operator;
					if (!xrename.hasTypeDeclaration() && !xrename.hasPositionalVariable() && xrename.getChild().getOperatorKind() == XOperator.XUNGROUP) {
						isValid = false;
						assert isValid;
					}
				}
			}
		}


		/*
			Checks if XOperator <code>operator</code> is valid as child of XLet.
		*/
		private void checkXLetChild(XOperator operator) {
			checkXLetXRenameChild(operator);
		}


		/*
			Checks if XOperator <code>operator</code> is valid as child of XRename.
		*/
		private void checkXRenameChild(XOperator operator, boolean isChildOfXQuantify, boolean hasPositional) {
			checkXLetXRenameChild(operator);

			if (isValid) {
				// Outside a quantify, in normalized and final mode, the rename's child must have
				// one of the three quantifiers listed.
				if ((isNormalized || isFinal) && (!isChildOfXQuantify)) {
					int quantifier = operator.getQuantifier();
					isValid	=	quantifier == 2 ||
								quantifier == 3 ||
								quantifier == 1;
					assert isValid;
				}
			}

			if (isValid) {
				// with a positional variable the child must be an XUngroup or XSource
				if (isNormalized && hasPositional) {
					isValid = operator instanceof XUngroup || operator instanceof XSource;
					assert isValid;
				}
			}
		}


		/**
		  * Checks if Operator <code>operator</code> is valid as child of XLet or XRename.
		*/
		private void checkXLetXRenameChild(XOperator operator) {
			// Shared by XLet and XRename. Joins, selects, sorts, renames and lets are not allowed
			// as their child.
			if (isValid) {
				isValid = operator != null;
				assert isValid;

				// Check if operator is child of XLet or XRename
				isValid	=	operator instanceof XEvaluate ||
							operator instanceof XFunction ||
							operator instanceof XIf ||
							operator instanceof XTag ||
							operator instanceof XSequence ||
							operator instanceof XReturn ||
							operator instanceof XUngroup ||
							operator instanceof XSource ||
							operator instanceof XEvery ||
							operator instanceof XSome ||
							operator instanceof XProject ||
							operator instanceof XUpdate ||
							operator instanceof XTransform;
							
				if (!isValid) {
					assert isValid;
				}
			}
		}


		/*
			Checks if XOperator <code>operator</code> is valid as child of XSequence or XIf.
		*/
		private void checkXSequenceXIfChild(XOperator operator)
			throws XQueryException { 

			if (isValid) {
				// Normalized mode accepts only XReturn. All other modes, final included, use the
				// wider list, which unlike the XLet and XRename child list also admits XSelect.
				if (!isNormalized) {
					// check if operator is child of XSequence or XIf
					isValid	=	operator instanceof XEvaluate ||
								operator instanceof XFunction ||
								operator instanceof XIf ||
								operator instanceof XTag ||
								operator instanceof XSequence ||
								operator instanceof XReturn ||
								operator instanceof XUngroup ||
								operator instanceof XSource ||
								operator instanceof XEvery ||
								operator instanceof XSome ||
								operator instanceof XSelect ||
								operator instanceof XProject ||
								operator instanceof XUpdate ||
								operator instanceof XTransform;
					assert isValid;
				} else {
					isValid = operator instanceof XReturn;
					assert isValid;
				}
			}
		}


		/*
			Checks if the children of the XBinaryOperator <code>operator</code> are valid.
		*/
		private void checkXBinaryChildren(XBinaryOperator operator)
			throws XQueryException {

			// check if none of the children is null
			isValid = operator.getLeftChild() != null;
			assert isValid;
			isValid = operator.getRightChild() != null;
			assert isValid;

			// check if the children of te XOperator are unique
			isValid = operator.getLeftChild() != operator.getRightChild();
			assert isValid;

			// check if all the children are not the operator itself
			isValid = operator.getLeftChild() != operator;
			assert isValid;
			isValid = operator.getRightChild() != operator;
			assert isValid;

			if (isValid) {
				checkXBinaryChild(operator.getLeftChild());
				checkXBinaryChild(operator.getRightChild());
			}
		}


		/*
			Checks if all children of the XOperator <code>operator</code> are not
			equal to null or the XOperator <code>operator</code> and that all children
			of the XOperator <code>operator</code> are unique.
		*/
		private void checkXMultiAryChildren(XMultiAryOperator operator)
			throws XQueryException {

			int size = operator.size();

			for (int i = 0; i < size; i++) {
				// check if none of the children is null
				isValid = operator.getChild(i) != null;
				assert isValid;

				// check if all the children are not the operator itself
				isValid = operator.getChild(i) != operator;
				assert isValid;
				
				// compare each child with all other children of the operator
				for (int j = 0; j < size; j++) {
					// check if i'th and j'th children are unique
					isValid = i == j || operator.getChild(i) != operator.getChild(j);
					assert isValid;
				}
			}
		}


		/*
			Checks if the children of XIf <code>xif</code> are valid.
		*/
		private void checkXIfChildren(XIf xif)
			throws XQueryException {

			// check if none of the children is null
			isValid = xif.getThenChild() != null;
			assert isValid;
			isValid = xif.getElseChild() != null;
			assert isValid;

			// check if the children of te XOperator are unique
			isValid = xif.getThenChild() != xif.getElseChild();
			assert isValid;

			// check if all the children are not the operator itself
			isValid = xif.getThenChild() != xif;
			assert isValid;
			isValid = xif.getElseChild() != xif;
			assert isValid;
		}


		/**
		  * Checks if Operator <code>operator</code> is valid as child of XBinaryOperator.
		*/
		private void checkXBinaryChild(XOperator operator)
			throws XQueryException {

			// Only these kinds may appear below a join operator.
			if (isValid) {
				// Check if operator is child of XBinaryOperator
				isValid	=
					operator instanceof XDeclare ||
					operator instanceof XDJoin ||
					operator instanceof XJoin ||
					operator instanceof XOuterJoin ||
					operator instanceof XLet ||
					operator instanceof XProject ||
					operator instanceof XRename ||
					operator instanceof XSource ||
					operator instanceof XSelect ||
					operator instanceof XSort ||
					operator instanceof XWindow;
					
				if (!isValid) {
					assert isValid: "Invalid operator " + operator.toString();
				}
			}
		}


		/**
		  * Checks if the pass-through UDFs of the algebra are known to the prepare context.
		  */
		private void checkPassThrough() {
			// When the algebra lists pass-through UDFs, each must be known to the prepare context.
			// An empty list requires a pass-through count of zero.
			if (algebra.getAllPassThrough() != null) {
				// All pass-through UDFs in algebra must be in prepare context
				Set allPassThrough = algebra.getAllPassThrough();
				Iterator iter = allPassThrough.iterator();
				while (iter.hasNext()) {
					FunctionDecl functionDecl = (FunctionDecl)iter.next();

					isValid = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().containsKey(functionDecl);
					assert isValid;
				}

				int nrOfPassThrough = algebra.getNrOfPassThrough();	
				if (allPassThrough.isEmpty()) {
					isValid = (nrOfPassThrough == 0);
					assert isValid;
				}
			}
		}


		/**
		  *	Checks if PassThroughInfo for pass-through UDF is correct.
		  *	@param	xfunction a XFunction which calls a pass-through UDF.
		  */
		private void checkPassThrough(XFunction xfunction)
			throws XQueryException {

			if (isValid) {
				// Check if Pass-Through related information is set
				isValid = xfunction.getPassThroughInfo() != null;
				assert isValid;

				// Check function call to Pass-Through UDF
				FunctionCall functionCall = (FunctionCall)xfunction.getExpression();
				// Only the first declaration of the call is checked.
				FunctionDecl functionDeclaration = functionCall.getFunctionDeclarations()[0];
				isValid = functionDeclaration.isPassThrough();
				assert isValid;

			 	// Check if UDF is in pass-through UDF of prepare context
				isValid = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl() != null;
				assert isValid;

				isValid = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().containsKey(functionDeclaration);
				assert isValid;

				// The operator must hold the same PassThroughInfo object as the prepare context
				// maps for this declaration, not an equal copy.
				isValid = (xfunction.getPassThroughInfo() == ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDeclaration));
				assert isValid;

				// There must not be an algebra for the function name
				String variableName = xfunction.getName();
				// A pass-through UDF is called directly and must not also have an algebra under
				// its name.
				isValid = algebraPrepareContext.getAlgebra(variableName) == null;
				assert isValid;

				// Check the parameters of the pass-through info
				PassThroughInfo passThroughInfo = xfunction.getPassThroughInfo();

				if (! passThroughInfo.getAllParam().isEmpty()) {
					Map allParamMap = passThroughInfo.getAllParam();
					// For example, a declaration with 2 parameters and a map with 3 entries fails.
					// Every key must be one of the declaration's parameters.
					isValid = allParamMap.size() <= functionDeclaration.nrOfParameters();
					assert isValid;

					// All parameters must be in function declaration
					Iterator iter = allParamMap.keySet().iterator();
					while (iter.hasNext()) {
						Param param = (Param)iter.next();

						isValid = functionDeclaration.getParameters().contains(param);
						assert isValid;
					}
				}
			}
		}


		/*
			Checks if XOperator <code>operator</code> is a valid child of XSome
			or XEvery.
		*/
		private void checkXQuantifyChild(XOperator operator)
			throws XQueryException {

			if (isValid) {
				isValid = operator instanceof XRename;
				if (!isValid) {
					assert isValid;
				}

				if (!((XRename)operator).isChildOfXQuantify()) {
					isValid = false;
					assert isValid;
				}
			}
		}


		/*
			Checks if XQuantify <code>operator</code> is a valid XQuantify.
		*/
		private void checkXQuantifySatisfy(XQuantify xquantify)
			throws XQueryException { 

			if (isValid) {
				// A quantify needs at least one child, and its satisfy expression must be a plain
				// variable reference.
				if (xquantify.size() == 0) {
					isValid = false;
					assert isValid;
				}
			}

			if (isValid) {
				isValid = xquantify.getExpression() instanceof VarName;
				assert isValid;
			}
		}


		/*
			Checks if XRename <code>xrename</code> is a valid child of operator
			<code>operator</code>.
			@param	xrename an operator of type XRename.
			@param	operator the parent of xrename.
		*/
		private void checkIsChildOfXQuantify(XRename xrename, XOperator operator) {
			if (isValid) {
				if (operator instanceof XQuantify) {
					// xrename must be child of XQuantify
					if (!xrename.isChildOfXQuantify()) {
						isValid = false;
						assert isValid;
					}
				} else {
					// xrename must not be child of XQuantify
					if (xrename.isChildOfXQuantify()) {
						isValid = false;
						assert isValid;
					}
				}
			}
		}


		/*
			Checks if quantifiers are set for XOperator <code>operator</code>.
		*/
		private void checkQuantifierIsSet(XOperator operator) {
			if (isValid) {
				if (isNormalized || isFinal) {
					quantifierIsSet = operator.quantifierIsSet();
					isValid = quantifierIsSet;
					assert isValid;
				} else {
					// the root decides whether quantifiers are set, all other operators must agree
					if (isRoot) {
						// checkQuantifierIsSet has to run before checkRoot in every visit. Outside
						// normalized and final mode it reads isRoot to take the flag from the
						// root, and checkRoot clears isRoot. Swapping the two calls would make the
						// root compare against the default false.
						quantifierIsSet = operator.quantifierIsSet();
					} else {
						isValid = quantifierIsSet == operator.quantifierIsSet();
						if (!isValid) {
							assert isValid;
						}
					}
				}
			}
		}


		/*
			Checks that all quantifiers for XOperator <code>operator</code> are valid,
			ie. they stay the same after recalculation.
		*/
		private void checkQuantifiers(XOperator operator)
			throws XQueryException {

			if (isValid) {
				assert operator.quantifierIsSet();

				// quantifier of the target variable
				int targetQuantifier = -1;

				int operatorQuantifier = operator.getQuantifier();
				boolean isVoid = operator.isVoid();

				ArrayList list = new ArrayList();

				switch (operator.getOperatorKind()) {
					case XOperator.XEVALUATE:
						targetQuantifier = ((XEvaluate)operator).getQuantifierTargetVariable();
						break;

					case XOperator.XEVERY:
						targetQuantifier = ((XEvery)operator).getQuantifierTargetVariable();
						break;

					case XOperator.XFUNCTION:
						targetQuantifier = ((XFunction)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XIF:
						targetQuantifier = ((XIf)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XLET:
						targetQuantifier = ((XLet)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XRENAME:
						targetQuantifier = ((XRename)operator).getQuantifierTargetVariable();
						break;

					case XOperator.XRETURN:
						targetQuantifier = ((XReturn)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XSEQUENCE:
						targetQuantifier = ((XSequence)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XSOME:
						targetQuantifier = ((XSome)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XSOURCE:
						if (((XSource)operator).getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
							// quantifier of each declared variable
							XSource xsource = (XSource)operator;

							Iterator iter = xsource.getAllDeclaredVariables().iterator();
							while (iter.hasNext()) {
								String variable = (String)iter.next();
								int quantifier = xsource.getQuantifierVariable(variable);
								list.add(new Integer(quantifier));
							}
						} else {
							targetQuantifier = ((XSource)operator).getQuantifierTargetVariable();
						}
						break;
						
					case XOperator.XTAG:
						targetQuantifier = ((XTag)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XUNGROUP:
						targetQuantifier = ((XUngroup)operator).getQuantifierTargetVariable();
						break;
				}

				isValid = Quantifier.debugCheck(operatorQuantifier);
				if (!isValid) {
					assert isValid;
				}

				// This overwrites the operator's quantifiers and void flag. The values read above
				// are the only record of the previous state, so every read has to stay ahead of
				// this call.
				operator.calculateQuantifiers(algebra);

				// Is calculated void() the same as the previous void flag of operator
				isValid = isVoid == operator.isVoid();
				if (!isValid) {
					assert isValid;
				}

				// Is calculated operator quantifier the same
				isValid = operatorQuantifier == operator.getQuantifier();
				if (!isValid) {
					assert isValid;
				}

				// Compare the recalculated target variable quantifiers
				switch (operator.getOperatorKind()) {
					case XOperator.XEVALUATE:
						isValid = targetQuantifier == ((XEvaluate)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XEVERY:
						isValid = targetQuantifier == ((XEvery)operator).getQuantifierTargetVariable();
						break;

					case XOperator.XFUNCTION:
						isValid = targetQuantifier == ((XFunction)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XIF:
						isValid = targetQuantifier == ((XIf)operator).getQuantifierTargetVariable();
						break;
							
					case XOperator.XLET:
						isValid = targetQuantifier == ((XLet)operator).getQuantifierTargetVariable();
						break;
							
					case XOperator.XRENAME:
						isValid = targetQuantifier == ((XRename)operator).getQuantifierTargetVariable();
						break;
					
					case XOperator.XRETURN:
						isValid = targetQuantifier == ((XReturn)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XSEQUENCE:
						isValid = targetQuantifier == ((XSequence)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XSOME:
						isValid = targetQuantifier == ((XSome)operator).getQuantifierTargetVariable();
						break;
							
					case XOperator.XSOURCE:
						if (((XSource)operator).getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
							XSource xsource = (XSource)operator;

							Iterator iter = xsource.getAllDeclaredVariables().iterator();
							int i = 0;
							while (iter.hasNext() && isValid) {
								String variable = (String)iter.next();
								// Compared by position in the list filled before recalculation.
								// This relies on the declared-variable set iterating in the same
								// order both times.
								isValid = xsource.getQuantifierVariable(variable) == ((Integer)list.get(i)).intValue();
								assert isValid;

								i++;
							}
						} else {
							isValid = targetQuantifier == ((XSource)operator).getQuantifierTargetVariable();
						}
						break;
						
					case XOperator.XTAG:
						isValid = targetQuantifier == ((XTag)operator).getQuantifierTargetVariable();
						break;
						
					case XOperator.XUNGROUP:
						isValid = targetQuantifier == ((XUngroup)operator).getQuantifierTargetVariable();
						break;
				}

				if (!isValid) {
					assert isValid;
				}
			}
		}


		/*
			Checks if XDeclare XOperator <code>xdeclare</code> is valid
		*/
		private void checkXDeclare(XDeclare xdeclare) {
			if (isValid) {
				// root was set by checkRoot, which visit(XDeclare) calls just before this method.
				// The XDeclare is accepted only when the root's child is a join of one of the two
				// kinds checked, and that join's left child has the kind checked below.
				if (algebra.getType() != Algebra.TYPE_VIEW && root.getOperatorKind() != XOperator.XRETURN) {
					// outside a view the root must be an XReturn
					isValid = false;
					assert isValid;
				} else if (algebra.getType() == Algebra.TYPE_VIEW && root.getOperatorKind() != XOperator.XPROJECT) {
					// in a view the root must be an XProject
					isValid = false;
					assert isValid;
				} else {
					// The kind checks above make these casts consistent with the algebra type.
					XOperator rootChild = algebra.getType() != Algebra.TYPE_VIEW ? ((XReturn)root).getChild() : ((XProject)root).getChild();
					if (rootChild.getOperatorKind() != XOperator.XDJOIN && rootChild.getOperatorKind() != XOperator.XJOIN) {
						isValid = false;
						assert isValid;
					} else {
						XOperator leftChild = rootChild.getOperatorKind() == XOperator.XDJOIN ? (((XDJoin)rootChild).getLeftChild()) : (((XJoin)rootChild).getLeftChild());
						if (leftChild.getOperatorKind() != XOperator.XDECLARE) {
							isValid = false;
							assert isValid;
						}
					}
				}
			}

			if (!isValid) {
				assert isValid;
			}
		}


		/**
		  *	Checks if all XLet target variables are used.
		*/
		private void checkAllXLetTargetVariablesUsed() {
			// In normalized and final mode every XLet target must be read somewhere in the
			// algebra.
			if (isValid && (isNormalized || isFinal)) {
				if (!allXLetTargetVariables.isEmpty()) {
					// All XLet target variables used
					isValid = allUsedVariables.containsAll(allXLetTargetVariables);
				}
			}

			if (!isValid) {
				assert isValid;
			}
		}


		/**
		  *	Checks if all declared variables are used
		*/
		private void checkAllDeclaredVariablesUsed(XOperator operator) {
			if (isValid && isFinal) {
				// Have at least one variable declared
				isValid = !allDeclaredVariables.isEmpty();
				assert isValid;

				// skipped if the root is an XSource
				if (operator.getOperatorKind() != XOperator.XSOURCE) {
					// With no global variables every declared variable must be used. Otherwise
					// global variables are exempt.
					if (allGlobalVariables.isEmpty()) {
						isValid = allUsedVariables.containsAll(allDeclaredVariables);

						if (!isValid) {
							assert isValid;
						}
					} else {
						Iterator iter = allDeclaredVariables.iterator();
						while (iter.hasNext()) {
							// Global variables are allowed not to be used
							String variable = (String)iter.next();
							if (!allGlobalVariables.contains(variable)) {
								isValid = allUsedVariables.contains(variable);
								assert isValid;
							}
						}
					}
				}
			}
		}


		/**
		  *	Checks if all algebras pushed into the source operator <code>xsource</code>
		  *	are supported by the source.
		*/
		private void checkFunctionsSupportedBySource(XSource xsource)
			throws XQueryException {

			if (isValid) {
				Iterator iter = xsource.collectPushedAlgebras().iterator();
				while (isValid && iter.hasNext()) {
					String algebraName = (String)iter.next();
					Algebra subAlgebra = algebraPrepareContext.getAlgebra(algebraName);

					// subAlgebra might be null
					if (subAlgebra != null) {
						if (!SourceId.supports(xsource.getSourceId(), subAlgebra)) {
							isValid = false;
							assert isValid;
						}
					}
				}
			}
		}


		/*
			Checks if the static types of the external variables (which XQType exists in 
			the static context) are supported or can be inlined.
			<code>xsource</code> is of type XSource.
		*/
		private void checkXQTypeExternalVariables(XSource xsource)
			throws XQueryException {

			// Runs only for sources with external variables, and only when quantifiers are set and
			// the prepare context has a type visitor.
			if (isValid && !xsource.getAllExternalVariables().isEmpty()) {
				// Check only if quantifiers are set
				isValid = quantifierIsSet;
				assert isValid;

				if (isValid) {
					// Type visitor available
					if (algebraPrepareContext.getTypeVisitor() != null) {
						// for each external variable
						Iterator iter = xsource.getAllExternalVariables().iterator();
						while (isValid && iter.hasNext()) {
							String variable = (String)iter.next();

							// QName of the variable
							QName qname = new QName(variable);

							// get the variable declaration from the staticContext
							VarDecl varDecl = xsource.getStaticContext().getVariable(qname);
							// the varDecl must exist
							isValid = (varDecl != null);
							// Every external variable of a source must be declared in the source's
							// static context.
							assert isValid;

							// type a copy of the declared type
							SequenceType seqType = (SequenceType)varDecl.getTypeDeclaration().cloneExpression();

							algebraPrepareContext.getTypeVisitor().typeExpression(seqType);

							// the static type of the global variable
							XQType xqtype = seqType.getXQType();

							// Initial mode requires the source to support the type. Final mode
							// also accepts variables used for an SQL UPDATE. Other modes also
							// accept variables that may be inlined into the source.
							if (isInitial) {
								if (!SourceId.supports(xsource.getSourceId(), xqtype, algebraPrepareContext)) {
									isValid = false;
									assert isValid;
								}
							} else if (isFinal) {
								// check if type is supported by source or the global variable is used for an UPDATE
								if (!SourceId.supports(xsource.getSourceId(), xqtype, algebraPrepareContext) && !xsource.getAllExternalVariablesSqlUpdate().contains(variable)) {
									isValid = false;
									assert isValid;
								}
							} else {
								// the type must be supported, the variable inlinable or used for an UPDATE
								if (!SourceId.supports(xsource.getSourceId(), xqtype, algebraPrepareContext) && !AlgebraIsInliningAllowed.isInliningAllowedNoCache(variable, xsource.getSourceId(), algebra, algebraPrepareContext) && !xsource.getAllExternalVariablesSqlUpdate().contains(variable)) {
									isValid = false;
									assert isValid;
								}
							}
						}
					}
				}
			}
		}


		/*
			Checks that the static types of the expression <code>expression</code> does not change
			after the expression is typed.
		*/
		private void checkXQTypesExpression(Expression expression)
			throws XQueryException {

			if (isValid && algebraPrepareContext.getTypeVisitor() != null) {
				TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();
				Expression oldExpression = expression.cloneExpression();
				Expression newExpression = expression.cloneExpression();

				typeVisitor.typeExpression(newExpression);
				typeVisitor.setNoRetypeFlag(false);

				// the expression have to be equal
				isValid = oldExpression.equalsExpression(newExpression, false, true, hasRecursiveAlgebra);
				if (!isValid) {
					assert isValid;
				}
			}
		}


		/**
		  *	Checks if the type of the source variable is correct.
		  *	@param	xungroup a XUngroup operator.
		  */
		private void checkXQTypeSourceVariable(XUngroup xungroup)
			throws XQueryException {

			// Skipped when quantifiers are not set. The declared type comes from the operator that
			// declares the source variable, found from the root.
			if (quantifierIsSet) {
				String sourceVariable = xungroup.getSourceVariable();

				// Get the variable declaration of source variable by name
				XOperator operator = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root, sourceVariable);
				XQType xqtypeVariable = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(operator, sourceVariable);

				if (! compareXQTypes(xqtypeVariable, xungroup.getXQTypeSourceVariable())) {
					isValid = false;
					assert isValid;
				}
			}
		}


		/**
		  * Checks if the static types of the variable references in <code>expression</code>
		  * match their declarations.
		*/
		private void checkXQTypeVarNames(Expression expression)
			throws XQueryException {

			// if expression is null, it is always ok
			if (expression != null) {
				if (quantifierIsSet) {
					ExpressionCheckXQTypeVarNameVisitor check = new ExpressionCheckXQTypeVarNameVisitor();
					// Sets isValid without an assert, and only when quantifiers are set, so
					// expressions are not type-checked when quantifiers are missing.
					isValid = check.isValid(expression, root);
				}
			}
		}


		/**
		  * Checks if SourceId of source <code>xsource</code> is valid.
		*/
		private void checkSourceId(XSource xsource)
			throws XQueryException {

			// Sources have source ids
			isValid = xsource.getSourceId() != null;
			assert isValid;

			// Source ids must have a source
			isValid = xsource.getSourceId() != SourceId.SOURCEID_NONE;
			assert isValid;

			ExpressionCheckSourceIdVisitor check = new ExpressionCheckSourceIdVisitor();
			// Sets isValid without an assert. The visitor asserts at the failing call itself.
			isValid = check.isValid(xsource.getExpression(), xsource.getSourceId());
		}


		/*
			Check if source <code>xsource</code> for UPDATE statement is set correctly,
			that is isSqlUpdate() returns true.
		*/
		private void checkSqlUpdateSettings(XSource xsource)
			throws XQueryException {

			boolean isSqlUpdate = isSqlUpdate(xsource);

			if (isValid) {
				// The flag stored on the source must agree with a fresh scan of its expression and
				// UDFs.
				isValid = isSqlUpdate == xsource.isSqlUpdate();
				assert isValid;
			}

			if (isSqlUpdate && isValid) {
				// For UPDATE, the source must be a SQL source
				isValid = xsource.getSourceId().isSql();
				assert isValid;
			}

			// Check if SqlUpdate external variables are set correctly
			if (!isSqlUpdate && isValid) {
				// If xsource is not a SQL UPDATE statement, the collection of sql update variables must be empty
				isValid = xsource.getAllExternalVariablesSqlUpdate().isEmpty();
				assert isValid;
			} 
			// SQL update variables require an SQL source used for an update. They must be external
			// variables of the source, and none of them may be declared by it.
			if (!xsource.getAllExternalVariablesSqlUpdate().isEmpty() && isValid) {
				// If collection of sql update variable is not empty, then the source must be a SQL source
				// and it must be used for a SQL UPDATE statement
				isValid = xsource.getSourceId().isSql();
				assert isValid;
				isValid = isSqlUpdate;
				assert isValid;

				// The sql update variables must be external variables
				isValid = xsource.getAllExternalVariables().containsAll(xsource.getAllExternalVariablesSqlUpdate());
				assert isValid;

				// The intersection with the set of declared variables must be empty
				isValid = SetUtility.intersectIsEmpty(xsource.getAllExternalVariablesSqlUpdate(), xsource.getAllDeclaredVariables());
				assert isValid;
			}

			if (isValid && isSqlUpdate && isFinal) {
				// Each SQL UPDATE statement must return the empty-sequence
				isValid = xsource.getExpression().getXQType().isEmpty();
				if (!isValid) {
					assert isValid;
				}
			}
		}


		/*
			Check if function <code>xfunction</code> for UPDATE statement is set correctly,
			that is isSqlUpdate() returns true.
		*/
		private void checkSqlUpdateSettings(XFunction xfunction)
			throws XQueryException {

			ExpressionIsSqlUpdateVisitor isSqlUpdate = new ExpressionIsSqlUpdateVisitor();

			boolean sqlUpdate = isSqlUpdate.isSqlUpdate(xfunction.getExpression());

			if (isValid) {
				isValid = sqlUpdate == xfunction.isSqlUpdate();
				assert isValid;
			}
		}


		/*
			Checks that the source info of <code>xproject</code> is set on all
			operators below it.
		*/
		private void checkSourceInfo(XProject xproject)
			throws XQueryException {

			SourceInfo sourceInfo = xproject.getSourceInfo();
			AlgebraCheckSourceInfoVisitor check = new AlgebraCheckSourceInfoVisitor();
			isValid = check.isValid(xproject, sourceInfo);
			assert isValid;
		}

		
		/*
			Checks that <code>xproject</code> is a valid access to a view. For this, the 
			algebras of the views	are traversed.

			@param	xproject an operator of type XProject

		*/
		private void checkView(XProject xproject)
			throws XQueryException {

			assert xproject != null;
			assert xproject.getSourceInfo() == null;

			boolean isSeen = false;

			// traverse all algebras of views, until the current xproject
			// is found
			Iterator iter = algebra.getAllAlgebraViews().iterator();
			while (iter.hasNext() && !isSeen) {
				Algebra view = (Algebra)iter.next();
				XProject xprojectView = (XProject)view.getRoot();

				// A project without external variables must be the root of a view. Otherwise it
				// must be the right child of the join directly under a view's root. The search
				// stops at the first match.
				if (xproject.getAllExternalVariables().isEmpty()) {
					isSeen = xprojectView == xproject;
				} else if (xprojectView.getChild().getOperatorKind() == XOperator.XDJOIN ||
							xprojectView.getChild().getOperatorKind() == XOperator.XJOIN) {
					
					XJoinOperator xjoinView = (XJoinOperator)xprojectView.getChild();
					isSeen = xjoinView.getRightChild() == xproject;
				}
			}

			isValid = isSeen;
			assert isValid;
		}


		/*
			Check that all algebra views <code>algebra</code> are valid.
		*/
		private void checkAllAlgebraViews() {
			ArrayList views = algebra.getAllAlgebraViews();
			if (views != null) {
				Iterator iter = views.iterator();
				while (iter.hasNext()) {
					Algebra view = (Algebra)iter.next();

					// Ensure properties for algebra view
					isValid = view.getType() == Algebra.TYPE_VIEW;
					assert isValid;

					isValid = view.getRoot().getOperatorKind() == XOperator.XPROJECT;
					assert isValid;
				}
			}
		}


		/**
		  *	Checks if xlet operator <code>xlet</code> is a valid XLet and the copy flag
		  * is set correctly.
		  *	@param xlet the XLet to check
		  */
		private void checkXLetCopyFlag(XLet xlet)
			throws XQueryException {

			if (isNormalized || isFinal) {
				if (xlet.isCopy()) {
					// In normalized and final mode a copying XLet has no type declaration and a
					// child of the kind tested.
					isValid = !xlet.hasTypeDeclaration();
					assert isValid;

					isValid = xlet.getChild().getOperatorKind() == XOperator.XUNGROUP;
					assert isValid;
				}
			}
		}


		/**
		  *	Check the stream information <code>streamInfo</code> and its links to the
		  *	previous and next stream information.
		  *
		  *	@param streamInfo the information about the stream
		  *	@param externalVariables the external variables of the operator
		  */
		private void checkStreamInfo(StreamInfo streamInfo, Set externalVariables) {
			// If the stream is intermediate, then the previous one must be set
			if (streamInfo.isIntermediate()) {
				// An intermediate stream must have a previous stream that lists it among its next
				// streams.
				StreamInfo previous = streamInfo.getPrevious();
				isValid = previous != null;
				assert isValid;

				isValid = previous.getAllNext().contains(streamInfo);
				assert isValid;
			}

			// If the stream is not intermediate, there must be no previous one
			if (!streamInfo.isIntermediate()) {
				// A stream that is not intermediate has no previous stream, and each of its next
				// streams must point back to it.
				isValid = streamInfo.getPrevious() == null;
				assert isValid;

				// each next must point back to this one
				Iterator next = streamInfo.getAllNext().iterator();
				while (next.hasNext()) {
					StreamInfo nextStreamInfo = (StreamInfo)next.next();

					isValid = nextStreamInfo.getPrevious() == streamInfo;
					assert isValid;
				}
			}

			// an external variable stream must be among the external variables
			if (streamInfo.isExtVar()) {
				// A stream read from an external variable must be named among the operator's
				// external variables.
				isValid = externalVariables.contains(streamInfo.getName());
				assert isValid;
			}
		}


		/*
			Check that all <code>streamInfo</code> of algebra are valid.
		*/
		private void checkAllStreamInfo() {
			if (!allStreamInfo.isEmpty()) {
				Iterator iter = allStreamInfo.iterator();
				while (iter.hasNext()) {
					StreamInfo streamInfo = (StreamInfo)iter.next();

					Iterator next = streamInfo.getAllNext().iterator();
					while (next.hasNext()) {
						StreamInfo nextStreamInfo = (StreamInfo)next.next();

						// Every stream linked by next or previous must also have been collected
						// from this algebra.
						isValid = allStreamInfo.contains(nextStreamInfo);
						assert isValid;
					}

					StreamInfo previous = streamInfo.getPrevious();
					if (previous != null) {
						isValid = allStreamInfo.contains(previous);
						assert isValid;
					}
				}
			}
		}


		/**
		  *	Checks if XProject <code>xproject</code> is correct.
		  *	@param xproject an XProject with its source info set containing a stream
		  */
		private void checkXProject(XProject xproject) {
			assert xproject != null;
			assert xproject.getSourceInfo() != null;
			assert xproject.getSourceInfo().getSourceId().isStream();

			// With more than one variable, exactly one of them may be non-positional. For example,
			// {a, p} with p positional passes, and {a, b} fails.
			if (xproject.getVariables().size() > 1) {
				int nrOfVariables = 0;

				Iterator it = xproject.getVariables().iterator();
				while (it.hasNext()) {
					String variable = (String)it.next();

					if (!allPositionalVariables.contains(variable)) {
						nrOfVariables++;
					}
				}

				isValid = nrOfVariables == 1;
				assert isValid;
			}
		}


		/*
			Checks the argument variables of the SQL UPDATE function <code>xfunction</code>.
			
			@param	xfunction an operator of type XFunction

			@return	in final mode true if an argument variable is a union whose reduced
					type is xdt:anyAtomicType, otherwise true outside final mode
		*/
		private boolean isSqlUpdateAllowed(XFunction xfunction)
			throws XQueryException {

			assert xfunction != null;
			assert xfunction.isSqlUpdate();

			// In final mode the result is true only when at least one argument variable has a
			// union type whose reduced form is xdt:anyAtomicType. With no argument variables it is
			// false. Outside final mode it is always true.
			if (isFinal) {
				boolean isTaggedUnion = false;

				Iterator iter = xfunction.getArgumentVariables().iterator();
				while (iter.hasNext() && !isTaggedUnion) {
					String variable = (String)iter.next();
					XQType xqtype = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root, variable);

					// Reduced on a clone, so the declared type used in the union test stays
					// unchanged.
					XQType reducedXQType = ExprUtil.reduce((XQType)xqtype.clone());

					isTaggedUnion = reducedXQType.isXdtAnyAtomicType() && xqtype.isUnion();
				}

				return isTaggedUnion;
			}

			return true;
		}


		/**
		  *	Checks if the source <code>xsource</code> or one of the UDFs of its static
		  *	context contains a SQL UPDATE.
		  *	@return	true if the source contains a SQL UPDATE, otherwise false
		  */
		private boolean isSqlUpdate(XSource xsource) 
			throws XQueryException {

			assert xsource != null;

			boolean isSqlUpdate = false;
			ExpressionIsSqlUpdateVisitor visitor = new ExpressionIsSqlUpdateVisitor();

			// visit the expression of the source
			isSqlUpdate = visitor.isSqlUpdate(xsource.getExpression());

			// Every UDF in the source's static context is scanned, whether or not the expression
			// calls it.
			if (!isSqlUpdate && xsource.hasStaticContext()) {
				// the expression did not contain an SQL update call.
				// maybe a UDF contains an SQL update call. check all
				Iterator iter = xsource.getStaticContext().getUserDefinedFunctions();
				while (iter.hasNext() && !isSqlUpdate) {
					FunctionDecl functionDecl = (FunctionDecl)iter.next();

					// External and pass-through functions have no body here to scan.
					if (! functionDecl.isExternal() && ! functionDecl.isPassThrough()) {
						// Visit body to look for SQL UPDATE.
						Expression body = functionDecl.getBody();
						isSqlUpdate = visitor.isSqlUpdate(body);
					}
				}
			}

			return isSqlUpdate;
		}
	}


	private static class AlgebraCheckSourceInfoVisitor
		extends AlgebraPreOrderVisitor { 

		/**
		  *	Source info to check.
		  */
		private SourceInfo sourceInfo;

	
		/**
		  *	Flag set to true if sourceInfo is set correctly, otherwise false.
		  */
		private boolean isValid;


		/**
		  *	xproject providing the source info to be checked.
		  */
		private XProject xproject;


		/**
		  *	Checks if xproject <code>xproject</code> contains source info <code>sourceInfo</code>.
		  */
		private boolean isValid(XProject xproject, SourceInfo sourceInfo)
			throws XQueryException {

			this.sourceInfo = sourceInfo;
			this.xproject = xproject;

			// Each visit assigns after its children have been visited, so the last assignment is
			// made for xproject itself.
			this.isValid = false;

			xproject.accept(this);

			return isValid;
		}


		/**
		  * Visits an XDJoin opertor <code>xdjoin</code>.
		  */
		public void visit(XDJoin xdjoin)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xdjoin);

			// Compared by reference: every operator below the project must share the very same
			// SourceInfo object.
			isValid = xdjoin.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XEvaluate)
		*/
		public void visit(XEvaluate xevaluate)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xevaluate);

			isValid = xevaluate.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XEvery)
		*/
		public void visit(XEvery xevery)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xevery);

			isValid = xevery.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XFunction)
		*/
		public void visit(XFunction xfunction)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xfunction);

			isValid = xfunction.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XIf opertor <code>xif</code>.
		  */
		public void visit(XIf xif)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xif);

			isValid = xif.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XJoin opertor <code>xjoin</code>.
		  */
		public void visit(XJoin xjoin)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xjoin);

			isValid = xjoin.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XLet opertor <code>xlet</code>.
		  */
		public void visit(XLet xlet)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xlet);

			isValid = xlet.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XProject <code>xproject</code>; it must be the checked XProject.
		  */
		public void visit(XProject xproject)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xproject);

			// Any XProject other than the checked one is rejected.
			isValid = this.xproject == xproject;
			if (!isValid) {
				assert isValid;
			}
		}


		/**
		  * Visits an XReturn <code>xreturn</code>.
		  */
		public void visit(XReturn xreturn)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xreturn);

			isValid = xreturn.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  *	Visits an XRename operator <code>xrename</code>.
		  */
		public void visit(XRename xrename)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xrename);

			isValid = xrename.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  *	Visits an XSelect operator <code>xselect</code>.
		  */
		public void visit(XSelect xselect)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xselect);

			isValid = xselect.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XSequence)
		*/
		public void visit(XSequence xsequence)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xsequence);

			isValid = xsequence.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XSome)
		*/
		public void visit(XSome xsome)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xsome);

			isValid = xsome.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XSort opertor <code>xsort</code>.
		  */
		public void visit(XSort xsort)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xsort);

			isValid = xsort.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XSource opertor <code>xsource</code>.
		  */
		public void visit(XSource xsource)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xsource);

			isValid = xsource.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/*
			@sa	XOperatorVisitor#visit(XTag)
		*/
		public void visit(XTag xtag)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xtag);

			isValid = xtag.getSourceInfo() == sourceInfo;
			assert isValid;
		}


		/**
		  * Visits an XUngroup opertor <code>xungroup</code>.
		  */
		public void visit(XUngroup xungroup)
			throws XQueryException {

			// Prefix order of algebra
			super.visit(xungroup);

			isValid = xungroup.getSourceInfo() == sourceInfo;
			assert isValid;
		}

	}


	/**
	  * <code>ExpressionCheckSourceIdVisitor</code> checks if expressions of a
 	  * <code>SourceId</code> for a source are valid. An expression is valid if 
	  * the expression and the sourceId build a valid unit. Refer to {@link
	  * #visit(FunctionCall)} for valid constraints.
	  */
	private static class ExpressionCheckSourceIdVisitor
		extends ExprAllVisitor {

		/**
		  * The source id of the expression to visit.
		  */
		private SourceId sourceId;


		/**
		  * <code>true</code> if valid for <code>sourceId</code>, else <code>false</code>
		  */
		private boolean isValid;


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to check.
		  * @param sourceId the source id used for checking.
		  * @return true if the function calls of the expression are valid for the sourceId.
		  */
		private boolean isValid(Expression expression, SourceId sourceId)
			throws XQueryException {

			assert expression != null;
			assert sourceId != null;

			// Reset on every call. Once a call fails, the remaining calls in the expression are
			// skipped.
			this.isValid = true;
			this.sourceId = sourceId;
			expression.accept(this);

			return this.isValid;
		}


		/*
			For a SQL SourceId, function 50106, file collections, mediator evaluate
			pragmas and serialize calls are not allowed.

			For other SourceIds, database collections, SQL updates, SQL adaptor
			extensions, pk-node and str2xmlcol calls are not allowed.
		*/
		public void visit(FunctionCall functionCall)
			throws XQueryException {

			// Stop checking after the first failure
			if (isValid) {
				if (sourceId.isSql()) {
					this.isValid = functionCall.getBuiltInFunction() != BuiltInFunctions.FN_DOC;
					assert isValid;

					// No function call to a file collection
					this.isValid = !functionCall.isFileCollection();
					assert isValid;

					// No mediator evaluate pragma present
					this.isValid = !functionCall.hasMediatorEvaluatePragma();
					assert isValid;

					// The function call is not a serialize()
					this.isValid = ! ExprUtil.isSerialize(functionCall);
					assert isValid;
				} else {
					this.isValid = !functionCall.isDatabaseCollection();
					assert isValid;

					this.isValid = !functionCall.isSQLUpdate();
					assert isValid;

					this.isValid = !functionCall.isSQLAdaptorExtension();
					assert isValid;

					this.isValid = !functionCall.isPkNode();
					assert isValid;

					this.isValid = ! ExprUtil.isStr2XmlCol(functionCall);
					assert isValid;
				}
			}
		}
	}


	/**
	  * Visitor to find calls to pass-through UDFs.
	  */
	private static class ExpressionIsPassThroughUdfVisitor
		extends ExprAllVisitor {

		/**
		  * <code>true</code> if expression contains a pass-through UDF, else <code>false</code>
		  */
		private boolean isPassThroughUdf;


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to visit
		  * @return true if expression references a pass-through UDF
		  */
		private boolean isPassThroughUdf(Expression expression)
			throws XQueryException {

			assert expression != null;

			isPassThroughUdf = false;
			expression.accept(this);

			return isPassThroughUdf;
		}


		/**
		  *	Marks calls to pass-through UDFs.
		  */
		public void visit(FunctionCall functionCall)
			throws XQueryException {

			// Check calls to pass-through UDF
			FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
			if (functionDecl.isPassThrough()) {
				isPassThroughUdf = true;
			}
		}
	}


	/**
	  * Visitor to find calls to the SQL UPDATE functions.
	  */
	private static class ExpressionIsSqlUpdateVisitor
		extends ExprAllVisitor {

		/**
		  * flag indicating whether there is a sql update exprssion.
		  */
		private boolean isSqlUpdate;


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to visit
		  * @return true if expression is a sql update
		  */
		private boolean isSqlUpdate(Expression expression)
			throws XQueryException {

			assert expression != null;

			isSqlUpdate = false;
			expression.accept(this);

			return isSqlUpdate;
		}


		/**
		  *	Marks calls to the SQL UPDATE built-in functions.
		  */
		public void visit(FunctionCall functionCall)
			throws XQueryException {

			// Check calls to SQL UPDATE
			if (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE ||
				functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT ||
				functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE) {
				
				isSqlUpdate = true;
			}
		}
	}


	/**
	  *	<code>ExpressionCheckXQTypeVarNameVisitor</code> visits all variable names
 	  * in an expression and checks if their static types match the types of
	  * their declarations in the algebra.
	  */
	private static class ExpressionCheckXQTypeVarNameVisitor
		extends ExprAllVisitor {

		/**
		  * Root of the algebra.
		  */
		private XOperator root;

		/**
		  * <code>true</code> if expression is valid (correct), otherwise
		  *	<code>false</code>.
		  */
		private boolean isValid;


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to check.
		  * @param root the root of algebra.
		  * @return true if the types of all variable references are valid.
		  */
		private boolean isValid(Expression expression, XOperator root)
			throws XQueryException {

			assert expression != null;
			assert root != null;

			this.isValid = true;
			this.root = root;
			expression.accept(this);

			return this.isValid;
		}


		/*
			Checks that the static type of the variable reference matches the type
			of its declaration.
		*/
		public void visit(VarName varRef)
			throws XQueryException {

			// Stop checking after the first failure
			if (isValid) {
				String variable = varRef.getName().getLocalPart();
				XQType xqtypeVariable = varRef.getXQType();
				XQType variableDeclaration = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root, variable);
				XOperator operatorDeclaringVariable = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root, variable);

				// Need to check if the variable is a positional variable of XRename or XWindow
				boolean isPositional = false;
				// Only positional variables of a rename or a window are detected here. Any other
				// variable of a void operator must have an empty type.
				if (operatorDeclaringVariable.getOperatorKind() == XOperator.XRENAME) {
					XRename xrename = (XRename)operatorDeclaringVariable;
					if (xrename.hasPositionalVariable()) {
						isPositional = xrename.getPositionalVariable().compareTo(variable) == 0;
					}
				} else if (operatorDeclaringVariable.getOperatorKind() == XOperator.XWINDOW) {
					XWindow xwindow = (XWindow)operatorDeclaringVariable;
					if (xwindow.hasStartItemPosition()) {
						isPositional = xwindow.getStartItemPosition().compareTo(variable) == 0 ;
					}
					if (!isPositional && xwindow.hasEndItemPosition()) {
						isPositional = xwindow.getEndItemPosition().compareTo(variable) == 0;
					}
				}
				
				// A variable of a void operator must have an empty type, except a positional
				// variable, whose type is compared with its declaration.
				if (operatorDeclaringVariable.isVoid() && !isPositional) {
					// The XQType must be empty
					isValid = xqtypeVariable.isEmpty();
					assert isValid;
				} else {
					// Compare static XQTypes
					isValid = compareXQTypes(xqtypeVariable, variableDeclaration);
					assert isValid;
				}
			}
		}

	}


	/**
	  * <code>ExpressionValidationVisitor</code> checks if an expression of an
 	  * algebra is valid.
	  */
	private static class ExpressionValidationVisitor
		extends ExprAllVisitor {

		/**
		  * Static context of the expression to visit.
		  */
		private StaticContext staticContext;


		/**
		  * <code>true</code> if expression is valid(correct), otherwise
		  *	<code>false</code>.
		  */
		private boolean isValid = true;


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to check
		  * @return true if the expression is valid
		  */
		private boolean isValid(Expression expression)
			throws XQueryException {

			assert expression != null;

			return this.isValid(expression, null);
		}


		/**
		  * Visits the expression <code>expression</code>.
		  *
		  * @param expression the expression to check
		  * @param staticContext the static context of expression used for checking, may be null
		  * @return true if the expression is valid
		  */
		private boolean isValid(Expression expression, StaticContext staticContext)
			throws XQueryException {

			assert	expression != null;

			// isValid is not reset here, so one instance checks one expression. Callers create a
			// new visitor for each check.
			this.staticContext = staticContext;
			expression.accept(this);

			return isValid;
		}


		/*
			Checks that the variable reference matches its declaration and that an
			external declaration belongs to the static context, if one is given.
		*/
		public void visit(VarName varRef)
			throws XQueryException {

			VarDecl varDecl = varRef.getVariableDeclaration();

			// The declaration must carry the same name as the reference, compared by value key.
			if (varDecl != null) {
				// the variable declaration should reference to the
				// correct variable
				if (! varDecl.getName().getValueKey().equals(
						varRef.getName().getValueKey())) {
					// invalid if not reference correct
					isValid = false;
					assert isValid;
				}

				if (varDecl.isExternal() && staticContext != null) {
					// the external variable must be declared in the static context
					isValid = isExtVarFromStaticContext(staticContext, varDecl);
					assert isValid;
				}
			}
		}


		/*
			@return	true if the variable declaration <code>varDecl</code> is retrieved
					from the static context <code>staticContext</code>, otherwise false
		*/
		private static boolean isExtVarFromStaticContext(StaticContext staticContext, VarDecl varDecl) {
			assert staticContext != null;
			assert varDecl != null;

			boolean isFound = false;

			Iterator iter = staticContext.getPrologVariables();
			while (iter.hasNext() && !isFound) {
				VarDecl global = (VarDecl)iter.next();
				if (global == varDecl) {
					// exactly the same object expected
					isFound = true;
				}
			}

			return isFound;
		}
	}
}
