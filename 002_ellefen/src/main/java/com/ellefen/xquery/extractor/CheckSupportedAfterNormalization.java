package com.ellefen.xquery.extractor;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * This class traverses the normalized XQuery expression and checks whether the expression 
 * is an XQuery expression that is suppported by the extractor.
 *
 */
public class CheckSupportedAfterNormalization extends AllExpressionVisitor 
{
	
	public CheckSupportedAfterNormalization(StaticContext _StaticContext)
	{
	}

	/**
	 * Visits the whole tree and throws on the first unsupported construct. On failure the query
	 * text is logged before the same exception is rethrown. The assertion pass runs only when
	 * assertions are enabled and nothing was thrown.
	 */
	public void check(Expression query) throws XQueryException
	{
		assert query != null;
		try {
			query.accept(this);
		} catch (XQueryException xqe) {
			LogManager logger = LogManager.getInstance();
			logger.comEllefenXqueryExtractor.log(query.toString(false, false, true));
			throw(xqe);
		}
		assert (new CheckSupportedAfterNormalizationAsserts()).check(query);
	}
	
	public void visit(ComparisonExpr node) throws XQueryException
	{
    	// Node comparisons are rejected before their operands are visited.
    	if (node.isNodeComparison()) {
    		throw new XQueryException("EX0102", ExtractorMessage.Messages, 
    				node.getLineNumber(), node.getColumnNumber(), null);
    	}
		super.visit(node);
	}

