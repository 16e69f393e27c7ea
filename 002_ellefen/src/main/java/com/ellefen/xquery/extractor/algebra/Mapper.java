/*
 * Collects the MapItem entries that pair each expression's original qualified name and part with
 * an item name, plus optional identifier names, and later gives them result column numbers. Items
 * enter through createMap/createMapItem, which use assertions to reject a duplicate name and part;
 * through createIdMapItem, which reuses a match when there is one; and through addIdentifier,
 * which attaches identifier names and records fake key tables. The find methods scan the shared
 * _mapItemList in list order. Once the list is built, a prepareTo... call lets qualifying items
 * take column numbers from a running counter, then clear() cuts each item's link to its
 * expression.
 */
package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.expr.ExpressionLocation;
import com.ellefen.xquery.expr.QName;
import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.extractor.algebra.nodes.Table;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;


/**
 * The lookups and freeze step all walk _mapItemList in insertion order, so the order in which
 * items are added decides both which match a find returns and the order in which columns are
 * handed out.
 */
public class Mapper
{
    /**
     * Created in the constructor; the null checks in the scanning methods only matter if a
     * subclass replaces it with null.
     */
    protected List _mapItemList = null;
    
    /**
     * Kind codes for _type; getTypeName turns each into a readable label and asserts on any other
     * value.
     */
    public static final int DEFAULT_QUERY = 1;
    public static final int SORTED_OUTER_UNION = 2;
    public static final int SORTGROUP = 3;
    public static final int MERGE_QUERIES = 4;
    public static final int LEFT_OUTER_JOIN = 5;
    public static final int CHILD_UNION = 6;
    
    /**
     * Only ever set to DEFAULT_QUERY in this class; being protected, it can be changed by
     * subclasses.
     */
    protected int _type = DEFAULT_QUERY;

    /**
     * Stays null until addIdentifier first gets a fake key table, so getFakeKeyList can return
     * null, while hasFakeKeys covers both null and empty.
     */
    protected List _fakeKeyList = null;
    protected ExpressionLocation _expressionLocation = null;
    /**
     * Fixed at construction and printed in the toString header, which tells mappers apart in logs.
     */
    protected final int _qdbNr;

    public Mapper(int qdbNr)
    { 
        _mapItemList = AlgebraTools.CreateList();
        _type = DEFAULT_QUERY;
        _qdbNr = qdbNr;
    }
    
    /**
     * A null list is a no-op; each element must be an Expression that createMapItem accepts, or
     * the cast or its assertions fail.
     */
    public void createMap(List expressionList)
    {
        if (expressionList != null)
        {
            for (Iterator it=expressionList.iterator(); it.hasNext();)
            {
                    createMapItem((Expression) it.next());
             }
        }
    }
 
    
    public MapItem createMapItem(Expression expression)
    {
        assert (expression != null);
        // Only rename items and attribute expressions carry the original name and id data read
        // below.
        assert(expression.getExpressionKind() == Expression.RENAME_ITEM 
          || expression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) 
          : "Unexpected expression "+expression;
        MapItem mapItem = new MapItem(expression.getOriginalQName(), expression.getOriginalQNamePart(), expression.getName());
        // The identifier is attached only when the expression has an original id name, so items
        // without one keep a null id name and are not picked up by the id lookups.
        if (expression.getOriginalIdQName() != null)
        {
            mapItem.setXIdQName(expression.getOriginalIdQName().getLocalPart(), expression.getIdPart());
        }
        // Adding before numbering matters: after the add, size() is the item's 1-based position,
        // e.g. the third item added gets position 3.
        addMapItem(mapItem);
        mapItem.setPos(_mapItemList.size());
        
        // This link is dropped again by clear(), which runs at the end of every prepareTo... call.
        mapItem.setRelatedExpression(expression);
        return mapItem;
    }

