/*
 * Chooses between two event subchains at run time. The condition is either a boolean variable or
 * an fn:exists call on a variable, and the constructor records that variable's row-cache position.
 * setThenChain and setElseChain attach the branches. doRuntimeStuff reads the variable from the
 * current row and returns the chain to follow, which is null when that branch was never set.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;
import com.ellefen.xquery.BuiltInFunctions;
import com.ellefen.xml.schema.BuiltInType;

public class IfDummyEventObject extends EventObject
{
   /**
    * Local name of the tested variable; for an exists test, it is the name of the call's first
    * argument.
    */
   protected final String _conditionVarName;
   private final int     _varpos;
   /**
    * When true, the branch depends only on whether the value is null, not on its boolean content.
    */
   private final boolean _isExistsTest;
   
   private EventObject _thenChain;
   private EventObject _elseChain;
   
   public IfDummyEventObject(EventChain ec, Expression condition) throws XQueryException
   {
      super(EventObject.IF_DUMMY_EVENT);
      
      assert condition.getXQType().getBaseBuiltInTypeId() == BuiltInType.XS_BOOLEAN;
      
     switch(condition.getExpressionKind())
     {
         case Expression.VAR_NAME:
            _conditionVarName =  ((VarName)condition).getName().getLocalPart();
            _varpos = ec.getVarPosition(_conditionVarName);
            _isExistsTest = false;
            break;
         case Expression.FUNCTION_CALL:
            // only exists tests can be handled here
            assert ((FunctionCall)condition).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS;
            _isExistsTest = true;
            // The first argument must be a VarName; any other expression makes this cast throw
            // ClassCastException.
            _conditionVarName =  ((VarName)((FunctionCall)condition).getArguments().get(0)).getName().getLocalPart();
            _varpos = ec.getVarPosition(_conditionVarName);
            break;
         // With assertions disabled, an unsupported condition leaves a null name and position 0,
         // so the object then tests cache slot 0 as a boolean.
         default:
            _isExistsTest = false;
            _conditionVarName = null; 
            _varpos = 0;
            assert false;
      }
   }
   
   public void setElseChain(EventObject eo)
   {
       _elseChain = eo;
   }
   
   public void setThenChain(EventObject eo)
   {
         _thenChain = eo;
   }
   
   protected EventObject getThenChain() 
   {return _thenChain;}
   
   protected EventObject getElseChain() 
   {return _elseChain;}
   
   public boolean ThenAndElseChainsAreEmpty()
   {
      // A branch counts as empty when it is unset or its head has event type -9; the result is
      // true only if both branches count as empty.
      return ((_thenChain == null || _thenChain.getEventType() == -9) &&
              (_elseChain == null || _elseChain.getEventType() == -9));
   }
 
   public EventObject doRuntimeStuff(EventGenerator eg)  throws XQueryException
   {
      Object varval = eg.getFromSingleRowCache(_varpos);
      
      // For an exists test, any non-null value, including Boolean.FALSE, selects the then chain.
      if(_isExistsTest)
         return (varval != null ? _thenChain : _elseChain);  // EXISTS-Function
         
      // A null boolean variable is treated as false, so a row with no value takes the else chain.
      if(varval == null) 
         varval = Boolean.FALSE;
      assert varval instanceof Boolean;
      return (((Boolean)varval).booleanValue() == true ? _thenChain : _elseChain);
   }
   
   public String toStringShort()
   {
      String ifblock = "";
      String elseblock = "";
      if(_thenChain != null)
      {
         // Nested chain text is indented by putting seven spaces after each newline, so a
         // multi-line branch lines up under its THEN or ELSE label.
         String tempstr = _thenChain.toString().replaceAll("\n","\n       ");
         ifblock = new StringBuffer().append("\n THEN: ").append(tempstr).toString();
      }
      
      if(_elseChain != null)
      {
         String tempstr = _elseChain.toString().replaceAll("\n","\n       ");
         elseblock = new StringBuffer().append("\n ELSE: ").append(tempstr).toString();
      }
      return new StringBuffer().append("IF(")
                               .append(_conditionVarName)
                               .append(")")
                               .append(ifblock)
                               .append(elseblock).toString(); 
   }
}
