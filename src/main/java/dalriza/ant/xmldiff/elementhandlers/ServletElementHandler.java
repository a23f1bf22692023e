/*
 * Handles servlet elements matched by objectid. For a matched pair it runs a nested diff of their
 * contents through the engine. A removed servlet is reported complete without being moved into the
 * new tree.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

/**
 * Handler for servlet elements, identified by their objectid attribute.
 */
public class ServletElementHandler extends BaseElementHandler {

	public ServletElementHandler(String logTag)	{
		super(logTag, "servlet", new String[]{"objectid"});
	}
	
	public String applyUnchanged(XmlDiffEngine eng, Object eold, Object enew, Element elemOld, Element elemNew) {
		try {
			// Any exception from the nested diff is logged, printed and rethrown unchecked, so it
			// ends the surrounding diff.
			eng.diff(elemOld, elemNew);
			return PROCESS_COMPLETE;	
		} 
		catch (Exception ex) 
		{
			log(ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public String applyRemoved(XmlDiffEngine eng, Object eold, Object enew, Element elemOld, Element newElem) {
		return PROCESS_COMPLETE;
	}	
}
