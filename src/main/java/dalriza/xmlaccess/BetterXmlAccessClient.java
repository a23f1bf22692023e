/*
 * Sends an XML configuration request as a hand-written HTTP/1.1 POST over a plain socket and
 * copies the response body to a caller's stream. The request is read fully into memory first so
 * its byte count can go into Content-length, and the credentials and echo flag travel as extra
 * headers. The inner HttpInputStream consumes the status line and headers, skipping any 1xx
 * responses, and removes chunked framing, so readResponse sees only the body. readResponse decodes
 * the body line by line, reports success when the ok status line appears, and can echo progress
 * comments to the console. Console texts come from the inner Messages bundle.
 */
package dalriza.xmlaccess;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * 
 *         A replacement class for sending XMLAccess commands and scripts to the
 *         portal server.
 */
public class BetterXmlAccessClient {

    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM, 5724-E76, 5724-E77, " +
        "(C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. " +
        "US Government Users Restricted Rights - Use, duplication " +
        "or disclosure restricted by GSA ADP Schedule Contract " +
        "with IBM Corp.";
    
    /**
     * A trimmed response line equal to this makes readResponse return true; seeing it once is
     * enough, later lines cannot reset the result.
     */
    private static final String SUCCESS_LINE = "<status element=\"all\" result=\"ok\"/>";
    
    /**
     * The first trimmed line starting with this ends the progress phase; only comment lines before
     * it are candidates for console output.
     */
    private static final String PROGRESS_PHASE_END_TAG = "<request";

    private ResourceBundle msg = new Messages();

    private URL requestURL;

    private String user;

    private String password;

    private boolean echoMode;

    /**
     * When true, comment lines seen before the progress phase ends are printed to the console as
     * well; the raw bytes reach the output stream in every case.
     */
    private boolean logProgress;

  

    /**
     * Messages used by this class
     */
    private class Messages extends ResourceBundle {
        /**
         * Pairs of key and text searched in order by handleGetObject; placeholders such as {0} are
         * filled with MessageFormat where the text is used.
         */
        private final Object[][] resources = {

            { "attributeMissing",
                "EJPXB0014E: The following attributes are required: "
                    + "in, user, password." },

            { "connFailed", "EJPXB0009E: Could not connect to portal." },

            { "connRetry",
                "EJPXB0008I: Retrying connection: "
                    + "({0,number,integer} of {1,number,integer})" },

            { "errorOnClient",
                "EJPXB0016E: An error occurred on the client: {0}" },

            { "errorOnServer",
                "EJPXB0015E: Server response indicates an error." },

            { "fileInError", "EJPXB0003E: An error occured while reading the file." },

            { "fileInMsg", "EJPXB0002I: Reading input file {0}" },

            { "fileOutError",
                "EJPXB0005E: An error occured while writing the output." },

            { "fileOutMsg", "EJPXB0004I: Writing output file {0}" },

            { "recieveError",
                "EJPXB0013E: An error occured while receiving the response." },

            { "reqError", "EJPXB0012E: Received error response code {0}" },

            { "reqOk", "EJPXB0011I: Request was accepted." },

            { "sendError",
                "EJPXB0010E: An error occured while sending the request." },

            { "urlError",
                "EJPXB0007E: The portal configuration URL is invalid." },

            { "urlMsg", "EJPXB0006I: Connecting to URL {0}" },

            { "usage",
                "EJPXB0001I: Command line parameters: \n"
                    + "\t -in <xml input file>\n"
                    + "\t-user <username>\n"
                    + "\t-pwd <password>\n"
                    + "\t[-out <output file>]\n"
                    + "\t\tdefault: write to stdout\n"
                    + "\t[-url <portal config url>]\n"
                    + "\t\tdefault: http://localhost/wps/config\n"
                    + "\t[-attempts <max connection attempts>]\n"
                    + "\t\tdefault: 1 attempt, no retries\n" +
                    		"\t[-echo]\n\t\tsimply return input instead of processing it"}

        };

        /**
         * Linear scan by key; returning null for an unknown key makes ResourceBundle.getString
         * throw MissingResourceException, since this bundle has no parent.
         */
        protected Object handleGetObject(String key) {
            for (int i = 0; i < resources.length; i++) {
                Object oneKey = resources[i][0];

                if (oneKey.equals(key)) {
                    return resources[i][1];
                }
            }

            return null;
        }

