/*
 * Clears the push-allowed flag on operators of an algebra in one of two modes, chosen by an int
 * selector. The public disable method turns the selector into two booleans and hands them, with
 * the root, to a private visitor. The visitor resets its result flag, walks the tree and reports
 * whether it touched anything. Each visit lets the inherited traversal run before it changes the
 * current node.
 */
package com.ellefen.xquery.mediator.algebra;

import com.ellefen.xquery.util.XQueryException;

public class AlgebraDisablePushing
{
   // *****************************************************************************
   // * Public Interface
   // *****************************************************************************
   private AlgebraDisablePushing()
   {
   }
   
     
   // Disables the push-attribute in the algebra, depending on _pushing:
   // DISABLE_SELECT: on all XSelect operators
   // DISABLE_UDF: on all XLet operators whose child is an XFunction with a user-defined function
   //
   // Returns true if at least one push-attribute was disabled.
   public static boolean disable( Algebra _algebra, int _pushing )
   throws XQueryException 
   {
      assert _algebra != null;
      assert _algebra.getRoot() != null;
      // With assertions off, an unknown selector such as 3 leaves both flags false, so the walk
      // changes nothing and disable returns false.
      assert _pushing == DISABLE_SELECT || _pushing == DISABLE_UDF;
      
      XOperator top = _algebra.getRoot();

      boolean disableSelect = false;
      boolean disableUDF = false;
      
      switch( _pushing )
      {
      case DISABLE_SELECT:
         disableSelect = true;
         break;
         
      case DISABLE_UDF:
         disableUDF = true;
         break;
         
      default:
         assert false;
         
      }
      
      AlgebraDisablePushingVisitor visitor = new AlgebraDisablePushingVisitor();
      return visitor.disablePushing( top, disableSelect, disableUDF );
   }

   
   // *****************************************************************************
   // * Constants
   // *****************************************************************************
   public static final int DISABLE_SELECT = 1;
   public static final int DISABLE_UDF    = 2;
   
   
   
   // *****************************************************************************
   // * Implementation
   // *****************************************************************************
   private static class AlgebraDisablePushingVisitor extends AlgebraPreOrderVisitor
   {
      private boolean disablePushing( XOperator _top, boolean _disableSelect, boolean _disableUDF )
      throws XQueryException 
      {      
         assert _top != null;
         assert _disableSelect || _disableUDF;
         
         // Visit children and disable the push-attribute
         stopAtLabeledSubtree = true;
         // The fields are set here, before accept, because the visit methods read them; isDisabled
         // is reset so the result reflects only this walk.
         disablePushingXSelect = _disableSelect;
         disablePushingUdf = _disableUDF;
         isDisabled = false;
         
         _top.accept( this );
         return isDisabled;
      }

      
      @Override
      public void visit( XSelect _xselect )
      throws XQueryException
      {
         super.visit( _xselect );
         
         if ( disablePushingXSelect == true )
         {
            // isDisabled becomes true for every XSelect seen, even one whose flag was already
            // false, so the result means a matching operator was found rather than that a value
            // changed.
            _xselect.setPushAllowed( false );
            isDisabled = true;
         }
      }

      
      @Override
      public void visit( XLet _let )
      throws XQueryException 
      {
         super.visit( _let );
        
         // Only an XLet whose child is an XFunction holding a user-defined function qualifies;
         // other XLet nodes keep their flag.
         if ( disablePushingUdf == true && AlgebraUtil.isXFunctionWithUserDefinedFunction( _let.getChild() ) )
         {
            _let.setPushAllowed( false );
            isDisabled = true;
         }
      }


      // MEMBERS   
      private boolean disablePushingXSelect;
      private boolean disablePushingUdf;
      private boolean isDisabled;
   }
}
