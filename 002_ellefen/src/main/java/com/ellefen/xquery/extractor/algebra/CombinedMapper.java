package com.ellefen.xquery.extractor.algebra;

import com.ellefen.xquery.extractor.algebra.nodes.Expression;
import com.ellefen.xquery.util.LogManager;
import com.ellefen.xquery.util.Logger;
import com.ellefen.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * Mapper combining a list of sub mappers into one MapItemList.
 */
public class CombinedMapper extends Mapper {
    private static final String THIS_CLASS_NAME = "CombinedMapper";
    private final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

    /**
     * Position of the PartAttribute in the result list, -1 if not yet known
     */
    protected int _partAttributePos = -1;

    /**
     * MapItem of the PartAttribute
     */
    protected MapItem _partAttrMapItem = null;

    /**
     * List of Mappers building this CombinedMapper
     */
    protected List /*Mapper*/ _mapperList= null;

    
    /**
     * Constructor of the CombinedMapper. This object will be created from a given list of Mappers
     * and it's combining the information of these mappers.
     * 
     * @param list List of mappers stored in this object.
     * @param type Type of the combined object
     * @throws XQueryException
     */
    public CombinedMapper(List /*Mapper*/ list, int type) throws XQueryException {
        // list.get(0) runs before the size assert, so an empty list fails here with
        // IndexOutOfBoundsException.
        super(((Mapper)list.get(0)).getQdbNr());
        _type = type;
        assert(list.size() > 0);

        _mapperList = list;
        Mapper first = (Mapper) list.get(0);
        if (null != first._mapItemList) {
            // The first mapper's items seed the combined list through cloneMapItem. setPart then
            // overwrites their bitmap and first query.
            _mapItemList = AlgebraTools.CreateList(first._mapItemList.size());
            for (Iterator it = first._mapItemList.iterator(); it.hasNext(); ) {
                MapItem source = (MapItem) it.next();
                _mapItemList.add(source.cloneMapItem());
            }
        }

        if(null != first._fakeKeyList) {
            _fakeKeyList = AlgebraTools.CreateList(first._fakeKeyList);
        }

        // Mapper i (counting from 0) gets bit 1 << i and first query i + 1. Example: the third
        // mapper gets 0x4 and first query 3. A long holds bits for at most 64 mappers.
        long bitPattern = 0x1; 
        setPart(bitPattern, 1);
        first.setPos();
        setPos();

        if (_logger.isLoggable() && list.size() > 1) {
            _logger.log(THIS_CLASS_NAME, "CombinedMapper()", "mapper 1\n" + toString());
        }

        int nCount = list.size();
        for (int i = 1; i < nCount; ++i) {
            bitPattern <<= 1;
            Mapper toAdd = (Mapper) list.get(i);
            toAdd.setPos();
            if (_logger.isLoggable()) {
                _logger.log(THIS_CLASS_NAME, "CombinedMapper()", "mapper " + (i + 1) + "\n" + list.get(i));
            }
            merge(toAdd, bitPattern, i + 1);
        }
        // Positions are recomputed once all merges are done, because inserted items shift later
        // ones.
        setPos();
        // types 4 and 5 need no part attribute position update
        if ((type != 4) && (type != 5)) {
            // Part attribute positions are resolved only after the combined list is final.
            updatePartAttrPos(list);
        }        

        if (_logger.isLoggable()) {
            _logger.log(THIS_CLASS_NAME, "CombinedMapper()", "Merged mapper\n" + toString());
        }
    }

