/*
 * Compares portlet elements by delegating to a CompareTool, which is given sub-handlers for
 * access-control and localedata children. It also provides XPath helpers that detach every
 * matching element from a tree and return the detached elements.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class PortletElementHandler extends BaseElementHandler {
	
	public PortletElementHandler (String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe, idAttrs);
	}

	private List removeElements(Element e, String elem) {
		List nl = new ArrayList(detachElements(e, "*//"+elem));
		nl.addAll(detachElements(e, elem));
		return nl;
	}
	
	public boolean isIdentical(XmlDiffEngine eng, Object o1, Object o2) {
		// A new handler map, keyed by element name, is built on every comparison.
		HashMap ehs = new HashMap();
		ehs.put("access-control", new EquivalenceIdentityElementHandler("CompareTool"));
		ehs.put("localedata", new LocaleDataElementHandler("PortletElementHandler", "localedata", new String[]{"locale"}));
		
		CompareTool ct = new CompareTool(this, eng, ehs);
		return ct.isIdentical((Element)o1, (Element)o2);
	 }
	
	public List detachElements(Element doc, String locator) {
		try
		{
		// Every selected node is cast to Element, so a locator that selects attributes or text
		// fails. Any failure is printed and rethrown unchecked. The returned list holds the nodes
		// that are now detached.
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
