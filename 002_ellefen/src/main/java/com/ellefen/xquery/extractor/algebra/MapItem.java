package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.extractor.ExtractorMessage;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.util.SqlConstants;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.typing.XQType;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.extractor.metadata.JdbcType;

/**
 * One column of the result mapping. Cloning is shallow, so clones share GlobalInfo: a fetch JDBC
 * type or value array position set through one clone is seen by all of them.
 */
public final class MapItem
    implements Cloneable {
  //Result QueryToMap Info
  private int _pos = 0;

  // Result Mapping Info (from XQExpression to QueryToMap for tags etc
  // these are NODES
  private QName _xQName = null;
  private int _xQNamePart = 0;

  // part of _xQName, should be specified in original expression
  // and with an xmltype (as ex: $a/id/value(.) or $a/xmltype(id))
  private String _xIdQName = null;
  private int _idPart = 0;

  private boolean _isValueColumn = false;
  private boolean _isNodeIdColumn = false;
  // XQParser TypeInfo
  private XQType _xqType = null;

  // Map Info (AND Multiple Query Related stuff)
  private String _itemName = null;

  private long _partOf = 0;
  private int _firstQueryNr = 0;

  // Needed to copy name from this item (alias)
  // TODO: If possible, better put/copy alias into MapItem
  private Expression _relatedExpression = null;

  /**
   * Class holding the information that needs to stay interlocked amongst
   * all cloned MapItems, if one is changed, all will by definition also be changed.
   */
  class GlobalInfo {
    int _fetchJdbcType = java.sql.Types.OTHER;
    int _valueArrPos = -1; //positioned in the Result MapItemList
  }
  private GlobalInfo _globalInfo = null;

  //TODO: if best practice is used, we should clone all relevant fields as well
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: the QName, related expression and GlobalInfo references are shared with the
    // source.
    return (MapItem)super.clone();
  }

  /**
   * Because the class is Cloneable, Object.clone does not throw here; the catch only satisfies the
   * checked exception.
   */
  public MapItem cloneMapItem() throws XQueryException {
    MapItem mapItem = null;
    try {
      mapItem = (MapItem) clone();
    } catch (CloneNotSupportedException ex) {
      throw new XQueryException("EX0006", ExtractorMessage.Messages, ex);
    }
    return mapItem;
  }

  public MapItem(QName xQName, int xQNamePart, String itemName) {
    if (xQName != null) {
      setXQName(xQName, xQNamePart);

      // handle a leaf as value column only when
      // it has a parent or its name starts with pk
      if (
          xQName.getParent() != null
          || xQName.getLocalPart().startsWith("pk")
          ) {
        // A parentless name that does not start with "pk" stays a non-value column.
        this._isValueColumn = true;
      }

      if (xQName.getParent() != null) {
        // The type comes from the parent of the name, not from the name itself.
        _xqType = xQName.getParent().getXQType();

        // get expression part to compare with keyval NODE ID
        if (_isValueColumn &&
            xQName.getParent().getExpressionKind() == com.ellefen.xquery.expr.Expression.VAR_DECL) {
          com.ellefen.xquery.expr.Expression expr =
              (( VarDecl) xQName.getParent()).getExpression();
          if (expr.getExpressionKind() == com.ellefen.xquery.expr.Expression.FUNCTION_CALL
              && ((FunctionCall) expr).getName().equalsIgnorePrefix(
                     SqlConstants.QN_KEYVAL)) {
            // special case keyval for top level value columns
            this._isNodeIdColumn = true;
            // no type: a NODEID is handled without its XQuery type
            _xqType = null;
          }
        }
      }
    }

    setItemName(itemName);
    // Each constructed item gets its own GlobalInfo. Sharing happens only through clone or
    // setGlobalInfo.
    _globalInfo = new GlobalInfo();
  }

  public MapItem(QName xQName, int xQNamePart, QName xIdQName, int idPart,
                 String itemName) {

    this(xQName, xQNamePart, itemName);
    // xIdQName must not be null; only its local part is kept.
    setXIdQName(xIdQName.getLocalPart(), idPart);
  }

  public final String getItemName() {
    return _itemName;
  }

  public final void setItemName(String itemName) {
    this._itemName = itemName;
  }

  public final long getQueryBitmap() {
    return _partOf;
  }

  public final void setQueryBitmap(long bitmap) {
    _partOf = bitmap;
  }

  /**
   * ORs bits into the bitmap, while setQueryBitmap replaces it.
   */
  public final void addPart(long bitmap) {
    _partOf |= bitmap;
  }

  public final int getFirstQuery() {
    return _firstQueryNr;
  }

  public final void setFirstQuery(int queryNr) {
    _firstQueryNr = queryNr;
  }

  protected final void setXQName(QName xQName, int xQNamePart) {
    _xQName = xQName;
    _xQNamePart = xQNamePart;
  }

  public final String getXQName() {
    return (_xQName != null) ? _xQName.getLocalPart() : null;
  }

  public final int getXQNamePart() {
    return _xQNamePart;
  }

  protected final void setXIdQName(String xIdQName, int idPart) {
    _xIdQName = xIdQName;
    _idPart = idPart;
  }

  public final String getXIdQName() {
    return _xIdQName;
  }

  public final int getIdPart() {
    return _idPart;
  }

  public final void setPos(int pos) {
    _pos = pos;
  }

  public final int getPos() {
    return _pos;
  }

  /**
   * pos is 1-based: pos 1 gives list index 0, and the default 0 gives -1.
   */
  public final int getListPos() {
    return _pos - 1;
  }

  public final Expression getRelatedExpression() {
    return this._relatedExpression;
  }

  public final void setRelatedExpression(Expression expression) {
    _relatedExpression = expression;
  }

  /**
   * The fetch type is chosen in this order: a related-expression code of 4000, then the XQuery
   * type (primitive or common base), then the related expression's own code. Requires a non-null
   * related expression. Returns the next free value position: freeze(3) on an unassigned item
   * stores 3 and returns 4, while on an assigned one it returns 3.
   */
  protected final int freeze(int valueArrPos) throws XQueryException {
    if (_relatedExpression.getJdbcType().getCode() == JdbcType.XML) {
      setFetchJdbcType(4000);
    }
    else if (_xqType != null) {
      // DataType must be based on the XQuery DataType (If Defined)
      int primitiveTypeId = _xqType.getBuiltInAtomicTypeId();
      if (primitiveTypeId != -1) {
        // Found primitive type
        _globalInfo._fetchJdbcType = SqlUtil.MapAtomic2JDBCType(primitiveTypeId);
      }
      else {
        // Eventually found a common base type (promotion)
        XQType commonBaseType = XQType.getCommonBaseType(_xqType);
        if (commonBaseType != null) {
          primitiveTypeId = commonBaseType.getBuiltInAtomicTypeId();
          if (primitiveTypeId != -1) {
            // Found primitive type
            _globalInfo._fetchJdbcType = SqlUtil.MapAtomic2JDBCType(primitiveTypeId);
          }
        }
      }
    }

    // Also reached when no XQuery type is set or it yields no built-in atomic type.
    if (getFetchJdbcType() == java.sql.Types.OTHER) {
      // DataType must be based on the Query DataType
      int facetDataType = getRelatedExpression().getJdbcType().getCode();
      // Codes 3001 to 3004 are translated to JDBC character types; any other code is stored
      // unchanged.
      switch (facetDataType) {
      case 3001:
        facetDataType = java.sql.Types.CHAR;
        break;
      case 3002:
        facetDataType = java.sql.Types.VARCHAR;
        break;
      case 3003:
        facetDataType = java.sql.Types.LONGVARCHAR;
        break;
      case 3004:
      case 4000:  //special case used above
        facetDataType = java.sql.Types.CLOB;
        break;
      }
      // DataType must always be based on the Query DataType (If Defined)
      setFetchJdbcType(facetDataType);
    }

    // The position is shared between clones, so the first clone frozen claims the slot. Later
    // clones reuse it and do not advance the counter.
    if (_globalInfo._valueArrPos == -1) {
      _globalInfo._valueArrPos = valueArrPos++;
    }

    return valueArrPos;
  }

  public final int getFetchJdbcType() {
    return _globalInfo._fetchJdbcType;
  }

  public final void setFetchJdbcType(int newJdbcType) {
    _globalInfo._fetchJdbcType = newJdbcType;
  }

  public final int getValueArrPos() {
    return _globalInfo._valueArrPos;
  }

  /**
   * Shares the global info of the given item with this item.
   * @param src MapItem
   */
  protected void setGlobalInfo(MapItem src) {
    // Afterwards both items share one GlobalInfo, and this item's previous one is dropped.
    _globalInfo = src._globalInfo;
  }

  public boolean isIdColumn() {
    return getXIdQName()!=null;
  }

  public boolean isNestedLoopColumn() {
    // An id column whose id name equals the local part of UNIQUE_ID_NESTED_LOOP.
    return getXIdQName()!=null && getXIdQName().equals(GenerateAlgebraVisitor.UNIQUE_ID_NESTED_LOOP.getLocalPart());
  }

  /**
   * Flag indicating that this item is a value column.
   */
  public boolean isValueColumn()
  {
      return _isValueColumn;
  }

  /**
   * Flag indicating that this item holds a keyval node id value.
   */
  public boolean isNodeIdValue()
  {
      return this._isNodeIdColumn;
  }

  public static String GetToStringHeader()
  {
    StringBuffer strb = new StringBuffer();
    strb.append("Pos |T|QName          |Nr |IdQName        |IdN|Item Name           |Jdbc|Qry|Part    \n");
    strb.append("-------------------------------------------------------------------------------\n");
    return strb.toString();
  }

  /**
   * Renders one fixed-width row under GetToStringHeader. Names over 15 characters and item names
   * over 20 are not cut, so they shift the later columns.
   */
  public String toString() {
    char[] empty = (new String("                                            ")).toCharArray();

    StringBuffer strb = new StringBuffer();
    // Print as row, lay out on page
    strb.append(_pos);
    strb.append(((_pos < 10) ? "   " : "  "));
    strb.append("|");  // T for Type (Nodeid is VALUE WHICH HAS IDTYPE)..
    strb.append(this._isNodeIdColumn ? "N" : this._isValueColumn ? "V" : " ");
    strb.append("|");
    String tmp = (this.getXQName() == null) ? "" : this.getXQName();
    int len = tmp.length();
    strb.append(tmp);
    if (len < 15) {
      strb.append(empty, 0, 15 - len);
    }
    strb.append("|");
    strb.append(this.getXQName() == null ? " " : this._xQNamePart);
    strb.append("  ");
    strb.append("|");
    tmp = (_xIdQName == null) ? "" : _xIdQName;
    len = tmp.length();
    strb.append(tmp);
    if (len < 15) {
      strb.append(empty, 0, 15 - len);
    }
    strb.append("|");
    strb.append(this._xIdQName == null ? " " : this._idPart);
    strb.append("  ");
    strb.append("|");
    if (null != _itemName) {
      strb.append(_itemName);
      if (_itemName.length() < 20) {
        strb.append(empty, 0, 20 - _itemName.length());
      }
    }
    else {
      strb.append(empty, 0, 20);
    }
    strb.append("|");
    // OTHER is shown as a blank Jdbc cell.
    tmp = (this._globalInfo._fetchJdbcType==java.sql.Types.OTHER) ? "    " : String.valueOf(this._globalInfo._fetchJdbcType);
    strb.append(tmp);
    strb.append(empty, 0, 4 - tmp.length());
    strb.append("|");
    strb.append(_firstQueryNr).append("  ").append("|");
    // The bitmap is printed in binary without leading zeros, e.g. 5 prints as "101".
    strb.append(Long.toBinaryString(_partOf));
    return strb.toString();
  }
}
