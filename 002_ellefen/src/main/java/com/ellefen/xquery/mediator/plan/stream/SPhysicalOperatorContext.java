/*
 * Declares no methods; implementing it only gives a class this type.
 */
package com.ellefen.xquery.mediator.plan.stream;

interface SPhysicalOperatorContext
{
    // marker interface
}
