/*
 * Rewrites the XQuery argument of an XMLQuery call into a standalone query module plus a parameter
 * list of relational expressions, yielding a DfXMLQuery node, the lone parameter itself, or a
 * wrapper around either. run resets the per-call state and binds each LET variable of the outer
 * FLWOR through createExtVarRef, which translates its value with the GenerateAlgebraVisitor and
 * records substitute XQuery. run then visits the return expression, where the SubstituteVisitor
 * overrides replace variable references, give names prefixes that match their namespaces, collapse
 * paths and adapt constructs to the session's databaseType and version. Prefixes collected in two
 * maps during the visit become namespace declarations in the module prolog. Every field is
 * per-call state, set up by reset at the start of run and released by clear at its end, so an
 * instance handles one call at a time.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AdditiveExpr;
import com.ellefen.xquery.expr.AnyKindTest;
import com.ellefen.xquery.expr.AttributeTest;
import com.ellefen.xquery.expr.AxisStep;
import com.ellefen.xquery.expr.CheckParentsVisitor;
import com.ellefen.xquery.expr.CompElemConstructor;
import com.ellefen.xquery.expr.ComparisonExpr;
import com.ellefen.xquery.expr.ContextItemExpr;
import com.ellefen.xquery.expr.DefaultExpressionList;
import com.ellefen.xquery.expr.DirElemConstructor;
import com.ellefen.xquery.expr.ElementTest;
import com.ellefen.xquery.expr.Expr;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FilterExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.LeftRightHandSideExpression;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.MainModule;
import com.ellefen.xquery.expr.MultiplicativeExpr;
import com.ellefen.xquery.expr.NameTest;
import com.ellefen.xquery.expr.NamespaceDecl;
import com.ellefen.xquery.expr.PITest;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.PathExpr;
import com.ellefen.xquery.expr.Prolog;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.SubstituteVisitor;
import com.ellefen.xquery.expr.TextTest;
import com.ellefen.xquery.expr.UnaryExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xquery.extractor.algebra.nodes.ExternalVariable;

/**
 * Mutates the query tree in place while visiting, and replaces whole nodes through the inherited
 * substitution mechanism (setSubstituteExpression), which the parent visit applies.
 */
public class XMLQuery extends SubstituteVisitor {
    /**
     * Translates each external variable's binding expression into relational algebra in
     * createExtVarRef; the translated nodes become the parameters of the generated query.
     */
    private final GenerateAlgebraVisitor _genVisitor;
    private final ExtractorSession _session;

    /**
     * Supplies fresh variable names for the FOR bindings that visit(FunctionCall) adds under
     * fn:exists on DB2_LUW.
     */
    private VarNameGenerator _vng;
    /**
     * Created lazily by getNewNamespacePrefix, so a query that needs no generated prefix never
     * builds one.
     */
    private VarNameGenerator _prefixGenerator;
    /**
     * Parameters of the generated query: for each external variable its translated expression
     * followed by a LitGeneric with its local name, except a SQLSERVER node value, which is
     * inserted at index 0 without a name.
     */
    private List _paramList = null;
    /**
     * Prefix-to-URI and URI-to-prefix maps, written together only by registerNamespacePrefix; the
     * first holds the prefixes the final prolog must declare.
     */
    private Map _prefixNSMap = null;
    private Map _nsPrefixMap = null;
    /**
     * Local names of FOR variables declared inside the visited query; references to these names
     * are never replaced by external-variable substitutes.
     */
    private Set _curVarDecls;
    /**
     * Maps an external variable's local name to the XQuery expression that replaces each of its
     * references; filled by createExtVarRef before any reference is visited.
     */
    private HashMap _hmNameToXQuery = new HashMap();

    public XMLQuery(ExtractorSession session, GenerateAlgebraVisitor genVisitor) { _session = session; _genVisitor = genVisitor; }

    /**
     * Starts each run from empty state, then registers fn, xs and xml so checkQNamePrefix treats
     * those prefixes as taken and never assigns them to another namespace.
     */
    private void reset () {
        _vng = new VarNameGenerator ("xq");
        _prefixGenerator = null;
        _curVarDecls = new HashSet ();
        _prefixNSMap = new HashMap ();
        _nsPrefixMap = new HashMap ();
        _hmNameToXQuery = new HashMap ();
        registerNamespacePrefix("fn", "http://www.w3.org/2005/xpath-functions");
        registerNamespacePrefix("xs", "http://www.w3.org/2001/XMLSchema");
        registerNamespacePrefix("xml", "http://www.w3.org/XML/1998/namespace");
    }

    /**
     * Drops every per-call reference once run is done; any later access to these fields before the
     * next reset fails with a NullPointerException.
     */
    private void clear () {
        _curVarDecls = null;
        _paramList = null;
        _prefixGenerator = null;
        _vng = null;
        _prefixNSMap = null;
        _nsPrefixMap = null;
        _hmNameToXQuery = null;
    }
    
