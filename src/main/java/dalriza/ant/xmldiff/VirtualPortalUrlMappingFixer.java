package dalriza.ant.xmldiff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class VirtualPortalUrlMappingFixer {
	private String topLabel;
 
	public VirtualPortalUrlMappingFixer(String topLabel) {
		super();
		this.topLabel = topLabel;
	}

	/**
	 * Copies every attribute of the old url-mapping-context with the given label onto the new one.
	 * Nothing happens unless both documents contain it.
	 */
	public void fix(Element n, Element o) throws Exception{
		XPath x = XPath.newInstance("/request/portal/url-mapping-context[@label=$label]");
		// the label is bound as a variable so quotes in it cannot alter the expression
		x.setVariable("label", String.valueOf(topLabel));
		Element newUrlCtx = (Element) x.selectSingleNode(n);
		Element oldUrlCtx = (Element) x.selectSingleNode(o);
		if (newUrlCtx!=null && oldUrlCtx!=null){
			// Copies, since the old element's own attributes cannot be added to another element.
			List allAttrsFromOld = new ArrayList();
			for (Iterator it = oldUrlCtx.getAttributes().iterator(); it.hasNext();) allAttrsFromOld.add(((Attribute) it.next()).clone());
			// Replaces all attributes on the new element, so ones found only in the new element
			// are lost.
			newUrlCtx.setAttributes(allAttrsFromOld);
		}
	}
	
}
