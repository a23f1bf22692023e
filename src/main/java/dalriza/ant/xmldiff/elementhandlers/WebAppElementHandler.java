/*
 * Compares web-app elements the way PortletElementHandler does. First it gives clones of both
 * sides an objectid built from uniquename and uid, so differing stored object ids alone do not
 * make them differ.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

public class WebAppElementHandler extends PortletElementHandler {
	
	public WebAppElementHandler (String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe, idAttrs);
	}
	
	public boolean isIdentical(XmlDiffEngine eng, Object e1, Object e2) 
	{
		
		Element e1c = (Element)((Element)e1).clone();
		Element e2c = (Element)((Element)e2).clone();
		
		// For example, uniquename "shop" and uid "7" give "shop.7"; a missing attribute appears as
		// the text "null".
		String unique1 = e1c.getAttributeValue("uniquename")+"."+e1c.getAttributeValue("uid");
		String unique2 = e2c.getAttributeValue("uniquename")+"."+e2c.getAttributeValue("uid");
		
		if (unique1!=null && unique2!=null) {
			e1c.setAttribute("objectid", unique1);
			e2c.setAttribute("objectid", unique2);
		 }
		
		// Only the clones carry the rewritten objectid; the originals passed in are unchanged.
		return super.isIdentical(eng, e1c, e2c);
	}

}
