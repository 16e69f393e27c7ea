/*
 * Builds, by visiting an expression tree, one expression that computes the string value of that
 * tree's content, for the normalizer passed in. Each supported node is cast to a string and joined
 * to the running result with fn:concat in visit order. The fields therefore hold state across
 * calls, and each visitor serves a single tree. Node kinds that cannot be turned into a string
 * throw the shared AbortException. Attribute, comment and processing-instruction constructors add
 * nothing, and FLWOR return expressions are rewritten in place through a fresh nested visitor.
 */
package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AbortException;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.AndExpr;
import com.ellefen.xquery.expr.AtomicType;
import com.ellefen.xquery.expr.Attribute;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AttributeValue;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.BaseURIDecl;
import com.ellefen.xquery.expr.CaseClause;
import com.ellefen.xquery.expr.CastExpr;
import com.ellefen.xquery.expr.CastableExpr;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompCommentConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.CompPIConstructor;
import com.ellefen.xquery.expr.CompTextConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultCollationDecl;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DefaultNamespaceDecl;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.DocumentTest;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.InstanceofExpr;
import com.ellefen.xquery.expr.IntersectExceptExpr;
import com.ellefen.xquery.expr.LibraryModule;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.ModuleDecl;
import com.ellefen.xquery.expr.ModuleImport;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.OrExpr;
import com.ellefen.xquery.expr.OrderByClause;
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.RangeExpr;
import com.ellefen.xquery.expr.SchemaImport;
import com.ellefen.xquery.expr.SequenceType;
import com.ellefen.xquery.expr.SingleType;
import com.ellefen.xquery.expr.TreatExpr;
import com.ellefen.xquery.expr.TypeswitchExpr;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.UnionExpr;
import com.ellefen.xquery.expr.ValidateExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.expr.VersionDecl;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.BuiltInFunctions;

class NodeStringValueVisitor extends AllExpressionVisitor{

	/**
	 * Null until the first part is added; after that it holds either the cast of the first part or
	 * a nested fn:concat of all parts so far.
	 */
	private Expression stringValue = null;
	/**
	 * Supplies the static context, the helper utilities, the database session and the column
	 * extraction methods used below.
	 */
	private NormalizeVisitor nv = null;
	public NodeStringValueVisitor(NormalizeVisitor nv) {
		super();
		this.nv = nv;
	}

	/**
	 * The first part is only cast; each later part becomes fn:concat(previous, part). Visiting the
	 * literals 1, 2 and 3 therefore yields fn:concat(fn:concat("1","2"),"3"). The previous value
	 * goes through castToString again, which returns it as it is when the helper reports it as a
	 * string.
	 */
	private void concatExpr(Expression expr) throws XQueryException {
		if (stringValue == null){
			stringValue = castToString(expr);
		}else {
			// fn:concat is looked up with arity 2, so every further part nests the earlier result
			// one call deeper.
			stringValue = FunctionDecl.createFunctionCall(nv.staticContext.getFunction(new QName("fn", "concat","http://www.w3.org/2005/xpath-functions"), 2), 
					DefaultExpressionList.create(castToString(stringValue), castToString(expr)));
		}
	}
	/**
	 * When no part has been added, returns an empty string literal rather than null, so callers
	 * always get an expression.
	 */
	public Expression getStringValue() {
		return stringValue == null ? new Literal(Literal.STRING,""):stringValue;
	}
	/**
	 * Replacing the value also changes what the next concatExpr joins onto; passing null restarts
	 * accumulation from the next part.
	 */
	public void setStringValue(Expression stringValue) {
		this.stringValue = stringValue;
	}
	/**
	 * Arithmetic yields an atomic value, so the whole expression is appended and cast rather than
	 * traversed.
	 */
	public void visit(AdditiveExpr expr) throws XQueryException {
		concatExpr(expr);
	}
	public void visit(MultiplicativeExpr expr) throws XQueryException {
		concatExpr(expr);
	}
	public void visit(Literal expr) throws XQueryException {
		concatExpr(expr);
	}
	
