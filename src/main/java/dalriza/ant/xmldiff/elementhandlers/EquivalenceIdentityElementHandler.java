package dalriza.ant.xmldiff.elementhandlers;

import dalriza.ant.xmldiff.XmlDiffEngine;

/**
 * Element handler that hands the job of determining whether two elements are equivalent to the engine.
 *
 */
public class EquivalenceIdentityElementHandler extends BaseElementHandler {
    public EquivalenceIdentityElementHandler(String logTag) {
        // The pattern ".*" matches any element name. With no id attributes, no attributes are
        // required either.
        super(logTag, ".*", new String[0]);
    }

    public boolean isIdentical(XmlDiffEngine engine, Object e1, Object e2) {
        return engine.isEquivalent(e1, e2);
    }
}
