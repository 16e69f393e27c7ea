/*
 * Maps the original JDBC type code held in a JdbcType to the code the extractor will work with,
 * and passes XQuery type codes through unchanged. The public mapSpecialJdbcType and
 * mapSpecialXSTypes methods only delegate to the protected default mappings, so a subclass can
 * override the public entry points and still fall back on the defaults. Supported codes map to
 * themselves. One fixed group of codes raises EX6014, and any other code raises EX6015, so every
 * JdbcType leaves the default mapping either with a mapped type set or with an exception.
 */
package com.ellefen.xquery.extractor.sql.generic;

import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.util.XQueryException;

import java.sql.Types;

/**
 * Class for mapping orig types to returned types as declared by the driver
 * 
 */

public class TypeMapper {

	public TypeMapper(ExtractorSession session) {
		_session = session;
	}

	/**
	 * Maps the jdbc type; by default the default mapping is used.
	 * 
	 * @param jdbcType
	 */
	public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {
		// Plain delegation; a subclass that overrides this method can still call
		// mapDefaultJdbcType for the codes it does not handle itself.
		mapDefaultJdbcType(jdbcType);
	}

	/**
	 * The result is written back through setMappedType rather than returned, so callers see it
	 * only through the JdbcType they passed in; for example, an original VARCHAR ends up with
	 * mapped type VARCHAR.
	 */
	protected void mapDefaultJdbcType(JdbcType jdbcType) throws XQueryException {
		// supported types are mapped to themselves
		int jdbcTypeCode = jdbcType.getOriginalType();
		// Each branch is an identity mapping; a newly supported code needs its own branch here,
		// otherwise it reaches the final else and raises EX6015.
		if (jdbcTypeCode == Types.BINARY) {
			jdbcType.setMappedType(Types.BINARY);
		}
		else if (jdbcTypeCode == Types.VARBINARY) {
			jdbcType.setMappedType(Types.VARBINARY);
		}
		else if (jdbcTypeCode == Types.CHAR) {
			jdbcType.setMappedType(Types.CHAR);
		}
		else if (jdbcTypeCode == Types.BLOB) {
			jdbcType.setMappedType(Types.BLOB);
		}
		else if (jdbcTypeCode == Types.BIGINT) {
			jdbcType.setMappedType(Types.BIGINT);
		}
		else if (jdbcTypeCode == Types.BIT) {
			jdbcType.setMappedType(Types.BIT);
		}
		else if (jdbcTypeCode == Types.CLOB) {
			jdbcType.setMappedType(Types.CLOB);
		}
		else if (jdbcTypeCode == Types.DATE) {
			jdbcType.setMappedType(Types.DATE);
		}
		else if (jdbcTypeCode == Types.DECIMAL) {
			jdbcType.setMappedType(Types.DECIMAL);
		}
		else if (jdbcTypeCode == Types.FLOAT) {
			jdbcType.setMappedType(Types.FLOAT);
		}
		else if (jdbcTypeCode == Types.INTEGER) {
			jdbcType.setMappedType(Types.INTEGER);
		}
		else if (jdbcTypeCode == Types.LONGVARBINARY) {
			jdbcType.setMappedType(Types.LONGVARBINARY);
		}
		else if (jdbcTypeCode == Types.LONGVARCHAR) {
			jdbcType.setMappedType(Types.LONGVARCHAR);
		}
		else if (jdbcTypeCode == Types.NUMERIC) {
			jdbcType.setMappedType(Types.NUMERIC);
		}
		else if (jdbcTypeCode == Types.REAL) {
			jdbcType.setMappedType(Types.REAL);
		}
		else if (jdbcTypeCode == Types.SMALLINT) {
			jdbcType.setMappedType(Types.SMALLINT);
		}
		else if (jdbcTypeCode == Types.TIME) {
			jdbcType.setMappedType(Types.TIME);
		}
		else if (jdbcTypeCode == Types.TIMESTAMP) {
			jdbcType.setMappedType(Types.TIMESTAMP);
		}
		else if (jdbcTypeCode == Types.TINYINT) {
			jdbcType.setMappedType(Types.TINYINT);
		}
		else if (jdbcTypeCode == Types.VARCHAR) {
			jdbcType.setMappedType(Types.VARCHAR);
		}
		else if (jdbcTypeCode == Types.BOOLEAN) {
			jdbcType.setMappedType(Types.BOOLEAN);
		}
		else if (jdbcTypeCode == Types.DOUBLE) {
			jdbcType.setMappedType(Types.DOUBLE);
		}
		else if (jdbcTypeCode == 3001) {
			jdbcType.setMappedType(JdbcType.NCHAR);
		}
		else if (jdbcTypeCode == 3002) {
			jdbcType.setMappedType(JdbcType.NVARCHAR);
		}
		else if (jdbcTypeCode == 3003) {
			jdbcType.setMappedType(JdbcType.LONGNVARCHAR);
		}
		else if (jdbcTypeCode == 3004) {
			jdbcType.setMappedType(JdbcType.NCLOB);
		}
		else if (jdbcTypeCode == 4000) {
			jdbcType.setMappedType(JdbcType.XML);
		}
		else if ((jdbcTypeCode == Types.NULL) || (jdbcTypeCode == Types.ARRAY) || (jdbcTypeCode == Types.OTHER)
				|| (jdbcTypeCode == Types.DATALINK) || (jdbcTypeCode == Types.DISTINCT)
				|| (jdbcTypeCode == Types.JAVA_OBJECT) || (jdbcTypeCode == Types.REF)
				|| (jdbcTypeCode == Types.STRUCT)) {
			// these jdbc types are not supported by the XQueryExtractor.
			throw new XQueryException("EX6014", ExtractorMessage.Messages, new Object[]{
					JdbcType.decodeTypeCode(jdbcTypeCode), jdbcType.getTypeName()});
		}
		else {
			// all remaining type codes
			throw new XQueryException("EX6015", ExtractorMessage.Messages, new Object[]{
					JdbcType.decodeTypeCode(jdbcTypeCode), jdbcType.getTypeName()});
		}
	}

	/**
	 * Map XQuery types; by default the default mapping is used.
	 */
	public int mapSpecialXSTypes(int xsType) throws XQueryException {
		// Same delegation pattern as mapSpecialJdbcType, but the mapped code is returned instead
		// of being stored on an object.
		return mapDefaultXSTypes(xsType);
	}

	/**
	 * Map XQuery types; the type is returned unchanged.
	 */
	protected int mapDefaultXSTypes(int xsType) throws XQueryException {
		// Identity mapping: an input of 5 returns 5, and nothing is thrown despite the declared
		// exception.
		return xsType;

	}

	/**
	 * Set once by the constructor; it is protected, so subclasses can reach it.
	 */
	protected ExtractorSession _session = null;
}
