package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// *****************************************************************************
// * Main class
// *****************************************************************************
// This class calculates for each used variable the list of operators which use this variable. The result is written into a map of the form:
// < variable name, operator list containing the operators which use the variable > 
public class AlgebraCalculateVariableUsage 
{
   /**
    * Returns a map from variable name to an ArrayList of the operators that use it. A variable no
    * operator uses gets no key. Each operator is recorded before super.visit runs, so it enters
    * each list ahead of anything found while descending from it.
    */
   public static Map calculateVariableUsage( XOperator _operator )
   throws XQueryException
   {
      assert _operator != null;

      AlgebraCalculateVariablesUsageVisitor visitor = new AlgebraCalculateVariablesUsageVisitor();
      _operator.accept( visitor );
      return visitor.map;
   }




   // *****************************************************************************
   // * Implementation
   // *****************************************************************************

   private static class AlgebraCalculateVariablesUsageVisitor extends AlgebraPreOrderVisitor
   {
      //
      // binary operators
      //
      @Override
      public void visit( XDJoin _xdjoin )
      throws XQueryException
      {
         // A join without an expression adds no entries and its expression variables are never
         // read.
         if ( _xdjoin.getExpression() != null )
         {
            Set usedVars = _xdjoin.getExpressionVariables();
            handleUsedVariables( usedVars, _xdjoin );
         }

         super.visit( _xdjoin );
      }
   

      @Override
      public void visit( XJoin _join )
      throws XQueryException
      {
         if ( _join.getExpression() != null )
         {
            handleUsedVariables( _join.getExpressionVariables(), _join );
         }
               
         super.visit( _join );
      }


      //
      // unary operators
      //
      @Override
      public void visit( XLet _let )
      throws XQueryException
      {
         String variable = _let.getSourceVariable();
         handleUsedVariable( variable, _let );

         super.visit( _let );
      }
      
            
      @Override
      @SuppressWarnings( "unchecked" )
      public void visit( XSequence _sequence )
      throws XQueryException 
      {
         // all used variables are taken from the variables declared by the children
         Set usedVariables = AlgebraUtil.getAllDeclaredVariablesChildren( _sequence );
         
         handleUsedVariables( usedVariables, _sequence );
                  
         super.visit( _sequence );
      }

      
      @Override
      public void visit( XReturn _return )
      throws XQueryException
      {
         String variable = _return.getTargetVariable();
         handleUsedVariable( variable, _return );

         super.visit( _return );
      }


      @Override
      public void visit( XRename _rename )
      throws XQueryException
      {
         String variable = _rename.getSourceVariable();
         handleUsedVariable( variable, _rename );
         
         super.visit( _rename );         
      }


      @Override
      public void visit( XWindow _window )
      throws XQueryException
      {
         String variable = _window.getSourceVariable();
         handleUsedVariable( variable, _window );
          
         super.visit( _window );
      }

      
      @Override
      public void visit( XSort _sort )
      throws XQueryException 
      {
         Expression expression = _sort.getExpression();
         Set usedVariables = ExprGetAllVariableNames.getVariableNames( expression );

         handleUsedVariables( usedVariables, _sort );

         super.visit( _sort );
      }


      //
      // nary operators
      //
      @Override
      public void visit( XSelect _select )
      throws XQueryException
      {
         Set usedVariables = _select.getExpressionVariables();

         handleUsedVariables( usedVariables, _select );

         super.visit( _select );
      }
            
      
      @Override
      public void visit( XIf _if )
      throws XQueryException 
      {
         // XIf contains an expression (the if-condition evaluating to boolean)
         // The expression may use variables which must be taken into account.
         // In addition, the variables from all children must be taken into account.

         Set usedVariables = new HashSet( _if.getExpressionVariables() );
         Set declaredVariables = AlgebraUtil.getAllDeclaredVariablesChildren( _if );

         usedVariables.addAll( declaredVariables );
         handleUsedVariables( usedVariables, _if );

         super.visit( _if );
      }


