/*
 * Builds and holds one stored credential: its metadata, its certificate chain as raw bytes or a
 * parsed P7C, its encrypted private key and the key store it belongs to. The full constructor
 * first compares an HMAC over the credential fields, keyed with the credential salt, with the
 * supplied integrity value. It then parses the encrypted key and builds the metadata. Unless the
 * store's properties say to skip it, it finally runs checkData, which matches the first
 * certificate's subject against the metadata. The shorter constructors only store their arguments,
 * and getP7C parses the raw chain on first use and caches it.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CryptoUtils;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialFactoryException;
import au.gov.selreto.akm.exceptions.CredentialNotAssignedToStoreException;
import au.gov.selreto.akm.exceptions.InvalidCredentialTypeException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

class ABRCredentialImpl 
{
	private CredentialMetaData m_metaData = null;
	/**
	 * Encoded certificate chain, which getP7C parses into m_certChain when that field is still
	 * null.
	 */
	private byte[] m_rawCertChain = null;

	/**
	 * Parsed chain cache; once it is set, getP7C returns it and m_rawCertChain is no longer read.
	 */
	private P7C m_certChain = null;
	private ABRKeyStore m_store;
	private EncryptedPrivateKeyContainer m_pInfo = null;


	ABRCredentialImpl(String alias, byte[] integrityValue, String credentialType,
			String name1, String name2, String organisationAbn, String organisationLegalName, Date creationDate, byte[] fingerPrint,
			byte[] rawCertChain, byte[] rawP8, byte[] credentialSalt,
			String personId, BigInteger serialNumber, Date notBefore, Date notAfter, ABRKeyStore store)
		throws CredentialFactoryException, InvalidP7CException, InvalidCredentialTypeException, 
				CertificateChainException, MismatchedP7Exception, ABRUnhandledException
	{
		// check integrity of incoming parameters
		try {
			// A null integrityValue is replaced by the HMAC of the same inputs, so the comparison
			// below then always matches and only a supplied value is really tested.
			if (integrityValue == null) {
				// no integrity value supplied, so calculate it from the incoming parameters
				integrityValue = calculateIntegrityValue(
						credentialSalt,
						credentialType,  alias, name1, name2, organisationAbn, organisationLegalName, personId,
						serialNumber.toString(), fingerPrint, rawCertChain, rawP8);
			}
			String expectedInteg = new String(Base64.encode(integrityValue)).intern();
			byte[] actualIntegrityValue = calculateIntegrityValue(
					credentialSalt,
					credentialType,  alias, name1, name2, organisationAbn, organisationLegalName, personId,
					serialNumber.toString(), fingerPrint, rawCertChain, rawP8);
			String actualInteg = new String(Base64.encode(actualIntegrityValue)).intern();
			if (!expectedInteg.equals(actualInteg))
			{
				LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "This credential does not have the correct integrity value");
				// When the store-wide m_ignoreIntegrityCheck flag is set, a mismatch is only
				// logged and construction continues with the supplied value.
				if (!ABRKeyStore.m_ignoreIntegrityCheck)
					throw new CredentialFactoryException("This credential does not have the correct integrity value");
			}

		} catch (IllegalArgumentException ex) {
			// A null credential salt is reported by calculateIntegrityValue as
			// IllegalArgumentException and ends up here, wrapped as ABRUnhandledException.
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "IllegalArgumentException was thrown during the integrity value check on creating a credential");
			throw new ABRUnhandledException(ex);
		} catch (IOException ioEx) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "IOException was thrown during the integrity value check on creating a credential");
			throw new ABRUnhandledException(ioEx);
		} catch (GeneralSecurityException ex) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "GeneralSecurityException was thrown during the integrity value check on creating a credential");
			throw new ABRUnhandledException(ex);
		} catch (NullPointerException nullEx) {
			// A null serialNumber reaches this handler through toString, and a null fingerprint,
			// chain or key through ByteArrayOutputStream.write.
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "NullPointerException was thrown during the integrity value check on creating a credential");
			throw new ABRUnhandledException(nullEx);
		}

		// Security.addProvider returns -1 and adds nothing when a provider of the same name is
		// already installed, so repeated construction does not stack duplicate providers.
		Security.addProvider(new BouncyCastleProvider());
		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "About to create a credential in the factory");
		
		EncryptedPrivateKeyContainer rawP8Container = null;
		try {
			// rawP8 is parsed once only so PBEMapper can inspect its encryption scheme, and then
			// parsed again to build the container kept in m_pInfo.
			if (PBEMapper.isPbe2(new EncryptedPrivateKeyContainer(EncryptedPrivateKeyInfo.getInstance(rawP8)))) {
				rawP8Container = new EncryptedPrivateKeyContainer(EncryptedPrivateKeyInfo.getInstance(rawP8));
			} else {
				// keys that are not PBES2 fall back to the javax.crypto.EncryptedPrivateKeyInfo parser.
				rawP8Container = new EncryptedPrivateKeyContainer(new javax.crypto.EncryptedPrivateKeyInfo(rawP8));
			}
		} catch (IOException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "IOException was during thrown  during rawP8 parsing while creating a credential");
			throw new ABRUnhandledException(e);
		} catch (PBEMapperException e) {
			throw new ABRUnhandledException(e);
		}
		
		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "generating the implementation credential");
		m_pInfo = rawP8Container;
		m_rawCertChain = rawCertChain;
		m_store = store;

		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "constructing the meta data");
		// The metadata is built with a null integrity value, which the next step replaces with the
		// checked or derived value.
		m_metaData = new CredentialMetaData(alias, name1, name2, organisationAbn, organisationLegalName, personId,
				creationDate, fingerPrint, null, credentialType, credentialSalt, serialNumber, notBefore, notAfter);

		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "Setting the integrity value");
		m_metaData.setIntegrityValue(integrityValue);

		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "Integrity value set");
		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "Returning credential");

		// checkData reads m_rawCertChain and m_metaData, so this step must stay after their
		// assignments; m_store must also be non-null here because getProperties is called on it.
		if (this.m_store.getProperties().getIgnoreMismatchedP7()) {
			LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "Not checking for mismatched P7");
		}
		else {
			checkData( );
		}

	}

	/**
	 * Stores already parsed parts without the integrity or subject checks of the full constructor;
	 * the chain is kept as a P7C object, so getP7C returns it directly.
	 */
	ABRCredentialImpl(CredentialMetaData metaData, P7C certChain,
			EncryptedPrivateKeyContainer pInfo, ABRKeyStore store) throws InvalidP7CException, CertificateChainException {
		m_store = store;
		m_metaData = metaData;
		if (m_certChain != null)
			m_rawCertChain = m_certChain.rawData();
		m_certChain = certChain;
		m_pInfo = pInfo;
	}
	
	/**
	 * Keeps the chain as raw bytes, which are parsed only when getP7C is first called.
	 */
	protected ABRCredentialImpl(CredentialMetaData metaData, byte[] certChain,
			EncryptedPrivateKeyContainer pInfo, ABRKeyStore store) throws InvalidP7CException, CertificateChainException {
		m_store = store;
		m_metaData = metaData;
		m_rawCertChain = certChain;
		m_pInfo = pInfo;
	}
	
	/**
	 * Throws CredentialNotAssignedToStoreException rather than returning null when no store was
	 * given.
	 */
	protected ABRKeyStore getABRKeyStoreReference() throws CredentialNotAssignedToStoreException {
		if (  m_store == null)
			throw new CredentialNotAssignedToStoreException(null);
		return m_store;
	}
	
	protected void setABRKeyStoreReference(ABRKeyStore store) {
		m_store = store;
	}
	
	protected EncryptedPrivateKeyContainer getProtectedPrivateKey() {
		return m_pInfo;
	}

	
	/**
	 * Parses m_rawCertChain at most once; later calls return the same cached P7C.
	 */
	protected P7C getP7C() {
		if (m_certChain == null)
			m_certChain = new P7C(m_rawCertChain);
		return m_certChain;
	}
	
	protected CredentialMetaData getMetaData() {
		return m_metaData;
	}

	/**
	 * Compares the subject of the first certificate in the chain with the metadata, collects every
	 * mismatch in one pass, and throws MismatchedP7Exception with all of them.
	 */
	public void checkData() throws MismatchedP7Exception, InvalidP7CException, CertificateChainException {
		String message = "";
		//check CN , O
		String commonName;
		String organisation;
		
		// convert the outer X509 cert from the p7c into an X500Name (bouncy castle wrapper).
		String name = getP7C().getX509CertificateChain()[0].getSubjectX500Principal().getName("RFC1779");
		// The RFC1779 string is parsed by Bouncy Castle so that RDNs can be looked up by attribute
		// type.
		X500Name x500name = new X500Name(name);
		
		// take the first CN and O RDNs of the X500Name
		commonName = x500name.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
		organisation = x500name.getRDNs(BCStyle.O)[0].getFirst().getValue().toString();

		// The subject's organisation attribute must hold the metadata ABN, compared without regard
		// to case.
		if (!m_metaData.getOrganisationABN().equalsIgnoreCase(organisation)) {
			message+=String.format("Requested ABN=%s; Received ABN=%s;",m_metaData.getOrganisationABN(),organisation);
		}	
		// For type "U" the common name must be name1 and name2 joined by one space, for example
		// name1 "X" and name2 "Y" need a CN of "X Y" in any case; every other type compares the CN
		// with name1 alone.
		if(m_metaData.getCredentialType().equals("U")){
			if (!commonName.equalsIgnoreCase(m_metaData.getName1() + " " + m_metaData.getName2())) {
				message+=String.format("Requested 'name1 name2'=%s; Received 'name1 name2'=%s;",m_metaData.getName1() + " " + m_metaData.getName2(),commonName);
			}
		}
		else if (!commonName.equalsIgnoreCase(m_metaData.getName1())) {
			message+=String.format("Requested name1=%s; Received name1=%s;", m_metaData.getName1(), commonName);
		} 
		// Messages are appended, so an ABN mismatch and a name mismatch are reported together in
		// one exception.
		if (message != null && message.length() > 0){
				throw new MismatchedP7Exception(message);
		}		
	}


	/**
	 * Writes the UTF-8 form of each string field in a fixed order, then the fingerprint, chain and
	 * encrypted key bytes, and returns their HMAC keyed with the salt; any change to the order or
	 * fields makes previously stored integrity values fail to match.
	 */
	private byte[] calculateIntegrityValue(
			byte[ ] credentialSalt,
			String credentialType,
			String alias, String name1, String name2,
			String organisationAbn,
			String organisationLegalName,
			String personId,
			String serialNumber,
			byte[ ] fingerPrint,						// (byte[])		cert chain fingerprint
			byte[ ] rawCertChain,						// (byte[])		cert chain
			byte[ ] encryptedKey)						// (byte[])		encrypted private key
	throws IOException, GeneralSecurityException, IllegalArgumentException
	{
		// A null salt is rejected up front, while null byte arrays below fail with
		// NullPointerException from write.
		if (credentialSalt == null) {
			throw new IllegalArgumentException("credential salt not defined.");
		}

		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		// the strings are written out as UTF8 bytes
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, credentialType);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, alias);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, name1);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, name2);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, organisationAbn);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, organisationLegalName);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, personId);
		ABRKeyStoreUtilities.writeAsUTF8Bytes(buf, serialNumber);
		buf.write(fingerPrint);									// cert chain fingerprint
		buf.write(rawCertChain);								// cert chain
		buf.write(encryptedKey);								// encrypted private key

		return CryptoUtils.calculateHMac(buf.toByteArray(), credentialSalt);
	}
}
