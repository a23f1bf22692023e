package dalriza.ant.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * Replaces character references to control characters (&#0; to &#31;)
 * with _XnX placeholders.
 */

public class XmlFixer {
	private String inputEnc;
	private String outputEnc;
	

	public XmlFixer(String inputEnc, String outputEnc) {
		super();
		this.inputEnc = inputEnc;
		this.outputEnc = outputEnc;
	}

	/**
	 * Only the decimal forms &#0; to &#31; are rewritten; for example "&#15;" becomes "_X15X" and
	 * hex references are left alone.
	 */
	public String fixRow(int rownumber, String row, PrintStream out) {
		String base = row;
		// Counting upward, i=1 would match the prefix of "&#15;" only if the semicolon followed,
		// so there are no partial replacements.
		for (int i = 0; i < 32; i++) {
			row = row.replaceAll("&#" + i+";", "_X" + i + "X");

		}

		// Changed rows are echoed before and after to the given stream for tracing.
		if (!base.equals(row)) {
			out.println("Modified row: " + rownumber + "#base>" + base
					+ "<#");
			out.println("Modified row: " + rownumber + "# new>" + row
					+ "<#");
		}
		return row;
	}

	public void process(File in, File out) throws Exception {
		OutputStreamWriter  fw = null;
		try {
			String s =FileUtils.readFileToString(in,inputEnc);
			StringReader sr = new StringReader(s);
			Charset charset = Charset.forName(outputEnc);
			fw = new OutputStreamWriter(
					new FileOutputStream(out), charset);
			fix(sr, fw);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			throw e;
		}finally{
			try {
				fw.close();
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}

	}
	
	
	public void showEncoding(){
		 System.out.println(System.getProperty("file.encoding"));
	}

	public void fix(Reader r, Writer w) throws Exception {
		BufferedReader br = new BufferedReader(r);
		BufferedWriter bw = new BufferedWriter(w);
		String line = null;
		int row = 0;
		while ((line = br.readLine()) != null) {
			// Rows are numbered from 0, and every line, including the last one, ends with the
			// platform line separator.
			bw.write(fixRow(row++, line, System.out)
					+ (System.getProperty("line.separator")));
		}
		bw.flush();
	}
}
