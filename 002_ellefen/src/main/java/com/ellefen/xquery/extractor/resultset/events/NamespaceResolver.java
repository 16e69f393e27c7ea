package com.ellefen.xquery.extractor.resultset.events;

import com.ellefen.xquery.NamespaceContext;
import com.ellefen.xquery.XQXMLMessage;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Prefix/URI bindings for one element level: all known definitions, xmlns declarations from the
 * source, and declarations added because a binding was used. It produces parallel prefix and URI
 * lists of what must be declared on this level.
 */
public class NamespaceResolver
{
   private HashMap             _definitions;
   // contains all NS-definitions from the expression-source (in contrast to
   // _definitions which may gain extra elements through binding requirements of other expressions)
   private HashMap             _xmlnsDeclarations;
   
   // declarations added because a prefix/uri pair was used; prefixes are made unique
   // against the known _definitions when they are added.
   private HashMap             _UsageTriggeredDeclarations;
   
   // list of prefixes and uris which must be declared on current level. The arraylist must be accessed by its
   // index in all accessors, that is a duplicate value for the same prefix can show up multiple times.
   private ArrayList           _declaredPrefixes;
   private ArrayList           _declaredUris;


   private boolean _staticUsageTriggeredDeclarations = true;
   
   private Map                      _NSContext;
   boolean isTopLevelElement = true;

   public NamespaceResolver(HashMap hm, Map NSContext) throws XQueryException
   {
     
      // A null map marks the top level, which gets a fresh map; otherwise the given map is used
      // directly, so puts here are visible through it.
      isTopLevelElement = hm == null;
      _NSContext = NSContext; 
      _definitions = (isTopLevelElement ? new HashMap() : hm);
      _xmlnsDeclarations = new HashMap();
      _UsageTriggeredDeclarations = new HashMap();
      // Must come before the lists are filled: the xmlns declarations collected here become the
      // fixed leading entries of both lists.
      addLocalBindingsInNSContext(isTopLevelElement);
      
      // initialize _declaredPrefixes and _declaredUris
      _declaredPrefixes = new ArrayList();
      _declaredUris = new ArrayList();
      appendToRuntimeArraylists(_xmlnsDeclarations);
   }

   // returns base + "_" + i for the first i whose prefix is not yet bound in _definitions
   private String generateNewUniquePrefix(String base) 
   {
      String newPrefix = null;
      if(base == null)
         return null; 
      // Example: with "p" and "p_1" bound, base "p" yields "p_2". After 10000 bound candidates the
      // result is null.
      for(int i=1; i<=10000; i++) 
      {
         newPrefix = base + "_" + i;
         if(_definitions.get(newPrefix) == null)
            break;
         else 
            newPrefix = null;
      }
      assert(newPrefix != null); 
      
      return newPrefix;
   }
   
   public String signalUsageByAttribute(String prefix, String uri)
   {
      // An unprefixed attribute is never in a namespace, so a non-empty URI needs a generated
      // prefix, which is always returned.
      if(prefix == null || prefix.length() == 0)
      {
         if(uri == null || uri.length() == 0) 
            return null;
         prefix = generateNewUniquePrefix("p");
         signalUsage(prefix, uri);
         return prefix;
      }
      else
         return signalUsage(prefix, uri);
   }
   
