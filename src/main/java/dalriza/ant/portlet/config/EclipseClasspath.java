/*
 * Ant task that turns an Eclipse classpath file into an Ant Path and stores it as a project
 * reference. execute parses the file with JDOM and wraps each selected classpathentry element in
 * an EclipseCpEntry. It then resolves every entry to a File and adds the non-null ones to the Path
 * in document order. Only after both steps succeed is the Path registered under cpid.
 */
package dalriza.ant.portlet.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Reads an Eclipse .classpath file and registers the resulting Ant path
 * under the reference id given by cpid.
 * 
 * "lib" entries are resolved against the project base dir, "var" entries
 * against the Ant property named wsadVarPrefix + "." + variable name;
 * var entries without such a property are skipped.
 * 
 * Example:
                    <taskdef name="eclipse_classpath" classname="dalriza.ant.portlet.config.EclipseClasspath" classpathref="buildpath"/>
                    <eclipse_classpath file="${basedir}/../myproject/.classpath" cpid="eclipse.classpath" wsadVarPrefix="wsadvar"/>
 */
public class EclipseClasspath extends Task
{

    
    private String id;
    private File file;
    private String wsadVarPrefix;
    
    
     
     /**
      * This inner class is non-static, so getProject() and wsadVarPrefix refer to the enclosing
      * task instance.
      */
     private class EclipseCpEntry { 
         private String kind;
         private String path;
         
         
         
        public String getVariable() {
            // A var path such as MAVEN_REPO/junit/junit.jar yields MAVEN_REPO. A path without '/'
            // gives pos -1, and substring then throws StringIndexOutOfBoundsException.
            int pos = path.indexOf('/');
            String var = path.substring(0,pos);
            return var.trim();
        }

        /**
         * Returns null when a var has no matching property, so the caller drops the entry. Any
         * other kind (src, con, output) returns null and is left out as well.
         */
        public File eval() {
            if ("lib".equals(getKind())) {
               return new File(getProject().getBaseDir(),getPath());
            } else 
                if ("var".equals(getKind())) {                
                        // With prefix wsadvar and variable MAVEN_REPO, the property looked up is
                        // wsadvar.MAVEN_REPO. If it holds /repo, the entry resolves to
                        // /repo/junit/junit.jar, using the remainder that getPath returns.
                        String prop = getProject().getProperty(wsadVarPrefix+"."+getVariable());
                        if (prop == null) {
                            System.out.println("Skipping: "+getVariable());
                            return null;
                        }
                        return new File(prop, getPath());
                    
            }
            return null;
       }
        
        public EclipseCpEntry(Element elem) {
            super();
            this.kind = elem.getAttributeValue("kind");
            this.path = elem.getAttributeValue("path");              
        }
        public String getKind() {
            return kind;
        }
        public String getPath()
        {
            
            // For var entries the variable segment is cut off at the first '/'. With no '/', pos+1
            // is 0 and the whole path is returned.
            if ("var".equals(getKind())) {
                int pos = path.indexOf('/');
                return path.substring(pos+1);
            }
            return path;
        }
         
     }

     
    private List parseEclipseClassPathFile(File f) throws Exception {
        List result = new ArrayList();        
        Document doc = new SAXBuilder().build(f);
        // The path is relative to the document node, so only classpathentry children of a root
        // element named classpath are picked up.
        Iterator iter = XPath.newInstance("classpath/classpathentry").selectNodes(doc).iterator();
        while (iter.hasNext()) {
            result.add(new EclipseCpEntry((Element)iter.next()));        
        }
        return result;
    }
    
    private Path buildPath(Iterator cpEntries) throws Exception {
        Path path = new Path(getProject());
        
        while (cpEntries.hasNext()) {
            EclipseCpEntry cpEntry = (EclipseCpEntry)cpEntries.next();
            
            File f = cpEntry.eval();             
            if (f != null) { 
                Path.PathElement pe = path.createPathElement();
                pe.setLocation(f);
            }
            
        }
        
        return path;        
    }
    
    
	public void execute() {
		try {
		    List entries = parseEclipseClassPathFile(getFile());
		    Path path = buildPath(entries.iterator()); 
		    
		    getProject().addReference(getCpid(),path);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

    public File getFile()
    {
        if (file != null) {
            return file;
        } else {
            // Without a file attribute the task reads .classpath in the project base directory.
            return new File(getProject().getBaseDir(),".classpath");
        }
    }
    public void setFile(File file)
    {
        this.file = file;
    }
    public String getCpid()
    {
        return id;
    }
    public void setCpid(String id)
    {
        this.id = id;
    }
    public String getWsadVarPrefix()
    {
        return wsadVarPrefix;
    }
    public void setWsadVarPrefix(String wsadVarPrefix)
    {
        this.wsadVarPrefix = wsadVarPrefix;
    }
	
}