    /**
     * Reuses the item already registered under the expression's original local name and part,
     * adding its id name if it has one; only when no such item exists, or the expression has no
     * original name, is a new item created.
     */
    public MapItem createIdMapItem(Expression expression)
    {
        MapItem mapItem = null;
        if (expression.getOriginalQName() != null)
        {
            // Matches on the local part only, so two names that differ only in namespace resolve
            // to the same item.
            mapItem = findXQName(expression.getOriginalQName().getLocalPart(), 
                            expression.getOriginalQNamePart());
            if (mapItem != null)
            {
                if (expression.getOriginalIdQName() != null)
                {
                    mapItem.setXIdQName(expression.getOriginalIdQName().getLocalPart(), 
                                    expression.getIdPart());                    
                }
             }        
        }
        if (mapItem == null)
        {
            mapItem = createMapItem(expression);
        }
        
        return mapItem;
    }
    
    /**
     * For each identifier expression, either marks the existing item with that item name as an
     * identifier or adds a new id-only item; the assertions require a non-null name and at least
     * one identifier.
     */
    public void addIdentifier(QName xIdentifierQName, List identifierList, Table fakeKeyTable)
    {
        assert(xIdentifierQName != null); 
        assert(identifierList != null && identifierList.size() > 0); 

        int nrOfSortAttInQuery = identifierList.size();
        
        for (int i=0; i < nrOfSortAttInQuery; i++)
        {
            Expression id = (Expression) identifierList.get(i);
            MapItem existingItem =findItemName(id.getName()); 
            if (null == existingItem)
            {
                // An id-only item: null value name with part 0, so findXQName never matches it and
                // only the id lookups and the ids branch of freeze see it.
                MapItem idItem = new MapItem(null, 0, xIdentifierQName, id.getIdPart(), id.getName());
                idItem.setRelatedExpression(id);
                // Added directly, skipping addMapItem's duplicate assertions and without a
                // position; setPos() renumbers everything afterwards.
                _mapItemList.add(idItem);
            }
            else
            {
                // An item may carry only one identifier name; a second one would silently
                // overwrite the first when assertions are off.
                assert (existingItem.getXIdQName() == null) : new StringBuffer().
                        append("Attribute is already an identifier:").
                        append(existingItem).
                        append("; New key: ").
                        append(xIdentifierQName).
                        toString();
                existingItem.setXIdQName(xIdentifierQName.getLocalPart(), id.getIdPart());
            }
        }
        if (fakeKeyTable != null)
        {
            if (_fakeKeyList == null)
            {
                _fakeKeyList = AlgebraTools.CreateList();
            }
            // Stores the table's name string, not the table itself.
            _fakeKeyList.add(fakeKeyTable.getTableNameErrorLogging());
        }
    }

    
    public List getMapItemList()
    { 
        return _mapItemList;
    }

