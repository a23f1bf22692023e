/*
 * Base Ant task for working on one XML file addressed by an XPath string. It holds the input file,
 * the XPath and an optional output file, and offers static helpers that parse without validation
 * and save as indented UTF-8 with trimmed text.
 */
package dalriza.ant.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.tools.ant.Task;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XPathTaskBase extends Task {
	private File file;
	private File outFile;
	private String xPath;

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

	public static Document createDoc(File f) throws Exception {
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(f);
		return doc;
	}

	/**
	 * The writer is closed in finally even when output fails; if opening the file fails, fios
	 * stays null and nothing is closed.
	 */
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

	public static void main(String[] args) {
		String s = "uid=wpsadmin=sad=sdsa?sads";
		if(s.matches("uid=wpsadmin*"))
			System.out.println("yes!");
	}

	public File getOutFile() {
		// Falls back to the input file, so callers always get a target and an unset outFile means
		// writing in place.
		if (outFile!=null){
			return outFile;
		} else {
			return getFile();
		}
		
	}

	public void setOutFile(File outFile) {
		this.outFile = outFile;
	}
	
}
