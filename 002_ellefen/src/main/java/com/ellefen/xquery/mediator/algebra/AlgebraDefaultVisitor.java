package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

// The default implementation of the class AlgebraVisitor traverses neither the Algebra nor its single operators.
// This class is implemented for convenience so that operators which are not handled must not be listed.
//
// This class is intended to be overwritten if only the implementation of few operators (not all) are necesssary.
public abstract class AlgebraDefaultVisitor implements AlgebraVisitor 
{


  /**
   * Every method here is empty and none descends into children. A subclass sees nothing below an
   * operator unless it traverses further itself.
   */
  @Override
  public void visit( XDeclare _top )
    throws XQueryException {
  }

  @Override
  public void visit( XDJoin _top )
    throws XQueryException {
  }

  @Override
  public void visit( XEvaluate _top )
    throws XQueryException {
  }

  @Override
  public void visit( XEvery _top )
    throws XQueryException {
  }

  @Override
  public void visit( XFunction _top )
    throws XQueryException {
  }

  @Override
  public void visit( XIf _top )
    throws XQueryException {
  }

  @Override
  public void visit( XJoin _top )
    throws XQueryException {
  }

  @Override
  public void visit( XLet _top )
    throws XQueryException {
  }

  /**
   * Operators left unoverridden, such as XOuterJoin or XTransform, are silently ignored.
   */
  @Override
  public void visit( XOuterJoin _top )
    throws XQueryException {
  }

  @Override
  public void visit( XProject _top )
    throws XQueryException {
  }

  @Override
  public void visit( XRename _top )
    throws XQueryException {
  }

  @Override
  public void visit( XReturn _top )
    throws XQueryException {
  }

  @Override
  public void visit( XSelect _top )
    throws XQueryException {
  }

  @Override
  public void visit( XSequence _top )
    throws XQueryException {
  }

  @Override
  public void visit( XSome _top )
    throws XQueryException {
  }

  @Override
  public void visit( XSort _top )
    throws XQueryException {
  }

  @Override
  public void visit( XSource _top )
    throws XQueryException {
  }

  @Override
  public void visit( XTag _top )
    throws XQueryException {
  }

  @Override
  public void visit( XTransform _top )
    throws XQueryException {
  }

  @Override
  public void visit( XUngroup _top )
    throws XQueryException {
  }

  @Override
  public void visit( XUpdate _top )
    throws XQueryException {
  }

  @Override
  public void visit( XWindow _top )
    throws XQueryException {
  }

}
