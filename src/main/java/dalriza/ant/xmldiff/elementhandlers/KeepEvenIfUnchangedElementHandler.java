package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

import org.jdom.Element;

public class KeepEvenIfUnchangedElementHandler extends BaseElementHandler {

    private boolean _processSubtree = true;

    /**
     * Creates a new KeepEvenIfUnchangedElementHandler object.
     *
     * @param logTag
     * @param elementMatchRe
     * @param idAttrs
     * @param processSubtree whether unchanged elements get their subtrees diffed
     */
    public KeepEvenIfUnchangedElementHandler(
    	String logTag, 
        String elementMatchRe,
        String[] idAttrs,    		
        boolean processSubtree) {
        super(logTag, elementMatchRe, idAttrs);
        _processSubtree = processSubtree;
    }

    /**
     * Keeps the unchanged element in the new tree, optionally diffing its subtree.
     *
     * @return PROCESS_COMPLETE
     */
	public String applyUnchanged(XmlDiffEngine engine, Object oldRoot, Object newRoot, 
		Element old, Element neww) {
        // Without subtree processing the unchanged element is left in the new tree as it is.
        // Unlike the base handler, this handler never detaches it.
        if (_processSubtree) {
            try {
			    engine.diff(old, neww);
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			    throw new RuntimeException(e);
			}

        }

        return PROCESS_COMPLETE;
    }
}
