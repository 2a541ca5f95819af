/*
 * Key store settings (renewal endpoints, renewal window, store salt, proxy and SSL options) held in a
 * java.util.Properties object that can be loaded from and saved to a properties file.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.PreferencesLoadException;
import au.gov.selreto.akm.exceptions.PreferencesWriteException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * Settings of a key store. Values are kept as strings in a java.util.Properties
 * object; the getters convert them and fall back to the defaults when a value is
 * missing or cannot be parsed.
 */
public class ABRKeyStoreProperties {

	/** default renewal URI, used when no issuer specific URI is configured */
	static final String KEY_RENEWAL_URI = "renewal.uri";

	/** prefix of the issuer specific renewal URI; the issuer DN (RFC 2253) is appended */
	static final String KEY_RENEWAL_URI_PREFIX = "renewal.uri.";

	/** when set, this URI is used for every renewal whatever the issuer */
	static final String KEY_RENEWAL_OVERRIDE_URI = "renewal.override.uri";

	/** number of months before expiry in which a credential may be renewed */
	static final String KEY_EXPIRE_TIME_MONTHS = "renewal.expire.months";

	/** Base64 encoded store salt */
	static final String KEY_KEYSTORE_SALT = "keystore.salt";

	static final String KEY_IGNORE_MISMATCHED_P7 = "ignore.mismatched.p7";

	static final String KEY_SSL_IGNORE_CERTIFICATE_ERRORS = "ssl.ignore.certificate.errors";

	static final String KEY_PROXY_ENABLED = "proxy.enabled";
	static final String KEY_PROXY_HOST = "proxy.host";
	static final String KEY_PROXY_PORT = "proxy.port";
	static final String KEY_PROXY_AUTH_ENABLED = "proxy.authentication.enabled";
	static final String KEY_PROXY_AUTH_DOMAIN = "proxy.authentication.domain";
	static final String KEY_PROXY_AUTH_USER = "proxy.authentication.user";

	static final int DEFAULT_EXPIRE_TIME_MONTHS = 2;
	static final int DEFAULT_PROXY_PORT = 8080;

	private final Properties m_properties = new Properties();

	/**
	 * Creates the properties with the default values.
	 */
	public ABRKeyStoreProperties() {
		m_properties.setProperty(KEY_EXPIRE_TIME_MONTHS, Integer.toString(DEFAULT_EXPIRE_TIME_MONTHS));
		m_properties.setProperty(KEY_IGNORE_MISMATCHED_P7, "false");
		m_properties.setProperty(KEY_SSL_IGNORE_CERTIFICATE_ERRORS, "false");
		m_properties.setProperty(KEY_PROXY_ENABLED, "false");
		m_properties.setProperty(KEY_PROXY_PORT, Integer.toString(DEFAULT_PROXY_PORT));
		m_properties.setProperty(KEY_PROXY_AUTH_ENABLED, "false");
	}

