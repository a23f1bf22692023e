package dalriza.ant.portlet;

import dalriza.xmlaccess.XmlAccessRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
				sq = context.getClass().getResourceAsStream (resourceName);
				br  = new BufferedReader(new InputStreamReader(sq));
				
				
				StringBuffer res = new StringBuffer();
				for(String line = br.readLine(); line !=null; line = br.readLine()){
					res.append(line+"\r\n");
				}
				return res.toString();
		}
		finally {
			// A missing resource leaves the streams null; the NullPointerException catch keeps the
			// finally block from hiding the original error.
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
		 XmlAccessRequest req = PortletTask.makeRequest( 
				 				this.getClass().getResourceAsStream("test-portlet.xml"),
				 				"remote.war", false, false, true, "ngpdm", null, true, null);
		 
		 
		 // Writes to a fixed Windows path and asserts nothing; it only checks that generation does
		 // not throw.
		 req.writeToFile("C:\\tmp\\out.xml");
		 
		 String facit = getResourceAsString("test-portlet-delete.xml", this);
		 
		 String r = req.toString();
	}
	
	
	
	/**
	 * Test request install BB (multiple servlets)
	 */
	public void testMakeRequestBB() throws Exception {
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
		try{
			XmlAccessRequest req = PortletTask.makeRequest( 
									this.getClass().getResourceAsStream("test-bb-portlet.xml"),
									"remote.war", false, true, false, null, "foo", true, null);
			 
			 
			 
			 req.writeToFile("C:\\tmp\\out.xml");
			
			 String facit = getResourceAsString("test-bb-portlet.xml", this);
			 
			 String r = req.toString();
			 System.out.println(r);
		}catch(Exception e){
			return;
		}
		fail("No exception when multiple portlets AND uniqueName");
	}
	
	/**
	 * Test request with uniqueName for a single JSR 168 portlet
	 */
	public void testUniqueName2() throws Exception {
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
	 * setUniqueNames=false; the expected output differs from testMakeRequest168 only through that
	 * flag.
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
	
	

}
