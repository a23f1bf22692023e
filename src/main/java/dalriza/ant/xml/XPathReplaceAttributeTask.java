/*
 * Ant task that sets one attribute to a fixed value on every element an XPath selects and writes
 * the result as UTF-8 to the output file. Elements whose current value fully matches an optional
 * regular expression are skipped.
 */
package dalriza.ant.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class XPathReplaceAttributeTask extends XPathTaskBase {

    private String attrName;
    private String attrValue;
    
    public String getAttrName()
    {
        return attrName;
    }
    public void setAttrName(String attrName)
    {
        this.attrName = attrName;
    }
    public String getAttrValue()
    {
        return attrValue;
    }
    public void setAttrValue(String attrValue)
    {
        this.attrValue = attrValue;
    }

	public void execute() {
		try {
			Document doc = createDoc(getFile());
			// An unset excludeFilter reaches updateAttr as null, which turns exclusion off.
			updateAttr(doc, getExcludeFilter(), getXPath(), getAttrName(), getAttrValue());			
			updateFileOnDisk(doc,getOutFile());
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			throw new BuildException("Build failed",e);
		}
	}
	
    public static Document createDoc(File f) throws Exception {
        SAXBuilder builder = new SAXBuilder(false);        
        Document doc = builder.build(f);
        return doc;
    }
    
    public static void updateFileOnDisk(Document doc, File f) throws Exception {
        OutputStreamWriter fios = null;
        try {
            fios = new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
            XMLOutputter outputter = new XMLOutputter();
            outputter.setIndent("   ");
            outputter.setNewlines(true);
            outputter.setTextTrim(true);
            outputter.output(doc, fios);
            
        } finally {
            if (fios != null) {
                fios.close();
            }
        }
    }	

    public static void updateAttr(Document doc, String excludeFilter, String locator, String attrName, String attrValue) throws Exception {
      XPath path = XPath.newInstance(locator);
      List nodes = path.selectNodes(doc);
      Iterator it = nodes.iterator();
      int count = 0;
      int exclcount = 0;
      while (it.hasNext()) {
          // Each selected node is cast to Element, so the XPath must select only elements.
          Element element = (Element)it.next();
          String currValue = element.getAttributeValue(attrName);
          // Only elements that already carry the attribute can be excluded; elements without it
          // always get it added. String.matches needs the whole value to match: filter
          // uid=wpsadmin.* skips the value uid=wpsadmin,o=x.
          if (excludeFilter != null) {
              if (currValue != null && currValue.matches(excludeFilter)) {
                  exclcount++;
                  continue;
              }
          }
          // setAttribute replaces an existing value or adds the attribute.
          element.setAttribute(attrName, attrValue);
          count++;
      }
      System.out.println("Updating attribute (path="+locator+" ): "+attrName+"="+attrValue+" ("+count+") matches (excluded "+exclcount+")");
    }

    /**
     * Holds a regular expression; null means nothing is excluded.
     */
    private String excludeFilter = null;

    public String getExcludeFilter()
    {
        return excludeFilter;
    }
    public void setExcludeFilter(String excludeFilter)
    {
        this.excludeFilter = excludeFilter;
    }
 
    public static void main(String[] args) {
        String s = "uid=wpsadmin=sad=sdsa?sads";
        // The pattern means uid=wpsadmi followed by any number of n, and matches must cover the
        // whole string, so this sample does not match and nothing is printed.
        if (s.matches("uid=wpsadmin*")) {
            System.out.println("yes!");
        }
    }    
    
}
