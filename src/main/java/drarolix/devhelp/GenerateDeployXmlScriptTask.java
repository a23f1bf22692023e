/*
 * Ant task declaring inner Skin and Theme types, each holding a name, plus an applicationXml
 * field.
 */
package drarolix.devhelp;

import org.apache.tools.ant.Task;

public class GenerateDeployXmlScriptTask extends Task {

	public class Skin {
		private String name;
	}
	
	public class Theme {
		private String name;
	}
	
	
	
	
	private String applicationXml;
	
}
