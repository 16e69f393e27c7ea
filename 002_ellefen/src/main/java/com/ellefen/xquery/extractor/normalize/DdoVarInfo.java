package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.VarDecl;

import java.util.LinkedHashMap;

class DdoVarInfo
{
   /**
    * This is the stored declaration of the variable.
    */
   final VarDecl varDecl;
   /**
    * Count of nodes at which this key variable was already bound by an enclosing FLWOR.
    */
   int references;

   /**
    * Maps the local name of each unbound reference to a clone of
    * that variable reference.
    */
   final LinkedHashMap unboundInstances;

   public DdoVarInfo(VarDecl pVarDecl)
   {
      varDecl = pVarDecl;
      references = 0;
      unboundInstances = new LinkedHashMap();
   }
}
