package com.ellefen.xquery.mediator.plan;

/**
 * Run state lives here; execute() returns it and each next() call gets it back.
 */
public interface PhysicalOperatorContext
{
    //this interface serves as a marker to provide interface safety
}
