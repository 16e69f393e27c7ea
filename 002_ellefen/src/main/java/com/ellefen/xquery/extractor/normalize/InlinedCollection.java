package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.CompAttrConstructor;
import com.ellefen.xquery.expr.CompDocConstructor;
import com.ellefen.xquery.expr.CompElemConstructor;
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
import com.ellefen.xquery.expr.OrderSpec;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.metadata.Attribute;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.metadata.TableCollectionMetaData;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.metadata.CollectionMetaData;
import com.ellefen.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import com.ellefen.xquery.expr.OrderingModeDecl;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * Builds the XQuery tree that stands for one table collection as a document constructor, and
 * records a normalization ID (ExprId) on each generated node. In SQL2Forest mode the shape is doc{
 * FLWOR{ row } }; otherwise it is doc{ table{ schemaType, FLWOR{ row } } }. The accessors below
 * depend on these shapes.
 */
public class InlinedCollection {
	/**
	 * the inlined representation of the collection, a CompDocConstructor.
	 */
	private Expression _inlinedTable=null;

	private NormalizeVisitor _nv=null;
	private HashMap _colName2colExpMapper=null;
	// flag indicating if the main FLWOR variable has to be cloned
	private boolean _mainFLWORVarCloneNecessary=true;
	// flag indicating if XMLType columns are encountered during inlining
	private boolean _hasXMLTypeColumns=false;

	private String _mdtn=null;
	public String getMetadataTypeName(){
		return _mdtn;
	}

	/**
	 * ctor: create regular collection for table user.account from catalog dummy.
	 * Note that the collection de facto represents a collection of rows form that table.
	 * Inlined representation  looks like:
	 * <let $v1_table1:=fn:table('cat','xml','account') return
	 *  <row type1=func1("v1","ID",1)/>
	 *  <row type1=func1("v1","NAME",0)/>
	 *  <row type1=func1("v1","SAL",1)/>
	 *  </let>
	 *
	 *  @param collectionName the name of the collection
	 */
	public InlinedCollection(
		String collectionName,
		NormalizeVisitor nv)
		throws XQueryException {
		_nv = nv;
		_mainFLWORVarCloneNecessary = true;

		// find out if complex or a (regular) collection name
		Collection cmdCols =
			_nv.extractorMetaData.getCollectionMetaData(collectionName);
		CollectionMetaData tmd = null;
		//regular collection
		if (cmdCols != null && cmdCols.size() == 1) {
			Iterator iter = cmdCols.iterator();
			tmd = (TableCollectionMetaData) iter.next();
			_mdtn = ((TableCollectionMetaData) tmd).getXMLRowTypeName();
		} else {
			// get complex type meta data
			tmd =
				_nv
					.extractorMetaData
					.getCollectionByRowTypeName(
					collectionName);
			_mdtn = collectionName;
		}

		// This is only an assert. With assertions off, a null tmd reaches inLineCollection and
		// fails on the cast there.
		assert tmd != null;

		_colName2colExpMapper = new HashMap();
		inLineCollection(tmd);
		// The cast holds because inLineCollection always assigns a CompDocConstructor to
		// _inlinedTable.
		_nv.nvu.typeVisitor.typeCollection(
			(CompDocConstructor) _inlinedTable);
	}

