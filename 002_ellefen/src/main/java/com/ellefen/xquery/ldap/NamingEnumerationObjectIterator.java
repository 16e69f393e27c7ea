package com.ellefen.xquery.ldap;

import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.Text;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class iterates over the contents of a javax.naming.NamingEnumeration of
 * javax.naming.directory.SearchResult objects. Each search result is translated to an "item" element
 * with one child element per attribute, holding the attribute's value.
 */
class NamingEnumerationObjectIterator extends XMLStreamReaderIterator {

    /**
     * Must be the same context as the enclosing document, so that every event belongs to one
     * document.
     */
    protected final DocumentContext context;

    // The list of objects we are traversing
    private final NamingEnumeration neItems;

    /**
     * Maps each attribute name to a single shared String instance. It belongs to the resolver and
     * is reused across searches.
     */
    private final Map nameInterning;

    /**
     * Contructor requires a DocumentContext for the List of attributes and The list of items to be translated for
     * every object
     * 
     * @param context - Maintains state for list of attributes 
     * @param neItems - the NamingEnumeration of objects traversed
     * @param nameInterning - map used to share attribute name strings
     */
    public NamingEnumerationObjectIterator(DocumentContext context, NamingEnumeration neItems,
            Map nameInterning) {
        this.context = context;
        this.neItems = neItems;
        this.nameInterning = nameInterning;
    }

    /**
     * next
     * 
     * @return XMLStreamReader over the events of the next search result, or null when there is none
     * @throws XMLStreamException
     */
    public XMLStreamReader next() throws XMLStreamException {
        // Any exception from the enumeration or from the attributes surfaces as an
        // XMLStreamException wrapping the cause.
        try {
            // Start document is generated when the iterator is created. When the first next() is called
            // we check if we have any items to translate

            // are there any records (rows) left to translate
            if (!this.neItems.hasMore()) {
                // A null return tells the combining reader that there are no more items.
                return null;
            }

            // Get the next object
            Object o = this.neItems.next();

            if (o instanceof SearchResult == false) {
                // An entry that is not a SearchResult also ends the sequence. Entries after it are
                // not read.
                return null;
            }

            List iteratorList = new ArrayList();

            // Create an item start tag event for every search result
            StartElement currentElement = new StartElement(context, "item");
            // Example: a result with cn=Ann and uid=ann yields
            // <item><cn>Ann</cn><uid>ann</uid></item>. Child order follows getAll().
            iteratorList.add(currentElement);

            // Get the list of attribute of the current SearchResult object
            NamingEnumeration eAttr = ((SearchResult) o).getAttributes().getAll();
            Attribute currentAttribute = null;
            while (eAttr.hasMore()) {
                currentAttribute = (Attribute) eAttr.next();

                String name = currentAttribute.getID();
                
                // Intern name string
                String internedName = (String)(this.nameInterning.get(name));
                // On first sight a name is stored as its own key. Later results with an equal ID
                // then emit this stored instance.
                if (internedName == null) {
                    internedName = name;
                    this.nameInterning.put(internedName,internedName);
                }
                
                // Attribute.get() returns only one value, so a multi-valued attribute produces a
                // single child element.
                String value = currentAttribute.get().toString();

                // Create an events for every attributes
                StartElement eventName = new StartElement(context, internedName);
                // The attribute ID is used unchanged as the element name.
                iteratorList.add(eventName);

                // Create an text event for the current attribute value
                iteratorList.add(new Text(context, value));

                // Creae an end event for the current attribute name
                iteratorList.add(new EndElement(eventName));
            }
            
            // Create an item end tag event for every search result
            iteratorList.add(new EndElement(currentElement));

            // Combine them and continue on
            return new IteratingXMLStreamReader(context,XMLStreamReaderIterator.iterator(iteratorList));

        } 
        catch (Exception e) {
            throw new XMLStreamException(e);
        }
    }

}