	public void visit(FunctionCall node) throws XQueryException
    {
		// The first argument of an XMLQUERY function call is a FLWOR expression;
		// only the expressions bound by its variables are checked.
		if (NormalizeVisitorUtil.isFunctionCall(node, SqlConstants.QN_XMLQUERY)) {
			// The cast assumes the first argument is always a FLWOR expression. The return below
			// skips super.visit, so the other arguments and the FLWOR's own clauses are never
			// checked.
			FLWORExpr xmlQueryExpression = (FLWORExpr)node.getArguments().get(0);

			ExpressionList variableDeclarations = xmlQueryExpression.getVariables();
			int varDeclsLen = variableDeclarations.size();
			for (int i = 0; i < varDeclsLen; i++) {
				VarDecl variableDeclaration = (VarDecl)variableDeclarations.get(i);

				// The variable declaration can only be a simple for variable
				// declaration.
				assert variableDeclaration.getType() == VarDecl.LET;

				variableDeclaration.getExpression().accept(this);
			}
			return;
		}
		
		switch (node.getBuiltInFunction())
		{
		case BuiltInFunctions.ELLEFEN_DECIMAL: {
				Expression secondArgument = node.getArguments().get(1);
				Expression thirdArgument = node.getArguments().get(2);

				// The second and third arguments must both be literals of the same literal type.
				// Anything else is rejected with the call's name and position.
				if (secondArgument.getExpressionKind() != Expression.LITERAL ||
						((Literal)secondArgument).getType() != Literal.INTEGER ||
						thirdArgument.getExpressionKind() != Expression.LITERAL ||
						((Literal)thirdArgument).getType() != Literal.INTEGER) {
					throw new XQueryException("EX0040", ExtractorMessage.Messages,
							new Object[] {
							new Integer(node.getLineNumber()),
							new Integer(node.getColumnNumber()),
							new String(node.getName().toString())});
				}
		}
		break;
		// These built-in functions are always rejected.
		case BuiltInFunctions.FN_COLLECTION:
		case BuiltInFunctions.FN_EMPTY:
		case BuiltInFunctions.FN_LOCAL_NAME:
		case BuiltInFunctions.FN_NAME:
		case BuiltInFunctions.FN_NAMESPACE_URI:
		case BuiltInFunctions.FN_NODE_NAME:
		case BuiltInFunctions.FN_NUMBER:
		case BuiltInFunctions.FN_ROOT:
			throw new XQueryException("EX0037", ExtractorMessage.Messages, 
					new Object[] {new String(node.getName().toString())});
		case BuiltInFunctions.FN_DATA: {
				// Reports the XML column or node-returning SQL function found among the arguments,
				// if there is one. Otherwise the generic message is used.
				String source = extractXmlValueExpression(node);
				if (source != null) {
					throw new XQueryException("EX0077", ExtractorMessage.Messages, 
							new Object[] {new Integer(node.getLineNumber()),
							new Integer(node.getColumnNumber()), source});
				} else {
					throw new XQueryException("EX0037", ExtractorMessage.Messages, 
							new Object[] {new String(node.getName().toString())});
				}
		}
		}

		if (node.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
				node.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {

			// The selected xml function should have a declaration.
			assert node.getFunctionDeclarations().length == 1;

			// An error is generated only if the function returns a sequence of several nodes
			// and one of its ancestors can't accept such a sequence.

			XQType xqType = node.getXQType();
			int occurrence = xqType != null ? xqType.getOccurrence() : -1;
			if (xqType != null &&
					((occurrence == 3) || (occurrence == 2)) &&
					xqType.isNode()) {

				Expression currentExpression = node;
				Expression parent;
				
				// Climbs parents until the kind-39 expression. Each case either continues upward,
				// leaves the loop through break ancestors when the sequence is accepted, or breaks
				// out of the switch. Breaking out of the switch falls through to the throw below,
				// and unlisted kinds throw as well. Reaching kind 39 ends the loop without error.
				ancestors:
				while (currentExpression.getExpressionKind() != Expression.MAIN_MODULE) {
					Expression previous = currentExpression;
					parent = previous.getParent();
					assert parent != null; // parent can't be null because we stop before
					currentExpression = parent;
					int parentKind = parent.getExpressionKind();
					switch (parentKind) {
					case 29:
					case 15:
					case 14:
					case 16:
					case 12:
					case 13:
					case 17:
					case 39:
						// these expressions are ok
						continue;
					case 32:
						FunctionCall functionCall = (FunctionCall)parent;
						if (functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) ||
							functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
							// if function is "internal:_internal_2_atomic_value"
							// or "internal:_internal_2_node", then it is ok to
							// contine to the next expression in the tree.
							continue;
						}
						// This built-in function accepts the sequence
						else if (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
							break ancestors;
						// Only the SQL functions using the sql namespace URIs
						// accept the sequence, the rest would materialize it.
						if (functionCall.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
							functionCall.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")) {
							// the function call must return a node too.
							XQType fxqType = functionCall.getXQType();
							if (fxqType != null && fxqType.isNode())
								continue;
							break ancestors;
						}
						break;
					case 30:
						// A FLWOR passes the sequence on only from its return clause.
						if  (((FLWORExpr)parent).getReturnExpression() == previous) {
							continue;
						}
						break;
					case 34:
						// Any branch passes it on. Appearing as the condition is rejected.
						if  (((IfExpr)parent).getIfExpression() != previous) {
							continue;
						}
						break;
					case 70:
						// Prolog variables keep climbing. A variable of the FLWOR inside an
						// XMLQUERY call accepts the sequence.
						if (((VarDecl)parent).isProlog()){
							continue;
							// A variable bound in the FLWOR expression of an XMLQUERY call is ok.
						} else if (parent.getParent().getExpressionKind() == Expression.FLWOR_EXPR &&
							NormalizeVisitorUtil.isFunctionCall(parent.getParent().getParent(), SqlConstants.QN_XMLQUERY)) {
							break ancestors;
						}
						break;
					}
					String argument = node.toString();
					if (node.getExpressionKind() == Expression.FUNCTION_CALL) {
						FunctionCall firstFunctionCall = node;
						// For XMLCOL the message names its second argument, which must be a
						// literal.
						if (firstFunctionCall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
							// The document string argument of XMLCOL is needed
							argument = ((Literal)(firstFunctionCall.getArguments().get(1))).getCharacters();
						}
					}
					throw new XQueryException("EX0077", ExtractorMessage.Messages, 
							new Object[] {new Integer(node.getLineNumber()), 
							new Integer(node.getColumnNumber()), 
							new String(argument)});
				}
			}
		}
		
		super.visit(node);
	}
	
	public void visit(PathExpr node) throws XQueryException
	{
		// Path expressions left after normalization are not supported;
		// the error reports the most specific reason found.
		Expression firstStep = node.getSteps().get(0);
		// Every path expression reaching this visitor throws, and its steps are never visited. The
		// built-in first step is tested first, then an XML column source, then the kind of the
		// first step.
		if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL &&
				((FunctionCall)firstStep).getBuiltInFunction() == BuiltInFunctions.FN_DOC) {
			throw new XQueryException("EX0024", ExtractorMessage.Messages, 
					new Object[] {new Integer(node.getLineNumber()), 
					new Integer(node.getColumnNumber()), 
					((FunctionCall)firstStep).getName()});
		}
		
		String argument = extractXmlValueExpression(firstStep);
		if (argument != null) {
			// The path refers to an XML column. The error message contains
			// the path expression without its first step.
			PathExpr check = (PathExpr)node.cloneExpression();
			check.getSteps().remove(0);
			
			throw new XQueryException("EX0069", ExtractorMessage.Messages, 
					new Object[] {new Integer(node.getLineNumber()), 
					new Integer(node.getColumnNumber()), 
					check,
					argument});
		} else {
			switch (firstStep.getExpressionKind())
			{
			case Expression.COMP_DOC_CONSTRUCTOR:
			case Expression.COMP_ELEM_CONSTRUCTOR:
			case Expression.COMP_ATTR_CONSTRUCTOR:
				throw new XQueryException("EX0038", ExtractorMessage.Messages, 
						new Object[] {new Integer(node.getLineNumber()), 
						new Integer(node.getColumnNumber()), 
						new String(node.toString())});
			default:
				throw new XQueryException("EX0039", ExtractorMessage.Messages, 
						new Object[] {new String(node.toString())});
			}
		}
	}
	
