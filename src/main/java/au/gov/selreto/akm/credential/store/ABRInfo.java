/*
 * Singleton holding the SDK name, ABI version, file version and expiry date read from the
 * abrinfo.properties resource on the classpath.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Identification of this SDK build.
 */
public final class ABRInfo {

	static final String RESOURCE = "/abrinfo.properties";
	static final String KEY_NAME = "sdk.name";
	static final String KEY_VERSION_ABI = "sdk.version.abi";
	static final String KEY_VERSION_FILE = "sdk.version.file";
	static final String KEY_EXPIRY_DATE = "sdk.expiry.date";
	static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final ABRInfo m_instance = new ABRInfo();

	private final String m_name;
	private final String m_versionAbi;
	private final String m_versionFile;
	private final String m_expiryDateText;
	private final Date m_expiryDate;

	private ABRInfo() {
		Properties props = new Properties();
		try (InputStream in = ABRInfo.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				LoggingUtilities.log(LoggingUtilities.Level.WARNING, ABRInfo.class, "Resource not found: ", RESOURCE);
			} else {
				props.load(in);
			}
		} catch (IOException | IllegalArgumentException e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, ABRInfo.class, "Could not read ", RESOURCE, e);
		}
		m_name = props.getProperty(KEY_NAME);
		m_versionAbi = props.getProperty(KEY_VERSION_ABI);
		m_versionFile = props.getProperty(KEY_VERSION_FILE);
		m_expiryDateText = props.getProperty(KEY_EXPIRY_DATE);
		m_expiryDate = parseDate(m_expiryDateText);
	}

	private static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, ABRInfo.class, "Invalid SDK expiry date: ", text, e);
			return null;
		}
	}

	/**
	 * @return the single instance
	 */
	public static ABRInfo getABRInfo() {
		return m_instance;
	}

	/**
	 * @return the SDK ABI version, or null when not configured
	 */
	public String sdkVersionAbi() {
		return m_versionAbi;
	}

	/**
	 * @return the SDK file version, or null when not configured
	 */
	public String sdkVersionFile() {
		return m_versionFile;
	}

	/**
	 * @return the SDK name, or null when not configured
	 */
	public String sdkName() {
		return m_name;
	}

	/**
	 * @return a copy of the SDK expiry date (start of that day, local time), or null when not configured or invalid
	 */
	public Date sdkExpiryDate() {
		return m_expiryDate == null ? null : new Date(m_expiryDate.getTime());
	}

	@Override
	public String toString() {
		return "SDKName=" + m_name + ";"
				+ "SDKVersionABI=" + m_versionAbi + ";"
				+ "SDKVersionFile=" + m_versionFile + ";"
				+ "SDKExpiryDate=" + m_expiryDateText;
	}
}
