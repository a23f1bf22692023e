/*
 * Checks that a Skin made from one name renders the whole update fragment, with that name as
 * resource root, title and description, and a prefixed objectid and uniquename.
 */
package dalriza.ant.portlet;

import junit.framework.TestCase;

public class SkinTest extends TestCase {

	public void testFragmentForOneName() {
		assertEquals("<skin action=\"update\" active=\"true\" default=\"false\" objectid=\"nu.skin.Blue\" resourceroot=\"Blue\" type=\"default\" uniquename=\"nu.skin.Blue\">"
				+ "<localedata locale=\"en\"><title>Blue</title><description>Blue</description></localedata></skin>",
				new Skin("Blue").toString());
	}
}
