package com.ellefen.xquery.config;

import com.ellefen.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * <code>ConfigFilter</code> is an abstract base class for the various
 * configuration classes. It foster the hierarchical relationship
 * maintained along the configuration tree.
 *
 * <p>
 * The child collections are kept in the Hash Map data structures for
 * easy, efficient look up by both <i>name</i> and <i>alias</i>.
 * The logic to add a new entry to these collections is not thread-safe.
 *
 */

public abstract class ConfigFilter implements Cloneable
{
   /**
    * Reference to the parents if applicable.
    */
   protected ConfigFilter	_parent     = null;
   
   /**
    * Name of the filter.
    */
   protected String		_name       = null;
   
   /**
    * Alias associated with the filter.
    */
   protected String		_alias      = null;
   
   /**
    * Target namespace.
    */
   protected String		_targetNamespace = null;
   
   /**
    * An array of child configurations kept in linear fashion.
    */
   protected ArrayList		_children   = null;
   
   /**
    * Look up table for the children based on the a name. 
    */
   protected LinkedHashMap	_childrenByName  = null;
   
   /**
    * Look up table for the children based on the an alias. 
    */
   protected LinkedHashMap	_childrenByAlias = null;
   
   /**
    * Collection the include filters to this level. This is created ony when
    * there is at lease one filter at this level.
    */
   protected LinkedHashSet   _includes = null;
   

   /**
    * <code>ConfigFilter</code>'s constructor. Name and alias are the two
    * identifiers used for configuration.
    */
   public ConfigFilter(String name, String alias) 
   {
      // The name must be set first, because setAlias falls back to the current name when the alias
      // is null.
      setName(name);
      setAlias(alias);
      
      // create the collections for children
      _children         = new ArrayList();
      _childrenByName   = new LinkedHashMap();
      _childrenByAlias  = new LinkedHashMap();
   }
   
   /**
    * ConfigFilter's <i>Clone</i> method.
    */
   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies fields shallowly, so the copy still shares this object's collections
      // until they are replaced below.
      ConfigFilter copy = (ConfigFilter) super.clone();
      
      
      // clone the includes
      if( _includes != null )
      {
         // Include entries are strings, so a shallow copy of the set lets the copy add includes
         // independently.
         copy._includes = (LinkedHashSet)_includes.clone();
      }

      // now clone all the children depth first
      if(_children != null)
      {
         int size = _children.size();
         copy._children = new ArrayList(size);
         copy._childrenByName = new LinkedHashMap();
         copy._childrenByAlias = new LinkedHashMap();
         
         for(int i=0; i<size; i++)
         {
            ConfigFilter c = (ConfigFilter)_children.get(i);
            // Children are cloned recursively, depth first, so the copy's subtree shares no child
            // objects. Each cloned child's parent is then set to the copy.
            c = (ConfigFilter)c.clone();
            c.setParent(copy);
            // The list keeps the original order. Both maps are rebuilt from the clones, so lookups
            // on the copy return clones, not originals.
            copy._children.add(i, c);
            copy._childrenByName.put(c.getName(), c);
            copy._childrenByAlias.put(c.getAlias(), c);
         }
      }
      
      // give this object its own copies of the lookup tables
      if(_childrenByName != null)
      {
         // These replace the maps of this object, not of the copy; the copy's maps were already
         // rebuilt above.
         _childrenByName = (LinkedHashMap)_childrenByName.clone();  
      }
      if(_childrenByAlias != null)
      {
         _childrenByAlias = (LinkedHashMap)_childrenByAlias.clone();  
      }
      
      return copy;
   }

   /**
    * Set the namespace of this object.
    */
   public void setTargetNamespace(String namespace) {
	   this._targetNamespace = namespace;
   }
   
   /**
    * Return the target namespace. If the namespace is unknown, the 
    * parent's namespace is returned.
    */
   public String getTargetNamespace() {
	   // A null namespace is inherited up the parent chain. The root returns null when no level
	   // sets one.
	   if(_targetNamespace == null && _parent != null) {
		   return _parent.getTargetNamespace();
	   }
	   return(_targetNamespace); 
   }
   
   /**
    * Sets the alias of this object. 
    */
   public void setAlias(String alias) {

       // A null alias defaults to the name, so getAlias is null only when the name is null too.
       if(alias == null) {
          this._alias = _name;   
       }
       else {
          this._alias = alias;   
       }
      
   }
   
   /**
    * Return the alias of this object.
    */
   public String getAlias() {
	      return(_alias);
   }
   
   /**
    * Sets the name of this object.
    */
   public void setName(String name) {
      this._name = name;
   }
   
   /**
    * Return the name of this object.
    */
   public String getName() {
      return(_name);
   }
   
   /**
    * Return the parent of this object.
    */
   public ConfigFilter getParent() {
	   return(_parent);
   }
   
   /**
    * Set the reference of the parent.
    */
   void setParent(ConfigFilter  parent) {
	   this._parent = parent;
   }
   
   /**
    * Add a child to this object.
    */
   public void addChild( ConfigFilter child) 
   {
      // A name or alias already present replaces the earlier map entry, but the list keeps both.
      // getChilderen can then return more entries than getNames.
      child.setParent(this);
      this._children.add(child);
      this._childrenByName.put(child.getName(), child);
      this._childrenByAlias.put(child.getAlias(), child);
   }
   
   /**
    * Add an include filter to this object.
    */
   public void addInclude( String name )
   {
      if( _includes == null )
      {
         _includes = new LinkedHashSet();
      }
      _includes.add(name);
   }



   /**
    * Returns the list of first level children.
    */
   public Iterator getChilderen() {
      return(_children.iterator());   
   }
   
   /**
    * Returns a first level child based on the provided name. It uses
    * a hash map Look for fast access.
    */
   public ConfigFilter getChildByName(String name) {
      return((ConfigFilter)_childrenByName.get(name));   
   }
   
   /**
    * Returns a first level child based on the provided alias. It uses
    * a hash map Look for fast access.
    */
   public ConfigFilter getChildByAlias(String alias) {
      return((ConfigFilter)_childrenByAlias.get(alias));   
   }
   
   /**
    * Return the iterator for the children names.
    */
   public Iterator getNames()
   {
      return _childrenByName.keySet().iterator();
   }
   
   /**
    * Return the iterator for the children aliases.
    */
   public Iterator getAliases()
   {
      return _childrenByAlias.keySet().iterator();
   }
   
   /**
    * This is a state check method that performs a case-sensitive look at 
    * the attached filter. If there are no includes, "false" is returned in
    * any case.
    */
   public boolean isExluded(String name) 
   {
      // With no includes, nothing is excluded. Once any include is added, only the listed names
      // pass, compared case-sensitively.
      if( _includes != null )
      {
         return !_includes.contains(name);   
      }
      return false;
   }
   
   /**
    * Writes an includes element holding one empty childTag element per include name, in insertion
    * order. Nothing is written when no include was added.
    */
   protected void serializeIncludes( XMLWriter writer, String childTag ) throws IOException {

	   // include the includes
	   Properties props = new Properties();
	   if(_includes != null) {
		   writer.writeElementStart("includes");
		   Iterator it = _includes.iterator();
		   while(it.hasNext()) 
		   {
			   String incl = (String)it.next();
			   assert incl != null;

			   props.clear();
			   props.put("name", incl);
			   writer.writeEmptyElement(childTag, props);
		   }
		   writer.writeElementEnd(); 
	   }

   }

   
   }