    /**
     * Search in the Mapper list for combined Mappers and update their
     * PartAttributePosition.
     * 
     * @param list the Mapperlist of all Mappers to parse
     */
    public void updatePartAttrPos(List /*Mapper*/list) {
        // Nested combined mappers are handled first, recursively. Their part attribute is then
        // located in this mapper's list by XQName and part.
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Mapper current = (Mapper) list.get(i);
            //: find part attributes in combined mappers
            if (current instanceof CombinedMapper) {
                CombinedMapper mapper = (CombinedMapper) current;
                updatePartAttrPos(mapper.getMapperList());
                MapItem p = mapper._partAttrMapItem;
                if (p != null) {
                    MapItem pp = findXQName(p.getXQName(), p.getXQNamePart());
                    assert(pp != null);
                    mapper._partAttributePos = pp.getPos();
                }
            }
        }
    }

    /**
     * Returns the Position of the PartAttribute in the result list.
     * 
     * @return  Position of the PartAttribute as int or getMapItemList().size()+1 if 
     * there's no PartAttribute in the result list.
     */
    public int getPartAttributePos() {
        // The fallback size + 1 is cached on the first call, so items added later do not change
        // it. Example: 5 items gives 6.
        if (_partAttributePos == -1) {
            // no part attribute in result list
            _partAttributePos = _mapItemList.size() + 1;
        }
        return _partAttributePos;
    }

    /**
     * Returns the list index of the PartAttribute in the result list.
     * 
     * @return  Position of the PartAttribute as int or getMapItemList().size() if 
     * there's no PartAttribute in the result list.
     */
    public int getPartAttributeListPos() {
        // Converts the 1-based position into a 0-based list index.
        return getPartAttributePos() - 1;
    }
    
    /**
     * Creates the MapItem of the part attribute from the given expression
     * and stores its position.
     * @param attr  ProjectExpression of PartAttribute
     */
    public void addPartAttribute(Expression attr) {
        _partAttributePos = _mapItemList.size();
        _partAttrMapItem = createMapItem(attr);
        // The stored position comes from the created map item.
        _partAttributePos = _partAttrMapItem.getPos();
    }

    /**
     * Set the first part of the MapItemList accordingly to given parameters
     * @param bitPattern    BitPattern for the Map Items
     * @param first  first query of the contained items
     */
    private void setPart(long bitPattern, int first) {
        int n = _mapItemList.size();
        for (int j = 0; j < n; ++j) {
            MapItem mapItem = (MapItem) _mapItemList.get(j);
            mapItem.setQueryBitmap(bitPattern);
            mapItem.setFirstQuery(first);
        }
    }

    /**
     * Only used internally to add MapItems to the CombinedMapper list
     * @param existing      found Mapitem
     * @param toAdd         Mapitem to be added
     * @param list          List of Items to add
     * @param first         first query
     * @param pos           Insertion position
     * @param bitPattern    BitPattern
     * @return  new insertion position
     * @throws XQueryException
     */
    private int updateOrAddItem(MapItem existing, MapItem toAdd, List list,
            int first, int pos, long bitPattern) throws XQueryException {
        if (null != existing) {
            // An existing item is marked as also used by this query. Its list position becomes the
            // insertion point, so unmatched items that follow are placed after it.
            existing.addPart(bitPattern);
            toAdd.setGlobalInfo(existing);
            pos = existing.getListPos();
            toAdd.setFirstQuery(0);
        }
        else {
            MapItem newItem = toAdd.cloneMapItem();
            // -1 means append at the end.
            if (pos == -1) {
                list.add(newItem);
            }
            else {
                list.add(pos, newItem);
            }
            // Positions are refreshed after every insertion, so later lookups of getListPos see
            // the shifted positions.
            setPos();
            newItem.setQueryBitmap(bitPattern);
            newItem.setFirstQuery(first);
        }
        return pos;
    }

    /**
     * Merges attrList of mapper to the actual CombinedMapper
     * @param mapper    mapper to merge
     * @param bitPattern BitPattern
     * @param first first Query
     * @throws XQueryException
     */
    public void merge(Mapper mapper, long bitPattern, int first) throws XQueryException {
        // A null mapper is ignored.
        if (mapper == null) return;
        
        if (mapper.hasFakeKeys()) {
            if (null == _fakeKeyList) {
                _fakeKeyList = AlgebraTools.CreateList();
            }
            // Fake keys of every merged mapper are accumulated; duplicates are kept.
            _fakeKeyList.addAll(mapper.getFakeKeyList());
        }

        // pos is the insertion point, always one past the last handled item. This keeps the sub
        // mapper's order. Example: combined [a,b] merged with [a,x,b]: a is found, x is inserted
        // after a giving [a,x,b], then b is found.
        int pos = 0;
        List toMerge = mapper.getMapItemList();
        int nCount = toMerge.size();
        for (int j = 0; j < nCount; ++j) {
            MapItem toAdd = (MapItem) toMerge.get(j);
            MapItem existing = findMapItem(toAdd);
            pos = updateOrAddItem(existing, toAdd, _mapItemList, first, pos, bitPattern);
            pos++;
        }
    }

    /**
     * Returns the MapperList of sub Mappers building this CombinedMapper
     * @return _mapperList 
     */
    public List /*Mapper*/ getMapperList() {
        return _mapperList;
    }

    
    public void clear() throws XQueryException {
        if (_mapperList != null) {
            int n = _mapperList.size();
            for (int i = 0; i < n; ++i) {
                ((Mapper)_mapperList.get(i)).clear();
            }
        }
        super.clear();
    }

    /**
     * Returns the number of sub mappers merged into this mapper
     * @return number of merged queries
     */
    public int getNrOfMergedQueries() {
        // Counts all sub mappers, including the first one.
        return _mapperList.size();
    }

    /**
     * Returns the requested SubMapper of the MapperList or null when not in the List
     * @param qdbNr QdbNr requested
     * @return Mapper
     */
    public Mapper getSubMapper(int qdbNr) {
        int n = _mapperList.size();
        for (int i = 0; i < n; ++i) {
            // The first sub mapper with a matching qdbNr wins.
            if(((Mapper)_mapperList.get(i)).getQdbNr() == qdbNr) {
                return (Mapper)_mapperList.get(i);
            }
        }
        return null;
    }

    public String toString() {
        String printOut = super.toString();
        if (null != _partAttrMapItem) {
            printOut += "PartAttribute:" + _partAttrMapItem.getItemName() +
                                ";Position in resultSet:" + _partAttributePos;
            printOut += "\n=========================================================================";
        }
        return printOut;
    }
}
