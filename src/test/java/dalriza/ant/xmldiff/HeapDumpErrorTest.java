/*
 * Manual runner rather than a JUnit test. It diffs two fixed files from a local directory with
 * full logging, writes the result to a new time-stamped file and prints the report.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class HeapDumpErrorTest {

	public static void main(String[] args) throws Exception {
		runAndCompare("old.xml","new.xml");
	}

	public static void runAndCompare(String o,String n) throws Exception  {		
		File baseDir = new File("C:\\tmp\\sample-heapdump\\");
		XmlAccessDiffMaker dm;
		try (InputStream neww = new FileInputStream(new File(baseDir,n));
		InputStream old = new FileInputStream(new File(baseDir,o))) {
		// The diff maker is built inside try-with-resources, so both inputs are closed before
		// process runs; the constructor must read both streams fully.
		dm = new XmlAccessDiffMaker(old,neww,false);
		}
		dm.setShowDiff(true);
		dm.setLogUnchanged(true);
		dm.process();
		
		String res = dm.print();
		
		
		try {
			JDomUtils utils = new JDomUtils();
			// The millisecond timestamp gives each run its own output file; if the write fails,
			// the error is printed and the report is still shown.
			utils.updateFileOnDisk(dm.getResultDocument(),new File(baseDir,"rb2-"+System.currentTimeMillis()+".xml"));
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		
		System.out.println(res);
	}
	
}
