/*
 * Supplies the JDBC socket back end's components (SQL visitor, algebra visitor, type mapper) and
 * the SQL for the global temp table. The temp-table name and the create and drop statements come
 * from the SQL profile, and a missing name or create statement raises an error. Column types are
 * resolved in three steps: a config-file override keyed by atomic type name, then the profile's
 * name for the mapped JDBC type, then the driver's own type list. That list is read once per
 * factory through getTypeInfo and cached in TypeInfoSet. getSupportedDataType walks a chain of
 * related types when the driver lacks the one asked for.
 */
package com.ellefen.xquery.extractor.sql.jdbcSocket;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.FactoryImpl;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

///////////////////////////////////////////////////////////////////////
/**
 * Implements the Extractor FactoryImpl interface. This instance is called
 * on to create instantiable components of the Extractor.
 */
public class
JdbcSocketFactory extends FactoryImpl
{
	//Result Set Type Info
	protected final TypeInfoSet		_typeInfo = new TypeInfoSet();

	//Constructor
	//------------
	public JdbcSocketFactory() { super(); }

	//Create Generate SQL Visitor
	//----------------------------
	public GenericSqlVisitor
	createGenerateSqlVisitor(ExtractorSession session) throws XQueryException
	{ return new JdbcSocketSqlVisitor(session); }


	//Create Algebra DB Specific Visitor
	//-----------------------------------
	public GenericAlgebraVisitor
	createAlgebraDbSpecificVisitor(ExtractorSession session)
	{ return new JdbcSocketAlgebraVisitor(session); }

	//Option Default
	//---------------
	public Object
	getOptionDefault(ExtractorSession session, int optionCode)
	{
		// Only option code 32 has a default here (3); every other code returns null.
		switch (optionCode)
		{
			case 32:
				return new Integer(3);
			default:
				return null;
		}
	}

	//Create Type Mapper
	//-------------------
	public TypeMapper createTypeMapper(ExtractorSession session)
	{ return new JdbcSocketTypeMapper(session); }


	//Temp Table Name
	//----------------
	public String
   getTempTableName(ExtractorSession session) throws XQueryException
	{
	   String rval = session.sqlProfile.getGlobalTemptableName();
		if (rval == null)
			throw new XQueryException("EX0092", ExtractorMessage.Messages, session.configFile.getSQLProfileUri());
		return rval;
	}


   public String[]
   getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmahint)
		throws XQueryException
   {
		//Base table
		StringBuffer cols = new StringBuffer(getTempTableVarCol());
		cols.append(" ");
      cols.append(getTempTableColumnType(session, null, 19, false));
		cols.append(" NOT NULL,");
		cols.append(getTempTableInstCol());
		cols.append(" ");
      cols.append(getTempTableColumnType(session, null, 19, false));
		cols.append(", ");
		cols.append(getTempTableKeyCol());
		cols.append(" ");
      cols.append(getTempTableColumnType(session, null, 19, false));

		//Pragma table columns, if any
		getColumnTypes(session, pragmahint, cols);

		//Create statement
		String[] rval = session.sqlProfile.getGlobalTemptableCreate(cols.toString());
		if (rval == null)
			throw new XQueryException("EX0093", ExtractorMessage.Messages, session.configFile.getSQLProfileUri());
		return rval;
	}

	/////////////////////////////////////////////////////////////////////
	// Implement Abstract Methods from Base Class
	//-------------------------------------------
	/////////////////////////////////////////////////////////////////////
	/**
	 * Returns the actual SQL string to use for a temp table column with the
	 * given atomic type
	 */
	protected String
	getTempTableColumnType(ExtractorSession session,
								  ExtractorPragma pragmahint,
								  int atomictype,
								  boolean isUnicode) throws XQueryException
	{
		// A config-file entry for the type's name takes precedence over both the profile and the
		// driver.
		String atyp = BuiltInType.asString(atomictype, null, null);
		String rval = session.configFile.getTempTableColumn(atyp);
		if (rval != null)
		    return rval;

		int jdbctyp = SqlUtil.MapAtomic2JDBCType(atomictype);
		rval = session.sqlProfile.getSQLDataTypeName(jdbctyp);
		if (rval != null)
		    return rval;

		// This may itself throw EX0085 when the fallback chain runs out.
		rval = getSupportedDataType(session, jdbctyp);
		if (rval != null)
		    return rval;

		// Reached only when every source yields null, for example when the driver reports a type
		// with a null name.
		throw new XQueryException("EX0085", ExtractorMessage.Messages,
			new Object[] { JdbcType.decodeTypeCode(jdbctyp), session.configFile.getSQLProfileUri() });
	}

   public synchronized void
   dropTempTable(ExtractorSession session) throws XQueryException
   {
		// Nothing is dropped unless the session records that the table was created, and nothing
		// runs when the profile has no drop statements.
		if (session.tempTableCreated)
		{
			String[] sqlit = session.sqlProfile.getGlobalTemptableDrop();
			if (sqlit != null)
				SqlGlobalCollection.RunSqlBatch(session, sqlit);
		}
   }

	//////////////////////////////////////////////////////////////////////
	// TypeInfoSet
	//------------
	//	Wrapper for type info, created at runtime.
	//////////////////////////////////////////////////////////////////////
	class TypeInfoSet
	{
		/**
		 * A null value means not yet loaded; an empty list means the driver reported no types.
		 */
		private List _types = null;

		//Type info
		class TypeInfo
		{
			String dataTypeName;
			int jdbcType;
			int maxPrecision;
			String literalPrefix;
			String literalSuffix;
			String createParams;
			int minScale;
			int maxScale;
			boolean unsigned;
		}

		public TypeInfoSet() {}
		private synchronized void
		checkPopulated(ExtractorSession session)
			throws XQueryException
		{
			if (_types != null)
				return;

			// The list is assigned before the query runs and is reset to null on SQLException, so
			// a later call retries the load.
			_types = AlgebraTools.CreateList();
			ResultSet rs = null;
			try
			{
				rs = session.jdbcMetaData.getTypeInfo();
				while (rs.next())
				{
					TypeInfo ti = new TypeInfo();
					// The column indexes follow the standard JDBC getTypeInfo layout: 1 TYPE_NAME,
					// 2 DATA_TYPE, 3 PRECISION, 4 and 5 literal prefix and suffix, 6
					// CREATE_PARAMS, 10 UNSIGNED_ATTRIBUTE, 14 and 15 minimum and maximum scale.
					ti.dataTypeName = rs.getString(1);
					ti.jdbcType = rs.getInt(2);
					ti.maxPrecision = rs.getInt(3);
					ti.literalPrefix = rs.getString(4);
					ti.literalSuffix = rs.getString(5);
					ti.createParams = rs.getString(6);
					// Empty create params become null, so getSupportedDataType appends no length
					// for that type.
					if (ti.createParams != null && ti.createParams.equalsIgnoreCase(""))
						ti.createParams = null;
					ti.unsigned = rs.getBoolean(10);
					ti.minScale = rs.getShort(14);
					ti.maxScale = rs.getShort(15);
					_types.add(ti);
				}
			}
			catch (SQLException sqe)
		    { _types = null; throw SqlUtil.createXQueryException("EX0086", ExtractorMessage.Messages, sqe); }
			finally
			{
				// Errors from close are ignored so they cannot mask the result or the original
				// exception.
				if (rs != null)
					try { rs.close(); } catch (SQLException e) {}
			}
		}

		/**
		 * A linear scan where the first entry with a matching code wins if the driver reports
		 * several types with the same code.
		 */
		TypeInfo
		getType(ExtractorSession session, int jdbctype) throws XQueryException
		{
			checkPopulated(session);
			int plen = _types.size();
			for (int ct = 0; ct < plen; ct++)
			{
				TypeInfo ti = (TypeInfo) _types.get(ct);
				if (ti.jdbcType == jdbctype)
				    return ti;
			}
			return null;
		}
	}

	public String
	getSupportedDataType(ExtractorSession session, int jdbctype) throws XQueryException
	{
		// When the type is missing, related types are tried recursively. For example, BIT goes to
		// BOOLEAN, then TINYINT, SMALLINT and INTEGER, where the chain ends with EX0085. DOUBLE
		// goes to REAL, then FLOAT, which reaches the default and throws.
		TypeInfoSet.TypeInfo ti = _typeInfo.getType(session, jdbctype);
		if (ti == null)
		{
			// Not reported by the driver: fall back to a related type
			switch (jdbctype)
			{
			case Types.BIT:
			    return getSupportedDataType(session, Types.BOOLEAN);
			case Types.TINYINT:
		    	return getSupportedDataType(session, Types.SMALLINT);
			case Types.BIGINT:
		    	return getSupportedDataType(session, Types.INTEGER);

			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.BLOB:
			    return getSupportedDataType(session, Types.VARBINARY);

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.CLOB:
			case 3001:	//non-standard type codes
			case 3002:
			case 3003:
			case 3004:
			    return getSupportedDataType(session, Types.VARCHAR);

			case Types.NUMERIC:
				return getSupportedDataType(session, Types.DECIMAL);
			case Types.DECIMAL:
				// NUMERIC is only taken when it is actually present; without this check, NUMERIC
				// and DECIMAL would recurse into each other forever. Otherwise DECIMAL falls back
				// to BIGINT and then INTEGER.
				if (_typeInfo.getType(session, Types.NUMERIC) != null)
					return getSupportedDataType(session, Types.NUMERIC);
				return getSupportedDataType(session, Types.BIGINT);
			case Types.INTEGER:
				throw new XQueryException("EX0085", ExtractorMessage.Messages,
					new Object[] { JdbcType.decodeTypeCode(jdbctype), session.configFile.getSQLProfileUri() });
			case Types.SMALLINT:
		    	return getSupportedDataType(session, Types.INTEGER);
			case Types.REAL:
				return getSupportedDataType(session, Types.FLOAT);
			case Types.DOUBLE:
				return getSupportedDataType(session, Types.REAL);
			case Types.BOOLEAN:
			    return getSupportedDataType(session, Types.TINYINT);
			case Types.DATE:
			case Types.TIME:
			    return getSupportedDataType(session, Types.TIMESTAMP);
			default:
				throw new XQueryException("EX0085", ExtractorMessage.Messages,
					new Object[] { JdbcType.decodeTypeCode(jdbctype), session.configFile.getSQLProfileUri() });
			}
		}

		// Create params with no comma get one length, for example VARCHAR with precision 255 gives
		// VARCHAR(255), or 220 when the precision is not positive. With a comma, the precision and
		// a fixed 5 are used, for example DECIMAL(38, 5), or (10, 5) when the precision is not
		// positive.
		String rval = ti.dataTypeName;
		if (ti.createParams != null)
		{
			//NOTE: really should parse createParams...
			int mlen = 220;
			if (ti.createParams.indexOf(',') == -1)
			{
				if (ti.maxPrecision > 0)
					mlen = ti.maxPrecision;
				rval = new StringBuffer().append(rval)
									.append("(").append(mlen)
									.append(')').toString();
			}
			else
			{
				mlen = 10;
				if (ti.maxPrecision > 0)
						mlen = ti.maxPrecision;
				rval = new StringBuffer().append(rval)
									.append("(").append(mlen)
									.append(", ").append(5)
									.append(")").toString();
			}
		}
		return rval;
	}

}
