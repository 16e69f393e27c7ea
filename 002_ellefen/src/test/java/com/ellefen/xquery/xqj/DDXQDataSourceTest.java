/*
 * Runs a FLWOR query over an XML file through DDXQDataSource's XQJ API and checks the serialized
 * result. A second test checks the indexed JDBC connection setter after the string form has been
 * set. The query test writes its input to a TemporaryFolder file and opens it by file URI.
 */
package com.ellefen.xquery.xqj;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQPreparedExpression;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A FLWOR over an XML file through the XQJ API. */
public class DDXQDataSourceTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void flworThroughXqj() throws Exception {
    File xml = tmp.newFile("books.xml");
    Files.write(xml.toPath(), ("<books><book year='2001'><title>A</title><price>10</price></book>"
        + "<book year='1999'><title>B</title><price>30</price></book>"
        + "<book year='2005'><title>C</title><price>25</price></book></books>").getBytes(StandardCharsets.UTF_8));
    String result = Licensed.run(() -> {
      XQConnection connection = new DDXQDataSource().getConnection();
      try {
        // Prices are 10, 30 and 25, so only B (1999) and C (2005) exceed 20; each becomes a t
        // element whose y attribute holds the book's year.
        XQPreparedExpression expression = connection.prepareExpression("for $b in doc('" + xml.toURI()
            + "')/books/book where $b/price > 20 return <t y=\"{$b/@year}\">{$b/title/text()}</t>");
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    // A leading XML declaration is stripped, so only the two elements are compared.
    assertEquals("<t y=\"1999\">B</t><t y=\"2005\">C</t>", result.replaceFirst("^<\\?xml[^>]*\\?>", ""));
  }

  @Test
  public void connectionByIndexAfterJdbcConnectionsString() {
    DDXQDataSource source = new DDXQDataSource();
    source.setDdxqJdbcConnection(new DDXQJDBCConnection[] {new DDXQJDBCConnection()});
    source.setJdbcConnections("url=jdbc:mysql://localhost:3306/test");
    // After the string setter, writing index 0 must leave an array of exactly one connection.
    source.setDdxqJdbcConnection(0, new DDXQJDBCConnection());
    assertEquals(1, source.getDdxqJdbcConnection().length);
  }
}