	/**
	 * simple collection created from function call to fn:collection.
	 * Note that a collection de facto represents a collection of rows form that table.
	 * Inlined representation  looks like:
	 * <let $v1_table1:=fn:table('cat','xml','account') return
	 *  <row type1=func1("v1","ID",1)/>
	 *  <row type1=func1("v1","NAME",0)/>
	 *  <row type1=func1("v1","SAL",1)/>
	 *  </let>
	 *
	 *  @param collectionFuncCall call to fn:collection, whose single argument names the collection
	 */
	public InlinedCollection(FunctionCall collectionFuncCall,
		NormalizeVisitor nv)
		throws XQueryException {
		_nv = nv;

		_mainFLWORVarCloneNecessary = true;
		// find out which kind of call is embedded
		ExpressionList args = collectionFuncCall.getArguments();
		assert args.size() == 1;
		assert args.get(0).getExpressionKind() == Expression.LITERAL; // literal
		Expression collArg = args.get(0);
		assert ((Literal) collArg).isString();
		String collectionName = ((Literal) collArg).getCharacters();
		Collection cmdCols =
			_nv.extractorMetaData.getCollectionMetaData(collectionName);

		// Unlike the other constructor, this one never sets _mdtn, so getMetadataTypeName returns
		// null here.
		assert cmdCols.size() == 1;
		Iterator iter = cmdCols.iterator();
		CollectionMetaData tmd = (CollectionMetaData) iter.next();

		_colName2colExpMapper = new HashMap();
		inLineCollection(tmd);
		_nv.nvu.typeVisitor.typeCollection(
			(CompDocConstructor) _inlinedTable);
	}

	/** accessor for flag if an angled-Bracket var is necessary for inlined table
	 */
	public void setMainFLWORVarCloneNecessary(boolean flag) {
		_mainFLWORVarCloneNecessary = flag;
	}

	/** accessor for flag if an angled-Bracket var is necessary for inlined table
	 */
	public boolean isMainFLWVarCloneNecessary() {
		return _mainFLWORVarCloneNecessary;
	}

	public boolean hasXMLTypeColumns() {
		return _hasXMLTypeColumns;
	}

	/**
	 * get the inlined expression representing the column with name colName
	 * @param colName column name
	 */
	public Expression getColumnExpression(String colName) {
		// Keys are the value keys of the column elements' QNames (built from getXmlName and the
		// namespace), so colName must match those keys. An unknown name yields null.
		return (Expression) _colName2colExpMapper.get(colName);
	}

	public FunctionCall getSaColExpression(String colName)
		throws XQueryException {
		// An unknown colName gives null here, and extractSaCol then dereferences it.
		return extractSaCol(getColumnExpression(colName));
	}

	/**
	 * get a clone of the inlined expression representing the column with name colName
	 * @param colName column name
	 */
	public Expression getColumnExpressionClone(String colName)
		throws XQueryException {
		// An unknown colName gives null, so this call throws NullPointerException.
		return getColumnExpression(colName).cloneExpression();
	}

	/**
	 * get the inlined expression representing the table collection
	 */
	public Expression getInlinedCollection() {
		return _inlinedTable;
	}

	/**
	 * get the main-FLOWER expression
	 */
	public FLWORExpr getFlowerExpression() {
		FLWORExpr result;
		if (_nv.extractorMetaData.getOptionMapSQL2Forest()) {
			result =
				(FLWORExpr) ((CompDocConstructor) _inlinedTable).getExpression();
		} else {
			assert ((CompDocConstructor) _inlinedTable)
				.getExpression()
				.getExpressionKind()
				== Expression.COMP_ELEM_CONSTRUCTOR; // element
			CompElemConstructor tableElement =

				(CompElemConstructor) ((CompDocConstructor) _inlinedTable)
					.getExpression();
			assert tableElement.getExpression().getExpressionKind() == Expression.EXPR; // expr
			ExpressionList tei = ((Expr) tableElement.getExpression()).getSequence();
			assert tei.size() == 2; // schemaType and flower
			assert tei.get(1).getExpressionKind() == Expression.FLWOR_EXPR; // flower
			result = (FLWORExpr) tei.get(1);
		}
		return result;
	}

