/*
 * Streams the events of an EventChain as a pull reader over one TreeResultSet. The constructor
 * caches the result set's value array, switches variables that are used only as strings to string
 * fetching, and points at the head of the chain. Each _next call walks forward and lets every
 * visited event run its runtime step with this generator until a step yields no successor. That
 * event, or the reusable I2N characters event it was merged into, becomes current. The accessors
 * then read from the current event, so their results change after each _next.
 */
package com.ellefen.xquery.extractor.resultset;

import com.ellefen.xquery.extractor.resultset.events.CharactersEventI2nObject;
import com.ellefen.xquery.extractor.resultset.events.EventObject;
import com.ellefen.xquery.extractor.resultset.events.NodeId;
import com.ellefen.xquery.saxon.tinytree.CharSlice;
import com.ellefen.xquery.stream.AbstractXQueryStreamReader;

public class EventGenerator extends AbstractXQueryStreamReader
{
    public final EventChain eventChain;
    private final TreeResultSet _SQLResultSet;
    public final int nrOfExcute;

    // place holder to use for 1st nextrows call expect more
    public final CharactersEventI2nObject reusableI2nCharactersEvent;

    // implementation

    private EventObject _currentEvent=null;

    // cache the _qdbValue array obtained from the TreeResultSet
    // used to access (single)values, so objects will be stored at the right location
    public Object [] _qdbValueArray;

    public EventGenerator( EventChain _eventChain, TreeResultSet resultSet, int _nrOfExecutes)
        throws com.ellefen.xquery.util.XQueryException
    {
        super();
        _SQLResultSet = resultSet;
        eventChain = _eventChain;
        nrOfExcute = _nrOfExecutes;

        // The value array is fetched only when the chain uses variable positions. Otherwise it
        // stays null, and getFromSingleRowCache must not be called.
        if(eventChain.maxVarPosition > -1)
        {
            _qdbValueArray = _SQLResultSet.getValueArray();
        }
        // This must run after the result set is stored, because it changes that result set's fetch
        // types.
        notifyFetchAsString(eventChain, _SQLResultSet);

        reusableI2nCharactersEvent = new CharactersEventI2nObject();
        // _next first moves to getNext(), so the head event itself is never returned; the first
        // returned event is the one after it.
        positionOnFirstReturnableEvent();
    }

    // find out for which values all for later string will be sufficient,
    // so these values can be directly fetched as string from the db
    private void notifyFetchAsString(EventChain eventChain, TreeResultSet _SQLResultSet)
        throws com.ellefen.xquery.util.XQueryException
    {
        // Both lists are cleared below on the shared chain, so only the first generator built on a
        // chain changes fetch types. Later generators skip this block.
        if(eventChain.stringOnlyVarList != null )
        {
            int size = eventChain.stringOnlyVarList.size();
            for(int i=0 ; i< size; i++)
            {
                String key= (String)eventChain.stringOnlyVarList.get(i);
                // A name that is also in the object list keeps its object fetch, since some use
                // needs the typed value.
                if(!eventChain.objectOnlyVarnameList.contains(key))
                {
                    boolean notify = _SQLResultSet.setFetchType(key, 2);
                    // The result set is expected to accept every name in the list. With assertions
                    // off, a refusal is silently ignored.
                    assert(notify);
                }
            }
            eventChain.stringOnlyVarList=null;
            eventChain.objectOnlyVarnameList=null;
        }
    }

    /**
     * This is only valid when maxVarPosition > -1; index is a position in the cached value array.
     */
    public Object getFromSingleRowCache( int index)
    {
        return _qdbValueArray[index];
    }

    public TreeResultSet getTreeResultSet()
    {
        return _SQLResultSet;
    }

    private void positionOnFirstReturnableEvent()
    {
        _currentEvent = this.eventChain.eventObjectChain;
    }


    // force close: go to the last event!
    protected void _close() throws com.ellefen.xquery.util.XQueryException
    {
        // just enough, don't process any
        _currentEvent = this.eventChain.lastEvent;
    }


