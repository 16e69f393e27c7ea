package com.ellefen.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** Java extension functions (ddtekjava: namespaces), -noext, and resolvers named with -r, -mr and -cr on the Query command line. */
public class ExtensionTest {

  static final String GREET = "declare namespace ext = 'ddtekjava:com.ellefen.xquery.ExtensionTest';"
      + " declare function ext:greet($name as xs:string) as xs:string external;";

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int query(String... args) throws Exception {
    Query query = new Query();
    query.setOut(new PrintStream(out, true));
    query.setErr(new PrintStream(err, true));
    return Licensed.run(() -> query.doQuery(args));
  }

  public static String greet(String name) {
    return "Hello " + name;
  }

  public static org.w3c.dom.Element tag(String xml) throws Exception {
    return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement();
  }

  /** -r: res:NAME is the document &lt;doc&gt;NAME&lt;/doc&gt;. */
  public static class DocResolver implements URIResolver {
    public Source resolve(String href, String base) {
      return href.startsWith("res:") ? new StreamSource(new StringReader("<doc>" + href.substring(4) + "</doc>"), href) : null;
    }
  }

  /** -mr: the library module urn:greeting. */
  public static class ModuleResolver implements ModuleURIResolver {
    public StreamSource[] resolve(String uri, String base, String[] hints) {
      return !"urn:greeting".equals(uri) ? null : new StreamSource[] { new StreamSource(new StringReader(
          "module namespace g = 'urn:greeting'; declare function g:hi($n as xs:string) as xs:string { concat('hi ', $n) };"), "urn:greeting") };
    }
  }

  /** -cr: col:/N (a literal without ":/" would name a database table) holds the documents &lt;item&gt;1&lt;/item&gt; to &lt;item&gt;N&lt;/item&gt;. */
  public static class CollectionResolver implements CollectionURIResolver {
    public Iterator resolve(String href, String base) {
      if (!href.startsWith("col:/"))
        return null;
      List<Source> items = new ArrayList<>();
      for (int i = 1; i <= Integer.parseInt(href.substring(5)); i++)
        items.add(new StreamSource(new StringReader("<item>" + i + "</item>"), "col:item" + i));
      return items.iterator();
    }
  }

  @Test
  public void staticJavaMethod() throws Exception {
    assertEquals(0, query("{" + GREET + " ext:greet('Ann')}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>Hello Ann", out.toString("UTF-8"));
  }

  /** A Java function returning a node is a streamed source; its argument may be a literal as well as a variable. */
  @Test
  public void nodeFunctionWithLiteralArgument() throws Exception {
    assertEquals(0, query("{declare namespace ext = 'ddtekjava:com.ellefen.xquery.ExtensionTest';"
        + " declare function ext:tag($xml as xs:string) as element() external; ext:tag('<a><b>1</b></a>')/b}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><b>1</b>", out.toString("UTF-8"));
  }

  /** A constructor ("new"), an instance method taking its object first, and the overload that fits the declared types. */
  @Test
  public void constructorInstanceAndOverload() throws Exception {
    assertEquals(0, query("{declare namespace sb = 'ddtekjava:java.lang.StringBuilder'; declare namespace math = 'ddtekjava:java.lang.Math';"
        + " declare function sb:new($s as xs:string) as ellefen:javaObject external;"
        + " declare function sb:reverse($o as ellefen:javaObject) as ellefen:javaObject external;"
        + " declare function sb:toString($o as ellefen:javaObject) as xs:string external;"
        + " declare function math:max($a as xs:int, $b as xs:int) as xs:int external;"
        + " (sb:toString(sb:reverse(sb:new('abc'))), math:max(3, 7))}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>cba 7", out.toString("UTF-8"));
  }

  /** An instance method's target declared xs:string is atomized like the other arguments. */
  @Test
  public void instanceTargetIsAtomized() throws Exception {
    assertEquals(0, query("{declare namespace s = 'ddtekjava:java.lang.String';"
        + " declare function s:toUpperCase($x as xs:string) as xs:string external;"
        + " for $b in <bib><book id='a1'/><book id='b2'/></bib>/book return s:toUpperCase($b/@id)}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>A1 B2", out.toString("UTF-8"));
  }

  /** -noext refuses Java functions; a Java function the class lacks is an unknown function. */
  @Test
  public void refusedAndUnknownJavaFunctions() throws Exception {
    assertNotEquals(0, query("-noext", "{" + GREET + " ext:greet('Ann')}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("SA0044") && err.toString("UTF-8").contains("Java functions are not allowed: ext:greet"));
    err.reset();
    assertNotEquals(0, query("{" + GREET.replace("greet", "wave") + " ext:wave('Ann')}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("XPST0017"));
    assertEquals("", out.toString("UTF-8"));
  }

  @Test
  public void resolversFromCommandLine() throws Exception {
    assertEquals(0, query("-r", DocResolver.class.getName(), "-mr", ModuleResolver.class.getName(), "-cr", CollectionResolver.class.getName(),
        "{import module namespace g = 'urn:greeting'; for $d in collection('col:/3') return g:hi(concat(doc('res:Ann')/doc, $d/item))}"));
    assertEquals(err.toString("UTF-8"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>hi Ann1 hi Ann2 hi Ann3", out.toString("UTF-8"));
  }

  /** A resolver class that cannot be loaded, or that does not implement the resolver's interface, is refused. */
  @Test
  public void badResolverClasses() throws Exception {
    assertNotEquals(0, query("-r", "com.ellefen.xquery.NoSuchResolver", "{doc('res:Ann')}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("The Java class cannot be loaded: com.ellefen.xquery.NoSuchResolver"));
    err.reset();
    assertNotEquals(0, query("-mr", DocResolver.class.getName(), "{import module namespace g = 'urn:greeting'; g:hi('Ann')}"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("does not implement com.ellefen.xquery.ModuleURIResolver"));
    assertEquals("", out.toString("UTF-8"));
  }
}
