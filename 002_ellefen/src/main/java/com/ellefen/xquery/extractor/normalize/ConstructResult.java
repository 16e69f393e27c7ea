package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class ConstructResult extends AllExpressionVisitor {
	//The IL representing the result
	private Expr constructResult = null;
	//The peResults not yet added to the generated IL
	private TreeSet peResults = null;
	
	protected NormalizeVisitor normalizeVisitor = null;
	
	//The set of f:i2ns that were found doing push analysis of text() path steps
	private Map _textOnlyFromI2ns;
	
	//The expressions in the original query that need to be in the result: a subset of IL_RES
	private Map nodesInResultTree = null;

	//Keeps track of f:xmlqueries in the od query that can be replaced by f:xmlquery($od/xmlcol)
	private Map _originalXmlcolToGeneratedXmlQueryMapper;
	
	public ConstructResult(NormalizeVisitor normVisitor) {
		this.normalizeVisitor = normVisitor;
	}
	
	public Expression constructResult(VariableContext context, Expression value, TreeSet peResults, Map textOnlyFromI2ns, Map originalXmlcolToGeneratedXmlQueryMapper) throws XQueryException {
		constructResult = new Expr();
		_textOnlyFromI2ns = textOnlyFromI2ns;
		this._originalXmlcolToGeneratedXmlQueryMapper = originalXmlcolToGeneratedXmlQueryMapper;
		// With no peResults the walk is skipped and an empty Expr goes on to renaming and is
		// returned as is, since only a size of one is unwrapped.
		if (peResults.size() != 0) {
			this.peResults = peResults;
			gatherNodesInResultTree(value, peResults);
			value.accept(this); //populates the constructResult
			// Each visit that emits a peResult also removes it, so anything left here was under a
			// node the walk skipped.
			assert this.peResults.size() == 0 : this.peResults; //all peResults have been put into result.  Those not in result must be non-pushable.
			assert constructResult.getSequence().size() != 0;
			// replaceXMLQueryForXMLCol removes each entry it uses, so every mapped column or
			// variable must have been met during the walk.
			assert _originalXmlcolToGeneratedXmlQueryMapper.isEmpty();
		}

		/** Need to rename all the variables so that they're unique and if nec normalization boundary variables */
		new UniqueVariableNameVisitor().makeUniqueVariables(constructResult, 
								context==null ? new VariableContext() : context,
								normalizeVisitor.vng /*variable name generator */, false, false);
		// Runs after unique renaming, on the same constructResult.
		normalizeVisitor.nvu.renameSortGroups(constructResult);
		
		/* unwrap the ILComma if there is only one sequence produced */
		if (constructResult.getSequence().size() == 1)
			return constructResult.getSequence().get(0);
		return constructResult;
	}
	
//Populates nodesInResultTree, all expressions that need to be returned as part of the result, used for quicker lookup in exprUsedInResultTree()
	private void gatherNodesInResultTree(Expression value, TreeSet peResults) {
		nodesInResultTree = new HashMap();
		for (Iterator it = peResults.iterator(); it.hasNext(); ) {
			//walk up the parents
			Expression currNode = (Expression)it.next();
			for (; currNode != null; currNode = currNode.getParent()) {
				// Ancestors above value never enter the map, so nothing outside the returned
				// expression can pass exprUsedInResultTree.
				if (currNode == value) //don't go past the value expression
					break;
				switch (currNode.getExpressionKind()) {
				case Expression.COMP_ATTR_CONSTRUCTOR :
				case Expression.COMP_COMMENT_CONSTRUCTOR :
				case Expression.COMP_DOC_CONSTRUCTOR :
				case Expression.COMP_ELEM_CONSTRUCTOR :
				case Expression.COMP_TEXT_CONSTRUCTOR :
				case Expression.COMP_PI_CONSTRUCTOR :
				case Expression.FLWOR_EXPR :
				    nodesInResultTree.put(currNode, currNode);
					break;
				case Expression.FUNCTION_CALL :
					FunctionCall fc = (FunctionCall)currNode;
					// A function call marks the path only when it is an xmlcol, i2n or xmlquery
					// call; other calls are walked through without being recorded.
					if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)
						|| fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)
						|| fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
					    nodesInResultTree.put(currNode, currNode);
					break;
				default :
					break;
				}
			}
			// Every peResult must lie under value, so the upward walk always ends on value rather
			// than on null. Value itself is always recorded, so a FLWOR or constructor at the top
			// is not filtered out.
			assert currNode == value;
			nodesInResultTree.put(currNode, currNode);
		}
	}
	
	private boolean exprUsedInResultTree(Expression expr) {
		return nodesInResultTree.containsKey(expr);
	}
	
	public void visit(FLWORExpr arg) throws XQueryException {
		if (!exprUsedInResultTree(arg))
			return;
		Expression origReturn = arg.getReturnExpression();
		// Items produced by the return are collected into a fresh Expr; the outer collection is
		// restored afterwards so siblings keep appending to it.
		Expr prevConstructResult = constructResult;
		constructResult = new Expr();
		origReturn.accept(this);
		/* keep the FLWOR as long as it creates something, otherwise drop it */
		ExpressionList generatedReturnValues = constructResult.getSequence();
		// A FLWOR whose return yields nothing is dropped entirely, clauses included.
		if (generatedReturnValues.size() != 0) {
			//placeholder return, replaced below
			Literal emptyLiteral = new Literal(Literal.STRING, "");
			
			FLWORExpr newFlwor = new FLWORExpr(cloneExpressionList(arg.getVariables()), cloneExpression(arg.getWhereClause()),
					(OrderByClause)cloneExpression(arg.getOrderByClause()), emptyLiteral);
			// A single item becomes the return directly; two or more keep the nested Expr as a
			// sequence.
			if (generatedReturnValues.size() == 1)
				newFlwor.setReturnExpression(generatedReturnValues.get(0));
			else
				newFlwor.setReturnExpression(constructResult);
			prevConstructResult.getSequence().add(newFlwor);
		}
		constructResult = prevConstructResult;
	}

	public void visit(CompAttrConstructor arg) throws XQueryException {
		// Attribute constructors named by a QName in the adaptor's own namespace are skipped along
		// with all their content.
		if (arg.getName().getExpressionKind() == Expression.QNAME
			    && ((QName)arg.getName()).getNamespaceURI() != null
			    && ((QName)arg.getName()).getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
		    return;
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    // The node is added before its children are visited, so a constructor precedes
		    // anything emitted from inside it.
		    super.visit(arg);
		}
	}

	public void visit(CompDocConstructor arg) throws XQueryException {
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    super.visit(arg);
		}
	}

	public void visit(CompElemConstructor arg) throws XQueryException {
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    super.visit(arg);
		}
	}

	public void visit(CompTextConstructor arg) throws XQueryException {
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    super.visit(arg);
		}
	}

	public void visit(CompCommentConstructor arg) throws XQueryException {
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    super.visit(arg);
		}
	}

	public void visit(CompPIConstructor arg) throws XQueryException {
		if (exprUsedInResultTree(arg)) {
		    visitNode(arg);
		    super.visit(arg);
		}
	}

	private void visitNode(Expression arg) throws XQueryException {
		// Removal keeps each peResult from being emitted twice.
		if (peResults.contains(arg)) {
			constructResult.getSequence().add(cloneExpression(arg));
			peResults.remove(arg);
		}
	}
		
	private void replaceXMLQueryForXMLCol(Expression varOrXMLcol) throws XQueryException {
		// Removing the entry means the generated queries for a column or variable are added at
		// most once.
		List list = (List)_originalXmlcolToGeneratedXmlQueryMapper.remove(varOrXMLcol);
		if (list == null || list.size() == 0) 
		    return;
		int size = list.size();
		for (int i = 0; i < size; ++i) {
		    FunctionCall origNewXMLQuery = (FunctionCall)list.get(i);
		    assert origNewXMLQuery.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY);
		    assert origNewXMLQuery.getNormalizationContext() != null;
		    constructResult.getSequence().add(cloneExpression(origNewXMLQuery));
		    assert peResults.contains(origNewXMLQuery);
		    peResults.remove(origNewXMLQuery);           //these were put in as part of a VarName or XMLCol
		}
	}
		
	public void visit(VarName arg) throws XQueryException {
		// Variables without a normalization context are never emitted.
		if (arg.getNormalizationContext() == null) 
			return;
		if (peResults.contains(arg)) {
			//put the peResult in IL_RES
			constructResult.getSequence().add(cloneExpression(arg));
			peResults.remove(arg);
		}
		// add any XML queries generated for this variable
		replaceXMLQueryForXMLCol(arg);
	}

	public void visit(FunctionCall arg) throws XQueryException {
		if (normalizeVisitor.nvu.isXMLValue(arg) || normalizeVisitor.nvu.isXMLQuery(arg)) {
			// if the var/xmlcolumn is a PER, then put it in IL_RES; in both cases add the XML queries generated for it
			if (peResults.contains(arg)) {
				assert arg.getNormalizationContext() != null;
				// The column or value itself goes before the queries generated for it; when it is
				// not a peResult only those queries are added.
				constructResult.getSequence().add(cloneExpression(arg));
				replaceXMLQueryForXMLCol(arg);
				peResults.remove(arg);
			}
			else 
				replaceXMLQueryForXMLCol(arg);
		}	
		else if (arg.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) && exprUsedInResultTree(arg)) {
			if (peResults.contains(arg)) {
				Expression copy = cloneExpression(arg);
				// Only the emitted copy is marked; the original call is left unchanged.
				copy.setTryNormalization(true);
				
				//Normally f:i2ns are returned as is, but if it is a part of a text only path expr, then need to return text children...
				if (_textOnlyFromI2ns.containsKey(arg)) {
				    constructResult.getSequence().add(replaceNodesWithEmptyText(copy));
				}
				else 
				    constructResult.getSequence().add(copy);
				peResults.remove(arg);
			}
			// The i2n's arguments are walked whether or not the call was emitted, so nested
			// peResults are still reached.
			super.visit(arg);
		}
		//otherwise ignore all other FunctionCalls
	}


	//Create a variant of substitute visitor that replaces a node with an empty text node
	//Normal expressions are walked into, *normally* f:i2ns are returned as is
	//text() steps are added to f:xmlquerys and f:xmlcols
	//Means, any other components in the result tree need to be replaced with a text child: doc, attr, elem, com, pi
	private Expression replaceNodesWithEmptyText(Expression newI2N) throws XQueryException {
		// Constructors become empty text; xmlquery calls get a text() step appended to their
		// binding FLWOR's return in place; xmlcol calls and xmlquery-id variables are wrapped to
		// select their text() children.
		class ReplaceNodesWithEmptyTextVisitor extends SubstituteVisitor {
			StaticContext staticContext;
			private CompTextConstructor createEmptyText() {
				return new CompTextConstructor(new Literal(Literal.STRING, ""));
			}
			
			public ReplaceNodesWithEmptyTextVisitor(StaticContext staticContext) {
				this.staticContext = staticContext;
			}
			
			//Replace the node by an empty text constructors...
			public void visit(CompDocConstructor arg) {
				setSubstituteExpression(createEmptyText());
			}
			
			/**
			 * Only the return is substituted; the clauses are kept.
			 */
			public void visit(FLWORExpr arg) throws XQueryException {
				arg.setReturnExpression(substitute(arg.getReturnExpression()));
			}
			public void visit(CompElemConstructor arg) {
				setSubstituteExpression(createEmptyText());
			}
			public void visit(CompAttrConstructor arg) {
				setSubstituteExpression(createEmptyText());
			}
			public void visit(CompCommentConstructor arg) {
				setSubstituteExpression(createEmptyText());
			}
			public void visit(CompPIConstructor arg) {
				setSubstituteExpression(createEmptyText());
			}
			public void visit(VarName arg) throws XQueryException {
				if (arg.getNormalizationContext() != null && ((ExprId)arg.getNormalizationContext()).isXMLQueryId()) 
					//this substitution selects the text() children
					setSubstituteExpression(createXMLQuerySelfText(arg));		
			}
			
			public void visit(FunctionCall arg) throws XQueryException {
				if (arg.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
					/** doing a manual walk because we need to access the return expression */
					FLWORExpr bindingFLWOR = normalizeVisitor.nvu.getXMLQueryArg(arg); 
					Expression returnExpr = bindingFLWOR.getReturnExpression();
					// The return is wrapped in a one-step path unless it already is of the kind
					// checked here, so the cast and step append below always apply.
					if (returnExpr.getExpressionKind() != Expression.PATH_EXPR) {
						bindingFLWOR.setReturnExpression(new PathExpr(DefaultExpressionList.create(returnExpr)));
					}
					((PathExpr)bindingFLWOR.getReturnExpression()).getSteps().add(new AxisStep(AxisStep.SELF, new TextTest()));
				}
				else if (arg.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
					setSubstituteExpression(createXMLQuerySelfText(arg));
				}
				else 
					super.visit(arg);
			}
				
			//Wraps a dummy binding of previous whose return selects its text() children in f:xmlquery
			private Expression createXMLQuerySelfText(Expression previous) throws XQueryException {
				// Builds f:xmlquery of a dummy binding of previous whose return is that binding's
				// result followed by a text() step.
				FLWORExpr flwor = normalizeVisitor.nvu.CreateDummyLet(previous);
				ExpressionList steps = DefaultExpressionList.create(flwor.getReturnExpression(), 
					new AxisStep(AxisStep.SELF, new TextTest()));
				flwor.setReturnExpression(new PathExpr(steps));
				return FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLQUERY), 
					DefaultExpressionList.create(flwor));
			}
		}		
		return new ReplaceNodesWithEmptyTextVisitor(normalizeVisitor.staticContext).substitute(newI2N);		
	}
	
	private Expression cloneExpression(Expression origExpr) throws XQueryException {
		return normalizeVisitor.cloneExpression(origExpr);
	}
	
	private ExpressionList cloneExpressionList(ExpressionList list) throws XQueryException {
		return normalizeVisitor.cloneExpressionList(list);
	}
}
