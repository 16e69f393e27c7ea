package com.ellefen.xquery.metadata;

import com.ellefen.xquery.util.Message;

/**
 * The messages of the schema file metadata (SchemaFileMetaData), read from message.properties
 * beside this class.
 */
public class SchemaFileMessage
{
  public static final Message Messages = new Message(SchemaFileMessage.class, "message.properties");

  /** The element of a collection is not declared in the schema. */
  public static final String ELEMENT_NOT_DECLARED = "XFA0002";

  /** The argument of fn:collection is not a literal string. */
  public static final String URI_NOT_LITERAL = "XFA0003";
}
