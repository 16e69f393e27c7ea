/*
 * Builds the StAX reader for a whole workbook: the start of the document, a workbook element named
 * after the resource, the sheet elements from SheetIterator, then the closing events. Sheets, rows
 * and cells come from nested iterators, so their elements are produced as the reader advances
 * rather than all at once. Both public methods take a resource name that serves as the location of
 * the document and the workbook's name attribute.
 */
package com.ellefen.xquery.excel;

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

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Builds StAX readers over a workbook loaded with POI's usermodel API. 
 */
final class WorkbookFactory {

    private WorkbookFactory() { }
    
    /**
     * Wraps the reader in the project's StAXSource, the form ExcelURIResolver returns.
     */
    public static StAXSource createEllefenStAXSource(String resourceName, HSSFWorkbook workbook) throws XMLStreamException {
        return new StAXSource(createXMLStreamReader(resourceName, workbook));
    }
    
    /**
     * The returned reader already stands on the StartDocument event, as a freshly created StAX
     * reader does.
     */
    public static XMLStreamReader createXMLStreamReader(String resourceName, HSSFWorkbook workbook) throws XMLStreamException {
        DocumentContext context = new DocumentContext(new LocationImpl(resourceName));

        List list = new ArrayList();
        list.add(new StartDocument(context));
        
        // Create the workbook element
        StartElement workbookStartElem = new StartElement(context, "workbook", 
                new StartElement.AttributeContextImpl(Arrays.asList(new Object[] { 
                        "name", null, null, resourceName 
                })));
        // The sheet reader goes between this start event and its matching end event, so every
        // sheet becomes a child of the workbook element.
        list.add(workbookStartElem);
        
        // Now add the sheet elements
        list.add(new IteratingXMLStreamReader(context, new SheetIterator(context, workbook)));
        
        list.add(new EndElement(workbookStartElem));
        list.add(new EndDocument(context));
        
        IteratingXMLStreamReader reader = new IteratingXMLStreamReader(context, XMLStreamReaderIterator.iterator(list));
        // Without this step the reader would not yet stand on any event, so callers expecting
        // StartDocument as the current event would not see it.
        reader.next();  // position on StartDocument
        return  reader;
    }

}
