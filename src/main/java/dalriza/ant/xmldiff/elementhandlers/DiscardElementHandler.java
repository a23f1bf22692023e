/*
 * Overrides all four apply callbacks inherited from BaseElementHandler. New, changed and unchanged
 * elements are detached from the new tree without any subtree diff. Removed elements are not
 * marked for deletion and moved over.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

/**
 * Drops new, changed and unchanged elements from the new tree and ignores removed ones.
 *
 *
 */
public class DiscardElementHandler
	extends BaseElementHandler {

	public String applyChanged(
		XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
		neww.detach();

		return PROCESS_COMPLETE;
	}

	public String applyNew(
		XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
		neww.detach();

		return PROCESS_COMPLETE;
	}

	public String applyRemoved(
		XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
		// Returns without touching either tree, so the removed element never appears in the new
		// tree with a delete or remove marker.
		return PROCESS_COMPLETE;
	}

	public String applyUnchanged(
		XmlDiffEngine engine, Object oldRoot, Object newRoot, 
		Element old, Element neww) {
		neww.detach();

		return PROCESS_COMPLETE;
	}

	public DiscardElementHandler(String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe,  idAttrs);
	}
}
