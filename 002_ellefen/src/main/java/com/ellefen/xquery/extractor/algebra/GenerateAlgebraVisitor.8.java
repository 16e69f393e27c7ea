package com.ellefen.xquery.extractor.algebra;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.QuantifiedExpr;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TupleExpression;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.metadata.FunctionMetaData;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.normalize.ExprId;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class generates the algebra for an XQuery.
 *  
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions {

	/**
	 * Columns that are turned into key bind markers are tagged with this name and the next
	 * nested-loop counter value from _flworInfo, so each replacement gets its own id.
	 */
	static final QName UNIQUE_ID_NESTED_LOOP = new QName("nl");

	private UnsynchronizedStack _returnStack = null;
	private FlworInfo _flworInfo = null;
	private AddKeysVisitor _akv = null;

	protected GenerationContext _generationContext = null;

	private ExtVarInstance _currTempTableExpression = null;

	private ExtractorSession _session;

	/**
	 * Check if a literal first argument of the call matches the expected pattern
	 */
	private void checkArgumentCast(final FunctionCall fc, final Pattern pattern) throws XQueryException {
		com.ellefen.xquery.expr.Expression arg0 = fc.getArguments().get(0);

		// Only arguments of this kind are matched against the pattern. Others pass unchecked. A
		// mismatch raises EX0079 with the function name and the argument text.
		if (arg0.getExpressionKind() == 79)

			if (!pattern.matcher(((Literal) arg0).getCharacters()).matches())

				throw new XQueryException("EX0079", ExtractorMessage.Messages, new Object[] { fc.getName().toString(), arg0.toString()});
	}

	/**
	 * Creates a Table expression. <sa:table>(catalog,schema, table)
	 */
	private void visitFcTable(FunctionCall expr) throws XQueryException {
		Expression result = null;

		// get the arguments: they all are literals
		ExpressionList args = expr.getArguments();
		assert args != null && args.size() == 3 : "Function sa:table must have three argument" ;

		String catalogName = getLiteralStrChars(args.get(0));
		String schemaName = getLiteralStrChars(args.get(1));
		String tableName = getLiteralStrChars(args.get(2));

		// lookup table Metadata information for the table
		TableCollectionMetaData table = _session.metadata.getDatabaseTable(catalogName, schemaName, tableName);

		// A missing table raises EX0006 naming catalog.schema.table, so null is never pushed.
		if (table != null) {
			Table tableAlg = new Table(table);
			// Each table reference gets a fresh relation name, so using the same table twice
			// yields distinct aliases.
			result = new RenameRelation(tableAlg, _generationContext.getRelationName());

		} else {
			String errtable = catalogName + "." + schemaName + "." + tableName; 
			throw new XQueryException("EX0006", ExtractorMessage.Messages, "Table not found: " + errtable);
		}
		_returnStack.push(result);
	}


	/**
	 * <sa:fcTableFunction>("function", "param0", ...)
	 */
	private void visitFcTableFunction(FunctionCall expr) throws XQueryException {
		// get the arguments
		List newArgs = translate(expr.getArguments());
		Expression result;

		FunctionMetaData funcSig = getTableFunctionMetaData(expr.getName().getLocalPart());
		TableFunction funcAlg = new TableFunction(funcSig, newArgs);
		result = new RenameRelation(funcAlg, _generationContext.getRelationName());

		_returnStack.push(result);
	}

	
	/**
	 * Only the first metadata entry is used when several are registered under the name. The
	 * assertion requires at least one.
	 */
	private FunctionMetaData getTableFunctionMetaData(String funcName) {
		Collection ftMeta = _session.metadata.getFunctionMetaData(funcName);
		assert ftMeta != null && ftMeta.size() > 0 : "Table-function without metadata: " + funcName;
		return (FunctionMetaData) ftMeta.iterator().next();
	}	

	
	/**
	 * Resolve the column ref to the table and column name. <sa:col>(varName,"column")
	 */
	private void visitFcCol(FunctionCall expr) throws XQueryException {
		Expression result = null; 

		// get the arguments
		ExpressionList args = expr.getArguments();
		assert args != null && args.size() >= 2 : "Function sa:col must have at least two arguments";

		assert args.get(0) instanceof VarName : "Function sa:col first argument has to be a VarName";
		Expression varName = translate(args.get(0));

		String colName = getLiteralStrChars(args.get(1));
		assert varName.getExpressionKind() == 30: "Function sa:col: Unexpected type of argument 0." ;

		// get underlying table alias for all columns of this table
		RenameRelation tableName = ((TupleExpression) varName).getTableInstance();

		// lookup column meta data information for the column
		switch(tableName.getOperand().getExpressionKind()) {
			case 28 :
				Table tableAlg = (Table) tableName.getOperand() ;
				TableCollectionMetaData ct = tableAlg.getTableCollectionMetaData();
				Attribute attrAlg = new Attribute(ct.getAttribute(colName));
				result = new AttributeExpression(tableName, attrAlg);
	            break;

			case 48 :
				TableFunction tfAlg = (TableFunction) tableName.getOperand() ;				
				TableFunctionAttribute tfAttrAlg = new TableFunctionAttribute(tfAlg.getFunctionMetadata().getAttribute(colName));
				result = new AttributeExpression(tableName, tfAttrAlg);
	            break;
	            
			default:
				assert false;
				break;
		}

		// replace the column by a key bind marker if the tuple has to be changed into bind markers
		if (((TupleExpression) varName).hasToBeChangedInBindMarker()) {
			result.setOriginalIdQName(UNIQUE_ID_NESTED_LOOP,  _flworInfo.getUniqueNestedLoopCounter());
			result = BindMarker.CreateKeyBindMarker( ((TupleExpression) varName).addColumnNeeded((AttributeExpression) result), 3);
		}

		_returnStack.push(result);  
	}

	
	/**
	 * XML columns resolve exactly like ordinary columns.
	 */
	private void visitFcXMLCol(FunctionCall expr) throws XQueryException {
		visitFcCol(expr);
	}

	
	/**
	 * External Variable to bindmarker or to values in a temptable.  <sa:extVar>(name,type,quantifier) 
	 */
	private void visitFcExtVar(FunctionCall expr, Expression instances) throws XQueryException {
		Expression result = null;
		
		// get the arguments
		ExpressionList args = expr.getArguments();

		// first variable name
		String varName = getLiteralStrChars(args.get(0));
		// then sql-type
		int sqlType = getLiteralInt(args.get(1));		
		// comes quantifier value
		int qtifier = getLiteralInt(args.get(2));
		boolean many = Quantifier.unbounded(qtifier);

		// Without explicit instances, the enclosing temp-table context supplies them if the
		// variable is unbounded or the context is not limited to sequences. The expression is
		// cloned so that each use owns its own tree.
		if (instances == null && ( _currTempTableExpression != null && (many || !_currTempTableExpression._onlySequences) ) )
			instances = _currTempTableExpression._tempTableExt.cloneExpression();
		
		// Only a bounded variable without instances becomes a plain external bind marker. An
		// unbounded variable cannot fit in one marker, so it becomes a select on column 0 of its
		// own temp table, with row mode 1 and column mode 0.
		if (instances != null || many) 
			result = createTempTableSelect(varName, 0, sqlType, qtifier, instances, 1, 0);
		else
			result  = BindMarker.CreateExternalBindMarker(varName, sqlType, qtifier);

		_returnStack.push(result);  
	}
	

	/**
	 * Any request for column mode 3 also marks the temp table as needing its key value, so callers
	 * never set that flag separately.
	 */
	protected AttributeExpression createTempTableAttr(final RenameRelation tt, final int columModeVal) {
		TempTable tempTable = (TempTable) tt.getOperand();
		if (columModeVal == 3)
			tempTable.setNeedsKeyValue();
		
		return new AttributeExpression(tt, new TempTableAttribute((TempTable) tt.getOperand(), columModeVal));
	}


	/**
	 * Attaches sort-group information to the translated second argument; the first argument is the sort-group name.
	 */
	private void visitFcSortGroup(FunctionCall expr) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();

		// Argument 1 is the translated expression and argument 0 is the literal name. That name
		// becomes both the original QName and the sort group.
		Expression res = translate(args.get(1));
		String sortValue = getLiteralStrChars(args.get(0));
		res.setOriginalQName(new QName(sortValue));
		res.setOriginalSortGroup(sortValue);
		_flworInfo.foundSortGroup();
		_returnStack.push(res);
	}


	/**
	 * Translates <sa:keyValue>($var) into a tuple of the key columns of the
	 * underlying table. If the tuple has to be changed into bind markers, the
	 * key columns are replaced by key bind markers.
	 */
	private void visitFcKeyVal(FunctionCall expr) throws XQueryException {
		// get the arguments
		Expression var = translate(expr.getArguments().get(0));
		TupleExpression creatRename = null;
		List childExps = null;
		boolean addFakeKey = false;


		// Each accepted kind resolves var to the table rename whose keys are looked up. The third
		// kind yields an empty key list, which gives an empty tuple.
		switch (var.getExpressionKind()) {
			case 3:
				// get underlying table rename from this and lookup key components via _akv
				var = ((AttributeExpression) var).getTableInstance();
	
				childExps = _akv.getKeys((RenameRelation) var);
				addFakeKey = _akv.addedFakeKey() != null;
				break;
	
			case 30: 
				if (((TupleExpression) var).hasToBeChangedInBindMarker())
					creatRename = (TupleExpression) var;
				var = ((TupleExpression) var).getTableInstance();
				childExps = _akv.getKeys((RenameRelation) var);
				addFakeKey = _akv.addedFakeKey() != null;
				break;
	
			case 45: 
				childExps = AlgebraTools.CreateList();
				break;
	
			default:
				assert false :  "" + var;
				break;
		}	

		// returning nl-Identificator?
		if (creatRename != null && childExps != null) {

			int colCnt = childExps.size();
			for (int i=0; i < colCnt; i++) {

				AttributeExpression attr = (AttributeExpression) childExps.get(i);
				attr.setOriginalIdQName(UNIQUE_ID_NESTED_LOOP,  _flworInfo.getUniqueNestedLoopCounter());

				childExps.set(i, BindMarker.CreateKeyBindMarker( creatRename.addColumnNeeded(attr), 3));
			}
		}
		Expression result = new TupleExpression(childExps, addFakeKey);
		// var has been reassigned to the rename in the first two branches, so the info is copied
		// from the table instance rather than from the argument.
		result.copyQdbInfo(var);
		
		_returnStack.push(result);
	}

	/**
	 * Translates <sa:extKeyVal> into key bind markers or into key columns of temp-tables.
	 */
	private void visitFcExtKeyVal(FunctionCall expr, Expression instances) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();
		Expression var = translate(args.get(0));

		// then variable name
		String varName = getLiteralStrChars(args.get(1));
		// The argument order is variable, name, column mode, row id, quantifier. The row id is
		// only checked by the assertion; the row mode passed on is always 2.
		int columnMode = getLiteralInt(args.get(2));
		assert ExprId.IsCollectionRowNodeId(columnMode, getLiteralInt(args.get(3))); 		

		// comes quantifier value
		int qtifier = getLiteralInt(args.get(4));	

		visitFcExtKeyVal(varName, qtifier, columnMode, 2, instances, var);
	}

	/**
	 * Replaces each key component of the table behind var by a key bind marker
	 * or by a column of its own temp-table alias.
	 */
	private void visitFcExtKeyVal(String varName, int qtifier, int columnMode, int rowMode, Expression instances, Expression var) throws XQueryException {
		Expression res = null;
		
		switch (var.getExpressionKind()) {
			case 3:
				// get underlying table rename from this and lookup key components via _akv
				var = ((AttributeExpression) var).getTableInstance();
				break;
	
			case 30: 
				// get underlying table rename from this and lookup key components via _akv
				var = ((TupleExpression) var).getTableInstance();
				break;
	
			default:
				assert false;
				break;
		}

		List childExps = _akv.getKeys((RenameRelation) var);
		
		QName qname = new QName(varName);
		RenameRelation result = null;
		List tempTables = null;
		List tempTablesWhere = null;
		AttributeExpression lastKey = null;
		boolean many = Quantifier.unbounded(qtifier);
		int cnt = childExps.size();

		// get the temptable instance info from the _currTempTableExpression
		if (instances == null && ( _currTempTableExpression != null && (many || !_currTempTableExpression._onlySequences) ) )
			instances = _currTempTableExpression._tempTableExt.cloneExpression();

		// create for each key component a independent temp-table alias with proper correlation
		// and add this to childExps at return
		for (int i=0; i < cnt; i++) {

			// get next child expression 
			AttributeExpression ae = (AttributeExpression) childExps.get(i);
			
			if (!many && instances == null) {

				// create BindMarker Column 
				ae.setOriginalIdQName(qname, i);
				res = BindMarker.CreateKeyBindMarker(ae, rowMode, columnMode);
			} else {
				// create a new temp-table alias for this key component
				int atomicType = SqlUtil.MapJDBC2AtomicType(((Attribute) ae.getUnderlyingExpr()).getAttributeMetaData().getType().getCode());
				TempTable tempTable = new TempTable(varName, i, atomicType, qtifier, rowMode, columnMode);

				tempTable.setTempTableInstancesRef(instances);
				RenameRelation tempTableRename = new RenameRelation(tempTable, _generationContext.getRelationName());

				// The first key component allocates the alias and predicate lists. When the
				// variable is unbounded, its mode-3 column becomes the key that every later
				// component is joined to, so all aliases read the same row. For a two-part
				// unbounded key with instances, the restriction gets five predicates: two per
				// alias, plus the join of alias 1 to alias 0.
				if (i == 0) {
					tempTables = AlgebraTools.CreateList(cnt);
					tempTablesWhere = AlgebraTools.CreateList(cnt*2);
					if (many)
						lastKey = createTempTableAttr(tempTableRename, 3);
				}
				else {
					// join additional key components
					assert !many || lastKey != null;
					if (many)
						tempTablesWhere.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 3), lastKey.cloneExpression()));
				}

				// correlate to input instances
				if (instances != null)
					tempTablesWhere.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 2), instances.cloneExpression()));

				// add the key comparision
				tempTablesWhere.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 4)));

				tempTables.add(tempTableRename);				
				
				res = createTempTableAttr(tempTableRename, 1); 
			}
			// Every component, whether bind marker or temp-table column, is tagged with the
			// variable name and a fresh nested-loop counter value before it replaces the key
			// column in childExps.
			res.setOriginalIdQName(qname, _flworInfo.getUniqueNestedLoopCounter());
			childExps.set(i, res);
		}

		// not needed if list is empty or only bind-markers in childExps
		if (tempTables != null && !tempTables.isEmpty()) {
			// make inner join on all alias columns
			result = new RenameRelation (new UnOpProject(createJoin(tempTables, tempTablesWhere), new LitGeneric(1), _generationContext), _generationContext.getRelationName());
		} 

		TupleExpression te = new TupleExpression(childExps, _akv.addedFakeKey() != null); 
		te.setTableInstance(result);
		_returnStack.push(te);  
	}

	
	private void visitFcExtVarInstance(FunctionCall expr) throws XQueryException {
		// get the arguments
		ExpressionList args = expr.getArguments();

		// first argument is a binding to one of the external variables functions
		com.ellefen.xquery.expr.Expression firstArg = args.get(0);
		FunctionCall externalVariable = null;
		Expression instancesRef = null;
		
		// The external-variable call may arrive either bound by a single-variable FLWOR or
		// directly. Any other shape raises EX0006.
		switch (firstArg.getExpressionKind()) {
			
			// the external variable function is bound by a single-variable FLWOR
			case 30:
				assert ((FLWORExpr) firstArg).getVariables().size() == 1;
				VarDecl arg = (VarDecl) ((FLWORExpr) firstArg).getVariables().get(0); 
				externalVariable = (FunctionCall) arg.getExpression();
				assert externalVariable.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor");
			break;
	
			case 32:
				externalVariable = (FunctionCall) firstArg;			
			break;
			
			default:
				throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unexpected first argument of function-call extVarInstance, arg is " + 
						firstArg);
		}

		// second argument is the binding to the instance identification
		instancesRef = translate(args.get(1));		
		
		// The translated instance reference is passed on, so the callee does not fall back to the
		// enclosing temp-table context.
		if (externalVariable.getName().equalsIgnorePrefix(SqlConstants.QN_EXTKEYVAL))
			visitFcExtKeyVal(externalVariable, instancesRef);
		else {
			assert externalVariable.getName().equalsIgnorePrefix(SqlConstants.QN_EXTVAR);
			visitFcExtVar(externalVariable, instancesRef);
		}
	}

	
	/**
	 * create a select on a temp table for one external variable.
	 */
	protected UnOpProject createTempTableSelect(final String externalVar, final int columnNr, final int sqlType,
			final int qualifier, final Expression instances, final int rowMode, final int columnMode) throws XQueryException {

		TempTable tt = new TempTable(externalVar, columnNr, sqlType, qualifier, rowMode, columnMode);
		tt.setTempTableInstancesRef(instances);
		return createTempTableSelect(tt);
	}
	
	protected UnOpProject createTempTableSelect(final TempTable tt) throws XQueryException {
		Expression res	= null;
		
		// create a temp-table alias
		RenameRelation tempTableRename = new RenameRelation(tt, _generationContext.getRelationName());
		
		List selcts = AlgebraTools.CreateList();

		selcts.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 4)));

		// Variables whose quantifier is 3 also get an IsNull predicate, flagged true, on the value
		// column.
		if (tt.getExternalVariable().getXQuantifier() == 3)
			selcts.add(new UnOpIsNull(createTempTableAttr(tempTableRename, 1), true));
			
		Expression instances = tt.getTempTableInstancesRef();
		if (instances != null) {
			AttributeExpression instanceColumn = createTempTableAttr(tempTableRename, 2);
			// The instances expression is used without cloning, so callers must pass a copy they
			// do not reuse.
			selcts.add(new BinOpCompare(0, instanceColumn, instances));
		}

		// restrict the temp-table rows and add a projection
		res = new UnOpProject(new UnOpRestrict(tempTableRename, selcts), _generationContext);
		
		((UnOpProject) res).addItemForceRename(createTempTableAttr(tempTableRename, 1));
		
		return (UnOpProject) res;
	}
	 
	/**
	 * create a select on the instances temp table.
	 */
	private void visitFcExtVarInstances() throws XQueryException {
		String externalVar = "inst";
		
		TempTable tt	= new TempTable(externalVar, 0, 15, 0, 5);
		RenameRelation tempTableRename = new RenameRelation(tt, _generationContext.getRelationName());
		
		List selcts		= AlgebraTools.CreateList();

		// join and filter
		selcts.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 6), createTempTableAttr(tempTableRename, 5)));
		selcts.add(new BinOpCompare(0, createTempTableAttr(tempTableRename, 3), new LitGeneric(1)));
		UnOpProject ttp = new UnOpProject(new UnOpRestrict(tempTableRename, selcts), _generationContext);
		
		// add projection
		ttp.addItemForceRename(createTempTableAttr(tempTableRename, 2));	
		
		_returnStack.push(ttp);
	}
	

	private void visitFcIfNull(FunctionCall expr) throws XQueryException {
		// get the arguments
		List newArgs = translate(expr.getArguments());
		assert newArgs != null && newArgs.size() == 2: "Function ifNull must have two arguments" ;
		_returnStack.push(JdbcEscape.IFNULL(newArgs));
	}

	/**
	 * Process fn:xmlquery
	 */
	private void visitFcXmlQuery( FunctionCall fc ) throws XQueryException {
		// The full expression tree is requested only when the subquery acts as a condition: a
		// FLWOR where clause, an argument of the built-in checked below, an if condition, a
		// satisfies clause, or a parent of the two listed kinds. This lets XMLQuery add filtering
		// constraints.
		XMLQuery xmlQueryObj = new XMLQuery(_session, this);
		boolean	fullExpressionTree = false;
		
		// detect if this subquery is used in a where context, in which we can add filtering constraints
		switch (fc.getParent().getExpressionKind()) {
			case 30 : 
				if (((FLWORExpr) fc.getParent()).getWhereClause() == fc) 
					fullExpressionTree = true;
				break;
				
			case 32 : 
				if (((FunctionCall) fc.getParent()).getBuiltInFunction() == 50150) 
					fullExpressionTree = true;
				break;

			case 1 : 
			case 45 : 
				fullExpressionTree = true;
				break;
			
			case 34 : 
				if (((IfExpr) fc.getParent()).getIfExpression() == fc) 
					fullExpressionTree = true;
				break;

			case 56 : 
				if (((QuantifiedExpr) fc.getParent()).getSatisfiesExpression() == fc) 
					fullExpressionTree = true;
				break;

			default:
		}
		Expression result = xmlQueryObj.run(fc, fullExpressionTree);
		_returnStack.push(result);		
	}		

	private void visitFcExists(List newArgs) throws XQueryException {
		// get the arguments
		assert newArgs != null && newArgs.size() == 1: "Exists function must have one argument" ;

		// exists and empty differ only in the second flag passed to getNotNullPred.
		Expression result = getNotNullPred((Expression) newArgs.get(0), true, false);
		_returnStack.push(result);
	}		

	private void visitFcEmpty(List newArgs) throws XQueryException {
		// get the arguments
		assert newArgs != null && newArgs.size() == 1: "Empty function must have one argument" ;
		Expression result = getNotNullPred((Expression) newArgs.get(0), false, false);
		_returnStack.push(result);
	}		

	private void visitFcDistinctValues(FunctionCall expr, List newArgs) throws XQueryException {
		// get the arguments	
		assert newArgs != null && newArgs.size() == 1: "Function fn:distinct-values must have one argument";
		Expression arg0 = (Expression) newArgs.get(0);
		Expression result = null;
		
		// first check if we can detect Distinct FLWOR pattern and fold it into one DISTINCT operator
		switch (arg0.getExpressionKind()) {
			case 7 : 
				((BinOpMerge) arg0).setDistinct(true);
				result = arg0;
				break;
				
			case 35 :
				Expression renameExpr = ((UnOpProject) arg0).getOperand();
				if (renameExpr.getExpressionKind() == 33) {
					Expression mergeExpr = ((RenameRelation) renameExpr).getOperand(); 
					
					if (mergeExpr.getExpressionKind() == 7) {
						((BinOpMerge) mergeExpr).setDistinct(true);
						result = (Expression) ((RenameRelation) renameExpr).getOperand();
					}
				}
				
				if (result == null) {
					result = arg0;
					((UnOpProject) result).setDistinct(true);
				}
				break;
				
			default:
				notSupported(expr);
				break;
		}

		_returnStack.push(result);
	}		


	/**
	 * 	Wraps a sum aggregate in IFNULL with the default value (0 if none given)
	 */
	private Expression addChecksFcAggregateSum(Expression aExpr, Expression defaultExpr) throws XQueryException {
		Expression result;
		assert aExpr != null;
		if (defaultExpr == null)
			defaultExpr = new LitGeneric(0);

		// For this kind the aggregate is replaced entirely by the default. Otherwise a SQL sum
		// over no rows gives NULL, and IFNULL turns it into the default, 0 if none was given.
		if (aExpr.getExpressionKind() == 23)
			result = defaultExpr;
		else 
			result = JdbcEscape.IFNULL(aExpr, defaultExpr);

		return result;
	}
}
