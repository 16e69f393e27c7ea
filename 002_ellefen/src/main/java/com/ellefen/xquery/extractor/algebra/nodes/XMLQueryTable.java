/*
 * Wraps an xmlquery function call as a relation whose columns are XMLQueryTableAttribute nodes.
 * Columns arrive through setAttributeList, which the two-argument constructor also uses, or
 * through addAttribute, and both make this node their father. getAttribute finds a column by name,
 * clone copies function and columns through one shared refs map, and the accept methods hand the
 * node to a SQL or algebra visitor.
 */
package com.ellefen.xquery.extractor.algebra.nodes;

import com.ellefen.xquery.extractor.algebra.AlgebraTools;
import com.ellefen.xquery.extractor.algebra.AlgebraVisitor;
import com.ellefen.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.ellefen.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.ellefen.xquery.extractor.sql.generic.SqlFragment;
import com.ellefen.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLQueryTable extends Expression implements Relation {
  // internal variables
  private DfXMLQuery _function;
  private List _attributes;

  public XMLQueryTable(DfXMLQuery f) {
    setQuery(f);
  }

  public XMLQueryTable(DfXMLQuery f, List attributes) {
    setQuery(f);
    setAttributeList(attributes);
  }

  public int getExpressionKind() {
    return Expression.XMLQUERYTABLE;
  }

  /**
   * Copies the columns and the function with the same refs map; setting the copied list through
   * setAttributeList makes the clone, not this node, their father.
   */
  protected synchronized Object clone(Map refs)
      throws CloneNotSupportedException {
    XMLQueryTable result = (XMLQueryTable) super.clone(refs);
    if (_attributes != null) {
      result.setAttributeList(cloneExprList(_attributes, refs));
    }
    result._function = (DfXMLQuery) _function.clone(refs);
    return result;
  }

  public void setQuery(DfXMLQuery f) {
    assert (f != null);
    _function = f;
  }

  public DfXMLQuery getQuery() {
    return _function;
  }

  public void setAttributeList(List attributes) {
    assert (attributes != null);
    assert (isValidParameterList(attributes));
    _attributes = attributes;
    setThisAsFather(_attributes);
  }

  public void addAttribute(XMLQueryTableAttribute argument) {
    assert (isValidParameter(argument));
    // The list is created on the first add, so a table built with the one-argument constructor
    // starts with no list at all.
    if (_attributes == null) {
      _attributes = AlgebraTools.CreateList();
    }
    _attributes.add(argument);
    setThisAsFather(_attributes);
  }

  public List getAttributeList() {
    return _attributes;
  }

  public List getAllAttributes() {
    return _attributes;
  }

  /**
   * Matches ignoring case and returns the first hit, so with columns "ID" and "id" a lookup of
   * "Id" yields "ID"; null when no list exists or nothing matches.
   */
  public Expression getAttribute(String columnName) {
    Expression result = null;
    if (_attributes != null) {
      int size = _attributes.size();
      for (int i = 0; i < size; i++) {
        XMLQueryTableAttribute argument = (XMLQueryTableAttribute) _attributes
            .get(i);
        if (argument.getColumnName().equalsIgnoreCase(columnName)) {
          result = argument;
          break;
        }
      }
    }
    return result;
  }

  public Expression getFirstAttribute() {
    Expression result = null;
    if (_attributes != null) {
      result = (Expression) _attributes.get(0);
    }
    return result;
  }

  /**
   * Reports no table instances as null, not as an empty set.
   */
  public Set visibleTableInstances() {
    return null;
  }

  public void accept(SqlFragment fragment, GenerateSqlVisitor visitor)
      throws XQueryException {
    visitor.visit(fragment, this);
  }

  public void accept(AlgebraVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  // Only XMLQueryTableAttribute expressions are valid attributes
  public boolean isValidParameter(Expression e) {
    boolean result = true;
    if (e == null) {
      result = false;
    }
    else {
      int kind = e.getExpressionKind();
      if (kind != 142) { result = false; }
    }
    return result;
  }

  /**
   * Null or empty lists are invalid, so setAttributeList rejects an empty list when assertions are
   * enabled; the loop stops at the first bad entry.
   */
  public boolean isValidParameterList(List l) {
    boolean result = true;
    if (l == null || l.isEmpty()) {
      result = false;
    }
    else {
      int size = l.size();
      for (int i = 0; i < size && result == true; i++) {
        Expression e = (Expression) l.get(i);
        result = isValidParameter(e);
      }
    }
    return result;
  }

}