   /**
    * 
    * @param prefix
    * @param uri
    * @return the new prefix, if it has changed, null otherwise
    */
   public String signalUsage(String prefix, String uri) 
   {
      String newPrefix = null;

      // check if any definition for current prefix is available inside _definitions.
      String helpuri = (String)_definitions.get(prefix);

      if(helpuri != null)
      {
         // found a definition in the list of current definitions
         if(uri == null || uri.compareTo(helpuri) != 0)
         {
            // URIs are different ?
            newPrefix = generateNewUniquePrefix(prefix);
            _definitions.put(newPrefix,uri);
            _UsageTriggeredDeclarations.put(newPrefix,uri);
         }
         else
         {
            // current uri corresponds to definition found in _definitions
            // no further NS-declaration required
         }
      } 
      else 
      {
         NamespaceContext.NamespaceDeclaration nsd = (NamespaceContext.NamespaceDeclaration)_NSContext.get(prefix);
         helpuri = (nsd==null?null:nsd.uri);
         
         if(helpuri != null)
         {
            // found a definition in the _NSContext for prefix
            if(uri == null || uri.compareTo(helpuri) != 0)
            {
               // definitions are different, generate different prefix
               newPrefix = generateNewUniquePrefix(prefix);
               _definitions.put(newPrefix,uri);
               _UsageTriggeredDeclarations.put(newPrefix,uri);
            }
            else
            {
               // current uri in _definitions corresponds to definition in _NSContext
               // do not alter prefix for ("xml", "http://www.w3.org/XML/1998/namespace")
               if(prefix == null || !prefix.equals("xml"))
               {
                  _definitions.put(prefix,uri);
                  _UsageTriggeredDeclarations.put(prefix,uri);
               }
            }
         }
         else
         {
            // no definition found at all
            // do not add <NULL,NULL>-binding to oder list of definitions
            if(prefix != null || uri != null)
            {
               _definitions.put(prefix,uri);
               _UsageTriggeredDeclarations.put(prefix,uri);
            }
         }
      }
      // Null also when the prefix was kept but a new declaration for it was added.
      return newPrefix;
   }
   
   public boolean DynamicNamespaceResolutionIsNecessary()
   {
      return !_staticUsageTriggeredDeclarations;
   }
   
   public void setDynamicNamespaceResolutionNecessary()
   {
      _staticUsageTriggeredDeclarations = false;
   }

   private void validatePrefix(String prefix) throws XQueryException
   {
      if(prefix != null)
      {
         if (prefix.equals("xml") || prefix.equals("xmlns"))
         {
            throw new XQueryException("SA0030", XQXMLMessage.Messages, new Object[]{prefix}); 
         }
      }
   }
   
   private void appendToRuntimeArraylists(HashMap defs)
   throws XQueryException
   {
      // Order follows HashMap iteration. "xml" and "xmlns" raise SA0030, leaving entries appended
      // before it in place. A null URI is stored as "" so the list never holds null.
      Set s = defs.keySet() ;
      Iterator it;
      String prefix;
      String uri;
      if(s != null)
      {
         for(it = s.iterator(); it.hasNext(); )
         {
            prefix = (String)it.next();
            validatePrefix(prefix);
            uri    = (String)defs.get(prefix);
            _declaredPrefixes.add(prefix);
            _declaredUris.add(   uri == null ? "" : uri);
         }
      }
   }
   
   protected HashMap getUsageTriggeredDefinitions()
   {
      return _UsageTriggeredDeclarations;
   }
   
   protected void  addToDefinitions(HashMap other_definitions)
   {
      Set s = other_definitions.keySet() ;
      Iterator it;
      String prefix;
      String uri;
      if(s != null)
      {
         for(it = s.iterator(); it.hasNext(); )
         {
            prefix = (String)it.next();
            uri = (String)other_definitions.get(prefix);
            // Source xmlns declarations take precedence over bindings from other definitions.
            if(_xmlnsDeclarations.containsKey(prefix) == false)
               _definitions.put(prefix, uri);
         }
      }
   }
  
   public void doStaticStuff() throws XQueryException
   {
      // Static mode appends the usage-triggered entries once. Dynamic mode trims the lists back to
      // the xmlns entries and leaves the rest to doRunTimeStuff.
      if(_staticUsageTriggeredDeclarations)
      {
         appendToRuntimeArraylists(_UsageTriggeredDeclarations);
      }
      else
      {
         // xmlns entries are always first, so trimming to their count drops only usage-triggered
         // entries.
         int initial_size = _xmlnsDeclarations.size();
         while(_declaredPrefixes.size() > initial_size)
         {
            _declaredPrefixes.remove(_declaredPrefixes.size() -1);
            _declaredUris.remove(_declaredUris.size() -1);
         }
      }
   }
   
