package com.ellefen.xquery.mediator.metadata;

import com.ellefen.xquery.StaticContext;
import com.ellefen.xquery.expr.Expression;
import com.ellefen.xquery.expr.ExpressionList;
import com.ellefen.xquery.expr.FunctionCall;
import com.ellefen.xquery.expr.Literal;
import com.ellefen.xquery.mediator.MediatorMessage;
import com.ellefen.xquery.metadata.CollectionMetaData;
import com.ellefen.xquery.metadata.DocumentMetaData;
import com.ellefen.xquery.metadata.XQueryMetaData;
import com.ellefen.xquery.saxonica.schema.PreparedSchema;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import com.ellefen.xquery.BuiltInFunctions;

/**
 * This XQuery metadata implementation wraps all the sources metadata.
 */
public class MediatorMetaData implements XQueryMetaData {

    /**
     * Sources keyed by getSourceName(); adding a source with a name already present replaces the
     * earlier one. HashMap iteration order is unspecified, so when several sources match, the
     * first-match lookups below may pick any of them.
     */
    private HashMap      _collectionMetaData;
    /**
     * Holds only 1501 (empty least) or 1500 (empty greatest); emptyIsLeast and emptyIsGreatest
     * assert this.
     */
    private int          _emptyOrder;

    public MediatorMetaData() {
        _collectionMetaData = new HashMap();
        _emptyOrder = 1501;  // empty least
    }

    /**
     * Add a new source metadata.
     * 
     * @param sm  the metadata from the other source.
     * @throws XQueryException
     */
    public void addSourceMetaData(XQueryMetaData sm) throws XQueryException {
        // Only the first source added sets the empty order; later sources never change it, even
        // when they disagree.
        if (_collectionMetaData.size() == 0) {
            if (sm.emptyIsLeast()) {
                _emptyOrder = 1501;
            } else {
                _emptyOrder = 1500;
            }
        }
        _collectionMetaData.put(sm.getSourceName(), sm);
    }

    /**
     * Synchronize the static context with the sources metadata. 
     * 
     * @param sc      static context
     * @param redo    not used
     * @throws XQueryException
     */
    public void syncStaticContext(StaticContext sc, boolean redo) throws XQueryException {

        /* Sync all of the sources with the static context 
         */
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            // Each source is synced with redo forced to true, whatever value was passed in here.
            XQueryMetaData smd =  (XQueryMetaData)i.next();
            smd.syncStaticContext(sc, true); 
        }

