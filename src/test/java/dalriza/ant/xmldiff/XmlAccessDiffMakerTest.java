/*
 * JUnit 3 tests that run the diff maker on pairs of XML resources and compare the printed result
 * with an expected delta file. Most tests name a scenario folder and call runAndCompare with its
 * old, new and delta files. The three-argument form builds a fresh maker, while the four-argument
 * form takes one that is already configured. The result and the expected file both pass through
 * the same JDomUtils output before the string comparison. Swapping the inputs checks the inverted
 * delta, and passing one file twice checks that identical inputs give the empty document.
 */
package dalriza.ant.xmldiff;

import dalriza.ant.xmldiff.util.JDomUtils;

import java.io.File;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.jdom.Document;

public class XmlAccessDiffMakerTest extends TestCase {

  /**
   * Lets the suite be run from the command line with the text runner.
   */
  public static void main(String[] args) {
    TestRunner.run(XmlAccessDiffMakerTest.class);
  }

  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Creates a new <code>XmlAccessDiffMakerTest</code> instance.
   *
   */
  public XmlAccessDiffMakerTest(String testName) {
    super(testName);
  }

  /**
   * Only constructs the maker, so this checks that both resources parse; no diff is run or
   * compared.
   */
  public final void testXmlAccessDiffMaker() throws Exception{
    XmlAccessDiffMaker dm=new XmlAccessDiffMaker(
      this.getClass().getResourceAsStream("test-split1.xml"),
      this.getClass().getResourceAsStream("test-split2.xml")
      ,false
      );
  }

  /**
   * Runs both directions and both self-comparisons: swapped inputs must give the inverted delta,
   * and identical inputs must give the content of empty.xml.
   */
  public void testAccessControlRemove() throws Exception {
    this.runAndCompare("ContentNodeAccess_Old.xml", "ContentNodeAccess_New.xml", "ContentNodeAccess_Delta.xml");
    
    this.runAndCompare("ContentNodeAccess_New.xml", "ContentNodeAccess_Old.xml", "ContentNodeAccess_DeltaInvert.xml");
    
    this.runAndCompare("ContentNodeAccess_New.xml", "ContentNodeAccess_New.xml", "empty.xml");
    this.runAndCompare("ContentNodeAccess_Old.xml", "ContentNodeAccess_Old.xml", "empty.xml");
  }
  
  public void testContentNodeAndLocate() throws Exception {
    String scenario="contentnodes";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
    this.runAndCompare(scenario+"/"+"new.xml", scenario+"/"+"new.xml", scenario+"/"+"empty.xml");
    this.runAndCompare(scenario+"/"+"new.xml", scenario+"/"+"old.xml", scenario+"/"+"deltaInvert.xml");
  }
  
  public void testVariousChanges() throws Exception {
  }
  
  public void testRemap() throws Exception {
    String scenario="remap";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }

