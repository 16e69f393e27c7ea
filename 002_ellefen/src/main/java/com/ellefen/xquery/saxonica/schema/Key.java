package com.ellefen.xquery.saxonica.schema;

/**
 * Represents a key element
 */

public class Key extends IdentityConstraint {

}
