/*
 * Stand-in for the portal server's XMLAccess config URL, for machines without a portal.
 * Start it with:  java stubs/PortalStandIn.java [port]   (default port 10040, 127.0.0.1 only)
 *
 * It takes POST /wps/config, reads the body by its Content-length and parses it as XML. For each
 * web-app whose url points at this machine's loopback it downloads the WAR, as the portal does,
 * and reports the byte count in a progress comment. It answers with the declaration, progress
 * comments, a <request> line, the status line and </request>, then closes the connection. It
 * changes no portal: a well-formed request whose WARs could be read gets the ok status, anything
 * else a failed status with the reason.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10040;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Portal stand-in listening on http://127.0.0.1:" + port + "/wps/config");
            while (true) {
                try (Socket s = server.accept()) {
                    handle(s);
                } catch (Exception e) {
                    System.out.println("Request failed: " + e);
                }
            }
        }
    }

    private static void handle(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String requestLine = readLine(in);
        int length = 0;
        // Only Content-Length sets the body; a chunked body, which an HTTP/1.1 server must accept,
        // is left unread here and parsed as empty, so it fails.
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);

        String status;
        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // No credentials are checked, unlike the portal, which rejects a request without a valid
        // login.
        if (!requestLine.startsWith("POST /wps/config")) {
            status = "HTTP/1.1 404 Not Found";
        } else {
            status = "HTTP/1.1 200 OK";
            String type = "update";
            String failure = null;
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body));
                type = doc.getDocumentElement().getAttribute("type");
                answer.append("<!-- Request parsed: ").append(body.length).append(" bytes -->\n");
                NodeList webApps = doc.getElementsByTagName("web-app");
                for (int i = 0; i < webApps.getLength(); i++) {
                    NodeList urls = ((Element) webApps.item(i)).getElementsByTagName("url");
                    if (urls.getLength() == 0) continue;
                    URL war = new URL(urls.item(0).getTextContent().trim());
                    if (!InetAddress.getByName(war.getHost()).isLoopbackAddress()) continue;
                    answer.append("<!-- Downloaded ").append(war).append(": ")
                          .append(download(war)).append(" bytes -->\n");
                }
            } catch (Exception e) {
                failure = e.toString();
            }
            answer.append("<request type=\"").append(escape(type)).append("\">\n");
            if (failure == null) {
                answer.append("<status element=\"all\" result=\"ok\"/>\n");
            } else {
                answer.append("<status element=\"all\" result=\"fail\">\n<message>")
                      .append(escape(failure)).append("</message>\n</status>\n");
            }
            answer.append("</request>\n");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream os = s.getOutputStream();
        os.write((status + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
        System.out.println(requestLine + " -> " + answer.toString().replace('\n', ' '));
    }

    private static long download(URL war) throws Exception {
        try (InputStream in = war.openStream()) {
            return in.transferTo(new ByteArrayOutputStream());
        }
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
