/*
 * Produces the sheet elements of a workbook, one per next call, until every sheet index has been
 * used. Each sheet becomes a start event carrying the sheet name, a nested reader over its rows
 * from RowIterator, and the end event. A fresh formula evaluator is made per sheet and shared by
 * all rows and cells of that sheet.
 */
package com.ellefen.xquery.excel;

import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Iterator over sheet elements in a workbook. 
 */
class SheetIterator extends XMLStreamReaderIterator {
    protected final DocumentContext context;
    private final HSSFWorkbook workbook;
    
    /**
     * Read once when the iterator is built, so sheets added to the workbook later are not visited.
     */
    private final int numberOfSheets;
    private int sheetIx;
    
    public SheetIterator(DocumentContext context, HSSFWorkbook workbook) {
        this.context = context;
        this.workbook = workbook;

        numberOfSheets = workbook.getNumberOfSheets();
        sheetIx = 0;
    }
    

    /**
     * Returns null when all sheets are done; for a workbook with 3 sheets, calls return sheets 0,
     * 1 and 2, then null.
     */
    public XMLStreamReader next() throws XMLStreamException {
        if (sheetIx >= numberOfSheets)
            return null;
        
        String sheetName = workbook.getSheetName(sheetIx);

        List list = new ArrayList();
        StartElement sheetStartElem = new StartElement(context, "sheet", 
                new StartElement.AttributeContextImpl(Arrays.asList(new Object[] { 
                        "name", null, null, sheetName 
                })));
        list.add(sheetStartElem);
        
        HSSFSheet sheet = workbook.getSheetAt(sheetIx);
        // Built from the whole workbook, so formulas that refer to other sheets can still be
        // evaluated.
        HSSFFormulaEvaluator formulaEvaluator = new HSSFFormulaEvaluator(workbook);
        list.add(new IteratingXMLStreamReader(context, new RowIterator(context, sheet.rowIterator(), formulaEvaluator)));
        
        list.add(new EndElement(sheetStartElem));
        
        // Advanced only after the sheet's events are assembled, so sheetIx always names the next
        // sheet to return.
        ++sheetIx;
        return new IteratingXMLStreamReader(context, XMLStreamReaderIterator.iterator(list));
    }
}
