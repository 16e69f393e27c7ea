/*
 * Maps the JDBC types reported for Oracle columns onto the types the extractor uses, mostly by
 * matching the reported type name within each JDBC type code. Precision and scale are filled in
 * for NUMBER without arguments and for TIMESTAMP(n), large-object and XML types are marked
 * unsortable, ROWID names map to VARCHAR, and INTERVAL types are rejected. Any other case falls
 * back to the inherited default mapping.
 */
package com.ellefen.xquery.extractor.sql.oracle;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;
import java.sql.Types;

/**
 * Class to map JDBC data types and type descriptions to Oracle semantics. 
 */

public class OracleTypeMapper extends TypeMapper
{

	/**
	 * This is the same value that OracleAlgebraVisitor passes when it builds a JdbcType for a
	 * ROWID null column.
	 */
	public static final int JDBC_TYPE_ROWID = 18;
	
	public OracleTypeMapper(ExtractorSession session)
	{
		super(session);
	}

	public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException
	{
		switch (jdbcType.getOriginalType())
		{
		case Types.NUMERIC: // NUMERIC
		case Types.DECIMAL: // DECIMAL
			// Precision 0 with scale 0 means the column or function result was reported without
			// arguments, so precision is set to 38.
			if (jdbcType.getPrecision() == 0 && jdbcType.getScale() == 0)
			{
                jdbcType.setPrecision(38); 			// concerns columns that are conceived as NUMBER(No; No)
				// Integer.MIN_VALUE is stored as the scale to mark that no fixed scale applies.
				jdbcType.setScale(Integer.MIN_VALUE); 
				// concerns column types that are conceived as NUMBER(*)
				// concerns functions like avg that return as NUMBER
			}
			jdbcType.setMappedType(jdbcType.getOriginalType());
			break;

		case Types.CHAR: // CHAR
		{
			String sType = jdbcType.getTypeName();
			// Type names are compared exactly, so "NCHAR" matches but a lower-case or suffixed
			// name falls back to the default mapping.
			if(sType.equals("NCHAR"))
			{
				jdbcType.setMappedType(JdbcType.NCHAR);
			}
			else
			{
				mapDefaultJdbcType(jdbcType);
			}
			break;
		}

		case Types.VARCHAR: // VARCHAR
		{
			String sType = jdbcType.getTypeName();
			if(sType.equals("NVARCHAR"))
			{
				jdbcType.setMappedType(JdbcType.NVARCHAR);
			}
			else if(sType.equals("NVARCHAR2"))
			{
				jdbcType.setMappedType(JdbcType.NVARCHAR);
			}		
			else
			{
				mapDefaultJdbcType(jdbcType);
			}
			break;
		}

		case Types.CLOB: // CLOB
		{
			String sType = jdbcType.getTypeName();
			if (sType.equals("NCLOB"))
			{
				jdbcType.setMappedType(JdbcType.NCLOB);
				jdbcType.setSortable(false);
			}
			else if (sType.equals("XMLTYPE"))
			{
				jdbcType.setMappedType(JdbcType.XML);
			}
			else
			{
				mapDefaultJdbcType(jdbcType);
			}
			// This applies to every CLOB branch, including XMLTYPE and the default mapping.
			jdbcType.setSortable(false);
			break;
		}

		case Types.LONGVARBINARY: // LONGVARBINARY
		case Types.LONGVARCHAR: // LONGVARCHAR
		case Types.BLOB: // BLOB
		{
			mapDefaultJdbcType(jdbcType);
			jdbcType.setSortable(false);
			break;
		}

		case Types.TIMESTAMP: // TIMESTAMP
		{
			String sType = jdbcType.getTypeName();
			if(sType.startsWith("TIMESTAMP"))
			{
				// For "TIMESTAMP(6)" the '(' is at index 9, the digits read are "6", precision
				// becomes 19 + 1 + 6 = 26 and scale becomes 6.
				if(sType.indexOf('(') == 9)
				{
					int decimalDigitsMax = Integer.parseInt(sType.substring(10, sType.indexOf(')', 9)));
					// for precision and scale note that an additional character is needed for
					// '.'
					jdbcType.setPrecision(19 + 1 + decimalDigitsMax);
					jdbcType.setScale(decimalDigitsMax);
				}
				
				// may come also with suffix "with local time zone" 
				jdbcType.setMappedType(Types.TIMESTAMP);
			}
			else
			{
				mapDefaultJdbcType(jdbcType);
			}
			break;
		}

		case Types.OTHER: // OTHER
		{
			String sType = jdbcType.getTypeName();
			if(sType.equals("NCHAR"))
			{
				jdbcType.setMappedType(JdbcType.NCHAR);
			}
			else if(sType.equals("NVARCHAR"))
			{
				jdbcType.setMappedType(JdbcType.NVARCHAR);
			}
			else if(sType.equals("NVARCHAR2"))
			{
				jdbcType.setMappedType(JdbcType.NVARCHAR);
			}
			else if(sType.equals("ROWID"))
			{
				// ROWID and UROWID are both handled as VARCHAR strings.
				jdbcType.setMappedType(Types.VARCHAR);
			}
			else if(sType.equals("UROWID"))
			{
				jdbcType.setMappedType(Types.VARCHAR);
			}
			else if(sType.equals("CLOB"))
			{
				jdbcType.setMappedType(Types.CLOB);
				jdbcType.setSortable(false);
			}
			else if(sType.equals("NCLOB"))
			{
				jdbcType.setMappedType(JdbcType.NCLOB);
				jdbcType.setSortable(false);
			}
			else if(sType.equals("BLOB"))
			{
				jdbcType.setMappedType(Types.BLOB);
				jdbcType.setSortable(false);
			}
			else if(sType.equals("BFILE"))
			{
				jdbcType.setMappedType(Types.BLOB);
				jdbcType.setSortable(false);
			}
			else if(sType.equals("XMLTYPE"))
			{
				jdbcType.setMappedType(JdbcType.XML);				
				jdbcType.setSortable(false);
			}
			else if(sType.startsWith("TIMESTAMP"))
			{
				if(sType.indexOf('(') == 9)
				{
					int decimalDigitsMax = Integer.parseInt(sType.substring(10, sType.indexOf(')', 9)));
					// for precision and scale note that an additional character is needed for
					// '.'
					jdbcType.setPrecision(19 + 1 + decimalDigitsMax);
					jdbcType.setScale(decimalDigitsMax);
				}
				
				// may come also with suffix "with local time zone" 
				jdbcType.setMappedType(Types.TIMESTAMP);
			}
			else if(sType.startsWith("INTERVAL"))
			{
				// The message carries the decoded name of code 1111 (java.sql.Types.OTHER) and the
				// reported INTERVAL type name.
				throw new XQueryException("EX6014", 
						ExtractorMessage.Messages, 
						new Object[]
						{
							JdbcType.decodeTypeCode(1111),
							sType
						});
			}
			else
			{
				mapDefaultJdbcType(jdbcType);
			}
			break;
		}
		
		default:
			// Any type code that is not listed uses the inherited default mapping.
			mapDefaultJdbcType(jdbcType);
			break;
		}
	}
	
	static boolean IsRowId(JdbcType jdbcType)
	{
		assert (null != jdbcType);
		// Only the exact name "ROWID" matches, so a UROWID type returns false, and the assert only
		// takes effect when assertions are enabled.
		return "ROWID".equals(jdbcType.getTypeName());
	}
	
} // OracleTypeMapper
