/*
 * Finds the longest common prefix of two strings by binary search over prefix lengths of the
 * shorter string, each step testing whether the other string starts with that prefix; the public
 * overload picks the shorter string, adds a one-character fallback for two-character inputs and
 * turns no match into an empty string.
 */
package dalriza.ant.xmldiff.util;

public class StringDiffUtils {

		
		/**
		 * Narrows [posMin, posMax]: a matching prefix of length middle moves the search up, a miss
		 * moves it down, and the base case tests only the prefix of length posMax+1. For "abcggg"
		 * against "abcdef", "ab" and "abc" match, "abcg" and "abcgg" miss, so the null from below
		 * falls back to "abc".
		 */
		public static String getLargestMatch(int posMin, int posMax, String s1, String s2){
			String res=null;
			String candidate = null;
			if (posMin+1 >= posMax){
				res=s1.substring(0, posMax+1);
				if (! s2.startsWith(res)){
					res=null;
				}
			}else{
				int middle = posMin + (posMax-posMin ) /2;
				candidate = s1.substring(0, middle);
				if (s2.startsWith(candidate)){
					res=getLargestMatch(middle, posMax,  s1, s2);
				} else{
					
					// no match at all:
					candidate=null;
					res=getLargestMatch(posMin, middle,  s1, s2);
					
				}

			}
			
			
			if (res==null)
				res=candidate;
			
		
			
			return res;
			
		}
		public static String getStart(String s, int pos){
			
			if (pos>=s.length())
				return s;
			// else
			return s.substring(0,pos);
		}
		
		public static String getLargestMatch(String s1, String s2){
			if (s1==null || s2 == null)
				return null;
			String res=null;
			if (s1.length() < s2.length()){
				res = getLargestMatch(0, s1.length()-1, s1, s2);
			} else{
				res = getLargestMatch(0, s2.length()-1, s2, s1);
			}
			
			// With a two-character shorter string the search tests only the whole string, so a
			// shared first character, as for "ab" and "aa", must be checked here.
			if (res==null){
				if (s1.length()==2 && s2.length()>=2){ //todo length>2 ?
					// a two-char string that was not found as a whole
					// may still share its first char with the other string
					if (s1.charAt(0) == s2.charAt(0)){
						res = "" + s1.charAt(0);
					}
					
				} else if (s2.length() ==2 && s1.length()>=2){
					if (s1.charAt(0) == s2.charAt(0)){
						res = "" + s2.charAt(0);
					}
				}
			
			}
			if (res==null)
				res="";
			
				return res;
		}
	
	
	
}