	/**
	 * Atomic calls are appended as they are. Of the rest, only I2N, XMLQUERY and XMLCOL calls are
	 * handled, and any other function aborts.
	 */
	public void visit(FunctionCall functionCall) throws XQueryException {
		if (nv.nvu.isAtomic(functionCall)){
			concatExpr(functionCall);
			return;
		}
		if (functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)){
			// A text first argument is visited directly, so its content is appended without the
			// I2N wrapper.
			if (nv.nvu.isText(functionCall.getArguments().get(0))){
				functionCall.getArguments().get(0).accept(this);
				return;
			}
			// Otherwise the call is turned into an equivalent expression only when the helper
			// reports it as normalized. A null result aborts, just like an unnormalized call.
			if (nv.nvu.isNormalized(functionCall, true)){
				Expression n2e = nv.nvu.evali2n(functionCall, true);
				if (n2e != null){
					n2e.accept(this);
					return;
				}
			}
			throw AbortException.Singleton;

		}else if (functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)){
			// On DB2 LUW, an XMLQUERY whose result can hold many items has its inner return
			// wrapped in a text constructor, so the items form one text node before the cast. Both
			// cached types are then cleared so they are derived again for the changed tree.
			if (nv._extractorConnection.getSession().databaseType == ExtractorSession.DB2_LUW){
				if (Quantifier.unbounded(nv.nvu.exprQuantifier(functionCall))){
					FLWORExpr letExpr = nv.nvu.getXMLQueryArg(functionCall);
					letExpr.setReturnExpression(new CompTextConstructor(letExpr.getReturnExpression()));
					letExpr.setXQType(null);
					functionCall.setXQType(null);
				}
			}
			concatExpr(castToString(functionCall));
			return;
		}else if (functionCall.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)){
			// A raw XML column is first wrapped as an XMLQUERY call over a let built around it,
			// and that call is appended.
			concatExpr(FunctionDecl.createFunctionCall(nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY),
					DefaultExpressionList.create(nv.nvu.CreateDummyLet(functionCall))));
			return;
		}else{
			throw AbortException.Singleton;			
		}
	}
	
	/**
	 * Tries, in order, a nullable column taken from the FLWOR's data, a nullable column, and a
	 * column taken from its text content. The first non-null one is appended in place of the whole
	 * FLWOR.
	 */
	public void visit(FLWORExpr expr) throws XQueryException {
		Expression colFromData = nv.extractNullableColFromData(expr);
		Expression col = (colFromData != null)? colFromData : nv.extractNullableCol(expr);
		if (col != null){
			concatExpr(col);
			return;
		}
		Expression initSlashText = (col != null)?col:nv.extractNullableColFromText(expr);
		if (initSlashText != null){
			concatExpr(initSlashText);
			return;
		}
		// Otherwise a separate visitor builds the string value of the return expression, which
		// replaces that expression in place. The FLWOR's type is cleared and it is flagged for
		// another normalization attempt before it is appended whole.
		NodeStringValueVisitor venv = new NodeStringValueVisitor(nv);
		expr.getReturnExpression().accept(venv);
		expr.setReturnExpression(venv.getStringValue());
		expr.setXQType(null);
		expr.setTryNormalization(true);
		concatExpr(expr);
	}
	/**
	 * Paths and axis steps are not turned into strings; reaching one abandons the whole result.
	 */
	public void visit(PathExpr arg0) throws XQueryException {
		throw AbortException.Singleton;
	}
	public void visit(AxisStep arg0) throws XQueryException {
		throw AbortException.Singleton;
	}
	
	/**
	 * Only the constructor's content is appended, cast to string; it is not traversed further.
	 */
	public void visit(CompTextConstructor ctc) throws XQueryException{
		concatExpr(ctc.getExpression());
	}
	/**
	 * A variable is appended by reference only when its declaration binds an XMLQUERY call; any
	 * other binding aborts.
	 */
	public void visit(VarName varName) throws XQueryException{
		if (nv.nvu.isXMLQuery(varName.getVariableDeclaration().getExpression())){
			concatExpr(varName);
		}else{
			throw AbortException.Singleton; 
		}
	}
	/**
	 * Handles four cases. A value the helper reports as a string is returned as it is. A
	 * non-string literal becomes a string literal with the same characters, so 42 becomes "42". A
	 * call in the XML Schema namespace, such as a type constructor, is replaced by xs:string over
	 * the same arguments. Anything else is wrapped in xs:string.
	 */
	private Expression castToString(Expression expr) throws XQueryException{
		if (nv.nvu.isString(expr)){
			return expr;
		}else if (expr.getExpressionKind() == Expression.LITERAL && !((Literal)expr).isString()){
			return new Literal(Literal.STRING,((Literal)expr).getCharacters());
		}else if ((expr.getExpressionKind() == Expression.FUNCTION_CALL) && (((FunctionCall)expr).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))){
			return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_STRING, ((FunctionCall)expr).getArguments());
		}else{
			return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_STRING, DefaultExpressionList.create(expr));
		}
	}