        public Enumeration getKeys() {
            return new Enumeration() {
                int i = 0;

                public boolean hasMoreElements() {
                    return i < resources.length;
                }

                public Object nextElement() {
                    return resources[i++][0];
                }
            };
        }
    }

    /**
     * Constructor, validates the config URL.
     */
    public BetterXmlAccessClient(String user, String password, String configUrl) throws Exception{
    	this.password = password;
    	this.user=user;
    	// The URL is normalised and parsed here, so a malformed one fails construction instead of
    	// a later send.
    	setRequestUrl(configUrl);
    	echoMode = false;
    	logProgress = true;
    }

    private void setRequestUrl(String url) throws MalformedURLException {
				if (url == null) {
				    url = "http://localhost/wps/config";
				} else {
				    boolean http = url.startsWith("http:");
				    boolean slashes = url.indexOf("//") > -1;
				    if (!http && !slashes) {
				        url = "http://" + url;
				    } else if (!http || !slashes) {
				        throw new MalformedURLException("Malformed URL: " + url);
				    }
				
				    // Searching from index 8 skips the two slashes after "http:", so any later
				    // slash counts as an existing path.
				    if (url.indexOf('/', 8) < 0) {
				        url = url + "/wps/config";
				    }
				}
				System.err.println(MessageFormat.format(msg.getString("urlMsg"),
				        url));
				requestURL = new URL(url);
    }
    public void setEchoMode(boolean echoMode){
    	this.echoMode=echoMode;
    	
    }
    
    public void setLogProgress(boolean logProgress){
    	this.logProgress=logProgress;
    }
    private boolean inputComplete() {
        return (user != null && password != null);
    }
    
    /**
     * Closes the argument if it is an input or output stream and ignores every failure; null or
     * any other type does nothing.
     */
    private void closeStream(Object o){
    	
    	try{
    		if (o instanceof InputStream){
    			((InputStream) o).close();
    		}
    		if (o instanceof OutputStream){
    			((OutputStream) o).close();
    		}
    	}catch (Exception e){}
    	
    }
    
    /**
     * Overload for in-memory text: the response bytes are decoded with the platform default
     * charset and appended to output even when the result is false. If an exception is thrown
     * nothing is appended, and the finally block still closes both streams.
     */
    public boolean sendRequest(String input, StringBuffer output) throws IOException{
    	ByteArrayOutputStream outputStream=null;
        InputStream inputStream=null;
    	try{
    		outputStream = new ByteArrayOutputStream();
	    	// TODO: set the encoding right:
    		inputStream = new StringBufferInputStream(input);
	    	boolean res = sendRequest(inputStream, outputStream);
	    	output.append(outputStream.toString());
	    	return res;
    	}
    	finally{
    		closeStream(inputStream);
    		closeStream(outputStream);
    	}
    }
    
    
    /**
     * Send the request to server, waits for a response.
     */
    public boolean sendRequest(InputStream input, OutputStream output) throws IOException {
        if(output == null){
        	// A null output becomes a sink that discards every byte, so the rest of the send never
        	// has to test for null.
        	output = new OutputStream(){
        		public void write(int b) throws IOException{
        			
        		}
        	};
        }
    	boolean success = false;
        byte[] xmldata;
        // ensure input is in memory, so it may be buffered (if desired):
        xmldata = readInput(input);
        input = null;

        PrintWriter console = getConsoleWriter();

        // open socket:
        int port = requestURL.getPort();
        // URL.getPort gives -1 when the URL names no port, so the HTTP default is used.
        if (port == -1) {
            port = 80;
        }

        Socket connection = new Socket(requestURL.getHost(), port);

        connection.setKeepAlive(true);
        // A timeout of zero makes reads wait without limit until the server answers or closes the
        // connection.
        connection.setSoTimeout(0);

        writeRequestData(connection.getOutputStream(), port, xmldata);

        // The constructor reads the status line and headers at once, so the status is ready on the
        // next line; if the stream ends before a status line it stays -1 and leads to the
        // exception below.
        HttpInputStream inStream = new HttpInputStream(connection.getInputStream());

        if (inStream.getHttpStatus() == HttpURLConnection.HTTP_OK) {
            System.err.println(msg.getString("reqOk"));

            // process response:
            if (readResponse(inStream, output, console)){
            	success = true;
            }

            // With status 200 the result is whether the ok line was seen; any other status is
            // logged and thrown as a ConnectException.
            return success;
        }
        // else
        System.err.println(MessageFormat.format(msg.getString("reqError"),
                new Integer(inStream.getHttpStatus())));
        throw new ConnectException("HTTP status not ok: "
                + inStream.getHttpStatus());
    }

