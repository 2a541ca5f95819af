/*
 * Callback interface consulted by ABRGlobalAuthenticator to answer java.net authentication requests.
 */
package au.gov.selreto.akm.credential.store;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * An authenticator that can be registered with ABRGlobalAuthenticator. The global
 * authenticator first asks whether a request is supported and, if so, asks for
 * the credentials to use.
 */
public interface ABRAuthenticatorCallback {

	/**
	 * @return true when this callback can answer the described request
	 */
	boolean supportsAuthentication(String host, InetAddress site, int port, String protocol,
			String prompt, String scheme, URL url, Authenticator.RequestorType type);

	/**
	 * @return the credentials for the described request, or null when none are available
	 */
	PasswordAuthentication getPasswordAuthentication(String host, InetAddress site, int port, String protocol,
			String prompt, String scheme, URL url, Authenticator.RequestorType type);
}
