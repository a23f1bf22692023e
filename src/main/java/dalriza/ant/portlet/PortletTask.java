/*
 * Builds XML access requests that install or uninstall a portlet WAR on a portal, and sends them
 * from an Ant task. execute validates the settings and, when no remote URL is given, serves the
 * local WAR over HTTP through an FServer. It then builds two requests from the WAR's
 * WEB-INF/portlet.xml: one carrying the WAR location, then an activate request without it. The
 * root element's namespace selects either the JSR 168/286 path in makeRequest168 or the older
 * portlet-app-def layout. The static jdh helper is set by makeRequest(InputStream) and read by
 * makeRequest168, addConcretePortletApp and getPortlets, so those must run after it.
 */
package dalriza.ant.portlet;

import dalriza.ant.httpserver.FServer;
import dalriza.ant.portlet.config.ConcretePortletInfo;
import dalriza.xmlaccess.BetterXmlAccessClient;
import dalriza.xmlaccess.BetterXmlAccessTaskBase;
import dalriza.xmlaccess.XmlAccessRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.jdom.xpath.XPath;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PortletTask extends BetterXmlAccessTaskBase {

	/**
	 * When true, execute sends the absolute path of predeployInstallDir as the WAR URL in place of
	 * remoteWar, and makeRequest passes that path on even in requests built without a URL.
	 */
	private boolean predeployed = false; 
	/**
	 * Unique name for the single concrete portlet of a JSR 168/286 WAR; makeRequest168 throws if
	 * the descriptor lists more than one portlet.
	 */
	private String uniqueName = null;

	private File predeployInstallDir;
	private String predeployContextRoot;
	private String displayName;
	
	/**
	 * Passed inverted as setUniqueNames, so the default false means unique names are set in the
	 * request.
	 */
	private boolean noUniqueNames = false;

	public boolean isNoUniqueNames() {
		return noUniqueNames;
	}

	public void setNoUniqueNames(boolean noUniqueNames) {
		this.noUniqueNames = noUniqueNames;
	}

	public boolean isPredeployed() {
		return predeployed;
	}

	public void setPredeployed(boolean predeployed) {
		this.predeployed = predeployed;
	}
	
    public static class BetterSAXBuilder extends SAXBuilder {
    	
    	public BetterSAXBuilder() {
			super();
		}

		public BetterSAXBuilder(boolean validate) {
			super(validate);
		}

		public BetterSAXBuilder(String driverClass) {
			super(driverClass);
		}

		public BetterSAXBuilder(String driverClass, boolean validate) {
			super(driverClass, validate);
		}

		protected void configureParser(XMLReader parser, SAXHandler contentHandler) throws JDOMException {
    		super.configureParser(parser, contentHandler);
    		// every entity resolves to the bundled portlet DTD
    		parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) 
                        throws SAXException, IOException {
                    System.out.println("Resolving entity: "+publicId+":"+systemId);
                    // getClass() here is the anonymous resolver class, which lives in this
                    // package, so the relative name is looked up next to PortletTask on the
                    // classpath; publicId and systemId are only printed.
                    return new InputSource(getClass().getResourceAsStream("portlet_1.1.dtd"));
                }
    		});
    	}
    }

	/**
	 * Only "install" or "uninstall" are accepted; validateArgs turns null into install and rejects
	 * anything else.
	 */
	private String _op = OP_INSTALL;
	/**
	 * When false, execute returns after writing any request files, before anything is sent.
	 */
	private boolean run = true;
	/**
	 * Seconds execute sleeps between the install request and the activate request; 0 sends them
	 * back to back, and null skips both the wait and the activate request.
	 */
	private Integer clusterSyncWaitSeconds = new Integer(120);
	/**
	 * When false, no activate request is written or sent.
	 */
	private boolean clusterSync = true;

	private static final String OP_INSTALL = "install";
	private static final String OP_UNINSTALL = "uninstall";
	private File _localWar;
	private FServer server;

	/**
	 * URL the portal fetches the WAR from; when unset, validateArgs fills it with the file
	 * server's URL.
	 */
	private String _remoteWar;


	/**
	 * Replaced on each makeRequest(InputStream) call: no prefix for the older layout, or prefix a
	 * bound to the 1.0 or 2.0 portlet namespace.
	 */
	private static JDomHelper jdh;
	/**
	 * Port of the file server that validateArgs starts when remoteWar is unset.
	 */
	private Integer _httpPort = new Integer(5656);
	/**
	 * If set, the generated requests are saved here before sending, even when run is false.
	 */
	private File outputDir;
	 	

	
	public File getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * wait for how many seconds to wait for cluster to sync
	 * before running activate-webapp. Default is 2 min.
	 * @return the wait
	 */
	public Integer getClusterSyncWaitSeconds() {
		return clusterSyncWaitSeconds;
	}
	
	public void setClusterSyncWaitSeconds(Integer clusterSyncWaitSeconds) {
		this.clusterSyncWaitSeconds = clusterSyncWaitSeconds;
	}

	/**
	 * Any exception, including the BuildExceptions thrown inside, is rewrapped as
	 * BuildException("Failed", cause), so callers find the specific message in getCause().
	 */
	public void execute() throws BuildException {
		try {
			validateArgs();
			
			BetterXmlAccessClient xa = getXmlAccessClient();
			
			InputStream xmlAccessInput = null;
			String warUrl = getRemoteWar();
			// A predeployed WAR already sits on the server, so its install directory path takes
			// the place of the download URL.
			if(predeployed){
				warUrl = getPredeployInstallDir().getAbsolutePath();
				System.out.println("Predeployed, using warurl: "+warUrl);
			}
			System.out.println("WAR-URL: "+warUrl);

			// Assigns the field, so the context root remains the display name for later calls on
			// the same task.
			if(null==displayName && null!= predeployContextRoot){
				displayName = predeployContextRoot;
			}
			// remove is true for uninstall; includeUrl true puts the WAR URL into this first
			// request.
			XmlAccessRequest xmlAccessReq = makeRequest(
					getLocalWar(), warUrl, !OP_INSTALL.equals(_op), true, isPredeployed(),
					getPredeployContextRoot(), getUniqueName(), !isNoUniqueNames(), displayName);
			
			// Same inputs with includeUrl false gives the activate request; the WAR is opened and
			// parsed a second time.
			XmlAccessRequest xmlAccessReqActivate = makeRequest(
					getLocalWar(), warUrl, !OP_INSTALL.equals(_op), false, isPredeployed(),
					getPredeployContextRoot(), getUniqueName(), !isNoUniqueNames(), displayName);

			
			if(outputDir!=null){
				// Names carry the operation and the current time in milliseconds, for example
				// install-request-<millis>.xml, so runs at different times do not overwrite each
				// other.
				xmlAccessReq.writeToFile(new File(outputDir, _op+"-request-" + System.currentTimeMillis() + ".xml").getAbsolutePath());
				if(isClusterSync()){
					xmlAccessReqActivate.writeToFile(new File(outputDir, "activate-request-" + System.currentTimeMillis() + ".xml").getAbsolutePath());
				}
			}
			// Returning here still runs the finally block, which stops any file server that
			// validateArgs started.
			if(! run ){
				return;
			}
			log("= START Generated XMLAccessRequest ===================", Project.MSG_VERBOSE);
			log(xmlAccessReq.toString(), Project.MSG_VERBOSE);
			log("= END   Generated XMLAccessRequest ===================", Project.MSG_VERBOSE);
			
			StringBuffer installOut = new StringBuffer(400);
			// A false result fails the build, but only after the portal's response has been
			// printed.
			if(!xa.sendRequest(xmlAccessReq.toString(), installOut )) {
				System.out.println(installOut.toString());
				throw new BuildException("1 Failed invoking xml acccess! ");
			}else{
				System.out.println(installOut.toString());
			}
			System.out.println("CLUSTERSYNC: "+isClusterSync());
			// With the default 120 seconds the sleep is 120000 ms; an interrupt only ends the wait
			// early, and the activate request is still sent.
			if(isClusterSync() && clusterSyncWaitSeconds!=null){
				try {
					if(clusterSyncWaitSeconds!=null){
						System.out.println("Sleeping for: "+(1000*clusterSyncWaitSeconds.intValue())); 
						Thread.sleep(1000*clusterSyncWaitSeconds.intValue());
					}
				} catch (InterruptedException e) {
				}
				
				StringBuffer installOut1 = new StringBuffer(400);
				System.out.println("= START Generated XMLAccessRequest ===================");
				System.out.println(xmlAccessReqActivate);
				System.out.println("= END   Generated XMLAccessRequest ===================");
				if(!xa.sendRequest(xmlAccessReqActivate.toString(), installOut1 )) {
					System.out.println(installOut1.toString());
					throw new BuildException("2 Failed invoking xml acccess!");
				}else{
					System.out.println(installOut1.toString());
				}
			}
		} catch (Exception e) {
			
			System.out.println(e);
			e.printStackTrace();
			throw new BuildException("Failed", e);
		}
		finally {
			// Runs on success, on failure and on the run=false return alike.
			stopFileServer();
		}
	}

	
	
	/**
	 * server is null when remoteWar was given; an exception here is raised from execute's finally
	 * block and so takes the place of whatever execute was throwing.
	 */
	private void stopFileServer() {
		try {
			if(server != null) server.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String startFileServer(File file) {
		try {
			String docRoot = file.getParent();
			String f = file.getName();
			int port = _httpPort.intValue();
			server = new FServer(port, docRoot);
			
			String fileAccessUrl = "http://"+getIp()+":"+port+"/"+f;
			return fileAccessUrl;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Must run before the requests are built, because it may start the file server and set
	 * _remoteWar, which execute reads next.
	 */
	private void validateArgs() throws BuildException {
		_op = _op == null ? OP_INSTALL : _op; 
		if (!OP_UNINSTALL.equals(_op) && !OP_INSTALL.equals(_op)) {
			throw new BuildException("Failed. Unknown operation: "
					+ getOperation() + " Valid operations are: " + OP_INSTALL +","+ OP_UNINSTALL);
		}
		if (_localWar == null) {
			throw new BuildException("Failed. localWar must be specified");
		}
		if (_remoteWar == null) {
			// use a fileserver
			_remoteWar = startFileServer(_localWar);
			log("remoteWar = localWar =" + _remoteWar);
		} else {
			log("remoteWar"+ _remoteWar);
			log("localWar =" + _localWar);

		}
	}

	/**
	 * True only when the root element is portlet-app in the 1.0 portlet namespace; a root with no
	 * namespace or any other namespace gives false.
	 */
	private  static boolean is168PortletWar(Document doc) throws Exception {
		XPath p = XPath.newInstance("/a:portlet-app");
		p.addNamespace(Namespace.getNamespace("a", "http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd"));
		Element e = (Element) p.selectSingleNode(doc);
		if(e!=null) return true;
		return false;
	}
	
	/**
	 * Same root check as above, against the 2.0 namespace.
	 */
	private  static boolean is286PortletWar(Document doc) throws Exception {
		XPath p = XPath.newInstance("/a:portlet-app");
		p.addNamespace(Namespace.getNamespace("a", "http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd"));
		Element e = (Element) p.selectSingleNode(doc);
		if(e!=null) return true;
		return false;
	}
	
	/**
	 * For a JSR 168/286 descriptor, adds a web app named after the portlet-app id plus ".webmod"
	 * (id weather gives weather.webmod), a concrete app using the plain id, and one concrete
	 * portlet per portlet element; for remove, only the web app entry is added.
	 */
	static XmlAccessRequest makeRequest168(Document portletXml, String remoteWarFile, boolean remove, boolean includeUrl, boolean predeployed, String contextRoot, String singleUniqueName, boolean setUniqueNames, String warDisplayName) throws Exception{
		XmlAccessRequest xmlAccessReq = new XmlAccessRequest(setUniqueNames);
		
		Element portletApp = jdh.locateNode(portletXml, "a:portlet-app");
		String appId = portletApp.getAttributeValue("id");
		String concreteAppId = appId;
		appId = appId+".webmod";
		System.out.println(appId);
		// The WAR URL is included for install requests and for predeployed WARs, otherwise null.
		xmlAccessReq.addWebApp(appId, remove, ((includeUrl||predeployed)? remoteWarFile : null), predeployed, contextRoot, warDisplayName);
		if(remove) return xmlAccessReq;
		
		// concrete portlet app
		
		xmlAccessReq.addConcretePortletApp(appId, concreteAppId, concreteAppId);
		
		// concrete portlets
		
		List portletList = jdh.locateNodes(portletXml, "a:portlet-app/a:portlet");
		 
		// A single uniqueName can name only one portlet, so it is rejected when the descriptor
		// lists two or more.
		if(portletList.size() > 1 && singleUniqueName!=null){
			throw new RuntimeException("" +
					"Build failed. " +
					"uniqueName: "+ singleUniqueName +" specified, but there are more than one portlet in war." +
					" (uniqueName attr is only supported when war contains one single portlet). " +
					"Default is to assign uniqueName based on portlets id attrs picked up from " +
					"portlet.xml");
		}
		
		Iterator portletIterator = portletList.iterator();
		while(portletIterator.hasNext()){			
			Element element = (Element) portletIterator.next();				
			
			String portletName = jdh.locateNode(element, "a:portlet-name").getText();
			String portletId = element.getAttributeValue("id");
			String displayName = portletName;
			if(jdh.locateNode(element, "a:display-name")!= null){
				displayName = jdh.locateNode(element, "a:display-name").getText();
			}
			String portletClassName = jdh.locateNode(element, "a:portlet-class").getTextTrim();
			
			// Each unique name is uniqueName when given, else the portlet element's id attribute;
			// the servlet reference is null.
			xmlAccessReq.addConcretePortlet(appId, concreteAppId, portletName, null, (singleUniqueName != null ? singleUniqueName : portletId));
		}
				
		return xmlAccessReq;
	}
	
	/**
	 * Parses the descriptor without validation and resets jdh before choosing a path: a
	 * portlet-app root in the 1.0 or 2.0 namespace goes to makeRequest168, and anything else is
	 * read as the older portlet-app-def layout with unprefixed paths.
	 */
	static XmlAccessRequest makeRequest(InputStream portletXmlStream, String remoteWarFile, boolean remove, boolean includeUrl, boolean predeployed, String contextRoot, String singleUniqueName, boolean setUniqueName, String displayName) throws Exception{

		SAXBuilder builder = new BetterSAXBuilder(false);
		
		Document portletXml = builder.build(portletXmlStream);
		
		jdh = new JDomHelper();
		
		if(  is168PortletWar(portletXml) || is286PortletWar(portletXml)){
			System.out.println("This is a 168");
			if(is286PortletWar(portletXml)){
				jdh = new JDomHelper("a", "http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd");
			}else{
				jdh = new JDomHelper("a", "http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd");
			}
			return makeRequest168(portletXml, remoteWarFile, remove, includeUrl, predeployed, contextRoot, singleUniqueName, setUniqueName, displayName);
		}
		
		//portlet-app-def/portlet-app
		
		XmlAccessRequest xmlAccessReq = new XmlAccessRequest(setUniqueName);
		
		// Each portlet-app uid becomes a web app; for remove, nothing else is added for it.
		Iterator portletApps = jdh.getAttrValues(portletXml, "portlet-app-def/portlet-app", "uid").iterator();
		while(portletApps.hasNext()){
			String webAppUid = (String)portletApps.next();
			xmlAccessReq.addWebApp(webAppUid, remove, ( (includeUrl||predeployed)? remoteWarFile : null ), predeployed, contextRoot, displayName);
			if(remove) continue;
			System.out.println("portlet-app: " + webAppUid);
			
			// servlet
			
			Iterator servletsFromWar = jdh.getAttrValues(
					portletXml, 
					"portlet-app-def/portlet-app[@uid='"+webAppUid+"']/portlet", "id")
						.iterator();
			// Every portlet element's id under this portlet-app is registered as a servlet of the
			// web app.
			while(servletsFromWar.hasNext()){
				String servletId = (String)servletsFromWar.next();
				xmlAccessReq.addServlet(webAppUid, servletId);
			}
			
			// The concrete-portlet-app query is not scoped by webAppUid, so each web app receives
			// every concrete app in the document.
			Iterator concretePortletApps = jdh.getAttrValues(
					portletXml, 
					"portlet-app-def/concrete-portlet-app", "uid").iterator();
			while(concretePortletApps.hasNext()){
				String concreteAppUid = (String)concretePortletApps.next();
				addConcretePortletApp(xmlAccessReq, portletXml, webAppUid, concreteAppUid);
			}
		}
		
		return xmlAccessReq;
	}
	
	
	
	/**
	 * Uninstall requests never carry a URL on this path, though predeployed requests still pass
	 * remoteWarFile on.
	 */
	static XmlAccessRequest makeRequest(File warFile, String remoteWarFile, boolean remove, boolean includeUrl, boolean predeployed, String contextRoot, String singleUniqueName, boolean setUniqueName, String displayName) throws Exception{
		if(remove) includeUrl = false;
		InputStream portletXmlStream = getPortletXmlFromWar(warFile);
		return makeRequest(portletXmlStream, remoteWarFile, remove, includeUrl, predeployed, contextRoot, singleUniqueName, setUniqueName, displayName);
	}

	/**
	 * Adds one concrete app, using its uid as both id and name, plus a concrete portlet for each
	 * concrete-portlet entry, with the href serving as the servlet reference.
	 */
	private static void addConcretePortletApp(XmlAccessRequest xmlAccessReq, Document portletXml,
		String webAppUid, String concreteAppUid) throws Exception {
		
		System.out.println("concrete-portlet-app: " + concreteAppUid);
		
		String concreteAppName = (String)jdh.getElemText(
				portletXml,
				"portlet-app-def/concrete-portlet-app[@uid='" + concreteAppUid + "']/portlet-app-name").next();

		xmlAccessReq.addConcretePortletApp(webAppUid, concreteAppUid, concreteAppUid);

		// concrete portlet
		
		Iterator portlets = getPortlets(portletXml, concreteAppUid).iterator();
		while(portlets.hasNext()){
			ConcretePortletInfo cpi = (ConcretePortletInfo) portlets.next();
			xmlAccessReq.addConcretePortlet(webAppUid, concreteAppUid, cpi.getPortletName(), cpi.getServletRef(), null);
		}
	}

	/**
	 * Unlike makeRequest, this uses a plain SAXBuilder, so DOCTYPE references are not redirected
	 * to the bundled DTD.
	 */
	static Document getPortletXml(String fileName) throws Exception {
		SAXBuilder builder = new SAXBuilder(false);
		File f = new File(fileName);
		Document doc = builder.build(f);
		return doc;
	}

	/**
	 * The descriptor must be at WEB-INF/portlet.xml. It is read into memory, so the zip file is
	 * closed here.
	 */
	static InputStream getPortletXmlFromWar(File warFile) throws Exception{
		try (ZipFile file = new ZipFile(warFile)) {
		ZipEntry entry = file.getEntry("WEB-INF/portlet.xml");
		
		InputStream portletXml = new ByteArrayInputStream(file.getInputStream(entry).readAllBytes());
		return portletXml;
		}
	}



	public File getLocalWar() {
		return _localWar;
	}

	public String getOperation() {
		return _op;
	}

	public String getRemoteWar() {
		return _remoteWar;
	}

	public void setLocalWar(File localWar) {
		_localWar = localWar;
	}

	public void setOperation(String op) {
		_op = op;
	}

	public void setRemoteWar(String remoteWar) {
		_remoteWar = remoteWar;
	}

	public void setHttpPort(Integer port) {
		_httpPort = port;
	}

	

	private static Element makeRoleBlock(String type, String actionSet) {
		Element res = new Element("role-block");
		res.setAttribute("type", type);
		res.setAttribute("actionset", actionSet);
		return res;
	}

	/**
	 * For each concrete-portlet href in the given concrete app, looks up that element's
	 * portlet-name and pairs it with the href in a ConcretePortletInfo.
	 */
	static List getPortlets(Document doc, String concreteAppUid) throws Exception {
		List res = new ArrayList();
		Iterator concretePortletHrefs = 
				jdh.getAttrValues(
					doc, 
					"portlet-app-def/concrete-portlet-app[@uid='"+concreteAppUid+"']/concrete-portlet",
					"href")
						.iterator();
		while(concretePortletHrefs.hasNext()){
			String concretePortletHref = (String)concretePortletHrefs.next();
			String concretePortletName = (String)jdh.getElemText(
					doc, 
					"portlet-app-def/concrete-portlet-app[@uid='"+concreteAppUid+"']/concrete-portlet"+
					"[@href='"+concretePortletHref+"']/portlet-name").next();
			
			ConcretePortletInfo cpi = new ConcretePortletInfo();
			cpi.setPortletName(concretePortletName);
			cpi.setServletRef(concretePortletHref);
			
			res .add(cpi);
		}
		return res;
	}

	/**
	 * The local host's address becomes the host part of the file server URL; if it cannot be
	 * resolved, a RuntimeException is thrown.
	 */
	private static String getIp() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public Integer getHttpPort() {
		return _httpPort;
	}

	
	public boolean isRun() {
		return run;
	}
	public void setRun(boolean run) {
		this.run = run;
	}

	public boolean isClusterSync() {
		return clusterSync;
	}

	public void setClusterSync(boolean clusterSync) {
		this.clusterSync = clusterSync;
	}

	/**
	 * @return the predeployInstallDir
	 */
	public File getPredeployInstallDir() {
		return predeployInstallDir;
	}

	/**
	 * @param predeployInstallDir the predeployInstallDir to set
	 */
	public void setPredeployInstallDir(File predeployInstallDir) {
		this.predeployInstallDir = predeployInstallDir;
	}

	/**
	 * @return the predeployContextRoot
	 */
	public String getPredeployContextRoot() {
		return predeployContextRoot;
	}

	/**
	 * @param predeployContextRoot the predeployContextRoot to set
	 */
	public void setPredeployContextRoot(String predeployContextRoot) {
		this.predeployContextRoot = predeployContextRoot;
	}

	/**
	 * @return the uniqueName
	 */
	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * @param uniqueName the uniqueName to set
	 */
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}


	
}
