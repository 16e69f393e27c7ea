/*
 * Supplies the value of one named query variable for the current result row. The constructor finds
 * the variable's position in the row cache and its datatype. doRuntimeStuff reads the row value
 * and clears any cached text, and getText then converts that value to characters lazily.
 * setStringOnly and setObjectUsed add the variable name to the chain's fetch lists.
 */
package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xml.schema.BuiltInType;
import com.ellefen.xquery.expr.VarName;
import com.ellefen.xquery.extractor.resultset.EventChain;
import com.ellefen.xquery.extractor.resultset.EventChainUtil;
import com.ellefen.xquery.extractor.resultset.EventGenerator;
import com.ellefen.xquery.extractor.util.SqlUtil;
import com.ellefen.xquery.util.XQueryException;

import javax.xml.namespace.QName;

class EventValueVarName extends EventValueImpl
{
   private final String  _vn;
   /**
    * Position of the variable in the single-row cache, resolved once by the constructor.
    */
   private final int     _varpos;
   private final boolean _changeNullToEmptyString;
   /**
    * True once _stringval holds the text of the current _value; doRuntimeStuff clears it so that
    * each new row is converted afresh.
    */
   private boolean       _stringValueCalculated;
   
   EventValueVarName(EventChain ec, VarName vn) throws XQueryException
   {
      _vn    =  vn.getName().getLocalPart();
      _varpos = ec.getVarPosition(_vn);
      // If this is -1, checkCalculateJdbctype later takes the datatype from the chain's JDBC type
      // for the variable.
      _xDatatype = calculateDatatype(vn); 
      _changeNullToEmptyString = false;
   }
   
   public void setStringOnly(EventChain ec)
   {
      // The name is registered for string fetching only when the chain accepts the variable's
      // atomic type.
      if(EventChain.DoStringFetch(getObjectAtomicType()))
          ec.stringOnlyVarList.add(_vn);
   }
   
   public void setObjectUsed(EventChain ec)
   {
       ec.objectOnlyVarnameList.add(_vn);
   }
   
   public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException
   {
      // This runs before the value is read, so the QName check and getText use a known datatype
      // instead of -1.
      checkCalculateJdbctype(eg.eventChain);
      _value = eg.getFromSingleRowCache(_varpos);

      // QName string values must be transformed into QName class 
      if (_xDatatype == 43 && _value != null)
         _value = new QName((String) _value);
      
      // xs:Strings which will be used as attribute-values must translate nulls into "".
      if(_changeNullToEmptyString && _value == null)
    	  _value = "";
      
      // The cached text is invalidated so that the next getText converts the value just fetched
      // rather than the previous row's.
      _stringValueCalculated = false;
      _stringval = null;
      return null;   
   }
   
   public void checkCalculateJdbctype(EventChain ec) throws XQueryException
   {
      // datatype still undetermined: derive it from the variable's JDBC type
      if(_xDatatype == -1)
          _xDatatype = SqlUtil.MapJDBC2AtomicType(ec.getVarJdbcType(_vn).getCode());
   }
   
   public String getText() 
   {    
      if(_stringValueCalculated == false)
      {
         // Conversion happens only on the first call after a fetch: two getText calls on the same
         // row convert once and return the same string.
         _stringval = EventChainUtil.ConvertObject2Characters(_value, _xDatatype);
         _stringValueCalculated = true;
      }
      return _stringval;
   }
   public String toString()
   {
      StringBuffer sb = new StringBuffer().append("VARNAME");
      sb.append("(").append(BuiltInType.asString(_xDatatype, "xs", "xs")).append(")");
      sb.append("=").append(_vn);
      return sb.toString();
   }
}
