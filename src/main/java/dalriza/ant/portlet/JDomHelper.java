package dalriza.ant.portlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * XPath lookups on JDOM nodes. A helper made with a prefix and namespace URI binds that prefix in
 * every expression it evaluates.
 */
public class JDomHelper {
	private String prefix;
	private String namespaceUri;

	public JDomHelper() {
		this(null, null);
	}

	public JDomHelper(String prefix, String namespaceUri) {
		this.prefix = prefix;
		this.namespaceUri = namespaceUri;
	}

	/**
	 * A new XPath is built on every call; the prefix is bound only when one was given.
	 */
	private XPath getXPath(String xpath) throws Exception {
		XPath p = XPath.newInstance(xpath);
		if (prefix != null) {
			p.addNamespace(prefix, namespaceUri);
		}
		return p;
	}

	/**
	 * The first element the XPath selects from context, or null.
	 */
	public Element locateNode(Object context, String xpath) throws Exception {
		// The cast throws ClassCastException if the expression selects an attribute or text rather
		// than an element.
		return (Element) getXPath(xpath).selectSingleNode(context);
	}

	public List locateNodes(Object context, String xpath) throws Exception {
		return getXPath(xpath).selectNodes(context);
	}

	/**
	 * The value of attrName on each selected element, in document order.
	 */
	public List getAttrValues(Object context, String xpath, String attrName) throws Exception {
		List res = new ArrayList();
		Iterator it = locateNodes(context, xpath).iterator();
		while (it.hasNext()) {
			// getAttributeValue gives null where the attribute is absent, so the list can hold
			// nulls but always has one entry per selected node.
			res.add(((Element) it.next()).getAttributeValue(attrName));
		}
		return res;
	}

	/**
	 * Iterates over the text of each selected element.
	 */
	public Iterator getElemText(Object context, String xpath) throws Exception {
		List res = new ArrayList();
		// Every selected node must be an Element, or the cast throws.
		Iterator it = locateNodes(context, xpath).iterator();
		while (it.hasNext()) {
			res.add(((Element) it.next()).getText());
		}
		return res.iterator();
	}
}
