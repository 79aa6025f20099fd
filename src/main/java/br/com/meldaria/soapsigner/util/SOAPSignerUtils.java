/*
 * Converts a SOAP message between bytes and a DOM Document. Parsing builds the namespace-aware
 * tree that signing works on. Serializing runs an identity transform into an in-memory buffer,
 * which the caller can read as bytes or as text.
 */
package br.com.meldaria.soapsigner.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads a SOAP message into DOM and writes it back out as bytes.
 */
public class SOAPSignerUtils
{
	
	/**
	 * Parses namespace-aware, or WSS4J finds neither the SOAP Header nor the Body.
	 */
	public static Document inputStreamToDocument(InputStream inputStream) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(inputStream);
	}
	
	public static ByteArrayOutputStream documentToByteArrayOS(Document document) throws Exception
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// A Transformer made without a stylesheet copies the tree unchanged, and its default XML
		// output starts with an XML declaration.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(outputStream));
		return outputStream;
	}
	
}
