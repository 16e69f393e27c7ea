package com.ellefen.xquery.metadata;

/**
 * TableProperties holds constant values describing table properties.
 */
public interface TableProperties {
  /** Table property flag for SQL/XML forest tables. */
  public static final int TABLEPROPERTY_SQLXMLFOREST	= 0x0001;
}
