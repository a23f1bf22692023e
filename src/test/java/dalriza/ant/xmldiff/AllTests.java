/*
 * Builds a JUnit 3 suite from the three xmldiff test classes; main runs it with the text runner,
 * so it can be started as a plain program.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.elementhandlers.BaseElementHandlerTest;
import dalriza.ant.xmldiff.util.StringDiffTest;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTests {

	public static void main(String[] args) {
		TestRunner.run(suite());
	}

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for dalriza.ant.xmldiff.*");
		suite.addTestSuite(BaseElementHandlerTest.class);
		suite.addTestSuite(StringDiffTest.class);
		suite.addTestSuite(XmlAccessDiffMakerTest.class);
		return suite;
	}
}