      // for XEvery:
      // the variables used by the expression and the variables declared in the children are handled
      @Override
      public void visit( XEvery _every )
      throws XQueryException 
      {
         // calculate the variables from the expression and add declared variables
         Set usedVariables = new HashSet( _every.getExpressionVariables() );
         Set declaredVariables = AlgebraUtil.getAllDeclaredVariablesChildren( _every );
                 
         usedVariables.addAll( declaredVariables );
         handleUsedVariables( usedVariables, _every );
         
         super.visit( _every );
      }
      

      // for XSome:
      // the variables used by the expression and the variables declared in the children are handled
      @Override
      public void visit( XSome _some )
      throws XQueryException 
      {
         // calculate the variables from the expression and add declared variables
         Set usedVariables = new HashSet( _some.getExpressionVariables() );
         Set declaredVariables = AlgebraUtil.getAllDeclaredVariablesChildren( _some );
                 
         usedVariables.addAll( declaredVariables );
         handleUsedVariables( usedVariables, _some );
         
         super.visit( _some );
      }
            

      //
      // zero operators
      //
      @Override
      public void visit( XSource _source )
      throws XQueryException
      {
         // There is no super.visit here, so nothing below this operator is traversed. The same
         // holds for XTag, XUngroup and XUpdate.
         Set usedVariables = _source.getAllExternalVariables();

         handleUsedVariables( usedVariables, _source );
      }

      
      @Override
      public void visit( XTag _tag )
      throws XQueryException 
      {
         Set usedVariables = _tag.getAllExternalVariables();
         handleUsedVariables( usedVariables, _tag );
      }
      
      
      @Override
      public void visit( XUngroup _ungroup )
      throws XQueryException 
      {
         Set usedVariables = _ungroup.getAllExternalVariables();
         handleUsedVariables( usedVariables, _ungroup );
      }
      
      
      //
      // *complex* operators
      //
      // The external variables of the operator are its used variables
      @Override
      public void visit( XEvaluate _evaluate )
      throws XQueryException
      {
         Set declaredVariables = _evaluate.getAllExternalVariables();
         handleUsedVariables( declaredVariables, _evaluate );
         
         super.visit( _evaluate );
      }

                  
      @Override
      public void visit( XFunction _function )
      throws XQueryException 
      {
         Set declaredVariables = _function.getAllExternalVariables();
         handleUsedVariables( declaredVariables, _function );
         
         super.visit( _function );
      }

      
      @Override
      public void visit( XUpdate _update )
      throws XQueryException 
      {
         Set usedVariables = _update.getAllExternalVariables();

         handleUsedVariables( usedVariables, _update );
      }
      
    
      //
      // helpers
      //
      private void handleUsedVariables( Set _usedVars, XOperator _op )
      {
         // A null set is rejected, and an empty set records nothing. Iteration order does not
         // matter because each variable has its own list.
         assert _usedVars != null;
         assert _op != null;
         
         Iterator iter = _usedVars.iterator();
         while ( iter.hasNext() == true )
         {
            String var = ( String )iter.next();
            handleUsedVariable( var, _op );
         }         
      }


      private void handleUsedVariable( String _usedVar, XOperator _op )
      {
         // A null name is rejected, so getSourceVariable and getTargetVariable must return a name
         // for every XLet, XRename, XWindow and XReturn.
         assert _usedVar != null;
         assert _op != null;
         
         // if used variable is already in the map then add the used operator to the respective list
         if ( map.containsKey( _usedVar ) == true )
         {
            ArrayList operators = ( ArrayList )map.get( _usedVar );
            // One operator may be recorded only once per variable. Reaching the same operator
            // twice, or passing the same name twice, fails this assertion.
            assert operators.contains( _op ) == false;
            operators.add( _op );
         }
         
         // otherwise add the variable with a newly created list containing the used operator to the map 
         else 
         {
            ArrayList operators = new ArrayList();
            operators.add( _op );
            map.put( _usedVar, operators );
         }
      }


      // MEMBERS
      private Map map = new HashMap();           
   }
}
