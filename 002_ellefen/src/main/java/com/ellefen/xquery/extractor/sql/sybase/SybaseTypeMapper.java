/*
 * Adjusts how JDBC column types and XS type codes are mapped for a Sybase session. It overrides
 * only the cases listed in its two switches and hands every other case to the inherited default
 * mapping methods.
 */
package com.ellefen.xquery.extractor.sql.sybase;

import java.sql.Types;

import com.ellefen.xquery.extractor.ExtractorSession;
import com.ellefen.xquery.extractor.metadata.JdbcType;
import com.ellefen.xquery.extractor.sql.generic.TypeMapper;
import com.ellefen.xquery.util.XQueryException;

public class SybaseTypeMapper extends TypeMapper
{
	public SybaseTypeMapper( final ExtractorSession session)
	{
		super( session);
	}

	public void mapSpecialJdbcType( final JdbcType type)
		throws XQueryException
	{
		// mapped starts true, and each branch that leaves the type to the defaults clears it, so
		// mapDefaultJdbcType runs once at the end for every case not handled here.
		boolean mapped = true;
		switch( type.getOriginalType()) {
		case Types.TINYINT: // -6
		{
			type.setMappedType( Types.SMALLINT);
			break;
		}
		case Types.CHAR: // 1
		{
			String name = type.getTypeName();
			// A CHAR whose type name is NCHAR or UNICHAR becomes JdbcType.NCHAR; any other name,
			// such as "CHAR", goes to the default mapping.
			if( name.equals( "NCHAR") || name.equals( "UNICHAR"))
				type.setMappedType( JdbcType.NCHAR);
			else
				mapped = false;
			break;
		}
		case Types.VARCHAR: // 12
		{
			String name = type.getTypeName();
			if( name.equals( "NVARCHAR") || name.equals( "UNIVARCHAR"))
				type.setMappedType( JdbcType.NVARCHAR);
			else
				mapped = false;
			break;
		}
		case Types.LONGVARBINARY: // -4
		{
			// IMAGE is only marked unsortable; mapped is still cleared, so the default mapping
			// still sets its mapped type.
			if( type.getTypeName().equals( "IMAGE"))
				type.setSortable( false);
			mapped = false;
			break;
		}
		case Types.LONGVARCHAR: // -1
		{
			// TEXT is marked unsortable but still goes to the default mapping, while UNITEXT is
			// remapped to LONGNVARCHAR, marked unsortable and skips the defaults.
			if( type.getTypeName().equals( "TEXT"))
				type.setSortable( false);
			if( type.getTypeName().equals( "UNITEXT")) {
				type.setMappedType( JdbcType.LONGNVARCHAR);
				type.setSortable( false);
			} else
				mapped = false;
			break;
		}
		default:
		{
			mapped = false;
			break;
		}
		}
		if( !mapped)
			mapDefaultJdbcType( type);
	}

	public int mapSpecialXSTypes( final int xsType)
		throws XQueryException
	{
		int mappedType = xsType;
		switch( xsType) {
		// For xs types 15 and 18, a session with databaseMajor 12 gets 19, while major 15 or later
		// uses mapDefaultXSTypes.
		case 15:
		case 18: {
			// servers before version 15 get a substitute type
			if( _session.databaseMajor < 15)
				mappedType = 19;
			else
				mappedType = mapDefaultXSTypes( xsType);
			break;
		}
		// Type 21 becomes 20 on every server version, without consulting the defaults.
		case 21: {
			mappedType = 20;
			break;
		}
		default: {
			mappedType = mapDefaultXSTypes( xsType);
			break;
		}
		}
		return( mappedType);
	}
}