  public void testRemap2() throws Exception {
    String scenario="remap2";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  public void testPortletInstance() throws Exception {
    String scenario="portletinstance";
  }
  
  public void testPreferences() throws Exception {
    String scenario="preferences";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }

  public void testLocaledata() throws Exception {
    String scenario="localedata";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  public void testLocaledata2() throws Exception {
    String scenario="localedata2x";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }

  public void testUrlMappings1() throws Exception {
    String scenario="urlmappings1";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }

  public void testUrlMappings2() throws Exception {
    String scenario="urlmappings2";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  /**
   * Helper that runs the full four-way check for a scenario folder; its name lacks the test
   * prefix, so JUnit 3 runs it only when a test calls it.
   */
  public void runScenario(String scenario) throws Exception{
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
    this.runAndCompare(scenario+"/"+"new.xml", scenario+"/"+"new.xml", scenario+"/"+"empty.xml");
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"old.xml", scenario+"/"+"empty.xml");
    this.runAndCompare(scenario+"/"+"new.xml", scenario+"/"+"old.xml", scenario+"/"+"deltaInvert.xml");
  }
  
  public void testLocaledata3() throws Exception {
    String scenario="localedata3";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  public void testShowDiff() throws Exception {
    String scenario="showdiff";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  public void testFalseChangeContentNodeB2() throws Exception {
    String scenario="falsechangecontentnode_b2";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
    
  }
  
  public void testDerivedpagesproblemB2() throws Exception {
    String scenario="derivedpagesproblem_b2";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  public void testDerivedpagesproblem2_B2() throws Exception {
    String scenario="derivedpagesproblem2_b2";
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml");
  }
  
  /**
   * Compared against virtualportal/delta.xml with the portal label "retail".
   */
  public void testVirtualPortal() throws Exception {
    // The maker is built here rather than in runAndCompare so the virtual portal label can be set
    // before process runs; the old and new names passed afterwards only label the assertion, while
    // the delta name chooses the expected file.
    String scenario="virtualportal";
    XmlAccessDiffMaker dm=new XmlAccessDiffMaker(
            this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+scenario+"/old.xml"),
            this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+scenario+"/new.xml"),
            false
            );
    dm.setVirtualPortal("retail");
    
    this.runAndCompare(scenario+"/"+"old.xml", scenario+"/"+"new.xml", scenario+"/"+"delta.xml",dm);
  }

  /**
   * Resource names are relative to the testcases folder on the classpath, and the maker reads them
   * with the Xerces option off.
   */
  public void runAndCompare(String o, String n, String d) throws Exception {
      this.runAndCompare(
              o,n,d
              ,new XmlAccessDiffMaker(
                      this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+o),
                      this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+n),
                      false
                      )
              );
      
  }
  
  /**
   * Enables diff display and logging of unchanged elements on the given maker, processes it and
   * compares its printed output with the expected file; the message "o:n" identifies the failing
   * pair.
   */
  public void runAndCompare(String o, String n, String d,XmlAccessDiffMaker dm) throws Exception {
      dm.setShowDiff(true);
      dm.setLogUnchanged(true);
    dm.process();
    String res=dm.print();

    // Writing a copy of the result to disk is wrapped so that a failed write is printed but does
    // not fail the test.
    try{
      JDomUtils jDomUtils = new JDomUtils();
      jDomUtils.updateFileOnDisk(dm.getResultDocument(), new File("C:\\releasebuilder2_lastcall.xml"));
    } catch (Exception e){
      System.out.println(e);
      e.printStackTrace();
    }
    
    System.out.println(res);
    String facit=loadFacit("/dalriza/ant/xmldiff/testcases/"+d);
    assertEquals(o+":"+n,facit,res);
  }

  /**
   * Same flow as runAndCompare, but the inputs are parsed with the Xerces option on and the disk
   * copy is written with an explicit UTF-8 encoding; the expected file is still loaded without
   * that option.
   */
  public void runAndCompareXerces(String o, String n, String d) throws Exception {
    XmlAccessDiffMaker dm=new XmlAccessDiffMaker(
      this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+o),
      this.getClass().getResourceAsStream("/dalriza/ant/xmldiff/testcases/"+n),
      true
      );
      
    
      dm.setShowDiff(true);
      dm.setLogUnchanged(true);
    dm.process();
    String res=dm.print();

    try{
      JDomUtils jDomUtils = new JDomUtils();
      jDomUtils.updateFileOnDisk(dm.getResultDocument(), new File("C:\\releasebuilder2_lastcall.xml"),"UTF-8");
    } catch (Exception e){
      System.out.println(e);
      e.printStackTrace();
    }

    System.out.println(res);
    String facit=loadFacit("/dalriza/ant/xmldiff/testcases/"+d);
    assertEquals(o+":"+n,facit,res);
  }

  /**
   * Parses the expected file and serializes it again, so it is formatted by the same output
   * routine as the result before the two strings are compared.
   */
  private String loadFacit(String facitFile) throws Exception{
      Document d=new JDomUtils().getInput(this.getClass().getResourceAsStream(facitFile));
      
      JDomUtils jDomUtils=new JDomUtils();
      return jDomUtils.output(d);
  }
  
}
