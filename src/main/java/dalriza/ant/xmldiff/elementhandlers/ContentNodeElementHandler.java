package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.ElementHandler;
import dalriza.ant.xmldiff.XmlDiffEngine;
import dalriza.ant.xmldiff.util.ObjectIdMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * dalriza specific element handler for content nodes
 *
 *
 */
public class ContentNodeElementHandler
    extends BaseElementHandler {
   
    private int count = 0;
    private ObjectIdMapper _objIdMapperNew;
    private ObjectIdMapper _objIdMapperOld;
    
    public String applyChanged(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {       
        if (isIdenticalWithoutPortletInstances(engine, oldRoot, newRoot, old,neww )) {
            super.applyChanged(engine, oldRoot,  newRoot, old,neww) ;  
            handlePortletInstance(engine, oldRoot,  newRoot, old,neww );
            return PROCESS_COMPLETE;
        } else {
            // check whether every old component has an identical peer among the new components
            boolean updateLayoutNeeded = true;

            List compList1Old = old.getChildren("component");
            List compList1New = neww.getChildren("component");
            
            // A difference in component count means the layout is treated as changed.
            // updateLayoutNeeded turns false only when every old component has an identical new
            // peer.
            if (compList1New.size() == compList1Old.size()) {
            	for (Iterator itOld = compList1Old.iterator(); itOld.hasNext();) {
                    Element comp1Old = (Element) itOld.next();
                    Element peer = engine.locatePeer(this, compList1New, comp1Old);
                    if (peer == null) {
                        updateLayoutNeeded = true;
                        break;
                    } else {
                        if (!isIdentical(engine, comp1Old, peer)) {
                            updateLayoutNeeded = true;
                            break;
                        } else {
                            updateLayoutNeeded = false;
                        }
                        
                    }
                }
            } else {
                updateLayoutNeeded = true;
            }

            // In both branches the old components are removed. The new ones are removed only when
            // they are all unchanged, so a changed layout keeps the new components for the diff
            // that follows.
            if (updateLayoutNeeded) {
                // the layout has changed: only the old components are removed before diffing
                disconnectElements(compList1Old);
            } else {
                // all components are unchanged: remove them on both sides before diffing
                disconnectElements(compList1Old);
                disconnectElements(compList1New);
            }

            super.applyChanged(engine, oldRoot,  newRoot, old, neww);
            
            return PROCESS_COMPLETE;
        }
    }
  	  	
  	/**
  	 * Compares the old and the new content and if equivalent returns true.
  	 * Portlet instances are left out of the comparison.
  	 * 
  	 * @param old Old content
  	 * @param neww new content
  	 * @return true if equivalent when ignoring portlet instances
  	 */
    private boolean isIdenticalWithoutPortletInstances(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
        Element oldc = (Element)old.clone();
        Element newwc = (Element)neww.clone();
        // Comparing clones keeps the real trees intact while the portlet instances are ignored in
        // the comparison.
        disconnectElements(getPortletInstances(oldc));
        disconnectElements(getPortletInstances(newwc));
        return engine.isEquivalent(oldc, newwc);
    }
    
    /**
     * Diffs each new portlet instance in a content node against its peer in the old content node, if any
     * 
     * @param engine
     * @param oldRoot
     * @param newRoot
     * @param old
     * @param neww
     */
	private void  handlePortletInstance(XmlDiffEngine engine, Object oldRoot, Object newRoot, Element old, Element neww) {
		// Portlet instances are matched on objectid alone.
		ElementHandler portletinstanceEh = new BaseElementHandler("portletinstance", "portletinstance", new String[] {"objectid"});
		// locate portletinstance elements
		List oldPortletInstances = getPortletInstances(old);
		List newPortletInstances = getPortletInstances(neww);
		Element onePortletInstance;
		
		for (Iterator newIt = newPortletInstances.iterator() ; newIt.hasNext();) {
			onePortletInstance = (Element) newIt.next();
			Element peerInOld = engine.locatePeer(portletinstanceEh, oldPortletInstances, onePortletInstance);
			// A new portlet instance without a peer in the old content node is left out of the
			// diff here.
			if (peerInOld != null) {
				// compare and handle change descriptors
				try {
					engine.diff(peerInOld, onePortletInstance);
				} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
	}
	
    // detaches every listed element from its parent, whether or not the list is a live child list
    private void disconnectElements(List compList1Old) {
        Iterator it;

        it = compList1Old.iterator();

        List elementsToBeDetached = new ArrayList();

        while (it.hasNext()) {
            elementsToBeDetached.add(it.next());
        }

        // Collecting them first avoids changing a live children list during iteration.
        for (it = elementsToBeDetached.iterator(); it.hasNext();) ((Element) it.next()).detach();
    }
	
	public  List getPortletInstances(Element e) {
		try {
			// The query is relative, so it finds portletinstance elements at any depth below e,
			// but not e itself.
			XPath xp = XPath.newInstance(".//portletinstance"); 
			return xp.selectNodes(e);
		} catch (Exception ee) {
			System.out.println(ee);
			ee.printStackTrace();
			throw new RuntimeException(ee);
		}
	}


    
    /**
     * Creates a new ContentNodeElementHandler object.
     */
    public ContentNodeElementHandler(
        ObjectIdMapper objIdMapperOld,
        ObjectIdMapper objIdMapperNew,
        String logTag,
        String elementMatchRe,
        String[] idAttrs) {
        super(logTag, elementMatchRe, idAttrs);
        this._objIdMapperOld = objIdMapperOld;
        this._objIdMapperNew = objIdMapperNew;
    }

    public boolean isIdentical(XmlDiffEngine engine, Object e1, Object e2) {
       	Element e1c = (Element)((Element)e1).clone();
    	Element e2c = (Element)((Element)e2).clone();

    	// remap the object ids
  		_objIdMapperOld.remapRefs(e1c);
  		_objIdMapperNew.remapRefs(e2c);
        Element access1 = e1c.getChild("access-control");
        Element access2 = e2c.getChild("access-control");
        Element locale1 = e1c.getChild("localedata");
        Element locale2 = e2c.getChild("localedata");
        if (locale1 != null && locale2 != null) {
        	LocaleDataElementHandler.normalizeLocaleData(locale1);
        	LocaleDataElementHandler.normalizeLocaleData(locale2);
        } 
        // An access-control block is removed only when both sides have one and they are
        // equivalent. A differing block is kept so that the comparisons below see the difference.
        if (access1 != null && access2 != null) {
        	if (engine.isEquivalent(access1, access2)) {
		  		access1.detach();
		  		access2.detach();
        	}
        }
        
        if (engine.isEquivalent(e1c, e2c)) return true;

       	// now use the default behavior to compare
        return super.isIdentical(engine, e1c, e2c);
    }
}
