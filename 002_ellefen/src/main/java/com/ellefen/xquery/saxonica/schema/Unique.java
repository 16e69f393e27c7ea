package com.ellefen.xquery.saxonica.schema;

/**
 * A uniqueness identity-constraint (xs:unique).
*/

public class Unique extends IdentityConstraint {


}