    protected int _next()   throws com.ellefen.xquery.util.XQueryException
    {

        // A null current event gives 0 instead of an event type.
        if(_currentEvent == null)
        {
            assert(false); // should not happen
            return 0;
        }

        // position on next currentEvent
        _currentEvent = _currentEvent.getNext();
        // execute the runtime filters until an event is encountered that can be returned
        EventObject aEventObject;
        aEventObject = _currentEvent;

        // Each pass remembers the event being processed, so when the loop stops, aEventObject is
        // the last event whose step returned null.
        while (_currentEvent != null)
        {
            aEventObject = _currentEvent;
            // doRuntimeStuff returns the next event to process. Null means the event just
            // processed is the one to return.
            _currentEvent = _currentEvent.doRuntimeStuff(this);
            if(_currentEvent == null)
            {
                // collect the event data into the reusable I2N characters event
                if(CharactersEventI2nObject.concatI2NEvent(aEventObject) && !reusableI2nCharactersEvent.isActiveI2N())
                {
                    // The I2N event is used only when it is not already collecting, so only one
                    // merge runs at a time. If addEventData returns a further event, the loop goes
                    // on from there instead of stopping.
                    reusableI2nCharactersEvent.setNodeId((NodeId) aEventObject.getNodeId());
                    _currentEvent = reusableI2nCharactersEvent.addEventData(aEventObject, this);
                    // The reusable event, not the original one, is returned, so its data is
                    // overwritten on a later merge.
                    aEventObject = (EventObject) reusableI2nCharactersEvent;
                }
            }
        }

        // make this the return event
        _currentEvent = aEventObject;

        // The closing event of the chain should always stop the walk before the chain runs out.
        assert(_currentEvent != null);
        // there should always be (at least) a closeEvent
        assert(_currentEvent.isDummyEvent() == false);

        // eventType is the base reader's field; setting it here keeps it in step with the event
        // that the accessors read.
        eventType = _currentEvent.getEventType();

        return eventType;
    }




    // ----------------------------------------------------------------- //
    // the accessors below delegate to the current event
    // ----------------------------------------------------------------- //
    public int getAttributeCount ()
    {
        // This and the other accessors read the event chosen by the last _next, so each _next call
        // changes their results.
        return _currentEvent.getAttributeCount();
    }

    public String getAttributeNamespace(int index)
    {
        return _currentEvent.getAttributeNamespace(index);
    }


    public String getAttributeLocalName(int index)
    {
        return _currentEvent.getAttributeLocalName(index);
    }

    public String getAttributePrefix(int index)
    {
        return _currentEvent.getAttributePrefix(index);
    }

    public String getAttributeValue(int index)
    {
        return _currentEvent.getAttributeValue(index);
    }
    public int getAttributeAtomicType(int index)
    {
        return this._currentEvent.getAttributeAtomicType(index);

    }
    public Object getAttributeObject(int index)
    {
        return _currentEvent.getAttributeObject(index);
    }

    public Comparable getAttributeNodeId(int index)
    {
        return _currentEvent.getAttributeNodeId(index);
    }


    public int getNamespaceCount()
    {
        return _currentEvent.getNamespaceCount();
    }

    public String getNamespacePrefix(int index)
    {
        return _currentEvent.getNamespacePrefix(index);
    }


    public String getNamespaceURI(int index)
    {
        return _currentEvent.getNamespaceURI(index);
    }


    public int getObjectAtomicType()
    {
        return _currentEvent.getObjectAtomicType();
    }
    public Object getObject()
    {

        return _currentEvent.getObject();
    }

    public String getText()
    {
        return _currentEvent.getText();
    }

    public CharSlice getCharactersArray()
    {
        return _currentEvent.getCharactersArray();
    }



    public Comparable getNodeId()
    {
        return _currentEvent.getNodeId();
    }
    public String getLocalName()
    {
        return _currentEvent.getLocalName();
    }

    public String getNamespaceURI()
    {
        return _currentEvent.getNamespaceURI();
    }

    public String getPrefix()
    {
        return _currentEvent.getPrefix();
    }

    public String getPITarget()
    {
        return _currentEvent.getPITarget();
    }
    public String getPIData()
    {
        return _currentEvent.getPIData();
    }

    public String toString()
    {
        // Before any current event exists, the base class form is used.
        if(_currentEvent != null)
            return _currentEvent.toString();

        return super.toString();
    }

}
