/*
 * Names one column of a TempTable by an integer code, so relational operators can refer to temp
 * table columns without the table storing a column list. TempTable creates these nodes on demand
 * in getKeys, getAllAttributes and getAttribute. getName turns the code into the fixed column name
 * used for it; for example, KEY_COLUMN becomes "TEMPTABLEKEY".
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

public class TempTableAttribute extends Expression
{
	/**
	 * TempTable one of whose attributes is represented by the 
	 * instance.
	 */
	private TempTable _tempTable = null;
	/**
	 * Holds one of the six codes below; getName and isValidColumn both switch on it.
	 */
	private int _column = 0;

	public final static int VALUE_COLUMN = 1;
	public final static int INSTANCE_COLUMN = 2;
	public final static int KEY_COLUMN = 3;
	public final static int VARNAME_CONST = 4;
	public final static int INST_CONST = 5;
	public final static int VAR_COLUMN = 6;

	public final static String VALUE_COLUMN_NAME = "TEMPTABLEATTR";
	public final static String INSTANCE_COLUMN_NAME = "TEMPTABLEINST";
	public final static String KEY_COLUMN_NAME = "TEMPTABLEKEY";
	public final static String VARNAME_CONST_NAME = "VAR_VALUE";
	public final static String INST_CONST_NAME = "INST_VALUE";
	public final static String VAR_COLUMN_NAME = "VAR_COLUMN";


	public TempTableAttribute (TempTable tempTable, int column) 
	{
		setTempTable(tempTable);
		setColumn(column);
	}

	public void setTempTable(TempTable tempTable) 
	{
		// The null check runs only when assertions are enabled; otherwise a null table is stored
		// as given.
		assert(isValidTempTable( tempTable ));
		_tempTable = tempTable;
	}

	public void setColumn(int column) 
	{
		isValidColumn(column);
		_column = column;
	}

	public TempTable getTempTable() 
	{
		return _tempTable;
	}

	public int getColumn() 
	{
		return _column;
	}

	public String getName() 
	{
		String res = null; 
		// A code outside the six constants falls to the default branch and yields a null name.
		switch( _column ) 
		{
		case VALUE_COLUMN:
			res = VALUE_COLUMN_NAME;
			break;
		case INSTANCE_COLUMN:
			res = INSTANCE_COLUMN_NAME;
			break;
		case KEY_COLUMN:
			res = KEY_COLUMN_NAME;
			break;
		case VARNAME_CONST:
			res = VARNAME_CONST_NAME;
			break;
		case INST_CONST:
			res = INST_CONST_NAME;
			break;       
		case VAR_COLUMN:
			res = VAR_COLUMN_NAME;
			break;   
		default:
			break;
		}
		return res;
	}

	/**
	 * getExpressionKind()
	 * 
	 * @return A constant representing the kind of the expression that this
	 *         instance represents.
	 */
	public int getExpressionKind() 
	{
		return Expression.TEMP_TABLE_ATTRIBUTE;
	}

	public void accept(SqlFragment sqlFragment, GenerateSqlVisitor visitor) throws XQueryException
	{
		visitor.visit(sqlFragment, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
	}

	/** 
	 * isValidColumn()
	 * @return true iff this column is valid
	 */
	public boolean isValidColumn( int column )
	{
		boolean res = false;
		// Accepts exactly the six codes 1 to 6. For example, 0, the field's initial value, gives
		// false.
		switch( column ) 
		{
		case VALUE_COLUMN:
		case INSTANCE_COLUMN:
		case KEY_COLUMN:
		case VARNAME_CONST:
		case INST_CONST:
		case VAR_COLUMN: 
			res = true;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * isValidTempTable()
	 * @return true if the parameter is a valid TempTable
	 */
	public boolean isValidTempTable( TempTable tempTable )
	{
		return (tempTable != null) ;

	}
}
