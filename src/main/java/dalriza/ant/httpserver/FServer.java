package dalriza.ant.httpserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Minimal file server: answers GET /name with the file of that name in docRoot, so a portal can
 * download a WAR from this machine.
 */
public class FServer {
	private HttpServer server;

	public FServer(int port, String docRoot) throws Exception {
		final File root = new File(docRoot);
		// A backlog of 0 leaves the connection queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Only the last segment of the request path is used, so "/a/b.war" and "/../b.war"
				// both name b.war directly in docRoot.
				File f = new File(root, new File(ex.getRequestURI().getPath()).getName());
				if (!"GET".equals(ex.getRequestMethod()) || !f.isFile()) {
					// A length of -1 sends no body; a non-GET method, a missing name or a
					// directory all get 404.
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.sendResponseHeaders(200, f.length());
					OutputStream os = ex.getResponseBody();
					Files.copy(f.toPath(), os);
					os.close();
				}
				ex.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
