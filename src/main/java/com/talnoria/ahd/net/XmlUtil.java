/*
 * Parses XML strings into DOM documents with external entities resolved to nothing, then finds
 * elements and text by tag name, or finds a namespace prefix by scanning the raw text. The parser
 * factory is left at its default, which is not namespace-aware, so tag names are matched against
 * the full qualified name, prefix included.
 */
package com.talnoria.ahd.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

	/** Escapes text for an XML element's content; null gives "". */
	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns "" for a default namespace declaration, the prefix for an xmlns:p declaration, and
	 * null when no match is found. With xmlns:soap="urn:x" and namespace urn:x, the five
	 * characters before '=' are ":soap", so the window widens to " xmlns:soap" and the text after
	 * its first colon, "soap", is returned.
	 */
	public static String findNamespacePrefix(String xml, String namespace) {
		if(!xml.contains(namespace)){
			return null;
		}
		int i;
		int index;
		if((index=xml.indexOf("=\""+namespace)) > 0){
			if(xml.substring(index-5,index).contains("xmlns")){
				return "";
			}
			else{
				// Widen the searched text backwards six characters at a time until it holds an xmlns: declaration
				for(i=index-5;i>=6;i=i-6){ 
					  if(xml.substring(i-6,index).contains("xmlns:")){
						  String prefix = xml.substring(i-6,index);
						  return prefix.substring(prefix.indexOf(":",0)+1);
					  }
				}
			} 
		}
		return null; 
	}
	
	public static String getElementText(Element fromElement, String elementName) {
		try {
			NodeList nl = null;
			// getElementsByTagName searches all descendants in document order, so the first match
			// may sit below a direct child.
			if( (nl=fromElement.getElementsByTagName(elementName)) != null && nl.getLength() >0){
				if((nl=nl.item(0).getChildNodes()) != null && nl.getLength() > 0){
					// Only the first child's value is used: for a text child that is its text, and
					// for an element child it is null.
					return nl.item(0).getNodeValue();
				}
			}
		}catch (DOMException dom) {
			System.out.println("Getting Node Value caused DOMException. Message: "+dom.getMessage());
		}
		return null;
	}
	
	public static Document parseXml(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					// Resolve every external DTD or entity to empty content so nothing outside the document is loaded
					ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes());
					return new InputSource(bais); 
				}
			});
			// The string is turned into UTF-8 bytes before parsing; any setup or parse failure is
			// logged and null is returned, so callers must check for null.
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document d = db.parse(is);
			return d;
		} catch (UnsupportedEncodingException uee) {
			System.out.println("Parsing String to xml caused UnsupportedEncodingException. Message: "+uee.getMessage());
			uee.printStackTrace();
		} catch (ParserConfigurationException pce) {
			System.out.println("Parsing String to xml caused ParserConfigurationException. Message: "+pce.getMessage());
			pce.printStackTrace();
		} catch (SAXException se) {
			System.out.println("Parsing String to xml caused SAXException. Message: "+se.getMessage());
			se.printStackTrace();
		} catch (IOException ioe) {
			System.out.println("Parsing String to xml caused IOException. Message: "+ioe.getMessage());
			ioe.printStackTrace();
		}
		return null;
	}
	
	public static Element findElement(Document doc, String searchPath, String elementToReadName, String elementToReadValue) {
		// searchPath is used as a single tag name, not a path; the first such element whose named
		// descendant's text equals elementToReadValue exactly is returned, and null otherwise.
		NodeList nl = doc.getElementsByTagName(searchPath);
		for (int index=0; index<nl.getLength(); index++) {
			String value = XmlUtil.getElementText((Element)nl.item(index),elementToReadName);
			if((value != null) && (value.equals(elementToReadValue))){
				return (Element)nl.item(index);
			}
		}
		return null;
	}

}
