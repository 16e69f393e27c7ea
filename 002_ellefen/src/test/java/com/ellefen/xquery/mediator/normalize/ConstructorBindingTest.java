package com.ellefen.xquery.mediator.normalize;

import static org.junit.Assert.assertEquals;

import com.ellefen.xquery.Licensed;
import com.ellefen.xquery.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Constructor names and contents bound to let variables for the tagger, over an XML document. */
public class ConstructorBindingTest {

  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file;
  private String each;

  @Before
  public void data() throws Exception {
    File f = tmp.newFile("e.xml");
    Files.write(f.toPath(), "<es><e><id>1</id><name>a b</name></e><e><id>2</id><name>c</name></e></es>".getBytes(StandardCharsets.UTF_8));
    file = f.getPath();
    each = "for $e in doc('" + file + "')//e return ";
  }

  private String query(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Integer rc = Licensed.run(() -> {
      Query query = new Query();
      query.setOut(new PrintStream(out, true));
      query.setErr(new PrintStream(err, true));
      return query.doQuery(args);
    });
    assertEquals(err.toString("UTF-8"), Integer.valueOf(0), rc);
    return out.toString("UTF-8");
  }

  /** A sequence as the value of an attribute, text, comment or PI is atomized with spaces between items. */
  @Test
  public void sequenceValue() throws Exception {
    assertEquals(XML + "<r a=\"1 a b\">1 a b<!--1 a b--><?p 1 a b?></r><r a=\"2 c\">2 c<!--2 c--><?p 2 c?></r>",
        query("{" + each + "<r>{attribute a {$e/id, $e/name}, text {$e/id, $e/name}, comment {$e/id, $e/name},"
            + " processing-instruction p {$e/id, $e/name}}</r>}"));
  }

  /** Empty content gives an empty attribute value and no text node. */
  @Test
  public void emptyValue() throws Exception {
    assertEquals(XML + "<r a=\"\"/><r a=\"\"/>", query("{" + each + "<r>{attribute a {()}, text {()}}</r>}"));
  }

  /** The single path content of a comment or processing instruction. */
  @Test
  public void commentAndPIContent() throws Exception {
    assertEquals(XML + "<!--a b--><?p a b?><!--c--><?p c?>",
        query("{" + each + "(comment {$e/name}, processing-instruction p {$e/name})}"));
  }

  /** Element, attribute and PI names computed from the document. */
  @Test
  public void computedNames() throws Exception {
    assertEquals(XML + "<e1 a1=\"a b\"><?p1 1?></e1><e2 a2=\"c\"><?p2 2?></e2>",
        query("{" + each + "element {concat('e', $e/id)} {attribute {concat('a', $e/id)} {$e/name},"
            + " processing-instruction {concat('p', $e/id)} {$e/id}}}"));
  }

  /** Adjacent enclosed expressions of a direct attribute join without a space, the items of one with spaces. */
  @Test
  public void multiPartDirectAttribute() throws Exception {
    assertEquals(XML + "<r a=\"1a b\" b=\"1 2-yc\"/>",
        query("-s", file, "{<r a=\"{/es/e[1]/id}{/es/e[1]/name}\" b=\"{/es/e/id, ()}-{<x>y</x>}{()}{/es/e[2]/name}\"/>}"));
  }

  /** A document constructor over a bound path. */
  @Test
  public void documentConstructor() throws Exception {
    assertEquals(XML + "<r><id>1</id></r><r><id>2</id></r>", query("{" + each + "document {<r>{$e/id}</r>}}"));
  }
}
