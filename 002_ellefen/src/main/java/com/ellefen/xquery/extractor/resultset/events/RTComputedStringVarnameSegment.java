/*
 * Wraps an EventValue as a chain event of type -6 whose value is computed at run time, either
 * passed in directly or built from a variable name and an event chain. isNull evaluates the value
 * and sets a cached flag, so a doRuntimeStuff call made right after it does not evaluate the value
 * again. doRuntimeStuff clears that flag on every path, so each pass starts uncached. When the
 * value turns out null, doRuntimeStuff returns the next event instead of running the base
 * processing.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.util.XQueryException;

public class RTComputedStringVarnameSegment extends EventObject
{
   private final EventValue _ev;
   /**
    * Set by isNull and cleared by doRuntimeStuff; true means _ev already holds this pass's value.
    */
   private boolean _cached = false;

   public RTComputedStringVarnameSegment( final EventValue ev, final boolean isI2nArgument ) throws XQueryException
   {
      super(-6);

      assert ( ev != null );
      
      this._ev = ev;
      this.isI2nArgument = isI2nArgument;
   }

   public RTComputedStringVarnameSegment( final VarName vn, final EventChain ec ) throws XQueryException
   {
      super(-6);

      assert ( vn != null );
      assert ( ec != null );

      this._ev = EventValueImpl.newEventValue(ec, vn, null);
   }



   // Evaluates the value and marks it as cached for the following doRuntimeStuff call
   public boolean isNull(EventGenerator st) throws XQueryException
   {
      this._ev.doRuntimeStuff(st);
      this._cached = true;
      return _ev.getObject() == null;
   }

   /**
    * Do Runtimestuff
    * @param st Eventgenerator
    * @return EventObject
    * @throws XQueryException
    */
   public EventObject doRuntimeStuff(EventGenerator st) throws XQueryException
   {
      // Uncached path: evaluate, then check via isNull, which evaluates again and sets _cached;
      // the flag is reset before skipping so no stale state remains.
      if(!_cached) {
         _ev.doRuntimeStuff(st);
         if(isNull(st)) {
            _cached = false;
            return _next;
         }
      }
      _cached = false;
      
      super.doRuntimeStuff(st);
      return null;
   }
   
   public Object getObject()
   {
      return _ev.getObject();
   }

   public String getText()
   {
      return _ev.getText();
   }

   protected EventValue getEventValue()
   {
      return _ev;
   }
   
   public void setStringOnly(EventChain ec)
   {
      _ev.setStringOnly(ec);
   }
   
   public void setObjectUsed(EventChain ec)
   {
      _ev.setObjectUsed(ec);
   }

   public String toStringShort()
   {
      return "RTCOMP_SEGMENT" + (isI2nArgument?"(I2N)":"") + (getconcatMode() == 1 ? "(S)":"") + "=" + _ev.toString();
   }

}
