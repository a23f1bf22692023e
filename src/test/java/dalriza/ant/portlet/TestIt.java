/*
 * JUnit 3 test case whose test1 passes the build file name build1.xml to callAnt; main runs the
 * case through the text runner.
 */
package dalriza.ant.portlet;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class TestIt extends TestCase {
		

	public TestIt(String name) {
		super(name);
	}
	
	public void callAnt(String file) {
		String[] args = new String[] {"-f", file};
		
	}
	
	public static void main(String[] args) {
		
		
		TestRunner.run(TestIt.class);
		
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void test1() throws Exception{
		callAnt("build1.xml");
	}
}
