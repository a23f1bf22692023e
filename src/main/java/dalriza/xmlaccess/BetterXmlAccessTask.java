/*
 * Ant task that sends the XML request in the input file through the client supplied by the base
 * class and writes the response to the output file, or to standard output when no output file is
 * set. Failures to open a file, I/O errors and a response without the ok line all end as a
 * BuildException.
 */
package dalriza.xmlaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;

/**
 * 
 *         An ant-task that wraps the dev tools xmlacces tool 
 *         and allows for a better handling of stdin / stdout.
 *
 */
public class BetterXmlAccessTask extends BetterXmlAccessTaskBase {
	
	private File input;
	private File output;
	
	public File getInput (){
		return input;
	}
	
	
	public void setInput (File input){
		this.input=input;
	}

	public File getOutput (){
		return output;
	}
	
	
	public void setOutput (File output){
		this.output=output;
	}
	/**
	 * A missing or null file also ends here, since every exception from opening the stream becomes
	 * a BuildException.
	 */
	private InputStream getInputStream (){
		try {
			return new FileInputStream(getInput());
		} catch (Exception e) {
			throw new BuildException ("Failed reading input from: " + getInput(), e);
		}
		
	}
	
	private OutputStream getOutputStream(){
		try {
			return new FileOutputStream(getOutput());
		} catch (Exception e) {
			throw new BuildException ("Failed opening: " + getOutput() + " for output!", e);
		}
		
	}
	
	
	/*
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute() {
		BetterXmlAccessClient x = getXmlAccessClient();
		InputStream in  =   getInputStream(); 
		
		
		// Standard output is never closed in the finally block, so later build output still works.
		boolean useStdOut=getOutput()==null;
		OutputStream out = null; 
		if (useStdOut){
			 out= System.out;
		}
		else{
			out = getOutputStream();
		}
		try{
			// False means the response never contained the ok status line, even though the HTTP
			// status was 200.
			if (! x.sendRequest(in, out))
				throw new BuildException("xFailed invoking XMLAccess");
		}catch (IOException e){
			throw new BuildException("Failed invoking XMLAccess", e);
		}
		finally{
			try{
				in.close();
			}catch (Exception e){}
			try{
				if (! useStdOut)
					out.close();
			}catch (Exception e){}
		}
		 
	}

}
