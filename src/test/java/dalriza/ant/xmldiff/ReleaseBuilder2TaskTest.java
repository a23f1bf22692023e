/*
 * Runs ReleaseBuilder2Task on old and new XML inputs, taken from test resources or written here.
 * It checks the delta in the result file, the log file and the build failure on a missing input.
 * task() gives each test a fresh Project and the three file settings it starts from.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ReleaseBuilder2TaskTest extends TestCase {

	private File dir = new File("releasebuilder");

	private File testcase(String name) throws Exception {
		// Resolves a resource next to this class through its URI to a File, which works only while
		// the resources lie in a directory rather than inside a jar.
		return new File(getClass().getResource("testcases/" + name).toURI());
	}

	private ReleaseBuilder2Task task(String scenario) throws Exception {
		dir.mkdirs();
		Project p = new Project();
		p.init();
		ReleaseBuilder2Task t = new ReleaseBuilder2Task();
		t.setProject(p);
		t.setOldInput(testcase(scenario + "/old.xml"));
		t.setNewInput(testcase(scenario + "/new.xml"));
		t.setResultFile(new File(dir, scenario + "-delta.xml"));
		return t;
	}

	public void testDeltaAndLogFile() throws Exception {
		ReleaseBuilder2Task t = task("contentnodes");
		t.setLogFile(new File(dir, "contentnodes.log"));
		t.setShowDiff(true);
		t.setLogUnchanged(true);
		t.execute();
		JDomUtils u = new JDomUtils();
		// Both the expected delta and the result are parsed and reserialised with JDomUtils, so
		// they are compared as that output rather than byte for byte.
		assertEquals(JDomUtils.output(u.getInput(testcase("contentnodes/delta.xml"))),
				JDomUtils.output(u.getInput(t.getResultFile())));
		String log = new String(Files.readAllBytes(t.getLogFile().toPath()), "UTF-8");
		// With showDiff and logUnchanged set, the log starts with an InNew entry. It reports
		// unchanged elements by their key attributes, shows old values such as old-DDD and ends
		// its run with the engine summary.
		assertTrue(log, log.startsWith("InNew: "));
		assertTrue(log, log.contains("uniquename=ex.page.home: objectid=A1,] is unchanged"));
		assertTrue(log, log.contains("old-DDD"));
		assertTrue(log, log.contains("== XmlDiff Engine Summary =="));
	}

	/**
	 * Parsed with Xerces, whose DOM may order attributes differently; the virtual portal's
	 * context is located by its old objectid.
	 */
	public void testVirtualPortalWithXerces() throws Exception {
		ReleaseBuilder2Task t = task("virtualportal");
		t.setVirtualPortal("retail");
		t.setLoadWithXerces(true);
		t.execute();
		String res = new String(Files.readAllBytes(t.getResultFile().toPath()), "UTF-8");
		assertTrue(res, res.contains("action=\"locate\""));
		assertTrue(res, res.contains("objectid=\"VP_old\""));
		assertTrue(res, res.contains("objectid=\"M2\"") && !res.contains("objectid=\"M1\""));
	}

	/**
	 * Non-ASCII text is written in UTF-8, the encoding the result declares, whatever the platform
	 * charset; an old context without a uniquename leaves the located one without it.
	 */
	public void testNonAsciiAndOldContextWithoutUniqueName() throws Exception {
		ReleaseBuilder2Task t = task("virtualportal");
		// The first %s takes the context's identifying attributes and the second the mapping
		// label; the old context gets only objectid VP_old, the new one VP_new with uniquename vp.
		String doc = "<request><portal action=\"locate\"><url-mapping-context action=\"update\" label=\"retail\" %s>"
				+ "<url-mapping action=\"update\" label=\"%s\" objectid=\"M1\"/></url-mapping-context></portal></request>";
		t.setOldInput(new File(dir, "vp-old.xml"));
		t.setNewInput(new File(dir, "vp-new.xml"));
		Files.write(t.getOldInput().toPath(), String.format(doc, "objectid=\"VP_old\"", "a").getBytes("UTF-8"));
		Files.write(t.getNewInput().toPath(), String.format(doc, "objectid=\"VP_new\" uniquename=\"vp\"", "G\u00f6teborg").getBytes("UTF-8"));
		t.setVirtualPortal("retail");
		t.execute();
		String res = JDomUtils.output(new JDomUtils().getInput(t.getResultFile()));
		assertTrue(res, res.contains("label=\"G\u00f6teborg\""));
		// The result keeps the old objectid and, because the old context had no uniquename,
		// carries none at all.
		assertTrue(res, res.contains("objectid=\"VP_old\"") && !res.contains("uniquename"));
	}

	public void testMissingInputFails() throws Exception {
		ReleaseBuilder2Task t = task("contentnodes");
		t.setOldInput(new File(dir, "missing.xml"));
		try {
			t.execute();
			fail("a missing input must fail the build");
		} catch (BuildException e) {
			assertEquals("Build failed reading input files", e.getMessage());
		}
	}
}
