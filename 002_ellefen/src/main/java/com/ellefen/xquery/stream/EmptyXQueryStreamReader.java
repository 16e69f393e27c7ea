/*
 * Stream with no events: _next() always returns 0, so next() yields 0 at once, or first a single
 * 13 when a resume stream has been set, letting it sit in a chain of streams without adding
 * content. Since no event carrying data is ever reached, the getters assert false and otherwise
 * return null, -1 or XS_ANYTYPE.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xml.schema.BuiltInType;

/**
 * An empty XQueryStreamReader.
 */
public class EmptyXQueryStreamReader extends AbstractXQueryStreamReader {

  /**
   * Nothing to advance; the end and resume handling come from AbstractXQueryStreamReader.next().
   */
  protected int _next() throws XQueryException {
    return 0;
  }

  public int getAttributeAtomicType(int index) {
    assert false;
    return -1;
  }

  public int getAttributeCount() {
    assert false;
    return -1;
  }

  public String getAttributeLocalName(int index) {
    assert false;
    return null;
  }

  public String getAttributeNamespace(int index) {
    assert false;
    return null;
  }

  public Object getAttributeObject(int index) {
    assert false;
    return null;
  }

  public String getAttributePrefix(int index) {
    assert false;
    return null;
  }

  public String getAttributeValue(int index) {
    assert false;
    return null;
  }

  public String getLocalName() {
    assert false;
    return null;
  }

  public int getNamespaceCount() {
    assert false;
    return -1;
  }

  public String getNamespacePrefix(int index) {
    assert false;
    return null;
  }

  public String getNamespaceURI() {
    assert false;
    return null;
  }

  public String getNamespaceURI(int index) {
    assert false;
    return null;
  }

  public Object getObject() {
    assert false;
    return null;
  }

  /**
   * Returns a type constant instead of -1; reached only when assertions are disabled.
   */
  public int getObjectAtomicType() {
    assert false;
    return BuiltInType.XS_ANYTYPE;
  }

  public String getPIData() {
    assert false;
    return null;
  }

  public String getPITarget() {
    assert false;
    return null;
  }

  public String getPrefix() {
    assert false;
    return null;
  }

  public String getText() {
    assert false;
    return null;
  }

  public CharSlice getCharactersArray() {
    assert false;
    return null;
  }

  public Comparable getAttributeNodeId(int index) {
    assert false;
    return null;
  }

  public Comparable getNodeId() {
    return null;
  }
}
