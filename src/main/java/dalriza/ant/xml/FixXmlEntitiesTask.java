/*
 * Ant task that hands its input file, output file and both encodings to an XmlFixer, which does
 * the processing. Both encodings default to UTF-8.
 */
package dalriza.ant.xml;

import org.apache.tools.ant.BuildException;

public class FixXmlEntitiesTask extends XPathTaskBase {

    
    private String inputEnc = "UTF-8";
    
    private String  outputEnc = "UTF-8";
    
    public String getInputEnc() {
        return inputEnc;
    }
    public void setInputEnc(String inputEnc) {
        this.inputEnc = inputEnc;
    }
    public String getOutputEnc() {
        return outputEnc;
    }
    public void setOutputEnc(String outputEnc) {
        this.outputEnc = outputEnc;
    }
    
    public String getXPath()
    {
        // Both XPath accessors throw, so giving this task an xpath attribute fails the build.
        throw new BuildException("Unsupported method called");
    }
    public void setXPath(String path)
    {
        throw new BuildException("Unsupported method called");
    }
    public void execute() {
        try {
            XmlFixer xf = new XmlFixer(getInputEnc(),getOutputEnc());
            xf.process(getFile(),getOutFile());
            
        } catch (Exception e) {
            // Failures from XmlFixer are printed and then wrapped in a BuildException.
            System.out.println(e);
            e.printStackTrace();
            throw new BuildException("Build failed",e);
        }        
    }
}
