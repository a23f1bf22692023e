/*
 * Runs BetterXmlAccessTask and the client's main against a PortalStandIn child process. It checks
 * the answer written to the output file and what main prints, and the build failures for a
 * malformed request and for a missing input.
 */
package dalriza.xmlaccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BetterXmlAccessTaskTest extends TestCase {

	private File dir = new File("xmlaccess-test");

	protected void setUp() throws Exception {
		dir.mkdirs();
	}

	/**
	 * Every task writes its request to the same request.xml, and a null request deletes that file
	 * so the input is missing.
	 */
	private BetterXmlAccessTask task(String url, String request) throws Exception {
		Project p = new Project();
		p.init();
		BetterXmlAccessTask t = new BetterXmlAccessTask();
		t.setProject(p);
		t.setUser("wpadmin");
		t.setPassword("secret");
		t.setUrl(url);
		File in = new File(dir, "request.xml");
		if (request != null) {
			Files.write(in.toPath(), request.getBytes("UTF-8"));
		} else {
			in.delete();
		}
		t.setInput(in);
		return t;
	}

	public void testSendRequestToPortal() throws Exception {
		PortalStandInProcess portal = new PortalStandInProcess();
		try {
			// The answer echoes the request type and reports the ok status once the request parses
			// and any WARs it names are read.
			BetterXmlAccessTask t = task(portal.getUrl(), "<request type=\"export\"><portal action=\"export\"/></request>");
			File out = new File(dir, "answer.xml");
			t.setOutput(out);
			t.execute();
			String answer = new String(Files.readAllBytes(out.toPath()), "UTF-8");
			assertTrue(answer, answer.contains("<request type=\"export\">"));
			assertTrue(answer, answer.contains("<status element=\"all\" result=\"ok\"/>"));

			try {
				// The portal and request elements are never closed, so this body is not
				// well-formed.
				task(portal.getUrl(), "<request type=\"export\"><portal>").execute();
				fail("a request that is not well-formed must fail the build");
			} catch (BuildException e) {
				assertEquals("xFailed invoking XMLAccess", e.getMessage());
			}
		} finally {
			portal.stop();
		}
	}

	public void testMissingInputFails() throws Exception {
		try {
			// The test expects reading the input to fail before any connection is made, so nothing
			// needs to answer at this URL.
			task("http://127.0.0.1:1/wps/config", null).execute();
			fail("a missing input file must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed reading input from: "));
		}
	}

	public void testClientMainPrintsAnswer() throws Exception {
		// main receives no arguments, so the process listens on fixed port 10040 rather than on a
		// free one.
		PortalStandInProcess portal = new PortalStandInProcess(10040);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			BetterXmlAccessClient.main(new String[0]);
		} finally {
			// System.out is restored before the process is stopped, even when main throws.
			System.setOut(stdout);
			portal.stop();
		}
		assertTrue(printed.toString(), printed.toString().contains("<status element=\"all\" result=\"ok\"/>"));
	}
}
