package com.ellefen.xquery.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes a tree as indented text for logging: a title line from beginTree, then one line per node
 * ("name [key=value, ...]"), each child indented one step deeper than its parent.
 */
public class TreeSerializer {
  private final String indent;
  private final StringBuffer buffer = new StringBuffer();
  private int depth;

  /**
   * Indents each level by two spaces.
   */
  public TreeSerializer() {
    this("  ");
  }

  /**
   * @param indent the text put before a node once per level of depth ("" for no indentation)
   */
  public TreeSerializer(String indent) {
    this.indent = indent;
  }

  public void beginTree() {
    beginTree(null);
  }

  public void beginTree(String title) {
    buffer.setLength(0);
    depth = 1;
    if (title != null) {
      buffer.append(title).append('\n');
    }
  }

  /**
   * Starts a node; attributes may be null. The map is read here and not kept.
   */
  public void beginNode(String name, Map attributes) {
    for (int i = 0; i < depth; i++) {
      buffer.append(indent);
    }
    buffer.append(name);
    if (attributes != null && !attributes.isEmpty()) {
      buffer.append(" [");
      for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        buffer.append(e.getKey()).append('=').append(e.getValue());
        if (it.hasNext()) {
          buffer.append(", ");
        }
      }
      buffer.append(']');
    }
    buffer.append('\n');
    depth++;
  }

  public void endNode() {
    depth--;
  }

  public void endTree() {
    depth = 0;
  }

  public String getString() {
    return buffer.toString();
  }
}
