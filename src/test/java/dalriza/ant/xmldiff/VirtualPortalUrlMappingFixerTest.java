/*
 * Builds two request documents around url-mapping-context elements. It checks how
 * VirtualPortalUrlMappingFixer rewrites the new document from the old one for a given label.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

import org.jdom.Element;

public class VirtualPortalUrlMappingFixerTest extends TestCase {

	private Element root(String contexts) throws Exception {
		String xml = "<request><portal action=\"locate\">" + contexts + "</portal></request>";
		return new JDomUtils().getInput(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getRootElement();
	}

	public void testFix() throws Exception {
		Element o = root("<url-mapping-context label=\"retail\" objectid=\"VP_old\" uniquename=\"vp\"/>");
		Element n = root("<url-mapping-context label=\"retail\" objectid=\"VP_new\" newonly=\"x\"/>"
				+ "<url-mapping-context label=\"other\" objectid=\"O1\"/>");
		// The retail context of n takes its attributes from o's: objectid VP_old and uniquename vp
		// arrive, newonly is dropped, and the context labelled other is untouched.
		new VirtualPortalUrlMappingFixer("retail").fix(n, o);
		// Newlines and the whitespace around them are stripped from elemToString's output before
		// comparing.
		assertEquals("<request><portal action=\"locate\">"
				+ "<url-mapping-context label=\"retail\" objectid=\"VP_old\" uniquename=\"vp\" />"
				+ "<url-mapping-context label=\"other\" objectid=\"O1\" /></portal></request>",
				JDomUtils.elemToString(n).replaceAll("\\s*\r?\n\\s*", ""));

		// nothing changes unless both documents hold the label
		Element n2 = root("<url-mapping-context label=\"retail\" objectid=\"VP_new\"/>");
		new VirtualPortalUrlMappingFixer("retail").fix(n2, root(""));
		assertTrue(JDomUtils.elemToString(n2).contains("objectid=\"VP_new\""));
	}
}
