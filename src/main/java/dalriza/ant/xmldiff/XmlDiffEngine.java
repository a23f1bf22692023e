package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;
import dalriza.ant.xmldiff.util.ObjectIdMapper;
import dalriza.ant.xmldiff.util.StringDiffUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class XmlDiffEngine {
  private PrintStream logStream = System.out;
  private boolean logUnchanged = false;
  private boolean showDiff = false;
  private int level;
  
  private List _elementHandlers;
  private Report _report;
  private String _lastDiff;

  private class Report {
    // Map<String, Integer>
    public Map _changedCountByElement = new HashMap();
    public Map _unchangedCountByElement = new HashMap();
    
    public Map _removedCountByElement = new HashMap();
    public Map _newCountByElement = new HashMap();

    // List<String>
    public List _elementNames = new ArrayList();

    private void addOne(Map map, String elementName) {
      // Names keep the order in which they first appear, which is the order of the summary lines.
      if (!_elementNames.contains(elementName)) {
        _elementNames.add(elementName);
      }
      Integer c = (Integer) map.get(elementName);
      if (c == null) {
        map.put(elementName, new Integer(1));
      } else {
        map.put(elementName, new Integer(c.intValue()+1));
      }
    }
    public void addChangedEntry(String elementName) {
      addOne(_changedCountByElement, elementName);
    }
    public void addUnChangedEntry(String elementName) {
      addOne(_unchangedCountByElement, elementName);
    }
    public void addRemovedEntry(String elementName) {
      addOne(_removedCountByElement, elementName);
    }
    public void addNewEntry(String elementName) {
      addOne(_newCountByElement, elementName);
    }

    private String countText(Integer count) {
      if (count==null) {
        // "-" marks a category that never got a count, as distinct from a count of zero.
        return "-";
      } else {
        return "" + count.intValue();
      }
    }
    private String describeElement(String elem) {
      Integer neww = (Integer) _newCountByElement.get(elem);
      Integer changed = (Integer) _changedCountByElement.get(elem);
      Integer removed = (Integer) _removedCountByElement.get(elem);
      Integer unchanged = (Integer) _unchangedCountByElement.get(elem);

      return elem + ": (N,C,R,U) "
             + countText(neww) + ","
             + countText(changed) + ","
             + countText(removed) + ","
             + countText(unchanged);
    }

    public String toString() {
      StringBuffer res = new StringBuffer(500);
      res.append("== XmlDiff Engine Summary ==" + System.getProperty("line.separator"));
      Iterator it = _elementNames.iterator();
      while (it.hasNext()) {
        String element = (String) it.next();
        res.append(describeElement(element) + System.getProperty("line.separator"));
      }
      res.append("=== === === === === === ===" + System.getProperty("line.separator"));
      return res.toString();
    }
  }

  public XmlDiffEngine() {
    _elementHandlers = new ArrayList();
    _report = new Report();
  }

  /**
   * Create an 'inner' XmlDiffEngine, sharing the element handlers.
   * It has its own summary report, so elements are not counted twice in the outer report,
   * and its log output is discarded.
   */
  private XmlDiffEngine(List elementHandlers) {
    _elementHandlers = elementHandlers;
    _report = new Report();

    // The sub-engine's output stream discards every byte, while its handlers still log through it.
    setLogStream(new PrintStream(new OutputStream() {
        public void write(int b) throws IOException {}
      }));
  }

  /**
   * Child-nodes crossdiff is initiated with this method.
   */
  public void diffInNewEngine(Object oldDoc, Object newDoc) throws Exception {
    // A fresh engine starts at level 0 with an empty report, so its counts never reach the outer
    // summary.
    XmlDiffEngine subEngine = new XmlDiffEngine(_elementHandlers);
    subEngine.diff(oldDoc, newDoc);
  }

  public void addElementHandler(ElementHandler t) {
    _elementHandlers.add(t);
  }

  public void log(String s) {
    logStream.println(s);
  }

  /**
   * Recursively locate matching element
   * Consider the whole tree, because 'toLocate' elements can be direct Child of root node or 'nested'
   */
  private Element locatePeer(ElementHandler t, Object root, Element toLocate) throws Exception {
    // root must be an Element. The search is depth-first, and a matching child is preferred over
    // anything in its subtree.
    List children = ((Element)root).getChildren();
    Iterator it = children.iterator();
    while (it.hasNext()) {
      Element c = (Element) it.next();
      if (t.isPeerMatch(this, toLocate, c)) {
        return c;
      } 
      Element subtreePeer = locatePeer(t, c, toLocate);
      if (subtreePeer != null) {
        return subtreePeer;
      }
    }
    return null;
  }

/**
 * Locate the matching element among the given candidates, without descending into them.
 * @param t the ElementHandler
 * @param peerCandidates the children of the matching Node in the other Tree.
 * @param toLocate the element which peer is sought
 * @return the peer or null if no matching Element was found.
 */
  public Element locatePeer(ElementHandler t, List peerCandidates, Element toLocate) {
    Iterator it = peerCandidates.iterator();
    while (it.hasNext()) {
      Element c = (Element) it.next();
      if (t.isPeerMatch(this, toLocate, c)) {
        return c;
      }
    }
    return null;
  }

/**
 * Compares the direct children of both documents; peers are looked up in the whole other tree.
 */
  public void diff(Object oldRoot, Object newRoot) throws Exception {
    try {
      // level controls the "..." indent in logIndented. The finally block restores it even when a
      // handler throws.
      level++;
      XPath xp = XPath.newInstance("*");
  
      List oldNodes = xp.selectNodes(oldRoot);
      List newNodes = xp.selectNodes(newRoot);
      { // find matching new for each old
        Iterator it = oldNodes.iterator();
        while (it.hasNext()) {
          Element oneOldNode = (Element) it.next();

          Iterator ehIter = getTransformations(oneOldNode).iterator();
          while (ehIter.hasNext()) {
            ElementHandler t = (ElementHandler) ehIter.next();

            // Any diff left over from an earlier handler is cleared here, so that readLastDiff
            // only shows what this handler's isIdentical recorded.
            clearLastDiff();
            String res = null;
            // The peer is sought in the whole new tree at any depth. The first depth-first match
            // wins, so two old elements can map to the same new element.
            Element matchingNewNode = locatePeer(t, newRoot, oneOldNode);
  
            if (matchingNewNode == null) { // old was not found in new doc
              if (t.includeInReport(oneOldNode, matchingNewNode)) {
                _report.addRemovedEntry(oneOldNode.getName());
              }
              logIndented(t, t.describe(this, oneOldNode) + " was removed");
              res = t.applyRemoved(this, oldRoot, newRoot, oneOldNode, null);
            } else if (t.isIdentical(this, oneOldNode, matchingNewNode)) {
              if (t.includeInReport(oneOldNode, matchingNewNode)) {
                _report.addUnChangedEntry(matchingNewNode.getName());
              }
              if (logUnchanged) {
                logIndented(t, t.describe(this, oneOldNode) + " is unchanged");
              }
              res = t.applyUnchanged(this, oldRoot, newRoot, oneOldNode, matchingNewNode);
            } else {
              if (t.includeInReport(oneOldNode, matchingNewNode)) {
                _report.addChangedEntry(oneOldNode.getName());
              }
              logIndented(t, t.describe(this, oneOldNode) + " is changed.");
              if (showDiff) {
                log(t, readLastDiff());
              }
              res = t.applyChanged(this, oldRoot, newRoot, oneOldNode, matchingNewNode);
            }

            // A handler returning a value other than null or PROCESS_COMPLETE passes the element
            // on to the next applicable handler. null or PROCESS_COMPLETE stops the chain.
            if ((null!=res) && !ElementHandler.PROCESS_COMPLETE.equals(res)) {
              continue; 
            } else {
              break;
            }
          }
        }
      }

      { // find new nodes that have no matching old node
        Iterator it = newNodes.iterator();
        while (it.hasNext()) {
          Element oneNewNode = (Element) it.next();

          Iterator ehIter = getTransformations(oneNewNode).iterator();
          while (ehIter.hasNext()) {
            ElementHandler t = (ElementHandler) ehIter.next();

            String res = null;

            // An element with a peer in the old tree was already reported by the first pass. Here
            // it keeps res null, so the chain stops after the first handler.
            Element matchingOldNode = locatePeer(t, oldRoot, oneNewNode);
            if (matchingOldNode == null) { // 'matching old was not found for new one'
              if (t.includeInReport(matchingOldNode, oneNewNode)) {
                _report.addNewEntry(oneNewNode.getName());
              }
              logIndented(t, t.describe(this, oneNewNode) + " is new");
              res = t.applyNew(this, oldRoot, newRoot, null, oneNewNode);
            }
            
            if ((null!=res) && !ElementHandler.PROCESS_COMPLETE.equals(res)) {
              continue; 
            } else {
              break;
            }
          }
        }
      }
    } finally {
      level--;
    }
  }

  public void logIndented(ElementHandler t, Object o) {
    StringBuffer b = new StringBuffer(100);
    // The top level (level 1) gets no dots, and each nested diff adds "...".
    for (int i=1;i<level;i++) {
      b.append("...");
    }
    t.log(this, b.toString() + o);
  }

  public void log(ElementHandler t, Object o) {
    t.log(this, "" + o);
  }

  private void recordDiff(String s1, String s2) {
    // When showDiff is off, nothing is built and readLastDiff returns null.
    if (!showDiff) {
      _lastDiff=null;
      return;
    }

    StringBuffer buf = new StringBuffer(2048);
    // Both strings are cut 6 characters past the length of their largest common match, so the
    // output shows where they start to differ.
    int largestMatchIndex = StringDiffUtils.getLargestMatch(s1, s2).length();
    String NL = System.getProperty("line.separator");
    buf.append("old-DDD-------------------------------------" + NL);
    buf.append(StringDiffUtils.getStart(s1, largestMatchIndex+6) + NL);
    buf.append("new-DDD- - - - - - - - - - - - - - - - - - -" + NL);
    buf.append(StringDiffUtils.getStart(s2, largestMatchIndex+6) + NL);
    buf.append("----DDD-------------------------------------" + NL);
    _lastDiff = buf.toString();
  }

  public String readLastDiff() {
    // Reading the diff also clears it, so each recorded diff is printed at most once.
    String diff = _lastDiff;
    _lastDiff = null;
    return diff;
  }

  public void clearLastDiff() {
    _lastDiff = null;
  }

  private List getTransformations(Element e) {
    List res = new ArrayList();
    Iterator it = _elementHandlers.iterator();
    while (it.hasNext()) {
      ElementHandler t = (ElementHandler) it.next();
      if (t.isApplicable(this, e)) {
        res.add(t);
      }
    }
    // Every element must have at least one applicable handler, otherwise the whole diff aborts.
    if (res.isEmpty()) {
      throw new RuntimeException("Found NO elementhandler for element: " + e);
    }

    return res;
  }

  public String getSummaryReport() {
    return _report.toString();
  }

  public PrintStream getLogStream() {
    return logStream;
  }

  public void setLogStream(PrintStream logStream) {
    this.logStream = logStream;
  }

  public boolean isLogUnchanged() {
    return logUnchanged;
  }

  public void setLogUnchanged(boolean logUnchanged) {
    this.logUnchanged = logUnchanged;
  }

  public boolean isShowDiff() {
    return showDiff;
  }

  public void setShowDiff(boolean showDiff) {
    this.showDiff = showDiff;
  }

  public void dumpElementHandlers() {
    Iterator it = _elementHandlers.iterator();
    while (it.hasNext()) {
      ElementHandler element = (ElementHandler) it.next();
      log(element.toString());
    }
  }

  /**
   * Does 'shallow' comparison of the string forms of both elements.
   * When they differ, the difference is recorded for readLastDiff().
   */
  public boolean isIdentical(Object old, Object neww) {
    String e1s = JDomUtils.elemToString((Element)old);
    String e2s = JDomUtils.elemToString((Element)neww);
    boolean ret = e1s.equals(e2s);
    if (!ret) {
      recordDiff(e1s, e2s);
    }
    return ret;
  }

  /**
   * Does 'shallow' comparison of clones of both elements after remapping their references.
   */
  public boolean isIdentical(ObjectIdMapper oldMapper, ObjectIdMapper newMapper, Object old, Object neww) {
    // The elements are cloned before remapping, so remapRefs never alters the trees being diffed.
    Element e1c = (Element) ((Element)old).clone();
    Element e2c = (Element) ((Element)neww).clone();
    oldMapper.remapRefs(e1c);
    newMapper.remapRefs(e2c);
    return isIdentical(e1c, e2c);
  }

  protected Element cloneInputAndComputeDelta(ObjectIdMapper oldMapper, ObjectIdMapper newMapper, Element old, Element neww) {
    Element e1c = (Element) old.clone();
    Element e2c = (Element) neww.clone();
    if (oldMapper != null) {
      oldMapper.remapRefs(e1c);
    }
    if (newMapper != null) {
      newMapper.remapRefs(e2c);
    }

    try {
      diffInNewEngine(e1c, e2c);
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    // The new-side clone is returned because the inner diff's handlers may alter it. The old clone
    // is dropped.
    return e2c;
  }

  /**
   * Does 'deep' comparison - diffs each element against the other in an inner engine
   * and compares the resulting deltas.
   */
  public boolean isEquivalent(ObjectIdMapper oldMapper, ObjectIdMapper newMapper, Object old, Object neww) {
    // Each direction runs an inner diff on clones, so neither input tree is modified. The elements
    // count as equivalent only when both deltas print the same.
    Element deltaOldNeww = cloneInputAndComputeDelta(oldMapper, newMapper, (Element)old, (Element)neww);
    Element deltaNewwOld = cloneInputAndComputeDelta(newMapper, oldMapper, (Element)neww, (Element)old);

    return isIdentical(deltaOldNeww, deltaNewwOld);
  }

  public boolean isEquivalent(Object old, Object neww) {
    return isEquivalent(null, null, old, neww);
  }

  /** Moves the element under newRoot, keeping the order of its following siblings where possible. */
  public Element moveElementToNew(Element old, Element newRoot) {
    // The sort order and insert position must be computed before detach(), because
    // computeFollowingSiblingsSortOrder reads old's parent, and the insert position depends on
    // old's following siblings in its old place.
    List siblingSortOrder = computeFollowingSiblingsSortOrder(old);
    long insertPos = findInsertPos(newRoot, old, siblingSortOrder);
    old.detach();
    if (insertPos != -1) {
      // insertPos is always a valid index here because it was counted over the same child list.
      newRoot.getChildren().add((int)insertPos, old);
    } else {
      newRoot.getChildren().add(old);
    }

    return old;
  }

  public static List computeFollowingSiblingsSortOrder(Element element) {
    // Example: for siblings [x, a, b, c] and element a, the list built is [c, b, a]. Names are
    // kept once each, so a second c is skipped.
    List elementSortOrder = new ArrayList();

    // must process following siblings in reverse order to be able to just add the new position before the found sibling and this only need to check Siblings (are child to this parent).
    List siblings = element.getParent().getChildren();
    // Stops once the element itself is reached, so only the element and the siblings after it are
    // collected, and the list ends with the element's own name.
    for (int i=siblings.size()-1; i>=0; i--) {
      Element oneSibling = (Element) siblings.get(i);
      if (!elementSortOrder.contains(oneSibling.getName())) {
        elementSortOrder.add(oneSibling.getName());
      }
      if (oneSibling == element) {
        break;
      }
    }

    return elementSortOrder;
  }


  public static long findInsertPos(Element root, Element toInsert, List elementSortOrder) {
    // Returns the index in root's children before which toInsert should go, or -1 if no child
    // matches any name in elementSortOrder. An empty root, or an empty or null order, always gives
    // 0.
    List children = root.getChildren();
    if ((elementSortOrder==null) || (elementSortOrder.isEmpty()) || root.getChildren().isEmpty()) {
      return 0;
    }

    // locate the sorted siblings that has a position in root among children and set the insertAt position to that position.

      for (int i=elementSortOrder.size()-1; i>=0; i--) {
        String elementNameToFindPosFor = (String) elementSortOrder.get(i);
        
        Iterator it = children.iterator();
        long pos=0;
        boolean found = false;
        while (!found && it.hasNext()) {
          Element child = (Element) it.next();
          if (child.getName().equals(elementNameToFindPosFor) || child.getName().equals(toInsert.getName())) {
            found = true;
            break;
          }
          pos++;
        }
        if (found) {
          return pos;
        }
      }

    return -1;
  }

}
