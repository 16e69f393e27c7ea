/*
 * Static helpers shared by the mediator's algebra passes, which work on trees of XOperator nodes
 * kept by name in an AlgebraPrepareContext. They cover quantifier calculation for a variable
 * reference inside an expression, shape predicates that test an operator's kind and its child's
 * kind, factory methods, lookups of source ids and configurations, per-operator variable renaming,
 * and bookkeeping that removes algebras, builds view algebras and opens SQL update batches. Each
 * factory builds its operator and calls calculateVariables, and its VarQfyCal twin then calls
 * calculateQuantifiers against a given algebra, so children are built before the parent that
 * receives them. The replaceVariable overloads each rename one variable inside a single operator
 * and report whether anything changed.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.ModuleStaticContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.config.MediatorConfig;
import com.ellefen.xquery.config.SqlAdapterConfig;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.PrepareContextImpl;
import com.ellefen.xquery.mediator.TypingUtils;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.mediator.normalize.Normalize;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.EmptyIterator;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.LogTimer;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.SetUtility;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.xdbc.XMLConnection;
import com.ellefen.xquery.xdbc.XMLUpdateBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the class keeps no per-call state, so its methods can be called from
 * any pass in any order; the only fields are the shared logger and line separator.
 */
public class AlgebraUtil
{

	/**
	 * Used by generateInitialAlgebras to log the expression handed to the algebra generator.
	 */
	private static Logger  logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra ;
	private static String  eol = System.getProperty( "line.separator" );
	

	/*
	 * Get the quantifier of the variable in the context of the expression.
	 */
	public static int getQuantifierVariable( Expression exp, XQType varType, StaticContext sc )
	{
		assert( exp != null );
		assert( exp.getExpressionKind() == Expression.VAR_NAME || exp.getExpressionKind() == Expression.PATH_EXPR ) ;
		assert( varType != null );
		assert( sc != null );

		// Starts the upward walk with the expression's own parent as the consuming context; the
		// private overload then climbs through IF branches and fn:data wrappers before deciding.
		return getQuantifierVariable( exp, exp.getParent(), varType, sc ) ;
	}

	/*
	 * Get the quantifier of the variable in the context of the expression.  There are special cases here involving IF nodes
	 * and fn:data() functions.
	 */
	private static int getQuantifierVariable( Expression exp, Expression expParent, XQType varType, StaticContext sc )
	{
		assert( exp != null );
		assert( exp.getExpressionKind() == Expression.VAR_NAME || exp.getExpressionKind() == Expression.PATH_EXPR || 
				exp.getExpressionKind() == Expression.IF_EXPR || ExprUtil.isFnData( exp ) ) ;
		assert( varType != null );
		assert( sc != null );
		
		// Both branches skip wrappers that do not constrain cardinality by re-running the test one
		// level up. When exp is the then or else branch, the whole IfExpr becomes exp, so the node
		// that consumes the if decides. An exp that is the if's condition falls through to the
		// switch and takes the default code. The fn:data branch does the same with the fn:data
		// call as exp, but only when that call has a parent; a root fn:data stays as expParent and
		// goes to the switch.
		if ( expParent != null && expParent.getExpressionKind() == Expression.IF_EXPR )
		{
			IfExpr ifExpr = (IfExpr) expParent;
			if ( ifExpr.getThenExpression() == exp || ifExpr.getElseExpression() == exp )
			{
				return getQuantifierVariable( ifExpr, ifExpr.getParent(), varType, sc );
			}
		}
		else if ( expParent != null && ExprUtil.isFnData( expParent ) )
		{
			// This is to skip a function call to fn:data()...
			if ( expParent.getParent() != null )
				return getQuantifierVariable( expParent, expParent.getParent(), varType, sc );
		}

		if ( expParent != null )
		{
			// Holds the quantifier code demanded by the consuming expression; it is later merged
			// with the variable's own quantifier by TypingUtils.
			int parentQuantifier ;
			switch ( expParent.getExpressionKind() )
			{
			// Arithmetic parents both ask for code 1, the same code given to value and node
			// comparisons below.
			case Expression.ADDITIVE_EXPR :
			case Expression.MULTIPLICATIVE_EXPR :
			{
				parentQuantifier = 1 ;
				break;
			}
			// The code depends on the cast's target type: 1 when the single type allows zero or
			// one item, otherwise 0.
			case Expression.CAST_EXPR :
			{
				CastExpr castExpr = (CastExpr) expParent;
				parentQuantifier = ( castExpr.getSingleType().isZeroOrOne() ) ? 1 : 0 ;
				break;
			}
			// Value and node comparisons give code 1; any other comparison is asserted to be a
			// general comparison and gives code 3, the same as the default branch.
			case Expression.COMPARISON_EXPR :
			{
				ComparisonExpr compExpr = (ComparisonExpr) expParent;
				if ( compExpr.isValueComparison() )
				{
					parentQuantifier = 1;
				}
				else if ( compExpr.isNodeComparison() )
				{
					parentQuantifier = 1;
				}
				else
				{
					assert( compExpr.isGeneralComparison() );
					parentQuantifier = 3;
				}
				break;
			}
			case Expression.FUNCTION_CALL :
			{
				// SQL update calls carry their own declarations, while other calls are resolved in
				// the static context by name and argument count; only the first declaration
				// returned is used, so the lookup must find at least one.
				FunctionCall fnCall = (FunctionCall) expParent ;
				
				// Using static context to find the function.
				FunctionDecl[] fns = ( fnCall.isSQLUpdate() ) ? 
					fnCall.getFunctionDeclarations() : sc.getFunction( fnCall.getName(), fnCall.getArguments().size() ) ;
				FunctionDecl fn = fns[0];
				
				// exp must be one of the call's arguments; its list position selects the declared
				// parameter whose type quantifier becomes the parent's demand, for example the
				// second argument reads the second parameter's type.
				int paramNo = fnCall.getArguments().indexOf( exp ) ;
				parentQuantifier = fn.getParameters().get( paramNo ).getXQTypeOrNone().quantifier() ;
				break;
			}
			case Expression.TREAT_EXPR:
			{
				// A treat expression demands whatever quantifier its own static type carries.
				parentQuantifier = expParent.getXQTypeOrNone().quantifier() ;
				break;
			}
			// Any parent kind not listed above, including FLWOR, path and sequence parents, gives
			// code 3.
			default : parentQuantifier = 3;
			}
			// Merges the variable's own quantifier with the parent's demand; with no parent at all
			// the variable's quantifier is returned unchanged.
			return ( TypingUtils.calculateMaxMinQuantifier( varType.quantifier(), parentQuantifier ) ) ;
		}
		else
		{
			// Reached only when the walk has no parent left, for example a variable that is the
			// whole query body.
			return varType.quantifier();
		}
	}

	/*
	 * Joins all the operators of the list, from left to right, and returns the root of the join tree.
	 */
	public static XOperator getJoinAllOperators ( ArrayList<XOperator> xOperatorList ) 
		throws XQueryException
	{
		assert( xOperatorList != null );
		assert( xOperatorList.size() > 0 );
		
		Iterator<XOperator> xOperatorIt = xOperatorList.iterator() ;
		
		assert( xOperatorIt.hasNext() ); 
		XOperator currentXOperator = xOperatorIt.next();
		
		assert( currentXOperator != null );
        XOperator root =  currentXOperator ;		
		

		// Builds a left-deep tree: for [A, B, C] the result is join(join(A, B), C), each join
		// choosing XDJoin or XJoin from whether the right side uses variables declared by the tree
		// so far. A single-element list returns that element untouched.
		while ( xOperatorIt.hasNext() )
		{
			// Join the next operator with the tree built so far.
			currentXOperator = createXJoinOperatorVarCal( root, xOperatorIt.next() ) ;
			root = currentXOperator ;
		}

		return root ;
	}

	/**
	 * Same left-deep folding as getJoinAllOperators, but each new join also gets its quantifiers
	 * computed against currentAlgebra.
	 */
	public static XOperator getJoinAllOperatorsVarQfyCal( ArrayList<XOperator> xOperatorList, 
   							                              Algebra currentAlgebra ) throws XQueryException
	{
		assert( xOperatorList != null );
		assert( xOperatorList.size() > 0 );
		assert( currentAlgebra !=  null );
		
		Iterator<XOperator> xOperatorIt = xOperatorList.iterator() ;
		
		assert( xOperatorIt.hasNext() ); 
		XOperator currentXOperator = xOperatorIt.next();
		
		assert( currentXOperator != null );
        XOperator root =  currentXOperator ;		
		
		while ( xOperatorIt.hasNext() )
		{
			// Join the next operator with the tree built so far.
			currentXOperator = createXJoinOperatorVarQfyCal( root, xOperatorIt.next(), currentAlgebra ) ;
			root = currentXOperator ;
		}

		return root ;
	}
	

	/*
	 * Returns the Algebra representing the main body of the prepared query.
	 */
	public static Algebra getMainAlgebra( AlgebraPrepareContext context ) throws XQueryException
	{
		assert( context != null );
		// The main query body is stored under the fixed key ":main:", which removeAllAlgebra
		// refuses to remove.
		Algebra mainAlgebra = context.getAlgebra( ":main:" ) ;
		assert( mainAlgebra != null ) ;
		return mainAlgebra ;
	}

	/*
	 * Returns the algebra converted back to an expression.
	 */
	public static Expression getAlgebraBody( AlgebraPrepareContext context, String algebraName ) throws XQueryException
	{
		assert( context != null );
		assert( algebraName != null );
		
		Algebra currentAlgebra = context.getAlgebra( algebraName ) ;
		assert( currentAlgebra != null ) ;
		
		// Turns the named algebra back into an expression tree through the source rewrite
		// optimization.
		Expression expr = RewriteSourceOptimization.algebraToExpression( currentAlgebra, context );
	    assert( expr != null ) ;
		
		return expr ;
	}

	/*
	 * Returns true if this join has variables from both branch of the join.
	 */
	 
	public static boolean isJoin( XJoinOperator xJoin, Set<String> variableSet )
	{
		assert( xJoin != null );
		assert( variableSet != null );
			
		// Tests the join's two children against the variable set of a predicate.
		return isJoin( xJoin.getLeftChild(), xJoin.getRightChild(), variableSet ) ;
	}	
	
	public static boolean isJoin ( XOperator xOperatorLeft
			                     , XOperator xOperatorRight
			                     , Set<String> variableSet )
	{
		assert( xOperatorLeft != null );
		assert( xOperatorRight != null );
		assert( variableSet != null );
		
		// A set of zero or one variable can never span both sides, so it is rejected early.
		// Example: set {a, b} with a declared on the left and b on the right gives true; if the
		// right declares none of them, false.
		if ( variableSet.size() > 1 )
		{
			// Counts variables common to the left side's declared set and the predicate's
			// variables; zero means the predicate does not involve the left branch.
			int nrOfVarLeft = SetUtility.getNrOfCommonElements( xOperatorLeft.allDeclaredVariables, variableSet ) ;
			if (  nrOfVarLeft == 0 )
				return false ;

			int nrOfVarRight = SetUtility.getNrOfCommonElements( xOperatorRight.getAllDeclaredVariables(), variableSet ) ;
			if (  nrOfVarRight == 0 )
				return false ;

			return true ;
		}
		else
		{
			return false ;
		}

	}
	
	/*
	 *  Returns true if the operator is an XLET marked as loop invariant.
	 */
	public static boolean isLoopInvariant( XOperator xOperator ) throws XQueryException
	{
		assert( xOperator != null ) ;
		// The cast is safe only because the kind test runs first in the short-circuit and.
		return ( xOperator.getOperatorKind() == XOperator.XLET &&  ((XLet) xOperator).isLoopInvariant() ) ;
	}

	public static boolean isPassThroughFunctionDecl( AlgebraPrepareContext context )
	{
		// The context must be a PrepareContextImpl; any other implementation causes a
		// ClassCastException.
		return ( (PrepareContextImpl) context ).isPassThroughFunctionDecl() ;
	}
	
	public static boolean isHttp( AlgebraPrepareContext context )
	{
		assert( context != null ) ;
		assert( context.getStaticContext() != null ) ;
		// Delegates to the static context, which records whether HTTP is used.
		return context.getStaticContext().hasHttp() ;
	}

	/*
	 * Returns true if the operator is an XLET, an XPROJECT (through its source info) or an XSOURCE
	 * marked as scope sensitive.
	 */
	public static boolean isScopeSensitive ( XOperator xOperator ) throws XQueryException
	{
		assert( xOperator != null ) ;
		
		// Operators of any other kind are never scope sensitive.
		boolean isScopeSensitive = false ;
		int xOperatorKind = xOperator.getOperatorKind() ;
		if ( xOperatorKind == XOperator.XLET ) 
		{
			isScopeSensitive = ((XLet)xOperator).isScopeSensitive() ;
		}
		else if ( xOperatorKind == XOperator.XPROJECT ) 
		{
			XProject xProject = (XProject)xOperator;
			// An XProject carries scope sensitivity only through its source info; a project with
			// no source info counts as not sensitive.
			isScopeSensitive = ( xProject.getSourceInfo() != null && xProject.getSourceInfo().isScopeSensitive() ) ;
		}
		else if ( xOperatorKind == XOperator.XSOURCE ) 
		{
			isScopeSensitive = ( (XSource) xOperator ).isScopeSensitive() ;
		}
		return isScopeSensitive;
	}
	
	/*
	 * Returns true if all the XFunction is a function with all its arguments with cardinality of maximum one.
	 */
	public static boolean isAllAtomicArgumentMaxOne( XFunction xFunction )
	{
		assert( xFunction != null ) ;
		assert( xFunction.getExpression() != null ) ;
		// The XFunction's expression must be a FunctionCall for this cast to succeed.
		FunctionCall fnCall = (FunctionCall) xFunction.getExpression() ;
		return ExprUtil.isAllAtomicArgumentMaxOne( fnCall ) ;
	}

	public static boolean isAllChildrenXReturn( XSequence sequenceOperator )
	{
		assert( sequenceOperator != null );
		// An XSequence with no children yields true, since the loop never runs.
		boolean isAllXReturn = true ;
		Iterator<XOperator> iterator = sequenceOperator.iterator();
		// The loop stops at the first child that is not an XRETURN.
		while ( iterator.hasNext() && isAllXReturn )
		{
			isAllXReturn = ( iterator.next().getOperatorKind() == XOperator.XRETURN ) ;
		}
		return isAllXReturn ;
	}


	public static boolean isVariableUsedOnce( String variable, Map<String,ArrayList<XOperator>> variableNodeMap )
	{
		assert( variable != null ) ;
		assert( variableNodeMap != null ) ;
		assert( variableNodeMap.containsKey( variable ) ) ;
		// The map lists, per variable, the operators that reference it; exactly one entry means
		// one use. The variable must be a key, otherwise get returns null and size throws.
		return ( (variableNodeMap.get( variable ) ).size() == 1 ) ;
	}

	public static boolean isSingleSource( SourceId sourceId )
    {
    	assert( sourceId != null ) ;
		// Any source other than the two special constants NONE and BUILTIN_XQUERY counts as a
		// single concrete source; the test is by reference, not equals.
		if ( sourceId != SourceId.SOURCEID_NONE && sourceId != SourceId.SOURCEID_BUILTIN_XQUERY )
			return true ;
		return false ;
    }

	public static boolean isSingleSourceStream( XSource xSource )
    {
    	assert( xSource != null ) ;
    	assert( xSource.getSourceId() != null ) ;
		SourceId sourceId = xSource.getSourceId() ;
		// Asks the source id itself whether it is a stream.
		return sourceId.isStream() ;
    }
	public static boolean isSingleSourceFileOrBuiltin( XSource xSource )
    {
    	assert( xSource != null ) ;
    	assert( xSource.getSourceId() != null ) ;
		SourceId sourceId = xSource.getSourceId() ;
		// A file source and the built-in XQuery source are grouped together here, matching the
		// rule used in isSupportedBySource.
		if ( sourceId.isFile() || sourceId == SourceId.SOURCEID_BUILTIN_XQUERY )
			return true ;
		return false ;
    }

	
	public static boolean isOneSqlAdapterConfig ( AlgebraPrepareContext context )
	{
		assert( context != null ) ;
		return isOneSqlAdapterConfig( context.getConnection().getMediatorConfig() ) ;
	}

