/*
 * Each test writes a small input under xml-tasks and configures one file task on a freshly
 * initialised Project. It runs execute() and reads the result back as UTF-8 text to check it. The
 * tests cover entity fixing, comment removal, splitting by XPath, filtering, attribute replacement
 * and element stripping.
 */
package dalriza.ant.xml;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.tools.ant.Project;

/**
 * Runs each file task through execute(), as Ant does, on small files written here.
 */
public class XmlFileTasksTest extends TestCase {

	private File dir = new File("xml-tasks");
	private Project project;

	protected void setUp() throws Exception {
		dir.mkdirs();
		project = new Project();
		project.init();
	}

	private File write(String name, String text, String enc) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(enc));
		return f;
	}

	private File write(String name, String text) throws Exception {
		return write(name, text, "UTF-8");
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	public void testFixXmlEntities() throws Exception {
		FixXmlEntitiesTask t = new FixXmlEntitiesTask();
		t.setProject(project);
		// Written in ISO-8859-1 so é is one byte; the expected UTF-8 output keeps é, turns the
		// references &#15; and &#9; into _X15X and _X9X, and leaves &#32; as it is.
		t.setFile(write("entities.xml", "<a>caf\u00e9&#15;x&#9;&#32;</a>", "ISO-8859-1"));
		t.setOutFile(new File(dir, "entities-out.xml"));
		t.setInputEnc("ISO-8859-1");
		t.execute();
		assertEquals("<a>caf\u00e9_X15Xx_X9X&#32;</a>", read(t.getOutFile()).trim());
	}

	public void testRemoveComments() throws Exception {
		RemoveXMLCommentsTask t = new RemoveXMLCommentsTask();
		t.setProject(project);
		t.setFile(write("comments.xml", "<!-- top --><a><!-- in --><b>t\u00f6<!-- deep --></b></a>"));
		t.setOutFile(new File(dir, "comments-out.xml"));
		t.execute();
		String out = read(t.getOutFile());
		assertFalse(out, out.contains("<!--"));
		assertTrue(out, out.contains("<b>t\u00f6</b>"));
	}

	public void testSplitFile() throws Exception {
		SplitFileTask t = new SplitFileTask();
		t.setProject(project);
		// Five items at two per file give three files: items 1 and 2, items 3 and 4, then only
		// item 5 in 3_part.xml. Each name is the file's index, an underscore and the base name.
		t.setFile(write("split.xml", "<r><i n='1'/><i n='2'/><i n='3'/><i n='4'/><i n='5'/></r>"));
		t.setXPath("/r/i");
		t.setItemsPerFile(2);
		t.setOutputDir(dir);
		t.setOutputFileBase("part.xml");
		t.setFileNamesProperty("parts");
		t.execute();
		assertEquals("1_part.xml,2_part.xml,3_part.xml", project.getProperty("parts"));
		String last = read(new File(dir, "3_part.xml"));
		assertTrue(last, last.contains("n=\"5\"") && !last.contains("n=\"4\""));
	}

	public void testXPathFilter() throws Exception {
		XPathFilterTask t = new XPathFilterTask();
		t.setProject(project);
		t.setFile(write("filter.xml", "<r><b x='1'/><b x='2'/><c><b x='1'/></c></r>"));
		t.setOutFile(new File(dir, "filter-out.xml"));
		// Both b elements with x='1', the nested one included, are removed, while the one with
		// x='2' survives.
		t.setXPath("//b[@x='1']");
		t.execute();
		String out = read(t.getOutFile());
		assertFalse(out, out.contains("x=\"1\""));
		assertTrue(out, out.contains("x=\"2\""));
	}

	public void testReplaceAttributeWithExcludeFilter() throws Exception {
		XPathReplaceAttributeTask t = new XPathReplaceAttributeTask();
		t.setProject(project);
		t.setFile(write("attr.xml", "<r><u id='uid=wpsadmin,o=x'/><u id='uid=joe'/><u/></r>"));
		t.setOutFile(new File(dir, "attr-out.xml"));
		t.setXPath("/r/u");
		t.setAttrName("id");
		t.setAttrValue("uid=anon");
		// The filter is matched against the current value: the wpsadmin id is kept and joe's is
		// replaced. The u without an id also gets uid=anon, so that value appears twice.
		t.setExcludeFilter("uid=wpsadmin.*");
		t.execute();
		String out = read(t.getOutFile());
		assertTrue(out, out.contains("uid=wpsadmin,o=x"));
		assertFalse(out, out.contains("uid=joe"));
		assertEquals(2, out.split("uid=anon").length - 1);
	}

	public void testStripElement() throws Exception {
		String xml = "<r><p><a/><keep/><b/><keep/></p><q><keep/></q></r>";
		XPathStripElementTask t = new XPathStripElementTask();
		t.setProject(project);
		t.setFile(write("strip.xml", xml));
		t.setXPath("/r/p/keep");
		// With removeAllExcept the XPath names what stays: the other children of p are dropped,
		// while q, which holds no selected element, is left as it is.
		t.setRemoveAllExcept(true);
		t.setOutFile(new File(dir, "strip-out.xml"));
		t.execute();
		String out = read(t.getOutFile()).replaceAll("\\s", "");
		assertTrue(out, out.contains("<r><p><keep/><keep/></p><q><keep/></q></r>"));

		// without outFile the input file itself is rewritten
		t.setOutFile(null);
		t.setRemoveAllExcept(false);
		t.setXPath("//keep");
		t.execute();
		out = read(t.getFile()).replaceAll("\\s", "");
		assertTrue(out, out.contains("<r><p><a/><b/></p><q/></r>"));
	}
}