    /**
     * Copies the stream byte by byte until it ends without closing it; empty input yields a
     * zero-length array and a Content-length of 0.
     */
    private byte[] readInput(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
        int c;
        while ((c = input.read()) != -1) {
            out.write(c);
        }
        return out.toByteArray();
        
    }
    
    /**
     * Copies each raw byte to output while gathering the bytes of the current line, then decodes a
     * complete line as UTF-8 at each newline, so multi-byte characters are never split. A trailing
     * '\r' stays in the line but every check trims it. Bytes after the last newline are copied but
     * never checked as a line.
     */
    private boolean readResponse(InputStream inStream,
            OutputStream output, PrintWriter console) throws IOException {
    	boolean result=false;
    	int ch; 
    	
        try {
        	byte[] bytearray =  new byte[200];
        	int i=0;
        	int inc=0;
        	int byteincrement=50;
    		 
        	boolean inProgressPhase=true;
            while ((ch = inStream.read()) != -1) {
                // copy the raw response to the output
                if (output != null) {
                    output.write(ch);
                }
                    
                if (ch == '\n'){
                	StringBuffer sb = new StringBuffer();
                	ByteArrayInputStream bais = new ByteArrayInputStream(bytearray, 0, i);
                	InputStreamReader isr = new InputStreamReader(bais,"UTF-8");
                	Reader in = new BufferedReader(isr);
                    int ch1;
                    while ((ch1 = in.read()) > -1) {
                       sb.append((char)ch1);
                    }
                    //Now close
                    in.close();
                	
                	// Resetting the count reuses the array for the next line; the array never
                	// shrinks.
                	i=0;
                	String line = sb.toString();
                	if ((SUCCESS_LINE).equals(line.trim()))
                		result = true;
                	// disable progress display:
                	if (inProgressPhase && line.trim().startsWith(PROGRESS_PHASE_END_TAG)){
                		inProgressPhase = false;
                	}
                    // The console gets the line only when output is null, or when progress logging
                    // is on, the progress phase is still running and the line starts a comment;
                    // otherwise output is just flushed.
                    if (output != null && (!logProgress || !inProgressPhase || !line.trim().startsWith("<!--"))) { 
                    	output.flush();
                    } else{
                    	console.println(line);
                    	console.flush();
                    	
                    }
                } else{
                	// if buffer full, alocate more:
                	if (i== (inc * byteincrement + (byteincrement * 4) - 1)){
                		inc++;
                		byte[] temp = new byte[inc*byteincrement + (byteincrement * 4)];
                		for (int j = 0; j < bytearray.length; j++) {
                			temp[j] = bytearray[j];
                		}
                		bytearray = temp;
                	}
                	bytearray[i] = (byte) ch;
                	i++;
                	
                }    
            }
            return result;
        } catch (IOException ex) {
            // The failure is logged and rethrown unchanged so the caller still sees the cause.
            System.err.println(msg.getString("recieveError"));
            throw ex;
        }

    }

    private void writeRequestData(OutputStream httpOut, int port,
            byte[] xmldata) throws IOException {
        try {
            // Headers go through a UTF-8 writer, while the body is written later as raw bytes, so
            // Content-length equals the length of the array sent.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(httpOut, "UTF8"));

            // Only the path is sent; URL.getPath leaves out any query string.
            out.print("POST " + requestURL.getPath() + " HTTP/1.1\r\n");
            
            out.print("Content-type: text/xml\r\n");
            out.print("Accept: text/xml\r\n");
            out.print("User-Agent: Java1.3.0\r\n");
            // The port is the resolved one, so the Host header carries 80 when the URL names none.
            out.print("Host: " + requestURL.getHost() + ":" + port + "\r\n");
            out.print("Connection: keep-alive\r\n");
           
            out.print("Content-length: " + xmldata.length + "\r\n");
            out.print("WPS-User: ");
            out.print(user);
            out.print("\r\n");
            out.print("WPS-Password: ");
            out.print(password);
            out.print("\r\n");
            out.print("WPS-Encoding: none\r\n");
            out.print("WPS-User-Encoded: "
                    + user + "\r\n");
            out.print("WPS-Password-Encoded: "
                    + password + "\r\n");
           
            
            out.print("WPS-Authorization: " + user + ":" + password + "\r\n");
            if (echoMode)
            	out.print("WPS-EchoMode: true\r\n");
            // The empty line ends the header section; the server reads the body after it.
            out.print("\r\n");
            // Flushing the writer puts all header bytes on the socket before the body is written
            // straight to httpOut; skipping it could put the body ahead of the buffered headers.
            out.flush();

            // send xml data:
            httpOut.write(xmldata);
            httpOut.flush();
        } catch (IOException ex) {
            System.err.println(msg.getString("errorOnServer"));
            throw ex;
        }
    }

