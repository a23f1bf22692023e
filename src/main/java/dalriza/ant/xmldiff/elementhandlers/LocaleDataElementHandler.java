/*
 * Handles localedata elements during a diff. Unchanged pairs need no work, and changed ones are
 * rewritten on the new side into a fixed title, description, keywords layout. Removed ones are
 * moved to the new root, then emptied and rebuilt with default children.
 * EmptyLocaleDataRemover.isAlreadyRemoved decides when an element counts as absent, both for
 * comparison and for skipping removal.
 */
package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;
import dalriza.ant.xmldiff.util.EmptyLocaleDataRemover;

import org.jdom.Element;

public class LocaleDataElementHandler extends BaseElementHandler {

	public LocaleDataElementHandler(String logTag, String elementMatchRe, String[] idAttrs) {
		super(logTag, elementMatchRe, idAttrs);
	}

	/* (non-Javadoc)
	 * @see dalriza.ant.xmldiff.elementhandlers.BaseElementHandler#applyUnchanged(dalriza.ant.xmldiff.XmlDiffEngine, java.lang.Object, java.lang.Object, org.jdom.Element, org.jdom.Element)
	 */
	public String applyUnchanged(XmlDiffEngine eng, Object rootOld, Object rootNew, Element elemOld, Element newElem) {
		return PROCESS_COMPLETE;
	}

	public String applyChanged(XmlDiffEngine eng, Object rootOld, Object rootNew, Element elemOld, Element newElem) {
		normalizeLocaleData(newElem);
		return PROCESS_COMPLETE;
	}
	
	/**
	 * Only acts on an element named localedata. It keeps the first title, description and keywords
	 * children and drops every other child. It then re-adds the three in the order title,
	 * description, keywords, creating defaults for any that were missing.
	 */
	public static void normalizeLocaleData(Element e) {
		if (!e.getName().equals("localedata")) 
			return;
		
		//put empty title/desc as missing
		Element emptyDesc = new Element("description");
		Element emptyTitle = new Element("title");
		Element emptyKeywords = new Element("keywords");
		emptyDesc.setText("");
		
			// A missing title becomes "-" while missing description and keywords become empty
			// text, e.g. an element with only a description ends up as title "-", that
			// description, and keywords "".
			emptyTitle.setText("-");
		emptyKeywords.setText("");
		
		Element newDesc = (e.getChild("description")==null)?emptyDesc:e.getChild("description");
		Element newTitle = (e.getChild("title")==null)?emptyTitle:e.getChild("title");
		Element newKeywords = (e.getChild("keywords")==null)?emptyKeywords:e.getChild("keywords");
		// The three children are fetched before the list is cleared, so the kept ones survive the
		// clear and are re-added in the new order.
		e.getChildren().clear();

		e.getChildren().add(newTitle);
		e.getChildren().add(newDesc);
		e.getChildren().add(newKeywords);
		
	}

	public boolean isIdentical(XmlDiffEngine xmlDiffEngine, Object elementOld, Object elementNew) {
		
		// Two sides that both count as removed compare as identical before any null check. Because
		// isAlreadyRemoved returns true for null, two nulls also end here.
		if (EmptyLocaleDataRemover.isAlreadyRemoved((Element)elementOld) && 
			EmptyLocaleDataRemover.isAlreadyRemoved((Element)elementNew)) {
			return true;
		}
		
		// Reached only when at least one side still has content, so a null on the other side is a
		// difference.
		if (elementOld==null || elementNew==null) {
			if (elementOld==null && elementNew==null) return true;
			else return false;
		} else {
			return super.isIdentical(xmlDiffEngine, elementOld, elementNew);
		}
	}

	public String applyRemoved(XmlDiffEngine eng, Object rootOld, Object rootNew, Element elemOld, Element newElem) {
		// Elements that already count as removed are left alone. Otherwise the engine moves the
		// old element to the new root, then elemOld is emptied and normalized to title "-" with
		// empty description and keywords.
		if (!EmptyLocaleDataRemover.isAlreadyRemoved(elemOld)) {
			eng.moveElementToNew(elemOld, (Element)rootNew);
			elemOld.getChildren().clear();
			normalizeLocaleData(elemOld);
		}
		return PROCESS_COMPLETE;
	}

}
