/*
 * Process-wide SDK settings: the calling software's identification, which must be set first, and
 * the marker that identifies test renewal URIs.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.NullReferenceException;

/**
 * Static settings shared by the whole SDK.
 */
public final class ABRProperties {

	/** a renewal URI containing this string is a test endpoint */
	private static final String RENEWAL_TEST_URI_POSTFIX = "/test";

	private static volatile SoftwareInfo m_softwareInfo = null;

	private ABRProperties() {
	}

	/**
	 * @return the marker contained in renewal URIs of test endpoints
	 */
	public static String getRenewalTestUriPostfix() {
		return RENEWAL_TEST_URI_POSTFIX;
	}

	/**
	 * Records the identification of the software using the SDK. This must be the
	 * first call to the SDK.
	 */
	public static void setSoftwareInfo(String organisation, String product, String version, String timestamp) {
		m_softwareInfo = new SoftwareInfo(organisation, product, version, timestamp);
	}

	/**
	 * @return the software identification given to setSoftwareInfo
	 * @throws NullReferenceException if setSoftwareInfo has not been called
	 */
	public static SoftwareInfo getSoftwareInfo() throws NullReferenceException {
		SoftwareInfo info = m_softwareInfo;
		if (info == null) {
			throw new NullReferenceException();
		}
		return info;
	}
}
