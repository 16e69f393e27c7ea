package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.mediator.MediatorConnection;
import com.ellefen.xquery.mediator.UpdateBatchContext;
import com.ellefen.xquery.typing.TypeVisitor;
import com.ellefen.xquery.util.VarNameGenerator;

/**
 * SUPPORT CLASS FOR QUERY MEDIATOR
 * 
 * The prepare phase creates an optimized application algebra based on an initial (parsed XQuery)
 * expression algebra. The services created before and during the rewrite steps of the prepare
 * phase are accessible through this context. With this concept the actual rewrites can be separated into
 * (re)usable support classes that are focused on a single task.
 * 
 */

public interface AlgebraPrepareContext
{  
  //
  // Methods
  //
  
  // Services
  
  public MediatorConnection getConnection();
  public StaticContext getStaticContext();
  public TypeVisitor getTypeVisitor();
  public VarNameGenerator getAlgebraVarNameGenerator();
  public com.ellefen.xquery.mediator.algebra.SourceIdentifier getSourceIdentifier();
  
  // Connection features
  
  public boolean getNestedLoop();
  public boolean getSqlExternalVariableSequences();  
  public boolean getInMemory();
  public boolean getXMLSingleSource();
  public boolean getXMLStream();

  /**
   * Algebras are stored and later fetched or removed by their source id string.
   */
  public void addAlgebra(Algebra algebra);
  public Algebra getAlgebra(String sourceId);
  public java.util.Iterator getAlgebras ();
  public int getNrOfAlgebras ();
  public Algebra removeAlgebra(String sourceId);
  
  // (SQL) Issues
  
  public boolean getLoopInvariantInlineForJoin(); 
  public boolean getLoopInvariantNoInlineForJoin(); 
  public boolean hasSQLExtensionFunctions ();
  /**
   * Records whether SQL extension functions were found; hasSQLExtensionFunctions reads this back
   * for later rewrite steps.
   */
  public void setSQLExtensionFunctions (boolean sqlExtensionFunctionsFound);
  
  // DML mode
  
  public boolean isSqlUpdate();
  
  // Updates 
  public UpdateBatchContext getUpdateBatchContext();
  
  // SourceId info
  
  public SourceId getSourceId();
  public void setSourceId(SourceId sourceId);
  
  // State info
  
  public boolean isSupported();
  /**
   * A supported state shared across rewrite steps; any step can change it through this setter.
   */
  public void setSupported(boolean isSupported);
}
