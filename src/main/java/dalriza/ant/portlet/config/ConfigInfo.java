/*
 * Ant data type that carries a portlet name, a portlet application name and a scope, and checks
 * that the scope is one of two allowed values.
 */
package dalriza.ant.portlet.config;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;

public class ConfigInfo extends DataType {

	private String _portletName;
	private String _portletAppName;
	public static final String SCOPE_PORTLET = "portlet";
	public static final String SCOPE_PORTLET_APP= "portlet-app";
	private String _scope;
	
	
	public boolean validate() {
		
		// getScope falls back to portlet, so an unset scope passes. The comparison is
		// case-sensitive, so "Portlet" fails. The method never returns false: it returns true or
		// throws.
		if (SCOPE_PORTLET.equals(getScope()) || SCOPE_PORTLET_APP.equals(getScope())) {
			return true;
		}
		throw new BuildException("Unknown scope: "+getScope()+ " allowed scopes are: "+SCOPE_PORTLET+", "+SCOPE_PORTLET_APP);
	}
	
	public String getPortletAppName() {
		return _portletAppName;
	}
	public String getPortletName() {
		return _portletName;
	}
	public String getScope() {
		if (_scope != null) {
			return _scope;
		} else {
			return SCOPE_PORTLET;
		}
	}
	public void setPortletAppName(String portletAppName) {
		_portletAppName = portletAppName;
	}
	public void setPortletName(String portletName) {
		_portletName = portletName;
	}
	public void setScope(String scope) {
		_scope = scope;
	}
	
	/**
	 * Scope is left out of this text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n portletName=>"+getPortletName()+"<\n");
		sb.append("portletAppName=>"+getPortletAppName()+"<\n");
		return sb.toString();
	}
	
}
