package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.ElementHandler;
import dalriza.ant.xmldiff.XmlDiffEngine;
import dalriza.ant.xmldiff.util.JDomUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Base element handler that matches elements solely based on the document element name and a set of id attributes 
 * 
 *
 */
public class BaseElementHandler implements ElementHandler {

	private String[] _idAttrs;
	private String[] _compareAttrs;
	String _tag;
	StringBuffer logBuf = new StringBuffer(1000);
	private String _elementMatchRe;

    /**
     * Creates a new BaseElementHandler object.
     *
     * @param logTag used prepend the name of the element handler to all log messages. Also used as id.
     * @param elementMatchRe regular expression used to find matching documents. like "\w*"
     * @param idAttrs a list of attributes that must not be null for an element to match
     */
    public BaseElementHandler(
        String logTag,
        String elementMatchRe,
        String[] idAttrs) {
        // The id attributes double as the compare attributes, so the attributes required for a
        // handler to apply are the same ones that decide whether two elements are peers.
        this(logTag, elementMatchRe, idAttrs, idAttrs);
        
    }

    /**
     * Creates a new BaseElementHandler object.
     *
     * @param logTag used prepend the name of the element handler to all log messages. Also used as id.
     * @param elementMatchRe regular expression used to find matching documents. like "\w*"
     * @param idAttrs a list of attributes that must not be null for an element to match
     * @param compareAttrs a list of attributes that are compared in determinging whether or not two elements that
     * both have the same document element name are the same element
     */
    private BaseElementHandler(
        String logTag,
        String elementMatchRe,
        String[] idAttrs,
        String[] compareAttrs) {
        _idAttrs = idAttrs;
        _tag  = logTag; 
        _elementMatchRe = elementMatchRe;
        this._compareAttrs = compareAttrs;
        // Both arrays are read without null checks in isApplicable, isPeerMatch and describe, so a
        // null is rejected here rather than failing later.
        if (_idAttrs == null) {
            throw new RuntimeException("idAttrs cannot be null");
        }
        if (_compareAttrs == null) {
            throw new RuntimeException("compareAttrs cannot be null");
        }
                      
        
        // The construction details go into this handler's own buffer and are only seen through
        // toString.
        log("* Creating transformation: " + _tag);
        log("*  idAttrs: " + JDomUtils.arrayToCommaSepList(_idAttrs));
        log("*  compareAttr: " + JDomUtils.arrayToCommaSepList(_compareAttrs));
        log("*  elementMatchRe: " + this._elementMatchRe);
        log("*  class: " + this.getClass());
    }

    /**
     * Appends a tagged line to the internal log buffer.
     *
     * @param info the message to log
     */
    protected void log(Object info) {
        logBuf.append(_tag + ": " + info + System.getProperty("line.separator"));
    }

    /**
     * @return the collected log messages
     */
    public String toString() {
        return logBuf.toString();
    }

    
	/** 
	 * Returns true if this ElementHandler is applicable given an element. This typically means that the EH "understands" the type of 
	 * content and that all attributes are in place needed by the EH do perform by making sense of the type of content and 
	 * that it can therefore be used. 
     *
     * @param e The element in question
     *
     * @return  Returns true if this ElementHandler is applicable
	 */
	 public boolean isApplicable(XmlDiffEngine engine, Element e) {
		 // String.matches requires the whole element name to match the expression, not just a part
		 // of it.
		 if (e.getName().matches(this._elementMatchRe)) {
			if (e == null) return false;
			String oneIdAttrValue = "";
			// Every id attribute has to be present, though an empty value is accepted. With an
			// empty idAttrs array, any element whose name matches applies.
			for (int i=0; i<_idAttrs.length; i++) {
				oneIdAttrValue = e.getAttributeValue(_idAttrs[i]);
				if (oneIdAttrValue == null) return false;
			}
			return true;
		 } else {
			 return false;
		 }
	 }

    /**
     * Moves a removed element to the new tree, marked for deletion or removal.
     *
     * @param old the removed element
     * @param neww not used
     *
     * @return PROCESS_COMPLETE
     */
    public String applyRemoved(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
    	String action = old.getAttributeValue("action");
        // An element with an action attribute becomes a delete marker unless its action is
        // 'locate', in which case it is left where it is. Without an action, only an element that
        // carries an update attribute is moved, with its update set to 'remove'.
        if (action != null) {
            if (!"locate".equals(action)) {
                old.setAttribute("action", "delete");
                // remove all children from old
                old.getChildren().clear();
                old.setText(null);
                engine.moveElementToNew(old, (Element) newRoot);

                // make sure the delete element does not contain anything that might
                // confuse the deploy mechanism
                BaseElementHandler.stripAttributesForDelete(old);
            }
        } else {
            String updateMode = old.getAttributeValue("update");

            if (null != updateMode) {
                old.setAttribute("update", "remove");
                old.getChildren().clear();
                old.setText(null);
                engine.moveElementToNew(old, (Element) newRoot);
            }
        }

        return PROCESS_COMPLETE;
    }

    /**
     * Detaches an unchanged element from the new tree unless its action is 'locate'.
     *
     * @return PROCESS_COMPLETE
     */
    public String applyUnchanged(
    	XmlDiffEngine engine, Object oldRoot, Object newRoot, 
        Element old, Element neww) {
        String action = neww.getAttributeValue("action");

        // A 'locate' element stays in the new tree even when it is unchanged, while every other
        // unchanged element is dropped.
        if (!"locate".equals(action)) {
            neww.detach();
        }
        return PROCESS_COMPLETE;
    }

