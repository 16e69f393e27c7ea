package com.ellefen.xquery.ldap;

import com.ellefen.xquery.StAXSource;
import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndDocument;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.LocationImpl;
import com.ellefen.xquery.vstax.StartDocument;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Class used to get a LDAP document handler
 */
final class LDAPFactory {

    /**
     * Create a StAXSource over the results of an LDAP search.
     * 
     * @param items
     *            The NamingEnumeration.
     * @return a StAXSource
     */
    public static StAXSource createEllefenStAXSource(String
            fileName, NamingEnumeration items, Map nameInterning) throws XMLStreamException  {
        
   		// The reader handed to the StAXSource is already positioned on its first event, because
   		// createXMLStreamReader calls next() before returning.
   		return new com.ellefen.xquery.StAXSource(createXMLStreamReader(fileName, items,
   		        nameInterning));
   	}
    
    /**
     * Builds the event sequence <ldap url="fileName"> item* </ldap> inside one document. The
     * iterators are read strictly in the order they are added to iteratorList, so the order of the
     * adds is the document order.
     */
    public static XMLStreamReader createXMLStreamReader(String fileName,
            NamingEnumeration items, Map nameInterning) throws XMLStreamException {
        
        // Create the DocumentContext shared by all events of the document
        DocumentContext context = new DocumentContext(new LocationImpl(fileName));
        
        // Use iterators to produce Events and combine them into a stream.
        List iteratorList = new ArrayList();

        // Ldap start document event
        iteratorList.add(new StartDocument(context));

        // Ldap start element event
        StartElement startEventLdap = new StartElement(context, "ldap",
                new StartElement.AttributeContextImpl(Arrays.asList(new
                        Object[]{"url", null, null, fileName})));
        // This same StartElement instance is passed to the EndElement below, which pairs the
        // closing ldap tag with this opening one.
        iteratorList.add(startEventLdap);
    
        // Yields one item subtree per SearchResult between the ldap start and end tags. It shares
        // the document context and the caller's interning map.
        iteratorList.add(new IteratingXMLStreamReader(context,new NamingEnumerationObjectIterator(context, items,
                nameInterning)));
    
        // Ldap end element event
        iteratorList.add(new EndElement(startEventLdap));
    
        // Ldap end document event
        iteratorList.add(new EndDocument(context));
    
        // Combine the sequence of iterators into one
        XMLStreamReaderIterator finalStreamReaderIterator = XMLStreamReaderIterator.iterator(iteratorList);
    
        // Wrap them into a single IteratingXMLStreamReader. All the iterators in 
        // iteratorList will be used in the order given to read out events
        IteratingXMLStreamReader streamReader = new com.ellefen.xquery.vstax.IteratingXMLStreamReader(context, finalStreamReaderIterator);

        // advance the reader to its first event
        streamReader.next();
        
        // The first event the caller sees is the start document event.
        return streamReader;
   }
    
   /**
    * Only static factory methods are used.
    */
   private LDAPFactory() { /* the constructor is private to avoid instantiation */ }
}
