/*
 * Ant task that removes every node its XPath selects from the input XML, writes the rest to the
 * output file and reports the match count.
 */
package dalriza.ant.xml;

import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class XPathFilterTask extends XPathTaskBase {

    
	public void execute() {
		try {
		    XPath p = XPath.newInstance(getXPath());
		    Document doc = createDoc(getFile());
		    List elementsToRemove = p.selectNodes(doc);
		    int count = elementsToRemove.size();
		    Iterator iter = elementsToRemove.iterator(); 
		    while (iter.hasNext()) {
		        // Each match is cast to Element, so an XPath that selects attributes or text fails
		        // the build with a ClassCastException wrapped in a BuildException.
		        Element element = (Element)iter.next();
		        element.detach();
		    }
		    updateFileOnDisk(doc,getOutFile());
		    System.out.println("Filtering file: "+getFile().getName()+" (removing all matches for filter: "+getXPath()+") resultfile: "+getOutFile().getName()+" matches: "+count);
		} catch (Exception e) {
			throw new BuildException("Build failed",e);
		}
	}
	
	
}