        /* Now process the input-collection functions in the static context.
         * These can refer to collections that do not exist.
         */
        for (Iterator i = sc.getInputFunctions(); i.hasNext();) {
            FunctionCall fc = (FunctionCall)i.next();
            
            // Only database collections and built-in function 50029 are checked; other input
            // functions are skipped.
            if (!(fc.isDatabaseCollection() || fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT)) continue;
            
            ExpressionList params = fc.getArguments();
            assert params != null;
            // The first argument must be a literal naming the collection; the cast below relies on
            // the kind check for 79.
            Expression ce = params.get(0);
            assert ce!= null;
            assert ce.getExpressionKind() == Expression.LITERAL;
            Literal lit = (Literal)ce;
            String collectionname = lit.getCharacters();

            // Look for the collection and see if it is unique in the source space.
            Collection cols = getCollectionMetaData(collectionname);
            
            // Check for a missing collection.
            if (cols == null || cols.size() == 0) {
				// A name must resolve to exactly one collection across all sources; finding none
				// is an error.
				throw new XQueryException("ME0018", MediatorMessage.Messages,
					new Object[] { collectionname, getHint(collectionname)},
					lit.getLineNumber(),
					lit.getColumnNumber(),
					lit.getLocationUri(sc));
			}            
            
            // Check for more than one collection.
			if (cols.size() > 1)  {
				// An unprefixed name found in two sources is ambiguous and must be qualified with
				// the source prefix.
				throw new XQueryException("ME0019", MediatorMessage.Messages,
					new Object[] { collectionname, getHint(collectionname)},
					lit.getLineNumber(),
					lit.getColumnNumber(),
					lit.getLocationUri(sc));
			}
        }
    } // end syncStaticContext

    /**
     * No properties defined for this class.  
     */
    public String[] getPropertyList() {
        // Callers get null, not an empty array.
        return null;
    }

    /**
     * No properties to return for this class.
     */
    public Object getProperty(String property) throws XQueryException {
        return null;
    }

    /**
     * Return a list of collections with the same name.
     * 
     *  The form of a collection name must be:  
     * <pre>
     *  SourcePrefix:CollectionName
     *      or
     *  CollectionName
     * </pre>
     * 
     * If the prefix part is missing, all sources will be checked for a name match.
     *      
     * @param name   the fully qualified collection name
     * @return the collection      
     */
    public Collection getCollectionMetaData(String name) throws XQueryException {
        // The result is never null; an empty list means no match.
        ArrayList al = new ArrayList();
        String p1 = null;
        StringBuffer sb = null;
        
        // Extract the prefix.
        for (int i = name.length() - 1; i >= 0; i--)   
        {
            char ch = name.charAt(i);
            // An escaped character never starts a prefix, even when it is ':'. The i > 0 test
            // keeps i-1 in range.
            if (i > 0 && name.charAt(i-1) == '\\') {
                // If building the prefix, it should have the \ removed.
                if (sb != null) sb.insert(0, ch);
                // Together with the loop's own decrement, this steps past both the character and
                // its backslash.
                i--;  // skip over the \ char.
                continue;
            }
            
            switch(ch)
            {
                case ':': 
                    sb = new StringBuffer();
                    break;
                    
                case '.':
                    break;
        
                default:
                    if (sb != null) sb.insert(0, ch);
                    break;
            }
        }
        
        if (sb != null) p1 = sb.toString();
        
        // find the collection(s) by checking
        // each source or the requested source.
        if (p1 == null) {
            // All sources are to be searched.
            for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
                XQueryMetaData smd =  (XQueryMetaData)i.next();
                // The full name, prefix included, is passed to each source; a null result counts
                // as no match.
                Collection m = smd.getCollectionMetaData(name); 
                if (m != null) al.addAll(m);  
            }
        } else {
            // Give right exception message if source name is unknown.
            XQueryMetaData smd = (XQueryMetaData)_collectionMetaData.get(p1);
            // Naming a source that was never added is an error, not an empty result.
            if (smd == null) {
                throw new XQueryException("ME0037", MediatorMessage.Messages,
                        new Object[] { p1, name, getHint(name) });
            }
            // Source is known, just search that source now.
            Collection m = smd.getCollectionMetaData(name);
            if (m != null) al.addAll(m);
        }
        
        return al;
    }  
    
	/**
	 *
	 * Returns an information message string which can be used as part of  
	 * other messages
	 * The information message depends on the capabilities of the platform.
	 */
	public static String getHint(String uri) {
		// Null or empty gives "", so the result can go straight into message arguments.
		if (uri == null || uri.length() == 0) return "";
		String hint = "";
		if (uri.length() >= 2 && uri.charAt(1) == ':')
		    hint = MediatorMessage.Messages.getMessageWithoutPrefix("ME0101", new Object[] { "file:///" + uri });
		return hint;
	}    

	/**
	 * Returns the collection metadata of a collection determined by its
	 * fully qualified type name.
	 *
	 * @param typeName the fully qualified name of the type associated
	 * with the collection being requested
	 * @return the collection metadata found or null if a collection with
	 * the requested type name was not found
	 * @throws XQueryException
	 */
    public synchronized CollectionMetaData getCollectionByTypeName(String typeName) throws XQueryException {
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd = (XQueryMetaData)i.next();
        	CollectionMetaData cmd = smd.getCollectionByTypeName(typeName);
        	if (cmd != null) return cmd;  
        }
		return null;        
    }
    
    /**
	 * Returns the schema information of a collection determined by the
	 * name of the type associated with the collection. This function
     * takes as input the non-prefixed name of an XML schema type, e.g.
     * 'PersonType' and returns a prepared schema object containing
     * a representation of an XML schema type or null if no type with the
     * given name is defined for any of the sources.
	 *
	 * @param typeName the non-prefixed, unqualified name of the type
     * associated with the schema searched for
	 * @return the requested schema information or null if a schema for
     * the requested type was not found
	 * @throws XQueryException
	 */  
    public PreparedSchema getSchemaByTypeName(String typeName) throws XQueryException {
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd = (XQueryMetaData)i.next();
        	PreparedSchema psd = smd.getSchemaByTypeName(typeName);
        	if (psd != null) return psd;  
        }
		return null;        
    }
    
    /**
	 * Returns the collection metadata of a collection determined by
	 * the prefixed name of an XML schema element which represents
     * rows in the collection. This function takes as input
     * the prefixed name of an XML schema element, e.g.
     * 'personsheet:rowelement', and returns the metadata information
     * associated with the requested collection or null if a collection
     * with no schema element of the given name can be found.
	 *
	 * @param rowTypeName the prefixed name in xxx:NCName form of an 
     * element represented by a row in the requested collection.
	 * @return the requested collection metadata information or null if
     * the requested collection was not found
	 * @throws XQueryException
	 */
    public synchronized CollectionMetaData getCollectionByRowTypeName(String rowTypeName) throws XQueryException {
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd = (XQueryMetaData)i.next();
        	CollectionMetaData cmd = smd.getCollectionByRowTypeName(rowTypeName);
        	if (cmd != null) return cmd;
        }
		return null;        
    }
    
    /**
	 * Returns the schema information of a collection determined by
	 * the prefixed name of an XML schema element which represents
     * rows in the collection. This function takes as input
     * the prefixed name of an XML schema element, e.g.
     * 'personsheet:rowelement', and returns the schema information
     * associated with the requested collection or null if a collection
     * with no schema element of the given name can be found.
	 *
	 * @param rowTypeName the prefixed name in xxx:NCName form of an
     * element represented by a row in the requested collection.
	 * @return the schema information of the requested collection or
     * null if a collection with a schema element with the requested
     * name was not found
	 * @throws XQueryException
	 */
    public PreparedSchema getSchemaByRowTypeName(String rowTypeName) throws XQueryException {
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd = (XQueryMetaData)i.next();

        	PreparedSchema psd = smd.getSchemaByRowTypeName(rowTypeName);
        	if (psd != null) return psd;
        }
		return null;        
    }         
    
    /**
	 * Returns a collection of metadata for external functions, gathered
	 * from all sources.
	 */	
    public synchronized Collection getFunctionMetaData(String name) {
        // Unlike the lookups above, this gathers matches from all sources instead of stopping at
        // the first.
        ArrayList al = new ArrayList();
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd =  (XQueryMetaData)i.next();
            Collection fp = smd.getFunctionMetaData(name);
            if (fp != null) al.addAll(fp);
        }
        return al;
    } 
    
    /**
     * Not used by this class.
     */
    public DocumentMetaData getDocumentMetaData(String name) throws XQueryException{
        throw new XQueryException();        
    }

    /**
     * Find the schema for the documents in the named collection.
     * 
     * @param target       the name of the collection to get the global schema for.
     * @throws XQueryException
     */
    public PreparedSchema getSchema(String target) throws XQueryException {
        for (Iterator i = _collectionMetaData.values().iterator(); i.hasNext();) {
            XQueryMetaData smd = (XQueryMetaData)i.next();
            PreparedSchema ps = smd.getSchema(target);
            if (ps != null) return ps;
        }
        
        return null;
    }

    /**
     * This is needed for interface conformance.
     */
    public String getSourceName() throws XQueryException {
        // With assertions disabled, this returns null.
        assert false;
        return null;
    }

    /**
     * It is not allowed for this method to be invoked.      
     */
    public Collection getCollections() throws XQueryException {
        throw new XQueryException();
    }

    /**
     * It is not allowed for this method to be invoked.      
     */
    public Collection getDocuments() throws XQueryException {
        throw new XQueryException();
    }

    /**
     * Return true if empty-order is 'least'
     */
    public boolean emptyIsLeast() {
        // Exactly one of emptyIsLeast and emptyIsGreatest is true, because _emptyOrder is only
        // ever set to these two values.
        assert _emptyOrder == 1501 || 
                _emptyOrder == 1500;
        return _emptyOrder == 1501;
    }

    /**
     * Return true if empty-order is 'greatest'
     */
    public boolean emptyIsGreatest() {
        assert _emptyOrder == 1501 || 
               _emptyOrder == 1500;
        return _emptyOrder == 1500;
    }

}