    /**
     * Diffs the subtrees of a changed element.
     *
     * @return PROCESS_COMPLETE
     */
    public String applyChanged(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
        
        try {
            engine.diff(old, neww);
            return PROCESS_COMPLETE;        	
        } catch (Exception e) {
            log(e);
            e.printStackTrace();
            // The failure is logged into this handler's buffer before being rethrown unchecked,
            // because the handler interface cannot throw checked exceptions.
            throw new RuntimeException(e);
  		
        }
    }

    /**
     * Leaves a new element in place.
     *
     * @return PROCESS_COMPLETE
     */
    public String applyNew(XmlDiffEngine engine, Object oldRoot, Object newRoot, 
    	Element old, Element neww) {
        return PROCESS_COMPLETE;
    }

	/**
	 * Compares the unique names of two elements. Names that are missing or 'undefined' never match.
	 *
	 * @return true if both unique names are defined and equal
	 */
    private boolean uniqueNamesMatch(XmlDiffEngine engine, Element e1, Element e2) {
        String u1 = e1.getAttributeValue("uniquename");
        String u2 = e2.getAttributeValue("uniquename");
        
        // A missing uniquename, or one equal to 'undefined' in any case, never matches, even when
        // the other side has the same value.
        if ((u1 != null) && (u2 != null) && !"undefined".equalsIgnoreCase(u1) && !"undefined".equalsIgnoreCase(u2)) {
            return u1.equals(u2);
        } else {
            return false;
        }
    }

    /**
       * Returns true if two elements are peers. Elements with the same name and matching unique names are peers.
       * Otherwise, for each of the compare attributes we do the following:
       * 
       * <ul>
       *   <li>
       *    if attributes exist in both elements with the same name and value
       *    continue to the next one
       *  </li>
       *   <li>
       * if the attribute is missing in both elements, continue to the next one
       *  </li>
       *  <li>
       * if attribute exists in only one of elements, or the values differ, return false
       *  </li>
       * </ul>
       *
       * @return true if the two elements are peers
     */
    public boolean isPeerMatch(XmlDiffEngine engine, Object e1, Object e2) {
        // Two nulls count as peers, but one null on its own does not.
        if (e1 == null) {
            return e2 == null;
        } else {
            if (e2 == null) return false;
        }
        if (((Element) e1).getName().equals(((Element) e2).getName()) == false) {
            return false;
        } else {
            if (uniqueNamesMatch(engine, (Element)e1, (Element)e2)) return true;
        }
        // do not bother comparing attrs if we have matched on uniqe name
        
        for (int i = 0; i < _compareAttrs.length; i++) {
            String oneCompareAttrName = _compareAttrs[i];
            String e1Attr = ((Element) e1).getAttributeValue(oneCompareAttrName);
            String e2Attr = ((Element) e2).getAttributeValue(oneCompareAttrName);
            if (e1Attr != null) {
                if (e1Attr.equals(e2Attr) == false) {
                    return false;
                }
            } else {
                if (e2Attr != null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds a readable description of an element from its id attributes and unique name.
     *
     * @param e the element to describe
     *
     * @return the description
     */
    public String describe(XmlDiffEngine engine, Element e) {
        if (e == null) {
            return "/null-element/";
        }

        String[] idAttrs = this._idAttrs;
        StringBuffer buf = new StringBuffer(400);

        for (int i = 0; i < idAttrs.length; i++) {
            // A missing id attribute is printed as "null". Every entry, the last one included,
            // ends with a comma.
            buf.append(idAttrs[i] + "=" + e.getAttributeValue(idAttrs[i]) + ",");
        }

        String uniqueName = e.getAttributeValue("uniquename");
        if (uniqueName != null) {
            uniqueName = "uniquename=" + uniqueName;
        } else {
            uniqueName = "";
        }

        return _tag + " [" + e.getName() + " " + uniqueName +	": "
            + buf.toString() + "]";
    }

    /**
     * @return the log tag of this handler
     */
    public String getId() {
        return _tag;
    }
    
    /**
     * Returns true all attributes and all subtrees are identical for two XML trees of arbitrary depth.
     *
     * @return true if the engine considers both elements identical
     */
    public boolean isIdentical(XmlDiffEngine engine, Object e1, Object e2) {
    	return engine.isIdentical(e1, e2);
    }

    public void log(XmlDiffEngine engine, Object msg) {
        engine.log("" +  msg);
    }

	public boolean includeInReport(Element old, Element neww) {
		 // When both elements are given, only the new element's action is checked. A report is
		 // suppressed only by an action of 'locate'.
		 if (neww != null) 	return !"locate".equals(neww.getAttributeValue("action"));
		 			
		if (old != null) return !"locate".equals(old.getAttributeValue("action"));
		 
		return true; 	
	}
	
    /**
     * Removes all attributes except objectid, uniquename and action.
     *
     * @param e the element to strip
     */
    public static void stripAttributesForDelete(Element e) {
        List attrs = e.getAttributes();
        // The loop iterates over a copy because removeAttribute changes the live attribute list
        // while it is being walked.
        Iterator it = new ArrayList(attrs).iterator();
        List attrsToKeep = new ArrayList();

       	attrsToKeep.add("objectid");
       	attrsToKeep.add("uniquename");
       	attrsToKeep.add("action");

        while (it.hasNext()) {
            Attribute attr = (Attribute) it.next();
            String name = attr.getName();
            if (!attrsToKeep.contains(name)) {
                e.removeAttribute(attr);
            }
        }
    }

}
