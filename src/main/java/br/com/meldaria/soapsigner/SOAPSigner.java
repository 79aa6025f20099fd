/*
 * Signs a SOAP envelope with WS-Security using a key from a keystore file. signSoapMessage loads
 * the keystore to pick an alias, parses the input into a DOM, inserts a mustUnderstand Security
 * header, signs the SOAP 1.1 Body and serializes the result. The path, password and keystore type
 * are shared fields read by both loadKeyStore and getCrypto, so setters must be called before
 * signing.
 */
package br.com.meldaria.soapsigner;

import br.com.meldaria.soapsigner.util.SOAPSignerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;

public class SOAPSigner
{
	
	/**
	 * Keystore type passed to both KeyStore.getInstance and the Merlin properties, defaulting to
	 * PKCS12.
	 */
	private String				certifcateFormat		= "PKCS12";
	private String				certificateFilePath	= null;
	private String				certificatePassword 	= null;
	
	public SOAPSigner(String certificateFilePath, String certificatePassword)
	{
		this.certificateFilePath = certificateFilePath;
		this.certificatePassword = certificatePassword;
	}
	/**
	 * Assina uma mensagem SOAP
	 */
	public ByteArrayOutputStream signSoapMessage(InputStream soapToSignIs) throws Exception
	{
		
		WSSConfig config = new WSSConfig();
		config.setWsiBSPCompliant(false);
		
		KeyStore keyStore = loadKeyStore();
		Enumeration<String> aliases = keyStore.aliases();
		
		// Takes the first alias the keystore enumerates, so with several entries the signing key
		// depends on enumeration order; an empty keystore throws NoSuchElementException here.
		String certificateAlias = aliases.nextElement();
		WSSecSignature builder = new WSSecSignature(config);
		// The keystore password is also used as the private key password for this alias.
		builder.setUserInfo(certificateAlias, certificatePassword);
		builder.setUseSingleCertificate(false);
		
		// Embeds the certificate as a BinarySecurityToken that the signature references directly.
		builder.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
		
		//Carregando o SOAP em um documento DOM
		Document document = SOAPSignerUtils.inputStreamToDocument(soapToSignIs);
		
		//preparando o header de segurança para ser inserido no envelope
		WSSecHeader secHeader = new WSSecHeader();
		// Receivers that cannot process WS-Security must reject the message.
		secHeader.setMustUnderstand(true);
		secHeader.insertSecurityHeader(document);
		
		//preparando as partes para a assinatura
		List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>();
		// Only the Body in the SOAP 1.1 envelope namespace is signed; a SOAP 1.2 envelope would
		// not match this namespace.
		WSEncryptionPart bodyPart = new WSEncryptionPart("Body", "http://schemas.xmlsoap.org/soap/envelope/", "");
		parts.add(bodyPart);
		builder.setParts(parts);
		
		Crypto crypto = getCrypto(certificateAlias);
		
		// Computes the signature over the listed parts and adds it to secHeader inside document.
		Document signedDocument = builder.build(document, crypto, secHeader);
		
		return SOAPSignerUtils.documentToByteArrayOS(signedDocument);
	}
	
	private KeyStore loadKeyStore() throws Exception
	{
		
		InputStream inputStream = null;
    	try {
    		inputStream = new FileInputStream(new File(certificateFilePath));		
    		KeyStore store = KeyStore.getInstance(certifcateFormat);
    		// A null password throws NullPointerException, which is wrapped below like any other
    		// load failure.
    		store.load(inputStream, certificatePassword.toCharArray());
    		return store;
    	} catch (Exception e) {
    		// Any failure, such as a missing file or wrong password, surfaces as
    		// IllegalArgumentException with the cause attached.
    		throw new IllegalArgumentException("Could not load the trusted-certificate", e);
    	} finally {
    		try {
    			if (inputStream != null) {
    				inputStream.close();
    			}
    		} catch (IOException ignored) {}
    	}
	}
	
	/**
	 * Configures Merlin over the same file, type and password, so the keystore is read again for
	 * signing.
	 */
	private Crypto getCrypto(String certificateAlias) throws WSSecurityException
	{
		
		Properties p = new Properties();
		p.put("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
		p.put("org.apache.ws.security.crypto.merlin.keystore.type", certifcateFormat);
		p.put("org.apache.ws.security.crypto.merlin.keystore.file", certificateFilePath);
		p.put("org.apache.ws.security.crypto.merlin.keystore.alias", certificateAlias);
		p.put("org.apache.ws.security.crypto.merlin.keystore.password", certificatePassword);
		return CryptoFactory.getInstance(p);
	}
	
	public String getCertificateFilePath()
	{
		return certificateFilePath;
	}
	
	public void setCertificateFilePath(String certificateFilePath)
	{
		this.certificateFilePath = certificateFilePath;
	}
	
	public String getCertificatePassword()
	{
		return certificatePassword;
	}
	
	public void setCertificatePassword(String certificatePassword)
	{
		this.certificatePassword = certificatePassword;
	}
	
	public String getCertifcateFormat()
	{
		return certifcateFormat;
	}
	
	/**
	 * Takes effect for both keystore loading and the Merlin configuration on the next signing.
	 */
	public void setCertifcateFormat(String certifcateFormat)
	{
		this.certifcateFormat = certifcateFormat;
	}
	
}