    /**
     * Gets console writer.
     */
    private static PrintWriter getConsoleWriter() throws IOException {
        // Outside Windows the default platform encoding is used; on Windows a console code page is
        // chosen from the default locale's language, and for Chinese also its country, with the
        // Western page as fallback.
        if (!(System.getProperty("os.name").toLowerCase().startsWith("windows"))) {
            return new PrintWriter(new OutputStreamWriter((System.out)));
        }
        // else

        String encoding = "Cp850"; // Western locale

        Locale sl = Locale.getDefault();

        String lang = sl.getLanguage();
        String country = sl.getCountry();

        if (lang.equals("zh")) {
            if (country.equals("TW")) {
                encoding = "Cp950"; // DBCS - Taiwan
            } else {
                encoding = "GB18030"; // new Chinese encoding
            }
        } else if (lang.equals("ja")) {
            encoding = "Cp943"; // DBCS - Japan        	
        } else if (lang.equals("ko")) {
            encoding = "Cp949"; // DBCS - Korea
        }

        return new PrintWriter(new OutputStreamWriter(System.out, encoding));
    }
    
    /**
     * This class supports chunked HTTP streams and hides HTTP header data.
     */
    private class HttpInputStream extends InputStream {
        /**
         * Wraps the socket stream in a buffered stream, reads status and headers on construction,
         * then serves body bytes. In chunked mode read counts down chunkSize and reads a new hex
         * size line when it reaches zero; eof is set by a zero-size chunk or by the underlying
         * stream ending inside readInputLine.
         */
        private static final String COPYRIGHT = BetterXmlAccessClient.COPYRIGHT;

        private final BufferedInputStream input; // base input stream

        private boolean eof = false; // end of stream

        private StringBuffer lineBuf = new StringBuffer(256); // read by line

        private int chunkSize = 0; // chunk size if chunking

        private boolean initialized = false; // not yet read stream headers

        private boolean chunked; // whether data is chunked
        
        private int httpStatus = -1; // http status code 

        /**
         * Size of the buffer over the socket stream; the wps.xmlaccess.httpbuffer system property
         * overrides it.
         */
        private int buffSize = 2048;
        /**
         * Constructs and initializes headers.
         */
        public HttpInputStream(InputStream input) throws IOException {
        	String buf  = System.getProperty("wps.xmlaccess.httpbuffer");
        	if (buf != null){
        		// Integer.getInteger reads the same system property again and parses it as a
        		// decimal number.
        		buffSize=Integer.getInteger("wps.xmlaccess.httpbuffer").intValue();
        	}
        	String dbg  = System.getProperty("wps.xmlaccess.debug");
        	// Any value of the debug property, even empty, turns on this message.
        	if (dbg!=null)
        		System.out.println("XMLA9999D: Setting buffer to " + buffSize);
        		
        	
        	this.input = new BufferedInputStream(input,buffSize);

            readHeaders();
        }

        /**
         * read() implementation that is aware of chunking.
         */
        public int read() throws IOException {
            if (eof) {
                return -1;
            }
            // else

            if (!chunked) {
                // Without chunking, bytes are passed through until the server closes the stream;
                // Content-Length is never read.
                return input.read();
            }
            // else

            if (chunkSize == 0) {
                readChunkSize();
                if (eof) {
                    return -1;
                }
            }

            // The count drops before the read so that zero next time triggers reading the
            // following size line.
            chunkSize--; // subtract one char

            return input.read();
        }

