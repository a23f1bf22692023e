package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

/**
 * Handler that lets a changed element's subtree stay as it is: the changed callback does nothing
 * to the result elements.
 */
public class KeepSubTreeIfChangedElementHandler extends BaseElementHandler {

	/**
	 * Returns PROCESS_COMPLETE without touching either element.
	 */
	public String applyChanged(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
		// just let this callback happen
		return PROCESS_COMPLETE;
	}
	
	public KeepSubTreeIfChangedElementHandler(String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe, idAttrs);
	}

}
