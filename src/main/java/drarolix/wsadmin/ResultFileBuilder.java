/*
 * Collects text in a buffer: plain text, lines, and script blocks re-indented under a prefix.
 * @token@ markers in the buffer can then be replaced with literal values. get and save both hand
 * out the text and reset the buffer to empty. This lets one builder produce several outputs in
 * turn.
 */
package drarolix.wsadmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * a template engine builds out of a template (using @token@ replacements) a script for wsadmin usage. 
 * 
 */
public class ResultFileBuilder {
	private StringBuffer contents;

    public ResultFileBuilder() {
		contents = new StringBuffer(2222);
	}
	
	public ResultFileBuilder add (String t) {
		contents.append(t);
		return this;
	}
    
    public ResultFileBuilder addLine (String t) {
        contents.append(t);
        // The line ends with the platform separator taken from the line.separator system property.
        contents.append(System.getProperties().getProperty("line.separator"));
        return this;
    }
    
    public int countInitialSpaces(String s) {
        // Only ' ' counts as a leading space, not tabs. An all-space or empty string returns its
        // own length.
        for (int i=0; i<s.length(); i++) 
            if (s.charAt(i)!=' ') 
                return i;
        return s.length();
    }
    
    public void addScriptLines(String pref, String script) {
        try {
            BufferedReader b = new BufferedReader(new StringReader(script));
            String line = b.readLine();
            boolean first = true;
            // The cut width comes from the first line alone. A first line "    x = 1" gives 4, so
            // a later "      y" becomes pref + "  y".
            int initialSp = countInitialSpaces(line);
            do {
                // Tabs become three spaces after the width is measured, so tabs never count toward
                // it.
                line = line.replaceAll("\t","   ");
                line = pref + line.substring(initialSp);
                // Only the first line may be dropped, and only when it is blank. Later blank lines
                // are kept.
                if (!"".equals(line.trim()) || !first) {
                    addLine(line);
                }
                first = false;
            } while (null != (line = b.readLine()));
        } catch (Exception e) { throw new RuntimeException(e); }     
    }

    
    /** in all lines, replace tabs by spaces and cut off as many leading characters as the first line has leading spaces */
    public void addScriptLines(String pref, InputStream in) {
        // Unlike the String overload, this keeps a blank first line, and try-with-resources closes
        // the stream.
        try (BufferedReader b = new BufferedReader(new InputStreamReader(in))) {
            String line = b.readLine();
            int initialSp = countInitialSpaces(line);
            do {
                line = line.replaceAll("\t","   ");
                line = pref + line.substring(initialSp);
                addLine(line);
            } while (null != (line = b.readLine()));
        } catch (Exception e) { throw new RuntimeException(e); }     
    }
    
	
	/**
	 * The value is inserted literally, so '$' and '\' in it stay as they are.
	 */
	public void insert(String token, String value) {
        System.out.println(token + ")))>" + value);
		// The marker is wrapped in '@', and every occurrence in the buffer is replaced.
		contents = new StringBuffer(contents.toString()
				.replace("@"+token+"@",value));
	}
	
	public String get() {
		String r = contents.toString();
		// Reading resets the buffer, so a second get without new content returns an empty string.
		contents = new StringBuffer(2222);
		return r;
	}
	
	public void save(File file) {
		try {
			FileWriter fw = new FileWriter(file);
			fw.write(contents.toString());
			fw.flush();
			fw.close();
			// After the write the buffer is reset to empty, ready for the next file's content.
			contents = new StringBuffer(2222);
		} catch (Exception e) { throw new RuntimeException(e); }
	}
}