        /**
         * Returns HTTP status code
         */
        public int getHttpStatus() {
            return httpStatus;
        }

        /**
         * Gets HTTP status code and headers. Will continue reading input while
         * HTTP status code 100 is returned.
         * 
         * @see #httpStatus
         * @see #chunked
         */
        private void readHeaders() throws IOException {
            // Null from readInputLine means the stream ended before an earlier call, so headers
            // stop being parsed and chunked keeps its last value.
            String line;

            // process status code
            if ((line = readInputLine()) == null) {
                return;
            }
            // else

            parseStatusLine(line);

            // process headers, continuing reading input as long as status code
            // is 1xx
            while (httpStatus >= 100 && httpStatus < 200) { // 1xx codes

                // skip headers
                while (true) {
                    if ((line = readInputLine()) == null) {
                        return;
                    }
                    // else

                    if (line.length() == 0) {
                        break; // end of headers (empty line after headers)
                    }
                    // else skip
                }

                // read another status line
                if ((line = readInputLine()) == null) {
                    return;
                }
                // else

                parseStatusLine(line);
            }

            // process headers (while status code is not 1xx)
            while ((line = readInputLine()) != null) {
                // check if end of headers
                if (line.length() == 0) {
                    return;
                }
                // else

                if (line.startsWith("Transfer-Encoding: chunked")) {
                    chunked = true;
                }
            }
        }

        /**
         * Parses status code line without reading more input afterwards.
         */
        private void parseStatusLine(String line) throws IOException {
            // For "HTTP/1.1 200 OK" the first token starts with "HTTP" and the second parses to
            // 200; a missing or non-numeric token throws IOException.
            StringTokenizer stok = new StringTokenizer(line);

            if (!stok.hasMoreTokens()) {
                throw new IOException("Invalid HTTP status line: " + line);
            }
            // else

            if (!stok.nextToken().startsWith("HTTP")) {
                throw new IOException("Invalid HTTP status line: " + line);
            }
            // else

            if (!stok.hasMoreTokens()) {
                throw new IOException("Invalid HTTP status line: " + line);
            }
            // else

            try {
                httpStatus = Integer.parseInt(stok.nextToken());
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid HTTP status line: " + line);
            }
        }

        /**
         * Reads one chunk size, parsing it as a hex string.
         */
        private void readChunkSize() throws IOException {
            // Blank lines are skipped first, which also consumes the CRLF that follows each
            // chunk's data. The size is hex, so "1a" gives 26 bytes; a size of 0 sets eof and ends
            // the body.
            if (eof) {
                return;
            }
            // else

            String line;

            // skip empty lines
            while (true) {
                if ((line = readInputLine()) == null) {
                    return;
                }
                // else

                line = line.trim();

                if (line.length() != 0) {
                    break;
                }
                // else is empty line, continue to next line
            }

            try {
                chunkSize = Integer.parseInt(line.trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size: " + line);
            }

            if (chunkSize == 0) { // last chunk, end of data
                eof = true;
            }
        }

        /**
         * Returns one line - char by char.
         */
        private String readInputLine() throws IOException {
            // Reads up to '\n' and drops every '\r'; at end of stream it sets eof and returns what
            // was gathered, possibly empty, so only the next call returns null.
            if (eof) {
                return null;
            }
            // else

            lineBuf.delete(0, lineBuf.length());

            int i = 0;

            while ((i = input.read()) != '\n') {
                if (i == -1) {
                    eof = true;

                    break;
                }
                // else

                if (i != '\r') {
                    lineBuf.append((char) i);
                }
                // else \r at end of line, skip
            }

            return lineBuf.toString();
        }
    }

	/**
	 * Sends a sample export request to a local configuration endpoint and prints the collected
	 * response between marker lines.
	 */
	public static void main(String[] argv) throws Exception {
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"PortalConfig_1.3.xsd\" type=\"export\" export-users=\"false\"><portal action=\"export\"/></request>";
		BetterXmlAccessClient c=new BetterXmlAccessClient("wpadmin", "<password>", "http://localhost:10040/wps/config");
		StringBuffer res=new StringBuffer();
		c.sendRequest(request, res);
		c.setLogProgress(true);

		System.out.println(")))))))))))))))))))))))))))))))");
		System.out.println(res.toString());
		System.out.println(")))))))))))))))))))))))))))))))");
	}

}
