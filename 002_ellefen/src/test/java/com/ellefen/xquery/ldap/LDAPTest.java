package com.ellefen.xquery.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

/** An LDAP search read as XML through the ldap: URI resolver named with -r on the Query command line (server of .ci/run). */
public class LDAPTest {

  static final String SERVER = "ldap://127.0.0.1:3389?auth=simple&amp;principal=cn=admin,dc=example,dc=com&amp;pwd=";

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int query(String q) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return Licensed.run(() -> query.doQuery(new String[] { "-r", LDAPURIResolver.class.getName(), q }));
  }

  @Test
  public void searchJdoe() throws Exception {
    assertEquals(err.toString("UTF-8"), 0, query("{for $i in doc('" + SERVER + "secret&amp;name=ou=people,dc=example,dc=com&amp;filter=uid=jdoe')/ldap/item"
        + " return <p cn='{$i/cn}'>{$i/mail/text()}</p>}"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p cn=\"John Doe\">jdoe@example.com</p>", out.toString("UTF-8"));
  }

  /** hasNext looks ahead without moving the reader: the current event stays the one next returned. */
  @Test
  public void hasNextKeepsEvent() throws Exception {
    XMLStreamReader reader = LDAPFactory.createXMLStreamReader("ldap://x", new javax.naming.directory.BasicAttributes().getAll(), new HashMap());
    assertTrue(reader.hasNext());
    assertEquals(XMLStreamConstants.START_DOCUMENT, reader.getEventType());
    assertEquals(XMLStreamConstants.START_ELEMENT, reader.next());
    assertEquals("ldap", reader.getLocalName());
  }

  /** A second URI resolved by the same resolver closes the directory context of the first. */
  @Test
  public void secondResolveClosesFirstContext() throws Exception {
    LDAPURIResolver resolver = new LDAPURIResolver();
    String uri = "ldap://127.0.0.1:3389?auth=simple&principal=cn=admin,dc=example,dc=com&pwd=secret&name=ou=people,dc=example,dc=com&filter=uid=jdoe";
    java.lang.reflect.Field ctx = LDAPURIResolver.class.getDeclaredField("ctx");
    ctx.setAccessible(true);
    resolver.resolve(uri, null);
    DirContext first = (DirContext) ctx.get(resolver);
    resolver.resolve(uri, null);
    try {
      first.getEnvironment();
      fail("the first context is still open");
    } catch (NamingException e) {
      // closed
    }
  }

  /** A refused bind ends the query with an error. */
  @Test
  public void wrongPassword() throws Exception {
    assertNotEquals(0, query("{doc('" + SERVER + "wrong&amp;name=ou=people,dc=example,dc=com&amp;filter=uid=jdoe')/ldap}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("FODC0002") && err.toString("UTF-8").contains("Invalid Credentials"));
    assertEquals("", out.toString("UTF-8"));
  }
}