    /**
     * Order matters: external variables must be bound before the return expression is visited, the
     * exists and unwrap wrappers are added after substitution, and the prolog is built last so it
     * holds every prefix registered along the way. With exists set, the result is a null test
     * rather than the query value.
     */
    public Expression run(FunctionCall xmlQueryCall, boolean exists) throws XQueryException {
        reset ();
        // Precondition: the call is the XMLQuery function itself, compared by URI and local name
        // while ignoring the prefix.
        assert xmlQueryCall != null && xmlQueryCall.getName ().equalsIgnorePrefix (SqlConstants.QN_XMLQUERY);
        assert _curVarDecls.isEmpty ();
        _paramList = AlgebraTools.CreateList ();
        // Read from the call's static type before the tree is rewritten; the ids 43, 39 and 1
        // compared below each select a different final wrapping.
        int atomizeTypeId = xmlQueryCall.getXQType().getBuiltInAtomicTypeId();
        // Unwrapping applies only to ORACLE sessions: attribute results at any version, text
        // results only below major version 11.
        boolean unwrapAttribute = _session.databaseType == ExtractorSession.ORACLE && xmlQueryCall.getXQType().isAttribute();
        boolean unwrapText = _session.databaseType == ExtractorSession.ORACLE && (_session.databaseMajor < 11)
                && xmlQueryCall.getXQType().isText();
        // Assumes the first argument is a FLWOR whose variables are the LET bindings of the
        // external values; createExtVarRef asserts the LET kind.
        com.ellefen.xquery.expr.Expression queryExpr = xmlQueryCall.getArguments ().get (0);
        // Must come before the visit so that _hmNameToXQuery already holds every substitute when
        // VarName nodes are reached.
        createExtVarRef (((FLWORExpr)queryExpr).getVariables ());
        ((FLWORExpr)queryExpr).getReturnExpression ().accept (this);
        // If the visit replaced the root of the return expression itself, the substitute is taken;
        // otherwise the mutated return expression is used.
        queryExpr = isSubstitutionRegistered () ? getSubstituteExpression () : ((FLWORExpr)queryExpr).getReturnExpression ();
        queryExpr.accept (new CheckParentsVisitor ());
        if (exists) {
            // A body that is already fn:exists is reduced to its argument, because the null test
            // added at the end expresses the existence check.
            if (queryExpr.getExpressionKind () == com.ellefen.xquery.expr.Expression.FUNCTION_CALL && ((FunctionCall)queryExpr).getBuiltInFunction () == BuiltInFunctions.FN_EXISTS) {
                queryExpr = ((FunctionCall)queryExpr).getArguments ().get (0);
            } else {
                // Otherwise the body becomes the second argument of a FLWOR that binds $d once to
                // the literal 0 and returns the integer 1, or an empty d element for ORACLE major
                // version 10; the outer null test then inspects that result.
                com.ellefen.xquery.expr.Expression returnExpression = new Literal (Literal.INTEGER, "1");
                if (_session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor == 10) {
                    returnExpression = new DirElemConstructor(new QName ("d"));
                }
                queryExpr = new FLWORExpr(DefaultExpressionList.create(new VarDecl (VarDecl.FOR, new QName ("d"), new Literal (Literal.INTEGER, "0"))),
                    queryExpr,returnExpression);
            }
        }
        // Wraps each item in a computed element: for $d in body return element unwrap { $d }.
        if (unwrapAttribute || unwrapText) {
            VarDecl d = new VarDecl (VarDecl.FOR, new QName ("d"), queryExpr);
            queryExpr = new FLWORExpr(DefaultExpressionList.create(d), null, new CompElemConstructor(new QName ("unwrap"), d.createVarName ()));
        }
        // Turns the body into a MainModule; the casts to MainModule below and in
        // CheckQueryBuiltInFunction depend on this.
        queryExpr = addNSPrefixDefinitions (queryExpr);

        // For this result type the body is wrapped in built-in function 50070 unless it already is
        // that call.
        if (atomizeTypeId == 43) {
            CheckQueryBuiltInFunction (_session, queryExpr, 50070);
        }
        
        Expression result = null;
        // When the whole body is a single variable reference no query is generated, and the
        // translated expression at parameter index 0 is returned directly.
        if (((MainModule)queryExpr).getQueryBody ().getExpressionKind () == com.ellefen.xquery.expr.Expression.VAR_NAME) {
            result = (Expression)_paramList.get (0);
        } else {
            result = new DfXMLQuery(queryExpr, _paramList);
        }
        // Links the algebra node back to the originating XQuery call; the cast nodes made below
        // get the same link.
        result.setXExpression (xmlQueryCall);
        if (exists) { 
            result = new UnOpIsNull(result, true); 
        } else if (atomizeTypeId == 39) {
            result = new AlgebraTools (_session).createCast (result, Types.BIT);
            result.setXExpression (xmlQueryCall);
        } else if (atomizeTypeId == 1 
        	&& (xmlQueryCall.getParent () != null && (xmlQueryCall.getParent ().getExpressionKind () != com.ellefen.xquery.expr.Expression.FUNCTION_CALL 
        		|| !((FunctionCall)xmlQueryCall.getParent ()).isConstructorFunction ()))) {
            // cast to a string, unless the parent of xmlQueryCall is a constructor function
            result = new AlgebraTools (_session).createCast (result, Types.VARCHAR);
            result.setXExpression (xmlQueryCall);
        }
        // Reached only on normal completion; if an exception escapes earlier the state stays until
        // the next reset.
        clear ();
        return result;
    }

    
    /**
     * Produces a MainModule with no module declaration and a prolog holding one NamespaceDecl per
     * remaining prefix, in HashMap iteration order; with no prefixes the prolog is null. Example:
     * a map of {a -> U} yields declare namespace a = "U" ahead of the body.
     */
    private com.ellefen.xquery.expr.Expression addNSPrefixDefinitions(com.ellefen.xquery.expr.Expression queryExpr) {
        // These three prefixes need no declaration; removing them leaves _nsPrefixMap out of step,
        // so this is called once per run, after the visit.
        _prefixNSMap.remove ("fn");
        _prefixNSMap.remove ("xs");
        _prefixNSMap.remove ("xml");
        Prolog prolog = null;
        if (!_prefixNSMap.isEmpty ()) {
            Set prefixes = _prefixNSMap.keySet ();
            DefaultExpressionList decls = new DefaultExpressionList (prefixes.size ());
            Iterator it = prefixes.iterator ();
            while (it.hasNext ()) {
                String prefix = (String)it.next ();
                String nsURI = (String)_prefixNSMap.get (prefix);
                decls.add (new NamespaceDecl (prefix, new Literal (Literal.STRING, nsURI)));
            }
            prolog = new Prolog (decls);
        }
        return new MainModule (null, prolog, queryExpr);
    }

