/*
 * Builds a portal configuration update request as a JDOM document and writes it out. The
 * constructor parses a fixed skeleton whose root request holds one portal element with action
 * locate. The add methods then place new elements under it, finding their parents through path
 * expressions resolved by JDomHelper. Calls must go in order: addWebApp comes before addServlet or
 * addConcretePortletApp with the same web-app uid, and addConcretePortletApp comes before
 * addConcretePortlet. The setUniqueNames flag decides whether uniquename attributes are written.
 * The finished tree is serialized to a stream, a string or a UTF-8 file.
 */
package dalriza.xmlaccess;

import dalriza.ant.portlet.JDomHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XmlAccessRequest {
	/**
	 * The one document that every add method changes and every output method serializes.
	 */
	private Document    doc;
	private JDomHelper  jdh;
	/**
	 * When false, no uniquename attribute is written on web-app, portlet-app or portlet elements.
	 */
	private boolean     setUniqueNames;
	
	/**
	 * Non-static inner Ant data type, so each instance needs an enclosing XmlAccessRequest, as
	 * getPortlets provides.
	 */
	public class ConfigInfo extends DataType {

		public static final String SCOPE_PORTLET     = "portlet";
		public static final String SCOPE_PORTLET_APP = "portlet-app";

		private String _portletName;
		private String _portletAppName;
		private String _scope;

		/**
		 * Returns true or throws, never false. An unset scope falls back to portlet through
		 * getScope, so it passes.
		 */
		public boolean validate() {
			if (SCOPE_PORTLET.equals(getScope()) || SCOPE_PORTLET_APP.equals(getScope())) {
				return true;
			} else {
				throw new BuildException("Unknown scope: " + getScope() + " allowed scopes are: " + SCOPE_PORTLET + ", " + SCOPE_PORTLET_APP);
			}
		}

		public String getPortletAppName () {
			return _portletAppName;
		}

		public String getPortletName () {
			return _portletName;
		}

		public String getScope () {
			return _scope != null ? _scope : SCOPE_PORTLET;
		}

		public void setPortletAppName (String portletAppName) {
			_portletAppName = portletAppName;
		}

		public void setPortletName (String portletName) {
			_portletName = portletName;
		}

		public void setScope (String scope) {
			_scope = scope;
		}

		/**
		 * The scope is left out of this text.
		 */
		public String toString() {
			return "\n"
				+" portletName=>" + getPortletName() + "<\n"
				+"portletAppName=>" + getPortletAppName() + "<\n";
		}
	}
	
	public class ConcretePortletInfo extends ConfigInfo {
		private String _servletRef;

		public String getServletRef() {
			// Turns each '#' into a space, then trims, so "#p1" gives "p1" and "a#b" gives "a b".
			if (_servletRef != null)
				return _servletRef.replace('#',' ').trim();
			else return null;
		}

		public void setServletRef(String servletRef) {
			_servletRef = servletRef;
		}

		public String toString() {
			return super.toString()
					+"servletRef=>" + getServletRef() 
					+"<\n";
		}
	}

	private Map       data = new HashMap();
	
	
	/**
	 * Creates an update request with an empty located portal element.
	 * @throws Exception
	 */
	public XmlAccessRequest(boolean setUniqueNames) throws Exception {
		this.setUniqueNames = setUniqueNames;
		this.jdh = new JDomHelper();
		
		// The document is built first, so every add method can find request/portal in it.
		this.doc = getRequestSkeleton();
		data.put("skin", new ArrayList());
		data.put("theme", new ArrayList());
		data.put("web-app", new ArrayList());
		
	}
	
	private static Document getRequestSkeleton() throws Exception {
		String res = "";
		res += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		// create-oids is set to true on the request root. The portal element uses action locate,
		// so it serves as an anchor for the children added below it.
		res +="<request type=\"update\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"PortalConfig_1.2.xsd\" create-oids=\"true\">";
		res +="<portal action=\"locate\">";
		res +="</portal>";
		res +="</request>";
		return createDocFromStr(res);
	}
	
	
	
	public static Document createDocFromStr(String data) throws Exception {
		// The builder does not validate, so the schema location in the skeleton is never checked.
		// Malformed text makes build throw.
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(new StringReader(data));
		return doc;
	}
	
	public void addWebApp(String uid, boolean remove, String warUrl, boolean predeployed, String contextPath, String displayName) throws Exception {
		Element webApp = new Element("web-app");
		// The remove flag only switches the action between delete and update. The child elements
		// below are still added either way.
		webApp.setAttribute("action", remove?"delete":"update");
		webApp.setAttribute("active", "true");
		
		webApp.setAttribute("uid", uid);
        // The same uid fills the uid and objectid attributes, and the uniquename attribute when
        // setUniqueNames is on.
        webApp.setAttribute("objectid", uid);
        
        if (setUniqueNames)
            webApp.setAttribute("uniquename", uid);
		
		// The attribute is written only when the flag is true, so its value is always "true".
		if (predeployed) 
			webApp.setAttribute("predeployed",predeployed?"true":"false");
		
		// The optional children are appended in a fixed order: url, then context-root, then
		// display-name. Each is added only when its argument is not null.
		if (warUrl != null) {
	        Element url = new Element("url");
	        url.addContent(warUrl);
	        webApp.getChildren().add(url);
		}
		
		if (contextPath != null) {
	        Element url = new Element("context-root");
	        url.setText(contextPath);
	        webApp.getChildren().add(url);
		}
		
		if (displayName!= null) {
	       	Element dn = new Element("display-name");
	       	dn.setText(displayName);
	       	webApp.getChildren().add(dn);
		}
		
		Element portal  = jdh.locateNode(doc, "request/portal");
		portal.getChildren().add(webApp);
	}

	public void addServlet (String containingWebAppUid, String servletId) throws Exception {
		// The uid is placed inside the path, which matches the web-app added by addWebApp with
		// that uid.
		Element webApp  = jdh.locateNode(doc, "request/portal/web-app[@uid='"+containingWebAppUid + "']");
		System.out.println("   Adding Servlet: " + servletId + " to webApp: " + containingWebAppUid );
		
		Element servlet = new Element("servlet");
		servlet.setAttribute("action", "update");
		servlet.setAttribute("active", "true");
		// The servlet id is written as both referenceid and objectid.
		servlet.setAttribute("referenceid", servletId);
		servlet.setAttribute("objectid", servletId);
		webApp.getChildren().add(servlet);
	}
	
	public void addSkin(String name) throws Exception {
		Element portal  = jdh.locateNode(doc, "request/portal");
		Element e = new Element("skin");
		portal.getChildren().add(e);
		
	}
	
	/**
	 * Add the concrete portlet app beneath the web app with the given uid.
	 * @throws Exception
	 */
	public void addConcretePortletApp(String webAppUid, String concreteAppUid, String concreteAppName) throws Exception {
            System.out.println("concrete-portlet-app: " + concreteAppUid);
		System.out.println("   Adding Concrete Portlet App: " + concreteAppUid + " to webApp: " + webAppUid );
		// The path needs the web-app with this uid to exist already.
		Element webApp  = jdh.locateNode(doc, "request/portal/web-app[@uid='"+webAppUid+"']");
		Element concreteApp = new Element("portlet-app");
		concreteApp.setAttribute("action", "update");
		concreteApp.setAttribute("active", "true");
		concreteApp.setAttribute("uid", concreteAppUid);
		
        if (setUniqueNames)
            concreteApp.setAttribute("uniquename", concreteAppUid);            
		
		concreteApp.setAttribute("name", concreteAppName);
		
		
		webApp.getChildren().add(concreteApp);
		
	}

	public void addConcretePortlet(String containingWebAppUid, String concreteAppUid, String concretePortletName, String servletRef, String uniqueName) throws Exception {
		System.out.println(" Adding concrete-portlet [" + containingWebAppUid  +"-" + concreteAppUid + "]: " + concretePortletName);
		Element concretePortlet = new Element("portlet");
		concretePortlet.setAttribute("action", "update");
		concretePortlet.setAttribute("active", "true");
		concretePortlet.setAttribute("name",concretePortletName);
		
		if (servletRef != null) 
				concretePortlet.setAttribute("servletref", servletRef);
		
		// This attribute needs both a non-null uniqueName and the setUniqueNames flag.
		if (uniqueName != null && setUniqueNames)
            concretePortlet.setAttribute("uniquename", uniqueName);   
		
		System.out.println(toString());
		// The path nests two uid filters: the portlet-app with concreteAppUid inside the web-app
		// with containingWebAppUid.
		Element concreteApp   = jdh.locateNode(doc, "request/portal/web-app[@uid='"+containingWebAppUid+"']/portlet-app[@uid='"+concreteAppUid+"']");
		concreteApp.getChildren().add(concretePortlet);
	}
	
	
	public List getPortlets(String concreteAppUid) throws Exception {
		List res = new ArrayList();
		// Each href attribute found drives one pass of the loop and yields one
		// ConcretePortletInfo.
		Iterator concretePortletHrefs = jdh.getAttrValues(doc,"portlet-app-def/concrete-portlet-app[@uid='" + concreteAppUid + "']/concrete-portlet","href").iterator();
		
		while (concretePortletHrefs.hasNext()) {
			String concretePortletHref = (String) concretePortletHrefs.next();
			// Only the first portlet-name text under the concrete-portlet with this href is read.
			String concretePortletName = (String)jdh.getElemText(doc,"portlet-app-def/concrete-portlet-app[@uid='" + concreteAppUid + "']/concrete-portlet[@href='"+concretePortletHref + "']/portlet-name").next();
			
			ConcretePortletInfo cpi = new ConcretePortletInfo();
			cpi.setPortletName(concretePortletName);
			// The raw href is stored, and getServletRef later strips '#' from it.
			cpi.setServletRef(concretePortletHref);
			
			res.add(cpi);
		}
		return res;
	}
	
	
	public InputStream docAsInputStream() throws Exception {
		InputStream is = null;
		
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			
			// Output has newlines and trimmed text but no indent string, unlike toString and
			// writeToFile.
			XMLOutputter outputter = new XMLOutputter();
			outputter.setNewlines(true);
			outputter.setTextTrim(true);
			outputter.output(doc, bos);
			
			bos.flush();
			is = new ByteArrayInputStream(bos.toByteArray());
		}
		finally {
			bos.close();
		}
		return is;
	}
	
	
	public String toString() {
		try {
			XMLOutputter o = new XMLOutputter();
			StringWriter sw = new StringWriter();
			o.setIndent("   ");
			o.setNewlines(true);
			o.setTextTrim(true);
			o.output(doc, sw);
			return sw.toString();
		} catch (Exception e) { throw new RuntimeException(e); }
	}
	public void writeToFile(String fileName) throws Exception {
		OutputStreamWriter fios = null;
		try {
			// UTF-8 is used here to match the encoding named in the skeleton's XML declaration.
			fios = new OutputStreamWriter(new FileOutputStream(fileName),"UTF-8");
			
			System.out.println("Writing to: " + fileName);
			
			XMLOutputter outputter = new XMLOutputter();
			outputter.setIndent("   ");
			outputter.setNewlines(true);
			outputter.setTextTrim(true);
			outputter.output(doc, fios);
		}
		finally { fios.close();}
	}
}
