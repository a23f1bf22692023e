/*
 * Writes an Eclipse .classpath into a working directory and runs the EclipseClasspath task on it
 * with one var property set. It then checks the Path the task stores under a project reference.
 */
package dalriza.ant.portlet.config;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

public class EclipseClasspathTest extends TestCase {

	/**
	 * lib entries resolve against the base dir, var entries through their property; a var
	 * without its property and every other kind are left out.
	 */
	public void testLibAndVarEntries() throws Exception {
		File dir = new File("eclipse-cp").getAbsoluteFile();
		dir.mkdirs();
		File cp = new File(dir, ".classpath");
		Files.write(cp.toPath(), ("<classpath>"
				+ "<classpathentry kind='src' path='src'/>"
				+ "<classpathentry kind='lib' path='lib/a.jar'/>"
				+ "<classpathentry kind='var' path='LIBS/b.jar'/>"
				+ "<classpathentry kind='var' path='MISSING/c.jar'/>"
				+ "<classpathentry kind='con' path='org.eclipse.jdt.launching.JRE_CONTAINER'/>"
				+ "<classpathentry kind='output' path='bin'/>"
				+ "</classpath>").getBytes("UTF-8"));
		Project p = new Project();
		p.init();
		p.setBaseDir(dir);
		// The property name is the var prefix, a dot and the var name, so LIBS/b.jar maps through
		// wsadvar.LIBS to /opt/libs/b.jar; MISSING has no such property.
		p.setProperty("wsadvar.LIBS", "/opt/libs");
		EclipseClasspath t = new EclipseClasspath();
		t.setProject(p);
		t.setFile(cp);
		t.setCpid("eclipse.classpath");
		t.setWsadVarPrefix("wsadvar");
		t.execute();
		String[] entries = ((Path) p.getReference("eclipse.classpath")).list();
		// Of the six entries only the lib entry and the resolvable var entry remain, in file
		// order.
		assertEquals(2, entries.length);
		assertEquals(new File(dir, "lib/a.jar").getPath(), entries[0]);
		assertEquals(new File("/opt/libs", "b.jar").getPath(), entries[1]);
	}
}