	/**
	 * get the row expression
	 */
	public QName getRowElementName() {
		// Valid only in SQL2DOC mode. In SQL2Forest mode the FLWOR returns the element named by
		// getXMLName, and getTableElementName returns that element.
		assert _nv.extractorMetaData.getOptionMapSQL2Forest() == false;

		FLWORExpr flowerExpr = getFlowerExpression();
		assert flowerExpr.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR; // element
		CompElemConstructor rowElem =
			(CompElemConstructor) flowerExpr.getReturnExpression();

		assert rowElem.getName().getExpressionKind() == Expression.QNAME; // qname;

		return (QName) rowElem.getName();
	}

	public CompElemConstructor getRowNode() {
		FLWORExpr flowerExpr = getFlowerExpression();
		assert flowerExpr.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR; // element
		return (CompElemConstructor) flowerExpr.getReturnExpression();
	}

	/**
	 * get the table Element Name
	 */
	public QName getTableElementName() {
		assert _inlinedTable != null;
		assert _inlinedTable.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR; // Doc-Constr.

		CompElemConstructor tableElem;
		if (_nv.extractorMetaData.getOptionMapSQL2Forest()) {
			// SQL2Forest
			FLWORExpr flowerExpr =
				(FLWORExpr) ((CompDocConstructor) _inlinedTable)
					.getExpression();
			assert flowerExpr.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR; // element
			tableElem =
				(CompElemConstructor) flowerExpr.getReturnExpression();
		} else {
			// SQL2DOC
			tableElem =
				(CompElemConstructor) ((CompDocConstructor) _inlinedTable)
					.getExpression();
		}
		assert tableElem.getName().getExpressionKind() == Expression.QNAME; // qname
		return (QName) tableElem.getName();

	}

	/** get the function call that computes the value of a column.
	 * Note:we could be called with a FLWOR in place, or not.
	 */

	private FunctionCall extractSaCol(Expression colExpression)
		throws XQueryException {
		Expression saColExpression = colExpression;
		switch (colExpression.getExpressionKind()) {
			// A column element's content is {schemaType attribute, value}. The value is a text
			// constructor around fn col for ordinary columns, or the xmlcol call itself for XML
			// columns.
			case Expression.COMP_ELEM_CONSTRUCTOR : // column element
			    // get second arg of sequence
				assert ((CompElemConstructor) colExpression)
					.getExpression()
					.getExpressionKind()
					== Expression.EXPR; // expr
				ExpressionList tcei =
					((Expr) ((CompElemConstructor) colExpression)
						.getExpression())
						.getSequence();
				assert tcei.size() == 2; // { schemaType, colXpression}
				saColExpression = tcei.get(1);
				// unwrap the text constructor around the column function
				if (saColExpression.getExpressionKind()
					== Expression.COMP_TEXT_CONSTRUCTOR) {
					saColExpression =
						((CompTextConstructor) saColExpression)
							.getExpression();
				}
				assert saColExpression.getExpressionKind()
					== Expression.FUNCTION_CALL;
				break;
			// Nullable columns are stored wrapped in a guarding FLWOR whose return is the column
			// element, so the recursion goes one level deep.
			case Expression.FLWOR_EXPR : // the expression is wrapped with a FLOWER.
				FLWORExpr colFlower = (FLWORExpr) colExpression;
				assert colFlower.getReturnExpression().getExpressionKind()
					== Expression.COMP_ELEM_CONSTRUCTOR; // element constructor
				return extractSaCol(
					colFlower.getReturnExpression());
			default :
				// unknown case
				assert false;
		}
		assert saColExpression.getExpressionKind()
				     == Expression.FUNCTION_CALL;
		return (FunctionCall)saColExpression;
	}

