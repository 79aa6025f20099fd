/*
 * Tests SOAPSigner end to end. Each test signs a fixed SOAP 1.1 envelope, parses the output back
 * and checks it as a receiver would: WSS4J processes the security header against a keystore loaded
 * independently of the signer. The signer is expected to mark the header mustUnderstand, sign the
 * Body as the only reference and carry the certificate whose subject is compared. Keystore errors
 * are expected only when signing, not when the signer is built.
 */
package br.com.meldaria.soapsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import br.com.meldaria.soapsigner.util.SOAPSignerUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.util.WSSecurityUtil;
import org.junit.Test;
import org.w3c.dom.Document;

public class SOAPSignerTest
{
	
	private static final String	SOAP_NS		= "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * The Body has two sibling children, so the single-reference check below can tell a signed
	 * Body apart from a signed child element.
	 */
	private static final String	ENVELOPE	= "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>"
			+ "<m:order xmlns:m=\"urn:test\">42</m:order><m:note xmlns:m=\"urn:test\">paid</m:note></soapenv:Body></soapenv:Envelope>";
	
	@Test
	public void signsTheBodyForAReceiverWithTheSameCertificate() throws Exception
	{
		SOAPSigner signer = new SOAPSigner("src/test/resources/signer.p12", "changeit");
		Document signed = sign(signer);
		
		// Passing a null actor selects the default wsse:Security header, and mustUnderstand is
		// read in the SOAP 1.1 namespace.
		assertEquals("1", WSSecurityUtil.getSecurityHeader(signed, null).getAttributeNS(SOAP_NS, "mustUnderstand"));
		assertEquals("CN=SOAPSigner Test PKCS12", verifiedSubject(signed, "src/test/resources/signer.p12", "PKCS12", "changeit"));
	}
	
	@Test
	public void switchedKeystoreSignsTheNextMessage() throws Exception
	{
		// Else the JDK's PKCS12 loader also reads JKS files, and a format left unapplied goes unseen.
		Security.setProperty("keystore.type.compat", "false");
		SOAPSigner signer = new SOAPSigner("src/test/resources/signer.p12", "changeit");
		// Signing once first loads the keystore given to the constructor, so the second signature
		// shows that the setters replace an already used keystore.
		sign(signer);
		signer.setCertificateFilePath("src/test/resources/other.jks");
		signer.setCertificatePassword("secret2");
		signer.setCertifcateFormat("JKS");
		
		assertEquals("CN=SOAPSigner Test JKS", verifiedSubject(sign(signer), "src/test/resources/other.jks", "JKS", "secret2"));
	}
	
	@Test
	public void unloadableKeystoreIsRejected()
	{
		// Neither constructor call throws, even with a wrong password or a missing file; the
		// failure is expected only inside sign, which runs within assertThrows.
		for (SOAPSigner signer : new SOAPSigner[] { new SOAPSigner("src/test/resources/signer.p12", "wrong"),
				new SOAPSigner("src/test/resources/missing.p12", "changeit") })
		{
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> sign(signer));
			assertEquals("Could not load the trusted-certificate", e.getMessage());
		}
	}
	
	private static Document sign(SOAPSigner signer) throws Exception
	{
		// The output is parsed back rather than reused, so the checks see only what a receiver
		// would get.
		byte[] signed = signer.signSoapMessage(new ByteArrayInputStream(ENVELOPE.getBytes("UTF-8"))).toByteArray();
		return SOAPSignerUtils.inputStreamToDocument(new ByteArrayInputStream(signed));
	}
	
	/**
	 * Verifies as a receiver holding the keystore would, checks that the Body is what was signed and
	 * returns the subject of the certificate the signature carried.
	 */
	private static String verifiedSubject(Document signed, String path, String format, String password) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(format);
		try (FileInputStream in = new FileInputStream(path))
		{
			keyStore.load(in, password.toCharArray());
		}
		Merlin crypto = new Merlin();
		crypto.setKeyStore(keyStore);
		
		// Null actor and callback handler: only signature verification is needed, and Merlin
		// supplies the keystore's certificates for it.
		List<WSSecurityEngineResult> results = new WSSecurityEngine().processSecurityHeader(signed, null, null, crypto);
		// Picks the signature action's result out of everything the engine processed.
		WSSecurityEngineResult result = WSSecurityUtil.fetchActionResult(results, WSConstants.SIGN);
		@SuppressWarnings("unchecked")
		List<WSDataRef> refs = (List<WSDataRef>) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS);
		// Exactly one reference is expected, and it must be the SOAP Body.
		assertEquals(1, refs.size());
		assertEquals(new QName(SOAP_NS, "Body"), refs.get(0).getName());
		// The subject is returned in RFC 2253 form, for example "CN=SOAPSigner Test PKCS12".
		return ((X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE)).getSubjectX500Principal().getName();
	}
	
}
