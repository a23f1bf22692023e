/*
 * Computes a delta between two XML documents. Both input streams are parsed in the constructor,
 * and a fixed set of element handlers is registered on a diff engine. process then prepares both
 * trees and runs the diff over their request/portal elements. The object id mappers are handed to
 * two handlers when they are registered but are filled only in process. The result is read from
 * the new document, so process must run before print or getResultDocument. When a virtual portal
 * label is set, process finally rewrites the matching url-mapping-context in that document.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.elementhandlers.BaseElementHandler;
import dalriza.ant.xmldiff.elementhandlers.ContentNodeElementHandler;
import dalriza.ant.xmldiff.elementhandlers.DiscardElementHandler;
import dalriza.ant.xmldiff.elementhandlers.KeepEvenIfUnchangedElementHandler;
import dalriza.ant.xmldiff.elementhandlers.KeepSubTreeIfChangedElementHandler;
import dalriza.ant.xmldiff.elementhandlers.LocaleDataElementHandler;
import dalriza.ant.xmldiff.elementhandlers.PortletElementHandler;
import dalriza.ant.xmldiff.elementhandlers.ServletElementHandler;
import dalriza.ant.xmldiff.elementhandlers.UrlMappingContextElementHandler;
import dalriza.ant.xmldiff.elementhandlers.WebAppElementHandler;
import dalriza.ant.xmldiff.util.EmptyLocaleDataRemover;
import dalriza.ant.xmldiff.util.JDomUtils;
import dalriza.ant.xmldiff.util.ObjectIdMapper;
import dalriza.ant.xmldiff.util.ServletObjectIdMapper;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class XmlAccessDiffMaker {

  /**
   * Parsed input trees; _newDoc is the one returned by getResultDocument and print, so whatever
   * the engine changes in it forms the output.
   */
  Document _oldDoc;  
  Document _newDoc;
  XmlDiffEngine _engine;

  /**
   * Id mappers for each side; they are created empty in initTransformations and filled only in
   * process, so handlers holding them see their content only during the diff.
   */
  ObjectIdMapper objIdMapperNew;
  ObjectIdMapper objIdMapperOld;
  ServletObjectIdMapper servletObjIdMapperNew;
  ServletObjectIdMapper servletObjIdMapperOld;
  
  private JDomUtils jDomUtils;
  private boolean loadWithXerces;
  
  /**
   * Label of the url-mapping-context to treat as the virtual portal; null, "-" or a blank value
   * disables that step in process.
   */
  private String virtualPortal = null;
  
  /**
   * Both streams are parsed with the chosen parser setting before any handler exists, so a
   * malformed input fails here rather than in process.
   */
  public XmlAccessDiffMaker(InputStream oldDoc, InputStream newDoc, boolean loadWithXerces) throws Exception {
    this.jDomUtils=new JDomUtils();
    this.jDomUtils.setLoadWithXerces(loadWithXerces);
    
    this._oldDoc = this.jDomUtils.getInput(oldDoc);
    this._newDoc = this.jDomUtils.getInput(newDoc);
    this._engine = new XmlDiffEngine();
    this.initTransformations();
  }
  
  /**
   * Creates the four mappers and registers the handlers in a fixed order. The catch-all "objectid"
   * and "default" handlers, whose second argument is ".*", come after the handlers for specific
   * elements. The string arrays name attributes such as objectid, name or locale.
   */
  private void initTransformations(){
    servletObjIdMapperNew=new ServletObjectIdMapper();
    servletObjIdMapperOld=new ServletObjectIdMapper();
    
    objIdMapperNew=new ObjectIdMapper();
    objIdMapperOld=new ObjectIdMapper();

    _engine.addElementHandler(new UrlMappingContextElementHandler(objIdMapperOld, objIdMapperNew,"url-mapping-context"));
    
    
    _engine.addElementHandler(new KeepEvenIfUnchangedElementHandler("portal-url","portal-url",new String []{},false));

    _engine.addElementHandler(new BaseElementHandler("supported-markup","supported-markup",new String []{"markup"}));
    _engine.addElementHandler(new BaseElementHandler("mapping","mapping",new String []{"subjectid","subjecttype"}));
    _engine.addElementHandler(new BaseElementHandler("role","role",new String []{"actionset"}));
    _engine.addElementHandler(new KeepEvenIfUnchangedElementHandler("role-block","role-block",new String []{},false));
    _engine.addElementHandler(new KeepEvenIfUnchangedElementHandler("access-control","access-control",new String []{},true));
    
    _engine.addElementHandler(new LocaleDataElementHandler("localedata","localedata",new String []{"locale"}));
    
    _engine.addElementHandler(new KeepEvenIfUnchangedElementHandler("url","url",new String []{},false));
    
    _engine.addElementHandler(new DiscardElementHandler("discard","transformationinstance", new String []{"objectid"}));
    
    _engine.addElementHandler(new ContentNodeElementHandler(objIdMapperOld, objIdMapperNew, "content-node","content-node",new String []{"objectid"}));
    _engine.addElementHandler(new ServletElementHandler("servlet"));
    _engine.addElementHandler(new WebAppElementHandler("web-app","web-app",new String []{"objectid"}));
    _engine.addElementHandler(new PortletElementHandler("portlet","web-app|portlet-app|portlet",new String []{"objectid"}));
    
    _engine.addElementHandler(new BaseElementHandler("objectid",".*",new String []{"objectid"}));

    /*
    <preferences name="PreferencesW2K.homePreferences" type="preferences"  objectid="4c13afac-19f0-11dc-8041-a03540de5b6a" label="Home">
      <named name="#block1">
        <named name="showGradient">
        <named name="emptyText1">
     */
    _engine.addElementHandler(new KeepSubTreeIfChangedElementHandler("preferences","preferences",new String []{"name"}));
    _engine.addElementHandler(new BaseElementHandler("named","parameter",new String []{"name"}));
    _engine.addElementHandler(new BaseElementHandler("default",".*",new String []{}));
  }

  public Document getResultDocument(){
    return this._newDoc;
  }
    
  /**
   * Order matters: servlet ids are mapped and references remapped in both trees before the object
   * id maps are built, so those maps are taken from the already remapped trees.
   */
  public void process() throws Exception{
    // create the object id mappers 
    servletObjIdMapperNew.buildObjIdMap(_newDoc.getRootElement());
    servletObjIdMapperOld.buildObjIdMap(_oldDoc.getRootElement());
    
    servletObjIdMapperNew.remapRefs(_newDoc.getRootElement());
    servletObjIdMapperOld.remapRefs(_oldDoc.getRootElement());
    
    objIdMapperNew.buildObjIdMap(_newDoc.getRootElement());
    objIdMapperOld.buildObjIdMap(_oldDoc.getRootElement());
    
    // The path is relative and evaluated from the document, so it selects the portal child of a
    // root request element; the locale cleanup and the diff work only under that element.
    XPath xp=XPath.newInstance("request/portal");
    Element oldRoot=(Element) xp.selectSingleNode(this._oldDoc);
    Element newRoot=(Element) xp.selectSingleNode(this._newDoc);
    
    EmptyLocaleDataRemover.removeEmptyLocaleData(oldRoot);
    EmptyLocaleDataRemover.removeEmptyLocaleData(newRoot);
    
    _engine.dumpElementHandlers();
    
    _engine.diff(oldRoot,newRoot);
    // The summary goes to the engine's log stream, and also to standard output unless that stream
    // already is System.out, so it is not printed twice.
    this._engine.getLogStream().println(_engine.getSummaryReport());
    if (this._engine.getLogStream()!=System.out){
      System.out.println(_engine.getSummaryReport());
    }
    
    // This runs after the diff, so it edits the resulting new document; a label of " - " trims to
    // "-" and is skipped, while "retail" goes ahead.
    if (null!=this.virtualPortal && !this.virtualPortal.trim().equals("-") && !this.virtualPortal.trim().equals("")) processVirtualPortal();
    
  }

  /**
   * Looks up the context by label in both trees; binding the label as an XPath variable keeps
   * quotes in a label from breaking the expression.
   */
  public void processVirtualPortal() throws Exception{
    // baseline vp match
    XPath p=XPath.newInstance("/request/portal/url-mapping-context[@label=$label]");
    p.setVariable("label", this.virtualPortal.trim());
    
    Element vpNew=(Element) p.selectSingleNode(_newDoc.getRootElement());
    Element vpOld=(Element) p.selectSingleNode(_oldDoc.getRootElement());

    // Only when both sides have the context is the new one marked as a locate and given the old
    // one's ids; otherwise the separator lines are printed and the document is left unchanged.
    if (vpNew!=null && vpOld!=null){
      System.out.println("========================new>"+vpNew.getAttributeValue("objectid")+":"+vpNew.getAttributeValue("label"));
      System.out.println("========================old>"+vpOld.getAttributeValue("objectid")+":"+vpOld.getAttributeValue("label"));
      
      vpNew.setAttribute("action","locate");
      // An id that the old context lacks is removed from the new one; JDOM takes no null value.
      for (String id : new String[] {"objectid", "uniquename"}) {
        if (vpOld.getAttribute(id)!=null) vpNew.setAttribute(id,vpOld.getAttributeValue(id)); else vpNew.removeAttribute(id);
      }
    } else{
      System.out.println("==============");
      System.out.println("==============");
      System.out.println("==============");
      System.out.println("==============");
      System.out.println("==============");
      System.out.println("==============");
      System.out.println("==============");
    }
    
  }
  
  /**
   * Serializes the new document, which holds the diff result once process has run.
   */
  public String print() throws Exception{
    return JDomUtils.output(_newDoc);
  }
  
  /**
   * Logging settings are forwarded to the engine and must be set before process to affect that
   * run.
   */
  public void setLogStream(PrintStream logStream){
    this._engine.setLogStream(logStream);
  }

  public boolean isLogUnchanged() {
    return _engine.isLogUnchanged();
  }

  public void setLogUnchanged(boolean logUnchanged) {
    _engine.setLogUnchanged(logUnchanged);
  }
  public boolean isShowDiff(){
    return _engine.isShowDiff();
  }

  public void setShowDiff(boolean showDiff){
    this._engine.setShowDiff(showDiff);
  }

  public String getVirtualPortal() {
    return virtualPortal;
  }

  public void setVirtualPortal(String virtualPortal) {
    this.virtualPortal = virtualPortal;
  }
    
}
