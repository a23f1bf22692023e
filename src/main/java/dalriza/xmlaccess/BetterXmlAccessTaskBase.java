package dalriza.xmlaccess;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Common attributes of the tasks that talk to the portal's config URL through XMLAccess.
 */
public class BetterXmlAccessTaskBase extends Task {
	private String user;
	private String password;
	private String url;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The portal's config URL; when unset the client falls back to its default.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A new client is built on every call.
	 */
	protected BetterXmlAccessClient getXmlAccessClient() {
		try {
			return new BetterXmlAccessClient(getUser(), getPassword(), getUrl());
		} catch (Exception e) {
			// Any failure while building the client is turned into a BuildException naming the
			// URL, which reads "null" when no URL is set.
			throw new BuildException("Failed creating XMLAccess client for: " + getUrl(), e);
		}
	}
}
