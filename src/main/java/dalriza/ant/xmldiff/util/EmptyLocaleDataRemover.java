/*
 * Provides static checks on localedata elements. removeEmptyLocaleData detaches each localedata
 * that has no title, description or keywords child. isAlreadyRemoved also accepts null, and an
 * element whose only such child is a title reading "-".
 */
package dalriza.ant.xmldiff.util;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class EmptyLocaleDataRemover {

	public static void removeEmptyLocaleData(Element e) {
		try
		{
		// The path starts with "//", so it searches the whole document the element belongs to, not
		// just its subtree.
		final XPath        xp = XPath.newInstance("//localedata");
		final List         localeDataNodes = xp.selectNodes(e);
		for (final Iterator it = localeDataNodes.iterator(); it.hasNext();)
		{
			final Element		   ld = (Element) it.next();
			// Detaching while walking the selected list is fine, because that list is separate
			// from the parents' child lists.
			if (isEmpty(ld)) ld.detach();
		}
		}
		catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	public static boolean isEmpty(Element e) {
		Element desc = e.getChild("description");
		Element title = e.getChild("title");
		Element keywords = e.getChild("keywords");
	
		if (desc==null && title==null && keywords==null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isAlreadyRemoved(Element e) {
	
		if (e==null) return true;
		
		Element desc = e.getChild("description");
		Element title = e.getChild("title");
		Element keywords = e.getChild("keywords");
	
		if (desc==null && title==null && keywords==null) {
			return true;
		}
		else if (title!=null && desc==null && keywords==null) {
			String t = title.getTextTrim();
			if ("-".equals(t)) {
				return true;
			}
		}
		return false;
	}
	
}
