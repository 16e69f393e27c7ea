/*
 * Produces, for one worksheet row, a stream of cell elements, each built as a small StAX reader.
 * Each next call takes the row's next cell, formats its value as text and returns start, text and
 * end events for a cell element with a 1-based column number and a spreadsheet-style name. Formula
 * cells are evaluated with the evaluator shared by the sheet's rows, and date cells are formatted
 * through one static formatter that all instances share.
 */
package com.ellefen.xquery.excel;

import com.ellefen.xquery.vstax.DocumentContext;
import com.ellefen.xquery.vstax.EndElement;
import com.ellefen.xquery.vstax.IteratingXMLStreamReader;
import com.ellefen.xquery.vstax.StartElement;
import com.ellefen.xquery.vstax.Text;
import com.ellefen.xquery.vstax.XMLStreamReaderIterator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.ss.usermodel.CellValue;

/**
 * Iterator over Cell elements in a workbook. 
 */
class CellIterator extends XMLStreamReaderIterator {
    protected final DocumentContext context;
    private final HSSFRow row;
    
    /**
     * POI iterates only the cells physically present in the row, so empty columns produce no cell
     * element and column numbers can skip.
     */
    private final Iterator/*<HSSFCell>*/ cellIterator;

    /**
     * Passed in from SheetIterator, which builds one per sheet; all rows of that sheet share it.
     */
    private final HSSFFormulaEvaluator formulaEvaluator;
    
    public CellIterator(DocumentContext context, HSSFRow row, HSSFFormulaEvaluator formulaEvaluator) {
        this.context = context;
        this.row = row;

        cellIterator = row.cellIterator();
        
        this.formulaEvaluator = formulaEvaluator;
    }
    

    /**
     * Returns null once the row has no more cells, which ends the sequence; otherwise returns a
     * reader over exactly three events for one cell.
     */
    public XMLStreamReader next() throws XMLStreamException {
        if (!cellIterator.hasNext())
            return null;
        
        HSSFCell cell = (HSSFCell)cellIterator.next();
        
        List list = new ArrayList();
        
        // POI column indexes are 0-based; the attribute is 1-based, so index 0 gives column "1".
        String columnNo = Integer.toString(cell.getColumnIndex() + 1);
        String cellName = getName(cell);
        // The attribute list is read in groups of four per attribute, name first and value fourth,
        // with the two middle slots left null.
        StartElement cellStartElem = new StartElement(context, "cell", 
                new StartElement.AttributeContextImpl(Arrays.asList(new Object[] { 
                        "column", null, null, columnNo, 
                        "name", null, null, cellName 
                })));
        list.add(cellStartElem);
        
        String cellString = toString(cell);
        Text text = new Text(context, cellString);
        list.add(text);
        
        list.add(new EndElement(cellStartElem));
        
        // Each cell gets its own iterating reader over the fixed event list, which RowIterator
        // nests between the row's start and end events.
        return new IteratingXMLStreamReader(context, XMLStreamReaderIterator.iterator(list));
    }
    
    
    /**
     * Builds a name such as "A1" from the column index and the row number. For example, index 2 in
     * row index 0 gives "C1", and index 27 in row index 4 gives "AB5".
     */
    private String getName(HSSFCell cell) {
        String col = "";
        int cellIx = cell.getColumnIndex();
        if (cellIx < 26) {
            // Single letter
            col = (char)('A' + cellIx) + col;
        } else {
            // More than one letter: base-26
            int remaining = cellIx;
            // Each pass takes the lowest letter and divides by 26. For index 27 the first pass
            // adds "B" and leaves 1.
            while (remaining >= 26) {
                col = (char)('A' + (remaining % 26)) + col;
                remaining /= 26;
            }
            // The leading letter is offset by one. For index 27 the remainder 1 gives "A", so the
            // result is "AB".
            col = (char)('A' + remaining-1) + col;
        }
        return col + Integer.toString(row.getRowNum() + 1);
    }
    

    
    /**
     * Gives the text content of the cell element according to the stored cell type; formula cells
     * delegate to the CellValue overload after evaluation.
     */
    private String toString(HSSFCell cell) {
        switch (cell.getCellType()) {
        case HSSFCell.CELL_TYPE_ERROR:
            return "#ERR" + cell.getErrorCellValue();
            
        case HSSFCell.CELL_TYPE_STRING:
            return cell.getRichStringCellValue().getString();
            
        case HSSFCell.CELL_TYPE_NUMERIC: {
            // A numeric cell with a date format is shown as a date and time rather than as its
            // serial number.
            if (HSSFDateUtil.isCellDateFormatted(cell)) {
                return formatDateTime(cell.getDateCellValue());
            }
            // Double.toString is used, so 3.0 becomes "3" after the suffix is chopped, 3.5 stays
            // "3.5", and 1.0E10 keeps its exponent form because it does not end in ".0".
            String cellValue = Double.toString(cell.getNumericCellValue());
            // Chop the ".0" if it's integral
            if (cellValue.endsWith(".0"))
                cellValue = cellValue.substring(0, cellValue.length() - 2);
            return cellValue;
        }
            
        case HSSFCell.CELL_TYPE_BOOLEAN:
            return (cell.getBooleanCellValue() ? "true" : "false");

        case HSSFCell.CELL_TYPE_FORMULA:
            // The evaluator returns the computed value, so the formula's result appears in the
            // output, not its source text.
            return toString(formulaEvaluator.evaluate(cell));
            
        case HSSFCell.CELL_TYPE_BLANK:
            return "";

        default:
            return cell.toString();
        }
    }


    /**
     * Mirrors the cell overload for evaluated formula results but has no date check, so a date
     * produced by a formula comes out as its plain serial number.
     */
    private String toString(CellValue cellValue) {
        switch (cellValue.getCellType()) {
        case HSSFCell.CELL_TYPE_ERROR:
            return "#ERR" + cellValue.getErrorValue();
            
        case HSSFCell.CELL_TYPE_STRING:
            return cellValue.getStringValue();
            
        case HSSFCell.CELL_TYPE_NUMERIC: {
            String value = Double.toString(cellValue.getNumberValue());
            // Chop the ".0" if it's integral
            if (value.endsWith(".0"))
                value = value.substring(0, value.length() - 2);
            return value;
        }
            
        case HSSFCell.CELL_TYPE_BOOLEAN:
            return (cellValue.getBooleanValue() ? "true" : "false");
            
        case HSSFCell.CELL_TYPE_BLANK:
            return "";

        default:
            return cellValue.toString();
        }
    }
    

    /**
     * SimpleDateFormat is not thread-safe, and the formatter is a static shared by all instances,
     * so each format call holds its lock.
     */
    private String formatDateTime(Date date) {
        synchronized (AlmostISO8601Formatter) {
            return AlmostISO8601Formatter.format(date);
        }
    }

    
    /**
     * Local time with no zone or fraction of a second; for example a cell dated noon on a given
     * day gives "yyyy-MM-ddT12:00:00" with that day's digits.
     */
    private static DateFormat AlmostISO8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
