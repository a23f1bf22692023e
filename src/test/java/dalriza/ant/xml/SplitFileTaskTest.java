/*
 * JUnit 3 tests that split a sample document loaded from the class path and check how many
 * documents splitDoc returns for a range of slice sizes.
 */
package dalriza.ant.xml;

import java.io.InputStream;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class SplitFileTaskTest extends TestCase {


	protected void setUp() throws Exception {
		super.setUp();
	}

    public static void main(String[] args) {
        
        TestRunner.run(SplitFileTaskTest.class);
        
    }
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

    public SplitFileTaskTest(String name) {
        super(name);
    }
    
    public Document getInput(String name) throws Exception {
        // The name is resolved relative to this class's package, and try-with-resources closes the
        // stream after parsing.
        try (InputStream in = this.getClass().getResourceAsStream(name)) {
        SAXBuilder sb = new SAXBuilder(false);
        Document d = sb.build(in);
        return d;
        }
    }
    
    public void testSplitDoc() throws Exception {
        Document d = getInput("test-split1.xml");
        // The expected counts follow ceil(8 / size), so the sample holds 8 portlet-app matches:
        // size 3 gives 3, size 5 gives 2, and sizes 8 and above give 1. The same document can be
        // reused because splitDoc works on clones.
        assertEquals(8,SplitFileTask.splitDoc("//root/web-app/portlet-app",1,d).size());
        assertEquals(4,SplitFileTask.splitDoc("//root/web-app/portlet-app",2,d).size());
        assertEquals(3,SplitFileTask.splitDoc("//root/web-app/portlet-app",3,d).size());
        assertEquals(2,SplitFileTask.splitDoc("//root/web-app/portlet-app",4,d).size());
        assertEquals(2,SplitFileTask.splitDoc("//root/web-app/portlet-app",5,d).size());
        assertEquals(2,SplitFileTask.splitDoc("//root/web-app/portlet-app",6,d).size());
        assertEquals(2,SplitFileTask.splitDoc("//root/web-app/portlet-app",7,d).size());
        assertEquals(1,SplitFileTask.splitDoc("//root/web-app/portlet-app",8,d).size());
        assertEquals(1,SplitFileTask.splitDoc("//root/web-app/portlet-app",9,d).size());
        assertEquals(1,SplitFileTask.splitDoc("//root/web-app/portlet-app",100,d).size());        
    }
}
