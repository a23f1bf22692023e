/*
 * Unit tests for XmlDiffEngine's static insert-position helpers,
 * BaseElementHandler.stripAttributesForDelete and EquivalenceIdentityElementHandler applicability.
 * Each insert-position case follows the same order. It builds a root's children around a target X
 * and captures computeFollowingSiblingsSortOrder for that target while it is still attached. It
 * then detaches the target and asks findInsertPos where a fresh X belongs.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;
import dalriza.ant.xmldiff.util.JDomUtils;

import java.util.List;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.jdom.Element;

public class BaseElementHandlerTest extends TestCase {
    /**
     * Creates a new BaseElementHandlerTest object.
     */
    public BaseElementHandlerTest(String arg0) {
        super(arg0);
    }

    public void testInsertInCorrecPos() throws Exception {
        Element root = new Element("root");
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("bar"));
        Element t = new Element("X");
        root.getChildren().add(new Element("X"));
        root.getChildren().add(t);
        root.getChildren().add(new Element("X"));
        root.getChildren().add(new Element("aaa"));
        root.getChildren().add(new Element("aaa"));
        root.getChildren().add(new Element("aaa"));

        // The children are foo, foo, bar, X, t, X, aaa, aaa, aaa, so t sits at index 4 with an X
        // on each side. After the detach, the expected position is 3.
        List s = XmlDiffEngine.computeFollowingSiblingsSortOrder(t);
        t.detach();

        long p = XmlDiffEngine.findInsertPos(root, new Element("X"), s);
        assertEquals(3, p);
    }

    public void testInsertInCorrecPos2() throws Exception {
        Element root = new Element("root");
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("bar"));
        Element t = new Element("X");
        root.getChildren().add(t);

        List s = XmlDiffEngine.computeFollowingSiblingsSortOrder(t);
        t.detach();

        long p = XmlDiffEngine.findInsertPos(root, new Element("X"), s);
        // Here t was the last child, with no following siblings, and the expected result is -1.
        assertEquals(-1, p);
    }

    public void testInsertInCorrecPos3() throws Exception {
        Element root = new Element("root");

        Element t = new Element("X");
        root.getChildren().add(t);
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("bar"));
        List s = XmlDiffEngine.computeFollowingSiblingsSortOrder(t);
        t.detach();

        long p = XmlDiffEngine.findInsertPos(root, new Element("X"), s);
        // The target was the first child, ahead of foo, foo and bar, so the expected position is
        // 0.
        assertEquals(0, p);
    }

    public void testInsertInCorrecPos4() throws Exception {
        Element root = new Element("root");
        Element t = new Element("X");
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(new Element("foo"));
        root.getChildren().add(t);

        List s = XmlDiffEngine.computeFollowingSiblingsSortOrder(t);
        t.detach();

        long p = XmlDiffEngine.findInsertPos(root, new Element("X"), s);
        // As in the second case the target was last, this time after four foo siblings, and -1 is
        // again expected.
        assertEquals(-1, p);
    }

    public void testStripAttributesForDelete()
        throws Exception {

        Element e = new Element("X");
        e.setAttribute("aaa", "1");
        e.setAttribute("bbb", "1");
        e.setAttribute("ccc", "1");
        e.setAttribute("action", "delete");
        e.setAttribute("objectid", "_EW_SDSASA_SD");
        e.setAttribute("uniquename", "aaa.bbb.unique");

        BaseElementHandler.stripAttributesForDelete(e);

        // Only action, objectid and uniquename remain, while aaa, bbb and ccc are removed.
        assertEquals(
            "<X action=\"delete\" objectid=\"_EW_SDSASA_SD\" uniquename=\"aaa.bbb.unique\" />",
            JDomUtils.elemToString(e));
    }

    /**
     * The equivalence handler applies to any element name.
     */
    public void testEquivalenceHandlerIsApplicable() throws Exception {
        // The engine is passed as null, which works because isApplicable only checks the element
        // name and the empty id attribute list.
        assertTrue(new EquivalenceIdentityElementHandler("t").isApplicable(null, new Element("access-control")));
    }

    /**
     * Runs this suite directly with the JUnit text runner.
     */
    public static void main(String[] args) {
        TestRunner.run(BaseElementHandlerTest.class);
    }

    protected void setUp()
        throws Exception {
        super.setUp();
    }

    protected void tearDown()
        throws Exception {
        super.tearDown();
    }
}
