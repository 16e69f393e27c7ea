package com.ellefen.xquery.extractor.normalize;

import com.ellefen.xquery.expr.Expression;

import java.util.LinkedHashMap;

/**
 * Results of DdoArgInfoHelper for one tree id. It is created on the first node of that tree and
 * filled as further nodes are visited.
 */
class DdoTreeInfo
{
   /**
    * This is the treeId associated with this node.
    */
   final int treeId;
   final Expression treeExpr;

   /**
    * Maps the value key of each keyed variable of the tree to its
    * DdoVarInfo.
    */
   final LinkedHashMap varInfo;

   /**
    * Maps each fixed id to a map from the unique xmlquery id to the
    * FLWOR expression built for that node.
    */
   final LinkedHashMap ddoNodeExprs;

   public DdoTreeInfo(int pTreeId, Expression pTreeExpr)
   {
      treeId = pTreeId;
      treeExpr = pTreeExpr;

      varInfo = new LinkedHashMap();
      ddoNodeExprs = new LinkedHashMap();
   }
}
