/*
 * Single-method callback that receives a StepListenerContext and may throw XQueryException.
 */
package com.ellefen.xquery.mediator.projection;

import com.ellefen.xquery.util.XQueryException;

public interface StepListener 
{
  void match(StepListenerContext context) throws XQueryException;
}
