package drarolix.wsadmin;

import java.io.File;

import org.apache.tools.ant.BuildFileTest;

/**
 * just tests using an Ant File if all works
 * 
 *
 */
public class WsAdminTaskTest extends BuildFileTest{
	
	
	public WsAdminTaskTest(String arg0) {
		super(arg0);
	}

	protected void setUp() throws Exception {
		super.setUp();
		
		// Loads test.xml from the classpath and configures the Ant project from its absolute path.
		String file = getResource("test.xml").getFile();
		
		System.out.println(file);
		
		File f = new File(file);
		System.out.println(f.getAbsolutePath());
		
		configureProject(f.getAbsolutePath());
	}

	public void testRun() throws Exception {
		
		System.out.println("=============");
		// Runs target t of test.xml: its script records two results, which arrive under the prefix.
		executeTarget("t");
		
		
		
		System.out.println(getOutput());
		System.out.println(getFullLog());
		assertEquals("cell01", getProject().getProperty("ws.cell"));
		assertEquals("2", getProject().getProperty("ws.nodes"));
		
	}

	/**
	 * Without a resultPrefix the keys load as they are; '$' and '\' reach the script unchanged, and
	 * no options leave no "null" in the launcher.
	 */
	public void testNoPrefixNoOptions() throws Exception {
		executeTarget("plain");
		assertEquals("$1 \\ 2", getProject().getProperty("cost"));
		File launcher = new File(getProject().getProperty("here"), "work/plain-launcher.sh");
		assertFalse(new String(java.nio.file.Files.readAllBytes(launcher.toPath())).contains(" null "));
	}

	/**
	 * A dry run writes the script and its launcher, runs nothing, and so loads no results.
	 */
	public void testDryRun() throws Exception {
		executeTarget("dry");
		File work = new File(getProject().getProperty("here"), "work");
		assertTrue(new File(work, "dry-script.py").isFile());
		assertTrue(new File(work, "dry-launcher.sh").isFile());
		assertNull(getProject().getProperty("dry.never"));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
