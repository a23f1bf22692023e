/*
 * Ant task that parses an XML file, strips every comment at any depth and writes the result to the
 * output file. The whole document is read before the output stream is opened.
 */
package dalriza.ant.xml;

import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class RemoveXMLCommentsTask extends XPathTaskBase {

    public static void removeComments(List l) {
        
        // Removal goes through Iterator.remove on the live content list, which avoids a
        // ConcurrentModificationException. Elements are descended into recursively, and every
        // other node is kept.
        Iterator i = l.iterator();
        while (i.hasNext()) {
            Object node = i.next();
            if (node instanceof Comment) {
                i.remove();
            } else if (node instanceof Element) {
                removeComments(((Element)node).getContent());
            }
        }
        
    }
    
    public static void removeComments(Document doc) {
        // Document-level content is included, so comments before or after the root element are
        // removed too.
        removeComments(doc.getContent());
    }
    
    public void execute() {
        try {
            System.out.println("XY RemoveXMLCommentsTask in progress");
            // The parser reads the file in the encoding that the XML declares.
            SAXBuilder builder = new SAXBuilder();
            
                      Document doc = builder.build(getFile());
            
                     removeComments( doc );
            
                      XMLOutputter outp = new XMLOutputter();
                      outp.setIndent(" ");
                      outp.setNewlines(true);
                      // Leading and trailing whitespace is trimmed from text, so output text can
                      // differ from the input beyond the removed comments.
                      outp.setTextTrim(true);
                      try (FileOutputStream out = new FileOutputStream(getOutFile())) {
                          outp.output( doc, out );
                      }
           
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            throw new BuildException("Build failed",e);
        }
    }

}
