package drarolix.wsadmin;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Property;

/**
 * fires a wsadmin script for us and retrieves the resulting properties
 * 
 *
 */
public class WsAdminTask extends Task {

	/**
	 * Nested text element of the task; Ant properties in the text are expanded, and each call
	 * replaces the earlier script text.
	 */
	public class ScriptData {
		public void addText(String text) {
			scriptData = getProject().replaceProperties( text);
		}
	}
	private String scriptData = "";
	private boolean dryRun = false;
    
	public ScriptData createScriptdata() {
		return new ScriptData();
	}
	

	private String name;
	private String wsadminLocation;
	private String wsAdminOptions;
	
	/** prefix for the properties loaded from the result file. */
	
	private String resultPrefix;
	private File workDir;
	
	private File createWorkFile(String fileName) {
		return new File(workDir, fileName);
	}
	
	private String getScriptExtension() {
		if (wsadminLocation.trim().endsWith("bat"))
			return "bat";
		else
			return "sh";
	}
	
	
	/**
	 * Writes a Jython script from functions.py with the user script inserted at the script token
	 * and the result-file path at the resprops token, then writes a launcher for it, runs it
	 * through cmd /c or sh, and loads the resulting properties.
	 */
	public void execute() throws BuildException {
		
		
		if (workDir == null)
			workDir = new File(".");
		// Without a name, the current time in milliseconds keeps file names apart between runs.
		if (name == null) 
			name = System.currentTimeMillis() + "";
		File jythonFile = createWorkFile(name+"-script.py");
		
		ResultFileBuilder builder = new ResultFileBuilder();
		ResultFileBuilder script = new ResultFileBuilder();
		
		
		
		builder.addScriptLines("", getClass().getResourceAsStream("functions.py"));
        
        //1 level of indent ...
		script.addScriptLines("   ", scriptData);
        
        
		System.out.println("XXXXXXX: " + scriptData);
		
		builder.insert("script", script.get());
		
		// Backslashes become forward slashes, so a Windows path stays valid inside the Python
		// script.
		builder.insert("resprops", new File(workDir, name+"-res-props.properties").getAbsolutePath().replaceAll("\\\\","/"));
				
		//now we have a jython script
		builder.save(jythonFile);
		
		File launcherFile = createWorkFile(name+"-launcher."+getScriptExtension());
		
		//build the launcher file
		 builder.add(wsadminLocation+" ");
		if (wsAdminOptions != null)
			builder.add(wsAdminOptions+" ");
		builder.add("-lang jython ");
		builder.add("-f ");
        builder.add(jythonFile.getAbsolutePath());
        builder.addLine("");
        
		//write the launcher file
		builder.save(launcherFile);
		System.out.println("ScriptData is: " + scriptData);
        
		// A bat launcher runs through cmd /c, an sh launcher through sh.
		ExecTask exec = new ExecTask();
		exec.setProject(getProject());
		if ("bat".equals(getScriptExtension())) {
			exec.setExecutable("cmd");
			exec.createArg().setValue("/c");
		} else
			exec.setExecutable("sh");
        exec.createArg().setFile(launcherFile);
        
        if (!isDryRun())
		      exec.execute();
        else {
			System.out.println("Dry run, only generating scripts in dir:" + getWorkDir().getAbsolutePath());
        }
		//and finally we need to propload the res-props
		Property propLoad = new Property();
		propLoad.setProject(getProject());
		propLoad.setFile(new File(workDir, name+"-res-props.properties"));
		
		// With prefix "ws", a property key "x" is loaded as "ws.x"; without one, as "x".
		String rp = (resultPrefix!=null)?(resultPrefix+"."):null;
		
		propLoad.setPrefix(rp);
		propLoad.execute();
		
	}

	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	
	public String getResultPrefix() {
		return resultPrefix;
	}

	
	public void setResultPrefix(String resultPrefix) {
		this.resultPrefix = resultPrefix;
	}

	
	public File getWorkDir() {
		return workDir;
	}

	
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	
	public String getWsadminLocation() {
		return wsadminLocation;
	}

	
	public void setWsadminLocation(String wsadminLocation) {
		this.wsadminLocation = wsadminLocation;
	}

	
	public String getWsAdminOptions() {
		return wsAdminOptions;
	}

	
	public void setWsAdminOptions(String wsAdminOptions) {
		this.wsAdminOptions = wsAdminOptions;
	}

	
	public boolean isDryRun() {
		return dryRun;
	}

	
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

}
