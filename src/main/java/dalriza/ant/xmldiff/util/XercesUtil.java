/*
 * Parses XML into a W3C DOM from a stream or a file, building a fresh non-validating builder for
 * each call so callers share no parser state.
 */
package dalriza.ant.xmldiff.util;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses XML into a W3C DOM with the JDK's Xerces parser, without validation or external entities.
 */
public class XercesUtil {

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setValidating(false);
		// External general and parameter entities and the external DTD are switched off, so a
		// DOCTYPE or entity reference pointing outside the input is not fetched.
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder();
	}

	public static Document parseXmlFile(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	public static Document parseXmlFile(File f) throws Exception {
		return newBuilder().parse(f);
	}
}