@Override
public void visit(AndExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
/**
 * Types, tests, document constructors and generic expressions or lists defer to the base visitor's
 * handling.
 */
@Override
public void visit(AtomicType arg0) throws XQueryException {
	super.visit(arg0);
}
@Override
public void visit(Attribute arg0) throws XQueryException {
	throw AbortException.Singleton;
}
@Override
public void visit(AttributeTest arg0) throws XQueryException {
	super.visit(arg0);
}
@Override
public void visit(CompDocConstructor arg0) throws XQueryException {
	super.visit(arg0);
}
@Override
public void visit(CompElemConstructor arg0) throws XQueryException {
	// Visits only the element's content, so the element name adds nothing; an element with null
	// content adds no part.
	Expression contentExpr = arg0.getExpression();
	if (contentExpr != null){
		contentExpr.accept(this);
	}
}
@Override
public void visit(Expr arg0) throws XQueryException {
	super.visit(arg0);
}
@Override
public void visit(ExpressionList arg0) throws XQueryException {
	super.visit(arg0);
}
/**
 * Attribute, comment and processing-instruction constructors and order-by parts add nothing to the
 * string value.
 */
public void visit(CompAttrConstructor arg0) {
}
public void visit(CompCommentConstructor arg0) throws XQueryException {
}
public void visit(CompPIConstructor arg0) throws XQueryException {
}
public void visit(OrderByClause arg0) throws XQueryException {
}
public void visit(OrderSpec arg0) throws XQueryException {
}
/**
 * Each of these node kinds aborts the whole string-value build.
 */
public void visit(AttributeValue arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(CastExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(ComparisonExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(DirElemConstructor arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(FilterExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(IfExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(OrExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(QuantifiedExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(UnaryExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(UnionExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}
public void visit(ContextItemExpr arg0) throws XQueryException {
	throw AbortException.Singleton;
}

/**
 * The declarations, tests and expressions below are not expected here; with assertions disabled
 * they return without adding anything.
 */
public void visit(BaseURIDecl baseURIDecl) throws XQueryException {
	assert false;
}
public void visit(CaseClause caseClause) throws XQueryException {
	assert false;
}
public void visit(CastableExpr castableExpr) throws XQueryException {
	assert false;
}
public void visit(DefaultCollationDecl defaultCollationDecl)
		throws XQueryException {
	assert false;
}
public void visit(DefaultNamespaceDecl defaultNamespaceDecl)
		throws XQueryException {
	assert false;
}
public void visit(DocumentTest documentTest) throws XQueryException {
	assert false;
}
public void visit(ElementTest documentTest)	throws XQueryException {
	assert false;
}
public void visit(FunctionDecl functionDecl) throws XQueryException {
	assert false;
}
public void visit(InstanceofExpr instanceofExpr) throws XQueryException {
	assert false;
}
public void visit(IntersectExceptExpr intersectExceptExpr)
		throws XQueryException {
	assert false;
}
public void visit(LibraryModule libraryModule) throws XQueryException {
	assert false;
}
public void visit(MainModule mainModule) throws XQueryException {
	assert false;
}
public void visit(ModuleDecl moduleDecl) throws XQueryException {
	assert false;
}
public void visit(ModuleImport moduleImport) throws XQueryException {
	assert false;
}
public void visit(NamespaceDecl namespaceDecl) throws XQueryException {
	assert false;
}
public void visit(NameTest nameTest) throws XQueryException {
	assert false;
}
public void visit(Param param) throws XQueryException {
	assert false;
}
public void visit(Prolog prolog) throws XQueryException {
	assert false;
}
public void visit(RangeExpr rangeExpr) throws XQueryException {
	assert false;
}
public void visit(SchemaImport schemaImport) throws XQueryException {
	assert false;
}
public void visit(SequenceType sequenceType) throws XQueryException {
	assert false;
}
public void visit(SingleType singleType) throws XQueryException {
	assert false;
}
public void visit(TreatExpr treatExpr) throws XQueryException {
	assert false;
}
public void visit(TypeswitchExpr typeswitchExpr) throws XQueryException {
	assert false;
}
public void visit(ValidateExpr validateExpr) throws XQueryException {
	assert false;
}
public void visit(VarDecl varDecl) throws XQueryException {
	assert false;
}
public void visit(VersionDecl versionDecl) throws XQueryException {
	assert false;
}
}