	/**
	 * Creates the properties with the default values, then reads the given file
	 * over them when it exists.
	 *
	 * @param propertiesFile the properties file, may be null or missing
	 * @return the loaded properties
	 * @throws PreferencesLoadException if the file exists but cannot be read
	 */
	public static ABRKeyStoreProperties load(File propertiesFile) throws PreferencesLoadException {
		ABRKeyStoreProperties result = new ABRKeyStoreProperties();
		if (propertiesFile == null || !propertiesFile.exists()) {
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, ABRKeyStoreProperties.class, "No properties file, using defaults: ", propertiesFile);
			return result;
		}
		try (InputStream in = new FileInputStream(propertiesFile)) {
			result.m_properties.load(in);
		} catch (IOException | IllegalArgumentException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, ABRKeyStoreProperties.class, "Could not load properties file ", propertiesFile, e);
			throw new PreferencesLoadException(e);
		}
		return result;
	}

	/**
	 * Writes all the current values to the given file.
	 *
	 * @param propertiesFile the file to write
	 * @throws PreferencesWriteException if the file cannot be written
	 */
	public void save(File propertiesFile) throws PreferencesWriteException {
		if (propertiesFile == null) {
			throw new PreferencesWriteException(new IllegalArgumentException("properties file is null"));
		}
		try (OutputStream out = new FileOutputStream(propertiesFile)) {
			m_properties.store(out, "key store properties");
		} catch (IOException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Could not write properties file ", propertiesFile, e);
			throw new PreferencesWriteException(e);
		}
	}

	/**
	 * Returns the renewal URI for certificates from the given issuer. The override URI
	 * wins when it is set; otherwise the value keyed by "renewal.uri." followed by the
	 * issuer DN is used, and then the value keyed by "renewal.uri".
	 *
	 * @param issuerDn the issuer DN in RFC 2253 form
	 * @return the renewal URI, or null when none is configured
	 */
	public String getRenewalUri(String issuerDn) {
		String override = getRenewalOverrideUri();
		if (override != null) {
			return override;
		}
		if (issuerDn != null) {
			String uri = getNonEmpty(KEY_RENEWAL_URI_PREFIX + issuerDn);
			if (uri != null) {
				return uri;
			}
		}
		return getNonEmpty(KEY_RENEWAL_URI);
	}

	/**
	 * @return the renewal override URI, or null when not set
	 */
	public String getRenewalOverrideUri() {
		return getNonEmpty(KEY_RENEWAL_OVERRIDE_URI);
	}

	/**
	 * Sets the renewal override URI; null or an empty string removes it.
	 */
	public void setRenewalOverrideUri(String uri) {
		setOrRemove(KEY_RENEWAL_OVERRIDE_URI, uri);
	}

	/**
	 * @return the number of months before expiry in which renewal is allowed (default 2)
	 */
	public int getExpireTimeMonths() {
		return getInt(KEY_EXPIRE_TIME_MONTHS, DEFAULT_EXPIRE_TIME_MONTHS);
	}

	/**
	 * @return a copy of the store salt, or null when it is not set or not valid Base64
	 */
	public byte[] getKeyStoreSalt() {
		String value = getNonEmpty(KEY_KEYSTORE_SALT);
		if (value == null) {
			return null;
		}
		try {
			return Base64.getDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "Key store salt is not valid Base64", e);
			return null;
		}
	}

	/**
	 * Sets the store salt; null removes it.
	 */
	public void setKeyStoreSalt(byte[] salt) {
		setOrRemove(KEY_KEYSTORE_SALT, salt == null ? null : Base64.getEncoder().encodeToString(salt));
	}

	/**
	 * @return true when the P7/metadata consistency check is skipped (default false)
	 */
	public boolean getIgnoreMismatchedP7() {
		return getBoolean(KEY_IGNORE_MISMATCHED_P7);
	}

	/**
	 * @return true when renewal connections accept any server certificate (default false)
	 */
	public boolean getSSLIgnoreCertificateErrors() {
		return getBoolean(KEY_SSL_IGNORE_CERTIFICATE_ERRORS);
	}

	public boolean getProxyEnabled() {
		return getBoolean(KEY_PROXY_ENABLED);
	}

	public String getProxyHost() {
		return getNonEmpty(KEY_PROXY_HOST);
	}

	public int getProxyPort() {
		return getInt(KEY_PROXY_PORT, DEFAULT_PROXY_PORT);
	}

	public boolean getProxyAuthenticationEnabled() {
		return getBoolean(KEY_PROXY_AUTH_ENABLED);
	}

	public String getProxyAuthenticationDomainName() {
		return getNonEmpty(KEY_PROXY_AUTH_DOMAIN);
	}

	public String getProxyAuthenticationUserName() {
		return getNonEmpty(KEY_PROXY_AUTH_USER);
	}

	private String getNonEmpty(String key) {
		String value = m_properties.getProperty(key);
		if (value == null) {
			return null;
		}
		value = value.trim();
		return value.isEmpty() ? null : value;
	}

	private boolean getBoolean(String key) {
		return Boolean.parseBoolean(getNonEmpty(key));
	}

	private int getInt(String key, int defaultValue) {
		String value = getNonEmpty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, this.getClass(), "Property ", key, " is not a number: ", value);
			return defaultValue;
		}
	}

	private void setOrRemove(String key, String value) {
		if (value == null || value.trim().isEmpty()) {
			m_properties.remove(key);
		} else {
			m_properties.setProperty(key, value);
		}
	}
}
