/*
 * Checks ObjectIdMapper by building two trees of the same shape. In the first, objectids are
 * numbers and uniquename is "U" plus that number. The expected tree already has objectid equal to
 * uniquename. After buildObjIdMap and a remap of objectid on the first tree, both trees must print
 * identically.
 */
package dalriza.ant.xmldiff.util;

import java.util.List;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.jdom.Element;

public class ObjectIdMapperTest extends TestCase {

  /**
   * Both counters number elements in creation order within one test instance, so the nth element
   * created in each tree gets the same number.
   */
  private int counter;

  private int facitCounter;

  public static void main(String[] args) {
    TestRunner.run(ObjectIdMapperTest.class);
  }

  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Creates a new ObjectIdMapperTest object.
   * 
   * @param name
   */
  public ObjectIdMapperTest(String name) {
    super(name);
  }

  /**
   * The first call gives objectid "0" and uniquename "U0". A null list leaves the element
   * unattached, as used for the root.
   */
  public Element addElement(List list, String name) {
    Element e = new Element(name);
    String id = counter + "";
    counter++;
    e.setAttribute("objectid", id);
    e.setAttribute("uniquename", "U" + id);
    if (list != null)
      list.add(e);
    return e;
  }

  public Element addFacitElement(List list, String name) {
    Element e = new Element(name);
    String id = facitCounter + "";
    facitCounter++;
    e.setAttribute("objectid", "U" + id);
    e.setAttribute("uniquename", "U" + id);
    if (list != null)
      list.add(e);
    return e;
  }

  /**
   * Builds a root, six aa children, and three bb under the fourth aa. testRemap must create its
   * tree in the same order so the numbers line up.
   */
  public Element makeFacit() {
    Element root = addFacitElement(null, "root");
    addFacitElement(root.getChildren(), "aa");
    addFacitElement(root.getChildren(), "aa");
    addFacitElement(root.getChildren(), "aa");
    Element aa = addFacitElement(root.getChildren(), "aa");
    addFacitElement(root.getChildren(), "aa");
    addFacitElement(root.getChildren(), "aa");
    addFacitElement(aa.getChildren(), "bb");
    addFacitElement(aa.getChildren(), "bb");
    addFacitElement(aa.getChildren(), "bb");
    return root;
  }

  public final void testRemap() throws Exception {
    ObjectIdMapper mapper = new ObjectIdMapper();

    Element f = makeFacit();

    Element root = addElement(null, "root");
    addElement(root.getChildren(), "aa");
    addElement(root.getChildren(), "aa");
    addElement(root.getChildren(), "aa");
    Element aa = addElement(root.getChildren(), "aa");
    addElement(root.getChildren(), "aa");
    addElement(root.getChildren(), "aa");
    addElement(aa.getChildren(), "bb");
    addElement(aa.getChildren(), "bb");
    addElement(aa.getChildren(), "bb");

    mapper.buildObjIdMap(root);
    // Remapping objectid itself turns each "n" into "Un" through the map built above, root
    // included, which makes the tree equal to the expected one.
    mapper.remap("objectid", root);

    String s = JDomUtils.elemToString(root);
    String s2 = JDomUtils.elemToString(f);
    // The comparison is on serialized text, so element order and attributes must match exactly.
    assertEquals(s2, s);
  }
}
