/*
 * Contract for per-element strategies used by XmlDiffEngine. A handler states whether it applies
 * to an element, matches old and new peers, tests whether they are identical, and handles the
 * removed, unchanged, changed and new cases; each apply method returns one of the two constants to
 * steer the engine's iteration.
 */
package dalriza.ant.xmldiff;

import org.jdom.Element;

public interface ElementHandler {

	public static String PROCESS_COMPLETE = "process_complete"; //interrompe l'iterazione di xmlDiffEngine
	public static String PROCESS_NEXT = "process_next"; //continua l'iterazione di xmlDiffEngine

	public boolean isApplicable(XmlDiffEngine diff, Element oldElement);

	public String applyRemoved(XmlDiffEngine diff, Object oldRoot, Object newRoot,
			Element old, Element neww);

	public String applyUnchanged(XmlDiffEngine diff, Object oldRoot,Object newRoot,
			Element old, Element neww);

	public String applyChanged(XmlDiffEngine diff, Object oldRoot, Object newRoot,
			Element old, Element neww);

	public String applyNew(XmlDiffEngine diff, Object oldRoot, Object newRoot,
			Element old, Element neww);
	
	public boolean isPeerMatch(XmlDiffEngine diff, Object old, Object new1);
	
	public String describe(XmlDiffEngine diff, Element element);
	
	public String getId();
	
	public boolean isIdentical(XmlDiffEngine diff, Object old, Object new1);

	public void  log(XmlDiffEngine diff, Object node); 
	
	public boolean includeInReport(Element old, Element neww); 
	

	
}
