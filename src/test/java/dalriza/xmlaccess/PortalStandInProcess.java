/*
 * Starts the PortalStandIn source file in a child JVM, then polls its port until a connection
 * succeeds; stop() destroys the child and waits for it to exit.
 */
package dalriza.xmlaccess;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs stubs/PortalStandIn.java in a child JVM on a free port, for the tests that talk to a
 * portal.
 */
public class PortalStandInProcess {
	private Process process;
	private int port;

	/**
	 * Binding port 0 lets the OS pick a free port, and the socket is closed at once so the child
	 * can bind it.
	 */
	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public PortalStandInProcess() throws Exception {
		this(freePort());
	}

	public PortalStandInProcess(int port) throws Exception {
		this.port = port;
		File source = new File(System.getProperty("basedir", ".."), "stubs/PortalStandIn.java");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		process = new ProcessBuilder(java, source.getPath(), "" + port).inheritIO().start();
		// The port is tried up to 300 times, 100 ms apart, so for about 30 seconds, before the
		// child is stopped and startup fails.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		stop();
		throw new IllegalStateException("Portal stand-in did not start on port " + port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + port + "/wps/config";
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
