/*
 * Adds a servlet reference to the portlet configuration held by ConfigInfo.
 */
package dalriza.ant.portlet.config;

public class ConcretePortletInfo extends ConfigInfo {
	
	
	
	private String _servletRef;
	
	
	
	public String getServletRef() {
		if (_servletRef != null) {
			// Every # becomes a space before trimming, so "#srv#" gives "srv".
			return _servletRef.replace('#',' ').trim();
		}
		return null;
	} 
	
	public void setServletRef(String servletRef) {
		_servletRef = servletRef;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("servletRef=>"+getServletRef());
		sb.append("<\n");
		return sb.toString();
	}
	
}
