package com.ellefen.xquery.extractor.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL type of a column or expression: the type code reported by the driver (original type),
 * the code it is mapped to for query generation (mapped type, see TypeMapper), the database type
 * name, and precision, scale, nullability and sortability. Besides the java.sql.Types codes, the
 * codes 3001 (NCHAR), 3002 (NVARCHAR), 3003 (LONGNVARCHAR), 3004 (NCLOB) and 4000 (XML) are used.
 * An unknown precision or scale is Integer.MIN_VALUE.
 */
public class JdbcType implements Cloneable {

  public static final int NCHAR = 3001;
  public static final int NVARCHAR = 3002;
  public static final int LONGNVARCHAR = 3003;
  public static final int NCLOB = 3004;
  public static final int XML = 4000;

  private static final Map<Integer, String> TYPE_NAMES = new HashMap<Integer, String>();
  static {
    for (Field f : Types.class.getFields()) {
      if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
        try {
          TYPE_NAMES.put(Integer.valueOf(f.getInt(null)), f.getName());
        } catch (IllegalAccessException e) {
          // public constants are always accessible
        }
      }
    }
    TYPE_NAMES.put(Integer.valueOf(NCHAR), "NCHAR");
    TYPE_NAMES.put(Integer.valueOf(NVARCHAR), "NVARCHAR");
    TYPE_NAMES.put(Integer.valueOf(LONGNVARCHAR), "LONGNVARCHAR");
    TYPE_NAMES.put(Integer.valueOf(NCLOB), "NCLOB");
    TYPE_NAMES.put(Integer.valueOf(XML), "XML");
  }

  private int _originalType;
  private int _mappedType;
  private String _typeName;
  private int _precision = Integer.MIN_VALUE;
  private int _scale = Integer.MIN_VALUE;
  private boolean _nullable = true;
  private boolean _sortable = true;

  public JdbcType(int code) {
    this(code, true);
  }

  public JdbcType(int code, boolean nullable) {
    _originalType = code;
    _mappedType = code;
    _nullable = nullable;
  }

  /** A type read from the database metadata: driver type code and database type name. */
  public JdbcType(int code, String typeName) {
    this(code, true);
    _typeName = typeName;
  }

  /** The name of a type code, e.g. "VARCHAR" for Types.VARCHAR or "NCHAR" for 3001. */
  public static String decodeTypeCode(int code) {
    String name = TYPE_NAMES.get(Integer.valueOf(code));
    return name != null ? name : "UNKNOWN(" + code + ")";
  }

  /** The type code used for query generation (the mapped type). */
  public int getCode() { return _mappedType; }

  public int getOriginalType() { return _originalType; }

  public int getMappedType() { return _mappedType; }

  public void setMappedType(int code) { _mappedType = code; }

  public String getMappedTypeName() { return decodeTypeCode(_mappedType); }

  /** The database type name from the metadata, or null. */
  public String getTypeName() { return _typeName; }

  public boolean getNullable() { return _nullable; }

  public void setNullable(boolean nullable) { _nullable = nullable; }

  public boolean getSortable() { return _sortable; }

  public void setSortable(boolean sortable) { _sortable = sortable; }

  public int getPrecision() { return _precision; }

  public void setPrecision(int precision) { _precision = precision; }

  public int getScale() { return _scale; }

  public void setScale(int scale) { _scale = scale; }

  /** The column size from the metadata: the length of character types, the precision of numbers. */
  public void setSize(int size) { _precision = size; }

  /** The decimal digits from the metadata. */
  public void setDigits(int digits) { _scale = digits; }

  public int getDisplaySize() { return _precision; }

  public boolean isNull() { return _mappedType == Types.NULL; }

  public boolean isBoolean() { return _mappedType == Types.BIT || _mappedType == Types.BOOLEAN; }

  public boolean isInteger() {
    switch (_mappedType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        return true;
      default:
        return false;
    }
  }

  public boolean isDecimal() { return _mappedType == Types.DECIMAL || _mappedType == Types.NUMERIC; }

  public boolean isNumeric() {
    switch (_mappedType) {
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return true;
      default:
        return isInteger() || isDecimal();
    }
  }

  public boolean isDateTime() {
    return _mappedType == Types.DATE || _mappedType == Types.TIME || _mappedType == Types.TIMESTAMP;
  }

  public boolean isBinary() {
    switch (_mappedType) {
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return true;
      default:
        return false;
    }
  }

  public boolean isFixedCharacterLength() { return _mappedType == Types.CHAR || _mappedType == NCHAR; }

  public boolean isVariableCharacterLength() { return _mappedType == Types.VARCHAR || _mappedType == NVARCHAR; }

  /** True for the national character codes 3001 to 3004. */
  public boolean isNCharacterSet() { return _mappedType >= NCHAR && _mappedType <= NCLOB; }

  public boolean isString() {
    switch (_mappedType) {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
        return true;
      default:
        return isNCharacterSet();
    }
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(getMappedTypeName());
    if (_typeName != null) buf.append(" (").append(_typeName).append(')');
    if (_precision != Integer.MIN_VALUE) {
      buf.append('(').append(_precision);
      if (_scale != Integer.MIN_VALUE) buf.append(',').append(_scale);
      buf.append(')');
    }
    if (!_nullable) buf.append(" NOT NULL");
    return buf.toString();
  }
}
