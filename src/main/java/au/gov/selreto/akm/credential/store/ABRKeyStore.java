/*
 * A password-protected credential store kept in one file. The file is a java.util.Properties text:
 * "store.salt" holds the store salt and, for each credential n, "credential.n.<field>" holds the
 * fields of the full ABRCredentialImpl constructor (byte values Base64, dates as milliseconds).
 * The store's settings are read from the properties file beside it (<store file>.properties).
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.exceptions.ABRException;
import au.gov.selreto.akm.exceptions.CannotReplaceCredentialException;
import au.gov.selreto.akm.exceptions.ChangePasswordException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.IncorrectSourcePasswordException;
import au.gov.selreto.akm.exceptions.KeyStoreDoesNotExistException;
import au.gov.selreto.akm.exceptions.KeyStoreLoadException;
import au.gov.selreto.akm.exceptions.KeyStoreWriteException;
import au.gov.selreto.akm.exceptions.KeystoreCreateException;
import au.gov.selreto.akm.exceptions.NoSuchAliasException;
import au.gov.selreto.akm.exceptions.PasswordPolicyException;
import au.gov.selreto.akm.exceptions.PreferencesLoadException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import brileNex.containers.P10RequestContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

/**
 * Keeps credentials in memory by alias and writes them all into one properties file when save is
 * called. create picks a random 20-byte store salt and saves an empty store at once, while load
 * rebuilds each ABRCredentialImpl from its "credential.n." keys and wraps it through put. Every
 * ABRCredentialImpl is given this store, and the settings come from ABRKeyStoreProperties read
 * from the file named after the store plus ".properties", which is handed the store salt.
 * addCredential and changePassword change only memory, so the file reflects them only after save.
 */
public class ABRKeyStore {

	/** When set, a credential whose integrity value does not match is only logged on load. */
	static boolean m_ignoreIntegrityCheck = false;

	PBEMapper m_mapper = new PBEMapper();

	private final File m_file;
	private final byte[] m_salt;
	private final ABRKeyStoreProperties m_properties;
	/**
	 * Insertion order is kept, so save numbers credentials in the order they were added and load
	 * restores that order; putting an existing alias replaces its value but keeps its place.
	 */
	private final Map<String, ABRCredential> m_credentials = new LinkedHashMap<String, ABRCredential>();

	private ABRKeyStore(File file, byte[] salt) throws PreferencesLoadException {
		m_file = file;
		m_salt = salt;
		// setKeyStoreSalt below overrides any salt in that settings file, in memory only; the
		// settings file itself is never written here.
		m_properties = ABRKeyStoreProperties.load(new File(file.getPath() + ".properties"));
		m_properties.setKeyStoreSalt(salt);
	}

	/** Creates a new empty store file with a fresh random store salt. */
	public static ABRKeyStore create(File file) throws KeystoreCreateException {
		try {
			// An existing file is refused rather than overwritten; the IOException is wrapped in
			// KeystoreCreateException like any failure of the first save.
			if (file.exists())
				throw new IOException("The keystore file already exists: " + file);
			byte[] salt = new byte[20];
			new SecureRandom().nextBytes(salt);
			ABRKeyStore store = new ABRKeyStore(file, salt);
			// Saving at once leaves a file holding only store.salt, which load can open.
			store.save();
			return store;
		} catch (IOException | ABRException e) {
			throw new KeystoreCreateException(e);
		}
	}