    /**
     * Tries the value name and part first and falls back to the id name and id part only when that
     * finds nothing, so a value match wins even if the id would match a different item.
     */
    public MapItem findMapItem(MapItem mapItem) 
    { 
        assert(mapItem != null);
        MapItem m = null;
        if (mapItem.getXQName() != null)
        {
            m = findXQName(mapItem.getXQName(), mapItem.getXQNamePart());
        }
        if (m == null && mapItem.getXIdQName() != null)
        {
            m = findIdXQName(mapItem.getXIdQName(), mapItem.getIdPart());
        }
        return m;
    }

    
    public MapItem findIdXQName(String xIdQName, int part)
    {
        assert(xIdQName!= null) : new StringBuffer().
        append("This").
        append(this).
         append(";\nxQName ").
        append(xIdQName).
        toString();;
        
        MapItem foundItem=null;
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i < nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                // Both the name and the id part must match; the first such item in list order is
                // returned, or null.
                if (item.getXIdQName() != null
                      && xIdQName.equals(item.getXIdQName())
                      && part == item.getIdPart()) 
                {
                    foundItem =  item;
                    break;
                }
            }
        }
        return foundItem; 
    }

    /**
     * Unlike findIdXQName, ignores the part and returns every item with this id name, in list
     * order; never null, possibly empty.
     */
    public List findAllIdXQName(String xIdQName)
    {
        assert(xIdQName!= null);
        List foundItemList= AlgebraTools.CreateList();
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i < nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                if (item.getXIdQName() != null
                      && xIdQName.equals(item.getXIdQName())) 
                {
                    foundItemList.add(item);
                }
            }
        }
        return foundItemList;
    }
    
    
    /**
     * Collects every item with this value name regardless of part; never null, possibly empty.
     */
    public List findAllXQName(String xQName)
    {
        assert(xQName!= null);
        List foundItemList= AlgebraTools.CreateList();
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i < nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                if (item.getXQName() != null
                      && xQName.equals(item.getXQName())) 
                {
                    foundItemList.add(item);
                }
            }
        }
        return foundItemList;
    }
    
    
    public MapItem findXQName(String xQName, int part)
    {
        assert(xQName!= null);
        MapItem foundItem=null;
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i < nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                if (item.getXQName() != null
                      && xQName.equals(item.getXQName())
                      && part == item.getXQNamePart()) 
                {
                    foundItem =  item;
                    break;
                }
            }
        }
        return foundItem; 
    }

    
    /**
     * Matches on item name alone; addIdentifier relies on this to merge an identifier into an item
     * already created for the same column name.
     */
    protected MapItem findItemName(String name)
    {
        assert(name != null);
        MapItem foundItem=null;
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i < nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                if (name.equals(item.getItemName())) 
                {
                    foundItem =  item;
                    break;
                }
            }
        }
        return foundItem; 
    }
    

    private void addMapItem(final MapItem mapItem)
    {
        assert (mapItem != null);
        // Both checks run only with assertions enabled; without them a duplicate is appended and
        // the find methods return whichever copy comes first.
        assert (mapItem.getXQName() == null 
                || findXQName(mapItem.getXQName(), mapItem.getXQNamePart()) == null)
        : new StringBuffer().
                append("Current mapper ").
                append(this).
                append("\nAdding mapItem which is already in mapper ").
                append(mapItem.getXQName()).
                toString();
        assert (mapItem.getXIdQName() == null 
                || findIdXQName(mapItem.getXIdQName(), mapItem.getIdPart()) == null)
        : new StringBuffer().
                append("Current mapper ").
                append(this).
                append("\nAdding mapItem which is already in mapper ").
                append(mapItem).
                append(" ").
                append(mapItem.getXIdQName()).
                append(" ").
                append(mapItem.getIdPart()).
                toString();
        
        _mapItemList.add(mapItem);
    }

    /**
     * Renumbers from 1 in list order, e.g. three items get 1, 2, 3; this also numbers items that
     * addIdentifier added without a position.
     */
    public void setPos()
    {
        int listSize = _mapItemList.size();            
        for (int i=0; i < listSize ; i++) 
        {
            MapItem mapItem = (MapItem) _mapItemList.get(i);
            mapItem.setPos(i+1);
        }        
    }

    public int getType()
    {
        return _type;
    }

    /**
     * Returns null for an unknown code when assertions are disabled.
     */
    public String getTypeName()
    {
        String typeName = null;
        switch (_type)
        {
            case DEFAULT_QUERY : 
                typeName="Default Query";
                break;
            case SORTED_OUTER_UNION : 
                typeName="SortedOuterUnion";
                break;
            case SORTGROUP : 
                typeName="SortGroup";
                break;
            case MERGE_QUERIES : 
                typeName="Merge query";
                break;
            case LEFT_OUTER_JOIN : 
                typeName="LeftOuterJoin";
                break;
            case CHILD_UNION : 
                typeName="ChildUnion";
                break;
           default :  
                assert(false);
        }
        return typeName;
    }
    
    public List getFakeKeyList()
    {
        return _fakeKeyList; 
    }
    
    /**
     * True only when at least one fake key table name was recorded.
     */
    public boolean hasFakeKeys()
    {
        return _fakeKeyList != null && !_fakeKeyList.isEmpty();
    }
    
    public int prepareToFetchValuesAndIds(int ncol) throws XQueryException 
    {
        return freeze(true, true, false, ncol);
    }
    
    /**
     * Identifier columns are included only if addIdentifier has recorded a fake key table at some
     * point, even if the list is now empty.
     */
    public int prepareToFetchValuesAndFakeIds(int ncol) throws XQueryException
    {
        return freeze(true, _fakeKeyList != null, false, ncol);
    }
    
    public int prepareToFetchAll(int ncol) throws XQueryException 
    {
        return freeze(true, true, true, ncol);
    }

    /**
     * Hands out column numbers by threading ncol through item.freeze: each qualifying item
     * receives the current counter and returns the next one, and the final counter is returned to
     * the caller.
     */
    private int freeze(boolean values, boolean ids, boolean all, int ncol) throws XQueryException 
    {
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i< nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                // The branches are exclusive, so an item with both a value name and an id name is
                // frozen at most once per call.
                if (all && item.getXQName() != null)
                {
                    ncol = item.freeze(ncol);
                }
                else if (values && item.getXQName() != null && item.isValueColumn())
                {
                    ncol = item.freeze(ncol);
                }
                else if (ids && item.getXIdQName() != null)
                {
                    ncol = item.freeze(ncol);
                }
            }
        }
        // Runs after every freeze, so after a prepareTo... call items no longer hold their related
        // expressions.
        clear();
        return ncol;
    }

    /**
     * Clears each item's expression link and replaces its value name with a new QName built from
     * the current name, keeping the same part.
     */
    public void clear() throws XQueryException
    {
        if(_mapItemList != null)
        {
            int nrOfMapItemsInMapper = _mapItemList.size();
            for (int i=0; i< nrOfMapItemsInMapper; i++)
            {
                MapItem item = (MapItem) _mapItemList.get(i);
                item.setRelatedExpression(null);
                if (item.getXQName() != null)
                {
                    item.setXQName(new QName(item.getXQName()), item.getXQNamePart());
                }
            }
        }
    }
    
    public int getQdbNr() 
    {
        return _qdbNr;
    }


    private GenerationContext _generationContext;

    
    public void setGenerationContext(GenerationContext context)
    {
        _generationContext = context;
    }
    
    public GenerationContext getGenerationContext()
    {
        return _generationContext;
    }
    
    public ExpressionLocation getExpressionLocation() 
    { 
        return _expressionLocation; 
    }
    
    public void setExpressionLocation(ExpressionLocation expressionLocation) 
    {
        _expressionLocation = expressionLocation;
    }
    


    /**
     * One line per item, in list order; a null list gives an empty string.
     */
    public static String ToStringMapItemList(List al)
    {
        StringBuffer sb = new StringBuffer();
        if (null != al)
        {
            for (int i=0; i< al.size(); i++)
            {
                sb.append(((MapItem) al.get(i)).toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( new StringBuffer().
                         append("=====================      mapper ").
                         append(_qdbNr).
                         append("  ======================================\n").
                         toString());
        sb.append(MapItem.GetToStringHeader());
        sb.append(ToStringMapItemList(_mapItemList));
        // Fake key names follow the item table on one line, each followed by a comma and a space.
        if (null != _fakeKeyList)
        {
            sb.append("_fakeKeyList------------------------------------------------------------------\n");
            for (int i=0; i < _fakeKeyList.size(); i++)
            {
                sb.append(_fakeKeyList.get(i));
                sb.append(", ");
            }
            sb.append("\n");
        }
        sb.append("==============================================================================\n");
        return sb.toString();
    }
}
