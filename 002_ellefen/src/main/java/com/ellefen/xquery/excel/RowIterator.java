/*
 * Produces the row elements of one sheet as nested StAX readers. Each next call takes the sheet's
 * next row and returns its start event with a 1-based line attribute, then a reader that pulls the
 * row's cells from CellIterator, then the end event. The formula evaluator from SheetIterator is
 * passed through to every CellIterator.
 */
package com.ellefen.xquery.excel;

import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;

/**
 * Iterator over row elements on a sheet in a workbook. 
 */
class RowIterator extends XMLStreamReaderIterator {
    protected final DocumentContext context;
    private final Iterator/*<HSSFRow>*/ rowIterator;
    
    private final HSSFFormulaEvaluator formulaEvaluator;
    
    public RowIterator(DocumentContext context, Iterator/*<HSSFRow>*/ rowIterator, HSSFFormulaEvaluator formulaEvaluator) {
        this.context = context;
        this.rowIterator = rowIterator;

        this.formulaEvaluator = formulaEvaluator;
    }
    

    /**
     * Returns null when the sheet has no more rows; POI yields only rows that exist, so line
     * numbers can skip.
     */
    public XMLStreamReader next() throws XMLStreamException {
        if (!rowIterator.hasNext())
            return null;
        
        HSSFRow row = (HSSFRow)rowIterator.next();
        
        List list = new ArrayList();
        
        // Row indexes are 0-based, so the first row gives line "1".
        String lineNo = Integer.toString(row.getRowNum() + 1);
        StartElement rowStartElem = new StartElement(context, "row", 
                new StartElement.AttributeContextImpl(Arrays.asList(new Object[] { 
                        "line", null, null, lineNo 
                })));
        list.add(rowStartElem);
        
        // The cells are not built here; the nested reader asks CellIterator for each cell in turn
        // when the stream reaches it.
        list.add(new IteratingXMLStreamReader(context, new CellIterator(context, row, formulaEvaluator)));
        
        list.add(new EndElement(rowStartElem));
        
        // The list holds events and a nested reader side by side, which the iterating reader walks
        // in order.
        return new IteratingXMLStreamReader(context, XMLStreamReaderIterator.iterator(list));
    }
    
}
