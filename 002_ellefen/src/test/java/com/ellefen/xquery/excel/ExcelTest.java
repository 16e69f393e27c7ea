/*
 * Writes a small .xls workbook with Apache POI into a temporary folder and queries it through the
 * Query command line. ExcelURIResolver is named after -r, so doc('excel:...') resolves to the
 * workbook as XML. Output and error text go to per-test buffers that the assertions read, and each
 * query runs under Licensed.run.
 */
package com.ellefen.xquery.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An .xls workbook read as XML through the excel: URI resolver named with -r on the Query command line. */
public class ExcelTest {

  /**
   * TemporaryFolder gives each test a fresh directory that is removed afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int query(String q) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    // The query text is the last argument; the return value is the command's exit code, which the
    // tests treat as 0 on success.
    return Licensed.run(() -> query.doQuery(new String[] { "-r", ExcelURIResolver.class.getName(), q }));
  }

  private String workbook() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet("Prices");
    HSSFRow head = sheet.createRow(0);
    head.createCell(0).setCellValue("item");
    head.createCell(1).setCellValue("price");
    HSSFRow pen = sheet.createRow(1);
    pen.createCell(0).setCellValue("pen");
    pen.createCell(1).setCellValue(3);
    HSSFRow ink = sheet.createRow(3);          // row 3 left out: line numbers keep the gap
    ink.createCell(0).setCellValue("ink");
    ink.createCell(1).setCellValue(2.5);
    // Index 27 is column AB; B2*B4 is 3 * 2.5, which the expected output shows as 7.5 at AB4,
    // column 28.
    ink.createCell(27).setCellFormula("B2*B4");
    // Created after column 27, yet expected before AB4, so cells come out in column order, not
    // creation order.
    ink.createCell(2).setCellValue(true);
    wb.createSheet("Empty");
    File file = tmp.newFile("prices.xls");
    try (OutputStream os = new FileOutputStream(file)) {
      wb.write(os);
    }
    // The URI path is absolute and slash-separated, ready to append after excel:.
    return file.toURI().getPath();
  }

  @Test
  public void cellsOfWorkbook() throws Exception {
    String xls = workbook();
    assertEquals(err.toString("UTF-8"), 0, query("{let $w := doc('excel:" + xls + "')/workbook return"
        + " (string-join($w/sheet/@name, ','), for $c in $w/sheet[1]/row/cell return concat($c/../@line, ':', $c/@name, '/', $c/@column, '=', $c))}"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>Prices,Empty 1:A1/1=item 1:B1/2=price 2:A2/1=pen 2:B2/2=3"
        + " 4:A4/1=ink 4:B4/2=2.5 4:C4/3=true 4:AB4/28=7.5", out.toString("UTF-8"));
  }

  /** A workbook that cannot be opened ends the query with an error, not an empty document. */
  @Test
  public void missingWorkbook() throws Exception {
    assertNotEquals(0, query("{doc('excel:" + new File(tmp.getRoot(), "none.xls").toURI().getPath() + "')/workbook}"));
    // FODC0002 is the XQuery error code for a resource doc() cannot retrieve, and the message must
    // name the file.
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("FODC0002") && err.toString("UTF-8").contains("none.xls"));
    assertEquals("", out.toString("UTF-8"));
  }
}
