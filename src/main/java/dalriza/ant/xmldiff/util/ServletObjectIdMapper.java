/*
 * Maps servlet objectids to names built from the parent element's uid and the servlet's
 * referenceid, and rewrites each servlet's objectid to that name. Later servletref attributes are
 * remapped to the same names, so references compare by name.
 */
package dalriza.ant.xmldiff.util;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class ServletObjectIdMapper extends ObjectIdMapper {

	public ServletObjectIdMapper() {
		super("referenceid");
		setUpdateObjId(true);
	}

  
	public void buildObjIdMap(final Element doc) throws Exception {
		XPath xp = XPath.newInstance(".//servlet[@objectid]");
		final List nodes = xp.selectNodes(doc);
		// The root is visited too. It is skipped if it has no parent, and if it lacks an objectid,
		// addMapping ignores it.
		nodes.add(doc);
		for (final Iterator it = nodes.iterator(); it.hasNext();) {
			Element e  = (Element) it.next();
			String objId = e.getAttributeValue("objectid");
			Element webApp = e.getParent();
			
			if (webApp != null) {
				String webAppUid = webApp.getAttributeValue("uid");
				// Spaces become underscores, e.g. uid "shop" and referenceid "main servlet" give
				// "shop.main_servlet"; a missing attribute appears as "null".
				String uniqueName = handleSpaces(webAppUid+"."+e.getAttributeValue("referenceid"));
				addMapping(objId, uniqueName);
				// When the objectid is null, addMapping stores nothing, so this test fails and the
				// element keeps its attributes.
				if (hasMapping(objId)) {
					String m = getMapping(objId);
					e.setAttribute("objectid", m);
				}
			}
		}
	}
	
	public static String handleSpaces(String s) {
		return s.replace(' ', '_');
	}
	

	/**
	 * Replaces the inherited list, so only servletref attributes are remapped.
	 */
	public void remapRefs(Element o) {
	  remap("servletref", o);
	}
}
