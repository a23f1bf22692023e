/*
 * Ant task that compares an old and a new XML access file through XmlAccessDiffMaker and writes
 * the resulting document to resultFile. execute runs four stages in order: open the inputs and
 * configure the diff maker, set up logging, process, and write. Each stage wraps its failure in a
 * BuildException with its own message, and the finally block closes both inputs and the log stream
 * in every case.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Document;

public class ReleaseBuilder2Task extends Task {

	public boolean logUnchanged=false;
	/**
	 * Ant sets this flag only through setLoadWithXerces; it is passed both to JDomUtils and to the
	 * diff maker.
	 */
	boolean loadWithXerces = false;
	public boolean showDiff=false;
	
	private String virtualPortal;
	private File newInput;
	private File oldInput;
	private File resultFile;
	private File logFile;
	

	private JDomUtils	jDomUtils ;

	public String getVirtualPortal() {
		return virtualPortal;
	}

	public void setVirtualPortal(String virtualPortal) {
		this.virtualPortal = virtualPortal;
	}


	public File getNewInput() {
		return newInput;
	}

	public void setNewInput(File newInput) {
		this.newInput = newInput;
	}

	public File getOldInput() {
		return oldInput;
	}

	public void setOldInput(File oldInput) {
		this.oldInput = oldInput;
	}

	public File getResultFile() {
		return resultFile;
	}

	public void setResultFile(File resultFile) {
		this.resultFile = resultFile;
	}



	public File getLogFile() {
		return logFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	

	public boolean isLogUnchanged() {
		return logUnchanged;
	}

	public void setLogUnchanged(boolean logUnchanged) {
		this.logUnchanged = logUnchanged;
	}
 
	public boolean isShowDiff() {
		return showDiff;
	}

	public void setShowDiff(boolean showDiff) {
		this.showDiff = showDiff;
	}

	public void execute() {		
		jDomUtils = new JDomUtils();
		jDomUtils.setLoadWithXerces(loadWithXerces);
		

		FileInputStream newIn = null;
		FileInputStream oldIn = null;
		PrintStream logStream =null;
		
		
		
		XmlAccessDiffMaker xde = null;
		try {
			// load the input files
			try {
				newIn = new FileInputStream(getNewInput());
				oldIn = new FileInputStream(getOldInput());
				 // The old stream comes first, then the new one; both must open, or the build
				 // fails with the reading-input message.
				 xde = new XmlAccessDiffMaker(oldIn, newIn,loadWithXerces);
				xde.setVirtualPortal(getVirtualPortal());
				xde.setLogUnchanged(isLogUnchanged());
				xde.setShowDiff(isShowDiff());
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				throw new BuildException("Build failed reading input files", e);
			}

			// create a log file?
			try {
				
				// With a log file, the diff maker logs there and the paths are also written to it;
				// otherwise it logs to System.out. resultFile must be set here, because its
				// absolute path is printed before processing, so a missing resultFile fails as a
				// log-file error.
				if (getLogFile()!=null){
					logStream = new PrintStream(new FileOutputStream(getLogFile()));
					xde.setLogStream(logStream);
					logStream.println("InNew: " + getNewInput().getAbsolutePath());
					logStream.println("InOld: " + getOldInput().getAbsolutePath());
					logStream.println("Out: " + getResultFile().getAbsolutePath());
				}else{
					xde.setLogStream(System.out);					
				}
				System.out.println("InNew: " + getNewInput().getAbsolutePath());
				System.out.println("InOld: " + getOldInput().getAbsolutePath());
				System.out.println("Out: " + getResultFile().getAbsolutePath());
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				throw new BuildException("Build failed creating log file", e);
			}

			// process
			try {
				xde.process();
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				throw new BuildException("Build failed processing diff", e);
			}

			// update disk
			try {
				Document res = xde.getResultDocument();
				// The result is read only after process has finished, so it holds the complete
				// diff.
				jDomUtils.updateFileOnDisk(res, getResultFile());
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				throw new BuildException("Build failed writing output file", e);
			}

		}  finally {
			// Each close has its own try and ignores every exception, including the
			// NullPointerException when a stream was never opened or no log file was set, so one
			// failure does not skip the remaining closes.
			try {
				newIn.close();
			} catch (Exception e) {
			}
			try {
				oldIn.close();
			} catch (Exception e) {
			}
			try {
				logStream.close();
			} catch (Exception e) {
			}
		}
	}

	public void setLoadWithXerces(boolean loadWithXerces) {
		this.loadWithXerces = loadWithXerces;
	}


}
