package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.ElementHandler;
import dalriza.ant.xmldiff.XmlDiffEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class CompareTool {
	private XmlDiffEngine _engine;
	private HashMap _elementHandlersByElementName;
	private ElementHandler _contextEh;
	/**
	 * 
	 * @param contextElementHandler handler used to locate peers of the detached subtrees
	 * @param engine
	 * @param elementHandlersByElementName
	 */
	public CompareTool(ElementHandler contextElementHandler, XmlDiffEngine engine, HashMap elementHandlersByElementName) {
		_engine = engine;
		_contextEh = contextElementHandler;
		_elementHandlersByElementName = elementHandlersByElementName;
	}
	
	private List getDetachedSubtrees(Element e, String element) {
		// Deeper matches are collected first. Each call detaches what it found, so the following
		// top-level query does not see the same elements again.
		List removed = new ArrayList(getDetachedSubtreesByLocator(e, "*//"+ element)); // anything from deeper levels (*//Component) 
		removed.addAll(getDetachedSubtreesByLocator(e, element)); // anything from top most level (Component)
		return removed;
	}
	
    /**
     * Returns true if this element and all nested elements are equal to the same elements nested in another document 
     *
     * @param e1 this element
     * @param e2 the other element
     *
     * @return true if the two elements 'look' the same
     */
    public boolean isIdentical(Element e1, Element e2) {
        // Work is done on clones because getDetachedSubtrees detaches nodes, and the callers'
        // trees must stay unmodified.
        Element e1c = (Element) e1.clone();
        Element e2c = (Element) e2.clone();

        // Each registered element name strips its subtrees from the clones in turn, so the final
        // engine comparison only sees what is left over.
        for (Iterator it = _elementHandlersByElementName.keySet().iterator(); it.hasNext();) {
            String element = (String) it.next();
            if (isIdenticalSubtrees(e1c, e2c, (ElementHandler) _elementHandlersByElementName.get(element), element, _engine) == false) {
                return false;
            }
        }

        return _engine.isIdentical(e1c, e2c);
    }	

     /**
     * Returns true if all children named elementName of e1 have peers in the same level of the document e2 
     *
     * @param e1 This element
     * @param e2 The document to inspect for peers
     * @param eh ElementHandler used to locate the peers of the children and compare them
     * @param elementName An XPath expression used to locate all relevant elements
     * @param engine

     * @return true if all sub trees have peers 
     */	
    public boolean isIdenticalSubtrees(Element e1, Element e2, ElementHandler eh, String elementName, XmlDiffEngine engine) {
        List removedSubTrees1 = getDetachedSubtrees(e1, elementName);
        List removedSubTrees2 = getDetachedSubtrees(e2, elementName);

        // If the two sides yield a different number of extracted parents, they are treated as not
        // identical without further comparison.
        if (removedSubTrees1.size() == removedSubTrees2.size()) {
            for (Iterator removedLdIter = removedSubTrees1.iterator(); removedLdIter.hasNext();) {
                Element ld = (Element) removedLdIter.next();

                Element peer = _engine.locatePeer(_contextEh, removedSubTrees2, ld);

                if (peer == null) {
                    System.out.println("THIS SHOULD NEVER HAPPEN; NO PEER MATCH... ElementHandler: " + _contextEh.getId());
                    System.out.println("NO PEER MATCH FOR ELEMENT: " + ld.getName());
                    return false;
                }
                Iterator ldIter;
                // The children of the side with more children are iterated. When the counts are
                // equal, the two lists hold the same children of the peer. A child without a peer
                // is passed as null to isIdentical.
                List longestList = ld.getChildren().size() > peer.getChildren().size() ? ld.getChildren() : peer.getChildren();
                List shortestList = ld.getChildren().size() <= peer.getChildren().size() ? ld.getChildren() : peer.getChildren();

                for (ldIter = longestList.iterator(); ldIter.hasNext();) {
                    Element ldC = (Element) ldIter.next();
                    Element ldPeer = engine.locatePeer(eh, shortestList, ldC);
                    
                    if (!eh.isIdentical(engine, ldC, ldPeer)) return false; 
                }
            }

            return true;
        }

        return false;
    }
    
	/**
	 * Returns a list of all the subtrees rooted at the children of doc that match the locator. e.g. if locator is Component
	 * then a list of service group elements containing each a single Component element is returned. 
	 *  
	 * After iterating over the elements to remove the children of the elements
	 * referenced by reference will have been detached.
	 * 
	 * @param doc The document to inspect
	 * @param locator and xpath expression used to locate change descriptors in doc. Each CD may have children...            
	 * @return copies of the parents, each holding copies of its matching children only
	 */
    private List getDetachedSubtreesByLocator(Element doc, String locator) {
        try {

            ArrayList detachedParents = new ArrayList();
            List elementsToDetach = new ArrayList();
            XPath path = XPath.newInstance(locator);
            List nodes = path.selectNodes(doc);

            for (Iterator it = nodes.iterator(); it.hasNext();) {
                Element element = (Element) it.next();
                Element parent = element.getParent();

                // Each parent is recorded once, even when several of its children match.
                if (!detachedParents.contains(parent)) {
                    detachedParents.add(parent);
                }

                elementsToDetach.add(element);
            }
            List res = new ArrayList();

            for (Iterator detachedParentIter = detachedParents.iterator(); detachedParentIter.hasNext();) {
                Element element = (Element) detachedParentIter.next();
                Iterator iter = element.getChildren().iterator();
                List childrenToKeep = new ArrayList();

                while (iter.hasNext()) {
                    Element oneChild = (Element) iter.next();

                    if (elementsToDetach.contains(oneChild)) {
                        // Only clones go into the result. The originals are detached afterwards,
                        // in a separate loop, so the node list from the XPath query is not changed
                        // while it is being iterated.
                        Element copy = (Element) oneChild.clone();
                        childrenToKeep.add(copy);
                    }
                }

                Element parentCopy = (Element) element.clone();
                parentCopy.getChildren().clear();
                parentCopy.getChildren().addAll(childrenToKeep);
                // the parent has a copy of the interesting elements as its children...
                res.add(parentCopy);
            }

            for (Iterator elemToDetachIter = elementsToDetach.iterator(); elemToDetachIter.hasNext();) {
                Element element = (Element) elemToDetachIter.next();
                element.detach();
            }

            return res;
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
