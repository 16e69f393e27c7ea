package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.AllExpressionVisitor;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.XQueryException;

/************************************************************************************
* Utility class used to check if the expression is supported by the source
* specified by the sourceId passed as argument in the static method calls below.
*************************************************************************************/
public class ExprIsSupportedBySource {

  // Visitor class.
  private static class ExpressionSupportedBySourceVisitor extends AllExpressionVisitor
                                                          implements StaticContext.VisitFunctor {

    // Flags that can be accessed from outside.
    boolean supported = true;

    // Private fields.
    private SourceId sourceId = null;
    private AlgebraPrepareContext algebraPrepareContext = null;
    boolean sqlExternalVariableSequence;
    
    // Factory method.
    public static ExpressionSupportedBySourceVisitor getInstance(SourceId id,
                                                                 AlgebraPrepareContext context) {
      return new ExpressionSupportedBySourceVisitor(id, context);
    }

    private ExpressionSupportedBySourceVisitor(SourceId id,
                                               AlgebraPrepareContext context) {
      // The context must not be null either: its setting is read immediately below.
      assert id != null;

      sourceId = id;
      algebraPrepareContext = context;
      sqlExternalVariableSequence = context.getSqlExternalVariableSequences();
      // The functor's fPre runs on each visited expression and clears supported when the source
      // rejects it.
      setPrePostFunction(new SupportFunctor());
    }

    // Visitor methods.
    public void visit(Expression expr) throws XQueryException {
      expr.accept(this);
    }

    public void visit(VarDecl varDecl) throws XQueryException {

      // If the variable declaration is of kind 2300 and is external then check
      // if the data type of the variable is supported by the source.
      if ((varDecl.getType() == VarDecl.PROLOG) &&
          varDecl.isExternal() &&
          !SourceId.supports(sourceId, varDecl.getXQTypeOrNone(), algebraPrepareContext)) {

        // Once cleared, supported is never set back to true. The walk goes on rather than stopping
        // at the first rejection.
        supported = false;        
      }

      // Still descend into the declaration so that its expressions also pass through the functor.
      super.visit(varDecl);
    }
    
    // Local visitor.
    private class SupportFunctor extends AllExpressionVisitor.DefaultFunctor {

      // Visitor methods.
      public void
      fPre(Expression expr) throws XQueryException {

        // Does the target source support this expression?
        if (!SourceId.supports(sourceId, expr, algebraPrepareContext)) {
          supported = false;
        }        
      }
    }    
  }

  /********************************************************************************/

  // Methods.
  public static boolean isAllSupportedBySource(Expression expr,
                                               SourceId id,
                                               AlgebraPrepareContext context)
                                               throws XQueryException {
    assert expr != null;
    assert id != null;
    // Neither the none source nor a stream source may be checked here.
    assert id != SourceId.SOURCEID_NONE;
    assert !id.isStream();
    assert context != null;
      
    ExpressionSupportedBySourceVisitor visitor =
      ExpressionSupportedBySourceVisitor.getInstance(id, context);
    // The walk is driven by the static context, with this visitor as its functor.
    // isSupportedBySource walks only expr itself.
    context.getStaticContext().visit(visitor, expr);
    
    // True only if no visited expression or external variable type was rejected.
    return visitor.supported;
  }

  public static boolean isSupportedBySource(Expression expr,
                                            SourceId id,
                                            AlgebraPrepareContext context)
                                            throws XQueryException {
    assert expr != null;
    assert id != null;
    assert id != SourceId.SOURCEID_NONE;
    assert !id.isStream();
    assert context != null;
     
    ExpressionSupportedBySourceVisitor visitor =
      ExpressionSupportedBySourceVisitor.getInstance(id, context);
    // Only the given expression tree is visited.
    visitor.visit(expr);
    
    return visitor.supported;
  }
}
