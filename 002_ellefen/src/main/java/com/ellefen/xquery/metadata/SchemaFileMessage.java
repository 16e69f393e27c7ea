package com.ellefen.xquery.metadata;

import com.ellefen.xquery.util.Message;

/**
 * The messages of the schema file metadata (SchemaFileMetaData), read from message.properties
 * beside this class.
 */
public class SchemaFileMessage
{
  public static final Message Messages = new Message(SchemaFileMessage.class, "message.properties");
}
