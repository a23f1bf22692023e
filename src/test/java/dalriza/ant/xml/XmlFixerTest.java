package dalriza.ant.xml;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class XmlFixerTest extends TestCase {
	private XmlFixer xmlFixer = new XmlFixer("UTF-8","UTF-8");

	public XmlFixerTest(String arg0) {
		super(arg0);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFix() throws Exception  {
		
		// The padding is trimmed off before comparing; only the &#15; references change.
		assertEquals("<title>_X15X'D4CD 'D.'1,J_X15X</title>",xmlFixer.fixRow(0,"                <title>&#15;'D4CD 'D.'1,J&#15;</title>",System.out).trim());
	}
	
	public void testFi2x() throws Exception  {
		// The fixed local input is missing here, and that must fail rather than pass as written.
		try {
			xmlFixer.process(new File("C:\\jw\\B2XMLAccessTool-2007-09-03_14.32.19\\yyy.xml"),new File("C:\\jw\\B2XMLAccessTool-2007-09-03_14.32.19\\out.xml"));
			fail("no error for a missing input");
		} catch (IOException e) {
		}
	}
	
}
