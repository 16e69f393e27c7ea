package com.ellefen.xquery3;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The type of an item. As a sequence type, it stands for exactly one item of this type.
 */
public interface XQItemType extends XQSequenceType {

    int getItemKind();

    int getBaseType() throws XQException;

    QName getNodeName() throws XQException;

    QName getTypeName() throws XQException;

    URI getSchemaURI();

    boolean isAnonymousType();

    boolean isElementNillable();

    String getPIName() throws XQException;

    boolean isSchemaElement();

    boolean isSchemaAttribute();
}
