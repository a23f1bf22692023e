package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;
import dalriza.ant.xmldiff.util.ObjectIdMapper;

import org.jdom.Element;

/**
 * Handler for url-mapping-context elements, identified by their label attribute.
 */
public class UrlMappingContextElementHandler extends BaseElementHandler {

	private ObjectIdMapper _objIdMapperOld;
	private ObjectIdMapper _objIdMapperNew;
	
	public UrlMappingContextElementHandler(ObjectIdMapper objIdMapperOld, ObjectIdMapper objIdMapperNew, String logTag)	{
		super(logTag,	"url-mapping-context", new String[]{"label"});
		_objIdMapperOld = objIdMapperOld;
		_objIdMapperNew = objIdMapperNew;
	}

	/**
	 * Works on clones, so remapping and attribute rewrites never change the documents themselves.
	 * Throws if the old label is missing.
	 */
	public boolean isIdentical(XmlDiffEngine eng, Object old, Object newObj) {
		Element oldCopy = (Element)((Element)old).clone();
		Element newCopy = (Element)((Element)newObj).clone();
		
		String labelOld = oldCopy.getAttributeValue("label");
		String labelNew = newCopy.getAttributeValue("label");
		
		
		//if the label for the context (i.e. the name in the db) is equal on new and old side 
		//they are likely to be the same object (maybe modified).
		if (labelOld.equals(labelNew)) {
			//use the label as unique id.
			newCopy.setAttribute("objectid", "oid."+labelNew);
			oldCopy.setAttribute("objectid", "oid."+labelOld);
		}
		
		// References are mapped through each side's own mapper before comparing.
		_objIdMapperOld.remapRefs(oldCopy);
		_objIdMapperNew.remapRefs(newCopy);
		// "undefined" and missing uniquename values are treated alike, but only when both sides
		// have one of the two.
		if ((("undefined".equals(oldCopy.getAttributeValue("uniquename"))) || null==oldCopy.getAttributeValue("uniquename")) && 
			(("undefined".equals(newCopy.getAttributeValue("uniquename"))) || null==newCopy.getAttributeValue("uniquename")) )
			{
				oldCopy.removeAttribute("uniquename");
				newCopy.removeAttribute("uniquename");
			}
		
		if (super.isIdentical(eng, oldCopy, newCopy)) {
			return true;
		}
		
		return eng.isEquivalent(oldCopy, newCopy);
	}

	/**
	 * A nested context matches only when its ancestor contexts match as well, checked recursively
	 * up to the first parent that is not a context.
	 */
	public boolean isPeerMatch(XmlDiffEngine eng, Object e1, Object e2) {
		boolean match = super.isPeerMatch(eng, e1, e2);
		
		Element p1 = ((Element)e1).getParent();
		Element p2 = ((Element)e2).getParent();
		if (!match || p1==null || p2==null || !isApplicable(eng, p1) || !isApplicable(eng, p2)) return match;
		// nested contexts only match when their parent contexts match too
		return isPeerMatch(eng, p1, p2);
	}
}
