package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.UniqueVariableNameVisitor;
import com.ellefen.xquery.VariableContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionListIterator;
import com.ellefen.xquery.expr.FLWORExpr;
import com.ellefen.xquery.expr.FunctionDecl;
import com.ellefen.xquery.expr.Param;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.expr.VarDecl;
import com.ellefen.xquery.util.VarNameGenerator;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlgebraFixupVarDecls
{
   /**
    * Processes the whole algebra from its root, using the context's static context and variable
    * name generator.
    */
   public static void fixupVarDecls( AlgebraPrepareContext _context, Algebra _algebra )
   throws XQueryException
   {
      assert _context != null;
      assert _algebra != null;
      
      AlgebraFixupVarDeclsVisitor visitor = new AlgebraFixupVarDeclsVisitor( _context );
      XOperator op = _algebra.getRoot();
      op.accept( visitor );
   }

   
   
   // *****************************************************************************
   // * Implementation
   // *****************************************************************************
   // Traverses the algebra for each operator by using an <b>isolated</b> expression.
   // Isolated means that only the local information (operator and expression) is used for processing. The operator's params
   // (if relevant) is used as well.
   //
   private static class AlgebraFixupVarDeclsVisitor extends AlgebraPreOrderVisitor
   {
      /**
       * The context must supply a static context and a name generator; both are captured once for
       * the whole traversal.
       */
      public AlgebraFixupVarDeclsVisitor( AlgebraPrepareContext _context )
      {
         assert _context != null;
         assert _context.getStaticContext() != null;
         assert _context.getAlgebraVarNameGenerator() != null;
         
         staticContext = _context.getStaticContext();
         varNameGenerator = _context.getAlgebraVarNameGenerator();
      }
      
      
      // core operators
      @Override
      public void visit( XDJoin _xdjoin )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _xdjoin );
         
         Expression expr = _xdjoin.getExpression();
         // Expression variables are resolved against this operator's declared variables together
         // with its external ones.
         Set declaredVars1 = _xdjoin.getAllDeclaredVariables();
         Set declaredVars2 = _xdjoin.getAllExternalVariables();
         
         // bubble up *all* declared variables this operator provides from all children
         Set declaredVars = union( declaredVars1, declaredVars2 );
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
      
            
      @Override
      public void visit( XEvery _every )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _every );
         
         Expression expr = _every.getExpression();
         // Unlike the join case, the declarations of direct children are added as well, but not
         // those of deeper descendants.
         Set declaredVars = union( _every.getAllDeclaredVariables(), _every.getAllExternalVariables() );
         
         // bubble up *all* declared variables this operator and its direct children provides from all children
         Iterator childsIter = _every.iterator();
         while ( childsIter.hasNext() == true )
         {
            XOperator child = ( XOperator )childsIter.next();
            // union returns a new set, so the sets held by the operator and its children are never
            // modified.
            declaredVars = union( declaredVars, child.getAllDeclaredVariables() );
         }
         
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
      
      
      @Override
      public void visit( XIf _if )
      throws XQueryException 
      {
         // do not visit the children first; bubble up all used variables only
         Expression expr = _if.getExpression();
         // Fixed before the children are visited, and only against external variables. Variables
         // declared by the children are not offered to the condition.
         Set declaredVars = _if.getAllExternalVariables();
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
         
         super.visit( _if );
      }
                       
         
      @Override
      public void visit( XJoin _join )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _join );
         
         Expression expr = _join.getExpression();
         Set declaredVars1 = _join.getAllDeclaredVariables();
         Set declaredVars2 = _join.getAllExternalVariables();
         
         // bubble up *all* declared variables this operator provides from all children
         Set declaredVars = union( declaredVars1, declaredVars2 );
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
            
      
      @Override
      public void visit( XOuterJoin _oj )
      throws XQueryException 
      {
         // XOuterJoin must not occur at this point. With assertions off, the call does nothing and
         // its subtree is not visited.
         assert false;
      }
      
      
      @Override
      public void visit( XProject _xproject )
      throws XQueryException 
      {
         super.visit( _xproject );
      }

      
      public void visit( XReturn _return )
      throws XQueryException 
      {
         // visit the children first top-down
         super.visit( _return );
      }


      @Override
      public void visit( XSelect _select )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _select );
         
         Expression expr = _select.getExpression();
         Set declaredVars1 = _select.getAllDeclaredVariables();
         Set declaredVars2 = _select.getAllExternalVariables();
         
         // bubble up *all* declared variables this operator provides from all children
         Set declaredVars = union( declaredVars1, declaredVars2 );
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
      

      @Override
      public void visit( XSome _some )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _some );
         
         Expression expr = _some.getExpression();
         Set declaredVars = union( _some.getAllDeclaredVariables(), _some.getAllExternalVariables() );
         
         // bubble up *all* declared variables this operator and its direct children provides from all children
         Iterator childsIter = _some.iterator();
         while ( childsIter.hasNext() == true )
         {
            XOperator child = ( XOperator )childsIter.next();
            declaredVars = union( declaredVars, child.getAllDeclaredVariables() );
         }
         
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
      
      
      @Override
      public void visit( XSort _sort )
      throws XQueryException 
      {
         // visit the children first top-down to bubble up the used variables
         super.visit( _sort );
         
         Expression expr = _sort.getExpression();
         Set declaredVars1 = _sort.getAllDeclaredVariables();
         Set declaredVars2 = _sort.getAllExternalVariables();
         
         // bubble up *all* declared variables this operator provides from all children
         Set declaredVars = union( declaredVars1, declaredVars2 );
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
      
               
      // complex operators
      @Override
      public void visit( XEvaluate _evaluate )
      throws XQueryException 
      {
         // visit the children first top-down from the current position, i.e. from the evaluate operator
         super.visit( _evaluate );
         
         Expression expr = _evaluate.getExpression();
         Set declaredVars = _evaluate.getAllExternalVariables();
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }

                        
      @Override
      public void visit( XFunction _function )
      throws XQueryException 
      {
         // visit the children first top-down from the current position, i.e. from the function operator
         super.visit( _function );
         
         Expression expr = _function.getExpression();
         Set declaredVars = _function.getAllExternalVariables();
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }
                  
      
      // zero operators
      @Override
      public void visit( XSource _source )
      throws XQueryException 
      {
         // visit _first_ all children operators
         super.visit( _source );

         // Apply var-fixup in the prolog-variables and the contained functions
         if ( _source.hasStaticContext() == true )
         {
            StaticContext sc = _source.getStaticContext();
            
            // apply var-fixup in prolog-variables, skip external variables
            Iterator plVars = sc.getPrologVariables();
            while ( plVars.hasNext() == true )
            {
               VarDecl vd = ( VarDecl )plVars.next();
               // External prolog variables are skipped and only declared ones get their expression
               // fixed.
               if ( vd.isExternal() == true )
               {
                  continue;
               }
               
               Expression expr = vd.getExpression();
               ensureUniqueVariables( expr );
               // A fresh iterator is requested because plVars is still being consumed by the outer
               // loop. Each expression is fixed against all prolog variables.
               ExprFixupVarDecls.fixupVarDecls( expr, sc.getPrologVariables() );
            }

            
            // apply var-fixup in prolog-functions, skip external functions and pass-through functions
            Iterator fns = sc.getUserDefinedFunctions();
            while ( fns.hasNext() == true )
            {
               FunctionDecl fn = ( FunctionDecl )fns.next();
               // External and pass-through functions are skipped, so their bodies are not renamed
               // or fixed.
               if ( fn.isExternal() == true || fn.isPassThrough() == true )
               {
                  continue;
               }
               
               Expression body = fn.getBody();
               ensureUniqueVariables( body );

               // The body sees every prolog variable plus the function's own parameters.
               Iterator vars = getAllExtVarDecl( fn, sc );
               ExprFixupVarDecls.fixupVarDecls( body, vars );
            }
         }
   
         // Runs whether or not the source has a static context.
         AlgebraUtil.fixVarDecls( _source );
      }
      
      
      @Override
      public void visit( XTag _tag )
      throws XQueryException 
      {
         // visit the children first top-down from the current position, i.e. from the tag-operator
         super.visit( _tag );
         
         Expression expr = _tag.getExpression();
         Set declaredVars = _tag.getAllExternalVariables();
         fixupWithDummyVarDecls( expr, declaredVars.iterator() );
      }


      
      // *****************************************************************************
      // * Internal helpers
      // *****************************************************************************
      protected void fixupWithDummyVarDecls( Expression _expr, Iterator _iter )
      throws XQueryException
      {
         // A null expression is tolerated, because several operators may have none.
         if ( _expr == null )
         {
            // No expression -> nothing to do 
            return;
         }
         
         List vars = new ArrayList();
         while ( _iter.hasNext() == true )
         {
            String var = ( String )_iter.next();
            // One dummy declaration per name, built from the name alone. A new list is made on
            // every call.
            VarDecl vd = new VarDecl( VarDecl.PROLOG, new QName( var ) );
            vars.add( vd );
         }

         ExprFixupVarDecls.fixupVarDecls( _expr, vars.iterator() );
      }


      /**
       * Neither input is changed. Both must be non-null, because the HashSet copy constructor
       * rejects null.
       */
      protected Set union( Set _set1, Set _set2 )
      {
         Set unionset = new HashSet( _set1 );
         unionset.addAll( _set2 );
         return unionset;
      }

      
      protected void ensureUniqueVariables( Expression _expression )
      throws XQueryException
      {
         assert _expression != null;

         // Only for-return FLWOR expressions get unique variable names; any other expression is
         // left as is.
         if ( ExprUtil.isForReturnFLWOR( _expression ) == true )
         {
            Expression cloned = ExprUtil.removeRedundantFLWOR( ( FLWORExpr )_expression );
            // A new VariableContext keeps names from earlier expressions out of scope. The
            // generator is shared through the prepare context across all calls.
            new UniqueVariableNameVisitor().makeUniqueVariables( cloned, new VariableContext(), varNameGenerator );
         }
      }


      /**
       * Prolog variables come first, then the parameters in declaration order.
       */
      protected Iterator getAllExtVarDecl( FunctionDecl _fn, StaticContext _sc )
      {
         assert _fn != null; 
         assert _sc != null; 

         ArrayList vars = new ArrayList();
         
         // add all prolog variables to the functions parameterlist since the function body may use any of these variables
         Iterator plVars = _sc.getPrologVariables();
         while ( plVars.hasNext() == true )
         {
            vars.add( plVars.next() );
         }
         
         // add all parameters of this function to the functions parameterlist since the function body may use any of these parameters
         ExpressionListIterator params = _fn.getParameters().listIterator();
         while ( params.hasNext() == true )
         {
            Param param = ( Param )params.next();
            // Every parameter must already carry a variable declaration before this runs.
            assert param.getName().getVariableDeclaration() != null;
            vars.add( param.getName().getVariableDeclaration() );
         }
         return vars.iterator();
      }
      
      // members
      protected final StaticContext staticContext;
      protected final VarNameGenerator varNameGenerator;
   }
}
