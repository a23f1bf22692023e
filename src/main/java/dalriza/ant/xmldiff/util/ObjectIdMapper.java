/*
 * Maps object ids to unique names so references in two trees can be compared by name instead of by
 * stored id. buildObjIdMap runs first and records the objectid and unique-name attribute of the
 * root and each descendant that has both. When updateObjId is set, it also rewrites each such
 * objectid to the name. remap and remapRefs then replace reference attributes whose value is a
 * known objectid, and each lookup's outcome is appended to a report that toString returns.
 */
package dalriza.ant.xmldiff.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class ObjectIdMapper {

  /**
   * Lookup used by remap and getMapping; if the same objectid is added twice, the last unique name
   * wins.
   */
  private Map uniqueNamesByObjectId = new HashMap();

  private Map objectIdByUniqueName = new HashMap();
	
	private boolean updateObjId;

  private StringBuffer report = new StringBuffer(); 
  
  /**
   * Attribute that supplies the unique name; "uniquename" for the no-argument constructor.
   */
  private String _uniqueIdAttrName;
  
  public ObjectIdMapper(String uniqueIdAttrName) {
  	_uniqueIdAttrName = uniqueIdAttrName;
  }
  
  /**
   * Creates a new ObjectIdMapper object.
   */
  public ObjectIdMapper() {
    this("uniquename");	
  }

  /**
   * Elements lacking either attribute are skipped with no report line.
   */
  private void addMapping(Element e) {
    String objId = e.getAttributeValue("objectid");
    String uniqueName = e.getAttributeValue(_uniqueIdAttrName);
    
	if (objId!=null && uniqueName!=null) {
		addMapping(objId, uniqueName);
		// The mapping is stored under the original id before the attribute is overwritten, so
		// later remaps still find it.
		if (updateObjId) e.setAttribute("objectid", uniqueName);
   		report.append("adding mapping: " + objId + "=>" + uniqueName + System.getProperty("line.separator"));
    }
  }

  public void addMapping(String objId, String uniqueName) {
    if (objId == null || uniqueName == null)
      return;
    uniqueNamesByObjectId.put(objId, uniqueName);
    objectIdByUniqueName.put(uniqueName, objId);
  }

  public boolean hasMapping(String objectid) {
    return uniqueNamesByObjectId.containsKey(objectid);
  }

  public String getMapping(String objectid) {
    return (String) uniqueNamesByObjectId.get(objectid);
  }

	public String toString() {
		return report.toString();	
	}


  /**
   * Applies remap to a fixed set of reference attribute names, each handled independently.
   */
  public void remapRefs(Element o) {
    remap("resource-parentref", o);
    remap("resourceref", o);
    remap("defaultskinref", o);
    remap("content-parentref", o);
    remap("derivation-parentref", o);
    remap("themeref", o);
    remap("skinref", o);
    remap("shadowref", o);
    remap("shadow-parentref", o);
    remap("portletref", o);
    remap("shareref", o);
    remap("transformationref", o);
    remap("source-portletinstanceref", o);
    remap("target-portletinstanceref", o);
    remap("portletinstanceref", o);    
  }

  public final void remap(String attrNameToRemap, Element o) {
    try {

      // The XPath only finds descendants carrying the attribute, so the element itself is appended
      // to the list afterwards.
      final XPath xp = XPath.newInstance(".//*[@" + attrNameToRemap + "]");
      final List nodes = xp.selectNodes(o);
      nodes.add(o);
	  for (final Iterator it = nodes.iterator(); it.hasNext();) {
        final Element currentElem = (Element) it.next();
        final String current = currentElem.getAttributeValue(attrNameToRemap);
        final String newRef = (String) uniqueNamesByObjectId.get(current);
        // Unknown values are left as they are, and the appended element is reported with null when
        // it lacks the attribute. For example, with "3"=>"U3" mapped, portletref="3" becomes "U3",
        // while portletref="9" stays and logs a WARNING line.
        if (newRef == null || current==null) {
          report.append("WARNING: No remapping of: " + attrNameToRemap + " : " + current + System.getProperty("line.separator"));
        } else {
            currentElem.setAttribute(attrNameToRemap, newRef);
			report.append("Remapping: " + attrNameToRemap + " : " + current + "=>"+ newRef + System.getProperty("line.separator"));
        }
      }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
  }

  public void buildObjIdMap(final Element doc) throws Exception {
    // Visits descendants with an objectid plus the root last; addMapping skips the root if it
    // lacks either attribute.
    final XPath xp = XPath.newInstance(".//*[@objectid]");
    final List nodes = xp.selectNodes(doc);
    nodes.add(doc);
    for (final Iterator it = nodes.iterator(); it.hasNext();) {
      final Element element = (Element) it.next();
      addMapping(element);
    }
  }

public boolean isUpdateObjId()	{
	return updateObjId;
}

public void setUpdateObjId(boolean updateObjId)	{
	this.updateObjId = updateObjId;
}

}