   /**
    * removes all usage-triggered declarations, also from the definitions.
    */
   public void resetUsageTriggeredDeclarations()
   {
      Set s = _UsageTriggeredDeclarations.keySet() ;
      Iterator it;
      String prefix;
      if(s != null)
      {
         for(it = s.iterator(); it.hasNext(); )
         {
            prefix = (String)it.next();
            _definitions.remove(prefix);
         }
         _UsageTriggeredDeclarations.clear();
      }
   }
   
   /**
    * with dynamic resolution, rebuilds the declared lists from the xmlns declarations
    * and the current usage-triggered declarations.
    */
   public void doRunTimeStuff() throws XQueryException
   {
      // Each run drops the previous run's usage-triggered entries before appending the current
      // ones.
      if(_staticUsageTriggeredDeclarations == false)
      {
         int initial_size = _xmlnsDeclarations.size();
         while(_declaredPrefixes.size() > initial_size)
         {
            _declaredPrefixes.remove(_declaredPrefixes.size() -1);
            _declaredUris.remove(_declaredUris.size() -1);
         }
         appendToRuntimeArraylists(_UsageTriggeredDeclarations);
      }
   }
   
   public HashMap cloneDefinitions()
   {
      // A shallow copy, so a resolver built on it can add bindings without changing this level's
      // map.
      return (HashMap)_definitions.clone();
   }
   
   public int getDeclarationCount()
   {
      assert _declaredPrefixes != null && _declaredUris != null && _declaredPrefixes.size() == _declaredUris.size() ;
      assert _declaredPrefixes.size() >= _xmlnsDeclarations.size(); 
      return _declaredPrefixes.size();
   }
   
   private boolean alreadyDefined(String prefix, String uri)
   {
      String helpuri = (String)_definitions.get(prefix);
      // Null and "" count as the same URI.
      uri = (uri == null ? "" : uri);
      helpuri = (helpuri == null ? "" : helpuri);
      return (uri.compareTo(helpuri) == 0); 
   }

   private void addLocalBindingsInNSContext(boolean addDefaultBindings)
   {
      // add all definitions from current context to local definitions
      Set s = _NSContext.keySet() ;
      Iterator it;
      NamespaceContext.NamespaceDeclaration nsedecl;   
      if(s != null)
      {
         for(it = s.iterator(); it.hasNext(); )
         {
            nsedecl = (NamespaceContext.NamespaceDeclaration)_NSContext.get(it.next());
            // Scope-0 entries are added unless the same binding already holds; the top level skips
            // the null/null binding.
            if(nsedecl.scope == NamespaceContext.NamespaceDeclaration.LOCAL)
            {
               // do not bind <DefaultNullNs,DefaultNullUri> on top-level 
               if(addDefaultBindings == false || nsedecl.prefix != null || nsedecl.uri != null)
               {
                  if(alreadyDefined(nsedecl.prefix, nsedecl.uri) == false)
                  {
                     _definitions.put(nsedecl.prefix, nsedecl.uri);
                     _xmlnsDeclarations.put(nsedecl.prefix, nsedecl.uri);
                  }
               }
            }
            if(nsedecl.scope == NamespaceContext.NamespaceDeclaration.PARENT)
            {
               // Scope-1 entries never override an existing binding and skip "xml" and null/null.
               if((nsedecl.prefix != null || nsedecl.uri != null) &&
                  (nsedecl.prefix == null || nsedecl.prefix.equals("xml") == false) &&
                  (String)_definitions.get(nsedecl.prefix) == null)
               {
                  _definitions.put(nsedecl.prefix, nsedecl.uri);
                  _xmlnsDeclarations.put(nsedecl.prefix, nsedecl.uri);
               }
            }
         }
      }  
   }
   
   public String getDeclaredPrefix(int i)
   {
      return (String)_declaredPrefixes.get(i);
   }
   
   public String getDeclaredUri(int i)
   {
      return (String)_declaredUris.get(i);   
   }
}