	/** Loads a store from its file; each credential is checked as the full ABRCredentialImpl constructor does. */
	public static ABRKeyStore load(File file) throws KeyStoreDoesNotExistException, KeyStoreLoadException {
		// isFile also treats a directory at this path as a missing store.
		if (!file.isFile())
			throw new KeyStoreDoesNotExistException("The keystore does not exist: " + file, null);
		try {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			// A missing store.salt gives a null salt through bytes.
			ABRKeyStore store = new ABRKeyStore(file, bytes(p, "store.salt"));
			// Loading stops at the first index without an alias, so indices must run from 0
			// without gaps: with only credential.0 and credential.2 present, credential.2 is never
			// read.
			for (int n = 0; p.getProperty("credential." + n + ".alias") != null; n++) {
				String k = "credential." + n + ".";
				ABRCredentialImpl impl = new ABRCredentialImpl(p.getProperty(k + "alias"), bytes(p, k + "integrity"),
						p.getProperty(k + "type"), p.getProperty(k + "name1"), p.getProperty(k + "name2"), p.getProperty(k + "abn"),
						p.getProperty(k + "legalName"), new Date(Long.parseLong(p.getProperty(k + "created"))), bytes(p, k + "fingerprint"),
						bytes(p, k + "chain"), bytes(p, k + "key"), bytes(p, k + "salt"), p.getProperty(k + "personId"),
						new BigInteger(p.getProperty(k + "serial")), new Date(Long.parseLong(p.getProperty(k + "notBefore"))),
						new Date(Long.parseLong(p.getProperty(k + "notAfter"))), store);
				store.put(impl);
			}
			return store;
		} catch (IOException | ABRException | RuntimeException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, ABRKeyStore.class, "The keystore could not be loaded: ", e);
			throw new KeyStoreLoadException("The keystore could not be loaded: " + file, e);
		}
	}

	/**
	 * Adds a newly issued credential from the parts of its P10 request (p7 and fingerprint Base64),
	 * checked and given its integrity value by the full ABRCredentialImpl constructor.
	 */
	public ABRCredential addCredential(String alias, String credentialType, String legalName, P10RequestContainer request) throws ABRException {
		// The decoded P7 is kept raw as the chain; serial number and validity dates are read from
		// its X509 certificate.
		byte[] chain = Base64.decode(request.getP7());
		X509Certificate cert = new au.gov.selreto.akm.cryptoOps.P7C(chain).getX509Delegate();
		// The integrity argument is null and the creation date is the current time.
		ABRCredentialImpl impl = new ABRCredentialImpl(alias, null, credentialType, request.name1, request.name2, request.abn, legalName,
				new Date(), Base64.decode(request.getFingerPrint()), chain, request.requestKey, request.salt, request.personId,
				cert.getSerialNumber(), cert.getNotBefore(), cert.getNotAfter(), this);
		// An existing credential with the same alias is replaced without warning.
		return put(impl);
	}

	private ABRCredential put(ABRCredentialImpl impl) {
		String type = impl.getMetaData().getCredentialType();
		// Type "U" gives ABRUserCredential, "D" gives ABRDeviceCredential and any other value the
		// base class; the example passes "U".
		ABRCredential credential = "U".equals(type) ? new ABRUserCredential(impl)
				: "D".equals(type) ? new ABRDeviceCredential(impl) : new ABRCredential(impl);
		m_credentials.put(impl.getMetaData().getAlias(), credential);
		return credential;
	}

	public List<String> getAliases() {
		// A new list, so callers cannot change the map through it.
		return new ArrayList<String>(m_credentials.keySet());
	}

	public ABRCredential getCredential(String alias) throws NoSuchAliasException {
		ABRCredential credential = m_credentials.get(alias);
		if (credential == null)
			throw new NoSuchAliasException(alias, null);
		return credential;
	}

	/** Changes the password of one credential; the new password must satisfy the password policy. */
	public void changePassword(String alias, char[] password, char[] newPassword) throws ABRException {
		ABRCredential credential = getCredential(alias);
		// The policy is checked first, so a weak new password fails before the old password is
		// tested.
		if (!PasswordPolicy.defaultPolicy().isSatisfiedBy(newPassword))
			throw new PasswordPolicyException(null);
		try {
			credential.checkCorrectPassword(password);
		} catch (IncorrectPasswordException e) {
			// A wrong current password is reported as IncorrectSourcePasswordException, while a
			// failure inside the change itself becomes ChangePasswordException.
			throw new IncorrectSourcePasswordException(e);
		}
		try {
			credential.changePassword(password, newPassword);
		} catch (IncorrectPasswordException e) {
			throw new ChangePasswordException(e);
		}
	}

	/** Writes every credential back to the store file; a renewed credential replaces the one it renews. */
	public void save() throws KeyStoreWriteException, CannotReplaceCredentialException {
		// The whole file is rebuilt from memory on every save.
		Properties p = new Properties();
		p.setProperty("store.salt", Base64.toBase64String(m_salt));
		int n = 0;
		for (Map.Entry<String, ABRCredential> entry : m_credentials.entrySet()) {
			ABRCredential credential = entry.getValue();
			ABRCredentialRequest request = credential.getABRCredentialRequest();
			// A credential is swapped only when it is modified and its request holds a renewed
			// credential; setValue stores the replacement under the old alias.
			if (credential.isModified() && request != null && request.getRenewedCredential() != null) {
				try {
					credential = request.getRenewedCredential();
					credential.resetIntegrityValue();
					entry.setValue(credential);
				} catch (Exception e) {
					throw new CannotReplaceCredentialException(e);
				}
			}
			try {
				// Each credential's integrity value is reset before its metadata is read, so the
				// value written below is the one after that reset.
				credential.resetIntegrityValue();
				CredentialMetaData md = credential.getMetaData();
				// n grows only as entries are written, keeping the indices gapless from 0 as load
				// needs.
				String k = "credential." + n++ + ".";
				p.setProperty(k + "alias", md.getAlias());
				p.setProperty(k + "integrity", Base64.toBase64String(md.getIntegrityValue()));
				p.setProperty(k + "type", md.getCredentialType());
				// Null optional fields are left out, and load then reads them back as null.
				setIfPresent(p, k + "name1", md.getName1());
				setIfPresent(p, k + "name2", md.getName2());
				setIfPresent(p, k + "abn", md.getOrganisationABN());
				setIfPresent(p, k + "legalName", md.getOrganisationLegalName());
				setIfPresent(p, k + "personId", md.getPersonID());
				p.setProperty(k + "created", Long.toString(md.getCreationDate().getTime()));
				p.setProperty(k + "fingerprint", Base64.toBase64String(md.getSha1Fingerprint()));
				p.setProperty(k + "chain", Base64.toBase64String(credential.getP7C().rawData()));
				p.setProperty(k + "key", Base64.toBase64String(credential.getProtectedPrivateKey().getEncoded()));
				p.setProperty(k + "salt", Base64.toBase64String(md.getProtectionSalt()));
				p.setProperty(k + "serial", md.getSerialNumber().toString());
				p.setProperty(k + "notBefore", Long.toString(md.getNotBeforeDate().getTime()));
				p.setProperty(k + "notAfter", Long.toString(md.getNotAfterDate().getTime()));
			} catch (Exception e) {
				throw new KeyStoreWriteException("The credential " + entry.getKey() + " could not be written", e);
			}
		}
		// The file is opened only after every credential has been turned into properties, so a
		// failing credential leaves the old file as it was.
		try (OutputStream out = new FileOutputStream(m_file)) {
			p.store(out, "credential keystore");
		} catch (IOException e) {
			throw new KeyStoreWriteException(e);
		}
	}

	public byte[] getSalt() {
		return m_salt;
	}

	public PBEMapper getPBEMapper() {
		return m_mapper;
	}

	public ABRKeyStoreProperties getProperties() {
		return m_properties;
	}

	private static void setIfPresent(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	private static byte[] bytes(Properties p, String key) {
		String value = p.getProperty(key);
		return value == null ? null : Base64.decode(value);
	}
}
