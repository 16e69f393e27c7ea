package com.ellefen.xquery.spy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The spy wrappers: switched on by the data source's spyAttributes, they log each call and pass it on. */
public class SpyTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String QUERY = "declare variable $n external; for $i in (1, 2, 3) where $i > $n return $i * 10";

  private String log(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void assertLogged(String log, String... calls) {
    for (String call : calls)
      assertTrue(call + " not in\n" + log, log.contains(call));
  }

  @Test
  public void xqjSpy() throws Exception {
    File file = tmp.newFile("xqj.log");
    String result = Licensed.run(() -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      source.setProperty("spyAttributes", "log=(file)" + file.getPath());
      javax.xml.xquery.XQConnection connection = source.getConnection();
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.xqj.SpyXQConnection);
      try {
        javax.xml.xquery.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        expression.bindInt(new QName("n"), 1, null);
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    assertTrue(result, result.endsWith("20 30"));
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  @Test
  public void ddxq3Spy() throws Exception {
    File file = tmp.newFile("ddxq3.log");
    String result = Licensed.run(() -> {
      com.ellefen.xquery3.xqj.DDXQDataSource source = new com.ellefen.xquery3.xqj.DDXQDataSource();
      source.setSpyAttributes("log=(file)" + file.getPath());
      com.ellefen.xquery3.XQConnection connection = source.getConnection();
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.ddxq3.SpyXQConnection);
      try {
        com.ellefen.xquery3.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        expression.bindInt(new QName("n"), 1, null);
        return expression.executeQuery().getSequenceAsString(null);
      } finally {
        connection.close();
      }
    });
    assertTrue(result, result.endsWith("20 30"));
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  @Test
  public void ddxq2Spy() throws Exception {
    File file = tmp.newFile("ddxq2.log");
    String result = Licensed.run(() -> {
      com.ellefen.xquery.xqj.mediator.DDXQDataSource source = new com.ellefen.xquery.xqj.mediator.DDXQDataSource();
      source.setSpyAttributes("log=(file)" + file.getPath());
      com.ellefen.xquery.XQConnection connection = source.getConnection();
      assertTrue(connection.getClass().getName(), connection instanceof com.ellefen.xquery.spy.ddxq2.SpyXQConnection);
      try {
        com.ellefen.xquery.XQPreparedExpression expression = connection.prepareExpression(QUERY);
        expression.bindInt(new QName("n"), 1);
        return expression.executeQuery().getSequenceAsString();
      } finally {
        connection.close();
      }
    });
    assertTrue(result, result.endsWith("20 30"));
    assertLogged(log(file), "prepareExpression", "bindInt", "executeQuery", "getSequenceAsString", "20 30", "close");
  }

  /** An unknown spy attribute refuses the connection; a failing call is logged and its exception passed on unchanged. */
  @Test
  public void spyRules() throws Exception {
    File file = tmp.newFile("rules.log");
    Licensed.run(() -> {
      com.ellefen.xquery.xqj.DDXQDataSource source = new com.ellefen.xquery.xqj.DDXQDataSource();
      source.setSpyAttributes("log=(file)" + file.getPath() + ";noSuchAttribute=yes");
      try {
        source.getConnection();
        fail("unknown spy attribute");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0020", e.getVendorCode());
      }
      source.setSpyAttributes("log=(file)" + file.getPath());
      javax.xml.xquery.XQConnection connection = source.getConnection();
      javax.xml.xquery.XQExpression expression = connection.createExpression();
      expression.close();
      try {
        expression.executeQuery("1");
        fail("closed expression");
      } catch (javax.xml.xquery.XQException e) {
        assertEquals("XQJ0012", e.getVendorCode());
        assertLogged(log(file), "executeQuery", e.getMessage());
      }
      connection.close();
      return null;
    });
  }
}
