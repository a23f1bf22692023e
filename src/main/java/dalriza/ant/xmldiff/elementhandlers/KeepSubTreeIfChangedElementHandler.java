package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

/**
 * Handler that lets a changed element's subtree stay as it is: the changed callback does nothing
 * to the result elements.
 */
public class KeepSubTreeIfChangedElementHandler extends BaseElementHandler {

	/**
	 * Returns "process_complete" without touching either result element.
	 */
	public String applyChanged(XmlDiffEngine xmlDiffEngine, Object elementOld, Object elementNew, Element resultElement1, Element resultElement2) {
		// just let this callback happen
		return "process_complete";
	}
	
	public KeepSubTreeIfChangedElementHandler(String logTag, String propertyKey, String[] keepAttributes) {
		super(logTag, propertyKey, keepAttributes);
	}

}
