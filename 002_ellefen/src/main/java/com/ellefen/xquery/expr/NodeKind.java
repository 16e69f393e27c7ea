/*
 * Byte constants naming node kinds, from the generic node through to the element, for use as
 * compact codes.
 */
package com.ellefen.xquery.expr;

public class NodeKind
{
   public static final byte NODE = 0;
   public static final byte ROOT = 1;
   public static final byte COMMENT = 2;
   public static final byte TEXT = 3;
   public static final byte PI = 4;
   public static final byte ATTRIBUTE = 5;
   public static final byte ELEMENT = 6;
   
   // Private constructor to prevent instances of utility class.
   private NodeKind()
   {
      // This also fails under assertions if the constructor is invoked by reflection.
      assert (false);
   }
}
