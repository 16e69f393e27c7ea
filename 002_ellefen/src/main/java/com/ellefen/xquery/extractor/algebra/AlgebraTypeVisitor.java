package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.nodes.Attribute;
import com.ellefen.xquery.extractor.algebra.nodes.AttributeExpression;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompare;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpDifference;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpMerge;
import com.ellefen.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.BindMarker;
import com.ellefen.xquery.extractor.algebra.nodes.DummyTable;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.FunAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.IfThenElse;
import com.ellefen.xquery.extractor.algebra.nodes.Join;
import com.ellefen.xquery.extractor.algebra.nodes.LitBoolean;
import com.ellefen.xquery.extractor.algebra.nodes.LitGeneric;
import com.ellefen.xquery.extractor.algebra.nodes.LitNull;
import com.ellefen.xquery.extractor.algebra.nodes.RenameItem;
import com.ellefen.xquery.extractor.algebra.nodes.RenameRelation;
import com.ellefen.xquery.extractor.algebra.nodes.SortSpecification;
import com.ellefen.xquery.extractor.algebra.nodes.Switch;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunction;
import com.ellefen.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.TempTable;
import com.ellefen.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTable;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.UTempTableRef;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpExists;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpGroup;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpMinus;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpNot;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpProject;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.ellefen.xquery.extractor.algebra.nodes.UnOpSort;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.ellefen.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.ellefen.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XFunction;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCast;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfContains;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRound;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.ellefen.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;
import com.ellefen.xquery.typing.Quantifier;
import com.ellefen.xml.schema.BuiltInType;

public final class AlgebraTypeVisitor extends DefaultCompleteVisitor
{
	/**
	 * Only databaseType is read from the session; for the one database type compared against it,
	 * several string functions and literals choose different types or nullability.
	 */
	private ExtractorSession _session;
	/**
	 * Read only when a string literal is typed. setPragmas must therefore be called before such a
	 * tree is visited, because a null value here makes getUseUnicodeLiterals throw a
	 * NullPointerException.
	 */
	private ExtractorPragma _pragmas;
	/**
	 * Set by each public entry point and read only by needsTyping. When true, nodes that already
	 * carry a non-null JDBC type are left untouched.
	 */
	private boolean _typeOnlyUntyped;

	// Shared instances of the most common types
	private static final JdbcType ptBigInt = new JdbcType(Types.BIGINT);
	private static final JdbcType ptBigIntNotNullable = new JdbcType(Types.BIGINT, false);
	private static final JdbcType ptBoolean = new JdbcType(Types.BOOLEAN);
	private static final JdbcType ptBooleanNotNullable = new JdbcType(Types.BOOLEAN, false);
	private static final JdbcType ptDateNotNullable = new JdbcType(Types.DATE, false);
	private static final JdbcType ptDecimal = new JdbcType(Types.DECIMAL);
	private static final JdbcType ptDecimalNotNullable = new JdbcType(Types.DECIMAL, false);
	private static final JdbcType ptDouble = new JdbcType(Types.DOUBLE);
	private static final JdbcType ptDoubleNotNullable = new JdbcType(Types.DOUBLE, false);
	private static final JdbcType ptFloat = new JdbcType(Types.FLOAT);
	private static final JdbcType ptFloatNotNullable = new JdbcType(Types.FLOAT, false);
	private static final JdbcType ptInteger = new JdbcType(Types.INTEGER);
	private static final JdbcType ptIntegerNotNullable = new JdbcType(Types.INTEGER, false);
	/**
	 * Returned by GetJdbcType for Types.NULL whatever nullability is asked for. It marks null
	 * literals and arithmetic on a null operand, and BinOpMerge treats it as a placeholder that a
	 * later branch can replace.
	 */
	private static final JdbcType ptNull = new JdbcType(Types.NULL);
	private static final JdbcType ptTimeNotNullable = new JdbcType(Types.TIME, false);
	private static final JdbcType ptTimeStampNotNullable = new JdbcType(Types.TIMESTAMP, false);
	private static final JdbcType ptVarChar = new JdbcType(Types.VARCHAR);
	private static final JdbcType ptVarCharNotNullable = new JdbcType(Types.VARCHAR, false);
	/**
	 * Given to relational nodes such as tables, temp tables and table functions. Because the value
	 * is null, needsTyping still sees these nodes as untyped, so they are visited again even when
	 * only untyped nodes are being typed.
	 */
	private static final JdbcType ptNoJdbcType = null;

	public AlgebraTypeVisitor(ExtractorSession session)
	{
		_session = session;
	}

	public void setPragmas(ExtractorPragma pragmas)
	{
		_pragmas = pragmas;
	}

	/**
	 * Clears the flag so that needsTyping returns true for every node and existing types are
	 * recomputed. No ancestors are retyped, since the walk starts at top.
	 */
	public void typeTree(Expression top) throws XQueryException
	{
		assert(top != null);

		_typeOnlyUntyped = false;
		top.accept(this);
	}

	// Only types expressions that have no type yet, then retypes the ancestors
	public void typeTreeNewExpressionsOnly(Expression top) throws XQueryException
	{
		assert(top != null);

		// The flag stays true after the call returns, so a later direct accept with this visitor
		// also skips typed nodes until typeTree resets it.
		_typeOnlyUntyped = true;
		top.accept(this);
		
		// Retyping starts at top's father, because top and its subtree were already handled by the
		// accept call above.
		retypeFather(top);
	}