    /**
     * Children are visited first; each namespace declaration in scope on the constructor is then
     * registered so that the prolog declares it.
     */
    public void visit(CompElemConstructor compElemConstructor) throws XQueryException {
        super.visit(compElemConstructor);
        assert compElemConstructor.getName ().getExpressionKind () != com.ellefen.xquery.expr.Expression.LITERAL;
		Map nsMap = compElemConstructor.getNsContext();
		if (nsMap != null && !nsMap.isEmpty()) {
			Iterator it = nsMap.keySet().iterator();
			while (it.hasNext()) {
				String prefix = (String)it.next();
				NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration)nsMap.get(prefix);
				// Entries whose prefix and URI are both null are skipped. registerNamespacePrefix
				// asserts that the prefix is not yet mapped, so a repeated prefix trips that
				// assertion.
				if(!(nsDecl.prefix == null && nsDecl.uri == null))	{
					registerNamespacePrefix(prefix, nsDecl.uri);
				}
			}
		}
    }

    /**
     * Replaces the element name with a copy carrying a consistent prefix before the children are
     * visited; a null result from checkQNamePrefix means the name is kept.
     */
    public void visit(ElementTest elementTest) throws XQueryException {
        QName newQName = checkQNamePrefix (elementTest.getElementName ());
        if (newQName != null) {
            elementTest.setElementName (newQName);
        }
        super.visit(elementTest);
    }
    
    public void visit(AttributeTest attributeTest) throws XQueryException {
        QName newQName = checkQNamePrefix (attributeTest.getAttributeName ());
        if (newQName != null) {
            attributeTest.setAttributeName (newQName);
        }
        super.visit(attributeTest);
    }
    
    /**
     * Wildcard-prefix tests carry no namespace to reconcile, so only named tests are checked.
     */
    public void visit(NameTest nameTest) throws XQueryException {
        if (!nameTest.isAnyPrefix ()) {
            QName newQName = checkQNamePrefix (nameTest.getName ());
            if (newQName != null) {
                nameTest.setName (newQName);
            }
        }
        super.visit(nameTest);
    }

    /**
     * Children are visited first, so the node-test names below already carry their final prefixes;
     * the node test is then rewritten into forms the target database accepts.
     */
    public void visit(AxisStep step) throws XQueryException {
        com.ellefen.xquery.expr.Expression nodeTest;
        super.visit(step);
        nodeTest = step.getNodeTest ();
        if (nodeTest != null) {
            switch (nodeTest.getExpressionKind ()) {
            case com.ellefen.xquery.expr.Expression.PI_TEST:
                {
                    PITest piTest = (PITest)nodeTest;
                    // On DB2_LUW and SQLSERVER, processing-instruction(target) becomes a plain
                    // processing-instruction() test with a predicate inserted first that compares
                    // built-in 50130 of the context item against the target string, using
                    // comparison operator 200.
                    if (piTest.getPITarget () != null && (_session.databaseType == ExtractorSession.DB2_LUW || _session.databaseType == ExtractorSession.SQLSERVER)) {
                        if (step.getPredicates () == null) {
                            step.setPredicates (new DefaultExpressionList ());
                        }
                        // replace the target test by a predicate on the context item
                        FunctionCall fc = createBuiltInFunction (50130, new ContextItemExpr ());
                        step.getPredicates ().add (0, new ComparisonExpr(fc, 200, 
                            new Literal (Literal.STRING, piTest.getPITarget ())));
                        piTest.setPITarget (null);
                    }
                }
                break;
            case com.ellefen.xquery.expr.Expression.ELEMENT_TEST:
                assert (step.getAxis () != AxisStep.ATTRIBUTE);
                ElementTest elemTest = (ElementTest)nodeTest;
                // element(name) without a type becomes a plain name test on DB2_LUW, SQLSERVER and
                // ORACLE major version 10.
                if ((_session.databaseType == ExtractorSession.DB2_LUW || _session.databaseType == ExtractorSession.SQLSERVER || 
                	(_session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor == 10)) 
                	&& (elemTest.getTypeName () == null && elemTest.getElementName () != null)) {
                    step.setNodeTest (new NameTest (elemTest.getElementName ()));
                }
                // On SQLSERVER, element() with neither name nor type becomes the wildcard name
                // test *.
                if (_session.databaseType == ExtractorSession.SQLSERVER && elemTest.getTypeName () == null && elemTest.getElementName () == null) {
                    step.setNodeTest (new NameTest (new QName ("*")));
                }
                break;
            case com.ellefen.xquery.expr.Expression.ATTRIBUTE_TEST:
                assert step.getAxis () == AxisStep.ATTRIBUTE;
                AttributeTest attTest = (AttributeTest)nodeTest;
                // On DB2_LUW and SQLSERVER the name moves into a predicate comparing built-in
                // 50147 of the context item with built-in 50079 applied to the namespace URI (a
                // bare Expr when the name has none) and the local part.
                if (attTest.getTypeName () == null && attTest.getAttributeName () != null 
                	&& (_session.databaseType == ExtractorSession.DB2_LUW || _session.databaseType == ExtractorSession.SQLSERVER)) {
                    // replace the attribute name by a predicate comparing the name of the context item
                    if (step.getPredicates () == null) {
                        step.setPredicates (new DefaultExpressionList ());
                    }
                    FunctionCall fc = createBuiltInFunction (50147, new ContextItemExpr ());
                    com.ellefen.xquery.expr.Expression ns;
                    if (attTest.getAttributeName ().getNamespaceURI () != null) {
                        ns = new Literal (Literal.STRING, attTest.getAttributeName ().getNamespaceURI ());
                    } else {
                        ns = new Expr ();
                    }
                    FunctionCall nameFc = createBuiltInFunction (50079, ns, new Literal (Literal.STRING, attTest.getAttributeName ().getLocalPart ()));
                    step.getPredicates ().add (0, new ComparisonExpr(fc, 200, nameFc));
                    attTest.setAttributeName (null);
                }
                // Also reached after the branch above clears the name, so on SQLSERVER
                // attribute(a) ends as @* with the name predicate in front, while attribute()
                // becomes @*.
                if (_session.databaseType == ExtractorSession.SQLSERVER && step.getAxis () == AxisStep.ATTRIBUTE && attTest.getTypeName () == null && attTest.getAttributeName () == null) {
                    step.setNodeTest (new NameTest (new QName ("*")));
                }
                break;
            }
        }
        
    }
    
    //returns copy with different prefix, if changed
    private QName checkQNamePrefix (QName q) throws XQueryException {
        // Returns null when the name can stay unchanged: it has no namespace, its prefix is still
        // free (and gets registered), or its prefix already maps to the same URI, compared
        // case-insensitively. Otherwise a clone carries a prefix already registered for the URI or
        // a newly generated one. Example: a:x in namespace U2 while a maps to U1 gets the prefix
        // already mapped to U2, or a generated one if U2 has none.
        if (q == null) { return q; }
        String ns = q.getNamespaceURI ();
        if (ns != null) {
            String prefix = q.getPrefix ();
            if (prefix != null && _prefixNSMap.get (prefix) == null) {
                registerNamespacePrefix (prefix, ns);
            } else if (prefix == null || !((String)_prefixNSMap.get (prefix)).equalsIgnoreCase (ns)) {
                prefix = (String)_nsPrefixMap.get (ns);
                if (prefix == null) {
                    // Generated names that are already mapped to some namespace are skipped until
                    // a free one appears.
                    do {
                        prefix = getNewNamespacePrefix ();
                    } while (_prefixNSMap.get (prefix) != null);
                    registerNamespacePrefix (prefix, ns);
                } //else: rely on existing prefix
                QName result = q.cloneQName ();
                result.setPrefix (prefix);
                return result;
            }
        }
        return null; //nochange
    }
    
    /**
     * The generator is seeded with "ellefen-ns"; the exact form of the names comes from
     * VarNameGenerator.
     */
    private String getNewNamespacePrefix () {
        if (_prefixGenerator == null) {
            _prefixGenerator = new VarNameGenerator ("ellefen-ns");
        }
        return _prefixGenerator.newVarName ();
    }
    
    /**
     * Writes both maps together; if the URI already had a prefix, the URI-to-prefix entry is
     * overwritten, so later reuse picks the newest prefix.
     */
    private void registerNamespacePrefix (String prefix, String ns) {
        assert _prefixNSMap.get (prefix) == null;
        _prefixNSMap.put (prefix, ns);
        _nsPrefixMap.put (ns, prefix);
    }

    
    /**
     * Only names absent from _curVarDecls are replaced, matched by local name; a FOR variable
     * sharing an external variable's local name therefore blocks substitution for references
     * visited after its declaration.
     */
    public void visit(VarName varName) throws XQueryException {
        if (!_curVarDecls.contains (varName.getName ().getLocalPart ())) {
            replaceWithVarRef (varName);
        }
        super.visit(varName);
    }
    
    /**
     * Each operand that may hold more than one item is replaced by its first item; checkIsOne
     * returns null, leaving the operand as is, for other databases and bounded types.
     */
    private void atomicLeftRightHandSideExpression (LeftRightHandSideExpression expression) throws XQueryException {
        com.ellefen.xquery.expr.Expression e = checkIsOne (expression.getLeftHandSide ());
        if (e != null) { expression.setLeftHandSide (e); }
        e = checkIsOne (expression.getRightHandSide ());
        if (e != null) { expression.setRightHandSide (e); }
    }
    
    public void visit(ComparisonExpr comparison) throws XQueryException {
        super.visit (comparison);
        // General comparisons accept sequences, so only value comparisons are reduced to single
        // operands.
        if (!comparison.isGeneralComparison ()) {
            atomicLeftRightHandSideExpression (comparison);
        }
        //convert a comparison with the zero-length string into a function call on the left-hand side
        if (_session.databaseType == ExtractorSession.ORACLE && comparison.getOperator () == ComparisonExpr.NE && 
            comparison.getRightHandSide ().getExpressionKind () == com.ellefen.xquery.expr.Expression.LITERAL && 
            ((Literal)comparison.getRightHandSide ()).getCharacters ().equals ("")) {
            // The substitute replaces the whole comparison with built-in 50086 applied to the
            // already adjusted left operand.
            setSubstituteExpression (NormalizeVisitorUtil.newFc (50086, comparison.getLeftHandSide ()));
        }
    }
    
    /**
     * Arithmetic operands are reduced to one item the same way as value comparisons.
     */
    public void visit(AdditiveExpr additive) throws XQueryException {
        super.visit (additive);
        atomicLeftRightHandSideExpression (additive);
    }
    
    public void visit(MultiplicativeExpr multiplicative) throws XQueryException {
        super.visit (multiplicative);
        atomicLeftRightHandSideExpression (multiplicative);
    }
    
    public void visit(UnaryExpr unaryExpr) throws XQueryException {
        super.visit (unaryExpr);
        com.ellefen.xquery.expr.Expression e = checkIsOne (unaryExpr.getExpression ());
        if (e != null) {
            unaryExpr.setExpression (e);
        }
    }

    
    /**
     * Only FOR bindings are expected inside the visited query; the name is recorded before the
     * binding expression is visited, so later references to it are left in place.
     */
    public void visit (VarDecl varDecl) throws XQueryException {
        assert varDecl.getType () == VarDecl.FOR;
        _curVarDecls.add (varDecl.getName ().getLocalPart ());
        super.visit (varDecl);
    }
    
    /**
     * Asserts that none of the SQL marker functions remain in the query; children are visited
     * first so argument substitutions are already done.
     */
    public void visit(FunctionCall functionCall) throws XQueryException {
        QName qName = functionCall.getName ();
        assert !qName.equalsIgnorePrefix (SqlConstants.QN_COL);
        assert !qName.equalsIgnorePrefix (SqlConstants.QN_EXTVAR);
        assert !qName.equalsIgnorePrefix (SqlConstants.QN_EXTVARINSTANCE);
        assert !qName.equalsIgnorePrefix (SqlConstants.QN_TABLE);
        assert !qName.equalsIgnorePrefix (SqlConstants.QN_XMLQUERY);
        super.visit (functionCall);

        //restrict arguments whose parameter type allows several items to their first item
		if (dbNeedsStaticUnboundedValue() && functionCall.getArguments () != null) {
		    FunctionDecl[] decls = functionCall.getFunctionDeclarations ();
			int i, nr = functionCall.getArguments ().size ();
			for (i = 0; i < nr; i++) {
			    Param p = (Param)decls [0].getParameters ().get (i);
			    int oi = p.getTypeDeclaration ().getOccurrenceIndicator ();
			    switch (oi) {
			    // Occurrence indicators 100, 103 and 104 get the argument reduced to its first
			    // item; all others are left alone.
			    case 100: 
			    case 103:
			    case 104:
			        //modify call to: functionCall(arg[i][1])
			        com.ellefen.xquery.expr.Expression e = checkIsOne (functionCall.getArguments ().get (i));
			        if (e != null) {
			            functionCall.getArguments ().set (i, e);
			        }
			        break;
			    default:
			        break;
			    }
			}
		}
		if (functionCall.getBuiltInFunction () == BuiltInFunctions.FN_EXISTS) {
		    // On DB2_LUW the FLWOR argument is made to return 1. If it already returned its own
		    // FOR variable, the return is replaced directly; otherwise the return expression is
		    // bound to a fresh FOR variable. Example: exists(for $a in X return $a/b) becomes
		    // exists(for $a in X, $xqN in $a/b return 1). A literal return is left as it is.
		    if (_session.databaseType == ExtractorSession.DB2_LUW) {
		        //let-bind the return expression of the FLWOR argument and return 1 instead
		        com.ellefen.xquery.expr.Expression queryExpr = functionCall.getArguments ().get (0);
		        if (queryExpr.getExpressionKind () == com.ellefen.xquery.expr.Expression.FLWOR_EXPR && 
		            ((FLWORExpr)queryExpr).getReturnExpression ().getExpressionKind () != com.ellefen.xquery.expr.Expression.LITERAL) {
		            if (((FLWORExpr)queryExpr).getReturnExpression ().getExpressionKind () == com.ellefen.xquery.expr.Expression.VAR_NAME && 
		                ((VarName)((FLWORExpr)queryExpr).getReturnExpression ()).getVariableDeclaration ().getParent () == queryExpr && 
		                ((VarName)((FLWORExpr)queryExpr).getReturnExpression ()).getVariableDeclaration ().getType () == VarDecl.FOR) {
		                ((FLWORExpr)queryExpr).setReturnExpression (new Literal (Literal.INTEGER, "1"));
		            } else {
		                VarDecl varDecl = new VarDecl (VarDecl.FOR, new QName (_vng.newVarName ()), ((FLWORExpr)queryExpr).getReturnExpression ());
		                ((FLWORExpr)queryExpr).getVariables ().add (varDecl);
		                ((FLWORExpr)queryExpr).setReturnExpression (new Literal (Literal.INTEGER, "1"));
		            }
		        }
		    }
		    // On SQLSERVER the call is replaced by built-in 50150 applied to fn:empty over the
		    // same arguments; returning skips the prefix adjustments below, which the new calls do
		    // not get.
		    if (_session.databaseType == ExtractorSession.SQLSERVER) {
		        setSubstituteExpression (createBuiltInFunction (50150, 
		            StaticContext.createBuiltInFunctionCall (BuiltInFunctions.FN_EMPTY, functionCall.getArguments ())));
		        return;
		    }
		} else {
            // fn:data whose result is atomized anyway is redundant, so its argument takes its
            // place.
            if (functionCall.getBuiltInFunction () == BuiltInFunctions.FN_DATA && NormalizeVisitorUtil.willBeAtomized (functionCall, false)) {
                com.ellefen.xquery.expr.Expression startExpression = functionCall.getArguments ().get (0);
                setSubstituteExpression (startExpression);
                return;
            }
            // Assumes the name has a namespace URI; the fn and xs prefixes are the ones reset
            // registers and the prolog leaves undeclared.
            if (qName.getNamespaceURI ().equalsIgnoreCase ("http://www.w3.org/2005/xpath-functions")) {
                if (qName.getPrefix () == null || !qName.getPrefix ().equalsIgnoreCase ("fn")) {
                    qName.setPrefix ("fn"); //set prefix so it corresponds with the URI
                }
            } else if (qName.getNamespaceURI ().equalsIgnoreCase ("http://www.w3.org/2001/XMLSchema")) {
                if (qName.getPrefix () == null || !qName.getPrefix ().equalsIgnoreCase ("xs")) {
                    qName.setPrefix ("xs"); //set prefix so it corresponds with the URI
                }
            }
	        // Only the prefix changes to xdt on these databases; the namespace URI of the name is
	        // kept.
	        if ((_session.databaseType == ExtractorSession.DB2_LUW || _session.databaseType == ExtractorSession.SQLSERVER || 
	            (_session.databaseType == ExtractorSession.ORACLE && (_session.databaseMajor < 11))) && 
	            functionCall.getBuiltInFunction () == BuiltInFunctions.XS_UNTYPEDATOMIC) {
	            qName.setPrefix ("xdt");
	        }
        }
    }
    
    /**
     * Children are visited first, so nested paths are already rewritten. Context item steps are
     * then removed, iterating backwards so removals do not shift the indices still to be checked.
     */
    public void visit (PathExpr pathExpr) throws XQueryException {
        super.visit (pathExpr);
        
        ExpressionList steps = pathExpr.getSteps();
        for (int i = steps.size() - 1; i >= 0; i--) {
            com.ellefen.xquery.expr.Expression expr = steps.get(i);
            if (expr.getExpressionKind() == com.ellefen.xquery.expr.Expression.CONTEXT_ITEM_EXPR) {
                steps.remove(i);
            } 
        }
        // A single remaining step replaces the path, so ./a becomes a; a path left with no steps
        // falls into the branch below and stays empty.
        if (steps.size () == 1) {
            setSubstituteExpression (steps.get (0));
        } else { 
            //combine nested pathExprs into one
            ExpressionList undo = null;
            int i, nr = steps.size ();
            for (i = 0; i < nr; i++) {
                if (steps.get (i).getExpressionKind () == com.ellefen.xquery.expr.Expression.PATH_EXPR) {
                    if (undo == null) { //first time
                        undo = new DefaultExpressionList ();
                        int j;
                        for (j = 0; j < i; j++) {
                            undo.add (steps.get (j));
                        }
                    }
                    undo.addAll (((PathExpr)steps.get (i)).getSteps ()); //move inner-steps to outer-path
                } else if (undo != null) {
                    undo.add (steps.get (i));
                }
            }
            if (undo != null) {
                pathExpr.setSteps (undo);
            }
        }
    }
    
    public void visit(FLWORExpr letExpr) throws XQueryException {
        super.visit (letExpr);
        // A single-binding FLWOR with no where or order by that returns its own variable, such as
        // for $x in E return $x, is replaced by E; the binding kind is not checked.
        if (letExpr.getVariables ().size () == 1 && letExpr.getWhereClause () == null && letExpr.getOrderByClause () == null && 
            letExpr.getReturnExpression ().getExpressionKind () == com.ellefen.xquery.expr.Expression.VAR_NAME && 
            ((VarName)letExpr.getReturnExpression ()).getVariableDeclaration ().getParent () == letExpr) {
            setSubstituteExpression (((VarName)letExpr.getReturnExpression ()).getVariableDeclaration ().getExpression ());
            return;
        }
    }
    
    /**
     * ORACLE needs version 10.2 or later, SQLSERVER and DB2_LUW a major version above 8, and every
     * other database type is unsupported. Example: ORACLE 10.1 gives false, 10.2 gives true.
     */
    public static boolean supportsXMLQuery(ExtractorSession session) {
        boolean supports = false;
        switch (session.databaseType) {
        case ExtractorSession.ORACLE:
            if (session.databaseMajor > 10 || session.databaseMajor == 10 && session.databaseMinor >= 2) {
                supports = true;
            }
            break;

        case ExtractorSession.SQLSERVER:
            if (session.databaseMajor > 8) {
                supports = true;
            }
            break;

        case ExtractorSession.DB2_LUW:
            if (session.databaseMajor > 8) {
                supports = true;
            }
            break;

        default:
            break;
        }

        return supports;
    }
    
    /**
     * Returns whether a node variable gets a child::node() step appended. On databases without
     * XMLQuery support it first throws EX0097 for a table column, naming the XML type (DB2 XML
     * Extender when the column type name contains DB2XML), or EX0100 for a generic SQL function.
     */
    private boolean checkIsDummyDocument (com.ellefen.xquery.expr.Expression analyzeExpr, Expression xExpression) throws XQueryException {
        
        //xmlquery needed, but not supported by the current database
        if (!supportsXMLQuery (_session)) {
            //get out the underlying expression of attribute expressions
            Expression attrExpr = xExpression;
            // Attribute expressions may nest, so the loop unwraps until a non-wrapper node is
            // reached.
            while (attrExpr.getExpressionKind () == Expression.ATTRIBUTE_EXPRESSION) {
                attrExpr = ((AttributeExpression)attrExpr).getUnderlyingExpr ();
            }
            if (attrExpr.getExpressionKind () == Expression.ATTRIBUTE) {
                String reason = "XMLType";
                if (((Attribute)attrExpr).getAttributeMetaData ().getType ().getTypeName ().indexOf ("DB2XML") != -1) {
                    reason = "DB2 XML Extender";
                }
                throw new XQueryException ("EX0097", ExtractorMessage.Messages, new Object [] { reason, attrExpr.getName () }, analyzeExpr.getLineNumber (), analyzeExpr.getColumnNumber (), null);
            } else if (attrExpr.getExpressionKind () == Expression.DF_SQL_GENERIC_FUNCTION) {
                throw new XQueryException ("EX0100", ExtractorMessage.Messages, new Object [] { ((DfSqlGenericFunction)attrExpr).getFunctionName () }, analyzeExpr.getLineNumber (), analyzeExpr.getColumnNumber (), null);
            }
        }

        boolean defaultCase = true;
        switch (_session.databaseType) {
        case ExtractorSession.SQLSERVER:
        case ExtractorSession.DB2_LUW:
        case ExtractorSession.DB2_OS390:
            //get out the underlying expression of attribute expressions
            Expression attrExpr = xExpression;
            while (attrExpr.getExpressionKind () == Expression.ATTRIBUTE_EXPRESSION) {
                attrExpr = ((AttributeExpression)attrExpr).getUnderlyingExpr ();
            }
            // On SQLSERVER, DB2_LUW and DB2_OS390 a value from an XMLQUERYTABLE attribute gets no
            // extra step; all other values default to true.
            if (attrExpr.getExpressionKind () == Expression.XMLQUERYTABLE_ATTRIBUTE) {
                defaultCase = false;
            }
            if (attrExpr.getExpressionKind () == Expression.ATTRIBUTE && 
                ((Attribute)attrExpr).getAttributeMetaData ().getType ().getTypeName ().indexOf ("DB2XML") != -1) {
                throw new XQueryException ("EX0097", ExtractorMessage.Messages, new Object [] { "DB2 XML Extender", attrExpr.getName () }, analyzeExpr.getLineNumber (), analyzeExpr.getColumnNumber (), null);
            }
            break;
        default:
            break;
        }
        return defaultCase;
    }

    /**
     * The prefix is ignored, so fn:name and any other prefix bound to the same URI both match.
     */
    private static boolean isFunction (com.ellefen.xquery.expr.Expression fc, QName fname) throws XQueryException {
        return fc.getExpressionKind () == com.ellefen.xquery.expr.Expression.FUNCTION_CALL && fname.equalsIgnorePrefix (((FunctionCall)fc).getName ());
    }
    
    /**
     * For each LET binding it translates the value, builds the XQuery that replaces references to
     * it, and appends the parameters. A later rule may override the substitute from an earlier
     * one, such as the boolean rule at the end.
     */
    private void createExtVarRef (ExpressionList extVarList) throws XQueryException {
        boolean sqlserverExtVarInserted = false;
        int i, nr = extVarList.size ();
        for (i = 0; i < nr; i++) {
            VarDecl varDecl = (VarDecl)extVarList.get (i);
            assert varDecl.getType () == VarDecl.LET;
            com.ellefen.xquery.expr.Expression extVarExpr = varDecl.getExpression ();
            XQType extVarType = extVarExpr.getXQType ();
            boolean isNodeType = extVarType.isNode ();
            Expression translatedExpr = _genVisitor.translate (extVarExpr);
            com.ellefen.xquery.expr.Expression substituteExpr = null;
            boolean translatedExprIsExtVar = false;

            if (isNodeType) {
                // On SQLSERVER the first node value is passed as the context item, so references
                // become '.'; a second node value is asserted not to occur.
                if (!sqlserverExtVarInserted && _session.databaseType == ExtractorSession.SQLSERVER) {
                    sqlserverExtVarInserted = true;
                    translatedExprIsExtVar = true;
                    substituteExpr = new ContextItemExpr ();
                } else {
                    assert (_session.databaseType != ExtractorSession.SQLSERVER): 
                        "Two xml-nodes as parameters for sqlserver xmlquery: is not allowed";
                    substituteExpr = varDecl.createVarName ();
                }
                // Example: $v becomes $v/child::node(), or ./child::node() for the SQLSERVER
                // context item.
                if (checkIsDummyDocument (extVarExpr, translatedExpr)) {
                    //append an axis step with a node() test
                    ExpressionList el = new DefaultExpressionList (2);
                    el.add (substituteExpr);
                    el.add (new AxisStep (AxisStep.CHILD, new AnyKindTest ()));
                    substituteExpr = new PathExpr (el);
                }
            } else if (_session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor == 10 && !isNodeType) {
            	String typeStr = BuiltInType.asString (extVarExpr.getXQType ().getBaseBuiltInTypeId (), null, null);
                // cast the atomic value to its base type
                substituteExpr = FunctionDecl.createFunctionCall (StaticContext.getBuiltInFunction (new QName ("xs", typeStr, "http://www.w3.org/2001/XMLSchema")),
                		DefaultExpressionList.create (varDecl.createVarName ()));
                substituteExpr.accept (this);
            }

            // Attribute values on ORACLE get an @* step appended, such as $v/@*, or
            // $v/child::node()/@* when the node step was already added.
            if (_session.databaseType == ExtractorSession.ORACLE && extVarType.isAttribute ()) {
                assert substituteExpr != null;
                if (substituteExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.PATH_EXPR) {
                    //create substituteExpr/@* step
                    ExpressionList steps = new DefaultExpressionList (2);
                    steps.add (substituteExpr);
                    substituteExpr = new PathExpr (steps);
                }
                ((PathExpr)substituteExpr).getSteps ().add (new AxisStep (AxisStep.ATTRIBUTE, new NameTest (new QName ("*"))));
            } else if (_session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor == 10 && extVarType.isText ()) {
                assert substituteExpr != null;
                if (substituteExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.PATH_EXPR) {
                    //create substituteExpr/text() step
                    ExpressionList steps = new DefaultExpressionList (2);
                    steps.add (substituteExpr);
                    substituteExpr = new PathExpr (steps);
                }
                ((PathExpr)substituteExpr).getSteps ().add (new AxisStep (AxisStep.CHILD, new TextTest ()));
            } else if ((extVarType.isAttribute () || extVarType.isText ()) && translatedExpr.getExpressionKind () == Expression.BIND_MARKER && 
                ((BindMarker)translatedExpr).getExternalVariable ().getVarType () == ExternalVariable.INTERNAL_BINDMARKER_NL) {
                boolean attributeAxis = extVarType.isAttribute ();
                Expression renameExpr = ((BindMarker)translatedExpr).getKeyReference ();
                Expression operand = ((RenameItem)renameExpr).getOperand ();
                // wrap the external variable into a "wrap" element by an inner xmlquery
                if (_session.databaseType == ExtractorSession.SQLSERVER) {
                    //sqlserver
                    VarDecl nrm = new VarDecl (VarDecl.FOR, new QName ("nrm"), new ContextItemExpr ());
                    FLWORExpr flw = new FLWORExpr(DefaultExpressionList.create(nrm), null, null, new CompElemConstructor(new QName ("wrap"), nrm.createVarName ()));
                    DfXMLQuery inner = new DfXMLQuery(new MainModule (null, null, flw), AlgebraTools.CreateList (operand));
                    ((RenameItem)renameExpr).setOperand (inner);
                } else {
                    VarDecl extVar = new VarDecl (VarDecl.LET, new QName ("extVar"), new ContextItemExpr ());
                    VarDecl nrm = new VarDecl (VarDecl.FOR, new QName ("nrm"), extVar.createVarName ());
                    FLWORExpr flw = new FLWORExpr(DefaultExpressionList.create(nrm), null, null, new CompElemConstructor(new QName ("wrap"), nrm.createVarName ()));
                    DfXMLQuery inner = new DfXMLQuery(new MainModule (null, null, flw), AlgebraTools.CreateList (operand, new LitGeneric ("extVar")));
                    ((RenameItem)renameExpr).setOperand (inner);
                }
                assert substituteExpr != null;
                if (substituteExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.PATH_EXPR) {
                    //create substituteExpr/(@*|text()) step
                    ExpressionList steps = new DefaultExpressionList (2);
                    steps.add (substituteExpr);
                    substituteExpr = new PathExpr (steps);
                }
                AxisStep as = attributeAxis ? new AxisStep (AxisStep.ATTRIBUTE, new NameTest (new QName ("*"))) : new AxisStep (AxisStep.CHILD, new TextTest ());
                ((PathExpr)substituteExpr).getSteps ().add (as);
            }
            // Booleans on DB2_LUW and on ORACLE other than major version 10 are replaced by
            // built-in 50045 applied to $v, overriding any substitute set above.
            boolean isBool = !isNodeType && extVarType.isXsBoolean ();
            if ((isBool && _session.databaseType == ExtractorSession.DB2_LUW) || 
                (isBool && _session.databaseType == ExtractorSession.ORACLE && _session.databaseMajor != 10)) {
                substituteExpr = NormalizeVisitorUtil.newFc (50045, varDecl.createVarName ());
            }
            
            //now we have translated the expression into relational algebra, add it to the parameter list
            if (translatedExprIsExtVar) { //passed as context item, only need the value
                _paramList.add (0, translatedExpr);
            } else {
                _paramList.add (translatedExpr);
                _paramList.add (new LitGeneric (varDecl.getName ().getLocalPart ()));
            }
            //we pushdown the substitution expression as xquery, so keep substituteExpr
            if (substituteExpr != null) {
                assert _hmNameToXQuery.get (varDecl.getName ().getLocalPart ()) == null;
                _hmNameToXQuery.put (varDecl.getName ().getLocalPart (), substituteExpr);
            }
        }
    }
    
    /**
     * Each reference gets its own clone of the substitute. When a path substitute lands as a step
     * of a path followed by a self:: step, or a descendant-or-self:: step whose test is not
     * node(), that step's axis is changed and only the substitute's first step is used. Example:
     * $v/self::a with substitute $v/child::node() becomes $v/child::a.
     */
    void replaceWithVarRef (VarName varName) throws XQueryException {
        com.ellefen.xquery.expr.Expression result = (com.ellefen.xquery.expr.Expression)_hmNameToXQuery.get (varName.getName ().getLocalPart ());
        if (result != null) {
            boolean processAxis = false;
            if (result.getExpressionKind () == com.ellefen.xquery.expr.Expression.PATH_EXPR && varName.getParent ().getExpressionKind () == com.ellefen.xquery.expr.Expression.PATH_EXPR) {
                //substitute inside pathexpr as first step: adjust the axis of the next step
                ExpressionList varExprList = ((PathExpr)varName.getParent ()).getSteps ();
                int i = varExprList.indexOf (varName);
                // A reference that is the last step of its path has no following axis to adjust,
                // so the full substitute is used.
                if (i < varExprList.size () - 1) {
                    com.ellefen.xquery.expr.Expression nextStepExpr = varExprList.get (i + 1);
                    if (nextStepExpr.getExpressionKind () == com.ellefen.xquery.expr.Expression.AXIS_STEP && ((AxisStep)nextStepExpr).getAxis () == AxisStep.SELF) {
                        ((AxisStep)nextStepExpr).setAxis (AxisStep.CHILD);
                        processAxis = true;
                    } else if (nextStepExpr.getExpressionKind () == com.ellefen.xquery.expr.Expression.AXIS_STEP && ((AxisStep)nextStepExpr).getAxis () == AxisStep.DESCENDANT_OR_SELF && 
                        ((AxisStep)nextStepExpr).getNodeTest ().getExpressionKind () != com.ellefen.xquery.expr.Expression.ANY_KIND_TEST) {
                        ((AxisStep)nextStepExpr).setAxis (AxisStep.DESCENDANT);
                        processAxis = true;
                    }
                }
            }
            if (!processAxis) {
                setSubstituteExpression (result.cloneExpression ());
            } else {
                //pick only the first step in case of a pathexpr (that's the substitutionexpr)
                setSubstituteExpression (((PathExpr)result).getSteps ().get (0).cloneExpression ());
            }
        }
    }    
    
    /**
     * Only for SQLSERVER: an input with no static type or an unbounded quantifier becomes
     * input[1], such as ($v/a)[1]; computed text constructors are left alone. Null means the
     * caller keeps its expression.
     */
    private com.ellefen.xquery.expr.Expression checkIsOne (com.ellefen.xquery.expr.Expression input) throws XQueryException {
        if (dbNeedsStaticUnboundedValue ()) {
            if (input.getXQType () == null || Quantifier.unbounded (input.getXQType ().quantifier ())) {
                //modify call to: functionCall(arg[i][1])
                if (input.getExpressionKind () == com.ellefen.xquery.expr.Expression.COMP_TEXT_CONSTRUCTOR) {
                    return null; //don't change anything
                }
                return new FilterExpr(input, DefaultExpressionList.create(new Literal(Literal.INTEGER, "1")));
            }
        }
        return null;
    }
    
    /**
     * Filters the body to its first item unless it is already a filter, a computed text
     * constructor, a comparison or a constructor function call.
     */
    public static void CheckQueryReturnsOne (com.ellefen.xquery.expr.Expression e) throws XQueryException {
        assert e.getExpressionKind () == com.ellefen.xquery.expr.Expression.MAIN_MODULE;
        com.ellefen.xquery.expr.Expression queryExpr = ((MainModule)e).getQueryBody ();
        if (queryExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.FILTER_EXPR && queryExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.COMP_TEXT_CONSTRUCTOR  && 
            queryExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.COMPARISON_EXPR && 
            (queryExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.FUNCTION_CALL || !((FunctionCall)queryExpr).isConstructorFunction ())) {
            //goal: if return returns * or + -> filter to just one
            FilterExpr filterExpr = new FilterExpr(queryExpr, DefaultExpressionList.create(new Literal(Literal.INTEGER, "1")));
            ((MainModule)e).setQueryBody (filterExpr);
        }
    }
    
    /**
     * Wraps the body in the built-in function fcType unless it already is that call; on SQLSERVER
     * the body is first cut to one item with CheckQueryReturnsOne, so it becomes f(body[1]).
     */
    public static void CheckQueryBuiltInFunction (ExtractorSession _session, com.ellefen.xquery.expr.Expression e, int fcType) throws XQueryException {
        assert e.getExpressionKind () == com.ellefen.xquery.expr.Expression.MAIN_MODULE;
        com.ellefen.xquery.expr.Expression queryExpr = ((MainModule)e).getQueryBody ();
        if (queryExpr.getExpressionKind () != com.ellefen.xquery.expr.Expression.FUNCTION_CALL || ((FunctionCall)queryExpr).getBuiltInFunction () != fcType) {
            //wrap the query body into the built-in function
            if (_session.databaseType == ExtractorSession.SQLSERVER) {  
                CheckQueryReturnsOne (e);
                queryExpr = ((MainModule)e).getQueryBody ();
            }
            FunctionCall fcExpr = createBuiltInFunction (fcType, queryExpr);
            ((MainModule)e).setQueryBody (fcExpr);
        }
    }
    
    /**
     * Builds a call to the built-in identified by fcType with the given arguments in order.
     */
    private static FunctionCall createBuiltInFunction (int fcType, com.ellefen.xquery.expr.Expression arg) throws XQueryException {
        return StaticContext.createBuiltInFunctionCall (fcType, DefaultExpressionList.create (arg));
    }

    private static FunctionCall createBuiltInFunction (int fcType, com.ellefen.xquery.expr.Expression arg1, com.ellefen.xquery.expr.Expression arg2) throws XQueryException {
        return StaticContext.createBuiltInFunctionCall (fcType, DefaultExpressionList.create (arg1, arg2));
    }
    
    /**
     * Per this code, only SQLSERVER requires operands that are statically single-valued; this
     * gates checkIsOne and the argument reduction in visit(FunctionCall).
     */
    private boolean dbNeedsStaticUnboundedValue () throws XQueryException {
        return (_session.databaseType == ExtractorSession.SQLSERVER);
    }
}
