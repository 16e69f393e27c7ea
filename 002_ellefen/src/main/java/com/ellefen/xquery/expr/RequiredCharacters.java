/*
 * Abstract base for expressions that carry a string of characters, which must not be null; the
 * constructor goes through the setter, so the same assertion guards both paths.
 */
package com.ellefen.xquery.expr;

abstract class RequiredCharacters extends Expression
{
   private String characters;

   RequiredCharacters(String characters)
   {
      setCharacters(characters);
   }

   public String getCharacters()
   {
      return characters;
   }

   public void setCharacters(String characters)
   {
      assert(characters != null);

      this.characters = characters;
   }
}