	/**
	 * Calls {@code Expression.accept(AlgebraTypeVisitor)} on each {@code Expression} in input list, typing only
	 * the expressions that have no type yet, and retypes their ancestors.
	 * 
	 * @param list List of {@code Expression}s
	 * @throws XQueryException
	 */
	public void typeTreeNewExpressionsOnly(List list) throws XQueryException
	{
		assert(list != null);

		// The flag is set once for the whole list. Each element is then visited and has its
		// ancestors retyped before the next element starts.
		_typeOnlyUntyped = true;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			// Elements are cast unchecked, so any element that is not an Expression throws
			// ClassCastException.
			Expression expr = (Expression)list.get(i);
			expr.accept(this);
			// When several list elements share an ancestor, that ancestor is retyped once for each
			// element, each time from its current children.
			retypeFather(expr);
		}
	}
	
	// Expression kinds that carry no JDBC type of their own
	public static boolean expressionWithoutType(Expression n)
	{
		// needsTyping always accepts these kinds, and retypeFather climbs past them without
		// visiting them.
		switch (n.getExpressionKind())
		{
			case Expression.ATTRIBUTE_EXPRESSION:
			case Expression.BIN_OP_MERGE:
			case Expression.BIN_OP_OUTERJOIN:
			case Expression.SORT_SPECIFICATION:
			case Expression.RENAME_RELATION:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			case Expression.UN_OP_SORT:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Walks from the new expression up to the root. A typeless father is skipped and the climb
	 * continues from it; a typed father is revisited so that its type reflects the children's
	 * current types.
	 */
	private void retypeFather(Expression newExpr) throws XQueryException
	{
		Expression father = newExpr.getFather();
		
		// The root has no father, which ends the recursion.
		if (father == null) {
			return;
		}

		boolean needsTyping = false;
		
		if (expressionWithoutType(father)) {
			needsTyping = true;
		} else {
			JdbcType oldTypeObject = father.getJdbcType();
			
			// Clearing the type is what lets needsTyping accept the father while _typeOnlyUntyped
			// is true. Without it, the visit would return at once and keep the stale type.
			father.setJdbcType(null);
			// Children that are already typed are skipped during this visit, so only the father's
			// own type is recomputed from them.
			father.accept(this);
			
			// The ancestors are retyped whether or not the father's type changed
			JdbcType newTypeObject = father.getJdbcType();
			if (oldTypeObject == null) {
				needsTyping = true;
			} else if (oldTypeObject.getMappedType() == newTypeObject.getMappedType()
					&& oldTypeObject.getNullable() == newTypeObject.getNullable()
					&& oldTypeObject.getPrecision() == newTypeObject.getPrecision()) {
				needsTyping = true;
			} else {
				needsTyping = true;
			}
		}
		
		if (needsTyping) {
			retypeFather(father);
		}
	}

	public void visit(Expression n) throws XQueryException
	{
		// This is the fallback for kinds that have no specific overload here. With assertions
		// disabled it does nothing and leaves the node's type as it is.
		assert false : "AlgebraTypeVisitor not implemented for:" + n;
	}

	//*********************************************************************************
	// Attribute types
	//*********************************************************************************

	public void visit(Attribute n) throws XQueryException
	{
		if (!needsTyping(n)) {
			return;
		}
		// Cloning gives each attribute node its own type object, so later changes to the node's
		// type do not reach the metadata that other references to the same column share.
		n.setJdbcType(cloneJdbcType(n.getAttributeMetaData().getType()));
	}

	public void visit(TableFunctionAttribute n) throws XQueryException
	{
		if (!needsTyping(n)) {
			return;
		}
		n.setJdbcType(cloneJdbcType(n.getAttributeMetaData().getType()));
	}
	
	/**
	 * A failed clone is rethrown as XQueryException EX0006, with the original exception's text as
	 * the message argument.
	 */
	private JdbcType cloneJdbcType(JdbcType in) throws XQueryException
	{
		JdbcType out = null;
		try {
			out = (JdbcType)in.clone();
		} catch (CloneNotSupportedException cne) {
			throw new XQueryException(
				"EX0006", ExtractorMessage.Messages, cne.toString());
		}
		return out;
	}

	/**
	 * The underlying expression of an AttributeExpression may be an attribute that has not
	 * been typed yet, for example when a comparison using a column is visited before the
	 * arithmetic expression using another column of the same table. Attributes are typed here
	 * so that the underlying expression always has a JDBC type.
	 */
	public void visit(AttributeExpression n) throws XQueryException
	{		
		if (! needsTyping(n)) {
			return;
		}

		// The AttributeExpression never receives a type of its own; it is in
		// expressionWithoutType, and readers go through its underlying expression.
		Expression underlyingExpr = n.getUnderlyingExpr();
		
		// attribute kinds
		switch (underlyingExpr.getExpressionKind())
		{
			case Expression.ATTRIBUTE:
			case Expression.TEMP_TABLE_ATTRIBUTE:
			case Expression.TABLE_FUNCTION_ATTRIBUTE:
			case Expression.UTEMP_TABLE_ATTRIBUTE:
			case Expression.XMLQUERYTABLE_ATTRIBUTE:
				{
					// Only attribute kinds are visited here. Any other underlying expression must
					// already have been typed elsewhere, which the assertion below checks when
					// assertions are enabled.
					underlyingExpr.accept(this);
				}
		}

		assert(underlyingExpr.getJdbcType() != null) : "AttributeExpression " + n + "\n" + "underlyingExpr " + underlyingExpr;
	}
	
	public void visit(XMLQueryTableAttribute n) throws XQueryException
	{		
		if (!needsTyping(n)) {
			return;
		}
		// The one-argument GetJdbcType makes the column type nullable regardless of the column
		// itself.
		n.setJdbcType(GetJdbcType(n.getColumnJdbcType()));
	}

	//*********************************************************************************
	// Bind marker
	//*********************************************************************************

	public void visit(BindMarker n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// With a key reference, the bind marker takes the very same type object as the referenced
		// expression rather than a copy.
		Expression v = n.getKeyReference();

		if (v != null) {
			if (v.getJdbcType() == null) {
				// typeTree sets _typeOnlyUntyped to false, so the flag is restored after this call
				// for the rest of the current walk.
				boolean typeOnlyUntyped = _typeOnlyUntyped;
				// The referenced expression may lie outside the tree currently being walked, so it
				// is typed on demand as a full tree of its own.
				typeTree(v);
				_typeOnlyUntyped = typeOnlyUntyped;
			}
			n.setJdbcType(v.getJdbcType());
		} else {
			// Without a key reference, the type comes from the external variable's atomic type,
			// and it is nullable whenever the quantifier is not 0. For example, quantifier 0 gives
			// a non-nullable type and quantifier 2 a nullable one.
			n.setJdbcType(GetJdbcType(
				SqlUtil.MapAtomic2JDBCType(n.getExternalVariable().getXType()),
				(n.getExternalVariable().getXQuantifier() != 0)));
		}
	}

	//*********************************************************************************
	// Binary operator
	//*********************************************************************************

	public void visit(BinOpArithmetic n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// The cast selects the BinaryAtomicOp overload of the superclass visit, which runs before
		// the operand types are read.
		super.visit((BinaryAtomicOp)n);

		final JdbcType left = n.getLeftOperand().getJdbcType();
		final JdbcType right = n.getRightOperand().getJdbcType();
		// The result is nullable if either operand is. For example, a non-nullable INTEGER times a
		// nullable DECIMAL gives ptDecimal.
		final boolean nullable = (left.getNullable() || right.getNullable());

		/**
		 * When one of the arguments of an arithmetic operator is of type double,
		 * the result is double.
		 *
		 * When one of the arguments of an arithmetic operator is of type float,
		 * and the other argument is not of type double, the result is float.
		 *
		 * Otherwise the result is decimal, or integer for operators other than
		 * division on non-decimal arguments.
		 */
		JdbcType dataType = null;
		// The null check comes first, so NULL plus DOUBLE gives ptNull rather than DOUBLE.
		if (left.isNull() || right.isNull()) {
			dataType = ptNull; // an operation on null is null
		} else if (left.getCode() == Types.DOUBLE || right.getCode() == Types.DOUBLE) {
			dataType = nullable ? ptDouble : ptDoubleNotNullable;
		} else if (left.getCode() == Types.FLOAT || right.getCode() == Types.FLOAT) {
			dataType = nullable ? ptFloat : ptFloatNotNullable;
		} else if (left.isDecimal() || right.isDecimal()) {
			dataType = nullable ? ptDecimal : ptDecimalNotNullable;
		} else {
			// operator 3 is the division
			if (n.getOperator() == 3) {
				dataType = nullable ? ptDecimal : ptDecimalNotNullable;
			} else {
				dataType = nullable ? ptBigInt : ptBigIntNotNullable;
			}
		}
		n.setJdbcType(dataType);
	}

	public void visit(BinOpBoolean n) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(n);
	}

	public void visit(BinOpCompare n) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(n);
	}

	public void visit(BinOpCompareAny n) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(n);
	}

	/**
	 * Shared by the three boolean-valued binary operators. The result is BOOLEAN, nullable when
	 * either operand's type is nullable.
	 */
	private void setReturnsBooleanOrBooleanNullable(BinaryAtomicOp n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);

		boolean nullable = n.getLeftOperand().getJdbcType().getNullable();
		if (nullable == false) {
			// The right operand is consulted only when the left one is not nullable. For example,
			// left non-null and right nullable gives ptBoolean.
			nullable = n.getRightOperand().getJdbcType().getNullable();
		}
		
		n.setJdbcType( nullable ? ptBoolean : ptBooleanNotNullable);
	}

	public void visit(BinOpDifference n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((BinaryAlgebra)n);

		// The result takes the left operand's type object; the right operand's type is not
		// consulted. The same applies to BinOpIntersect.
		n.setJdbcType(n.getLeftOperand().getJdbcType());
	}

	public void visit(BinOpIntersect n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((BinaryAlgebra)n);

		n.setJdbcType(n.getLeftOperand().getJdbcType());
	}
	
	public void visit(BinOpMerge n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		
		// All branches are typed first so that every column expression has a type before the types
		// are reconciled.
		List projects = n.getAllUnOpProjects();
		int last = projects.size();
		for (int i=0; i < last; i++) {
			((Expression)projects.get(i)).accept(this);
		}

		List firstExprList, currentExprList;
		// At least one project is required; an empty list makes get(0) throw. Every project must
		// also have at least as many parameters as the first one has items.
		firstExprList = ((UnOpProject)projects.get(0)).getItemList();

		// Columns are reconciled position by position across all branches.
		for (int inProject = 0, outProject = firstExprList.size(); inProject < outProject; inProject++) {
			JdbcType commonJdbcType = null;
			for (int i=0; i < last; i++) {
				UnOpProject project = (UnOpProject)projects.get(i);
				currentExprList = project.getParameterList();
				Expression forColumnExpr = (Expression)currentExprList.get(inProject);

				JdbcType curJdbcType = forColumnExpr.getJdbcType();
				// A NULL-typed branch is replaced by the next branch's type. For example, NULL,
				// then fixed CHAR of precision 3, then fixed CHAR of precision 5 becomes CHAR with
				// no precision, and it is nullable because the one-argument GetJdbcType is used.
				if (commonJdbcType == null || commonJdbcType.isNull()) {
					commonJdbcType = curJdbcType;
					
				} else {
					// Only string columns are adjusted. For other codes, the first non-null
					// branch's type is kept; for example, INTEGER followed by DOUBLE stays
					// INTEGER.
					if (commonJdbcType.isString() && commonJdbcType.isFixedCharacterLength()) {
						if (! curJdbcType.isFixedCharacterLength()) {
							// Mixing fixed and variable length gives a variable length string
							int replacementType = commonJdbcType.isNCharacterSet() ? 3002 : Types.VARCHAR; 
							commonJdbcType = GetJdbcType(replacementType);
						} else if (commonJdbcType.getPrecision() != curJdbcType.getPrecision()) {
							// different precisions: drop the precision
							commonJdbcType = GetJdbcType(commonJdbcType.getCode());
						}
					}
				
					// This check runs after the length check above, so a fixed-length type already
					// widened there uses code 3002 here.
					if (commonJdbcType.isString() && 
						commonJdbcType.isNCharacterSet() == false &&
						curJdbcType.isNCharacterSet()) {
						
						// a national character column makes the whole column national
						int replacementType = commonJdbcType.isFixedCharacterLength() ? 3001 : 3002; 
						commonJdbcType = GetJdbcType(replacementType);
					}
				}
			}

			Expression finalExpression = (Expression)firstExprList.get(inProject);
			// The common type is written only onto the first project's item at that position; the
			// merge node itself gets no type.
			finalExpression.setJdbcType(commonJdbcType);
		}
	}
		
	public void visit(BinOpOuterJoin n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// Only the children are typed; the join node is in expressionWithoutType and receives no
		// type.
		super.visit(n);
	}

	//*********************************************************************************
	// Dummy table
	//*********************************************************************************

	public void visit(DummyTable n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// A dummy table yields rows rather than a value, so it is given no JDBC type.
		n.setJdbcType(ptNoJdbcType);
	}

	//*********************************************************************************
	// Aggregate function
	//*********************************************************************************

	public void visit(FunAggregate n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}

		JdbcType type = null;
		final Expression arg = n.getOperand();
		// The operand is visited for every operator. Operator 0 gives a nullable DECIMAL over integers
		// and decimals (xs:decimal, as fn:avg), else DOUBLE; operators 2 to 5 share the operand's type object.
		arg.accept(this);

		switch (n.getOperator())
		{
		case 0:
			// Integer and decimal operands give a nullable DECIMAL; any other operand type gives a
			// nullable DOUBLE.
			type = arg.getJdbcType().isInteger() || arg.getJdbcType().isDecimal() ? ptDecimal : ptDouble;
			break;

		case 1:
			// count never returns null
			type = ptIntegerNotNullable;
			break;

		case 2:
			// Operators 2 to 5 keep the operand's nullability. A non-nullable result can still be
			// made nullable later by the enclosing UnOpProject.
			type = arg.getJdbcType();
			break;

		case 3:
			type = arg.getJdbcType();
			break;

		case 4:
			type = arg.getJdbcType();
			break;

		case 5:
			type = arg.getJdbcType(); 
			break;

		default:
			// With assertions disabled, an unknown operator leaves the type null.
			assert(false) : "Internal error";
		}
		
		n.setJdbcType(type);
	}

	//*********************************************************************************
	// XFunctions
	//*********************************************************************************

	public void visit(JdbcEscape n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// The arguments are typed through the XFunction overload before the escape code selects
		// the result type.
		super.visit((XFunction)n);

		switch (n.getJdbcEscape())
		{
		case 1:
			{
				// Widest numeric type of both arguments; a string-like first argument keeps its type
				JdbcType type0 = n.getArgument(0).getJdbcType();
				JdbcType type1 = n.getArgument(1).getJdbcType();
				int code0 = type0.getCode();
				int code1 = type1.getCode();
				int jdbcCode;
				// The decimal test comes before the string test. For example, VARCHAR with DECIMAL
				// gives DECIMAL, while VARCHAR with INTEGER keeps VARCHAR, and INTEGER with BIGINT
				// gives BIGINT.
				if (code0 == Types.DOUBLE || code1 == Types.DOUBLE) {
					jdbcCode = Types.DOUBLE;
				} else if (code0 == Types.FLOAT || code1 == Types.FLOAT) {
					jdbcCode = Types.FLOAT;
				} else if (code0 == Types.REAL || code1 == Types.REAL) {
					jdbcCode = Types.REAL;
				} else if (type0.isDecimal() || type1.isDecimal()) {
					jdbcCode = Types.DECIMAL;
				} else if (type0.isString() || code0 == Types.CLOB || code0 == 3004 || code0 == 4000) {
					jdbcCode = code0;
				} else if (code0 == Types.BIGINT || code1 == Types.BIGINT) {
					jdbcCode = Types.BIGINT;
				} else {
					jdbcCode = Types.INTEGER;
				}
				// Nullability is taken from the second argument only; the first argument's
				// nullability is ignored.
				n.setJdbcType(GetJdbcType(jdbcCode, type1.getNullable()));
			}
			break;

		case 12:
		case 33:
			n.setJdbcType(ptTimeStampNotNullable);
			break;

		case 13:
			n.setJdbcType(ptDateNotNullable);
			break;

		case 14:
			n.setJdbcType(ptTimeNotNullable);
			break;

		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			n.setJdbcType(ptIntegerNotNullable);
			break;

		case 26:
		case 29:
		case 30:
			n.setJdbcType(ptInteger);
			break;

		default:
			// Any escape code not listed takes the first argument's type object unchanged.
			n.setJdbcType(n.getArgument(0).getJdbcType());
			break;
		}
	}

	public void visit(IfThenElse n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		
		final JdbcType left = n.getThen().getJdbcType();
		final JdbcType right = n.getElse().getJdbcType();
		final boolean nullable = left.getNullable() || right.getNullable();

		final JdbcType type;
		// The type code follows the then branch, except that a non-national string then branch
		// paired with an else branch for which isNCharacterSet is true switches to code 3002.
		if (left.isString() && left.isNCharacterSet() == false && right.isNCharacterSet()) {
			type = GetJdbcType(3002);
		} else {
			type = left;
		}
		// For example, a non-nullable VARCHAR then branch with a nullable national else branch
		// gives a new nullable 3002 object. Precision from either branch is not carried over.
		n.setJdbcType(GetJdbcType(type.getCode(), nullable));
	}
	
	public void visit(Switch n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		
		// The code is taken from the element at index 1 of the values list, not index 0. The
		// result is always nullable.
		JdbcType firstTypeObject = ((Expression)n.getValues().get(1)).getJdbcType();
		n.setJdbcType(GetJdbcType(firstTypeObject.getCode(), true));
	}
	
	public void visit(Join n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// The join only has its children typed and receives no type itself.
		super.visit(n);
	}

	//*********************************************************************************
	// Literals
	//*********************************************************************************

	public void visit(LitBoolean n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(ptBooleanNotNullable);
	}

	public void visit(LitGeneric n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}

		JdbcType jdbcType = null;
		switch (n.getLiteralType())
		{
			// integerValue
			case LitGeneric.INTEGER:
			jdbcType = ptIntegerNotNullable;
			break;

			// decimalValue
			case LitGeneric.DECIMAL:
			jdbcType = ptDecimalNotNullable;
			break;

			// doubleValue
			case LitGeneric.DOUBLE:
			jdbcType = ptDoubleNotNullable;
			break;

			// stringValue
			case LitGeneric.STRING:
			int preferredType = (_pragmas.getUseUnicodeLiterals() || n.isUnicode()) ? 3002 : Types.VARCHAR;
			// A new object is created because its precision is specific to this literal; the
			// shared instances must not carry a length.
			jdbcType = new JdbcType(preferredType);
			final int valueLength = n.getValue().length();
			// For example, "abc" gives precision 3 and is not nullable. A zero-length value is
			// nullable only when the session's database type matches the constant compared here.
			jdbcType.setNullable(_session.databaseType == ExtractorSession.ORACLE && valueLength == 0); 
			jdbcType.setPrecision(valueLength);
			break;

			// timeStampValue
			case LitGeneric.TIMESTAMP:
			jdbcType = ptTimeStampNotNullable;
			break;

			// dateValue
			case LitGeneric.DATE:
			jdbcType = ptDateNotNullable;
			break;

			// timeValue
			case LitGeneric.TIME:
			jdbcType = ptTimeNotNullable;
			break;
			
			default:
			// With assertions disabled, an unknown literal type leaves the node untyped.
			assert(false) : "Cannot occur";
		}
		
		n.setJdbcType(jdbcType);
	}

	public void visit(LitNull n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(ptNull);
	}

	//*********************************************************************************
	// UnOp
	//*********************************************************************************

	public void visit(RenameItem n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAtomicOp)n);
		
		// The renamed item shares its operand's type object.
		n.setJdbcType(n.getOperand().getJdbcType());
	}

	public void visit(RenameRelation n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// Only the children are typed; relation renames carry no type.
		super.visit(n);
	}

	public void visit(SortSpecification n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
	}

	public void visit(Table n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// A base table produces rows, not a value.
		n.setJdbcType(ptNoJdbcType);
	}
	
	public void visit(TempTableAttribute n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		
		final int jdbcCode;
		
		boolean nullable = true;
		// Column 1 takes its type from the temp table's external variable. Every other column is a
		// non-nullable INTEGER.
		switch (n.getColumn())
		{
			case 1:{
				TempTable tempTable = n.getTempTable();
				
				jdbcCode = SqlUtil.MapAtomic2JDBCType(
					n.getTempTable().getExternalVariable().getXType());
	
				// quantifiers that always have a value
				switch (tempTable.getExternalVariable().getXQuantifier()) {
					// Only quantifiers 0 and 2 make column 1 non-nullable; any other quantifier
					// leaves it nullable. BindMarker, by contrast, treats quantifier 2 as
					// nullable.
					case 0:
					case 2:
						nullable = false;
				}
			}
			break;

			default:{
				jdbcCode = Types.INTEGER;
				nullable = false;
			}
		}
		
		n.setJdbcType(GetJdbcType(jdbcCode, nullable));
	}

	public void visit(UTempTableAttribute n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// Every UTempTableAttribute is a non-nullable VARCHAR, whatever its column.
		n.setJdbcType(ptVarCharNotNullable);
	}

	public void visit(TempTable n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(ptNoJdbcType);
	}

	public void visit(UTempTable n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// The table's own type is cleared before its children are visited.
		n.setJdbcType(ptNoJdbcType);
		super.visit(n);
	}

	public void visit(UTempTableRef n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(ptNoJdbcType);
	}
	
	public void visit(TableFunction n) throws XQueryException
	{				
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		// The children are visited first, then the table function itself is marked as having no
		// value type.
		n.setJdbcType(ptNoJdbcType);
	}	

	public void visit(UnOpAggregate n) throws XQueryException
	{		
		if (! needsTyping(n)) {
			return;
		}
		
		// This delegates to the UnOpProject overload, which checks needsTyping again; that check
		// passes because aggregate projects are in expressionWithoutType. It then applies the
		// projection's nullability rules.
		visit((UnOpProject)n);
	}

	public void visit(UnOpExists n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAtomicOp)n);
		// Existence and null tests always yield a value, so they return a non-nullable BOOLEAN
		// whatever the operand's nullability.
		n.setJdbcType(GetJdbcType(Types.BOOLEAN, false));
	}

	public void visit(UnOpIsNull n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAtomicOp)n);
		n.setJdbcType(GetJdbcType(Types.BOOLEAN, false));
	}

	public void visit(UnOpGroup n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAlgebra)n);

		// A group takes its operand's type object.
		n.setJdbcType(n.getOperand().getJdbcType());
	}

	public void visit(UnOpMinus n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAtomicOp)n);
		// Negation shares its operand's type object, so precision and nullability carry over
		// unchanged.
		n.setJdbcType(n.getOperand().getJdbcType());
	}

	public void visit(UnOpNot n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAtomicOp)n);
		// The result is BOOLEAN with the operand's nullability, so NOT of a nullable comparison is
		// a nullable BOOLEAN.
		n.setJdbcType(GetJdbcType(Types.BOOLEAN, n.getOperand().getJdbcType().getNullable()));
	}

	public void visit(UnOpProject n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}

		// The input relation is typed first, so every projected item has a type before nullability
		// is adjusted.
		super.visit((UnaryAlgebra)n);
		
		final List projItems = n.getItemList();
		for (int i = 0, n_i = projItems.size(); i < n_i; i++) {
			Expression proj = (Expression)projItems.get(i);

			JdbcType jdbcType = proj.getJdbcType();
			if (jdbcType.getNullable() == false) {
				// Only a count aggregate (kind 31, operator 1) always returns a value
				Expression realExpr = UnOpProject.GetRealExpression(proj);

				if (!(realExpr.getExpressionKind() == Expression.FUN_AGGREGATE
					&& ((FunAggregate)realExpr).getOperator()
						== 1)) {
						
					// The object is cloned before it is changed because it may be one of the
					// shared static instances, such as ptIntegerNotNullable. Changing such an
					// instance would change every node using it. For example, a projected integer
					// literal becomes a nullable clone, while a count stays non-nullable.
					jdbcType = cloneJdbcType(jdbcType);
					jdbcType.setNullable(true);
				}
			}
			proj.setJdbcType(jdbcType);
		}
	}

	public void visit(UnOpRestrict n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAlgebra)n);
	}

	public void visit(UnOpSort n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((UnaryAlgebra)n);
	}

	//*********************************************************************************
	// XPath Functions
	//*********************************************************************************

	public void visit(XfCast n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);

		Expression opValue = n.getExpression();
		// The target type supplies only its code; nullability comes from the operand, and no
		// precision is carried over.
		n.setJdbcType(GetJdbcType(n.getTargetType().getCode(),
			opValue.getJdbcType().getNullable()));
	}

	public void visit(XfRowNum n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		// Row numbers always have a value, so the result is a non-nullable INTEGER.
		n.setJdbcType(ptIntegerNotNullable);
	}

	public void visit(XfAbs n) throws XQueryException
	{
		setTypeFirstArg(n);
	}

	public void visit(XfCeiling n) throws XQueryException
	{
		setTypeFirstArg(n);
	}

	public void visit(XfFloor n) throws XQueryException
	{
		setTypeFirstArg(n);
	}

	public void visit(XfRound n) throws XQueryException
	{
		setTypeFirstArg(n);
	}

	/**
	 * Used by the rounding-style functions. The result shares the first argument's type object,
	 * including its nullability.
	 */
	private void setTypeFirstArg(XFunction n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		n.setJdbcType(n.getArgument(0).getJdbcType());
	}

	public void visit(XfContains n) throws XQueryException
	{
		setTypeBoolean(n);
	}

	public void visit(XfEndsWith n) throws XQueryException
	{
		setTypeBoolean(n);
	}

	public void visit(XfStartsWith n) throws XQueryException
	{
		setTypeBoolean(n);
	}

	/**
	 * Used by the string-test functions. The result is a non-nullable BOOLEAN even when an
	 * argument is nullable.
	 */
	private void setTypeBoolean(XFunction n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		n.setJdbcType(GetJdbcType(Types.BOOLEAN, false));
	}

	public void visit(XfLowerCase n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);

		JdbcType jdbcType = null;
		
		// For the database type tested here, the result keeps the argument's type object, so
		// national strings and nullability carry over. Other databases get a non-nullable VARCHAR.
		// XfUpperCase follows the same rule.
		if (_session.databaseType == ExtractorSession.ORACLE) {
			jdbcType = n.getArgument(0).getJdbcType();
		} else {
			jdbcType = GetJdbcType(Types.VARCHAR, false);
		}
		n.setJdbcType(jdbcType);
	}

	public void visit(XfUpperCase n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);
		
		JdbcType jdbcType = null;
		if (_session.databaseType == ExtractorSession.ORACLE) {
			jdbcType = n.getArgument(0).getJdbcType();
		} else {
			jdbcType = GetJdbcType(Types.VARCHAR, false);
		}
		n.setJdbcType(jdbcType);
	}

	public void visit(XfConcat n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);

		// National character string as soon as one argument is national
		boolean nationalChar = false;
		List args = n.getArguments();
		// The loop stops at the first national argument.
		for (int i = 0, n_i = args.size(); i < n_i && nationalChar == false; i++) {
			Expression arg = (Expression)args.get(i);
			JdbcType jdbcType = arg.getJdbcType();
			nationalChar = jdbcType.isNCharacterSet();
		}

		// Nullable only for database type 2, when one argument is nullable
		int behaviorOrNullable = 0;
		if (_session.databaseType == ExtractorSession.ORACLE) {
			// The loop stops at the first nullable argument. For example, a non-null VARCHAR
			// followed by a nullable 3002-coded argument gives a nullable 3002 result on the
			// tested database type; on any other database type the result is non-nullable.
			for (int i = 0, n_i = args.size(); i < n_i && behaviorOrNullable == 0; i++) {
				Expression arg = (Expression)args.get(i);
				JdbcType jdbcType = arg.getJdbcType();
				behaviorOrNullable = jdbcType.getNullable() ? 1 : 0;
			}
		}

		n.setJdbcType(GetJdbcType(nationalChar ? 3002 : Types.VARCHAR, behaviorOrNullable == 1));
	}

	public void visit(XfSubString n) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(n);
	}

	public void visit(XfSubstringBefore n) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(n);
	}

	public void visit(XfSubstringAfter n) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(n);
	}

	public void visit(XfReplace n) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(n);
	}

	public void visit(XfTranslate n) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(n);
	}

	/**
	 * Shared by the substring, replace and translate functions. Only the first argument decides
	 * between code 3002 and VARCHAR, and nullability depends only on the session's database type,
	 * not on the arguments.
	 */
	private void setTypeVarcharNBasedOnFirstArg(XFunction n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);

		boolean isUnicode = n.getArgument(0).getJdbcType().isNCharacterSet();  
		n.setJdbcType(GetJdbcType(isUnicode ? 3002 : Types.VARCHAR, (_session.databaseType == ExtractorSession.ORACLE)));
	}

	public void visit(XfStringLength n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);
		// String length is a non-nullable INTEGER whatever the argument's nullability.
		n.setJdbcType(GetJdbcType(Types.INTEGER, false));
	}

	public void visit(XfCurrentDate n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(GetJdbcType(Types.DATE, false));
	}

	public void visit(XfCurrentDateTime n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(GetJdbcType(Types.TIMESTAMP, false));
	}

	public void visit(XfCurrentTime n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		n.setJdbcType(GetJdbcType(Types.TIME, false));
	}

	public void visit(XfDateTime n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);
		// The result is nullable when either of the first two arguments is nullable.
		n.setJdbcType(GetJdbcType(Types.TIMESTAMP,
								 n.getArgument(0).getJdbcType().getNullable() ||
								 n.getArgument(1).getJdbcType().getNullable()));
	}

	public void visit(XfExtractPartFromDate n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);
		// The one-argument GetJdbcType makes the result always nullable.
		n.setJdbcType(GetJdbcType(Types.BIGINT));
	}

	//*********************************************************************************
	// DF Functions
	//*********************************************************************************

	public void visit(DfDecimal n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);
		// The result is DECIMAL with the first argument's nullability.
		n.setJdbcType(GetJdbcType(Types.DECIMAL, n.getArgument(0).getJdbcType().getNullable()));
	}

	public void visit(DfLTrim n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);

		JdbcType type0 = n.getArgument(0).getJdbcType();
		// National first arguments stay national under code 3002, and nullability follows the
		// first argument. DfRTrim does the same.
		n.setJdbcType(GetJdbcType(type0.isNCharacterSet() ? 3002 : Types.VARCHAR, type0.getNullable()));
	}

	public void visit(DfRTrim n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);

		JdbcType type0 = n.getArgument(0).getJdbcType();
		n.setJdbcType(GetJdbcType(type0.isNCharacterSet() ? 3002 : Types.VARCHAR, type0.getNullable()));
	}

	public void visit(XfCompare n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit(n);

		// The result is an INTEGER that is nullable if either of the two arguments is.
		boolean nullable = n.getArgument(0).getJdbcType().getNullable() || n.getArgument(1).getJdbcType().getNullable();
		n.setJdbcType(GetJdbcType(Types.INTEGER, nullable));
	}

	public void visit(DfSqlGenericFunction n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);

		JdbcType jdbcType = null;
		XQType xqType = n.getXExpression().getXQType();
		
		// quantifiers allowing an empty result
		boolean nullable = xqType.quantifier() == Quantifier.ZERO_OR_ONE ||
						xqType.quantifier() == Quantifier.ZERO_OR_MORE;
		
		switch (xqType.getBuiltInAtomicTypeId())
		{
			case BuiltInType.XS_ANYTYPE:
			jdbcType = GetJdbcType(4000, nullable);
			break;
			
			default:
			// The XQuery atomic type id is mapped to a JDBC code through SqlUtil.
			jdbcType = GetJdbcType(SqlUtil.MapAtomic2JDBCType(xqType.getBuiltInAtomicTypeId()));
		}
		
		n.setJdbcType(jdbcType);
	}

	public void visit(DfXMLQuery n) throws XQueryException
	{
		if (! needsTyping(n)) {
			return;
		}
		super.visit((XFunction)n);

		// Nullable unless the expression type guarantees a value
		boolean nullable = true;
		if (n.getXExpression() != null)
		{
			XQType xqType = n.getXExpression().getXQType();
			// A missing expression or a missing XQType is treated as nullable, as are the
			// zero-or-one and zero-or-more quantifiers.
			nullable = xqType == null || xqType.quantifier() == Quantifier.ZERO_OR_ONE ||
				xqType.quantifier() == Quantifier.ZERO_OR_MORE;
		}
		
		n.setJdbcType(GetJdbcType(4000, nullable));
	}
	
	/**
	 * Returns false only when _typeOnlyUntyped is set, the kind carries a type and a type is
	 * already present. For example, a typed literal is skipped, while an untyped one or any
	 * UnOpProject is typed.
	 */
	private boolean needsTyping(Expression n) {
		boolean retVal = true;
		if (_typeOnlyUntyped && !expressionWithoutType(n) && n.getJdbcType() != null) {
			retVal = false;
		}
		return retVal;
	}
	
	private static JdbcType GetJdbcType(int jdbcCode) {
		// The default is nullable, so one-argument callers always get a nullable type.
		return GetJdbcType(jdbcCode, true);
	}
	
	private static JdbcType GetJdbcType(int jdbcCode, boolean isNullable) {
		return GetJdbcType(jdbcCode, isNullable, 0);
	}
	
	private static JdbcType GetJdbcType(int jdbcCode, boolean isNullable, int precision) {
		if (precision != 0) {
			JdbcType jdbcType = new JdbcType(jdbcCode, isNullable);
			jdbcType.setPrecision(0);
			return jdbcType;
		}
		// Each listed code returns a shared instance that callers must not mutate. Any other code,
		// such as 3002, gets a new object.
		switch (jdbcCode) {
			case Types.NULL: {
				return ptNull;
			}
			case Types.VARCHAR: {
				return isNullable ? ptVarChar : ptVarCharNotNullable;
			}
			
			case Types.BOOLEAN: {
				return isNullable ? ptBoolean : ptBooleanNotNullable;
			}

			case Types.INTEGER: {
				return isNullable ? ptInteger : ptIntegerNotNullable;
			}
			case Types.BIGINT: {
				return isNullable ? ptBigInt : ptBigIntNotNullable;
			}
			case Types.FLOAT: {
				return isNullable ? ptFloat : ptFloatNotNullable;
			}
			case Types.DOUBLE: {
				return isNullable ? ptDouble : ptDoubleNotNullable;
			}
			case Types.DECIMAL: {
				return isNullable ? ptDecimal : ptDecimalNotNullable;
			}
			// A non-nullable TIMESTAMP, TIME or DATE returns its shared instance. A nullable one
			// falls through the following cases, whose checks also fail, and reaches the new
			// object below.
			case Types.TIMESTAMP: {
				if (! isNullable) {
					return ptTimeStampNotNullable;
				}
			}
			case Types.TIME: {
				if (! isNullable) {
					return ptTimeNotNullable;
				}
			}
			case Types.DATE: {
				if (! isNullable) {
					return ptDateNotNullable;
				}
			}
		}
		return new JdbcType(jdbcCode, isNullable);
	}
}
