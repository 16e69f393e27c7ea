/*
 * Supplies the Sybase variants of the generic extractor parts: the SQL and algebra visitors, the
 * type mapper, per-option defaults, and the temporary work table. The temp table name is built
 * from the session's connection ID and reused in both the CREATE TABLE and the optional CREATE
 * INDEX statement. Column types come from the config file when it defines one; otherwise they are
 * chosen by type code and database major version. Some chosen sizes are written back into session
 * fields.
 */
package com.ellefen.xquery.extractor.sql.sybase;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.extractor.ExtractorPragma;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.sql.generic.FactoryImpl;
import com.ellefen.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.ellefen.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

/**
 * Sybase factory implementation.
 * 
 */
public class SybaseFactory extends FactoryImpl {

	/* ----------------------------------------------------------------------- */
	/*                               Instance methods                          */
	/* ----------------------------------------------------------------------- */
	public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException {
		return new SybaseSqlVisitor(session);
	}

	public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
		return new SybaseAlgebraVisitor(session);
	}

	/**
	 * Returns a boxed default for each listed option code and null for any other code.
	 */
	public Object getOptionDefault(ExtractorSession session, int option) {
			switch (option) {
		case 4:
			return new Integer[]{new Integer(38), new Integer(19)};
		case 2:
			return Boolean.FALSE;
		case 7:
			//   Version 12.0 gets a much smaller default
			if (session.databaseMajor == 12 && session.databaseMinor == 0)
				return new Integer(255);
			else
				return new Integer(8000);
		case 12:
			return Boolean.FALSE;
		case 32:
			return new Integer(3);
		case 50:
			return new Integer(3);
		case 17:
			return Boolean.FALSE;
		default:
			return null;
		}
	}


	public TypeMapper createTypeMapper(ExtractorSession session) {
		return new SybaseTypeMapper(session);
	}


	public String getTempTableName(ExtractorSession session) throws XQueryException {
		// The connection ID is appended, so different connection IDs give different table names.
		return new StringBuffer().append("tempdb..RATEMP").append(session.metadata.getConnectionID()).toString();
	}

	
	public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragma) throws XQueryException {

		StringBuffer label = new StringBuffer();

		//  Print initial part of statement
		label.append("CREATE TABLE ");
		label.append(getTempTableName(session));
		label.append(" (");

		//  Append all columns
		label.append(getTempTableVarCol());
		label.append(" int NOT NULL,");
		label.append(getTempTableInstCol());
		label.append(" int,");
		label.append(getTempTableKeyCol());
		label.append(" int");

		// Further columns are appended to the same buffer, after the three fixed int columns and
		// before the closing parenthesis.
		getColumnTypes(session, pragma, label);

		//  Print final part of statement
		label.append(")");

		//  Check if there is something to be appended to the end of the statement
		String tempTableCreateStmtAppend = session.configFile.getTempTableCreateSuffix();
		// The suffix is added after the closing parenthesis, separated by one space.
		if (tempTableCreateStmtAppend != null) {
			label.append(" ");
			label.append(tempTableCreateStmtAppend);
		}

		if (pragma.isSqlSybaseTempTableIndexSet() && pragma.getSqlSybaseTempTableIndex()) {
			return new String[] { label.toString(), (new StringBuffer()).append("CREATE INDEX RATEMPIX").append(session.metadata.getConnectionID()).append(" ON ").append(getTempTableName(session)).append(" (RAVAR, RAINST)").toString() };
		} else {
			return new String[] { label.toString() };
		}
	}	



	protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragma, int type, boolean isUnicode) throws XQueryException {

		// The type's string name is the key for the config lookup. A configured definition returns
		// early, so the session fields below are not updated on that path.
		String ret = BuiltInType.asString(type, null, null);

		//  Check if a column type has been configured for this type
		String typeDefinition = session.configFile.getTempTableColumn(ret);
		if (typeDefinition != null) {
			return typeDefinition;
		} else {
			switch(type) {

			case 1:
			case 2:
				int maxVarcharLength = (session.databaseMajor >= 15)?4000:255;
				int tempTableMaxVarCharLength = pragma.getVarcharMaxLength();

				if (tempTableMaxVarCharLength > maxVarcharLength) {
					ret = new StringBuffer().append("varchar(").append(maxVarcharLength).append(")").toString();
				} else {
					ret = new StringBuffer().append("varchar(").append(tempTableMaxVarCharLength).append(")").toString();
				}

				//  Store value in session object
				session.tempTableMaxVarChar = tempTableMaxVarCharLength;
				break;

			case 14:
				int dec_precision = pragma.getDecimalPrecision();
				int dec_scale = pragma.getDecimalScale();

				ret = new StringBuffer().append("decimal(").append(dec_precision).append(",").append(dec_scale).append(")").toString();

				//  Store value in session object
				session.tempTableDecimalPrecision = dec_precision;
				session.tempTableDecimalScale = dec_scale;
				break;

			case 15:
			case 18:
				//  bigint is only used from version 15 on
				if (session.databaseMajor >= 15) {
					ret = "bigint";
				} else {
					ret = "int";
				}
				break;

			case 19:
			case 20:
			case 21:
			case 39:
				ret = "int";
				break;

			case 12:
				ret = "real";
				break;

			case 13:
				ret = "float";
				break;

			case 31:
			case 32:
			case 33:
				ret = "datetime";
				break;

			case 41:
					int maxVarbinaryLength = pragma.getVarcharMaxLength();
					ret = new StringBuffer().append("varbinary(").append(maxVarbinaryLength).append(")").toString();
				break;

			default:
				// A null result means no temp column type exists for this code.
				ret = null;
				break;
			}
		}
		return ret;
	}

}
