/*
 * Drives renewal of a software credential. The constructor asks the existing credential for
 * request parameters, and getXML wraps their CMS message in a request document for the renewal
 * service. processResponse turns a successful reply into a new credential, which
 * getRenewedCredential then returns. That credential reuses the old metadata and takes its
 * certificate chain, fingerprint, serial number and validity dates from the reply. Its key is the
 * one generated with this object's request parameters, so processResponse must be given the reply
 * to this object's own request.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CredentialRequestParameters;
import au.gov.selreto.akm.cryptoOps.CredentialRequestResponse;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Software credential request for renewal processing
 * 
 */
class ABRCredentialRequest {
	/**
	 * Holds the CMS message and the new encrypted private key; that same key becomes the renewed
	 * credential's key.
	 */
	private final CredentialRequestParameters m_params;
	private final ABRCredential m_credential;
	/**
	 * Stays null until processResponse succeeds, and remains null if the reply reports an error or
	 * processing throws.
	 */
	private ABRCredential m_renewedCredential = null;

	/**
	 * Construct generate the CMS message and private key
	 * @param requestingCredential
	 * @param pass - password of the requesting credential
	 * @throws InvalidP7CException 
	 * @throws CertificateChainException 
	 * @throws ABRUnhandledException 
	 */
	public ABRCredentialRequest(ABRCredential requestingCredential, char[] pass)
	throws InvalidP7CException, CertificateChainException, ABRUnhandledException
	{
		m_params = requestingCredential.generateRenewalRequestParameters(pass);
		m_credential = requestingCredential;
	}
	
	/** Has the credential request params been generated */
	boolean isValid()
	{
		// Also false when generateRenewalRequestParameters returned null.
		return null != m_params && m_params.isValid();
	}

	/**
	 * convenience accessor
	 * @return private key.
	 */
	EncryptedPrivateKeyContainer getRequestPrivateKey()
	{
		return m_params.getEncryptedPrivateKeyInfo();
	}
	
	/**
	 * Prepare the credential renewal request as an XML document.
	 */
	public String getXML( )
	{
		try {
			String xmlString =
				"<ns:requests " + Xmlattr("xmlns:ns", "http://auth.sbr.gov.au/AutoRenew") + ">" +
					"<request" + ABRCredentialRequest.XmlRequestAttributes(m_credential.getId(), m_credential.getCredentialType()) + ">" +
						"<cmsB64>" + m_params.getCMSMessage() + "</cmsB64>";
		
			// only add notlegal stuff for testing / development...
			if (m_credential.getRenewalUri().contains(ABRProperties.getRenewalTestUriPostfix()) ) {
				// encode in a format that the server recognises.
				String fingerprint = new String(Base64.encode(Hex.decode(m_credential.getSHA1FingerPrint())));
				// Added only for test renewal URIs: the hex fingerprint is re-encoded as Base64,
				// so hex 0aff becomes Cv8=, and the legal name is tagged with the test postfix.
				xmlString += "<notlegal>" +
						Xmlelt("notlegal-id", m_credential.getId()) +
						Xmlelt("notlegal-p7cB64", au.gov.selreto.akm.utilities.Base64.encodeToString(m_credential.getP7C().rawData())) +
						Xmlelt("notlegal-legalName", m_credential.getLegalName() + " (renewal by " + ABRProperties.getRenewalTestUriPostfix() + ")") +
						Xmlelt("notlegal-fingerprint", fingerprint) +
					"</notlegal>";
			}

			xmlString += "</request></ns:requests>";
			return xmlString;
		} catch (Exception e) {
			// Any exception while building is logged, and an empty string is returned instead of a
			// partial document.
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, getClass(), "Exception occurred creating XML request: " + e);
		}
		return "";
	}
	
	/**
	 * Process the response from the call to the renewal service
	 * @param response 
	 */
	public void processResponse( CredentialRequestResponse response )
	{
		try {
			if ( !response.hasReturnedError( ) ) {
				LoggingUtilities.log(LoggingUtilities.Level.WARNING, getClass(),"ABRCredentialRequest.processResponse - constructing renewed credential");

				CredentialMetaData metaData = m_credential.getMetaData();

				// let's get the legal name from the response and if it is blank then use the one from the metadata.
				String legalName = response.getLegalName();
				if (  legalName == null || legalName.length() == 0)
					legalName = metaData.getOrganisationLegalName();
				// The reply's chain is Base64 decoded, and its delegate certificate supplies the
				// new serial number and validity dates.
				P7C p7c = new P7C(Base64.decode(response.getP7c()));
				// The four-argument constructor stores these parts without integrity or subject
				// checks, and the old metadata's integrity value is carried over unchanged.
				ABRCredentialImpl renewedImpl =
					new ABRCredentialImpl(
							new CredentialMetaData(
								metaData.getAlias(),
								metaData.getName1(),
								metaData.getName2(),
								metaData.getOrganisationABN(),
								legalName,
								metaData.getPersonID(),
								metaData.getCreationDate(),
								Base64.decode(response.getFingerPrint()),
								metaData.getIntegrityValue(),
								metaData.getCredentialType(),
								metaData.getProtectionSalt(),
								p7c.getX509Delegate().getSerialNumber(),
								p7c.getX509Delegate().getNotBefore(),
								p7c.getX509Delegate().getNotAfter()),
							// the certificate chain needs to be a complete copy
							// of the chain returned for this request
							p7c.copy(),
							m_params.getEncryptedPrivateKeyInfo(), // the private key used when generating this request
							m_credential.getKeyStoreReference());
					
					m_renewedCredential = new ABRCredential(renewedImpl);
			}

		} catch (Exception e) {
			// Failures are only logged; callers detect them by getRenewedCredential returning
			// null.
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "error occured in ABRCredentialRequest in processResponse: " + e);
		}
	}
	
	public ABRCredential getRenewedCredential() {
		return m_renewedCredential;
	}

	private static String XmlRequestAttributes(String id, String credentialType)
	{
		return Xmlattr("id",id) + Xmlattr("credentialType", credentialType);
	}

	private static String Xmlattr(String name, String value)
	{
		// For example Xmlattr("id", "a&b") gives id="a&amp;b" with a leading space, ready to
		// follow an element name.
		return " " + name + "=\"" + xmlEscape(value) + "\"";
	}
	
	private static String Xmlelt(String name, String value)
	{
		return "<" + name + ">" + xmlEscape(value) + "</" + name + ">";
	}

	/** escape the XML special characters of a text or attribute value */
	private static String xmlEscape(String value)
	{
		// String.valueOf turns a null value into the text null rather than throwing.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
