/*
 * Builds a start element whose name is resolved on every initialize. Resolution sits between
 * _initialize1, which restores the working namespace maps and static attributes, and _initialize2,
 * which adds dynamic attributes and copies the namespace declarations.
 */
package com.ellefen.xquery.mediator.xtuple.tagger;

import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// Start element whose name is computed by a NameProvider on initialization.
class EventProducer_ComplexStartElement extends EventProducer_StartElementAppendAttr {

   NameProvider nameProvider;

   EventProducer_ComplexStartElement(NameProvider nameProvider,
         HashMap aDeclaredNamespaces, ArrayList cDeclaredNamespaces, HashSet cElementPrefixes) {
      super(aDeclaredNamespaces, cDeclaredNamespaces, cElementPrefixes);
      this.nameProvider = nameProvider;
   }

   public void initialize(boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
      // This must run first because it creates the working namespace copies that _addNamespace
      // updates.
      _initialize1();

      Triple resolved = nameProvider.getName();
      // If the prefix is already bound to a different URI, a numbered prefix replaces it. A null
      // URI leaves the prefix unchanged.
      resolved.prefix = _addNamespace(resolved.prefix, resolved.uri);
      this.localName = resolved.localName;
      this.prefix = resolved.prefix;
      this.uri = resolved.uri;

      // A null prefix places the element in the default namespace. That namespace counts as
      // declared only for a non-empty URI.
      if (this.prefix == null) {
         this.iDoDefaultNS = true;
         this.myDefaultNSDeclared = (this.uri != null) && (this.uri.length() > 0);
      }

      _initialize2(lastWasAtomicValue, defaultNSDeclared);
   }

}
