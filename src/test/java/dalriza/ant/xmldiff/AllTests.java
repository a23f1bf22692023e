package dalriza.ant.xmldiff;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTests {

	/**
	 * Each class is loaded by name once and cached, so the suite compiles without the test
	 * classes.
	 */
	static Class baseElementHandlerTestClass;
	static Class stringDiffTestClass;
	static Class xmlAccessDiffMakerTestClass;

	public static void main(String[] args) {
		TestRunner.run(suite());
	}

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for dalriza.ant.xmldiff.*");
		suite
				.addTestSuite((baseElementHandlerTestClass == null) ? (baseElementHandlerTestClass = loadClass("dalriza.ant.xmldiff.elementhandlers.BaseElementHandlerTest"))
						: baseElementHandlerTestClass);  
		suite
				.addTestSuite((stringDiffTestClass == null) ? (stringDiffTestClass = loadClass("dalriza.ant.xmldiff.util.StringDiffTest"))
						: stringDiffTestClass);        
		suite
				.addTestSuite((xmlAccessDiffMakerTestClass == null) ? (xmlAccessDiffMakerTestClass = loadClass("dalriza.ant.xmldiff.XmlAccessDiffMakerTest"))
						: xmlAccessDiffMakerTestClass);
		return suite;
	}

	static Class loadClass(String className) {
		try {     
			return Class.forName(className);   
		} catch (ClassNotFoundException e) {     
			// A missing test class is raised as an unchecked NoClassDefFoundError.
			throw rethrow(new NoClassDefFoundError().initCause(e)); 
		}
	}

	// throws any Throwable without having to declare it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