	public static boolean isOneSqlAdapterConfig ( MediatorConfig mediatorConfig )
	{
		assert( mediatorConfig != null ) ;
		// True only for exactly one configured SQL adapter; zero or two and more return false,
		// which getSqlAdapterConfig relies on before reading index 0.
		return ( mediatorConfig.getSqlAdaptersConfig().size() == 1 ) ;
	}

	/*
	 * Returns true if the operator is an XEVALUATE with a PathExpression.
	 */
	public static boolean isXEvaluateWithPathExpr( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// The kind check must come first so the cast to XEvaluate only runs on an XEVALUATE.
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && ((XEvaluate) xOperator).getExpression().getExpressionKind() == Expression.PATH_EXPR )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}
	
	/*
	 * Returns true if the operator is an XEVALUATE with a fn:data() function call.
	 */
	public static boolean isXEvaluateWithFnData( XOperator xOperator )
	{
		// Same pattern as the path test, with the fn:data recognition left to ExprUtil.isFnData.
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && 
		   ExprUtil.isFnData( ((XEvaluate) xOperator).getExpression() ) )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}
	
	/*
	 * Same as above but here we want the parameter to be only a variable name.
	 */
	public static boolean isXEvaluateWithFnDataVarName( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Narrower than isXEvaluateWithFnData: the fn:data argument must be a plain variable name,
		// as judged by ExprUtil.isFnDataVarName.
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && 
			   ExprUtil.isFnDataVarName( ((XEvaluate) xOperator).getExpression() ) )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the XEVALUATE contains a fn:boolean call with a name.
	 */
	public static boolean isXEvaluateWithFnBooleanVarName( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && 
		   ExprUtil.isFnBooleanVarName( ((XEvaluate) xOperator).getExpression() ) )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the XEVALUATE contains a PK_NODE function call.
	 */
	public static boolean isXEvaluateWithPkNode( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && 
				   ExprUtil.isPkNode( ((XEvaluate) xOperator).getExpression() ) )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the XEVALUATE contains a literal as expression root.
	 */
	public static boolean isXEvaluateWithLiteral( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE && 
		   ((XEvaluate) xOperator).getExpression().getExpressionKind() == Expression.LITERAL )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the XEVALUATE expression is an fn:put() call.
	 */
	public static boolean isXEvaluateWithFnPut( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Compact form of the same kind-then-expression test used by the other XEvaluate
		// predicates.
		return ( xOperator.getOperatorKind() == XOperator.XEVALUATE &&
				 ExprUtil.isFnPut( ((XEvaluate) xOperator).getExpression() ) ) ;
				
	}

	/*
	 * Returns the fn:put() call of the XEVALUATE, or null if there is none.
	 */
	public static FunctionCall getFnPutFromXEvaluate( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Anything but an XEVALUATE, or an XEVALUATE whose expression is not fn:put, yields null.
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE ) 
		{
			Expression expr = ((XEvaluate) xOperator).getExpression();
			
			if ( ExprUtil.isFnPut( expr ) )
			{
				return (FunctionCall) expr ;
			}
		}
		
		return null;
	}

	/*
	 * Returns true if the XEVALUATE expression is a ellefen:serialize() call, or any of its variants.
	 */
	public static boolean isXEvaluateWithEllefenSerialize( XOperator xOperator )
	{
		// Reuses the getter so the set of recognised serialize variants is decided in one place.
		return getEllefenSerializeFromXEvaluate( xOperator ) != null;
	}
	
	/*
	 * Returns the variant of ellefen:serialize call of the XEVALUATE, or null if there is none.
	 */
	public static FunctionCall getEllefenSerializeFromXEvaluate( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE ) 
		{
			Expression expr = ((XEvaluate) xOperator).getExpression();
			
			if ( ExprUtil.isEllefenSerialize( expr ) )
			{
				return (FunctionCall) expr ;
			}
		}
		
		return null;
	}
	
	

	public static boolean isXEvaluateWithDummyExpression( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Matches the placeholder evaluate built by createDummyXLetXEvaluateVarCal.
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE )
		{
			Expression expr = ((XEvaluate) xOperator).getExpression();
			if ( expr.getExpressionKind() == Expression.LITERAL )
			{
				Literal literal = (Literal) expr ;
				// Compares the literal's characters with the string "1", so an integer literal
				// written another way, such as "01", is not treated as the dummy.
				if ( literal.getType() == Literal.INTEGER && literal.getCharacters().compareTo("1") == 0 )
				{
					return true ;
				}
			}
		}
		return false ;
	}

	public static boolean isXEvaluateWithAggregateFunction( XOperator xOperator, boolean checkRecursive )
	{
		assert( xOperator != null ) ;
		// An XEVALUATE is tested directly; other kinds are tested only through the XPROJECT
		// branch.
		if ( xOperator.getOperatorKind() == XOperator.XEVALUATE )
		{
			return ( ExprUtil.isAggregateFunction( ((XEvaluate) xOperator).getExpression() ) ) ;
		}
		else if ( checkRecursive && xOperator.getOperatorKind() == XOperator.XPROJECT )
		{
			// Looks through one XPROJECT only: the recursive call passes false, so an XPROJECT
			// under an XPROJECT yields false.
			XProject xProject = (XProject) xOperator ;
			return isXEvaluateWithAggregateFunction ( xProject.getChild(), false ) ;
		}
		return false ;
	}

	public static boolean isXFunctionWithSqlUpdate( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Only XFUNCTION operators can carry the SQL update flag checked here; XSOURCE has its own
		// test in isXSourceWithSqlUpdate.
		if ( xOperator.getOperatorKind() == XOperator.XFUNCTION )
		{
			XFunction xFunction = (XFunction) xOperator ;
			if ( xFunction.isSqlUpdate() ) return true ;
		}
		return false ;
	}

	public static boolean isXFunctionWithSqlAdapterExtension( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XFUNCTION )
		{
			XFunction xFunction = (XFunction) xOperator ;
			if ( xFunction.isSqlAdapterExtension() ) return true ;
		}
		return false ;
	}

	public static boolean isXFunctionWithUserDefinedFunction( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XFUNCTION )
		{
			// The XFunction's expression is cast to FunctionCall, which the XFunction factories
			// below always supply.
			FunctionCall fnCall = (FunctionCall) ((XFunction) xOperator).getExpression() ;
			if ( ExprUtil.isUserDefinedFunction( fnCall ) )
				return true ;
		}
		return false ;
	}

	/*
	 * Returns true if the operator is an XLet without type declaration that is not a copy.
	 */
	public static boolean isXLetWithoutTypeDecl ( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET )
		{
			XLet xLet = (XLet) operator ;
			// Both a type declaration and the copy flag disqualify the XLet, so copy XLets used by
			// transforms are never treated as plain lets.
			if ( ! (xLet.hasTypeDeclaration() || xLet.isCopy() ) )
			{
				return true ;
			}
		}
		return false ;
	}

	public static boolean isXLetXEvaluate( XOperator operator )
	{
		assert( operator != null ) ;
		// Unlike the XLet predicates built on isXLetWithoutTypeDecl, this accepts typed and copy
		// XLets as well.
		if ( operator.getOperatorKind() == XOperator.XLET && ((XLet) operator).getChild().getOperatorKind() == XOperator.XEVALUATE )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the operator contains an XEvaluate with a PathExpression.
	 */
	public static boolean isXLetXEvaluateWithPathExpr( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XLET )
		{
			// Any XLet qualifies here, typed or copy, unlike the fn:data and literal variants
			// below.
			return isXEvaluateWithPathExpr( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	/*
	 * Returns true if the operator contains an XEvaluate with a PathExpression and if the only 
	 * external variable is the name passed in argument
	 */
	public static boolean isXLetXEvaluateWithPathExpr( XOperator xOperator, String externalVariableName )
	{
		assert( xOperator != null ) ;
		assert( externalVariableName != null ) ;
		
		boolean result = false ;
		// The whole operator may depend on exactly one outside variable, the named one; for
		// example external set {x} with name x passes, while {x, y} fails before the shape test
		// runs.
		Set<String> externalVarNames = xOperator.getAllExternalVariables() ;
		if ( externalVarNames.contains( externalVariableName ) && externalVarNames.size() == 1 )
		{
			result = isXLetXEvaluateWithPathExpr( xOperator ) ;
		}
		return result ;
	}

	/*
	 * Returns true if the operator contains an XEvaluate with a fn:data() function call.
	 */
	public static boolean isXLetXEvaluateWithFnData( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Typed and copy XLets are rejected first, so only plain lets over an fn:data evaluate
		// match.
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return isXEvaluateWithFnData( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	/*
	 * Same as above but here we want the parameter to be only a variable name.
	 */
	public static boolean isXLetXEvaluateWithFnDataVarName( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return isXEvaluateWithFnDataVarName( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	/*
	 * Returns true if the operator contains an XEvaluate with a fn:boolean call (with a name).
	 */
	public static boolean isXLetXEvaluateWithFnBooleanVarName( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return isXEvaluateWithFnBooleanVarName( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	public static boolean isXLetXEvaluateWithLiteral( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return isXEvaluateWithLiteral( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	public static boolean isXLetXEvaluateWithDummyExpression( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return isXEvaluateWithDummyExpression( ((XLet) xOperator).getChild() ) ;
		}
		return false ;
	}

	/*
	 * Returns true if the operator contains an XEvaluate with an aggregate function call.
	 */
	public static boolean isXLetXEvaluateWithAggregateFunction( XOperator xOperator, boolean checkRecursive )
	{
		assert( xOperator != null ) ;
		
		// An XPROJECT is unwrapped only when checkRecursive is true, and the recursion passes
		// false so a second XPROJECT stops the search.
		if ( xOperator.getOperatorKind() == XOperator.XPROJECT )
		{
			if ( checkRecursive )
			{
				XProject xProject = (XProject) xOperator ;
				return isXLetXEvaluateWithAggregateFunction( xProject.getChild(), false ) ;
			}
		}
		else if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			// Passes true so the XLet's child may itself be an XPROJECT over an aggregate
			// evaluate. Example: XProject over XLet over XProject over XEvaluate(aggregate) is
			// true when called with checkRecursive true.
			return isXEvaluateWithAggregateFunction( ((XLet) xOperator).getChild(), true ) ;
		}
		return false ;
	}

	public static boolean isXLetXEvaluateWithFnTrue( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Typed and copy XLets are excluded before the child is tested for an fn:true evaluate.
		return ( isXLetWithoutTypeDecl( xOperator ) && isXEvaluateWithFnTrue( ((XLet) xOperator).getChild() ) ) ;
	}

	public static boolean isXEvaluateWithFnTrue (XOperator xOperator )
	{
		assert( xOperator != null ) ;
		// Kind check first so the cast to XEvaluate is only made on an XEVALUATE.
		return ( xOperator.getOperatorKind() == XOperator.XEVALUATE && ExprUtil.isFnTrue( ((XEvaluate) xOperator).getExpression() ) ) ;
	}

	

	public static boolean isXLetXEvery( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XEVERY )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXFunction( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XFUNCTION )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXFunctionWithSqlAdapterExtension( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XLET )
		{
			return isXFunctionWithSqlAdapterExtension( ((XLet) xOperator).getChild() ) ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXFunctionWithSqlUpdate( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XLET )
		{
			return isXFunctionWithSqlUpdate( ((XLet) xOperator).getChild() ) ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXIf( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XIF )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXSequence( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XSEQUENCE )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXSome( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XSOME )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXTag( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XTAG )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXReturn( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XRETURN )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXUngroup( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET && 
		   ((XLet) operator).getChild().getOperatorKind() == XOperator.XUNGROUP )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXLetXUngroupWithoutTypeDecl( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( isXLetWithoutTypeDecl( xOperator ) )
		{
			return ( ((XLet) xOperator).getChild().getOperatorKind() == XOperator.XUNGROUP ) ;
		}
		return false ;
	}

	/*
	 * The XLet has a leaf node.
	 */
	public static boolean isXLetWithLeaf( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XLET )
		{
			XOperator child = ( (XLet) operator ).getChild();
			// Five child kinds count as a leaf below an XLet: evaluate, function, tag, ungroup and
			// source; any other child, such as a join or another XLet, gives false.
			if (    child.getOperatorKind() == XOperator.XEVALUATE 
			     || child.getOperatorKind() == XOperator.XFUNCTION 
			     || child.getOperatorKind() == XOperator.XTAG      
			     || child.getOperatorKind() == XOperator.XUNGROUP  
			     || child.getOperatorKind() == XOperator.XSOURCE 
			     )
			{
				return true ;
			}
			else
			{
				return false ;
			}
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the operator is an XRename leaf and without type declaration.
	 */
	public static boolean isXRenameWithoutTypeDecl ( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRENAME )
		{
			XRename xRename = (XRename) operator ;
			if ( ! xRename.hasTypeDeclaration() )
			{
				return true ;
			}
		}
		return false ;
	}

	/*
	 * Returns true if the operator is an XRename leaf and without type declaration and positional var.
	 */
	public static boolean isXRenameNoTypeDeclNoPosVar ( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRENAME )
		{
			XRename xRename = (XRename) operator ;
			// Both a positional variable and a type declaration disqualify the rename.
			if ( ! xRename.hasPositionalVariable() && ! xRename.hasTypeDeclaration() )
			{
				return true ;
			}
		}
		return false ;
	}

	public static boolean isXRenameXEvaluate( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRENAME && 
		   ((XRename) operator).getChild().getOperatorKind() == XOperator.XEVALUATE )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}


	public static boolean isXRenameXEvaluateWithPathExpr( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		
		if ( xOperator.getOperatorKind() == XOperator.XRENAME )
		{
			// Like the XLet path test, this ignores type declarations on the rename.
			return ( isXEvaluateWithPathExpr( ( (XRename) xOperator ).getChild() ) ); 
		}
		return false ;
	}

	public static boolean isXRenameXEvaluateWithPathExpr( XOperator xOperator, String varName )
	{
		assert( xOperator != null ) ;
		assert( varName != null ) ;
		
		boolean isXRenameXEvaluateWithPathExpr = false ;
		Set<String> externalVar = xOperator.getAllExternalVariables() ;
		// As in the XLet variant, the rename's outside dependencies must be exactly the one named
		// variable.
		if ( externalVar.contains( varName ) && externalVar.size() == 1 )
		{
			isXRenameXEvaluateWithPathExpr = isXRenameXEvaluateWithPathExpr( xOperator ) ;
		}
		return isXRenameXEvaluateWithPathExpr ;
	}

	public static boolean isXRenameXReturn( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRENAME && 
		   ((XRename) operator).getChild().getOperatorKind() == XOperator.XRETURN )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	public static boolean isXRenameXUngroup( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRENAME && 
		   ((XRename) operator).getChild().getOperatorKind() == XOperator.XUNGROUP )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	/*
	 * Returns true if the operator is a XRename node with a XUngroup operator as child.  The rename node has no type declaration.
	 */
	public static boolean isXRenameXUngroupNoTypeDeclNoPosVar( XOperator operator )
	{
		assert( operator != null ) ;
		// Reuses the no-type, no-positional test before looking at the child kind.
		if ( AlgebraUtil.isXRenameNoTypeDeclNoPosVar( operator ) ) 
		{
			XOperator xRenameChild = ((XRename) operator).getChild() ;
			if ( xRenameChild.getOperatorKind() == XOperator.XUNGROUP )
			{
				return true ;	
			}
		}
		return false ;
	}

	/*
	 * Returns true if the operator is an XReturn with an XSource operator as a child.
	 */
	public static boolean isXReturnXSource ( XOperator operator )
	{
		assert( operator != null ) ;
		// The second condition casts to XReturn, which the kind check on its left guarantees.
		if (    operator.getOperatorKind() == XOperator.XRETURN 
		     && ((XReturn) operator).getChild().getOperatorKind() == XOperator.XSOURCE )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}
		
	/*
	 * If the root of the Algebra contains an XReturn with an XSource child, it returns true.
	 */
	public static boolean isXReturnXSourceRoot( Algebra currentAlgebra )
	{
		assert( currentAlgebra != null );
		assert( currentAlgebra.getRoot() != null );
		return isXReturnXSource( currentAlgebra.getRoot() ) ;
	}

	/*
	 * Returns true if the child of the XReturn is an XLet without type declaration whose target variable
	 * is the returned variable.
	 */
	public static boolean isXReturnXLetWithTargetVariableReturned( XReturn xReturn )
	{
		assert( xReturn != null );
		XOperator xReturnChild = xReturn.getChild() ;
		if (  AlgebraUtil.isXLetWithoutTypeDecl( xReturnChild ) )
		{
			String targetVariable = ( (XLet) xReturnChild ).getTargetVariable() ;
			String returnVariable = xReturn.getTargetVariable() ;
			// compareTo equal to zero means the two names are identical strings; the XLet must
			// also be untyped and not a copy.
			if ( returnVariable.compareTo( targetVariable ) == 0 )
			{
				return true ;	
			}
		}
		return false ;
	}

	/*
	 * Returns true if the operator is a XReturn node with a XLet operator as child and an XUngroup operator below the XLet.
	 */
	public static boolean isXReturnXLetXUngroup( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRETURN 
		 && AlgebraUtil.isXLetXUngroup( ((XReturn) operator).getChild() ) ) 
		{
			return true ;	
		}
		return false ;
	}

	public static boolean isXReturnXRenameXUngroup( XOperator operator )
	{
		assert( operator != null ) ;
		if ( operator.getOperatorKind() == XOperator.XRETURN 
		 	&& AlgebraUtil.isXRenameXUngroup( ((XReturn) operator).getChild() ) ) 
		{
			return true ;
		}
		return false ;
	}


	public static boolean isXSequence( XOperator operator )
	{
		assert( operator != null ) ;
		// Returns true only for an XSequence with no children; a non-empty XSequence yields false.
		if ( operator.getOperatorKind() == XOperator.XSEQUENCE &&
			( (XSequence)operator ).size() == 0 )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	
	public static boolean isXSourceWithSqlUpdate( XOperator xOperator )
	{
		assert( xOperator != null ) ;
		if ( xOperator.getOperatorKind() == XOperator.XSOURCE )
		{
			XSource xSource = (XSource) xOperator ;
			if ( xSource.isSqlUpdate() ) return true ;
		}
		return false ;	}

	/*
	 *  Returns 'true' if the 'xFunction' is a call to:
	 *      - a Sql update function;
	 *      - a user defined function whose algebra contains a Sql update.
	 */
	public static boolean isSqlUpdate( XFunction xFunction, AlgebraPrepareContext context )
	{
		assert( xFunction != null );
		assert( context != null );
		
		boolean result = false ;

		// A direct SQL update function wins; otherwise only a user-defined function, not external,
		// native or pass-through, is checked through its own algebra.
		if ( xFunction.isSqlUpdate() )
		{
			result = true ;
		}
		else if ( ! xFunction.isExternal() && ! xFunction.isNative() && ! xFunction.isPassThrough() )
		{
			// In the case where the function call is to a UDF with an updateSql() call in its body,
			// we check in the associated Algebra.

			String fctName = xFunction.getName() ;
			assert( fctName != null );
			// A user-defined function's algebra is stored under the function's name, and it must
			// exist for the lookup to be used.
			Algebra subAlgebra = context.getAlgebra( fctName ) ;
			assert( subAlgebra != null );
			result = subAlgebra.isSqlUpdate() ;
		}

		return result ;
	}

	/*
	 *  Return true if any algebra in the context contains at least one sql adapter source access
	 */
	public static boolean isSqlSource( AlgebraPrepareContext context )
	{
		assert( context != null );
		boolean isSqlSource = false ;
		
		// Stops at the first algebra reporting at least one SQL source; a context with no algebras
		// yields false.
		Iterator algebraIt = context.getAlgebras();
		while ( algebraIt.hasNext() && ! isSqlSource )
		{
			// The iterator yields algebra names, which are looked up again to reach each Algebra.
			isSqlSource = ( ( context.getAlgebra( (String) algebraIt.next() ) ).getNrOfSqlSources() > 0 ) ; 
		}
		return isSqlSource ;
	}

	public static boolean isLink( Algebra subAlgebra, XProject xProjContext ) throws XQueryException
	{
		assert( subAlgebra != null );
		assert( subAlgebra.getType() != Algebra.ALGEBRA_TYPE_VIEW );
		assert( xProjContext != null ) ;
		
		boolean isLinkResult = false ;
		// A sub-algebra with no views yields null here, which is treated as no link.
		List<Algebra> listAllAlgebraViews = subAlgebra.getAllAlgebraViews() ;
		if ( listAllAlgebraViews != null )
		{
			Iterator it = listAllAlgebraViews.iterator();
			while ( it.hasNext() && ! isLinkResult )
			{
				// Every view root is cast to XProject, which matches how getView builds view roots
				// through getRoot.
				XOperator viewXProject = ((Algebra) it.next() ).getRoot() ;
				isLinkResult = isLink( (XProject) viewXProject, xProjContext );
			}
		}
		return isLinkResult ;
	}

	
	public static boolean isLink( XProject viewXProjectRoot, XProject xOperatorToTest )
	{
		assert( viewXProjectRoot != null ) ;
		assert( xOperatorToTest != null ) ;
		
		// Identity first: a view built with no context variables has the context XProject itself
		// as root.
		if ( viewXProjectRoot == xOperatorToTest )
		{
			return true ;
		}
		else
		{
			XOperator xRootChild = viewXProjectRoot.getChild() ;
			int xRootChildKind = xRootChild.getOperatorKind() ;
			// Otherwise a view root shaped as XProject over XDJoin with XDECLARE on the left
			// matches when its right child is the tested operator; getRoot builds exactly this
			// shape.
			if ( xRootChildKind == XOperator.XDJOIN )
			{
				XJoinOperator xJoinOperator = (XJoinOperator) xRootChild ;
				if ( xJoinOperator.getLeftChild().getOperatorKind() == XOperator.XDECLARE ) 
				{
					return xJoinOperator.getRightChild() == xOperatorToTest ; 
				}
			}
			return false ;
		}
	}

	// Check if 'ancestorStreamInfo' is an ancestor of 'childStreamInfo'.
	public static boolean isAncestor( StreamInfo ancestorStreamInfo, StreamInfo childStreamInfo )
	{
		assert( ancestorStreamInfo != null ) ;
		assert( childStreamInfo != null ) ;
		assert( ancestorStreamInfo != childStreamInfo );

		boolean result = false ;
		
		// Only intermediate stream infos have a predecessor; a non-intermediate child has no
		// ancestors and yields false.
		if ( childStreamInfo.isIntermediate() )
		{
			assert( childStreamInfo.getPrevious() != null ) ;
			StreamInfo previousStreamInfo = childStreamInfo.getPrevious() ; 
			if ( previousStreamInfo == ancestorStreamInfo )
			{
				result = true ;
			}
			else
			{
				// Walks one predecessor at a time. Example: with C after B after A, both
				// intermediate, isAncestor(A, C) checks B, then recurses and finds A as B's
				// predecessor.
				result = isAncestor( ancestorStreamInfo, previousStreamInfo ) ;
			}
		}
		
		return result ;
	}
	
	/*
	 * Return true if we think the processing of the instance of one, (or two) source(s) can be done using a stream of nodes.
	 */

	public static boolean isCandidateForStreaming( AlgebraPrepareContext context )
	{		
		assert( context != null ) ;
		assert( ( (PrepareContextImpl) context).getStatistics() != null );
				
		// The checks below run in order and return true at the first one met; if none is met the
		// answer is false.
		Statistics stats = ( (PrepareContextImpl) context).getStatistics() ;
		
		// Exactly one document access, and it is the one made through a variable.
		if ( stats.nrOfDoc == 1 && stats.nrOfDocByVar == 1 )
		{
			return true ; 
		}
		// Documents are accessed, none through a variable, and at least one document is called
		// only once.
		if ( stats.nrOfDoc > 0 && stats.nrOfDocByVar == 0 && stats.getNrOfDocCalledOnce() > 0 )
		{
			return true ; 
		}
		// Directory accesses with at most one of them made through a variable.
		if ( stats.nrOfDir > 0 && stats.nrOfDirByVar <= 1 )
		{
			return true ; 
		}
		// Any counted EJF node type, or any HTTP access below, is enough on its own.
		if ( stats.nrOfEJFNodeType > 0 )
		{
			return true ;
		}

		if ( stats.nrOfHttp > 0 )
		{
			return true ;
		}

		// Also accepted when an external prolog variable of node type is used exactly once.
		if ( getNrOfExternalPrologVariablesUsedOnceWithXQTypeNode( context ) > 0 )
		{
			return true;
		}

		return false ;
	}

	/*
	 * Creates a dummy XLET.
	 */
	public static XLet createDummyXLetXEvaluateVarCal( VarNameGenerator varNameGenerator ) throws XQueryException
	{
		assert( varNameGenerator != null );
		
		// Two fresh names: the first is produced by the evaluate and consumed as the XLet's
		// source, the second is what the XLet binds.
		String sourceVariable = varNameGenerator.newVarName() ;
		String targetVariable = varNameGenerator.newVarName() ;

		Expression expr = ExprUtil.createIntegerLiteralOne() ;

		// The evaluate's variables are calculated before the XLet is built over it, keeping the
		// bottom-up order used by every factory here.
		XEvaluate dummyXEvaluate = new XEvaluate( expr, sourceVariable ) ;
		dummyXEvaluate.calculateVariables();
		
		XLet dummyXLet = new XLet( sourceVariable, targetVariable, dummyXEvaluate ) ;
		dummyXLet.calculateVariables();
		
		return dummyXLet ;
	}

	public static XLet createDummyXLetXEvaluateVarQfyCal( VarNameGenerator varNameGenerator
			                                            , Algebra currentAlgebra ) throws XQueryException
	{
		assert( varNameGenerator != null );
		assert( currentAlgebra != null );
		
		XLet dummyXLet = createDummyXLetXEvaluateVarCal( varNameGenerator );
		
		XEvaluate dummyXEvaluate = (XEvaluate) dummyXLet.getChild() ;
		// Quantifiers also go bottom-up: the evaluate first, then the XLet.
		dummyXEvaluate.calculateQuantifiers( currentAlgebra );
		
		dummyXLet.calculateQuantifiers( currentAlgebra );
		
		return dummyXLet ;
	}


	/*
	 *  This method generates and returns an XDeclare leaf node with the declared variable 'var'.
	 */
	public static XDeclare createXDeclareVarCal( VarDecl var ) throws XQueryException
	{
		assert( var != null );
		
		// The declare node holds one variable built from the given VarDecl.
		XDeclare xDeclare = new XDeclare() ;
		
		xDeclare.addVariable( new XDeclare.Var( var ) );
		xDeclare.calculateVariables() ; 
		
		return xDeclare ;
	}

	public static XDJoin createXDJoinVarCal ( XOperator leftXOperator, XOperator rightXOperator ) throws XQueryException
	{
		// No expression is supplied, unlike the overload that takes one; variables are calculated
		// right after construction.
		XDJoin xDJoin = new XDJoin( leftXOperator, rightXOperator ) ;
		xDJoin.calculateVariables();
		return xDJoin ;
	}

	public static XDJoin createXDJoinVarCal ( Expression expr, XOperator leftXOperator, XOperator rightXOperator ) throws XQueryException
	{
		XDJoin xDJoin = new XDJoin( expr, leftXOperator, rightXOperator ) ;
		xDJoin.calculateVariables();
		return xDJoin ;
	}

	public static XDJoin createXDJoinVarQfyCal ( XOperator leftXOperator, XOperator rightXOperator, Algebra currentAlgebra ) throws XQueryException
	{
		// Quantifiers are computed only after calculateVariables has run inside
		// createXDJoinVarCal.
		XDJoin xDJoin = createXDJoinVarCal( leftXOperator, rightXOperator ) ;
		xDJoin.calculateQuantifiers( currentAlgebra );
		return xDJoin ;
	}

	public static XDJoin createXDJoinVarQfyCal ( Expression expr, XOperator leftXOperator, XOperator rightXOperator, Algebra currentAlgebra ) throws XQueryException
	{
		XDJoin xDJoin = createXDJoinVarCal( expr, leftXOperator, rightXOperator ) ;
		xDJoin.calculateQuantifiers( currentAlgebra );
		return xDJoin ;
	}

	public static XEvaluate createXEvaluateVarCal( String targetVariable, Expression expr ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( expr != null );
		
		XEvaluate xEvaluate = new XEvaluate( expr, targetVariable ) ;
		xEvaluate.calculateVariables();
		return xEvaluate ;
	}

	public static XEvaluate createXEvaluateVarQfyCal( String targetVariable
			                                        , Expression expr 
			                                        , Algebra currentAlgebra ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( expr != null );
		assert( currentAlgebra != null );
		
		XEvaluate xEvaluate = createXEvaluateVarCal( targetVariable, expr );
		xEvaluate.calculateQuantifiers( currentAlgebra );
		return xEvaluate ;
	}

	public static XEvery createXEveryVarCal( String initialSourceVariable
			                               , Expression initialExpr
			                               , XRename xRename ) throws XQueryException
	{
		assert( initialSourceVariable != null );
		assert( initialExpr != null );
		assert( xRename != null );
		assert( xRename.isChildOfXQuantify() );
		
		XEvery xEvery = new XEvery( initialSourceVariable, initialExpr )  ;
		xEvery.addChild( xRename ) ;
		xEvery.calculateVariables();
		return xEvery ;
	}

	public static XEvery createXEveryVarQfyCal( String initialSourceVariable
			                                  , Expression initialExpr
			                                  , XRename xRename
			                                  , Algebra currentAlgebra ) throws XQueryException
	{
		assert( initialSourceVariable != null );
		assert( initialExpr != null );
		assert( xRename != null );
		assert( xRename.isChildOfXQuantify() );
		assert( currentAlgebra != null );
		
		XEvery xEvery = createXEveryVarCal( initialSourceVariable, initialExpr, xRename ) ;
		xEvery.calculateQuantifiers( currentAlgebra );
		return xEvery ;
	}

	public static XFunction createXFunctionVarCal( String targetVariable, FunctionCall fnCall ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( fnCall != null );
		// This overload is for non-SQL-update calls; SQL update calls must use the overload taking
		// a SQL SourceId.
		assert( fnCall.isSQLUpdate() == false );
		
		XFunction xFunction = new XFunction( fnCall, targetVariable ) ;
		xFunction.calculateVariables();
		return xFunction ;
	}

	public static XFunction createXFunctionVarQfyCal( String targetVariable
			                                        , FunctionCall fnCall
			                                        , Algebra currentAlgebra ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( fnCall != null );
		assert( fnCall.isSQLUpdate() == false );
		assert( currentAlgebra != null );

		XFunction xFunction = createXFunctionVarCal( targetVariable, fnCall);
		xFunction.calculateQuantifiers( currentAlgebra );
		return xFunction ;
	}

	public static XFunction createXFunctionVarCal( String targetVariable, FunctionCall fnCall, SourceId sourceId ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( fnCall != null );
		// SQL update calls need their SQL source id at construction, and the assertions require
		// both the update flag and a SQL source.
		assert( fnCall.isSQLUpdate() == true );
		assert( sourceId != null );
		assert( sourceId.isSql() == true );
		
		XFunction xFunction = new XFunction( fnCall, targetVariable, sourceId ) ;
		xFunction.calculateVariables();
		return xFunction ;
	}

	public static XFunction createXFunctionVarQfyCal( String targetVariable
			                                        , FunctionCall fnCall
			                                        , SourceId sourceId
			                                        , Algebra currentAlgebra ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( fnCall != null );
		assert( fnCall.isSQLUpdate() == true );
		assert( sourceId != null );
		assert( sourceId.isSql() == true );
		assert( currentAlgebra != null );

		XFunction xFunction = createXFunctionVarCal( targetVariable, fnCall, sourceId);
		xFunction.calculateQuantifiers( currentAlgebra );
		return xFunction ;
	}

	public static XJoin createXJoinVarCal( XOperator leftXOperator, XOperator rightXOperator ) throws XQueryException
	{
		// Plain join without a predicate expression; the two-operand overload with an expression
		// follows.
		XJoin xJoin = new XJoin( leftXOperator, rightXOperator ) ;
		xJoin.calculateVariables();
		return xJoin;
	}

	public static XJoin createXJoinVarCal( Expression expr, XOperator leftXOperator, XOperator rightXOperator ) throws XQueryException
	{
		XJoin xJoin = new XJoin( expr, leftXOperator, rightXOperator ) ;
		xJoin.calculateVariables();
		return xJoin;
	}

	public static XJoin createXJoinVarQfyCal( Expression expr
			                                , XOperator leftXOperator
			                                , XOperator rightXOperator
			                                , Algebra currentAlgebra ) throws XQueryException
	{
		XJoin xJoin = createXJoinVarCal( expr, leftXOperator, rightXOperator );
		xJoin.calculateQuantifiers( currentAlgebra );
		return xJoin ;
	}

	public static XJoin createXJoinVarQfyCal( XOperator leftXOperator
			                                , XOperator rightXOperator
			                                , Algebra currentAlgebra ) throws XQueryException
	{
		XJoin xJoin = createXJoinVarCal( leftXOperator, rightXOperator );
		xJoin.calculateQuantifiers( currentAlgebra );
		return xJoin ;
	}

	/*
	 * Creates an XDJOIN if the right operator uses variables declared by the left operator, otherwise an XJOIN.
	 */
	public static XJoinOperator createXJoinOperatorVarCal( XOperator leftXOperator, XOperator rightXOperator ) throws XQueryException
	{
		assert( leftXOperator != null ) ;
		assert( rightXOperator != null ) ;
		assert( leftXOperator != rightXOperator ) ;
		
		// XDJOIN when any variable declared on the left is used from outside by the right, XJOIN
		// otherwise. Example: left declares {x, y}; a right side using y gives XDJoin, one using
		// only z gives XJoin.
		XJoinOperator xJoinOperator ;
		
		// If the intersection between the declared variables on the left and the external variables on the right is emty,
		// then they are not related.
		if ( ! SetUtility.intersectIsEmpty( leftXOperator.getAllDeclaredVariables(), rightXOperator.getAllExternalVariables() ) )
		{
			xJoinOperator = createXDJoinVarCal( leftXOperator, rightXOperator ) ;
		}
		else
		{
			xJoinOperator = createXJoinVarCal( leftXOperator, rightXOperator ) ;
		}
		
		return xJoinOperator ;
	}


	/*
	 * Creates an XDJOIN if the right operator uses variables declared by the left operator, otherwise an XJOIN.
	 */
	public static XJoinOperator createXJoinOperatorVarQfyCal( XOperator leftXOperator
		                                                    , XOperator rightXOperator
		                                                    , Algebra currentAlgebra ) throws XQueryException
    {
		assert( leftXOperator != null ) ;
		assert( rightXOperator != null ) ;
		assert( leftXOperator != rightXOperator ) ;
		assert(  currentAlgebra != null ) ;
		assert(  currentAlgebra.getRoot() != null ) ;
		
		// Same decision as createXJoinOperatorVarCal, with quantifiers computed against
		// currentAlgebra.
		XJoinOperator xJoinOperator ;
		
		// If the intersection between the declared variables on the left and the external variables on the right is emty,
		// then they are not related.
		if ( ! SetUtility.intersectIsEmpty( leftXOperator.getAllDeclaredVariables(), rightXOperator.getAllExternalVariables() ) )
		{
			xJoinOperator = createXDJoinVarQfyCal( leftXOperator, rightXOperator, currentAlgebra ) ;
		}
		else
		{
			xJoinOperator = createXJoinVarQfyCal( leftXOperator, rightXOperator, currentAlgebra ) ;
		}
		
		return xJoinOperator ;
    }
	

	public static XLet createXLetVarCal( String leftVariable, String rightVariable, XOperator xOperator ) throws XQueryException
	{
		// The first argument is the XLet's source variable and the second its target, the same
		// order the other XLet factories pass.
		XLet xLet = new XLet( leftVariable, rightVariable, xOperator )  ;
		xLet.calculateVariables();
		
		return xLet;
	}
	
	public static XLet createXLetVarQfyCal( String leftVariable, String rightVariable, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		XLet xLet = createXLetVarCal( leftVariable, rightVariable, xOperator ) ;
		xLet.calculateQuantifiers( currentAlgebra );
		
		return xLet;
	}

	public static XLet createXLetVarCal( String leftVariable, String rightVariable, SequenceType seqType, XOperator xOperator ) throws XQueryException
	{
		XLet xLet = new XLet( leftVariable, rightVariable, xOperator )  ;
		// The type declaration is set before calculateVariables so the calculation sees it.
		xLet.setTypeDeclaration( seqType );
		
		xLet.calculateVariables();
		
		return xLet;
	}
	
	public static XLet createXLetVarQfyCal( String leftVariable, String rightVariable, SequenceType seqType, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		XLet xLet = createXLetVarCal( leftVariable, rightVariable, seqType, xOperator ) ;
		xLet.calculateQuantifiers( currentAlgebra );
		
		return xLet;
	}

	/*
	 *  This method calculates a new XLET leaf with newSourceVariable as sourceVariable and xOperator as child,
	 *   copies the settings of xLet and calculates the variables for this new operator.
	 */
	public static XLet createXLetVarCal( XLet xLet, String newSourceVariable, XOperator xOperator ) throws XQueryException
	{
		assert( xLet != null );
		assert( newSourceVariable != null );
		assert( xOperator != null );

		// Keeps the original target variable, so references above still resolve, and swaps in the
		// new source and child.
		XLet newXLet = new XLet( newSourceVariable, xLet.getTargetVariable(), xOperator ) ;
		
		// Only loop invariance, type declaration and scope sensitivity are carried over to the new
		// XLet.
		if ( xLet.isLoopInvariant() )
		{
			newXLet.setLoopInvariant( true );
		}

		if ( xLet.hasTypeDeclaration() )
		{
			newXLet.setTypeDeclaration( xLet.getTypeDeclaration() );
		}
		if ( xLet.isScopeSensitive() )
		{
			newXLet.setScopeSensitive( true );
		}
		
		// Calculate variables for the new operator:
		newXLet.calculateVariables();
		
		return newXLet ;
	}

	/*
	 *  This method calculates a new XLET leaf with newSourceVariable as sourceVariable and xOperator as child,
	 *   and calculates the variables and quantifiers for this new operator.
	 */
	public static XLet createXLetVarQfyCal( XLet xLet, String newSourceVariable, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		assert( xLet != null );
		assert( newSourceVariable != null );
		assert( xOperator != null );
		assert( currentAlgebra != null );
		assert( currentAlgebra.getRoot() != null );

		XLet newXLet = createXLetVarCal( xLet, newSourceVariable, xOperator );
		
		// Calculate quantifiers for the new operator:
		newXLet.calculateQuantifiers( currentAlgebra );
		
		return newXLet ;
	}

	/*
	 *  This method calculates a new XLET leaf with targetVariable as output targetVariable, copies the
	 *   settings of xLet and calculates the variables for this new operator.
	 */
	public static XLet createXLetVarCal( XLet xLet, String targetVariable ) throws XQueryException
	{
		assert( xLet != null );
		assert( targetVariable != null );

		// Keeps the source variable and child of xLet and replaces only the bound name; the same
		// three settings are copied as in the overload above.
		XLet newXLet = new XLet( xLet.getSourceVariable(), targetVariable, xLet.getChild() ) ;
		
		if ( xLet.isLoopInvariant() )
		{
			newXLet.setLoopInvariant( true );
		}

		if ( xLet.hasTypeDeclaration() )
		{
			newXLet.setTypeDeclaration( xLet.getTypeDeclaration() );
		}
		if ( xLet.isScopeSensitive() )
		{
			newXLet.setScopeSensitive( true );
		}
		
		// Calculate variables for the new operator:
		newXLet.calculateVariables();
		
		return newXLet ;
	}
	
	/*
	 *  This method calculates a new XLET leaf with targetVariable as output targetVariable, and calculates
	 *   the variables and quantifiers for this new operator.
	 */
	public static XLet createXLetVarQfyCal( XLet xLet, String targetVariable, Algebra currentAlgebra ) throws XQueryException
	{
		assert( xLet != null );
		assert( targetVariable != null );
		assert( currentAlgebra != null );
		assert( currentAlgebra.getRoot() != null );

		XLet newXLet = createXLetVarCal( xLet, targetVariable );
		
		// Calculate quantifiers for the new operator:
		newXLet.calculateQuantifiers( currentAlgebra );
		
		return newXLet ;
	}

	public static XRename createXRenameVarCal( String sourceVariable, String targetVariable, XOperator xOperator ) throws XQueryException
	{
		XRename xRename = new XRename( sourceVariable, targetVariable, xOperator )  ;
		xRename.calculateVariables();
		
		return xRename;
	}

	public static XRename createXRenameVarCal( String sourceVariable, String targetVariable, String posVariable, XOperator xOperator ) throws XQueryException
	{
		XRename xRename = new XRename( sourceVariable, targetVariable, posVariable, xOperator )  ;
		xRename.calculateVariables();
		
		return xRename;
	}

	public static XRename createXRenameVarCal( String sourceVariable, String targetVariable, SequenceType seqType, XOperator xOperator ) throws XQueryException
	{
		XRename xRename = new XRename( sourceVariable, targetVariable, xOperator )  ;
		xRename.setTypeDeclaration( seqType );
		xRename.calculateVariables();
		
		return xRename;
	}
	
	public static XRename createXRenameVarCal( XRename xRename, String newSourceVariable, XOperator xOperator ) throws XQueryException
	{
		assert( xRename != null );
		assert( newSourceVariable != null );
		assert( xOperator != null );

		XRename newXRename = null ;
		// The positional variable decides which constructor is used, so it survives the rebuild.
		if ( xRename.hasPositionalVariable() )
		{
			newXRename = new XRename( newSourceVariable, xRename.getTargetVariable(), xRename.getPositionalVariable(), xOperator ) ;
		}
		else
		{
			newXRename = new XRename( newSourceVariable, xRename.getTargetVariable(), xOperator ) ;
		}
		
		if ( xRename.hasTypeDeclaration() )
		{
			newXRename.setTypeDeclaration( xRename.getTypeDeclaration() );
		}
		if ( xRename.isChildOfXQuantify() )
		{
			newXRename.setChildOfXQuantify();
		}
		// Source info is carried over here as well as the type declaration and quantify-child
		// mark.
		if ( xRename.getSourceInfo() != null )
		{
			newXRename.setSourceInfo( xRename.getSourceInfo() );
		}
		
		// Calculate variables for the new operator:
		newXRename.calculateVariables();
		
		return newXRename ;
	}
	

	/*
	 * This method calculates a new XRename leaf with newTargetVariable as targetVariable, copies the
	 * settings of xRename and calculates the variables for this new XOperator.
	 */
	public static XRename createXRenameVarCal( XRename xRename, String newTargetVariable ) throws XQueryException
	{
		assert( xRename != null );
		assert( newTargetVariable != null );

		XRename newXRename = null ;
		// Copies the positional variable, type declaration and quantify-child mark; source info is
		// not copied by this overload.
		if ( xRename.hasPositionalVariable() )
		{
			newXRename = new XRename( xRename.getSourceVariable()
					                , newTargetVariable
					                , xRename.getPositionalVariable()
					                , xRename.getChild() ) ;
		}
		else
		{
			newXRename = new XRename( xRename.getSourceVariable()
					                , newTargetVariable
					                , xRename.getChild() ) ;
		}
		
		if ( xRename.hasTypeDeclaration() )
		{
			newXRename.setTypeDeclaration( xRename.getTypeDeclaration() );
		}
		if ( xRename.isChildOfXQuantify() )
		{
			newXRename.setChildOfXQuantify();
		}
		
		// Calculate variables for the new operator:
		newXRename.calculateVariables();
		
		return newXRename ;
	}
	
	public static XRename createXRenameVarQfyCal( XRename xRename, String newTargetVariable, Algebra currentAlgebra ) throws XQueryException
	{
		assert( xRename != null );
		assert( newTargetVariable != null );
		assert( currentAlgebra != null );

		XRename newXRename = createXRenameVarCal( xRename, newTargetVariable );
		
		// Calculate quantifiers for the new operator:
		newXRename.calculateQuantifiers( currentAlgebra );
		
		return newXRename ;
	}
	
	public static XRename createXRenameVarQfyCal( String sourceVariable, String targetVariable, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		XRename xRename = createXRenameVarCal( sourceVariable, targetVariable, xOperator ) ;
		xRename.calculateQuantifiers(  currentAlgebra );
		
		return xRename;
	}

	public static XRename createXRenameVarQfyCal( String sourceVariable, String targetVariable, SequenceType seqType, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		XRename xRename = createXRenameVarCal( sourceVariable, targetVariable, seqType, xOperator) ;
		xRename.calculateQuantifiers( currentAlgebra );
		
		return xRename;
	}
	
	public static XRename createXRenameVarQfyCal( XRename xRename, String newSourceVariable, XOperator xOperator, Algebra currentAlgebra ) throws XQueryException
	{
		assert( xRename != null );
		assert( newSourceVariable != null );
		assert( xOperator != null );
		assert( currentAlgebra != null );

		XRename newXRename = createXRenameVarCal( xRename, newSourceVariable, xOperator);
		
		// Calculate quantifiers for the new operator:
		newXRename.calculateQuantifiers( currentAlgebra );
		
		return newXRename ;
	}
	
	public static XRename createXRenameVarCal( XLet xLet ) throws XQueryException
	{
		// Converts an XLet into an XRename with the same source, target and child; only the type
		// declaration is copied, not loop invariance, scope sensitivity or the copy flag.
		XRename xRename = new XRename( xLet.getSourceVariable(), xLet.getTargetVariable(), xLet.getChild() )  ;
		
		if ( xLet.hasTypeDeclaration() )
		{
			xRename.setTypeDeclaration( xLet.getTypeDeclaration() );
		}
		xRename.calculateVariables();
		
		return xRename;
	}

	public static XRename createXRenameVarQfyCal( XLet xLet, Algebra currentAlgebra ) throws XQueryException
	{
		XRename xRename = createXRenameVarCal( xLet );
		xRename.calculateQuantifiers( currentAlgebra );
		
		return xRename;
	}

	public static XProject createXProjectVarCal ( Set<String> variableSet, XOperator xOperatorChild ) throws XQueryException
	{
		assert( variableSet != null );
		assert( xOperatorChild != null );
		
		// The project keeps the given variable set as the names visible above it.
		XProject xProject = new XProject( variableSet, xOperatorChild ) ;
		xProject.calculateVariables();
		return xProject ;
	}

	public static XProject createXProjectVarQfyCal ( Set<String> variableSet, XOperator xOperatorChild, Algebra currentAlgebra ) throws XQueryException
	{
		assert( variableSet != null );
		assert( xOperatorChild != null );
		assert( currentAlgebra != null );
		
		XProject xProject = createXProjectVarCal( variableSet, xOperatorChild ) ;
		xProject.calculateQuantifiers( currentAlgebra );
		
		return xProject ;
	}
	
	/*
	 * This method creates an XSelect node with an expression and a child.  The child is passed
	 * as parameter.
	 */
	public static XSelect createXSelectVarCal( Expression selectExpr, XOperator xOperatorChild ) throws XQueryException
	{
		assert( selectExpr != null );
		assert( xOperatorChild != null );
		
		XSelect xSelect = new XSelect( selectExpr, xOperatorChild ) ;
		xSelect.calculateVariables();
		return xSelect ;
	}
	
	public static XSelect createXSelectVarQfyCal( Expression selectExpr, XOperator xOperatorChild, Algebra currentAlgebra ) throws XQueryException
	{
		assert( selectExpr != null );
		assert( xOperatorChild != null );
		assert( currentAlgebra != null );
		
		// Built directly rather than through createXSelectVarCal, with the same two steps in the
		// same order.
		XSelect xSelect = new XSelect( selectExpr, xOperatorChild ) ;
		xSelect.calculateVariables() ;
		xSelect.calculateQuantifiers( currentAlgebra );
		return xSelect ;
	}

	public static XSelect createXSelectVarQfyCal( Expression selectExpr
                                                , XOperator xOperatorChild
                                                , ExprInfo exprInfo
                                                , Algebra currentAlgebra ) throws XQueryException
    {
		assert( selectExpr != null );
		assert( xOperatorChild != null );
		assert( exprInfo != null ) ;
		assert( currentAlgebra != null );
	
		XSelect xSelect = new XSelect( selectExpr, xOperatorChild, exprInfo ) ;
		xSelect.calculateVariables() ;
		xSelect.calculateQuantifiers( currentAlgebra );
		return xSelect ;
    }

	/*
	 * This method creates an XSEQUENCE node for the variable 'targetVariable'.
	 * All the subnodes of this operator are added at this step.
	 */
	public static XSequence createXSequenceVarCal( String targetVariable
                                                 , ArrayList<XOperator> xOperatorList ) throws XQueryException
    {
		assert( targetVariable != null );
		assert( xOperatorList != null );
		
		XSequence xSequence = new XSequence( targetVariable ) ;
		
		// Children are added in list order before variables are calculated; an empty list gives an
		// empty sequence, which isXSequence reports as true.
		Iterator<XOperator> it = xOperatorList.iterator();
		while( it.hasNext() )
		{
			xSequence.addChild( it.next() ) ;
		}
		xSequence.calculateVariables();
		
		return xSequence;
    }
	

	public static XSequence createXSequenceVarCal( String targetVariable ) throws XQueryException
	{
		assert( targetVariable != null );
		
		// Builds a sequence with no children; its variables are calculated once at construction.
		XSequence xSequence = new XSequence( targetVariable ) ;
		xSequence.calculateVariables();
		return xSequence;
	}
	
	public static XSequence createXSequenceVarQfyCal( String targetVariable, Algebra currentAlgebra ) throws XQueryException
	{
		assert( targetVariable != null );
		assert( currentAlgebra != null );
		
		XSequence xSequence = createXSequenceVarCal( targetVariable );
		xSequence.calculateQuantifiers( currentAlgebra );
		return xSequence;
	}
	public static XSome createXSomeVarCal( String initialSourceVariable
                                         , Expression initialExpr
                                         , XRename xRename ) throws XQueryException
    {
		assert( initialSourceVariable != null );
	    assert( initialExpr != null );
		assert( xRename != null );
		assert( xRename.isChildOfXQuantify() );
	
		XSome xSome = new XSome( initialSourceVariable, initialExpr )  ;
		xSome.addChild( xRename ) ;
		xSome.calculateVariables();
		return xSome ;
    }
	
	public static XSome createXSomeVarQfyCal( String initialSourceVariable
                                            , Expression initialExpr
                                            , XRename xRename
                                            , Algebra currentAlgebra ) throws XQueryException
	{
		assert( initialSourceVariable != null );
		assert( initialExpr != null );
		assert( xRename != null );
		assert( xRename.isChildOfXQuantify() );
		assert( currentAlgebra != null );
		
		XSome xSome = createXSomeVarCal( initialSourceVariable, initialExpr, xRename ) ;
		xSome.calculateQuantifiers( currentAlgebra );
		return xSome ;
	}
	
	/*
	 * This method creates an XSORT node with an OrderBy expression and a child.  The child is passed
	 * as parameter.
	 */
	public static XSort createXSortVarCal( OrderByClause orderBy, XOperator xOperatorChild ) throws XQueryException
	{
		assert( orderBy != null );
		assert( xOperatorChild != null );
		
		XSort xSort = new XSort( orderBy, xOperatorChild ) ;
		xSort.calculateVariables();
		return xSort ;
	}

	public static XSort createXSortVarQfyCal( OrderByClause orderBy
                                            , XOperator xOperatorChild
                                            , Algebra currentAlgebra ) throws XQueryException
	{
		assert( orderBy != null );
		assert( xOperatorChild != null );
		assert( currentAlgebra != null );
		
		XSort xSort = createXSortVarCal( orderBy, xOperatorChild ) ;
		xSort.calculateQuantifiers( currentAlgebra );
		return xSort ;
	}

	public static XReturn createXReturnVarCal( String targetVariable, XOperator xChild ) throws XQueryException
	{
		XReturn xReturn = new XReturn( targetVariable, xChild ) ;
		xReturn.calculateVariables();

		return xReturn ;
	}

	public static XReturn createXReturnVarQfyCal( String targetVariable
                                                , XOperator xOperatorChild
                                                , Algebra currentAlgebra )  throws XQueryException
    {
		XReturn xReturn = createXReturnVarCal( targetVariable, xOperatorChild ) ;
		xReturn.calculateQuantifiers( currentAlgebra );
		return xReturn ;
    }

	public static XReturn createXReturnVarQfyCal( String targetVariable
                                                , XOperator xOperatorChild
                                                , XQType  returnXQType )  throws XQueryException
    {
		XReturn xReturn = createXReturnVarCal( targetVariable, xOperatorChild ) ;
		// Quantifiers come from the given return type instead of an algebra.
		xReturn.calculateQuantifiers( returnXQType );
		return xReturn ;
    }


	public static XUngroup createXUngroupVarCal ( String sourceVariable, String targetVariable ) throws XQueryException
	{
		// Ungroup reads the source variable and binds the target variable.
		XUngroup xUngroup = new XUngroup( sourceVariable, targetVariable ) ;
		xUngroup.calculateVariables();
		return xUngroup ;
	}

	public static XUngroup createXUngroupVarQfyCal ( String sourceVariable
			                                       , String targetVariable
			                                       , Algebra currentAlgebra ) throws XQueryException
    {
		XUngroup xUngroup = createXUngroupVarCal( sourceVariable, targetVariable ) ;
		xUngroup.calculateQuantifiers( currentAlgebra );
		return xUngroup ;
    }
	
	public static XUngroup createXUngroupVarQfyCal ( String sourceVariable
                                                   , String targetVariable
                                                   , XQType sourceXQType
                                                   , boolean hasTypeDeclaration )  throws XQueryException
    {
		XUngroup xUngroup = createXUngroupVarCal( sourceVariable, targetVariable ) ;
		// Quantifiers are derived from the source type and whether a type declaration is present,
		// not from an algebra.
		xUngroup.calculateQuantifiers( sourceXQType, hasTypeDeclaration );
		return xUngroup ;
    }

	/*
	 * Create an XLet on top of an XEvaluate.
	 */
	public static XLet createXLetXEvaluateVarCal( Expression rightExpression, VarNameGenerator varNameGenerator )
		throws XQueryException
	{
		assert( rightExpression != null ) ;
		assert( varNameGenerator != null ) ;
		
		// Example with fresh names v1 then v2: v1 becomes both the evaluate's target and the
		// XLet's source, and v2 the XLet's target, whatever the local variable names suggest.
		String xLetTargetVariable = varNameGenerator.newVarName() ;
		String xLetSourceVariable = varNameGenerator.newVarName() ;
		
		XEvaluate xEvaluate = AlgebraUtil.createXEvaluateVarCal( xLetTargetVariable, rightExpression ) ;
		
		// The first argument is the XLet's source, so the evaluate's output feeds the XLet.
		return AlgebraUtil.createXLetVarCal( xLetTargetVariable, xLetSourceVariable, xEvaluate ) ;
	}
	
	/*
	 * Create an XLet on top of an XEvaluate.
	 */
	public static XLet createXLetXEvaluateVarQfyCal( Expression rightExpression
			                                       , VarNameGenerator varNameGenerator
			                                       , Algebra currentAlgebra )
		throws XQueryException
	{
		assert( rightExpression != null ) ;
		assert( varNameGenerator != null ) ;
		assert( currentAlgebra != null );
		assert( currentAlgebra.getRoot() != null );
		
		String xLetTargetVariable = varNameGenerator.newVarName() ;
		String xLetSourceVariable = varNameGenerator.newVarName() ;
		
		// Same naming as the VarCal twin, with quantifiers computed on the evaluate and then on
		// the XLet.
		XEvaluate xEvaluate = AlgebraUtil.createXEvaluateVarQfyCal( xLetTargetVariable, rightExpression, currentAlgebra ) ;
		
		return AlgebraUtil.createXLetVarQfyCal( xLetTargetVariable, xLetSourceVariable, xEvaluate, currentAlgebra ) ;
	}

	/*
	 * Create an XLet on top of an XEvaluate.
	 */
	public static XLet createXLetXEvaluateVarCal( String xLetTargetVariable
                                                , Expression rightExpression
                                                , VarNameGenerator varNameGenerator )
		throws XQueryException
	{
		assert( xLetTargetVariable != null ) ;
		assert( rightExpression != null ) ;
		assert( varNameGenerator != null ) ;
		
		// One fresh name links the evaluate's output to the XLet's source; the caller chooses the
		// name the XLet binds.
		String xLetSourceVariable = varNameGenerator.newVarName() ;
		
		XEvaluate xEvaluate = AlgebraUtil.createXEvaluateVarCal( xLetSourceVariable, rightExpression ) ;
		
		return AlgebraUtil.createXLetVarCal( xLetSourceVariable, xLetTargetVariable, xEvaluate ) ;
	}

	/*
	 * Create an XLet on top of an XEvaluate.
	 */
	public static XLet createXLetXEvaluateVarQfyCal( String xLetTargetVariable
			                                       , Expression rightExpression
			                                       , VarNameGenerator varNameGenerator
			                                       , Algebra currentAlgebra )
		throws XQueryException
	{
		assert( xLetTargetVariable != null ) ;
		assert( rightExpression != null ) ;
		assert( varNameGenerator != null ) ;
		assert( currentAlgebra != null );
		assert( currentAlgebra.getRoot() != null );
		
		// Same as the overload above, with quantifiers computed bottom-up against currentAlgebra.
		String xSourceVariable = varNameGenerator.newVarName() ;
		
		XEvaluate xEvaluate = AlgebraUtil.createXEvaluateVarQfyCal( xSourceVariable, rightExpression, currentAlgebra ) ;
		
		return AlgebraUtil.createXLetVarQfyCal( xSourceVariable, xLetTargetVariable, xEvaluate, currentAlgebra ) ;
	}

	/*
	 * The variables are calculated.
	 */
	public static XSource createXSourceVarCal( FLWORExpr flworExpr, SourceId sourceId ) throws XQueryException
    {
		assert( flworExpr != null );
		assert( sourceId != null );
		
		// A FLWOR-based source, as opposed to the path-based overload that also names its target
		// variable.
		XSource xSource = new XSource( flworExpr, sourceId ) ;
		xSource.calculateVariables();
		return xSource ;
    }

	/*
	 * The variables are calculated.
	 */
	public static XSource createXSourceVarCal( Expression pathExpr, String sourceVariable, SourceId sourceId ) throws XQueryException
    {
		assert( pathExpr != null );
		assert( sourceVariable != null );
		assert( sourceId != null );
		
		// A path-based source binds its result to sourceVariable.
		XSource xSource = new XSource( pathExpr, sourceVariable, sourceId ) ;
		xSource.calculateVariables();
		return xSource ;
    }

	/*
	 * The quantifiers are updated.
	 */
	public static XSource createXSourceVarQfyCal( FLWORExpr flworExpr, SourceId sourceId, Algebra currentAlgebra ) throws XQueryException
	{
		assert( flworExpr != null );
		assert( sourceId != null );
		assert( currentAlgebra != null );
		
		XSource xSource = createXSourceVarCal( flworExpr, sourceId )   ;
		// The quantifier step needs the variables already calculated by createXSourceVarCal.
		xSource.calculateQuantifiers( currentAlgebra );
		return xSource ;
	}

	/*
	 * The quantifiers are updated.
	 */
	public static XSource createXSourceVarQfyCal( Expression pathExpr, String sourceVariable, SourceId sourceId, Algebra currentAlgebra )
		throws XQueryException
    {
		assert( pathExpr != null );
		assert( sourceVariable != null );
		assert( sourceId != null );
		assert( currentAlgebra != null );
		
		XSource xSource = createXSourceVarCal( pathExpr, sourceVariable, sourceId )   ;
		xSource.calculateQuantifiers( currentAlgebra );
		return xSource ;
	}

	/*
	 * Fixes the variable declarations of the XSource expression against the prolog variables of its static context.
	 */
	public static void fixVarDecls( XSource xSource ) throws XQueryException
	{
		assert( xSource != null );
		Iterator staticContextVarIt ;
		// Without a static context the fixup gets an empty iterator, so no prolog variable is
		// matched.
		if ( xSource.hasStaticContext() )
		{
			staticContextVarIt = xSource.getStaticContext().getPrologVariables();
		}
		else
		{
			staticContextVarIt = EmptyIterator.Instance ;
		}
		
		// Binds variable references in the source expression to the prolog declarations supplied
		// by the iterator; replaceVariable calls this again after a rename.
		ExprFixupVarDecls.fixupVarDecls( xSource.getExpression() , staticContextVarIt ) ;
	}

	public static Expression getExpression( XOperator xOperator ) throws XQueryException
	{
		assert( xOperator != null );

		// Each kind that owns an expression returns it; kinds that only bind or route variables
		// return null on purpose.
		switch ( xOperator.getOperatorKind() )
		{
			case XOperator.XDJOIN : return ( (XDJoin) xOperator).getExpression() ;
			case XOperator.XEVALUATE:    return ((XEvaluate) xOperator).getExpression() ;
			case XOperator.XEVERY: return ((XEvery) xOperator).getExpression() ;
			case XOperator.XFUNCTION : return ((XFunction) xOperator).getExpression() ;
			case XOperator.XIF: return ((XIf) xOperator).getExpression() ;
			case XOperator.XJOIN: return ((XJoin) xOperator).getExpression() ;
			// These kinds carry no expression, so null here is a normal result, not an error.
			case XOperator.XLET: return null ;   // no exception
			case XOperator.XRENAME: return null ;// no exception
			case XOperator.XRETURN: return null ;   // no exception
			case XOperator.XSEQUENCE: return null ; // no exception
			case XOperator.XSELECT: return ((XSelect) xOperator).getExpression() ;
			case XOperator.XSOME: return ((XSome) xOperator).getExpression() ;
			case XOperator.XSORT: return ((XSort) xOperator).getExpression() ;
			case XOperator.XSOURCE: return ((XSource) xOperator).getExpression() ;
			case XOperator.XTAG: return ((XTag) xOperator).getExpression() ;
			case XOperator.XWINDOW: return null ; // no exception
			case XOperator.XUNGROUP: return null ; // no exception
			case XOperator.XUPDATE: return ((XUpdate) xOperator).getExpression() ;
			// Kinds not listed, XPROJECT and XDECLARE among them, trip the assertion and return
			// null when assertions are off.
			default:
				assert( false ) : "Unexpected operator " + xOperator ;
				return null ;
		}
	}


	public static SourceId getSourceId( XFunction xFunction, AlgebraPrepareContext context )
		throws XQueryException
	{
		assert( xFunction != null ) ;
		assert( context != null ) ;
		
		// A SQL table function is checked first, before any of the flags below, and takes its
		// source id from the call.
		if ( ExprUtil.isSqlTableFunction( xFunction.getExpression(), context ) )
		{
			return SourceId.getSourceId( context, (FunctionCall) xFunction.getExpression() ) ;
		}
		else 
		{
			// A SQL update stores the source id given at construction.
			if ( xFunction.isSqlUpdate() )
			{
				return xFunction.getSourceId() ;
			}
			else if ( xFunction.isPassThrough() )
			{
				// Pass-through calls: an adapter extension gets a new source id named after the
				// adapter's source, any other pass-through is treated as built-in XQuery.
				if ( xFunction.getPassThroughInfo().isSqlAdapterExtension() )
				{
					String passThroughSqlSource = SourceId.getSourceFromSqlAdapterExtension( context );
					return new SourceId( passThroughSqlSource, 1 ) ;
				}
				else
				{
					return SourceId.SOURCEID_BUILTIN_XQUERY ;
				}
				
			}
			else if ( xFunction.isSqlAdapterExtension() )
			{
				// A non-pass-through adapter extension resolves its source id from the call
				// itself.
				return SourceId.getSourceId( context, (FunctionCall) xFunction.getExpression() ) ;
			}
			else if ( xFunction.isExternal() )
			{
				// External function implementation.
				return SourceId.SOURCEID_BUILTIN_XQUERY ;
			}
			else 
			{
				// Remaining case: a user-defined function, whose source id is the one recorded on
				// its algebra, found by the function name.
				Algebra algebra = context.getAlgebra( xFunction.getName() ) ;
				return algebra.getSourceId() ;
			}
		} 
	}
	
	public static SourceId getSourceId( SourceInst sourceInst, AlgebraPrepareContext context ) throws XQueryException
	{
		assert( sourceInst != null ) ;
		assert( sourceInst != SourceInst.SOURCEINST_NONE ) ;
		assert( sourceInst != SourceInst.SOURCEINST_BUILTIN_XQUERY ) ;
		assert( context != null ) ;
		
		// A source instance points at the operator that reads the source, which must be an XSOURCE
		// or an XFUNCTION.
		XOperator xOperator =  sourceInst.getXOperator() ;
		assert( xOperator != null ) ;
		assert( xOperator.getOperatorKind() == XOperator.XSOURCE || xOperator.getOperatorKind() == XOperator.XFUNCTION ) ;
		
		if ( xOperator.getOperatorKind() == XOperator.XSOURCE )
		{
			return ( (XSource) xOperator ).getSourceId() ;
		}
		else
		{
			return AlgebraUtil.getSourceId( (XFunction) xOperator, context ) ;
		}
	}


	/*
	 * This method creates a new set of variables with all declared variables of children xOperatorList.
	 */
	public static Set<String> getAllDeclaredVariablesChildren( XMultiAryOperator xMultiAryOperator )
	{
		assert(  xMultiAryOperator != null ) ;
		
		// Union of the children's declared variables; a name declared by two children appears
		// once.
		Set<String> newSet = new HashSet<String>() ;
		Iterator<XOperator> iterXOperator = xMultiAryOperator.iterator() ;
		XOperator xOperator ;
		while ( iterXOperator.hasNext() )
		{
			xOperator = iterXOperator.next() ;
			newSet.addAll( xOperator.getAllDeclaredVariables() ) ;
		}
		
		return newSet ;
	}

	public static Set<String> getAllDeclaredVariablesChildren( XIf xIf )
	{
		assert(  xIf != null ) ;
		
		int thenChildNrOfVariables = xIf.getThenChild().getAllDeclaredVariables().size() ;
		int elseChildNrOfVariables = xIf.getElseChild().getAllDeclaredVariables().size() ;
		// The set is sized from the sum of both branch counts. Example: then declares 2 and else
		// 0, so a two-slot set is used; both zero returns the shared empty set.
		Set<String> newSet = getVarSet( thenChildNrOfVariables + elseChildNrOfVariables ) ;
		
		// Skipping an empty branch leaves the shared empty set, or the singleton, untouched by a
		// call that would add nothing.
		if ( thenChildNrOfVariables > 0 )
		{
			newSet.addAll( xIf.getThenChild().getAllDeclaredVariables() ) ;
		}
		if ( elseChildNrOfVariables > 0 )
		{
			newSet.addAll( xIf.getElseChild().getAllDeclaredVariables() ) ;
		}
		
		return newSet ;
	}
	
	public static Set<String> getAllExternalVariablesUsedOnce( AlgebraPrepareContext context ) throws XQueryException
	{
		assert( context != null );

		// Two disjoint sets are kept across all algebras: names used exactly once so far, and
		// names ruled out.
		HashSet<String>  setUsedOnce = new HashSet<String>() ;
		HashSet<String>  setUsedMoreThanOnce = new HashSet<String>() ;
		
		XOperator xOperator ;

		Iterator algebraIt = context.getAlgebras(); 
		while ( algebraIt.hasNext() )
		{
			Algebra currentAlgebra = context.getAlgebra( (String) algebraIt.next() );
			assert( currentAlgebra != null ) ;
			
			xOperator = currentAlgebra.getRoot() ;
			assert( xOperator != null );
			
			Set<String> setUsageVariablesUsedOnce = AlgebraGetAllVariablesUsedOnce.getAllVariablesUsedOnce( xOperator, false ) ;
			assert( setUsageVariablesUsedOnce != null );
			
			// Only an algebra containing an XDECLARE contributes; its declared variables are the
			// candidates.
			XDeclare xDeclare = XDeclare.findXDeclare( xOperator );
			if ( xDeclare != null )
			{
				Iterator declaredVariableIt = xDeclare.getAllDeclaredVariables().iterator() ;
			
				String variable ;
				while ( declaredVariableIt.hasNext() )
				{
					variable = (String) declaredVariableIt.next() ;

					// A name already used once in an earlier algebra is seen again, so it moves to
					// the ruled-out set. Example: $x used once in algebras A and B ends up
					// excluded.
					if ( setUsedOnce.contains( variable ) )
					{
						if ( setUsedMoreThanOnce.contains( variable ) )
							continue ;
						else
						{
							boolean removeStatus = setUsedOnce.remove( variable );
							assert removeStatus ;
							boolean addStatus = setUsedMoreThanOnce.add( variable );
							assert addStatus ;
						}
					}
					else
					{
						// A first sighting counts only if this algebra uses it exactly once; zero
						// or several uses rule it out for good.
						if ( ! setUsedMoreThanOnce.contains( variable ) )
						{
							if ( setUsageVariablesUsedOnce.contains( variable ) )
							{
								boolean addStatus = setUsedOnce.add( variable ) ;
								assert addStatus ;
							}
							else
							{
								boolean addStatus = setUsedMoreThanOnce.add( variable );
								assert addStatus ;
							}
						}
					}
				}				
			}
 		}
		// Only names that were used exactly once across every algebra that declares them remain.
		return setUsedOnce ;
		
	}
	
	/*
	 * Returns all variables to all updates to SQL Source for an algebra.
	 */
	public static Set<String> getAllVariablesSqlUpdate( Algebra algebra )
	{
		Set<String> varSqlUpdate = algebra.getAllVariablesSqlUpdate();
		// A null set from the algebra becomes the immutable empty set, so callers can iterate
		// without a null check but must not add to it.
		return ( varSqlUpdate == null ) ? Collections.EMPTY_SET : varSqlUpdate ;
	}

	/*
	 * Returns the names of all prolog variable algebras of the algebra context.
	 */
	public static Set<String> getAllNonExternalPrologVariables( AlgebraPrepareContext context )
	{
		assert( context != null );
		
		Set<String> result = new HashSet<String>() ;
		Iterator nonExternalVariableIt = context.getAlgebras();
		while ( nonExternalVariableIt.hasNext() )
		{
			String name = (String) nonExternalVariableIt.next();
			// Algebra names are unique keys of the context, so each add succeeds, as the assertion
			// checks.
			if ( ( context.getAlgebra( name ) ).getType() == Algebra.ALGEBRA_TYPE_PROLOG )
			{
				boolean status = result.add( name ) ;
				assert status ;
			}		
		}
		
		return result ;
	}

	/*
	 * Returns the number of external variables used once and of a node type.
	 */
	public static int getNrOfExternalPrologVariablesUsedOnceWithXQTypeNode( AlgebraPrepareContext context )
	{
		assert( context != null ) ;
		assert( ((PrepareContextImpl) context).getStaticContext() != null ) ;
		
		StaticContext sc = ((PrepareContextImpl) context).getStaticContext() ;
		
		// The used-once set comes from the context rather than being recomputed with
		// getAllExternalVariablesUsedOnce here.
		Set<String> usedOnceExternalVariables = ((PrepareContextImpl) context).getAllExternalVariablesUsedOnce() ;
		
		int nrOfExternalPrologVariablesUsedOnceWithXQTypeNode = 0 ;
		// With no used-once variables the prolog scan is skipped and the count is 0.
		if ( ! usedOnceExternalVariables.isEmpty() )
		{
			Iterator varDeclIt = sc.getPrologVariables() ;
			while ( varDeclIt.hasNext() )
			{
				VarDecl var = (VarDecl) varDeclIt.next() ;
				// A prolog variable counts only if it is external and its static type is a node
				// type.
				if ( var.isExternal() && var.getXQTypeOrNone().isNode() )
				{
					// Matching uses only the local part of the variable's name, since the
					// used-once set holds plain names.
					if ( usedOnceExternalVariables.contains( var.getName().getLocalPart() ) )
					{
						nrOfExternalPrologVariablesUsedOnceWithXQTypeNode++ ;
					}

				}
			}
		}
		
		return nrOfExternalPrologVariablesUsedOnceWithXQTypeNode ;
	}
	
	/*
	 * Returns the list of all copied variable names to the root of the tree rooted by xTransform.
	 */
	public static ArrayList<String> getAllCopiedVariables( XTransform xTransform )
	{
		assert( xTransform != null ) ;
		
		ArrayList<String> copyVariables = new ArrayList<String>() ;
		// Starts below the transform at its variables child; names are collected depth-first, left
		// before right.
		addAllCopiedVariables( xTransform.getVariablesChild(), copyVariables ) ;
		
		return copyVariables ;
	}

	private static void addAllCopiedVariables( XOperator xOperator, ArrayList<String> list )
	{
		assert( xOperator != null ) ;
		assert( xOperator.getOperatorKind() == XOperator.XLET 
				|| xOperator.getOperatorKind() == XOperator.XDJOIN 
				|| xOperator.getOperatorKind() == XOperator.XJOIN 
				|| xOperator.getOperatorKind() == XOperator.XPROJECT 
				|| xOperator.getOperatorKind() == XOperator.XSOURCE ) ;
		assert( list != null ) ;
		
		// Only copy XLets contribute their bound name; an XSOURCE is accepted by the assertion but
		// adds nothing.
		if ( xOperator.getOperatorKind() == XOperator.XLET )
		{
			XLet xLet = (XLet) xOperator ;
			if ( xLet.isCopy() )
			{
				list.add( xLet.getTargetVariable() ) ;
			}
		}
		else if ( xOperator.getOperatorKind() == XOperator.XPROJECT )
		{
			// Project and join nodes are traversed to reach the XLets beneath them.
			addAllCopiedVariables( ( (XProject) xOperator).getChild(), list ) ;
		}
		else if ( xOperator.getOperatorKind() == XOperator.XDJOIN || xOperator.getOperatorKind() == XOperator.XJOIN )
		{
			XJoinOperator xJoin = (XJoinOperator) xOperator ;
			addAllCopiedVariables( xJoin.getLeftChild(), list ) ;
			addAllCopiedVariables( xJoin.getRightChild(), list ) ;
		}
	}
	
	/*
	 * Returns all copied variable names to the root of the tree rooted by xTransform as a Map.
	 * 
	 * The variable name on the left of the map is the root variable name and on the right is 
	 *  is the variable name the additional XLET with the same root variable name.
	 */
	public static Map<String,String> getAllVariablesToCopy( XTransform xTransform )
	{
		assert( xTransform != null ) ;
		
		HashMap<String,String> copyVariables = new HashMap<String,String>() ;
		// Same traversal as getAllCopiedVariables, but pairing each copy with the variable it
		// copies.
		addVariablesToCopy( xTransform.getVariablesChild(), copyVariables ) ;
		
		return copyVariables ;
	}

	private static void addVariablesToCopy( XOperator xOperator, Map<String,String> map )
	{
		assert( xOperator != null ) ;
		assert( xOperator.getOperatorKind() == XOperator.XLET 
				|| xOperator.getOperatorKind() == XOperator.XDJOIN 
				|| xOperator.getOperatorKind() == XOperator.XJOIN 
				|| xOperator.getOperatorKind() == XOperator.XPROJECT 
				|| xOperator.getOperatorKind() == XOperator.XSOURCE ) ;
		assert( map != null ) ;
		
		if ( xOperator.getOperatorKind() == XOperator.XLET )
		{
			XLet xLet = (XLet) xOperator ;
			if ( xLet.isCopy() )
			{
				// A copy XLet must sit over an XUngroup; the ungroup's source is the root variable
				// being copied.
				assert( xLet.getChild().getOperatorKind() == XOperator.XUNGROUP ) ;
				String rootVarName = ( (XUngroup) xLet.getChild() ).getSourceVariable() ;
				String copyVarName = xLet.getTargetVariable() ;
				
				// Maps root variable to copy variable; a later copy of the same root replaces the
				// earlier entry.
				map.put( rootVarName, copyVarName ) ;
			}
		}
		else if ( xOperator.getOperatorKind() == XOperator.XPROJECT )
		{
			addVariablesToCopy( ( (XProject) xOperator).getChild(), map ) ;
		}
		else if ( xOperator.getOperatorKind() == XOperator.XDJOIN || xOperator.getOperatorKind() == XOperator.XJOIN )
		{
			XJoinOperator xJoin = (XJoinOperator) xOperator ;
			addVariablesToCopy( xJoin.getLeftChild(), map ) ;
			addVariablesToCopy( xJoin.getRightChild(), map ) ;
		}
	}
	
	public static SqlAdapterConfig getSqlAdapterConfig( MediatorConfig mediatorConfig )
	{
		assert( mediatorConfig != null ) ;
		assert( isOneSqlAdapterConfig( mediatorConfig ) ) ;
		
		// Valid only when exactly one SQL adapter is configured, which the assertion checks; that
		// adapter is at index 0.
		return (SqlAdapterConfig) mediatorConfig.getSqlAdaptersConfig().get(0) ;
	}

	public static SqlAdapterConfig getSqlAdapterConfig( AlgebraPrepareContext context )
	{
		assert( context != null ) ;
		return getSqlAdapterConfig( context.getConnection().getMediatorConfig() ) ;
	}

	public static XMLConnection getXMLConnection( AlgebraPrepareContext context, String configName )
	{
		assert( context != null ) ;
		assert( context.getConnection() != null ) ;
		assert( configName != null ) ;

		// Looks up a source connection by configuration name through the mediator connection.
		return context.getConnection().getConnectionByName( configName ) ;
	}

	public static Set<String> getVarSet( int nrOfVar )
	{
		assert( nrOfVar >= 0 );
		// Picks a set sized for the expected count: 0 gives the immutable empty set, which rejects
		// adds, 1 a singleton set, anything larger a fixed-size set.
		if ( nrOfVar == 0 )
			return (Set<String>) Collections.EMPTY_SET ;
		else if ( nrOfVar == 1 )
			return new VarSingleton();
		else
			return new VarFixedSizedSet( nrOfVar );
	}

	public static void addExpressionLocationMapping( String oldLocation, String newLocation, Algebra algebra )
	{
		assert( oldLocation != null );
		assert( newLocation != null );
		assert( oldLocation.compareTo( newLocation ) != 0 );
		assert ( algebra != null );
		assert( algebra.getAlgebraPrepareContext() != null ) ;
		assert( algebra.getAlgebraPrepareContext().getStaticContext() != null ) ;
		
		// Registers newLocation as an alias for oldLocation in the static context's location
		// mapping.
		algebra.getAlgebraPrepareContext().getStaticContext().addExpressionLocationMappingAlias( oldLocation, newLocation ) ;
	}

	public static Boolean getExpressionSupportedBySource ( XEvaluate xEvaluate, SourceId  sourceId )
	{
		assert( xEvaluate != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		// Each typed overload just asserts a single concrete source and reads the per-source flag
		// from the operator's ExprInfo.
		return AlgebraUtil.getExpressionSupportedBySource ( xEvaluate.getExprInfo(), sourceId ) ;
	}

	public static Boolean getExpressionSupportedBySource ( XFunction xFunction, SourceId  sourceId )
	{
		assert( xFunction != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		return AlgebraUtil.getExpressionSupportedBySource( xFunction.getExprInfo(), sourceId ) ;
	}
	
	public static Boolean getExpressionSupportedBySource ( XIf xIf, SourceId  sourceId )
	{
		assert( xIf != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		return AlgebraUtil.getExpressionSupportedBySource( xIf.getExprInfo(), sourceId ) ;
	}
	
	public static Boolean getExpressionSupportedBySource ( XJoinOperator xJoinOperator, SourceId sourceId )
	{
		assert( xJoinOperator != null ) ;
		assert( xJoinOperator.getExpression() != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		return AlgebraUtil.getExpressionSupportedBySource( xJoinOperator.getExprInfo(), sourceId ) ;
	}
	
	public static Boolean getExpressionSupportedBySource ( XSelect xSelect, SourceId  sourceId )
	{
		assert( xSelect != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		return AlgebraUtil.getExpressionSupportedBySource( xSelect.getExprInfo(), sourceId ) ;
	}
	
	public static Boolean getExpressionSupportedBySource ( XTag xTag, SourceId  sourceId )
	{
		assert( xTag != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		return AlgebraUtil.getExpressionSupportedBySource( xTag.getExprInfo(), sourceId ) ;
	}	
	
	/*
	 * Either the Expression can be pushed down or not.
	 */
	private static Boolean getExpressionSupportedBySource( ExprInfo exprInfo, SourceId  sourceId )
	{
		assert( exprInfo != null ) ;
		assert( sourceId != null ) ;

		// The answer is read from the ExprInfo's record for this source id.
		return exprInfo.getSupportedBySource( sourceId ) ;
	}
	
	public static boolean isSupportedBySource ( AlgebraPrepareContext psvisContext, SourceId sourceId )
	{
		assert( psvisContext != null ) ;
		assert( sourceId != null ) ;
		assert( sourceId != SourceId.SOURCEID_NONE ) ;
		
		// True only when the context is supported and the source is a file or the built-in XQuery
		// source; an SQL source always gives false.
		boolean result = false ;
		if ( psvisContext.isSupported() )
		{
			// The assertion requires the context's own source to be a file or built-in when it is
			// supported.
			assert( psvisContext.getSourceId().isFile() || psvisContext.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY ) ;
			// For now the built-in is the same as a source.
			if ( sourceId.isFile() || sourceId == SourceId.SOURCEID_BUILTIN_XQUERY )
			{
				result = true ; 
			}
		}
		
		return result ;
	}

	public static boolean isTypeSwitch( XIf xIf )
	{
		assert( xIf != null ) ;
		boolean result = false ;
		// The if is treated as a typeswitch when its condition is an instance-of expression.
		if ( xIf.getExpression().getExpressionKind() == Expression.INSTANCEOF_EXPR )
		{
			result = true ;
		}
		return result ;
	}	
	
	public static void setExpressionSupportedBySource ( XEvaluate xEvaluate
													  , SourceId sourceId
													  , boolean supported )
	{
		assert( xEvaluate != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;

		// Each typed setter asserts a single concrete source and records the flag in the
		// operator's ExprInfo.
		setExpressionSupportedBySource ( xEvaluate.getExprInfo(), sourceId, supported ) ;
	}

	public static void setExpressionSupportedBySource ( XFunction xFunction
	  													  , SourceId sourceId
	  													  , boolean supported )
	{
		assert( xFunction != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		setExpressionSupportedBySource ( xFunction.getExprInfo(), sourceId, supported ) ;
	}

	public static void setExpressionSupportedBySource ( XIf xIf
	        											  , SourceId sourceId
	        											  , boolean supported )
	{
		assert( xIf != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		setExpressionSupportedBySource ( xIf.getExprInfo(), sourceId, supported ) ;
	}

	public static void setExpressionSupportedBySource ( XJoinOperator xJoinOperator
      												  , SourceId sourceId
      												  , boolean supported )
	{
		assert( xJoinOperator != null ) ;
		assert( xJoinOperator.getExpression() != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		setExpressionSupportedBySource ( xJoinOperator.getExprInfo(), sourceId, supported ) ;
	}
	
	public static void setExpressionSupportedBySource ( XSelect xSelect
			                                          , SourceId sourceId
			                                          , boolean supported )
	{
		assert( xSelect != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		setExpressionSupportedBySource ( xSelect.getExprInfo(), sourceId, supported ) ;
	}
	
	public static void setExpressionSupportedBySource ( XTag xTag
            , SourceId sourceId
            , boolean supported )
    {
		assert( xTag != null ) ;
		assert( sourceId != null ) ;
		assert( AlgebraUtil.isSingleSource( sourceId ) ) ;
		
		setExpressionSupportedBySource ( xTag.getExprInfo(), sourceId, supported ) ;
    }
	
	private static void setExpressionSupportedBySource ( ExprInfo exprInfo
			                                           , SourceId sourceId
			                                           , boolean supported )
	{
		// ExprInfo takes the flag first and the source id second, the reverse of this method's
		// parameters.
		exprInfo.setSupportedBySource( supported, sourceId ) ;
	}

	/*
	 * This method creates 1 XML Update batch for each target name in 'allVariablesSqlUpdate'
	 * and adds these batches to the update batch context.
	 */
	public static void createAllXMLUpdateBatch ( AlgebraPrepareContext context
                                               , Set<String> allVariablesSqlUpdate ) throws XQueryException
    {
		assert( context != null );
		assert( context.isSqlUpdate() ) ;
		assert( context.getUpdateBatchContext() != null );
		assert( allVariablesSqlUpdate != null );
		assert( ! allVariablesSqlUpdate.isEmpty() );
		
		// Requires a context prepared for SQL updates that already holds an update batch context.
		UpdateBatchContext updateBatchContext = context.getUpdateBatchContext() ;
		MediatorConnection connection = context.getConnection() ;
		assert( connection != null ) ;
		
		String targetSource ;
		XMLUpdateBatch xmlUpdateBatch ;

		// Each name in the set is used both as the connection name to open the batch on and as the
		// key it is stored under.
		Iterator<String> targetsNameIt = allVariablesSqlUpdate.iterator();
		while ( targetsNameIt.hasNext() )
		{
			targetSource = targetsNameIt.next() ;
			
			// The batch is created on the connection registered under that name.
			xmlUpdateBatch = AlgebraUtil.getXMLUpdateBatch( connection, targetSource ) ;
			assert( xmlUpdateBatch != null );
			
			updateBatchContext.addXMLUpdateBatch( targetSource, xmlUpdateBatch ) ;
		}
		
    }

	private static XMLUpdateBatch getXMLUpdateBatch( MediatorConnection connection, String targetSource ) throws XQueryException
	{
		assert( connection != null );
		assert( targetSource != null );
		
		XMLConnection sourceConnection = connection.getConnectionByName( targetSource ) ;
		assert( sourceConnection != null );
		
		// The source connection creates the batch; its result is asserted to be non-null.
		XMLUpdateBatch xmlUpdateBatch = sourceConnection.createXMLUpdateBatch() ;
		assert( xmlUpdateBatch != null );
		
		return xmlUpdateBatch ;
	}

	public static Set<Algebra> getAllAlgebraCalledOnce( AlgebraPrepareContext context ) throws XQueryException
	{
		// Scans every algebra in the context and keeps those flagged as called once.
		Set<Algebra> resultSet = new HashSet<Algebra>() ;
		Iterator<String> itAlgebra = context.getAlgebras() ;
		
		while ( itAlgebra.hasNext() )
		{
			Algebra algebra = context.getAlgebra( itAlgebra.next() ) ;
			if ( algebra.isCalledOnce() )
			{
				resultSet.add( algebra ) ;
			}
		}
		
		return resultSet ;
	}
	
	/*
	 * Returns the names of the algebras referenced by the algebra 'fqn' that are called only once.
	 */
	public static List<String> getAllAlgebraCalledOnce( AlgebraPrepareContext context, String fqn ) throws XQueryException
	{
		assert( context != null ) ;
		assert( fqn != null ) ;
		assert( context.getAlgebra( fqn ) != null ) ;
		
		// Unlike the overload above, only algebras referenced by the named one are considered, and
		// their names are returned in the set's iteration order.
		Set<Algebra> calledSet = context.getAlgebra( fqn ).getAllAlgebraReferences() ;
		
		ArrayList<String> resultSet = new ArrayList<String>() ;
		Iterator<Algebra> itAlgebra = calledSet.iterator() ;
		while ( itAlgebra.hasNext() )
		{
			Algebra algebra = itAlgebra.next() ;
			if ( algebra.isCalledOnce() )
			{
				resultSet.add( algebra.getName() ) ;
			}
		}
		
		return resultSet ;
	}

	public static Set<String> getAllVariablesUsedOnce( Map<String,Counter> qMap ) throws XQueryException
	{
		assert( qMap != null ) ;
		 
		// An empty map returns the immutable empty set; otherwise only keys whose counter is one
		// are kept.
		if ( ! qMap.isEmpty() )
		{
			return Counter.getAllKeyWithCounterOne( qMap ) ;
		}
		return Collections.EMPTY_SET ;
	}

	private static XOperator getRoot( Algebra subAlgebra, XProject xProjContext ) throws XQueryException
	{
		assert( subAlgebra != null ) ;
		assert( subAlgebra.getRoot() != null ) ;
		assert( subAlgebra.getType() != Algebra.ALGEBRA_TYPE_VIEW ) ;
		assert( xProjContext != null ) ;
		
		// The sub-algebra's root is used only to look up the static types of the context
		// variables.
		XOperator algebraRoot = subAlgebra.getRoot() ;
		
		// With no external variables the context XProject is returned as the view root unchanged.
		Set<String> contextVariables = xProjContext.getAllExternalVariables() ;
		XOperator newRoot = xProjContext ;
		// Without external variables no XDJOIN is needed; otherwise an XDECLARE is joined on the left branch.
		if ( ! contextVariables.isEmpty() )
		{
			// for the external variables, we add an XDECLARE operator.
			XDeclare xDeclare = new XDeclare() ;
			// Each outside variable of the context becomes a prolog VarDecl in one XDECLARE.
			Iterator<String> contextVariablesIt = contextVariables.iterator() ;
			while ( contextVariablesIt.hasNext() )
			{
				String contextVariable = contextVariablesIt.next() ;
				
				QName qName = new QName( contextVariable ) ;
				// Declarations are built with only a local name from the variable string.
				VarDecl var = new VarDecl( VarDecl.PROLOG, qName );
				
				// If it is a reference to another algebra, then it is not external.
				Algebra referenceAlgebra = subAlgebra.getAlgebraPrepareContext().getAlgebra( contextVariable ) ;
				// A name that is itself an algebra in the context, such as another prolog
				// variable, is marked not external.
				if ( referenceAlgebra != null )
				{
					var.setExternal( false ) ;
				}
				
				// The type of each variable is read from the sub-algebra's root and must be found
				// there.
				XQType varType = AlgebraGetXQTypeVariable.getXQTypeVariable( algebraRoot, contextVariable );
				assert( varType != null ) ;
				var.setXQType( varType ) ;
				
				XDeclare.Var varSetDeclare = new XDeclare.Var( var ) ;
				
				xDeclare.addVariable( varSetDeclare );
			}
			// Variables before quantifiers, as in the factories, before the declare is joined.
			xDeclare.calculateVariables();
			xDeclare.calculateQuantifiers( subAlgebra ) ;
			
			// Add an XDJOIN on top of the new XDECLARE node and the context XPROJECT.
			XDJoin xDJoin = AlgebraUtil.createXDJoinVarQfyCal( xDeclare, xProjContext, subAlgebra );
			
			// Add an XPROJECT on top
			XProject xProject = AlgebraUtil.createXProjectVarQfyCal( xProjContext.getVariables(), xDJoin, subAlgebra ) ;
			
			// Resulting shape: XProject over XDJoin(XDeclare, context XProject); isLink recognises
			// this shape.
			newRoot = xProject ;
		}
		
		return newRoot ;
	}

	public static Algebra getView( Algebra subAlgebra, XProject xProjectSubAlgebra ) throws XQueryException
	{
		assert( subAlgebra != null ) ;
		assert( subAlgebra.getType() != Algebra.ALGEBRA_TYPE_VIEW ) ;
		assert( subAlgebra.getAlgebraPrepareContext() != null );
		assert( subAlgebra.getRoot() != null ) ;
		assert( xProjectSubAlgebra != null ) ;
		assert( subAlgebra.getRoot() != xProjectSubAlgebra ) ;

		// The view root is built from the context XProject, which must not be the sub-algebra's
		// own root.
		XOperator viewRoot = getRoot( subAlgebra, xProjectSubAlgebra );
		
		// The view reuses the sub-algebra's name, module URI, location URI and context but has its
		// own root and the VIEW type.
		return new Algebra( Algebra.ALGEBRA_TYPE_VIEW
				          , subAlgebra.getName()
				          , subAlgebra.getModuleURI()
				          , subAlgebra.getLocationURI()
				          , viewRoot
				          , subAlgebra.getAlgebraPrepareContext() ) ;
	}
	

	public static Set<FunctionDecl> getAllUdf( Algebra algebra ) throws XQueryException
	{
		assert( algebra != null ) ;
		
		// Every XFunction of the algebra is collected; only calls that are not built-in contribute
		// their declaration.
		ArrayList<XFunction> xFunctionList = AlgebraGetAllXFunction.getAllXFunction( algebra );
		HashSet<FunctionDecl> setUdf = new HashSet<FunctionDecl>() ;
		
		Iterator<XFunction> it = xFunctionList.iterator() ;
		XFunction xFunction ;
		FunctionCall fnCall ;
		while ( it.hasNext() )
		{
			xFunction = it.next() ;
			fnCall = (FunctionCall) xFunction.getExpression() ;
			// The set keeps each declaration once even if it is called several times.
			if ( ! fnCall.isBuiltInFunction() )
			{
				setUdf.add( xFunction.getFunctionDeclaration() ) ;
			}
		}
		return setUdf ;
	}

	public static void removeAlgebra( String fqnAlgebra
                                    , AlgebraPrepareContext context
                                    , boolean removeDeclaration )
    {
		assert( fqnAlgebra != null ) ;
		assert( context != null ) ;
		assert( context.getAlgebra( fqnAlgebra ) != null );
		assert( context.getAlgebra( fqnAlgebra ).getType() != Algebra.ALGEBRA_TYPE_MAIN );
		
		// The main algebra may never be removed; the assertions check this before and after
		// removal.
		Algebra algebra = context.removeAlgebra( fqnAlgebra );
		assert( algebra != null );
		assert( algebra.getType() != Algebra.ALGEBRA_TYPE_MAIN );
		
		// When asked, the declaration is also dropped from the module that owns it.
		if ( removeDeclaration )
		{
			// A function algebra is removed from its module by name and number of parameters, so
			// other overloads of the same name stay.
			if ( algebra.getType() == Algebra.ALGEBRA_TYPE_FUNCTION )
			{
				StaticContext sc = context.getStaticContext() ;
				
				// This is a user defined function...
				FunctionDecl udf = (FunctionDecl) algebra.getOriginalExpression();
				QName udfName = udf.getName();
				int nrOfParameters = udf.nrOfParameters() ;
				
				ModuleStaticContext msc = sc.getModuleOfFunction( udfName, nrOfParameters ) ;
				msc.removeUserDefinedFunction( udfName, nrOfParameters );
				
			}
			else
			{
				// This is a variable...
				QName varName = ( (VarDecl) algebra.getOriginalExpression() ).getName();
				// Any other algebra type is handled as a variable, so its original expression must
				// be a VarDecl.
				ModuleStaticContext msc = context.getStaticContext().getModuleOfVariable( varName );
				msc.removeVariable( varName );
			}
		}
    }

	public static void removeAllAlgebra( List<String> fqnList
                                       , AlgebraPrepareContext context
                                       , boolean removeDeclaration )
	{
		assert( fqnList != null ) ;
		assert( ! fqnList.isEmpty() ) ;
		assert( ! fqnList.contains( ":main:" ) );
		assert( context != null ) ;
		
		// Each name is removed in list order with the same removeDeclaration choice.
		Iterator<String> itFqn = fqnList.iterator();
		while ( itFqn.hasNext() )
		{
			AlgebraUtil.removeAlgebra( itFqn.next(), context, removeDeclaration );				
		}
	}

	public static void generateInitialAlgebras( AlgebraPrepareContext context
                                              , Expression initialExpr
                                              , boolean doNormalization ) throws XQueryException
	{
		assert( context != null );
		assert( context.getStaticContext() != null );
		assert( context.getTypeVisitor() != null );
		assert( initialExpr != null );
		
		Expression expr = initialExpr ;
		
		// The normalization timer is started and stopped even when normalization is skipped, so
		// the start and stop calls stay paired.
		LogTimer.start( "Mediator normalization" );
		if ( doNormalization )
		{
			expr = Normalize.normalize( context, initialExpr );
		}
		LogTimer.stop() ;

		LogTimer.start( "Mediator generate algebras" );
		// Logs the expression that is actually used, normalized or not.
		expr.log( logger, "Prepare main query body" );
		
		// The generator registers the algebras it builds in the context, where getMainAlgebra
		// later reads ":main:".
		AlgebraGenerator.generate( context, expr );
		LogTimer.stop() ;
    }

	public static boolean replaceVariable( XDeclare xDeclare, String oldVariable, String newVariable )
      	throws XQueryException
    {
		assert( xDeclare != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		assert( ! xDeclare.getAllDeclaredVariables().contains( newVariable ) ) ;
		assert( ! xDeclare.getAllExternalVariables().contains( newVariable ) ) ;
		
		boolean hasChanged = false ;
		
		XDeclare.Var var ;
		// Every declared variable whose bound name equals oldVariable is renamed; the loop does
		// not stop at the first match.
		Collection<XDeclare.Var> variables = xDeclare.getVariables().values() ;
		Iterator<XDeclare.Var> it = variables.iterator() ;
		while ( it.hasNext() )
		{
			var = it.next() ;
			assert( var.getTargetVariable().compareTo( newVariable ) != 0 ) ;
			if ( var.getTargetVariable().compareTo( oldVariable ) == 0 )
			{
				var.setTargetVariable( newVariable );
				hasChanged = true ;
			}
		}
		
		return hasChanged ;
    }

	/**
	 * Joins have no own bound variable, so only the predicate expression is rewritten, through the
	 * shared XJoinOperator helper.
	 */
	public static boolean replaceVariable( XDJoin xDJoin, String oldVariable, String newVariable, boolean isRhsChanged )
		throws XQueryException
    {
		// Case for DJOIN is the same as JOIN.
		return AlgebraUtil.replaceVariable( (XJoinOperator) xDJoin, oldVariable, newVariable, isRhsChanged );
    }

	/**
	 * Leaf operators share one rule: rename the bound variable if it matches, otherwise rewrite
	 * the expression.
	 */
	public static boolean replaceVariable( XEvaluate xEvaluate, String oldVariable, String newVariable )
		throws XQueryException
    {
		// Same as for the other leaf operators
		return AlgebraUtil.replaceVariable( (XLeafOperator) xEvaluate, oldVariable, newVariable ) ;
    }

	public static boolean replaceVariable( XEvery xEvery, String oldVariable, String newVariable )
		throws XQueryException
    {
		// Same as for XSOME
		return AlgebraUtil.replaceVariable( (XQuantify) xEvery, oldVariable, newVariable ) ;
    }

	public static boolean replaceVariable( XFunction xFunction, String oldVariable, String newVariable )
		throws XQueryException
    {
		// Same as for the other leaf operators
		return AlgebraUtil.replaceVariable( (XLeafOperator)xFunction, oldVariable, newVariable ) ;
    }

	public static boolean replaceVariable( XIf xIf, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xIf != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
		// The bound name has priority; the condition expression is rewritten only when the target
		// variable did not match.
		if ( xIf.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xIf.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		else
		{
			Expression expr = xIf.getExpression();
			if ( ExprReplaceVarName.replace( expr, oldVariable, newVariable ) )
			{
				xIf.setExpression( expr );
				hasChanged = true ;
			}
		}
		return hasChanged ;
    }

	public static boolean replaceVariable( XJoin xJoin, String oldVariable, String newVariable, boolean isRhsChanged )
		throws XQueryException
	{
		// Same shared join helper as XDJoin.
		return replaceVariable( (XJoinOperator) xJoin, oldVariable, newVariable, isRhsChanged );
	}
	
	public static boolean replaceVariable( XLet xLet, String oldVariable, String newVariable )
		throws XQueryException
	{
		assert( xLet != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		assert( ! xLet.getAllDeclaredVariables().contains( newVariable ) ) ;
	
		boolean hasChanged = false ;
		// Target first, then source; at most one of them is renamed per call.
		if ( xLet.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xLet.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		else if ( xLet.getSourceVariable().compareTo( oldVariable ) == 0 )
		{
			xLet.setSourceVariable( newVariable );
			hasChanged = true ;
		}
		
		return hasChanged ;
	}

	public static boolean replaceVariable( XProject xProject, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xProject != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
		Set<String> projectVariables = xProject.getVariables() ;
		
		// The project's visible set is edited in place.
		if ( projectVariables.contains( oldVariable) )
		{
			boolean status = projectVariables.remove( oldVariable ) ;
			assert status ;
			
			// If newVariable is already visible, oldVariable is just removed and the result stays
			// false. Example: {a, b} renaming a to b leaves {b} and returns false.
			if ( ! projectVariables.contains( newVariable ) )
			{
				status = projectVariables.add( newVariable ) ;
				assert status ;
				hasChanged = true ;
			}
		}
		return hasChanged ;
    }

	public static boolean replaceVariable( XRename xRename, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xRename != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		assert( ! xRename.getAllDeclaredVariables().contains( newVariable ) ) ;
	
		boolean hasChanged = false ;
		// Checked in order target, positional, source; only the first match is renamed.
		if ( xRename.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xRename.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		else if ( xRename.hasPositionalVariable() && xRename.getPositionalVariable().compareTo( oldVariable ) == 0 )
		{
			xRename.setPositionalVariable( newVariable );
			hasChanged = true ;
		}
		else if ( xRename.getSourceVariable().compareTo( oldVariable ) == 0 )
		{
			xRename.setSourceVariable( newVariable );
			hasChanged = true ;
		}
		
		return hasChanged ;
    }

	public static boolean replaceVariable( XReturn xReturn, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xReturn != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		
		boolean hasChanged = false ;
		// A return only exposes its target variable, so nothing else is checked.
		if ( xReturn.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xReturn.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		return hasChanged ;
    }

	public static boolean replaceVariable( XSelect xSelect, String oldVariable, String newVariable, boolean isRhsChanged )
		throws XQueryException
    {
		assert( xSelect != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;

		boolean hasChanged = false ;
		
		Expression expr = xSelect.getExpression();
		// isRhsChanged is passed through to the expression rewriter unchanged.
		if ( ExprReplaceVarName.replace( expr, oldVariable, newVariable, isRhsChanged ) )
		{
			xSelect.setExpression( expr );
			hasChanged = true ;
		}
		return hasChanged ;
    }

	public static boolean replaceVariable( XSequence xSequence, String oldVariable, String newVariable )
		throws XQueryException
	{
		assert( xSequence != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		
		boolean hasChanged = false ;
		// Only the bound name of the sequence is checked; its children are left alone.
		if ( xSequence.getTargetVariable().compareTo( oldVariable ) == 0 )
		{			
			xSequence.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		return hasChanged ;
	}
	
	public static boolean replaceVariable( XSome xSome, String oldVariable, String newVariable )
		throws XQueryException
	{
		// Same as for XEVERY
		return AlgebraUtil.replaceVariable( (XQuantify) xSome, oldVariable, newVariable ) ;
	}

	public static boolean replaceVariable( XSort xSort, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xSort != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
		// The order-by clause is rewritten as a whole and stored back.
		OrderByClause expr = xSort.getExpression();
		if ( ExprReplaceVarName.replace( expr, oldVariable, newVariable ) )
		{
			xSort.setExpression( expr );
			hasChanged = true ;
		}
		return hasChanged ;
    }

	public static boolean replaceVariable( XSource xSource, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xSource != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		assert( ! xSource.getAllDeclaredVariables().contains( newVariable ) ) ;
		assert( ! xSource.getAllExternalVariables().contains( newVariable ) ) ;
		
		boolean hasChanged = false ;

		String refVariable ;
		// The FLWOR check decides whether the source has a separate target variable to rename.
		int exprKind = xSource.getExpression().getExpressionKind() ;
		if ( exprKind != Expression.FLWOR_EXPR )
		{
			// A non-FLWOR source binds a target variable; if it matches, the expression is not
			// rewritten in this call.
			refVariable = xSource.getTargetVariable() ;
			if ( refVariable.compareTo( oldVariable ) == 0 )
			{
				xSource.setTargetVariable( newVariable ) ;
				hasChanged = true ;
			}
		}
		else
		{
			// A FLWOR source has no separate target here, and setExpression with the FLWOR is used
			// below instead.
			refVariable = null ;   // The reset at the end: xSource.setExpression( (FLWORExpr) expr ) ;
		}
		Expression expr = xSource.getExpression();
		
		// The expression is rewritten only when the target variable did not match.
		if (   ! hasChanged && ExprReplaceVarName.replace( expr, oldVariable, newVariable ) )
		{
			// A non-FLWOR expression is stored back together with its target variable.
			if ( exprKind != Expression.FLWOR_EXPR )
			{
				xSource.setExpression( expr, refVariable ) ;
			}
			else
			{
				xSource.setExpression( (FLWORExpr) expr ) ;
			}
			// When the old name is an external variable of the source, its declaration in the main
			// module is renamed too.
			if ( xSource.getAllExternalVariables().contains( oldVariable ) )
			{
				// The declaration is removed while it still has its old name, renamed in place,
				// then added back, so the lookup and the removal both use the old name.
				ModuleStaticContext mainModule = xSource.getMainModule() ;
				QName varNameQName = new QName( oldVariable ) ;
				// First get the VarDecl and its name.
				VarDecl var = mainModule.getVariable( varNameQName ) ;
				// remove it
				mainModule.removeVariable( varNameQName ) ;
				// update the name qname in vardecl
				var.getName().setLocalPart( newVariable ) ;
				// add it back to the static context
				mainModule.addVariable( var ) ;
			}
			// Variable references in the rewritten expression are rebound against the prolog
			// declarations after the rename.
			AlgebraUtil.fixVarDecls( xSource ) ;
			// The set of external SQL update variables is edited in place so it follows the
			// rename.
			Set<String> allExternalVariableSqlUpdate = xSource.getAllExternalVariablesSqlUpdate() ;
			if ( allExternalVariableSqlUpdate.contains( oldVariable ) )
			{
				boolean status = allExternalVariableSqlUpdate.remove( oldVariable ) ;
				assert status ;
				status = allExternalVariableSqlUpdate.add( newVariable ) ;
				assert status ;
			}
			
			// Marked changed once the rewrite succeeded, whether or not the module or SQL update
			// set needed updating.
			hasChanged = true ;
		}
		
		
		return hasChanged ;
    }

	public static boolean replaceVariable( XTag xTag, String oldVariable, String newVariable )
		throws XQueryException
    {
		// Same as for the other leaf operators
		return AlgebraUtil.replaceVariable( (XLeafOperator) xTag, oldVariable, newVariable ) ;
    }

	public static boolean replaceVariable( XUngroup xUngroup, String oldVariable, String newVariable )
		throws XQueryException
    {
		assert( xUngroup != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
		assert( ! xUngroup.getAllDeclaredVariables().contains( newVariable ) ) ;
		assert( ! xUngroup.getAllExternalVariables().contains( newVariable ) ) ;
	
		boolean hasChanged = false ;
		// Target first, then source; only one is renamed per call.
		if ( xUngroup.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xUngroup.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		else if ( xUngroup.getSourceVariable().compareTo( oldVariable ) == 0 )
		{
			xUngroup.setSourceVariable( newVariable ) ;
			hasChanged = true ;
		}
		
		return hasChanged ;
    }

	/**
	 * Same leaf rule as XEvaluate, XFunction and XTag.
	 */
	public static boolean replaceVariable( XUpdate xUpdate, String oldVariable, String newVariable )
		throws XQueryException
    {
		// Same as for the other leaf operators
		return AlgebraUtil.replaceVariable( (XLeafOperator) xUpdate, oldVariable, newVariable ) ;
    }
    

	/*
	 * This method replaces the occurences of the variable oldVariable by newVariable in the join expression.
	 */
     /*
      * This method is used as a helper method for the following methods:
      *      - XJOIN 
      *      - XDJOIN 
      *      These operator have more than one XOperator children; each operator has its own 
      *         sub-hierarchy but both can share common Expression.
      */
	private static boolean replaceVariable( XJoinOperator xJoinOperator, String oldVariable, String newVariable, boolean isRhsChanged )
		throws XQueryException
	{
		assert( xJoinOperator != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;

		// The join may have no expression.
		Expression expr = xJoinOperator.getExpression();
		// A join without a predicate has nothing to rename and yields false.
		if ( expr != null && ExprReplaceVarName.replace( expr, oldVariable, newVariable, isRhsChanged ) )
		{
			xJoinOperator.setExpression( expr );
			hasChanged = true ;
		}
		
		return hasChanged ;
	}
	

	/**
	 *  Definition: An operator (other that XLET) that declare a variable is called a leaf.
	 * 
	 *  The method updates the target variable of the operator, or else the variable
	 *   in expr.
	 *   
	 * @param xOperator XLeafOperator
	 * @param oldVariable String
	 * @param newVariable String
	 * @return boolean
	 * @throws XQueryException
	 */
	private static boolean replaceVariable( XLeafOperator xOperator, String oldVariable, String newVariable )
		throws XQueryException
	{
		assert( xOperator != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
		Expression expr = xOperator.getExpression();
		
		// easy case first: variable is in the RHS.
		if ( xOperator.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xOperator.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		// General case: exist in the expression...
		else if ( ExprReplaceVarName.replace( expr, oldVariable, newVariable, true ) )
		{
			// The expression rewrite is always called with isRhsChanged true for leaves.
			xOperator.setExpression( expr );
			hasChanged = true ;
		}
		
		return hasChanged ;
	}

	/*
	 * Shared by XEVERY and XSOME.
	 */
	private static boolean replaceVariable( XQuantify xQuantify, String oldVariable, String newVariable )
		throws XQueryException
	{
		assert( xQuantify != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
		// Shared by every and some: the bound variable first, otherwise the quantified expression.
		if ( xQuantify.getTargetVariable().compareTo( oldVariable ) == 0 )
		{
			xQuantify.setTargetVariable( newVariable );
			hasChanged = true ;
		}
		else
		{
			Expression expr = xQuantify.getExpression();
			if ( ExprReplaceVarName.replace( expr, oldVariable, newVariable ) )
			{
				xQuantify.setExpression( expr );
				hasChanged = true ;
			}
		}
		
		return hasChanged ;
	}

	public static boolean replaceVariable( XWindow xWindow, String oldVariable, String newVariable )
	throws XQueryException
	{
		assert( xWindow != null ) ;
		assert( oldVariable != null ) ;
		assert( newVariable != null ) ;
		assert( oldVariable.compareTo( newVariable ) != 0 ) ;
	
		boolean hasChanged = false ;
	
		// Checked in fixed order: target, source, then each optional start and end variable that
		// is present; only the first match is renamed.
		if ( xWindow.getTargetVariable().compareTo( oldVariable ) == 0 )
			{
				xWindow.setTargetVariable( newVariable );
				hasChanged = true ;
			}
		else if ( xWindow.getSourceVariable().compareTo( oldVariable ) == 0 )
			{
				xWindow.setSourceVariable( newVariable );
				hasChanged = true ;
			}
		else if ( xWindow.hasStartItem() && xWindow.getStartItem().compareTo( oldVariable ) == 0 )
			{
				xWindow.setStartItem( newVariable );
				hasChanged = true ;
			}
		else if ( xWindow.hasStartItemPosition() && xWindow.getStartItemPosition().compareTo( oldVariable ) == 0 )
			{
			xWindow.setStartItemPosition( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasStartNextItem() && xWindow.getStartNextItem().compareTo( oldVariable ) == 0 )
			{
			xWindow.setStartNextItem( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasStartPreviousItem() && xWindow.getStartPreviousItem().compareTo( oldVariable ) == 0 )
			{
			xWindow.setStartPreviousItem( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasEndItem() && xWindow.getEndItem().compareTo( oldVariable ) == 0 )
			{
			xWindow.setEndItem( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasEndItemPosition() && xWindow.getEndItemPosition().compareTo( oldVariable ) == 0 )
			{
			xWindow.setEndItemPosition( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasEndNextItem() && xWindow.getEndNextItem().compareTo( oldVariable ) == 0 )
			{
			xWindow.setEndNextItem( newVariable );
			hasChanged = true ;
			}
		else if ( xWindow.hasEndPreviousItem() && xWindow.getEndPreviousItem().compareTo( oldVariable ) == 0 )
			{
			xWindow.setEndPreviousItem( newVariable );
			hasChanged = true ;
			}
		
		return hasChanged ;
	}
	
	public static void renameExpressionLocationMapping( Algebra rhsAlgebra, String oldName, String newName )
	{
		assert( rhsAlgebra != null ) ;
		assert( rhsAlgebra.getAlgebraPrepareContext() != null ) ;
		assert( rhsAlgebra.getAlgebraPrepareContext().getStaticContext() != null ) ;
		assert( oldName != null );
		assert( newName != null );
		assert( oldName.compareTo( newName ) != 0 ) ;

		// The static context must already hold a mapping under oldName, as the assertion on the
		// returned status requires.
		boolean status = rhsAlgebra.getAlgebraPrepareContext().getStaticContext().renameExpressionLocationMapping( oldName, newName );
		assert( status ) ;
	}

}
