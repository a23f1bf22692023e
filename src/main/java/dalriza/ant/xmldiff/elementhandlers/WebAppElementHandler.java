package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Web-app handler that compares elements by a synthetic "uniquename.uid" objectid.
 */
public class WebAppElementHandler extends PortletElementHandler {
	
	public WebAppElementHandler (String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe, idAttrs);
	}
	
	public boolean isIdentical(XmlDiffEngine eng, Object e1, Object e2) 
	{
		
		Element e1c = (Element)((Element)e1).clone();
		Element e2c = (Element)((Element)e2).clone();
		
		// String concatenation never yields null, so the check below always passes. A missing
		// attribute becomes the text "null", for example "null.42".
		String unique1 = e1c.getAttributeValue("uniquename")+"."+e1c.getAttributeValue("uid");
		String unique2 = e2c.getAttributeValue("uniquename")+"."+e2c.getAttributeValue("uid");
		
		if (unique1!=null && unique2!=null) {
			e1c.setAttribute("objectid", unique1);
			e2c.setAttribute("objectid", unique2);
		 }
		
		// The comparison runs on the clones, so the objectid rewrite never reaches the documents.
		return super.isIdentical(eng, e1c, e2c);
	}
	
	public List detachElements(Element doc, String locator) {
		try
		{
		final XPath			path = XPath.newInstance(locator);
		final List 			nodes = path.selectNodes(doc);
		int count=0;
	
		for (final Iterator it = nodes.iterator(); it.hasNext();) {
			final Element       element = (Element) it.next();
			element.detach();
			count++;
		}
		 log("Removing elements matching "+(" path=" + locator) + ". (" + count + " matches)");
	
		 return nodes;
		}
		catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

}
