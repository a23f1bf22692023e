/*
 * Tests PortletTask's request building and its execute flow with JUnit 3. The makeRequest tests
 * feed descriptor resources with different flag combinations and compare the request text with
 * expected XML resources read by getResourceAsString; a few only write or print the request.
 * installTask packs a descriptor into a WAR in a fresh directory and configures a task against a
 * PortalStandInProcess or an unused port. The two execute tests check the printed response, the
 * request files written and that the file server was stopped.
 */
package dalriza.ant.portlet;

import dalriza.xmlaccess.PortalStandInProcess;
import dalriza.xmlaccess.XmlAccessRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class PortletTaskTest extends TestCase {

	public static void main(String[] args) {
		TestRunner.run(PortletTaskTest.class);
	}
	
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public PortletTaskTest(String name) {
		super(name);
	}


	/**
	 * Reads a classpath resource next to the class of context. Each line ends with "\r\n", the
	 * line separator that the request's XMLOutputter writes.
	 */
	static public String getResourceAsString(String resourceName, Object context ) throws IOException {
		BufferedReader br = null;
		InputStream sq = null;
		
		try {
				// A missing resource gives null here, so InputStreamReader throws
				// NullPointerException; the finally block's own NullPointerException from
				// br.close() is swallowed, and the first one reaches the caller.
				sq = context.getClass().getResourceAsStream (resourceName);
				br  = new BufferedReader(new InputStreamReader(sq));
				
				
				StringBuffer res = new StringBuffer();
				for(String line = br.readLine(); line !=null; line = br.readLine()){
					res.append(line+"\r\n");
				}
				return res.toString();
		}
		finally {
			try {
			br.close();
			sq.close();
			}catch(NullPointerException e){
				// ok
			} catch (IOException e) {
				// ok
			}
		}
	}

	
	/**
	 * Test request install
	 */
	public void testMakeRequestInstall() throws Exception {
		 // Arguments: remove false, includeUrl true, not predeployed, no context root, no
		 // uniqueName, unique names set, no display name. The request's text must match the
		 // expected file exactly, including line ends.
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-portlet.xml"),
				 				"remote.war", false, true, false, null, null, true, null);
		 String facit = getResourceAsString("test-portlet-install.xml", this);
		 
		 String r = req.toString();
		 
		 assertEquals( r  , facit);
	}
	
	/**
	 * Test request activate
	 */
	public void testMakeRequestActivate() throws Exception {
		 // Only includeUrl differs from the install test, matching the second request that execute
		 // sends.
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-portlet.xml"),
				 				"remote.war", false, false, false, null, null, true, null);
		 String facit = getResourceAsString("test-portlet-activate.xml", this);
		 
		 String r = req.toString();
		 
		 assertEquals( r  , facit);
	}
	
	/**
	 * Test request remove
	 */
	public void testMakeRequestDelete() throws Exception {
		 // remove is true, so only web app entries are expected in the request.
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-portlet.xml"),
				 				"remote.war", true, false, false, null, null, true, null);
		 String facit = getResourceAsString("test-portlet-delete.xml", this);
		 
		 String r = req.toString();
		 
		 assertEquals( r  , facit);
	}
	
	/**
	 * Test request predeploy
	 */
	public void testMakeRequestPredeploy() throws Exception {
		 // predeployed is true with context root ngpdm; the request is written to a fixed path and
		 // nothing is asserted.
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-portlet.xml"),
				 				"remote.war", false, false, true, "ngpdm", null, true, null);
		 
		 
		 req.writeToFile("C:\\tmp\\out.xml");
		 
		 String facit = getResourceAsString("test-portlet-delete.xml", this);
		 
		 String r = req.toString();
	}
	
	
	
	/**
	 * Test request install BB (multiple servlets)
	 */
	public void testMakeRequestBB() throws Exception {
		 // Builds, writes and prints the request without comparing it.
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-bb-portlet.xml"),
				 				"remote.war", false, true, false, null, null, true, null);
		 
		 
		 
		 req.writeToFile("C:\\tmp\\out.xml");
		
		 String facit = getResourceAsString("test-bb-portlet.xml", this);
		 
		 String r = req.toString();
		 System.out.println(r);
	}
	
	/**
	 * Test that a uniqueName together with multiple portlets fails
	 */
	public void testUniqueName() throws Exception {
		// Passes only if makeRequest throws a RuntimeException mentioning more than one portlet,
		// the check makeRequest168 makes when a uniqueName meets several portlets.
		try{
			XmlAccessRequest req = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("test-bb-portlet.xml"),
									"remote.war", false, true, false, null, "foo", true, null);
			 
			 
			 
			 req.writeToFile("C:\\tmp\\out.xml");
			
			 String facit = getResourceAsString("test-bb-portlet.xml", this);
			 
			 String r = req.toString();
			 System.out.println(r);
		}catch(RuntimeException e){
			assertTrue(e.getMessage(), e.getMessage().contains("more than one portlet"));
			return;
		}
		fail("No exception when multiple portlets AND uniqueName");
	}
	
	/**
	 * Test request with uniqueName for a single JSR 168 portlet
	 */
	public void testUniqueName2() throws Exception {
		 // A single portlet with uniqueName foo and display name FOOO; both texts are trimmed
		 // before comparison.
		 XmlAccessRequest r = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("test-single-portlet168.xml"),
									"remote.war",
									false, true, false, null, "foo", true, "FOOO");

		 String facit = getResourceAsString("test-portlet168-uniquename-facit.xml", this);

		 String rr = r.toString();
		 assertEquals(rr.trim(), facit.trim());
	}
	
	
	/**
	 * Test request JSR 168
	 */
	public void testMakeRequest168() throws Exception {
		 XmlAccessRequest r = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("test-portlet168.xml"),
									"remote.war",
									false, true, false, null, null, true, null);

		 String facit = getResourceAsString("test-portlet168-facit.xml", this);

		 String rr = r.toString();
		 assertEquals(rr.trim(), facit.trim());
	}
	
	
	/**
	 * Test request JSR 286
	 */
	public void testMakeRequest268() throws Exception {
		 XmlAccessRequest r = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("portlet-jsr286.xml"),
									"remote.war",
									false, true, false, null, null, true, null);

		 String facit = getResourceAsString("portlet-jsr286-facit.xml", this);

		 String rr = r.toString();
		 assertEquals(rr.trim(), facit.trim());
	}
	

	
	
	
	/**
	 * setUniqueNames is false, the value execute passes when noUniqueNames is set.
	 */
	public void testMakeRequest168NoUniqueNames() throws Exception {
		 XmlAccessRequest r = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("test-portlet168.xml"),
									"remote.war",
									false, true, false, null, null, false, null);

		 String facit = getResourceAsString("test-portlet168-nounique-facit.xml", this);

		 String rr = r.toString();
		 assertEquals(rr.trim(), facit.trim());
	}
	
	
	public void testGetIp() throws Exception{
		
	}
	
	/**
	 * A WAR holding test-portlet168.xml as WEB-INF/portlet.xml, and a task set up to install it.
	 */
	private PortletTask installTask(File dir, String url) throws Exception {
		// Earlier files are deleted so each test sees only the WAR and the files its own run
		// writes.
		dir.mkdirs();
		File[] earlier = dir.listFiles();
		for (int i = 0; i < earlier.length; i++) earlier[i].delete();
		File war = new File(dir, "weather.war");
		// The WAR holds only WEB-INF/portlet.xml, the one entry getPortletXmlFromWar reads.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		zip.putNextEntry(new ZipEntry("WEB-INF/portlet.xml"));
		InputStream in = getClass().getResourceAsStream("test-portlet168.xml");
		zip.write(in.readAllBytes());
		in.close();
		zip.close();
		Project p = new Project();
		p.init();
		PortletTask t = new PortletTask();
		t.setProject(p);
		t.setUser("wpadmin");
		t.setPassword("secret");
		t.setUrl(url);
		t.setLocalWar(war);
		// A free port for the task's file server, so it can be probed after the task ends.
		t.setHttpPort(new Integer(PortalStandInProcess.freePort()));
		// A zero wait keeps the activate request but skips the sleep.
		t.setClusterSyncWaitSeconds(new Integer(0));
		// Request files land next to the WAR, which the file-count assertions rely on.
		t.setOutputDir(dir);
		return t;
	}
	
	/**
	 * Install with no remoteWar: the portal downloads the WAR from the task's file server.
	 */
	public void testInstallThroughFileServer() throws Exception {
		File dir = new File("portlet-install");
		PortalStandInProcess portal = new PortalStandInProcess();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PortletTask t = installTask(dir, portal.getUrl());
		try {
			// execute prints the portal's responses to System.out, so it is captured here;
			// restoring it in finally keeps later output visible.
			System.setOut(new PrintStream(printed, true));
			t.execute();
		} finally {
			System.setOut(stdout);
			portal.stop();
		}
		long size = t.getLocalWar().length();
		// The printed response must state the local WAR's size in the form ': N bytes -->'.
		assertTrue(printed.toString(), printed.toString().contains(": " + size + " bytes -->"));
		String[] names = dir.list();
		Arrays.sort(names);
		// Sorted, the names are activate-request-*, install-request-* and weather.war, in that
		// order.
		assertEquals(3, names.length);
		assertTrue(names[0], names[0].startsWith("activate-request-"));
		assertTrue(names[1], names[1].startsWith("install-request-"));
		try {
			// A refused connection on the file server's port shows that execute's finally block
			// stopped the server.
			new Socket("127.0.0.1", t.getHttpPort().intValue()).close();
			fail("the file server must be stopped after the task");
		} catch (IOException e) {
			// stopped
		}
	}
	
	/**
	 * With run="false" the requests are written but nothing is sent, so no portal is needed.
	 */
	public void testRunFalseAndMissingWar() throws Exception {
		File dir = new File("portlet-norun");
		// The URL points at a free port with nothing listening, which works because run is false.
		PortletTask t = installTask(dir, "http://127.0.0.1:" + PortalStandInProcess.freePort() + "/wps/config");
		t.setRun(false);
		t.execute();
		// Both request files plus the WAR: clusterSync defaults to true, so the activate request
		// is written too.
		assertEquals(3, dir.list().length);
		
		t.setLocalWar(null);
		try {
			t.execute();
			fail("a missing localWar must fail the build");
		} catch (BuildException e) {
			// execute wraps validateArgs's BuildException in BuildException("Failed", cause),
			// hence the getCause().
			assertEquals("Failed. localWar must be specified", e.getCause().getMessage());
		}
	}
	
	

}