	public void visit(AxisStep node) throws XQueryException
	{
		throw new XQueryException("EX0039", ExtractorMessage.Messages, 
				new Object[] {new String(node.toString())});
	}
	
	public void visit(CompDocConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}

	public void visit(CompElemConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}

	public void visit(CompAttrConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}

	public void visit(CompTextConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}

	public void visit(CompPIConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}

	public void visit(CompCommentConstructor node) throws XQueryException
	{
		checkCompNode(node);
		super.visit(node);
	}
	
	/**
	 * Constructors are allowed only under certain ancestors, and the rules differ from the walk in
	 * visit(FunctionCall). Some kinds accept at once by returning. An if accepts in any position,
	 * including its condition. The two built-ins below accept only when the constructor is their
	 * direct argument. Anything else throws EX0071, while reaching kind 39 ends without error.
	 */
	private void checkCompNode(Expression node) throws XQueryException
	{
		
		Expression currentExpression = node;
		Expression parent;

		while (currentExpression.getExpressionKind() != Expression.MAIN_MODULE) {
			
			Expression previous = currentExpression;
			parent = previous.getParent();
			assert parent != null; // parent can't be null because we stop before
			currentExpression = parent;
			int parentKind = parent.getExpressionKind();
			switch (parentKind) {
			case 15:
			case 14:
			case 16:
			case 12:
			case 13:
			case 17:
				return;
			case 29:
			case 39:
			case 34:
				// these expressions are ok
				continue;
			case 32:
				FunctionCall functionCall = (FunctionCall)parent;
				if (functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) ||
					functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
					continue;
				}
				// Some built-in functions accept the constructor as their direct argument
				else if (previous == node && 
						(functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE ||
						functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE)) {
					continue;
				}
				break;
			case 30:
				if  (((FLWORExpr)parent).getReturnExpression() == previous) {
					continue;
				}
				break;
			case 70:
				if (((VarDecl)parent).isProlog()){
					return;
				}
				break;
			}
			throw new XQueryException("EX0071", ExtractorMessage.Messages,
					new Object[] { new String(node.toString()) });
		}
	}
	
	/**
	 * Finds the first XMLCOL call, or the first SQL function call returning nodes other than one
	 * named "table". It stops the whole traversal by throwing AbortException. XMLQUERY calls and
	 * their arguments are skipped.
	 */
	private class ExtractXmlCol extends AllExpressionVisitor
	{
		public String xmlCol = null;
		
		public void visit(FunctionCall node) throws XQueryException 
		{
			// If the function call is an XMLQUERY function call then, ignore and don't explore the first 
			// argument to XMLQuery function.
			if (NormalizeVisitorUtil.isFunctionCall(node, SqlConstants.QN_XMLQUERY)) {
				return;
			}
			if (NormalizeVisitorUtil.isXMLCol(node)) {
				xmlCol = ((Literal)(node.getArguments().get(1))).getCharacters();
				throw AbortException.Singleton;
			} else if (node.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
					node.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")) {
				XQType xqType = node.getXQType();
				if (xqType != null && xqType.isNode() && 
					!node.getName().getLocalPart().equals("table")) {
					// A sql function returning a node: the XPath query
					// can not be executed after it.
					xmlCol = node.getName().toString();
					throw AbortException.Singleton;
				}
			}
			super.visit(node);
		}
	}
	
	/**
	 * Returns null when nothing was found. Only AbortException is swallowed; other exceptions from
	 * the traversal propagate.
	 */
	private String extractXmlValueExpression(Expression node) throws XQueryException
	{
		ExtractXmlCol finder = new ExtractXmlCol();
		try {
			node.accept(finder);
		} catch (AbortException e) {}
		return finder.xmlCol;
	}	
}
