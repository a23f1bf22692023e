/*
 * Ant task that parses an XML file without validation, selects elements with an XPath expression
 * and then either detaches each match from its parent or prunes each match's parent down to the
 * matched children only. execute chains the static helpers createDoc, removeElem and
 * updateFileOnDisk in that order, so the tree changes only in memory until the final write. The
 * result is written as indented UTF-8 XML to outFile, or over the input file when outFile is
 * unset.
 */
package dalriza.ant.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Ant task that deletes the elements an XPath selects, or with removeAllExcept keeps the selected
 * elements as the only children of their parent.
 */
public class XPathStripElementTask extends Task {
	private File file;
	private File outFile;
	private boolean removeAllExcept;

	private String xPath;
	private String attrName;
	private String attrValue;
	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getXPath() {
		return xPath;
	}

	public void setXPath(String path) {
		this.xPath = path;
	}

	/**
	 * Removes the matching elements and writes the result to the output file
	 * (or back to the input file if no output file is set).
	 * 
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute() {
		try {
			Document doc = createDoc(getFile());
			removeElem(doc, getXPath(), isRemoveAllExcept());
			// The target falls back to the input file, so with no outFile the source file is
			// rewritten in place.
			updateFileOnDisk(doc, getOutFile()!=null?getOutFile():getFile());
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			// Any failure from parsing, evaluating the XPath or writing becomes a BuildException,
			// which stops the Ant build.
			throw new BuildException("Build failed", e);
		}
	}

	public static Document createDoc(File f) throws Exception {
		// The false argument turns DTD validation off, so the file is only checked for being
		// well-formed.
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
			// Text is trimmed and re-indented by the outputter, so the file's original whitespace
			// layout is not kept.
			outputter.setTextTrim(true);
			outputter.output(doc, fios);
		} finally {
			if (fios != null) {
				fios.close();
			}
		}
	}

	public static void removeElem(Document doc, String locator, boolean removeAllExcept)
			throws Exception {
		XPath path = XPath.newInstance(locator);
		// Every match is later cast to Element, so the expression must select only elements; an
		// attribute or text match would throw.
		List nodes = path.selectNodes(doc);
		// a set, so that keeping the matches costs no list search per child
		Set matches = new HashSet(nodes);
		Iterator it = nodes.iterator();
		int count=0;
		
		while (it.hasNext()) {
			Element element = (Element) it.next();
			Element parent = element.getParent();
			// Pruning runs once per match, and repeats do nothing: with matches b1 and b2 under a
			// parent whose children are b1, c, b2, the first pass leaves b1 and b2 and the second
			// changes nothing.
			if (removeAllExcept){
				// keep only the matched elements under their parent
				parent.getChildren().retainAll(matches);
			}else{
				parent.getChildren().remove(element);
			}
			// The count equals the number of matches and is reported only in remove mode.
			count++;
		}
		if (removeAllExcept)
			System.out.println("Removing all other children exept path=" + locator + ".");
			else
			System.out.println("Removing elements matching  path=" + locator + ". ("+count+" matches)");
	}

	private String excludeFilter = null;
	public String getExcludeFilter() {
		return excludeFilter;
	}

	public void setExcludeFilter(String excludeFilter) {
		this.excludeFilter = excludeFilter;
	}

	public static void main(String[] args) {
		String s = "uid=wpsadmin=sad=sdsa?sads";
		if(s.matches("uid=wpsadmin*"))
			System.out.println("yes!");
	}

	public File getOutFile() {
		return outFile;
	}

	public void setOutFile(File outFile) {
		this.outFile = outFile;
	}

	public boolean isRemoveAllExcept() {
		return removeAllExcept;
	}

	public void setRemoveAllExcept(boolean removeAllExcept) {
		this.removeAllExcept = removeAllExcept;
	}
	
}
