/*
 * Ant task that splits one XML document into several files. Each file keeps a consecutive slice of
 * the nodes an XPath selects, and the rest of the document stays intact. execute parses the input,
 * splitDoc builds one cloned document per slice, and writeFiles writes them numbered into the
 * output directory. The comma-separated file names then go into the Ant property named by
 * fileNamesProperty.
 */
package dalriza.ant.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class SplitFileTask extends XPathTaskBase {

    private File outputDir;
    private String outputFileBase;
    private int itemsPerFile = 300;
    private String fileNamesProperty;
    
    private List resultDocs;

    public String getFileNamesProperty()
    {
        return fileNamesProperty;
    }    
    public void setFileNamesProperty(String fileNamesProperty)
    {
        this.fileNamesProperty = fileNamesProperty;
    }

    /**
     * @param selector xpath selector to files docs to count and split
     * @param fileSize number of elements selected per file
     * @param baseDoc base document to split     
     * @return a list of org.jdom.Document
     * @throws Exception in case of any problem
     */
    public static List splitDoc(String selector, int fileSize, Document baseDoc) throws Exception {
        XPath path = XPath.newInstance(selector);
        List resultDocs = new ArrayList();
        // Nodes are counted once in the original. Each pass reselects in a fresh clone, so the
        // original stays unchanged and can be split again.
        long total = path.selectNodes(baseDoc).size();
        long fileNo = 1;
        long pos = 0;
        // One document is built per started slice, ceil(total / fileSize): 8 matches with fileSize
        // 3 give slices starting at 0, 3 and 6, so 3 documents. No matches give an empty list.
        // fileSize must be positive: with 0, pos never advances and the loop does not end.
        while (pos < total) {
            Document copyOfD = (Document)baseDoc.clone();
            List elements = path.selectNodes(copyOfD);
            selectElements(pos,fileSize,elements);
            resultDocs.add(copyOfD);
            pos = pos + fileSize;
        }
        return resultDocs;
    }
    
    /**
     * @param docs a list of org.jdom.document
     * @param baseDir output directory
     * @param fileNameBase base filename - all files will be preceded with numbers starting from number 1
     * @return coma separated list of names of created files
     * @throws Exception in case of problem
     */
    public static String writeFiles(List docs, File baseDir, String fileNameBase) throws Exception {
         int c = 1;
         String files = "";
         Iterator iter = docs.iterator();
         while (iter.hasNext()) {
             Document doc = (Document)iter.next();
             // Numbering starts at 1 and goes in front of the base name: base out.xml gives
             // 1_out.xml, 2_out.xml and so on.
             String fileName = c+"_"+fileNameBase;
             File f = new File(baseDir,fileName);
             updateFileOnDisk(doc,f);
             files = files+fileName+",";
             c++;
         }
         // Drops the trailing comma, giving for example 1_out.xml,2_out.xml. An empty document
         // list gives an empty string.
         if (files.endsWith(",")) {
             files = files.substring(0,files.length()-1);
         }
         return files;
     }
 
    public static void selectElements(long start, long size, List elements) {
        // Keeps indexes start to start+size-1: with start 3 and size 3, nodes 3 to 5 stay and all
        // others are detached. Each selected node is cast to Element, so a selector matching text
        // or attributes throws ClassCastException.
        for (int i =0; i < elements.size();i++) {
            Element elem = (Element)elements.get(i);
            if (i < start || i >= (start+size)) {
                elem.detach();
            }
        }
    }
    
	public void execute() {
		try {
		    Document doc = createDoc(getFile());
		    List docs = splitDoc(getXPath(), getItemsPerFile(), doc);
		    String files = writeFiles(docs, getOutputDir(),getOutputFileBase());
		    getProject().setProperty(getFileNamesProperty(),files);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			throw new BuildException("Build failed",e);
		}
	}
	
    public static Document createDoc(File f) throws Exception {
        // The parser is created with validation turned off.
        SAXBuilder builder = new SAXBuilder(false);        
        Document doc = builder.build(f);
        return doc;
    }
    
    public static void updateFileOnDisk(Document doc, File f) throws Exception {
        OutputStreamWriter fios = null;
        try {
            // Output is always UTF-8 with a three-space indent and trimmed text. The writer is
            // closed in finally, even when output fails.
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

    public int getItemsPerFile()
    {
        return itemsPerFile;
    }
    public void setItemsPerFile(int itemsPerFile)
    {
        this.itemsPerFile = itemsPerFile;
    }

    public File getOutputDir()
    {
        return outputDir;
    }
    public void setOutputDir(File outputDir)
    {
        this.outputDir = outputDir;
    }

    public String getOutputFileBase()
    {
        return outputFileBase;
    }
    public void setOutputFileBase(String outputFileBase)
    {
        this.outputFileBase = outputFileBase;
    }
	
}
