package dalriza.ant.xmldiff;

import org.jdom.Element;

public interface ElementHandler {

	/**
	 * Returned from the apply methods to stop the XmlDiffEngine iteration.
	 */
	public static String PROCESS_COMPLETE = "process_complete"; //interrompe l'iterazione di xmlDiffEngine
	/**
	 * Returned from the apply methods to let the XmlDiffEngine iteration continue.
	 */
	public static String PROCESS_NEXT = "process_next"; //continua l'iterazione di xmlDiffEngine

	/**
	 * Decides whether this handler deals with the given element.
	 */
	public boolean isApplicable(XmlDiffEngine diff, Element oldElement);

	public String applyRemoved(XmlDiffEngine diff, Object rootobject, Object old,
			Element parent, Element oldElement);

	public String applyUnchanged(XmlDiffEngine diff, Object rootobject,Object new1,
			Element parent, Element newElement);

	public String applyChanged(XmlDiffEngine diff, Object rootobject, Object old,
			Element parent, Element newElement);

	public String applyNew(XmlDiffEngine diff, Object rootobject, Object new1,
			Element parent, Element newElement);
	
	public boolean isPeerMatch(XmlDiffEngine diff, Object old, Object new1);
	
	public String describe(XmlDiffEngine diff, Element parent);
	
	public String getId();
	
	public boolean isIdentical(XmlDiffEngine diff, Object new1, Object old);

	public void  log(XmlDiffEngine diff, Object node); 
	
	public boolean includeInReport(Element root, Element parent); 
	

	
}
