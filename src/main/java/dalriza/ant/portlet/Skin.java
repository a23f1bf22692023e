/*
 * Builds one XML skin element as text for a given name, and main prints a fixed set of them. The
 * constructor fills the buffer once and toString returns its contents, so every call on the same
 * object gives the same text.
 */
package dalriza.ant.portlet;

public class Skin {
	
	private StringBuffer b;
	
	public Skin(String name) {
		b = new StringBuffer(1024);
		// The name fills objectid, uniquename, resourceroot, title and description alike: for "EB"
		// both ids become nu.skin.EB and resourceroot is EB.
		b.append("<skin action=\"update\" active=\"true\" default=\"false\" objectid=\"nu.skin." + name + "\" resourceroot=\""+name+"\" type=\"default\" uniquename=\"nu.skin." + name + "\">");
		b.append("<localedata locale=\"en\"><title>"+name+"</title><description>"+name+"</description></localedata>");
		b.append("</skin>");
	}
	
	
	
    public String toString(){
    	return b.toString();
    }


	public static void main(String[] argv) {
		System.out.println(new Skin("EN"));
		System.out.println(new Skin("EB"));
		System.out.println(new Skin("EBBorderBlack"));
		System.out.println(new Skin("EBBorderBlue"));
		System.out.println(new Skin("EBBorderGreen"));
		System.out.println(new Skin("EBBorderGrey"));
		System.out.println(new Skin("EBBorderSSO"));
		System.out.println(new Skin("EBBorderYellow"));
		System.out.println(new Skin("EBNoSkinBlue"));
		System.out.println(new Skin("EBNoSkinGreen"));
		System.out.println(new Skin("EBNoSkinGrey"));
		System.out.println(new Skin("EBNoSkinWhite"));
		System.out.println(new Skin("EBNoSkinYellow"));
		System.out.println(new Skin("EBOutlineBlue"));
		System.out.println(new Skin("EBOutlineBlueGrey"));
		System.out.println(new Skin("EBOutlineGreen"));
		System.out.println(new Skin("EBOutlineGrey"));
		System.out.println(new Skin("EBOutlineWhoIsHere"));
		System.out.println(new Skin("EBOutlineYellow"));
		
	}
	
}
