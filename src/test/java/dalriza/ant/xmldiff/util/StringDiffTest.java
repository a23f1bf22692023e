/*
 * JUnit test case for the longest common prefix search, run with the text runner from main.
 */
package dalriza.ant.xmldiff.util;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class StringDiffTest extends TestCase {

	public static void main(String[] args) {
		TestRunner.run(StringDiffTest.class);
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public StringDiffTest(String name) {
		super(name);

	}

	/**
	 * The cases cover equal strings, empty strings, prefixes that stop partway, and two-character
	 * inputs. For "ab" against "aa" only the first-character fallback yields "a". For "aab"
	 * against "baa" the search misses "b" and "ba" and there is no two-character fallback, so the
	 * result is "".
	 */
	public void testGetLargestMatchStringString() {
		assertEquals("1", "aaa", StringDiffUtils.getLargestMatch("aaa", "aaa"));
		assertEquals("2", "aa", StringDiffUtils.getLargestMatch("aa", "aa"));
		assertEquals("3", "a", StringDiffUtils.getLargestMatch("a", "a"));
		assertEquals("4", "", StringDiffUtils.getLargestMatch("", ""));
		assertEquals("4f", "abc", StringDiffUtils.getLargestMatch("abcdef", "abcggg"));
		assertEquals("5", "sd", StringDiffUtils.getLargestMatch("sdjfsajdsd\u00f6jsa", "sdfgdsfdfds"));
		assertEquals("6", "", StringDiffUtils.getLargestMatch("", "sdfgdsfdfds"));
		assertEquals("x", "aa", StringDiffUtils.getLargestMatch("aac", "aa"));
		assertEquals("xc", "a", StringDiffUtils.getLargestMatch("acaaa", "asaaa"));
		assertEquals("7c", "a", StringDiffUtils.getLargestMatch("ab", "aaa"));
		assertEquals("7", "a", StringDiffUtils.getLargestMatch("ab", "aa"));
		// single char issue:
		assertEquals("8", "", StringDiffUtils.getLargestMatch("ab", "ba"));
		assertEquals("9", "", StringDiffUtils.getLargestMatch("aab", "baa"));

	}

}