	/**
	 * inline the source table representation
	 */
	private void inLineCollection(CollectionMetaData collMD)
		throws XQueryException {
		// cast to table meta data
		TableCollectionMetaData tmd = (TableCollectionMetaData) collMD;

		boolean optionMapSQL2Forest =

			_nv.extractorMetaData.getOptionMapSQL2Forest();

		// columnIndex is never changed, so isNullable below follows only the column's nullable
		// flag.
		int columnIndex = 0; // compensation for metadata method (set before loop)
		// first get new var name
		String varName = _nv.getVarNameGenerator().newVarName();

		// get table name space if defined
		String indention = tmd.getTargetNamespace();
		// A missing namespace becomes "", so schema type literals read ",T" rather than "N,T".
		if (indention == null) {
			indention = "";
		}

		String nsCtx = indention;
		// for fn:table: table name
		String tableName = tmd.getTableName();
		// for fn:table: schema name
		String schemaName = tmd.getSchemaName();
		// for fn:table: catalog name
		String catalogName = tmd.getCatalogName();


		// let $v1:= fn:table(cat,sch,table)
		Literal catArg =
			new Literal(Literal.STRING, catalogName);
		Literal schArg =
			new Literal(Literal.STRING, schemaName);
		Literal tabArg =
			new Literal(Literal.STRING, tableName);

		// create a function call to fn:table/3
		ExpressionList funcTableArgs = DefaultExpressionList.create(catArg, schArg, tabArg);

		FunctionCall funcTablCall =
			FunctionDecl.createFunctionCall(
				_nv.staticContext.getFunction(SqlConstants.QN_TABLE),
				funcTableArgs);
		// create a variable with catalog, schema , table as arguments
		VarDecl varDecl =
			new VarDecl(
				VarDecl.FOR,
				new QName(null, varName, null),
				funcTablCall);

		//expr id base for table element
		int exprIdTableIdx = -tmd.getID();
		// running id counter
		int exprIdIdx = 0;
		// ID layout: the collection is always 0. In SQL2DOC mode the table is 1 and the row is 2,
		// and each column then takes two more IDs. With two columns: col 3, sub 4, col 5, sub 6.
		// In SQL2Forest mode there is no table element, so the row is 1 and columns start at 2.
		int exprId_inline_collection = exprIdIdx++;
		int exprId_inline_collection_KIND = 0;
		// id for table element
		int exprId_inline_table = -1;
		// These stay at -1 in SQL2Forest mode. They are used only in the SQL2DOC branch at the
		// end.
		int exprId_inline_table_KIND = -1;
		// id for row element
		int exprId_row;
		int exprId_row_KIND;
		// kind for column node
		int exprId_col_KIND;
		// kind for subNode of column-col
		int exprId_simple_sub_col_KIND;
		// kind for subNode of column-Xmlcol
		int exprId_complex_sub_col_KIND;

		// Kinds encode node depth. SQL2Forest has one level fewer because there is no table
		// element.
		if (optionMapSQL2Forest) {
			exprId_row = exprIdIdx++;
			exprId_row_KIND = 1;
			exprId_col_KIND = 2;
			exprId_simple_sub_col_KIND = 3;
			exprId_complex_sub_col_KIND = 3;
		} else {
			exprId_inline_table = exprIdIdx++;
			exprId_inline_table_KIND = 1;
			exprId_row = exprIdIdx++;
			exprId_row_KIND = 2;
			exprId_col_KIND = 3;
			exprId_simple_sub_col_KIND = 4;
			exprId_complex_sub_col_KIND = 4;
		}

		// column elements of the row
		DefaultExpressionList columnElements = new DefaultExpressionList();


		/*
		 * loop over attributes and create an expression that represents the column-Element
		 */

		for (int colIndex = 0; colIndex < tmd.getAttributeCount(); ++colIndex)
		{
			Attribute attr = tmd.getAttribute(colIndex);
			// compensation for metadata that don't returns null for columns the view maybe null but the first row is not null
			boolean isNullable =
			    ((attr.getType().getNullable()) &&
			    (columnIndex == 0));
			// Becomes the literal "1" or "0" passed to the column function.
			String nullBit = Integer.toString(isNullable?1:0);
			JdbcType colType = attr.getType();
			Expression colValueExpression = null;
			FunctionCall colFuncCall = null;
			FunctionCall complexColumnExp = null;
			if (colType.getCode() != JdbcType.XML) {
				// all types but XML
				String itemType =
					Integer.toString(SqlUtil.MapJDBC2AtomicType(
						attr.getType().getCode()));
				// column(var,colName,nullable,itemType)
				ExpressionList colFuncArgs =
					DefaultExpressionList.create(
						varDecl.createVarName(),
						new Literal(Literal.STRING, attr.getName()),
						new Literal(Literal.INTEGER, nullBit),
						new Literal(Literal.INTEGER, itemType));
				colFuncCall =
					FunctionDecl.createFunctionCall(
						_nv.staticContext.getFunction(SqlConstants.QN_COL),
						colFuncArgs);
				colValueExpression = new CompTextConstructor(colFuncCall);
				// function call used for the null test, later
				if (isNullable) {
					// The null test gets a separate call built from the same arguments, so the
					// guard and the column element do not share one node.
					ExpressionList nullColFuncArgs =
						DefaultExpressionList.create(
							varDecl.createVarName(),
							new Literal(Literal.STRING, attr.getName()),
							new Literal(Literal.INTEGER, nullBit),
							new Literal(Literal.INTEGER, itemType));
					complexColumnExp =
						FunctionDecl.createFunctionCall(
							_nv.staticContext.getFunction(SqlConstants.QN_COL),
							nullColFuncArgs);
				}
			} else {
				// for XML type use the xmlcol function
				_hasXMLTypeColumns = true;
				// function call
				ExpressionList colFuncArgs =
					DefaultExpressionList.create(
						varDecl.createVarName(),
						new Literal(Literal.STRING, attr.getName()));
				colFuncCall =
					FunctionDecl.createFunctionCall(
						_nv.staticContext.getFunction(SqlConstants.QN_XMLCOL),
						colFuncArgs);
				colValueExpression = colFuncCall;
				// function call used for the null test, later
				if (isNullable) {
					ExpressionList nullColFuncArgs =
						DefaultExpressionList.create(
							varDecl.createVarName(),
							new Literal(Literal.STRING, attr.getName()));
					complexColumnExp =
						FunctionDecl.createFunctionCall(
							_nv.staticContext.getFunction(SqlConstants.QN_XMLCOL),
							nullColFuncArgs);
				}
			}

			// The schema type literal is "namespace,xmlTypeName".
			StringBuffer buf = new StringBuffer();
			// subtype
			buf
				.append(nsCtx)
				.append(",")
				.append(attr.getXmlTypeName());
			Literal attrTypeArg =
				new Literal(Literal.STRING, buf.toString());
			CompAttrConstructor xsiType =
				new CompAttrConstructor(
					SqlConstants.QN_SCHEMATYPE.cloneExpression(),
					attrTypeArg);

			// column-name{schema type attribute and value}
			colValueExpression =
			   new CompElemConstructor(
							new QName(null,attr.getXmlName(),nsCtx),
							new Expr(DefaultExpressionList
									.create(xsiType,colValueExpression)));

			((CompElemConstructor)colValueExpression).setNsContext(new HashMap());

			LinkedList c = new LinkedList();
			c.add(
				FunctionDecl.createFunctionCall(
					_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL),
					DefaultExpressionList.create(varDecl.createVarName())));
			// generate normalization info
			ExprId cExprId =
				new ExprId(
					exprIdTableIdx,
					exprIdIdx++,
					exprId_col_KIND,
					colValueExpression,
					c);
			colValueExpression.setNormalizationContext(cExprId);
			ExprId cSubExprId;
			// For ordinary columns, the sub node is element 1 of the content sequence, the text
			// constructor, not the fn col call inside it.
			if (colType.getCode() != JdbcType.XML) {
				// give the sub node built by the text constructor its own ID
				Expression subNode =
					((Expr)((CompElemConstructor)colValueExpression).
							getExpression()).getSequence().get(1);
				cSubExprId =
					new ExprId(
						exprIdTableIdx,
						exprIdIdx++,
						exprId_simple_sub_col_KIND,
						subNode,
						c);
				subNode.setNormalizationContext(cSubExprId);
			} else {
				// give the sub node build up by the xmlcol function its own ID
				cSubExprId =
					new ExprId(
						exprIdTableIdx,
						exprIdIdx++,
						exprId_complex_sub_col_KIND,
						colFuncCall,
						c);
				colFuncCall.setNormalizationContext(cSubExprId);
				// give the null test call a cloned ID
				if (complexColumnExp!=null)
					complexColumnExp.setNormalizationContext(cSubExprId.clone(new Expression.CloneContext()));
			}

			// for nullable columns wrap the column element with a FLWOR guarded by the null test
			FLWORExpr valueWrapperFlower =null;
			// Nullable column: let $v := 0, with the built-in call on the null-test expression as
			// the where clause, returning the column element.
			if (complexColumnExp != null) {
				String varName2 = _nv.getVarNameGenerator().newVarName();
				VarDecl varDecl2 =
					new VarDecl(
						VarDecl.FOR,
						new QName(null, varName2, null),
						new Literal(
							Literal.INTEGER,
							"0"));
				valueWrapperFlower =
				  new FLWORExpr(DefaultExpressionList.create(varDecl2),
								StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS,
										DefaultExpressionList.create(complexColumnExp)),
										null,
										colValueExpression);
			}


