package com.ellefen.xquery.vstax;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A base class for objects that return XMLStreamReader's, one by one.
 * 
 */
public abstract class XMLStreamReaderIterator {
    /**
     * Gives the next readers of the series or <code>null</code> if the series
     * is finished.
     * 
     * @return The next XMLStreamReader or <code>null</code>.
     * @throws XMLStreamException
     */
    public abstract XMLStreamReader next() throws XMLStreamException;

    /*--------------------------------------------------------------------------
     * Implementation classes.
     * 
     * XMLStreamReaderIterator is a customized Iterator. 
     * It is not derived from 'java.util.Iterator':
     *   - Only the method needed is defined.
     *   - It can throw exceptions.
     *--------------------------------------------------------------------------*/

    /**
     * Get a XMLStreamReaderIterator over the given list.
     * 
     * @param vec List with the XMLStreamReaders.
     * @return An iterator over a List.
     */
    public static XMLStreamReaderIterator iterator(List vec) {
        // toArray with a zero-length typed array returns a new XMLStreamReader[] sized to the
        // list, so the cast holds. An element of another type fails here with ArrayStoreException.
        XMLStreamReader[] arr = (XMLStreamReader[]) vec.toArray(EmptyArray);
        return new ArrayIterator(arr);
    }
    
    /**
     * Get a XMLStreamReaderIterator over the given array.
     * 
     * @param arr Array with the XMLStreamReaders.
     * @return an iterator over an array.
     */
    public static XMLStreamReaderIterator iterator(XMLStreamReader[] arr) {
        // The array is used as given, not copied. A null array gives an empty iteration.
        return new ArrayIterator(arr);
    }
    
    /**
     * One shared instance is enough because a zero-length array has no slots to modify.
     */
    private static final XMLStreamReader[] EmptyArray = new XMLStreamReader[0];
    
    private static class ArrayIterator extends XMLStreamReaderIterator {
        private XMLStreamReader[] arr;
        private int arrIx;
        
        public ArrayIterator(XMLStreamReader[] a) {
            this.arr = a == null ? EmptyArray : a;
            this.arrIx = 0;
        }
        
        public XMLStreamReader next() {
            // Once exhausted, every later call returns null, and arrIx never passes arr.length. A
            // null element in the array also returns null, which looks the same as the end.
            if (arrIx >= arr.length) {
                return null;
            }
            return arr[arrIx++]; 
        }
    }
}
