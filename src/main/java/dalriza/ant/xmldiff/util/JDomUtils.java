/*
 * Reads and writes JDOM documents. Every writer uses the same pretty-print settings: a three-space
 * indent, newlines, and trimmed text. Parsing uses a non-validating SAX builder with external
 * general and parameter entities switched off. Once setLoadWithXerces(true) has been called,
 * parsing instead goes through XercesUtil into a W3C DOM, which DOMBuilder then converts.
 */
package dalriza.ant.xmldiff.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JDomUtils
{
	/**
	 * Selects the parse path used by the stream and file getInput overloads; it is false unless
	 * set.
	 */
	private boolean loadWithXerces = false;

	/**
	 * Writes UTF-8, the encoding that the outputter declares. The writer is closed even if output
	 * fails.
	 */
	public void updateFileOnDisk(final Document doc, File f) throws Exception {
		OutputStreamWriter fios = null;
    try {
      fios = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
      XMLOutputter        outputter = new XMLOutputter();
      outputter.setIndent("   ");
      outputter.setNewlines(true);
      outputter.setTextTrim(true);
      outputter.output(doc, fios);
    }
    finally {
      if (fios != null) fios.close();
    }

  }

	/**
	 * encoding is the charset name given to the writer and declared in the output; an unknown name
	 * throws before the file is opened.
	 */
	public void updateFileOnDisk(final Document doc, File f, String encoding) throws Exception {
		OutputStreamWriter fios = null;
    try {
      Charset charset = Charset.forName(encoding);
      fios = new OutputStreamWriter(new FileOutputStream(f),charset);
      XMLOutputter        outputter = new XMLOutputter();
      // The same name is passed to the outputter so the declared encoding matches the bytes
      // written.
      outputter.setEncoding(encoding);
      outputter.setIndent("   ");
      outputter.setNewlines(true);
      outputter.setTextTrim(true);
      outputter.output(doc, fios);
    }
    finally {
      if (fios != null) fios.close();
    }

  }

  /**
   * Accepts an Element or a Document. Any other object fails the cast to Document.
   */
  public static String output(Object doc) throws Exception {
	StringWriter sw = new StringWriter();
	XMLOutputter        outputter = new XMLOutputter();
	outputter.setIndent("   ");
	outputter.setNewlines(true);
	outputter.setTextTrim(true);
	if (doc instanceof Element) {
		outputter.output((Element)doc, sw);
	} else {
		outputter.output((Document)doc, sw);
	}
	return sw.getBuffer().toString();
  }

  /**
   * Writes straight to the caller's stream with the outputter's default encoding, and only accepts
   * a whole Document.
   */
  public void output(Document doc, final OutputStream os) throws Exception {
		XMLOutputter        outputter = new XMLOutputter();
	  outputter.setIndent("   ");
	  outputter.setNewlines(true);
	  outputter.setTextTrim(true);
	  outputter.output(doc, os);
	}



  public Document getInput(final InputStream in) throws Exception {
  	// With the flag set, Xerces builds a W3C DOM that the third overload converts, so the SAX
  	// entity settings below do not apply.
  	if (loadWithXerces) return getInput(XercesUtil.parseXmlFile(in));

  	SAXBuilder            sb = new SAXBuilder(false);
  	// With external entities off, references in a DOCTYPE are not fetched from files or URLs while
  	// parsing.
  	sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
  	sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    final Document        d = sb.build(in);
    return d;
  }

  public Document getInput(File f) throws Exception {
  	if (loadWithXerces) return getInput(XercesUtil.parseXmlFile(f));

 	SAXBuilder            builder = new SAXBuilder(false);
  	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
  	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  	final Document        doc = builder.build(f);
  	return doc;
  }

  public Document getInput(org.w3c.dom.Document d) throws Exception {
      DOMBuilder      builder = new DOMBuilder();
      Document        doc = builder.build(d);
      return doc;
  }

	/**
	 * Uses the same formatting as output, but only for an Element, and wraps any failure unchecked
	 * so callers need no throws clause.
	 */
	public static String elemToString(Element e) {
		try
		{
			XMLOutputter o = new XMLOutputter();
			StringWriter sw = new StringWriter();
			o.setIndent("   ");
			o.setNewlines(true);
			o.setTextTrim(true);
			o.output(e, sw);
			return sw.toString();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

  /**
   * Each item is followed by a comma, including the last: {"a","b"} gives "a,b,", and an empty
   * array gives "".
   */
  public static String arrayToCommaSepList(final String[] items) {
		final StringBuffer		buf = new StringBuffer(400);
		for (int i = 0;i < items.length;i++) {
	  		buf.append(items[i]+",");
	  }



    return buf.toString();
  }



	/**
	 * Takes effect only for getInput calls made afterwards.
	 */
	public void setLoadWithXerces(boolean loadWithXerces) {
		this.loadWithXerces = loadWithXerces;
	}
}