			// add column element to the total list
			columnElements.
						add(valueWrapperFlower==null ?
							colValueExpression:
							valueWrapperFlower);

			// The name comes from the element just built, not from the wrapper, which is why
			// colValueExpression is cast rather than the stored value.
			Object name =
					((CompElemConstructor) colValueExpression).getName().getValueKey();
			_colName2colExpMapper.put(
				name,
				valueWrapperFlower==null ?
						colValueExpression:
						valueWrapperFlower);

		}


		// row element holding the schema type attribute and the column elements
		Expression rowField = null;
		if (optionMapSQL2Forest) {
			StringBuffer buf = new StringBuffer();
			buf
				.append(nsCtx)
				.append(",")
				.append(tmd.getXMLRowTypeName());
					Literal attrTypeArg = new Literal(Literal.STRING,buf.toString());
					CompAttrConstructor xsiType =
						new CompAttrConstructor((QName)SqlConstants.QN_SCHEMATYPE.cloneExpression(),attrTypeArg);
			// add the schematype attribute to the sequence
			columnElements.add(0,xsiType);
			// get the row element
			rowField =
				new CompElemConstructor(
					new QName(null,tmd.getXMLName(), indention), new Expr(columnElements));
			LinkedList collc = new LinkedList();
			collc.add(
				FunctionDecl.createFunctionCall(
					_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL),
					DefaultExpressionList.create(varDecl.createVarName())));
			rowField.setNormalizationContext(
				new ExprId(
					exprIdTableIdx,
					exprId_row,
					exprId_row_KIND,
					rowField,
					collc));
		} else {
			StringBuffer buf1 = new StringBuffer();
			buf1
				.append(nsCtx)
				.append(",")
				.append(tmd.getXMLRowTypeName());
					Literal attrTypeArg = new Literal(Literal.STRING,buf1.toString());
					CompAttrConstructor xsiType1 =
						new CompAttrConstructor((QName)SqlConstants.QN_SCHEMATYPE.cloneExpression(),attrTypeArg);
			// add the schemaType as first expression to the sequence
			columnElements.add(0,xsiType1);
			// In SQL2DOC mode every row element is named "row" in the table namespace. The table
			// element takes getXMLName.
			rowField =
				new CompElemConstructor(
					new QName(null,"row", nsCtx), new Expr(columnElements));
			// create keyField
			LinkedList collc = new LinkedList();
			collc.add(
				FunctionDecl.createFunctionCall(
					_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL),
					DefaultExpressionList.create(varDecl.createVarName())));
			rowField.setNormalizationContext(
			   new ExprId(
						exprIdTableIdx,
						exprId_row,
						exprId_row_KIND,
						rowField,
						collc));
		}
		HashMap ctx = new HashMap();
		((CompElemConstructor)rowField).setNsContext(ctx);



		// create the flower expression
		FLWORExpr flowerExpr =
		  new FLWORExpr(
					DefaultExpressionList.create(varDecl),
						null, // where
					null, // orderBy
					rowField);
		// add order-by fn:keyval($v1_xxx) if order modes is set to ordered
		int direction = 1400;
		int greatest = -1;
		// Rows are ordered by fn:keyval of the table variable, and only under this ordering mode.
		// Otherwise the FLWOR has no order by.
		if (_nv.staticContext.getMainModule().getOrderingMode()
		   == OrderingModeDecl.ORDERED) {
			FunctionCall orderByItem = FunctionDecl.createFunctionCall(
					_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL),
					DefaultExpressionList.create(varDecl.createVarName()));
			OrderSpec orderByClause =
			  new OrderSpec(
					orderByItem,
					direction,greatest, null);
					flowerExpr.setOrderByClause(
					new OrderByClause(
						false, // not stable
						DefaultExpressionList.create(orderByClause)));
		}

		// SQL2Forest option: the document holds the rows directly
		if (optionMapSQL2Forest) {
			// getFlowerExpression and getTableElementName read the FLWOR directly under the
			// document in this mode.
			_inlinedTable = new CompDocConstructor(flowerExpr);

			// gen an expr ID for the Doc-Expression
			LinkedList c = new LinkedList();
			ExprId inlineIdInstance =
				new ExprId(
					exprIdTableIdx,
					exprId_inline_collection,
					exprId_inline_collection_KIND,
					_inlinedTable,
					c);
			_inlinedTable.setNormalizationContext(inlineIdInstance);
		} else {
			// create regular table element:
			// <tablename(ns)> {schemaType, flower...}

			// subtype for the complete-table
			StringBuffer buf1 = new StringBuffer();
			buf1
				.append(nsCtx)
				.append(",")
				.append(tmd.getXMLTypeName());
					Literal attrTypeArg = new Literal(Literal.STRING,buf1.toString());
					CompAttrConstructor tableXsiType =
						new CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(),attrTypeArg);
			Expression tableElem =
				new CompElemConstructor(
					new QName(null,tmd.getXMLName(),indention),
						new Expr(DefaultExpressionList.create(tableXsiType,flowerExpr)));
				HashMap nsctx = new HashMap();
				((CompElemConstructor)tableElem).setNsContext(nsctx);

			// getFlowerExpression expects element 1 of the table element's sequence to be the
			// FLWOR, after the schemaType attribute.
			_inlinedTable = new CompDocConstructor(tableElem);

			// gen an expr ID for the Doc-Expression
			LinkedList c = new LinkedList();
			ExprId inlineIdInstance =
				new ExprId(
					exprIdTableIdx,
					exprId_inline_collection,
					exprId_inline_collection_KIND,
					_inlinedTable,
					c);
			_inlinedTable.setNormalizationContext(inlineIdInstance);
			// and bind the table->element expression
			c = new LinkedList();
			inlineIdInstance =
				new ExprId(
					exprIdTableIdx,
					exprId_inline_table,
					exprId_inline_table_KIND,
					((CompDocConstructor) _inlinedTable).getExpression(),
					c);
			((CompDocConstructor) _inlinedTable).getExpression().setNormalizationContext(
				inlineIdInstance);
		}

		// apply the clear-try normalization visitor to the new tree
		_inlinedTable.accept(_nv.clearTryNormalizationVisitor);
		_nv.treeExpressions.put(
			new Integer(exprIdTableIdx),
			_inlinedTable);

	}
}
