/*
 * Identifies which operator instance a variable's data comes from, and whether a group of
 * variables shares one. An instance is either one of two shared markers, or it wraps an XSource or
 * XFunction operator and compares by that operator's identity. SOURCEINST_NONE means there is no
 * single instance, and SOURCEINST_BUILTIN_XQUERY combines with any instance. The
 * getCommonSourceInst overloads fold instances pairwise, with NONE absorbing everything and
 * BUILTIN neutral. getVariableToSourceInstMapping runs a private visitor over an operator tree
 * that records in one shared map the instance for each variable, and later operators read entries
 * stored before them.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.IfExpr;
import com.ellefen.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SourceInst
{
  /**
   * Private kind codes; only INTERNAL_EXTERNAL instances carry an operator in externalInst.
   */
  private static final int INTERNAL_NONE = 1;
  private static final int INTERNAL_BUILTIN_XQUERY = 2;
  private static final int INTERNAL_EXTERNAL = 3;
  
  /**
   * The two markers are singletons compared with ==; the private constructor is used only for
   * them.
   */
  public static final SourceInst SOURCEINST_NONE = new SourceInst(INTERNAL_NONE);
  public static final SourceInst SOURCEINST_BUILTIN_XQUERY = new SourceInst(INTERNAL_BUILTIN_XQUERY);
  
  private int internalInst;
  private XOperator externalInst;
  
  private SourceInst (final int type) 
  {
    internalInst = type;
  }
  
  public SourceInst (final XSource source)
  {
    assert(source != null);
    
    internalInst = INTERNAL_EXTERNAL;
    externalInst = source;
  }
  
  public SourceInst (final XFunction function)
  {
    assert(function != null);
    
    internalInst = INTERNAL_EXTERNAL;
    externalInst = function;
  }
  
  public boolean equals (final Object other)
  {
    
    if (this == other)
    {
      return true;
    }
    // Markers equal only themselves, while two external instances are equal when they wrap the
    // very same operator object, so two SourceInst built from one XSource compare equal.
    if (internalInst != INTERNAL_EXTERNAL)
    {
      return false;
    }
    else if (other instanceof SourceInst)
    {
      SourceInst sourceInst = (SourceInst) other;
      return (internalInst == sourceInst.internalInst) && (externalInst == sourceInst.externalInst);
    }
    else
    {
      return false;
    }
  }
  
  public int hashCode ()
  {
    // Matches equals: markers hash by identity and external instances by the identity hash of the
    // wrapped operator.
    if (internalInst != INTERNAL_EXTERNAL)
    {
      return super.hashCode();
    }
    return System.identityHashCode(externalInst);
  }
  
  public XOperator getXOperator()
  {
    return this.externalInst;
  }
  
  public static SourceInst getCommonSourceInst (final SourceInst sourceInst1, final SourceInst sourceInst2)
  // if both sourceInst1 and sourceInst2 calls the same function/source, return it otherwise return SOURCEINST_NONE
  {
    // NONE absorbs and BUILTIN gives way, so for external A and B, (BUILTIN, A) gives A, (A, A)
    // gives A, (A, B) gives NONE and (BUILTIN, BUILTIN) gives BUILTIN.
    if (sourceInst1 == SourceInst.SOURCEINST_NONE || sourceInst2 == SourceInst.SOURCEINST_NONE)
    {
      return SourceInst.SOURCEINST_NONE;
    }
    else if (sourceInst1 == SourceInst.SOURCEINST_BUILTIN_XQUERY)
    {
      return sourceInst2;
    }
    else if (sourceInst2 == SourceInst.SOURCEINST_BUILTIN_XQUERY)
    {
      return sourceInst1;
    }
    else if (sourceInst1.equals(sourceInst2))
    {
      return sourceInst1;
    }
    else
    {
      return SourceInst.SOURCEINST_NONE;
    }
  }
  
  public static SourceInst getCommonSourceInst (final List sourceInstList)
   // if all SourceInst's in sourceInstlist call the same function/source, return it otherwise return SOURCEINST_NONE
  {
    // An empty list yields BUILTIN, the neutral value, so it combines with any other instance.
    if (sourceInstList.isEmpty())
    {
      return SourceInst.SOURCEINST_BUILTIN_XQUERY;
    }
    else
    {
      Iterator it = sourceInstList.iterator();
      SourceInst commonSourceInst = (SourceInst) it.next();
      
      while (it.hasNext())
      {
        SourceInst nextSourceInst = (SourceInst) it.next();
        commonSourceInst = SourceInst.getCommonSourceInst(commonSourceInst, nextSourceInst);
        // Stops early once NONE is reached, since NONE absorbs every later value; for [BUILTIN, A,
        // B, A] the fold goes BUILTIN, A, NONE and returns there.
        if (commonSourceInst == SourceInst.SOURCEINST_NONE)
        {
          return commonSourceInst;
        }
      }
      return commonSourceInst;
    }
  }
  
  public static SourceInst getCommonSourceInst (final Map sourceInstMap, final Set varNameSet)
  
    // collects the SourceInsts of the varNames in the varNameSet and returns the common sourceInst of these varNames
  // if all varNames share one source inst, return it otherwise return SOURCEINST_NONE
  {
    Iterator varNameIt;
    
    // Works like the list overload, but each variable name is looked up in the map first; an empty
    // set yields BUILTIN.
    if (varNameSet.isEmpty())
    {
      return SourceInst.SOURCEINST_BUILTIN_XQUERY;
    }
    else
    {
      varNameIt = varNameSet.iterator();
      SourceInst commonSourceInst = (SourceInst) sourceInstMap.get((String) varNameIt.next());
      
      while (varNameIt.hasNext())
      {
        SourceInst nextSourceInst = (SourceInst) sourceInstMap.get((String) varNameIt.next());
        commonSourceInst = SourceInst.getCommonSourceInst (commonSourceInst, nextSourceInst);
        if (commonSourceInst == SourceInst.SOURCEINST_NONE)
        {
          return commonSourceInst;
        }
      }
      return commonSourceInst;
    }
  }
  
  
  /**
   * Fills variablesToSourceInstMap while walking an operator tree; most visit methods call
   * super.visit before reading the map and then store one value under the operator's target
   * variable.
   */
  private static class VariableToSourceInstMappingVisitor extends AlgebraPreOrderVisitor
  {
    private AlgebraPrepareContext algebraPrepareContext;
    private Map variablesToSourceInstMap;
      
    public VariableToSourceInstMappingVisitor(final AlgebraPrepareContext algebraPrepareContext)
    {
      super ();
      
      variablesToSourceInstMap = new HashMap();
      assert(algebraPrepareContext != null);
      this.algebraPrepareContext = algebraPrepareContext;
      
    }
    
    public void visit (final XDeclare declare)  throws XQueryException
    {

      super.visit (declare);
      for (Iterator iterator = declare.getVariables().values().iterator(); iterator.hasNext (); )
      {
        XDeclare.Var var;
        
        var = (XDeclare.Var) iterator.next();
        // Variables of a declare always map to NONE, so any operator combining them also gets
        // NONE.
        variablesToSourceInstMap.put(var.getTargetVariable(), SourceInst.SOURCEINST_NONE);
        
      }     
    }
    
    
    public void visit (final XEvaluate xEvaluate) throws XQueryException
    {
      
      super.visit (xEvaluate);
      Expression expr = xEvaluate.getExpression();
      
      // kind 34 is the if expression
      if (expr.getExpressionKind() != Expression.IF_EXPR)
      {
        SourceInst commonSourceInst;
        // A non-if expression takes the common instance of all the variables it uses.
        commonSourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, xEvaluate.getExpressionVariables()); 
        
        variablesToSourceInstMap.put (xEvaluate.getTargetVariable(), commonSourceInst);
      }
      else
      {
        Set thenElseVars;
        SourceInst commonSourceInst;
      
        // For an if expression, the set from getAllVariablesThenElseChildren takes the place of
        // the expression's variables.
        thenElseVars = ExprUtil.getAllVariablesThenElseChildren((IfExpr) expr);
        commonSourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, thenElseVars);
        variablesToSourceInstMap.put (xEvaluate.getTargetVariable(), commonSourceInst);
      }
    }
    
    public void visit (final XEvery xEvery)  throws XQueryException
    {
      super.visit (xEvery);
      visitXQuantify (xEvery);
    }
    
    public void visit (final XFunction xFunction) throws XQueryException
    {
      SourceId sourceId;
      
      super.visit (xFunction);
      // The function's source id picks the entry: NONE and builtin map to the markers, and any
      // other id wraps this XFunction, so only uses of the same function object combine.
      sourceId = AlgebraUtil.getSourceId (xFunction, algebraPrepareContext);
      
      if (sourceId == SourceId.SOURCEID_NONE)
      {
        variablesToSourceInstMap.put (xFunction.getTargetVariable(), SourceInst.SOURCEINST_NONE);
      }
      else if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY)
      {
        variablesToSourceInstMap.put (xFunction.getTargetVariable(), SourceInst.SOURCEINST_BUILTIN_XQUERY);
      }
      else
      {
        SourceInst sourceInst;
        
        sourceInst = new SourceInst (xFunction);
        variablesToSourceInstMap.put (xFunction.getTargetVariable(), sourceInst);
      }
    }
    
    public void visit (final XIf xIf) throws XQueryException
    {
      SourceInst commonSourceInst;
      Set allVars;
      
      super.visit (xIf);
      allVars = new HashSet ();
      // The if takes the common instance of every variable declared in its then and else children.
      allVars.addAll (xIf.getThenChild().getAllDeclaredVariables());
      allVars.addAll (xIf.getElseChild().getAllDeclaredVariables());
      
      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, allVars);
      variablesToSourceInstMap.put (xIf.getTargetVariable(), commonSourceInst);

    }
    
    public void visit (final XLet xLet) throws XQueryException
    {
      Object sourceVarSourceInst;
      
      super.visit (xLet);
      // Let, rename and ungroup pass on the source variable's entry unchanged.
      sourceVarSourceInst = variablesToSourceInstMap.get (xLet.getSourceVariable());
      variablesToSourceInstMap.put (xLet.getTargetVariable(), sourceVarSourceInst);
    }
    
    public void visit (final XRename xRename) throws XQueryException
    {
      Object sourceVarSourceInst;

      super.visit (xRename);
      sourceVarSourceInst = variablesToSourceInstMap.get (xRename.getSourceVariable());
      variablesToSourceInstMap.put (xRename.getTargetVariable(), sourceVarSourceInst);

      if (xRename.hasPositionalVariable())
      {
        // The positional variable shares the renamed variable's instance.
        variablesToSourceInstMap.put (xRename.getPositionalVariable(), sourceVarSourceInst);
      }

    }
    
    public void visit (final XSequence xSequence) throws XQueryException
    {
      SourceInst commonSourceInst;
      Set allVars;
      int size;
      
      super.visit (xSequence);
      allVars = new HashSet ();      
      size = xSequence.size();
      
      for (int i = 0; i < size; ++i)
      {
        // A sequence combines the variables declared by all its children; with no children the set
        // is empty and it maps to BUILTIN.
        allVars.addAll (xSequence.getChild(i).getAllDeclaredVariables());
      }
      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, allVars);
      variablesToSourceInstMap.put (xSequence.getTargetVariable(), commonSourceInst);      
    }
    
    public void visit (final XSome xSome) throws XQueryException
    {
      super.visit (xSome);
      visitXQuantify (xSome);
    }
    
    public void visit (final XSource xSource) throws XQueryException
    {
      SourceInst sourceInst;
      
      // Each declared variable gets its own SourceInst wrapping this XSource; since equals
      // compares the wrapped operator, they all combine into one instance.
      for (Iterator iterator = xSource.getAllDeclaredVariables().iterator(); iterator.hasNext(); )
      {
        sourceInst = new SourceInst(xSource);
        variablesToSourceInstMap.put (iterator.next(), sourceInst);
      }
    }
    
    public void visit (final XTag xTag) throws XQueryException
    {
      SourceInst commonSourceInst;
      
      super.visit (xTag);
      // A tag takes the common instance of its expression variables.
      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, xTag.getExpressionVariables());
      variablesToSourceInstMap.put (xTag.getTargetVariable(), commonSourceInst);
    }
    
    public void visit (final XTransform xTransform) throws XQueryException
    {
      SourceInst commonSourceInst;
      Set allVars;
      
      super.visit (xTransform);
      allVars = new HashSet ();
      // The transform gets one instance only if the variables declared in all three children share
      // it.
      allVars.addAll (xTransform.getVariablesChild().getAllDeclaredVariables());
      allVars.addAll (xTransform.getModifyChild().getAllDeclaredVariables());
      allVars.addAll (xTransform.getReturnChild().getAllDeclaredVariables());
      
      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, allVars);
      variablesToSourceInstMap.put (xTransform.getTargetVariable(), commonSourceInst);

    }
    
    public void visit (final XUngroup xUngroup) throws XQueryException
    {
      Object sourceVarSourceInst;

      super.visit (xUngroup);
      sourceVarSourceInst = variablesToSourceInstMap.get (xUngroup.getSourceVariable());
      variablesToSourceInstMap.put (xUngroup.getTargetVariable(), sourceVarSourceInst);
    }
    
    public void visit (final XUpdate xUpdate) throws XQueryException
    {
      SourceInst commonSourceInst;
      
      super.visit (xUpdate);
      
      // An update takes the common instance of its expression variables.
      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, xUpdate.getExpressionVariables());
      variablesToSourceInstMap.put (xUpdate.getTargetVariable(), commonSourceInst);
 
    }
    
    public void visit (final XWindow xWindow) throws XQueryException
    {
      Object sourceVarSourceInst;
      String varID;
      Set varNames;
      
      // The child is visited first so the source variable has an entry, and the window variables
      // are mapped before the start and end conditions are visited, so lookups made in those
      // visits find them.
      xWindow.getChild().accept (this);  // first visit Child expr
      sourceVarSourceInst = variablesToSourceInstMap.get (xWindow.getSourceVariable());
      varNames = xWindow.getAllDeclaredVariables();
      
      for (Iterator iterator = varNames.iterator(); iterator.hasNext(); )
      {
        varID = (String) iterator.next ();
        variablesToSourceInstMap.put (varID, sourceVarSourceInst);
      }
      
      xWindow.getStartConditionChild().accept (this);
      
      if (xWindow.hasEndConditionChild())
      {
        xWindow.getEndConditionChild().accept (this);
      }
    }
    
    private void visitXQuantify (final XQuantify xQuantify)
    {
      SourceInst commonSourceInst;
      int size;
      Set allVars;
      
      allVars = new HashSet ();      
      // Every and some combine the variables declared by all their children, like a sequence.
      size = xQuantify.size();
      for (int i = 0; i < size; ++i)
      {
        allVars.addAll (xQuantify.getChild(i).getAllDeclaredVariables());
      }

      commonSourceInst = SourceInst.getCommonSourceInst (variablesToSourceInstMap, allVars);
      variablesToSourceInstMap.put (xQuantify.getTargetVariable(), commonSourceInst);      

    }
    
  }
  
  public static Map getVariableToSourceInstMapping (final XOperator xSource, final AlgebraPrepareContext algebraPrepareContext) throws XQueryException
   // returns a Map with keys: variableIds and values: the corresponding SourceInst objects of the operators
   // which enclose the variableIds. if more than on source instance needs to be enclosed by a variable, or
   // if a source instance is only enclosed by the scope of a declaring variable, then return the SourceInst.SOURCEINST_NONE  
  {
    VariableToSourceInstMappingVisitor visitor;
    
    // A fresh visitor is used per call, so its map holds only variables met under xSource, and the
    // caller receives that map itself.
    visitor = new VariableToSourceInstMappingVisitor (algebraPrepareContext);
    xSource.accept (visitor);
    return visitor.variablesToSourceInstMap;
  }
  
}
