/*
 * Builds a signer from the keystore path and password arguments, signs the SOAP file named by the
 * third argument and prints the result.
 */
import br.com.meldaria.soapsigner.SOAPSigner;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Example, not part of the library: signs a SOAP 1.1 message file with the first key of a PKCS12
 * keystore and prints the signed envelope. Arguments: keystore path, password, SOAP file.
 */
public class SignExample
{
	
	public static void main(String[] args) throws Exception
	{
		SOAPSigner signer = new SOAPSigner(args[0], args[1]);
		try (InputStream soapIs = new FileInputStream(args[2]))
		{
			// The signed envelope comes back as an in-memory byte stream, so it is decoded as
			// UTF-8 text before printing.
			System.out.println(signer.signSoapMessage(soapIs).toString("UTF-8"));
		}
	}
	
}
